/*
 * Android's Parcelable.Creator for RSSecureData: it rebuilds instances through the Parcel
 * constructor and allocates typed arrays.
 */
package com.dalleria.securedata;

import android.os.Parcel;
import android.os.Parcelable;

final class RSSecureDataCreator implements Parcelable.Creator {

    public RSSecureData createFromParcel(Parcel source) {
        return new RSSecureData(source);
    }

    public RSSecureData[] newArray(int size) {
        return new RSSecureData[size];
    }

}
