/* Stand-in for AMap's search SDK class GeocodeSearch (the SDK only calls AMap's servers, out of reach here): answers
 * from the place list in Places, on a background thread, with the listener (as set when the answer comes) called on
 * the main looper and result code 0. getFromLocationNameAsyn finds the places whose name or address holds the query,
 * in its city when given; getFromLocationAsyn gives the address of the nearest place, and its name as the building
 * when it lies within the query's radius. */
package com.amap.api.services.geocoder;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.Places;

public class GeocodeSearch {

	public static final String AMAP = "autonavi";

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener mListener;

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		mListener = listener;
	}

	public void getFromLocationNameAsyn(final GeocodeQuery query) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<GeocodeAddress> addresses = new ArrayList<GeocodeAddress>();
				for (Places.Place place : Places.find(query.locationName, query.city)) {
					addresses.add(new GeocodeAddress(place.name, place.address(), place.point()));
				}
				final GeocodeResult result = new GeocodeResult(addresses);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mListener != null) {
							mListener.onGeocodeSearched(result, 0);
						}
					}
				});
			}
		}).start();
	}

	public void getFromLocationAsyn(final RegeocodeQuery query) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				double lat = query.point.getLatitude(), lon = query.point.getLongitude();
				Places.Place place = Places.nearest(lat, lon);
				String building = Places.distance(lat, lon, place.lat, place.lon) <= query.radius ? place.name : "";
				final RegeocodeResult result = new RegeocodeResult(new RegeocodeAddress(building, place.address(),
						new StreetNumber(place.street, place.number)));
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mListener != null) {
							mListener.onRegeocodeSearched(result, 0);
						}
					}
				});
			}
		}).start();
	}
}
