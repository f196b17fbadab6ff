/*
 * Drives the event-details screen through whole user journeys under Robolectric. Each test seeds
 * users and meets with the inherited helpers, opens the home list as one user and picks a card's
 * details. It then acts on the control button, the member list or the avatars, answering dialogs
 * by button id. Afterwards it checks some of the screen text, the cloud rows, the local meet store
 * and the pushes each user received. Asynchronous results are awaited with waitFor on a visible
 * condition, such as the control button's new text, rather than a fixed delay.
 */
package com.alvalor.meeter.menudetails;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvalor.meeter.Member_Popup;
import com.alvalor.meeter.R;
import com.alvalor.meeter.creation.EventJobsBase;
import com.alvalor.meeter.data.MTMeet;
import com.alvalor.meeter.data.MTMeetDao;
import com.alvalor.meeter.friends.ChooseMembers_Activity;
import com.alvalor.meeter.friends.MemberDetails;
import com.alvalor.meeter.util.LoginModel;
import com.alvalor.meeter.util.MDate;


import org.json.JSONObject;
import org.junit.Test;

// J48-J51: an event's details, and what its organiser and members do there.
public class EventDetailsJobsTest extends EventJobsBase {

	// J48: everything about my event, its members; the control button of canceled, ended, closed, open and live events.
	@Test
	public void eventDetails() throws Exception {
		int bob = user("Bob"), cat = user("Cat"), amy = user("Amy");
		String twoHours = text(R.string.two_hours_before), oneHour = text(R.string.one_hour_before);
		// The arguments after the topic line up with the cloud fields MemberList, MemberStatus and
		// PendingList that acceptInvitation reads back, so the status list carries one entry per
		// member. The trailing pairs set further fields, such as CloseTime and the two reminders.
		meet(amy, "Lunch", amy + "," + bob, "0,0", "" + cat, NOW + 24 * HOUR, "Brief", "Bring cards", "CloseTime", "" + (NOW + 23 * HOUR),
				"ActivityRemind", twoHours, "TakeoffRemind", oneHour);
		// Status 3 is the canceled state: this card's button must read "Event canceled", and
		// cancelling in manageAsOrganiser stores the same 3.
		meet(bob, "Gone", bob + "," + amy, "0,0", "", NOW + 24 * HOUR, "Status", 3);
		// Starting five hours before NOW puts this meet in the past, so its button must say the
		// event has ended.
		meet(bob, "Done", bob + "," + amy, "0,0", "", NOW - 5 * HOUR);
		// Amy is still pending, but the reply deadline passed an hour ago, so she can no longer
		// accept.
		meet(bob, "Closed", "" + bob, "0", "" + amy, NOW + 24 * HOUR, "CloseTime", "" + (NOW - HOUR));
		meet(bob, "Asked", "" + bob, "0", "" + amy, NOW + 24 * HOUR);
		meet(bob, "Bobs", bob + "," + amy, "0,0", "", NOW + 24 * HOUR);
		home(amy);
		// The home list is expected newest first, so cards 0 to 4 are Bobs, Asked, Closed, Done
		// and Gone, and Lunch, made first, is card 5. A leading "-" marks a button that must be
		// disabled.
		String[] buttons = {"Leave event", "Accept invitation", "-Invitation closed", "-The event has ended", "-Event canceled"};
		for (int card = 0; card < buttons.length; card++) {
			EventDetails details = details(card);
			TextView control = (TextView) details.findViewById(R.id.controlButton);
			// The prefix is built here so that one string checks both the label and the enabled
			// state, e.g. a disabled "Event canceled" gives "-Event canceled".
			assertEquals(buttons[card], (control.isEnabled() ? "" : "-") + control.getText());
			// Returns to the home list before the next card is opened by index.
			click(details, R.id.backBtn);
		}

		EventDetails details = details(5);
		// Confirmed is 2 because `amy` and `bob` both have status 0, and total is 3 because it
		// also counts `cat`, who is only invited. Amy organises this meet, so her button offers
		// management instead of leave or accept.
		assertEquals("Lunch|by Amy|武林广场|体育场路1号|" + MDate.getStringDate(NOW + 24 * HOUR) + "|Bring cards|" + twoHours
				+ text(R.string.comma) + oneHour + "|" + MDate.getStringDate(NOW + 23 * HOUR) + "|2|3|Manage event", texts(details, R.id.eventTopic,
				R.id.organizer, R.id.destinationAddress, R.id.destinationSubAddress, R.id.eventTime, R.id.eventBrief, R.id.reminders,
				R.id.closeAt, R.id.confirmedNumber, R.id.totalNumber, R.id.controlButton));
		click(details, R.id.memberList);
		assertTrue(shadowOf(app).getLatestPopupWindow() instanceof Member_Popup);
		// Avatar cells follow MemberList order (`amy`, `bob`), so index 1 opens Bob's member
		// details.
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
		// Accepting appends Amy to the end of MemberList with status 0 and drops her from
		// PendingList, which leaves only `dan`.
		assertEquals(bob + "," + cat + "," + amy + "|0,0,0|" + dan, cloud(asked, "MemberList", "MemberStatus", "PendingList"));
		assertEquals(asked + "|", cloud(-amy, "MeetList", "CheckMeetList"));
		// Organiser, still-invited user and existing member are each told, in different push
		// forms. Only the count is checked for `cat`.
		assertEquals("[n=102 Amy accepted Asked (invitation)]", pushed(bob));
		assertEquals("[msg=40 Amy accepted Asked (invitation)]", pushed(dan));
		assertEquals(1, pushesTo(cat).size());
	}

	// J48: a meet stored without start, end or reply deadline shows them as not set.
	@Test
	public void eventDetailsWithoutTimes() throws Exception {
		int amy = user("Amy");
		int lunch = meet(amy, "Lunch", "" + amy, "0", "", NOW + 24 * HOUR);
		home(amy);
		// The row is blanked after home(amy), and the screen below is started straight from its
		// eventID, so the details read the blanked times.
		MTMeet stored = new MTMeetDao(app).findMeet(lunch);
		stored.setStartTime("");
		stored.setEndTime("");
		stored.setCloseTime("");
		new MTMeetDao(app).updateMeetDB(stored);
		EventDetails details = start(EventDetails.class, new Intent(app, EventDetails.class).putExtra("eventID", lunch));
		// The control button gets its text only once the details have loaded, so an empty label
		// means the screen is not ready yet.
		waitFor("the details", () -> !text(details, R.id.controlButton).isEmpty());
		assertEquals(text(R.string.not_set_time) + "|" + text(R.string.wait_to_set), texts(details, R.id.eventTime, R.id.closeAt));
	}

	// J49: a meet already in Amy's cloud list (accepted on her other phone) stays there.
	@Test
	public void acceptListedInvitation() throws Exception {
		int bob = user("Bob"), amy = user("Amy");
		int asked = meet(bob, "Asked", "" + bob, "0", "" + amy, NOW + 24 * HOUR);
		home(amy);
		EventDetails details = details(0);
		// Writing MeetList directly makes the meet already listed for Amy before she accepts, as
		// if she had accepted on another device.
		assertEquals("success", LoginModel.updateUserCloudData(new JSONObject().put("_id", amy).put("MeetList", "" + asked)));
		click(details, R.id.controlButton);
		waitFor("accepted", () -> text(details, R.id.controlButton).equals(text(R.string.has_accepted)));
		// Exactly one entry must remain: accepting does not append the id a second time.
		assertEquals("" + asked, cloud(-amy, "MeetList"));
	}

	// J50: the organiser swaps invited Cat for Dan ("+"), then cancels the event (after closing the dialog once).
	@Test
	public void manageAsOrganiser() throws Exception {
		int bob = user("Bob"), cat = user("Cat"), dan = user("Dan");
		// Bob, Cat and Dan must be Amy's friends, otherwise the member chooser has nobody to
		// offer.
		int amy = user("Amy", "FriendList", bob + "," + cat + "," + dan);
		int lunch = meet(amy, "Lunch", amy + "," + bob, "0,0", "" + cat, NOW + 24 * HOUR);
		home(amy);
		EventDetails details = details(0);
		// Cells 0 to 2 are `amy`, `bob` and the invited `cat`, so index 3 is the add cell after
		// them.
		avatar(details, 3);
		ChooseMembers_Activity choose = go(ChooseMembers_Activity.class);
		// After ticking both names, the assertions below expect Dan invited and Cat removed.
		tick(choose, "Cat", "Dan");
		click(choose, R.id.confirmBtn);
		assertEquals(text(R.string.sent_fi_check), dialogText(R.id.alertTitle));
		answer(R.id.tDConfirmBtn);
		// Passes the chooser's result back to the details screen, which then sends the invitations
		// and removals.
		handBack(choose, details);
		waitFor("Dan invited, Cat told", () -> pushesTo(dan).size() == 1 && pushesTo(cat).size() == 1);
		assertEquals(dan + "|" + amy + "," + bob, cloud(lunch, "PendingList", "MemberList"));
		assertEquals("[n=100 Amy invites you to: Lunch]", pushed(dan));
		assertEquals("[msg=43 Amy removed you from Lunch.]", pushed(cat));
		// The strip still has four cells: `amy`, `bob`, `dan` and the add cell.
		assertEquals(4, ((LinearLayout) details.findViewById(R.id.memberScrollView)).getChildCount());

		click(details, R.id.controlButton);
		// The first dialog is dismissed, so nothing changes yet. The second time, negativeBtn1
		// leads to a confirmation whose confirm button cancels.
		answer(R.id.dismissBtn);
		click(details, R.id.controlButton);
		answer(R.id.negativeBtn1);
		answer(R.id.tDConfirmBtn);
		waitFor("canceled", () -> text(details, R.id.controlButton).equals(text(R.string.event_canceled)));
		// The canceled status must reach both the cloud row, as text, and the local store, as an
		// int.
		assertEquals("3", cloud(lunch, "Status"));
		assertEquals(3, new MTMeetDao(app).findMeet(lunch).getStatus());
		assertEquals("[n=106 Amy canceled the event Lunch]", pushed(bob));
	}

	// J51: Amy leaves Bob's event (keeping it once); Bob and Cat are told.
	@Test
	public void quitAsMember() throws Exception {
		int bob = user("Bob"), cat = user("Cat"), amy = user("Amy");
		int bobs = meet(bob, "Bobs", bob + "," + amy + "," + cat, "0,0,0", "", NOW + 24 * HOUR);
		home(amy);
		EventDetails details = details(0);
		click(details, R.id.controlButton);
		answer(R.id.tDDismissBtn);
		click(details, R.id.controlButton);
		answer(R.id.tDConfirmBtn);
		waitFor("left", () -> text(details, R.id.controlButton).equals(text(R.string.quit_event_confirmed)));
		// Amy is second in MemberList, so the middle status turns to -100 while the other two stay
		// 0. Her MeetList is left empty.
		assertEquals("0,-100,0|", cloud(bobs, "MemberStatus") + "|" + cloud(-amy, "MeetList"));
		// Leaving also deletes the meet from Amy's local store.
		assertNull(new MTMeetDao(app).findMeet(bobs));
		assertEquals("[n=107 Amy left the event Bobs]", pushed(bob));
		assertEquals("[msg=42 Amy left the event Bobs]", pushed(cat));
	}

	// J51: with the cloud out of reach Amy is told, and stays in the event.
	@Test
	public void quitWithoutNetwork() throws Exception {
		int bob = user("Bob"), amy = user("Amy");
		int bobs = meet(bob, "Bobs", bob + "," + amy, "0,0", "", NOW + 24 * HOUR);
		home(amy);
		EventDetails details = details(0);
		// cloudDown returns the previous host. Restoring it in finally keeps a failed wait from
		// cutting off every later test from the cloud.
		String host = cloudDown();
		try {
			click(details, R.id.controlButton);
			answer(R.id.tDConfirmBtn);
			waitFor("the error", () -> text(R.string.network_error).equals(toast()));
		} finally {
			System.setProperty("meeter.cloud.host", host);
		}
		// The failed leave changes nothing: the button still offers leaving, and both statuses
		// stay 0.
		assertEquals("Leave event|0,0", text(details, R.id.controlButton) + "|" + cloud(bobs, "MemberStatus"));
		assertNotNull(new MTMeetDao(app).findMeet(bobs));
	}

	/**
	 * Each child of the member strip is a cell whose first child takes the click. Idling
	 * afterwards lets the started screen or popup show before the caller checks it.
	 */
	private static void avatar(EventDetails details, int i) {
		((ViewGroup) ((LinearLayout) details.findViewById(R.id.memberScrollView)).getChildAt(i)).getChildAt(0).performClick();
		idle(0);
	}
}
