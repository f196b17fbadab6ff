/*
 * Drives the app's two map screens end to end: the full-screen event map opened from a home page,
 * and the VIP map opened from the VIP list. Each test seeds cloud users and a meet through the
 * base helpers, signs in, then clicks views and runs the main looper until markers, info windows,
 * dialogs, toasts, started intents or recorded pushes appear. openFullMap and openVipMap fill the
 * shared fields, and later steps read map, full and vipScreen from them. Tests that cut the cloud
 * put the host property back in a finally block, so a failed wait still leaves later tests able to
 * reach it.
 */
package com.alvalor.meeter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.alvalor.meeter.data.MTUser;
import com.alvalor.meeter.friends.FriendVIPs;
import com.amap.api.maps.MapView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.server.Servers;

// J17-J20 on the full-screen event map (MapView_Dialog), J44 and J68 on the VIP map (MainVIP_Activity).
public class MapJobsTest extends LiveJobsBase {

	/**
	 * User ids from amy and person and the meet id from meet; each test sets them afresh, directly
	 * or through an open helper.
	 */
	private int me, bob, carl, dan, lunch;
	private String bobTel;
	private MainActivity main;
	/**
	 * Root view of the MapView_Dialog fragment; avatars and tapAvatar read it, so they need
	 * openFullMap or a test that sets it first.
	 */
	private View full;
	private MapView map;
	/**
	 * Kept so vipMapRoutesWaitForAFix can recreate the screen; after recreate, get() returns the
	 * new activity, and map must be looked up again.
	 */
	private ActivityController<MainVIP_Activity> vipScreen;

	// Bob is on his way to my lunch and shares his location, Carl (no phone) doesn't, Dan hasn't set off.
	private void openFullMap() throws Exception {
		// Bob needs a real number for the call tests; Carl's account holds an @, so cloudUser
		// stores it as Email and he has no Tel.
		bobTel = newMobile();
		me = amy("ShareLoc", "Y");
		bob = person(bobTel, "Bob", "ShareLoc", "Y");
		carl = person("carl@example.com", "Carl", "ShareLoc", "N");
		dan = person(newMobile(), "Dan", "ShareLoc", "Y");
		// MemberStatus follows MemberList order, so Bob, second in the list, is the only one with
		// 30, the same CurrentProcess his row gets below.
		lunch = meet("Lunch", System.currentTimeMillis() + 3600000L, me, me + "," + bob + "," + carl + "," + dan, "0,30,0,0");
		// _location is written lon,lat, the order meet also uses; the camera check later expects
		// latitude 30.2563 from this value.
		user(bob, "CurrentMeet", "" + lunch, "CurrentProcess", "30", "_location", "120.1639,30.2563", "_address", "延安路258号");
		main = home();
		// The enlarge button is clicked only once the small map on the lunch page shows Bob, so
		// the full map opens with member data already loaded.
		final MapView small = (MapView) page(main, lunch).getView().findViewById(R.id.map);
		waitFor("Bob's marker", () -> marker(small, "Bob") != null);
		click(main, R.id.enlargeMapView);
		// get(0) takes the first MapView_Dialog found; all also searches nested fragment managers.
		full = all(MapView_Dialog.class, main.getSupportFragmentManager()).get(0).getView();
		map = (MapView) full.findViewById(R.id.map);
		// Four avatars, one per member in MemberList, me included.
		waitFor("the full map", () -> marker(map, "Bob") != null && avatars().getChildCount() == 4);
	}

	/**
	 * The avatar strip of the full map; its child order matches the indices tapAvatar is given.
	 */
	private ViewGroup avatars() {
		return (ViewGroup) full.findViewById(R.id.memberList);
	}

	/**
	 * The click goes to the first child of each avatar group; by the assertions, 1 is Bob, 2 is
	 * Carl and 3 is Dan.
	 */
	private void tapAvatar(int i) {
		((ViewGroup) avatars().getChildAt(i)).getChildAt(0).performClick();
	}

	@Test
	public void fullMapTracksEveryMemberAndActsOnOne() throws Exception {
		openFullMap();
		// The title starts with name, number and id, each followed by a comma; marker matches it
		// by the "Bob" prefix.
		assertTrue(marker(map, "Bob").getTitle().startsWith("Bob," + bobTel + "," + bob + ","));

		tapAvatar(1);
		waitFor("Bob's info window", () -> infoWindow(map) != null);
		// Tapping a sharing member's avatar centres the camera on his stored latitude at zoom 18.
		assertEquals(30.2563, map.getMap().getCameraPosition().target.latitude, 1e-6);
		assertEquals(18f, map.getMap().getCameraPosition().zoom, 0.01);
		assertEquals("Bob", text(infoWindow(map), R.id.targetTitle));
		assertEquals("延安路258号", text(infoWindow(map), R.id.targetAddr));
		assertTrue(text(infoWindow(map), R.id.targetUpdateTime).length() > 0);
		tapAvatar(3);
		// A null after accepts any dialog holding the choice view.
		Dialog dan = dialogWith(null, R.id.choice);
		assertEquals("Dan" + text(R.string.not_depart_yet), text(dan, R.id.alertTitle));
		dan.findViewById(R.id.dismissReminder).performClick();
		tapAvatar(2);
		// Passing dan as after skips Dan's dialog, still the latest, until Carl's replaces it.
		Dialog carl = dialogWith(dan, R.id.choice);
		assertEquals("Carl" + text(R.string.positioning_closed_to_share), text(carl, R.id.alertTitle));
		carl.findViewById(R.id.dismissReminder).performClick();

		full.findViewById(R.id.close).performClick();
		// idle lets the close run before the fragment search expects no full map.
		idle(100);
		assertTrue(all(MapView_Dialog.class, main.getSupportFragmentManager()).isEmpty());
	}

	@Test
	public void fullMapWhenMySharingIsOff() throws Exception {
		// With my sharing off the map toasts the closed alert on opening and draws no meeting
		// point marker.
		me = amy("ShareLoc", "N");
		bob = person(newMobile(), "Bob", "ShareLoc", "Y");
		lunch = meet("Lunch", System.currentTimeMillis() + 3600000L, me, me + "," + bob, "0,0");
		main = home();
		click(main, R.id.enlargeMapView);
		full = all(MapView_Dialog.class, main.getSupportFragmentManager()).get(0).getView();
		waitFor("the avatars", () -> avatars().getChildCount() == 2);
		toasted(R.string.share_loc_closed_alert);
		assertNull(marker((MapView) full.findViewById(R.id.map), "武林广场"));
		// Reset so the final count holds only later toasts: one from the avatar tap plus one from
		// refresh gives 2.
		org.robolectric.shadows.ShadowToast.reset();
		tapAvatar(1);
		toasted(R.string.share_loc_closed_alert);
		full.findViewById(R.id.refreshAll).performClick();
		assertEquals(2, org.robolectric.shadows.ShadowToast.shownToastCount());
	}

	// A refresh that can't reach the cloud keeps the members shown: Dan's avatar still answers.
	@Test
	public void fullMapKeepsItsMembersWhenARefreshFails() throws Exception {
		openFullMap();
		// cloudDown returns the previous host, which the finally block restores.
		String host = cloudDown();
		try {
			full.findViewById(R.id.refreshAll).performClick();
			// the app's tasks run one after another: this one runs once the refresh is done
			final AtomicBoolean refreshed = new AtomicBoolean();
			// SERIAL_EXECUTOR runs tasks in submission order, so the flag flips only after the
			// refresh task's background work; idle(0) then runs what it posted to the main looper.
			AsyncTask.SERIAL_EXECUTOR.execute(() -> refreshed.set(true));
			waitFor("the failed refresh", () -> refreshed.get());
			idle(0);
		} finally {
			System.setProperty("meeter.cloud.host", host);
		}
		// Dan's avatar still opens the not-departed dialog, so the members from before the failure
		// are kept.
		tapAvatar(3);
		assertEquals("Dan" + text(R.string.not_depart_yet), text(dialogWith(null, R.id.choice), R.id.alertTitle));
	}

	@Test
	public void routesToTheMeetingPoint() throws Exception {
		openFullMap();
		// The meeting point marker's title starts with the place name; its info window hides the
		// call button as GONE.
		marker(map, "武林广场").showInfoWindow();
		assertEquals(View.GONE, infoWindow(map).findViewById(R.id.callBtnView).getVisibility());
		infoWindow(map).findViewById(R.id.routeBtn).performClick();
		// A one-element array lets the lambda keep the taxi text for the later comparisons.
		final String[] details = new String[1];
		waitFor("the taxi route", () -> (details[0] = text(full, R.id.routeDetails)).length() > 0);
		assertEquals(View.VISIBLE, full.findViewById(R.id.routeSelectionView).getVisibility());
		assertTrue(details[0], details[0].startsWith(text(R.string.approximate)) && details[0].contains(text(R.string.taxi_cost)));
		full.findViewById(R.id.walkBtn).performClick();
		// The walk route replaces the taxi text, and it carries no taxi cost.
		waitFor("the walk", () -> !text(full, R.id.routeDetails).equals(details[0]));
		assertFalse(text(full, R.id.routeDetails).contains(text(R.string.taxi_cost)));
		full.findViewById(R.id.busBtn).performClick();
		// The bus wait holds until the details split into exactly three lines.
		waitFor("the bus", () -> text(full, R.id.routeDetails).split("\n").length == 3);
		assertTrue(text(full, R.id.routeDetails).contains(text(R.string.get_on_bus)));

		// other maps: AMap's navigation, Google Maps' directions
		install("com.autonavi.minimap");
		// With AMap installed the maps button offers it as positiveBtn1; Google Maps is later
		// picked as positiveBtn2.
		full.findViewById(R.id.mapsBtn).performClick();
		dialog().findViewById(R.id.positiveBtn1).performClick();
		// The AMap link carries only the destination; the Google link below also carries home as
		// saddr, the fix atHome set.
		assertEquals("androidamap://navi?sourceApplication=com.alvalor.meeter&lat=" + DEST_LAT + "&lon=" + DEST_LON
				+ "&dev=0&style=4", next().getDataString());
		install("com.google.android.apps.maps");
		full.findViewById(R.id.mapsBtn).performClick();
		dialog().findViewById(R.id.positiveBtn2).performClick();
		assertEquals("http://maps.google.com/maps?saddr=" + HOME_LAT + "," + HOME_LON + "&daddr=" + DEST_LAT + ","
				+ DEST_LON + "&dirflg=d", next().getDataString());

		// already there: no route
		locate(DEST_LAT, DEST_LON);
		// After the fix moves to the meeting point, idle advances the main looper 31 seconds
		// before the taxi request, which then toasts positioning_too_close.
		idle(31000);
		full.findViewById(R.id.taxiBtn).performClick();
		toasted(R.string.positioning_too_close);
	}

	@Test
	public void nudgeAMember() throws Exception {
		openFullMap();
		marker(map, "Bob").showInfoWindow();
		infoWindow(map).findViewById(R.id.vibrationBtn).performClick();
		// The nudge dialog is the latest one shown.
		Dialog nudge = dialog();
		assertEquals(text(R.string.send_vibration_remind), text(nudge, R.id.alertTitle));
		((EditText) nudge.findViewById(R.id.reminderMessage)).setText("hurry");
		nudge.findViewById(R.id.etDConfirmBtn).performClick();
		// The sent confirmation is the next dialog after nudge that holds bodyMessage.
		final Dialog sent = dialogWith(nudge, R.id.bodyMessage);
		assertEquals(text(R.string.vibration_sent), text(sent, R.id.bodyMessage));
		// pushesTo keeps pushes whose alias list holds Bob's quoted id; he has had just this one.
		JSONObject push = pushesTo(bob).get(0), extras = push.getJSONObject("extras");
		assertEquals("Amy" + text(R.string.send_you_vibration) + text(R.string.colon) + "hurry", push.getString("alert"));
		// The extras carry subtype 400, the meet id and my id, joined with spaces for a single
		// assertion.
		assertEquals("400 " + lunch + " " + me, extras.getString("NotificationSubType") + " " + extras.getString("MeetID") + " "
				+ extras.getString("SenderID"));
		// Three seconds of looper time later the confirmation is no longer showing.
		idle(3000);
		assertFalse(sent.isShowing());

		// from the "not set off yet" dialog, without a message
		tapAvatar(3);
		// sendVibration in Dan's choice dialog opens the same nudge dialog; with no message the
		// alert ends at the send text, without a colon.
		dialogWith(sent, R.id.choice).findViewById(R.id.sendVibration).performClick();
		dialog().findViewById(R.id.etDConfirmBtn).performClick();
		waitFor("Dan's nudge", () -> pushesTo(dan).size() == 1);
		assertEquals("Amy" + text(R.string.send_you_vibration), pushesTo(dan).get(0).getString("alert"));
	}

	@Test
	public void callAMember() throws Exception {
		openFullMap();
		marker(map, "Bob").showInfoWindow();
		infoWindow(map).findViewById(R.id.callBtn).performClick();
		Dialog call = dialog();
		assertEquals(bobTel, text(call, R.id.alertTitle));
		call.findViewById(R.id.tDConfirmBtn).performClick();
		Intent dial = next();
		// Confirming starts ACTION_CALL on a tel: link with Bob's number.
		assertEquals(Intent.ACTION_CALL + " tel:" + bobTel, dial.getAction() + " " + dial.getDataString());

		tapAvatar(2);
		dialogWith(call, R.id.choice).findViewById(R.id.callMember).performClick();
		// Carl has no Tel, so calling him toasts invalid_tel and starts nothing.
		toasted(R.string.invalid_tel);
		assertNull(next());
	}

	// My VIPs Bob (sharing, with a phone) and Carl (not sharing, no phone); the VIP list opens Bob on the VIP map.
	private MainVIP_Activity openVipMap(String myShare, boolean gps) throws Exception {
		bobTel = newMobile();
		me = amy("ShareVIPLoc", myShare);
		// Bob and Carl get _location as lon,lat at creation; Carl's sharing is off and he has no
		// address.
		bob = person(bobTel, "Bob", "ShareVIPLoc", "Y", "_location", "120.1639,30.2563", "_address", "延安路258号");
		carl = person("carl@example.com", "Carl", "ShareVIPLoc", "N", "_location", "120.1312,30.2687");
		// Both are friends and VIPs, matching the vipQty of 2 passed to the list.
		user(me, "FriendList", bob + "," + carl, "VIPList", bob + "," + carl);
		// atHome enabled both providers; this sets gps alone to the given state.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		main = home();
		FriendVIPs vips = start(FriendVIPs.class, new Intent(main, FriendVIPs.class).putExtra("vipQty", 2));
		final ListView list = (ListView) vips.findViewById(R.id.vipsLV);
		waitFor("my VIPs", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// The adapter's row order isn't relied on: Bob's row is picked by user id.
		int row = ((MTUser) list.getAdapter().getItem(0)).getUserId() == bob ? 0 : 1;
		shadowOf(list).performItemClick(row);
		Intent open = nextStarted();
		assertEquals(MainVIP_Activity.class.getName(), open.getComponent().getClassName());
		// Built from the app's own intent; the controller is kept in vipScreen for recreate.
		MainVIP_Activity vip = (vipScreen = Robolectric.buildActivity(MainVIP_Activity.class, open).setup()).get();
		map = (MapView) vip.findViewById(R.id.map);
		return vip;
	}

	// Taps the avatar of VIP id (the avatars follow the screen's VIP list, which keeps the phone's order).
	private static void vipAvatar(MainVIP_Activity vip, int id) {
		// Reads the screen's private list by reflection; the loop runs past the end if id is
		// missing.
		List<MTUser> vips = ReflectionHelpers.getField(vip, "vipDynamicDataList");
		int i = 0;
		while (vips.get(i).getUserId() != id) {
			i++;
		}
		((ViewGroup) ((ViewGroup) vip.findViewById(R.id.vipList)).getChildAt(i)).getChildAt(0).performClick();
	}

	@Test
	public void vipMapShowsPositionsRoutesNudgeAndCall() throws Exception {
		final MainVIP_Activity vip = openVipMap("Y", true);
		// The intent carries Bob's latitude and longitude as doubles, 30.2563 and 120.1639, the
		// reverse of his stored lon,lat.
		assertEquals("30.2563,120.1639", vip.getIntent().getDoubleExtra("selectedVIPLat", 0) + "," + vip.getIntent().getDoubleExtra("selectedVIPLon", 0));
		waitFor("Bob's info window", () -> infoWindow(map) != null);
		assertEquals("Bob", text(infoWindow(map), R.id.targetTitle));
		assertTrue(text(infoWindow(map), R.id.targetUpdateTime).length() > 0);
		assertEquals(30.2563, map.getMap().getCameraPosition().target.latitude, 1e-6);
		// Carl doesn't share, so he has an avatar but no marker.
		assertNull(marker(map, "Carl"));
		assertEquals(2, ((ViewGroup) vip.findViewById(R.id.vipList)).getChildCount());

		infoWindow(map).findViewById(R.id.routeBtn).performClick();
		waitFor("the taxi route", () -> text(vip.getWindow().getDecorView(), R.id.routeDetails).contains(text(R.string.taxi_cost)));
		install("com.google.android.apps.maps");
		vip.findViewById(R.id.mapsBtn).performClick();
		dialog().findViewById(R.id.positiveBtn2).performClick();
		assertEquals("http://maps.google.com/maps?saddr=" + HOME_LAT + "," + HOME_LON + "&daddr=30.2563,120.1639&dirflg=d", next().getDataString());

		// Carl doesn't share: nudge him, or call (he has no number)
		vipAvatar(vip, this.carl);
		Dialog carl = dialogWith(null, R.id.choice);
		// Carl's dialog offers call and nudge; call toasts invalid_tel as on the full map.
		assertEquals("Carl" + text(R.string.closed_share_vip_loc), text(carl, R.id.alertTitle));
		carl.findViewById(R.id.callMember).performClick();
		toasted(R.string.invalid_tel);
		vipAvatar(vip, this.carl);
		// The second tap's dialog is found by passing the first Carl dialog as after.
		dialogWith(carl, R.id.choice).findViewById(R.id.sendVibration).performClick();
		dialog().findViewById(R.id.etDConfirmBtn).performClick();
		waitFor("the nudge", () -> pushesTo(this.carl).size() == 1);
		assertEquals("Amy" + text(R.string.send_you_vibration), pushesTo(this.carl).get(0).getString("alert"));
		// Waits for the sent confirmation that follows the nudge.
		dialogWith(carl, R.id.bodyMessage);

		// then call Bob from his info window
		vipAvatar(vip, bob);
		// Waits until the window shows Bob, not one left from earlier.
		waitFor("Bob's info window", () -> infoWindow(map) != null && text(infoWindow(map), R.id.targetTitle).equals("Bob"));
		infoWindow(map).findViewById(R.id.callBtn).performClick();
		dialog().findViewById(R.id.tDConfirmBtn).performClick();
		assertEquals("tel:" + bobTel, next().getDataString());

		// Going back to the meet starts MainActivity and finishes the VIP screen.
		click(vip, R.id.btn_backtomeet);
		started(MainActivity.class);
		assertTrue(vip.isFinishing());
	}

	@Test
	public void vipMapNeedsMySharingAndGps() throws Exception {
		// Sharing and gps both off: first the closed alert, then after four seconds of looper time
		// the no_access_gps toast.
		MainVIP_Activity vip = openVipMap("N", false);
		waitFor("the closed alert", () -> text(R.string.share_vip_loc_closed_alert).equals(toast()));
		idle(4000);
		toasted(R.string.no_access_gps);
		click(vip, R.id.refreshAll);
		toasted(R.string.share_vip_loc_closed_alert);
		assertNull(marker(map, "Bob"));
	}

	// A refresh that can't reach the cloud keeps the VIPs shown: Carl's avatar still answers.
	@Test
	public void vipMapKeepsItsVipsWhenARefreshFails() throws Exception {
		MainVIP_Activity vip = openVipMap("Y", true);
		waitFor("Bob's info window", () -> infoWindow(map) != null);
		String host = cloudDown();
		try {
			click(vip, R.id.refreshAll);
			// A refresh that can't reach the cloud toasts unable_to_retrieve_vip_position.
			waitFor("the failed refresh", () -> text(R.string.unable_to_retrieve_vip_position).equals(toast()));
		} finally {
			System.setProperty("meeter.cloud.host", host);
		}
		vipAvatar(vip, this.carl);
		assertEquals("Carl" + text(R.string.closed_share_vip_loc), text(dialogWith(null, R.id.choice), R.id.alertTitle));
	}

	// Turning the phone: the old screen's clean-up drops the new one's fix, so a route waits for the next fix;
	// a failed fix then keeps my last position.
	@Test
	public void vipMapRoutesWaitForAFix() throws Exception {
		openVipMap("Y", true);
		waitFor("Bob's info window", () -> infoWindow(map) != null);
		// After recreate and 600 ms of looper time, the route request on the new screen toasts
		// positioning_network_error.
		vipScreen.recreate();
		idle(600);
		map = (MapView) vipScreen.get().findViewById(R.id.map);
		waitFor("Bob's info window", () -> infoWindow(map) != null);
		infoWindow(map).findViewById(R.id.routeBtn).performClick();
		toasted(R.string.positioning_network_error);

		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Clearing the last fix of both providers makes the next fix fail.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			shadowOf(manager).setLastKnownLocation(provider, null);
		}
		idle(30000);
		waitFor("Bob's info window", () -> infoWindow(map) != null);
		// After 30 seconds of looper time, centring on myself still lands on HOME_LAT.
		click(vipScreen.get(), R.id.selfRefresh);
		assertEquals(HOME_LAT, map.getMap().getCameraPosition().target.latitude, 1e-6);
	}

	@Test
	public void nudgeReceivedOnTheVipMap() throws Exception {
		openVipMap("Y", true);
		waitFor("the VIP map", () -> infoWindow(map) != null);
		// With vibration_noti on, the 400 push toasts its text and vibrates for 800 ms.
		app.getSharedPreferences("MEETER", 0).edit().putBoolean("vibration_noti", true).commit();
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

		// Bob's phone nudges me, the JPush client brings it here
		MapView_Dialog.sendPush(Servers.JPUSH_APP_KEY, Servers.JPUSH_MASTER_SECRET, "400", Arrays.asList("" + me), "Bob: hi");
		waitFor("the nudge", () -> "Bob: hi".equals(toast()));
		assertEquals(800, shadowOf(vibrator).getMilliseconds());
		assertTrue(shadowOf(vibrator).isVibrating());

		vibrator.cancel();
		app.getSharedPreferences("MEETER", 0).edit().putBoolean("vibration_noti", false).commit();
		// With it off, the 104 push shows no toast here and the later 400 push toasts without
		// vibrating.
		MainMap_Activity.sendPush(Servers.JPUSH_APP_KEY, Servers.JPUSH_MASTER_SECRET, "104", Arrays.asList("" + me), "Bob set off", 1, bob);
		MapView_Dialog.sendPush(Servers.JPUSH_APP_KEY, Servers.JPUSH_MASTER_SECRET, "400", Arrays.asList("" + me), "Bob: again");
		waitFor("the second nudge", () -> "Bob: again".equals(toast()));
		assertFalse(org.robolectric.shadows.ShadowToast.showedToast("Bob set off"));
		assertFalse(shadowOf(vibrator).isVibrating());
	}
}
