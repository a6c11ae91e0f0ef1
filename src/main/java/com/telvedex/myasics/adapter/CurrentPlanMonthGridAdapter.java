/*
 * Builds the cells of a Monday-first month calendar grid and paints each cell from the plan data
 * for its date. The constructor fills mPlanDayList once. It adds the tail of the previous month up
 * to the first weekday, then every day of the shown month, then days of the next month until the
 * count is a multiple of seven. getView reads a cell, formats its date in the user's short locale
 * format and looks up the plan for that date through PlanHelper. It then colors the recycled
 * cell's views as a run or race, as a zero-distance plan, or as a day with no plan. Only cells of
 * the shown month are enabled for selection.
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
import com.telvedex.data.objects.PlanProfile;
import com.telvedex.myasics.R;
import com.telvedex.myasics.helper.PlanHelper;
import com.telvedex.myasics.utils.Utility;
import com.telvedex.myasics.view.StyleableTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Months follow the Calendar.MONTH numbering, 0 for January to 11 for December. The grid content
 * is built only in the constructor, so showing another month means creating a new adapter.
 */
public class CurrentPlanMonthGridAdapter extends BaseAdapter {

    //region ---  MEMBERS ---

    private static final String LOG_TAG = CurrentPlanMonthGridAdapter.class.getSimpleName();
    /**
     * Formats the date stored on placeholder profiles created for days with no plan; being static,
     * one instance is shared by every adapter.
     */
    private static final SimpleDateFormat mViewHolderFormat = new SimpleDateFormat("yyyy/MM/dd");
    private final Context mContext;
    /**
     * Grid cells in display order, seven per row; once the constructor returns, its size is always
     * a multiple of seven.
     */
    private final List<PlanDay> mPlanDayList;
    /**
     * Number of previous-month cells before the 1st: 0 when the month starts on Monday, 6 when it
     * starts on Sunday.
     */
    private int mTrailingSpaces = 0;
    private int mDaysInCurrentMonth;
    private int mDaysInPrevMonth = 0;
    private int mPrevMonth = 0;
    private int mPrevMonthsYear = 0;
    private int mNextMonth = 0;
    private int mNextMonthsYear = 0;
    /**
     * Today's date, captured once at construction; used with isCurrentDayPossible to place the
     * today overlay.
     */
    private int mTodayDay = 0;
    private int mTodayMonth = 0;
    private int mTodayYear = 0;
    private int mCurrentMonth;
    private int mCurrentYear;
    /**
     * True only when the shown month and year equal today's, which lets getView compare just the
     * day number.
     */
    private boolean isCurrentDayPossible = false;
    /**
     * Reused calendar that getView sets to a cell's date when it builds a placeholder profile.
     */
    private Calendar mTempCal;
    private LayoutInflater mInflater;
    /**
     * Colors are resolved once in the constructor so getView does not look up resources for each
     * cell.
     */
    private ColorStateList mDayPrimaryTextColor;
    private ColorStateList mDaySecondaryTextColor;
    private int mDayPrimaryBackgroundColor;
    private int mDaySecondaryBackgroundColor;
    private int mRaceDayTextColor;
    private int mTransparentColor;
    private int mWhiteColor;

    //endregion


    //region ---  CONSTRUCTOR ---

    public CurrentPlanMonthGridAdapter(Context context, int month, int year) {
        super();
        ApplicoLogger.d(LOG_TAG, "Adapter initiated for " + month + "/" + year);
        this.mContext = context;
        this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.mRaceDayTextColor = mContext.getResources().getColor(R.color.solid_white);
        this.mDayPrimaryTextColor = mContext.getResources().getColorStateList(R.color.txt_planmonth_dayofmonth_primary);
        this.mDaySecondaryTextColor = mContext.getResources().getColorStateList(R.color.txt_planmonth_dayofmonth_secondary);
        this.mDayPrimaryBackgroundColor = mContext.getResources().getColor(R.color.bg_planMonth_dayOfMonth_primary);
        this.mDaySecondaryBackgroundColor = mContext.getResources().getColor(R.color.bg_planMonth_dayOfMonth_secondary);
        this.mTransparentColor = mContext.getResources().getColor(R.color.transparent);
        this.mWhiteColor = mContext.getResources().getColor(R.color.solid_white);

        mPlanDayList = new ArrayList<>();
        mCurrentMonth = month;
        mCurrentYear = year;
        // Calendar for the 1st of the shown month; only its day of week is read below, to size the
        // leading block.
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, mCurrentMonth);
        cal.set(Calendar.YEAR, mCurrentYear);
        // Today's parts come from a separate calendar because cal has already been moved to the
        // shown month.
        Calendar todayCal = Calendar.getInstance();
        mTodayDay = todayCal.get(Calendar.DAY_OF_MONTH);
        mTodayMonth = todayCal.get(Calendar.MONTH);
        mTodayYear = todayCal.get(Calendar.YEAR);
        mTempCal = Calendar.getInstance();

        if (mCurrentYear == mTodayYear) {
            if (mCurrentMonth == mTodayMonth) {
                isCurrentDayPossible = true;
            }
        }

        // Neighbour months wrap across the year boundary. For month 0 of 2020 the previous month
        // is 11 of 2019 and the next is 1 of 2020; for month 11 the next is 0 of the following
        // year.
        if (mCurrentMonth == 11) {
            mPrevMonth = 10;
            mPrevMonthsYear = mCurrentYear;
            mNextMonth = 0;
            mNextMonthsYear = (mCurrentYear + 1);
        } else if (mCurrentMonth == 0) {
            mPrevMonth = 11;
            mPrevMonthsYear = (mCurrentYear - 1);
            mNextMonth = 1;
            mNextMonthsYear = mCurrentYear;
        } else {
            mPrevMonth = (mCurrentMonth - 1);
            mPrevMonthsYear = (year);
            mNextMonth = (mCurrentMonth + 1);
            mNextMonthsYear = year;
        }
        // The previous month's length is needed to number its trailing days, e.g. 31 days with 3
        // leading cells gives 29, 30, 31.
        mDaysInPrevMonth = Utility.getDaysInMonth(mPrevMonth, mPrevMonthsYear);
        mDaysInCurrentMonth = Utility.getDaysInMonth(mCurrentMonth, mCurrentYear);

        // Maps the weekday of the 1st to how many columns precede it in a Monday-first row; a
        // Thursday 1st lands in the fourth column, after three cells.
        if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            // add trailing spaces of the previous month
            mTrailingSpaces = 6;
        } else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
            mTrailingSpaces = 0;
        } else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
            mTrailingSpaces = 1;
        } else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
            mTrailingSpaces = 2;
        } else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
            mTrailingSpaces = 3;
        } else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
            mTrailingSpaces = 4;
        } else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
            mTrailingSpaces = 5;
        }

        // Add prev month days
        for (int i = 1; i <= mTrailingSpaces; i++) {
            // Numbers count up to the last day of the previous month: with mDaysInPrevMonth 30 and
            // mTrailingSpaces 2 the values are 29 and 30. The false flag marks these cells as
            // outside the shown month.
            mPlanDayList.add(PlanDay.create((mDaysInPrevMonth - mTrailingSpaces + i), mPrevMonth, mPrevMonthsYear, false));
        }

        // Add current month days
        for (int i = 1; i <= mDaysInCurrentMonth; i++) {
            // Only these cells carry true, which isEnabled and getView use to tell shown-month
            // days apart.
            mPlanDayList.add(PlanDay.create(i, mCurrentMonth, mCurrentYear, true));
        }

        // Add trailing space to fill remaining rows (next month days)
        int j = 1;
        // Pads the last row with next-month days numbered from 1: 3 leading cells plus 30 days
        // gives 33, so days 1 and 2 are added to reach 35. When the month already ends a row,
        // nothing is added.
        while (mPlanDayList.size() % 7 != 0) {
            mPlanDayList.add(PlanDay.create(j, mNextMonth, mNextMonthsYear, false));
            j++;
        }
    }

    //endregion


    //region ---  OVERRIDE METHODS ---

    @Override
    public boolean areAllItemsEnabled() {
        // False tells the grid that some cells cannot be selected, so it consults isEnabled for
        // each one.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only enable current month dates
        PlanDay selectedItem = mPlanDayList.get(position);
        // Leading and trailing cells from neighbouring months are disabled; only days of the shown
        // month respond to selection.
        return selectedItem.isOwnMonth;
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
        // The position doubles as the id, since cells are never reordered or removed after
        // construction.
        return position;
    }


    /**
     * Binds one cell, reusing convertView's ViewHolder when the grid recycles a view. A recycled
     * view keeps whatever the previous cell set, so the pace bars and today overlay are reset on
     * every call before the branch for the cell's case paints the rest.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // TODO: Redesign this to use a template for each "case" instead of calling all the methods every time

        final ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent so the grid supplies the layout params; the holder caches
            // the child views so later binds skip findViewById.
            convertView = mInflater.inflate(R.layout.grid_item_plan_day, null, false);

            holder = new ViewHolder();
            holder.container = (RelativeLayout) convertView.findViewById(R.id.planDayGridItem_container);
            holder.dayOfMonthText = (StyleableTextView) convertView.findViewById(R.id.txt_planDayGridItem_dayOfMonth);
            holder.runDistanceText = (StyleableTextView) convertView.findViewById(R.id.txt_planDayGridItem_runDistance);
            holder.startPaceImage = (ImageView) convertView.findViewById(R.id.img_planDayGridItem_startPace);
            holder.endPaceImage = (ImageView) convertView.findViewById(R.id.img_planDayGridItem_endPace);
            holder.phaseImage = (ImageView) convertView.findViewById(R.id.img_planDayGridItem_phase);
            holder.currentDayOverlayImage = (ImageView) convertView.findViewById(R.id.img_planDayGridItem_currentDay);
        } else {
            // A recycled view already carries its holder, stored by the setTag call further down
            // in an earlier bind.
            holder = (ViewHolder) convertView.getTag();
        }

        // The holder's plan data is replaced on every bind, so it always describes the cell at
        // this position.
        holder.planDay = mPlanDayList.get(position);


        // Builds the cell's date. The formatted string, in the user's short locale date format, is
        // the key for the plan lookup and is reused for the phase lookup when no plan exists.
        Calendar tempCal = Calendar.getInstance();
        tempCal.set(Calendar.YEAR, holder.planDay.year);
        tempCal.set(Calendar.MONTH, holder.planDay.month);
        tempCal.set(Calendar.DAY_OF_MONTH, holder.planDay.dayOfMonth);
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Utility.getUserLocale(mContext));
        String timestamp = dateFormat.format(tempCal.getTime());
        PlanProfile todayPlan = PlanHelper.getPlanByDate(mContext, timestamp);
        if (todayPlan != null) {
            holder.planProfile = todayPlan;
        } else {
            holder.planProfile = null;
        }

        // Pace bars start transparent so a recycled view never shows the bars of its previous
        // cell; only race days and run days with one or two paces repaint them.
        holder.startPaceImage.setBackgroundColor(mTransparentColor);
        holder.endPaceImage.setBackgroundColor(mTransparentColor);

        // Store the holder in the convertView
        convertView.setTag(holder);


        holder.dayOfMonthText.setText(String.valueOf(holder.planDay.dayOfMonth));

        // If current day is possible (this month, this year, etc)
        // And the day is today within the displayed month
        // Then highlight today's grid item
        if (isCurrentDayPossible) {
            // The day number alone is not enough because a neighbour-month cell can share it, e.g.
            // today being the 30th and a leading cell numbered 30; the isOwnMonth check keeps the
            // overlay off that cell.
            if (holder.planDay.dayOfMonth == mTodayDay) {
                if (holder.planDay.isOwnMonth) {
                    holder.currentDayOverlayImage.setVisibility(View.VISIBLE);
                } else {
                    holder.currentDayOverlayImage.setVisibility(View.GONE);
                }
            } else {
                holder.currentDayOverlayImage.setVisibility(View.GONE);
            }
        } else {
            // Prevent sticky current day highlighter
            holder.currentDayOverlayImage.setVisibility(View.GONE);
        }


        // TODO: Set plan requires knowing which month  & year it is from...
        if (holder.planProfile != null) {
            ApplicoLogger.d(LOG_TAG, "plan profile is NOT null");

            // Profile exists and HAS either a run OR race OR message
            //
            // If Profile HAS a run OR race
            // => Paint Box
            if (holder.planProfile.getDistance() != 0.0) {

                // Reached for a plan with a nonzero distance, i.e. a run or race day; zero
                // distance falls to the branch further down.
                String paces;
                if (holder.planDay.isOwnMonth) {
                    // Paces is a comma-separated list of integers, read further down only for
                    // non-race days.
                    paces = holder.planProfile.getPaces();

                    // Day Of Month
                    holder.dayOfMonthText.setTextColor(mDayPrimaryTextColor);
                    // Container Background
                    holder.container.setBackgroundColor(mDayPrimaryBackgroundColor);
                    // Run Distance / Race
                    holder.runDistanceText.setVisibility(View.VISIBLE);
                    // Distance is in meters and shown in the user's preferred units; on race days
                    // this text is replaced below.
                    holder.runDistanceText.setText(Utility.convertMetersToPreferredUnitsPrettyString(mContext, holder.planProfile.getDistance()));

                    // Menu code E, compared ignoring case, marks a race day: both pace bars turn
                    // white and the text shows the race-day label instead of the distance.
                    if (holder.planProfile.getMenuCode().equalsIgnoreCase(PlanMessageProfile.MENUS.E.toString())) {
                        ApplicoLogger.d(LOG_TAG, "RACE DAY");
                        holder.startPaceImage.setBackgroundColor(mWhiteColor);
                        holder.endPaceImage.setBackgroundColor(mWhiteColor);
                        holder.runDistanceText.setTextColor(mRaceDayTextColor);
                        holder.dayOfMonthText.setTextColor(mRaceDayTextColor);
                        holder.runDistanceText.setText(mContext.getString(R.string.raceDay));
                    } else {
                        // Regular day
                        holder.runDistanceText.setTextColor(mDayPrimaryTextColor);
                        holder.dayOfMonthText.setTextColor(mDayPrimaryTextColor);
                        // Pace
                        String[] pacesArray = paces.split(",");
                        // One pace colors both bars the same; two paces color the start and end
                        // bars separately, e.g. "3,5" gives start 3 and end 5. Any other count
                        // leaves the bars transparent from the reset above, and a non-numeric
                        // entry makes Integer.parseInt throw.
                        if (pacesArray.length == 1) {
                            if (holder.planDay.isOwnMonth) {
                                holder.startPaceImage.setBackgroundColor(Utility.getPaceColor(mContext, Integer.parseInt(pacesArray[0]), true));
                                holder.endPaceImage.setBackgroundColor(Utility.getPaceColor(mContext, Integer.parseInt(pacesArray[0]), true));
                            } else {
                                holder.startPaceImage.setBackgroundColor(Utility.getPaceColor(mContext, Integer.parseInt(pacesArray[0]), false));
                                holder.endPaceImage.setBackgroundColor(Utility.getPaceColor(mContext, Integer.parseInt(pacesArray[0]), false));
                            }
                        } else if (pacesArray.length == 2) {
                            if (holder.planDay.isOwnMonth) {
                                holder.startPaceImage.setBackgroundColor(Utility.getPaceColor(mContext, Integer.parseInt(pacesArray[0]), true));
                                holder.endPaceImage.setBackgroundColor(Utility.getPaceColor(mContext, Integer.parseInt(pacesArray[1]), true));
                            } else {
                                holder.startPaceImage.setBackgroundColor(Utility.getPaceColor(mContext, Integer.parseInt(pacesArray[0]), false));
                                holder.endPaceImage.setBackgroundColor(Utility.getPaceColor(mContext, Integer.parseInt(pacesArray[1]), false));
                            }
                        }
                    }

                    // Phase / Week Color
                    if (holder.planProfile.getPhaseCode().isEmpty()) {
                        // An empty phase code falls back to the primary background set above, so
                        // the phase strip matches the cell.
                        holder.phaseImage.setBackgroundColor(mDayPrimaryBackgroundColor);
                    } else {
                        holder.phaseImage.setBackgroundColor(Utility.getPhaseColor(mContext, holder.planProfile.getPhaseCode(), true));
                    }
                } else {
                    // Not our month
                    // Day Of Month
                    holder.dayOfMonthText.setTextColor(mDaySecondaryTextColor);
                    // Container Background
                    holder.container.setBackgroundColor(mDaySecondaryBackgroundColor);
                    // Run distance / Race
                    holder.runDistanceText.setVisibility(View.GONE);
                    // Neighbour-month days with a run show only their phase color, in its false
                    // variant, with no distance or pace bars.
                    holder.startPaceImage.setBackgroundColor(mTransparentColor);
                    holder.endPaceImage.setBackgroundColor(mTransparentColor);
                    // Phase / Week Color
                    holder.phaseImage.setBackgroundColor(Utility.getPhaseColor(mContext, holder.planProfile.getPhaseCode(), false));
                }
            }
            // else, profile DOESN'T have a run or race (therefore must be a HOLD message)
            // => Paint HOLD message
            else {
                // Zero distance with a plan: only the phase strip is painted, using the true color
                // variant for shown-month cells and false for neighbour-month cells, with the
                // primary background as the fallback for an empty code.
                if (holder.planDay.isOwnMonth) {
                    // Phase / Week Color
                    if (!holder.planProfile.getPhaseCode().isEmpty()) {
                        holder.phaseImage.setBackgroundColor(Utility.getPhaseColor(mContext, holder.planProfile.getPhaseCode(), true));
                    } else {
                        holder.phaseImage.setBackgroundColor(mDayPrimaryBackgroundColor);
                    }
                } else {
                    // Phase / Week Color
                    if (!holder.planProfile.getPhaseCode().isEmpty()) {
                        holder.phaseImage.setBackgroundColor(Utility.getPhaseColor(mContext, holder.planProfile.getPhaseCode(), false));
                    } else {
                        holder.phaseImage.setBackgroundColor(mDayPrimaryBackgroundColor);
                    }


                    // Day Of Month
                    holder.dayOfMonthText.setTextColor(mDaySecondaryTextColor);
                    // Container Background
                    holder.container.setBackgroundColor(mDaySecondaryBackgroundColor);
                }

                // Run distance / Race
                holder.runDistanceText.setVisibility(View.GONE);
                // Distance text and pace bars are hidden for every zero-distance plan.
                holder.startPaceImage.setBackgroundColor(mTransparentColor);
                holder.endPaceImage.setBackgroundColor(mTransparentColor);
            }
        } else {

            // No plan for this date: mTempCal is set to the cell's date so the placeholder gets it
            // in yyyy/MM/dd form.
            mTempCal.set(Calendar.DAY_OF_MONTH, holder.planDay.dayOfMonth);
            mTempCal.set(Calendar.MONTH, holder.planDay.month);
            mTempCal.set(Calendar.YEAR, holder.planDay.year);

            // Create phase, distance 0 and R menu
            PlanProfile fakeProfile = new PlanProfile();
            // The placeholder has a phase from PlanHelper for the same timestamp, zero distance
            // and menu code R. It is stored on the holder at the end, so after binding the holder
            // carries a profile for every cell.
            fakeProfile.setPhaseCode(PlanHelper.getPhaseForDate(mContext, timestamp));
            fakeProfile.setDistance(0.0);
            fakeProfile.setDate(mViewHolderFormat.format(mTempCal.getTime()));
            fakeProfile.setMenuCode(PlanMessageProfile.MENUS.R.toString());

            // A non-null phase is colored as for real plans; a null phase falls back to plain
            // primary or secondary backgrounds.
            if (fakeProfile.getPhaseCode() != null) {
                ApplicoLogger.d(LOG_TAG, "phase code is null");
                if (holder.planDay.isOwnMonth) {
                    // Phase / Week Color
                    holder.phaseImage.setBackgroundColor(Utility.getPhaseColor(mContext, fakeProfile.getPhaseCode(), true));
                    holder.dayOfMonthText.setTextColor(mDayPrimaryTextColor);
                    holder.container.setBackgroundColor(mDayPrimaryBackgroundColor);
                } else {
                    // Phase / Week Color
                    holder.phaseImage.setBackgroundColor(Utility.getPhaseColor(mContext, fakeProfile.getPhaseCode(), false));
                    holder.dayOfMonthText.setTextColor(mDaySecondaryTextColor);
                    holder.container.setBackgroundColor(mDaySecondaryBackgroundColor);
                }
            } else {
                ApplicoLogger.d(LOG_TAG, "phase code is null");
                if (holder.planDay.isOwnMonth) {
                    holder.phaseImage.setBackgroundColor(mDayPrimaryBackgroundColor);
                    holder.dayOfMonthText.setTextColor(mDayPrimaryTextColor);
                    holder.container.setBackgroundColor(mDayPrimaryBackgroundColor);
                } else {
                    holder.phaseImage.setBackgroundColor(mDaySecondaryBackgroundColor);
                    holder.dayOfMonthText.setTextColor(mDaySecondaryTextColor);
                    holder.container.setBackgroundColor(mDaySecondaryBackgroundColor);
                }
            }

            // As with zero-distance plans, distance text and pace bars are hidden.
            holder.runDistanceText.setVisibility(View.GONE);
            holder.startPaceImage.setBackgroundColor(mTransparentColor);
            holder.endPaceImage.setBackgroundColor(mTransparentColor);
            holder.planProfile = fakeProfile;
        }

        return convertView;
    }

    //endregion


    //region ---  INNER CLASSES ---

    public static class ViewHolder {
        /**
         * Cell data and profile from the last getView call, kept on the view's tag together with
         * the cached child views.
         */
        public PlanDay planDay;
        public PlanProfile planProfile;
        public StyleableTextView dayOfMonthText;
        public StyleableTextView runDistanceText;
        public ImageView startPaceImage;
        public ImageView endPaceImage;
        public ImageView phaseImage;
        public ImageView currentDayOverlayImage;
        // Container
        public RelativeLayout container;
    }


    //endregion
}
