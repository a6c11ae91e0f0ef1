/*
 * A wizard page that offers a fixed list of string options and keeps the selected one in the
 * page's data bundle under the key "_". setChoices and setValue return the page so calls can be
 * chained while the wizard is built. isCompleted reads the same "_" entry, and getReviewItems
 * turns it into exactly one review row whose label and last argument depend on the page title.
 */
package com.telvedex.myasics.wizard.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.telvedex.myasics.R;
import com.telvedex.myasics.wizard.ui.SingleChoiceFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class SingleFixedChoicePage extends Page {
  public static final String LOG_TAG = SingleFixedChoicePage.class.getSimpleName();

  private SharedPreferences.Editor mPrefsEditor;

  /**
   * Options in insertion order; setChoices appends, so calling it twice keeps both sets,
   * duplicates included.
   */
  protected ArrayList<String> mChoices = new ArrayList<String>();

  private Context mContext;

  private SharedPreferences mPrefs;

  public SingleFixedChoicePage(ModelCallbacks callbacks, String title, Context context) {
    super(callbacks, title, context);

    mContext = context;
    // Mode 0 is Context.MODE_PRIVATE.
    mPrefs = mContext.getSharedPreferences("com.telvedex.myasics", 0);
  }

  @Override
  public Fragment createFragment() {
    return SingleChoiceFragment.create(getKey());
  }

  public String getOptionAt(int position) {
    // position must lie in 0 to getOptionCount() - 1, otherwise ArrayList throws
    // IndexOutOfBoundsException.
    return mChoices.get(position);
  }

  public int getOptionCount() {
    return mChoices.size();
  }

  @Override
  public void getReviewItems(ArrayList<ReviewItem> dest) {
    // The title is compared case-insensitively with localized strings: two known titles get their
    // summary label and the numbers 1 and 5, and any other title is shown as is with 1.
    if (getTitle().equalsIgnoreCase(mContext.getString(R.string.txt_wizardPager_whatCanYouCurrentlyRun))) {
      dest.add(new ReviewItem(mContext.getString(R.string.txt_wizardPager_summary_whatCanYouCurrentlyRun), mData
          .getString("_"), getKey(), 1));
    } else if (getTitle().equalsIgnoreCase(mContext.getString(R.string.txt_wizardPager_whichDistanceDoYouWantToTrainFor))) {
      dest.add(new ReviewItem(mContext.getString(R.string.txt_wizardPager_summary_whichDistanceDoYouWantToTrainFor), mData
          .getString("_"), getKey(), 5));
    } else {
      dest.add(new ReviewItem(
          getTitle(),
          mData.getString("_"),
          getKey(),
          1));
    }
  }

  @Override
  public boolean isCompleted() {
    // TextUtils.isEmpty is true for null and for a zero-length string, so a page with nothing
    // stored is incomplete.
    return !TextUtils.isEmpty(mData.getString("_"));
  }

  public SingleFixedChoicePage setChoices(String... choices) {
    // Appends rather than replaces.
    mChoices.addAll(Arrays.asList(choices));
    return this;
  }

  public SingleFixedChoicePage setValue(String value) {
    // Overwrites any earlier choice under the same "_" key that isCompleted and getReviewItems
    // read.
    mData.putString("_", value);
    return this;
  }
}
