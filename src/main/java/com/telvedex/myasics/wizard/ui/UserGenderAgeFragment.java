/*
 * Runs one wizard page that records the user's gender and age into the data Bundle of a page
 * object fetched from the host activity. Each radio or picker change writes flags or the age under
 * fixed string keys, then tells the page its data changed. Listeners are attached in onResume and
 * removed in onPause, and onResume also pushes the stored values back into the widgets. An age
 * change made while the picker reads zero is not passed on at once: it goes through a Handler that
 * delays the notify and keeps only the latest pending one.
 */
package com.telvedex.myasics.wizard.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obvavik.utils.ApplicoLogger;
import com.telvedex.myasics.R;
import com.telvedex.myasics.fragment.BaseFragment;
import com.telvedex.myasics.wizard.model.UserGenderAgePage;

import org.holoeverywhere.widget.NumberPickerWhite;

public class UserGenderAgeFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener, NumberPickerWhite.OnValueChangeListener {

	public final static String LOG_TAG = UserGenderAgeFragment.class.getSimpleName();
	/**
	 * The class name doubles as the argument key for the page key and as the log tag in
	 * onCheckedChanged.
	 */
	private final static String ARG_KEY = LOG_TAG;

	/**
	 * Delay in milliseconds before a deferred zero-age notify is delivered.
	 */
	private final static int MESSAGE_DELAY_LENGTH = 50;
	private final static int MESSAGE_NOTIFY_ZERO_CASE = 1;

	private String mKey;
	private UserGenderAgePage mPage;
	private Bundle mData;
	private RadioGroup mGenderRadioGroup;
	private NumberPickerWhite mAgeNumberPicker;
	private Message mMessage;
	private PageFragmentCallbacks mCallbacks;

	/**
	 * The key is stored in the arguments Bundle so that onCreate can look the page up again after
	 * the fragment is recreated.
	 */
	public static UserGenderAgeFragment create(String key) {
		Bundle args = new Bundle();
		args.putString(ARG_KEY, key);

		UserGenderAgeFragment fragment = new UserGenderAgeFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public UserGenderAgeFragment() {

	}

	private NotifyDataChangedHandler mNotifyDataChangedHandler;



	/**
	 * Only MESSAGE_NOTIFY_ZERO_CASE triggers a notify, and any other message code is ignored.
	 */
	private class NotifyDataChangedHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case MESSAGE_NOTIFY_ZERO_CASE:
				mPage.notifyDataChanged();
				break;
			default:
				break;
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		Bundle args = getArguments();
		mKey = args.getString(ARG_KEY);
		// onAttach runs before onCreate, so mCallbacks is already set when the page is looked up
		// here.
		mPage = (UserGenderAgePage) mCallbacks.onGetPage(mKey);
		// check if we already have data associated with this page.
		if(mPage.getData() != null) {
			mData = mPage.getData();
		} else {
			mData = new Bundle();
		}



		// instantiate our Handler subclass
		mNotifyDataChangedHandler = new NotifyDataChangedHandler();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_page_usergenderage, container, false);

		((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());

		mGenderRadioGroup = (RadioGroup) rootView.findViewById(R.id.rg_userGenderAgePageFragment_gender);
		mAgeNumberPicker = (NumberPickerWhite) rootView.findViewById(R.id.numberPicker_userGenderAgePageFragment_age);
		// The picker offers ages 10 to 70, both inclusive.
		mAgeNumberPicker.setMinValue(10);
		mAgeNumberPicker.setMaxValue(70);

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);


		// Fails as soon as the fragment is attached to an activity that cannot supply pages.
		if (!(activity instanceof PageFragmentCallbacks)) {
			throw new ClassCastException("Activity must implement PageFragmentCallbacks");
		}

		mCallbacks = (PageFragmentCallbacks) activity;
	}

	@Override
	public void onPause() {
		super.onPause();
		// With the listeners removed, widget changes made while the fragment is paused write
		// nothing into the page data.
		mGenderRadioGroup.setOnCheckedChangeListener(null);
		mAgeNumberPicker.setOnValueChangedListener(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		mGenderRadioGroup.setOnCheckedChangeListener(this);
		mAgeNumberPicker.setOnValueChangedListener(this);

		// The listeners are attached before these values are applied, so restoring a stored gender
		// runs onCheckedChanged and writes the same flags again.
		if (mPage.getData().getBoolean("GENDER_IS_MALE_DATA_KEY")) {
			mGenderRadioGroup.check(R.id.rb_userGenderAgePageFragment_male);
		} else if (mPage.getData().getBoolean("GENDER_IS_FEMALE_DATA_KEY")) {
			mGenderRadioGroup.check(R.id.rb_userGenderAgePageFragment_female);
		}

		// getInt returns 0 for a missing key, so 0 means no age has been stored and the picker
		// keeps its current value.
		if (mPage.getData().getInt("AGE_DATA_KEY") != 0)
			mAgeNumberPicker.setValue(mPage.getData().getInt("AGE_DATA_KEY"));
	}

	@Override
	public void onDetach() {
		super.onDetach();

		mCallbacks = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// hide the soft keyboard once the page is no longer visible
		if (mAgeNumberPicker != null) {
			InputMethodManager imm = (InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (!menuVisible) {
				imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
			}
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		ApplicoLogger.d(ARG_KEY, "checkedId = " + checkedId);

		// The two flags are kept mutually exclusive. Any other id leaves them as they are, but the
		// page is still notified.
		switch (checkedId) {
		case R.id.rb_userGenderAgePageFragment_male:
			mPage.getData().putBoolean("GENDER_IS_MALE_DATA_KEY", true);
			mPage.getData().putBoolean("GENDER_IS_FEMALE_DATA_KEY", false);
			break;
		case R.id.rb_userGenderAgePageFragment_female:
			mPage.getData().putBoolean("GENDER_IS_MALE_DATA_KEY", false);
			mPage.getData().putBoolean("GENDER_IS_FEMALE_DATA_KEY", true);
			break;
		default:
			break;
		}
		mPage.notifyDataChanged();
	}

	/**
	 *  Stores the newly selected age in the page data.
	 */
	@Override
	public void onValueChange(NumberPickerWhite picker, int oldVal, int newVal) {

		mPage.getData().putInt("AGE_DATA_KEY", newVal);
		notifyDataChangedCarefully();

	}

	/**
	 * Instead of calling mPage.notifyDataChanged() directly, puts a delay on the notify
	 * when the picked age is zero.
	 */
	public void notifyDataChangedCarefully() {
		// If the picker reads 0, any queued notify is dropped and a new one is posted for 50 ms
		// later. Three changes within 50 ms therefore yield one notify. Any other value notifies
		// at once.
		if (mAgeNumberPicker.getValue() == 0) {
			mNotifyDataChangedHandler.removeMessages(MESSAGE_NOTIFY_ZERO_CASE);

			mMessage = new Message();
			mMessage.what = MESSAGE_NOTIFY_ZERO_CASE;
			mNotifyDataChangedHandler.sendMessageDelayed(mMessage, MESSAGE_DELAY_LENGTH);
		} else {
			mPage.notifyDataChanged();
		}

	}


}
