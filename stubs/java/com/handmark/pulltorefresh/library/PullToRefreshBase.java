/* Stand-in for Android-PullToRefresh's PullToRefreshBase (the library is not served): a vertical layout around
 * a refreshable view. Released after a drag down at the start of that view (or up at its end), as the mode allows,
 * it shows the header (footer) loading layout and calls the listener's onPullDownToRefresh (onPullUpToRefresh)
 * until onRefreshComplete; pullDownToRefresh/pullUpToRefresh do the same from code. The subclass places the
 * loading layouts. */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		PULL_FROM_START, PULL_FROM_END, BOTH
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	protected final TextView mHeaderLayout, mFooterLayout;
	private final T mRefreshableView;
	private final float mPullDistance;
	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener2<T> mOnRefreshListener;
	private boolean mRefreshing;
	private float mDownY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mPullDistance = 60 * getResources().getDisplayMetrics().density;
		mHeaderLayout = newLoadingLayout(context);
		mFooterLayout = newLoadingLayout(context);
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	private TextView newLoadingLayout(Context context) {
		TextView layout = new TextView(context);
		int padding = (int) (10 * getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);
		layout.setGravity(Gravity.CENTER);
		layout.setVisibility(GONE);
		return layout;
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener = listener;
	}

	public final ILoadingLayout getLoadingLayoutProxy() {
		return new ILoadingLayout() {
			@Override
			public void setLastUpdatedLabel(CharSequence label) {
				// The label becomes the whole text of each loading layout here, where the library
				// shows it as a sub-line under its own pull and refreshing text.
				mHeaderLayout.setText(label);
				mFooterLayout.setText(label);
			}
		};
	}

	public void pullDownToRefresh() {
		if (!mRefreshing && mOnRefreshListener != null && (mMode == Mode.PULL_FROM_START || mMode == Mode.BOTH)) {
			mRefreshing = true;
			mHeaderLayout.setVisibility(VISIBLE);
			mOnRefreshListener.onPullDownToRefresh(this);
		}
	}

	public void pullUpToRefresh() {
		if (!mRefreshing && mOnRefreshListener != null && (mMode == Mode.PULL_FROM_END || mMode == Mode.BOTH)) {
			mRefreshing = true;
			mFooterLayout.setVisibility(VISIBLE);
			mOnRefreshListener.onPullUpToRefresh(this);
		}
	}

	public final void onRefreshComplete() {
		mRefreshing = false;
		mHeaderLayout.setVisibility(GONE);
		mFooterLayout.setVisibility(GONE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			// The header or footer stays hidden while the finger moves and only appears on release
			// past the threshold, while the library drags it into view as the user pulls.
			float dy = ev.getY() - mDownY;
			if (dy > mPullDistance && !mRefreshableView.canScrollVertically(-1)) {
				pullDownToRefresh();
			} else if (dy < -mPullDistance && !mRefreshableView.canScrollVertically(1)) {
				pullUpToRefresh();
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
