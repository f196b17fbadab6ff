/*
 * Lets the user pick friends from the local user database, either as members for a meeting or as
 * VIP invitees, and hands back or acts on the choice. onCreate reads the host ID, loads the
 * candidate friends and, in member mode, pre-checks the IDs passed in "initFriendList". It then
 * builds a custom action bar whose confirm label shows the running count. On confirm, onClick
 * copies the adapter's checked rows into selectedFriendRecorder. Member mode returns that list
 * through setResult, first showing a change summary when an existing meeting ID was given. VIP
 * mode enforces a five-VIP cap, asks for confirmation, then VIPInvitationTask updates the host's
 * cloud record, marks the friends locally and sends a push notification. Every exit goes through
 * closeActivity, which finishes and schedules list cleanup on the handler.
 */
package com.alvalor.meeter.friends;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.api.JPushClient;
import cn.jpush.api.common.resp.APIConnectionException;
import cn.jpush.api.common.resp.APIRequestException;
import cn.jpush.api.push.PushResult;
import cn.jpush.api.push.model.Options;
import cn.jpush.api.push.model.Platform;
import cn.jpush.api.push.model.PushPayload;
import cn.jpush.api.push.model.audience.Audience;
import cn.jpush.api.push.model.notification.AndroidNotification;
import cn.jpush.api.push.model.notification.IosNotification;
import cn.jpush.api.push.model.notification.Notification;

import com.alvalor.meeter.MainActivity;
import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MTUser;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.external.ToastUtil;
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

public class ChooseMembers_Activity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Holds the activity only weakly; closeActivity posts clearRunnable on it after finishing.
	 */
	private final MeeterHandler mtHandler = new MeeterHandler(this);
	private ListView singleMemberList;
	private ChooseMember_Adapter chooseMemberAdapter;
	private TextView finishChoice;
	/**
	 * Initial checked state keyed by list position, not by user ID, and handed to the adapter;
	 * only member mode fills it.
	 */
	private SparseBooleanArray initSelectedFriends;
	private ArrayList<MTUser> friendDataList = new ArrayList<MTUser>();
	/**
	 * User IDs pre-checked at start in member mode; showSelectionDialog compares them with the
	 * final selection to tell additions from removals.
	 */
	private ArrayList<Integer> originIDs = new ArrayList<Integer>();
	/**
	 * VIP mode only: the IDs checked at confirm; the background task drops those already in the
	 * cloud CheckVIPList before updating and notifying.
	 */
	private ArrayList<Integer> newVIPIDs = new ArrayList<Integer>();

	/**
	 * User IDs checked when confirm was last pressed, in list order; returned to the caller under
	 * the extra "selectedFriendRecorder".
	 */
	private ArrayList<Integer> selectedFriendRecorder = new ArrayList<Integer>();
	private MTUserDao mtUserDao;
	/**
	 * Number of checked friends shown on the confirm label; set by pre-checking at start and
	 * recounted on every confirm.
	 */
	private int counter = 0;
	private int existMeetID = 0; // 不为0时确认前先显示成员变更对话框
	private boolean isVIPRequest = false;
	private boolean isAddMoreRequest = false;
	/**
	 * Static because the static buildPushObject_android_and_ios writes it into the SenderID extra;
	 * assigned in onCreate from searchDBForUserID(0).
	 */
	private static int hostID;
	private Dialog invitationDialog;
	/**
	 * A new client is created on every sendPush call and stored here.
	 */
	private static JPushClient jpushClient = null;
	private Button cancelBtn;
	private Button confirmBtn;
	/**
	 * Static because the static showMaxDialog assigns it; onDestroy clears it and sets it to null.
	 */
	private static Button noticeBtn;

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// 进入单个好友细节界面

		final Intent dIntent = new Intent(this, MemberDetails.class);
		// The row position indexes friendDataList directly, because the adapter is built from that
		// same list in the same order.
		dIntent.putExtra("memberId", friendDataList.get(position).getUserId());
		startActivity(dIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_members_view);

		// Order matters: the DAO, hostID and initSelectedFriends must exist before
		// initFriendCheckList fills them. That must run before initActionbar, whose call to
		// showSelectedNumbers reads the counter set during pre-checking.
		mtUserDao = new MTUserDao(this);
		hostID = mtUserDao.searchDBForUserID(0);
		initSelectedFriends = new SparseBooleanArray();
		initFriendCheckList();
		initActionbar();

	}

	/**
	 * Shows the confirm text followed by the count in brackets when counter is above zero, so
	 * three checked friends read as confirm "(3)", and the plain confirm text at zero.
	 * finishChoice must already be set by initActionbar.
	 */
	public void showSelectedNumbers() {
		if (counter > 0) {
			StringBuffer fc = new StringBuffer();
			fc.append(getApplicationContext().getString(R.string.confirm));
			fc.append("(");
			fc.append(counter);
			fc.append(")");
			finishChoice.setText(fc.toString());
		} else {
			finishChoice.setText(getApplicationContext().getString(
					R.string.confirm));
		}
	}

	/*
	 * 初始化所有好友
	 */
	@SuppressWarnings("unchecked")
	public void initFriendCheckList() {

		List<Integer> initFriends;

		// The launching intent is expected to carry extras. The key "selectionForVIPs" selects VIP
		// mode; without it the screen works in member mode.
		if (getIntent().getExtras().containsKey("selectionForVIPs")) {
			isVIPRequest = true;
			// In VIP mode the initial list is read but nothing is pre-checked, so counter stays at
			// 0 and originIDs stays empty.
			initFriends = getIntent().getIntegerArrayListExtra("initFriendList");
			// VIP candidates are users with status 4 only, while member mode offers statuses 4 and
			// 7.
			friendDataList = (ArrayList<MTUser>) mtUserDao
					.findUsersByStatus(4);

		} else {
			if (getIntent().getExtras().containsKey("selectionForMoreFriends")) {
				isAddMoreRequest = true;
			}
			if (getIntent().getExtras().containsKey("ExistMeetID")) {
				existMeetID = getIntent().getExtras().getInt("ExistMeetID");
			}
			// Member mode needs the "initFriendList" extra, since its size and contents are read
			// in the loop below.
			initFriends = getIntent().getIntegerArrayListExtra("initFriendList");

			friendDataList = (ArrayList<MTUser>) mtUserDao
					.findUsersByMultiStatus(4, 7);

			int friendQty = friendDataList.size();

			// Checks row i when its user ID is in the initial list, recording the ID and counting
			// it. For example, friends [11, 12, 13] with an initial list [13, 11] give positions 0
			// and 2 checked, originIDs [11, 13] and counter 2.
			for (int i = 0; i < friendQty; i++) {
				if (initFriends.size() > 0
						&& initFriends.contains(friendDataList.get(i)
								.getUserId())) {
					initSelectedFriends.put(i, true);
					originIDs.add(friendDataList.get(i).getUserId());
					counter++;
				}
			}
		}

		singleMemberList = (ListView) findViewById(R.id.singleMemberList);

		// With no candidates, no adapter is created, so chooseMemberAdapter stays null. The
		// beginner view is shown instead, with a VIP-specific hint in VIP mode.
		if (friendDataList.size() > 0) {
			chooseMemberAdapter = new ChooseMember_Adapter(this, friendDataList,
					initSelectedFriends);
			singleMemberList.setAdapter(chooseMemberAdapter);
			singleMemberList.setOnItemClickListener(this);
		} else {

			RelativeLayout beginnerView = (RelativeLayout) findViewById(R.id.beginnerView);
			beginnerView.setVisibility(View.VISIBLE);

			if (isVIPRequest) {
				TextView beginnerRemind = (TextView) findViewById(R.id.beginnerRemind);
				beginnerRemind.setText(getApplicationContext().getString(
						R.string.vip_selection_beginner_hint));

			}

			singleMemberList.setVisibility(View.GONE);
		}

	}

	/*
	 * Initial actionbar
	 */
	public void initActionbar() {
		// Hides the default home and title and swaps in the custom_tmenu layout, whose cancel and
		// confirm texts route clicks to this activity's onClick.
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);

		LayoutInflater inflator = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View mTitleView = inflator.inflate(R.layout.custom_tmenu, null);
		getActionBar().setCustomView(mTitleView,
				new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
						ActionBar.LayoutParams.MATCH_PARENT));

		TextView cancelChoice = (TextView) mTitleView
				.findViewById(R.id.cancelBtn);
		finishChoice = (TextView) mTitleView.findViewById(R.id.confirmBtn);
		TextView mainTitle = (TextView) mTitleView.findViewById(R.id.mainTitle);

		cancelChoice.setText(getApplicationContext().getString(R.string.cancel));
		// finishChoice was assigned just above, so the label can now show the pre-checked count.
		showSelectedNumbers();
		if (isVIPRequest) {
			mainTitle.setText(getApplicationContext().getString(
					R.string.choose_vip_title));
		} else {
			mainTitle.setText(getApplicationContext().getString(
					R.string.choose_member_title));
		}

		cancelChoice.setOnClickListener(this);
		finishChoice.setOnClickListener(this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onClick(View v) {
		// Handles the action bar's cancel and confirm texts and the two buttons of the VIP
		// confirmation dialog. The member change dialog reuses the same button IDs but gets its
		// own listeners.
		switch (v.getId()) {
		case R.id.cancelBtn:
			cancelSelection();
			break;
		case R.id.confirmBtn:
			// Recounts from the adapter's mSelectedFriends, which is keyed by position, so
			// selectedFriendRecorder follows list order rather than the order of taps.
			counter = 0;
			selectedFriendRecorder.clear();
			int friendQty = friendDataList.size();
			for (int i = 0; i < friendQty; i++) {
				if (chooseMemberAdapter.mSelectedFriends.get(i)) {
					selectedFriendRecorder
							.add(friendDataList.get(i).getUserId());
					counter++;
					showSelectedNumbers();
				}
			}

			if (isVIPRequest) {
				newVIPIDs = new ArrayList<Integer>();
				newVIPIDs.addAll(selectedFriendRecorder);
				// 最多选择五个
				if (newVIPIDs.size() > 0) {
					int originNo = 0;
					ArrayList<MTUser> originVipList = (ArrayList<MTUser>) mtUserDao
							.findUsersDynamicDataByStatus(7);
					ArrayList<MTUser> originNVipList = (ArrayList<MTUser>) mtUserDao
							.findUsersDynamicDataByStatus(5);
					if (originVipList != null && originVipList.size() > 0)
						originNo = originVipList.size();
					if (originNVipList != null && originNVipList.size() > 0)
						originNo += originNVipList.size();

					int newNo = newVIPIDs.size();

					if ((originNo + newNo) > 5) {
						this.showMaxDialog(
								this,
								getApplicationContext().getString(
										R.string.exceed_max_vip_no));
						return;

					}

					// Asks before sending: its dismiss button closes the activity without a
					// result, and its confirm button starts VIPInvitationTask, both through this
					// onClick.
					invitationDialog = new Dialog(ChooseMembers_Activity.this);
					invitationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					invitationDialog.setContentView(R.layout.malert_tdialog);
					invitationDialog.getWindow().setBackgroundDrawableResource(
							R.drawable.alert_bg);

					TextView titleText = (TextView) invitationDialog
							.findViewById(R.id.alertTitle);
					titleText.setText(getApplicationContext().getString(
							R.string.sent_i_check));
					TextView bodyText = (TextView) invitationDialog
							.findViewById(R.id.alertMessage);
					bodyText.setVisibility(View.VISIBLE);
					bodyText.setText(getApplicationContext().getString(
							R.string.sent_i_info));

					Button cancelBtn = (Button) invitationDialog
							.findViewById(R.id.tDDismissBtn);
					Button confirmBtn = (Button) invitationDialog
							.findViewById(R.id.tDConfirmBtn);

					cancelBtn.setOnClickListener(this);
					confirmBtn.setOnClickListener(this);

					invitationDialog.show();

				} else {
					ToastUtil.msToast(this.getApplicationContext(),
							R.string.please_choose_members);
				}
			} else {
				// Member mode goes on if anything is checked now or was checked at start, so
				// unchecking every pre-checked member still counts as a change.
				if (selectedFriendRecorder.size() > 0
						|| originIDs.size() > 0) {
					if (existMeetID > 0)
						showSelectionDialog();
					else
						finishSelection();

				} else {
					ToastUtil.msToast(this.getApplicationContext(),
							R.string.please_change_members);

				}

			}

			break;
		case R.id.tDDismissBtn:
			// closeActivity runs without setResult, so the caller receives the default
			// RESULT_CANCELED.
			invitationDialog.dismiss();
			ChooseMembers_Activity.this.closeActivity();
			break;
		case R.id.tDConfirmBtn:
			invitationDialog.dismiss();
			VIPInvitationTask vipInvitationTask = new VIPInvitationTask();
			vipInvitationTask.execute();
			break;
		default:
			break;
		}

	}

	/**
	 * Added IDs are the selection minus originIDs, and removed IDs are originIDs minus the
	 * selection. For origin [11, 13] and selection [11, 14], that gives added [14] and removed
	 * [13], so the body uses sent_fi_info_mul. originIDs is changed in place and afterwards holds
	 * only the removed IDs.
	 */
	private void showSelectionDialog() {
		Dialog friendInvitationDialog;
		boolean isNewlyAdded = false, isNewlyDeleted = false;
		ArrayList<Integer> newIDs = new ArrayList<Integer>();
		newIDs.addAll(selectedFriendRecorder);
		MFormat.removeDuplicate(newIDs);
		newIDs.removeAll(originIDs);
		if (newIDs.size() > 0)
			isNewlyAdded = true;

		originIDs.removeAll(selectedFriendRecorder);
		MFormat.removeDuplicate(originIDs);
		if (originIDs.size() > 0)
			isNewlyDeleted = true;

		friendInvitationDialog = new Dialog(ChooseMembers_Activity.this);
		friendInvitationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		friendInvitationDialog.setContentView(R.layout.malert_tdialog);
		friendInvitationDialog.getWindow().setBackgroundDrawableResource(
				R.drawable.alert_bg);

		TextView titleText = (TextView) friendInvitationDialog
				.findViewById(R.id.alertTitle);

		// The title depends on whether the caller passed "selectionForMoreFriends".
		if (isAddMoreRequest)
			titleText.setText(getApplicationContext().getString(
					R.string.sent_fi_check));
		else
			titleText.setText(getApplicationContext().getString(
					R.string.sent_fi_change));

		TextView bodyText = (TextView) friendInvitationDialog
				.findViewById(R.id.alertMessage);
		bodyText.setVisibility(View.VISIBLE);

		// When nothing was added or removed, none of these branches runs and no body text is set.
		if (isNewlyAdded == true && isNewlyDeleted == true)
			bodyText.setText(getApplicationContext().getString(
					R.string.sent_fi_info_mul));
		else if (isNewlyAdded == true && isNewlyDeleted == false)
			bodyText.setText(getApplicationContext().getString(
					R.string.sent_fi_info));
		else if (isNewlyDeleted == true && isNewlyAdded == false)
			bodyText.setText(getApplicationContext().getString(
					R.string.sent_fi_info_del));

		cancelBtn = (Button) friendInvitationDialog
				.findViewById(R.id.tDDismissBtn);
		confirmBtn = (Button) friendInvitationDialog
				.findViewById(R.id.tDConfirmBtn);

		// These buttons get their own listeners rather than the activity's onClick: cancel returns
		// RESULT_CANCELED and confirm returns the selection.
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				friendInvitationDialog.dismiss();
				ChooseMembers_Activity.this.cancelSelection();
			}
		});
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				friendInvitationDialog.dismiss();
				ChooseMembers_Activity.this.finishSelection();
			}
		});

		friendInvitationDialog.show();

	}

	/**
	 * Does the cloud update, the local database writes and the push off the UI thread. It returns
	 * 1 on success, or -666666666 after a network or JSON failure, and onPostExecute turns the
	 * result into a toast.
	 */
	class VIPInvitationTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			int result = 0;
			try {
				// "init" means no cloud write was attempted. Only "networkerror" counts as
				// failure, so a skipped update still goes on to the local update and the push.
				String hostResult = "init";
				JSONObject userObj = new JSONObject();

				if (newVIPIDs.size() > 0) {
					// Reads the host's cloud record, taking the first element of its "datas"
					// array.
					JSONObject userResultObj = LoginModel
							.loadMemberCloudData(hostID);
					JSONArray userData = (JSONArray) userResultObj
							.get("datas");
					JSONObject userItem = userData.getJSONObject(0);

					String origin, newCheckVIPList;
					// When the host already has a CheckVIPList, IDs already in it are removed from
					// newVIPIDs and the rest are joined onto the existing string. Otherwise the
					// list is built from all new IDs.
					if (!userItem.isNull("CheckVIPList")) {
						origin = userItem.getString("CheckVIPList");
						ArrayList<Integer> originList = MFormat
								.StringConvertToIntegerList(origin);
						newVIPIDs.removeAll(originList);
						newCheckVIPList = MFormat.jointString(origin,
								MFormat.getString(MFormat
										.convertIntegerToMinusStringArray(newVIPIDs)));
					} else {
						newCheckVIPList = MFormat.getString(MFormat
								.convertIntegerToMinusStringArray(newVIPIDs));
					}

					// If every chosen ID was already listed, newVIPIDs is now empty, no update is
					// sent, and the loop below does nothing.
					if (newVIPIDs.size() > 0) {
						userObj.put("_id", hostID);
						userObj.put("CheckVIPList", newCheckVIPList);
						hostResult = LoginModel.updateUserCloudData(userObj);
					}

				}
				if (hostResult.equals("networkerror")) {
					result = -666666666;
					System.out.println("2131165595更新自己或好友checkvip状态联网失败");
				} else {
					// 更新本地好友人数据--变为vip
					int vipQty = newVIPIDs.size();
					// Each new VIP gets status 5 in both the main and dynamic tables. The cap
					// check in onClick counts these status 5 dynamic records on later visits.
					for (int i = 0; i < vipQty; i++) {
						MTUser mtUser = mtUserDao.findUserData(newVIPIDs.get(i));
						MTUser mtVIPUser = mtUserDao.prepareFriendLocalDataUpdate(
								newVIPIDs.get(i), mtUser, 5);
						// 更新好友主要信息
						mtUserDao.updateUserDB(mtVIPUser);
						// 更新好友相关动态数据
						mtUserDao.updateUserDynamicDB(mtVIPUser);

					}

					// The host's nickname from the local record starts the invitation text.
					MTUser hostUser = mtUserDao.findUserData(hostID);
					String hostName = hostUser.getNickName();
					String appKey = JPushUtil
							.getAppKey(getApplicationContext());
					String masterSecret = JPushUtil
							.getMasterSecret(getApplicationContext());

					// 发送邀请推送给受邀者
					StringBuffer vipInvitationMessage = new StringBuffer();
					vipInvitationMessage.append(hostName);
					vipInvitationMessage.append(getApplicationContext()
							.getString(R.string.vip_inviation));
					// Aliases are the user IDs as strings, so the push targets devices registered
					// under those IDs.
					Collection<String> vipAlias = MFormat
							.convertIntegerToStringArray(newVIPIDs);
					String vipInviPushResult = ChooseMembers_Activity.sendPush(
							appKey, masterSecret,
							vipInvitationMessage.toString(), vipAlias);
					System.out
							.println("--ChooseMember_Activity sent add mass vip invitation notification to memberid successfully");
					// Push failures are only logged; result still becomes 1, so the user sees the
					// sent toast.
					if (vipInviPushResult.equals("networkerror")) {
						System.out
								.println("ChooseMember_Activity send mass vip invitation Result时发送通知消息至好友未成功, NETWORKERROR");
					} else if (vipInviPushResult
							.equals("JPushAPIRequestException")) {
						System.out
								.println("ChooseMember_Activity send mass vip invitation Result时发送通知消息至好友未成功, APIEXCPETION");
					}

					result = 1;
				}

			} catch (JSONException e1) {
				e1.printStackTrace();
				result = -666666666;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// On failure the activity stays open so the user can confirm again; on success it
			// closes.
			if (result == -666666666) {
				System.out.println("2131165595更新好友checkvip状态联网失败,失败通知已发送至用户");
				ToastUtil.msToast(getApplicationContext(), R.string.network_error);
			} else {
				ToastUtil.msToast(getApplicationContext(),
						R.string.vip_invite_sent);
				ChooseMembers_Activity.this.closeActivity();
			}
		}

	}

	private void finishSelection() {
		// The selection is put on the launching intent, which is returned with RESULT_OK.
		setResult(RESULT_OK, this.getIntent().putIntegerArrayListExtra(
				"selectedFriendRecorder", selectedFriendRecorder));
		ChooseMembers_Activity.this.closeActivity();
	}

	private void cancelSelection() {
		setResult(RESULT_CANCELED);
		ChooseMembers_Activity.this.closeActivity();
	}

	private void closeActivity() {
		// When launched with the "MainActivity" extra, starts MainActivity before finishing.
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey("MainActivity")) {
			Intent mIntent = new Intent(this, MainActivity.class);
			startActivity(mIntent);
		}
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom_s);
		// After 500 ms clears the list view and drops any pending handler callbacks, including
		// this one.
		mtHandler.postDelayed(clearRunnable, 500);
	}

	/**
	 * Releases the buttons held in fields. The static noticeBtn is set to null so the class no
	 * longer refers to a view from this screen.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MUtils.clearButton(cancelBtn);
		MUtils.clearButton(confirmBtn);
		MUtils.clearButton(noticeBtn);
		noticeBtn = null;
	}

	private final Runnable clearRunnable = new Runnable() {
		@Override
		public void run() {
			clearMemory();
			mtHandler.removeCallbacksAndMessages(null);
		}
	};

	private void clearMemory() {
		MUtils.clearLV(singleMemberList);
	}

	/**
	 * Static, so it works with any Context: a one-button dialog with its title hidden, and the
	 * button only dismisses it.
	 */
	public static void showMaxDialog(Context context, String remind) {

		final Dialog maxDialog = new Dialog(context);
		maxDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		maxDialog.setContentView(R.layout.malert_rdialog);
		maxDialog.getWindow().setBackgroundDrawableResource(
				R.drawable.alert_bg);

		TextView noticeMessage = (TextView) maxDialog
				.findViewById(R.id.noticeMessage);
		noticeMessage.setText(remind);
		TextView noticeTitle = (TextView) maxDialog
				.findViewById(R.id.noticeTitle);
		noticeTitle.setVisibility(View.GONE);

		noticeBtn = (Button) maxDialog.findViewById(R.id.noticeBtn);
		noticeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				maxDialog.dismiss();
			}
		});
		maxDialog.show();

	}

	/**
	 * Returns "success", "networkerror" when the connection fails, or "JPushAPIRequestException"
	 * when the server rejects the request; callers compare against these strings.
	 */
	public static String sendPush(String appKey, String masterSecret,
			String message, Collection<String> alias) {
		String pushResult;
		jpushClient = new JPushClient(masterSecret, appKey, 5);
		PushPayload payload = buildPushObject_android_and_ios(message, alias);

		try {
			System.out.println(payload.toString());
			PushResult result = jpushClient.sendPush(payload);
			pushResult = "success";
			System.out
					.println("............ChooseMembers_Activity send MASS VIP Invitation Push.......msg_id...."
							+ result.msg_id
							+ "......sendno........"
							+ result.sendno
							+ "................................");

		} catch (APIConnectionException e) {
			pushResult = "networkerror";
		} catch (APIRequestException e) {
			System.out
					.println("ChooseMembers_Activity send MASS VIP Invitation Push Error response from JPush server. Should review and fix it. "
							+ e);
			System.out
					.println("ChooseMembers_Activity send MASS VIP Invitation Push HTTP Status: "
							+ e.getStatus());
			System.out
					.println("ChooseMembers_Activity send MASS VIP Invitation Push Error Code: "
							+ e.getErrorCode());
			System.out
					.println("ChooseMembers_Activity send MASS VIP Invitation Push Error Message: "
							+ e.getErrorMessage());
			System.out
					.println("ChooseMembers_Activity send MASS VIP Invitation Push Msg ID: "
							+ e.getMsgId());
			pushResult = "JPushAPIRequestException";
		}

		return pushResult;
	}

	/**
	 * Both platforms get the same extras: NotificationType "0", NotificationSubType "300", an
	 * empty MeetID, SenderID from the static hostID, and Time in current milliseconds. iOS also
	 * raises the badge by one, with production APNs set. hostID must already be set by onCreate.
	 */
	public static PushPayload buildPushObject_android_and_ios(String message,
			Collection<String> alias) {
		return PushPayload
				.newBuilder()
				.setPlatform(Platform.android_ios())
				.setAudience(Audience.alias(alias))
				.setOptions(Options.newBuilder().setApnsProduction(true).build())
				.setNotification(
						Notification
								.newBuilder()
								.setAlert(message)
								.addPlatformNotification(
										AndroidNotification
												.newBuilder()
												.addExtra("NotificationType",
														"0")
												.addExtra(
														"NotificationSubType",
														"300")
												.addExtra("MeetID", "")
												.addExtra("SenderID",
														String.valueOf(hostID))
												.addExtra(
														"Time",
														String.valueOf(System
																.currentTimeMillis()))
												.build())
								.addPlatformNotification(
										IosNotification
												.newBuilder()
												.incrBadge(1)
												.addExtra("NotificationType",
														"0")
												.addExtra(
														"NotificationSubType",
														"300")
												.addExtra("MeetID", "")
												.addExtra(
														"Time",
														String.valueOf(System
																.currentTimeMillis()))
												.addExtra("SenderID",
														String.valueOf(hostID))
												.build()).build()).build();
	}

	/**
	 * Keeps only a weak reference, so a delayed post waiting in the queue does not keep a finished
	 * activity alive. handleMessage simply defers to the base class, and the handler is used only
	 * for postDelayed.
	 */
	private static class MeeterHandler extends Handler {
		private final WeakReference<ChooseMembers_Activity> mActivity;

		public MeeterHandler(ChooseMembers_Activity activity) {
			mActivity = new WeakReference<ChooseMembers_Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ChooseMembers_Activity activity = mActivity.get();
			super.handleMessage(msg);
		}
	}

}
