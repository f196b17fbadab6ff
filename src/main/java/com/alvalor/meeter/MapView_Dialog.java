/*
 * Full-screen map dialog for one meet. It shows the user's own position and the meet destination,
 * and when location sharing is on it also shows the latest positions of the other members. It can
 * plan bus, driving or walking routes to the destination, hand off to external navigation apps,
 * dial a member, or push a vibration reminder to one. On creation the meet is read from the local
 * DAO, then a background task loads the host user and member lists before the views and avatar
 * strip are built. Location fixes feed the map and the self marker, while member refreshes go
 * through a download task that rewrites the local DB, rebuilds markers, and then either fits the
 * camera to everyone or focuses on one chosen member. Marker titles pack name, phone, ID and
 * update time, which render unpacks into the shared fields telString and targetID that the call
 * and vibration actions later read.
 */
package com.alvalor.meeter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.alvalor.meeter.data.MTMeet;
import com.alvalor.meeter.data.MTMeetDao;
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

import org.apache.http.util.TextUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own listener for clicks, location fixes, map load, the location source, marker
 * clicks, info windows and route results, so every callback shares the fields declared below.
 */
public class MapView_Dialog extends DialogFragment implements View.OnClickListener,
		AMapLocationListener, AMap.OnMapLoadedListener, LocationSource,
		AMap.OnMarkerClickListener, AMap.InfoWindowAdapter, RouteSearch.OnRouteSearchListener {

	/**
	 * Sink supplied by the map in activate and cleared in deactivate; fixes are forwarded to it
	 * only while it is non-null.
	 */
	private LocationSource.OnLocationChangedListener mListener;
	private MapView mapView;
	private AMap aMap;
	private AMapLocationClient mlocationClient;
	private AMapLocationClientOption mLocationOption;

	/**
	 * Last successful fix. It is static, so it is shared by every instance and outlives a single
	 * opening until clearMemory nulls it. Route search and Google navigation refuse to run while
	 * it is null.
	 */
	private static AMapLocation location = null;
	/**
	 * Same destination as terminalLatLng, in the search-service point type that route queries
	 * need.
	 */
	private LatLonPoint terminalLatLngPoint;
	/**
	 * Seeded from preferences in onCreate, then replaced on every successful fix; zero coordinates
	 * are treated as unknown by onMapLoaded and setMarkerBounds.
	 */
	private LatLng selfLatLng;
	private LatLng terminalLatLng;
	private Marker selfMarker;
	private Marker terminalMarker;
	private ArrayList<Marker> memberMarkers;
	/**
	 * meetID and hostID are static because the static buildPushObject_android_and_ios reads them
	 * to fill the push extras.
	 */
	private static int meetID;
	private static int hostID;
	/**
	 * Phone number of the member whose info window or reminder dialog was shown last; written by
	 * render and by the download task, read by callSomeone and the dial confirmation.
	 */
	private String telString;
	/**
	 * Locally stored meet record; dynamicEventData holds its changing part (member list, member
	 * status, status), and DownloadPositionTask rewrites both.
	 */
	private MTMeet eventData;
	private MTMeet dynamicEventData;
	private ImageButton walkBtn;
	private ImageButton busBtn;
	private ImageButton taxiBtn;
	private ImageButton mapsBtn;
	private TextView routeDetails;
	
	/**
	 * Parallel lists: the status at index i belongs to the member ID at index i.
	 */
	private ArrayList<Integer> memberIDList;
	private ArrayList<Integer> memberStatusList;
	/**
	 * IDs of members whose status is greater than zero, with the host removed; only these members
	 * get map markers.
	 */
	private ArrayList<Integer> exclusiveMemberIDList;
	/**
	 * Dynamic user records in memberIDList order; the avatar strip is built from this list, and
	 * the download task swaps in its fresh records.
	 */
	private ArrayList<MTUser> memberUserList;
	/**
	 * Freshly downloaded records of the members in exclusiveMemberIDList, used to rebuild the
	 * member markers.
	 */
	private ArrayList<MTUser> exclusiveDynamicUserList;
	/**
	 * IDs of exclusive members whose sharing flag was not "Y" in the last download; read by
	 * shareCloseRunnable.
	 */
	private ArrayList<Integer> shareCloseList;
	/**
	 * 0 means "refresh everyone and fit the camera"; a positive value is a member chosen from the
	 * strip or an info window, and it also serves as the push alias for a vibration.
	 */
	private int targetID;

	private RelativeLayout progressBarView;
	private RelativeLayout routeSelectionView;
	
	private BusRouteOverlay busRouteOverlay;
	private DrivingRouteOverlay drivingRouteOverlay;
	private WalkRouteOverlay walkRouteOverlay;
	private RouteSearch routeSearch;
	
	private Dialog mapsDialog;
	private Dialog vibrationDialog;
	private Dialog callDialog;
	private Dialog vrDialog;
	private Dialog fullReminderDialog;
	private LinearLayout memberListHolder;
	private ImageButton callBtn;
	private ImageButton routeBtn;
	private EditText reminderMessage;
	private ImageButton vibrationBtn;
	private ImageButton closeBtn;
	
	/**
	 * Kept across onCreateView calls so the map view is inflated and created only once.
	 */
	private View rootView;
	private RoundImageView memberImageView;
	private RoundImageView tempMemberView;
	/**
	 * Screen width in pixels, set in loadMainData; together with deviceDensity from onStart it
	 * sizes the avatar cells.
	 */
	private int width;
	private float deviceDensity;
	private String hostName;
	private MTUser hostUser = new MTUser();
	private MTUser hostDynamicUser = new MTUser();
	private String friendMessage;
	private ImageButton refreshAll;
	private ImageButton selfRefresh;
	/**
	 * Scratch field written by BitmapWorkerTask before it returns the bitmap.
	 */
	private Bitmap tempProfileBitmap = null;
	/**
	 * Counter reset to 0 in onCreate and onResume. The first fix with sharing on fits the camera
	 * while it is 0 and bumps it. The download task shows the closed-sharing toast while it is
	 * below 2 and bumps it. The delayed shareCloseRunnable shows that toast only once it has
	 * reached 2.
	 */
	private int initBounds;
	/**
	 * Positions of the members that got markers in the last rebuild; setMarkerBounds includes
	 * them.
	 */
	private ArrayList<LatLng> memberLatLngList = new ArrayList<LatLng>();
	private MTUserDao mtUserDao;
	private MTMeetDao mtMeetDao;
	/**
	 * Main-thread handler for posted toasts and delayed runnables; clearRunnable empties its whole
	 * queue.
	 */
	private final MeeterHandler mtHandler = new MeeterHandler(this);
	/**
	 * True only when the host's dynamic record has share flag "Y"; member markers, refreshes and
	 * avatar taps depend on it.
	 */
	private boolean shareLocation = false;
	/**
	 * Set before a download so that its onPostExecute closes any open info windows afterwards,
	 * then reset there.
	 */
	private boolean shouldHideWindow = false;
	/**
	 * True while a download is in flight. Refresh-all and avatar taps start nothing while it is
	 * set, and both outcomes of onPostExecute clear it.
	 */
	private boolean markerAreUpdated = false;

	/**
	 * The meet ID travels in the arguments bundle under "getMeetID" so onCreate can read it,
	 * including after the framework recreates the fragment.
	 */
	public static MapView_Dialog getInstance(Integer getMeetID) {
		MapView_Dialog mapFragment = new MapView_Dialog();
		Bundle args = new Bundle();
		args.putInt("getMeetID", getMeetID);
		mapFragment.setArguments(args);
		return mapFragment;
	}

	@Override
	public void onStart() {
		super.onStart();
		getActivity().getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.rgb(50, 50, 50)));
		deviceDensity = getActivity().getApplicationContext().getResources()
				.getDisplayMetrics().density;
		getDialog().getWindow().setLayout(MUtils.getScreenWidth(getActivity()),
				MUtils.getScreenHeight(getActivity()));
		getDialog().getWindow().setGravity(Gravity.CENTER);
		getDialog().getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Loads the cached own position and the meet from the local DB on the main thread, then
		// leaves the host and member loading to DataAndViewTask.
		super.onCreate(savedInstanceState);
		initBounds = 0;
		SharedPreferences prefs = getActivity().getApplicationContext()
				.getSharedPreferences("MEETER",
						Context.MODE_PRIVATE);
		// Coordinates are stored as strings, and the "0.0" default stands for "never saved", so
		// both must differ from it before a LatLng is built. For example, "31.2" and "121.5" give
		// a starting point that the camera can use before the first fix.
		if (!prefs.getString("selfLat", "0.0").equals("0.0") && !prefs.getString("selfLon", "0.0").equals("0.0")) {
			selfLatLng = new LatLng(Double.valueOf(prefs.getString("selfLat", "0.0")), Double.valueOf(prefs.getString("selfLon", "0.0")));
		}
		mtMeetDao = new MTMeetDao(getActivity().getApplicationContext());
		mtUserDao = new MTUserDao(getActivity().getApplicationContext());
		meetID = getArguments().getInt("getMeetID");
		eventData = new MTMeet();
		dynamicEventData = new MTMeet();
		eventData = mtMeetDao.findMeet(meetID);
		dynamicEventData = mtMeetDao.findMeetDynamicData(meetID);
		// Runs loadMainData in the background, then builds the buttons and the avatar strip on the
		// main thread.
		DataAndViewTask dataAndViewTask = new DataAndViewTask();
		dataAndViewTask.execute();
	}

	private void loadMainData() {
		// Runs on DataAndViewTask's background thread. The user ID found for key 0 is taken as the
		// host, whose record decides the display name and whether sharing is on.
		hostID = mtUserDao
				.searchDBForUserID(0);
		hostUser = mtUserDao.findUserData(hostID);
		hostDynamicUser = mtUserDao.findUserDynamicData(hostID);
		// The display name falls back from nickname to user name to the generic friend string.
		// Null, empty and the literal text "null" all count as missing.
		hostName = getActivity().getApplicationContext().getString(
				R.string.friend);
		if (hostUser.getNickName() != null
				&& !TextUtils.isEmpty(hostUser.getNickName())
				&& !hostUser.getNickName().equals("null")) {
			hostName = hostUser.getNickName();
		} else if (hostUser.getUserName() != null
				&& !TextUtils.isEmpty(hostUser.getUserName())
				&& !hostUser.getUserName().equals("null")) {
			hostName = hostUser.getUserName();
		}
		// With no share flag at all, shareLocation keeps its false default and no toast is shown.
		if (hostDynamicUser.getShareLoc() != null) {
			if (hostDynamicUser.getShareLoc().equals("Y")) {
				shareLocation = true;
			} else {
				shareLocation = false;
				// The toast is posted through the handler because this method runs off the main
				// thread.
				mtHandler.post(new Runnable() {
					public void run() {
						ToastUtil.mtToast(getActivity().getApplicationContext(),
								getString(R.string.share_loc_closed_alert));
					}
				});
			}
		}
		width = MUtils.getScreenWidth(getActivity());
		loadEventData();
	}

	/**
	 * 二级数据，用户ui界面数据初始化，包括终点数据初始化、活动成员数据初始化
	 */
	private void loadEventData() {
		// LatLonSplit puts longitude at index 0 and latitude at index 1, and LatLng takes latitude
		// first, hence the swapped order below.
		String terminalLon = MFormat.LatLonSplit(eventData.getLocation())[0];
		String terminalLat = MFormat.LatLonSplit(eventData.getLocation())[1];
		terminalLatLng = new LatLng(Double.parseDouble(terminalLat),
				Double.parseDouble(terminalLon));
		terminalLatLngPoint = new LatLonPoint(Double.parseDouble(terminalLat),
				Double.parseDouble(terminalLon));
		memberMarkers = new ArrayList<Marker>();
		memberIDList = new ArrayList<Integer>();
		exclusiveMemberIDList = new ArrayList<Integer>();
		memberUserList = new ArrayList<MTUser>();
		exclusiveDynamicUserList = new ArrayList<MTUser>();
		// Both null and the literal "null" mean no member list; the lists then stay empty, so no
		// markers or avatars appear.
		if (dynamicEventData.getMemberList() != null
				&& !dynamicEventData.getMemberList().equals("null")) {
			memberIDList = MFormat.StringConvertToIntegerList(dynamicEventData
					.getMemberList());
			memberStatusList = MFormat.getOriginIntegerList(dynamicEventData
					.getMemberStatus());
			int statusSize = memberIDList.size();
			// The loop is bounded by memberIDList, so memberStatusList needs at least as many
			// entries. For example, IDs [5,7,9] with statuses [1,0,2] give exclusive IDs [5,9],
			// from which the host is then removed.
			for (int i = 0; i < statusSize; i++) {
				if (memberStatusList.get(i) > 0) {
					exclusiveMemberIDList.add(memberIDList.get(i));
				}
				memberUserList.add(mtUserDao
						.findUserDynamicData(memberIDList.get(i)));
			}
			exclusiveMemberIDList = MFormat.removeIDFromIntegerList(
					exclusiveMemberIDList, hostID);
			// Clears memberUserList and refills it, so it ends with exactly one record per member
			// ID.
			getAllMemberData();
		}
	}

	/**
	 * Rebuilds memberUserList from the local DB, one dynamic record per ID, in memberIDList order.
	 */
	private void getAllMemberData() {
		memberUserList.clear();
		int statusSize = memberIDList.size();
		for (int i = 0; i < statusSize; i++) {
			memberUserList.add(mtUserDao
					.findUserDynamicData(memberIDList.get(i)));
		}
	}

	/**
	 * Appends every member with a positive status to exclusiveMemberIDList, then removes the host.
	 * The download task calls it after reloading the ID and status lists from the server.
	 */
	private void getExclusiveMemberList() {
		int statusSize = memberIDList.size();
		for (int i = 0; i < statusSize; i++) {
			if (memberStatusList.get(i) > 0) {
				exclusiveMemberIDList.add(memberIDList.get(i));
			}
		}
		exclusiveMemberIDList = MFormat.removeIDFromIntegerList(
				exclusiveMemberIDList, hostID);
	}

	/**
	 * 用于专项处理进入主界面的方单页面UI界面。
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The title feature must be requested before the content view is set.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// On the first call the layout is inflated, and the map view gets its onCreate and
		// onResume forwarded, because a MapView's lifecycle has to be driven by its host.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.map_view, container, false);
			getDialog().getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			mapView = (MapView) rootView.findViewById(R.id.map);
			mapView.onCreate(savedInstanceState);
			mapView.onResume();
			initMapView();
		} else {
			// A view can have only one parent, so the cached root is detached from its previous
			// container before it is returned again.
			if (rootView.getParent() != null) {
				((ViewGroup) rootView.getParent()).removeView(rootView);
			}
		}
		return rootView;
	}

	/**
	 * 初始化主界面View
	 */
	private void initBasicView() {
		// Called from DataAndViewTask.onPostExecute once rootView exists. It binds every fixed
		// button to onClick and adds markers only when the host shares location.
		closeBtn = (ImageButton) rootView.findViewById(R.id.close);
		closeBtn.setOnClickListener(this);
		refreshAll = (ImageButton) rootView.findViewById(R.id.refreshAll);
		selfRefresh = (ImageButton) rootView.findViewById(R.id.selfRefresh);
		selfRefresh.setOnClickListener(this);
		refreshAll.setOnClickListener(this);
		progressBarView = (RelativeLayout) rootView.findViewById(R.id.progressBarView);
		routeSelectionView = (RelativeLayout) rootView.findViewById( R.id.routeSelectionView);
		routeDetails = (TextView) rootView.findViewById(R.id.routeDetails);
		walkBtn = (ImageButton) rootView.findViewById(R.id.walkBtn);
		busBtn = (ImageButton) rootView.findViewById(R.id.busBtn);
		taxiBtn = (ImageButton) rootView.findViewById(R.id.taxiBtn);
		mapsBtn = (ImageButton) rootView.findViewById(R.id.mapsBtn);
		walkBtn.setOnClickListener(this);
		busBtn.setOnClickListener(this);
		taxiBtn.setOnClickListener(this);
		mapsBtn.setOnClickListener(this);
		memberListHolder = (LinearLayout) rootView.findViewById(R.id.memberList);
		
		if(shareLocation){
			addAllMarkers();
		}
	}

	/**
	 * 初始化定位与地图
	 */
	private void initMapView() {
		// initLocation runs first so the client exists. The remaining setup runs once per AMap
		// instance, because aMap is null only before the first pass.
		initLocation();
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
			// Jumps to the cached position at zoom 18 so the map does not open on its default view
			// while waiting for a fix.
			if (selfLatLng != null) {
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(selfLatLng,
						18.0F));
			}
			aMap.setOnMapLoadedListener(this);
			setLocationStyle();
			aMap.setInfoWindowAdapter(this);
			aMap.setOnMarkerClickListener(this);
			routeSearch = new RouteSearch(getActivity());
			routeSearch.setRouteSearchListener(this);
		}
	}

	@Override
	public void onMapLoaded() {
		// Once the map has loaded, the pulsing self marker is drawn at the cached position, unless
		// either coordinate is zero.
		if (selfLatLng != null && selfLatLng.latitude != 0.0
				&& selfLatLng.longitude != 0.0) {
			addSelfMarker(selfLatLng);
		}
	}

	/**
	 * 设置AMap
	 */
	private void setUpMap() {
		// Registering this class as the location source makes the map call activate, which starts
		// the client. onResume and both refresh actions call this again to re-register.
		aMap.getUiSettings().setMyLocationButtonEnabled(false);
		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.getUiSettings().setScaleControlsEnabled(false);
		// 设置定位监听
		aMap.setLocationSource(this);
		// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		aMap.setMyLocationEnabled(true);
	}

	/**
	 * 修改系统定位位置图标
	 */
	private void setLocationStyle() {
		// Replaces the built-in location icon, using a light blue stroke and fill with alphas of
		// 70 and 20 out of 255.
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.self_position_e));
		myLocationStyle.strokeColor(Color.argb(70, 39, 181, 255));
		myLocationStyle.radiusFillColor(Color.argb(20, 39, 181, 255));
		myLocationStyle.strokeWidth(1.0f);
		aMap.setMyLocationStyle(myLocationStyle);
	}

	/**
	 * 定位成功后回调函数
	 */
	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// A fix is handled only while the map's listener is active; error code 0 marks a
		// successful fix. Every success redraws the self marker, and the first success after
		// create or resume also fits the camera when sharing is on.
		if (mListener != null && aLocation != null) {
			if (aLocation != null && aLocation.getErrorCode() == 0) {
				mListener.onLocationChanged(aLocation);// 显示系统小蓝点
				location = aLocation;
				selfLatLng = new LatLng(aLocation.getLatitude(),
						aLocation.getLongitude());
				if (aMap != null) {
					addSelfMarker(selfLatLng);
				}
				if (shareLocation && initBounds == 0) {
					setMarkerBounds();
					initBounds++;
				}
			} else {
				// Failed fixes are only logged, so location and selfLatLng keep their previous
				// values.
				Log.e("AmapErr", "Location ERR:"
						+ aLocation.getErrorCode());
			}
		}
	}

	/**
	 * 更新个人地图位置
	 */
	private void addSelfMarker(LatLng selfLatLng) {
		// The previous marker is destroyed so that only one self marker exists. The nine frames
		// run 0 up to 4 and back down to 0, so the animation rises and falls; period sets how fast
		// it steps through them.
		if (selfMarker != null) {
			selfMarker.destroy();
		}
		ArrayList<BitmapDescriptor> flashIcons = new ArrayList<BitmapDescriptor>();
		flashIcons.add(BitmapDescriptorFactory
				.fromResource(R.drawable.self_position0));
		flashIcons.add(BitmapDescriptorFactory
				.fromResource(R.drawable.self_position1));
		flashIcons.add(BitmapDescriptorFactory
				.fromResource(R.drawable.self_position2));
		flashIcons.add(BitmapDescriptorFactory
				.fromResource(R.drawable.self_position3));
		flashIcons.add(BitmapDescriptorFactory
				.fromResource(R.drawable.self_position4));
		flashIcons.add(BitmapDescriptorFactory
				.fromResource(R.drawable.self_position3));
		flashIcons.add(BitmapDescriptorFactory
				.fromResource(R.drawable.self_position2));
		flashIcons.add(BitmapDescriptorFactory
				.fromResource(R.drawable.self_position1));
		flashIcons.add(BitmapDescriptorFactory
				.fromResource(R.drawable.self_position0));
		selfMarker = aMap.addMarker(new MarkerOptions().position(selfLatLng)
				.anchor(0.5f, 0.5f).icons(flashIcons).period(16));
	}

	private void addAllMarkers() {
		// The destination title joins the place, the placeholder "no Tel needed" in the phone slot
		// and the meet ID, so render splits it the same way as member titles. The member download
		// starts only when there are exclusive members.
		String terminalTitle = MFormat.jointString(eventData.getPlace(),
				"no Tel needed");
		terminalTitle = MFormat.jointString(terminalTitle,
				String.valueOf(meetID));
		terminalMarker = aMap.addMarker(new MarkerOptions()
				.position(terminalLatLng)
				.title(terminalTitle)
				.snippet(eventData.getAddress())
				.draggable(false)
				.icon(BitmapDescriptorFactory.fromBitmap(DBBitmapUtility
						.getMarkerWithText("T",
								R.color.MRED, R.drawable.btn_terminal,
								getActivity()))));
		if (exclusiveMemberIDList.size() > 0) {
			setDynamicUserPosition();
		}
	}

	/**
	 * 重新设定地图bound
	 */
	public void setMarkerBounds() {
		// Only points with both coordinates non-zero are included. The camera is fitted with 14
		// pixels of padding and then zoomed out one level for extra margin.
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		if (selfLatLng != null && selfLatLng.latitude != 0.0&&selfLatLng.longitude!=0.0) {
			bounds.include(selfLatLng);
		}
		if (terminalLatLng != null && terminalLatLng.latitude != 0.0&&terminalLatLng.longitude!=0.0) {
			bounds.include(terminalLatLng);
		}
		int mSize = memberLatLngList.size();
		if (mSize > 0) {
			for (int i = 0; i < mSize; i++) {
				if (memberLatLngList.get(i) != null && memberLatLngList.get(i).latitude != 0.0&&memberLatLngList.get(i).longitude!=0.0) {
					bounds.include(memberLatLngList.get(i));
				}
			}
		}
		if (bounds != null) {
			aMap.moveCamera(CameraUpdateFactory
					.newLatLngBounds(bounds.build(), 14));
			aMap.moveCamera(CameraUpdateFactory.zoomOut());
		}
	}

	/**
	 * 初始化定位
	 */
	private void initLocation() {
		// The client is created only when none exists, so repeated calls from initMapView and
		// activate do not start a second one; deactivate nulls it so the next activate builds a
		// fresh one. High-accuracy mode with an interval of 30000 ms asks for a fix every 30
		// seconds.
		if (mlocationClient == null) {
			mlocationClient = new AMapLocationClient(getActivity()
					.getApplicationContext());
			mLocationOption = new AMapLocationClientOption();
			// 设置定位监听
			mlocationClient.setLocationListener(this);
			// 设置为高精度定位模式
			mLocationOption
					.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			mLocationOption
					.setInterval(30000L);
			mlocationClient.setLocationOption(mLocationOption);
			mlocationClient.startLocation();
		}
	}

	/**
	 * 调整地图缩放比例
	 */
	private void initZoom() {
		// Raises the zoom to at least 14 and keeps anything higher: a zoom of 10 becomes 14, while
		// 16 stays 16.
		float newZoom = aMap.getCameraPosition().zoom;
		if (newZoom < 14.0F) {
			newZoom = 14.0F;
		}
		aMap.moveCamera(CameraUpdateFactory.zoomTo(newZoom));
	}

	/**
	 * 激活定位
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		// The map calls this when its location layer is enabled. It stores the listener, makes
		// sure the client is running, and clamps the zoom.
		mListener = listener;
		initLocation();
		initZoom();
		Log.e("AmapErr",
				"Mapview_Dialog Location ERR activate:" + listener);
	}

	@Override
	public void deactivate() {
		// Stops and destroys the client and nulls it, so a later initLocation creates a new one.
		mListener = null;
		if (mlocationClient != null) {
			mlocationClient.stopLocation();
			mlocationClient.onDestroy();
		}
		mlocationClient = null;
	}

	/**
	 * 方法必须重写
	 */
	@Override
	public void onResume() {
		// initBounds is reset so the next fix with sharing on fits the camera again. setUpMap
		// re-registers the location source, which restarts the client that onPause stopped.
		initBounds = 0;
		mapView.onResume();
		if (aMap != null) {
			setUpMap();
		} else {
			initMapView();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		// deactivate stops location updates while the dialog is not in the foreground.
		mapView.onPause();
		deactivate();
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The map view keeps its own state inside the same bundle.
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		// Location stops at once, but the heavy cleanup is deferred by 500 ms through the handler.
		deactivate();
		mtHandler.postDelayed(clearRunnable,
				500L);
		super.onDestroy();
	}

	/**
	 * 地图清理
	 */
	private final Runnable clearRunnable = new Runnable() {
		public void run() {
			clearMemory();
			mtHandler.removeCallbacksAndMessages(null);
		}
	};

	/**
	 * Removes route overlays and markers, clears the map and views, and dismisses the small
	 * dialogs. It also nulls the static location so the next instance does not see this fix. The
	 * route listener is detached before routeSearch is nulled.
	 */
	private void clearMemory() {
		clearOverLay();
		routeSearch.setRouteSearchListener(null);
		mListener = null;
		location = null;
		routeSearch = null;
		MUtils.clearMarker(selfMarker);
		MUtils.clearMarker(terminalMarker);
		MUtils.clearMarkers(memberMarkers);
		MUtils.clearFullAMap(aMap);
		MUtils.clearMapView(mapView);
		MUtils.clearRelativeLayout(progressBarView);
		MUtils.clearRelativeLayout(routeSelectionView);
		MUtils.clearLinearLayout(memberListHolder);
		MUtils.clearRoundImageView(memberImageView);
		MUtils.clearImageButton(closeBtn);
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
		MUtils.clearTextView(routeDetails);
		MUtils.dismissDialog(mapsDialog);
		MUtils.dismissDialog(vibrationDialog);
		MUtils.dismissDialog(callDialog);
		MUtils.dismissDialog(vrDialog);
		System.gc();
	}

	@Override
	public void onClick(View v) {
		// One dispatcher for the layout buttons, the info-window buttons and the small dialogs,
		// matched by view ID. The route type codes are 1 for bus, 2 for driving and 3 for walking.
		// The chosen mode gets its full-colour icon and the others get their "_g" variants.
		switch (v.getId()) {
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
		case R.id.selfRefresh:
			// Resetting targetID to 0 makes the download result fit the camera to everyone instead
			// of focusing on one member.
			targetID = 0;
			refreshSelfPosition();
			break;
		case R.id.refreshAll:
			targetID = 0;
			refreshAllPosition();
			break;
		case R.id.dismissBtn:
			mapsDialog.dismiss();
			break;
		case R.id.positiveBtn1:
			mapsDialog.dismiss();
			startAMapNavi(terminalMarker);
			break;
		case R.id.positiveBtn2:
			mapsDialog.dismiss();
			startGoogleMapNavi("d");
			break;
		case R.id.sendVibration:
			// Buttons in the reminder dialog close it before opening the vibration or call flow.
			fullReminderDialog.dismiss();
			sendVibration();
			break;
		case R.id.callMember:
			fullReminderDialog.dismiss();
			callSomeone();
			break;
		case R.id.etDDismissBtn:
			vibrationDialog.dismiss();
			break;
		case R.id.etDConfirmBtn:
			// The trimmed text is kept in friendMessage, which SendVibrationTask reads on its
			// background thread.
			friendMessage = reminderMessage.getText().toString().trim();
			vibrationDialog.dismiss();
			SendVibrationTask sTask = new SendVibrationTask();
			sTask.execute();
			break;
		case R.id.dismissReminder:
			fullReminderDialog.dismiss();
			break;
		case R.id.tDDismissBtn:
			callDialog.dismiss();
			break;
		case R.id.tDConfirmBtn:
			callDialog.dismiss();
			// ACTION_CALL places the call directly instead of opening the dialer, which requires
			// the CALL_PHONE permission.
			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telString));
			startActivity(callIntent);
			break;
		case R.id.close:
			// Before dismissing, result code 100 is handed to the target fragment's
			// onActivityResult, so whoever shows this dialog must set a target fragment.
			Intent intent = new Intent();
			intent.putExtra("", "");
			getTargetFragment().onActivityResult(getTargetRequestCode(),
					100, intent);
			dismiss();
			break;
		case R.id.routeBtn:
			// The route button in the destination's info window plans a driving route, just like
			// the taxi button.
			routeSearch(2);
			taxiBtn.setImageResource(R.drawable.btn_taxi);
			walkBtn.setImageResource(R.drawable.btn_walk_g);
			busBtn.setImageResource(R.drawable.btn_bus_g);
			mapsBtn.setImageResource(R.drawable.btn_maps_g);
			break;
		case R.id.vibrationBtn:
			sendVibration();
			break;
		case R.id.callBtn:
			callSomeone();
			break;
		default:
			break;
		}
	}

	private void callSomeone() {
		// The number comes from telString, set by render or the download task; the confirmation
		// dialog opens only when it passes isMobileNO.
		if (telString != null && DataClassResource.isMobileNO(telString)) {
			startToCall();
		} else {
			ToastUtil.mtToast(getActivity().getApplicationContext(),
					getString(R.string.invalid_tel));
		}
	}

	private void refreshSelfPosition() {
		// Blocks with a toast when both network and GPS are off, or when the network is off; GPS
		// being off alone does not block. The latest fix is preferred over the cached position.
		if (!LoginModel.isNetworkAvailable(getActivity()
				.getApplicationContext())
				&& !LoginModel.isOpenGPS(getActivity()
						.getApplicationContext())) {
			ToastUtil.msToast(getActivity().getApplicationContext(),
					R.string.no_access_network_gps);
		} else if (!LoginModel.isNetworkAvailable(getActivity()
				.getApplicationContext())) {
			ToastUtil.msToast(getActivity().getApplicationContext(),
					R.string.no_access_network);
		} else {
			setUpMap();
			if (location != null) {
				selfLatLng = new LatLng(location.getLatitude(),
						location.getLongitude());
			}
			if (selfLatLng != null) {
				float newZoom = aMap.getCameraPosition().zoom;
				if (newZoom < 18.0F) {
					newZoom = 18.0F;
				}
				// Camera goes to zoom 18 or higher, bearing 0 and tilt 30; route overlays and info
				// windows are then cleared.
				aMap.moveCamera(CameraUpdateFactory
						.newCameraPosition(new CameraPosition(selfLatLng, newZoom, 0, 30)));
				clearRouteOverLay();
				hideInfoWindow();
			} else {
				ToastUtil.show(getActivity().getApplicationContext(),
						R.string.no_access_current_location);
			}
		}
	}

	private void refreshAllPosition() {
		// Uses the same network checks as refreshSelfPosition. A download starts only if none is
		// in flight, and shareCloseRunnable is scheduled 6000 ms later to report members with
		// sharing closed.
		if (!LoginModel.isNetworkAvailable(getActivity()
				.getApplicationContext())
				&& !LoginModel.isOpenGPS(getActivity()
						.getApplicationContext())) {
			ToastUtil.msToast(getActivity().getApplicationContext(),
					R.string.no_access_network_gps);
		} else if (!LoginModel.isNetworkAvailable(getActivity()
				.getApplicationContext())) {
			ToastUtil.msToast(getActivity().getApplicationContext(),
					R.string.no_access_network);
		} else {
			setUpMap();
			if (shareLocation) {
				if (markerAreUpdated == false) {
					shouldHideWindow = true;
					markerAreUpdated = true;
					setDynamicUserPosition();
					mtHandler.postDelayed(shareCloseRunnable,
							6000L);
					clearRouteOverLay();
				}
			} else {
				ToastUtil.mtToast(getActivity().getApplicationContext(),
						getString(R.string.share_loc_closed_alert));
			}
		}
	}

	/**
	 * 成员头像列表的显示
	 */
	private void setMemberView() {
		// Rebuilds the avatar strip from memberUserList; when the list is empty, the old avatars
		// are left as they are.
		int memberSize = memberUserList.size();
		if (memberSize > 0) {
			memberListHolder.removeAllViews();
			for (int i = 0; i < memberSize; i++) {
				memberListHolder.addView(addFriendImage(i));
			}
		}
	}

	private View addFriendImage(int position) {
		// Each cell is (width − 20dp) / 5 wide, so five fit across the screen. For example, at
		// 1080 px and density 3 this gives (1080 − 60) / 5 = 204 px, and the 44dp avatar becomes
		// 132 px. The image is loaded asynchronously.
		LinearLayout imageLayout = new LinearLayout(getActivity()
				.getApplicationContext());
		imageLayout.setLayoutParams(new ViewGroup.LayoutParams((width - Math.round(20
				* deviceDensity)) / 5, ViewGroup.LayoutParams.MATCH_PARENT));
		imageLayout.setGravity(Gravity.CENTER);
		memberImageView = new RoundImageView(getActivity());
		memberImageView.setLayoutParams(new ViewGroup.LayoutParams((int) (44 * deviceDensity), (int) (44 * deviceDensity)));
		memberImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		BitmapWorkerTask task = new BitmapWorkerTask(memberImageView);
		task.execute(position);
		imageLayout.addView(memberImageView);
		final int pos = position;
		memberImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only having both network and GPS off blocks the tap.
				if (!LoginModel.isNetworkAvailable(getActivity()
						.getApplicationContext())
						&& !LoginModel.isOpenGPS(getActivity()
								.getApplicationContext())) {
					ToastUtil.msToast(getActivity().getApplicationContext(),
							R.string.no_access_network_gps);
				} else {
					if (shareLocation) {
						if (memberUserList.size() > 0) {
							if (markerAreUpdated == false) {
								// The position indexes memberUserList, the list the strip was
								// built from.
								targetID = memberUserList.get(pos).getUserId();
								shouldHideWindow = true;
								markerAreUpdated = true;
								setDynamicUserPosition();
							}
						}
					} else {
						ToastUtil.msToast(getActivity()
								.getApplicationContext(),
								R.string.share_loc_closed_alert);
					}
				}
				// When no download was started, info windows are hidden right away; otherwise the
				// download's onPostExecute hides them.
				if (!shouldHideWindow) {
					hideInfoWindow();
				}
				clearRouteOverLay();
			}
		});
		return imageLayout;
	}

	private void setDynamicUserPosition() {
		// Starts a new download on every call. Refresh-all and avatar taps guard with
		// markerAreUpdated; addAllMarkers does not.
		DownloadPositionTask dTask = new DownloadPositionTask();
		dTask.execute();
	}

	/**
	 * In the background it reloads the meet from the server and stores it, then fetches and stores
	 * each member's cloud position. On the main thread it rebuilds member markers and either
	 * focuses on targetID or fits the camera to everyone.
	 */
	class DownloadPositionTask extends AsyncTask<Void, Void, Integer> {
		private final ArrayList<MTUser> latestUsers = new ArrayList<MTUser>(); // handed to the main thread that reads it

		@Override
		protected Integer doInBackground(Void... params) {
			int result = 0;
			// These lists are emptied before the request, so after a failure they stay empty or
			// partly filled.
			exclusiveDynamicUserList.clear();
			memberIDList.clear();
			memberStatusList.clear();
			try {
				JSONObject returnObj = LoginModel.searchMeet(meetID);
				JSONArray dataArray = returnObj
						.getJSONArray("datas");
				// Only the first entry of "datas" is used.
				JSONObject meetReturnItem = dataArray.getJSONObject(0);
				ArrayList<Integer> pMembersList = new ArrayList<Integer>();
				// When MemberStatus is present, the server's ID and status lists replace the local
				// ones, its status is copied into both meet records, and both records are saved.
				if (meetReturnItem
						.getString("MemberStatus") != null) {
					String dynamicMS = meetReturnItem
							.getString("MemberStatus");
					memberStatusList = MFormat
							.getOriginIntegerList(dynamicMS);
					memberIDList = MFormat.StringConvertToIntegerList(meetReturnItem
							.getString("MemberList"));
					eventData.setStatus(meetReturnItem
							.getInt("Status"));
					dynamicEventData.setStatus(meetReturnItem
							.getInt("Status"));
					dynamicEventData.setMemberStatus(dynamicMS);
					dynamicEventData.setMemberList(meetReturnItem
							.getString("MemberList"));
					mtMeetDao.updateMeetDB(eventData);
					mtMeetDao.updateDynamicMeetDB(dynamicEventData);
				}
				// The exclusive list is recomputed from the new statuses before the per-member
				// fetch.
				getExclusiveMemberList();
				if (memberIDList.size() > 0) {
					int eSize = memberIDList.size();
					MTUser memberUser = new MTUser();
					MTUser memberDynamicUser = new MTUser();
					for (int i = 0; i < eSize; i++) {
						memberDynamicUser = mtUserDao
								.findUserDynamicData(memberIDList.get(i));
						JSONObject locationObj = LoginModel
								.loadMemberCloudData(memberIDList.get(i));
						JSONArray positionArray = locationObj
								.getJSONArray("datas");
						JSONObject positionReturnItem = positionArray
								.getJSONObject(0);
						// The cloud item is converted together with the status from the member's
						// local record, and the result is written back to the DB.
						memberUser = mtUserDao
								.prepareDynamicUserCloudDataToDB(
										positionReturnItem,
										memberDynamicUser.getStatus());
						mtUserDao.updateUserDynamicDB(memberUser);
						latestUsers.add(memberUser);
						if (exclusiveMemberIDList.contains(memberIDList.get(i))) {
							exclusiveDynamicUserList.add(memberUser);
						}
					}
					// Result is 1 when at least one member was processed, or when there are no
					// members at all. Any exception leaves it at 0 after printing the trace.
					if (latestUsers.size() > 0) {
						result = 1;
					}
				} else {
					result = 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 1) {
				// The avatar strip's source becomes the fresh records.
				memberUserList = latestUsers;
				if (exclusiveDynamicUserList.size() > 0) {
					// Old member markers and positions are dropped before the rebuild, but only
					// when there are exclusive members to redraw.
					MUtils.clearMarkers(memberMarkers);
					memberLatLngList.clear();
					shareCloseList = new ArrayList<Integer>();
					int dSize = exclusiveDynamicUserList.size();
					String text2Show = "";
					String abbre = "";
					for (int i = 0; i < dSize; i++) {
						// A marker needs three things: share flag "Y", currentMeet equal to this
						// meet ID, and a location that is not null, empty or "0.0, 0.0". Members
						// without "Y" go to shareCloseList; the others are skipped, and only the
						// location case is logged.
						if (exclusiveDynamicUserList.get(i)
										.getShareLoc() != null
								&& exclusiveDynamicUserList.get(i)
										.getShareLoc()
										.equals("Y")) {
							if (exclusiveDynamicUserList.get(i)
									.getCurrentMeet() != null
									&& exclusiveDynamicUserList.get(i)
											.getCurrentMeet()
											.equals(String.valueOf(meetID))) {
								if (exclusiveDynamicUserList.get(i)
										.getLocation() != null
										&& !exclusiveDynamicUserList.get(i)
												.getLocation()
												.equals("0.0, 0.0")
										&& !exclusiveDynamicUserList.get(i)
												.getLocation().equals("")) {
									LatLng memberLatLng = MFormat
											.getLatLng(exclusiveDynamicUserList
													.get(i).getLocation());
									memberLatLngList.add(memberLatLng);
									if (exclusiveDynamicUserList.get(i)
											.getNickName() != null
											&& !exclusiveDynamicUserList
													.get(i).getNickName()
													.equals("")) {
										// The marker letter is the first character of the
										// nickname.
										text2Show = exclusiveDynamicUserList
												.get(i).getNickName();
										abbre = exclusiveDynamicUserList
												.get(i).getNickName()
												.substring(0, 1);
									} else {
										text2Show = getActivity()
												.getApplicationContext()
												.getString(
														R.string.anonymous_member);
									}
									String tel = MainVIP_Activity
											.getTelString(
													exclusiveDynamicUserList
															.get(i),
													getActivity());
									String userID = String
											.valueOf(exclusiveDynamicUserList
													.get(i).getUserId());
									// The title is joined as name, phone and ID, plus the update
									// time when present; render and the focus loop below split it
									// back by position.
									String combineTitle = MFormat
											.jointString(MFormat.jointString(
													text2Show, tel), userID);
									if (exclusiveDynamicUserList.get(i)
											.getUpdateTime() != null) {
										combineTitle = MFormat
												.jointString(
														combineTitle,
														exclusiveDynamicUserList
																.get(i)
																.getUpdateTime());
									}
									String ontimeAddress;
									if (exclusiveDynamicUserList.get(i)
											.getAddress() != null
											&& !exclusiveDynamicUserList.get(i)
													.getAddress()
													.equals("")) {
										ontimeAddress = exclusiveDynamicUserList
												.get(i).getAddress();
									} else {
										ontimeAddress = getActivity()
												.getApplicationContext()
												.getResources()
												.getString(
														R.string.no_address_found);

									}
									memberMarkers
											.add(aMap.addMarker(new MarkerOptions()
													.position(memberLatLng)
													.title(combineTitle)
													.snippet(ontimeAddress)
													.draggable(false)
													.icon(BitmapDescriptorFactory
															.fromBitmap(DBBitmapUtility
																	.getMarkerWithText(
																			abbre,
																			R.color.MBBLUE,
																			R.drawable.btn_position,
																			getActivity())))));
								} else {
									System.out
											.println("mira 地图定位：用户ID："
													+ exclusiveDynamicUserList
															.get(i)
															.getUserId()
													+ "无法定位");
								}
							}
						} else {
							shareCloseList.add(exclusiveDynamicUserList.get(i)
									.getUserId());
						}
					}
					// Combined with the initBounds counter, this toast appears on at most two
					// downloads after each reset.
					if (shareCloseList.size() > 0 && initBounds < 2) {
						ToastUtil.msToast(getActivity().getApplicationContext(), R.string.positioning_some_closed);
						initBounds++;
					}
				}
			    if(shouldHideWindow){         
                     hideInfoWindow();
                     shouldHideWindow = false;
			    }
			    // Focus mode: the member's record is read back from the DB that was just updated.
			    if (targetID > 0) {
					MTUser selectedUser = new MTUser();
					selectedUser = mtUserDao
							.findUserDynamicData(targetID);
					StringBuffer un = new StringBuffer();
					if (selectedUser.getShareLoc() != null
							&& !selectedUser.getShareLoc().equals(
									"N")) {
						// A member counts as on the way when they are in this meet and their
						// currentProcess, parsed as an integer, is above 0.
						if (selectedUser.getCurrentMeet() != null
								&& selectedUser.getCurrentMeet().equals(
										String.valueOf(meetID))
								&& Integer.valueOf(selectedUser
										.getCurrentProcess()) > 0) {
							aMap.moveCamera(CameraUpdateFactory
									.newLatLngZoom(
											MFormat.getLatLng(selectedUser
													.getLocation()),
											18.0F));
							int size = memberMarkers.size();
							for (int i = 0; i < size; i++) {
								// The marker is matched on the ID slot of its title, and the first
								// match's info window is opened.
								if (String.valueOf(targetID).equals(MFormat.StringConvertToStringList(memberMarkers.get(i).getTitle()).get(2))) {
									memberMarkers.get(i).showInfoWindow();
									break;
								}
							}
						} else {
							// If the host picked themselves, only a toast is shown. For any other
							// member a reminder dialog offers vibration or a call, unless one is
							// already showing. The camera then returns to the user's own position.
							if (targetID == hostID) {
								un.append(getActivity()
										.getApplicationContext().getString(
												R.string.myself));
								un.append(getActivity()
										.getApplicationContext().getString(
												R.string.not_depart_yet));
								ToastUtil
										.mtToast(getActivity()
												.getApplicationContext(),
												un.toString());
							} else {
								un.append(getMemberName(selectedUser));
								un.append(getActivity()
										.getApplicationContext().getString(
												R.string.not_depart_yet));
								telString = MainVIP_Activity.getTelString(
										selectedUser, getActivity());
								if (fullReminderDialog == null
										|| !fullReminderDialog.isShowing()) {
									sendFullReminderDialog(un.toString());
								}
							}
							aMap.moveCamera(CameraUpdateFactory
									.newLatLngZoom(
											selfLatLng,
											18.0F));
						}
					} else {
						// Reached when the share flag is null or "N".
						un.append(getMemberName(selectedUser));
						un.append(getActivity()
								.getApplicationContext().getString(
										R.string.positioning_closed_to_share));
						telString = MainVIP_Activity
								.getTelString(selectedUser,
										getActivity());
						if (fullReminderDialog == null
								|| !fullReminderDialog
										.isShowing()) {
							sendFullReminderDialog(un
									.toString());
						}
						aMap.moveCamera(CameraUpdateFactory
								.newLatLngZoom(
										selfLatLng,
										18.0F));
					}
				} else {
					// With no target, the camera fits everyone and the avatars are rebuilt.
					setMarkerBounds();
					setMemberView();
				}
				markerAreUpdated = false;
			} else {
				System.out
						.println("mira 下载用户用户定位信息出现未知错误");
				markerAreUpdated = false;
			}
		}
	}

	
	/**
	 * Holds the avatar view weakly so a pending load does not keep a discarded view alive. It
	 * loads the member's profile photo by user ID off the main thread and turns it grey when the
	 * member's share flag is not "Y".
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
			tempProfileBitmap = DBBitmapUtility
					.getMProfileImageDisplayBitmap(
							getActivity().getApplicationContext(),
							DBBitmapUtility.profilePhotoName(String
									.valueOf(memberUserList.get(position)
											.getUserId())));
			if (memberUserList.get(position).getShareLoc() == null
					|| !memberUserList.get(position).getShareLoc()
							.equals("Y")) {
				tempProfileBitmap = MFormat.toGrayScaleBitmap(
						getActivity().getApplicationContext(),
						tempProfileBitmap);
			}
			return tempProfileBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// The bitmap is set only if the view still exists and the bitmap is non-null;
			// otherwise the view keeps its current image.
			if (imageViewReference != null && bitmap != null) {
				tempMemberView = imageViewReference.get();
				if (tempMemberView != null) {
					tempMemberView.setImageBitmap(bitmap);
				}
			}
		}
	}

	/**
	 * Shows the closed-sharing toast only once initBounds has reached 2, which is when the
	 * download task stops showing it itself.
	 */
	private Runnable shareCloseRunnable = new Runnable() {
		@Override
		public void run() {
			if (shareCloseList != null && shareCloseList.size() > 0
					&& initBounds >= 2) {
				ToastUtil.msToast(getActivity()
						.getApplicationContext(),
						R.string.positioning_some_closed);
			}
		}
	};

	/**
	 * 清除路线规划覆盖物并隐藏路线详情
	 */
	private void clearRouteOverLay() {
		// Removes route overlays and hides the route details panel.
		clearOverLay();
		routeSelectionView.setVisibility(View.GONE);
	}

	private void clearOverLay() {
		// Each overlay is removed only if it has been created; the fields keep their references
		// afterwards.
		if (busRouteOverlay != null) {
			busRouteOverlay.removeFromMap();
		}
		if (drivingRouteOverlay != null) {
			drivingRouteOverlay.removeFromMap();
		}
		if (walkRouteOverlay != null) {
			walkRouteOverlay.removeFromMap();
		}
	}

	/**
	 * 自定义infowindow窗口
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		if (aMap != null) {
			marker.showInfoWindow();
		}
		// Returning false lets the map's default marker-click handling run as well.
		return false;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// Both adapter callbacks build a new info-window view and fill it through render.
		View infoWindow = getActivity().getLayoutInflater().inflate(
				R.layout.marker_info_window, null);
		render(marker, infoWindow);
		return infoWindow;
	}

	@Override
	public View getInfoContents(Marker marker) {
		View infoWindow = getActivity().getLayoutInflater().inflate(
				R.layout.marker_info_window, null);
		render(marker, infoWindow);
		return infoWindow;
	}

	public void render(Marker marker, View view) {
		// Beyond filling the view, this animates the camera to the marker at zoom 18 or more,
		// clears routes, rebinds the vibration, route and call fields to this view's buttons, and
		// sets telString and targetID from the title. The destination shows only the route button;
		// members show vibration and call.
		float newZoom = aMap.getCameraPosition().zoom;
		if (newZoom < 18.0F) {
			newZoom = 18.0F;
		}
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude), newZoom));
					
		clearRouteOverLay();

		LinearLayout vibrationBtnView = (LinearLayout) view.findViewById(R.id.vibrationBtnView);
		vibrationBtn = (ImageButton) view.findViewById(R.id.vibrationBtn);
		vibrationBtn.setOnClickListener(this);
		LinearLayout routeBtnView = (LinearLayout) view.findViewById(R.id.routeBtnView);
		routeBtn = (ImageButton) view.findViewById(R.id.routeBtn);
		routeBtn.setOnClickListener(this);
		LinearLayout callBtnView = (LinearLayout) view.findViewById(R.id.callBtnView);
		callBtn = (ImageButton) view.findViewById(R.id.callBtn);
		callBtn.setOnClickListener(this);

		String title = marker.getTitle();
		TextView targetTitle = (TextView) view.findViewById(R.id.targetTitle);
		TextView targetUpdateTime = (TextView) view.findViewById(R.id.targetUpdateTime);
		if (marker.equals(terminalMarker)) {
			vibrationBtnView.setVisibility(View.GONE);
			callBtnView.setVisibility(View.GONE);
		} else {
			routeBtnView.setVisibility(View.GONE);
		}
		if (title != null) {
			// Split positions: 0 is the name, 1 the phone, 2 the ID, and 3 an optional update
			// time. The ID slot must parse as an integer; for the destination it holds the meet ID
			// and the phone slot holds the placeholder.
			ArrayList<String> combineInfo = new ArrayList<String>();
			combineInfo = MFormat.StringConvertToStringList(title);
			targetTitle.setText(combineInfo.get(0));
			telString = combineInfo.get(1);
			targetID = Integer.valueOf(combineInfo.get(2));
			long currentT = System.currentTimeMillis();
			if (combineInfo.size() > 3) {
				try {
					// The update time is parsed with gdformatter and shown relative to the current
					// time; a parse failure leaves the field blank.
					long updateT = MDate.gdformatter.parse(combineInfo.get(3))
							.getTime();
					targetUpdateTime.setText(MDate.isSameMTime(getActivity(),
							MDate.getMStringDate(currentT),
							MDate.getMStringDate(updateT)));
				} catch (ParseException e1) {
					e1.printStackTrace();
					targetUpdateTime.setText("");
				}
			} else {
				targetUpdateTime.setText("");
			}
		} else {
			targetTitle.setText("");
			targetUpdateTime.setText("");
		}
		TextView targetAddr = (TextView) view.findViewById(R.id.targetAddr);
		// The snippet carries the address; when it is missing, the cannot-get-position text is
		// shown instead.
		if (marker.getSnippet() != null) {
			targetAddr.setText(marker.getSnippet());
		} else {
			targetAddr.setText(getActivity().getApplicationContext()
					.getString(R.string.cannot_get_position));
		}
	}

	private void hideInfoWindow() {
		// Closes info windows on every marker currently on screen, then closes the destination
		// marker's window separately.
		if (aMap.getMapScreenMarkers() != null
				&& aMap.getMapScreenMarkers().size() > 0) {
			int markerSize = aMap.getMapScreenMarkers().size();
			for (int i = 0; i < markerSize; i++) {
				aMap.getMapScreenMarkers().get(i).hideInfoWindow();
			}
		}
		if (terminalMarker != null) {
			terminalMarker.hideInfoWindow();
		}
	}

	/**
	 * 开始路径搜索
	 */
	private void routeSearch(int routeType) {
		// Needs a fix with non-zero coordinates. When the fix's address equals the meet address, a
		// too-close toast is shown instead. Old overlays are removed before the new search, whose
		// result arrives in the matching on…RouteSearched callback.
		hideInfoWindow();
		String strEnd = eventData.getAddress();
		if (location != null && location.getLatitude() != 0
				&& location.getLongitude() != 0) {
			String strStart = location.getAddress();

			if (strStart != null && strStart.equals(strEnd)) {
				ToastUtil.msToast(getActivity().getApplicationContext(),
						R.string.positioning_too_close);
			} else {
				clearOverLay();
				searchRouteResult(new LatLonPoint(location.getLatitude(),
						location.getLongitude()), terminalLatLngPoint,
						routeType);
			}
		} else {
			ToastUtil.msToast(getActivity().getApplicationContext(),
					R.string.positioning_network_error);
		}
	}

	public void searchRouteResult(LatLonPoint startPoint,
			LatLonPoint endPoint, int routeType) {
		// The progress bar and details panel are shown here, and each callback hides the progress
		// bar again. The fix's city is used only by the bus query and stays empty when unknown;
		// any routeType other than 1 to 3 shows the panels but queries nothing.
		progressBarView.setVisibility(View.VISIBLE);
		routeSelectionView.setVisibility(View.VISIBLE);

		final RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(
				startPoint, endPoint);
		String city = "";
		if (location.getCity() != null) {
			city = location.getCity();
		}
		
		if (routeType == 1) {// 公交路径规划
			RouteSearch.BusRouteQuery query = new RouteSearch.BusRouteQuery(
					fromAndTo, RouteSearch.BusDefault, city,
					1);
			routeSearch.calculateBusRouteAsyn(query);
		} else if (routeType == 2) {// 驾车路径规划
			RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(
					fromAndTo, RouteSearch.DrivingDefault, null, null, "");
			routeSearch.calculateDriveRouteAsyn(query);
		} else if (routeType == 3) {// 步行路径规划
			RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(
					fromAndTo, RouteSearch.WalkDefault);
			routeSearch.calculateWalkRouteAsyn(query);
		}
	}

	@Override
	public void onBusRouteSearched(BusRouteResult result, int rCode) {
		progressBarView.setVisibility(View.GONE);
		if (rCode == 0) {
			if (result != null && result.getPaths() != null
					&& result.getPaths().size() > 0) {
				BusRouteResult busRouteResult = result;
				BusPath busPath = busRouteResult.getPaths().get(0);
				busRouteOverlay = new BusRouteOverlay(getActivity()
						.getApplicationContext(), aMap, busPath, result
						.getStartPos(), result.getTargetPos());
				// removeFromMap before addToMap clears anything this overlay has drawn, and
				// zoomToSpan fits the camera to the route.
				busRouteOverlay.removeFromMap();
				busRouteOverlay.addToMap();
				busRouteOverlay.zoomToSpan();
				int busStopsCounter = 0;
				String departureStation = "";
				String arrivalStation = "";
				String firstLine = "";
				String endLine = "";
				ArrayList<String> allBusLines = new ArrayList<String>();
				ArrayList<RouteBusLineItem> validBusLines = new ArrayList<RouteBusLineItem>();
				if (busPath.getSteps() != null
						&& busPath.getSteps().size() > 0) {
					BusStep busStep = null;
					int stepsSize = busPath.getSteps().size();
					// Steps without a bus line are skipped, so the first line and departure
					// station are taken only when the very first step is a bus step.
					for (int i = 0; i < stepsSize; i++) {
						busStep = busPath.getSteps().get(i);
						RouteBusLineItem busLineItem = null;
						if (busStep.getBusLine() != null) {
							busLineItem = busStep.getBusLine();
							String busName = MFormat
									.busStringSplit(busLineItem
											.getBusLineName());
							allBusLines.add(busName);
							busStopsCounter += busLineItem
									.getPassStationNum();
							if (i == 0) {
								firstLine = MFormat.busStringSplit(busLineItem
										.getBusLineName());
								departureStation = busLineItem
										.getDepartureBusStation()
										.getBusStationName();
							}
							validBusLines.add(busLineItem);
						}
					}
					// With two or more lines, the end line and arrival station come from the last
					// one; with exactly one, there is no transfer line and the arrival comes from
					// that one line.
					if (validBusLines.size() > 1) {
						RouteBusLineItem busNewLineItem = validBusLines
								.get(validBusLines.size() - 1);
						endLine = MFormat.busStringSplit(busNewLineItem
								.getBusLineName());
						arrivalStation = busNewLineItem
								.getArrivalBusStation().getBusStationName();
					} else if (validBusLines.size() > 0) {
						RouteBusLineItem busNLineItem = validBusLines.get(0);
						endLine = "";
						arrivalStation = busNLineItem.getArrivalBusStation()
								.getBusStationName();
					}
				}
				// 打车总费用
				int taxiCost = (int) Math.ceil(busRouteResult.getTaxiCost());
				// 公交总时长
				int duration = (int) busPath.getDuration();
				// 公交总步行距离
				int walkDistance = (int) busPath.getWalkDistance();
				// Duration in seconds is split into hours and minutes rounded up. For example,
				// 4500 s gives 1 hour and ceil(900 / 60.0) = 15 minutes, while 3600 s gives 1 hour
				// and 0 minutes, so only the hour is shown.
				int hour = duration / 3600;
				int mins = (int) Math.ceil(duration % 3600 / 60.0);
				String detailString1;
				String linesString;
				String detailString2;
				String timeString = "";
				String walkString = "";
				if (busPath.getSteps().size() > 0) {
					linesString = MFormat.getBusString(allBusLines);
					StringBuffer ds = new StringBuffer();
					ds.append(firstLine);
					ds.append(departureStation);
					ds.append(getActivity().getApplicationContext().getString(
							R.string.get_on_bus));
					ds.append(getActivity().getApplicationContext().getString(
							R.string.comma));
					ds.append(endLine);
					ds.append(arrivalStation);
					ds.append(getActivity().getApplicationContext().getString(
							R.string.get_off_bus));
					ds.append(getActivity().getApplicationContext().getString(
							R.string.comma));
					ds.append(getActivity().getApplicationContext().getString(
							R.string.total));
					// The stop total is the sum of stations passed plus 2; lines passing 3 and 5
					// stations give 10.
					ds.append(busStopsCounter + 2);
					ds.append(getActivity().getApplicationContext().getString(
							R.string.bus_stops));
					detailString1 = ds.toString();
					String costString;
					if (taxiCost > 0) {
						StringBuffer cs = new StringBuffer();
						cs.append(getActivity().getApplicationContext()
								.getString(R.string.taxi_cost));
						cs.append(taxiCost);
						cs.append(getActivity().getApplicationContext()
								.getString(R.string.cost_unit));
						costString = cs.toString();
					} else {
						costString = getActivity().getApplicationContext()
								.getString(R.string.no_texi_cost_available);
					}
					if (walkDistance > 0) {
						StringBuffer ws = new StringBuffer();
						// Below 1000 m the distance is shown in metres; otherwise in km to one
						// decimal, rounded half up, so 1250 m shows as 1.3.
						if (walkDistance < 1000) {
							ws.append(getActivity().getApplicationContext()
									.getString(R.string.walk));
							ws.append(walkDistance);
							ws.append(getActivity().getApplicationContext()
									.getString(R.string.meter));
							ws.append(getActivity().getApplicationContext()
									.getString(R.string.comma));
						} else {
							BigDecimal bd = new BigDecimal(walkDistance / 1000.0)
									.setScale(
											1,
											BigDecimal.ROUND_HALF_UP);
							ws.append(getActivity().getApplicationContext()
									.getString(R.string.walk));
							ws.append(bd);
							ws.append(getActivity().getApplicationContext()
									.getString(R.string.kms_unit));
							ws.append(getActivity().getApplicationContext()
									.getString(R.string.comma));
						}
						walkString = ws.toString();
					}
					StringBuffer ts = new StringBuffer();
					ts.append(getActivity().getApplicationContext().getString(
							R.string.approximate));
					if (hour > 0 && mins > 0) {
						ts.append(hour);
						ts.append(getActivity().getApplicationContext()
								.getString(R.string.hour_unit));
						ts.append(mins);
						ts.append(getActivity().getApplicationContext()
								.getString(R.string.minute_unit));
						ts.append(getActivity().getApplicationContext()
								.getString(R.string.comma));
						timeString = ts.toString();
					} else if (hour > 0) {
						ts.append(hour);
						ts.append(getActivity().getApplicationContext()
								.getString(R.string.hour_unit));
						ts.append(getActivity().getApplicationContext()
								.getString(R.string.comma));
						timeString = ts.toString();
					} else if (mins > 0) {
						ts.append(mins);
						ts.append(getActivity().getApplicationContext()
								.getString(R.string.minute_unit));
						ts.append(getActivity().getApplicationContext()
								.getString(R.string.comma));
						timeString = ts.toString();
					}
					StringBuffer ds2 = new StringBuffer();
					ds2.append(timeString);
					ds2.append(walkString);
					ds2.append(costString);
					detailString2 = ds2.toString();
				} else {
					linesString = getActivity().getApplicationContext()
							.getString(R.string.no_buslines_available);
					detailString1 = getActivity().getApplicationContext()
							.getString(R.string.no_bus_transition_available);
					detailString2 = getActivity().getApplicationContext()
							.getString(R.string.no_duration_available);
				}
				// The details panel gets three lines: bus lines, boarding and alighting, then
				// time, walk distance and taxi cost.
				StringBuffer rd = new StringBuffer();
				rd.append(linesString);
				rd.append("\n");
				rd.append(detailString1);
				rd.append("\n");
				rd.append(detailString2);
				routeDetails.setText(rd.toString());
			} else {
				routeDetails.setText(getActivity().getApplicationContext()
						.getString(R.string.no_route_error));
			}
		} else if (rCode == 27) {
			routeDetails.setText(getActivity().getApplicationContext()
					.getString(R.string.network_error_retry));
		} else {
			routeDetails.setText(getActivity().getApplicationContext()
					.getString(R.string.no_route_error));
		}
	}

	@Override
	public void onDriveRouteSearched(DriveRouteResult result, int rCode) {
		// Any non-zero result code shows the network-retry text. Only the first path is drawn.
		progressBarView.setVisibility(View.GONE);
		if (rCode == 0) {
			if (result != null && result.getPaths() != null
					&& result.getPaths().size() > 0) {
				DriveRouteResult driveRouteResult = result;
				DrivePath drivePath = driveRouteResult.getPaths().get(0);
				drivingRouteOverlay = new DrivingRouteOverlay(getActivity()
						.getApplicationContext(), aMap, drivePath, result
						.getStartPos(), result.getTargetPos());
				drivingRouteOverlay.removeFromMap();
				drivingRouteOverlay.addToMap();
				drivingRouteOverlay.zoomToSpan();
				// 打车总费用
				int taxiCost = (int) Math.ceil(driveRouteResult.getTaxiCost());
				// 驾车路线总时长
				float duration = drivePath.getDuration();
				// 驾车路线总路程
				float distance = drivePath.getDistance();
				// Float seconds are split as in the bus case; 130 s gives 0 hours and ceil(130 /
				// 60) = 3 minutes.
				int hour = (int) (duration / 3600);
				int mins = (int) Math.ceil((duration % 3600) / 60);
				String resultString;
				String detailString;
				// When both duration and distance are zero, a no-details message replaces the time
				// and distance line.
				if (duration == 0 && distance == 0) {
					resultString = getActivity().getApplicationContext()
							.getString(R.string.no_details_available);

				} else {
					StringBuffer ds = new StringBuffer();
					ds.append(getActivity().getApplicationContext().getString(
							R.string.mark0));
					if (distance > 0) {
						// Metres become km to one decimal, rounded half up, so 2345 m shows as
						// 2.3.
						BigDecimal bd = new BigDecimal(distance / 1000).setScale(
								1, BigDecimal.ROUND_HALF_UP);
						ds.append(bd);
						ds.append(getActivity().getApplicationContext()
								.getString(R.string.kms_unit));
					} else {
						ds.append(getActivity().getApplicationContext()
								.getString(R.string.no_distance_available));
					}
					ds.append(getActivity().getApplicationContext().getString(
							R.string.mark2));
					String distanceString = ds.toString();
					StringBuffer rs = new StringBuffer();
					rs.append(getActivity().getApplicationContext().getString(
							R.string.approximate));
					if (hour > 0 && mins > 0) {
						rs.append(hour);
						rs.append(getActivity().getApplicationContext()
								.getString(R.string.hour_unit));
						rs.append(mins);
						rs.append(getActivity().getApplicationContext()
								.getString(R.string.minute_unit));
					} else if (hour > 0) {
						rs.append(hour);
						rs.append(getActivity().getApplicationContext()
								.getString(R.string.hour_unit));
					} else if (mins > 0) {
						rs.append(mins);
						rs.append(getActivity().getApplicationContext()
								.getString(R.string.minute_unit));
					}
					rs.append(distanceString);
					resultString = rs.toString();
				}
				if (taxiCost > 0) {
					StringBuffer ds = new StringBuffer();
					ds.append(getActivity().getApplicationContext().getString(R.string.taxi_cost));
					ds.append(taxiCost);
					ds.append(getActivity().getApplicationContext().getString(R.string.cost_unit));
					detailString = ds.toString();
				} else {
					detailString = getActivity().getApplicationContext().getString(R.string.no_texi_cost_available);
				}
				StringBuffer rd = new StringBuffer();
				rd.append(resultString);
				rd.append("\n");
				rd.append(detailString);
				routeDetails.setText(rd.toString());
			} else {
				routeDetails.setText(getActivity().getApplicationContext()
						.getString(R.string.no_route_error));
			}
		} else {
			routeDetails.setText(getActivity().getApplicationContext()
					.getString(R.string.network_error_retry));
		}
	}

	@Override
	public void onWalkRouteSearched(WalkRouteResult result, int rCode) {
		// Formats time and distance the same way as driving but has no taxi line; any non-zero
		// code shows no-route.
		progressBarView.setVisibility(View.GONE);
		if (rCode == 0) {
			if (result != null && result.getPaths() != null
					&& result.getPaths().size() > 0) {
				WalkRouteResult walkRouteResult = result;
				WalkPath walkPath = walkRouteResult.getPaths().get(0);
				walkRouteOverlay = new WalkRouteOverlay(getActivity()
						.getApplicationContext(), aMap, walkPath, result
						.getStartPos(), result.getTargetPos());
				walkRouteOverlay.removeFromMap();
				walkRouteOverlay.addToMap();
				walkRouteOverlay.zoomToSpan();
				float duration = walkPath.getDuration();
				float distance = walkPath.getDistance();
				int hour = (int) (duration / 3600);
				int mins = (int) Math.ceil((duration % 3600) / 60);
				String resultString;
				if (duration == 0 && distance == 0) {
					resultString = getActivity().getApplicationContext()
							.getString(R.string.no_details_available);

				} else {
					StringBuffer ds = new StringBuffer();
					ds.append(getActivity().getApplicationContext().getString(
							R.string.mark0));
					if (distance > 0) {
						BigDecimal bd = new BigDecimal(distance / 1000).setScale(
								1, BigDecimal.ROUND_HALF_UP);
						ds.append(bd);
						ds.append(getActivity().getApplicationContext()
								.getString(R.string.kms_unit));
					} else {
						ds.append(getActivity().getApplicationContext().getString(R.string.no_distance_available));
					}
					ds.append(getActivity().getApplicationContext().getString(R.string.mark2));
					String distanceString = ds.toString();
					StringBuffer rs = new StringBuffer();
					rs.append(getActivity().getApplicationContext().getString(
							R.string.approximate));
					if (hour > 0 && mins > 0) {
						rs.append(hour);
						rs.append(getActivity().getApplicationContext()
								.getString(R.string.hour_unit));
						rs.append(mins);
						rs.append(getActivity().getApplicationContext()
								.getString(R.string.minute_unit));
					} else if (hour > 0) {
						rs.append(hour);
						rs.append(getActivity().getApplicationContext()
								.getString(R.string.hour_unit));
					} else if (mins > 0) {
						rs.append(mins);
						rs.append(getActivity().getApplicationContext()
								.getString(R.string.minute_unit));
					}
					rs.append(distanceString);
					resultString = rs.toString();
				}
				routeDetails.setText(resultString);
			} else {
				routeDetails.setText(getActivity().getApplicationContext()
						.getString(R.string.no_route_error));
			}
		} else {
			routeDetails.setText(getActivity().getApplicationContext()
					.getString(R.string.no_route_error));
		}
	}

	private void mapSelectionDialog() {
		// Reuses the generic alert layout: the message and first negative button are hidden and a
		// second positive button is shown. Its buttons route back through onClick, with
		// positiveBtn1 for AMap, positiveBtn2 for Google and dismissBtn to close.
		mapsDialog = new Dialog(getActivity());
		mapsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mapsDialog.setContentView(R.layout.malert_dialog);
		mapsDialog.getWindow().setBackgroundDrawableResource(
				R.drawable.alert_bg);
		TextView alertTitle = (TextView) mapsDialog
				.findViewById(R.id.alertTitle);
		alertTitle.setText(getString(R.string.other_maps));
		RelativeLayout messageView = (RelativeLayout) mapsDialog.findViewById(R.id.messageView);
		messageView.setVisibility(View.GONE);
		RelativeLayout negativeBtnView1 = (RelativeLayout) mapsDialog.findViewById(R.id.negativeBtnView1);
		negativeBtnView1.setVisibility(View.GONE);
		RelativeLayout positiveBtnView2 = (RelativeLayout) mapsDialog.findViewById(R.id.positiveBtnView2);
		positiveBtnView2.setVisibility(View.VISIBLE);
		Button googleMapBtn = (Button) mapsDialog.findViewById(R.id.positiveBtn2);
		googleMapBtn.setText(getString(R.string.google_map));
		googleMapBtn.setOnClickListener(this);
		Button aMapBtn = (Button) mapsDialog.findViewById(R.id.positiveBtn1);
		aMapBtn.setText(getString(R.string.gaode_map));
		aMapBtn.setOnClickListener(this);
		Button dismissBtn = (Button) mapsDialog.findViewById(R.id.dismissBtn);
		dismissBtn.setText(getString(R.string.cancel));
		dismissBtn.setOnClickListener(this);
		mapsDialog.show();
	}

	/**
	 * 使用自带高德地图路径规划
	 */
	public void startAMapNavi(Marker marker) {
		// 构造导航参数
		NaviPara naviPara = new NaviPara();
		// 设置终点位置
		naviPara.setTargetPoint(marker.getPosition());
		// 设置导航策略
		naviPara.setNaviStyle(4);
		// 调起高德地图导航
		try {
			// Navigates to the given marker's position. If the AMap app cannot be opened, the
			// exception path opens its store page and calls getLatestAMapApp.
			AMapUtils.openAMapNavi(naviPara, getActivity());
		} catch (AMapException e) {
			// 如果没安装会进入异常，调起下载页面
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.autonavi.minimap"));
			startActivity(intent);
			AMapUtils.getLatestAMapApp(getActivity());
		}
	}

	/**
	 * 使用谷歌地图路径规划
	 */
	public void startGoogleMapNavi(String transitionMode) {
		// Needs a fix. Builds a directions URL from the fix to the destination with the given
		// mode, then opens it with a VIEW intent when the maps package is found.
		if (location == null) {
			ToastUtil.msToast(getActivity().getApplicationContext(),
					R.string.positioning_network_error);
			return;
		}
		StringBuffer ms = new StringBuffer();
		ms.append("http://maps.google.com/maps?saddr=");
		ms.append(MFormat.jointString(String.valueOf(location.getLatitude()),
				String.valueOf(location.getLongitude())));
		ms.append("&daddr=");
		ms.append(MFormat.jointString(String.valueOf(terminalLatLng.latitude), String.valueOf(terminalLatLng.longitude)));
		ms.append("&dirflg=");
		ms.append(transitionMode);
		Uri mapURL = Uri.parse(ms.toString());
		try {
			PackageInfo mapName = getActivity().getPackageManager()
					.getPackageInfo("com.google.android.apps.maps", 0);
			// A null package info makes it try to open a local apk file from external storage
			// instead.
			if (mapName == null || mapName.equals("")) {
				File file = new File(Environment.getExternalStorageDirectory()
						.getPath() + "/google_map.apk");
				DestinationConfirmation_Activity.openFile(getActivity()
						.getApplicationContext(), file);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(mapURL);
				startActivity(intent);
			}
		} catch (PackageManager.NameNotFoundException e) {
			// When the package lookup fails, the application info is checked next; only an app
			// flagged as installed on external storage is opened. If that lookup also fails, the
			// store page is opened.
			PackageManager packageManager = getActivity()
					.getPackageManager();
			try {
				ApplicationInfo appInfo = packageManager.getApplicationInfo(
						"com.google.android.apps.maps", 0);
				if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(mapURL);
					startActivity(intent);
					Log.d("info", "app on sd");
				}
			} catch (PackageManager.NameNotFoundException e1) {
				e.printStackTrace();
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.google.android.apps.maps"));
				startActivity(intent);
			}
		}
	}

	private void startToCall() {
		// A confirmation dialog with the number as its title; its buttons go to tDDismissBtn and
		// tDConfirmBtn in onClick.
		callDialog = new Dialog(getActivity());
		callDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		callDialog.setContentView(R.layout.malert_tdialog);
		callDialog.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);
		TextView titleText = (TextView) callDialog.findViewById(R.id.alertTitle);
		titleText.setText(telString);
		titleText.setTextColor(Color.rgb(100, 100, 100));
		Button cancelBtn = (Button) callDialog.findViewById(R.id.tDDismissBtn);
		cancelBtn.setOnClickListener(this);
		Button confirmBtn = (Button) callDialog.findViewById(R.id.tDConfirmBtn);
		confirmBtn.setText(getActivity().getApplicationContext().getString(
				R.string.dial));
		confirmBtn.setOnClickListener(this);
		callDialog.show();
	}

	/**
	 * 向用户发送震动自定义消息
	 */
	private void sendVibration() {
		// Opens a message-input dialog and points reminderMessage at its text field, so the
		// etDConfirmBtn branch of onClick reads the right EditText.
		vibrationDialog = new Dialog(getActivity());
		vibrationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		vibrationDialog.setContentView(R.layout.malert_et_dialog);
		vibrationDialog.getWindow().setBackgroundDrawableResource(
				R.drawable.alert_bg);
		TextView titleText = (TextView) vibrationDialog
				.findViewById(R.id.alertTitle);
		titleText.setText(getActivity().getApplicationContext().getString(
				R.string.send_vibration_remind));
		reminderMessage = (EditText) vibrationDialog
				.findViewById(R.id.reminderMessage);
		Button cancelBtn = (Button) vibrationDialog
				.findViewById(R.id.etDDismissBtn);
		cancelBtn.setOnClickListener(this);
		Button confirmBtn = (Button) vibrationDialog
				.findViewById(R.id.etDConfirmBtn);
		confirmBtn.setOnClickListener(this);
		vibrationDialog.show();
	}

	private void sendFullReminderDialog(String titleMessage) {
		// Uses the same layout as the vibration dialog but shows the choice and cancel rows and
		// hides the text field and bottom row. reminderMessage is reassigned to this dialog's
		// hidden field.
		fullReminderDialog = new Dialog(getActivity());
		fullReminderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		fullReminderDialog.setContentView(R.layout.malert_et_dialog);
		fullReminderDialog.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);
		TextView titleText = (TextView) fullReminderDialog.findViewById(R.id.alertTitle);
		titleText.setText(titleMessage);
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
		reminderMessage = (EditText) fullReminderDialog.findViewById(R.id.reminderMessage);
		reminderMessage.setVisibility(View.GONE);
		RelativeLayout bottomView2 = (RelativeLayout) fullReminderDialog.findViewById(R.id.bottomView2);
		bottomView2.setVisibility(View.GONE);
		fullReminderDialog.show();
	}

	/**
	 * Builds the text as host name plus the sent-you-vibration string, plus a colon and the typed
	 * message if there is one. It sends this to the alias targetID, using keys read from
	 * JPushUtil. Result 1 means sent and 999999999 means a network or API failure.
	 */
	class SendVibrationTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			int result = 0;
			StringBuffer vm = new StringBuffer();
			vm.append(hostName);
			vm.append(getActivity().getApplicationContext().getString(
					R.string.send_you_vibration));
			if (friendMessage != null && !TextUtils.isEmpty(friendMessage)) {
				vm.append(getActivity().getApplicationContext().getString(
						R.string.colon));
				vm.append(friendMessage);
			}

			ArrayList<String> vAlias = new ArrayList<String>();
			vAlias.add(String.valueOf(targetID));

			String appKey = JPushUtil.getAppKey(getActivity()
					.getApplicationContext());
			String masterSecret = JPushUtil.getMasterSecret(getActivity()
					.getApplicationContext());

			String subType = "400";

			String vibrationResult = sendPush(appKey, masterSecret, subType,
					vAlias, vm.toString());

			if (vibrationResult.equals("networkerror")) {
				System.out
						.println("SendVibrationTask 用户向活动成员发送震动自定义消息未成功, NETWORKERROR");
				result = 999999999;
			} else if (vibrationResult
					.equals("JPushAPIRequestException")) {
				System.out
						.println("SendVibrationTask 用户向活动成员发送震动自定义消息未成功, APIEXCPETION");
				result = 999999999;
			} else {
				result = 1;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The success dialog is dismissed automatically after 3000 ms through
			// dismissVRRunnable.
			if (result == 1) {
				vibrationResultDialog();
				mtHandler.postDelayed(dismissVRRunnable,
						3000L);
			} else if (result == 999999999) {
				ToastUtil.msToast(getActivity().getApplicationContext(), R.string.network_error);
				System.out.println("用户向活动成员发送震动自定义消息网络错误");
			} else {
				ToastUtil.msToast(getActivity().getApplicationContext(),
						R.string.network_error);
				System.out.println("用户向活动成员震动自定义消息未知错误");
			}
		}
	}

	private final Runnable dismissVRRunnable = new Runnable() {
		@Override
		public void run() {
			// Dismisses the most recently created success dialog.
			vrDialog.dismiss();
		}
	};

	private void vibrationResultDialog() {
		vrDialog = new Dialog(getActivity());
		vrDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		vrDialog.setContentView(R.layout.malert_edialog);
		vrDialog.getWindow().setBackgroundDrawableResource(
				R.drawable.alert_bg);
		TextView bodyText = (TextView) vrDialog
				.findViewById(R.id.bodyMessage);
		bodyText.setText(getActivity().getApplicationContext().getString(
				R.string.vibration_sent));
		vrDialog.show();
	}

	private String getMemberName(MTUser selectedUser) {
		// Prefers the nickname, then the user name; null and the literal "null" count as missing,
		// empty strings do not, and the result is "" when neither is set.
		String name = "";
		if (selectedUser.getNickName() != null
				&& !selectedUser.getNickName().equals("null")) {
			name = selectedUser.getNickName();
		} else if (selectedUser.getUserName() != null
				&& !selectedUser.getUserName().equals("null")) {
			name = selectedUser.getUserName();
		}
		return name;
	}
	
	public static String sendPush(String appKey, String masterSecret, String subType,
			Collection<String> alias, String pushMessage) {
		// Maps the outcome to the strings the caller compares against: "success", "networkerror"
		// or "JPushAPIRequestException". A payload is built only for subType "400".
		JPushClient jpushClient = new JPushClient(masterSecret, appKey, 5);
		PushPayload payload = null;
		if (subType.equals("400")) {
			payload = buildPushObject_android_and_ios(alias, pushMessage);
		}
		String pushResult;
		try {
			jpushClient.sendPush(payload);
			pushResult = "success";
		} catch (APIConnectionException e) {
			pushResult = "networkerror";
		} catch (APIRequestException e) {
			pushResult = "JPushAPIRequestException";
		}
		return pushResult;
	}

	public static PushPayload buildPushObject_android_and_ios(
			Collection<String> memberAlias, String message) {
		// Targets Android and iOS devices registered under the given aliases, with production APNs
		// and the message as the alert. Both platforms carry type 1, subtype 400, MeetID, SenderID
		// and Time in milliseconds; iOS also raises the badge by 1.
		return PushPayload
				.newBuilder()
				.setPlatform(Platform.android_ios())
				.setAudience(Audience.alias(memberAlias))
				.setOptions(Options.newBuilder().setApnsProduction(true).build())
				.setNotification(
						Notification
								.newBuilder()
								.setAlert(message)
								.addPlatformNotification(
										AndroidNotification
												.newBuilder()
												.addExtra(
														"NotificationType",
														"1")
												.addExtra(
														"NotificationSubType",
														"400")
												.addExtra(
														"MeetID", String.valueOf(meetID))
												.addExtra(
														"SenderID", String.valueOf(hostID))
												.addExtra(
														"Time",
														String.valueOf(System.currentTimeMillis()))
												.build())
								.addPlatformNotification(
										IosNotification
												.newBuilder()
												.incrBadge(1)
												.addExtra(
														"NotificationType",
														"1")
												.addExtra(
														"NotificationSubType",
														"400")
												.addExtra(
														"MeetID", String.valueOf(meetID))
												.addExtra(
														"Time",
														String.valueOf(System.currentTimeMillis()))
												.addExtra(
														"SenderID",
														String.valueOf(hostID)).build())
								.build()).build();
	}
	
	class DataAndViewTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			// Reports 1 whenever loadMainData returns normally, which leads onPostExecute to bind
			// the views and build the avatar strip.
			int result = 0;
			loadMainData();
			result = 1;
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 1) {
				initBasicView();
				setMemberView();
			}
		}
	}
	
	/**
	 * Static nested handler that holds only a weak reference to the fragment; the fragment uses it
	 * for post and postDelayed.
	 */
	private static class MeeterHandler extends Handler
	{
		private final WeakReference<MapView_Dialog> mActivity;

		public MeeterHandler(MapView_Dialog activity)
		{
			mActivity = new WeakReference<MapView_Dialog>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			MapView_Dialog dialog = mActivity.get();
		}
	}
}
