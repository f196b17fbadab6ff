/* Stand-in for AMap's location SDK class AMapLocationClient (the SDK needs a device and AMap's servers):
 * startLocation reports, on the main looper, the device's most recent last known fix from android.location's
 * LocationManager (any provider), with the province, city, address and name of the nearest place in the search
 * stand-ins' list (Places); then again every option interval. With no fix it reports an AMapLocation with error code
 * 13. stopLocation and onDestroy stop the reports. */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.Places;

public class AMapLocationClient {

	private final Context mContext;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private AMapLocationListener mListener;
	private AMapLocationClientOption mOption = new AMapLocationClientOption();

	private final Runnable mReport = new Runnable() {
		@Override
		public void run() {
			mMainHandler.postDelayed(this, mOption.interval);
			if (mListener != null) {
				mListener.onLocationChanged(locate());
			}
		}
	};

	public AMapLocationClient(Context context) {
		mContext = context.getApplicationContext();
	}

	public void setLocationListener(AMapLocationListener listener) {
		mListener = listener;
	}

	public void unRegisterLocationListener(AMapLocationListener listener) {
		if (mListener == listener) {
			mListener = null;
		}
	}

	public void setLocationOption(AMapLocationClientOption option) {
		mOption = option;
	}

	public void startLocation() {
		mMainHandler.removeCallbacks(mReport);
		mMainHandler.post(mReport);
	}

	public void stopLocation() {
		mMainHandler.removeCallbacks(mReport);
	}

	public void onDestroy() {
		stopLocation();
		mListener = null;
	}

	private AMapLocation locate() {
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location fix = null;
		for (String provider : manager.getAllProviders()) {
			Location last = manager.getLastKnownLocation(provider);
			if (last != null && (fix == null || last.getTime() > fix.getTime())) {
				fix = last;
			}
		}
		if (fix == null) {
			AMapLocation failure = new AMapLocation(LocationManager.GPS_PROVIDER);
			failure.errorCode = AMapLocation.ERROR_CODE_FAILURE_LOCATION;
			return failure;
		}
		AMapLocation location = new AMapLocation(fix);
		Places.Place place = Places.nearest(fix.getLatitude(), fix.getLongitude());
		location.province = place.province;
		location.city = place.city;
		location.address = place.address();
		location.poiName = place.name;
		return location;
	}
}
