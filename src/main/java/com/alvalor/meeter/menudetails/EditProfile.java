/*
 * Lets the host user edit their profile. It loads the user's stored and dynamic records from
 * MTUserDao and fills the form. On save it checks the nickname, uploads the photo and a JSON
 * record to the cloud, writes both records to the local database, and sends a JPush message to the
 * user IDs the DAO returns for status 1. A new photo comes from the camera or the gallery and is
 * written into the temp file mTemp. It then goes through CropImage, is decoded at reduced size
 * into the static profileNewBitmap, and is shown through MeeterHandler. Tapping the user name,
 * email or mobile opens EditProfileDetail with the current value and closes this screen.
 */
package com.alvalor.meeter.menudetails;

import android.app.ActionBar;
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
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.api.JPushClient;
import cn.jpush.api.common.resp.APIConnectionException;
import cn.jpush.api.common.resp.APIRequestException;
import cn.jpush.api.push.model.Message;
import cn.jpush.api.push.model.Options;
import cn.jpush.api.push.model.Platform;
import cn.jpush.api.push.model.PushPayload;
import cn.jpush.api.push.model.audience.Audience;

import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MCloudStorage;
import com.alvalor.meeter.data.MTUser;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.external.MFileContentProvider;
import com.alvalor.meeter.external.RoundImageView;
import com.alvalor.meeter.external.ToastUtil;
import com.alvalor.meeter.util.DBBitmapUtility;
import com.alvalor.meeter.util.DataClassResource;
import com.alvalor.meeter.util.JPushUtil;
import com.alvalor.meeter.util.LoginModel;
import com.alvalor.meeter.util.MFormat;
import com.alvalor.meeter.util.MUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;

/**
 * One onClick switch serves the action-bar buttons, the three account text views, the photo and
 * the picker dialog's buttons, choosing the branch by view ID.
 */
public class EditProfile extends Activity implements View.OnClickListener {
	/**
	 * Created during field initialisation, so it is bound to the looper of the thread that builds
	 * the activity. Runnables posted to it, including the photo decode, run on that thread.
	 */
	private final MeeterHandler mtHandler = new MeeterHandler(this);
	private Dialog imageDialog;
	private InputMethodManager imm;
	/**
	 * Holds the crop result between onActivityResult and SetImageRunnable, which reads its
	 * "image-path" extra.
	 */
	private Intent photoData;
	/**
	 * mTemp is the working file that the camera, gallery copy and crop all use. mFileTemp is the
	 * profile-photo file that mTemp is copied onto only when saving. Both names are built from
	 * hostID in initEditView.
	 */
	private File mFileTemp, mTemp;
	/**
	 * Static, so the decoded crop outlives this instance. Non-null means a new photo is pending:
	 * save then copies the photo, and a cancelled result shows this bitmap again.
	 */
	private static Bitmap profileNewBitmap = null;
	private EditText nickName, schoolValue, majorValue, hobbyValue, companyValue, mottoValue, jobValue, cityValue;
	private static RoundImageView profileImage;
	private TextView userNameValue, emailValue, mobileValue;
	/**
	 * Start as empty strings so the equals checks in onClick never compare against null. They stay
	 * empty when the stored value is null, empty or the text "null".
	 */
	private String originUserName = "", originEmail = "", originMobile = "";
	private String nicknameSetValue, majorSetValue, citySetValue, hobbySetValue, jobSetValue, companySetValue,
			schoolSetValue, mottoSetValue;
	/**
	 * Static because the static payload builder sends it as the SenderID extra.
	 */
	private static int hostID;
	private MTUserDao mtUserDao;
	private MTUser hostUser, hostDynamicUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
		setContentView(R.layout.edit_profile);
		imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		initActionbar();
		initEditView();
	}

	private final Runnable PhotoTakenRunnable = new Runnable() {
		@Override
		public void run() {
			final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			try {
				// When external storage is mounted the camera writes straight into mTemp, the file
				// that request 82 later crops; otherwise the output goes to the
				// MFileContentProvider URI.
				Uri mImageCaptureUri = null;
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					mImageCaptureUri = Uri.fromFile(mTemp);
				} else {
					mImageCaptureUri = MFileContentProvider.CONTENT_URI;
				}
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
				intent.putExtra("return-data", true);
				startActivityForResult(intent, 82);
			} catch (final ActivityNotFoundException e) {
				Log.d("Photo Taken", "cannot take picture", e);
			}
		}
	};
	private final Runnable SetImageRunnable = new Runnable() {
		@Override
		public void run() {
			// Only the presence of the path is checked. The decode always reads mTemp, which
			// startCropImage passed to the crop screen as that path.
			String path = photoData.getStringExtra("image-path");
			if (path != null) {
				BitmapFactory.Options option = new BitmapFactory.Options();
				// A sample size computed by DBBitmapUtility for a 180 by 180 target keeps the
				// decoded bitmap small instead of full camera size.
				option.inSampleSize = DBBitmapUtility.getImageScale(mTemp.getPath(), 180, 180);
				profileNewBitmap = BitmapFactory.decodeFile(mTemp.getPath(), option);
				// Message 563 makes MeeterHandler put the new bitmap into profileImage.
				mtHandler.sendEmptyMessage(563);
			}
		}
	};
	private final Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			setResult(Activity.RESULT_OK, null);
			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
		}
	};
	private final Runnable clearRunnable = new Runnable() {
		@Override
		public void run() {
			clearMemory();
			// Drops queued runnables and messages, so a pending finishRunnable or 563 message does
			// not run after the views are cleared.
			mtHandler.removeCallbacksAndMessages(null);
		}
	};

	/**
	 * Also runs again for results 90 to 92. It rebuilds the DAO and reloads both records,
	 * overwriting any unsaved text in the fields.
	 */
	private void initEditView() {
		hostUser = new MTUser();
		hostDynamicUser = new MTUser();
		mtUserDao = new MTUserDao(getApplicationContext());
		// The ID found here keys every record lookup, both photo file names and the push SenderID.
		hostID = mtUserDao.searchDBForUserID(0);
		hostUser = mtUserDao.findUserData(hostID);
		hostDynamicUser = mtUserDao.findUserDynamicData(hostID);
		profileImage = (RoundImageView) findViewById(R.id.profileImage);
		userNameValue = (TextView) findViewById(R.id.idValue);
		emailValue = (TextView) findViewById(R.id.emailValue);
		mobileValue = (TextView) findViewById(R.id.mobileValue);
		nickName = (EditText) findViewById(R.id.nickName);
		cityValue = (EditText) findViewById(R.id.cityValue);
		hobbyValue = (EditText) findViewById(R.id.hobbyValue);
		mottoValue = (EditText) findViewById(R.id.mottoValue);
		jobValue = (EditText) findViewById(R.id.jobValue);
		companyValue = (EditText) findViewById(R.id.companyValue);
		majorValue = (EditText) findViewById(R.id.majorValue);
		schoolValue = (EditText) findViewById(R.id.schoolValue);
		// Without a stored record the fields keep their layout defaults and mTemp is never
		// assigned.
		if (hostUser != null) {
			setProfileImage();
			mTemp = MCloudStorage.getFilePath(EditProfile.this, DBBitmapUtility
					.profilePhotoName("temp_" + String.valueOf(hostID)));
			/* 设置昵称 */
			if (hostUser.getNickName() == null || hostUser.getNickName().equals("")
					|| hostUser.getNickName().equals("null")) {
				nickName.setText("");
			} else {
				nickName.setText(hostUser.getNickName());
			}
			/* 设置用户名 */
			userNameValue.setOnClickListener(this);
			// The three account values are copied into the origin fields only when they hold real
			// text. Otherwise the origin stays "" and the view keeps its layout text.
			if (hostUser.getUserName() != null && !hostUser.getUserName().equals("")
					&& !hostUser.getUserName().equals("null")) {
				originUserName = hostUser.getUserName();
				userNameValue.setText(originUserName);
			}
			/* 设置邮箱 */
			emailValue.setOnClickListener(this);
			if (hostUser.getEmail() != null && !hostUser.getEmail().equals("") && !hostUser.getEmail().equals("null")) {
				originEmail = hostUser.getEmail();
				emailValue.setText(originEmail);
			}
			/* 设置手机号码 */
			mobileValue.setOnClickListener(this);
			if (hostUser.getTel() != null && !hostUser.getTel().equals("") && !hostUser.getTel().equals("null")) {
				originMobile = hostUser.getTel();
				mobileValue.setText(originMobile);
			}
			/* 设置籍贯 */
			if (hostUser.getCity() == null || hostUser.getCity().equals("") || hostUser.getCity().equals("null")) {
				cityValue.setText("");
			} else {
				cityValue.setText(hostUser.getCity());
			}
			/* 设置兴趣爱好 */
			if (hostUser.getHobby() == null || hostUser.getHobby().equals("") || hostUser.getHobby().equals("null")) {
				hobbyValue.setText("");
			} else {
				hobbyValue.setText(hostUser.getHobby());
			}
			/* 设置座右铭 */
			if (hostUser.getMotto() == null || hostUser.getMotto().equals("") || hostUser.getMotto().equals("null")) {
				mottoValue.setText("");
			} else {
				mottoValue.setText(hostUser.getMotto());
			}
			/* 设置工作 */
			if (hostUser.getJob() == null || hostUser.getJob().equals("") || hostUser.getJob().equals("null")) {
				jobValue.setText("");
			} else {
				jobValue.setText(hostUser.getJob());
			}
			/* 设置公司 */
			if (hostUser.getCompany() == null || hostUser.getCompany().equals("")
					|| hostUser.getCompany().equals("null")) {
				companyValue.setText("");
			} else {
				companyValue.setText(hostUser.getCompany());
			}
			/* 设置专业 */
			if (hostUser.getMajor() == null || hostUser.getMajor().equals("")
					|| hostUser.getMajor().equals("null")) {
				majorValue.setText("");
			} else {
				majorValue.setText(hostUser.getMajor());
			}
			/* 设置学校 */
			if (hostUser.getSchool() == null || hostUser.getSchool().equals("")
					|| hostUser.getSchool().equals("null")) {
				schoolValue.setText("");
			} else {
				schoolValue.setText(hostUser.getSchool());
			}
		}
		profileImage.setOnClickListener(this);
		// Set even when no record was found, since it depends only on hostID.
		mFileTemp = MCloudStorage.getFilePath(EditProfile.this,
				DBBitmapUtility.profilePhotoName(String.valueOf(hostID)));
	}

	private void setProfileImage() {
		profileImage.setImageBitmap(DBBitmapUtility.getMProfileImageDisplayBitmap(getApplicationContext(),
				DBBitmapUtility.profilePhotoName(String.valueOf(hostID))));
	}

	private void initActionbar() {
		// Replaces the standard action bar with custom_tmenu, whose cancel and confirm buttons
		// both route to onClick.
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mTitleView = inflater.inflate(R.layout.custom_tmenu, null);
		getActionBar().setCustomView(mTitleView,
				new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
						ActionBar.LayoutParams.MATCH_PARENT));
		TextView cancelBtn = (TextView) mTitleView.findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(this);
		TextView mainTitle = (TextView) mTitleView.findViewById(R.id.mainTitle);
		mainTitle.setText(R.string.edit_profile);
		TextView finish = (TextView) mTitleView.findViewById(R.id.confirmBtn);
		finish.setText(R.string.save);
		finish.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirmBtn:
			// Offline, nothing is read or sent; a toast reports the network error instead.
			if (LoginModel.isNetworkAvailable(getApplicationContext())) {
				nicknameSetValue = nickName.getText().toString().trim();
				majorSetValue = majorValue.getText().toString().trim();
				citySetValue = cityValue.getText().toString().trim();
				hobbySetValue = hobbyValue.getText().toString().trim();
				jobSetValue = jobValue.getText().toString().trim();
				companySetValue = companyValue.getText().toString().trim();
				schoolSetValue = schoolValue.getText().toString().trim();
				mottoSetValue = mottoValue.getText().toString().trim();
				boolean isOk = true;
				// An empty nickname skips validation and is saved as empty; only non-empty text
				// must pass isNickName.
				if (!TextUtils.isEmpty(nicknameSetValue)) {
					isOk = DataClassResource.isNickName(nicknameSetValue);
				}
				if (isOk) {
					// The field values were copied into members above, so the background task
					// reads plain strings instead of touching views.
					SaveToCloudThread cTask = new SaveToCloudThread();
					cTask.execute();
				} else {
					ToastUtil.msToast(getApplicationContext(), R.string.nickname_error);
				}
			} else {
				ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.network_error));
			}
			break;
		case R.id.cancelBtn:
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			setResult(Activity.RESULT_OK, null);
			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom_s);
			break;
		case R.id.profileImage:
			pickImageDialog();
			break;
		case R.id.idValue:
			// the user name may only be edited while it still equals the e-mail or the mobile number
			boolean canIgnore = true;
			String userID = "";
			// Example: user name "123456" with mobile "123456" sets canIgnore to false and opens
			// the detail screen; user name "abc" with a different email and mobile shows the
			// not-editable toast. Two empty strings also count as equal.
			if (originUserName.equals(originEmail) || originUserName.equals(originMobile)) {
				canIgnore = false;
			}
			if (canIgnore) {
				ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.id_isnot_editable));
			} else {
				userID = originUserName;
				Intent idIntent = new Intent(EditProfile.this, EditProfileDetail.class);
				idIntent.putExtra("hostUserName", userID);
				startActivityForResult(idIntent, 90);
				overridePendingTransition(R.anim.slide_from_bottom, R.anim.stay_still);
				finish();
			}
			break;
		case R.id.emailValue:
			String email = originEmail;
			Intent emailIntent = new Intent(EditProfile.this, EditProfileDetail.class);
			emailIntent.putExtra("hostEmail", email);
			startActivityForResult(emailIntent, 91);
			overridePendingTransition(R.anim.slide_from_bottom, R.anim.stay_still);
			finish();
			break;
		case R.id.mobileValue:
			String mobile = originMobile;
			Intent mobileIntent = new Intent(EditProfile.this, EditProfileDetail.class);
			mobileIntent.putExtra("hostMobile", mobile);
			startActivityForResult(mobileIntent, 92);
			overridePendingTransition(R.anim.slide_from_bottom, R.anim.stay_still);
			finish();
			break;
		/* 图片选择弹窗 */
		case R.id.dismissBtn:
			imageDialog.dismiss();
			break;
		case R.id.positiveBtn1:
			imageDialog.dismiss();
			// 拍一张
			mtHandler.post(PhotoTakenRunnable);
			break;
		case R.id.positiveBtn2:
			imageDialog.dismiss();
			// 从相册中选择
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("image/*");
			startActivityForResult(photoPickerIntent, 81);
			break;
		}
	}

	/* 弹出选择照片窗 选择照相 或者图库 */
	private void pickImageDialog() {
		// A new Dialog is built on each tap. The shared malert_dialog layout is cut down to the
		// two positive buttons plus cancel by hiding the title, message and first negative button
		// views.
		imageDialog = new Dialog(EditProfile.this);
		imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		imageDialog.setContentView(R.layout.malert_dialog);
		imageDialog.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);
		RelativeLayout titleView = (RelativeLayout) imageDialog.findViewById(R.id.titleView);
		titleView.setVisibility(View.GONE);
		RelativeLayout messageView = (RelativeLayout) imageDialog.findViewById(R.id.messageView);
		messageView.setVisibility(View.GONE);
		RelativeLayout negativeBtnView1 = (RelativeLayout) imageDialog.findViewById(R.id.negativeBtnView1);
		negativeBtnView1.setVisibility(View.GONE);
		RelativeLayout positiveBtnView2 = (RelativeLayout) imageDialog.findViewById(R.id.positiveBtnView2);
		positiveBtnView2.setVisibility(View.VISIBLE);
		Button postiveBtnGallary = (Button) imageDialog.findViewById(R.id.positiveBtn2);
		postiveBtnGallary.setText(getApplicationContext().getString(R.string.access_gallary));
		postiveBtnGallary.setOnClickListener(this);
		Button postiveBtnPhotoTaken = (Button) imageDialog.findViewById(R.id.positiveBtn1);
		postiveBtnPhotoTaken.setText(getApplicationContext().getString(R.string.take_photo));
		postiveBtnPhotoTaken.setOnClickListener(this);
		Button dismissBtn = (Button) imageDialog.findViewById(R.id.dismissBtn);
		dismissBtn.setText(getApplicationContext().getString(R.string.cancel));
		dismissBtn.setOnClickListener(this);
		imageDialog.show();
	}

	/**
	 * Passes mTemp's path to CropImage with scaling on and an 8:8 aspect, so the crop is square;
	 * the result returns as request 83.
	 */
	private void startCropImage(File temp) {
		Intent intent = new Intent(EditProfile.this, CropImage.class);
		intent.putExtra("image-path", temp.getPath());
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 8);
		intent.putExtra("aspectY", 8);
		startActivityForResult(intent, 83);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any non-OK result, such as a cancelled camera or crop, only restores the picture: the
		// pending new bitmap first, else the stored photo file, else the blue placeholder. The
		// click listener is set again so another pick is possible.
		if (resultCode != RESULT_OK) {
			if (profileNewBitmap != null) {
				profileImage.setImageBitmap(profileNewBitmap);
			} else {
				if (DBBitmapUtility.isMImageExist(EditProfile.this,
						DBBitmapUtility.profilePhotoName(String.valueOf(hostID)))) {
					setProfileImage();
				} else {
					clearBitmaps();
					profileImage.setImageResource(R.drawable.btn_photo_blue);
					profileImage.setOnClickListener(this);
				}
			}
			return;
		}
		switch (requestCode) {
		case 82:
			startCropImage(mTemp);
			break;
		case 83:
			photoData = data;
			mtHandler.post(SetImageRunnable);
			break;
		// The picked content is copied into mTemp so the crop step always reads one file path,
		// whatever the source. A failure is only logged and no crop starts.
		case 81:
			try {
				InputStream inputStream = getContentResolver().openInputStream(data.getData());
				FileOutputStream fileOutputStream = new FileOutputStream(mTemp);
				DBBitmapUtility.copyStream(inputStream, fileOutputStream);
				fileOutputStream.close();
				inputStream.close();
				startCropImage(mTemp);
			} catch (final Exception e) {
				Log.e("Gallary Photo", "Error while creating temp file", e);
			}
			break;
		case 90:
			initEditView();
			break;
		case 91:
			initEditView();
			break;
		case 92:
			initEditView();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns 1 only when the cloud update answers "success". Any exception leaves 0, and then the
	 * activity stays open with only a console line printed.
	 */
	class SaveToCloudThread extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			int result = 0;
			try {
				// Only a new crop replaces the photo file: mTemp is copied onto mFileTemp, and
				// that file's bytes are set on both records.
				if (profileNewBitmap != null) {
					MCloudStorage.copyFile(mTemp.getPath(), mFileTemp.getPath());
					hostUser.setUserImage(DBBitmapUtility.getBytesFromFile(mFileTemp.getPath()));
					hostDynamicUser.setUserImage(DBBitmapUtility.getBytesFromFile(mFileTemp.getPath()));
				}
				// The ID is looked up again instead of reusing hostID. Both the stored and the
				// dynamic record receive the same edited values.
				int signedID = mtUserDao.searchDBForUserID(0);
				hostUser.setUserId(signedID);
				hostUser.setNickName(nicknameSetValue);
				hostUser.setMajor(majorSetValue);
				hostUser.setCity(citySetValue);
				hostUser.setHobby(hobbySetValue);
				hostUser.setJob(jobSetValue);
				hostUser.setCompany(companySetValue);
				hostUser.setSchool(schoolSetValue);
				hostUser.setMotto(mottoSetValue);
				hostDynamicUser.setUserId(signedID);
				hostDynamicUser.setNickName(nicknameSetValue);
				hostDynamicUser.setMajor(majorSetValue);
				hostDynamicUser.setCity(citySetValue);
				hostDynamicUser.setHobby(hobbySetValue);
				hostDynamicUser.setJob(jobSetValue);
				hostDynamicUser.setCompany(companySetValue);
				hostDynamicUser.setSchool(schoolSetValue);
				hostDynamicUser.setMotto(mottoSetValue);
				// The keys are the cloud's field names; the value from getCity is sent under
				// "Nativeplace".
				JSONObject infoObj = new JSONObject();
				infoObj.put("_id", hostUser.getUserId());
				infoObj.put("_image", hostUser.getUserImage());
				infoObj.put("NickName", hostUser.getNickName());
				infoObj.put("_name", hostUser.getUserName());
				infoObj.put("Tel", hostUser.getTel());
				infoObj.put("Email", hostUser.getEmail());
				infoObj.put("Major", hostUser.getMajor());
				infoObj.put("Nativeplace", hostUser.getCity());
				infoObj.put("Hobby", hostUser.getHobby());
				infoObj.put("Job", hostUser.getJob());
				infoObj.put("Company", hostUser.getCompany());
				infoObj.put("School", hostUser.getSchool());
				infoObj.put("Motto", hostUser.getMotto());
				// The photo file is uploaded on every save that gets this far, even when no new
				// photo was picked.
				MCloudStorage.uploadMeeterImage(EditProfile.this,
						DBBitmapUtility.profilePhotoName(String.valueOf(hostID)), mFileTemp.getPath());
				// The local database is written only after the cloud accepts, so a failed update
				// leaves the local records unchanged.
				if (LoginModel.updateUserCloudData(infoObj).equals("success")) {
					mtUserDao.updateUserDB(hostUser);
					mtUserDao.updateUserDynamicDB(hostDynamicUser);
					result = 1;
					// The push is best effort. Its outcome is only printed and never changes
					// result, so a failed notification still counts as a saved profile.
					String appKey = JPushUtil.getAppKey(getApplicationContext());
					String masterSecret = JPushUtil.getMasterSecret(getApplicationContext());
					ArrayList<Integer> friendIDs = new ArrayList<Integer>();
					ArrayList<Integer> friendList = (ArrayList<Integer>) mtUserDao
							.findUserIDsByStatus(1);
					ArrayList<String> confirmedFriends = new ArrayList<String>();
					Collection<String> aliases;
					// The status-1 user IDs become string aliases, which form the push audience.
					aliases = MFormat.convertIntegerToStringArray(friendList);
					StringBuffer profileUpdateMessage = new StringBuffer();
					profileUpdateMessage.append(hostUser.getUserName());
					profileUpdateMessage.append(getApplicationContext().getString(R.string.meet_is_updated));
					profileUpdateMessage.append(getApplicationContext().getString(R.string.profile_info));
					String pushResult = sendProfileUpdatePush(appKey, masterSecret, profileUpdateMessage.toString(), aliases);
					if (pushResult.equals("networkerror")) {
						System.out.println("用户更新个人信息通知好友未成功, NETWORKERROR");
					} else if (pushResult.equals("JPushAPIRequestException")) {
						System.out.println("用户更新个人信息通知好友未成功, APIEXCPETION");
					} else {
						System.out.println("--用户更新个人信息通知好友成功 release profile update push success");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 1) {
				ToastUtil.mtToast(getApplicationContext(), getApplicationContext().getString(R.string.info_saved));
				// The 600 ms delay lets the saved toast appear before finishRunnable closes the
				// screen.
				mtHandler.postDelayed(finishRunnable, 600L);
			} else {
				System.out.println("editproifle更新失败");
			}
		}
	}
	
	/**
	 * Returns "success" after sendPush, "networkerror" on APIConnectionException, or the initial
	 * "JPushAPIRequestException" when APIRequestException is caught, because that branch leaves
	 * pushResult unchanged.
	 */
	public static String sendProfileUpdatePush(String appKey, String masterSecret,
			String customMessage, Collection<String> alias) {
		JPushClient jpushClient = new JPushClient(masterSecret, appKey, 5);
		PushPayload payload = buildPushObject_android_and_ios_message(customMessage, alias);
		String pushResult = "JPushAPIRequestException";
		try {
			jpushClient.sendPush(payload);
			pushResult = "success";
		} catch (APIConnectionException e) {
			System.out.println("sendMeetReleasePush Connection error. Should retry later. " + e);
			pushResult = "networkerror";
			return pushResult;
		} catch (APIRequestException e) {
		}
		return pushResult;
	}
	
	/**
	 * Builds a custom message rather than a notification, for Android and iOS, to the given
	 * aliases with APNs production on. The extras carry an empty MeetID, the static hostID as
	 * SenderID and a Status of "60".
	 */
	public static PushPayload buildPushObject_android_and_ios_message(String customMessage, Collection<String> memberAlias) {
		return PushPayload.newBuilder().setPlatform(Platform.android_ios()).setAudience(Audience.alias(memberAlias))
				.setOptions(Options.newBuilder().setApnsProduction(true).build())
				.setMessage(Message.newBuilder().setMsgContent(customMessage).addExtra("MeetID", "")
						.addExtra("SenderID", String.valueOf(hostID))
						.addExtra("Status", "60").build())
				.build();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void hidKeyboard() {
		if (getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		hidKeyboard();
	}

	@Override
	protected void onDestroy() {
		hidKeyboard();
		// clearRunnable is posted, so the views are cleared on a later handler turn, after
		// onDestroy returns.
		mtHandler.post(clearRunnable);
		super.onDestroy();
		System.out.println("EditProfile onDestroy执行了 profileImage--" + profileImage);
	}

	/**
	 * Releases the bitmaps, the static image view reference and the dialog, then detaches
	 * listeners and clears text so the views hold nothing.
	 */
	private void clearMemory() {
		clearBitmaps();
		profileImage = null;
		MUtils.dismissDialog(imageDialog);
		MUtils.clearEditText(nickName);
		MUtils.clearEditText(cityValue);
		MUtils.clearEditText(hobbyValue);
		MUtils.clearEditText(mottoValue);
		MUtils.clearEditText(jobValue);
		MUtils.clearEditText(companyValue);
		MUtils.clearEditText(majorValue);
		MUtils.clearEditText(schoolValue);
		userNameValue.setOnClickListener(null);
		MUtils.clearTextView(userNameValue);
		emailValue.setOnClickListener(null);
		MUtils.clearTextView(emailValue);
		mobileValue.setOnClickListener(null);
		MUtils.clearTextView(mobileValue);
	}

	/**
	 * Also called from onActivityResult when no stored photo exists, dropping any old bitmap
	 * before the placeholder is shown.
	 */
	private void clearBitmaps() {
		MUtils.clearBitmap(profileNewBitmap);
		profileNewBitmap = null;
		MUtils.clearRoundImageView(profileImage);
	}

	/**
	 * Static, with only a weak reference to the activity, so queued messages do not keep a
	 * finished activity reachable.
	 */
	private static class MeeterHandler extends Handler {
		private final WeakReference<EditProfile> mActivity;

		public MeeterHandler(final EditProfile activity) {
			this.mActivity = new WeakReference<EditProfile>(activity);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			final EditProfile activity = mActivity.get();
			super.handleMessage(msg);
			switch (msg.what) {
			// the cropped profile photo has been decoded
			case 563:
				profileImage.setImageBitmap(profileNewBitmap);
				break;
			}
		}
	}
}
