/*
 * A wizard page fragment with three number pickers for the hours, minutes and seconds of a
 * duration. Each change goes into the page's data bundle under its own key, and the page is then
 * notified. onAttach must run before onCreate because the page is found through the activity
 * callbacks, and onResume attaches listeners and restores stored values. A handler delays the
 * notification for an all-zero duration and merges repeated ones.
 */
package com.telvedex.myasics.wizard.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvavik.utils.ApplicoLogger;
import com.telvedex.myasics.R;
import com.telvedex.myasics.fragment.BaseFragment;
import com.telvedex.myasics.wizard.model.CurrentEventDurationPickerPage;

import org.holoeverywhere.widget.NumberPickerWhite;

public class CurrentEventDurationPickerFragment extends BaseFragment implements NumberPickerWhite.OnValueChangeListener {

  public static final String LOG_TAG = CurrentEventDurationPickerFragment.class.getSimpleName();
  /**
   * The argument key is the class's simple name, used by both create() and onCreate().
   */
  private static final String ARG_KEY = LOG_TAG;

  private static final int MESSAGE_NOTIFY_ZERO_CASE = 1;
  /**
   * Delay in milliseconds for the all-zero notification.
   */
  private static final int MESSAGE_DELAY_LENGTH = 50;

  private PageFragmentCallbacks mCallbacks;
  private String mKey;
  private CurrentEventDurationPickerPage mPage;
  /**
   * The bundle returned by the page; every picker change is written into it.
   */
  private Bundle mData;

  private NumberPickerWhite mHourPicker;
  private NumberPickerWhite mMinutePicker;
  private NumberPickerWhite mSecondPicker;

  private NotifyDataChangedHandler mNotifyDataChangedHandler;
  /**
   * The most recently queued zero-case message.
   */
  private Message mMessage;

  /**
   * The page key is passed in the arguments bundle so onCreate can look the page up again.
   */
  public static CurrentEventDurationPickerFragment create(String key) {
    Bundle args = new Bundle();
    args.putString(ARG_KEY, key);

    CurrentEventDurationPickerFragment fragment = new CurrentEventDurationPickerFragment();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Fragments need a public no-argument constructor so the framework can re-create them.
   */
  public CurrentEventDurationPickerFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    mKey = args.getString(ARG_KEY);
    // mCallbacks is set in onAttach, which the framework calls before onCreate.
    mPage = (CurrentEventDurationPickerPage) mCallbacks.onGetPage(mKey);

    if (mPage.getData() != null) {
      mData = mPage.getData();
    }

    mNotifyDataChangedHandler = new NotifyDataChangedHandler();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater
        .inflate(R.layout.fragment_page_durationpicker, container, false /* attachToRoot */);

    ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());

    mHourPicker = (NumberPickerWhite) rootView.findViewById(R.id.time_picker_hour);
    mMinutePicker = (NumberPickerWhite) rootView.findViewById(R.id.time_picker_minute);
    mSecondPicker = (NumberPickerWhite) rootView.findViewById(R.id.time_picker_second);

    // Upper bounds: 10 hours, and 59 each for minutes and seconds.
    mHourPicker.setMaxValue(10);
    mMinutePicker.setMaxValue(59);
    mSecondPicker.setMaxValue(59);

    return rootView;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // The hosting activity must implement PageFragmentCallbacks, otherwise attaching fails with
    // ClassCastException.
    if (!(activity instanceof PageFragmentCallbacks)) {
      throw new ClassCastException("Activity must implement PageFragmentCallbacks");
    }

    mCallbacks = (PageFragmentCallbacks) activity;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cleared so the fragment keeps no reference to the detached activity.
    mCallbacks = null;
  }

  @Override
  public void onPause() {
    super.onPause();

    // Listeners are removed while paused so no picker change is written to the bundle then.
    mHourPicker.setOnValueChangedListener(null);
    mMinutePicker.setOnValueChangedListener(null);
    mSecondPicker.setOnValueChangedListener(null);
  }

  @Override
  public void onResume() {
    super.onResume();

    mHourPicker.setOnValueChangedListener(this);
    mMinutePicker.setOnValueChangedListener(this);
    mSecondPicker.setOnValueChangedListener(this);

    // Only keys already in the bundle are restored, and a missing key leaves that picker at its
    // current value.
    if (mData.containsKey("DURATION_DATA_KEY_HOUR")) {
      mHourPicker.setValue(mData.getInt("DURATION_DATA_KEY_HOUR"));
    }

    if (mData.containsKey("DURATION_DATA_KEY_MINUTE")) {
      mMinutePicker.setValue(mData.getInt("DURATION_DATA_KEY_MINUTE"));
    }

    if (mData.containsKey("DURATION_DATA_KEY_SECOND")) {
      mSecondPicker.setValue(mData.getInt("DURATION_DATA_KEY_SECOND"));
    }
  }

  @Override
  public void onValueChange(NumberPickerWhite picker, int oldVal, int newVal) {
    // The picker is identified by view id, and each case writes the new value under its key before
    // notifying.
    switch (picker.getId()) {
      case R.id.time_picker_hour:
        mData.putInt("DURATION_DATA_KEY_HOUR", newVal);
        notifyDataChangedCarefully();
        break;

      case R.id.time_picker_minute:
        mData.putInt("DURATION_DATA_KEY_MINUTE", newVal);
        notifyDataChangedCarefully();
        break;

      case R.id.time_picker_second:
        mData.putInt("DURATION_DATA_KEY_SECOND", newVal);
        notifyDataChangedCarefully();
        break;

      default:
        ApplicoLogger.e(LOG_TAG, "onValueChange(): DEFAULT CASE");
        break;
    }
  }

  /**
   * Reads all three pickers, not just the changed one. For example, with hours and seconds at 0
   * and minutes moved to 0, a message is queued for 50 ms, and another all-zero change within that
   * time replaces it, so the page hears once.
   */
  public void notifyDataChangedCarefully() {
    // An all-zero duration is reported with a short delay, replacing any pending report
    if (mHourPicker.getValue() == 0 && mMinutePicker.getValue() == 0 && mSecondPicker.getValue() == 0) {
      // Drops a pending zero-case message so repeated all-zero changes give a single delayed
      // notification.
      mNotifyDataChangedHandler.removeMessages(MESSAGE_NOTIFY_ZERO_CASE);

      mMessage = new Message();
      mMessage.what = MESSAGE_NOTIFY_ZERO_CASE;
      mNotifyDataChangedHandler.sendMessageDelayed(mMessage, MESSAGE_DELAY_LENGTH);
    } else {
      mPage.notifyDataChanged();
    }
  }

  /**
   * Created in onCreate with the no-argument Handler constructor, so it is bound to that thread's
   * looper and runs handleMessage there.
   */
  private class NotifyDataChangedHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);

      switch (msg.what) {
        case MESSAGE_NOTIFY_ZERO_CASE:
          mPage.notifyDataChanged();
          break;

        default:
          break;
      }
    }
  }
}
