/*
 * Presents stored runs as an expandable list, with one group row per run and lap rows beneath it,
 * formatted in kilometres or miles according to a saved preference. buildAllItems loads every run,
 * newest first, and then queries each run's laps into mRuns, which the getGroup and getChild
 * methods read by position. A ContentObserver on the runs URI rebuilds that list and refreshes the
 * views whenever the data changes, until close unregisters it. For a logged-in user, group rows
 * show a cloud icon for the sync state, and an upload request goes to LoggingRunService carrying a
 * result receiver that triggers a refresh when the service answers.
 */
package com.telvedex.myasics.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvavik.utils.ApplicoLogger;
import com.telvedex.data.objects.LapsProfile;
import com.telvedex.data.objects.RunProfile;
import com.telvedex.data.resolver.LapColumns;
import com.telvedex.data.resolver.RunColumns;
import com.telvedex.myasics.R;
import com.telvedex.myasics.service.LoggingRunService;
import com.telvedex.myasics.utils.DefaultResultReceiver;
import com.telvedex.myasics.utils.PropertiesUtil;
import com.telvedex.myasics.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the list adapter, as the click listener for sync requests, and as the callback target
 * of its own DefaultResultReceiver.
 */
public class RunExpandableListAdapter extends BaseExpandableListAdapter implements View.OnClickListener , DefaultResultReceiver.Callbacks{

    private static final String LOG_TAG = RunExpandableListAdapter.class.getSimpleName();
    private final Context mContext;
    /**
     * Runs in display order, so a group position is an index into this list; it is filled by
     * buildAllItems and extended by syncActivity.
     */
    private final List<RunProfile> mRuns;

    private final Uri mUri;
    private final String mSelection;
    private final String[] mSelectionArgs;
    private final String mSortOrder;
    private final int mMode;
    /**
     * Receives group expansions and taps on a row's cloud icon; it is called without a null check,
     * so it must be non-null.
     */
    private final ExpandableAdapterListener mListener;

    /**
     * Localized "not available" texts, resolved once; NA_SHORT fills the time column when a run
     * has no total time.
     */
    private final String NA_SHORT;
    private final String NA_LONG;

    /**
     * Saved distance unit preference, re-read on every rebuild; any value without a "k" in it is
     * treated as miles.
     */
    private String distanceType;
    private SharedPreferences mPrefs;

    private Typeface condensedItalic;
    private Typeface condensed, stdBold;

    /**
     * Run of the group row most recently bound in getGroupView.
     */
    private RunProfile syncRuns;
    /**
     * Holder for the group row bound last; onClick shows its progress bar and hides its sync icon.
     */
    private ViewHolderParent mViewHolderParent;

    /**
     * Unit labels, lower-cased in the user's locale and appended to distances.
     */
    private String kmUnit,miUnit;

    /**
     * Sent along with each upload request so the service can report back to onReceiveResult on the
     * main looper.
     */
    private DefaultResultReceiver resultReceiver;

    /**
     * Rebuilds the list on any change under the runs URI; it is set to null once close has
     * unregistered it.
     */
    private ContentObserver mContentObserver;

    private List<View> mGroupViews = new ArrayList<View>();

    /**
     * Lets the hosting screen react to a group being expanded and to a tap on a row's cloud icon.
     */
    public interface ExpandableAdapterListener {
        public void onNewData(int groupPosition);
        public void onCloudClick(View v);
    }

    /**
     * Loads fonts and strings, starts observing the runs URI and builds the first list. That build
     * also sets distanceType, which every view method reads, so it has to happen here before any
     * row is bound.
     */
    public RunExpandableListAdapter(Context context, Uri uri, String selection, String[] selectionArgs, String sortOrder, int mode, ExpandableAdapterListener listener) {
        mPrefs = context.getSharedPreferences("com.telvedex.myasics", 0);
        kmUnit = context.getString(R.string.km_text);
        miUnit = context.getString(R.string.mi_text);

        mContext = context;
        mRuns = new ArrayList<RunProfile>();

        mUri = uri;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
        mMode = mode;

        mListener = listener;

        NA_SHORT = mContext.getString(R.string.generic_notAvailableShort);
        NA_LONG = mContext.getString(R.string.generic_notAvailableLong);

        condensedItalic = Typeface.createFromAsset(mContext.getAssets(), String.valueOf(context.getString(R.string.fonts_condensedItalic)));
        condensed = Typeface.createFromAsset(mContext.getAssets(), String.valueOf(context.getString(R.string.fonts_condensedHelvetica)));
        stdBold = Typeface.createFromAsset(mContext.getAssets(), String.valueOf(context.getString(R.string.fonts_condensedstdBold)));
        // The Handler on the main looper makes the service's results arrive on the UI thread,
        // where notifyDataSetChanged may be called.
        resultReceiver = new DefaultResultReceiver(new Handler(mContext.getMainLooper()));
        resultReceiver.setReceiver(this);

        // A Handler built with no looper uses the looper of the constructing thread, so onChange
        // runs there and rebuilds mRuns before notifying the list.
        mContentObserver = new ContentObserver(new Handler()){
            public void onChange(boolean selfChange) {
                buildAllItems();
                notifyDataSetChanged();
            };
        };

        (mContext).getContentResolver().registerContentObserver(RunColumns.getCONTENT_URI(PropertiesUtil.getProperty(mContext, "app.authority")), true, mContentObserver);
        // Fills mRuns and sets distanceType synchronously, which issues one query for the runs
        // plus one more query per run for its laps.
        buildAllItems();

    }

    /**
     * Reports only the position of the group; the listener decides what to load or show for it.
     */
    @Override
    public void onGroupExpanded(int groupPosition) {
        mListener.onNewData(groupPosition);
    }

    /**
     * For a run with laps, returns the lap at childPosition; for a run without laps, returns the
     * run itself, whatever the child position.
     */
    public Object getChild(int groupPosition, int childPosition) {

        RunProfile run = mRuns.get(groupPosition);
        return  run.hasLaps() ? run.getLap(childPosition) : run;
    }

    /**
     * Child ids are their positions within the group.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Binds one lap row, or the footer row when it is the last child of a run with laps. For a run
     * without laps, the inflated or recycled view comes back unchanged.
     */
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        LapsProfile lap;
        RunProfile run = mRuns.get(groupPosition);

        View mView = null;
        boolean lapView = run.hasLaps();

        // The list may hand back a view used for another row, so each branch below sets the
        // visibility of both containers.
        if (convertView == null ) {
            LayoutInflater mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = mLayoutInflater.inflate(R.layout.explist_child_item_asicsactivity, null);
        } else {
            mView = convertView;
        }

        // The last child of a run with laps is shown as a footer: the lap container is hidden and
        // the footer text comes from the run's last-run string.
        if(lapView && isLastChild) {


            ViewHolderLastChild mViewHolderLastChild = new ViewHolderLastChild();

            mViewHolderLastChild.linearLayout_child_container = (LinearLayout)mView.findViewById(R.id.linearLayout_asicsactivity_recordedactivities_child_container);
            mViewHolderLastChild.linearLayout_last_container = (LinearLayout)mView.findViewById(R.id.lastchild_layout);
            mViewHolderLastChild.txt_lastchild_regular = (TextView)mView.findViewById(R.id.txt_asicsactivity_recordedactivities_lastchild_regular);
            mViewHolderLastChild.txt_lastchild_bold = (TextView)mView.findViewById(R.id.txt_asicsactivity_recordedactivities_lastchild_bold);





            // Text of the form "<label> <distance in km>"; it may be null or empty.
            String run_footer_raw = run.getLastRunString();

            mViewHolderLastChild.linearLayout_child_container.setVisibility(View.GONE);
            mViewHolderLastChild.linearLayout_last_container.setVisibility(View.VISIBLE);
            mViewHolderLastChild.txt_lastchild_regular.setVisibility(View.VISIBLE);

            // An empty footer shows a fixed label for an activity, while for a rest day it hides
            // the whole row.
            if(run_footer_raw == null || run_footer_raw.length() == 0){
                // 0 marks an activity, anything else a rest day
                if(run.getIsRest().intValue() == 0) {
                    mViewHolderLastChild.txt_lastchild_regular.setText(mContext.getString(R.string.text_asicsactivity_last_string));
                    mViewHolderLastChild.txt_lastchild_regular.setTypeface(stdBold);

                } else {
                    mViewHolderLastChild.linearLayout_child_container.setVisibility(View.GONE);
                    mViewHolderLastChild.linearLayout_last_container.setVisibility(View.GONE);
                    mViewHolderLastChild.txt_lastchild_regular.setVisibility(View.GONE);

                }
            } else {

                // The test depends on distanceType, so a stored value such as "mi" takes the
                // conversion branch.
                if(!distanceType.contains("k")) {

                    // the footer ends with a distance in km; convert it to miles
                    int index = run_footer_raw.lastIndexOf(" ");

                    // The text before the last space is kept as it is. A footer with no space
                    // gives an index of -1, and substring(0, -1) throws.
                    String prefix = run_footer_raw.substring(0, index);
                    // substring(index) still starts with the space, which Float.valueOf trims
                    // before parsing. For example, "Last 5" gives prefix "Last" and 5 × 0.621371 =
                    // 3.106855, which is rounded by toTwoDecimalPlaces and followed by the mile
                    // label.
                    mViewHolderLastChild.txt_lastchild_regular.setText(prefix + " " + Utility.toTwoDecimalPlaces((Float.valueOf(run_footer_raw.substring(index))) * 0.621371F) +miUnit.toLowerCase(Utility.getUserLocale(mContext)));
                } else
                    mViewHolderLastChild.txt_lastchild_regular.setText(run_footer_raw.trim() +" "+kmUnit.toLowerCase(Utility.getUserLocale(mContext)));

                mViewHolderLastChild.txt_lastchild_regular.setTypeface(stdBold);

            }
            // INVISIBLE hides the bold text but keeps its space in the layout.
            mViewHolderLastChild.txt_lastchild_bold.setVisibility(View.INVISIBLE);
        }  else if(lapView) {

            // For every other child of a run with laps, childPosition indexes the lap directly.
            lap = run.getLap(childPosition);

            ViewHolderChild mViewHolderChild = new ViewHolderChild();

            mViewHolderChild.linearLayout_last_container = (LinearLayout)mView.findViewById(R.id.lastchild_layout);
            mViewHolderChild.linearLayout_child_container = (LinearLayout)mView.findViewById(R.id.linearLayout_asicsactivity_recordedactivities_child_container);
            mViewHolderChild.txt_child_lapNumber = (TextView)mView.findViewById(R.id.txt_asicsactivity_recordedactivities_child_lapNumber);
            mViewHolderChild.txt_child_dist = (TextView)mView.findViewById(R.id.txt_asicsactivity_recordedactivities_child_distance);
            mViewHolderChild.txt_child_time = (TextView)mView.findViewById(R.id.txt_asicsactivity_recordedactivities_child_time);
            mViewHolderChild.txt_child_pace = (TextView)mView.findViewById(R.id.txt_asicsactivity_recordedactivities_child_pace);

            mViewHolderChild.linearLayout_child_container.setVisibility(View.VISIBLE);
            mViewHolderChild.linearLayout_last_container.setVisibility(View.GONE);

            // Stripes the rows: odd positions 1, 3, 5 use the odd colour, and 0, 2, 4 use the even
            // colour.
            if (childPosition!=0 && (childPosition%2)!=0)
                mViewHolderChild.linearLayout_child_container.setBackgroundColor(mContext.getResources().getColor(R.color.asicsactivity_explistchild_background_odd));
            else
                mViewHolderChild.linearLayout_child_container.setBackgroundColor(mContext.getResources().getColor(R.color.asicsactivity_explistchild_background_even));

            mViewHolderChild.txt_child_lapNumber.setText(lap.getLapNumber());
            mViewHolderChild.txt_child_lapNumber.setTypeface(condensed);

            //if metric is imperial
            if(!distanceType.contains("k")){
                // Lap distances are stored in km; 0.621371 converts them to miles, so 2.00 km
                // shows as 1.24 plus the mile label.
                mViewHolderChild.txt_child_dist.setText(String.format("%.2f",(lap.getLapsDistance() * 0.621371F)) + miUnit.toLowerCase(Utility.getUserLocale(mContext)));
                mViewHolderChild.txt_child_dist.setTypeface(condensed);

                // Pace is time per km; multiplying by 1.609344 gives time per mile, so 300 per km
                // becomes about 482.8 per mile.
                mViewHolderChild.txt_child_pace.setText(Utility.convertPacetoString(lap.getLapsPace() * 1.609344F));
                mViewHolderChild.txt_child_pace.setTypeface(condensed);

            } else {
                mViewHolderChild.txt_child_dist.setText(String.format("%.2f", lap.getLapsDistance()) + kmUnit.toLowerCase(Utility.getUserLocale(mContext)));
                mViewHolderChild.txt_child_dist.setTypeface(condensed);

                mViewHolderChild.txt_child_pace.setText(Utility.convertPacetoString(lap.getLapsPace()));
                mViewHolderChild.txt_child_pace.setTypeface(condensed);
            }

            // When a lap has no total time, the time text is left unset, so a recycled view can
            // keep whatever it showed before.
            if(lap.getLapsTotalTime() != null && lap.getLapsTotalTime().length() != 0)
            {
                mViewHolderChild.txt_child_time.setText(lap.getLapsTotalTime().trim());
                mViewHolderChild.txt_child_time.setTypeface(condensed);
            }

        }

        return mView;

    }

    public int getChildrenCount(int groupPosition) {
        // Positions past the end of the list, such as one that outlives a rebuild, report no
        // children instead of throwing.
        return groupPosition >= mRuns.size() ? 0 : mRuns.get(groupPosition).getCount();
    }

    public Object getGroup(int groupPosition) {
        return mRuns.get(groupPosition);
    }

    public int getGroupCount() {
        return mRuns.size();
    }

    /**
     * Group ids are their positions in mRuns.
     */
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }



    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // Kept in a field as well as used locally; everything below reads the run through
        // syncRuns.
        syncRuns = mRuns.get(groupPosition);

        View mView = null;

        if (convertView == null) {
            LayoutInflater mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = mLayoutInflater.inflate(R.layout.explist_parent_item_asicsactivity, null);
        } else {
            mView = convertView;
        }
        // Tagging the row with its position lets click handlers map the view back to an index in
        // mRuns.
        mView.setTag(groupPosition);

        mViewHolderParent = new ViewHolderParent();

        mViewHolderParent.linearLayout_parent_container = (LinearLayout)mView.findViewById(R.id.linearLayout_asicsactivity_recordedactivities_parent_container);
        mViewHolderParent.txt_parent_date = (TextView)mView.findViewById(R.id.txt_asicsactivity_recordedactivities_parent_date);
        mViewHolderParent.txt_parent_dist = (TextView)mView.findViewById(R.id.txt_asicsactivity_recordedactivities_parent_distance);
        mViewHolderParent.txt_parent_time = (TextView)mView.findViewById(R.id.txt_asicsactivity_recordedactivities_parent_time);
        mViewHolderParent.txt_parent_pace = (TextView)mView.findViewById(R.id.txt_asicsactivity_recordedactivities_parent_pace);

        mViewHolderParent.img_parent_sync = (ImageView)mView.findViewById(R.id.img_asicsactivity_recordedactivities_parent_sync);
        mViewHolderParent.pb_parent_syncing = (ProgressBar)mView.findViewById(R.id.pb_asicsactivity_recordedactivities_parent_sync);

        mViewHolderParent.img_gray_divider_2 = (ImageView) mView.findViewById(R.id.img_asicsactivity_gray_divider2);
        mViewHolderParent.img_gray_divider_3 = (ImageView) mView.findViewById(R.id.img_asicsactivity_gray_divider3);


        // Only an expanded activity row gets the "open" background; rest days always use the
        // closed one, even when expanded.
        if(isExpanded && syncRuns.getIsRest().intValue() == 0)
            mViewHolderParent.linearLayout_parent_container.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_explist_parent_asicsactivity_open));
        else
            mViewHolderParent.linearLayout_parent_container.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_explist_parent_asicsactivity_closed));


        //PROGRESSBAR
        mViewHolderParent.pb_parent_syncing.setVisibility(View.GONE);




        //========== ROW CONTENTS ==========//
        //date
        ApplicoLogger.d(LOG_TAG, syncRuns.getRunTimeStamp());
        // The stored timestamp is trimmed, parsed by convertDateString and then formatted for
        // display.
        mViewHolderParent.txt_parent_date.setText(Utility.convertDateFormat(Utility.convertDateString(syncRuns.getRunTimeStamp().trim()), mContext));
        mViewHolderParent.txt_parent_date.setTypeface(condensed);

        // activity rows show distance, time and pace; rest days only a label
        if(syncRuns.getIsRest().intValue() == 0) {

            mViewHolderParent.img_gray_divider_2.setVisibility(View.VISIBLE);
            mViewHolderParent.img_gray_divider_3.setVisibility(View.VISIBLE);
            mViewHolderParent.txt_parent_pace.setVisibility(View.VISIBLE);
            mViewHolderParent.txt_parent_time.setVisibility(View.VISIBLE);

            // Same unit switch as the lap rows: km × 0.621371 for distance and pace × 1.609344 for
            // time per mile.
            if(!distanceType.contains("k")){

                mViewHolderParent.txt_parent_dist.setText(String.format("%.2f", (syncRuns.getRunDistance() * 0.621371F))+miUnit.toLowerCase(Utility.getUserLocale(mContext)));

                mViewHolderParent.txt_parent_pace.setText(Utility.convertPacetoString(syncRuns.getRunPace() * 1.609344F));

                mViewHolderParent.txt_parent_dist.setTypeface(condensed);
                mViewHolderParent.txt_parent_pace.setTypeface(condensed);

            } else {

                mViewHolderParent.txt_parent_dist.setText(String.format("%.2f", syncRuns.getRunDistance())+kmUnit.toLowerCase(Utility.getUserLocale(mContext)));
                // convert pace
                mViewHolderParent.txt_parent_pace.setText(Utility.convertPacetoString(syncRuns.getRunPace()));
                mViewHolderParent.txt_parent_dist.setTypeface(condensed);
                mViewHolderParent.txt_parent_pace.setTypeface(condensed);
            }

            // An empty or null total time falls back to NA_SHORT, so a recycled row never keeps a
            // stale time.
            if(syncRuns.getRunTotalTime() != null && syncRuns.getRunTotalTime().length() != 0)
            {

                mViewHolderParent.txt_parent_time.setText(syncRuns.getRunTotalTime().trim());
                mViewHolderParent.txt_parent_time.setTypeface(condensed);
            } else {
                mViewHolderParent.txt_parent_time.setText(NA_SHORT);
                mViewHolderParent.txt_parent_time.setTypeface(condensed);
            }

        } else {

            // A rest day shows only a label in the distance column and hides the dividers, pace
            // and time with INVISIBLE, which keeps the column widths.
            mViewHolderParent.txt_parent_dist.setText(mContext.getString(R.string.rest));

            mViewHolderParent.img_gray_divider_2.setVisibility(View.INVISIBLE);
            mViewHolderParent.img_gray_divider_3.setVisibility(View.INVISIBLE);
            mViewHolderParent.txt_parent_pace.setVisibility(View.INVISIBLE);
            mViewHolderParent.txt_parent_time.setVisibility(View.INVISIBLE);
        }

        // Sync icons appear only while the stored login flag is true; otherwise the icon is made
        // invisible.
        if(mPrefs.getBoolean("PREFS_IS_LOGGED_IN", false)) {

            // A sync value of 0 marks a run that is not uploaded and gets a clickable upload icon,
            // while 1 marks an uploaded run. Any other value leaves the icon's visibility as the
            // recycled view had it.
            if(syncRuns.getSync() == 0) {
                mViewHolderParent.img_parent_sync.setVisibility(View.VISIBLE);
                mViewHolderParent.img_parent_sync.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the icon's parent view, not the icon, to the listener.
                        mListener.onCloudClick((View)v.getParent());
                    }
                } );
                // The position tag matches the form onClick expects, an Integer index into mRuns.
                mViewHolderParent.img_parent_sync.setTag(groupPosition);
                mViewHolderParent.img_parent_sync.setImageDrawable(mContext.getResources().getDrawable(R.drawable.cloud_upload));
            } else if (syncRuns.getSync() == 1) {

                mViewHolderParent.img_parent_sync.setVisibility(View.VISIBLE);
                mViewHolderParent.img_parent_sync.setImageDrawable(mContext.getResources().getDrawable(R.drawable.cloud_synched));
            }

        }
        else {
            mViewHolderParent.img_parent_sync.setVisibility(View.INVISIBLE);
        }

        // Keeps the icon from taking focus, so the group row still receives its own clicks.
        mViewHolderParent.img_parent_sync.setFocusable(false);
        return mView;
    }

    /**
     * Reports stable ids even though the ids are positions.
     */
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Lap and footer rows cannot be selected.
     */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Empties the list and unregisters the observer once; a second call finds it null and skips
     * the unregister. The owner should call this when it is done with the adapter.
     */
    public void close() {
        mRuns.clear();
        if (mContentObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mContentObserver);
            mContentObserver = null;
        }
    }

    /**
     * Rebuilds mRuns from scratch without notifying the list; callers such as the observer call
     * notifyDataSetChanged themselves.
     */
    private void buildAllItems() {
        // Falls back to "km" when no unit has been saved.
        distanceType = mPrefs.getString("PREFS_DISTANCE_UNITS", "km");
        mRuns.clear();
        // Loads every run, newest first by local timestamp, and ignores the selection and sort
        // order passed to the constructor.
        Cursor cTemp = mContext.getContentResolver().query(RunColumns.getCONTENT_URI(PropertiesUtil.getProperty(mContext, "app.authority")), null, null, null, "runLocalTimeStamp DESC");

        if (cTemp != null) {
            if (cTemp.moveToFirst()) {
                do {

                    mRuns.add(RunProfile.createRunfromCursor(cTemp));

                } while (cTemp.moveToNext());
            }
            cTemp.close();
        }

        // The runs are freshly created, so appending laps here cannot duplicate laps loaded by an
        // earlier build.
        for(int i=0; i < mRuns.size(); i++){

            // Laps belong to a run when their lapId column equals the run's _id.
            Cursor cTemp2 = mContext.getContentResolver().query(LapColumns.getCONTENT_URI(PropertiesUtil.getProperty(mContext, "app.authority")), null,  "lapId = ?", new String[]{String.valueOf(mRuns.get(i).get_id())}, null);

            if (cTemp2 != null) {
                if (cTemp2.moveToFirst()) {
                    do {
                        mRuns.get(i).addLap(LapsProfile.createLapsfromCursor(cTemp2));
                    }while (cTemp2.moveToNext());

                }
                cTemp2.close();
            }

        }

    }

    /**
     * Only for a logged-in user: appends runs with sync = 0 that are not already in the current
     * list, without clearing it, then queries laps for the runs it added.
     */
    public void syncActivity() {

        if(mPrefs.getBoolean("PREFS_IS_LOGGED_IN", false)) {

            // Only runs appended from this index on get their laps loaded, so runs already in the
            // list do not get their laps added twice.
            int firstNew = mRuns.size();
            Cursor cTemp = mContext.getContentResolver().query(RunColumns.getCONTENT_URI(PropertiesUtil.getProperty(mContext, "app.authority")), null,  "sync = ?", new String[]{String.valueOf(0)}, null);

            if (cTemp != null) {
                if (cTemp.moveToFirst()) {
                    do {

                        RunProfile run = RunProfile.createRunfromCursor(cTemp);
                        // Duplicates are detected by run id, because a run already shown must not
                        // be appended a second time.
                        if (!containsRun(run))
                            mRuns.add(run);

                    } while (cTemp.moveToNext());
                }

                cTemp.close();
            }


            // This does not call notifyDataSetChanged; the caller must refresh the list to show
            // the appended runs.
            for(int i=firstNew; i < mRuns.size(); i++){

                Cursor cTemp2 = mContext.getContentResolver().query(LapColumns.getCONTENT_URI(PropertiesUtil.getProperty(mContext, "app.authority")), null,  "lapId = ?", new String[]{String.valueOf(mRuns.get(i).get_id())}, null);

                if (cTemp2 != null) {
                    if (cTemp2.moveToFirst()) {
                        do {
                            mRuns.get(i).addLap(LapsProfile.createLapsfromCursor(cTemp2));
                        }while (cTemp2.moveToNext());

                    }
                    cTemp2.close();
                }


            }

        }
    }

    /**
     * Compares ids with equals, which is a linear scan over the list.
     */
    private boolean containsRun(RunProfile run) {
        for (RunProfile r : mRuns) {
            if (r.get_id().equals(run.get_id()))
                return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {

        // The clicked view must carry an Integer tag that is a valid position in mRuns, as set on
        // the group row and its sync icon.
        RunProfile run = mRuns.get((Integer)v.getTag());
        // Uploads only runs that are not yet synced and are not rest days; other clicks do
        // nothing.
        if(run.getSync() != 1 && run.getIsRest().intValue() != 1)
        {
            ApplicoLogger.d(LOG_TAG, "onClick(): ADAPTER");
            mViewHolderParent.pb_parent_syncing.setVisibility(View.VISIBLE);
            mViewHolderParent.img_parent_sync.setVisibility(View.GONE);

            Intent mIntent = new Intent(mContext, LoggingRunService.class);
            mIntent.setAction("ACTION_LOGGING_RUN");
            mIntent.putExtra("id", run.get_id());
            mIntent.putExtra("date", run.getRunTimeStamp());
            // Distance is stored in km and sent in metres, so 5.2 km is sent as 5200.0.
            mIntent.putExtra("distance_in_metres", run.getRunDistance()* 1000.0F);
            mIntent.putExtra("time_in_seconds", run.getRunTotalTime());
            ApplicoLogger.d(LOG_TAG, "onClick View Time = " + run.getRunTotalTime());
            mIntent.putExtra("EXTRA_REQUEST_CODE", 201);
            mIntent.putExtra("pace_in_seconds_per_km", run.getRunPace());
            // The service reports back through this receiver, whose callback refreshes the list.
            mIntent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);

            // Laps are marshalled into a form that can go in an Intent extra.
            mIntent.putExtra("laps", LapsProfile.marshallList(run.getLaps()));
            mContext.startService(mIntent);

        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        notifyDataSetChanged();
    }

    /**
     * View references for one group row, looked up afresh on each bind.
     */
    private class ViewHolderParent {

        private LinearLayout linearLayout_parent_container;
        private TextView txt_parent_date;
        private TextView txt_parent_dist;
        private TextView txt_parent_time;
        private TextView txt_parent_pace;
        private ImageView img_parent_sync;
        private ProgressBar pb_parent_syncing;
        private ImageView img_gray_divider_2;
        private ImageView img_gray_divider_3;

    }

    /**
     * View references for a lap row.
     */
    private class ViewHolderChild {

        private LinearLayout linearLayout_child_container;
        private LinearLayout linearLayout_last_container;
        private TextView txt_child_lapNumber;
        private TextView txt_child_dist;
        private TextView txt_child_time;
        private TextView txt_child_pace;

    }

    /**
     * View references for the footer row shown as the last child of a run with laps.
     */
    private class ViewHolderLastChild {

        private LinearLayout linearLayout_child_container;
        private LinearLayout linearLayout_last_container;
        private TextView txt_lastchild_regular;
        private TextView txt_lastchild_bold;

    }



}
