/*
 * Vertical letter index that divides its height evenly among 27 labels, highlights the one under
 * the finger and reports it to a listener. Touches are always consumed. The listener fires only
 * when the letter under the finger changes, and lifting or cancelling the touch clears the
 * highlight.
 */
package com.alvalor.meeter.external;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

// 好友列表右侧的字母索引条（A-Z 和 #）
public class SideBar extends View {

	public static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
			"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	// 当前按住的字母，-1为无
	private int choose = -1;

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.onTouchingLetterChangedListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each label gets an equal slice, with its baseline at the slice top plus half of (slice +
		// text size). For example, a height of 540 gives slices of 20, and with 12-pixel text B
		// sits at y 36.
		float singleHeight = (float) getHeight() / LETTERS.length;
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == choose ? Color.rgb(0x33, 0x99, 0xff) : Color.GRAY);
			canvas.drawText(LETTERS[i], getWidth() / 2f, singleHeight * i + (singleHeight + paint.getTextSize()) / 2,
					paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			choose = -1;
			invalidate();
			return true;
		}
		// Maps y to a slot: y 100 on a height of 540 gives 100/540×27 = 5, which is F. A y past
		// the bottom gives 27 or more, and the cast truncates a y slightly above the top to 0.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		// Skips repeat reports for the same letter and slots outside the bar.
		if (index != choose && index >= 0 && index < LETTERS.length) {
			choose = index;
			if (onTouchingLetterChangedListener != null) {
				onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
			}
			invalidate();
		}
		return true;
	}

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}
}
