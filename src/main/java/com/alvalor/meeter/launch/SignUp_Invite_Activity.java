/*
 * Offers friend-finding options after sign-up as a list built from a string array. The first item
 * opens phone contacts, and the second opens friend search and closes this screen. The skip button
 * stores the first-launch flag in preferences and opens the main screen. The handler does nothing
 * with messages and exists only to run delayed cleanup of the list, which onResume undoes by
 * rebuilding the list. Pressing back twice within 4 seconds ends the process.
 */
package com.alvalor.meeter.launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.alvalor.meeter.MainActivity;
import com.alvalor.meeter.R;
import com.alvalor.meeter.external.ToastUtil;
import com.alvalor.meeter.friends.MobileContacts;
import com.alvalor.meeter.friends.SearchFriend_Activity;
import com.alvalor.meeter.util.MUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SignUp_Invite_Activity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener{

	public static final String SIGNUP_ACTION = "android.intent.action.SIGNUP_ACTION";
	
	private ListView inviteLV;
	/**
	 * Loaded once in onCreate and reused each time initData rebuilds the list.
	 */
	private String[] friItems;
	
	private final MeeterHandler mtHandler = new MeeterHandler(this);
	
	/**
	 * Ignores every message; it is used only to post clearRunnable.
	 */
	private static class MeeterHandler extends Handler {
		
		private final WeakReference<SignUp_Invite_Activity> mActivity; 
		
		public MeeterHandler(SignUp_Invite_Activity activity){
			mActivity = new WeakReference<SignUp_Invite_Activity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg){
			@SuppressWarnings("unused")
			final SignUp_Invite_Activity activity = mActivity.get();
		}
	}
	
	private final Runnable clearRunnable = new Runnable() {
		
		@Override
		public void run() {
			
			clearMemory();
			mtHandler.removeCallbacksAndMessages(null);
		}
	};
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.signup_invite_view);
		
		friItems = getApplicationContext().getResources().getStringArray(R.array.invite_friends);
		initData();
	}
	
	/**
	 * Each string becomes a map under the key "itemName", bound to R.id.itemName in each row; the
	 * list position therefore matches the array index that onItemClick switches on.
	 */
	private void initData(){
		
		/* === === === 首次载入页面(功能选项) === === === */
		/* 此listview用于首次载入页面(即:登录/注册之后) */
		List<Map<String,Object>> inviteItems = new ArrayList<Map<String,Object>>();
		for(int i = 0; i < friItems.length; i++){
			
			Map<String, Object> inviteItem = new HashMap<String, Object>();
			inviteItem.put("itemName", friItems[i]);
			inviteItems.add(inviteItem);
		}
		
		final SimpleAdapter simpleAdapter = new SimpleAdapter(getApplicationContext(),inviteItems,R.layout.invite_item,
				new String[]{"itemName"},new int[]{R.id.itemName});
		
		inviteLV = (ListView)findViewById(R.id.findFriendsList);
		inviteLV.setAdapter(simpleAdapter);
		inviteLV.setOnItemClickListener(this);
		
		final Button ignoreBtn = (Button)findViewById(R.id.ignoreFriendInvitation);
		ignoreBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		
		case R.id.ignoreFriendInvitation:
			/* 在SharedPreference中记录首次启动标记 */
			firstLaunchSet(getApplicationContext(), true);
			// The marker extra is passed along to MainActivity, and this screen is closed after a
			// fade transition.
			final Intent mIntent = new Intent(SignUp_Invite_Activity.this, MainActivity.class);
			mIntent.putExtra("firstLaunch", "firstLaunch");
			startActivity(mIntent);
			overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, 
			final int position, final long id) {
		/* === === === === 首次载入页面(好友列表) === === === === */
		switch(position){
		
		// Opening contacts leaves this screen in place, so returning comes back here, while the
		// search item (1) finishes it.
		case 0:
			final Intent fIntent = new Intent(SignUp_Invite_Activity.this, MobileContacts.class);
			fIntent.putExtra("initFromSignUpView", "initFromSignUpView");
			startActivity(fIntent);
			break;
			
		case 1:
		
			final Intent nIntent = new Intent(SignUp_Invite_Activity.this, SearchFriend_Activity.class);
			nIntent.putExtra("initFromSignUpView", "initFromSignUpView");
			startActivity(nIntent);
			finish();
			break;
			
		}
	}
	
	private void clearMemory(){
		
		MUtils.clearLV(inviteLV);
		// Only asks the runtime to collect garbage; it does not force a collection.
		System.gc();
	}
	
	@Override
	protected void onResume() {	
		
		// Rebuilds the list on each return, since onPause schedules clearRunnable to empty it.
		initData();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		
		mtHandler.postDelayed(clearRunnable, 800);
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		
		// Schedules the same cleanup as onDestroy, 800 ms after the screen loses focus.
		mtHandler.postDelayed(clearRunnable, 800);
		super.onPause();
	}
	
	/*
	 * Stores the first-launch flag in the "MEETER" preferences.
	 */
	public static void firstLaunchSet(final Context context, final boolean isFirstLaunch){
		
		final SharedPreferences cPreference = context.getSharedPreferences("MEETER", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = cPreference.edit();
		editor.putBoolean("firstLaunch", isFirstLaunch);
		// commit writes synchronously on the calling thread before returning.
		editor.commit();
	}
	
	/**
	 * Double-back-to-quit flag, cleared by a Timer task 4000 ms after the first back press.
	 */
	private boolean isExit = false;
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event){
		
		if(keyCode == KeyEvent.KEYCODE_BACK){
			
			if(!isExit){
				
				isExit = true;
				ToastUtil.mstToast(getApplicationContext(), getApplicationContext().getString(R.string.press_again_to_quit));
				final Timer tExit = new Timer();
				TimerTask task = new TimerTask() {
					
					@Override
					public void run() {
						
						isExit = false;
					}
				};
				tExit.schedule(task, 4000);
				
			}else{
				
				this.finish();
				System.exit(0);
			}
		}
		return false;
	}
}
