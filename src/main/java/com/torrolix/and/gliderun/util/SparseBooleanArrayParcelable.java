/*
 * Lets a sparse int-to-boolean map cross an Android Parcel. writeToParcel writes the entry count,
 * then all keys as an int array, then all values as a boolean array in matching order. CREATOR
 * reads them back in that same order and refills a new instance with put, so both sides must keep
 * that layout in step.
 */
package com.torrolix.and.gliderun.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

// Adds Parcelable support to SparseBooleanArray.
public class SparseBooleanArrayParcelable extends SparseBooleanArray implements Parcelable {
    public static Parcelable.Creator<SparseBooleanArrayParcelable> CREATOR = new Parcelable.Creator<SparseBooleanArrayParcelable>() {
        @Override
        public SparseBooleanArrayParcelable createFromParcel(Parcel inParcel) {
            SparseBooleanArrayParcelable ret = new SparseBooleanArrayParcelable();
            int size = inParcel.readInt();
            // The arrays are sized from the count written first. readIntArray and readBooleanArray
            // fill them in place and throw if the length stored in the parcel differs.
            int[] key = new int[size];
            boolean[] value = new boolean[size];

            inParcel.readIntArray(key);
            inParcel.readBooleanArray(value);

            // Keys and values are paired by position, so each entry is restored with its original
            // value.
            for (int i = 0; i < size; i++) {
                ret.put(key[i], value[i]);
            }

            return ret;
        }

        @Override
        public SparseBooleanArrayParcelable[] newArray(int size) {
            return new SparseBooleanArrayParcelable[size];
        }
    };

    /**
     * Copies every entry of the given map, so later changes to either map do not affect the other.
     */
    public SparseBooleanArrayParcelable(SparseBooleanArray customFeatureReference) {
        for (int index = 0; index < customFeatureReference.size(); index++) {
            put(customFeatureReference.keyAt(index), customFeatureReference.valueAt(index));
        }
    }

    public SparseBooleanArrayParcelable() {
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel outParcel, int flags) {
        // keyAt and valueAt walk the entries by index, which keeps each key and its value at the
        // same position in the two arrays.
        int[] key = new int[size()];
        boolean[] value = new boolean[size()];

        for (int i = 0; i < size(); i++) {
            key[i] = keyAt(i);
            value[i] = valueAt(i);
        }
        outParcel.writeInt(size());
        outParcel.writeIntArray(key);
        outParcel.writeBooleanArray(value);
    }
}
