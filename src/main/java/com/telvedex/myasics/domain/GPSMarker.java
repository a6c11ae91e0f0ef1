package com.telvedex.myasics.domain;

import android.content.ContentValues;
import android.location.Location;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A waypoint of a recorded run: where the runner was, the distance covered since the previous
 * waypoint and when. A waypoint at (0,0) marks a pause. Lists of waypoints travel between screens
 * and services as ContentValues arrays (marshallList / unmarshallList).
 */
public class GPSMarker {

	private int mNumber;
	private double mLatitude;
	private double mLongitude;
	private float mDistance;
	private long mMarkerTime;

	/**
	 * @param number    order of the waypoint in the run, from 1
	 * @param location  the accepted location fix
	 * @param distance  metres from the previous waypoint
	 * @param markerTime time of the fix in milliseconds
	 */
	public GPSMarker(int number, Location location, float distance, long markerTime) {
		mNumber = number;
		mLatitude = location.getLatitude();
		mLongitude = location.getLongitude();
		mDistance = distance;
		mMarkerTime = markerTime;
	}

	/**
	 * A waypoint with a position only, such as the (0,0) pause marker.
	 */
	public GPSMarker(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public float getDistance() {
		return mDistance;
	}

	public long getMarkerTime() {
		return mMarkerTime;
	}

	/**
	 * Same length and order as the list.
	 */
	public static ContentValues[] marshallList(List<GPSMarker> markers) {
		ContentValues[] vals = new ContentValues[markers.size()];

		for (int i = 0; i < vals.length; i++) {
			vals[i] = marshall(markers.get(i));
		}

		return vals;
	}

	private static ContentValues marshall(GPSMarker marker) {
		ContentValues values = new ContentValues();

		values.put("number", marker.mNumber);
		values.put("latitude", marker.mLatitude);
		values.put("longitude", marker.mLongitude);
		values.put("distance", marker.mDistance);
		values.put("time", marker.mMarkerTime);

		return values;
	}

	/**
	 * Every element must be a ContentValues made by marshallList. The list returned is an
	 * ArrayList.
	 */
	public static List<GPSMarker> unmarshallList(Parcelable[] markers) {
		List<GPSMarker> list = new ArrayList<GPSMarker>();

		for (int i = 0; i < markers.length; i++) {
			list.add(unmarshall((ContentValues) markers[i]));
		}

		return list;
	}

	private static GPSMarker unmarshall(ContentValues values) {
		GPSMarker marker = new GPSMarker(values.getAsDouble("latitude"), values.getAsDouble("longitude"));
		marker.mNumber = values.getAsInteger("number");
		marker.mDistance = values.getAsFloat("distance");
		marker.mMarkerTime = values.getAsLong("time");
		return marker;
	}
}
