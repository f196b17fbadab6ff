/*
 * Compound view that lets the user pick a day from a seven-day window, plus an hour and a minute,
 * using three NumberPickers inflated from a layout. The chosen day lives in the Calendar mDate,
 * while hour and minute are held apart in mHour and mMinute. Each spinner's change listener
 * updates its own part and then calls onDateTimeChanged, which reports the combined values to the
 * registered OnDateTimeChangedListener, if there is one. The date spinner is rebuilt on every
 * change, so the chosen day always sits in the middle slot.
 */
package com.alvalor.meeter.creation;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.alvalor.meeter.R;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

public class DateTimePicker extends FrameLayout {
	// date and time
	private Calendar mDate;
	/**
	 * Hour of day, 0 to 23. mDate's own time fields are never updated from the spinners, so only
	 * its year, month and day are reported.
	 */
	private int mHour;
	private int mMinute;

	// date format
	private String[] mDateDisplayValues = new String[7];

	/**
	 * The callback used to indicate the user changed the date.
	 */
	public interface OnDateTimeChangedListener {
		/**
		 * month comes from Calendar.MONTH, so it is zero-based (January is 0), and hourOfDay runs
		 * from 0 to 23.
		 */
		void onDateTimeChanged(DateTimePicker view, int year, int month, int dayOfMonth, int hourOfDay, int minute);
	}

	// views
	private final NumberPicker mDateSpinner;
	private final NumberPicker mHourSpinner;
	private final NumberPicker mMinuteSpinner;

	public DateTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs, 0);

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.datetime_picker, this);

		// initialize to current date
		mDate = Calendar.getInstance();
		mHour = mDate.get(Calendar.HOUR_OF_DAY);
		mMinute = mDate.get(Calendar.MINUTE);

		// date
		mDateSpinner = (NumberPicker) findViewById(R.id.mDatePicker);
		mDateSpinner.setMinValue(0);
		// Indices 0 to 6 map onto the seven labels built in updateDateControl, and index 3 is
		// always the chosen day.
		mDateSpinner.setMaxValue(mDateDisplayValues.length - 1);
		mDateSpinner.setFocusable(false);
		// Must run after the range is set, because it supplies seven labels and sets the value to
		// 3.
		updateDateControl();
		mDateSpinner.setOnValueChangedListener(mOnDateChangedListener);
		setDividerColor(mDateSpinner);

		// hour
		mHourSpinner = (NumberPicker) findViewById(R.id.mHourPicker);
		mHourSpinner.setMaxValue(23);
		mHourSpinner.setMinValue(0);
		mHourSpinner.setValue(mHour);
		mHourSpinner.setFocusable(false);
		mHourSpinner.setOnValueChangedListener(mOnHourChangedListener);
		setDividerColor(mHourSpinner);

		// minute
		mMinuteSpinner = (NumberPicker) findViewById(R.id.mMinPicker);
		mMinuteSpinner.setMaxValue(59);
		mMinuteSpinner.setMinValue(0);
		mMinuteSpinner.setValue(mMinute);
		mMinuteSpinner.setFocusable(false);
		mMinuteSpinner.setOnValueChangedListener(mOnMinuteChangedListener);
		setDividerColor(mMinuteSpinner);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DateTimePicker);

		a.recycle();
	}

	// Hides the picker's selection divider by making it transparent via reflection
	private void setDividerColor(NumberPicker picker) {
		// Looks the private field up by name. If no field has that name, the loop ends with no
		// change, and any error while setting it is printed and ignored.
		Field[] pickerFields = NumberPicker.class.getDeclaredFields();
		for (Field pf : pickerFields) {
			if (pf.getName().equals("mSelectionDivider")) {
				pf.setAccessible(true);
				try {
					// Alpha 0 makes the divider fully transparent.
					pf.set(picker, new ColorDrawable(Color.argb(0, 0, 0, 0)));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	// Update the date (day of month) control. Keep the hour the same.
	private void updateDateControl() {
		Calendar cal = Calendar.getInstance();
		// Works on a copy, so the day arithmetic below does not move mDate itself.
		cal.setTimeInMillis(mDate.getTimeInMillis());
		// first shown day: 3 days before the selected date
		cal.add(Calendar.DAY_OF_YEAR, -4);
		// current date
		String currentDate = (String) DateFormat.format("MM.dd", new Date());

		mDateSpinner.setDisplayedValues(null);
		for (int i = 0; i < mDateDisplayValues.length; ++i) {
			// Adding before formatting makes the labels run from three days before mDate to three
			// days after it: with mDate on the 10th, index 0 is the 7th and index 6 is the 13th.
			cal.add(Calendar.DAY_OF_YEAR, 1);
			mDateDisplayValues[i] = (String) DateFormat.format("MM.dd E", cal);
			// Compares only the first five characters, the MM.dd part, against the real current
			// date. The label for today's date becomes the R.string.today text even when mDate is
			// another day.
			if (currentDate.regionMatches(0, mDateDisplayValues[i], 0, 5)) {
				mDateDisplayValues[i] = getContext().getResources().getString(R.string.today);
			}
		}

		mDateSpinner.setDisplayedValues(mDateDisplayValues);
		mDateSpinner.setValue(3);
		mDateSpinner.invalidate();
	}

	// OnValueChangeListener
	private NumberPicker.OnValueChangeListener mOnDateChangedListener = new NumberPicker.OnValueChangeListener() {
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			// Moves mDate by the distance scrolled. The value is reset to 3 right after, so
			// scrolling from 3 to 4 adds one day and scrolling from 3 to 2 subtracts one.
			mDate.add(Calendar.DAY_OF_MONTH, newVal - oldVal);
			updateDateControl();
			onDateTimeChanged();
		}
	};

	private NumberPicker.OnValueChangeListener mOnHourChangedListener = new NumberPicker.OnValueChangeListener() {
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			// Reads the spinner instead of newVal; both hold the new hour.
			mHour = mHourSpinner.getValue();
			onDateTimeChanged();
		}
	};

	private NumberPicker.OnValueChangeListener mOnMinuteChangedListener = new NumberPicker.OnValueChangeListener() {
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			mMinute = mMinuteSpinner.getValue();
			onDateTimeChanged();
		}
	};

	private OnDateTimeChangedListener mOnDateTimeChangedListener;

	public void setOnDateTimeChangedListener(OnDateTimeChangedListener callback) {
		mOnDateTimeChangedListener = callback;
	}

	/**
	 * Does nothing until a listener has been registered through setOnDateTimeChangedListener.
	 */
	private void onDateTimeChanged() {
		if (mOnDateTimeChangedListener != null) {
			mOnDateTimeChangedListener.onDateTimeChanged(this, mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH), mDate.get(Calendar.DAY_OF_MONTH), mHour, mMinute);
		}
	}
}
