package com.alvalor.meeter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvalor.meeter.launch.Launch_Controller;

import org.junit.Test;
import org.robolectric.Robolectric;

// The start: the stand-in servers up and the settings pointed at them (MeeterTestBase), then the launcher
// under Robolectric; prints the screen that comes up after the splash and its visible text.
public class MeeterStart extends MeeterTestBase {

	@Test
	public void start() throws Exception {
		// The launcher starts the next screen itself; that intent is taken and the screen built
		// from its class name.
		Robolectric.buildActivity(Launch_Controller.class).setup();
		android.content.Intent next = nextStarted();
		Activity screen = start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		// Gives the screen a second of looper time to fill in its views.
		idle(1000);
		StringBuilder text = new StringBuilder();
		visibleText(screen.getWindow().getDecorView(), text);
		System.out.println("Screen: " + screen.getClass().getSimpleName() + "\nText:" + text);
	}

	private static void visibleText(View view, StringBuilder out) {
		// Hidden views are skipped along with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				visibleText(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
