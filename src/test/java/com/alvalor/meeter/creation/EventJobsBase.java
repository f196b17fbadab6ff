package com.alvalor.meeter.creation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.alvalor.meeter.MainActivity;
import com.alvalor.meeter.MeeterTestBase;
import com.alvalor.meeter.R;
import com.alvalor.meeter.launch.Launch_Controller;
import com.alvalor.meeter.menudetails.EventDetails;
import com.alvalor.meeter.menufragment.MyEventFragment;
import com.alvalor.meeter.util.EncryptionUtil;
import com.alvalor.meeter.util.LoginModel;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.handmark.pulltorefresh.library.PullToRefreshSwipeListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

// Helpers for the event jobs' tests (J22-J32, J45-J51).
public abstract class EventJobsBase extends MeeterTestBase {

	/**
	 * NOW is fixed once when the class loads and is shared by every test in the JVM.
	 */
	protected static final long HOUR = 3600000, NOW = System.currentTimeMillis();

	/**
	 * Each user's mobile number, for home() to sign in with.
	 */
	private final Map<Integer, String> accounts = new HashMap<Integer, String>();
	/**
	 * Every controller built, so that go() and leave() can destroy them.
	 */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	protected ActivityController<MainActivity> home;

	// A cloud user with a nickname (pin "secret1").
	protected int user(String nickName, String... lists) throws Exception {
		String mobile = newMobile();
		int id = cloudUser(mobile, "secret1", "NickName", nickName);
		accounts.put(id, mobile);
		for (int i = 0; i < lists.length; i += 2) {
			// Pairs of list name and comma-separated value. Unlike cloudUser, the answer is not
			// checked.
			LoginModel.updateUserCloudData(new JSONObject().put("_id", id).put(lists[i], lists[i + 1]));
		}
		return id;
	}

	// As signIn, keeping the main screen's controller.
	protected MainActivity home(int id) throws Exception {
		// 7 is the length of "secret1".
		LoginModel.saveSharedPreference(app, accounts.get(id), EncryptionUtil.getMPassword("secret1"), 7, "LOGIN_CONFIRMED", 0);
		Robolectric.buildActivity(Launch_Controller.class).setup();
		Intent intent = nextStarted();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		screens.add(home = Robolectric.buildActivity(MainActivity.class, intent).setup());
		waitForHome(home.get());
		// Gives the main screen's delayed work a second of looper time.
		idle(1000);
		return home.get();
	}

	// As follow(), once the screens the app finished are destroyed as Android does (their onDestroy resets statics).
	protected <T extends Activity> T go(Class<T> expected) throws Exception {
		Intent intent = nextStarted();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// Finished screens are destroyed before the next one is built, because their onDestroy
		// resets statics the new screen reads.
		destroy(true);
		ActivityController<T> screen = Robolectric.buildActivity(expected, intent).setup();
		// Robolectric's getCurrentFocus answers only what it is told
		shadowOf(screen.get()).setCurrentFocus(screen.get().getWindow().getDecorView().findFocus());
		screens.add(screen);
		return screen.get();
	}

	@After
	public void leave() {
		// Destroys every screen still alive, finished or not, so no state carries into the next
		// test.
		destroy(false);
	}

	private void destroy(boolean finishedOnly) {
		for (ActivityController<? extends Activity> screen : screens) {
			// Controllers stay in the list; already destroyed screens are skipped.
			if (!screen.get().isDestroyed() && (screen.get().isFinishing() || !finishedOnly)) {
				screen.pause().stop().destroy();
			}
		}
		// Runs the work that teardown posted.
		idle(1000);
	}

	// The device's last known fix, which the AMap location stand-in reports.
	protected void locate(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	// "+" in the main action bar, then a row of New_Popup.
	protected void newPopupRow(int row) {
		click(home.get(), R.id.actionBtn);
		// Row 0 starts an event (startEvent); inviteVips uses row 2 for the VIP chooser.
		clickRow((ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.newPopLV), row);
	}

	protected SearchPlace_Activity startEvent() throws Exception {
		newPopupRow(0);
		return go(SearchPlace_Activity.class);
	}

	// The event form for "武林广场", found and confirmed.
	protected EventCreation_Activity newEvent() throws Exception {
		SearchPlace_Activity search = startEvent();
		type(search, R.id.search_auto_text, "武林");
		click(search, R.id.btn_search);
		DestinationConfirmation_Activity dest = go(DestinationConfirmation_Activity.class);
		waitFor("the map", () -> !text(dest, R.id.selectedPlace).isEmpty());
		click(dest, R.id.continueCreation);
		return form();
	}

	protected EventCreation_Activity form() throws Exception {
		EventCreation_Activity form = go(EventCreation_Activity.class);
		// A filled member counter is the sign that the form is ready.
		waitFor("the form", () -> !text(form, R.id.memberCounter).isEmpty());
		return form;
	}

	// The menu's row "Events".
	protected MyEventFragment myEvents() {
		// Returned without waiting; the cast fails if another fragment holds content_frame.
		clickRow(((ListFragment) home.get().getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView(), 1);
		return (MyEventFragment) home.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	protected static SwipeMenuListView eventList(MyEventFragment events) throws Exception {
		SwipeMenuListView list = ((PullToRefreshSwipeListView) events.getView().findViewById(R.id.eventItemsList)).getRefreshableView();
		waitFor("my events", () -> list.getAdapter() != null);
		return list;
	}

	// A tap on a card of my events (after the list's two headers).
	protected EventDetails details(int card) throws Exception {
		// Card 0 is row 2.
		clickRow(eventList(myEvents()), card + 2);
		EventDetails details = go(EventDetails.class);
		waitFor("the details", () -> !text(details, R.id.controlButton).isEmpty());
		return details;
	}

	// Android delivers the finished screen's result to the one that started it.
	protected static void handBack(Activity from, Activity to) {
		// The request intent lets Robolectric match the result to the request code the screen was
		// started with.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		idle(0);
	}

	// A meet row (and more fields) made in the cloud, in the members' MeetList and the invitees' CheckMeetList.
	protected static int meet(int organizer, String topic, String members, String memberStatus, String pending, long start,
			Object... more) throws Exception {
		// Fixed place fields and Status 0. Pairs in more replace any of these, since put
		// overwrites a key.
		JSONObject row = new JSONObject().put("_name", topic).put("_location", "120.16386,30.27156").put("_address", "体育场路1号")
				.put("Place", "武林广场").put("Organizer", organizer).put("StartTime", "" + start).put("EndTime", "0").put("CloseTime", "0")
				.put("MemberList", members).put("MemberStatus", memberStatus).put("PendingList", pending).put("Status", 0);
		for (int i = 0; i < more.length; i += 2) {
			row.put((String) more[i], more[i + 1]);
		}
		int id = LoginModel.createCloudMeet(row);
		for (String member : members.split(",")) {
			String meets = cloudRow(Integer.parseInt(member)).getString("MeetList");
			// An empty MeetList gets the bare id; otherwise the id is appended, so "5" becomes
			// "5,9".
			LoginModel.updateUserCloudData(new JSONObject().put("_id", member).put("MeetList", meets.isEmpty() ? "" + id : meets + "," + id));
		}
		return id;
	}

	// What the user was pushed: "n=<subtype> <alert>" for notifications, "msg=<status> <content>" for messages.
	protected static String pushed(int id) throws Exception {
		List<String> found = new ArrayList<String>();
		for (JSONObject push : pushesTo(id)) {
			// A payload with a message is a message push; otherwise the extras and alert of a
			// notification are read.
			JSONObject message = push.getJSONObject("payload").optJSONObject("message");
			found.add(message != null ? "msg=" + message.getJSONObject("extras").getString("Status") + " " + message.getString("msg_content")
					: "n=" + push.getJSONObject("extras").getString("NotificationSubType") + " " + push.getString("alert"));
		}
		// For example "[n=100 ...]", or "[]" when nothing was pushed.
		return found.toString();
	}

	// The fields of a meet row (or of a user row, for a negative id), joined by "|".
	protected static String cloud(int id, String... keys) throws Exception {
		// The sign of the id chooses the table: a meet id is positive, a user id is negated.
		JSONObject row = id > 0 ? LoginModel.searchMeet(id).getJSONArray("datas").getJSONObject(0) : cloudRow(-id);
		String all = "";
		for (String key : keys) {
			all += "|" + row.getString(key);
		}
		// Drops the leading "|". It needs at least one key, since "".substring(1) throws.
		return all.substring(1);
	}

	// A comma list's items in any order: the phone keeps friends in the order of the sign-in's HashSet (MFormat.removeDuplicate).
	protected static Set<String> items(String list) {
		// An empty list gives {""}, not an empty set.
		return new HashSet<String>(Arrays.asList(list.split(",")));
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	// The texts of a screen's views, joined by "|".
	protected static String texts(Activity activity, int... ids) {
		String all = "";
		for (int id : ids) {
			all += "|" + text(activity, id);
		}
		return all.substring(1);
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
		idle(0);
	}

	protected static void clickRow(ListView list, int row) {
		// The row is built fresh, and its position is also passed as its id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		idle(0);
	}

	protected static Dialog dialog() {
		// The latest dialog of the test, which may already be dismissed.
		return ShadowDialog.getLatestDialog();
	}

	protected static String dialogText(int id) {
		return text(dialog().getWindow().getDecorView(), id);
	}

	protected static void answer(int id) {
		dialog().findViewById(id).performClick();
		idle(0);
	}
}
