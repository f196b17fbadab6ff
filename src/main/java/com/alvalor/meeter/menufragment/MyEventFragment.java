/*
 * Shows the signed-in user's meets as a swipeable, pull-to-refresh list backed by local DAOs, and
 * keeps that local store in step with the cloud records reached through LoginModel. onCreateView
 * starts LoadDataTask, which reads meets from the local database on a background thread and then
 * builds the list on the UI thread. Pulling down runs GetDataTask and pulling up runs
 * GetHistoryDataTask; both fetch cloud records, write them to the DAOs, and then rebuild the
 * adapter from the database. Swiping a row either deletes at once or asks through a dialog, then
 * runs DeleteEventRecord, which updates the cloud user and meet records, may send a cancel push
 * through JPush, and finally removes the meet locally. mtMeetData, mtMeetDynamicData, the loaded
 * ID lists and mMapImageList are shared by all these paths and are read by row position, so they
 * must stay in the same order.
 */
package com.alvalor.meeter.menufragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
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

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshSwipeListView;
import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MCloudStorage;
import com.alvalor.meeter.data.MTMeet;
import com.alvalor.meeter.data.MTMeetDao;
import com.alvalor.meeter.data.MTMessage;
import com.alvalor.meeter.data.MTMessageDao;
import com.alvalor.meeter.data.MTUser;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.menudetails.EventDetails;
import com.alvalor.meeter.util.DBBitmapUtility;
import com.alvalor.meeter.util.JPushUtil;
import com.alvalor.meeter.util.LoginModel;
import com.alvalor.meeter.util.MDate;
import com.alvalor.meeter.util.MFormat;
import com.alvalor.meeter.util.MUtils;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for row clicks, dialog buttons, swipe-menu clicks and scrolling, so
 * every one of those callbacks below runs on the UI thread with direct access to the fragment's
 * shared fields.
 */
public class MyEventFragment  extends Fragment implements AdapterView.OnItemClickListener, 
		View.OnClickListener, SwipeMenuListView.OnMenuItemClickListener, AbsListView.OnScrollListener{

	private View rootView;
	private SwipeMenuListView eventLV;
	private PullToRefreshSwipeListView mPullRefreshListView;
	private MTMeetDao mtMeetDao;
	private MTUserDao mtUserDao; 
	private EventAdapter eventAdapter;
	/**
	 * hostID is read from the user DAO in LoadDataTask and used by every cloud call; selectedID
	 * and selectedEventStatus are set by onMenuItemClick and read later by DeleteEventRecord,
	 * onClick and deleteMessageRunnable, so a delete always acts on the most recently swiped row.
	 */
	private int hostID, selectedID, selectedEventStatus;
	/**
	 * The handler holds the fragment only weakly; it is used to post deleteMessageRunnable and the
	 * delayed clearRunnable onto the main thread.
	 */
	private final MeeterHandler mtHandler = new MeeterHandler(this);
	/**
	 * switchOrder comes from the "newOrder" argument and only changes the first load's ordering;
	 * shouldRefreshView is true whenever arguments exist, which makes LoadDataTask try an adapter
	 * swap and makes onResume skip its refresh.
	 */
	private boolean switchOrder = false, shouldRefreshView = false;
	/**
	 * These two lists are parallel: the adapter reads entry i of each for row i, so both must have
	 * the same length and order.
	 */
	private List<MTMeet> mtMeetData = new ArrayList<MTMeet>();
	private List<MTMeet> mtMeetDynamicData = new ArrayList<MTMeet>();
	private List<Integer> allSqliteUserIDs = new ArrayList<Integer>();
	/**
	 * IDs of meets already present locally, split by status: status 98 goes to loadedCheckMeetID
	 * and every other status to loadedMeetID; the refresh tasks re-check these and exclude them
	 * when looking for new meets.
	 */
	private ArrayList<Integer> loadedMeetID = new ArrayList<Integer>(),
		loadedCheckMeetID =new ArrayList<Integer>();
	/**
	 * Static, so the cache is shared by every instance and outlives a single view; keys are meet
	 * IDs as strings, entries are added by AsyncLoadImageTask and removed by recycleBitmapCaches.
	 */
	private static Map<String, Bitmap> listviewBitmapCaches = new HashMap<String, Bitmap>();
	/**
	 * Meet IDs as strings in the same order as mtMeetData, letting recycleBitmapCaches turn a row
	 * index into a cache key.
	 */
	private List<String> mMapImageList = new ArrayList<String>();
	private Dialog deleteDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.event_view, container, false);
		mPullRefreshListView = (PullToRefreshSwipeListView)rootView.findViewById(R.id.eventItemsList);
		// BOTH enables pull-down and pull-up gestures, which setMeetListView later maps to the two
		// refresh tasks.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		eventLV = mPullRefreshListView.getRefreshableView();
		
		// Any arguments bundle switches on shouldRefreshView, even if "newOrder" is absent, in
		// which case getBoolean yields false.
		if(getArguments() != null){
			switchOrder = getArguments().getBoolean("newOrder");
			shouldRefreshView = true;
		}
		
		mtUserDao = new MTUserDao(getActivity());
		mtMeetDao = new MTMeetDao(getActivity());
		
		// The list is configured only when this task finishes, so until then the view shows no
		// rows and no listeners are attached.
		LoadDataTask lTask = new LoadDataTask();
		lTask.execute();
		
		return rootView;
	}
	
	/**
	 * Runs once on the UI thread after the first load. With at least one meet it builds the
	 * adapter, adds the header and footer, wires the swipe menu, click, scroll and refresh
	 * listeners; with none it shows the beginner view and hides the list, leaving no refresh
	 * gesture attached.
	 */
	private void setMeetListView(){
		if (mtMeetData.size() > 0){
			eventAdapter = new EventAdapter(mtMeetData, mtMeetDynamicData, mMapImageList);
			LayoutInflater headerInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View blank = headerInflater.inflate(R.layout.event_header, null);
			
			eventLV.setSelector(R.drawable.blank_bg_null);
			eventLV.setCacheColorHint(0);
			
			// The same inflated blank view is passed as header and footer, which is why list
			// positions start after the leading rows that onItemClick and onScroll skip.
			eventLV.addHeaderView(blank);
			eventLV.addFooterView(blank);
			
			eventLV.setAdapter(eventAdapter);
			setSwipeMenu();
			
			eventLV.setOnItemClickListener(this);
			eventLV.setOnScrollListener(this);
			
			// Each pull first stamps the loading layout with the current time label, then starts a
			// fresh task, since an AsyncTask instance can run only once.
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<SwipeMenuListView>() {

				@Override
				public void onPullDownToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
					String label = refreshTime();
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					new GetDataTask().execute();		
				}
	
				@Override
				public void onPullUpToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
					String footLabel = refreshTime();
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(footLabel);
					new GetHistoryDataTask().execute();
				}
	        });

		} else {
			// Case of meeter beginner - no event data at all!
			RelativeLayout beginnerView = (RelativeLayout) rootView.findViewById(R.id.beginnerView);
			beginnerView.setVisibility(View.VISIBLE);
			eventLV.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// Positions below 2 are non-meet rows; the rest are shifted by 2 to index mtMeetData, so
		// position 2 opens mtMeetData.get(0) and position 5 opens mtMeetData.get(3).
		if(position >= 2){
			Intent dIntent = new Intent(getActivity(), EventDetails.class);
			dIntent.putExtra("eventID", mtMeetData.get(position - 2).getMeetId());
			startActivity(dIntent);
			
		}
	}
	
	/**
	 * Builds the refresh label as the localized "today" text followed by the current time
	 * formatted with MDate.meformatter.
	 */
	private String refreshTime(){
		StringBuffer label = new StringBuffer();
		label.append(getActivity().getApplicationContext().getString(R.string.today));
		label.append(
			MDate.meformatter.format(System.currentTimeMillis()));
		return label.toString();
	}
	
	/**
	 * First load, read only from the local DAOs with no network access; onPostExecute then calls
	 * setMeetListView.
	 */
	class LoadDataTask extends AsyncTask<Void, Void, Integer> {
		public LoadDataTask(){
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			// Both lists are cleared and refilled in place rather than replaced, so any object
			// already holding them sees the new contents.
			mtMeetData.clear();
			mtMeetDynamicData.clear();
			// Default order takes meets and dynamic data from two descending queries; the switched
			// order sorts meets by start time and then looks up dynamic data one meet at a time so
			// the two lists still line up by index.
			if(!switchOrder){
				mtMeetData.addAll(mtMeetDao.findAllDesMeets());
				mtMeetDynamicData.addAll(mtMeetDao.findAllMeetsDynamicDescData());
			} else {
				mtMeetData.addAll(mtMeetDao.findAllDesMeetsByStartTime());
				for(MTMeet mtMeet : mtMeetData){
					mtMeetDynamicData.add(mtMeetDao.findMeetDynamicData(mtMeet.getMeetId()));
				}
			}			
			// The result is always 1, so onPostExecute always builds the list view or the beginner
			// view.
			int result = 1;
			hostID = mtUserDao.searchDBForUserID(0);
			
			// ID lists and the map list are built only when data exists; refreshFinalAdapter does
			// nothing while eventAdapter is still null, as it is before setMeetListView first
			// runs.
			if (mtMeetData.size() > 0){
				setExistingMeetIDs();
				if(shouldRefreshView) refreshFinalAdapter();
			}
			
			return result;
		}
		
		@Override
        protected void onPostExecute(Integer result) {
			 if (result == 1){
				 setMeetListView();
			 }
        } 
	}

	/**
	 * Pull-down sync: re-checks every loaded meet against the cloud, moves ended ones to the
	 * user's history, downloads meets the user joined since the last load, and downloads unknown
	 * members with their photos, writing everything to the local DAOs.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Integer> {
		public GetDataTask(){
			
		}
		@Override
		protected Integer doInBackground(Void... params) {
			int result = 0;
			long startLoadTime = System.currentTimeMillis();
			// load data from cloud
			try {
				// load member data
				JSONObject userResultObj = LoginModel.loadMemberCloudData(hostID);
				// The host's cloud record is the first element of the "datas" array; its list
				// fields are parsed below and may be written back.
				JSONArray userData = (JSONArray) userResultObj.get("datas");
				JSONObject userItem = userData.getJSONObject(0);
				
				ArrayList<Integer> newlyEndedMeet = new ArrayList<Integer>(), 
						allNewList, 
						historyList = new ArrayList<Integer>(),
						newCheckMeetList = new ArrayList<Integer>(),
						meetList = new ArrayList<Integer>(),
						newMemberList, memberImageNeededList;		
				
				// An absent, empty or "null" field leaves the matching list empty; HistoryMeetList
				// is parsed with StringConvertToIntegerList while CheckMeetList and MeetList use
				// getOriginIntegerList.
				if(userItem.getString("HistoryMeetList") != null && !userItem.getString("HistoryMeetList").equals("null")
						&& !userItem.getString("HistoryMeetList").equals("")){
					historyList = MFormat.StringConvertToIntegerList(userItem.getString("HistoryMeetList"));
				}
				if(!userItem.isNull("CheckMeetList")&&!userItem.getString("CheckMeetList").equals("")){
					newCheckMeetList = MFormat.getOriginIntegerList(userItem.getString("CheckMeetList"));
				}
				if(!userItem.isNull("MeetList")&&!userItem.getString("MeetList").equals("")){
					meetList = MFormat.getOriginIntegerList(userItem.getString("MeetList"));
				}
				
				// infos need to be updated
				List<MTMeet> mtUpdateMeets = new ArrayList<MTMeet>(); 
				
				// new Infos during pulling down refresh
				List<MTMeet> mtNewMeets = new ArrayList<MTMeet>();

				
				newMemberList = new ArrayList<Integer>();	
				allNewList = new ArrayList<Integer>();
				memberImageNeededList = new ArrayList<Integer>();	
				
				// load existing Meet
				if (loadedMeetID != null && loadedMeetID.size() > 0){
					// Every loaded non-98 meet costs one cloud lookup; ended meets are only
					// collected here, while live ones are prepared for update and their member and
					// pending IDs gathered for the member download below.
					int loadedMeetSize = loadedMeetID.size();
					for(int i = 0; i < loadedMeetSize; i++) {
						
						JSONObject existingMeetResultObj = LoginModel.searchMeet(loadedMeetID.get(i));
						JSONArray existingMeetData = (JSONArray) existingMeetResultObj.get("datas");
						JSONObject existingMeetItem = existingMeetData.getJSONObject(0);
						
						// Ended means more than two hours past the end time, or past the start
						// time when no end time is set; see IsMeetEnded.
						if(IsMeetEnded(existingMeetItem)){
							newlyEndedMeet.add(loadedMeetID.get(i));
						} else {			
							mtUpdateMeets.add(mtMeetDao.prepareCloudMeetDataToDB(existingMeetItem));
							if(existingMeetItem.getString("MemberList") != null)
								newMemberList.addAll(MFormat.StringConvertToIntegerList(existingMeetItem.getString("MemberList")));
							if(existingMeetItem.getString("PendingList") != null && !existingMeetItem.getString("PendingList").equals("") && !existingMeetItem.getString("PendingList").equals("null"))
								newMemberList.addAll(MFormat.StringConvertToIntegerList(existingMeetItem.getString("PendingList")));
						}
					}
				} 
								
				// Same pass for status 98 meets, except live ones are prepared with
				// prepareCloudPendingMeetDataToDB.
				if(loadedCheckMeetID != null && loadedCheckMeetID.size() > 0){
					int loadedCheckMeetSize = loadedCheckMeetID.size();
					for(int i = 0; i < loadedCheckMeetSize; i++) {
						JSONObject existingCheckMeetResultObj = LoginModel.searchMeet(loadedCheckMeetID.get(i));
						JSONArray existingCheckMeetData = (JSONArray) existingCheckMeetResultObj.get("datas");
						JSONObject existingCheckMeetItem = existingCheckMeetData.getJSONObject(0);
						
						if(IsMeetEnded(existingCheckMeetItem)){
							newlyEndedMeet.add(loadedCheckMeetID.get(i));
						} else {			
							mtUpdateMeets.add(mtMeetDao.prepareCloudPendingMeetDataToDB(existingCheckMeetItem));
							if(existingCheckMeetItem.getString("MemberList") != null)
								newMemberList.addAll(MFormat.StringConvertToIntegerList(existingCheckMeetItem.getString("MemberList")));
							if(existingCheckMeetItem.getString("PendingList") != null && !existingCheckMeetItem.getString("PendingList").equals("") && !existingCheckMeetItem.getString("PendingList").equals("null"))
								newMemberList.addAll(MFormat.StringConvertToIntegerList(existingCheckMeetItem.getString("PendingList")));
						}
					}
				} 
				
				// Main and dynamic tables are updated together so both row sources in the adapter
				// stay in step.
				if(mtUpdateMeets.size() > 0){
					mtMeetDao.updateMassMeetDataToDB(mtUpdateMeets);
					mtMeetDao.updateMassDynamicMeetDataToDB(mtUpdateMeets);
				}
				
				// Ended meets move out of MeetList and CheckMeetList into HistoryMeetList, and the
				// user record is written back; e.g. MeetList [5,7], CheckMeetList [9] and meet 7
				// ended give MeetList [5], CheckMeetList [9], and 7 added to history.
				if(newlyEndedMeet.size() > 0){
					meetList.removeAll(newlyEndedMeet);
					newCheckMeetList.removeAll(newlyEndedMeet);
					historyList.addAll(newlyEndedMeet);
					MFormat.removeDuplicate(historyList);
					userItem.put("MeetList", MFormat.integerListConvertToString(meetList));
					userItem.put("CheckMeetList", MFormat.integerListConvertToString(newCheckMeetList));
					userItem.put("HistoryMeetList", MFormat.integerListConvertToString(historyList));
					String updateUserResult = LoginModel.updateUserCloudData(userItem);
					if (updateUserResult.equals("success")) result = 1;
				}
				// New meets are the cloud lists minus what is already loaded, sorted highest ID
				// first; e.g. MeetList [3,8], CheckMeetList [10] and loadedMeetID [3] give [10,8].
				allNewList.addAll(newCheckMeetList);
				allNewList.addAll(meetList);				
				MFormat.removeDuplicate(allNewList);				
				allNewList.removeAll(loadedMeetID);
				allNewList.removeAll(loadedCheckMeetID);		
				Collections.sort(allNewList, Collections.reverseOrder());
				Log.i("刷新页",  "meetList下载allNewList列表－－"+allNewList);
				
				// new Meet
				if (allNewList.size() > 0){
					int maxQty = allNewList.size();
					for(int i = 0 ; i < maxQty; i++) {
						JSONObject meetResultObj = LoginModel.searchMeet(allNewList.get(i));
						JSONArray meetData = (JSONArray) meetResultObj.get("datas");
						JSONObject meetObj = meetData.getJSONObject(0);
						
						// Membership in MeetList chooses the regular preparation; anything else
						// came from CheckMeetList and is prepared as pending.
						if(meetList.contains(allNewList.get(i))){
							mtNewMeets.add(mtMeetDao.prepareCloudMeetDataToDB(meetObj));
						} else {
							mtNewMeets.add(mtMeetDao.prepareCloudPendingMeetDataToDB(meetObj));
						}
						
						// The meet's image is fetched alongside its record so the adapter's image
						// loader can find it later.
						MCloudStorage.getMeeterImage(getActivity(),DBBitmapUtility.eventImageName(String.valueOf(allNewList.get(i))));
						if(meetObj.getString("MemberList") != null)
							newMemberList.addAll(MFormat.StringConvertToIntegerList(meetObj.getString("MemberList")));
						if(meetObj.getString("PendingList") != null && !meetObj.getString("PendingList").equals("") && !meetObj.getString("PendingList").equals("null"))
							newMemberList.addAll(MFormat.StringConvertToIntegerList(meetObj.getString("PendingList")));
					}
				}
				// Both saves run even when no new meets were found, in which case they receive
				// empty lists.
				mtMeetDao.saveMassMeetDataToDB(mtNewMeets);
				mtMeetDao.saveMassDynamicMeetDataToDB(mtNewMeets);
				ArrayList<MTUser> mtAllNewMembers = new ArrayList<MTUser>();
				// Appends every locally stored user ID to allSqliteUserIDs; the list is not
				// cleared first, which leaves the removeAll below unaffected.
				getAllSqliteUserIDs();
				// save member
				MFormat.removeDuplicate(newMemberList);
				newMemberList = MFormat.removeIDFromIntegerList(newMemberList, hostID);
				newMemberList.removeAll(allSqliteUserIDs);		
				
				int newMemberSize = newMemberList.size();
				if (newMemberSize > 0){
					
					for(int j = 0; j < newMemberSize; j++){
						JSONObject newUserResultObj = LoginModel.loadMemberCloudData(newMemberList.get(j));
						JSONArray newUserData = (JSONArray) newUserResultObj.get("datas");
						JSONObject newUserItem = newUserData.getJSONObject(0);
						
						mtAllNewMembers.add(mtUserDao.prepareMemberCloudDataToDB(newUserItem, 1));
						
						MCloudStorage.getMeeterImage(getActivity(),DBBitmapUtility.profilePhotoName(String.valueOf(newMemberList.get(j))));
					}
					
					memberImageNeededList.addAll(newMemberList);
					mtUserDao.saveMassUserDataToDB(mtAllNewMembers);
					mtUserDao.saveMassDynamicUserDataToDB(mtAllNewMembers);
				}
				result = 1;
			} catch (JSONException e) {
				e.printStackTrace();
			}
				
			// Pads the task to at least three seconds; e.g. a 1200 ms load sleeps 1800 ms, while a
			// 4000 ms load does not sleep.
			long loadingTime = System.currentTimeMillis() - startLoadTime;
			if(loadingTime < 3000){
				try {
					Thread.sleep(3000- loadingTime);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			return result;
		}
	   
		@Override
        protected void onPostExecute(Integer result) {
			 // On success the list is rebuilt from the database; in both branches the refresh
			 // indicator is stopped so the header does not stay open.
			 if (result == 1){
				 refreshAdapter();
				 mPullRefreshListView.onRefreshComplete();
			 } else {
				 mPullRefreshListView.onRefreshComplete();
				 System.out.println("MyEventFragment下拉刷新失败");
			 }
			 super.onPostExecute(result);
        }  
	}

	/**
	 * Pull-up load of older meets: takes up to five history meets not already in the list, saves
	 * them and their unknown members locally, then rebuilds the adapter.
	 */
	private class GetHistoryDataTask extends AsyncTask<Void, Void, Integer> {
		public GetHistoryDataTask(){
				
		}
		@Override
		protected Integer doInBackground(Void... params) {
			int result = 0;
			long startLoadTime = System.currentTimeMillis();
			try {
				// at first, we need refresh user data
				JSONObject userResultObj = LoginModel.loadMemberCloudData(hostID);
				// The host's record is fetched again here so the history list reflects the cloud
				// state at the time of the pull.
				JSONArray userData = (JSONArray) userResultObj.get("datas");
				JSONObject userItem = userData.getJSONObject(0);
				
				ArrayList<Integer> membersInMeet = new ArrayList<Integer>();		
				String userHistoryMeetList;
				// Without a usable HistoryMeetList the task only waits out the minimum delay and
				// refreshes from the database.
				if(!userItem.isNull("HistoryMeetList")&&!userItem.getString("HistoryMeetList").equals("")){
					ArrayList<Integer> historyMeetList = new ArrayList<Integer>();
					userHistoryMeetList = userItem.getString("HistoryMeetList");
					historyMeetList = MFormat.StringConvertToIntegerList(userHistoryMeetList);
					MFormat.removeDuplicate(historyMeetList);
					
					// compare with existing meet list
					if (loadedMeetID != null && loadedMeetID.size() > 0){
						// Removes meets already shown, so repeated pulls walk further into history
						// rather than re-fetching the same ones.
						historyMeetList.removeAll(loadedMeetID);
					} 
					
					// compare with existing checkmeet list
					if (loadedCheckMeetID != null && loadedCheckMeetID.size() > 0){
						historyMeetList.removeAll(loadedCheckMeetID);
					} 
										
					if (historyMeetList.size() > 0){
						int maxQty = historyMeetList.size();
						// At most five are fetched per pull, taking the highest IDs after the
						// descending sort; e.g. eight remaining IDs fetch the five largest and
						// leave three for the next pull.
						if(historyMeetList.size() > 5) maxQty = 5;
						
						// in case there are too much data, firstly, ensure the latest feed data.
						Collections.sort(historyMeetList, Collections.reverseOrder());
					
						List<MTMeet> mtHistoryMeets = new ArrayList<MTMeet>();
						
						for(int i = 0 ; i < maxQty ; i++){
							JSONObject meetResultObj = LoginModel.searchMeet(historyMeetList.get(i));
							JSONArray meetData = (JSONArray) meetResultObj.get("datas");
							JSONObject meetItem = meetData.getJSONObject(0);
							
							// History meets are always stored with the regular preparation, never
							// the pending one.
							mtHistoryMeets.add(mtMeetDao.prepareCloudMeetDataToDB(meetItem));
							MCloudStorage.getMeeterImage(getActivity(),DBBitmapUtility.eventImageName(String.valueOf(historyMeetList.get(i))));
							
							if(meetItem.getString("MemberList") != null) membersInMeet.addAll(MFormat.StringConvertToIntegerList(meetItem.getString("MemberList")));
							if(meetItem.getString("PendingList") != null && !meetItem.getString("PendingList").equals("") && !meetItem.getString("PendingList").equals("null")) 
								membersInMeet.addAll(MFormat.StringConvertToIntegerList(meetItem.getString("PendingList")));
							
						}
						mtMeetDao.saveMassMeetDataToDB(mtHistoryMeets);
						mtMeetDao.saveMassDynamicMeetDataToDB(mtHistoryMeets);
						
						ArrayList<MTUser> mtAllNewMembers = new ArrayList<MTUser>();
						getAllSqliteUserIDs();
						// save member
						MFormat.removeDuplicate(membersInMeet);
						membersInMeet = MFormat.removeIDFromIntegerList(membersInMeet, hostID);
						membersInMeet.removeAll(allSqliteUserIDs);		
												
						int newMemberSize = membersInMeet.size();
						if (newMemberSize > 0){
							
							for(int j = 0; j < newMemberSize; j++){
								JSONObject newUserResultObj = LoginModel.loadMemberCloudData(membersInMeet.get(j));
								JSONArray newUserData = (JSONArray) newUserResultObj.get("datas");
								JSONObject newUserItem = newUserData.getJSONObject(0);
								
								mtAllNewMembers.add(mtUserDao.prepareMemberCloudDataToDB(newUserItem, 1));
								MCloudStorage.getMeeterImage(getActivity(),DBBitmapUtility.profilePhotoName(String.valueOf(membersInMeet.get(j))));
							}
							
							mtUserDao.saveMassUserDataToDB(mtAllNewMembers);
							mtUserDao.saveMassDynamicUserDataToDB(mtAllNewMembers);
						}
					} 
				} 				
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			long loadingTime = System.currentTimeMillis() - startLoadTime;
			if(loadingTime < 3000){
				try {
					Thread.sleep(3000- loadingTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// result stays 0 throughout; onPostExecute ignores it and always refreshes.
			return result;
		}
		
		@Override
        protected void onPostExecute(Integer result) {
			 // refresh adapter
			 refreshAdapter();			 
			 mPullRefreshListView.onRefreshComplete();			
			 super.onPostExecute(result);
        }  
	}
	
	private void setSwipeMenu(){
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// Every row gets exactly one menu item, which onMenuItemClick sees as index 0; its
				// 110 dp width is converted to pixels for this screen.
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getActivity());
				// set background of the item
				deleteItem.setBackground(R.drawable.delete_bg);
				// set width of the item.
				deleteItem.setWidth(MFormat.dp2px(getActivity().getApplicationContext(), 110));
				// set a icon
				deleteItem.setIcon(R.drawable.ic_delete);
				// add into the menu
				menu.addMenuItem(deleteItem);
			}
		};
		
		eventLV.setMenuCreator(creator);
		eventLV.setOnMenuItemClickListener(this);		
	}
	
	/**
	 * The swipe position is used directly as an index into mtMeetData, without the shift applied
	 * in onItemClick.
	 */
	@Override
	public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
		switch (index) {
		case 0:
			int selectedEventID = mtMeetData.get(position).getMeetId();
			selectedID = selectedEventID;
			selectedEventStatus = mtMeetData.get(position).getStatus();
			// A meet more than two hours past its end, or start when it has no end, is deleted
			// without asking; any other meet goes through a confirmation dialog whose buttons lead
			// to onClick.
			if (IsEventEnded(mtMeetData.get(position)))	{
				DeleteEventRecord dTask = new DeleteEventRecord();
				dTask.execute(selectedEventStatus);
			} else {  
				deleteDialog = new Dialog(getActivity());
				deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				deleteDialog.setContentView(R.layout.malert_tdialog);
				deleteDialog.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);
				
				TextView titleText = (TextView) deleteDialog.findViewById(R.id.alertTitle);
				TextView bodyText = (TextView) deleteDialog.findViewById(R.id.alertMessage);
				titleText.setText(R.string.delete_event_record);
				bodyText.setVisibility(View.VISIBLE);
				
				// Message choice: status 98 gets the not-replied text, a meet the host organizes
				// gets the cancel text, and any other gets the not-ended text.
				if (selectedEventStatus == 98){
					bodyText.setText(getActivity().getApplicationContext().getString(R.string.delete_event_not_replied));
				} else if (hostID == mtMeetDao.findMeet(selectedEventID).getOrganizer()){
					bodyText.setText(getActivity().getApplicationContext().getString(R.string.delete_cancel_event_not_end));
				} else {
					bodyText.setText(getActivity().getApplicationContext().getString(R.string.delete_event_not_end));
				}
				
				Button cancelBtn = (Button) deleteDialog.findViewById(R.id.tDDismissBtn); 
				cancelBtn.setText(R.string.cancel);	
				cancelBtn.setOnClickListener(this);
				Button deleteBtn = (Button) deleteDialog.findViewById(R.id.tDConfirmBtn); 
				deleteBtn.setText(R.string.confirm);
				deleteBtn.setOnClickListener(this);		
				deleteDialog.show();
			}
			break;
		}
		return false;
	}
	
	/**
	 * Removes a meet from the host's cloud lists, updates the meet's cloud record for statuses 0
	 * and 1, deletes local messages, may notify members, and finally deletes the meet locally. The
	 * status passed in is the one captured when the row was swiped.
	 */
	class DeleteEventRecord extends AsyncTask<Integer, Void, Integer>	{
		@Override
		protected Integer doInBackground(Integer... params) {
			
			String updateUserResult = "init", updateMeetResult = "init";
			int result;
			int eventStatus = params[0];
			ArrayList<Integer> memberIDList = new ArrayList<Integer>();
			
			try {
				JSONObject userResultObj = LoginModel.loadMemberCloudData(hostID);
				JSONArray userData = (JSONArray) userResultObj.get("datas");
				JSONObject userItem = userData.getJSONObject(0);
				
				// hostObj carries only _id and the fields that change, and each list field is
				// rewritten only when it actually contains selectedID.
				JSONObject hostObj = new JSONObject();
				hostObj.put("_id", hostID);			
				if (!userItem.isNull("CheckMeetList")&&!userItem.getString("CheckMeetList").equals("")){
					String newCheckMeetList = userItem.getString("CheckMeetList");
					if(MFormat.getOriginIntegerList(newCheckMeetList).contains(selectedID))
						hostObj.put("CheckMeetList", MFormat.removeIDFromString(newCheckMeetList, selectedID));
				}

				if(!userItem.isNull("MeetList")&&!userItem.getString("MeetList").equals("")){
					String newMeetList = userItem.getString("MeetList");
					if(MFormat.getOriginIntegerList(newMeetList).contains(selectedID)){
						hostObj.put("MeetList", MFormat.removeIDFromString(newMeetList, selectedID));
						// If the deleted meet is the host's current meet, the three current-meet
						// fields are blanked as well.
						if(userItem.getString("CurrentMeet").equals(String.valueOf(selectedID))){
							hostObj.put("CurrentMeet", "");
							hostObj.put("CurrentProcess", "");
							hostObj.put("CurrentInitDistance", "");
						}
					}
				}
		
				if (!userItem.isNull("HistoryMeetList")&&!userItem.getString("HistoryMeetList").equals("")){
					String newHistoryMeetList = userItem.getString("HistoryMeetList");
					if(MFormat.getOriginIntegerList(newHistoryMeetList).contains(selectedID))
						hostObj.put("HistoryMeetList", MFormat.removeIDFromString(newHistoryMeetList, selectedID));
				}
				// The user record is sent whatever the meet's status, and before the meet record
				// is touched.
				updateUserResult = LoginModel.updateUserCloudData(hostObj);
				
				// Only statuses 0 and 1 update the cloud meet; for any other status memberIDList
				// stays empty, so no push is sent later.
				if (eventStatus >= 0 && eventStatus < 2){
					JSONObject meetResultObj = LoginModel.searchMeet(selectedID);
					JSONObject meetItem = ((JSONArray) meetResultObj.get("datas")).getJSONObject(0);			
					JSONObject meetObj;
					ArrayList<Integer> memberStatus;
					
					memberIDList = new ArrayList<Integer>();
					meetObj = new JSONObject();
					meetObj.put("_id", selectedID);
					if(!meetItem.isNull("MemberList") || !meetItem.getString("MemberList").equals("")){ 
						memberIDList = MFormat.StringConvertToIntegerList(meetItem.getString("MemberList"));
					}
					
					// A non-organizer lowers their own entry in MemberStatus by 100, matched by
					// index to MemberList; e.g. MemberList [4,9], MemberStatus [101,102] and host
					// 9 give [101,2].
					if (hostID != mtMeetDao.findMeet(selectedID).getOrganizer()){
						if (!meetItem.isNull("MemberStatus") || !meetItem.getString("MemberStatus").equals("null")){ 
							memberStatus = MFormat.getOriginIntegerList(meetItem.getString("MemberStatus"));
							int memberSize = memberIDList.size();
							// change the host's own member status
	
							for (int i = 0; i < memberSize; i++){
								if (memberIDList.get(i) == hostID){
									int status = memberStatus.get(i);
									memberStatus.set(i, status - 100);
								}
							}
							String newMemberStatus = MFormat.integerListConvertToString(memberStatus);
							meetObj.put("MemberStatus", newMemberStatus);
						}
					} else {
						// The organizer adds pending members to the notify list and sets Status 3,
						// which the adapter displays as canceled.
						if (!meetItem.isNull("PendingList") && !meetItem.getString("PendingList").equals("")){
							memberIDList.addAll(MFormat.getOriginIntegerList(meetItem.getString("PendingList"))); 
						}
						
						meetObj.put("Status", 3);
					}
					updateMeetResult = LoginModel.updateCloudMeet(meetObj);
				}
			} catch (Exception e) {
				// Any exception, not only network failure, is reported as "networkerror" so the
				// local delete is skipped.
				e.printStackTrace();
				updateUserResult = "networkerror";
			}
	
			// -666666666 marks a network failure and 777777777 a rejected push request;
			// onPostExecute removes the meet locally only for other results.
			if (updateUserResult.equals("networkerror") || updateMeetResult.equals("networkerror")){
				result = -666666666;
			} else {
				result = 1;
				
				// Local messages are deleted on this background thread, and before any push is
				// attempted.
				MTMessageDao mtMessageDao = new MTMessageDao(getActivity().getApplicationContext());
				mtMessageDao.deleteMessageByMeet(selectedID);	
				
				// as meeting host, we need send push to members - comfirm and accepted
				if(hostID == mtMeetDao.findMeet(selectedID).getOrganizer()){
					// The push text is the host's nickname, then the localized "who canceled"
					// string, then the meet topic; recipients are the member list minus the host.
					String cancelPushResult = "init";
					Collection<String> allAlias;
					StringBuffer cm = new StringBuffer();
					cm.append(mtUserDao.findUserData(hostID).getNickName());
					cm.append(getActivity().getApplicationContext().getString(R.string.who_canceled));
					cm.append(mtMeetDao.findMeet(selectedID).getTopic());
					
					//send push message
					ArrayList<Integer> messageList = new ArrayList<Integer>();
					messageList.addAll(memberIDList);
					MFormat.removeIDFromIntegerList(messageList, hostID);
					// Push results other than "networkerror" and "JPushAPIRequestException" leave
					// the result at 1.
					if (messageList.size()>0){
						allAlias = MFormat.convertIntegerToStringArray(messageList);
						cancelPushResult = 
								sendPush(JPushUtil.getAppKey(getActivity().getApplicationContext()),
								JPushUtil.getMasterSecret(getActivity().getApplicationContext()),
								allAlias, cm.toString(), String.valueOf(selectedID), String.valueOf(hostID));
					
						if (cancelPushResult.equals("networkerror")){
							result = -666666666;
						} else if (cancelPushResult.equals("JPushAPIRequestException")){
							result = 777777777;
						}
					}	
				}
			} 		
			return result;
		}
	
		/**
		 * The local delete happens on the UI thread and is followed by a full adapter rebuild.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			// remove the event locally only when there was no network or push error
			if(result != -666666666 && result != 777777777){
				deleteEvent(selectedID);
				System.out.println("用户eventfragment删除活动纪录成功");
			} else {
				System.out.println("用户eventfragment删除活动纪录时 NETERRORNO or APIERRORNO");
			}	
		}
	}
	
	/**
	 * Deletes the meet from both local tables, then refreshAdapter re-queries so the row and its
	 * ID entries disappear together.
	 */
	private void deleteEvent(int selectedEventID){
		mtMeetDao.deleteMeet(selectedEventID);
		mtMeetDao.deleteDynamicMeet(selectedEventID);
		refreshAdapter();
	}
	
	/**
	 * Handles the two delete-dialog buttons; both dismiss the dialog, and only the confirm button
	 * starts DeleteEventRecord.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.tDDismissBtn:
			deleteDialog.dismiss();
			break;
		case R.id.tDConfirmBtn:
			deleteDialog.dismiss();
			DeleteEventRecord dTask = new DeleteEventRecord();
			dTask.execute(selectedEventStatus);
			
			// unanswered invitation: also clear its local messages
			if (selectedEventStatus == 98){
				mtHandler.post(deleteMessageRunnable);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Uses a two-hour grace period (7,200,000 ms): with an end time T, a check at T plus one hour
	 * is not ended and at T plus three hours is; with no start or end time it is never ended.
	 */
	private boolean IsEventEnded(MTMeet mtMeet){
		boolean isEnded = false;		
		long startTime = eventStartTime(mtMeet);
		long endTime = eventEndTime(mtMeet);
			
		if(endTime != 0 && endTime + 7200000L < System.currentTimeMillis()){
			isEnded = true;
		} else if (endTime == 0 && startTime != 0 && startTime + 7200000L < System.currentTimeMillis()){
			isEnded = true;
		}
		return isEnded;
	}
	
	/**
	 * A null or "null" time becomes 0, which every caller treats as "not set".
	 */
	private long eventStartTime(MTMeet mtMeet){
		long startTime = 0;

		if(mtMeet.getStartTime() != null && !mtMeet.getStartTime().equals("null")){
			startTime = Long.parseLong(mtMeet.getStartTime()); 
		}
		return startTime;
	}
	
	private long eventEndTime(MTMeet mtMeet){
		long endTime = 0;
		
		if(mtMeet.getEndTime() != null && !mtMeet.getEndTime().equals("null")){
			endTime = Long.parseLong(mtMeet.getEndTime()); 
		} 
		return endTime;
	}
	
	/**
	 * Same ended rule as IsEventEnded, applied to a cloud JSON record; a missing key makes
	 * getString throw JSONException and a non-numeric time makes parseLong throw
	 * NumberFormatException.
	 */
	private boolean IsMeetEnded(JSONObject meetItem) throws NumberFormatException, JSONException{
		boolean isEnded = false;
		long startTime = 0, endTime = 0;
		
		if(meetItem.getString("StartTime") != null && !meetItem.getString("StartTime").equals("null")){
			startTime = Long.parseLong(meetItem.getString("StartTime")); 
		} 
		
		if(meetItem.getString("EndTime") != null && !meetItem.getString("EndTime").equals("null")){
			endTime = Long.parseLong(meetItem.getString("EndTime")); 
		} 	
			
		if(endTime != 0 && endTime + 7200000L < System.currentTimeMillis()){
			isEnded = true;
		} else if (endTime == 0 && startTime != 0 && startTime + 7200000L < System.currentTimeMillis()){
			isEnded = true;
		}
		return isEnded;
	}
	
	/**
	 * Appends without clearing; refreshAdapter clears the three lists before calling this, and
	 * mMapImageList is rebuilt here in mtMeetData order.
	 */
	private void setExistingMeetIDs(){
		int dataSize = mtMeetData.size();
		for(int i = 0; i < dataSize ; i++){
			if (mtMeetData.get(i).getStatus() == 98){
				loadedCheckMeetID.add(mtMeetData.get(i).getMeetId());
			} else {
				loadedMeetID.add(mtMeetData.get(i).getMeetId());
			}
		}
		getMapImageList();
	}
	
	private void getMapImageList(){
		for (MTMeet mtMeet : mtMeetData){
			mMapImageList.add(String.valueOf(mtMeet.getMeetId()));
		}
	}
	
	/**
	 * Fills allSqliteUserIDs from every user row in the local database so callers can skip members
	 * already stored.
	 */
	private void getAllSqliteUserIDs(){
		List<MTUser> allUsers;
		allUsers = new ArrayList<MTUser>();
		allUsers = mtUserDao.findAll();
		for(MTUser allUser : allUsers){
			allSqliteUserIDs.add(allUser.getUserId());
		}
	}
	
	/**
	 * Renders rows straight from the lists it was given, read by position; swapMeets replaces all
	 * three references and notifies the list to redraw.
	 */
	public class EventAdapter extends BaseAdapter {
		private List<MTMeet> mtMeetData, mtMeetDynamicData;
		/**
		 * The inflater is taken from the fragment's context when the adapter is constructed, so
		 * the fragment must be attached at that point.
		 */
		private LayoutInflater mInflater = LayoutInflater.from(
				MyEventFragment.this.getContext());
		private List<String> mMapPathList = null;
		private Context context;
		private float deviceDensity;
		
		public EventAdapter(List<MTMeet> mtMeetData, List<MTMeet> mtMeetDynamicData, List<String> mMapImagePath) {
	        this.mtMeetData = mtMeetData;
	        this.mtMeetDynamicData = mtMeetDynamicData;
	        this.mMapPathList = mMapImagePath;
	        deviceDensity = getActivity().getApplicationContext().getResources().getDisplayMetrics().density;
	    }
		
		public void swapMeets(List<MTMeet> mtMeetData, List<MTMeet> mtMeetDynamicData, List<String> mMapImagePath) {
	        this.mtMeetData = mtMeetData;
	        this.mtMeetDynamicData = mtMeetDynamicData;
	        this.mMapPathList = mMapImagePath;
	        notifyDataSetChanged();
	    }
		
		@Override
		public int getCount() {
			return mtMeetData.size();
		}

		@Override
		public Object getItem(int position) {
			return mtMeetData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row IDs are plain positions, not meet IDs.
			return position;
		}

		/**
		 * Caches the row's child views in the view tag so recycled rows skip the findViewById
		 * lookups.
		 */
		public final class ViewHolder {
			public TextView createdTime;
			public TextView eventTopic;
			public TextView eventAddress;
			public TextView eventTime;
			public TextView eStatus;
			public TextView eventMembers;	
			public ImageView topicImage;
			public ImageView clock;
			public ImageView mapSnapshot;
		}

		/**
		 * Fills one row from mtMeetData and mtMeetDynamicData at the same position: topic,
		 * creation date, place, member counts, map image, flag icon, time range and a status
		 * label.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;

			// no recycled view yet, inflate a new one
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.event_item, null);
				holder = new ViewHolder();

				holder.createdTime = (TextView) convertView.findViewById(R.id.createdTime);
				holder.eventTopic = (TextView) convertView.findViewById(R.id.eventTopic);
				holder.eventAddress = (TextView) convertView.findViewById(R.id.eventAddress); 
				holder.eventTime = (TextView) convertView.findViewById(R.id.eventTime); 
				holder.eStatus = (TextView) convertView.findViewById(R.id.eStatus);
				holder.eventMembers = (TextView) convertView.findViewById(R.id.eventMembers);
				
				holder.topicImage = (ImageView) convertView.findViewById(R.id.topicImage);
				holder.clock = (ImageView) convertView.findViewById(R.id.clock);
				holder.mapSnapshot = (ImageView) convertView.findViewById(R.id.mapSnapshot);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// context is refreshed on every call and later read by getBitmapFromPath on background
			// threads.
			context = parent.getContext();
	
			// A null or empty topic falls back to the localized "new event" text.
			String topic = mtMeetData.get(position).getTopic();
			if(topic == null || topic.equals("")){
				topic = getActivity().getApplicationContext().getString(R.string.new_event);
			}
			holder.eventTopic.setText(topic);
			
			// A missing or unparsable release time falls back to now, and isSameMDate formats it
			// relative to today's date.
			long mTime = System.currentTimeMillis();
			try {
				if(mtMeetData.get(position).getReleaseTime() != null)
					mTime = MDate.gdformatter.parse(mtMeetData.get(position).getReleaseTime()).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			String cTime = MDate.getMStringDate(mTime);
			String cuTime = MDate.getMStringDate(System.currentTimeMillis());
			
			holder.createdTime.setText(MDate.isSameMDate(context, cuTime, cTime));
			holder.eventAddress.setText(mtMeetData.get(position).getPlace());
			
			// Confirmed count comes from the dynamic MemberList, the total adds the PendingList;
			// e.g. three members and two pending show "3 / 5" between the localized prefix and
			// unit.
			int memberQty = 0;
			if(mtMeetDynamicData.get(position).getMemberList() != null && !mtMeetDynamicData.get(position).getMemberList().equals("null")){
				memberQty = MFormat.StringConvertToIntegerList(mtMeetDynamicData.get(position).getMemberList()).size();
			}
			
			int totalQty = memberQty;
			if(mtMeetData.get(position).getPendingList() != null && !mtMeetData.get(position).getPendingList().equals("null"))
				totalQty = totalQty + MFormat.StringConvertToIntegerList(mtMeetData.get(position).getPendingList()).size();
			
			StringBuffer count = new StringBuffer();
			count.append(context.getApplicationContext().getString(R.string.confirmed_members_));
			count.append(String.valueOf(memberQty));
			count.append(" / ");
			count.append(totalQty);
			count.append(context.getApplicationContext().getString(R.string.person_unit));
			holder.eventMembers.setText(count.toString());
			
			// The meet ID string is both the image name and the cache key.
			String mapPath = String.valueOf(mtMeetData.get(position).getMeetId());
			
			// A new load starts only when no load for this path is already bound to the view; the
			// grey LoadedDrawable placeholder carries the task so later calls for a recycled row
			// can find and cancel it.
			if (cancelPotentialLoad(mapPath, holder.mapSnapshot)) {
				final AsyncLoadImageTask task = new AsyncLoadImageTask(holder.mapSnapshot);
				final LoadedDrawable loadedDrawable = new LoadedDrawable(task);
				holder.mapSnapshot.setImageDrawable(loadedDrawable);
				task.path = mapPath;// 列表在后台加载时可能已被刷新
				task.execute(position);
			}
			
			// Only "Y" shows the flag icon, shifted down by 16 dp scaled by screen density;
			// anything else shows the clock.
			if("Y".equals(mtMeetData.get(position).getImportant())){
				holder.clock.setPadding(0, Math.round(16*deviceDensity), 0, 0);
				holder.clock.setImageResource(R.drawable.ima_flag);
			} else {
				holder.clock.setImageResource(R.drawable.clock);
			}
			
			long s = eventStartTime(mtMeetData.get(position));
			long e = eventEndTime(mtMeetData.get(position));
			// Close time, like start and end, is 0 when absent or "null".
			long c = 0;
			if(mtMeetData.get(position).getCloseTime() != null && !mtMeetData.get(position).getCloseTime().equals("null")){
				c = Long.parseLong(mtMeetData.get(position).getCloseTime()); 
			} 
			
			String sTime = MDate.getStringDate(s);
			String eTime = MDate.getStringDate(e);
			// No times show "not set"; an end time shows "start - end" with isSameDate formatting
			// the end part; a start time alone shows just the start.
			if (s == 0 && e == 0){
				holder.eventTime.setText(getActivity().getApplicationContext().getString(R.string.not_set_time));
				
			} else if (e != 0) {
				StringBuffer et = new StringBuffer();
				et.append(sTime);
				et.append(" - ");
				et.append(MDate.isSameDate(sTime, eTime));
				
				holder.eventTime.setText(et.toString());
			} else {
				holder.eventTime.setText(sTime);
			}

			// Unlike IsEventEnded, an end time counts as ended as soon as it passes, while
			// start-only meets keep the two-hour grace; status 2 always counts as ended and status
			// 1 always as started.
			boolean eventIsEnded = false, eventIsStarted = false;
			
			if(e != 0 && e < System.currentTimeMillis()|| mtMeetData.get(position).getStatus() == 2){
				eventIsEnded = true;
			} else if (e == 0 && s != 0 && s + 7200000L < System.currentTimeMillis() || mtMeetData.get(position).getStatus() == 2){
				eventIsEnded = true;
			}
			
			if ((s != 0 && s < System.currentTimeMillis() && e != 0 && e > System.currentTimeMillis()) || mtMeetData.get(position).getStatus() == 1){
				eventIsStarted = true;
			} else if ((s != 0 && s < System.currentTimeMillis() && e == 0) || mtMeetData.get(position).getStatus() == 1) {
				eventIsStarted = true;
			}

			// Status 98 shows "did not accept" once its close time or end has passed, otherwise
			// "wait for accept"; status 3 shows canceled; any other status shows ended, started,
			// time not set or waiting.
			if (mtMeetData.get(position).getStatus() == 98) {
				if ((c > 0 && c < System.currentTimeMillis()) || eventIsEnded) {
					holder.eStatus.setText(R.string.did_not_accept);
					holder.topicImage.setImageResource(R.drawable.topic_g);
				} else {
					holder.eStatus.setText(R.string.wait_for_accept);
					holder.topicImage.setImageResource(R.drawable.topic);
				}
			} else if (mtMeetData.get(position).getStatus() == 3){
				holder.eStatus.setText(R.string.canceled);
				holder.topicImage.setImageResource(R.drawable.topic_g);
			}else {
				if (eventIsEnded){
					holder.eStatus.setText(R.string.event_ended);
					holder.topicImage.setImageResource(R.drawable.topic_g);
				} else {
					holder.topicImage.setImageResource(R.drawable.topic);
					if (eventIsStarted){
						holder.eStatus.setText(R.string.started);
					} else if (s == 0 && e == 0) {
						holder.eStatus.setText(R.string.time_not_set);
						
					} else {
						holder.eStatus.setText(R.string.wait_to_start);
					}
					
				}
			}
			return convertView;
		}
		
		/**
		 * Loads one row's map image off the UI thread and holds the ImageView weakly, so a long
		 * load does not keep a discarded row alive.
		 */
		private class AsyncLoadImageTask extends AsyncTask<Integer, Void, Bitmap> {
			private String path = null;
			private final WeakReference<ImageView> imageViewReference;
			
			public AsyncLoadImageTask(ImageView imageview) {
				this.imageViewReference = new WeakReference<ImageView>(imageview);
			}

			@Override
			protected Bitmap doInBackground(Integer... params) {
				// Checks the static cache first, then the DB bitmap utility, and stores the result
				// under the path even when it is null.
				Bitmap bitmap = getBitmapFromPath(path);
				listviewBitmapCaches.put(path, bitmap);
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// A cancelled task delivers null, so the fallback image is shown if it is still
				// bound to the view.
				if (isCancelled()) bitmap = null;
				if (imageViewReference != null) {
					ImageView imageview = imageViewReference.get();	
					// If a row is recycled from meet 4 to meet 9 while meet 4's task is running,
					// the view's placeholder now points to meet 9's task, so meet 4's result is
					// dropped.
					final AsyncLoadImageTask loadImageTask = getAsyncLoadImageTask(imageview);
					// Change bitmap only if this process is still associated
					if (this == loadImageTask) {												
						if (bitmap != null) {	 
							imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
							imageview.setImageBitmap(bitmap);
						} else {
							// With no bitmap the row shows the default map icon, centered and
							// unscaled, on a light grey background.
							imageview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							imageview.setImageResource(R.drawable.default_map_s);
							imageview.setBackgroundColor(Color.rgb(238, 238, 238));
						}
					}
				}
				super.onPostExecute(bitmap);
			}
		}

		/**
		 * Grey placeholder that also links an ImageView to its running load task, held weakly so
		 * the drawable does not keep the task alive.
		 */
		private class LoadedDrawable extends ColorDrawable {
		     private final WeakReference<AsyncLoadImageTask> loadImageTaskReference;

		     public LoadedDrawable(AsyncLoadImageTask loadImageTask) {
		    	 super(Color.rgb(238, 238, 238));
		         loadImageTaskReference = new WeakReference<AsyncLoadImageTask>(loadImageTask);
		     }

		     public AsyncLoadImageTask getLoadImageTask() {
		         return loadImageTaskReference.get();
		     }
		 }
		
		/**
		 * Returns the cached bitmap for the path if any, otherwise decodes it through
		 * DBBitmapUtility using the last context seen by getView.
		 */
		private Bitmap getBitmapFromPath(String path) {
			Bitmap mapSnapshot = listviewBitmapCaches.get(path);
			if(mapSnapshot == null){
				mapSnapshot = DBBitmapUtility.getEventImageDisplayBitmap(context, path);
			}
			return mapSnapshot;
		}
		
		/**
		 * Returns false only when the view's current task is already loading this same path; a
		 * task for another path, or one with a null path, is cancelled and true is returned.
		 */
		private boolean cancelPotentialLoad(String path, ImageView imageview) {
			final AsyncLoadImageTask loadImageTask = getAsyncLoadImageTask(imageview);
			if (loadImageTask != null) {
                final String bitmapPath = loadImageTask.path;
                if (bitmapPath == null || !bitmapPath.equals(path)) {
                   loadImageTask.cancel(true);
                } else {// The same path is already being loaded.
                	return false;
                }	
            }
			return true;
		}
		
		/**
		 * Returns the task bound through a LoadedDrawable, or null when the view is null or shows
		 * anything else, such as a finished bitmap.
		 */
		private AsyncLoadImageTask getAsyncLoadImageTask(ImageView imageview) {
			if (imageview != null) {
				final Drawable drawable = imageview.getDrawable();
				if (drawable instanceof LoadedDrawable) {
					final LoadedDrawable loadedDrawable = (LoadedDrawable)drawable;
					return loadedDrawable.getLoadImageTask();
				}	
           }
			return null;
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// scrollstate = 0; stoped scrolling
		// scrollstate = 1; is scrolling
		// scrollstate = 2; flyoff after scrolling
		
	}

	/**
	 * Frees cached bitmaps outside the visible window; e.g. first 5, visible 4, total 20 recycles
	 * keys at indices 0 to 2 through the first call and 9 to 15 through the second.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if(firstVisibleItem >= 2)	recycleBitmapCaches(0, firstVisibleItem); 
		if(firstVisibleItem + visibleItemCount - 2<= totalItemCount) recycleBitmapCaches(firstVisibleItem + visibleItemCount, totalItemCount - 2);
	}
	
	/**
	 * Loops del from fromPosition + 2 up to but not including toPosition, using del - 2 as the
	 * index into mMapImageList; recycled bitmaps are also removed from the cache, so later rows
	 * reload them.
	 */
	private  void recycleBitmapCaches(int fromPosition, int toPosition){
		for (int del = fromPosition + 2 ; del < toPosition; del++){
			Bitmap delBitmap = listviewBitmapCaches.get(mMapImageList.get(del - 2));
			if (delBitmap != null){
				listviewBitmapCaches.remove(mMapImageList.get(del - 2));
				delBitmap.recycle();
			}
		}
	}
	
	/**
	 * Refreshes from the database on each return to the fragment, but only once the adapter exists
	 * and shouldRefreshView is false.
	 */
	@Override
	public void onResume() {
	 	super.onResume();
	 	if(!shouldRefreshView && eventAdapter != null) refreshAdapter();
	}
	
	 @Override
	 public void onPause() {
	  super.onPause();
	 }
	 
	/**
	 * Cleanup is posted 500 ms later through the handler instead of being done inline.
	 */
	@Override
	public void onDestroy() {
		mtHandler.postDelayed(clearRunnable, 500);
		super.onDestroy();
	}
	
    /**
     * Runs on the main thread; scans every message returned by findAllMessage("0") and deletes
     * those whose meet ID string equals selectedID.
     */
    private final Runnable deleteMessageRunnable = new Runnable() {
		@Override
		public void run() {
			MTMessageDao mtMessageDao = new MTMessageDao(getActivity());
			List<MTMessage> allMessages = new ArrayList<MTMessage>();
			allMessages = mtMessageDao.findAllMessage("0");
			for (MTMessage mtMessage : allMessages)	{
				if  (mtMessage.getMeetId().equals(String.valueOf(selectedID)))
					mtMessageDao.deleteMessageDB(mtMessage.getMessageId());
			}
		}
	};
			
    /**
     * Releases the list views and dialog, then drops every pending callback and message on the
     * handler, including any queued message cleanup.
     */
    private final Runnable clearRunnable =new Runnable() {
		@Override
		public void run() {
			clearMemory();
			mtHandler.removeCallbacksAndMessages(null);
		}
	};
	
	/**
	 * Helper that releases both list views and dismisses the delete dialog through MUtils.
	 */
	private void clearMemory(){
		MUtils.clearSwipeLV(eventLV);
		MUtils.clearPullLV(mPullRefreshListView);
		MUtils.dismissDialog(deleteDialog);
	}
    
	/**
	 * Static with a weak reference so queued messages cannot keep a destroyed fragment in memory.
	 */
	private static class MeeterHandler extends Handler {
	    private final WeakReference<MyEventFragment> mActivity; 
	    public MeeterHandler(MyEventFragment activity) {
	    	mActivity = new WeakReference<MyEventFragment>(activity);
	    }
	    
	    @Override
	    public void handleMessage(Message msg) { 
	    	MyEventFragment activity = mActivity.get(); 
	    }
	}
	 
	/**
	 * Always re-queries in default descending order, even when the first load used start-time
	 * order, then rebuilds the ID and image lists before swapping them into the adapter.
	 */
	private void refreshAdapter(){
		mtMeetData = mtMeetDao.findAllDesMeets();
		mtMeetDynamicData = mtMeetDao.findAllMeetsDynamicDescData();
		loadedCheckMeetID.clear();
		loadedMeetID.clear();
		mMapImageList.clear();
		setExistingMeetIDs();
		refreshFinalAdapter();
	}
	
	/**
	 * Does nothing when the list has never been set up, as in the beginner case.
	 */
	private void refreshFinalAdapter(){
		// the adapter only exists once the list view has been set up
		if(eventAdapter != null)
			eventAdapter.swapMeets(mtMeetData, mtMeetDynamicData, mMapImageList);
	}
	
	/**
	 * Sends one notification to the given aliases; returns "success", "networkerror" on a
	 * connection failure, or "JPushAPIRequestException" when the request is rejected, which
	 * DeleteEventRecord maps to its own result codes.
	 */
	public static String sendPush(String appKey, String masterSecret, Collection<String> alias,String pushMessage,String eventID, String senderID) {
		JPushClient jpushClient = new JPushClient(masterSecret, appKey,5);
		PushPayload payload = buildPushObject_android_and_ios(alias,pushMessage,eventID,senderID);
		String pushResult = "JPushAPIRequestException";

		try {
			jpushClient.sendPush(payload);
			pushResult = "success";

		} catch (APIConnectionException e) {
			System.out.println("MyEventFragment sendMeetReleasePush Connection error. Should retry later. " + e);
			pushResult = "networkerror";

		} catch (APIRequestException e) {
			// result stays "JPushAPIRequestException"
		}
		return pushResult;
	}

	// 创建推送内容
	public static PushPayload buildPushObject_android_and_ios(
			Collection<String> memberAlias, String message, String eventID, String senderID) {
		// Targets Android and iOS devices registered under the member-ID aliases, with APNs set to
		// production; both platforms carry the same type, subtype, meet, sender and time extras,
		// and iOS also raises the badge by one.
		return PushPayload.newBuilder()
				.setPlatform(Platform.android_ios())
				.setAudience(Audience.alias(memberAlias))
				.setOptions(Options.newBuilder().setApnsProduction(true).build())
				.setNotification(Notification.newBuilder()
						.setAlert(message)
						.addPlatformNotification(AndroidNotification.newBuilder() // 发送数据包
														.addExtra("NotificationType", "1") // 消息分类
														.addExtra("NotificationSubType", "106") // 具体消息子类
														.addExtra("MeetID", String.valueOf(eventID))
														.addExtra("SenderID", String.valueOf(senderID))
														.addExtra("Time",String.valueOf(System.currentTimeMillis()))
														.build())
						.addPlatformNotification(IosNotification.newBuilder()
														.incrBadge(1) // badge + 1
														.addExtra("NotificationType","1")
														.addExtra("NotificationSubType","106")
														.addExtra("MeetID",String.valueOf(eventID))
														.addExtra("Time", String.valueOf(System.currentTimeMillis()))
														.addExtra("SenderID",String.valueOf(senderID))
														.build())
						.build())
				.build();
	}
}
