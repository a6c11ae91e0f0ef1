/*
 * Shows a running plan as a scrolling list of day cells, grouped into one section per phase, with
 * a pinned header for the section in view. initDayModels walks each calendar day from the first to
 * the last planned run and fills gaps with rest days. It attaches logged runs and splits the days
 * into dayArray sections, kept in step with phaseCodeArray. PlanComposerAdapter maps flat list
 * positions onto those sections and builds headers and cells from them. Local broadcasts,
 * registered in onCreate and removed in onDestroy, either rebuild the model with a new adapter or
 * rebuild it and notify the existing adapter.
 */
package com.zallavex.structure.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.library.AmazingAdapter;
import com.zallavex.library.AmazingListView;
import com.zallavex.library.DateUtility;
import com.zallavex.structure.activities.ActivityMain;
import com.zallavex.structure.model.MADay;
import com.zallavex.structure.model.MAMenu;
import com.zallavex.structure.model.MAPhase;
import com.zallavex.structure.model.MAPlan;
import com.zallavex.structure.model.MARun;
import com.zallavex.structure.model.SharedWorker;
import com.zallavex.structure.utility.GtmUtils;

import java.util.ArrayList;
import java.util.Date;

public class FragmentPlan extends Fragment {

	/**
	 * Bundle key under which newInstance stores its single string argument.
	 */
	private static final String ARG_PARAM1 = "param1";
	
	private static final String TAG = "PlanFragment";
	/**
	 * Set to the host activity in onCreateView, where it is used to reach the application object
	 * that holds the SharedWorker.
	 */
	private Context context;
	
	/**
	 * Assigned in onCreateView; receivers that call setAdapter on it assume the view has already
	 * been created.
	 */
	AmazingListView lsComposer;
	/**
	 * Replaced by a new instance whenever a receiver rebuilds the model and resets the list; other
	 * receivers only notify the current instance.
	 */
	PlanComposerAdapter adapter;
	
	private ArrayList<ArrayList<MADay>> dayArray; // one list of days per phase
	/**
	 * Parallel to dayArray: entry i is the phase code of section i, and getSections reads it by
	 * the same index.
	 */
	private ArrayList<String> phaseCodeArray;
	/**
	 * Selects SharedWorker.previewPlan instead of SharedWorker.plan everywhere a plan is read, and
	 * suppresses the logged-run indicator in cells.
	 */
	private boolean isPreview = false;
	/**
	 * Recomputed by each initDayModels call; when true after the first build, onCreateView asks
	 * the activity to create a new plan.
	 */
	private boolean isPlanExpired;
	/**
	 * Set by initDayModels when some cell's date key equals today's; focusToCellOfToday keeps its
	 * own local flag instead.
	 */
	private boolean todayFound;
	/**
	 * Application-wide holder of plans, online and local runs, the distance unit and rest-reason
	 * texts; fetched once in onCreateView.
	 */
	private SharedWorker sharedWorker;
	/**
	 * Section whose phase description is expanded, or -1 for none; the header info icon toggles
	 * it, so at most one description is open at a time.
	 */
	private int selectedPhaseNumber = -1;
	/**
	 * Recorded from the plan header's height each time focusToCellOfToday scrolls.
	 */
	private int headerViewHeight = 0;
	
	/**
	 * Hides the list and the plan header and shows the note frame once the plan is terminated.
	 */
	private BroadcastReceiver receiverPlanTerminated = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			hidePlanList();
		}
	};
	
	
	/**
	 * Rebuilds the model and installs a new adapter, so the list restarts from the rebuilt
	 * sections rather than refreshing rows in place.
	 */
	private BroadcastReceiver planUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			intent.getBooleanExtra("isPlanExpired", false);
			
			initDayModels();
			
			lsComposer.setAdapter(adapter = new PlanComposerAdapter());
		}
	};
	
	/**
	 * This broadcast receiver is used to receive notification to trigger the sharing of the newly created plan.
	 */
	private BroadcastReceiver triggerSharePlanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only when the current plan has at least one planned run; the first planned
			// run's date stands as the plan's start date in the message.
			if (sharedWorker != null && sharedWorker.plan != null && sharedWorker.plan.plannedRuns.size() > 0) {
				// let's try to create a share item...
				MADay day = sharedWorker.plan.plannedRuns.get(0);
	    		Date startDate = day.date;
	    		final String message = String.format(FragmentPlan.this.getResources().getString(R.string.Your_MY_ASICS_plan_has_been_saved), 
	    				SharedWorker.sharedShortDateOnlyFormatter().format(startDate));
	    		// The dialog is posted 2500 ms later, so the runnable checks again that the
	    		// fragment still has an activity and that it is not finishing before building it.
	    		Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (getActivity() == null || getActivity().isFinishing()) return;
						AlertDialog.Builder builder = new AlertDialog.Builder(FragmentPlan.this.getActivity());
						builder.setTitle(R.string.Nice_planX);
						builder.setMessage(message);
						// The share action casts the host to ActivityMain, so this fragment must
						// live in that activity.
						builder.setPositiveButton(R.string.Share_new_plan_on_Facebook, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								((ActivityMain)getActivity()).showSharePlan();
							}
						});	
						// The empty listener leaves only the dialog's own dismissal on click.
						builder.setNegativeButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});
						builder.create().show();
					}
				}, 2500);	    					
			}
		}
	};
	
	/**
	 * Only redraws the rows, which makes configureItemView read restReasonDictionary again; the
	 * model itself is not rebuilt.
	 */
	private BroadcastReceiver restReasonDidFinishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * After a plan is created, shows the list again, rebuilds dayArray in place and keeps the
	 * current adapter.
	 */
	private BroadcastReceiver createPlanSucceedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			hideStartPlanButton();
			updateDayModels();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Rebuilds the model and resets the list with a new adapter once runs have been loaded.
	 */
	private BroadcastReceiver runLoadedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			initDayModels();
			
			lsComposer.setAdapter(adapter = new PlanComposerAdapter());
		}
	};
	
	/**
	 * Run uploads, run deletions and rest uploads all use the same steps: rebuild dayArray, then
	 * notify the existing adapter, whose position-to-section lookups read the new dayArray
	 * directly.
	 */
	private BroadcastReceiver runUploadedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateDayModels();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	private BroadcastReceiver runDeletedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateDayModels();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	private BroadcastReceiver restUploadedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateDayModels();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * After login, rebuilds the model and resets the adapter, then scrolls to today's row 2000 ms
	 * later.
	 */
	private BroadcastReceiver loginDidFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			initDayModels();
			
			lsComposer.setAdapter(adapter = new PlanComposerAdapter());
			
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					focusToCellOfToday();
				}
			}, 2000);
		}
	};

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param param1 Parameter 1.
	 * @return A new instance of fragment PlanFragment.
	 */
	public static FragmentPlan newInstance(String param1) {
		// Stores param1 in the argument bundle so the value survives the fragment being recreated
		// by the framework.
		FragmentPlan fragment = new FragmentPlan();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		fragment.setArguments(args);
		return fragment;
	}

	public FragmentPlan() {
		// Required empty public constructor
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The argument bundle is checked, but nothing is read from it.
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
		}
		
		// The ten receivers are registered for the fragment's whole lifetime, not just while it is
		// visible, so rebuilds can happen while the view is off-screen; each one is unregistered
		// in onDestroy. Receivers that touch lsComposer or sharedWorker rely on onCreateView
		// having run first.
		LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(planUpdatedReceiver, 
				new IntentFilter("kNotification_PlanUpdated"));
		LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(triggerSharePlanReceiver, 
				new IntentFilter("kNotification_TriggerSharePlan"));
		LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(runLoadedReceiver, 
				new IntentFilter("kNotification_RunLoaded"));
		LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(runDeletedReceiver, 
				new IntentFilter("kNotification_RunDeleted"));
		LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(runUploadedReceiver, 
				new IntentFilter("kNotification_RunUploaded"));
		LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(restUploadedReceiver, 
				new IntentFilter("kNotification_RestUploaded"));
		LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(createPlanSucceedReceiver, 
				new IntentFilter("kNotification_createPlanDidFinish"));
		LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(restReasonDidFinishedReceiver, 
				new IntentFilter("kNotification_RestReasonFinished"));
		LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(receiverPlanTerminated, 
				new IntentFilter("kNotification_PlanTerminated"));
		LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(loginDidFinishReceiver, 
				new IntentFilter("kNotification_LoginDidFinish"));
		// Records a screen-open event named "Plan" once per fragment creation.
		GtmUtils.pushOpenScreenEvent(this.getActivity(), "Plan");
		
	}
	
	/**
	 * Shows the list and the plan header and hides the note frame, looking views up through the
	 * activity; the null checks let it run when a view is absent. getCount calls it whenever the
	 * list has rows.
	 */
	private void hideStartPlanButton() {
    	lsComposer.setVisibility(View.VISIBLE);
    	if (getActivity().findViewById(R.id.plan_header) != null) {
    		getActivity().findViewById(R.id.plan_header).setVisibility(View.VISIBLE);
    	}
    	if (((FrameLayout)getActivity().findViewById(R.id.framelayout_note)) != null) {
    		((FrameLayout)getActivity().findViewById(R.id.framelayout_note)).setVisibility(View.GONE);
    	}
	}
	
	/**
	 * The reverse of hideStartPlanButton, using the fragment's own view; any Throwable, such as
	 * when getView() is null, is printed and swallowed, and the steps already done stay done.
	 */
	private void hidePlanList() {
		try {
	    	lsComposer.setVisibility(View.GONE);
	    	getView().findViewById(R.id.plan_header).setVisibility(View.GONE);
	    	((FrameLayout)getView().findViewById(R.id.framelayout_note)).setVisibility(View.VISIBLE);
		}  catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Unregisters every receiver added in onCreate before handing off to the superclass.
	 */
	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(planUpdatedReceiver);
		LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(triggerSharePlanReceiver);
		LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(createPlanSucceedReceiver);
		LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(runLoadedReceiver);
		LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(restReasonDidFinishedReceiver);
		LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(runUploadedReceiver);
		LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(runDeletedReceiver);
		LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(restUploadedReceiver);
		LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(receiverPlanTerminated);
		LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(loginDidFinishReceiver);
		
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_plan, container, false);
		
		try {
			// The context must be set before the application cast below, and sharedWorker must be
			// set before initDayModels reads plans and runs from it.
			context = getActivity();
			
			if (sharedWorker == null) {
				sharedWorker = ((MAApplication)context.getApplicationContext()).sharedWorker;
			}
			
			initDayModels();
			
		} catch (ClassCastException e) {
    	    // A ClassCastException from the application cast is rethrown with the activity's name
    	    // in the message.
    	    throw new ClassCastException(getActivity().toString() + " must implement RunFragmentInteractionListener");
    	}
		
		((LinearLayout)view.findViewById(R.id.plan_header)).setVisibility(View.GONE);
		
		// The plan header was hidden just above; onHeaderViewVisible and hideStartPlanButton make
		// it visible again. The pinned header layout inflated here is filled per section by
		// configurePinnedHeader.
		lsComposer = (AmazingListView)view.findViewById(R.id.amazinglistview_main);
		lsComposer.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(
					R.layout.item_composer_header, lsComposer, false));
		
		
        // The adapter is created only after initDayModels has run, so its first getCount already
        // sees the built sections.
        lsComposer.setAdapter(adapter = new PlanComposerAdapter());
        // When the list reports a change in header visibility, plan_header follows it. The list's
        // current header view is moved into the pinned_header frame, with earlier children removed
        // first, so the frame holds one header. Failures during the transition are logged and
        // ignored.
        lsComposer.setListener(new AmazingListView.OnAmazingListViewListner() {
			@Override
			public void onHeaderViewVisible(boolean isHeaderVisible,
					int position, View headerView) {
				try {
					View headerViewToHide = getView().findViewById(R.id.plan_header);
					headerViewToHide.setVisibility(isHeaderVisible ? View.VISIBLE : View.GONE);
						((FrameLayout)getView().findViewById(R.id.pinned_header)).removeAllViews();
						((FrameLayout)getView().findViewById(R.id.pinned_header)).addView(headerView);
				} catch (Throwable t) {
					t.printStackTrace();
					Log.d("GUI Exception", "Amazing listview caused exception while transitioning.");
				}
			}
		});
		
		// The first scroll to today is deferred by 2000 ms after the view is built.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				focusToCellOfToday();
			}
		}, 2000);
		
		// isPlanExpired comes from the initDayModels call above; when the last plan day is already
		// past and no cell was today, plan creation starts at once.
		if (isPlanExpired) {
			((ActivityMain)getActivity()).createPlan();
		}
		
		((Button)view.findViewById(R.id.button_start_new_plan)).setOnClickListener(new View.OnClickListener() {
			// Starts plan creation through the host activity, which must be an ActivityMain.
			@Override
			public void onClick(View v) {
				((ActivityMain)getActivity()).createPlan();
			}
		});
		
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
	}
	
	/**
	 * Hands the tapped day and its plan to the host activity, which must be an ActivityMain.
	 */
	public void openRunDetails(MADay day, MAPlan menuPlan) {
		((ActivityMain)getActivity()).openRunDetails(day, menuPlan);
	}
	
	/**
	 * Public entry for a rebuild; returns true when a plan with an event date was found.
	 */
	public boolean updateDayModels() {
		return initDayModels();
	}
	
	/**
	 * This rebuilds dayArray and phaseCodeArray from the preview or current plan. With no plan or
	 * no event date, dayArray is emptied, so an ended plan's days are not shown again, and false
	 * is returned.
	 */
	private boolean initDayModels() {
		
		boolean res = false;
		
		MAPlan plan = null;
		
		// The same preview-or-current choice is made again in getItem and getSections, so all
		// three read the same plan.
		if (isPreview) {
			plan = sharedWorker.previewPlan;
		} else {
			plan = sharedWorker.plan;
		}
		
		// Reset on every rebuild so an expiry found earlier does not linger once a new plan is in
		// place.
		isPlanExpired = false;
		
		// A plan is built only when it has an event date. plannedRuns must then be non-empty,
		// because get(0) on an empty list throws IndexOutOfBoundsException.
		if (plan != null && plan.eventDate != null) {
			res = true;
			
			phaseCodeArray = new ArrayList<String>(10);
		
			// The range runs from the first entry to the last entry of plannedRuns, so it covers
			// every planned run only when the list is in date order.
			Date startDay = plan.plannedRuns.get(0).date;
			Date endDay = plan.plannedRuns.get(plan.plannedRuns.size() - 1).date;
	        // The loop below builds exactly totalDays cells, starting at startDay and stepping one
	        // calendar day at a time, through endDay: if daysBetween returns 3, the cells are
	        // startDay to startDay+3. Each cell is matched to planned runs by its "yyyy-MM-dd" key,
	        // not by its position in plannedRuns.
	        int totalDays = (int)DateUtility.daysBetween(startDay, endDay) + 1;
	        
	        // The capacity is only a hint; the list ends up with one entry per phase section, not
	        // one per day.
	        dayArray = new ArrayList<ArrayList<MADay>>(totalDays);
			
	        // "none" marks that no phase has been seen yet; the first real phase code replaces it
	        // without opening a new section.
	        String oldPhaseCode = "none";
	        int phaseIndex = 0;
	        
	        Date today = new Date();
	        Date tomorrow = DateUtility.tomorrow();
	        
	        String todayString = DateUtility.stringFromDate(today, "yyyy-MM-dd");
	        String tomorrowString = DateUtility.stringFromDate(tomorrow, "yyyy-MM-dd");
	        
	        todayFound = false;
	        boolean tomorrowFound = false;
	        boolean needRegisterTodayIndex = false;
	        
			for (int dayIndex = 0; dayIndex < totalDays; dayIndex++) {
				boolean phaseChanged = false;
				Date day = null;
				// Day 0 reuses the start date object, time of day included; later days come from
				// dayAfterNDays counted from that start.
				if (dayIndex == 0) {
					day = startDay;
				} else {
					day = DateUtility.dayAfterNDays(dayIndex, startDay);
				}
				
				String dayKey = DateUtility.stringFromDate(day, "yyyy-MM-dd");
				
				ArrayList<MADay> filteredResult = new ArrayList<MADay>();
				// Every planned run is scanned for every day, so the cost grows with days times
				// runs.
				for (int runIndex = 0; runIndex < plan.plannedRuns.size(); runIndex++) {
					MADay thisDay = plan.plannedRuns.get(runIndex);
					if (dayKey.equals(thisDay.dateString)) {
						filteredResult.add(thisDay);
					}
				}
				
				MADay targetDay = null;
				// A day with no planned run becomes a synthetic rest day with menu code "R" and
				// the current phase code and index, so it joins the running section. For example,
				// runs planned on Monday and Wednesday of phase A make Tuesday an "R" day in phase
				// A.
				if (filteredResult.size() == 0) {
					targetDay = new MADay();
					targetDay.date = day;
					targetDay.dateString = DateUtility.stringFromDate(day, "yyyy-MM-dd");
					targetDay.phaseIndex = phaseIndex;
					targetDay.phaseCode = oldPhaseCode;
					targetDay.menuCode = "R";
				} else {
					// When several planned runs share a date key, only the first one is used.
					targetDay = filteredResult.get(0);
					// A new phase code closes the current section. The old code is appended to
					// phaseCodeArray, phaseIndex advances and phaseChanged opens a new section
					// below. For example, codes A, A, B give phaseCodeArray [A] and phaseIndex 1
					// at the third day, and [A, B] after the loop.
					if (!oldPhaseCode.equals(targetDay.phaseCode)) {
						if (!oldPhaseCode.equals("none")) {
							phaseCodeArray.add(oldPhaseCode);
							oldPhaseCode = targetDay.phaseCode;
							phaseIndex++;
							phaseChanged = true;
						} else {
							oldPhaseCode = targetDay.phaseCode;
						}
					}
					targetDay.phaseIndex = phaseIndex;
				}
				
				// index is the cell's flat position across all sections.
				targetDay.index = dayIndex;
				
				// online run
				ArrayList<MARun> filteredRunResultArray = new ArrayList<MARun>();
				for (int onlineIndex = 0; onlineIndex < sharedWorker.runArrayOnline.size(); onlineIndex++) {
					MARun thisRun = sharedWorker.runArrayOnline.get(onlineIndex);
					if (dayKey.equals(thisRun.dateString)) {
						filteredRunResultArray.add(thisRun);
					}
				}
				
				if (filteredRunResultArray.size() > 0) {
					MARun thisRun = filteredRunResultArray.get(0);
					targetDay.run = thisRun;				
				}
				
				// Only the first cell whose key equals today's key is flagged, and this sets
				// todayFound for the expiry check below.
				if (!todayFound && dayKey.equals(todayString)) {
					targetDay.isToday = true;
					todayFound = true;
					needRegisterTodayIndex = true;
				}
				
				if (!tomorrowFound && tomorrowString.equals(dayKey)) {
					targetDay.isTomorrow = true;
					tomorrowFound = true;
				}
				
				// The plan counts as expired only on the last cell, when no cell was today and
				// that last day lies before now. When today falls before the start, the last day
				// is in the future, so the plan does not expire.
				if (dayIndex == (totalDays - 1)) {
					if (!todayFound) {
						if (day.getTime() < today.getTime()) {
							isPlanExpired = true;
						}
					}
				}
				
				// The comparison uses full timestamps, not dates alone. Cells not later than now
				// take a run matched by isSameDate, with online runs tried first and local runs
				// only when no online run matches. Within either list the last match wins. Later
				// cells are marked isFuture and keep no run.
				targetDay.run = null;
				if (day.getTime() > today.getTime()) {
					targetDay.isFuture = true;
				} else {
					// merge
					boolean runMerged = false;
					for (MARun run : sharedWorker.runArrayOnline) {
						if (DateUtility.isSameDate(targetDay.date, run.date)) {
							targetDay.run = run;
							runMerged = true;
						}
					}
					if (!runMerged) {
						for (MARun run : sharedWorker.runArrayLocal) {
							if (DateUtility.isSameDate(targetDay.date, run.date)) {
								targetDay.run = run;
							}
						}
					}
				}
	
				// A phase change opens a new section headed by this day. Otherwise the day joins
				// the last section, which is created on the first day. Each section therefore
				// starts with at least one day.
				if (phaseChanged) {
					dayArray.add(new ArrayList<MADay>(60));
					dayArray.get(dayArray.size()-1).add(targetDay);
					if (needRegisterTodayIndex) {
						needRegisterTodayIndex = false;
					}
				} else {
					if (dayArray.size() == 0) {
						dayArray.add(new ArrayList<MADay>(60));
					}
					dayArray.get(dayArray.size()-1).add(targetDay);
					
					if (needRegisterTodayIndex) {
						needRegisterTodayIndex = false;
					}
				}
			}	
			
			// The final phase's code is added here, so phaseCodeArray gets one entry per section
			// in dayArray.
			phaseCodeArray.add(oldPhaseCode);
		} else {
			// A null dayArray makes the adapter report zero rows and getItem return null;
			// phaseCodeArray keeps its old contents.
			dayArray = null;
		}
		
		return res;
	}
	
	/**
	 * Refreshes the rows and, when asked, scrolls to today 300 ms later.
	 */
	private void notifyDateSetChangedWithAutoScrollToToday(boolean autoScrollToToday) {

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		
		if (autoScrollToToday) {
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					focusToCellOfToday();
				}
			}, 300);	
		}
	}
	
	/**
	 * Finds today's flat position by adding up the sizes of the sections before today's section,
	 * plus today's offset inside it. For example, with sections of 14 and 21 days and today as the
	 * fifth day of the second, the position is 14 + 4 = 18. When no day matches, the position
	 * stays 0.
	 */
	@SuppressWarnings("unused")
	private void focusToCellOfToday() {
		
		if (dayArray == null) {
			return ;
		}
		
		int todayPositionInList = 0;
		boolean todayFound = false;
		
		int numOfDaysTillCurrentPhase = 0;
		for (int phaseIndex = 0; phaseIndex < dayArray.size(); phaseIndex++) {
			@SuppressWarnings("unchecked")
			ArrayList<MADay> objectPerPhase = dayArray.get(phaseIndex);
			
			int numOfDaysTillTodayInCurrentPhase = 0;
			for (MADay day : objectPerPhase) {
				if (DateUtility.isSameDate(day.date, new Date())) {
					todayPositionInList = numOfDaysTillCurrentPhase + numOfDaysTillTodayInCurrentPhase;
					todayFound = true;
					break ;
				} else {
					numOfDaysTillTodayInCurrentPhase++;				
				}
			}
			
			if (todayFound) {
				break ;
			}
			
			numOfDaysTillCurrentPhase += objectPerPhase.size();
		}
		
		if (lsComposer != null) {
			try {				
				View headerView = getView().findViewById(R.id.plan_header);
				
				headerViewHeight = headerView.getHeight();
				// Positions above 1 are moved back one row, so the day before today stays visible
				// above it: 18 becomes 17, while 0 and 1 are unchanged.
				todayPositionInList = todayPositionInList > 1 ? todayPositionInList - 1 : todayPositionInList;
				lsComposer.setSelection(todayPositionInList);
				
			} catch (NullPointerException npe) {
				// A missing view, when the fragment is no longer attached, is printed and the
				// scroll is skipped.
				npe.printStackTrace();
			}
		}
	}
	
	/**
	 * Presents dayArray's sections, one per phase, as a single flat list: flat positions count the
	 * days of section 0 first, then section 1, and so on.
	 */
	private class PlanComposerAdapter extends AmazingAdapter {

		@Override
		public PlanCellData getItem(int position) {
			
			// With no model there are no rows, so every position maps to null.
			if (dayArray == null) {
				return null;
			}
			
			MAPlan plan;
			
			if (isPreview) {
				plan = sharedWorker.previewPlan;
			} else {
				plan = sharedWorker.plan;
			}
			
			// c is the flat position where section i starts. With section sizes 14 and 21,
			// position 20 falls in section 1 at index 20 - 14 = 6.
			int c = 0;
			for (int i = 0, size = dayArray.size(); i < size; i++){
				if ((position >= c) && (position < c + dayArray.get(i).size())){
					MADay thisDay = dayArray.get(i).get(position - c);
					
					PlanCellData data = new PlanCellData();
					data.day = thisDay;
					data.plan = plan;
					data.isPreview = (isPreview);
					
					// A month header is shown on the first row and on every day whose day of the
					// month is 1.
					if (position == 0) {
						data.showMonthHeader = true;
					} else {
						if (DateUtility.stringFromDate(thisDay.date, "d").equals("1")) {
							data.showMonthHeader = true;
						} else {
							data.showMonthHeader = false;
						}
					}
					
					// days with a logged run are never expanded
					boolean hasRun = false;
					if (thisDay.run != null) {
						hasRun = true;
					}
					// A day is expanded when there is no run and the day is today, is selected, or
					// has menu code "E". A null menu code does not count as "E".
					if (!hasRun && (thisDay.isToday || itemHasSelected(i, position - c) || "E".equals(thisDay.menuCode))) {
						data.isExpanded = true;
					}
					
					return data;
				} 
				c += dayArray.get(i).size();
			}
			return null;
		}
		
		private boolean itemHasSelected(int section, int position) {
			
			return false;
		}

		/**
		 * Row ids are simply positions, so ids change whenever sections are rebuilt.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Sums the section sizes, or returns 0 when dayArray is null. Any non-zero count also
		 * shows the list and hides the note frame, each time the count is asked for.
		 */
		@Override
		public int getCount() {
			int res = 0;
			
			if (dayArray != null) {
				for (int i = 0; i < dayArray.size(); i++) {
					res += dayArray.get(i).size();
				}
			}
			
			if (res > 0) {
				hideStartPlanButton();
			}
			
			return res;
		}

		@Override
		protected void onNextPageRequested(int page) {			
		}

		/**
		 * When a row starts a section, fills the header inside that row from getSections. Tapping
		 * the info icon toggles selectedPhaseNumber and redraws every row, so any other open
		 * description closes.
		 */
		@Override
		protected void bindSectionHeader(final View view, int position,
				boolean displaySectionHeader) {
			if (displaySectionHeader) {
				view.findViewById(R.id.header_container).setVisibility(View.VISIBLE);
				
				// getSections rebuilds every header on each call; only the entry for this row's
				// section is used.
				final PlanHeaderData headerData = getSections()[getSectionForPosition(position)];
				((LinearLayout)view.findViewById(R.id.header_container)).setBackgroundColor(headerData.phaseColor);
				((TextView)view.findViewById(R.id.header_line)).setText(headerData.titleString);
				((TextView)view.findViewById(R.id.header_subline)).setText(headerData.termString + " " + headerData.numOfRunString);
				
				((TextView)view.findViewById(R.id.header_descriptionline)).setText(headerData.phaseDescription);
				
				if (selectedPhaseNumber == headerData.phaseNumber) {
					((TextView)view.findViewById(R.id.header_descriptionline)).setVisibility(View.VISIBLE);					
				} else {
					((TextView)view.findViewById(R.id.header_descriptionline)).setVisibility(View.GONE);
				}
				
				((ImageView)view.findViewById(R.id.header_show_description)).setOnClickListener(new View.OnClickListener() {						
					@Override
					public void onClick(View v) {
						if (selectedPhaseNumber == headerData.phaseNumber) {
							selectedPhaseNumber = -1;
							((ImageView)view.findViewById(R.id.header_show_description)).setSelected(false);
						} else {
							selectedPhaseNumber = headerData.phaseNumber;
							((ImageView)view.findViewById(R.id.header_show_description)).setSelected(true);
						}
						notifyDataSetChanged();
					}
				});
			} else {
				view.findViewById(R.id.header_container).setVisibility(View.GONE);
			}
		}

		/**
		 * Reuses the recycled row view when there is one; configureItemView resets every field it
		 * may have changed, because a reused row still shows the previous day.
		 */
		@Override
		public View getAmazingView(int position, View convertView,
				ViewGroup parent) {
			
			View res = convertView;
			
			if (res == null) {
				res = FragmentPlan.this.getActivity().getLayoutInflater().inflate(R.layout.item_composer, null);
			}
			
			final PlanCellData cellData = getItem(position);
			configureItemView(res, cellData);

			return res;
		}
		
	    /**
	     * Returns section header for a given position
	     */
        @Override
	    public PlanHeaderData[] getSections() {
	        // Builds one header per section. Colors cycle through phaseColorArray: with a palette
	        // of 4 colors, section 5 gets color 5 % 4 = 1.
	        PlanHeaderData[] res = new PlanHeaderData[dayArray.size()];
	        for (int i = 0; i < dayArray.size(); i++) {
	            PlanHeaderData header = new PlanHeaderData();
	            
	            int colorIndex = i;
	            
	            if (i >= SharedWorker.phaseColorArray().size()) {
	            	colorIndex = i % SharedWorker.phaseColorArray().size();
	            }
	            
	            int color = SharedWorker.phaseColorArray().get(colorIndex);
	            header.phaseColor = color;
	            
	            String phaseCode = phaseCodeArray.get(i);
	            
	            MAPlan plan;
	            if (isPreview) {
	            	plan = sharedWorker.previewPlan;
	            } else {
	            	plan = sharedWorker.plan;
	            }
	 
            	// A "none" section gets a plain title and empty strings; its distanceString stays
            	// null.
            	if ("none".equals(phaseCode)) {
            		
            		header.phaseNumber = i;
            		header.titleString = getActivity().getResources().getString(R.string.None);
            		header.phaseDescription = "";
            		header.termString = "";
            		header.numOfRunString = "";
    			} else {
    				@SuppressWarnings("unchecked")
					ArrayList<MADay> daysPerPhase = dayArray.get(i);
    				
    				int days = daysPerPhase.size();
    				if (days > 0) {
	    				MADay firstObject = daysPerPhase.get(0);
	    				MADay lastObject = daysPerPhase.get(days - 1);
	    				// Weeks are the first-to-last day difference divided by 7, rounded up: if
	    				// daysBetween returns 13, 13/7 ≈ 1.86 gives 2 weeks, and 6 gives 1.
	    				long totalDays = DateUtility.daysBetween(firstObject.date, lastObject.date);
	    				float distanceInMeterPerPhase = 0.0f;
	    				int runDaysPerPhase = 0;
	    				for (int dayIndex = 0, daysPerPhaseCount = daysPerPhase.size(); dayIndex < daysPerPhaseCount; dayIndex++) {
	    					MADay thisDay = daysPerPhase.get(dayIndex);
	    					// Distance is summed over every day in the section. Only days with a
	    					// real phase code and a menu code other than null or "R" count as
	    					// runs.
	    					distanceInMeterPerPhase += thisDay.distanceInMeters;
	    					if ("none".equals(thisDay.phaseCode) || thisDay.menuCode == null || "R".equals(thisDay.menuCode)) {
	    						// is nonRunDay
	    					} else {
	    						runDaysPerPhase += 1;
	    					}
	    				}
	    				
	    				int weeks = (int)Math.ceil(totalDays/7.0f);
	    				
	    				// With no phases map, the header keeps default field values: phase number
	    				// 0 and null strings.
	    				if (plan.phases != null) {
	    					MAPhase phase = plan.phases.get(phaseCode);
	    					
		    				header.phaseNumber = i;
		    				if (phase != null) {
		    					header.titleString = phase.name;
		    				}
		    				if (weeks == 1) {
		    					header.termString = weeks + " " + getActivity().getString(R.string.week);
		    				} else {
		    					header.termString = weeks + " " + getActivity().getString(R.string.weeks);
		    				}
		    				
		    				String distanceString = "";
		    				if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {
		    					// Metres are converted at 1609.344 per mile and rounded to tenths.
		    					// The integer division then drops the tenths: 25,000 m is 15.534
		    					// mi, becomes 155, and shows as "15" plus the mile label.
		    					double distance = distanceInMeterPerPhase / 1609.344f;
		    					
		    	                double temp = distance * 10 + .5;
		    	                int myInt = (int) temp;
		    	                
		    	                distanceString = myInt/10 + getActivity().getString(R.string.mi);
		    				} else {
		    					// Kilometres are rounded to the nearest whole: 25,400 m gives 25.4
		    					// + 0.5 = 25.9, which is truncated to 25.
		    					int distance = (int)(distanceInMeterPerPhase/1000 + 0.5f);
		    					distanceString = "" + distance + getActivity().getString(R.string.km);
		    				}
		    				header.distanceString = distanceString;
		    				// Exactly one run takes the singular label; 0 and more than one take
		    				// the plural.
		    				if (runDaysPerPhase == 1) {
		    					header.numOfRunString = runDaysPerPhase + " " + getActivity().getString(R.string.run);
		    				} else {
		    					header.numOfRunString = runDaysPerPhase + " " + getActivity().getString(R.string.runs);
		    				}
		    				
		    				if (phase != null) {
		    					header.phaseDescription = phase.description;
		    				}
	    				}
    				} else {
	    				header.phaseNumber = i;
	    				header.titleString = "[Error]no run day in this phase";
	    				header.termString = "";
	    				header.distanceString = "";
	    				header.numOfRunString = "";
	    				header.phaseDescription = "";
    				}
    			}
	            
	            res[i] = header;
	        }
	 
	        return res;
	    }
	    
	    /**
	     * Clamps the section into range and returns its first flat position. With sizes 14 and 21,
	     * section 1 and section 7 both give 14. An empty dayArray clamps to -1 and returns 0.
	     */
	    @Override
	    public int getPositionForSection(int section) {
	        if (section < 0) section = 0;
	        if (section >= dayArray.size()) section = dayArray.size() - 1;
	        int c = 0;
	        for (int i = 0, size = dayArray.size(); i < size; i++){
	            if (section == i) { 
	                return c;
	            }
	            c += dayArray.get(i).size();
	        }
	        return 0;
	    }
	 
	    /**
	     * Returns -1 for a position beyond the last section, which configurePinnedHeader checks
	     * before indexing.
	     */
	    @Override
	    public int getSectionForPosition(int position) {
	        int c = 0;
	        for (int i = 0, size = dayArray.size(); i < size; i++){
	            if ((position >= c) && (position < c + dayArray.get(i).size())){ 
	                return i;
	            }
	            c += dayArray.get(i).size();
	        }
	        return -1;
	    }
	    
	    /**
	     * Opens the details screen for the tapped row's day with the plan it was built from.
	     */
	    private void processPlanItemClick(PlanCellData cellData) {
	    	
	    	MADay day = cellData.day;
	    	MAPlan menuPlan = cellData.plan;
			
			openRunDetails(day, menuPlan);
	    }
	    
		/**
		 * Styles one day row: date labels, past, today or future colors, run indicator, month
		 * header, title and pace lines, and rest reason. Every visibility and color is set on each
		 * call because rows are reused.
		 */
		private void configureItemView(View res, final PlanCellData cellData) {
			
			boolean isLoggedRun = false;
			
			((FrameLayout)res.findViewById(R.id.framelayout_vertical_divider)).setBackgroundColor(Color.parseColor("#d8d8d8"));
			((TextView)res.findViewById(R.id.plan_date_week)).setText(DateUtility.stringFromDate(cellData.day.date, "EEE").toUpperCase());
			((TextView)res.findViewById(R.id.plan_date_day)).setText(DateUtility.stringFromDate(cellData.day.date, "dd"));
			
	    	((FrameLayout)res.findViewById(R.id.item_cover)).setOnClickListener(new View.OnClickListener() {						
				@Override
				public void onClick(View v) {
					processPlanItemClick(cellData);
				}
	    	});
			
			Date today = new Date();
			
			// Both dates are rebuilt at 08:00 on their own day, so time of day drops out. Earlier
			// days get past styling, equal days today styling, and later days future styling.
			Date todayComparing = DateUtility.dateFromString(DateUtility.stringFromDate(today, "yyyy-MM-dd") + " 08:00", "yyyy-MM-dd HH:mm");
			Date cellDateComparing = DateUtility.dateFromString(DateUtility.stringFromDate(cellData.day.date, "yyyy-MM-dd") + " 08:00", "yyyy-MM-dd HH:mm");
			
			((Button)res.findViewById(R.id.button_run_now_for_today)).setVisibility(View.GONE);
			
			// "Run now" was hidden just above, and it is shown again only on today's row when no
			// run is attached and the day is a planned, non-rest run day.
			if (todayComparing.getTime() > cellDateComparing.getTime()) {
				((LinearLayout)res.findViewById(R.id.cell_container)).setBackgroundColor(Color.rgb(243, 243, 243));	
				
				((TextView)res.findViewById(R.id.plan_date_week)).setTextColor(Color.parseColor("#b5b5b5"));
				((TextView)res.findViewById(R.id.plan_date_day)).setTextColor(Color.parseColor("#b5b5b5"));
				
				((TextView)res.findViewById(R.id.plan_content_line_1)).setTextColor(Color.parseColor("#B5B5B5"));
				((TextView)res.findViewById(R.id.plan_content_line_2)).setTextColor(Color.parseColor("#B5B5B5"));
				((TextView)res.findViewById(R.id.plan_content_line_3)).setTextColor(Color.parseColor("#B5B5B5"));	
				
			} else if (todayComparing.getTime() == cellDateComparing.getTime()) {
				((TextView)res.findViewById(R.id.plan_date_week)).setText("TODAY");
				((TextView)res.findViewById(R.id.plan_date_week)).setTextColor(Color.parseColor("#0dabf3"));
				((TextView)res.findViewById(R.id.plan_date_day)).setTextColor(Color.parseColor("#0dabf3"));
				
				((LinearLayout)res.findViewById(R.id.cell_container)).setBackgroundColor(Color.parseColor("#ffffff"));
				((TextView)res.findViewById(R.id.plan_content_line_1)).setTextColor(Color.parseColor("#000000"));
				((TextView)res.findViewById(R.id.plan_content_line_2)).setTextColor(Color.parseColor("#000000"));
				((TextView)res.findViewById(R.id.plan_content_line_3)).setTextColor(Color.parseColor("#000000"));	
				
				
				if (cellData.day.run == null && !cellData.day.phaseCode.equals("none") && cellData.day.menuCode != null && !cellData.day.menuCode.equals("R")) {
					((Button)res.findViewById(R.id.button_run_now_for_today)).setVisibility(View.VISIBLE);
					((Button)res.findViewById(R.id.button_run_now_for_today)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((ActivityMain)FragmentPlan.this.getActivity()).setRunActionBar();
						}
					});
				}
			} else {
				((TextView)res.findViewById(R.id.plan_date_week)).setTextColor(Color.parseColor("#000000"));
				((TextView)res.findViewById(R.id.plan_date_day)).setTextColor(Color.parseColor("#000000"));
				((LinearLayout)res.findViewById(R.id.cell_container)).setBackgroundColor(Color.parseColor("#ffffff"));				

				((TextView)res.findViewById(R.id.plan_content_line_1)).setTextColor(Color.parseColor("#000000"));
				((TextView)res.findViewById(R.id.plan_content_line_2)).setTextColor(Color.parseColor("#000000"));
				((TextView)res.findViewById(R.id.plan_content_line_3)).setTextColor(Color.parseColor("#000000"));
			}
			
			((FrameLayout)res.findViewById(R.id.plan_separator)).setBackgroundColor(Color.parseColor("#D8D8D8"));
			
			// Today's row always shows an indicator, switched to the run indicator when a run is
			// attached outside preview. Other rows show it only for an attached run. isLoggedRun
			// decides which text branch follows.
			if (todayComparing.getTime() == cellDateComparing.getTime()) {
				((ImageView)res.findViewById(R.id.imageview_indicator)).setVisibility(View.VISIBLE);
				((ImageView)res.findViewById(R.id.imageview_indicator)).setBackgroundResource(R.drawable.icon_plan_today_indicator);
				if (cellData.day.run != null && !isPreview) {
					((ImageView)res.findViewById(R.id.imageview_indicator)).setBackgroundResource(R.drawable.icon_plan_run_indicator);
					isLoggedRun = true;
				}
				((FrameLayout)res.findViewById(R.id.plan_separator)).setBackgroundColor(Color.parseColor("#0dabf3"));	
					
			} else {
				if (cellData.day.run != null && !isPreview) {
					((ImageView)res.findViewById(R.id.imageview_indicator)).setVisibility(View.VISIBLE);
					((ImageView)res.findViewById(R.id.imageview_indicator)).setBackgroundResource(R.drawable.icon_plan_run_indicator);
					isLoggedRun = true;
				} else {
					((ImageView)res.findViewById(R.id.imageview_indicator)).setVisibility(View.GONE);
				}
			}
			
			if (cellData.showMonthHeader) {
				((FrameLayout)res.findViewById(R.id.monthly_header)).setVisibility(View.VISIBLE);
				((TextView)res.findViewById(R.id.month)).setText(DateUtility.stringFromDate(cellData.day.date, "MMMM yyyy").toUpperCase());	
			} else {
				((FrameLayout)res.findViewById(R.id.monthly_header)).setVisibility(View.GONE);
			}
			
			String titleString = "";
			String paceString = "";
			
			boolean isRest = false;
			
			// A day with phase "none", no menu code or menu code "R" is a rest day: its title is
			// that menu's name, or the Rest string when the menu is missing.
			if (!isLoggedRun) {				
				
				MAMenu menu;
				
				boolean isCombined = false;
				
				if (cellData.day.phaseCode.equals("none") || cellData.day.menuCode == null || cellData.day.menuCode.equals("R")) {
					
					isRest = true;
					
		    		if (cellData.day.menuCode == null) {
		    			menu = null;
		    		} else if (cellData.plan != null && cellData.plan.menus != null) {
						menu = cellData.plan.menus.get(cellData.day.menuCode);
					} else {
						menu = null;
					}
		    		if (menu != null) {
		    			titleString = menu.name;
		    		} else {    		
		    			titleString = getActivity().getResources().getString(R.string.Rest);
		    		}
				} else {
					// Menu code "F/C" marks a combined day, and this is passed on to the distance
					// formatter.
					if ("F/C".equals(cellData.day.menuCode)) {
						isCombined = true;
					}
					
					String distanceString = sharedWorker.getDistanceString(cellData.day.distanceInMeters, isCombined, isPreview);
		    		
					if (cellData.plan != null && cellData.plan.menus != null) {
						menu = cellData.plan.menus.get(cellData.day.menuCode);
					} else {
						menu = null;
					}
		    		if (menu != null) {
		    			titleString = distanceString + " " + menu.shortName;
		    		} else {
		    			titleString = distanceString;
		    		}
		    		
					// One, two or four target paces are formatted. Any other count, or null,
					// leaves the pace line empty.
					ArrayList<Integer> paces = cellData.day.paces;
					if (paces != null) {
						if (paces.size() == 1) {
							double secondPerKm = (double)paces.get(0);
							paceString = sharedWorker.getPaceString(secondPerKm, true, false);
						} else if (paces.size() == 2) {
			    			double paceInSecondPerKm0 = (double)paces.get(0);
			    			double paceInSecondPerKm1 = (double)paces.get(1);
			    			paceString = sharedWorker.getPaceStringFrom(paceInSecondPerKm0, paceInSecondPerKm1, true, false);
						} else if (paces.size() == 4) {
			    			double paceInSecondPerKm0 = (double)paces.get(0);
			    			double paceInSecondPerKm1 = (double)paces.get(1);
			    			double paceInSecondPerKm2 = (double)paces.get(2);
			    			double paceInSecondPerKm3 = (double)paces.get(3);
			    			paceString = sharedWorker.getPaceStringFrom(paceInSecondPerKm0, paceInSecondPerKm1, paceInSecondPerKm2, paceInSecondPerKm3, true, false);
						}
					}
				}
			} else {
				
				MAMenu menu;
				
				boolean isCombined = false;
				
				sharedWorker.getDistanceString(cellData.day.run.distanceInMeters, isCombined, isPreview);
				String distanceStringTarget;
				
				// A run recorded as rest shows the planned target as its title, and the name of
				// menu "R", or the Rest string, on the second line.
				if (cellData.day.run.isRest) {
					isCombined = false;
					
					if ("F/C".equals(cellData.day.menuCode)) {
						isCombined = true;
					}
					
					distanceStringTarget = sharedWorker.getDistanceString(cellData.day.distanceInMeters, isCombined, isPreview);
					
		    		if (cellData.plan != null && cellData.plan.menus != null) {
						menu = cellData.plan.menus.get(cellData.day.menuCode);
					} else {
						menu = null;
					}
		    		
		    		if (menu != null) {
			    		titleString = distanceStringTarget + " " + menu.shortName;
		    		} else {
			    		titleString = distanceStringTarget;
		    		}
		    		
		    		if (cellData.plan != null && cellData.plan.menus != null) {
		    			menu = cellData.plan.menus.get("R");
					} else {
						menu = null;
					}
		    		
		    		if (menu != null) {
		    			paceString = menu.name;
		    		} else {		    		
		    			paceString = getActivity().getResources().getString(R.string.Rest);
		    		}
				} else {
					if ("F/C".equals(cellData.day.menuCode)) {
						isCombined = true;
					}
		    		
					distanceStringTarget = sharedWorker.getDistanceString(cellData.day.distanceInMeters, isCombined, isPreview);
		    		
					if (cellData.plan != null && cellData.plan.menus != null) {
						menu = cellData.plan.menus.get(cellData.day.menuCode);
					} else {
						menu = null;
					}

		    		if (menu != null) {
		    			// A logged day whose planned menu is "R" shows only the menu's short name,
		    			// without a distance.
		    			if (cellData.day.menuCode.equals("R")) {
				    		titleString = menu.shortName;			    			
		    			} else {
				    		titleString = distanceStringTarget + " " + menu.shortName;
		    			}
		    		} else {
			    		titleString = distanceStringTarget;
		    		}
		    		
					paceString = "";
					
					// actual distance, elapsed time and pace difference to the target
					paceString += sharedWorker.getDistanceString(cellData.day.run.distanceInMeters, false, true);
					paceString += " ";
		    		// Elapsed time goes to hours once there is at least one full hour: 3725 s
		    		// shows as 1:02:05, and 1525 s as 25:25.
		    		if ((int)cellData.day.run.timeInSeconds/3600 > 0) {
		    			paceString += String.format("%d:%02d:%02d", (int)cellData.day.run.timeInSeconds/3600, ((int)cellData.day.run.timeInSeconds%3600)/60, (int)cellData.day.run.timeInSeconds%60);
		    		} else {
		    			paceString += String.format("%d:%02d", (int)cellData.day.run.timeInSeconds/60, (int)cellData.day.run.timeInSeconds%60);
		    		}
		    		
		    		paceString += " ";
		    		
					// The difference is taken against the first target pace only; a slower run
					// (more seconds per km) gets a "+". For example, 330 against 300 s/km gives
					// "+30s" in km, or "+48s" in miles.
					if (cellData.day.paces != null) {
						int targetPaceInSecondsPerKm = cellData.day.paces.get(0).intValue();
						
						String plusSign = "";
						if (cellData.day.run.paceInSecondsPerKm > targetPaceInSecondsPerKm) {
							plusSign = "+";
						}
						
						paceString += plusSign + getPaceStringInSecond((int)(cellData.day.run.paceInSecondsPerKm - targetPaceInSecondsPerKm));
					}
				}
				
			}
			
			// Rest rows show a single 20dip line. Logged runs use a 15dip title and a black second
			// line; planned runs use a 20dip title and a grey second line.
			if (isRest) {
				((TextView)res.findViewById(R.id.plan_content_line_1)).setText(titleString);
				
				((TextView)res.findViewById(R.id.plan_content_line_1)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				((TextView)res.findViewById(R.id.plan_content_line_2)).setVisibility(View.GONE);
			} else {
				if (isLoggedRun) {
					((TextView)res.findViewById(R.id.plan_content_line_1)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
					((TextView)res.findViewById(R.id.plan_content_line_2)).setTextColor(Color.parseColor("#000000"));					
				} else {
					((TextView)res.findViewById(R.id.plan_content_line_1)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
					((TextView)res.findViewById(R.id.plan_content_line_2)).setTextColor(Color.parseColor("#B5B5B5"));
				}
				
				((TextView)res.findViewById(R.id.plan_content_line_1)).setText(titleString);
				((TextView)res.findViewById(R.id.plan_content_line_2)).setVisibility(View.VISIBLE);
				((TextView)res.findViewById(R.id.plan_content_line_2)).setText(paceString);
			}
			
			// An empty title hides the first line instead of leaving a blank row.
			if (titleString == null || "".equals(titleString)) {
				((TextView)res.findViewById(R.id.plan_content_line_1)).setVisibility(View.GONE);
			} else {
				((TextView)res.findViewById(R.id.plan_content_line_1)).setVisibility(View.VISIBLE);
			}
			
			// restReason
			if (cellData.day.run != null && cellData.day.run.isRest) {
				((TextView)res.findViewById(R.id.plan_content_line_3)).setVisibility(View.VISIBLE);
				((TextView)res.findViewById(R.id.plan_content_line_3)).setText(cellData.day.run.restReason);
				((TextView)res.findViewById(R.id.plan_content_line_3)).setTextColor(Color.parseColor("#F1322E"));
				
				// The stored reason key is shown through restReasonDictionary when that exists,
				// otherwise as it is; this replaces the text set just above.
				String desc = "";
				if (sharedWorker.restReasonDictionary != null) {
					desc = sharedWorker.restReasonDictionary.get(cellData.day.run.restReason);
				} else {
					desc = cellData.day.run.restReason;
				}
				((TextView)res.findViewById(R.id.plan_content_line_3)).setText(desc);
				
			} else {
				((TextView)res.findViewById(R.id.plan_content_line_3)).setVisibility(View.GONE);
			}
			
		}
		
		/**
		 * Zero gives "--:--". Otherwise, miles scale the value by 1.609344 and round (30 gives
		 * 48). Splitting into minutes and seconds and then recombining returns the same number, so
		 * the output is a total in seconds followed by "s".
		 */
		private String getPaceStringInSecond(int paceInSeconds) {
			String paceString = null;
			
			if (paceInSeconds == 0) {
				paceString = "--:--";
			} else {
				if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {
					int paceInSecondsPerMile = (int)(((double)paceInSeconds * 1.609344) + 0.5);
					int paceMin = paceInSecondsPerMile/60;
					int paceSec = paceInSecondsPerMile % 60;
					paceString = String.format("%ds", paceMin*60 + paceSec);
				} else {
					int paceMin = paceInSeconds/60;
					int paceSec = paceInSeconds % 60;
					paceString = String.format("%ds", paceMin*60 + paceSec);
				}
			}
			return paceString;
		}

		/**
		 * Fills the pinned header for the section holding the position, as bindSectionHeader does
		 * for in-row headers. After a toggle it updates the description line directly and
		 * reattaches the header as the only child of pinned_header.
		 */
		@Override
		public void configurePinnedHeader(final View header, int position, int alpha) {
			int section = getSectionForPosition(position);
			
			// A position past the last section yields -1, and the pinned header is then left
			// unchanged.
			if (section >= 0) {
		    	final PlanHeaderData headerData = getSections()[getSectionForPosition(position)];
		    	((LinearLayout)header.findViewById(R.id.header_container)).setBackgroundColor(headerData.phaseColor);
		    	((TextView)header.findViewById(R.id.header_line)).setText(headerData.titleString);
		    	((TextView)header.findViewById(R.id.header_subline)).setText(headerData.termString + " " + headerData.numOfRunString);
		    	
		    	((TextView)header.findViewById(R.id.header_descriptionline)).setText(headerData.phaseDescription);
		    	
		    	if (selectedPhaseNumber == headerData.phaseNumber) {
		    		((TextView)header.findViewById(R.id.header_descriptionline)).setVisibility(View.VISIBLE);				
		    	} else {
		    		((TextView)header.findViewById(R.id.header_descriptionline)).setVisibility(View.GONE);
		    	}
		    	
		    	((ImageView)header.findViewById(R.id.header_show_description)).setOnClickListener(new View.OnClickListener() {						
		    		@Override
		    		public void onClick(View v) {
		    			if (selectedPhaseNumber == headerData.phaseNumber) {
		    				selectedPhaseNumber = -1;
		    				((ImageView)header.findViewById(R.id.header_show_description)).setSelected(false);
		    			} else {
		    				selectedPhaseNumber = headerData.phaseNumber;
		    				((ImageView)header.findViewById(R.id.header_show_description)).setSelected(true);
		    			}
		    			notifyDataSetChanged();
		    			
		    			if (selectedPhaseNumber == headerData.phaseNumber) {
		    				((TextView)header.findViewById(R.id.header_descriptionline)).setVisibility(View.VISIBLE);				
		    			} else {
		    				((TextView)header.findViewById(R.id.header_descriptionline)).setVisibility(View.GONE);
		    			}
		    			
						((FrameLayout)FragmentPlan.this.getView().findViewById(R.id.pinned_header)).removeAllViews();
						((FrameLayout)FragmentPlan.this.getView().findViewById(R.id.pinned_header)).addView(header);
		    		}
		    	});
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			
			// The month label follows the row just below the first visible one; positions past the
			// end give null and leave the label as it was.
			PlanCellData cellData = getItem(firstVisibleItem + 1);
			if (cellData != null && cellData.day != null && cellData.day.date != null) {
				
				if (FragmentPlan.this != null && FragmentPlan.this.getView() != null) {
					
					TextView pinnedMonthView = (TextView)FragmentPlan.this.getView().findViewById(R.id.pinned_month);
					if (pinnedMonthView != null) {
						pinnedMonthView.setText(DateUtility.stringFromDate(cellData.day.date, "MMMM yyyy").toUpperCase());
					}
				} 	
			}
		}
	}
	
	/**
	 * Display values for one section header, built fresh by each getSections call.
	 */
	private class PlanHeaderData {

		public String distanceString;
		public int phaseNumber;
		public String numOfRunString;
		public String titleString;
		public String termString;
		public int phaseColor;
		public String phaseDescription;

	}
	
	/**
	 * Everything one row needs, built fresh by getItem for every request.
	 */
	private class PlanCellData {
		
		public MADay day;
		public boolean isExpanded;
		public MAPlan plan;
		public boolean isPreview;
		public boolean showMonthHeader;
	}

}
