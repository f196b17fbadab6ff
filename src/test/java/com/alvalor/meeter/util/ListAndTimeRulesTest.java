/*
 * Checks, under Robolectric so that string-array resources and real widgets are available, the
 * MFormat helpers for comma-separated id lists with and without "+"/"-" signs, location parsing,
 * MDate's reminder offsets and start-time sort, and MUtils' clearing of an autocomplete box. No
 * test shares state with another, so they can run in any order.
 */
package com.alvalor.meeter.util;

import static org.junit.Assert.*;

import android.content.Context;

import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MTMeet;
import com.amap.api.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

// The id-list, location and reminder rules that the cloud rows and the alarms rest on.
@RunWith(RobolectricTestRunner.class)
public class ListAndTimeRulesTest {

	@Test
	public void signedIdListsSplitIntoIncomingAndOutgoing() {
		// Here "+" marks ids 12 and 56 and "-" marks 34; the unsigned list keeps all three in
		// their written order.
		String checkList = "+12,-34,+56";
		assertEquals(Arrays.asList(12, 56), MFormat.pStringConvertToIntegerList(checkList));
		assertEquals(Arrays.asList(34), MFormat.nStringConvertToIntegerList(checkList));
		assertEquals(Arrays.asList(12, 34, 56), MFormat.StringConvertToIntegerList(checkList));
		assertFalse(MFormat.IsNotSignContained(checkList, 34));
		// Ids match whole: 3 appears only as a digit of 34, so it counts as absent.
		assertTrue(MFormat.IsNotSignContained(checkList, 3));
		// The id goes together with its sign and its comma, leaving no empty slot.
		assertEquals("+12,+56", MFormat.removeSignIDFromString(checkList, 34));
		assertEquals("+12,-34,+56,-78", MFormat.jointMinusString(checkList, "78"));
	}

	@Test
	public void plainIdListsAddAndRemove() {
		assertEquals("7,9", MFormat.removeIDFromString("7,8,9", 8));
		// Removing an id that is not in the list returns the string unchanged.
		assertEquals("7,8,9", MFormat.removeIDFromString("7,8,9", 5));
		assertTrue(MFormat.IsNotContained("7,8,9", 5));
		assertEquals(Arrays.asList(1, 100, 0), MFormat.getOriginIntegerList("1,100,0"));
		// An empty string gives an empty list rather than an exception.
		assertTrue(MFormat.getOriginIntegerList("").isEmpty());
	}

	@Test
	public void locationsAreLongitudeFirst() {
		// The string holds longitude first, then latitude, the reverse of LatLng's field order.
		LatLng point = MFormat.getLatLng("120.16,30.27");
		assertEquals(30.27, point.latitude, 1e-9);
		assertEquals(120.16, point.longitude, 1e-9);
		// An empty string falls back to two "0.0" parts.
		assertArrayEquals(new String[] { "0.0", "0.0" }, MFormat.LatLonSplit(""));
	}

	@Test
	public void remindersGiveTheirOffsets() {
		Context context = RuntimeEnvironment.getApplication();
		String[] first = context.getResources().getStringArray(R.array.first_reminder_items);
		String[] takeoff = context.getResources().getStringArray(R.array.takeoff_reminder_items);
		// The offsets are in milliseconds: index 0 means no reminder (0), 14 days is 1,209,600,000
		// and 15 minutes is 900,000.
		assertEquals(0, MDate.reminderTime(context, first[0]));
		assertEquals(14L * 24 * 3600 * 1000, MDate.reminderTime(context, first[1]));
		assertEquals(15L * 60 * 1000, MDate.reminderTime(context, first[first.length - 1]));
		assertEquals(24L * 3600 * 1000, MDate.reminderTime(context, takeoff[1]));
		assertEquals(4L * 3600 * 1000, MDate.reminderTime(context, takeoff[2]));
	}

	@Test
	public void meetsSortByStartTimeLatestFirst() {
		ArrayList<MTMeet> meets = new ArrayList<MTMeet>();
		// The repeated 3000 checks that equal start times both stay in the list after sorting.
		for (long start : new long[] { 2000L, 3000L, 1000L, 3000L }) {
			MTMeet meet = new MTMeet();
			meet.setStartTime(String.valueOf(start));
			meets.add(meet);
		}
		MDate.descendingDate(meets);
		assertEquals(Arrays.asList("3000", "3000", "2000", "1000"), Arrays.asList(meets.get(0).getStartTime(),
				meets.get(1).getStartTime(), meets.get(2).getStartTime(), meets.get(3).getStartTime()));
	}

	// A search screen clears its text box when it closes; the box still takes text afterwards.
	@Test
	public void clearedSearchBoxTakesText() {
		android.widget.AutoCompleteTextView box = new android.widget.AutoCompleteTextView(RuntimeEnvironment.getApplication());
		MUtils.clearAutoEditText(box);
		box.setText("after");
		assertEquals("after", box.getText().toString());
	}
}
