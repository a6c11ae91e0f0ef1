/*
 * Shows the run-logging form: the entered distance, time, pace and date, set against the plan for
 * the run's day, with the gap between them. Entered values live in the LogRunTempModel singleton.
 * Plan data and unit settings come from the application's SharedWorker, and the run and its change
 * flags from the host ActivityLogARun. onCreateView finds the views, then initializeGUIElements
 * works out the planned ranges, fills the labels and calls initializeDiffPanel. That ends in
 * refreshPaceChange and checkShouldShowSaveRun. The time and distance pickers write to the model
 * and run the same refresh, so the gaps and the save button follow each edit.
 */
package com.zallavex.structure.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.library.DateUtility;
import com.zallavex.structure.activities.ActivityLogARun;
import com.zallavex.structure.model.LogRunTempModel;
import com.zallavex.structure.model.MADay;
import com.zallavex.structure.model.MAMenu;
import com.zallavex.structure.model.SharedWorker;
import com.zallavex.structure.model.SharedWorker.DistanceUnit;
import com.zallavex.structure.model.SharedWorker.LoginState;
import com.zallavex.structure.utility.Constants.LogARunTrigger;

import java.util.ArrayList;
import java.util.Date;

/**
 * Expects its host activity to be an ActivityLogARun: many methods cast getActivity() to it to
 * read the run, the trigger and the runChanged and gearsSelectionChanged flags.
 */
public class FragmentLogRunInfo extends Fragment {
    private static final String	ARG_PARAM1	= "param1";
    private static final String	TAG			= "FragmentCreatePlanStep1";
    private String		mParam1;
    
    private boolean		mShouldClearValues	= false;
    private boolean		planAvailable		= false;
    
    private View fragmentView;
    private Context	context;
    private SharedWorker sharedWorker;
    
    /**
     * Planned distance for the day in meters, used as the reference for the distance gap; it is
     * set only when the day is a non-rest plan day.
     */
    private double plannedDistanceInMeters;
    /**
     * Lower bound of the planned pace range in seconds per km; with one pace both bounds are
     * equal, with two or four paces this is the smallest of them.
     */
    private double plannedPaceInSecondPerKmFrom;
    private double plannedPaceInSecondPerKmTo;
    /**
     * Planned finish-time range in whole seconds, derived from the pace bounds and the planned
     * distance; a time between From and To counts as on plan and gets no sign.
     */
    private int plannedTimeInSecondFrom;
    private int plannedTimeInSecondTo;
    /**
     * Display strings for the planned values, shown in the original_* labels under the entered
     * values.
     */
    private String plannedDistanceString;
    private String plannedPaceString;
    private String plannedTimeString;
    
    /**
     * Gap labels, looked up in onCreateView before initializeGUIElements runs, because
     * initializeDiffPanel writes to them.
     */
    private TextView distanceDiffTextView;
    private TextView timeDiffTextView;
    private TextView paceDiffTextView;
    
    /**
     * Use this factory method to create a new instance of this fragment using
     * the provided parameters.
     * 
     * @param param1
     *            Parameter 1.
     * @return A new instance of fragment FragmentLogRunInfo.
     */
    public static FragmentLogRunInfo newInstance(String param1) {
        // Stores param1 in the arguments bundle so onCreate can read it back after the fragment is
        // recreated.
        FragmentLogRunInfo fragment = new FragmentLogRunInfo();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was built without newInstance, so the read is
        // guarded.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mShouldClearValues = getArguments().getBoolean(ARG_PARAM1);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // Inflated without attaching to the container; the fragment manager adds the returned view
        // itself.
        fragmentView = inflater.inflate(R.layout.fragment_log_run_info, container, false);
        
        context = getActivity();
        // The SharedWorker is taken from the MAApplication instance; onAttach does the same, so
        // whichever runs first sets it and the other keeps it.
        if ( sharedWorker == null ) {
            MAApplication app = (MAApplication)context.getApplicationContext();
            sharedWorker = app.sharedWorker;
        }
        distanceDiffTextView = (TextView)fragmentView.findViewById(R.id.distance_changed_value);
        timeDiffTextView = (TextView)fragmentView.findViewById(R.id.time_changed_value);
        paceDiffTextView = (TextView)fragmentView.findViewById(R.id.pace_changed_value);
        // Must run after the three gap labels are found, since it ends by filling them through
        // initializeDiffPanel.
        initializeGUIElements();
        
        return fragmentView;
    }

    public void onPause() {
        super.onPause();

    }

    public void onResume() {
        super.onResume();

    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the activity as context and takes the SharedWorker from the application, ready
        // before onCreateView needs it.
        try {
            context = activity;
            if ( sharedWorker == null ) {
                MAApplication app = (MAApplication)context.getApplicationContext();
                sharedWorker = app.sharedWorker;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement RunFragmentInteractionListener");
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void onDetach() {
        super.onDetach();

    }

    public void onLowMemory() {
        super.onLowMemory();

    }

    public void onDestroy() {
        super.onDestroy();

    }
    
    /**
     * Builds the whole form from the current plan day and the temp model. It sets the title,
     * description and planned labels, the unit captions and the entered values. Then it fills the
     * gap panel, sets the save button and wires the click handlers. The plan fields and
     * planAvailable it sets are read later by the picker callbacks.
     */
    private void initializeGUIElements() {
        String title = null;
        String description = "";
        TextView originalTimeView = (TextView)fragmentView.findViewById(R.id.original_time_value);
        // The planned labels start hidden and are shown again only when a non-rest plan day with a
        // menu is found below.
        originalTimeView.setVisibility(View.INVISIBLE);
        TextView originalDistanceView = (TextView)fragmentView.findViewById(R.id.original_distance);
        originalDistanceView.setVisibility(View.INVISIBLE);
        TextView originalPaceView = (TextView)fragmentView.findViewById(R.id.original_pace);
        originalPaceView.setVisibility(View.INVISIBLE);
        // Reset on each build so that a rest day, or a missing day or menu, leaves the gap panel
        // hidden.
        planAvailable = false;
        
        // The day chosen for this run; null means the run date has no plan day, handled in the
        // else branch further down.
        MADay aCurrentDay = sharedWorker.currentDayForRun;
        if ( aCurrentDay != null ) {
            if ( sharedWorker.plan != null ) {
                // The day points to its menu by code, so the menu's name and description come from
                // the plan's menu map.
                MAMenu aMenu = sharedWorker.plan.menus.get ( aCurrentDay.menuCode );
                if ( aMenu != null ) {
                    if ( aMenu.name != null ) {
                        // A menu whose name equals the localized Rest string marks a rest day: its
                        // title is the rest-day text and no plan values are compared.
                        if ( aMenu.name.equals ( this.getActivity().getResources().getString(R.string.Rest) ) ) {
                            title = this.getActivity().getResources().getString(R.string.Planned_rest_day);
                            planAvailable = false;
                        }
                        else {
                            // For a training day the title is the one-decimal distance in the
                            // user's unit followed by the menu name.
                            String distanceStr = composePlanDistanceString(aCurrentDay.distanceInMeters);
                            title = distanceStr + " " + aMenu.name;
                            
                            plannedDistanceInMeters = aCurrentDay.distanceInMeters;
                            planAvailable = true;
                            
                            // The number of paces picks the plan shape: one fixed pace, a from-to
                            // range, or two ranges for a fast part and the rest. Lists of any
                            // other length, or null, leave the planned fields as they were while
                            // planAvailable stays true.
                            ArrayList<Integer> paces = aCurrentDay.paces;
                            if ( paces != null ) {
                                if ( paces.size() == 1) {
                                    double secondPerKm = paces.get(0);
                                    plannedPaceString = sharedWorker.getPaceString(secondPerKm, true, false);
                                    plannedTimeString = sharedWorker.getTargetTimeString(secondPerKm, aCurrentDay.distanceInMeters);
                                    plannedDistanceString = sharedWorker.getDistanceString ( aCurrentDay.distanceInMeters, false, false );
                                    
                                    // Planned time is pace times kilometres, rounded to the
                                    // nearest second by adding 0.5 before the int cast; for
                                    // example 330 s/km over 10000 m gives 3300 s.
                                    plannedTimeInSecondFrom = (int)( secondPerKm * aCurrentDay.distanceInMeters / 1000.0 + 0.5 );
                                    plannedTimeInSecondTo = (int)( secondPerKm * aCurrentDay.distanceInMeters / 1000.0 + 0.5 );
                                    
                                    plannedPaceInSecondPerKmFrom = secondPerKm;
                                    plannedPaceInSecondPerKmTo = secondPerKm;
                                }
                                else if ( paces.size() == 2) {
                                    double secondPerKmFrom = paces.get(0);
                                    double secondPerKmTo = paces.get(1);
                                    plannedPaceString = sharedWorker.getPaceStringFrom(secondPerKmFrom, secondPerKmTo, true, false);
                                    plannedTimeString = sharedWorker.getTargetTimeString(secondPerKmFrom, secondPerKmTo, aCurrentDay.distanceInMeters);
                                    plannedDistanceString = sharedWorker.getDistanceString ( aCurrentDay.distanceInMeters, false, false );
                                    
                                    plannedTimeInSecondFrom = (int)(Math.min(secondPerKmFrom * aCurrentDay.distanceInMeters / 1000.0 + 0.5,
                                            secondPerKmTo * aCurrentDay.distanceInMeters / 1000.0 + 0.5));
                                    plannedPaceInSecondPerKmFrom = Math.min(secondPerKmFrom, secondPerKmTo);
                                    plannedTimeInSecondTo = (int)( Math.max(secondPerKmFrom * aCurrentDay.distanceInMeters / 1000.0 + 0.5,
                                            secondPerKmTo * aCurrentDay.distanceInMeters / 1000.0 + 0.5) );
                                    plannedPaceInSecondPerKmTo = Math.max(secondPerKmFrom, secondPerKmTo);
                                }
                                else if ( paces.size() == 4 ){
                                    double secondPerKmFrom1 = paces.get(0);
                                    double secondPerKmTo1 = paces.get(1);
                                    double secondPerKmFrom2 = paces.get(2);
                                    double secondPerKmTo2 = paces.get(3);
                                    plannedPaceString = sharedWorker.getPaceStringFrom(secondPerKmFrom1, secondPerKmTo1, secondPerKmFrom2,
                                            secondPerKmTo2, false, false);
                                    // The time text is built from two parts: the first range over
                                    // the fast distance and the second over what remains, joined
                                    // by a space.
                                    String part1TimeString = sharedWorker.getTargetTimeString(secondPerKmFrom1, secondPerKmTo1, sharedWorker.plan.fastDistance);
                                    String part2TimeString = sharedWorker.getTargetTimeString(secondPerKmFrom2, secondPerKmTo2, aCurrentDay.distanceInMeters - sharedWorker.plan.fastDistance);
                                    plannedTimeString = part1TimeString + " " + part2TimeString;
                                    plannedDistanceString = sharedWorker.getDistanceString ( aCurrentDay.distanceInMeters, true, false );
                                    
                                    // For the gap check the four paces collapse to one range, the
                                    // overall fastest to the overall slowest, applied to the whole
                                    // distance.
                                    plannedPaceInSecondPerKmFrom = Math.min(
                                            Math.min(Math.min(secondPerKmFrom1, secondPerKmTo1), secondPerKmFrom2), secondPerKmTo2);
                                    plannedTimeInSecondFrom = (int)(plannedPaceInSecondPerKmFrom * aCurrentDay.distanceInMeters / 1000.0 + 0.5);
                                    plannedPaceInSecondPerKmTo = Math.max(
                                            Math.max(Math.max(secondPerKmFrom1, secondPerKmTo1), secondPerKmFrom2), secondPerKmTo2);
                                    plannedTimeInSecondTo = (int)(plannedPaceInSecondPerKmTo * aCurrentDay.distanceInMeters / 1000.0 + 0.5);
                                }
                            }
                            
                            ((TextView) fragmentView.findViewById(R.id.original_time_value)).setVisibility(View.VISIBLE);
                            ((TextView)fragmentView.findViewById(R.id.original_distance)).setVisibility(View.VISIBLE);
                            ((TextView)fragmentView.findViewById(R.id.original_pace)).setVisibility(View.VISIBLE);
                            
                            ((TextView) fragmentView.findViewById(R.id.original_time_value)).setText(plannedTimeString);
                            ((TextView)fragmentView.findViewById(R.id.original_distance)).setText(plannedDistanceString);
                            ((TextView)fragmentView.findViewById(R.id.original_pace)).setText(plannedPaceString);
                        }
                    }//if ( aMenu.name != null ) {
                    if ( aMenu != null )
                        description = aMenu.description;
                } //if ( aMenu != null ) {
            }
        }//if ( aCurrentDay != null ) {
        else {
            // Without a plan day, a run dated strictly between the first and last planned runs
            // falls inside the plan, so it is labelled a rest day. This needs at least two planned
            // runs to form the span.
            if ( sharedWorker.plan.plannedRuns != null && sharedWorker.plan.plannedRuns.size() > 1 ){
                MADay minDay = sharedWorker.plan.plannedRuns.get(0);
                MADay maxDay = sharedWorker.plan.plannedRuns.get(sharedWorker.plan.plannedRuns.size()-1);
                if ( ((ActivityLogARun)getActivity()).getRun().date.getTime() > minDay.date.getTime()
                        &&  ((ActivityLogARun)getActivity()).getRun().date.getTime() < maxDay.date.getTime() )
                   title = this.getActivity().getResources().getString(R.string.Planned_rest_day); 
            }
        }
        // Any case that set no title gets a fallback. A logged-in user with planned runs is
        // outside the plan; a user with no planned runs, or not logged in, has no training plan.
        if (title == null){
            if ( sharedWorker.loginState == LoginState.kLoginState_Done ) {
                if ( sharedWorker.plan.plannedRuns == null ){
                    title = this.getActivity().getResources().getString(R.string.You_dont_have_a_training_plan);
                }
                else {
                    title = this.getActivity().getResources().getString(R.string.Outside_your_training_plan);
                }
            }
            else
                title = this.getActivity().getResources().getString(R.string.You_dont_have_a_training_plan);
        }
       
        ((TextView)fragmentView.findViewById(R.id.textview_description)).setText ( description );
        // The question-mark button appears only when there is description text to toggle.
        if ( "".equals ( description ) )
            ((ImageView)fragmentView.findViewById(R.id.description_button)).setVisibility(View.GONE);
        else 
            ((ImageView)fragmentView.findViewById(R.id.description_button)).setVisibility(View.VISIBLE);
        
        ((TextView)fragmentView.findViewById(R.id.textview_planned_note)).setText(title);
        ((TextView)fragmentView.findViewById(R.id.time_value)).setText(getTimeString(LogRunTempModel.sharedInstance().getSelectedTimeInSecond(), true));
        ((TextView)fragmentView.findViewById(R.id.date_textview)).setText(DateUtility.localizedStringFromDate(LogRunTempModel.sharedInstance().getSelectedDate()));
        
        // The column captions carry the unit, miles and min/mi or kilometres and min/km, matching
        // the units used by the string helpers below.
        if (sharedWorker.distanceUnit == DistanceUnit.kDistanceUnit_Mile) {
            Resources res = getActivity().getResources();
            ((TextView)fragmentView.findViewById(R.id.distance_note)).setText(res.getString(R.string.DISTANCE)+"("+res.getString(R.string.MI)+")");
            ((TextView)fragmentView.findViewById(R.id.pace_note)).setText(res.getString(R.string.PACE) + "(" + res.getString(R.string.MIN_MI) + ")");
        }
        else {
            Resources res = getActivity().getResources();
            ((TextView)fragmentView.findViewById(R.id.distance_note)).setText(res.getString(R.string.DISTANCE)+"("+res.getString(R.string.KM)+")");
            ((TextView)fragmentView.findViewById(R.id.pace_note)).setText(res.getString(R.string.PACE) + "(" + res.getString(R.string.MIN_KM) + ")");
        }
        
        ((TextView)fragmentView.findViewById(R.id.distance_value)).setText(getDistanceString(LogRunTempModel.sharedInstance().getSelectedDistanceInMeters()));
        
        ((TextView)fragmentView.findViewById(R.id.pace_value)).setText(getPaceString((int)LogRunTempModel.sharedInstance().getSelectedPaceInSecondPerKm()));
        
        // A run opened from an existing run counts as changed from the start, so the save button
        // shows at once. Otherwise it shows only if the gear selection changed.
        if ( ((ActivityLogARun)getActivity()).trigger == LogARunTrigger.kLogARun_FromRun ) {
            ((ActivityLogARun)getActivity()).runChanged = true;
            showSaveButton(((ActivityLogARun)getActivity()).runChanged || ((ActivityLogARun)getActivity()).gearsSelectionChanged);
        }
        else {
            ((ActivityLogARun)getActivity()).runChanged = false;
            showSaveButton(((ActivityLogARun)getActivity()).runChanged || ((ActivityLogARun)getActivity()).gearsSelectionChanged);
        }
        
        // Called after the entered values are on screen; it also recomputes the stored pace and
        // rechecks the save button.
        initializeDiffPanel();
        
        fragmentView.findViewById(R.id.distance_container).setOnClickListener(new OnClickListener (){

            @Override
            public void onClick(View v) {
                showDistanceInputPicker();
            }
            
        });
        fragmentView.findViewById(R.id.time_container).setOnClickListener(new OnClickListener (){

            @Override
            public void onClick(View v) {
                showTimeInputPicker();
            }
            
        });
        fragmentView.findViewById(R.id.date_container).setOnClickListener(new OnClickListener (){

            @Override
            public void onClick(View v) {
                // The date can be edited only when the form was opened with the FromActivity
                // trigger; taps in other modes do nothing.
                if (((ActivityLogARun)getActivity()).getTrigger() == LogARunTrigger.kLogARun_FromActivity) {
                    showDateInputPicker();
                }
            }
            
        });
        
        ((ImageView)fragmentView.findViewById(R.id.description_button)).setOnClickListener(new OnClickListener (){

            @Override
            public void onClick(View v) {
                showDescriptionDialog();
            }
            
        });
        ((Button)fragmentView.findViewById(R.id.button_save_run)).setOnClickListener(new OnClickListener () {

            @Override
            public void onClick(View v) {
                saveRunProcess();
            }
            
        });
        
        ((TextView)fragmentView.findViewById(R.id.textview_description)).setVisibility(View.GONE);
        // The change-date hint follows the same trigger rule as the date tap handler above.
        if ( ((ActivityLogARun)getActivity()).getTrigger() == LogARunTrigger.kLogARun_FromActivity ) {
            ((TextView)fragmentView.findViewById(R.id.button_change_date)).setVisibility(View.VISIBLE);
        }
        else {
            ((TextView)fragmentView.findViewById(R.id.button_change_date)).setVisibility(View.GONE);
        }
    }
    
    /**
     * Fills the three gap labels against the planned values when planAvailable is set, and hides
     * them otherwise. In both cases it then calls refreshPaceChange(false), which redoes the pace
     * label and gap and updates the save button.
     */
    private void initializeDiffPanel() {
        if (planAvailable) {
            distanceDiffTextView.setVisibility(View.VISIBLE);
            timeDiffTextView.setVisibility(View.VISIBLE);
            paceDiffTextView.setVisibility(View.VISIBLE);
            
            //initialize the difference texts
            {
                String diffString = "";
                int diffValue = 0;
                int currTime = LogRunTempModel.sharedInstance().getSelectedTimeInSecond();
                // Times inside the planned range leave diffValue at 0, and getTimeString(0, ...)
                // returns "0:00:00". Below the range the gap is measured from From, above it from
                // To; for example 3100 s against 3200–3400 s shows "-1:40".
                if ( currTime < plannedTimeInSecondFrom ) {
                    diffString = "-";
                    diffValue = Math.abs(currTime - plannedTimeInSecondFrom);
                }
                else if ( currTime > plannedTimeInSecondTo ) {
                    diffString = "+";
                    diffValue = Math.abs(currTime - plannedTimeInSecondTo);
                }
                
                timeDiffTextView.setText ( diffString + getTimeString(Math.abs(diffValue), false) );
            }
            
            {
                String diffString = "";
                // The distance gap is signed by direction and formatted as an absolute amount; for
                // example 10500 m against 10000 m in km shows "+0.50".
                if ( LogRunTempModel.sharedInstance().getSelectedDistanceInMeters() - plannedDistanceInMeters > 0.0 ) {
                    diffString = "+";
                }
                else if ( LogRunTempModel.sharedInstance().getSelectedDistanceInMeters() - plannedDistanceInMeters < 0.0 ) {
                    diffString = "-";
                }
                
                distanceDiffTextView.setText ( diffString + getDistanceString(Math.abs(LogRunTempModel.sharedInstance().getSelectedDistanceInMeters() - plannedDistanceInMeters)) ); 
            }
            
            {
                double currPace;
                // Pace is seconds per kilometre, time times 1000 over meters; for example 3000 s
                // over 10000 m gives 300. A zero distance gives pace 0 to avoid dividing by zero.
                if(LogRunTempModel.sharedInstance().getSelectedDistanceInMeters() != 0){
                    currPace = (LogRunTempModel.sharedInstance().getSelectedTimeInSecond())*1000 / LogRunTempModel.sharedInstance().getSelectedDistanceInMeters();
                }
                else {
                    currPace = 0;
                }
                // The derived pace is written back to the model so that refreshPaceChange(false)
                // and later reads see the same value.
                LogRunTempModel.sharedInstance().setSelectedPaceInSecondPerKm(currPace);
                ((TextView)fragmentView.findViewById(R.id.pace_value)).setText(getPaceString((int)LogRunTempModel.sharedInstance().getSelectedPaceInSecondPerKm()));    
                
                String diffString = "";
                double diffValue = 0;
                double currPaceValue = LogRunTempModel.sharedInstance().getSelectedPaceInSecondPerKm();
                // As with time, a pace inside the planned range shows no sign and a zero gap.
                // Outside it the gap is taken from the nearer bound; for example 300 s/km against
                // 320–340 shows "-20s" in km.
                if ( currPaceValue < plannedPaceInSecondPerKmFrom ) {
                    diffString = "-";
                    diffValue = Math.abs(currPaceValue - plannedPaceInSecondPerKmFrom);
                }
                else if ( currPaceValue > plannedPaceInSecondPerKmTo ) {
                    diffString = "+";
                    diffValue = Math.abs(currPaceValue - plannedPaceInSecondPerKmTo);
                }
                
                paceDiffTextView.setText ( diffString + getPaceStringInSecond((int)Math.abs(diffValue)) );
            }
        }
        else {
            distanceDiffTextView.setVisibility(View.INVISIBLE);
            timeDiffTextView.setVisibility(View.INVISIBLE);
            paceDiffTextView.setVisibility(View.INVISIBLE);
        }
        
        // Runs whether or not a plan is available, since it also updates the pace label and the
        // save-button state.
        refreshPaceChange(false);
    }
    
    /**
     * Gives the plan distance with one decimal in the user's unit, through SharedWorker, for the
     * title.
     */
    private String composePlanDistanceString( double distanceInM ) {
        String distanceStr = "";
        if ( sharedWorker.distanceUnit == DistanceUnit.kDistanceUnit_Mile ) {
            distanceStr = sharedWorker.getMileOneDigit(distanceInM, false);
        }
        else {
            distanceStr = sharedWorker.getKmOneDigit(distanceInM, false);
        }
        
        return distanceStr;
    }
    
    /**
     *  toggles the description text and the state of the description button
     */
    private void showDescriptionDialog() {
        // The description starts hidden at the end of initializeGUIElements, so the first tap
        // shows it and switches the button to its selected icon.
        if ( ((TextView)fragmentView.findViewById(R.id.textview_description)).getVisibility() == View.GONE  ) {
            ((TextView)fragmentView.findViewById(R.id.textview_description)).setVisibility(View.VISIBLE);
            ((ImageView)fragmentView.findViewById(R.id.description_button)).setBackgroundResource(R.drawable.icon_logrun_question_mark_selected);
        }
        else {
            ((TextView)fragmentView.findViewById(R.id.textview_description)).setVisibility(View.GONE);
            ((ImageView)fragmentView.findViewById(R.id.description_button)).setBackgroundResource(R.drawable.icon_logrun_question_mark_normal);
        }
    }

    private void showDateInputPicker() {

        Date date;
        // The start date is parsed back from the shown label. An empty label or a failed parse
        // falls back to the current date.
        if ("".equals(((TextView)fragmentView.findViewById(R.id.date_textview)).getText().toString())) {
            date = new Date();
        }
        else {
            date = DateUtility.dateFromLocalizedString(((TextView)fragmentView.findViewById(R.id.date_textview)).getText().toString());
        }
        if ( date == null ) {
            date = new Date();
        }
        // The date is split into year, month and day through formatted strings; the month is
        // lowered by one because DatePicker months count from zero.
        int year = Integer.parseInt(DateUtility.stringFromDate(date, "yyyy"));
        int month = Integer.parseInt(DateUtility.stringFromDate(date, "MM")) - 1;
        int day = Integer.parseInt(DateUtility.stringFromDate(date, "dd"));
        final DatePickerDialog dlg = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The picker's zero-based month is raised by one and the date is rebuilt through
                // the y-M-d pattern. It is stored in the model and the label is refreshed from the
                // stored value.
                LogRunTempModel.sharedInstance().setSelectedDate(DateUtility.dateFromString(year +"-"+ (monthOfYear+1) + "-" +dayOfMonth, "y-M-d"));
                ((TextView)fragmentView.findViewById(R.id.date_textview)).setText(DateUtility.localizedStringFromDate(LogRunTempModel.sharedInstance().getSelectedDate()));
            }
        }, year, month, day);
        dlg.setTitle(getActivity().getResources().getString(R.string.Set_date));
        DatePicker picker = dlg.getDatePicker();
        // The upper limit is the date the picker opened with, so only that day or an earlier one
        // can be chosen.
        picker.setMaxDate(date.getTime());
        picker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        dlg.show();
    }
    
    
    /**
     * Edits the run time with hour, minute and second wheels in a non-cancelable dialog; OK writes
     * the total seconds to the model and refreshes.
     */
    private void showTimeInputPicker() {

        // The wheels start from the stored time, split into parts; for example 3725 s opens at 1
        // h, 2 min, 5 s. The hour wheel is capped at 20 and its start value is clamped to match.
        LayoutInflater li = LayoutInflater.from(getActivity());
        final FrameLayout layout = (FrameLayout)li.inflate(R.layout.dialog_view_time_input, null);
        // set values
        ((NumberPicker)layout.findViewById(R.id.picker_hour)).setMinValue(0);
        ((NumberPicker)layout.findViewById(R.id.picker_hour)).setMaxValue(20);
        ((NumberPicker)layout.findViewById(R.id.picker_hour)).setValue(Math.min(20, LogRunTempModel.sharedInstance().getSelectedTimeInSecond()/3600));
        ((NumberPicker)layout.findViewById(R.id.picker_hour)).setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        
        ((NumberPicker)layout.findViewById(R.id.picker_minute)).setMinValue(0);
        ((NumberPicker)layout.findViewById(R.id.picker_minute)).setMaxValue(59);
        ((NumberPicker)layout.findViewById(R.id.picker_minute)).setValue((LogRunTempModel.sharedInstance().getSelectedTimeInSecond()%3600)/60);
        ((NumberPicker)layout.findViewById(R.id.picker_minute)).setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        
        ((NumberPicker)layout.findViewById(R.id.picker_second)).setMinValue(0);
        ((NumberPicker)layout.findViewById(R.id.picker_second)).setMaxValue(59);
        ((NumberPicker)layout.findViewById(R.id.picker_second)).setValue(LogRunTempModel.sharedInstance().getSelectedTimeInSecond()%60);
        ((NumberPicker)layout.findViewById(R.id.picker_second)).setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        
        // Built with setCancelable(false), so only the two buttons close it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.Set_time);
        // set dialog view
        alertDialogBuilder.setView(layout);
        alertDialogBuilder
            .setCancelable(false)
            .setPositiveButton(getActivity().getResources().getString(R.string.OK),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    // The wheels are read back when OK is pressed, so values typed but not
                    // committed are not seen, as focus on the inner fields is blocked.
                    int hour = (((NumberPicker)layout.findViewById(R.id.picker_hour)).getValue());
                    int minute = (((NumberPicker)layout.findViewById(R.id.picker_minute)).getValue());
                    int second = (((NumberPicker)layout.findViewById(R.id.picker_second)).getValue());
                    
                    // Parts are joined back into seconds; for example 1, 2 and 5 give 3725.
                    LogRunTempModel.sharedInstance().setSelectedTimeInSecond(hour*3600 + minute*60 + second);
                    ((TextView)fragmentView.findViewById(R.id.time_value)).setText(getTimeString(LogRunTempModel.sharedInstance().getSelectedTimeInSecond(), true));
                    // Repeats the time-gap rule from initializeDiffPanel against the same planned
                    // range.
                    if (planAvailable) {
                         {
                            String diffString = "";
                            int diffValue = 0;
                            int currTime = LogRunTempModel.sharedInstance().getSelectedTimeInSecond();
                            if ( currTime < plannedTimeInSecondFrom ) {
                                diffString = "-";
                                diffValue = Math.abs(currTime - plannedTimeInSecondFrom);
                            }
                            else if ( currTime > plannedTimeInSecondTo ) {
                                diffString = "+";
                                diffValue = Math.abs(currTime - plannedTimeInSecondTo);
                            }
                            
                            timeDiffTextView.setText ( diffString + getTimeString(Math.abs(diffValue), false) );
                        }
                    }
                    // A new time changes the pace, so it is recomputed from time and distance and
                    // the save button is rechecked.
                    refreshPaceChange(true);
                }
            })
        .setNegativeButton(getActivity().getResources().getString(R.string.Cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // show it
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    
    private void showDistanceInputPicker() {
        
        // Distance is edited in the user's unit as a whole part plus two decimal wheels. The
        // current meters are first rounded to hundredths of a km or mile.
        int distanceInInt = (int)formatedDistanceValue(LogRunTempModel.sharedInstance().getSelectedDistanceInMeters());
        
        LayoutInflater li = LayoutInflater.from(getActivity());
        // The decimal wheels come from the hundredths left after the whole part: for 5.43 the
        // rounded 43 gives 4 on the first wheel and 3 on the second. The whole-number wheel runs
        // from 0 to 100.
        final FrameLayout layout = (FrameLayout)li.inflate(R.layout.dialog_view_distance_input, null);
        // set values
        ((NumberPicker)layout.findViewById(R.id.picker_integer)).setMinValue(0);
        ((NumberPicker)layout.findViewById(R.id.picker_integer)).setMaxValue(100);
        ((NumberPicker)layout.findViewById(R.id.picker_integer)).setValue(distanceInInt);
        ((NumberPicker)layout.findViewById(R.id.picker_integer)).setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        
        ((NumberPicker)layout.findViewById(R.id.picker_fraction_1)).setMinValue(0);
        ((NumberPicker)layout.findViewById(R.id.picker_fraction_1)).setMaxValue(9);
        ((NumberPicker)layout.findViewById(R.id.picker_fraction_1)).setValue((int)Math.round(100.0*formatedDistanceValue(LogRunTempModel.sharedInstance().getSelectedDistanceInMeters())-distanceInInt*100) / 10);
        ((NumberPicker)layout.findViewById(R.id.picker_fraction_1)).setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        
        ((NumberPicker)layout.findViewById(R.id.picker_fraction_2)).setMinValue(0);
        ((NumberPicker)layout.findViewById(R.id.picker_fraction_2)).setMaxValue(9);
        ((NumberPicker)layout.findViewById(R.id.picker_fraction_2)).setValue((int)Math.round(100.0*formatedDistanceValue(LogRunTempModel.sharedInstance().getSelectedDistanceInMeters())-distanceInInt*100) % 10);
        ((NumberPicker)layout.findViewById(R.id.picker_fraction_2)).setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        
        // Also non-cancelable; only OK or Cancel closes it.
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.Set_distance);
        // set dialog view
        alertDialogBuilder.setView(layout);
        alertDialogBuilder
            .setCancelable(false)
            .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    // The wheels are read when OK is pressed and joined into a value in the user's
                    // unit.
                    int integerPart = (((NumberPicker)layout.findViewById(R.id.picker_integer)).getValue());
                    int firstFraction = (((NumberPicker)layout.findViewById(R.id.picker_fraction_1)).getValue());
                    int secondFraction = (((NumberPicker)layout.findViewById(R.id.picker_fraction_2)).getValue());
                    
                    // For example 5, 4 and 3 give 5.43, which the reverse conversion turns into
                    // 5430 m in km mode.
                    LogRunTempModel.sharedInstance().setSelectedDistanceInMeters(reverseFormatedDistanceValue(integerPart + (firstFraction*10 + secondFraction)/100.0));
                    
                    ((TextView)fragmentView.findViewById(R.id.distance_value)).setText(getDistanceString(LogRunTempModel.sharedInstance().getSelectedDistanceInMeters()));
                    // Repeats the signed distance-gap rule from initializeDiffPanel with the new
                    // distance.
                    if (planAvailable) {
                        String diffString = "";
                        if ( LogRunTempModel.sharedInstance().getSelectedDistanceInMeters() - plannedDistanceInMeters > 0.0 ) {
                            diffString = "+";
                            
                        }
                        else if ( LogRunTempModel.sharedInstance().getSelectedDistanceInMeters() - plannedDistanceInMeters < 0.0 ) {
                            diffString = "-";
                        }
                        
                        distanceDiffTextView.setText ( diffString + getDistanceString(Math.abs(LogRunTempModel.sharedInstance().getSelectedDistanceInMeters() - plannedDistanceInMeters)) ); 
                    }
                    // A new distance changes the pace, so it is recomputed and the save button is
                    // rechecked.
                    refreshPaceChange(true);
                }
            })
        .setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // show it
        android.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    
    /**
     * Rounds meters to hundredths of the user's unit, as a double, to feed the distance wheels.
     */
    private double formatedDistanceValue(double distanceInM) {
        double ret;
        if (sharedWorker.distanceUnit == DistanceUnit.kDistanceUnit_Mile) {
            // Miles are rounded to the nearest hundredth; for example 5000 m is about 3.1069 mi,
            // giving 311 hundredths and so 3.11.
            double val = distanceInM/1609.343994140625;
            int distanceInIntMiles = (int)(100.0*val + 0.5);
            int miles = distanceInIntMiles/100;
            int pointMiles = distanceInIntMiles%100;
            ret = miles + pointMiles/100.0;
        }
        else {
            // Kilometres round meters to the nearest whole meter, then cut to tens of meters; for
            // example 5432.6 m gives 5433, then 5 km and 43, so 5.43.
            int distanceInMInt = (int)(distanceInM + 0.5);
            int distanceInKMInt = distanceInMInt/1000;
            int fractionInInt = distanceInMInt%1000/10;
            ret = distanceInKMInt + fractionInInt/100.0;
        }
        return ret;
    }
    
    /**
     * Turns a value in the user's unit back to meters with the same mile factor used above, or
     * times 1000 for km.
     */
    private double reverseFormatedDistanceValue(double distance) {
        double ret;
        if (sharedWorker.distanceUnit == DistanceUnit.kDistanceUnit_Mile) {
            ret = distance * 1609.343994140625;
        }
        else {
            ret = distance*1000;
        }
        
        return ret;
    }
    
    /**
     * Updates the pace label and gap, then rechecks the save button. With true the pace is first
     * recomputed from the stored time and distance and saved to the model. With false the stored
     * pace is used as is.
     */
    private void refreshPaceChange(boolean re_calculatePace) {
        double currPace;
        if(re_calculatePace){
            // A zero distance gives a pace of 0 instead of a division by zero, and the pace label
            // then shows "00:00".
            if(LogRunTempModel.sharedInstance().getSelectedDistanceInMeters() != 0){
            	double aTime = LogRunTempModel.sharedInstance().getSelectedTimeInSecond();
            	double aDist = LogRunTempModel.sharedInstance().getSelectedDistanceInMeters();
                currPace = aTime * 1000.0 / aDist;
            }
            else {
                currPace = 0;
            }
            LogRunTempModel.sharedInstance().setSelectedPaceInSecondPerKm(currPace);
        }
        else
            currPace = LogRunTempModel.sharedInstance().getSelectedPaceInSecondPerKm();
        
        ((TextView)fragmentView.findViewById(R.id.pace_value)).setText(getPaceString((int)LogRunTempModel.sharedInstance().getSelectedPaceInSecondPerKm()));
        
        // Pace gap follows the same rule as in initializeDiffPanel: no sign inside the planned
        // range, otherwise the distance to the nearer bound.
        if (planAvailable) {
            String diffString = "";
            double diffValue = 0;
            // Holds the pace in seconds per km, compared with the planned pace bounds.
            double currTime = currPace;
            if ( currTime < plannedPaceInSecondPerKmFrom ) {
                diffString = "-";
                diffValue = Math.abs(currTime - plannedPaceInSecondPerKmFrom);
            }
            else if ( currTime > plannedPaceInSecondPerKmTo ) {
                diffString = "+";
                diffValue = Math.abs(currTime - plannedPaceInSecondPerKmTo);
            }
            
            // The gap is cut to whole seconds before formatting; for example 19.6 becomes 19.
            paceDiffTextView.setText ( diffString + getPaceStringInSecond((int)diffValue) );
        }
        // Every refresh ends here, so the save button follows each edit.
        checkShouldShowSaveRun();
    }
    
    /**
     * Public so the host activity can also switch the save button, for example when the gear
     * selection changes.
     */
    public void showSaveButton ( boolean shouldShow ) {
        if ( shouldShow == false ) {
            ((Button)fragmentView.findViewById(R.id.button_save_run)).setVisibility(View.GONE);
        }
        else {
            ((Button)fragmentView.findViewById(R.id.button_save_run)).setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Formats seconds as h:mm:ss, or m:ss without hours; for example 3725 gives "1:02:05" and,
     * without hours, 100 gives "1:40". Zero always gives "0:00:00", even when hours are not asked
     * for.
     */
    private String getTimeString(int timeInSecond, boolean hasHour) {
    	String retVal;
		if(timeInSecond == 0)
			retVal = "0:00:00";
		else if(hasHour)
			retVal = String.format("%d:%02d:%02d", timeInSecond/3600, (timeInSecond%3600)/60, timeInSecond % 60);
		else
			retVal = String.format("%d:%02d", timeInSecond/60, timeInSecond % 60);
		return retVal;
    }
    
    /**
     * Formats a pace gap as a count of seconds with an "s" suffix. Minutes times 60 plus seconds
     * rebuilds the same total, so 20 gives "20s" in km.
     */
    private String getPaceStringInSecond(int timeInSeconds) {
        String ret ;
        if(timeInSeconds == 0)
        	ret = "00:00";
        else if(sharedWorker.distanceUnit == DistanceUnit.kDistanceUnit_Mile)
        {
            // In mile mode the seconds per km are scaled to seconds per mile and rounded; for
            // example 30 gives 48.28, shown as "48s".
            int secOfMile = (int)(timeInSeconds*1.609344 + 0.5);
            int minOfMile = secOfMile/60;
            int secRemOfMile = secOfMile % 60;
            ret = String.format("%ds", minOfMile*60 + secRemOfMile);
        }
        else
        {
        	int minute = timeInSeconds/60;
        	int second = timeInSeconds % 60;
            ret = String.format("%ds", minute*60 + second);
        }
        return ret;
    }
    
    /**
     * Formats seconds per km as the pace in the user's unit. Zero gives "00:00".
     */
    private String getPaceString(int timeInSeconds) {
    	String ret ;
        if(timeInSeconds == 0)
        	ret = "00:00";
        else if(sharedWorker.distanceUnit == DistanceUnit.kDistanceUnit_Mile)
        {
            // Per-mile pace is the per-km value times 1.609344, rounded; for example 330 gives
            // 531, shown as "08:51".
            int secOfMile = (int)(timeInSeconds*1.609344 + 0.5);
            int minOfMile = secOfMile/60;
            int secRemOfMile = secOfMile % 60;
            ret = String.format("%02d:%02d", minOfMile, secRemOfMile);
        }
        else
        {
        	// Km pace shows minutes without padding; for example 330 gives "5:30".
        	int secOfKM = (int)(timeInSeconds + 0.5);
            int minute = secOfKM/60;
            int second = secOfKM % 60;
            ret = String.format("%d:%02d", minute, second);
        }
        return ret;
    }
    
    /**
     * Formats meters with two decimals in the user's unit, using the same rounding as
     * formatedDistanceValue; zero gives "0.00".
     */
    private String getDistanceString(double distanceInMeter) {
    	String retVal;
		if(distanceInMeter == 0.0)
			retVal = "0.00";
		else if(sharedWorker.distanceUnit == DistanceUnit.kDistanceUnit_Mile)
		{
			// For example 5000 m gives 311 hundredths of a mile, shown as "3.11".
			double val = distanceInMeter/1609.343994140625;
	        int distanceInIntMiles = (int)(100.0*val + 0.5);
	        int miles = distanceInIntMiles/100;
	        int pointMiles = distanceInIntMiles%100;
	        retVal = String.format("%d.%02d", miles, pointMiles);
		}
		else
		{
	        // For example 5432.6 m rounds to 5433 m; 5 km and 43 hundredths give "5.43".
	        int distanceInMInt = (int)(distanceInMeter + 0.5);
	        int km = distanceInMInt/1000;
	        int m = (distanceInMInt%1000)/10;
	        retVal = String.format("%d.%02d", km, m);
		}
		return retVal;
    }
    
    /**
     * Saving is handed to the host activity, which owns posting the run.
     */
    private void saveRunProcess() {
        ((ActivityLogARun)getActivity()).postRunProcess();
    }
    
    /**
     * A run counts as changed if its distance or time differs from the values first loaded, or if
     * it was opened from an existing run. The save button shows if the run changed or the gear
     * selection changed.
     */
    private void checkShouldShowSaveRun() {
        // Exact comparison of the stored doubles, so any distance set through the picker that does
        // not land on the same meters counts as a change.
        if ( LogRunTempModel.sharedInstance().getSelectedDistanceInMeters() != LogRunTempModel.sharedInstance().getOriginalDistanceInMeters() 
                || LogRunTempModel.sharedInstance().getSelectedTimeInSecond() != LogRunTempModel.sharedInstance().getOriginalTimeInSecond()
                || ((ActivityLogARun)getActivity()).trigger == LogARunTrigger.kLogARun_FromRun ) {
            ((ActivityLogARun)getActivity()).runChanged = true;
        }
        else {
            ((ActivityLogARun)getActivity()).runChanged = false;
        }
        
        showSaveButton(((ActivityLogARun)getActivity()).runChanged || ((ActivityLogARun)getActivity()).gearsSelectionChanged);
    }
}
