/*
 * Lets the user set a goal event duration on three number pickers, for hours, minutes and seconds,
 * capped at 10 hours and 59 minutes and seconds, or mark the duration unknown with a checkbox that
 * disables the pickers. The host activity supplies the wizard page through PageFragmentCallbacks.
 * Every edit is written into that page's data Bundle under fixed string keys, and then the page is
 * told that its data changed. Listeners are attached only between onResume and onPause, and
 * onResume also restores the pickers and checkbox from the Bundle. A change that leaves all three
 * pickers at zero is reported after a short delay through a Handler rather than at once.
 */
package com.telvedex.myasics.wizard.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.obvavik.utils.ApplicoLogger;
import com.telvedex.myasics.R;
import com.telvedex.myasics.fragment.BaseFragment;
import com.telvedex.myasics.view.StyleableCheckBoxView;
import com.telvedex.myasics.wizard.model.GoalEventDurationPickerPage;

import org.holoeverywhere.widget.NumberPickerWhite;

public class GoalEventDurationPickerFragment extends BaseFragment implements
		NumberPickerWhite.OnValueChangeListener, CompoundButton.OnCheckedChangeListener {

	public static final String	LOG_TAG						= GoalEventDurationPickerFragment.class.getSimpleName();

	/**
	 * The argument key reuses the class's simple name, so it always equals LOG_TAG.
	 */
	private static final String	ARG_KEY						= LOG_TAG;

	private static final int	MAX_HOUR					= 10;

	private static final int	MAX_MINUTE					= 59;

	private static final int	MAX_SECOND					= 59;

	private PageFragmentCallbacks		mCallbacks;
	private String						mKey;
	private GoalEventDurationPickerPage	mPage;
	/**
	 * Assigned only when the page's getData() is non-null; every later restore and edit reads or
	 * writes through this Bundle.
	 */
	private Bundle						mData;

	private NumberPickerWhite			mHourPicker;
	private NumberPickerWhite			mMinutePicker;
	private NumberPickerWhite			mSecondPicker;

	/**
	 * Message what-code and delay in milliseconds for the deferred notification sent when all
	 * three pickers read zero.
	 */
	private final static int			MESSAGE_NOTIFY_ZERO_CASE	= 1;
	private final static int			MESSAGE_DELAY_LENGTH		= 50;

	private StyleableCheckBoxView		mUnknownDurationCheckbox;

	private Message						mMessage;

	private NotifyDataChangedHandler	mNotifyDataChangedHandler;

	public GoalEventDurationPickerFragment() {

	}

	public static GoalEventDurationPickerFragment create(String key) {
		Bundle args = new Bundle();
		args.putString(ARG_KEY, key);

		GoalEventDurationPickerFragment fragment = new GoalEventDurationPickerFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		mKey = args.getString(ARG_KEY);
		// mCallbacks is already set here because onAttach runs before onCreate in the fragment
		// lifecycle; the cast requires the page for this key to be a GoalEventDurationPickerPage.
		mPage = (GoalEventDurationPickerPage) mCallbacks.onGetPage(mKey);

		if (mPage.getData() != null) {
			mData = mPage.getData();
		}

		// A no-argument Handler binds to the Looper of the thread running onCreate, so the delayed
		// zero-case message is handled on that thread.
		mNotifyDataChangedHandler = new NotifyDataChangedHandler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_page_goaldurationpicker, container, false);
		((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());

		mHourPicker = (NumberPickerWhite) rootView.findViewById(R.id.time_picker_hour);
		mMinutePicker = (NumberPickerWhite) rootView.findViewById(R.id.time_picker_minute);
		mSecondPicker = (NumberPickerWhite) rootView.findViewById(R.id.time_picker_second);

		mUnknownDurationCheckbox = (StyleableCheckBoxView) rootView
				.findViewById(R.id.chkbox_goalDurationPickerPageFragment_unknownDuration);

		// Only upper bounds are set here; the pickers keep their own minimum values.
		mHourPicker.setMaxValue(MAX_HOUR);
		mMinutePicker.setMaxValue(MAX_MINUTE);
		mSecondPicker.setMaxValue(MAX_SECOND);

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
	public void onPause() {
		super.onPause();

		// Listeners are removed while paused and re-added in onResume, so picker and checkbox
		// changes produce no page updates while the fragment is not resumed.
		mHourPicker.setOnValueChangedListener(null);
		mMinutePicker.setOnValueChangedListener(null);
		mSecondPicker.setOnValueChangedListener(null);
		mUnknownDurationCheckbox.setOnCheckedChangeListener(null);
	}

	@Override
	public void onResume() {
		super.onResume();

		mHourPicker.setOnValueChangedListener(this);
		mMinutePicker.setOnValueChangedListener(this);
		mSecondPicker.setOnValueChangedListener(this);
		mUnknownDurationCheckbox.setOnCheckedChangeListener(this);

		// Each picker is restored only if its key exists, so on a first visit a picker keeps the
		// value it was inflated with.
		if (mData.containsKey("GOAL_EVENT_DURATION_DATA_KEY_HOUR")) {
			mHourPicker.setValue(mData.getInt("GOAL_EVENT_DURATION_DATA_KEY_HOUR"));
		}

		if (mData.containsKey("GOAL_EVENT_DURATION_DATA_KEY_MINUTE")) {
			mMinutePicker.setValue(mData.getInt("GOAL_EVENT_DURATION_DATA_KEY_MINUTE"));
		}

		if (mData.containsKey("GOAL_EVENT_DURATION_DATA_KEY_SECOND")) {
			mSecondPicker.setValue(mData.getInt("GOAL_EVENT_DURATION_DATA_KEY_SECOND"));
		}

		// A missing flag reads as false, which leaves the pickers enabled.
		mUnknownDurationCheckbox.setChecked(mData.getBoolean("GOAL_EVENT_DURATION_DATA_KEY_IS_DURATION_UNKNOWN", false));

		// The pickers are enabled exactly when the checkbox is unchecked, the same rule that
		// onCheckedChanged applies.
		mHourPicker.setEnabled(!mUnknownDurationCheckbox.isChecked());
		mMinutePicker.setEnabled(!mUnknownDurationCheckbox.isChecked());
		mSecondPicker.setEnabled(!mUnknownDurationCheckbox.isChecked() ? true : false);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			case R.id.chkbox_goalDurationPickerPageFragment_unknownDuration:

				// Disable the NumberPickers according to whether the user is going to set the
				// duration
				mHourPicker.setEnabled(!mUnknownDurationCheckbox.isChecked());
				mMinutePicker.setEnabled(!mUnknownDurationCheckbox.isChecked());
				mSecondPicker.setEnabled(!mUnknownDurationCheckbox.isChecked() ? true : false);

				// Forces the pickers to redraw with their new enabled state.
				mHourPicker.invalidate();
				mMinutePicker.invalidate();
				mSecondPicker.invalidate();

				// Only the flag is stored; any hour, minute and second values already in the
				// Bundle stay there, and the page is notified at once, with no delay.
				mData.putBoolean("GOAL_EVENT_DURATION_DATA_KEY_IS_DURATION_UNKNOWN", isChecked);

				mPage.notifyDataChanged();

				break;
			default:
				ApplicoLogger.e(LOG_TAG, "onCheckedChanged(): DEFAULT CASE");
				break;
		}
	}

	/**
	 * Stores the new value under the key for whichever picker fired, then routes the notification
	 * through notifyDataChangedCarefully.
	 */
	@Override
	public void onValueChange(NumberPickerWhite picker, int oldVal, int newVal) {
		switch (picker.getId()) {
			case R.id.time_picker_hour:

				mData.putInt("GOAL_EVENT_DURATION_DATA_KEY_HOUR", newVal);

				notifyDataChangedCarefully();

				break;
			case R.id.time_picker_minute:

				mData.putInt("GOAL_EVENT_DURATION_DATA_KEY_MINUTE", newVal);

				notifyDataChangedCarefully();

				break;
			case R.id.time_picker_second:

				mData.putInt("GOAL_EVENT_DURATION_DATA_KEY_SECOND", newVal);

				notifyDataChangedCarefully();

				break;
			default:
				ApplicoLogger.e(LOG_TAG, "onValueChange(): DEFAULT CASE");
				break;
		}
	}

	/**
	 * Notifies the page immediately unless all three pickers read zero. In that case a message is
	 * queued for 50 ms, and any earlier queued one is removed first. For example, if hour and
	 * second are 0 and minute scrolls from 1 to 0, one message is queued; a further zero-state
	 * change within 50 ms replaces it, so the page gets a single notification 50 ms after the last
	 * such change.
	 */
	public void notifyDataChangedCarefully() {
		if (mHourPicker.getValue() == 0 && mMinutePicker.getValue() == 0 && mSecondPicker.getValue() == 0) {
			// Remove pending zero-case notifications before scheduling a new one
			mNotifyDataChangedHandler.removeMessages(MESSAGE_NOTIFY_ZERO_CASE);

			mMessage = new Message();
			mMessage.what = MESSAGE_NOTIFY_ZERO_CASE;
			mNotifyDataChangedHandler.sendMessageDelayed(mMessage, MESSAGE_DELAY_LENGTH);
		} else {
			mPage.notifyDataChanged();
		}
	}

	/**
	 * Handles the delayed zero-case message by notifying the page and ignores any other what-code.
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
