/*
 * Runs a splash screen that shows a launch image while it prepares the app and chooses the next
 * screen. Two AsyncTasks run side by side: BitmapWorkerTask decodes the image at screen size, and
 * LoginTask calls loadingCache. loadingCache resets GPS flags, starts push, sets the app language
 * and fills controlIntent with MainActivity, SignIn_Activity or Introduction, depending on network
 * access and the stored sign-in state. When the user is online and signed in, loadAllUserData
 * pulls meets and contacts from the cloud, saves them through the DAOs, fetches missing images and
 * registers push alias and tags via mHandler. onPostExecute starts controlIntent and finishes the
 * activity.
 */
package com.alvalor.meeter.launch;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.alvalor.meeter.MainActivity;
import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MCloudStorage;
import com.alvalor.meeter.data.MTMeet;
import com.alvalor.meeter.data.MTMeetDao;
import com.alvalor.meeter.data.MTUser;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.external.ToastUtil;
import com.alvalor.meeter.util.DBBitmapUtility;
import com.alvalor.meeter.util.Data;
import com.alvalor.meeter.util.JPushUtil;
import com.alvalor.meeter.util.LoginModel;
import com.alvalor.meeter.util.MFormat;
import com.alvalor.meeter.util.MUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launch Controller
 */
public class Launch_Controller extends Activity {

	/**
	 * Minimum time in milliseconds the splash stays up; if loading takes 900 ms, LoginTask sleeps
	 * the remaining 1600 ms.
	 */
	private final int SPLASH_DISPLAY_LENGHT = 2500;
	/**
	 * Returned by loadingCache when the network was available, whatever screen it chose.
	 */
	private static final int SUCCESS = 1;
	/**
	 * Returned when there was no network; onPostExecute treats it like any non-SUCCESS result and
	 * shows the network error toast.
	 */
	private static final int OFFLINE = 2;

	/**
	 * Written on LoginTask's background thread by loadingCache or its catch block, and read on the
	 * UI thread in onPostExecute.
	 */
	private Intent controlIntent;
	/**
	 * Taken from the cloud user record's "_id"; used as the push alias and to drop the user from
	 * the meet member list.
	 */
	private int signID;
	/**
	 * Replaced with the cloud profile in loadAllUserData; setJPushTag reads its profile fields for
	 * tags.
	 */
	private MTUser hostUser;
	
	private SharedPreferences mPref;
	/**
	 * Created in loadingCache and reused by both push callbacks, so those callbacks depend on
	 * loadingCache having run first.
	 */
	private SharedPreferences.Editor editor;
	
	/**
	 * Both DAOs are built in LoginTask before loadingCache runs, because loadAllUserData uses
	 * them.
	 */
	private MTUserDao mtUserDao;
	private MTMeetDao mtMeetDao;
	private ImageView launchImage;
	/**
	 * Assigned only once BitmapWorkerTask has a decoded bitmap and the view is still reachable;
	 * clearMemory releases it.
	 */
	private ImageView loadImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {		

	    super.onCreate(savedInstanceState);
	    
	    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	    
		setContentView(R.layout.launch_controller);
	    
		launchImage = (ImageView) findViewById(R.id.launchImage);
	    // The image decode and the login run as independent tasks, and nothing orders their
	    // completion.
	    BitmapWorkerTask task = new BitmapWorkerTask(launchImage);
		task.execute(R.drawable.launch_image);
		
		LoginTask lTask = new LoginTask();
		lTask.execute();
	}

	class LoginTask extends AsyncTask<Void, Void, Integer> {		

		@Override
		protected Integer doInBackground(Void... params) {

			// Stays 0 if loadingCache throws, which routes onPostExecute to the error branch.
			int result = 0;
			long startTime = System.currentTimeMillis();			

			try {
				mtUserDao = new MTUserDao(getApplicationContext());
				hostUser = new MTUser();
				mtMeetDao = new MTMeetDao(getApplicationContext());
				result = loadingCache();
			}
			catch (JSONException e1) {
				e1.printStackTrace();
				// On a JSON failure the result stays 0, so the user sees the network error toast
				// and lands on sign-in.
				controlIntent = new Intent(Launch_Controller.this, SignIn_Activity.class);
			}

			long loadingTime = System.currentTimeMillis() - startTime;
			
			// Pads the splash to the minimum length even when loading finishes fast; slower loads
			// are not shortened.
			if(loadingTime < SPLASH_DISPLAY_LENGHT) {
				try {
					Thread.sleep(SPLASH_DISPLAY_LENGHT - loadingTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer result){
			// Success fades in over a still screen; the other branch also covers the JSON-failure
			// case and fades the splash out.
			if (result == SUCCESS) {
				startActivity(controlIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.stay_still);
				finish();
			} else {
				ToastUtil.mtToast(getApplicationContext(),getString(R.string.network_error));
				startActivity(controlIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				finish();
			}
			
			System.gc();
		}
	}

	/**
	 * Prepares settings and push, then picks the next screen into controlIntent and returns
	 * SUCCESS or OFFLINE.
	 */
	private int loadingCache() throws JSONException {

		int i = SUCCESS;

		mPref = getSharedPreferences("MEETER", MODE_PRIVATE);
		editor = mPref.edit();
		// Both GPS check flags are reset to true on each launch.
		editor.putBoolean("checkGPS", true); 
		editor.putBoolean("checkVIPGPS", true);
		editor.commit();
		
		initJPushInterface();

		Data app = (Data) getApplication();

		Locale locale = Locale.getDefault();
		// Compares the first two characters of the locale's display language name with "zh" or
		// "中文"; a display language of "中文" gives zh_cn, and "English" gives en.
		if ("zh".regionMatches(0, locale.getDisplayLanguage(), 0, 2) || "中文".regionMatches(0, locale.getDisplayLanguage(), 0, 2)) {
			app.setLanguage("zh_cn");
		} else {
			app.setLanguage("en");
		}

		MCloudStorage.makeRootDirectory(this);

		controlIntent = new Intent();

		// Read before the network check but used only on the offline path.
		int spStatus = LoginModel.getSPStatus(getApplicationContext());

		if (LoginModel.isNetworkAvailable(getApplicationContext())) {

			JSONObject resultObj = new JSONObject();
			resultObj = LoginModel.getSharedPreference(getApplicationContext());

			// A null stored record sends the user to Introduction even though the network is up.
			if (resultObj != null) {

				if (resultObj.getInt("count") == 1) { // User has signed in.

					// The first entry of "datas" is taken as the signed-in user's record.
					JSONArray data = (JSONArray) resultObj.get("datas");
					JSONObject userItem = data.getJSONObject(0);
					loadAllUserData(userItem);
					// Must follow loadAllUserData, since the alias and tags read signID and
					// hostUser set there; JSON errors inside loadAllUserData are swallowed, so
					// MainActivity is still chosen.
					setAliasTags();
					
					controlIntent.setClass(this, MainActivity.class);						
				} else {
					controlIntent.setClass(this, SignIn_Activity.class);
				}					
			} 
			else { // get cloud data fail.
				controlIntent.setClass(this, Introduction.class);
			}
		} else { // without Internet.

			i = OFFLINE;

			// Offline routing by stored status: 1 opens MainActivity, 2 or 3 open sign-in, and any
			// other value opens Introduction.
			if (spStatus == 1) { // sign in
				controlIntent.setClass(this, MainActivity.class);
			}
			else if(spStatus == 3){
				controlIntent.setClass(this, SignIn_Activity.class);
			}
			else if(spStatus == 2){
				controlIntent.setClass(this, SignIn_Activity.class);
			}
			else{					
				controlIntent.setClass(this, Introduction.class);
			}
		}

		return i;
	}

	/**
	 * Initializes push, initializes again if push is reported stopped, then resumes it if it is
	 * still stopped.
	 */
	private void initJPushInterface(){
		JPushInterface.init(this);
		
		if (JPushInterface.isPushStopped(getApplicationContext())) {
			JPushInterface.init(this);
			System.out.println("JPushInterface.init了");
		}

		if (JPushInterface.isPushStopped(getApplicationContext())) {
			JPushInterface.resumePush(getApplicationContext());
			System.out.println("JPushInterface.resumePush了");
		}
	}
	
	/**
	 * Loads the user's meets, contacts and meet members from the cloud one request at a time,
	 * bulk-saves them, then downloads any event and profile images not already stored.
	 */
	private void loadAllUserData(JSONObject userItem){
		try {
			signID =  userItem.getInt("_id");
			hostUser = mtUserDao.prepareUserCloudDataToDB(userItem);
			mtUserDao.save(hostUser);
			mtUserDao.saveUserDynamicData(hostUser);
			
			//活跃的event列表inact状态
			ArrayList<Integer> totalMeetList = new ArrayList<Integer>();
			ArrayList<Integer> meetList  = new ArrayList<Integer>();	
			ArrayList<Integer> checkMeetList  = new ArrayList<Integer>();
			ArrayList<Integer> historyMeetList  = new ArrayList<Integer>();

			JSONObject meetResultObj;
			JSONArray meetData;
			JSONObject meetObj;

			List<MTMeet> mtMeets = new ArrayList<MTMeet>();

			// 要加载的全部ID列表
			List<Integer> allNeededMemberIDs = new ArrayList<Integer>();

			// 需要加载的会议成员
			ArrayList<Integer> membersInMeet  = new ArrayList<Integer>();		

			JSONObject userResultObj;
			JSONArray userData;
			JSONObject userObj;

			// 显式判断String是否为空
			if (!userItem.isNull("MeetList") && !userItem.getString("MeetList").equals("") && !userItem.getString("MeetList").equals("null")) {

				String userMeetList = userItem.getString("MeetList");
				meetList = MFormat.StringConvertToIntegerList(userMeetList);
				totalMeetList.addAll(meetList);
			}

			if (!userItem.isNull("CheckMeetList") && !userItem.getString("CheckMeetList").equals("") && !userItem.getString("CheckMeetList").equals("null")) {

				String userCheckMeetList = userItem.getString("CheckMeetList");
				checkMeetList = MFormat.StringConvertToIntegerList(userCheckMeetList);
				totalMeetList.addAll(checkMeetList);
			}

			//不足5个活动时补充最近的历史活动
			if (totalMeetList.size() < 5) {
				if (!userItem.isNull("HistoryMeetList") && !userItem.getString("HistoryMeetList").equals("") && !userItem.getString("HistoryMeetList").equals("null")) {

					String userHistoryMeetList = userItem.getString("HistoryMeetList");
					historyMeetList = MFormat.StringConvertToIntegerList(userHistoryMeetList);

					Collections.sort(historyMeetList, Collections.reverseOrder());
					if (historyMeetList.size() > 5) {

						for (int i = 0; i < 5; i++) {
							totalMeetList.add(historyMeetList.get(i));
						}
					}else {
						totalMeetList.addAll(historyMeetList);
					}
				}

			}

			// Removes duplicates before fetching, so a meet in both MeetList and CheckMeetList is
			// requested once; the descending sort fetches the highest IDs first.
			MFormat.removeDuplicate(totalMeetList);
			Collections.sort(totalMeetList, Collections.reverseOrder());

			if (totalMeetList.size() > 0) {

				int maxQty = totalMeetList.size();

				for (int i = 0; i < maxQty; i++) {

					meetResultObj = LoginModel.searchMeet(totalMeetList.get(i));
					meetData = (JSONArray) meetResultObj.get("datas");
					meetObj = meetData.getJSONObject(0);

					// Status choice: meets in CheckMeetList get 98, meets already stored locally
					// with status 100 keep 100, and all others take the cloud "Status".
					if (checkMeetList.contains(totalMeetList.get(i))) {
						mtMeets.add(mtMeetDao.prepareMeetDataToDB(meetObj, 98));
					} else if (mtMeetDao.findMeet(totalMeetList.get(i)) != null && mtMeetDao.findMeet(totalMeetList.get(i)).getStatus() == 100) {
						mtMeets.add(mtMeetDao.prepareMeetDataToDB(meetObj, 100));
					} else{
						mtMeets.add(mtMeetDao.prepareMeetDataToDB(meetObj, meetObj.getInt("Status")));
					}

					meetList  = new ArrayList<Integer>();		
					ArrayList<Integer> pendingList  = new ArrayList<Integer>();

					// Member and pending IDs from every meet are gathered so the people in them
					// can be fetched after the contacts.
					if (meetObj.getString("MemberList") != null && !meetObj.getString("MemberList").equals("") && !meetObj.getString("MemberList").equals("null")) {							
						meetList = MFormat.StringConvertToIntegerList(meetObj.getString("MemberList"));							
						membersInMeet.addAll(meetList);
					}

					if (meetObj.getString("PendingList") != null && !meetObj.getString("PendingList").equals("") && !meetObj.getString("PendingList").equals("null")) {
						pendingList = MFormat.StringConvertToIntegerList(meetObj.getString("PendingList"));							
						membersInMeet.addAll(pendingList);
					}

				}
				// Meets are saved in bulk only after every request succeeded; a JSON error
				// mid-loop means none of them are saved.
				mtMeetDao.saveOrUpdateMassMeetDataToDB(mtMeets);		
				mtMeetDao.saveOrUpdateMassDynamicMeetDataToDB(mtMeets);
			}

			// Collects every contact with a relation code: 7 for VIPList, 6 and 5 for the two
			// lists parsed from CheckVIPList, 4 for FriendList, 3 and 2 for the two lists parsed
			// from CheckFriendList, and 1 for other meet members.
			List<MTUser> mtALLFriends = new ArrayList<MTUser>();

			ArrayList<Integer> vipList = new ArrayList<Integer>();
			ArrayList<Integer> checkPVIPList  = new ArrayList<Integer>();
			ArrayList<Integer> checkNVIPList  = new ArrayList<Integer>();

			if (!userItem.isNull("VIPList") && !userItem.getString("VIPList").equals("") && !userItem.getString("VIPList").equals("null")) {

				String vipString = userItem.getString("VIPList");
				vipList = MFormat.StringConvertToIntegerList(vipString);
				// Duplicates are removed so each VIP ID is requested once.
				MFormat.removeDuplicate(vipList);

				JSONObject vipResultObj;
				JSONArray vipData;
				JSONObject vipObj;

				int vipSize = vipList.size();
				for (int i = 0; i < vipSize; i++) {

					// 向云端请求单个
					vipResultObj = LoginModel.loadMemberCloudData(vipList.get(i));
					vipData = (JSONArray) vipResultObj.get("datas");
					vipObj = vipData.getJSONObject(0);
					mtALLFriends.add(mtUserDao.prepareFriendCloudDataToDB(vipObj, 7));
					allNeededMemberIDs.add(vipList.get(i));
				}
			}

			if (!userItem.isNull("CheckVIPList") && !userItem.getString("CheckVIPList").equals("") && !userItem.getString("CheckVIPList").equals("null")) {

				String checkVIPString = userItem.getString("CheckVIPList");
				// The p and n converters each parse their own list from the same CheckVIPList
				// string.
				checkPVIPList = MFormat.pStringConvertToIntegerList(checkVIPString);
				MFormat.removeDuplicate(checkPVIPList);

				checkNVIPList = MFormat.nStringConvertToIntegerList(checkVIPString);
				MFormat.removeDuplicate(checkNVIPList);

				JSONObject checkVIPResultObj;
				JSONArray checkVIPData;
				JSONObject checkVIPObj;

				int checkVIPSize = checkPVIPList.size();
				for (int i = 0; i < checkVIPSize; i++) {

					// 向云端请求单个
					checkVIPResultObj = LoginModel.loadMemberCloudData(checkPVIPList.get(i));
					checkVIPData = (JSONArray) checkVIPResultObj.get("datas");
					checkVIPObj = checkVIPData.getJSONObject(0);
					mtALLFriends.add(mtUserDao.prepareFriendCloudDataToDB(checkVIPObj, 6));
					allNeededMemberIDs.add(checkPVIPList.get(i));
				}

				checkVIPSize = checkNVIPList.size();
				for (int i = 0; i < checkVIPSize; i++) {

					// 向云端请求单个
					checkVIPResultObj = LoginModel.loadMemberCloudData(checkNVIPList.get(i));
					checkVIPData = (JSONArray) checkVIPResultObj.get("datas");
					checkVIPObj = checkVIPData.getJSONObject(0);
					mtALLFriends.add(mtUserDao.prepareFriendCloudDataToDB(checkVIPObj, 5));
					allNeededMemberIDs.add(checkNVIPList.get(i));
				}
			}

			ArrayList<Integer> friendList = new ArrayList<Integer>();
			if (!userItem.isNull("FriendList") && !userItem.getString("FriendList").equals("") && !userItem.getString("FriendList").equals("null")) {

				String friendString = userItem.getString("FriendList");
				friendList = MFormat.StringConvertToIntegerList(friendString);
				MFormat.removeDuplicate(friendList);

				// IDs already fetched as VIPs are dropped so they are not requested again with the
				// lower friend code.
				friendList.removeAll(vipList);
				friendList.removeAll(checkPVIPList);
				friendList.removeAll(checkNVIPList);

				int fSize = friendList.size();
				for (int i = 0; i < fSize; i++) {

					// 向云端请求单个
					userResultObj = LoginModel.loadMemberCloudData(friendList.get(i));
					userData = (JSONArray) userResultObj.get("datas");
					userObj = userData.getJSONObject(0);
					mtALLFriends.add(mtUserDao.prepareFriendCloudDataToDB(userObj, 4));
					allNeededMemberIDs.add(friendList.get(i));
				}
			}

			ArrayList<Integer> checkNFriendList = new ArrayList<Integer>();
			ArrayList<Integer> checkPFriendList = new ArrayList<Integer>();
			if (!userItem.isNull("CheckFriendList") && !userItem.getString("CheckFriendList").equals("") && !userItem.getString("CheckFriendList").equals("null")) {

				String checkfriendString = userItem.getString("CheckFriendList");
				checkPFriendList = MFormat.pStringConvertToIntegerList(checkfriendString);
				MFormat.removeDuplicate(checkPFriendList);

				checkNFriendList = MFormat.nStringConvertToIntegerList(checkfriendString);
				MFormat.removeDuplicate(checkNFriendList);

				int cPSize = checkPFriendList.size();
				for (int i = 0; i < cPSize; i++) {

					// 向云端请求单个
					userResultObj = LoginModel.loadMemberCloudData(checkPFriendList.get(i));
					userData = (JSONArray) userResultObj.get("datas");
					userObj = userData.getJSONObject(0);
					mtALLFriends.add(mtUserDao.prepareFriendCloudDataToDB(userObj, 3));
					allNeededMemberIDs.add(checkPFriendList.get(i));
				}

				cPSize = checkNFriendList.size();
				for (int i = 0; i < cPSize; i++) {

					// 向云端请求单个
					userResultObj = LoginModel.loadMemberCloudData(checkNFriendList.get(i));
					userData = (JSONArray) userResultObj.get("datas");
					userObj = userData.getJSONObject(0);
					mtALLFriends.add(mtUserDao.prepareFriendCloudDataToDB(userObj, 2));
					allNeededMemberIDs.add(checkNFriendList.get(i));
				}
			}

			// Drops anyone already fetched as a contact, then duplicates, then the signed-in user,
			// so the remaining IDs are fetched once each as plain members.
			membersInMeet.removeAll(friendList);
			membersInMeet.removeAll(vipList);
			membersInMeet.removeAll(checkPVIPList);
			membersInMeet.removeAll(checkNVIPList);
			membersInMeet.removeAll(checkNFriendList);
			membersInMeet.removeAll(checkPFriendList);

			MFormat.removeDuplicate(membersInMeet);
			membersInMeet = MFormat.removeIDFromIntegerList(membersInMeet, signID);

			int mSize = membersInMeet.size();
			for (int i = 0; i < mSize; i++) {

				// 向云端请求单个
				userResultObj = LoginModel.loadMemberCloudData(membersInMeet.get(i));
				userData = (JSONArray) userResultObj.get("datas");
				userObj = userData.getJSONObject(0);
				mtALLFriends.add(mtUserDao.prepareMemberCloudDataToDB(userObj, 1));
				allNeededMemberIDs.add(membersInMeet.get(i));
			}

			// The user saves are skipped when no contacts or members were found.
			if (mtALLFriends.size() > 0) {
				mtUserDao.saveOrUpdateMassUserDataToDB(mtALLFriends);
				mtUserDao.saveOrUpdateMassDynamicUserDataToDB(mtALLFriends);
			}

			if (totalMeetList.size() > 0) {

				int meetSize = totalMeetList.size();
				for (int i = 0; i < meetSize; i++) {

					// Event images are requested only when the file is not already in local
					// storage.
					String remoteFilePath = DBBitmapUtility.eventImageName(String.valueOf(totalMeetList.get(i)));

					if (!MCloudStorage.isFileExist(this, remoteFilePath)) {
						MCloudStorage.getMeeterImage(this, remoteFilePath);
					}
				}
			}


			// This list and allNeededMemberIDs grow together, so the check is the same as testing
			// whether there are any IDs to fetch photos for.
			if (mtALLFriends.size() > 0) {
				int size = allNeededMemberIDs.size();
				for (int i = 0; i < size; i++) {

					String remoteFilePath = DBBitmapUtility.profilePhotoName(String.valueOf(allNeededMemberIDs.get(i)));

					if (!MCloudStorage.isFileExist(this, remoteFilePath)) {
						MCloudStorage.getMeeterImage(this, remoteFilePath);
					}
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registers the push alias first and then the tags, each through its own handler message.
	 */
	private void setAliasTags(){
		setJPushAlias(String.valueOf(signID));
		setJPushTag(hostUser);
	}

	private void setJPushAlias(String alias) {

		// An empty or invalid alias is logged and skipped, so no alias message is sent.
		if (TextUtils.isEmpty(alias)) {

			System.out.println("该用户ID: " + signID + "设置接收notification的alias失败，id为空");
			return;
		}
		if (!JPushUtil.isValidTagAndAlias(alias)) {

			System.out.println("该用户ID: " + signID + "设置接收notification的alias失败，id格式不符合jpush要求");
			return;
		}
		// Registration is posted through mHandler, so it runs on the handler's thread rather than
		// in the background task.
		mHandler.sendMessage(mHandler.obtainMessage(1001, alias));
	}

	/**
	 * Builds tags from six profile fields; the LinkedHashSet drops repeated tags and keeps their
	 * order.
	 */
	private void setJPushTag(MTUser hostUser) {

		ArrayList<String> individualTag = new ArrayList<String>();			

		if (hostUser.getSchool() != null && !TextUtils.isEmpty(hostUser.getSchool())) {			
			ArrayList<String> schoolList = MFormat.getTagStringList(hostUser.getSchool());							
			individualTag.addAll(schoolList);
		}

		if (hostUser.getMajor() != null && !TextUtils.isEmpty(hostUser.getMajor())) {			
			ArrayList<String> majorList = MFormat.getTagStringList(hostUser.getMajor());
			individualTag.addAll(majorList);					
		}

		if (hostUser.getJob() != null && !TextUtils.isEmpty(hostUser.getJob())) {			
			ArrayList<String> jobList = MFormat.getTagStringList(hostUser.getJob());
			individualTag.addAll(jobList);
		}

		if (hostUser.getCompany() != null && !TextUtils.isEmpty(hostUser.getCompany())) {			
			ArrayList<String> companyList = MFormat.getTagStringList(hostUser.getCompany());
			individualTag.addAll(companyList);
		}

		if (hostUser.getHobby() != null && !TextUtils.isEmpty(hostUser.getHobby())) {			
			ArrayList<String> hobbyList = MFormat.getTagStringList(hostUser.getHobby());
			individualTag.addAll(hobbyList);
		}

		if (hostUser.getCity() != null && !TextUtils.isEmpty(hostUser.getCity())) {			
			ArrayList<String> cityList = MFormat.getTagStringList(hostUser.getCity());
			individualTag.addAll(cityList);
		}

		Set<String> tagSet = new LinkedHashSet<String>();
		for (String sTagItme : individualTag) {

			// One invalid tag cancels the whole tag registration, not just that tag.
			if (!JPushUtil.isValidTagAndAlias(sTagItme)) {				
				System.out.println("该用户ID: " + signID + "未提供（正确格式）资料设置筛选tag");
				return;
			}
			tagSet.add(sTagItme);
		}		
		mHandler.sendMessage(mHandler.obtainMessage(1002, tagSet));
	}

	/**
	 * Message 1001 sets only the alias and message 1002 sets only the tags, passing null for the
	 * other value.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1001:
				JPushInterface.setAliasAndTags(getApplicationContext(), (String) msg.obj, null, mAliasCallback);
				break;
			case 1002:
				JPushInterface.setAliasAndTags(getApplicationContext(), null, (Set<String>) msg.obj, mTagsCallback);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Code 0 records alias_set in the preferences; timeout code 6002 reposts the alias after
	 * 60,000 ms if connected; all other codes are ignored.
	 */
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			switch (code) {
			case 0:
				editor.putBoolean("alias_set", true);//插入boolean数据
				editor.commit();//提交修改
				break;
			case 6002:
				System.out.print("Failed to set *alias* due to timeout. Try again after 60s");
				if (JPushUtil.isConnected(getApplicationContext())) {
					mHandler.sendMessageDelayed(mHandler.obtainMessage(1001, alias), 1000 * 60);
				}
				break;
			}
		}
	};

	/**
	 * Same handling for tags: code 0 records tag_set, 6002 retries after a minute when connected,
	 * and other codes are ignored.
	 */
	private final TagAliasCallback mTagsCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			switch (code) {
			case 0:
				editor.putBoolean("tag_set", true);//插入boolean数据
				editor.commit();//提交修改
				
				break;
			case 6002:
				if (JPushUtil.isConnected(getApplicationContext())) {
					mHandler.sendMessageDelayed(mHandler.obtainMessage(1002, tags), 1000 * 60);
				}
				break;
			}
		}
	};

	
	@Override
	protected void onResume() {

		super.onResume();
		// Push resume and pause are tied to the activity lifecycle.
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
		// Runs on every pause, including the one after onPostExecute starts the next screen.
		clearMemory();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}
	
	private void clearMemory() {
		
		MUtils.clearImageView(launchImage);
		MUtils.clearImageView(loadImageView);
		MUtils.removeHandler(mHandler);
	}
	
	/**
	 * Decodes a drawable sampled to the screen size off the UI thread; the weak reference keeps
	 * the task from holding the view alive.
	 */
	private class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
		
	    private final WeakReference<ImageView> imageViewReference;
	    private int data = 0;

	    public BitmapWorkerTask(ImageView imageView) {
	        imageViewReference = new WeakReference<ImageView>(imageView);
	    }

	    // Decode image in background.
	    @Override
	    protected Bitmap doInBackground(Integer... params) {
	        data = params[0];
	        return DBBitmapUtility.decodeSampledBitmapFromResource(getApplicationContext().getResources(), data, MUtils.getScreenWidth(Launch_Controller.this), MUtils.getScreenHeight(Launch_Controller.this));
	    }
	    
	    // Once complete, see if ImageView is still around and set bitmap.
	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	        // The bitmap is applied only if decoding produced one and the view is still reachable.
	        if (imageViewReference != null && bitmap != null) {
	            loadImageView = imageViewReference.get();
	            if (loadImageView != null) {
	            	loadImageView.setImageBitmap(bitmap);
	            }
	        }
	    }
	}
}
