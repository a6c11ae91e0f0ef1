/*
 * Lap record holding distance in meters, time in seconds, pace in seconds per kilometre, heart
 * rate, order and an id, which can be passed through an Android Parcel.
 */
package com.zallavex.structure.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable lap; the fields are written and read in the same order: heartRate, order, distance,
 * time, pace, lapId.
 */
public class MALap implements Parcelable {
    public int lapId = 0;
    public double distanceInMeters = 0.0;
    public double timeInSeconds = 0.0;
    /**
     * Pace is stored, not derived: a lap of 1000 m in 300 s holds whatever pace was assigned, and
     * reads 300.0 only if it was set that way.
     */
    public double paceInSecondsPerKm = 0.0;
    public int heartRate;
    public int order;

    public MALap() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Any change to this write order must be made in MALap(Parcel) as well, or every later
        // field would take bytes meant for another field.
        out.writeInt(heartRate);
        out.writeInt(order);
        out.writeDouble(distanceInMeters);
        out.writeDouble(timeInSeconds);
        out.writeDouble(paceInSecondsPerKm);
        out.writeInt(lapId);
    }

    public static final Parcelable.Creator<MALap> CREATOR = new Parcelable.Creator<MALap>() {
        public MALap createFromParcel(Parcel in) {
            return new MALap(in);
        }

        public MALap[] newArray(int size) {
            return new MALap[size];
        }
    };

    /**
     * Each read matches one write in writeToParcel, with the same type and in the same position.
     */
    private MALap(Parcel in) {
        heartRate = in.readInt();
        order = in.readInt();
        distanceInMeters = in.readDouble();
        timeInSeconds = in.readDouble();
        paceInSecondsPerKm = in.readDouble();
        lapId = in.readInt();
    }
}
