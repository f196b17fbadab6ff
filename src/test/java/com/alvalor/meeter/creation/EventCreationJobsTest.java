package com.alvalor.meeter.creation;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alvalor.meeter.MainActivity;
import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MTMeetDao;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.menudetails.EventDetails;
import com.alvalor.meeter.util.MDate;
import com.alvalor.meeter.friends.ChooseMembers_Activity;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;

import stubs.server.Servers;

// J28-J32: compose, publish and update an event.
public class EventCreationJobsTest extends EventJobsBase {

	// J28: topic (missing once), brief, two invitees, no time set; the meet, the lists, the snapshot, the pushes.
	@Test
	public void publishNewEvent() throws Exception {
		int bob = user("Bob"), cat = user("Cat"), amy = user("Amy", "FriendList", bob + "," + cat);
		home(amy);
		EventCreation_Activity create = newEvent();
		click(create, R.id.confirmBtn);
		assertEquals(text(R.string.no_topic_alert), toast());
		((TextView) create.findViewById(R.id.eventTopic)).setText("Lunch");
		((TextView) create.findViewById(R.id.eventBrief)).setText("Bring cards");
		click(create, R.id.addMembers);
		ChooseMembers_Activity choose = go(ChooseMembers_Activity.class);
		tick(choose, "Bob", "Cat");
		click(choose, R.id.confirmBtn);
		handBack(choose, create);
		assertEquals("2" + text(R.string.person_unit), text(create, R.id.memberCounter));

		click(create, R.id.confirmBtn);
		assertEquals(text(R.string.missing_start_time), ((TextView) dialog().findViewById(R.id.alertMessage)).getText().toString());
		clickIn(dialog(), R.id.tDConfirmBtn);
		waitFor("released", () -> dialog().isShowing() && dialog().findViewById(R.id.noticeBtn) != null);
		int meet = Integer.parseInt(cloudRow(amy).getString("MeetList"));
		JSONObject row = meetRow(meet);
		assertEquals("Lunch", row.getString("_name"));
		assertEquals("武林广场", row.getString("Place"));
		assertEquals(bob + "," + cat, row.getString("PendingList"));
		assertEquals(String.valueOf(amy), row.getString("MemberList"));
		assertEquals("0", row.getString("StartTime"));
		assertEquals(String.valueOf(meet), cloudRow(bob).getString("CheckMeetList"));
		assertEquals(String.valueOf(meet), cloudRow(cat).getString("CheckMeetList"));
		assertNotNull(Servers.image().image("meet_" + meet + ".jpg"));
		assertEquals("[n=100 Amy invites you to: Lunch]", pushed(cat).toString());
		assertEquals("Lunch", new MTMeetDao(app).findMeet(meet).getTopic());
		clickIn(dialog(), R.id.noticeBtn);
		idle(1000);
		go(MainActivity.class);
	}

	// J29: start tomorrow 18:30, end 20:00, no close time; published with nobody invited (asked first).
	@Test
	public void setTheTime() throws Exception {
		home(user("Amy"));
		EventCreation_Activity create = newEvent();
		click(create, R.id.btnCalender);
		View popup = shadowOf(app).getLatestPopupWindow().getContentView();
		pick(popup, R.id.mStartPicker, R.id.mDatePicker, 4);
		pick(popup, R.id.mStartPicker, R.id.mHourPicker, 18);
		pick(popup, R.id.mStartPicker, R.id.mMinPicker, 30);
		popup.findViewById(R.id.endTitle).performClick();
		pick(popup, R.id.mEndPicker, R.id.mDatePicker, 4);
		pick(popup, R.id.mEndPicker, R.id.mHourPicker, 20);
		pick(popup, R.id.mEndPicker, R.id.mMinPicker, 0);
		popup.findViewById(R.id.confirmBtn).performClick();
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DAY_OF_MONTH, 1);
		start.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), 18, 30, 0);
		start.set(Calendar.MILLISECOND, 0);
		String from = MDate.getStringDate(start.getTimeInMillis());
		assertEquals(from + " - " + MDate.isSameDate(from, MDate.getStringDate(start.getTimeInMillis() + 5400000)), text(create, R.id.eventTimeValue));
		assertEquals(text(R.string.close_time) + from + "\n" + text(R.string.organized_by) + "Amy", text(create, R.id.footerMessage));

		((TextView) create.findViewById(R.id.eventTopic)).setText("Film");
		click(create, R.id.confirmBtn);
		assertEquals(text(R.string.no_friend_invited), ((TextView) dialog().findViewById(R.id.alertMessage)).getText().toString());
		clickIn(dialog(), R.id.tDConfirmBtn);
		waitFor("released", () -> dialog().findViewById(R.id.noticeBtn) != null);
		JSONObject row = meetRow(new MTMeetDao(app).findAllDesMeets().get(0).getMeetId());
		assertEquals(String.valueOf(start.getTimeInMillis()), row.getString("StartTime"));
		assertEquals(String.valueOf(start.getTimeInMillis() + 5400000), row.getString("EndTime"));
		assertEquals("", row.getString("PendingList"));
	}

	// J30: first reminder 2 hours before, take-off reminder 1 hour before, important; saved with the event.
	@Test
	public void remindersAndOptions() throws Exception {
		home(user("Amy"));
		EventCreation_Activity create = newEvent();
		click(create, R.id.btnAlert);
		View popup = shadowOf(app).getLatestPopupWindow().getContentView();
		scroll((NumberPicker) popup.findViewById(R.id.mFirstReminderPicker), 7);
		popup.findViewById(R.id.takeoffTitle).performClick();
		scroll((NumberPicker) popup.findViewById(R.id.mTakeoffReminderPicker), 4);
		popup.findViewById(R.id.confirmBtn).performClick();
		assertEquals(text(R.string.two_hours_before) + text(R.string.comma) + text(R.string.one_hour_before), text(create, R.id.eventReminderValue));
		click(create, R.id.btnPublic);
		ListView options = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.eventSettingItems);
		options.getAdapter().getView(0, null, options).findViewById(R.id.popupCheck).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.confirmBtn).performClick();
		assertEquals("Important", text(create, R.id.eventSettingValue));

		((TextView) create.findViewById(R.id.eventTopic)).setText("Hike");
		click(create, R.id.confirmBtn);
		clickIn(dialog(), R.id.tDConfirmBtn);
		waitFor("released", () -> dialog().findViewById(R.id.noticeBtn) != null);
		JSONObject row = meetRow(new MTMeetDao(app).findAllDesMeets().get(0).getMeetId());
		assertEquals(text(R.string.two_hours_before), row.getString("ActivityRemind"));
		assertEquals(text(R.string.one_hour_before), row.getString("TakeoffRemind"));
		assertEquals("Y", row.getString("Important"));
		assertEquals("N", row.getString("IsPublic"));
	}

	// J31, VIP mode: only plain friends listed; none chosen, then more than 5 VIPs with the pending one, then 3.
	@Test
	public void inviteVips() throws Exception {
		int vip = user("Vic"), asked = user("Ann"), f1 = user("F1"), f2 = user("F2"), f3 = user("F3"), f4 = user("F4");
		int amy = user("Amy", "FriendList", f1 + "," + f2 + "," + f3 + "," + f4, "VIPList", "" + vip, "CheckVIPList", "-" + asked);
		home(amy);
		newPopupRow(2);
		ChooseMembers_Activity choose = go(ChooseMembers_Activity.class);
		assertEquals(4, ((ListView) choose.findViewById(R.id.singleMemberList)).getAdapter().getCount());
		click(choose, R.id.confirmBtn);
		assertEquals(text(R.string.please_choose_members), toast());
		tick(choose, "F1", "F2", "F3", "F4");
		click(choose, R.id.confirmBtn);
		assertEquals(text(R.string.exceed_max_vip_no), ((TextView) dialog().findViewById(R.id.noticeMessage)).getText().toString());
		clickIn(dialog(), R.id.noticeBtn);
		tick(choose, "F4");
		click(choose, R.id.confirmBtn);
		assertEquals(text(R.string.sent_i_check), ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString());
		clickIn(dialog(), R.id.tDConfirmBtn);
		waitFor("sent", () -> text(R.string.vip_invite_sent).equals(toast()));
		assertEquals("-" + asked + ",-" + f1 + ",-" + f2 + ",-" + f3, cloudRow(amy).getString("CheckVIPList"));
		assertEquals("+" + amy, cloudRow(f3).getString("CheckVIPList"));
		assertEquals(5, new MTUserDao(app).findUserData(f1).getStatus());
		assertEquals("[n=300 Amy wants to add you as a VIP]", pushed(f2).toString());
		assertEquals(0, pushesTo(f4).size());
		go(MainActivity.class);
	}

	// J32 (through J50's "update info"): topic changed; Bob kept, Eve (a member) and Cat (invited) removed, Dan added.
	@Test
	public void updateEvent() throws Exception {
		int bob = user("Bob"), cat = user("Cat"), dan = user("Dan"), eve = user("Eve");
		int amy = user("Amy", "FriendList", bob + "," + cat + "," + dan + "," + eve);
		int meet = meet(amy, "Lunch", amy + "," + bob + "," + eve, "0,10,20", "" + cat, System.currentTimeMillis() + 86400000);
		home(amy);
		EventDetails details = details(0);
		click(details, R.id.controlButton);
		clickIn(dialog(), R.id.positiveBtn1);
		EventCreation_Activity update = go(EventCreation_Activity.class);
		assertEquals("Lunch", text(update, R.id.eventTopic));
		LinearLayout avatars = (LinearLayout) update.findViewById(R.id.memberScrollView);
		((ViewGroup) avatars.getChildAt(3)).getChildAt(0).performClick();
		ChooseMembers_Activity choose = go(ChooseMembers_Activity.class);
		tick(choose, "Cat", "Dan", "Eve");
		click(choose, R.id.confirmBtn);
		assertEquals(text(R.string.sent_fi_info_mul), ((TextView) dialog().findViewById(R.id.alertMessage)).getText().toString());
		clickIn(dialog(), R.id.tDConfirmBtn);
		handBack(choose, update);
		((TextView) update.findViewById(R.id.eventTopic)).setText("Dinner");
		click(update, R.id.confirmBtn);
		waitFor("updated", () -> dialog().findViewById(R.id.noticeBtn) != null);
		assertEquals(text(R.string.event_is_updated), ((TextView) dialog().findViewById(R.id.noticeTitle)).getText().toString());
		JSONObject row = meetRow(meet);
		assertEquals("Dinner", row.getString("_name"));
		assertEquals(amy + "," + bob, row.getString("MemberList"));
		assertEquals("0,10", row.getString("MemberStatus"));
		assertEquals("" + dan, row.getString("PendingList"));
		assertEquals("" + meet, cloudRow(dan).getString("CheckMeetList"));
		assertEquals("[n=101 Amy updated: Dinner]", pushed(bob).toString());
		assertEquals("[n=100 Amy invites you to: Dinner]", pushed(dan).toString());
		assertEquals("[msg=43 Amy removed you from Dinner.]", pushed(eve).toString());
		assertEquals("[msg=43 Amy removed you from Dinner.]", pushed(cat).toString());
	}

	// A user's scroll of a picker to a value.
	private static void scroll(NumberPicker picker, int value) {
		int old = picker.getValue();
		picker.setValue(value);
		shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
	}

	private static void pick(View popup, int dateTimePicker, int picker, int value) {
		scroll((NumberPicker) popup.findViewById(dateTimePicker).findViewById(picker), value);
	}
}
