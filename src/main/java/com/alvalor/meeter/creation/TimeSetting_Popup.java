/*
 * Bottom popup for choosing an event's start, end and close times. One title button, value label
 * and picker are held per slot, at the same index 0, 1 or 2 across the parallel arrays. A picker
 * change writes that slot's millisecond value into dates and refreshes its label; the title
 * buttons only choose which picker is visible. Confirm dismisses the popup and passes all three
 * values to the listener, with 0 meaning the slot was never set. Cancel, any other click, or
 * showing the popup again while open all go through dimissPopup, which also drops the listener and
 * background.
 */
package com.alvalor.meeter.creation;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvalor.meeter.R;
import com.alvalor.meeter.util.MDate;

import java.util.Calendar;

/**
 * 活动时间设置：开始、结束、截止（报名截止）三个时间，各用一个DateTimePicker滚轮选择；
 * 时间为毫秒，0表示未设置
 */
public class TimeSetting_Popup extends PopupWindow implements
		DateTimePicker.OnDateTimeChangedListener, View.OnClickListener {
	private View popupView;

	private Button[] titles = new Button[3]; // 开始/结束/截止时间的切换按钮
	private TextView[] values = new TextView[3]; // 已选择的时间显示
	private DateTimePicker[] pickers = new DateTimePicker[3];
	/**
	 * Times in epoch milliseconds, indexed like titles; a slot stays 0 until it is given an
	 * initial value or its picker reports a change.
	 */
	private long[] dates = new long[3];

	private OnDateTimeSetListener mOnDateTimeSetListener;

	/**
	 * @param initDate 当前时间（滚轮的初始时间）
	 * @param initDate0 开始时间
	 * @param initDate1 结束时间
	 * @param initDate2 截止时间
	 */
	public TimeSetting_Popup(Activity context, long initDate, long initDate0, long initDate1, long initDate2) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		popupView = inflater.inflate(R.layout.time_setting_popup, null);
		setContentView(popupView);

		dates[0] = initDate0;
		dates[1] = initDate1;
		dates[2] = initDate2;

		int[] titleIds = { R.id.startTitle, R.id.endTitle, R.id.closeTitle };
		int[] valueIds = { R.id.startTimeValue, R.id.endTimeValue, R.id.closeTimeValue };
		int[] pickerIds = { R.id.mStartPicker, R.id.mEndPicker, R.id.mClosePicker };
		// Index i ties titleIds[i], valueIds[i] and pickerIds[i] together, so the three id arrays
		// must stay in the same start, end, close order.
		for (int i = 0; i < 3; i++) {
			titles[i] = (Button) popupView.findViewById(titleIds[i]);
			titles[i].setOnClickListener(this);
			values[i] = (TextView) popupView.findViewById(valueIds[i]);
			pickers[i] = (DateTimePicker) popupView.findViewById(pickerIds[i]);
			pickers[i].setOnDateTimeChangedListener(this);
			showValue(i);
		}
		// The start-time picker is the one visible when the popup opens.
		selectTitle(0);

		Button cancelBtn = (Button) popupView.findViewById(R.id.cancelBtn);
		Button confirmBtn = (Button) popupView.findViewById(R.id.confirmBtn);
		cancelBtn.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);
		initPopupWindow();
	}

	/**
	 * 初始化PopupWindow，与ReminderSetting_Popup相同：底部弹出，半透明背景
	 */
	private void initPopupWindow() {
		RelativeLayout eventTimeBoard = (RelativeLayout) popupView
				.findViewById(R.id.eventTimeBoard);
		Animation bottomAni = AnimationUtils.loadAnimation(
				getContentView().getContext(), R.anim.push_bottom_in);
		setAnimationStyle(R.style.BackgroundFadein);
		eventTimeBoard.startAnimation(bottomAni);

		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// Black at alpha 0x33 is drawn over the whole screen, since the window is MATCH_PARENT in
		// both directions.
		setBackgroundDrawable(new ColorDrawable(0x33000000));

		setFocusable(true);
		// With the background set above, these let a touch outside the content, or the back key,
		// dismiss the window.
		setOutsideTouchable(true);
		update();
	}

	public void showPopupWindow(View parent) {
		// Works as a toggle: a second call while showing closes the popup through dimissPopup,
		// which also clears the listener.
		if (!this.isShowing()) {
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		} else {
			dimissPopup();
		}
	}

	public void setOnDateTimeSetListener(OnDateTimeSetListener l) {
		mOnDateTimeSetListener = l;
	}

	// 只显示被选中时间的滚轮
	private void selectTitle(int index) {
		for (int i = 0; i < 3; i++) {
			titles[i].setSelected(i == index);
			pickers[i].setVisibility(i == index ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * A zero date leaves the label as the layout defines it, so unset slots get no text here.
	 */
	private void showValue(int index) {
		if (dates[index] != 0) {
			values[index].setVisibility(View.VISIBLE);
			values[index].setText(MDate.getStringDate(dates[index]));
		}
	}

	@Override
	public void onDateTimeChanged(DateTimePicker view, int year, int month,
			int dayOfMonth, int hourOfDay, int minute) {
		Calendar cal = Calendar.getInstance();
		// clear() zeroes the seconds and milliseconds, so a picked time such as 18:30 is stored as
		// exactly 18:30:00.000.
		cal.clear();
		cal.set(year, month, dayOfMonth, hourOfDay, minute);
		for (int i = 0; i < 3; i++) {
			// Only the picker that fired is updated; the identity check maps it back to its slot.
			if (pickers[i] == view) {
				dates[i] = cal.getTimeInMillis();
				showValue(i);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirmBtn:
			// Plain dismiss keeps the listener, unlike dimissPopup; unset slots are delivered as
			// 0.
			dismiss();
			if (mOnDateTimeSetListener != null) {
				mOnDateTimeSetListener.OnDateTimeSet(dates[0], dates[1], dates[2]);
			}
			break;
		case R.id.startTitle:
			selectTitle(0);
			break;
		case R.id.endTitle:
			selectTitle(1);
			break;
		case R.id.closeTitle:
			selectTitle(2);
			break;
		// The cancel button and any other registered click end up here.
		default:
			dimissPopup();
			break;
		}
	}

	/**
	 * 完全取消弹出框
	 */
	private void dimissPopup() {
		dismiss();
		// From here on, the popup reports nothing even if shown again, until
		// setOnDateTimeSetListener is called again; it also has no background.
		mOnDateTimeSetListener = null;
		setBackgroundDrawable(null);
	}

	public interface OnDateTimeSetListener {
		void OnDateTimeSet(long date0, long date1, long date2);
	}
}
