/*
 * A wizard page that collects gender, as two boolean flags, and age, as an int, in the page's data
 * bundle. Building its review rows also writes a gender letter and the age into the shared
 * preferences file, so those preferences change only when getReviewItems runs. The page counts as
 * completed once either gender flag is set.
 */
package com.telvedex.myasics.wizard.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.telvedex.myasics.R;
import com.telvedex.myasics.wizard.ui.UserGenderAgeFragment;

import java.util.ArrayList;

public class UserGenderAgePage extends Page {

  public final static String GENDER_IS_MALE_DATA_KEY = "GENDER_IS_MALE_DATA_KEY";
  public final static String GENDER_IS_FEMALE_DATA_KEY = "GENDER_IS_FEMALE_DATA_KEY";
  public final static String AGE_DATA_KEY = "AGE_DATA_KEY";

  private SharedPreferences.Editor mEditor;
  private Context mContext;

  private SharedPreferences mPrefs;

  public UserGenderAgePage(ModelCallbacks callbacks, String title, Context context) {
    super(callbacks, title, context);

    mContext = context;
    mPrefs = mContext.getSharedPreferences("com.telvedex.myasics", 0);
  }

  @Override
  public Fragment createFragment() {
    return UserGenderAgeFragment.create(getKey());
  }

  @Override
  public void getReviewItems(ArrayList<ReviewItem> dest) {
    // A fresh editor is taken on each call, and commit() writes synchronously before the age row
    // is added.
    mEditor = mPrefs.edit();

    // Only the male flag is tested, so any other state, including both flags false, stores "W" and
    // shows the girl label.
    if (mData.getBoolean(GENDER_IS_MALE_DATA_KEY)) {
      mEditor.putString("PREFS_PREVIEW_PLAN_GENDER", "M");
      dest.add(new ReviewItem(mContext.getString(R.string.txt_wizardPager_summary_areYouAGuyOrAGirl), mContext
          .getString(R.string.rb_wizardPager_guy), getKey(), 3));
    } else {
      mEditor.putString("PREFS_PREVIEW_PLAN_GENDER", "W");
      dest.add(new ReviewItem(mContext.getString(R.string.txt_wizardPager_summary_areYouAGuyOrAGirl), mContext
          .getString(R.string.rb_wizardPager_girl), getKey(), 3));
    }
    // The age defaults to 10 when absent, and the same default is used for the review row, so the
    // stored and shown ages agree.
    mEditor.putInt("PREFS_PREVIEW_PLAN_AGE", mData.getInt(AGE_DATA_KEY, 10));
    mEditor.commit();

    dest.add(new ReviewItem(mContext.getString(R.string.txt_wizardPager_summary_howOldAreYou), String.valueOf(mData
        .getInt(AGE_DATA_KEY, 10)), getKey(), 4));
  }

  @Override
  public boolean isCompleted() {
    // Age is not checked, so a page with a gender but no age is complete and reports the default
    // age of 10.
    return mData.getBoolean(GENDER_IS_MALE_DATA_KEY) || mData.getBoolean(GENDER_IS_FEMALE_DATA_KEY);
  }
}
