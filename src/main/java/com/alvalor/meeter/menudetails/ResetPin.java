/*
 * Changes the user's password in two background stages. Pressing confirm captures the three fields
 * and starts ValidateOriginPinTask. That task finds the signed-in user, picks mobile, email or
 * username as the account, hashes the old input and checks it with the server. Its onPostExecute
 * then requires a count of exactly 1, matching new entries, a valid format and a length of 6 to 31
 * before starting PinResetTask. PinResetTask hashes and uploads the new password, saves it locally
 * on "success", and stretches the run to at least 3 seconds. On success it finishes the activity
 * through handler message 563 after 1.5 s.
 */
package com.alvalor.meeter.menudetails;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.external.ToastUtil;
import com.alvalor.meeter.util.DataClassResource;
import com.alvalor.meeter.util.EncryptionUtil;
import com.alvalor.meeter.util.LoginModel;
import com.alvalor.meeter.util.MUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ResetPin extends Activity implements View.OnClickListener {
	private EditText originPinValue, newPinValue, newPinValueA;
	private RelativeLayout progressView;
	private ProgressBar progressBar;
	private TextView confirmBtn;
	private MTUserDao mtUserDao;
	/**
	 * Filled by ValidateOriginPinTask in the background and read later by PinResetTask, so a reset
	 * depends on validation having run first.
	 */
	private int signedID;
	private String account;
	/**
	 * The trimmed text captured when confirm is pressed. Both tasks read these strings, not the
	 * EditTexts.
	 */
	private String originPinInput, newPinInput, newPinAInput;
	private InputMethodManager imm;
	private boolean originPinValidation = false;
	private final MeeterHandler mtHandler = new MeeterHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_pin);
		originPinValue = (EditText) findViewById(R.id.originPinValue);
		newPinValue = (EditText) findViewById(R.id.newPinValue);
		newPinValueA = (EditText) findViewById(R.id.newPinValueA);
		progressView = (RelativeLayout) findViewById(R.id.progressView);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		originPinValue.requestFocus();
		originPinValue.setFocusable(true);
		originPinValue.setFocusableInTouchMode(true);

		imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);

		mtUserDao = new MTUserDao(getApplicationContext());
		initActionbar();
	}

	private void initActionbar() {
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View mTitleView = mInflater.inflate(R.layout.custom_tmenu, null);
		getActionBar().setCustomView(mTitleView,
				new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

		TextView cancelBtn = (TextView) mTitleView.findViewById(R.id.cancelBtn);
		confirmBtn = (TextView) mTitleView.findViewById(R.id.confirmBtn);

		TextView mainTitle = (TextView) mTitleView.findViewById(R.id.mainTitle);
		mainTitle.setText(getApplicationContext().getString(R.string.reset_password));
		confirmBtn.setText(getApplicationContext().getString(R.string.save));

		cancelBtn.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirmBtn:
			originPinInput = originPinValue.getText().toString().trim();
			newPinInput = newPinValue.getText().toString().trim();
			newPinAInput = newPinValueA.getText().toString().trim();

			// Only empty old or new input is rejected here. An empty confirmation entry is caught
			// later, when it fails to equal the new entry.
			if (originPinInput.equals("") || newPinInput.equals("") || originPinInput.equals("")
					|| originPinInput == null || newPinInput == null || originPinInput == null) {
				ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.input_pin));
				break;
			}

			// Reset before each attempt; the validation task sets it again from the server's
			// answer.
			originPinValidation = false;
			ValidateOriginPinTask vTask = new ValidateOriginPinTask();
			vTask.execute();
			break;
		case R.id.cancelBtn:
			this.finish();
			this.overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom_s);
			break;
		default:
			break;
		}
	}

	private void hideKeyboard() {
		// The guard avoids dereferencing a missing focused view.
		if (getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		hideKeyboard();
	}

	@Override
	protected void onDestroy() {
		hideKeyboard();
		// The keyboard is hidden before clearMemory releases the input method manager.
		clearMemory();
		super.onDestroy();
	}

	private void clearMemory() {
		MUtils.clearRelativeLayout(progressView);
		MUtils.clearProgressBar(progressBar);
		MUtils.clearEditText(newPinValue);
		MUtils.clearEditText(newPinValueA);
		MUtils.clearEditText(originPinValue);
		MUtils.clearInputMethodManager(this);
		// Drops a pending delayed 563, so a destroyed activity is not finished again.
		mtHandler.removeCallbacksAndMessages(null);
	}

	private static class MeeterHandler extends Handler {
		private final WeakReference<ResetPin> mActivity;

		public MeeterHandler(ResetPin activity) {
			mActivity = new WeakReference<ResetPin>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ResetPin activity = mActivity.get();
			super.handleMessage(msg);
			switch (msg.what) {
			case 563:
				activity.finish();
				activity.overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom_s);
				break;
			default:
				break;
			}
		}
	}

	// 内部类，继承于AsyncTask
	class PinResetTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			// Relies on a view holding focus; the validation task's onPreExecute does the same.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			progressView.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int result = 0; // 1-success 999999999-network error
			long startTime = System.currentTimeMillis();

			try {
				// When signedID equals 100000009, nothing is sent and result stays 0.
				// onPostExecute then shows the network-error toast.
				if (signedID != 100000009) {
					// hash password
					String securePassword = EncryptionUtil.getMPassword(newPinInput);
					JSONObject pinObj = new JSONObject();
					pinObj.put("_id", signedID);
					pinObj.put("Passwd", securePassword);
					String pinResetResult = LoginModel.updateUserCloudData(pinObj);
					if (pinResetResult.equals("success")) {
						// update the new password in SharedPreference
						LoginModel.saveSharedPreference(getApplicationContext(), account, securePassword,
								newPinInput.length(), "LOGIN_NOT_CONFIRMED", 0);
						result = 1;
					} else {
						result = 999999999;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} // end of try

			// Pads short runs to 3 seconds. For example, a 1200 ms call sleeps for a further 1800
			// ms, while a call taking 3000 ms or more is not padded.
			long loadingTime = System.currentTimeMillis() - startTime;
			if (loadingTime < 3000) {
				try {
					Thread.sleep(3000 - loadingTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Covers 0 (an exception or the skipped id) and 999999999 (the server did not answer
			// "success"). Both hide the progress overlay and show an error.
			if (result != 1) {
				progressView.setVisibility(View.GONE);
				ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.network_error));
			} else {
				progressBar.setVisibility(View.GONE);
				progressView.setVisibility(View.GONE);
				ToastUtil
						.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.pin_reset_success));
				// finish current activity smoothly
				mtHandler.sendEmptyMessageDelayed(563, 1500);
			}
		}
	}

	class ValidateOriginPinTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int result = 0;
			// Reads the signed-in id and then looks up the same user record three times, once for
			// each field.
			signedID = mtUserDao.searchDBForUserID(0);
			account = mtUserDao.findUserData(signedID).getUserName();
			String Tel = mtUserDao.findUserData(signedID).getTel();
			String eMail = mtUserDao.findUserData(signedID).getEmail();
			// account could be eMail or mobile or nickName
			String validationAccount = account;
			// Account preference order: a valid mobile number, then a valid email, then the
			// username.
			if (Tel != null && DataClassResource.isMobileNO(Tel)) {
				validationAccount = Tel;
			} else if (eMail != null && DataClassResource.isEmail(eMail)) {
				validationAccount = eMail;
			}

			LoginModel.validateAccount(validationAccount);

			try {
				String secureOPassword = EncryptionUtil.getMPassword(originPinInput);
				JSONObject checkPasswordResult = LoginModel.checkPassword(validationAccount, secureOPassword);
				// Only a count of exactly 1 is accepted. An exception leaves result at 0, which
				// shows the old-password error.
				result = checkPasswordResult.getInt("count");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 1) {
				originPinValidation = true;
				if (newPinInput.equals(newPinAInput)) {
					if (DataClassResource.pinFormat(newPinInput)) {
						// check length
						if (newPinInput.length() < 6) {
							ToastUtil.mtToast(getApplicationContext(),
									getApplicationContext().getString(R.string.too_short_pin));
							return;
						} else if (newPinInput.length() >= 32) {
							ToastUtil.mtToast(getApplicationContext(),
									getApplicationContext().getString(R.string.too_long_pin));
							return;
						}
						PinResetTask updateTask = new PinResetTask();
						updateTask.execute();
					} else {
						ToastUtil.mtToast(getApplicationContext(),
								getApplicationContext().getString(R.string.pin_format_error));
					}
				} else {
					ToastUtil.mtToast(getApplicationContext(),
							getApplicationContext().getString(R.string.new_pins_not_same));
				}
			} else {
				originPinValidation = false;
				System.out.println("用户重置密码时输入旧密码错误");
				// Unlike the other toasts, this one passes the string resource id directly.
				ToastUtil.msToast(getApplicationContext(), R.string.origin_pin_error);
			}
		}
	}
}
