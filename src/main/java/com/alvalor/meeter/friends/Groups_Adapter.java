/*
 * Binds the group rows above the friend list from a list of maps keyed "groupIcon", "groupName"
 * and "groupCounter". getView reuses recycled rows through a ViewHolder stored in the view's tag,
 * then fills the icon, the name and an optional counter.
 */
package com.alvalor.meeter.friends;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvalor.meeter.R;

import java.util.List;
import java.util.Map;

// 好友页上方的分组行：图标、名称和数量
public class Groups_Adapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> groupData;

	public Groups_Adapter(Context context, List<Map<String, Object>> groupData) {
		this.context = context;
		this.groupData = groupData;
	}

	@Override
	public int getCount() {
		return groupData.size();
	}

	@Override
	public Object getItem(int position) {
		return groupData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.groups_item, parent, false);
			holder = new ViewHolder();
			holder.groupIcon = (ImageView) convertView.findViewById(R.id.groupIcon);
			holder.groupName = (TextView) convertView.findViewById(R.id.groupName);
			holder.groupCounter = (TextView) convertView.findViewById(R.id.groupCounter);
			// The holder is kept in the tag so a recycled row skips the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Map<String, Object> group = groupData.get(position);
		// Map values are cast directly: "groupIcon" must hold an Integer resource ID and the other
		// two keys Strings, or the cast throws ClassCastException; a missing "groupIcon" unboxes
		// null and throws NullPointerException.
		holder.groupIcon.setImageResource((Integer) group.get("groupIcon"));
		holder.groupName.setText((String) group.get("groupName"));
		String counter = (String) group.get("groupCounter");
		// Visibility is set in both branches because a recycled row may have been hidden by an
		// earlier row's empty counter.
		if (TextUtils.isEmpty(counter)) {
			holder.groupCounter.setVisibility(View.GONE);
		} else {
			holder.groupCounter.setVisibility(View.VISIBLE);
			holder.groupCounter.setText(counter);
		}

		return convertView;
	}

	public final class ViewHolder {
		public ImageView groupIcon;
		public TextView groupName;
		public TextView groupCounter;
	}
}
