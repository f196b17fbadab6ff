/* Stand-in for AMap's search SDK class Inputtips (the SDK only calls AMap's servers, out of reach here): suggests
 * the places in Places whose name or address holds the typed text, in the city when given, on a background thread,
 * with the listener called on the main looper and result code 0. An empty keyword throws AMapException. */
package com.amap.api.services.help;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.Places;

public class Inputtips {

	public interface InputtipsListener {
		void onGetInputtips(List<Tip> tips, int rCode);
	}

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final InputtipsListener mListener;

	public Inputtips(Context context, InputtipsListener listener) {
		mListener = listener;
	}

	public void requestInputtips(final String keyword, final String city) throws AMapException {
		if (keyword == null || keyword.isEmpty()) {
			throw new AMapException("invalid parameter: empty keyword");
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<Tip> tips = new ArrayList<Tip>();
				for (Places.Place place : Places.find(keyword, city)) {
					tips.add(new Tip(place.name, place.region()));
				}
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						mListener.onGetInputtips(tips, 0);
					}
				});
			}
		}).start();
	}
}
