/*
 * Shows the signed-in user's profile: setProfileValue finds the owner's id through
 * searchDBForUserID(0), loads that MTUser, and fills the text views that initProfileView looks up.
 * Both run in order from onCreateView, and an OK result for request code 9 runs setProfileValue
 * again to refresh the screen. A field is treated as missing when it is null, empty or the literal
 * text "null". Missing required fields show the "not set" text, while missing optional ones hide
 * their rows. Bitmaps are cleared 300 ms after onDestroy through a handler that holds the fragment
 * weakly.
 */
package com.alvalor.meeter.menufragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MTUser;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.external.RoundImageView;
import com.alvalor.meeter.util.DBBitmapUtility;
import com.alvalor.meeter.util.MUtils;

import java.lang.ref.WeakReference;

public class MyProfileFragment extends Fragment {
    private RoundImageView profileImage;
    private LinearLayout jobView, educationView, hobbyView;
    private TextView mNickName, liveAt, mUserName, mEmail, mMobile, mJob, mEducation, mMotto, hobby;
    private ImageView tDivider;
    private View rootView;
    /**
     * Created at construction, so it posts to the looper of the constructing thread.
     */
    private final MeeterHandler mtHandler = new MeeterHandler(this);
    /**
     * Clears the profile and divider images, then drops anything still queued on the handler.
     */
    private final Runnable clearRunnable = new Runnable() {

        @Override
        public void run() {
            clearBitmap();
            mtHandler.removeCallbacksAndMessages(null);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.profile_view, container, false);
        initProfileView();
        setProfileValue();
        return rootView;
    }

    /**
     * Must run before setProfileValue, which writes into every view found here.
     */
    public void initProfileView() {
        profileImage = (RoundImageView) rootView.findViewById(R.id.profileImage);
        mNickName = (TextView) rootView.findViewById(R.id.name);
        liveAt = (TextView) rootView.findViewById(R.id.liveAt);
        mUserName = (TextView) rootView.findViewById(R.id.userName);
        mEmail = (TextView) rootView.findViewById(R.id.email);
        mMobile = (TextView) rootView.findViewById(R.id.mobile);
        jobView = (LinearLayout) rootView.findViewById(R.id.jobView);
        educationView = (LinearLayout) rootView.findViewById(R.id.educationView);
        hobbyView = (LinearLayout) rootView.findViewById(R.id.hobbyView);
        mJob = (TextView) rootView.findViewById(R.id.mJob);
        mEducation = (TextView) rootView.findViewById(R.id.mEducation);
        hobby = (TextView) rootView.findViewById(R.id.mHobby);
        tDivider = (ImageView) rootView.findViewById(R.id.tDivider);
        mMotto = (TextView) rootView.findViewById(R.id.mMotto);
    }

    public void setProfileValue() {
        MTUserDao mtUserDao = new MTUserDao(getActivity().getApplicationContext());
        int signedID = mtUserDao.searchDBForUserID(0);
        String usercity, nickname, username, useremail, usermobile, usercompany, userjob, userschool, usermajor, usermotto, userhobby, blank;

        MTUser mtOwner = new MTUser();
        mtOwner = mtUserDao.findUserData(signedID);
        // Fallback text shown for the missing required fields: city, nickname, user name, email
        // and mobile.
        blank = getActivity().getApplicationContext().getString(R.string.not_set);

        // The photo is loaded by a file name derived from the signed-in user's id.
        profileImage.setImageBitmap(DBBitmapUtility.getMProfileImageDisplayBitmap(getActivity(), DBBitmapUtility.profilePhotoName(String.valueOf(signedID))));

        if (mtOwner.getCity() == null || TextUtils.isEmpty(mtOwner.getCity()) || mtOwner.getCity().equals("null")) {
            usercity = blank;
        } else {
            usercity = mtOwner.getCity();
        }
        liveAt.setText(usercity);

        if (mtOwner.getNickName() == null || TextUtils.isEmpty(mtOwner.getNickName()) || mtOwner.getNickName().equals("null")) {
            nickname = blank;
        } else {
            nickname = mtOwner.getNickName();
        }
        mNickName.setText(nickname);

        if (mtOwner.getUserName() == null || TextUtils.isEmpty(mtOwner.getUserName()) || mtOwner.getUserName().equals("null")) {
            username = blank;
        } else {
            username = mtOwner.getUserName();
        }
        mUserName.setText(username);

        if (mtOwner.getEmail() == null || TextUtils.isEmpty(mtOwner.getEmail()) || mtOwner.getEmail().equals("null")) {
            useremail = blank;
        } else {
            useremail = mtOwner.getEmail();
        }
        mEmail.setText(useremail);

        if (mtOwner.getTel() == null || TextUtils.isEmpty(mtOwner.getTel()) || mtOwner.getTel().equals("null")) {
            usermobile = blank;
        } else {
            usermobile = mtOwner.getTel();
        }
        mMobile.setText(usermobile);

        // Company and job fall back to an empty string, not to the "not set" text, so emptiness
        // can decide whether jobView is shown.
        if (mtOwner.getCompany() == null || TextUtils.isEmpty(mtOwner.getCompany()) || mtOwner.getCompany().equals("null")) {
            usercompany = "";
        } else {
            usercompany = mtOwner.getCompany();
        }

        if (mtOwner.getJob() == null || TextUtils.isEmpty(mtOwner.getJob()) || mtOwner.getJob().equals("null")) {
            userjob = "";
        } else {
            userjob = mtOwner.getJob();
        }

        // Both empty hides the row. Otherwise company and job are joined with R.string.comma only
        // when both are present: company A with job B gives A, the comma, then B, while A alone
        // gives just A.
        if (TextUtils.isEmpty(usercompany) && TextUtils.isEmpty(userjob)) {
            jobView.setVisibility(View.GONE);
        } else {
            jobView.setVisibility(View.VISIBLE);
            StringBuffer mj = new StringBuffer();
            mj.append(usercompany);
            if (!TextUtils.isEmpty(usercompany) && !TextUtils.isEmpty(userjob)) {
                mj.append(getActivity().getApplicationContext().getString(R.string.comma));
            }
            mj.append(userjob);

            mJob.setText(mj.toString());
        }

        if (mtOwner.getSchool() == null || TextUtils.isEmpty(mtOwner.getSchool()) || mtOwner.getSchool().equals("null")) {
            userschool = "";
        } else {
            userschool = mtOwner.getSchool();
        }

        if (mtOwner.getMajor() == null || TextUtils.isEmpty(mtOwner.getMajor()) || mtOwner.getMajor().equals("null")) {
            usermajor = "";
        } else {
            usermajor = mtOwner.getMajor();
        }

        // Same joining rule for school and major, applied to educationView.
        if (TextUtils.isEmpty(userschool) && TextUtils.isEmpty(usermajor)) {
            educationView.setVisibility(View.GONE);
        } else {
            educationView.setVisibility(View.VISIBLE);
            StringBuffer me = new StringBuffer();
            me.append(userschool);
            if (!TextUtils.isEmpty(userschool) && !TextUtils.isEmpty(usermajor)) {
                me.append(getActivity().getApplicationContext().getString(R.string.comma));
            }
            me.append(usermajor);

            mEducation.setText(me.toString());
        }

        // userhobby stays empty when missing, so the divider test below can use it.
        if (mtOwner.getHobby() == null || TextUtils.isEmpty(mtOwner.getHobby()) || mtOwner.getHobby().equals("null")) {
            userhobby = "";
            hobbyView.setVisibility(View.GONE);
        } else {
            hobbyView.setVisibility(View.VISIBLE);
            userhobby = mtOwner.getHobby();
            hobby.setText(userhobby);
        }

        // The divider shows when at least one of the five optional fields (hobby, school, major,
        // company, job) is present.
        if (TextUtils.isEmpty(userhobby) && TextUtils.isEmpty(userschool) && TextUtils.isEmpty(usermajor) && TextUtils.isEmpty(usercompany) && TextUtils.isEmpty(userjob)) {
            tDivider.setVisibility(View.GONE);
        } else {
            tDivider.setVisibility(View.VISIBLE);
        }
        // A missing motto shows the "no brief" text.
        if (mtOwner.getMotto() == null || TextUtils.isEmpty(mtOwner.getMotto()) || mtOwner.getMotto().equals("null")) {
            usermotto = getActivity().getApplicationContext().getString(R.string.no_brief);
        } else {
            usermotto = mtOwner.getMotto();
        }
        mMotto.setText(usermotto);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Request code 9 with an OK result reloads all fields from the database.
            if (requestCode == 9) {
                setProfileValue();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleanup is posted 300 ms after super.onDestroy instead of being run directly.
        mtHandler.postDelayed(clearRunnable, 300);
    }

    /**
     * Clears the round profile image and the divider image.
     */
    private void clearBitmap() {
        MUtils.clearRoundImageView(profileImage);
        MUtils.clearImageView(tDivider);
        System.gc();
    }

    private static class MeeterHandler extends Handler {
        private final WeakReference<MyProfileFragment> mActivity;

        public MeeterHandler(MyProfileFragment activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MyProfileFragment activity = mActivity.get();
            super.handleMessage(msg);
        }
    }
}
