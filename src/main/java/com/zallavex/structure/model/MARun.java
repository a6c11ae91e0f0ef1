/*
 * Run record carrying a date, distance, time, pace, laps, GPS locations, two gear lists,
 * planned-run references, a sync state and rest details. Runs are ordered by date and can be
 * passed through an Android Parcel. The nested MALap, MALocation and MAGear lists are written with
 * writeTypedList and rebuilt with each class's CREATOR, so each class's own parcel order applies
 * inside this one.
 */
package com.zallavex.structure.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

public class MARun implements Comparable<MARun>, Parcelable {
    /**
     * Three sync states; a new run starts as kSyncState_Local.
     */
    public enum SyncState {kSyncState_Local, kSyncState_Uploading, kSyncState_Online};

    public Date date;
    public String dateString;
    public double distanceInMeters;
    
    /**
     * The lists start empty rather than null, so the Parcel constructor can fill them in place
     * with readTypedList.
     */
    public ArrayList<MALap> laps = new ArrayList<MALap>();
    public String link;
    public double paceInSecondsPerKm;
    public String plannedRunMenuCode;
    public String plannedRunLink;
    public double plannedRunDistanceInMetres;
    public String routeMapLink;
    public double timeInSeconds;
    public ArrayList<MALocation> locationList = new ArrayList<MALocation>();
    public ArrayList<MAGear> gearLinkList = new ArrayList<>();
    public ArrayList<MAGear> gearAttributeList = new ArrayList<>();
    public SyncState syncState = SyncState.kSyncState_Local;

    public boolean isRest = false;
    public String restReason = null;

    /**
     * Orders runs by date and returns 0 when either date is null, so a run without a date compares
     * equal to every other run.
     */
    public int compareTo(MARun that) {
        if ((this.date == null) || (that.date == null)) {
            return 0;
        } else {
            return this.date.compareTo(that.date);
        }
    }

    /**
     * Numbers start at 0.0, and the run starts as not a rest day, with no reason.
     */
    public MARun() {
        this.distanceInMeters = 0.0;
        this.paceInSecondsPerKm = 0.0;
        this.timeInSeconds = 0.0;

        this.isRest = false;
        this.restReason = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The date is written as milliseconds since the epoch, so it must be non-null; a null date
        // throws NullPointerException here.
        out.writeLong(date.getTime());
        out.writeString(dateString);
        out.writeDouble(distanceInMeters);
        out.writeTypedList(laps);
        out.writeString(link);
        out.writeDouble(paceInSecondsPerKm);
        out.writeString(plannedRunMenuCode);
        out.writeString(plannedRunLink);
        out.writeDouble(plannedRunDistanceInMetres);
        out.writeString(routeMapLink);
        out.writeDouble(timeInSeconds);
        out.writeTypedList(locationList);
        out.writeTypedList(gearLinkList);
        out.writeTypedList(gearAttributeList);
        // SyncState goes through Java serialization and is cast back to the enum on read.
        out.writeSerializable(syncState);
        // isRest is written as one byte, 1 or 0; restReason may be null and reads back as null.
        out.writeByte((byte)(isRest ? 1 : 0));
        out.writeString(restReason);
    }

    public static final Parcelable.Creator<MARun> CREATOR = new Parcelable.Creator<MARun>() {
        public MARun createFromParcel(Parcel in) {
            return new MARun(in);
        }

        public MARun[] newArray(int size) {
            return new MARun[size];
        }
    };

    /**
     * Reads mirror writeToParcel in the same order, and a run always comes back with a non-null
     * date built from the stored milliseconds.
     */
    private MARun(Parcel in) {
        date = new Date(in.readLong());
        dateString = in.readString();
        distanceInMeters = in.readDouble();
        // readTypedList fills the lists created by the field initializers, which run before this
        // constructor body.
        in.readTypedList(laps, MALap.CREATOR);
        link = in.readString();
        paceInSecondsPerKm = in.readDouble();
        plannedRunMenuCode = in.readString();
        plannedRunLink = in.readString();
        plannedRunDistanceInMetres = in.readDouble();
        routeMapLink = in.readString();
        timeInSeconds = in.readDouble();
        in.readTypedList(locationList, MALocation.CREATOR);
        in.readTypedList(gearLinkList, MAGear.CREATOR);
        in.readTypedList(gearAttributeList, MAGear.CREATOR);
        syncState = (SyncState)in.readSerializable();
        isRest = in.readByte() != 0;
        restReason = in.readString();
    }

}
