/*
 * Shows one invitation or notice about a meet and lets the user accept or refuse an invitation.
 * onCreate starts LoadEventDataTask, which reads the message, its sender, the local user and the
 * meet from the local DAOs on a background thread and prepares display strings in setEventData.
 * Its onPostExecute then builds the action bar, the detail views and the member avatars, and adds
 * the reply buttons for message type "0". Accepting or refusing starts a worker thread that
 * rewrites the meet and user records through LoginModel, updates the local database and sends
 * JPush messages to the organizer and the other members. That thread then posts to a Handler to
 * refresh or close the screen. The member and pending ID lists are shared by the UI thread, the
 * avatar loaders and these worker threads.
 */
package com.alvalor.meeter.menudetails;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

import com.alvalor.meeter.Member_Popup;
import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MTMeet;
import com.alvalor.meeter.data.MTMeetDao;
import com.alvalor.meeter.data.MTMessage;
import com.alvalor.meeter.data.MTMessageDao;
import com.alvalor.meeter.data.MTUser;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.external.RoundImageView;
import com.alvalor.meeter.external.ToastUtil;
import com.alvalor.meeter.friends.MemberDetails;
import com.alvalor.meeter.util.DBBitmapUtility;
import com.alvalor.meeter.util.DataClassResource;
import com.alvalor.meeter.util.JPushUtil;
import com.alvalor.meeter.util.LoginModel;
import com.alvalor.meeter.util.MDate;
import com.alvalor.meeter.util.MFormat;
import com.alvalor.meeter.util.MUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsDetails extends Activity implements OnClickListener {
	/**
	 * Static so that the static MeeterHandler can reach it without holding the activity.
	 * clearBitmap sets it to null, and MeeterHandler checks for null before using it.
	 */
	private static MTMessageDao mtMessageDao;
	private MTUserDao mtUserDao;
	private MTMeetDao mtMeetDao;
	/**
	 * Holds the activity only through a WeakReference. Message 563 from RefuseEventInvitationTask
	 * and the clearRunnable posted in onDestroy both go through it.
	 */
	private final MeeterHandler mtHandler = new MeeterHandler(this);
	/**
	 * Created in onCreate on the UI thread. This lets AcceptEventInvitationTask post message 4659
	 * from its worker thread and still have setMemberScrollView run on the UI thread.
	 */
	private Handler handler;
	private ImageView mapSnapshot, showMemberList;
	private LinearLayout memberScrollView;
	private LinearLayout selectionView;
	private TextView replyResult, totalNumber, confirmedNumber;
	private RoundImageView memberImageView;
	private String hostName;
	private MTUser hostUser;
	private String newMemberStatus;
	private Dialog refuseAlert;
	private Member_Popup member_popup;
	/**
	 * The default of 2 is replaced by the real display density in LoadEventDataTask before any
	 * avatar is built. addFriendImage uses it to turn 55dp into pixels.
	 */
	private float deviceDensity = 2;
	private int width;
	/**
	 * Static so that the static push builders can put them into payload extras. Each NewsDetails
	 * overwrites them in LoadEventDataTask, so the pushes carry the values of the most recently
	 * loaded screen.
	 */
	private static int meetID, hostID;
	private String appKey, masterSecret;

	/**
	 * messageStatus is copied after an unread 0 is turned into 1. initBottomButton shows the reply
	 * buttons when it is below 2, and the accepted or refused text when it is 2 or 3.
	 */
	private int messageID, senderID, messageStatus;
	private String messageType;
	private MTMessage mtMessage;
	private MTUser senderUser;

	private int eventStatus;
	private String eventTitle, eventOrganizer, eventAddr, eventPlace,
			eventBrief, eventTime, eventCloseAt, eventReminders,
			members;
	/**
	 * Milliseconds parsed from the meet's string fields, where 0 means not set. eventCloseTime
	 * stays 0 unless the close time string holds a real number.
	 */
	private long eventStartTime, eventEndTime, eventCloseTime;
	/**
	 * Set in setEventData from the start and end times. It is compared against the clock only
	 * once, at load time.
	 */
	private boolean eventIsEnded = false;
	private MTMeet mtMeet, mtDynamicMeet;
	private int organzierID;
	/**
	 * setMemberScrollView rebuilds totalIDList as the members followed by the pending IDs. Avatar
	 * positions index into this list, so its order decides which avatar shows which user.
	 */
	private ArrayList<Integer> totalIDList = new ArrayList<Integer>();
	private ArrayList<Integer> memberIDList = new ArrayList<Integer>();
	private ArrayList<Integer> pendingIDList = new ArrayList<Integer>();
	/**
	 * Every BitmapWorkerTask writes tempProfileBitmap, so it ends up holding the last decoded
	 * avatar. clearBitmap releases it together with the map bitmap.
	 */
	private Bitmap mapBitpmap = null, tempProfileBitmap = null;
	private RoundImageView tempMemberView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_details);
		// Every view lookup happens in the task's onPostExecute, so nothing on screen is filled
		// until the database reads are done. The handler below is still assigned before that
		// callback runs, because the callback is queued on this same UI thread.
		LoadEventDataTask loadEventDataTask = new LoadEventDataTask();
		loadEventDataTask.execute();
		// The no-argument Handler binds to the Looper of the thread that creates it, and onCreate
		// runs on the UI thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Refresh the member scroll view after an accepted invitation
				if (msg.what == 4659) {
					setMemberScrollView();
				}
			}
		};
	}

	/**
	 * Reads the member IDs from the dynamic meet and the pending IDs from the static meet record.
	 * A member string that is null, empty or the literal "null" leaves memberIDList as it was. The
	 * pending check only excludes null and "null", so an empty pending string is still passed to
	 * MFormat.StringConvertToIntegerList.
	 */
	private void setMemberScrollViewData() {
		if (mtDynamicMeet.getMemberList() != null
				&& !mtDynamicMeet.getMemberList().equals("")
				&& !mtDynamicMeet.getMemberList().equals("null")) {
			members = mtDynamicMeet.getMemberList();
			memberIDList = MFormat.StringConvertToIntegerList(members);
		}
		if (mtMeet.getPendingList() != null
				&& !mtMeet.getPendingList().equals("null")) {
			pendingIDList = MFormat.StringConvertToIntegerList(mtMeet
					.getPendingList());
		}
		setMemberScrollView();
	}

	/**
	 * Rebuilds the counters and avatars from the two ID lists. It runs at load time and again on
	 * message 4659 after an accept. Example: members [5, 8] and pending [12] give totalIDList [5,
	 * 8, 12], a total of 3, a confirmed count of 2, and three avatar cells.
	 */
	private void setMemberScrollView() {
		totalIDList.clear();
		if (memberIDList.size() > 0)
			totalIDList.addAll(memberIDList);
		if (pendingIDList.size() > 0)
			totalIDList.addAll(pendingIDList);
		totalNumber.setText(String.valueOf(totalIDList.size()));
		confirmedNumber.setText(String.valueOf(memberIDList.size()));
		// The popup listener is only attached when at least one ID exists. With an empty list, the
		// icon keeps any listener set by an earlier call.
		if (totalIDList.size() > 0) {
			showMemberList.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The user lists are built at click time from the current ID lists, so an
					// accept that has already replaced them is reflected. findUserData runs on the
					// UI thread once per ID.
					ArrayList<MTUser> memberList = new ArrayList<MTUser>();
					ArrayList<MTUser> pendingList = new ArrayList<MTUser>();
					int memberSize = memberIDList.size();
					if (memberSize > 0) {
						for (int i = 0; i < memberSize; i++) {
							int mid = memberIDList.get(i);
							memberList.add(mtUserDao.findUserData(mid));
						}
					}
					int pendingSize = pendingIDList.size();
					if (pendingSize > 0) {
						for (int i = 0; i < pendingSize; i++) {
							int pid = pendingIDList.get(i);
							pendingList.add(mtUserDao.findUserData(pid));
						}
					}
					member_popup = new Member_Popup(NewsDetails.this, memberList, pendingList);
					member_popup.showPopupWindow(showMemberList);
				}
			});
		}

		int totalIDSize = totalIDList.size();
		// Old cells are removed first so that a second call does not double the avatars.
		memberScrollView.removeAllViews();
		for (int i = 0; i < totalIDSize; i++) {
			memberScrollView.addView(addFriendImage(i));
		}
	}

	/**
	 * Runs all database reads off the UI thread. It writes many activity fields that onPostExecute
	 * and the reply threads read later, so none of them is valid before this task completes.
	 */
	class LoadEventDataTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			mtUserDao = new MTUserDao(getApplicationContext());
			mtMeetDao = new MTMeetDao(getApplicationContext());
			mtMessageDao = new MTMessageDao(getApplicationContext());
			// onPostExecute only builds the screen when the result is 1, and this method returns
			// nothing else.
			final int return_loaded = 1;
			deviceDensity = getApplicationContext().getResources()
					.getDisplayMetrics().density;
			messageID = getIntent().getIntExtra("_id", 0);
			// When the "_id" extra is absent the ID defaults to 0. The message found must exist,
			// because its fields are read right away.
			mtMessage = mtMessageDao.findMessage(messageID);
			// 判断该消息是否已读
			if (mtMessage.getStatus() == 0) {
				// Marks the message as read only in memory. The change is saved when the back
				// button calls updateMessageDB, or when an accept or refuse saves the message.
				mtMessage.setStatus(1);
			}
			messageStatus = mtMessage.getStatus();
			messageType = mtMessage.getMessageType();
			// The sender and meet IDs are stored as strings and parsed here. A non-numeric value
			// throws NumberFormatException.
			senderID = Integer.parseInt(mtMessage.getSenderId());

			// Find the sender
			senderUser = mtUserDao.findUserData(senderID);
			hostUser = new MTUser();
			// The local user's ID is looked up by passing 0 to searchDBForUserID. The result
			// becomes hostID, which serves as this user's ID in every cloud update and push.
			hostID = mtUserDao.searchDBForUserID(0);
			hostUser = mtUserDao.findUserData(hostID);

			// Get Meet ID
			mtMeet = new MTMeet();
			mtDynamicMeet = new MTMeet();
			meetID = Integer.parseInt(mtMessage.getMeetId());
			// Find the meet
			mtMeet = mtMeetDao.findMeet(meetID);
			// Two records are loaded for the same meet. mtMeet supplies the topic, times,
			// organizer and pending list, while mtDynamicMeet supplies the member list; an accept
			// updates both and saves each with its own DAO call.
			mtDynamicMeet = mtMeetDao.findMeetDynamicData(meetID);
			organzierID = mtMeet.getOrganizer();
			appKey = JPushUtil.getAppKey(getApplicationContext());
			masterSecret = JPushUtil.getMasterSecret(getApplicationContext());
			// setEventData needs mtMeet, hostUser and organzierID to be set above, so it must stay
			// after them.
			setEventData();
			// The screen width sets each avatar cell to a quarter of it in addFriendImage.
			width = MUtils.getScreenWidth(NewsDetails.this);

			return return_loaded;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// setDetailView must run before setMemberScrollViewData because it looks up the
			// container and counters that setMemberScrollView writes to. initBottomButton assigns
			// selectionView and replyResult, which acceptClicked and the refuse confirmation use,
			// and it only runs for message type "0".
			if (result == 1) {
				initActionbar();
				setDetailView();
				setMemberScrollViewData();
				if (mtMessage.getMessageType().equals("0")) {
					initBottomButton();
				}
			}
		}
	}

	private void setDetailView() {
		memberScrollView = (LinearLayout) this
				.findViewById(R.id.memberScrollView);
		showMemberList = (ImageView) findViewById(R.id.memberList);
		totalNumber = (TextView) findViewById(R.id.totalNumber);
		confirmedNumber = (TextView) findViewById(R.id.confirmedNumber);
		mapSnapshot = (ImageView) findViewById(R.id.bigMapSnapshot);
		// The stored map image is looked up by the meet ID as a string. When none is found,
		// defaultMapBg shows a centered default map on a light grey background.
		mapBitpmap = DBBitmapUtility.getEventImageDisplayBitmap(getApplicationContext(), String.valueOf(meetID));
		if (mapBitpmap != null) {
			mapSnapshot.setImageBitmap(mapBitpmap);
		} else {
			defaultMapBg();
		}
		// topic
		TextView topic = (TextView) findViewById(R.id.topic);
		topic.setText(eventTitle);

		// Organizer
		TextView organizer = (TextView) findViewById(R.id.organizer);
		organizer
				.setText(MFormat.jointMString(getApplicationContext().getString(
						R.string.copyright_mark), eventOrganizer));

		// Address
		TextView destinationAddress = (TextView) findViewById(R.id.destinationAddress);
		destinationAddress.setText(eventPlace);

		// Sub address
		TextView destinationSubAddress = (TextView) findViewById(R.id.destinationSubAddress);
		destinationSubAddress.setText(eventAddr);

		// Time
		TextView time = (TextView) findViewById(R.id.eventTime);
		time.setText(eventTime);

		// Brief notes
		TextView brief = (TextView) findViewById(R.id.eventBrief);
		brief.setText(eventBrief);
		// Close At
		TextView closeAt = (TextView) findViewById(R.id.closeAt);
		closeAt.setText(eventCloseAt);
		// Reminders
		TextView reminders = (TextView) findViewById(R.id.reminders);
		// When no reminder is set, the whole reminder row is hidden instead of showing an empty
		// value.
		if (eventReminders == null || TextUtils.isEmpty(eventReminders)) {
			RelativeLayout reminder = (RelativeLayout) findViewById(R.id.reminder);
			reminder.setVisibility(View.GONE);
		} else {
			reminders.setText(eventReminders);
		}
	}

	private void defaultMapBg() {
		mapSnapshot.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mapSnapshot.setImageResource(R.drawable.default_map);
		mapSnapshot.setBackgroundColor(Color.rgb(238, 238, 238));
	}

	/**
	 * Turns the raw meet fields into display strings. Empty strings and the literal "null" are
	 * treated like null and replaced with string resources. An empty place falls back to the
	 * address, which may itself be the no-address text.
	 */
	private void setEventData() {
		// Event Title
		if (mtMeet.getTopic() != null) {
			if (mtMeet.getTopic().equals("") || mtMeet.getTopic().equals("null")) {
				eventTitle = getApplicationContext().getString(R.string.new_event);
			} else {
				eventTitle = mtMeet.getTopic();
			}
		} else {
			eventTitle = getApplicationContext().getString(R.string.new_event);
		}
		// Find and set the organizer's name
		MTUser oUser = new MTUser();
		oUser = mtUserDao.findUserData(organzierID);
		eventOrganizer = getName(oUser);
		hostName = getName(hostUser);
		// Address
		if (mtMeet.getAddress() != null) {
			if (mtMeet.getAddress().equals("") || mtMeet.getAddress().equals("null")) {
				eventAddr = getApplicationContext().getString(R.string.no_address_found);
			} else {
				eventAddr = mtMeet.getAddress();
			}
		} else {
			eventAddr = getApplicationContext().getString(R.string.no_address_found);
		}
		// Place
		if (mtMeet.getPlace() != null) {
			if (mtMeet.getPlace().equals("") || mtMeet.getPlace().equals("null")) {
				eventPlace = eventAddr;
			} else {
				eventPlace = mtMeet.getPlace();
			}
		} else {
			eventPlace = eventAddr;
		}
		// Event Brief
		if (mtMeet.getBrief() != null) {
			if (mtMeet.getBrief().equals("") || mtMeet.getBrief().equals("null")) {
				eventBrief = getApplicationContext().getString(R.string.no_event_brief);
			} else {
				eventBrief = mtMeet.getBrief();
			}
		} else {
			eventBrief = getApplicationContext().getString(R.string.no_event_brief);
		}
		// when to take off
		String s = mtMeet.getStartTime();
		String e = mtMeet.getEndTime();
		// getStartTime and getEndTime must return non-null values here. An empty string becomes 0,
		// and any other text is parsed as milliseconds.
		eventStartTime = s.equals("") ? 0 : Long.parseLong(s);
		eventEndTime = e.equals("") ? 0 : Long.parseLong(e);
		String start = MDate.getStringDate(eventStartTime);
		String end = MDate.getStringDate(eventEndTime);
		// There are three cases. Neither time set gives the not-set text; a set end time gives
		// start, " - ", and the result of MDate.isSameDate(start, end); a start alone gives just
		// the start. Example: s "0" with e "" takes the first branch, and s "5000" with e "0"
		// takes the last.
		if ((e.equals("") || e.equals("0")) && (s.equals("") || s.equals("0"))) {
			eventTime = getApplicationContext().getString(R.string.not_set_time);
		} else if (!e.equals("") && !e.equals("0")) {
			StringBuffer sb = new StringBuffer();
			sb.append(start);
			sb.append(" - ");
			sb.append(MDate.isSameDate(start, end));
			eventTime = sb.toString();
		} else {
			eventTime = start;
		}
		// Close At
		String c = mtMeet.getCloseTime();
		// Without its own close time, the close text is the start string, or the wait-to-set text
		// when no start is set. eventCloseTime then stays 0, so initBottomButton skips the
		// invitation-closed check.
		if (c != null) {
			if (c.equals("") || c.equals("0") || c.equals("null")) {
				if (s.equals("") || s.equals("0")) {
					eventCloseAt = getApplicationContext().getString(R.string.wait_to_set);
				} else {
					eventCloseAt = start;
				}
			} else {
				eventCloseTime = Long.parseLong(c);
				eventCloseAt = MDate.getStringDate(eventCloseTime);
			}
		} else {
			if (s.equals("") || s.equals("0")) {
				eventCloseAt = getApplicationContext().getString(R.string.wait_to_set);
			} else {
				eventCloseAt = start;
			}
		}
		// Alert
		String activityRemind = "";
		String takeoffRemind = "";
		// A reminder equal to the localized choose-none text counts as no reminder, so this
		// comparison depends on the current locale's resources.
		if (mtMeet.getActivityRemind() != null) {
			if (TextUtils.isEmpty(mtMeet.getActivityRemind())
					|| mtMeet.getActivityRemind().equals("null")
					|| mtMeet.getActivityRemind().equals(
							getApplicationContext().getString(R.string.choose_none))) {
				activityRemind = "";
			} else {
				activityRemind = mtMeet.getActivityRemind();
			}
		}
		if (mtMeet.getTakeoffRemind() != null) {
			if (TextUtils.isEmpty(mtMeet.getTakeoffRemind())
					|| mtMeet.getTakeoffRemind().equals("null")
					|| mtMeet.getTakeoffRemind().equals(
							getApplicationContext().getString(R.string.choose_none))) {
				takeoffRemind = "";
			} else {
				takeoffRemind = mtMeet.getTakeoffRemind();
			}
		}
		// Both reminders are joined with the localized comma resource, so "A" and "B" give "A",
		// the comma, then "B". With one reminder set, that one is used alone. With none, the
		// result is "", which hides the row in setDetailView.
		if (!activityRemind.equals("") && !takeoffRemind.equals("")) {
			StringBuffer er = new StringBuffer();
			er.append(activityRemind);
			er.append(getApplicationContext().getString(R.string.comma));
			er.append(takeoffRemind);
			eventReminders = er.toString();
		} else if (!activityRemind.equals("")) {
			eventReminders = activityRemind;
		} else if (!takeoffRemind.equals("")) {
			eventReminders = takeoffRemind;
		} else {
			eventReminders = "";
		}
		// An event counts as ended once its end time has passed, or, when no end time is set, once
		// its start has passed. With neither time set it never ends. Example: end 0, start 1000
		// and a current time of 2000 mark the event as ended.
		if (eventEndTime != 0 && eventEndTime < System.currentTimeMillis()) {
			eventIsEnded = true;
		} else if (eventEndTime == 0 && eventStartTime != 0
				&& eventStartTime < System.currentTimeMillis()) {
			eventIsEnded = true;
		} else {
			eventIsEnded = false;
		}
		eventStatus = mtMeet.getStatus();
	}

	/**
	 * Uses the nickname first, then the user name, then the anonymous-friend text. When
	 * DataClassResource.isEmail accepts the user name, only the part returned by
	 * MFormat.StringAtSplit is used. mtUser must be non-null.
	 */
	private String getName(MTUser mtUser) {
		String name;
		if (mtUser.getNickName() != null && !mtUser.getNickName().equals("")
				&& !mtUser.getNickName().equals("null")) {
			name = mtUser.getNickName();
		} else if (mtUser.getUserName() != null
				&& !mtUser.getUserName().equals("")
				&& !mtUser.getUserName().equals("null")) {
			if (DataClassResource.isEmail(mtUser.getUserName())) {
				name = MFormat.StringAtSplit(mtUser.getUserName());
			} else {
				name = mtUser.getUserName();
			}
		} else {
			name = getApplicationContext().getString(R.string.anonymous_friend);
		}
		return name;
	}

	/*
	 * Builds a clickable avatar cell (a quarter of the screen width) for the
	 * member at the given position; the avatar size is 55dp converted to pixels.
	 */
	private View addFriendImage(int position) {
		// Example: a 1080px screen and a density of 3.0 give cells 270px wide with 165px avatars.
		LinearLayout layout = new LinearLayout(getApplicationContext());
		ViewGroup.LayoutParams layoutP = new ViewGroup.LayoutParams(width / 4,
				ViewGroup.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(layoutP);
		layout.setGravity(Gravity.CENTER);

		// memberImageView is overwritten for each cell, so it holds only the last avatar built,
		// and that is the one clearBitmap clears.
		memberImageView = new RoundImageView(this);
		ViewGroup.LayoutParams profileImgP = new ViewGroup.LayoutParams(
				Math.round(deviceDensity * 55.0F),
				Math.round(deviceDensity * 55.0F));
		memberImageView.setLayoutParams(profileImgP);
		memberImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The task receives the position rather than the ID, and reads totalIDList when it runs on
		// its background thread.
		if (position < totalIDList.size()) {
			BitmapWorkerTask task = new BitmapWorkerTask(memberImageView);
			task.execute(position);// Integer..
		}
		layout.addView(memberImageView);
		// The click reads totalIDList at click time with the captured position, so it opens
		// whichever user is at that position then.
		final int pos = position;
		memberImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent memberIntent = new Intent(getApplication(),
						MemberDetails.class);
				memberIntent.putExtra("memberId",
						totalIDList.get(pos));
				startActivity(memberIntent);
			}
		});
		return layout;
	}

	private class BitmapWorkerTask extends
			AsyncTask<Integer, Void, Bitmap> {
		/**
		 * The weak reference lets a removed avatar be collected while its image is still loading.
		 * onPostExecute then finds null and drops the bitmap.
		 */
		private final WeakReference<RoundImageView> imageViewReference;
		
		public BitmapWorkerTask(RoundImageView imageView) {
			imageViewReference = new WeakReference<RoundImageView>(imageView);
		}

		// Decode image in background.
		@Override
		protected Bitmap doInBackground(Integer... params) {
			int position = params[0];
			// The result goes through the shared tempProfileBitmap field rather than a local
			// variable.
			tempProfileBitmap = null;
			tempProfileBitmap = DBBitmapUtility.getMProfileImageDisplayBitmap(getApplicationContext(), 
					DBBitmapUtility.profilePhotoName(String.valueOf(totalIDList.get(position))));
			if (tempProfileBitmap != null) {
				// Pending users are shown in grey scale and confirmed members in color. When no
				// image is stored, this step is skipped and null is returned.
				if (pendingIDList.contains(totalIDList.get(position))) {
					tempProfileBitmap = MFormat.toGrayScaleBitmap(
							getApplicationContext(), tempProfileBitmap);
				}
			}
			return tempProfileBitmap;
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A null bitmap leaves the avatar without an image.
			if (imageViewReference != null && bitmap != null) {
				tempMemberView = null;
				tempMemberView = imageViewReference.get();
				if (tempMemberView != null) {
					tempMemberView.setImageBitmap(bitmap);
				}
			}
		}
	}

	/**
	 * Chooses what the bottom area shows. Type "1" hides the area. For type "0", the first
	 * matching state wins, in this order: event status 3 shows canceled, then ended, then started,
	 * then invitation closed, and finally the user's own reply state. The buttons are only wired
	 * when the message status is below 2.
	 */
	private void initBottomButton() {
		LinearLayout bottomView = (LinearLayout) findViewById(R.id.bottomView);
		selectionView = (LinearLayout) findViewById(R.id.selectionView);
		replyResult = (TextView) findViewById(R.id.replyResult);
		Button refuseInviationBtn = (Button) findViewById(R.id.refuseInviationBtn);
		Button acceptInviationBtn = (Button) findViewById(R.id.acceptInviationBtn);
		if (messageType.equals("1")) {
			bottomView.setVisibility(View.GONE);
		} else if (messageType.equals("0")) {
			if (eventStatus == 3) {
				replyResult.setVisibility(View.VISIBLE);
				replyResult.setText(R.string.canceled);
				replyResult.setTextColor(Color.rgb(150, 150, 150));
			} else if (eventIsEnded) {
				replyResult.setVisibility(View.VISIBLE);
				replyResult.setText(R.string.event_ended);
				replyResult.setTextColor(Color.rgb(150, 150, 150));
			} else if (eventStartTime > 0
					&& eventStartTime < System.currentTimeMillis()) {
				replyResult.setVisibility(View.VISIBLE);
				replyResult.setText(R.string.started);
				replyResult.setTextColor(Color.rgb(150, 150, 150));
			} else if (eventCloseTime > 0
					&& eventCloseTime < System.currentTimeMillis()) {
				replyResult.setVisibility(View.VISIBLE);
				replyResult.setText(R.string.invitation_closed);
				replyResult.setTextColor(Color.rgb(150, 150, 150));
			} else {
				if (messageStatus < 2) {
					selectionView.setVisibility(View.VISIBLE);
					refuseInviationBtn.setOnClickListener(this);
					acceptInviationBtn.setOnClickListener(this);
				} else if (messageStatus == 2) {
					replyResult.setVisibility(View.VISIBLE);
					selectionView.setVisibility(View.GONE);
					replyResult.setText(R.string.has_accepted);
					replyResult.setTextColor(Color.rgb(150, 150, 150));
				} else if (messageStatus == 3) {
					replyResult.setVisibility(View.VISIBLE);
					selectionView.setVisibility(View.GONE);
					replyResult.setText(R.string.has_refused);
					replyResult.setTextColor(Color.rgb(150, 150, 150));
				}
			}
		}
	}

	/**
	 * Replaces the default action bar with the custom_imenu layout and hides its add button. The
	 * title shows my-invitation for message type "0" and my-notice otherwise.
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
		ImageButton backBtn = (ImageButton) mTitleView
				.findViewById(R.id.backBtn);
		// The back button goes through onClick, which saves the message before finishing.
		backBtn.setOnClickListener(this);
		TextView title = (TextView) mTitleView.findViewById(R.id.mainTitle);
		if (mtMessage.getMessageType().equals("0")) {
			title.setText(getApplicationContext().getString(
					R.string.my_invitation));
		} else {
			title.setText(getApplicationContext().getString(R.string.my_notice));
		}
		// Find the right button
		ImageButton addBtn = (ImageButton) mTitleView.findViewById(R.id.addnew);
		addBtn.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// One listener handles the back button, both reply buttons and the two buttons of the
		// refuse dialog, and tells them apart by view ID.
		switch (v.getId()) {
		case R.id.backBtn:
			// This save is what stores the read flag set in LoadEventDataTask when the user leaves
			// with the back button.
			mtMessageDao.updateMessageDB(mtMessage);
			finish();
			break;
		case R.id.refuseInviationBtn:
			// Both replies check the network first. When it is unavailable they only show a toast
			// and change nothing.
			if (!LoginModel.isNetworkAvailable(this)) {
				ToastUtil.msToast(this, R.string.no_access_network);
			} else {
				refuseClicked();
			}
			break;
		case R.id.tDDismissBtn:
			refuseAlert.dismiss();
			break;
		case R.id.tDConfirmBtn:
			refuseAlert.dismiss();
			// The refused text appears at once, before the thread's cloud updates have finished or
			// failed.
			RefuseEventInvitationTask rTask = new RefuseEventInvitationTask();
			rTask.start();
			selectionView.setVisibility(View.GONE);
			replyResult.setVisibility(View.VISIBLE);
			replyResult.setText(R.string.has_refused);
			replyResult.setTextColor(Color.rgb(150, 150, 150));
			break;
		case R.id.acceptInviationBtn:
			if (!LoginModel.isNetworkAvailable(this)) {
				ToastUtil.msToast(this, R.string.no_access_network);
			} else {
				acceptClicked();
			}
			break;
		}
	}

	/**
	 * Static so that it holds no strong reference to the activity. It reaches the DAO through the
	 * static mtMessageDao field.
	 */
	private static class MeeterHandler extends Handler {
		private final WeakReference<NewsDetails> mActivity;

		public MeeterHandler(NewsDetails activity) {
			mActivity = new WeakReference<NewsDetails>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			NewsDetails activity = mActivity.get();
			super.handleMessage(msg);
			switch (msg.what) {
			// Close this screen after the invitation was refused
			case 563:
				// Skips the close when the activity is gone or clearBitmap has already set the DAO
				// to null. Otherwise it reloads the type "0" messages into the invitation list
				// adapter before finishing.
				if (activity == null || mtMessageDao == null) {
					break;
				}
				List<MTMessage> messageData = mtMessageDao.findAllMessage("0");
				InvitationFragment.invitationAdapter.swapInvitation(messageData);
				activity.finish();
				break;
			}
		}
	}

	/*
	 * Accept the activity - Update the list of activities and the list of
	 * personal information
	 */
	class AcceptEventInvitationTask extends Thread {
		/**
		 * The order matters: the meet record is fetched and rewritten first, then the user's meet
		 * lists, then the local database, then the pushes. Each cloud response must contain a
		 * non-empty "datas" array, and any exception stops the remaining steps and is only
		 * printed.
		 */
		@Override
		public void run() {
			String acceptMeetResult = "init";
			// Looper.prepare gives this thread a Looper for code that needs one. Looper.loop at
			// the end then keeps the thread waiting for messages.
			Looper.prepare();
			try {
				// Update the meet information in the database for the accept
				// message
				JSONObject meetResultObj = LoginModel.searchMeet(meetID);
				JSONArray meetData = meetResultObj.getJSONArray("datas");
				JSONObject meetItem = (JSONObject) meetData.get(0);
				JSONObject meetObj = new JSONObject();
				meetObj.put("_id", meetID);
				// Adds hostID to the member list only if it is absent, and appends a 0 to the
				// status list so both lists gain one entry. Example: members [5, 8] with statuses
				// [1, 0] and hostID 9 become [5, 8, 9] and [1, 0, 0].
				if (!meetItem.isNull("MemberList")) {
					if (MFormat.IsNotContained(
							meetItem.getString("MemberList"), hostID)) {
						String newMemberList = MFormat.jointString(
								meetItem.getString("MemberList"),
								String.valueOf(hostID));
						// memberIDList is replaced from this worker thread, and
						// setMemberScrollView reads it after message 4659.
						memberIDList.clear();
						memberIDList = MFormat
								.StringConvertToIntegerList(newMemberList);
						meetObj.put("MemberList", newMemberList);
						mtDynamicMeet.setMemberList(newMemberList);
						ArrayList<Integer> memberStatus = new ArrayList<Integer>();
						if (!meetItem.isNull("MemberStatus")
								&& !meetItem.getString("MemberStatus").equals(
										"null")) {
							memberStatus = MFormat
									.getOriginIntegerList(meetItem
											.getString("MemberStatus"));
							memberStatus.add(0);
							newMemberStatus = MFormat
									.integerListConvertToString(memberStatus);
							meetObj.put("MemberStatus", newMemberStatus);
							mtDynamicMeet.setMemberStatus(newMemberStatus);
						}
					} else {
						// When the user is already a member, only the local dynamic record takes
						// the server values, and nothing is added to meetObj.
						mtDynamicMeet.setMemberList(meetItem
								.getString("MemberList"));
						mtDynamicMeet.setMemberStatus(meetItem
								.getString("MemberStatus"));
					}
				} else {
					// When the server has no member list, the user becomes the only member, with
					// status "0".
					String newMemberList = String.valueOf(hostID);
					newMemberStatus = "0";
					mtDynamicMeet.setMemberList(newMemberList);
					mtDynamicMeet.setMemberStatus(newMemberStatus);
					meetObj.put("MemberList", newMemberList);
					meetObj.put("MemberStatus", newMemberStatus);
					memberIDList.clear();
					memberIDList = MFormat
							.StringConvertToIntegerList(newMemberList);
				}
				// Remove the new member id from the pending list
				if (meetItem.getString("PendingList") != null
						&& !meetItem.getString("PendingList").equals("null")) {
					String newPendingList = MFormat.removeIDFromString(
							meetItem.getString("PendingList"), hostID);
					meetObj.put("PendingList", newPendingList);
					mtMeet.setPendingList(newPendingList);
					// Update the current pending list data
					pendingIDList.clear();
					pendingIDList = MFormat
							.StringConvertToIntegerList(newPendingList);
				}

				// The meet is only written back when its server status is below 2. Otherwise
				// acceptMeetResult stays "init".
				if (meetItem.getInt("Status") < 2) {
					acceptMeetResult = LoginModel.updateCloudMeet(meetObj);
				}

				// Update the meet information to the current member,then event
				// can be shown on the event list
				JSONObject hostResultObj = LoginModel
						.loadMemberCloudData(hostID);
				JSONArray hostData = hostResultObj.getJSONArray("datas");
				JSONObject hostItem = (JSONObject) hostData.get(0);
				JSONObject hostObj = new JSONObject();
				hostObj.put("_id", hostID);
				// Add the meet ID in the meet list
				if (!hostItem.isNull("MeetList") && !hostItem.getString("MeetList").equals("")) {
					if (MFormat.IsNotContained(hostItem.getString("MeetList"),
							meetID)) {
						String newMeetList = MFormat.jointString(
								hostItem.getString("MeetList"),
								String.valueOf(meetID));
						hostObj.put("MeetList", newMeetList);
					}
				} else {
					String newMeetList = String.valueOf(meetID);
					hostObj.put("MeetList", newMeetList);
				}
				// Remove the meet ID from the Check meet list
				if (!hostItem.isNull("CheckMeetList")) {
					String newCheckMeetList = MFormat.removeIDFromString(
							hostItem.getString("CheckMeetList"), meetID);
					hostObj.put("CheckMeetList", newCheckMeetList);
				}
				String acceptUserResult = LoginModel.updateUserCloudData(hostObj);

				// The local meet records are only saved when the server status is below 2 and the
				// event has not ended.
				if (meetItem.getInt("Status") < 2 && !eventIsEnded) {
					mtMeet.setStatus(meetItem.getInt("Status"));
					mtDynamicMeet.setStatus(meetItem.getInt("Status"));
					mtMeetDao.updateMeetDB(mtMeet);
					mtMeetDao.updateDynamicMeetDB(mtDynamicMeet);
				}
				// The 300 ms delay sends the refresh to the UI handler after the ID lists above
				// have been replaced.
				handler.sendEmptyMessageDelayed(4659, 300L);

				// Status 2 makes initBottomButton show the accepted text the next time this
				// message is opened.
				mtMessage.setStatus(2);
				mtMessageDao.updateMessageDB(mtMessage);

				Collection<String> organizerAlias = new ArrayList<String>();
				Collection<String> memberAlias = new ArrayList<String>();
				String acceptPushCMResult = "init";

				// The text is built from the host name, the who-accept text, the event title and
				// the invitation text.
				StringBuffer am = new StringBuffer();
				am.append(hostName);
				am.append(getApplicationContext().getString(R.string.who_accept));
				am.append(eventTitle);
				am.append(getApplicationContext().getString(R.string.invitation));
				// 打印推送结果
				organizerAlias.add(String.valueOf(organzierID));
				// The organizer gets a notification with type "1" and subtype "102".
				String acceptPushResult = sendPush(appKey, masterSecret, "102",
						organizerAlias, am.toString());

				// The others get a custom message with status "40": everyone in totalIDList except
				// the organizer and this user. Example: total [3, 5, 9], with organizer 3 and host
				// 9, leaves [5]. When no one remains, nothing is sent and acceptPushCMResult stays
				// "init".
				ArrayList<Integer> messageList = new ArrayList<Integer>();
				messageList.addAll(totalIDList);
				MFormat.removeIDFromIntegerList(messageList, organzierID);
				MFormat.removeIDFromIntegerList(messageList, hostID);
				if (messageList.size() > 0) {
					memberAlias = MFormat
							.convertIntegerToStringArray(messageList);
					acceptPushCMResult = sendPush(appKey, masterSecret, "40",
							memberAlias, am.toString());
					System.out.println("--NewsDetails sent accept meet "
							+ "invitation custom message to other members successfully + memberAlias is:" +
									memberAlias);
				}
				// Failures only go to standard output. The screen is unchanged because replyResult
				// already shows the accepted text.
				if (acceptPushResult.equals("networkerror")
						|| acceptPushCMResult.equals("networkerror")) {
					System.out.println(
							"NewsDetails acceptPushResult用户接受活动邀请时组织者或其他成员未成功, NETWORKERROR");
				} else if (acceptPushResult
						.equals("JPushAPIRequestException")
						|| acceptPushCMResult
								.equals("JPushAPIRequestException")) {
					System.out.println(
							"NewsDetails acceptPushResult用户接受活动邀请时组织者或其他成员未成功, APIEXCPETION");
				}
				if (acceptMeetResult.equals("networkerror")
						|| acceptUserResult.equals("networkerror")) {
					System.out.println("2131165595用户接受活动邀请时更新列表联网失败");
				}
				Looper.loop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The refuse counterpart of AcceptEventInvitationTask. It removes this user from PendingList,
	 * appends the user to RefuseList, removes the meet from the user's CheckMeetList and deletes
	 * the local meet records. It then marks the message refused with status 3, sends subtype "103"
	 * to the organizer and status "41" to the others, and asks MeeterHandler to close the screen.
	 */
	class RefuseEventInvitationTask extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			try {
				// Update the meet information in the database for the refuse
				// Message
				JSONObject meetResultObj = LoginModel.searchMeet(meetID);
				JSONArray meetData = meetResultObj.getJSONArray("datas");
				JSONObject meetItem = (JSONObject) meetData.get(0);
				JSONObject meetObj = new JSONObject();
				meetObj.put("_id", meetID);
				// PendingList is only rewritten when it is present and not the literal "null". The
				// local pendingIDList is replaced here without first being cleared.
				if (meetItem.getString("PendingList") != null
						&& !meetItem.getString("PendingList").equals("null")) {
					String newPendingList = MFormat.removeIDFromString(
							meetItem.getString("PendingList"), hostID);
					pendingIDList = MFormat
							.StringConvertToIntegerList(newPendingList);
					meetObj.put("PendingList", newPendingList);
				}
				String refuseList;
				// An existing RefuseList gets hostID appended through MFormat.jointString. A list
				// that is the literal "null" starts with just hostID.
				if (meetItem.getString("RefuseList") != null
						&& !meetItem.getString("RefuseList").equals("null")) {
					refuseList = MFormat.jointString(
							meetItem.getString("RefuseList"),
							String.valueOf(hostID));
				} else {
					refuseList = String.valueOf(hostID);
				}
				meetObj.put("RefuseList", refuseList);

				// Unlike the accept path, the meet is written back whatever its status.
				String refuseMeetResult = LoginModel.updateCloudMeet(meetObj);

				// Remove the meet from the current member's check meet list
				JSONObject hostResultObj = LoginModel
						.loadMemberCloudData(hostID);
				JSONArray hostData = hostResultObj.getJSONArray("datas");
				JSONObject hostItem = (JSONObject) hostData.get(0);
				JSONObject hostObj = new JSONObject();
				hostObj.put("_id", hostID);
				// Remove the meet ID from the Check meet list
				if (!hostItem.isNull("CheckMeetList")) {
					String newCheckMeetList = MFormat.removeIDFromString(
							hostItem.getString("CheckMeetList"), meetID);
					hostObj.put("CheckMeetList", newCheckMeetList);
				}
				String refuseUserResult = LoginModel.updateUserCloudData(hostObj);

				// Remove the meet information from the database for the declined
				// Message
				mtMeetDao.deleteMeet(meetID);
				mtMeetDao.deleteDynamicMeet(meetID);

				// The 4 second delay before message 563 gives the following updates and pushes
				// time to run before the screen closes. If the activity is collected first, the
				// handler skips the close.
				mtHandler.sendEmptyMessageDelayed(563, 4000L);
				mtMessage.setStatus(3);
				mtMessageDao.updateMessageDB(mtMessage);

				Collection<String> organizerAlias = new ArrayList<String>();
				Collection<String> memberAlias = new ArrayList<String>();
				String refusePushCMResult = "init";

				StringBuffer rm = new StringBuffer();
				rm.append(hostName);
				rm.append(getApplicationContext().getString(R.string.who_refuse));
				rm.append(eventTitle);
				rm.append(getApplicationContext().getString(R.string.invitation));
				// Print the push results
				organizerAlias.add(String.valueOf(organzierID));
				String refusePushResult = sendPush(appKey, masterSecret, "103",
						organizerAlias, rm.toString());

				ArrayList<Integer> messageList = new ArrayList<Integer>();
				messageList.addAll(totalIDList);
				MFormat.removeIDFromIntegerList(messageList, organzierID);
				MFormat.removeIDFromIntegerList(messageList, hostID);
				if (messageList.size() > 0) {
					memberAlias = MFormat
							.convertIntegerToStringArray(messageList);
					refusePushCMResult = sendPush(appKey, masterSecret, "41",
							memberAlias, rm.toString());
				}

				if (refusePushResult.equals("networkerror")
						|| refusePushCMResult.equals("networkerror")) {
					System.out.println(
							"NewsDetails acceptPushResult用户拒绝活动邀请时组织者或其他成员未成功, NETWORKERROR");
				} else if (refusePushResult
						.equals("JPushAPIRequestException")
						|| refusePushCMResult
								.equals("JPushAPIRequestException")) {
					System.out.println(
							"NewsDetails acceptPushResult用户拒绝活动邀请时组织者或其他成员未成功, APIEXCPETION");
				}
				if (refuseMeetResult.equals("networkerror")
						|| refuseUserResult.equals("networkerror")) {
					System.out.println("2131165595用户拒绝活动邀请时更新列表联网失败");
				}
				Looper.loop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a title-less confirmation dialog from malert_tdialog. Its buttons route to onClick,
	 * where confirm starts RefuseEventInvitationTask and dismiss only closes the dialog. A new
	 * Dialog is made on each click and kept in refuseAlert for onClick and clearBitmap.
	 */
	private void refuseClicked() {
		refuseAlert = new Dialog(this);
		refuseAlert.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		refuseAlert.setContentView(R.layout.malert_tdialog);
		refuseAlert.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);
		TextView alertTitle = (TextView) refuseAlert.findViewById(R.id.alertTitle);
		alertTitle.setText(getApplicationContext().getString(
				R.string.refuse_inviatation));
		Button cancelBtn = (Button) refuseAlert.findViewById(R.id.tDDismissBtn);
		cancelBtn.setOnClickListener(this);
		Button confirmBtn = (Button) refuseAlert.findViewById(R.id.tDConfirmBtn);
		confirmBtn.setOnClickListener(this);
		refuseAlert.show();
	}

	/**
	 * Accepting needs no confirmation: the thread starts and the accepted text shows immediately.
	 */
	private void acceptClicked() {
		AcceptEventInvitationTask aTask = new AcceptEventInvitationTask();
		aTask.start();
		selectionView.setVisibility(View.GONE);
		replyResult.setVisibility(View.VISIBLE);
		replyResult.setText(R.string.has_accepted);
		replyResult.setTextColor(Color.rgb(150, 150, 150));
	}

	/**
	 * Maps pushStatus to a payload. "102" and "103" become notifications with type "1" and that
	 * subtype, while "40" and "41" become custom messages with that status. Any other value leaves
	 * the payload null. The third JPushClient argument is its retry count.
	 */
	public static String sendPush(String appKey, String masterSecret,
			String pushStatus, Collection<String> alias, String pushMessage) {
		JPushClient jpushClient = new JPushClient(masterSecret, appKey, 5);
		PushPayload payload = null;
		if (pushStatus.equals("103")) {
			payload = NewsDetails.buildPushObject_android_and_ios(alias,
					pushMessage, "1", "103");
		} else if (pushStatus.equals("102")) {
			payload = NewsDetails.buildPushObject_android_and_ios(alias,
					pushMessage, "1", "102");
		} else if (pushStatus.equals("41")) {
			payload = NewsDetails.buildPushObject_android_and_ios_message(alias,
					pushMessage, "41");
		} else if (pushStatus.equals("40")) {
			payload = NewsDetails.buildPushObject_android_and_ios_message(alias,
					pushMessage, "40");
		}
		// The default covers the APIConnectionException branch, which leaves the result unchanged.
		// A successful send returns "success", and a request exception returns
		// "JPushAPIRequestException".
		String pushResult = "networkerror";
		try {
			jpushClient.sendPush(payload);
			pushResult = "success";
		} catch (APIConnectionException e) {
		} catch (APIRequestException e) {
			pushResult = "JPushAPIRequestException";
		}
		return pushResult;
	}

	/**
	 * Sends a notification to Android and iOS devices with the given aliases, with the same extras
	 * on both: type, subtype, the static meetID and hostID, and the current time in milliseconds.
	 * iOS also raises the badge by 1, and setApnsProduction(true) selects the production APNs
	 * environment.
	 */
	public static PushPayload buildPushObject_android_and_ios(
			Collection<String> memberAlias, String message, String type, String subType) {
		return PushPayload
				.newBuilder()
				.setPlatform(Platform.android_ios())
				.setAudience(Audience.alias(memberAlias))
				.setOptions(Options.newBuilder().setApnsProduction(true).build())
				.setNotification(
						Notification
								.newBuilder()
								.setAlert(message)
								.addPlatformNotification(
										AndroidNotification
												.newBuilder()
												.addExtra("NotificationType",
														type)
												.addExtra(
														"NotificationSubType",
														subType)
												.addExtra("MeetID",
														String.valueOf(meetID))
												.addExtra("SenderID",
														String.valueOf(hostID))
												.addExtra("Time",
														String.valueOf(System
																.currentTimeMillis()))
												.build())
								.addPlatformNotification(
										IosNotification
												.newBuilder()
												.incrBadge(1)
												.addExtra(
														"NotificationType",
														type)
												.addExtra(
														"NotificationSubType",
														subType)
												.addExtra("MeetID",
														String.valueOf(meetID))
												.addExtra(
														"Time",
														String.valueOf(System
																.currentTimeMillis()))
												.addExtra("SenderID",
														String.valueOf(hostID))
												.build()).build())
				.build();
	}

	/**
	 * Builds a custom message rather than a notification. It carries the text plus extras for the
	 * static meetID, the hostID as sender, and the given status.
	 */
	public static PushPayload buildPushObject_android_and_ios_message(
			Collection<String> memberAlias, String message, String status) {
		return PushPayload
				.newBuilder()
				.setPlatform(Platform.android_ios())
				.setOptions(Options.newBuilder().setApnsProduction(true).build())
				.setAudience(Audience.alias(memberAlias))
				.setMessage(
						cn.jpush.api.push.model.Message.newBuilder()
								.setMsgContent(message)
								.addExtra("MeetID", String.valueOf(meetID))
								.addExtra("SenderID", String.valueOf(hostID))
								.addExtra("Status", status).build()).build();
	}
	
    @Override
	protected void onPause() {
		super.onPause();
	}
	
    /**
     * Cleanup is posted to mtHandler to run 300 ms later rather than running here.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	mtHandler.postDelayed(clearRunnable, 300);
    }
    
    /**
     * Runs clearBitmap on the main thread when mtHandler delivers it.
     */
    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
        	clearBitmap();
        }
    };
	
	/**
	 * Releases the bitmaps, image views, member container, dialog, UI handler and member popup
	 * through MUtils. It then sets the static DAO to null so that MeeterHandler stops using it.
	 * Only the last avatar view and the last decoded profile bitmap are referenced here.
	 */
	private void clearBitmap() {
		MUtils.clearBitmap(mapBitpmap);
		MUtils.clearBitmap(tempProfileBitmap);
		MUtils.clearImageView(mapSnapshot);
		MUtils.clearImageView(showMemberList);
		MUtils.clearRoundImageView(memberImageView);
		MUtils.clearRoundImageView(tempMemberView);
		MUtils.clearLinearLayout(memberScrollView);
		MUtils.dismissDialog(refuseAlert);
		MUtils.removeHandler(handler);
		MUtils.dismissMemberPopup(member_popup);
		mtMessageDao = null;
		System.gc();
	}
}
