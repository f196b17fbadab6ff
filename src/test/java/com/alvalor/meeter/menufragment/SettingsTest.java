/*
 * Opens settings (menu row 6) after sign-in and drives four screens: ResetPin's validation
 * messages and the password change, notification toggles kept in the "MEETER" preferences, privacy
 * toggles written to the cloud user row, the local user table and the preferences, and logout.
 * Each test calls openSettings first, which fills main and settings for the rest of the test.
 * Failures are forced with cloudDown, and the returned host is put back in a finally block so
 * later tests reach the cloud again.
 */
package com.alvalor.meeter.menufragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.alvalor.meeter.MainActivity;
import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MCloudStorage;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.launch.SignIn_Activity;
import com.alvalor.meeter.menudetails.NotificationSetting;
import com.alvalor.meeter.menudetails.PrivacySetting;
import com.alvalor.meeter.menudetails.ResetPin;
import com.alvalor.meeter.util.EncryptionUtil;
import com.alvalor.meeter.util.LoginModel;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import cn.jpush.android.api.JPushInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

// J58 change my password, J59 notification preferences, J60 privacy settings, J61 log out.
public class SettingsTest extends MenuTestBase {

	/**
	 * Both fields are null until openSettings runs.
	 */
	private MainActivity main;
	private View settings;

	private void openSettings(String account, String pin) throws Exception {
		main = signIn(account, pin);
		settings = menu(main, 6).getView();
	}

	/**
	 * getChildAt counts only laid-out children, so position matches the adapter position only
	 * while every row fits in the 480x4000 layout forced here.
	 */
	private static CheckBox toggle(ListView list, int position) {
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		return (CheckBox) list.getChildAt(position).findViewById(R.id.toggleBox);
	}

	/**
	 * Polls until the latest toast equals the text of resId; that text also serves as the wait's
	 * label.
	 */
	private void waitToast(final int resId) throws Exception {
		waitFor(text(resId), new Callable<Boolean>() {
			public Boolean call() {
				return text(resId).equals(toast());
			}
		});
	}

	/**
	 * Mode 0 is Context.MODE_PRIVATE; the app's settings live under the "MEETER" name.
	 */
	private SharedPreferences prefs() {
		return app.getSharedPreferences("MEETER", 0);
	}

	@Test
	public void changePassword() throws Exception {
		String mobile = newMobile();
		int me = cloudUser(mobile, "secret1");
		openSettings(mobile, "secret1");
		row((ListView) settings.findViewById(R.id.settingLV1), 0);
		final ResetPin reset = follow(ResetPin.class);
		// Each row holds the old pin, the new pin, its repeat and the name of the string resource
		// the toast should show. Order matters: only the last row succeeds, so every earlier row
		// is checked while the password is still "secret1"; for example, newpin1 against newpin2
		// gives new_pins_not_same.
		String[][] tries = { { "", "newpin1", "newpin1", "input_pin" },
				{ "wrong11", "newpin1", "newpin1", "origin_pin_error" },
				{ "secret1", "newpin1", "newpin2", "new_pins_not_same" },
				{ "secret1", "new1", "new1", "too_short_pin" },
				{ "secret1", "new pin1", "new pin1", "pin_format_error" },
				{ "secret1", "newpin1", "newpin1", "pin_reset_success" } };
		// Robolectric reports the focused view only when told; ResetPin hides the keyboard from it
		shadowOf(reset).setCurrentFocus(reset.findViewById(R.id.originPinValue));
		for (String[] t : tries) {
			((EditText) reset.findViewById(R.id.originPinValue)).setText(t[0]);
			((EditText) reset.findViewById(R.id.newPinValue)).setText(t[1]);
			((EditText) reset.findViewById(R.id.newPinValueA)).setText(t[2]);
			// confirmBtn sits in the action bar's custom view, which bar looks up and clicks.
			bar(reset, R.id.confirmBtn);
			waitToast(app.getResources().getIdentifier(t[3], "string", app.getPackageName()));
		}
		// The new password is stored as its getMPassword hash in three places: the cloud row,
		// loginPassword in the preferences, and a checkPassword query that finds one match.
		assertEquals(EncryptionUtil.getMPassword("newpin1"), cloudRow(me).getString("Passwd"));
		assertEquals(EncryptionUtil.getMPassword("newpin1"), prefs().getString("loginPassword", ""));
		assertEquals(1, LoginModel.checkPassword(mobile, EncryptionUtil.getMPassword("newpin1")).getInt("count"));
		// ResetPin finishes only after the asynchronous success path, so the test waits instead of
		// asserting at once.
		waitFor("ResetPin to close", new Callable<Boolean>() {
			public Boolean call() {
				return reset.isFinishing();
			}
		});
	}

	// The cloud fails after the old password is checked: the error is told and the progress view goes.
	@Test
	public void failedPasswordChangeIsTold() throws Exception {
		String mobile = newMobile();
		int me = cloudUser(mobile, "secret1");
		openSettings(mobile, "secret1");
		row((ListView) settings.findViewById(R.id.settingLV1), 0);
		ResetPin reset = follow(ResetPin.class);
		shadowOf(reset).setCurrentFocus(reset.findViewById(R.id.originPinValue));
		// overrideExecutor queues each AsyncTask runnable in tasks instead of running it, so the
		// test chooses when each step runs and with which host.
		List<Runnable> tasks = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		((EditText) reset.findViewById(R.id.originPinValue)).setText("secret1");
		((EditText) reset.findViewById(R.id.newPinValue)).setText("newpin1");
		((EditText) reset.findViewById(R.id.newPinValueA)).setText("newpin1");
		bar(reset, R.id.confirmBtn);
		// The first queued step runs while the cloud is still up.
		tasks.remove(0).run();
		idle(0);
		String host = cloudDown();
		try {
			// The second step runs with the cloud host swapped out, so its request fails.
			tasks.remove(0).run();
		} finally {
			System.setProperty("meeter.cloud.host", host);
		}
		// Idling the main looper delivers the task's result before the toast and the progress view
		// are read.
		idle(0);
		assertEquals(text(R.string.network_error), toast());
		assertEquals(View.GONE, reset.findViewById(R.id.progressView).getVisibility());
		// The failed step leaves the cloud password hash unchanged.
		assertEquals(EncryptionUtil.getMPassword("secret1"), cloudRow(me).getString("Passwd"));
	}

	@Test
	public void notificationPreferencesAreKept() throws Exception {
		String mobile = newMobile();
		cloudUser(mobile, "secret1");
		openSettings(mobile, "secret1");
		ListView second = (ListView) settings.findViewById(R.id.settingLV2);
		row(second, 0);
		NotificationSetting noti = follow(NotificationSetting.class);
		ListView events = (ListView) noti.findViewById(R.id.notificationLV1);
		ListView basic = (ListView) noti.findViewById(R.id.notificationLV2);
		// Row 1 of the events list starts checked, so one click leaves it unchecked.
		assertTrue(toggle(events, 1).isChecked());
		toggle(events, 1).performClick();
		toggle(basic, 0).performClick();
		bar(noti, R.id.backBtn);
		assertTrue(noti.isFinishing());
		// Each getBoolean default is the opposite of the expected value, so a key that was never
		// written fails the assertion instead of passing by default.
		assertFalse(prefs().getBoolean("friend_invi_noti", true));
		assertFalse(prefs().getBoolean("voice_noti", true));
		assertTrue(prefs().getBoolean("vibration_noti", false));
		assertTrue(prefs().getBoolean("event_invi_noti", false));

		// Reopening from the same settings list shows the saved states read back into the toggles.
		row(second, 0);
		noti = follow(NotificationSetting.class);
		assertFalse(toggle((ListView) noti.findViewById(R.id.notificationLV1), 1).isChecked());
		assertFalse(toggle((ListView) noti.findViewById(R.id.notificationLV2), 0).isChecked());
		assertTrue(toggle((ListView) noti.findViewById(R.id.notificationLV2), 1).isChecked());
	}

	// Changes reach the cloud row, the host user and the preferences; leaving unchanged writes nothing.
	@Test
	public void privacySettingsWrittenToCloud() throws Exception {
		String mobile = newMobile();
		// All four privacy fields start as "Y", so any "N" below comes from a toggle.
		final int me = cloudUser(mobile, "secret1", "ShareLoc", "Y", "ShareVIPLoc", "Y", "CheckFriend", "Y",
				"FriRecom", "Y");
		openSettings(mobile, "secret1");
		ListView second = (ListView) settings.findViewById(R.id.settingLV2);
		row(second, 1);
		PrivacySetting privacy = follow(PrivacySetting.class);
		ListView location = (ListView) privacy.findViewById(R.id.privacyLV1);
		ListView friends = (ListView) privacy.findViewById(R.id.privacyLV2);
		assertTrue(toggle(location, 0).isChecked());
		// Four toggles are flipped; in the cloud row only ShareLoc and FriRecom turn "N", while
		// ShareVIPLoc and CheckFriend stay "Y".
		toggle(location, 0).performClick();
		toggle(friends, 1).performClick();
		toggle(friends, 2).performClick();
		toggle((ListView) privacy.findViewById(R.id.privacyLV3), 0).performClick();
		bar(privacy, R.id.backBtn);
		// ShareLoc turning "N" marks the upload as done; the other fields are read only after it.
		waitFor("the cloud row", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return cloudRow(me).getString("ShareLoc").equals("N");
			}
		});
		assertTrue(privacy.isFinishing());
		JSONObject row = cloudRow(me);
		assertEquals("Y", row.getString("ShareVIPLoc"));
		assertEquals("Y", row.getString("CheckFriend"));
		assertEquals("N", row.getString("FriRecom"));
		// the task writes the preferences, then the host user
		waitFor("the host user", new Callable<Boolean>() {
			public Boolean call() {
				return new MTUserDao(app).findUserData(me).getShareLoc().equals("N");
			}
		});
		// As with the notification keys, the defaults are opposite to the expected values, so
		// these keys must really have been written.
		assertFalse(prefs().getBoolean("info_visible_pv", true));
		assertFalse(prefs().getBoolean("access_contacts_pv", true));
		assertEquals("N", new MTUserDao(app).findUserData(me).getShareLoc());
		assertEquals("N", new MTUserDao(app).findUserData(me).getFriRecom());

		// The cloud row is set back to "Y" behind the app. Reopening still shows the toggle
		// unchecked, so the screen reads local state, and leaving without a change must not write
		// it over.
		LoginModel.updateUserCloudData(new JSONObject().put("_id", me).put("ShareLoc", "Y"));
		row(second, 1);
		privacy = follow(PrivacySetting.class);
		assertFalse(toggle((ListView) privacy.findViewById(R.id.privacyLV1), 0).isChecked());
		bar(privacy, R.id.backBtn);
		// Nothing is expected to change, so the clock is advanced a fixed 1000 ms instead of
		// waiting on a condition.
		idle(1000);
		assertTrue(privacy.isFinishing());
		assertEquals("Y", cloudRow(me).getString("ShareLoc"));
	}

	// A privacy change the cloud can't take is told, not dropped silently.
	@Test
	public void failedPrivacyChangeIsTold() throws Exception {
		String mobile = newMobile();
		int me = cloudUser(mobile, "secret1", "ShareLoc", "Y", "ShareVIPLoc", "Y", "CheckFriend", "Y", "FriRecom", "Y");
		openSettings(mobile, "secret1");
		row((ListView) settings.findViewById(R.id.settingLV2), 1);
		PrivacySetting privacy = follow(PrivacySetting.class);
		toggle((ListView) privacy.findViewById(R.id.privacyLV1), 0).performClick();
		// The host is swapped out only after the toggle click, so the failure hits the write made
		// when leaving the screen.
		String host = cloudDown();
		try {
			bar(privacy, R.id.backBtn);
			waitToast(R.string.network_error);
		} finally {
			System.setProperty("meeter.cloud.host", host);
		}
		// Neither the cloud row nor the local user changes when the write fails.
		assertEquals("Y", cloudRow(me).getString("ShareLoc"));
		assertEquals("Y", new MTUserDao(app).findUserData(me).getShareLoc());
	}

	// Cancel keeps everything; confirm clears the tables, the preferences and the files, and opens SignIn.
	@Test
	public void logOutClearsEverything() throws Exception {
		String mobile = newMobile();
		int me = cloudUser(mobile, "secret1");
		openSettings(mobile, "secret1");
		// An empty file named after the user id is enough to see whether logout deletes profile
		// photos.
		File photo = MCloudStorage.getFilePath(app, "profile_" + me + ".jpg");
		assertTrue(photo.createNewFile());

		click(main, R.id.logoutButton);
		// The confirmation text is read from the content view of the latest dialog.
		assertEquals(text(R.string.logout_confirm_), text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content),
				R.id.alertMessage));
		// Dismissing keeps the user row and the saved loginAccount.
		dialogClick(R.id.tDDismissBtn);
		assertEquals(me, new MTUserDao(app).searchDBForUserID(0));
		assertEquals(mobile, prefs().getString("loginAccount", ""));

		// The database is checked before the confirm step, so the later assertFalse shows that
		// logout deleted it.
		assertTrue(app.getDatabasePath("MeeterDB.db3").exists());
		click(main, R.id.logoutButton);
		dialogClick(R.id.tDConfirmBtn);
		assertFalse(app.getDatabasePath("MeeterDB.db3").exists());
		assertTrue(prefs().getAll().isEmpty());
		assertFalse(photo.exists());
		assertTrue(JPushInterface.isPushStopped(app));
		assertTrue(main.isFinishing());
		SignIn_Activity signIn = follow(SignIn_Activity.class);
		assertEquals(999999999, new MTUserDao(app).searchDBForUserID(0));

		// logging in again without a restart resumes the push (J67)
		((EditText) signIn.findViewById(R.id.inputEAccount)).setText(mobile);
		((EditText) signIn.findViewById(R.id.inputEPassword)).setText("secret1");
		click(signIn, R.id.login);
		// The login's next started activity is MainActivity, and push is running again.
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertFalse(JPushInterface.isPushStopped(app));
	}
}
