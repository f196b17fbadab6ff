package com.alvalor.meeter.menudetails;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.smssdk.SMSSDK;

import com.baoyz.swipemenulistview.SwipeMenuListView;

import com.alvalor.meeter.MainActivity;
import com.alvalor.meeter.MeeterTestBase;
import com.alvalor.meeter.MenuListFragment;
import com.alvalor.meeter.MenuList_Item;
import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MDataBaseHelper;
import com.alvalor.meeter.data.MTMessage;
import com.alvalor.meeter.data.MTMeetDao;
import com.alvalor.meeter.data.MTMessageDao;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.friends.MemberDetails;
import com.alvalor.meeter.launch.Introduction;
import com.alvalor.meeter.launch.Launch_Controller;
import com.alvalor.meeter.launch.SignUp_Activity;
import com.alvalor.meeter.launch.SignUp_Info_Activity;
import com.alvalor.meeter.menufragment.MyNewsFragment;
import com.alvalor.meeter.util.EncryptionUtil;
import com.alvalor.meeter.util.LoginModel;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

// J54-J57: invitations and notices (MyNewsFragment, InvitationFragment, NoticeFragment, NewsDetails, SystemNotice).
public class NewsJobsTest extends MeeterTestBase {

	/**
	 * One day in milliseconds: 24 × 3600000 = 86400000. The L suffix makes the product a long.
	 */
	private static final long DAY = 24 * 3600000L;

	// A meet row as EventCreation_Activity writes it, added to the organiser's MeetList.
	static int meet(int organizer, String topic, long start, int... pending) throws Exception {
		// Joins the pending ids with commas, none before the first: (7, 9) gives "7,9", and no ids
		// give "".
		StringBuilder p = new StringBuilder();
		for (int id : pending) {
			p.append(p.length() == 0 ? "" : ",").append(id);
		}
		// The organiser is the only member, with the one status "0". Times are strings, and "0"
		// leaves the end and the close unset.
		JSONObject row = new JSONObject().put("_name", topic).put("_location", "116.397,39.908").put("_address", "Tiananmen")
				.put("Place", "Square").put("Organizer", organizer).put("StartTime", String.valueOf(start)).put("EndTime", "0")
				.put("CloseTime", "0").put("MemberList", String.valueOf(organizer)).put("MemberStatus", "0")
				.put("PendingList", p.toString()).put("RefuseList", "").put("LateList", "").put("ActivityRemind", "")
				.put("TakeoffRemind", "").put("Important", "N").put("IsPublic", "N").put("Brief", "Bring food").put("Status", 0);
		int id = LoginModel.createCloudMeet(row);
		// Appends to the existing MeetList so an organiser keeps all his meets; a first meet gives
		// just its own id.
		String meets = cloudRow(organizer).optString("MeetList");
		assertEquals("success", LoginModel.updateUserCloudData(new JSONObject().put("_id", organizer)
				.put("MeetList", meets.isEmpty() ? String.valueOf(id) : meets + "," + id)));
		return id;
	}

	private ActivityController<MainActivity> main;

	// Another phone: the last user's local data is gone and this user signs in through the launcher.
	MainActivity device(String account, String pin) throws Exception {
		// The helper is closed before its file is deleted, so it no longer uses the file.
		MDataBaseHelper.getInstance(app).close();
		app.deleteDatabase("MeeterDB.db3");
		// commit() writes the clear before saveSharedPreference stores the new account.
		app.getSharedPreferences("MEETER", 0).edit().clear().commit();
		// The saved length is the pin's length: "secret1" gives 7.
		LoginModel.saveSharedPreference(app, account, EncryptionUtil.getMPassword(pin), pin.length(), "LOGIN_CONFIRMED", 0);
		Robolectric.buildActivity(Launch_Controller.class).setup();
		// The launcher only starts an intent here; MainActivity is built from that intent so the
		// test keeps its controller.
		Intent intent = nextStarted();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		return main.get();
	}

	// Back on the main screen from a detail screen.
	void backToMain() {
		// Pausing and resuming runs onResume again, as on return from a detail screen.
		main.pause().resume();
		idle(100);
	}

	// The JPush client fetches the pushes addressed to the signed-in user; the app's receiver stores them.
	void receivePushes() throws Exception {
		JPushInterface.fetchNow(app);
		// idle(0) lets the receiver's posted work store the pushes.
		idle(0);
	}

	static MenuListFragment menu(MainActivity main) {
		return (MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
	}

	// The unread count beside "News" in the menu.
	static String menuCount(MainActivity main) {
		// Menu position 4 is News.
		return ((MenuList_Item) menu(main).getListAdapter().getItem(4)).getCount();
	}

	static MyNewsFragment openNews(MainActivity main) {
		menu(main).getListView().performItemClick(null, 4, 4);
		idle(0);
		return (MyNewsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static TextView tabCounter(MyNewsFragment news, int tab) {
		return (TextView) ((TabHost) news.getView()).getTabWidget().getChildTabViewAt(tab).findViewById(R.id.newsCounter);
	}

	// The Invitations tab once its list (set when the cloud invitations are loaded) shows the given number of rows.
	static ListView invitations(final MyNewsFragment news, final int rows) throws Exception {
		// A one-element array lets the lambda hand the list out, since a lambda may only capture
		// effectively final locals.
		final ListView[] list = new ListView[1];
		waitFor(rows + " invitations", () -> {
			Fragment tab = news.getChildFragmentManager().findFragmentByTag("invitation");
			list[0] = tab == null ? null : (ListView) tab.getView().findViewById(R.id.newsInvitationList);
			// The adapter is awaited as well, since the list view exists before the invitations
			// are loaded.
			return list[0] != null && list[0].getAdapter() != null && list[0].getCount() == rows;
		});
		// The extra idle lets the rows lay out, so tap's getChildAt finds them.
		idle(100);
		return list[0];
	}

	static int row(ListView list, String subType) {
		return row(list, subType, 0);
	}

	// The row of that sub type (and meet, if given).
	static int row(ListView list, String subType, int meet) {
		for (int i = 0; i < list.getCount(); i++) {
			MTMessage m = (MTMessage) list.getItemAtPosition(i);
			// A meet of 0 matches any meet; meet ids are compared as the strings MTMessage holds.
			if (m.getMessageSubType().equals(subType) && (meet == 0 || m.getMeetId().equals(String.valueOf(meet)))) {
				return i;
			}
		}
		// fail throws; the return only satisfies the compiler.
		fail("no row " + subType);
		return -1;
	}

	// The stored status of a meet invitation in the list.
	int status(ListView list, int meet) {
		// The status is read from the database, not from the list's object, so it is what the
		// detail screen stored.
		return new MTMessageDao(app).findMessage(((MTMessage) list.getItemAtPosition(row(list, "100", meet))).getMessageId()).getStatus();
	}

	static void tap(ListView list, int position) {
		// Uses the child view at the same index, which matches the position only while every row
		// is on screen.
		list.performItemClick(list.getChildAt(position), position, position);
		idle(0);
	}

	@Test
	public void readInvitations() throws Exception {
		String amyMobile = newMobile(), bobMobile = newMobile();
		final int amy = cloudUser(amyMobile, "secret1", "NickName", "Amy");
		int bob = cloudUser(bobMobile, "secret2", "NickName", "Bob");
		int cat = cloudUser(newMobile(), "secret3", "NickName", "Cat");
		// Bob, on his phone, asks Amy to be his friend; he invites her to a picnic and to a breakfast already begun.
		device(bobMobile, "secret2");
		click(shown(start(MemberDetails.class, new Intent(app, MemberDetails.class).putExtra("memberId", amy))), R.id.addFriend);
		// Waits until the request is sent before the phone is switched to Amy.
		waitFor("the friend request push", () -> pushesTo(amy).size() == 1);
		int picnic = meet(bob, "Picnic", System.currentTimeMillis() + DAY, amy);
		// Started an hour ago, Breakfast must not be listed: the three rows are the friend
		// request, Picnic and the VIP request.
		meet(bob, "Breakfast", System.currentTimeMillis() - 3600000L, amy);
		// Cat asks Amy to be her VIP (ChooseMembers_Activity's cloud write).
		assertEquals("success", LoginModel.updateUserCloudData(new JSONObject().put("_id", cat).put("CheckVIPList", "-" + amy)));

		// Amy's phone: the friend request push is no notice; the invitations come from the cloud rows, seen as read.
		device(amyMobile, "secret1");
		receivePushes();
		MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
		// An empty count, not "0", when nothing is unread.
		assertEquals("", menuCount(main));
		MyNewsFragment news = openNews(main);
		assertNotEquals(View.VISIBLE, tabCounter(news, 1).getVisibility());
		ListView list = invitations(news, 3);
		MTMessage friend = (MTMessage) list.getItemAtPosition(row(list, "200"));
		assertEquals(text(R.string.friend_invitaion) + " " + bob + " " + 1, friend.getContent() + " " + friend.getSenderId() + " " + friend.getStatus());
		// The friend request push stored no notice.
		assertEquals(0, new MTMessageDao(app).findAllMessage("1").size());
		MTMessage invitation = (MTMessage) list.getItemAtPosition(row(list, "100"));
		assertEquals(text(R.string.meet_invitation) + "Picnic " + picnic, invitation.getContent() + " " + invitation.getMeetId());
		assertEquals(String.valueOf(cat), ((MTMessage) list.getItemAtPosition(row(list, "300"))).getSenderId());

		tap(list, row(list, "200"));
		MemberDetails details = follow(MemberDetails.class);
		assertEquals(View.VISIBLE, details.findViewById(R.id.selectionView).getVisibility());
		tap(list, row(list, "100"));
		NewsDetails meet = follow(NewsDetails.class);
		waitFor("the meet", () -> "Picnic".equals(((TextView) meet.findViewById(R.id.topic)).getText().toString()));
		// Opened again, the list makes no second message for an invitation it holds.
		invitations(openNews(main), 3);
	}

	@Test
	public void acceptAndRefuseMeetInvitations() throws Exception {
		String amyMobile = newMobile();
		final int amy = cloudUser(amyMobile, "secret1", "NickName", "Amy");
		final int bob = cloudUser(newMobile(), "secret2", "NickName", "Bob");
		final int dan = cloudUser(newMobile(), "secret4", "NickName", "Dan");
		final int picnic = meet(bob, "Picnic", System.currentTimeMillis() + DAY, amy, dan);
		final int hike = meet(bob, "Hike", System.currentTimeMillis() + 2 * DAY, amy, dan);
		int dinner = meet(bob, "Dinner", System.currentTimeMillis() + DAY, amy);
		// A close time one minute ago closes the replies to Dinner.
		LoginModel.updateCloudMeet(new JSONObject().put("_id", dinner).put("CloseTime", String.valueOf(System.currentTimeMillis() - 60000)));

		MyNewsFragment news = openNews(device(amyMobile, "secret1"));
		ListView list = invitations(news, 3);
		// Replies closed: no buttons.
		tap(list, row(list, "100", dinner));
		final NewsDetails closed = follow(NewsDetails.class);
		waitFor("the reply line", () -> closed.findViewById(R.id.replyResult).getVisibility() == View.VISIBLE);
		assertEquals(text(R.string.invitation_closed), ((TextView) closed.findViewById(R.id.replyResult)).getText().toString());
		assertEquals(View.GONE, closed.findViewById(R.id.selectionView).getVisibility());

		tap(list, row(list, "100", picnic));
		final NewsDetails details = follow(NewsDetails.class);
		waitFor("the buttons", () -> details.findViewById(R.id.selectionView).getVisibility() == View.VISIBLE);
		click(details, R.id.acceptInviationBtn);
		waitFor("the pushes", () -> pushesTo(bob).size() == 1 && pushesTo(dan).size() == 1);
		JSONObject meetRow = LoginModel.searchMeet(picnic).getJSONArray("datas").getJSONObject(0);
		// Accepting moves Amy from PendingList to MemberList with status 0, and Picnic from her
		// CheckMeetList to her MeetList; Bob's MeetList stays the same.
		assertEquals(bob + "," + amy, meetRow.getString("MemberList"));
		assertEquals("0,0", meetRow.getString("MemberStatus"));
		assertEquals(String.valueOf(dan), meetRow.getString("PendingList"));
		assertEquals(String.valueOf(picnic), cloudRow(amy).getString("MeetList"));
		assertEquals(hike + "," + dinner, cloudRow(amy).getString("CheckMeetList"));
		assertEquals(picnic + "," + hike + "," + dinner, cloudRow(bob).getString("MeetList"));
		JSONObject extras = pushesTo(bob).get(0).getJSONObject("extras");
		assertEquals("Amy" + text(R.string.who_accept) + "Picnic" + text(R.string.invitation), pushesTo(bob).get(0).getString("alert"));
		// Every extra is a string: "1 102 <picnic> <amy>".
		assertEquals("1 102 " + picnic + " " + amy, extras.getString("NotificationType") + " " + extras.getString("NotificationSubType")
				+ " " + extras.getString("MeetID") + " " + extras.getString("SenderID"));
		// The still pending Dan gets a custom message under payload.message, not a notification.
		assertEquals("40", pushesTo(dan).get(0).getJSONObject("payload").getJSONObject("message").getJSONObject("extras").getString("Status"));
		assertEquals(text(R.string.has_accepted), ((TextView) details.findViewById(R.id.replyResult)).getText().toString());
		// The stored invitation status is 2 after accepting and 3 after refusing below.
		assertEquals(2, status(list, picnic));

		// Refusing asks first; "cancel" leaves the invitation as it was.
		tap(list, row(list, "100", hike));
		final NewsDetails refuse = follow(NewsDetails.class);
		waitFor("the buttons", () -> refuse.findViewById(R.id.selectionView).getVisibility() == View.VISIBLE);
		click(refuse, R.id.refuseInviationBtn);
		ShadowDialog.getLatestDialog().findViewById(R.id.tDDismissBtn).performClick();
		// The dismiss leaves both Amy and Dan pending.
		assertEquals(amy + "," + dan, LoginModel.searchMeet(hike).getJSONArray("datas").getJSONObject(0).getString("PendingList"));
		click(refuse, R.id.refuseInviationBtn);
		ShadowDialog.getLatestDialog().findViewById(R.id.tDConfirmBtn).performClick();
		waitFor("the pushes", () -> pushesTo(bob).size() == 2 && pushesTo(dan).size() == 2);
		meetRow = LoginModel.searchMeet(hike).getJSONArray("datas").getJSONObject(0);
		assertEquals(String.valueOf(dan), meetRow.getString("PendingList"));
		// RefuseList started empty, so appending gives a leading comma: ",<amy>".
		assertEquals("," + amy, meetRow.getString("RefuseList"));
		assertEquals(String.valueOf(dinner), cloudRow(amy).getString("CheckMeetList"));
		assertEquals("1 103", pushesTo(bob).get(1).getJSONObject("extras").getString("NotificationType") + " "
				+ pushesTo(bob).get(1).getJSONObject("extras").getString("NotificationSubType"));
		assertEquals("41", pushesTo(dan).get(1).getJSONObject("payload").getJSONObject("message").getJSONObject("extras").getString("Status"));
		// The refused meet is removed from this phone.
		assertNull(new MTMeetDao(app).findMeet(hike));
		assertEquals(text(R.string.has_refused), ((TextView) refuse.findViewById(R.id.replyResult)).getText().toString());
		// Four seconds let the refused screen's delayed close run.
		idle(4000);
		assertTrue(refuse.isFinishing());
		assertEquals(3, status(list, hike));
	}

	@Test
	public void discardInvitations() throws Exception {
		String amyMobile = newMobile();
		final int amy = cloudUser(amyMobile, "secret1", "NickName", "Amy");
		int bob = cloudUser(newMobile(), "secret2", "NickName", "Bob");
		final int cat = cloudUser(newMobile(), "secret3", "NickName", "Cat");
		// The invitations (cloud rows and pushes) reach Amy while her app runs.
		MainActivity main = device(amyMobile, "secret1");
		int picnic = meet(bob, "Picnic", System.currentTimeMillis() + DAY, amy);
		assertEquals("success", LoginModel.updateUserCloudData(new JSONObject().put("_id", bob).put("CheckFriendList", "-" + amy)));
		assertEquals("success", LoginModel.updateUserCloudData(new JSONObject().put("_id", cat).put("CheckVIPList", "-" + amy)));
		notify("0", "100", picnic, bob, "Bob invites you to Picnic");
		notify("0", "200", "", bob, "Bob sent you a friend request");
		notify("0", "300", "", cat, "Cat wants to add you as a VIP");

		MyNewsFragment news = openNews(main);
		final SwipeMenuListView list = (SwipeMenuListView) invitations(news, 3);
		assertNotNull(new MTMeetDao(app).findMeet(picnic));
		// Answered (Amy refuses Bob's request in MemberDetails): discarded at once, locally.
		tap(list, row(list, "200"));
		click(shown(follow(MemberDetails.class)), R.id.refuseInviationBtn);
		waitFor("the refusal", () -> new MTMessageDao(app).findMemberMessage("200", String.valueOf(bob)).getStatus() == 3);
		backToMain();
		// An answered request opens no dialog, so the latest dialog must still be this one.
		Dialog before = ShadowDialog.getLatestDialog();
		// Item 0 of the row's swipe menu discards it.
		list.clickMenuItem(row(list, "200"), 0);
		assertSame(before, ShadowDialog.getLatestDialog());
		assertEquals(2, list.getCount());
		assertNull(new MTMessageDao(app).findMemberMessage("200", String.valueOf(bob)));

		// Unanswered: asks first; "cancel" keeps it.
		list.clickMenuItem(row(list, "300"), 0);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(text(R.string.invitation_not_replied), ((TextView) ask.findViewById(R.id.alertMessage)).getText().toString());
		ask.findViewById(R.id.tDDismissBtn).performClick();
		assertEquals(2, list.getCount());
		list.clickMenuItem(row(list, "300"), 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.tDConfirmBtn).performClick();
		waitFor("the VIP request gone", () -> cloudRow(amy).getString("CheckVIPList").isEmpty() && cloudRow(cat).getString("CheckVIPList").isEmpty()
				&& new MTUserDao(app).findUserData(cat).getStatus() == 4);
		assertEquals(1, list.getCount());
		list.clickMenuItem(row(list, "100"), 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.tDConfirmBtn).performClick();
		waitFor("the meet invitation gone", () -> cloudRow(amy).getString("CheckMeetList").isEmpty() && new MTMeetDao(app).findMeet(picnic) == null);
		assertEquals(0, new MTMessageDao(app).findAllMessage("0").size());
		// With no rows left, the beginner view shows instead of the list.
		assertEquals(View.VISIBLE, news.getChildFragmentManager().findFragmentByTag("invitation").getView().findViewById(R.id.beginnerView).getVisibility());
	}

	@Test
	public void noticesFromPushes() throws Exception {
		String amyMobile = newMobile(), bobMobile = newMobile();
		final int amy = cloudUser(amyMobile, "secret1", "NickName", "Amy");
		final int bob = cloudUser(bobMobile, "secret2", "NickName", "Bob");
		int dan = cloudUser(newMobile(), "secret4", "NickName", "Dan");
		// Amy invites Bob to her picnic and asks him to be her friend; Amy has joined Dan's hike, to which Bob is invited too.
		int picnic = meet(amy, "Picnic", System.currentTimeMillis() + DAY, bob);
		assertEquals("success", LoginModel.updateUserCloudData(new JSONObject().put("_id", amy).put("CheckFriendList", "-" + bob)));
		int hike = meet(dan, "Hike", System.currentTimeMillis() + 2 * DAY, bob);
		// Amy is made a member of Dan's hike in the cloud, so Bob's accept of the hike pushes to
		// her too.
		assertEquals("success", LoginModel.updateCloudMeet(new JSONObject().put("_id", hike).put("MemberList", dan + "," + amy).put("MemberStatus", "0,0")));
		assertEquals("success", LoginModel.updateUserCloudData(new JSONObject().put("_id", amy).put("MeetList", picnic + "," + hike)));

		// Bob, on his phone, accepts all three.
		MyNewsFragment news = openNews(device(bobMobile, "secret2"));
		ListView list = invitations(news, 3);
		for (int meet : new int[] {picnic, hike}) {
			tap(list, row(list, "100", meet));
			final NewsDetails details = follow(NewsDetails.class);
			waitFor("the buttons", () -> details.findViewById(R.id.selectionView).getVisibility() == View.VISIBLE);
			click(details, R.id.acceptInviationBtn);
			// Each accept adds one push to Amy: 1 after Picnic, 2 after Hike.
			final int sent = meet == picnic ? 1 : 2;
			waitFor("the accept pushes", () -> pushesTo(amy).size() == sent);
		}
		tap(list, row(list, "200"));
		click(shown(follow(MemberDetails.class)), R.id.acceptInviationBtn);
		// The friend accept is the third push.
		waitFor("the pushes to Amy", () -> pushesTo(amy).size() == 3);

		// Amy's phone receives them: the two notifications become notices, the custom message does not.
		device(amyMobile, "secret1");
		receivePushes();
		MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
		// "+2": of the three pushes, the two notifications count and the custom message does not.
		assertEquals("+2", menuCount(main));
		news = openNews(main);
		assertEquals("2", tabCounter(news, 1).getText().toString());
		((TabHost) news.getView()).setCurrentTab(1);
		idle(100);
		Fragment noticeTab = news.getChildFragmentManager().findFragmentByTag("message");
		final SwipeMenuListView notices = (SwipeMenuListView) noticeTab.getView().findViewById(R.id.newsNoticeList);
		assertEquals(2, notices.getCount());
		MTMessage accepted = (MTMessage) notices.getItemAtPosition(row(notices, "102"));
		assertEquals("Bob" + text(R.string.who_accept) + "Picnic" + text(R.string.invitation), accepted.getContent());
		assertEquals(picnic + " " + bob + " " + 0, accepted.getMeetId() + " " + accepted.getSenderId() + " " + accepted.getStatus());

		// 102 opens NewsDetails without the buttons; back marks it read.
		tap(notices, row(notices, "102"));
		final NewsDetails details = follow(NewsDetails.class);
		waitFor("the meet", () -> "Picnic".equals(((TextView) details.findViewById(R.id.topic)).getText().toString()));
		assertEquals(View.GONE, details.findViewById(R.id.selectionView).getVisibility());
		click(details, R.id.backBtn);
		// Back raises the notice's status from 0 to 1.
		assertEquals(1, new MTMessageDao(app).findMessage(accepted.getMessageId()).getStatus());
		// 201 opens MemberDetails, which reads it and makes Bob a friend here.
		tap(notices, row(notices, "201"));
		MemberDetails member = follow(MemberDetails.class);
		assertEquals(text(R.string.has_connected), ((TextView) member.findViewById(R.id.addFriend)).getText().toString());
		assertEquals(4, new MTUserDao(app).findUserData(bob).getStatus());
		// Both notices are read now.
		assertEquals(0, new MTMessageDao(app).findNewMessageQty(0));

		// Swipe deletes them.
		backToMain();
		// Each delete shifts the next row to position 0, so two deletes at 0 remove both.
		notices.clickMenuItem(0, 0);
		notices.clickMenuItem(0, 0);
		assertEquals(0, new MTMessageDao(app).findAllMessage("1").size());
		assertEquals(View.VISIBLE, noticeTab.getView().findViewById(R.id.beginnerView).getVisibility());
	}

	@Test
	public void welcomeNotice() throws Exception {
		Robolectric.buildActivity(Launch_Controller.class).setup();
		click(follow(Introduction.class), R.id.skipIntroduction);
		final SignUp_Activity signUp = follow(SignUp_Activity.class);
		final String mobile = newMobile();
		((EditText) signUp.findViewById(R.id.inputAccount)).setText(mobile);
		click(signUp, R.id.getVerifyCode);
		// The code is sent only after this dialog is confirmed.
		ShadowDialog.getLatestDialog().findViewById(R.id.tDConfirmBtn).performClick();
		waitFor("the SMS", () -> text(R.string.code_sent_to_mobile).equals(toast()));
		((EditText) signUp.findViewById(R.id.inputVerificationCode)).setText(SMSSDK.lastCode(mobile));
		waitFor("the code checked", () -> signUp.findViewById(R.id.rightCode).getVisibility() == View.VISIBLE);
		((EditText) signUp.findViewById(R.id.inputPassword)).setText("secret1");
		click(signUp, R.id.signUp);
		assertEquals(SignUp_Info_Activity.class.getName(), nextStarted().getComponent().getClassName());
		int amy = new MTUserDao(app).searchDBForUserID(0);
		// The nickname is set in the cloud so the welcome title reads "Amy".
		assertEquals("success", LoginModel.updateUserCloudData(new JSONObject().put("_id", amy).put("NickName", "Amy")));

		// The app opened again: the welcome notice waits, unread, in the Notices tab.
		Robolectric.buildActivity(Launch_Controller.class).setup();
		MyNewsFragment news = openNews(follow(MainActivity.class));
		assertEquals("1", tabCounter(news, 1).getText().toString());
		((TabHost) news.getView()).setCurrentTab(1);
		idle(100);
		ListView notices = (ListView) news.getChildFragmentManager().findFragmentByTag("message").getView().findViewById(R.id.newsNoticeList);
		assertEquals(1, notices.getCount());
		// The welcome notice has sub type "001".
		tap(notices, row(notices, "001"));
		SystemNotice notice = follow(SystemNotice.class);
		assertEquals(text(R.string.dear) + "Amy:", ((TextView) notice.findViewById(R.id.messageTitle)).getText().toString());
		assertEquals(text(R.string.welcome_content), ((TextView) notice.findViewById(R.id.messageBody)).getText().toString());
		click(notice, R.id.backBtn);
		// Back marks the welcome notice read.
		assertEquals(0, new MTMessageDao(app).findNewMessageQty(0));
	}

	// What JPush's client hands the app for a notification: the receiver stores it by its extras.
	void notify(String type, String subType, Object meet, int sender, String alert) throws Exception {
		// setPackage limits the broadcast to this app's receivers. The extras go as one JSON
		// string of strings, and a meet of "" means none.
		app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).setPackage(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_ALERT, alert).putExtra(JPushInterface.EXTRA_EXTRA, new JSONObject()
						.put("NotificationType", type).put("NotificationSubType", subType).put("MeetID", String.valueOf(meet))
						.put("SenderID", String.valueOf(sender)).put("Time", String.valueOf(System.currentTimeMillis())).toString()));
		// idle(0) lets the receiver store the message.
		idle(0);
	}

	@Test
	public void noticeSubTypesOpenTheirScreens() throws Exception {
		String amyMobile = newMobile();
		int amy = cloudUser(amyMobile, "secret1", "NickName", "Amy");
		final int bob = cloudUser(newMobile(), "secret2", "NickName", "Bob");
		assertEquals("success", LoginModel.updateUserCloudData(new JSONObject().put("_id", amy).put("FriendList", String.valueOf(bob))));
		int picnic = meet(amy, "Picnic", System.currentTimeMillis() + DAY, bob);
		MainActivity main = device(amyMobile, "secret1");
		notify("1", "103", picnic, bob, "Bob refused Picnic");
		// No meet with this id is stored on this phone.
		notify("1", "106", 999999, bob, "Bob canceled Lunch");
		notify("1", "301", "", bob, "Bob accepted your VIP invitation");
		notify("1", "302", "", bob, "Bob refused your VIP invitation");
		notify("1", "202", "", bob, "Bob refused your friend request");
		notify("1", "400", "", bob, "Bob: where are you?");
		notify("1", "000", "", bob, "feedback");
		notify("0", "300", "", bob, "Bob wants to add you as a VIP");
		// The seven type "1" broadcasts are stored as notices; the type "0" VIP request stores no
		// invitation.
		assertEquals(7, new MTMessageDao(app).findAllMessage("1").size());
		assertEquals(0, new MTMessageDao(app).findAllMessage("0").size());

		MyNewsFragment news = openNews(main);
		((TabHost) news.getView()).setCurrentTab(1);
		idle(100);
		ListView notices = (ListView) news.getChildFragmentManager().findFragmentByTag("message").getView().findViewById(R.id.newsNoticeList);
		tap(notices, row(notices, "103"));
		// Sub type 103 opens NewsDetails with noticeType "6".
		assertEquals("6", follow(NewsDetails.class).getIntent().getStringExtra("noticeType"));
		// A notice of a meet no longer stored here, and the feedback notice, open nothing.
		tap(notices, row(notices, "106"));
		tap(notices, row(notices, "000"));
		assertNull(shadowOf(app).getNextStartedActivity());
		// Each pair: a sub type, and the status Bob has here after its notice opens MemberDetails.
		String[][] member = {{"301", "7"}, {"302", "4"}, {"202", "1"}};
		for (String[] m : member) {
			tap(notices, row(notices, m[0]));
			follow(MemberDetails.class);
			// The sub type as the message names the failing pair.
			assertEquals(m[0], Integer.parseInt(m[1]), new MTUserDao(app).findUserData(bob).getStatus());
		}
		tap(notices, row(notices, "400"));
		SystemNotice system = follow(SystemNotice.class);
		assertEquals(text(R.string.system_notice), ((TextView) system.findViewById(R.id.messageTitle)).getText().toString());
		assertEquals("Bob: where are you?", ((TextView) system.findViewById(R.id.messageBody)).getText().toString());

		// All notices removed elsewhere: back on the tab, the beginner view instead of the old rows.
		for (MTMessage m : new MTMessageDao(app).findAllMessage("1")) {
			// Rows are deleted in the database only; the resume below must make the tab drop them.
			new MTMessageDao(app).deleteMessageDB(m.getMessageId());
		}
		backToMain();
		assertEquals(View.VISIBLE, news.getChildFragmentManager().findFragmentByTag("message").getView().findViewById(R.id.beginnerView).getVisibility());
	}

	// J55: meets without a start, end or reply deadline; refusing and leaving before the screen closes itself; an
	// invitation whose meet this phone no longer holds.
	@Test
	public void invitationsWithoutTimes() throws Exception {
		String amyMobile = newMobile();
		int amy = cloudUser(amyMobile, "secret1", "NickName", "Amy");
		final int bob = cloudUser(newMobile(), "secret2", "NickName", "Bob");
		int picnic = meet(bob, "Picnic", System.currentTimeMillis() + DAY, amy);
		int hike = meet(bob, "Hike", System.currentTimeMillis() + DAY, amy);
		assertEquals("success", LoginModel.updateCloudMeet(new JSONObject().put("_id", picnic).put("StartTime", "").put("EndTime", "")));
		assertEquals("success", LoginModel.updateCloudMeet(new JSONObject().put("_id", hike).put("CloseTime", "")));
		ListView list = invitations(openNews(device(amyMobile, "secret1")), 2);
		tap(list, row(list, "100", picnic));
		final View picnicView = follow(NewsDetails.class).getWindow().getDecorView();
		waitFor("the buttons", () -> picnicView.findViewById(R.id.selectionView).getVisibility() == View.VISIBLE);
		assertEquals(text(R.string.not_set_time) + " " + text(R.string.wait_to_set), text(picnicView, R.id.eventTime) + " " + text(picnicView, R.id.closeAt));

		tap(list, row(list, "100", hike));
		// Built from the started intent with its controller kept, so the screen can be destroyed
		// before its delayed close runs.
		final ActivityController<NewsDetails> refuse = Robolectric.buildActivity(NewsDetails.class, nextStarted()).setup();
		waitFor("the buttons", () -> refuse.get().findViewById(R.id.selectionView).getVisibility() == View.VISIBLE);
		View hikeView = refuse.get().getWindow().getDecorView();
		// With CloseTime empty, the reply deadline shows the same text as the event time.
		assertEquals(text(hikeView, R.id.eventTime), text(hikeView, R.id.closeAt));
		click(refuse.get(), R.id.refuseInviationBtn);
		ShadowDialog.getLatestDialog().findViewById(R.id.tDConfirmBtn).performClick();
		waitFor("the refusal", () -> pushesTo(bob).size() == 1);
		click(refuse.get(), R.id.backBtn);
		refuse.pause().stop().destroy();
		// The delayed close now runs after the screen is destroyed.
		idle(4000);

		// With the meet deleted here, tapping its invitation starts nothing.
		new MTMeetDao(app).deleteMeet(picnic);
		tap(list, row(list, "100", picnic));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	// J56: discarding a VIP request whose sender this phone no longer holds.
	@Test
	public void discardRequestOfMissingSender() throws Exception {
		String amyMobile = newMobile();
		final int amy = cloudUser(amyMobile, "secret1", "NickName", "Amy");
		final int cat = cloudUser(newMobile(), "secret3", "NickName", "Cat");
		assertEquals("success", LoginModel.updateUserCloudData(new JSONObject().put("_id", cat).put("CheckVIPList", "-" + amy)));
		SwipeMenuListView list = (SwipeMenuListView) invitations(openNews(device(amyMobile, "secret1")), 1);
		// Cat's local row is deleted after the list has loaded.
		new MTUserDao(app).delete(cat);
		list.clickMenuItem(0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.tDConfirmBtn).performClick();
		// The discard still clears Amy's CheckVIPList and gives Cat status 4 here.
		waitFor("the VIP request gone", () -> cloudRow(amy).getString("CheckVIPList").isEmpty()
				&& new MTUserDao(app).findUserDynamicData(cat).getStatus() == 4);
	}
}
