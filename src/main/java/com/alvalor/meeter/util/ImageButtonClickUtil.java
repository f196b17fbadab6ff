/*
 * Swaps a view's background resource by touch phase: pressed on finger down, normal on lift or
 * cancel. Moving the finger off the view changes nothing, so the pressed background stays until
 * the gesture ends.
 */
package com.alvalor.meeter.util;

import android.view.MotionEvent;
import android.view.View;

public class ImageButtonClickUtil {

	/**
	 * 按下时显示pressed背景，抬起或取消时恢复normal背景；不消费事件，点击监听照常响应
	 */
	public static void setClickState(View view, final int normalResId, final int pressedResId) {
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(pressedResId);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundResource(normalResId);
					break;
				}
				return false;
			}
		});
	}
}
