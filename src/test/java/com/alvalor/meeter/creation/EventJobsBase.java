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
import java.util.List;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

// Helpers shared by the event jobs' tests (J22-J32, J45-J51).
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public abstract class EventJobsBase extends MeeterTestBase {

	private final Map<Integer, String> accounts = new HashMap<Integer, String>();

	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();

	protected ActivityController<MainActivity> home;

	// A cloud user with a nickname (and pin "secret1").
	protected int user(String nickName, String... keyValues) throws Exception {
		String mobile = newMobile();
		String[] row = Arrays.copyOf(keyValues, keyValues.length + 2);
		row[keyValues.length] = "NickName";
		row[keyValues.length + 1] = nickName;
		int id = cloudUser(mobile, "secret1", row);
		accounts.put(id, mobile);
		return id;
	}

	// Signs the user in through the launcher, as signIn does, keeping the main screen's controller so that
	// leaving it (New_Popup finishes it) destroys it as Android would.
	protected MainActivity home(int id) throws Exception {
		LoginModel.saveSharedPreference(app, accounts.get(id), EncryptionUtil.getMPassword("secret1"), 7, "LOGIN_CONFIRMED", 0);
		Robolectric.buildActivity(Launch_Controller.class).setup();
		Intent intent = nextStarted();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		home = Robolectric.buildActivity(MainActivity.class, intent).setup();
		screens.add(home);
		idle(1000);
		return home.get();
	}

	// As follow, and the screens the app has finished are destroyed first, as Android does.
	protected <T extends Activity> T go(Class<T> expected) throws Exception {
		Intent intent = nextStarted();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		for (ActivityController<? extends Activity> screen : screens) {
			if (screen.get().isFinishing() && !screen.get().isDestroyed()) {
				screen.pause().stop().destroy();
			}
		}
		idle(1000);
		ActivityController<T> screen = Robolectric.buildActivity(expected, intent).setup();
		// Robolectric's getCurrentFocus answers only what it was told; tell it the focused view
		shadowOf(screen.get()).setCurrentFocus(screen.get().getWindow().getDecorView().findFocus());
		screens.add(screen);
		return screen.get();
	}

	// The user leaves: Android destroys the screens, and the app's statics are reset as it does then.
	@After
	public void leave() {
		for (ActivityController<? extends Activity> screen : screens) {
			if (!screen.get().isDestroyed()) {
				screen.pause().stop().destroy();
			}
		}
		idle(1000);
	}

	// The device's last known fix, as the AMap location stand-in reads it.
	protected void locate(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	// "+" in the main action bar, then a row of the New_Popup list.
	protected void newPopupRow(int row) {
		click(home.get(), R.id.actionBtn);
		ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.newPopLV);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		idle(0);
	}

	protected SearchPlace_Activity startEvent() throws Exception {
		newPopupRow(0);
		return go(SearchPlace_Activity.class);
	}

	// The menu's "Events" row: my events.
	protected MyEventFragment myEvents() {
		clickRow(((ListFragment) home.get().getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView(), 1);
		idle(0);
		return (MyEventFragment) home.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	protected static SwipeMenuListView eventList(MyEventFragment events) throws Exception {
		final SwipeMenuListView list = ((PullToRefreshSwipeListView) events.getView().findViewById(R.id.eventItemsList)).getRefreshableView();
		waitFor("my events", () -> list.getAdapter() != null);
		return list;
	}

	// A tap on a card of my events (after the two headers): its details.
	protected EventDetails details(int card) throws Exception {
		clickRow(eventList(myEvents()), card + 2);
		EventDetails details = go(EventDetails.class);
		idle(500);
		return details;
	}

	// The place "武林广场" confirmed on the map: the event form.
	protected EventCreation_Activity newEvent() throws Exception {
		SearchPlace_Activity search = startEvent();
		((TextView) search.findViewById(R.id.search_auto_text)).setText("武林");
		idle(0);
		click(search, R.id.btn_search);
		DestinationConfirmation_Activity dest = go(DestinationConfirmation_Activity.class);
		idle(1000);
		click(dest, R.id.continueCreation);
		return go(EventCreation_Activity.class);
	}

	// The screen hands its result to the one that started it, as Android does when it finishes.
	protected static void handBack(Activity from, Activity to) {
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		idle(0);
	}

	// Ticks (or unticks) friends by name in ChooseMembers_Activity's list.
	protected static void tick(Activity choose, String... names) {
		ListView list = (ListView) choose.findViewById(R.id.singleMemberList);
		for (String name : names) {
			for (int row = 0; row < list.getAdapter().getCount(); row++) {
				android.view.View item = list.getAdapter().getView(row, null, list);
				if (((TextView) item.findViewById(R.id.friendName)).getText().toString().equals(name)) {
					item.findViewById(R.id.choiceBox).performClick();
				}
			}
		}
	}

	// A meet row made in the cloud by its organiser; the members' and invitees' lists follow.
	protected static int meet(int organizer, String topic, String memberList, String memberStatus, String pendingList, long start) throws Exception {
		JSONObject row = new JSONObject().put("_name", topic).put("_location", "120.16386,30.27156").put("_address", "体育场路1号")
				.put("Place", "武林广场").put("Organizer", organizer).put("StartTime", String.valueOf(start)).put("EndTime", "0")
				.put("CloseTime", "0").put("MemberList", memberList).put("MemberStatus", memberStatus).put("PendingList", pendingList)
				.put("ActivityRemind", "").put("TakeoffRemind", "").put("Important", "N").put("IsPublic", "N").put("Brief", "").put("Status", 0);
		int id = LoginModel.createCloudMeet(row);
		for (String member : memberList.split(",")) {
			JSONObject user = cloudRow(Integer.parseInt(member));
			String meets = user.getString("MeetList");
			LoginModel.updateUserCloudData(new JSONObject().put("_id", member).put("MeetList", meets.isEmpty() ? "" + id : meets + "," + id));
		}
		return id;
	}

	// What the user was pushed: "n=<subtype> <alert>" for notifications, "msg=<status> <content>" for messages.
	protected static List<String> pushed(int id) throws Exception {
		List<String> found = new ArrayList<String>();
		for (JSONObject push : pushesTo(id)) {
			JSONObject message = push.getJSONObject("payload").optJSONObject("message");
			found.add(message != null ? "msg=" + message.getJSONObject("extras").getString("Status") + " " + message.getString("msg_content")
					: "n=" + push.getJSONObject("extras").getString("NotificationSubType") + " " + push.getString("alert"));
		}
		return found;
	}

	protected static JSONObject meetRow(int id) throws Exception {
		return LoginModel.searchMeet(id).getJSONArray("datas").getJSONObject(0);
	}

	protected String sp(String key) {
		return app.getSharedPreferences("MEETER", Context.MODE_PRIVATE).getString(key, null);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void clickRow(ListView list, int row) {
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		idle(0);
	}

	protected static void clickIn(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		idle(0);
	}

	protected static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}
}
