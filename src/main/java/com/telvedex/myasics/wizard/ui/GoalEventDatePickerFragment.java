/*
 * When it becomes visible, the fragment starts a course-service request and marks the loading
 * state in the page data. The result, delivered through a result receiver, either sets the
 * picker's allowed range and starting date or shows failure text. Date changes and the
 * unknown-date checkbox write into the page's bundle and notify the page. The flags
 * isVisibleToUser and isWebServiceRunning are shared by setUserVisibleHint, onResume and
 * onReceiveResult to avoid duplicate requests and to send again after a pause.
 */
package com.telvedex.myasics.wizard.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvavik.utils.ApplicoLogger;
import com.telvedex.myasics.R;
import com.telvedex.myasics.fragment.BaseFragment;
import com.telvedex.myasics.service.AsicsService;
import com.telvedex.myasics.utils.DefaultResultReceiver;
import com.telvedex.myasics.view.StyleableCheckBoxView;
import com.telvedex.myasics.view.StyleableTextView;
import com.telvedex.myasics.wizard.model.GoalEventDatePickerPage;

import java.util.Calendar;

import org.holoeverywhere.widget.DatePickerWhite;

/**
 * {@link GoalEventDatePickerFragment}
 * 
 * Wizard page for picking the goal event date. The earliest allowed date is
 * requested from the course service; the user may also mark the date as
 * unknown.
 */
public class GoalEventDatePickerFragment extends BaseFragment implements DatePickerWhite.OnDateChangedListener,
    CompoundButton.OnCheckedChangeListener, DefaultResultReceiver.Callbacks {
  public static final String LOG_TAG = GoalEventDatePickerFragment.class.getSimpleName();
  /**
   * The argument key is the class's simple name.
   */
  private static final String ARG_KEY = LOG_TAG;

  private Context mContext;

  private StyleableTextView mStatusText;
  private ProgressBar mProgressBar;
  private DatePickerWhite mDatePicker;
  private StyleableCheckBoxView mUnknownDateCheckbox;

  /**
   * Mirrors setUserVisibleHint, and results update the UI only while it is true.
   */
  private boolean isVisibleToUser;
  /**
   * True from startWebService until a result with code 8 arrives. It blocks repeat requests in
   * setUserVisibleHint and makes onResume resend.
   */
  private boolean isWebServiceRunning = false;

  /**
   * Starting date for the picker, with a zero-based month as in Calendar.
   */
  private int mDayOfMonth;
  private int mMonth;
  private int mYear;
  private String statusTextCalculationComplete;
  private String statusTextCalculationFailed;
  private String statusTextCalculationInProgress;

  /**
   * mMinimumCalendar holds the service's minimum date, and mPreviouslySetCalendar holds the date
   * stored in the bundle.
   */
  private Calendar mMinimumCalendar;
  private Calendar mPreviouslySetCalendar;

  private PageFragmentCallbacks mCallbacks;
  private String mKey;
  private Bundle mData;
  private GoalEventDatePickerPage mPage;

  private DefaultResultReceiver mResultReceiver;
  private SharedPreferences mPrefs;

  public static GoalEventDatePickerFragment create(String key) {
    Bundle args = new Bundle();
    args.putString(ARG_KEY, key);

    GoalEventDatePickerFragment fragment = new GoalEventDatePickerFragment();
    fragment.setArguments(args);
    return fragment;
  }

  public GoalEventDatePickerFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    mKey = args.getString(ARG_KEY);
    // mCallbacks is set in onAttach, which runs before onCreate.
    mPage = (GoalEventDatePickerPage) mCallbacks.onGetPage(mKey);

    if (mPage.getData() != null) {
      mData = mPage.getData();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_page_datepicker, container, false /* attachToRoot */);

    ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());

    mStatusText = (StyleableTextView) rootView.findViewById(R.id.txt_datePickerPageFragment_status);
    mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_datePickerPageFragment_loading);
    mDatePicker = (DatePickerWhite) rootView.findViewById(R.id.datepicker_datePickerPageFragment_runDate);
    mUnknownDateCheckbox = (StyleableCheckBoxView) rootView.findViewById(R.id.chkbox_datePickerPageFragment_unknownDate);

    return rootView;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // The application context is kept for strings, preferences and starting the service, so none
    // of them holds the activity.
    mContext = activity.getApplicationContext();
    statusTextCalculationComplete = mContext
        .getString(R.string.txt_wizardPager_goalEventDataPickerFragment_statusText_calculationComplete);
    statusTextCalculationInProgress = mContext
        .getString(R.string.txt_wizardPager_goalEventDataPickerFragment_statusText_calculationInProgress);
    statusTextCalculationFailed = mContext
        .getString(R.string.txt_wizardPager_goalEventDataPickerFragment_statusText_calculationFailed);
    // Mode 0 is Context.MODE_PRIVATE.
    mPrefs = mContext.getSharedPreferences("com.telvedex.myasics", 0);

    if (!(activity instanceof PageFragmentCallbacks)) {
      throw new ClassCastException("Activity must implement PageFragmentCallbacks");
    }

    mCallbacks = (PageFragmentCallbacks) activity;

    // The receiver is built with a Handler on the activity's main looper.
    mResultReceiver = new DefaultResultReceiver(new Handler(activity.getMainLooper()));
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mCallbacks = null;
  }

  @Override
  public void onPause() {
    super.onPause();

    mDatePicker.setOnDateChangedListener(null);
    mUnknownDateCheckbox.setOnCheckedChangeListener(null);

    // The receiver's target is cleared with the listeners and set again in onResume.
    mResultReceiver.setReceiver(null);
  }

  @Override
  public void onResume() {
    super.onResume();

    mResultReceiver.setReceiver(this);
    mDatePicker.setOnDateChangedListener(this);
    mUnknownDateCheckbox.setOnCheckedChangeListener(this);

    // Defaults to unchecked. The listener is already attached, so if this changes the box's state,
    // onCheckedChanged runs, writes the same value back and notifies the page.
    mUnknownDateCheckbox.setChecked(mData.getBoolean("GOAL_EVENT_DATE_DATA_KEY_IS_DATE_UNKNOWN",
        false));
    mDatePicker.setEnabled(!mUnknownDateCheckbox.isChecked());

    // With no request pending, the picker is shown and the spinner hidden.
    if (!isWebServiceRunning) {
      mDatePicker.setVisibility(View.VISIBLE);
      mProgressBar.setVisibility(View.INVISIBLE);
    } else {
      // A result that arrived while paused was not delivered, so the request is sent again.
      startWebService();
    }
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    this.isVisibleToUser = isVisibleToUser;

    // A request starts only when the fragment is visible, added (so mContext and mPrefs exist) and
    // not already waiting for a result.
    if (isVisibleToUser && isAdded() && !isWebServiceRunning) {
      startWebService();
    }
  }

  private void startWebService() {
    // Set first so a second visibility callback cannot start another request.
    isWebServiceRunning = true;

    final Intent intent = new Intent(mContext, AsicsService.class);

    intent.setAction("com.telvedex.myasics.ACTION_GET_COURSES");
    // Request code 8 is matched in onReceiveResult. Course code and runner skill come from shared
    // preferences and default to empty strings when absent.
    intent.putExtra("EXTRA_REQUEST_CODE", 8);
    intent.putExtra("EXTRA_RESULT_RECEIVER", mResultReceiver);
    intent.putExtra("EXTRA_PLAN_COURSE_CODE",
        mPrefs.getString("PREFS_PREVIEW_PLAN_COURSE_CODE", ""));
    intent
        .putExtra("EXTRA_PLAN_RUNNER_SKILL",
            mPrefs.getString("PREFS_PREVIEW_PLAN_EXPERIENCE_LEVEL_FOR_MINIMUM_START_DATE",
                ""));

    mContext.startService(intent);

    // The UI changes only when the fragment is visible and added.
    updateUiOnCalculationStart();
  }

  private void updateUiOnCalculationStart() {
    if (isVisibleToUser && isAdded()) {
      // The loading flag goes into the page's bundle so the page model can see it.
      mData.putBoolean("GOAL_EVENT_DATE_DATA_KEY_IS_DATE_LOADING", true);

      // The views may not exist yet if onCreateView has not run, hence each null check.
      if (mDatePicker != null) {
        mDatePicker.setVisibility(View.INVISIBLE);
      }

      if (mProgressBar != null) {
        mProgressBar.setVisibility(View.VISIBLE);
      }

      if (mStatusText != null) {
        mStatusText.setText(statusTextCalculationInProgress);
      }
    }
  }

  private void updateUiOnCalculationFail(String errorMessage) {
    if (isVisibleToUser) {
      // The loading flag is set to true here as during loading, and only the success path sets it
      // false.
      mData.putBoolean("GOAL_EVENT_DATE_DATA_KEY_IS_DATE_LOADING", true);

      if (mDatePicker != null) {
        mDatePicker.setVisibility(View.INVISIBLE);
      }

      if (mProgressBar != null) {
        mProgressBar.setVisibility(View.INVISIBLE);
      }

      if (mStatusText != null) {
        mStatusText.setText(statusTextCalculationFailed);
      }

      mPage.notifyDataChanged();
    }
  }

  /**
   * The picker's range runs from minimumEventDate (epoch milliseconds) to ten 365-day years later.
   * The starting date is the stored date if it is later than the minimum, otherwise the minimum
   * itself.
   */
  private void updateUiOnCalculationSuccess(long minimumEventDate) {
    if (isVisibleToUser) {
      mData.putBoolean("GOAL_EVENT_DATE_DATA_KEY_IS_DATE_LOADING", false);

      mDatePicker.setMinDate(minimumEventDate);
      // Latest selectable date: ten 365-day years after the minimum
      mDatePicker.setMaxDate(minimumEventDate + 315360000000L);

      mMinimumCalendar = Calendar.getInstance();
      mMinimumCalendar.setTimeInMillis(minimumEventDate);

      mYear = mMinimumCalendar.get(Calendar.YEAR);
      mMonth = mMinimumCalendar.get(Calendar.MONTH);
      mDayOfMonth = mMinimumCalendar.get(Calendar.DAY_OF_MONTH);

      // getInt returns 0 for a missing key, so day and year are tested against 0. The month is
      // tested with containsKey because 0 is a valid month, January.
      if (mData.getInt("GOAL_EVENT_DATE_DATA_KEY_DAY_OF_MONTH") != 0
          && mData.containsKey("GOAL_EVENT_DATE_DATA_KEY_MONTH")
          && mData.getInt("GOAL_EVENT_DATE_DATA_KEY_YEAR") != 0) {
        mPreviouslySetCalendar = Calendar.getInstance();
        // Calendar.set(year, month, day) keeps the current time of day, so the strict comparison
        // below also depends on the clock time, not only the day.
        mPreviouslySetCalendar.set(
            mData.getInt("GOAL_EVENT_DATE_DATA_KEY_YEAR"),
            mData.getInt("GOAL_EVENT_DATE_DATA_KEY_MONTH"),
            mData.getInt("GOAL_EVENT_DATE_DATA_KEY_DAY_OF_MONTH"));

        if (mPreviouslySetCalendar.getTimeInMillis() > mMinimumCalendar.getTimeInMillis()) {
          mYear = mPreviouslySetCalendar.get(Calendar.YEAR);
          mMonth = mPreviouslySetCalendar.get(Calendar.MONTH);
          mDayOfMonth = mPreviouslySetCalendar.get(Calendar.DAY_OF_MONTH);
        }
      }

      mDatePicker.updateDate(mYear, mMonth, mDayOfMonth);
      mStatusText.setText(statusTextCalculationComplete);
      mDatePicker.setVisibility(View.VISIBLE);
      mProgressBar.setVisibility(View.INVISIBLE);

      // Notifies only after the loading flag and picker are updated.
      mPage.notifyDataChanged();
    }
  }

  @Override
  public void onDateChanged(DatePickerWhite picker, int year, int monthOfYear, int dateOfMonth) {
    // The month is zero-based as the picker gives it.
    mData.putInt("GOAL_EVENT_DATE_DATA_KEY_MONTH", monthOfYear);
    mData.putInt("GOAL_EVENT_DATE_DATA_KEY_DAY_OF_MONTH", dateOfMonth);
    mData.putInt("GOAL_EVENT_DATE_DATA_KEY_YEAR", year);

    mPage.notifyDataChanged();
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    switch (buttonView.getId()) {
      case R.id.chkbox_datePickerPageFragment_unknownDate:
        // The flag is stored and the picker is disabled while the date is marked unknown.
        mData.putBoolean("GOAL_EVENT_DATE_DATA_KEY_IS_DATE_UNKNOWN", isChecked);
        mDatePicker.setEnabled(!isChecked);
        mPage.notifyDataChanged();
        break;

      default:
        ApplicoLogger.e(LOG_TAG, "onCheckedChanged(): DEFAULT CASE");
        break;
    }
  }

  @Override
  public void onReceiveResult(int resultCode, Bundle resultData) {
    switch (resultCode) {
      // Result of the get-courses request started in startWebService()
      case 8:
        // Cleared before branching, so every outcome allows a new request.
        isWebServiceRunning = false;
        // Only response 1 is success and carries the minimum date in milliseconds. Responses 2, 3
        // and any other value take the failure path.
        switch (resultData.getInt("EXTRA_ERROR_RESPONSE")) {
          case 1:
            if (isVisibleToUser) {
              updateUiOnCalculationSuccess(resultData.getLong("EXTRA_PLAN_COURSE_MINIMUM_EVENT_DATE"));
            }

            break;
          case 2:
            if (isVisibleToUser) {
              updateUiOnCalculationFail(resultData.getString("EXTRA_ERROR_MESSAGE"));
            }

            break;
          case 3:
            if (isVisibleToUser) {
              updateUiOnCalculationFail(resultData.getString("EXTRA_ERROR_MESSAGE"));
            }

            break;
          default:
            if (isVisibleToUser) {
              updateUiOnCalculationFail(resultData.getString("EXTRA_ERROR_MESSAGE"));
            }

            break;
        }
        break;
      default:
        break;
    }
  }
}
