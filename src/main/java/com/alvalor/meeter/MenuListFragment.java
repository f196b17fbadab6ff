/*
 * Builds the navigation drawer list. Once the activity exists, it reads the host user's nickname,
 * user name and profile photo and counts new messages. It combines these with the menu title and
 * icon resource arrays into eight MenuList_Item rows shown through MenuList_Adapter. A row's
 * position is also its index into mNavMenuTitles and mActionBarIcons. A click therefore maps the
 * position to a content fragment, its title and its action bar icon, and hands all three to
 * MainActivity.switchContent.
 */
package com.alvalor.meeter;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alvalor.meeter.data.MTMessageDao;
import com.alvalor.meeter.data.MTUser;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.menufragment.MyAboutFragment;
import com.alvalor.meeter.menufragment.MyAddressesFragment;
import com.alvalor.meeter.menufragment.MyEventFragment;
import com.alvalor.meeter.menufragment.MyFriendsFragment;
import com.alvalor.meeter.menufragment.MyNewsFragment;
import com.alvalor.meeter.menufragment.MyProfileFragment;
import com.alvalor.meeter.menufragment.MySettingFragment;
import com.alvalor.meeter.util.DBBitmapUtility;
import com.alvalor.meeter.util.MFormat;

import java.util.ArrayList;
import java.util.List;

public class MenuListFragment extends ListFragment {
	
	/**
	 * Replaced by the menu_drawer_items array. Index 0 is not shown as a row but serves as the
	 * profile screen's title, and indexes 1 to 7 match list positions.
	 */
	private String[] mNavMenuTitles = new String[8];
	private TypedArray mNavMenuIconsTypeArray;
	private Fragment newContent;
	private List<MenuList_Item> mMenuListItems;
	private MenuList_Adapter mAdapter;
	/**
	 * Indexed by the clicked list position, so the order must stay in step with the rows built in
	 * onActivityCreated.
	 */
	private int[] mActionBarIcons = {
			R.drawable.edit_selector,
			R.drawable.switch_order_selector,
			R.drawable.blankbtn,
			R.drawable.add_friend_selector,
			R.drawable.blankbtn,
			R.drawable.blankbtn, 
			R.drawable.blankbtn, 
			R.drawable.blankbtn,
			R.drawable.blankbtn};

	private MTUserDao mtUserDao;
	private MTUser mtUser;
	private String hostName;
	private String hostUserName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.menu_list, container, false);
	
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mtUserDao = new MTUserDao(getActivity()
				.getApplicationContext());
		mtUser = new MTUser();
		
		// 查找主账号
		int hostID = mtUserDao.searchDBForUserID(0);
		// The host's stored record supplies the header text, and hostID also names the profile
		// photo loaded below.
		mtUser = mtUserDao.findUserData(hostID);

		// Null, empty or the literal text "null" all fall back to the not_set string; the user
		// name below follows the same rule.
		if (mtUser.getNickName() != null
				&& !mtUser.getNickName().equals("")
				&& !mtUser.getNickName().equals("null")) {
			hostName = mtUser.getNickName();
		} else {
			hostName = getActivity().getApplicationContext().getString(R.string.not_set);
		}

		if (mtUser.getUserName() != null
				&& !mtUser.getUserName().equals("")
				&& !mtUser.getUserName().equals("null")) {
			hostUserName = mtUser.getUserName();
		} else {
			hostUserName = getActivity().getApplicationContext().getString(R.string.not_set);
		}
		
		// Counter texts default to empty, and newFriendQty is never filled in this method.
		String newFriendQty = "";
		String newNewsQty = "";
		
		MTMessageDao mtMessageDao = new MTMessageDao(getActivity().getApplicationContext());
		
		// Only a positive new-message count is formatted through MFormat.plusString; a count of
		// zero leaves the news counter text empty.
		if(mtMessageDao.findNewMessageQty(0)>0){
			newNewsQty = MFormat.plusString(
					String.valueOf(
							mtMessageDao.findNewMessageQty(0)));
		}
		
		
		mMenuListItems = new ArrayList<MenuList_Item>();

		// The array needs at least eight entries, because indexes up to 7 are read here and on
		// click.
		mNavMenuTitles = getActivity().getApplicationContext().getResources().getStringArray(R.array.menu_drawer_items);

		mNavMenuIconsTypeArray = getActivity().getApplicationContext().getResources().obtainTypedArray(R.array.menu_drawer_icons);


		// Header row at position 0, built from the host's profile photo, display name and user
		// name.
		mMenuListItems.add(new MenuList_Item(
				DBBitmapUtility
				.getMProfileImageDisplayBitmap(
						getActivity(), 
						DBBitmapUtility
						.profilePhotoName(
								String.valueOf(hostID))),
								hostName, hostUserName));
		
		// Icon entries are offset from list position. Rows 1 to 4 use icons 0 to 3, rows 6 and 7
		// use icons 4 and 5, and getResourceId returns -1 for a missing entry.
		mMenuListItems.add(new MenuList_Item(
				mNavMenuTitles[1],
				mNavMenuIconsTypeArray.getResourceId(0, -1),
				false, "",
				true));

		mMenuListItems.add(new MenuList_Item(
				mNavMenuTitles[2],
				mNavMenuIconsTypeArray.getResourceId(1, -1), true,
				"",
				true));

		mMenuListItems.add(new MenuList_Item(
				mNavMenuTitles[3],
				mNavMenuIconsTypeArray.getResourceId(2, -1), true,
				newFriendQty,
				true));

		mMenuListItems.add(new MenuList_Item(
				mNavMenuTitles[4],
				mNavMenuIconsTypeArray.getResourceId(3, -1), true,
				newNewsQty,
				false));//公告栏

		// Row 5 is built from a title alone and has no case in onListItemClick, so tapping it does
		// nothing.
		mMenuListItems.add(new MenuList_Item(mNavMenuTitles[5]));
		
		mMenuListItems.add(new MenuList_Item(
				mNavMenuTitles[6],
				mNavMenuIconsTypeArray.getResourceId(4, -1), true));
		mMenuListItems.add(new MenuList_Item(
				mNavMenuTitles[7],
				mNavMenuIconsTypeArray.getResourceId(5, -1), false));//About

		// Recycled only after the last getResourceId call, since reading a recycled TypedArray
		// fails.
		mNavMenuIconsTypeArray.recycle();

		mAdapter = new MenuList_Adapter(mMenuListItems);

		getListView().setDivider(null);

		setListAdapter(mAdapter);

	}

	@Override
	public void onListItemClick(ListView lv, View v, int position,
			long id) {

		newContent = null;
		
        // Position 5 matches no case, so newContent stays null and no switch happens.
        switch (position) {
        case 0:
			newContent = new MyProfileFragment();
		break;
        case 1:
			newContent = new MyEventFragment();
        break;
        case 2:
        	newContent = new MyAddressesFragment();
        break;
        case 3:
			newContent = new MyFriendsFragment();
        		break;
		case 4:
			newContent = new MyNewsFragment();
			break;
		case 6:
			newContent = new MySettingFragment();
			break;
		case 7:
			newContent = new MyAboutFragment();
			break;
		default:
			break;
		}
		    
		if (newContent != null){
			switchFragment(
					newContent,
					mNavMenuTitles[position],
					mActionBarIcons[position]);
		}
	}

	private void switchFragment(Fragment fragment,
			String title,
			int actionBarIcon) {

		// getActivity() is null once the fragment is detached. The click is then ignored, as it is
		// for any host other than MainActivity.
		if (getActivity() == null)
			return;

		if (getActivity() instanceof MainActivity) {
			MainActivity fca = (MainActivity) getActivity();
			fca.switchContent(fragment, title, actionBarIcon);
		}
	}
	
	@Override
	public void onDestroy() {
	    // Drops the adapter and the last chosen fragment so they are no longer referenced after
	    // destruction.
	    super.onDestroy();
	    setListAdapter(null);
	    newContent = null;
	}

}
