/*
 * Runs the sign-in screen. It checks the typed account and pin against the server on a background
 * task, and on success rebuilds the local user, meet and contact tables from cloud data before
 * opening the main screen. onCreate sizes the layout and fills the fields from shared preferences.
 * onClick validates the input and either starts SignInTask or schedules a delayed move to the
 * sign-up or pin-reset screen. SignInTask sets signID and mtUser, which setAliasTags then reads to
 * queue a push alias and push tags through mHandler; the push callbacks re-queue the same messages
 * a minute later after a timeout. The back key must be pressed twice within four seconds to exit.
 */
package com.alvalor.meeter.launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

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
import com.alvalor.meeter.util.EncryptionUtil;
import com.alvalor.meeter.util.JPushUtil;
import com.alvalor.meeter.util.LoginModel;
import com.alvalor.meeter.util.MFormat;
import com.alvalor.meeter.util.MUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignIn_Activity extends Activity implements OnClickListener {
	/**
	 * Used here to post the delayed navigation runnables; clearMemory removes whatever is still
	 * pending on it.
	 */
	private final MeeterHandler mtHandler = new MeeterHandler(this);

	private ImageView loginLogo;
	private LinearLayout logoView;
	private RelativeLayout loginView;

	private View mRootView;
	private EditText userEAccount, userEPass;
	private Button login, goToSignUp, forgetPin;
	private RelativeLayout progressBarView;
	private InputMethodManager imm;
	/**
	 * Copied from the fields on each login click and then read by SignInTask on its worker thread.
	 */
	private String account, pin;
	private MTUserDao mtUserDao;
	private MTMeetDao mtMeetDao;
	private MTUser mtUser = null;

	/**
	 * height is the screen height in pixels used to size the logo area. signID is the server id of
	 * the signed-in user, set only when the password check succeeds, and used for the profile
	 * photo name, for filtering meet members and as the push alias.
	 */
	private int height, signID = 0;

	private boolean cleanLayoutListener = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		this.setContentView(R.layout.sign_in_view);

		loginLogo= (ImageView) findViewById(R.id.loginLogo);
		logoView = (LinearLayout) findViewById(R.id.logoView);
		height = MUtils.getScreenHeight(this);
		// The cast truncates the density, so 2.75 becomes 2.
		int deviceDensity = (int) this.getApplicationContext()
				.getResources().getDisplayMetrics().density;
		LayoutParams logoParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				( height -  183 * deviceDensity )/2);
		logoView.setLayoutParams(logoParams);
		loginView = (RelativeLayout) findViewById(R.id.loginView);

		mRootView = this.getWindow().getDecorView().findViewById(android.R.id.content);
		userEAccount = (EditText) this.findViewById(R.id.inputEAccount);
		userEPass = (EditText) this.findViewById(R.id.inputEPassword);
		login = (Button) this.findViewById(R.id.login);
		goToSignUp = (Button) this.findViewById(R.id.goToSignUp);
		forgetPin= (Button) this.findViewById(R.id.forgetPassword);
		progressBarView = (RelativeLayout) this.findViewById(R.id.progressBarView);

		imm = (InputMethodManager) getApplicationContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		// The account and pin saved by an earlier sign-in fill the fields; a missing key gives
		// null, and the field then shows as empty.
		SharedPreferences pref = getSharedPreferences("MEETER", MODE_PRIVATE);
		userEAccount.setText(pref.getString("loginAccount", null));
		userEPass.setText(pref.getString("loginPin", null));

		if (this.getIntent().getExtras() !=null &&
				this.getIntent().getExtras().containsKey("PinReset")){
			userEPass.requestFocus();
		}else {
			userEAccount.requestFocus();
		}

		login.setOnClickListener(this);
		goToSignUp.setOnClickListener(this);
		forgetPin.setOnClickListener(this);
	}

	/**
	 * Holds the activity only through a weak reference, so a queued message or runnable does not
	 * keep a finished activity reachable.
	 */
	private static class MeeterHandler extends Handler {
		private final WeakReference<SignIn_Activity> mActivity;

		public MeeterHandler(SignIn_Activity activity) {
			mActivity = new WeakReference<SignIn_Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SignIn_Activity activity = mActivity.get();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login:
			// Both values are trimmed, so input made only of spaces counts as empty.
			account = userEAccount.getText().toString().trim();
			pin = userEPass.getText().toString().trim();
			// The task starts only when the account passes LoginModel.validateAccount and the pin
			// is not empty; otherwise the toasts below tell the user what is missing.
			if (LoginModel.validateAccount(account) && !"".equals(pin)) {
				SignInTask sTask = new SignInTask();
				sTask.execute();
			} else {
				if (("").equals(pin) && ("").equals(account)) {
					ToastUtil.mToast(
							this.getApplicationContext(),
							R.string.please_input_account_pin);
					userEAccount.requestFocus();
				} else if (("").equals(account) && !("").equals(pin)) {
					ToastUtil.mToast(this.getApplicationContext(),
							R.string.please_input_account);
				}
			}
			// This second check runs even after the task has started, but with a valid account and
			// a non-empty pin neither branch matches. For example, a non-empty invalid account
			// with an empty pin shows no toast in the block above and shows acccount_error here.
			if (!"".equals(account) && !LoginModel.validateAccount(account)) {
				ToastUtil.mToast(this.getApplicationContext(), R.string.acccount_error);
				userEAccount.requestFocus();
			} else if ("".equals(pin) && LoginModel.validateAccount(account)) {
				ToastUtil.mToast(this.getApplicationContext(), R.string.please_input_pin);
			}
			break;
		case R.id.goToSignUp:
			cleanLayoutListener = true;
			hideKeyboard();
			// The next screen opens one second later, after hideKeyboard has already run.
			mtHandler.postDelayed(signUpRunnable, 1000);

			break;
		case R.id.forgetPassword:
			cleanLayoutListener = true;
			hideKeyboard();
			mtHandler.postDelayed(forgetRunnable, 1000);
			break;
		}
	}

	/**
	 * Opens the sign-up screen and finishes this activity, so this screen is not left on the back
	 * stack beneath it.
	 */
	private final Runnable signUpRunnable = new Runnable() {

		public void run() {
			 Intent sIntent = new Intent(
			 SignIn_Activity.this,
			 SignUp_Activity.class);
			 startActivity(sIntent);
			 overridePendingTransition(R.anim.slide_from_left,
			 R.anim.fade_out);
			SignIn_Activity.this.finish();
		}
	};

	/**
	 * Same pattern as signUpRunnable, for the pin-reset screen, with the slide coming from the
	 * other side.
	 */
	private final Runnable forgetRunnable = new Runnable() {

		public void run() {
			Intent pIntent = new Intent(
					SignIn_Activity.this,
					ForgetPin_Activity.class);
			startActivity(pIntent);
			overridePendingTransition(R.anim.slide_from_right,
					R.anim.fade_out);
			SignIn_Activity.this.finish();
		}
	};

	/**
	 * Runs the whole sign-in on a worker thread and returns a code: 1 for success, 0 for rejected
	 * credentials, the server's count for any other value, and -666666666 when there was no
	 * response or a step after a successful check threw. onPostExecute turns the code into
	 * navigation or a failure message.
	 */
	class SignInTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			progressBarView.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Void... params) {

			JSONObject resultObj;
			int result = 0;

			try {
				// The pin is transformed by EncryptionUtil before it is sent to the server and
				// before it is saved.
				String securePassword = EncryptionUtil.getMPassword(pin);

				resultObj =  LoginModel.checkPassword(account, securePassword);

				// The DAOs are created on the worker thread with the application context and kept
				// in fields.
				mtUserDao = new MTUserDao(getApplicationContext());
				mtMeetDao = new MTMeetDao(getApplicationContext());
				if (resultObj == null) {
					// no response from the password check
					result = -666666666;
				} else {
					// Only the first entry of datas is read; it is the user record used by every
					// step below.
					JSONArray data = (JSONArray) resultObj.get("datas");
					JSONObject userItem = data.getJSONObject(0);
					//Only net connection ok and login success data will be stored in DB!
					result = resultObj.getInt("count");
					// 1 = login success, 0 = login fail, other = processing failed.
					if (result == 1) {
						signID = userItem.getInt("_id");
						//login success, then save the account, secured pin and length of pin in
						//SharedPreference. Then other pages could quick access them.
						mtUserDao.clearDBTable();
						// Any stored pin is deleted before saveSharedPreference writes the
						// account, the transformed pin, the pin length, the "LOGIN_CONFIRMED" text
						// and 0.
						LoginModel.deleteSPPin(getApplicationContext());
						LoginModel.saveSharedPreference(
								getApplicationContext(),
								account,
								securePassword,
								pin.length(),
								"LOGIN_CONFIRMED",
								0);
						// The user's row is built from the cloud record and saved, then its
						// dynamic data is saved separately.
						mtUser = mtUserDao.prepareUserCloudDataToDB(userItem);
						mtUserDao.save(mtUser);
						mtUserDao.saveUserDynamicData(mtUser);

						MCloudStorage.makeRootDirectory(SignIn_Activity.this);
						// Fetches the user's own profile photo, whose name is built from signID.
						MCloudStorage.getMeeterImage(SignIn_Activity.this, DBBitmapUtility.profilePhotoName(String.valueOf(signID)));

						// totalMeetList collects the meet ids to download. checkMeetList is kept
						// apart so that those meets get a fixed status below, and membersInMeet
						// gathers the members and pending members of every downloaded meet.
						ArrayList<Integer> totalMeetList = new ArrayList<>();
						ArrayList<Integer> hostMeetList = new ArrayList<>();
						ArrayList<Integer> checkMeetList = new ArrayList<>();
						ArrayList<Integer> historyMeetList = new ArrayList<>();
						ArrayList<Integer> membersInMeet = new ArrayList<>();

						// Each list field is skipped when it is JSON null, empty, or the literal
						// text "null".
						if (!userItem.isNull("MeetList") &&
								!userItem.getString("MeetList").equals("") &&
								!userItem.getString("MeetList").equals("null")){
							String userMeetList = userItem.getString("MeetList");
							ArrayList<Integer> meetList = MFormat.StringConvertToIntegerList(userMeetList);
							totalMeetList.addAll(meetList);
						}

						if (!userItem.isNull("CheckMeetList") &&
								!userItem.getString("CheckMeetList").equals("") &&
								!userItem.getString("CheckMeetList").equals("null")){
							String userCheckMeetList = userItem.getString("CheckMeetList");
							checkMeetList = MFormat.StringConvertToIntegerList(userCheckMeetList);
							totalMeetList.addAll(checkMeetList);
						}

						// History meets are added only when fewer than five meets were collected,
						// and then at most the five highest ids. For example, with 2 current meets
						// and a history of [3,9,7,12,1,5], sorting gives [12,9,7,5,3,1], so 12, 9,
						// 7, 5 and 3 are added, for 7 ids in total.
						if (totalMeetList.size() < 5 &&
								!userItem.isNull("HistoryMeetList") &&
								!userItem.getString("HistoryMeetList").equals("") &&
								!userItem.getString("HistoryMeetList").equals("null")){
							String userHistoryMeetList = userItem.getString("HistoryMeetList");
							historyMeetList = MFormat.StringConvertToIntegerList(userHistoryMeetList);
							Collections.sort(historyMeetList, Collections.<Integer>reverseOrder());
							if ( historyMeetList.size() > 5){
								for (int i = 0; i < 5; i ++){
									totalMeetList.add(historyMeetList.get(i));
								}
							}else {
								totalMeetList.addAll(historyMeetList);
							}
						}

						// A meet that appears in more than one list should be fetched only once;
						// the ids are then ordered from highest to lowest.
						MFormat.removeDuplicate(totalMeetList);
						Collections.sort(totalMeetList, Collections.<Integer>reverseOrder());

						int maxMeetQty = totalMeetList.size();
						if (maxMeetQty > 0){
							List<MTMeet> mtMeets = new ArrayList<>();
							for (int i = 0; i < maxMeetQty; i++){
								// One server request is made per meet. A null response or an empty
								// datas array throws, and the catch then turns the successful
								// check into -666666666.
								JSONObject meetResultObj = LoginModel.searchMeet(totalMeetList.get(i));
								JSONArray meetData = (JSONArray) meetResultObj.get("datas");
								JSONObject meetObj = meetData.getJSONObject(0);
								// Meets from the check list are stored with status 98 instead of
								// the Status field from the server.
								if (checkMeetList.contains(totalMeetList.get(i))){
									mtMeets.add(mtMeetDao.prepareMeetDataToDB(meetObj, 98));
								}else {
									mtMeets.add(mtMeetDao.prepareMeetDataToDB(meetObj, meetObj.getInt("Status")));
								}

								ArrayList<Integer> members = new ArrayList<>();
								ArrayList<Integer> pendingMembers = new ArrayList<>();

								if (meetObj.getString("MemberList") != null &&
										!meetObj.getString("MemberList").equals("") &&
										!meetObj.getString("MemberList").equals("null")){
									members = MFormat.StringConvertToIntegerList(meetObj.getString("MemberList"));
									membersInMeet.addAll(members);
								}

								if (meetObj.getString("PendingList") != null &&
										!meetObj.getString("PendingList").equals("") &&
										!meetObj.getString("PendingList").equals("null")){
									pendingMembers = MFormat.StringConvertToIntegerList(meetObj.getString("PendingList"));
									membersInMeet.addAll(pendingMembers);
								}
								// Applied after each meet, with signID passed to
								// removeIDFromIntegerList, whose result replaces the accumulated
								// member list.
								MFormat.removeDuplicate(membersInMeet);
								membersInMeet = MFormat.removeIDFromIntegerList(membersInMeet, signID);
							}
							// All meets are saved in one batch, followed by their dynamic data,
							// and only when at least one meet id was collected.
							mtMeetDao.saveMassMeetDataToDB(mtMeets);
							mtMeetDao.saveMassDynamicMeetDataToDB(mtMeets);
						}

						// mtALLFriends gathers every contact row to save, and allNeededMemberIDs
						// gathers the ids whose profile photos are downloaded later. Each list
						// gets its own level: 7 for VIPList, 6 and 5 for the two parts of
						// CheckVIPList, 4 for FriendList, 3 and 2 for the two parts of
						// CheckFriendList, and 1 for the remaining meet members.
						List<MTUser> mtALLFriends = new ArrayList<>();
						List<Integer> allNeededMemberIDs = new ArrayList<>();
						ArrayList<Integer> vipList = new ArrayList<>();

						if (!userItem.isNull("VIPList") &&
								!userItem.getString("VIPList").equals("") &&
								!userItem.getString("VIPList").equals("null")){
							String vipString = userItem.getString("VIPList");
							vipList = MFormat.StringConvertToIntegerList(vipString);
							MFormat.removeDuplicate(vipList);
							allNeededMemberIDs.addAll(vipList);
							int vipSize = vipList.size();
							for (int i = 0; i < vipSize; i++){
								JSONObject vipResultObj = LoginModel.loadMemberCloudData(vipList.get(i));
								JSONArray vipData = (JSONArray) vipResultObj.get("datas");
								JSONObject vipObj = vipData.getJSONObject(0);
								mtALLFriends.add(mtUserDao.prepareFriendCloudDataToDB(vipObj, 7));
							}
						}

						ArrayList<Integer> checkPVIPList = new ArrayList<>();
						ArrayList<Integer> checkNVIPList = new ArrayList<>();
						if (!userItem.isNull("CheckVIPList") &&
								!userItem.getString("CheckVIPList").equals("") &&
								!userItem.getString("CheckVIPList").equals("null")){
							String checkVIPString = userItem.getString("CheckVIPList");
							// CheckVIPList is parsed twice, by pStringConvertToIntegerList and by
							// nStringConvertToIntegerList, into two id lists that are stored at
							// levels 6 and 5.
							checkPVIPList = MFormat.pStringConvertToIntegerList(checkVIPString);
							MFormat.removeDuplicate(checkPVIPList);
							checkNVIPList = MFormat.nStringConvertToIntegerList(checkVIPString);
							MFormat.removeDuplicate(checkNVIPList);
							allNeededMemberIDs.addAll(checkPVIPList);
							allNeededMemberIDs.addAll(checkNVIPList);
							int checkVIPSize = checkPVIPList.size();
							for (int i = 0; i < checkVIPSize; i++){
								JSONObject checkPVIPResultObj = LoginModel.loadMemberCloudData(checkPVIPList.get(i));
								JSONArray checkPVIPData = (JSONArray) checkPVIPResultObj.get("datas");
								JSONObject checkPVIPObj = checkPVIPData.getJSONObject(0);
								mtALLFriends.add(mtUserDao.prepareFriendCloudDataToDB(checkPVIPObj, 6));
							}
							for (int i = 0; i < checkNVIPList.size(); i++){
								JSONObject checkNVIPResultObj = LoginModel.loadMemberCloudData(checkNVIPList.get(i));
								JSONArray checkNVIPData = (JSONArray) checkNVIPResultObj.get("datas");
								JSONObject checkNVIPObj = checkNVIPData.getJSONObject(0);
								mtALLFriends.add(mtUserDao.prepareFriendCloudDataToDB(checkNVIPObj, 5));
							}
						}

						ArrayList<Integer> friendList = new ArrayList<>();
						if (!userItem.isNull("FriendList") &&
								!userItem.getString("FriendList").equals("") &&
								!userItem.getString("FriendList").equals("null")){
							String friendString = userItem.getString("FriendList");
							friendList = MFormat.StringConvertToIntegerList(friendString);
							MFormat.removeDuplicate(friendList);
							// Friends already loaded from the VIP or check-VIP lists are removed
							// so that they are not fetched again at level 4; removeAll drops every
							// occurrence of an id.
							friendList.removeAll(vipList);
							friendList.removeAll(checkPVIPList);
							friendList.removeAll(checkNVIPList);
							allNeededMemberIDs.addAll(friendList);
							int fSize = friendList.size();
							for (int i = 0; i < fSize; i++){
								JSONObject userResultObj = LoginModel.loadMemberCloudData(friendList.get(i));
								JSONArray userData = (JSONArray) userResultObj.get("datas");
								JSONObject userObj = userData.getJSONObject(0);
								mtALLFriends.add(mtUserDao.prepareFriendCloudDataToDB(userObj, 4));
							}
						}

						ArrayList<Integer> checkNfriendList = new ArrayList<>();
						ArrayList<Integer> checkPfriendList = new ArrayList<>();
						// Like CheckVIPList, this string is split into two lists, stored at levels
						// 3 and 2.
						if (!userItem.isNull("CheckFriendList") &&
								!userItem.getString("CheckFriendList").equals("") &&
								!userItem.getString("CheckFriendList").equals("null")){
							String checkfriendString = userItem.getString("CheckFriendList");
							checkPfriendList = MFormat.pStringConvertToIntegerList(checkfriendString);
							MFormat.removeDuplicate(checkPfriendList);
							checkNfriendList = MFormat.nStringConvertToIntegerList(checkfriendString);
							MFormat.removeDuplicate(checkNfriendList);
							allNeededMemberIDs.addAll(checkPfriendList);
							allNeededMemberIDs.addAll(checkNfriendList);
							int cpfSize = checkPfriendList.size();
							for (int i = 0; i < cpfSize; i++){
								JSONObject checkPUserResultObj = LoginModel.loadMemberCloudData(checkPfriendList.get(i));
								JSONArray checkPUserData = (JSONArray) checkPUserResultObj.get("datas");
								JSONObject checkPUserObj = checkPUserData.getJSONObject(0);
								mtALLFriends.add(mtUserDao.prepareFriendCloudDataToDB(checkPUserObj, 3));
							}
							int cnfSize = checkNfriendList.size();
							for (int i = 0; i < cnfSize; i++){
								JSONObject checkNUserResultObj = LoginModel.loadMemberCloudData(checkNfriendList.get(i));
								JSONArray checkNUserData = (JSONArray) checkNUserResultObj.get("datas");
								JSONObject checkNUserObj = checkNUserData.getJSONObject(0);
								mtALLFriends.add(mtUserDao.prepareFriendCloudDataToDB(checkNUserObj, 2));
							}
						}

						// Meet members already covered by any contact list are removed; only the
						// rest are fetched and stored through prepareMemberCloudDataToDB at level
						// 1.
						membersInMeet.removeAll(friendList);
						membersInMeet.removeAll(vipList);
						membersInMeet.removeAll(checkPVIPList);
						membersInMeet.removeAll(checkNVIPList);
						membersInMeet.removeAll(checkNfriendList);
						membersInMeet.removeAll(checkPfriendList);

						allNeededMemberIDs.addAll(membersInMeet);
						int mSize = membersInMeet.size();
						for (int i = 0; i < mSize; i++){
							JSONObject memberResultObj = LoginModel.loadMemberCloudData(membersInMeet.get(i));
							JSONArray memberData = (JSONArray) memberResultObj.get("datas");
							JSONObject memberObj = memberData.getJSONObject(0);
							mtALLFriends.add(mtUserDao.prepareMemberCloudDataToDB(memberObj, 1));
						}

						// All collected rows are saved in one batch, then their dynamic data.
						if (mtALLFriends.size() > 0){
							mtUserDao.saveMassUserDataToDB(mtALLFriends);
							mtUserDao.saveMassDynamicUserDataToDB(mtALLFriends);
						}

						if (maxMeetQty > 0){
							for (int i = 0; i < maxMeetQty; i++ ){
								// Fetches one event image for each downloaded meet id, in
								// descending id order.
								MCloudStorage.getMeeterImage(SignIn_Activity.this, DBBitmapUtility.eventImageName(String.valueOf(totalMeetList.get(i))));
							}
						}

						if (allNeededMemberIDs.size() >0){
							int size = allNeededMemberIDs.size();
							for (int i = 0; i < size; i++){
								// Fetches a profile photo for each id gathered from the contact
								// lists and the meet members.
								MCloudStorage.getMeeterImage(SignIn_Activity.this, DBBitmapUtility.profilePhotoName(String.valueOf(allNeededMemberIDs.get(i))));
							}
						}
						// Push is resumed if it had been stopped, before the alias and tags are
						// queued.
						if (JPushInterface.isPushStopped(getApplicationContext())) {
							JPushInterface.resumePush(getApplicationContext());
						}
						// Runs on the worker thread but only posts messages to mHandler, so the
						// JPush calls run on the thread that mHandler is bound to.
						setAliasTags();

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Only a failure after a successful check is remapped. A failure before count is
				// read leaves the code at 0, and onPostExecute then reports it as rejected
				// credentials.
				if (result == 1) {
					// the download after the password check failed
					result = -666666666;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {

			// On success, the keyboard is hidden and the main screen opens one second later.
			if (result == 1) {
				cleanLayoutListener = true;
				hideKeyboard();
				mtHandler.postDelayed(goMainRunnable, 1000);
			} else {
				System.out.println("用户 userAccount:--" + userEAccount.getText().toString().trim() +"--Login fail! result = " + result );
				// The codes map to LoginModel.checkFail modes: 0 gives mode 1 with focus on the
				// account, a value above 1 gives mode 3, -666666666 gives mode 0 and clears the
				// pin, and any other negative value gives mode 4.
				if (result  == 0) {
					LoginModel.checkFail(getApplicationContext(), 1);
					userEAccount.requestFocus();
				} else if (result > 1){
					LoginModel.checkFail(getApplicationContext(),3);
				} else if (result == -666666666){
					LoginModel.checkFail(getApplicationContext(),0);
					userEPass.setText("");
				} else {
					LoginModel.checkFail(getApplicationContext(),4);
				}
			}

			// The progress view is hidden on both branches, once the result has been handled.
			progressBarView.setVisibility(View.GONE);
		}
	}


	private final Runnable goMainRunnable = new Runnable() {

		public void run() {
			Intent intent = new Intent(SignIn_Activity.this,
					MainActivity.class);
			// With FLAG_ACTIVITY_CLEAR_TOP, an existing main screen in the task is brought forward
			// and the activities above it are closed; this activity finishes as well.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in,
					R.anim.fade_out);
			SignIn_Activity.this.finish();
		}
	};


	private void setAliasTags() {
		//针对每个登陆用户都给与identifier (alias行为序列)
			setJPushAlias(String.valueOf(signID));
			setJPushTag(mtUser);

	}

	private void setJPushAlias(String alias) {
		// A valid alias travels to mHandler as message 1001; an empty or invalid one is only
		// logged.
		if (TextUtils.isEmpty(alias)){
			System.out.println("该用户ID: "+signID+"SignIN设置接收notification的alias失败，id为空");
		}else if (!JPushUtil.isValidTagAndAlias(alias)) {
			System.out.println("该用户ID: "+signID+"SignIN设置接收notification的alias失败，id格式不符合jpush要求");
		}else {
			mHandler.sendMessage(mHandler.obtainMessage(
					1001, alias));
		}
	}

	private void setJPushTag(MTUser hostUser) {

		// Tags are gathered from school, major, job, company, hobby and city, each split by
		// MFormat.getTagStringList.
		ArrayList<String> individualTag = new ArrayList<>();
		if (hostUser.getSchool() != null && !TextUtils.isEmpty(hostUser.getSchool())){
			individualTag.addAll(MFormat.getTagStringList(hostUser.getSchool()));
		}
		if (hostUser.getMajor() != null && !TextUtils.isEmpty(hostUser.getMajor())){
			individualTag.addAll(MFormat.getTagStringList(hostUser.getMajor()));
		}
		if (hostUser.getJob() != null && !TextUtils.isEmpty(hostUser.getJob())){
			individualTag.addAll(MFormat.getTagStringList(hostUser.getJob()));
		}
		if (hostUser.getCompany() != null && !TextUtils.isEmpty(hostUser.getCompany())){
			individualTag.addAll(MFormat.getTagStringList(hostUser.getCompany()));
		}
		if (hostUser.getHobby() != null && !TextUtils.isEmpty(hostUser.getHobby())){
			individualTag.addAll(MFormat.getTagStringList(hostUser.getHobby()));
		}
		if (hostUser.getCity() != null && !TextUtils.isEmpty(hostUser.getCity())){
			individualTag.addAll(MFormat.getTagStringList(hostUser.getCity()));
		}

		// 检查 tag 的有效性
		Set<String> tagSet = new LinkedHashSet<String>();
		// A single invalid tag stops the whole update, so no tags are sent at all. The
		// LinkedHashSet keeps the order in which tags were first seen and drops repeats; when
		// every field is empty, an empty set is still sent.
		for (String sTagItme : individualTag) {
			if(!JPushUtil.isValidTagAndAlias(sTagItme)) {
				System.out.println("该用户ID: "+signID+"未提供（正确格式）资料设置筛选tag");
				return;
			}
			tagSet.add(sTagItme);
		}
		mHandler.sendMessage(mHandler.obtainMessage(
				1002, tagSet));
	}

	private void hideKeyboard() {
		// The logo is made visible again each time the keyboard is hidden.
		loginLogo.setVisibility(View.VISIBLE);
		if (getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	@Override
	protected void onPause() {
		// The keyboard is closed before super.onPause, whenever the screen loses the foreground.
		hideKeyboard();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		clearMemory();
		super.onDestroy();
	}

	private void clearMemory() {
		MUtils.removeHandler(mHandler);
		MUtils.clearImageView(loginLogo);
		MUtils.clearEditText(userEPass);
		MUtils.clearEditText(userEAccount);
		MUtils.clearRelativeLayout(loginView);
		MUtils.clearRelativeLayout(progressBarView);

		MUtils.clearButton(forgetPin);
		MUtils.clearButton(goToSignUp);
		MUtils.clearButton(forgetPin);
		// Passing null removes every pending runnable and message on mtHandler, so a navigation
		// queued just before destroy does not start another screen.
		mtHandler.removeCallbacksAndMessages(null);
		System.gc();
	}

	/**
	 * JPush set alias callback method.
	 */
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			// Only code 6002 is handled: the same alias is sent to mHandler again 60 000 ms later,
			// and only if JPushUtil reports a connection; any other code ends here.
			switch (code) {
				case 6002:
					System.out.println("Failed to set *alias* due to timeout. Try again after 60s. - signin");
					if(JPushUtil.isConnected(getApplicationContext())) {
						mHandler.sendMessageDelayed(mHandler.obtainMessage(1001, alias),
								1000 * 60);
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Applies the same 6002 retry rule as mAliasCallback, but re-queues the tag set as message
	 * 1002.
	 */
	private final TagAliasCallback mTagsCallback = new TagAliasCallback() {
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			switch (code) {
				case 6002:
					System.out.println("Failed to set *tags* due to timeout. Try again after 60s. - signin");

					if (JPushUtil.isConnected(getApplicationContext())) {
						mHandler.sendMessageDelayed(mHandler.obtainMessage(1002, tags),
								1000 * 60);
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Created during field initialisation, so it is bound to the thread that constructs the
	 * activity. Message 1001 sets only the alias and 1002 sets only the tags, each with its own
	 * callback, so a retry resends only the part that timed out.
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
					// Every 1002 message is posted with a Set<String>, by setJPushTag or by
					// mTagsCallback, so this cast matches.
					JPushInterface.setAliasAndTags(getApplicationContext(), null, (Set<String>) msg.obj, mTagsCallback);
					break;
			}
		}
	};

	/**
	 * Set on the main thread and cleared by the Timer thread four seconds later.
	 */
	private boolean isExit = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isExit) {
				isExit = true;
				ToastUtil.mstToast(this.getApplicationContext(),
						this.getApplicationContext().getString(R.string.press_again_to_quit));
				// A new Timer is created on each first press; a second press within 4000 ms
				// finishes the activity and ends the process with System.exit(0).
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
