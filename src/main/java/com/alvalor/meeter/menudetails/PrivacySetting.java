/*
 * Shows three lists of privacy toggles, loaded from the stored user record and the "MEETER" shared
 * preferences, and saves any changes when the back button is pressed. initView gives each adapter
 * a selection array and keeps a separate copy of the starting values. The back button posts
 * saveSPRunnable, which compares each adapter's current selection against its copy. If any list
 * differs, it starts StorePrivacySettingTask, and then sends message 563 so the handler finishes
 * the activity. The task pushes the toggles to the cloud and, only on "success", writes
 * preferences and the local database rows. onPause and onDestroy schedule clearRunnable to release
 * the views 500 ms later.
 */
package com.alvalor.meeter.menudetails;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MTUser;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.external.ToastUtil;
import com.alvalor.meeter.util.LoginModel;
import com.alvalor.meeter.util.MUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.json.JSONObject;

public class PrivacySetting extends Activity implements View.OnClickListener {
	/**
	 * Holds the activity only through a weak reference. It runs the save and clear runnables and
	 * finishes the activity when it receives message 563.
	 */
	private final MeeterHandler mtHandler = new MeeterHandler(this);
	private String[] pItems1, pItems2, pItems3;
	private ImageButton backBtn;
	private ImageButton rightBtn;

	private ListView privacyLV1, privacyLV2, privacyLV3;
	private Toggle_Adapter tAdapter1, tAdapter2, tAdapter3;
	private MTUserDao mtUserDao;
	private MTUser mtUser, mtDynamicUser;
	private int userID;
	/**
	 * Snapshots of the toggle states as loaded. They are kept apart from the arrays given to the
	 * adapters, so savePreferenceSetting can compare the edited values against the originals.
	 */
	private SparseBooleanArray initPrivacyCopy1, initPrivacyCopy2, initPrivacyCopy3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_view);
		initActionBar();
		initView();
	}

	private void initView() {
		mtUserDao = new MTUserDao(getApplicationContext());
		mtUser = new MTUser();
		mtDynamicUser = new MTUser();

		// The id found here selects both the user record and the dynamic record, and it is later
		// sent as "_id" when saving.
		userID = mtUserDao.searchDBForUserID(0);
		mtUser = mtUserDao.findUserData(userID);
		mtDynamicUser = mtUserDao.findUserDynamicData(userID);

		SharedPreferences cPreference = getSharedPreferences("MEETER", Context.MODE_PRIVATE);
		SparseBooleanArray initSelectedPrivacy1 = new SparseBooleanArray();
		SparseBooleanArray initSelectedPrivacy2 = new SparseBooleanArray();
		SparseBooleanArray initSelectedPrivacy3 = new SparseBooleanArray();
		initPrivacyCopy1 = new SparseBooleanArray();
		initPrivacyCopy2 = new SparseBooleanArray();
		initPrivacyCopy3 = new SparseBooleanArray();
		// privacy values intialized
		initSelectedPrivacy1.put(0, mtUser.getShareLoc().equals("Y") ? true : false);
		initSelectedPrivacy1.put(1, mtUser.getShareVIPLoc().equals("Y") ? true : false);

		// Positions 0 to 2 of list 2 must line up with the rows of privacy_items2 and the keys of
		// privacy_sq_items2. Position 2 comes from the preference "access_contacts_pv" (default
		// true), not from the user record.
		initSelectedPrivacy2.put(0, mtUser.getCheckFriend().equals("Y") ? true : false);
		initSelectedPrivacy2.put(1, mtUser.getFriRecom().equals("Y") ? true : false);
		initSelectedPrivacy2.put(2, cPreference.getBoolean("access_contacts_pv", true));

		// List 3 has a single toggle, read from the preference "info_visible_pv" with default
		// true.
		initSelectedPrivacy3.put(0, cPreference.getBoolean("info_visible_pv", true));

		// Copies each entry by value into the snapshot, using the keys 0..size-1 put above. For
		// example, list 1 holding {0:true, 1:false} yields a copy of {0:true, 1:false}.
		int i = 0;
		for (i = 0; i < initSelectedPrivacy1.size(); i++) {
			if (initSelectedPrivacy1.get(i)) {
				initPrivacyCopy1.put(i, true);
			} else {
				initPrivacyCopy1.put(i, false);
			}
		}
		for (i = 0; i < initSelectedPrivacy2.size(); i++) {
			if (initSelectedPrivacy2.get(i)) {
				initPrivacyCopy2.put(i, true);
			} else {
				initPrivacyCopy2.put(i, false);
			}
		}
		for (i = 0; i < initSelectedPrivacy3.size(); i++) {
			if (initSelectedPrivacy3.get(i)) {
				initPrivacyCopy3.put(i, true);
			} else {
				initPrivacyCopy3.put(i, false);
			}
		}

		// The lengths of these arrays drive the compare and save loops. Those loops index
		// mSelectedSetting and the snapshots by the same positions.
		pItems1 = getApplicationContext().getResources().getStringArray(R.array.privacy_items1);
		pItems2 = getApplicationContext().getResources().getStringArray(R.array.privacy_items2);
		pItems3 = getApplicationContext().getResources().getStringArray(R.array.privacy_items3);
		privacyLV1 = (ListView) findViewById(R.id.privacyLV1);
		privacyLV2 = (ListView) findViewById(R.id.privacyLV2);
		privacyLV3 = (ListView) findViewById(R.id.privacyLV3);
		tAdapter1 = new Toggle_Adapter(getApplicationContext(), Arrays.asList(pItems1), initSelectedPrivacy1);
		tAdapter2 = new Toggle_Adapter(getApplicationContext(), Arrays.asList(pItems2), initSelectedPrivacy2);
		tAdapter3 = new Toggle_Adapter(getApplicationContext(), Arrays.asList(pItems3), initSelectedPrivacy3);
		privacyLV1.setAdapter(tAdapter1);
		privacyLV2.setAdapter(tAdapter2);
		privacyLV3.setAdapter(tAdapter3);
	}

	private void initActionBar() {
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// The custom title bar supplies the back button that triggers saving; its right-hand
		// button is hidden below.
		final View mTitleView = mInflater.inflate(R.layout.custom_imenu, null);
		getActionBar().setCustomView(mTitleView,
				new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		backBtn = (ImageButton) mTitleView.findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		TextView mainTitle = (TextView) mTitleView.findViewById(R.id.mainTitle);
		mainTitle.setText(getApplicationContext().getString(R.string.set_privacy));

		rightBtn = (ImageButton) mTitleView.findViewById(R.id.addnew);
		rightBtn.setVisibility(View.GONE);
	}

	/**
	 * Saving and finishing run in order on the handler's thread. AsyncTask.execute returns at
	 * once, so finish does not wait for the upload.
	 */
	private final Runnable saveSPRunnable = new Runnable() {
		@Override
		public void run() {
			savePreferenceSetting();
			mtHandler.sendEmptyMessage(563);
		}
	};

	/**
	 * Besides releasing views, this drops every pending message and callback on the handler,
	 * including an unhandled 563.
	 */
	private final Runnable clearRunnable = new Runnable(){
		@Override
		public void run(){
			clearMemory();
			mtHandler.removeCallbacksAndMessages(null);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			// Posted rather than called directly, so the save runs as a later handler step.
			mtHandler.post(saveSPRunnable);
			break;
		default:
			break;
		}
	}

	private void savePreferenceSetting() {
		// an empty item list counts as updated
		boolean isP1Updated = true, isP2Updated = true, isP3Updated = true;
		// Each loop sets its flag to false after every matching index and to true at the first
		// mismatch. Example: copy {true,false} against selection {true,true}: i=0 matches (false),
		// then i=1 differs (true, break).
		int length = pItems1.length;
		for (int i = 0; i < length; i++) {
			if (tAdapter1.mSelectedSetting.get(i) != initPrivacyCopy1.get(i)) {
				isP1Updated = true;
				break;
			}
			isP1Updated = false;
		}

		length = pItems2.length;
		for (int i = 0; i < length; i++) {
			if (tAdapter2.mSelectedSetting.get(i) != initPrivacyCopy2.get(i)) {
				isP2Updated = true;
				break;
			}
			isP2Updated = false;
		}

		length = pItems3.length;
		for (int i = 0; i < length; i++) {
			if (tAdapter3.mSelectedSetting.get(i) != initPrivacyCopy3.get(i)) {
				isP3Updated = true;
				break;
			}
			isP3Updated = false;
		}

		// The upload task starts only when at least one list changed.
		if (isP1Updated || isP2Updated || isP3Updated) {
			StorePrivacySettingTask pvTask = new StorePrivacySettingTask();
			pvTask.execute();
		}
	}

	@Override
	public void onResume() {
		// initView and initActionBar re-run on every resume, including the first one after
		// onCreate. Each time they reload from the database and preferences and reset the
		// snapshots.
		initView();
		initActionBar();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		 // The 500 ms delay lets already queued work, such as the save and finish, run before the
		 // views are cleared.
		 mtHandler.postDelayed(clearRunnable, 500);
		super.onDestroy();
	}

	@Override
	public void onPause(){
		mtHandler.postDelayed(clearRunnable, 500);
		super.onPause();
	}
	
	private void clearMemory(){
		MUtils.clearLV(privacyLV1);
		MUtils.clearLV(privacyLV2);
		MUtils.clearLV(privacyLV3);
		MUtils.clearImageButton(backBtn);
		MUtils.clearImageButton(rightBtn);
		System.gc();
	}
	
	private static class MeeterHandler extends Handler {
		private final WeakReference<PrivacySetting> mActivity;

		public MeeterHandler(PrivacySetting activity) {
			mActivity = new WeakReference<PrivacySetting>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Returns null once the activity has been collected.
			PrivacySetting activity = mActivity.get();
			super.handleMessage(msg);
			switch (msg.what) {
			case 563:
				activity.finish();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * An inner, non-static class, because doInBackground reads the adapters, the item arrays and
	 * userID from the enclosing activity.
	 */
	class StorePrivacySettingTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			int result = 0;
			// These arrays supply the JSON keys. They are matched by position to the toggle lists.
			String[] nPVItems1 = getApplicationContext().getResources().getStringArray(R.array.privacy_sq_items1);
			String[] nPVItems2 = getApplicationContext().getResources().getStringArray(R.array.privacy_sq_items2);

			SharedPreferences cPreference = getSharedPreferences("MEETER", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = cPreference.edit();

			JSONObject privacyObj = new JSONObject();
			try {
				privacyObj.put("_id", userID);

				for (int i = 0, length = pItems1.length; i < length; i++) {
					if (!tAdapter1.mSelectedSetting.get(i)) {
						privacyObj.put(nPVItems1[i], "N");
					} else {
						privacyObj.put(nPVItems1[i], "Y");
					}
				}

				// The loop stops one short of pItems2.length, so the last toggle of list 2 is not
				// put into the JSON. After success it is stored in preferences under nPVItems2[2]
				// instead.
				for (int i = 0, length = pItems2.length - 1; i < length; i++) {
					if (!tAdapter2.mSelectedSetting.get(i)) {
						privacyObj.put(nPVItems2[i], "N");
					} else {
						privacyObj.put(nPVItems2[i], "Y");
					}
				}

				String uResult = LoginModel.updateUserCloudData(privacyObj);

				// Preferences and the database rows are updated only on an exact "success".
				// Otherwise result becomes 999999999. An exception leaves result at 0. Both of
				// these outcomes lead to the network-error toast.
				if (uResult.equals("success")) {
					editor.putBoolean(nPVItems2[2], tAdapter2.mSelectedSetting.get(2));
					editor.putBoolean("info_visible_pv", tAdapter3.mSelectedSetting.get(0));
					editor.commit();

					// The location toggles are written to both the user row and the dynamic row.
					// The friend toggles are written to the user row only.
					mtUser.setShareLoc(tAdapter1.mSelectedSetting.get(0) ? "Y" : "N");
					mtDynamicUser.setShareLoc(tAdapter1.mSelectedSetting.get(0) ? "Y" : "N");
					mtUser.setShareVIPLoc(tAdapter1.mSelectedSetting.get(1) ? "Y" : "N");
					mtDynamicUser.setShareVIPLoc(tAdapter1.mSelectedSetting.get(1) ? "Y" : "N");

					mtUser.setCheckFriend(tAdapter2.mSelectedSetting.get(0) ? "Y" : "N");
					mtUser.setFriRecom(tAdapter2.mSelectedSetting.get(1) ? "Y" : "N");
					mtUserDao.updateUserDB(mtUser);
					mtUserDao.updateUserDynamicDB(mtDynamicUser);

					result = 1;
				} else {
					result = 999999999;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Any value other than 1 shows the network-error toast.
			if (result == 1) {
				System.out.println("用户更新隐私设置成功");
			} else {
				System.out.println("用户更新隐私设置时网络错误");
				ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.network_error));
			}
		}
	}
}
