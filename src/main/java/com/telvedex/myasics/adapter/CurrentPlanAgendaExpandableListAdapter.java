/*
 * Feeds an ExpandableListView where each group is a plan phase and each child is one scheduled run
 * in that phase. The constructor builds one run list per phase from PlanHelper, in phase order,
 * and caches drawables, strings, colors and today's date; later calls only read these.
 * getGroupView draws a phase header with its color, title and, when expanded, description and
 * summary stats. getChildView binds one run: its day, an optional month header, pace bars and pace
 * text, completion text, race-day colors and a today marker. Tapping a run's day container sends
 * the PlanProfile stored in that container's tag to the Callback.
 */
package com.telvedex.myasics.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telvedex.data.objects.PlanMessageProfile;
import com.telvedex.data.objects.PlanProfile;
import com.telvedex.myasics.R;
import com.telvedex.myasics.helper.PlanHelper;
import com.telvedex.myasics.utils.Utility;
import com.telvedex.myasics.view.StyleableTextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/** Supplies the list of phases with their respective child runs */
public class CurrentPlanAgendaExpandableListAdapter extends BaseExpandableListAdapter implements View.OnClickListener {

    public static final String LOG_TAG = CurrentPlanAgendaExpandableListAdapter.class.getSimpleName();

    //Views
    private Context mContext;
    private LayoutInflater mInflater;

    //Drawables
    private Drawable mGroupExpandedDrawable;
    private Drawable mGroupCollapsedDrawable;

    //Interaction
    private Callback mCallback;

    //Variables
    private ArrayList<PlanMessageProfile> mPhases;
    /**
     * One run list per phase, at the same index as its phase in mPhases. Its size, not that of
     * mPhases, sets the group count, and it stays empty when phases is null.
     */
    private ArrayList<ArrayList<PlanProfile>> mPlanAdapters; //The runs for each phase
    /**
     * Today's day of month, zero-based month and year, read once in the constructor and compared
     * in getChildView to place the current-day marker. They are not refreshed while the adapter
     * lives.
     */
    private int mTodayDay = 0;
    private int mTodayMonth = 0;
    private int mTodayYear = 0;

    //Strings
    private String mRunProgressCompleteString;
    private String mRunProgressIncompleteString;

    //Colors
    private int mRaceDayBackgroundColor;
    private int mRaceDayTextColor;
    private int mWhiteColor;

    //Setup
    private PlanProfile mPlanProfile;

    /**
     * Implemented by the list's owner to react when a run's day container is tapped. The profile
     * passed is the one bound to that row by its latest getChildView call.
     */
    public interface Callback {
        void onDayClicked(PlanProfile profile);
    }

    //Init
    public CurrentPlanAgendaExpandableListAdapter(Context context, ArrayList<PlanMessageProfile> phases, Callback callback) {
        mContext = context;
        mCallback = callback;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //Drawables
        mGroupExpandedDrawable = mContext.getResources().getDrawable(R.drawable.ic_action_collapse);
        mGroupCollapsedDrawable = mContext.getResources().getDrawable(R.drawable.ic_action_expand);

        //Adapter
        mPhases = phases;
        mPlanAdapters = new ArrayList<>();
        if(mPhases != null) {
            for(int i = 0; i < mPhases.size(); i++) {
                // Runs are looked up by the phase's message tag. Each list is added at the same
                // index as its phase, which getGroupView relies on when it reads mPhases by
                // groupPosition.
                mPlanAdapters.add(PlanHelper.getRunsInPhase(context, mPhases.get(i).getMessageTag()));
            }
        }

        //Strings
        mRunProgressCompleteString = mContext.getString(R.string.txt_planList_runProgress_complete);
        mRunProgressIncompleteString = mContext.getString(R.string.txt_planList_runProgress_incomplete);

        //Colors
        mRaceDayBackgroundColor = mContext.getResources().getColor(R.color.bg_raceDay);
        mRaceDayTextColor = mContext.getResources().getColor(R.color.bg_planMonth_dayOfMonth_primary);
        mWhiteColor = mContext.getResources().getColor(R.color.solid_white);

        //Current date information
        GregorianCalendar todayCal = new GregorianCalendar(Utility.getUserLocale(mContext));
        mTodayDay = todayCal.get(GregorianCalendar.DATE);
        // MONTH is zero-based, so getChildView subtracts 1 from the one-based month in a run's
        // date string before comparing.
        mTodayMonth = todayCal.get(GregorianCalendar.MONTH);
        mTodayYear = todayCal.get(GregorianCalendar.YEAR);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the PlanProfile at childPosition in the phase's run list. A position outside
        // either list throws IndexOutOfBoundsException.
        return mPlanAdapters.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Joins the two positions as decimal text and parses the result, so group 1, child 23
        // gives the id 123.
        return Long.valueOf(groupPosition+""+childPosition);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // mPlanProfile is overwritten on every call with the run for this position, and it is only
        // read while this call binds the row.
        ChildViewHolder childViewHolder;

        //Get the planprofile
        mPlanProfile = mPlanAdapters.get(groupPosition).get(childPosition);

        /* Recycle */
        if(convertView == null) {
            // New rows are inflated without attaching to parent, as AdapterView children must be.
            // The click listener is wired once here, and recycled rows keep it.
            convertView = mInflater.inflate(R.layout.explist_child_item_plan_agenda, parent, false);
            childViewHolder = new ChildViewHolder();

            //Month year header views
            childViewHolder.monthYearHeader = (LinearLayout) convertView.findViewById(R.id.planListItem_monthLabel_container);
            childViewHolder.monthText = (StyleableTextView) childViewHolder.monthYearHeader.findViewById(R.id.txt_planListItem_month);
            childViewHolder.yearText = (StyleableTextView) childViewHolder.monthYearHeader.findViewById(R.id.txt_planListItem_year);

            //Views
            childViewHolder.dayContainer = (LinearLayout) convertView.findViewById(R.id.container_planListItem_day);
            // Only the day container listens for taps. onClick reads the PlanProfile from this
            // view's tag, which is refreshed on every bind below.
            childViewHolder.dayContainer.setOnClickListener(this);
            childViewHolder.startPace = (ImageView) convertView.findViewById(R.id.img_planListItem_pace1);
            childViewHolder.endPace = (ImageView) convertView.findViewById(R.id.img_planListItem_pace2);
            childViewHolder.dayText = (StyleableTextView) convertView.findViewById(R.id.txt_planListItem_day);
            childViewHolder.dayDescription = (StyleableTextView) convertView.findViewById(R.id.txt_planListItem_description);
            childViewHolder.pace = (StyleableTextView) convertView.findViewById(R.id.planListItem_pace);
            childViewHolder.runProgress = (StyleableTextView) convertView.findViewById(R.id.planListItem_progress);
            childViewHolder.divider = (ImageView) convertView.findViewById(R.id.img_planListItem_dayDivider);
            childViewHolder.currentDay = (ImageView) convertView.findViewById(R.id.img_planListItem_currentDay);

        } else {
            // A recycled row carries the holder that an earlier call stored as its tag.
            childViewHolder = (ChildViewHolder) convertView.getTag();
        }

        //Save the planProfile for later retrieval
        childViewHolder.planProfile = mPlanProfile;
        // Re-tagging the container on each bind lets a recycled row report the run it now shows,
        // not the one it was inflated for. The holder is set as the row's tag on both paths so the
        // recycle branch can find it later.
        childViewHolder.dayContainer.setTag(mPlanProfile);
        convertView.setTag(childViewHolder);

        //Get the date information
        String[] dateStringArray = mPlanAdapters.get(groupPosition).get(childPosition).getDate().split("/");
        int day = Integer.parseInt(dateStringArray[2]);
        int month = Integer.parseInt(dateStringArray[1]) - 1;
        int year = Integer.parseInt(dateStringArray[0]);

        //Now attach them to the view
        childViewHolder.dayText.setText(dateStringArray[2]);
        // The description is the trimmed menu name, a colon and a space, then the run distance
        // converted from meters to the user's preferred units.
        childViewHolder.dayDescription.setText(Utility.getMenu(mContext, mPlanProfile.getMenuCode()).getMessageName().trim()
                + ":" + " " + Utility.convertMetersToPreferredUnitsPrettyString(mContext, mPlanProfile.getDistance()));

        //Show the month label
        if(mPlanProfile.getIsFirstRunOfMonth() != 1 && childPosition != 0) {
            // The month header shows when the run is flagged as first of its month or is the first
            // child of its phase, so every phase opens with a header. The month name comes from a
            // zero-based string array, hence the minus 1.
            childViewHolder.monthYearHeader.setVisibility(View.GONE);

        } else {
            childViewHolder.monthYearHeader.setVisibility(View.VISIBLE);
            childViewHolder.monthText.setText(mContext.getResources().getStringArray(R.array.months_longhand_uppercase)[Integer.parseInt(dateStringArray[1]) - 1]);
            childViewHolder.yearText.setText(dateStringArray[0]);
        }

        //Pace information
        String[] paces = childViewHolder.planProfile.getPaces().split(",");

        //One pace value
        if(paces.length == 1) {
            // The paces string is split on commas. A single value colors both bars alike and is
            // shown as it is.
            childViewHolder.startPace.setBackgroundColor(Utility.getPaceColor(mContext, Integer.parseInt(paces[0]), true));
            childViewHolder.endPace.setBackgroundColor(Utility.getPaceColor(mContext, Integer.parseInt(paces[0]), true));
            childViewHolder.pace.setText(Utility.convertPaceToPrettyString(mContext, Double.parseDouble(paces[0])));
        }
        //Two pace values
        else if(paces.length == 2) {
            // Two values give separate start and end colors and the text shows their mean, so 4
            // and 6 display a pace of 5.0.
            childViewHolder.startPace.setBackgroundColor(Utility.getPaceColor(mContext, Integer.parseInt(paces[0]), true));
            childViewHolder.endPace.setBackgroundColor(Utility.getPaceColor(mContext, Integer.parseInt(paces[1]), true));
            childViewHolder.pace.setText(Utility.convertPaceToPrettyString(mContext, (Double.parseDouble(paces[0]) + Double.parseDouble(paces[1])) / 2));
        }
        //Four pace values
        else if(paces.length == 4) {
            //Calc averages
            double pace1Average = (Double.valueOf(paces[0]) + Double.valueOf(paces[1]))/2; //Start
            // Four values are read as two pairs, and each pair's mean colors one bar. The text
            // shows the mean of the two means, so 2,4,6,8 colors the bars for 3 and 7 and displays
            // 5.
            double pace2Average = (Double.valueOf(paces[2]) + Double.valueOf(paces[3]))/2; //End

            childViewHolder.startPace.setBackgroundColor(Utility.getPaceColor(mContext, pace1Average, true));
            childViewHolder.endPace.setBackgroundColor(Utility.getPaceColor(mContext, pace2Average, true));
            childViewHolder.pace.setText(Utility.convertPaceToPrettyString(mContext, (pace1Average + pace2Average)/2));
        }

        //Is run complete?
        if(Utility.isRunCompleteForDate(mContext, childViewHolder.planProfile.getDate())) {
            // Completion is worked out on each bind by passing the run's date string to Utility.
            childViewHolder.runProgress.setText(mRunProgressCompleteString);

        } else {
            childViewHolder.runProgress.setText(mRunProgressIncompleteString);
        }

        //Display colors
        if(childViewHolder.planProfile.getMenuCode().equalsIgnoreCase(PlanMessageProfile.MENUS.E.toString())) {
            // A race-day run (menu code equal to MENUS.E, ignoring case) overrides the pace bar
            // colors set above, so this block must stay after the pace block. Other runs keep
            // their pace colors and only set text and divider colors to white, which also clears
            // race colors left on a recycled row.
            childViewHolder.startPace.setBackgroundColor(mRaceDayBackgroundColor);
            childViewHolder.endPace.setBackgroundColor(mRaceDayBackgroundColor);
            childViewHolder.dayText.setTextColor(mRaceDayTextColor);
            childViewHolder.dayDescription.setTextColor(mRaceDayTextColor);
            childViewHolder.runProgress.setTextColor(mRaceDayTextColor);
            childViewHolder.pace.setTextColor(mRaceDayTextColor);
            childViewHolder.divider.setBackgroundColor(mRaceDayTextColor);

        } else {
            childViewHolder.dayText.setTextColor(mWhiteColor);
            childViewHolder.dayDescription.setTextColor(mWhiteColor);
            childViewHolder.runProgress.setTextColor(mWhiteColor);
            childViewHolder.pace.setTextColor(mWhiteColor);
            childViewHolder.divider.setBackgroundColor(mWhiteColor);
        }

        //Now check if we should show the current day label
        if(year == mTodayYear && month == mTodayMonth && day == mTodayDay) {
            // The marker appears only when the parsed run date equals the date cached at
            // construction.
            childViewHolder.currentDay.setVisibility(View.VISIBLE);
        } else {
            childViewHolder.currentDay.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each group's child count is the size of that phase's run list.
        return mPlanAdapters.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the phase's run list, not its PlanMessageProfile; getPhases returns the phase
        // itself.
        return mPlanAdapters.get(groupPosition);
    }

    public PlanMessageProfile getPhases(int groupPosition) {
        return mPhases.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // Counts the run lists. These match mPhases in length, because one list is added for each
        // phase in the same constructor loop.
        return mPlanAdapters.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The id is the run list's hashCode, which ArrayList computes from its elements.
        return mPlanAdapters.get(groupPosition).hashCode();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder groupViewHolder;

        //Inflate the layout if we need it
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.explist_parent_item_plan_agenda, parent, false);
            groupViewHolder = new GroupViewHolder();

            //Find views
            groupViewHolder.phaseContainer = (RelativeLayout) convertView.findViewById(R.id.planPhase_container);
            groupViewHolder.groupState = (ImageView) groupViewHolder.phaseContainer.findViewById(R.id.planPhase_groupState);
            groupViewHolder.phaseTitle = (StyleableTextView) groupViewHolder.phaseContainer.findViewById(R.id.planPhase_phaseTitle);
            groupViewHolder.phaseDescription = (StyleableTextView) groupViewHolder.phaseContainer.findViewById(R.id.planPhase_phaseDescription);
            groupViewHolder.phaseStatsContainer = (LinearLayout) groupViewHolder.phaseContainer.findViewById(R.id.planPhase_phaseStats_container);
            groupViewHolder.phaseTotalDistance = (StyleableTextView) groupViewHolder.phaseStatsContainer.findViewById(R.id.planPhase_phaseTotalDistance);
            groupViewHolder.phaseTotalRuns = (StyleableTextView) groupViewHolder.phaseStatsContainer.findViewById(R.id.planPhase_phaseTotalRuns);
            groupViewHolder.phasePace = (StyleableTextView) groupViewHolder.phaseStatsContainer.findViewById(R.id.planPhase_phasePace);

            convertView.setTag(groupViewHolder);

        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }

        //State of the expandable list
        if(isExpanded) {
            // The description and stats are shown only while the group is expanded. The
            // description text is set only in this branch, because it is hidden otherwise.
            groupViewHolder.groupState.setImageDrawable(mGroupExpandedDrawable);
            groupViewHolder.phaseDescription.setVisibility(View.VISIBLE);
            groupViewHolder.phaseStatsContainer.setVisibility(View.VISIBLE);
            groupViewHolder.phaseDescription.setText(mPhases.get(groupPosition).getMessageDesc());

        } else {
            groupViewHolder.groupState.setImageDrawable(mGroupCollapsedDrawable);
            groupViewHolder.phaseDescription.setVisibility(View.GONE);
            groupViewHolder.phaseStatsContainer.setVisibility(View.GONE);
        }

        //Colors
        groupViewHolder.phaseContainer.setBackgroundColor(Utility.getPhaseColor(mContext, mPhases.get(groupPosition).getMessageTag(), true));

        //Title
        groupViewHolder.phaseTitle.setText(mPhases.get(groupPosition).getMessageName());

        //Phase summary attributes
        String[] phaseAttributes = PlanHelper.getPhaseSummaryAttributes(mPhases.get(groupPosition).getMessageTag(), mContext);

        // The stats are filled only when the array is non-null and non-empty. Index 0 is parsed as
        // meters, index 1 goes into the total-runs template using the user's locale, and index 2
        // is parsed as a pace.
        if(phaseAttributes != null && phaseAttributes.length != 0) {
            groupViewHolder.phaseTotalDistance.setText(Utility.convertMetersToPreferredUnitsPrettyString(mContext, Double.parseDouble(phaseAttributes[0])));
            groupViewHolder.phaseTotalRuns.setText(String.format(Utility.getUserLocale(mContext), mContext.getString(R.string.txt_plan_phaseHeader_totalRuns), phaseAttributes[1]));
            groupViewHolder.phasePace.setText(Utility.convertPaceToPrettyString(mContext, Double.parseDouble(phaseAttributes[2])));
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Tells the list it may match rows across data changes using the ids from getGroupId and
        // getChildId.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /** Holds the view information for the group view */
    private static class GroupViewHolder {
        public RelativeLayout phaseContainer;
        public ImageView groupState;
        public StyleableTextView phaseTitle;
        public StyleableTextView phaseDescription;
        public StyleableTextView phaseTotalDistance;
        public StyleableTextView phaseTotalRuns;
        public StyleableTextView phasePace;
        public LinearLayout phaseStatsContainer;
    }

    /** Holds the view information for the child view */
    private static class ChildViewHolder {
        public LinearLayout monthYearHeader;
        public StyleableTextView monthText;
        public StyleableTextView yearText;
        public LinearLayout dayContainer;
        public ImageView startPace;
        public ImageView endPace;
        public StyleableTextView dayText;
        public StyleableTextView dayDescription;
        public StyleableTextView pace;
        public StyleableTextView runProgress;
        public ImageView divider;
        public ImageView currentDay;
        /**
         * The run bound by the latest getChildView call. The same call reads it back for paces,
         * completion and menu code.
         */
        public PlanProfile planProfile;
    }

    /**
     * Registered only on day containers, whose tag getChildView sets to the bound PlanProfile. The
     * cast expects no other view to use this listener.
     */
    @Override
    public void onClick(View clickedView) {
        //Callback the PlanProfile
        mCallback.onDayClicked((PlanProfile) clickedView.getTag());
    }
}
