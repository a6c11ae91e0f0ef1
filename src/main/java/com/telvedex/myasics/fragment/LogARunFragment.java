/*
 * Lets the user log a run by hand, or confirm a run passed in from the run screen, and then
 * uploads it through LoggingRunService or saves it locally. onCreateView fills the date, distance
 * and time buttons, either from the intent's RunProfile, waypoints and laps or with empty
 * defaults. Each value button is tagged with a DATA_TYPE that records where its value came from.
 * onNumberPicked updates the buttons, the shared run object and the pace, and setPlanText looks up
 * the training plan for the chosen date and may pre-fill the distance. The done button leads to
 * setRun and uploadRun, with service results arriving in onReceiveResult, while a CursorLoader
 * keeps the gear list below the form current.
 */
package com.telvedex.myasics.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.obvavik.utils.ApplicoLogger;
import com.telvedex.data.objects.GearProfile;
import com.telvedex.data.objects.LapsProfile;
import com.telvedex.data.objects.PlanProfile;
import com.telvedex.data.objects.RunProfile;
import com.telvedex.data.resolver.GearColumns;
import com.telvedex.myasics.R;
import com.telvedex.myasics.activity.phone.GearActivity;
import com.telvedex.myasics.adapter.GearCursorAdapter;
import com.telvedex.myasics.adapter.GearCursorAdapter.GearResultInterface;
import com.telvedex.myasics.domain.GPSMarker;
import com.telvedex.myasics.helper.GearHelper;
import com.telvedex.myasics.helper.LapsAsicsHelper;
import com.telvedex.myasics.helper.PlanHelper;
import com.telvedex.myasics.helper.RunAsicsHelper;
import com.telvedex.myasics.service.AsicsService;
import com.telvedex.myasics.service.LoggingRunService;
import com.telvedex.myasics.utils.Constants;
import com.telvedex.myasics.utils.DefaultResultReceiver;
import com.telvedex.myasics.utils.PropertiesUtil;
import com.telvedex.myasics.utils.Utility;
import com.telvedex.myasics.utils.Utility.DATA_TYPE;
import com.telvedex.myasics.utils.Utility.DIALOG_TYPE;
import com.telvedex.myasics.view.StyleableButton;
import com.telvedex.myasics.view.StyleableTextView;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Acts as its own listener for clicks, keys, list items, gear toggles, loader callbacks and
 * service results, so all of these share the fields below.
 */
public class LogARunFragment extends BaseFragment implements OnClickListener, DefaultResultReceiver.Callbacks, OnKeyListener,
		LoaderManager.LoaderCallbacks<Cursor>, OnItemClickListener, GearResultInterface {

	private final static String LOG_TAG = LogARunFragment.class.getSimpleName();
	private TextView mPlanMessage;
	private TextView mPlanPace;
	private StyleableButton mRunDist, mRunDate, mRunTime;
	private SharedPreferences mPrefs;
	private LinearLayout mPlannedLayout;
	private TextView mPlannedLabel;
	private StyleableTextView mSelectGear, mPace, mDateHeader, mDistHeader, mTimeHeader, mPaceHeader;
	/**
	 * Shared run being built; it stays null until the intent supplies one, a picker creates one,
	 * or setPlanText finds a plan entry that is not a rest day. Its distance is always held in
	 * kilometres.
	 */
	private RunProfile run;
	/**
	 * Link of the plan entry for the current date, copied into the run by setRun; empty when the
	 * date has no plan entry.
	 */
	private String mPlanLink = "";
	private DefaultResultReceiver resultReceiver;
	/**
	 * True when distances are shown in kilometres, false for miles; only the display and the
	 * picker input use miles.
	 */
	private Boolean isDistKM = true;
	private float runDistance;
	private Typeface roman, stdBold, condensedItalic, condensed;
	/**
	 * Plan summary for the chosen date, stored on the run as its last-run string by setRun.
	 */
	private String mPlanText = "";
	private ProgressDialog mProgressDialog;
	/**
	 * Waypoints and laps taken from the intent when the run comes from the run screen; they are
	 * sent with the upload and stay empty otherwise.
	 */
	private ArrayList<GPSMarker> markers = new ArrayList<GPSMarker>();
	private ArrayList<LapsProfile> laps  = new ArrayList<LapsProfile>();
	private Boolean isLoggedIn = true;
	private View customActionBarView;
	private ListView mListView;
	private GearCursorAdapter mAdapter;
	/**
	 * Loader id shared by initLoader, restartLoader and the loader callbacks.
	 */
	private final static int LOAD_SELECTED_GEAR = 0x01;

	/**
	 * Reads the unit and login settings before any view exists, because onCreateView depends on
	 * both. It also asks AsicsService for the user's gear under request code 5.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAnalyticsTag = LOG_TAG;
		setHasOptionsMenu(true);

		mPrefs = getSherlockActivity().getSharedPreferences("com.telvedex.myasics", Context.MODE_PRIVATE);

		// Any stored unit string containing "k" counts as kilometres; the default "km" gives true.
		isDistKM = mPrefs.getString("PREFS_DISTANCE_UNITS", "km").contains("k");
		isLoggedIn = mPrefs.getBoolean("PREFS_IS_LOGGED_IN", false);

		// The handler is on the main looper, so onReceiveResult runs on the UI thread and may
		// touch views and dialogs.
		resultReceiver = new DefaultResultReceiver(new Handler(getSherlockActivity().getMainLooper()));
		resultReceiver.setReceiver(this);
		getGear();
	}

	/**
	 * Builds the list with the form as its header and gear rows below it, fills the fields,
	 * installs the discard/done action bar and starts the gear loader.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_log_a_run, null);
		final View headerView = inflater.inflate(R.layout.header_log_a_run, null);
		final View footerView = inflater.inflate(R.layout.footer_log_a_run, null);
		condensedItalic = Typeface.createFromAsset(getSherlockActivity().getAssets(),
				String.valueOf(getString(R.string.fonts_condensedItalic)));
		condensed = Typeface.createFromAsset(getSherlockActivity().getAssets(),
				String.valueOf(getString(R.string.fonts_condensedHelvetica)));
		stdBold = Typeface.createFromAsset(getSherlockActivity().getAssets(),
				String.valueOf(getString(R.string.fonts_condensedstdBold)));
		roman = Typeface.createFromAsset(getSherlockActivity().getAssets(),
				String.valueOf(getString(R.string.fonts_Roman_TStd)));

		mPlannedLayout = (LinearLayout) headerView.findViewById(R.id.log_run_plan_layout);
		mPlanMessage = (TextView) headerView.findViewById(R.id.log_run_plan_text);
		mPlanPace = (TextView) headerView.findViewById(R.id.log_run_plan_km);
		mDateHeader = (StyleableTextView) headerView.findViewById(R.id.log_run_plan_date_header);
		mDistHeader = (StyleableTextView) headerView.findViewById(R.id.log_run_plan_dist_header);
		mTimeHeader = (StyleableTextView) headerView.findViewById(R.id.log_run_plan_time_header);
		mPaceHeader = (StyleableTextView) headerView.findViewById(R.id.log_run_plan_pace_header);
		mPlannedLabel = (TextView) headerView.findViewById(R.id.log_run_plan_planned);
		mRunDate = (StyleableButton) headerView.findViewById(R.id.log_run_date);
		mRunDist = (StyleableButton) headerView.findViewById(R.id.log_run_distance);
		mRunTime = (StyleableButton) headerView.findViewById(R.id.log_run_time);
		mPace = (StyleableTextView) headerView.findViewById(R.id.log_run_pace);
		mSelectGear = (StyleableTextView) headerView.findViewById(R.id.log_run_select_gear_button);
		mListView = (ListView) root.findViewById(R.id.log_run_gear_listview);

		// Header and footer are added before setAdapter, which older ListView versions require.
		mListView.addHeaderView(headerView);
		mListView.addFooterView(footerView);
		
		mAdapter = new GearCursorAdapter(getSherlockActivity(), null, 0, this, false);
		mListView.setAdapter(mAdapter);
		
		mPlanPace.setTypeface(roman);
		mPlanMessage.setTypeface(condensedItalic);
		mDateHeader.setTypeface(condensed);
		mDistHeader.setTypeface(condensed);
		mTimeHeader.setTypeface(condensed);
		mPaceHeader.setTypeface(condensed);

		// Logged-out users see no plan section, and setPlanText is never called for them.
		if (!isLoggedIn) {
			mPlannedLayout.setVisibility(View.GONE);
		} else {
			String planMessage = mPrefs.getString("PREFS_CURRENT_PLAN_MESSAGE_NAME", "");
			String planPace = mPrefs.getString("PREFS_CURRENT_PLAN_PACE", "");
			if (planMessage.length() > 0) {
				mPlanMessage.setText(planMessage);
			}
			mPlanPace.setText(planPace);
			// Initial plan label; it is replaced by the later setPlanText call, which uses the
			// date shown on the button.
			mPlanText = Utility.getDateForPlanLabel(getSherlockActivity().getApplicationContext());
			mPlannedLabel.setText(getString(R.string.log_run_planned) + " " + mPlanText);
		}

		// Populate text data if from run screen
		Boolean isFromRunScreen = getSherlockActivity().getIntent().getBooleanExtra("FROM_RUN_SCREEN", false);

		// Distance is formatted with Locale.US so the text always uses a decimal point, which
		// Float.valueOf in calculatePace and onNumberPicked needs when it parses it back. For
		// example, 8.0467 km shown in miles becomes "5.000".
		if (isFromRunScreen) {
			run = RunProfile.unmarshall((ContentValues) getSherlockActivity().getIntent().getParcelableExtra("RUN_PROFILE"));
			markers = (ArrayList) GPSMarker.unmarshallList(getSherlockActivity().getIntent().getParcelableArrayExtra("waypoints"));
			laps = (ArrayList) LapsProfile.unmarshallList(getSherlockActivity().getIntent().getParcelableArrayExtra("laps"));
			if (!isDistKM) {
				mRunDist.setText(String.format(Locale.US, "%.3f", Utility.convertKMToMiles(run.getRunDistance())));
			} else {
				mRunDist.setText(String.format(Locale.US, "%.3f", run.getRunDistance()));
			}
			mRunTime.setText(run.getRunTotalTime());
			// PRE_FILLED marks values from the run screen; setPlanText never overwrites a
			// PRE_FILLED or EDITED distance.
			mRunTime.setTag(DATA_TYPE.PRE_FILLED);
			mRunDist.setTag(DATA_TYPE.PRE_FILLED);
			mRunTime.setTypeface(stdBold);
			mRunDist.setTypeface(stdBold);
			calculatePace(); // current pace
		} else {
			// NOT_FILLED on either button blocks the done action until the user picks a value.
			mRunDist.setText("0.000");
			mRunTime.setText("00:00:00");
			mRunTime.setTag(DATA_TYPE.NOT_FILLED);
			mRunDist.setTag(DATA_TYPE.NOT_FILLED);
			mRunTime.setTypeface(roman);
			mRunDist.setTypeface(roman);
		}
		mRunDate.setText(Utility.getTodaysDate(getSherlockActivity().getApplicationContext()));
		mRunDate.setTypeface(stdBold);

		// Set on click listeners
		mRunDate.setOnClickListener(this);
		mRunDist.setOnClickListener(this);
		mRunTime.setOnClickListener(this);
		mSelectGear.setOnClickListener(this);
		mListView.setOnItemClickListener(this);

		if (isLoggedIn) {
			// Runs after the date is set, so the plan lookup and the pre-filled distance match the
			// date on the button.
			setPlanText();
		}
		// set up custom actionbar
		customActionBarView = inflater.inflate(R.layout.actionbar_custom_view_discard, null);
		// Both action bar buttons are handled in onClick by their ids.
		customActionBarView.findViewById(R.id.actionbar_discard).setOnClickListener(this);
		customActionBarView.findViewById(R.id.actionbar_done).setOnClickListener(this);
		final ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		// Show the custom action bar view and hide the normal Home icon and
		// title.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE
				| ActionBar.DISPLAY_SHOW_CUSTOM);
		// The custom view fills the whole action bar, replacing the home icon and title hidden
		// just above.
		actionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT));
		mProgressDialog = new ProgressDialog(getSherlockActivity());

		// Root must be focusable in touch mode and hold focus for the back key to reach onKey.
		root.setOnKeyListener(this);
		root.setFocusableInTouchMode(true);
		root.requestFocus();

		getLoaderManager().initLoader(LOAD_SELECTED_GEAR, null, this);

		return root;
	}

	private void getGear() {
		// The result comes back to onReceiveResult with request code 5, which only dismisses the
		// progress dialog.
		Intent intent = new Intent(getSherlockActivity(), AsicsService.class);
		intent.setAction("com.telvedex.myasics.ACTION_GET_MY_GEAR");
		intent.putExtra("EXTRA_REQUEST_CODE", 5);
		intent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);
		getSherlockActivity().startService(intent);
	}

	/**
	 * Fills the run's timestamp, plan link and plan text from the current screen state; it must
	 * run before uploadRun whenever the run has no timestamp yet.
	 */
	private void setRun() {
		// Copy the selections into the run
		run.setRunTimeStamp(Utility.getRunDate(getSherlockActivity(), mRunDate.getText().toString()));
		run.setPlanLink(mPlanLink);
		run.setLastRunString(mPlanText);
		run.setRestReason("");

	}

	/**
	 * Perform network call to upload log a run data
	 */
	private void uploadRun() {
		// The dialog is shown before branching; the upload path dismisses it in onReceiveResult,
		// and the local path dismisses it in addRunToDB.
		mProgressDialog.setMessage(getSherlockActivity().getString(R.string.progress_start));
		mProgressDialog.show();

		// Uploads only when the settings say logged in and a network is available; any other case
		// saves the run in the local database.
		if (mPrefs.getBoolean("PREFS_IS_LOGGED_IN", false) && Utility.isInternetConnected(getSherlockActivity())) {
			ApplicoLogger.d("PACE", String.valueOf(run.getRunPace()));
			Intent intent = new Intent(getSherlockActivity(), LoggingRunService.class);
			intent.setAction("ACTION_LOGGING_RUN");
			intent.putExtra("date", run.getRunTimeStamp());
			// Run distance is in kilometres, so 8.047 becomes 8047 metres.
			intent.putExtra("distance_in_metres", run.getRunDistance() * 1000);
			intent.putExtra("time_in_seconds", run.getRunTotalTime());
			intent.putExtra("EXTRA_REQUEST_CODE", 201);
			intent.putExtra("pace_in_seconds_per_km", run.getRunPace() * 60);
			intent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);
			intent.putExtra("gear_links", mAdapter.createGearJson());
			intent.putExtra("gear_attributes", "");
			intent.putExtra("laps", LapsProfile.marshallList(laps));
			intent.putExtra("waypoints", GPSMarker.marshallList(markers));
			intent.putExtra("EXTRA_PLAN_LINK", run.getPlanLink());

			getSherlockActivity().startService(intent);
		}
		// Logged out or offline: store the run locally
		else {
			// A toast is shown only for the offline case; a logged-out user with a connection gets
			// no message.
			if (!Utility.isInternetConnected(getSherlockActivity()))
				Toast.makeText(getSherlockActivity(), R.string.error_uploading_log_run, Toast.LENGTH_LONG).show();
			addRunToDB();
		}
	}

	/**
	 * Saves the run with a random run link, then writes its own laps and one placeholder lap under
	 * the new row id. It always dismisses the dialog and closes the screen, even when run is null.
	 */
	private void addRunToDB() {
		if (null != run) {
			run.setGearLinks("");
			run.setRouteMapLink("");
			run.setNewGearLinks(mAdapter.createGearJsonLoggedOut());
			// A random number of up to 130 bits written in base 32 gives a string of at most 26
			// characters, used as the local run link.
			run.setRunLink(new BigInteger(130, new SecureRandom()).toString(32));

			// The helper returns the new row id as text; it becomes both the run's id and the lap
			// id of every lap written below.
			long _id = Long.parseLong(RunAsicsHelper.insertRun(getSherlockActivity(), run));
			run.set_id(Long.toString(_id));

			if (run.hasLaps()) {
				for (int i = 0; i < run.getLaps().size(); i++) {
					run.getLaps().get(i).setLapID(_id);
					LapsAsicsHelper.insertLaps(getSherlockActivity(), run.getLaps().get(i));

				}
			}

			// Add a placeholder lap for the run
			LapsProfile laps = new LapsProfile();
			laps.setLapID(_id);
			laps.setLapsTimeStamp(run.getRunTimeStamp());
			laps.setLapsDistance(0);
			laps.setLapsTotalTime("fake");
			laps.setLapsPace(0);
			laps.setLapNumber("fake");
			laps.setSync(0);

			LapsAsicsHelper.insertLaps(getSherlockActivity(), laps);
		}
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		getSherlockActivity().finish();
	}

	/**
	 * Handles the action bar buttons, the three value buttons and the gear button.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_discard:
			// The discard choice takes effect in onDialogButtonClicked, where only the positive
			// button closes the screen.
			showTwoButtonAlertDialog(R.string.log_run_you_sure_header, R.string.log_run_you_sure_message,
					R.string.cancel, R.string.log_run_discard_lower, DIALOG_TYPE.RUN_DISTANCE_SHORT);
			break;

		case R.id.actionbar_done:
			// If neither tag is NOT_FILLED, run is already non-null, because every path that sets
			// another tag either unmarshals or creates it.
			if (mRunDist.getTag().equals(DATA_TYPE.NOT_FILLED) || mRunTime.getTag().equals(DATA_TYPE.NOT_FILLED)) {
				showSingleButtonAlertDialog(R.string.log_run_inc_log, R.string.log_run_please_fill, R.string.dismiss,
						DIALOG_TYPE.LOG_A_RUN);
			} else {
				// A timestamp already on the run is kept; otherwise setRun fills it from the date
				// button first.
				if (run.getRunTimeStamp() == null) {
					setRun();
					uploadRun();
				} else {
					uploadRun();
				}
			}
			break;

		case R.id.log_run_date:
			Locale locale = getSherlockActivity().getResources().getConfiguration().locale;
			Calendar cal = Calendar.getInstance(locale);
			// Style 3 is DateFormat.SHORT. If parsing fails, the calendar keeps the current date,
			// so the picker opens on today.
			DateFormat dateFormat = DateFormat.getDateInstance(3, locale);
			try {
				cal.setTime(dateFormat.parse(mRunDate.getText().toString()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Calendar.MONTH is zero-based, so the picker receives January as 0.
			showDatePickerDialog(DIALOG_TYPE.DATE_PICKED, cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
					cal.get(Calendar.YEAR));
			break;

		case R.id.log_run_distance:
			showDistancePickerDialog(DIALOG_TYPE.DISTANCE_PICKER, mRunDist.getText().toString());
			break;

		case R.id.log_run_time:
			showTimePickerDialog(DIALOG_TYPE.TIME_PICKED, mRunTime.getText().toString());

			break;

		case R.id.log_run_select_gear_button:
			mAdapter.createGearJson();
			Intent intent = new Intent(getSherlockActivity(), GearActivity.class);
			getSherlockActivity().startActivity(intent);
			break;
		}
	}

	/**
	 * Receives picker results. Distance and time also update the run and the pace, and a new date
	 * is matched against the plan again.
	 */
	@Override
	public void onNumberPicked(String number, DIALOG_TYPE type) {
		if (type.equals(DIALOG_TYPE.DATE_PICKED)) {
			mRunDate.setText(number);
			if (isLoggedIn) {
				setPlanText();
			}
			mRunDate.setTypeface(stdBold);
		} else if (type.equals(DIALOG_TYPE.DISTANCE_PICKER)) {
			mRunDist.setText(number);
			mRunDist.setTag(DATA_TYPE.EDITED);
			mRunDist.setTypeface(stdBold);
			if (null == run)
				run = new RunProfile();
			if (!isDistKM) {
				// Miles typed by the user are stored as kilometres, so 5 mi becomes about 8.047
				// km.
				run.setRunDistance(Float.valueOf(mRunDist.getText().toString()) * 1.609344f);
			} else {
				run.setRunDistance(Float.valueOf(mRunDist.getText().toString()));
			}
			calculatePace();

		} else if (type.equals(DIALOG_TYPE.TIME_PICKED)) {
			mRunTime.setText(number);
			mRunTime.setTag(DATA_TYPE.EDITED);
			mRunTime.setTypeface(stdBold);
			if (null == run)
				run = new RunProfile();
			run.setRunTotalTime(mRunTime.getText().toString());
			calculatePace();
		}
	}

	/**
	 * Does nothing until both distance and time are filled. The pace is computed from the distance
	 * in the user's unit, shown in that unit, and stored on the run per kilometre.
	 */
	private void calculatePace() {
		// calculate if both fields are filled in:
		if (!mRunDist.getTag().equals(DATA_TYPE.NOT_FILLED) && !mRunTime.getTag().equals(DATA_TYPE.NOT_FILLED)) {
			Long time = Utility.convertHHMMSSToLong(mRunTime.getText().toString(), getSherlockActivity());
			// The distance in the user's unit
			float distance = Float.valueOf(mRunDist.getText().toString());

			ApplicoLogger.d("TIME", String.valueOf(time));
			ApplicoLogger.d("DISTANCE", String.valueOf(distance));

			float totalPace = Utility.calculateTotalPace(time, distance);
			if (!isDistKM) {
				// Pace per mile times 0.621371 gives pace per kilometre, so 10 per mile becomes
				// about 6.21 per km.
				run.setRunPace(totalPace * 0.621371f);
			} else {
				run.setRunPace(totalPace);
			}

			String pace = Utility.convertPacetoString(totalPace);
			mPace.setText(pace);

		}
	}

	/**
	 * Only the discard confirmation is handled; the positive button closes the screen without
	 * saving.
	 */
	@Override
	public void onDialogButtonClicked(int which, DIALOG_TYPE type) {
		if (type.equals(DIALOG_TYPE.RUN_DISTANCE_SHORT)) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				getSherlockActivity().finish();
			}
		}
	}

	/**
	 * Sets the plan text from date
	 */
	private void setPlanText() {
		// The plan lookup is skipped while the message shows the no-plan text, but the planned
		// label below is still refreshed for the date.
		String date = mRunDate.getText().toString();

		if (!mPlanMessage.getText().equals(getString(R.string.log_run_no_plan))) {
			PlanProfile planProfile = PlanHelper.getPlanByDate(getSherlockActivity().getApplicationContext(), date);
			if (null != planProfile) {

				// Entries with menu code "r" in any case show only the phase name and clear the
				// pace, the plan text and nothing else; the distance is left alone.
				if (!planProfile.getMenuCode().equalsIgnoreCase("r")) {

					mPlanText = Utility.getPhase(getSherlockActivity(), planProfile.getMenuCode()).getMessageName() + " "
							+ planProfile.getDistance() / 1000.0;
					mPlanMessage.setText(Utility.getPhase(getSherlockActivity(), planProfile.getMenuCode()).getMessageName()
							+ " " + Utility.getPlanDistance(Double.valueOf(planProfile.getDistance()), isDistKM, getSherlockActivity()));

					StringBuffer pace = new StringBuffer();
					// Pace parts are joined with dashes and a lower-cased unit is added below, so
					// two parts give a range such as "5:30-6:00/km".
					String[] paces = Utility.parsePlanPaces(planProfile.getPaces(), !isDistKM);

					for (int i = 0; i < paces.length; i++) {
						if (i != 0) {
							pace.append("-" + paces[i]);
						} else {
							pace.append(paces[i]);
						}
					}
					if (null == run) {
						run = new RunProfile();
					}

					if (isDistKM) {
						pace.append("/" + getString(R.string.km_text).toLowerCase(Utility.getUserLocale(getSherlockActivity())));

						// Only NOT_FILLED or POST_FILLED distances are replaced, so each date
						// change can re-fill from the plan without losing the user's own or the
						// run screen's value.
						if (!mRunDist.getTag().equals(DATA_TYPE.EDITED) && !mRunDist.getTag().equals(DATA_TYPE.PRE_FILLED)) {
							mRunDist.setText(String.format(Locale.US, "%.3f", planProfile.getDistance() / 1000.0));
							mRunDist.setTag(DATA_TYPE.POST_FILLED);
						}
						// The run's distance is synced from whatever the button now shows, whether
						// it came from the plan or was kept.
						run.setRunDistance(Float.valueOf(mRunDist.getText().toString()));

					} else {
						pace.append("/" + getString(R.string.mi_text).toLowerCase(Utility.getUserLocale(getSherlockActivity())));
						if (!mRunDist.getTag().equals(DATA_TYPE.EDITED) && !mRunDist.getTag().equals(DATA_TYPE.PRE_FILLED)) {
							// Metres to miles: 5000 m becomes "3.107".
							mRunDist.setText(String.format(Locale.US, "%.3f", (planProfile.getDistance() / 1000.0) * (0.6213709712028503)));
							mRunDist.setTag(DATA_TYPE.POST_FILLED);
						}
						// Button text in miles is turned back into kilometres for the run.
						run.setRunDistance(Float.valueOf(mRunDist.getText().toString()) * 1.609344f);
					}

					mPlanPace.setText(pace);

				} else {
					mPlanText = "";
					mPlanMessage.setText(Utility.getPhase(getSherlockActivity(), planProfile.getMenuCode()).getMessageName());
					mPlanPace.setText("");
				}
				// Set for both plan branches, so the link follows the date even on "r" entries.
				mPlanLink = planProfile.getLink();

			} else {
				// A date with no plan entry is labelled as outside training, and has no plan link.
				mPlanText = getString(R.string.log_run_outside_training);
				mPlanLink = "";
				mPlanMessage.setText(getString(R.string.log_run_outside_training));
				mPlanPace.setText("");

			}

		}
		// Unlike the earlier one-argument call, this label uses the date from the button.
		mPlannedLabel.setText(getString(R.string.log_run_planned) + " " + Utility.getDateForPlanLabel(getSherlockActivity(), date));

	}

	/**
	 * Handles every service reply; the progress dialog is dismissed first whatever the code.
	 * Request code 201 is the upload, and 3 is the activity refresh started after it.
	 */
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		// A reply to the activity refresh ends the screen.
		if (resultCode == 3) {
			getSherlockActivity().finish();
		}

		if (null != resultData) {
			// Defaults to 0 when the key is absent, which matches none of the branches below.
			final int errorResponse = resultData.getInt("SERVICE_ERROR_RESPONSE");

			if (1 == errorResponse) { // Successful

				// After a successful upload, the current gear selection is cleared and the
				// activity list is refreshed under request code 3, whose reply closes the screen.
				if (resultCode == 201) {
					GearHelper.removeAllGearFromCurrent(getSherlockActivity());

					Intent intent = new Intent(getSherlockActivity(), AsicsService.class);
					intent.setAction("com.telvedex.myasics.ACTION_GET_ACTIVITY");
					intent.putExtra("EXTRA_REQUEST_CODE", 3);
					intent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);

					mProgressDialog.setMessage(getSherlockActivity().getString(R.string.progress_start));
					mProgressDialog.show();

					getSherlockActivity().startService(intent);
				}
			} else if (2 == errorResponse && resultCode == 201) {
				Toast.makeText(getSherlockActivity(), R.string.error_uploading_log_run, Toast.LENGTH_LONG).show();
				addRunToDB();
			} else if (3 == errorResponse && resultCode == 201) {
				Toast.makeText(getSherlockActivity(), R.string.error_uploading_log_run, Toast.LENGTH_LONG).show();
				addRunToDB();
			}
		}
	}

	@SuppressWarnings("unused")
	private void rateApp() {
		int countValue = mPrefs.getInt("PREFS_COUNT_VALUE", 0);
		final Boolean rateLater = mPrefs.getBoolean("PREFERENCES_RATE_LATER", true);

		final SharedPreferences.Editor edit = mPrefs.edit();
		edit.putInt("PREFS_COUNT_VALUE", countValue + 1);
		edit.commit();
		countValue = countValue + 1;

		if (rateLater) {
			if (countValue == 3) { // show dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
				builder.setMessage(getResources().getString(R.string.play_rate_header))
						.setCancelable(false)
						.setPositiveButton(getResources().getString(R.string.play_rate_header_rate_now),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										try {
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.ASICS_PLAY_URL)));
										} catch (ActivityNotFoundException e) {
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.ASICS_PLAY_WEB_URL)));
										}
										SharedPreferences.Editor edit = mPrefs.edit();
										edit.putBoolean("PREFERENCES_RATE_LATER", false);
										edit.commit();
										getSherlockActivity().finish();
									}
								})
						.setNegativeButton(getResources().getString(R.string.play_rate_header_later),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										SharedPreferences.Editor edit = mPrefs.edit();
										edit.putBoolean("PREFERENCES_RATE_LATER", true);
										edit.commit();

										getSherlockActivity().finish();

									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			} else if (countValue == 5 && mPrefs.getBoolean("PREFERENCES_RATE_LATER", true)) {

				AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
				builder.setMessage(getResources().getString(R.string.play_rate_header))
						.setCancelable(false)
						.setPositiveButton(getResources().getString(R.string.play_rate_header_rate_now),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										try {
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.ASICS_PLAY_URL)));
										} catch (ActivityNotFoundException e) {
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.ASICS_PLAY_WEB_URL)));
										}
										SharedPreferences.Editor edit = mPrefs.edit();
										edit.putBoolean("PREFERENCES_RATE_LATER", false);
										edit.commit();
										getSherlockActivity().finish();
									}
								})
						.setNegativeButton(getResources().getString(R.string.play_rate_header_later),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										SharedPreferences.Editor edit = mPrefs.edit();
										edit.putBoolean("PREFERENCES_RATE_LATER", true);
										edit.commit();

										getSherlockActivity().finish();
									}
								})
						.setNeutralButton(getResources().getString(R.string.play_rate_header_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										SharedPreferences.Editor edit = mPrefs.edit();
										edit.putBoolean("PREFERENCES_RATE_LATER", false);
										edit.commit();

										getSherlockActivity().finish();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();

			}// Odd counts after the fifth
			else if (countValue % 2 != 0 && countValue > 5 && mPrefs.getBoolean("PREFERENCES_RATE_LATER", true)) {

				AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
				builder.setMessage(getResources().getString(R.string.play_rate_header))
						.setCancelable(false)
						.setPositiveButton(getResources().getString(R.string.play_rate_header_rate_now),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										try {
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.ASICS_PLAY_URL)));
										} catch (ActivityNotFoundException e) {
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.ASICS_PLAY_WEB_URL)));
										}
										SharedPreferences.Editor edit = mPrefs.edit();
										edit.putBoolean("PREFERENCES_RATE_LATER", false);
										edit.commit();
										getSherlockActivity().finish();
									}
								})
						.setNegativeButton(getResources().getString(R.string.play_rate_header_later),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										SharedPreferences.Editor edit = mPrefs.edit();
										edit.putBoolean("PREFERENCES_RATE_LATER", true);
										edit.commit();

										getSherlockActivity().finish();
									}
								})
						.setNeutralButton(getResources().getString(R.string.play_rate_header_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										SharedPreferences.Editor edit = mPrefs.edit();
										edit.putBoolean("PREFERENCES_RATE_LATER", false);
										edit.commit();

										getSherlockActivity().finish();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();

			} else {
				getSherlockActivity().finish();
			}
		} else {
			getSherlockActivity().finish();
		}

	}

	/*
	 * Handle the back key
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Handles back only on key release of an uncanceled press, and returns true so the
		// activity does not also close the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
			showTwoButtonAlertDialog(R.string.log_run_you_sure_header, R.string.log_run_you_sure_message,
					android.R.string.cancel, R.string.log_run_discard_lower, DIALOG_TYPE.RUN_DISTANCE_SHORT);
			return true;
		}

		return false;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Create a new CursorLoader with the following query parameters.
		switch (id) {
		// Loads gear rows that are recently used or currently selected, sorted by gearName, from
		// the provider authority named in the app properties.
		case LOAD_SELECTED_GEAR:
			return new CursorLoader(getSherlockActivity(), GearColumns.getCONTENT_URI(PropertiesUtil.getProperty(getSherlockActivity(), "app.authority")),
					null, "recentlyUsed = ? OR currentlySelected = ? ", new String[] {
							String.valueOf(1), String.valueOf(1) }, "gearName");

		default:
			break;
		}

		return null;
	}

	/**
	 * The new cursor is handed to the adapter, which takes over the list rows.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		if (loader.getId() == LOAD_SELECTED_GEAR) {
			mAdapter.swapCursor(data);
		}
	}

	/**
	 * The adapter drops its cursor when the loader resets.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == LOAD_SELECTED_GEAR) {
			mAdapter.swapCursor(null);
		}
	}

	/**
	 * Clicking a gear row removes it from the current selection and reloads the list.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent.equals(mListView)) {

			// List positions count the header, so with one header, position 1 is gear 0 and
			// position 0 gives -1.
			int gearPosition = position - mListView.getHeaderViewsCount();
			// Header and footer clicks land outside the adapter range and are ignored.
			if (gearPosition < 0 || gearPosition >= mAdapter.getCount()) {
				return;
			}
			GearProfile gear = mAdapter.getItem(gearPosition);
			// remove gear from current
			GearHelper.removeGearFromCurrent(getSherlockActivity(), gear);

			// Restart this loader to load any changed selections
			getLoaderManager().restartLoader(LOAD_SELECTED_GEAR, null, this);
		}
	}

	/**
	 * Required by GearResultInterface.
	 */
	@Override
	public void onDismiss(CursorAdapter adapter, int position) {
		// NOP

	}

	/**
	 * Positions from the adapter already exclude the header, so no offset is applied here, unlike
	 * in onItemClick.
	 */
	@Override
	public void onClickToggle(CursorAdapter adapter, int position) {
		// Same removal and reload as a row click, but started from the adapter's toggle control.
		if (adapter.equals(mAdapter)) {
			GearProfile gear = mAdapter.getItem(position);

			// remove gear from current
			GearHelper.removeGearFromCurrent(getSherlockActivity(), gear);

			// Restart this loader to load any changed selections
			getLoaderManager().restartLoader(LOAD_SELECTED_GEAR, null, this);
		}

	}
}
