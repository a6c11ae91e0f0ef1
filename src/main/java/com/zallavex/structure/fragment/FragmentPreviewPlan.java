/*
 * Shows a read-only preview of sharedWorker.previewPlan. configureSummarizeView writes the four
 * summary texts, and refreshPreviewPlan copies the plan's days into the list that
 * PreviewDaysAdapter renders. Both run when the view is created and again on every resume, and
 * both are public so the host can call them after it replaces the preview plan. Each row gets its
 * title and pace from the day's menu code, phase code and paces, through SharedWorker's formatters
 * and the plan's menu and phase maps. The fragment only reads previewPlan and never changes it.
 */
package com.zallavex.structure.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.library.DateUtility;
import com.zallavex.structure.model.MADay;
import com.zallavex.structure.model.MAMenu;
import com.zallavex.structure.model.MAPhase;
import com.zallavex.structure.model.MAPlan;
import com.zallavex.structure.model.SharedWorker;

import java.util.ArrayList;

/**
 * Content of ActivityPreviewPlan: the plan that getPlanPreview computed (sharedWorker.previewPlan)
 * before it is saved. The summary on top shows the race, the predicted finish time, the race date
 * and the plan's length in weeks; the list below shows every planned day with its run and target
 * pace, and the name of the phase where a new phase starts. Saving and editing are
 * ActivityPreviewPlan's buttons.
 */
public class FragmentPreviewPlan extends Fragment {

	private static final String TAG = "FragmentPreviewPlan";

	private SharedWorker sharedWorker;
	private View fragmentView;
	/**
	 * The adapter reads the days field on every call, so refreshPreviewPlan can replace the list
	 * and then only has to notify.
	 */
	private PreviewDaysAdapter adapter;

	/**
	 * The days shown, taken from the preview plan by refreshPreviewPlan.
	 */
	private ArrayList<MADay> days = new ArrayList<MADay>();

	public FragmentPreviewPlan() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_preview_plan, container, false);
		fragmentView = view;

		// Looked up once per fragment instance; the worker is the same object for the whole
		// process.
		if (sharedWorker == null) {
			sharedWorker = ((MAApplication) getActivity().getApplicationContext()).sharedWorker;
		}

		adapter = new PreviewDaysAdapter();
		((ListView) fragmentView.findViewById(R.id.preview_plan_days_list)).setAdapter(adapter);

		configureSummarizeView();
		// onResume runs both methods again right after this, so the first display fills the view
		// twice.
		refreshPreviewPlan();

		return view;
	}

	/**
	 * Back from ActivityEditPlan after an update, the preview plan is a new one: shown again here,
	 * since ActivityPreviewPlan refreshes this fragment only when it puts its saved plan back.
	 */
	@Override
	public void onResume() {
		super.onResume();
		configureSummarizeView();
		refreshPreviewPlan();
	}

	/**
	 * Fills the summary from the preview plan. The predicted time is shown as h:mm:ss, or m:ss
	 * under an hour; the length counts the weeks from the first planned day to the race day,
	 * a started week counting as a whole one.
	 */
	public void configureSummarizeView() {
		// previewPlan must be set before this runs, because it is read here without a null check.
		MAPlan plan = sharedWorker.previewPlan;

		((TextView) fragmentView.findViewById(R.id.preview_plan_course)).setText(raceStringFromCourseCode(plan.courseCode));

		int totSeconds = plan.predictedTimeInSeconds;
		// Example: 12345 s gives 3 hours with 2745 s left, then 45 minutes with 45 s left, shown
		// as 3:25:45. 1545 s has no hours and shows as 25:45.
		int hours = totSeconds / 3600; totSeconds = totSeconds % 3600;
		int minutes = totSeconds / 60; totSeconds = totSeconds % 60;
		String raceTimeString;
		if (hours == 0) {
			raceTimeString = String.format("%d:%02d", minutes, totSeconds);
		} else {
			raceTimeString = String.format("%d:%02d:%02d", hours, minutes, totSeconds);
		}
		((TextView) fragmentView.findViewById(R.id.preview_plan_goal)).setText(raceTimeString);

		((TextView) fragmentView.findViewById(R.id.preview_plan_race_date)).setText(SharedWorker.sharedMediumDateOnlyFormatter().format(plan.eventDate));

		int weeks = 0;
		// Without planned runs, weeks stays 0.
		if (plan.plannedRuns != null && plan.plannedRuns.size() > 0) {
			// The +1 counts both end days. Example: if daysBetween gives 69, planDays is 70 and
			// weeks is (70+6)/7 = 10; 71 days give 11 weeks.
			long planDays = DateUtility.daysBetween(plan.plannedRuns.get(0).date, plan.eventDate) + 1;
			weeks = (int) ((planDays + 6) / 7);
		}
		((TextView) fragmentView.findViewById(R.id.preview_plan_weeks)).setText(String.format(getResources().getString(R.string.preview_plan_xxx_weeks), weeks));
	}

	/**
	 * Reloads the day list from sharedWorker.previewPlan, for example after the plan was edited.
	 */
	public void refreshPreviewPlan() {
		// The old list is replaced rather than cleared; the adapter always reads the current
		// field.
		days = new ArrayList<MADay>();
		if (sharedWorker.previewPlan != null && sharedWorker.previewPlan.plannedRuns != null) {
			// With no preview plan or no days, the list simply shows empty.
			days.addAll(sharedWorker.previewPlan.plannedRuns);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * An unknown or null code gives an empty title instead of an error.
	 */
	private String raceStringFromCourseCode(String courseCode) {
		if ("full".equals(courseCode)) {
			return getResources().getString(R.string.Marathon);
		} else if ("half".equals(courseCode)) {
			return getResources().getString(R.string.Half_Marathon);
		} else if ("10km".equals(courseCode)) {
			return getResources().getString(R.string._10_kilometer);
		} else if ("5km".equals(courseCode)) {
			return getResources().getString(R.string._5_kilometer);
		} else if ("10mi".equals(courseCode)) {
			return getResources().getString(R.string._10_mile);
		} else if ("5mi".equals(courseCode)) {
			return getResources().getString(R.string._5_mile);
		}
		return "";
	}

	private class PreviewDaysAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return days.size();
		}

		@Override
		public Object getItem(int position) {
			return days.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, since the rows have no stable ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Recycled rows are reused, so every view below is set on each call, including making
			// it visible or gone.
			if (v == null) {
				v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_preview_plan_day, parent, false);
			}

			// Menus and phases live in the plan's maps, not in the day, so they are looked up by
			// the day's codes.
			MAPlan plan = sharedWorker.previewPlan;
			MADay day = days.get(position);

			// The phase name heads the first day of each phase.
			TextView phaseText = (TextView) v.findViewById(R.id.preview_plan_day_phase);
			MAPhase phase = null;
			// A day whose phase code is missing from plan.phases gets no heading.
			if (day.phaseCode != null && plan.phases != null) {
				phase = plan.phases.get(day.phaseCode);
			}
			// A heading goes on row 0 and on every row whose phase code differs from the row
			// before. Example: phases A, A, B put headings on rows 0 and 2. parsePlan sorts the
			// days by date, so neighbouring rows are consecutive plan days.
			boolean newPhase = (position == 0) || (day.phaseCode != null && !day.phaseCode.equals(days.get(position - 1).phaseCode));
			if (phase != null && newPhase) {
				phaseText.setVisibility(View.VISIBLE);
				phaseText.setText(phase.name);
			} else {
				phaseText.setVisibility(View.GONE);
			}

			((TextView) v.findViewById(R.id.preview_plan_day_week)).setText(DateUtility.stringFromDate(day.date, "EEE").toUpperCase());
			((TextView) v.findViewById(R.id.preview_plan_day_date)).setText(DateUtility.localizedStringFromDate(day.date));

			String titleString;
			String paceString = "";

			MAMenu menu = null;
			if (day.menuCode != null && plan.menus != null) {
				menu = plan.menus.get(day.menuCode);
			}

			// As on the plan screen: a day outside any phase, without a menu or with menu "R" is a
			// rest day, titled with its menu name or "Rest".
			if ("none".equals(day.phaseCode) || day.menuCode == null || day.menuCode.equals("R")) {
				// A rest day's title uses the menu's own name before the generic Rest text.
				if (menu != null) {
					titleString = menu.name;
				} else {
					titleString = getActivity().getResources().getString(R.string.Rest);
				}
			} else {
				// An F/C day splits its distance into the fast part and the rest. The final true
				// makes getDistanceString take the fast distance from previewPlan instead of the
				// user's plan.
				boolean isCombined = "F/C".equals(day.menuCode);
				String distanceString = sharedWorker.getDistanceString(day.distanceInMeters, isCombined, true);
				if (menu != null) {
					titleString = distanceString + " " + menu.shortName;
				} else {
					titleString = distanceString;
				}

				ArrayList<Integer> paces = day.paces;
				if (paces != null) {
					// One pace shows as a single value, two as a range, and four as two ranges,
					// fast part first. Any other count leaves the pace line empty.
					if (paces.size() == 1) {
						paceString = sharedWorker.getPaceString((double) paces.get(0), true, false);
					} else if (paces.size() == 2) {
						paceString = sharedWorker.getPaceStringFrom((double) paces.get(0), (double) paces.get(1), true, false);
					} else if (paces.size() == 4) {
						paceString = sharedWorker.getPaceStringFrom((double) paces.get(0), (double) paces.get(1),
								(double) paces.get(2), (double) paces.get(3), true, false);
					}
				}
			}

			((TextView) v.findViewById(R.id.preview_plan_day_title)).setText(titleString);
			TextView paceText = (TextView) v.findViewById(R.id.preview_plan_day_pace);
			paceText.setText(paceString);
			// Rest days, and days whose paces do not match one of those counts, hide the pace line
			// instead of showing a blank one.
			paceText.setVisibility(paceString.length() > 0 ? View.VISIBLE : View.GONE);

			return v;
		}
	}
}
