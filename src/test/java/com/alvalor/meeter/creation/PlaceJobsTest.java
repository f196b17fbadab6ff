package com.alvalor.meeter.creation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TabWidget;

import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MTAddrDao;
import com.alvalor.meeter.data.MTMeet;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import java.util.Objects;

import org.junit.Test;

// J22-J27: find the place of a new event and confirm it on the map.
public class PlaceJobsTest extends EventJobsBase {

	// J22: an empty search; suggestions in my city (Shanghai) and one picked; no result; the geocode fallback.
	@Test
	public void findDestination() throws Exception {
		home(user("Amy"));
		locate(31.2304, 121.4737);
		// A minute of looper time lets the periodic location request run.
		idle(60000); // the home page's next fix (its views are ready then)
		SearchPlace_Activity search = startEvent();
		click(search, R.id.btn_search);
		assertEquals(text(R.string.search_input_hint), toast());
		type(search, R.id.search_auto_text, "广场");
		ListView tips = (ListView) search.findViewById(R.id.searchPlacelist);
		// "广场" near Shanghai must give exactly two suggestions.
		waitFor("suggestions", () -> tips.getAdapter() != null && tips.getAdapter().getCount() == 2);
		type(search, R.id.search_auto_text, "港汇"); // the new suggestions replace the old
		waitFor("new suggestions", () -> tips.getAdapter().getCount() == 1);
		clickRow(tips, 0);
		DestinationConfirmation_Activity dest = go(DestinationConfirmation_Activity.class);
		waitFor("the place", () -> (text(dest, R.id.selectedPlace) + text(dest, R.id.selectedAddress)).equals("港汇恒隆广场虹桥路1号"));

		click(dest, R.id.btn_back);
		SearchPlace_Activity again = go(SearchPlace_Activity.class);
		shadowOf(again).setCurrentFocus(null); // no view holds the focus when it closes
		type(again, R.id.search_auto_text, "火星");
		click(again, R.id.btn_search);
		waitFor("no result", () -> text(R.string.no_result).equals(toast()));
		((android.widget.TextView) again.findViewById(R.id.search_auto_text)).setText("外滩");
		click(again, R.id.btn_search); // before the suggestions come
		DestinationConfirmation_Activity geocoded = go(DestinationConfirmation_Activity.class);
		waitFor("the place", () -> text(geocoded, R.id.selectedAddress).equals("上海市黄浦区中山东一路13号"));
		assertEquals("外滩", text(geocoded, R.id.selectedPlace));
	}

	// J23: my current location (none at first), a recent place (newest first) and a favourite.
	@Test
	public void historyFavouritesAndCurrentLocation() throws Exception {
		MTAddrDao addrs = new MTAddrDao(app);
		addrs.saveHistoryAddrDB(place("灵隐寺", 30.24086, 120.1013));
		addrs.saveHistoryAddrDB(place("外滩", 31.24025, 121.4904));
		addrs.saveAddrDB(place("复旦大学邯郸校区", 31.2975, 121.5033));
		home(user("Amy"));
		// "" because a toast is expected instead of a place.
		assertEquals("", pick(startEvent(), 0, 0, R.string.no_access_current_location));
		// Row 0 is the current location; the newest history entry (外滩, saved last) comes next.
		assertEquals("外滩", pick(go(SearchPlace_Activity.class), 0, 1, 0));
		assertEquals("复旦大学邯郸校区", pick(go(SearchPlace_Activity.class), 1, 1, 0));
		locate(30.2900, 120.2120);
		assertEquals("杭州东站", pick(go(SearchPlace_Activity.class), 0, 0, 0));
	}

	// A tab's row (0 = my current location), the place shown (once a toast is shown, if asked), and back.
	private String pick(SearchPlace_Activity search, int tab, int row, int toast) throws Exception {
		((TabWidget) search.findViewById(android.R.id.tabs)).getChildAt(tab).performClick();
		idle(0);
		ListView list = (ListView) search.findViewById(tab == 0 ? R.id.historyAddrlist : R.id.favoriteAddrlist);
		// History shows the current location plus two places; favourites show 2 rows.
		assertEquals(3 - tab, list.getAdapter().getCount());
		clickRow(list, row);
		DestinationConfirmation_Activity dest = go(DestinationConfirmation_Activity.class);
		// With a toast expected, only the toast is awaited; otherwise it waits for a place other
		// than the current-position placeholder.
		waitFor("the place", () -> toast != 0 ? text(toast).equals(toast())
				: !text(dest, R.id.selectedPlace).isEmpty() && !text(dest, R.id.selectedPlace).equals(text(R.string.current_position)));
		String place = toast == 0 ? text(dest, R.id.selectedPlace) : "";
		click(dest, R.id.btn_back);
		return place;
	}

	// J24: the first candidate dragged onto another place and tapped; tap the second candidate, drag it a little
	// (onto the building there), then far off (a chosen position).
	@Test
	public void confirmOrMoveThePoint() throws Exception {
		DestinationConfirmation_Activity dest = candidates("广场");
		MapView map = (MapView) dest.findViewById(R.id.map);
		Marker first = marker(map, "武林广场"), second = marker(map, "2. 西湖文化广场");
		drag(map, first, new LatLng(30.2563, 120.1639));
		waitFor("the other place", () -> text(dest, R.id.selectedPlace).equals("湖滨银泰in77"));
		touch(map, first, 0, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		assertEquals("湖滨银泰in77延安路258号", text(dest, R.id.selectedPlace) + text(dest, R.id.selectedAddress));
		// pixel() measures from the camera target, so the second marker is touched only after the
		// camera is back near it.
		map.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(30.275, 120.165), 14)); // back to the candidates
		touch(map, second, 0, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		assertEquals("2. 西湖文化广场", text(dest, R.id.selectedPlace));
		assertEquals("2. 西湖文化广场", text(map.getChildAt(0), R.id.targetTitle));
		drag(map, second, new LatLng(30.27889, 120.1668));
		waitFor("the building", () -> (text(dest, R.id.selectedPlace) + text(dest, R.id.selectedAddress)).equals("西湖文化广场中山北路581号"));
		drag(map, second, new LatLng(30.26, 120.21));
		waitFor("a chosen position", () -> text(dest, R.id.selectedPlace).equals(text(R.string.customer_position)));
		assertEquals("解放东路18号", text(dest, R.id.selectedAddress));
		click(dest, R.id.continueCreation);
		EventCreation_Activity create = form();
		assertEquals(text(R.string.customer_position), text(create, R.id.destinationAddress));
		// 30.26 is checked with a tolerance of 0.0001.
		assertEquals(30.26, create.getIntent().getDoubleExtra("latList", 0), 0.0001);
	}

	// J25: a numbered candidate becomes a favourite, shows as one when tapped again, and stops being one.
	@Test
	public void addAndRemoveFavourite() throws Exception {
		DestinationConfirmation_Activity dest = candidates("广场");
		MapView map = (MapView) dest.findViewById(R.id.map);
		Marker second = marker(map, "2. 西湖文化广场");
		touch(map, second, 0, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		MTAddrDao addrs = new MTAddrDao(app);
		click(dest, R.id.addToFavorite);
		waitFor("added", () -> text(dest, R.id.add_fav_addr).equals(text(R.string.addr_added)));
		assertEquals("西湖文化广场 中山北路581号", addrs.findAllAddresses().get(0).getPlace() + " " + addrs.findAllAddresses().get(0).getAddress());
		touch(map, second, 0, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		assertEquals(text(R.string.addr_added), text(dest, R.id.add_fav_addr));
		click(dest, R.id.addToFavorite);
		waitFor("removed", () -> text(dest, R.id.add_fav_addr).equals(text(R.string.add_to_fav_addr)));
		assertEquals(0, addrs.findAllAddresses().size());
	}

	// J26: no position yet; my own position marker tapped; then taxi (the info window's button) and bus; another
	// map's navigation.
	@Test
	public void routeToThePlace() throws Exception {
		DestinationConfirmation_Activity dest = candidates("武林");
		click(dest, R.id.searchRoute);
		assertEquals(text(R.string.positioning_network_error), toast());
		locate(30.2909, 120.2126);
		idle(60000); // the next fix
		MapView map = (MapView) dest.findViewById(R.id.map);
		CameraPosition camera = map.getMap().getCameraPosition();
		// Centres the camera on the own position, so its untitled marker gets a screen position
		// under the touch.
		map.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(30.2909, 120.2126), camera.zoom));
		touch(map, marker(map, null), 0, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		map.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(camera.target, camera.zoom));
		touch(map, map.getMap().getMapScreenMarkers().get(0), 0, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		map.getChildAt(0).findViewById(R.id.routeBtn).performClick();
		waitFor("a taxi route", () -> text(dest, R.id.routeDetails).contains(text(R.string.taxi_cost)));
		click(dest, R.id.busBtn);
		waitFor("a bus", () -> text(dest, R.id.routeDetails).contains("杭州东站"));
		click(dest, R.id.mapsBtn);
		answer(R.id.positiveBtn1);
		assertEquals("https://wap.amap.com/", nextStarted().getDataString()); // AMap is not installed: its download page
		install("com.google.android.apps.maps");
		click(dest, R.id.mapsBtn);
		answer(R.id.positiveBtn2);
		// saddr is the own position as lat,lon; daddr is the place's "120.16386,30.27156" turned
		// into lat,lon.
		assertEquals("http://maps.google.com/maps?saddr=30.2909,120.2126&daddr=30.27156,120.16386&dirflg=d", nextStarted().getDataString());
	}

	// J24/J26 at my current location: the place's marker tapped, AMap's navigation, the marker dragged off my own
	// position marker, which is tapped then.
	@Test
	public void currentLocationOnTheMap() throws Exception {
		home(user("Amy"));
		locate(30.2437, 120.1827);
		SearchPlace_Activity search = startEvent();
		((TabWidget) search.findViewById(android.R.id.tabs)).getChildAt(0).performClick();
		clickRow((ListView) search.findViewById(R.id.historyAddrlist), 0);
		DestinationConfirmation_Activity dest = go(DestinationConfirmation_Activity.class);
		waitFor("the place", () -> text(dest, R.id.selectedPlace).equals("杭州站"));
		MapView map = (MapView) dest.findViewById(R.id.map);
		Marker place = marker(map, "杭州站");
		touch(map, place, 0, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		assertEquals("杭州站浙江省杭州市上城区环城东路1号", text(map.getChildAt(0), R.id.targetTitle) + text(map.getChildAt(0), R.id.targetAddr));
		click(dest, R.id.mapsBtn);
		answer(R.id.positiveBtn1);
		assertEquals("https://wap.amap.com/", nextStarted().getDataString());
		drag(map, place, new LatLng(30.26, 120.21));
		waitFor("a chosen position", () -> text(dest, R.id.selectedPlace).equals(text(R.string.customer_position)));
		assertEquals("解放东路18号", text(dest, R.id.selectedAddress));
		touch(map, marker(map, null), 0, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
	}

	// J27: the place joins the history of 20 (the oldest leaves) and goes on to the event form with a snapshot.
	@Test
	public void continueWithSnapshotAndHistory() throws Exception {
		MTAddrDao addrs = new MTAddrDao(app);
		for (int i = 0; i < 20; i++) {
			// Twenty places fill the history.
			addrs.saveHistoryAddrDB(place("place" + i, 30.2, 120.1));
		}
		click(candidates("武林"), R.id.continueCreation);
		EventCreation_Activity create = form();
		// The 21st place pushes out place0, so the count stays 20, place1 comes first and the new
		// place is at index 19.
		assertEquals(20, addrs.getHistoryAddrCount());
		assertEquals("place1", addrs.findAllHistoryAddresses().get(0).getPlace());
		assertEquals("武林广场", addrs.findAllHistoryAddresses().get(19).getPlace());
		assertEquals("武林广场 体育场路1号", text(create, R.id.destinationAddress) + " " + text(create, R.id.destinationSubAddress));
		assertEquals(120.16386, create.getIntent().getDoubleExtra("lonList", 0), 0.000001);
		assertTrue(create.getIntent().getByteArrayExtra("mapScreenShot").length > 0);
	}

	// J27 with no snapshot from the map: the event form opens all the same.
	@Test
	public void continueWithoutSnapshot() throws Exception {
		// Calls the snapshot callback directly with no image.
		candidates("武林").onMapScreenShot(null);
		assertEquals("武林广场", text(form(), R.id.destinationAddress));
	}

	private DestinationConfirmation_Activity candidates(String keyword) throws Exception {
		home(user("Amy"));
		SearchPlace_Activity search = startEvent();
		type(search, R.id.search_auto_text, keyword);
		ListView tips = (ListView) search.findViewById(R.id.searchPlacelist);
		waitFor("suggestions", () -> tips.getAdapter() != null && tips.getAdapter().getCount() > 0);
		click(search, R.id.btn_search);
		DestinationConfirmation_Activity dest = go(DestinationConfirmation_Activity.class);
		waitFor("the map", () -> !text(dest, R.id.selectedPlace).isEmpty());
		return dest;
	}

	// The (last) marker with this title.
	private static Marker marker(MapView map, String title) {
		Marker found = null;
		for (Marker marker : map.getMap().getMapScreenMarkers()) {
			// The last match wins. A null title matches untitled markers; null is returned when
			// nothing matches.
			found = Objects.equals(title, marker.getTitle()) ? marker : found;
		}
		return found;
	}

	private static MTMeet place(String name, double lat, double lon) {
		MTMeet place = new MTMeet();
		place.setPlace(name);
		place.setAddress(name + " road");
		// The location is stored as "lon,lat".
		place.setLocation(lon + "," + lat);
		return place;
	}

	// A press on the marker held for the long-press time and moved, then moved on to the target and released.
	private static void drag(MapView map, Marker marker, LatLng target) {
		// The press is held past the long-press timeout and already moves 20 px, so the map starts
		// a drag.
		touch(map, marker, ViewConfiguration.getLongPressTimeout() + 100, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE);
		float[] to = pixel(map, target);
		// Hold 0: these moves carry no shift, and they keep the down time of the press above.
		touch(map, to[0], to[1], 0, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
	}

	// Touches on the marker's icon (anchored at the point as the AMap stand-in draws it).
	private static void touch(MapView map, Marker marker, long hold, int... actions) {
		float[] at = pixel(map, marker.getPosition());
		Drawable icon = marker.getIcons().get(0).getDrawable(map.getContext());
		int w = icon.getIntrinsicWidth(), h = icon.getIntrinsicHeight();
		// The icon's top-left is the point minus the anchor share of its size, rounded; the touch
		// lands at the icon's centre. Example: x 500, w 40, anchor 0.5 gives left 480 and touch
		// 500.
		touch(map, Math.round(at[0] - w * marker.getAnchorU()) + w / 2f, Math.round(at[1] - h * marker.getAnchorV()) + h / 2f, hold, actions);
	}

	private static long down;

	private static void touch(MapView map, float x, float y, long hold, int... actions) {
		for (int i = 0; i < actions.length; i++) {
			// Only DOWN resets the time, so a drag split over two calls stays one gesture.
			down = actions[i] == MotionEvent.ACTION_DOWN ? SystemClock.uptimeMillis() : down;
			// Later events are timed at down + hold and, when held, shifted 20 px right, so a held
			// press also moves.
			map.dispatchTouchEvent(MotionEvent.obtain(down, down + (i > 0 ? hold : 0), actions[i], x + (i > 0 && hold > 0 ? 20 : 0), y, 0));
		}
		idle(0);
	}

	// Where the AMap stand-in draws a point: Web Mercator with 256-dp tiles, around the camera's target.
	private static float[] pixel(MapView map, LatLng point) {
		CameraPosition camera = map.getMap().getCameraPosition();
		// World width in pixels. Example: density 1 at zoom 14 gives 256 × 16384 = 4 194 304.
		double size = 256 * map.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom), x = 0, y = 0;
		// The point is added and the target subtracted, leaving the point's offset from the camera
		// target.
		for (LatLng p : new LatLng[] {point, camera.target}) {
			double sin = Math.sin(Math.toRadians(p.latitude)), sign = p == point ? 1 : -1;
			x += sign * (p.longitude + 180) / 360 * size;
			// Mercator y = ln((1 + sin) / (1 − sin)) / 4π × size. It is subtracted because screen
			// y grows downward.
			y -= sign * Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI) * size;
		}
		// The offset is measured from the view's centre, where the target is drawn.
		return new float[] {(float) (x + map.getWidth() / 2.0), (float) (y + map.getHeight() / 2.0)};
	}
}
