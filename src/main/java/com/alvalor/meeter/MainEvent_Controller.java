/*
 * Shows the user's current meets as swipeable map pages, schedules their reminder alarms and keeps
 * meets the user organizes updated on the server. LoadDataTask reads local meets off the UI thread
 * and picks up to seven ongoing ones the user takes part in. It also collects reminder candidates
 * and meets needing updates, and its onPostExecute builds the pager and posts alertRunnable and
 * the update loop on mtHandler. ReorganizePositionTask refreshes statuses and late members of each
 * tracked meet, uploads them, and repeats every minute while any remain. The startTime and endTime
 * fields are shared scratch values that each loop sets per meet before isEventStarted and
 * isEventTerminated read them.
 */
package com.alvalor.meeter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.alvalor.meeter.data.MTMeet;
import com.alvalor.meeter.data.MTMeetDao;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.external.FixedSpeedScroller;
import com.alvalor.meeter.util.EventAlarmReceiver;
import com.alvalor.meeter.util.LoginModel;
import com.alvalor.meeter.util.MDate;
import com.alvalor.meeter.util.MFormat;
import com.alvalor.meeter.util.MUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainEvent_Controller extends Fragment implements ViewPager.OnPageChangeListener {
	
	/**
	 * Created inside LoadDataTask.doInBackground, so both stay null until that task runs.
	 */
	private MTMeetDao mtMeetDao;
	private MTUserDao mtUserDao;
	
    private ViewPager mainEventPager;
	private MainPage_Adapter mainPageAdapter;
	/**
	 * Meet IDs shown as pager pages, rebuilt by LoadDataTask; it holds at most seven IDs, or the
	 * single ID 0 when no meet qualifies. The adapter keeps this same list instance.
	 */
	private ArrayList<Integer> localMeetIDList = new ArrayList<>(); 
	/**
	 * Target for every delayed runnable in this class, so clearMemory can cancel all of them in
	 * one call.
	 */
	private final MeeterHandler mtHandler = new MeeterHandler(this);

	private View rootView ;
	/**
	 * Filled by LoadDataTask with future meets where the user's status is 0 and an activity or
	 * takeoff reminder is set; read later by alertRunnable.
	 */
	private ArrayList<MTMeet> validMeetAlertList;
	/**
	 * Meet IDs this user organizes that need periodic server updates; ReorganizePositionTask
	 * replaces its contents with the meets that are not yet terminated.
	 */
	private ArrayList<Integer> refreshList = new ArrayList<>();
	/**
	 * Scratch times in epoch milliseconds for the meet being examined; they must be set before
	 * isEventStarted or isEventTerminated is called, since both read only these fields.
	 */
	private long startTime = 0;
	private long endTime = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getActivity().getWindow().setBackgroundDrawable(null);	

		if( getActivity() != null ){
			// Loading runs off the UI thread; the pager is only built when the task finishes.
			LoadDataTask lTask = new LoadDataTask();
			lTask.execute();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.event_controller, container, false);
		return rootView;
	}

	@Override
	public void onResume(){
		// Cancelling first keeps a single update chain pending when the page is resumed
		// repeatedly.
		removeReorganizingTask();
		if( mainPageAdapter != null && refreshList.size() > 0 ){ // 返回页面时重新启动自动更新
			mtHandler.postDelayed(autoReorganizingPositionRunnable, 2000);
		}

		super.onResume();
	}
	
	@Override
	public void onDestroy(){
		clearMemory();

		super.onDestroy();
	}
    
    @Override
    public void onPause(){
    	super.onPause();
    	
    }
    
    /**
     * Cancels the update loop, tears down the pager and drops every runnable still queued on
     * mtHandler, so no posted work runs against a destroyed fragment.
     */
    private void clearMemory(){

    	removeReorganizingTask();

		MUtils.clearViewPager(this, mainEventPager);
		mainEventPager = null;
		mainPageAdapter = null;
    	mtHandler.removeCallbacksAndMessages(null);
    }
    
    private void removeReorganizingTask(){
    	if( mtHandler != null && autoReorganizingPositionRunnable != null ) {
			mtHandler.removeCallbacks(autoReorganizingPositionRunnable);
		}
    }
 

	/**
	 * Each pager callback re-registers the pager as a view the sliding menu ignores, so horizontal
	 * swipes on the pages move the pager rather than open the menu.
	 */
	@Override
	public void onPageScrollStateChanged(int arg0) {

		((MainActivity)getActivity()).getSlidingMenu().addIgnoredView(mainEventPager);

	}


	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

		((MainActivity)getActivity()).getSlidingMenu().addIgnoredView(mainEventPager);

	}


	@Override
	public void onPageSelected(int arg0) {

		((MainActivity)getActivity()).getSlidingMenu().addIgnoredView(mainEventPager);

	}
	
	
	/**
	 * True once the start time is set and already in the past.
	 */
	private boolean isEventStarted(){
		return startTime > 0 && startTime < System.currentTimeMillis();
	}
	
	/**
	 * A meet counts as over two hours (7,200,000 ms) after its end, or, without an end time, two
	 * hours after its start. Example: start T, end 0, checked at T plus 2 h plus 1 ms gives true;
	 * with both times 0 it stays false.
	 */
	private boolean isEventTerminated(){
		
		return (endTime != 0 && endTime + 7200000L < System.currentTimeMillis() )
				||(endTime == 0 && startTime != 0 && (startTime + 7200000L) < System.currentTimeMillis() );

	}
	

	/**
	 * Schedules one wake-up alarm per meet and reminder kind. The request code and preference key
	 * are the meet ID followed by "11" for the activity reminder or "22" for the takeoff reminder,
	 * so meet 42 gives 4211 and 4222. A stored true under that key skips the meet, so each alarm
	 * is set once across runs.
	 */
	private final Runnable alertRunnable = new Runnable(){
		@Override
		public void run() {

			AlarmManager mAlarmManager = (AlarmManager) getActivity().getSystemService( Context.ALARM_SERVICE);
			Intent mIntent = new Intent( getActivity().getApplicationContext(), EventAlarmReceiver.class);

			SharedPreferences cPreference = getActivity().getApplicationContext().getSharedPreferences("MEETER", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = cPreference.edit();

			int firstReminderCounter = 0;
			// aCounter counts alarms set in both loops and decides whether the preferences need
			// committing.
			int aCounter = 0;

			if( validMeetAlertList != null && validMeetAlertList.size() > 0 ){

				int validMeetAlertListSize = validMeetAlertList.size();

				for( int i = 0; i < validMeetAlertListSize; i++ ){

					// A事件
					if( validMeetAlertList.get(i).getActivityRemind() != null
							&& ! validMeetAlertList.get(i).getActivityRemind().equals(getActivity().getApplicationContext().getString(R.string.choose_none))
							&& ! validMeetAlertList.get(i).getActivityRemind().equals("null")
							&& ! validMeetAlertList.get(i).getActivityRemind().equals("") ){

						StringBuffer ad = new StringBuffer();
						ad.append(String.valueOf(validMeetAlertList.get(i).getMeetId()));
						ad.append("11");
						String alertID = ad.toString();

						if( ! cPreference.getBoolean(alertID, false) ){

							long startTime = Long.parseLong(validMeetAlertList.get(i).getStartTime());
							long aReminderTime = MDate.reminderTime(getActivity().getApplicationContext(), validMeetAlertList.get(i).getActivityRemind());
							// The value from MDate.reminderTime is subtracted from the start time,
							// so the alarm fires that long before the meet begins.
							aReminderTime = startTime - aReminderTime;

							Bundle alertBundle = new Bundle();
							alertBundle.putString("ReminderType", getActivity().getApplicationContext().getString(R.string.first_reminder) );
							alertBundle.putString("MeetTopic", validMeetAlertList.get(i).getTopic());
							alertBundle.putString("MeetTime", validMeetAlertList.get(i).getStartTime());
							alertBundle.putString("MeetPlace", validMeetAlertList.get(i).getPlace());
							alertBundle.putString("ReminderValue", validMeetAlertList.get(i).getActivityRemind());
							alertBundle.putInt("MeetID", validMeetAlertList.get(i).getMeetId());


							// The same Intent is reused for every alarm; putExtras overwrites the
							// keys left from the previous meet.
							mIntent.putExtras(alertBundle);


							firstReminderCounter ++;
							aCounter++;

							PendingIntent sender = PendingIntent.getBroadcast(getActivity().getApplicationContext(), Integer.parseInt(alertID), mIntent, 0  );
							mAlarmManager.set(AlarmManager.RTC_WAKEUP, aReminderTime, sender);

							// Only marked in the editor here; nothing is persisted until the
							// commit after both loops.
							editor.putBoolean( alertID , true);

						}
					}
				}

				// B事件
				for( int j = 0; j < validMeetAlertListSize; j++ ){

					if( validMeetAlertList.get(j).getTakeoffRemind() != null
							&& ! validMeetAlertList.get(j).getTakeoffRemind().equals(getActivity().getApplicationContext().getString(R.string.choose_none))
							&& ! validMeetAlertList.get(j).getTakeoffRemind().equals("null")
							&& ! validMeetAlertList.get(j).getTakeoffRemind().equals("") ){

						StringBuffer ad = new StringBuffer();
						ad.append(String.valueOf(validMeetAlertList.get(j).getMeetId()));
						ad.append("22");
						String alertID = ad.toString();

						if( ! cPreference.getBoolean(alertID, false) ) {

							long startTime = Long.parseLong(validMeetAlertList.get(j).getStartTime());

							long tOReminderTime = MDate.reminderTime(getActivity().getApplicationContext(), validMeetAlertList.get(j).getTakeoffRemind());
							tOReminderTime = startTime - tOReminderTime;

							Bundle alertBundle = new Bundle();
							alertBundle.putString("ReminderType", getActivity().getApplicationContext().getString(R.string.takeoff_reminder));
							alertBundle.putString("MeetTopic", validMeetAlertList.get(j).getTopic());
							alertBundle.putString("MeetTime", validMeetAlertList.get(j).getStartTime());
							alertBundle.putString("MeetPlace", validMeetAlertList.get(j).getPlace());
							alertBundle.putString("ReminderValue", validMeetAlertList.get(j).getTakeoffRemind());
							alertBundle.putInt("MeetID", validMeetAlertList.get(j).getMeetId());

							mIntent.putExtras(alertBundle);


							aCounter++;

							PendingIntent sender = PendingIntent.getBroadcast(getActivity().getApplicationContext(), Integer.parseInt(alertID), mIntent, 0);
							mAlarmManager.set(AlarmManager.RTC_WAKEUP, tOReminderTime, sender);

							editor.putBoolean( alertID , true);

						}
					}
				}
				// Committed once after both loops, and only if at least one alarm was set.
				if( aCounter > 0 ){
					editor.commit();
				}
			}
		}
	};
	
    /**
     * Reads local meets and sorts them into pages, reminder candidates and tracked meets, then
     * builds the pager and starts the timers on the UI thread.
     */
    class LoadDataTask extends AsyncTask<Void, Void, Integer>{

		private final Context context = getActivity().getApplicationContext(); // 页面在加载中关闭时getActivity()为null

		@Override
		protected Integer doInBackground(Void... params) {

			mtMeetDao = new MTMeetDao( context );
			mtUserDao = new MTUserDao( context );

			List<MTMeet> allEventDataList = new ArrayList<>();
			List<MTMeet> allEventDynamicDataList = new ArrayList<>();
			MTMeet thisMeet;

			validMeetAlertList = new ArrayList<>();


			// Dynamic data is looked up per meet in the same order, so index i in both lists
			// refers to the same meet.
			allEventDataList = mtMeetDao.findLiveAscMeets();
			if( allEventDataList.size() > 0 ){
				for( MTMeet mtMeet : allEventDataList ){
					allEventDynamicDataList.add(mtMeetDao.findMeetDynamicData( mtMeet.getMeetId() ));
				}
			}

			ArrayList<Integer> tempMeetIDList = new ArrayList<>();
			List<MTMeet> tempEventDataList = new ArrayList<>();
			List<MTMeet> tempEventDynamicData = new ArrayList<>();
			ArrayList<Integer> mList;
			ArrayList<Integer> mStatus;

			int hostID = mtUserDao.searchDBForUserID(0);
			int organizerID = 0;
			int hostStatus = -100;
			boolean inMList = false;

			int allEventQty = allEventDataList.size();

			for( int i = 0 ; i < allEventQty; i ++ ){

				thisMeet = allEventDataList.get(i);

				mList = new ArrayList<>();
				mStatus = new ArrayList<>();

				inMList = false;
				hostStatus = -100;

				// Reset per meet so a meet without a start time is skipped instead of reusing the
				// previous meet's times.
				startTime = 0;
				endTime = 0;

				if( thisMeet.getStartTime() != null && ! thisMeet.getStartTime().equals("null") ){
					startTime = Long.parseLong( thisMeet.getStartTime() );
				}

				// 开始时间大于0才视为有效事件
				if( startTime > 0 ){

					boolean isSomeoneDeparted = false;

					// MemberList and MemberStatus are parallel lists: the status at index j
					// belongs to member j. A missing member list leaves hostStatus at -100, so the
					// user is not counted as taking part.
					if( allEventDynamicDataList.get(i).getMemberList() != null
						&& ! allEventDynamicDataList.get(i).getMemberList().equals("null")) {

						mStatus = MFormat.getOriginIntegerList(allEventDynamicDataList.get(i).getMemberStatus());

						mList = MFormat.StringConvertToIntegerList(allEventDynamicDataList.get(i).getMemberList());
						organizerID = allEventDataList.get(i).getOrganizer();

						// 取出用户在此事件中的状态，状态不小于0则视为参与
						int mListSize = mList.size();
						int j = 0;
						while( j < mListSize ){
							if( mList.get(j) == hostID ){
								hostStatus = mStatus.get(j);
								if( hostStatus >= 0 ){
									inMList = true;
								}
								break;
							}else{
								j++;
							}
						}

						// 此事件中若有成员已经出发，则加入自动更新列表
						for( int k = 0 ; k < mListSize; k++){
							if( mStatus.get(k) > 0 ){
								isSomeoneDeparted = true;
								break;
							}
						}
					}

					if( allEventDataList.get(i).getEndTime() != null
						&& ! allEventDataList.get(i).getEndTime().equals("null")){
						endTime = Long.parseLong( allEventDataList.get(i).getEndTime() );
					}

					// Called only after endTime is parsed for this meet, since isEventTerminated
					// reads both fields.
					boolean eventIsTerminated = isEventTerminated();

					// Terminated meets are hidden from the pages but can still join refreshList
					// below.
					if(inMList) {

						if( ! eventIsTerminated ){
							tempMeetIDList.add( allEventDataList.get(i).getMeetId() );
							tempEventDataList.add(allEventDataList.get(i));
							tempEventDynamicData.add(allEventDynamicDataList.get(i));
						}

						// Tracked only when the user is the organizer and someone has departed,
						// the meet has started, or it starts within two hours. Example: a start 90
						// minutes ahead qualifies; a start 3 hours ahead with no one departed does
						// not.
						if( organizerID == hostID
							&& (isSomeoneDeparted
									|| startTime < System.currentTimeMillis()
									|| (startTime > System.currentTimeMillis()
									&& startTime - System.currentTimeMillis() < 7200000L )
							))
						{
							refreshList.add( allEventDataList.get(i).getMeetId() );
						}


						// Since statuses are integers, this asks for a future meet with hostStatus
						// exactly 0.
						if ( startTime > System.currentTimeMillis()
								&& hostStatus < 1 &&
								hostStatus >= 0 ) {

							boolean isAReminderSet = false;
							boolean isTReminderSet = false;

							if( allEventDataList.get(i).getActivityRemind() != null
									&& ! allEventDataList.get(i).getActivityRemind().equals("")
									&& ! allEventDataList.get(i).getActivityRemind().equals(context.getString(R.string.choose_none))){
								isAReminderSet = true;
							}

							if( allEventDataList.get(i).getTakeoffRemind() != null
									&& ! allEventDataList.get(i).getTakeoffRemind().equals("")
									&& ! allEventDataList.get(i).getTakeoffRemind().equals(context.getString(R.string.choose_none))){
								isTReminderSet = true;
							}

							if( isAReminderSet || isTReminderSet ){
								validMeetAlertList.add(allEventDataList.get(i));
							}

						}
					}
				}
			}

			localMeetIDList.clear();

			// Only the first seven qualifying meets, in the order the DAO returned them, become
			// pages.
			if( tempMeetIDList.size() > 7 ){

				for( int k = 0 ; k < 7; k++){
					localMeetIDList.add( tempMeetIDList.get(k));
				}

			}else{

				localMeetIDList.addAll(tempMeetIDList);
			}

			// With no qualifying meet, ID 0 is used so the pager still gets one page.
			if( localMeetIDList.size() < 1 ){
				localMeetIDList.add(0);

				thisMeet = new MTMeet();
				thisMeet.setMeetId(0);
				thisMeet.setTopic( context.getString(R.string.new_event_summon1));
				thisMeet.setStatus(7);
			}


			// Always returns 1, so onPostExecute's error branch is not reached from here.
			return 1;
		}


		@Override
		protected void onPostExecute(Integer result){

			if( getActivity() == null ){ // 页面已关闭
				return;
			}

			if( result == 1 ){

				mainEventPager = (ViewPager) rootView.findViewById(R.id.mainEventPager);
				FrameLayout controllerLayout = (FrameLayout) rootView.findViewById(R.id.controllerLayout);
				// The pager is cleared and re-added to controllerLayout, whose other children are
				// removed.
				controllerLayout.removeAllViews();
				mainEventPager.removeAllViewsInLayout();

				mainPageAdapter = new MainPage_Adapter( getActivity().getApplicationContext(), getChildFragmentManager(), localMeetIDList );

				controllerLayout.addView( mainEventPager );
				((SlidingFragmentActivity)getActivity()).getSlidingMenu().addIgnoredView(mainEventPager);

				mainEventPager.setAdapter( mainPageAdapter );
				mainEventPager.setCurrentItem(0);
				mainEventPager.addOnPageChangeListener( MainEvent_Controller.this ) ;


				// Swaps ViewPager's private mScroller field for a FixedSpeedScroller through
				// reflection to change the page animation; if the field cannot be found or set,
				// the exception is ignored and the default scroller stays.
				try {
					Field mScroller = ViewPager.class.getDeclaredField("mScroller");
					mScroller.setAccessible(true);

					FixedSpeedScroller scroller = new FixedSpeedScroller(
							mainEventPager.getContext(), new AccelerateInterpolator());

					mScroller.set(mainEventPager, scroller);

				} catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {

				}

				// Alarms are scheduled 0.8 s after the pager is set up; the update loop starts
				// after 2 s, and only if some meet is tracked.
				mtHandler.postDelayed( alertRunnable, 800);


				if( refreshList.size() > 0 ){
					mtHandler.postDelayed(autoReorganizingPositionRunnable, 2000);
				}

			}else{
				System.out.println("MainEvent_controller加载用户meet数据出错" );
			}
    	}
    }
    
    /**
     * Builds one MainMap_Activity page per meet ID and caches each created page by position so
     * getFragment can return it.
     */
    private static class MainPage_Adapter extends FragmentStatePagerAdapter {

    	private SparseArray<MainMap_Activity> mPageReferenceMap = new SparseArray<>();
    	private ArrayList<Integer> meetIDList;
    	
        public MainPage_Adapter(  Context context, FragmentManager fm, ArrayList<Integer> meetIDList ) {
            
        	super(fm);
        	this.meetIDList = meetIDList;
        	
        	notifyDataSetChanged();
        	
        }
        
        @Override
        public void notifyDataSetChanged(){
        	super.notifyDataSetChanged();
        }
        
        @Override
        public Fragment getItem (final int index){
        	

        	MainMap_Activity mapFragment 
        			= MainMap_Activity.getInstance( meetIDList.get(index),meetIDList);

        	
        	mPageReferenceMap.put(index, mapFragment);
        	
        	return mapFragment;        	
        	
        }
        
        @Override
        public int getCount(){
        	return meetIDList.size();
        }
        
        @Override
        public void destroyItem(View container, int position, Object object){
        	
        	// The cached reference is dropped only when there is more than one page; with a single
        	// page it is kept.
        	if( getCount() > 1 ){
        		mPageReferenceMap.remove(position);
        	}

        }
        
        public MainMap_Activity getFragment(int key) {
            return mPageReferenceMap.get(key);
        }
        
        @Override
        public int getItemPosition(Object object) {
        	
            // Locates a page by its meet ID: after the list changes a page moves to its ID's new
            // index, and a page whose ID left the list gets POSITION_NONE and is removed. Example:
            // [5, 9] becoming [9] moves meet 9 from 1 to 0.
            final MainMap_Activity fragment = (MainMap_Activity) object;
            final int key = fragment.getMeetID();
            final int position = meetIDList.indexOf(key);
            
            return position >= 0 ? position : POSITION_NONE;
            
    	 }
    }
    
    /**
     * Holds the fragment through a WeakReference so queued runnables do not keep it reachable;
     * handleMessage acts on no message, and the handler serves only for posting runnables.
     */
    private static class MeeterHandler extends Handler {
	    private final WeakReference<MainEvent_Controller> mActivity; 
	    public MeeterHandler(MainEvent_Controller activity) { 
	        mActivity = new WeakReference<MainEvent_Controller>(activity); 
	    } 
	    
	    @Override 
	    public void handleMessage(Message msg) { 
	    	MainEvent_Controller controller = mActivity.get(); 
	    }
    }
    

	/**
	 * Starts one ReorganizePositionTask per run; the task's onPostExecute reposts this runnable
	 * while meets remain tracked.
	 */
	private Runnable autoReorganizingPositionRunnable  = new Runnable(){

		@Override
		public void run() {
			ReorganizePositionTask rTask = new ReorganizePositionTask();
			rTask.execute();
		}
	};
	
	/**
	 * For each tracked meet, reads it from the server, refreshes member statuses and the late list
	 * unless everyone has arrived, sets Status 1 when started or 2 when terminated, and uploads
	 * it. Any exception stops the whole pass and returns 0, leaving refreshList unchanged.
	 */
	class ReorganizePositionTask extends AsyncTask<Void, Void, Integer>{

		@Override
		protected Integer doInBackground(Void... params) {
			ArrayList<Integer> memberIDList;
			ArrayList<Integer> dynamicMSList;
			ArrayList<Integer> lateList;
            ArrayList<Integer> pendingList;
            ArrayList<Integer> newrefreshList = new ArrayList<>();

			int result = 0;

			boolean isAllArrived = false;
			boolean isStatusAllArrived = false;


			try {
				JSONObject meetObj;
				JSONArray returnData;
				JSONObject meetReturnItem;
				JSONObject meetReturnObj;
				JSONObject memberResultObj;
				JSONArray memberData;
				JSONObject memberItem;
				
				for( int i = 0 ; i < refreshList.size(); i++ ){
					meetReturnObj = LoginModel.searchMeet(refreshList.get(i));

					returnData = (JSONArray) meetReturnObj.get("datas");
					meetReturnItem = returnData.getJSONObject(0);
	
					memberIDList = new ArrayList<>();
					dynamicMSList = new ArrayList<>();
					lateList = new ArrayList<>();
					pendingList = new ArrayList<>();
					// Only the fields put into meetObj are sent; _id names the meet to update.
					meetObj = new JSONObject();

					meetObj.put("_id", refreshList.get(i) );

					
					// Reset so isEventStarted and isEventTerminated below judge this meet only.
					startTime = endTime = 0;

					if( meetReturnItem.getString("StartTime") != null ){
						startTime = Long.parseLong( meetReturnItem.getString("StartTime") );
					}

					if( meetReturnItem.getString("MemberStatus") != null ){
						dynamicMSList = MFormat.getOriginIntegerList(meetReturnItem.getString("MemberStatus"));
					}
					
					if( meetReturnItem.getString("StartTime") != null ){
						startTime = Long.parseLong( meetReturnItem.getString("StartTime") );
					}
					
					// An EndTime of "0" leaves endTime at 0, so termination falls back to start
					// plus two hours.
					if( meetReturnItem.getString("EndTime") != null
							&& ! meetReturnItem.getString("EndTime").equals("0")){
						endTime = Long.parseLong( meetReturnItem.getString("EndTime") );
					}
					
					// 判断是否所有成员都已到达

					int mStatusSize = dynamicMSList.size();
					// A status from 0 to 99 marks a member who has not arrived; the first such
					// member ends the scan.
					for( int k = 0; k < mStatusSize; k++ ){
						if( dynamicMSList.get(k) < 100 && dynamicMSList.get(k) >= 0 ){
							isStatusAllArrived = false;
							break;
						}
					}

					if( isStatusAllArrived ){

						if( startTime > 0 && startTime < System.currentTimeMillis() ){
							isAllArrived = true;
						}else{
							if( pendingList == null || pendingList.size() == 0 ){
								isAllArrived = true;
							}
						}
					}

					if( ! isAllArrived ){
						
						if( meetReturnItem.getString("MemberList") != null ){
							
							memberIDList = MFormat.getOriginIntegerList(meetReturnItem.getString("MemberList"));
						}
						
						if( meetReturnItem.getString("LateList") != null
								&& ! meetReturnItem.getString("LateList").equals("null") && ! meetReturnItem.getString("LateList").equals("") ){

							lateList = MFormat.getOriginIntegerList(meetReturnItem.getString("LateList"));

						}

						// Each member's cloud record is read; its CurrentProcess replaces that
						// member's status only when the member's CurrentMeet is this meet. The
						// same index j is used in memberIDList and dynamicMSList.
						for( int j = 0; j < memberIDList.size(); j++ ){

							int memberProcess = 0;
							memberResultObj = LoginModel.loadMemberCloudData( (int)memberIDList.get(j) );
							memberData = (JSONArray) memberResultObj.get("datas"); 
							memberItem = memberData.getJSONObject(0);

							if( !memberItem.isNull("CurrentMeet")
									&& memberItem.getString("CurrentMeet").equals(String.valueOf(refreshList.get(i)) )){

								if( !memberItem.isNull("CurrentProcess") 
										&& ! memberItem.getString("CurrentProcess").equals("")){

									dynamicMSList.set(j, Integer.valueOf(memberItem.getString("CurrentProcess")) );
									memberProcess = Integer.valueOf(memberItem.getString("CurrentProcess"));

								}
							}

							// A member is marked late once the meet has started or its server
							// Status is 1 or more, unless already listed or their process here is
							// 100 or more. Example: a member with CurrentProcess 40 in a started
							// meet is added; one whose CurrentMeet is another meet keeps
							// memberProcess 0 and is added too.
							if( ( isEventStarted() || (Integer.valueOf( meetReturnItem.getString("Status") ) >= 1))
									&& (! lateList.contains( (int)memberIDList.get(j) )) && (memberProcess < 100)){
								lateList.add((int)memberIDList.get(j));
							}
						}
						
						meetObj.put("MemberStatus", MFormat.integerListConvertToString(dynamicMSList));
						if( lateList != null ){
							MFormat.removeDuplicate(lateList);
							meetObj.put("LateList",MFormat.integerListConvertToString(lateList));
						}
					}

					//ALL ARRIVED 判断结束
						
					if( isEventTerminated() ){
						meetObj.put("Status", 2);
					}else{

						newrefreshList.add(refreshList.get(i));
						if( isEventStarted() ){
							meetObj.put("Status", 1);
						}
					}

					LoginModel.updateCloudMeet(meetObj);
				}

				// The list is replaced only after every meet was uploaded without an exception.
				refreshList.clear();
				refreshList.addAll( newrefreshList );
				result = 1;
			}catch ( Exception e ){
				e.printStackTrace(); 
			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer result){

			if ( result == 0 ){
				System.out.println("network_error MainEvent_Controller活动中更新成员活动状态或位置信息时联网失败，或发出出发通知至其他成员未成功");
			}else{	
				System.out.println( "MainEvent_Controller活动中更新成员活动状态或位置信息成功" + "  success! refreshList " + refreshList );
			}

			// Reposts every 60 s while refreshList is non-empty, whether this pass succeeded or
			// failed.
			if( refreshList.size() > 0 ){
				removeReorganizingTask(); // 返回页面时可能已重新安排
				mtHandler.postDelayed(autoReorganizingPositionRunnable, 60000);
			}

		}
	}

}
