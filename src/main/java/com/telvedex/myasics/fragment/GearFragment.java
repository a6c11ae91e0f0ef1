/*
 * Shows the user's gear list from a content provider and lets them search catalogue gear, mark
 * gear as current, add custom gear and delete entries. Two cursor loaders feed two adapters: the
 * sticky main list of user or selected gear, and the search overlay list. Changes are written
 * locally through GearHelper, sent to AsicsService with a shared result receiver, or both.
 * onReceiveResult then restarts the matching loader so the lists refresh. Search follows the
 * action bar SearchView: expanding shows the overlay, typing more than two characters restarts the
 * search loader, and collapsing clears it and reloads the user list.
 */
package com.telvedex.myasics.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.obvavik.utils.ApplicoLogger;
import com.telvedex.data.objects.GearProfile;
import com.telvedex.data.resolver.GearColumns;
import com.telvedex.myasics.R;
import com.telvedex.myasics.adapter.GearCursorAdapter;
import com.telvedex.myasics.adapter.SearchGearCursorAdapter;
import com.telvedex.myasics.helper.GearHelper;
import com.telvedex.myasics.service.AsicsService;
import com.telvedex.myasics.utils.DefaultResultReceiver;
import com.telvedex.myasics.utils.PropertiesUtil;
import com.telvedex.myasics.utils.Utility;
import com.telvedex.myasics.view.NetworkedCacheableImageView;
import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;

import java.util.ArrayList;

import org.lucasr.smoothie.AsyncListView;

public class GearFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener, SearchView.OnCloseListener, MenuItem.OnActionExpandListener, AdapterView.OnItemClickListener, DefaultResultReceiver.Callbacks, View.OnClickListener, GearCursorAdapter.GearResultInterface {

	private static final String LOG_TAG = GearFragment.class.getSimpleName();

	/**
	 * The first two values are cursor loader ids; the others are sent to the service as
	 * EXTRA_REQUEST_CODE, and onReceiveResult compares the returned result code against
	 * SEARCH_GEAR.
	 */
	private final static int LOAD_USER_GEAR = 1;
	private final static int LOAD_SEARCHED_GEAR = 2;
	private final static int ADD_GEAR = 3;
	private final static int ADD_CUSTOM_GEAR = 4;
	private static final int SYNC_GEAR = 5;
	private static final int DELETE_GEAR = 6;
	private static final int SEARCH_GEAR = 7;

	/**
	 * Footer rows for up to three promoted gear items; each is null when fewer promoted items
	 * exist, and its tag holds its GearProfile.
	 */
	private View mPromotedGear1;
	private View mPromotedGear2;
	private View mPromotedGear3;
	private TextView mSearchListHeader, mListHeader, mFooterViewText;
	private StickyListHeadersListView mListView;
	private RelativeLayout mSearchLayout;
	/**
	 * Search overlay list, shown only while the query has more than two characters.
	 */
	private MergeCursor mergeCursor;
	private AsyncListView mSearchListView;
	private GearCursorAdapter mAdapter;
	private SearchGearCursorAdapter mSearchAdapter;
	private SearchView mSearchView;
	private Menu mOptionsMenu;
	private MenuItem mMenuItemSearch;
	/**
	 * mGender holds the code that search results must not match, so it is the opposite of the
	 * stored user gender.
	 */
	private String mSearchQuery, mGender;
	private SharedPreferences mPrefs;
	private DefaultResultReceiver resultReceiver;
	private View searchFooterView;
	private Typeface condensed;
	/**
	 * Read once in onCreate, so a later login is not seen until the fragment is created again.
	 */
	private boolean isLoggedIn = false;

	ArrayList<GearProfile> promotedGears;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAnalyticsTag = LOG_TAG;

		setHasOptionsMenu(true);
		mPrefs = getSherlockActivity().getSharedPreferences("com.telvedex.myasics", Context.MODE_PRIVATE);
		// The handler runs on the main looper, so service results reach onReceiveResult on the UI
		// thread where the loaders and views can be touched.
		resultReceiver = new DefaultResultReceiver(new Handler(getSherlockActivity().getMainLooper()));
		resultReceiver.setReceiver(this);
		condensed = Typeface.createFromAsset(getSherlockActivity().getAssets(), getSherlockActivity().getString(R.string.fonts_condensedHelvetica));
		isLoggedIn = mPrefs.getBoolean("PREFS_IS_LOGGED_IN", false);
	}

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
		View root = inflator.inflate(R.layout.fragment_gear, null);

		searchFooterView = inflator.inflate(R.layout.list_item_gear_search, null);
		mSearchListHeader = (TextView) inflator.inflate(R.layout.textview_gear_message, null);
		mListHeader = (TextView) inflator.inflate(R.layout.textview_gear_message, null);
		mListView = (StickyListHeadersListView) root.findViewById(R.id.gear_listview);
		mSearchLayout = (RelativeLayout) root.findViewById(R.id.gear_search_layout);
		mSearchListView = (AsyncListView) root.findViewById(R.id.gear_search_listview);
		mFooterViewText = (TextView) searchFooterView.findViewById(R.id.gear_name);

		// Missing gender falls back to "U", which maps to "U" below.
		String tempGender = mPrefs.getString("PREFS_USER_GENDER", "U");

		// The code is inverted so the search selection "gearGender != ?" hides the other gender's
		// items: a stored "M" gives mGender "W", so women's gear is left out of results.
		if (tempGender.equalsIgnoreCase("M")) {
			mGender = "W";
		} else if (tempGender.equalsIgnoreCase("W")) {
			mGender = "M";
		} else {
			mGender = "U";
		}

		mSearchListHeader.setText(R.string.gear_no_results);
		mSearchListHeader.setVisibility(View.GONE);
		// The search header is in place before any results load, so item positions in that list
		// are offset by the header count.
		mSearchListView.addHeaderView((mSearchListHeader));
		searchFooterView.setOnClickListener(this);
		searchFooterView.setVisibility(View.GONE);
		mSearchListView.addFooterView(searchFooterView);
		mFooterViewText.setTypeface(condensed);

		mListHeader.setText(R.string.gear_no_results);
		mListHeader.setVisibility(View.GONE);
		mListView.addHeaderView((mListHeader));
		// Must run after mGender is set, because it fetches promoted gear for that code and adds
		// it as footer rows.
		addFooterView();

		// Init the adapter
		mSearchAdapter = new SearchGearCursorAdapter(getSherlockActivity(), null, 0, this);

		mAdapter = new GearCursorAdapter(getSherlockActivity(), null, 0, this, true);

		// Set adapter and onClick listener
		mListView.setAdapter(mAdapter);

		mSearchListView.setAdapter(mSearchAdapter);
		mSearchListView.setOnItemClickListener(this);

		//Load the list from the content provider
		getLoaderManager().initLoader(LOAD_USER_GEAR, null, this);

		//IF we haven't shown this alert before and the user isn't logged in let's show them
		if (!mPrefs.getBoolean("PREFS_GEAR_WARNING_SHOWN", false) && isLoggedIn == false) {
			showSingleButtonAlertDialog(R.string.alert_dialog_warning, R.string.gear_not_loggedin, R.string.dismiss, Utility.DIALOG_TYPE.GPS_WEAK);
			SharedPreferences.Editor edit = mPrefs.edit();
			edit.putBoolean("PREFS_GEAR_WARNING_SHOWN", true);
			edit.commit();
		}

		return root;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate menu resource file.
		inflater.inflate(R.menu.fragment_gear, menu);

		mOptionsMenu = menu;

		mMenuItemSearch = mOptionsMenu.findItem(R.id.menuItem_search);
		mMenuItemSearch.setOnActionExpandListener(this);

		// The SearchView is the expandable action view of the search item; expand and collapse
		// reach this fragment through the listener set above.
		mSearchView = (SearchView) mMenuItemSearch.getActionView();

		mSearchView.setOnQueryTextListener(this);
		mSearchView.setQueryHint(getString(R.string.gear_search));

		mSearchView.setIconified(true);
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setOnCloseListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		boolean returnValue;

		switch (item.getItemId()) {

		// Action bar back button
		case android.R.id.home:
			// The home button closes the whole activity rather than popping this fragment.
			getSherlockActivity().finish();

			returnValue = true;
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}

		return returnValue;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// User gear loads rows that are user gear or currently selected, sorted by gearName.
		if (id == LOAD_USER_GEAR) {
			return new CursorLoader(getSherlockActivity(), GearColumns.getCONTENT_URI(PropertiesUtil.getProperty(getSherlockActivity(), "app.authority")), null,
					"isUserGear = ? OR currentlySelected = ? ", new String[] { String.valueOf(1), String.valueOf(1) },
					"gearName");
		} else if (id == LOAD_SEARCHED_GEAR) {
			// Search loads catalogue rows that are neither user gear nor selected, whose name
			// contains the query and whose gender differs from mGender; a query "gel" becomes the
			// pattern "%gel%".
			return new CursorLoader(getSherlockActivity(), GearColumns.getCONTENT_URI(PropertiesUtil.getProperty(getSherlockActivity(), "app.authority")), null,
					"isUserGear = ? AND gearName LIKE ? AND gearGender != ? AND currentlySelected = ? ", new String[] { String.valueOf(0), "%" + mSearchQuery + "%", mGender, String.valueOf(0) }, "gearName");
		}

		// Only the two ids above are ever passed to the loader manager by this class.
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == LOAD_USER_GEAR) {
			// An empty result shows the header row as an empty-list message instead of leaving a
			// blank list.
			if (cursor.getCount() < 1) {
				mListHeader.setText(R.string.gear_listview_empty);
				mListHeader.setVisibility(View.VISIBLE);
			} else {
				mListHeader.setVisibility(View.GONE);
			}

			// changeCursor closes the adapter's previous cursor before taking the new one.
			mAdapter.changeCursor(cursor);
		} else if (loader.getId() == LOAD_SEARCHED_GEAR) {
			if (cursor.getCount() < 1) {
				mSearchListHeader.setText(R.string.gear_no_results);
				mSearchListHeader.setVisibility(View.VISIBLE);
			} else {
				mSearchListHeader.setVisibility(View.GONE);
			}

			mSearchAdapter.changeCursor(cursor);
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == LOAD_USER_GEAR) {
			// Dropping the cursor stops the adapter from reading a cursor the loader is about to
			// close.
			mAdapter.changeCursor(null);
		} else if (loader.getId() == LOAD_SEARCHED_GEAR) {
			mSearchAdapter.changeCursor(null);
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning true marks submit as handled; the search is already run on each text change.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Searches start at three characters, so "ge" clears results while "gel" restarts the
		// search loader with the new query.
		if (newText.length() > 2) {
			mSearchListView.setVisibility(View.VISIBLE);
			searchFooterView.setVisibility(View.VISIBLE);
			mFooterViewText.setText(newText);
			mSearchLayout.setBackgroundResource(R.drawable.background);
			mSearchQuery = newText;
			// restartLoader is needed because the selection arguments depend on mSearchQuery,
			// which initLoader would not reread.
			getLoaderManager().restartLoader(LOAD_SEARCHED_GEAR, null, this);
		} else {
			mSearchListView.setVisibility(View.GONE);
			mSearchListHeader.setVisibility(View.GONE);
			searchFooterView.setVisibility(View.GONE);
			// Clearing the cursor drops stale results when the query shrinks below three
			// characters.
			mSearchAdapter.changeCursor(null);
			mSearchLayout.setBackgroundColor(getResources().getColor(R.color.semi_transparent));
		}

		return true;
	}

	@Override
	public boolean onClose() {
		mListView.setEnabled(true);
		mSearchQuery = "";
		mSearchAdapter.changeCursor(null);
		mSearchLayout.setVisibility(View.GONE);
		// Returning false lets the SearchView run its default close behaviour after this cleanup.
		return false;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		mSearchListHeader.setVisibility(View.GONE);
		// The main list is disabled while the overlay is up so taps do not reach it.
		mListView.setEnabled(false);
		mSearchQuery = "";
		mSearchLayout.setVisibility(View.VISIBLE);
		mSearchLayout.setBackgroundColor(getResources().getColor(R.color.semi_transparent));
		// Returning true allows the action view to expand.
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		mListView.setEnabled(true);
		searchFooterView.setVisibility(View.GONE);
		mFooterViewText.setText("");
		mSearchQuery = "";
		mSearchAdapter.changeCursor(null);
		// The user list is reloaded because gear may have been added from search while it was
		// open.
		getLoaderManager().restartLoader(LOAD_USER_GEAR, null, this);
		mSearchLayout.setVisibility(View.GONE);

		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
		ApplicoLogger.d("onItemClick", "onItemClick");
		if (listView.equals(mSearchListView)) {
			// Subtracting the header count maps the list position to the adapter row: with one
			// header, position 1 is row 0.
			GearProfile gear = mSearchAdapter.getItem(position - mSearchListView.getHeaderViewsCount());
			// The item is marked current locally at once, then the service is asked to add it to
			// the user's gear.
			GearHelper.addGearToCurrent(getSherlockActivity(), gear);
			//Add this gear to my list
			addGearToUser(gear);

			// Coallapse search view
			mMenuItemSearch.collapseActionView();
		} else if (listView.equals(mListView)) {
			GearProfile gear = mAdapter.getItem(position - mSearchListView.getHeaderViewsCount());
			// If it is a promoted item toggle selected and update the DB
			if (gear.getGearLink().contains("products") && gear.getProductLink().contains("products") && position > listView.getChildCount() - 4) {
				GearHelper.addGearToCurrent(getSherlockActivity(), gear);
				addGearToUser(gear);
			} else if (gear.getIsCurrentlySelected() == 0) {
				view.findViewById(R.id.gear_selected).setVisibility(View.VISIBLE);
				GearHelper.addGearToCurrent(getSherlockActivity(), gear);
			} else {
				view.findViewById(R.id.gear_selected).setVisibility(View.INVISIBLE);
				GearHelper.removeGearFromCurrent(getSherlockActivity(), gear);
			}

			getLoaderManager().restartLoader(LOAD_USER_GEAR, null, this);
		}

	}

	private void searchGear() {
		Intent intent = new Intent(getSherlockActivity(), AsicsService.class);
		intent.setAction("com.telvedex.myasics.ACTION_SEARCH_PRODUCTS");
		intent.putExtra("EXTRA_REQUEST_CODE", SEARCH_GEAR);
		intent.putExtra("name", mSearchQuery);
		intent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);
		getSherlockActivity().startService(intent);
	}

	/**
	 * Sends a catalogue item to the service with isUserGear false; the service reply triggers a
	 * reload of the user list in onReceiveResult.
	 */
	private void addGearToUser(GearProfile gearToAdd) {
		Intent intent = new Intent(getSherlockActivity(), AsicsService.class);
		intent.setAction("com.telvedex.myasics.ACTION_ADD_USER_GEAR");
		intent.putExtra("EXTRA_REQUEST_CODE", ADD_GEAR);
		intent.putExtra("name", gearToAdd.getGearName());
		intent.putExtra("product_link", gearToAdd.getProductLink());
		intent.putExtra("small", gearToAdd.getImageSmallUrl());
		intent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);
		intent.putExtra("isUserGear", false);
		getSherlockActivity().startService(intent);
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// Search replies reload the search list; every other reply, such as add or delete, reloads
		// the user list.
		if (resultCode == SEARCH_GEAR) {
			// The reload only runs while the fragment is attached, because the reply can arrive
			// after it has left its activity.
			if (isAdded()) {
				getLoaderManager().restartLoader(LOAD_SEARCHED_GEAR, null, this);
			}
		} else {
			if (isAdded()) {
				getLoaderManager().restartLoader(LOAD_USER_GEAR, null, this);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.equals(searchFooterView)) {
			// Custom gear is sent to the service only when logged in and online; the footer text,
			// the typed query, becomes its name.
			if (isLoggedIn == true && Utility.isInternetConnected(getSherlockActivity())) {
				Intent intent = new Intent(getSherlockActivity(), AsicsService.class);
				intent.setAction("com.telvedex.myasics.ACTION_ADD_USER_GEAR");
				intent.putExtra("EXTRA_REQUEST_CODE", ADD_GEAR);
				intent.putExtra("name", mFooterViewText.getText());
				intent.putExtra("product_link", "");
				intent.putExtra("small", "");
				intent.putExtra("isUserGear", true);
				intent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);
				getSherlockActivity().startService(intent);
			} else {
				// Offline or logged out: store the custom gear locally
				GearProfile newGear = new GearProfile();
				// The local entry uses empty links and images, is marked as user gear and
				// currently selected, and uses its name as its product link.
				newGear.setGearGender("");
				newGear.setGearLink("");
				newGear.setGearName(mFooterViewText.getText().toString());
				newGear.setImageIconUrl("");
				newGear.setImageLargeUrl("");
				newGear.setImageMediumUrl("");
				newGear.setImageSmallUrl("");
				newGear.setIsCurrentlySelected(1);
				newGear.setIsPromoted(0);
				newGear.setIsUserGear(1);
				newGear.setProductLink(mFooterViewText.getText().toString());
				newGear.setRecentlyUsed(0);
				GearHelper.insertGear(getSherlockActivity(), newGear);
			}

			// Collapsing closes search and restarts the user loader so the new custom item
			// appears.
			mMenuItemSearch.collapseActionView();
		} else if (v.equals(mPromotedGear1)) {
			GearProfile gear1 = (GearProfile) mPromotedGear1.getTag();
			addGearToUser(gear1);
			GearHelper.addGearToCurrent(getSherlockActivity(), gear1);
			// The promoted row is hidden once added so it can't be added twice from this view.
			mPromotedGear1.setVisibility(View.GONE);
		} else if (v.equals(mPromotedGear2)) {
			GearProfile gear2 = (GearProfile) mPromotedGear2.getTag();
			GearHelper.addGearToCurrent(getSherlockActivity(), gear2);
			addGearToUser(gear2);
			mPromotedGear2.setVisibility(View.GONE);
		} else if (v.equals(mPromotedGear3)) {
			GearProfile gear3 = (GearProfile) mPromotedGear3.getTag();
			GearHelper.addGearToCurrent(getSherlockActivity(), gear3);
			addGearToUser(gear3);
			mPromotedGear3.setVisibility(View.GONE);
		}

	}

	/**
	 * Swipe-to-dismiss on the main list deletes the row locally first, then asks the service to
	 * delete it, passing the gear link as both name and product link.
	 */
	@Override
	public void onDismiss(CursorAdapter adapter, int position) {
		if (adapter.equals(mAdapter)) {
			GearProfile gear = mAdapter.getItem(position);
			// The link is read before deleteGear runs.
			String gearLink = gear.getGearLink();
			GearHelper.deleteGear(getSherlockActivity(), gear);
			Intent intent = new Intent(getSherlockActivity(), AsicsService.class);
			intent.setAction("com.telvedex.myasics.ACTION_DELETE_GEAR");
			intent.putExtra("EXTRA_REQUEST_CODE", DELETE_GEAR);
			intent.putExtra("name", gearLink);
			intent.putExtra("product_link", gearLink);
			intent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);
			getSherlockActivity().startService(intent);
		}

	}

	@Override
	public void onClickToggle(CursorAdapter adapter, int position) {
		if (adapter.equals(mAdapter)) {
			GearProfile gear = mAdapter.getItem(position);
			// If it is a promoted item toggle selected and update the DB
			if (gear.getGearLink().contains("products") && gear.getProductLink().contains("products") && position > mListView.getChildCount() - 4) {
				GearHelper.addGearToCurrent(getSherlockActivity(), gear);
				addGearToUser(gear);
			} else if (gear.getIsCurrentlySelected() == 0) {
				GearHelper.addGearToCurrent(getSherlockActivity(), gear);
			} else {
				GearHelper.removeGearFromCurrent(getSherlockActivity(), gear);
			}

			getLoaderManager().restartLoader(LOAD_USER_GEAR, null, this);
		} else if (adapter.equals(mSearchAdapter)) {
			// A toggle in search results adds the item as current and to the user's gear, then
			// closes search.
			GearProfile gear = mSearchAdapter.getItem(position);
			GearHelper.addGearToCurrent(getSherlockActivity(), gear);
			addGearToUser(gear);

			// Coallapse search view
			mMenuItemSearch.collapseActionView();
		}

	}

	/**
	 * Builds up to three promoted rows as footers of the main list, each with name, small image
	 * and condensed font, and with this fragment as click listener.
	 */
	private void addFooterView() {
		ArrayList<GearProfile> promotedGears = GearHelper.getPromotedGear(getSherlockActivity(), mGender);

		int size = promotedGears.size();

		// Rows are built from the third item down, but footers are added below in order header,
		// first, second, third; with two items the footers are header, first and second.
		if (size > 2) {
			mPromotedGear3 = getSherlockActivity().getLayoutInflater().inflate(R.layout.list_item_gear_search, null);
			mPromotedGear3.setTag(promotedGears.get(2));
			TextView footerText3 = (TextView) mPromotedGear3.findViewById(R.id.gear_name);
			NetworkedCacheableImageView imageView3 = (NetworkedCacheableImageView) mPromotedGear3.findViewById(R.id.gear_image);
			imageView3.loadImage(promotedGears.get(2).getImageSmallUrl(), false);

			footerText3.setText(promotedGears.get(2).getGearName());
			footerText3.setTypeface(condensed);
		}

		if (size > 1) {
			mPromotedGear2 = getSherlockActivity().getLayoutInflater().inflate(R.layout.list_item_gear_search, null);
			mPromotedGear2.setTag(promotedGears.get(1));
			TextView footerText2 = (TextView) mPromotedGear2.findViewById(R.id.gear_name);
			NetworkedCacheableImageView imageView2 = (NetworkedCacheableImageView) mPromotedGear2.findViewById(R.id.gear_image);
			imageView2.loadImage(promotedGears.get(1).getImageSmallUrl(), false);

			footerText2.setText(promotedGears.get(1).getGearName());
			footerText2.setTypeface(condensed);
		}

		// The "new" header footer is added only when at least one promoted item exists.
		if (size > 0) {
			mPromotedGear1 = getSherlockActivity().getLayoutInflater().inflate(R.layout.list_item_gear_search, null);
			mPromotedGear1.setTag(promotedGears.get(0));
			TextView footerText1 = (TextView) mPromotedGear1.findViewById(R.id.gear_name);
			footerText1.setText(promotedGears.get(0).getGearName());

			TextView promotedHeader = (TextView) getSherlockActivity().getLayoutInflater().inflate(R.layout.textview_gear_header, null);
			NetworkedCacheableImageView imageView1 = (NetworkedCacheableImageView) mPromotedGear1.findViewById(R.id.gear_image);
			imageView1.loadImage(promotedGears.get(0).getImageSmallUrl(), false);

			footerText1.setTypeface(condensed);

			promotedHeader.setText(R.string.gear_new);
			promotedHeader.setTypeface(condensed);

			mListView.addFooterView(promotedHeader);
			mListView.addFooterView(mPromotedGear1);

			mPromotedGear1.setOnClickListener(this);
		}

		// Null checks stand in for the size tests here, since a row exists only if its item was
		// present.
		if (mPromotedGear2 != null) {
			mListView.addFooterView(mPromotedGear2);
			mPromotedGear2.setOnClickListener(this);
		}

		if (mPromotedGear3 != null) {
			mListView.addFooterView(mPromotedGear3);
			mPromotedGear3.setOnClickListener(this);
		}

	}

}
