/*
 * Static helpers that read a fragment's inputs and read or write Intent extras. Each fragment
 * getter asks the hosting activity first when it implements PropertyStore, and otherwise reads the
 * fragment's argument Bundle, giving null when nothing is found. The Intent readers prefer a
 * saved-instance Bundle over the Intent and fall back only when the saved value is missing.
 */
package com.torrolix.and.gliderun.domain;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.io.Serializable;
import java.util.Date;

public final class ArgumentReader {

    /**
     * With a PropertyStore host the Bundle is never read, and the stored value must be an Integer
     * or null for the cast to pass. Otherwise Integer.MIN_VALUE is the missing-key default, so a
     * missing key and a stored MIN_VALUE both give null, while a stored 5 gives 5.
     */
    public static Integer getIntegerArgument(String argumentName, Fragment fragment) {

        return (fragment.getActivity() instanceof PropertyStore)
                ? (Integer) ((PropertyStore) fragment.getActivity()).getValue(argumentName)
                : fragment.getArguments() == null ? null : fragment.getArguments().getInt(argumentName, Integer.MIN_VALUE) == Integer.MIN_VALUE ? null : fragment.getArguments().getInt(argumentName, Integer.MIN_VALUE);
    }

    /**
     * Same lookup as the integer getter, with Long.MIN_VALUE as the value that maps to null.
     */
    public static Long getLongArgument(String argumentName, Fragment fragment) {
        return (fragment.getActivity() instanceof PropertyStore)
                ? (Long) ((PropertyStore) fragment.getActivity()).getValue(argumentName)
                : fragment.getArguments() == null ? null : fragment.getArguments().getLong(argumentName, Long.MIN_VALUE) == Long.MIN_VALUE ? null : fragment.getArguments().getLong(argumentName, Long.MIN_VALUE);
    }

    /**
     * No marker value is needed, because getSerializable gives null for a missing key; a non-Date
     * value under the key fails the cast.
     */
    public static Date getDateArgument(String argumentName, Fragment fragment) {
        return (fragment.getActivity() instanceof PropertyStore)
                ? (Date) ((PropertyStore) fragment.getActivity()).getValue(argumentName) : fragment.getArguments() == null
                ? null : (Date) fragment.getArguments().getSerializable(argumentName);
    }

    public static String getStringArgument(String argumentName, Fragment fragment) {
        return (fragment.getActivity() instanceof PropertyStore)
                ? (String) ((PropertyStore) fragment.getActivity()).getValue(argumentName)
                : fragment.getArguments() == null ? null : fragment.getArguments().getString(argumentName);
    }

    public static void putIntegerExtra(Intent intent, String key, Integer value) {
        // A null value is skipped, so the key stays absent instead of holding null.
        if (value != null) {
            // The boxed value matches Intent's putExtra(String, Serializable) overload, because
            // Java picks an overload without unboxing before it tries unboxing.
            intent.putExtra(key, value);
        }
    }

    public static void putLongExtra(Intent intent, String key, Long value) {
        if (value != null) {
            intent.putExtra(key, value);
        }
    }

    public static Date getDateExtra(String key, Bundle savedInstanceState, Intent intent) {
        // Saved state wins, and the Intent is read only when there is no saved Bundle or it lacks
        // the key, so intent must be non-null.
        Date date = savedInstanceState == null ? null : (Date) savedInstanceState.getSerializable(key);
        if (date == null) {
            date = (Date) intent.getSerializableExtra(key);
        }
        return date;
    }

    /**
     * Lookup order is saved state, then Intent extras, then defaultValue. A null activityId skips
     * both lookups and returns defaultValue, which may itself be null.
     */
    public static Serializable getSerializableOrDefault(String activityId, Bundle savedInstanceState, Intent intent, Serializable defaultValue) {
        Serializable serializable = null;
        if (activityId != null) {
            if (savedInstanceState != null) {
                serializable = savedInstanceState.getSerializable(activityId);
            }
            if (serializable == null) {
                serializable = intent.getSerializableExtra(activityId);
            }
        }
        if (serializable == null) {
            serializable = defaultValue;
        }
        return serializable;
    }
}
