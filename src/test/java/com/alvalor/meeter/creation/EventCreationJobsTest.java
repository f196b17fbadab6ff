/*
 * Drives the event form end to end through EventJobsBase's helpers: each test makes cloud users,
 * signs one in with home, walks the screens with go, and checks the outcome in the cloud rows, the
 * pushes and the local DAOs. go must come right after the tap that starts a screen. handBack must
 * run once the chooser has confirmed, so the form receives its result. The dialog answers and
 * waitFor polls sit between publishing and the checks, so the checks read the rows only after the
 * app's answer appears.
 */
package com.alvalor.meeter.creation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.alvalor.meeter.MainActivity;
import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MTMeetDao;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.friends.ChooseMembers_Activity;
import com.alvalor.meeter.util.MDate;

import java.util.Calendar;

import org.junit.Test;

import stubs.server.Servers;

// J28-J32: compose, publish and update an event.
public class EventCreationJobsTest extends EventJobsBase {

	// J28: no topic at first; brief, two invitees, no time (asked); the meet, the lists, the snapshot, the pushes.
	@Test
	public void publishNewEvent() throws Exception {
		// user's extra arguments are key/value pairs written to the new cloud row, so Amy's
		// FriendList becomes the two ids joined by a comma.
		int bob = user("Bob"), cat = user("Cat"), amy = user("Amy", "FriendList", bob + "," + cat);
		home(amy);
		EventCreation_Activity create = newEvent();
		// With no topic, confirming only shows a toast and nothing is published yet.
		click(create, R.id.confirmBtn);
		assertEquals(text(R.string.no_topic_alert), toast());
		type(create, R.id.eventTopic, "Lunch");
		type(create, R.id.eventBrief, "Bring cards");
		click(create, R.id.addMembers);
		ChooseMembers_Activity choose = go(ChooseMembers_Activity.class);
		tick(choose, "Bob", "Cat");
		click(choose, R.id.confirmBtn);
		// Without handing the chooser's result to the form, memberCounter would not read 2.
		handBack(choose, create);
		assertEquals("2" + text(R.string.person_unit), text(create, R.id.memberCounter));
		click(create, R.id.confirmBtn);
		assertEquals(text(R.string.missing_start_time), dialogText(R.id.alertMessage));
		// Accepting the missing-start-time alert publishes anyway, which is why StartTime is
		// stored as 0 below.
		answer(R.id.tDConfirmBtn);
		waitFor("released", () -> dialog().findViewById(R.id.noticeBtn) != null);
		// A negative id makes cloud read Amy's user row; her MeetList holds only this meet, so it
		// parses as a single id.
		int meet = Integer.parseInt(cloud(-amy, "MeetList"));
		assertEquals("Lunch|武林广场|Bring cards|0|" + amy, cloud(meet, "_name", "Place", "Brief", "StartTime", "MemberList"));
		// Compared as sets, since the phone orders friends by a HashSet.
		assertEquals(items(bob + "," + cat), items(cloud(meet, "PendingList")));
		assertEquals(meet + "|" + meet, cloud(-bob, "CheckMeetList") + "|" + cloud(-cat, "CheckMeetList"));
		assertNotNull(Servers.image().image("meet_" + meet + ".jpg"));
		assertEquals("[n=100 Amy invites you to: Lunch]", pushed(cat));
		assertEquals("Lunch", new MTMeetDao(app).findMeet(meet).getTopic());
		answer(R.id.noticeBtn);
		idle(1000);
		go(MainActivity.class);
	}

	// J29: start tomorrow 18:30, end 20:00, no close time; published with nobody invited (asked).
	@Test
	public void setTheTime() throws Exception {
		home(user("Amy"));
		EventCreation_Activity create = newEvent();
		click(create, R.id.btnCalender);
		View popup = shadowOf(app).getLatestPopupWindow().getContentView();
		// Each array holds the picker id, then the date index, hour and minute; the checks below
		// expect date index 4 to land on tomorrow.
		int[] start = {R.id.mStartPicker, 4, 18, 30}, end = {R.id.mEndPicker, 4, 20, 0};
		for (int[] time : new int[][] {start, end}) {
			// The matching title is tapped before scrolling, so that this picker's page is shown.
			popup.findViewById(time == start ? R.id.startTitle : R.id.endTitle).performClick();
			View picker = popup.findViewById(time[0]);
			scroll((NumberPicker) picker.findViewById(R.id.mDatePicker), time[1]);
			scroll((NumberPicker) picker.findViewById(R.id.mHourPicker), time[2]);
			scroll((NumberPicker) picker.findViewById(R.id.mMinPicker), time[3]);
		}
		popup.findViewById(R.id.confirmBtn).performClick();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 1);
		day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 18, 30, 0);
		// set leaves the current milliseconds in place, so they are cut to whole seconds; the end
		// is 90 minutes later, 18:30 + 5,400,000 ms = 20:00.
		long from = day.getTimeInMillis() / 1000 * 1000, to = from + 90 * 60000;
		// A regex match: only the start is checked in full, and the end only has to finish with
		// 20:00.
		assertTrue(text(create, R.id.eventTimeValue).matches(MDate.getStringDate(from) + " - .*20:00"));
		// With no close time chosen, the footer shows the start time as the close time.
		assertEquals(text(R.string.close_time) + MDate.getStringDate(from) + "\n" + text(R.string.organized_by) + "Amy", text(create, R.id.footerMessage));
		type(create, R.id.eventTopic, "Film");
		click(create, R.id.confirmBtn);
		assertEquals(text(R.string.no_friend_invited), dialogText(R.id.alertMessage));
		answer(R.id.tDConfirmBtn);
		waitFor("released", () -> dialog().findViewById(R.id.noticeBtn) != null);
		// The first of Amy's meets is the only one she has; CloseTime stays 0.
		assertEquals(from + "|" + to + "|0", cloud(new MTMeetDao(app).findAllDesMeets().get(0).getMeetId(), "StartTime", "EndTime", "CloseTime"));
	}

	// J30: first reminder 2 hours before, take-off reminder 1 hour before, important; saved with the event.
	@Test
	public void remindersAndOptions() throws Exception {
		home(user("Amy"));
		EventCreation_Activity create = newEvent();
		click(create, R.id.btnAlert);
		View popup = shadowOf(app).getLatestPopupWindow().getContentView();
		// The check below expects index 7 to read two hours before and index 4 to read one hour
		// before.
		scroll((NumberPicker) popup.findViewById(R.id.mFirstReminderPicker), 7);
		popup.findViewById(R.id.takeoffTitle).performClick();
		scroll((NumberPicker) popup.findViewById(R.id.mTakeoffReminderPicker), 4);
		popup.findViewById(R.id.confirmBtn).performClick();
		assertEquals(text(R.string.two_hours_before) + text(R.string.comma) + text(R.string.one_hour_before), text(create, R.id.eventReminderValue));
		click(create, R.id.btnPublic);
		popup = shadowOf(app).getLatestPopupWindow().getContentView();
		ListView options = (ListView) popup.findViewById(R.id.eventSettingItems);
		// Row 0's view is built from the adapter and its toggle is clicked; this row turns on
		// Important, while IsPublic stays N.
		options.getAdapter().getView(0, null, options).findViewById(R.id.toggleBox).performClick();
		popup.findViewById(R.id.confirmBtn).performClick();
		assertEquals("Important", text(create, R.id.eventSettingValue));
		type(create, R.id.eventTopic, "Hike");
		click(create, R.id.confirmBtn);
		answer(R.id.tDConfirmBtn);
		waitFor("released", () -> dialog().findViewById(R.id.noticeBtn) != null);
		assertEquals(text(R.string.two_hours_before) + "|" + text(R.string.one_hour_before) + "|Y|N", cloud(new MTMeetDao(app)
				.findAllDesMeets().get(0).getMeetId(), "ActivityRemind", "TakeoffRemind", "Important", "IsPublic"));
	}

	// J31 in VIP mode: plain friends only; none chosen; 4 more than a VIP and a pending one (over 5); then 3.
	@Test
	public void inviteVips() throws Exception {
		int vip = user("Vic"), asked = user("Ann"), f1 = user("F1"), f2 = user("F2"), f3 = user("F3"), f4 = user("F4");
		// Vic is already a VIP, and Ann is pending with a "-" prefix, so only F1 to F4 appear in
		// the chooser.
		int amy = user("Amy", "FriendList", f1 + "," + f2 + "," + f3 + "," + f4, "VIPList", "" + vip, "CheckVIPList", "-" + asked);
		home(amy);
		// Row 2 of the new popup opens the VIP chooser.
		newPopupRow(2);
		ChooseMembers_Activity choose = go(ChooseMembers_Activity.class);
		assertEquals(4, ((ListView) choose.findViewById(R.id.singleMemberList)).getAdapter().getCount());
		click(choose, R.id.confirmBtn);
		assertEquals(text(R.string.please_choose_members), toast());
		// Four ticks plus the VIP and the pending one make 6, which is over the limit of 5.
		tick(choose, "F1", "F2", "F3", "F4");
		click(choose, R.id.confirmBtn);
		assertEquals(text(R.string.exceed_max_vip_no), dialogText(R.id.noticeMessage));
		answer(R.id.noticeBtn);
		// Ticking F4 again unticks it, leaving three, so the total is 5.
		tick(choose, "F4");
		click(choose, R.id.confirmBtn);
		assertEquals(text(R.string.sent_i_check), dialogText(R.id.alertTitle));
		answer(R.id.tDConfirmBtn);
		waitFor("sent", () -> text(R.string.vip_invite_sent).equals(toast()));
		// Amy's list gains a "-" entry for each friend she asked, while F3's own list gets "+" and
		// Amy's id.
		assertEquals(items("-" + asked + ",-" + f1 + ",-" + f2 + ",-" + f3), items(cloud(-amy, "CheckVIPList")));
		assertEquals("+" + amy, cloud(-f3, "CheckVIPList"));
		assertEquals(5, new MTUserDao(app).findUserData(f1).getStatus());
		assertEquals("[n=300 Amy wants to add you as a VIP]", pushed(f2));
		// F4 was unticked, so nothing is pushed to F4.
		assertEquals("[]", pushed(f4));
		go(MainActivity.class);
	}

	// J32 (J50's "update info"): a public event; a new topic; Bob kept, Eve (a member) and Cat (invited) removed, Dan added.
	@Test
	public void updateEvent() throws Exception {
		int bob = user("Bob"), cat = user("Cat"), dan = user("Dan"), eve = user("Eve");
		int amy = user("Amy", "FriendList", bob + "," + cat + "," + dan + "," + eve);
		// Amy, Bob and Eve are members with statuses 0, 10 and 20, Cat is pending, the meet starts
		// a day from now, and it is public.
		int meet = meet(amy, "Lunch", amy + "," + bob + "," + eve, "0,10,20", "" + cat, NOW + 24 * HOUR, "IsPublic", "Y");
		home(amy);
		// The first card's control button and then positiveBtn1 open the form in update mode.
		click(details(0), R.id.controlButton);
		answer(R.id.positiveBtn1);
		EventCreation_Activity update = form();
		assertEquals("Lunch", text(update, R.id.eventTopic));
		assertEquals("Public", text(update, R.id.eventSettingValue));
		((ViewGroup) ((LinearLayout) update.findViewById(R.id.memberScrollView)).getChildAt(3)).getChildAt(0).performClick();
		ChooseMembers_Activity choose = go(ChooseMembers_Activity.class);
		// Cat and Eve start out ticked, so these taps drop them and add Dan, leaving Bob as he is.
		tick(choose, "Cat", "Dan", "Eve");
		click(choose, R.id.confirmBtn);
		assertEquals(text(R.string.sent_fi_info_mul), dialogText(R.id.alertMessage));
		answer(R.id.tDConfirmBtn);
		handBack(choose, update);
		type(update, R.id.eventTopic, "Dinner");
		click(update, R.id.confirmBtn);
		waitFor("updated", () -> dialog().findViewById(R.id.noticeBtn) != null);
		assertEquals(text(R.string.event_is_updated), dialogText(R.id.noticeTitle));
		// Eve's status 20 leaves along with her, so 0,10 remain; Dan is the only one pending.
		assertEquals("Dinner|" + amy + "," + bob + "|0,10|" + dan, cloud(meet, "_name", "MemberList", "MemberStatus", "PendingList"));
		assertEquals("" + meet, cloud(-dan, "CheckMeetList"));
		// Bob, who stays a member, gets the update notification, subtype 101; Dan gets a new
		// invitation, 100.
		assertEquals("[n=101 Amy updated: Dinner]", pushed(bob));
		assertEquals("[n=100 Amy invites you to: Dinner]", pushed(dan));
		// Removed members and removed invitees alike get a message with status 43.
		assertEquals("[msg=43 Amy removed you from Dinner.]", pushed(eve));
		assertEquals("[msg=43 Amy removed you from Dinner.]", pushed(cat));
	}

	// A user's scroll of a picker to a value.
	private static void scroll(NumberPicker picker, int value) {
		int old = picker.getValue();
		// NumberPicker.setValue does not notify the listener, so the next line calls it with the
		// old and new values, as a user's scroll would.
		picker.setValue(value);
		shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
	}
}
