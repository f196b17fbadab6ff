/*
 * Shows a list of contacts, each row with its name, a profile picture loaded in the background and
 * a button whose label and enabled state depend on the contact's status. Tapping an enabled button
 * records the contact in shared fields, then starts a background task. That task edits the host's
 * friend lists in the cloud, writes the new status to the list item and the local database, and
 * sends a push notification through JPush to that contact. When the task ends, the list is redrawn
 * from the updated statuses. The host is the local user with id 0, looked up once in the
 * constructor.
 */
package com.alvalor.meeter.friends;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.jpush.api.JPushClient;
import cn.jpush.api.common.resp.APIConnectionException;
import cn.jpush.api.common.resp.APIRequestException;
import cn.jpush.api.push.model.Options;
import cn.jpush.api.push.model.Platform;
import cn.jpush.api.push.model.PushPayload;
import cn.jpush.api.push.model.audience.Audience;
import cn.jpush.api.push.model.notification.AndroidNotification;
import cn.jpush.api.push.model.notification.IosNotification;
import cn.jpush.api.push.model.notification.Notification;

import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MTUser;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.external.RoundImageView;
import com.alvalor.meeter.util.DBBitmapUtility;
import com.alvalor.meeter.util.JPushUtil;
import com.alvalor.meeter.util.LoginModel;
import com.alvalor.meeter.util.MFormat;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter over a caller-supplied list of MTUser, which it mutates in place when an invitation
 * succeeds.
 */
public class Contacts_Adapter extends BaseAdapter{
	private List<MTUser> list;
	private Context context;
	/**
	 * Static, so every new adapter overwrites it; the static push builder reads it as the sender
	 * id.
	 */
	private static int hostID;
	/**
	 * Static hand-off from setSelectedData to the next inviteFriendConnectionTask, which copies
	 * both values when it is created.
	 */
	private static int memberID;
	private static int memberStatus;
	private String appKey;
	private String masterSecret;
	private MTUserDao mtUserDao;
	private MTUser hostUser;
	/**
	 * Row index of the last tapped contact; the task copies it and uses it to update that list
	 * entry.
	 */
	private int ePosition;

	/**
	 * Resolves the host id and record and the JPush credentials once, so every row and task reuses
	 * them.
	 */
	public Contacts_Adapter(Context context,List<MTUser> list){
		this.context = context;
		this.list = list;
		mtUserDao = new MTUserDao(context);
		hostID = mtUserDao.searchDBForUserID(0);
		hostUser = mtUserDao.findUserData(hostID);
		appKey = JPushUtil.getAppKey(context);
		masterSecret = JPushUtil.getMasterSecret(context);
	}
	/**
	 * Replaces the backing list and redraws; the caller may pass the same list object just to
	 * force a refresh.
	 */
	public void swapData(List<MTUser> list){
		this.list = list;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		
		if (convertView == null) {
			 holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.mobile_contacts_item, parent, false);
			holder.contactImage = (RoundImageView) convertView.findViewById(R.id.contactImage);
			holder.contactName = (TextView) convertView.findViewById(R.id.contactName);
			holder.userName = (TextView) convertView.findViewById(R.id.userName);
			holder.addFriend = (Button) convertView.findViewById(R.id.addFriend);
			// Saves the button's original colours and background before any status styling, so
			// resetStatusColor can restore a recycled row that was greyed out.
			holder.addFriendColors = holder.addFriend.getTextColors();
			holder.addFriendBackground = holder.addFriend.getBackground();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Status drives the button: 1 or 3 gives an enabled invite button, 2 a disabled waiting
		// button, 4 to 7 a disabled connected button.
		final int mStatus = list.get(position).getStatus();
		holder.userName.setText(list.get(position).getUserName());
		// Display name falls back from nickname, to the user name passed through
		// MFormat.StringAtSplit, to a localised anonymous label; the literal text "null" counts as
		// missing.
		if(list.get(position).getNickName() !=null && !(TextUtils.isEmpty(list.get(position).getNickName())) && !list.get(position).getNickName().equals("null")){
			holder.contactName.setText(list.get(position).getNickName());
		}else{
			if(list.get(position).getUserName() !=null && !list.get(position).getUserName().equals("null")){
				holder.contactName.setText(MFormat.StringAtSplit(list.get(position).getUserName()));
			}else{
				holder.contactName.setText(context.getResources().getString(R.string.anonymous_friend));
			}
		}
		
		 // A new task runs on every bind, and it holds the row's image view only weakly.
		 BitmapWorkerTask task = new BitmapWorkerTask(holder.contactImage);
		 task.execute(list.get(position).getUserId());
		
		switch (mStatus) {
		case 1:
			holder.addFriend.setText(R.string.invite_to_connect);
			resetStatusColor(holder);
			break;
		case 2:
			holder.addFriend.setText(R.string.wait_for_accept);
			changeStatusColor(holder);
			break;
		case 3:			
			holder.addFriend.setText(R.string.invite_to_connect);
			resetStatusColor(holder);
			break;
		default:
			// Other statuses, 0 or 8 and above for example, leave the button's label and style as
			// they were, which on a recycled row may come from another contact.
			if(mStatus > 3 && mStatus < 8){
				holder.addFriend.setText(R.string.has_connected);
				changeStatusColor(holder);
			}
			break;
		}
			
		final int bPosition = position;
		final ViewHolder fHolder = holder;
		// The listener is replaced on every bind, so a recycled button always acts on the row it
		// currently shows.
		holder.addFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the status at tap time rather than the value captured at bind; a status-3
				// tap shows the connected label at once, before the server answers.
				if(list.get(bPosition).getStatus() == 1){
					fHolder.addFriend.setText(R.string.wait_for_accept);
					setSelectedData(bPosition);
				}else if(list.get(bPosition).getStatus() == 3){
					fHolder.addFriend.setText(R.string.has_connected);
					setSelectedData(bPosition);
				}
				// Disabling the button blocks repeated taps until the list is redrawn.
				changeStatusColor(fHolder);
				// Must be created after setSelectedData, because its field initializers copy the
				// static selection at construction.
				inviteFriendConnectionTask addInvitationFTask = new inviteFriendConnectionTask();
	  			addInvitationFTask.execute();
			}
		});
		return convertView;
	}
	
	/**
	 * Greyed, disabled style for rows where no action is offered.
	 */
	private void changeStatusColor(ViewHolder holder){
		holder.addFriend.setTextColor(Color.rgb(190, 190, 190));
		holder.addFriend.setEnabled(false);
		holder.addFriend.setBackgroundResource(R.drawable.btn_bg_sg);
	}
	
	/**
	 * Restores the style saved when the row was inflated.
	 */
	private void resetStatusColor(ViewHolder holder){
		holder.addFriend.setTextColor(holder.addFriendColors);
		holder.addFriend.setEnabled(true);
		holder.addFriend.setBackground(holder.addFriendBackground);
	}
	
	/**
	 * Stores the tapped contact for the task; the stored status is the old one (1 or 3), which
	 * picks the task's branch.
	 */
	private void setSelectedData(int position){
		memberID = list.get(position).getUserId();
		memberStatus = list.get(position).getStatus();
		ePosition = position;
	}
	/**
	 * Runs the invitation or acceptance for one tapped contact, off the UI thread.
	 */
	class inviteFriendConnectionTask extends AsyncTask<Void,Void, Integer>{
		// the contact of this tap, kept from later taps
		private final int memberID = Contacts_Adapter.memberID, memberStatus = Contacts_Adapter.memberStatus,
				ePosition = Contacts_Adapter.this.ePosition;
		@Override
		protected Integer doInBackground(Void... params) {
			// Stays 0 if anything throws before the local update; onPostExecute logs nothing in
			// that case.
			int result = 0;
			try {
				JSONObject hostObj = new JSONObject();
				hostObj.put("_id", hostID);
				// Takes the host's current cloud record; only the fields put into hostObj, plus
				// _id, are sent back.
				JSONObject hostResultObj = LoginModel.loadMemberCloudData(hostID);
				JSONArray hostData = (JSONArray) hostResultObj.get("datas");
				JSONObject hostItem = hostData.getJSONObject(0);
				
				/**Host的Checkfriendlist处理**/
				if(memberStatus ==1){
					// Status 1 is an outgoing invite: the contact id is added to CheckFriendList
					// only when IsNotSignContained allows it, or it starts a new list when the
					// field is absent or "null".
					if(hostItem.getString("CheckFriendList") != null && !hostItem.getString("CheckFriendList").equals("null")){
						if(MFormat.IsNotSignContained(hostItem.getString("CheckFriendList"), memberID)){
							String newCheckFriendList = MFormat.jointMinusString(hostItem.getString("CheckFriendList"),String.valueOf(memberID));
							hostObj.put("CheckFriendList", newCheckFriendList);
						}
					}else{
						String newCheckFriendList = MFormat.minusString(String.valueOf(memberID));
						hostObj.put("CheckFriendList", newCheckFriendList);
					}
				}else if(memberStatus == 3){
					if(hostItem.getString("CheckFriendList") != null && !hostItem.getString("CheckFriendList").equals("null")){
							// Status 3 is accepting: the contact id is removed from the host's
							// CheckFriendList.
							String newCheckFriendList = MFormat.removeSignIDFromString(hostItem.getString("CheckFriendList"),memberID);
							hostObj.put("CheckFriendList", newCheckFriendList);
					}
				}
				/**Host的Checkfriendlist处理**/
				/**Host friendlist更新**/
				if(memberStatus == 3){
					String newFriendList;
					// On acceptance the contact id is appended to FriendList, or becomes the whole
					// list when none exists.
					if(hostItem.getString("FriendList") !=null && !hostItem.getString("FriendList").equals("null")){
						newFriendList = MFormat.jointString(hostItem.getString("FriendList"),String.valueOf(memberID));
					}else{
						newFriendList = String.valueOf(memberID);
					}
					hostObj.put("FriendList", newFriendList);
				}
				/**Host friendlist更新**/
				if(LoginModel.updateUserCloudData(hostObj).equals("networkerror")){
					// Network failure on the profile update skips the local update and the push.
					result = -666666666;
				}else{
					/****更新本地状态****/
					if(memberStatus == 3){
						// Local status moves 3 to 4 (connected) or 1 to 2 (waiting), matching the
						// labels getView shows.
						list.get(ePosition).setStatus(4);
					}else if(memberStatus == 1){
						list.get(ePosition).setStatus(2);
					}
					// Inserts the contact locally if no record with that id exists, otherwise
					// updates both tables.
					if(mtUserDao.findUserData(memberID) == null){
						mtUserDao.save(list.get(ePosition));
						mtUserDao.saveUserDynamicData(list.get(ePosition));
					}else{
						mtUserDao.updateUserDB(list.get(ePosition));
						mtUserDao.updateUserDynamicDB(list.get(ePosition));
					}
					/****更新本地状态****/
					/****网络被邀数据****/
					result = 1;
					
					
					// The sender name uses the same fallback order as row names, with the host's
					// record loaded in the constructor.
					String hostName;
	    			if(hostUser.getNickName() !=null  && !hostUser.getNickName().equals("") && !hostUser.getNickName().equals("null")){
	    				hostName = hostUser.getNickName();
	    			}else{
	    				if(hostUser.getUserName() !=null  && !hostUser.getUserName().equals("") && !hostUser.getUserName().equals("null")){
	    					hostName = hostUser.getUserName();
	    				}else{
	    					hostName = context.getResources().getString(R.string.anonymous_member);
	    				}
	    			}
	    			StringBuffer fm = new StringBuffer();
	    			fm.append(hostName);
	    			// Acceptance text joins two strings after the name; an invite uses a single
	    			// one.
	    			if(memberStatus == 3){
	    				fm.append(context.getResources().getString(R.string.who_accept));
	    				fm.append(context.getResources().getString(R.string.your_friend_inviation));
	    			}else{
	    				fm.append(context.getResources().getString(R.string.friend_invitaion));
	    			}
	    			 
	    			// The result of 1 set above is overwritten only when the push fails, by the
	    			// network code or by 777777777 on a request error.
	    			String friendInviPushResult = sendPush(appKey,masterSecret,"200",fm.toString(),memberID);
	    			if(friendInviPushResult.equals("networkerror")){
	    				result = -666666666;
	    			}else if(friendInviPushResult.equals("JPushAPIRequestException")){
	    				result = 777777777;
	    			}
				}
				/****网络被邀数据****/
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Redraws first so the row reflects the new status and re-enables or greys the button,
			// whatever the outcome.
			notifyDataSetChanged();
			if(result == -666666666){
				System.out.println("Contacts_Adapter send friend invitation Result时发送好友邀请 更新好友及自身checkvip状态联网失败/发送通知消息至好友未成功, NETWORKERROR");
			}else if(result == 777777777){
				System.out.println("Contacts_Adapter send friend invitation Result时发送通知消息至好友未成功, APIEXCPETION");
			}
		}
	}
	 /**
	  * Returns "success", "networkerror" on a connection failure, or "JPushAPIRequestException"
	  * when JPush rejects the request.
	  */
	 public static String sendPush(String appKey, String masterSecret, String pushStatus,String pushMessage,int memberID) {
		 JPushClient jpushClient = new JPushClient(masterSecret,appKey,5);
		 // Default stands for a connection failure, so a caught APIConnectionException leaves it
		 // unchanged.
		 String pushResult = "networkerror";
		 PushPayload payload = buildPushObject_android_and_ios(pushMessage, "0", "200", memberID);
       try {
    	   System.out.println(payload.toString());
           jpushClient.sendPush(payload);
           pushResult = "success";
	      }catch (APIConnectionException e) {
	        	// Connection error: result stays "networkerror"
	      }catch (APIRequestException e) {
	    	  pushResult = "JPushAPIRequestException";
	      }  
		return pushResult;
	} 
	 /**
	  * Targets Android and iOS devices whose alias is the member id as text, with APNs production
	  * set. Both platforms carry the same extras, including the static host id as SenderID; iOS
	  * also raises the badge by 1.
	  */
	 public static PushPayload buildPushObject_android_and_ios(String message,String type,String subType,int memberID) {      		
   	  return PushPayload.newBuilder()
                    .setPlatform(Platform.android_ios())
                    .setAudience(Audience.alias(String.valueOf(memberID)))
                    .setOptions(Options.newBuilder()
                        .setApnsProduction(true)
                        .build())
                    .setNotification(Notification.newBuilder()
                            .setAlert(message)
                            .addPlatformNotification(AndroidNotification.newBuilder()
                                    .addExtra("NotificationType", type)
                                    .addExtra("NotificationSubType", subType)
                                    .addExtra("MeetID", "")
                                    .addExtra("SenderID", String.valueOf(hostID))
                                    .addExtra("Time", String.valueOf(System.currentTimeMillis()))
                                    .build())
                            .addPlatformNotification(IosNotification.newBuilder()
                                    .incrBadge(1)
                                    .addExtra("NotificationType", type)
                                    .addExtra("NotificationSubType", subType)
                                    .addExtra("MeetID", "")
                                    .addExtra("Time", String.valueOf(System.currentTimeMillis()))
                                    .addExtra("SenderID", String.valueOf(hostID))
                                    .build())
                            .build())
                    .build();
	 }
	/**
	 * Row views, plus the button's original colours and background captured when the row was
	 * inflated.
	 */
	private final class ViewHolder {
		public RoundImageView contactImage;
		public TextView contactName;
		public TextView userName;
		public Button addFriend;
		public ColorStateList addFriendColors;
		public Drawable addFriendBackground;
	}
	/**
	 * Loads a contact's profile bitmap off the UI thread and sets it only if the image view still
	 * exists.
	 */
	private class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
		 private final WeakReference<RoundImageView> imageViewReference;
		 public BitmapWorkerTask(RoundImageView imageView) {
		     // Use a WeakReference to ensure the ImageView can be garbage collected
		     imageViewReference = new WeakReference<RoundImageView>(imageView);
		 }	 
		    // Decode image in background.
		 @Override
		 protected Bitmap doInBackground(Integer... params) {
			 // The single parameter is the user id, turned into a photo name and decoded from
			 // storage.
			 return DBBitmapUtility.getMProfileImageDisplayBitmap(context,DBBitmapUtility.profilePhotoName(String.valueOf(params[0]))); 
		 }

		    // Once complete, see if ImageView is still around and set bitmap.
		 @Override
		 protected void onPostExecute(Bitmap bitmap) {
		     // A null bitmap leaves the current image, so a recycled row may still show the
		     // previous contact's picture.
		     if (imageViewReference != null && bitmap != null) {
		         final RoundImageView imageView = imageViewReference.get();
		         if (imageView != null) {
		             imageView.setImageBitmap(bitmap);
		         }
		     }
		 }
	 }
}
