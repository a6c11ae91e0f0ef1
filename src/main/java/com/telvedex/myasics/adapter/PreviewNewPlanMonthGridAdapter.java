/*
 * Builds a Monday-first month calendar for a preview training plan and draws each day as a grid
 * cell. The constructor works out the neighbouring months. It pads the start of the list with the
 * previous month's last days and the end with the next month's first days, so the length is a
 * multiple of seven, and stores all cells as PlanDay entries. getView formats each cell's date and
 * looks up a preview plan through PreviewPlanHelper. It then colours the cell by distance, race
 * day, paces and phase; days without a stored plan get a placeholder profile that carries only the
 * phase.
 */
package com.telvedex.myasics.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obvavik.utils.ApplicoLogger;
import com.telvedex.data.objects.PlanDay;
import com.telvedex.data.objects.PlanMessageProfile;
import com.telvedex.data.objects.PreviewPlanMessageProfile;
import com.telvedex.data.objects.PreviewPlanProfile;
import com.telvedex.myasics.R;
import com.telvedex.myasics.helper.PreviewPlanHelper;
import com.telvedex.myasics.utils.Utility;
import com.telvedex.myasics.view.StyleableTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PreviewNewPlanMonthGridAdapter extends BaseAdapter {
    private final static String LOG_TAG = PreviewNewPlanMonthGridAdapter.class.getSimpleName();
    private final Context mContext;

    private final List<PlanDay> mPlanDayList;

    private LayoutInflater mInflater;

    /**
     * Shared calendar reused by getView to build placeholder dates; each use sets day, month and
     * year before reading the time.
     */
    private Calendar mTempCal;

    private ArrayList<PreviewPlanProfile> mProfiles;

    /**
     * Month is 0-based as in Calendar.MONTH (0 is January, 11 is December); year is the full year.
     */
    private int mCurrentYear;
    private int mCurrentMonth;

    /**
     * Number of previous-month cells placed before day 1 so it lands in its weekday column: 0 when
     * the month starts on Monday, up to 6 when it starts on Sunday.
     */
    private int mTrailingSpaces = 0;
    private int mDaysInPrevMonth = 0;
    private int mDaysInCurrentMonth = 0;
    /**
     * Neighbouring months and their years, wrapped across the year boundary in the constructor.
     */
    private int mPrevMonth = 0;
    private int mPrevMonthsYear = 0;
    private int mNextMonth = 0;
    private int mNextMonthsYear = 0;
    /**
     * Today's date, captured once at construction and compared against each cell for the today
     * overlay.
     */
    private int mTodayDay = 0;
    private int mTodayMonth = 0;
    private int mTodayYear = 0;
    /**
     * Day of month used to move the calendar to the first of the month before reading its weekday.
     */
    private static final int DAY_OFFSET = 1;
    /**
     * Format of the date stored on placeholder profiles: four-digit year, two-digit month and
     * two-digit day separated by slashes.
     */
    private static final SimpleDateFormat mViewHolderFormat = new SimpleDateFormat("yyyy/MM/dd");

    /**
     * True only when the shown month and year are today's, so other months never show the overlay
     * even when a day number matches.
     */
    private boolean isCurrentDayPossible = false;

    /**
     * Colours are resolved once in the constructor: primary for days of the shown month, secondary
     * for padding days from neighbouring months.
     */
    private ColorStateList mDayPrimaryTextColor;
    private ColorStateList mDaySecondaryTextColor;
    private int mDayPrimaryBackgroundColor;
    private int mDaySecondaryBackgroundColor;
    private int mTransparentColor;
    /**
     * Race-day text reads the same resource as the primary background colour.
     */
    private int mRaceDayTextColor;
    private int mWhiteColor;


    /**
     * Expects a 0-based month; the cell list is built here and not changed afterwards, so showing
     * another month needs a new adapter.
     */
    public PreviewNewPlanMonthGridAdapter(Context contextArg, final int currentMonthArg, final int currentYearArg) {
        mContext = contextArg;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mRaceDayTextColor = mContext.getResources().getColor(R.color.bg_planMonth_dayOfMonth_primary);
        mDayPrimaryTextColor = mContext.getResources().getColorStateList(R.color.txt_planmonth_dayofmonth_primary);
        mDaySecondaryTextColor = mContext.getResources().getColorStateList(R.color.txt_planmonth_dayofmonth_secondary);
        mDayPrimaryBackgroundColor = mContext.getResources().getColor(R.color.bg_planMonth_dayOfMonth_primary);
        mDaySecondaryBackgroundColor = mContext.getResources().getColor(R.color.bg_planMonth_dayOfMonth_secondary);
        mTransparentColor = mContext.getResources().getColor(R.color.transparent);
        mWhiteColor = mContext.getResources().getColor(R.color.solid_white);
        mPlanDayList = new ArrayList<PlanDay>();
        mCurrentMonth =  currentMonthArg;
        mCurrentYear = currentYearArg;

        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK values do not depend on this setting; the Monday-first layout comes from the
        // weekday mapping below.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.DAY_OF_MONTH, DAY_OFFSET);
        calendar.set(Calendar.MONTH, mCurrentMonth);
        calendar.set(Calendar.YEAR, mCurrentYear);

        Calendar today = Calendar.getInstance();
        mTodayDay = today.get(Calendar.DAY_OF_MONTH);
        mTodayMonth = today.get(Calendar.MONTH);
        mTodayYear = today.get(Calendar.YEAR);

        mTempCal = Calendar.getInstance();
        // The overlay can only appear when the shown month is the current one.
        if (mCurrentYear == mTodayYear && mCurrentMonth == mTodayMonth) {
            isCurrentDayPossible = true;
        }
        // December and January wrap the year: December's next month is January of the following
        // year, and January's previous month is December of the prior year.
        if (mCurrentMonth == 11) {
            mPrevMonth = 10;
            mPrevMonthsYear = mCurrentYear;
            mNextMonth = 0;
            mNextMonthsYear = mCurrentYear + 1;
        }else if (mCurrentMonth == 0) {
            mPrevMonth = 11;
            mPrevMonthsYear = mCurrentYear - 1;
            mNextMonth = 1;
            mNextMonthsYear = mCurrentYear;
        }else {
            mPrevMonth = currentMonthArg - 1;
            mPrevMonthsYear = currentYearArg;
            mNextMonth = currentMonthArg + 1;
            mNextMonthsYear = currentYearArg;
        }
        // The previous month's length is needed to number the leading padding cells.
        mDaysInPrevMonth = Utility.getDaysInMonth(mPrevMonth, mPrevMonthsYear);
        mDaysInCurrentMonth = Utility.getDaysInMonth(mCurrentMonth, mCurrentYear);
        // Maps the weekday of the 1st to the number of leading cells in a Monday-first week; a
        // month starting on a Wednesday gets 2, for Monday and Tuesday.
        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            mTrailingSpaces = 6;
        }else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
            mTrailingSpaces = 0;
        }else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
            mTrailingSpaces = 1;
        }else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
            mTrailingSpaces = 2;
        }else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
            mTrailingSpaces = 3;
        }else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
            mTrailingSpaces = 4;
        }else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
            mTrailingSpaces = 5;
        }
        // Add trailing spaces
        for (int i = 1; i <= mTrailingSpaces; i++) {
            // Numbers the last mTrailingSpaces days of the previous month in order: with 2 spaces
            // and a 31-day previous month, i = 1 gives 30 and i = 2 gives 31. These cells are not
            // own-month.
            mPlanDayList.add(PlanDay.create(mDaysInPrevMonth - mTrailingSpaces + i, mPrevMonth, mPrevMonthsYear, false));
        }
        // Add current months days
        for (int i = 1; i <= mDaysInCurrentMonth; i++) {
            // Days 1 through the month's length, flagged own-month so they are enabled and drawn
            // with primary colours.
            mPlanDayList.add(PlanDay.create(i, mCurrentMonth, mCurrentYear, true));
        }

        // Next-month padding starts at day 1.
        int count = 1;
        // Add ending spaces to complete the final row
        while (mPlanDayList.size() % 7 != 0) {
            // Adds cells until the total divides by seven: 2 leading cells plus 30 days gives 32,
            // so days 1 to 3 of the next month are added to reach 35. Nothing is added when the
            // total already divides by seven.
            mPlanDayList.add(PlanDay.create(count, mNextMonth, mNextMonthsYear, false));
            count++;
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the grid ask isEnabled for each position.
        return false;
    }

    @Override public boolean isEnabled(int position) {
        // Padding cells from neighbouring months are disabled, so only the shown month's days
        // respond to taps.
        return mPlanDayList.get(position).isOwnMonth;
    }

    @Override
    public Object getItem(int position) {
        return mPlanDayList.get(position);
    }

    @Override
    public int getCount() {
        return mPlanDayList.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, which holds because the list never changes after
        // construction.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A freshly inflated view gets its holder filled here; the tag is attached further down
        // for both new and recycled views.
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.grid_item_plan_day, null, false);

            holder = new ViewHolder();
            holder.container = (RelativeLayout) convertView.findViewById(R.id.planDayGridItem_container);
            holder.dayOfMonthText = (StyleableTextView) convertView.findViewById(R.id.txt_planDayGridItem_dayOfMonth);
            holder.runDistanceText = (StyleableTextView) convertView.findViewById(R.id.txt_planDayGridItem_runDistance);

            holder.startPaceImage = (ImageView) convertView.findViewById(R.id.img_planDayGridItem_startPace);
            holder.endPaceImage = (ImageView) convertView.findViewById(R.id.img_planDayGridItem_endPace);
            holder.phaseImage = (ImageView) convertView.findViewById(R.id.img_planDayGridItem_phase);
            holder.currentDayOverlayImage = (ImageView) convertView.findViewById(R.id.img_planDayGridItem_currentDay);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.planDay = mPlanDayList.get(position);
        // Builds this cell's date on a fresh calendar to produce the lookup key.
        Calendar tempCal = Calendar.getInstance();
        tempCal.set(Calendar.YEAR, holder.planDay.year);
        tempCal.set(Calendar.MONTH, holder.planDay.month);
        tempCal.set(Calendar.DAY_OF_MONTH, holder.planDay.dayOfMonth);

        // Short date in the user's locale; this string is the key for both the plan lookup and the
        // phase lookup below.
        String timestamp = DateFormat.getDateInstance(DateFormat.SHORT, Utility.getUserLocale(mContext)).format(tempCal.getTime());

        // Null means no stored preview plan exists for this date, which the placeholder branch at
        // the end handles.
        PreviewPlanProfile todayPlan = PreviewPlanHelper.getPlanByDate(mContext, timestamp);
        if (todayPlan != null) {
            holder.planProfile = todayPlan;
        }else {
            holder.planProfile = null;
        }

        // A recycled view still carries the previous cell's pace bar colours, so both bars are
        // cleared first; only race days and run days with paces colour them again.
        holder.startPaceImage.setBackgroundColor(mTransparentColor);
        holder.endPaceImage.setBackgroundColor(mTransparentColor);

        convertView.setTag(holder);
        holder.dayOfMonthText.setText(String.valueOf(holder.planDay.dayOfMonth));
        //Shows the overlay on today's cell only
        if (isCurrentDayPossible && holder.planDay.dayOfMonth == mTodayDay && holder.planDay.isOwnMonth) {
            holder.currentDayOverlayImage.setVisibility(View.VISIBLE);
        }else {
            holder.currentDayOverlayImage.setVisibility(View.GONE);
        }
        // Three cases follow: a stored plan with a distance, a stored plan with zero distance, and
        // no stored plan.
        if (holder.planProfile != null) {
            // A non-zero distance marks a run day.
            if (holder.planProfile.getDistance() != 0) {
                // Own-month run days show the distance and primary colours; run days in padding
                // cells only get secondary colours and the phase strip.
                if (holder.planDay.isOwnMonth) {
                    String paces = holder.planProfile.getPaces();
                    holder.dayOfMonthText.setTextColor(mDayPrimaryTextColor);
                    holder.container.setBackgroundColor(mDayPrimaryBackgroundColor);
                    holder.runDistanceText.setVisibility(View.VISIBLE);
                    holder.runDistanceText.setText(Utility.convertMetersToPreferredUnitsPrettyString(mContext, holder.planProfile.getDistance()));
                    /**
                     * see if it is a race day
                     */
                    if (holder.planProfile.getMenuCode().equalsIgnoreCase(PlanMessageProfile.MENUS.E.toString())) {
                        // Race days are found by menu code E, compared ignoring case; the distance
                        // text is replaced by the race-day label and both pace bars turn white.
                        ApplicoLogger.d(LOG_TAG, "RACE DAY");
                        holder.startPaceImage.setBackgroundColor(mWhiteColor);
                        holder.endPaceImage.setBackgroundColor(mWhiteColor);
                        holder.runDistanceText.setTextColor(mRaceDayTextColor);
                        holder.dayOfMonthText.setTextColor(mRaceDayTextColor);
                        holder.runDistanceText.setText(mContext.getString(R.string.raceDay));
                    }else {
                        holder.runDistanceText.setTextColor(mDayPrimaryTextColor);
                        holder.dayOfMonthText.setTextColor(mDayPrimaryTextColor);
                        // Paces is a comma-separated list of integers passed to
                        // Utility.getPaceColor: one value colours both bars, two values colour the
                        // start and end bars separately, and any other count leaves both bars
                        // transparent. A non-numeric entry makes Integer.parseInt throw.
                        String[] pacesArray = paces.split(",");
                        if (pacesArray.length == 1) {
                            if (holder.planDay.isOwnMonth) {
                                holder.startPaceImage.setBackgroundColor(Utility.getPaceColor(mContext, Integer.parseInt(pacesArray[0]), true));
                                holder.endPaceImage.setBackgroundColor(Utility.getPaceColor(mContext, Integer.parseInt(pacesArray[0]), true));
                            }else {
                                holder.startPaceImage.setBackgroundColor(Utility.getPaceColor(mContext, Integer.parseInt(pacesArray[0]), false));
                                holder.endPaceImage.setBackgroundColor(Utility.getPaceColor(mContext, Integer.parseInt(pacesArray[0]), false));
                            }
                        }else if (pacesArray.length == 2) {
                            if (holder.planDay.isOwnMonth) {
                                holder.startPaceImage.setBackgroundColor(Utility.getPaceColor(mContext, Integer.parseInt(pacesArray[0]), true));
                                holder.endPaceImage.setBackgroundColor(Utility.getPaceColor(mContext, Integer.parseInt(pacesArray[1]), true));
                            }else {
                                holder.startPaceImage.setBackgroundColor(Utility.getPaceColor(mContext, Integer.parseInt(pacesArray[0]), false));
                                holder.endPaceImage.setBackgroundColor(Utility.getPaceColor(mContext, Integer.parseInt(pacesArray[1]), false));
                            }
                        }
                    }
                    /////////////
                    //PHASE COLOR
                    ///////////
                    if (holder.planProfile.getPhaseCode().isEmpty()) {
                        // An empty phase code falls back to the primary background, so the phase
                        // strip blends into the cell.
                        holder.phaseImage.setBackgroundColor(mDayPrimaryBackgroundColor);
                    }else {
                        holder.phaseImage.setBackgroundColor(Utility.getPhaseColor(mContext, holder.planProfile.getPhaseCode(), true));
                    }
                }else {
                    // Padding-day run cells hide the distance and clear the pace bars, and take
                    // the secondary variant of the phase colour.
                    holder.dayOfMonthText.setTextColor(mDaySecondaryTextColor);
                    holder.container.setBackgroundColor(mDaySecondaryBackgroundColor);
                    holder.runDistanceText.setVisibility(View.GONE);
                    holder.startPaceImage.setBackgroundColor(mTransparentColor);
                    holder.endPaceImage.setBackgroundColor(mTransparentColor);
                    holder.phaseImage.setBackgroundColor(Utility.getPhaseColor(mContext, holder.planProfile.getPhaseCode(), false));
                }
            }else {
                // Zero distance is drawn as a rest day: no distance text and no pace bars, only
                // the phase strip.
                if (holder.planDay.isOwnMonth) {
                    //Sets Phase Color
                    if (!holder.planProfile.getPhaseCode().isEmpty()) {
                        holder.phaseImage.setBackgroundColor(Utility.getPhaseColor(mContext, holder.planProfile.getPhaseCode(), true));
                    }else {
                        holder.phaseImage.setBackgroundColor(mDayPrimaryBackgroundColor);
                    }
                }else {
                    /** SET PHASE COLOR**/
                    if (!holder.planProfile.getPhaseCode().isEmpty()) {
                        holder.phaseImage.setBackgroundColor(Utility.getPhaseColor(mContext, holder.planProfile.getPhaseCode(), false));
                    }else{
                        holder.phaseImage.setBackgroundColor(mDayPrimaryBackgroundColor);
                    }
                    // Padding cells switch the day number and container to secondary colours.
                    holder.dayOfMonthText.setTextColor(mDaySecondaryTextColor);
                    holder.container.setBackgroundColor(mDaySecondaryBackgroundColor);
                }
                holder.runDistanceText.setVisibility(View.GONE);
                holder.startPaceImage.setBackgroundColor(mTransparentColor);
                holder.endPaceImage.setBackgroundColor(mTransparentColor);
            }
        }else {
            /**
             * The db doesn't have a profile for this date
             * Creates one for the Phase Code & displays it
             */
            mTempCal.set(Calendar.DAY_OF_MONTH, holder.planDay.dayOfMonth);
            mTempCal.set(Calendar.MONTH, holder.planDay.month);
            mTempCal.set(Calendar.YEAR, holder.planDay.year);

            // The placeholder holds the phase looked up with the same locale date key, zero
            // distance, menu code R and a slash-formatted date, so the holder ends up with a
            // profile even for dates without a stored plan.
            PreviewPlanProfile fakeProfile = new PreviewPlanProfile();
            fakeProfile.setPhaseCode(PreviewPlanHelper.getPhaseForDate(mContext, timestamp));

            fakeProfile.setDistance(0);
            // mTempCal was set to this cell's day, month and year just above.
            fakeProfile.setDate(mViewHolderFormat.format(mTempCal.getTime()));
            fakeProfile.setMenuCode(PreviewPlanMessageProfile.MENUS.R.toString());

            /* Phase and day colors: primary for this month's days, secondary for the neighbouring months' days */
            if (fakeProfile.getPhaseCode() != null) {
                ApplicoLogger.d(LOG_TAG, "phase code is null");
                if (holder.planDay.isOwnMonth) {
                    holder.phaseImage.setBackgroundColor(Utility.getPhaseColor(mContext, fakeProfile.getPhaseCode(), true));
                    holder.dayOfMonthText.setTextColor(mDayPrimaryTextColor);
                    holder.container.setBackgroundColor(mDayPrimaryBackgroundColor);
                }else {
                    holder.phaseImage.setBackgroundColor(Utility.getPhaseColor(mContext, fakeProfile.getPhaseCode(), false));
                    holder.dayOfMonthText.setTextColor(mDaySecondaryTextColor);
                    holder.container.setBackgroundColor(mDaySecondaryBackgroundColor);
                }
            }else {
                ApplicoLogger.d(LOG_TAG, "phase code is null");
                // Without a phase, the strip takes the cell's own background colour: primary for
                // own-month days, secondary for padding days.
                if (holder.planDay.isOwnMonth) {
                    holder.phaseImage.setBackgroundColor(mDayPrimaryBackgroundColor);
                    holder.dayOfMonthText.setTextColor(mDayPrimaryTextColor);
                    holder.container.setBackgroundColor(mDayPrimaryBackgroundColor);
                }else {
                    holder.phaseImage.setBackgroundColor(mDaySecondaryBackgroundColor);
                    holder.dayOfMonthText.setTextColor(mDaySecondaryTextColor);
                    holder.container.setBackgroundColor(mDaySecondaryBackgroundColor);
                }
            }
            // A placeholder day never shows distance text or pace bars.
            holder.runDistanceText.setVisibility(View.GONE);
            holder.startPaceImage.setBackgroundColor(mTransparentColor);
            holder.endPaceImage.setBackgroundColor(mTransparentColor);
            // The holder is the view's tag, so the cell's profile can be read from the view after
            // it is drawn.
            holder.planProfile = fakeProfile;
        }
        return convertView;
    }

    /**
     * Cached child views of one grid cell plus the day and profile it currently shows; attached to
     * the cell view as its tag.
     */
    public static class ViewHolder {
        public RelativeLayout container;
        public StyleableTextView dayOfMonthText;
        public StyleableTextView runDistanceText;

        public ImageView startPaceImage;
        public ImageView endPaceImage;
        public ImageView phaseImage;
        public ImageView currentDayOverlayImage;

        public PlanDay planDay;
        public PreviewPlanProfile planProfile;
    }
}
