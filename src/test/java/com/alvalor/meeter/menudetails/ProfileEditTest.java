/*
 * Runs the profile editor against the test cloud, image, mail and SMS servers. Each test signs in
 * and opens EditProfile from the profile fragment's action-bar button. It then types into fields
 * and saves, and finally reads back the cloud row, the uploaded photo, the pushes or the mailed
 * code. The fields `main` and `profile` carry the signed-in screen from openEditProfile to later
 * checks and reopenings, so openEditProfile runs first in every test. ID, e-mail and mobile
 * changes go through EditProfileDetail, where a code is requested with getVerifyCode and checked
 * as it is typed.
 */
package com.alvalor.meeter.menudetails;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.alvalor.meeter.MainActivity;
import com.alvalor.meeter.R;
import com.alvalor.meeter.menufragment.MenuTestBase;
import com.alvalor.meeter.util.DBBitmapUtility;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import cn.smssdk.SMSSDK;
import eu.janmuller.android.simplecropimage.CropImage;
import stubs.server.Servers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

// J35 edit my profile, J36 change the Meeter ID, e-mail or mobile with a code.
public class ProfileEditTest extends MenuTestBase {

	/**
	 * Set by openEditProfile. Its action-bar button reopens the editor after a save.
	 */
	private MainActivity main;
	/**
	 * Menu page 0, the profile, whose views are checked after the editor returns its result.
	 */
	private Fragment profile;

	// EditProfileDetail unregisters its SMS handler when destroyed; the screens here are left open.
	@After
	public void unregisterSmsHandlers() {
		SMSSDK.unregisterAllEventHandler();
	}

	// Signs in and opens EditProfile from my profile's action-bar icon, as the user does.
	private Intent openEditProfile(String account, String pin) throws Exception {
		main = signIn(account, pin);
		profile = menu(main, 0);
		bar(main, R.id.actionBtn);
		// Only the intent is captured here. Each test launches it itself, with start or
		// buildActivity, so it controls the editor's lifecycle.
		Intent intent = nextStarted();
		assertEquals(EditProfile.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * setText fires the field's text watchers, so typing a verification code can start its check.
	 * Idling lets the posted work finish before the next step.
	 */
	private static void type(Activity activity, int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
		idle(0);
	}

	// Waits until the toast has been shown, then forgets the toasts shown so far. SMSSDK answers every handler still
	// registered, also those of screens left open by earlier tests, so the latest toast need not be this screen's.
	private void waitToast(final int resId) throws Exception {
		// Passes when the toast was shown at any point, not only when it is the latest.
		waitFor(text(resId), new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text(resId));
			}
		});
		ShadowToast.reset();
	}

	// First the fields alone (with a nickname mistake), then a photo from the gallery, cropped square.
	@Test
	public void editProfileSavesFieldsAndPhotoAndTellsFriends() throws Exception {
		// cloudUser takes an account, a password and then field name/value pairs, and returns the
		// new user's id.
		int friend = cloudUser(newMobile(), "secret2", "NickName", "Fred");
		String mobile = newMobile();
		int me = cloudUser(mobile, "secret1", "NickName", "Eve", "FriendList", String.valueOf(friend));
		Intent editIntent = openEditProfile(mobile, "secret1");
		// The job row stays hidden while no company or job is set.
		assertEquals(View.GONE, profile.getView().findViewById(R.id.jobView).getVisibility());
		EditProfile edit = start(EditProfile.class, editIntent);
		assertEquals("Eve", ((EditText) edit.findViewById(R.id.nickName)).getText().toString());
		type(edit, R.id.nickName, "Eve<3");
		// The nickname with "<" is refused with an immediate toast, and nothing is saved.
		bar(edit, R.id.confirmBtn);
		assertEquals(text(R.string.nickname_error), toast());
		type(edit, R.id.nickName, "Eve Li");
		type(edit, R.id.cityValue, "Suzhou");
		type(edit, R.id.companyValue, "Alvalor");
		type(edit, R.id.jobValue, "Designer");
		type(edit, R.id.schoolValue, "Fudan");
		type(edit, R.id.majorValue, "Maths");
		type(edit, R.id.hobbyValue, "Chess");
		type(edit, R.id.mottoValue, "Carpe diem");
		// save waits for the editor to finish, then expects the saved toast.
		save(edit);

		JSONObject row = cloudRow(me);
		assertEquals("Eve Li", row.getString("NickName"));
		// The city field is stored under Nativeplace.
		assertEquals("Suzhou", row.getString("Nativeplace"));
		assertEquals("Alvalor", row.getString("Company"));
		assertEquals("Maths", row.getString("Major"));
		assertEquals("Carpe diem", row.getString("Motto"));
		List<JSONObject> pushes = pushesTo(friend);
		// The newest push to the friend carries the change notice under payload.message, with the
		// mobile number first in its text.
		JSONObject message = pushes.get(pushes.size() - 1).getJSONObject("payload").getJSONObject("message");
		assertEquals(mobile + text(R.string.meet_is_updated) + text(R.string.profile_info), message.getString("msg_content"));
		assertEquals("60", message.getJSONObject("extras").getString("Status"));

		// my profile reloads on the result
		returnResult(edit, editIntent, main);
		View view = profile.getView();
		assertEquals("Eve Li", text(view, R.id.name));
		assertEquals("Suzhou", text(view, R.id.liveAt));
		// Company and job are joined with the comma string, and now that they are set the job row
		// shows.
		assertEquals("Alvalor" + text(R.string.comma) + "Designer", text(view, R.id.mJob));
		assertEquals(View.VISIBLE, view.findViewById(R.id.jobView).getVisibility());
		assertEquals("Carpe diem", text(view, R.id.mMotto));

		bar(main, R.id.actionBtn);
		edit = start(EditProfile.class, nextStarted());
		assertEquals("Suzhou", ((EditText) edit.findViewById(R.id.cityValue)).getText().toString());
		// Only the photo changes in this second save, and the nickname must survive it.
		pickPhoto(edit);
		save(edit);
		byte[] photo = Servers.image().image(DBBitmapUtility.profilePhotoName(String.valueOf(me)));
		Bitmap uploaded = BitmapFactory.decodeByteArray(photo, 0, photo.length);
		// The 300x200 picture comes back cropped to 200x200, the size of its shorter side.
		assertEquals(200, uploaded.getWidth());
		assertEquals(200, uploaded.getHeight());
		assertEquals("Eve Li", cloudRow(me).getString("NickName"));
	}

	// Picks a 300x200 picture from the gallery and crops it square.
	private void pickPhoto(EditProfile edit) throws Exception {
		click(edit, R.id.profileImage);
		// positiveBtn2 in the photo dialog starts the ACTION_PICK gallery intent.
		dialogClick(R.id.positiveBtn2);
		Intent pick = nextStarted();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A real PNG is written so that the picked Uri points at a file that decodes.
		File picture = new File(app.getCacheDir(), "pick.png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Delivers the gallery result as if the user had chosen the file, which makes the editor
		// start the cropper.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Intent cropIntent = nextStarted();
		// The cropper runs as its own activity, and its result is handed back to the editor.
		returnResult(start(CropImage.class, cropIntent), cropIntent, edit);
	}

	// A photo picked, then left with Cancel, is not saved by the next edit.
	@Test
	public void cancelledPhotoIsNotSavedLater() throws Exception {
		String mobile = newMobile();
		int me = cloudUser(mobile, "secret1");
		// Built through a controller so the test can destroy this editor after Cancel.
		ActivityController<EditProfile> first = Robolectric.buildActivity(EditProfile.class,
				openEditProfile(mobile, "secret1")).setup();
		pickPhoto(first.get());
		bar(first.get(), R.id.cancelBtn);
		// Tearing the editor down fully before reopening ensures the next save starts from a new
		// editor.
		first.pause().stop().destroy();
		idle(0);
		bar(main, R.id.actionBtn);
		save(start(EditProfile.class, nextStarted()));
		// Null means no image was stored under my photo name.
		assertNull(Servers.image().image(DBBitmapUtility.profilePhotoName(String.valueOf(me))));
	}

	// Background tasks wait here until the test runs them.
	private static List<Runnable> holdTasks() {
		final List<Runnable> tasks = new ArrayList<Runnable>();
		// From here on, every AsyncTask queued through Robolectric's paused AsyncTask shadow lands
		// in the list instead of running. It stays that way for the rest of the test.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		return tasks;
	}

	private static void runTasks(List<Runnable> tasks) {
		// Runs tasks first in, first out. A task queued while another runs is also run before the
		// loop ends.
		while (!tasks.isEmpty()) {
			tasks.remove(0).run();
		}
		idle(0);
	}

	private ActivityController<EditProfileDetail> detail() throws Exception {
		// A controller, not a started activity, so the caller can destroy the detail screen before
		// its held tasks run.
		return Robolectric.buildActivity(EditProfileDetail.class, nextStarted()).setup();
	}

	// Leaving while the check of a taken ID or mobile still runs: the error is still told.
	@Test
	public void leavingWhileTheCheckRuns() throws Exception {
		String takenMobile = newMobile();
		// nanoTime mod 1,000,000 gives a suffix of up to six digits, e.g. "taken_123456", so IDs
		// from earlier runs on the same server do not clash.
		String takenId = "taken_" + (System.nanoTime() % 1000000);
		cloudUser(takenMobile, "secret2", "_name", takenId);
		String email = "idb" + newMobile() + "@mail.example";
		cloudUser(email, "secret1");
		EditProfile edit = start(EditProfile.class, openEditProfile(email, "secret1"));
		// Held from here, so the check started by the confirm below waits until runTasks.
		List<Runnable> tasks = holdTasks();
		click(edit, R.id.idValue);
		ActivityController<EditProfileDetail> detail = detail();
		type(detail.get(), R.id.newInput, takenId);
		bar(detail.get(), R.id.confirmBtn);
		// The screen is gone before the server check runs.
		detail.pause().stop().destroy();
		runTasks(tasks);
		// The refusal is still toasted after its screen was destroyed.
		assertEquals(text(R.string.username_exist_error), toast());

		bar(main, R.id.actionBtn);
		// The executor is still overridden, so the mobile check is held in the same list.
		click(start(EditProfile.class, nextStarted()), R.id.mobileValue);
		detail = detail();
		type(detail.get(), R.id.newInput, takenMobile);
		click(detail.get(), R.id.getVerifyCode);
		detail.pause().stop().destroy();
		runTasks(tasks);
		assertEquals(text(R.string.mobile_exist_error), toast());
	}

	private void save(final EditProfile edit) throws Exception {
		bar(edit, R.id.confirmBtn);
		waitFor("EditProfile to close", new Callable<Boolean>() {
			public Boolean call() {
				return edit.isFinishing();
			}
		});
		assertEquals(text(R.string.info_saved), toast());
	}

	// The e-mail: a taken one is refused, confirming without a code or with a wrong one fails, the mailed code works.
	@Test
	public void changeEmailWithMailedCode() throws Exception {
		// mail() is called before any code is requested, and again in mailedCode to read the
		// received messages.
		mail();
		String taken = "taken" + newMobile() + "@mail.example";
		cloudUser(taken, "secret2");
		String mobile = newMobile();
		int me = cloudUser(mobile, "secret1");
		EditProfile edit = start(EditProfile.class, openEditProfile(mobile, "secret1"));
		click(edit, R.id.emailValue);
		EditProfileDetail detail = follow(EditProfileDetail.class);
		assertEquals(text(R.string.set_email), title(detail));

		type(detail, R.id.newInput, taken);
		click(detail, R.id.getVerifyCode);
		waitToast(R.string.email_exist_error);

		String email = "eve" + newMobile() + "@mail.example";
		type(detail, R.id.newInput, email);
		bar(detail, R.id.confirmBtn);
		// Confirming before any code is asked for fails at once, without waiting.
		assertEquals(text(R.string.code_rerror), toast());
		click(detail, R.id.getVerifyCode);
		waitToast(R.string.code_sent_to_email);
		String code = mailedCode(email);
		// The wrong code is chosen to differ from the real one. If the mailed code is "000000",
		// "000001" is typed instead.
		type(detail, R.id.inputVerificationCode, code.equals("000000") ? "000001" : "000000");
		assertEquals(text(R.string.code_input_error), toast());
		type(detail, R.id.inputVerificationCode, code);
		// A correct e-mail code is accepted as soon as it is typed, which shows the rightCode
		// mark.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.rightCode).getVisibility());
		type(detail, R.id.newInput, "other" + email);
		// Changing the address after the code was checked makes confirm fail, because the code
		// belongs to the first address.
		bar(detail, R.id.confirmBtn);
		assertEquals(text(R.string.email_double_check_error), toast());
		type(detail, R.id.newInput, email);
		bar(detail, R.id.confirmBtn);
		waitToast(R.string.info_saved);
		assertEquals(email, cloudRow(me).getString("Email"));
		// The editor is only checked as finishing after idle(1000).
		idle(1000);
		assertTrue(detail.isFinishing());
	}

	private String mailedCode(final String to) throws Exception {
		// A one-slot array lets the anonymous Callable hand the found message back out.
		final MimeMessage[] found = new MimeMessage[1];
		waitFor("mail to " + to, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				for (MimeMessage m : mail().getReceivedMessages()) {
					// Only the first recipient is compared, and with no break the last matching
					// message wins.
					if (m.getAllRecipients()[0].toString().equals(to)) {
						found[0] = m;
					}
				}
				return found[0] != null;
			}
		});
		// Captures the six digits between the colour-styled tag and the next "<". The find must
		// succeed, or the mail held no code.
		Matcher matcher = Pattern.compile("#1b88ff\">(\\d{6})<").matcher(found[0].getContent().toString());
		assertTrue(matcher.find());
		return matcher.group(1);
	}

	// The Meeter ID (editable only while it equals the e-mail or mobile) and the mobile with an SMS code.
	@Test
	public void changeMeeterIdAndMobile() throws Exception {
		String takenMobile = newMobile();
		String takenId = "taken_" + (System.nanoTime() % 1000000);
		cloudUser(takenMobile, "secret2", "_name", takenId);
		String email = "ida" + newMobile() + "@mail.example";
		int me = cloudUser(email, "secret1");
		EditProfile edit = start(EditProfile.class, openEditProfile(email, "secret1"));
		click(edit, R.id.idValue);
		EditProfileDetail detail = follow(EditProfileDetail.class);
		assertEquals(text(R.string.set_meeter_id), title(detail));
		type(detail, R.id.newInput, "9lives");
		// A badly formed ID is refused at once with a toast. The taken ID below needs a server
		// round trip, hence waitToast.
		bar(detail, R.id.confirmBtn);
		assertEquals(text(R.string.meeterid_error), toast());
		type(detail, R.id.newInput, takenId);
		bar(detail, R.id.confirmBtn);
		waitToast(R.string.username_exist_error);
		// Same six-digit suffix scheme as `takenId`, so each run sets a new ID.
		String id = "ida_" + (System.nanoTime() % 1000000);
		type(detail, R.id.newInput, id);
		bar(detail, R.id.confirmBtn);
		waitToast(R.string.info_saved);
		assertEquals(id, cloudRow(me).getString("_name"));

		// now that it differs from the e-mail it can no longer change
		bar(main, R.id.actionBtn);
		edit = start(EditProfile.class, nextStarted());
		click(edit, R.id.idValue);
		// Refused at once, with no detail screen started.
		assertEquals(text(R.string.id_isnot_editable), toast());

		click(edit, R.id.mobileValue);
		detail = follow(EditProfileDetail.class);
		assertEquals(text(R.string.set_mobile), title(detail));
		type(detail, R.id.newInput, takenMobile);
		click(detail, R.id.getVerifyCode);
		waitToast(R.string.mobile_exist_error);
		final String mobile = newMobile();
		type(detail, R.id.newInput, mobile);
		click(detail, R.id.getVerifyCode);
		waitToast(R.string.code_sent_to_mobile);
		// SMSSDK.lastCode returns the code sent to that number. Mobile codes here are four digits.
		String code = SMSSDK.lastCode(mobile);
		// As with the e-mail, the wrong code is picked to differ from the real one. Unlike the
		// e-mail, the mobile code check toasts asynchronously.
		type(detail, R.id.inputVerificationCode, code.equals("0000") ? "0001" : "0000");
		waitToast(R.string.code_input_error);
		final View right = detail.findViewById(R.id.rightCode);
		type(detail, R.id.inputVerificationCode, code);
		// Waits for the mark instead of asserting right away, because the mobile code is accepted
		// asynchronously.
		waitFor("the code to be accepted", new Callable<Boolean>() {
			public Boolean call() {
				return right.getVisibility() == View.VISIBLE;
			}
		});
		bar(detail, R.id.confirmBtn);
		waitToast(R.string.info_saved);
		assertEquals(mobile, cloudRow(me).getString("Tel"));
	}
}
