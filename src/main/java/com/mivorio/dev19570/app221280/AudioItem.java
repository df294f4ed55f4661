/*
 * A Parcelable with no fields. writeToParcel writes nothing and CREATOR ignores the parcel, so
 * unparcelling always yields a new empty instance through the private constructor.
 */
package com.mivorio.dev19570.app221280;

import android.os.Parcel;
import android.os.Parcelable;

public final class AudioItem implements Parcelable {
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        public final AudioItem createFromParcel(Parcel in) {
            return new AudioItem();
        }

        public final AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public final int describeContents() {
        return 0;
    }

    public final void writeToParcel(Parcel dest, int flags) {
    }

    private AudioItem() {
    }
}
