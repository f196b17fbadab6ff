/*
 * Bottom-anchored popup holding a checkable list of setting titles with Cancel and Confirm
 * buttons. The constructor inflates the layout, fills PopupList_Adapter with a copy of the titles
 * and the initial check states, and then configures the window through initPopupWindow. Confirm
 * copies the checked positions into a SparseBooleanArray and passes it to the OnPublicSetListener.
 * Both buttons then dismiss the popup, which also drops the listener, so setOnPublicSetListener
 * must be called again before a later confirm reports anything.
 */
package com.alvalor.meeter.creation;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.alvalor.meeter.R;
import com.alvalor.meeter.util.MUtils;

import java.util.ArrayList;
import java.util.List;

public class PublicSetting_Popup extends PopupWindow implements View.OnClickListener {
	
	private ListView eventSettingLV;
	private List<String> settingTitles = new ArrayList<String>();
	
	private View popupView;
	
	// save the checked items id
	private SparseBooleanArray checkedStates;
	
	private PopupList_Adapter popupListAdapter;
	
	public PublicSetting_Popup () {}
	
	public PublicSetting_Popup(Activity context, List<String> mList, SparseBooleanArray initCheckStates) {
		super(context);
		
		// inflate the LayoutInflater
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		popupView = inflater.inflate(R.layout.event_setting, null);
		setContentView(popupView);
		
		// Copied into a list of its own, so later adds or removes on mList do not reach the
		// adapter.
		settingTitles.addAll(mList);
		
		checkedStates = new SparseBooleanArray();
		
		eventSettingLV = (ListView)popupView.findViewById(R.id.eventSettingItems);
		
		// set the LV_Adapter
		popupListAdapter = new PopupList_Adapter(getContentView().getContext(), settingTitles, initCheckStates);
		eventSettingLV.setAdapter(popupListAdapter);
		
		Button cancelBtn = (Button)popupView.findViewById(R.id.cancelBtn);
		Button confirmBtn = (Button)popupView.findViewById(R.id.confirmBtn);
		cancelBtn.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);
		initPopupWindow();
	}
	
	public void initPopupWindow() {
		RelativeLayout eventSettingBoard = (RelativeLayout)popupView.findViewById(R.id.eventSettingBoard);
		
		// set the animation path: from the bottom to the top
		Animation bottomAni = AnimationUtils.loadAnimation(getContentView().getContext(), R.anim.push_bottom_in);
		// The window animation style governs the window itself, while bottomAni separately slides
		// the board up from the bottom.
		setAnimationStyle(R.style.BackgroundFadein);
		eventSettingBoard.startAnimation(bottomAni);
		
		// set the width
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// set the height
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// set the bg color
		ColorDrawable dw = new ColorDrawable(0x33000000);
		// 0x33000000 is black at alpha 0x33 out of 0xFF, which dims the screen behind the board.
		setBackgroundDrawable(dw);

		setFocusable(true);
		setOutsideTouchable(true);
		// Applies the size, background and touch flags to the window if it is already showing.
		update();
	}
	
	public void showPopupWindow(View parent) {
		// Acts as a toggle: a call while the popup is showing dismisses and tears it down instead
		// of showing it again.
		if (!isShowing()) {
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		} else {
			dimissPopup();
		}
	}
	
	// implement the OnClickListener
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.confirmBtn:
			// Without a listener nothing is collected, but the popup is still dismissed.
			if (mOnPublicSetListener != null) {
				// collect the checked items
				int titleSize = settingTitles.size();
				// Checks positions 0 to size-1 only. With three titles and positions 0 and 2
				// checked, the listener receives {0: true, 2: true}, and position 1 stays absent.
				for (int i = 0; i < titleSize; i++) {
					if (popupListAdapter.mCheckStates.get(i)) {
						checkedStates.put(i, true);
					}
				}
				mOnPublicSetListener.onPublicSetItemClick(checkedStates);
			}
			dimissPopup();
			break;
		case R.id.cancelBtn:
			dimissPopup();
			break;
		}
	}
	
	private void dimissPopup() {
		// The list is cleared and the listener and background are dropped after the window is
		// dismissed, so the same instance reports nothing until a new listener is set.
		dismiss();
		
		MUtils.clearLV(eventSettingLV);
		
		mOnPublicSetListener = null; // clear the listener
		
		setBackgroundDrawable(null); // clear the drawable
		System.gc();				// recycle the memory
	}
	
	
	private OnPublicSetListener mOnPublicSetListener;
	public void setOnPublicSetListener(OnPublicSetListener listener) {
		mOnPublicSetListener = listener;
	}
	
	
	// callback
	public interface OnPublicSetListener {
		/**
		 * Receives a true entry for each checked title position, and unchecked positions are left
		 * out.
		 */
		void onPublicSetItemClick(SparseBooleanArray checkStates);
	}
}
