/*
 * Product record of a name, a link, four image URL strings by size, a gender and an id, which can
 * be passed through an Android Parcel; every field is a string and none is checked.
 */
package com.zallavex.structure.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MAProduct implements Parcelable {
    public String name;
    public String link;
    public String imageIconUrlString;
    public String imageSmallUrlString;
    public String imageMediumUrlString;
    public String imageLargeUrlString;
    public String gender;
    public String id;

    public MAProduct() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Eight strings are written in a fixed order that MAProduct(Parcel) reads back one for
        // one; writeString accepts null, and readString returns it as null.
        out.writeString(name);
        out.writeString(link);
        out.writeString(imageIconUrlString);
        out.writeString(imageSmallUrlString);
        out.writeString(imageMediumUrlString);
        out.writeString(imageLargeUrlString);
        out.writeString(gender);
        out.writeString(id);
    }

    public static final Parcelable.Creator<MAProduct> CREATOR = new Parcelable.Creator<MAProduct>() {
        public MAProduct createFromParcel(Parcel in) {
            return new MAProduct(in);
        }

        public MAProduct[] newArray(int size) {
            return new MAProduct[size];
        }
    };

    /**
     * A new field must go in the same position in both methods; otherwise each later string lands
     * in the wrong field, for example gender would receive id.
     */
    private MAProduct(Parcel in) {
        name = in.readString();
        link = in.readString();
        imageIconUrlString = in.readString();
        imageSmallUrlString = in.readString();
        imageMediumUrlString = in.readString();
        imageLargeUrlString = in.readString();
        gender = in.readString();
        id = in.readString();
    }

}
