/* Stand-in for AMap's search SDK class RouteSearch (the SDK only calls AMap's servers, out of reach here): works a
 * route out from its two points on a background thread and calls the listener (as set when the answer comes) on
 * the main looper with result code 0. The route is one path of one step whose line joins the two points; its
 * length is the straight-line distance times a detour factor, its duration that length at the mode's speed (walk
 * 1.2 m/s, drive 10 m/s, bus 6 m/s). A bus route takes one line from a stop named after the place nearest the start
 * to one named after the place nearest the target, passing a stop every 800 m. Drive and bus results carry the taxi
 * fare for the drive length: 11 yuan for the first 3 km, then 2.5 yuan a km. */
package com.amap.api.services.route;

import java.util.Arrays;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.busline.BusStationItem;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.Places;

public class RouteSearch {

	public static final int BusDefault = 0;
	public static final int DrivingDefault = 0;
	public static final int WalkDefault = 0;

	public interface OnRouteSearchListener {
		void onBusRouteSearched(BusRouteResult result, int rCode);

		void onDriveRouteSearched(DriveRouteResult result, int rCode);

		void onWalkRouteSearched(WalkRouteResult result, int rCode);
	}

	public static class FromAndTo {

		final LatLonPoint from;
		final LatLonPoint to;

		public FromAndTo(LatLonPoint from, LatLonPoint to) {
			this.from = from;
			this.to = to;
		}
	}

	public static class BusRouteQuery {

		final FromAndTo fromAndTo;

		public BusRouteQuery(FromAndTo fromAndTo, int mode, String city, int nightFlag) {
			this.fromAndTo = fromAndTo;
		}
	}

	public static class DriveRouteQuery {

		final FromAndTo fromAndTo;

		public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints,
				List<List<LatLonPoint>> avoidPolygons, String avoidRoad) {
			this.fromAndTo = fromAndTo;
		}
	}

	public static class WalkRouteQuery {

		final FromAndTo fromAndTo;

		public WalkRouteQuery(FromAndTo fromAndTo, int mode) {
			this.fromAndTo = fromAndTo;
		}
	}

	// road length over straight-line distance, and speeds in m/s
	private static final float WALK_DETOUR = 1.2f, DRIVE_DETOUR = 1.4f, BUS_DETOUR = 1.3f;
	private static final float WALK_SPEED = 1.2f, DRIVE_SPEED = 10f, BUS_SPEED = 6f;
	private static final float STOP_SPACING = 800; // m

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private OnRouteSearchListener mListener;

	public RouteSearch(Context context) {
	}

	public void setRouteSearchListener(OnRouteSearchListener listener) {
		mListener = listener;
	}

	public void calculateWalkRouteAsyn(final WalkRouteQuery query) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				FromAndTo fromAndTo = query.fromAndTo;
				float distance = straight(fromAndTo) * WALK_DETOUR;
				WalkPath path = new WalkPath(distance, (long) (distance / WALK_SPEED), new WalkStep(line(fromAndTo)));
				final WalkRouteResult result = new WalkRouteResult(fromAndTo, path);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mListener != null) {
							mListener.onWalkRouteSearched(result, 0);
						}
					}
				});
			}
		}).start();
	}

	public void calculateDriveRouteAsyn(final DriveRouteQuery query) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				FromAndTo fromAndTo = query.fromAndTo;
				float distance = straight(fromAndTo) * DRIVE_DETOUR;
				DrivePath path = new DrivePath(distance, (long) (distance / DRIVE_SPEED), new DriveStep(line(fromAndTo)));
				final DriveRouteResult result = new DriveRouteResult(fromAndTo, path, taxiCost(distance));
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mListener != null) {
							mListener.onDriveRouteSearched(result, 0);
						}
					}
				});
			}
		}).start();
	}

	public void calculateBusRouteAsyn(final BusRouteQuery query) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				FromAndTo fromAndTo = query.fromAndTo;
				float distance = straight(fromAndTo) * BUS_DETOUR;
				String departure = stop(fromAndTo.from);
				String arrival = stop(fromAndTo.to);
				String name = (Math.floorMod((departure + arrival).hashCode(), 300) + 1) + "路(" + departure + "--" + arrival + ")";
				RouteBusLineItem busLine = new RouteBusLineItem(name, new BusStationItem(departure),
						new BusStationItem(arrival), Math.max(0, Math.round(distance / STOP_SPACING) - 1),
						line(fromAndTo));
				BusPath path = new BusPath(distance, (long) (distance / BUS_SPEED), 0, new BusStep(busLine));
				final BusRouteResult result = new BusRouteResult(fromAndTo, path, taxiCost(straight(fromAndTo) * DRIVE_DETOUR));
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mListener != null) {
							mListener.onBusRouteSearched(result, 0);
						}
					}
				});
			}
		}).start();
	}

	private static float straight(FromAndTo fromAndTo) {
		return Places.distance(fromAndTo.from.getLatitude(), fromAndTo.from.getLongitude(),
				fromAndTo.to.getLatitude(), fromAndTo.to.getLongitude());
	}

	private static List<LatLonPoint> line(FromAndTo fromAndTo) {
		return Arrays.asList(fromAndTo.from, fromAndTo.to);
	}

	/** The stop at a point, named after the nearest place. */
	private static String stop(LatLonPoint point) {
		String name = Places.nearest(point.getLatitude(), point.getLongitude()).name;
		return name.endsWith("站") ? name : name + "站";
	}

	private static float taxiCost(float driveDistance) {
		return 11 + 2.5f * Math.max(0, driveDistance / 1000 - 3);
	}
}
