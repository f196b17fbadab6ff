/*
 * Adapts a list of MTUser records for a member popup list. Each row's id is its position. Rows are
 * inflated from member_popup_item and reused: findViewById runs once per new row and the results
 * are cached in a ViewHolder stored as the view's tag.
 */
package com.alvalor.meeter.menudetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MTUser;
import com.alvalor.meeter.external.RoundImageView;

import java.util.List;

public class Member_Popup_Adapter extends BaseAdapter {

	private Context context;
	private List<MTUser> list;
	/**
	 * Set only by the three-argument constructor and null with the two-argument one.
	 */
	private List<Integer> pendingIDs;

	public Member_Popup_Adapter(Context context, List<MTUser> list) {
		this.context = context;
		this.list = list;
	}
	
	public Member_Popup_Adapter(Context context, List<MTUser> list, List<Integer> pendingIDs) {
		this.context = context;
		this.list = list;
		this.pendingIDs = pendingIDs;
	}

	/**
	 * The adapter keeps the caller's list reference, so the caller changes that same list and then
	 * calls this to redraw.
	 */
	public void swapData() {
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// The list must be non-null. An empty list shows no rows.
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A recycled convertView already holds its ViewHolder in its tag, so only new rows pay for
		// inflation and lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.member_popup_item, null);

			holder.memberImage = (RoundImageView) convertView.findViewById(R.id.memberImage);
			holder.memberName = (TextView) convertView.findViewById(R.id.memberName);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Logs the user id of each row as it is rendered.
		System.out.println("Adapter view MemberPopup pop 加载了" + this.list.get(position).getUserId());

		return convertView;
	}

	public final class ViewHolder {
		public RoundImageView memberImage;
		public TextView			memberName;
	}

}
