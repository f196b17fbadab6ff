/*
 * Runs HelpCenter's setup, then swaps in the privacy layout and retitles it; the action bar's
 * custom view must contain mainTitle once super.onCreate returns.
 */
package com.alvalor.meeter.menudetails;

import android.os.Bundle;
import android.widget.TextView;

import com.alvalor.meeter.R;

// 隐私政策与使用条款：与帮助中心相同的静态页面，换上政策正文和标题
public class PrivacyAndPolicy extends HelpCenter {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_policy);
		((TextView) getActionBar().getCustomView().findViewById(R.id.mainTitle)).setText(R.string.privacy_policy);
	}
}
