/*
 * Concatenates several child adapters into one list. A position is resolved by walking the
 * sections in insertion order and subtracting each section's count until the position falls inside
 * one; that child then supplies the item, view type and view. View types are shifted by the type
 * counts of earlier sections, so a recycled view is only handed to the child that made it.
 */
package com.alvalor.meeter.friends;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

// 把分组（好友推荐、我的VIP）和好友列表依次连成一个列表，不加标题行
public class GroupList_Adapter extends BaseAdapter {

	/**
	 * LinkedHashMap keeps sections in the order first added; putting an existing key again
	 * replaces its adapter without moving it.
	 */
	private final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();

	public GroupList_Adapter(Context context) {
	}

	public void addSection(String section, Adapter adapter) {
		sections.put(section, adapter);
	}

	/**
	 * Replacing an adapter under an existing name keeps its place in the order, and the refresh
	 * makes the list re-query counts and views.
	 */
	public void swapMixList(String section, Adapter adapter) {
		sections.put(section, adapter);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Adapter adapter : sections.values()) {
			count += adapter.getCount();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Example: with sections of 2 and 5 rows, position 4 skips the first section (4 - 2 = 2)
		// and returns row 2 of the second.
		for (Adapter adapter : sections.values()) {
			if (position < adapter.getCount()) {
				return adapter.getItem(position);
			}
			position -= adapter.getCount();
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		int types = 0;
		for (Adapter adapter : sections.values()) {
			types += adapter.getViewTypeCount();
		}
		return types;
	}

	@Override
	public int getItemViewType(int position) {
		// typeOffset adds up the type counts of earlier sections, so if the first section has 1
		// type, the second section's type 0 becomes 1; every result stays below getViewTypeCount.
		int typeOffset = 0;
		for (Adapter adapter : sections.values()) {
			if (position < adapter.getCount()) {
				return typeOffset + adapter.getItemViewType(position);
			}
			position -= adapter.getCount();
			typeOffset += adapter.getViewTypeCount();
		}
		// Reached only for a position at or past the total count.
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (Adapter adapter : sections.values()) {
			if (position < adapter.getCount()) {
				return adapter.getView(position, convertView, parent);
			}
			position -= adapter.getCount();
		}
		return null;
	}
}
