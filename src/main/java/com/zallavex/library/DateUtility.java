/*
 * Formats, parses and compares dates. Each call makes its own SimpleDateFormat or DateFormat, so
 * no formatter is shared between threads. Day comparisons map each date to a day count through
 * dayNumber, and the other day helpers build on that count or on Calendar arithmetic.
 */
package com.zallavex.library;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers. Every comparison works on calendar days in the default time zone, ignoring the
 * time of day.
 */
public class DateUtility {

    /** Formats date with pattern (SimpleDateFormat syntax, default locale). */
    public static String stringFromDate(Date date, String pattern) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
        return formatter.format(date);
    }

    /** Parses string with pattern; returns null if it does not match. */
    public static Date dateFromString(String string, String pattern) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
        try {
            // DateFormat.parse reads from the start of the string and ignores any trailing text;
            // formats are lenient by default, so an out-of-range field rolls over instead of
            // failing.
            return formatter.parse(string);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The date alone in the user's locale, medium style, for example "Mar 5, 1990". */
    public static String localizedStringFromDate(Date date) {
        return localizedDateFormat().format(date);
    }

    /** Parses a string made by localizedStringFromDate; returns null if it does not match. */
    public static Date dateFromLocalizedString(String string) {
        try {
            return localizedDateFormat().parse(string);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Compares the calendar days of two dates: 1 when date2 is a later day than date1, -1 when it
     * is an earlier day, 0 on the same day. Both callers read it so: WearService takes the first
     * planned day with compareDateInDays(today, day) == 1 as the next one, and ActivityCreatePlan
     * shows Step8 when compareDateInDays(raceDate, minimum date) == 1, a race sooner than a full
     * plan allows.
     */
    public static int compareDateInDays(Date date1, Date date2) {
        // Only the day numbers matter; the times of day never affect the result.
        long day1 = dayNumber(date1);
        long day2 = dayNumber(date2);
        if (day2 > day1) {
            return 1;
        } else if (day2 < day1) {
            return -1;
        }
        return 0;
    }

    /** True when both dates fall on the same calendar day. */
    public static boolean isSameDate(Date date1, Date date2) {
        return compareDateInDays(date1, date2) == 0;
    }

    /**
     * Calendar days from startDate to endDate, negative when endDate is the earlier day. Example:
     * Monday to the Wednesday of the same week gives 2.
     */
    public static long daysBetween(Date startDate, Date endDate) {
        return dayNumber(endDate) - dayNumber(startDate);
    }

    /** The date n calendar days after date, at the same time of day. */
    public static Date dayAfterNDays(int n, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.add moves by calendar days, so the time of day stays the same across a
        // daylight-saving change; a negative n goes back.
        calendar.add(Calendar.DAY_OF_MONTH, n);
        return calendar.getTime();
    }

    /**
     * Age in whole years today of someone born at timeStampString (seconds since the epoch, as a
     * decimal string).
     */
    public static int ageForTimeStampString(String timeStampString) {
        Calendar birth = Calendar.getInstance();
        // A non-numeric string makes parseLong throw NumberFormatException.
        birth.setTimeInMillis(Long.parseLong(timeStampString) * 1000);
        Calendar today = Calendar.getInstance();

        // Example: someone born on the 10th of a month, on the 9th of that month 24 years later,
        // gets 24 - 1 = 23.
        int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // One year less while this year's birthday is still to come.
        if (today.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    /** This time tomorrow. */
    public static Date tomorrow() {
        return dayAfterNDays(1, new Date());
    }

    private static DateFormat localizedDateFormat() {
        // A new instance on each call, because DateFormat instances are not thread-safe.
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    }

    /**
     * Days since the epoch of date's calendar day in the default time zone. The day's year, month
     * and day are placed in UTC, where every day is exactly 24 hours long.
     */
    private static long dayNumber(Date date) {
        Calendar local = Calendar.getInstance();
        local.setTime(date);
        // clear() drops the hour, minute, second and millisecond that getInstance copies from the
        // current time, leaving midnight.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        // Whole UTC midnights divide exactly, so days before the epoch also come out as exact
        // negative numbers; for example, the day after the epoch day is at 86,400,000 ms, giving
        // 1.
        return utc.getTimeInMillis() / (24L * 60 * 60 * 1000);
    }
}
