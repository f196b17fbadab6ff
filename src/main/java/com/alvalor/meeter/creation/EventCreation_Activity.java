/*
 * Screen for creating a new meet or editing an existing one, chosen by whether an existMeetID
 * extra arrives. onCreate sets up the action bar and starts LoadDataAndViewTask, which runs
 * initData in the background and then builds the views on the UI thread. The time, reminder and
 * public popups write their choices into the initDate, initFNr/initTNr and initCheckStates fields,
 * and releaseClicked later reads them back. Release goes through ReleaseEventTask, which writes
 * the meet to the cloud, saves it to the local DAO and sends pushes. The static newMeetID,
 * orgnizerID and message fields must be set before sendMeetReleasePush runs, because the static
 * payload builders read them.
 */
package com.alvalor.meeter.creation;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.api.JPushClient;
import cn.jpush.api.common.resp.APIConnectionException;
import cn.jpush.api.common.resp.APIRequestException;
import cn.jpush.api.push.model.Message;
import cn.jpush.api.push.model.Options;
import cn.jpush.api.push.model.Platform;
import cn.jpush.api.push.model.PushPayload;
import cn.jpush.api.push.model.audience.Audience;
import cn.jpush.api.push.model.notification.AndroidNotification;
import cn.jpush.api.push.model.notification.IosNotification;
import cn.jpush.api.push.model.notification.Notification;

import com.alvalor.meeter.MainActivity;
import com.alvalor.meeter.Member_Popup;
import com.alvalor.meeter.R;
import com.alvalor.meeter.creation.PublicSetting_Popup.OnPublicSetListener;
import com.alvalor.meeter.creation.ReminderSetting_Popup.OnReminderSetListener;
import com.alvalor.meeter.creation.TimeSetting_Popup.OnDateTimeSetListener;
import com.alvalor.meeter.data.MCloudStorage;
import com.alvalor.meeter.data.MTMeet;
import com.alvalor.meeter.data.MTMeetDao;
import com.alvalor.meeter.data.MTUser;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.external.RoundImageView;
import com.alvalor.meeter.external.ToastUtil;
import com.alvalor.meeter.friends.ChooseMembers_Activity;
import com.alvalor.meeter.friends.MemberDetails;
import com.alvalor.meeter.util.DBBitmapUtility;
import com.alvalor.meeter.util.ImageButtonClickUtil;
import com.alvalor.meeter.util.JPushUtil;
import com.alvalor.meeter.util.LoginModel;
import com.alvalor.meeter.util.MDate;
import com.alvalor.meeter.util.MFormat;
import com.alvalor.meeter.util.MUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick handles the header, the settings buttons, the member strip and the dialog buttons by
 * switching on view id. That includes the shared tDDismissBtn/tDConfirmBtn ids of the cancel
 * dialog.
 */
public class EventCreation_Activity extends Activity implements OnClickListener, OnFocusChangeListener {
	/**
	 * For a new meet these come from the map screen's intent extras in initData. For an edit they
	 * come from the stored meet in initBasicView. Release stores the location as lon followed by
	 * lat.
	 */
	private String place, lat, lon, addr;
	private EditText destinationAddress, eventTopic, eventBrief;
	private ImageView bigMapSnapshot;
	private ImageButton editBtn;
	private Button setCalender, setReminder, setPublic; 
	private TextView cancelBtn, confirmBtn;
	
	private RelativeLayout extraInfo, timeSetting, reminderSetting, publicSetting, progressBarView;
	
	private TimeSetting_Popup timeSettingPopup;
	/**
	 * Display strings formatted by MDate from the popup result. A zero date from the popup turns
	 * the string into "" rather than null.
	 */
	private String selectedStartTime, selectedEndTime, selectedCloseTime;
	
	private ReminderSetting_Popup reminderSettingPopup;
	/**
	 * These stay null until the reminder popup reports a choice. Release then falls back to
	 * FList/TList entries picked by initFNr/initTNr, but only for edits.
	 */
	private String selectedFReminder, selectedTReminder;
	
	private PublicSetting_Popup publicSettingPopup;
	/**
	 * Labels shown in the public popup, and their summary values at the same index. Index 0 maps
	 * to isImportant and index 1 maps to isPublic.
	 */
	private String[] popupTitles, popupTitlesValue;
	/**
	 * Summary text of the chosen public settings, shown by showPublicResult. It is built in
	 * initData for edits and rebuilt on each popup callback.
	 */
	private StringBuffer result;
	
	private TextView memberCounter, eventTimeValue, eventReminderValue, eventSettingValue, footerMessage;
	private ImageView addMembers;
	private HorizontalScrollView selectedScrollView;
	private LinearLayout memberScrollView;
	private Member_Popup member_popup;
	
	/**
	 * mtMeet is the record filled and saved on release. mtExistMeet holds the stored meet's main
	 * data. mtExistDynamicMeet supplies its member list and member status for edits.
	 */
	private MTMeet mtMeet, mtExistMeet, mtExistDynamicMeet;
	private MTMeetDao mtMeetDao;
	private MTUserDao mtUserDao;
	
	/**
	 * Every delayed runnable below goes through this handler, and clearRunnable empties it after
	 * onDestroy.
	 */
	private final MeeterHandler mtHandler = new MeeterHandler(this);
	
	/**
	 * It is static so the static payload builders can put it into the MeetID extra. On release it
	 * is set to the cloud-created ID or to existMeetID before any push is built.
	 */
	private static int newMeetID = 100000009;//初始化默认值
	/**
	 * Each is compared against "networkerror" when ReleaseEventTask decides its result code.
	 */
	private String updateResult = "init"; //更新活动初始化状态
	private String updateFriendResult = "init"; //更新朋友状态
	private String topic, brief;
	
	/**
	 * It is static because the payload builders send it as SenderID. It is filled from the user
	 * DAO in initData.
	 */
	private static int orgnizerID;
	/**
	 * Zero means create mode. Every create/edit branch in this class tests existMeetID>0.
	 */
	private int existMeetID = 0;
	private String orgnizer;
	/**
	 * counter is the number of invitees in the strip. width is the screen width in pixels, used
	 * for tile sizing. initFNr and initTNr are indexes into FList and TList, where index 0 is
	 * treated as not set.
	 */
	private int counter = 0, width, initFNr = 0, initTNr = 0;
	private float deviceDensity = 2.0f;//finding real density
	
	private String isPublic="N", isImportant = "N";
	/**
	 * Set once the member chooser has been opened. After that, clearBitmap leaves the map snapshot
	 * and its ImageView alone.
	 */
	private boolean isChooseMembers = false; //用于控制位图选中的内存是否被回收
	
	/**
	 * The invitees currently selected, never including the organizer while the UI shows them. It
	 * is replaced wholesale by the chooser's result.
	 */
	private List<Integer> initFriendList = new ArrayList<Integer>();
	/* 已经呼出的inviation list(用来区分原有的membership,在update呼出时) - START */
	private ArrayList<Integer> pendingIDList = new ArrayList<Integer>();
	/**
	 * The accepted members of an existing meet, in the same order as the member status list. That
	 * order is what the rebuild in ReleaseEventTask relies on.
	 */
	private ArrayList<Integer> memberIDList = new ArrayList<Integer>();
	/**
	 * A copy of the invitees taken when an edit loads. ReleaseEventTask diffs it against the final
	 * selection to find added and removed people.
	 */
	private ArrayList<Integer> beforeUpdateIDList = new ArrayList<Integer>();//选择好友前的pendinglist(用于update后重新个性化通知)
	private ArrayList<Integer> newlyAddIDs = new ArrayList<Integer>();//追加邀请成员--新添加的
	private ArrayList<Integer> newlyDeleteIDs = new ArrayList<Integer>();//追加邀请成员--新删除的
	/* 已经呼出的inviation list(用来区分原有的membership,在update呼出时) - END */
	
	private List<String> FList = new ArrayList<String>(); 
	/**
	 * Reminder option texts from resources. A stored reminder is matched by exact string equality
	 * to recover its index.
	 */
	private List<String> TList = new ArrayList<String>();
	private static String notificationMessage;
	private static String updateMessage;//用于update的message
	private static String customMessage;//用于custom message
	
	//以下就时间设置popup的呈现预留数据
	private long initDate0, initDate1, initDate2,initDate;
	//以下就reminder设置popup的呈现预留数据
	private SparseBooleanArray initCheckStates = new SparseBooleanArray();
	
	private Bitmap snapShot = null;
	private boolean isExit=false;
	private Dialog cancelDialog, releaseDialog;
	private InputMethodManager imm;
	private RoundImageView memberImageView; 
	private RoundImageView tempMemberView;
	private Button cancelNoInvitationDialogBtn, confirmNoInvitationDialogBtn, cancelMissingTimeDialogBtn, confirmMissingTimeDialogBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pan mode keeps the focused text field visible above the keyboard without resizing the
		// layout.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.event_creation_view);
		imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// The existing meet ID is only read when the "eventUpdate" key is present. Otherwise
		// existMeetID stays 0 and the screen runs in create mode.
		if(getIntent().getExtras()!=null){
			if(getIntent().getExtras().containsKey("eventUpdate")){
				existMeetID = getIntent().getExtras().getInt("existMeetID");
			}
		}
		
		// The action bar is built before loading because its title and confirm text depend only on
		// existMeetID, which is already known here.
		initActionbar();
		// Database reads run off the UI thread. Views are touched only in the task's
		// onPostExecute.
		LoadDataAndViewTask loadTask = new LoadDataAndViewTask();
		loadTask.execute();
	}
	
	/**
	 * Back needs two presses within 4 seconds. The first press sets isExit and shows a toast, and
	 * a Timer thread clears isExit after 4000 ms. A second press inside that window finishes the
	 * activity and ends the process. The method returns false in every case.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!this.isExit) {
				this.isExit = true;
				ToastUtil
						.mstToast(getApplicationContext(), getApplicationContext().getString(R.string.press_again_to_quit));
				Timer tExit = new Timer();
				tExit.schedule(new TimerTask() {
					public void run() {
						isExit = false; // 取消退出
					}
				}, 4000);
			} else {
				this.finish();
				System.exit(0);
			}
		}
		return false;
	}
	
	/**
	 * Runs inside LoadDataAndViewTask.doInBackground, so it reads only the DAOs, resources, intent
	 * and display, and it only sets fields. It must finish before initBasicView, which reads
	 * mtExistMeet, lat/lon and snapShot.
	 */
	private void initData(){
		/******** DATABASE CONNECTION - START ********/
		mtMeet = new MTMeet(); //新实例化会议对象  
		mtMeetDao = new MTMeetDao(EventCreation_Activity.this); //创建数据库连接
		mtUserDao = new MTUserDao(EventCreation_Activity.this);
		result = new StringBuffer();
		
		// The ID found here becomes the organizer stored on the meet and the SenderID in every
		// push.
		orgnizerID = mtUserDao.searchDBForUserID(0);
		MTUser mtUser = new MTUser();
		mtUser = mtUserDao.findUserData(orgnizerID);
		
		deviceDensity = getApplicationContext().getResources().getDisplayMetrics().density;
		
		// The organizer's display name falls back from nickname to user name to the anonymous
		// string. The first one that is neither null nor empty wins.
		if(mtUser.getNickName()!=null&&!mtUser.getNickName().equals("")){
			orgnizer = mtUser.getNickName();
		}else if(mtUser.getUserName()!=null&&!mtUser.getUserName().equals("")){
			orgnizer = mtUser.getUserName();
		}else{
			orgnizer = getApplicationContext().getString(R.string.anonymous_friend);
		}
		/******** DATABASE CONNECTION - END ********/
		
		/******** DEVICE LOCAL DATA - START ********/
		//Device screen width
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		width = size.x;
		
		/******** DEVICE LOCAL DATA - END ********/
		
		/******** EVENT DATA - START ********/
		initDate0 = 0;//defaultly not set
		initDate1 = 0;
		initDate2 = 0;
		initDate = System.currentTimeMillis();
		String[] popupFList =getApplicationContext().getResources().getStringArray(R.array.first_reminder_items);
		String[] popupTList = getApplicationContext().getResources().getStringArray(R.array.takeoff_reminder_items);
		FList = Arrays.asList(popupFList);
		TList = Arrays.asList(popupTList);
		
		popupTitles =getApplicationContext().getResources().getStringArray(R.array.event_public_setting);//依次为popup titles
		popupTitlesValue = getApplicationContext().getResources().getStringArray(R.array.event_public_setting_value);
		
		if(existMeetID>0){
			mtExistMeet = new MTMeet();
			mtExistMeet = mtMeetDao.findMeet(existMeetID);
			mtExistDynamicMeet = new MTMeet();
			mtExistDynamicMeet = mtMeetDao.findMeetDynamicData(existMeetID);
			
			// Stored lists are text, and a literal "null" string is treated the same as a missing
			// value.
			if(mtExistDynamicMeet.getMemberList()!=null&&!mtExistDynamicMeet.getMemberList().equals("null")){				
				memberIDList = MFormat.StringConvertToIntegerList(mtExistDynamicMeet.getMemberList());
			}
			
			if(mtExistMeet.getPendingList()!=null&&!mtExistMeet.getPendingList().equals("null")){
				pendingIDList = MFormat.StringConvertToIntegerList(mtExistMeet.getPendingList());
			}
			//根据需求集合两个list
			initFriendList.clear();
			initFriendList.addAll(memberIDList);
			initFriendList.addAll(pendingIDList);
			initFriendList = MFormat.removeIDFromIntegerList((ArrayList<Integer>) initFriendList, orgnizerID);
			
			counter = initFriendList.size();
			//追加好友--记录进来时选择的原始的参与者
			beforeUpdateIDList.addAll(initFriendList);
			
			// Stored times are decimal strings of the same long values the time popup reports.
			// Long.valueOf throws NumberFormatException if one is not numeric.
			initDate0 = Long.valueOf(mtExistMeet.getStartTime());
			initDate1 = Long.valueOf(mtExistMeet.getEndTime());
			initDate2 = Long.valueOf(mtExistMeet.getCloseTime());
			
			/******** POP REMINDER UI - START *******/
			int fSize = FList.size();
			if(mtExistMeet.getActivityRemind()!=null){
				for (int i = 0; i < fSize; i++) {
					if (mtExistMeet.getActivityRemind().equals(FList.get(i))) {
						initFNr= i;
						break;
					}
				}
			}
			
			int tSize = TList.size();
			if(mtExistMeet.getTakeoffRemind()!=null){
				for (int i = 0; i < tSize; i++) {
					if (mtExistMeet.getTakeoffRemind().equals(TList.get(i))) {
						initTNr= i;
						break;
					}
				}
			}
			
			/******** POP REMINDER UI - END  *******/
			
			/******** POP PUBLIC UI - START *******/
			if(mtExistMeet.getImportant()!=null&&mtExistMeet.getImportant().equals("Y")){
				initCheckStates.put(0, true);
				isImportant = "Y";
			}
			
			if(mtExistMeet.getIsPublic()!=null&&mtExistMeet.getIsPublic().equals("Y")){
				initCheckStates.put(1, true);
				isPublic ="Y";
			}
			
			// A comma goes between entries. The last entry (i == size-1) gets none, so two checked
			// flags give "value0" + comma + "value1".
			int checkStateSize = initCheckStates.size();
			if(checkStateSize>0){
				for(int i=0; i<checkStateSize; i++){
					if(initCheckStates.valueAt(i)){
						result.append(popupTitlesValue[initCheckStates.keyAt(i)]);
					}
					if(i <checkStateSize-1){
						result.append(getApplicationContext().getString(R.string.comma));
					}
				}
			}
			
			/******** POP PUBLIC UI - END *******/
			
			
		}else{
			// In create mode everything comes from the map screen's extras. The doubles are kept
			// as strings, and the snapshot is decoded from the "mapScreenShot" byte array. An
			// address that is empty or the string "null" is replaced by the no-address text.
			lat = String.valueOf(getIntent().getExtras().getDouble("latList"));
			lon = String.valueOf(getIntent().getExtras().getDouble("lonList"));
			place = getIntent().getExtras().getString("titleList");
			addr = getIntent().getExtras().getString("addrList");
			snapShot = BitmapFactory.decodeByteArray(getIntent().getByteArrayExtra("mapScreenShot"), 0, getIntent().getByteArrayExtra("mapScreenShot").length);
			if ("".equals(addr) || "null".equals(addr)) {
				addr = getApplicationContext().getString(R.string.no_address_found);
			}
		}
		
		/******** EVENT DATA - END ********/
	}
	
	
	/**
	 * Runs on the UI thread after initData. It binds views, registers click listeners and fills
	 * the place, address, topic and brief from whichever source initData chose.
	 */
	private void initBasicView(){
		bigMapSnapshot = (ImageView) findViewById(R.id.bigMapSnapshot);
		destinationAddress = (EditText) findViewById(R.id.destinationAddress);
		TextView destinationSubAddress = (TextView) findViewById(R.id.destinationSubAddress);
		editBtn =  (ImageButton) findViewById(R.id.editBtn);
		editBtn.setOnClickListener(EventCreation_Activity.this);
		ImageButtonClickUtil.setClickState(editBtn, R.drawable.btn_eedit, R.drawable.btn_eedit_g); 
		
		eventTopic = (EditText) findViewById(R.id.eventTopic);
		eventBrief = (EditText) findViewById(R.id.eventBrief);//event brief message(要求非必须填写)
		
		if(existMeetID>0){
			// In edit mode the snapshot comes from the event's stored image. If there is no image,
			// the grey default map is shown instead.
			snapShot = DBBitmapUtility.getEventImageDisplayBitmap(getApplicationContext(), String.valueOf(existMeetID));
			if(snapShot!=null){
				bigMapSnapshot.setImageBitmap(snapShot);
			}else{
				defaultMapBg();
			}
			// The stored location is split so that element 1 is latitude and element 0 is
			// longitude. This matches jointString(lon, lat) in ReleaseEventTask.
			lat=MFormat.LatLonSplit(mtExistMeet.getLocation())[1];
			lon=MFormat.LatLonSplit(mtExistMeet.getLocation())[0];
			addr=mtExistMeet.getAddress();
			place=mtExistMeet.getPlace();
			
			destinationAddress.setText(place);
			destinationSubAddress.setText(addr);
			eventTopic.setText(mtExistMeet.getTopic());
			// A stored brief that is null, the string "null" or empty leaves the field blank.
			if(mtExistMeet.getBrief()!=null&&!mtExistMeet.getBrief().equals("null")&&!mtExistMeet.getBrief().equals("")){
				eventBrief.setText(mtExistMeet.getBrief());
			}else{
				eventBrief.setText("");
			}
		}else{
			bigMapSnapshot.setImageBitmap(snapShot);	
			destinationAddress.setText(place);
			destinationSubAddress.setText(addr);
		}
		
		extraInfo = (RelativeLayout) findViewById(R.id.extraInfo);
		timeSetting = (RelativeLayout) findViewById(R.id.timeSetting);
		reminderSetting= (RelativeLayout) findViewById(R.id.reminderSetting);
		publicSetting = (RelativeLayout) findViewById(R.id.publicSetting);
		progressBarView = (RelativeLayout) findViewById(R.id.progressBarView);
		
		memberCounter = (TextView) findViewById(R.id.memberCounter);
		addMembers = (ImageView) findViewById(R.id.addMembers);
		selectedScrollView = (HorizontalScrollView) findViewById(R.id.selectedScrollView);
		memberScrollView = (LinearLayout) findViewById(R.id.memberScrollView);
		
		addMembers.setOnClickListener(EventCreation_Activity.this);
		ImageButtonClickUtil.setClickState(addMembers, R.drawable.btn_addmember, R.drawable.btn_addmember_h);
		
		eventTimeValue = (TextView) findViewById(R.id.eventTimeValue);
		eventReminderValue = (TextView) findViewById(R.id.eventReminderValue);
		eventSettingValue = (TextView) findViewById(R.id.eventSettingValue);
		footerMessage = (TextView) findViewById(R.id.footerMessage);
		setCalender = (Button) findViewById(R.id.btnCalender);
		setReminder = (Button) findViewById(R.id.btnAlert);
		setPublic = (Button) findViewById(R.id.btnPublic);
		
		setCalender.setOnClickListener(EventCreation_Activity.this);
		ImageButtonClickUtil.setClickState(setCalender, R.drawable.btn_calender, R.drawable.btn_calender_h);
		setReminder.setOnClickListener(EventCreation_Activity.this);
		ImageButtonClickUtil.setClickState(setReminder, R.drawable.btn_alert, R.drawable.btn_alert_h);
		setPublic.setOnClickListener(EventCreation_Activity.this);
		ImageButtonClickUtil.setClickState(setPublic, R.drawable.btn_public, R.drawable.btn_public_h);

	}
	
	/**
	 * Switches to CENTER_INSIDE so the placeholder drawable is not cropped the way a map snapshot
	 * would be.
	 */
	private void defaultMapBg() {
		bigMapSnapshot.setScaleType(ScaleType.CENTER_INSIDE);//重置
		bigMapSnapshot.setImageResource(R.drawable.default_map);//default image
		bigMapSnapshot.setBackgroundColor(Color.rgb(238, 238, 238));
	}
	
	/**
	 * Replaces the default title with a custom view holding cancel and confirm texts. For edits,
	 * the title becomes the update text and the confirm label changes from release to confirm.
	 */
	public void initActionbar() {
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mTitleView = mInflater.inflate(R.layout.custom_tmenu, null);
		getActionBar().setCustomView(mTitleView, new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT));
		cancelBtn = (TextView) mTitleView.findViewById(R.id.cancelBtn);
		confirmBtn = (TextView) mTitleView.findViewById(R.id.confirmBtn);
		TextView mainTitle = (TextView) mTitleView.findViewById(R.id.mainTitle);
		confirmBtn.setText(getApplicationContext().getString(R.string.release));//默认是发释版本
		mainTitle.setText(getApplicationContext().getString(R.string.create_new_event));
		if(existMeetID>0){//邀请好友段落的呈现
			mainTitle.setText(getApplicationContext().getString(R.string.update_event));
			confirmBtn.setText(getApplicationContext().getString(R.string.confirm));
		}
		cancelBtn.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);
	}

	/**
	 * Shows the count as number plus unit. Zero hides the strip and shows the plain add button.
	 * Otherwise the strip is rebuilt, and the counter turns blue and clickable to open the member
	 * popup.
	 */
	public void invitationUpdates(int counter) {
		StringBuffer mc = new StringBuffer();
		mc.append(counter);
		mc.append(getApplicationContext().getString(R.string.person_unit));
		memberCounter.setText(mc.toString());
		
        if(counter == 0){
        	selectedScrollView.setVisibility(View.GONE);
        	addMembers.setVisibility(View.VISIBLE);
        }else{
        	selectedScrollView.setVisibility(View.VISIBLE);
        	addMembers.setVisibility(View.INVISIBLE);
        	initSelectedScrollView(counter);
        	memberCounter.setTextColor(Color.rgb(39, 181, 255));
        	memberCounter.setOnClickListener(this);
        }
	}
	
	/**
	 * Request code 1 comes from chooseMembers. The chooser's "selectedFriendRecorder" list
	 * replaces initFriendList, and the strip is redrawn. Any other code, or a result other than
	 * OK, is ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//can use functions to handle different requestcode
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					try {
						initFriendList.clear();
						initFriendList = bundle.getIntegerArrayList("selectedFriendRecorder");
						counter = initFriendList.size();
						invitationUpdates(initFriendList.size());
					} catch (Exception e) {
						throw new RuntimeException(e); 
					}
				}
			}
			break;
	
		default:
			break;
		}
	}

	/**
	 * Builds counter+1 tiles. For counter 3, positions 0 to 2 show friends and position 3 is the
	 * add tile.
	 */
	public void initSelectedScrollView(int counter) {
		memberScrollView.removeAllViews(); 
		for(int i = 0; i < counter+1; i++){ 
			memberScrollView.addView(addFriendImage(i,counter)); 
		}
	}

	/**
	 * Each tile is a quarter of the screen wide and holds a round image 55 dp square. With a
	 * density of 2.0 that is Math.round(110.0), or 110 px. The memberImageView field is
	 * overwritten per tile, so it ends up pointing at the last tile built.
	 */
	private View addFriendImage(final int position, final int counter) {
		LinearLayout layout = new LinearLayout(getApplicationContext());
		layout.setLayoutParams(new ViewGroup.LayoutParams(width / 4,ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setGravity(Gravity.CENTER);
	
	
		memberImageView = new RoundImageView(this);
		memberImageView.setLayoutParams(new ViewGroup.LayoutParams(Math.round(55 * deviceDensity),Math.round(55 * deviceDensity)));
		memberImageView.setScaleType(ScaleType.CENTER_CROP);
		
		// Friend tiles show the blank photo first, then BitmapWorkerTask swaps in the stored
		// profile image when it loads.
		if(position < counter) {
			memberImageView.setImageResource(R.drawable.ima_blankphoto);//先显示为默认图像
			BitmapWorkerTask task = new BitmapWorkerTask(memberImageView);
			task.execute(initFriendList.get(position));
		} else {
			memberImageView.setImageResource(R.drawable.btn_addmember);//显示+号按钮
		}
		
	
		layout.addView(memberImageView);
		
		final int cou = counter;
		memberImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tile at position == counter is the add tile. Any other position opens
				// MemberDetails for initFriendList.get(position).
				if (position == cou) { //The "add friends Btn"
					chooseMembers();
				} else { //show the friend detail
					Intent memberIntent = new Intent(getApplication(),MemberDetails.class);
					memberIntent.putExtra("memberId", initFriendList.get(position));
					startActivity(memberIntent);
				}
			}
		});
		return layout;
	}
	
	/**
	 * Passes the current selection and the meet ID to the chooser, which reports back through
	 * onActivityResult with code 1. isChooseMembers is set first so that clearBitmap will skip the
	 * snapshot.
	 */
	public void chooseMembers() {
		isChooseMembers = true;
		Intent fIntent = new Intent(getApplicationContext(), ChooseMembers_Activity.class);
		fIntent.putIntegerArrayListExtra("initFriendList",(ArrayList<Integer>) initFriendList);
		fIntent.putExtra("ExistMeetID", existMeetID);
		startActivityForResult(fIntent, 1);
		overridePendingTransition(R.anim.slide_from_bottom, R.anim.stay_still);
	}
	
	/**
	 * Confirm-to-leave dialog. Its dismiss and confirm buttons route to onClick, where
	 * tDDismissBtn closes it and tDConfirmBtn returns to MainActivity. Edits show a different body
	 * text.
	 */
	public void cancelCreateClicked() {
        cancelDialog = new Dialog(this);
        cancelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cancelDialog.setContentView(R.layout.malert_tdialog);
        cancelDialog.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);
        TextView titleText = (TextView) cancelDialog.findViewById(R.id.alertTitle);
        TextView bodyText = (TextView) cancelDialog.findViewById(R.id.alertMessage);
        titleText.setVisibility(View.GONE);
		bodyText.setVisibility(View.VISIBLE);
		
        bodyText.setText(getApplicationContext().getString(R.string.cancel_alert_title));
        
        if(existMeetID>0){
        	bodyText.setText(getApplicationContext().getString(R.string.cancel_event_update));
        }
		
		Button cancelBtn = (Button) cancelDialog.findViewById(R.id.tDDismissBtn);
		Button confirmBtn = (Button) cancelDialog.findViewById(R.id.tDConfirmBtn);
		confirmBtn.setText(getApplicationContext().getString(R.string.negative_ok));
		cancelBtn.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);
		cancelDialog.show();
	}
	
	private void showPopTimeSetting() {
		// The popup gets the load time plus the current start, end and close values so it can
		// preselect them.
		timeSettingPopup = new TimeSetting_Popup(EventCreation_Activity.this,initDate, initDate0, initDate1, initDate2);
		timeSettingPopup.setOnDateTimeSetListener(new OnDateTimeSetListener() {
			public void OnDateTimeSet(long date0,long date1,long date2) {
				// A zero date only blanks its display string. The matching initDate field keeps
				// its previous value.
				if(date0!=0){
					selectedStartTime = MDate.getStringDate(date0);
					initDate0 = date0;
				}else{
					selectedStartTime ="";
				}
				
				if(date1!=0){
					selectedEndTime = MDate.getStringDate(date1);
					initDate1 = date1;
				}else{
					selectedEndTime ="";
				}
					
				if(date2!=0){
					selectedCloseTime	= MDate.getStringDate(date2);
					initDate2 = date2;
				}else{
					selectedCloseTime	="";
				}
				showTimeResult();
			}
		});
		timeSettingPopup.showPopupWindow(setCalender);
		
	}
	
	/**
	 * Edit mode formats straight from the initDate values, while create mode uses the selected
	 * strings. An end time shows as "start - " followed by MDate.isSameDate(start, end). The
	 * footer shows the close time if one is set, else the start time under the close-time label,
	 * else only the organizer.
	 */
	private void showTimeResult(){
		extraInfo.setVisibility(View.VISIBLE);
		timeSetting.setVisibility(View.VISIBLE);
		
		if(existMeetID>0){
			if(initDate0==0&&initDate1==0){//初始两个值都为0
				eventTimeValue.setText(getApplicationContext().getString(R.string.no_event_brief));
			}else if(initDate1!=0){//当结束时间不为0时显示开始/结束时间
				StringBuffer ev = new StringBuffer();
				ev.append(MDate.getStringDate(initDate0));
				ev.append(" - ");
				ev.append(MDate.isSameDate(MDate.getStringDate(initDate0), MDate.getStringDate(initDate1)));
				eventTimeValue.setText(ev.toString());
			}else{
				eventTimeValue.setText(MDate.getStringDate(initDate0));
			}
			
			if(initDate2!=0){//Footer message
				StringBuffer fm = new StringBuffer();
				fm.append(getApplicationContext().getString(R.string.close_time));
				fm.append(MDate.getStringDate(initDate2));
				fm.append("\n");
				fm.append(getApplicationContext().getString(R.string.organized_by));
				fm.append(orgnizer);
				footerMessage.setText(fm.toString());
			}else if(initDate0!=0&&initDate2==0){
				StringBuffer fm = new StringBuffer();
				fm.append(getApplicationContext().getString(R.string.close_time));
				fm.append(MDate.getStringDate(initDate0));
				fm.append("\n");
				fm.append(getApplicationContext().getString(R.string.organized_by));
				fm.append(orgnizer);
				footerMessage.setText(fm.toString());
			}else{
				StringBuffer fm = new StringBuffer();
				fm.append(getApplicationContext().getString(R.string.organized_by));
				fm.append(orgnizer);
				footerMessage.setText(fm.toString());
			}
		}else{
			if(initDate0==0&&initDate1==0){//初始两个值都为0
				eventTimeValue.setText(getApplicationContext().getString(R.string.not_set));
			}else if(initDate1!=0){//当结束时间不为0时显示开始/结束时间
				StringBuffer ev = new StringBuffer();
				ev.append(selectedStartTime);
				ev.append(" - ");
				ev.append(MDate.isSameDate(selectedStartTime, selectedEndTime));
				eventTimeValue.setText(ev.toString());
			}else{
				eventTimeValue.setText(selectedStartTime);
			}
			
			if(initDate2!=0){//Footer message
				StringBuffer fm = new StringBuffer();
				fm.append(getApplicationContext().getString(R.string.close_time));
				fm.append(selectedCloseTime);
				fm.append("\n");
				fm.append(getApplicationContext().getString(R.string.organized_by));
				fm.append(orgnizer);
				footerMessage.setText(fm.toString());
			}else if(initDate0!=0&&initDate2==0){
				StringBuffer fm = new StringBuffer();
				fm.append(getApplicationContext().getString(R.string.close_time));
				fm.append(selectedStartTime);
				fm.append("\n");
				fm.append(getApplicationContext().getString(R.string.organized_by));
				fm.append(orgnizer);
				footerMessage.setText(fm.toString());
			}else{
				StringBuffer fm = new StringBuffer();
				fm.append(getApplicationContext().getString(R.string.organized_by));
				fm.append(orgnizer);
				footerMessage.setText(fm.toString());
			}
		}
	}
	
	private void showPopReminderSetting() {
		reminderSettingPopup = new ReminderSetting_Popup(EventCreation_Activity.this,FList, TList, initFNr, initTNr);
		// The listener is attached right after the popup is shown. The callback's two indexes
		// become initFNr/initTNr and pick the display strings.
		reminderSettingPopup.showPopupWindow(setReminder);
		reminderSettingPopup.setOnReminderSetListener(new OnReminderSetListener(){
			@Override
			public void OnDateTimeSet(int arg0, int arg1) {
				extraInfo.setVisibility(View.VISIBLE);
				reminderSetting.setVisibility(View.VISIBLE);
				
				selectedFReminder = FList.get(arg0);
				selectedTReminder = TList.get(arg1);
				initFNr = arg0;
				initTNr = arg1;
				
				showReminderResult();
			}	
		});
	}

	/**
	 * Index 0 counts as no reminder. In edit mode, when both indexes are 0 the section keeps its
	 * current visibility. The final else shows the T reminder, so both being 0 displays
	 * TList.get(0).
	 */
	private void showReminderResult(){
		if(existMeetID>0){
			if(initFNr==0&&initTNr==0){
				//不显示、不变
			}else{
				extraInfo.setVisibility(View.VISIBLE);
				reminderSetting.setVisibility(View.VISIBLE);
			}
			
			if(initFNr!=0&&initTNr!=0){//两个提醒都已设置时同时显示
				StringBuffer ev = new StringBuffer();
				ev.append(FList.get(initFNr));
				ev.append(getApplicationContext().getString(R.string.comma));
				ev.append(TList.get(initTNr));
				eventReminderValue.setText(ev.toString());
			}else if(initFNr!=0&&initTNr==0){
				eventReminderValue.setText(FList.get(initFNr));
			}else{
				eventReminderValue.setText(TList.get(initTNr));
			}
		}else{
			if(initFNr!=0&&initTNr!=0){//两个提醒都已设置时同时显示
				StringBuffer ev = new StringBuffer();
				ev.append(selectedFReminder);
				ev.append(getApplicationContext().getString(R.string.comma));
				ev.append(selectedTReminder);
				eventReminderValue.setText(ev.toString());
			}else if(initFNr!=0&&initTNr==0){
				eventReminderValue.setText(selectedFReminder);
			}else{
				eventReminderValue.setText(selectedTReminder);
			}
		}
	
	}
	
	private void showPopPublicSetting(){
		publicSettingPopup = new PublicSetting_Popup(EventCreation_Activity.this,Arrays.asList(popupTitles),initCheckStates);
		publicSettingPopup.showPopupWindow(setPublic);
		publicSettingPopup.setOnPublicSetListener(new OnPublicSetListener(){
			@Override
			public void onPublicSetItemClick(SparseBooleanArray checkedStates) {
				// The summary and both flags are rebuilt from every popup index each time. A
				// checked index also sets true in initCheckStates, so the popup opens pre-checked
				// next time.
				result = new StringBuffer();
				for(int i=0; i<popupTitles.length; i++){
					if(checkedStates.get(i)){//如选中了某一项即创建局部结果
						result.append(popupTitlesValue[i]);
						if(i < checkedStates.size()-1){
							result.append(getApplicationContext().getString(R.string.comma));
						}
						
						if(i==0){
							isImportant = "Y";
						}else if(i==1){
							isPublic ="Y";
						}
						initCheckStates.put(i, true);
					}else{			
						if(i==0){
							isImportant = "N";
						}else if(i==1){
							isPublic ="N";
						}
					}
				}
				
				showPublicResult();
			}
		});
	}
	
	private void showPublicResult(){
		// In edit mode an empty selection hides the section. Otherwise the section is shown, with
		// the choose-none text when nothing is selected.
		if(existMeetID>0&&(result==null||result.toString().equals(""))){
			publicSetting.setVisibility(View.GONE);
		}else{
			extraInfo.setVisibility(View.VISIBLE);	
			publicSetting.setVisibility(View.VISIBLE);
		}
		if (result != null && !result.toString().equals("")) {
			eventSettingValue.setText(result.toString());
		} else {
			eventSettingValue.setText(getApplicationContext().getString(R.string.choose_none));
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.confirmBtn:
				releaseClicked();
				break;
			case R.id.cancelBtn:
				// Both header buttons are disabled for 5 seconds before the cancel dialog opens,
				// which stops repeated taps from stacking dialogs.
				diableButton();
				cancelCreateClicked();
				break;
			case R.id.editBtn:
				// Moves focus to the address field, forces the keyboard open, puts the caret at
				// the end and hides the edit icon.
				destinationAddress.requestFocus();
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				destinationAddress.setSelection(destinationAddress.getText().toString().length());
				editBtn.setVisibility(View.GONE);
				break;
			case R.id.addMembers:
				chooseMembers();
				break;
			case R.id.memberCounter:
				// Each invitee ID is looked up through the user DAO to build the list the member
				// popup displays.
				ArrayList<MTUser> memberList = new ArrayList<MTUser>();
				int memberQty  = initFriendList.size();
				for (int i = 0; i < memberQty; i++) {
					memberList.add(mtUserDao.findUserData(initFriendList.get(i)));
				}
				member_popup = new Member_Popup(EventCreation_Activity.this,memberList,getApplicationContext().getString(R.string.friend_invited));
				member_popup.showPopupWindow(memberCounter);
				
				break;
			case R.id.btnCalender:
				showPopTimeSetting();
				setCalender.setPressed(true);
				break;
			case R.id.btnAlert:
				showPopReminderSetting();
				setReminder.setPressed(true);
				break;
			case R.id.btnPublic:
				showPopPublicSetting();	
				setPublic.setPressed(true);
				break;
			case R.id.noticeBtn:
				// The release dialog's button leaves after an 800 ms delay through finishRelease.
				mtHandler.postDelayed(new Runnable() {
					public void run() {			
						finishRelease();  
					}
				}, 800);
				break;
			case R.id.tDDismissBtn:
				cancelDialog.dismiss();
				break;
			case R.id.tDConfirmBtn:
				backToMain();
				break;
		}
	}
	
	/**
	 * Checks run in a fixed order: topic, then start time, then invitees. An empty topic blocks
	 * release with a toast. A missing start time asks first, and its dismiss button reopens the
	 * time popup while confirm releases anyway. Only a new meet with no invitees asks for
	 * confirmation.
	 */
	private void releaseClicked() {
		imm.hideSoftInputFromWindow(eventTopic.getWindowToken(), 0);//hide keyboard
		if(!(eventTopic.getText().toString().trim().equals(""))&&eventTopic.getText().toString().trim() != null){
			if(initDate0>0){//已设置开始时间
				if(existMeetID>0||(existMeetID<=0&&initFriendList.size()>0)){
					checkNetWorkAndRelease(); 
				}else{
					//未选择参与人员时
					final Dialog noInvitationDialog = new Dialog(this);
					noInvitationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					noInvitationDialog.setContentView(R.layout.malert_tdialog);
					noInvitationDialog.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);
					TextView titleText = (TextView) noInvitationDialog.findViewById(R.id.alertTitle);
					TextView bodyText = (TextView) noInvitationDialog.findViewById(R.id.alertMessage);
					titleText.setText(getApplicationContext().getString(R.string.no_friend_invited_title));
					bodyText.setVisibility(View.VISIBLE);
					bodyText.setText(getApplicationContext().getString(R.string.no_friend_invited));
					cancelNoInvitationDialogBtn = (Button) noInvitationDialog.findViewById(R.id.tDDismissBtn);
					confirmNoInvitationDialogBtn = (Button) noInvitationDialog.findViewById(R.id.tDConfirmBtn);
					cancelNoInvitationDialogBtn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							noInvitationDialog.dismiss();
						}
					});
					
					confirmNoInvitationDialogBtn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							noInvitationDialog.dismiss();
							//继续创建Event流程
							checkNetWorkAndRelease();
						}
					});
					
					noInvitationDialog.show();
				}
			}else{ 
				final Dialog missingTimeDialog = new Dialog(this);
				missingTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				missingTimeDialog.setContentView(R.layout.malert_tdialog);
				missingTimeDialog.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);
				TextView titleText = (TextView) missingTimeDialog.findViewById(R.id.alertTitle);
				TextView bodyText = (TextView) missingTimeDialog.findViewById(R.id.alertMessage);
				titleText.setVisibility(View.GONE);
				bodyText.setVisibility(View.VISIBLE);
				bodyText.setText(getApplicationContext().getString(R.string.missing_start_time));
				cancelMissingTimeDialogBtn = (Button) missingTimeDialog.findViewById(R.id.tDDismissBtn);
				confirmMissingTimeDialogBtn = (Button) missingTimeDialog.findViewById(R.id.tDConfirmBtn);
				cancelMissingTimeDialogBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						missingTimeDialog.dismiss();
						showPopTimeSetting();
						setCalender.setPressed(true);
					}
				});
				
				confirmMissingTimeDialogBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						missingTimeDialog.dismiss();
						//此流程仍然可以创建活动
						checkNetWorkAndRelease(); 
					}
				});
				
				missingTimeDialog.show();
			}
		}else{
			ToastUtil.mstToast(getApplicationContext(), getApplicationContext().getString(R.string.no_topic_alert));
			eventTopic.requestFocus();//无法发布
		}
	}
	
	/**
	 * Topic and brief are read here on the UI thread because ReleaseEventTask's background work
	 * only uses the topic and brief fields. No task starts without a network connection.
	 */
	private void checkNetWorkAndRelease(){
		if(LoginModel.isNetworkAvailable(EventCreation_Activity.this)){
			topic = eventTopic.getText().toString().trim();
			brief = eventBrief.getText().toString().trim();
			
			//禁用按钮
			diableButton();
			//创建活动
			ReleaseEventTask rTask = new ReleaseEventTask();
			rTask.execute();
		}else{
			ToastUtil.msToast(EventCreation_Activity.this, R.string.network_error);
		}
		
	}
	
	/**
	 * The buttons come back after 5000 ms whether or not the release has finished.
	 */
	private void diableButton() {
		confirmBtn.setEnabled(false);
		cancelBtn.setEnabled(false);
		//5秒后自动恢复按钮
		mtHandler.postDelayed(new Runnable() {
			public void run() {			
				confirmBtn.setEnabled(true);
				cancelBtn.setEnabled(true);
			}
		}, 5000);
	}
	
	
	class ReleaseEventTask extends AsyncTask<Void, Void, Integer> {
		private String updateEventResult = "init";
		private JSONObject meetReturnObj;
		
		public ReleaseEventTask() {
			meetReturnObj = null;
		}
		
		protected void onPreExecute() {
			//显示動畫
			progressBarView.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Result codes: 1 means done, 999999999 means a network failure (also set after a
			// failed push), and 777777777 means the push API rejected a request. onPostExecute
			// branches on these values.
			int result = 0;
			long startTime = System.currentTimeMillis();
			String initMemberStatus = "";
			
			try {
				String memberList = String.valueOf(orgnizerID);
				String pendingList;
				
				// Edit diff, shown with before [7,9], new selection [9,11] and organizer 5. After
				// adding the organizer, the union minus the organizer is {9,11,7}. Removing the
				// before list gives added {11}. Removing the new selection from a copy of the
				// union gives deleted {7}. Added IDs join pendingIDList.
				if(existMeetID >0){
					initMemberStatus = mtExistDynamicMeet.getMemberStatus();
					memberList = mtExistDynamicMeet.getMemberList();
					initFriendList.add(orgnizerID);
					newlyAddIDs.clear();
					newlyAddIDs.addAll(initFriendList);
					newlyAddIDs.addAll(beforeUpdateIDList);
					MFormat.removeDuplicate(newlyAddIDs); //去重合并
					newlyAddIDs = MFormat.removeIDFromIntegerList(newlyAddIDs, orgnizerID);
					
					newlyDeleteIDs.addAll(newlyAddIDs);//去交集
					newlyAddIDs.removeAll(beforeUpdateIDList);
					newlyDeleteIDs.removeAll(initFriendList);
					
					if(newlyAddIDs.size()>0){
						pendingIDList.addAll(newlyAddIDs); //新选中的pending成员只需要check发送过通知的用户
					}
					
					// Deleted IDs are first taken out of pendingIDList. Then each member not in
					// the deleted list is copied, together with the status at the same index, into
					// new parallel lists. mStatusList therefore needs at least as many entries as
					// memberIDList.
					if(newlyDeleteIDs.size()>0){ //Check exit operation
						boolean deleteExitID = false;
						ArrayList<Integer> newStatusList = new ArrayList<Integer>();
						ArrayList<Integer> newMemberList = new ArrayList<Integer>();
						
						ArrayList<Integer> mStatusList = MFormat.StringConvertToIntegerList(initMemberStatus);
						
						int deleteIDsSize = newlyDeleteIDs.size();
						for(int i=0; i < deleteIDsSize; i++){//Remove the newly DELETE from the pendingIDList
							if(pendingIDList.contains(newlyDeleteIDs.get(i))){
								pendingIDList = MFormat.removeIDFromIntegerList(pendingIDList, newlyDeleteIDs.get(i));
							}
						}
						
						//相匹配得到被删除结果以便重组
						int memberIDListSize = memberIDList.size();
						for(int i=0; i < memberIDListSize; i++){//for交集逻辑
							boolean haveExist = false;
							for(int j=0; j < deleteIDsSize; j++){
								if( memberIDList.get(i).equals(newlyDeleteIDs.get(j))){
									haveExist = true;
									break;
								}
							}
							if(!haveExist){
								deleteExitID = true;//有退出对象
								
								newMemberList.add(memberIDList.get(i));
								newStatusList.add(mStatusList.get(i));
							}
						}
						
						// The member and status strings are replaced only when at least one member
						// was copied into the new lists.
						if(deleteExitID){ //如果有退出对象才去重组
							memberList = MFormat.integerListConvertToString(newMemberList);
							initMemberStatus = MFormat.integerListConvertToString(newStatusList);
						}
					}
					pendingList = MFormat.integerListConvertToString(pendingIDList);
				}else{
					// A new meet starts with the organizer as its only member, a member status of
					// "0", and every invitee pending.
					initMemberStatus = "0";
					pendingList=MFormat.integerListConvertToString((ArrayList<Integer>) initFriendList);
				}
				
				mtMeet.setTopic(topic);
				// The location is saved as lon then lat, the order initBasicView relies on when it
				// splits it back.
				mtMeet.setLocation(MFormat.jointString(lon, lat));
				mtMeet.setAddress(addr);
				mtMeet.setPlace(place);
				mtMeet.setOrganizer(orgnizerID);
				mtMeet.setStartTime(String.valueOf(initDate0));
				mtMeet.setEndTime(String.valueOf(initDate1));
				mtMeet.setCloseTime(String.valueOf(initDate2));
				
				mtMeet.setPendingList(pendingList);
				mtMeet.setRefuseList("");
				mtMeet.setLateList("");
				// In an edit where no reminder was chosen in this session, the stored reminders
				// recovered by index in initData are kept. Otherwise the selected strings are
				// used, and these may be null for a new meet.
				if(existMeetID>0&&(selectedFReminder==null||selectedFReminder.equals(""))&&(selectedTReminder==null||selectedTReminder.equals(""))){
					mtMeet.setActivityRemind(FList.get(initFNr));
					mtMeet.setTakeoffRemind(TList.get(initTNr));
				}else{
					mtMeet.setActivityRemind(selectedFReminder);
					mtMeet.setTakeoffRemind(selectedTReminder);
				}
				mtMeet.setImportant(isImportant);
				mtMeet.setIsPublic(isPublic);
				mtMeet.setBrief(brief); 
				mtMeet.setMemberList(memberList); 
				mtMeet.setMemberStatus(initMemberStatus); 
				mtMeet.setStatus(0);//0-Planning
				
				//存储Cloud Meet FROM Module自定义对象 - START
				JSONObject meetObj = new JSONObject();
				//third party customization
				meetObj.put("_name", mtMeet.getTopic());
				meetObj.put("_location", mtMeet.getLocation());
				meetObj.put("_address", mtMeet.getAddress());
				meetObj.put("_image", mtMeet.getImage());
				
				//customer self define
				meetObj.put("Place", mtMeet.getPlace());
				meetObj.put("Organizer", mtMeet.getOrganizer());
				meetObj.put("StartTime", mtMeet.getStartTime());
				meetObj.put("EndTime", mtMeet.getEndTime());
				meetObj.put("MemberList", mtMeet.getMemberList());
				meetObj.put("PendingList", mtMeet.getPendingList());
				meetObj.put("RefuseList", mtMeet.getRefuseList());
				meetObj.put("LateList", mtMeet.getLateList()); 
				meetObj.put("ActivityRemind", mtMeet.getActivityRemind());
				meetObj.put("TakeoffRemind", mtMeet.getTakeoffRemind());
				meetObj.put("Important", mtMeet.getImportant());
				meetObj.put("IsPublic", mtMeet.getIsPublic());
				meetObj.put("Brief", mtMeet.getBrief());
				meetObj.put("CloseTime", mtMeet.getCloseTime());
				meetObj.put("MemberStatus", mtMeet.getMemberStatus());
				meetObj.put("Status", mtMeet.getStatus());
				/* Module custom object Meet field - START */
				if(existMeetID>0){
					mtMeet.setMeetId(existMeetID);
					meetObj.put("_id", existMeetID);
					updateEventResult = LoginModel.updateCloudMeet(meetObj);
					newMeetID = existMeetID;
				}else{
					newMeetID = LoginModel.createCloudMeet(meetObj);
					
					//uploadMcloud
					if(snapShot!=null){
						String imagePath = DBBitmapUtility.getNewEventImagePath(EventCreation_Activity.this,snapShot,
								String.valueOf(newMeetID));
						MCloudStorage.uploadMeeterImage(EventCreation_Activity.this,
								DBBitmapUtility.eventImageName(String.valueOf(newMeetID)), imagePath);
					}
				}
				/* Module custom object Meet field - END */
				//存储Cloud Meet FROM Module自定义对象 - END
				
				meetReturnObj = new JSONObject();
				// The saved meet is fetched back so its server create and update times can be
				// copied into the local record.
				meetReturnObj = LoginModel.searchMeet(newMeetID);
				
				//如果非update就追加
				if(existMeetID<=0){
					//取出现有用户信息，追加新id到对应属性中去
					JSONObject hostResultObj  = LoginModel.loadMemberCloudData(orgnizerID);
					
					String originMeetList;
					
					JSONArray hostData = (JSONArray) hostResultObj.get("datas");
					JSONObject hostItem = hostData.getJSONObject(0);
					if(hostItem.getString("MeetList")!=null&&!hostItem.getString("MeetList").equals("null")&&!hostItem.getString("MeetList").equals("")){
						String existingMeets = hostItem.getString("MeetList");
						originMeetList= MFormat.jointString(existingMeets, String.valueOf(newMeetID));
					}else{
						originMeetList = String.valueOf(newMeetID);
					}
					
					//更新用户自定义对象 - START [UPDATE USER DATA]
					JSONObject userDynamicObj = new JSONObject();
					userDynamicObj.put("_id", orgnizerID);
					userDynamicObj.put("MeetList", originMeetList);
					updateResult = LoginModel.updateUserCloudData(userDynamicObj);
					//更新用户自定义对象 - END
				}
				
			} catch (Exception e) {
				e.printStackTrace();	
			}
			
			//判断推送、更新
			if(newMeetID == LoginModel.NETWORK_ERROR||updateResult.equals("networkerror")||updateEventResult.equals("networkerror")||updateFriendResult.equals("networkerror")){
				result = 999999999;//返回999999999代表网络错误
			}else{
				//代表已发布成功活动--->即开始推送,而后保存到本地数据库
				result = 1;
				String pushResult="init";
				//根据mtmeet数据更新本地数据库 - START
				if(meetReturnObj!=null){
					try {
						//参考后台qyuserObj,得到itemObj相应的数据表source data 开始转化到本地数据
						JSONArray data = (JSONArray) meetReturnObj.get("datas");
						JSONObject meetItem = data.getJSONObject(0);
						//创建活动成功，转存至本间数据库
						mtMeet.setMeetId(newMeetID);
						if(existMeetID>0){
							mtMeet.setUpdateTime(meetItem.optString("_updatetime"));
							//如果会议已存在，更新所有
							mtMeetDao.updateMeetDB(mtMeet);
							mtMeetDao.updateDynamicMeetDB(mtMeet);
						}else{
							mtMeet.setReleaseTime(meetItem.optString("_createtime")); 
							mtMeet.setUpdateTime(meetItem.optString("_updatetime"));
							mtMeetDao.saveMeet(mtMeet);
							mtMeetDao.saveDynamicMeetData(mtMeet);
						}
						
						//data: ACTIVITY_CREATION notice users
						String appKey = JPushUtil.getAppKey(getApplicationContext());
						String masterSecret = JPushUtil.getMasterSecret(getApplicationContext());
						Collection<String> aliases = new ArrayList<String>() ;
						// A new meet pushes one invitation, status "0", to every pending ID as a
						// string alias. notificationMessage is set first because the static
						// builder reads it.
						if(existMeetID<=0){
							if(mtMeet.getPendingList()!=null&&!mtMeet.getPendingList().equals("null")){
								aliases = MFormat.StringConvertToStringList(mtMeet.getPendingList());
								//定义通知信息
								StringBuffer nm = new StringBuffer();
								nm.append(orgnizer);
								nm.append(getApplicationContext().getString(R.string.meet_invitation));
								nm.append(topic);
								notificationMessage= nm.toString();
								pushResult = sendMeetReleasePush(appKey,masterSecret,"0",aliases);
							}
						
						}else{
							//第一种情况-分支一(今次编辑已存在的成员) START
							if(beforeUpdateIDList.size()>0){//防止无成员情况
								if(newlyDeleteIDs.size()>0){
									beforeUpdateIDList.removeAll(newlyDeleteIDs);
								}
								aliases = MFormat.convertIntegerToStringArray(MFormat.removeIDFromIntegerList(beforeUpdateIDList, orgnizerID));//原始邀请参与成员list--无需包含创建人
							}
							
							//定义更新信息
							StringBuffer um = new StringBuffer();
							um.append(orgnizer);
							um.append(getApplicationContext().getString(R.string.meet_is_updated));
							um.append(topic);
							updateMessage = um.toString();
							pushResult = sendMeetReleasePush(appKey,masterSecret,"1",aliases);
							//第一种情况-分支一(今次编辑已存在的成员) END
							if(newlyAddIDs.size()>0){//update-创建过程追加 
								Collection<String> newAlias ;
								newAlias = MFormat.convertIntegerToStringArray(newlyAddIDs);
								StringBuffer nm = new StringBuffer();
								nm.append(orgnizer);
								nm.append(getApplicationContext().getString(R.string.meet_invitation));
								nm.append(topic);
								notificationMessage= nm.toString();
								pushResult = sendMeetReleasePush(appKey,masterSecret,"0",newAlias);
							}
							
							//情况2
							if(newlyDeleteIDs.size()>0){
								Collection<String> newlyDeletedAlias ;
								//定义更新信息
								StringBuffer cm = new StringBuffer();
								cm.append(orgnizer);
								cm.append(getApplicationContext().getString(R.string.remove_you_from));
								cm.append(topic);
								cm.append(getApplicationContext().getString(R.string.from_this_meet));
								customMessage = cm.toString();
								newlyDeletedAlias = MFormat.convertIntegerToStringArray(newlyDeleteIDs);
								pushResult = sendMeetReleasePush(appKey,masterSecret,"Custom_Message",newlyDeletedAlias);
							}
						}
					}catch (JSONException e) {
						e.printStackTrace();
					}
					if(pushResult.equals("networkerror")){
						result = 999999999;
					}else if(pushResult.equals("JPushAPIRequestException")){
						result = 777777777;//返回777777777代表API EXCEPTION
					}
				}
				//根据mtmeet数据更新本地数据库 - END
			}
			
			//根据时间
			long loadingTime = System.currentTimeMillis() - startTime;
			if (loadingTime < 3000) {
				try {
					Thread.sleep(3000 - loadingTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			return result;
		}

		protected void onPostExecute(Integer result) {		
			//关闭动画
			progressBarView.setVisibility(View.GONE);
			
			// On a network failure the screen shows a toast, then returns to MainActivity and
			// finishes after 2 seconds.
			if(result == 999999999){
				/*检测发送网络错误时，可以通知界面new_meet内容不变即可接
				 如果是更新就就恢复原有数据
				 */
				ToastUtil.msToast(getApplicationContext(), R.string.network_error);
				mtHandler.postDelayed(new Runnable() {
					public void run() {			
						backToMain();  
						//关闭此页面
						finish();  
					}
				}, 2000);
			}else {
				// A push API error is only logged. The release itself is still treated as done.
				if(result == 777777777){
					System.out.println("\u7528\u6237\u53d1\u5e03\u65b0\u6d3b\u52a8\u9080\u8bf7\u597d\u53cb\u901a\u77e5\u672a\u6210\u529f, APIEXCPETION");
				}
				
				releaseDialog = new Dialog(EventCreation_Activity.this);
				releaseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				releaseDialog.setContentView(R.layout.malert_rdialog);
				releaseDialog.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);
				TextView noticeTitle = (TextView) releaseDialog.findViewById(R.id.noticeTitle);
				
				if(existMeetID>0){
					//更新活动时UI message
					noticeTitle.setText(R.string.event_is_updated);
				}
				
				Button noticeBtn = (Button) releaseDialog.findViewById(R.id.noticeBtn);
				noticeBtn.setOnClickListener(EventCreation_Activity.this);//此界面继承implements interface OnClickListener 接口
				releaseDialog.setCanceledOnTouchOutside(false);//禁用空白touch取消
				releaseDialog.show();
				
				//自定消失事宜
				mtHandler.postDelayed(new Runnable() {
					public void run() {			
						finishRelease();  
					}
				}, 10000);
			}
		}
	}

	
	/**
	 * pushStatus chooses the payload: "0" for an invitation, "1" for an update, and
	 * "Custom_Message" for the removal message. The returned text starts as "networkerror" and
	 * stays that way on a connection exception. It becomes "success" after sendPush and
	 * "JPushAPIRequestException" on a request exception.
	 */
	@SuppressWarnings("deprecation")
	public static String sendMeetReleasePush(String appKey,String masterSecret, String pushStatus, Collection<String> alias){ //collection 适用未来多人活动邀请
		// 创建活动接受群发信息对象(非单一别名，同时收到iOS通知/安卓通知)
		JPushClient jpushClient = new JPushClient(masterSecret, appKey, 5);
		PushPayload payload = null;
		if(pushStatus.equals("0")){
			payload = buildPushObject_android_and_ios(alias);
		}else if(pushStatus.equals("1")){
			payload = buildPushUpdateObject_android_and_ios(alias);
		}else if(pushStatus.equals("Custom_Message")){
			payload = buildPushObject_android_and_ios_message(alias);
		}
		
		String pushResult = "networkerror";
		try {
			System.out.println(payload.toString());
			jpushClient.sendPush(payload);
			pushResult = "success";
		} catch (APIConnectionException e) {
		} catch (APIRequestException e) {
			pushResult = "JPushAPIRequestException";
		}
		
		//创建活动返回状态码(只有一个)
		return pushResult;
	}
	
	/**
	 * Invitation notification for Android and iOS with the same extras on both. The alert text
	 * comes from notificationMessage and the IDs come from the static fields, both read at build
	 * time. iOS also bumps the badge by 1.
	 */
	public static PushPayload buildPushObject_android_and_ios(Collection<String> memberAlias) { 
		return PushPayload.newBuilder()
				.setPlatform(Platform.android_ios())
				.setAudience(Audience.alias(memberAlias))
				.setOptions(Options.newBuilder()
					.setApnsProduction(true).build())
				.setNotification(Notification.newBuilder()
				
					// 设置IOS需接收信息的ID, 安卓自定义接收数据
					.setAlert(notificationMessage)
					.addPlatformNotification(AndroidNotification.newBuilder()
						.addExtra("NotificationType", "0")
						.addExtra("NotificationSubType", "100")
						.addExtra("MeetID", String.valueOf(newMeetID))
						.addExtra("SenderID", String.valueOf(orgnizerID))
						.addExtra("Time", String.valueOf(System.currentTimeMillis())).build())
					.addPlatformNotification(IosNotification.newBuilder()
						.incrBadge(1) //角标加1
						.addExtra("NotificationType", "0") 
						.addExtra("NotificationSubType", "100")
						.addExtra("MeetID", String.valueOf(newMeetID))
						.addExtra("Time", String.valueOf(System.currentTimeMillis()))
						.addExtra("SenderID", String.valueOf(orgnizerID)) 
						.build())
						.build())
						.build();
	}
	
	//创建更新活动的推送
	public static PushPayload buildPushUpdateObject_android_and_ios(Collection<String> memberAlias) { 
		// Same shape as the invitation payload but with updateMessage as the alert and type "1",
		// subtype "101" in the extras.
		return PushPayload.newBuilder()
				.setPlatform(Platform.android_ios())
				.setAudience(Audience.alias(memberAlias))
				.setOptions(Options.newBuilder()
					.setApnsProduction(true).build())
				.setNotification(Notification.newBuilder()
				
					// 设置IOS需接收信息的ID, 安卓自定义接收数据
					.setAlert(updateMessage)
					.addPlatformNotification(AndroidNotification.newBuilder()
						.addExtra("NotificationType", "1")
						.addExtra("NotificationSubType", "101")
						.addExtra("MeetID", String.valueOf(newMeetID))
						.addExtra("SenderID", String.valueOf(orgnizerID))
						.addExtra("Time", String.valueOf(System.currentTimeMillis())).build())
					.addPlatformNotification(IosNotification.newBuilder()
						.incrBadge(1) //角标加1
						.addExtra("NotificationType", "1") 
						.addExtra("NotificationSubType", "101")
						.addExtra("MeetID", String.valueOf(newMeetID))
						.addExtra("Time", String.valueOf(System.currentTimeMillis()))
						.addExtra("SenderID", String.valueOf(orgnizerID)) 
						.build())
						.build())
						.build();
	}
	
	//通知被移出活动的成员(自定义消息)
	public static PushPayload buildPushObject_android_and_ios_message(Collection<String> memberAlias) { 
		// Uses setMessage rather than setNotification, so removed members get a custom message
		// carrying customMessage plus the meet, sender and status extras.
		return PushPayload.newBuilder()
				.setPlatform(Platform.android_ios())
				.setAudience(Audience.alias(memberAlias))
				.setOptions(Options.newBuilder()
					.setApnsProduction(true).build())
				
				.setMessage(Message.newBuilder()
						.setMsgContent(customMessage)
						.addExtra("MeetID", String.valueOf(newMeetID))
						.addExtra("SenderID", String.valueOf(orgnizerID))
						.addExtra("Status", "43")
						.build())
				
						.build();
	}
	
	/**
	 * Opens MainActivity with a fade and slide-out animation, then finishes this screen.
	 */
	public void backToMain() {
		Intent intent = new Intent(this,MainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
		finish();
	}
	
	/**
	 * A focused field moves its caret to the end. The edit icon stays hidden only while the
	 * address field holds focus and is shown again for any other change.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			switch (v.getId()) {
			case R.id.eventTopic:
				eventTopic.setSelection(eventTopic.getText().toString().length()); 
				break;
			case R.id.destinationAddress:
				destinationAddress.setSelection(destinationAddress.getText().toString().length());
				editBtn.setVisibility(View.GONE);
				break;
			case R.id.eventBrief:
				eventBrief.setSelection(eventBrief.getText().toString().length()); 
				break;
			default:
				break;
			}
		}
		if (v.getId() == R.id.destinationAddress && destinationAddress.hasFocus()) {
			//Nothing happens
		} else {
			editBtn.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shared by the dialog button and the 10-second timer. It closes the release dialog before
	 * leaving.
	 */
	private void finishRelease(){
		releaseDialog.dismiss();
		backToMain();
		//关闭此页面
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		hideKeyboard();
		
		// Dialogs are dismissed here and in onPause so none stays attached to a window that is
		// going away.
		MUtils.dismissDialog(cancelDialog);
		MUtils.dismissDialog(releaseDialog);
		
		// Cleanup runs 500 ms after destruction through clearRunnable, which also clears every
		// pending callback on the handler.
		mtHandler.postDelayed(clearRunnable, 500);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		hideKeyboard();
		
		MUtils.dismissDialog(cancelDialog);
		MUtils.dismissDialog(releaseDialog);
	}
	
	private void hideKeyboard(){
		//hide keyboard
		if (getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}
	
	private final Runnable clearRunnable = new Runnable() {//销毁后延迟回收资源
		public void run() {
			clearBitmap();
			//将主线程的消息清空
			mtHandler.removeCallbacksAndMessages(null);
		}
	};
	
	
	/**
	 * The map snapshot is freed only if the member chooser was never opened. Each popup is
	 * dismissed and unhooked only if it is showing at this moment.
	 */
	private void clearBitmap(){
		if(!isChooseMembers){//如选中人员，snapShot内存会立即被回收
			MUtils.clearBitmap(snapShot);
			MUtils.clearPureImageView(bigMapSnapshot);
		}
		
		//回收自定义头像图
		MUtils.clearRoundImageView(memberImageView);
		MUtils.clearRoundImageView(tempMemberView);
		
		MUtils.clearImageView(addMembers);
		MUtils.clearImageButton(editBtn);
		MUtils.clearButton(setCalender);
		MUtils.clearButton(setReminder);
		MUtils.clearButton(setPublic);
		
		MUtils.clearPureButton(cancelNoInvitationDialogBtn);
		MUtils.clearPureButton(confirmNoInvitationDialogBtn);
		MUtils.clearPureButton(cancelMissingTimeDialogBtn);
		MUtils.clearPureButton(confirmMissingTimeDialogBtn);
		
		MUtils.clearEditText(destinationAddress);
		MUtils.clearEditText(eventTopic);
		MUtils.clearEditText(eventBrief);
		
		MUtils.dismissMemberPopup(member_popup);
		
		memberCounter.setOnClickListener(null);
		
		if(timeSettingPopup!=null&&timeSettingPopup.isShowing()){
			timeSettingPopup.dismiss();
			timeSettingPopup.setBackgroundDrawable(null);
			timeSettingPopup.setOnDateTimeSetListener(null);
		}
		
		if(reminderSettingPopup!=null&&reminderSettingPopup.isShowing()){
			reminderSettingPopup.dismiss();
			reminderSettingPopup.setBackgroundDrawable(null);
			reminderSettingPopup.setOnReminderSetListener(null);
		}
		
		if(publicSettingPopup!=null&&publicSettingPopup.isShowing()){
			publicSettingPopup.dismiss();
			publicSettingPopup.setBackgroundDrawable(null);
			publicSettingPopup.setOnPublicSetListener(null);
		}
		
	}
	
	/**
	 * Loads one member's profile photo by ID off the UI thread. The weak reference lets a
	 * discarded tile be collected before the load ends.
	 */
	private class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
	    private final WeakReference<RoundImageView> imageViewReference;

	    public BitmapWorkerTask(RoundImageView imageView) {
	        imageViewReference = new WeakReference<RoundImageView>(imageView);
	    }

	    @Override
	    protected Bitmap doInBackground(Integer... params) {
	    	return DBBitmapUtility.getMProfileImageDisplayBitmap(getApplicationContext(),
					DBBitmapUtility.profilePhotoName(String.valueOf(params[0])));
	    }

	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	    	if (imageViewReference != null && bitmap != null) {
	    		// tempMemberView keeps the most recently updated tile so clearBitmap can release
	    		// it.
	    		tempMemberView = imageViewReference.get();
	    		if (tempMemberView != null) {
	    			tempMemberView.setImageBitmap(bitmap);
	    		}
	    	}
	    }
	}
	
	/**
	 * initData runs in the background. The view setup, the member strip and, for edits, all three
	 * summary sections run on the UI thread afterwards.
	 */
	class LoadDataAndViewTask extends AsyncTask<Void, Void, Integer>{
		
	
		@Override
		protected Integer doInBackground(Void... params) {
			int result=0;
			//放数据库等耗时的操作
			initData();
			
			result = 1;//成功

			return result;
		}
		
		protected void onPostExecute(Integer result) {	
			if(result == 1){
				//放更新UI线程
				initBasicView();
				//邀请
				invitationUpdates(counter);
				//编辑的时候重新populate UI result
				if(existMeetID>0){
					showTimeResult();
					showReminderResult();
					showPublicResult();
				}
			}

		}
	}
	
	/**
	 * Static, with a weak reference, so delayed runnables do not keep a strong reference from the
	 * handler to the activity. Messages get default handling only.
	 */
	private static class MeeterHandler extends Handler {
		private final WeakReference<EventCreation_Activity> mActivity; 

		public MeeterHandler(EventCreation_Activity activity) {
			mActivity = new WeakReference<EventCreation_Activity>(activity);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			EventCreation_Activity activity = mActivity.get();
			super.handleMessage(msg);
		}
	}
	
	
}// end of the class
