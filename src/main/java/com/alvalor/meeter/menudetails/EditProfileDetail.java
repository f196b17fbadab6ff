/*
 * Lets the user change one profile field (mobile, email or username), chosen by which intent extra
 * arrives, and saves it to the cloud and then to the local user tables. Mobile and email need a
 * code first: the getVerifyCode button runs CodeValidationTask, which checks that the account is
 * unused and then either emails a code kept in shared preferences or asks SMSSDK to text one. The
 * code field's watcher checks email codes locally and submits mobile codes to SMSSDK, whose
 * replies arrive through handler; both paths set isCodeSent and isValidated, which confirm
 * requires before SaveToCloudTask runs. Usernames skip verification and go through
 * SaveUserNameTask, and a successful save posts finishRunnable to close with RESULT_OK.
 */
package com.alvalor.meeter.menudetails;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MTUser;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.external.ToastUtil;
import com.alvalor.meeter.util.DataClassResource;
import com.alvalor.meeter.util.EncryptionUtil;
import com.alvalor.meeter.util.LoginModel;
import com.alvalor.meeter.util.MUtils;
import com.alvalor.meeter.util.SendEmail;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileDetail extends Activity implements View.OnClickListener{


	/**
	 * Static fields, so they outlive this instance; clearMemory sets both to null in onDestroy,
	 * and the async tasks check for null before focusing them.
	 */
	private static EditText inputVerificationCode;
	private static EditText newInput;
	private Button getVerifyCode;
	private ImageView rightCode;
	
	/**
	 * Trimmed account text, captured when a code is requested (or at confirm for usernames); every
	 * task reads it, and confirm compares the current text against it so a verified account can't
	 * be swapped afterwards.
	 */
	private String inputString;

	private int userID;
	private MTUser hostUser;
	/**
	 * Copy loaded from the dynamic user table; every save updates it together with hostUser.
	 */
	private MTUser hostDynamicUser;
	private InputMethodManager imm;

	// preferences holding the e-mail code and the time it was sent
	private SharedPreferences cPreference;
	/**
	 * Values put here reach disk only through the commit in CodeValidationTask.
	 */
	private SharedPreferences.Editor editor;
	/**
	 * Built once in setTimer and started only after a code has actually been sent.
	 */
	private CountDownTimer resendTimer;
	/**
	 * Used only to post finishRunnable; onDestroy drops its pending posts.
	 */
	private final MeeterHandler mtHandler = new MeeterHandler(this);
	/**
	 * Counts checked six-character email codes, whether right, wrong or expired; checks run while
	 * it is 0 through 6, so the eighth attempt is refused.
	 */
	private int validationCounter = 0;

	private MTUserDao mtUserDao;
	private boolean isMobile = false;
	private boolean isEmail = false;
	private boolean isUserName = false;
	private boolean isCodeSent = false;
	private boolean isValidated = false;
	/**
	 * True once the SMS SDK handler is registered, so onDestroy unregisters only what was
	 * registered.
	 */
	private boolean ready = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_detail);
		mtUserDao = new MTUserDao(this.getApplicationContext());
		userID = mtUserDao.searchDBForUserID(0);
		hostUser = new MTUser();
		hostDynamicUser = new MTUser();
		hostUser = mtUserDao.findUserData(userID);
		hostDynamicUser = mtUserDao.findUserDynamicData(userID);

		cPreference = getSharedPreferences("MEETER", Context.MODE_PRIVATE);
		editor = cPreference.edit();

		// set 0 at the start
		editor.putLong("codeSentTime", 0);

		TextView inputNote = (TextView)findViewById(R.id.inputNote);
		newInput = (EditText)findViewById(R.id.newInput);
		RelativeLayout validationView = (RelativeLayout)findViewById(R.id.validationView);
		inputVerificationCode = (EditText)findViewById(R.id.inputVerificationCode);
		getVerifyCode = (Button)findViewById(R.id.getVerifyCode);
		rightCode = (ImageView)findViewById(R.id.rightCode);

		// Forces the keyboard open on entry; onPause, onDestroy and cancel hide it again.
		imm = (InputMethodManager) this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);	
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		newInput.requestFocus();
		newInput.setSelectAllOnFocus(true);
		newInput.setFocusable(true);
		newInput.setFocusableInTouchMode(true);


		getVerifyCode.setOnClickListener(this);

		// Only the first matching key counts, in the order mobile, email, username; with none, all
		// flags stay false and confirm follows the mobile/email path.
		if (this.getIntent().getExtras() != null) {
			if (this.getIntent().getExtras().containsKey("hostMobile")) {
				isMobile = true;
				newInput.setText(this.getIntent().getExtras().getString("hostMobile"));
				newInput.setHint(R.string.mobile_hint);
				newInput.setInputType(InputType.TYPE_CLASS_NUMBER);
				// The SMS SDK is set up only in mobile mode.
				initSMSSDK();
			}else if (this.getIntent().getExtras().containsKey("hostEmail")) {
				isEmail = true;
				newInput.setText(this.getIntent().getExtras().getString("hostEmail"));
				newInput.setHint(R.string.email_hint);
				newInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			} else if (this.getIntent().getExtras().containsKey("hostUserName")) {
				isUserName = true;
				newInput.setText(this.getIntent().getExtras().getString("hostUserName"));
				newInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			}
		}
		// only mobile and email need a verification code
		if (isMobile || isEmail) {
			validationView.setVisibility(View.VISIBLE);
			inputNote.setVisibility(View.GONE);
		} else {
			validationView.setVisibility(View.GONE);
			inputNote.setVisibility(View.VISIBLE);
		}		


		initActionbar();
		// Flags must already be set here, since both the action bar title and the watcher read
		// them.
		codeValidation();

		// The timer has to exist before CodeValidationTask or handler can call start on it.
		setTimer();

	}

	/**
	 * Installs a watcher that checks the code on every edit, without a separate submit step.
	 */
	private void codeValidation() {
		inputVerificationCode.addTextChangedListener(new TextWatcher () {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String codeInput = s.toString().trim();
				// Email codes are checked locally once six characters are typed: a code must have
				// been sent, a send time stored, the attempt limit not passed and the code not
				// expired before the stored code is compared.
				if (isEmail && codeInput.length() == 6) {
					if (isCodeSent) {
						long codeSentTime = cPreference.getLong("codeSentTime", 0);
						String sentCode = cPreference.getString("signupCode", "0");
						// Zero is the default, read when no send time is stored.
						if (codeSentTime > 0) {
							if (!(validationCounter > 6)) {
								long timeDifference = System.currentTimeMillis() - codeSentTime;
								// Thirty minutes, 30 × 60 × 1000 = 1,800,000 ms, measured from the
								// time committed with the code.
								long validaitonTime = 30 * 60 * 1000;
								if (timeDifference < validaitonTime) {
									if (codeInput.equals(sentCode)) {
										rightCode.setVisibility(View.VISIBLE);
										isValidated = true;
									} else {
										ToastUtil.msToast(getApplicationContext(), R.string.code_input_error);
									}
								} else {	
									ToastUtil.mToast(getApplicationContext(), R.string.code_expired_error);
								}
								// Counted for expired, wrong and matching codes alike.
								validationCounter++;
							} else {
								ToastUtil.msToast(getApplicationContext(), R.string.too_many_validation);
							}
						} else {
							ToastUtil.mToast(getApplicationContext(), R.string.input_account_first);
						}
					} else {
						ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.input_account_first));
					}		
				} else if (isMobile && codeInput.length() == 4) {
					if (isCodeSent) {
						if (!LoginModel.isNetworkAvailable(getApplicationContext())) {
							ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.network_error));
						} else {
							SMSSDK.submitVerificationCode("86", inputString, codeInput);
						}
					} else {
						ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.input_account_first));
					}
				} else {
					// Any other length hides the check mark.
					rightCode.setVisibility(View.GONE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	private void setTimer() {
		// Runs 120 seconds with one-second ticks; a tick at 45,300 ms left shows 45 before the
		// countdown text and keeps the button disabled.
		resendTimer = new CountDownTimer(120000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				StringBuffer countSB = new StringBuffer();
				countSB.append(String.valueOf(millisUntilFinished / 1000));
				countSB.append(getApplicationContext().getString(R.string.code_again_countdown));
				getVerifyCode.setEnabled(false);
				getVerifyCode.setTextColor(Color.rgb(220, 220, 220));
				getVerifyCode.setText(countSB.toString());
			}
			@Override
			public void onFinish() {
				// The button is enabled again only when the countdown ends.
				getVerifyCode.setEnabled(true);
				getVerifyCode.setText(getApplicationContext().getString(R.string.code_again));
				getVerifyCode.setTextColor(Color.rgb(55, 55, 55));
			}
		};
	}


	/**
	 * Registers an SMSSDK event handler; the SDK's callbacks are relayed to handler.
	 */
	private void initSMSSDK() {
		// 初始化短信SDK
		SMSSDK.initSDK(getApplicationContext(), "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET", true);

		// forward SMS SDK events to the UI handler
		final EventHandler eventHandler = new EventHandler() {
			// Packs event, result and data into arg1, arg2 and obj so handler.handleMessage can
			// unpack them on the main thread, where the views are touched.
			public void afterEvent(int event, int result, Object data) {
				Message msg = new Message();
				msg.arg1 = event;
				msg.arg2 = result;
				msg.obj = data;
				handler.sendMessage(msg);
			}
		};

		// 注册Callback
		SMSSDK.registerEventHandler(eventHandler);
		ready = true;
	}

	/**
	 * Replaces the action bar with a custom view holding cancel, confirm and a title picked from
	 * the mode flags, so it must run after onCreate reads the extras.
	 */
	public void initActionbar() {
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);

		LayoutInflater inflator = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mTitleView = inflator.inflate(R.layout.custom_tmenu, null);
		getActionBar().setCustomView(mTitleView, new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT));

		// back and confirm buttons and title
		TextView cancel = (TextView) mTitleView.findViewById(R.id.cancelBtn);
		TextView save = (TextView) mTitleView.findViewById(R.id.confirmBtn);
		TextView mainTitle = (TextView) mTitleView.findViewById(R.id.mainTitle);

		save.setText(getApplicationContext().getString(R.string.confirm));
		if (isEmail) {
			// An extra that is present but empty gives the "set" title; any other value, or a
			// missing one, gives the "change" title.
			if (this.getIntent().getExtras() != null && this.getIntent().getExtras().getString("hostEmail") != null && this.getIntent().getExtras().getString("hostEmail").equals("")) {
				mainTitle.setText(getApplicationContext().getString(R.string.set_email));
			} else {
				mainTitle.setText(getApplicationContext().getString(R.string.change_email));
			}
		} else if (isMobile) {
			if (this.getIntent().getExtras() != null && this.getIntent().getExtras().getString("hostMobile") != null && this.getIntent().getExtras().getString("hostMobile").equals("")) {
				mainTitle.setText(getApplicationContext().getString(R.string.set_mobile));
			} else {
				mainTitle.setText(getApplicationContext().getString(R.string.change_mobile));
			}
		} else if (isUserName) {
			mainTitle.setText(getApplicationContext().getString(R.string.set_meeter_id));
		}

		cancel.setOnClickListener(this);
		save.setOnClickListener(this);
	}


	/**
	 * Dispatches the action bar buttons and the code-request button.
	 */
	@Override
	public void onClick(final View v) {
		switch(v.getId()) {
		case R.id.confirmBtn:
			if (isUserName) {
				inputString = newInput.getText().toString().trim();
				// Usernames must be non-empty and pass DataClassResource.isMeeterID before the
				// network check and save.
				if (TextUtils.isEmpty(inputString) || !DataClassResource.isMeeterID(inputString)) {
					ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.meeterid_error));
				} else {
					if (!LoginModel.isNetworkAvailable(getApplicationContext())) {
						ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.network_error));
					} else {
						SaveUserNameTask updateTask = new SaveUserNameTask();
						updateTask.execute();						
					}
				}
			} else {
				// Mobile and email need non-empty text, a sent and validated code, and text equal
				// to the account the code was sent to; the current text is not trimmed, so a
				// trailing space makes the comparison fail.
				if (!TextUtils.isEmpty(newInput.getText().toString().trim())) {
					if (isCodeSent && isValidated) {
						if (!inputString.equals(newInput.getText().toString())) {
							if (isEmail) ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.email_double_check_error));
							else ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.mobile_double_check_error));
						} else {
							if (!LoginModel.isNetworkAvailable(getApplicationContext())) {
								ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.network_error));
							} else {
								SaveToCloudTask updateTask = new SaveToCloudTask();
								updateTask.execute();						
							}
						}
					} else {
						ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.code_rerror));
					}
				} else {
					if (isEmail) ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.invalid_email));
					else ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.invalid_mobile));
				}
			}
			break;
		case R.id.cancelBtn:
			finish();
			// Hides the keyboard and plays the closing animation after finish is requested.
			imm.hideSoftInputFromWindow(newInput.getWindowToken(), 0);
			this.overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom_s);
			break;
		case R.id.getVerifyCode:
			// check if the account format is correct
			rightCode.setVisibility(View.GONE);
			inputVerificationCode.setText("");
			isCodeSent = false;
			isValidated = false;
			inputString = newInput.getText().toString().trim();
			// The text must pass LoginModel.validateRegisterAccount before any network work.
			if (!TextUtils.isEmpty(inputString) && LoginModel.validateRegisterAccount(inputString)) {
				if (!LoginModel.isNetworkAvailable(getApplicationContext())) {
					ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.network_error));
				} else {
					inputVerificationCode.requestFocus();
					CodeValidationTask cTask = new CodeValidationTask();
					cTask.execute();						
				}
			} else {
				if (isEmail) ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.invalid_email));
				else if (isMobile) ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.invalid_mobile));
			}
			break;
		}
	}
	/**
	 * Result codes, read by onPostExecute: 4 name taken, 1 saved, 999999999 save failed, 0
	 * otherwise; for example a negative cloud check with a zero account check falls through both
	 * branches, returns 0 and shows nothing.
	 */
	class SaveUserNameTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			int result = 0;
			int checkTEResult = LoginModel.registerAccountCheck(inputString);
			int checkResult = LoginModel.cloudUserNameCheck(inputString);
			// The name is refused if either the account check or the username check reports a
			// match.
			if (checkResult >= 1 || checkTEResult >= 1) {
				result = 4;
			} else if (checkResult == 0) {
				System.out.println("meeter id帐号不存在，可使用");
				// If building the JSON throws, this value stays, is not "success", and the task
				// reports failure.
				String saveResult = "init";
				try {
					JSONObject infoObj = new JSONObject();
					hostUser.setUserName(inputString);
					hostDynamicUser.setUserName(inputString);
					infoObj.put("_id", userID);
					infoObj.put("_name", inputString);
					saveResult = LoginModel.updateUserCloudData(infoObj);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}	
				// The local tables are written only after the cloud confirms, so a failed upload
				// leaves them unchanged.
				if (saveResult.equals("success")) {
					mtUserDao.updateUserDB(hostUser);
					mtUserDao.updateUserDynamicDB(hostDynamicUser);
					result = 1;
				} 
				else {
					result = 999999999;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result.equals(4)) {
				System.out.println("帐号已存在");
				ToastUtil.mtToast(EditProfileDetail.this, getApplicationContext().getString(R.string.username_exist_error));
				if (newInput != null) newInput.requestFocus();
			} else if (result.equals(999999999)) {
				System.out.println("editproifleDetail更新失败");
				ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.network_error));
			} else if (result.equals(1)) {
				ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.info_saved));
				mtHandler.postDelayed(finishRunnable, 1000);
			}	
		}	
	}

	/**
	 * Uploads the verified email or phone and mirrors it into both local tables; any exception
	 * leaves result 0, so no toast appears and the screen stays open.
	 */
	class SaveToCloudTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			int result = 0;
			try {
				JSONObject infoObj = new JSONObject();
				infoObj.put("_id", userID);
				if (isEmail) {
					hostUser.setEmail(inputString);
					hostDynamicUser.setEmail(inputString);
					infoObj.put("Email", inputString);
				} else if (isMobile) {
					hostUser.setTel(inputString);
					hostDynamicUser.setTel(inputString);
					infoObj.put("Tel", inputString);
				}	
				String saveResult = LoginModel.updateUserCloudData(infoObj);
				if (saveResult.equals("success")) {
					mtUserDao.updateUserDB(hostUser);
					mtUserDao.updateUserDynamicDB(hostDynamicUser);
					result = 1;
				} else {
					result = 999999999;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result.equals(999999999)) {
				ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.network_error));
			} else if (result.equals(1)) {
				ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.info_saved));
				// Stops the countdown so it doesn't tick against views that are about to close.
				if (resendTimer != null) {
					resendTimer.cancel();
				}
				mtHandler.postDelayed(finishRunnable, 1000);
			}	
		}	
	}

	/**
	 * Result codes: 3 email taken, 4 mobile taken, 2 email code sent, 1 SMS requested, 0 when the
	 * email fails or the checks return no branch; only 2, 3 and 4 change the UI here, the SMS
	 * outcome coming through handler.
	 */
	class CodeValidationTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			int result = 0;
			int checkResult = LoginModel.registerAccountCheck(inputString);
			int checkIDResult = LoginModel.cloudUserNameCheck(inputString);
			if (checkResult >= 1 || checkIDResult >= 1) {
				System.out.println("帐号已存在");
				if (isEmail) {
					result = 3;
				} else if (isMobile) {
					result = 4;
				}
			} else if (checkResult == 0) {
				System.out.println("邮箱帐号不存在可用于验证");
				if (isEmail) {
					// Code placed in the email body and stored below for the watcher's comparison.
					String eValidationCode = EncryptionUtil.randCode(1, 999999);
					StringBuffer sb = new StringBuffer(getApplicationContext().getString(R.string.code_email_body1));
					sb.append("</br></br>");
					sb.append(getApplicationContext().getString(R.string.code_email_set));
					sb.append("</br></br><font color=\"#1b88ff\">");
					sb.append(eValidationCode);
					sb.append("</font></br></br>");
					sb.append(getApplicationContext().getString(R.string.code_email_reset2));
					sb.append("</br><i>");
					sb.append(getApplicationContext().getString(R.string.code_email_body4));
					sb.append("</i></br></br>");
					sb.append(getApplicationContext().getString(R.string.code_email_end1));
					sb.append("</br>");
					sb.append(getApplicationContext().getString(R.string.code_email_end2));
					if (!SendEmail.send(getApplicationContext(), inputString, 
							getApplicationContext().getString(R.string.code_email_title), 
							sb.toString())) {
						// Returns 0 without setting isCodeSent, so typed codes are refused with
						// the input-account prompt.
						return result; // 邮件未发出
					}
					// The flag, the stored code and the send time together let the watcher accept
					// a code; commit writes them at once.
					isCodeSent = true;
					editor.putString("signupCode", eValidationCode);
					long codeSentTime = System.currentTimeMillis();
					editor.putLong("codeSentTime", codeSentTime);
					editor.commit();
					result = 2;
				} else if (isMobile) {
					System.out.println("帐号不存在可注册");
					// Only a request; handler sets isCodeSent and starts the timer when
					// EVENT_GET_VERIFICATION_CODE completes.
					SMSSDK.getVerificationCode("86", inputString);
					result = 1;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result.equals(4)) {
				ToastUtil.mtToast(EditProfileDetail.this, getApplicationContext().getString(R.string.mobile_exist_error));
				if (newInput != null) newInput.requestFocus();
			} else if (result.equals(3)) {
				ToastUtil.mtToast(EditProfileDetail.this, getApplicationContext().getString(R.string.email_exist_error));
				if (newInput != null) newInput.requestFocus();
			} else if (result.equals(2)) {
				// Starts the resend countdown only when the email went out.
				resendTimer.start();
				if (inputVerificationCode != null) inputVerificationCode.requestFocus();
				ToastUtil.mtToast(EditProfileDetail.this, getApplicationContext().getString(R.string.code_sent_to_email));
			}
		}
	}


	/**
	 * Receives the SMS SDK events relayed by initSMSSDK and updates the validation state and
	 * views.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int event = msg.arg1;
			int result = msg.arg2;
			Object data = msg.obj;
			Log.e("validation event", "event="+event);

			// A completed submit marks the code valid; a completed request marks it sent and
			// starts the resend countdown.
			if (result == SMSSDK.RESULT_COMPLETE) {
				if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {// 提交验证码成功
					rightCode.setVisibility(View.VISIBLE);	
					isValidated = true;
				} else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE){
					isCodeSent = true;
					ToastUtil.msToast(getApplicationContext(), R.string.code_sent_to_mobile);
					inputVerificationCode.requestFocus();
					resendTimer.start();
				}
			} else {	
				// Failures carry a Throwable whose message is parsed as JSON with "detail" and
				// "status"; if the cast or parse fails, the exception is swallowed and nothing is
				// shown.
				try {
					((Throwable) data).printStackTrace();
					Throwable throwable = (Throwable) data;

					JSONObject object = new JSONObject(throwable.getMessage());
					String des = object.optString("detail");
					int status = object.optInt("status");
					// Only a positive status with a non-empty detail shows anything; listed
					// statuses map to fixed messages, 456, 457 and 603 stay silent, and any other
					// shows the server's detail text.
					if (status > 0 && !TextUtils.isEmpty(des)) {
						switch (status) {
						case 462:
						case 472:
							ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.too_many_code_request));
							break;
						case 461:
							ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.mobile_not_in_area));
							break;
						case 463:
						case 464:
						case 465:
						case 478:
							ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.too_many_request_per_day));
							break;
						case 468:
							ToastUtil.mstToast(getApplicationContext(), getApplicationContext().getString(R.string.code_input_error));
							break;
						case 467:
							ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.too_many_validation));
							break;
						case 456:
						case 457:
						case 603:
							break;
						default:
							ToastUtil.mtToast(getApplicationContext(), des);
						}
					}
				} catch (Exception e) {
				}
			}
		}
	};

	/**
	 * Posted one second after a successful save so the saved toast is seen before the screen
	 * closes with RESULT_OK.
	 */
	private final Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			setResult(Activity.RESULT_OK, null);
			finish();
			EditProfileDetail.this.overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Keeps the forced keyboard from staying up once the screen leaves the foreground.
		imm.hideSoftInputFromWindow(newInput.getWindowToken(), 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		imm.hideSoftInputFromWindow(newInput.getWindowToken(), 0);
		if (ready) {
		  // 销毁回调监听接口
		  SMSSDK.unregisterAllEventHandler();
		}
		// Runs before the handler cleanup below, which also drops a pending finishRunnable.
		clearMemory();
		// Removing all runnables & messages for the Handler
		mtHandler.removeCallbacksAndMessages(null);
	}


	/**
	 * Releases the views, the SMS handler, the countdown and the input method via MUtils, then
	 * nulls the static fields so they stop referring to this activity's views.
	 */
	private void clearMemory() {
		MUtils.clearEditText(inputVerificationCode);
		MUtils.clearEditText(newInput);
		MUtils.clearImageView(rightCode);
		MUtils.clearButton(getVerifyCode);
		MUtils.removeHandler(handler);
		MUtils.dismissCountDownTimer(resendTimer);
		MUtils.clearInputMethodManager(this);
		newInput = null;
		inputVerificationCode = null;
	}

	/**
	 * Holds the activity only weakly, so a pending delayed post can't keep it alive; posted
	 * runnables run without passing through handleMessage.
	 */
	private static class MeeterHandler extends Handler {
		private final WeakReference<EditProfileDetail> mActivity; 

		public MeeterHandler(EditProfileDetail activity) { 
			mActivity = new WeakReference<EditProfileDetail>(activity); 
		} 
		@Override
		public void handleMessage(Message msg) { 
			EditProfileDetail detail = mActivity.get(); 
			switch (msg.what) {
			default:
				super.handleMessage(msg);
			}
		}
	}
}
