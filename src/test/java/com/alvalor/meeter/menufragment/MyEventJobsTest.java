package com.alvalor.meeter.menufragment;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import com.alvalor.meeter.R;
import com.alvalor.meeter.creation.EventJobsBase;
import com.alvalor.meeter.data.MTMeet;
import com.alvalor.meeter.menudetails.EventDetails;
import com.alvalor.meeter.util.LoginModel;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.handmark.pulltorefresh.library.PullToRefreshSwipeListView;


import org.json.JSONObject;
import org.junit.Test;

// J45-J47: my events, synced with the cloud, and deleted.
public class MyEventJobsTest extends EventJobsBase {

	// J45: newest first, then by start time; states and counts; a tap opens the details.
	@Test
	public void browseMyEvents() throws Exception {
		int bob = user("Bob"), amy = user("Amy");
		// Arguments are organiser, topic, members, member statuses, pending list and start time. A
		// start time of 0 shows "Time not set".
		meet(amy, "Soon", amy + "," + bob, "0,0", "", NOW + 24 * HOUR);
		meet(amy, "Open", "" + amy, "0", "" + bob, 0);
		int asked = meet(bob, "Asked", "" + bob, "0", "" + amy, NOW + 48 * HOUR);
		home(amy);
		// Default order is newest first. Counts are confirmed over members plus pending, e.g. Open
		// has Amy plus pending Bob, so 1/2.
		assertEquals("Asked Pending 1/2|Open Time not set 1/2|Soon Upcoming 2/2|", cards(eventList(myEvents()), true));
		// The action button re-sorts by start time, with undated events last.
		click(home.get(), R.id.actionBtn);
		MyEventFragment byStart = (MyEventFragment) home.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
		SwipeMenuListView list = eventList(byStart);
		assertEquals("Asked Pending 1/2|Soon Upcoming 2/2|Open Time not set 1/2|", cards(list, true));
		// Row 2 is the first card, because the adapter's first two rows are not cards.
		clickRow(list, 2);
		assertEquals(asked, go(EventDetails.class).getIntent().getIntExtra("eventID", 0));
	}

	// J46: pull down brings Bob's new invitation and moves the ended event to my history; pull up loads the history.
	@Test
	public void syncWithTheCloud() throws Exception {
		int bob = user("Bob"), amy = user("Amy");
		int lunch = meet(amy, "Lunch", "" + amy, "0", "", NOW + 24 * HOUR);
		home(amy);
		SwipeMenuListView list = eventList(myEvents());
		meet(bob, "Film", "" + bob, "0", "" + amy, NOW + 24 * HOUR);
		int old = meet(bob, "Old", "" + bob, "0", "", NOW - 48 * HOUR);
		// The cloud is changed behind the list. Lunch's start is moved 3 h into the past, so the
		// refresh treats it as ended.
		LoginModel.updateUserCloudData(new JSONObject().put("_id", amy).put("HistoryMeetList", "" + old));
		LoginModel.updateCloudMeet(new JSONObject().put("_id", lunch).put("StartTime", String.valueOf(NOW - 3 * HOUR)));
		PullToRefreshSwipeListView pull = (PullToRefreshSwipeListView) list.getParent();
		pull.pullDownToRefresh();
		// The refresh runs in the background, so this polls.
		waitFor("the invitation", () -> cards(list, true).startsWith("Film Pending 1/2|Lunch"));
		assertEquals("", cloud(-amy, "MeetList"));
		// Lunch moves into the history list. Either order of the two ids is accepted.
		assertTrue(cloud(-amy, "HistoryMeetList").matches(old + "," + lunch + "|" + lunch + "," + old));
		pull.pullUpToRefresh();
		waitFor("the history", () -> cards(list, true).contains("Old Ended"));
	}

	// J47: an organised live event (canceled for Bob), an ended one (no question asked, left as it is), a live one
	// of Bob's (I quit), an unanswered invitation (kept once, then deleted).
	@Test
	public void deleteEventRecords() throws Exception {
		int bob = user("Bob"), cat = user("Cat"), amy = user("Amy");
		meet(cat, "Asked", "" + cat, "0", "" + amy, NOW + 24 * HOUR);
		int bobs = meet(bob, "Bobs", bob + "," + amy, "0,0", "", NOW + 24 * HOUR);
		// Status 2 makes this event already ended.
		int past = meet(amy, "Past", amy + "," + bob, "0,0", "", NOW - 5 * HOUR, "Status", 2);
		int mine = meet(amy, "Mine", amy + "," + bob, "0,0", "", NOW + 24 * HOUR);
		home(amy);
		SwipeMenuListView list = eventList(myEvents());
		// The top card is Mine. An organiser deleting a live event is asked first; confirming sets
		// Status 3 and pushes the cancellation to Bob.
		delete(list, R.string.delete_cancel_event_not_end, R.id.tDConfirmBtn);
		waitFor("Mine gone", () -> !cards(list, false).contains("Mine"));
		assertEquals("3", cloud(mine, "Status"));
		assertEquals("[n=106 Amy canceled the event Mine]", pushed(bob));
		// An ended event is removed with no question: its cloud status stays 2 and no push is
		// sent.
		list.clickMenuItem(0, 0);
		waitFor("Past gone", () -> !cards(list, false).contains("Past"));
		assertEquals("2", cloud(past, "Status"));
		assertEquals(1, pushesTo(bob).size());
		// Leaving someone else's live event marks my member status -100, in member order bob,amy.
		delete(list, R.string.delete_event_not_end, R.id.tDConfirmBtn);
		waitFor("Bobs gone", () -> !cards(list, false).contains("Bobs"));
		assertEquals("0,-100", cloud(bobs, "MemberStatus"));
		assertEquals("", cloud(-amy, "MeetList"));
		// The first dismiss keeps the invitation. The confirm then clears it from CheckMeetList.
		delete(list, R.string.delete_event_not_replied, R.id.tDDismissBtn);
		delete(list, R.string.delete_event_not_replied, R.id.tDConfirmBtn);
		waitFor("Asked gone", () -> cards(list, false).isEmpty());
		assertEquals("", cloud(-amy, "CheckMeetList"));
	}

	// J46/J47 with the cloud out of reach: the pull-down ends; an ended event stays, as the cloud still has it.
	@Test
	public void cloudOutOfReach() throws Exception {
		int amy = user("Amy");
		meet(amy, "Past", "" + amy, "0", "", NOW - 5 * HOUR, "Status", 2);
		home(amy);
		SwipeMenuListView list = eventList(myEvents());
		// The host property is restored in finally, so later tests reach the cloud again.
		String host = cloudDown();
		try {
			list.clickMenuItem(0, 0);
			((PullToRefreshSwipeListView) list.getParent()).pullDownToRefresh(); // runs after the delete
			// The first row's child 0 is the loading view; it hiding marks the end of the refresh.
			View loading = ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0);
			waitFor("the refresh's end", () -> loading.getVisibility() == View.GONE);
			assertEquals("Past|", cards(list, false));
		} finally {
			System.setProperty("meeter.cloud.host", host);
		}
	}

	// Swipe the top card, "delete", and answer the question.
	private void delete(SwipeMenuListView list, int question, int answer) {
		list.clickMenuItem(0, 0);
		assertEquals(text(question), dialogText(R.id.alertMessage));
		answer(answer);
	}

	// The cards: "topic|..." or, from their views, "topic state confirmed/total|..." (a view also loads a snapshot).
	private static String cards(SwipeMenuListView list, boolean views) {
		StringBuilder all = new StringBuilder();
		// The first two and last two adapter rows are not cards. E.g. a count of 7 yields cards 2
		// to 4.
		for (int i = 2; i < list.getAdapter().getCount() - 2; i++) {
			View card = views ? list.getAdapter().getView(i, null, list) : null;
			all.append(views ? text(card, R.id.eventTopic) + " " + text(card, R.id.eStatus) + " "
					+ text(card, R.id.eventMembers).replaceAll("[^0-9/]", "") : ((MTMeet) list.getAdapter().getItem(i)).getTopic()).append('|');
		}
		return all.toString();
	}
}
