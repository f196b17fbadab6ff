/*
 * Lets the user rename a saved address. The record arrives as intent extras: an id, latitude,
 * longitude, place name and address. The place name goes into an editable field and the address
 * sits read-only beneath it. Confirm writes the trimmed name back through MTAddrDao, along with
 * the unchanged id, coordinates and address, then closes. The soft keyboard is forced open on
 * entry and hidden again on cancel, pause and destroy.
 */
package com.alvalor.meeter.menudetails;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MTAddrDao;
import com.alvalor.meeter.data.MTMeet;
import com.alvalor.meeter.util.MFormat;
import com.alvalor.meeter.util.MUtils;

public class EditAddr extends Activity implements OnClickListener {

	private EditText editDestinationAddress;
	private InputMethodManager imm;
	private int addrID;
	/**
	 * Filled by loadData from the intent. Only place is replaced by user input; the other three
	 * are written back exactly as received.
	 */
	private String addr, place, lat, lon;
	private Bundle aBundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ADJUST_PAN pans the window to keep the focused field visible above the keyboard instead
		// of resizing the layout.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.edit_addr);

		editDestinationAddress = (EditText) findViewById(R.id.editDestinationAddress);
		TextView destinationSubAddress = (TextView) findViewById(R.id.destinationSubAddress);

		initActionbar();

		// Must run before the setText calls below, since place and addr stay null until the extras
		// are read.
		loadData();

		editDestinationAddress.setText(place);
		editDestinationAddress.requestFocus();

		imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
		// SHOW_FORCED opens the keyboard at once, so every exit path below has to hide it
		// explicitly.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		destinationSubAddress.setText(addr);

	}

	@SuppressWarnings("deprecation")
	private void loadData() {

		// Requires the launcher to supply extras. getExtras returns null without them and the next
		// line would throw. A missing latList or lonList reads as 0.0, giving lat "0.0".
		aBundle = getIntent().getExtras();
		addrID = aBundle.getInt("addrID");
		lat = String.valueOf(aBundle.getDouble("latList"));
		lon = String.valueOf(aBundle.getDouble("lonList"));
		place = aBundle.getString("titleList");
		addr = aBundle.getString("addrList");

	}

	private void initActionbar() {
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);

		LayoutInflater inflator = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mTitleView = inflator.inflate(R.layout.custom_tmenu, null);
		getActionBar().setCustomView(mTitleView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

		TextView cancelBtn = (TextView) mTitleView.findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(this);

		TextView mainTitle = (TextView) mTitleView.findViewById(R.id.mainTitle);
		mainTitle.setText(getApplicationContext().getString(R.string.edit_addr_name));

		TextView saveBtn = (TextView) mTitleView.findViewById(R.id.confirmBtn);
		saveBtn.setText(getApplicationContext().getString(R.string.save));
		saveBtn.setOnClickListener(this);

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirmBtn:
			// Trimmed, so whitespace-only input becomes an empty string, which is saved as is.
			place = editDestinationAddress.getText().toString().trim();
			MTMeet mtMeetAddr = new MTMeet();
			mtMeetAddr.setAddrId(addrID);
			// Longitude is passed before latitude into the single location string.
			mtMeetAddr.setLocation(MFormat.jointString(lon, lat));
			mtMeetAddr.setPlace(place);
			mtMeetAddr.setAddress(addr);
			MTAddrDao mtAddrDao = new MTAddrDao(getApplicationContext());
			// The update targets the row matching addrID taken from the intent.
			mtAddrDao.updateAddrDB(mtMeetAddr);

			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom_s);
			break;
		case R.id.cancelBtn:

			// The button's window token is used to hide the keyboard, since the title bar shares
			// this activity's window.
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom_s);
			break;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Hides the keyboard so it does not stay up over whatever screen comes to the front.
		imm.hideSoftInputFromWindow(editDestinationAddress.getWindowToken(), 0);
	}

	@Override
	protected void onDestroy() {

		clearMemory();
		imm.hideSoftInputFromWindow(editDestinationAddress.getWindowToken(), 0);

		super.onDestroy();

	}

	private void clearMemory() {

		MUtils.clearEditText(editDestinationAddress);
		MUtils.clearInputMethodManager(this);
	}
}
