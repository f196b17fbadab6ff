/*
 * Decides on each app launch whether to show a rate-the-app dialog, using counters kept in the
 * "MEETER" preferences. Those counters are a launch count, the first-launch time, extra launches
 * and extra milliseconds added by earlier answers, and a never-show flag. The prompt appears once
 * both the launch and time thresholds are met, and its buttons either push those thresholds
 * further or set the flag. app_launched sets the static prefs and editor, and the delay helpers
 * reuse them, so app_launched must have run before the remind or rate buttons are tapped.
 */
package com.alvalor.meeter.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvalor.meeter.R;

public class AppRater {
	private final static int DAYS_UNTIL_PROMPT = 5;
	private final static int LAUNCHES_UNTIL_PROMPT = 15;
	private static SharedPreferences prefs;
	private static Editor editor;
	/**
	 * Despite the name, extra_days holds milliseconds, because delayDays stores it that way.
	 */
	private static long EXTRA_DAYS;
	private static long EXTRA_LAUCHES;

	public static void app_launched(Context mContext) {
		prefs = mContext.getSharedPreferences("MEETER", Context.MODE_PRIVATE);
		// Once the flag is set this returns before counting, so the launch count stops growing.
		if (prefs.getBoolean("dontShowAgain", false)) {
			return;
		} else {
			EXTRA_DAYS = prefs.getLong("extra_days", 0);
			EXTRA_LAUCHES = prefs.getLong("extra_launches", 0);
		}

		editor = prefs.edit();
		// Get and increment the launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		// Get the date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);

		// A missing first-launch time means this is the first run, so the current time is stored.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// If it is time for the prompt, display the dialog
		if (launch_count >= LAUNCHES_UNTIL_PROMPT + EXTRA_LAUCHES) {
			if (System.currentTimeMillis() >= date_firstLaunch
					+ (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000) + EXTRA_DAYS) {
				showRateDialog(mContext, editor);
			}
		}

		// Saves the launch count even when the dialog is shown; the dialog's buttons commit their
		// own changes later.
		editor.commit();
	}

	public static void showRateDialog(final Context mContext,
			final Editor editor) {
		final Dialog rateDialog = new Dialog(mContext);
		rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		rateDialog.setContentView(R.layout.malert_dialog);
		rateDialog.getWindow().setBackgroundDrawableResource(
				R.drawable.alert_bg);
		TextView alertTitle = (TextView) rateDialog
				.findViewById(R.id.alertTitle);
		alertTitle.setText(mContext.getString(R.string.rate_meeter));

		TextView alertMessage = (TextView) rateDialog
				.findViewById(R.id.alertMessage);
		alertMessage.setText(mContext.getString(R.string.rate_message));

		RelativeLayout positiveView = (RelativeLayout) rateDialog
				.findViewById(R.id.positiveBtnView2);
		positiveView.setVisibility(View.VISIBLE);

		RelativeLayout cancelView = (RelativeLayout) rateDialog
				.findViewById(R.id.cancelView);
		cancelView.setVisibility(View.GONE);

		ImageView alertDivider = (ImageView) rateDialog
				.findViewById(R.id.alertDivider);
		alertDivider.setVisibility(View.GONE);

		Button remindLater = (Button) rateDialog.findViewById(R.id.positiveBtn2);
		remindLater.setText(mContext.getString(R.string.rate_late_));
		remindLater.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Adds 5 days and 20 launches on top of earlier delays, so after a first prompt at
				// launch 15 the next one needs launch 35 and ten days since first launch.
				delayDays(DAYS_UNTIL_PROMPT);
				delayLaunches(LAUNCHES_UNTIL_PROMPT + 5);
				rateDialog.dismiss();
			}
		});

		Button notShow = (Button) rateDialog.findViewById(R.id.positiveBtn1);
		notShow.setText(mContext.getString(R.string.donnot_remind));
		notShow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (editor != null) {
					editor.putBoolean("dontShowAgain", true);
					editor.commit();
				}
				rateDialog.dismiss();
			}
		});

		Button rateNow = (Button) rateDialog.findViewById(R.id.negativeBtn1);
		rateNow.setTextColor(Color.rgb(39, 181, 255));
		rateNow.setText(mContext.getString(R.string.rate_app));
		rateNow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				rateDialog.dismiss();
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id="
								+ "com.alvalor.meeter")));
				// Rating still only delays the prompt, by 45 days and 50 launches, so it can come
				// back later.
				delayDays(45);
				delayLaunches(50);
			}
		});

		rateDialog.show();
	}

	private static void delayLaunches(int numberOfLaunches) {
		long extra_launches = prefs.getLong("extra_launches", 0)
				+ numberOfLaunches;
		editor.putLong("extra_launches", extra_launches);
		editor.commit();
	}

	private static void delayDays(int numberOfDays) {
		Long extra_days = prefs.getLong("extra_days", 0)
				+ (numberOfDays * 1000L * 60 * 60 * 24);
		editor.putLong("extra_days", extra_days);
		editor.commit();
	};
}
