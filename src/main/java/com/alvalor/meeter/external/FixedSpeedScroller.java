/*
 * Scroller for paging that ignores the requested duration and always scrolls in 800 ms.
 */
package com.alvalor.meeter.external;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

// ViewPager 翻页时用固定的时长滚动
public class FixedSpeedScroller extends Scroller {

	private static final int DURATION = 800;

	public FixedSpeedScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// The caller's duration argument is dropped here.
		super.startScroll(startX, startY, dx, dy, DURATION);
	}
}
