package com.telvedex.myasics.location;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.RemoteViews;

import com.obvavik.utils.ApplicoLogger;
import com.telvedex.myasics.R;
import com.telvedex.myasics.activity.phone.HomeActivity;
import com.telvedex.myasics.domain.GPSMarker;
import com.telvedex.myasics.domain.Lap;
import com.telvedex.myasics.utils.Utility;
import com.jakewharton.notificationcompat2.NotificationCompat2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocationService extends Service implements LocationListener, GpsStatus.Listener
{
	// Class specific TAG
	public static final String LOG_TAG = LocationService.class.getSimpleName();

	public enum GPS_ACCURACY
	{
		good,
		fair,
		weak,
		off
	};

	public enum SERVICE_MODE
	{
		starting,
		started,
		stopped,
		paused,
		resuming,
		resumed,
		map,
		leavingMap
	};

	/**
	 * SP name used to save things.
	 */
	private SharedPreferences mPrefs;

	/**
	 * Preference key for the current mode of the map.
	 */
	private static final String PREF_SERVICE_MODE = "PREF_SERVICE_MODE";

	/**
	 * The distance covered so far. Used to check the current distance from
	 * listeners. The distance is reset to -1 after every workout.
	 */
	private float actualDistanceCovered = -1;
	/**
	 * The starting time of the service in seconds. This is -1 while no
	 * workout is running
	 */
	private long startTimeInSecs = -1;
	/**
	 * The total time the GPS was paused.
	 */
	private long totalPausedTimeInMillis = 0;
	/**
	 * The latest location from GPS
	 */
	private Location prevLocation = null;

	/**
	 * The latest location from GPS.
	 * 
	 * To be used for Calculation of Distance from Original.
	 */
	private Location prevTotalLocation = null;

	/** The location for starting the current lap. */
	private Location startLapLocation = null;

	/** The previous location used for the current lap's distance. */
	private Location prevLapLocation = null;

	/**
	 * The time at which GPS was paused. Once the GPS is resumed the elapsed
	 * time between the 2 is subtracted from the main time
	 */
	private long pausedStartTimeInMillis = 0;

	/**
	 * Minimum accuracy required to take a GPS reading.
	 */
	private int MIN_ACCURACY = 100;

	/** Time threshold for GPS provider readings. */
	private static final int GPS_TIME_THRESHOLD = 11000;

	/** Time threshold for network provider readings. */
	private static final int NETWORK_TIME_THRESHOLD = 21000;

	/** Time threshold for passive provider readings. */
	private static final int PASSIVE_TIME_THRESHOLD = 31000;

	/**
	 * The distance between previous reading and latest reading
	 * 
	 */
	private float currentDistance;

	private NotificationManager mgr;

	/**
	 * The Binder instance to facilitate external interaction with the service
	 */
	private final DistanceServiceBinder binder = new DistanceServiceBinder();

	/**
	 * Used to store the intermediate laps
	 */
	private List<Lap> allLaps = new ArrayList<Lap>();

	/**
	 * Used to store all markers containing data for calculation of pace
	 */
	private List<GPSMarker> allMarkers = new ArrayList<GPSMarker>();

	/**
	 * Used to store the current lap stats
	 */
	private Lap currentLap;

	/**
	 * Used to store the last lap time
	 */
	private Long mCurrentLapTime = 0L;

	/**
	 * The current lap's distance
	 */
	private float currentLapDistance;

	/**
	 * Current mode of the service.
	 */
	private SERVICE_MODE currentServiceMode;

	/**
	 * The chronomoter current base value
	 */
	private long chronoBase;

	/**
	 * Current accuracy state
	 */
	private GPS_ACCURACY currentAccuracy = GPS_ACCURACY.weak;

	private float latestSNR = 100f;

	private GPSMarker prevMarker = null;

	private int markerNumber = 0;

	private long accuracyTimer = 0l;

	/**
	 * <code>True</code> if the service is running.
	 */
	private Boolean serviceRunning = false;

	/**
	 * Time of the activity
	 */
	private Long mTime = 0L;

	/**
	 * Original Location
	 */

	private Location mInitialLocation = null;

	/**
	 * Paused - <code>true</code>
	 */
	private Boolean isPaused = false;

	/**
	 * Listeners registered with this Service
	 */
	private final Set<LocationServiceListener> LISTENERS = new HashSet<LocationServiceListener>();

	@Override
	public void onLocationChanged(Location location)
	{

		if (location == null)
			return;

		// Accuracy is reported to listeners even for readings that are rejected just below.
		setAccuracy(location.getAccuracy());

		// A reading coarser than MIN_ACCURACY is dropped, and the limit loosens with time since
		// the first rejected reading: after 10 s it is 150 m, after 17 s 250 m, after 24 s 350 m,
		// after 30 s 600 m. An accepted reading resets it to 100 m.
		if (location.getAccuracy() > MIN_ACCURACY)
		{
			// Starts the timer on the first rejected reading only, so the delay is measured from
			// the start of the run of poor readings.
			if (accuracyTimer == 0l)
			{
				accuracyTimer = System.currentTimeMillis();
			}
			else
			{
				long diff = System.currentTimeMillis() - accuracyTimer;
				if (diff > 10000 && diff <= 17000)
				{
					MIN_ACCURACY = 150;
				}
				else if (diff > 17000 && diff <= 24000)
				{
					MIN_ACCURACY = 250;
				}
				if (diff > 24000 && diff <= 30000)
				{
					MIN_ACCURACY = 350;
				}
				if (diff > 30000)
				{
					MIN_ACCURACY = 600;
				}
			}

			return;
		}

		boolean betterLocation = true;

		// A null currentServiceMode would throw here. onCreate sets it to map before any updates
		// are requested.
		switch (currentServiceMode)
		{
		// In map mode the location is passed to listeners without counting distance or changing
		// prevLocation.
		case map:
			updateListenersWithDistance(location);
			return;
		// The first reading after start() sets the workout clock and zeroes the distance. This
		// reading is not measured against any earlier one.
		case starting:
		{
			startTimeInSecs = (System.currentTimeMillis() / 1000);
			// make the distance covered zero..Also subtract a sec from start
			// time
			startTimeInSecs -= 1;
			actualDistanceCovered = 0;
			mCurrentLapTime = SystemClock.elapsedRealtime();
			currentLapDistance = 0;
			// The first lap is measured from this fix, as its time is (not from a fix of an
			// earlier run).
			prevLapLocation = location;
			setServiceParameters(SERVICE_MODE.started);
			serviceRunning = true;
			break;
		}
		case stopped:
		{
			actualDistanceCovered = -1;
			return;
		}
		case paused:
		{
			serviceRunning = true;
			return;
		}
		// Paused time is added on the first reading after resume, not when resume() is called, so
		// the wait for that reading counts as paused.
		case resuming:
		{
			serviceRunning = true;
			if (pausedStartTimeInMillis > 0)
			{
				// Increment total paused time

				totalPausedTimeInMillis += (System.currentTimeMillis() - pausedStartTimeInMillis);
			}
			// Reset all paused time params
			pausedStartTimeInMillis = 0;
			// The lap goes on from this fix, as the run's distance does.
			prevLapLocation = location;
			setServiceParameters(SERVICE_MODE.resumed);
			break;
		}
		case started:
		case resumed:
		{
			// prevLocation is never null here: starting, resuming and map all set it after an
			// accepted reading. So distanceTo below gets a real fix.
			betterLocation = isBetterLocation(location, prevLocation);
			if (betterLocation)
			{
				currentDistance = location.distanceTo(prevLocation);

				// Markers are numbered from 1 in the order they are accepted. getPace() reads the
				// latest ones.
				markerNumber++;
				GPSMarker marker = new GPSMarker(markerNumber, location, currentDistance, System.currentTimeMillis());
				addMarker(marker);

				actualDistanceCovered += currentDistance;
			}

			// Set the latest previous location.
			if (prevLapLocation == null)
			{
				prevLapLocation = location;
			}

			if (mInitialLocation == null)
			{
				mInitialLocation = location;
			}

			if (betterLocation)
			{
				startLapLocation = location;
				currentLapDistance += (startLapLocation.distanceTo(prevLapLocation));

				prevLapLocation = startLapLocation;
			}
			break;
		}
		default:
			return;
		}

		// For starting and resuming betterLocation stays true, so that reading becomes the new
		// prevLocation and listeners are told about it.
		if (betterLocation)
		{
			accuracyTimer = 0l;
			MIN_ACCURACY = 100;
			prevLocation = location;

			prevTotalLocation = prevLocation;

			updateListenersWithDistance(location);
		}
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		if (provider.equals(LocationManager.GPS_PROVIDER))
		{
			currentAccuracy = GPS_ACCURACY.off;
		}

		// Every provider change is reported, but only the GPS provider changes the accuracy state.
		updateListenersWithServiceAvailability(LocationProvider.TEMPORARILY_UNAVAILABLE, currentAccuracy);
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		if (provider.equals(LocationManager.GPS_PROVIDER))
		{
			currentAccuracy = GPS_ACCURACY.weak;
		}

		updateListenersWithServiceAvailability(LocationProvider.AVAILABLE, currentAccuracy);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		// Ignore network status
		if (!provider.equals(LocationManager.GPS_PROVIDER))
		{
			return;
		}

		if (status == LocationProvider.OUT_OF_SERVICE)
		{
			currentAccuracy = GPS_ACCURACY.off;
		}
		else
		{
			currentAccuracy = GPS_ACCURACY.weak;
		}

		updateListenersWithServiceAvailability(status, currentAccuracy);
	}

	@Override
	public void onCreate()
	{
		ApplicoLogger.d(LOG_TAG, "onCreate ");
		super.onCreate();

		// Saving things in a shared preference
		mPrefs = getSharedPreferences("com.telvedex.myasics", Context.MODE_PRIVATE);
		// Sets map mode before any location updates are requested, so onLocationChanged never
		// switches on a null mode.
		currentServiceMode = SERVICE_MODE.map;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		ApplicoLogger.d(LOG_TAG, "onStartCommand ");
		super.onStartCommand(intent, flags, startId);

		// if we get killed, after returning from here, restart
		return START_STICKY;
	}

	/**
	 * Saves the state of the sercvice.
	 */
	private void crashProtectSaveState()
	{
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putString(PREF_SERVICE_MODE, currentServiceMode.name());
		edit.commit();
	}

	/**
	 * Restores the state of the service.
	 */
	private synchronized void crashProtectRestoreState()
	{
		mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// valueOf throws if the stored text is not a SERVICE_MODE name. The default is map.
		currentServiceMode = SERVICE_MODE.valueOf(mPrefs.getString(PREF_SERVICE_MODE, SERVICE_MODE.map.name()));
	}

	@Override
	public void onRebind(Intent intent)
	{
		ApplicoLogger.d(LOG_TAG, "onRebind ");
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		ApplicoLogger.d(LOG_TAG, "onUnbind ");
		super.onUnbind(intent);
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

	@Override
	public void onDestroy()
	{
		ApplicoLogger.d(LOG_TAG, "onDestroy ");
		stop();
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		ApplicoLogger.d(LOG_TAG, "onLowMemory ");
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		ApplicoLogger.d(LOG_TAG, "onTrimMemory " + String.valueOf(level));
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		ApplicoLogger.d(LOG_TAG, "onTaskRemoved ");
		super.onTaskRemoved(rootIntent);
		LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locMgr.removeUpdates(this);

		if (mgr != null)
		{
			mgr.cancel(R.drawable.ic_stat_run);
		}

		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent)
	{

		return binder;
	}

	public class DistanceServiceBinder extends Binder
	{
		public LocationService getService()
		{
			return LocationService.this;
		}
	}

	/**
	 * @param to
	 *            The listener to register with this service
	 */
	public void addListener(LocationServiceListener to)
	{
		LISTENERS.add(to);
		// A new listener is only told the current distance when distance exists. The call passes
		// null, so nothing is sent yet.
		if (actualDistanceCovered > 0)
			updateListenersWithDistance(null);
	}

	/**
	 * @param from
	 *            The listener to unregister from this service
	 */
	public void removeListener(LocationServiceListener from)
	{
		LISTENERS.remove(from);
	}

	public void map()
	{
		setServiceParameters(SERVICE_MODE.map);
	}

	public void start()
	{
		setServiceParameters(SERVICE_MODE.starting);
	}

	public void stop()
	{
		setServiceParameters(SERVICE_MODE.stopped);
	}

	public void pause()
	{
		setServiceParameters(SERVICE_MODE.paused);
	}

	public void resume()
	{
		setServiceParameters(SERVICE_MODE.resuming);
	}

	public void leavingMap()
	{
		setServiceParameters(SERVICE_MODE.leavingMap);
	}

	public float getCurrentDistance()
	{
		return actualDistanceCovered;
	}

	/**
	 * Changes the mode and then saves it. Branches that return early, such as a repeated pause or
	 * resume when not paused, keep the old mode and save nothing.
	 */
	private void setServiceParameters(SERVICE_MODE serviceMode)
	{
		switch (serviceMode)
		{
		// Clears all data for a new workout before listening starts. The distance stays -1 until
		// the first reading in onLocationChanged sets it to 0.
		case starting:
		{
			this.prevLocation = null;
			this.prevTotalLocation = null;
			this.startLapLocation = null;
			this.actualDistanceCovered = -1f;
			this.totalPausedTimeInMillis = 0;
			this.pausedStartTimeInMillis = 0;
			this.currentDistance = 0;

			startListeningToLocationEvents();
			goForeground();
			serviceRunning = true;
			allLaps = new ArrayList<Lap>();
			allMarkers = new ArrayList<GPSMarker>();
			mInitialLocation = null;
			break;
		}
		case map:
		{
			this.prevLocation = null;
			this.prevTotalLocation = null;
			this.actualDistanceCovered = -1f;
			this.totalPausedTimeInMillis = 0;
			this.pausedStartTimeInMillis = 0;

			startListeningToLocationEvents();
			break;
		}
		case stopped:
		{
			final LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locMgr.removeUpdates(this);

			if (mgr != null)
			{
				mgr.cancel(R.drawable.ic_stat_run);
			}

			this.prevLocation = null;
			this.prevTotalLocation = null;
			this.mTime = 0L;
			startTimeInSecs = -1;
			this.totalPausedTimeInMillis = 0;
			break;
		}
		case paused:
		{
			serviceRunning = true;
			// Calling pause twice must not reset pausedStartTimeInMillis, or the first stretch of
			// paused time would be lost.
			if (SERVICE_MODE.paused.equals(currentServiceMode))
			{
				// Already handled no need to do twice
				return;
			}
			// Now Actually stop the GPS
			final LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locMgr.removeUpdates(this);

			// The pause time is only recorded when a workout is running. Pausing from any other
			// mode adds no paused time when resumed.
			if (SERVICE_MODE.started.equals(currentServiceMode) || SERVICE_MODE.resumed.equals(currentServiceMode))
			{
				// Record the start time, just in case of a crash,
				// should be the
				// first time this is called.
				pausedStartTimeInMillis = System.currentTimeMillis();
			}

			// mgr is set in goForeground() and crashProtectRestoreState(). Pausing before either
			// has run would throw a NullPointerException.
			mgr.notify(R.drawable.ic_stat_run,
					getNotif(R.drawable.ic_stat_run, getString(R.string.app_name), "Paused", false).setPriority(Notification.PRIORITY_HIGH).build());
			// Clearing prevLocation stops the first reading after resume from adding the distance
			// moved while paused.
			this.prevLocation = null;
			break;
		}
		case resuming:
		{
			serviceRunning = true;
			// Resuming only has an effect when paused. From any other mode it returns without
			// changing the mode.
			if (SERVICE_MODE.paused.equals(currentServiceMode))
			{
				// continue listening to location events as in case of starting
				startListeningToLocationEvents();

				// Sets the chronometer base so that it shows getTime() as already passed.
				setChronoBase(SystemClock.elapsedRealtime() - getTime());
				// The lap's clock leaves the pause out too.
				if (pausedStartTimeInMillis > 0)
				{
					mCurrentLapTime += System.currentTimeMillis() - pausedStartTimeInMillis;
				}

				mgr.notify(R.drawable.ic_stat_run,
						getNotif(R.drawable.ic_stat_run, getString(R.string.app_name), "Running", true).setPriority(Notification.PRIORITY_HIGH).build());
			}
			else
			{
				return;
			}
		}
		}

		// Update service mode to new mode
		this.currentServiceMode = serviceMode;

		// Save state
		crashProtectSaveState();
	}

	/**
	 * @return The SERVICE_MODE of the service
	 */
	public SERVICE_MODE getServiceMode()
	{
		return currentServiceMode;
	}

	private void startListeningToLocationEvents()
	{
		// Updates come at most every 10 s or 5 m, whichever the provider applies. This is below
		// GPS_TIME_THRESHOLD.
		final Integer gpsFreqInMillis = 10000;
		final Integer gpsFreqInDistance = 5; // in meters

		final LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		try
		{
			// Register to listen to various location state changes
			if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsFreqInMillis, gpsFreqInDistance, this);
			}
			if (locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			{
				locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, gpsFreqInMillis, gpsFreqInDistance, this);
			}
			// The GPS status listener is added even when neither provider is enabled.
			locMgr.addGpsStatusListener(this);

		}
		catch (final IllegalArgumentException e)
		{
			ApplicoLogger.e(LOG_TAG, e.getLocalizedMessage());
			// no track services available at all
		}
		catch (final SecurityException e)
		{
			ApplicoLogger.e(LOG_TAG, e.getLocalizedMessage());
			// not authorized to receive location updates
		}
		catch (RuntimeException e)
		{
			ApplicoLogger.e(LOG_TAG, e.getLocalizedMessage());
		}
	}

	private boolean isSameProvider(String provider1, String provider2)
	{
		if (provider1 == null)
		{
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * Determines whether one Location reading is better than the current
	 * Location fix
	 * 
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new
	 *            one
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation)
	{
		if (currentBestLocation == null)
		{
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());

		// Check if the old and new location are from the same provider
		isSameProvider(location.getProvider(), currentBestLocation.getProvider());

		/*
		 * Determine location quality using a combination of timeliness and
		 * accuracy
		 */
		if (timeDelta <= GPS_TIME_THRESHOLD)
		{
			// When a GPS fix follows a network fix within the threshold, the last step's distance
			// is taken off, since it came from the network fix.
			if (location.getProvider().equals(LocationManager.GPS_PROVIDER))
			{
				if (currentBestLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER))
				{
					actualDistanceCovered -= currentDistance; // Decrement
																// distance
				}

				// GPS received - Better Location use it
				return true;
			}

			// Network Better Fix
			return false;
		}
		if (timeDelta > GPS_TIME_THRESHOLD && timeDelta <= PASSIVE_TIME_THRESHOLD)
		{
			// Readings 11 to 31 s apart are taken from the GPS or the network provider.
			if (location.getProvider().equals(LocationManager.GPS_PROVIDER) || location.getProvider().equals(LocationManager.NETWORK_PROVIDER))
				return true;
		}
		else if (timeDelta > PASSIVE_TIME_THRESHOLD)
		{
			return true;
		}

		return false;
	}

	private void updateListenersWithDistance(Location location)
	{
		if (location != null)
		{
			for (LocationServiceListener listener : LISTENERS)
			{
				// This will ignore paused time.
				listener.onDistanceChange(actualDistanceCovered, getTimeElapsed(), location, currentAccuracy, getPace());
			}
		}

	}

	private void updateListenersWithServiceAvailability(int serviceAvailability, GPS_ACCURACY gpsAccuracy)
	{
		for (LocationServiceListener listener : LISTENERS)
		{
			listener.onServiceStatusChange(serviceAvailability, gpsAccuracy);
		}
	}

	public Lap addLap()
	{

		Lap lap = null;
		// A lap is recorded only when there is distance. The first lap needs total distance above
		// 0, and later laps need total distance above the current lap distance.
		if ((allLaps.size() == 0 && getCurrentDistance() > 0) || getCurrentDistance() > currentLapDistance)
		{
			final Long thisLapTime = SystemClock.elapsedRealtime() - mCurrentLapTime;

			mCurrentLapTime = SystemClock.elapsedRealtime();
			final float mDistance = currentLapDistance / 1000;
			float displayedDistance = Utility.toTwoDecimalPlaces(currentLapDistance / 1000);
			// Lap time is in minutes, so pace is minutes per kilometre. Example: 300000 ms over
			// 1000 m gives 5.0 / 1.0 = 5 min/km.
			float mTime = thisLapTime / 1000f / 60f;

			// Laps under 10 m are not recorded. currentLapDistance and the lap clock are not
			// cleared, but mCurrentLapTime has already moved on.
			if (mDistance < .01)
			{
				return lap;
			}

			float mPace = mTime / mDistance;
			float displayedPace = mTime / displayedDistance;

			currentLapDistance = 0.0f;

			currentLap = new Lap(allLaps.size() + 1, thisLapTime, mPace, mDistance, displayedPace);

			allLaps.add(currentLap);
			lap = currentLap;
			return lap;
		}

		return lap;

	}

	/**
	 * Method that returns the distance from start.
	 * 
	 * @return
	 */
	public float getDistanceFromStart()
	{
		if (mInitialLocation == null)
			return 0.0f;

		if (prevTotalLocation == null)
			return 0.0f;

		return mInitialLocation.distanceTo(prevTotalLocation);
	}

	public long getTimeElapsed()
	{
		if (startTimeInSecs <= 0)
			return 0;

		// timine manupulation to ignore paused time
		long diff = (System.currentTimeMillis() - totalPausedTimeInMillis) / 1000 - startTimeInSecs;

		return diff;
	}

	public void setAccuracy(float e)
	{
		// An accuracy of exactly 30 matches neither test, so it counts as weak.
		if (e < 30)
		{
			currentAccuracy = GPS_ACCURACY.good;
		}
		else if (e > 30 && e < 200)
		{
			currentAccuracy = GPS_ACCURACY.fair;
		}
		else
			currentAccuracy = GPS_ACCURACY.weak;
	}

	@Override
	public void onGpsStatusChanged(int event)
	{

		GpsStatus gpsStatus = null;
		switch (event)
		{
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			final LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			gpsStatus = locMgr.getGpsStatus(null);
			Iterable<GpsSatellite> sats = gpsStatus.getSatellites();

			// Below is to check for signal strength
			float maxSnr = -1f;
			int counter = 0;
			for (GpsSatellite satellite : sats)
			{
				counter++;
				// This keeps the smallest SNR, not the largest, and then divides it by the
				// satellite count and by 10.
				if (maxSnr == -1 || maxSnr > satellite.getSnr())
					maxSnr = satellite.getSnr();
			}

			if (counter > 0)
				setLatestSNR((maxSnr / counter) / 10);
			break;
		default:
			break;
		}
	}

	public float getPace()
	{
		int snrAverageInMarkers = 0;
		float avgDistance = 0;
		Long avgTime = 0l;
		float latestPace = 0f;
		Long prevtime = 0l;

		// Pace needs at least 5 markers. Below that it returns 0.
		if (allMarkers.size() < 5)
			return latestPace;

		// A higher latestSNR averages over more markers: 10, 20 or 30, limited to the number of
		// markers there are.
		if (latestSNR < 0.5)
			snrAverageInMarkers = 10;
		else if (latestSNR >= 0.5 && latestSNR < 0.7)
			snrAverageInMarkers = 20;
		else if (latestSNR >= 0.7)
			snrAverageInMarkers = 30;

		if (snrAverageInMarkers > allMarkers.size())
			snrAverageInMarkers = allMarkers.size();

		try
		{
			// The +1 makes the window one marker shorter than snrAverageInMarkers. Pause markers
			// at (0,0) are skipped.
			List<GPSMarker> latestMarkers = allMarkers.subList(allMarkers.size() - snrAverageInMarkers + 1, allMarkers.size());
			for (GPSMarker mark : latestMarkers)
			{
				// A window's first marker, and the first after a pause, only starts the clock: the
				// distance up to it was covered before the time that is counted.
				if (mark.getLatitude() != 0 && mark.getLongitude() != 0)
				{
					if (prevtime == 0)
					{
						prevtime = mark.getMarkerTime();
					}
					else
					{
						avgDistance += mark.getDistance();
						avgTime += (mark.getMarkerTime() - prevtime);
						prevtime = mark.getMarkerTime();
					}
				}
				else
				{
					// The time across a pause was not run.
					prevtime = 0l;
				}
			}

			float mTime = avgTime / 1000f / 60f;

			// With no distance this gives Infinity or NaN. No exception is thrown.
			latestPace = mTime / (avgDistance / 1000);
		}
		catch (Exception e)
		{
		}

		return latestPace;
	}

	public void setLatestSNR(float latestSNR)
	{
		this.latestSNR = latestSNR;
	}

	public void addMarker(GPSMarker marker)
	{
		prevMarker = marker;
		allMarkers.add(marker);
	}

	public void addPauseToMarker()
	{
		// A (0,0) marker records a pause. getPace() skips these markers.
		allMarkers.add(new GPSMarker(0.0, 0.0));
	}

	/**
	 * @return the allMarkers
	 */
	public List<GPSMarker> getMarkers()
	{
		return allMarkers;
	}

	/**
	 * @return the allLaps
	 */
	public List<Lap> getLaps()
	{
		return allLaps;
	}

	/**
	 * @return the Chromoter base value
	 */
	public long getChronoBase()
	{
		return chronoBase;
	}

	/**
	 * @param base
	 *            the Chromoter base value to set
	 */
	public void setChronoBase(long base)
	{
		chronoBase = base;
	}

	private void goForeground()
	{
		// Set chrono base
		setChronoBase(SystemClock.elapsedRealtime() - getTime());

		mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		mgr.notify(R.drawable.ic_stat_run,
				getNotif(R.drawable.ic_stat_run, getString(R.string.app_name), "Running", true).setPriority(Notification.PRIORITY_HIGH).build());

	}

	private NotificationCompat2.Builder getNotif(int id, CharSequence title, CharSequence text, Boolean isStart)
	{

		NotificationCompat2.Builder mBuilder = Utility.hasHoneycomb() ? new NotificationCompat2.Builder(this).setSmallIcon(id).setTicker(title).setContentTitle(title).setContentText(text)
				.setContent(getRemoteView(isStart, title, text)).setOngoing(true).setContentIntent(getPendingIntent())

		: new NotificationCompat2.Builder(this).setSmallIcon(id).setTicker(title).setContentTitle(title).setContentText(text).setOngoing(true)
				.setContentIntent(getPendingIntent());

		return mBuilder;
	}

	private RemoteViews getRemoteView(Boolean isStart, CharSequence title, CharSequence text)
	{
		RemoteViews mRemoteView = new RemoteViews(getPackageName(), R.layout.notification_running);
		// Using RemoteViews to bind custom layouts into Notification

		mRemoteView.setChronometer(R.id.notif_chrono, getChronoBase(), getString(R.string.chronometer_initial_format), isStart);
		mRemoteView.setTextViewText(R.id.notif_top_text, title);
		mRemoteView.setTextViewText(R.id.notif_bottom_text, text);

		return mRemoteView;
	}

	private PendingIntent getPendingIntent()
	{
		Intent notificationIntent = new Intent(this, HomeActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Request code 0 and no flags, so each call returns the same PendingIntent for
		// HomeActivity.
		return PendingIntent.getActivity(this, 0, notificationIntent, 0);
	}

	/**
	 * @return <code>True</code> if the service is running.
	 */
	public Boolean getServiceRunning()
	{
		return serviceRunning;
	}

	/**
	 * @return get the original Location on the start
	 */
	public Location getOriginalLocation()
	{

		return mInitialLocation;
	}

	/**
	 * @return Current time
	 */
	public Long getTime()
	{
		return mTime;
	}

	/**
	 * @param mTime
	 *            the mTime to set
	 */
	public void setTime(Long mTime)
	{
		this.mTime = mTime;
	}

	/**
	 * @return the isPaused
	 */
	public Boolean getIsPaused()
	{
		return isPaused;
	}

	/**
	 * @param isPaused
	 *            the isPaused to set
	 */
	public void setPaused(Boolean isPaused)
	{
		this.isPaused = isPaused;
	}
}
