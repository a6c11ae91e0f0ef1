package com.telvedex.myasics.location;

import android.location.Location;

/**
 * Interface that allows a class to register with an instance of
 * {@link LocationService}. The interface provides data about the distance
 * travelled till now and various other things related to movement of the client
 */
public interface LocationServiceListener
{
	/**
	 * @param distanceInMeters
	 *            The distance covered so far
	 * @param elapsedTimeInSecs
	 *            The time elapsed since the start of the service
	 * @param latestLocation
	 *            The latest location reported by the LocationManager service
	 * @param currentAccuracy
	 *            The current GPS status.
	 * @param mPace
	 *            The current pace
	 */
	public void onDistanceChange(float distanceInMeters, long elapsedTimeInSecs, Location latestLocation, LocationService.GPS_ACCURACY currentAccuracy,float mPace);

	/**
	 * Gets the provider status code, a LocationProvider constant, together with the GPS accuracy.
	 * It is called when a provider is enabled or disabled and when the GPS status changes.
	 */
	public void onServiceStatusChange(int serviceStatus, LocationService.GPS_ACCURACY currentAccuracy);
}
