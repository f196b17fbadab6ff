/*
 * Covers the favourite places page, menu page 2, and the rename screen. openAddresses signs in by
 * writing the saved login preferences and going through the launch screen. It keeps the
 * MainActivity controller so tests can pause and resume it, and stores either none or two
 * favourites in the local address table. On a list row, swipe item 1 starts an event at that place
 * straight away. Swipe item 0 opens a dialog whose buttons start an event, rename, remove or
 * dismiss. Starting an event finishes the main screen, and every check reads the table as well as
 * the list.
 */
package com.alvalor.meeter.menufragment;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.alvalor.meeter.MainActivity;
import com.alvalor.meeter.R;
import com.alvalor.meeter.creation.DestinationConfirmation_Activity;
import com.alvalor.meeter.data.MTAddrDao;
import com.alvalor.meeter.data.MTMeet;
import com.alvalor.meeter.launch.Launch_Controller;
import com.alvalor.meeter.menudetails.EditAddr;
import com.alvalor.meeter.util.EncryptionUtil;
import com.alvalor.meeter.util.LoginModel;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

// J52 favourite places: list, start an event from one, remove; J53 rename a favourite.
public class AddressesTest extends MenuTestBase {

	private ActivityController<MainActivity> main;
	private MTAddrDao favourites;

	// Signs in with two favourite places (or none) and opens "My addresses"; keeps the main screen's controller.
	private SwipeMenuListView openAddresses(boolean places) throws Exception {
		String mobile = newMobile();
		cloudUser(mobile, "secret1");
		// Saved login data stands in for typing the credentials. The launch screen reads it and
		// starts the main screen, whose intent nextStarted then returns.
		LoginModel.saveSharedPreference(app, mobile, EncryptionUtil.getMPassword("secret1"), 7, "LOGIN_CONFIRMED", 0);
		Robolectric.buildActivity(Launch_Controller.class).setup();
		main = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup();
		favourites = new MTAddrDao(app);
		// The favourites are stored after the main screen is set up but before the addresses page
		// is opened, so that page's first load shows them.
		if (places) {
			// The location string is longitude first, then latitude.
			favourites.saveAddrDB(place("武林广场", "浙江省杭州市拱墅区体育场路1号", "120.16386,30.27156"));
			favourites.saveAddrDB(place("外滩", "上海市黄浦区中山东一路13号", "121.4904,31.24025"));
		}
		return (SwipeMenuListView) menu(main.get(), 2).getView().findViewById(R.id.addressesList);
	}

	private static MTMeet place(String name, String address, String lonLat) {
		// A favourite is stored as an MTMeet that has only a place, an address and a location.
		MTMeet place = new MTMeet();
		place.setPlace(name);
		place.setAddress(address);
		place.setLocation(lonLat);
		return place;
	}

	private static String shown(SwipeMenuListView list, int position) {
		// Passing no recycled view makes the adapter build a fresh row, which is then read.
		return text(list.getAdapter().getView(position, null, list), R.id.favAddr);
	}

	/**
	 * The stored "lon,lat" comes out split. For "121.4904,31.24025", latList is 31.24025 and
	 * lonList is 121.4904, compared within 1e-6.
	 */
	private Intent assertOpensPlace(String name, double lat, double lon) throws Exception {
		Intent intent = nextStarted();
		assertEquals(DestinationConfirmation_Activity.class.getName(), intent.getComponent().getClassName());
		assertEquals(name, intent.getStringExtra("titleList"));
		assertEquals(lat, intent.getDoubleExtra("latList", 0), 1e-6);
		assertEquals(lon, intent.getDoubleExtra("lonList", 0), 1e-6);
		assertTrue(intent.hasExtra("MyAddresses"));
		assertTrue(main.get().isFinishing());
		return intent;
	}

	@Test
	public void favouritesStartEventsAndAreRemoved() throws Exception {
		SwipeMenuListView list = openAddresses(true);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("武林广场", shown(list, 0));
		assertEquals("外滩", shown(list, 1));

		row(list, 1);
		DestinationConfirmation_Activity place = start(DestinationConfirmation_Activity.class,
				assertOpensPlace("外滩", 31.24025, 121.4904));
		// The destination screen shows the favourite's name in its action bar.
		assertEquals("外滩", text(place.getActionBar().getCustomView(), R.id.searchResultPlace));
		list.clickMenuItem(0, 1);
		assertOpensPlace("武林广场", 30.27156, 120.16386);
		list.clickMenuItem(1, 0);
		// positiveBtn1 starts an event at the row's place, here the second favourite.
		dialogClick(R.id.positiveBtn1);
		assertOpensPlace("外滩", 31.24025, 121.4904);

		list.clickMenuItem(0, 0);
		// Dismissing the dialog keeps both favourites.
		dialogClick(R.id.dismissBtn);
		assertEquals(2, favourites.findAllAddresses().size());
		list.clickMenuItem(0, 0);
		// negativeBtn2 removes the favourite from both the table and the list.
		dialogClick(R.id.negativeBtn2);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("外滩", shown(list, 0));
		assertEquals(100000009, favourites.searchAddrDB("武林广场"));
		list.clickMenuItem(0, 0);
		dialogClick(R.id.negativeBtn2);
		assertTrue(favourites.findAllAddresses().isEmpty());
		View view = main.get().findViewById(R.id.beginnerView);
		// With no favourites left, the beginner view replaces the list.
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(View.GONE, list.getVisibility());
	}

	// None at first; a favourite added elsewhere shows when the list comes back.
	@Test
	public void firstFavouriteShowsOnResume() throws Exception {
		SwipeMenuListView list = openAddresses(false);
		assertEquals(View.GONE, list.getVisibility());
		// Saved while the page is open. Only the pause and resume below make it appear.
		favourites.saveAddrDB(place("外滩", "上海市黄浦区中山东一路13号", "121.4904,31.24025"));
		main.pause().resume();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals("外滩", shown(list, 0));
	}

	@Test
	public void renameFavourite() throws Exception {
		SwipeMenuListView list = openAddresses(true);
		list.clickMenuItem(1, 0);
		// negativeBtn1 opens the rename screen for that row.
		dialogClick(R.id.negativeBtn1);
		EditAddr edit = follow(EditAddr.class);
		EditText name = (EditText) edit.findViewById(R.id.editDestinationAddress);
		assertEquals("外滩", name.getText().toString());
		assertEquals("上海市黄浦区中山东一路13号", text(edit.findViewById(android.R.id.content), R.id.destinationSubAddress));
		name.setText("Bund");
		// Cancel leaves the stored name as it was.
		bar(edit, R.id.cancelBtn);
		assertTrue(edit.isFinishing());
		assertEquals("外滩", favourites.findAllAddresses().get(1).getPlace());

		list.clickMenuItem(1, 0);
		dialogClick(R.id.negativeBtn1);
		edit = follow(EditAddr.class);
		((EditText) edit.findViewById(R.id.editDestinationAddress)).setText("  The Bund ");
		bar(edit, R.id.confirmBtn);
		assertTrue(edit.isFinishing());
		MTMeet renamed = favourites.findAllAddresses().get(1);
		assertEquals("The Bund", renamed.getPlace());
		// Renaming changes only the place name, not the address or location.
		assertEquals("上海市黄浦区中山东一路13号", renamed.getAddress());
		assertEquals("121.4904,31.24025", renamed.getLocation());
		// The list shows the new name only after the main screen resumes.
		main.pause().resume();
		assertEquals("The Bund", shown(list, 1));
	}
}
