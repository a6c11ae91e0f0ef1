/*
 * Records a rest day with a chosen reason, either as a new rest entry or as an edit or delete of
 * an existing run. onCreate reads the trigger extra, copies reason keys and labels from the
 * application's SharedWorker, picks the run to edit, and then activityCreated sets the initial
 * reason, date and visible controls. onResume and the date picker rewrite the planned-day header
 * from the SharedWorker's current day, which they also refresh. onLogRest hands the rest to the
 * SharedWorker and closes. onActivityDelete removes the run; for an online run it waits for a
 * local broadcast before closing. The SharedWorker's run lists, current day and caches are state
 * shared with the rest of the app.
 */
package com.zallavex.structure.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.library.DateUtility;
import com.zallavex.structure.model.MADay;
import com.zallavex.structure.model.MAMenu;
import com.zallavex.structure.model.MARun;
import com.zallavex.structure.model.SharedWorker;
import com.zallavex.structure.utility.Constants;
import com.zallavex.structure.utility.DeliveryBox;
import com.zallavex.structure.utility.GtmUtils;

import java.util.ArrayList;
import java.util.Date;

public class ActivityLogARest extends FragmentActivity {

    /**
     * Which screen opened this one, read from the "trigger" extra in both onCreate and
     * activityResumed; it decides the labels and visible controls, whether the date can change,
     * and whether postRest edits a run or creates one.
     */
    private Constants.LogARestTrigger trigger;
    ProgressDialog progressDialog;
    /**
     * Run being edited: for kLogARest_FromActivityEdit it comes from DeliveryBox, otherwise it is
     * the current day's run; it can stay null.
     */
    private MARun run;
    /**
     * Keys and display labels are read by position: activityCreated and the reason dialog take the
     * key and the label at the same index.
     */
    private ArrayList<String> restReasonKeys = new ArrayList<String>();
    private ArrayList<String> restReasons = new ArrayList<String>();
    /**
     * Holds a reason key, not a display label; postRest writes it into the run's restReason.
     */
    private String selectedReason;
    private SharedWorker sharedWorker;
    /**
     * Date for the rest: taken from the edited run, else the current plan day, else now; the date
     * picker replaces it.
     */
    private Date selectedDate;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();

        setContentView(R.layout.activity_log_a_rest);

        // Takes the application-wide SharedWorker from MAApplication; the run lists, plan, login
        // state and current day are all read from it afterwards.
        if (sharedWorker == null && this.sharedWorker == null)
            this.sharedWorker = ((MAApplication) this.getApplicationContext()).sharedWorker;

        Bundle extras = this.getIntent().getExtras();
        if (extras != null)
            this.trigger = (Constants.LogARestTrigger) extras.getSerializable("trigger");

        // Keys follow the order of restReasonKeyArray; a key is added even when its dictionary
        // label is null, while the label list grows only for non-null labels.
        ArrayList<String> arr = this.sharedWorker.restReasonKeyArray;
        for (int j = 0; j < arr.size(); j++) {
            String key = arr.get(j);
            Log.v("Rest reason key", key);
            this.restReasonKeys.add(key);
            String reason = this.sharedWorker.restReasonDictionary.get(key);
            if (reason != null) {
                Log.v("Rest reason", reason);
                this.restReasons.add(reason);
            }
        }

        // For the edit trigger, the run object is looked up in DeliveryBox by the string key
        // passed in the "run" extra; other triggers use the run attached to the SharedWorker's
        // current day, if there is one.
        if (this.trigger == Constants.LogARestTrigger.kLogARest_FromActivityEdit) {
            String run_key = extras.getString("run");
            this.run = (MARun) DeliveryBox.getInstance().get(run_key);
        } else {
            if (this.sharedWorker.currentDayForRun != null) {
                this.run = this.sharedWorker.currentDayForRun.run;
            }
        }

        // From the plan, the action button starts hidden; onSelectOptions makes it visible once a
        // reason is picked.
        if (this.trigger == Constants.LogARestTrigger.kLogARest_FromPlan) {
            ((Button) this.findViewById(R.id.button_action)).setText(this.getResources().getString(R.string.Save_Rest));
            ((Button) this.findViewById(R.id.button_action)).setVisibility(View.GONE);
        }

        // Created here but registered only in onActivityDelete for online runs, against the
        // "kNotification_RestDeleted" action.
        this.deleteRestDidFinishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Unregisters itself first, so it handles only one completion per registration.
                LocalBroadcastManager.getInstance(ActivityLogARest.this).unregisterReceiver(ActivityLogARest.this.deleteRestDidFinishReceiver);

                // Tells other screens to reload their activity data now that the server delete has
                // finished.
                Intent activityShouldReload = new Intent("kNotification_ActivityShouldReload");
                LocalBroadcastManager.getInstance((MAApplication) getApplicationContext()).sendBroadcast(activityShouldReload);

                // end the progress indicator
                if (ActivityLogARest.this.progressDialog != null && ActivityLogARest.this.progressDialog.isShowing())
                    ActivityLogARest.this.progressDialog.dismiss();

                discardAndClose();
            }
        };

        // Must run after run, trigger and the reason lists are set, because it reads all of them.
        activityCreated();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rewrites the plan title and content each time the screen comes to the front, replacing
        // the placeholders set by activityCreated.
        activityResumed();

        // Pushes an open-screen event named "Log a rest" through GtmUtils on every resume, not
        // only on the first.
        GtmUtils.pushOpenScreenEvent(this, "Log a rest");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Closes without saving anything; the slide animations move the screen out to the right.
     */
    public void onNavLeft(View view) {
        this.finish();
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Back behaves exactly like the left navigation button, so nothing is saved.
     */
    public void onBackPressed() {
        this.onNavLeft(null);
    }

    /**
     * Lists the reason labels in their stored order; the tapped row index selects both the label
     * shown and the key kept.
     */
    public void onSelectOptions(View view) {

        String[] list = new String[this.restReasons.size()];
        for (int i = 0; i < this.restReasons.size(); i++)
            list[i] = this.restReasons.get(i);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(list, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                ((TextView) ActivityLogARest.this.findViewById(R.id.rest_reason_textview)).setText(ActivityLogARest.this.restReasons.get(which));

                // Keeps the key at the tapped index, not the label; postRest stores this key.
                ActivityLogARest.this.selectedReason = ActivityLogARest.this.restReasonKeys.get(which);

                ((Button) ActivityLogARest.this.findViewById(R.id.button_action)).setVisibility(View.VISIBLE);
            }
        });

        builder.show();
    }

    /**
     * Chooses the starting reason and date. If the run's restReason equals a key, that key and the
     * label at the same index are used; with keys [a, b, c] and restReason "b", selectedReason
     * becomes "b" and the label is restReasons.get(1).
     */
    private void activityCreated() {

        String selectedReasonInfo = "";

        if (this.run != null) {
            if (this.run.restReason != null) {
                for (int j = 0; j < this.restReasonKeys.size(); j++) {
                    String reasonKey = this.restReasonKeys.get(j);
                    if (reasonKey.equals(this.run.restReason)) {
                        this.selectedReason = reasonKey;
                        if (this.restReasons != null)
                            selectedReasonInfo = this.restReasons.get(j);
                        break;
                    }
                }
            }
            // The run's date is taken even when its reason matched no key.
            this.selectedDate = this.run.date;
        }

        // Falls back to the first key and first label when no run reason matched; with empty lists
        // selectedReason stays null.
        if (this.selectedReason == null)
            if (this.restReasonKeys != null && this.restReasonKeys.size() > 0)
                if (this.restReasons != null && this.restReasons.size() > 0) {
                    this.selectedReason = this.restReasonKeys.get(0);
                    selectedReasonInfo = this.restReasons.get(0);
                }

        // Date fallback order: the run's date, then the SharedWorker's current day date, then the
        // current time.
        if (this.selectedDate == null) {
            if (this.sharedWorker.currentDayForRun != null)
                this.selectedDate = this.sharedWorker.currentDayForRun.date;
            else
                this.selectedDate = new Date();
        }

        // Placeholder header texts; activityResumed replaces the title and content right after,
        // during onResume.
        String s = this.getResources().getString(R.string.Planned);
        ((TextView) this.findViewById(R.id.textview_plan_title)).setText(s);

        s = this.getResources().getString(R.string.Rest);
        ((TextView) this.findViewById(R.id.textview_plan_content)).setText(s);
        // Pace starts as a single space; updateDayForRun fills it from the day's paces after a
        // date is picked.
        s = " ";
        ((TextView) this.findViewById(R.id.textview_plan_pace)).setText(s);

        s = selectedReasonInfo;
        ((TextView) this.findViewById(R.id.rest_reason_textview)).setText(s);

        // Only the edit trigger shows the delete area. The date button shows for the log menu's
        // triggers, the ones onDateChange acts for. Every other trigger shows the run details title.
        if (this.trigger == Constants.LogARestTrigger.kLogARest_FromActivityEdit) {
            ((TextView) this.findViewById(R.id.navigation_header_title)).setText(this.getResources().getString(R.string.Log_a_rest));
            ((Button) this.findViewById(R.id.button_action)).setText(this.getResources().getString(R.string.LOG_A_REST));
            ((TextView) this.findViewById(R.id.button_change_date)).setVisibility(View.GONE);
            ((FrameLayout) this.findViewById(R.id.framelayout_delete_activity)).setVisibility(View.VISIBLE);
        } else if (this.trigger == Constants.LogARestTrigger.kLogARest_FromRun) {
            ((TextView) this.findViewById(R.id.navigation_header_title)).setText(this.getResources().getString(R.string.Log_a_rest));
            ((TextView) this.findViewById(R.id.button_change_date)).setVisibility(View.GONE);
            ((Button) this.findViewById(R.id.button_action)).setText(this.getResources().getString(R.string.LOG_A_REST));
            ((FrameLayout) this.findViewById(R.id.framelayout_delete_activity)).setVisibility(View.GONE);
        } else {
            ((TextView) this.findViewById(R.id.navigation_header_title)).setText(this.getResources().getString(R.string.Run_details));
            ((TextView) this.findViewById(R.id.button_change_date)).setVisibility(this.trigger == Constants.LogARestTrigger.kLogARest_FromActivity
                    || this.trigger == Constants.LogARestTrigger.kLogARest_FromMenu ? View.VISIBLE : View.GONE);
            ((Button) this.findViewById(R.id.button_action)).setText(this.getResources().getString(R.string.LOG_A_REST));
            ((FrameLayout) this.findViewById(R.id.framelayout_delete_activity)).setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the header. The title is "Planned" when there is no current day, otherwise "Planned
     * at" plus that day's localized date.
     */
    private void activityResumed() {

        Bundle extras = this.getIntent().getExtras();
        if (extras != null)
            this.trigger = (Constants.LogARestTrigger) extras.getSerializable("trigger");

        MADay day = this.sharedWorker.currentDayForRun;

        String s;
        if (day == null)
            s = this.getResources().getString(R.string.Planned);
        else
            s = this.getResources().getString(R.string.Planned_at) + " " + DateUtility.localizedStringFromDate(day.date);

        // For the edit trigger, the title uses the run's date, and the shared current day is
        // reloaded for that date so the content below describes the edited run's plan day.
        if (this.trigger == Constants.LogARestTrigger.kLogARest_FromActivityEdit) {
            s = this.getResources().getString(R.string.Planned_at) + " " + DateUtility.localizedStringFromDate(this.selectedDate);
            this.sharedWorker.refreshCurrentDayForRun(this.selectedDate);
            day = this.sharedWorker.currentDayForRun;
        }
        ((TextView) this.findViewById(R.id.textview_plan_title)).setText(s);

        // Fallback content when no day applies: logged in with no planned runs or not logged in
        // gives the no-plan text; logged in with planned runs gives the outside-plan text.
        if (this.sharedWorker.loginState == SharedWorker.LoginState.kLoginState_Done) {
            if (this.sharedWorker.plan.plannedRuns == null)
                s = this.getResources().getString(R.string.You_dont_have_a_training_plan);
            else
                s = this.getResources().getString(R.string.Outside_your_training_plan);
        } else
            s = this.getResources().getString(R.string.You_dont_have_a_training_plan);
        // With a day, the content is its distance plus the menu's short name. Menu code "R" shows
        // the short name alone, and a code missing from plan.menus shows the distance alone. Code
        // "F/C" is passed to getDistanceString as combined.
        if (day != null) {
            boolean isCombined = false;
            String code = day.menuCode;
            if ("F/C".equals(code)) isCombined = true;
            String distanceString = this.sharedWorker.getDistanceString(day.distanceInMeters, isCombined, false);

            MAMenu menu = null;
            if (this.sharedWorker.plan != null)
                if (this.sharedWorker.plan.menus != null)
                    menu = this.sharedWorker.plan.menus.get(day.menuCode);

            if (menu != null) {
                String menuName = menu.shortName;
                if (day.menuCode.equals("R"))
                    s = menuName;
                else
                    s = distanceString + ' ' + menuName;
            } else
                s = distanceString;
        }

        ((TextView) this.findViewById(R.id.textview_plan_content)).setText(s);
    }

    /**
     * Formats a plan distance with one decimal. In miles, 5000 m gives 3.1069 mi, times 10 plus
     * 0.5 truncates to 31, printed "3.1mi".
     */
    private String composePlanDistanceString(MADay day) {
        String distanceString = null;
        if (this.sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {
            double distMile = day.distanceInMeters / 1609.343994140625;
            int distMileNormInt = (int) (distMile * 10 + 0.5);
            distanceString = String.format("%d.%dmi", distMileNormInt / 10, distMileNormInt % 10);
        } else {
            // Adding 50 m rounds to the nearest 100 m before splitting: 5049 becomes 5099, giving
            // "5.0km"; 5050 becomes 5100, giving "5.1km".
            int distInMInt = (int) day.distanceInMeters;
            distInMInt += 50;
            int distanceInKm = distInMInt / 1000;
            int distanceIn100M = distInMInt % 1000;
            distanceIn100M = distanceIn100M / 100;
            distanceString = String.format("%d.%dkm", distanceInKm, distanceIn100M);
        }
        return distanceString;
    }

    /**
     * Only the activity and menu triggers open the picker; for any other trigger the tap does
     * nothing.
     */
    public void onDateChange(View view) {
        if (this.trigger == Constants.LogARestTrigger.kLogARest_FromActivity || this.trigger == Constants.LogARestTrigger.kLogARest_FromMenu)
            this.showDateInputPicker();
    }

    private void showDateInputPicker() {
        String yearString;
        String monthString;
        String dayString;
        int year, month, day;

        Date date = this.selectedDate;

        // Splits selectedDate into numbers by formatting it; "MM" is 1-based, so 1 is subtracted
        // below for DatePickerDialog, which expects a 0-based month.
        yearString = DateUtility.stringFromDate(date, "yyyy");
        year = Integer.parseInt(yearString);
        monthString = DateUtility.stringFromDate(date, "MM");
        month = Integer.parseInt(monthString);
        dayString = DateUtility.stringFromDate(date, "dd");
        day = Integer.parseInt(dayString);

        DatePickerDialog dlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public
            void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                // rebuild date
                String yearString = String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                // The picker's month is 0-based, so the string above adds 1: a pick of 5 March
                // arrives as 2 and 5, becomes month 03 and day 05, and is parsed back with the
                // same pattern.
                Date date = DateUtility.dateFromString(yearString, "yyyy-MM-dd");

                String s = ActivityLogARest.this.getResources().getString(R.string.Planned_at) + " " + DateUtility.localizedStringFromDate(date);
                ((TextView) ActivityLogARest.this.findViewById(R.id.textview_plan_title)).setText(s);

                ActivityLogARest.this.selectedDate = date;

                // Reloads the shared current day for the picked date; postRest links a new rest to
                // that day.
                ActivityLogARest.this.updateDayForRun(date);
            }
        }, year, month - 1, day);

        dlg.setTitle(this.getResources().getString(R.string.Set_date));

        DatePicker dp = dlg.getDatePicker();
        // Blocks focus on the picker's child views, so its fields cannot take keyboard focus for
        // typing.
        dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        dlg.show();
    }

    /**
     * Reloads the plan day for the date and rewrites content and pace. The content is the menu's
     * full name, plus the distance unless the name equals the Rest string. A code not in
     * plan.menus shows the distance only.
     */
    private void updateDayForRun(Date date) {

        this.sharedWorker.refreshCurrentDayForRun(date);

        MADay day = this.sharedWorker.currentDayForRun;

        String s = null;

        if (day != null)
            if (this.sharedWorker.plan != null) {

                MAMenu menu = this.sharedWorker.plan.menus.get(day.menuCode);
                s = menu != null ? menu.name : null;
                // A plan day whose menu code the plan does not list shows its distance only.
                if (menu == null)
                    s = this.composePlanDistanceString(day);
                else if (s != null) {
                    if (s.equals(this.getResources().getString(R.string.Rest)))
                        s = this.getResources().getString(R.string.Rest);
                    else
                        s = s + " " + this.composePlanDistanceString(day);
                }
            }

        // Same fallback rules as activityResumed: it depends on login state and on whether
        // plannedRuns is null.
        if (s == null)
            if (this.sharedWorker.loginState == SharedWorker.LoginState.kLoginState_Done) {
                if (this.sharedWorker.plan.plannedRuns == null)
                    s = this.getResources().getString(R.string.You_dont_have_a_training_plan);
                else
                    s = this.getResources().getString(R.string.Outside_your_training_plan);
            } else
                s = this.getResources().getString(R.string.You_dont_have_a_training_plan);

        ((TextView) this.findViewById(R.id.textview_plan_content)).setText(s);

        // Without a day the pace row is reset to a single space.
        s = " ";
        if (day != null)
            s = this.composePaceString(day);

        ((TextView) this.findViewById(R.id.textview_plan_pace)).setText(s);
    }

    /**
     * Turns stored paces, in seconds per km, into m:ss text; any pace count other than 1, 2 or 4
     * gives a single space.
     */
    private String composePaceString(MADay day) {

        String returnString = " ";
        ArrayList<Integer> paceArray = day.paces;
        if (paceArray != null) {
            int count = paceArray.size();
            // One pace: 330 s/km prints "5:30/km"; in miles 330 × 1.609344 = 531.08, plus 0.5
            // truncates to 531, printed "8:51/mi".
            if (count == 1) {
                double paceInSecondsPerKm = 0;
                paceInSecondsPerKm = (double) paceArray.get(0);
                if (this.sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {
                    int paceInSecondsPerMile = (int) (paceInSecondsPerKm * 1.609344 + 0.5);
                    int paceInMin = paceInSecondsPerMile / 60;
                    int paceInSec = paceInSecondsPerMile % 60;
                    returnString = String.format("%d:%02d/mi", paceInMin, paceInSec);
                } else {
                    int paceInSecondsPerKmInt = (int) (paceInSecondsPerKm + 0.5);
                    int paceInMin = paceInSecondsPerKmInt / 60;
                    int paceInSec = paceInSecondsPerKmInt % 60;
                    returnString = String.format("%d:%02d/km", paceInMin, paceInSec);
                }
            } else if (count == 2 || count == 4) {

                // With two or four paces only the first two are read; each is rounded to whole
                // seconds as in the single case.
                double paceInSecondsPerKm0 = 0;
                double paceInSecondsPerKm1 = 0;
                paceInSecondsPerKm0 = (double) paceArray.get(0);
                paceInSecondsPerKm1 = (double) paceArray.get(1);
                if (this.sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {
                    int paceInSecondsPerMile0 = (int) (paceInSecondsPerKm0 * 1.609344 + 0.5);
                    int paceInSecondsPerMile1 = (int) (paceInSecondsPerKm1 * 1.609344 + 0.5);
                    int paceInMinute0 = paceInSecondsPerMile0 / 60;
                    paceInSecondsPerMile0 = paceInSecondsPerMile0 % 60;
                    int paceInMinute1 = paceInSecondsPerMile1 / 60;
                    paceInSecondsPerMile1 = paceInSecondsPerMile1 % 60;
                    // The second pace is printed first: paces [300, 330] give "5:30-5:00/km".
                    returnString = String.format("%d:%02d-%d:%02d/mi", paceInMinute1, paceInSecondsPerMile1, paceInMinute0, paceInSecondsPerMile0);
                } else {
                    int paceInSecondsPerKmInt0 = (int) (paceInSecondsPerKm0 + 0.5);
                    int paceInSecondsPerKmInt1 = (int) (paceInSecondsPerKm1 + 0.5);
                    int paceInMinute0 = paceInSecondsPerKmInt0 / 60;
                    paceInSecondsPerKmInt0 = paceInSecondsPerKmInt0 % 60;
                    int paceInMinute1 = paceInSecondsPerKmInt1 / 60;
                    paceInSecondsPerKmInt1 = paceInSecondsPerKmInt1 % 60;
                    returnString = String.format("%d:%02d-%d:%02d/km", paceInMinute1, paceInSecondsPerKmInt1, paceInMinute0, paceInSecondsPerKmInt0);
                }
            }
        }
        return returnString;
    }

    /**
     * Edit path: stores the chosen key on the run and sends it; the online list is searched first,
     * then the local one. Other triggers build a new rest run, add it to the local list, write the
     * caches and send it when logged in.
     */
    private void postRest() {

        boolean done = false;

        if (this.trigger != null && this.trigger == Constants.LogARestTrigger.kLogARest_FromActivityEdit) {

            this.run.restReason = this.selectedReason;

            if (this.run.syncState == MARun.SyncState.kSyncState_Online) {
                if (this.sharedWorker.runArrayOnline != null) {

                    // indexOf finds the run by equals; when it is found, the slot is overwritten
                    // and editRest sends the change.
                    int idx = this.sharedWorker.runArrayOnline.indexOf(this.run);

                    if (idx >= 0) {
                        this.sharedWorker.runArrayOnline.set(idx, this.run);
                        this.sharedWorker.editRest(this.run);
                        done = true;
                    }
                }

                // Only reached when the run was not found in runArrayOnline; a run found locally
                // is sent with postRest instead of editRest.
                if (done != true) {

                    if (this.sharedWorker.runArrayLocal != null) {
                        int idx = this.sharedWorker.runArrayLocal.indexOf(this.run);

                        if (idx >= 0) {
                            this.sharedWorker.runArrayLocal.set(idx, this.run);
                            this.sharedWorker.postRest(this.run);

                            done = true;
                        }
                    }
                }

            } else {
                // Runs not marked online are sent as new with postRest.
                this.sharedWorker.postRest(this.run);
            }
        } else {

            MARun run = new MARun();
            run.date = this.selectedDate;
            run.isRest = true;
            run.restReason = this.selectedReason;

            // Links the new rest to whichever plan day the SharedWorker currently holds, as last
            // set by onCreate's caller, activityResumed or updateDayForRun.
            MADay day = this.sharedWorker.currentDayForRun;
            if (day != null) {
                run.plannedRunLink = day.link;
                run.plannedRunMenuCode = day.menuCode;
                run.plannedRunDistanceInMetres = day.distanceInMeters;
            }
            // Added before the caches are written, so the run log cache includes the new rest.
            this.sharedWorker.runArrayLocal.add(run);

            // write out the caches
            this.sharedWorker.writeRunLogCache();
            this.sharedWorker.writeGearCache();

            // Without an auth token or a finished login, the rest exists only in the local list
            // and cache.
            if (this.sharedWorker.account.authToken != null)
                if (this.sharedWorker.loginState == SharedWorker.LoginState.kLoginState_Done) {
                    this.sharedWorker.postRest(run);
                }
        }
    }


    /**
     * Saves and closes at once; it does not wait for any network result from postRest or editRest.
     */
    public void onLogRest(View view) {

        this.postRest();

        this.finish();
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public BroadcastReceiver deleteRestDidFinishReceiver;

    /**
     * Shared close path for a finished delete, with the same slide animations as back navigation.
     */
    private void discardAndClose() {
        this.finish();
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Asks for confirmation first. Online runs are deleted through the SharedWorker, and the
     * screen closes when "kNotification_RestDeleted" arrives. Other runs are removed from the
     * local list and cache, and the screen closes at once.
     */
    public void onActivityDelete(View view) {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(R.string.Are_you_sure_you_want_to_delete_this_logx_This_action_cannot_be_undone_);
        alertBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                if (ActivityLogARest.this.run.syncState == MARun.SyncState.kSyncState_Online) {

                    // Registers before calling deleteRest, so a completion broadcast sent during
                    // or right after the call reaches the receiver.
                    LocalBroadcastManager.getInstance(ActivityLogARest.this).registerReceiver(ActivityLogARest.this.deleteRestDidFinishReceiver, new IntentFilter("kNotification_RestDeleted"));

                    ActivityLogARest.this.sharedWorker.deleteRest(ActivityLogARest.this.run);

                    // show progress dlg
                    String progMsg = ActivityLogARest.this.getResources().getString(R.string.Loading___);
                    // The last argument makes the dialog cancelable; cancelling only hides it, and
                    // the receiver still closes the screen when the broadcast arrives.
                    ActivityLogARest.this.progressDialog = ProgressDialog.show(ActivityLogARest.this, null, progMsg, false, true);
                } else {
                    // A run not in runArrayLocal is skipped silently, but the reload broadcast and
                    // close still happen.
                    int idx = ActivityLogARest.this.sharedWorker.runArrayLocal.indexOf(ActivityLogARest.this.run);
                    if (idx >= 0) {
                        ActivityLogARest.this.sharedWorker.runArrayLocal.remove(idx);

                        // write out the cache
                        ActivityLogARest.this.sharedWorker.writeRunLogCache();
                    }

                    // notify so that the view controller can reload
                    Intent tmpIntent = new Intent("kNotification_ActivityShouldReload");
                    LocalBroadcastManager.getInstance((MAApplication) getApplicationContext()).sendBroadcast(tmpIntent);

                    ActivityLogARest.this.discardAndClose();
                }
            }
        });
        // Cancel has no listener, so it only dismisses the dialog and leaves the run untouched.
        alertBuilder.setNegativeButton(R.string.CANCEL, null);
        alertBuilder.create().show();
    }
}
