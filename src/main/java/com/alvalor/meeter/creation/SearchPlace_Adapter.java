/*
 * Binds MTMeet entries to search_place_item rows that show the place, the address and one fixed
 * icon. The activity passes its tip list in and calls swapAddrs to refresh the rows after that
 * list changes. The adapter keeps the list by reference, so changes made by the caller show up on
 * the next redraw.
 */
package com.alvalor.meeter.creation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MTMeet;

import java.util.List;

public class SearchPlace_Adapter extends BaseAdapter {
	private List<MTMeet> addrData;
	private Context context;
	private int icon;

	public SearchPlace_Adapter(Context context, List<MTMeet> addrData, int icon) {
		this.context = context;
		this.addrData = addrData;
		this.icon = icon;
	}

	/**
	 * Replaces the list and redraws; passing the list already held just forces a refresh.
	 */
	public void swapAddrs(List<MTMeet> mtCAddr) {
		addrData = mtCAddr;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return addrData.size();
	}

	@Override
	public Object getItem(int position) {
		return addrData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the position.
		return position;
	}

	@SuppressLint({ "ViewHolder", "InflateParams" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.search_place_item, null);
			holder = new ViewHolder();
			holder.placeIcon = (ImageView) convertView.findViewById(R.id.placeIcon);
			holder.places = (TextView) convertView.findViewById(R.id.places);
			holder.addresses = (TextView) convertView.findViewById(R.id.addresses);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.places.setText(addrData.get(position).getPlace());
		holder.addresses.setText(addrData.get(position).getAddress());
		holder.placeIcon.setImageResource(icon);

		return convertView;
	}

	public final class ViewHolder {
		public ImageView placeIcon;
		public TextView places;
		public TextView addresses;
	}
}
