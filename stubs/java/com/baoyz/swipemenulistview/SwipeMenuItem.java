/* Stand-in for baoyz's SwipeMenuItem (the SwipeMenuListView library is not served): one button of a swipe
 * menu, an icon on a background at a given width in pixels. */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {

	private final Context mContext;
	private Drawable mBackground;
	private int mIcon, mWidth;

	public SwipeMenuItem(Context context) {
		mContext = context;
	}

	public void setBackground(Drawable background) {
		mBackground = background;
	}

	public void setBackground(int resId) {
		mBackground = mContext.getResources().getDrawable(resId);
	}

	public void setIcon(int resId) {
		mIcon = resId;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public Drawable getBackground() {
		return mBackground;
	}

	public int getIcon() {
		return mIcon;
	}

	public int getWidth() {
		return mWidth;
	}
}
