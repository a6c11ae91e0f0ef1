/*
 * Shows the user's gear as a checkable list inside the run detail screen. For runs that are not
 * future ones, it asks AsicsService for fresh gear (request code 5) and starts a CursorLoader over
 * the gear provider. The loader returns rows with isUserGear equal to 1, sorted by gearName. Each
 * finished cursor goes into the adapter, which also sizes its checkbox state from the row count,
 * and a service reply only re-inits the loader. Future runs skip both steps and show the empty
 * view, while the footer button opens the full gear screen.
 */
package com.telvedex.myasics.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.obvavik.utils.ApplicoLogger;
import com.telvedex.data.resolver.GearColumns;
import com.telvedex.myasics.R;
import com.telvedex.myasics.activity.phone.GearActivity;
import com.telvedex.myasics.activity.phone.RunDetailActivity;
import com.telvedex.myasics.adapter.NewGearCursorAdapter;
import com.telvedex.myasics.service.AsicsService;
import com.telvedex.myasics.utils.DefaultResultReceiver;
import com.telvedex.myasics.utils.PropertiesUtil;
import com.telvedex.myasics.view.StyleableButton;
import com.telvedex.myasics.view.StyleableTextView;

public class NewGearFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, DefaultResultReceiver.Callbacks,
        AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String LOG_TAG = NewGearFragment.class.getSimpleName();

    /**
     * Loader id used by initLoader, onCreateLoader and the id checks in the loader callbacks.
     */
    private static final int LOAD_USER_GEAR = 1;

    private View mRootView;
    private NewGearCursorAdapter mAdapter;

    private StyleableTextView mEmptyView;
    private StyleableTextView mLabelTextView;
    private ListView mGearListView;
    private StyleableButton mManageGearButton;
    private DefaultResultReceiver resultReceiver;
    /**
     * Read from the host in onCreateView; it decides whether gear is requested and loaded at all.
     */
    private RunDetailActivity.RunViewType mRunViewType;

    public static NewGearFragment newInstance() {
        NewGearFragment fragment = new NewGearFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAnalyticsTag = LOG_TAG;
        setHasOptionsMenu(true);
        // Built with a main-looper handler, so service replies reach onReceiveResult on the UI
        // thread.
        resultReceiver = new DefaultResultReceiver(new Handler(getSherlockActivity().getMainLooper()));
        resultReceiver.setReceiver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_gear_phase3, container, false);

        // Get TextView and ListView references
        mGearListView = (ListView) mRootView.findViewById(R.id.list_gear);
        mEmptyView = (StyleableTextView) mRootView.findViewById(R.id.gear_empty_view);

        // List Header and Footer
        mLabelTextView = (StyleableTextView) inflater.inflate(R.layout.header_list_gear_phase3, mGearListView, false);
        mManageGearButton = (StyleableButton) inflater.inflate(R.layout.footer_list_gear_phase3, mGearListView, false);

        // The header label is not selectable, but the footer button is. List positions still count
        // the header, so the first gear row is position 1.
        mGearListView.addHeaderView(mLabelTextView, null, false);
        mGearListView.addFooterView(mManageGearButton, null, true);

        // Set click listeners for ListView and mManageGearButton
        mGearListView.setOnItemClickListener(this);
        mManageGearButton.setOnClickListener(this);

        // Set NewGearCursorAdapter as the adapter for mGearListView
        mGearListView.setItemsCanFocus(false);
        // Multiple choice lets several rows stay checked; rows' children cannot take focus, so
        // taps on a row reach onItemClick.
        mGearListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Starts with no cursor; onLoadFinished supplies one.
        mAdapter = new NewGearCursorAdapter(getActivity(), null, 0);

        mGearListView.setAdapter(mAdapter);

        // The host must be a RunDetailActivity, or this cast throws.
        mRunViewType = ((RunDetailActivity) mParentActivity).mRunViewType;
        // View types not listed here start no request and no load, leaving the list empty.
        switch (mRunViewType) {
            case INCOMPLETE:
            case COMPLETE:
            case COMPLETE_RUN:
                // Start loader here in onCreateView
                getGear();
                getLoaderManager().initLoader(LOAD_USER_GEAR, null, this);
                break;
            case FUTURE:
                mGearListView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
                break;
        }
        return mRootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_gear, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /* ******************************************** LOADER Callbacks ******************************************* */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        // Check loader id and return appropriate loader
        if (id == LOAD_USER_GEAR) {
            // Builds the content URI from the app.authority property and selects rows whose
            // isUserGear is 1, ordered by gearName. Any other id yields a null loader.
            loader = new CursorLoader(getSherlockActivity(), GearColumns.getCONTENT_URI(PropertiesUtil.getProperty(getSherlockActivity(), "app.authority")),
                    null, "isUserGear = ? ", new String[]{String.valueOf(1)}, "gearName");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Check which cursor and set the cursor as the adapter's new cursor
        if (loader.getId() == LOAD_USER_GEAR) {
            // changeCursor closes the previous cursor. The empty view follows the row count, and
            // the adapter's checkbox state is resized to match; a null cursor leaves both as they
            // were.
            mAdapter.changeCursor(cursor);
            if (cursor != null) {
                if (cursor.getCount() == 0) {
                    mEmptyView.setVisibility(View.VISIBLE);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                }
                mAdapter.setCheckBoxState(cursor.getCount());
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Check which cursor and clear the adapter's cursor
        if (loader.getId() == LOAD_USER_GEAR) {
            // Drops the cursor and resets the checkbox state to zero rows, so nothing refers to
            // the released data.
            mAdapter.changeCursor(null);
            mAdapter.setCheckBoxState(0);
        }
    }

    /* ******************************************** Request Gear ********************************************** */
    private void getGear() {
        Intent intent = new Intent(getSherlockActivity(), AsicsService.class);
        intent.setAction("com.telvedex.myasics.ACTION_GET_MY_GEAR");
        intent.putExtra("EXTRA_REQUEST_CODE", 5);
        intent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);
        getSherlockActivity().startService(intent);
    }

    public void getSelectedGear() {
        // Logs each row's checked flag from the adapter's array for indexes 0 up to getCount minus
        // 1; it changes no state.
        boolean[] checked = mAdapter.checkBoxState;

        for (int i = 0; i < mAdapter.getCount(); i++) {
            ApplicoLogger.d(LOG_TAG, "item " + i + " is " + checked[i]);
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Replies that arrive after detach are ignored. For an existing id, initLoader returns the
        // running loader instead of restarting it, so a reply starts a load only if none exists
        // yet.
        if (isAdded()) {
            getLoaderManager().initLoader(LOAD_USER_GEAR, null, this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> list, View view, int position, long id) {
        // Only logs the row's checkbox state; the selection itself is kept by the list's choice
        // mode and the adapter.
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.chkbox_gearListItem_selectGear);
        if (checkBox.isChecked()) {
            ApplicoLogger.d(LOG_TAG, "isChecked");
        } else {
            ApplicoLogger.d(LOG_TAG, "isNotChecked");
        }
    }

    @Override
    public void onClick(View view) {
        // Only the footer button is registered with this listener, and it opens GearActivity.
        if (view.equals(mManageGearButton)) {
            startActivity(new Intent(getActivity(), GearActivity.class));
        }
    }

}
