/*
 * Shows the add-friend menu: a search entry, a recommendation entry and a mobile-contacts entry,
 * each opening its own activity from onClick. onCreate loads the signed-in user through MTUserDao,
 * and it hides the recommendation entry when no users come back for statuses 1 and 3. An entry the
 * user has switched off opens a one-button dialog instead, and the dialog's button is handled by
 * the same onClick. That covers recommendations unless the user's FriRecom is "Y", and contacts
 * when the access_contacts_pv preference is false. Pressing back twice within four seconds
 * finishes and ends the process.
 */
package com.alvalor.meeter.friends;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvalor.meeter.MainActivity;
import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MTUser;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.external.ToastUtil;
import com.alvalor.meeter.util.MUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SearchFriend
        extends
        Activity
        implements
        View.OnClickListener {

    /**
     * The signed-in user read in onCreate; its FriRecom flag gates the recommendation screen.
     */
    private MTUser mtUser;
    /**
     * The last dialog built by recomDialog; dismissed by its OK button and again in onDestroy.
     */
    private Dialog recomDialog;

    @Override
    protected void onCreate(
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_friend);
        initActionBar();

        RelativeLayout searchView = (RelativeLayout) findViewById(R.id.search_view);
        searchView.setOnClickListener(this);

        final MTUserDao mtUserDao = new MTUserDao(getApplicationContext());
        mtUser = new MTUser();

        // Passes 0 to searchDBForUserID, as MobileContacts does to get the signed-in user's id,
        // then loads that user's record.
        int userID = mtUserDao.searchDBForUserID(0);
        mtUser = mtUserDao.findUserData(userID);

        RelativeLayout recommendView = (RelativeLayout) findViewById(R.id.recommendView);

        List<MTUser> fUsers = new ArrayList<MTUser>();
        fUsers = mtUserDao.findUsersByMultiStatus(1, 3);

        if (fUsers.size() > 0) {
            recommendView.setOnClickListener(this);
        } else {
            recommendView.setVisibility(View.GONE);
        }

        RelativeLayout mobileContactsView = (RelativeLayout) findViewById(R.id.mobileContactsView);
        mobileContactsView.setOnClickListener(this);
    }

    @Override
    public void onClick(
            View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                // When launched with the MainActivity extra, back reopens MainActivity with a
                // slide transition before finishing; otherwise it only finishes.
                if (getIntent().getExtras() != null
                        && getIntent().getExtras().containsKey("MainActivity")) {
                    Intent mIntent = new Intent(SearchFriend.this, MainActivity.class);
                    startActivity(mIntent);
                    overridePendingTransition(R.anim.slide_from_left, R.anim.fade_out);
                    finish();
                } else {
                    finish();
                }
                break;
            case R.id.noticeBtn:
                // noticeBtn exists only inside the dialog, so recomDialog is set whenever this
                // case runs.
                recomDialog.dismiss();
                break;
            case R.id.search_view:

                Intent nIntent = new Intent(SearchFriend.this, SearchFriend_Activity.class);
                startActivity(nIntent);
                break;
            case R.id.recommendView:

                if (mtUser.getFriRecom() != null && mtUser.getFriRecom().equals("Y")) {
                    Intent fIntent = new Intent(SearchFriend.this, FriendRecommendation.class);
                    startActivity(fIntent);
                } else {
                    recomDialog(getApplicationContext().getString(R.string.recom_closed));
                }

                break;
            case R.id.mobileContactsView:
                // The preference defaults to true, so contacts open until the flag is stored as
                // false.
                boolean isAccessContacts = getSharedPreferences("MEETER", Context.MODE_PRIVATE)
                        .getBoolean("access_contacts_pv", true);
                if (isAccessContacts) {
                    Intent fIntent = new Intent(SearchFriend.this, MobileContacts.class);
                    startActivity(fIntent);
                } else {
                    recomDialog(getApplicationContext().getString(R.string.access_contact_closed));
                }

                break;

            default:
                break;
        }

    }

    /**
     * Each call builds a fresh untitled dialog and overwrites recomDialog; the OK button routes
     * back to onClick through this activity.
     */
    private void recomDialog(
            String alertMessage) {
        recomDialog = new Dialog(SearchFriend.this);
        recomDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        recomDialog.setContentView(R.layout.malert_rdialog);
        recomDialog.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);

        final TextView noticeTitle = (TextView) recomDialog.findViewById(R.id.noticeTitle);
        noticeTitle.setVisibility(View.GONE);
        final TextView noticeMessage = (TextView) recomDialog.findViewById(R.id.noticeMessage);
        noticeMessage.setText(alertMessage);
        Button noticeBtn = (Button) recomDialog.findViewById(R.id.noticeBtn);
        noticeBtn.setText(getString(R.string.ok));
        noticeBtn.setOnClickListener(this);

        recomDialog.show();
    }

    /**
     * Same custom action bar as in MobileContacts but with no confirm button, and the inflater
     * comes from the activity rather than the application context.
     */
    public void initActionBar() {
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mTitleView = mInflater.inflate(R.layout.custom_imenu, null);

        getActionBar().setCustomView(mTitleView, new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        ImageButton backBtn = (ImageButton) mTitleView.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);

        TextView mainTitle = (TextView) mTitleView.findViewById(R.id.mainTitle);
        mainTitle.setText(getString(R.string.add_new_friend));

        final ImageButton addnew = (ImageButton) mTitleView.findViewById(R.id.addnew);
        addnew.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearMemory();
    }

    /**
     * recomDialog is still null here if no dialog was ever opened.
     */
    private void clearMemory() {
        MUtils.dismissDialog(recomDialog);
    }

    /**
     * Set by the first back press and cleared by a timer four seconds later.
     */
    private boolean isExit = false;

    public boolean onKeyDown(
            int keyCode,
            KeyEvent event) {
        // 监控/拦截/屏蔽返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // The first press shows the hint and arms the flag; a second press within the window
            // finishes and calls System.exit(0).
            if (!isExit) {
                this.isExit = true;
                ToastUtil.mstToast(getApplicationContext(),
                        getApplicationContext().getString(R.string.press_again_to_quit));
                Timer tExit = new Timer();
                tExit.schedule(new TimerTask() {
                    public void run() {
                        isExit = false; // 取消退出
                    }
                }, 4000); // 如果4秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务
            } else {
                finish();
                System.exit(0);
            }
        }
        // Returns false for every key, including back, so the event is reported as unhandled.
        return false;
    }

}
