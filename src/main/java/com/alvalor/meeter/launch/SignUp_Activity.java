/*
 * Runs the sign-up screen, which registers a new account identified by an email address or a
 * mobile number. Tapping the code button saves the account text into accountInput and checks that
 * it is free. For a mobile number it asks SMSSDK for a code, after a confirmation dialog. For an
 * email it mails a random code. Typing the code validates it: four characters go to SMSSDK, and
 * six are compared with the stored email code. The sign-up button requires the codeSentStatus and
 * validationStatus flags and an unchanged account. It then runs SignUpTask, which registers in the
 * cloud, writes the local user, uploads the first profile, saves the login and sets a JPush alias
 * before opening SignUp_Info_Activity. Background work reaches the UI through three handlers.
 */
package com.alvalor.meeter.launch;

import android.app.Activity;
import android.app.Dialog;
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MCloudStorage;
import com.alvalor.meeter.data.MTMessage;
import com.alvalor.meeter.data.MTMessageDao;
import com.alvalor.meeter.data.MTUser;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.external.ToastUtil;
import com.alvalor.meeter.util.DBBitmapUtility;
import com.alvalor.meeter.util.DataClassResource;
import com.alvalor.meeter.util.EncryptionUtil;
import com.alvalor.meeter.util.JPushUtil;
import com.alvalor.meeter.util.LoginModel;
import com.alvalor.meeter.util.MUtils;
import com.alvalor.meeter.util.SendEmail;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SignUp_Activity extends Activity implements View.OnClickListener  {
    /**
     * Posts the delayed runnables (enableCodeRunnable, SignInRunnable, ContinueRunnable) and the
     * email-sent message 563 sent from CodeValidationTask; clearMemory drops all its pending
     * callbacks so none run after the views are released.
     */
    private final MeeterHandler mtHandler = new MeeterHandler(this);
    private SharedPreferences cPreference;
    private SharedPreferences.Editor editor;
    private int height;
    private LinearLayout logoView;
    private RelativeLayout loginView, progressBarView;
    private View mRootView;
    private EditText userAccount, verificationCode;
    private EditText password;
    private Button getCode, showPin, signUp, hasAccount;
    private ImageView loginLogo, rightCode;
    private MTUserDao mtUserDao;
    private MTUser mtUser;
    /**
     * registerCounter is incremented on each successful registration and saved with the login;
     * newUserID is replaced by the ID that registerUser returns; validationCounter counts
     * six-character code entries (limit 7) and getCodeCounter counts code requests (limit 10), and
     * both are reset elsewhere.
     */
    private int registerCounter = 0, registerAccountType = 0, newUserID = 100000009,
            validationCounter = 0, getCodeCounter = 0;
    /**
     * accountInput is the trimmed account captured when a code is requested, and every later check
     * and task uses it; it starts as "" so the sign-up button refuses until a code has been
     * requested.
     */
    private String pinInput, securePassword, accountInput="", eValidationCode;
    /**
     * ready is set once the SMSSDK event handler is registered, so onDestroy unregisters only
     * after a registration; codeSentStatus and validationStatus must both be true before sign-up
     * proceeds.
     */
    private boolean ready = false, validationStatus = false, codeSentStatus = false,
            cleanLayoutListener = false;
    private CountDownTimer resendTimer;
    private Dialog telDialog;
    private InputMethodManager imm;

    @Override
    protected void onCreate(Bundle savedInstanceState) { // 刚进入页面
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.sign_up_view);
        imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        mtUserDao = new MTUserDao(getApplicationContext());
        mtUser = new MTUser();
        // The "MEETER" preferences carry signupCode and codeSentTime between CodeValidationTask,
        // smsHandler and the code watcher below.
        cPreference = getSharedPreferences("MEETER", MODE_PRIVATE);
        editor = cPreference.edit();
        height = MUtils.getScreenHeight(this);
        loginLogo = (ImageView) findViewById(R.id.loginLogo);
        logoView = (LinearLayout) findViewById(R.id.logoView);
        // Density is truncated to an int, so a density of 2.625 is used as 2.
        int deviceDensity = (int) getApplicationContext().getResources().getDisplayMetrics().density;
        // The logo area gets half of the screen height left after 214 density units, e.g. a height
        // of 1920 at density 3 gives (1920 - 642) / 2 = 639 px.
        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (height - deviceDensity*214)/2);
        logoView.setLayoutParams(logoParams);
        loginView = (RelativeLayout) findViewById(R.id.loginView);
        mRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        userAccount = (EditText) findViewById(R.id.inputAccount);
        verificationCode = (EditText) findViewById(R.id.inputVerificationCode);
        password = (EditText) findViewById(R.id.inputPassword);
        getCode = (Button) findViewById(R.id.getVerifyCode);
        rightCode = (ImageView) findViewById(R.id.rightCode);
        showPin = (Button) findViewById(R.id.showPassword);
        signUp = (Button) findViewById(R.id.signUp);
        hasAccount = (Button) findViewById(R.id.hasAcccount);
        progressBarView = (RelativeLayout) findViewById(R.id.progressBarView);
        //--- 输入验证码监听
        verificationCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String codeInput = s.toString().trim();
                // With no send recorded, the default of 0 makes the elapsed time huge, so any
                // entered code is reported as expired.
                long codeSentTime = cPreference.getLong("codeSentTime", 0);
                // The length of the entry picks the path: 4 characters for a mobile account, 6 for
                // an email account; any other length hides the check mark.
                if (codeInput.length() == 4) { // 手机
                    // The account counts as mobile if either the captured accountInput or the
                    // current field text is a mobile number.
                    if (DataClassResource.isMobileNO(accountInput) || DataClassResource.isMobileNO(userAccount.getText().toString().trim())) {
                        if (System.currentTimeMillis() - codeSentTime < 5*60*1000) { // 有效时间为5分钟
                            if (!LoginModel.isNetworkAvailable(getApplicationContext())) { // 网络状态检测
                                ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.network_error));
                            } else {
                                // The result comes back asynchronously through the SMSSDK event
                                // handler into smsHandler, which calls codeValidated on success.
                                SMSSDK.submitVerificationCode("86", accountInput, codeInput);
                            }
                        } else { // 过期
                            ToastUtil.mToast(getApplicationContext(), R.string.code_expired_error);
                        }
                    }
                } else if (codeInput.length() == 6) {
                    if (DataClassResource.isEmail(accountInput) || DataClassResource.isEmail(userAccount.getText().toString().trim())) {
                        // The default "0" is a single character, so it can never match a
                        // six-character entry.
                        String sentCode = cPreference.getString("signupCode", "0");
                        // Each six-character entry counts, whether wrong, expired or correct, so
                        // the seventh attempt (counter 6) is the last one accepted; the get-code
                        // button resets the counter to 0.
                        if (validationCounter < 7) {
                            if (System.currentTimeMillis() - codeSentTime < 30*60*1000) { // 有效时间为30分钟
                                if (codeInput.equals(sentCode)) {
                                    codeValidated();
                                } else {
                                    ToastUtil.msToast(getApplicationContext(), R.string.code_input_error);
                                }
                            } else { // 过期
                                ToastUtil.mToast(getApplicationContext(), R.string.code_expired_error);
                            }
                            validationCounter++;
                        } else {
                            ToastUtil.msToast(getApplicationContext(), R.string.too_many_validation);
                        }
                    }
                } else {
                    // Editing the code away from a full length clears the check mark, but
                    // validationStatus stays as it was.
                    rightCode.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        getCode.setOnClickListener(this);
        showPin.setOnClickListener(this);
        signUp.setOnClickListener(this);
        hasAccount.setOnClickListener(this);
        // Registers the SMSSDK callback after the listeners are in place, so a code request made
        // from this screen has its events routed to smsHandler.
        initSMSSDK();
    } // end of onCreate

    private void initSMSSDK() {
        SMSSDK.initSDK(getApplicationContext(), "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET", true);
        // Packs each SDK event, result and payload into a Message; smsHandler was created on the
        // main thread, so its handling runs on the main thread, where it can touch the views.
        EventHandler eventHandler = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                Message msg = new Message();
                msg.arg1 = event;
                msg.arg2 = result;
                msg.obj = data;
                smsHandler.sendMessage(msg);
            }
        };
        SMSSDK.registerEventHandler(eventHandler);
        // Marks the handler as registered for the unregister check in onDestroy.
        ready = true;
    }

    private void hideKeyboard() {
        // Both checks are needed: the IME service may be missing, and with no focused view there
        // is no window token to pass.
        if (imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    protected void onPause() {
        // Hides the keyboard before leaving the screen so it does not stay open over the next
        // activity.
        hideKeyboard();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the SDK callbacks before clearMemory, so no late event reaches smsHandler
        // after its views are cleared.
        if (ready) {
            SMSSDK.unregisterAllEventHandler();
        }
        clearMemory();
        super.onDestroy();
    }

    /**
     * Releases the views, timer, dialog and handlers; userAccount and verificationCode are set to
     * null here, which is why CodeValidationTask.onPostExecute checks userAccount for null.
     */
    private void clearMemory() {
        MUtils.clearImageView(loginLogo);
        MUtils.clearImageView(rightCode);
        MUtils.clearEditText(password);
        MUtils.clearEditText(userAccount); userAccount = null;
        MUtils.clearEditText(verificationCode); verificationCode = null;
        MUtils.clearButton(getCode);
        MUtils.clearButton(showPin);
        MUtils.clearButton(signUp);
        MUtils.clearButton(hasAccount);
        MUtils.dismissCountDownTimer(resendTimer);
        MUtils.clearRelativeLayout(progressBarView);
        MUtils.clearRelativeLayout(loginView);
        MUtils.dismissDialog(telDialog);
        MUtils.removeHandler(smsHandler);
        MUtils.removeHandler(mHandler);
        mRootView.clearFocus(); mRootView = null;
        // Drops every queued runnable and message on mtHandler, so a delayed navigation or button
        // re-enable cannot run after destruction.
        mtHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() { // 返回页面
        super.onResume();
        // Runs on first start as well as on each return, so the ten-request limit applies per
        // visit to the screen.
        getCodeCounter = 0; // 重置获取验证码次数
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The two dialog buttons arrive here because telConfirmationDialog registers this
            // activity as their click listener.
            case R.id.tDDismissBtn: // 点了取消
                telDialog.dismiss();
                break;
            case R.id.tDConfirmBtn: // 点了确定
                telDialog.dismiss();
                // For a mobile account, the code is requested only after the user confirms the
                // number in the dialog.
                startCodeValidationTask(); // 点击获取验证码时
                verificationCode.requestFocus(); // 验证码输入聚焦
                break;
            case R.id.getVerifyCode: // 获取验证码
                // A new request discards the previous code state: the check mark, the entered
                // code, both flags and the attempt counter.
                rightCode.setVisibility(View.GONE);
                verificationCode.setText(""); // 置换帐号时如果已经点过获取验证码情况

                verificationCode.requestFocus();  // 验证码输入框聚焦（模拟点击效果）
                codeSentStatus = false; // 是否发送过验证码
                validationStatus = false; // 新验证码需重新验证
                validationCounter = 0; // 验证码被输入的次数
                accountInput = userAccount.getText().toString().trim(); // 注册帐号
                // Empty or invalid accounts are rejected before any counter moves, and focus
                // returns to the account field.
                if (!TextUtils.isEmpty(accountInput) && LoginModel.validateRegisterAccount(accountInput)) {
                    if (getCodeCounter < 10) { // 10次机会
                        if (!LoginModel.isNetworkAvailable(getApplicationContext())) {
                            ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.network_error));
                        } else {
                            if (DataClassResource.isMobileNO(accountInput)) { // 是否手机号
                                telConfirmationDialog(); // 电话验证提醒
                            } else { // 电子邮箱
                                startCodeValidationTask(); // 获取验证码
                            }
                            // The counter increases only when the network is available; for a
                            // mobile number it counts even if the dialog is then cancelled.
                            getCodeCounter ++;
                        }
                    } else {
                        ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.too_many_code_request));
                    }
                } else {
                    ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.username_error));
                    userAccount.requestFocus();
                }
                break;
            case R.id.showPassword: // 显示密码
                // Shows the password in plain text; this case never hides it again.
                password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                break;
            case R.id.signUp: // 注册帐号点击
                pinInput = password.getText().toString();
                // Checks run in order: empty fields, then the code flags, then an account edited
                // after the request, then account validity, then PIN format, then length; only a
                // PIN of 6 to 31 characters reaches SignUpTask.
                if ("".equals(pinInput) || "".equals(accountInput) || "".equals(verificationCode.getText().toString())) {
                    ToastUtil.mToast(getApplicationContext(), R.string.signup_info_error);
                } else if (!validationStatus || !codeSentStatus) { // 如果尚未验证通过或者没有发送过注册请求
                    ToastUtil.mToast(getApplicationContext(), R.string.code_rerror); // 提示重新发送验证码
                } else if (!accountInput.equals(userAccount.getText().toString())) { // 如果发送验证码后，帐号输入发生变化，提示ReSend
                    ToastUtil.mToast(getApplicationContext(), R.string.account_double_check_error);
                } else if (LoginModel.validateRegisterAccount(accountInput)) { //如果帐号合法
                    if (DataClassResource.pinFormat(pinInput)) { // 密码格式
                        // E.g. a five-character PIN is too short, 31 characters is accepted, and
                        // 32 is too long.
                        if (pinInput.length() < 6) {
                            ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.too_short_pin));
                        } else if (pinInput.length() >= 32) {
                            ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.too_long_pin));
                        } else {
                            SignUpTask sTask = new SignUpTask();
                            sTask.execute();
                        }
                    } else {
                        ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.pin_format_error));
                    }
                } else {
                    ToastUtil.mToast(getApplicationContext(), R.string.username_error);
                }
                break;
            case R.id.hasAcccount: // 已有帐号
                // Hides the keyboard and waits one second before SignInRunnable opens the sign-in
                // screen and finishes this one.
                cleanLayoutListener = true;
                hideKeyboard();
                mtHandler.postDelayed(SignInRunnable, 1000);
                break;
            default:
                break;
        }
    }

    private final Runnable enableCodeRunnable = new Runnable() {
        public void run() {
            // Re-enables the button three seconds after a request; if the countdown has started,
            // its next tick disables it again.
            getCode.setEnabled(true);
        }
    };

    private void startCodeValidationTask() {
        CodeValidationTask cTask = new CodeValidationTask();
        cTask.execute();
        // Disabling before the delayed re-enable blocks repeated taps while CodeValidationTask
        // runs.
        getCode.setEnabled(false); // 防止连点
        mtHandler.postDelayed(enableCodeRunnable, 3000);
    }

    /**
     * Checks and requests a code off the main thread and returns 555555 if the account already
     * exists, 1 after asking SMSSDK for a mobile code, 2 after mailing an email code, and 0 in
     * every other case: an unrecognised account form, a check result below 0, or an email that
     * failed to send.
     */
    class CodeValidationTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            int result = 0, checkResult, checkIDResult;
            if (DataClassResource.isEmail(accountInput)) { // 邮箱验证
                // The account must be absent both from the registration check and from the cloud
                // username check; a value of 1 or more from either means it is taken.
                checkResult = LoginModel.registerAccountCheck(accountInput);
                checkIDResult = LoginModel.cloudUserNameCheck(accountInput);
                if (checkResult >= 1) {
                    System.out.println("帐号已存在");
                    result = 555555;
                } else if (checkIDResult >= 1) {
                    System.out.println("帐号已存在");
                    result = 555555;
                } else if (checkResult == 0) {
                    System.out.println("邮箱帐号不存在可注册");
                    // The generated code is both mailed and stored as signupCode, and the text
                    // watcher compares entries against the stored copy.
                    eValidationCode = EncryptionUtil.randCode(1, 999999);
                    StringBuffer sb = new StringBuffer();
                    sb.append(getApplicationContext().getString(R.string.code_email_body1))
                            .append("</br></br>").append(getApplicationContext().getString(R.string.code_email_body2))
                            .append("</br></br><font color=\"#1b88ff\">")
                            .append(eValidationCode)
                            .append("</font></br></br>").append(getApplicationContext().getString(R.string.code_email_body3))
                            .append("</br><i>").append(getApplicationContext().getString(R.string.code_email_body4))
                            .append("</i></br></br>").append(getApplicationContext().getString(R.string.code_email_body5))
                            .append("</br></br>").append(getApplicationContext().getString(R.string.code_email_end1))
                            .append("</br>").append(getApplicationContext().getString(R.string.code_email_end2));
                    // 发送邮件
                    if (!SendEmail.send(getApplicationContext(), accountInput,
                            getApplicationContext().getString(R.string.code_email_title),
                            sb.toString())) {
                        // Returning 0 here starts no countdown and leaves codeSentStatus false, so
                        // sign-up stays blocked.
                        return result; // 邮件未发出
                    }
                    // The toast cannot be shown from this background thread, so message 563 is
                    // posted for MeeterHandler to show it on the main thread.
                    mtHandler.sendEmptyMessage(563);
                    System.out.println("邮件验证码可能已发送");
                    // For email the send counts as done here; for mobile, smsHandler sets
                    // codeSentStatus only when the SDK reports the code was sent.
                    codeSentStatus = true;
                    editor.putString("signupCode", eValidationCode);
                    editor.putLong("codeSentTime", System.currentTimeMillis());
                    editor.commit();
                    mtUser.setEmail(accountInput);
                    mtUser.setTel("");
                    // Recorded for ContinueRunnable, which passes it to the next screen.
                    registerAccountType = 2; // 帐号类型 2-邮箱, 3-手机号
                    result = 2;
                }
            } else if (DataClassResource.isMobileNO(accountInput)) { // 手机号验证
                checkResult = LoginModel.registerAccountCheck(accountInput);
                checkIDResult = LoginModel.cloudUserNameCheck(accountInput);
                if (checkResult >= 1) {
                    System.out.println("帐号已存在");
                    result = 555555;
                } else if (checkIDResult >= 1) {
                    System.out.println("帐号已存在");
                    result = 555555;
                } else if (checkResult == 0) {
                    System.out.println("帐号不存在可注册");
                    // This call only starts the request; success or failure arrives later through
                    // smsHandler.
                    SMSSDK.getVerificationCode("86", accountInput);
                    mtUser.setTel(accountInput);
                    mtUser.setEmail("");
                    registerAccountType = 3; // 帐号类型 2-邮箱, 3-手机号
                    result = 1;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The account field is null once clearMemory has run, so focus is requested only while
            // the screen is still alive.
            if (result == 555555) {
                ToastUtil.mtToast(SignUp_Activity.this, getApplicationContext().getString(R.string.acccount_exist_error));
                if (userAccount != null) userAccount.requestFocus(); // 页面已关闭时为null
            } else if (result == 1) {
                setCountDownTimer(); // 重新获取验证码倒计时
            } else if (result == 2) {
                setCountDownTimer(); // 重新获取验证码倒计时
            }
        }
    }

    private void setCountDownTimer() {
        // Counts down 120 s in 1 s ticks; each tick shows whole seconds left, e.g. 119999 ms left
        // shows 119, and onFinish re-enables the button with the resend label.
        resendTimer = new CountDownTimer(1000 * 120, 1000) {
            @Override
            public void onTick(final long millisUntilFinished) {
                Log.d("倒计时", "onTick  " + millisUntilFinished / 1000);
                getCode.setEnabled(false); // 设置getCode控件可点击状态
                getCode.setTextColor(Color.rgb(220, 220, 220));
                StringBuffer gc = new StringBuffer();
                gc.append(String.valueOf(millisUntilFinished / 1000)).append(getApplicationContext().getString(R.string.code_again_countdown));
                getCode.setText(gc.toString());
            }

            @Override
            public void onFinish() {
                Log.d("倒计时", "onFinish -- 倒计时结束");
                getCode.setEnabled(true); // 设置getCode控件可点击状态
                getCode.setText(getApplicationContext().getString(R.string.code_again));
                getCode.setTextColor(Color.rgb(55, 55, 55));
            }
        };

        resendTimer.start();
    }

    /**
     * Shared by the email comparison and the successful SMSSDK submission; sets the flag the
     * sign-up button requires and moves focus to the password.
     */
    private void codeValidated() {
        rightCode.setVisibility(View.VISIBLE);
        validationStatus = true;
        password.requestFocus();
    }

    private final Runnable SignInRunnable = new Runnable() {
        public void run() {
            // Navigates to the sign-in screen and finishes this one, so back does not return here.
            Intent iIntent = new Intent(SignUp_Activity.this, SignIn_Activity.class);
            startActivity(iIntent);
            overridePendingTransition(R.anim.slide_from_right, R.anim.fade_out);
            finish();
        }
    };

    /**
     * Registers the account off the main thread and returns 100000009 if the account exists,
     * 999999999 on a network error or an exception before a result is set, and 1 on success;
     * onPostExecute branches on these values.
     */
    class SignUpTask extends AsyncTask<Void, Void, Integer> { // 添加用户，更新用户信息
        @Override
        protected void onPreExecute() {
            progressBarView.setVisibility(View.VISIBLE); // 出现注册进度
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int result = 0, checkResult, checkIDResult;
            // startTime feeds the minimum-duration wait at the end of doInBackground.
            long startTime = System.currentTimeMillis(), loadingTime;
            try {
                checkResult = LoginModel.registerAccountCheck(accountInput); // 检查帐号是否已注册
                checkIDResult = LoginModel.cloudUserNameCheck(accountInput); // 检查云端用户名是否已存在
                // A second availability check at submit time, because the account may have been
                // taken after the code was sent.
                if (checkResult >= 1 || checkIDResult >= 1) {
                    System.out.println("帐号已存在");
                    result = 100000009;
                } else {
                    // 哈希运算，重新编码密码
                    String salt = EncryptionUtil.getSalt();
                    EncryptionUtil.getSecurePassword(pinInput, salt);
                    // securePassword from getMPassword is the value sent to registerUser and saved
                    // locally.
                    securePassword = EncryptionUtil.getMPassword(pinInput);
                    //------------------------------------------------------------------------------以下是用户注册阶段
                    newUserID = LoginModel.registerUser(accountInput, securePassword); // 联网（云平台）产生新的用户新帐号(ID)

                    // Fills mtUser with defaults before initObj reads them; it runs before the
                    // network-error check below, so the local row is written with whatever ID
                    // registerUser returned.
                    insertDataBase(newUserID); // 新用户注册插入数据库

                    String initResult = null;
                    // The first cloud upload mirrors the defaults set in insertDataBase; the city
                    // is sent under the key "Nativeplace".
                    JSONObject initObj = new JSONObject(); // 首次上传，重要字段创建
                    initObj.put("_id", newUserID);
                    initObj.put("NickName", mtUser.getNickName());
                    initObj.put("Email", mtUser.getEmail());
                    initObj.put("Tel", mtUser.getTel());
                    initObj.put("CheckFriend", mtUser.getCheckFriend());
                    initObj.put("ShareLoc", mtUser.getShareLoc());
                    initObj.put("ShareVIPLoc", mtUser.getShareVIPLoc());
                    initObj.put("NearbyShow", mtUser.getNearbyShow());
                    initObj.put("FriRecom", mtUser.getFriRecom());
                    initObj.put("Major", mtUser.getMajor());
                    initObj.put("Nativeplace", mtUser.getCity());
                    initObj.put("Hobby", mtUser.getHobby());
                    initObj.put("Job", mtUser.getJob());
                    initObj.put("Company", mtUser.getCompany());
                    initObj.put("School", mtUser.getSchool());
                    initObj.put("Motto", mtUser.getMotto());
                    initObj.put("CurrentMeet", mtUser.getCurrentMeet());
                    initObj.put("CurrentProcess", mtUser.getCurrentProcess());
                    initResult = LoginModel.updateUserCloudData(initObj);

                    // Either a failed registration ID or a failed profile upload is reported as a
                    // network error.
                    if (newUserID == LoginModel.NETWORK_ERROR || initResult.equals("networkerror")) {
                        result = 999999999; // 标志为网络连接类型错误
                    } else {
                        result = 1;
                        registerCounter ++;
                        //------------------------------------------------------以下是本地保存登录信息
                        LoginModel.saveSharedPreference(getApplicationContext(), accountInput, securePassword, pinInput.length(), "LOGIN_CONFIRMED", registerCounter);
                        // The welcome message and the JPush alias are set up only after the login
                        // has been saved.
                        setWelcomeMessage();
                        setJPushAlias(String.valueOf(newUserID));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An exception after the result has been set to 1 or 100000009 keeps that result,
                // so, for example, a failure inside setWelcomeMessage still counts as a successful
                // sign-up.
                if (result == 0) {
                    result = 999999999; // 注册未完成
                }
            }
            loadingTime = System.currentTimeMillis() - startTime;
            // Keeps the progress view up for at least three seconds, e.g. work that took 1200 ms
            // is followed by an 1800 ms sleep.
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
            // On both failure codes the progress view is hidden and the user stays on this screen
            // to retry.
            if (result == 100000009) { // 存在
                progressBarView.setVisibility(View.GONE); // 取消注册进度
                ToastUtil.msToast(getApplicationContext(), R.string.acccount_exist_error);
            } else if (result == 999999999) {
                progressBarView.setVisibility(View.GONE); // 取消注册进度
                ToastUtil.msToast(getApplicationContext(), R.string.network_error);
            } else {
                // The timer is null if no countdown was ever started.
                if (resendTimer != null) resendTimer.cancel(); // 取消计时
                hideKeyboard();
                cleanLayoutListener = true;
                // After one second, ContinueRunnable moves to the profile-info screen.
                mtHandler.postDelayed(ContinueRunnable, 1000);
            }
        }
    }

    private final Runnable ContinueRunnable = new Runnable() {
        public void run() {
            Intent cIntent = new Intent(SignUp_Activity.this, SignUp_Info_Activity.class);
            // The next screen receives the account type, 2 or 3, recorded by CodeValidationTask.
            cIntent.putExtra("registerAccountType", registerAccountType);
            // FLAG_ACTIVITY_CLEAR_TOP together with finish() leaves this screen out of the back
            // stack.
            cIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(cIntent);
            overridePendingTransition(R.anim.slide_from_right, R.anim.fade_out);
            finish();
        }
    };

    private void telConfirmationDialog() {
        // A new dialog is built for each request; its buttons are routed to onClick through the
        // ids tDDismissBtn and tDConfirmBtn.
        telDialog = new Dialog(this);
        telDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        telDialog.setContentView(R.layout.malert_tdialog);
        telDialog.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);
        TextView alertTitle = (TextView) telDialog.findViewById(R.id.alertTitle);
        TextView alertMessage = (TextView) telDialog.findViewById(R.id.alertMessage);
        alertMessage.setVisibility(View.VISIBLE);
        alertTitle.setText(getApplicationContext().getString(R.string.tel_confirmation_title));
        StringBuffer telA = new StringBuffer();
        // The message ends with the number the code will be sent to, so the user can check it
        // before confirming.
        telA.append(getApplicationContext().getString(R.string.tel_confirmation_message))
                .append(accountInput);
        alertMessage.setText(telA);

        Button tDDismissBtn = (Button) telDialog.findViewById(R.id.tDDismissBtn);
        tDDismissBtn.setOnClickListener(this);
        Button tDConfirmBtn = (Button) telDialog.findViewById(R.id.tDConfirmBtn);
        tDConfirmBtn.setOnClickListener(this);
        telDialog.show();
    }

    private static class MeeterHandler extends Handler {
        /**
         * Holds the activity weakly, so a message still in the queue does not keep a finished
         * activity alive.
         */
        private final WeakReference<SignUp_Activity> mActivity;
        public MeeterHandler(SignUp_Activity activity){
            mActivity = new WeakReference<SignUp_Activity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            SignUp_Activity activity = mActivity.get();
            super.handleMessage(msg);
            // Only message 563, posted after an email code is sent, is handled.
            if (msg.what == 563) {
                ToastUtil.mtToast(activity.getApplicationContext(), activity.getApplicationContext().getString(R.string.code_sent_to_email));
            }
        }
    }

    /**
     * Handles SMSSDK events on the main thread: a completed submission validates the code, and a
     * completed send sets codeSentStatus, records the send time used by the five-minute check and
     * starts the countdown.
     */
    Handler smsHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int event = msg.arg1;
            int result = msg.arg2;
            Object data = msg.obj;
            Log.e("validation event", "event=" + event);
            if (result == SMSSDK.RESULT_COMPLETE) {
                //回调完成
                if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                    //提交验证码成功
                    codeValidated();
                } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                    //获取验证码成功
                    codeSentStatus=true;
                    ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.code_sent_to_mobile));
                    // This time is what the text watcher measures the five-minute window against.
                    editor.putLong("codeSentTime", System.currentTimeMillis());
                    editor.commit();
                    verificationCode.requestFocus();
                    setCountDownTimer(); // 重新获取验证码倒计时
                }
            } else {
                // On failure the payload is a Throwable whose message is parsed as JSON carrying
                // "status" and "detail"; if parsing or the cast fails, the exception is caught and
                // nothing is shown.
                try {
                    ((Throwable) data).printStackTrace();
                    JSONObject object = new JSONObject(((Throwable) data).getMessage());
                    String des = object.optString("detail");//错误描述
                    int status = object.optInt("status");//错误代码
                    // Nothing is shown unless the status is positive and the detail is non-empty;
                    // statuses 456, 457 and 603 are deliberately silent.
                    if (status > 0 && !TextUtils.isEmpty(des)) {
                        switch (status) {
                            case 456:
                            case 457:
                            case 603:
                                break;
                            case 461:
                                ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.mobile_not_in_area));
                                break;
                            case 462:
                            case 472:
                                ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.too_many_code_request));
                                break;
                            case 463:
                            case 464:
                            case 465:
                            case 478:
                                ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.too_many_request_per_day));
                                break;
                            case 467:
                                ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.too_many_validation));
                                break;
                            case 468:
                                ToastUtil.mstToast(getApplicationContext(), getApplicationContext().getString(R.string.code_input_error));
                                break;
                            default:
                                // Any status not listed shows the raw status number followed by
                                // the detail text.
                                ToastUtil.mtToast(getApplicationContext(), status+des);
                                break;
                        }
                    }
                } catch (Exception e) {
                    // 忽略无法解析的错误信息
                }
            }
        }
    };

    /**
     * Called from SignUpTask's background thread; an empty or invalid alias is only logged, and a
     * valid one is posted to mHandler so the JPush call runs on the main thread.
     */
    private void setJPushAlias(String alias) {
        if (TextUtils.isEmpty(alias)) {
            System.out.println("新用户ID: " + alias + "设置接收notification的alias失败，id为空");
        } else if (!JPushUtil.isValidTagAndAlias(alias)) {
            System.out.println("新用户ID: " + alias + "设置接收notification的alias失败，id格式不符合jpush要求");
        } else {
            mHandler.sendMessage(mHandler.obtainMessage(1001, alias));
        }
    }

    /**
     * Message 1001 carries the alias string in obj; mAliasCallback resends the same message for a
     * retry.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1001: // 设置JPush别名
                    JPushInterface.setAliasAndTags(getApplicationContext(),
                            (String) msg.obj, null, mAliasCallback);
                    break;
            }
        }
    };

    /**
     * Code 0 records alias_set in the "MEETER" preferences; code 6002 schedules a retry 60 s
     * later, but only while connected; any other code is ignored.
     */
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {  // 设置失败，结合设备状态（ConnectivityManager等），再次设置（Handler延时设置）
            switch (code) {
                case 0:
                    // This local editor shadows the activity's editor field but writes to the same
                    // preferences file.
                    SharedPreferences.Editor editor = getSharedPreferences("MEETER", MODE_PRIVATE).edit();
                    editor.putBoolean("alias_set", true);
                    editor.commit();
                    break;
                case 6002: // 判断设备状态
                    System.out.print("Failed to set *alias* due to timeout. Try again after 60s");
                    if (JPushUtil.isConnected(getApplicationContext())) {
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(1001, alias), 1000 * 60);
                    }
                    break;
            }
        }
    };

    /**
     * The parameter shadows the newUserID field. The method fills mtUser with an ID, status 0, the
     * account as username, "Y" privacy flags, blank profile text and process "0". It saves mtUser
     * through both DAO calls, and SignUpTask then reads these same values for the cloud upload.
     */
    private void insertDataBase(int newUserID) {
        mtUser.setUserId(newUserID);
        mtUser.setStatus(0);
        mtUser.setUserName(accountInput);
        mtUser.setCheckFriend("Y");
        mtUser.setShareLoc("Y");
        mtUser.setShareVIPLoc("Y");
        mtUser.setNearbyShow("Y");
        mtUser.setNickName("");
        mtUser.setFriRecom("Y");
        mtUser.setMajor("");
        mtUser.setCity("");
        mtUser.setHobby("");
        mtUser.setJob("");
        mtUser.setCompany("");
        mtUser.setSchool("");
        mtUser.setMotto("");
        mtUser.setMajor("");

        mtUser.setCurrentMeet("");
        mtUser.setCurrentProcess("0");
        mtUser.setCurrentInitDistance("");
        mtUserDao.save(mtUser);
        mtUserDao.saveUserDynamicData(mtUser); // 保存用户动态数据
    }

    /**
     * Runs on SignUpTask's background thread; stores one local welcome message whose sender ID is
     * "0" and, after creating the storage root directory, requests the profile image for the ID
     * "0".
     */
    private void setWelcomeMessage() {
        MTMessageDao mtMessageDao = new MTMessageDao(getApplicationContext());
        MTMessage mtMessage = new MTMessage();
        String content = getApplicationContext().getString(R.string.welcome_content);
        mtMessage.setMessageId(0);
        mtMessage.setMessageType("1");
        mtMessage.setMessageSubType("001");
        mtMessage.setContent(content);
        mtMessage.setMeetId("");
        mtMessage.setSenderId("0");
        mtMessage.setTime(String.valueOf(System.currentTimeMillis()));
        mtMessage.setStatus(0);
        mtMessageDao.saveMessageDB(mtMessage);
        MCloudStorage.makeRootDirectory(this);
        MCloudStorage.getMeeterImage(getApplicationContext(),
                DBBitmapUtility.profilePhotoName("0"));
    }

    /**
     * isExit is true for four seconds after the first back press; a second press inside that
     * window finishes the activity and ends the process.
     */
    private boolean isExit = false;
    public boolean onKeyDown(int keyCode, KeyEvent event) {  // 监听退出事件
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isExit) {
                isExit = true;
                ToastUtil.mstToast(getApplicationContext(), getApplicationContext().getString(R.string.press_again_to_quit));
                Timer tExit = new Timer();
                // The Timer runs its task on its own thread, which resets isExit after 4000 ms.
                tExit.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        isExit = false;
                    }
                }, 4000);
            } else {
                finish();
                System.exit(0);
            }
        }
        // Returns false for every key, back included, and never calls the superclass.
        return false;
    }
}
