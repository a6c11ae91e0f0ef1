/*
 * Feeds an ExpandableListView where each group is a plan phase and each child is one month of that
 * phase, drawn as a grid of days. The constructor builds two lists per phase from PlanHelper:
 * month labels as year/month strings, and matching prebuilt CurrentPlanMonthGridAdapter instances.
 * These are kept index-aligned with each other and with the phases. getChildView labels a row and
 * swaps in the grid adapter for that month, and a tap on any grid cell hands that cell's tag to
 * the Callback. Phase headers show color and title, and when expanded they also show the
 * description and summary stats.
 */
package com.telvedex.myasics.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telvedex.data.objects.PlanMessageProfile;
import com.telvedex.myasics.R;
import com.telvedex.myasics.helper.PlanHelper;
import com.telvedex.myasics.utils.Utility;
import com.telvedex.myasics.view.NonScrollableGridView;
import com.telvedex.myasics.view.StyleableTextView;

import java.util.ArrayList;

/** Supplies the phase groups and their month calendar views for the current plan. */
public class CurrentPlanCalendarExpandableListAdapter extends BaseExpandableListAdapter implements AdapterView.OnItemClickListener {

    public static final String LOG_TAG = CurrentPlanCalendarExpandableListAdapter.class.getSimpleName();

    //Views
    private Context mContext;
    private LayoutInflater mInflater;

    //Drawables
    private Drawable mGroupExpandedDrawable;
    private Drawable mGroupCollapsedDrawable;

    //Callback
    private Callback mCallback;

    //Variables
    private ArrayList<PlanMessageProfile> mPhases;
    /**
     * Per phase, the year/month label of each of its months. getChildView reads this list at the
     * same indices as mMonthAdapters, while child counts come only from mMonthAdapters, so the two
     * must line up.
     */
    private ArrayList<ArrayList<String>> mMonthYears;
    /**
     * Per phase, one grid adapter per month. They are created once in the constructor and reused
     * on every bind, so a month's grid state lives in these adapters, not in the rows.
     */
    private ArrayList<ArrayList<CurrentPlanMonthGridAdapter>> mMonthAdapters;

    /** Callback */
    public static interface Callback {
        /**
         * Receives the view holder of the tapped grid cell, taken from that cell's tag.
         */
        void onDayClicked(CurrentPlanMonthGridAdapter.ViewHolder viewHolder);
    }

    //Init
    public CurrentPlanCalendarExpandableListAdapter(Context context, ArrayList<PlanMessageProfile> phases, Callback callback ) {
        mContext = context;
        mCallback = callback;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //Drawables
        mGroupExpandedDrawable = mContext.getResources().getDrawable(R.drawable.ic_action_collapse);
        mGroupCollapsedDrawable = mContext.getResources().getDrawable(R.drawable.ic_action_expand);

        //Adapter
        mPhases = phases;
        mMonthYears = new ArrayList<>();
        mMonthAdapters = new ArrayList<>();
        // A null phases list yields zero groups. Otherwise both per-phase lists are filled in
        // phase order, one entry each per phase.
        if(mPhases != null) {
            for(int i = 0; i < mPhases.size(); i++) {
                mMonthYears.add(PlanHelper.getMonthsForPhase(mContext, mPhases.get(i).getMessageTag()));
                mMonthAdapters.add(PlanHelper.getMonthAdaptersForPhase(mContext, mPhases.get(i).getMessageTag()));
            }
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the month's grid adapter, not its label string.
        return mMonthAdapters.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Joins the positions as decimal text and parses the result, so group 2, child 10 gives
        // 210.
        return Long.valueOf(groupPosition+""+childPosition);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder childViewHolder;

        /* Recycle */
        if(convertView == null) {
            // Rows are inflated without attaching to parent, as AdapterView children must be, and
            // they store their holder as a tag so the recycle branch can read it.
            convertView = mInflater.inflate(R.layout.explist_child_item_plan_calendar, parent, false);
            childViewHolder = new ChildViewHolder();

            //Find views
            childViewHolder.monthGrid = (NonScrollableGridView) convertView.findViewById(R.id.monthView_monthGrid);
            childViewHolder.monthText = (StyleableTextView) convertView.findViewById(R.id.monthView_month);
            childViewHolder.yearText = (StyleableTextView) convertView.findViewById(R.id.monthView_year);

            convertView.setTag(childViewHolder);

        } else {
            childViewHolder = (ChildViewHolder) convertView.getTag();
        }

        //Get month and year strings
        String[] monthYear = mMonthYears.get(groupPosition).get(childPosition).split("/");

        //Attach month and year to textViews
        childViewHolder.monthText.setText(mContext.getResources().getStringArray(R.array.months_longhand_uppercase)[Integer.parseInt(monthYear[1]) - 1]);
        // The label splits on '/' into the year at index 0 and the one-based month at index 1. For
        // example, a month part of 07 picks entry 6 of the zero-based month-name array.
        childViewHolder.yearText.setText(monthYear[0]);

        //Set the gridview adapter with the calendar adapter
        childViewHolder.monthGrid.setAdapter(mMonthAdapters.get(groupPosition).get(childPosition));
        childViewHolder.monthGrid.setOnItemClickListener(this);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Counts only the grid adapters, so each phase's label list needs at least as many
        // entries.
        return mMonthAdapters.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the phase's list of grid adapters; getPhases returns the phase itself.
        return mMonthAdapters.get(groupPosition);
    }

    public PlanMessageProfile getPhases(int groupPosition) {
        return mPhases.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mMonthAdapters.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The id is the adapter list's hashCode, which ArrayList computes from the adapters it
        // holds.
        return mMonthAdapters.get(groupPosition).hashCode();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder groupViewHolder;

        //Inflate the layout if we need it
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.explist_parent_item_plan_calendar, parent, false);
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
            // The description and stats are visible only while the group is expanded, and the
            // description text is set only then.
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

        // The stats are filled only for a non-null, non-empty array. Index 0 is parsed as meters,
        // index 1 goes into the total-runs template using the user's locale, and index 2 is parsed
        // as a pace.
        if(phaseAttributes != null && phaseAttributes.length != 0) {
            groupViewHolder.phaseTotalDistance.setText(Utility.convertMetersToPreferredUnitsPrettyString(mContext, Double.parseDouble(phaseAttributes[0])));
            groupViewHolder.phaseTotalRuns.setText(String.format(Utility.getUserLocale(mContext), mContext.getString(R.string.txt_plan_phaseHeader_totalRuns), phaseAttributes[1]));
            groupViewHolder.phasePace.setText(Utility.convertPaceToPrettyString(mContext, Double.parseDouble(phaseAttributes[2])));
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Lets the list match rows across data changes using the group and child ids above.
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
        public NonScrollableGridView monthGrid;
        public StyleableTextView monthText;
        public StyleableTextView yearText;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Fires for taps on any month grid. The cast expects every cell's tag to be a
        // CurrentPlanMonthGridAdapter.ViewHolder, which is passed straight to the callback.
        mCallback.onDayClicked((CurrentPlanMonthGridAdapter.ViewHolder) view.getTag());
    }
}
