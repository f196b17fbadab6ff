/*
 * Lets the user confirm a meeting destination on an AMap map, then passes it on to event creation.
 * The launch extras are read in a background task, and the map, markers and bottom panel are built
 * afterwards on the UI thread. The destination comes from a list of search results, a single saved
 * address, or the live location fix. The parallel lists latList, lonList, titleList and addrList
 * hold the candidates, and mPosition picks the one in use, while marker clicks, drags and reverse
 * geocoding rewrite targetPlace, targetAddress and selectedLatLngPoint. Route buttons query
 * walking, bus or driving routes from currentLatLngPoint, and confirming clears the map to one
 * marker, captures a cropped screenshot, records history and starts event creation.
 */
package com.alvalor.meeter.creation;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.NaviPara;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.BusStep;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RouteBusLineItem;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MTAddrDao;
import com.alvalor.meeter.data.MTMeet;
import com.alvalor.meeter.external.BusRouteOverlay;
import com.alvalor.meeter.external.DrivingRouteOverlay;
import com.alvalor.meeter.external.ToastUtil;
import com.alvalor.meeter.external.WalkRouteOverlay;
import com.alvalor.meeter.util.MFormat;
import com.alvalor.meeter.util.MUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.TextUtils;

public class DestinationConfirmation_Activity extends Activity implements View.OnClickListener, LocationSource, AMapLocationListener, AMap.OnMarkerDragListener, 
	AMap.OnMapScreenShotListener, AMap.OnMarkerClickListener, RouteSearch.OnRouteSearchListener, AMap.InfoWindowAdapter {
	/**
	 * Holds the activity only through a weak reference and is used to post the delayed screenshot
	 * and teardown runnables; clearRunnable empties its queue.
	 */
	private final MeeterHandler mtHandler = new MeeterHandler(this);
	private AMap aMap;
	private MTMeet mtMeetAddr;
	private MapView mapView;
	private Bitmap mapScreenShot = null;
	private Bundle searchResultBundle;
	/**
	 * latList and lonList run parallel to titleList and addrList: index i of each describes the
	 * same candidate destination, so every lookup by mPosition assumes the four agree in length.
	 */
	private double[] latList;
	private double[] lonList;
	/**
	 * Index of the active candidate in the parallel lists; it is 0 for single-entry sources and is
	 * updated from the tapped marker's number in onMarkerClick.
	 */
	private int mPosition = 0;
	/**
	 * Counter used as a one-shot flag: onLocationChanged builds the current-location destination
	 * only while it is 0, and bumps it on both success and failure.
	 */
	private int isCurrentPoiSet = 0;
	/**
	 * Fallback scale for dp-to-pixel sums; getSearchData replaces it with the real display density
	 * before the screenshot crop uses it.
	 */
	private float deviceDensity = 2.0f;
	/**
	 * True when the launch extras ask for the current position as destination; many methods switch
	 * between the location fix and the lists on this flag.
	 */
	private boolean isCurrentPoiSelected = false;
	private String targetAddress;
	private String targetPlace;
	private String currentAddr;
	private TextView selectedPlace;
	private TextView selectedAddress;
	private TextView targetAddr;
	private TextView targetTitle;
	private TextView add_fav_addr;
	private TextView routeDetails;
	private ImageView add_fav;
	private Marker selfMarker;
	private LatLng selfLatLng;
	private LatLonPoint currentLatLngPoint;
	private LatLonPoint selectedLatLngPoint;
	private RouteSearch routeSearch;
	private BusRouteOverlay busRouteOverlay;
	private WalkRouteOverlay walkRouteOverlay;
	private DrivingRouteOverlay drivingRouteOverlay;
	private RelativeLayout addToFavorite;
	private RelativeLayout searchRoute;
	private ImageButton continueCreation;
	private RelativeLayout progressBarView;
	private RelativeLayout routeSelectionView;
	private ImageButton walkBtn;
	private ImageButton busBtn;
	private ImageButton taxiBtn;
	private ImageButton mapsBtn;
	private ImageButton routeBtn;
	private List<String> addrList = new ArrayList<String>();
	private List<String> titleList = new ArrayList<String>();
	private Dialog mapsDialog;
	private LocationSource.OnLocationChangedListener mListener;
	private AMapLocationClient mlocationClient;
	private AMapLocationClientOption mLocationOption;
	private MTAddrDao mtAddrDao;
	private GeocodeSearch geocoderSearch;
	/**
	 * Static, so the last good fix is shared by every instance of this activity; destroyMapView
	 * resets it to null.
	 */
	private static AMapLocation location;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(null);
		setContentView(R.layout.destination_confirmation_view);
		// Extras may be null; getSearchData and initActionbar check for that before reading any
		// key.
		searchResultBundle = this.getIntent().getExtras();
		//Init variables
		targetPlace = getApplicationContext().getString(R.string.current_position);
		targetAddress = getApplicationContext().getString(R.string.no_address_found);
		//Data handling and click listener
		DataAndViewTask dataAndViewTask = new DataAndViewTask();
		dataAndViewTask.execute();	
		//Create and handler ActionBar
		initActionbar();
		//Init View (Map & List)
		mapView = (MapView) findViewById(R.id.map);
		// MapView must receive onCreate with the saved state before its map is used; onResume,
		// onPause and onSaveInstanceState below forward the other lifecycle calls.
		mapView.onCreate(savedInstanceState);
		initRouteView();
	}
	/**
	 * Runs inside DataAndViewTask.doInBackground and fills the candidate lists from the launch
	 * extras. It accepts three shapes: a list of search results, a search that asked for the
	 * current location, or a single saved address under MyAddresses. The saved address arrives as
	 * scalar values, which are wrapped into one-element lists.
	 */
	private void getSearchData() {
		mtMeetAddr = new MTMeet();
		mtAddrDao = new MTAddrDao(getApplicationContext());
		deviceDensity = getApplicationContext().getResources().getDisplayMetrics().density;
		if (searchResultBundle != null) {
			if (searchResultBundle.containsKey("SearchPlace")) {// 来自地址搜索
				// In current-location mode the lists stay empty here; onLocationChanged fills them
				// once a fix arrives.
				if (searchResultBundle.containsKey("CurrentLocation")) {
					isCurrentPoiSelected = true;
				} else {
					latList = searchResultBundle.getDoubleArray("latList");
					lonList = searchResultBundle.getDoubleArray("lonList");
					addrList = searchResultBundle.getStringArrayList("addrList");
					titleList = searchResultBundle.getStringArrayList("titleList");
				}
			} else if (searchResultBundle.containsKey("MyAddresses")){// 来自我的地址
				addrList.add(searchResultBundle.getString("addrList"));
				titleList.add(searchResultBundle.getString("titleList"));
				latList = new double[1];
				lonList = new double[1];
				latList[0] = searchResultBundle.getDouble("latList");
				lonList[0] = searchResultBundle.getDouble("lonList");	
			}
			// The last own position is stored as strings, with "0.0" meaning unset. Only when both
			// values are set are currentLatLngPoint and selfLatLng seeded, so a route search can
			// work before the first live fix.
			SharedPreferences prefs = getApplicationContext().getSharedPreferences("MEETER", Context.MODE_PRIVATE);
			if (!prefs.getString("selfLat", "0.0").equals("0.0") && !prefs.getString("selfLon", "0.0").equals("0.0")){
				currentLatLngPoint = new LatLonPoint(Double.valueOf(prefs.getString("selfLat", "0.0")), Double.valueOf(prefs.getString("selfLon", "0.0")));
				selfLatLng = new LatLng(Double.valueOf(prefs.getString("selfLat", "0.0")), Double.valueOf(prefs.getString("selfLon", "0.0")));
			}
			if (!isCurrentPoiSelected){ //来自搜索地址或我的地址
				// mPosition is still 0 here, so the first candidate becomes the initial end point
				// of any route.
				selectedLatLngPoint = new LatLonPoint(latList[mPosition], lonList[mPosition]);
			} else {//来自当前位置
				// Stays null when no stored position exists; onLocationChanged sets it again after
				// the first fix.
				selectedLatLngPoint =currentLatLngPoint;
			}
		}
	}
	/**
	 * Called from DataAndViewTask.onPostExecute; the aMap null check makes the listener wiring,
	 * the camera move and the marker drawing happen only once.
	 */
	private void initMapView() {
		initLocation();
		if (aMap == null) {
			aMap = mapView.getMap();
			//将标记或者信息窗口的点击事件转发给开发者
			aMap.setOnMarkerClickListener(this);
			//设置自定义InfoWindow相关操作监听
			aMap.setInfoWindowAdapter(this);
			setUpMap();
			if (isCurrentPoiSelected){// 当前位置
				if (selfLatLng != null){
					// Zoom 18 for the user's own spot, zoom 14 to show the spread of search
					// results.
					aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(selfLatLng, 18));	
				}
			} else {// 搜索地址或我的地址
				// Centers on the first candidate, so latList must hold at least one entry here.
				aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latList[0], lonList[0]), 14));
				addDestinationMarkers();
			}
			aMap.setOnMarkerDragListener(this);
			// RouteSearch is created only here, so the route buttons depend on initMapView having
			// run.
			routeSearch = new RouteSearch(this);
			routeSearch.setRouteSearchListener(this);
		}
	}
	/**
	 * 初始化定位 
	 */
	private void initLocation() {
		// The guard lets repeated calls from initMapView and activate start only one client;
		// deactivate nulls the client, so the next activate builds a fresh one.
		if (mlocationClient == null) {
			//初始化定位
			mlocationClient = new AMapLocationClient(getApplicationContext());
			//初始化定位参数
			mLocationOption = new AMapLocationClientOption();
			//设置定位回调监听
			mlocationClient.setLocationListener(this);
			mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			//定位间隔一分钟
			mLocationOption.setInterval(1000 * 60);
			//给定位客户端对象设置定位参数
			mlocationClient.setLocationOption(mLocationOption);
			//启动定位
			mlocationClient.startLocation();
		}
	}

	/**
	 * Raises the camera zoom to at least 14 and never lowers it: a zoom of 10 becomes 14, and a
	 * zoom of 16 stays 16.
	 */
	private void initZoom() {
		float newZoom = aMap.getCameraPosition().zoom;
		if (newZoom < 14) { newZoom = 14; }
		aMap.moveCamera(CameraUpdateFactory.zoomTo(newZoom));
	}

	private void setUpMap() {
		aMap.getUiSettings().setZoomControlsEnabled(false);// 设置是否显示默认缩放按钮
		aMap.getUiSettings().setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示
		aMap.setLocationSource(this);// 设置定位监听
		aMap.setMyLocationEnabled(true);// 可触发定位并显示当前位置
		MyLocationStyle myLocationStyle = new MyLocationStyle();//初始化定位蓝点样式类
		// Custom icon and a translucent ring for the built-in location dot; the border and fill
		// share one color and differ only in alpha, 70 against 20.
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.self_position_e));
		myLocationStyle.strokeColor(Color.argb(70, 39, 181, 255));// 设置圆形的边框颜色
		myLocationStyle.radiusFillColor(Color.argb(20, 39, 181, 255));// 设置圆形的填充颜色
		myLocationStyle.strokeWidth(1.0f);// 设置圆形的边框粗细
		aMap.setMyLocationStyle(myLocationStyle);
	}

	/**
	 * The map calls this after setMyLocationEnabled(true); the listener is kept so that
	 * onLocationChanged can feed fixes to the built-in dot.
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
		initLocation();
		initZoom();
	}
	
	/**
	 * Also called from onPause and onDestroy. Unregistering, stopping and destroying the client
	 * ends the location callbacks, and the nulls let initLocation build a new client later.
	 */
	@Override
	public void deactivate() {
		mListener = null;
		if (mlocationClient != null) {
			mlocationClient.unRegisterLocationListener(this);
			mlocationClient.stopLocation();
			mlocationClient.onDestroy();
		}
		mlocationClient = null;
		mLocationOption = null;
	}
	
	/**
	 * A fix is used only while the map has an active listener; error code 0 means success, and any
	 * other code is only logged.
	 */
	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		if (mListener != null && aLocation != null) {
			if (aLocation != null && aLocation.getErrorCode() == 0) {
				if (isCurrentPoiSelected){
					// Only current-location mode feeds the built-in dot; the other modes show only
					// the animated self marker.
					mListener.onLocationChanged(aLocation);// 显示系统小蓝点
				}
				// Caches the fix statically and refreshes both forms of the own position, so later
				// route searches start from it.
				location = aLocation;
				selfLatLng = new LatLng(aLocation.getLatitude(), aLocation.getLongitude());//获取经纬度
				currentLatLngPoint =new LatLonPoint(aLocation.getLatitude(), aLocation.getLongitude());			
				if (aMap != null) {
					addSelfMarker(selfLatLng);
				}
			} else {
				String errText = "Location ERR:" + aLocation.getErrorCode();
				Log.e("AmapErr", errText);
			}
		}
		// Runs once in current-location mode, on the first callback even when that callback
		// brought no usable fix; isCurrentPoiSet is bumped either way, so the marker or the toast
		// is not repeated.
		if (isCurrentPoiSelected && isCurrentPoiSet == 0) {//from CURRENT LOCATION
			// Fills the bottom panel from the fix before the destination marker is added.
			setMoniorValue();
			if (location != null){
				addDestinationSelfMarker();
				isCurrentPoiSet++;
				selectedLatLngPoint = currentLatLngPoint;
			} else {
				ToastUtil.mtToast(DestinationConfirmation_Activity.this, this.getApplicationContext().getString(R.string.no_access_current_location));
				isCurrentPoiSet++;
			}	
		}
	}
	
	/**
	 * Destroys the previous self marker so only one exists. The nine frames step from image 0 up
	 * to 4 and back down to 0, which makes a pulsing loop, and period 16 sets how fast the frames
	 * cycle.
	 */
	private void addSelfMarker(LatLng selfLatLng) {
		if (selfMarker != null) {
    		selfMarker.destroy();
    	}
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
		selfMarker = aMap.addMarker(new MarkerOptions()
				.position(selfLatLng)
				.anchor(0.5f, 0.5f)
				.icons(flashIcons)
				.period(16)
				.draggable(true));
	}
	
	/**
	 * Turns the current fix into the single destination candidate. Place and address come from the
	 * fix and are appended to the lists, and the coordinate arrays are replaced by one-element
	 * arrays, so mPosition 0 points at this candidate. It uses selfLatLng, which onLocationChanged
	 * sets together with location.
	 */
	private void addDestinationSelfMarker() {
		setTargetAddrFromSelfPosition();
		titleList.add(targetPlace);
		addrList.add(targetAddress);
		latList = new double[] {selfLatLng.latitude};
		lonList = new double[] {selfLatLng.longitude};
		aMap.addMarker(new MarkerOptions()  
				.position(selfLatLng)  
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.btn_terminal))  
				.title(targetPlace)
				.snippet(targetAddress)
				.draggable(true)
	    );  
	}
	
	/**
	 * Index 0 gets the terminal icon and the resolved targetPlace and targetAddress. Every other
	 * index gets the semi-terminal icon and a title numbered from one, so index 2 titled "Park"
	 * shows as "3. Park". onMarkerClick relies on this numbering to recover the index.
	 */
	private void addDestinationMarkers(){
		int latListLength = latList.length;
		for (int i = 0; i < latListLength; i++){			
			if (i != 0 ){
				StringBuffer tb = new StringBuffer();
				tb.append(i+1);
				tb.append(". ");
				tb.append(titleList.get(i));
				aMap.addMarker(new MarkerOptions()  
						.position(new LatLng(latList[i], lonList[i]))  
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.btn_semiterminal))  
						.title(tb.toString())
						.snippet(addrList.get(i)) 
						.draggable(true)
			    );  
			} else {
				// Sets mPosition to 0 so that setTargetAddrFromList resolves the first entry.
				mPosition = 0;
				setTargetAddrFromList();
				aMap.addMarker(new MarkerOptions()  
						.position(new LatLng(latList[0], lonList[0]))  
						.title(targetPlace)
						.snippet(targetAddress) 
						.draggable(true)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.btn_terminal))  
			    );      
			}
		}
	}
	
	/**
	 * Refreshes the start address and the start point from the last fix before a route search;
	 * routeSearch compares currentAddr with targetAddress. Both stay unchanged when no fix exists.
	 */
	private void setCurrentAddrFromSelfPosition(){
		if (location != null) {
			currentAddr = location.getAddress();
			currentLatLngPoint = new LatLonPoint(location.getLatitude(), location.getLongitude());
		}
	}
	
	/**
	 * Without a fix nothing changes, so the defaults from onCreate or an earlier value remain.
	 */
	private void setTargetAddrFromSelfPosition(){
		if (location != null) {
			targetPlace = location.getPoiName();
			targetAddress = location.getAddress();
		}
	}
	
	/**
	 * The title falls back to the typed search text when the entry is empty or the literal string
	 * "null"; for a saved address without a title the previous targetPlace is kept. The address is
	 * replaced only when it is non-empty.
	 */
	private void setTargetAddrFromList(){
		if (titleList.get(mPosition).equals("null") || TextUtils.isEmpty(titleList.get(mPosition))){
			if (searchResultBundle.containsKey("SearchPlace")){
				targetPlace = searchResultBundle.getString("searchInput");
			}
		} else {
			targetPlace = titleList.get(mPosition);
		}
		if (!TextUtils.isEmpty(addrList.get(mPosition))){
			targetAddress = addrList.get(mPosition);
		}
	}

	/**
	 * Binds the bottom confirmation panel. It runs after getSearchData so that setMoniorValue can
	 * use mtAddrDao and the resolved lists.
	 */
	private void initMonitor(){
		continueCreation = (ImageButton) findViewById(R.id.continueCreation);
		continueCreation.setOnClickListener(this);
		selectedPlace = (TextView) findViewById(R.id.selectedPlace);
		selectedAddress = (TextView) findViewById(R.id.selectedAddress);
		addToFavorite = (RelativeLayout) findViewById(R.id.addToFavorite);
		addToFavorite.setOnClickListener(this);
		add_fav = (ImageView) findViewById(R.id.add_fav);
		add_fav_addr = (TextView) findViewById(R.id.add_fav_addr);
		searchRoute = (RelativeLayout) findViewById(R.id.searchRoute);
		searchRoute.setOnClickListener(this);
		setMoniorValue();
	}
	
	/**
	 * Resolves the target from the active source, shows it in the panel, and updates the favorite
	 * toggle for that place name.
	 */
	private void setMoniorValue(){
		setTargetAddrData();
		selectedPlace.setText(targetPlace);
		selectedAddress.setText(targetAddress);
		setFavStatus(targetPlace);
	}
	
	/**
	 * The DAO lookup is keyed by place name; the code treats 100000009 as "no saved favorite" and
	 * any other result as "already saved".
	 */
	private void setFavStatus(String place){
		if (mtAddrDao.searchAddrDB(place) != 100000009){
			favStatusChanged(true, R.drawable.btn_favoriteaddr_b, R.color.MBBLUE, R.string.addr_added);
		} else {
			favStatusChanged(false, R.drawable.btn_favoriteaddr, R.color.MGREY, R.string.add_to_fav_addr);
		}
	}
	
	/**
	 * Applies the icon, label color and label text passed in; callers pass the blue set for a
	 * saved place and the grey set for an unsaved one.
	 */
	private void favStatusChanged(boolean change, int changedImage, int changedColor, int status){
		add_fav.setSelected(true);
		add_fav.setImageResource(changedImage);
		add_fav_addr.setSelected(true);
		add_fav_addr.setTextColor(this.getResources().getColor(changedColor));
		add_fav_addr.setText(this.getApplicationContext().getString(status));
	}
	
	/**
	 * Binds the route panel, which stays hidden until searchRouteResult shows it; this runs in
	 * onCreate so the mode buttons exist before any click.
	 */
	private void initRouteView(){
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
	 * Replaces the action bar with a custom layout that shows the search text, or the
	 * current-position label in current-location mode. Tapping the back button or that text
	 * returns to the search screen.
	 */
	public void initActionbar(){
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mTitleView = mInflater.inflate(R.layout.search_smenu, null);
		getActionBar().setCustomView(mTitleView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		ImageButton btn_back = (ImageButton) mTitleView.findViewById(R.id.btn_back);
		RelativeLayout searchResultView = (RelativeLayout) mTitleView.findViewById(R.id.searchResultView);
		TextView searchResultPlace = (TextView) mTitleView.findViewById(R.id.searchResultPlace);
		if (searchResultBundle != null){
			if (isCurrentPoiSelected){
				searchResultPlace.setText(this.getApplicationContext().getString(R.string.current_position));
			} else {
				searchResultPlace.setText(searchResultBundle.getString("searchInput"));
			}
		}
		btn_back.setOnClickListener(this);
		searchResultView.setOnClickListener(this);
	}
	
	/**
	 * One dispatcher for the panel, the mode buttons, the info window route button, the map
	 * chooser dialog and the action bar. The mode codes passed to routeSearch are 1 for bus, 2 for
	 * driving and 3 for walking, as searchRouteResult reads them. Each mode button then swaps
	 * images so only the chosen mode shows its highlighted drawable.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.addToFavorite:{
				// Removes any drawn route before the favorite is toggled in the background.
				clearRouteOverLay();
				AddFavAddrTask aTask = new AddFavAddrTask();
				aTask.execute();
				break;
			}
			case R.id.searchRoute: {
				// Refreshes the start from the last fix before searching, so the same-address
				// check in routeSearch uses the current address.
				setCurrentAddrFromSelfPosition();
				routeSearchClicked();
				break;
			}
			case R.id.walkBtn: {
				routeSearch(3);
				walkBtn.setImageResource(R.drawable.btn_walk);
				busBtn.setImageResource(R.drawable.btn_bus_g);
				taxiBtn.setImageResource(R.drawable.btn_taxi_g);
				mapsBtn.setImageResource(R.drawable.btn_maps_g);
				break;
			}
			case R.id.busBtn: {
				routeSearch(1);
				walkBtn.setImageResource(R.drawable.btn_walk_g);
				busBtn.setImageResource(R.drawable.btn_bus);
				taxiBtn.setImageResource(R.drawable.btn_taxi_g);
				mapsBtn.setImageResource(R.drawable.btn_maps_g);
				break;
			}
			case R.id.taxiBtn: {
				routeSearch(2);
				walkBtn.setImageResource(R.drawable.btn_walk_g);
				busBtn.setImageResource(R.drawable.btn_bus_g);
				taxiBtn.setImageResource(R.drawable.btn_taxi);
				mapsBtn.setImageResource(R.drawable.btn_maps_g);
				break;
			}
			case R.id.mapsBtn: {
				mapSelectionDialog();
				mapsBtn.setImageResource(R.drawable.btn_maps);
				walkBtn.setImageResource(R.drawable.btn_walk_g);
				busBtn.setImageResource(R.drawable.btn_bus_g);
				taxiBtn.setImageResource(R.drawable.btn_taxi_g);
				break;
			}
			case R.id.continueCreation: {
				continueCreation();
				break;
			}
			case R.id.dismissBtn: {
				mapsDialog.dismiss();
				break;
			}
			case R.id.positiveBtn1: {// AMapNavi
				mapsDialog.dismiss();
				startAMapNavi();
				break;
			}
			case R.id.positiveBtn2: {// GoogleNavi
				mapsDialog.dismiss();
				// "d" becomes the dirflg value in the maps URL.
				startGoogleMapNavi("d");
				break;
			}
			case R.id.routeBtn: {
				setCurrentAddrFromSelfPosition();
				routeSearchClicked();
				break;
			}
			case R.id.btn_back: {
				goBackToMain();
				break;
			}
			case R.id.searchResultView: {
				goBackToMain();
				break;
			}
		}
	}
	
	/**
	 * Starts the confirm sequence: it strips the map down to the chosen destination, then
	 * createRunnable takes the screenshot after a delay, and onMapScreenShot continues with saving
	 * and opening event creation. The delay is 500 ms when latList has fewer than two entries and
	 * 700 ms otherwise, including when latList is null.
	 */
	private void continueCreation() {
		clearRouteOverLay();
		progressBarView.setVisibility(View.GONE);
		resetFinalMarkerView();
		if (latList != null && latList.length < 2) {
			mtHandler.postDelayed(createRunnable, 500);
		} else {
			mtHandler.postDelayed(createRunnable, 700);
		}
	}
	
	/**
	 * Reopens the search screen with a slide-in from the left and finishes this screen, so back
	 * navigation does not return here.
	 */
	private void goBackToMain() {
		Intent mIntent = new Intent(this, SearchPlace_Activity.class);
		startActivity(mIntent);
		overridePendingTransition(R.anim.slide_from_left, R.anim.slide_out_right);
		this.finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops location updates while the screen is not in the foreground.
		deactivate();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		deactivate();
		// Map teardown is posted 500 ms later instead of running at once; clearRunnable then
		// releases the views and clears the handler queue.
		mtHandler.postDelayed(clearRunnable, 500);
	}
	
	/**
	 * Releases the overlays, markers, map, screenshot bitmap, views and dialog through MUtils
	 * helpers. It also resets the shared static location, so a later instance starts without an
	 * old fix.
	 */
	private void destroyMapView() {
		clearOverLay();
		routeSearch.setRouteSearchListener(null);
		routeSearch = null;
		location = null;
		MUtils.clearMarker(selfMarker);
		MUtils.clearFullAMap(aMap);
		MUtils.clearMapView(mapView);
		MUtils.clearBitmap(mapScreenShot);
		MUtils.clearImageButton(walkBtn);
		MUtils.clearImageButton(busBtn);
		MUtils.clearImageButton(taxiBtn);
		MUtils.clearImageButton(mapsBtn);
		MUtils.clearImageButton(routeBtn);
		MUtils.clearImageButton(continueCreation);
		MUtils.clearImageView(add_fav);
		MUtils.clearTextView(add_fav_addr);
		MUtils.clearTextView(routeDetails);
		MUtils.clearRelativeLayout(addToFavorite);
		MUtils.clearRelativeLayout(searchRoute);
		MUtils.clearRelativeLayout(routeSelectionView);
		MUtils.clearRelativeLayout(progressBarView);
		MUtils.dismissDialog(mapsDialog);
		System.gc();
	}
	
	/**
	 * Leaves only the destination visible before the screenshot. In current-location mode it
	 * removes the animated self marker and the dot style and recenters on selfLatLng. Otherwise it
	 * clears all markers and adds one fixed terminal marker at mPosition. Both paths keep the
	 * current zoom.
	 */
	private void resetFinalMarkerView(){
		if (isCurrentPoiSelected){
	    	if (selfMarker != null) {
	    		selfMarker.destroy();
	    	}
	    	aMap.setMyLocationStyle(null);
	    	if (selfLatLng != null){
	    		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(selfLatLng, aMap.getCameraPosition().zoom));
	    	}
		} else {
	    	if (aMap != null){
	    		aMap.clear();
	    	}
	    	aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latList[mPosition], lonList[mPosition]), aMap.getCameraPosition().zoom));
	    	aMap.addMarker(new MarkerOptions()  
					.position(new LatLng(latList[mPosition], lonList[mPosition]))
					.draggable(false)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.btn_terminal))  
		    );  
		}
	}
	
	/**
	 * Requests an asynchronous capture of the map; the image arrives in onMapScreenShot.
	 */
	private void getMapScreenShot(View v) {
		aMap.getMapScreenShot(this);
	}

	/**
	 * Cuts a full-width strip 150 dp tall from the capture, starting at half of the screen height
	 * minus 240 dp. With density 3 on a 1920 px screen, the strip starts at (1920 - 720) / 2 = 600
	 * px and is 450 px tall. When no bitmap arrives, the save still runs without a screenshot.
	 */
	@Override
	public void onMapScreenShot(Bitmap bitmap) {
		if (bitmap != null) {// 截取小地图
			mapScreenShot = Bitmap.createBitmap(bitmap, 0, (MUtils.getScreenHeight(this) - Math.round((240 * deviceDensity))) / 2, 
					MUtils.getScreenWidth(this), Math.round((150 * deviceDensity)), null, true);
		}
		SaveAddrAndCreateTask lTask = new SaveAddrAndCreateTask();
		lTask.execute();// 开始保存地址并创建Event
	}
	
	/**
	 * Loads the launch data off the UI thread, then builds the map and the panel in onPostExecute;
	 * doInBackground always returns 1, so that branch always runs.
	 */
	class DataAndViewTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {// 后台处理获取搜索信息
			getSearchData();//获取传输数据
			int result = 1;
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result ==  1){
				initMapView();
				initMonitor();
			}
		}
	}
	
	/**
	 * Saves the chosen destination to history when its place name is not there yet, then opens
	 * event creation. The result stays 0 when the place is already recorded, and that only leads
	 * to a log line.
	 */
	class SaveAddrAndCreateTask extends AsyncTask<Void, Void, Integer> {// 异步后台创建执行类

		@Override
		protected Integer doInBackground(Void... params) {// 后台处理创建活动和数据库保存
			int result = 0;
			setMeetAddrData();
			// History is capped at 20: with 20 or more entries, the first entry returned by
			// findAllHistoryAddresses is deleted before the new one is saved.
			if (mtAddrDao.searchHistoryAddrDB(targetPlace) == 100000009){//数据库没有记录
				if (mtAddrDao.getHistoryAddrCount() >= 20) {//保存个数超过20个删除最早一个
					ArrayList<MTMeet> historys = new ArrayList<MTMeet>();
					historys = (ArrayList<MTMeet>) mtAddrDao.findAllHistoryAddresses();
					mtAddrDao.deleteHistoryAddrDB(historys.get(0).getAddrId());
				}
				result = mtAddrDao.saveHistoryAddrDB(mtMeetAddr);
			}	
			return result;
		}		
		
		@Override
		protected void onPostExecute(Integer result) {
			if (result == 0) {
				System.out.println("搜索地址已存在");
			}
			Bundle aBundle = new Bundle();
			Intent intent = new Intent(DestinationConfirmation_Activity.this.getApplicationContext(), EventCreation_Activity.class);
			// The bundle reuses the keys of the single-address shape that getSearchData reads.
			aBundle.putString("titleList", mtMeetAddr.getPlace());
			aBundle.putString("addrList", mtMeetAddr.getAddress());
			// setMeetAddrData joins longitude before latitude, so index 0 of the split is the
			// longitude and index 1 the latitude.
			aBundle.putDouble("lonList", Double.valueOf(MFormat.LatLonSplit(mtMeetAddr.getLocation())[0]));
			aBundle.putDouble("latList", Double.valueOf(MFormat.LatLonSplit(mtMeetAddr.getLocation())[1]));
			try {
				ByteArrayOutputStream bs = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument has no effect; without a screenshot an
				// empty array is still stored under the key.
				if (mapScreenShot != null) mapScreenShot.compress(Bitmap.CompressFormat.PNG, 50, bs);
				aBundle.putByteArray("mapScreenShot", bs.toByteArray());
				bs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			intent.putExtras(aBundle);
			// CLEAR_TOP reuses an event creation screen already in the task, and the screens above
			// it are closed.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_from_bottom, R.anim.stay_still);
			DestinationConfirmation_Activity.this.finish();
		}
	}
	
	/**
	 * Toggles the favorite state of the current place in the background and returns a code for
	 * onPostExecute: 999999999 when an exception occurred, 999990000 after a delete, and otherwise
	 * the save result.
	 */
	class AddFavAddrTask extends AsyncTask<Void, Void, Integer> {// 异步后台创建执行类
		
		@Override
		protected Integer doInBackground(Void... params) {// 后台处理数据库保存或删除收藏地址
			int result = 999999999;
			try{
				setMeetAddrData();
				// A lookup result of 100000009 means no favorite exists, so the place is saved;
				// any other value is taken as the record id and deleted.
				int existingID = mtAddrDao.searchAddrDB(targetPlace);
				if (existingID == 100000009){
					result = mtAddrDao.saveAddrDB(mtMeetAddr);
				} else {
					mtAddrDao.deleteAddrDB(existingID);
					result = 999990000;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (result == 999999999) {
				System.out.println("用户保存地址出错");
			} else if (result == 999990000){
				favStatusChanged(false, R.drawable.btn_favoriteaddr, R.color.MGREY, R.string.add_to_fav_addr);
			} else {
				favStatusChanged(true, R.drawable.btn_favoriteaddr_b, R.color.MBBLUE, R.string.addr_added);
			}
		}
	}
	
	/**
	 * Static, with a weak reference, so pending posts do not keep the activity alive;
	 * handleMessage defers to the base class because only posted runnables are used.
	 */
	private static class MeeterHandler extends Handler {
		private final WeakReference<DestinationConfirmation_Activity> mActivity;

		public MeeterHandler(DestinationConfirmation_Activity activity) {
			mActivity = new WeakReference<DestinationConfirmation_Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DestinationConfirmation_Activity activity = mActivity.get();
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Posted by continueCreation after the camera move, so the capture shows the stripped-down
	 * destination view.
	 */
	private final Runnable createRunnable = new Runnable() {
		@Override
		public void run() {
			getMapScreenShot(mapView);
		}
	};
	
	/**
	 * Runs destroyMapView, then removes any remaining posts, such as a pending createRunnable.
	 */
	private final Runnable clearRunnable = new Runnable() {
		@Override
		public void run() {
			destroyMapView();
			mtHandler.removeCallbacksAndMessages(null);
		}
	};
	
	/**
	 * Shows the tapped marker's title and address and works out which candidate it is.
	 * MyAddresses, current-location, untitled and first-entry markers all map to index 0. Numbered
	 * markers carry the "n. " prefix from addDestinationMarkers, so a split that yields "3" gives
	 * mPosition 2. Returning false lets the map go on with its default handling, which shows the
	 * info window.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		selectedPlace.setText(marker.getTitle());
		selectedAddress.setText(marker.getSnippet());
		if (searchResultBundle.containsKey("MyAddresses") || isCurrentPoiSelected || marker.getTitle() == null || marker.getTitle().equals(titleList.get(0))) {//MyAddr, current location, own position or first marker
			mPosition = 0;
		} else {// Numbered search result marker
			mPosition = Integer.parseInt(MFormat.markerPositionSplit(marker.getTitle())[0]) - 1;
		}
		// Route searches use this point as the end.
		selectedLatLngPoint = new LatLonPoint(latList[mPosition], lonList[mPosition]);
		return false;
	}
	
	/**
	 * Same as getInfoWindow: both inflate a fresh view and fill it through render, so either
	 * adapter path shows the same layout.
	 */
	@Override
	public View getInfoContents(Marker marker) {
		View infoWindow = getLayoutInflater().inflate(R.layout.marker_info_window, null);
		render(marker, infoWindow);
		return infoWindow;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		View infoWindow = getLayoutInflater().inflate(R.layout.marker_info_window, null);
		render(marker, infoWindow);
		return infoWindow;
	}
	
	/**
	 * Fills a marker's info window. As side effects it zooms to level 22 on the marker, removes
	 * any route, points routeBtn at this window, and rewrites targetPlace and targetAddress from
	 * the marker. An empty or "null" title falls back to the no-address text, and an empty snippet
	 * falls back to the cannot-get-position text.
	 */
	public void render(Marker marker, View view) {
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude), 22));
		clearRouteOverLay();
		LinearLayout vibrationBtnView = (LinearLayout) view.findViewById(R.id.vibrationBtnView);
		vibrationBtnView.setVisibility(View.GONE);
		LinearLayout callBtnView = (LinearLayout) view.findViewById(R.id.callBtnView);
		callBtnView.setVisibility(View.GONE);
		routeBtn = (ImageButton) view.findViewById(R.id.routeBtn);
		routeBtn.setOnClickListener(this);
		targetTitle = (TextView) view.findViewById(R.id.targetTitle);
		if (marker.getTitle() != null && !TextUtils.isEmpty(marker.getTitle()) && !marker.getTitle().equals("null")) {
			targetPlace = marker.getTitle();
		} else {
			targetPlace = getApplicationContext().getString(R.string.no_address_found);
		}
		targetTitle.setText(targetPlace);
		// Favorite state is checked by the live name in current-location mode and by the list
		// entry at mPosition otherwise.
		setFavStatus(isCurrentPoiSelected ? targetPlace : titleList.get(mPosition));
		if (marker.getSnippet() != null && !TextUtils.isEmpty(marker.getSnippet())) {
			targetAddress = marker.getSnippet();
		} else {
			targetAddress = getApplicationContext().getString(R.string.cannot_get_position);
		}
		targetAddr = (TextView) view.findViewById(R.id.targetAddr);
		targetAddr.setText(targetAddress);

	}

	/**
	 * Clears any route and opens the info window, so onMarkerDrag has a targetTitle to write into.
	 */
	@Override
	public void onMarkerDragStart(Marker marker) {
		clearRouteOverLay();
		marker.showInfoWindow();
	}
	
	@Override
	public void onMarkerDrag(Marker marker) {
		targetTitle.setText(getApplicationContext().getString(R.string.drag_to_position));
	}

	/**
	 * Reverse-geocodes the drop point within a radius of 200 and, on success, makes it the
	 * candidate at mPosition. The new address is the street plus the street number; the place is
	 * the building name, or the custom-position label when there is no building.
	 */
	@Override
	public void onMarkerDragEnd(Marker marker) {
		geocoderSearch = new GeocodeSearch(this);
		double tempLat = marker.getPosition().latitude;
		double tempLon = marker.getPosition().longitude;
		selectedLatLngPoint = new LatLonPoint(tempLat, tempLon);       
		RegeocodeQuery query = new RegeocodeQuery(selectedLatLngPoint, 200, GeocodeSearch.AMAP);
		geocoderSearch.getFromLocationAsyn(query);
		geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
	        @Override
	        public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
	        	// Code 0 is success and 27 is shown as a network error; any other code or an empty
	        	// result leaves the lists and coordinates unchanged and asks for another position.
	        	if (rCode == 0) {
                    if (result != null && result.getRegeocodeAddress() != null && result.getRegeocodeAddress().getFormatAddress() != null) {
                    	targetAddress = result.getRegeocodeAddress().getStreetNumber().getStreet() + result.getRegeocodeAddress().getStreetNumber().getNumber();
                    	if (!TextUtils.isEmpty(result.getRegeocodeAddress().getBuilding())){
                    		targetPlace = result.getRegeocodeAddress().getBuilding();
                    	} else {
                        	targetPlace = getApplicationContext().getString(R.string.customer_position);
                    	}
                    } else {
                    	targetTitle.setText(getApplicationContext().getString(R.string.no_result));
                    	targetAddr.setText(getApplicationContext().getString(R.string.retry_new_position));
                    	return;
                    }
                } else if (rCode == 27) {
                	targetTitle.setText(getApplicationContext().getString(R.string.network_error));
                	return;
                } else {
                	targetTitle.setText(getApplicationContext().getString(R.string.no_result));
                	targetAddr.setText(getApplicationContext().getString(R.string.retry_new_position));
                	return;
                }
                targetTitle.setText(targetPlace);
                targetAddr.setText(targetAddress);
                selectedPlace.setText(targetPlace);
                selectedAddress.setText(targetAddress);
                setFavStatus(targetPlace);
                // Overwrites the active entry in both lists; marker text is updated only for index
                // 0, and numbered markers keep their original titles.
                titleList.set(mPosition, targetPlace);  
                addrList.set(mPosition, targetAddress);
                if (mPosition == 0) {
                	marker.setTitle(targetPlace);
                	marker.setSnippet(targetAddress);
                }
                // Rebuilds both coordinate arrays with the dropped point at mPosition: with three
                // entries and mPosition 1, only index 1 takes tempLat and tempLon.
                int length = latList.length;
    			double[] tempLatList = new double[length];
    			double[] tempLonList = new double[length];
                for (int i = 0; i < length; i++){
                	if (i == mPosition){
                		tempLatList[i] = tempLat;
                		tempLonList[i] = tempLon;
                	} else {
                		tempLatList[i] = latList[i];
                		tempLonList[i] = lonList[i];
                	}
                }
                latList = Arrays.copyOf(tempLatList, length);
                lonList = Arrays.copyOf(tempLonList, length);
                // Refreshes mtMeetAddr, so a later save uses the dragged point and the new names.
                setMeetAddrData();
	        }
	        @Override
	        public void onGeocodeSearched(GeocodeResult arg0, int arg1) {}
      });
	}

	/**
	 * Without a start point there is nothing to route from, so only a toast appears; otherwise
	 * driving (code 2) is searched first and the taxi button is highlighted.
	 */
	private void routeSearchClicked() {
		if (currentLatLngPoint == null){
			ToastUtil.mtToast(this.getApplicationContext(), this.getApplicationContext().getString(R.string.positioning_network_error));
		} else {
			routeSearch(2);
			taxiBtn.setImageResource(R.drawable.btn_taxi);
			walkBtn.setImageResource(R.drawable.btn_walk_g);
			busBtn.setImageResource(R.drawable.btn_bus_g);
			mapsBtn.setImageResource(R.drawable.btn_maps_g);
		}
	}
	
	/**
	 * Closes open info windows, then either reports that start and destination have the same
	 * address text, or clears old overlays and runs the query for the given mode code.
	 */
	private void routeSearch(int routeType){
		hideInfoWindow();
		if (currentAddr != null && currentAddr.equals(targetAddress)) {
			ToastUtil.msToast(this.getApplicationContext(), R.string.positioning_too_close);
        } else {
        	clearOverLay();
        	searchRouteResult(currentLatLngPoint, selectedLatLngPoint, routeType);
        }
	}
	
	/**
	 * Walks the markers currently on screen and closes each info window, so the route panel is not
	 * covered.
	 */
	private void hideInfoWindow(){
		int markerSize = aMap.getMapScreenMarkers().size();
		if (aMap.getMapScreenMarkers() != null && markerSize > 0){
			for (int i = 0; i < markerSize; i++) {
				aMap.getMapScreenMarkers().get(i).hideInfoWindow();
			}
		}
	}
	
	/**
	 * Also hides the route panel; clearOverLay alone only removes the drawn paths and keeps the
	 * panel.
	 */
	private void clearRouteOverLay() {
		clearOverLay();
		routeSelectionView.setVisibility(View.GONE);
	}
	
	/**
	 * Each overlay field keeps the last result of its mode, so all three are removed before a new
	 * route is drawn.
	 */
	private void clearOverLay() {
		if (busRouteOverlay != null) { busRouteOverlay.removeFromMap(); }
    	if (drivingRouteOverlay != null) { drivingRouteOverlay.removeFromMap(); }
		if (walkRouteOverlay != null ){ walkRouteOverlay.removeFromMap(); }
	}

	/**
	 * Shows the spinner and the route panel, then starts one async query; the result arrives in
	 * the matching route callback, which hides the spinner. The bus query needs a city, taken from
	 * the last fix or left empty. A code other than 1, 2 or 3 starts no query, and the spinner
	 * stays up.
	 */
	public void searchRouteResult(LatLonPoint startPoint, LatLonPoint endPoint, int routeType) {
		progressBarView.setVisibility(View.VISIBLE);
		routeSelectionView.setVisibility(View.VISIBLE);
		final RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(startPoint, endPoint);
		String city = "";
		if (location != null && location.getCity() != null) {
			city = location.getCity();
		}
		if (routeType == 1) {// 公交路径规划
			RouteSearch.BusRouteQuery query = new RouteSearch.BusRouteQuery(fromAndTo, RouteSearch.BusDefault, city, 1);
			routeSearch.calculateBusRouteAsyn(query);
		} else if (routeType == 2) {// 驾车路径规划
			RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, RouteSearch.DrivingDefault, null, null, "");
			routeSearch.calculateDriveRouteAsyn(query);
		} else if (routeType == 3) {// 步行路径规划
			RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fromAndTo, RouteSearch.WalkDefault);
			routeSearch.calculateWalkRouteAsyn(query);
		}
	}
	
	/**
	 * Draws the first bus path and writes three lines to the route panel: the bus line names, a
	 * boarding and alighting summary, and the time, walking distance and fare.
	 */
	@Override
	public void onBusRouteSearched(BusRouteResult result, int rCode) {
		progressBarView.setVisibility(View.GONE);
		if (rCode == 0) {
			if (result != null && result.getPaths() != null && result.getPaths().size() > 0) {
				final BusRouteResult busRouteResult = result;
				BusPath busPath = busRouteResult.getPaths().get(0);
				busRouteOverlay = new BusRouteOverlay(this, aMap, busPath, busRouteResult.getStartPos(), busRouteResult.getTargetPos());
				busRouteOverlay.removeFromMap();
				busRouteOverlay.addToMap();
				busRouteOverlay.zoomToSpan();
				int busStopsCounter = 0;
				String departureStation = null;
				String arrivalStation = "";
				String firstLine = "";
				String endLine = "";
				ArrayList<String> allBusLines = new ArrayList<String>();
				RouteBusLineItem busLineItem;
				RouteBusLineItem lastBusLineItem;
				ArrayList<RouteBusLineItem> validBusLines = new ArrayList<RouteBusLineItem>();
				if (busPath.getSteps() != null && busPath.getSteps().size() > 0) {
					int stepsSize = busPath.getSteps().size();	
					// Only steps with a bus line count: their names are collected and their
					// passed-station counts summed, and the departure station is read when that
					// line is on the first step.
					for (int i = 0; i < stepsSize; i++) {
						BusStep busStep = busPath.getSteps().get(i);
						if (busStep.getBusLine() != null) {
							busLineItem = busStep.getBusLine();
							String busName = MFormat.busStringSplit(busLineItem.getBusLineName());
							allBusLines.add(busName);
							busStopsCounter += busLineItem.getPassStationNum();
							if (i == 0) {
								firstLine = MFormat.busStringSplit(busLineItem.getBusLineName());
								departureStation = busLineItem.getDepartureBusStation().getBusStationName();
							}
							validBusLines.add(busLineItem);
						}
					}
					// With two or more lines, the summary names the last line and its arrival
					// stop; with one line, endLine is empty, so the line name appears only once.
					if (validBusLines.size() > 1){
						lastBusLineItem = validBusLines.get(validBusLines.size() - 1);
						endLine = MFormat.busStringSplit(lastBusLineItem.getBusLineName());
						arrivalStation = lastBusLineItem.getArrivalBusStation().getBusStationName();
					} else if (validBusLines.size() == 1) {
						lastBusLineItem = validBusLines.get(0);
						endLine = "";
						arrivalStation = lastBusLineItem.getArrivalBusStation().getBusStationName();
					}
				}
				// The fare rounds up, so 23.2 becomes 24.
				int taxiCost = (int) Math.ceil(busRouteResult.getTaxiCost());
				int duration = (int) busPath.getDuration();
				int walkDistance = (int) busPath.getWalkDistance();
				int hour = duration / 3600;
				// Whole hours, then the remaining minutes rounded up: 4000 seconds gives 1 hour
				// and ceil(400 / 60.0) = 7 minutes.
				int mins = (int) Math.ceil(duration % 3600 / 60.0);
				String busLineString = "";
				String detailString1;
				String detailString2 = "";
				String walkString = "";
				String timeString = "";
				String costString;
				if (busPath.getSteps().size() > 0) {
					busLineString = MFormat.getBusString(allBusLines);
					StringBuffer ds = new StringBuffer();
					ds.append(firstLine);
					ds.append(departureStation);
					ds.append(getApplicationContext().getString(R.string.get_on_bus));
					ds.append(getApplicationContext().getString(R.string.comma));
					ds.append(endLine);
					ds.append(arrivalStation);
					ds.append(getApplicationContext().getString(R.string.get_off_bus));
					ds.append(getApplicationContext().getString(R.string.comma));
					ds.append(getApplicationContext().getString(R.string.total));
					// The stop count shown is the summed passed stations plus two, so lines
					// passing 5 and 3 stations display 10.
					ds.append((busStopsCounter + 2));
					ds.append(getApplicationContext().getString(R.string.bus_stops));
					detailString1 = ds.toString();
					if (taxiCost > 0) {
						StringBuffer cs = new StringBuffer();
						cs.append(getApplicationContext().getString(R.string.taxi_cost));
						cs.append(taxiCost);
						cs.append(getApplicationContext().getString(R.string.cost_unit));
						costString = cs.toString();
					} else {
						costString = getApplicationContext().getString(R.string.no_texi_cost_available);
					}
					if (walkDistance > 0) {
						StringBuffer ws = new StringBuffer();
						// Under 1000 m the walk is shown in metres; from 1000 m on it is shown in
						// km with one decimal rounded half up, so 1250 m shows 1.3.
						if (walkDistance < 1000){
							ws.append(getApplicationContext().getString(R.string.walk));
							ws.append(walkDistance);
							ws.append(getApplicationContext().getString(R.string.meter));
							ws.append(getApplicationContext().getString(R.string.comma));
						} else {
							BigDecimal bd = new BigDecimal(walkDistance / 1000.0).setScale(1, BigDecimal.ROUND_HALF_UP);
							ws.append(getApplicationContext().getString(R.string.walk));
							ws.append(bd);
							ws.append(getApplicationContext().getString(R.string.kms_unit));
							ws.append(getApplicationContext().getString(R.string.comma));
						}
						walkString = ws.toString();
					}
					StringBuffer ts = new StringBuffer();
					ts.append(getApplicationContext().getString(R.string.approximate));
					// The hour and minute parts are each dropped when zero; if both are zero,
					// timeString stays empty and the approximate prefix is not shown.
					if (hour > 0 && mins > 0) {
						ts.append(hour);
						ts.append(getApplicationContext().getString(R.string.hour_unit));
						ts.append(mins);
						ts.append(getApplicationContext().getString(R.string.minute_unit));
						ts.append(getApplicationContext().getString(R.string.comma));
						timeString = ts.toString();
					} else if (hour > 0) {
						ts.append(hour);
						ts.append(getApplicationContext().getString(R.string.hour_unit));
						ts.append(getApplicationContext().getString(R.string.comma));
						timeString = ts.toString();
					} else if (mins > 0) {
						ts.append(mins);
						ts.append(getApplicationContext().getString(R.string.minute_unit));
						ts.append(getApplicationContext().getString(R.string.comma));
						timeString = ts.toString();
					}
					StringBuffer ds2 = new StringBuffer();
					ds2.append(timeString);
					ds2.append(walkString);
					ds2.append(costString);
					detailString2 = ds2.toString();
				} else {
					busLineString = getApplicationContext().getString(R.string.no_buslines_available);
					detailString1 = getApplicationContext().getString(R.string.no_bus_transition_available);
					detailString2 = getApplicationContext().getString(R.string.no_duration_available);
				}
				StringBuffer rd = new StringBuffer();
				rd.append(busLineString);
				rd.append("\n");
				rd.append(detailString1);
				rd.append("\n");
				rd.append(detailString2);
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
	 * Draws the first driving path and shows an approximate time and the distance in km, followed
	 * by a taxi fare line. Every nonzero code is shown as a network error.
	 */
	@Override
	public void onDriveRouteSearched(DriveRouteResult result, int rCode) {
		progressBarView.setVisibility(View.GONE);
		if (rCode == 0) {
			if (result != null && result.getPaths() != null && result.getPaths().size() > 0) {
				final DriveRouteResult driveRouteResult = result;
				DrivePath drivePath = driveRouteResult.getPaths().get(0);
				drivingRouteOverlay = new DrivingRouteOverlay(this, aMap, drivePath, driveRouteResult.getStartPos(), driveRouteResult.getTargetPos());
				drivingRouteOverlay.removeFromMap();
				drivingRouteOverlay.addToMap();
				drivingRouteOverlay.zoomToSpan();
				int taxiCost = (int) Math.ceil(driveRouteResult.getTaxiCost());
				float duration = drivePath.getDuration();
				float distance = drivePath.getDistance();
				int hour = (int) (duration / 3600);
				// Float arithmetic: 3720 seconds gives 1 hour and ceil(120 / 60) = 2 minutes.
				int mins = (int) Math.ceil(duration % 3600 / 60);
				String resultString = "";
				String detailString = "";
				// Zero duration and zero distance are taken as no details, so a fixed message
				// replaces the time and distance.
				if (duration == 0 && distance == 0) {
					resultString = getApplicationContext().getString(R.string.no_details_available);
				} else {
					StringBuffer ds = new StringBuffer();
					ds.append(getApplicationContext().getString(R.string.mark0));
					if (distance > 0) {
						// Metres to km at one decimal, rounded half up: 2560 m shows 2.6.
						BigDecimal bd = new BigDecimal(distance / 1000).setScale(1, BigDecimal.ROUND_HALF_UP);
						ds.append(bd);
						ds.append(getApplicationContext().getString(R.string.kms_unit));
					} else {
						ds.append(getApplicationContext().getString(R.string.no_distance_available));
					}
					ds.append(getApplicationContext().getString(R.string.mark2));
					String distanceString = ds.toString();
					
					StringBuffer rs = new StringBuffer();
					rs.append(getApplicationContext().getString(R.string.approximate));
					if (hour > 0 && mins > 0){
						rs.append(hour);
						rs.append(getApplicationContext().getString(R.string.hour_unit));
						rs.append(mins);
						rs.append(getApplicationContext().getString(R.string.minute_unit));
					} else if (hour > 0) {
						rs.append(hour);
						rs.append(getApplicationContext().getString(R.string.hour_unit));
					} else if (mins > 0) {
						rs.append(mins);
						rs.append(getApplicationContext().getString(R.string.minute_unit));
					}
					rs.append(distanceString);
					resultString = rs.toString();
				}
				// The fare rounds up; zero or less shows the no-fare text.
				if (taxiCost > 0) {
					StringBuffer ds = new StringBuffer();
					ds.append(getApplicationContext().getString(R.string.taxi_cost));
					ds.append(taxiCost);
					ds.append(getApplicationContext().getString(R.string.cost_unit));
					detailString = ds.toString();
				} else {
					detailString = getApplicationContext().getString(R.string.no_texi_cost_available);
				}
				StringBuffer rd = new StringBuffer();
				rd.append(resultString);
				rd.append("\n");
				rd.append(detailString);
				routeDetails.setText(rd.toString());
			} else {
				routeDetails.setText(getApplicationContext().getString(R.string.no_route_error));
			}
		} else {
			routeDetails.setText(getApplicationContext().getString(R.string.network_error_retry));
		}	
	}

	/**
	 * Same time and distance text as the driving result, but on a single line with no fare.
	 */
	@Override
	public void onWalkRouteSearched(WalkRouteResult result, int rCode) {
		progressBarView.setVisibility(View.GONE);
		if (rCode == 0) {
			if (result != null && result.getPaths() != null && result.getPaths().size() > 0) {
				final WalkRouteResult walkRouteResult = result;
				WalkPath walkPath = walkRouteResult.getPaths().get(0);
				walkRouteOverlay = new WalkRouteOverlay(this, aMap, walkPath, walkRouteResult.getStartPos(), walkRouteResult.getTargetPos());
				walkRouteOverlay.removeFromMap();
				walkRouteOverlay.addToMap();
				walkRouteOverlay.zoomToSpan();
				float duration = walkPath.getDuration();
				float distance = walkPath.getDistance();
				int hour = (int) (duration / 3600);
				int mins = (int) Math.ceil(duration % 3600 / 60);
				String resultString = "";
				if (duration == 0 && distance == 0) {
					resultString = getApplicationContext().getString(R.string.no_details_available);
				} else {
					StringBuffer ds = new StringBuffer();
					ds.append(getApplicationContext().getString(R.string.mark0));
					if (distance > 0) {
						BigDecimal bd = new BigDecimal(distance / 1000).setScale(1, BigDecimal.ROUND_HALF_UP);
						ds.append(bd);
						ds.append(getApplicationContext().getString(R.string.kms_unit));
					} else {
						ds.append(getApplicationContext().getString(R.string.no_distance_available));
					}
					ds.append(getApplicationContext().getString(R.string.mark2));
					String distanceString = ds.toString();
					
					StringBuffer rs = new StringBuffer();
					rs.append(getApplicationContext().getString(R.string.approximate));
					if (hour > 0 && mins > 0){
						rs.append(hour);
						rs.append(getApplicationContext().getString(R.string.hour_unit));
						rs.append(mins);
						rs.append(getApplicationContext().getString(R.string.minute_unit));
					} else if (hour > 0) {
						rs.append(hour);
						rs.append(getApplicationContext().getString(R.string.hour_unit));
					} else if (mins > 0) {
						rs.append(mins);
						rs.append(getApplicationContext().getString(R.string.minute_unit));
					}
					rs.append(distanceString);
					resultString = rs.toString();
				}	
				routeDetails.setText(resultString);
			} else {
				routeDetails.setText(getApplicationContext().getString(R.string.no_route_error));
			}
		} else {
			routeDetails.setText(getApplicationContext().getString(R.string.network_error_retry));
		}
	}
	
	/**
	 * Builds a chooser from the shared alert layout: the message and the first negative button are
	 * hidden, the second positive button is shown, and all three buttons feed back into onClick by
	 * id. mapsDialog is replaced each time it opens and is dismissed by those clicks.
	 */
	private void mapSelectionDialog() {
		mapsDialog = new Dialog(this);
		mapsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mapsDialog.setContentView(R.layout.malert_dialog);
		mapsDialog.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);
		TextView alertTitle = (TextView) mapsDialog.findViewById(R.id.alertTitle);
		alertTitle.setText(this.getApplicationContext().getString(R.string.other_maps)); 
		RelativeLayout messageView = (RelativeLayout) mapsDialog.findViewById(R.id.messageView);
		messageView.setVisibility(View.GONE);
		RelativeLayout negativeBtnView1 = (RelativeLayout) mapsDialog.findViewById(R.id.negativeBtnView1);
		negativeBtnView1.setVisibility(View.GONE);
		RelativeLayout positiveBtnView2 = (RelativeLayout) mapsDialog.findViewById(R.id.positiveBtnView2);
		positiveBtnView2.setVisibility(View.VISIBLE);
		Button googleMapBtn = (Button) mapsDialog.findViewById(R.id.positiveBtn2);
		googleMapBtn.setText(this.getApplicationContext().getString(R.string.google_map)); 
		googleMapBtn.setOnClickListener(this);
		Button aMapBtn = (Button) mapsDialog.findViewById(R.id.positiveBtn1);
		aMapBtn.setText(this.getApplicationContext().getString(R.string.gaode_map)); 
		aMapBtn.setOnClickListener(this);
		Button dismissBtn = (Button) mapsDialog.findViewById(R.id.dismissBtn);
		dismissBtn.setText(this.getApplicationContext().getString(R.string.cancel)); 
		dismissBtn.setOnClickListener(this);
		mapsDialog.show();
	}
	
	/**
	 * Hands the candidate at mPosition to the AMap app for navigation; when openAMapNavi throws
	 * AMapException, the store page for that app is opened instead.
	 */
	public void startAMapNavi() {
		NaviPara naviPara = new NaviPara();
		naviPara.setTargetPoint(new LatLng(latList[mPosition], lonList[mPosition]));
		naviPara.setNaviStyle(4);
		// 调起高德地图导航
        try {
			AMapUtils.openAMapNavi(naviPara, getApplicationContext());
		} catch (AMapException e) {//未安装到手机时
			// 调起高德地图app下载页面
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.autonavi.minimap"));
			startActivity(intent);
			AMapUtils.getLatestAMapApp(getApplicationContext());
		}
	}
	
	/**
	 * Builds a maps URL with saddr from selfLatLng, daddr from the candidate at mPosition and
	 * dirflg from the argument, then opens it. selfLatLng must be set before this is called.
	 */
	public void startGoogleMapNavi(String transitionMode) {
		StringBuffer ms = new StringBuffer();
		ms.append("http://maps.google.com/maps?");
		ms.append("saddr=");
		ms.append(MFormat.jointString(String.valueOf(selfLatLng.latitude), String.valueOf(selfLatLng.longitude)));
		ms.append("&");
		ms.append("daddr=");
		ms.append(MFormat.jointString(String.valueOf(latList[mPosition]), String.valueOf(lonList[mPosition])));
		ms.append("&");
		ms.append("dirflg=");
		ms.append(transitionMode);
	    String mapStringURL = ms.toString();
	    Uri mapURL = Uri.parse(mapStringURL);
	    try {
		    // getPackageInfo throws NameNotFoundException when the package is not installed, so
		    // the usual missing case goes to the catch block.
		    PackageInfo mapName = getApplicationContext().getPackageManager().getPackageInfo("com.google.android.apps.maps", 0);
		    if (mapName == null || mapName.equals("")) {//当包不存在时，打开本地安装包
		    	File file = new File(Environment.getExternalStorageDirectory().getPath() + "/google_map.apk");
		    	openFile(getApplicationContext(), file);
		    } else {
		    	Intent intent = new Intent(Intent.ACTION_VIEW);
		    	intent.setData(mapURL);
		    	startActivity(intent);
		    	System.out.println("已安装google map");
		    }
		} catch (PackageManager.NameNotFoundException e) {
			PackageManager packageManager = getApplicationContext().getPackageManager();
		    try {
		    	// Second lookup through getApplicationInfo. The URL is opened only when the app is
		    	// flagged as installed on external storage, and a second NameNotFoundException
		    	// opens the app's store page.
		    	ApplicationInfo appInfo = packageManager.getApplicationInfo("com.google.android.apps.maps", 0);
		    	//判断这个应用程序是否是安装到sd卡上
	            if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
	            	// 安装在SDCard
	                Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(mapURL);
					startActivity(intent);
	                Log.d("info", "app on sd");
	            }
		    } catch (PackageManager.NameNotFoundException e1) {
		    	e.printStackTrace();
		    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
		    	startActivity(intent);
			    System.out.println("未安装google map");
		    }
	    }
	}
	
	/**
	 * Asks the system installer to open the given APK; FLAG_ACTIVITY_NEW_TASK is required because
	 * the caller passes the application context, not an activity.
	 */
	public static void openFile(Context context, File myFile) {//使用系统自带软件打开apk安装文件
		Intent intent = new Intent();
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.setAction(Intent.ACTION_VIEW);
	    intent.setDataAndType(Uri.fromFile(myFile), "application/vnd.android.package-archive");
	    context.startActivity(intent);
	}
	
	/**
	 * Fills mtMeetAddr with the current target and a location joined longitude first, then
	 * latitude, which SaveAddrAndCreateTask reads back by index. In current-location mode without
	 * a fix, the location stays "0.0".
	 */
	private void setMeetAddrData(){
		String locationLatLng = "0.0";
		setTargetAddrData();
		if (isCurrentPoiSelected) {
			if (location != null){
				locationLatLng = MFormat.jointString(String.valueOf(location.getLongitude()), String.valueOf(location.getLatitude()));
			}
		} else {
			locationLatLng = MFormat.jointString(String.valueOf(lonList[mPosition]), String.valueOf(latList[mPosition]));	
		}
		mtMeetAddr.setPlace(targetPlace);
		mtMeetAddr.setAddress(targetAddress);
		mtMeetAddr.setLocation(locationLatLng);
	}
	
	/**
	 * Picks the source of targetPlace and targetAddress: the last fix in current-location mode,
	 * otherwise the list entry at mPosition.
	 */
	private void setTargetAddrData(){
		if (isCurrentPoiSelected){// 当前位置
			setTargetAddrFromSelfPosition();
		} else {// 搜索地址或我的地址
			setTargetAddrFromList();
		}
	}
	
	/**
	 * Armed by the first back press and cleared by a timer 4 seconds later.
	 */
	private boolean isExit = false;
	/**
	 * Back must be pressed twice within 4 seconds to quit: the first press shows a hint and arms
	 * isExit, and a second press in that window finishes the activity and ends the process. The
	 * method returns false for every key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isExit) {
				isExit = true;
				ToastUtil.mstToast(getApplicationContext(), this.getApplicationContext().getString(R.string.press_again_to_quit));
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
}
