/* Stand-in for jfeinstein10's SlidingMenu (the library is not served): a frame holding the menu behind the
 * content. Opening shows the menu and shifts the content aside, leaving the behind offset of it in view; a
 * horizontal swipe on the content (anywhere, or near the edge in TOUCHMODE_MARGIN) opens or closes the menu unless
 * it starts on an ignored view, and a touch on the shifted content closes it. No slide animation. */
package com.jeremyfeinstein.slidingmenu.lib;

import java.util.HashSet;
import java.util.Set;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private final FrameLayout mMenuFrame, mContentFrame;
	private final Set<View> mIgnoredViews = new HashSet<View>();
	private final int mTouchSlop, mMargin;
	private int mTouchModeAbove = TOUCHMODE_MARGIN, mBehindOffset;
	private boolean mMenuShowing, mSwiping, mIgnoring;
	private float mDownX, mDownY;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMargin = (int) (48 * getResources().getDisplayMetrics().density);
		mMenuFrame = new FrameLayout(context);
		mMenuFrame.setVisibility(INVISIBLE);
		mContentFrame = new FrameLayout(context);
		addView(mMenuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mContentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setContent(View view) {
		mContentFrame.removeAllViews();
		mContentFrame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View view) {
		mMenuFrame.removeAllViews();
		mMenuFrame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	// 只有LEFT：菜单在左侧
	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	// 菜单宽度 = 本视图宽度 - 偏移
	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		LayoutParams params = (LayoutParams) mMenuFrame.getLayoutParams();
		params.rightMargin = mBehindOffset;
		mMenuFrame.setLayoutParams(params);
	}

	// 菜单没有滑动的中间状态，淡出无从体现
	public void setFadeDegree(float degree) {
	}

	public void addIgnoredView(View view) {
		mIgnoredViews.add(view);
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu() {
		setMenuShowing(true);
	}

	public void showContent() {
		setMenuShowing(false);
	}

	public void toggle() {
		setMenuShowing(!mMenuShowing);
	}

	private void setMenuShowing(boolean showing) {
		mMenuShowing = showing;
		mMenuFrame.setVisibility(showing ? VISIBLE : INVISIBLE);
		mContentFrame.setTranslationX(showing ? getWidth() - mBehindOffset : 0);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		setMenuShowing(mMenuShowing);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float contentLeft = mContentFrame.getTranslationX();
		boolean onContent = ev.getX() >= contentLeft && ev.getX() < contentLeft + getWidth();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			// A touch on the shifted content closes the menu as soon as it goes down in this stub,
			// while the library closes it only when a tap is released there.
			mSwiping = mMenuShowing && onContent;
			if (mSwiping) {
				showContent();
			}
			mIgnoring = mTouchModeAbove == TOUCHMODE_MARGIN && !mMenuShowing && mDownX > mMargin || isInIgnoredView(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			boolean opening = dx > 0;
			if (!mSwiping && !mIgnoring && opening != mMenuShowing && Math.abs(dx) > mTouchSlop
					&& Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
				mSwiping = true;
				setMenuShowing(opening);
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			break;
		}
		return mSwiping || super.dispatchTouchEvent(ev);
	}

	// 按本视图内的坐标比较
	private boolean isInIgnoredView(MotionEvent ev) {
		int[] origin = new int[2], location = new int[2];
		getLocationOnScreen(origin);
		for (View view : mIgnoredViews) {
			view.getLocationOnScreen(location);
			float x = ev.getX() + origin[0] - location[0], y = ev.getY() + origin[1] - location[1];
			if (view.isShown() && x >= 0 && x < view.getWidth() && y >= 0 && y < view.getHeight()) {
				return true;
			}
		}
		return false;
	}
}
