/*
 * Shows the user's recorded runs and rest days in an expandable list, and uploads any unsynced
 * entry when its cloud icon is tapped. Work goes to background services: getSyncedRuns starts
 * AsicsService with request code 3, and a cloud tap starts LoggingRunService with code 201 for a
 * run or 202 for a rest. Each request carries the same DefaultResultReceiver. Every reply comes
 * back to onReceiveResult on the main thread, which marks uploads as synced in the local database,
 * swaps the row's cloud icon and asks for the runs again. The options menu and the log-run choice
 * open settings, the recording tab or a blank manual entry.
 */
package com.telvedex.myasics.fragment;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import com.telvedex.myasics.activity.phone.SettingsActivity;
import com.telvedex.myasics.adapter.RunExpandableListAdapter;
import com.telvedex.myasics.domain.GPSMarker;
import com.telvedex.myasics.helper.RunAsicsHelper;
import com.telvedex.myasics.service.AsicsService;
import com.telvedex.myasics.service.LoggingRunService;
import com.telvedex.myasics.utils.DefaultResultReceiver;
import com.telvedex.myasics.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the callback of its own DefaultResultReceiver, so replies from both services
 * arrive in onReceiveResult.
 */
public class UserActivityFragment extends BaseFragment implements DefaultResultReceiver.Callbacks {

    public static final String LOG_TAG = UserActivityFragment.class.getSimpleName();

    /**
     * Built in onCreateView; the click listener inside it reads each run back from it by group
     * position.
     */
    private RunExpandableListAdapter asicsAdapter;
    private ExpandableListView mExpandableListView;

    private ProgressDialog mProgressDialog;
    // rootview
    private View mRootView;
    private View mEmptyView;
    private HomeActivity mHomeActivity;
    /**
     * These hold the cloud icon and spinner of the row whose cloud was tapped most recently, so
     * any later reply changes that row. Both stay null until the first tap.
     */
    private ImageView mSyncCloud;
    private ProgressBar mSyncProgress;

    /**
     * Built once in onCreate and passed in every service intent; onDestroy detaches this fragment
     * from it.
     */
    private DefaultResultReceiver resultReceiver;
    private TextView txt_header_date;
    private TextView txt_header_dist;
    private TextView txt_header_time;
    private TextView txt_header_pace;
    private TextView txt_header_sync;
    /**
     * Loaded once per fragment in onCreate, from asset paths kept in string resources.
     */
    private Typeface stdBold, condensed, condensedItalic;

    /**
     * The arguments bundle is empty, so the fragment takes no parameters; setting it still makes
     * getArguments return a bundle rather than null.
     */
    public static UserActivityFragment newInstance() {
        UserActivityFragment fragment = new UserActivityFragment();

        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAnalyticsTag = LOG_TAG;
        setHasOptionsMenu(true);

        // Set up the result receiver handled on the main thread
        resultReceiver = new DefaultResultReceiver(new Handler(getSherlockActivity().getMainLooper()));
        // From here on, each reply calls onReceiveResult.
        resultReceiver.setReceiver(this);

        //init fonts
        condensedItalic = Typeface.createFromAsset(getSherlockActivity().getAssets(),
                String.valueOf(getString(R.string.fonts_condensedItalic)));
        condensed = Typeface.createFromAsset(getSherlockActivity().getAssets(),
                String.valueOf(getString(R.string.fonts_condensedHelvetica)));
        stdBold = Typeface.createFromAsset(getSherlockActivity().getAssets(),
                String.valueOf(getString(R.string.fonts_condensedstdBold)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_asicsactivity, container, false);

        // The cast throws ClassCastException if the host is not a HomeActivity; the progress
        // dialog below uses it as its context.
        mHomeActivity = (HomeActivity) getSherlockActivity();
        mExpandableListView = (ExpandableListView) mRootView.findViewById(R.id.expListView_asicsactivity_recordedactivities);

        txt_header_date = (TextView) mRootView.findViewById(R.id.txt_asicsactivity_recordedactivities_date);
        txt_header_dist = (TextView) mRootView.findViewById(R.id.txt_asicsactivity_recordedactivities_distance);
        txt_header_time = (TextView) mRootView.findViewById(R.id.txt_asicsactivity_recordedactivities_time);
        txt_header_pace = (TextView) mRootView.findViewById(R.id.txt_asicsactivity_recordedactivities_pace);
        txt_header_sync = (TextView) mRootView.findViewById(R.id.txt_asicsactivity_recordedactivities_sync);

        // init fonts
        txt_header_date.setTypeface(condensed);
        txt_header_dist.setTypeface(condensed);
        txt_header_time.setTypeface(condensed);
        txt_header_pace.setTypeface(condensed);
        txt_header_sync.setTypeface(condensed);

        mProgressDialog = new ProgressDialog(mHomeActivity);
        asicsAdapter = new RunExpandableListAdapter(getSherlockActivity(), null, null, null, null, 0, new RunExpandableListAdapter.ExpandableAdapterListener() {
            @Override
            public void onNewData(int current) {
                // Collapses every group except current. For example, with 4 groups and current 2,
                // groups 0, 1 and 3 are collapsed and group 2 is left as it was.
                int size = asicsAdapter.getGroupCount();
                for (int i = 0; i < size; i++) {
                    if (i != current)
                        mExpandableListView.collapseGroup(i);
                }
            }

            // Sync run to cloud
            @Override
            public void onCloudClick(View parentView) {

                // An offline tap only shows an error dialog; no service starts and the row's icon
                // is left unchanged.
                if (!isConnected()) {
                    showSingleButtonAlertDialog(R.string.alert_dialog_title_error, R.string.error_network_error, R.string.ok, Utility.DIALOG_TYPE.GPS_WEAK);
                } else {
                    // GET RUN
                    RunProfile run = (RunProfile) asicsAdapter.getGroup((Integer) parentView.getTag());
                    // DISPLAY PROGRESS BAR
                    if (run.getSync() != 1 && run.getIsRest() != 1) {
                        // Reached for an unsynced entry (sync other than 1) that is not a rest
                        // (isRest other than 1). The row's spinner replaces its cloud icon until
                        // onReceiveResult hides it.
                        mSyncProgress = (ProgressBar) parentView.findViewById(R.id.pb_asicsactivity_recordedactivities_parent_sync);
                        mSyncCloud = (ImageView) parentView.findViewById(R.id.img_asicsactivity_recordedactivities_parent_sync);
                        mSyncProgress.setVisibility(View.VISIBLE);
                        mSyncCloud.setVisibility(View.GONE);

                        // START SERVICE
                        Intent intent = new Intent(getSherlockActivity(), LoggingRunService.class);
                        // Run upload, tagged with request code 201. Units change on the way:
                        // distance is multiplied by 1000 and pace by 60, so 5.2 and 5.5 are sent
                        // as 5200 and 330.
                        intent.setAction("ACTION_LOGGING_RUN");
                        intent.putExtra("id", run.get_id());
                        intent.putExtra("date", run.getRunTimeStamp());
                        intent.putExtra("distance_in_metres", run.getRunDistance() * 1000);
                        intent.putExtra("time_in_seconds", run.getRunTotalTime());
                        intent.putExtra("EXTRA_REQUEST_CODE", 201);
                        intent.putExtra("pace_in_seconds_per_km", run.getRunPace() * 60);
                        intent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);
                        // Waypoints are sent as an empty list, so no GPS track goes with the
                        // upload.
                        intent.putExtra("waypoints", GPSMarker.marshallList(new ArrayList<GPSMarker>()));
                        intent.putExtra("laps", LapsProfile.marshallList(run.getLaps()));
                        intent.putExtra("EXTRA_PLAN_LINK", run.getPlanLink());
                        intent.putExtra("gear_links", run.getGearLinks());
                        intent.putExtra("gear_attributes", run.getNewGearLinks());
                        getSherlockActivity().startService(intent);

                    } else if (run.getSync() != 1 && run.getIsRest() != 0) {
                        // DISPLAY PROGRESS BAR
                        mSyncProgress = (ProgressBar) parentView.findViewById(R.id.pb_asicsactivity_recordedactivities_parent_sync);
                        // The first branch already took every isRest other than 1, so this one
                        // runs only for unsynced rests with isRest equal to 1. An entry with sync
                        // 1 starts nothing.
                        mSyncCloud = (ImageView) parentView.findViewById(R.id.img_asicsactivity_recordedactivities_parent_sync);
                        mSyncProgress.setVisibility(View.VISIBLE);
                        mSyncCloud.setVisibility(View.GONE);
                        // START SERVICE
                        Intent intent = new Intent(getSherlockActivity(), LoggingRunService.class);
                        // A rest upload sends only the id, date and reason, and is tagged with
                        // request code 202.
                        intent.setAction("ACTION_LOGGING_REST");
                        intent.putExtra("id", run.get_id());
                        intent.putExtra("date", run.getRunTimeStamp());
                        intent.putExtra("rest_reason", run.getRestReason());
                        intent.putExtra("EXTRA_REQUEST_CODE", 202);
                        intent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);
                        getSherlockActivity().startService(intent);


                    }
                }
            }
        });

        // attach the adapter
        mExpandableListView.setAdapter(asicsAdapter);

        // The runs are requested each time the view is built; the reply comes later in
        // onReceiveResult.
        getSyncedRuns();
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A result that comes after the screen is gone is dropped.
        resultReceiver.setReceiver(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_useractivity, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * getActiveNetworkInfo returns null when there is no active network, and that counts as
     * offline.
     */
    private boolean isConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSherlockActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result of this first call is discarded. Handled ids return true, and the default
        // branch returns super's result.
        super.onOptionsItemSelected(item);

        boolean returnValue = true;
        switch (item.getItemId()) {
            case R.id.menu_settings:
                Intent intent = new Intent(getSherlockActivity(), SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_log_run:
                showLogRunDialog();

                break;


            default:
                returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    /**
     * Tagged with request code 3. onReceiveResult compares resultCode with 3, 201 and 202.
     */
    private void getSyncedRuns() {
        Intent intent = new Intent(getSherlockActivity(), AsicsService.class);
        intent.setAction("com.telvedex.myasics.ACTION_GET_ACTIVITY");
        intent.putExtra("EXTRA_REQUEST_CODE", 3);
        intent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);
        getSherlockActivity().startService(intent);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {

        // Any reply hides the last tapped row's spinner, including a reply to the list request.
        if (mSyncProgress != null)
            mSyncProgress.setVisibility(View.GONE);

        if (resultData != null) {
            // getInt returns 0 when the key is missing, and 0 matches no branch, so such a reply,
            // like a null bundle, only hides the spinner.
            int errorResponse = resultData.getInt("SERVICE_ERROR_RESPONSE");
            if (errorResponse == 1) {

                // Codes 201 and 202 are uploads. The row is marked synced in the local database by
                // the id the service returns, and then the list is requested again.
                if (resultCode >= 201) {
                    try {
                        ContentValues values = new ContentValues();
                        values.put("sync", 1);
                        RunAsicsHelper.updateSync(getSherlockActivity(), values, resultData.getString("id"));

                        getSyncedRuns();


                    } catch (SQLiteException e) {
                        // The error is only logged, and the row still gets the synced icon below.
                        ApplicoLogger.e("Tag", "database does't exist yet");
                    }

                    mSyncCloud.setVisibility(View.VISIBLE);
                    mSyncCloud.setImageDrawable(getSherlockActivity().getResources().getDrawable(R.drawable.cloud_synched));
                }
                // This holds for 3, 201 and 202, so every successful reply scrolls the list to the
                // top. For example, code 3 only scrolls, while 201 marks the row, requests the
                // list again and then scrolls.
                if (resultCode >= 3) {
                    mExpandableListView.smoothScrollToPosition(0);
                }
            } else if (errorResponse == 2) {

                // On failure the icon goes back to the upload image so the entry can be tapped
                // again. Code 201 shows the upload error; any other code, 202 included, shows the
                // rest-failure message.
                mSyncCloud.setVisibility(View.VISIBLE);
                mSyncCloud.setImageDrawable(getSherlockActivity().getResources().getDrawable(R.drawable.cloud_upload));

                if (resultCode == 201) {
                    Toast.makeText(getSherlockActivity(), R.string.error_uploading_run, Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(getSherlockActivity(), R.string.log_rest_activity_failure, Toast.LENGTH_LONG).show();
                }
            } else if (errorResponse == 3) {

                //TODO = to implement error handler service response
                mSyncCloud.setVisibility(View.VISIBLE);
                // Handled the same way as errorResponse 2.
                mSyncCloud.setImageDrawable(getSherlockActivity().getResources().getDrawable(R.drawable.cloud_upload));

                if (resultCode == 201) {
                    Toast.makeText(getSherlockActivity(), R.string.error_uploading_run, Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(getSherlockActivity(), R.string.log_rest_activity_failure, Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    @Override
    public void onLogRunRadioClicked(Utility.DIALOG_LOG_RUN_TYPE logRunType) {

        switch (logRunType) {
            case NOW:
                // NOW opens no new screen: it moves the host's action bar to navigation item 0.
                // Any other host only logs a warning.
                if (mParentActivity instanceof HomeActivity)
                    mParentActivity.getSupportActionBar().setSelectedNavigationItem(0);
                else
                    ApplicoLogger.w(LOG_TAG, "Parent Activity is not HomeActivity");

                break;
            case MANUAL: {
                Intent mRunIntent = new Intent(getSherlockActivity(), RunDetailActivity.class);
                // A placeholder run with isRest 0: zero distance, time and pace, the text "null"
                // as plan and route links, and a null run link.
                RunProfile fakeRun = new RunProfile();

                // Set Data
                fakeRun.setIsRest(0);
                fakeRun.setPlanLink("null");
                fakeRun.setRouteMapLink("null");
                fakeRun.setRunTotalTime("0");
                // Today's date, which the detail screen shows and saves the run under; the plan of
                // that day, if any, goes with it below.
                fakeRun.setRunTimeStamp(Utility.getTodaysDatePrettyString());
                fakeRun.setRunPace(0f);
                fakeRun.setRunLink(null);
                fakeRun.setRunDistance(0f);
                // The empty marker list means the detail screen gets no waypoints, and the laps
                // come from the new profile's getLaps.
                List<GPSMarker> fakeMarkers = new ArrayList<GPSMarker>();

                mRunIntent.putExtra("runProfile", fakeRun);
                mRunIntent.putExtra("runViewType", RunDetailActivity.RunViewType.COMPLETE_RUN);
                mRunIntent.putExtra("waypoints", GPSMarker.marshallList(fakeMarkers));
                mRunIntent.putExtra("laps", LapsProfile.marshallList(fakeRun.getLaps()));

                // The plan for that date is looked up. If one is found, it is sent along with the
                // phase found by its menu code; if not, neither extra is sent.
                PlanProfile fakeRunProfile = Utility.getPlanByDate(getSherlockActivity().getApplicationContext(), fakeRun.getRunTimeStamp());
                if (fakeRunProfile != null) {
                    PlanMessageProfile phase = Utility.getPhase(getSherlockActivity().getApplicationContext(), fakeRunProfile.getMenuCode());
                    mRunIntent.putExtra("planProfile", fakeRunProfile);
                    mRunIntent.putExtra("planPhase", phase);
                }
                getSherlockActivity().startActivity(mRunIntent);
                break;
            }
            case REST: {
                Intent mIntent = new Intent(getSherlockActivity(), RunDetailActivity.class);
                // Built like the MANUAL placeholder, except that isRest is 1, so the detail screen
                // receives a rest entry.
                RunProfile fakeRest = new RunProfile();

                // Set Data
                fakeRest.setIsRest(1);
                fakeRest.setPlanLink("null");
                fakeRest.setRouteMapLink("null");
                fakeRest.setRunTotalTime("0");
                fakeRest.setRunTimeStamp(Utility.getTodaysDatePrettyString());
                fakeRest.setRunPace(0f);
                fakeRest.setRunLink(null);
                fakeRest.setRunDistance(0f);
                List<GPSMarker> fakeMarkers = new ArrayList<GPSMarker>();

                mIntent.putExtra("runProfile", fakeRest);
                mIntent.putExtra("runViewType", RunDetailActivity.RunViewType.COMPLETE_RUN);
                mIntent.putExtra("waypoints", GPSMarker.marshallList(fakeMarkers));
                mIntent.putExtra("laps", LapsProfile.marshallList(fakeRest.getLaps()));

                PlanProfile fakeRestProfile = Utility.getPlanByDate(getSherlockActivity().getApplicationContext(), fakeRest.getRunTimeStamp());
                if (fakeRestProfile != null) {
                    PlanMessageProfile phase = Utility.getPhase(getSherlockActivity().getApplicationContext(), fakeRestProfile.getMenuCode());
                    mIntent.putExtra("planProfile", fakeRestProfile);
                    mIntent.putExtra("planPhase", phase);
                }
                getSherlockActivity().startActivity(mIntent);
                break;
            }

            // Any other choice does nothing.
            default:
                break;
        }

    }

}
