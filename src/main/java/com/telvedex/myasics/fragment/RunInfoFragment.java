/*
 * Shows one plan day or logged run, fills its scheduled and actual figures, and lets the user log
 * it as a run or a rest. onCreateView takes the plan, phase, run, markers, laps and distance unit
 * from the hosting RunDetailActivity. It then calls setUpViews for incomplete or future days, or
 * setUpCompleteViews for completed ones; both set mRunSaveType and fill mRunProfile. Picker
 * results in onNumberPicked and log choices in onLogRunRadioClicked change mRunProfile in place.
 * Save either sends mRunProfile to LoggingRunService and handles the reply in onReceiveResult, or
 * inserts it into the local database and finishes the activity at once.
 */
package com.telvedex.myasics.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import com.telvedex.myasics.activity.phone.RunDetailActivity;
import com.telvedex.myasics.domain.GPSMarker;
import com.telvedex.myasics.helper.LapsAsicsHelper;
import com.telvedex.myasics.helper.RunAsicsHelper;
import com.telvedex.myasics.service.AsicsService;
import com.telvedex.myasics.service.LoggingRunService;
import com.telvedex.myasics.utils.DefaultResultReceiver;
import com.telvedex.myasics.utils.Utility;
import com.telvedex.myasics.view.StyleableTextView;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as the rest spinner's listener, the click listener for the actual distance and time texts,
 * and the receiver of service results. Most of its behaviour branches on mRunViewType and
 * mRunSaveType.
 */
public class RunInfoFragment extends BaseFragment implements
        AdapterView.OnItemSelectedListener, View.OnClickListener, DefaultResultReceiver.Callbacks {

    /**
     * The run being shown or logged. onCreateView replaces it with a fresh RunProfile unless a
     * completed entry came from the activity. Picks change it in place before it is saved or
     * uploaded.
     */
    public RunProfile mRunProfile;
    /**
     * Plan day from the activity. setUpCompleteViews allows it to be null, but setUpViews reads it
     * without a check, so incomplete and future views need it set.
     */
    private PlanProfile mPlanProfile;
    /**
     * Phase whose name and description fill the run type and description texts; it is read
     * whenever mPlanProfile is set.
     */
    private PlanMessageProfile mPlanPhase;

    // markers
    private ArrayList<GPSMarker> mMarkers = new ArrayList<GPSMarker>();
    /**
     * After onCreateView this is the same list object as the activity's. addLaps shows it for
     * completed entries, and uploadRun marshals it.
     */
    private ArrayList<LapsProfile> mLaps = new ArrayList<LapsProfile>();

    /**
     * Picks the setup path in onCreateView and decides whether the options menu has items.
     */
    private RunDetailActivity.RunViewType mRunViewType;
    /**
     * RUN or REST, and it picks the save path. It is set by setUpViews, setUpRunData,
     * setUpRestData and onLogRunRadioClicked, and it stays null if none of them has run.
     */
    private RunDetailActivity.RunSaveType mRunSaveType;

    /**
     * Private preferences file, read only for the login flag when saving.
     */
    private SharedPreferences mPrefs;

    private LinearLayout mDateBkgrd;
    private LinearLayout mContentBkgrd;
    private LinearLayout mRunTypeLayout;
    private LinearLayout mRunDistanceLayout;
    private LinearLayout mRunTimeLayout;
    private LinearLayout mRunPaceLayout;

    private RelativeLayout mLogRestLayout;
    private RelativeLayout mLogRunLayout;

    private StyleableTextView mDayText;
    private StyleableTextView mScheduledRunType;
    private StyleableTextView mMonthText;
    private StyleableTextView mYearText;

    private StyleableTextView mScheduledRunTime;
    private StyleableTextView mScheduledRunDistance;
    private StyleableTextView mScheduledRunPace;
    private StyleableTextView mScheduledRunDesc;

    //actual stats
    private StyleableTextView mActualRunPace;
    private StyleableTextView mActualRunDistance;
    private StyleableTextView mActualRunTime;

    //action bar
    private View mCustomActionBarView;

    /**
     * "km" in any case selects kilometre display. Any other value shows miles, while the profile
     * keeps distance and pace per km.
     */
    public String mDistanceType;

    /**
     * Rest reason texts, indexed by mRestId when a rest is uploaded or stored.
     */
    public String[] mRestReasons;
    /**
     * Spinner position of the chosen rest reason. It stays 0, the first reason, until
     * onItemSelected runs.
     */
    private int mRestId = 0;

    /**
     * Created only when Save is chosen. addRunToDB, addRestToDB and onReceiveResult dismiss it
     * only if it is showing.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Request codes that come back as the result code in onReceiveResult, so a run upload can be
     * told from a rest upload.
     */
    private static final int SYNC_RUN = 1;
    private static final int SYNC_REST = 2;

    private static final String LOG_TAG = RunInfoFragment.class.getSimpleName();

    private Spinner mLogRestSpinner;

    /**
     * Put into every service intent so that LoggingRunService and AsicsService results reach
     * onReceiveResult.
     */
    private DefaultResultReceiver mResultReceiver;
    
    public static RunInfoFragment newInstance() {
        RunInfoFragment fragment = new RunInfoFragment();
        return fragment;
    }

    public RunInfoFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mAnalyticsTag = LOG_TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_run_info, container, false);
        mPrefs = getActivity().getApplicationContext().
                getSharedPreferences("com.telvedex.myasics", Context.MODE_PRIVATE);

        //set up a result receiver so asicsService can talk to the activity
        mResultReceiver = new DefaultResultReceiver(new Handler(getSherlockActivity().getMainLooper()));
        // The receiver is built on a Handler for the main looper, so onReceiveResult can touch
        // views directly.
        mResultReceiver.setReceiver(this);

        // date info
        mDateBkgrd = (LinearLayout) rootView.findViewById(R.id.run_info_date_bkgrd);
        mContentBkgrd = (LinearLayout) rootView.findViewById(R.id.run_info_content_bkgrd);
        mRunTypeLayout = (LinearLayout) rootView.findViewById(R.id.run_info_run_type_layout);
        mRunDistanceLayout = (LinearLayout) rootView.findViewById(R.id.run_info_run_distance_layout);
        mRunTimeLayout = (LinearLayout) rootView.findViewById(R.id.run_info_run_time_layout);
        mRunPaceLayout = (LinearLayout) rootView.findViewById(R.id.run_info_run_pace_layout);
        mLogRestLayout =(RelativeLayout) rootView.findViewById(R.id.run_info_log_rest_layout);
        mLogRunLayout =(RelativeLayout) rootView.findViewById(R.id.run_info_log_run_layout);

        mLogRestSpinner = (Spinner) rootView.findViewById(R.id.run_info_spinner_log_rest);

        mDayText = (StyleableTextView) rootView.findViewById(R.id.run_info_day);
        mMonthText = (StyleableTextView) rootView.findViewById(R.id.run_info_month);
        mYearText = (StyleableTextView) rootView.findViewById(R.id.run_info_year);

        // scheduled stats
        mScheduledRunType = (StyleableTextView) rootView.findViewById(R.id.run_info_run_type);
        mScheduledRunTime = (StyleableTextView) rootView.findViewById(R.id.run_info_time);
        mScheduledRunDistance = (StyleableTextView) rootView.findViewById(R.id.run_info_distance);
        mScheduledRunPace = (StyleableTextView) rootView.findViewById(R.id.run_info_pace);
        mScheduledRunDesc = (StyleableTextView) rootView.findViewById(R.id.run_info_phase_desc);

        //actual stats
        mActualRunPace = (StyleableTextView) rootView.findViewById(R.id.run_info_actual_pace);
        mActualRunDistance = (StyleableTextView) rootView.findViewById(R.id.run_info_actual_distance);
        mActualRunTime = (StyleableTextView) rootView.findViewById(R.id.run_info_actual_time);


        // string arrays
        mRestReasons = getResources().getStringArray(R.array.run_info_rest_reasons);

        // pass in the view type - viewing a future run, incomplete, or completed
        mPlanProfile = ((RunDetailActivity) mParentActivity).mPlanProfile;
        mPlanPhase = ((RunDetailActivity) mParentActivity).mPlanPhase;
        mRunViewType = ((RunDetailActivity) mParentActivity).mRunViewType;
        mDistanceType = ((RunDetailActivity) mParentActivity).mDistanceType;
        mRunProfile = ((RunDetailActivity) mParentActivity).mRunProfile;
        mMarkers = ((RunDetailActivity) mParentActivity).mMarkers;
        mLaps = ((RunDetailActivity) mParentActivity).mLaps;


        // INCOMPLETE gets a new run carrying the plan's date and link, while FUTURE gets none of
        // them. A completed entry with no run from the activity falls back to the planned-run
        // setup.
        switch (mRunViewType) {
            case INCOMPLETE :
                //create a new profile for the planned run
                mRunProfile = new RunProfile();
                mRunProfile.setIsRest(0);
                mRunProfile.setRunTimeStamp(mPlanProfile.getDate());
                mRunProfile.setPlanLink(mPlanProfile.getLink());
                setUpViews();
                break;
            case FUTURE :
                mRunProfile = new RunProfile();
                mRunProfile.setIsRest(0);
                setUpViews();
                break;
            case COMPLETE_RUN:
            case COMPLETE :
                if(mRunProfile == null) {
                    //no run profile passed in, start a new empty run profile
                    mRunProfile = new RunProfile();
                    mRunProfile.setIsRest(0);
                    mRunProfile.setRunTimeStamp(mPlanProfile.getDate());
                    mRunProfile.setPlanLink(mPlanProfile.getLink());
                    setUpViews();
                } else {
                    setUpCompleteViews();
                }
                break;
            default : break;
        }

        // Both log forms start hidden; only onLogRunRadioClicked shows one of them.
        mLogRestLayout.setVisibility(View.GONE);
        mLogRunLayout.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Future plan days get an empty menu, so they cannot be edited or saved.
        if(!mRunViewType.equals(RunDetailActivity.RunViewType.FUTURE)){
            inflater.inflate(R.menu.menu_edit_save_run, menu);
        } else {
            menu.clear();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ApplicoLogger.d(LOG_TAG, "options selected");
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.menuItem_runEdit:
                showLogRunDialog();
                break;
            case R.id.menuItem_runSave:
                // logic for saving run goes here

                mProgressDialog = new ProgressDialog(getActivity());

                // The user cannot dismiss the dialog, so it stays until a result or a local save
                // dismisses it.
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setCancelable(false);

                // Uploads only when logged in and online. Any other case stores the entry locally,
                // without the dialog.
                if(mPrefs.getBoolean("PREFS_IS_LOGGED_IN", false) && Utility.isInternetConnected(getSherlockActivity())){

                    //account logged in and IS connected to the internet
                    if(mRunSaveType.equals(RunDetailActivity.RunSaveType.RUN) && mRunProfile.getRunDistance() < 0.0001){
                        showSingleButtonAlertDialog(R.string.log_run_inc_log, R.string.log_run_please_fill,
                                R.string.dismiss, Utility.DIALOG_TYPE.LOG_A_RUN);
                    } else {

                        if(mRunSaveType.equals(RunDetailActivity.RunSaveType.RUN)){
                            mProgressDialog.setMessage(getString(R.string.run_info_save_run));
                            mProgressDialog.show();
                            uploadRun();
                        } else {
                            mProgressDialog.setMessage(getString(R.string.run_info_save_rest));
                            mProgressDialog.show();
                            uploadRest();
                        }

                    }

                } else {
                    //account not logged in or NOT connected to the internet
                    if(mRunSaveType.equals(RunDetailActivity.RunSaveType.RUN)){
                        addRunToDB();
                    } else {
                        addRestToDB();
                    }

                }

                break;
        }

        // Returns true for every item, including ones this switch does not handle.
        return true;
    }

    /**
     * Fills the scheduled and actual texts for a completed run from the profile's own distance and
     * pace, then writes the derived time back into the profile.
     */
    private void setUpRunData() {
        mRunSaveType = RunDetailActivity.RunSaveType.RUN;

        if(mDistanceType.equalsIgnoreCase("km")){
            mScheduledRunPace.setText(Utility.convertPacetoString(mRunProfile.getRunPace()) + " " +
                    "min" + " / " + "km");

            mScheduledRunDistance.setText(String.format(Locale.US, "%.3f", mRunProfile.getRunDistance()) + " "
                    + "km");

            // Km times min/km gives minutes, and times 60000 gives milliseconds: 5 km at 6 min/km
            // gives 1,800,000. The float product is turned into a string, parsed as a double and
            // truncated to long.
            mScheduledRunTime.setText(Utility.convertLongToHHMMSS(
                    (long) Double.parseDouble(String.valueOf(mRunProfile.getRunDistance() *
                            mRunProfile.getRunPace() * 60000.0F)) ));
        } else {
            // Pace per km times 1.609344 is pace per mile. Multiplied by the distance in miles it
            // gives the same time: 5 km becomes about 3.107 mi at about 9.656 min/mi, which is
            // still about 1,800,000.
            float convertedDistance = Utility.convertKMToMiles(mRunProfile.getRunDistance());
            mScheduledRunPace.setText(Utility.convertPacetoString(
                    mRunProfile.getRunPace() * 1.609344F) +
                    " " + "min" + " / " + "mi");
            mScheduledRunDistance.setText(String.format(Locale.US, "%.3f", convertedDistance) + " " + "mi");
            ApplicoLogger.d(LOG_TAG, String.valueOf((long) Double.parseDouble(
                    String.valueOf(mRunProfile.getRunPace() * 1.609344F
                            * convertedDistance * 60000.0F))));
            mScheduledRunTime.setText(
                    Utility.convertLongToHHMMSS((long) Double.parseDouble(
                            String.valueOf(mRunProfile.getRunPace() * 1.609344F
                            * convertedDistance * 60000.0F)))
                    );
        }

        //set up the actual run stats
        mActualRunDistance.setText(mScheduledRunDistance.getText().toString());
        mActualRunPace.setText(mScheduledRunPace.getText().toString());
        mActualRunTime.setText(mScheduledRunTime.getText().toString());

        // The total time is stored as the formatted text shown on screen.
        mRunProfile.setRunTotalTime(mScheduledRunTime.getText().toString());
    }

    /**
     * Rest display: filler text in the scheduled fields and zeros in the actual ones. It also sets
     * the save type to REST.
     */
    private void setUpRestData() {
        mRunSaveType = RunDetailActivity.RunSaveType.REST;
        //no pace
        mScheduledRunTime.setText(getString(R.string.log_run_pace_filler));
        mScheduledRunDistance.setText(getString(R.string.log_run_pace_filler));
        mScheduledRunPace.setText(getString(R.string.log_run_pace_filler));

        // A rest always stores zero distance and pace and a time of "00:00:00". The save check
        // is for runs only, so these values do not stop a rest being saved.
        mRunProfile.setRunDistance(0);
        mRunProfile.setRunTotalTime("00:00:00");
        mRunProfile.setRunPace(0);


        // set up the actual stats
        mActualRunDistance.setText("0");
        mActualRunPace.setText("0");
        mActualRunTime.setText("00:00:00");
    }

    /**
     * Used only for completed entries that came with a run profile. It picks the run or rest
     * layout, fills the phase and date, and adds laps.
     */
    private void setUpCompleteViews() {

        // A rest being logged gets the rest form whatever the plan day holds; otherwise the plan
        // day's menu code decides, or the rest flag in case of extra run
        if (mPlanProfile != null && mRunProfile.getIsRest() == 0) {
            if(!mPlanProfile.getMenuCode().equalsIgnoreCase("R")){
                setUpRunData();
            } else {
                setUpRestData();
            }
        } else {

            if(mRunProfile.getIsRest() == 0){
                setUpRunData();
            } else {
                setUpRestData();
            }
        }

        String[] mParcedDate;
        // Phase texts and colours are set only when there is a plan day. Otherwise the "no run"
        // filler is shown with today's date and the default backgrounds.
        if (mPlanProfile != null) {
            mScheduledRunType.setText(mPlanPhase.getMessageName());
            mScheduledRunDesc.setText(mPlanPhase.getMessageDesc());
            mParcedDate = mPlanProfile.getDate().split("/");
            int color = Utility.getPhaseColor(getActivity().getApplicationContext(),
                    mPlanProfile.getPhaseCode(), true);
            mContentBkgrd.setBackgroundColor(color);
            mDateBkgrd.setBackgroundColor(color);
        } else {
            mScheduledRunType.setText(getString(R.string.run_info_no_run_filler));
            mScheduledRunDesc.setText("");
            // Today's date is split on "/" like the plan date, so both must share the
            // year/month/day order.
            mParcedDate = Utility.getTodaysDatePrettyString().split("/");
        }

        //add the laps to the screen
        if (mLaps.size() > 0) {
            addLaps();
            mScheduledRunDesc.setText("");
        }

        // The month part is one-based: "3" selects index 2, the third name. A non-numeric or
        // out-of-range part throws.
        mMonthText.setText(getResources().getStringArray(R.array.months_longhand_uppercase)[Integer.parseInt(mParcedDate[1]) -1]);
        mDayText.setText(mParcedDate[2]);
        mYearText.setText(mParcedDate[0]);
    }

    /**
     * add laps to screen
     */
    private void addLaps() {

        for (int i = 0; i < mLaps.size(); i++) {
            LapsProfile lap = mLaps.get(i);

            StyleableTextView tvRunDetail = (StyleableTextView) getActivity().getLayoutInflater()
                    .inflate(R.layout.textview_run_detail_item, null);
            StyleableTextView tvRunTime = (StyleableTextView) getActivity().getLayoutInflater()
                    .inflate(R.layout.textview_run_detail_item, null);
            StyleableTextView tvRunDistance = (StyleableTextView) getActivity().getLayoutInflater()
                    .inflate(R.layout.textview_run_detail_item, null);
            StyleableTextView tvRunPace = (StyleableTextView) getActivity().getLayoutInflater()
                    .inflate(R.layout.textview_run_detail_item, null);

            // Lap labels are one-based, so the first lap is passed "1".
            tvRunDetail.setText(getSherlockActivity().getString(R.string.lapCounter, String.valueOf(i + 1)));

            // Lap distance and pace are stored per km; the other branch converts both to miles.
            // Total time is shown as stored.
            if(mDistanceType.equalsIgnoreCase("km")){
                tvRunPace.setText(Utility.convertPacetoString(lap.getLapsPace()) + " / " + "km");
                tvRunTime.setText(String.valueOf(lap.getLapsTotalTime()));
                tvRunDistance.setText(String.format("%.3f",lap.getLapsDistance()) + " " + "km");

            } else {

                float convertedDistance = Utility.convertKMToMiles(lap.getLapsDistance());
                tvRunPace.setText(Utility.convertPacetoString(lap.getLapsPace() * 1.609344F) + " / " + "mi");
                tvRunTime.setText(String.valueOf(lap.getLapsTotalTime()));
                tvRunDistance.setText(String.format("%.3f", convertedDistance) + " " + "mi");
            }

            mRunTypeLayout.addView(tvRunDetail);
            mRunDistanceLayout.addView(tvRunDistance);
            mRunTimeLayout.addView(tvRunTime);
            mRunPaceLayout.addView(tvRunPace);
        }
    }

    /**
     * Set up views for incomplete or future runs
     */
    private void setUpViews() {
        if(!mPlanProfile.getMenuCode().equalsIgnoreCase("R")){
            mRunSaveType = RunDetailActivity.RunSaveType.RUN;

            // The plan's paces are a comma-separated list, and the first entry becomes the
            // profile's pace: "6.0,6.5" gives 6.0. A non-numeric entry throws
            // NumberFormatException.
            String[] paces = mPlanProfile.getPaces().split(",");
            mRunProfile.setRestReason("");
            // Plan distance is divided by 1000 for the profile: 5000 becomes 5.0.
            mRunProfile.setRunDistance((float) (mPlanProfile.getDistance() / 1000.0));
            mRunProfile.setRunPace(Float.valueOf(paces[0]));
            ApplicoLogger.d(LOG_TAG, "PACE = " + paces[0]);
            mRunProfile.setIsRest(0);
            mRunProfile.setSync(0);

            // calculate total time
            Float[] floatPaces = new Float[paces.length];
            StringBuffer timeString = new StringBuffer();
            StringBuffer paceString = new StringBuffer();
            if(mDistanceType.equalsIgnoreCase("km")){
                for(int i = 0; i < paces.length; i++) {
                    floatPaces[i] = Float.valueOf(paces[i]);

                    if(i == 0){
                        // The undivided plan distance times the first pace goes to
                        // convertLongToHHMMSS without the 60000 factor that setUpRunData uses.
                        timeString.append(Utility.convertLongToHHMMSS(
                                (long) Double.parseDouble(String.valueOf(mPlanProfile.getDistance() * floatPaces[i]))));

                        // The second argument is true only for miles, so here parsePlanPaces gets
                        // false.
                        paceString.append(Utility.parsePlanPaces(mPlanProfile.getPaces(), !mDistanceType.equalsIgnoreCase("km"))[i]);
                    }

                    if(i == 1){
                        paceString.append("-");
                        paceString.append(Utility.parsePlanPaces(mPlanProfile.getPaces(), !mDistanceType.equalsIgnoreCase("km"))[i]);
                    }
                }

                // KM
                mScheduledRunTime.setText(timeString.toString());
                // Plan distance is divided by 1000 for display, so the plan holds it in the
                // smaller unit, and the profile likewise takes it divided by 1000 as its run
                // distance.
                mScheduledRunDistance.setText( String.valueOf(mPlanProfile.getDistance() / 1000.0) + " " + getString(R.string.km_text).toLowerCase(Locale.US));
                mScheduledRunPace.setText(paceString.toString() + " " + "min" + " / " + "km");
            } else {


                // The plan distance is converted before dividing by 1000, which gives thousandths
                // of a mile. 5000 becomes about 3106.86, later shown as 3.11 mi after the division
                // and rounding.
                float convertedDistance = Utility.convertKMToMiles((float) mPlanProfile.getDistance());

                for(int i = 0; i < paces.length; i++) {
                    // Each pace is scaled to minutes per mile, matching the converted distance it
                    // is multiplied by.
                    floatPaces[i] = Float.valueOf(paces[i]) * 1.609344F;

                    if(i == 0){
                        ApplicoLogger.d(LOG_TAG, String.valueOf((long) Double.parseDouble(String.valueOf(floatPaces[i] * convertedDistance))));
                        timeString.append(Utility.convertLongToHHMMSS((long) Double.parseDouble(String.valueOf(floatPaces[i] * convertedDistance))));

                        paceString.append(Utility.parsePlanPaces(mPlanProfile.getPaces(), !mDistanceType.equalsIgnoreCase("km"))[i]);
                    }
                    if(i == 1){
                        paceString.append("-");
                        paceString.append(Utility.parsePlanPaces(mPlanProfile.getPaces(), !mDistanceType.equalsIgnoreCase("km"))[i]);
                    }
                }

                //MILES
                mScheduledRunTime.setText(timeString.toString());
                mScheduledRunDistance.setText(String.valueOf(Utility.toTwoDecimalPlaces(convertedDistance / 1000)) + " " + getString(R.string.mi_text).toLowerCase(Locale.US));
                mScheduledRunPace.setText(paceString.toString() + " " + "min" + " / " + "mi");
            }

            //set up the actual run stats
            mActualRunDistance.setText(mScheduledRunDistance.getText().toString());
            mActualRunPace.setText(mScheduledRunPace.getText().toString());
            mActualRunTime.setText(mScheduledRunTime.getText().toString());
        } else {
            // The profile keeps its isRest value of 0 here; only the save type and the filler
            // texts mark the rest day.
            mRunSaveType = RunDetailActivity.RunSaveType.REST;
            //no pace
            mScheduledRunTime.setText(getString(R.string.log_run_pace_filler));
            mScheduledRunDistance.setText(getString(R.string.log_run_pace_filler));
            mScheduledRunPace.setText(getString(R.string.log_run_pace_filler));
        }

        // mPlanPhase must be non-null for run days and rest days alike.
        mScheduledRunType.setText(mPlanPhase.getMessageName());
        mScheduledRunDesc.setText(mPlanPhase.getMessageDesc());

        String[] mParcedDate = mPlanProfile.getDate().split("/");
        int color = Utility.getPhaseColor(getActivity().getApplicationContext(),
                mPlanProfile.getPhaseCode(), true);

        mMonthText.setText(getResources().getStringArray(R.array.months_longhand_uppercase)[Integer.parseInt(mParcedDate[1]) -1]);
        mDayText.setText(mParcedDate[2]);
        mYearText.setText(mParcedDate[0]);
        mContentBkgrd.setBackgroundColor(color);
        mDateBkgrd.setBackgroundColor(color);

        // On a rest day this stores the filler text as the total time.
        mRunProfile.setRunTotalTime(mScheduledRunTime.getText().toString());
    }

    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3){
        // The spinner position is kept as the index into mRestReasons (the spinner's entries).
        mRestId = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0){
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.run_info_actual_distance:
                // Passes only the number before the first space: "5.000 km" gives "5.000".
                showDistancePickerDialog(Utility.DIALOG_TYPE.DISTANCE_PICKER,
                        mActualRunDistance.getText().toString().split(" ")[0]);
                break;
            case R.id.run_info_actual_time:
                showTimePickerDialog(Utility.DIALOG_TYPE.TIME_PICKED,
                        mActualRunTime.getText().toString());
                break;
        }
    }

    @Override
    public void onNumberPicked(String number, Utility.DIALOG_TYPE dialogType) {
        if (dialogType.equals(Utility.DIALOG_TYPE.DISTANCE_PICKER)) {
            if (mDistanceType.equalsIgnoreCase("km")) {
                mActualRunDistance.setText(number + " " + "km");
                mRunProfile.setRunDistance(Float.valueOf(number));

            } else {
                mActualRunDistance.setText(number + " " + "mi");
                float kmDistance = 1.609344F * Float.valueOf(number);
                mRunProfile.setRunDistance(kmDistance);

            }

        } else if (dialogType.equals(Utility.DIALOG_TYPE.TIME_PICKED)) {
            mActualRunTime.setText(number);
            mRunProfile.setRunTotalTime(mActualRunTime.getText().toString());
        }

        //set the planned stats to be the actual ones
        mScheduledRunDistance.setText(mActualRunDistance.getText().toString());
        mScheduledRunTime.setText(mActualRunTime.getText().toString());

        // convert for pace
        calculatePace();
    }

    /**
     * Works from the displayed texts, not the profile, so the distance is in the display unit and
     * the pace is per km or per mile. A per-mile pace is divided by 1.609344 before storing: 9.656
     * min/mi becomes 6.0 min/km.
     */
    private void calculatePace() {
        Long timeLong = Utility.convertHHMMSSToLong(
                mActualRunTime.getText().toString(), getSherlockActivity());

        float milesLong = Float.valueOf(
                mActualRunDistance.getText().toString().split(" ")[0]);

        float pace = Utility.calculateTotalPace(timeLong, milesLong);
        String paceString = Utility.convertPacetoString(pace);

        if (mDistanceType.equalsIgnoreCase("km")) {
            mActualRunPace.setText(paceString + " " + "min" + " " + "/" + " " +
                    "km");
            mRunProfile.setRunPace(pace);

        } else {

            mActualRunPace.setText(paceString + " " + "min" + " " + "/" + " " + "mi");
            mRunProfile.setRunPace(pace / 1.609344F);
        }

        ApplicoLogger.d(LOG_TAG, "PACE TOTAL = " + pace);

        mScheduledRunPace.setText(mActualRunPace.getText().toString());
    }

    /**
     * Send the rest to the logging service
     */
    private void uploadRest() {
        // The date comes from the profile and the reason from the spinner index. The reply reaches
        // onReceiveResult with the SYNC_REST code.
        String dateString = mRunProfile.getRunTimeStamp();
        String restReason = mRestReasons[mRestId];

        Intent intent = new Intent(getSherlockActivity(), LoggingRunService.class);
        intent.setAction("ACTION_LOGGING_REST");
        intent.putExtra("date", dateString);
        intent.putExtra("rest_reason", restReason);
        intent.putExtra("EXTRA_REQUEST_CODE", SYNC_REST);
        intent.putExtra("EXTRA_RESULT_RECEIVER",
                mResultReceiver);

        getSherlockActivity().startService(intent);
    }

    /**
     * Send the run to the logging service
     */
    private void uploadRun() {
        
        Intent intent = new Intent(getSherlockActivity(), LoggingRunService.class);
        intent.setAction("ACTION_LOGGING_RUN");
        intent.putExtra("date", mRunProfile.getRunTimeStamp());
        intent.putExtra("distance_in_metres", mRunProfile.getRunDistance() * 1000);
        intent.putExtra("pace_in_seconds_per_km", mRunProfile.getRunPace() * 60);
        ApplicoLogger.d("RUNLOG", "RUN INFO " + mRunProfile.getRunPace());
        intent.putExtra("time_in_seconds", mRunProfile.getRunTotalTime());
        intent.putExtra("EXTRA_REQUEST_CODE", SYNC_RUN);
        intent.putExtra("EXTRA_RESULT_RECEIVER", mResultReceiver);
        intent.putExtra("gear_links", "");
        intent.putExtra("gear_attributes", "");
        intent.putExtra("laps", LapsProfile.marshallList(mLaps));
        intent.putExtra("waypoints", GPSMarker.marshallList(mMarkers));
        intent.putExtra("EXTRA_PLAN_LINK", mRunProfile.getPlanLink());
        
        getSherlockActivity().startService(intent);
    }

    /*******************************************************************
     * Database access methods                                         *
     *******************************************************************/

    /**
     * Add a rest to the database
     */
    private void addRestToDB() {
        //prepare the values to enter a rest to the database
        String dateString = mRunProfile.getRunTimeStamp();
        String restReason = mRestReasons[mRestId];

        RunProfile run = new RunProfile();
        run.setRouteMapLink("");

        // A random 130-bit number in base 32. Since 32 is 2 to the fifth, it has at most 26
        // digits.
        run.setRunLink(new BigInteger(130, new SecureRandom()).toString(32));
        run.setRestReason(restReason);
        run.setRunTimeStamp(dateString);
        run.setIsRest(1);
        run.setLastRunString("");
        run.setPlanLink("");
        run.setRunDistance(0);
        run.setRunPace(0);
        run.setRunTotalTime("");

        // insertRun returns the new row id as a string, and Long.parseLong throws if it is not
        // numeric.
        long _id = Long.parseLong(RunAsicsHelper.insertRun(getSherlockActivity(), run));
        run.set_id(Long.toString(_id));

        /** Add the lap fake */
        LapsProfile laps = new LapsProfile();
        laps.setLapID(_id);
        laps.setLapsTimeStamp(run.getRunTimeStamp());
        laps.setLapsDistance(0);
        laps.setLapsTotalTime("fake");
        laps.setLapsPace(0);
        laps.setLapNumber("fake");
        laps.setSync(0);
        LapsAsicsHelper.insertLaps(getSherlockActivity(), laps);

        // The offline path never shows the dialog; the fallback from onReceiveResult has already
        // dismissed it there.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        // finish that activity
        getSherlockActivity().finish();
        
        Toast.makeText(getSherlockActivity(), R.string.log_rest_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * Add a run to the database
     */
    private void addRunToDB() {

        // Stores mRunProfile itself with empty gear and route fields and a fresh random
        // 26-digit-at-most link.
        if(mRunProfile != null ){
            mRunProfile.setGearLinks("");
            mRunProfile.setRouteMapLink("");
            mRunProfile.setNewGearLinks("");
            mRunProfile.setRunLink(new BigInteger(130, new SecureRandom()).toString(32));

            long _id = Long.parseLong(RunAsicsHelper.insertRun(getSherlockActivity(), mRunProfile));
            mRunProfile.set_id(Long.toString(_id));

            // insert the laps
            if(mRunProfile.hasLaps()){
                for(int i = 0; i < mRunProfile.getLaps().size(); i++){
                    mRunProfile.getLaps().get(i).setLapID(_id);
                    LapsAsicsHelper.insertLaps(getSherlockActivity(), mRunProfile.getLaps().get(i));

                }
            }

            /** Add the lap fake */
            LapsProfile laps = new LapsProfile();
            laps.setLapID(_id);
            laps.setLapsTimeStamp(mRunProfile.getRunTimeStamp());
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

        // finish that activity
        getSherlockActivity().finish();
        
        Toast.makeText(getSherlockActivity(), R.string.log_run_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        if(mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }

        if(resultData != null ){
            // getInt returns 0 when the key is missing, so only an explicit 1 leads to syncing and
            // a toast.
            int error = resultData.getInt("SERVICE_ERROR_RESPONSE");
            if(error == 1){

                if(resultCode == SYNC_RUN || resultCode == SYNC_REST){
                    getSyncedRuns();
                    Toast.makeText(getSherlockActivity(), R.string.log_run_success, Toast.LENGTH_LONG).show();

                } else {
                    getSyncedRuns();
                    Toast.makeText(getSherlockActivity(), R.string.log_rest_success, Toast.LENGTH_LONG).show();
                }
            }

        } else {
            // no result data, save locally instead
            if(resultCode == SYNC_RUN){
                addRunToDB();
            } else if(resultCode == SYNC_REST){
                addRestToDB();
            }
        }
    }

    /**
     * start asicsService to sync the screens
     */
    private void getSyncedRuns(){
        // Requests a refresh with code 3 and finishes the activity at once, without waiting for
        // the reply.
        Intent intent = new Intent(getSherlockActivity(), AsicsService.class);
        intent.setAction("com.telvedex.myasics.ACTION_GET_ACTIVITY");
        intent.putExtra("EXTRA_REQUEST_CODE", 3);
        intent.putExtra("EXTRA_RESULT_RECEIVER", mResultReceiver);
        getSherlockActivity().startService(intent);

        getSherlockActivity().finish();
    }

    @Override
    public void onLogRunRadioClicked(Utility.DIALOG_LOG_RUN_TYPE runType) {

        switch (runType) {
            case NOW:
                getActivity().finish();
                break;
            case MANUAL:
                mLogRestLayout.setVisibility(View.GONE);
                mLogRunLayout.setVisibility(View.VISIBLE);
                mActualRunDistance.setOnClickListener(this);
                mActualRunTime.setOnClickListener(this);

                //from rest to run
                if(mRunSaveType.equals(RunDetailActivity.RunSaveType.REST)){
                    mRunProfile.setRunDistance(0);
                    mRunProfile.setRunTotalTime("00:00:00");
                    mRunProfile.setRunPace(0);

                    // set up the actual stats
                    mActualRunDistance.setText("0");
                    mActualRunPace.setText("0");
                    mActualRunTime.setText("00:00:00");

                    //set the scheduled stats
                    mScheduledRunDistance.setText(mActualRunDistance.getText().toString());
                    mScheduledRunTime.setText(mActualRunTime.getText().toString());

                    calculatePace();
                }

                mRunSaveType = RunDetailActivity.RunSaveType.RUN;
                break;
            case REST:
                mLogRestLayout.setVisibility(View.VISIBLE);
                mLogRunLayout.setVisibility(View.GONE);
                // mRestId changes only once this listener is attached, so the first reason stays
                // chosen until the spinner fires.
                mLogRestSpinner.setOnItemSelectedListener(this);
                mRunSaveType = RunDetailActivity.RunSaveType.REST;
                break;
        }
    }

}
