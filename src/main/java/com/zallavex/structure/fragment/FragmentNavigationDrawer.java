/*
 * A side navigation drawer that shows a header and a menu list inside one ListView. The header
 * holds the user's name and either a start-new-plan prompt or a plan progress summary (goal, runs
 * done against planned, distance, weeks to the event). Item choices go to the host activity
 * through NavigationDrawerCallbacks. The host must call setUp with its DrawerLayout to connect the
 * action-bar toggle. The header is rebuilt from the application's shared SharedWorker whenever a
 * local broadcast reports a change to login, plan, runs or units; receivers are registered in
 * onCreate and removed in onDestroy.
 */
package com.zallavex.structure.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.library.DateUtility;
import com.zallavex.structure.activities.ActivityMain;
import com.zallavex.structure.model.MADay;
import com.zallavex.structure.model.MAPlan;
import com.zallavex.structure.model.MARun;
import com.zallavex.structure.model.SharedWorker;

import java.util.ArrayList;
import java.util.Date;

public class FragmentNavigationDrawer extends Fragment {
    /**
     * Bundle key that carries mCurrentSelectedPosition across recreation, and the default
     * SharedPreferences key recording that the drawer has been opened at least once.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * View-type ids returned by SideMenuAdapter.getItemViewType. ListView requires them to run
     * from 0 to getViewTypeCount()-1, so they must stay 0, 1 and 2 unless the count changes with
     * them.
     */
    private static int SIDEMENU_ICON_ITEM = 0;
    private static int SIDEMENU_NO_ICON_ITEM = 1;
    private static int SIDEMENU_SECTION_ITEM = 2;

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    /**
     * Last position passed to selectItem. It starts at 0, is restored in onCreate and is written
     * back in onSaveInstanceState.
     */
    private int mCurrentSelectedPosition = 0;
    /**
     * True when the fragment was rebuilt from saved state; setUp then skips opening the drawer
     * automatically.
     */
    private boolean mFromSavedInstanceState;
    /**
     * In-memory copy of PREF_USER_LEARNED_DRAWER. It is read in onCreate and set on the first
     * onDrawerOpened.
     */
    private boolean mUserLearnedDrawer;

    /**
     * Parallel arrays indexed by adapter position: row labels and icon resource ids. A 0 icon
     * marks a row without an icon, and those ids are never drawn because configure only loads
     * icons for icon-type rows. Both arrays must keep the same length and order that
     * getItemViewType assumes.
     */
    private String[] arrayMenuItems;
    private int[] arrayMenuIcons;

    /**
     * Header views filled by refreshAccountName and refreshPlanContent; they stay null until
     * onCreateView has run.
     */
    private View startNewPlanLayout;
    private View planDetailLayout;
    private TextView userNameTextView;
    private TextView planGoalTextView;
    private TextView planRunsTextView;
    private TextView planDistanceTextView;
    private TextView planWeeksTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded here, before the host calls setUp, because setUp uses it to decide whether to
        // open the drawer.
        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);

        // Restoring the position here makes the callback below report the same item after
        // recreation as before.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }

        // The list and drawer layout don't exist yet, so selectItem only records the position. It
        // can still notify the host, because onAttach has already set mCallbacks.
        selectItem(mCurrentSelectedPosition);

        // planLoadedReceiver is registered under three actions and runChangedReceiver under four.
        // A single unregisterReceiver call in onDestroy removes every filter registered for a
        // receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginDidFinishedReceiver, new IntentFilter("kNotification_LoginDidFinish"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(planLoadedReceiver, new IntentFilter("kNotification_LoginDidFinish"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(runChangedReceiver, new IntentFilter("kNotification_RunLoaded"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(planLoadedReceiver, new IntentFilter("kNotification_createPlanDidFinish"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(planLoadedReceiver, new IntentFilter("kNotification_PlanTerminated"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(runChangedReceiver, new IntentFilter("kNotification_RunUploaded"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(runChangedReceiver, new IntentFilter("kNotification_RunEdited"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(runChangedReceiver, new IntentFilter("kNotification_RunDeleted"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(unitChangedReceiver, new IntentFilter("kNotification_UnitChanged"));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets onCreateOptionsMenu add the global menu while the drawer is open.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        // menu items
        Resources res = getActivity().getResources();
        // This order fixes adapter indices: 0 to 3 are icon rows, 4 is the section title, and 5 to
        // 7 are action rows without icons, exactly as getItemViewType expects.
        arrayMenuItems = new String[] {res.getString(R.string.Run),
                res.getString(R.string.Plan),
                res.getString(R.string.Activity),
                res.getString(R.string.Settings),
                res.getString(R.string.ACTIONS),
                res.getString(R.string.Run_now),
                res.getString(R.string.Log_a_run_manually),
                res.getString(R.string.Log_a_rest_now)
        };

        arrayMenuIcons = new int[] {R.drawable.sidemenu_run_icon,
                R.drawable.sidemenu_plan_icon,
                R.drawable.sidemenu_activity_icon,
                R.drawable.sidemenu_setting_icon,
                0, 0, 0, 0
        };

        // The header becomes list position 0, so each ListView click position is one higher than
        // the matching adapter index. It is added before setAdapter, which older ListView versions
        // require.
        View headerView = inflater.inflate(R.layout.view_sidemenu_header, null, false);
        userNameTextView = (TextView)headerView.findViewById(R.id.username_textview);
        mDrawerListView.addHeaderView(headerView);

        // Plan creation is delegated to the host, which must be an ActivityMain for the cast in
        // startNewPlan to succeed.
        Button startnewPlanButton = (Button)headerView.findViewById(R.id.button_start_new_plan);
        startnewPlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNewPlan();
            }
        });

        // adapter
        SideMenuAdapter adapter = new SideMenuAdapter();
        mDrawerListView.setAdapter(adapter);
        // This listener replaces the one set above. Because of the header, list position 5 is
        // adapter index 4, the section title row, so clicks on it are ignored. Every other
        // position, including the header's 0, is passed to selectItem unchanged.
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> list, View view, int position, long id) {
                if (position != 5) {
                    selectItem(position);
                }
            }
        });

        // header
        startNewPlanLayout = mDrawerListView.findViewById(R.id.layout_start_new_plan);
        planDetailLayout = mDrawerListView.findViewById(R.id.layout_plan_detail);
        planGoalTextView = (TextView)mDrawerListView.findViewById(R.id.plan_goal_textview);
        planRunsTextView = (TextView)mDrawerListView.findViewById(R.id.plan_runs_textview);
        planDistanceTextView = (TextView)mDrawerListView.findViewById(R.id.plan_distance_textview);
        planWeeksTextView = (TextView)mDrawerListView.findViewById(R.id.plan_weeks_textview);

        // Fills the header from the current shared state straight away; later updates arrive
        // through the broadcast receivers.
        refreshAccountName();
        refreshPlanContent();

        return mDrawerListView;
    }

    public boolean isDrawerOpen() {
        // Returns false until setUp has supplied a DrawerLayout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * The host calls this once the fragment's container view is in the activity layout. fragmentId
     * names that container, which is then used to open, close and query the drawer.
     * onConfigurationChanged and onOptionsItemSelected use mDrawerToggle, so setUp must run before
     * either of them.
     */
    public void setUp( int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer callbacks can arrive after the fragment has been removed, when
                // getActivity() would return null.
                if (!isAdded()) {
                    return;
                }

                // Rebuilds the options menu so onCreateOptionsMenu sees the new open or closed
                // state.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // The flag is written with apply(), which saves asynchronously. The field is
                // updated at once so later opens skip the write.
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().supportInvalidateOptionsMenu();
            }
        };

        // The drawer opens by itself only on first use: not once the user has opened it, and not
        // after a recreation.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // syncState is posted so it runs after the current layout pass, once the DrawerLayout has
        // restored its open or closed state and the toggle icon can match it.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * This runs from onCreate, where the list and drawer are still null, and from list clicks,
     * where the position counts the header row. The value is stored and passed to the host
     * unchanged.
     */
    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            // Marks the row as checked so the list shows the current selection.
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            // Closing the drawer after a choice lets the host's new content be seen at once.
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }

        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * LocalBroadcastManager delivers on the main thread, so these receivers can update views
     * directly. Login refreshes the name; plan, run and unit events redraw the plan summary.
     */
    private BroadcastReceiver loginDidFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshAccountName();
        }
    };

    private BroadcastReceiver planLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshPlanContent();
        }
    };

    private BroadcastReceiver runChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshPlanContent();
        }
    };

    private BroadcastReceiver unitChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshPlanContent();
        }
    };

    /**
     * Builds "first last" from the shared account and treats a null field or the literal text
     * "null" as absent. With only a first name set, the text keeps a trailing space. Without an
     * account the label is cleared. Any NullPointerException, for example from getActivity()
     * before attachment, is swallowed and the label keeps its previous text.
     */
    public void refreshAccountName() {
        try {
            SharedWorker sharedWorker = ((MAApplication) getActivity().getApplicationContext()).sharedWorker;
            if (sharedWorker.account != null) {
                String userName = "";

                if (sharedWorker.account.firstName != null && !sharedWorker.account.firstName.equals("null")) {
                    userName = sharedWorker.account.firstName + " ";
                }

                if (sharedWorker.account.lastName != null && !sharedWorker.account.lastName.equals("null")) {
                    userName = userName + sharedWorker.account.lastName;
                }

                if ( userNameTextView != null ) {
                    userNameTextView.setText(userName);
                }
            } else {
                userNameTextView.setText("");
            }
        } catch (NullPointerException e) {

        }
    }

    /**
     * Returns early while detached, because the receivers may fire when there is no activity. The
     * method reads plan, runs, login state and unit from the shared SharedWorker on every call
     * instead of caching them.
     */
    public void refreshPlanContent() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        SharedWorker sharedWorker = (( MAApplication)activity.getApplicationContext()).sharedWorker;

        MAPlan plan = sharedWorker.plan;
        // With no plan or no event date, the start-new-plan prompt appears only after login has
        // finished; otherwise both header layouts are hidden.
        if (plan == null || plan.eventDate == null) {
            if (sharedWorker.loginState == SharedWorker.LoginState.kLoginState_Done) {
                planDetailLayout.setVisibility(View.GONE);
                startNewPlanLayout.setVisibility(View.VISIBLE);
            } else {
                planDetailLayout.setVisibility(View.GONE);
                startNewPlanLayout.setVisibility(View.GONE);
            }
            return;
        }

        // Maps course codes to a localized race name. Any other code leaves raceTypeString null
        // and empties the goal line, but the runs, distance and weeks lines below are still
        // filled.
        String raceTypeString = null;
        if (plan.courseCode.equals("full")) {
            raceTypeString = getActivity().getResources().getString(R.string.Marathon);
        } else if (plan.courseCode.equals("half")) {
            raceTypeString = getActivity().getResources().getString(R.string.Half_Marathon);
        } else if (plan.courseCode.equals("10km")) {
            raceTypeString = getActivity().getResources().getString(R.string._10_kilometer);
        } else if (plan.courseCode.equals("5km")) {
            raceTypeString = getActivity().getResources().getString(R.string._5_kilometer);
        } else if (plan.courseCode.equals("10mi")) {
            raceTypeString = getActivity().getResources().getString(R.string._10_mile);
        } else if (plan.courseCode.equals("5mi")) {
            raceTypeString = getActivity().getResources().getString(R.string._5_mile);
        }

        if (raceTypeString != null) {
            String html;
            // Splits the predicted time. For example, 12345 s gives 3 h with 1545 s left, then 25
            // min and 45 s, shown as "3:25:45". Under an hour, 1500 s gives "25:00".
            int totSeconds = plan.predictedTimeInSeconds;
            int hours = totSeconds / 3600; totSeconds = totSeconds % 3600;
            int minutes = totSeconds / 60; totSeconds = totSeconds % 60;
            String raceTimeString;

            if (hours == 0) {
                raceTimeString = String.format("%d:%02d", minutes, totSeconds);
            } else {
                raceTimeString = String.format("%d:%02d:%02d", hours, minutes, totSeconds);
            }

            String raceDateString = SharedWorker.sharedMediumDateOnlyFormatter().format(plan.eventDate);
            // Chinese locales use "/" between the bold race name, time and date. Other locales put
            // R.string.in and R.string.on there.
            if (sharedWorker.acceptLanguage().equals("zh-CN") || sharedWorker.acceptLanguage().equals("zh-TW")) {
                html = String.format("<b>%s</b> %s <b>%s</b> %s <b>%s</b>", raceTypeString, "/", raceTimeString, "/", raceDateString);
            } else {
                html = String.format("<b>%s</b> %s <b>%s</b> %s <b>%s</b>", raceTypeString, getActivity().getResources().getString(R.string.in), raceTimeString, getActivity().getResources().getString(R.string.on), raceDateString);
            }

            planGoalTextView.setText(Html.fromHtml(html));
        } else {
            planGoalTextView.setText("");
        }

        // get plan informations from the plan
        Date startDay = plan.plannedRuns.get(0).date;
        Date endDay = plan.plannedRuns.get(plan.plannedRuns.size()-1).date;
        Date eventDay = plan.eventDate;
        Date today = new Date();

        int countDiff = (int)DateUtility.daysBetween(startDay, eventDay);
        if (countDiff < 0) {
            countDiff = 0;
        }

        ArrayList<MADay> days = new ArrayList<MADay>(countDiff);
        String targetDateString = DateUtility.stringFromDate(today, "yyyy-MM-dd");

        int numberOfRunsInPlan = 0;
        int numberOfRunsDown = 0;

        double distanceRunInPlan = 0.0f;
        double distanceRunDown = 0.0f;

        // calculate runs in plan
        ArrayList<MADay> plannedDays = new ArrayList<MADay>();
        for ( int i = 0; i < plan.plannedRuns.size(); i++ ) {
            MADay day = plan.plannedRuns.get(i);
            if (DateUtility.isSameDate(day.date, today)) {
                plannedDays.add(day);
                continue;
            }

            if (day.date.after(today) && day.date.before(eventDay)) {
                plannedDays.add(day);
            }

        }

        for ( MADay day : plannedDays) {
            numberOfRunsInPlan++;
            distanceRunInPlan += day.distanceInMeters;
        }

        // loop through all runs
        ArrayList<MARun> runs;

        // loop through runs in online
        runs = sharedWorker.runArrayOnline;
        for (int i = 0; i < runs.size(); i++) {
            MARun run = runs.get(i);
            if (run.isRest) {
                continue;
            }

            boolean runInPlan = false;
            if (DateUtility.isSameDate(run.date, startDay)) {
                runInPlan = true;
            } else if(DateUtility.isSameDate(run.date, endDay)) {
                runInPlan = true;
            } else if (run.date.after(startDay) && run.date.before(endDay)) {
                runInPlan = true;
            }

            if (runInPlan) {
                numberOfRunsDown++;
                distanceRunDown += run.distanceInMeters;
            }
        }

        // loop through runs in local data
        runs = sharedWorker.runArrayLocal;
        for (int i = 0; i < runs.size(); i++) {
            MARun run = runs.get(i);
            if (run.isRest) {
                continue;
            }

            boolean runInPlan = false;
            if (DateUtility.isSameDate(run.date, startDay)) {
                runInPlan = true;
            } else if(DateUtility.isSameDate(run.date, endDay)) {
                runInPlan = true;
            } else if (run.date.after(startDay) && run.date.before(endDay)) {
                runInPlan = true;
            }

            if (runInPlan) {
                numberOfRunsDown++;
                distanceRunDown += run.distanceInMeters;
            }
        }

        // Whole weeks left until the event: 20 days gives 2 and 6 days gives 0. A negative result
        // after the event is clamped to 0 further down.
        int weeks = (int)(DateUtility.daysBetween(today, eventDay) / 7);

        String doneRunString;
        if (numberOfRunsDown > 1) {
            doneRunString = numberOfRunsDown + "";

        } else {
            doneRunString = numberOfRunsDown + "";

        }

        String plannedRunString;
        // Uses singular "run" for 0 or 1 and the plural above 1, giving for example " / 12 runs".
        if (numberOfRunsInPlan > 1) {
            plannedRunString = " / " + numberOfRunsInPlan + " " + getActivity().getResources().getString(R.string.runs);

        } else {
            plannedRunString = " / " + numberOfRunsInPlan + " " + getActivity().getResources().getString(R.string.run);
        }

        // The achieved figure gets the first color and the planned total is appended in the second
        // color, so one TextView reads like "3 / 12 runs" in two tones.
        Spannable doneSpannable = new SpannableString(doneRunString);
        doneSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#12295C")), 0, doneRunString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        planRunsTextView.setText(doneSpannable);

        Spannable plannedSpannable = new SpannableString(plannedRunString);
        plannedSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#B5B5B5")), 0, plannedRunString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        planRunsTextView.append(plannedSpannable);

        String distanceDownString;
        String distanceInPlanString;

        // The done distance is cut off at the localized unit text so only its number shows, while
        // the planned total keeps its unit. This relies on the formatted string containing that km
        // or mi text.
        if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Km) {
            distanceDownString = sharedWorker.getKmOneDigit(distanceRunDown, false);
            distanceDownString = distanceDownString.substring(0, distanceDownString.indexOf(getResources().getString(R.string.km)));
            distanceInPlanString = " / " + sharedWorker.getKmOneDigit(distanceRunInPlan, false);
        } else {
            distanceDownString = sharedWorker.getMileOneDigit(distanceRunDown, false);
            distanceDownString = distanceDownString.substring(0, distanceDownString.indexOf(getResources().getString(R.string.mi)));
            distanceInPlanString = " / " + sharedWorker.getMileOneDigit(distanceRunInPlan, false);
        }

        Spannable distFirstSpannable = new SpannableString(distanceDownString);
        distFirstSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#12295C")), 0, distanceDownString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        planDistanceTextView.setText(distFirstSpannable);

        Spannable distSecondSpannable = new SpannableString(distanceInPlanString);
        distSecondSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#B5B5B5")), 0, distanceInPlanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        planDistanceTextView.append(distSecondSpannable);

        String weekFirstString;
        // Clamping keeps the label from showing a negative count once the event date has passed.
        if (weeks < 0) {
            weeks = 0;
        }

        // Uses "week" for 0 or 1 and "weeks" above 1, followed by the "to goal" text in the second
        // color.
        if (weeks > 1) {
            weekFirstString = weeks + " " + getActivity().getResources().getString(R.string.weeks);
        } else {
            weekFirstString = weeks + " " + getActivity().getResources().getString(R.string.week);
        }

        String weekSecondString = " " + getActivity().getResources().getString(R.string.to_goal);

        Spannable weekFirstSpannable = new SpannableString(weekFirstString);
        weekFirstSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#12295C")), 0, weekFirstString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        planWeeksTextView.setText(weekFirstSpannable);

        Spannable weekSecondSpannable = new SpannableString(weekSecondString);
        weekSecondSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#B5B5B5")), 0, weekSecondString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        planWeeksTextView.append(weekSecondSpannable);

        // The detail layout is shown only after all three summary lines are filled, replacing the
        // start-new-plan prompt.
        planDetailLayout.setVisibility(View.VISIBLE);
        startNewPlanLayout.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDestroy() {
        // Undoes every registration made in onCreate; each receiver is unregistered once, which
        // covers all of its filters.
        super.onDestroy();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginDidFinishedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(planLoadedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(runChangedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(unitChangedReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a later selectItem does not call into a detached activity.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, so the same item is reported after recreation.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Requires setUp to have created mDrawerToggle first.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app actions in the action bar. See also
        // showGlobalContextActionBar, which controls the top-left area of the action bar.
        if (mDrawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home/up press to open or close the drawer; other items fall
        // through to the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * While the drawer is open, the action bar shows the app name in standard navigation mode.
     */
    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.app_name);
    }

    private ActionBar getActionBar() {
        // The host must be an ActionBarActivity for this cast to succeed.
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Receives the raw position given to selectItem, which counts the header row when it comes
     * from a click.
     */
    public static interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private void startNewPlan() {
        ((ActivityMain)getActivity()).createPlan();
    }

    /**
     * Serves the eight rows from arrayMenuItems and arrayMenuIcons. Indices here exclude the list
     * header, which ListView adds in front of them.
     */
    public class SideMenuAdapter extends BaseAdapter {
        private class ItemHolder {
            TextView nameTextView;
            ImageView iconImageView;

            /**
             * Looks the views up again on every call, so the holder's fields only point at the row
             * most recently bound. The icon is set only for icon rows, because no-icon layouts are
             * not read for an icon view.
             */
            void configure(View v, int nViewType, String cellText, int iconResId) {
                if (nViewType == SIDEMENU_ICON_ITEM) {
                    iconImageView = (ImageView)v.findViewById(R.id.icon_imageview);
                    iconImageView.setImageDrawable(getResources().getDrawable(iconResId));
                }

                nameTextView = (TextView)v.findViewById(R.id.name_textview);
                nameTextView.setText(cellText);
            }
        }

        @Override
        public int getCount() {
            return arrayMenuItems.length;
        }


        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return arrayMenuItems[position];
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Index 4 gives the section type, 0 to 3 the icon type, and 5 or above the no-icon
            // type; for example 2 is an icon row and 6 is a plain row.
            return (position == 4)? SIDEMENU_SECTION_ITEM : ((position < 4)? SIDEMENU_ICON_ITEM : SIDEMENU_NO_ICON_ITEM);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ItemHolder holder;

            int nViewType = getItemViewType(position);
            // A row is inflated only when there is no recycled view. ListView recycles a view only
            // into a row of the same type, so a recycled view always carries the layout and holder
            // this type needs.
            if (v == null) {
                if (nViewType == SIDEMENU_ICON_ITEM) {
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.cell_sidemenu_item1, null);

                } else if (nViewType == SIDEMENU_NO_ICON_ITEM) {
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.cell_sidemenu_item2, null);

                } else {
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.cell_sidemenu_section, null);
                }

                holder = new ItemHolder();
                v.setTag(holder);

            } else {
                holder = (ItemHolder)v.getTag();   // recycle holder
            }

            // Section rows are left exactly as inflated, so arrayMenuItems[4] is never applied to
            // them.
            if (nViewType == SIDEMENU_ICON_ITEM || nViewType == SIDEMENU_NO_ICON_ITEM) {
                holder.configure(v, nViewType, arrayMenuItems[position], arrayMenuIcons[position]);
            }

            return v;
        }
    }
}
