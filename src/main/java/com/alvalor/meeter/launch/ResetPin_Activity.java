/*
 * Runs a PIN reset screen in two steps: the account first proves ownership with a one-time code,
 * then a new PIN is written to the cloud. An email account gets a code generated and mailed by
 * CodeValidationTask, which stores it in the "MEETER" preferences; a mobile account gets its code
 * through SMSSDK, whose callbacks reach the main thread through handler. Both paths end in
 * codeValidated, which sets validationStatus, and the reset button checks that flag before
 * PinUpdateTask runs. A successful update posts finishRunnable on mtHandler, which opens
 * SignIn_Activity, while onDestroy schedules clearRunnable to release the views and timers.
 */
package com.alvalor.meeter.launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.alvalor.meeter.R;
import com.alvalor.meeter.external.ToastUtil;
import com.alvalor.meeter.util.DataClassResource;
import com.alvalor.meeter.util.EncryptionUtil;
import com.alvalor.meeter.util.LoginModel;
import com.alvalor.meeter.util.MUtils;
import com.alvalor.meeter.util.SendEmail;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ResetPin_Activity extends Activity implements View.OnClickListener {
	private InputMethodManager imm;
	private Button getCodeAgain, showPin, showPin2, resetPin, previous;
	private ImageView rightCode;
	private EditText inputCode, inputNewPin, inputNewPinA;
	/**
	 * newPin1 is written on the main thread in onClick and read later on the background thread by
	 * PinUpdateTask.doInBackground, so it must be set before the task is executed.
	 */
	private String userAccount, newPin1, newPin2;
	/**
	 * Falls back to 100000009 when the launching intent carries no "userIDForCode"; PinUpdateTask
	 * skips the cloud update entirely for that value.
	 */
	private int userID;
	private final MeeterHandler mtHandler = new MeeterHandler(this);
	/**
	 * getCodeCounter caps code requests at 5 and is reset in onResume; validationCounter caps
	 * email code checks at 7 and is never reset here.
	 */
	private int getCodeCounter = 0, validationCounter = 0;
	/**
	 * ready records that initSMSSDK registered an event handler, so onDestroy only unregisters
	 * when registration happened.
	 */
	private boolean validationStatus = false, ready = false;
	private RelativeLayout progressView;
	private ProgressBar progressBar;
	private TextView progressFinish;
	private CountDownTimer resendCodeTimer;
	/**
	 * Receives SMSSDK events that afterEvent repackages as arg1 = event, arg2 = result and obj =
	 * data, so the UI work below runs on the thread this Handler was created on.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			int event = msg.arg1;
			int result = msg.arg2;
			Object data = msg.obj;
			Log.e("validation event", "event=" + event);
			if (result == SMSSDK.RESULT_COMPLETE) {
				if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
					codeValidated();
				} else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
					ToastUtil.mtToast(
							getApplicationContext(),
							getApplicationContext().getString(
									R.string.code_sent_to_mobile));
					System.out.println("resetpin验证码发出了");// 获取验证码成功
				}
			} else {
				// On failure obj is cast to Throwable and its message is parsed as JSON with
				// "status" and "detail"; if the cast or the parse throws, the empty catch shows
				// nothing.
				try {
					((Throwable) data).printStackTrace();
					JSONObject object = new JSONObject(
							((Throwable) data).getMessage());
					String des = object.optString("detail");
					int status = object.optInt("status");
					// A toast appears only when both a positive status and a non-empty detail are
					// present; codes with no case of their own show the raw detail text.
					if (status > 0 && !TextUtils.isEmpty(des)) {
						switch (status) {
						case 461: {
							ToastUtil.mtToast(getApplicationContext(),getApplicationContext().getString(R.string.mobile_not_in_area));
							break;
						}
						case 462:
						case 472: {
							ToastUtil.mtToast(getApplicationContext(),getApplicationContext().getString(R.string.too_many_code_request));
							break;
						}
						case 463:
						case 464:
						case 465:
						case 478: {
							ToastUtil.mtToast(getApplicationContext(),getApplicationContext().getString(R.string.too_many_request_per_day));
							break;
						}
						case 468: {
							ToastUtil.mstToast(getApplicationContext(),getApplicationContext().getString(R.string.code_input_error));
							break;
						}
						// These three statuses are deliberately silent.
						case 456:
						case 457:
						case 603: {
							break;
						}
						case 467: {
							ToastUtil.mtToast(getApplicationContext(),getApplicationContext().getString(R.string.too_many_validation));
							break;
						}
						default: {
							ToastUtil.mtToast(getApplicationContext(), des);
							break;
						}
						}
					}
				} catch (Exception e) {
				}
			}
		}
	};
	/**
	 * Holds the activity only through a WeakReference; it is used just to post clearRunnable and
	 * finishRunnable.
	 */
	private static class MeeterHandler extends Handler {
		private final WeakReference<ResetPin_Activity> mActivity;

		public MeeterHandler(ResetPin_Activity activity) {
			mActivity = new WeakReference<ResetPin_Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ResetPin_Activity activity = mActivity.get();
			super.handleMessage(msg);
		}
	}
	/**
	 * Runs 500 ms after onDestroy; removing all callbacks and messages on mtHandler also drops a
	 * still-pending finishRunnable.
	 */
	private final Runnable clearRunnable = new Runnable() {
		@Override
		public void run() {
			clearMemory();
			mtHandler.removeCallbacksAndMessages(null);
		}
	};
	/**
	 * Sends SignIn_Activity the "PinReset" extra, unlike the previous button, so the sign-in
	 * screen can tell it arrived after a successful reset.
	 */
	private final Runnable finishRunnable = new Runnable() {
		public void run() {
			if (progressView != null) progressView.setVisibility(View.GONE); // null once a turned screen's cleanup ran
			// Close All Views and Return to SignIn_Activity
			Intent rIntent = new Intent(ResetPin_Activity.this,SignIn_Activity.class);
			rIntent.putExtra("PinReset", "PinReset");
			startActivity(rIntent);
			finish();
			overridePendingTransition(R.anim.slide_from_bottom, R.anim.stay_still);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Force To Disable The Title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reset_pin_view);
		// InputMethodManager
		imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		userID = getIntent().getIntExtra("userIDForCode", 100000009);
		userAccount = getIntent().getStringExtra("userAccountForCode");
		
		inputCode = (EditText) findViewById(R.id.inputVerificationCode2);
		inputNewPin = (EditText) findViewById(R.id.inputNewPin);
		inputNewPinA = (EditText) findViewById(R.id.inputNewPinA);
		getCodeAgain = (Button) findViewById(R.id.getCodeAgain);
		showPin = (Button) findViewById(R.id.showPin);
		showPin2 = (Button) findViewById(R.id.showPin2);
		resetPin = (Button) findViewById(R.id.resetPin);
		previous = (Button) findViewById(R.id.previous);
		rightCode = (ImageView) findViewById(R.id.rightCode);
		progressView = (RelativeLayout) findViewById(R.id.progressView);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressFinish = (TextView) findViewById(R.id.progressFinish);
		
		getCodeAgain.setOnClickListener(this);
		showPin.setOnClickListener(this);
		showPin2.setOnClickListener(this);
		resetPin.setOnClickListener(this);
		previous.setOnClickListener(this);
		// Init AppKey & AppSecret
		initSMSSDK();
		// Get Code Again Timer Initialize
		setCountDownTimer();
		// Validation Code Change Listener
		inputCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Remove the spaces from the beginning and the end of the string
				String codeInput = s.toString().trim();
				// The account type picks the validation path: a mobile code is checked remotely by
				// SMSSDK, an email code is checked locally against the stored copy.
				if (DataClassResource.isMobileNO(userAccount)) {
					// Submits only at exactly 4 characters; the outcome returns asynchronously via
					// handler, which calls codeValidated on success.
					if (codeInput.length() == 4) {
						if (!LoginModel.isNetworkAvailable(getApplicationContext())) {
							ToastUtil.mtToast(
									getApplicationContext(),getApplicationContext().getString(R.string.network_error));
						} else {
							SMSSDK.submitVerificationCode("86", userAccount, codeInput);
						}
					}else {
						rightCode.setVisibility(ImageView.GONE);}
				}else if (DataClassResource.isEmail(userAccount)) {
					// Email codes are checked at exactly 6 characters against "signupCode" and
					// "codeSentTime", which CodeValidationTask saved when it mailed the code.
					if (codeInput.length() == 6) {
						// Check Sent Time & User Input Code
						SharedPreferences cPreference = getSharedPreferences("MEETER",MODE_PRIVATE);
						long codeSentTime = cPreference.getLong("codeSentTime", 0);
						String sentCode = cPreference.getString("signupCode", "0");
						// Allows 7 checks (counter values 0 to 6); every check at full length
						// counts, including expired and wrong ones.
						if (validationCounter < 7) {
							// 1800000 ms is 30 minutes; if no code was ever sent, codeSentTime
							// defaults to 0, the age is huge and the expired message is shown.
							if ((System.currentTimeMillis() - codeSentTime) < 1800000) {
								if (codeInput.equals(sentCode)) {
									codeValidated();
								} else {
									// Wrong Validation Code
									ToastUtil.mtToast(
											getApplicationContext(),getApplicationContext().getString(R.string.code_input_error));
								}
							} else {
								// Specified Code Has Been Expired 30 min.
								ToastUtil.mtToast(getApplicationContext(),
										getApplicationContext().getString(R.string.code_expired_error));
							}
							// Count This Validation Attempt
							validationCounter++;
						} else {
							// Too Many Validation Requests
							ToastUtil.msToast(getApplicationContext(),R.string.too_many_validation);
						}
					} else {
						// Any length other than 6 hides the tick, but validationStatus keeps the
						// value it already had.
						rightCode.setVisibility(ImageView.GONE);
					}
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}
	/**
	 * Shared success step for both the SMS path (via handler) and the email path (via the
	 * TextWatcher).
	 */
	private void codeValidated() {
		// Validation Code Is Correct
		rightCode.setVisibility(ImageView.VISIBLE);
		validationStatus = true;
		// Transfer the focus to input user pin
		inputNewPin.requestFocus();
	}
	/**
	 * Registers one EventHandler whose afterEvent only forwards the event to handler, so the SDK
	 * callback never touches views directly.
	 */
	private void initSMSSDK() {
		// Init mobile SDK
		SMSSDK.initSDK(getApplicationContext(), "YOUR_SMSSDK_APP_KEY",
				"YOUR_SMSSDK_APP_SECRET", true);
		// EventHandler
		EventHandler eh = new EventHandler() {
			public void afterEvent(int event, int result, Object data) {
				Message msg = new Message();
				msg.arg1 = event;
				msg.arg2 = result;
				msg.obj = data;
				handler.sendMessage(msg);
			}
		};
		// Register EventHandler
		SMSSDK.registerEventHandler(eh);
		// Set after registration so onDestroy knows there is a handler to remove.
		ready = true;
	}
	private void hideKeyboard(){
		if (getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Resets the request cap on every resume, so the limit of 5 applies per visit to the
		// foreground.
		getCodeCounter = 0;
	}
	@Override
	protected void onDestroy() {
		// Unregister Event Handler
		if(ready){
		SMSSDK.unregisterAllEventHandler();}
		hideKeyboard();
		mtHandler.postDelayed(clearRunnable, 500);
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		hideKeyboard();
		super.onPause();
	}
	/**
	 * Releases views, the handler and the countdown timer through MUtils; progressView is nulled,
	 * which is why finishRunnable and PinUpdateTask check it for null.
	 */
	private void clearMemory() {
		MUtils.removeHandler(handler);
		MUtils.clearImageView(rightCode);
		MUtils.clearTextView(progressFinish);
		MUtils.clearEditText(inputCode);
		MUtils.clearEditText(inputNewPin);
		MUtils.clearEditText(inputNewPinA);
		MUtils.clearButton(getCodeAgain);
		MUtils.clearButton(showPin);
		MUtils.clearButton(showPin2);
		MUtils.clearButton(resetPin);
		MUtils.clearButton(previous);
		MUtils.dismissCountDownTimer(resendCodeTimer);
		resendCodeTimer = null;
		MUtils.clearRelativeLayout(progressView);
		MUtils.clearProgressBar(progressBar);
		progressView = null;
	}
	// Click Events
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Clears the old code and validation state before requesting a new one, so a previously
		// validated code cannot be reused with a freshly sent one.
		case R.id.getCodeAgain: {
			rightCode.setVisibility(ImageView.GONE);
			validationStatus = false;
			inputCode.requestFocus();
			inputCode.setText("");
			// Max 5 Times For The Code Request
			if (getCodeCounter < 5) {
				if (!LoginModel.isNetworkAvailable(getApplicationContext())) {
					ToastUtil.mtToast(
							getApplicationContext(),getApplicationContext().getString(R.string.network_error));
				} else {
					// Send the account verification code
					CodeValidationTask cTask = new CodeValidationTask();
					cTask.execute();
					getCodeCounter++;
				}
			} else {
				ToastUtil.mtToast(getApplicationContext(),
						getApplicationContext().getString(R.string.too_many_request));
			}
			break;
		}
		case R.id.showPin: {
			// Show Pin
			inputNewPin.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			break;
		}
		case R.id.showPin2: {
			// Show Pin
			inputNewPinA.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			break;
		}
		case R.id.resetPin: {
			// Get Pin Strings
			newPin1 = inputNewPin.getText().toString().trim();
			newPin2 = inputNewPinA.getText().toString().trim();
			// The reset requires a validated code, matching entries, allowed characters, and a
			// length from 6 to 31, checked in that order.
			if (validationStatus) {
				if (newPin1.equals(newPin2)) {
					if (DataClassResource.pinFormat(newPin1)) {
						// For example a 5-character PIN is rejected as too short, 6 passes, 31
						// passes and 32 is rejected as too long.
						if (newPin1.length()<6) {
							// Too Short Pin
							ToastUtil.mtToast(getApplicationContext(),getApplicationContext().getString(R.string.too_short_pin));
						}else if (newPin1.length()>=32) {
							// Too Long Pin
							ToastUtil.mtToast(getApplicationContext(),getApplicationContext().getString(R.string.too_long_pin));
						}else {
							// Update The Pin
							PinUpdateTask updateTask = new PinUpdateTask();
							updateTask.execute();
						}
					} else {
						// Pin Contains Invalid Characters
						ToastUtil.mtToast(
								getApplicationContext(),getApplicationContext().getString(R.string.pin_format_error));
					}
				} else {
					// The New Pins Both Are Not Same
					ToastUtil.mtToast(
							getApplicationContext(),getApplicationContext().getString(R.string.new_pins_not_same));
				}
			} else {
				// Wrong Validation Code
				ToastUtil.mtToast(
						getApplicationContext(),getApplicationContext().getString(R.string.code_input_error));
			}
			break;
		}
		case R.id.previous: {
			// Close All Views and Return to SignIn_Activity
			Intent iIntent = new Intent(ResetPin_Activity.this,SignIn_Activity.class);
			startActivity(iIntent);
			finish();
			overridePendingTransition(R.anim.slide_from_left, R.anim.fade_out);
			break;
		}
		default:
		}
	}
	/**
	 * Shows the progress view, pushes the hashed PIN to the cloud off the main thread, and then
	 * either finishes or reports a network error.
	 */
	class PinUpdateTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			// Hide Keyboard
			hideKeyboard();
			// Show Progress View
			progressView.setVisibility(RelativeLayout.VISIBLE);
		}
		@Override
		protected Integer doInBackground(Void... params) {
			// Result 1 means success, 999999999 means the cloud update did not return "success",
			// and 0 means the update was skipped or threw.
			int result = 0;
			Long startTime = System.currentTimeMillis(), loadingTime;
			try {
				// Skips the update for the default ID from onCreate, leaving result 0, which
				// onPostExecute reports as an error.
				if (userID != 100000009) {
					String securePassword = EncryptionUtil.getMPassword(newPin1);
					JSONObject pinObj = new JSONObject();
					pinObj.put("_id", userID);
					pinObj.put("Passwd", securePassword);
					// The local login preference is updated only after the cloud confirms, storing
					// the PIN length rather than the PIN.
					if (LoginModel.updateUserCloudData(pinObj).equals("success")) {
						// Save Current Login Status
						LoginModel.saveSharedPreference(getApplicationContext(),
								userAccount, "", newPin1.length(), "LOGIN_NOT_CONFIRMED", 0);
						result = 1;
					}else {
						// Error: Cloud Data Update Failed
						result = 999999999;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Pads the task to at least 3 seconds so the progress view does not flash; for
			// example, a 1200 ms update sleeps 1800 ms more.
			loadingTime = System.currentTimeMillis() - startTime;
			if (loadingTime < 3000) {
				try {
					//延时
					Thread.sleep(3000 - loadingTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return result;
		}
		@Override
		protected void onPostExecute(Integer result) {
			// Every value other than 1, including 999999999 and 0, is shown as the same network
			// error.
			if (result != 1) {
				//Error: Cloud Data Update Failed
				if (progressView != null) progressView.setVisibility(View.GONE);
				ToastUtil.mtToast(getApplicationContext(),getApplicationContext().getString(R.string.network_error));
			}else {
				// Stop Timer
				if (resendCodeTimer != null) {
					resendCodeTimer.cancel();
				}
				progressBar.setVisibility(ProgressBar.GONE);
				progressFinish.setVisibility(TextView.VISIBLE);
				// Let The Finish Words Stay Longer
				mtHandler.postDelayed(finishRunnable, 1500);
			}
		}
	}
	/**
	 * Result 2 means an email code was mailed and stored, 1 means an SMS code was requested, and 0
	 * means sending failed or the account matched neither format.
	 */
	class CodeValidationTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			int result = 0;
			// Send Mobile / Email Validation Code
			if (DataClassResource.isEmail(userAccount)) {
				// Send One-Time Validation Code By Email
				String eValidationCode = EncryptionUtil.randCode(1,999999);
				StringBuffer sb = new StringBuffer(getApplicationContext()
						.getString(R.string.code_email_body1));
				sb.append("</br></br>");
				sb.append(getApplicationContext().getString(
						R.string.code_email_reset1));
				sb.append("</br></br>");
				sb.append("<font color=\"#1b88ff\">");
				sb.append(eValidationCode);
				sb.append("</font>");
				sb.append("</br></br>");
				sb.append(getApplicationContext().getString(
						R.string.code_email_reset2));
				sb.append("</br>");
				sb.append("<i>");
				sb.append(getApplicationContext().getString(
						R.string.code_email_body4));
				sb.append("</i>");
				sb.append("</br></br>");
				sb.append(getApplicationContext().getString(
						R.string.code_email_end1));
				sb.append("</br>");
				sb.append(getApplicationContext().getString(
						R.string.code_email_end2));
				if (!SendEmail.send(
						getApplicationContext(),
						userAccount,
						getApplicationContext()
								.getString(R.string.code_email_reset),
						sb.toString())) {
					// Email Not Sent
					return result;
				}
				// Save Receiver & Sent Code
				SharedPreferences cPreference = getSharedPreferences("MEETER",MODE_PRIVATE);
				// The code and send time are stored only after SendEmail.send succeeds, so a
				// failed mail leaves any earlier code in force.
				SharedPreferences.Editor editor = cPreference.edit();
				editor.putString("loginAccount", userAccount);
				editor.putString("signupCode", eValidationCode);
				editor.putLong("codeSentTime", System.currentTimeMillis());
				editor.commit();
				result = 2;
			} else if (DataClassResource.isMobileNO(userAccount)) {
				// Send Mobile Validation Code
				SMSSDK.getVerificationCode("86", userAccount);
				// SMSSDK reports delivery later through handler; result 1 only means the request
				// was made.
				result = 1;
			}
			return result;
		}
		@Override
		protected void onPostExecute(Integer result) {
			// The resend countdown starts only when a code went out, so a failed email leaves the
			// button usable right away.
			if (result == 2) {
				// Start Countdown Timer For Cliking The Getcodeagain Button
				resendCodeTimer.start();
				ToastUtil.mtToast(ResetPin_Activity.this,
						getApplicationContext().getString(
								R.string.code_sent_to_email));
			} else if (result == 1) {
				// Start Countdown Timer For Cliking The Getcodeagain Button
				resendCodeTimer.start();
			}
		}
	}
	private void setCountDownTimer(){
		// A 120-second countdown that ticks about once per second and keeps the resend button
		// disabled until onFinish re-enables it.
		resendCodeTimer = new CountDownTimer(120000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				getCodeAgain.setEnabled(false);
				getCodeAgain.setTextColor(Color.rgb(220, 220, 220));
				StringBuffer gc = new StringBuffer();
				// Shows whole seconds remaining; for example, 119500 ms left displays "119"
				// followed by the countdown text.
				gc.append(String.valueOf(millisUntilFinished / 1000));
				gc.append(getApplicationContext().getString(
						R.string.code_again_countdown));
				getCodeAgain.setText(gc.toString());
			}
			@Override
			public void onFinish() {
				getCodeAgain.setEnabled(true);
				getCodeAgain.setText(getApplicationContext().getString(
						R.string.code_again));
				getCodeAgain.setTextColor(Color.rgb(55, 55, 55));
			}
		};
	}
	private boolean isExit = false;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press arms isExit and shows a hint; a second press within 4000 ms
		// finishes the activity and ends the process.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isExit) {
				isExit = true;
				ToastUtil.mstToast(getApplicationContext(), getApplicationContext().getString(R.string.press_again_to_quit));
				Timer tExit = new Timer();
				tExit.schedule(new TimerTask() {
					@Override
					public void run() {
						isExit = false;// 取消退出
					}
				}, 4000);// Cancel Exit After 4 Secs.
			} else {
				finish();// Finish Activity
				System.exit(0);// System Exit
			}
		}
		// Returns false for every key, including the back key handled above.
		return false;
	}
}
