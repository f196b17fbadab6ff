package com.alvalor.meeter.creation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.alvalor.meeter.MainActivity;
import com.alvalor.meeter.MeeterTestBase;
import com.alvalor.meeter.R;
import com.alvalor.meeter.launch.Launch_Controller;
import com.alvalor.meeter.util.EncryptionUtil;
import com.alvalor.meeter.util.LoginModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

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

	private ActivityController<MainActivity> home;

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
