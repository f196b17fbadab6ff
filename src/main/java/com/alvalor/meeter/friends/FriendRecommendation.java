/*
 * Screen listing suggested friends: contacts stored locally with status 1 or 3, shown through
 * Contacts_Adapter. If there are none, a beginner view is shown in place of the list. Two seconds
 * after creation, a task reads the host's cloud CheckFriendList, fetches users not yet in the
 * local database, saves them with status 3 and appends them to the shown list. Pausing or
 * destroying posts a delayed cleanup that a quick resume cancels.
 */
package com.alvalor.meeter.friends;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MTUser;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.util.LoginModel;
import com.alvalor.meeter.util.MFormat;
import com.alvalor.meeter.util.MUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendRecommendation extends Activity implements AdapterView.OnItemClickListener,View.OnClickListener{
	private ListView recommendationLV;
	private Contacts_Adapter cAdapter;
	private List<MTUser> recommendationUsers;
	private MTUserDao mtUserDao;
	
	/**
	 * The handler keeps the activity only through a weak reference; the activity uses it mainly to
	 * post delayed runnables.
	 */
	private final MeeterHandler mtHandler = new MeeterHandler(FriendRecommendation.this);
	private static class MeeterHandler extends Handler{
		private final WeakReference<FriendRecommendation> mActivity;
		public MeeterHandler(FriendRecommendation activity){
			mActivity = new WeakReference<FriendRecommendation>(activity);
		}
		@Override
		public void handleMessage(Message msg){
			FriendRecommendation recommendation = mActivity.get();
		}
	}
	/**
	 * Posted once from onCreate; if the cleanup runs first, removeCallbacksAndMessages drops it
	 * and no cloud fetch happens.
	 */
	private final Runnable dynamicDataRunnable = new Runnable(){
		@Override
		public void run() {
			LoadRecommendationTask lTask = new LoadRecommendationTask();
			lTask.execute();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommendation_view);
		
        recommendationLV = (ListView) findViewById(R.id.recommendationLV);
        mtUserDao = new MTUserDao(getApplicationContext());
        recommendationUsers = new ArrayList<MTUser>();
        // Status 1 users come first, then status 3; the adapter shares this same list object.
        recommendationUsers = mtUserDao.findUsersByStatus(1);
        recommendationUsers.addAll(mtUserDao.findUsersByStatus(3));
        mtHandler.postDelayed(dynamicDataRunnable, 2000);
        initView();
        initActionBar();
	}
	/**
	 * Runs from onCreate and again on every resume, so each resume with a non-empty list builds a
	 * new adapter.
	 */
	private void initView(){
		 if(recommendationUsers.size() >0){
			 cAdapter = new Contacts_Adapter(getApplicationContext(),recommendationUsers);
			 recommendationLV.setAdapter(cAdapter);
			 recommendationLV.setOnItemClickListener(this);
		 }else{
			 setBeginnerView();
		 }
	}
	private void setBeginnerView(){
		RelativeLayout beginnerRL = (RelativeLayout) findViewById(R.id.beginnerView);
		beginnerRL.setVisibility(View.VISIBLE);
		recommendationLV.setVisibility(View.GONE);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent dIntent = new Intent(FriendRecommendation.this,MemberDetails.class);
		// The position indexes recommendationUsers directly, which matches because the adapter
		// holds the same list.
		dIntent.putExtra("memberId", recommendationUsers.get(position).getUserId());
		startActivity(dIntent);
	}
	public void initActionBar(){
    	getActionBar().setDisplayShowHomeEnabled(false);
    	getActionBar().setDisplayShowTitleEnabled(false);
    	getActionBar().setDisplayShowCustomEnabled(true);
    	LayoutInflater mInflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);     	
    	View mTitleView = mInflater.inflate(R.layout.custom_imenu, null);
    	getActionBar().setCustomView(mTitleView,new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT));
    	ImageButton backBtn = (ImageButton)mTitleView.findViewById(R.id.backBtn);
    	backBtn.setOnClickListener(this);
    	TextView mainTitle = (TextView)mTitleView.findViewById(R.id.mainTitle);
    	mainTitle.setText(getApplicationContext().getString(R.string.friend_reco_pv));
    	ImageButton addnew = (ImageButton)mTitleView.findViewById(R.id.addnew);
    	addnew.setVisibility(View.GONE);
    }
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.backBtn){
    		finish();
    	}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Cancels a cleanup posted by a recent onPause, so returning within 500 ms keeps the list
		// views.
		mtHandler.removeCallbacks(clearRunnable);
		initView();
	}
	@Override
	protected void onDestroy() {
		// Delayed so a quick resume can cancel it; the runnable also clears every pending callback
		// on the handler.
		mtHandler.postDelayed(clearRunnable, 500);
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		mtHandler.postDelayed(clearRunnable, 500);
		super.onPause();
	}
	private final Runnable clearRunnable = new Runnable(){
		@Override
		public void run() {
			clearMemory();
			mtHandler.removeCallbacksAndMessages(null);
		}
	};
	private void clearMemory(){
		MUtils.clearLV(recommendationLV);
	}
	/**
	 * Adds users who sent the host friend requests and are not yet stored locally; result is 1
	 * when some were added, 0 when none, -666666666 on any exception.
	 */
	class LoadRecommendationTask extends AsyncTask<Void,Void, Integer>{
		private ArrayList<MTUser> newUsers = new ArrayList<MTUser>();
		@Override
		protected Integer doInBackground(Void... params) {
			int result = 0;
			try{
				// The host is the local user stored under id 0.
				int hostID = mtUserDao.searchDBForUserID(0);
				
				
				ArrayList<Integer> friendRequestList = new ArrayList<Integer>();
				ArrayList<Integer> existingList = new ArrayList<Integer>();
				ArrayList<MTUser> frUsers = new ArrayList<MTUser>();
				JSONObject hostResultObj = LoginModel.loadMemberCloudData(hostID);
				JSONArray hostData = (JSONArray) hostResultObj.get("datas");
				JSONObject hostItem = hostData.getJSONObject(0);
				// An empty string or the text "null" leaves the request list empty, so the result
				// stays 0.
				if(hostItem.getString("CheckFriendList") !=null && !hostItem.getString("CheckFriendList").equals("") && !hostItem.getString("CheckFriendList").equals("null") ){
					friendRequestList = MFormat.pStringConvertToIntegerList(hostItem.getString("CheckFriendList"));
				}
				// Ids already in the local database are excluded, so each request becomes a new
				// user only once.
				frUsers = (ArrayList<MTUser>) mtUserDao.findAll();
				for(MTUser mtUser:frUsers){
					existingList.add(mtUser.getUserId());
				}
				
				MFormat.removeDuplicate(friendRequestList);
				// removeAll drops every occurrence: requests [5, 7] with 7 stored locally leave
				// [5], so one cloud fetch follows.
				friendRequestList.removeAll(existingList);
				
				
				if(friendRequestList.size() > 0){
					int fSize = friendRequestList.size();
					for(int i =0; i< fSize;i++){
						// One cloud call per remaining id; any failure aborts the whole batch
						// before anything is saved.
						JSONArray userData = (JSONArray) LoginModel.loadMemberCloudData(friendRequestList.get(i)).get("datas");
						JSONObject userObj = userData.getJSONObject(0);
						
						// New users are built with status 3, so they show an enabled invite button
						// and a tap takes the accept path.
						newUsers.add(mtUserDao.prepareFriendCloudDataToDB(userObj, 3));
					}
					mtUserDao.saveMassUserDataToDB(newUsers);
					mtUserDao.saveMassDynamicUserDataToDB(newUsers);
					result = 1;
				}
			}catch(Exception e){
				e.printStackTrace();
				result = -666666666;
			}
			return result;
		}
		@Override
		protected void onPostExecute(Integer result) {
			// New users are appended to the list the adapter already holds, so swapData mainly
			// triggers a redraw.
			if(result == 1){
				recommendationUsers.addAll(newUsers);
				if(recommendationUsers.size() > 0){
					if(cAdapter != null){
						// When the screen started empty there is no adapter yet, so one is built
						// and the list replaces the beginner view.
						cAdapter.swapData(recommendationUsers);
					}else{
						cAdapter = new Contacts_Adapter(getApplicationContext(), recommendationUsers);
						recommendationLV.setAdapter(cAdapter);
						recommendationLV.setOnItemClickListener(FriendRecommendation.this);
						recommendationLV.setVisibility(View.VISIBLE);
						findViewById(R.id.beginnerView).setVisibility(View.GONE);
					}
				}else{
					setBeginnerView();
				}
			}else if(result == 0){
				System.out.println("下载新推荐的朋友信息--无新友推荐");
			}else{
				System.out.println("下载新推荐的朋友信息出现未知错误");
			}
		}
	}
}
