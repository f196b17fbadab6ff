package com.alvalor.meeter.menudetails;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvalor.meeter.R;

// 隐私政策与使用条款（静态页面）
public class PrivacyAndPolicy extends Activity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_policy);

		initActionBar();
	}

	public void initActionBar() {

		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);

		LayoutInflater inflator = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mTitleView = inflator.inflate(R.layout.custom_imenu, null);
		getActionBar().setCustomView(mTitleView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

		ImageButton backBtn = (ImageButton) mTitleView.findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);

		TextView mainTitle = (TextView) mTitleView.findViewById(R.id.mainTitle);
		mainTitle.setText(getApplicationContext().getString(R.string.privacy_policy));

		ImageButton addnew = (ImageButton) mTitleView.findViewById(R.id.addnew);
		addnew.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.backBtn:
			overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
			finish();
			break;
		}

	}

}
