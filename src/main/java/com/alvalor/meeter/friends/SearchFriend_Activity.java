/*
 * Lets the user look up other users by a typed query and browse the matches. The custom action bar
 * holds the query field and buttons, and submitting calls performSearch. That starts a SearchTask,
 * which queries the cloud by nickname and then by name, merges both result sets without repeated
 * user IDs, carries over each known user's status from local MTUserDao data, and hands the list to
 * a Contacts_Adapter. Tapping a row opens MemberDetails for that user, and an "initFromSignUpView"
 * extra turns the search button into a finish button that leads to MainActivity. Pausing or
 * destroying schedules clearMemory after 800 ms, and onResume cancels it.
 */
package com.alvalor.meeter.friends;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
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
import com.alvalor.meeter.util.MUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFriend_Activity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener{

    private AutoCompleteTextView searchText;
    /**
     * Last trimmed query, set on the UI thread by performSearch and read by SearchTask on its
     * background thread.
     */
    private String account;
    /**
     * List the adapter shows; onPostExecute replaces it with each finished task's own list, so row
     * positions in onItemClick index this field.
     */
    private List<MTUser> resultUsers;
    /**
     * Stays null until the first search that returns users, so every use is null-checked.
     */
    private Contacts_Adapter cAdapter;
    private ListView searchFriendlist;
    private TextView noResult;
    private RelativeLayout progressBarView;
    private InputMethodManager imm;
    private MTUserDao mtUserDao;

    /****
     * handler and runnable used to release the views and avoid memory leaks
     */
    private final MeeterHandler mtHandler = new MeeterHandler(this);
    /**
     * Runs 800 ms after onPause or onDestroy; it releases the views, then drops any other
     * callbacks or messages still queued on the handler.
     */
    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            clearMemory();
            mtHandler.removeCallbacksAndMessages(null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_friend_view);

        initActionbar();
        mtUserDao = new MTUserDao(getApplicationContext());

        resultUsers = new ArrayList<MTUser>();
        searchFriendlist = (ListView) findViewById(R.id.searchFriendlist);
        searchFriendlist.setOnItemClickListener(this);
        progressBarView = (RelativeLayout) findViewById(R.id.progressBarView);
        noResult = (TextView) findViewById(R.id.noResult);
    }

    @SuppressLint("InflateParams")
    public void initActionbar(){
        // Hides the default home icon and title so the inflated search_fmenu layout fills the
        // whole action bar.
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        LayoutInflater inflator = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mTitleView = inflator.inflate(R.layout.search_fmenu, null);
        getActionBar().setCustomView(mTitleView,new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));
        imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open as soon as the screen is built, so the user can type the
        // query right away.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        searchText = (AutoCompleteTextView) mTitleView.findViewById(R.id.search_auto_text);
        searchText.setHint(getApplicationContext().getString(R.string.search_account_type));
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) { }
            @Override
            public void beforeTextChanged(CharSequence s, int start,int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before,int count) {
                // Hides the "no result" text as soon as the field holds at least one character
                // again.
                if(searchText.getText() != null && (searchText.getText().toString().length()>0) ){
                    noResult.setVisibility(View.GONE);
                }
            }
        });
        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Regaining focus starts a fresh query: the old matches are cleared from the
                // shared list and the adapter is told, while cAdapter may still be null before any
                // successful search.
                if(hasFocus) {
                    noResult.setVisibility(View.GONE);
                    resultUsers.clear();
                    if (cAdapter != null)
                        cAdapter.swapData(resultUsers);
                }
            }
        });

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action runs a query; other actions return false and
                // fall through to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    handled = true;
                }
                return handled;
            }
        });
        ImageButton btn_back = (ImageButton) mTitleView.findViewById(R.id.btn_back);
        Button btnSearch = (Button) mTitleView.findViewById(R.id.btn_search);
        // In the sign-up flow the same button reads "finish" and onClick leaves the screen;
        // otherwise it keeps its search label and the keyboard key is set to the Done action.
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("initFromSignUpView")){
            btnSearch.setText(R.string.finish);
        }else{
            searchText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
        btn_back.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_search:
                // Sign-up mode: firstLaunchSet(true) is stored before MainActivity is started with
                // CLEAR_TOP and a fade, and this screen finishes so back does not return here.
                if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("initFromSignUpView")){
                    SignUp_Invite_Activity.firstLaunchSet(getApplicationContext(),true);
                    Intent mIntent = new Intent(this, MainActivity.class);
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mIntent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    finish();
                }else{
                    performSearch();
                }
                break;
            default:
                break;
        }
    }

    private void performSearch(){
        // The query is trimmed, so a field holding only spaces counts as empty and shows the hint
        // toast instead of searching.
        account = searchText.getText().toString().trim();
        if(account != null && !TextUtils.isEmpty(account)){
            //do search task

            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

            // The shown list is emptied before the task starts, so old matches do not stay visible
            // while the new search runs.
            resultUsers.clear();
            if (cAdapter != null)
                cAdapter.swapData(resultUsers);
            // A new task is built on each call because an AsyncTask instance can be executed only
            // once.
            SearchTask sTask = new SearchTask();
            sTask.execute();

        }else{
            ToastUtil.mtToast(getApplicationContext(),
                    getApplicationContext().getString(R.string.missing_search_contacts_info_hint));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The whole MTUser at the tapped position is passed to MemberDetails as a Serializable
        // under the key "CloudUserData".
        Intent dIntent = new Intent(this, MemberDetails.class);
        Bundle userBundle = new Bundle();
        userBundle.putSerializable("CloudUserData", resultUsers.get(position));
        dIntent.putExtras(userBundle);
        startActivity(dIntent);

    }

    /**
     * Background thread to perform search
     */
    class SearchTask extends AsyncTask<Void, Void, Integer> {

        // filled off the UI thread, handed to the list in onPostExecute
        private List<MTUser> resultUsers = new ArrayList<MTUser>();

        @Override
        protected void onPreExecute() {
            // The progress overlay stays visible until onPostExecute hides it.
            progressBarView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Stays 0 unless at least one user is collected; any exception also leaves it at 0.
            int result = 0;
            List<MTUser> tempNickNameUser = new ArrayList<MTUser>();
            try{
                List<MTUser> cloudUsers = new ArrayList<MTUser>();
                List<Integer> allLocalIDs = new ArrayList<Integer>();

                // Local user IDs are gathered once, so each cloud result can be checked against
                // the local table without another full read.
                List<MTUser> allLocalUsers = mtUserDao.findAll();
                final int allLocalQty = allLocalUsers.size();
                if(allLocalUsers.size()>0){
                    for(int j=0; j< allLocalQty; j++){
                        allLocalIDs.add(allLocalUsers.get(j).getUserId());
                    }
                }

                String nickNameString = LoginModel.searchCloudFriendNickName(account);

                JSONObject nickNameResultObj = new JSONObject();
                nickNameResultObj = new JSONObject(nickNameString);
                // A "count" below 1 skips the nickname results entirely, and the "datas" array is
                // then not read.
                final int counter = nickNameResultObj.getInt("count");
                if(counter >=1){
                    final JSONArray jsonArray = nickNameResultObj.getJSONArray("datas");
                    final int resultLength = jsonArray.length();
                    for (int i = 0; i < resultLength; i++) {
                        final JSONObject item = jsonArray.getJSONObject(i);
                        MTUser mtUser = new MTUser();
                        // Users already stored locally keep their stored status: above 3 the
                        // friend preparation is used, otherwise the member one. IDs not found
                        // locally are prepared as members with status 1.
                        if(allLocalIDs.size() >0){
                            if(allLocalIDs.contains(item.getInt("_id"))){
                                int status = mtUserDao.findUserData(item.getInt("_id")).getStatus();//update status
                                if(status>3){
                                    mtUser = mtUserDao.prepareFriendCloudDataToDB(item, status);
                                }else{
                                    mtUser = mtUserDao.prepareMemberCloudDataToDB(item, status);
                                }
                            }else{
                                mtUser = mtUserDao.prepareMemberCloudDataToDB(item, 1);
                            }
                        }else{
                            mtUser = mtUserDao.prepareMemberCloudDataToDB(item, 1);
                        }
                        // Nickname matches go both into the merged result and into
                        // tempNickNameUser, which the name search checks against.
                        tempNickNameUser.add(mtUser);
                        resultUsers.add(mtUser);
                    }
                }
                String nameString = LoginModel.searchCloudFriendName(account);

                JSONObject nameResultObj = new JSONObject();
                nameResultObj = new JSONObject(nameString);
                // Second query on the same account text, handled the same way as the nickname
                // search.
                int counter2 = nameResultObj.getInt("count");
                if(counter2 >=1){
                    final JSONArray jsonArray2 = nameResultObj.getJSONArray("datas");
                    final int resultLength2 = jsonArray2.length();
                    for (int i = 0; i < resultLength2; i++) {
                        final JSONObject item2 = jsonArray2.getJSONObject(i);
                        MTUser mtUser2 = new MTUser();
                        if(allLocalIDs.size() >0){
                            if(allLocalIDs.contains(item2.getInt("_id"))){
                                int status = mtUserDao.findUserData(item2.getInt("_id")).getStatus();//update status
                                if(status>3){
                                    mtUser2 = mtUserDao.prepareFriendCloudDataToDB(item2, status);
                                }else{
                                    mtUser2 = mtUserDao.prepareMemberCloudDataToDB(item2, status);
                                }
                            }else{
                                mtUser2 = mtUserDao.prepareMemberCloudDataToDB(item2, 1);
                            }
                        }else{
                            mtUser2 = mtUserDao.prepareMemberCloudDataToDB(item2, 1);
                        }
                        // skip users already found by the first search
                        if(tempNickNameUser != null && tempNickNameUser.size()>0){
                            // Linear scan by user ID over the nickname matches. For example, if
                            // the nickname search gives IDs 5 and 9 and the name search gives 9
                            // and 12, the merged list is 5, 9, 12.
                            boolean isContainIDAlready = false;
                            final int tempSize = tempNickNameUser.size();
                            for(int j=0; j<tempSize; j++){
                                if(mtUser2.getUserId() == tempNickNameUser.get(j).getUserId()){
                                    isContainIDAlready = true;
                                    break;
                                }
                            }
                            if(!isContainIDAlready){
                                resultUsers.add(mtUser2);
                            }
                        }else{
                            resultUsers.add(mtUser2);
                        }
                    }
                }

                // Any match sets result to 1. Each match's user ID, as a string, goes through
                // DBBitmapUtility.profilePhotoName to MCloudStorage.getMeeterImage, still on the
                // background thread.
                final int searchedSize = resultUsers.size();
                if(searchedSize > 0){
                    result=1;
                    for(int i =0; i <searchedSize;i++){
                        MCloudStorage.getMeeterImage(SearchFriend_Activity.this, DBBitmapUtility.profilePhotoName(String.valueOf(resultUsers.get(i).getUserId())));
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
        @Override
        protected void onPostExecute(Integer result) {
            progressBarView.setVisibility(View.GONE);
            // The activity's list becomes this task's list, so onItemClick positions match what
            // the new adapter shows.
            SearchFriend_Activity.this.resultUsers = resultUsers;
            if (result == 1) {
                if (resultUsers.size() > 0) {
                    // A new adapter is built per successful search rather than swapping data into
                    // the old one; clearing focus keeps the focus listener from emptying the list
                    // right away.
                    cAdapter = new Contacts_Adapter(getApplicationContext(), resultUsers);
                    searchFriendlist.setAdapter(cAdapter);
                    searchText.clearFocus();
                }
            } else {
                // With no matches, the field is refocused with its text selected and the keyboard
                // is forced open, so typing replaces the old query.
                noResult.setVisibility(View.VISIBLE);
                searchText.requestFocus();
                searchText.selectAll();
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning within 800 ms cancels the pending cleanup, so the views stay usable.
        mtHandler.removeCallbacks(clearRunnable);
        // A nonblank query left in the field is searched again on return; on first launch the
        // field is empty, so no search runs.
        if(searchText != null && !TextUtils.isEmpty(searchText.getText().toString().trim())){
            performSearch();
            searchFriendlist.setOnItemClickListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        // Release is delayed rather than immediate, so a quick return through onResume can still
        // cancel it.
        mtHandler.postDelayed(clearRunnable,800);
    }

    @Override
    protected void onDestroy() {
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        // Cleanup is queued here as well; the handler stays reachable through the message queue
        // until the delay ends.
        mtHandler.postDelayed(clearRunnable,800);
        super.onDestroy();
    }

    /**
     * Each MUtils helper releases one of the views or the input method manager tied to this
     * activity.
     */
    private void clearMemory(){
        MUtils.clearRelativeLayout(progressBarView);
        MUtils.clearLV(searchFriendlist);
        MUtils.clearAutoEditText(searchText);
        MUtils.clearInputMethodManager(this);

    }
    private static class MeeterHandler extends Handler{
        /**
         * Holds the activity only through a WeakReference, so the static handler itself keeps no
         * strong link to it.
         */
        private final WeakReference<SearchFriend_Activity> mActivity;

        public MeeterHandler(SearchFriend_Activity activity){
            mActivity = new WeakReference<SearchFriend_Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SearchFriend_Activity activity = mActivity.get();
        }
    }

}
