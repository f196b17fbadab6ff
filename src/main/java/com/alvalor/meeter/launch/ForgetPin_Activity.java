/*
 * Runs the forgot-password screen, where the user enters a phone number or email and taps send.
 * accountValidation first checks the format locally through LoginModel, then SendCodeTask looks up
 * the account's cloud ID off the main thread. The trimmed input is kept in accountInputValue
 * before the task starts, so the task and goToReset read the same string. On a successful lookup,
 * onPostExecute stores the ID, sets IsValidAccount and calls goToReset, which opens
 * ResetPin_Activity with the ID and account as extras and finishes this screen. Pressing back
 * twice within four seconds ends the process.
 */
package com.alvalor.meeter.launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import cn.smssdk.SMSSDK;

import com.alvalor.meeter.R;
import com.alvalor.meeter.external.ToastUtil;
import com.alvalor.meeter.util.LoginModel;
import com.alvalor.meeter.util.MUtils;

import java.util.Timer;
import java.util.TimerTask;

public class ForgetPin_Activity extends Activity implements OnClickListener {

	private EditText accountInput;
	private String accountInputValue;
	private Button sendCode;
	private Button previous;
	/**
	 * Set to true only by SendCodeTask.onPostExecute after a successful lookup, and checked by
	 * goToReset.
	 */
	private Boolean IsValidAccount = false;
	private InputMethodManager imm;
	/**
	 * Written by the background task only when the lookup returns a real ID rather than one of the
	 * two error codes.
	 */
	private int userID;
	private boolean ready;
	/**
	 * The first back press sets this, and a timer clears it 4000 ms later; a second press while it
	 * is still set exits.
	 */
	private boolean isExit = false; //判断点击回退键是否退出先

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forget_pin_view);
		imm = (InputMethodManager) getApplicationContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		accountInput = (EditText) findViewById(R.id.inputMobileOrMail); // 忘记密码输入手机号或邮箱
		sendCode = (Button) findViewById(R.id.sendVerificationCode); // 发送验证码
		previous = (Button) findViewById(R.id.goBack);

		sendCode.setOnClickListener(this);
		previous.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sendVerificationCode:
			accountValidation();
			break;

		case R.id.goBack:
			// The current screen is finished before the sign-in screen starts, so this screen is
			// not kept on the back stack.
			finish();
			Intent iIntent = new Intent(this, SignIn_Activity.class);
			startActivity(iIntent);
			overridePendingTransition(R.anim.slide_from_left, R.anim.fade_out);
			break;
		default:
			break;
		}
	}

	private void accountValidation() {
		accountInputValue = accountInput.getText().toString().trim();
		// Only input that passes the local format check triggers a network lookup.
		if (LoginModel.validateRegisterAccount(accountInputValue)) {
			SendCodeTask sTask = new SendCodeTask();
			sTask.execute();
		} else {
			ToastUtil.mToast(getApplicationContext(), R.string.username_error);
			accountInput.requestFocus();
		}
	}

	class SendCodeTask extends AsyncTask<Void, Void, Integer> { // 用于检查要输入重置密码的账号是否正确注册

		@Override
		protected Integer doInBackground(Void... params) { // 网络连接，返回结果只受Integer.MAX_VALUE限制，长数不行
			// Starts as NO_ACCOUNT, so if searchUserCloudID throws, the user is told that the
			// account was not found.
			int result = LoginModel.NO_ACCOUNT;
			long startTime = System.currentTimeMillis();
			try {
				result = LoginModel.searchUserCloudID(accountInputValue);
				if ((result != LoginModel.NETWORK_ERROR)
						&& (result != LoginModel.NO_ACCOUNT)) { // 既不是网络错误也不是账号不存在时，结果即为用户ID
					userID = result;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			long loadingTime = System.currentTimeMillis() - startTime;
			// Pads the task to at least 800 ms: a 300 ms lookup sleeps for 500 ms, while a 900 ms
			// lookup does not sleep.
			if (loadingTime < 800) {
				try {
					Thread.sleep(800 - loadingTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the main thread. The two error codes each show a toast, and any other value
			// counts as a valid user ID.
			if (result == LoginModel.NETWORK_ERROR) {
				ToastUtil.msToast(ForgetPin_Activity.this.getApplicationContext(),
						R.string.network_error);
			} else if (result == LoginModel.NO_ACCOUNT) {
				System.out.println("用户重置密码时用于获取验证码的帐号不存在") ;
				ToastUtil.msToast(ForgetPin_Activity.this.getApplicationContext(),
						R.string.input_account_for_code); // 检查输入账号是否正确
			} else {
				IsValidAccount = true;
				goToReset();
			}

		}
	}

	private void goToReset() {
		if (IsValidAccount) { // 获取验证码后，转到验证码输入界面
			Intent cIntent = new Intent(this, ResetPin_Activity.class);
			cIntent.putExtra("userIDForCode", userID);
			cIntent.putExtra("userAccountForCode", accountInputValue);
			startActivity(cIntent);
			finish();
		} else {
			ToastUtil.mToast(getApplicationContext(),
					R.string.input_account_for_code);
		}
	}

	@Override
	protected void onPause() {
		// Hides the soft keyboard before the activity pauses, so it does not stay on screen over
		// the next activity.
		imm.hideSoftInputFromWindow(accountInput.getWindowToken(), 0); // 强制隐藏键盘
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (ready) {
			// 注销事件接口
			SMSSDK.unregisterAllEventHandler();
		}
		imm.hideSoftInputFromWindow(accountInput.getWindowToken(), 0); // 强制隐藏键盘
		MUtils.clearEditText(accountInput);
		MUtils.clearButton(sendCode);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (!isExit) {
				isExit = true;
				ToastUtil.mstToast(getApplicationContext(), this
						.getApplicationContext().getString(R.string.press_again_to_quit)); // toast
																							// 第一次点击退出按钮提示
				Timer tExit = new Timer();
				tExit.schedule(new TimerTask() {
					@Override
					public void run() {
						isExit = false; // 取消退出
					}
				}, 4000);
			} else {
				finish();
				System.exit(0);
			}
		}
		// Returns false for every key, the back key included.
		return false;
	}

}
