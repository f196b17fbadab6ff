/*
 * Binds settings rows from a list of maps in which "setItem" is the title and "setValue" the
 * optional right-hand text. Rows are recycled with a ViewHolder kept in the view tag, so each bind
 * only sets the two texts.
 */
package com.alvalor.meeter.menudetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvalor.meeter.R;

import java.util.List;
import java.util.Map;

// 设置列表项：标题与右侧的值（"setValue"可无）
public class Setting_Adapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> settingData;

	public Setting_Adapter(Context context, List<Map<String, Object>> settingData) {
		this.context = context;
		this.settingData = settingData;
	}

	@Override
	public int getCount() {
		return settingData.size();
	}

	@Override
	public Object getItem(int position) {
		return settingData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.setting_item, parent, false);
			holder = new ViewHolder();
			holder.setItem = (TextView) convertView.findViewById(R.id.setItem);
			holder.setValue = (TextView) convertView.findViewById(R.id.setValue);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.setItem.setText((String) settingData.get(position).get("setItem"));
		// Always set, so a recycled row never keeps another row's value. A missing "setValue"
		// gives null, which TextView shows as empty, and a non-String value throws
		// ClassCastException.
		holder.setValue.setText((String) settingData.get(position).get("setValue"));

		return convertView;
	}

	public final class ViewHolder {
		public TextView setItem;
		public TextView setValue;
	}
}
