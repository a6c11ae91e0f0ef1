/*
 * Pairs a View that can start or block signup, show a date string, toggle its signup button and
 * supply a date format with a Presenter that binds to one View and receives date picks and clicks.
 */
package com.zallavex.structure.contract;

import java.text.DateFormat;
import java.util.Calendar;

public class CoppaContract {

    public interface View {
        void startEmailSignup();

        void preventSignup();

        void setDateString(String dateString);

        DateFormat getLocalDateFormat();

        void setSignupButtonEnabled(boolean enabled);
    }

    public interface Presenter {
        void bindView(View view);

        void unbindView();

        void onSignupClicked();

        void onDateSet(int year, int month, int day);

        Calendar getCurrentDateOfBirth();

        long getEarliestPossibleBirthdate();
    }

}
