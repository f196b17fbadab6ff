/*
 * Shows the user's own position and the users stored with status 7 (the VIP list) on a map, and
 * lets the user pick one to plan a bus, driving or walking route, hand off to an external
 * navigation app, call them, or send them a vibration push. onCreate starts DataAndViewTask: its
 * background loadData reads the local database, preferences and intent, and its onPostExecute
 * builds the map, the avatar strip and the notification receiver, then starts the periodic VIP
 * position refresh. DownloadVIPPositionTask fetches each VIP's latest location from the cloud,
 * writes it to the database and redraws the markers, and mPositioningRunnable repeats that every
 * 30 s. Each marker's title packs name, phone, user id and an optional update time into one
 * string. render unpacks it into targetID and telString, which the call, vibration and route
 * actions then use. mtHandler carries the delayed refreshes, toasts and the deferred teardown.
 */
package com.alvalor.meeter;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.api.JPushClient;
import cn.jpush.api.common.resp.APIConnectionException;
import cn.jpush.api.common.resp.APIRequestException;
import cn.jpush.api.push.model.Options;
import cn.jpush.api.push.model.Platform;
import cn.jpush.api.push.model.PushPayload;
import cn.jpush.api.push.model.audience.Audience;
import cn.jpush.api.push.model.notification.AndroidNotification;
import cn.jpush.api.push.model.notification.IosNotification;
import cn.jpush.api.push.model.notification.Notification;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapException;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.NaviPara;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.BusStep;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RouteBusLineItem;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.alvalor.meeter.creation.DestinationConfirmation_Activity;
import com.alvalor.meeter.data.MTUser;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.external.BusRouteOverlay;
import com.alvalor.meeter.external.DrivingRouteOverlay;
import com.alvalor.meeter.external.RoundImageView;
import com.alvalor.meeter.external.ToastUtil;
import com.alvalor.meeter.external.WalkRouteOverlay;
import com.alvalor.meeter.util.DBBitmapUtility;
import com.alvalor.meeter.util.DataClassResource;
import com.alvalor.meeter.util.JPushUtil;
import com.alvalor.meeter.util.LoginModel;
import com.alvalor.meeter.util.MDate;
import com.alvalor.meeter.util.MFormat;
import com.alvalor.meeter.util.MUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.TextUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, location listener, map location source, info-window
 * adapter, marker-click listener and route-search listener, so all of those callbacks below share
 * the fields declared here.
 */
public class MainVIP_Activity extends Activity implements View.OnClickListener, AMapLocationListener, AMap.OnMapLoadedListener,
		LocationSource, AMap.InfoWindowAdapter, AMap.OnMarkerClickListener, RouteSearch.OnRouteSearchListener {

	/**
	 * In milliseconds. It is only used divided by 30, which gives 30000 ms: the location-update
	 * interval and the repeat period of mPositioningRunnable.
	 */
	public static final int minTime = 900000;
	/**
	 * Static alert text for the vibration push. SendVibrationTask writes it before calling
	 * sendPush, and buildPushObject_android_and_ios reads it, so it must be set before a payload
	 * is built.
	 */
	private static String vibrationMessage;

	private NotificationReceiver mNotificationReceiver;

	/**
	 * Host user's id, read from the database in loadData. It is sent as the SenderID extra of
	 * every vibration push.
	 */
	private static int hostID;
	/**
	 * Created during construction on the UI thread, so it runs on the main looper. It carries
	 * mPositioningRunnable, refreshViewRunnable, dismissVRRunnable, clearRunnable and the delayed
	 * GPS and network toasts.
	 */
	private final MeeterHandler mtHandler = new MeeterHandler(this);
	private SharedPreferences prefs;
	private int width;
	private RelativeLayout progressBarView, routeSelectionView;
	private ImageButton backBtn, refreshAll, selfRefresh, vibrationBtn, routeBtn, callBtn, walkBtn, busBtn, taxiBtn, mapsBtn;
	private TextView routeDetails;
	private Dialog mapsDialog, vibrationDialog, vrDialog, callDialog, fullReminderDialog;
	private float deviceDensity;
	private RoundImageView vipImageView;
	private RoundImageView tempMemberView;
	private LinearLayout vipListHolder;
	private Bitmap tempProfileBitmap = null;
	private Marker selfMarker, selectedMarker;
	private ArrayList<Marker> vipMarkers = new ArrayList<Marker>();
	private BusRouteOverlay busRouteOverlay;
	private DrivingRouteOverlay drivingRouteOverlay;
	private WalkRouteOverlay walkRouteOverlay;
	/**
	 * targetID 0 means no VIP is selected. The vipID extra, an avatar tap or render can set it,
	 * and the two refresh buttons reset it to 0. statusReminderCounter caps the positioning-error
	 * toast at two per activity instance.
	 */
	private int targetID = 0, statusReminderCounter = 0;

	private LatLonPoint selectedLatLngPoint;
	private String telString, selectedAddr, friendMessage;
	private LatLng selfLatLng, selectedVIPLng;

	/**
	 * VIPIsUpdated is true while a download started from an avatar tap or refreshAll is running,
	 * and it blocks starting another one. DownloadVIPPositionTask clears it either way.
	 * shouldHideWindow tells that task to close open info windows when it finishes.
	 */
	private boolean shouldHideWindow = false, VIPIsUpdated = false;
	private EditText reminderMessage;
	/**
	 * initBounds stays 0 until the first good location fix draws the VIP markers, and lifecycle
	 * callbacks reset it to 0. initAlert 0 allows the not-sharing reminder dialog to appear once,
	 * after which it becomes 1.
	 */
	private int initBounds, initAlert;

	private MTUser hostUser;
	private MTUserDao mtUserDao;
	private ArrayList<Integer> vipIDList = new ArrayList<Integer>();
	/**
	 * Ids of VIPs who share their location but have none usable. It is rebuilt on every
	 * addMarkersToMap call, and a non-empty list makes statusReminder toast.
	 */
	private ArrayList<Integer> pErrorList = new ArrayList<Integer>();
	private ArrayList<MTUser> vipDynamicDataList = new ArrayList<MTUser>();
	/**
	 * Every point passed to setMarkerBounds. loadData fills it from stored locations and
	 * addMarkersToMap appends to it. DownloadVIPPositionTask clears it before redrawing.
	 */
	private ArrayList<LatLng> vipLatLngList;

	private MapView mapView;
	private AMap aMap;

	private AMapLocationClient mlocationClient;
	private AMapLocationClientOption mLocationOption;

	private Bundle notificationBundle;

	/**
	 * Static last successful location fix. routeSearch, searchRouteResult, refreshSelfPosition and
	 * startGoogleMapNavi read it, and destroyMapView sets it back to null.
	 */
	private static AMapLocation location;
	private LocationSource.OnLocationChangedListener mListener;

	private RouteSearch mRouteSearch;

	private boolean shareVIPLocation = false;

	/**
	 * Posted 500 ms after onDestroy. It releases the map objects and views, then drops every
	 * pending callback and message on mtHandler.
	 */
	private final Runnable clearRunnable = new Runnable() {
		@Override
		public void run() {
			destroyMapView();
			mtHandler.removeCallbacksAndMessages(null);
		}
	};

	/**
	 * Each run starts a VIP download and reposts itself 30000 ms (900000 / 30) later.
	 * addVIPMarkers posts it first with a 20000 ms delay, and removePositioningTask cancels any
	 * pending run.
	 */
	private Runnable mPositioningRunnable = new Runnable() {
		@Override
		public void run() {
			setDynamicUserPosition();
			mtHandler.postDelayed(this, minTime / 30);
		}
	};

	public static final int minDistance = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(null);
		// Android only accepts window features requested before the content view is set, so this
		// has to precede setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_vip_view);
		// The database work runs off the UI thread. aMap is obtained in the task's onPostExecute,
		// or earlier in onResume if that comes first, and the aMap == null guard in initMapView
		// keeps the map setup to one run.
		DataAndViewTask dataAndViewTask = new DataAndViewTask();
		dataAndViewTask.execute();
		/* 获取地图控件引用 */
		mapView = (MapView) findViewById(R.id.map);
		/* 此方法必须重写 */
		mapView.onCreate(savedInstanceState);
		initHeaderView();
		initRouteView();
	}

	private void initHeaderView() {
		backBtn = (ImageButton) findViewById(R.id.btn_backtomeet);
		refreshAll = (ImageButton) findViewById(R.id.refreshAll);
		selfRefresh = (ImageButton) findViewById(R.id.selfRefresh);
		selfRefresh.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		refreshAll.setOnClickListener(this);
	}

	/**
	 * Runs on DataAndViewTask's background thread. It fills the host user, the share flag, the
	 * preferences, the screen width and density, the optional selected VIP from the intent, the
	 * cached self position, and the VIP list with its ids and points.
	 */
	private void loadData() {
		mtUserDao = new MTUserDao(getApplicationContext());
		hostUser = new MTUser();
		hostID = mtUserDao.searchDBForUserID(0);
		hostUser = mtUserDao.findUserDynamicData(hostID);
		// Only the exact string "Y" turns sharing on; null or any other value leaves it off.
		if (hostUser.getShareVIPLoc() != null && hostUser.getShareVIPLoc().equals("Y"))
			shareVIPLocation = true;
		prefs = getSharedPreferences("MEETER", MODE_PRIVATE);
		width = MUtils.getScreenWidth(this);
		deviceDensity = getApplicationContext().getResources().getDisplayMetrics().density;
		if (getIntent().getExtras() != null)
			if (getIntent().getExtras().containsKey("vipID")) {
				// Launched for a specific VIP: that VIP becomes the target, the camera starts on
				// the passed coordinates (0, 0 when an extra is missing), and the not-sharing
				// reminder may show again.
				targetID = getIntent().getIntExtra("vipID", 0);
				initAlert = 0;
				selectedVIPLng = new LatLng(getIntent().getDoubleExtra("selectedVIPLat", 0), getIntent().getDoubleExtra(
						"selectedVIPLon", 0));
			}
		// The string "0.0" is the stored default for "no cached position". Both coordinates must
		// differ from it before selfLatLng is set.
		if (!prefs.getString("selfLat", "0.0").equals("0.0") && !prefs.getString("selfLon", "0.0").equals("0.0"))
			selfLatLng = new LatLng(Double.valueOf(prefs.getString("selfLat", "0.0")), Double.valueOf(prefs.getString("selfLon", "0.0")));
		vipLatLngList = new ArrayList<LatLng>();
		vipDynamicDataList = (ArrayList<MTUser>) mtUserDao.findUsersDynamicDataByStatus(7);
		int vipQty = vipDynamicDataList.size();
		for (int i = 0; i < vipQty; i++) {
			vipIDList.add(vipDynamicDataList.get(i).getUserId());
			// Element 1 of MFormat.LatLonSplit becomes the latitude and element 0 the longitude,
			// so the stored location string holds longitude first.
			vipLatLngList.add(new LatLng(Double.valueOf(MFormat.LatLonSplit(vipDynamicDataList.get(i).getLocation())[1]), Double.valueOf(MFormat
					.LatLonSplit(vipDynamicDataList.get(i).getLocation())[0])));
		}
		initBounds = 0;
	}

	/**
	 * initLocation runs on every call. The map setup runs only while aMap is still null: it
	 * centres at zoom 18 on the selected VIP when launched for one, otherwise on the cached self
	 * position, then registers the listeners and creates the route searcher.
	 */
	private void initMapView() {
		initLocation();
		if (aMap == null) {
			aMap = mapView.getMap();
			if (targetID > 0 && selectedVIPLng != null)
				aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(selectedVIPLng, 18));
			else if (selfLatLng != null) {
				aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(selfLatLng, 18));
			}
			setUpMap();
			setLocationStyle();
			// Forces zoom 18 even when neither branch above moved the camera.
			aMap.moveCamera(CameraUpdateFactory.zoomTo(18));
			aMap.setOnMapLoadedListener(this);
			aMap.setInfoWindowAdapter(this);
			aMap.setOnMarkerClickListener(this);
			mRouteSearch = new RouteSearch(this);
			mRouteSearch.setRouteSearchListener(this);
		}
	}

	/**
	 * Applies to the built-in my-location layer that setUpMap turns on: a custom icon and a
	 * translucent accuracy circle.
	 */
	private void setLocationStyle() {
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.self_position_e));// 设置小蓝点的图标
		myLocationStyle.strokeColor(Color.argb(70, 39, 181, 255));// 设置圆形的边框颜色
		myLocationStyle.radiusFillColor(Color.argb(20, 39, 181, 255));// 设置圆形的填充颜色
		myLocationStyle.strokeWidth(1);// 设置圆形的边框粗细
		aMap.setMyLocationStyle(myLocationStyle);
	}

	/**
     * 设置一些amap的属性
     */
    private void setUpMap() {
        // Registering this activity as location source makes the map call activate and deactivate
        // below. onResume and both refresh buttons call setUpMap again, which re-enables the layer
        // after onPause.
        aMap.setLocationSource(this);// 设置定位监听
        aMap.getUiSettings().setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        aMap.getUiSettings().setZoomControlsEnabled(false);// 设置true显示缩放按钮，false隐藏缩放按钮，默认为true
    }

	/**
	 * 初始化定位
	 */
	private void initLocation() {
		// A new client is created only when none exists. deactivate nulls it, so the next activate
		// builds a fresh one. It updates every 30000 ms in high-accuracy mode.
		if (mlocationClient == null) {
			mlocationClient = new AMapLocationClient(this.getApplicationContext());
			mLocationOption = new AMapLocationClientOption();
			mlocationClient.setLocationListener(this);
			mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			mLocationOption.setInterval(minTime / 30);
			mlocationClient.setLocationOption(mLocationOption);
			mlocationClient.startLocation();
		}
	}

	/**
	 * Replaces any previous self marker, so only one pulse marker exists. The nine frames run 0 up
	 * to 4 and back to 0, forming one smooth pulse cycle that repeats.
	 */
	private void addSelfMarker(LatLng selfLatLng) {
		if (selfMarker != null)
			selfMarker.destroy();
		ArrayList<BitmapDescriptor> flashIcons = new ArrayList<BitmapDescriptor>();
		flashIcons.add(BitmapDescriptorFactory.fromResource(R.drawable.self_position0));
		flashIcons.add(BitmapDescriptorFactory.fromResource(R.drawable.self_position1));
		flashIcons.add(BitmapDescriptorFactory.fromResource(R.drawable.self_position2));
		flashIcons.add(BitmapDescriptorFactory.fromResource(R.drawable.self_position3));
		flashIcons.add(BitmapDescriptorFactory.fromResource(R.drawable.self_position4));
		flashIcons.add(BitmapDescriptorFactory.fromResource(R.drawable.self_position3));
		flashIcons.add(BitmapDescriptorFactory.fromResource(R.drawable.self_position2));
		flashIcons.add(BitmapDescriptorFactory.fromResource(R.drawable.self_position1));
		flashIcons.add(BitmapDescriptorFactory.fromResource(R.drawable.self_position0));
		selfMarker = aMap.addMarker(new MarkerOptions().position(selfLatLng).anchor(0.5f, 0.5f).icons(flashIcons).period(16));
	}

	/**
	 * Raises the zoom to at least 18 and never lowers it: 15 becomes 18, 19 stays 19.
	 */
	private void initZoom() {
		float newZoom = aMap.getCameraPosition().zoom;
		if (newZoom < 18) {
			newZoom = 18;
		}
		aMap.moveCamera(CameraUpdateFactory.zoomTo(newZoom));
	}

	/**
	 * Acts only when sharing is on and no VIP batch has been drawn yet. It draws the cached self
	 * position, and when launched for a target whose share flag is not "Y", it warns that this
	 * target stopped sharing.
	 */
	@Override
	public void onMapLoaded() {
		if (shareVIPLocation)
			if (initBounds == 0) {
				if (selfLatLng != null && selfLatLng.latitude != 0 && selfLatLng.longitude != 0)
					addSelfMarker(selfLatLng);
				if (targetID > 0)
					if (mtUserDao.findUserDynamicData(targetID).getShareVIPLoc() == null
							|| !mtUserDao.findUserDynamicData(targetID).getShareVIPLoc().equals("Y"))
						ToastUtil.msToast(getApplicationContext(), R.string.closed_share_vip_loc);
			}
	}

	/**
	 * 定位结果回调
	 * @param aLocation
	 */
	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// Only error code 0 counts as a fix. The fix goes to the map's listener (the location
		// dot), is stored statically, and redraws the pulse marker.
		if (mListener != null && aLocation != null && aLocation.getErrorCode() == 0) {
			mListener.onLocationChanged(aLocation);
				location = aLocation;
					selfLatLng = new LatLng(aLocation.getLatitude(), aLocation.getLongitude());
					if (aMap != null)
						addSelfMarker(selfLatLng);
					// The first good fix with sharing on and at least one VIP draws the VIP
					// markers. Raising initBounds to 1 stops later fixes from drawing them again.
					if (initBounds == 0 && shareVIPLocation && vipDynamicDataList.size() > 0) {
						addMarkersToMap();
						initBounds++;
					}
		} else {
			Log.e("AmapErr", "MainVIP Location ERR:" + aLocation.getErrorCode());
		}
	}

	/**
	 * For each VIP whose flag is "Y" and whose location is usable, this adds a point to
	 * vipLatLngList and a marker. The marker's title joins name, phone, user id and optional
	 * update time in that order, and render and DownloadVIPPositionTask read it back by index 0 to
	 * 3, so the order must stay. The snippet holds the address.
	 */
	private void addMarkersToMap() {
		pErrorList.clear();
		String abbre = "";
		int qty = vipDynamicDataList.size();
		for (int i = 0; i < qty; i++) {
			if (vipDynamicDataList.get(i).getShareVIPLoc().equals("Y")) {
				// A null, empty or literal "0.0, 0.0" location counts as unknown, so the VIP is
				// recorded in pErrorList and gets no marker.
				if (vipDynamicDataList.get(i).getLocation() != null && !vipDynamicDataList.get(i).getLocation().equals("0.0, 0.0") && !TextUtils.isEmpty(vipDynamicDataList.get(i).getLocation())) {
					LatLng vipLatLng = MFormat.getLatLng(vipDynamicDataList.get(i).getLocation());
					vipLatLngList.add(vipLatLng);
					String vipName;
					if (vipDynamicDataList.get(i).getNickName() != null && !TextUtils.isEmpty(vipDynamicDataList.get(i).getNickName())) {
						vipName = vipDynamicDataList.get(i).getNickName();
						// The marker icon shows the first character of the nickname over the
						// position pin.
						abbre = vipName.substring(0, 1);
					} else
						vipName = getApplicationContext().getString(R.string.anonymous_member);
					String tel = getTelString(vipDynamicDataList.get(i), MainVIP_Activity.this);
					String userID = String.valueOf(vipDynamicDataList.get(i).getUserId());
					String combineTitle = MFormat.jointString(vipName, tel);
					combineTitle = MFormat.jointString(combineTitle, userID);
					if (vipDynamicDataList.get(i).getUpdateTime() != null)
						combineTitle = MFormat.jointString(combineTitle, vipDynamicDataList.get(i).getUpdateTime());
					String ontimeAddress;
					if (vipDynamicDataList.get(i).getAddress() != null && !TextUtils.isEmpty(vipDynamicDataList.get(i).getAddress()))
						ontimeAddress = vipDynamicDataList.get(i).getAddress();
					else
						ontimeAddress = getApplicationContext().getString(R.string.no_address_found);
					vipMarkers.add(aMap.addMarker(new MarkerOptions().position(vipLatLng).title(combineTitle).snippet(ontimeAddress)
							.draggable(false).icon(BitmapDescriptorFactory.fromBitmap(DBBitmapUtility.getMarkerWithText(abbre, R.color.MBBLUE,
									R.drawable.btn_position, MainVIP_Activity.this)))));
				} else {
					pErrorList.add(vipDynamicDataList.get(i).getUserId());
					System.out.println("地图定位：vip用户ID：" + vipDynamicDataList.get(i).getUserId() + "无法定位");
				}
			} else
				System.out.println("地图定位：vip用户ID：" + vipDynamicDataList.get(i).getUserId() + "关闭定位");
		}
	}

	/**
	 * Static so other screens can call it. A null or empty phone becomes the localized no_tel_no
	 * text, so this never returns null.
	 */
	public static String getTelString(MTUser mtUser, Context context) {
		String telNr;
		if (mtUser.getTel() != null && !mtUser.getTel().equals(""))
			telNr = mtUser.getTel();
		else
			telNr = context.getApplicationContext().getString(R.string.no_tel_no);
		return telNr;
	}

	/**
	 * Fits the camera around the self position (when non-zero) and every VIP point with 14 px
	 * padding, then zooms out one level to leave a margin.
	 */
	public void setMarkerBounds()
	{
		final LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		if (selfLatLng != null && selfLatLng.latitude != 0 && selfLatLng.longitude != 0)
			bounds.include(selfLatLng);
		int VIPNewQty = vipLatLngList.size();
		for (int i = 0; i < VIPNewQty; i++) {
			bounds.include(vipLatLngList.get(i));
		}
		if (bounds != null) {
			aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 14));
			aMap.moveCamera(CameraUpdateFactory.zoomOut());
		}
	}

	/**
	 * 激活定位
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
		initLocation();
		initZoom();
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		// With mListener null, onLocationChanged ignores later fixes. The client is stopped and
		// destroyed, and nulling it lets initLocation rebuild it. onPause also calls this.
		mListener = null;
		if (mlocationClient != null) {
			mlocationClient.stopLocation();
			mlocationClient.onDestroy();
		}
		mlocationClient = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
		if (aMap != null)
			setUpMap();
		else
			initMapView();
		initBounds = 0;
		removePositioningTask();
	}

	private void removePositioningTask() {
		if (mtHandler != null && mPositioningRunnable != null)
			mtHandler.removeCallbacks(mPositioningRunnable);
	}

	@Override
	public void onPause() {
		// Stops location updates while the screen is hidden.
		super.onPause();
		mapView.onPause();
		initBounds = 0;
		deactivate();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		removePositioningTask();
		mtHandler.postDelayed(clearRunnable, 500);
		initBounds = 0;
		if (mNotificationReceiver != null)
			try {
				unregisterReceiver(mNotificationReceiver);
			} catch (Exception e) {
				System.out.println("mNotificationReceiver onDestroy未注册无需解除");
			}
	}

	/**
	 * Order matters: the route listener is detached and the overlays and markers are removed
	 * before the whole map and MapView are cleared. After that, the views and bitmap are released
	 * and every dialog is dismissed.
	 */
	private void destroyMapView() {
		mRouteSearch.setRouteSearchListener(null);
		clearOverLay();
		MUtils.clearMarker(selfMarker);
		MUtils.clearMarker(selectedMarker);
		MUtils.clearMarkers(vipMarkers);
		MUtils.clearFullAMap(aMap);
		MUtils.clearMapView(mapView);
		mListener = null;
		location = null;
		MUtils.clearRelativeLayout(progressBarView);
		MUtils.clearRelativeLayout(routeSelectionView);
		MUtils.clearLinearLayout(vipListHolder);
		MUtils.clearRoundImageView(vipImageView);
		MUtils.clearRoundImageView(tempMemberView);
		MUtils.clearBitmap(tempProfileBitmap);
		MUtils.clearImageButton(backBtn);
		MUtils.clearImageButton(refreshAll);
		MUtils.clearImageButton(selfRefresh);
		MUtils.clearImageButton(vibrationBtn);
		MUtils.clearImageButton(routeBtn);
		MUtils.clearImageButton(callBtn);
		MUtils.clearImageButton(walkBtn);
		MUtils.clearImageButton(busBtn);
		MUtils.clearImageButton(taxiBtn);
		MUtils.clearImageButton(mapsBtn);
		MUtils.clearEditText(reminderMessage);
		MUtils.dismissDialog(mapsDialog);
		MUtils.dismissDialog(vibrationDialog);
		MUtils.dismissDialog(callDialog);
		MUtils.dismissDialog(vrDialog);
		MUtils.dismissDialog(fullReminderDialog);
		System.gc();
	}

	/**
	 * Rebuilds the avatar strip from vipDynamicDataList. An empty list leaves the existing views
	 * untouched.
	 */
	private void setVIPView() {
		int vipSize = vipDynamicDataList.size();
		if (vipSize > 0) {
			vipListHolder.removeAllViews();
			for (int i = 0; i < vipSize; i++) {
				vipListHolder.addView(addFriendImage(i));
			}
		}
	}

	/**
	 * Each cell is a fifth of the screen wide. The avatar is 44 dp converted to pixels by density,
	 * e.g. density 3 gives 132 px. Its bitmap loads asynchronously for list index pos.
	 * vipImageView is overwritten on each call, so afterwards it points at the last avatar.
	 */
	private View addFriendImage(int pos) {
		LinearLayout imagelayout = new LinearLayout(getApplicationContext());
		imagelayout.setLayoutParams(new ViewGroup.LayoutParams(width / 5, ViewGroup.LayoutParams.MATCH_PARENT));
		imagelayout.setGravity(Gravity.CENTER);
		vipImageView = new RoundImageView(this);
		vipImageView.setLayoutParams(new ViewGroup.LayoutParams((int) (44 * deviceDensity), (int) (44 * deviceDensity)));
		vipImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		BitmapWorkerTask task = new BitmapWorkerTask(vipImageView);
		task.execute(pos);
		imagelayout.addView(vipImageView);
		final int position = pos;
		vipImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Needs network or GPS. With sharing on and no download running, the tapped VIP
				// becomes the target and a download starts, and DownloadVIPPositionTask later
				// centres on it and opens its info window.
				if (!LoginModel.isNetworkAvailable(getApplicationContext()) && !LoginModel.isOpenGPS(getApplicationContext())) {
					ToastUtil.msToast(getApplicationContext(), R.string.no_access_network_gps);
				} else {
					initAlert = 0;
					if (shareVIPLocation) {
						if (vipDynamicDataList.size() > 0 && !VIPIsUpdated) {
							targetID = vipDynamicDataList.get(position).getUserId();
							shouldHideWindow = true;
							VIPIsUpdated = true;
							setDynamicUserPosition();
						}
					} else {
						ToastUtil.msToast(getApplicationContext(), R.string.share_vip_loc_closed_alert);
					}
				}
				// When a download was just started, shouldHideWindow is true and the task closes
				// the windows itself. Otherwise they are closed right away.
				if (!shouldHideWindow)
					hideInfoWindow();
				clearRouteOverLay();
			}
		});
		return imagelayout;
	}

	/**
	 * Fetches positions now, repeats after 20 s and then every 30 s through mPositioningRunnable,
	 * and may toast about VIPs without a position.
	 */
	private void addVIPMarkers() {
		setDynamicUserPosition();
		mtHandler.postDelayed(mPositioningRunnable, 20000);
		statusReminder();
	}

	private void setDynamicUserPosition() {
		DownloadVIPPositionTask dTask = new DownloadVIPPositionTask();
		dTask.execute();
	}

	/**
	 * Toasts only when some sharing VIPs have no position, no target is selected, and fewer than
	 * two such toasts were shown.
	 */
	private void statusReminder() {
		if (pErrorList.size() > 0 && targetID <= 0 && statusReminderCounter < 2) {
			ToastUtil.msToast(getApplicationContext(), R.string.positioning_friends_error);
			statusReminderCounter++;
		}
	}

	private void clearRouteOverLay() {
		clearOverLay();
		routeSelectionView.setVisibility(View.GONE);
	}

	/**
	 * Each of the three overlays may still be null if that route type was never searched.
	 */
	private void clearOverLay() {
		if (busRouteOverlay != null)
			busRouteOverlay.removeFromMap();
		if (drivingRouteOverlay != null)
			drivingRouteOverlay.removeFromMap();
		if (walkRouteOverlay != null)
			walkRouteOverlay.removeFromMap();
	}

	/**
	 * The route panel's mode buttons. vibrationBtn, routeBtn and callBtn belong to the info window
	 * and are bound in render instead.
	 */
	private void initRouteView() {
		progressBarView = (RelativeLayout) findViewById(R.id.progressBarView);
		routeSelectionView = (RelativeLayout) findViewById(R.id.routeSelectionView);
		routeDetails = (TextView) findViewById(R.id.routeDetails);
		walkBtn = (ImageButton) findViewById(R.id.walkBtn);
		busBtn = (ImageButton) findViewById(R.id.busBtn);
		taxiBtn = (ImageButton) findViewById(R.id.taxiBtn);
		mapsBtn = (ImageButton) findViewById(R.id.mapsBtn);
		walkBtn.setOnClickListener(this);
		busBtn.setOnClickListener(this);
		taxiBtn.setOnClickListener(this);
		mapsBtn.setOnClickListener(this);
	}

	/**
	 * Set by the first back press. A Timer thread clears it 4000 ms later, so a second press
	 * inside that window finishes the activity and ends the process.
	 */
	private boolean isExit = false;

	/**
	 * 重写返回键功能，连续两次退出
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isExit) {
				isExit = true;
				ToastUtil.mstToast(getApplicationContext(), getApplicationContext().getString(R.string.press_again_to_quit));
				Timer tExit = new Timer();
				tExit.schedule(new TimerTask() {
					@Override
					public void run() {
						isExit = false;
					}
				}, 4000);
			} else {
				finish();
				System.exit(0);
			}
		}
		return false;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.selfRefresh:
			targetID = 0;
			refreshSelfPosition();
			break;
		case R.id.refreshAll:
			targetID = 0;
			refreshAllPosition();
			break;
		case R.id.btn_backtomeet:
			// The activity finishes first, then MainActivity opens with a left-to-right slide.
			finish();
			final Intent i = new Intent(MainVIP_Activity.this, MainActivity.class);
			overridePendingTransition(R.anim.slide_from_left, R.anim.slide_out_right);
			startActivity(i);
			break;
		case R.id.vibrationBtn:
			sendVibration();
			break;
		case R.id.callBtn:
			callSomeone();
			break;
		case R.id.dismissReminder:
			fullReminderDialog.dismiss();
			break;
		case R.id.sendVibration:
			fullReminderDialog.dismiss();
			sendVibration();
			break;
		case R.id.callMember:
			fullReminderDialog.dismiss();
			callSomeone();
			break;
		case R.id.routeBtn:
			// The info window's route button starts a driving search, so the taxi button is the
			// one highlighted.
			routeSearch(2);
			taxiBtn.setImageResource(R.drawable.btn_taxi);
			walkBtn.setImageResource(R.drawable.btn_walk_g);
			busBtn.setImageResource(R.drawable.btn_bus_g);
			mapsBtn.setImageResource(R.drawable.btn_maps_g);
			break;
		case R.id.walkBtn:
			routeSearch(3);
			walkBtn.setImageResource(R.drawable.btn_walk);
			busBtn.setImageResource(R.drawable.btn_bus_g);
			taxiBtn.setImageResource(R.drawable.btn_taxi_g);
			mapsBtn.setImageResource(R.drawable.btn_maps_g);
			break;
		case R.id.busBtn:
			routeSearch(1);
			walkBtn.setImageResource(R.drawable.btn_walk_g);
			busBtn.setImageResource(R.drawable.btn_bus);
			taxiBtn.setImageResource(R.drawable.btn_taxi_g);
			mapsBtn.setImageResource(R.drawable.btn_maps_g);
			break;
		case R.id.taxiBtn:
			routeSearch(2);
			walkBtn.setImageResource(R.drawable.btn_walk_g);
			busBtn.setImageResource(R.drawable.btn_bus_g);
			taxiBtn.setImageResource(R.drawable.btn_taxi);
			mapsBtn.setImageResource(R.drawable.btn_maps_g);
			break;
		case R.id.mapsBtn:
			mapSelectionDialog();
			mapsBtn.setImageResource(R.drawable.btn_maps);
			walkBtn.setImageResource(R.drawable.btn_walk_g);
			busBtn.setImageResource(R.drawable.btn_bus_g);
			taxiBtn.setImageResource(R.drawable.btn_taxi_g);
			break;
		case R.id.dismissBtn:
			mapsDialog.dismiss();
			break;
		case R.id.positiveBtn1:
			mapsDialog.dismiss();
			// selectedMarker is set by render, so without an opened info window there is no
			// destination.
			if (selectedMarker != null)
				startAMapNavi(selectedMarker);
			else
				ToastUtil.msToast(getApplicationContext(), R.string.network_error);
			break;
		case R.id.positiveBtn2:
			mapsDialog.dismiss();
			// "d" becomes the dirflg parameter of the maps URL.
			startGoogleMapNavi("d");
			break;
		case R.id.etDDismissBtn:
			vibrationDialog.dismiss();
			break;
		case R.id.etDConfirmBtn: {
			// The trimmed text becomes the optional part of the vibration alert, and the push is
			// sent off the UI thread.
			friendMessage = reminderMessage.getText().toString().trim();
			vibrationDialog.dismiss();
			SendVibrationTask sTask = new SendVibrationTask();
			sTask.execute();
			break;
		}
		case R.id.tDConfirmBtn:
			// The malert_tdialog confirm button serves both the vibration and the call dialog. A
			// showing vibration dialog takes precedence, otherwise an existing call dialog dials
			// telString directly with ACTION_CALL.
			if (vibrationDialog != null && vibrationDialog.isShowing()) {
				vibrationDialog.dismiss();
				vibrationDialog = null;
				SendVibrationTask sTask = new SendVibrationTask();
				sTask.execute();
			} else if (callDialog != null) {
				callDialog.dismiss();
				callDialog = null;
				Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telString));
				startActivity(callIntent);
			}
			break;
		case R.id.tDDismissBtn:
			MUtils.dismissDialog(callDialog);
			MUtils.dismissDialog(vibrationDialog);
			break;
		default:
			break;
		}
	}
	
	/**
	 * telString comes from the last rendered marker title and must pass
	 * DataClassResource.isMobileNO before the call dialog opens.
	 */
	private void callSomeone(){
		if(telString!=null&&DataClassResource.isMobileNO(telString))
			startToCall();
		else {
			ToastUtil.mToast(getApplicationContext(), R.string.invalid_tel);
		}
	}

	/**
	 * A network connection is required. With GPS alone the no_access_network toast appears.
	 */
	private void refreshSelfPosition() {
		if (!LoginModel.isNetworkAvailable(getApplicationContext()) && !LoginModel.isOpenGPS(getApplicationContext())) {
			ToastUtil.msToast(getApplicationContext(), R.string.no_access_network_gps);
		} else if (!LoginModel.isNetworkAvailable(getApplicationContext())) {
			ToastUtil.msToast(getApplicationContext(), R.string.no_access_network);
		} else {
			setUpMap();
			// This if guards only the assignment; the following check runs either way. When no fix
			// is stored, an older selfLatLng (from preferences or an earlier fix) is used. The
			// camera gets zoom at least 18 and a 30 degree tilt.
			if (location != null)
				selfLatLng = new LatLng(location.getLatitude(), location.getLongitude());
				if (selfLatLng != null) {
					float newZoom = aMap.getCameraPosition().zoom;
					if (newZoom < 18) {
						newZoom = 18;
					}
					aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(selfLatLng, newZoom, 0, 30)));
				} else {
					ToastUtil.show(getApplicationContext(), R.string.no_access_current_location);
				}
			clearRouteOverLay();
		}
	}

	/**
	 * With sharing on, a VIP list and no download running, this starts a download and schedules
	 * refreshViewRunnable 4 s later. Otherwise it animates to the self position over 1000 ms, or
	 * toasts when there is none.
	 */
	private void refreshAllPosition() {
		if (!LoginModel.isNetworkAvailable(getApplicationContext()) && !LoginModel.isOpenGPS(getApplicationContext())) {
			ToastUtil.msToast(getApplicationContext(), R.string.no_access_network_gps);
		} else if (!LoginModel.isNetworkAvailable(getApplicationContext())) {
			ToastUtil.msToast(getApplicationContext(), R.string.no_access_network);
		} else {
			targetID = 0;
			setUpMap();
			if (shareVIPLocation) {
				if (vipDynamicDataList.size() > 0 && !VIPIsUpdated) {
					mtHandler.postDelayed(refreshViewRunnable, 4000);
					shouldHideWindow = true;
					VIPIsUpdated = true;
					setDynamicUserPosition();
				}
				else if (selfLatLng != null)
						aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(selfLatLng, 18, 0, 30)), 1000, null);
				else
					ToastUtil.mToast(getApplicationContext(), R.string.no_access_current_location);
			} else {
				ToastUtil.mToast(getApplicationContext(), R.string.share_vip_loc_closed_alert);
			}
			clearRouteOverLay();
		}
	}

	/**
	 * Does anything only if the download has already finished (VIPIsUpdated false by then). It
	 * rebuilds the avatars, names every VIP whose flag is not "Y" in one toast, and runs
	 * statusReminder. If the download is still running after 4 s, this run does nothing.
	 */
	private Runnable refreshViewRunnable = new Runnable() {
		@Override
		public void run() {
			if (!VIPIsUpdated) {
				int vipQty = vipDynamicDataList.size();
				if (vipQty > 0)
					setVIPView();
				ArrayList<String> closeShareIDs = new ArrayList<String>();
				for (int i = 0; i < vipQty; i++) {
					if (!vipDynamicDataList.get(i).getShareVIPLoc().equals("Y")) {
						closeShareIDs.add(getVIPName(vipDynamicDataList.get(i)));
					}
				}
				if (closeShareIDs != null && closeShareIDs.size() > 0) {
					String closeShareID = MFormat.getString(closeShareIDs);
					StringBuffer al = new StringBuffer();
					al.append(getApplicationContext().getString(R.string.friend)).append(closeShareID).append(getApplicationContext().getString(R.string.closed_share_vip_loc));
					ToastUtil.mtToast(getApplicationContext(), al.toString());
				}
				statusReminder();
			}
		}
	};

	/**
	 * Falls back from nickname to user name to the anonymous label. The literal text "null" counts
	 * as missing, just like a real null.
	 */
	private String getVIPName(MTUser selectedUser) {
		String name;
		if (selectedUser.getNickName() != null && !TextUtils.isEmpty(selectedUser.getNickName()) && !selectedUser.getNickName().equals("null")) {
			name = selectedUser.getNickName();
		} else if (selectedUser.getUserName() != null && !selectedUser.getUserName().equals("null")) {
			name = selectedUser.getUserName();
		} else {
			name = getApplicationContext().getString(R.string.anonymous_member);
		}
		return name;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		if (aMap != null) {
			marker.showInfoWindow();
		}
		return false;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		View infoWindow = getLayoutInflater().inflate(R.layout.marker_info_window, null);
		render(marker, infoWindow);
		return infoWindow;
	}

	@Override
	public View getInfoContents(Marker marker) {
		View infoWindow = getLayoutInflater().inflate(R.layout.marker_info_window, null);
		render(marker, infoWindow);
		return infoWindow;
	}

	/**
	 * Rendering has side effects beyond drawing. It animates to the marker at zoom 18 or more,
	 * removes route overlays, and records the marker and its point as the route destination. It
	 * also rebinds the action buttons, because the info window view is new each time.
	 */
	public void render(Marker marker, View view) {
		float newZoom = aMap.getCameraPosition().zoom;
		if (newZoom < 18) {
			newZoom = 18;
		}
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude), newZoom));
		clearRouteOverLay();
		selectedMarker = marker;
		selectedLatLngPoint = new LatLonPoint(marker.getPosition().latitude, marker.getPosition().longitude);
		vibrationBtn  = (ImageButton) view.findViewById(R.id.vibrationBtn);
		vibrationBtn.setOnClickListener(this);
		routeBtn  = (ImageButton) view.findViewById(R.id.routeBtn);
		routeBtn.setOnClickListener(this);
		callBtn  = (ImageButton) view.findViewById(R.id.callBtn);
		callBtn.setOnClickListener(this);

		TextView targetTitle = (TextView) view.findViewById(R.id.targetTitle);
		TextView targetUpdateTime = (TextView) view.findViewById(R.id.targetUpdateTime);
			// The title is split back into name (0), phone (1), user id (2) and optional update
			// time (3). A marker without a title, such as the self marker, leaves targetID and
			// telString unchanged.
			if (marker.getTitle() != null) {
				ArrayList<String> combineInfo = new ArrayList<String>();
				combineInfo = MFormat.StringConvertToStringList(marker.getTitle());
				targetTitle.setText(combineInfo.get(0));
				telString = combineInfo.get(1);
				// Index 2 must be numeric, because Integer.valueOf throws otherwise.
				targetID = Integer.valueOf(combineInfo.get(2));
				long currentT = System.currentTimeMillis();
				if (combineInfo.size() > 3) {
					try {
						// The update time is parsed with MDate.gdformatter and shown relative to
						// now. A parse failure leaves the time blank.
						long updateT = MDate.gdformatter.parse(combineInfo.get(3)).getTime();
						targetUpdateTime.setText(MDate.isSameMTime(MainVIP_Activity.this, MDate.getMStringDate(System.currentTimeMillis()), MDate.getMStringDate(updateT)));
					} catch (ParseException e) {
						e.printStackTrace();
						targetUpdateTime.setText("");
					}
				} else
					targetUpdateTime.setText("");
			} else {
				targetTitle.setText("");
				targetUpdateTime.setText("");
			}
		TextView targetAddr = (TextView) view.findViewById(R.id.targetAddr);
			if (marker.getSnippet() != null) {
				// selectedAddr is compared in routeSearch with the own location's address to
				// detect a target that is too close.
				selectedAddr = marker.getSnippet();
				targetAddr.setText(marker.getSnippet());
			} else {
				selectedAddr = "";
				targetAddr.setText(getApplicationContext().getString(R.string.cannot_get_position));
			}
	}

	/**
	 * 从当前位置到选中位置进行路线规划
	 * 
	 * @param routeType
	 *            路线规划的类型，1.公交，2.驾车，3.步行
	 */
	private void routeSearch(int routeType) {
		// Needs a stored fix with non-zero coordinates. When the fix's address string equals the
		// target's address, no search is made and a too-close toast appears instead.
		hideInfoWindow();
		String strStart = location != null ? location.getAddress() : null;
		if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
			if (strStart != null && strStart.equals(selectedAddr))
				ToastUtil.msToast(getApplicationContext(), R.string.positioning_too_close);
			else {
				clearOverLay();
				searchRouteResult(new LatLonPoint(location.getLatitude(), location.getLongitude()), selectedLatLngPoint, routeType);
			}
		} else
			ToastUtil.msToast(getApplicationContext(), R.string.positioning_network_error);
	}

	private void hideInfoWindow() {
		// Iterates over the markers currently on screen and closes each info window.
		int markerSize = aMap.getMapScreenMarkers().size();
			if (aMap.getMapScreenMarkers() != null && markerSize > 0) {
				for (int i = 0; i < markerSize; i++) {
					aMap.getMapScreenMarkers().get(i).hideInfoWindow();
				}
			}
	}

	/**
	 * 路径分析开始
	 * 
	 * @param startPoint
	 *            起点
	 * @param endPoint
	 *            终点
	 * @param routeMode
	 *            模式
	 */
	public void searchRouteResult(LatLonPoint startPoint, LatLonPoint endPoint, int routeMode) {
		// The progress view stays up until one of the three result callbacks hides it. The city of
		// the current fix, or an empty string, goes into the bus query. Any routeMode other than
		// 1, 2 or 3 searches nothing.
		progressBarView.setVisibility(View.VISIBLE);
		final RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(startPoint, endPoint);
		String city="";
		if(location.getCity()!=null)
			city=location.getCity();
		if (routeMode == 1) {
			RouteSearch.BusRouteQuery query = new RouteSearch.BusRouteQuery(fromAndTo, RouteSearch.BusDefault, city,
					0);
			mRouteSearch.calculateBusRouteAsyn(query);// 异步路径规划公交模式查询
		} else if (routeMode == 2) {
			RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, RouteSearch.DrivingDefault, null, null, "");// 第一个参数表示路径规划的起点和终点，第二个参数表示驾车模式，第三个参数表示途经点，第四个参数表示避让区域，第五个参数表示避让道路
			mRouteSearch.calculateDriveRouteAsyn(query);// 异步路径规划驾车模式查询

		} else if (routeMode == 3) {
			RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fromAndTo, RouteSearch.WalkDefault);
			mRouteSearch.calculateWalkRouteAsyn(query);// 异步路径规划步行模式查询
		}
	}

	@Override
	public void onBusRouteSearched(BusRouteResult result, int rCode) {
		// Only the first bus path is used. The route panel becomes visible whatever the result
		// code, and code 0 is the only success case.
		progressBarView.setVisibility(View.GONE);
		routeSelectionView.setVisibility(View.VISIBLE);
		if (rCode == 0) {
			if (result != null && result.getPaths() != null && result.getPaths().size() > 0) {
				BusRouteResult busRouteResult = result;
				BusPath busPath = busRouteResult.getPaths().get(0);
				busRouteOverlay = new BusRouteOverlay(getApplicationContext(), aMap, busPath, busRouteResult.getStartPos(),
						busRouteResult.getTargetPos());
				busRouteOverlay.removeFromMap();
				busRouteOverlay.addToMap();
				busRouteOverlay.zoomToSpan();
				int busStopsCounter = 0;
				String departureStation = null, arrivalStation = "", firstLine = "", endLine = "";
				ArrayList<String> allBusLines = new ArrayList<String>();
				ArrayList<RouteBusLineItem> validBusLines = new ArrayList<RouteBusLineItem>();
					if (busPath.getSteps() != null && busPath.getSteps().size() > 0) {
						int stepsSize = busPath.getSteps().size();
						// Walking steps have no bus line and are skipped. firstLine and
						// departureStation are taken only when step 0 itself has a bus line;
						// otherwise they keep their initial values (empty and null).
						for (int i = 0; i < stepsSize; i++) {
							BusStep busStep = busPath.getSteps().get(i);
							if(busStep.getBusLine()!=null){
							RouteBusLineItem busLineItem = busStep.getBusLine();
							String busName = MFormat.busStringSplit(busLineItem.getBusLineName());
							allBusLines.add(busName);
							// Adds up the stations passed on every ride, and 2 is added later when
							// the total is shown.
							busStopsCounter += busLineItem.getPassStationNum();
							if (i == 0) {
								firstLine = MFormat.busStringSplit(busLineItem.getBusLineName());
								departureStation = busLineItem.getDepartureBusStation().getBusStationName();
							}
							validBusLines.add(busLineItem);
						}
					}
					// With two or more rides, the last ride's line name and arrival stop are
					// shown. With exactly one, only its arrival stop is shown and no second line
					// name.
					if(validBusLines.size()>1){
						RouteBusLineItem busNewLineItem = validBusLines.get((validBusLines.size() - 1));
						endLine = MFormat.busStringSplit(busNewLineItem.getBusLineName());
						arrivalStation = busNewLineItem.getArrivalBusStation().getBusStationName();
						}else if(validBusLines.size()>0){
							RouteBusLineItem busNLineItem = validBusLines.get(0);
							endLine = "";
							arrivalStation = busNLineItem.getArrivalBusStation().getBusStationName();
						}
					}
				// The fare is rounded up, e.g. 23.2 becomes 24. Duration here is an int, so
				// (duration % 3600) / 60 is already truncated before ceil: 5000 s gives 1 hour and
				// 1400 / 60 = 23 minutes.
				int taxiCost = (int) Math.ceil(busRouteResult.getTaxiCost());
				int duration = (int) busPath.getDuration();
				int walkDistance = (int) busPath.getWalkDistance();
				int hour = duration / 3600;
				int mins = (int) Math.ceil((duration % 3600) / 60);
				String timeString = "", walkString = "", linesString, detailString1, detailString2;
				if (busPath.getSteps().size() > 0) {
					linesString = MFormat.getBusString(allBusLines);
					StringBuffer ds = new StringBuffer();
					ds.append(firstLine).append(departureStation).append(getApplicationContext().getString(R.string.get_on_bus)).append(getApplicationContext().getString(R.string.comma))
							.append(endLine).append(arrivalStation).append(getApplicationContext().getString(R.string.get_off_bus)).append(getApplicationContext().getString(R.string.comma))
							.append(getApplicationContext().getString(R.string.total)).append((busStopsCounter + 2)).append(getApplicationContext().getString(R.string.bus_stops));
					detailString1 = ds.toString();
					String costString;
					if (taxiCost > 0) {
						StringBuffer cs = new StringBuffer();
						cs.append(getApplicationContext().getString(R.string.taxi_cost)).append(taxiCost).append(getApplicationContext().getString(R.string.cost_unit));
						costString = cs.toString();
					} else
						costString = getApplicationContext().getString(R.string.no_texi_cost_available);
					if (walkDistance > 0) {
						StringBuffer ws = new StringBuffer();
						// Under 1000 m the walk is shown in meters. Otherwise it is shown in km to
						// one decimal, half up, e.g. 1250 gives 1.3.
						if (walkDistance < 1000) {
							ws.append(getApplicationContext().getString(R.string.walk)).append(walkDistance).append(getApplicationContext().getString(R.string.meter))
									.append(getApplicationContext().getString(R.string.comma));
						} else {
							BigDecimal bd = new BigDecimal(walkDistance / 1000.0).setScale(1, BigDecimal.ROUND_HALF_UP);
							ws.append(getApplicationContext().getString(R.string.walk)).append(bd).append(getApplicationContext().getString(R.string.kms_unit)).append(getApplicationContext().getString(R.string.comma));
						}
						walkString = ws.toString();
					}
					StringBuffer ts = new StringBuffer();
					ts.append(getApplicationContext().getString(R.string.approximate));
					// Zero units are left out. When both hour and minutes are 0, timeString stays
					// empty.
					if (hour > 0 && mins > 0) {
						ts.append(hour).append(getApplicationContext().getString(R.string.hour_unit)).append(mins).append(getApplicationContext().getString(R.string.minute_unit)).append(getApplicationContext().getString(R.string.comma));
						timeString = ts.toString();
					} else if (hour > 0) {
						ts.append(hour).append(getApplicationContext().getString(R.string.hour_unit)).append(getApplicationContext().getString(R.string.comma));
						timeString = ts.toString();
					} else if (mins > 0) {
						ts.append(mins).append(getApplicationContext().getString(R.string.minute_unit)).append(getApplicationContext().getString(R.string.comma));
						timeString = ts.toString();
					}
					StringBuffer ds2 = new StringBuffer();
					ds2.append(timeString).append(walkString).append(costString);
					detailString2 = ds2.toString();
				} else {
					linesString = getApplicationContext().getString(R.string.no_buslines_available);
					detailString1 = getApplicationContext().getString(R.string.no_bus_transition_available);
					detailString2 = getApplicationContext().getString(R.string.no_duration_available);
				}
				StringBuffer rd = new StringBuffer();
				// The panel gets three lines: the line names, the boarding and alighting detail,
				// and the time, walk and fare summary.
				rd.append(linesString).append("\n").append(detailString1).append("\n").append(detailString2);
				routeDetails.setText(rd.toString());
			} else {
				routeDetails.setText(getApplicationContext().getString(R.string.no_route_error));
			}
		} else if (rCode == 27) {
			routeDetails.setText(getApplicationContext().getString(R.string.network_error_retry));
		} else {
			routeDetails.setText(getApplicationContext().getString(R.string.no_route_error));
		}
	}

	/**
	 * 驾车结果回调
	 */
	@Override
	public void onDriveRouteSearched(DriveRouteResult result, int rCode) {
		// Same flow as the bus callback, but any nonzero code shows the retry text.
		progressBarView.setVisibility(View.GONE);
		routeSelectionView.setVisibility(View.VISIBLE);
		if (rCode == 0) {
			if (result != null && result.getPaths() != null && result.getPaths().size() > 0) {
				DriveRouteResult driveRouteResult = result;
				DrivePath drivePath = driveRouteResult.getPaths().get(0);
				drivingRouteOverlay = new DrivingRouteOverlay(getApplicationContext(), aMap, drivePath, driveRouteResult.getStartPos(),
						driveRouteResult.getTargetPos());
				drivingRouteOverlay.removeFromMap();
				drivingRouteOverlay.addToMap();
				drivingRouteOverlay.zoomToSpan();
				int taxiCost = (int) Math.ceil(driveRouteResult.getTaxiCost());
				float duration = drivePath.getDuration();
				float distance = drivePath.getDistance();
				// duration is a float here, so ceil rounds minutes up: 3725 s gives 1 hour and
				// ceil(125 / 60) = 3 minutes.
				int hour = (int) (duration / 3600);
				int mins = (int) Math.ceil((duration % 3600) / 60);
				String resultString, detailString;
				if (duration == 0 && distance == 0) {
					resultString = getApplicationContext().getString(R.string.no_details_available);
				} else {
					StringBuffer ds = new StringBuffer();
					ds.append(getApplicationContext().getString(R.string.mark0));
					if (distance > 0) {
						// Meters to km with one decimal, half up, e.g. 12345 gives 12.3.
						BigDecimal bd = new BigDecimal(distance / 1000).setScale(1, BigDecimal.ROUND_HALF_UP);
						ds.append(bd).append(getApplicationContext().getString(R.string.kms_unit));
					} else
						ds.append(getApplicationContext().getString(R.string.no_distance_available));
					ds.append(getApplicationContext().getString(R.string.mark2));
					String distanceString = ds.toString();
					StringBuffer rs = new StringBuffer();
					rs.append(getApplicationContext().getString(R.string.approximate));
					if (hour > 0 && mins > 0)
						rs.append(hour).append(getApplicationContext().getString(R.string.hour_unit)).append(mins).append(getApplicationContext().getString(R.string.minute_unit));
					else if (hour > 0)
						rs.append(hour).append(getApplicationContext().getString(R.string.hour_unit));
					else if (mins > 0)
						rs.append(mins).append(getApplicationContext().getString(R.string.minute_unit));
					rs.append(distanceString);
					resultString = rs.toString();
				}
				if (taxiCost > 0) {
					StringBuffer ds = new StringBuffer();
					ds.append(getApplicationContext().getString(R.string.taxi_cost)).append(taxiCost).append(getApplicationContext().getString(R.string.cost_unit));
					detailString = ds.toString();
				} else
					detailString = getApplicationContext().getString(R.string.no_texi_cost_available);
				StringBuffer rd = new StringBuffer();
				rd.append(resultString).append("\n").append(detailString);
				routeDetails.setText(rd.toString());
			} else {
				routeDetails.setText(getApplicationContext().getString(R.string.no_route_error));
			}
		} else {
			routeDetails.setText(getApplicationContext().getString(R.string.network_error_retry));
		}
	}

	/**
	 * 步行路线结果回调
	 */
	@Override
	public void onWalkRouteSearched(WalkRouteResult result, int rCode) {
		// The panel is shown first, but walking errors are toasted instead of written into it, and
		// every nonzero code gives the same retry toast.
		progressBarView.setVisibility(View.GONE);
		routeSelectionView.setVisibility(View.VISIBLE);
		if (rCode == 0) {
			if (result != null && result.getPaths() != null && result.getPaths().size() > 0) {
				WalkRouteResult walkRouteResult = result;
				WalkPath walkPath = walkRouteResult.getPaths().get(0);
				walkRouteOverlay = new WalkRouteOverlay(getApplicationContext(), aMap, walkPath, walkRouteResult.getStartPos(),
						walkRouteResult.getTargetPos());
				walkRouteOverlay.removeFromMap();
				walkRouteOverlay.addToMap();
				walkRouteOverlay.zoomToSpan();
				float duration = walkPath.getDuration();
				float distance = walkPath.getDistance();
				int hour = (int) (duration / 3600);
				int mins = (int) Math.ceil((duration % 3600) / 60);
				String resultString;
				if (duration == 0 && distance == 0) {
					resultString = getApplicationContext().getString(R.string.no_details_available);
				} else {
					StringBuffer ds = new StringBuffer();
					ds.append(getApplicationContext().getString(R.string.comma));
					if (distance > 0) {
						// Same km rounding as driving. The distance is joined to the time with a
						// comma here, not wrapped in mark0 and mark2.
						BigDecimal bd = new BigDecimal(distance / 1000).setScale(1, BigDecimal.ROUND_HALF_UP);
						ds.append(bd).append(getApplicationContext().getString(R.string.kms_unit));
					} else
						ds.append(getApplicationContext().getString(R.string.no_distance_available));
					String distanceString = ds.toString();
					StringBuffer rs = new StringBuffer();
					rs.append(getApplicationContext().getString(R.string.approximate));
					if (hour > 0 && mins > 0)
						rs.append(hour).append(getApplicationContext().getString(R.string.hour_unit)).append(mins).append(getApplicationContext().getString(R.string.minute_unit));
					else if (hour > 0)
						rs.append(hour).append(getApplicationContext().getString(R.string.hour_unit));
					else if (mins > 0)
						rs.append(mins).append(getApplicationContext().getString(R.string.minute_unit));
					rs.append(distanceString);
					resultString = rs.toString();
				}
				routeDetails.setText(resultString);
			} else {
				routeDetails.setText(getApplicationContext().getString(R.string.no_route_error));
			}
		} else if (rCode == 27) {
			ToastUtil.msToast(getApplicationContext(), R.string.network_error_retry);
		} else if (rCode == 32) {
			ToastUtil.msToast(getApplicationContext(), R.string.network_error_retry);
		} else {
			ToastUtil.msToast(getApplicationContext(), R.string.network_error_retry);
		}
	}

	/**
	 * Reuses the text-input dialog layout but shows the vibrate, call and dismiss buttons and
	 * hides the input and its buttons. Its buttons route through the dismissReminder,
	 * sendVibration and callMember cases in onClick.
	 */
	private void sendFullReminderDialog(String titleMessage) {
		fullReminderDialog = new Dialog(this);
		fullReminderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		fullReminderDialog.setContentView(R.layout.malert_et_dialog);
		fullReminderDialog.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);
		TextView titleText = (TextView) fullReminderDialog.findViewById(R.id.alertTitle);
		titleText.setText(titleMessage);
		titleText.setLineSpacing(6, 1);
		titleText.setTextSize(15f);
		LinearLayout choice = (LinearLayout) fullReminderDialog.findViewById(R.id.choice);
		choice.setVisibility(View.VISIBLE);
		Button sendVibration = (Button) fullReminderDialog.findViewById(R.id.sendVibration);
		sendVibration.setOnClickListener(this);
		Button callMember = (Button) fullReminderDialog.findViewById(R.id.callMember);
		callMember.setOnClickListener(this);
		LinearLayout cancelView = (LinearLayout) fullReminderDialog.findViewById(R.id.cancelView);
		cancelView.setVisibility(View.VISIBLE);
		Button dismissReminder = (Button) fullReminderDialog.findViewById(R.id.dismissReminder);
		dismissReminder.setOnClickListener(this);
		// reminderMessage is reassigned to this hidden field. sendVibration points it back at a
		// visible one before the confirm button reads it.
		reminderMessage = (EditText) fullReminderDialog.findViewById(R.id.reminderMessage);
		reminderMessage.setVisibility(View.GONE);
		RelativeLayout bottomView2 = (RelativeLayout) fullReminderDialog.findViewById(R.id.bottomView2);
		bottomView2.setVisibility(View.GONE);
		fullReminderDialog.show();
	}

	private void sendVibration() {
		// A fresh dialog is made on every call. Its confirm button maps to etDConfirmBtn, which
		// copies the typed text into friendMessage and sends the push.
		vibrationDialog = new Dialog(this);
		vibrationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		vibrationDialog.setContentView(R.layout.malert_et_dialog);
		vibrationDialog.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);
		TextView titleText = (TextView) vibrationDialog.findViewById(R.id.alertTitle);
		titleText.setText(getApplicationContext().getString(R.string.send_vibration_remind));
		reminderMessage = (EditText) vibrationDialog.findViewById(R.id.reminderMessage);
		Button cancelBtn = (Button) vibrationDialog.findViewById(R.id.etDDismissBtn);
		cancelBtn.setOnClickListener(this);
		Button confirmBtn = (Button) vibrationDialog.findViewById(R.id.etDConfirmBtn);
		confirmBtn.setOnClickListener(this);
		vibrationDialog.show();
	}

	/**
	 * Sends the vibration push to the alias formed from targetID. The network call runs in
	 * doInBackground, and onPostExecute turns the result code into a dialog or a toast.
	 */
	class SendVibrationTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... arg0) {
			StringBuffer vm = new StringBuffer();
			// The alert is the host nickname plus the localized "sent you a vibration", followed
			// by a colon and the typed message when there is one.
			vm.append(hostUser.getNickName()).append(getApplicationContext().getString(R.string.send_you_vibration));
			if (friendMessage != null && !TextUtils.isEmpty(friendMessage))
				vm.append(getApplicationContext().getString(R.string.colon)).append(friendMessage);
			vibrationMessage = vm.toString();
			ArrayList<String> vAlias = new ArrayList<String>();
			vAlias.add(String.valueOf(targetID));
			String vibrationResult = sendPush(JPushUtil.getAppKey(getApplicationContext()), JPushUtil.getMasterSecret(getApplicationContext()), "400", vAlias);
			// These comparisons rely on the exact strings returned by sendPush. The two large
			// return values are only codes that onPostExecute tells apart.
			if (vibrationResult.equals("networkerror")) {
				System.out.println("SendVibrationTask 用户向好友发送震动自定义消息未成功, NETWORKERROR");
				return 999999999;
			} else if (vibrationResult.equals("JPushAPIRequestException")) {
				System.out.println("SendVibrationTask 用户向好友发送震动自定义消息未成功, APIEXCPETION");
				return 777777777;
			} else {
				return 1;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 1) {
				vibrationResultDialog();
				// The success dialog closes itself after 3000 ms through dismissVRRunnable.
				mtHandler.postDelayed(dismissVRRunnable, 3000);
			} else if (result == 999999999) {
				ToastUtil.msToast(getApplicationContext(), R.string.network_error);
				System.out.println("用户向好友发送震动自定义消息网络错误");
			} else {
				ToastUtil.msToast(getApplicationContext(), R.string.network_error_retry);
				System.out.println("用户向好友发送震动自定义消息未知错误");
			}
		}
	}

	/**
	 * Dismisses the dialog created by vibrationResultDialog.
	 */
	private Runnable dismissVRRunnable = new Runnable() {
		@Override
		public void run() {
			vrDialog.dismiss();
		}
	};

	private void startToCall() {
		// Shows the number with a dial button. Confirmation goes through tDConfirmBtn, which dials
		// only when no vibration dialog is showing.
		callDialog = new Dialog(this);
		callDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		callDialog.setContentView(R.layout.malert_tdialog);
		callDialog.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);
		TextView titleText = (TextView) callDialog.findViewById(R.id.alertTitle);
		titleText.setText(telString);
		titleText.setTextColor(Color.rgb(100, 100, 100));
		Button cancelBtn = (Button) callDialog.findViewById(R.id.tDDismissBtn);
		cancelBtn.setOnClickListener(this);
		Button confirmBtn = (Button) callDialog.findViewById(R.id.tDConfirmBtn);
		confirmBtn.setText(getApplicationContext().getString(R.string.dial));
		confirmBtn.setOnClickListener(this);
		callDialog.show();
	}

	private void mapSelectionDialog() {
		// Reuses the generic alert layout: the message and first negative button are hidden and
		// the second positive button is shown, so positiveBtn1 opens AMap and positiveBtn2 opens
		// Google Maps.
		mapsDialog = new Dialog(this);
		mapsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mapsDialog.setContentView(R.layout.malert_dialog);
		mapsDialog.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);
		TextView alertTitle = (TextView) mapsDialog.findViewById(R.id.alertTitle);
		alertTitle.setText(getApplicationContext().getString(R.string.other_maps));
		RelativeLayout messageView = (RelativeLayout) mapsDialog.findViewById(R.id.messageView);
		messageView.setVisibility(View.GONE);
		RelativeLayout negativeBtnView1 = (RelativeLayout) mapsDialog.findViewById(R.id.negativeBtnView1);
		negativeBtnView1.setVisibility(View.GONE);
		RelativeLayout positiveBtnView2 = (RelativeLayout) mapsDialog.findViewById(R.id.positiveBtnView2);
		positiveBtnView2.setVisibility(View.VISIBLE);
		Button googleMapBtn = (Button) mapsDialog.findViewById(R.id.positiveBtn2);
		googleMapBtn.setText(getApplicationContext().getString(R.string.google_map));
		googleMapBtn.setOnClickListener(this);
		Button aMapBtn = (Button) mapsDialog.findViewById(R.id.positiveBtn1);
		aMapBtn.setText(getApplicationContext().getString(R.string.gaode_map));
		aMapBtn.setOnClickListener(this);
		Button dismissBtn = (Button) mapsDialog.findViewById(R.id.dismissBtn);
		dismissBtn.setText(getApplicationContext().getString(R.string.cancel));
		dismissBtn.setOnClickListener(this);
		mapsDialog.show();
	}

	/**
	 * 启动高德导航
	 */
	public void startAMapNavi(Marker marker) {
		// 构造导航参数
		NaviPara naviPara = new NaviPara();
		// 设置终点位置
		naviPara.setTargetPoint(marker.getPosition());
		// 设置导航策略
		naviPara.setNaviStyle(4);

		// When AMap cannot be opened, the catch sends the user to the store listing and asks the
		// library for the latest app.
		try {
			// 调起高德地图导航
			AMapUtils.openAMapNavi(naviPara, getApplicationContext());
		} catch (AMapException e) {

			// 如果没安装会进入异常，调起下载页面
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.autonavi.minimap"));
			startActivity(intent);

			AMapUtils.getLatestAMapApp(getApplicationContext());

		}
	}

	public void startGoogleMapNavi(String transitionMode) {
		// Needs both the destination point and a stored fix. Both appear in the maps URL as
		// latitude and longitude pairs, followed by the travel mode.
		if (selectedLatLngPoint != null && location != null) {
			StringBuffer ms = new StringBuffer();
			ms.append("http://maps.google.com/maps?saddr=").append(MFormat.jointString(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude())))
					.append("&daddr=").append(MFormat.jointString(String.valueOf(selectedLatLngPoint.getLatitude()), String.valueOf(selectedLatLngPoint.getLongitude()))).append("&dirflg=").append(transitionMode);
			Uri mapURL = Uri.parse(ms.toString());
			try {
				// getPackageInfo throws NameNotFoundException when the package is absent, which
				// moves control to the catch below.
				PackageInfo mapName = getApplicationContext().getPackageManager().getPackageInfo("com.google.android.apps.maps", 0);
				if ((mapName != null) && (!mapName.equals(""))) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(mapURL);
					startActivity(intent);
				} else {
					File file = new File(Environment.getExternalStorageDirectory().getPath() + "/google_map.apk");
					DestinationConfirmation_Activity.openFile(getApplicationContext(), file);
				}
			} catch (PackageManager.NameNotFoundException e) {
				// A second lookup through getApplicationInfo. The URL is opened here only if the
				// app sits on external storage, and a second NameNotFoundException opens the store
				// page.
				PackageManager packageManager = getApplicationContext().getPackageManager();
				try {
					ApplicationInfo appInfo = packageManager.getApplicationInfo("com.google.android.apps.maps", 0);
					if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(mapURL);
						startActivity(intent);
						Log.d("info", "app on sd");
					}
				}

				catch (PackageManager.NameNotFoundException e1) {
					e.printStackTrace();
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
					startActivity(intent);
					System.out.println("未安装google map");
				}
			}
		} else
			ToastUtil.msToast(getApplicationContext(), R.string.network_error);
	}

	private void vibrationResultDialog() {
		// Confirms a sent vibration. SendVibrationTask closes it 3000 ms after showing it.
		vrDialog = new Dialog(this);
		vrDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		vrDialog.setContentView(R.layout.malert_edialog);
		vrDialog.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);
		TextView bodyText = (TextView) vrDialog.findViewById(R.id.bodyMessage);
		bodyText.setText(getApplicationContext().getString(R.string.vibration_sent));
		vrDialog.show();
	}


    /**
     * Static and blocking, so it must run off the UI thread as SendVibrationTask does. Only
     * subType "400" builds a payload. The result is "success", "JPushAPIRequestException" on a
     * request error, or the initial "networkerror" left in place by a connection error.
     */
    public static String sendPush(String appKey, String masterSecret, String subType, Collection<String> alias) {
		JPushClient jpushClient = new JPushClient(masterSecret, appKey, 5);
		PushPayload payload = null;
		if (subType.equals("400")) // 震动通知
			payload = buildPushObject_android_and_ios(alias);
		String pushResult = "networkerror";
		try {
			System.out.println(payload.toString());
			jpushClient.sendPush(payload);
			pushResult = "success";
		} catch (APIConnectionException e) {
		} catch (APIRequestException e) {
			pushResult = "JPushAPIRequestException";
		}
		return pushResult;
	}
    
    
    // 震动
	public static PushPayload buildPushObject_android_and_ios(Collection<String> memberAlias) {
		// Targets Android and iOS devices registered under the given aliases. The alert text comes
		// from the static vibrationMessage, so it must be set first. Both platforms carry
		// NotificationType "1", NotificationSubType "400", an empty MeetID, the sender's hostID
		// and the send time, and iOS also raises the badge by one.
		return PushPayload
				.newBuilder()
				.setPlatform(Platform.android_ios())
				.setOptions(Options.newBuilder().setApnsProduction(true).build())
				.setAudience(Audience.alias(memberAlias))
				.setNotification(
						Notification.newBuilder().setAlert(vibrationMessage)
								.addPlatformNotification(AndroidNotification.newBuilder().addExtra("NotificationType", "1")
										.addExtra("NotificationSubType", "400").addExtra("MeetID", "")
										.addExtra("SenderID", String.valueOf(hostID)).addExtra("Time", String.valueOf(System.currentTimeMillis())).build())
								.addPlatformNotification(IosNotification.newBuilder().incrBadge(1).addExtra("NotificationType", "1")
										.addExtra("NotificationSubType", "400").addExtra("MeetID", "")
										.addExtra("Time", String.valueOf(System.currentTimeMillis())).addExtra("SenderID", String.valueOf(hostID)).build())
								.build()).build();
	}
	
    /**
     * 注册广播接收通知
     */
public void registerNotifivationReceiver() {
  // Called once from DataAndViewTask.onPostExecute, and onDestroy unregisters it. It listens only
  // for the app's own notification-received action.
  mNotificationReceiver = new NotificationReceiver();
  IntentFilter filter = new IntentFilter();
  filter.setPriority(1000);
  filter.addAction("com.alvalor.meeter.NOTIFICATION_RECEIVED_ACTION");
  this.registerReceiver(mNotificationReceiver, filter);
 }

		 /**
		     * 广播接收器，接收通知消息信息
		     *
		     */
		public class NotificationReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The extras are kept in notificationBundle for loadNotificationData, and only
				// bundles carrying a DataSource key are handled.
				if ("com.alvalor.meeter.NOTIFICATION_RECEIVED_ACTION".equals(intent.getAction())) {
					notificationBundle = intent.getExtras();
					if (notificationBundle != null)
						if (notificationBundle.containsKey("DataSource"))
							try {
								loadNotificationData();
							} catch (JSONException e) {
								e.printStackTrace();
							}
				}
			}
		}

		/**
		 * Reads the alert text and the JSON extras that JPush placed in the bundle. Only subtype
		 * "400" is handled: when the vibration_noti preference is true, the phone vibrates for 800
		 * ms, and the alert is toasted either way. A missing NotificationSubType makes getString
		 * throw JSONException, which the receiver catches.
		 */
		public void loadNotificationData() throws JSONException {
			String content = notificationBundle.getString(JPushInterface.EXTRA_ALERT);
			JSONObject extraObj;
			if (notificationBundle.getString(JPushInterface.EXTRA_EXTRA) != null && !notificationBundle.getString(JPushInterface.EXTRA_EXTRA).equals("")) {
				extraObj = new JSONObject(notificationBundle.getString(JPushInterface.EXTRA_EXTRA));
				if (extraObj != null && extraObj.length() > 0) {
					String notiSubType = extraObj.getString("NotificationSubType");
					if ("400".equals(notiSubType)) {
						boolean vibrationNoti = getSharedPreferences("MEETER", MODE_PRIVATE).getBoolean("vibration_noti", false);
						if (vibrationNoti) {
							Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
							vibrator.vibrate(800);
							ToastUtil.mtToast(getApplicationContext(), content);
						} else {
							ToastUtil.mtToast(getApplicationContext(), content);
						}
					}    
				}
			}
		}
   /**
    * In the background, this fetches every VIP id's cloud record, takes the first entry of
    * "datas", converts it with status 7, writes it to the database and collects it. On the UI
    * thread it then swaps in the new list and redraws, either focusing the target or fitting all
    * VIPs.
    */
   class DownloadVIPPositionTask extends AsyncTask<Void, Void, Integer> {
		 private final ArrayList<MTUser> latestVIPs = new ArrayList<MTUser>(); // handed to the main thread that reads it

		 @Override
		 protected Integer doInBackground(Void... params) {
		  try {
		   MTUser latestVIPData = new MTUser();
		   for (int i = 0; i < vipIDList.size(); i++) {
		    latestVIPData = mtUserDao.findUserDynamicData(vipIDList.get(i));
		    // An empty "datas" array makes getJSONObject(0) throw. The catch then returns 0 for
		    // the whole batch, even if earlier VIPs were already saved.
		    JSONArray datas = (JSONArray) LoginModel.loadMemberCloudData(vipIDList.get(i)).get("datas");
		    JSONObject vipLocationObj = datas.getJSONObject(0);
		    if(vipLocationObj != null){
		    	latestVIPData = mtUserDao.prepareDynamicUserCloudDataToDB(vipLocationObj, 7);
		    	mtUserDao.updateUserDynamicDB(latestVIPData);
		    	latestVIPs.add(latestVIPData);
		    }
		   }
		   return latestVIPs.size()>0?1:0;
		  } catch (Exception e) {
		   e.printStackTrace();
		   return 0;
		  }
		 }

		 @Override
		 protected void onPostExecute(Integer result) {
		  if (result == 1) {
		   // The list now holds only the VIPs fetched in this run, so markers, bounds and avatars
		   // all rebuild from it.
		   vipDynamicDataList = latestVIPs;
		   if (vipDynamicDataList.size() > 0) {
		    MUtils.clearMarkers(vipMarkers);
		    vipLatLngList.clear();
		    addMarkersToMap();
		   }
		   if (shouldHideWindow) {
		    hideInfoWindow();
		    shouldHideWindow = false;
		   }
		   if (targetID > 0) {
		    MTUser selectedUser = new MTUser();
		    selectedUser = mtUserDao.findUserDynamicData(targetID);
		    // The target is shown when its flag is non-null and not "N", or when initBounds is 3
		    // or more. For example, a null flag with initBounds 1 takes the reminder branch.
		    if (initBounds >= 3 || (selectedUser.getShareVIPLoc() != null && !selectedUser.getShareVIPLoc().equals("N"))) {
		    	aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(MFormat.getLatLng(selectedUser.getLocation()), 18));
		     int size = vipMarkers.size();
		     for (int i = 0; i < size; i++) {
		      // The marker is matched by the user id at title index 2, and the first match gets
		      // its info window opened.
		      if (String.valueOf(targetID).equals(MFormat.StringConvertToStringList(vipMarkers.get(i).getTitle()).get(2))) {
		      vipMarkers.get(i).showInfoWindow();
		      break;
		      }
		     }
		    } else {
		     StringBuffer un = new StringBuffer();
		     un.append(getVIPName(selectedUser)).append(getApplicationContext().getString(R.string.closed_share_vip_loc));
		     telString = getTelString(selectedUser, MainVIP_Activity.this);
		     aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(selfLatLng, 18));
		     // The not-sharing reminder appears at most once per selection (initAlert) and never
		     // over one that is already showing.
		     if (initAlert == 0)
		      if (fullReminderDialog == null || !fullReminderDialog.isShowing()) {
		       sendFullReminderDialog(un.toString());
		       initAlert++;
		      }
		    }
		   } else {
		    setVIPView();
		    setMarkerBounds();
		   }
		   // Cleared on both outcomes so the avatars and refreshAll can start another download.
		   VIPIsUpdated = false;
		  } else {
		   ToastUtil.msToast(getApplicationContext(), R.string.unable_to_retrieve_vip_position);
		   VIPIsUpdated = false;
		  }
		 }
		}
   /**
    * Loads the avatar for one list index off the UI thread. The image is grayed when that VIP's
    * flag is not "Y". The view is held weakly, so a finished task skips a view that has been
    * collected.
    */
   private class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
		 private final WeakReference<RoundImageView> imageViewReference;

		 public BitmapWorkerTask(RoundImageView imageView) {
		  imageViewReference = new WeakReference<RoundImageView>(imageView);
		 }

		 @Override
		 protected Bitmap doInBackground(Integer... params) {
		  int position = params[0];
		  tempProfileBitmap = null;
		  // The image file name is derived from the user id.
		  tempProfileBitmap  = DBBitmapUtility.getMProfileImageDisplayBitmap(getApplicationContext(),DBBitmapUtility.profilePhotoName(String.valueOf(vipDynamicDataList.get(position).getUserId())));
		  if (vipDynamicDataList.get(position).getShareVIPLoc() == null || !vipDynamicDataList.get(position).getShareVIPLoc().equals("Y"))
		   tempProfileBitmap = MFormat.toGrayScaleBitmap(getApplicationContext(), tempProfileBitmap);
		  return tempProfileBitmap;
		 }

		 @Override
		 protected void onPostExecute(Bitmap bitmap) {
		  if (imageViewReference != null && bitmap != null) {
		   tempMemberView = imageViewReference.get();
		   if (tempMemberView != null) {
		    tempMemberView.setImageBitmap(bitmap);
		   }
		  }
		 }
		}
   /**
    * Always reports success after loadData. The UI setup in onPostExecute therefore runs once the
    * database has been read.
    */
   class DataAndViewTask extends AsyncTask<Void, Void, Integer> {
		 @Override
		 protected Integer doInBackground(Void... params) {
		  loadData();
		  return 1;
		 }

		 @Override
		 protected void onPostExecute(Integer result) {
		  if (result == 1) {
		   initMapView();
		   vipListHolder = (LinearLayout) findViewById(R.id.vipList);
		   setVIPView();
		   registerNotifivationReceiver();
		   // The periodic VIP refresh starts only with sharing on and at least one VIP; otherwise
		   // the user is told that sharing is off.
		   if (shareVIPLocation && vipDynamicDataList.size() > 0) {
		    if (vipDynamicDataList.size() > 0)
		     addVIPMarkers();
		   } else
		    ToastUtil.mToast(getApplicationContext(), R.string.share_vip_loc_closed_alert);
		   // 563: GPS 提示, 4659: 网络提示
		   if (prefs.getBoolean("checkVIPGPS", false) && !LoginModel.isOpenGPS(getApplicationContext()))
		    mtHandler.sendEmptyMessageDelayed(563, 4000);
		   // Offline at start-up, a network warning appears 6000 ms later. The GPS warning above
		   // comes after 4000 ms, and only when the checkVIPGPS preference is set.
		   if (!LoginModel.isNetworkAvailable(getApplicationContext()))
		    mtHandler.sendEmptyMessageDelayed(4659, 6000);
		  }
		 }
		}
   	/**
   	 * Static and holding the activity weakly, so pending messages do not keep it alive. Message
   	 * code 4659 shows the no-network toast and 563 the no-GPS toast.
   	 */
   	private static class MeeterHandler extends Handler {
		 private final WeakReference<MainVIP_Activity> mActivity;

		 public MeeterHandler(MainVIP_Activity activity) {
		  mActivity = new WeakReference<MainVIP_Activity>(activity);
		 }

		 @Override
		 public void handleMessage(Message msg) {
		  MainVIP_Activity activity = mActivity.get();
		  super.handleMessage(msg);
		  switch (msg.what) {
		  case 4659:
		   ToastUtil.msToast(activity.getApplicationContext(), R.string.no_access_network);
		   break;
		  case 563:
		   ToastUtil.msToast(activity.getApplicationContext(), R.string.no_access_gps);
		   break;
		  default:
		   break;
		  }
		 }
		}
}
