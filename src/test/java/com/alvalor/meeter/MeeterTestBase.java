package com.alvalor.meeter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvalor.meeter.data.MDataBaseHelper;
import com.alvalor.meeter.friends.MemberDetails;
import com.alvalor.meeter.util.EncryptionUtil;
import com.alvalor.meeter.util.LoginModel;
import com.amap.api.cloud.connection.SdkParams;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.alvalor.meeter.launch.Launch_Controller;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.server.Servers;

// Runs the app under Robolectric against the stand-in servers, as the start does.
@RunWith(RobolectricTestRunner.class)
public abstract class MeeterTestBase {

	/**
	 * Added to the time-based part so that two calls with the same nanoTime reading still differ.
	 * It is static, so it keeps growing across every test in the JVM.
	 */
	private static int accounts;

	/**
	 * One SMTP server for the whole JVM. mail() starts it on first use, and nothing here stops it.
	 */
	private static GreenMail mail;

	protected Application app;

	@BeforeClass
	public static void startServers() throws Exception {
		Servers.start();
	}

	@Before
	public void setUpApp() {
		app = RuntimeEnvironment.getApplication();
		// Runs with each test's new application, before any screen is built.
		SdkParams.getInstance(app);
	}

	// The app keeps one open database across screens; each test starts with its own.
	@After
	public void closeDatabase() {
		MDataBaseHelper.getInstance(app).close();
	}

	// Installs an app (AMap, Google Maps) that the "other maps" choices look for.
	protected void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	// A fresh mobile number for a new cloud account.
	protected static String newMobile() {
		// Example: nanoTime % 100000000 = 12345678 with accounts becoming 1 gives "13912345679".
		return String.format("139%08d", (int) (System.nanoTime() % 100000000L) + (++accounts));
	}

	// Registers a user in the cloud stand-in as SignUp_Activity does, with extra row values.
	protected static int cloudUser(String account, String pin, String... keyValues) throws Exception {
		// The pin is hashed the same way signIn saves it, so the registered and saved forms match.
		int id = LoginModel.registerUser(account, EncryptionUtil.getMPassword(pin));
		JSONObject row = new JSONObject().put("_id", id);
		// Any account containing "@" is stored under Email; anything else is stored under Tel.
		row.put(DataKeys.isMail(account) ? "Email" : "Tel", account);
		// keyValues must come in key/value pairs. An odd count throws on the last key.
		for (int i = 0; i < keyValues.length; i += 2) {
			row.put(keyValues[i], keyValues[i + 1]);
		}
		// Fails the test unless the cloud answers exactly "success".
		assertEquals("success", LoginModel.updateUserCloudData(row));
		return id;
	}

	// Signs in through the launcher as a returning user does, and opens the main screen.
	protected MainActivity signIn(String account, String pin) throws Exception {
		// Must be saved before the launcher is set up below. The pin's length is saved along with
		// its hash.
		LoginModel.saveSharedPreference(app, account, EncryptionUtil.getMPassword(pin), pin.length(), "LOGIN_CONFIRMED", 0);
		Robolectric.buildActivity(Launch_Controller.class).setup();
		return waitForHome(follow(MainActivity.class));
	}

	// Each home page's map is laid out by work its views post once loaded; that work needs the activity, so a test
	// leaves the home pager only after it.
	protected static MainActivity waitForHome(MainActivity main) throws Exception {
		waitFor("the home pager", () -> {
			ViewPager pager = (ViewPager) main.findViewById(R.id.mainEventPager);
			// An empty pager never passes, so such a wait ends in the 30-second timeout.
			if (pager == null || pager.getAdapter() == null || pager.getChildCount() == 0) {
				return false;
			}
			for (int i = 0; i < pager.getChildCount(); i++) {
				// A map still at WRAP_CONTENT height has not yet had its posted layout work run.
				if (pager.getChildAt(i).findViewById(R.id.map).getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
					return false;
				}
			}
			return true;
		});
		return main;
	}

	protected static String text(View root, int id) {
		// Throws if the view is missing or is not a TextView.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	// Ticks (or unticks) friends by name in ChooseMembers_Activity.
	protected static void tick(Activity choose, String... names) {
		ListView list = (ListView) choose.findViewById(R.id.singleMemberList);
		for (int row = 0; row < list.getAdapter().getCount(); row++) {
			// Each row is built anew with no recycled view, so the click reaches the row's own
			// listener.
			View item = list.getAdapter().getView(row, null, list);
			// Names must match the whole text. A name given twice still clicks a row once, and
			// each click toggles the box.
			if (java.util.Arrays.asList(names).contains(text(item, R.id.friendName))) {
				item.findViewById(R.id.choiceBox).performClick();
			}
		}
	}

	// MemberDetails loads a member it doesn't hold in a task; its buttons work once it shows the member.
	protected static MemberDetails shown(MemberDetails details) throws Exception {
		// A non-empty name is the sign that the member has been loaded and shown.
		waitFor("the member", () -> ((TextView) details.findViewById(R.id.name)).length() > 0);
		return details;
	}

	// GreenMail receives the app's mail; the SMTP settings point at it.
	protected static synchronized GreenMail mail() {
		if (mail == null) {
			// Port 0 lets the system choose a free port, which is read back after start.
			mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
			mail.start();
			// Both properties are set only here, after start, because the port is known only then.
			System.setProperty("meeter.smtp.host", "127.0.0.1");
			System.setProperty("meeter.smtp.port", String.valueOf(mail.getSmtp().getPort()));
		}
		return mail;
	}

	// The pushes the push stand-in recorded for a user's alias.
	protected static List<JSONObject> pushesTo(int userId) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject push : Servers.push().pushes()) {
			// Matching the quoted id inside the alias array's text keeps 12 from matching "123".
			// Pushes without an alias array are skipped.
			if (push.optJSONArray("alias") != null && push.optJSONArray("alias").toString().contains("\"" + userId + "\"")) {
				found.add(push);
			}
		}
		return found;
	}

	protected static JSONObject cloudRow(int id) throws Exception {
		// Takes only the first row of "datas" and throws if there is none.
		return LoginModel.loadMemberCloudData(id).getJSONArray("datas").getJSONObject(0);
	}

	// Runs the main looper (advancing its clock) while background work goes on, until the condition holds.
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The 30-second limit is wall-clock time, not the looper's clock.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			// Each round moves the looper clock 100 ms but sleeps only 10 ms, so delayed posts
			// fire well before real time reaches them.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
	}

	protected static void idle(long millis) {
		// 0 runs only the work already due.
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	// Waits until the app's tasks started so far (they run one after another) have finished.
	protected static void waitForTasks() throws Exception {
		// Queued behind the app's tasks. It reads FINISHED only after its completion has run on
		// the main looper, which waitFor idles.
		AsyncTask<Void, Void, Void> marker = new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				return null;
			}
		}.execute();
		waitFor("the tasks", () -> marker.getStatus() == AsyncTask.Status.FINISHED);
	}

	// A local port that nothing listens on.
	protected static int closedPort() throws Exception {
		// The port is released on close, so nothing listens on it once this returns.
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	// Points the cloud at a closed port (a network failure); returns the host to put back.
	protected static String cloudDown() throws Exception {
		// Null when the property was never set. System.setProperty rejects null, so a caller
		// putting it back must clear it instead.
		String host = System.getProperty("meeter.cloud.host");
		System.setProperty("meeter.cloud.host", "http://localhost:" + closedPort());
		return host;
	}

	// Waits for the next activity the app starts.
	protected Intent nextStarted() throws Exception {
		final Intent[] next = new Intent[1];
		waitFor("an activity to start", new Callable<Boolean>() {
			public Boolean call() {
				// Taking the next started intent removes it, so each started intent is returned
				// only once.
				next[0] = shadowOf(app).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup takes the activity through create, start and resume, so it is visible on return.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	// Asserts that the app starts the given screen next, and builds it from the app's own intent.
	protected <T extends Activity> T follow(Class<T> expected) throws Exception {
		Intent intent = nextStarted();
		// An intent without a component (an implicit one) throws here.
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return start(expected, intent);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull("no view " + id, view);
		view.performClick();
		// Runs what the click posted before the caller checks anything.
		idle(0);
	}

	protected String toast() {
		// Null when no toast has been shown in this test.
		return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
	}

	protected String text(int resId) {
		return app.getString(resId);
	}

	private static class DataKeys {
		static boolean isMail(String account) {
			return account.contains("@");
		}
	}
}
