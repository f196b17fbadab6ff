/* Stand-in for the app's PullToRefreshSwipeListView, built on Android-PullToRefresh (not served): a
 * PullToRefreshBase around a SwipeMenuListView whose first header and first footer hold the loading layouts,
 * as the library's PullToRefreshListView places them (the app's item positions count that header). */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.baoyz.swipemenulistview.SwipeMenuListView;

public class PullToRefreshSwipeListView extends PullToRefreshBase<SwipeMenuListView> {

	public PullToRefreshSwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// 加载视图放在FrameLayout中，隐藏时不占高度
	@Override
	protected SwipeMenuListView createRefreshableView(Context context, AttributeSet attrs) {
		SwipeMenuListView listView = new SwipeMenuListView(context);
		FrameLayout headerFrame = new FrameLayout(context);
		headerFrame.addView(mHeaderLayout);
		listView.addHeaderView(headerFrame, null, false);
		FrameLayout footerFrame = new FrameLayout(context);
		footerFrame.addView(mFooterLayout);
		listView.addFooterView(footerFrame, null, false);
		return listView;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}
}
