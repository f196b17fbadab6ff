/*
 * Shows another user's profile and lets the host add them as a friend or answer a friend or VIP
 * invitation. onCreate resolves the member from a serialized cloud user, a stored message's sender
 * or a plain ID, and prefers the locally stored row. It then marks an unread message as read, and
 * either shows the profile or loads it first on a background task. The member's relationship
 * status decides which controls initControls shows. A button starts RelationTask, which writes the
 * host's cloud record, then the local status and message state, and then pushes a notification to
 * the member.
 */
package com.alvalor.meeter.friends;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import com.alvalor.meeter.data.MCloudStorage;
import com.alvalor.meeter.data.MTMessage;
import com.alvalor.meeter.data.MTMessageDao;
import com.alvalor.meeter.data.MTUser;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.external.RoundImageView;
import com.alvalor.meeter.external.ToastUtil;
import com.alvalor.meeter.util.DBBitmapUtility;
import com.alvalor.meeter.util.DataClassResource;
import com.alvalor.meeter.util.JPushUtil;
import com.alvalor.meeter.util.LoginModel;
import com.alvalor.meeter.util.MFormat;

import org.json.JSONObject;

/**
 * 成员资料：显示一个用户的资料，可加好友、接受或拒绝好友(200)/VIP(300)邀请，
 * 也用于打开好友/VIP邀请的结果通知(201/202/301/302)。
 * 打开方式：memberId；CloudUserData（搜索结果）；inviationType + _id；noticeType + _id
 */
public class MemberDetails extends Activity implements View.OnClickListener {
	/**
	 * hostID is the ID returned by searchDBForUserID(0); memberID is the user whose profile is
	 * shown.
	 */
	private int hostID, memberID;
	private MTUserDao mtUserDao;
	private MTMessageDao mtMessageDao;
	private MTUser hostUser, member;
	/**
	 * Set when opened from a message or when initControls finds a pending invitation; its status
	 * decides whether the reply buttons show.
	 */
	private MTMessage mtMessage;
	private String invitationType; // 待回复的邀请："200"好友，"300"VIP
	/**
	 * JPush credentials read once in onCreate and used by sendPush.
	 */
	private String appKey, masterSecret;

	private RoundImageView profileImage;
	private Button addFriend;
	private LinearLayout selectionView;
	private TextView replyResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_details);
		initActionbar();
		profileImage = (RoundImageView) findViewById(R.id.profileImage);
		addFriend = (Button) findViewById(R.id.addFriend);
		selectionView = (LinearLayout) findViewById(R.id.selectionView);
		replyResult = (TextView) findViewById(R.id.replyResult);

		mtUserDao = new MTUserDao(getApplicationContext());
		mtMessageDao = new MTMessageDao(getApplicationContext());
		hostID = mtUserDao.searchDBForUserID(0);
		hostUser = mtUserDao.findUserData(hostID);
		appKey = JPushUtil.getAppKey(getApplicationContext());
		masterSecret = JPushUtil.getMasterSecret(getApplicationContext());

		Intent intent = getIntent();
		// A serialized cloud user wins over a message ID, which wins over a plain member ID; with
		// none of these extras memberID stays 0.
		if (intent.hasExtra("CloudUserData")) {
			member = (MTUser) intent.getSerializableExtra("CloudUserData");
			memberID = member.getUserId();
		} else if (intent.hasExtra("_id")) {
			mtMessage = mtMessageDao.findMessage(intent.getIntExtra("_id", 0));
			// The sender ID is stored as a string; a non-numeric value makes parseInt throw
			// NumberFormatException inside onCreate.
			memberID = Integer.parseInt(mtMessage.getSenderId());
			// Null when the message was opened as a notice, which leaves initControls to infer any
			// pending invitation from the status.
			invitationType = intent.getStringExtra("inviationType");
		} else {
			// int或Serializable的Integer均可
			memberID = intent.getIntExtra("memberId", 0);
		}
		// 本地已有该用户时以本地数据（关系状态）为准
		if (mtUserDao.findUserData(memberID) != null) {
			member = mtUserDao.findUserData(memberID);
		}
		// Only an unread message (status 0) reaches readMessage, so the status sync there runs
		// once per message.
		if (mtMessage != null && mtMessage.getStatus() == 0) {
			readMessage(intent.getStringExtra("noticeType"));
		}

		// member is null only when no cloud user came with the intent and no local row exists.
		if (member != null) {
			showMember();
		} else {
			LoadMemberTask lTask = new LoadMemberTask();
			lTask.execute();
		}
	}

	/**
	 * Replaces the stock action bar with the custom_imenu layout, wires its back button to onClick
	 * and hides its add button.
	 */
	public void initActionbar() {
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		LayoutInflater mInflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mTitleView = mInflater.inflate(R.layout.custom_imenu, null);
		getActionBar().setCustomView(mTitleView,
				new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
		ImageButton backBtn = (ImageButton) mTitleView.findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		TextView title = (TextView) mTitleView.findViewById(R.id.mainTitle);
		title.setText(getApplicationContext().getString(R.string.profile_info));
		ImageButton addBtn = (ImageButton) mTitleView.findViewById(R.id.addnew);
		addBtn.setVisibility(View.GONE);
	}

	/*
	 * 打开即为已读；好友/VIP邀请结果通知在首次阅读时同步本地关系状态
	 */
	private void readMessage(String noticeType) {
		// The message is marked read and saved before the notice type is mapped to a status.
		mtMessage.setStatus(1);
		mtMessageDao.updateMessageDB(mtMessage);
		// Notice codes map to statuses from initControls: 201 (friend accepted) gives 4, 202
		// (friend refused) gives 1, 301 (VIP accepted) gives 7, and 302 (VIP refused) gives 4,
		// keeping the friendship. Any other value leaves 0, and nothing is saved.
		int newStatus = 0;
		if ("201".equals(noticeType)) {
			newStatus = 4;
		} else if ("202".equals(noticeType)) {
			newStatus = 1;
		} else if ("301".equals(noticeType)) {
			newStatus = 7;
		} else if ("302".equals(noticeType)) {
			newStatus = 4;
		}
		// member is still null here when neither the intent nor the local database supplied it;
		// the status update is then skipped.
		if (newStatus > 0 && member != null) {
			saveMemberStatus(newStatus);
		}
	}

	private void saveMemberStatus(int newStatus) {
		// Writes the status to both the user row and the dynamic-data row; when no dynamic row
		// exists, member itself is saved through saveUserDynamicData.
		MTUser dynamicUser = mtUserDao.findUserDynamicData(memberID);
		if (dynamicUser == null) {
			dynamicUser = member;
		}
		member.setStatus(newStatus);
		dynamicUser.setStatus(newStatus);
		mtUserDao.save(member);
		mtUserDao.saveUserDynamicData(dynamicUser);
	}

	private void showMember() {
		// The photo is read under a file name derived from memberID; each setText call below hides
		// its field when the value is blank.
		profileImage.setImageBitmap(DBBitmapUtility.getMProfileImageDisplayBitmap(this,
				DBBitmapUtility.profilePhotoName(String.valueOf(memberID))));
		setText(R.id.name, getName(member));
		setText(R.id.userName, member.getUserName());
		setText(R.id.liveAt, member.getCity());
		setText(R.id.mJob, joint(member.getCompany(), member.getJob()));
		setText(R.id.mEducation, joint(member.getSchool(), member.getMajor()));
		setText(R.id.mHobby, member.getHobby());
		setText(R.id.mMotto, member.getMotto());
		initControls();
	}

	/*
	 * 按关系状态显示操作：1陌生人可加好友，2已邀请，3/6对方邀请我（好友/VIP），4好友，5已邀请VIP，7 VIP
	 */
	private void initControls() {
		int status = member.getStatus();
		// Without an explicit invitation type, status 3 or 6 means the member invited the host.
		// The type is inferred (3 gives "200", 6 gives "300"), and the matching message is looked
		// up to learn whether it was already answered.
		if (invitationType == null && (status == 3 || status == 6)) {
			invitationType = status == 3 ? "200" : "300";
			mtMessage = mtMessageDao.findMemberMessage(invitationType, String.valueOf(memberID));
		}
		if (invitationType != null) {
			// Message status below 2 means unread or read but unanswered, so the reply buttons
			// show, as they also do when no message is found; 2 shows accepted and any higher
			// value refused.
			if (mtMessage == null || mtMessage.getStatus() < 2) {
				selectionView.setVisibility(View.VISIBLE);
				findViewById(R.id.acceptInviationBtn).setOnClickListener(this);
				findViewById(R.id.refuseInviationBtn).setOnClickListener(this);
			} else {
				showReply(mtMessage.getStatus() == 2 ? R.string.has_accepted : R.string.has_refused);
			}
		} else if (status == 1) {
			addFriend.setVisibility(View.VISIBLE);
			addFriend.setOnClickListener(this);
		} else if (status == 2) {
			disableAddFriend(R.string.wait_for_accept);
		} else if (status > 3) {
			// Any status above 3 (friend, VIP invited, VIP) shows the disabled connected label; 3
			// and 6 were already turned into invitations above, so they never reach this branch.
			disableAddFriend(R.string.has_connected);
		}
	}

	/**
	 * Shows addFriend as a grey, disabled label carrying the given text.
	 */
	private void disableAddFriend(int textId) {
		addFriend.setVisibility(View.VISIBLE);
		addFriend.setText(textId);
		addFriend.setTextColor(Color.rgb(190, 190, 190));
		addFriend.setEnabled(false);
		addFriend.setBackgroundResource(R.drawable.btn_bg_sg);
	}

	/**
	 * Swaps the accept and refuse buttons for a grey result text.
	 */
	private void showReply(int textId) {
		selectionView.setVisibility(View.GONE);
		replyResult.setVisibility(View.VISIBLE);
		replyResult.setText(textId);
		replyResult.setTextColor(Color.rgb(150, 150, 150));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.addFriend:
			// The controls change as soon as the task starts, before the cloud write finishes; a
			// later failure only shows a toast and leaves them as they are.
			if (startRelationTask("add")) {
				disableAddFriend(R.string.wait_for_accept);
			}
			break;
		case R.id.acceptInviationBtn:
			if (startRelationTask("accept")) {
				showReply(R.string.has_accepted);
			}
			break;
		case R.id.refuseInviationBtn:
			if (startRelationTask("refuse")) {
				showReply(R.string.has_refused);
			}
			break;
		}
	}

	private boolean startRelationTask(String action) {
		// Without a network no task starts and false is returned, so onClick leaves the controls
		// unchanged.
		if (!LoginModel.isNetworkAvailable(this)) {
			ToastUtil.msToast(this, R.string.no_access_network);
			return false;
		}
		RelationTask rTask = new RelationTask();
		rTask.execute(action);
		return true;
	}

	/*
	 * 只更新自己的云端记录（对方记录由LoginModel同步），再更新本地状态、消息状态并推送通知对方
	 */
	class RelationTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			String action = params[0];
			// Only "300" selects the VIP lists; any other value, including null in the add case,
			// selects the friend lists.
			boolean isVIP = "300".equals(invitationType);
			String checkKey = isVIP ? "CheckVIPList" : "CheckFriendList";
			int result = 0;
			try {
				// The host's current cloud record is fetched first so list edits start from its
				// latest values; an empty result or a missing key throws and ends in the failure
				// value.
				JSONObject hostItem = LoginModel.loadMemberCloudData(hostID).getJSONArray("datas").getJSONObject(0);
				// hostObj carries only _id and the keys changed below.
				JSONObject hostObj = new JSONObject();
				hostObj.put("_id", hostID);
				String checkList = hostItem.getString(checkKey);
				int newStatus;
				String subType;
				// The notification text is the host's display name followed by the action phrase.
				StringBuffer pm = new StringBuffer();
				pm.append(getName(hostUser));
				if (action.equals("add")) {
					// 加好友：自己的CheckFriendList加入-对方ID
					if (isBlank(checkList)) {
						// The first entry is written alone through minusString; otherwise the
						// member is appended only when IsNotSignContained reports it absent, so a
						// repeated add leaves the list unchanged.
						hostObj.put(checkKey, MFormat.minusString(String.valueOf(memberID)));
					} else if (MFormat.IsNotSignContained(checkList, memberID)) {
						hostObj.put(checkKey, MFormat.jointMinusString(checkList, String.valueOf(memberID)));
					}
					newStatus = 2;
					subType = "200";
					pm.append(getString(R.string.friend_invitaion));
				} else {
					// Accepting and refusing both remove the member from the host's pending list.
					if (!isBlank(checkList)) {
						hostObj.put(checkKey, MFormat.removeSignIDFromString(checkList, memberID));
					}
					if (action.equals("accept")) {
						String listKey = isVIP ? "VIPList" : "FriendList";
						String list = hostItem.getString(listKey);
						// On accept the member joins FriendList or VIPList at most once; an empty
						// list starts with the bare ID.
						if (isBlank(list)) {
							hostObj.put(listKey, String.valueOf(memberID));
						} else if (MFormat.IsNotContained(list, memberID)) {
							hostObj.put(listKey, MFormat.jointString(list, String.valueOf(memberID)));
						}
						// Accept gives 7 for VIP or 4 for friend. Refuse gives 4 for VIP, keeping
						// the friendship, or 1 for friend, back to stranger. subType carries the
						// same codes that readMessage maps.
						newStatus = isVIP ? 7 : 4;
						subType = isVIP ? "301" : "201";
						pm.append(getString(R.string.who_accept));
					} else {
						newStatus = isVIP ? 4 : 1;
						subType = isVIP ? "302" : "202";
						pm.append(getString(R.string.who_refuse));
					}
					pm.append(getString(isVIP ? R.string.your_vip_inviation : R.string.your_friend_inviation));
				}

				// On a network error from the cloud write, nothing local changes and the failure
				// value is returned, so onPostExecute shows a toast.
				if (LoginModel.updateUserCloudData(hostObj).equals("networkerror")) {
					return -666666666;
				}
				// saveMemberStatus runs here on the background thread and writes through the DAOs.
				saveMemberStatus(newStatus);
				if (mtMessage != null && !action.equals("add")) {
					// Message status 2 means accepted and 3 refused, matching the labels in
					// News_Adapter and initControls.
					mtMessage.setStatus(action.equals("accept") ? 2 : 3);
					mtMessageDao.updateMessageDB(mtMessage);
				}
				// Success is recorded before the push, so a failed push is only logged and never
				// reported to the user.
				result = 1;

				// Type "0" marks a new invitation (subType 200), and "1" marks every reply.
				String pushResult = sendPush(subType.equals("200") ? "0" : "1", subType, pm.toString());
				if (pushResult.equals("networkerror")) {
					System.out.println("MemberDetails 发送好友/VIP通知至对方未成功, NETWORKERROR");
				} else if (pushResult.equals("JPushAPIRequestException")) {
					System.out.println("MemberDetails 发送好友/VIP通知至对方未成功, APIEXCPETION");
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = -666666666;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Only the failure value shows a toast; success needs nothing here because the
			// controls were updated on click.
			if (result == -666666666) {
				ToastUtil.msToast(getApplicationContext(), R.string.network_error);
			}
		}
	}

	/*
	 * 本地没有的用户：从云端读取资料及头像
	 */
	class LoadMemberTask extends AsyncTask<Void, Void, MTUser> {
		@Override
		protected MTUser doInBackground(Void... params) {
			try {
				// Loads the profile record and the photo from the cloud and builds the MTUser from
				// the JSON; any exception returns null, which onPostExecute reports as a network
				// error.
				JSONObject memberItem = LoginModel.loadMemberCloudData(memberID).getJSONArray("datas").getJSONObject(0);
				MCloudStorage.getMeeterImage(MemberDetails.this,
						DBBitmapUtility.profilePhotoName(String.valueOf(memberID)));
				return mtUserDao.prepareMemberCloudDataToDB(memberItem, 1);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(MTUser result) {
			if (result == null) {
				ToastUtil.msToast(getApplicationContext(), R.string.network_error);
			} else {
				member = result;
				showMember();
			}
		}
	}

	private String sendPush(String type, String subType, String message) {
		// A new client is built for each push.
		JPushClient jpushClient = new JPushClient(masterSecret, appKey, 5);
		// Targets the alias equal to memberID on Android and iOS. Both platform payloads carry the
		// same extras (type, subType, an empty MeetID, hostID as sender and the current time), and
		// iOS also raises the badge by one.
		PushPayload payload = PushPayload.newBuilder()
				.setPlatform(Platform.android_ios())
				.setAudience(Audience.alias(String.valueOf(memberID)))
				.setOptions(Options.newBuilder().setApnsProduction(true).build())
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
		// The method returns only "success", "networkerror" or "JPushAPIRequestException", and
		// RelationTask merely logs the two failures.
		String pushResult = "networkerror";
		try {
			jpushClient.sendPush(payload);
			pushResult = "success";
		} catch (APIConnectionException e) {
			// Connection error: result stays "networkerror"
		} catch (APIRequestException e) {
			pushResult = "JPushAPIRequestException";
		}
		return pushResult;
	}

	/**
	 * Display name fallback: nickname, then username (an email form is cut by
	 * MFormat.StringAtSplit), then the anonymous label.
	 */
	private String getName(MTUser mtUser) {
		if (!isBlank(mtUser.getNickName())) {
			return mtUser.getNickName();
		} else if (!isBlank(mtUser.getUserName())) {
			if (DataClassResource.isEmail(mtUser.getUserName())) {
				return MFormat.StringAtSplit(mtUser.getUserName());
			}
			return mtUser.getUserName();
		}
		return getApplicationContext().getString(R.string.anonymous_friend);
	}

	private static boolean isBlank(String s) {
		// The literal text "null" counts as blank, as do null and the empty string.
		return s == null || s.equals("") || s.equals("null");
	}

	/**
	 * Joins two fields with the localized comma, or returns whichever is not blank; when both are
	 * blank s2 is returned, and setText then hides the view.
	 */
	private String joint(String s1, String s2) {
		if (isBlank(s1)) {
			return s2;
		} else if (isBlank(s2)) {
			return s1;
		}
		return s1 + getString(R.string.comma) + s2;
	}

	// 空值时隐藏
	private void setText(int viewId, String text) {
		TextView textView = (TextView) findViewById(viewId);
		// A non-blank value sets the text without touching visibility.
		if (isBlank(text)) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setText(text);
		}
	}
}
