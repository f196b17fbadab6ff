/*
 * Checks the About page, menu page 7: its version label, and the rate row's view intent, help
 * screen and policy screen. It also checks the feedback screen, whose message must reach push
 * recipients 1 and 2 and the support mailbox. The cancel test queues the AsyncTask work in a list,
 * so the screen can close before sending runs.
 */
package com.alvalor.meeter.menufragment;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alvalor.meeter.MainActivity;
import com.alvalor.meeter.R;
import com.alvalor.meeter.menudetails.FeedBack;
import com.alvalor.meeter.menudetails.HelpCenter;
import com.alvalor.meeter.menudetails.PrivacyAndPolicy;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.mail.internet.MimeMessage;

// J62 about: version, rate, help centre, privacy policy; J63 send feedback.
public class AboutTest extends MenuTestBase {

	@Test
	public void aboutShowsVersionAndOpensRateHelpAndPolicy() throws Exception {
		String mobile = newMobile();
		cloudUser(mobile, "secret1");
		MainActivity main = signIn(mobile, "secret1");
		View about = menu(main, 7).getView();
		assertEquals("V 1.0", text(about, R.id.appVersion));
		ListView list = (ListView) about.findViewById(R.id.aboutLV);

		// Row 0 rates the app, row 1 opens feedback, row 2 the help centre. The privacy policy
		// sits in the list footer.
		row(list, 0);
		Intent rate = nextStarted();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.alvalor.meeter", rate.getDataString());
		row(list, 2);
		assertEquals(text(R.string.functions), title(follow(HelpCenter.class)));
		about.findViewById(R.id.footerView).performClick();
		assertEquals(text(R.string.privacy_policy), title(follow(PrivacyAndPolicy.class)));
	}

	@Test
	public void feedbackGoesByPushAndMail() throws Exception {
		mail();
		String mobile = newMobile();
		int me = cloudUser(mobile, "secret1", "NickName", "Fay");
		MainActivity main = signIn(mobile, "secret1");
		row((ListView) menu(main, 7).getView().findViewById(R.id.aboutLV), 1);
		final FeedBack feedback = follow(FeedBack.class);
		assertEquals(text(R.string.my_feedback), title(feedback));

		((EditText) feedback.findViewById(R.id.feedbackInput)).setText("   ");
		bar(feedback, R.id.confirmBtn);
		assertEquals(text(R.string.empty_feedback), toast());

		// Adding my id keeps these words unique among pushes and mails from earlier tests.
		String words = "Please add dark mode " + me;
		((EditText) feedback.findViewById(R.id.feedbackInput)).setText(words);
		bar(feedback, R.id.confirmBtn);
		waitFor("the sent dialog", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		assertEquals(text(R.string.feedback_sent),
				text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.noticeTitle));
		// The alert is a fixed prefix with my id and nickname, a line break, then the words.
		String expected = "安卓用户ID: " + me + ", nickName: Fay\n发来了用户反馈: " + words;
		JSONObject sentPush = null;
		// The last push to 1 whose alert matches is kept.
		for (JSONObject push : pushesTo(1)) {
			if (push.getString("alert").equals(expected)) {
				sentPush = push;
			}
		}
		boolean toBoth = false;
		for (JSONObject push : pushesTo(2)) {
			// The same push id must also have reached 2, so one feedback push went to both.
			toBoth |= push.getInt("id") == sentPush.getInt("id");
		}
		assertTrue(toBoth);
		assertEquals("000", sentPush.getJSONObject("extras").getString("NotificationSubType"));
		MimeMessage sent = null;
		// The mail is found by its text, since the recipient is the same for every feedback.
		for (MimeMessage m : mail().getReceivedMessages()) {
			if (m.getContent().toString().contains(words)) {
				sent = m;
			}
		}
		assertEquals("support@app.example", sent.getAllRecipients()[0].toString());
		assertEquals("重要：Android用户反馈", sent.getSubject());
		// The feedback screen is only checked as finishing after idle(4000).
		idle(4000);
		assertTrue(feedback.isFinishing());
	}

	// Cancel while the feedback is on its way: it still goes, and no dialog opens on the closed screen.
	@Test
	public void cancelWhileFeedbackIsSent() throws Exception {
		mail();
		String mobile = newMobile();
		int me = cloudUser(mobile, "secret1");
		MainActivity main = signIn(mobile, "secret1");
		row((ListView) menu(main, 7).getView().findViewById(R.id.aboutLV), 1);
		FeedBack feedback = follow(FeedBack.class);
		List<Runnable> tasks = new ArrayList<Runnable>();
		// Held from here, so the sending task waits until it is run by hand.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		((EditText) feedback.findViewById(R.id.feedbackInput)).setText("Bye " + me);
		bar(feedback, R.id.confirmBtn);
		// Cancel lands before the queued sending task has run.
		bar(feedback, R.id.cancelBtn);
		assertTrue(feedback.isFinishing());
		// Runs only the first queued task, the send started by confirm.
		tasks.remove(0).run();
		idle(0);
		// No dialog opens even though the send completed after the screen closed.
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(pushesTo(1).get(pushesTo(1).size() - 1).getString("alert").endsWith("Bye " + me));
	}
}
