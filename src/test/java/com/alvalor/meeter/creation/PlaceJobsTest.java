package com.alvalor.meeter.creation;

import static org.junit.Assert.*;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MTAddrDao;
import com.alvalor.meeter.data.MTMeet;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import org.junit.Test;

// J22-J27: find the place of a new event and confirm it on the map.
public class PlaceJobsTest extends EventJobsBase {

	// J22: suggestions in my city, a picked suggestion, the geocode fallback, no result and an empty search.
	@Test
	public void findDestination() throws Exception {
		locate(31.2304, 121.4737);
		home(user("Amy"));
		SearchPlace_Activity search = startEvent();
		assertEquals("上海市", sp("selfCity"));
		click(search, R.id.btn_search);
		assertEquals(text(R.string.search_input_hint), toast());

		type(search, "广场");
		final ListView tips = (ListView) search.findViewById(R.id.searchPlacelist);
		waitFor("suggestions", () -> tips.getAdapter() != null && tips.getAdapter().getCount() == 2);
		assertEquals("港汇恒隆广场", ((MTMeet) tips.getAdapter().getItem(1)).getPlace());
		clickRow(tips, 1);
		DestinationConfirmation_Activity dest = go(DestinationConfirmation_Activity.class);
		waitFor("the place", () -> text(dest, R.id.selectedPlace).equals("港汇恒隆广场"));
		assertEquals("虹桥路1号", text(dest, R.id.selectedAddress));

		click(dest, R.id.btn_back);
		search = go(SearchPlace_Activity.class);
		type(search, "火星");
		click(search, R.id.btn_search);
		waitFor("no result", () -> text(R.string.no_result).equals(toast()));
		type(search, "外滩");
		click(search, R.id.btn_search); // before the suggestions come: geocoded
		DestinationConfirmation_Activity geocoded = go(DestinationConfirmation_Activity.class);
		waitFor("the place", () -> text(geocoded, R.id.selectedPlace).equals("外滩"));
		assertEquals("上海市黄浦区中山东一路13号", text(geocoded, R.id.selectedAddress));
	}

	// J23: my recent and favourite places (newest first) and my current location, once without a fix.
	@Test
	public void historyFavouritesAndCurrentLocation() throws Exception {
		MTAddrDao addrs = new MTAddrDao(app);
		addrs.saveHistoryAddrDB(place("灵隐寺", "法云弄1号", 30.240860, 120.101300));
		addrs.saveHistoryAddrDB(place("外滩", "中山东一路13号", 31.240250, 121.490400));
		addrs.saveAddrDB(place("复旦大学邯郸校区", "邯郸路220号", 31.297500, 121.503300));
		home(user("Amy"));
		SearchPlace_Activity search = startEvent();
		ListView history = (ListView) search.findViewById(R.id.historyAddrlist);
		assertEquals(3, history.getAdapter().getCount());
		clickRow(history, 0);
		DestinationConfirmation_Activity here = go(DestinationConfirmation_Activity.class);
		waitFor("no fix", () -> text(R.string.no_access_current_location).equals(toast()));

		click(here, R.id.btn_back);
		search = go(SearchPlace_Activity.class);
		history = (ListView) search.findViewById(R.id.historyAddrlist);
		clickRow(history, 1);
		DestinationConfirmation_Activity recent = go(DestinationConfirmation_Activity.class);
		waitFor("the place", () -> text(recent, R.id.selectedPlace).equals("外滩"));

		click(recent, R.id.btn_back);
		search = go(SearchPlace_Activity.class);
		((TabWidget) search.findViewById(android.R.id.tabs)).getChildAt(1).performClick();
		idle(0);
		clickRow((ListView) search.findViewById(R.id.favoriteAddrlist), 1);
		DestinationConfirmation_Activity favourite = go(DestinationConfirmation_Activity.class);
		waitFor("the place", () -> text(favourite, R.id.selectedPlace).equals("复旦大学邯郸校区"));

		locate(30.2900, 120.2120);
		click(favourite, R.id.btn_back);
		search = go(SearchPlace_Activity.class);
		clickRow((ListView) search.findViewById(R.id.historyAddrlist), 0);
		DestinationConfirmation_Activity located = go(DestinationConfirmation_Activity.class);
		waitFor("my position", () -> text(located, R.id.selectedPlace).equals("杭州东站"));
	}

	// J24: tap the second candidate, drag it a little (the building there) and far off (a chosen position).
	@Test
	public void confirmOrMoveThePoint() throws Exception {
		locate(30.2716, 120.1639);
		DestinationConfirmation_Activity dest = candidates("广场");
		MapView map = (MapView) dest.findViewById(R.id.map);
		Marker second = marker(map, "2. 西湖文化广场");
		touch(map, second, 0, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		assertEquals("2. 西湖文化广场", text(dest, R.id.selectedPlace));
		assertEquals("2. 西湖文化广场", text(map.getChildAt(0).findViewById(R.id.targetTitle)));

		drag(map, second, new LatLng(30.278890, 120.166800));
		waitFor("the building", () -> text(dest, R.id.selectedPlace).equals("西湖文化广场"));
		assertEquals("中山北路581号", text(dest, R.id.selectedAddress));
		drag(map, second, new LatLng(30.260000, 120.210000));
		waitFor("a chosen position", () -> text(dest, R.id.selectedPlace).equals(text(R.string.customer_position)));
		assertEquals("解放东路18号", text(dest, R.id.selectedAddress));

		click(dest, R.id.continueCreation);
		EventCreation_Activity create = go(EventCreation_Activity.class);
		assertEquals(text(R.string.customer_position), text(create, R.id.destinationAddress));
		assertEquals(30.26, create.getIntent().getDoubleExtra("latList", 0), 0.0001);
	}

	// J25: the place becomes a favourite and stops being one.
	@Test
	public void addAndRemoveFavourite() throws Exception {
		DestinationConfirmation_Activity dest = candidates("武林");
		MTAddrDao addrs = new MTAddrDao(app);
		assertEquals(text(R.string.add_to_fav_addr), text(dest, R.id.add_fav_addr));
		click(dest, R.id.addToFavorite);
		waitFor("added", () -> text(dest, R.id.add_fav_addr).equals(text(R.string.addr_added)));
		assertEquals("体育场路1号", addrs.findAllAddresses().get(0).getAddress());
		click(dest, R.id.addToFavorite);
		waitFor("removed", () -> text(dest, R.id.add_fav_addr).equals(text(R.string.add_to_fav_addr)));
		assertEquals(0, addrs.findAllAddresses().size());
	}

	// J26: taxi (from the info window), walk and bus routes, another map's navigation; once without my position.
	@Test
	public void routeToThePlace() throws Exception {
		DestinationConfirmation_Activity dest = candidates("武林");
		TextView details = (TextView) dest.findViewById(R.id.routeDetails);
		click(dest, R.id.searchRoute);
		assertEquals(text(R.string.positioning_network_error), toast());

		locate(30.2909, 120.2126);
		idle(60000); // the next fix
		MapView map = (MapView) dest.findViewById(R.id.map);
		touch(map, marker(map, "武林广场"), 0, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		map.getChildAt(0).findViewById(R.id.routeBtn).performClick();
		waitFor("a taxi route", () -> details.getText().toString().contains(text(R.string.taxi_cost)));
		click(dest, R.id.walkBtn);
		waitFor("a walk", () -> !details.getText().toString().contains(text(R.string.taxi_cost)));
		click(dest, R.id.busBtn);
		waitFor("a bus", () -> details.getText().toString().contains("杭州东站"));
		click(dest, R.id.mapsBtn);
		clickIn(dialog(), R.id.positiveBtn1);
		assertEquals("https://wap.amap.com/", nextStarted().getDataString()); // AMap is not installed: its download page
		assertEquals("market://details?id=com.autonavi.minimap", nextStarted().getDataString());
	}

	// J27: the place goes to the 20-place history (the oldest leaves) and on to the event form with its snapshot.
	@Test
	public void continueWithSnapshotAndHistory() throws Exception {
		MTAddrDao addrs = new MTAddrDao(app);
		for (int i = 0; i < 20; i++) {
			addrs.saveHistoryAddrDB(place("place" + i, "road " + i, 30.2, 120.1));
		}
		DestinationConfirmation_Activity dest = candidates("武林");
		click(dest, R.id.continueCreation);
		EventCreation_Activity create = go(EventCreation_Activity.class);
		assertEquals(20, addrs.getHistoryAddrCount());
		assertEquals("place1", addrs.findAllHistoryAddresses().get(0).getPlace());
		assertNotEquals(100000009, addrs.searchHistoryAddrDB("武林广场"));
		assertEquals("武林广场", text(create, R.id.destinationAddress));
		assertEquals("体育场路1号", text(create, R.id.destinationSubAddress));
		assertEquals(120.16386, create.getIntent().getDoubleExtra("lonList", 0), 0.000001);
		assertTrue(create.getIntent().getByteArrayExtra("mapScreenShot").length > 0);
	}

	// Home, "+" > Start event, a search with its suggestions, the candidates on the map.
	private DestinationConfirmation_Activity candidates(String keyword) throws Exception {
		home(user("Amy"));
		SearchPlace_Activity search = startEvent();
		type(search, keyword);
		final ListView tips = (ListView) search.findViewById(R.id.searchPlacelist);
		waitFor("suggestions", () -> tips.getAdapter() != null && tips.getAdapter().getCount() > 0);
		click(search, R.id.btn_search);
		DestinationConfirmation_Activity dest = go(DestinationConfirmation_Activity.class);
		waitFor("the map", () -> ((TextView) dest.findViewById(R.id.selectedPlace)).length() > 0);
		return dest;
	}

	private static Marker marker(MapView map, String title) {
		for (Marker marker : map.getMap().getMapScreenMarkers()) {
			if (title.equals(marker.getTitle())) {
				return marker;
			}
		}
		throw new AssertionError("no marker " + title);
	}

	// A press on the marker's icon, held for the long-press time and moved to the target, as a drag is.
	private static void drag(MapView map, Marker marker, LatLng target) {
		touch(map, marker, ViewConfiguration.getLongPressTimeout() + 100, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE);
		float[] to = pixel(map, target);
		touch(map, to[0], to[1], 0, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
	}

	private static void touch(MapView map, Marker marker, long hold, int... actions) {
		float[] at = pixel(map, marker.getPosition());
		Drawable icon = marker.getIcons().get(0).getDrawable(map.getContext());
		int w = icon.getIntrinsicWidth(), h = icon.getIntrinsicHeight();
		touch(map, Math.round(at[0] - w * marker.getAnchorU()) + w / 2f, Math.round(at[1] - h * marker.getAnchorV()) + h / 2f, hold, actions);
	}

	private static long down;

	private static void touch(MapView map, float x, float y, long hold, int... actions) {
		for (int i = 0; i < actions.length; i++) {
			long now = SystemClock.uptimeMillis();
			if (actions[i] == MotionEvent.ACTION_DOWN) {
				down = now;
			}
			float dx = actions[i] == MotionEvent.ACTION_MOVE && i > 0 && hold > 0 ? 20 : 0;
			map.dispatchTouchEvent(MotionEvent.obtain(down, now + (i > 0 ? hold : 0), actions[i], x + dx, y, 0));
		}
		idle(0);
	}

	// Where the AMap stand-in puts a point on its view: Web Mercator with 256-dp tiles around the camera.
	private static float[] pixel(MapView map, LatLng point) {
		CameraPosition camera = map.getMap().getCameraPosition();
		double size = 256 * map.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
		double[] p = mercator(point, size), c = mercator(camera.target, size);
		return new float[] {(float) (p[0] - c[0] + map.getWidth() / 2.0), (float) (p[1] - c[1] + map.getHeight() / 2.0)};
	}

	private static double[] mercator(LatLng point, double size) {
		double sin = Math.sin(Math.toRadians(point.latitude));
		return new double[] {(point.longitude + 180) / 360 * size, (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size};
	}

	private static String text(android.view.View view) {
		return ((TextView) view).getText().toString();
	}

	private static MTMeet place(String name, String address, double lat, double lon) {
		MTMeet place = new MTMeet();
		place.setPlace(name);
		place.setAddress(address);
		place.setLocation(lon + "," + lat);
		return place;
	}

	private static void type(SearchPlace_Activity search, String text) {
		((TextView) search.findViewById(R.id.search_auto_text)).setText(text);
	}
}
