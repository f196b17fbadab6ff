/*
 * Renders the drawer's MenuList_Item rows, each as one of four sections of a shared menu_list_view
 * layout. The sections are a profile header, a blank gap, a titled entry with an optional counter
 * and divider, or a sub-entry with an optional divider. getView picks the section from which item
 * fields are non-null and hides the other three. A recycled view that last showed another type
 * therefore shows only the new section.
 */
package com.alvalor.meeter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvalor.meeter.external.RoundImageView;
import com.alvalor.meeter.util.MUtils;

import java.util.List;

public class MenuList_Adapter extends BaseAdapter {

	/**
	 * Taken from the parent on each getView call, because the constructor receives only the item
	 * list.
	 */
	private Context context;
	/**
	 * The caller's list itself, not a copy; every call reads it directly, so its size and order
	 * decide the rows.
	 */
	private List<MenuList_Item> MenuList_Items;

	public MenuList_Adapter(List<MenuList_Item> MenuList_Items) {
		this.MenuList_Items = MenuList_Items;
	}

	@Override
	public int getCount() {
		return MenuList_Items.size();
	}

	@Override
	public Object getItem(int position) {
		return MenuList_Items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		context = parent.getContext();

		DrawerItemHolder drawerHolder;

		// Inflation and every view lookup happen once per new row; a recycled row gets its holder
		// back from the tag.
		if (convertView == null) {

			convertView = ((LayoutInflater) context
					.getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.menu_list_view,
							parent, false);

			drawerHolder = new DrawerItemHolder();

			drawerHolder.profileImage = (RoundImageView) convertView
					.findViewById(R.id.profileImage);
			drawerHolder.userName = (TextView) convertView
					.findViewById(R.id.userName);
			drawerHolder.userID = (TextView) convertView
					.findViewById(R.id.userId);
			drawerHolder.drawerItem = (TextView) convertView
					.findViewById(R.id.menuItem);
			drawerHolder.drawerNewsCounter = (TextView) convertView
					.findViewById(R.id.newsCounter);
			drawerHolder.drawerIcon = (ImageView) convertView
					.findViewById(R.id.menuIcon);

			drawerHolder.mDivider = (ImageView) convertView.findViewById(R.id.mDivider);
			
			drawerHolder.subDrawerItem = (TextView) convertView
					.findViewById(R.id.subMenuItem);
			drawerHolder.subDrawerIcon = (ImageView) convertView
					.findViewById(R.id.subMenuIcon);
			drawerHolder.mSDivider = (ImageView) convertView.findViewById(R.id.mSDivider);
			
			drawerHolder.headerLayout = (RelativeLayout) convertView
					.findViewById(R.id.headerLayout);
			drawerHolder.drawerItemLayout = (RelativeLayout) convertView
					.findViewById(R.id.itemLayout);
			
			drawerHolder.blankGap = (TextView) convertView
					.findViewById(R.id.blankGap);
			
			drawerHolder.subItemLayout = (RelativeLayout) convertView
					.findViewById(R.id.subItemLayout);

			convertView.setTag(drawerHolder);
		} else {
			drawerHolder = (DrawerItemHolder) convertView.getTag();
		}

		MUtils.clearInputMethodManager(context);

		MenuList_Item dItem = this.MenuList_Items
				.get(position);

		// The checks run in order, so an item with a user ID is always drawn as the header even if
		// it also has a title. The sub-entry section is the fallback when user ID, blank space and
		// title are all null.
		if (dItem.getUserID() != null) {

			// All four sections get a visibility in every branch, so none left visible by an
			// earlier binding stays on screen.
			drawerHolder.headerLayout
					.setVisibility(View.VISIBLE);
			drawerHolder.drawerItemLayout
					.setVisibility(View.GONE);
			drawerHolder.blankGap
				.setVisibility(View.GONE);
			drawerHolder.subItemLayout
			.setVisibility(View.GONE);

			drawerHolder.profileImage.setImageBitmap(dItem
					.getProfileImage());
			drawerHolder.userName.setText(dItem.getUserName());
			drawerHolder.userID.setText(dItem.getUserID());
		} else if (dItem.getBlankSpace() != null) {
			
			drawerHolder.headerLayout
				.setVisibility(View.GONE);
			drawerHolder.drawerItemLayout
				.setVisibility(View.GONE);
			drawerHolder.blankGap
				.setVisibility(View.VISIBLE);
			drawerHolder.subItemLayout
			.setVisibility(View.GONE);
			
		} else if (dItem.getTitle() != null) {
			
			drawerHolder.headerLayout
				.setVisibility(View.GONE);
			drawerHolder.drawerItemLayout
				.setVisibility(View.VISIBLE);
			drawerHolder.blankGap
				.setVisibility(View.GONE);
			drawerHolder.subItemLayout
			.setVisibility(View.GONE);

			drawerHolder.drawerItem.setText(dItem.getTitle());
			drawerHolder.drawerIcon.setImageResource(dItem.getIcon());
			// The counter text is set only while the counter is visible, so an empty count string
			// still shows an empty, visible counter.
			if (MenuList_Items.get(position).getCounterVisibility()) {
				drawerHolder.drawerNewsCounter.setText(dItem
						.getCount());
				drawerHolder.drawerNewsCounter
						.setVisibility(View.VISIBLE);
			} else {
				drawerHolder.drawerNewsCounter
						.setVisibility(View.GONE);
			}
			
			// The divider under a titled entry is shown or hidden for each item.
			if(MenuList_Items.get(position).getDividerVisibility()){
				drawerHolder.mDivider.setVisibility(View.VISIBLE);
			} else {
				drawerHolder.mDivider.setVisibility(View.GONE);
			}
			
		} else {
			drawerHolder.headerLayout
				.setVisibility(View.GONE);
			drawerHolder.drawerItemLayout
			.setVisibility(View.GONE);
			drawerHolder.blankGap
				.setVisibility(View.GONE);
			drawerHolder.subItemLayout
			.setVisibility(View.VISIBLE);

			drawerHolder.subDrawerItem.setText(dItem.getSubTitle());
			drawerHolder.subDrawerIcon.setImageResource(dItem.getSubIcon());
			
			// The sub-entry divider follows its own flag, separate from the titled entry's
			// divider.
			if(MenuList_Items.get(position).getSDividerVisibility()){
				drawerHolder.mSDivider.setVisibility(View.VISIBLE);
			} else {
				drawerHolder.mSDivider.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	/**
	 * Caches every view of the shared row layout so getView can switch sections without repeated
	 * lookups.
	 */
	private static class DrawerItemHolder {

		RoundImageView profileImage;
		TextView userName, userID;

		TextView drawerItem;
		TextView drawerNewsCounter;
		ImageView drawerIcon;		
		ImageView mDivider;
		
		TextView subDrawerItem;
		ImageView subDrawerIcon;
		ImageView mSDivider;
		
		RelativeLayout headerLayout;
		RelativeLayout drawerItemLayout;
		
		RelativeLayout subItemLayout;
		
		TextView blankGap;
	}
}
