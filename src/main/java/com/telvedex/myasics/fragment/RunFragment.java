/*
 * Runs the live run-tracking screen. It binds to a background location service and shows a map
 * while idle, then either a stopwatch with pace and distance or a compass while a run is going,
 * and it hands a finished run to a detail screen. onStart starts the service if it is not already
 * running and binds to it; the connection callback then either puts the service into map mode or
 * rebuilds the buttons from the service's current mode. The service reports position and signal
 * quality through onDistanceChange and onServiceStatusChange, and each report is saved to shared
 * preferences so the readouts can be restored when the page becomes visible again. Start, pause,
 * resume, lap and finish clicks drive the service; finishing goes through a dialog whose answer
 * arrives in onDialogButtonClicked, which stops the service and opens the detail screen.
 * Accelerometer and magnetometer readings are smoothed and turned into a compass heading that
 * points back to the run's starting location.
 */
package com.telvedex.myasics.fragment;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.Chronometer.OnChronometerTickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.obvavik.utils.ApplicoLogger;
import com.telvedex.data.objects.LapsProfile;
import com.telvedex.data.objects.PlanMessageProfile;
import com.telvedex.data.objects.PlanProfile;
import com.telvedex.data.objects.RunProfile;
import com.telvedex.myasics.R;
import com.telvedex.myasics.activity.phone.HomeActivity;
import com.telvedex.myasics.activity.phone.RunDetailActivity;
import com.telvedex.myasics.activity.phone.RunDetailActivity.RunViewType;
import com.telvedex.myasics.activity.phone.SettingsActivity;
import com.telvedex.myasics.domain.GPSMarker;
import com.telvedex.myasics.domain.Lap;
import com.telvedex.myasics.helper.PlanHelper;
import com.telvedex.myasics.helper.RunAsicsHelper;
import com.telvedex.myasics.location.LocationService;
import com.telvedex.myasics.location.LocationService.DistanceServiceBinder;
import com.telvedex.myasics.location.LocationService.GPS_ACCURACY;
import com.telvedex.myasics.location.LocationService.SERVICE_MODE;
import com.telvedex.myasics.location.LocationServiceListener;
import com.telvedex.myasics.utils.DefaultResultReceiver;
import com.telvedex.myasics.utils.DefaultResultReceiver.Callbacks;
import com.telvedex.myasics.utils.Utility;
import com.telvedex.myasics.utils.Utility.DIALOG_TYPE;
import com.telvedex.myasics.view.Circle;
import com.telvedex.myasics.view.Compass;
import com.telvedex.myasics.view.VerticalTextView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One instance listens to all of its sources: button clicks, the location service, chronometer
 * ticks, result-receiver results, sensors and animations. Each callback therefore first works out
 * which source fired, by comparing the view, dialog type or animation object.
 */
public class RunFragment extends BaseFragment implements OnClickListener, LocationServiceListener, OnChronometerTickListener,
		Callbacks, SensorEventListener, AnimationListener {

	public static final String LOG_TAG = RunFragment.class.getSimpleName();

	/**
	 * Static typefaces that every onCreateView reloads from the app's assets before any text view
	 * uses them.
	 */
	private static Typeface condensedItalic, condensed, stdBold;

	// Map variables
	private MapView mMapView;
	private long time = 0;
	private int count = 0;
	/**
	 * Read from the "fromMap" argument in onCreateView; false when there are no arguments.
	 */
	private Boolean fromMap = false;
	private GoogleMap mMap;
	private TextView mMapGPSStatus;
	private LocationService locationService = null;
	/**
	 * mMapStatus holds the Play services availability code found in onCreateView, and the map
	 * layout is shown only when it equals SUCCESS. mAccuracy codes 0 to 3 mean good, fair, weak
	 * and off; the default 4 matches no colour branch, so the status circle keeps its layout
	 * colour.
	 */
	private int mMapStatus, mAccuracy = 4;
	private VerticalTextView mMapStartButton;
	/**
	 * Last pace reported by the service, passed on to setDistanceChange.
	 */
	private float mPace = 0;
	/**
	 * Set by the Start click so that the first distance callback after a start does not overwrite
	 * the freshly zeroed readouts; onDistanceChange clears it after every call.
	 */
	private Boolean firstStart = false;

	/**
	 * Packs the launch arguments. The service mode is stored by enum name and left out when null;
	 * onCreateView then leaves the run buttons at their layout defaults. The accuracy uses the
	 * same 0 to 3 codes as mAccuracy.
	 */
	public static RunFragment newInstance(Boolean fromMap, int accuracy, SERVICE_MODE serviceMode) {
		RunFragment fragment = new RunFragment();
		Bundle args = new Bundle();
		args.putBoolean("fromMap", fromMap);
		args.putInt("accuracy", accuracy);
		if (serviceMode != null) {
			args.putString("servicemode", serviceMode.name());
		}
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Builds the result receiver on a handler bound to the main looper, so onReceiveResult runs on
	 * the UI thread and can show toasts.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAnalyticsTag = LOG_TAG;
		setHasOptionsMenu(true);
		resultReceiver = new DefaultResultReceiver(new Handler(getSherlockActivity().getMainLooper()));
		resultReceiver.setReceiver(this);
	}

	private ViewStub playServicesUnavailableStub;
	private View playServicesUnavailableStubTree;

	/**
	 * Inflates the run layout, looks up every view, applies fonts and listeners, and sets the
	 * initial button and GPS state from the arguments. It also forwards onCreate to the MapView
	 * and sets up the map when Play services can supply one.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		condensedItalic = Typeface.createFromAsset(getSherlockActivity().getAssets(),
				String.valueOf(getString(R.string.fonts_condensedItalic)));
		condensed = Typeface.createFromAsset(getSherlockActivity().getAssets(),
				String.valueOf(getString(R.string.fonts_condensedHelvetica)));
		stdBold = Typeface.createFromAsset(getSherlockActivity().getAssets(),
				String.valueOf(getString(R.string.fonts_condensedstdBold)));
		rootView = inflater.inflate(R.layout.fragment_run, null);
		mPrefs = getSherlockActivity().getSharedPreferences("com.telvedex.myasics", Context.MODE_PRIVATE);

		mMapLayout = (RelativeLayout) rootView.findViewById(R.id.mapLayout);

		// Two separate Animation objects are loaded, so onAnimationStart and onAnimationEnd can
		// tell them apart by identity even though one listener serves both.
		mSlideUpAnim = AnimationUtils.loadAnimation(getSherlockActivity(), R.anim.anim_slide_up_from_bottom);
		mSlideDownAnim = AnimationUtils.loadAnimation(getSherlockActivity(), R.anim.anim_slide_up_from_bottom);
		mSlideUpAnim.setAnimationListener(this);
		mSlideDownAnim.setAnimationListener(this);

		mMapView = (MapView) rootView.findViewById(R.id.main_map);
		mMapLayout.requestTransparentRegion(mMapView);
		// A MapView needs its host's lifecycle calls forwarded; onResume, onPause, onDestroy,
		// onLowMemory and onSaveInstanceState below forward the rest.
		mMapView.onCreate(savedInstanceState);
		mMapGPSStatus = (TextView) rootView.findViewById(R.id.myloc_signal_text);
		mMapStartButton = (VerticalTextView) rootView.findViewById(R.id.myloc_start_button);
		mMapGPSStatus.setText(getString(R.string.map_gps_weak));

		mMapGPSStatus.setTypeface(condensed);
		mMapStartButton.setOnClickListener(this);

		// Camera updates need the maps library initialized first. A failure here is only logged;
		// the availability check on the next line decides whether the map layout is ever shown.
		try {
			MapsInitializer.initialize(getSherlockActivity().getApplicationContext());
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		}
		mMapStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getSherlockActivity());
		setUpMapIfNeeded();

		// Any unit value that contains "k" counts as kilometres, and a missing value defaults to
		// "km". For example "mi" selects miles, which switches the labels here and the conversion
		// in setDistanceChange.
		distanceType = mPrefs.getString("PREFS_DISTANCE_UNITS", "km");
		if (!distanceType.contains("k")) {
			isDistKM = false;
		} else {
			isDistKM = true;
		}

		// With no arguments bundle, getArguments() is null and the call throws, which is caught so
		// fromMap falls back to false.
		try {
			fromMap = getArguments().getBoolean("fromMap", false);
		} catch (Exception e) {
			fromMap = false;
		}
		mPaceLayout = (RelativeLayout) rootView.findViewById(R.id.pace_layout);
		mChronoLayout = (RelativeLayout) rootView.findViewById(R.id.chrono_layout);
		mCompassLayout = (RelativeLayout) rootView.findViewById(R.id.compass_layout);
		mRunDescText = (TextView) rootView.findViewById(R.id.run_desc_text);
		mRunDescText.setTypeface(condensed);
		mBaseCompass = (Compass) rootView.findViewById(R.id.compass_needle_silver);
		mStartButton = (VerticalTextView) rootView.findViewById(R.id.run_start_button);
		mPauseButton = (VerticalTextView) rootView.findViewById(R.id.run_pause_button);
		mFinishButton = (VerticalTextView) rootView.findViewById(R.id.run_finish_button);
		mResumeButton = (VerticalTextView) rootView.findViewById(R.id.run_resume_button);
		mChronometer = (Chronometer) rootView.findViewById(R.id.chrono);
		mDistanceLeftText = (TextView) rootView.findViewById(R.id.run_distance_left_text);
		mDistanceRightText = (TextView) rootView.findViewById(R.id.run_distance_right_text);
		mPaceLeftText = (TextView) rootView.findViewById(R.id.run_pace_left_text);
		mPaceRightText = (TextView) rootView.findViewById(R.id.run_pace_right_text);
		mLapButton = (TextView) rootView.findViewById(R.id.run_lap_button);

		mLapButtonLayout = (RelativeLayout) rootView.findViewById(R.id.run_inner_lap_layout);
		mLapButtonLayout.setOnClickListener(this);

		mLapButton.setTypeface(stdBold);

		mLapLayout = (LinearLayout) rootView.findViewById(R.id.run_lap_layout);
		mPaceType = (TextView) rootView.findViewById(R.id.run_minkm_text);
		mDistanceType = (TextView) rootView.findViewById(R.id.run_km_text);
		mGPSStatusCircle = (Circle) rootView.findViewById(R.id.run_gps_status);

		String mServiceMode = null;
		try {
			mServiceMode = getArguments().getString("servicemode");
		} catch (NullPointerException e) {
			mServiceMode = null;
		}

		// A "paused" mode shows Resume, "stopped" shows Start, and any other non-null name is
		// treated as a run in progress, with Pause shown and laps enabled.
		if (mServiceMode != null) {
			if (mServiceMode.equals(SERVICE_MODE.paused.name())) {
				mResumeButton.setVisibility(View.VISIBLE);
				mPauseButton.setVisibility(View.INVISIBLE);
				mStartButton.setVisibility(View.INVISIBLE);
				mFinishButton.setEnabled(true);
				mLapButton.setEnabled(false);
				mLapButtonLayout.setEnabled(false);
			} else if (mServiceMode.equals(SERVICE_MODE.stopped.name())) {
				mResumeButton.setVisibility(View.INVISIBLE);
				mPauseButton.setVisibility(View.INVISIBLE);
				mStartButton.setVisibility(View.VISIBLE);
				mFinishButton.setEnabled(false);
				mLapButtonLayout.setEnabled(false);
			} else {
				mStartButton.setVisibility(View.INVISIBLE);
				mFinishButton.setEnabled(true);
				mPauseButton.setVisibility(View.VISIBLE);
				mLapButton.setEnabled(true);
				mLapButtonLayout.setEnabled(true);
			}
		}

		// A bundle without "accuracy" gives 0 and so a green circle, whereas no bundle at all
		// throws here and leaves mAccuracy at 4 with no colour change.
		try {
			mAccuracy = getArguments().getInt("accuracy");
		} catch (NullPointerException e) {
			// do nothing
		}

		if (mAccuracy == 0) {
			mGPSStatusCircle.setColor(Color.GREEN);
		} else if (mAccuracy == 1) {
			mGPSStatusCircle.setColor(Color.YELLOW);
		} else if (mAccuracy == 2) {
			mGPSStatusCircle.setColor(Color.RED);
		} else if (mAccuracy == 3) {
			mGPSStatusCircle.setColor(Color.BLACK);
		}

		mGPS = (TextView) rootView.findViewById(R.id.run_gps_text);
		mGPS.setTypeface(condensed);

		mStartButton.setTypeface(condensedItalic);
		mPauseButton.setTypeface(condensedItalic);
		mFinishButton.setTypeface(condensedItalic);
		mResumeButton.setTypeface(condensedItalic);

		mStartButton.setOnClickListener(this);
		mPauseButton.setOnClickListener(this);
		mFinishButton.setOnClickListener(this);
		mResumeButton.setOnClickListener(this);

		mChronometer.setOnChronometerTickListener(this);

		mDistanceLeftText.setTypeface(stdBold);
		mDistanceRightText.setTypeface(stdBold);
		mPaceLeftText.setTypeface(stdBold);
		mPaceRightText.setTypeface(stdBold);
		mHomeActivity = (HomeActivity) getSherlockActivity();
		mProgressDialog = new ProgressDialog(mHomeActivity);
		sensorManager = (SensorManager) getSherlockActivity().getSystemService(Context.SENSOR_SERVICE);

		int[] dims = Utility.getScreenWidth(getSherlockActivity());
		// Only the screen width is kept; calculateZoomLevel uses it when the map follows the
		// runner.
		width = dims[0];

		// The stopwatch view is the default; setChronoLayout also fills in today's plan text
		// through setRunText.
		setChronoLayout();
		if (!isDistKM) {
			mDistanceType.setText(getString(R.string.mi_text));
			mPaceType.setText(getString(R.string.minmiles_text));
		} else {
			mPaceType.setText(getString(R.string.minkm_text));
			mDistanceType.setText(getString(R.string.km_text));
		}

		// If either GPS or network location is off, the pending weak-signal prompt is cancelled
		// and the map status says that location is off.
		if (!Utility.validateGpsEnabled(getSherlockActivity().getApplicationContext())
				|| !Utility.validateNetworkEnabled(getSherlockActivity().getApplicationContext())) {
			mHandler.removeCallbacks(mUpdateWeakTask);
			mMapGPSStatus.setText(getString(R.string.map_location_off));
		}
		return rootView;
	}

	/**
	 * getMap() returns null when the map cannot be created, for example without Play services;
	 * mMap then stays null and the camera setup is skipped until a later call finds a map.
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			mMap = ((MapView) rootView.findViewById(R.id.main_map)).getMap();
			if (mMap != null) {
				setUpMap();
			}
		} else {
			setUpMap();
		}
	}

	/**
	 * Turns on the my-location layer and controls, then centres the camera on the last known fix.
	 * The best provider is chosen with empty criteria and without requiring it to be enabled. A
	 * null last location skips the move, and the camera only animates over 5000 ms to zoom 16 when
	 * the point lies outside the visible region.
	 */
	private void setUpMap() {
		mMap.getUiSettings().setZoomControlsEnabled(false);
		mMap.setMyLocationEnabled(true);
		mMap.getUiSettings().setCompassEnabled(true);
		mMap.getUiSettings().setMyLocationButtonEnabled(true);

		LatLngBounds bounds;
		LocationManager locationManager = (LocationManager) getSherlockActivity().getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		String provider = locationManager.getBestProvider(criteria, false);
		Location location = locationManager.getLastKnownLocation(provider);
		if (location != null) {
			ApplicoLogger.d(LOG_TAG, "location not null");
			bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
			LatLng markerPoint = new LatLng(location.getLatitude(), location.getLongitude());
			ApplicoLogger.d(LOG_TAG, "lat " + location.getLatitude());
			ApplicoLogger.d(LOG_TAG, "lon " + location.getLongitude());
			if (!bounds.contains(markerPoint)) {
				ApplicoLogger.d(LOG_TAG, "animating");
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(markerPoint, 16), 5000, null);
			}

		}
	}

	/**
	 * Shows the pace, stopwatch and lap areas and hides the compass. It then removes the
	 * vertical-centre rule from the buttons so they return to their normal positions, and rebuilds
	 * the options menu so onCreateOptionsMenu picks the running menu.
	 */
	private void setChronoLayout() {
		mPaceLayout.setVisibility(View.VISIBLE);
		mChronoLayout.setVisibility(View.VISIBLE);
		mCompassLayout.setVisibility(View.GONE);
		setRunText();
		mLapLayout.setVisibility(View.VISIBLE);

		// change end button location
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mStartButton.getLayoutParams();
		// A rule value of 0 removes CENTER_VERTICAL. Start, pause and resume share one
		// LayoutParams object, so all three move together.
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
		mStartButton.setLayoutParams(layoutParams);
		mPauseButton.setLayoutParams(layoutParams);
		mResumeButton.setLayoutParams(layoutParams);
		RelativeLayout.LayoutParams mFinishLayoutParams = (RelativeLayout.LayoutParams) mFinishButton.getLayoutParams();
		mFinishLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
		mFinishButton.setLayoutParams(mFinishLayoutParams);
		getSherlockActivity().invalidateOptionsMenu();
	}

	/**
	 * Mirror of setChronoLayout: it shows only the compass, replaces the plan text with the
	 * straight-line hint at size 14 (setRunText later sets size 20), and centres all run buttons
	 * vertically.
	 */
	private void setCompassLayout() {
		mPaceLayout.setVisibility(View.GONE);
		mChronoLayout.setVisibility(View.GONE);
		mCompassLayout.setVisibility(View.VISIBLE);
		mRunDescText.setText(getString(R.string.straight_line));
		mRunDescText.setTextSize(14);
		mLapLayout.setVisibility(View.GONE);

		// change start button location
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mStartButton.getLayoutParams();
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		mStartButton.setLayoutParams(layoutParams);
		mPauseButton.setLayoutParams(layoutParams);
		mResumeButton.setLayoutParams(layoutParams);
		RelativeLayout.LayoutParams mFinishLayoutParams = (RelativeLayout.LayoutParams) mFinishButton.getLayoutParams();
		mFinishLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		mFinishButton.setLayoutParams(mFinishLayoutParams);
		getSherlockActivity().invalidateOptionsMenu();
	}

	/**
	 * mDistanceType is null until onCreateView has run, so nothing happens before the view exists.
	 * When the page becomes visible, it restores distance and pace from the values
	 * setDistanceChange saved in preferences and re-reads the unit setting, which may have changed
	 * in the settings screen meanwhile.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && mDistanceType != null) {
			getSherlockActivity().invalidateOptionsMenu();
			mCompassLayout.invalidate();

			// set distance and pace data
			float homeDistance = mPrefs.getFloat("PREFS_SERVICE_HOME_DISTANCE", 0);
			// Saved values are in kilometres and minutes per kilometre; setDistanceChange converts
			// them to miles itself when needed.
			mDistance = mPrefs.getFloat("PREFS_SERVICE_TOTAL_DISTANCE", 0);
			float pace = mPrefs.getFloat("PREFS_SERVICE_PACE", 0);

			distanceType = mPrefs.getString("PREFS_DISTANCE_UNITS", "km");
			if (!distanceType.contains("k")) {
				isDistKM = false;
			} else {
				isDistKM = true;
			}
			if (!isDistKM) {
				mDistanceType.setText(getString(R.string.mi_text));
				mPaceType.setText(getString(R.string.minmiles_text));
			} else {
				mPaceType.setText(getString(R.string.minkm_text));
				mDistanceType.setText(getString(R.string.km_text));
			}
			setDistanceChange(mDistance, pace, homeDistance);

		}
	}

	/**
	 * Forwards resume to the MapView as its lifecycle requires.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();

	}
	
	/**
	 * Shows why Play services are unavailable, using a ViewStub that is inflated at most once.
	 */
	private void verifyPlayServices() {
		// show the reason why Play Services are unavailable, if they are
		int PLAY_SERVICES_STATUS = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getSherlockActivity());
		if (PLAY_SERVICES_STATUS != ConnectionResult.SUCCESS) {
			// After inflation a ViewStub removes itself from the hierarchy, so the inflated tree
			// is cached and reused on later calls instead of looking up the stub again.
			if (playServicesUnavailableStubTree == null) {
				playServicesUnavailableStub = (ViewStub) rootView.findViewById(R.id.stub_playServicesUnavailable);
				if (playServicesUnavailableStub != null) {
					playServicesUnavailableStubTree = playServicesUnavailableStub.inflate();
				}
			}

			TextView reasonText = (TextView) playServicesUnavailableStubTree
					.findViewById(R.id.txt_playServicesUnavailableStub_reason);
			Button enablePlayServicesButton = (Button) playServicesUnavailableStubTree
					.findViewById(R.id.btn_playServicesUnavailableStub_enableServices);

			// Missing, outdated and disabled services get text plus a visible action button; an
			// invalid install or any other code gets text only, with the button hidden.
			switch (PLAY_SERVICES_STATUS) {
			case ConnectionResult.SERVICE_MISSING:
				reasonText.setText(getSherlockActivity().getString(R.string.common_google_play_services_install_text_phone));
				enablePlayServicesButton.setText(getSherlockActivity().getString(R.string.common_google_play_services_install_button));
				enablePlayServicesButton.setVisibility(View.VISIBLE);
				break;
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				reasonText.setText(getSherlockActivity().getString(R.string.common_google_play_services_update_text));
				enablePlayServicesButton.setText(getSherlockActivity().getString(R.string.common_google_play_services_update_button));
				enablePlayServicesButton.setVisibility(View.VISIBLE);
				break;
			case ConnectionResult.SERVICE_DISABLED:
				reasonText.setText(getSherlockActivity().getString(R.string.common_google_play_services_enable_text));
				enablePlayServicesButton.setText(getSherlockActivity().getString(R.string.common_google_play_services_enable_button));
				enablePlayServicesButton.setVisibility(View.VISIBLE);
				break;
			case ConnectionResult.SERVICE_INVALID:
				reasonText.setText(getSherlockActivity().getString(R.string.common_google_play_services_unsupported_text));
				enablePlayServicesButton.setVisibility(View.GONE);
				break;
			default:
				reasonText.setText(getSherlockActivity().getString(R.string.common_google_play_services_unknown_issue));
				enablePlayServicesButton.setVisibility(View.GONE);
				break;
			}
		}
	}

	/**
	 * Finds out whether the location service is already running and starts it only if not, then
	 * binds to it. Because the service was started and not just bound, a run keeps tracking after
	 * this fragment unbinds. setActivityState runs right away, but on the first start
	 * locationService is still null until onServiceConnected, so only the GPS-off colour check
	 * takes effect.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Need to bring activity into an observer mode that will alow it to get live
		// updates of the service.
		Boolean isServiceRunning = false;
		ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, so the class-name match cannot be
		// missed because of a result limit.
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.telvedex.myasics.location.LocationService".equalsIgnoreCase(service.service.getClassName())) {
				isServiceRunning = true;
				break;
			}
		}

		Intent serviceStart = new Intent("com.telvedex.myasics.location.LocationService");
		if (!isServiceRunning) {
			getSherlockActivity().startService(serviceStart);
		}
		// BIND_AUTO_CREATE creates the service if the start above has not done so yet; the binding
		// is what delivers the service object to serviceConn.
		getSherlockActivity().bindService(serviceStart, serviceConn, Context.BIND_AUTO_CREATE);
		setActivityState();
		getSherlockActivity().invalidateOptionsMenu();
	}

	/**
	 * Only an idle service, in stopped or map mode, is stopped and unbound when the screen goes
	 * away; a running or paused run keeps its service. Clearing locationService makes the next
	 * onStart rebind and wait for onServiceConnected.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Stop service if it's in stopped or map mode.
		if (locationService != null
				&& (locationService.getServiceMode() == SERVICE_MODE.stopped
				|| locationService.getServiceMode() == SERVICE_MODE.map)) {
			locationService.stop();
			Intent serviceStop = new Intent("com.telvedex.myasics.location.LocationService");
			getSherlockActivity().unbindService(serviceConn);
			getSherlockActivity().stopService(serviceStop);
			locationService = null;
		}
	}

	/**
	 * Releases the compass bitmap, cancels both delayed tasks so no dialog or flag reset fires
	 * while hidden, and unregisters the three sensors registered by the Start click and
	 * setActivityState.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(mBaseCompass != null)
			mBaseCompass.recycleBitmap();
		mHandler.removeCallbacks(mUpdateWeakTask);
		mHandler.removeCallbacks(mUpdateTimeTask);
		sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
		sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
		sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION));

		mMapView.onPause();
	}

	/**
	 * Forwards destroy to the MapView, detaches from the service if still bound, and unregisters
	 * the sensors again in case onPause ran without them.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
		if (locationService != null) {
			Intent serviceStop = new Intent("com.telvedex.myasics.location.LocationService");
			locationService.onUnbind(serviceStop);
			getSherlockActivity().unbindService(serviceConn);
		}
		sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
		sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
		sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION));
	}

	/**
	 * The menu follows whichever layout is visible, checked in the order map, pace, compass, so
	 * the idle map menu wins even if a run layout is also visible. Before the view exists
	 * mPaceLayout is null and the menu stays empty.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		if (mPaceLayout != null) {
			if (mMapLayout.getVisibility() == View.VISIBLE) {
				inflater.inflate(R.menu.fragment_run_mode_idling, menu);
			} else if (mPaceLayout.getVisibility() == View.VISIBLE) {
				inflater.inflate(R.menu.fragment_run_mode_running, menu);
			} else if (mCompassLayout.getVisibility() == View.VISIBLE) {
				inflater.inflate(R.menu.fragment_run_mode_compass, menu);
			}
		}

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Switching between stopwatch and compass only works once the service is bound; before that
	 * the item is consumed and does nothing.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.menu_settings:
			Intent intent = new Intent(getSherlockActivity(), SettingsActivity.class);
			getSherlockActivity().startActivity(intent);
			return true;
		case R.id.menu_stopwatch:
			if (locationService != null)
				setChronoLayout();
			return true;
		case R.id.menu_compass:
			if (locationService != null)
				setCompassLayout();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * For a logged-in user, shows today's plan: a menu code of "r" shows only the phase name and
	 * clears mMessageName; other codes add the plan distance. mMessageName divides the raw
	 * distance by 1000.0, so 5000 gives "5.0", while the label formats it in the user's unit. Any
	 * exception, including a missing plan, switches both to the outside-training text. When not
	 * logged in, neither the label nor mMessageName changes.
	 */
	private void setRunText() {
		ApplicoLogger.d("CRASH", "setRunText");
		if (mPrefs.getBoolean("PREFS_IS_LOGGED_IN", false)) {
			PlanProfile planProfile = PlanHelper.getPlanByDate(getSherlockActivity().getApplicationContext(),
					Utility.getTodaysDate(getSherlockActivity()));
			try {
				if (planProfile.getMenuCode().equalsIgnoreCase("r")) {
					mMessageName = "";
					mRunDescText.setText(Utility.getPhase(getSherlockActivity(), planProfile.getMenuCode()).getMessageName());
				} else {
					mMessageName = Utility.getPhase(getSherlockActivity(), planProfile.getMenuCode()).getMessageName() + " "
							+ (planProfile.getDistance() / 1000.0);
					mRunDescText.setText(Utility.getPhase(getSherlockActivity(), planProfile.getMenuCode()).getMessageName() + " "
							+ Utility.getPlanDistance(planProfile.getDistance(), isDistKM, getSherlockActivity()));
				}

			} catch (Exception e) {
				mMessageName = (String.valueOf(getString(R.string.log_run_outside_training)));
				mRunDescText.setText(String.valueOf(getString(R.string.log_run_outside_training)));
			}
			mRunDescText.setTextSize(20);
		}
	}

	/**
	 * Receives the bound service. If no run is starting or active, the service is not running, and
	 * Play services are available, it shows the map, puts the service into map mode, listens to it
	 * and schedules the weak-signal prompt. In every other case the UI is rebuilt from the
	 * service's mode through setActivityState, but only while the fragment is attached.
	 */
	private ServiceConnection serviceConn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			ApplicoLogger.i(LOG_TAG, "ServiceConnection: Service disconnected to activity");
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			ApplicoLogger.i("LocationService", "ServiceConnection: Service connected to FRAGMENT");
			locationService = ((DistanceServiceBinder) service).getService();
			ApplicoLogger.i("LocationService", "ServiceConnection " + locationService.getServiceMode().name());
			if (!locationService.getServiceMode().equals(LocationService.SERVICE_MODE.started)
					&& !locationService.getServiceMode().equals(LocationService.SERVICE_MODE.starting)) {
				if (!locationService.getServiceRunning() && mMapStatus == ConnectionResult.SUCCESS) {
					if (mMapStatus == ConnectionResult.SUCCESS) {
						mMapLayout.setVisibility(View.VISIBLE);
					}
					// Run through the set-up of the activity as necessary.
					getSherlockActivity().invalidateOptionsMenu();
					locationService.map();
					// Removing before posting keeps at most one weak-signal prompt pending, 10
					// seconds after entering map mode.
					mHandler.removeCallbacks(mUpdateWeakTask);
					mHandler.postDelayed(mUpdateWeakTask, 10000);
					locationService.addListener(RunFragment.this);
				} else if (isAdded()) {
					setActivityState();
				}
			} else {
				if (isAdded()) {
					setActivityState();
				}
			}
		}
	}; // SERVICE CONNECTION

	/**
	 * Handles every button on this screen. Start resets the readouts and laps, starts the service
	 * from a zero time, and registers the compass sensors. Pause, finish and resume go to the
	 * service. A lap click asks the service for a new lap. The map's start button leaves map mode
	 * and then replays the Start click, so both paths share one start sequence.
	 */
	@Override
	public void onClick(View view) {

		// check to see which view was clicked
		if (view.equals(mStartButton)) {
			// Makes the next onDistanceChange skip its readout update, so the zeros set below stay
			// until a later report.
			firstStart = true;
			mDistanceRightText.setText("00");
			mDistanceLeftText.setText("0");
			mPaceRightText.setText("00");
			mPaceLeftText.setText("0");
			mLapLayout.removeAllViews();
			if (mPaceLayout.getVisibility() == View.VISIBLE) {
				setRunText();
			} else {
				ApplicoLogger.d("CRASH", "nope");
			}
			// Clears any time stored by an earlier pause, which pauseRun and getCurrentRunStats
			// would otherwise read.
			locationService.setTime(0L);
			locationService.addListener(this);
			locationService.start();
			locationService.setPaused(false);
			mChronometer.setBase(locationService.getChronoBase());
			mChronometer.start();

			mStartButton.setVisibility(View.INVISIBLE);
			mFinishButton.setEnabled(true);
			mPauseButton.setVisibility(View.VISIBLE);

			mChronometer.setBase(locationService.getChronoBase());
			mChronometer.start();
			mLapButton.setEnabled(true);
			mLapButtonLayout.setEnabled(true);
			// Restores the active colour; the stopped state and a finished run set the pressed
			// colour again.
			mFinishButton.setTextColor(getResources().getColor(R.color.white));

			// Start listeners for magnetic field and acceleration
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
					SensorManager.SENSOR_DELAY_NORMAL);
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
					SensorManager.SENSOR_DELAY_NORMAL);
		} else if (view.equals(mPauseButton)) {
			pauseRun();
		} else if (view.equals(mFinishButton)) {
			mLapButton.setEnabled(false);
			mLapButtonLayout.setEnabled(false);
			stopRun();
		} else if (view.equals(mResumeButton)) {
			try {
				// The pause and resume buttons swap only after resume() returns; an
				// IllegalStateException from the service is treated as GPS being off and only
				// logged.
				locationService.setPaused(false);
				mLapButton.setEnabled(true);
				mLapButtonLayout.setEnabled(true);
				locationService.resume();
				mChronometer.setBase(locationService.getChronoBase());
				mChronometer.start();

				mPauseButton.setVisibility(View.VISIBLE);
				mResumeButton.setVisibility(View.INVISIBLE);

			} catch (IllegalStateException e) {
				ApplicoLogger.i(LOG_TAG, "gps is not enabled. app can't be started");
			}

		} else if (view.equals(mLapButton) || view.equals(mLapButtonLayout)) {
			// A null lap means the service could not record one; the warning dialog is skipped
			// while the home activity reports being paused or the fragment is detached.
			Lap currentLap = locationService.addLap();
			if (currentLap != null) {
				addLapLayout(currentLap);
			} else {
				if (!mHomeActivity.getIsPaused() && isAdded())
					showSingleButtonAlertDialog(R.string.empty, R.string.run_cant_log_lap, R.string.ok,
							DIALOG_TYPE.GPS_WEAK);
			}
		} else if (view.equals(mMapStartButton)) {
			// Same steps as the slide-down animation's end in onAnimationEnd.
			mMapLayout.setVisibility(View.GONE);
			setChronoLayout();
			getSherlockActivity().invalidateOptionsMenu();
			mHandler.removeCallbacks(mUpdateWeakTask);
			locationService.leavingMap();
			mStartButton.performClick();
		}

	}

	/**
	 * Pauses the service, marks the pause in the recorded route, and freezes the chronometer. The
	 * elapsed time is stored in the service so it can be rebuilt later: with a base of 1000 ms and
	 * a clock of 61000 ms it stores 60000, and setActivityState then sets the base to now minus
	 * 60000 so the display reads 01:00.
	 */
	private void pauseRun() {
		locationService.setPaused(true);
		if (locationService != null && mChronometer != null) {
			locationService.pause();
			locationService.addPauseToMarker();
			mResumeButton.setVisibility(View.VISIBLE);
			mPauseButton.setVisibility(View.INVISIBLE);
			mChronometer.stop();
			locationService.setTime(SystemClock.elapsedRealtime() - locationService.getChronoBase());
			mLapButton.setEnabled(false);
			mLapButtonLayout.setEnabled(false);
		}
	}

	/**
	 * Collects the run stats first, while the chronometer still runs, so the total time is
	 * current. Runs under 100 of the service's distance units, which getCurrentRunStats divides by
	 * 1000 for kilometres, get a warning dialog without pausing. Longer runs pause and ask for
	 * confirmation. The answer arrives in onDialogButtonClicked or onCancel.
	 */
	private void stopRun() {
		getCurrentRunStats();
		// Warn about a run shorter than 100 meters, otherwise pause and ask for confirmation
		if (locationService.getCurrentDistance() < 100) {

			showTwoButtonAlertDialog(R.string.alert_dialog_warning, R.string.run_finish_short_meter, R.string.cancel,
					R.string.finish_anyway, DIALOG_TYPE.RUN_DISTANCE_SHORT);

		} else {

			locationService.pause();
			mResumeButton.setVisibility(View.VISIBLE);
			mPauseButton.setVisibility(View.INVISIBLE);
			mChronometer.stop();
			// A paused run keeps the time stored at pause.
			if (!locationService.getIsPaused())
				locationService.setTime(SystemClock.elapsedRealtime() - mChronometer.getBase());
			// Laps stay disabled while the dialog is open; cancelling re-enables them only for an
			// unpaused run.
			mLapButton.setEnabled(false);
			mLapButtonLayout.setEnabled(false);
			showTwoButtonAlertDialog(R.string.empty, R.string.run_finish_confirm, R.string.cancel, R.string.finish_small,
					DIALOG_TYPE.RUN_FINISH_CONFIRM);

		}
	}

	/**
	 * Builds a fresh RunProfile for the run being finished. getRunsAndLaps later adds laps to this
	 * same object before it goes to the detail screen.
	 */
	@SuppressLint("SimpleDateFormat")
	private void getCurrentRunStats() {
		runs = new RunProfile();
		long currentTime = System.currentTimeMillis();
		Date currentDate = new Date();
		currentDate.setTime(currentTime);
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
		// The yyyy/MM/dd timestamp is also used for each lap and for the plan lookup when a
		// finished run is handed to the detail screen.
		String timeStamp = df.format(currentDate);
		// planDayLink keeps its previous value, initially "", when there is no plan for today.
		// getPlanByDate takes the date in the user locale's short form, as setRunText passes it.
		String today = Utility.getTodaysDate(getSherlockActivity());
		if (PlanHelper.getPlanByDate(getSherlockActivity(), today) != null) {
			planDayLink = PlanHelper.getPlanByDate(getSherlockActivity(), today).getLink();
		}
		runs.setIsRest(0);
		// The distance becomes kilometres rounded to three decimals, using US formatting so the
		// decimal point always parses back in Float.valueOf. For example 5234.6 gives "5.235" and
		// 5.235f.
		runs.setRunDistance(Float.valueOf(String.format(Locale.US, "%.3f", (locationService.getCurrentDistance() / 1000.0f))));
		runs.setPlanLink(planDayLink);
		// Total time is measured from the chronometer base while running; a paused run uses the
		// time the service stored at pause.
		long totalTime = locationService.getIsPaused() ? locationService.getTime()
				: SystemClock.elapsedRealtime() - mChronometer.getBase();
		// The total time becomes HH:MM:SS and, together with the rounded distance, gives the
		// stored pace.
		runs.setRunTotalTime(Utility.convertLongToHHMMSS(totalTime));
		runs.setRunTimeStamp(timeStamp);
		runs.setRunPace(Utility.calculateTotalPace(totalTime, runs.getRunDistance()));
		runs.setLastRunString(mMessageName);
		// Sync 0 marks the run as not yet uploaded; onReceiveResult sets it to 1 on a 201 result.
		runs.setSync(0);
		runs.setLocalTimeStamp(String.valueOf(currentTime));
	}

	/**
	 * Walks the view tree depth first, detaching each background drawable's callback, and empties
	 * every ViewGroup after its children have been visited.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mMapView.onLowMemory();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	/**
	 * Inflates one lap row showing time, number and pace. The pace is rounded to two decimals and
	 * multiplied by 1.609344 for miles, so 5.0 min/km becomes about 8.05 before formatting. The
	 * formatted pace is split on ":" into minutes and seconds; one part counts as minutes only,
	 * and any other count shows 00:00. Each row is inserted at index 0, so the newest lap is at
	 * the top.
	 */
	private void addLapLayout(Lap lap) {
		mLap = getSherlockActivity().getLayoutInflater().inflate(R.layout.list_item_runlap, null);

		TextView timeRan = (TextView) mLap.findViewById(R.id.lap_time);
		TextView lapNumber = (TextView) mLap.findViewById(R.id.lap_number);
		TextView lapPace = (TextView) mLap.findViewById(R.id.lap_pace);

		long thisLapTime = lap.getLapTime();
		String displayLapTime = getFormattedTime(thisLapTime);

		float pace = Utility.toTwoDecimalPlaces(lap.getLapPace());
		if (!isDistKM) {
			pace = pace * 1.609344F;
		}
		String thisPace = Utility.convertPacetoString(pace);
		String nums[] = String.valueOf(thisPace).split("\\:");

		int seconds = 0, minutes = 0;
		if (nums.length == 2) {
			seconds = Integer.valueOf(nums[1]);
			minutes = Integer.valueOf(nums[0]);
		} else if (nums.length == 1) {
			minutes = Integer.valueOf(nums[0]);
		}

		timeRan.setTypeface(condensed);
		lapNumber.setTypeface(condensed);
		lapPace.setTypeface(condensed);

		timeRan.setText(displayLapTime);
		lapNumber.setText(String.valueOf(lap.getLapNumber()));
		lapPace.setText(String.valueOf(String.valueOf(String.format("%02d", minutes))) + ":"
				+ String.valueOf(String.format("%02d", seconds)));

		mLapLayout.addView(mLap, 0);
	}

	/**
	 * Turns milliseconds into mm:ss, truncating the fraction of a second; minutes are not wrapped
	 * into hours.
	 */
	public String getFormattedPaceTime(float time) {
		int seconds = (int) (time / 1000);
		int minutes = seconds / 60;
		seconds = seconds % 60;
		String formattedTime = String.valueOf(String.format("%02d", minutes)) + ":"
				+ String.valueOf(String.format("%02d", seconds));
		return formattedTime;
	}

	/**
	 * Same as getFormattedPaceTime for a long. For example 3,725,000 ms gives 3725 s, that is 62
	 * minutes and 5 seconds, shown as "62:05".
	 */
	public String getFormattedTime(long time) {
		int seconds = (int) (time / 1000);
		int minutes = seconds / 60;
		seconds = seconds % 60;
		String formattedTime = String.valueOf(String.format("%02d", minutes)) + ":"
				+ String.valueOf(String.format("%02d", seconds));
		return formattedTime;
	}

	/**
	 * Saves the kilometre values before any unit conversion, so preferences always hold kilometres
	 * and minutes per kilometre for setUserVisibleHint to read back. It then shows the whole part
	 * of the distance on the left and the first two decimal digits, truncated, on the right. For
	 * 3.456 the fraction prints as 0.456… and gives "3" and "45"; for 2.5 it prints as "0.5" and
	 * gets a trailing zero, giving "50". A distance of zero leaves the old readout.
	 */
	private void setDistanceChange(float distance, float pace, float distanceFromStart) {
		// save pace and distance to preferences
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putFloat("PREFS_SERVICE_PACE", pace);
		edit.putFloat("PREFS_SERVICE_TOTAL_DISTANCE", distance);
		edit.putFloat("PREFS_SERVICE_HOME_DISTANCE", distanceFromStart);
		edit.commit();
		if (!isDistKM) {
			distance = Utility.convertKMToMiles(distance);
			pace = Utility.convertMinKmToMiles(pace);
		}

		if (distance > 0) {
			String dis = (String
					.valueOf(String.valueOf(distance - ((int) distance)).length() > 3 ? String.valueOf(distance - ((int) distance))
							.substring(2, 4) : (String.valueOf(distance - ((int) distance)).substring(2, 3)) + "0"));
			mDistanceRightText.setText(dis);
			mDistanceLeftText.setText(String.valueOf((int) distance));
		}

		// Paces outside 0 to 99 are ignored. Minutes are shown unpadded, and seconds are reduced
		// modulo 60 and padded to two digits.
		if (pace > 0 && pace < 99) {
			String thisPace = Utility.convertPacetoString(pace);
			String nums[] = String.valueOf(thisPace).split("\\:");

			int seconds = Integer.valueOf(nums[1]);
			int minutes = Integer.valueOf(nums[0]);

			seconds = seconds % 60;
			mPaceRightText.setText(String.valueOf(String.format("%02d", seconds)));
			mPaceLeftText.setText(String.valueOf(minutes));
		}
	}
	
	/**
	 * Request code 99 is the location settings screen opened from the LOCATION_NOT_FOUND dialog.
	 * On return the service goes back into map mode with a fresh 10-second weak-signal prompt, and
	 * an IllegalStateException from that is ignored. If GPS or network location is still off, the
	 * map status says so. The fragment then registers with the service again.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(isAdded()){
		switch (requestCode) {
		case 99:
			// activity returned from gps settings page
			try {
				mMapGPSStatus.setText(getString(R.string.map_gps_weak));
				if (locationService != null)
					locationService.map();
				mHandler.removeCallbacks(mUpdateWeakTask);
				mHandler.postDelayed(mUpdateWeakTask, 10000);
			} catch (IllegalStateException e) {
				// do nothing
			}

			if (!Utility.validateGpsEnabled(getSherlockActivity().getApplicationContext())
					|| !Utility.validateNetworkEnabled(getSherlockActivity().getApplicationContext())) {
				mMapGPSStatus.setText(getString(R.string.map_location_off));
				if(isAdded())
				getUserVisibleHint();
			}
			if (locationService != null)
				locationService.addListener(RunFragment.this);
			break;
		default:
			ApplicoLogger.d(LOG_TAG, "onActivityResult: DEFAULT case");
			break;
		}
		}

	}

	/**
	 * Last total distance in kilometres, set from the service's reports.
	 */
	private float mDistance = 0;
	/**
	 * Screen width in pixels from onCreateView, used by calculateZoomLevel.
	 */
	private int width;

	/**
	 * Called by the service for each position report. While the map is shown, it recentres when
	 * the runner leaves the visible region and updates the signal text; a good or fair signal
	 * cancels the weak-signal prompt. It then updates the readouts unless a start has just zeroed
	 * them or the service is stopped, and finally sets mAccuracy and the status circle colour.
	 */
	@Override
	public void onDistanceChange(float distance, long totalTimeInSecs, Location location, GPS_ACCURACY accuracy, float pace) {
		if (mMapLayout.getVisibility() == View.VISIBLE && isAdded()) {
			if (location != null) {
				int zoomLevel = calculateZoomLevel(width, location.getAccuracy());
				LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
				LatLng markerPoint = new LatLng(location.getLatitude(), location.getLongitude());
				if (!bounds.contains(markerPoint)) {
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markerPoint, zoomLevel));
				}
			}

			if (accuracy.equals(GPS_ACCURACY.good)) {
				mMapGPSStatus.setText(getString(R.string.map_gps_good));
				mHandler.removeCallbacks(mUpdateWeakTask);
			} else if (accuracy.equals(GPS_ACCURACY.fair)) {
				mMapGPSStatus.setText(getString(R.string.map_gps_fair));
				mHandler.removeCallbacks(mUpdateWeakTask);
			} else if (accuracy.equals(GPS_ACCURACY.weak)) {
				mMapGPSStatus.setText(getString(R.string.map_gps_weak));
			} else {
				mMapGPSStatus.setText(getString(R.string.map_location_off));
			}
		}

		// update running time with updated values.
		long l = SystemClock.elapsedRealtime() - mChronometer.getBase();

		// Kept for the compass, which needs it for declination and for the bearing to the start.
		mCurrentLocation = location;
		if (!firstStart && locationService != null && locationService.getServiceMode() != SERVICE_MODE.stopped) {
			float distanceFromStart = locationService.getDistanceFromStart() / 1000.0f;
			// The service reports metres, and dividing by 1000 gives kilometres; the distance from
			// start comes from the service and is converted the same way.
			mDistance = distance / 1000;
			mPace = pace;
			setDistanceChange(mDistance, mPace, distanceFromStart);
		}
		firstStart = false;
		// update GPS status
		if (accuracy.equals(GPS_ACCURACY.good)) {
			mAccuracy = 0;
			mGPSStatusCircle.setColor(Color.GREEN);
		} else if (accuracy.equals(GPS_ACCURACY.fair)) {
			mAccuracy = 1;
			mGPSStatusCircle.setColor(Color.YELLOW);
		} else if (accuracy.equals(GPS_ACCURACY.weak)) {
			mAccuracy = 2;
			mGPSStatusCircle.setColor(Color.RED);
		} else if (accuracy.equals(GPS_ACCURACY.off)) {
			mAccuracy = 3;
			mGPSStatusCircle.setColor(Color.BLACK);
		}

	}

	/**
	 * Starts from 156,543 m per pixel, the equator over a 256-pixel tile, at level 1 and halves it
	 * until the screen width spans no more than the accuracy radius. For a width of 1080 and an
	 * accuracy of 20 m, the span is about 169,066,000 m; 24 halvings bring it to about 10 m, so
	 * the level is 25.
	 */
	private int calculateZoomLevel(int screenWidth, float meters) {
		double equatorLength = 40075004; // in meters
		double widthInPixels = screenWidth;
		double metersPerPixel = equatorLength / 256;
		int zoomLevel = 1;
		while ((metersPerPixel * widthInPixels) > meters) {
			metersPerPixel /= 2;
			++zoomLevel;
		}
		return zoomLevel;
	}

	/**
	 * Applies a signal change reported without a new position: it updates mAccuracy and the circle
	 * colour, and, while the map is shown, the status text and the weak-signal prompt in the same
	 * way as onDistanceChange.
	 */
	@Override
	public void onServiceStatusChange(int errorCode, GPS_ACCURACY serviceStatus) {

		// update GPS status
		if (serviceStatus.equals(GPS_ACCURACY.good)) {
			if (isAdded()) {
				mAccuracy = 0;
				mGPSStatusCircle.setColor(Color.GREEN);
			}
		} else if (serviceStatus.equals(GPS_ACCURACY.fair)) {
			mAccuracy = 1;
			mGPSStatusCircle.setColor(Color.YELLOW);
		} else if (serviceStatus.equals(GPS_ACCURACY.weak)) {
			mAccuracy = 2;
			mGPSStatusCircle.setColor(Color.RED);
		} else if (serviceStatus.equals(GPS_ACCURACY.off)) {
			mAccuracy = 3;
			mGPSStatusCircle.setColor(Color.BLACK);
		}

		if (mMapLayout.getVisibility() == View.VISIBLE && isAdded()) {
			if (serviceStatus.equals(GPS_ACCURACY.good)) {
				mMapGPSStatus.setText(getString(R.string.map_gps_good));
				mHandler.removeCallbacks(mUpdateWeakTask);
			} else if (serviceStatus.equals(GPS_ACCURACY.fair)) {
				mMapGPSStatus.setText(getString(R.string.map_gps_fair));
				mHandler.removeCallbacks(mUpdateWeakTask);
			} else if (serviceStatus.equals(GPS_ACCURACY.weak)) {
				mMapGPSStatus.setText(getString(R.string.map_gps_weak));
			} else {
				mMapGPSStatus.setText(getString(R.string.map_location_off));
			}
		}
	}

	/**
	 * Rebuilds the screen from the service after a rebind or a return to the fragment. With both
	 * GPS and network location off, the circle turns black. If the service is bound, it listens to
	 * it again, restarts the sensors and redraws the laps the service holds. It then sets the
	 * buttons for the service's mode: paused, stopped, map, or any other mode as running.
	 */
	protected void setActivityState() {
		// Now check what state left activity in.
		if(getSherlockActivity() != null)
			if (!Utility.validateGpsEnabled(getSherlockActivity()) && !Utility.validateNetworkEnabled(getSherlockActivity()))
				mGPSStatusCircle.setColor(Color.BLACK);
		if (locationService != null) {
			locationService.addListener(RunFragment.this);
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
					SensorManager.SENSOR_DELAY_NORMAL);
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
					SensorManager.SENSOR_DELAY_NORMAL);
			mLapLayout.removeAllViews();
			List<Lap> laps = locationService.getLaps();
			ApplicoLogger.d(LOG_TAG, "Num Laps = " + String.valueOf(laps.size()));
			for (Lap lap : laps) {
				addLapLayout(lap);
			}
			if (locationService.getServiceMode().equals(LocationService.SERVICE_MODE.paused)) {
				mResumeButton.setVisibility(View.VISIBLE);
				mPauseButton.setVisibility(View.INVISIBLE);
				mStartButton.setVisibility(View.INVISIBLE);
				// Uses the time stored at pause, without starting the chronometer, so the display
				// shows the frozen elapsed time.
				mChronometer.setBase(SystemClock.elapsedRealtime() - locationService.getTime());
				mFinishButton.setEnabled(true);
				mLapButton.setEnabled(false);
				mLapButtonLayout.setEnabled(false);
			} else if (locationService.getServiceMode().equals(LocationService.SERVICE_MODE.stopped)) {
				mLapLayout.setVisibility(View.INVISIBLE);
				mLapLayout.removeAllViews();
				mResumeButton.setVisibility(View.INVISIBLE);
				mPauseButton.setVisibility(View.INVISIBLE);
				mStartButton.setVisibility(View.VISIBLE);
				// A stopped run resets everything to the pre-start state; the sensors are released
				// here because only a started run needs the compass.
				mChronometer.setBase(locationService.getChronoBase());
				mFinishButton.setEnabled(false);
				mFinishButton.setTextColor(getResources().getColor(R.color.lap_run_pressed));
				mLapButton.setEnabled(false);
				mLapButtonLayout.setEnabled(false);
				mDistanceRightText.setText("00");
				mDistanceLeftText.setText("0");
				mPaceRightText.setText("00");
				mPaceLeftText.setText("0");
				// Stop Sensors
				sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
				sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
				sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION));
			} else if (locationService.getServiceMode().equals(LocationService.SERVICE_MODE.map)) {
				// The map appears only when Play services are available; the menu is rebuilt
				// either way.
				if (mMapStatus == ConnectionResult.SUCCESS) {
					mMapLayout.setVisibility(View.VISIBLE);
				}
				getSherlockActivity().invalidateOptionsMenu();
			} else {
				mStartButton.setVisibility(View.INVISIBLE);
				mFinishButton.setEnabled(true);
				mPauseButton.setVisibility(View.VISIBLE);
				// A running run takes its base from the service, so the display continues from the
				// real start time after the fragment was away.
				mChronometer.setBase(locationService.getChronoBase());
				mChronometer.start();
				mLapButton.setEnabled(true);
				mLapButtonLayout.setEnabled(true);
			}
		}
	}

	/**
	 * Shrinks the chronometer text as hour digits appear: more than 3,600,000 ms (one hour) gives
	 * 55sp, and more than 36,000,000 ms (ten hours) gives 45sp. Exactly one or ten hours matches
	 * neither bound and changes nothing.
	 */
	@Override
	public void onChronometerTick(Chronometer chronometer) {
		if ((SystemClock.elapsedRealtime() - chronometer.getBase()) > 3600000
				&& (SystemClock.elapsedRealtime() - chronometer.getBase()) < 36000000) {
			chronometer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 55);
			chronometer.invalidate();
		} else if ((SystemClock.elapsedRealtime() - chronometer.getBase()) > 36000000) {
			chronometer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
			chronometer.invalidate();
		}

	}

	private RunProfile runs;
	private ProgressDialog mProgressDialog;
	private SensorManager sensorManager;
	/**
	 * Low-pass filtered sensor vectors, starting at zero and updated in place by lowPass for every
	 * non-unreliable event.
	 */
	protected float[] accelVals = new float[3];
	protected float[] compassVals = new float[3];
	private Compass mBaseCompass;
	/**
	 * Weight given to each new reading in lowPass. From 0, readings of 10 move the output to 2,
	 * then 3.6, then 4.88.
	 */
	static final float ALPHA = 0.2f;
	/**
	 * Separate histories for readMovingAverage: one for accelVals[0] and one for compassVals[0].
	 */
	private ArrayList<Float> mMovingArray = new ArrayList<Float>();
	private ArrayList<Float> mCompassMovingArray = new ArrayList<Float>();
	private Location mCurrentLocation = null;
	private String distanceType;
	private TextView mTextView;
	private HomeActivity mHomeActivity;
	private Boolean isDistKM = true;
	private Chronometer mChronometer;
	private TextView mDistanceLeftText, mDistanceRightText, mPaceLeftText, mPaceRightText;
	private TextView mRunDescText, mGPS;
	private TextView mLapButton, mPaceType, mDistanceType;
	private LinearLayout mLapLayout;
	private RelativeLayout mPaceLayout, mChronoLayout, mCompassLayout, mMapLayout, mLapButtonLayout;
	private VerticalTextView mStartButton, mFinishButton, mResumeButton, mPauseButton;
	private Circle mGPSStatusCircle;
	private View mLap, rootView;
	private SharedPreferences mPrefs;
	private DefaultResultReceiver resultReceiver;
	/**
	 * Link of today's plan day, stored in the run; it keeps its last value when no plan exists for
	 * today.
	 */
	private String planDayLink = "";
	/**
	 * Plan description set by setRunText and stored as the run's last-run string.
	 */
	private String mMessageName;

	private Handler mHandler = new Handler();
	/**
	 * Limits the compass-interference toast to one per window; mUpdateTimeTask clears it again.
	 */
	private Boolean isFixShown = false;
	private Animation mSlideDownAnim, mSlideUpAnim;

	/**
	 * Re-arms the interference toast. It is posted 24 seconds after a toast and 10 seconds after a
	 * run ends.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			isFixShown = false;
		}
	};
	
	/**
	 * Posted 10 seconds after map mode starts and cancelled by a good or fair signal. It shows the
	 * weak-GPS dialog only if the map is still visible and this page is the one the user sees.
	 */
	private Runnable mUpdateWeakTask = new Runnable() {
		public void run() {
			if (mMapLayout.getVisibility() == View.VISIBLE && getUserVisibleHint()) {
				showSingleButtonAlertDialog(R.string.map_location_unknown_dialog_title, R.string.map_gps_weak_dialog, R.string.ok,
						DIALOG_TYPE.GPS_WEAK);
			}
		}
	};

	/**
	 * A dismissed dialog acts like its negative button. Laps are re-enabled for an unpaused run,
	 * and a cancelled finish confirmation either resumes the run, taking the chronometer base from
	 * the service, or leaves a paused run paused with Resume showing.
	 */
	@Override
	public void onCancel(DIALOG_TYPE dialogType) {
		if (locationService != null && !locationService.getIsPaused()) {
			mLapButton.setEnabled(true);
			mLapButtonLayout.setEnabled(true);
		}
		if (dialogType.equals(DIALOG_TYPE.RUN_FINISH_CONFIRM)) {
			if (!locationService.getIsPaused()) {
				locationService.resume();
				mChronometer.setBase(locationService.getChronoBase());
				mChronometer.start();
				mPauseButton.setVisibility(View.VISIBLE);
				mResumeButton.setVisibility(View.INVISIBLE);
				mStartButton.setVisibility(View.INVISIBLE);
			} else {
				mPauseButton.setVisibility(View.INVISIBLE);
				mResumeButton.setVisibility(View.VISIBLE);
				mStartButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Handles dialog answers while the fragment is attached. A positive answer to
	 * LOCATION_NOT_FOUND opens location settings, and the result returns to onActivityResult. A
	 * positive answer to either finish dialog stops the run; the short-run dialog discards it,
	 * while the confirmation hands it to the detail screen. A negative answer behaves like
	 * onCancel.
	 */
	@Override
	public void onDialogButtonClicked(int whichButton, DIALOG_TYPE dialogType) {
		if(isAdded()){
		if (dialogType.equals(DIALOG_TYPE.LOCATION_NOT_FOUND) && whichButton == Dialog.BUTTON_POSITIVE) {
			startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 99);
		} else if (dialogType.equals(DIALOG_TYPE.RUN_DISTANCE_SHORT) || dialogType.equals(DIALOG_TYPE.RUN_FINISH_CONFIRM)) {
			if (whichButton == Dialog.BUTTON_POSITIVE) {
				mPauseButton.setVisibility(View.INVISIBLE);
				mResumeButton.setVisibility(View.INVISIBLE);
				mStartButton.setVisibility(View.VISIBLE);
				// remove listener
				locationService.removeListener(this);
				locationService.stop();

				if (dialogType.equals(DIALOG_TYPE.RUN_FINISH_CONFIRM)) {
					// Proceed to RunDetailActivity
					count = mPrefs.getInt("PREFS_COUNT_VALUE", count);
					locationService.map();
					mHandler.removeCallbacks(mUpdateTimeTask);
					mHandler.postDelayed(mUpdateTimeTask, 10000);

					// Without Play services the map stays hidden and the pace layout stays
					// visible.
					if (mMapStatus == ConnectionResult.SUCCESS) {
						mMapLayout.setVisibility(View.VISIBLE);
						mPaceLayout.setVisibility(View.GONE);
						getSherlockActivity().invalidateOptionsMenu();
					}

					// Zeroing the saved readouts keeps setUserVisibleHint from showing the
					// finished run's values.
					SharedPreferences.Editor edit = mPrefs.edit();
					edit.putFloat("PREFS_SERVICE_PACE", 0);
					edit.putFloat("PREFS_SERVICE_TOTAL_DISTANCE", 0);
					edit.putFloat("PREFS_SERVICE_HOME_DISTANCE", 0);
					edit.commit();
					mLapLayout.removeAllViews();
					mFinishButton.setEnabled(false);
					mFinishButton.setTextColor(getResources().getColor(R.color.lap_run_pressed));
					Intent serviceStop = new Intent("com.telvedex.myasics.location.LocationService");
					// stopService does not destroy a service that still has bound clients, and
					// this fragment stays bound, so locationService remains usable below for the
					// markers and laps.
					getSherlockActivity().stopService(serviceStop);

					// Show the RunDetailActivity
					Intent mIntent = new Intent(getSherlockActivity(), RunDetailActivity.class);
					// Appends the laps to the RunProfile that stopRun built through
					// getCurrentRunStats, so it must run after that.
					getRunsAndLaps();
					runs.setIsRest(0);
					ApplicoLogger.d(LOG_TAG, "Markers " + String.valueOf(locationService.getMarkers().size()));
					mIntent.putExtra("runProfile", runs);
					mIntent.putExtra("runViewType", RunViewType.COMPLETE_RUN);
					mIntent.putExtra("waypoints", GPSMarker.marshallList(locationService.getMarkers()));
					mIntent.putExtra("laps", LapsProfile.marshallList(runs.getLaps()));
					// Plan optional arguments and bundles
					PlanProfile planProfile = Utility.getPlanByDate(getSherlockActivity().getApplicationContext(),
							runs.getRunTimeStamp());
					// The plan and its phase are attached only when a plan exists for the run's
					// date.
					if (planProfile != null) {
						PlanMessageProfile phase = Utility.getPhase(getSherlockActivity().getApplicationContext(),
								planProfile.getMenuCode());
						mIntent.putExtra("planProfile", planProfile);
						mIntent.putExtra("planPhase", phase);
					}
					getSherlockActivity().startActivity(mIntent);

				} else {
					// Update Chronometer
					mChronometer.setBase(locationService.getChronoBase());
					locationService.setChronoBase(mChronometer.getBase());
					locationService.setTime(0L);

					mChronometer.stop();
					mDistanceRightText.setText("00");
					mDistanceLeftText.setText("0");
					mPaceRightText.setText("00");
					mPaceLeftText.setText("0");

					locationService.map();
					mHandler.removeCallbacks(mUpdateTimeTask);
					mHandler.postDelayed(mUpdateTimeTask, 10000);

					if (mMapStatus == ConnectionResult.SUCCESS) {
						mMapLayout.setVisibility(View.VISIBLE);
						mPaceLayout.setVisibility(View.GONE);
						getSherlockActivity().invalidateOptionsMenu();
						mMapLayout.setVisibility(View.VISIBLE);
					}

					SharedPreferences.Editor edit = mPrefs.edit();
					edit.putFloat("PREFS_SERVICE_PACE", 0);
					edit.putFloat("PREFS_SERVICE_TOTAL_DISTANCE", 0);
					edit.putFloat("PREFS_SERVICE_HOME_DISTANCE", 0);
					edit.commit();
					mLapLayout.removeAllViews();
					mFinishButton.setEnabled(false);
					mFinishButton.setTextColor(getResources().getColor(R.color.lap_run_pressed));

					Intent serviceStop = new Intent("com.telvedex.myasics.location.LocationService");
					getSherlockActivity().stopService(serviceStop);
				}

			} else if (whichButton == Dialog.BUTTON_NEGATIVE) {
				// Same handling as onCancel for the negative button.
				if (locationService != null && !locationService.getIsPaused()) {
					mLapButton.setEnabled(true);
					mLapButtonLayout.setEnabled(true);
				}
				// RunFinish Cancelled
				if (dialogType.equals(DIALOG_TYPE.RUN_FINISH_CONFIRM)) {
					if (!locationService.getIsPaused()) {
						locationService.resume();
						mChronometer.setBase(locationService.getChronoBase());
						mChronometer.start();
						mPauseButton.setVisibility(View.VISIBLE);
						mResumeButton.setVisibility(View.INVISIBLE);
						mStartButton.setVisibility(View.INVISIBLE);
					} else {
						mPauseButton.setVisibility(View.INVISIBLE);
						mResumeButton.setVisibility(View.VISIBLE);
						mStartButton.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
		}
	}

	/**
	 * Converts each lap the service recorded into a LapsProfile tagged with the run's timestamp,
	 * with distance and pace rounded to two decimals, time as HH:MM:SS and the number as a string.
	 * A null list adds nothing, and each call appends to runs, so it is called once per finished
	 * run.
	 */
	private void getRunsAndLaps() {
		List<Lap> lapsRun = locationService.getLaps();
		if (lapsRun != null) {
			for (int i = 0; i < lapsRun.size(); i++) {
				Lap lapNumber = lapsRun.get(i);
				String time = Utility.convertLongToHHMMSS(lapNumber.getLapTime());
				String lap = Integer.toString(lapNumber.getLapNumber());
				LapsProfile laps = new LapsProfile();
				laps.setLapsTimeStamp(runs.getRunTimeStamp());
				laps.setLapsDistance(Utility.toTwoDecimalPlaces(lapNumber.getLapDistance()));
				laps.setLapsTotalTime(time);
				laps.setLapsPace(Utility.toTwoDecimalPlaces(lapNumber.getLapPace()));
				laps.setLapNumber(lap);
				laps.setSync(0);
				runs.addLap(laps);
			}
		}
	}

	/**
	 * Handles upload results. An error response of 1 with result code 201 marks the row with the
	 * given id as synced, and a missing database is only logged. Responses 2 and 3 show the I/O
	 * and general error toasts. A bundle without the key reads as 0 and does nothing.
	 */
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		if (resultData != null) {
			int errorResponse = resultData.getInt("SERVICE_ERROR_RESPONSE");
			if (errorResponse == 1) {
				if (resultCode == 201) {
					try {
						ContentValues values = new ContentValues();
						values.put("sync", 1);
						RunAsicsHelper.updateSync(getSherlockActivity(), values, resultData.getString("id"));
					} catch (SQLiteException e) {
						ApplicoLogger.e(LOG_TAG, "onReceiveResult: Database does't exist yet");
					}
				}
			} else if (errorResponse == 2) {
				Toast.makeText(getSherlockActivity(), R.string.error_io_exception, Toast.LENGTH_SHORT).show();
			} else if (errorResponse == 3) {
				Toast.makeText(getSherlockActivity(), R.string.error_exception, Toast.LENGTH_SHORT).show();
			}
		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Turns sensor readings into a compass heading and a direction toward the run's start. An
	 * unreliable reading from any sensor shows the interference toast at most once per window, and
	 * only when the compass is visible. Otherwise accelerometer and magnetometer readings are
	 * low-pass filtered; orientation-sensor events update neither vector and only recompute from
	 * the current values.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
			if (!isFixShown) {
				isFixShown = true;
				if (getSherlockActivity() != null && mCompassLayout.getVisibility() == View.VISIBLE) {
					Toast.makeText(getSherlockActivity(), getSherlockActivity().getString(R.string.compass_interference),
							Toast.LENGTH_LONG).show();
					mHandler.removeCallbacks(mUpdateTimeTask);
					mHandler.postDelayed(mUpdateTimeTask, 24000);
				}
			}
		} else {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				accelVals = lowPass(event.values, accelVals);
			}
			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				compassVals = lowPass(event.values, compassVals);
			}

			if (accelVals != null && compassVals != null) {
				// Attempt to get rotation matrix
				float[] R = new float[9];
				float[] I = new float[9];

				// Only the x component of each vector goes through the moving average; the other
				// components rely on the low-pass filter alone.
				accelVals[0] = readMovingAverage(mMovingArray, accelVals[0]);
				compassVals[0] = readMovingAverage(mCompassMovingArray, compassVals[0]);

				// Here R is the local 9-element array, hiding the resource class R inside this
				// block. getRotationMatrix returns false when no matrix can be built, and the
				// compass is then left as it was.
				boolean success = SensorManager.getRotationMatrix(R, I, accelVals, compassVals);
				if (success) {
					float orientation[] = new float[3];

					SensorManager.getOrientation(R, orientation);
					// Converts the azimuth from radians to degrees, so π/2 gives 90.
					float azimuth = orientation[0] * 360 / (2 * (float) Math.PI);
					mBaseCompass.setValues(azimuth);
					if (mCurrentLocation != null && locationService.getOriginalLocation() != null) {

						GeomagneticField geoField = new GeomagneticField(Double.valueOf(mCurrentLocation.getLatitude()).floatValue(),
								Double.valueOf(mCurrentLocation.getLongitude()).floatValue(), Double.valueOf(mCurrentLocation.getAltitude())
										.floatValue(), System.currentTimeMillis());
						azimuth += geoField.getDeclination(); // converts
																// magnetic
																// north to
																// true north
						mBaseCompass.setValues(azimuth);
						
						float bearing = mCurrentLocation.bearingTo(locationService.getOriginalLocation());
						// The difference points the needle from the current heading toward the
						// start: an azimuth of 90 and a bearing of 30 give 60.
						float direction = azimuth - bearing;
						mBaseCompass.setDirection(direction);

					}
					mBaseCompass.invalidate();
				}

			}
		}
	}

	/**
	 * Exponential smoothing done in place: each component moves ALPHA of the way toward the new
	 * reading, and the same output array is returned. With a null output the input array itself is
	 * returned.
	 */
	protected float[] lowPass(float[] input, float[] output) {

		if (output != null) {
			for (int i = 0; i < input.length; i++) {
				output[i] = output[i] + ALPHA * (input[i] - output[i]);
			}
			return output;
		} else
			return input;
	}

	/**
	 * Moving average over the last readings kept in the given list. Once the list holds more than
	 * 20 entries, the oldest is dropped before the new one is added, so at most 21 values are
	 * averaged. accelVals[0] and compassVals[0] each have their own list.
	 */
	private float readMovingAverage(ArrayList<Float> movingArray, float input) {
		float sum = 0;
		if (movingArray.size() > 20) {
			movingArray.remove(0);
			movingArray.add(input);
		} else {
			movingArray.add(input);
		}

		for (int i = 0; i < movingArray.size(); i++) {
			sum += movingArray.get(i);
		}
		// An element has just been added, so the list is never empty here and the division is
		// safe.
		return sum / movingArray.size();
	}

	/**
	 * At the end of the slide-down animation, it leaves map mode with the same steps as the map
	 * start button, ending in the Start click.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if(animation.equals(mSlideDownAnim)){
			mMapLayout.setVisibility(View.GONE);
			getSherlockActivity().invalidateOptionsMenu();
			mHandler.removeCallbacks(mUpdateWeakTask);
			locationService.leavingMap();
			mStartButton.performClick();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	/**
	 * Makes the map visible when the slide-up animation starts, so the animation is shown rather
	 * than the layout appearing only at the end.
	 */
	@Override
	public void onAnimationStart(Animation animation) {
		if(animation.equals(mSlideUpAnim)){
			mMapLayout.setVisibility(View.VISIBLE);
		}
	}
}
