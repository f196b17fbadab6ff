package com.alvalor.meeter.launch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.api.JPushClient;
import cn.jpush.api.push.model.Platform;
import cn.jpush.api.push.model.PushPayload;
import cn.jpush.api.push.model.audience.Audience;
import cn.jpush.api.push.model.notification.Notification;

import com.alvalor.meeter.MainActivity;
import com.alvalor.meeter.MeeterTestBase;
import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MTMeetDao;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.util.EncryptionUtil;
import com.alvalor.meeter.util.LoginModel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashSet;
import java.util.concurrent.Callable;

import stubs.server.Servers;

// J01: the launcher routes a fresh install to the walkthrough, a signed-in user to the main screen after loading
// the cache, a signed-out user to SignIn, and offline by the saved status. J67: push alias and tags at the start.
public class StartTest extends MeeterTestBase {

	// The push stand-in keeps alias and tags for the whole run: drop this test's, so its pushes reach no later test.
	@After
	public void dropPushTags() {
		// JUnit runs @After even when the test fails, so the alias and tags are always cleared:
		// empty alias, empty tag set, no callback.
		JPushInterface.setAliasAndTags(app, "", new HashSet<String>(), null);
	}

	@Test
	public void freshInstallShowsWalkthrough() throws Exception {
		// This test saves no account in the preferences, so the launcher treats it as a first
		// start.
		Robolectric.buildActivity(Launch_Controller.class).setup();
		follow(Introduction.class);
	}

	// The cache: the user, a friend, the members of a past meet and the meet itself; then pushes for alias and tags (J67).
	@Test
	public void signedInUserReachesMainWithMenu() throws Exception {
		int friend = cloudUser(newMobile(), "secret2");
		int member = cloudUser(newMobile(), "secret3");
		// The nanosecond suffix (below 1000000) keeps the tag from matching a tag left by an
		// earlier run.
		String mobile = newMobile(), chess = "chess" + System.nanoTime() % 1000000;
		// Hobbies are comma-separated; the push to the chess tag below expects the launcher to
		// register each hobby as a tag.
		int id = cloudUser(mobile, "secret1", "NickName", "Amy", "Nativeplace", "Beijing", "Hobby", "hiking," + chess);
		int meet = LoginModel.createCloudMeet(new JSONObject().put("_name", "Picnic").put("Organizer", friend)
				.put("MemberList", friend + "," + member + "," + id).put("Status", 2));
		LoginModel.updateUserCloudData(new JSONObject().put("_id", id).put("FriendList", "" + friend)
				.put("HistoryMeetList", "" + meet));
		// The password is saved in EncryptionUtil's form, with its length: "secret1" gives 7.
		LoginModel.saveSharedPreference(app, mobile, EncryptionUtil.getMPassword("secret1"), 7, "LOGIN_CONFIRMED", 0);

		Robolectric.buildActivity(Launch_Controller.class).setup();
		MainActivity main = follow(MainActivity.class);
		assertNotNull(main.findViewById(R.id.menu_frame));
		MTUserDao users = new MTUserDao(app);
		// The cached user id is read at position 0.
		assertEquals(id, users.searchDBForUserID(0));
		// The friend from FriendList and a fellow member who is no friend are cached with
		// different statuses.
		assertEquals(4, users.findUserData(friend).getStatus());
		assertEquals(1, users.findUserData(member).getStatus());
		assertEquals("Picnic", new MTMeetDao(app).findMeet(meet).getTopic());
		assertTrue(app.getSharedPreferences("MEETER", 0).getBoolean("alias_set", false));
		assertTrue(app.getSharedPreferences("MEETER", 0).getBoolean("tag_set", false));
		// Both pushes go out before either is awaited; waitForPush scans all broadcasts, so the
		// arrival order does not matter.
		push(Audience.alias("" + id), "to the alias " + id);
		push(Audience.tag(chess), "to the tag chess " + id);
		waitForPush(app, "to the alias " + id);
		waitForPush(app, "to the tag chess " + id);
	}

	@Test
	public void signedOutUserIsAskedToSignIn() throws Exception {
		// after a password reset: the account without a password
		String mobile = newMobile();
		cloudUser(mobile, "secret1");
		// No saved password, and the status is not confirmed: the launcher must not sign in.
		LoginModel.saveSharedPreference(app, mobile, "", 7, "LOGIN_NOT_CONFIRMED", 0);
		Robolectric.buildActivity(Launch_Controller.class).setup();
		SignIn_Activity signIn = follow(SignIn_Activity.class);
		// The sign-in screen is filled with the saved mobile.
		assertEquals(mobile, ((EditText) signIn.findViewById(R.id.inputEAccount)).getText().toString());
		// the saved password no longer matches the cloud
		LoginModel.saveSharedPreference(app, mobile, EncryptionUtil.getMPassword("old123"), 6, "LOGIN_CONFIRMED", 0);
		Robolectric.buildActivity(Launch_Controller.class).setup();
		follow(SignIn_Activity.class);
	}

	@Test
	public void offlineRoutesBySavedStatus() throws Exception {
		// With no active network, the route depends only on what is saved on the phone.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(Launch_Controller.class).setup();
		// Nothing is saved, so even offline a first start goes to the walkthrough, with a network
		// error toast.
		follow(Introduction.class);
		assertEquals(text(R.string.network_error), toast());
		LoginModel.saveSharedPreference(app, "a@b.example", "", 0, "LOGIN_NOT_CONFIRMED", 0);
		Robolectric.buildActivity(Launch_Controller.class).setup();
		follow(SignIn_Activity.class);
		// This account is not in the cloud; offline, the saved confirmed status alone leads to the
		// main screen.
		LoginModel.saveSharedPreference(app, "a@b.example", EncryptionUtil.getMPassword("secret1"), 7, "LOGIN_CONFIRMED", 0);
		Robolectric.buildActivity(Launch_Controller.class).setup();
		// Only the start intent is checked, since MainActivity is not built here.
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	// Sends a push through JPush's API, as another phone does.
	static void push(Audience audience, String alert) throws Exception {
		// The master secret comes first in this constructor, then the app key; the push goes to
		// every Android device in the audience.
		new JPushClient(Servers.JPUSH_MASTER_SECRET, Servers.JPUSH_APP_KEY).sendPush(PushPayload.newBuilder()
				.setPlatform(Platform.android()).setAudience(audience).setNotification(Notification.alert(alert)).build());
	}

	// Waits until the JPush stand-in hands the push with that alert to the app.
	static void waitForPush(final Context app, final String alert) throws Exception {
		waitFor("the push " + alert, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Fetches again on every poll, so a push that arrived after the last fetch still
				// becomes a broadcast.
				JPushInterface.fetchNow(app);
				// Scans every broadcast sent so far, so a push handed over in an earlier poll is
				// still found.
				for (Intent intent : shadowOf((android.app.Application) app).getBroadcastIntents()) {
					if (alert.equals(intent.getStringExtra(JPushInterface.EXTRA_ALERT))) {
						return true;
					}
				}
				return false;
			}
		});
	}
}
