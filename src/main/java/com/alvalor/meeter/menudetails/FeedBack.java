/*
 * Sends user feedback from a text box. A background task composes a message holding the local host
 * user's id, the nickname if set, and the text. It pushes this as a notification to two fixed
 * aliases and also emails it. The task always takes at least 3 seconds. On anything but a push
 * network error it shows a "sent" dialog, and the screen closes itself 4 seconds later unless OK
 * is pressed first. hostID is static so the static payload builder can stamp it as the sender.
 */
package com.alvalor.meeter.menudetails;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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
import com.alvalor.meeter.external.ToastUtil;
import com.alvalor.meeter.util.JPushUtil;
import com.alvalor.meeter.util.MFormat;
import com.alvalor.meeter.util.MUtils;
import com.alvalor.meeter.util.SendEmail;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

public class FeedBack extends Activity implements OnClickListener {

	private Dialog sentDialog;

	private MTUserDao mtUserDao;
	private MTUser hostUser;
	/**
	 * Static so buildPushObject_android_and_ios, a static method, can read it. It is set on each
	 * onCreate.
	 */
	private static int hostID;

	private EditText feedbackInput;
	private String feedbackValue;
	private InputMethodManager imm;

	/**
	 * Only used to post finishRunnable after a delay. clearMemory drops anything still pending.
	 */
	private final MeeterHandler mtHandler = new MeeterHandler(this);

	/**
	 * A weak reference, so a queued message does not keep a destroyed activity reachable.
	 */
	private static class MeeterHandler extends Handler {
		private final WeakReference<FeedBack> mActivity;

		public MeeterHandler(FeedBack activity) {
			mActivity = new WeakReference<FeedBack>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			FeedBack feedBack = mActivity.get();
			super.handleMessage(msg);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.feedback);

		feedbackInput = (EditText) findViewById(R.id.feedbackInput);
		feedbackInput.requestFocus();
		feedbackInput.setFocusable(true);
		feedbackInput.setFocusableInTouchMode(true);
		imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		mtUserDao = new MTUserDao(this.getApplicationContext());
		hostUser = new MTUser();
		// The host id is looked up first and its full record loaded second. If the record is null,
		// getNickName in the task throws inside its try block and leaves result at 0.
		hostID = mtUserDao.searchDBForUserID(0);
		hostUser = mtUserDao.findUserData(hostID);
		// title bar
		initActionbar();
	}

	private void initActionbar() {

		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);

		LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mTitleView = inflator.inflate(R.layout.custom_tmenu, null);
		getActionBar().setCustomView(mTitleView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

		TextView cancel = (TextView) mTitleView.findViewById(R.id.cancelBtn);
		TextView sendFeedback = (TextView) mTitleView.findViewById(R.id.confirmBtn);
		TextView mainTitle = (TextView) mTitleView.findViewById(R.id.mainTitle);

		cancel.setText(getApplicationContext().getString(R.string.cancel));
		sendFeedback.setText(getApplicationContext().getString(R.string.send));
		mainTitle.setText(getApplicationContext().getString(R.string.my_feedback));
		cancel.setOnClickListener(this);
		sendFeedback.setOnClickListener(this);

	}

	@SuppressWarnings("deprecation")
	private void showSentDialog() {
		// The dialog's OK button reports to this activity's onClick under noticeBtn.
		sentDialog = new Dialog(this);
		sentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		sentDialog.setContentView(R.layout.malert_rdialog);
		sentDialog.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);

		TextView noticeTitle = (TextView) sentDialog.findViewById(R.id.noticeTitle);
		noticeTitle.setText(getApplicationContext().getString(R.string.feedback_sent));

		TextView noticeMessage = (TextView) sentDialog.findViewById(R.id.noticeMessage);
		noticeMessage.setText(getApplicationContext().getString(R.string.thanks_for_feedback));

		Button noticeBtn = (Button) sentDialog.findViewById(R.id.noticeBtn);
		noticeBtn.setText(getApplicationContext().getString(R.string.ok));
		noticeBtn.setOnClickListener(this);

		sentDialog.show();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.confirmBtn:
			feedbackValue = feedbackInput.getText().toString().trim();
			// trim never yields null, so the length test decides. Empty input only shows a toast
			// and sends nothing.
			if (feedbackValue != null && feedbackValue.length() > 0) {
				imm.hideSoftInputFromWindow(feedbackInput.getWindowToken(), 0);

				SendFeedbackTask sTask = new SendFeedbackTask();
				sTask.execute();

			} else {
				ToastUtil.msToast(getApplicationContext(), R.string.empty_feedback);
			}

			break;

		case R.id.cancelBtn:
			imm.hideSoftInputFromWindow(feedbackInput.getWindowToken(), 0);
			overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
			finish();

			break;

		case R.id.noticeBtn:
			// Closes before the 4-second timer fires. The timer itself is cancelled later through
			// clearMemory in onDestroy.
			sentDialog.dismiss();

			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
			break;
		}

	}

	class SendFeedbackTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			// 0 means nothing succeeded. -666666666 marks a push network error and 777777777 a
			// rejected push request. 1 means the email went out and overrides either push code.
			int result = 0;

			long startTime = System.currentTimeMillis();

			try {
				StringBuffer fm = new StringBuffer();
				fm.append("安卓用户ID: ");
				fm.append(String.valueOf(hostID));
				if (hostUser.getNickName() != null) {
					fm.append(", nickName: ");
					fm.append(hostUser.getNickName());
				}
				fm.append("\n发来了用户反馈: ");
				fm.append(feedbackValue);

				ArrayList<Integer> feedList = new ArrayList<Integer>();
				ArrayList<String> feedbackAlias = new ArrayList<String>();
				// The audience is fixed to ids 2 and 1, converted by MFormat into the string alias
				// list the push API takes.
				feedList.add(2);
				feedList.add(1);
				feedbackAlias = MFormat.convertIntegerToStringArray(feedList);

				String appKey = JPushUtil.getAppKey(getApplicationContext());
				String masterSecret = JPushUtil.getMasterSecret(getApplicationContext());

				String sendFeedbackResult = sendPush(appKey, masterSecret, feedbackAlias, fm.toString());

				if (sendFeedbackResult.equals("networkerror")) {
					result = -666666666;
				} else if (sendFeedbackResult.equals("JPushAPIRequestException")) {
					result = 777777777;
				}

				// This runs whatever the push outcome was. A false return leaves the push code in
				// result.
				if (SendEmail.send(getApplicationContext(), "support@app.example", "重要：Android用户反馈", fm.toString())) {
					result = 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			long loadingTime = System.currentTimeMillis() - startTime;
			// Pads the task to 3000 ms. For example, 1200 ms of work sleeps another 1800 ms, so
			// the confirmation never flashes by.
			if (loadingTime < 3000) {
				try {
					Thread.sleep(3000 - loadingTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return result;
		}

		protected void onPostExecute(Integer result) {
			// Skips UI work if the user already left, so no dialog opens on a closing window.
			if (isFinishing()) return;

			// Only a network error stays silent and keeps the screen open with the text intact.
			// Results 0, 1 and 777777777 all show the dialog.
			if (result == -666666666) {
				System.out.println("Feedback 用户发送反馈信息未成功, NETWORKERROR");
			} else {
				showSentDialog();
				// Auto-closes 4000 ms after the dialog appears, through the same exit as the OK
				// button.
				mtHandler.postDelayed(finishRunnable, 4000);

				if (result == 777777777) {
					System.out.println("Feedback 用户发送反馈信息未成功, APIEXCPETION");
				}

			}

		}

	}

	/**
	 * Returns "success" or "networkerror", or keeps the default "JPushAPIRequestException" when
	 * the request exception is caught. Any other runtime exception propagates to the task's catch.
	 */
	public static String sendPush(String appKey, String masterSecret, Collection<String> alias, String feedbackMessage) {
		JPushClient jpushClient = new JPushClient(masterSecret, appKey, 5);
		PushPayload payload = buildPushObject_android_and_ios(alias, feedbackMessage);

		String pushResult = "JPushAPIRequestException";

		try {
			jpushClient.sendPush(payload);
			pushResult = "success";
		} catch (APIConnectionException e) {
			System.out.println("Feedback sendFeedbackPush Connection error. Should retry later. "  +e);
			pushResult = "networkerror";
		} catch (APIRequestException e) {
		}

		return pushResult;
	}

	/**
	 * Targets Android and iOS devices registered under the given aliases, with APNs production on
	 * and the feedback text as the alert. Android extras carry NotificationType "1". iOS carries
	 * "2" plus a badge increment of 1. Both carry hostID as SenderID and the build-time
	 * millisecond timestamp.
	 */
	public static PushPayload buildPushObject_android_and_ios(Collection<String> memberAlias, String feedbackMessage) {

		return PushPayload.newBuilder().setPlatform(Platform.android_ios()).setAudience(Audience.alias(memberAlias))
				.setOptions(Options.newBuilder().setApnsProduction(true).build())
				.setNotification(Notification.newBuilder().setAlert(feedbackMessage)
						.addPlatformNotification(AndroidNotification.newBuilder().addExtra("NotificationType", "1").addExtra("NotificationSubType", "000")
								.addExtra("MeetID", "").addExtra("SenderID", String.valueOf(hostID)).addExtra("Time", String.valueOf(System.currentTimeMillis())).build())
						.addPlatformNotification(
								IosNotification.newBuilder().incrBadge(1).addExtra("NotificationType", "2").addExtra("NotificationSubType", "000").addExtra("MeetID", "")
										.addExtra("Time", String.valueOf(System.currentTimeMillis())).addExtra("SenderID", String.valueOf(hostID)).build())
						.build()).build();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Keeps the keyboard from staying up when another screen covers this one.
		imm.hideSoftInputFromWindow(feedbackInput.getWindowToken(), 0);
	}

	@Override
	protected void onDestroy() {
		imm.hideSoftInputFromWindow(feedbackInput.getWindowToken(), 0);

		super.onDestroy();

		clearMemory();
	}

	private void clearMemory() {
		MUtils.clearEditText(feedbackInput);
		MUtils.dismissDialog(sentDialog);
		MUtils.clearInputMethodManager(this);
		// A null token removes every pending callback and message, including a queued
		// finishRunnable.
		mtHandler.removeCallbacksAndMessages(null);
	}

	private final Runnable finishRunnable = new Runnable() {

		@Override
		public void run() {

			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
		}
	};

}
