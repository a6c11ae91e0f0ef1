/*
 * Decides from a picked birth date whether email sign-up may start. The constructor only builds
 * the settings store; bindView attaches the view. onDateSet stores the date at midnight and shows
 * it. onSignupClicked compares that date with today, then either starts sign-up or saves the
 * too-young flag in UserSettings, which every later bindView reads.
 */
package com.zallavex.structure.presenter;

import android.app.Fragment;
import android.content.Context;

import com.zallavex.structure.contract.CoppaContract;
import com.zallavex.structure.contract.UserSettings;

import java.util.Calendar;

/**
 * The sign-up age gate. The user picks a birth date; sign-up by email goes on only for users who
 * are at least MINIMUM_AGE years old today. A younger user is recorded as too young and is
 * stopped, now and whenever the view is bound again.
 */
public class CoppaPresenter implements CoppaContract.Presenter {

    /**
     * Age in whole years, reached on the birthday itself, as isOldEnough counts it.
     */
    static final int MINIMUM_AGE = 13;
    // The earliest birth date the picker offers, in years before today.
    static final int MAXIMUM_AGE = 100;

    private final UserSettings userSettings;
    private CoppaContract.View view;
    // null until the user has picked a date.
    private Calendar dateOfBirth;

    /**
     * view must be a Context or a framework Fragment attached to its activity; the settings are
     * kept in that Context's preferences.
     */
    public CoppaPresenter(CoppaContract.View view) {
        // The view is not kept here and is only used to reach a Context; a view that is neither a
        // Context nor a Fragment throws ClassCastException.
        Context context;
        if (view instanceof Context) {
            context = (Context) view;
        } else {
            context = ((Fragment) view).getActivity();
        }
        this.userSettings = new SharedPreferencesUserSettings(context.getApplicationContext());
    }

    @Override
    public void bindView(CoppaContract.View view) {
        this.view = view;

        // Checked first so a saved too-young flag wins over any date already picked.
        if (userSettings.isUserTooYoung()) {
            view.preventSignup();
            return;
        }

        // A view shown again gets the date picked before.
        if (dateOfBirth != null) {
            showDateOfBirth();
        }
    }

    @Override
    public void unbindView() {
        view = null;
    }

    @Override
    public void onSignupClicked() {
        // A click before a date is picked, or while no view is bound, is ignored.
        if (view == null || dateOfBirth == null) {
            return;
        }

        if (isOldEnough(dateOfBirth, Calendar.getInstance())) {
            view.startEmailSignup();
        } else {
            // Saved before preventSignup so later bindView calls block sign-up as well.
            userSettings.setIsUserTooYoung(true);
            view.preventSignup();
        }
    }

    /** month is zero-based, as DatePicker gives it. */
    @Override
    public void onDateSet(int year, int month, int day) {
        Calendar date = Calendar.getInstance();
        // clear drops the current time, so the stored date is at midnight and compares by day
        // only.
        date.clear();
        date.set(year, month, day);
        dateOfBirth = date;

        if (view != null) {
            showDateOfBirth();
        }
    }

    /** The picked birth date, or today when none has been picked yet. */
    @Override
    public Calendar getCurrentDateOfBirth() {
        if (dateOfBirth != null) {
            // A copy, so callers cannot change the stored date.
            return (Calendar) dateOfBirth.clone();
        }
        return Calendar.getInstance();
    }

    /** Today MAXIMUM_AGE years ago, in milliseconds since the epoch: the picker's minimum date. */
    @Override
    public long getEarliestPossibleBirthdate() {
        Calendar earliest = Calendar.getInstance();
        earliest.add(Calendar.YEAR, -MAXIMUM_AGE);
        return earliest.getTimeInMillis();
    }

    private void showDateOfBirth() {
        view.setDateString(view.getLocalDateFormat().format(dateOfBirth.getTime()));
        view.setSignupButtonEnabled(true);
    }

    /**
     * True when the MINIMUM_AGE-th birthday falls on or before today's date. Someone born on
     * 29 February has it on 28 February in years that are not leap years.
     */
    private static boolean isOldEnough(Calendar birthDate, Calendar today) {
        // Example: someone born on 10 June 2012 has a birthday here of 10 June 2025; on 9 June
        // 2025 that is after today and the result is false, and on 10 June it is not, so the
        // result is true.
        Calendar birthday = Calendar.getInstance();
        birthday.clear();
        birthday.set(birthDate.get(Calendar.YEAR), birthDate.get(Calendar.MONTH), birthDate.get(Calendar.DAY_OF_MONTH));
        birthday.add(Calendar.YEAR, MINIMUM_AGE);

        // Today is rebuilt at midnight so the time of day plays no part in the comparison.
        Calendar todayDate = Calendar.getInstance();
        todayDate.clear();
        todayDate.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));

        return !birthday.after(todayDate);
    }
}
