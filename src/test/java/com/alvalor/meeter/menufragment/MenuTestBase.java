package com.alvalor.meeter.menufragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvalor.meeter.MainActivity;
import com.alvalor.meeter.MeeterTestBase;
import com.alvalor.meeter.R;

import org.robolectric.shadows.ShadowDialog;

// Helpers for the side-menu jobs: open a menu item, click list rows and dialog buttons.
public abstract class MenuTestBase extends MeeterTestBase {

	// Taps row `position` of the side menu (MenuListFragment) and returns the content fragment.
	protected static Fragment menu(MainActivity main, int position) {
		// The side menu's list uses the platform id android.R.id.list.
		ListView list = (ListView) main.findViewById(android.R.id.list);
		row(list, position);
		// Commits the fragment switch before the content frame is looked up; idle then runs any
		// posted work.
		main.getSupportFragmentManager().executePendingTransactions();
		idle(0);
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	protected static void row(ListView list, int position) {
		// The list gets a size before the click. At 4000 px tall every row fits on screen.
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		// The position doubles as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle(0);
	}

	protected static String title(Activity activity) {
		return ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.mainTitle)).getText().toString();
	}

	protected static void bar(Activity activity, int id) {
		View button = activity.getActionBar().getCustomView().findViewById(id);
		assertNotNull(button);
		button.performClick();
		idle(0);
	}

	protected static void dialogClick(int id) {
		// Only the most recent dialog is used, and it must still be showing, so a dismissed dialog
		// is never clicked.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(id).performClick();
		idle(0);
	}

	// Delivers an activity's result to the screen that started it for a result.
	protected static void returnResult(Activity from, Intent started, Activity to) {
		assertTrue(from.isFinishing());
		// The result code and intent are read from the finishing activity and handed to the one
		// that started it.
		shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		idle(0);
	}
}
