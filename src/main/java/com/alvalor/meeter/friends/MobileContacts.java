/*
 * Reads every device contact with its phone numbers, emails and photo, looks each number and
 * address up through LoginModel.searchCloudFriend, and lists the contacts that match exactly one
 * cloud account. searchContactsTask does the reading and the lookups in doInBackground, drops the
 * signed-in user's own id, and stores matches not already in the local MTUserDao table. It then
 * hands its result list to the activity in onPostExecute, where setAdapterWithData binds it to the
 * ListView. onPause and onDestroy schedule clearRunnable on mtHandler after 800 ms to release
 * views, and onResume cancels it and rebinds the list. When launched with the initFromSignUpView
 * extra, a confirm button ends the sign-up flow by opening MainActivity.
 */
package com.alvalor.meeter.friends;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvalor.meeter.MainActivity;
import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MCloudStorage;
import com.alvalor.meeter.data.MTUser;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.external.ToastUtil;
import com.alvalor.meeter.launch.SignUp_Invite_Activity;
import com.alvalor.meeter.util.DBBitmapUtility;
import com.alvalor.meeter.util.LoginModel;
import com.alvalor.meeter.util.MFormat;
import com.alvalor.meeter.util.MUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileContacts extends
        Activity
        implements
        View.OnClickListener {

    /**
     * Holds the activity only through a WeakReference, so queued clearRunnable posts do not keep
     * it reachable through the handler.
     */
    private final MeeterHandler mtHandler = new MeeterHandler(this);
    private ListView mobileContactsLV;
    private RelativeLayout progressBarView;
    /**
     * Replaced wholesale in doInBackground by getMobileContactList; onPostExecute reads its size
     * to tell an empty or unreadable address book from a search with no matches.
     */
    private List<MTUser> contactsUser = new ArrayList<MTUser>();
    /**
     * Holds the matched users bound to the list; set to an empty list in onCreate and later
     * replaced by the task's own list, so setAdapterWithData in onResume sees the latest results.
     */
    private List<MTUser> filteredUsers;
    private MTUserDao mtUserDao;

    private Cursor cursor;

    private static class MeeterHandler
            extends
            Handler {

        private final WeakReference<MobileContacts> mActivity;

        public MeeterHandler(
                MobileContacts activity) {
            mActivity = new WeakReference<MobileContacts>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MobileContacts contacts = mActivity.get();
        }
    }

    @Override
    protected void onCreate(
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_contacts);
        initActionBar();

        mtUserDao = new MTUserDao(getApplicationContext());
        filteredUsers = new ArrayList<MTUser>();
        mobileContactsLV = (ListView) findViewById(R.id.mobileContactsLV);
        progressBarView = (RelativeLayout) findViewById(R.id.progressBarView);

        // Started after the views are looked up because onPreExecute shows progressBarView and
        // onPostExecute binds mobileContactsLV.
        searchContactsTask sTask = new searchContactsTask();
        sTask.execute();
    }

    /**
     * Builds one MTUser per row of the contacts table, sorted by display name, with the nickname,
     * all phone numbers and emails joined by MFormat.getString, and the photo blob when present.
     * Each contact costs three further queries: phones, emails and photo.
     */
    @SuppressWarnings("deprecation")
    private List<MTUser> getMobileContactList() {

        List<MTUser> contactList = new ArrayList<MTUser>();
        Cursor cursor = getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI, null, null,
                null, "display_name COLLATE LOCALIZED ASC");

        // An empty result skips the loop and returns an empty list; the cursor is still closed
        // below.
        if (cursor.getCount() > 0) {
            while (!cursor.isClosed() && cursor.moveToNext()) {

                MTUser contact = new MTUser();

                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String contactName = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                contact.setNickName(contactName);

                long photoId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));

                ArrayList<String> tels = new ArrayList<String>();

                String telNumber = null;

                // The selection filters by the contact's _ID, so a contact with three numbers
                // gives three rows here, collected in order.
                Cursor phoneCursor = getContentResolver().query(
                        Phone.CONTENT_URI, null,
                        Phone.CONTACT_ID + "=" + contactId, null, null);

                while (phoneCursor.moveToNext()) {
                    telNumber = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
                    tels.add(telNumber);
                }
                contact.setTel(MFormat.getString(tels));// 设置电话

                if (phoneCursor != null && !phoneCursor.isClosed()) {
                    phoneCursor.close();
                }

                ArrayList<String> emails = new ArrayList<String>();

                String emailAddress = "";

                Cursor emailCursor = getContentResolver().query(
                        Email.CONTENT_URI, null,
                        Email.CONTACT_ID + " = " + contactId, null, null);

                while (emailCursor.moveToNext()) {

                    emailAddress = emailCursor.getString(emailCursor.getColumnIndex(Email.DATA));
                    emails.add(emailAddress);
                }

                contact.setEmail(MFormat.getString(emails));

                if (emailCursor != null && !emailCursor.isClosed()) {
                    emailCursor.close();
                }

                // The string _ID is parsed to an int and then widened to the long that
                // getContactPhoto takes; a contact with no photo row leaves the user's image
                // unset.
                byte[] photoBytes = getContactPhoto(Integer.valueOf(contactId).intValue());

                if (photoBytes != null) {
                    contact.setUserImage(photoBytes);
                }

                contactList.add(contact);
            }

        }
        cursor.close();

        return contactList;
    }

    /**
     * Queries the photo subdirectory of the contact's URI for its PHOTO column and returns the
     * first row's blob, or null when the cursor is null or empty; the finally block closes the
     * cursor even if reading the blob throws.
     */
    private byte[] getContactPhoto(
            long contactId)
    {
        byte[] data = null;

        final Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        final Uri photoUri = Uri.withAppendedPath(uri, Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = this.getContentResolver().query(photoUri,
                new String[] {
                    Contacts.Photo.PHOTO
                }, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    data = cursor.getBlob(0);
                }
            } finally {
                cursor.close();
            }
        }
        return data;
    }

    private void closeCursor() {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Replaces the action bar with the custom_imenu view, wires the back button to this activity's
     * onClick, hides the add button, and shows the confirm button only when the launching intent
     * carries the initFromSignUpView extra.
     */
    public void initActionBar() {
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        LayoutInflater mInflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mTitleView = mInflater.inflate(R.layout.custom_imenu, null);

        getActionBar().setCustomView(mTitleView,
                new ActionBar.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        ImageButton backBtn = (ImageButton) mTitleView.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);

        TextView mainTitle = (TextView) mTitleView.findViewById(R.id.mainTitle);
        mainTitle.setText(getApplicationContext().getString(R.string.mobile_contacts));

        final ImageButton addnew = (ImageButton) mTitleView.findViewById(R.id.addnew);
        addnew.setVisibility(View.GONE);

        if (getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("initFromSignUpView")) {
            TextView confirmBtn = (TextView) mTitleView.findViewById(R.id.confirmBtn);
            confirmBtn.setVisibility(View.VISIBLE);
            confirmBtn.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(
            View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
            case R.id.confirmBtn:
                // Records the first-launch flag before leaving; FLAG_ACTIVITY_CLEAR_TOP then
                // brings an existing MainActivity to the front and closes the activities above it
                // in the task.
                SignUp_Invite_Activity.firstLaunchSet(getApplicationContext(), true);
                Intent mIntent = new Intent(MobileContacts.this, MainActivity.class);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
                break;

            default:
                break;
        }

    }

    /**
     * Binds only a non-empty list; with no matches the ListView keeps whatever adapter it had, and
     * onPostExecute shows a toast for that case instead.
     */
    private void setAdapterWithData() {

        if (filteredUsers.size() > 0) {
            Contacts_Adapter cAdapter = new Contacts_Adapter(getApplicationContext(), filteredUsers);
            mobileContactsLV.setAdapter(cAdapter);
        }

    }

    /**
     * Runs the whole lookup on a background thread. The Integer result is 1 when at least one
     * match other than the host remains, and 0 when the only matches had the host's own id.
     * Otherwise it keeps its starting value, which happens when nothing matched or an exception
     * stopped the search.
     */
    class searchContactsTask extends AsyncTask<Void, Void, Integer> {

        // filled off the UI thread, handed to the list in onPostExecute
        private List<MTUser> filteredUsers = new ArrayList<MTUser>();

        @Override
        protected void onPreExecute() {
            progressBarView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Any value other than 0 and 1 reaches the last branch of onPostExecute.
            int result = 100000009;
            List<MTUser> tempNameUsers = new ArrayList<MTUser>();
            @SuppressWarnings("unused")
            List<MTUser> tempTelUsers = new ArrayList<MTUser>();
            // Ids of users already stored locally; used to keep their stored status and to skip
            // saving them again.
            List<Integer> allLocalIDs = new ArrayList<Integer>();
            List<MTUser> allLocalUsers = mtUserDao.findAll();

            if (allLocalUsers.size() > 0) {
                for (int j = 0; j < allLocalUsers.size(); j++) {
                    allLocalIDs.add(allLocalUsers.get(j).getUserId());
                }
            }

            try {
                // Also overwrites the activity field read by onPostExecute, so an empty address
                // book shows the no-access toast rather than the no-friend one.
                contactsUser = getMobileContactList();
                if (contactsUser != null && contactsUser.size() > 0) {
                    tempTelUsers = new ArrayList<MTUser>();
                    tempTelUsers = new ArrayList<MTUser>();
                    int contactsSize = contactsUser.size();
                    MTUser sUser = new MTUser();
                    MTUser sUserE = new MTUser();

                    // Each contact is matched first by phone, then by email; a contact with two
                    // numbers and one email makes three searchCloudFriend calls, one after another
                    // on this thread.
                    for (int i = 0; i < contactsSize; i++) {

                        // Fields equal to the literal text "null" are treated like missing ones.
                        if (contactsUser.get(i).getTel() != null
                                && !contactsUser.get(i).getTel().equals("")
                                && !contactsUser.get(i).getTel().equals("null")) {
                            ArrayList<String> tels = MFormat
                                    .StringConvertToNoSignStringList(contactsUser.get(i).getTel());
                            int telSize = tels.size();

                            for (int j = 0; j < telSize; j++) {

                                // Any exception here, such as a reply that is not valid JSON,
                                // jumps to the catch below and abandons all remaining contacts,
                                // leaving result at its starting value.
                                String telString = LoginModel.searchCloudFriend(tels.get(j));
                                JSONObject telResultObj = new JSONObject(telString);

                                // Only a reply with exactly one hit counts; zero or several hits
                                // skip this number, and the first entry of datas is the matched
                                // account.
                                if (telResultObj.getInt("count") == 1) {
                                    JSONArray telData = (JSONArray) telResultObj.get("datas");
                                    JSONObject item = telData.getJSONObject(0);

                                    // A user already in the local table keeps its stored status; a
                                    // new one is prepared with status 1.
                                    if (allLocalIDs.size() > 0
                                            && allLocalIDs.contains(item.getInt("_id"))) {
                                        int telStatus = mtUserDao.findUserData(
                                                item.getInt("_id")).getStatus();

                                        sUser = mtUserDao.prepareFriendCloudDataToDB(item, telStatus);

                                    } else {

                                        sUser = mtUserDao.prepareFriendCloudDataToDB(item, 1);

                                    }

                                    // Name priority is the phone contact's own name, then the
                                    // cloud nickname, then the anonymous_friend string, so the
                                    // list shows names as the user saved them.
                                    String displayTName = null;

                                    if (contactsUser.get(i).getNickName() != null
                                            && !contactsUser.get(i).getNickName().equals("")
                                            && !contactsUser.get(i).getNickName().equals("null")) {
                                        displayTName = contactsUser.get(i).getNickName();
                                    } else if (sUser.getNickName() != null
                                            && !sUser.getNickName().equals("")
                                            && !sUser.getNickName().equals("null")) {
                                        displayTName = sUser.getNickName();
                                    } else {
                                        displayTName = getApplicationContext().getString(
                                                R.string.anonymous_friend);
                                    }

                                    sUser.setNickName(displayTName);

                                    // Phone matches go into both lists; tempNameUsers is what
                                    // later email matches are checked against.
                                    tempNameUsers.add(sUser);
                                    filteredUsers.add(sUser);

                                }

                            }

                        }

                        if (contactsUser.get(i).getEmail() != null
                                && !contactsUser.get(i).getEmail().equals("null")
                                && !contactsUser.get(i).getEmail().equals("")) {
                            ArrayList<String> emails = MFormat
                                    .StringConvertToStringList(contactsUser.get(i).getEmail());
                            int emailSize = emails.size();

                            // The size is captured before the email loop, so an email match is
                            // compared only with phone matches found so far, not with other email
                            // matches; a contact whose two addresses hit the same account adds it
                            // twice.
                            int tempUserSize = tempNameUsers.size();

                            for (int j = 0; j < emailSize; j++) {

                                boolean isContainIDAlready = false;

                                String emailString = LoginModel.searchCloudFriend(emails.get(j));

                                JSONObject emailResultObj = new JSONObject(emailString);

                                if (emailResultObj.getInt("count") == 1) {
                                    JSONArray emailData = (JSONArray) emailResultObj.get("datas");
                                    JSONObject itemE = emailData.getJSONObject(0);

                                    if (allLocalIDs.size() > 0
                                            && allLocalIDs.contains(itemE.getInt("_id"))) {
                                        int emailStatus = mtUserDao.findUserData(
                                                itemE.getInt("_id")).getStatus();
                                        sUserE = mtUserDao.prepareFriendCloudDataToDB(itemE,
                                                        emailStatus);

                                    } else {
                                        sUserE = mtUserDao.prepareFriendCloudDataToDB(itemE, 1);

                                    }

                                    String displayName = null;

                                    if (contactsUser.get(i).getNickName() != null
                                            && !contactsUser.get(i).getNickName().equals("")
                                            && !contactsUser.get(i).getNickName().equals("null")) {
                                        displayName = contactsUser.get(i).getNickName();
                                    } else if (sUserE.getNickName() != null
                                            && !sUserE.getNickName().equals("")
                                            && !sUserE.getNickName().equals("null")) {
                                        displayName = sUserE.getNickName();
                                    } else {
                                        displayName = getApplicationContext().getString(
                                                R.string.anonymous_friend);
                                    }

                                    sUserE.setNickName(displayName);

                                    // When no phone match exists yet, every email match is added
                                    // without comparison.
                                    if (tempNameUsers != null && tempUserSize > 0) {

                                        for (int l = 0; l < tempUserSize; l++) {

                                            // Compares by user id: an email hit on id 42 after a
                                            // phone hit on id 42 is dropped, leaving one row.
                                            if (sUserE.getUserId() == tempNameUsers.get(l)
                                                    .getUserId()) {
                                                isContainIDAlready = true;
                                                break;
                                            }

                                        }

                                        if (!isContainIDAlready) {
                                            filteredUsers.add(sUserE);

                                            isContainIDAlready = false;
                                        }

                                    }
                                    else {
                                        filteredUsers.add(sUserE);
                                    }

                                }

                            }

                        }
                    }
                }

                if (filteredUsers.size() > 0) {
                    // The signed-in user's id, so searching one's own number or email never lists
                    // oneself.
                    int hostID = mtUserDao.searchDBForUserID(0);

                    for (int i = 0; i < filteredUsers.size(); i++) {
                        if (hostID == filteredUsers.get(i).getUserId()) {
                            // Stepping i back after a removal re-examines the element that shifted
                            // into slot i; without it, host entries at 2 and 3 would leave the one
                            // at 3 in place.
                            filteredUsers.remove(i);
                            i--;
                        }
                    }

                    int filtedSize = filteredUsers.size();

                    if (filtedSize > 0) {
                        result = 1;

                        // Requests each match's profile image from cloud storage under the name
                        // DBBitmapUtility derives from its id.
                        for (int i = 0; i < filtedSize; i++) {
                            String fileName = DBBitmapUtility.profilePhotoName(String
                                    .valueOf(filteredUsers.get(i).getUserId()));
                            MCloudStorage.getMeeterImage(MobileContacts.this, fileName);
                        }

                        // Only matches whose ids are not in the local table are saved, so existing
                        // rows keep their data; the same list is passed to both save calls in
                        // turn.
                        ArrayList<MTUser> newUsers = new ArrayList<>();

                        for (MTUser mtUser : filteredUsers) {
                            if (!allLocalIDs.contains(mtUser.getUserId())) newUsers.add(mtUser);
                        }

                        if (newUsers.size() > 0) {
                            mtUserDao.saveMassUserDataToDB(newUsers);
                            mtUserDao.saveMassDynamicUserDataToDB(newUsers);
                        }

                    } else {
                        result = 0;
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Runs on the UI thread after doInBackground; it hides the progress view in every case,
         * then chooses between the list, the no-friend toast and the no-access toast.
         */
        @Override
        protected void onPostExecute(
                Integer result) {

            progressBarView.setVisibility(View.GONE);
            // The task's own filteredUsers shadows the activity field; this line is what makes the
            // results visible to setAdapterWithData and to later onResume calls.
            MobileContacts.this.filteredUsers = filteredUsers;
            if (contactsUser.size() > 0) {

                if (result == 1) {
                    setAdapterWithData();
                } else if (result == 0) {
                    ToastUtil.msToast(getApplicationContext(), R.string.no_friend_searched_hint);
                } else {
                    ToastUtil.msToast(getApplicationContext(), R.string.no_friend_searched_hint);
                }

            } else {
                ToastUtil.mToast(getApplicationContext(), R.string.no_contact_access_hint);
            }

        }

    }

    /**
     * Releases the list and progress view through MUtils, then asks the runtime for a garbage
     * collection.
     */
    private void clearMemory() {
        MUtils.clearLV(mobileContactsLV);
        MUtils.clearRelativeLayout(progressBarView);

        System.gc();
    }

    /**
     * Posted 800 ms after pause or destroy; it also removes every other queued callback and
     * message on mtHandler.
     */
    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {

            clearMemory();
            mtHandler.removeCallbacksAndMessages(null);

        }
    };

    @Override
    protected void onDestroy() {

        closeCursor();
        mtHandler.postDelayed(clearRunnable, 800);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The delay lets a quick return cancel the release in onResume before it runs.
        closeCursor();
        mtHandler.postDelayed(clearRunnable, 800);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cancels a pending release from onPause, then rebinds the list; on the first resume
        // filteredUsers is still empty, so nothing is bound.
        mtHandler.removeCallbacks(clearRunnable);
        if (mobileContactsLV != null) {
            setAdapterWithData();
        }
    }
}
