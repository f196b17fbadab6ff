/*
 * Shows the details of one meeting from the local database and lets the user accept an invitation
 * or quit it, or, as organizer, cancel it, edit it or change its members. Each change is written
 * to the cloud through LoginModel, and the affected users are told through JPush. onCreate starts
 * LoadEventDataTask, which reads the event ID and the local meet and user records and formats
 * every display string in loadEventData on a background thread. Its onPostExecute then builds the
 * action bar, the detail views and the member strip. Every click goes through onClick, which
 * starts one of the AsyncTasks. Each task updates the cloud and local records, sends pushes and
 * returns a code that its onPostExecute turns into a toast or a button change. The tasks share the
 * ID lists and the static event and user IDs, and the static push builders read those IDs.
 */
package com.alvalor.meeter.menudetails;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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

import com.alvalor.meeter.Member_Popup;
import com.alvalor.meeter.R;
import com.alvalor.meeter.creation.EventCreation_Activity;
import com.alvalor.meeter.data.MTMeet;
import com.alvalor.meeter.data.MTMeetDao;
import com.alvalor.meeter.data.MTMessage;
import com.alvalor.meeter.data.MTMessageDao;
import com.alvalor.meeter.data.MTUser;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.external.RoundImageView;
import com.alvalor.meeter.external.ToastUtil;
import com.alvalor.meeter.friends.ChooseMembers_Activity;
import com.alvalor.meeter.friends.MemberDetails;
import com.alvalor.meeter.util.DBBitmapUtility;
import com.alvalor.meeter.util.DataClassResource;
import com.alvalor.meeter.util.JPushUtil;
import com.alvalor.meeter.util.LoginModel;
import com.alvalor.meeter.util.MDate;
import com.alvalor.meeter.util.MFormat;
import com.alvalor.meeter.util.MUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventDetails extends Activity implements OnClickListener{
	/**
	 * Static so that the static push builders can put it into the push extras. LoadEventDataTask
	 * sets it from the intent, and a second EventDetails instance overwrites it for all instances.
	 */
	private static int selectedEventID;
	/**
	 * The event organizer's user ID. It is compared with hostId to decide whether the organizer
	 * controls (manage, add members) are offered.
	 */
	private static int organzierId;
	/**
	 * The ID returned by searchDBForUserID(0). Its name signs the accept, quit and cancel pushes,
	 * and it is the SenderID in every push built here.
	 */
	private static int hostId;
	/**
	 * The accepted member IDs followed by the pending IDs, rebuilt by loadMemberData. A position
	 * in the member strip indexes into this list, and the index equal to its size is the
	 * add-member cell.
	 */
	private ArrayList<Integer> totalIDList = new ArrayList<Integer>();
	/**
	 * Accepted member IDs. Index i must line up with index i of the member status list, because
	 * onActivityResult and QuitEventTask walk both lists by the same index.
	 */
	private ArrayList<Integer> memberIDList = new ArrayList<Integer>();
	/**
	 * The IDs removed in the member picker. It is computed in onActivityResult and read by
	 * UpdateMemberListTask to address the removal push.
	 */
	private ArrayList<Integer> newlyDeleteIDs = new ArrayList<Integer>();
	/**
	 * The IDs added in the member picker. They are appended to the pending list and sent an
	 * invitation push by UpdateMemberListTask.
	 */
	private ArrayList<Integer> newlyAddIDs = new ArrayList<Integer>();
	/**
	 * A copy of totalIDList taken just before the picker result replaces it, used as the "before"
	 * side of the add and delete diff.
	 */
	private ArrayList<Integer> originMemberIDs;
	/**
	 * The initial selection passed to the member picker in chooseMembers.
	 */
	private ArrayList<Integer> friendIDList = new ArrayList<Integer>();
	/**
	 * Invited users who have not accepted yet. Their avatars are shown in grayscale, and the list
	 * is written back as the cloud PendingList.
	 */
	private ArrayList<Integer> pendingIDList = new ArrayList<Integer>();
	private RoundImageView memberImageView, tempMemberView;
	/**
	 * Holds 2.0 until LoadEventDataTask reads the real display density. Avatars are 55 times this
	 * value in pixels on each side.
	 */
	private float deviceDensity = 2.0F;
	private String eventTitle;
	private String eventOrganizer;
	private String eventPlace; 
	private String eventAddr;
	private String eventBrief;
	private String eventTime;
	private String eventReminders;
	private String eventCloseAt;
    private String eventMemberQty;
	private String eventAcceptedQty;
	private long eventStartTime;
	private long eventEndTime;
	private TextView mainTitle;
	private TextView organizer;
	private TextView destinationAddress;
	private TextView destinationSubAddress;
	private TextView time;
	private TextView brief;
	private TextView totalNumber;
	private TextView confirmedNumber;
	private TextView reminders;
	private TextView closeAt;
	private ImageView MapSnapshot;
	private ImageView showMemberList;
	private String buttonTitle;
	private Button bodyBtn;
	private Dialog manageEventDialog;
	private Dialog cancelAlert;
	private Dialog quitAlert;
	private Member_Popup member_popup;
    /**
     * The stored event image. It stays null when there is none, and initDetailView then shows the
     * default map drawable instead.
     */
    private Bitmap mapBitpmap = null; 
    private LinearLayout memberScrollView;
    /**
     * The bitmap most recently produced by any BitmapWorkerTask, kept so that clearBitmap can
     * release it.
     */
    private Bitmap tempProfileBitmap = null;
    /**
     * Not read anywhere in this class.
     */
    private String snapShotFileRoute = "";
	/**
	 * appKey and masterSecret are read from JPushUtil in LoadEventDataTask and passed to every
	 * sendPush call.
	 */
	private String appKey;
	private String masterSecret;
	/**
	 * The meet status from the local record. Status 2 marks the event as ended, 3 disables the
	 * button as canceled, and 98 turns the control button into accept invitation.
	 */
	private int eventStatus;
	private int width;//屏幕宽度
	/**
	 * Set when rebuilding the member list after a picker change. Only when it is true does
	 * UpdateMemberListTask send and store MemberList and MemberStatus.
	 */
	private boolean deleteExitID = false;
	/**
	 * True when the status is 2, the end time has passed, or there is no end time and the start is
	 * over two hours ago. Quitting also sets it, which removes the add-member cell.
	 */
	private boolean eventIsEnded = false;
	/**
	 * True only when an explicit close time exists and has passed. A close time that falls back to
	 * the start time never closes the invitation.
	 */
	private boolean invitationClosed = false;
	/**
	 * hostUser supplies the display name, and hostDynamicUser holds the current-meet fields that
	 * cancel and quit reset.
	 */
	private MTUser hostUser = new MTUser();
	private MTUser hostDynamicUser = new MTUser();
	/**
	 * mtMeetData holds the static record (topic, times, pending list). mtMeetDynamicData holds the
	 * member list, member status and status. Both are written back through mtMeetDao after each
	 * change.
	 */
	private MTMeet mtMeetData;
	private MTMeet mtMeetDynamicData;
	private MTMeetDao mtMeetDao;
	private MTUserDao mtUserDao;
    /**
     * The string forms of the member list and the parallel status list. onActivityResult rewrites
     * them when members are deleted, and UpdateMemberListTask sends them.
     */
    private String newMembers, newMemberStatus;
    private String hostName;
	/**
	 * Used only to post clearRunnable after onDestroy.
	 */
	private final MeeterHandler mtHandler = new MeeterHandler(this);
	/**
	 * Releases the bitmaps, views and dialogs held by this activity, then drops anything still
	 * queued on the handler.
	 */
	private final Runnable clearRunnable = new Runnable() {
		@Override
		public void run() {
			clearBitmap();
			mtHandler.removeCallbacksAndMessages(null);
		}
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	// The layout must be set before the task starts, because its onPostExecute calls findViewById
	// on it.
	setContentView(R.layout.event_details);	
	// Database reads and string formatting run off the main thread. The views are filled in only
	// in onPostExecute.
	LoadEventDataTask loadEventDataTask = new LoadEventDataTask();
	loadEventDataTask.execute();
	}	
		
	//初始化活动数据
	private void loadEventData() {
		// This and the lookups below need mtUserDao and mtMeetData, which LoadEventDataTask
		// assigns before calling this method.
		hostId = mtUserDao.searchDBForUserID(0);
		hostUser = mtUserDao.findUserData(hostId);
		hostDynamicUser = mtUserDao.findUserDynamicData(hostId);
		organzierId = mtMeetData.getOrganizer();
		MTUser oUser = new MTUser();
		oUser = mtUserDao.findUserData(organzierId);
		// getName falls back from nick name to user name to the anonymous label, so the organizer
		// line always has text.
		eventOrganizer = getName(oUser);
		hostName = getName(hostUser);
	
		// The image file is named after the event ID.
		mapBitpmap = DBBitmapUtility.getEventImageDisplayBitmap(getApplicationContext(), String.valueOf(selectedEventID));
		newMembers = mtMeetDynamicData.getMemberList();
		newMemberStatus = mtMeetDynamicData.getMemberStatus();
		// Accepted members come from the dynamic record, and pending ones from the static record.
		memberIDList = MFormat.StringConvertToIntegerList(newMembers);
		// Stored text fields may hold the literal string "null", so it is treated like a missing
		// value here and in the checks below.
		if(mtMeetData.getPendingList()!= null && !mtMeetData.getPendingList().equals("null")){
			pendingIDList = MFormat.StringConvertToIntegerList(mtMeetData.getPendingList());
		}
		
		// An empty or missing topic shows the new_event label instead.
		if(mtMeetData.getTopic()!=null && !mtMeetData.getTopic().equals("") && !mtMeetData.getTopic().equals("null")){
			eventTitle = mtMeetData.getTopic();
		}else{
			eventTitle = getApplicationContext().getString(R.string.new_event);
		}
		eventPlace = mtMeetData.getPlace();
		if(mtMeetData.getAddress()!=null && !mtMeetData.getAddress().equals("") && !mtMeetData.getAddress().equals("null")){
			eventAddr = mtMeetData.getAddress();
		 }else{
			eventAddr = getApplicationContext().getString(R.string.no_address_found);
		 }
		if(mtMeetData.getBrief()!=null && !mtMeetData.getBrief().equals("") && !mtMeetData.getBrief().equals("null")){
			eventBrief = mtMeetData.getBrief();
		}else{
			eventBrief = getApplicationContext().getString(R.string.no_event_brief);
		}

		String startTime = mtMeetData.getStartTime();
		String endTime = mtMeetData.getEndTime();
		// An empty time string counts as 0, and so does "0" after parsing, so 0 means not set
		// everywhere below.
		eventStartTime = startTime.equals("") ? 0 : Long.parseLong(startTime);
		eventEndTime = endTime.equals("") ? 0 : Long.parseLong(endTime);
        // && binds tighter than ||, so this reads as "end is set, or start is set". With neither
        // set, the time shows the not_set_time label.
        if(!endTime.equals("") && !endTime.equals("0") || !startTime.equals("") && !startTime.equals("0")){
	     if(!endTime.equals("") && !endTime.equals("0")){
	      StringBuffer timeBuffer = new StringBuffer();
	      // With an end time, the text is the formatted start, a dash, and then whatever
	      // MDate.isSameDate returns for the two formatted dates.
	      timeBuffer.append(MDate.getStringDate(Long.parseLong(startTime)));
          timeBuffer.append(" - "); 
          timeBuffer.append(MDate.isSameDate(MDate.getStringDate(Long.parseLong(startTime))
        		  ,MDate.getStringDate(eventEndTime)));
	      eventTime = timeBuffer.toString();
	     }else{
	      // Only the start is set, so only the start date is shown.
	      eventTime = MDate.getStringDate(Long.parseLong(startTime));
          }
	    }else{
         eventTime = getApplicationContext().getString(R.string.not_set_time);
        }
		// The close-at text uses the explicit close time if there is one, then the start time,
		// then the wait_to_set label.
		long closeTimeLong = 0;
		if(mtMeetData.getCloseTime()!=null && !mtMeetData.getCloseTime().equals("") && !mtMeetData.getCloseTime().equals("null")){
			closeTimeLong = Long.parseLong(mtMeetData.getCloseTime());
		}
		if(closeTimeLong>0){
		  eventCloseAt = MDate.getStringDate(closeTimeLong);
		} else if(!startTime.equals("") && !startTime.equals("0")){
		  eventCloseAt = MDate.getStringDate(Long.parseLong(startTime));
		}else{eventCloseAt = getApplicationContext().getString(R.string.wait_to_set);
		}
		
        // Example: a close time 1000 ms in the past sets invitationClosed. With no close time
        // stored, closeTimeLong stays 0 and the invitation stays open.
        if(closeTimeLong>0 && closeTimeLong<System.currentTimeMillis()){//邀请回复截止时间小于当前时间代表邀请已经关闭
			invitationClosed = true;
		}			

		String hourString = "";
		String dayString = "";
		// A reminder equal to the choose_none label is treated as absent, the same as null, empty
		// or "null".
		if(mtMeetData.getActivityRemind()!=null){
			if(!TextUtils.isEmpty(mtMeetData.getActivityRemind()) && !mtMeetData.getActivityRemind().equals("null")  
        			  && !mtMeetData.getActivityRemind().equals(getApplicationContext().getString(R.string.choose_none))){
        		hourString = mtMeetData.getActivityRemind();
          }
		}
		if(mtMeetData.getTakeoffRemind()!=null){
			if(!TextUtils.isEmpty(mtMeetData.getTakeoffRemind()) && !mtMeetData.getTakeoffRemind().equals("null")  
        			  && !mtMeetData.getTakeoffRemind().equals(getApplicationContext().getString(R.string.choose_none))){
        		dayString = mtMeetData.getTakeoffRemind();
          }
		}
  		// Both reminders are joined with the localized comma, a single one is shown alone, and
  		// none gives an empty string. initDetailView hides the reminder row for the empty string.
  		if(!hourString.equals("") && !dayString.equals("")){
  			StringBuffer reminderBuffer = new StringBuffer();
  			reminderBuffer.append(hourString);
  			reminderBuffer.append(getApplicationContext().getString(R.string.comma));
  			reminderBuffer.append(dayString);
  			eventReminders = reminderBuffer.toString();
  		}else if(!hourString.equals("")){
  			eventReminders = hourString;  
  		}else if(!dayString.equals("")){
  			eventReminders = dayString;
  		}else{
  			eventReminders = "";  		
  		}
  		eventStatus = mtMeetData.getStatus();
  		//已结束、结束时间已过，或无结束时间且开始已超过两小时
  		if(eventStatus==2 || 
  				(eventEndTime!=0 && eventEndTime<System.currentTimeMillis())  
  				|| (eventEndTime==0 && eventStartTime!=0 && (eventStartTime+7200000L)<System.currentTimeMillis())){
  			eventIsEnded = true;
  		}
  		// Title priority: canceled (3), then ended, then invitation (98, closed or accept), then
  		// manage for the organizer, and quit for everyone else. onClick follows the same order for
  		// the enabled cases.
  		if(eventStatus==3){
  			buttonTitle = getApplicationContext().getString(R.string.event_canceled);
  		}else if(eventIsEnded){
  			buttonTitle = getApplicationContext().getString(R.string.event_has_ended);
  		}else if(eventStatus==98){
  			if(invitationClosed)buttonTitle = getApplicationContext().getString(R.string.invitation_is_closed);
  			else buttonTitle = getApplicationContext().getString(R.string.accept_invitation);
  		}else if(organzierId==hostId){
  			buttonTitle = getApplicationContext().getString(R.string.manage_event);
  		}else{
  			buttonTitle = getApplicationContext().getString(R.string.quit_event);
  		} 

	}
	
	/**
	 * Returns the nick name, or the user name if there is no nick name, or the anonymous label. An
	 * email-shaped user name goes through MFormat.StringAtSplit before it is shown.
	 */
	private String getName(MTUser mtUser){
		String nameField;	
		if(mtUser.getNickName()!=null && !mtUser.getNickName().equals("") && !mtUser.getNickName().equals("null")){
			nameField = mtUser.getNickName();
		  }else if(mtUser.getUserName()!=null && !mtUser.getUserName().equals("") && !mtUser.getUserName().equals("null")){
			if(DataClassResource.isEmail(mtUser.getUserName())){
			  nameField = MFormat.StringAtSplit(mtUser.getUserName());
			 }else{
			   nameField = mtUser.getUserName();
			 }
		}else{
			nameField = getApplicationContext().getString(R.string.anonymous_friend);
		}
		return nameField;		
	}
	
	/**
	 * Rebuilds totalIDList and the two counts from the current lists. Example: 3 accepted and 2
	 * pending give total "5" and accepted "3".
	 */
	private void loadMemberData(){
        totalIDList.clear();
		// Accepted IDs come first, so strip positions below memberIDList.size() are accepted
		// members and the rest are pending.
		totalIDList.addAll(memberIDList);
		totalIDList.addAll(pendingIDList);
		eventMemberQty = String.valueOf(totalIDList.size());
		eventAcceptedQty = String.valueOf(memberIDList.size());
	}
   
	
	/**
	 * Must run after loadEventData, because it only copies the already formatted strings and flags
	 * into the views.
	 */
	public void initDetailView() {
		totalNumber = (TextView)findViewById(R.id.totalNumber);
		confirmedNumber = (TextView)findViewById(R.id.confirmedNumber);
		showMemberList = (ImageView)findViewById(R.id.memberList);
		MapSnapshot = (ImageView)findViewById(R.id.bigMapSnapshot);
		if(mapBitpmap!=null){
			MapSnapshot.setImageBitmap(mapBitpmap);
		}
		else {
			MapSnapshot.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			MapSnapshot.setImageResource(R.drawable.default_map);
			MapSnapshot.setBackgroundColor(Color.rgb(238, 238, 238));
		}
		destinationAddress = (TextView)findViewById(R.id.destinationAddress);
		destinationAddress.setText(eventPlace);
		destinationSubAddress = (TextView)findViewById(R.id.destinationSubAddress);
		destinationSubAddress.setText(eventAddr);
		time = (TextView)findViewById(R.id.eventTime);
		time.setText(eventTime);
		brief = (TextView)findViewById(R.id.eventBrief);
		brief.setText(eventBrief);
		reminders = (TextView)findViewById(R.id.reminders);
		if(eventReminders!=null && !eventReminders.equals("")){
			reminders.setText(eventReminders);
		}else{
			RelativeLayout reminderView = (RelativeLayout)findViewById(R.id.reminder);
			reminderView.setVisibility(View.GONE);
		}
		closeAt = (TextView)findViewById(R.id.closeAt);
		closeAt.setText(eventCloseAt);
		bodyBtn = (Button)findViewById(R.id.controlButton);
		bodyBtn.setText(buttonTitle);
		bodyBtn.setOnClickListener(this);
		// For a canceled, ended or closed event the button is disabled and grayed, so onClick
		// never sees those cases.
		if(eventStatus==3 || eventIsEnded || invitationClosed){
			bodyBtn.setBackgroundResource(R.drawable.body_btn_bg_g);
			bodyBtn.setEnabled(false);
			bodyBtn.setTextColor(Color.rgb(150, 150, 150));
		}
		
	}
	
	/**
	 * Rebuilds the counts, the member list popup and the avatar strip. It is called once after
	 * loading and again after accept, cancel, quit and picker changes.
	 */
	private void setMemberScrollView(){
		loadMemberData();
		totalNumber.setText(eventMemberQty);
		confirmedNumber.setText(eventAcceptedQty);
		// Both sizes are captured now, so the popup listener loops over the sizes as they were
		// when the strip was last rebuilt.
		final int pendingSize = pendingIDList.size();
	    final int memberSize = memberIDList.size();
		// An empty member list gets no popup listener, so tapping the list icon does nothing.
		if(totalIDList.size()>0){
		  showMemberList.setOnClickListener(new OnClickListener(){
			  public void onClick(View v) {
				  // Each ID is turned into a user record through mtUserDao when the icon is
				  // tapped, not when the strip is built.
				  ArrayList<MTUser> confirmedMemberList = new ArrayList<MTUser>();;
				  ArrayList<MTUser> pendingMemberList = new ArrayList<MTUser>();;
				  MTUser member;
				  if(memberSize>0){
				    for(int i=0; i<memberSize; i++){
					   member = mtUserDao.findUserData(memberIDList.get(i));
					   confirmedMemberList.add(member);
				    }
				  }
				  if(pendingSize>0){
				   for(int i=0; i<pendingSize; i++){
					   member = mtUserDao.findUserData(pendingIDList.get(i));
					   pendingMemberList.add(member);
				   }
				  }
	              member_popup = new Member_Popup(EventDetails.this,confirmedMemberList,pendingMemberList);  
                  member_popup.showPopupWindow(showMemberList);
			    }  
              });  
		}
		memberScrollView = (LinearLayout)findViewById(R.id.memberScrollView);
		int memberCounter;
		//组织者在活动未取消且未结束时多出一个添加成员按钮
		if(organzierId==hostId){
			if(eventStatus!=3 && !eventIsEnded){
				memberCounter = totalIDList.size()+1;
			}else{
				memberCounter = totalIDList.size();
			}
		}else{
		  memberCounter = totalIDList.size();
		}
		// Existing cells are removed first, so repeated calls do not stack duplicate avatars.
		memberScrollView.removeAllViews();
		for(int i=0; i<memberCounter; i++){
			memberScrollView.addView(addFriendImage(i));
		}
		
	}

   /**
    * Builds one strip cell a quarter of the screen wide. Positions inside totalIDList load an
    * avatar asynchronously, and the position equal to its size shows the add button.
    */
   private View addFriendImage(final int pos){
  	ViewGroup.LayoutParams friendImageParams; 
  	
  	LinearLayout contactImageLayout =new LinearLayout(getApplicationContext());
  	friendImageParams = new ViewGroup.LayoutParams(width/4, ViewGroup.LayoutParams.MATCH_PARENT);
  	contactImageLayout.setLayoutParams(friendImageParams);
  	contactImageLayout.setGravity(Gravity.CENTER);
    // The field is overwritten for every cell, so after the loop it refers only to the last cell's
    // image.
    memberImageView = new RoundImageView(this); 
	memberImageView.setLayoutParams(new ViewGroup.LayoutParams(Math.round(deviceDensity * 55), Math.round(deviceDensity * 55)));
    memberImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    if(pos<totalIDList.size()){
        // Each avatar gets its own task, which holds its view weakly and sets the bitmap when
        // loading finishes.
        BitmapWorkerTask task = new BitmapWorkerTask(memberImageView);
        task.execute(pos);
	}else{
		memberImageView.setImageResource(R.drawable.btn_addmember);
	}
	contactImageLayout.addView(memberImageView);
    // The list size captured at build time. A click whose position equals it is the add cell, and
    // any other position opens that member's details.
    final int cou = totalIDList.size();
	memberImageView.setOnClickListener(new OnClickListener(){
	   public void onClick(View v) {
		  if (pos == cou) {
			  chooseMembers();
		  }else{
		       Intent memberIntent = new Intent(getApplication(), MemberDetails.class);
	   	       memberIntent.putExtra("memberId", totalIDList.get(pos));
	   	       startActivity(memberIntent);
	       }
	    }  
     });  
	return contactImageLayout;  
   }
  
   //选择活动成员
   public void chooseMembers(){
	   friendIDList.addAll(totalIDList);
	   // The returned list replaces friendIDList, so the IDs added on the line above do not reach
	   // the intent.
	   friendIDList = MFormat.removeIDFromIntegerList(totalIDList, organzierId);
       Intent fIntent = new Intent();
       fIntent.setClass(EventDetails.this, ChooseMembers_Activity.class);
       fIntent.putIntegerArrayListExtra("initFriendList", friendIDList);
       fIntent.putExtra("ExistMeetID", selectedEventID);
       fIntent.putExtra("selectionForMoreFriends", "AddMoreMemberRequest");
       startActivityForResult(fIntent, 2);
       overridePendingTransition(R.anim.slide_from_bottom, R.anim.stay_still); 
   }
   
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
     super.onActivityResult(requestCode, resultCode, data);
 	 switch (requestCode) {
     case 2:  //选择成员返回
      if (resultCode == RESULT_OK){
          Intent mIntent;
          // A null result intent changes nothing.
          if(data != null){mIntent = data;}else{return;}
          try{
          originMemberIDs = new ArrayList<Integer>();
          // A snapshot is taken before totalIDList is replaced, so that the diff below has a
          // "before" side.
          originMemberIDs.addAll(totalIDList);
          totalIDList.clear();
          totalIDList = mIntent.getExtras().getIntegerArrayList("selectedFriendRecorder");
          // The picker list excludes the organizer, so the organizer is added back and never ends
          // up in the deleted set.
          totalIDList.add(organzierId);
          newlyAddIDs.clear();
          // The union of new and old IDs, minus the organizer, is the starting point for both
          // diffs. Example: old [1 (organizer), 5, 7] and selected [5, 9] give adds {9} and
          // deletes {7}.
          newlyAddIDs.addAll(totalIDList);
          newlyAddIDs.addAll(originMemberIDs);
          MFormat.removeDuplicate(newlyAddIDs);
          newlyAddIDs = MFormat.removeIDFromIntegerList(newlyAddIDs, organzierId);//去除组织者
  		  newlyDeleteIDs.addAll(newlyAddIDs);
  		  // adds = union minus old IDs, that is, newly selected users.
  		  newlyAddIDs.removeAll(originMemberIDs);
  		  // deletes = union minus new IDs, that is, users who were dropped.
  		  newlyDeleteIDs.removeAll(totalIDList);
  		  // New invitees become pending, not accepted, until they accept.
  		  if(newlyAddIDs.size()>0)pendingIDList.addAll(newlyAddIDs);//待定列表加入新成员
  		  if(newlyDeleteIDs.size()>0){
  			ArrayList<Integer> newStatusList = new ArrayList<Integer>();
  			ArrayList<Integer> newMemberList = new ArrayList<Integer>();
  			// A status list parallel to memberIDList, so index i is member i's status.
  			ArrayList<Integer> mStatusList = MFormat.getOriginIntegerList(newMemberStatus);
  			// Dropped users who had not accepted yet simply leave the pending list.
  			if(newlyDeleteIDs.size()>0)pendingIDList.removeAll(newlyDeleteIDs);
  			boolean haveExist = false;
  			
  			//根据指定好友表删除操作编辑列表
  			int memberQty = memberIDList.size();
  			int deletedQty;
  			// Keeps each accepted member who was not dropped, together with the status at the same
  			// index. Example: members [1, 5, 7] with statuses [a, b, c] and delete [7] give [1, 5]
  			// and [a, b].
  			for(int i=0; i<memberQty; i++){
  				haveExist = false;
  				deletedQty = newlyDeleteIDs.size();
  				for(int j=0; j<deletedQty; j++){
  					// equals compares the Integer values, where == would compare object
  					// references.
  					if(memberIDList.get(i)!=null && memberIDList.get(i).equals(newlyDeleteIDs.get(j))){
  						haveExist = true;
  						break;
  					}
  				}
  				if(!haveExist){//不在已删除列表中
  					// Set as soon as one member is kept, which makes UpdateMemberListTask send the
  					// rebuilt lists.
  					deleteExitID = true;
  					newMemberList.add(memberIDList.get(i));
  					newStatusList.add(mStatusList.get(i));
  				}
  			}
  			if(deleteExitID){
  				newMembers = MFormat.integerListConvertToString(newMemberList);
  			    newMemberStatus = MFormat.integerListConvertToString(newStatusList);
  			}
  			memberIDList.clear();
  			memberIDList.addAll(newMemberList);
  		  }
 			//正常完成了删除操作,准备通知服务器
  			UpdateMemberListTask updateMTask = new UpdateMemberListTask();
  			updateMTask.execute();
		  // Redraws the strip from the updated memberIDList and pendingIDList.
		  setMemberScrollView();
		 }catch (Exception e) {
         // Any failure here propagates on the main thread as a RuntimeException.
         throw new RuntimeException(e);
		 }
       }
       break;
 	 }
    }
    
	//初始化actionbar
	public void initActionbar() {
	    // The default icon and title are hidden so that the custom title view fills the whole
	    // action bar.
	    getActionBar().setDisplayShowHomeEnabled(false);//使左上角图标不显示  
	    getActionBar().setDisplayShowTitleEnabled(false);//使Title不显示 
	    getActionBar().setDisplayShowCustomEnabled(true);
	    
	    LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mTitleView = inflater.inflate(R.layout.custom_dmenu, null);
        getActionBar().setCustomView(mTitleView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT)); 
        ImageButton backBtn = (ImageButton)mTitleView.findViewById(R.id.backBtn);
        // Back clicks go to onClick, which finishes the activity.
        backBtn.setOnClickListener(this);
        
     
        mainTitle =(TextView) mTitleView.findViewById(R.id.eventTopic);
        organizer =(TextView) mTitleView.findViewById(R.id.organizer);
        mainTitle.setText(eventTitle);
        organizer.setText(MFormat.jointMString(getApplicationContext().getString(R.string.copyright_mark),eventOrganizer));
        }
    
    
	//组织者活动管理对话框   
    public void manageEventClicked(){
    	manageEventDialog = new Dialog(EventDetails.this);
    	manageEventDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
    	manageEventDialog.setContentView(R.layout.malert_dialog);
    	manageEventDialog.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);
		
    	RelativeLayout titleView =(RelativeLayout)manageEventDialog.findViewById(R.id.titleView);
    	titleView.setVisibility(View.GONE);
		RelativeLayout messageView =(RelativeLayout)manageEventDialog.findViewById(R.id.messageView);
		messageView.setVisibility(View.GONE);
    	Button cancelEvent = (Button)manageEventDialog.findViewById(R.id.negativeBtn1);
    	cancelEvent.setText(getApplicationContext().getString(R.string.cancel_event));
    	cancelEvent.setOnClickListener(this);
        Button updateEventInfo = (Button)manageEventDialog.findViewById(R.id.positiveBtn1);
        updateEventInfo.setText(getApplicationContext().getString(R.string.update_event_info));
        updateEventInfo.setOnClickListener(this);
        Button dismissBtn = (Button)manageEventDialog.findViewById(R.id.dismissBtn);
        dismissBtn.setText(getApplicationContext().getString(R.string.cancel));
        dismissBtn.setOnClickListener(this);
    	// Outside touches do not close the dialog, so it ends only through one of its buttons.
    	manageEventDialog.setCanceledOnTouchOutside(false);
    	manageEventDialog.show();
       }
    
    //组织者取消活动
    public void cancelEventClicked(){
      cancelAlert = new Dialog(EventDetails.this);
      cancelAlert.requestWindowFeature(Window.FEATURE_NO_TITLE); 
      cancelAlert.setContentView(R.layout.malert_tdialog);
      cancelAlert.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);
  	
		TextView alertTitle =(TextView)cancelAlert.findViewById(R.id.alertTitle);
		alertTitle.setText(getApplicationContext().getString(R.string.cancel_event_alert));
		TextView alertMessage =(TextView)cancelAlert.findViewById(R.id.alertMessage);
	    alertMessage.setVisibility(View.VISIBLE);
	    alertMessage.setText(getApplicationContext().getString(R.string.cancel_event_message));
      Button cancelBtn = (Button)cancelAlert.findViewById(R.id.tDDismissBtn);
      cancelBtn.setOnClickListener(this);
      Button confirmBtn = (Button)cancelAlert.findViewById(R.id.tDConfirmBtn);
      confirmBtn.setOnClickListener(this);
      cancelAlert.show();
     }
    
    //成员退出活动
    public void quitEventClicked(){
       quitAlert = new Dialog(EventDetails.this);
	   quitAlert.requestWindowFeature(Window.FEATURE_NO_TITLE); 
       quitAlert.setContentView(R.layout.malert_tdialog);
	   quitAlert.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);
	   
	   TextView alertTitle =(TextView)quitAlert.findViewById(R.id.alertTitle);
	   alertTitle.setText(getApplicationContext().getString(R.string.quit_alert_title));
	   TextView alertMessage =(TextView)quitAlert.findViewById(R.id.alertMessage);
	   alertMessage.setVisibility(View.VISIBLE);
	   alertMessage.setText(getApplicationContext().getString(R.string.quit_alert_message));
       Button cancelBtn = (Button)quitAlert.findViewById(R.id.tDDismissBtn);
      cancelBtn.setOnClickListener(this);
       Button confirmBtn = (Button)quitAlert.findViewById(R.id.tDConfirmBtn);
       confirmBtn.setOnClickListener(this);
       quitAlert.show();
      }
    
    //上传推送消息至特定人群
    public static String sendPush(String appKey,String masterSecret,String pushStatus, Collection<String> alias, String pushMessage) {
        JPushClient jpushClient = new JPushClient(masterSecret, appKey,5);
        PushPayload payload = null;
        if(pushStatus.equals("0")){//0为邀请类普通信息 type=0, sub_type=100 推送
        	payload = buildPushObject_android_and_ios(alias,pushMessage,"0","100");
        }else if(pushStatus.equals("107")){//活动成员退出活动提示
        	payload = buildPushObject_android_and_ios(alias,pushMessage,"1","107");
        }else if(pushStatus.equals("106")){//组织者取消活动提示
        	payload = buildPushObject_android_and_ios(alias,pushMessage,"1","106");
        }else if(pushStatus.equals("102")){//成员接受活动邀请提示
        	payload = buildPushObject_android_and_ios(alias,pushMessage,"1","102");
        }else if(pushStatus.equals("43")){//直向特定成员，组织者删除成员后通知被删成员
        	payload = buildPushObject_android_and_ios_message(alias,pushMessage,"43");
        }else if(pushStatus.equals("42")){//活动成员退出message通知
        	payload = buildPushObject_android_and_ios_message(alias,pushMessage,"42");
        }else if(pushStatus.equals("40")){//成员接受活动邀请message通知
        	payload = buildPushObject_android_and_ios_message(alias,pushMessage,"40");
        }
        // Starts as "networkerror", so a connection exception, whose catch block is empty, returns
        // it unchanged.
        String pushResult = "networkerror";
        try {
        	jpushClient.sendPush(payload);
        	 pushResult = "success";
         }catch (APIConnectionException e){
        } catch (APIRequestException e) {
        	pushResult = "JPushAPIRequestException";
          }
        
        return pushResult;
    }
    
    /**
     * 通过alert字段指定通知(notification)内容，面向Android和iOS平台的指定别名用户
     * 
     * @return payload
     */
    public static PushPayload buildPushObject_android_and_ios(Collection<String> memberAlias,String message, String type, String subType) {
         return PushPayload.newBuilder().setPlatform(Platform.android_ios())
        	.setAudience(Audience.alias(memberAlias))
                 .setOptions(Options.newBuilder()
                 .setApnsProduction(true)
                 .build()
                 )
                 .setNotification(Notification.newBuilder()
                 .setAlert(message)
                 .addPlatformNotification(AndroidNotification.newBuilder().addExtra("NotificationType", type)
                		                                                  .addExtra("NotificationSubType", subType)
                		                                                  .addExtra("MeetID", String.valueOf(selectedEventID))
                		                                                  .addExtra("SenderID", String.valueOf(hostId))
                		                                                  .addExtra("Time", String.valueOf(System.currentTimeMillis()))
		                                                                  .build())
                 .addPlatformNotification(IosNotification.newBuilder().incrBadge(1)
                		                                                  .addExtra("NotificationType", type)
                		                                                  .addExtra("NotificationSubType", subType)
                		                                                  .addExtra("MeetID", String.valueOf(selectedEventID))
                		                                                  .addExtra("Time", String.valueOf(System.currentTimeMillis()))
                		                                                  .addExtra("SenderID", String.valueOf(hostId)).build())
                 .build())
                 .build();
        }
    
    //创建面向Android和iOS平台指定别名用户的自定义消息(message)
    public static PushPayload buildPushObject_android_and_ios_message(Collection<String> memberAlias,String message, String status) {
         return PushPayload.newBuilder().setPlatform(Platform.android_ios())
        	.setOptions(Options.newBuilder()
    				.setApnsProduction(true)
    				.build())
        	.setAudience(Audience.alias(memberAlias))
                 .setMessage(
                             Message.newBuilder()
                                        .setMsgContent(message)
                                        .addExtra("MeetID", String.valueOf(selectedEventID))
                		                .addExtra("SenderID", String.valueOf(hostId))
                		                .addExtra("Status", status)
                                        .build())
                 .build();
        }

    
	/**
	 * Every button in the activity and its dialogs lands here, and the action is chosen by view
	 * ID.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.backBtn:
			finish();
			break;
		case R.id.controlButton:
			// Status 98 takes precedence, so an invited organizer is offered accept rather than
			// manage.
			if(eventStatus==98){
				AcceptEventInvitationTask aTask = new AcceptEventInvitationTask();
				aTask.execute();
			}else if(organzierId==hostId){//组织者
				manageEventClicked();				
			}else{//活动成员
				quitEventClicked();
			}
			break;
		case R.id.dismissBtn:
			manageEventDialog.dismiss();
			break;
		// Opens the creation screen in update mode for this meet and closes this one, so the
		// details are loaded again next time.
		case R.id.positiveBtn1:
			//更新活动信息
			manageEventDialog.dismiss();
			Intent eIntent = new Intent(EventDetails.this, EventCreation_Activity.class);
			Bundle eBundle = new Bundle();
			eBundle.putString("eventUpdate", "EventDetails");
			eBundle.putInt("existMeetID", selectedEventID);
			eIntent.putExtras(eBundle);
			startActivity(eIntent);
			finish();
			break;
		// Cancel event first closes the manage dialog and then opens the confirmation dialog.
		case R.id.negativeBtn1:
			manageEventDialog.dismiss();
			cancelEventClicked();
			break;
		case R.id.negativeBtn2:
			manageEventDialog.dismiss();
			quitEventClicked();
			break;
		case R.id.tDDismissBtn:
			// Both dialogs share the dismiss button ID, so both are dismissed through MUtils.
			MUtils.dismissDialog(cancelAlert);
			MUtils.dismissDialog(quitAlert);
			break;
		case R.id.tDConfirmBtn:
			// The cancel dialog field is checked first. A quit confirmation runs only while
			// cancelAlert is still null.
			if(cancelAlert!=null){
				cancelAlert.dismiss();
				CanelEventTask cTask = new CanelEventTask();
				cTask.execute();
			}else if(quitAlert!=null){
				quitAlert.dismiss();
				QuitEventTask qTask = new QuitEventTask();
				qTask.execute();
			}
			break;
		default:
			break;
		}
		
	}
	
	//更新btn状态
	private void changeButtonStatus(String newStatus) {
		bodyBtn.setText(newStatus);
        bodyBtn.setTextColor(Color.rgb(150, 150, 150));
		bodyBtn.setBackgroundResource(R.drawable.body_btn_bg_g);
		bodyBtn.setClickable(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.out.println("EvenDetail onPause 执行了");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleanup is posted 300 ms after destroy, not done inline.
		mtHandler.postDelayed(clearRunnable, 300L);
	}
	
	private void clearBitmap(){
		MUtils.clearBitmap(mapBitpmap);
		MUtils.clearBitmap(tempProfileBitmap);
		MUtils.clearRoundImageView(memberImageView);
		MUtils.clearRoundImageView(tempMemberView);
		MUtils.clearLinearLayout(memberScrollView);
		MUtils.clearImageView(MapSnapshot);
		MUtils.clearImageView(showMemberList);
		MUtils.clearButton(bodyBtn);
		MUtils.dismissDialog(manageEventDialog);
		MUtils.dismissDialog(cancelAlert);
		MUtils.dismissDialog(quitAlert);
		MUtils.dismissMemberPopup(member_popup);
		// Asks the VM to collect after the bitmaps have been released.
		System.gc();
	}
	
	//活动成员接受活动邀请
	class AcceptEventInvitationTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			int result = 0;
			try {
				String acceptMeetResult = "init";
				// The cloud copy is read fresh, so the lists merged below are based on the
				// server's values, not the local ones.
				JSONObject meetResultObj = LoginModel.searchMeet(selectedEventID);
				JSONArray meetData = (JSONArray) meetResultObj.get("datas");
				JSONObject meetItem = meetData.getJSONObject(0);
				JSONObject meetObj = new JSONObject();
				meetObj.put("_id", selectedEventID);
				if(!meetItem.isNull("MemberList")){
					// The append runs only if the user is not already listed, so a repeated accept
					// does not add them twice.
					if(MFormat.IsNotContained(meetItem.getString("MemberList"), hostId)){
						String newMemberList = MFormat.jointString(meetItem.getString("MemberList"),String.valueOf(hostId));
						memberIDList = MFormat.StringConvertToIntegerList(newMemberList);
						meetObj.put("MemberList", newMemberList);
						mtMeetDynamicData.setMemberList(newMemberList);
					    ArrayList<Integer> memberStatus = new ArrayList<Integer>();
					    if(!meetItem.isNull("MemberStatus") && !meetItem.getString("MemberStatus").equals("null")){
						  //MemberStatus末尾加0，0为未确定参加状态
						  memberStatus = MFormat.getOriginIntegerList(meetItem.getString("MemberStatus"));
						  // A new member is appended with status 0. Example: MemberStatus [1, 0]
						  // becomes [1, 0, 0].
						  memberStatus.add(0);
						  newMemberStatus = MFormat.integerListConvertToString(memberStatus);
						  meetObj.put("MemberStatus", newMemberStatus);
						  mtMeetDynamicData.setMemberStatus(newMemberStatus);
					    }
					 }else{
					    // The user is already a member, so the cloud lists are simply copied into
					    // the local dynamic record.
					    mtMeetDynamicData.setMemberList(meetItem.getString("MemberList"));
					    mtMeetDynamicData.setMemberStatus(meetItem.getString("MemberStatus"));
					 }
				}else{//云端没有参与者数据,那么创建存入
					// With no cloud member list, the user becomes its only member with status "0".
					String newMemberList = String.valueOf(hostId);
					newMemberStatus = "0";
					meetObj.put("MemberList", newMemberList);
				    meetObj.put("MemberStatus",newMemberStatus);
				    mtMeetDynamicData.setMemberList(newMemberList);
					mtMeetDynamicData.setMemberStatus(newMemberStatus);
				}
				String newPendingList = null;
			    if(meetItem.getString("PendingList")!=null){
			        // The user is removed from the cloud pending list, and the result also
			        // replaces the local pending IDs.
			        newPendingList = MFormat.removeIDFromString(meetItem.getString("PendingList"), hostId);
				    meetObj.put("PendingList", newPendingList);
                    mtMeetData.setPendingList(newPendingList);
			    }
			    pendingIDList = MFormat.StringConvertToIntegerList(newPendingList);
			    // The cloud meet is written only while its status is below 2. Otherwise
			    // acceptMeetResult keeps "init" and counts as success.
			    if(meetItem.getInt("Status")<2)acceptMeetResult = LoginModel.updateCloudMeet(meetObj);
				String newMeetList = "";
				JSONObject hostObj = new JSONObject();
				hostObj.put("_id", hostId);
				JSONObject hostResultObj = LoginModel.loadMemberCloudData(hostId);
				JSONArray hostData = (JSONArray) hostResultObj.get("datas");
				JSONObject hostItem = hostData.getJSONObject(0);
				// The meet ID is appended to the user's MeetList only if it is missing, or becomes
				// the whole list if that list is empty.
				if(!hostItem.isNull("MeetList")&&!hostItem.getString("MeetList").equals("")){
					if(MFormat.IsNotContained(hostItem.getString("MeetList"), selectedEventID)){
					   newMeetList = MFormat.jointString(hostItem.getString("MeetList"),String.valueOf(selectedEventID));
					}else{
					   newMeetList = hostItem.getString("MeetList");
					}
				}else{
					newMeetList = String.valueOf(selectedEventID);  
				}  
				hostObj.put("MeetList", newMeetList);//更新IDList
				// Removing the meet from CheckMeetList takes it off that list now that the
				// invitation is accepted.
				if(!hostItem.isNull("CheckMeetList")){
					String newCheckMeetList = MFormat.removeIDFromString(hostItem.getString("CheckMeetList"), selectedEventID);
					hostObj.put("CheckMeetList", newCheckMeetList);
				}
				String acceptUserResult = LoginModel.updateUserCloudData(hostObj);
                // Only a cloud status below 98 is copied locally, so a local 98 stays unchanged
                // when the cloud status is 98 or higher.
                if(meetItem.getInt("Status")<98){
				    mtMeetData.setStatus(meetItem.getInt("Status"));
				    mtMeetDynamicData.setStatus(meetItem.getInt("Status"));
                }
				mtMeetDao.updateMeetDB(mtMeetData);
				mtMeetDao.updateDynamicMeetDB(mtMeetDynamicData);
				MTMessageDao mtMessageDao = new MTMessageDao(EventDetails.this);
				MTMessage mtMessage = new MTMessage();
				// The local message of type "100" for this meet is stored with status 2.
				mtMessage = mtMessageDao.findEventMessage("100", String.valueOf(selectedEventID));
				if(mtMessage!=null){
					mtMessage.setStatus(2);
					mtMessageDao.updateMessageDB(mtMessage);
				}
				// -666666666 is the network-error code, shown as a toast in onPostExecute. 1 means
				// success.
				if(acceptMeetResult.equals("networkerror") || acceptUserResult.equals("networkerror") ){
			    	result = -666666666;
			    }else{
			    	result = 1;
			    }
			    Collection<String> organizerAlias = new ArrayList<String>();
		   	    ArrayList<Integer> messageList = new ArrayList<Integer>();
		   	    String acceptPushCMResult = "init";
		   	    StringBuffer am = new StringBuffer();
			   	am.append(hostName);
			    am.append(getApplicationContext().getString(R.string.who_accept));
			    am.append(eventTitle);
				am.append(getApplicationContext().getString(R.string.invitation));
				organizerAlias.add(String.valueOf(organzierId));
				String acceptPushResult = sendPush(appKey, masterSecret, "102", organizerAlias, am.toString());
		   	    // The other members are everyone in totalIDList except the organizer and this
		   	    // user. The organizer already gets the "102" notification above.
		   	    messageList.addAll(totalIDList);
		   	    MFormat.removeIDFromIntegerList(messageList, organzierId);
		   	    MFormat.removeIDFromIntegerList(messageList, hostId);
		   	    if(messageList.size()>0){
		   	    	Collection<String> memberAlias = MFormat.convertIntegerToStringArray(messageList);
		   	        acceptPushCMResult = sendPush(appKey, masterSecret, "40", memberAlias, am.toString());
		   	    }
		   	    // Push errors override a successful cloud write. 777777777 is only logged and
		   	    // still counts as success.
		   	    if(acceptPushResult.equals("networkerror") || acceptPushCMResult.equals("networkerror")){
			    	result = -666666666;
			    }else if(acceptPushResult.equals("JPushAPIRequestException") || acceptPushCMResult.equals("JPushAPIRequestException")){
			    	result = 777777777;
			    }
			} catch (Exception e) {
				e.printStackTrace();
				result = -666666666;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if(result==-666666666){
		    	ToastUtil.mtToast(EventDetails.this.getApplicationContext(), getApplicationContext().getString(R.string.network_error));
				System.out.println("acceptPushResult用户接受活动邀请时更新列表联网失败/发送通知消息至组织者或其他成员未成功 network_error");
		    }else{
		    	// Redraws the strip from the lists updated in the background, then locks the
		    	// button as accepted.
		    	setMemberScrollView();
		    	changeButtonStatus(getApplicationContext().getString(R.string.has_accepted));
		    	if(result==777777777){
		           System.out.println("acceptPushResult用户接受活动邀请时组织者或其他成员未成功, APIEXCPETION");
		        }
			 }
	    }
	}
	
	//组织者取消活动
	class CanelEventTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			int result = 0;
		    String cancelHostResult = "init";
			try{
				JSONObject meetObj = new JSONObject();
				meetObj.put("_id", selectedEventID);
				meetObj.put("Status", 3);
				String cancelMeetResult = LoginModel.updateCloudMeet(meetObj);
				JSONObject memberResultObj = LoginModel.loadMemberCloudData(hostId);
				JSONArray memberData = (JSONArray) memberResultObj.get("datas");
				JSONObject memberItem = memberData.getJSONObject(0);
				// The user's current-meet fields are cleared only when they point at this meet.
				// Otherwise cancelHostResult stays "init".
				if(memberItem.getString("CurrentMeet")!=null && memberItem.getString("CurrentMeet").equals(String.valueOf(selectedEventID))){
					JSONObject memberObj = new JSONObject();
					memberObj.put("_id", hostId);
				    memberObj.put("CurrentMeet","");
                    memberObj.put("CurrentProcess","");
                    memberObj.put("CurrentInitDistance","");
                    cancelHostResult = LoginModel.updateUserCloudData(memberObj);
				}
				mtMeetData.setStatus(3);
				mtMeetDynamicData.setStatus(3);
				mtMeetDao.updateMeetDB(mtMeetData);
				mtMeetDao.updateDynamicMeetDB(mtMeetDynamicData);
                // Set before onPostExecute runs, so the strip rebuilt there no longer gets the
                // add-member cell.
                eventStatus = 3;
                if(hostDynamicUser.getCurrentMeet()!=null && hostDynamicUser.getCurrentMeet().equals(String.valueOf(selectedEventID))){
                	hostDynamicUser.setCurrentMeet("");
                	hostDynamicUser.setCurrentProcess("0");
                	hostDynamicUser.setCurrentInitDistance("");
                	mtUserDao.updateUserDynamicDB(hostDynamicUser);
                }
			    // A cloud network error gives -666666666, which a later push result can only
			    // confirm, never clear.
			    if(cancelMeetResult.equals("networkerror") || cancelHostResult.equals("networkerror") ){
			    	result = -666666666;
			    }else{
			    	result = 1;
		   	    }
				String cancelPushResult = "init";
			   	ArrayList<Integer> messageList;
			   	StringBuffer cm = new StringBuffer();
			   	cm.append(hostName);
				cm.append(getApplicationContext().getString(R.string.who_canceled));
				cm.append(eventTitle);
		   	    messageList = new ArrayList<Integer>();
		   	    messageList.addAll(totalIDList);
		   	    // The organizer is excluded from the recipients.
		   	    MFormat.removeIDFromIntegerList(messageList, organzierId);
		   	    
		      	if(messageList.size()>0){
		   	    	Collection<String> allAlias = MFormat.convertIntegerToStringArray(messageList);
		   	        cancelPushResult = sendPush(appKey, masterSecret, "106", allAlias, cm.toString());
		   	        System.out.println("--EventDetail organizer sent cancel meet notice to all members successfully + allAlias is:"+String.valueOf(allAlias));
		   	    }	   
		   	    
			   	// cancelPushResult stays "init" when there are no other members, which counts as
			   	// success.
			   	if(cancelPushResult.equals("networkerror") ){
			    	result = -666666666;
			    }else if(cancelPushResult.equals("JPushAPIRequestException") ){
			    	result = 777777777;
			    }
			}catch(Exception e){
				e.printStackTrace();
				result = -666666666;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if(result==-666666666){
		    	ToastUtil.mtToast(EventDetails.this.getApplicationContext(), getApplicationContext().getString(R.string.network_error));
				System.out.println("组织者取消活动时更新列表联网失败/通知所有成员未成功 network_error");
			}else{
				changeButtonStatus(getApplicationContext().getString(R.string.event_canceled));
				setMemberScrollView();
				if(result==777777777){
			           System.out.println("cancelPushResult用户取消活动通知所有成员未成功, APIEXCPETION");
			    }
			}
		}
	}
	
	//成员退出活动
	class QuitEventTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			int result = 0;
			try{
				JSONObject meetResultObj = LoginModel.searchMeet(selectedEventID);
				JSONArray meetData = (JSONArray) meetResultObj.get("datas");
				JSONObject meetItem = meetData.getJSONObject(0);
				String newMemberStatus = null;
				ArrayList<Integer> memberStatus = new ArrayList<Integer>();
				// Only MemberStatus is changed in the cloud, not MemberList. The status index
				// comes from the user's position in the local memberIDList, so the two must line
				// up.
				if(!meetItem.isNull("MemberStatus") && !meetItem.getString("MemberStatus").equals("null")){
					  //将自身的状态值减100
					  memberStatus = MFormat.getOriginIntegerList(meetItem.getString("MemberStatus"));
					  int memberQty = memberIDList.size();
					  for(int i=0;i<memberQty;i++){
						if(memberIDList.get(i)==hostId){
							int status = memberStatus.get(i);
							// Example: statuses [1, 0, 1] with the user at index 1 become [1,
							// -100, 1].
							status = status-100;
							memberStatus.set(i, status);
							// Removing inside the loop is fine because the loop breaks right
							// after.
							memberIDList.remove(i);
							break;
						}
					}
					newMemberStatus = MFormat.integerListConvertToString(memberStatus);
				}
				JSONObject meetObj = new JSONObject();
				meetObj.put("_id", selectedEventID);
				// When no status list exists the value is null, and org.json's put with null
				// leaves the key out.
				meetObj.put("MemberStatus",newMemberStatus);
				String meetUpdateResult = LoginModel.updateCloudMeet(meetObj);
				
				String newMeetList = "";
				JSONObject hostResultObj = LoginModel.loadMemberCloudData(hostId);
				JSONArray hostData = (JSONArray) hostResultObj.get("datas");
				JSONObject hostItem = hostData.getJSONObject(0);
			    if(!hostItem.isNull("MeetList")){
			      newMeetList = MFormat.removeIDFromString(hostItem.getString("MeetList"), selectedEventID);
			    }
				JSONObject hostObj = new JSONObject();
				hostObj.put("_id", hostId);
				hostObj.put("MeetList", newMeetList);
				// When this meet is the user's current meet, the current meet, process and
				// distance are reset in the same cloud write.
				if(hostItem.getString("CurrentMeet").equals(String.valueOf(selectedEventID))){
				   hostObj.put("CurrentMeet", "");
				   hostObj.put("CurrentProcess", "0");
				   hostObj.put("CurrentInitDistance", "0");
				}
			    String hostUpdateResult = LoginModel.updateUserCloudData(hostObj);
			    if(meetUpdateResult.equals("networkerror") || hostUpdateResult.equals("networkerror")){
			    	// Returns before any local deletion, so a failed cloud write keeps the local
			    	// records.
			    	return -666666666;
	             	}
			    // Both local copies of the meet are deleted only after the cloud writes succeed.
			    mtMeetDao.deleteMeet(selectedEventID);
			    mtMeetDao.deleteDynamicMeet(selectedEventID);
			    if(hostDynamicUser.getCurrentMeet()!=null && hostDynamicUser.getCurrentMeet().equals(String.valueOf(selectedEventID))){
                 	hostDynamicUser.setCurrentMeet("");
                   	hostDynamicUser.setCurrentProcess("0");
                	mtUserDao.updateUserDynamicDB(hostDynamicUser);
                }
			    result = 1;
                Collection<String> organizerAlias = new ArrayList<String>();
		   	    ArrayList<Integer> messageList = new ArrayList<Integer>();
			    String quitPushResult = "init";
			    String quitPushMessageResult = "init";
			   	StringBuffer qm = new StringBuffer();
			   	qm.append(hostName);
				qm.append(getApplicationContext().getString(R.string.who_quit));
				qm.append(eventTitle);
				// The organizer is notified with "107" unless the user quitting is the organizer.
				if(hostId!=organzierId){
					organizerAlias.add(String.valueOf(organzierId));
				    quitPushResult = sendPush(appKey, masterSecret, "107", organizerAlias, qm.toString());
			    }
		   	    // totalIDList still holds this user, so the user is removed from the recipients
		   	    // here.
		   	    messageList.addAll(totalIDList);
		   	    MFormat.removeIDFromIntegerList(messageList, organzierId);
		   	    MFormat.removeIDFromIntegerList(messageList, hostId);
		   	    if(messageList.size()>0){
		   	    	Collection<String> memberAlias = MFormat.convertIntegerToStringArray(messageList);
		   	        quitPushMessageResult = sendPush(appKey, masterSecret, "42", memberAlias, qm.toString());
		   	         System.out.println("--EventDetail sent quit meet custom message to other members successfully + memberAlias is:"+String.valueOf(memberAlias));
		   	    }
			    if(quitPushResult.equals("networkerror") || quitPushMessageResult.equals("networkerror") ){
			    	result = -666666666;
			    }else if(quitPushResult.equals("JPushAPIRequestException") || quitPushMessageResult.equals("JPushAPIRequestException")){
			    	result = 777777777;
			    }
				
			  }catch(Exception e){
				  e.printStackTrace();
				  result = -666666666;
			  }
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if(result==-666666666){
		    	ToastUtil.mtToast(EventDetails.this.getApplicationContext(), getApplicationContext().getString(R.string.network_error));
				System.out.println("quitPushResult成员退出活动时更新列表联网失败/通知组织者或其他成员未成功 network_error");
			}else{
				changeButtonStatus(getApplicationContext().getString(R.string.quit_event_confirmed));
				// Set so that the rebuilt strip drops the add-member cell.
				eventIsEnded = true;
				setMemberScrollView();
				if(result==777777777){
			           System.out.println("quitPushResult用户退出活动通知组织者或其他成员未成功, APIEXCPETION");
			    }		   
			}
		}
	}
	

	//更新活动成员列表
    class UpdateMemberListTask extends AsyncTask<Void, Void, Integer> {
      @Override
      protected Integer doInBackground(Void... params) {
    	int result = 0;
        try{    
         JSONObject meetObj = new JSONObject();
         meetObj.put("_id", selectedEventID);
         meetObj.put("PendingList", MFormat.integerListConvertToString(pendingIDList));
         if(deleteExitID){
        	 meetObj.put("MemberList", newMembers);
        	 meetObj.put("MemberStatus", newMemberStatus);
         }
         String updateResult = LoginModel.updateCloudMeet(meetObj);
         JSONObject returnMeetObj = new JSONObject();
         // The meet is read back to get the server's _updatetime for the local record.
         JSONObject meetResultObj = LoginModel.searchMeet(selectedEventID);
		 JSONArray meetData = (JSONArray) meetResultObj.get("datas");
		 JSONObject meetReturnItem = meetData.getJSONObject(0);
		 mtMeetData.setUpdateTime(meetReturnItem.optString("_updatetime"));
         mtMeetData.setPendingList(MFormat.integerListConvertToString(pendingIDList));
         if(deleteExitID){  
        	 mtMeetDynamicData.setMemberList(newMembers);
       	     mtMeetDynamicData.setMemberStatus(newMemberStatus);
         }
         // The local records are updated even if the cloud write failed.
         mtMeetDao.updateMeetDB(mtMeetData);
         mtMeetDao.updateDynamicMeetDB(mtMeetDynamicData);
	     if(updateResult.equals("networkerror") ){
		    result = -666666666;
		 }else{
		    result = 1;
			Collection<String> newAlias = new ArrayList<String>();
			Collection<String> newlyDeletedAlias = new ArrayList<String>();
			StringBuffer nm;
			StringBuffer dm;
			String pushResult = "init";
		    if(newlyAddIDs.size()>0){
			  newAlias = MFormat.convertIntegerToStringArray(newlyAddIDs);
			  nm = new StringBuffer();
			  nm.append(eventOrganizer);
			  nm.append(getApplicationContext().getString(R.string.meet_invitation));
			  nm.append(eventTitle);
		      pushResult = sendPush(appKey, masterSecret, "0", newAlias, nm.toString());
		     }
		    if(newlyDeleteIDs.size()>0){
		    	dm = new StringBuffer();
			    dm.append(eventOrganizer);
			    dm.append(getApplicationContext().getString(R.string.remove_you_from));
				dm.append(eventTitle);
				dm.append(getApplicationContext().getString(R.string.from_this_meet));
				newlyDeletedAlias = MFormat.convertIntegerToStringArray(newlyDeleteIDs);
				// When both pushes run, only this second result reaches the check below.
				pushResult = sendPush(appKey, masterSecret, "43", newlyDeletedAlias, dm.toString());
		      System.out.println("--EventDetail sent delete meet record task to target members successfully + newlyDeleteIDs is:"+String.valueOf(newlyDeleteIDs));
		     }
		    if(pushResult.equals("networkerror") ){
			    result = -666666666;
			}else if(pushResult.equals("JPushAPIRequestException")){
				result = 777777777;	
			}
		  }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
     }

     @Override
     protected void onPostExecute(Integer result) {
        // Only network errors are shown to the user. A JPush request error is only logged.
        if(result==-666666666){
        	ToastUtil.mtToast(EventDetails.this.getApplicationContext(), getApplicationContext().getString(R.string.network_error));
        	System.out.println("更新活动成员列表时联网失败/更新活动成员（添加或删除）通知未成功 network_error");
		}else if(result==777777777){
			 System.out.println("用户更新活动成员（添加或删除）通知未成功, APIEXCPETION");
		}
     }
    }
  

	   /**
	    * Loads one member avatar off the main thread and sets it only if the view still exists.
	    * Pending members are shown in grayscale.
	    */
	   private class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
	        /**
	         * The task holds the view only weakly, so a pending task does not keep the cell alive.
	         */
	        private final WeakReference<RoundImageView> imageViewReference;

	        public BitmapWorkerTask(RoundImageView imageView) {
	            // Use a WeakReference to ensure the ImageView can be garbage collected
	            imageViewReference = new WeakReference<RoundImageView>(imageView);
	        }

	        // Decode image in background.
	        @Override
	        protected Bitmap doInBackground(Integer... params) {
	            int position = params[0];
	        	tempProfileBitmap = null;
	        	// The profile image file is named by DBBitmapUtility.profilePhotoName from the
	        	// member ID at this strip position.
	        	tempProfileBitmap = DBBitmapUtility.getMProfileImageDisplayBitmap(getApplicationContext(),DBBitmapUtility.profilePhotoName(String.valueOf(totalIDList.get(position))));
	            if(tempProfileBitmap != null){
	            	//待定成员头像显示为灰度
	            	if(pendingIDList.contains(totalIDList.get(position))){
		  	          tempProfileBitmap = MFormat.toGrayScaleBitmap(getApplicationContext(),tempProfileBitmap);
	  	            }
	             }
            return tempProfileBitmap;
         }

         // Once complete, see if ImageView is still around and set the bitmap.
         @Override
         protected void onPostExecute(Bitmap bitmap) {
              // A null bitmap leaves the view without an image.
              if (imageViewReference != null && bitmap != null) {
                   // The loaded view is kept in a field so that clearBitmap can release it.
                   tempMemberView = imageViewReference.get();
                   if (tempMemberView != null) {
                        tempMemberView.setImageBitmap(bitmap);
                    }
               }
             }
        }
	   
	   //获取当前活动的信息并显示
	   class LoadEventDataTask extends AsyncTask<Void, Void, Integer> {
			@Override
			protected Integer doInBackground(Void... params) {
				int result;
				
				Intent intent =getIntent();
				// A missing extra falls back to a fixed ID. The static field set here is read by
				// the push builders.
				selectedEventID =intent.getIntExtra("eventID", 100000009);
				mtMeetDao = new MTMeetDao(getApplicationContext());
				mtUserDao = new MTUserDao(getApplicationContext());
				mtMeetData = new MTMeet();
				mtMeetDynamicData = new MTMeet();
				// The placeholder objects created above are replaced by whatever the DAO returns
				// for this ID.
				mtMeetData = mtMeetDao.findMeet(selectedEventID);
				mtMeetDynamicData = mtMeetDao.findMeetDynamicData(selectedEventID);
				deviceDensity = getApplicationContext().getResources().getDisplayMetrics().density;	
				appKey = JPushUtil.getAppKey(getApplicationContext());
				masterSecret = JPushUtil.getMasterSecret(getApplicationContext());
				// Must come after the DAOs, the meet records and the push keys are set, because it
				// reads them.
				loadEventData();
				width = MUtils.getScreenWidth(EventDetails.this);
				result = 1;
				return result;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// doInBackground only ever returns 1, so the views are always built.
				if(result == 1){
				   initActionbar();
				   initDetailView();
				   setMemberScrollView();
				}
			}
		}
	  
	   /**
	    * Holds the activity only weakly. The handler is used only to delay clearRunnable.
	    */
	   private static class MeeterHandler extends Handler {
			private final WeakReference<EventDetails> mActivity;

			public MeeterHandler(EventDetails activity) {
				mActivity = new WeakReference<EventDetails>(activity);
			}

			@Override
			public void handleMessage(android.os.Message msg) {
				EventDetails eventDetails = mActivity.get();

				// Messages get only the default Handler handling.
				super.handleMessage(msg);
			}
		}

}
