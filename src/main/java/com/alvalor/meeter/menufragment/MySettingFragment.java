/*
 * Shows a settings screen made of two list views, each fed to a Setting_Adapter as a list of maps
 * keyed "setItem" and "setValue", and routes row taps to other screens by list id and row
 * position. The logout button and both buttons of the confirm dialog it opens all send their
 * clicks to the one onClick, where confirming wipes local data and returns to sign-in. onResume
 * rebuilds both lists and adapters. onPause and onDestroy post a delayed runnable through a weakly
 * held handler, and that runnable clears the lists and dismisses the dialog.
 */
package com.alvalor.meeter.menufragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MCloudStorage;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.launch.SignIn_Activity;
import com.alvalor.meeter.menudetails.NotificationSetting;
import com.alvalor.meeter.menudetails.PrivacySetting;
import com.alvalor.meeter.menudetails.ResetPin;
import com.alvalor.meeter.menudetails.Setting_Adapter;
import com.alvalor.meeter.util.MUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MySettingFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener{
	/**
	 * Used only to post clearRunnable with a delay and to drop its pending callbacks.
	 */
	private MeeterHandler mtHandler = new MeeterHandler(this);
	private SharedPreferences mPref;
	
	private ListView settingLV1,settingLV2;
	private Button logoutButton;
	private MTUserDao mtUserDao;
	private List<Map<String, Object>> settingDataList1;
	private List<Map<String, Object>> settingDataList2;
	/**
	 * Placeholders that initData replaces with resource arrays. setValue1 is read at the same
	 * index as setItem1, so set_values needs at least as many entries as set_first_titles.
	 */
	private String[] setItem1 =new String[3];
	private String[] setValue1 =new String[3];
	private String[] setItem2 =new String[2];
	/**
	 * Never replaced, so the second list always shows empty values, and set_second_titles must
	 * have no more than two entries or initData throws ArrayIndexOutOfBoundsException.
	 */
	private String[] setValue2 ={"", ""};
	/**
	 * Created anew on each logout tap and stays null until the first one; clearMemory passes it on
	 * even when it is null.
	 */
	private Dialog logoutDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.setting_view, container, false);
		mtUserDao = new MTUserDao(getActivity().getApplicationContext());
		
		settingLV1 = (ListView) rootView.findViewById(R.id.settingLV1);
		settingLV2 = (ListView) rootView.findViewById(R.id.settingLV2);
		// Same "MEETER" file that logout clears entirely and that AppRater and EventAlarmReceiver
		// also read.
		mPref = getActivity().getSharedPreferences("MEETER", Context.MODE_PRIVATE);
	
		logoutButton = (Button) rootView.findViewById(R.id.logoutButton);
		logoutButton.setOnClickListener(this);
		
		// initData must run before initView, since the adapters are built from the lists it fills.
		initData();
		initView();
		return rootView;
	}
	
	private void initData(){
		setValue1 = getActivity().getApplicationContext().getResources().getStringArray(R.array.set_values);
		setItem1 = getActivity().getApplicationContext().getResources().getStringArray(R.array.set_first_titles);
		setItem2 = getActivity().getApplicationContext().getResources().getStringArray(R.array.set_second_titles);
				
		// 设置列表项：标题与对应的值
		settingDataList1 = new ArrayList<Map<String, Object>>();
		// One map per title, so with three titles the first list gets three rows, each pairing
		// title j with value j.
		for (int j = 0, length = setItem1.length; j < length; j++) {
			Map<String, Object> setListItem1 = new HashMap<String, Object>();
			setListItem1.put("setItem", setItem1[j]);
			setListItem1.put("setValue", setValue1[j]);
			settingDataList1.add(setListItem1);
		}
		
		settingDataList2 = new ArrayList<Map<String, Object>>();
		for (int j = 0, length = setItem2.length; j < length; j++) {
			Map<String, Object> setListItem2 = new HashMap<String, Object>();
			setListItem2.put("setItem", setItem2[j]);
			setListItem2.put("setValue", setValue2[j]);
			settingDataList2.add(setListItem2);
		}
	}

	/**
	 * Builds fresh adapters on each call; because onResume also calls this, the first display
	 * builds them twice.
	 */
	private void initView() {
		Setting_Adapter settingAdapter1 = new Setting_Adapter(getActivity().getApplicationContext(), settingDataList1);
		settingLV1.setAdapter(settingAdapter1);
		settingLV1.setOnItemClickListener(this);
		
		Setting_Adapter settingAdapter2 = new Setting_Adapter(getActivity().getApplicationContext(), settingDataList2);
		settingLV2.setAdapter(settingAdapter2);
		settingLV2.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Dispatches first on the list's view id, then on the row position. Only row 0 of the
		// first list and rows 0 and 1 of the second start a screen; every other row does nothing.
		switch (parent.getId()) {
		case R.id.settingLV1:
			switch (position) {
			case 0:
				Intent pIntent = new Intent(getActivity(), ResetPin.class);
				startActivity(pIntent);
				// Must follow startActivity so the slide-up entry animation applies to ResetPin.
				getActivity().overridePendingTransition(R.anim.slide_from_bottom,R.anim.stay_still);
				break;
			case 1:
				break;
			default:
				break;
			}
			break;
		case R.id.settingLV2:
			switch (position) {
			case 0:
				Intent nIntent = new Intent(getActivity(), NotificationSetting.class);
				startActivity(nIntent);
				break;
			case 1:
				Intent pIntent = new Intent(getActivity(), PrivacySetting.class);
				startActivity(pIntent);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tDDismissBtn:
			logoutDialog.dismiss();
			break;
			
		case R.id.tDConfirmBtn:
			// Dismiss the dialog, run the local cleanup calls below, and only then open sign-in
			// and finish the hosting activity, so this screen is not left on the back stack.
			logoutDialog.dismiss();
			mtUserDao.clearAllDBTable();
			MTUserDao.deleteDBByName(getActivity()); // 删除数据库
			JPushInterface.clearAllNotifications(getActivity());
			JPushInterface.stopPush(getActivity());
			// commit writes synchronously and removes every key in "MEETER", so AppRater's
			// counters and the alarm sound and vibration toggles also fall back to their defaults.
			mPref.edit().clear().commit();
			MCloudStorage.deleteMeeterFile(getActivity());
			Intent lIntent = new Intent(getActivity(), SignIn_Activity.class);
			startActivity(lIntent);
			getActivity().overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
			getActivity().finish();
			break;
			
		case R.id.logoutButton:
			// A new dialog on each tap; its title is hidden and only the confirm message shows.
			logoutDialog = new Dialog(getActivity()); 
			logoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			logoutDialog.setContentView(R.layout.malert_tdialog);
			logoutDialog.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);
			TextView titleText = (TextView) logoutDialog.findViewById(R.id.alertTitle);
			TextView bodyText = (TextView) logoutDialog.findViewById(R.id.alertMessage);
			titleText.setVisibility(View.GONE);
			bodyText.setVisibility(View.VISIBLE);
			bodyText.setText(getActivity().getApplicationContext().getString(R.string.logout_confirm_));
			
			Button cancelBtn = (Button) logoutDialog.findViewById(R.id.tDDismissBtn);
			Button confirmBtn = (Button) logoutDialog.findViewById(R.id.tDConfirmBtn);
			
			confirmBtn.setText(getActivity().getApplicationContext().getString(R.string.negative_ok));
			
			// Both dialog buttons call back into onClick, where their ids choose between dismiss
			// and logout.
			cancelBtn.setOnClickListener(MySettingFragment.this);
			confirmBtn.setOnClickListener(MySettingFragment.this);
			logoutDialog.show();
			
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		// Rebuilds data and adapters on every resume, including the first one right after
		// onCreateView.
		initData();
		initView();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		mtHandler.postDelayed(clearRunnable, 500);
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		// Schedules the clear 500 ms after each pause as well, not only on destroy.
		mtHandler.postDelayed(clearRunnable, 500);
		super.onPause();
	}

	private final Runnable clearRunnable = new Runnable(){
		@Override
		public void run() {
			clearMemory();
			// Drops every other pending post, so when onPause and onDestroy both scheduled a
			// clear, only the first one runs.
			mtHandler.removeCallbacksAndMessages(null);
		}
	};

	/**
	 * 清理所有对象，防止内存溢出。
	 */
	private void clearMemory(){
		// Passes both list views and the logout dialog to the MUtils helpers, then requests a
		// garbage collection; the dialog is still null if logout was never tapped.
		MUtils.clearLV(settingLV1);
		MUtils.clearLV(settingLV2);
		MUtils.dismissDialog(logoutDialog);
		System.gc();
	}
	
	/**
	 * Keeps only a weak reference, so queued delayed posts do not keep the fragment reachable.
	 */
	private static class MeeterHandler extends Handler {
		private final WeakReference<MySettingFragment> mActivity;

		public MeeterHandler(MySettingFragment activity) {
			mActivity = new WeakReference<MySettingFragment>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final MySettingFragment fragment = mActivity.get();
		}
	}

}
