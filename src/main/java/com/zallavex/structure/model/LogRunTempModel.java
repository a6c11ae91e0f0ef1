/*
 * Holds one shared set of run values, reached through sharedInstance(): distance in meters, a
 * date, time in seconds and pace in seconds per kilometre, in a selected group and an original
 * group. Each field has its own getter and setter. No method here derives one value from another
 * or checks the values against each other.
 */
package com.zallavex.structure.model;

import java.util.Date;

public class LogRunTempModel {

    /**
     * Built on the first sharedInstance() call and kept for the life of the class, so every caller
     * reads and writes the same values.
     */
    private static LogRunTempModel instance;
    
    private double mSelectedDistanceInMeters;
    /**
     * Starts as the moment the object is built; clearValue() sets it to a fresh current moment.
     */
    private Date mSelectedDate = new Date();
    private int mSelectedTimeInSecond;
    private double mSelectedPaceInSecondPerKm;

    /**
     * The original group is never copied from the selected group here; each field changes only
     * through its own setter.
     */
    private double mOriginalDistanceInMeters;
    private int mOriginalTimeInSecond;
    private double mOriginalPaceInSecondPerKm;

    
    /**
     * Returns the single instance, creating it when none exists yet.
     */
    public static LogRunTempModel sharedInstance() {
        if (instance == null) {
            instance = new LogRunTempModel();
        }
        return instance;
    }

    public double getSelectedDistanceInMeters() {
        return mSelectedDistanceInMeters;
    }

    public void setSelectedDistanceInMeters(double selectedDistance) {
        this.mSelectedDistanceInMeters = selectedDistance;
    }

    public Date getSelectedDate() {
        return mSelectedDate;
    }

    public void setSelectedDate(Date selectedDate) {
        this.mSelectedDate = selectedDate;
    }

    public int getSelectedTimeInSecond() {
        return mSelectedTimeInSecond;
    }

    public void setSelectedTimeInSecond(int selectedTimeInSecond) {
        this.mSelectedTimeInSecond = selectedTimeInSecond;
    }

    public double getSelectedPaceInSecondPerKm() {
        return mSelectedPaceInSecondPerKm;
    }

    public void setSelectedPaceInSecondPerKm(double selectedPaceInSecondPerKm) {
        this.mSelectedPaceInSecondPerKm = selectedPaceInSecondPerKm;
    }

    public double getOriginalDistanceInMeters() {
        return mOriginalDistanceInMeters;
    }

    public void setOriginalDistanceInMeters(double originalDistanceInMeters) {
        this.mOriginalDistanceInMeters = originalDistanceInMeters;
    }

    public int getOriginalTimeInSecond() {
        return mOriginalTimeInSecond;
    }

    public void setOriginalTimeInSecond(int originalTimeInSecond) {
        this.mOriginalTimeInSecond = originalTimeInSecond;
    }

    public double getOriginalPaceInSecondPerKm() {
        return mOriginalPaceInSecondPerKm;
    }

    public void setOriginalPaceInSecondPerKm(double originalPaceInSecondPerKm) {
        this.mOriginalPaceInSecondPerKm = originalPaceInSecondPerKm;
    }

    /**
     * Resets only the date, to the moment of the call; the distances, times and paces in both
     * groups keep their values.
     */
    public void clearValue() {
        mSelectedDate = new Date();
    }
}
