/*
 * Collects optional profile details after sign-up: a photo, a Meeter ID and a nickname. onCreate
 * finds the views and posts initRunnable, which loads the local user record, fixes the temp photo
 * file and attaches the click listeners. A photo comes from the gallery (request 81, copied into
 * the temp file) or the camera (request 82, written there directly when storage is mounted); both
 * then go through cropping (request 83), and the decoded result becomes profileNewBitmap. Finish
 * validates the filled fields and runs SaveDataTask, which checks the ID, uploads the photo,
 * updates the cloud and then the local database, and on success opens the invite screen.
 */
package com.alvalor.meeter.launch;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MCloudStorage;
import com.alvalor.meeter.data.MTUser;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.external.MFileContentProvider;
import com.alvalor.meeter.external.RoundImageView;
import com.alvalor.meeter.external.ToastUtil;
import com.alvalor.meeter.util.DBBitmapUtility;
import com.alvalor.meeter.util.DataClassResource;
import com.alvalor.meeter.util.LoginModel;
import com.alvalor.meeter.util.MUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUp_Info_Activity extends Activity implements View.OnClickListener{

	private InputMethodManager imm;
	private EditText nickName, userRobinID;
	private RoundImageView profileImageBtn;
	private Button ignoreInfo, finish;
	
	/**
	 * Rebuilt on every pickImageDialog call, so the dialog-button cases in onClick always act on
	 * the most recent dialog.
	 */
	private Dialog imageDialog;
	/**
	 * Single working file shared by the camera output, the gallery copy, the crop input and the
	 * final decode; set in initRunnable, so it exists before any photo flow starts.
	 */
	private File mFileTemp;
	private MTUserDao mtUserDao;
	private MTUser mtUser;
	
	/**
	 * Captured on the UI thread when Finish is clicked and then read by SaveDataTask on its
	 * background thread.
	 */
	private String nicknameValue, userIDValue;
	
	private final MeeterHandler mtHandler = new MeeterHandler(this);
	/**
	 * Non-null only after a successful crop, so it also serves as the "photo chosen" flag in
	 * validation, result handling and saving.
	 */
	private Bitmap profileNewBitmap = null;
	
	/**
	 * Posted from onCreate, so it runs on the main looper after onCreate returns and the views are
	 * already bound.
	 */
	private final Runnable initRunnable = new Runnable() {
		@Override
		public void run() {

			// 用户头像
			mtUserDao = new MTUserDao(getApplicationContext());
			mtUser = new MTUser();
			
			// The returned ID drives both the user record lookup and the photo file name, so the
			// uploaded file and the local file share the same name.
			int hostID = mtUserDao.searchDBForUserID(0);
			mtUser = mtUserDao.findUserData(hostID);
			
			profileImageBtn.setOnClickListener(SignUp_Info_Activity.this);
			mFileTemp = MCloudStorage.getFilePath(SignUp_Info_Activity.this, 
					DBBitmapUtility.profilePhotoName(String.valueOf(hostID)));
			
			ignoreInfo.setOnClickListener(SignUp_Info_Activity.this);
			finish.setOnClickListener(SignUp_Info_Activity.this);
		}
	};
	
	/**
	 * Clears the views, bitmap and dialog, then drops any messages still queued on the handler.
	 */
	private final Runnable clearRunnable = new Runnable() {
		@Override
		public void run() {
			
			clearMemory();
			mtHandler.removeCallbacksAndMessages(null);
		}
	};
	
	/**
	 * Holds the activity only weakly, so queued messages do not keep a destroyed activity alive.
	 */
	private static class MeeterHandler extends Handler {
		private final WeakReference<SignUp_Info_Activity> mActivity; 
	
		public MeeterHandler(SignUp_Info_Activity activity){
			mActivity = new WeakReference<SignUp_Info_Activity>(activity);
		}
	
		@Override
		public void handleMessage(Message msg){
			final SignUp_Info_Activity activity = mActivity.get();
			super.handleMessage(msg);
			// Sent by SaveDataTask when the entered ID is rejected; the toast is raised here on
			// the main thread rather than from the background task.
			if(msg.what == 8755){
				ToastUtil.msToast(activity.getApplicationContext(), R.string.acccount_exist_reset);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.signup_info_view);
		
		imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		profileImageBtn = (RoundImageView)findViewById(R.id.profileImageBtn);
	
		nickName = (EditText)findViewById(R.id.setUserName);
		userRobinID = (EditText)findViewById(R.id.setRobinID);
		
		ignoreInfo = (Button)findViewById(R.id.ignoreInfo);
		finish = (Button)findViewById(R.id.finishSetting);
		
		mtHandler.post(initRunnable);
	}
	
	@Override
	public void onClick(View v) {

		// Handles both the activity's own buttons and the dialog buttons wired up in
		// pickImageDialog.
		switch(v.getId()){

		case R.id.profileImageBtn:
			pickImageDialog();
			break;
			
		case R.id.ignoreInfo:
			// Skips the profile step without saving anything.
			final Intent intent = new Intent(SignUp_Info_Activity.this, SignUp_Invite_Activity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
			
		case R.id.finishSetting:

			userIDValue = userRobinID.getText().toString().trim();
			nicknameValue = nickName.getText().toString().trim();
			
			// Only filled fields are validated: all empty shows a prompt, then a bad ID, then a
			// bad nickname; for example, a valid ID with an empty nickname goes straight to
			// saving.
			if(profileNewBitmap == null && TextUtils.isEmpty(userIDValue) 
					&& TextUtils.isEmpty(nicknameValue)){
				
				ToastUtil.msToast(getApplicationContext(), R.string.fill_extra_info);
			}else if(!TextUtils.isEmpty(userIDValue) && 
					!DataClassResource.isMeeterID(userIDValue)){
				
				ToastUtil.msToast(getApplicationContext(), R.string.meeterid_error);
			}else if(!TextUtils.isEmpty(nicknameValue) && 
					!DataClassResource.isNickName(nicknameValue)){
				
				ToastUtil.msToast(getApplicationContext(), R.string.nickname_error);
			}else{
				
				// A fresh task on each click, because an AsyncTask instance can be executed only
				// once.
				final SaveDataTask lTask = new SaveDataTask();
				lTask.execute();
			}
			
			break;
			
		case R.id.dismissBtn:
			
			imageDialog.dismiss();
			break;
			
		case R.id.positiveBtn1:
			
			imageDialog.dismiss();
			final Intent intent2 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			
			try{
				
				Uri mImageCaptureUri = null;
				String state = Environment.getExternalStorageState();
				
				// With external storage mounted, the camera writes straight into mFileTemp;
				// otherwise it writes to the provider URI.
				if(Environment.MEDIA_MOUNTED.equals(state)){
				
					mImageCaptureUri = Uri.fromFile(mFileTemp);
				}else{
					
					mImageCaptureUri = MFileContentProvider.CONTENT_URI;
				}
				
				intent2.putExtra(MediaStore.EXTRA_OUTPUT,mImageCaptureUri);
				intent2.putExtra("return-data", true);
				
				// Request 82 leads to cropping in onActivityResult, which reads mFileTemp.
				startActivityForResult(intent2, 82);
			}catch(ActivityNotFoundException e){
				
				Log.d("Photo Taken", "cannot take picture", e);
			}
			
			break;
			
		case R.id.positiveBtn2:

			imageDialog.dismiss();
			final Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("image/*");
			startActivityForResult(photoPickerIntent,81);
			
			break;
		}
	}

	/* 用户设置头像 */
	private void pickImageDialog(){
		
		// Reuses the generic alert layout: the title, the message and one negative button are
		// hidden, and the two positive buttons become gallery and camera.
		imageDialog = new Dialog(this);
		imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		imageDialog.setContentView(R.layout.malert_dialog);
		imageDialog.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);
		RelativeLayout titleView = (RelativeLayout)imageDialog.findViewById(R.id.titleView);
		titleView.setVisibility(View.GONE);
		RelativeLayout messageView = (RelativeLayout)imageDialog.findViewById(R.id.messageView);
		messageView.setVisibility(View.GONE);
		RelativeLayout negativeBtnView1 = (RelativeLayout)imageDialog.findViewById(R.id.negativeBtnView1);
		negativeBtnView1.setVisibility(View.GONE);
		RelativeLayout positiveBtnView2 = (RelativeLayout)imageDialog.findViewById(R.id.positiveBtnView2);
		positiveBtnView2.setVisibility(View.VISIBLE);
		
		Button galleryBtn = (Button)imageDialog.findViewById(R.id.positiveBtn2);
		galleryBtn.setText(getApplicationContext().getString(R.string.access_gallary));
		galleryBtn.setOnClickListener(this);
		Button photoTakenBtn = (Button)imageDialog.findViewById(R.id.positiveBtn1);
		photoTakenBtn.setText(getApplicationContext().getString(R.string.take_photo));
		photoTakenBtn.setOnClickListener(this);
		Button dismissBtn = (Button)imageDialog.findViewById(R.id.dismissBtn);
		dismissBtn.setText(getApplicationContext().getString(R.string.cancel));
		dismissBtn.setOnClickListener(this);
		
		imageDialog.show();
	}
	
	/**
	 * The crop screen reads from and writes back to mFileTemp's path; equal aspect values give a
	 * square crop, returned under request 83.
	 */
	private void startCropImage(){
		
		final Intent mIntent = new Intent(this, CropImage.class);
		mIntent.putExtra("image-path", mFileTemp.getPath());
		mIntent.putExtra("scale", true);
		mIntent.putExtra("aspectX", 8);
		mIntent.putExtra("aspectY", 8);
		
		startActivityForResult(mIntent, 83);
	}
	
	@Override
	protected void onActivityResult(final int requestCode,int resultCode,final Intent imageReturnedIntent) { 

		// Any cancelled step keeps an earlier cropped photo if there is one; otherwise it resets
		// the placeholder image.
		if (resultCode != RESULT_OK) {
			
			if(profileNewBitmap != null){
				
				profileImageBtn.setImageBitmap(profileNewBitmap);
			}else{
				
				clearBitmaps();
				profileImageBtn.setImageResource(R.drawable.btn_photo_blue);
				profileImageBtn.setOnClickListener(SignUp_Info_Activity.this);
			}
		}else{

			switch(requestCode){
			
			case 81:
				
				try{
					
					// The picked image is copied into mFileTemp so that cropping always works on
					// the same file as the camera path.
					final InputStream in = getContentResolver().openInputStream(imageReturnedIntent.getData());
					final FileOutputStream out = new FileOutputStream(mFileTemp);
					DBBitmapUtility.copyStream(in, out);
					out.close();
					in.close();

					startCropImage();
				}catch(Exception e){
					Log.e("Gallary Photo", "Error while creating temp file", e);
				}
				
				break;
			
			case 82:			
				startCropImage();
				break;
			
			case 83:
				
				// A null path means there is nothing to show, so the method returns before calling
				// super.
				final String path = imageReturnedIntent.getStringExtra("image-path");
				if(path == null){
					
					return;
				}else{
					
					final BitmapFactory.Options option = new BitmapFactory.Options();
					// The sample size is computed for a 180x180 target, so a large photo is
					// decoded at reduced size rather than in full.
					option.inSampleSize = DBBitmapUtility.getImageScale(mFileTemp.getPath(), 180, 180);
					profileNewBitmap = BitmapFactory.decodeFile(mFileTemp.getPath(),option);
					profileImageBtn.setImageBitmap(profileNewBitmap);
				}
				break;
			}
			super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		}
	}
	
	/* In case keyboard display occurs */
	private void hideKeyboard(){
		
		// With no focused view there is no window token to hide the keyboard from.
		if(getCurrentFocus()!=null){
			
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
		}
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		hideKeyboard();
	}
	
	@Override
	protected void onDestroy() {
		
		hideKeyboard();
		// Cleanup runs 500 ms later through the handler; clearRunnable then removes any remaining
		// queued messages.
		mtHandler.postDelayed(clearRunnable , 500);
		super.onDestroy();
	}
	
	private void clearMemory(){
		
		clearBitmaps();
		MUtils.clearEditText(nickName);
		MUtils.clearEditText(userRobinID);
		MUtils.dismissDialog(imageDialog);
	}
	
	private void clearBitmaps(){
		
		MUtils.clearRoundImageView(profileImageBtn);
		MUtils.clearBitmap(profileNewBitmap);
	}
	
	/**
	 * Double-back-to-quit flag; a Timer thread resets it after 4000 ms.
	 */
	private boolean isExit = false;
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		
		// The first back press arms the flag and shows a toast, and a second press within 4
		// seconds finishes the activity and ends the process; false is returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK){

			if(!isExit){

				isExit = true;
				ToastUtil.mstToast(getApplicationContext(), getApplicationContext().getString(R.string.press_again_to_quit));
				final Timer tExit = new Timer();
				TimerTask task = new TimerTask() {
					
					@Override
					public void run() {
						
						isExit = false;
					}
				};
				
				tExit.schedule(task, 4000);
			}else{

				this.finish();
				System.exit(0);
			}			
		}
		return false;
	}
	
	class SaveDataTask extends AsyncTask<Void, Void, Integer>{

		@Override
		protected Integer doInBackground(Void... params) {

			// Stays 0 when the ID is rejected or JSON building fails; onPostExecute takes no
			// action for 0.
			int result = 0;
			final long startTime = System.currentTimeMillis();
			
			try{
				
				final JSONObject infoObj = new JSONObject();
				// The server record is keyed by user ID, and only accepted fields are added below.
				infoObj.put("_id", mtUser.getUserId());
				
				int checkResult = 0;
				int checkIDResult = 0;
				boolean valideUserName = false;
				
				/* 首先检验信息是否存在数据库 */
				if(!TextUtils.isEmpty(userIDValue) && DataClassResource.isMeeterID(userIDValue)){
					
					// The ID is accepted only when both checks return 0.
					checkResult = LoginModel.registerAccountCheck(userIDValue);
					checkIDResult = LoginModel.cloudUserNameCheck(userIDValue);
					
					if(checkResult == 0 && checkIDResult == 0){
						/* 将新的用户名存入对象mtUser */
						mtUser.setUserName(userIDValue);
						infoObj.put("_name", userIDValue);
						valideUserName = true;
					}else{
						
						mtHandler.sendEmptyMessage(8755);
					}
				}
				
				System.out.println("帐号已存在checkIDResult--"+checkIDResult+"-checkResult-"+checkResult+"-boolean-"+TextUtils.isEmpty(userIDValue));
				
				if(!TextUtils.isEmpty(nicknameValue)){
					
					mtUser.setNickName(nicknameValue);
					infoObj.put("NickName", nicknameValue);
				}
				
				if(profileNewBitmap != null){
					
					// The photo bytes go onto mtUser and the upload runs even if the cloud update
					// below is skipped.
					mtUser.setUserImage(DBBitmapUtility.getBytes(profileNewBitmap));
					
					/* Upload meeter user profile image */
					MCloudStorage.uploadMeeterImage(getApplicationContext(), 
							DBBitmapUtility.profilePhotoName(String.valueOf(mtUser.getUserId())), mFileTemp.getPath());
				}
				
				/* Update cloud and local data only when no Meeter ID was entered or the entered one is available */
				if(TextUtils.isEmpty(userIDValue) || (!TextUtils.isEmpty(userIDValue) && valideUserName)){
					
					// The local tables are updated only after the cloud replies "success"; any
					// other reply yields -666666666, which onPostExecute maps to a network error
					// toast.
					if(LoginModel.updateUserCloudData(infoObj).equals("success")){
					
						mtUserDao.updateUserDB(mtUser);
						mtUserDao.updateUserDynamicDB(mtUser);
						
						result = 1;
					}else{
					
						result = -666666666;
					}
				}
			}catch(JSONException e1){
				e1.printStackTrace();
			}
			
			final long finishTime = System.currentTimeMillis();
			final long costTime = finishTime-startTime;

			// Pads the task to at least 500 ms; for example, a 120 ms run sleeps for another 380
			// ms.
			if(costTime < 500){

				try{
					/* 如果执行结束时间小于500则休眠(500-执行时间) */
					Thread.sleep(500-costTime);
				}catch(InterruptedException e){
					
					e.printStackTrace();
				}
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(final Integer result){
			
			if(result == 1){
				
				// Started from the application context, which is not an activity, so
				// FLAG_ACTIVITY_NEW_TASK is added.
				final Intent iIntent = new Intent(getApplicationContext(), SignUp_Invite_Activity.class);
				iIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplicationContext().startActivity(iIntent);
				finish();
			}else if(result == -666666666){
				
				ToastUtil.mToast(getApplicationContext(), R.string.network_error);
				System.out.println("Register step 2 failed ! NetworkError");
			}
		}
	}
}
