/*
 * Shows a full-screen dimmed popup where the user picks two reminder options, "first" and
 * "takeoff", each from a string list shown in its own NumberPicker. The two title buttons act as
 * tabs: each one shows its own picker and hides the other. The constructor inflates the layout,
 * stores the starting indexes, wires the click handlers, and then sets up the pickers and the
 * window. Picker changes update selectedFNr or selectedTNr and their value labels. Confirm
 * dismisses the popup and passes both indexes to the listener, while cancel dismisses it and drops
 * the listener.
 */
package com.alvalor.meeter.creation;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvalor.meeter.R;

import java.util.List;

public class ReminderSetting_Popup extends PopupWindow implements
		NumberPicker.OnValueChangeListener, NumberPicker.OnScrollListener {
	private View popupView;

	private NumberPicker mFirstReminderPicker;
	private NumberPicker mTakeoffReminderPicker;
	
	private String[] firstReminderItems;
	private String[] takeoffReminderItems;

	private Button firstTitle; // 开启修改first时间的按钮
	private TextView firstReminderValue; // 已选择的first时间显示
	private Button takeoffTitle;// 开启修改takeoff时间的按钮
	private TextView takeoffReminderValue;// 已选择的takeoff时间显示

	private OnReminderSetListener mOnReminderSetListener;

	/**
	 * Indexes into firstReminderItems and takeoffReminderItems. They start as the constructor
	 * arguments, change only in onValueChange, and are what confirm reports.
	 */
	private int selectedFNr, selectedTNr;

	public ReminderSetting_Popup() {
	}
	
	/**
	 * initFNr and initTNr must be valid indexes into fList and tList, because they index the
	 * arrays and set the picker values. An index of 0 leaves the value label as the layout defines
	 * it.
	 */
	public ReminderSetting_Popup(Activity context, List<String> fList, List<String> tList, int initFNr,
			int initTNr) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		popupView = inflater.inflate(R.layout.event_reminder, null);
		setContentView(popupView);
		
		// Copies the lists into arrays because NumberPicker.setDisplayedValues takes a String
		// array.
		firstReminderItems = fList.toArray(new String[fList.size()]);
		takeoffReminderItems = tList.toArray(new String[tList.size()]);
		
		firstTitle = (Button) popupView.findViewById(R.id.firstTitle);
		firstReminderValue = (TextView) popupView.findViewById(R.id.firstReminderValue);
		takeoffTitle = (Button) popupView.findViewById(R.id.takeoffTitle);
		takeoffReminderValue = (TextView) popupView.findViewById(R.id.takeoffReminderValue);
		
		// Each button gets its own listener instance, but all of them share the outer fields and
		// branch on the clicked view's id.
		firstTitle.setOnClickListener(new NormalClickListener());
		takeoffTitle.setOnClickListener(new NormalClickListener());
		
		this.selectedFNr = initFNr;
		this.selectedTNr = initTNr;
		
		if(initFNr != 0){
			firstReminderValue.setVisibility(View.VISIBLE);
			firstReminderValue.setText(firstReminderItems[initFNr]);
		}
		if(initTNr != 0){
			takeoffReminderValue.setVisibility(View.VISIBLE);
			takeoffReminderValue.setText(takeoffReminderItems[initTNr]);
		}
		
		Button cancelBtn = (Button) popupView.findViewById(R.id.cancelBtn);
		Button confirmBtn = (Button) popupView.findViewById(R.id.confirmBtn);
		cancelBtn.setOnClickListener(new NormalClickListener());
		confirmBtn.setOnClickListener(new NormalClickListener());
		// Must run after the title buttons are found, because initPickerView reads their pressed
		// state.
		initPickerView(initFNr, initTNr);
		initPopupWindow();
	}

	/**
	 * 初始化选择器,分别初始化first和takeoff提醒的选择器
	 * 
	 * @param initFNr
	 * @param initTNr
	 */
	private void initPickerView(int initFNr, int initTNr) {

		mFirstReminderPicker = (NumberPicker) popupView
				.findViewById(R.id.mFirstReminderPicker);
		mTakeoffReminderPicker = (NumberPicker) popupView
				.findViewById(R.id.mTakeoffReminderPicker);

		mFirstReminderPicker
				.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mTakeoffReminderPicker
				.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		// 设置要显示的字符串取代数值
		mFirstReminderPicker.setDisplayedValues(firstReminderItems);
		mTakeoffReminderPicker.setDisplayedValues(takeoffReminderItems);

		// Neither button is pressed during construction, so the first tab starts selected with its
		// picker visible.
		if (!firstTitle.isPressed() && !takeoffTitle.isPressed()) {
			firstTitle.setSelected(true);
			mFirstReminderPicker.setVisibility(View.VISIBLE);
		}

		mFirstReminderPicker.setMinValue(0);
		// A range of 0 to length minus 1 makes the picker value equal the item index; for example,
		// four items give values 0 to 3.
		mFirstReminderPicker.setMaxValue(firstReminderItems.length - 1);
		mFirstReminderPicker.setValue(initFNr);

		mFirstReminderPicker.setOnValueChangedListener(this);
		mFirstReminderPicker.setOnScrollListener(this);

		mTakeoffReminderPicker.setMinValue(0);
		mTakeoffReminderPicker.setMaxValue(takeoffReminderItems.length - 1);
		mTakeoffReminderPicker.setValue(initTNr);
		mTakeoffReminderPicker.setOnValueChangedListener(this);
		mTakeoffReminderPicker.setOnScrollListener(this);

		setDividerColor(mFirstReminderPicker);
		setDividerColor(mTakeoffReminderPicker);
	}

	/**
	 * 初始化PopupWindow
	 */
	private void initPopupWindow() {

		RelativeLayout eventSettingBoard = (RelativeLayout) popupView
				.findViewById(R.id.eventReminderBoard);
		Animation bottomAni = AnimationUtils.loadAnimation(
				getContentView().getContext(), R.anim.push_bottom_in);
		
		setAnimationStyle(R.style.BackgroundFadein); //设置动画效果
				
		eventSettingBoard.startAnimation(bottomAni);
		

		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// 0x33000000 is ARGB black with alpha 0x33. Together with the MATCH_PARENT size, it dims
		// the whole screen behind the board.
		ColorDrawable backgroundDrawable = new ColorDrawable(0x33000000);
		setBackgroundDrawable(backgroundDrawable);

		setFocusable(true);
		setOutsideTouchable(true);
		update();
	}

	public void showPopupWindow(View parent) {
		// Works as a toggle: calling it while the popup is showing tears it down through
		// dimissPopup, which also clears the listener.
		if (!this.isShowing()) {
			// 在底部显示popupwindow
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		} else {
			dimissPopup();
		}
	}

	/**
	 * 设置滚轮选择器的分割线颜色
	 */
	public void setDividerColor(NumberPicker picker) {
		// Uses reflection to find NumberPicker's private mSelectionDivider and replaces it with a
		// fully transparent drawable, which hides the divider lines. If no field has that name,
		// the loop ends without a change, and any exceptions are only printed.
		java.lang.reflect.Field[] pickerFields = NumberPicker.class
				.getDeclaredFields();
		for (java.lang.reflect.Field pf : pickerFields) {

			// 设置分隔线的颜色值
			if (pf.getName().equals("mSelectionDivider")) {
				pf.setAccessible(true);

				try {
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

	/**
	 * 设置提醒被确定时通知的监听者
	 */
	public void setOnReminderSetListener(OnReminderSetListener l) {
		mOnReminderSetListener = l;
	}

	/**
	 * 用于PopupWindow的点击监听事件，用于取消/确定/设置提醒时间
	 * 
	 * 
	 */
	public class NormalClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			//确定
			case R.id.confirmBtn:
				// Dismisses first, then reports the stored indexes. If the pickers were never
				// moved, these are still the constructor's initial values.
				dismiss(); // 关闭popupWindow
				if (mOnReminderSetListener != null) {
					mOnReminderSetListener.OnDateTimeSet(selectedFNr,
							selectedTNr);
				}
				break;
				
			//取消
			case R.id.cancelBtn:
				// Cancel also drops the listener, so a later confirm on this instance notifies no
				// one.
				dimissPopup();
				break;

			//选取first bar
			case R.id.firstTitle:
				mFirstReminderPicker.setVisibility(View.VISIBLE);
				mTakeoffReminderPicker.setVisibility(View.INVISIBLE);
				firstTitle.setSelected(true);
				takeoffTitle.setSelected(false);
				
				break;
			//选取takeoff bar	
			case R.id.takeoffTitle:
				mFirstReminderPicker.setVisibility(View.INVISIBLE);
				mTakeoffReminderPicker.setVisibility(View.VISIBLE);
				takeoffTitle.setSelected(true);
				firstTitle.setSelected(false);
				break;
				
			// Any other view id is handled the same way as cancel.
			default:
				dimissPopup();
				break;
			}
		};
	}

	/**
	 * 操作NumberPicker后，会响应该方法，显示当前选中项的已选值
	 */
	@Override
	public void onScrollStateChange(NumberPicker view, int scrollState) {
		// Reveals only the label of the currently selected tab; its text is filled in by
		// onValueChange.
		if (firstTitle.isSelected()) {
			firstReminderValue.setVisibility(View.VISIBLE);
		} else if (takeoffTitle.isSelected()) {
			takeoffReminderValue.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 数字改变时，显示对应提醒
	 */
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		if (picker.getId() == R.id.mFirstReminderPicker) {
			firstReminderValue.setVisibility(View.VISIBLE);
			// The index is stored only when it actually changed, and the label reads from the
			// stored index. For example, moving from 2 to 3 sets selectedFNr to 3 and shows
			// firstReminderItems[3].
			if (newVal != oldVal)
				selectedFNr = newVal;
			firstReminderValue.setText(firstReminderItems[selectedFNr]);
		} else if (picker.getId() == R.id.mTakeoffReminderPicker) {
			takeoffReminderValue.setVisibility(View.VISIBLE);
			if (newVal != oldVal)
				selectedTNr = newVal;
			takeoffReminderValue.setText(takeoffReminderItems[selectedTNr]);
		}
		
	}

	/**
	 * 完全取消弹出框
	 */
	private void dimissPopup() {
		dismiss();
		mOnReminderSetListener = null;
		// Clearing the background means a later showAtLocation on this instance has no dim
		// backdrop.
		setBackgroundDrawable(null);
		System.gc();
	}

	/**
	 * Receives the chosen indexes into the two lists that were passed to the constructor.
	 */
	public interface OnReminderSetListener {
		public void OnDateTimeSet(int firstNr, int takeoffNr);
	}
}
