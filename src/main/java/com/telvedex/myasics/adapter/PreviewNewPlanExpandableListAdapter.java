/*
 * Presents a training plan as an expandable list: each phase is a group header and each month of
 * that phase is a child row holding a calendar grid. The constructor walks the phases once and
 * builds two parallel lists indexed by phase. One holds month/year strings, the other holds month
 * grid adapters. Counts and child objects come from the adapter list, while header text, colour
 * and stats come from the phase objects at the same index. Day taps in every month grid come back
 * through onItemClick and are passed to the Callback given at construction.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.telvedex.data.objects.PreviewPlanMessageProfile;
import com.telvedex.myasics.R;
import com.telvedex.myasics.helper.PreviewPlanHelper;
import com.telvedex.myasics.utils.Utility;
import com.telvedex.myasics.view.NonScrollableGridView;
import com.telvedex.myasics.view.StyleableTextView;

import java.util.ArrayList;

@SuppressWarnings("JavadocReference")
public class PreviewNewPlanExpandableListAdapter extends BaseExpandableListAdapter implements AdapterView.OnItemClickListener {
	public static final String				LOG_TAG	= PreviewNewPlanExpandableListAdapter.class.getSimpleName();

	private Context							mContext;
	private LayoutInflater					mInflater;

	private Drawable						mGroupExpandedDrawable;
	private Drawable						mGroupCollapsedDrawable;

	/**
	 * Index i of mPhases, mMonthYears and mMonthAdapters all describe the same phase, so the three
	 * lists must stay the same length and order.
	 */
	private ArrayList<PreviewPlanMessageProfile> mPhases;
	/**
	 * Each string is split on "/" in getChildView, with the year before the slash and a 1-based
	 * month number after it.
	 */
	private ArrayList<ArrayList<String>>	mMonthYears;
	private ArrayList<ArrayList<PreviewNewPlanMonthGridAdapter>>	mMonthAdapters;

	private Callback						mCallback;

	public PreviewNewPlanExpandableListAdapter(Context _context, ArrayList<PreviewPlanMessageProfile> phases, Callback _callback) {

		this.mContext = _context;
		// The inflater is fetched once here and reused for every group and child row created
		// later.
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Both state icons are loaded once and shared by all group rows, and getGroupView only
		// swaps which one is shown.
		mGroupExpandedDrawable = mContext.getResources().getDrawable(R.drawable.ic_action_collapse);
		mGroupCollapsedDrawable = mContext.getResources().getDrawable(R.drawable.ic_action_expand);

		//Initialize phases
		this.mPhases = phases;
		mMonthYears = new ArrayList<>();
		mMonthAdapters = new ArrayList<>();

		// With null phases both derived lists stay empty, so getGroupCount returns zero and no row
		// method ever reads mPhases.
		if (mPhases != null) {
			//Assign the month/year for each phase
			//Build the associated month adapters
			for (int i = 0; i < mPhases.size(); i++) {
				// Both helper calls are keyed by the phase's message tag, and for a phase the two
				// inner lists must match in length because getChildView reads both at the same
				// child index.
				mMonthYears.add(PreviewPlanHelper.getMonthsForPhase(mContext, mPhases.get(i).getMessageTag()));
				mMonthAdapters.add(PreviewPlanHelper.getMonthAdaptersForPhase(mContext, mPhases.get(i).getMessageTag()));
			}
		}

		mCallback = _callback;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mMonthAdapters.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The id joins the decimal digits of both positions, so group 3 child 4 becomes "34" and
		// then 34.
		return Long.valueOf(String.valueOf(groupPosition) + String.valueOf(childPosition));
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		ChildViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.explist_child_item_plan_calendar, parent, false);

			holder = new ChildViewHolder();
			holder.monthGrid = (NonScrollableGridView) convertView.findViewById(R.id.monthView_monthGrid);
			holder.monthText = (StyleableTextView) convertView.findViewById(R.id.monthView_month);
			holder.yearText = (StyleableTextView) convertView.findViewById(R.id.monthView_year);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.monthView_progress);
			holder.weekDayLabel = (LinearLayout) convertView.findViewById(R.id.monthView_weekLabel);

			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}

		//Set the month and year to display
		String[] monthYear = mMonthYears.get(groupPosition).get(childPosition).split("/");
		holder.monthText.setText(mContext.getResources().getStringArray(R.array.months_longhand_uppercase)[Integer
				.parseInt(monthYear[1]) - 1]);
		holder.yearText.setText(monthYear[0]);

		//Set the appropriate month adapter into the grid
		holder.monthGrid.setAdapter(mMonthAdapters.get(groupPosition).get(childPosition));
		// The whole adapter is the click listener for every month grid, so a tap in any month goes
		// to the same onItemClick.
		holder.monthGrid.setOnItemClickListener(this);

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The child count is the number of month adapters built for that phase, not the number of
		// month/year strings.
		return mMonthAdapters.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mMonthAdapters.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mMonthAdapters.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The id comes from the inner adapter list's hashCode, which ArrayList computes from the
		// hash codes of its elements.
		return mMonthAdapters.get(groupPosition).hashCode();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		GroupViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.explist_parent_item_plan_calendar, parent, false);

			holder = new GroupViewHolder();
			holder.groupPosition = groupPosition;
			holder.phaseContainer = (RelativeLayout) convertView.findViewById(R.id.planPhase_container);
			holder.groupState = (ImageView) holder.phaseContainer.findViewById(R.id.planPhase_groupState);
			holder.phaseTitle = (StyleableTextView) holder.phaseContainer.findViewById(R.id.planPhase_phaseTitle);
			holder.phaseDescription = (StyleableTextView) holder.phaseContainer.findViewById(R.id.planPhase_phaseDescription);
			holder.phaseStatsContainer = (LinearLayout) holder.phaseContainer.findViewById(R.id.planPhase_phaseStats_container);
			holder.phaseTotalDistance = (StyleableTextView) holder.phaseStatsContainer.findViewById(R.id.planPhase_phaseTotalDistance);
			holder.phaseTotalRuns = (StyleableTextView) holder.phaseStatsContainer.findViewById(R.id.planPhase_phaseTotalRuns);
			holder.phasePace = (StyleableTextView) holder.phaseStatsContainer.findViewById(R.id.planPhase_phasePace);

			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}

		//Set the group title, show or hide the details depending on whether
		//the group is expanded, and color the title respective to the phase type
		if (isExpanded) {
			holder.groupState.setImageDrawable(mGroupExpandedDrawable);
			holder.phaseDescription.setVisibility(View.VISIBLE);
			holder.phaseStatsContainer.setVisibility(View.VISIBLE);
			holder.phaseDescription.setText(mPhases.get(groupPosition).getMessageDesc());
		} else {
			holder.groupState.setImageDrawable(mGroupCollapsedDrawable);
			holder.phaseDescription.setVisibility(View.GONE);
			holder.phaseStatsContainer.setVisibility(View.GONE);
		}

		//Set the background color and title of the phase, and also SummaryAttributes values
		holder.phaseContainer.setBackgroundColor(Utility.getPhaseColor(mContext, mPhases.get(groupPosition)
				.getMessageTag(), true));
		holder.phaseTitle.setText(mPhases.get(groupPosition).getMessageName());

		// The helper's array is read as distance in metres at index 0, run count at index 1 and
		// pace at index 2, with indexes 0 and 2 parsed as doubles.
		String[] phaseAttributes = PreviewPlanHelper.getPhaseSummaryAttributes(mPhases.get(groupPosition).getMessageTag(),
				mContext);
		// When the array is null or empty, the three stat views keep whatever text they already
		// hold.
		if (phaseAttributes != null && phaseAttributes.length != 0) {
			holder.phaseTotalDistance.setText(Utility.convertMetersToPreferredUnitsPrettyString(mContext,
					Double.parseDouble(phaseAttributes[0])));
			holder.phaseTotalRuns.setText(String.format(Utility.getUserLocale(mContext),
					mContext.getString(R.string.txt_plan_phaseHeader_totalRuns), phaseAttributes[1]));
			holder.phasePace.setText(Utility.convertPaceToPrettyString(mContext, Double.parseDouble(phaseAttributes[2])));
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Returning true tells the list to trust getGroupId and getChildId as stable across data
		// changes.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked cell's tag is cast to the month grid adapter's ViewHolder, so the cast needs
		// that adapter to tag each cell view with one.
		mCallback.onDayClicked((PreviewNewPlanMonthGridAdapter.ViewHolder) view.getTag());
	}

	/**
	 * The owner implements this to receive the tapped day's cached cell views from any month of
	 * any phase.
	 */
	public static interface Callback {
		public void onDayClicked(PreviewNewPlanMonthGridAdapter.ViewHolder vh);
	}

	/*
	 * View holders for caching the view for efficiency.  
	 */
	private static class GroupViewHolder {
		/**
		 * The group position is recorded only when the holder is first created, and the bind code
		 * below does not read it.
		 */
		public int groupPosition;
		public RelativeLayout phaseContainer;
		public ImageView groupState;
		public StyleableTextView phaseTitle;
		public StyleableTextView phaseDescription;
		public LinearLayout phaseStatsContainer;
		public StyleableTextView phaseTotalDistance;
		public StyleableTextView phaseTotalRuns;
		public StyleableTextView phasePace;
	}

	/**
	 * Child row views are looked up once when a row is inflated, then reused through the view tag
	 * on every later bind of that row.
	 */
	private static class ChildViewHolder {
		public NonScrollableGridView monthGrid;
		public StyleableTextView monthText;
		public StyleableTextView yearText;
		public ProgressBar progressBar;
		public LinearLayout weekDayLabel;
	}

}
