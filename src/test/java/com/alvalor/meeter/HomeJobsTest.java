package com.alvalor.meeter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alvalor.meeter.creation.SearchPlace_Activity;
import com.alvalor.meeter.data.MTMeetDao;
import com.alvalor.meeter.data.MTMessageDao;
import com.alvalor.meeter.friends.ChooseMembers_Activity;
import com.alvalor.meeter.friends.MemberDetails;
import com.alvalor.meeter.friends.SearchFriend;
import com.alvalor.meeter.launch.Launch_Controller;
import com.alvalor.meeter.util.AppRater;
import com.alvalor.meeter.util.EventAlarmReceiver;
import com.alvalor.meeter.util.LoginModel;
import com.amap.api.maps.MapView;

import cn.jpush.android.api.JPushInterface;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// J11-J16, J21, J64-J66, J69: the home pager of live events, departing and arriving, reminders, the organiser's
// updater, the location upload and the rating prompt.
public class HomeJobsTest extends LiveJobsBase {

	/**
	 * One hour in milliseconds: 3,600,000.
	 */
	private static final long HOUR = 3600000L;

	/**
	 * The app's own preferences, holding reminder flags, the stored fix and the rating counters.
	 */
	private android.content.SharedPreferences sp() {
		return app.getSharedPreferences("MEETER", 0);
	}

	// Sets the active network (null: none) and gives back the one before.
	private NetworkInfo network(NetworkInfo info) {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo before = manager.getActiveNetworkInfo();
		// The previous network is returned so the caller can restore it.
		shadowOf(manager).setActiveNetworkInfo(info);
		return before;
	}

	/**
	 * First row of the meet's "datas" array, where MemberStatus, Status and LateList are read.
	 */
	private JSONObject meetRow(int id) throws Exception {
		return LoginModel.searchMeet(id).getJSONArray("datas").getJSONObject(0);
	}

	// The device has no fix yet (gps and network on).
	private void noFix() {
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
	}

	// Waits until the app's tasks queued so far have ended (AsyncTask runs them one at a time).

	@Test
	public void livePagerShowsMyEventsWithMemberStates() throws Exception {
		int me = amy("ShareLoc", "Y");
		int bob = person(newMobile(), "Bob", "ShareLoc", "Y");
		int carl = person("carl@example.com", "Carl", "ShareLoc", "N");
		int dan = person(newMobile(), "Dan");
		long now = System.currentTimeMillis();
		// Member states in member order: 0 waiting, 30 on the way, -100 quit. This gives counters
		// of 2 waiting (me, Carl), 1 on the way, 0 arrived and 1 quit.
		int lunch = meet("Lunch", now + HOUR, me, me + "," + bob + "," + carl + "," + dan, "0,30,0,-100");
		meet("Dinner", now + 5 * HOUR, bob, bob + "," + me, "0,0");
		meet("Over", now - 3 * HOUR, me, me + "," + bob, "0,0");
		meet("Quit", now + 2 * HOUR, bob, bob + "," + me, "0,-100");
		user(bob, "CurrentMeet", "" + lunch, "CurrentProcess", "30", "_location", "120.1639,30.2563", "_address", "延安路258号");
		final MainActivity main = home();

		assertEquals(2, ((ViewPager) main.findViewById(R.id.mainEventPager)).getAdapter().getCount());
		View first = page(main, -1).getView();
		assertEquals("Lunch", text(first, R.id.topic));
		assertTrue(text(first, R.id.organizer).endsWith("Amy") && text(first, R.id.quantity).startsWith("4"));
		// One dot per page, for two pages.
		assertEquals(2, ((ViewGroup) first.findViewById(R.id.dotsGroupView)).getChildCount());
		assertEquals("2 1 0 1", text(first, R.id.waitingCounter) + " " + text(first, R.id.wayCounter) + " "
				+ text(first, R.id.arrivedCounter) + " " + text(first, R.id.quitCounter));
		final MapView map = (MapView) first.findViewById(R.id.map);
		waitFor("Bob's marker", () -> marker(map, "Bob") != null);
		assertNotNull(marker(map, "武林广场"));
		ListView progress = (ListView) first.findViewById(R.id.detailLV);
		String[] states = { text(R.string.waiting_to_takeoff), text(R.string.on_the_way), text(R.string.waiting_to_takeoff), "" };
		for (int i = 0; i < 4; i++) {
			assertEquals(states[i], text(progress.getAdapter().getView(i, null, progress), R.id.generalStatus));
		}
		// Dan quit, so his finish status reads "not coming" and his general status is blank.
		assertEquals(text(R.string.not_coming), text(progress.getAdapter().getView(3, null, progress), R.id.finishStatus));
		// each bar keeps its own colour: mine blue beside Dan's grey
		ImageView bar = (ImageView) progress.getAdapter().getView(0, null, progress).findViewById(R.id.progressBar);
		// Dan's grey row is built after mine, so a drawable shared between rows would show up as
		// my bar turning grey.
		progress.getAdapter().getView(3, null, progress);
		assertEquals(Color.rgb(39, 182, 255), ((GradientDrawable) bar.getDrawable()).getColor().getDefaultColor());
		// Before setting off, the organiser sees the depart button.
		assertEquals(R.drawable.btn_depart, icon(first, R.id.statusController));
	}

	@Test
	public void homeToastsWhenSharingGpsOrNetworkIsOff() throws Exception {
		int me = amy("ShareLoc", "N");
		meet("Lunch", System.currentTimeMillis() + HOUR, me, "" + me, "0");
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity main = home();
		idle(100);
		// The share alert comes at once; the GPS toast only after the long wait below.
		toasted(R.string.share_loc_closed_alert);
		idle(80000);
		toasted(R.string.no_access_gps);
		click(main, R.id.refreshAll);
		toasted(R.string.share_loc_closed_alert);

		// offline the launcher opens the saved home, which says so after 5.5 s
		network(null);
		Robolectric.buildActivity(Launch_Controller.class).setup();
		final MainActivity offline = follow(MainActivity.class);
		waitFor("the offline page", () -> page(offline, -1) != null && page(offline, -1).getView() != null);
		// 6 s covers the 5.5 s delay before the offline toast.
		idle(6000);
		toasted(R.string.no_access_network);
	}

	@Test
	public void emptyHomeStartsAnEvent() throws Exception {
		amy("ShareLoc", "Y");
		MainActivity main = home();
		final View root = page(main, -1).getView();
		assertEquals(R.drawable.btn_create, icon(root, R.id.statusController));
		waitFor("my address", () -> text(root, R.id.event_addr).contains("天城路"));

		NetworkInfo online = network(null);
		click(main, R.id.statusController);
		toasted(R.string.no_access_network_status);
		network(online);
		click(main, R.id.statusController);
		started(SearchPlace_Activity.class);
		// Opening the place search finishes the home.
		assertTrue(main.isFinishing());
	}

	@Test
	public void quickActionsFromThePlusButton() throws Exception {
		amy();
		MainActivity main = home();
		main.getActionBar().getCustomView().findViewById(R.id.actionBtn).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		ListView items = (ListView) popup.getContentView().findViewById(R.id.newPopLV);
		// Three items: 0 new event, 1 search friend, 2 VIP request.
		assertEquals(3, items.getAdapter().getCount());

		NetworkInfo online = network(null);
		shadowOf(items).performItemClick(2);
		toasted(R.string.no_access_network_retry);
		// Offline, the VIP item starts nothing.
		assertNull(next());
		network(online);
		shadowOf(items).performItemClick(2);
		Intent vip = started(ChooseMembers_Activity.class);
		assertEquals("AddVIPRequest", vip.getStringExtra("selectionForVIPs"));
		shadowOf(items).performItemClick(1);
		Intent friend = started(SearchFriend.class);
		assertEquals("MainActivity", friend.getStringExtra("MainActivity"));
		shadowOf(items).performItemClick(0);
		started(SearchPlace_Activity.class);
		assertTrue(main.isFinishing());
	}

	@Test
	public void departTellsTheOtherMembers() throws Exception {
		final int me = amy("ShareLoc", "Y");
		final int bob = person(newMobile(), "Bob", "ShareLoc", "Y");
		int carl = person(newMobile(), "Carl", "ShareLoc", "Y");
		int lunch = meet("Lunch", System.currentTimeMillis() + 3 * HOUR, me, me + "," + bob + "," + carl, "0,0,0");
		int tea = meet("Tea", System.currentTimeMillis() + 4 * HOUR, me, me + "," + bob, "0,0");
		MainActivity main = home();
		final View root = page(main, lunch).getView();
		// Setting off needs a stored fix, so the test waits for selfLat as well as the counters.
		waitFor("a fix", () -> text(root, R.id.waitingCounter).equals("3") && !sp().getString("selfLat", "").isEmpty());
		waitFor("Tea's page", () -> page(main, tea).getView() != null && text(page(main, tea).getView(), R.id.waitingCounter).equals("2"));

		root.findViewById(R.id.statusController).performClick();
		assertEquals(text(R.string.takeoff_and_inform), text(dialog(), R.id.alertMessage));
		dialog().findViewById(R.id.tDConfirmBtn).performClick();
		waitFor("the pushes", () -> pushesTo(bob).size() == 1 && root.findViewById(R.id.countText).getVisibility() == View.VISIBLE);
		JSONObject row = cloudRow(me);
		assertEquals("" + lunch, row.getString("CurrentMeet"));
		assertEquals("1", row.getString("CurrentProcess"));
		// The start distance from the home fix to the meeting point is about 5148 m; a 5 m
		// tolerance allows for rounding.
		assertEquals(5148, Double.parseDouble(row.getString("CurrentInitDistance")), 5);
		assertEquals("1,0,0", meetRow(lunch).getString("MemberStatus"));
		JSONObject push = pushesTo(bob).get(0);
		assertEquals("Amy" + text(R.string.takeoff_already) + "(Lunch)", push.getString("alert"));
		// 104 is the set-off push type; arriving uses 105.
		assertEquals("104", push.getJSONObject("extras").getString("NotificationSubType"));
		assertEquals(1, pushesTo(carl).size());
		// Hours and minutes until Lunch, just under 3 h, e.g. "02 : 59".
		assertTrue(text(root, R.id.countText).matches("0?2 : 5\\d"));
		assertEquals("1", text(root, R.id.wayCounter));
		// on the way to Lunch, Tea's page doesn't let me set off too
		page(main, tea).getView().findViewById(R.id.statusController).performClick();
		// Only one meet can be current at a time.
		toasted(R.string.multi_current_meets);

		// Bob's phone: the JPush client fetches what was pushed to his alias and the app files it
		JPushInterface.setAliasAndTags(app, "" + bob, null, null);
		JPushInterface.fetchNow(app);
		idle(100);
		assertNotNull(new MTMessageDao(app).findEventMessage("104", "" + lunch));
	}

	@Test
	public void departNeedsAFixAndTheCloud() throws Exception {
		final int me = amy("ShareLoc", "Y");
		int bob = person(newMobile(), "Bob", "ShareLoc", "Y");
		final int lunch = meet("Lunch", System.currentTimeMillis() + 3 * HOUR, me, me + "," + bob, "0,0");
		noFix();
		MainActivity main = home();
		final View root = page(main, lunch).getView();
		click(main, R.id.statusController);
		dialog().findViewById(R.id.tDConfirmBtn).performClick();
		// Without a fix, confirming only toasts and nothing is written to the cloud.
		toasted(R.string.no_access_current_location);

		// with a fix but the cloud out of reach, setting off fails and the button stays
		locate(HOME_LAT, HOME_LON);
		// The cloud stores _location as longitude first, then latitude.
		waitLong("a fix", () -> cloudRow(me).getString("_location").equals(HOME_LON + "," + HOME_LAT));
		// Any exception escaping on any thread while the cloud is down is collected here; none may
		// occur.
		final List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		// cloudDown hands back the working host. The finally block restores it so later tests
		// reach the cloud again.
		String host = cloudDown();
		try {
			click(main, R.id.statusController);
			dialog().findViewById(R.id.tDConfirmBtn).performClick();
			// The failing task must end before the host is restored, or it might reach the cloud
			// after all.
			waitForTasks();
		} finally {
			System.setProperty("meeter.cloud.host", host);
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		// Comparing with an empty list prints the collected crashes if there are any.
		assertEquals(new ArrayList<Throwable>(), crashes);
		// After the failed attempt the depart button stays visible, so the user can try again.
		assertEquals(View.VISIBLE, root.findViewById(R.id.statusController).getVisibility());
		assertEquals(R.drawable.btn_depart, icon(root, R.id.statusController));
		click(main, R.id.statusController);
		dialog().findViewById(R.id.tDConfirmBtn).performClick();
		waitFor("set off", () -> cloudRow(me).getString("CurrentProcess").equals("1"));
		assertEquals("1,0", meetRow(lunch).getString("MemberStatus"));
	}

	@Test
	public void arriveNearTheMeetingPoint() throws Exception {
		final int me = amy("ShareLoc", "Y");
		final int bob = person(newMobile(), "Bob", "ShareLoc", "Y");
		int lunch = meet("Lunch", System.currentTimeMillis() + 3 * HOUR, bob, bob + "," + me, "0,1");
		user(me, "CurrentMeet", "" + lunch, "CurrentProcess", "1", "CurrentInitDistance", "5148.35");
		// 0.001° of latitude is about 111 m, close enough to the point that arriving needs no "too
		// far" confirmation.
		locate(DEST_LAT + 0.001, DEST_LON);
		MainActivity main = home();
		final View root = page(main, lunch).getView();
		waitLong("the arrive button", () -> root.findViewById(R.id.statusController).getVisibility() == View.VISIBLE
				&& icon(root, R.id.statusController) == R.drawable.btn_arrival);

		click(main, R.id.statusController);
		assertEquals(text(R.string.arrival_and_inform), text(dialog(), R.id.alertMessage));
		dialog().findViewById(R.id.tDConfirmBtn).performClick();
		waitFor("arrived", () -> icon(root, R.id.statusController) == R.drawable.btn_arrived && pushesTo(bob).size() == 1);
		// 100 marks arrival, both in my row and in my slot of the meet.
		assertEquals("100", cloudRow(me).getString("CurrentProcess"));
		assertEquals("0,100", meetRow(lunch).getString("MemberStatus"));
		assertEquals("105", pushesTo(bob).get(0).getJSONObject("extras").getString("NotificationSubType"));
		assertTrue(pushesTo(bob).get(0).getString("alert").startsWith("Amy" + text(R.string.arrived)));
		assertEquals("1", text(root, R.id.arrivedCounter));
		click(main, R.id.statusController);
		// A second press after arriving only toasts.
		toasted(R.string.arrived_already);
	}

	@Test
	public void departAndArriveRules() throws Exception {
		final int me = amy("ShareLoc", "Y");
		int bob = person(newMobile(), "Bob", "ShareLoc", "Y");
		long now = System.currentTimeMillis();
		// Half an hour past its start, so the page offers arriving rather than setting off.
		int started = meet("Started", now - HOUR / 2, bob, bob + "," + me, "0,1");
		int later = meet("Later", now + 5 * HOUR, bob, bob + "," + me, "0,0");
		user(me, "CurrentMeet", "" + started, "CurrentProcess", "1", "CurrentInitDistance", "5148.35");
		noFix();
		MainActivity main = home();
		final View late = page(main, started).getView();
		View next = page(main, later).getView();

		// en route to a live event, I can't set off for another
		next.findViewById(R.id.statusController).performClick();
		toasted(R.string.multi_current_meets);
		// started and not there yet: late ring; with no fix yet, arriving waits for one
		waitFor("the arrive button", () -> icon(late, R.id.statusController) == R.drawable.btn_arrival);
		late.findViewById(R.id.statusController).performClick();
		toasted(R.string.no_access_current_location);
		locate(HOME_LAT, HOME_LON);
		waitLong("a fix", () -> cloudRow(me).getString("_location").equals(HOME_LON + "," + HOME_LAT));
		// arriving from afar asks first
		assertEquals(R.drawable.circle_monitor_r_selector, shadowOf(late.findViewById(R.id.statusController).getBackground()).getCreatedFromResId());
		late.findViewById(R.id.statusController).performClick();
		// Arriving from the home fix, about 5 km away, asks before recording the arrival.
		assertEquals(text(R.string.arrival_too_far), text(dialog(), R.id.alertMessage));
		dialog().findViewById(R.id.tDConfirmBtn).performClick();
		waitFor("arrived", () -> icon(late, R.id.statusController) == R.drawable.btn_arrived);
		assertEquals("100", cloudRow(me).getString("CurrentProcess"));
		// then the later event may start, with a warning that it is more than 4 h away
		next.findViewById(R.id.statusController).performClick();
		// Later starts 5 h from now, past the 4 h limit, so setting off asks first.
		assertEquals(text(R.string.takeoff_too_early), text(dialog(), R.id.alertMessage));
	}

	@Test
	public void refreshSelfAndAllPositions() throws Exception {
		int me = amy("ShareLoc", "Y");
		int bob = person(newMobile(), "Bob", "ShareLoc", "Y");
		int lunch = meet("Lunch", System.currentTimeMillis() + HOUR, me, me + "," + bob, "0,30");
		user(bob, "CurrentMeet", "" + lunch, "CurrentProcess", "30", "_location", "120.1639,30.2563", "_address", "延安路258号");
		MainActivity main = home();
		final MapView map = (MapView) page(main, lunch).getView().findViewById(R.id.map);
		waitFor("Bob's marker", () -> marker(map, "Bob") != null);

		user(bob, "CurrentProcess", "60", "_location", "120.16665,30.27889", "_address", "中山北路581号");
		click(main, R.id.refreshAll);
		waitFor("Bob moved", () -> marker(map, "Bob") != null && marker(map, "Bob").getPosition().latitude == 30.27889);
		assertEquals("120.16665,30.27889", new com.alvalor.meeter.data.MTUserDao(app).findUserDynamicData(bob).getLocation());
		click(main, R.id.selfRefresh);
		// The self refresh centres the map on my fix at zoom 18.
		assertEquals(HOME_LAT, map.getMap().getCameraPosition().target.latitude, 1e-6);
		assertEquals(18f, map.getMap().getCameraPosition().zoom, 0.01);

		network(null);
		click(main, R.id.refreshAll);
		toasted(R.string.no_access_network);
	}

	@Test
	public void memberListsOpenMemberDetails() throws Exception {
		int me = amy("ShareLoc", "Y");
		int bob = person(newMobile(), "Bob");
		int carl = person(newMobile(), "Carl");
		int lunch = meet("Lunch", System.currentTimeMillis() + HOUR, me, me + "," + bob + "," + carl, "0,0,-100");
		MainActivity main = home();
		View root = page(main, lunch).getView();

		click(main, R.id.arrviedView);
		// Nobody has arrived, so the arrived list opens no popup.
		assertNull(shadowOf(app).getLatestPopupWindow());
		click(main, R.id.waitingView);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertEquals(text(R.string.waiting_to_takeoff), text(popup.getContentView(), R.id.popTitle));
		ListView members = (ListView) popup.getContentView().findViewById(R.id.selectedMemberList);
		// The waiting list holds me and Bob; Carl quit.
		assertEquals(2, members.getAdapter().getCount());
		// a recycled row drops the photo of the member it showed before
		final View row = members.getAdapter().getView(0, null, members);
		waitFor("a photo", () -> ((ImageView) row.findViewById(R.id.memberImage)).getDrawable() != null);
		assertNull(((ImageView) members.getAdapter().getView(1, row, members).findViewById(R.id.memberImage)).getDrawable());
		// a recycled menu row shows the counter again
		ListView menu = all(MenuListFragment.class, main.getSupportFragmentManager()).get(0).getListView();
		View events = menu.getAdapter().getView(1, null, menu);
		assertEquals(View.VISIBLE, menu.getAdapter().getView(2, events, menu).findViewById(R.id.newsCounter).getVisibility());
		shadowOf(members).performItemClick(1);
		Intent details = started(MemberDetails.class);
		// Row 0 is me, so row 1 opens Bob's details.
		assertEquals(bob, details.getIntExtra("memberId", 0));
		popup.dismiss();
		click(main, R.id.quitView);
		assertEquals(text(R.string.has_quit), text(shadowOf(app).getLatestPopupWindow().getContentView(), R.id.popTitle));
		ListView progress = (ListView) root.findViewById(R.id.detailLV);
		progress.getAdapter().getView(2, null, progress).findViewById(R.id.profileImage).performClick();
		assertEquals(carl, next().getIntExtra("memberId", 0));
	}

	@Test
	public void remindersAreSetOnceAndOpenTheHome() throws Exception {
		int me = amy("ShareLoc", "Y");
		int bob = person(newMobile(), "Bob");
		// Three days ahead, so every reminder time is still in the future.
		long start = System.currentTimeMillis() + 3 * 24 * HOUR;
		int lunch = meet("Lunch", start, bob, bob + "," + me, "0,0", "ActivityRemind", text(R.string.one_day_before),
				"TakeoffRemind", text(R.string.one_hour_before));
		int tea = meet("Tea", start - HOUR, me, me + "," + bob, "0,0", "TakeoffRemind", text(R.string.one_hour_before)); // earlier, take-off only
		int set = meet("Set", start + HOUR, me, me + "," + bob, "0,0", "TakeoffRemind", text(R.string.one_hour_before));
		meet("Silent", start, me, me + "," + bob, "0,0");
		// A key is the meet id followed by "11" (meet reminder) or "22" (take-off reminder). Set's
		// flag marks its alarm as already scheduled, so it must not be added again.
		sp().edit().putBoolean(set + "22", true).putBoolean("vibration_noti", true).commit();
		home();
		idle(1000);

		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
		// Three alarms: Lunch's two and Tea's one. Set is already flagged and Silent has no
		// reminders.
		assertEquals(3, scheduled.size());
		List<Long> times = new ArrayList<Long>();
		ScheduledAlarm last = scheduled.get(0);
		for (ScheduledAlarm alarm : scheduled) {
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
			times.add(alarm.triggerAtTime);
			last = alarm.triggerAtTime > last.triggerAtTime ? alarm : last;
		}
		Collections.sort(times);
		// Worked example: Lunch's day-before alarm at start-24h, Tea's take-off alarm at
		// (start-1h)-1h = start-2h, and Lunch's take-off alarm at start-1h.
		assertEquals(Arrays.asList(start - 24 * HOUR, start - 2 * HOUR, start - HOUR), times);
		assertTrue(sp().getBoolean(lunch + "11", false) && sp().getBoolean(tea + "22", false));

		// the last to fall due (Lunch's take-off reminder) goes off
		last.operation.send();
		idle(100);
		NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the meet id followed by "22".
		Notification note = shadowOf(notes).getNotification(Integer.parseInt(lunch + "22"));
		assertEquals(text(R.string.app_name) + text(R.string.takeoff_reminder), shadowOf(note).getContentTitle().toString());
		String body = shadowOf(note).getContentText().toString();
		assertTrue(body.contains("Lunch") && body.endsWith(text(R.string.ready_to_setoff)));
		// With vibration_noti on, the reminder vibrates for 400 ms.
		assertEquals(400, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals(MainActivity.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());

		// the first reminder reminds of the meet
		new EventAlarmReceiver().onReceive(app, new Intent().putExtra("MeetID", lunch).putExtra("MeetTopic", "Lunch")
				.putExtra("ReminderType", text(R.string.first_reminder)).putExtra("ReminderValue", text(R.string.one_day_before))
				.putExtra("MeetTime", "" + start));
		note = shadowOf(notes).getNotification(Integer.parseInt(lunch + "11"));
		assertTrue(shadowOf(note).getContentText().toString().endsWith(text(R.string.remember_the_meet)));

		// a meet added later, second in the list as Lunch was, gets a reminder of its own
		final int brunch = meet("Brunch", start - HOUR / 2, bob, bob + "," + me, "0,0", "ActivityRemind", text(R.string.one_day_before));
		// A second launch keeps the three existing alarms and adds one for Brunch, making 4.
		Robolectric.buildActivity(Launch_Controller.class).setup();
		waitForHome(follow(MainActivity.class));
		waitFor("Brunch's reminder", () -> sp().getBoolean(brunch + "11", false));
		assertEquals(4, shadowOf(alarms).getScheduledAlarms().size());
		waitForTasks(); // the second home's loads end before the next test
	}

	@Test
	public void organiserUpdatesStatusAndLateList() throws Exception {
		int me = amy("ShareLoc", "Y");
		int bob = person(newMobile(), "Bob");
		int carl = person(newMobile(), "Carl");
		int dan = person(newMobile(), "Dan"); // never set off
		long now = System.currentTimeMillis();
		final int started = meet("Started", now - HOUR / 2, me, me + "," + bob + "," + carl + "," + dan, "1,0,0,0");
		final int over = meet("Over", now - 3 * HOUR, me, me + "," + bob, "0,0");
		int others = meet("Others", now - HOUR / 2, bob, bob + "," + me, "0,0");
		user(me, "CurrentMeet", "" + started, "CurrentProcess", "1", "CurrentInitDistance", "5148.35");
		user(bob, "CurrentMeet", "" + started, "CurrentProcess", "40");
		user(carl, "CurrentMeet", "" + started, "CurrentProcess", "100");
		MainActivity main = home();

		waitFor("the updater", () -> meetRow(started).getString("Status").equals("1") && meetRow(over).getString("Status").equals("2"));
		// Each slot is copied from that member's CurrentProcess: me 1, Bob 40, Carl 100, Dan 0.
		assertEquals("1,40,100,0", meetRow(started).getString("MemberStatus"));
		// Everyone in the started meet who has not reached 100 is listed late: me, Bob and Dan,
		// but not Carl.
		assertEquals(me + "," + bob + "," + dan, meetRow(started).getString("LateList"));
		// Others is Bob's meet, so my updater leaves its Status alone.
		assertEquals("0", meetRow(others).getString("Status"));

		// after I leave the app and come back, it goes on updating
		waitForTasks();
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		user(bob, "CurrentProcess", "70");
		// After resuming, the updater keeps running and picks up Bob's 70.
		waitLong("the next update", () -> meetRow(started).getString("MemberStatus").equals("1,70,100,0"));
	}

	@Test
	public void locationUploadShowsProgressAndEndsTheEvent() throws Exception {
		final int me = amy("ShareLoc", "Y");
		int bob = person(newMobile(), "Bob");
		int lunch = meet("Lunch", System.currentTimeMillis() + HOUR, bob, bob + "," + me, "0,1");
		user(me, "CurrentMeet", "" + lunch, "CurrentProcess", "1", "CurrentInitDistance", "5148.35");
		home();
		locate(30.278890, 120.166650);
		waitLong("the progress", () -> cloudRow(me).getString("CurrentProcess").equals("83"));
		assertTrue(cloudRow(me).getString("_address").contains("中山北路"));
		assertEquals("" + HOME_LAT, sp().getString("selfLat", ""));
		assertEquals("杭州市", sp().getString("selfCity", ""));

		// an event that ends (2 h after its start) while its page is open goes to the history
		final int ending = meet("Ending", System.currentTimeMillis() - 2 * HOUR + 20000L, bob, bob + "," + me, "0,1");
		user(me, "CurrentMeet", "" + ending, "CurrentProcess", "1", "CurrentInitDistance", "5148.35");
		Robolectric.buildActivity(Launch_Controller.class).setup();
		final MainActivity main = follow(MainActivity.class);
		waitFor("its page", () -> page(main, ending) != null && page(main, ending).getView() != null);
		waitLong("the history", () -> cloudRow(me).getString("HistoryMeetList").contains("" + ending));
		// The history holds only this meet.
		assertEquals("" + ending, cloudRow(me).getString("HistoryMeetList"));
		assertFalse(cloudRow(me).getString("MeetList").contains("" + ending));
		// The local copy is marked ended (2) as well.
		assertEquals(2, new MTMeetDao(app).findMeet(ending).getStatus());
		assertEquals(R.drawable.btn_started_ended, icon(page(main, ending).getView(), R.id.statusController));
	}

	@Test
	public void ratingPromptAfterEnoughLaunchesAndDays() throws Exception {
		amy();
		sp().edit().putLong("launch_count", 14)
				.putLong("date_firstlaunch", System.currentTimeMillis() - 6 * 24 * HOUR).commit();
		MainActivity main = home();
		idle(10000);
		Dialog rate = dialog();
		assertEquals(text(R.string.rate_meeter), text(rate, R.id.alertTitle));
		rate.findViewById(R.id.positiveBtn2).performClick();
		// Postponing adds 20 launches and 5 days (432,000,000 ms) to the thresholds; this launch
		// raised the count from 14 to 15.
		assertEquals("15 20 " + 5 * 24 * HOUR, sp().getLong("launch_count", 0) + " " + sp().getLong("extra_launches", 0) + " "
				+ sp().getLong("extra_days", 0));

		// postponed: not before 35 launches; then "rate now" opens the store, "don't remind" ends it
		AppRater.app_launched(main);
		// Still under 35 launches, so no new dialog opens and the old one stays latest.
		assertSame(rate, dialog());
		// 40 launches and 11 days are past the postponed thresholds.
		sp().edit().putLong("launch_count", 40)
				.putLong("date_firstlaunch", System.currentTimeMillis() - 11 * 24 * HOUR).commit();
		AppRater.app_launched(main);
		dialog().findViewById(R.id.negativeBtn1).performClick();
		assertEquals("market://details?id=com.alvalor.meeter", next().getDataString());
		assertEquals(70, sp().getLong("extra_launches", 0));
		// Clearing extra_days and raising the count lets the prompt open once more.
		sp().edit().putLong("launch_count", 100).putLong("extra_days", 0).commit();
		AppRater.app_launched(main);
		dialog().findViewById(R.id.positiveBtn1).performClick();
		Dialog last = dialog();
		AppRater.app_launched(main);
		// After "don't remind" a later launch opens nothing new.
		assertTrue(sp().getBoolean("dontShowAgain", false) && last == dialog());
	}
}
