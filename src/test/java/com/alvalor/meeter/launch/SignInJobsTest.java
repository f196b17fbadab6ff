/*
 * Drives the sign-in screens under Robolectric. Each test seeds cloud users, starts or follows a
 * screen, types into fields and clicks. It then checks toasts, the next started activity, shared
 * preferences, the local user table and the cloud row. The typing, toast and mail-code helpers
 * come from SignUpJobsTest by static import. Before each test the SMS event handlers are dropped,
 * and after it the push alias and tags are emptied.
 */
package com.alvalor.meeter.launch;

import static com.alvalor.meeter.launch.SignUpJobsTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.api.push.model.audience.Audience;
import cn.smssdk.SMSSDK;

import com.alvalor.meeter.MainActivity;
import com.alvalor.meeter.MeeterTestBase;
import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.util.EncryptionUtil;
import com.alvalor.meeter.util.LoginModel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.security.Permission;
import java.util.HashSet;

// J07-J10 and J67: log in, the forgotten password by SMS and by mail, double back, push alias and tags after log-in.
public class SignInJobsTest extends MeeterTestBase {

	/**
	 * Handlers that screens of an earlier test registered with SMSSDK are removed, so their
	 * callbacks can't act during this test.
	 */
	@Before
	public void forgetOldScreens() {
		SMSSDK.unregisterAllEventHandler();
	}

	/**
	 * An empty alias and an empty tag set clear what the log-in registered for this test's user.
	 */
	@After
	public void dropPushTags() {
		JPushInterface.setAliasAndTags(app, "", new HashSet<String>(), null);
	}

	@Test
	public void logInByPhoneMailAndId() throws Exception {
		// The remainder keeps the suffix to at most six digits, so each run gets its own address,
		// Meeter ID and job tag.
		long n = System.nanoTime() % 1000000;
		String mobile = newMobile(), address = "user" + n + "@mail.example", meeterId = "user" + n;
		// The trailing arguments pair a column with its value. The Job value "Harbin"+n is the tag
		// that the push check below aims at.
		int id = cloudUser(mobile, "secret1", "Email", address, "_name", meeterId, "Job", "Harbin" + n);
		int friend = cloudUser(newMobile(), "secret2");
		// The friend's id goes into FriendList as text. After log-in the friend's local row is
		// expected to have status 4.
		LoginModel.updateUserCloudData(new JSONObject().put("_id", id).put("FriendList", "" + friend));
		// An empty password with LOGIN_NOT_CONFIRMED makes the launcher open SignIn rather than
		// the main screen.
		LoginModel.saveSharedPreference(app, mobile, "", 7, "LOGIN_NOT_CONFIRMED", 0);
		Robolectric.buildActivity(Launch_Controller.class).setup();
		SignIn_Activity signIn = follow(SignIn_Activity.class);

		// The wrong password, an unknown mobile and the malformed "1x" each end in the same
		// account error.
		logIn(signIn, mobile, "wrong1", text(R.string.acccount_error));
		logIn(signIn, newMobile(), "secret1", text(R.string.acccount_error));
		logIn(signIn, "1x", "secret1", text(R.string.acccount_error));
		// An account without a PIN and an empty form each get their own prompt.
		logIn(signIn, mobile, "", text(R.string.please_input_pin));
		logIn(signIn, "", "", text(R.string.please_input_account_pin));
		// The same user logs in by mobile, by mail address and by Meeter ID. After each success
		// MainActivity is the next started screen, and a fresh SignIn screen is started for the
		// next round.
		for (String account : new String[] { mobile, address, meeterId }) {
			logIn(signIn, account, "secret1", null);
			assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
			signIn = start(SignIn_Activity.class, new Intent(app, SignIn_Activity.class));
		}
		// The last log-in used the Meeter ID, so the saved account is the text typed, not the
		// mobile.
		assertEquals(meeterId, app.getSharedPreferences("MEETER", 0).getString("loginAccount", ""));
		assertEquals(1, LoginModel.getSPStatus(app));
		// Zero asks the local DAO for the id of the signed-in user, which must be the cloud id.
		assertEquals(id, new MTUserDao(app).searchDBForUserID(0));
		assertEquals(4, new MTUserDao(app).findUserData(friend).getStatus());
		// J67 after log-in: pushes for the user's alias and job tag reach the app
		StartTest.push(Audience.alias("" + id), "alias after log-in " + id);
		StartTest.push(Audience.tag("Harbin" + n), "tag after log-in " + id);
		StartTest.waitForPush(app, "alias after log-in " + id);
		StartTest.waitForPush(app, "tag after log-in " + id);
	}

	// J08 with an unknown and a malformed account, J09 by SMS; the new password works at sign-in.
	@Test
	public void forgottenPasswordBySms() throws Exception {
		String mobile = newMobile();
		int id = cloudUser(mobile, "secret1");
		// Unlike the log-in test, the stored password is the hash of the old PIN. The reset is
		// later expected to replace this hash in the cloud row.
		LoginModel.saveSharedPreference(app, mobile, EncryptionUtil.getMPassword("secret1"), 7, "LOGIN_NOT_CONFIRMED", 0);
		Robolectric.buildActivity(Launch_Controller.class).setup();
		click(follow(SignIn_Activity.class), R.id.forgetPassword);
		ForgetPin_Activity forget = follow(ForgetPin_Activity.class);
		// "abc" is neither a mobile nor an address, so the check runs at once and the toast is
		// read without waiting.
		type(forget, R.id.inputMobileOrMail, "abc");
		click(forget, R.id.sendVerificationCode);
		assertEquals(text(R.string.username_error), toast());
		// An unknown mobile needs a cloud lookup, so the toast arrives later and is awaited.
		type(forget, R.id.inputMobileOrMail, newMobile());
		click(forget, R.id.sendVerificationCode);
		waitForToast(text(R.string.input_account_for_code));
		type(forget, R.id.inputMobileOrMail, mobile);
		click(forget, R.id.sendVerificationCode);
		ResetPin_Activity reset = follow(ResetPin_Activity.class);
		// The reset screen gets the user's cloud id through the "userIDForCode" extra.
		assertEquals(id, reset.getIntent().getIntExtra("userIDForCode", 0));

		click(reset, R.id.getCodeAgain);
		waitForToast(text(R.string.code_sent_to_mobile));
		// This reads the code most recently sent to the mobile, so it holds the code from
		// getCodeAgain.
		String code = SMSSDK.lastCode(mobile);
		// Picking "1111" only when the real code is "0000" makes the typed code always wrong.
		type(reset, R.id.inputVerificationCode2, code.equals("0000") ? "1111" : "0000");
		waitForToast(text(R.string.code_input_error));
		type(reset, R.id.inputVerificationCode2, code);
		waitFor("the green tick", visible(reset, R.id.rightCode));
		type(reset, R.id.inputNewPin, "newpin1");
		// The two PIN fields differ, so the reset is refused before anything is sent.
		type(reset, R.id.inputNewPinA, "newpin2");
		click(reset, R.id.resetPin);
		assertEquals(text(R.string.new_pins_not_same), toast());
		type(reset, R.id.inputNewPinA, "newpin1");
		click(reset, R.id.resetPin);
		// Once the finished text shows, the screen goes back to SignIn with the account filled in
		// and the password field focused.
		waitFor("the finished text", visible(reset, R.id.progressFinish));
		SignIn_Activity signIn = follow(SignIn_Activity.class);
		assertTrue(signIn.findViewById(R.id.inputEPassword).isFocused());
		assertEquals(mobile, ((EditText) signIn.findViewById(R.id.inputEAccount)).getText().toString());
		// The cloud keeps the hash from getMPassword, not the PIN itself.
		assertEquals(EncryptionUtil.getMPassword("newpin1"), cloudRow(id).getString("Passwd"));
		logIn(signIn, mobile, "newpin1", null);
		follow(MainActivity.class);
	}

	@Test
	public void forgottenPasswordByMail() throws Exception {
		mail();
		String address = "forgot" + System.nanoTime() + "@mail.example";
		int id = cloudUser(address, "secret1");
		// SignIn started with an empty intent offers the forgotten-password path. goBack returns
		// from it, and the path is then taken again.
		click(start(SignIn_Activity.class, new Intent()), R.id.forgetPassword);
		click(follow(ForgetPin_Activity.class), R.id.goBack);
		click(follow(SignIn_Activity.class), R.id.forgetPassword);
		ForgetPin_Activity forget = follow(ForgetPin_Activity.class);
		type(forget, R.id.inputMobileOrMail, address);
		click(forget, R.id.sendVerificationCode);
		ResetPin_Activity reset = follow(ResetPin_Activity.class);
		// The previous button also returns to SignIn.
		click(reset, R.id.previous);
		follow(SignIn_Activity.class);
		// turned: the old screen's delayed cleanup runs after the new screen has started
		ActivityController<ResetPin_Activity> turned = Robolectric.buildActivity(ResetPin_Activity.class, reset.getIntent()).setup();
		reset = turned.recreate().get();
		idle(1000);
		click(reset, R.id.getCodeAgain);
		waitForToast(text(R.string.code_sent_to_email));
		// Matching PINs without a code are refused with the code error, so the code is checked
		// before the PIN length.
		type(reset, R.id.inputNewPin, "abc");
		type(reset, R.id.inputNewPinA, "abc");
		click(reset, R.id.resetPin);
		assertEquals(text(R.string.code_input_error), toast());
		// The code from the first mail to this address still gives the tick after getCodeAgain.
		type(reset, R.id.inputVerificationCode2, mailedCode(address, 1));
		assertEquals(android.view.View.VISIBLE, reset.findViewById(R.id.rightCode).getVisibility());
		click(reset, R.id.resetPin);
		// "abc" is refused as too short now that the code has passed.
		assertEquals(text(R.string.too_short_pin), toast());
		type(reset, R.id.inputNewPin, "mailpin1");
		type(reset, R.id.inputNewPinA, "mailpin1");
		// cloudDown returns the previous host. The finally block restores it even if the toast
		// never comes, so later steps and tests reach the cloud again.
		String host = cloudDown();
		try {
			click(reset, R.id.resetPin);
			waitForToast(text(R.string.network_error));
		} finally {
			System.setProperty("meeter.cloud.host", host);
		}
		// After the network error the progress view is hidden again, so a retry is possible.
		assertEquals(android.view.View.GONE, reset.findViewById(R.id.progressView).getVisibility());
		click(reset, R.id.resetPin);
		// The reset is still running when the screen is recreated, yet it finishes: SignIn follows
		// and the cloud holds the new hash.
		turned.recreate(); // turned again while the reset runs
		idle(1000);
		SignIn_Activity signIn = follow(SignIn_Activity.class);
		assertEquals(EncryptionUtil.getMPassword("mailpin1"), cloudRow(id).getString("Passwd"));
		logIn(signIn, address, "mailpin1", null);
		follow(MainActivity.class);
	}

	// J10: on each account screen the first Back warns, the second within 4 s finishes and exits.
	@Test
	public void doubleBackLeavesTheApp() throws Exception {
		// Each listed screen gets its own round of two Back presses.
		Class<?>[] screens = { Introduction.class, SignIn_Activity.class, SignUp_Activity.class, SignUp_Info_Activity.class,
				SignUp_Invite_Activity.class, ForgetPin_Activity.class, ResetPin_Activity.class };
		for (Class<?> screen : screens) {
			Activity activity = start(screen.asSubclass(Activity.class), new Intent());
			back(activity);
			assertEquals(text(R.string.press_again_to_quit), toast());
			assertFalse(activity.isFinishing());
			// The installed manager allows every permission but turns System.exit into a
			// SecurityException carrying the status. The second Back can then be seen to exit with
			// 0 without ending the test run. The previous manager is restored in finally.
			SecurityManager before = System.getSecurityManager();
			System.setSecurityManager(new SecurityManager() {
				public void checkPermission(Permission perm) {
				}

				public void checkExit(int status) {
					throw new SecurityException("exit " + status);
				}
			});
			try {
				back(activity);
				fail(screen.getSimpleName() + " did not exit");
			} catch (SecurityException e) {
				assertEquals("exit 0", e.getMessage());
			} finally {
				System.setSecurityManager(before);
			}
			assertTrue(activity.isFinishing());
		}
	}

	/**
	 * Only ACTION_DOWN is sent, and the screens react to it alone.
	 */
	private static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	// Types the account and password and taps "Log in"; waits for the toast when one is expected.
	private void logIn(SignIn_Activity signIn, String account, String pin, String expectedToast) throws Exception {
		type(signIn, R.id.inputEAccount, account);
		type(signIn, R.id.inputEPassword, pin);
		// The toast count is taken before the click, so an earlier toast with the same text, such
		// as the repeated account error, can't satisfy the wait.
		int shown = org.robolectric.shadows.ShadowToast.shownToastCount();
		click(signIn, R.id.login);
		if (expectedToast != null) {
			waitForNewToast(shown, expectedToast);
		}
	}
}
