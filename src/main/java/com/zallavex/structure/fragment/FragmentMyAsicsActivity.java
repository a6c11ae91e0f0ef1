/*
 * Shows the user's logged runs and rests as a list built from the shared worker's local and online
 * run collections, which are merged, sorted by MARun's own ordering and then reversed. The list
 * reloads on every resume and whenever one of eight local broadcasts arrives for uploads, edits,
 * deletions, loads or a reload request. Failed operations show an alert instead of reloading. The
 * inner adapter draws each row in one of two layouts, a compact normal row or an expanded selected
 * row with plan labels, laps and an edit button, by comparing the row position with selectedIndex.
 * Distance, time and pace are formatted here with their own rounding, in miles or kilometres
 * according to the worker's distance unit.
 */
package com.zallavex.structure.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.library.DateUtility;
import com.zallavex.library.UIUtils;
import com.zallavex.structure.activities.ActivityLogARest;
import com.zallavex.structure.activities.ActivityLogARun;
import com.zallavex.structure.model.MALap;
import com.zallavex.structure.model.MAMenu;
import com.zallavex.structure.model.MAPlan;
import com.zallavex.structure.model.MARun;
import com.zallavex.structure.model.SharedWorker;
import com.zallavex.structure.utility.Constants;
import com.zallavex.structure.utility.DeliveryBox;
import com.zallavex.structure.utility.GtmUtils;
import com.zallavex.structure.utility.LocalizationSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FragmentMyAsicsActivity extends Fragment
{
	private static final String TAG = "ActivityFragment";
	private static final String ARG_PARAM1 = "param1";
	/**
	 * Host activity, set in onAttach; addLapCells uses it to get an inflater, and onResume passes
	 * it to the screen event.
	 */
	private Context context;
	private Handler mHandler	= new Handler();
	private boolean loadingOldPost = false;
	private boolean stopLoadingOldPost = false;
	/**
	 * Position of the expanded row, or -1 for none. Every reload resets it to -1 because positions
	 * shift when the list is rebuilt, and getItemViewType compares against it.
	 */
	private int selectedIndex = -1;
	private boolean isEditing = false;
	
	ActivityListAdapter adapter;
	private ListView activityListView;
	private View fragmentView;
	private View noRunAlertView;
	
	/**
	 * Set from the application in onAttach, and only while still null. Row holders read the
	 * account, login state, distance unit and plan from it.
	 */
	private SharedWorker sharedWorker;
	
	/**
	 * Rows the adapter shows. Each reload replaces it with a fresh list, and the adapter reports
	 * zero rows while it is still null.
	 */
	private ArrayList<MARun> runArray;
	
	/**
	 * Stores the message in the arguments bundle, which the framework keeps when it re-creates the
	 * fragment.
	 */
	public static FragmentMyAsicsActivity newInstance(String message)
	{
		FragmentMyAsicsActivity fragment = new FragmentMyAsicsActivity();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, message);
		fragment.setArguments(args);
		return fragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Each receiver listens for one local broadcast action. onDestroy unregisters the same
		// eight, so a receiver added here needs a matching line there.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(runUploadedNotificationReceiver,       	
				new IntentFilter("kNotification_RunUploaded"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(restUploadedNotificationReceiver,       	
				new IntentFilter("kNotification_RestUploaded"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(runEditedNotificationReceiver,       	
				new IntentFilter("kNotification_RunEdited"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(restEditedNotificationReceiver,       	
				new IntentFilter("kNotification_RestEdited"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(runDeletedNotificationReceiver,       	
				new IntentFilter("kNotification_RunDeleted"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(restDeletedNotificationReceiver,       
				new IntentFilter("kNotification_RestDeleted"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(getRunNotificationReceiver,       
				new IntentFilter("kNotification_RunLoaded"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(reloadNotificationReceiver,
				new IntentFilter("kNotification_ActivityShouldReload"));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Mirrors the eight registrations in onCreate, so broadcasts stop reaching this fragment
		// once it is destroyed.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(runUploadedNotificationReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(restUploadedNotificationReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(runEditedNotificationReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(restEditedNotificationReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(runDeletedNotificationReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(restDeletedNotificationReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(getRunNotificationReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reloadNotificationReceiver);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_activity, container, false);
		fragmentView 		= view;
		activityListView 	= (ListView)fragmentView.findViewById(R.id.activity_listview);
		// Tapping the selected row again collapses it, and tapping any other row selects it. For
		// example, with selectedIndex 3, a tap on row 3 gives -1 and a tap on row 5 gives 5.
		activityListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if(selectedIndex == position && selectedIndex != -1)
					selectedIndex = -1;
				else
					selectedIndex = position;
				// The redraw makes getItemViewType return the new types, so the old and new rows
				// swap layouts.
				adapter.notifyDataSetChanged();
			}
		});
		
		noRunAlertView	= view.findViewById(R.id.no_run_alert_panel);
		
		return view;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	@Override
	public void onResume()
	{
		super.onResume();
		
		// The reload runs on every resume, so returning from the run or rest editor shows the
		// changes without waiting for a broadcast.
		loadActivityData();
		GtmUtils.pushOpenScreenEvent(context, "Activity");
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// If the application context is not an MAApplication, the cast fails and is rethrown
			// as a ClassCastException that carries the activity's description.
			context = activity;
			if(sharedWorker == null)
			{
				sharedWorker	= ((MAApplication)context.getApplicationContext()).sharedWorker;
			}
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement RunFragmentInteractionListener");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	@Override
	public void onDetach()
	{
		super.onDetach();
	}
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	/**
	 * Load 직전 Run Array사이즈 비교해서 로딩전과 로딩후의 사이즈가 변화 없다면.. OLD Posts가 없다는 뜻!.. 따라서 더이상 로딩 중지!
	 */
	private void loadActivityData()
	{
		int numberOfRunArrayBeforeUpload = 0;
		
		// The count from before the rebuild is compared with the new size to decide whether
		// stopLoadingOldPost is set.
		if(runArray != null)		numberOfRunArrayBeforeUpload	= runArray.size();
		if(runArray != null)		runArray.clear();
		
		runArray	= new ArrayList<MARun>();
		// Reads the worker directly from the application. Local runs are added before online ones.
		SharedWorker sharedWorker = ((MAApplication)getActivity().getApplication()).sharedWorker; 
		
		runArray.addAll(sharedWorker.runArrayLocal);
		runArray.addAll(sharedWorker.runArrayOnline);
		
		// An empty merged list shows the no-run panel. Otherwise the panel is hidden with
		// INVISIBLE, so it keeps its space in the layout.
		if(runArray.size() == 0)
		{
			noRunAlertView.setVisibility(View.VISIBLE);
			activityListView.setBackgroundColor(0xF4F9FB);
		}
		else
		{
			noRunAlertView.setVisibility(View.INVISIBLE);
			activityListView.setBackgroundColor(0xFFFFFFFF);
		}
		

		// Collections.sort is stable, so runs that compare equal keep local before online. The
		// reverse then puts them online first and orders the whole list descending by
		// MARun.compareTo.
		Collections.sort(runArray, new Comparator<MARun>(){
		    public int compare(MARun lhs, MARun rhs) {
		        return lhs.compareTo(rhs);
		    }
		});
		Collections.reverse(runArray);
		
		if(loadingOldPost)
			if(numberOfRunArrayBeforeUpload == runArray.size())
			{
				stopLoadingOldPost = true;
			}
			

		// Old positions mean nothing after the rebuild, so the selection is cleared and a new
		// adapter is attached, which rebinds every visible row.
		selectedIndex = -1;
		adapter = new ActivityListAdapter();
		activityListView.setAdapter(adapter);
		
		// Replaces the toggle listener from onCreateView with an empty one. After the first load,
		// a tap is handled by the container click handlers that ItemHolder.configure sets on each
		// row.
		activityListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				
			}
		} );
	}
	
	/**
	 * On success the list is rebuilt from the worker. On failure an alert is shown and the
	 * existing rows are only rebound, so each row is redrawn from its run's current sync state.
	 */
	public BroadcastReceiver runUploadedNotificationReceiver	= new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean error = intent.getBooleanExtra("error", false);
			
			if(!error)
			{
				loadActivityData();
			}
			else
			{
				UIUtils.showAlertWithOkButton(
						getActivity(), 
						getActivity().getResources().getString(R.string.Could_not_upload_your_run_data__Please_try_again_later_), 
						null, null);
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Handled like a run upload, but the failure alert uses the rest message.
	 */
	public BroadcastReceiver restUploadedNotificationReceiver	= new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean error = intent.getBooleanExtra("error", false);
			if(!error)
			{
				loadActivityData();
			}
			else
			{
				UIUtils.showAlertWithOkButton(
						getActivity(), 
						getActivity().getResources().getString(R.string.Your_rest_was_not_uploaded__Please_try_again_later_), 
						null, null);
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * A successful edit reloads the list. A failed edit shows the run upload failure text and
	 * rebinds the rows.
	 */
	public BroadcastReceiver runEditedNotificationReceiver	= new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean error = intent.getBooleanExtra("error", false);
			if(!error)
			{
				loadActivityData();
			}
			else
			{
				UIUtils.showAlertWithOkButton(
						getActivity(), 
						getActivity().getResources().getString(R.string.Could_not_upload_your_run_data__Please_try_again_later_), 
						null, null);
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	};
	
	
	/**
	 * Same pattern as the other receivers, using the rest failure text.
	 */
	public BroadcastReceiver restEditedNotificationReceiver	= new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean error = intent.getBooleanExtra("error", false);
			if(!error)
			{
				loadActivityData();
			}
			else
			{
				UIUtils.showAlertWithOkButton(
						getActivity(), 
						getActivity().getResources().getString(R.string.Your_rest_was_not_uploaded__Please_try_again_later_), 
						null, null);
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * A successful deletion reloads the list. A failure shows the run upload text and rebinds the
	 * rows.
	 */
	public BroadcastReceiver runDeletedNotificationReceiver	= new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean error = intent.getBooleanExtra("error", false);
			if(!error)
			{
				loadActivityData();
			}
			else
			{
				UIUtils.showAlertWithOkButton(
						getActivity(), 
						getActivity().getResources().getString(R.string.Could_not_upload_your_run_data__Please_try_again_later_), 
						null, null);
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	};
	
	
	public BroadcastReceiver restDeletedNotificationReceiver	= new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean error = intent.getBooleanExtra("error", false);
			if(!error)
			{
				loadActivityData();
			}
			else
			{
				UIUtils.showAlertWithOkButton(
						getActivity(), 
						getActivity().getResources().getString(R.string.Your_rest_was_not_uploaded__Please_try_again_later_), 
						null, null);
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Reloads unconditionally, because this receiver reads no error extra.
	 */
	public BroadcastReceiver getRunNotificationReceiver			= new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			loadActivityData();
		}
	};
	
	// kNotification_ActivityShouldReload
	public BroadcastReceiver reloadNotificationReceiver			= new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			loadActivityData();
		}
	};
	
	/**
	 * Reads the fragment's runArray and selectedIndex fields directly, so a reload must set both
	 * before it attaches a new adapter.
	 */
	public class ActivityListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return runArray == null ? 0 : runArray.size();
		}
		
		@Override
		public long getItemId(int position)
		{
			// Ids are plain positions, so they change whenever the list is re-sorted.
			return position;
		}
		
		@Override
		public Object getItem(int position)
		{
			return runArray.get(position);
		}
		
		public static final int CELL_TYPE_NORMAL		= 0;
		public static final int CELL_TYPE_SELECTED		= 1;
		
		@Override
		public int getViewTypeCount()
		{
			// With two types, the ListView recycles normal and selected layouts separately.
			// getItemViewType must return only values below this count.
			return 2;
		}
		
		@Override
		public int getItemViewType(int position)
		{
			// With selectedIndex at -1 no position matches, so every row uses the normal layout.
			if(selectedIndex == position)
				return CELL_TYPE_SELECTED;
			else
				return CELL_TYPE_NORMAL;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View v 								= convertView;
			final int nViewType					= getItemViewType(position);
			ItemHolder holder;
			// ListView hands back a recycled view only for the same view type, so its tagged
			// holder already matches the layout. A new view gets a new holder stored in its tag.
			if(v == null)
			{
				if( nViewType == CELL_TYPE_SELECTED)
					v							= LayoutInflater.from(getActivity()).inflate( R.layout.cell_activity_selected, null);
				else
					v 							= LayoutInflater.from(getActivity()).inflate( R.layout.cell_activity_normal, null);

				holder 							= new ItemHolder();
				holder.init(v, nViewType);
				v.setTag(holder);
			}

			else
				holder							= (ItemHolder)v.getTag();

			// configure runs on every bind, for new and recycled views alike, so it must set every
			// field and listener itself.
			holder.configure(nViewType, (MARun)getItem(position), position, this);
			return v;
		}
		/**
		 * Caches a row's child views. The four selected-only views stay null in normal rows, so
		 * configure touches them only for CELL_TYPE_SELECTED.
		 */
		private class ItemHolder
		{
			public TextView runTypeTextView;
			public TextView targetPaceTextView;
			public TextView dateTextView;
			public TextView distanceTextView;
			public TextView timeTextView;
			public TextView paceTextView;

			public ImageView cloudButton;
			public ProgressBar loadingIndicator;
			public LinearLayout container;
			public LinearLayout lapCells;

			public TextView textViewEditButton;
			
			void init(View v, int nViewType)
			{
				dateTextView 		= (TextView)v.findViewById(R.id.date_label);
				distanceTextView 	= (TextView)v.findViewById(R.id.distance_label);
				timeTextView 		= (TextView)v.findViewById(R.id.time_label);
				paceTextView 		= (TextView)v.findViewById(R.id.pace_label);
				cloudButton 		= (ImageView)v.findViewById(R.id.cloud_button);
				loadingIndicator	= (ProgressBar)v.findViewById(R.id.loading_indicator);
				container 			= (LinearLayout)v.findViewById(R.id.container);

				if(nViewType != CELL_TYPE_NORMAL)
				{
					runTypeTextView = (TextView)v.findViewById(R.id.runtype_label);
					targetPaceTextView = (TextView)v.findViewById(R.id.target_pace_label);
					lapCells = (LinearLayout)v.findViewById(R.id.lap_cells);
					textViewEditButton = (TextView)v.findViewById(R.id.textview_edit_button);
				}
			}
			void configure(int nViewType, final MARun run, int idx, final ActivityListAdapter adapter)
			{
				dateTextView.setText(DateUtility.localizedStringFromDate(run.date));
				// A rest has no distance, time or pace, so its row shows the rest label and
				// dashes.
				if(run.isRest)
				{
					distanceTextView.setText(getActivity().getString(R.string.Rest));
					timeTextView.setText("-");
					paceTextView.setText("-");
				}
				else
				{
					distanceTextView.setText(getDistanceString((int)run.distanceInMeters));
					timeTextView.setText(getTimeString(run.timeInSeconds));
					paceTextView.setText(getPaceString(run.paceInSecondsPerKm));
				}
				
				// Sync indicators appear only for a signed-in account whose login is done. An
				// uploading run shows the spinner, an online run shows neither indicator, and any
				// other state shows the cloud button and hides edit. When signed out, both
				// indicators are hidden and edit stays visible.
				if(sharedWorker.account.authToken != null && sharedWorker.loginState == SharedWorker.LoginState.kLoginState_Done)
				{
					if(run.syncState == MARun.SyncState.kSyncState_Uploading)
					{
						cloudButton.setVisibility(View.GONE);
						loadingIndicator.setVisibility(View.VISIBLE);
						
						if(nViewType == CELL_TYPE_SELECTED)
							textViewEditButton.setVisibility(View.VISIBLE);
					}
					else if(run.syncState == MARun.SyncState.kSyncState_Online)
					{
						cloudButton.setVisibility(View.GONE);
						loadingIndicator.setVisibility(View.GONE);
						if(nViewType == CELL_TYPE_SELECTED)
							textViewEditButton.setVisibility(View.VISIBLE);
					}
					else
					{
						cloudButton.setVisibility(View.VISIBLE);
						loadingIndicator.setVisibility(View.GONE);
						
						if(nViewType == CELL_TYPE_SELECTED)
							textViewEditButton.setVisibility(View.GONE);
					}
				}
				else
				{
					cloudButton.setVisibility(View.GONE);
					loadingIndicator.setVisibility(View.GONE);
					
					if(nViewType == CELL_TYPE_SELECTED)
						textViewEditButton.setVisibility(View.VISIBLE);
				}
				
				// This check comes after the sync branches so it overrides them: a selected rest
				// never shows the edit button.
				if(nViewType == CELL_TYPE_SELECTED && run.isRest)
					textViewEditButton.setVisibility(View.GONE);

				// The tap shows the spinner at once and then asks the worker to post the rest or
				// the run. The rebind that follows sets the indicators from the run's syncState.
				cloudButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						cloudButton.setVisibility(View.GONE);
						loadingIndicator.setVisibility(View.VISIBLE);

						if(run.isRest)	sharedWorker.postRest(run);
						else			sharedWorker.postRun(run);

						adapter.notifyDataSetChanged();
					}
				});

				if(nViewType == CELL_TYPE_NORMAL)
				{
					// In a normal row, a tap on the container opens the matching editor instead of
					// expanding the row.
					container.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View v) {
							if(!run.isRest)
							{
								Intent intent = new Intent(getActivity(), ActivityLogARun.class);

								// Only the run path does this, using the run's date, before the
								// editor starts.
								sharedWorker.refreshCurrentDayForRun(run.date);

								// The MARun is stored in DeliveryBox under a key built from the
								// current millisecond time. Only that key travels in the run
								// extra.
								String runKey = "run" + (new Date()).getTime();

								DeliveryBox.getInstance().push(runKey, run);
								intent.putExtra("run", runKey);
								intent.putExtra("trigger", Constants.LogARunTrigger.kLogARun_FromActivityEdit);

								startActivity(intent);
								// overridePendingTransition has to follow startActivity for the
								// slide animation to apply.
								getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

							}
							else
							{
								final Intent intent = new Intent(getActivity(), ActivityLogARest.class);

								intent.putExtra("trigger", Constants.LogARestTrigger.kLogARest_FromActivityEdit);

								String runKey = "run" + (new Date()).getTime();
								DeliveryBox.getInstance().push(runKey, run);
								intent.putExtra("run", runKey);

								startActivity(intent);
								getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
							}
						}
					});
				}
				else /* CELL_TYPE_SELECTED */
				{
					// In an expanded row, a tap on the container collapses it.
					container.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							selectedIndex = -1;
							adapter.notifyDataSetChanged();
						}
					});

					// Always opens the run editor. The button is hidden for rests above.
					textViewEditButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), ActivityLogARun.class);
							String runKey = "run" + (new Date()).getTime();

							DeliveryBox.getInstance().push(runKey, run);
							intent.putExtra("run", runKey);
							intent.putExtra("trigger", Constants.LogARunTrigger.kLogARun_FromActivityEdit);

							startActivity(intent);
							getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
						}
					});

					// Plan labels appear only for runs that carry a menu code. Each label is
					// hidden when its text is null or empty.
					if(run.plannedRunMenuCode != null)
					{
						String runTypeSring = getRunTypeString(run);

						if(runTypeSring != null && !runTypeSring.equals(""))
						{
							runTypeTextView.setVisibility(View.VISIBLE);
							runTypeTextView.setText(runTypeSring);
						}
						else
						{
							runTypeTextView.setVisibility(View.GONE);
						}

						String targetPaceString = getTargetPaceString(run);

						if(targetPaceString != null && !targetPaceString.equals(""))
						{
							targetPaceTextView.setVisibility(View.VISIBLE);
							targetPaceTextView.setText(targetPaceString);
						}
						else
						{
							targetPaceTextView.setVisibility(View.GONE);
						}
					}
					else
					{
						runTypeTextView.setVisibility(View.GONE);
						targetPaceTextView.setVisibility(View.GONE);
					}
					// Laps are rebuilt on every bind, because a recycled container may still hold
					// an earlier run's laps.
					addLapCells(lapCells, run.laps);
				}
			}
			private void addLapCells(LinearLayout lapCellsContainer, ArrayList<MALap> laps)
			{
				// Clearing first stops a recycled row from stacking its laps on top of earlier
				// ones. Laps are labelled from 1.
				lapCellsContainer.removeAllViews();
				if(laps != null && laps.size() > 0)
				{
					for(int idx = 0 ; idx < laps.size(); idx++)
					{
						MALap lap					= laps.get(idx);

						LayoutInflater inflater 	= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View view 					= inflater.inflate(R.layout.cell_activity_lap_cell, null);

						TextView indexLabel 		= (TextView)view.findViewById(R.id.index_label);
						TextView distanceLabel 		= (TextView)view.findViewById(R.id.distance_label);
						TextView timeLabel 			= (TextView)view.findViewById(R.id.time_label);

						indexLabel.setText("" + (idx+1));
						distanceLabel.setText(getDistanceString((int)lap.distanceInMeters));
						timeLabel.setText(getTimeString(lap.timeInSeconds));

						lapCellsContainer.addView(view);
					}
				}
			}
			private String getDistanceString(int distInM)
			{
				String distanceString			= null;
				// Zero metres shows -.- in either unit. For miles, the value is scaled by 10 and
				// gets 0.5 added before truncating. For example, 5000 m is 3.107 mi, which becomes
				// 31.57 and then 31, shown as 3.1 with the localized mi suffix.
				if(sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile)
				{
					if(distInM == 0)
						distanceString			= "-.-";
					else
					{
						// 100뒤의 반올림 소수 하나만 남기고 나머지는 버린다.
						double distMile			= distInM / 1609.344F;
						int distMileNormInt		= (int)(distMile * 10 + 0.5);
						int distInM1			= distMileNormInt / 10;
						int distIn100m1			= distMileNormInt % 10;

						distanceString			= String.format("%d.%1d%s", distInM1, distIn100m1, LocalizationSystem.sharedLocalSystem().localizedStringForKey("mi", ""));
					}
				}
				else
				{
					// For example, 5049 m becomes 5099 and shows 5.0, while 5050 m becomes 5100
					// and shows 5.1, each with the localized km suffix.
					if(distInM == 0)
						distanceString			= "-.-";
					else
					{
						// 100뒤의 반올림 소수 하나만 남기고 나머지는 버린다.
						int distInM1			= distInM + 50;				// 반올림이 되도록.
						int distInKm		= distInM1 / 1000;
						int distInMOnly		= distInM1 % 1000;
						int distIn100m		= distInMOnly / 100;
						distanceString		= String.format("%d.%1d%s", distInKm, distIn100m, LocalizationSystem.sharedLocalSystem().localizedStringForKey("km", ""));
					}
				}
				return distanceString;
			}
			private String getTimeString(double timeInSeconds)
			{
				String timeString		= null;
				// Rounds to whole seconds, then splits the total into hours, minutes and seconds.
				// For example, 3725.4 s becomes 3725 and shows 1:02:05. Under an hour the hour is
				// dropped, so 59.6 s shows 1:00, and a total that rounds to 0 shows --:--.
				int timeInSecondsInt	= (int)(0.5 + timeInSeconds);

				int timeInHour			= (timeInSecondsInt / 3600);
				int timeInSecondsRemain	= timeInSecondsInt % 3600;
				int timeInMin			= (timeInSecondsRemain / 60);
				int timeInSec			= timeInSecondsRemain % 60;

				if(timeInHour == 0)
					if(timeInMin == 0 && timeInSec == 0)
						timeString		= "--:--";
					else
						timeString		= String.format("%d:%02d", timeInMin, timeInSec);
				else
					timeString			= String.format("%d:%02d:%02d", timeInHour, timeInMin, timeInSec);

				return timeString;
			}
			private String getPaceString(double paceInSecondsPerKm)
			{
				String paceString;

				// A pace of exactly zero shows --:--. For miles, the seconds per km are multiplied
				// by 1.609344 and rounded, so 300 s/km gives 482.8, then 483, shown as 8:03. In
				// kilometres, 300 shows 5:00.
				if(paceInSecondsPerKm == 0.0)
					paceString													= "--:--";
				else
				{
					if(sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile)
					{
						int paceInSecondsPerMile							= (int)(paceInSecondsPerKm * 1.609344 + 0.5);
						int paceInMin										= paceInSecondsPerMile / 60;
						int paceInSec										= paceInSecondsPerMile % 60;
						paceString											= String.format("%d:%02d", paceInMin, paceInSec);
					}
					else
					{
						int paceInSecondsPerKmInt							= (int)(paceInSecondsPerKm + 0.5);
						int paceInMin										= paceInSecondsPerKmInt / 60;
						int paceInSec										= paceInSecondsPerKmInt % 60;
						paceString											= String.format("%d:%02d", paceInMin, paceInSec);
					}
				}

				return paceString;
			}
			
			private String getRunTypeString(MARun run)
			{
				String menuCode				= run.plannedRunMenuCode;
				double distanceInMeters		= run.plannedRunDistanceInMetres;
				String titleString			= "";

				MAPlan plan					= sharedWorker.plan;
				// Returns an empty string, not null, when there is no plan, no menu map, no code,
				// or no menu for the code. configure hides the label in each of these cases.
				if(plan == null || plan.menus == null || menuCode == null)
					return titleString;

				MAMenu menu 				= plan.menus.get(menuCode);
				if(menu != null)
				{
					boolean isCombined		= false;

					// The F/C code is the only one passed to the worker's distance formatter as
					// combined.
					if(menuCode.equals("F/C"))
						isCombined			= true;

					// A positive planned distance is placed in front of the menu name. Otherwise
					// only the name is shown.
					if(distanceInMeters > 0)
					{
						String distanceString	= sharedWorker.getDistanceString(distanceInMeters, isCombined, false);
						titleString				= String.format("%s %s", distanceString, menu.name); // localize needed.
					}
					else
						titleString				= String.format("%s", menu.name);
				}

				return titleString;
			}
			private String getTargetPaceString(MARun run)
			{
				List<Integer> paces             = sharedWorker.getPlannedPacesFor(run.date);
				String targetPaceSring          = null;

				// Null unless the worker returns paces for the run's date and the run has a menu
				// code. Only lists of one, two or four paces are formatted, so any other size also
				// gives null and hides the label.
				if(paces != null && run.plannedRunMenuCode != null)
				{
					if(paces.size() == 1)
					{
						double paceInSecondsPerKm	        = paces.get(0);
						targetPaceSring					= sharedWorker.getPaceString(paceInSecondsPerKm, true, false);
					}
					else if (paces.size() == 2)
					{
						double paceInSecondsPerKm1	        = paces.get(0);
						double paceInSecondsPerKm2	        = paces.get(1);
						targetPaceSring					= sharedWorker.getPaceStringFrom(paceInSecondsPerKm1, paceInSecondsPerKm2 , true, false);
					}
					else if (paces.size() == 4)
					{
						double paceInSecondsPerKm1			= paces.get(0);
						double paceInSecondsPerKm2			= paces.get(1);
						double paceInSecondsPerKm3			= paces.get(2);
						double paceInSecondsPerKm4			= paces.get(3);
						targetPaceSring						= sharedWorker.getPaceStringFrom(paceInSecondsPerKm1, paceInSecondsPerKm2 , paceInSecondsPerKm3 , paceInSecondsPerKm4 , true, false);
					}
				}

				return targetPaceSring;
			}
		}
	}
}
