/*
 * Drives sign-up under Robolectric: the walkthrough pages, the code by mail or SMS, the password
 * rules, the profile screen with a picked or camera photo, and the friend-invite screen. The tests
 * read codes from the received mail or from SMSSDK, type them back and check toasts, started
 * intents, shared preferences, local DAOs, cloud rows and the image server. The static helpers for
 * typing, polling visibility, waiting for toasts and pulling mailed codes are shared with the
 * sign-in tests. Most waits go through waitFor with a Callable that is polled until it returns
 * true.
 */
package com.alvalor.meeter.launch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;
import android.support.v4.view.ViewPager;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alvalor.meeter.MainActivity;
import com.alvalor.meeter.MeeterTestBase;
import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MCloudStorage;
import com.alvalor.meeter.data.MTMessageDao;
import com.alvalor.meeter.data.MTUser;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.friends.MobileContacts;
import com.alvalor.meeter.friends.SearchFriend_Activity;
import com.alvalor.meeter.util.DBBitmapUtility;
import com.alvalor.meeter.util.LoginModel;

import cn.jpush.api.push.model.audience.Audience;
import cn.smssdk.SMSSDK;
import eu.janmuller.android.simplecropimage.CropImage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.mail.internet.MimeMessage;

import stubs.server.Servers;

// J02-J04: the walkthrough, the sign-up code by mail and by SMS, the new account.
public class SignUpJobsTest extends MeeterTestBase {

	/**
	 * SMSSDK handlers left registered by screens of an earlier test are removed before each test.
	 */
	@Before
	public void forgetOldScreens() {
		SMSSDK.unregisterAllEventHandler();
	}

	@Test
	public void walkthroughThenSignUpByMail() throws Exception {
		// mail() is called before any code is sent; mailedCode reads the received messages from
		// it.
		mail();
		Robolectric.buildActivity(Launch_Controller.class).setup();
		Introduction intro = follow(Introduction.class);
		ViewPager pager = (ViewPager) intro.findViewById(R.id.viewPager);
		// The pager and the dots group both have four entries, one dot per page.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(4, ((ViewGroup) intro.findViewById(R.id.dotsGroupView)).getChildCount());
		assertEquals(View.VISIBLE, intro.findViewById(R.id.skipIntroduction).getVisibility());
		// Index 3 is the last of the four pages, and there the skip button is gone. Going back to
		// index 2 shows it again. idle(0) lets the page-change handling run first.
		pager.setCurrentItem(3);
		idle(0);
		assertEquals(View.GONE, intro.findViewById(R.id.skipIntroduction).getVisibility());
		pager.setCurrentItem(2);
		idle(0);
		assertEquals(View.VISIBLE, intro.findViewById(R.id.skipIntroduction).getVisibility());
		pager.setCurrentItem(3);
		idle(0);
		click(intro, R.id.startButton);
		assertEquals(SignUp_Activity.class.getName(), nextStarted().getComponent().getClassName());
		// The walkthrough is started again with its own intent to show that skipping also leads to
		// SignUp.
		click(intro = start(Introduction.class, intro.getIntent()), R.id.skipIntroduction);
		SignUp_Activity signUp = follow(SignUp_Activity.class);

		String address = "new" + System.nanoTime() + "@mail.example";
		type(signUp, R.id.inputAccount, address);
		click(signUp, R.id.getVerifyCode);
		// The code is taken from the mail before the toast is awaited. waitForCountdown then makes
		// sure the app has stored the code before any is typed.
		String code = mailedCode(address, 1);
		waitForToast(text(R.string.code_sent_to_email));
		waitForCountdown(signUp);
		// Choosing "654321" only when the real code is "123456" keeps the typed code wrong.
		type(signUp, R.id.inputVerificationCode, code.equals("123456") ? "654321" : "123456");
		assertEquals(text(R.string.code_input_error), toast());
		type(signUp, R.id.inputVerificationCode, code);
		assertEquals(View.VISIBLE, signUp.findViewById(R.id.rightCode).getVisibility());
		// Five characters are refused as too short, while the six of "abc123" pass.
		type(signUp, R.id.inputPassword, "abc12");
		click(signUp, R.id.signUp);
		assertEquals(text(R.string.too_short_pin), toast());
		type(signUp, R.id.inputPassword, "abc123");
		click(signUp, R.id.signUp);
		follow(SignUp_Info_Activity.class);

		// The cloud search returns its rows under "datas". The first row is the new account, whose
		// _name is the mail address and whose ShareLoc is "Y".
		JSONObject row = new JSONObject(LoginModel.searchCloudFriend(address)).getJSONArray("datas").getJSONObject(0);
		int id = row.getInt("_id");
		assertEquals(address, row.getString("_name"));
		assertEquals("Y", row.getString("ShareLoc"));
		MTUser local = new MTUserDao(app).findUserData(id);
		assertEquals(address, local.getEmail());
		assertNotNull(new MTUserDao(app).findUserDynamicData(id));
		assertEquals(id, new MTUserDao(app).searchDBForUserID(0));
		// Sign-up also stores the welcome event message "001" locally.
		assertEquals(text(R.string.welcome_content), new MTMessageDao(app).findEventMessage("001", "").getContent());
		assertTrue(app.getSharedPreferences("MEETER", 0).getBoolean("alias_set", false));
		StartTest.push(Audience.alias("" + id), "welcome push " + id); // J67 after sign-up
		StartTest.waitForPush(app, "welcome push " + id);
	}

	@Test
	public void signUpByPhoneThenProfileAndFriends() throws Exception {
		String taken = newMobile();
		String takenId = "taken" + (System.nanoTime() % 100000);
		// The trailing pair sets _name, so takenId is an existing Meeter ID for the profile check
		// below.
		cloudUser(taken, "secret1", "_name", takenId);
		LoginModel.saveSharedPreference(app, taken, "", 7, "LOGIN_NOT_CONFIRMED", 0);
		Robolectric.buildActivity(Launch_Controller.class).setup();
		SignIn_Activity signIn = follow(SignIn_Activity.class);
		click(signIn, R.id.goToSignUp);
		SignUp_Activity signUp = follow(SignUp_Activity.class);

		type(signUp, R.id.inputAccount, taken);
		// Asking for a code opens a confirm dialog, and the request only goes out after its
		// confirm button is pressed.
		click(signUp, R.id.getVerifyCode);
		((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.tDConfirmBtn).performClick();
		waitForToast(text(R.string.acccount_exist_error));
		String mobile = newMobile();
		type(signUp, R.id.inputAccount, mobile);
		idle(3000);
		click(signUp, R.id.getVerifyCode);
		((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.tDConfirmBtn).performClick();
		waitForToast(text(R.string.code_sent_to_mobile));
		String code = SMSSDK.lastCode(mobile);
		// The same guard as for mail: "1111" when the code is "0000", else "0000", so the first
		// try always fails.
		type(signUp, R.id.inputVerificationCode, code.equals("0000") ? "1111" : "0000");
		waitForToast(text(R.string.code_input_error));
		type(signUp, R.id.inputVerificationCode, code);
		waitFor("the green tick", visible(signUp, R.id.rightCode));
		// A space inside the password gives the format error, not a length error.
		type(signUp, R.id.inputPassword, "abc 123");
		click(signUp, R.id.signUp);
		assertEquals(text(R.string.pin_format_error), toast());
		type(signUp, R.id.inputPassword, "abc123");
		click(signUp, R.id.signUp);
		SignUp_Info_Activity info = follow(SignUp_Info_Activity.class);
		// Zero returns the id of the account just created, which is then checked against the cloud
		// Tel column.
		int id = new MTUserDao(app).searchDBForUserID(0);
		assertEquals(mobile, cloudRow(id).getString("Tel"));

		// J05: a taken Meeter ID is refused; a gallery photo, cropped square, a nickname and a free ID are kept
		click(info, R.id.finishSetting);
		assertEquals(text(R.string.fill_extra_info), toast());
		// An ID that is already taken is refused after the cloud check, hence the wait.
		type(info, R.id.setRobinID, takenId);
		click(info, R.id.finishSetting);
		waitForToast(text(R.string.acccount_exist_reset));
		// The dialog's second button starts a gallery pick. A 40 by 20 JPEG is written to the
		// cache and handed back as the result.
		click(info, R.id.profileImageBtn);
		((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.positiveBtn2).performClick();
		Intent pick = nextStarted();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picked = new File(app.getCacheDir(), "picked.jpg");
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", picked);
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// Accepting the pick starts CropImage. Its result goes back to the profile screen, and the
		// file at its "image-path" extra must come out square.
		Intent crop = nextStarted();
		CropImage cropper = start(CropImage.class, crop);
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		BufferedImage square = ImageIO.read(new File(crop.getStringExtra("image-path")));
		assertEquals(square.getWidth(), square.getHeight());
		String newId = "amy" + (System.nanoTime() % 100000);
		type(info, R.id.setRobinID, newId);
		type(info, R.id.setUserName, "Amy");
		click(info, R.id.finishSetting);
		SignUp_Invite_Activity invite = follow(SignUp_Invite_Activity.class);
		assertEquals(newId, cloudRow(id).getString("_name"));
		assertEquals("Amy", cloudRow(id).getString("NickName"));
		MTUser local = new MTUserDao(app).findUserData(id);
		assertEquals("Amy", local.getNickName());
		assertEquals(newId, local.getUserName());
		assertTrue(local.getUserImage().length > 0);
		// The photo is uploaded to the image server under the name profilePhotoName builds from
		// the user id.
		assertNotNull(Servers.image().image(DBBitmapUtility.profilePhotoName(String.valueOf(id))));

		// J06: contacts, search and "Ignore" each lead to the main screen
		ListView list = (ListView) invite.findViewById(R.id.findFriendsList);
		// The first list entry opens the phone contacts and the second the friend search.
		// Confirming either starts MainActivity.
		list.performItemClick(null, 0, 0);
		MobileContacts contacts = follow(MobileContacts.class);
		click(contacts, R.id.confirmBtn);
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		list.performItemClick(null, 1, 1);
		SearchFriend_Activity search = follow(SearchFriend_Activity.class);
		click(search, R.id.btn_search);
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		// The invite screen is started again with its own intent. Ignore sets firstLaunch in the
		// preferences and passes it as an extra to MainActivity.
		invite = start(SignUp_Invite_Activity.class, invite.getIntent());
		click(invite, R.id.ignoreFriendInvitation);
		assertTrue(app.getSharedPreferences("MEETER", 0).getBoolean("firstLaunch", false));
		assertEquals("firstLaunch", follow(MainActivity.class).getIntent().getStringExtra("firstLaunch"));
	}

	// J03/J04 rules: account format, empty fields, at most 7 tries of a mailed code, a new code after the 120 s
	// countdown, the account changed after the code, password length, an account taken meanwhile, "have an account".
	@Test
	public void signUpChecksAccountCodeAndPassword() throws Exception {
		mail();
		SignUp_Activity signUp = start(SignUp_Activity.class, new Intent());
		// "12345" is rejected as an account before any code is asked for. Signing up with the
		// fields still empty gives the general form error.
		type(signUp, R.id.inputAccount, "12345");
		click(signUp, R.id.getVerifyCode);
		assertEquals(text(R.string.username_error), toast());
		click(signUp, R.id.signUp);
		assertEquals(text(R.string.signup_info_error), toast());
		String address = "rules" + System.nanoTime() + "@mail.example";
		type(signUp, R.id.inputAccount, address);
		click(signUp, R.id.getVerifyCode);
		String code = mailedCode(address, 1);
		waitForToast(text(R.string.code_sent_to_email));
		waitForCountdown(signUp);
		// Each try adds 1+i to the real code, wraps at a million and pads to six digits. For
		// 999998 the tries are 999999, 000000, 000001 and so on, so all seven differ from the
		// code.
		for (int i = 0; i < 7; i++) {
			type(signUp, R.id.inputVerificationCode, String.format("%06d", (Integer.parseInt(code) + 1 + i) % 1000000));
			assertEquals(text(R.string.code_input_error), toast());
		}
		// After seven wrong tries even the right code gets the too-many-tries toast, and signing
		// up then reports a code error.
		type(signUp, R.id.inputVerificationCode, code);
		assertEquals(text(R.string.too_many_validation), toast());
		type(signUp, R.id.inputPassword, "abc123");
		click(signUp, R.id.signUp);
		assertEquals(text(R.string.code_rerror), toast());
		// Two minutes of idle time run out the countdown, so the button is enabled again. The
		// second mail to the address holds the new code.
		idle(120000);
		assertTrue(signUp.findViewById(R.id.getVerifyCode).isEnabled());
		click(signUp, R.id.getVerifyCode);
		String again = mailedCode(address, 2);
		waitForCountdown(signUp);
		type(signUp, R.id.inputVerificationCode, again);
		assertEquals(View.VISIBLE, signUp.findViewById(R.id.rightCode).getVisibility());
		// Changing the account after its code was checked blocks sign-up until the original
		// account is typed back.
		type(signUp, R.id.inputAccount, "x" + address);
		click(signUp, R.id.signUp);
		assertEquals(text(R.string.account_double_check_error), toast());
		type(signUp, R.id.inputAccount, address);
		// The password is 32 characters: three runs of ten plus "01". Show password swaps in
		// HideReturnsTransformationMethod, which shows the text as typed.
		type(signUp, R.id.inputPassword, "abcdefghij0123456789abcdefghij01");
		click(signUp, R.id.showPassword);
		assertTrue(((EditText) signUp.findViewById(R.id.inputPassword)).getTransformationMethod() instanceof HideReturnsTransformationMethod);
		click(signUp, R.id.signUp);
		assertEquals(text(R.string.too_long_pin), toast());
		// The address is created in the cloud after its code was checked, so sign-up fails on the
		// server check and hides its progress bar.
		cloudUser(address, "secret1");
		type(signUp, R.id.inputPassword, "abc123");
		click(signUp, R.id.signUp);
		waitForToast(text(R.string.acccount_exist_error));
		assertEquals(View.GONE, signUp.findViewById(R.id.progressBarView).getVisibility());
		click(signUp, R.id.hasAcccount);
		follow(SignIn_Activity.class);
	}

	// J03: a code mail that can't be sent is not reported as sent; leaving while an account check runs.
	@Test
	public void unsentMailAndLeavingDuringTheCheck() throws Exception {
		mail();
		// The SMTP port is pointed at a closed port while the code mail is sent, then restored in
		// finally.
		String port = System.getProperty("meeter.smtp.port");
		System.setProperty("meeter.smtp.port", String.valueOf(closedPort()));
		try {
			SignUp_Activity signUp = start(SignUp_Activity.class, new Intent());
			type(signUp, R.id.inputAccount, "unsent" + System.nanoTime() + "@mail.example");
			click(signUp, R.id.getVerifyCode);
			waitForTasks();
		} finally {
			System.setProperty("meeter.smtp.port", port);
		}
		// A failed send gives no sent toast and stores no signupCode in the preferences.
		assertNotEquals(text(R.string.code_sent_to_email), toast());
		assertNull(app.getSharedPreferences("MEETER", 0).getString("signupCode", null));
		String taken = "taken" + System.nanoTime() + "@mail.example";
		cloudUser(taken, "secret1");
		ActivityController<SignUp_Activity> screen = Robolectric.buildActivity(SignUp_Activity.class, new Intent()).setup();
		type(screen.get(), R.id.inputAccount, taken);
		click(screen.get(), R.id.getVerifyCode);
		// The screen is paused, stopped and destroyed right after the check starts, and the
		// account-exists toast still appears.
		screen.pause().stop().destroy();
		waitForToast(text(R.string.acccount_exist_error));
	}

	// J05 rules: ID and nickname formats, a camera photo cropped square is enough to finish; "Ignore" skips.
	@Test
	public void profileChecksAndCameraPhoto() throws Exception {
		// External storage is reported as mounted before the photo steps start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MCloudStorage.makeRootDirectory(app); // as the start does
		int id = cloudUser(newMobile(), "secret1");
		// A local row for the cloud user is saved before the profile screen starts.
		new MTUserDao(app).save(new MTUser(id, "me", new byte[0], "0"));
		SignUp_Info_Activity info = start(SignUp_Info_Activity.class, new Intent());
		// "1bad" fails the Meeter ID check and "<Amy>" fails the nickname check. Each field is
		// emptied afterwards so the next rule is tested alone.
		type(info, R.id.setRobinID, "1bad");
		click(info, R.id.finishSetting);
		assertEquals(text(R.string.meeterid_error), toast());
		type(info, R.id.setRobinID, "");
		type(info, R.id.setUserName, "<Amy>");
		click(info, R.id.finishSetting);
		assertEquals(text(R.string.nickname_error), toast());
		type(info, R.id.setUserName, "");
		click(info, R.id.profileImageBtn);
		((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.positiveBtn1).performClick();
		Intent camera = nextStarted();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ImageIO.write(new BufferedImage(30, 50, BufferedImage.TYPE_INT_RGB), "jpg", new File(photo.getPath()));
		shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = nextStarted();
		CropImage cropper = start(CropImage.class, crop);
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		// The crop writes over the camera file. A height of 30 equals the width, so the 30 by 50
		// photo became 30 by 30.
		assertEquals(30, ImageIO.read(new File(photo.getPath())).getHeight());
		// With the ID and nickname left empty, the photo alone is enough to finish.
		click(info, R.id.finishSetting);
		follow(SignUp_Invite_Activity.class);
		assertNotNull(Servers.image().image(DBBitmapUtility.profilePhotoName(String.valueOf(id))));
		// A fresh profile screen's Ignore button goes straight to the invite screen.
		click(start(SignUp_Info_Activity.class, new Intent()), R.id.ignoreInfo);
		follow(SignUp_Invite_Activity.class);
	}

	/**
	 * Gives waitFor a check that looks up the view by id on each poll.
	 */
	static Callable<Boolean> visible(final Activity activity, final int id) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(id).getVisibility() == View.VISIBLE;
			}
		};
	}

	/**
	 * After setting the text, idle(0) runs the main looper's queued tasks, so work the field's
	 * listeners post is done before the next step.
	 */
	static void type(Activity activity, int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
		idle(0);
	}

	/**
	 * With zero as the count, any toast shown so far counts, so only the latest toast's text
	 * decides.
	 */
	static void waitForToast(String expected) throws Exception {
		waitForNewToast(0, expected);
	}

	// Waits until more than `shown` toasts were shown, the latest with the expected text.
	static void waitForNewToast(final int shown, final String expected) throws Exception {
		waitFor("toast " + expected, new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() > shown && expected.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	// The 6-digit code in the nth mail to the address.
	static String mailedCode(final String address, final int nth) throws Exception {
		// A one-element array lets the anonymous Callable hand the code back to the enclosing
		// method.
		final String[] code = new String[1];
		waitFor("mail " + nth + " to " + address, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				int n = 0;
				for (MimeMessage message : mail().getReceivedMessages()) {
					// The count only grows when the first recipient matches, because && skips ++n
					// otherwise. The nth matching mail's code is kept.
					if (message.getAllRecipients()[0].toString().equals(address) && ++n == nth) {
						// The code is the first six-digit run between a closing and an opening
						// angle bracket. If none is found the result stays null and polling goes
						// on.
						Matcher m = Pattern.compile(">(\\d{6})<").matcher(message.getContent().toString());
						code[0] = m.find() ? m.group(1) : null;
					}
				}
				return code[0] != null;
			}
		});
		return code[0];
	}

	// The app stores a mailed code after sending it (and after its "sent" toast), then starts the resend countdown.
	private void waitForCountdown(SignUp_Activity signUp) throws Exception {
		// The button's label ends with the countdown text while the resend countdown runs.
		waitFor("the countdown", () -> ((TextView) signUp.findViewById(R.id.getVerifyCode)).getText().toString()
				.endsWith(text(R.string.code_again_countdown)));
	}
}
