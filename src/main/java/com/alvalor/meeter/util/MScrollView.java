/*
 * Behaves exactly as ScrollView; it only adds the constructor used when the view is inflated from
 * XML.
 */
package com.alvalor.meeter.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

// 主页面的ScrollView；地图拖动时由MainMap_Activity调用requestDisallowInterceptTouchEvent
public class MScrollView extends ScrollView {

	public MScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
