/*
 * Shows one checkbox per title and keeps the checked state by position in a SparseBooleanArray
 * shared with the caller. getView tags each checkbox with its position and registers the adapter
 * as its listener. onCheckedChanged then writes the new state back under that tag, so the caller
 * reads the results from mSelectedSetting.
 */
package com.alvalor.meeter.menudetails;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alvalor.meeter.R;

import java.util.List;

// 开关列表：每行一个标题和一个开关，状态记在 mSelectedSetting 中
public class Toggle_Adapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

	private Context context;
	private List<String> titles;
	/**
	 * Public, and the same instance the caller passed in, so the caller sees changes without
	 * copying; positions never stored count as unchecked.
	 */
	public SparseBooleanArray mSelectedSetting;

	public Toggle_Adapter(Context context, List<String> titles, SparseBooleanArray selectedSetting) {
		this.context = context;
		this.titles = titles;
		this.mSelectedSetting = selectedSetting;
	}

	@Override
	public int getCount() {
		return titles.size();
	}

	@Override
	public Object getItem(int position) {
		return titles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.toggle_item, parent, false);
			holder = new ViewHolder();
			holder.toggleTitle = (TextView) convertView.findViewById(R.id.toggleTitle);
			holder.toggleBox = (CheckBox) convertView.findViewById(R.id.toggleBox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.toggleTitle.setText(titles.get(position));
		holder.toggleBox.setTag(position);
		// setChecked can fire the listener that an earlier bind attached. Because the tag was
		// already moved to the new position, the callback only writes back the value just read for
		// that position; setting the tag after setChecked would overwrite the recycled row's old
		// position.
		holder.toggleBox.setChecked(mSelectedSetting.get(position, false));
		holder.toggleBox.setOnCheckedChangeListener(this);

		return convertView;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag is the Integer set in getView; a checkbox without one would unbox null.
		mSelectedSetting.put((Integer) buttonView.getTag(), isChecked);
	}

	public final class ViewHolder {
		public TextView toggleTitle;
		public CheckBox toggleBox;
	}
}
