package com.alvalor.meeter.menudetails;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvalor.meeter.Member_Popup;
import com.alvalor.meeter.R;
import com.alvalor.meeter.creation.EventJobsBase;
import com.alvalor.meeter.data.MTMeetDao;
import com.alvalor.meeter.friends.ChooseMembers_Activity;
import com.alvalor.meeter.friends.MemberDetails;
import com.alvalor.meeter.util.LoginModel;
import com.alvalor.meeter.util.MDate;

import org.json.JSONObject;
import org.junit.Test;

// J48-J51: an event's details, and what its organiser and members do there.
public class EventDetailsJobsTest extends EventJobsBase {

	private static final long HOUR = 3600000, NOW = System.currentTimeMillis();

	// J48: everything about my event, its members; the control button of canceled, ended, closed, open and live events.
	@Test
	public void eventDetails() throws Exception {
		int bob = user("Bob"), cat = user("Cat"), amy = user("Amy");
		int lunch = meet(amy, "Lunch", amy + "," + bob, "0,0", "" + cat, NOW + 24 * HOUR);
		LoginModel.updateCloudMeet(new JSONObject().put("_id", lunch).put("Brief", "Bring cards").put("CloseTime", "" + (NOW + 23 * HOUR))
				.put("ActivityRemind", text(R.string.two_hours_before)).put("TakeoffRemind", text(R.string.one_hour_before)));
		int gone = meet(bob, "Gone", bob + "," + amy, "0,0", "", NOW + 24 * HOUR);
		LoginModel.updateCloudMeet(new JSONObject().put("_id", gone).put("Status", 3));
		meet(bob, "Done", bob + "," + amy, "0,0", "", NOW - 5 * HOUR);
		int closed = meet(bob, "Closed", "" + bob, "0", "" + amy, NOW + 24 * HOUR);
		LoginModel.updateCloudMeet(new JSONObject().put("_id", closed).put("CloseTime", "" + (NOW - HOUR)));
		meet(bob, "Asked", "" + bob, "0", "" + amy, NOW + 24 * HOUR);
		meet(bob, "Bobs", bob + "," + amy, "0,0", "", NOW + 24 * HOUR);
		home(amy);
		String[] buttons = {"Leave event", "Accept invitation", "-Invitation closed", "-The event has ended", "-Event canceled"};
		for (int card = 0; card < buttons.length; card++) {
			EventDetails details = details(card);
			TextView control = (TextView) details.findViewById(R.id.controlButton);
			assertEquals(buttons[card], (control.isEnabled() ? "" : "-") + control.getText());
			click(details, R.id.backBtn);
		}

		EventDetails details = details(5);
		assertEquals("Lunch", text(details, R.id.eventTopic));
		assertEquals("by Amy", text(details, R.id.organizer));
		assertEquals("武林广场 体育场路1号", text(details, R.id.destinationAddress) + " " + text(details, R.id.destinationSubAddress));
		assertEquals(MDate.getStringDate(NOW + 24 * HOUR), text(details, R.id.eventTime));
		assertEquals("Bring cards", text(details, R.id.eventBrief));
		assertEquals(text(R.string.two_hours_before) + text(R.string.comma) + text(R.string.one_hour_before), text(details, R.id.reminders));
		assertEquals(MDate.getStringDate(NOW + 23 * HOUR), text(details, R.id.closeAt));
		assertEquals("2/3", text(details, R.id.confirmedNumber) + "/" + text(details, R.id.totalNumber));
		assertEquals("Manage event", text(details, R.id.controlButton));
		click(details, R.id.memberList);
		assertTrue(shadowOf(app).getLatestPopupWindow() instanceof Member_Popup);
		avatar(details, 1);
		assertEquals(bob, go(MemberDetails.class).getIntent().getIntExtra("memberId", 0));
	}

	// J49: Amy accepts Bob's invitation; Bob is told, and so are Cat (a member) and Dan (invited).
	@Test
	public void acceptInvitation() throws Exception {
		int bob = user("Bob"), cat = user("Cat"), dan = user("Dan"), amy = user("Amy");
		int asked = meet(bob, "Asked", bob + "," + cat, "0,0", amy + "," + dan, NOW + 24 * HOUR);
		home(amy);
		EventDetails details = details(0);
		click(details, R.id.controlButton);
		waitFor("accepted", () -> text(details, R.id.controlButton).equals(text(R.string.has_accepted)));
		JSONObject row = meetRow(asked);
		assertEquals(bob + "," + cat + "," + amy, row.getString("MemberList"));
		assertEquals("0,0,0", row.getString("MemberStatus"));
		assertEquals("" + dan, row.getString("PendingList"));
		assertEquals("" + asked, cloudRow(amy).getString("MeetList"));
		assertEquals("", cloudRow(amy).getString("CheckMeetList"));
		assertEquals("[n=102 Amy accepted Asked (invitation)]", pushed(bob).toString());
		assertEquals("[msg=40 Amy accepted Asked (invitation)]", pushed(dan).toString());
		assertEquals(1, pushesTo(cat).size());
	}

	// J50: the organiser swaps invited Cat for Dan ("+"), then cancels the event (after closing the dialog once).
	@Test
	public void manageAsOrganiser() throws Exception {
		int bob = user("Bob"), cat = user("Cat"), dan = user("Dan");
		int amy = user("Amy", "FriendList", bob + "," + cat + "," + dan);
		int lunch = meet(amy, "Lunch", amy + "," + bob, "0,0", "" + cat, NOW + 24 * HOUR);
		home(amy);
		EventDetails details = details(0);
		avatar(details, 3);
		ChooseMembers_Activity choose = go(ChooseMembers_Activity.class);
		tick(choose, "Cat", "Dan");
		click(choose, R.id.confirmBtn);
		assertEquals(text(R.string.sent_fi_check), ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString());
		clickIn(dialog(), R.id.tDConfirmBtn);
		handBack(choose, details);
		waitFor("Dan invited", () -> pushesTo(dan).size() == 1);
		assertEquals("" + dan, meetRow(lunch).getString("PendingList"));
		assertEquals(amy + "," + bob, meetRow(lunch).getString("MemberList"));
		assertEquals("[n=100 Amy invites you to: Lunch]", pushed(dan).toString());
		assertEquals("[msg=43 Amy removed you from Lunch.]", pushed(cat).toString());
		assertEquals(4, ((LinearLayout) details.findViewById(R.id.memberScrollView)).getChildCount());

		click(details, R.id.controlButton);
		clickIn(dialog(), R.id.dismissBtn);
		click(details, R.id.controlButton);
		clickIn(dialog(), R.id.negativeBtn1);
		clickIn(dialog(), R.id.tDConfirmBtn);
		waitFor("canceled", () -> text(details, R.id.controlButton).equals(text(R.string.event_canceled)));
		assertEquals("3", meetRow(lunch).getString("Status"));
		assertEquals(3, new MTMeetDao(app).findMeet(lunch).getStatus());
		assertEquals("[n=106 Amy canceled the event Lunch]", pushed(bob).toString());
	}

	// J51: Amy leaves Bob's event (keeping it once); Bob and Cat are told.
	@Test
	public void quitAsMember() throws Exception {
		int bob = user("Bob"), cat = user("Cat"), amy = user("Amy");
		int bobs = meet(bob, "Bobs", bob + "," + amy + "," + cat, "0,0,0", "", NOW + 24 * HOUR);
		home(amy);
		EventDetails details = details(0);
		click(details, R.id.controlButton);
		clickIn(dialog(), R.id.tDDismissBtn);
		click(details, R.id.controlButton);
		clickIn(dialog(), R.id.tDConfirmBtn);
		waitFor("left", () -> text(details, R.id.controlButton).equals(text(R.string.quit_event_confirmed)));
		assertEquals("0,-100,0", meetRow(bobs).getString("MemberStatus"));
		assertEquals("", cloudRow(amy).getString("MeetList"));
		assertNull(new MTMeetDao(app).findMeet(bobs));
		assertEquals("[n=107 Amy left the event Bobs]", pushed(bob).toString());
		assertEquals("[msg=42 Amy left the event Bobs]", pushed(cat).toString());
	}

	private static void avatar(EventDetails details, int i) {
		((ViewGroup) ((LinearLayout) details.findViewById(R.id.memberScrollView)).getChildAt(i)).getChildAt(0).performClick();
		idle(0);
	}
}
