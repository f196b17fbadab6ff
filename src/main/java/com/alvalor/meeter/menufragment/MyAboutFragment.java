/*
 * Builds the about screen, which has a version label, a list of titles from the about_titles
 * string array, and a footer that opens the privacy page. Each title becomes a one-entry map that
 * Setting_Adapter shows in aboutLV. Taps are routed by position: 0 opens the market page for the
 * package, 1 opens feedback, 2 opens help, and any other position does nothing. onResume rebuilds
 * the list and adapter. onPause and onDestroy each schedule a delayed clear of the list.
 */
package com.alvalor.meeter.menufragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvalor.meeter.R;
import com.alvalor.meeter.menudetails.FeedBack;
import com.alvalor.meeter.menudetails.HelpCenter;
import com.alvalor.meeter.menudetails.PrivacyAndPolicy;
import com.alvalor.meeter.menudetails.Setting_Adapter;
import com.alvalor.meeter.util.JPushUtil;
import com.alvalor.meeter.util.MUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyAboutFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	private ListView aboutLV;
	private List<Map<String, Object>> aboutDataList;
	/**
	 * This starting array of four is replaced by the resource array in initData before it is read.
	 */
	private String[] aboutItem = new String[4];
	private TextView appVersion; 
	private LinearLayout privacy;
	private final MeeterHandler mtHandler = new MeeterHandler(MyAboutFragment.this);
	private String currentVersion;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.about_view, container, false);
		aboutLV = (ListView) rootView.findViewById(R.id.aboutLV);
		appVersion = (TextView) rootView.findViewById(R.id.appVersion);
		privacy = (LinearLayout) rootView.findViewById(R.id.footerView);
		privacy.setOnClickListener(this);
		currentVersion = JPushUtil.getAppVersionName(getActivity().getApplicationContext());
		// For example, a version name of 1.2 is shown as "V 1.2".
		appVersion.setText("V " + currentVersion);
		initData();
		initView();
		return rootView;
	}
	
	/**
	 * Each call builds a new list, so repeated calls do not add duplicate rows.
	 */
	private void  initData() {
		aboutItem = getActivity().getApplicationContext().getResources().getStringArray(R.array.about_titles);
		aboutDataList = new ArrayList<Map<String, Object>>();
		for (int i=0; i < aboutItem.length; i++) {
			Map<String, Object> aboutListItem = new HashMap<String, Object>();
			// "setItem" is the only key each row map carries.
			aboutListItem.put("setItem", aboutItem[i]);
			aboutDataList.add(aboutListItem);
		}
	}
	
	private void initView(){
		// A new adapter is attached on every call, replacing any adapter set earlier.
		Setting_Adapter aboutAdapter = new Setting_Adapter(getActivity().getApplicationContext(), aboutDataList);
		aboutLV.setAdapter(aboutAdapter);
		aboutLV.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions follow the order of the about_titles array, so reordering that resource
		// changes which screen each row opens.
		switch (position) {
		case 0:
			Uri uri = Uri.parse("market://details?id=" + Meeter());  
	        Intent rIntent = new Intent(Intent.ACTION_VIEW, uri); 
	        // The new-task flag starts the market view outside this app's task.
	        rIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);     
	        startActivity(rIntent);
	        break;
		case 1:
			Intent fIntent = new Intent(MyAboutFragment.this.getActivity(), FeedBack.class);
			startActivity(fIntent);
			break;
		case 2:
			Intent hIntent = new Intent(MyAboutFragment.this.getActivity(), HelpCenter.class);
			startActivity(hIntent);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns the package id as a fixed string, not read from the context.
	 */
	private String Meeter(){
		return "com.alvalor.meeter";
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.footerView) {
			Intent pp = new Intent(MyAboutFragment.this.getActivity(), PrivacyAndPolicy.class);
			startActivity(pp);
		}
	}
	
	@Override
    public void onResume() {
		// onCreateView has already built the data and adapter, so the first display builds them
		// twice.
		initData();
		initView();
        super.onResume();
    }

	@Override
    public void onDestroy() {
		// Clearing waits 500 ms after destruction begins.
		mtHandler.postDelayed(clearRunnable, 500);
        super.onDestroy();
    }
	
	@Override
    public void onPause() {
		mtHandler.postDelayed(clearRunnable, 500);
        super.onPause();
    }

	private final Runnable clearRunnable = new Runnable() {
		@Override
		public void run() {
			clearMemory();
			// Removing every callback also drops a second pending clear. For example, when onPause
			// and onDestroy both post one, the first run cancels the other.
			mtHandler.removeCallbacksAndMessages(null);
		}
	};
	
	private void clearMemory() {
		MUtils.clearLV(aboutLV);
		// This only requests a collection; the runtime may ignore it.
		System.gc();
	}
	
	/**
	 * Holds the fragment through a WeakReference, so a queued message does not keep the fragment
	 * reachable.
	 */
	private static class MeeterHandler extends Handler {
		private final WeakReference<MyAboutFragment> mActivity;
		
		public MeeterHandler(MyAboutFragment activity) {
			mActivity = new WeakReference<MyAboutFragment>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			MyAboutFragment fragment = mActivity.get();
		}
	}
}
