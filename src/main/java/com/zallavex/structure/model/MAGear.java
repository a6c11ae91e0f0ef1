/*
 * Gear entry with a name, link, optional product and a selection flag, which can be passed through
 * an Android Parcel.
 */
package com.zallavex.structure.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MAGear implements Parcelable {
    public String name = null;
    public String link = null;
    public MAProduct product = null;
    public boolean selected = false;

    public MAGear() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(link);
        // writeToParcel and MAGear(Parcel) must keep the same order (name, link, product,
        // selected), because Parcel reads are positional.
        out.writeParcelable(product, flags);
        // The boolean is written as one byte, 1 or 0; the reader treats any non-zero byte as true.
        out.writeByte((byte) (selected ? 1 : 0));
    }

    public static final Parcelable.Creator<MAGear> CREATOR = new Parcelable.Creator<MAGear>() {
        public MAGear createFromParcel(Parcel in) {
            return new MAGear(in);
        }

        public MAGear[] newArray(int size) {
            return new MAGear[size];
        }
    };

    private MAGear(Parcel in) {
        name = in.readString();
        link = in.readString();
        // MAProduct's class loader lets the nested parcelable be rebuilt; a null product written
        // above reads back as null.
        product = in.readParcelable(MAProduct.class.getClassLoader());
        selected = in.readByte() != 0;
    }

}
