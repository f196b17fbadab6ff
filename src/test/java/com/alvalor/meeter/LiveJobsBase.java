package com.alvalor.meeter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;

import com.alvalor.meeter.util.LoginModel;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

// Helpers for the home page and map jobs: device location, meets written as the app writes them, the pages.
public abstract class LiveJobsBase extends MeeterTestBase {

	// 武林广场 is the meeting point, 杭州东站 (about 5 km away) is where I am
	static final double DEST_LAT = 30.271560, DEST_LON = 120.163860, HOME_LAT = 30.290851, HOME_LON = 120.212600;
	static final String DEST_ADDR = "浙江省杭州市拱墅区体育场路1号", PIN = "pin123";

	/**
	 * Runs before every test, so each one starts with both providers on and a fix at home. A test
	 * that needs another position calls locate again.
	 */
	@Before
	public void atHome() {
		locate(HOME_LAT, HOME_LON);
	}

	// The device's last fix, from gps and network (both on).
	protected void locate(double lat, double lon) {
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Both providers get the same fix, so the app sees the same position whichever one it
		// reads.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location fix = new Location(provider);
			fix.setLatitude(lat);
			fix.setLongitude(lon);
			fix.setTime(System.currentTimeMillis());
			shadowOf(manager).setProviderEnabled(provider, true);
			shadowOf(manager).setLastKnownLocation(provider, fix);
		}
	}

	// A meet at 武林广场 created as EventCreation_Activity writes it, in each member's MeetList.
	protected static int meet(String topic, long start, int organizer, String members, String status, String... extra)
			throws Exception {
		// _location is longitude first, then latitude, e.g. "120.16386,30.27156".
		JSONObject row = new JSONObject().put("_name", topic).put("_location", DEST_LON + "," + DEST_LAT)
				.put("_address", DEST_ADDR).put("Place", "武林广场").put("Organizer", organizer)
				.put("StartTime", String.valueOf(start)).put("EndTime", "0").put("MemberList", members)
				.put("PendingList", "").put("RefuseList", "").put("LateList", "").put("ActivityRemind", "")
				.put("TakeoffRemind", "").put("Important", "N").put("IsPublic", "N").put("Brief", "")
				.put("CloseTime", "0").put("MemberStatus", status).put("Status", 0);
		// extra holds key/value pairs that override or add columns. An odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < extra.length; i += 2) {
			row.put(extra[i], extra[i + 1]);
		}
		int id = LoginModel.createCloudMeet(row);
		// members is a comma list of user ids, and each must parse as an int. The new id is
		// appended to that member's MeetList: "" becomes "15", "12" becomes "12,15".
		for (String member : members.split(",")) {
			String list = cloudRow(Integer.parseInt(member)).optString("MeetList");
			user(Integer.parseInt(member), "MeetList", list.isEmpty() ? "" + id : list + "," + id);
		}
		return id;
	}

	protected static int person(String account, String name, String... keyValues) throws Exception {
		// The name is added after the caller's pairs, e.g. {"ShareLoc","Y"} becomes
		// {"ShareLoc","Y","NickName","Amy"}. Every account gets PIN.
		String[] row = Arrays.copyOf(keyValues, keyValues.length + 2);
		row[keyValues.length] = "NickName";
		row[keyValues.length + 1] = name;
		return cloudUser(account, PIN, row);
	}

	/**
	 * Only the given columns of row id are sent. Pairs as in meet, and the cloud must answer
	 * "success".
	 */
	protected static void user(int id, String... keyValues) throws Exception {
		JSONObject row = new JSONObject().put("_id", id);
		for (int i = 0; i < keyValues.length; i += 2) {
			row.put(keyValues[i], keyValues[i + 1]);
		}
		assertEquals("success", LoginModel.updateUserCloudData(row));
	}

	protected String mine; // my account

	// Me, Amy, on a new account.
	protected int amy(String... keyValues) throws Exception {
		// Sets mine, so amy must run before home() signs in.
		return person(mine = newMobile(), "Amy", keyValues);
	}

	// Signs me in and waits until the home pager shows its first page.
	protected MainActivity home() throws Exception {
		final MainActivity main = signIn(mine, PIN);
		waitFor("the home page", () -> {
			// The page's view can still be null while the pager builds it.
			View root = page(main, -1) == null ? null : page(main, -1).getView();
			return root != null && (text(root, R.id.topic).length() > 0
					|| ((ImageView) root.findViewById(R.id.statusController)).getDrawable() != null);
		});
		return main;
	}

	// The home page of a meet (-1: the first one).
	protected static MainMap_Activity page(MainActivity main, int meetId) {
		// Any negative meetId matches the first page found. Returns null when no page matches.
		for (MainMap_Activity page : all(MainMap_Activity.class, main.getSupportFragmentManager())) {
			if (meetId < 0 || page.getMeetID() == meetId) {
				return page;
			}
		}
		return null;
	}

	// The fragments of a class, nested ones too.
	protected static <T> List<T> all(Class<T> cls, FragmentManager fm) {
		List<T> found = new ArrayList<T>();
		// A null fragment list counts as none, and null entries are skipped.
		for (Fragment f : fm.getFragments() == null ? new ArrayList<Fragment>() : fm.getFragments()) {
			if (f != null) {
				// A matching fragment's own children are not searched; only non-matching ones are
				// descended into.
				found.addAll(cls.isInstance(f) ? Arrays.asList(cls.cast(f)) : all(cls, f.getChildFragmentManager()));
			}
		}
		return found;
	}

	protected static int icon(View root, int id) {
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	protected static Dialog dialog() {
		// The most recent dialog, which may already be dismissed.
		return ShadowDialog.getLatestDialog();
	}

	protected static String text(Dialog dialog, int id) {
		return text(dialog.getWindow().getDecorView(), id);
	}

	protected void toasted(int text) {
		assertEquals(text(text), toast());
	}

	protected Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	// The next screen started is of the class.
	protected Intent started(Class<?> cls) {
		Intent intent = next();
		// Throws if nothing was started. Either way the intent is taken off the queue.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	// Waits for the next dialog (after the given one) that holds the view.
	protected static Dialog dialogWith(final Dialog after, final int viewId) throws Exception {
		// after is compared by identity, and null accepts any dialog with the view.
		waitFor("a dialog", () -> dialog() != null && dialog() != after && dialog().findViewById(viewId) != null);
		return dialog();
	}

	protected static Marker marker(MapView map, String titleStart) {
		for (Marker marker : map.getMap().getMapScreenMarkers()) {
			// The first marker whose title starts with the prefix. Markers without a title are
			// skipped.
			if (marker.getTitle() != null && marker.getTitle().startsWith(titleStart)) {
				return marker;
			}
		}
		return null;
	}

	// The info window the map shows (its last child).
	protected static View infoWindow(MapView map) {
		return map.getChildCount() == 0 ? null : map.getChildAt(map.getChildCount() - 1);
	}

	// Like waitFor, but lets five seconds of the main looper's time pass at each step (for the minute timers).
	protected static void waitLong(String what, Callable<Boolean> condition) throws Exception {
		// The 30 s limit is wall-clock time. Each step moves the looper on 5 s, and the short
		// sleep lets background threads run.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			idle(5000);
			Thread.sleep(20);
		}
	}
}
