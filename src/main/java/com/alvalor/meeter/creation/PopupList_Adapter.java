/*
 * Reuses Toggle_Adapter's title-and-checkbox rows for a popup list, and keeps the
 * SparseBooleanArray passed to the constructor as the public mCheckStates so callers can read the
 * checked rows from it.
 */
package com.alvalor.meeter.creation;

import android.content.Context;
import android.util.SparseBooleanArray;

import com.alvalor.meeter.menudetails.Toggle_Adapter;

import java.util.List;

// 活动设置弹窗的选项列表：标题和勾选框，与开关列表相同，勾选状态记在 mCheckStates 中
public class PopupList_Adapter extends Toggle_Adapter {

	public SparseBooleanArray mCheckStates;

	public PopupList_Adapter(Context context, List<String> titles, SparseBooleanArray initCheckStates) {
		super(context, titles, initCheckStates);
		this.mCheckStates = initCheckStates;
	}
}
