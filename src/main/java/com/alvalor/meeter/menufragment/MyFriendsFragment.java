/*
 * Builds the friends screen: loadData reads from MTUserDao the recommended users (statuses 1 and
 * 3), the VIPs (status 7) and the friend list (statuses 4 and 7 passed to findUsersByMultiStatus),
 * and turns the friends into parallel id, name and motto arrays. initViews then shows a fixed
 * "Groups" section and, when there are friends, a sorted "SingleMembers" section in one ListView
 * through GroupList_Adapter. The side bar, the search box and the click handler all index into
 * that combined list, offset by the number of group rows. loadData must run before initViews, as
 * onActivityCreated does, because initViews reads the arrays and groupDataList that loadData
 * fills.
 */
package com.alvalor.meeter.menufragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MTUser;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.external.CharacterParser;
import com.alvalor.meeter.external.MixComparator;
import com.alvalor.meeter.external.SideBar;
import com.alvalor.meeter.external.SortAdapter;
import com.alvalor.meeter.external.ToastUtil;
import com.alvalor.meeter.friends.FriendModel;
import com.alvalor.meeter.friends.FriendRecommendation;
import com.alvalor.meeter.friends.FriendVIPs;
import com.alvalor.meeter.friends.GroupList_Adapter;
import com.alvalor.meeter.friends.Groups_Adapter;
import com.alvalor.meeter.friends.MemberDetails;
import com.alvalor.meeter.util.MFormat;
import com.alvalor.meeter.util.MUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MyFriendsFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Sorted friend models built by filledData; stays null when there are no friends, which the
     * search watcher checks before filtering.
     */
    private List<FriendModel> sourceDataList;
    /**
     * One map per group row, read by Groups_Adapter through the keys "groupIcon", "groupName" and
     * "groupCounter".
     */
    private List<Map<String, Object>> groupDataList;
    private ArrayList<MTUser> friendDataList = new ArrayList<>();
    private EditText mSearchText;
    private ListView mixListView, sortListView;
    private SideBar sideBar;
    private GroupList_Adapter groupListAdapter;
    private View rootView;
    private CharacterParser characterParser;
    private SortAdapter friendListAdapter;
    private MixComparator mixComparator;
    private MTUserDao mtUserDao;
    private String[] friendNames, friendMottos;
    private int[] userIDs;
    /**
     * Display counters for the group rows by index: 0 is the recommendation count and 1 is the VIP
     * count, which is also passed to the opened screens.
     */
    private String[] groupCounters = new String[3];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.friends_view, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadData();
        initViews();
    }

    public void loadData() {
        mtUserDao = new MTUserDao(getActivity().getApplicationContext());

        List<MTUser> vipDataList = new ArrayList<>();
        vipDataList = mtUserDao.findUsersByStatus(7);
        friendDataList = (ArrayList<MTUser>) mtUserDao.findUsersByMultiStatus(4, 7);

        List<MTUser> recomList = new ArrayList<>();
        recomList = mtUserDao.findUsersByStatus(1);
        recomList.addAll(mtUserDao.findUsersByStatus(3));
        // With no recommendations the counter is an empty string rather than "0", so the row shows
        // no number; the VIP counter below is always numeric, even at zero.
        if (recomList.size() > 0) {
            groupCounters[0] = String.valueOf(recomList.size());
        } else {
            groupCounters[0] = "";
        }
        groupCounters[1] = String.valueOf(vipDataList.size());

        String[] group_titles = getActivity().getApplicationContext().getResources().getStringArray(R.array.group_titles);
        int[] group_icons = new int[]{R.drawable.ima_frirecom, R.drawable.ima_myvip};

        groupDataList = new ArrayList<>();
        // Each title in R.array.group_titles is paired by index with group_icons and
        // groupCounters.
        for (int i = 0; i < group_titles.length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("groupIcon", group_icons[i]);
            map.put("groupName", group_titles[i]);
            map.put("groupCounter", groupCounters[i]);
            groupDataList.add(map);
        }

        // userIDs, friendNames and friendMottos are parallel: index i describes
        // friendDataList.get(i).
        userIDs = new int[friendDataList.size()];
        friendNames = new String[friendDataList.size()];
        friendMottos = new String[friendDataList.size()];

        for (int i = 0; i < friendDataList.size(); i++) {
            userIDs[i] = friendDataList.get(i).getUserId();

            String nickName, userName, motto;
            nickName = mtUserDao.findUserData(friendDataList.get(i).getUserId()).getNickName();
            userName = mtUserDao.findUserData(friendDataList.get(i).getUserId()).getUserName();
            // The name falls back from the nickname to the user name passed through
            // MFormat.StringAtSplit, then to an empty string; the literal text "null" counts as
            // missing, like a real null.
            if (nickName != null && !nickName.equals("null")) {
                friendNames[i] = nickName;
            } else {
                if (userName != null && !userName.equals("null")) {
                    friendNames[i] = MFormat.StringAtSplit(userName);
                } else {
                    friendNames[i] = "";
                }
            }

            motto = mtUserDao.findUserData(friendDataList.get(i).getUserId()).getMotto();
            if (motto != null && !motto.equals("null")) {
                friendMottos[i] = motto;
            } else {
                friendMottos[i] = "";
            }
        }
    }

    private void initViews() {
        mixListView = (ListView) rootView.findViewById(R.id.mixListView);

        characterParser = CharacterParser.getInstance();
        mixComparator = new MixComparator();

        sideBar = (SideBar) rootView.findViewById(R.id.sidebar);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // getPositionForSection gives an index inside the friend section, or -1 when no
                // friend has that letter. Adding the group row count skips the group rows: with 2
                // group rows and the first "C" friend at index 0, the list jumps to row 2.
                int position = friendListAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    mixListView.setSelection(position + groupDataList.size());
                }
            }
        });

        Groups_Adapter groupAdapter = new Groups_Adapter(getActivity().getApplicationContext(), groupDataList);
        groupListAdapter = new GroupList_Adapter(getActivity().getApplicationContext());

        groupListAdapter.addSection("Groups", groupAdapter);

        LayoutInflater myInflater = (LayoutInflater) getView().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // sortListView comes from a separately inflated layout with no parent; filledData changes
        // its settings and clearMemory clears it.
        View myView = myInflater.inflate(R.layout.friend_list, null);
        sortListView = (ListView) myView.findViewById(R.id.friendListView);

        // With no friends only the group section is added: the list shrinks to wrap its content,
        // the beginner guide is shown and the side bar is hidden.
        if (friendDataList.size() > 0) {
            sourceDataList = filledData(userIDs, friendNames, friendMottos);
            Collections.sort(sourceDataList, mixComparator);

            friendListAdapter = new SortAdapter(getActivity().getApplicationContext(), sourceDataList);

            groupListAdapter.addSection("SingleMembers", friendListAdapter);
        } else {
            RelativeLayout.LayoutParams lvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            mixListView.setLayoutParams(lvParams);

            RelativeLayout mBeginnerGuideLayout = (RelativeLayout) rootView.findViewById(R.id.beginnerView);
            mBeginnerGuideLayout.setVisibility(View.VISIBLE);
            sideBar.setVisibility(View.GONE);
        }
        mixListView.setAdapter(groupListAdapter);
        mixListView.setOnItemClickListener(this);

        mSearchText = (EditText) rootView.findViewById(R.id.filter_edit);
        mSearchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (sourceDataList != null)
                    filterData(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Builds one FriendModel per index of the parallel arrays, using name.length as the count. The
     * sort letter is the upper-cased first character of characterParser.getSelling(name): a
     * spelling starting "w" gives "W", and a first character outside A–Z, such as a digit, gives
     * "#".
     */
    private List<FriendModel> filledData(int[] id, String[] name, String[] motto) {
        List<FriendModel> mFriendList = new ArrayList<>();
        int mNumber = name.length;

        for (int i = 0; i < mNumber; i++) {
            FriendModel friendModel = new FriendModel();
            friendModel.setUserID(id[i]);
            friendModel.setName(name[i]);
            friendModel.setMotto(motto[i]);
            String pinyin = characterParser.getSelling(name[i]);
            String sortString = pinyin.substring(0, 1).toUpperCase(Locale.getDefault());

            if (sortString.matches("[A-Z]")) {
                friendModel.setSortLetters(sortString.toUpperCase(Locale.getDefault()));
            } else {
                friendModel.setSortLetters("#");
            }
            // Runs once, on the last element only, to turn off the divider, focus, clicks,
            // pressing and the enabled state of sortListView.
            if (i == mNumber - 1) {
                sortListView.setDivider(null);
                sortListView.setFocusable(false);
                sortListView.setClickable(false);
                sortListView.setPressed(false);
                sortListView.setEnabled(false);
            }
            mFriendList.add(friendModel);
        }
        return mFriendList;
    }

    /**
     * An empty filter restores the full source list. Otherwise a friend is kept when its name
     * contains the text or its spelling starts with it; both tests are case-sensitive, so "li"
     * matches a name containing "li" or a spelling beginning "li". The result is re-sorted, pushed
     * into the friend adapter, and swapMixList refreshes the combined list.
     */
    private void filterData(String filterStr) {
        List<FriendModel> filterDataList = new ArrayList<>();

        if (TextUtils.isEmpty(filterStr)) {
            filterDataList = sourceDataList;
        } else {
            filterDataList.clear();
            for (FriendModel friendModel : sourceDataList) {
                String mName = friendModel.getName();
                if (mName.indexOf(filterStr.toString()) != -1 || characterParser.getSelling(mName).startsWith(filterStr.toString())) {
                    filterDataList.add(friendModel);
                }
            }
        }
        Collections.sort(filterDataList, mixComparator);
        friendListAdapter.updateListView(filterDataList);
        groupListAdapter.swapMixList("SingleMembers", friendListAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row 0 opens recommendations only when the owner record (found through
        // searchDBForUserID(0)) has FriRecom equal to "Y"; otherwise a toast says they are closed.
        if (position == 0) {
            MTUser mtOwner = new MTUser();
            mtOwner = mtUserDao.findUserData(mtUserDao.searchDBForUserID(0));
            if (mtOwner.getFriRecom() != null && mtOwner.getFriRecom().equals("Y")) {
                Intent rIntent = new Intent(getActivity(), FriendRecommendation.class);
                rIntent.putExtra("vipQty", groupCounters[0]);
                startActivityForResult(rIntent, 0);
            } else {
                ToastUtil.mtToast(getActivity().getApplicationContext(), getString(R.string.recom_closed));
            }
        } else if (position == 1) {
            // The VIP screen is started with request code 3, which onActivityResult reads, and
            // then the host activity is finished.
            Intent vIntent = new Intent(getActivity(), FriendVIPs.class);
            vIntent.putExtra("vipQty", groupCounters[1]);
            startActivityForResult(vIntent, 3);
            getActivity().finish();
        } else {
            Intent fIntent = new Intent(getActivity(), MemberDetails.class);
            // Rows after the group rows map to friend indexes: with 2 group rows, clicked row 5 is
            // friend item 3.
            fIntent.putExtra("memberId", ((FriendModel) friendListAdapter.getItem(position - groupDataList.size())).getUserID());
            startActivity(fIntent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 3:
                    // On an OK result for request 3, the VIP counter takes the returned
                    // "updatedVIPQty" string, which the next VIP click passes on as "vipQty".
                    groupCounters[1] = data.getStringExtra("updatedVIPQty");
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // The keyboard is hidden before clearMemory clears the search box, because hideKeyboard
        // reads the window token of mSearchText.
        hideKeyboard();
        clearMemory();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        hideKeyboard();
        super.onPause();
    }

    /**
     * Clears both list views and the search box, then detaches the side bar listener so it no
     * longer refers to this fragment.
     */
    private void clearMemory() {
        MUtils.clearLV(mixListView);
        MUtils.clearLV(sortListView);
        MUtils.clearEditText(mSearchText);
        sideBar.setOnTouchingLetterChangedListener(null);
        System.gc();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
    }
}
