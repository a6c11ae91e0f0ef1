/*
 * Wraps an Android Location with a time in seconds, a sync state and a pause flag, and can be
 * passed through a Parcel. The three is/set pairs all read and write the single syncFlag field. So
 * exactly one of isOffline, isOnline and isDirty is true, unless syncFlag is assigned null
 * directly, in which case all three return false.
 */
package com.zallavex.structure.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class MALocation implements Parcelable {
    /**
     * The three sync states a location can have; new instances start as OFFLINE.
     */
    public enum SyncFlag {OFFLINE, ONLINE, DIRTY}

    public Location location;
    public double timeInSeconds;

    public SyncFlag syncFlag = SyncFlag.OFFLINE;

    /**
     * False by default; it crosses the parcel as one byte.
     */
    public boolean pauseFlag = false;

    public MALocation() {
    }

    public boolean isOffline() {
        return (this.syncFlag == SyncFlag.OFFLINE);
    }

    public boolean isOnline() {
        return (this.syncFlag == SyncFlag.ONLINE);
    }

    public boolean isDirty() {
        return (this.syncFlag == SyncFlag.DIRTY);
    }

    public void setOffline() {
        this.syncFlag = SyncFlag.OFFLINE;
    }

    public void setOnline() {
        this.syncFlag = SyncFlag.ONLINE;
    }

    public void setDirty() {
        this.syncFlag = SyncFlag.DIRTY;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Location is itself Parcelable, so it is written nested with the same flags and rebuilt
        // with Location's class loader.
        out.writeParcelable(location, flags);
        out.writeDouble(timeInSeconds);
        // The enum goes through Java serialization and is cast back on read; a null syncFlag reads
        // back as null.
        out.writeSerializable(syncFlag);
        out.writeByte((byte) (pauseFlag ? 1 : 0));
    }

    public static final Parcelable.Creator<MALocation> CREATOR = new Parcelable.Creator<MALocation>() {
        public MALocation createFromParcel(Parcel in) {
            return new MALocation(in);
        }

        public MALocation[] newArray(int size) {
            return new MALocation[size];
        }
    };

    /**
     * Reads follow writeToParcel's order: location, time, sync flag, then the pause byte.
     */
    private MALocation(Parcel in) {
        location = in.readParcelable(Location.class.getClassLoader());
        timeInSeconds= in.readDouble();
        syncFlag = (SyncFlag)in.readSerializable();
        pauseFlag = in.readByte() != 0;
    }

}
