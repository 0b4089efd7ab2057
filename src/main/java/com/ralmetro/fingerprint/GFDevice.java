/*
 * Carries a single integer mode, defaulting to 1, between processes as an Android Parcelable;
 * CREATOR rebuilds an instance from a Parcel.
 */
package com.ralmetro.fingerprint;

import android.os.Parcel;
import android.os.Parcelable;

public class GFDevice implements Parcelable {

    public int mode = 1;

    public GFDevice() {
    }

    /**
     * Reads the same single int that writeToParcel writes, so the two must stay in step if fields
     * are added.
     */
    private GFDevice(Parcel in) {
        this.mode = in.readInt();
    }

    public GFDevice(GFDevice gfDevice) {
        this.mode = gfDevice.mode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.mode);
    }

    public static final Parcelable.Creator<GFDevice> CREATOR = new Parcelable.Creator<GFDevice>() {
        @Override
        public GFDevice createFromParcel(Parcel source) {
            return new GFDevice(source);
        }

        @Override
        public GFDevice[] newArray(int size) {
            return new GFDevice[size];
        }
    };
}
