/*
 * Shows the local user's VIP contacts in a swipe-to-delete list, with each contact's name, photo
 * and last shared address. onCreate reads the status-7 dynamic records from the local DAO,
 * collects their IDs and starts DownloadVIPPositionTask, which refreshes each record from the
 * cloud, writes it back locally and then binds VIPsAdapter. With no local VIPs the beginner view
 * is shown and no download runs. Swiping an item and tapping delete stores its ID in vipID and
 * runs DeleteVIPTask, which removes that ID from the host's cloud VIP list, sets the local status
 * to 4, pushes a JPush message to the removed contact and reloads the list. Pausing schedules a
 * delayed clearing of the list view, and resuming cancels it.
 */
package com.alvalor.meeter.friends;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.api.JPushClient;
import cn.jpush.api.common.resp.APIConnectionException;
import cn.jpush.api.common.resp.APIRequestException;
import cn.jpush.api.push.model.Message;
import cn.jpush.api.push.model.Options;
import cn.jpush.api.push.model.Platform;
import cn.jpush.api.push.model.PushPayload;
import cn.jpush.api.push.model.audience.Audience;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.alvalor.meeter.MainActivity;
import com.alvalor.meeter.MainVIP_Activity;
import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MTUser;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.external.RoundImageView;
import com.alvalor.meeter.external.ToastUtil;
import com.alvalor.meeter.util.DBBitmapUtility;
import com.alvalor.meeter.util.JPushUtil;
import com.alvalor.meeter.util.LoginModel;
import com.alvalor.meeter.util.MFormat;
import com.alvalor.meeter.util.MUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for the action-bar buttons, list item taps and swipe-menu taps.
 */
public class FriendVIPs extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, SwipeMenuListView.OnMenuItemClickListener{
	/**
	 * Static so the static buildPushObject_android_and_ios_message can read it; it stays 0 until
	 * onCreate has run once in the process.
	 */
	private static int hostID;
	private MTUserDao mtUserDao;
	private SwipeMenuListView vipsLV;
	private RelativeLayout beginnerView;
	private VIPsAdapter vipsAdapter;
	/**
	 * Used only to post and cancel clearRunnable; it holds the activity through a weak reference.
	 */
	private final MeeterHandler mtHandler = new MeeterHandler(this);
	private ArrayList<MTUser> vipDataList = new ArrayList<MTUser>(); // 定义VIPSData列表
	/**
	 * Overwritten in onMenuItemClick before each DeleteVIPTask starts, and that task reads it on
	 * its background thread.
	 */
	private int vipID=100000009;//所查看的VIP的ID
	private int VIP_ONTIME_POSITION=31;//vip用户实时位置界面的请求码
	/**
	 * Built once in onCreate from the local records and never cleared, so the download task still
	 * has the IDs after it empties vipDataList.
	 */
	private ArrayList<Integer> vipIDList=new ArrayList<Integer>();//根据ID获取VIP用户的列表
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vip_view);
		initActionbar();//设置ActionBar的内容
		vipsLV=(SwipeMenuListView) findViewById(R.id.vipsLV);
		vipsLV.requestFocusFromTouch();
		mtUserDao=new MTUserDao(getApplicationContext());
		// Key 0 looks up the local app user's ID, which later becomes the push SenderID and the
		// cloud record that is edited on delete.
		hostID=mtUserDao.searchDBForUserID(0);//获取本地APP的用户的ID
		// The local list is only the starting set of IDs; the adapter is not bound until the
		// download task finishes.
		vipDataList=(ArrayList<MTUser>) mtUserDao.findUsersDynamicDataByStatus(7);//获取用户VIP动态信息
		if(vipDataList.size()>0){
			int vipQty=vipDataList.size();
			for(int i=0;i<vipQty;i++){
				vipIDList.add(vipDataList.get(i).getUserId());//获取vip用户的ID
			}
			// setSwipeMenu runs right after execute() returns, so the menu is ready before the
			// adapter is set in onPostExecute.
			DownloadVIPPositionTask dTask =new DownloadVIPPositionTask();
			dTask.execute();
			setSwipeMenu();//设置vipListView的滑动删除状态
		}else{
			setBeginnerView();
		}
	}
	/**
	 * Hides the list and shows the empty-state layout; it is reached from onCreate, from
	 * setVIPView and after the last VIP is deleted.
	 */
	private void setBeginnerView(){
		beginnerView =(RelativeLayout) findViewById(R.id.beginnerView);
		beginnerView.setVisibility(View.VISIBLE);
		vipsLV.setVisibility(View.GONE);
	}
	public void initActionbar(){
		getActionBar().setDisplayShowHomeEnabled(false); // 不显示应用图标
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		LayoutInflater inflater = (LayoutInflater) getApplicationContext()// 动态获得自定义的条目布局文件对应的布局视图对象
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mTitleView = inflater.inflate(R.layout.custom_imenu, null);// 实例化自定义布局文件
		getActionBar().setCustomView(mTitleView,	// 实例化一个ActionBar.LayoutParams对象
				new ActionBar.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
		ImageButton backBtn=(ImageButton) mTitleView.findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);//设置以点击事件
		TextView mainTitle=(TextView) mTitleView.findViewById(R.id.mainTitle);
		mainTitle.setText(getApplicationContext().getString(R.string.my_vips));//设置标签的名字
		ImageButton newBtn=(ImageButton) mTitleView.findViewById(R.id.addnew);
		newBtn.setBackgroundResource(R.drawable.addnew);
		newBtn.setOnClickListener(this);
	}
	//为vipList内的item设置监听事件
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// position indexes vipDataList directly, which works because the adapter is always built
		// on or swapped to that same list.
		Intent vIntent =new Intent(this,MainVIP_Activity.class);//转到VIP动态位置界面
		vIntent.putExtra("vipID", vipDataList.get(position).getUserId());
		// Index 1 of the split location is taken as latitude and index 0 as longitude; for
		// example, a split of ["121.47","31.23"] gives lat 31.23 and lon 121.47.
		vIntent.putExtra("selectedVIPLat", Double.valueOf(MFormat.LatLonSplit(vipDataList.get(position).getLocation())[1]));
		vIntent.putExtra("selectedVIPLon", Double.valueOf(MFormat.LatLonSplit(vipDataList.get(position).getLocation())[0]));
		// The request code is passed, but finish() closes this activity right away, so the new
		// screen replaces this one.
		startActivityForResult(vIntent, VIP_ONTIME_POSITION);
		finish();
	}
	//为vipListView设置滑动删除的状态
	private void setSwipeMenu(){
		// Every row gets the same single-item menu, so the delete button is always menu index 0.
		SwipeMenuCreator creator = new SwipeMenuCreator() {
	            @Override
	            public void create(SwipeMenu menu) {
	                // create "delete" item
	                SwipeMenuItem deleteItem = new SwipeMenuItem(
	                        getApplicationContext());
	                // set item background
	                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
	                        0x3F, 0x25)));
	                // set item width
	                deleteItem.setWidth(MFormat.dp2px(FriendVIPs.this, 110));
	                // set a icon
	                deleteItem.setIcon(R.drawable.ic_delete);//加入删除图标
	                // add to menu
	                menu.addMenuItem(deleteItem);
	            }
	        };
	        // set creator
	        vipsLV.setMenuCreator(creator);//创建Menu
	        // listener item click event
	        vipsLV.setOnMenuItemClickListener(this);//为条目设置监听事件
	}
	@Override
	public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {//设置条目监听事件的跟踪
		// Only index 0, the delete item added in setSwipeMenu, does anything; every other index
		// falls through to return false.
		switch (index) {
        case 0:
        	// The ID is read from vipDataList at the swiped position before the task starts, so a
        	// later reload of the list does not change which VIP is deleted.
        	vipID=vipDataList.get(position).getUserId();
        	DeleteVIPTask dTask=new DeleteVIPTask();//删除VIP的异步线程类
        	dTask.execute();
            break;
		}
		return false;
	}
	/**
	 * pushStatus is passed through the signature but the payload is built only from alias and
	 * pushMessage.
	 */
	public static String sendPush(String appKey,String masterSecret,String pushStatus,Collection<String> alias,String pushMessage){//发送推送消息
		JPushClient jpushClient = new JPushClient(masterSecret, appKey,5);//利用AppKey和masterSecret创建JPushClient  
		PushPayload payload=buildPushObject_android_and_ios_message(alias,pushMessage);//生成推送的对象消息
		// Starts as "networkerror" so a connection failure, which is caught with an empty block,
		// returns that value; the other outcomes are "success" and "JPushAPIRequestException".
		String pushResult="networkerror"; //设置推送结果初始化
		try {
			jpushClient.sendPush(payload);//向极光推送官方发送消息推送
			pushResult="success";
		} catch (APIConnectionException e) {//捕获连接异常，保留networkerror结果
		}catch (APIRequestException e) {//捕获请求异常
			pushResult="JPushAPIRequestException";
		}
		return pushResult;
	}
	public static PushPayload buildPushObject_android_and_ios_message(Collection<String> vipAlias,String message){//生成推送给VIP的消息对象
			// Builds a custom message, not a notification, aimed at Android and iOS devices
			// registered under the given aliases, with APNs production mode on; the extras carry
			// an empty MeetID, the static hostID as SenderID and a fixed Status of "70".
			return PushPayload.newBuilder()
					.setPlatform(Platform.android_ios())//设置接受消息的设备-android或ios
					.setOptions(Options.newBuilder().
							setApnsProduction(true).build())
					.setAudience(Audience.alias(vipAlias))
					.setMessage(Message.newBuilder()
							.setMsgContent(message)//设置通知内容
							.addExtra("MeetID","")//设置会议ID,始终为""
							.addExtra("SenderID", String.valueOf(hostID))//设置发送者ID
							.addExtra("Status", "70")//设置stutus用于标识
							.build())
					 .build();
		}
	@Override
	public void onClick(View v) {
		// Back returns to MainActivity with a marker extra and closes this screen; add opens
		// member selection and leaves this screen on the back stack.
		switch(v.getId()){
		case R.id.backBtn://返回界面，进入主界面
			 Intent iIntent = new Intent(FriendVIPs.this, MainActivity.class);
	         iIntent.putExtra("FriendVIPs", "FriendVIPs");
	         startActivity(iIntent);
	         overridePendingTransition(R.anim.slide_from_left,
	                 R.anim.slide_out_right);
	         finish();
	         break;
		case R.id.addnew://添加VIPs，进入添加VIP的界面
			Intent vIntent =new Intent(this,ChooseMembers_Activity.class);//转到VIP的选择界面
			// An empty ID list is passed on purpose, so the chooser starts with nothing
			// preselected.
			ArrayList<Integer>initVIPIDList=new ArrayList<Integer>();//利用空的IDList请求默认进入InitState
			vIntent.putIntegerArrayListExtra("initFriendList", initVIPIDList);
			vIntent.putExtra("selectionForVIPs","AddVIPRequest");
			startActivity(vIntent);
			overridePendingTransition(R.anim.slide_from_bottom,
					R.anim.stay_still);
			break;
		}
	}
	/**
	 * Called from the download task's onPostExecute on the UI thread; an empty result shows the
	 * beginner view instead of binding an empty adapter.
	 */
	private void setVIPView() {//设置VIP界面
		if(vipDataList.size()>0){
			vipsAdapter = new VIPsAdapter(this, vipDataList);
			vipsLV.setAdapter(vipsAdapter);
			vipsLV.setOnItemClickListener(this);
		}else{
			setBeginnerView();
		}
		
	}
	//当在onPause之前按下VIP条目查看VIP位置动态界面时调用
	@Override
	protected void onResume() {
		super.onResume();
		// Cancels the 500 ms clear that onPause posted, so a quick return keeps the list as it
		// was.
		mtHandler.removeCallbacks(clearRunnable);
		// After a clear has run while the screen was away, the adapter, both listeners and the
		// current vipDataList are attached again; before the first download finishes vipsAdapter
		// is null and nothing is done.
		if(vipsAdapter!=null){
			vipsLV.setAdapter(vipsAdapter);
			vipsLV.setOnItemClickListener(this);
			vipsLV.setOnMenuItemClickListener(this);
			vipsAdapter.swapVIPData(vipDataList);
		}
		
	}
	@Override
	protected void onDestroy() {////销毁时调用清空数据
		// The same delayed clear as in onPause; a pending one from onPause is simply posted again.
		mtHandler.postDelayed(clearRunnable, 500);
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		mtHandler.postDelayed(clearRunnable, 500);
		super.onPause();
	}
	private void clearMemory(){//清空数据
		// Runs on the UI thread through mtHandler, about 500 ms after the activity is paused or
		// destroyed.
		MUtils.clearSwipeLV(vipsLV);
		System.gc();//释放剩余内存
	}
	private final Runnable clearRunnable = new Runnable() {//为VIP用户设置一个清空数据的类
		@Override
		public void run() {
			clearMemory();//清空数据
			// Drops any other pending callbacks on the handler, so only one clear takes effect per
			// pause.
			mtHandler.removeCallbacksAndMessages(null);
		}
	};
	/**
	 * Inner class, so getView and the bitmap task can read the activity's vipDataList as well as
	 * the adapter's own vipData reference.
	 */
	public class VIPsAdapter extends BaseAdapter {//定义VIP的适配器类

		private Context context;
		private LayoutInflater mInflater;
		private List<MTUser> vipData;
		public VIPsAdapter(Context context,List<MTUser> vipData) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
			this.vipData=vipData;
		}
		/**
		 * Replaces the reference instead of copying the contents, so the adapter then shares
		 * whatever list the caller passes.
		 */
		public void swapVIPData(List<MTUser>vipData){
			this.vipData=vipData;
			this.notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return vipData.size();
		}

		@Override
		public Object getItem(int position) {
			return vipData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ID equals position, which matches the id argument onItemClick receives.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Standard holder pattern: a row is inflated only when no recycled view is given, and
			// its child views are cached in the tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getApplicationContext()	
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);// 动态获得自定义的条目布局文件对应的布局视图对象
				convertView = inflater.inflate(R.layout.vip_item, parent, false);// 实例化自定义条目布局文件
				holder = new ViewHolder();
				holder.vipName = (TextView) convertView
						.findViewById(R.id.vipName);
				holder.vipAddr = (TextView) convertView
						.findViewById(R.id.vipAddress);
				holder.vipImage=(RoundImageView) convertView.findViewById(R.id.vipImage);
				convertView.setTag(holder);// 缓存存放控件
			} else {
				holder = (ViewHolder) convertView.getTag();// 获得缓存
			}
			// A new background load starts on every bind, including on recycled rows; the photo
			// file is looked up by the user ID at this position.
			BitmapWorkerTask task = new BitmapWorkerTask(holder.vipImage);
			task.execute(position);
			// 获取可用的本地数据并填充到模板
			if(vipDataList.get(position).getNickName()!=null&&
					!TextUtils.isEmpty(vipDataList.get(position).getNickName())&&
					!vipDataList.get(position).getNickName().equals("null")){//判断昵称是否为空值
				holder.vipName.setText(vipDataList.get(position).getNickName());
			}else if(vipDataList.get(position).getUserName()!=null&&
					!vipDataList.get(position).getUserName().equals("null")){
				holder.vipName.setText(MFormat.StringAtSplit(vipDataList.get(position).getUserName()));
			}else{
				holder.vipName.setText(context.getApplicationContext().getString(R.string.anonymous_friend));
			}
			//获取VIP的地址信息
			if(vipData.get(position).getShareVIPLoc()!=null&&vipData.get(position).getShareVIPLoc().equals("Y")){//判断VIP是否开启位置共享
				if(vipData.get(position).getLocation()!=null&&!vipData.get(position).getLocation().equals("0.0, 0.0")){//判断是否获取VIP的GPS位置信息
					if(vipData.get(position).getAddress()!=null&&!vipData.get(position).getAddress().equals("")){//判断是否有获取VIP的当前GPS位置地址信息
						holder.vipAddr.setText(vipData.get(position).getAddress());
					}else{
						holder.vipAddr.setText(getApplicationContext().getString(R.string.cannot_get_position));//vip好友的地址出现异常状况
					}
				}else{
					holder.vipAddr.setText(R.string.positioning_friend_error);//未获取vip好友的GPS位置信息
				}
			
			}else{
				holder.vipAddr.setText(R.string.positioning_closed);//VIP的位置共享关闭状态
			}
			return convertView;
		}
		
		public final class ViewHolder {
			public TextView vipName;
			public TextView vipAddr;
			public RoundImageView vipImage;
		}
	/**
	 * The weak reference lets a recycled or destroyed row view be released while its image is
	 * still loading.
	 */
	private class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
		private final WeakReference<RoundImageView> imageViewReference;
		public BitmapWorkerTask(RoundImageView imageView) {
			imageViewReference = new WeakReference<RoundImageView>(imageView);
		}
		@Override
		protected Bitmap doInBackground(Integer... params) {
			// Reads vipDataList at the position given to execute, on the background thread.
			return DBBitmapUtility.getMProfileImageDisplayBitmap(context,
					DBBitmapUtility.profilePhotoName(String.valueOf(vipDataList.get(params[0]).getUserId())));
		}
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// The image is set only when a bitmap was produced and the target view is still
			// reachable; otherwise the row keeps whatever image it had.
			if (imageViewReference != null && bitmap != null) {
				final RoundImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);	
				}
			}
		}
	}
}
	//从服务器下载VIP用户的实时状态并保存数据到本地
	class DownloadVIPPositionTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * For each stored ID, fetches the member's cloud record, converts it to a status-7 dynamic
		 * user, saves it locally and appends it; result 1 means at least one record was loaded,
		 * and 0 covers both no records and any exception.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			int result=0;
			// The list is emptied first, so after a failure partway through it holds only the VIPs
			// fetched before the error.
			vipDataList.clear();//首先清空vipDataList数据，在下载时复制数据进去
			try {
				int vipQty=vipIDList.size();//获取vip的数量
				for(int i=0;i<vipQty;i++){
					MTUser vipDynamicUser=new MTUser();
					JSONObject vipLocationObj;
					vipDynamicUser=mtUserDao.findUserDynamicData(vipIDList.get(i));//根据VIP的ID获取用户的VIP动态信息
					JSONObject resultObj=LoginModel.loadMemberCloudData(vipIDList.get(i));
					// Only the first entry of the "datas" array is used; a missing key or an empty
					// array throws and falls to the catch, which ends the whole loop.
					vipLocationObj=((JSONArray) resultObj.get("datas")).getJSONObject(0);//从资料库中下载vip的角色数据-只取Array中的第一项
					if(vipLocationObj!=null){//判断数据为空时
						vipDynamicUser=mtUserDao.prepareDynamicUserCloudDataToDB(vipLocationObj, 7);//将JSONbject里角色信息赋值给vipDynamicUser
						mtUserDao.updateUserDynamicDB(vipDynamicUser);//将数据更新到本地VIP表格中
						vipDataList.add(vipDynamicUser);
					}
				}
				if(vipDataList.size()>0){
					result=1;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		//下载VIP用户的实时状态完成后的UI响应
		@Override
		protected void onPostExecute(Integer result) {
			if(result==1){
				setVIPView();
			}else{
				ToastUtil.msToast(getApplicationContext(), R.string.unable_to_retrieve_vip_position);
				// On failure the toast is shown and the list is reloaded from the local table, so
				// the screen still shows the last saved data.
				vipDataList=(ArrayList<MTUser>) mtUserDao.findUsersDynamicDataByStatus(7);
				setVIPView();
				System.out.println("下载vip用户用户实时定位信息出现未知错误");
			}
		}
	}
	//客户端删除vip考虑到需要同时删除服务器资料库的数据，故采用异步线程进行
	class DeleteVIPTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * Rewrites the host's cloud VIPList without vipID, then, unless that failed with a network
		 * error, sets both local records for the VIP to status 4 and sends a JPush message to the
		 * removed VIP. It returns 1, or 999999999 for a network error.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			int result;
			// Stays "init" only if no JSON step throws; whatever updateUserCloudData returns then
			// takes its place.
			String updateHostResult="init";
			try {
				JSONObject hostObj=new JSONObject();
				// The update object carries only _id and, when present, the edited VIPList, so no
				// other cloud field is sent.
				hostObj.put("_id", hostID);
				JSONObject hostResultObj=LoginModel.loadMemberCloudData(hostID);
				JSONArray hostData = (JSONArray) hostResultObj.get("datas");
				JSONObject hostItem = hostData.getJSONObject(0); //添加后台加载用户数据
				// If the host has no VIPList, or it is the text "null", the cloud update is still
				// sent with only _id.
				if(hostItem.getString("VIPList")!=null&&
						!hostItem.getString("VIPList").equals("null")){//获取VIP List项
		        	String newHostVIPList=MFormat.removeIDFromString(hostItem.getString("VIPList"), vipID);
		        	hostObj.put("VIPList", newHostVIPList);//返回更改的VIP好友列表
		        }
				updateHostResult=LoginModel.updateUserCloudData(hostObj);//更新服务器资料库
			} catch (JSONException e) {
				e.printStackTrace();
				updateHostResult="networkerror";//未能读取服务器资料库
			}
			// Only the exact string "networkerror" stops the local change; any other update result
			// goes on to the local status change and the push.
			if(updateHostResult.equals("networkerror")){
				result=999999999;//网络连接错误
				System.out.println(R.string.network_error_added_request_problem+"host删除vip时联网失败");
			}else{
				MTUser fUser=new MTUser();
				MTUser fDynamicUser=new MTUser();
				fUser=mtUserDao.findUserData(vipID);//根据friendID和userID获取当前好友的所有信息
		        fDynamicUser=mtUserDao.findUserDynamicData(vipID);//根据friendID和userID获取当前好友的动态信息
		        // Status 4 is set on both the user record and the dynamic record, so the VIP no
		        // longer matches the status-7 query used to rebuild the list.
		        fUser.setStatus(4);fDynamicUser.setStatus(4);
				mtUserDao.updateUserDB(fUser);//将status更新为4
				mtUserDao.updateUserDynamicDB(fDynamicUser);//将status更新为好友状态
				//在删除好友成功后，立即发送推送给当前删除的好友
				String appKey =JPushUtil.getAppKey(FriendVIPs.this);//获取极光的AppKey
				String masterSecret=JPushUtil.getMasterSecret(FriendVIPs.this);//获取极光的masterSecret
				// The alias is the VIP's user ID as text, so only that one user's devices are
				// targeted.
				Collection<String> vipAlias = new ArrayList<String>();
				vipAlias.add(String.valueOf(vipID));//一对一通信
				StringBuffer dm=new StringBuffer();
				// The message text is the host's user name followed by the localized dismissal
				// string.
				dm.append(mtUserDao.findUserData(Integer.valueOf(hostID)).getUserName());//设置成sb
				dm.append(getApplicationContext().getString(R.string.dismiss_vip_relation));
				String deleteVIPPushResult=FriendVIPs.sendPush(appKey, masterSecret, "202", vipAlias, dm.toString());
				if(deleteVIPPushResult.equals("networkerror")){//极光推送消息失败：网络连接错误
					System.out.println("--FriendVIPs 删除vip关系发送推送NETWORKERROR");//返回通讯错误
				}else if(deleteVIPPushResult.equals("JPushAPIRequestException")){//极光推送发送请求API异常
					System.out.println("--FriendVIPs 删除vip关系发送推送NETWORKERROR");//返回通讯错误
				}else{//极光推送成功
					System.out.println("--FriendVIPs 删除vip关系发送推送成功");
				}
				// The result is 1 whatever the push outcome was; a failed push is only printed to
				// the console.
				result=1;
			}
			return result;
		}
		//删除VIP用户网络成功后的UI响应
		@Override
		protected void onPostExecute(Integer result) {
			// The network-error code leaves the list unchanged; any other result reloads the
			// status-7 records from the local database.
			if(result==999999999){//本地网络通讯发生错误
				ToastUtil.msToast(FriendVIPs.this, R.string.network_error_retry);
			}else{
				if(result==777777777){//极光推送API异常
					ToastUtil.msToast(FriendVIPs.this, R.string.network_error_retry);
					System.out.println("用户删除vip关系发送推送未成功, APIEXCPETION");//返回通讯错误
				}
				vipDataList=(ArrayList<MTUser>) mtUserDao.findUsersDynamicDataByStatus(7);//获取用户VIP动态信息
				if(vipDataList.size()>0){
					// The swap assumes the adapter already exists, which holds once a download has
					// bound it.
					vipsAdapter.swapVIPData(vipDataList);
				}else{
					setBeginnerView();
				}
			}
		}
	}
	//使用静态类防止在Activity出现leak
	private static class MeeterHandler extends Handler { // 自定义一个静态 handler类
		private final WeakReference<FriendVIPs> mActivity; // 定义弱引用activity变量
		public MeeterHandler(FriendVIPs activity) {//构造函数
			mActivity = new WeakReference<FriendVIPs>(activity);	// 对activity进行弱引用
		}
		@Override
		public void handleMessage(android.os.Message msg) {//重写handleMessage()方法，参数为Message类型
			// The activity is looked up, but no message is handled with it.
			FriendVIPs activity = mActivity.get();
		}
	  }
}
