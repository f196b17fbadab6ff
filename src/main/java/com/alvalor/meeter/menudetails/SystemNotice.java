/*
 * Shows one stored message, chosen by the "_id" intent extra, with a title picked from its
 * sub-type, and puts a back button in a custom action bar. onCreate first reads the user's
 * nickname and the message, then calls initActionbar. The back-button listener uses the mtMessage
 * and mtMessageDao fields that onCreate sets. On leaving, it changes the message status from 0 to
 * 1 and saves it.
 */
package com.alvalor.meeter.menudetails;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MTMessage;
import com.alvalor.meeter.data.MTMessageDao;
import com.alvalor.meeter.data.MTUser;
import com.alvalor.meeter.data.MTUserDao;

public class SystemNotice extends Activity {

	private MTMessage mtMessage;
	private MTMessageDao mtMessageDao;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_notice);
		
		MTUserDao mtUserDao = new MTUserDao(SystemNotice.this);
		MTUser mtUser = new MTUser();
		// The user id is found by passing the fixed argument 0 to the DAO; the returned id then
		// loads the user record.
		int userID = mtUserDao.searchDBForUserID(0);
		mtUser = mtUserDao.findUserData(userID);
		String userName;
		// A null nickname, an empty one, or the literal text "null" all fall back to the generic
		// R.string.user label.
		if(mtUser.getNickName() == null || mtUser.getNickName().equals("") || mtUser.getNickName().equals("null")) {
			userName = getString(R.string.user);
		}else {
			userName = mtUser.getNickName();
		}
		
		mtMessageDao = new MTMessageDao(SystemNotice.this);
		// The default is 0 when the launching intent carries no "_id" extra.
		int messageID = getIntent().getIntExtra("_id", 0);
		mtMessage = new MTMessage();
		mtMessage = mtMessageDao.findMessage(messageID);
		String messageSubType = mtMessage.getMessageSubType();
		
		TextView messageTitle =(TextView) findViewById(R.id.messageTitle);
		TextView messageBody = (TextView) findViewById(R.id.messageBody);
		
		// Only sub-type "001" gets a personal greeting such as dear + name + ":"; every other
		// sub-type shows the generic system-notice title.
		if(messageSubType.equals("001")){
			messageTitle.setText(getString(R.string.dear) + userName + ":");
		}else {
			messageTitle.setText(getString(R.string.system_notice));
		}
		
		messageBody.setText(mtMessage.getContent());

		initActionbar();
	}
	
	public void initActionbar() {
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mTitleView = mInflater.inflate(R.layout.custom_imenu, null);
		getActionBar().setCustomView(mTitleView,
				new ActionBar.LayoutParams( 
						ActionBar.LayoutParams.MATCH_PARENT, 
						ActionBar.LayoutParams.MATCH_PARENT));
		ImageButton backBtn = (ImageButton) mTitleView.findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only a status of 0 is written back, so a message already at 1 causes no database
				// update.
				if(mtMessage.getStatus() == 0){
					mtMessage.setStatus(1);
					mtMessageDao.updateMessageDB(mtMessage);
				}
				SystemNotice.this.finish();
			}
		});
		TextView title = (TextView) mTitleView.findViewById(R.id.mainTitle);
		title.setText(getString(R.string.my_notice));
		ImageButton addNew = (ImageButton) mTitleView.findViewById(R.id.addnew);
		// The shared custom bar layout has an add button that this screen hides.
		addNew.setVisibility(View.GONE);
	}
}
