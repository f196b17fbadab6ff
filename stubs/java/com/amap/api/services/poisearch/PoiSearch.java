/* Stand-in for AMap's search SDK class PoiSearch (the SDK only calls AMap's servers, out of reach here): finds the
 * places in Places whose name or address holds the query's keyword, in its city when given, and answers the
 * query's page (pages counted from 0) on a background thread, with the listener (as set when the answer comes)
 * called on the main looper and result code 0. The category is not looked at: the list has none. */
package com.amap.api.services.poisearch;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.Places;

public class PoiSearch {

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);
	}

	public static class Query {

		private final String mKeyword;
		private final String mCity;
		private int mPageSize = 20;
		private int mPageNum;

		public Query(String keyword, String category, String city) {
			mKeyword = keyword;
			mCity = city;
		}

		public void setPageSize(int pageSize) {
			mPageSize = pageSize;
		}

		public void setPageNum(int pageNum) {
			mPageNum = pageNum;
		}
	}

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final Query mQuery;
	private OnPoiSearchListener mListener;

	public PoiSearch(Context context, Query query) {
		mQuery = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		mListener = listener;
	}

	public void searchPOIAsyn() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Places.Place> found = Places.find(mQuery.mKeyword, mQuery.mCity);
				ArrayList<PoiItem> page = new ArrayList<PoiItem>();
				int first = mQuery.mPageNum * mQuery.mPageSize;
				for (int i = first; i < found.size() && i < first + mQuery.mPageSize; i++) {
					Places.Place place = found.get(i);
					page.add(new PoiItem(place.point(), place.name, place.street + place.number));
				}
				final PoiResult result = new PoiResult(mQuery, page);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mListener != null) {
							mListener.onPoiSearched(result, 0);
						}
					}
				});
			}
		}).start();
	}
}
