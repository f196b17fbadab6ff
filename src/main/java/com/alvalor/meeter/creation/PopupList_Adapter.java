package com.alvalor.meeter.creation;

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

// 活动设置弹窗的选项列表：标题和勾选框，勾选状态记在 mCheckStates 中
public class PopupList_Adapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

	private Context context;
	private List<String> titles;
	public SparseBooleanArray mCheckStates;

	public PopupList_Adapter(Context context, List<String> titles, SparseBooleanArray initCheckStates) {
		this.context = context;
		this.titles = titles;
		this.mCheckStates = initCheckStates;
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
			convertView = LayoutInflater.from(context).inflate(R.layout.popup_list_item, parent, false);
			holder = new ViewHolder();
			holder.popupTitle = (TextView) convertView.findViewById(R.id.popupTitle);
			holder.popupCheck = (CheckBox) convertView.findViewById(R.id.popupCheck);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.popupTitle.setText(titles.get(position));
		holder.popupCheck.setTag(position);
		holder.popupCheck.setChecked(mCheckStates.get(position, false));
		holder.popupCheck.setOnCheckedChangeListener(this);

		return convertView;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		mCheckStates.put((Integer) buttonView.getTag(), isChecked);
	}

	public final class ViewHolder {
		public TextView popupTitle;
		public CheckBox popupCheck;
	}
}
