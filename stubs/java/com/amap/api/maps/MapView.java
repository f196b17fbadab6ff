/* Stand-in for AMap's 3D map SDK view MapView (a native OpenGL renderer that can't run here): a FrameLayout that
 * holds its AMap, draws it (background, lines, my location, markers) under the info window it shows as a child,
 * hands its touches to the AMap, and tells the AMap the map has loaded once it is first laid out. The lifecycle
 * calls have nothing to start or stop: the map lives in memory as long as the view. */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private final AMap mMap;
	private boolean mLoaded;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMap = new AMap(this);
	}

	public AMap getMap() {
		return mMap;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onLowMemory() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
		mMap.clear();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (!mLoaded && w > 0 && h > 0) {
			mLoaded = true;
			post(new Runnable() {
				@Override
				public void run() {
					mMap.loaded();
				}
			});
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mMap.placeInfoWindow();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		mMap.draw(canvas);
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		mMap.touched(event);
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mMap.gesture(event);
	}
}
