/* Stand-in for baoyz's SwipeMenuListView (the library is not served): a ListView whose rows, swiped to the left,
 * show the items of their SwipeMenu (from the menu creator) beside the row; swiped to the right they hide them. A
 * click on an item calls onMenuItemClick(position, menu, index), position counted in the caller's adapter, and
 * closes the menu unless the listener returns true. smoothOpenMenu and clickMenuItem do the same from code. */
package com.baoyz.swipemenulistview;

import java.util.List;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private final int mTouchSlop;
	private SwipeMenuCreator mMenuCreator;
	private OnMenuItemClickListener mOnMenuItemClickListener;
	private MenuRow mOpenRow;
	private boolean mSwiping;
	private float mDownX, mDownY;

	public SwipeMenuListView(Context context) {
		this(context, null);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator creator) {
		mMenuCreator = creator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mOnMenuItemClickListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(new MenuAdapter(adapter));
	}

	/**
	 * A row that is not on screen makes findRow throw IllegalArgumentException in this stub,
	 * whereas the library's smoothOpenMenu checks the position against the visible range and does
	 * nothing when it falls outside.
	 */
	public void smoothOpenMenu(int position) {
		findRow(position).open();
	}

	public void clickMenuItem(int position, int index) {
		smoothOpenMenu(position);
		findRow(position).mMenuView.getChildAt(index).performClick();
	}

	private MenuRow findRow(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof MenuRow && ((MenuRow) getChildAt(i)).mPosition == position) {
				return (MenuRow) getChildAt(i);
			}
		}
		throw new IllegalArgumentException("row " + position + " is not on screen");
	}

	// 水平滑动打开/关闭所按行的菜单；识别为滑动后，取消列表自身的点击与滚动
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mSwiping = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			View row = getChildAt(pointToPosition((int) mDownX, (int) mDownY) - getFirstVisiblePosition());
			if (!mSwiping && row instanceof MenuRow && Math.abs(dx) > mTouchSlop
					&& Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
				mSwiping = true;
				if (dx < 0) {
					((MenuRow) row).open();
				} else {
					((MenuRow) row).close();
				}
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			break;
		}
		return mSwiping || super.dispatchTouchEvent(ev);
	}

	// 一行：调用方的行视图，右侧是打开时才显示的菜单
	private class MenuRow extends LinearLayout {

		private final View mContent;
		private SwipeMenu mMenu;
		private LinearLayout mMenuView;
		private int mPosition;

		MenuRow(View content) {
			super(SwipeMenuListView.this.getContext());
			mContent = content;
			ViewGroup.LayoutParams params = content.getLayoutParams();
			addView(content, new LayoutParams(0, params == null ? LayoutParams.WRAP_CONTENT : params.height, 1));
		}

		/**
		 * The menu appears at once through a visibility change, where the library slides it in
		 * with a scroller animation.
		 */
		void open() {
			if (mOpenRow != null && mOpenRow != this) {
				mOpenRow.close();
			}
			if (mMenuView == null) {
				mMenu = new SwipeMenu();
				mMenuCreator.create(mMenu);
				mMenuView = new LinearLayout(getContext());
				List<SwipeMenuItem> items = mMenu.getMenuItems();
				for (int i = 0; i < items.size(); i++) {
					// Each item becomes a bare ImageView with only its icon, background and width;
					// an item's title is not shown here, while the library also shows the title
					// text.
					ImageView itemView = new ImageView(getContext());
					itemView.setImageResource(items.get(i).getIcon());
					itemView.setBackground(items.get(i).getBackground());
					final int index = i;
					itemView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mOnMenuItemClickListener == null
									|| !mOnMenuItemClickListener.onMenuItemClick(mPosition, mMenu, index)) {
								close();
							}
						}
					});
					mMenuView.addView(itemView, new LayoutParams(items.get(i).getWidth(), LayoutParams.MATCH_PARENT));
				}
				addView(mMenuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			}
			mMenuView.setVisibility(VISIBLE);
			mOpenRow = this;
		}

		void close() {
			if (mMenuView != null) {
				mMenuView.setVisibility(GONE);
			}
			if (mOpenRow == this) {
				mOpenRow = null;
			}
		}
	}

	// 把调用方每一行的视图包进MenuRow
	private class MenuAdapter implements WrapperListAdapter {

		private final ListAdapter mAdapter;

		MenuAdapter(ListAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View content = mAdapter.getView(position, convertView == null ? null : ((MenuRow) convertView).mContent,
					parent);
			MenuRow row = content.getParent() instanceof MenuRow ? (MenuRow) content.getParent() : new MenuRow(content);
			row.close();
			row.mPosition = position;
			return row;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return mAdapter;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return mAdapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return mAdapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return mAdapter.isEmpty();
		}
	}
}
