/* Stand-in for AMap's 3D map SDK class AMap (a native OpenGL renderer that can't run here): keeps the markers,
 * lines, camera, UI settings, location source and listeners in memory, draws them plainly on its MapView, and calls
 * the listeners as the SDK does:
 * - map loaded once, after the MapView is first laid out;
 * - while "my location" is enabled the location source is active; what it reports is drawn (the first fix also
 *   centres the camera) and passed to the my-location listener;
 * - every touch on the MapView goes to the touch listener. A tap on a marker goes to the marker click listener and,
 *   unless that returns true, shows the marker's info window when it has a title or snippet; a tap elsewhere hides
 *   the info window and goes to the map click listener. A press on a draggable marker held for the long-press time
 *   and then moved drags it (drag start, drag, drag end); other moves pan the map;
 * - the info window is the adapter's getInfoWindow view (else getInfoContents, else the title and snippet), shown
 *   as a child of the MapView above its marker; a click on it goes to the info window click listener;
 * - the screenshot is the MapView drawn into a Bitmap, handed over on the main looper (null before layout).
 * The camera is Web Mercator with 256-dp tiles, zoom 3 to 20, ignoring tilt and bearing; animations end at once. */
package com.amap.api.maps;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

public class AMap {

	/**
	 * The SDK's CancelableCallback also has onCancel; this stub has only onFinish, since no
	 * animation here is ever cut short.
	 */
	public interface CancelableCallback {
		void onFinish();
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	public interface OnMapScreenShotListener {
		void onMapScreenShot(Bitmap bitmap);
	}

	public interface OnMapTouchListener {
		void onTouch(MotionEvent event);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	private static final float MIN_ZOOM = 3, MAX_ZOOM = 20;
	private static final double EQUATOR = 40075016.686; // m
	private static final int LAND = Color.rgb(242, 239, 233), PIN = Color.rgb(232, 76, 61), ME = Color.rgb(3, 145, 255);

	private final MapView mView;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<Polyline> mPolylines = new ArrayList<Polyline>();
	private final UiSettings mUiSettings = new UiSettings();
	private CameraPosition mCamera = new CameraPosition(new LatLng(39.90923, 116.397428), 10, 0, 0);
	private LocationSource mLocationSource;
	private boolean mMyLocationEnabled;
	private boolean mLocationActive;
	private MyLocationStyle mMyLocationStyle;
	private Location mMyLocation;
	private Marker mInfoMarker;
	private View mInfoWindow;
	private InfoWindowAdapter mInfoWindowAdapter;
	private OnInfoWindowClickListener mInfoWindowClickListener;
	private OnMapClickListener mMapClickListener;
	private OnMapLoadedListener mMapLoadedListener;
	private OnMapTouchListener mMapTouchListener;
	private OnMarkerClickListener mMarkerClickListener;
	private OnMarkerDragListener mMarkerDragListener;
	private OnMyLocationChangeListener mMyLocationChangeListener;
	// the touch in progress
	private Marker mPressed;
	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mMoved, mDragging;

	AMap(MapView view) {
		mView = view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		mMarkers.add(marker);
		mView.invalidate();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(this, options);
		mPolylines.add(polyline);
		mView.invalidate();
		return polyline;
	}

	/** Takes a marker off the map (Marker.remove). */
	public void removeMarker(Marker marker) {
		hideInfoWindow(marker);
		mMarkers.remove(marker);
		mView.invalidate();
	}

	/** Takes a line off the map (Polyline.remove). */
	public void removePolyline(Polyline polyline) {
		mPolylines.remove(polyline);
		mView.invalidate();
	}

	public void clear() {
		hideInfoWindow(mInfoMarker);
		mMarkers.clear();
		mPolylines.clear();
		mView.invalidate();
	}

	public List<Marker> getMapScreenMarkers() {
		List<Marker> onScreen = new ArrayList<Marker>();
		for (Marker marker : mMarkers) {
			PointF p = toScreen(marker.getPosition());
			if (p.x >= 0 && p.y >= 0 && p.x <= width() && p.y <= height()) {
				onScreen.add(marker);
			}
		}
		return onScreen;
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public void moveCamera(CameraUpdate update) {
		setCamera(update.apply(this, mCamera));
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void animateCamera(CameraUpdate update, long duration, final CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			// Unlike the SDK, the camera has already jumped; only onFinish waits out the duration.
			mMainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					callback.onFinish();
				}
			}, duration);
		}
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void getMapScreenShot(final OnMapScreenShotListener listener) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				Bitmap shot = null;
				if (mView.getWidth() > 0 && mView.getHeight() > 0) {
					shot = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
					mView.draw(new Canvas(shot));
				}
				listener.onMapScreenShot(shot);
			}
		});
	}

	public void setLocationSource(LocationSource source) {
		deactivateLocation();
		mLocationSource = source;
		activateLocation();
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
		if (enabled) {
			activateLocation();
		} else {
			deactivateLocation();
		}
	}

	public void setMyLocationStyle(MyLocationStyle style) {
		mMyLocationStyle = style;
		mView.invalidate();
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mInfoWindowClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mMapClickListener = listener;
	}

	public void setOnMapLoadedListener(OnMapLoadedListener listener) {
		mMapLoadedListener = listener;
	}

	public void setOnMapTouchListener(OnMapTouchListener listener) {
		mMapTouchListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		mMarkerDragListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		mMyLocationChangeListener = listener;
	}

	/** Shows the marker's info window in place of any other (Marker.showInfoWindow). */
	public void showInfoWindow(final Marker marker) {
		View window = mInfoWindowAdapter == null ? null : mInfoWindowAdapter.getInfoWindow(marker);
		if (window == null && mInfoWindowAdapter != null) {
			window = mInfoWindowAdapter.getInfoContents(marker);
		}
		if (window == null) {
			TextView text = new TextView(mView.getContext());
			text.setBackgroundColor(Color.WHITE);
			text.setText(marker.getTitle() != null ? marker.getTitle() : "");
			if (marker.getSnippet() != null) {
				text.append("\n" + marker.getSnippet());
			}
			window = text;
		}
		hideInfoWindow(mInfoMarker);
		window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mInfoWindowClickListener != null) {
					mInfoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});
		mInfoMarker = marker;
		mInfoWindow = window;
		mView.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/** Hides the marker's info window if it is the one shown (Marker.hideInfoWindow). */
	public void hideInfoWindow(Marker marker) {
		if (marker != null && marker == mInfoMarker) {
			mView.removeView(mInfoWindow);
			mInfoMarker = null;
			mInfoWindow = null;
		}
	}

	void loaded() {
		if (mMapLoadedListener != null) {
			mMapLoadedListener.onMapLoaded();
		}
	}

	/** Puts the info window above its marker's icon, after the MapView's layout. */
	void placeInfoWindow() {
		if (mInfoWindow != null) {
			Rect icon = iconRect(mInfoMarker);
			int w = mInfoWindow.getMeasuredWidth();
			int left = icon.centerX() - w / 2;
			mInfoWindow.layout(left, icon.top - mInfoWindow.getMeasuredHeight(), left + w, icon.top);
		}
	}

	void touched(MotionEvent event) {
		if (mMapTouchListener != null) {
			mMapTouchListener.onTouch(event);
		}
	}

	boolean gesture(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mPressed = markerAt(x, y);
			mDownX = x;
			mDownY = y;
			mMoved = false;
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mMoved) {
				if (Math.hypot(x - mDownX, y - mDownY) < ViewConfiguration.get(mView.getContext()).getScaledTouchSlop()) {
					return true;
				}
				mMoved = true;
				mDragging = mPressed != null && mPressed.isDraggable()
						&& event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout();
				if (mDragging && mMarkerDragListener != null) {
					mMarkerDragListener.onMarkerDragStart(mPressed);
				}
			}
			if (mDragging) {
				mPressed.setPosition(fromScreen(x, y));
				mView.requestLayout();
				mView.invalidate();
				if (mMarkerDragListener != null) {
					mMarkerDragListener.onMarkerDrag(mPressed);
				}
			} else {
				moveTo(fromScreen(width() / 2f + mLastX - x, height() / 2f + mLastY - y));
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				if (mMarkerDragListener != null) {
					mMarkerDragListener.onMarkerDragEnd(mPressed);
				}
			} else if (!mMoved) {
				tap(x, y);
			}
			break;
		}
		mLastX = x;
		mLastY = y;
		return true;
	}

	private void tap(float x, float y) {
		if (mPressed == null) {
			hideInfoWindow(mInfoMarker);
			if (mMapClickListener != null) {
				mMapClickListener.onMapClick(fromScreen(x, y));
			}
		} else if ((mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(mPressed))
				&& (mPressed.getTitle() != null || mPressed.getSnippet() != null)) {
			showInfoWindow(mPressed);
		}
	}

	private Marker markerAt(float x, float y) {
		for (int i = mMarkers.size() - 1; i >= 0; i--) {
			Marker marker = mMarkers.get(i);
			if (marker.isClickable() && iconRect(marker).contains((int) x, (int) y)) {
				return marker;
			}
		}
		return null;
	}

	private void activateLocation() {
		if (mMyLocationEnabled && mLocationSource != null && !mLocationActive) {
			mLocationActive = true;
			mLocationSource.activate(new LocationSource.OnLocationChangedListener() {
				@Override
				public void onLocationChanged(Location location) {
					if (mMyLocation == null) {
						moveTo(new LatLng(location.getLatitude(), location.getLongitude()));
					}
					mMyLocation = location;
					mView.invalidate();
					if (mMyLocationChangeListener != null) {
						mMyLocationChangeListener.onMyLocationChange(location);
					}
				}
			});
		}
	}

	private void deactivateLocation() {
		if (mLocationActive) {
			mLocationActive = false;
			mLocationSource.deactivate();
		}
	}

	private void moveTo(LatLng target) {
		setCamera(new CameraPosition(target, mCamera.zoom, mCamera.tilt, mCamera.bearing));
	}

	private void setCamera(CameraPosition camera) {
		float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, camera.zoom));
		mCamera = new CameraPosition(camera.target, zoom, camera.tilt, camera.bearing);
		mView.requestLayout();
		mView.invalidate();
	}

	// ---- projection and drawing ----

	int width() {
		return mView.getWidth() > 0 ? mView.getWidth() : mView.getResources().getDisplayMetrics().widthPixels;
	}

	int height() {
		return mView.getHeight() > 0 ? mView.getHeight() : mView.getResources().getDisplayMetrics().heightPixels;
	}

	private double worldSize(float zoom) {
		return 256 * mView.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
	}

	/** The point's pixel on the whole world's map at the zoom. */
	double[] world(LatLng point, float zoom) {
		double size = worldSize(zoom);
		double sinLat = Math.sin(Math.toRadians(point.latitude));
		return new double[] {(point.longitude + 180) / 360 * size,
				(0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * size};
	}

	private PointF toScreen(LatLng point) {
		double[] p = world(point, mCamera.zoom);
		double[] centre = world(mCamera.target, mCamera.zoom);
		return new PointF((float) (p[0] - centre[0] + width() / 2.0), (float) (p[1] - centre[1] + height() / 2.0));
	}

	private LatLng fromScreen(float x, float y) {
		double size = worldSize(mCamera.zoom);
		double[] centre = world(mCamera.target, mCamera.zoom);
		double worldX = centre[0] + x - width() / 2.0;
		double worldY = centre[1] + y - height() / 2.0;
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / size)))), worldX / size * 360 - 180);
	}

	private Drawable icon(BitmapDescriptor descriptor) {
		return descriptor == null ? null : descriptor.getDrawable(mView.getContext());
	}

	private Drawable icon(Marker marker) {
		return marker.getIcons().isEmpty() ? null : icon(marker.getIcons().get(0));
	}

	private Rect iconRect(Marker marker) {
		return iconRect(marker.getPosition(), icon(marker), marker.getAnchorU(), marker.getAnchorV());
	}

	/** Where the icon goes on screen: its intrinsic size (24 dp when it has none), anchored at the point. */
	private Rect iconRect(LatLng at, Drawable icon, float anchorU, float anchorV) {
		PointF p = toScreen(at);
		int size = Math.round(24 * mView.getResources().getDisplayMetrics().density);
		int w = icon != null && icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : size;
		int h = icon != null && icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : size;
		int left = Math.round(p.x - w * anchorU);
		int top = Math.round(p.y - h * anchorV);
		return new Rect(left, top, left + w, top + h);
	}

	private void drawIcon(Canvas canvas, Drawable icon, Rect bounds, int color, Paint paint) {
		if (icon != null) {
			icon.setBounds(bounds);
			icon.draw(canvas);
		} else {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(color);
			canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), bounds.width() / 2f, paint);
		}
	}

	void draw(Canvas canvas) {
		canvas.drawColor(LAND);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		for (Polyline line : mPolylines) {
			Path path = new Path();
			List<LatLng> points = line.getPoints();
			for (int i = 0; i < points.size(); i++) {
				PointF p = toScreen(points.get(i));
				if (i == 0) {
					path.moveTo(p.x, p.y);
				} else {
					path.lineTo(p.x, p.y);
				}
			}
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(line.getColor());
			paint.setStrokeWidth(line.getWidth());
			canvas.drawPath(path, paint);
		}
		if (mMyLocationEnabled && mMyLocation != null) {
			MyLocationStyle style = mMyLocationStyle != null ? mMyLocationStyle : new MyLocationStyle();
			LatLng at = new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude());
			PointF p = toScreen(at);
			float radius = (float) (mMyLocation.getAccuracy() * worldSize(mCamera.zoom)
					/ (EQUATOR * Math.cos(Math.toRadians(at.latitude))));
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(style.getRadiusFillColor());
			canvas.drawCircle(p.x, p.y, radius, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(style.getStrokeColor());
			paint.setStrokeWidth(style.getStrokeWidth());
			canvas.drawCircle(p.x, p.y, radius, paint);
			Drawable icon = icon(style.getMyLocationIcon());
			drawIcon(canvas, icon, iconRect(at, icon, 0.5f, 0.5f), ME, paint);
		}
		for (Marker marker : mMarkers) {
			Drawable icon = icon(marker);
			drawIcon(canvas, icon, iconRect(marker.getPosition(), icon, marker.getAnchorU(), marker.getAnchorV()), PIN, paint);
		}
	}
}
