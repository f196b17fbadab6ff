/*
 * Shows one meeting on a map inside a scrolling page and drives the host's depart and arrive flow;
 * with no meeting it shows only the user's own position. onCreate reads the meeting ID, then
 * DataAndViewTask loads DAO and preference data off the main thread and builds the views and
 * status button back on it. AMap location fixes reach onLocationChanged, which uploads the host
 * position through UploadSelfPositionTask. DownloadPositionTask pulls the meeting and every member
 * from the cloud and rebuilds member markers and counters, and a handler loop repeats it. Member
 * lists, status lists, hostProcess and the two meet objects are fields shared by the main thread
 * and these background tasks.
 */
package com.alvalor.meeter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.alvalor.meeter.creation.SearchPlace_Activity;
import com.alvalor.meeter.data.MTMeet;
import com.alvalor.meeter.data.MTMeetDao;
import com.alvalor.meeter.data.MTUser;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.external.ToastUtil;
import com.alvalor.meeter.util.AppRater;
import com.alvalor.meeter.util.DBBitmapUtility;
import com.alvalor.meeter.util.ImageButtonClickUtil;
import com.alvalor.meeter.util.JPushUtil;
import com.alvalor.meeter.util.LoginModel;
import com.alvalor.meeter.util.MDate;
import com.alvalor.meeter.util.MFormat;
import com.alvalor.meeter.util.MScrollView;
import com.alvalor.meeter.util.MUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.http.util.TextUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于展示地图界面的fragment
 */
public class MainMap_Activity extends Fragment implements AMap.OnMapLoadedListener, LocationSource, AMapLocationListener, View.OnClickListener,
	AMap.OnMarkerClickListener, AMap.OnMapTouchListener, AMap.InfoWindowAdapter, View.OnTouchListener{

	/**
	 * Holds the fragment only weakly. Every delayed runnable and toast message code is posted
	 * here, and clearRunnable empties its queue after destroy.
	 */
	private final MeeterHandler mtHandler = new MeeterHandler(this);

	private RelativeLayout mainView, progressBarView, waitingView, wayView, arrivedView, quitView;
	private MScrollView mainSV;
	private TextView topic, quantity, organizer, waitingCounter, wayCounter, arrivedCounter, quitCounter,
		event_place, event_addr, eventTime;
	private ListView detailLV;
	private ImageView dotImage;
	private ImageButton selfRefresh, refreshAll, enlargeMapBtn, statusController;
	private LinearLayout eventDetailView;
	private Button countText;
	private Dialog statusDialog;
	private ViewGroup dotsGroup;
	private ImageView[] dots;
	private Progress_Adapter pAdapter;
	//view Values
	private int height, height1, height2, height3, initBounds;
	private float deviceDensity;//屏幕密度转换尺寸的参数

	//数据类
	private MTMeetDao mtMeetDao;
	private MTUserDao mtUserDao;
	private MTMeet getEventData, getDynamicEventData;
	private MTUser hostUser = new MTUser(), hostDynamicUser = new MTUser();
	private String sTime = "", eTime = "", organizerName, hostName;
	private int meetID, hostID, organizerID;
	/**
	 * hostProcess uses the same scale as member statuses in getGeneralMemberStatus: below 0 quit,
	 * 0 waiting, 1 to 99 on the way, 100 arrived.
	 */
	private int hostProcess = 0, hostPosition, hostCurrentMeet = 0, waitingQty = 0, wayQty = 0, arrivedQty = 0, quitQty = 0;
	private long startTime, endTime;
	/**
	 * memberIDList and memberStatusList are parallel, so index i of one describes index i of the
	 * other, and hostPosition indexes both.
	 */
	private ArrayList<Integer> aliveMeetList, memberIDList, validMemberList, exclusiveMemberIDList, memberStatusList;
	private ArrayList<MTUser> memberUserList, waitingList, wayList, arrivedList, quitList, exclusiveDynamicUserList;

	/**
	 * isDataLoaded turns true on the first successful fix. markerAreUpdated blocks overlapping
	 * downloads started from the refresh button. shouldHideWindow asks the next finished download
	 * to close open info windows.
	 */
	private boolean isDataLoaded = false, hasEvent = false, shareLocation = false, showVIP=false, shareVIPLocation=false,
			eventIsTerminated = false, allArrived = false, someOneDeparted=false, isNotLate = true, shouldHideWindow=false,
			markerAreUpdated = false;

	//地图View
	private MapView mapView;
	private AMap aMap;
	private View rootView;

	private LocationSource.OnLocationChangedListener mListener;
	private AMapLocationClient mlocationClient = null;
	private AMapLocationClientOption mLocationOption = null;

	//地图相关点
	private ArrayList<Marker> memberMarkers;
	private ArrayList<LatLng> memberLatLngList = new ArrayList<LatLng>();
	private LatLng terminalLatLng, selfLatLng;
	private Marker selfMarker, terminalMarker;

	private AMapLocation location;
	private MapView_Dialog mapViewDialog;
	private Member_Popup member_popup;

	//设置APP计数器
	private CountDownTimer countDownTimer;

	//本地数据缓存
	private static SharedPreferences prefs; //轻量化数据存储类Shared Preference
	/**
	 * The preferences handle is static, so every instance shares it. loadData assigns it and
	 * saveSelfLatLon writes through editor.
	 */
	private static SharedPreferences.Editor editor; //轻量化数据存储类Shared Preference的编辑类
	private String appKey, masterSecret;

	//用于Main页获取活动信息
	public static MainMap_Activity getInstance(Integer getMeetID, ArrayList<Integer> aliveMeetList){
		// Packs the meeting ID and the IDs of all live meetings into the fragment arguments, which
		// onCreate reads back. An ID of 0 or less makes the page show no meeting.
		MainMap_Activity eventFragment = new MainMap_Activity();
		Bundle eventDataBundle = new Bundle();
		eventDataBundle.putInt("getMeetID", getMeetID);
		eventDataBundle.putIntegerArrayList("aliveMeetList", aliveMeetList);
		eventFragment.setArguments(eventDataBundle);
		return eventFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().getWindow().setBackgroundDrawable(null);//设置背景为空，节省内存
		mtMeetDao = new MTMeetDao(getActivity().getApplicationContext());
		mtUserDao = new MTUserDao(getActivity().getApplicationContext());

		//获取活动ID
		meetID = getArguments().getInt("getMeetID");
		aliveMeetList = getArguments().getIntegerArrayList("aliveMeetList");
		// Only a positive ID loads meeting rows. Both the static and the dynamic record are read
		// because setMainData and setEventData use each.
		if (meetID > 0){
			hasEvent = true;
			getEventData = new MTMeet();
			getDynamicEventData = new MTMeet();
			getEventData = mtMeetDao.findMeet(meetID);
			getDynamicEventData = mtMeetDao.findMeetDynamicData(meetID);
		}

		// loadData runs on the worker thread, and initViews then runs in onPostExecute on the main
		// thread, so views are filled only after the DAO data is in memory. initViews also needs
		// rootView and mapView from onCreateView.
		DataAndViewTask dataAndViewTask = new DataAndViewTask(); //启动子线程，同步展示View和同步活动；防止死锁和崩溃
		dataAndViewTask.execute();
	}

	/**
	 * 从本地数据库加载活动相关数据
	 */
	private void loadData(){

		//加载本地数据
		prefs = getActivity().getApplicationContext().getSharedPreferences("MEETER", Context.MODE_PRIVATE); //本地存储对象
		editor = prefs.edit(); //本地存储对象的编辑类
		deviceDensity = getActivity().getApplicationContext().getResources().getDisplayMetrics().density;//屏幕密度转换尺寸的参数

		// Coordinates are cached as strings, and the default "0.0" means nothing was saved. In
		// that case selfLatLng stays null and onMapLoaded draws no marker.
		if (!prefs.getString("selfLat", "0.0").equals("0.0") && !prefs.getString("selfLon", "0.0").equals("0.0")){
			selfLatLng = new LatLng(Double.valueOf(prefs.getString("selfLat","0.0")), Double.valueOf(prefs.getString("selfLon", "0.0")));
		}

		hostID = mtUserDao.searchDBForUserID(0);

		hostUser = mtUserDao.findUserData(hostID);
		hostDynamicUser = mtUserDao.findUserDynamicData(hostID);

		height = MUtils.getScreenHeight(getActivity());

		//活动数据
		hostName = getActivity().getApplicationContext().getString(R.string.friend);
		// Sets the name used in push messages: the nickname, else the user name, else the
		// localized friend string. The literal text "null" counts as missing.
		if (hostUser.getNickName() != null && !TextUtils.isEmpty(hostUser.getNickName())&& !hostUser.getNickName().equals("null"))
			hostName = hostUser.getNickName();
		else if (hostUser.getUserName() != null && !TextUtils.isEmpty(hostUser.getUserName())&& !hostUser.getUserName().equals("null"))
			hostName = hostUser.getUserName();

		//判断主机是否开启位置共享功能
		if (hostDynamicUser.getShareLoc() != null && hostDynamicUser.getShareLoc().equals("Y")) {
			shareLocation = true;
		}else {
			// This runs on the worker thread, so the toast is sent as message 12851 for
			// MeeterHandler to show on the main thread.
			mtHandler.sendEmptyMessage(12851); //提示开启位置信息共享功能
		}

		// setMainData must follow the host lookups above because it reads hostUser and
		// hostDynamicUser.
		setMainData();

		//极光推送数据获取
		appKey = JPushUtil.getAppKey(getActivity().getApplicationContext());
		masterSecret = JPushUtil.getMasterSecret(getActivity().getApplicationContext());
	}

	public int getMeetID(){
		return meetID;
	}

	/**
	 * 根据是否存在活动设置显示数据
	 */
	private void setMainData(){
		// With a meeting, parses the host's current meet, the terminal point and the member data,
		// then picks hostProcess. With no meeting, it only clears hasEvent.
		if (meetID > 0) {
			initBounds = 0;
			exclusiveDynamicUserList = new ArrayList<MTUser>(); //排除主机用户后的成员动态数据列表

			//获取主机当前进度状态
			if (hostDynamicUser.getCurrentMeet() != null && !TextUtils.isEmpty(hostDynamicUser.getCurrentMeet())
					&& !hostDynamicUser.getCurrentMeet().equals("null") && !hostDynamicUser.getCurrentMeet().equals("<null>")) {
				hostCurrentMeet = Integer.parseInt(hostDynamicUser.getCurrentMeet());
			}

			// LatLonSplit puts longitude at index 0 and latitude at index 1, so "lon,lat" text
			// becomes LatLng(lat, lon).
			String terminalLon = MFormat.LatLonSplit(getEventData.getLocation())[0];
			String terminalLat = MFormat.LatLonSplit(getEventData.getLocation())[1];
			terminalLatLng = new LatLng(Double.parseDouble(terminalLat), Double.parseDouble(terminalLon));
			memberMarkers = new ArrayList<Marker>();
			// setEventData fills memberStatusList and hostPosition, which the hostProcess choice
			// below reads, so it must run first.
			setEventData();

			//检测主机当前进度
			if (getDynamicEventData.getStatus() == 100){
				hostProcess = 100;
			}else if (hostCurrentMeet == meetID && hostDynamicUser.getCurrentProcess() != null && !TextUtils.isEmpty(hostDynamicUser.getCurrentProcess())
					&& !hostDynamicUser.getCurrentProcess().equals("null") && !hostDynamicUser.getCurrentProcess().equals("<null>")) {
				hostProcess = Integer.parseInt(hostDynamicUser.getCurrentProcess());
			}else {
				hostProcess = memberStatusList.get(hostPosition);
			}

		} else {
			hasEvent = false;
		}

		ArrayList<MTUser> vipDynamicDataList = new ArrayList<MTUser>();
		// Any user with dynamic status 7 turns on showVIP, which shortens the location interval
		// and keeps location running in onPause. shareVIPLocation additionally uploads each fix.
		vipDynamicDataList = (ArrayList<MTUser>) mtUserDao.findUsersDynamicDataByStatus(7);
		if (vipDynamicDataList != null && vipDynamicDataList.size() > 0){
			showVIP = true;
			if (hostUser.getShareVIPLoc() != null && hostUser.getShareVIPLoc().equals("Y")){
				shareVIPLocation = true;
			}
		}
	}

	/**
	 * 获得并设置活动数据
	 */
	private void setEventData() {
		MTUser vipUser = new MTUser();
		//活动组织者数据
		organizerID = getEventData.getOrganizer();
		MTUser oUser = mtUserDao.findUserData(organizerID);
		String oName = getActivity().getApplicationContext().getString(R.string.anonymous_friend);
		if (oUser.getNickName() != null && !TextUtils.isEmpty(oUser.getNickName())&& !oUser.getNickName().equals("null")) {
			oName = oUser.getNickName();
		} else if (oUser.getUserName() != null && !TextUtils.isEmpty(oUser.getUserName())&& !oUser.getUserName().equals("null")) {
			oName = oUser.getUserName();
		}
		StringBuffer og = new StringBuffer(); //activity快速拼装String专用
		og.append(getActivity().getApplicationContext().getString(R.string.copyright_mark)).append(" ").append(oName);
		organizerName = og.toString();

		// Times are millisecond strings. Null or "0" leaves startTime or endTime at 0, which later
		// methods read as unset.
		if (getEventData.getStartTime() != null && !getEventData.getStartTime().equals("0")) {
			startTime = Long.parseLong(getEventData.getStartTime());
			sTime = MDate.getStringDate(startTime);
		}

		if (getEventData.getEndTime() != null && !getEventData.getEndTime().equals("0")) {
			endTime = Long.parseLong(getEventData.getEndTime());
			eTime = MDate.getStringDate(endTime);
		}

		//判断活动是否已经被结束
		eventIsTerminated = isEventTerminated();

		memberIDList = new ArrayList<Integer>(); //活动成员ID列表
		exclusiveMemberIDList = new ArrayList<Integer>(); //从成员列表排除主机用户的成员ID列表
		validMemberList = new ArrayList<Integer>(); //除掉退出者外的有效成员列表
		memberStatusList = new ArrayList<Integer>(); //活动成员状态列表
		memberUserList = new ArrayList<MTUser>(); //活动成员的MTUser列表
		waitingList = new ArrayList<MTUser>(); //活动成员MTUser的等待人员列表
		wayList = new ArrayList<MTUser>(); //活动成员MTUser的在途人员列表
		arrivedList = new ArrayList<MTUser>(); //活动成员MTUser的到達人员列表
		quitList = new ArrayList<MTUser>(); //活动成员MTUser的退出人员列表

		// A null member list, or the text "null", leaves every list empty, so the counters show 0
		// and hostPosition is not updated.
		if (getDynamicEventData.getMemberList() != null && !getDynamicEventData.getMemberList().equals("null")) {
			memberIDList = MFormat.StringConvertToIntegerList(getDynamicEventData.getMemberList());
			memberStatusList = MFormat.getOriginIntegerList(getDynamicEventData.getMemberStatus());

			int statusSize = memberIDList.size();
			for (int i = 0; i < statusSize; i++) {
				// Status above 0 means departed or arrived. These IDs, minus the host, are the
				// members whose markers get drawn.
				if (memberStatusList.get(i) > 0){
					exclusiveMemberIDList.add(memberIDList.get(i));
				}
				memberUserList.add(mtUserDao.findUserDynamicData(memberIDList.get(i)));
			}

			exclusiveMemberIDList = MFormat.removeIDFromIntegerList(exclusiveMemberIDList, hostID);

				getGeneralMemberStatus();//获取某一时刻所有成员状态数据
		}

		//寻找主机在列表中的位置，替换主机进度信息
		int idSize = memberIDList.size();
		// Linear scan for the host. If the host is absent, hostPosition keeps its earlier value,
		// which is 0 on first load.
		for (int i=0;i<idSize;i++){
			if (memberIDList.get(i) == hostID)
				hostPosition = i;
		}
	}

	/**
	 * 检测活动是否可以被关闭
	 * @return
	 */
	private boolean isEventTerminated(){
		boolean isTerminated = false;
		// The meeting ends two hours (7,200,000 ms) after its end time, or, with no end time, two
		// hours after its start. Example: start at 10:00 with no end means terminated after 12:00.
		// With neither time set it never terminates.
		if (endTime != 0 && (endTime + 7200000L < System.currentTimeMillis())){ //有结束时间为准
			isTerminated = true;
		}else if (endTime == 0 && startTime != 0 && startTime + 7200000L < System.currentTimeMillis()){//无结束时间，以开始时间为准
			isTerminated = true;
		}

		return isTerminated;
	}

	/**
	 * 确保活动已开始，确保服务正常
	 * @return
     */
	private boolean isEventStarted(){
		// An unset start time (0) counts as not started.
		return startTime > 0 && System.currentTimeMillis() >= startTime;
	}

	/**
	 * 获取除调主机后的成员列表
	 */
	private void getExclusiveMemberList(){
		//将成员列表状态大于0的放入 从成员列表排除主机用户的成员ID列表
		int statusSize = memberIDList.size();
		for (int i = 0; i < statusSize; i++) {
			if (memberStatusList.get(i) > 0){
				exclusiveMemberIDList.add(memberIDList.get(i));
			}
		}
		exclusiveMemberIDList = MFormat.removeIDFromIntegerList(exclusiveMemberIDList, hostID);
	}

	/**
	 * 获取所有人员列表以及当前状态Count
	 */
	private void getGeneralMemberStatus(){
		// The counters and lists are rebuilt on each call, so repeated refreshes do not accumulate
		// counts.
		quitQty = 0; wayQty = 0; arrivedQty = 0; waitingQty = 0;
		waitingList = new ArrayList<MTUser>(); wayList = new ArrayList<MTUser>(); arrivedList = new ArrayList<MTUser>(); quitList = new ArrayList<MTUser>(); validMemberList.clear(); //新列表，已打开的成员弹窗不受子线程影响

		int statusSize = memberIDList.size();
		// Members are sorted by status: below 0 quit, 1 to 99 on the way, exactly 100 arrived, and
		// anything else (0, or above 100) waiting. validMemberList keeps every non-quit member.
		// Example: statuses [0, 45, 100, -1] give one of each group and three valid members.
		for (int i = 0; i < statusSize; i++) {
			if (memberStatusList.get(i) >= 0){
				validMemberList.add(memberIDList.get(i));}
			if (memberStatusList.get(i) < 0) { //已退出
				quitQty++;
				quitList.add(mtUserDao.findUserData(memberIDList.get(i)));
			} else if (memberStatusList.get(i) > 0 && memberStatusList.get(i) < 100) { //在途
				wayQty++;
				wayList.add(mtUserDao.findUserData(memberIDList.get(i)));
			} else if (memberStatusList.get(i) == 100) { //已到达
				arrivedQty++;
				arrivedList.add(mtUserDao.findUserData(memberIDList.get(i)));
			} else { //等待
				waitingQty++;
				waitingList.add(mtUserDao.findUserData(memberIDList.get(i)));
			}
		}

		// someOneDeparted is only ever switched on here. addAllMarkers uses it to decide whether
		// to start automatic positioning.
		if (exclusiveMemberIDList.size() > 0) {
			someOneDeparted = true;
		}

		isAllArrived();//判断所有人是否已经到达终点
	}

	/**
	 * 判断是否所有人已经全部集结完成
	 */
	private void isAllArrived(){
		// allArrived needs every non-quit member to have arrived; before the start time it also
		// needs an empty pending list. Nothing resets it to false.
		if (validMemberList.size() == arrivedList.size()){ //确保活动已开始
			if (isEventStarted())
				allArrived = true;
			else { //活动未开始用户集结手动判断
				if (getEventData.getPendingList() == null || TextUtils.isEmpty(getEventData.getPendingList()))
					allArrived = true;
			}
		}
	}

	/**
	 * fragment 创建地图View
	 * @param inflater
	 * @param container
     * @param savedInstanceState
     * @return
     */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept across onCreateView calls until onDestroyView clears it, so
		// the map and its location setup are created only once.
		if (rootView == null){
			rootView = inflater.inflate(R.layout.main_scrollview, container, false);
			mapView = (MapView) rootView.findViewById(R.id.map);
			event_addr = (TextView) rootView.findViewById(R.id.event_addr);
			// The map stays hidden until setUpMap makes it visible.
			mapView.setVisibility(View.INVISIBLE);
			// MapView needs the fragment lifecycle forwarded to it, and its onCreate must come
			// before onResume.
			mapView.onCreate(savedInstanceState);
			mapView.onResume();
			initMapView();//当虚拟视图创建后同步刷新地图View
			// After 10 s, reloadPositionRunnable downloads member positions if no location fix has
			// arrived by then.
			mtHandler.postDelayed(reloadPositionRunnable, 10000); //确保数据已经加载完毕
		}else {
			if (rootView.getParent() != null) {
				((ViewGroup) container.getParent()).removeView(rootView);
			}
		}

		return rootView;
	}

	/**
	 * 加载Views
	 */
	private void initViews() {
		//获取scrollView
		mainSV = (MScrollView) rootView.findViewById(R.id.mainSV);

		// Page dots appear only when more than one meeting is live.
		if (aliveMeetList.size() > 1){ //当活动数量大于1的时候设置下拉页面数量
			setDotsGroup();
		}

		mainView  = (RelativeLayout) rootView.findViewById(R.id.mainView);
		progressBarView = (RelativeLayout) rootView.findViewById(R.id.progressBarView);

		event_place = (TextView) rootView.findViewById(R.id.event_place);

		statusController = (ImageButton) rootView.findViewById(R.id.statusController);
		countText = (Button) rootView.findViewById(R.id.countText);

		final LinearLayout headerView1 = (LinearLayout) rootView.findViewById(R.id.headerView1);
		final LinearLayout headerView2 = (LinearLayout) rootView.findViewById(R.id.headerView2);
		final RelativeLayout monitorBg = (RelativeLayout) rootView.findViewById(R.id.monitorBg);

		//计算headerView1与headerView2高度差；
		eventDetailView = (LinearLayout) rootView.findViewById(R.id.eventDetailView);
		// post runs after the header has been laid out, when getHeight returns its real size
		// instead of 0.
		headerView1.post(new Runnable() {
			@Override
			public void run() {
				height1 = headerView1.getHeight();
			}
		});

		headerView2.post(new Runnable() {
			@Override
			public void run() {
				height2 = headerView2.getHeight();
			}
		});

		monitorBg.post(new Runnable() {
			@Override
			public void run() {
				height3 = monitorBg.getHeight();
			}
		});

		mapView.post(new Runnable() {
			@Override
			public void run() {
				// Map height is the screen height minus 22 dp, the action bar and the three
				// measured headers. Example: a 1920 px screen at density 3 with a 168 px bar and
				// headers of 300, 150 and 240 px gives 1920 − 66 − 168 − 300 − 150 − 240 = 996 px.
				// A header not yet measured counts as 0.
				RelativeLayout.LayoutParams mapParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						height-(int)(22*deviceDensity)-MUtils.getActionBarHeight(getActivity()) - height3 - height1 - height2);
				mapParams.addRule(RelativeLayout.BELOW, R.id.headerView2);
				mapView.setLayoutParams(mapParams);
			}
		});

		// The meeting details, the refresh-all button and the enlarge button exist only with a
		// meeting. Without one, the main view fills the frame and the details are hidden.
		if (hasEvent) {
			eventDetailView.setVisibility(View.VISIBLE);
			setEventDetailView();

			refreshAll = (ImageButton) rootView.findViewById(R.id.refreshAll);
			enlargeMapBtn = (ImageButton) rootView.findViewById(R.id.enlargeMapView);
			enlargeMapBtn.setVisibility(View.VISIBLE);

			refreshAll.setOnClickListener(this);
			enlargeMapBtn.setOnClickListener(this);

			organizer = (TextView) rootView.findViewById(R.id.organizer);
			topic = (TextView) rootView.findViewById(R.id.topic);
			eventTime = (TextView) rootView.findViewById(R.id.eventTime);
			quantity = (TextView) rootView.findViewById(R.id.quantity);
			TextView members = (TextView) rootView.findViewById(R.id.members);
			members.setText(getActivity().getApplicationContext().getString(R.string.current_members));

			setEventBasicViewData();

			refreshAll.setVisibility(View.VISIBLE);
			refreshAll.setBackgroundResource(R.drawable.refresh_selector);
			ImageButtonClickUtil.setClickState(refreshAll, R.drawable.btn_refresh, R.drawable.btn_refreshed);

			// Markers are drawn only when the host shares location, the same check
			// refreshAllPosition makes.
			if (shareLocation) {
				addAllMarkers();
			}

		} else {
			FrameLayout.LayoutParams mainParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mainView.setLayoutParams(mainParams);
			eventDetailView.setVisibility(View.GONE);
		}

		selfRefresh = (ImageButton) rootView.findViewById(R.id.selfRefresh);
		selfRefresh.setOnClickListener(this);
		ImageButtonClickUtil.setClickState(selfRefresh, R.drawable.btn_show_self, R.drawable.btn_show_self_g);
		}

	/**
	 *  活动上方有多个活动时设置多点效果
	 */
	private void setDotsGroup(){
		dotsGroup = (ViewGroup) rootView.findViewById(R.id.dotsGroupView);
		// Makes one dot per live meeting and highlights the dot for the current meetID. Sizes are
		// dp scaled by density, so at density 3 a dot is 21 px square with 9 px side margins.
		dots = new ImageView[aliveMeetList.size()];

		int dl = dots.length;
		for (int i = 0; i < dl; i++) {
			dotImage = new ImageView(getActivity().getApplicationContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Math.round(7 * deviceDensity), Math.round(7 * deviceDensity));
			params.setMargins(Math.round(3 * deviceDensity), 0, Math.round(3 * deviceDensity), 0);
			dotImage.setLayoutParams(params);
			if (aliveMeetList.get(i) == meetID)
				dotImage.setBackgroundResource(R.drawable.pager_dot_b);
			else
				dotImage.setBackgroundResource(R.drawable.pager_dot_g);
			dots[i] = dotImage;
			dotsGroup.addView(dots[i]);
		}
	}

	/**
	 * 设置基本Views信息
	 */
	private void setEventBasicViewData(){
		topic.setText(getEventData.getTopic());
		organizer.setText(organizerName);

		//设置活动时间
		String currentDate = MDate.getStringDate(System.currentTimeMillis());
		// Fills the time line: with no times, the not-set text; with an end time, the start
		// relative to today and then the end; otherwise only the start.
		if (startTime == 0 && endTime == 0)
			eventTime.setText(getActivity().getApplicationContext().getString(R.string.not_set_time));
		else if (endTime != 0) {
			StringBuffer es = new StringBuffer();
			if (getActivity() != null)
				es.append(MDate.isSameTodayDate(getActivity().getApplicationContext(), currentDate, sTime));
			es.append(" - ").append(MDate.isSameDate(sTime, eTime));
			eventTime.setText(es.toString());
		} else {
			if (getActivity() != null)
				eventTime.setText(MDate.isSameTodayDate(getActivity().getApplicationContext(), currentDate, sTime));
		}

		// The head count covers everyone in memberIDList, quit members included.
		StringBuffer qty = new StringBuffer();
		qty.append(memberIDList.size());
		if (getActivity() != null)
			qty.append(getActivity().getApplicationContext().getString(R.string.person_unit));
		quantity.setText(qty.toString());

		//设置活动地址
		event_place.setTextColor(Color.rgb(100, 100, 100));
		// Place and address fall back to the not-found string when they are null or the text
		// "null".
		if (getEventData.getPlace() == null || getEventData.getPlace().equals("null"))
			event_place.setText(getActivity().getApplicationContext().getString(R.string.no_address_found));
		else
			event_place.setText(getEventData.getPlace());

		event_addr.setTextColor(Color.rgb(150, 150, 150));
		if (getEventData.getAddress() == null || getEventData.getAddress().equals("null"))
			event_addr.setText(getActivity().getApplicationContext().getString(R.string.no_address_found));
		else
			event_addr.setText(getEventData.getAddress());
	}
	/**
	 * 初始化主机状态监视
	 */
	private void setEventDetailView(){
		// Builds the list first, then the counters; both read the lists filled by
		// getGeneralMemberStatus.
		initListView();
		initProgressView();
	}

	/**
	 * 初始化全部状态视图
	 */
	private void initProgressView(){
		waitingView = (RelativeLayout) rootView.findViewById(R.id.waitingView);
		wayView = (RelativeLayout) rootView.findViewById(R.id.wayView);
		arrivedView = (RelativeLayout) rootView.findViewById(R.id.arrviedView);
		quitView = (RelativeLayout) rootView.findViewById(R.id.quitView);

		waitingCounter = (TextView) rootView.findViewById(R.id.waitingCounter);
		wayCounter = (TextView) rootView.findViewById(R.id.wayCounter);
		arrivedCounter = (TextView) rootView.findViewById(R.id.arrivedCounter);
		quitCounter = (TextView) rootView.findViewById(R.id.quitCounter);

		waitingView.setOnClickListener(this);
		wayView.setOnClickListener(this);
		arrivedView.setOnClickListener(this);
		quitView.setOnClickListener(this);

		setProgressValue();
	}

	/**
	 * 同步展示所有人状态进度数据
	 */
	private void setProgressValue(){
		waitingCounter.setText(String.valueOf(waitingQty));
		wayCounter.setText(String.valueOf(wayQty));
		arrivedCounter.setText(String.valueOf(arrivedQty));
		quitCounter.setText(String.valueOf(quitQty));
	}

	/**
	 * 初始化ListView
	 */
	private void initListView(){
		detailLV = (ListView) rootView.findViewById(R.id.detailLV);

		setListViewParams();

		// refreshDetailViewData later swaps new data into this adapter instead of rebuilding it.
		pAdapter = new Progress_Adapter(memberUserList, getDynamicEventData, MUtils.getScreenWidth(getActivity()), startTime);
		detailLV.setAdapter(pAdapter);
		// This listener's onTouch(View, MotionEvent) returns true, so it consumes every touch on
		// the list.
		detailLV.setOnTouchListener(this);
	}

	/**
	 * 设置ListView的Params
	 */
	private void setListViewParams(){
		// Gives the list a fixed height so every row shows inside the outer scroll view. Example:
		// 5 members at density 2 give 5 × 62 × 2 + 10 = 630 px; the 10 is added without density
		// scaling.
		LinearLayout.LayoutParams lvParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (memberUserList.size() * 62 * deviceDensity + 10));//62为每一行的行高，10为borderline dp值
		detailLV.setLayoutParams(lvParams);
	}
	/**
	 * 刷新活动Views信息
	 */
	private void refreshDetailViewData(){
		// Runs after each download or status change. It resizes the list for a changed member
		// count and swaps data into the existing adapter.
		setProgressValue();

		if (pAdapter != null && memberUserList != null) {
			setListViewParams();
			pAdapter.swapProgress(memberUserList, getDynamicEventData);
		}

		// Only the first three refreshes scroll back to the top, so later refreshes keep the
		// user's scroll position. onResume resets the counter.
		if (initBounds < 3){
			mtHandler.post(mScrollViewRunnable); //初始化进来使scrollView不要跳到底部
		}
		initBounds++;
	}

	/**
	 * ScrollView代码；使listView能够顺畅滑动
	 * @param motionEvent
	 */
	@Override
	public void onTouch(MotionEvent motionEvent) {
		// While a finger is down or moving, the outer scroll view is told not to intercept, so the
		// list can scroll. Lifting the finger hands scrolling back; other actions change nothing.
		int action = motionEvent.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:  //点击滑动触发事件
				mainSV.requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
				mainSV.requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_UP:
				mainSV.requestDisallowInterceptTouchEvent(false);
				break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes the event on the list.
		return true;
	}

	/**
	 * 初始化地图id
	 */
	private void initMapView() {

		// initLocation has a null guard, so the later call from activate does nothing once the
		// client already exists.
		initLocation(); //初始化地图定位

		// The first call configures the map once; later calls only make it visible again.
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();

			// Starts the camera at the cached position at zoom 18, before any fix arrives.
			if (selfLatLng != null)
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(selfLatLng, 18.0f));
			aMap.setOnMapLoadedListener(this);//设置地图资源完全加载完毕后的回调函数；确保地图地市的定位点
			setLocationStyle();
			aMap.setOnMapTouchListener(this);
			aMap.setInfoWindowAdapter(this);//设置Marker被点击后infowindow的View和背景target
			aMap.setOnMarkerClickListener(this);//设置点到Marker的进入该Marker被点击后infowindow的View和背景target
		}else {
			mapView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 设置地图属性
	 */
	private void setUpMap() {
		// 自定义系统定位小蓝点
		aMap.getUiSettings().setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示，非必需设置。
		aMap.getUiSettings().setZoomControlsEnabled(false);// 设置缩放按钮。
		aMap.getUiSettings().setScaleControlsEnabled(false);// 控制比例尺控件是否显示
		// Setting this fragment as the location source and enabling the location layer makes the
		// map call activate, which starts updates.
		aMap.setLocationSource(this);// 设置定位监听
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位
		mapView.setVisibility(View.VISIBLE); //原生地图View展示
	}

	/**
	 * 定义浮动视图样式
	 */
	private void setLocationStyle() {
		MyLocationStyle myLocationStyle;
		myLocationStyle = new MyLocationStyle();//初始化定位蓝点样式类myLocationStyle
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.self_position_e));//设置定位蓝点的Icon样式。
		myLocationStyle.strokeColor(Color.argb(70, 39, 181, 255));// 设置圆形的边框颜色
		myLocationStyle.radiusFillColor(Color.argb(20, 39, 181, 255));// 设置圆形的填充颜色
		myLocationStyle.strokeWidth(1.0f);// 设置圆形的边框粗细
		aMap.setMyLocationStyle(myLocationStyle);
	}

	/**
	 * aMap资源全部加载完毕
	 */
	@Override
	public void onMapLoaded() {
		// Draws the pulsing self marker at the cached position once map resources are ready. A
		// zero coordinate is treated as unknown.
		if (selfLatLng != null && selfLatLng.latitude != 0 && selfLatLng.longitude != 0){
			addSelfMarker(selfLatLng);
		}
	}

	/**
	 * 初始化AMap地图单例
	 */
	private void initLocation() {
		// Creates the client only once, and only while the fragment is attached. deactivate nulls
		// it, so the next call builds a fresh one.
		if (mlocationClient == null && getActivity() != null) {
			//初始化amap单例
			mlocationClient = new AMapLocationClient(getActivity().getApplicationContext());
			// Configures high-accuracy mode. The interval is 30 s when the host is on the way in
			// this meeting or VIP display is on, and 60 s otherwise; the && pair binds before the
			// ||.
			mLocationOption = new AMapLocationClientOption();

			mlocationClient.setLocationListener(this);//设置定位监听

			//provider定位，设置定位模式：高精度，同时精准产生返回结果。
			// Power_Saving低功耗模式：不主动使用定位功能，被动的获取其他应用的定位结果。
			// Device_Sensors 仅用设备定位模式:在仅仅依赖于设备传感器定位时使用。
			mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

			//在途或展示VIP时缩短定位间隔
			if (hasEvent && hostProcess > 0 && hostProcess < 100 || showVIP)
				mLocationOption.setInterval(30000L);
			else
				mLocationOption.setInterval(60000L);

			//应用定位参数
			mlocationClient.setLocationOption(mLocationOption);
			//启动定位
			mlocationClient.startLocation();

			System.out.println("MainMap mlocationClient initLocation执行了-");
		}
	}

	private void initZoom(){
		// Raises the zoom to at least 14 with a meeting, or 18 without one. A camera that is
		// already closer keeps its zoom.
		float newZoom = aMap.getCameraPosition().zoom;
		if (hasEvent) {
			if (newZoom < 14)
				newZoom = 14;
			aMap.moveCamera(CameraUpdateFactory.zoomTo(newZoom));
		}else{
			if (newZoom < 18)
				newZoom = 18;
			aMap.moveCamera(CameraUpdateFactory.zoomTo(newZoom));
		}
	}

	/**
	 * 激活地图定位
	 * @param listener
     */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		// The map calls this when its location layer is enabled. The listener kept here draws the
		// blue dot; the client is then started if needed.
		mListener = listener;
		initLocation();
		initZoom();
	}

	/**
	 * 定位成功后后会调用onLocationChanged()方法
	 * @param aLocation
     */
	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// Only fixes with error code 0 are used; failed fixes are logged.
		if (mListener != null && aLocation != null) {
			if (aLocation != null
					&& aLocation.getErrorCode() == 0) {
				mListener.onLocationChanged(aLocation);// 显示系统小蓝点
				location = aLocation;

				// Cancels the fallback in reloadPositionRunnable.
				isDataLoaded = true; //定位已成功；数据已加载
				selfLatLng = new LatLng(aLocation.getLatitude(), aLocation.getLongitude());

				// Without a meeting, the fix only updates the address text, and it is uploaded
				// only when VIP sharing is on.
				if (!hasEvent){
					if (MFormat.getPureAddress(aLocation) != null && !TextUtils.isEmpty(MFormat.getPureAddress(aLocation)))
						event_addr.setText(MFormat.getPureAddress(aLocation));
					else
						event_addr.setText(getActivity().getApplicationContext().getString(R.string.current_position));
					if (showVIP && shareVIPLocation){
						saveAndUploadSelfPosition();
					}
				} else if (shareLocation && hostProcess < 100) {
					// The first fix after creation or resume (initBounds 0) fits the camera and
					// caches the position; later fixes only upload. Uploading stops once
					// hostProcess reaches 100.
					if (initBounds == 0){
						setMarkerBounds(); //首次定位到后将地图范围设置为包含主机、终点以及所有成员定位点
						saveSelfLatLon(); //保存地理位置信息
						initBounds ++;
					}
					saveAndUploadSelfPosition();
				}else if (showVIP && shareVIPLocation){
					saveAndUploadSelfPosition();
				}

				// The self marker is recreated on every fix, replacing the previous one.
				if (aMap != null) {
					addSelfMarker(selfLatLng);
				}

			} else {
				String errText = "Location ERR:" + aLocation.getErrorCode();
				Log.e("AmapErr", errText);
			}
		}
	}

	/**
	 * 上传自身的定位信息
	 */
	private void saveAndUploadSelfPosition(){
		// Stores the fix locally as "lon,lat" before the background upload, which reads
		// hostDynamicUser and location again.
		hostDynamicUser.setAddress(location.getAddress());
		hostDynamicUser.setLocation(String.valueOf(location.getLongitude())+","+String.valueOf(location.getLatitude()));
		mtUserDao.updateUserDynamicDB(hostDynamicUser);

		UploadSelfPositionTask sTask = new UploadSelfPositionTask();
		sTask.execute();
	}

	/**
	 * 将自身经纬度及所在城市保存到本地
	 */
	private void saveSelfLatLon(){
		// Caches the last position and city, which loadData reads back as selfLat and selfLon on
		// the next start. commit writes synchronously.
		if (selfLatLng != null) {
			editor.putString("selfLat", String.valueOf(selfLatLng.latitude));
			editor.putString("selfLon", String.valueOf(selfLatLng.longitude));
		}
		if (location != null){
			editor.putString("selfCity", location.getCity());
		}

		editor.commit();
	}

	/**
	 * 停止地图定位
	 */
	@Override
	public void deactivate() {
		// Also called when the map is enlarged, on pause with no meeting and no VIP display, and
		// on destroy. onActivityResult restarts the client.
		mListener = null;
		if (mlocationClient != null) {
			mlocationClient.unRegisterLocationListener(this);
			mlocationClient.stopLocation();
			mlocationClient.onDestroy();
		}
		mlocationClient = null;
		mLocationOption = null;
	}

	private void addSelfMarker(LatLng selfLatLng){
		// Destroys the previous marker so that only one self marker exists.
		if (selfMarker != null){
			selfMarker.destroy();
		}

		// Nine frames rise through five images and fall back again, giving a pulse as the marker
		// cycles them at the period set below.
		ArrayList<BitmapDescriptor> flashIcons = new ArrayList<BitmapDescriptor>();
		BitmapDescriptor bd0 = BitmapDescriptorFactory.fromResource(R.drawable.self_position0);
		BitmapDescriptor bd1 = BitmapDescriptorFactory.fromResource(R.drawable.self_position1);
		BitmapDescriptor bd2 = BitmapDescriptorFactory.fromResource(R.drawable.self_position2);
		BitmapDescriptor bd3 = BitmapDescriptorFactory.fromResource(R.drawable.self_position3);
		BitmapDescriptor bd4 = BitmapDescriptorFactory.fromResource(R.drawable.self_position4);
		BitmapDescriptor bd5 = BitmapDescriptorFactory.fromResource(R.drawable.self_position3);
		BitmapDescriptor bd6 = BitmapDescriptorFactory.fromResource(R.drawable.self_position2);
		BitmapDescriptor bd7 = BitmapDescriptorFactory.fromResource(R.drawable.self_position1);
		BitmapDescriptor bd8 = BitmapDescriptorFactory.fromResource(R.drawable.self_position0);
		flashIcons.add(bd0);
		flashIcons.add(bd1);
		flashIcons.add(bd2);
		flashIcons.add(bd3);
		flashIcons.add(bd4);
		flashIcons.add(bd5);
		flashIcons.add(bd6);
		flashIcons.add(bd7);
		flashIcons.add(bd8);

		selfMarker = aMap.addMarker(new MarkerOptions()
				.position(selfLatLng)
				.anchor(0.5f,0.5f)
				.icons(flashIcons)
				.period(16));
	}

	/**
	 * 首次加载时显示活动匹配自动定位点
	 */
	private void addAllMarkers(){
		// The terminal title is a joined list of place, a placeholder phone and the meeting ID;
		// render shows only its first element.
		String terminalTitle = MFormat.jointString(getEventData.getPlace(), "no Tel needed");//终点标注标题
		terminalTitle = MFormat.jointString(terminalTitle, String.valueOf(meetID));
		terminalMarker = aMap.addMarker(new MarkerOptions().position(terminalLatLng).title(terminalTitle)
				.snippet(getEventData.getAddress())
				.draggable(false)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.btn_terminal)));

			// Member markers are downloaded only when another member has departed or arrived.
			if (exclusiveMemberIDList.size() > 0) // 排除主机后一个人或人以上的列表
				setDynamicUserPosition(); //首次加载时创建所有成员的位置标注
			// Automatic positioning starts after 6 s only for a live meeting in which the host or
			// someone else is moving.
			if (!eventIsTerminated && (someOneDeparted || (hostProcess > 0 && hostProcess < 100))) { //主机在途或者有其他成员已出发
				mtHandler.postDelayed(initAutoPositioning, 6000L); //自动刷新成员位置
			}
	}

	/**
	 * 首次获取成员的预测位置
	 */
	private void setDynamicUserPosition(){
		// Starts a background download of the meeting and member positions; without a meeting it
		// does nothing.
		if (hasEvent){
			DownloadPositionTask dTask = new DownloadPositionTask();
			dTask.execute();
		}
	}

	/**
	 * 根据自身、终点以及所有成员的经纬度设置MarkerBounds
	 */
	public void setMarkerBounds(){
		// Includes self, terminal and member points, skipping null or zero coordinates. The camera
		// then fits them with 14 px padding and zooms out one more step.
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		if (selfLatLng != null && selfLatLng.latitude != 0 && selfLatLng.longitude != 0){
			bounds.include(selfLatLng);
		}
		if (terminalLatLng != null && terminalLatLng.latitude != 0 && terminalLatLng.longitude != 0){
			bounds.include(terminalLatLng);
		}

		int mSize = memberLatLngList.size();
		if (mSize > 0) {
			for (int i = 0; i < mSize; i++) {
				if (memberLatLngList.get(i) != null && memberLatLngList.get(i).latitude != 0 && memberLatLngList.get(i).longitude != 0) {
					bounds.include(memberLatLngList.get(i));
				}
			}
		}

		if (bounds != null){
			aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 14));
			aMap.moveCamera(CameraUpdateFactory.zoomOut());
		}
	}

	private void closeToTerminal(){
			// Shows the arrival button once the start time has passed or the straight-line
			// distance to the terminal is under 1,500 m. selfLatLng must be set.
			if (System.currentTimeMillis() >= startTime ||
					AMapUtils.calculateLineDistance(selfLatLng, terminalLatLng) < 1500.0f){ //直线距离小于1500米
				countEnded();
		}
	}

	private void countEnded(){
		// Stops and hides the countdown if there is one, then applies the late styling and enables
		// the arrival button.
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countText.setVisibility(View.GONE);
			countText.setBackground(null); //【内存】
		}
		isLateView();
		statusController.setImageResource(R.drawable.btn_arrival);
		statusController.setVisibility(View.VISIBLE);
		statusController.setEnabled(true);
	}

	/**
	 * 设置到集合时间为止的倒计时
     */
	private void setCountTimer(){
		if (getActivity() != null) {
			// Counts down to startTime in 1 s ticks.
			countDownTimer = new CountDownTimer((startTime - System.currentTimeMillis()), 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					// While the whole-minute count is above 1 (at least 120 s left), shows hours :
					// minutes; below that it switches to the arrival button. Example: 5,430,000 ms
					// gives hour 1 and minute 1,830,000 / 60,000 = 30, shown as "01 : 30".
					if (millisUntilFinished/60000 > 1){
						int hour;
						statusController.setVisibility(View.GONE);
						statusController.setEnabled(false);
						countText.setVisibility(View.VISIBLE);
						countText.setBackgroundResource(R.drawable.ima_count_down);

						StringBuffer ct = new StringBuffer();
						hour = (int) Math.floor(millisUntilFinished / (3600 * 1000));
						ct.append(timerDisplay(hour)).append(" : ");
						int minute =(int) Math.floor((millisUntilFinished % (3600 * 1000)) / (60 * 1000));
						ct.append(timerDisplay(minute));
						countText.setText(ct.toString());
					}else {
						countEnded();
					}
				}

				@Override
				public void onFinish() {
					Log.d("出发后倒计时", "onFinish -- 倒计时结束");
					countEnded();
				}
			};
			countDownTimer.start();
		}
	}

	/**
	 * 将计时补齐零
	 * @param time 获取的应显示时间
	 * @return 按照标准规则
     */
	private String timerDisplay(int time){
		// Produces two-digit text: 7 gives "07", 12 gives "12", and 0 or a negative value gives
		// "00". Values of 100 or more print all their digits.
		String temp = "00";
		if (time >= 10) // 当大于等于10的时候
			temp = String.valueOf(time);
		else if (time > 0 && time < 10) // 当小于10的时候补零
			temp = "0" + String.valueOf(time);
		return temp;
	}

	/**
	 * 设置定位监视画面的左侧
	 */
	private void setUpStatusMonitor(){
		// Chooses the button for the current state: ended; depart at process 0; countdown plus
		// arrival check at 1 to 99; arrived; or create when there is no meeting.
		statusController.setOnClickListener(this);
		if (hasEvent) {
			if (eventIsTerminated){ //活动已结束
				eventEndView();
			}else if (hostProcess != 100 && getDynamicEventData.getStatus() != 100) { //活动未结束，status不等于已经到达
				isLateView();
				if (hostProcess == 0){ //待起飞
					statusController.setEnabled(true);
					statusController.setImageResource(R.drawable.btn_depart);
				}else if (hostProcess > 0 && hostProcess < 100){ //已经起飞
					setCountTimer();
					// After 6 s, checks whether the host is already near the terminal, to switch
					// to the arrival button early.
					mtHandler.postDelayed(clickForArrivalRunnable, 6000L); //检测是否接近终点
				}
			}else {
				statusController.setImageResource(R.drawable.btn_arrived);
			}
		}else {
			statusController.setImageResource(R.drawable.btn_create);
		}
	}

	private void eventEndView(){
		statusController.setImageResource(R.drawable.btn_started_ended);
		statusController.setBackgroundResource(0); //【内存】
		statusController.setEnabled(false);
	}

	/**
	 * 活动已开始而主机尚未到达时展示迟到警告
	 */
	private void isLateView(){
		// Applies red styling once the start time has passed and the host has not arrived.
		// isNotLate then stays false, so UploadSelfPositionTask stops re-checking.
		if (isEventStarted() && hostProcess < 100){
			statusController.setBackgroundResource(R.drawable.circle_monitor_r_selector);
			isNotLate = false;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.enlargeMapView:
			// Location stops while the full-screen map dialog is open. Request code 100, set here
			// as the target request, brings control back to onActivityResult, which restarts it.
			deactivate(); //停止地图定位
			// The null check keeps a second tap from opening another dialog.
			if (mapViewDialog == null) {
				mapViewDialog = MapView_Dialog.getInstance(meetID);
				mapViewDialog.setTargetFragment(MainMap_Activity.this, 100);
				mapViewDialog.show(getChildFragmentManager(),"mapViewDialog");
			}
			break;
		case R.id.selfRefresh: //刷新自身位置
			refreshSelfPosition();
			break;
		case R.id.refreshAll: //刷新全部
			refreshAllPosition();
			break;
		case R.id.statusController:
			if (!LoginModel.isNetworkAvailable(getActivity().getApplicationContext())){
				ToastUtil.mtToast(getActivity().getApplicationContext(),getActivity().getApplicationContext().getString(R.string.no_access_network_status));
			}else {
				statusButtonClicked();
			}
			break;
		case R.id.waitingView:
			// Each counter opens a popup of its group only when that group is not empty.
			if (waitingList.size() > 0) {
				member_popup = new Member_Popup((MainActivity) getActivity(), waitingList,
						getActivity().getApplicationContext().getString(R.string.waiting_to_takeoff));
				member_popup.showPopupWindow(waitingView);
			}
			break;
		case R.id.wayView:
			if (wayList.size() > 0) {
				member_popup = new Member_Popup((MainActivity) getActivity(), wayList,
						getActivity().getApplicationContext().getString(R.string.on_the_way));
					member_popup.showPopupWindow(wayView);
				}
			break;
		case R.id.arrviedView:
			if (arrivedList.size() > 0) {
				member_popup = new Member_Popup((MainActivity) getActivity(), arrivedList,
						getActivity().getApplicationContext().getString(R.string.arrived));
				member_popup.showPopupWindow(arrivedView);
			}
			break;
		case R.id.quitView:
			if (quitList.size() > 0) {
				member_popup = new Member_Popup((MainActivity) getActivity(), quitList,
						getActivity().getApplicationContext().getString(R.string.has_quit));
				member_popup.showPopupWindow(quitView);
			}
			break;
		// These two buttons belong to statusDialog and are wired in statusButtonClicked.
		case R.id.tDDismissBtn:
			MUtils.dismissDialog(statusDialog);
			break;
		case R.id.tDConfirmBtn:
			// The dialog is cleared before confirming, so a repeated tap finds it null and does
			// nothing.
			if (statusDialog != null) {
				statusDialog.dismiss();
				statusDialog = null;
				statusChangeConfirmed(); //确认发射/到达
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 100 matches the target set when the map dialog opened. This branch restores
		// the map, location and camera bounds.
		if (requestCode == 100){
			mapView.onResume();
			initLocation();
			if (aMap != null)
				setUpMap();
			else
				initMapView();

			getChildFragmentManager().beginTransaction().remove(mapViewDialog).commitAllowingStateLoss();
			if (mapViewDialog != null) {
				mapViewDialog.dismiss();
				mapViewDialog = null;
			}
			setMarkerBounds();
			Log.e("AmapErr","MainMap Location onActivityResult:激活定位后 mlocationClient： "+mlocationClient+"-mapViewDialog ? -"+mapViewDialog);
		}
	}

	/**
	 * 调用定位功能返回的Activity
	 */
	@Override
	public void onResume() {
		// Scrolls to the top, cancels pending auto-positioning, and resets initBounds so the next
		// fix refits the camera.
		mtHandler.post(mScrollViewRunnable);
		removePositioningTask();
		initBounds = 0;
		mapView.onResume();
		super.onResume();
	}

	/**
	 * 离开定位功能的Activity
	 */
	@Override
	public void onPause() {
		mapView.onPause();
		// Location keeps running in the background when a meeting or the VIP view needs it.
		if (!hasEvent && !showVIP)
			deactivate();//关闭系统定位
		System.out.println("lumo MainMap onPause 执行了--"+System.currentTimeMillis());
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 销毁Activity
	 */
	@Override
	public void onDestroy() {
		System.out.println("lumo MainMap onDestroy 执行了-"+System.currentTimeMillis());
		// Stops location, caches the position and schedules clearing; the clearing itself runs 500
		// ms later through clearRunnable.
		deactivate();//销毁位置服务类
		removeAllView();//清除View
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropped so that a recreated view inflates fresh.
		rootView = null;
		System.out.println("lumo MainMap onDestroyView执行了-");
	}

	/**
	 * 从本地存储和本地暂存中移除View和所用到的地图资源
	 */
	private void removeAllView() {
		initBounds = 0;
		saveSelfLatLon();
		removePositioningTask();
		mtHandler.postDelayed(clearRunnable, 500); //延迟清楚避免冲突
	}

	private void removePositioningTask(){
		if (mtHandler != null && autoPositioningRunnable != null){
			// Removing this runnable cancels the repeating loop that setAutoPositionTask
			// schedules.
			mtHandler.removeCallbacks(autoPositioningRunnable); //首先清楚自动定位执行任务
		}
	}

	/**
	 * 清楚View和地图资源
	 */
	private void clearMemory(){
		// Releases markers, map, views, timer, dialog and popup through MUtils helpers. It runs
		// from clearRunnable after onDestroy.
		MUtils.dismissMapViewDialog(mapViewDialog);
		mListener = null;
		location = null;
		MUtils.clearMarker(selfMarker);
		MUtils.clearMarker(terminalMarker);
		MUtils.clearMarkers(memberMarkers);
		MUtils.clearMapView(mapView); //【内存】
		MUtils.clearFullAMap(aMap); //【内存】

		MUtils.clearRelativeLayout(mainView);
		MUtils.clearRelativeLayout(progressBarView);
		MUtils.clearRelativeLayout(waitingView); //【内存】
		MUtils.clearRelativeLayout(wayView); //【内存】
		MUtils.clearRelativeLayout(arrivedView); //【内存】
		MUtils.clearRelativeLayout(quitView); //【内存】
		MUtils.clearLinearLayout(eventDetailView); //【内存】
		MUtils.clearLV(detailLV); //【内存】
		MUtils.clearScrollView(mainSV); //【内存】

		MUtils.clearImageView(dotImage);
		MUtils.clearImageViews(dots);
		MUtils.clearViewGroup(dotsGroup);
		MUtils.clearImageButton(refreshAll);
		MUtils.clearImageButton(selfRefresh);
		MUtils.clearImageButton(enlargeMapBtn);
		MUtils.clearImageButton(statusController);

		MUtils.dismissCountDownTimer(countDownTimer);
		MUtils.dismissDialog(statusDialog); //【内存】
		MUtils.dismissMemberPopup(member_popup);
	}

	/**
	 * 刷新自身位置
	 */
	private void refreshSelfPosition(){
		// Shows one toast when neither network nor GPS is available and another when only the
		// network is missing; otherwise it recentres on the user.
		if (!LoginModel.isNetworkAvailable(getActivity().getApplicationContext()) &&
				!LoginModel.isOpenGPS(getActivity().getApplicationContext())){
			ToastUtil.mtToast(getActivity().getApplicationContext(),getActivity().getApplicationContext().getString(R.string.no_access_network_gps));
		}else if (!LoginModel.isNetworkAvailable(getActivity().getApplicationContext())){
			ToastUtil.mtToast(getActivity().getApplicationContext(),getActivity().getApplicationContext().getString(R.string.no_access_network));
		}else {
			setUpMap(); //重启地图视图
			hideInfoWindow(); //移除所有infoWindow
			float newZoom;
			// The latest fix is preferred over the cached position.
			if (location != null){
				selfLatLng = new LatLng(location.getLatitude(), location.getLongitude());}
			if (selfLatLng != null) {
				// Keeps a closer zoom but raises anything below 18, and tilts the camera 30
				// degrees.
				newZoom = aMap.getCameraPosition().zoom;
				if (newZoom < 18)
					newZoom = 18;
				aMap.moveCamera(CameraUpdateFactory.newCameraPosition
						(new CameraPosition(selfLatLng, newZoom, 0, 30)));
			} else {
				ToastUtil.show(getActivity().getApplicationContext(),getActivity().getApplicationContext().getString(R.string.no_access_current_location));
			}
		}
	}

	/**
	 * 刷新所有位置
	 */
	private void refreshAllPosition(){

			if (getActivity() != null && !LoginModel.isNetworkAvailable(getActivity().getApplicationContext()) &&
					!LoginModel.isOpenGPS(getActivity().getApplicationContext())) {
				ToastUtil.mtToast(getActivity().getApplicationContext(), getActivity().getApplicationContext().getString(R.string.no_access_network_gps));
			} else if (getActivity() != null && !LoginModel.isNetworkAvailable(getActivity().getApplicationContext())) {
				ToastUtil.mtToast(getActivity().getApplicationContext(), getActivity().getApplicationContext().getString(R.string.no_access_network));
			} else {
				setUpMap(); //重启地图视图
				if (hasEvent) { //当有活动的时候
					if (shareLocation) { //主机分享地图自动定位信息
						// Ignored while a download started here is still pending.
						// DownloadPositionTask clears markerAreUpdated when it finishes.
						if (markerAreUpdated == false) { //防止重复执行Markers更新任务
							shouldHideWindow = true; //切记：校正完毕后隐藏InfoWindow
							markerAreUpdated = true;
							setDynamicUserPosition();
							// Redraws the meeting text after 2 s while the slower download
							// finishes.
							mtHandler.postDelayed(refreshBasicViewRunnable, 2000);//校正位置相对较慢，同步页面刷新
						}
					} else {
						ToastUtil.mtToast(getActivity().getApplicationContext(), getActivity().getApplicationContext().getString(R.string.share_loc_closed_alert));
					}
				} else {
					// Without a meeting, animates to the user's own position over 1 s.
					if (selfLatLng != null) {
						aMap.animateCamera(CameraUpdateFactory.newCameraPosition
										(new CameraPosition(selfLatLng, 18, 0, 30)),
								1000, null);
					} else {
						ToastUtil.show(getActivity().getApplicationContext(), getActivity().getApplicationContext().getString(R.string.no_access_current_location));
					}
				}
			}
	}

	/**
	 * 点击statusBtn后进行的操作
	 */
	private void statusButtonClicked(){
		// Builds a confirm dialog whose buttons route back to onClick. With no meeting it opens
		// creation instead.
		if (hasEvent) { //活动对已创建
			statusDialog = new Dialog(getActivity());
			statusDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			statusDialog.setContentView(R.layout.malert_tdialog);
			statusDialog.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);
			TextView titleText = (TextView) statusDialog.findViewById(R.id.alertTitle);
			TextView bodyText = (TextView) statusDialog.findViewById(R.id.alertMessage);
			bodyText.setVisibility(View.VISIBLE);

			Button cancelBtn = (Button) statusDialog.findViewById(R.id.tDDismissBtn);
			Button confirmBtn = (Button) statusDialog.findViewById(R.id.tDConfirmBtn);

			cancelBtn.setOnClickListener(this);
			confirmBtn.setOnClickListener(this);

			if (!eventIsTerminated) {
				if (hostProcess == 0){ //主机尚未开始行动
					int hostCurrentProcess = 0;
					// Reads the host's CurrentProcess and CurrentMeet fresh from the DAO rather
					// than the cached host object.
					if (mtUserDao.findUserDynamicData(hostID).getCurrentProcess() != null &&
							!TextUtils.isEmpty(mtUserDao.findUserDynamicData(hostID).getCurrentProcess()) &&
							!mtUserDao.findUserDynamicData(hostID).getCurrentProcess().equals("null")) {
						hostCurrentProcess = Integer.valueOf(mtUserDao.findUserDynamicData(hostID).getCurrentProcess());
					}
					String currentMeet = mtUserDao.findUserDynamicData(hostID).getCurrentMeet();
					if (currentMeet != null && !TextUtils.isEmpty(currentMeet) && !currentMeet.equals("null") && !currentMeet.equals("<null>")) {
						hostCurrentMeet = Integer.parseInt(currentMeet);
					}
					// Blocks departure when the host is already on the way (1 to 99) in another
					// live meeting.
					if (hostCurrentMeet != meetID && aliveMeetList.contains(hostCurrentMeet) && hostCurrentProcess > 0 && hostCurrentProcess < 100) {
						ToastUtil.mtToast(getActivity().getApplicationContext(), getActivity().getApplicationContext().getString(R.string.multi_current_meets));
					}else {
						titleText.setText(getActivity().getApplicationContext().getString(R.string.takeoff_now));
						// Shows the too-early text when the start is more than four hours
						// (14,400,000 ms) away, but the dialog still allows departure. Example: a
						// start 5 h away gives 18,000,000 − 14,400,000 > 0.
						if (startTime - System.currentTimeMillis() - 14400000L > 0){
							bodyText.setText(getActivity().getApplicationContext().getString(R.string.takeoff_too_early));
						}else {
							bodyText.setText(getActivity().getApplicationContext().getString(R.string.takeoff_and_inform));
						}
						statusDialog.show();
					}
				}
				// Arrival needs a fix to measure the distance to the terminal.
				if (hostProcess > 0 && hostProcess < 100 && location == null){ //尚未定位，无法判断与终点的距离
					ToastUtil.show(getActivity().getApplicationContext(), getActivity().getApplicationContext().getString(R.string.no_access_current_location));
				}else if (hostProcess > 0 && hostProcess < 100){ //主机已起飞，未到达会议现场
					titleText.setText(getActivity().getApplicationContext().getString(R.string.arrival_now));
					// Shows the too-far text beyond 1,500 m of straight-line distance, though
					// confirming is still possible.
					if (AMapUtils.calculateLineDistance(new LatLng(location.getLatitude(), location.getLongitude()), terminalLatLng) > 1500.0f){
						bodyText.setText(getActivity().getApplicationContext().getString(R.string.arrival_too_far));
					}else {
						bodyText.setText(getActivity().getApplicationContext().getString(R.string.arrival_and_inform));
					}
					statusDialog.show();
				}else if (hostProcess == 100){
					ToastUtil.mtToast(getActivity(), getActivity().getApplicationContext().getString(R.string.arrived_already));
				}
			}else {
				ToastUtil.mtToast(getActivity(), getActivity().getApplicationContext().getString(R.string.event_has_ended));
			}
		}else { //当活动不存在时
			startToCreate();//创建活动
		}
	}

	/**
	 * 在Dialog点击确认后，根据主机状态进行事件设置
	 */
	private void statusChangeConfirmed(){
		// A fix is required because the task records the position. Process 0 departs with value 1,
		// 1 to 99 arrives with value 100, and 100 does nothing.
		if (location == null){ //尚未定位，无法记录出发或到达位置
			ToastUtil.show(getActivity().getApplicationContext(), getActivity().getApplicationContext().getString(R.string.no_access_current_location));
		}else if (hostProcess == 0){ //完全初始化状态，主机开始动身，记录初始距离
			DynamicUpdateTask toTask = new DynamicUpdateTask(); //涉及到成员进度行为的状态发生变化放在新的update线程中
			toTask.execute(1);
		}else if (hostProcess > 0 && hostProcess < 100){ //已经出发，但是总体未达成目标
			DynamicUpdateTask arrivalTask = new DynamicUpdateTask(); //涉及到成员进度行为的状态发生变化放在新的update线程中
			arrivalTask.execute(100);
		}
	}

	/**
	 * 设置自动定位
	 */
	private void setAutoPositionTask(){
		// Reschedules the download loop every 60 s once the host has departed and every 120 s
		// while waiting. Rescheduling stops when everyone has arrived.
		if (!allArrived){ //如果不是所有人均到达时
			if (hostProcess > 0) { //自身已出发
				mtHandler.postDelayed(autoPositioningRunnable, 60000L);
			} else {
				mtHandler.postDelayed(autoPositioningRunnable, 120000L);
			}
		}
	}

	/**
	 * 创建活动界面
	 */
	private void startToCreate(){
		// The creation screen replaces this activity, which is finished.
		if (!LoginModel.isNetworkAvailable(getActivity())){
			ToastUtil.mtToast(getActivity().getApplicationContext(),getActivity().getApplicationContext().getString(R.string.no_access_network_retry));
		}else {
			Intent nIntent = new Intent(getActivity(), SearchPlace_Activity.class);
			getActivity().startActivity(nIntent);
			getActivity().finish();
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
			if (aMap != null) {
				marker.showInfoWindow();
			}
		// Returning false leaves the map's default marker-click handling in place.
		return false;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// Builds a new info view on every call, filled by render.
		View infoWindow = getActivity().getLayoutInflater().inflate(
				R.layout.marker_info_window, null);
		render(marker, infoWindow);
		return infoWindow;
	}

	/**
	 * 如果定义了自定义样式的窗口，默认信息窗口就不会呈现
	 */
	@Override
	public View getInfoContents(Marker marker) {
		View infoWindow = getActivity().getLayoutInflater().inflate(
				R.layout.marker_info_window, null);
		render(marker, infoWindow);
		return infoWindow;
	}

	/**
	 * 自定义infoWindow窗口标注
	 * @param marker markerSelected
	 * @param view 自定义View
     */
	public void render(Marker marker, View view) {
		// Also moves the camera onto the marker at zoom 18 or closer.
		float newZoom = aMap.getCameraPosition().zoom;
		if (newZoom < 18)
			newZoom = 18;
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude), newZoom));

		LinearLayout vibrationBtnView = (LinearLayout) view.findViewById(R.id.vibrationBtnView);
		LinearLayout routeBtnView = (LinearLayout) view.findViewById(R.id.routeBtnView);
		LinearLayout callBtnView = (LinearLayout) view.findViewById(R.id.callBtnView);
		// The vibrate, route and call buttons are hidden for every marker.
		vibrationBtnView.setVisibility(View.GONE);
		callBtnView.setVisibility(View.GONE);
		routeBtnView.setVisibility(View.GONE);

		String title = marker.getTitle();
		TextView targetTitle = (TextView) view.findViewById(R.id.targetTitle);
		if (title != null) {
			ArrayList<String> titleString = new ArrayList<String>();
			// Titles are joined lists (member name, phone and ID, or place, placeholder and
			// meeting ID); only the first element is shown.
			titleString = MFormat.StringConvertToStringList(title);
			targetTitle.setText(titleString.get(0));
		} else {
			targetTitle.setText("");
		}

		TextView targetAddr = (TextView) view.findViewById(R.id.targetAddr);
		if (marker.getSnippet() != null) {
			targetAddr.setText(String.valueOf(marker.getSnippet()));
		} else {
			targetAddr.setText(getActivity().getApplicationContext().getString(R.string.cannot_get_position));
		}
	}

	/**
	 * 隐藏地图上所有标注的InfoWindow
	 */
	private void hideInfoWindow(){
		// Hides the windows of markers on screen, plus the terminal marker explicitly.
		if (aMap != null && aMap.getMapScreenMarkers() != null){
			int markerSize = aMap.getMapScreenMarkers().size();
			if (markerSize > 0){
				for (int i=0;i<markerSize;i++){
					aMap.getMapScreenMarkers().get(i).hideInfoWindow();
				}
			}
		}
		if (terminalMarker != null){terminalMarker.hideInfoWindow();}
	}

	/**
	 * 发送通知并返回连接通知情况
	 */
	public static String sendPush(String appKey, String masterSecret, String pushStatus, Collection<String> alias, String pushMessage, int meetId, int hostId) {
		// Builds a payload only for status "104" (sent on departure) or "105" (sent on arrival).
		// Returns "success"; "JPushAPIRequestException" on a request error; or "networkerror" when
		// the connection fails, because that catch leaves the initial value.
		JPushClient jpushClient = new JPushClient(masterSecret, appKey, 5);

		//构建PushPayload
		PushPayload payload = null;
		if (pushStatus.equals("104")) {
			payload = buildPushObject_android_and_ios(alias, pushMessage, "104", meetId, hostId);
		}else if (pushStatus.equals("105")) { //105
			payload = buildPushObject_android_and_ios(alias, pushMessage, "105", meetId, hostId);
		}
		//发送推送
		String pushResult = "networkerror";
		try {
			jpushClient.sendPush(payload);
			pushResult = "success";
		} catch (APIConnectionException e) {
		} catch (APIRequestException e) {
			pushResult = "JPushAPIRequestException";
		}

		return pushResult;
	}

	/**
	 * 向一个set内的某特定用户发通知
	 * @param memberAlias
	 * @param message
	 * @param subType
	 * @return
	 */
	public static PushPayload buildPushObject_android_and_ios(Collection<String> memberAlias, String message, String subType, int meetId, int hostId) {
		// Targets Android and iOS devices registered under the given aliases, with production
		// APNs. Both notifications carry type "1", the subtype, meeting ID, sender ID and a send
		// time; iOS also raises the badge by 1.
		return PushPayload.newBuilder()
				.setPlatform(Platform.android_ios())
				.setAudience(Audience.alias(memberAlias))
				.setOptions(Options.newBuilder().setApnsProduction(true).build())
				.setNotification(Notification.newBuilder()
						.setAlert(message)
						.addPlatformNotification(AndroidNotification.newBuilder()
								.addExtra("NotificationType", "1")
								.addExtra("NotificationSubType", subType)
								.addExtra("MeetID", String.valueOf(meetId))
								.addExtra("SenderID", String.valueOf(hostId))
								.addExtra("Time", String.valueOf(System.currentTimeMillis())).build())
						.addPlatformNotification(IosNotification.newBuilder()
								.incrBadge(1)
								.addExtra("NotificationType", "1")
								.addExtra("NotificationSubType", subType)
								.addExtra("MeetID", String.valueOf(meetId))
								.addExtra("Time", String.valueOf(System.currentTimeMillis()))
								.addExtra("SenderID", String.valueOf(hostId)).build())
						.build())
				.build();
	}

	/**
	 * 自动展示成员定位信息
	 */
	class DownloadPositionTask extends AsyncTask<Void, Void, Integer> {
		//在子线程中填入新列表，完成后在主线程中替换，避免页面读取正在清空的列表
		private final ArrayList<MTUser> newExclusiveList = new ArrayList<MTUser>(), newUserList = new ArrayList<MTUser>();

		@Override
		protected Integer doInBackground(Void... params) {
			// Returns 1 when the meeting and members were refreshed and 0 if any step threw;
			// onPostExecute touches markers only on 1.
			int result = 0;

			// The shared lists are cleared before the network call, so if the call fails they stay
			// empty until the next successful run.
			memberIDList.clear(); //清空成员ID

			memberStatusList.clear();
			//更新活动成员状态信息
			try {
				JSONObject meetReturnObj = LoginModel.searchMeet(meetID);
				JSONArray returnData = (JSONArray) meetReturnObj.get("datas");
				JSONObject meetReturnItem = returnData.getJSONObject(0);

				if (meetReturnItem.getString("MemberStatus") != null) {
					String dynamicMS = meetReturnItem.getString("MemberStatus");
					memberStatusList = MFormat.getOriginIntegerList(dynamicMS);
					memberIDList= MFormat.StringConvertToIntegerList(meetReturnItem.getString("MemberList"));

					// When the local meeting status is above 3, such as 100 after arrival, it
					// overrides the downloaded status.
					int localStatus = getDynamicEventData.getStatus(); //如果主机已经到达，通过本地数据暂存避免误返回status值0

					getEventData = mtMeetDao.prepareCloudMeetDataToDB(meetReturnItem);
					getDynamicEventData = mtMeetDao.prepareCloudMeetDataToDB(meetReturnItem);
					if (localStatus > 3){ //当本地status大于3的时候，不再取返回值
						getEventData.setStatus(localStatus);
						getDynamicEventData.setStatus(localStatus);
					}

					mtMeetDao.updateMeetDB(getEventData);
					mtMeetDao.updateDynamicMeetDB(getDynamicEventData);
				}

				getExclusiveMemberList();//获取所有主机外的成员列表

				if (memberIDList.size() > 0) {
					//更新成员位置
					int eSize = memberIDList.size();
					MTUser vipDynamicUser = new MTUser();
					// This local list shadows the field. It starts from the stored status string,
					// takes the overrides below, and is saved back into getDynamicEventData; the
					// counters later come from the field read from the server.
					ArrayList<Integer> memberStatusList = new ArrayList<Integer>();
					memberStatusList = MFormat.getOriginIntegerList(getDynamicEventData.getMemberStatus());
					for (int i = 0; i < eSize; i++) {
						MTUser memberDynamicUser = mtUserDao.findUserDynamicData(memberIDList.get(i));

						// Makes one request per member; any failure jumps to the catch and the run
						// returns 0.
						JSONObject locationResultObj = LoginModel.loadMemberCloudData(memberIDList.get(i));
						JSONArray locationData = (JSONArray) locationResultObj.get("datas");
						JSONObject memberLocationObj = locationData.getJSONObject(0);
						memberDynamicUser = mtUserDao.prepareDynamicUserCloudDataToDB(memberLocationObj, memberDynamicUser.getStatus()); //更新成员地址信息
						mtUserDao.updateUserDynamicDB(memberDynamicUser);
						newUserList.add(memberDynamicUser);
						// Only departed or arrived members other than the host enter the marker
						// list.
						if (exclusiveMemberIDList.contains(memberIDList.get(i))) {
							newExclusiveList.add(memberDynamicUser); //获取主机外已出发成员的实体类MTUser
						}
						// The host's slot takes the locally known hostProcess when the host is in
						// this meeting.
						if (hostCurrentMeet == meetID && i == hostPosition){
							memberStatusList.set(hostPosition, hostProcess );// 【替换host位置的成员状态】
						}
						// More than two hours before the start, a member who already reports
						// progress in this meeting gets that progress instead of the stored
						// status.
						if (startTime > System.currentTimeMillis() && startTime - System.currentTimeMillis() > 7200000L
								&& memberDynamicUser.getCurrentMeet().equals(String.valueOf(meetID)) && Integer.valueOf(memberDynamicUser.getCurrentProcess()) > 0){ //成员已经出发的
							memberStatusList.set(i, Integer.valueOf(memberDynamicUser.getCurrentProcess()));// 【以加载的距离信息替换原有的占位错误】
						}
					}
					getDynamicEventData.setMemberStatus(MFormat.integerListConvertToString(memberStatusList));
				}else {
					result = 1;//无成员时同样视为完成
				}

					// Recounts the groups and counters from memberStatusList.
					getGeneralMemberStatus();//获取某一时刻所有成员状态数据

					result = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		protected void onPostExecute(Integer result) {
			// Swaps in the lists built on the worker thread, so views and open popups never see
			// half-filled lists.
			if (result == 1) {
				exclusiveDynamicUserList = newExclusiveList;
				memberUserList = newUserList;
				eventIsTerminated = isEventTerminated();
				if (eventIsTerminated){
					eventEndView();
				}

				if (exclusiveDynamicUserList.size() > 0) { //存在主机外已出发的成员
					// Old member markers and points are removed before the new set is drawn.
					MUtils.clearMarkers(memberMarkers); //清楚所有标注内存空间
					memberLatLngList.clear();
					ArrayList<Integer> shareCloseList = new ArrayList<Integer>();
					int dSize = exclusiveDynamicUserList.size();
					String abbre = "";
						for (int i = 0; i < dSize; i++) {
							// A marker needs location sharing on, CurrentMeet equal to this
							// meeting, and a location that is not missing or "0.0, 0.0". Members
							// with sharing off are collected into shareCloseList.
							if (exclusiveDynamicUserList.get(i).getShareLoc() != null && exclusiveDynamicUserList.get(i).getShareLoc().equals("Y")) { //成员开启了位置共享
								if (exclusiveDynamicUserList.get(i).getCurrentMeet() != null && exclusiveDynamicUserList.get(i).getCurrentMeet().equals(String.valueOf(meetID))) {//当成员还处在本活动中
									if (exclusiveDynamicUserList.get(i).getLocation() == null || exclusiveDynamicUserList.get(i).getLocation().equals("0.0, 0.0") || exclusiveDynamicUserList.get(i).getLocation() == "") {
										System.out.println("lumo 地图定位：用户ID：" + exclusiveDynamicUserList.get(i).getUserId() + "无法定位");
									} else {
										LatLng memberLatLng = MFormat.getLatLng(exclusiveDynamicUserList.get(i).getLocation());
										memberLatLngList.add(memberLatLng);

										String memberName;
										if (exclusiveDynamicUserList.get(i).getNickName() != null && !exclusiveDynamicUserList.get(i).getNickName().equals("")) {
											memberName = exclusiveDynamicUserList.get(i).getNickName();
											// abbre, the first character of the nickname, is drawn
											// onto the marker icon.
											abbre = exclusiveDynamicUserList.get(i).getNickName().substring(0, 1);
										} else {
											memberName = getActivity().getApplicationContext().getString(R.string.anonymous_member);
										}

										String tel;
										if (exclusiveDynamicUserList.get(i).getTel() != null && !exclusiveDynamicUserList.get(i).getTel().equals("")) {
											tel = exclusiveDynamicUserList.get(i).getTel();
										} else {
											tel = getActivity().getApplicationContext().getString(R.string.no_tel_no);
										}

										String userID = String.valueOf(exclusiveDynamicUserList.get(i).getUserId());
										// The title joins name, phone and user ID, and render
										// shows only the name.
										String combineTitle = MFormat.jointString(MFormat.jointString(memberName, tel), userID);//成员标注标题

										String ontimeAddress;
										if (exclusiveDynamicUserList.get(i).getAddress() != null && !exclusiveDynamicUserList.get(i).getAddress().equals("")) {
											ontimeAddress = exclusiveDynamicUserList.get(i).getAddress();
										} else {
											ontimeAddress = getActivity().getApplicationContext().getString(R.string.no_address_found);
										}
										memberMarkers.add(aMap.addMarker(new MarkerOptions().position(memberLatLng)
												.title(combineTitle).snippet(ontimeAddress)
												.draggable(false)
												.icon(BitmapDescriptorFactory.fromBitmap(DBBitmapUtility.getMarkerWithText(abbre, R.color.MBBLUE, R.drawable.btn_position, getActivity())))));
									}
								}
							} else {
								shareCloseList.add(exclusiveDynamicUserList.get(i).getUserId());
								System.out.println("lumo 地图定位：用户ID：" + exclusiveDynamicUserList.get(i).getUserId() + "关闭定位");
							}
						}
				}
				// The camera bounds and counters refresh on every successful run, even when no
				// member marker is drawn.
				setMarkerBounds();
				refreshDetailViewData();
				if (shouldHideWindow){ //强制隐藏InfoWindow
					hideInfoWindow();
					shouldHideWindow = false;
				}
				markerAreUpdated = false;
			} else {
				System.out.println("lumo 下载用户用户定位信息出现未知错误");
				markerAreUpdated = false;
			}
		}
	}

	class DynamicUpdateTask extends AsyncTask<Integer, Void, Integer>{

		@Override
		protected Integer doInBackground(Integer...params) { //调用时的参数为存储相关
			// params[0] is the new host status: 1 to depart, 100 to arrive. location must be
			// non-null, which statusChangeConfirmed checks.
			double hostInitDistance = 0.0;
			selfLatLng = new LatLng(location.getLatitude(), location.getLongitude()); //触发时保证能拿到用户实时地址
			if (params[0] == 1) {
				// The departure distance becomes the baseline UploadSelfPositionTask uses for
				// percentage progress.
				hostInitDistance = AMapUtils.calculateLineDistance(selfLatLng, terminalLatLng); //出发时记录初始距离
			}

			memberStatusList.clear();
			JSONObject meetReturnObj = new JSONObject();
			String statusUpdateResult = null;
			try {
				meetReturnObj = LoginModel.searchMeet(meetID);
				JSONArray returnData = (JSONArray) meetReturnObj.get("datas");
				JSONObject meetReturnItem = returnData.getJSONObject(0);
				if (meetReturnItem.getString("MemberStatus") != null) {
					memberStatusList = MFormat.getOriginIntegerList(meetReturnItem.getString("MemberStatus"));
				}
				if (meetReturnItem.getString("MemberList") != null){
					memberIDList = MFormat.getOriginIntegerList(meetReturnItem.getString("MemberList"));
				}
				// Only the host's slot changes; the rest of the server's status list is sent back
				// as read.
				memberStatusList.set(hostPosition, params[0]);// 【成员状态】

				//将本地修改的到离信息记录到活动上传
				JSONObject meetObj = new JSONObject();
				meetObj.put("_id", meetID);
				meetObj.put("MemberStatus", MFormat.integerListConvertToString(memberStatusList)); //更新成员状态列表
				statusUpdateResult = LoginModel.updateCloudMeet(meetObj);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			String userUpdateResult = null;
			String newLocation = MFormat.jointString(String.valueOf(location.getLongitude()), String.valueOf(location.getLatitude()));
			JSONObject userObj = new JSONObject();
			try {
				userObj.put("_id", hostID);
				userObj.put("_location", newLocation); //用户当前位置重新更新一遍，重新更新在线信息
				userObj.put("_address", MFormat.getPureAddress(location)); //用户当前地址

				userObj.put("CurrentMeet", String.valueOf(meetID));// 【成员状态】
				userObj.put("CurrentProcess", String.valueOf(params[0])); // 【成员状态】
				if (params[0] == 1)
					userObj.put("CurrentInitDistance", String.valueOf(hostInitDistance)); // 【成员状态】

				userUpdateResult = LoginModel.updateUserCloudData(userObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			//更新进度到达状态
			int result = 0;

			// Local state updates only when the meeting upload returned a value and neither upload
			// reported "networkerror".
			if (statusUpdateResult != null && !statusUpdateResult.equals("networkerror") && !userUpdateResult.equals("networkerror")) {
				result = 1;
				//将存储在主机数据清单上的变动更新位用户自身
				hostDynamicUser.setUserId(hostID);
				hostDynamicUser.setLocation(newLocation);
				hostDynamicUser.setAddress(location.getAddress());

				hostDynamicUser.setCurrentMeet(String.valueOf(meetID));
				hostDynamicUser.setCurrentProcess(String.valueOf(params[0]));

				hostProcess = params[0];

				if (params[0] == 1) { //将主机当前在途活动指向该活动
					hostCurrentMeet = meetID;
					hostDynamicUser.setCurrentInitDistance(String.valueOf(hostInitDistance));
				}else {
					getDynamicEventData.setStatus(100); //将会议相关确认为已经到达
					getEventData.setStatus(100); //将会议相关确认为已经到达
				}
				// The host's entry in memberUserList is replaced so that the list view shows the
				// new process.
				memberUserList.set(hostPosition, hostDynamicUser); //调用替换存储起来做单独处理
				mtUserDao.updateUserDynamicDB(hostDynamicUser);

				getDynamicEventData.setMemberStatus(MFormat.integerListConvertToString(memberStatusList)); //从本地主机读取获得一次,防止回程刷新时本地存储并未被刷新
				mtMeetDao.updateDynamicMeetDB(getDynamicEventData);
				mtMeetDao.updateMeetDB(getEventData);

				//设置成员状态详情
				getGeneralMemberStatus();
				isAllArrived();

				eventIsTerminated = isEventTerminated();

				//设置推送通知消息
				ArrayList<Integer> copyIDList = new ArrayList<Integer>();
				copyIDList.addAll(memberIDList);
				String departPushResult = "init", arrivalPushResult = "init";
				//将memberList 转化为moveOn List(memberList)
				Collection<String> aliases = MFormat.convertIntegerToStringArray(MFormat.removeIDFromIntegerList(copyIDList, hostID));
				StringBuffer tom = new StringBuffer();
				tom.append(hostName);
				if (params[0] == 1) { //创建组织者是否开始行动
					tom.append(getActivity().getApplicationContext().getString(R.string.takeoff_already)).append("(").append(getEventData.getTopic()).append(")");
					departPushResult = sendPush(appKey, masterSecret, "104", aliases, tom.toString(), meetID, hostID);
				} else if (params[0] == 100) {
					tom.append(getActivity().getApplicationContext().getString(R.string.arrived)).append("( ").append(getEventData.getTopic()).append(" )");
					arrivalPushResult = sendPush(appKey, masterSecret, "105", aliases, tom.toString(), meetID, hostID);
				}

				// A failed push sets result 0, but the local and cloud updates above stay applied.
				if (!departPushResult.equals("networkerror") && !arrivalPushResult.equals("networkerror")) {//APIExcpetion或其他情况提示网络出错
					if (departPushResult.equals("JPushAPIRequestException") || arrivalPushResult.equals("JPushAPIRequestException")) {
						System.out.println("我发出出发或到达通知至其他成员未成功, APIEXCPETION");
						result = 0;
					}
				} else {
					System.out.println("我发出出发或到达通知至其他成员未成功, NETWORKERROR");
					result = 0;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result){
			if (result.intValue() == 0)
				System.out.println("network_error 活动中更新成员活动状态或位置信息时联网失败，或发出出发通知至其他成员未成功");
			//当主机到达会议集合时刻后，获得位置信息返回
			if (hostProcess == 100){
				countDownTimer.cancel();
				if (allArrived || eventIsTerminated) {
					mtHandler.removeCallbacks(autoPositioningRunnable);//到达终点后清楚自定位任务
				}

				if (eventIsTerminated == true){
					eventEndView();
				}else {
					statusController.setImageResource(R.drawable.btn_arrived);
				}
			}else if (hostProcess > 0){ //出发未成功时不显示倒计时
				setCountTimer();
				mtHandler.postDelayed(autoPositioningRunnable, 60000L);
			}
			refreshDetailViewData();
		}
	}

	/**
	 * 上传自身个人位置信息至服务器
	 */
	class UploadSelfPositionTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			//更新自身位置
			int result = 0;
			// Result is 1 on "success" and 999999999 on "networkerror", otherwise 0. That includes
			// an exception before the upload, which leaves "init".
			String updateUserResult = "init";
			double initDistance, currentDistance;
			try {
				JSONObject updateSelfLocationObj = new JSONObject();
				// Uses the latest fix when there is one, else the cached coordinates, stored as
				// "lon,lat".
				if (location != null) {
					hostDynamicUser.setAddress(location.getAddress());
					hostDynamicUser.setLocation(String.valueOf(location.getLongitude()) + "," + String.valueOf(location.getLatitude()));
					updateSelfLocationObj.put("_address", MFormat.getPureAddress(location));
				}else if (selfLatLng != null){
					hostDynamicUser.setLocation(String.valueOf(selfLatLng.longitude) + "," + String.valueOf(selfLatLng.latitude));
				}

				updateSelfLocationObj.put("_id", hostID);
				updateSelfLocationObj.put("_location", hostDynamicUser.getLocation());

				if (hasEvent) { //如果用户已开始自身活动
					JSONObject meetReturnObj = LoginModel.searchMeet(meetID);
					JSONArray returnData = (JSONArray) meetReturnObj.get("datas");
					JSONObject meetReturnItem = returnData.getJSONObject(0);
					if (hostCurrentMeet == meetID){ //属于当前所在的活动
						// Progress only updates while the host is on the way in this meeting.
						if (Integer.parseInt(hostDynamicUser.getCurrentProcess()) < 100 && Integer.parseInt(hostDynamicUser.getCurrentProcess()) > 0) { //在途尚未到达时
							hostProcess = Integer.valueOf(hostDynamicUser.getCurrentProcess());
							initDistance = 0.0;
							if (hostDynamicUser.getCurrentInitDistance() != null && !hostDynamicUser.getCurrentInitDistance().equals("null")) {
								initDistance = Double.parseDouble(hostDynamicUser.getCurrentInitDistance());
							}
							String tLon = MFormat.LatLonSplit(meetReturnItem.getString("_location"))[0];
							String tLat = MFormat.LatLonSplit(meetReturnItem.getString("_location"))[1];
							LatLng tLatLng = new LatLng(Double.parseDouble(tLat), Double.parseDouble(tLon));
							currentDistance = AMapUtils.calculateLineDistance(selfLatLng, tLatLng);
							if (initDistance > 0 && initDistance - currentDistance > 0) { //确保初始化
								// Progress is the share of the starting distance already covered.
								// Example: a start of 5,000 m and now 2,000 m gives (3,000 × 100)
								// / 5,000 = 60. It is saved only when above 1 and above the
								// current value, so it never falls back.
								int tempDynamicProcess = (int) (((initDistance - currentDistance) * 100) / initDistance); //首先检测是否未超出初始化距离
								if (tempDynamicProcess > 1 && tempDynamicProcess > hostProcess) { //只保存到达之前，且现有状态只在前次活动基础上继续
									hostProcess = tempDynamicProcess;
									updateSelfLocationObj.put("CurrentProcess", String.valueOf(hostProcess)); //上一个到达记录更新了自身进度在线
									hostDynamicUser.setCurrentProcess(String.valueOf(hostProcess)); //【成员状态】
								}
							}
						}

						// Once the meeting has ended, it moves out of the user's MeetList into
						// HistoryMeetList (added once), and the local meeting gets status 2.
						if (eventIsTerminated){ //活动已结束
							JSONArray userData = (JSONArray) LoginModel.loadMemberCloudData(hostID).get("datas");
							JSONObject userItem = userData.getJSONObject(0);
							if (userItem.isNull("MeetList") || userItem.getString("MeetList").equals("")){ //首先判断meetList是否为空
								//不做改变
							} else {
								String newMeetList = MFormat.removeIDFromString(userItem.getString("MeetList"), meetID);
								updateSelfLocationObj.put("MeetList", newMeetList);
							}

							//将新活动添加到用户个人账户已有活动历史记录中
							if (userItem.getString("HistoryMeetList") != null && MFormat.IsNotContained(userItem.getString("HistoryMeetList"), meetID)){
								// An empty history becomes just this ID; otherwise the ID is
								// joined on.
								String historyList = userItem.getString("HistoryMeetList").equals("") ? String.valueOf(meetID) : MFormat.jointString(userItem.getString("HistoryMeetList"), String.valueOf(meetID));
								updateSelfLocationObj.put("HistoryMeetList", historyList);
							}
							getDynamicEventData.setStatus(2);
							getEventData.setStatus(2);
							mtMeetDao.updateMeetDB(getEventData);
							mtMeetDao.updateDynamicMeetDB(getDynamicEventData);
						}
					}
				}
				updateUserResult = LoginModel.updateUserCloudData(updateSelfLocationObj);

				mtUserDao.updateUserDynamicDB(hostDynamicUser); //更新本地数据

			} catch (Exception e) {
				e.printStackTrace();
			}

			if (updateUserResult.equals("success")){
				result = 1;
			}else if (updateUserResult.equals("networkerror")){
				result = 999999999;
			}
			return result;
		}

		protected void onPostExecute(Integer result) {
			if (result == 1){
				// Lateness is checked only until it first applies.
				if (isNotLate){isLateView();}

				if (pAdapter != null && memberUserList != null) {
					refreshDetailViewData();
				}
			}else if (result == 999999999) {
				if (getActivity() != null)
					ToastUtil.mtToast(getActivity().getApplicationContext(), getActivity().getApplicationContext().getString(R.string.network_error));

				System.out.println("活动中用户上传自身定位信息网络错误");
			}else {
				if (getActivity() != null)
					ToastUtil.mtToast(getActivity().getApplicationContext(), getActivity().getApplicationContext().getString(R.string.no_access_network_location));

				System.out.println("活动中用户上传自身定位信息时出现未知错误");
			}
		}
	}

	private final Runnable reloadPositionRunnable = new Runnable() {
		@Override
		public void run() {
			// Acts as a fallback when no location fix has arrived within 10 s of view creation.
			if (!isDataLoaded) {
				setDynamicUserPosition();
			}
		}
	};

	private Runnable clickForArrivalRunnable = new Runnable() {
		@Override
		public void run() {
			// Skipped without a fix or when the host is not on the way.
			if (location != null && hostProcess > 0 && hostProcess < 100){
				closeToTerminal();
			}
		}
	};

	private final Runnable clearRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs 500 ms after onDestroy, then removes every remaining callback and message.
			clearMemory();
			mtHandler.removeCallbacksAndMessages(null); //清除handler中剩余任务
		}
	};

	private Runnable refreshBasicViewRunnable = new Runnable() {
		@Override
		public void run() {
			setEventBasicViewData();
		}
	};

	private final Runnable initAutoPositioning = new Runnable() {
		@Override
		public void run() {
			setAutoPositionTask();
		}
	};

	/**
	 * 自动定位任务线程
	 */
	private final Runnable autoPositioningRunnable = new Runnable() {
		@Override
		public void run() {
			// Each run downloads positions, checks terminal proximity while on the way, and
			// reschedules itself. Once the meeting has ended it opens MainActivity and stops
			// rescheduling.
			if (!eventIsTerminated) {
				setDynamicUserPosition();
				if (hostProcess > 0 && hostProcess < 100) {
					closeToTerminal();
				}
				setAutoPositionTask();
			}else { //活动已经完成，转回MAIN Page
				Intent mIntent = new Intent(getActivity(), MainActivity.class);
				startActivity(mIntent);
			}
		}
	};

	/**
	 * 将ScrollView滚动回顶部
	 */
	private final Runnable mScrollViewRunnable = new Runnable() {
		@Override
		public void run() {
			// Guards the scroll until initViews has set mainSV.
			if (mainSV != null)
				mainSV.scrollTo(0, 0);
		}
	};

	/**
	 * 加载活动和页面数据的线程
	 */
	class DataAndViewTask extends AsyncTask<Void, Void, Integer>{

		@Override
		protected Integer doInBackground(Void... params) {
			// Runs on a worker thread. View setup waits for onPostExecute on the main thread.
			loadData(); //加载活动相关信息数据

			// Always 1, so onPostExecute always builds the views.
			int result = 1;
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 1) {
				initViews(); //加载页面信息
				setUpStatusMonitor();
				// Queues delayed prompts: a rating prompt after 10 s; a GPS warning after 80 s
				// when the checkGPS preference is set and GPS is off; a network warning after 5.5
				// s.
				mtHandler.sendEmptyMessageDelayed(8755, 10000L); //提示APP评价

				if (getActivity() != null){
					if (prefs.getBoolean("checkGPS", false) && !LoginModel.isOpenGPS(getActivity().getApplicationContext()))
						mtHandler.sendEmptyMessageDelayed(563, 80000); //延迟提示GPS未开启

					if (!LoginModel.isNetworkAvailable(getActivity().getApplicationContext()))
						mtHandler.sendEmptyMessageDelayed(4659, 5500); //避免同条toast故意间隔错开
				}
			}
		}
	}

	private static class MeeterHandler extends Handler {
		/**
		 * The fragment is held weakly so that queued messages do not keep it reachable.
		 */
		private final WeakReference<MainMap_Activity> mActivity;

		public MeeterHandler(MainMap_Activity activity) {
			mActivity = new WeakReference<MainMap_Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainMap_Activity activity = mActivity.get();
			// Messages are dropped once the fragment is collected or detached from its activity.
			if (activity != null && activity.getActivity() != null) {
				switch (msg.what) {
					case 563:
						ToastUtil.mtToast(activity.getActivity().getApplicationContext(), activity.getActivity().getApplicationContext().getString(R.string.no_access_gps));
						break;
					case 4659:
						ToastUtil.mtToast(activity.getActivity().getApplicationContext(), activity.getActivity().getApplicationContext().getString(R.string.no_access_network));
						break;
					case 8755:
						AppRater.app_launched(activity.getActivity()); //设置APP访问量计数器 APPRater
						break;
					case 12851:
						ToastUtil.mtToast(activity.getActivity().getApplicationContext(), activity.getActivity().getApplicationContext().getString(R.string.share_loc_closed_alert));
						break;
				}
			}
		}
	}
}
