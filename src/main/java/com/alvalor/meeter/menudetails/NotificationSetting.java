/*
 * Screen for notification toggles kept in the "MEETER" SharedPreferences. initView reads six
 * boolean keys, each defaulting to true, into two SparseBooleanArrays that back two Toggle_Adapter
 * lists labelled from string resources. Tapping the custom back button writes each adapter's
 * mSelectedSetting back, index by index, under keys taken from two further string arrays, then
 * finishes. onPause and onDestroy post a delayed clearing of the list views and buttons through a
 * handler that holds the activity only weakly.
 */
package com.alvalor.meeter.menudetails;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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
import com.alvalor.meeter.util.MUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class NotificationSetting extends Activity implements View.OnClickListener{
		
	/** Component Instance ***/
	private View mTitleView;
	private ImageButton backBtn,rightBtn;
	private TextView mainTitle;
	private SharedPreferences cPreference;
	
	private Toggle_Adapter tAdapter1,tAdapter2;
	private ListView notificationLV1,notificationLV2;
	
	/**
	 * Initial toggle states keyed by row index, starting at 0 in label order.
	 */
	private SparseBooleanArray initSelectedSetting1,initSelectedSetting2;

	private final MeeterHandler mtHandler = new MeeterHandler(this);
	
    /**
     * Clears the views, then drops anything still queued on the handler. For example, if pause
     * posts at t and destroy posts shortly after, the run at t+300 ms removes the second post if
     * it is still pending.
     */
    private final Runnable clearRunnable = new Runnable(){
        @Override
        public void run() {

            clearMemory();
            mtHandler.removeCallbacksAndMessages(null);
        }
    };	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_view);  
        
        /** Init Action Bar **/
        initActionBar();
        
        initView();
        
	}
	
	private void initView(){

	    cPreference = getApplicationContext().getSharedPreferences("MEETER",
	                Context.MODE_PRIVATE);
	    
	    initSelectedSetting1 = new SparseBooleanArray();	    
	    initSelectedSetting2 = new SparseBooleanArray();	
	    
	    /** Initialize notification toggles from preferences **/
	    initSelectedSetting1.put(0, cPreference.getBoolean("event_invi_noti", true));
	    initSelectedSetting1.put(1, cPreference.getBoolean("friend_invi_noti", true));
	    initSelectedSetting1.put(2, cPreference.getBoolean("event_update_noti", true));
	    initSelectedSetting1.put(3, cPreference.getBoolean("friend_mess_noti", true));
	    
	    initSelectedSetting2.put(0, cPreference.getBoolean("voice_noti", true));
	    initSelectedSetting2.put(1, cPreference.getBoolean("vibration_noti", true));
	    
	    // These label lengths bound the save loops, so each key array must have at least as many
	    // entries, or saving throws ArrayIndexOutOfBoundsException.
	    nItems1 = getApplicationContext().getResources().getStringArray(R.array.noti_items);
	    nItems2 = getApplicationContext().getResources().getStringArray(R.array.noti_basic_items);
	    
		notificationLV1 = (ListView)findViewById(R.id.notificationLV1);
		notificationLV2 = (ListView)findViewById(R.id.notificationLV2);
		
		tAdapter1 = new Toggle_Adapter(getApplicationContext(), Arrays.asList(nItems1), initSelectedSetting1);
		tAdapter2 = new Toggle_Adapter(getApplicationContext(), Arrays.asList(nItems2), initSelectedSetting2);
		
		notificationLV1.setAdapter(tAdapter1);
		notificationLV2.setAdapter(tAdapter2);
				    
	}
	
	/**
	 * Filled in initView and read by savePreferenceSetting for loop bounds.
	 */
	private String[] nItems1,nItems2;
	
	private void initActionBar (){
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true); 
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		// Replaces the default home icon and title with a custom layout. Its extra right button is
		// hidden because this screen has no add action.
		mTitleView = inflater.inflate(R.layout.custom_imenu, null);  
		getActionBar().setCustomView(mTitleView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

		backBtn = (ImageButton) mTitleView.findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);

		mainTitle = (TextView) mTitleView.findViewById(R.id.mainTitle);
		mainTitle.setText(getApplicationContext().getString(R.string.set_notification));

		rightBtn=(ImageButton)mTitleView.findViewById(R.id.addnew);
		rightBtn.setVisibility(View.GONE);
        
	}

	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.backBtn:
			// Saving must come before finish so the toggles are written while the adapters still
			// exist.
			savePreferenceSetting();
			finish();
			break;
		}
	}
	
	private void savePreferenceSetting() {
		/** Save Preferences **/
		
		String[] nSPItems1 = getApplicationContext().getResources().getStringArray(R.array.noti_sp_items);
		String[] nSPItems2 = getApplicationContext().getResources().getStringArray(R.array.noti_sp_basic);
			
		SharedPreferences.Editor editor = cPreference.edit();
		
        int l = nItems1.length;
		// Row i's state is written under key i, and an index the adapter has no entry for reads as
		// false.
		for (int i=0;i<l;i++){
			if (!tAdapter1.mSelectedSetting.get(i)){
				/** Off **/
				editor.putBoolean(nSPItems1[i], false);
			} else {
				editor.putBoolean(nSPItems1[i], true);
			}
		}

        l = nItems2.length;
		for (int i=0;i<l;i++){
			if (!tAdapter2.mSelectedSetting.get(i)){
				/** Off **/
				editor.putBoolean(nSPItems2[i], false);
			} else {
				editor.putBoolean(nSPItems2[i], true);
			}
		}
		
		// commit writes synchronously and its boolean result is ignored.
		editor.commit();

	}
	
	/**
	 * Because onPause schedules the views to be cleared, this re-reads preferences and rebuilds
	 * the adapters and action bar on each resume. On first launch it repeats the work already done
	 * in onCreate.
	 */
	@Override
	public void onResume(){
		initView();
		initActionBar();
		super.onResume();
	}
	
	@Override
	public void onDestroy(){
		mtHandler.postDelayed(clearRunnable, 300);
		super.onDestroy();
	}
	
	@Override
	public void onPause(){
		mtHandler.postDelayed(clearRunnable, 300);
		super.onPause();
	}
	
	/**
	 * System.gc only requests a collection; the runtime may ignore it.
	 */
	private void clearMemory(){
		MUtils.clearLV(notificationLV1);
		MUtils.clearLV(notificationLV2);
		MUtils.clearImageButton(backBtn);
		MUtils.clearImageButton(rightBtn);
		System.gc();
	}
	/**
	 * Exists to run the posted clearRunnable. handleMessage only reads the weak reference and
	 * defers to Handler.
	 */
	private static class MeeterHandler extends Handler{
        private final WeakReference<NotificationSetting> mActivity;
 
        public MeeterHandler(NotificationSetting activity){
            mActivity = new WeakReference<NotificationSetting>(activity);
        }
 
        @Override
        public void handleMessage(Message msg){
        	NotificationSetting activity = mActivity.get();
            super.handleMessage(msg);
        }
    }
}
