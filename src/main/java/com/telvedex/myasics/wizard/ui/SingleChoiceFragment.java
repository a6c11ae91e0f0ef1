/*
 * Shows a wizard page's fixed options as a single-choice list, keeps the chosen option's text in
 * the page's data Bundle under the key "_", and pre-checks that option when the view is built. For
 * two pages, recognised by comparing the page title case-insensitively against string resources, a
 * click also writes plan-preview values to the app's private SharedPreferences. The
 * current-ability question writes an experience-level pair, and the distance question writes a
 * course code and link pair. Every click ends with a call to the page's notifyDataChanged. The
 * host activity must implement PageFragmentCallbacks, which supplies the page by key.
 */
package com.telvedex.myasics.wizard.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.telvedex.data.objects.PlanCourse;
import com.telvedex.data.objects.PlanCourseMinimumEventDates;
import com.telvedex.myasics.R;
import com.telvedex.myasics.wizard.model.Page;
import com.telvedex.myasics.wizard.model.SingleFixedChoicePage;

import java.util.ArrayList;
import java.util.List;

public class SingleChoiceFragment extends SherlockListFragment {

	public static final String	LOG_TAG	= SingleChoiceFragment.class.getSimpleName();

	/**
	 * Key under which create() stores the page key in the fragment arguments.
	 */
	private static final String	ARG_KEY	= "SingleChoiceFragment";

	private PageFragmentCallbacks	mCallbacks;
	private String					mKey;
	private Page					mPage;
	private List<String>			mChoices;

	/**
	 * The host activity, kept for SharedPreferences access and for the string lookups in
	 * onListItemClick.
	 */
	private Context					mContext;

	private SharedPreferences		mPrefs;
	/**
	 * A fresh editor is taken from mPrefs on each click that matches one of the two recognised
	 * pages.
	 */
	private SharedPreferences.Editor	mPrefsEditor;

	public static SingleChoiceFragment create(String key) {
		Bundle args = new Bundle();
		args.putString(ARG_KEY, key);

		SingleChoiceFragment fragment = new SingleChoiceFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The activity is available here because onAttach runs before onCreate.
		mContext = getSherlockActivity();

		// All preview values go to this one private preferences file.
		mPrefs = mContext.getSharedPreferences("com.telvedex.myasics", Activity.MODE_PRIVATE);

		Bundle args = getArguments();
		mKey = args.getString(ARG_KEY);
		// The cast requires the page for this key to be a SingleFixedChoicePage.
		mPage = mCallbacks.onGetPage(mKey);
		SingleFixedChoicePage fixedChoicePage = (SingleFixedChoicePage) mPage;

		// Options are copied in order, so list position i always holds getOptionAt(i), and
		// onListItemClick relies on this.
		mChoices = new ArrayList<String>();
		for (int i = 0; i < fixedChoicePage.getOptionCount(); i++) {
			mChoices.add(fixedChoicePage.getOptionAt(i));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_page, container, false);
		((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());

		final ListView listView = (ListView) rootView.findViewById(android.R.id.list);
		// Each row shows its option string in android.R.id.text1 of the single-choice row layout.
		setListAdapter(new ArrayAdapter<String>(
				getSherlockActivity(),
				R.layout.simple_list_item_single_choice,
				android.R.id.text1,
				mChoices));
		listView.setDivider(null);
		listView.setSelector(R.drawable.background_item_list_selector);
		// Single-choice mode lets setItemChecked show exactly one checked row.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setCacheColorHint(R.color.transparent);

		// Pre-select currently selected item.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				// If nothing is stored yet, selection is null, equals returns false for every
				// option, and no row is checked; otherwise the first case-sensitive match is
				// checked.
				String selection = mPage.getData().getString("_");
				for (int i = 0; i < mChoices.size(); i++) {
					if (mChoices.get(i).equals(selection)) {
						listView.setItemChecked(i, true);
						break;
					}
				}
			}
		});

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof PageFragmentCallbacks)) {
			throw new ClassCastException("Activity must implement PageFragmentCallbacks");
		}

		mCallbacks = (PageFragmentCallbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The stored value is the displayed text of the clicked row, the same string that the
		// pre-selection in onCreateView looks for.
		mPage.getData().putString("_", getListAdapter().getItem(position).toString());

		// Store the plan preview preferences that match the chosen answer

		if (mPage.getTitle().equalsIgnoreCase(mContext.getString(R.string.txt_wizardPager_whatCanYouCurrentlyRun))) {

			// Options are matched by their displayed text against string resources, ignoring case.
			// A choice that matches none of them still commits an editor that holds no changes.
			String result = getListAdapter().getItem(position).toString();

			mPrefsEditor = mPrefs.edit();

			if (result.equalsIgnoreCase(mContext
					.getString(R.string.txt_wizardPager_whatCanYouCurrentlyRun_option_marathon))) {

				// The four distance answers (marathon, half marathon, 10 km, 5 km) all store the
				// EXPERIENCED level and differ only in the plan-creation code.
				mPrefsEditor
						.putString(
								"PREFS_PREVIEW_PLAN_EXPERIENCE_LEVEL_FOR_MINIMUM_START_DATE",
								PlanCourseMinimumEventDates.RUNNER_SKILL_LEVEL.EXPERIENCED
										.toString());

				mPrefsEditor.putString("PREFS_PREVIEW_PLAN_EXPERIENCE_LEVEL_FOR_PLAN_CREATION", "perf_full");

			} else if (result.equalsIgnoreCase(mContext
					.getString(R.string.txt_wizardPager_whatCanYouCurrentlyRun_option_halfMarathon))) {

				mPrefsEditor
						.putString(
								"PREFS_PREVIEW_PLAN_EXPERIENCE_LEVEL_FOR_MINIMUM_START_DATE",
								PlanCourseMinimumEventDates.RUNNER_SKILL_LEVEL.EXPERIENCED
										.toString());

				mPrefsEditor.putString("PREFS_PREVIEW_PLAN_EXPERIENCE_LEVEL_FOR_PLAN_CREATION", "perf_half");

			} else if (result.equalsIgnoreCase(mContext
					.getString(R.string.txt_wizardPager_whatCanYouCurrentlyRun_option_10km))) {

				mPrefsEditor
						.putString(
								"PREFS_PREVIEW_PLAN_EXPERIENCE_LEVEL_FOR_MINIMUM_START_DATE",
								PlanCourseMinimumEventDates.RUNNER_SKILL_LEVEL.EXPERIENCED
										.toString());

				mPrefsEditor.putString("PREFS_PREVIEW_PLAN_EXPERIENCE_LEVEL_FOR_PLAN_CREATION", "perf_10k");

			} else if (result.equalsIgnoreCase(mContext
					.getString(R.string.txt_wizardPager_whatCanYouCurrentlyRun_option_5km))) {

				mPrefsEditor
						.putString(
								"PREFS_PREVIEW_PLAN_EXPERIENCE_LEVEL_FOR_MINIMUM_START_DATE",
								PlanCourseMinimumEventDates.RUNNER_SKILL_LEVEL.EXPERIENCED
										.toString());

				mPrefsEditor.putString("PREFS_PREVIEW_PLAN_EXPERIENCE_LEVEL_FOR_PLAN_CREATION", "perf_5000m");

			} else if (result.equalsIgnoreCase(mContext
					.getString(R.string.txt_wizardPager_whatCanYouCurrentlyRun_option_lessThan20Minutes))) {

				// Each of the three time-based answers stores its own skill level and a different
				// beginner plan-creation code, from beginner_1 for under 20 minutes to beginner_3
				// for 30 to 60 minutes.
				mPrefsEditor
						.putString(
								"PREFS_PREVIEW_PLAN_EXPERIENCE_LEVEL_FOR_MINIMUM_START_DATE",
								PlanCourseMinimumEventDates.RUNNER_SKILL_LEVEL.LESS_THAN_20_MINS
										.toString());

				mPrefsEditor.putString("PREFS_PREVIEW_PLAN_EXPERIENCE_LEVEL_FOR_PLAN_CREATION", "beginner_1");

			} else if (result.equalsIgnoreCase(mContext
					.getString(R.string.txt_wizardPager_whatCanYouCurrentlyRun_option_20To30Minutes))) {

				mPrefsEditor
						.putString(
								"PREFS_PREVIEW_PLAN_EXPERIENCE_LEVEL_FOR_MINIMUM_START_DATE",
								PlanCourseMinimumEventDates.RUNNER_SKILL_LEVEL.BETWEEN_20_AND_30_MINS
										.toString());

				mPrefsEditor.putString("PREFS_PREVIEW_PLAN_EXPERIENCE_LEVEL_FOR_PLAN_CREATION", "beginner_2");

			} else if (result.equalsIgnoreCase(mContext
					.getString(R.string.txt_wizardPager_whatCanYouCurrentlyRun_option_30To60Minutes))) {

				mPrefsEditor
						.putString(
								"PREFS_PREVIEW_PLAN_EXPERIENCE_LEVEL_FOR_MINIMUM_START_DATE",
								PlanCourseMinimumEventDates.RUNNER_SKILL_LEVEL.BETWEEN_30_AND_60_MINS
										.toString());

				mPrefsEditor.putString("PREFS_PREVIEW_PLAN_EXPERIENCE_LEVEL_FOR_PLAN_CREATION", "beginner_3");
			}

			// commit() writes synchronously, so the preferences are saved before the page is
			// notified below.
			mPrefsEditor.commit();

		} else if (mPage.getTitle().equalsIgnoreCase(
				mContext.getString(R.string.txt_wizardPager_whichDistanceDoYouWantToTrainFor))) {

			// Each distance option writes a course code and a course link, both from PlanCourse
			// enum constants of the same name, converted with toString().
			String result = getListAdapter().getItem(position).toString();

			mPrefsEditor = mPrefs.edit();

			if (result.equalsIgnoreCase(mContext
					.getString(R.string.txt_wizardPager_whichDistanceDoYouWantToTrainFor_option_marathon))) {

				mPrefsEditor.putString("PREFS_PREVIEW_PLAN_COURSE_CODE",
						PlanCourse.COURSE_CODES.FULL_MARATHON.toString());

				mPrefsEditor.putString("PREFS_PREVIEW_PLAN_COURSE_LINK",
						PlanCourse.COURSE_LINKS.FULL_MARATHON.toString());

			} else if (result.equalsIgnoreCase(mContext
					.getString(R.string.txt_wizardPager_whichDistanceDoYouWantToTrainFor_option_halfMarathon))) {

				mPrefsEditor.putString("PREFS_PREVIEW_PLAN_COURSE_CODE",
						PlanCourse.COURSE_CODES.HALF_MARATHON.toString());

				mPrefsEditor.putString("PREFS_PREVIEW_PLAN_COURSE_LINK",
						PlanCourse.COURSE_LINKS.HALF_MARATHON.toString());

			} else if (result.equalsIgnoreCase(mContext
					.getString(R.string.txt_wizardPager_whichDistanceDoYouWantToTrainFor_option_10Km))) {

				mPrefsEditor.putString("PREFS_PREVIEW_PLAN_COURSE_CODE",
						PlanCourse.COURSE_CODES._10KM.toString());

				mPrefsEditor.putString("PREFS_PREVIEW_PLAN_COURSE_LINK",
						PlanCourse.COURSE_LINKS._10KM.toString());

			} else if (result.equalsIgnoreCase(mContext
					.getString(R.string.txt_wizardPager_whichDistanceDoYouWantToTrainFor_option_5Km))) {

				mPrefsEditor.putString("PREFS_PREVIEW_PLAN_COURSE_CODE",
						PlanCourse.COURSE_CODES._5KM.toString());

				mPrefsEditor.putString("PREFS_PREVIEW_PLAN_COURSE_LINK",
						PlanCourse.COURSE_LINKS._5KM.toString());

			} else if (result.equalsIgnoreCase(mContext
					.getString(R.string.txt_wizardPager_whichDistanceDoYouWantToTrainFor_option_10Miles))) {

				mPrefsEditor.putString("PREFS_PREVIEW_PLAN_COURSE_CODE",
						PlanCourse.COURSE_CODES._10MI.toString());

				mPrefsEditor.putString("PREFS_PREVIEW_PLAN_COURSE_LINK",
						PlanCourse.COURSE_LINKS._10MI.toString());

			} else if (result.equalsIgnoreCase(mContext
					.getString(R.string.txt_wizardPager_whichDistanceDoYouWantToTrainFor_option_5Miles))) {

				mPrefsEditor.putString("PREFS_PREVIEW_PLAN_COURSE_CODE",
						PlanCourse.COURSE_CODES._5MI.toString());

				mPrefsEditor.putString("PREFS_PREVIEW_PLAN_COURSE_LINK",
						PlanCourse.COURSE_LINKS._5MI.toString());

			}

			// Only the distance page's two keys are written by this commit; the experience-level
			// keys from the other page stay as they were.
			mPrefsEditor.commit();

		}

		// Runs for every click, whether or not the page title matched either recognised question.
		mPage.notifyDataChanged();
	}
}
