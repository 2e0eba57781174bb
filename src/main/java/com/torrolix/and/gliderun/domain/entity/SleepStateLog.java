/*
 * Holds timestamped sleep-state strings in a TreeMap and converts them to and from compact JSON
 * made of two parallel arrays, "t" for times and "d" for states. toJson walks the map in ascending
 * key order, and fromJson rebuilds the map pair by pair.
 */
package com.torrolix.and.gliderun.domain.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Map;
import java.util.TreeMap;

public final class SleepStateLog {
    public static final String NO_SLEEP_DATA = "NO_SLEEP_DATA";
    @SerializedName("st")
    public TreeMap<Long, String> states = new TreeMap<Long, String>();

    public static SleepStateLog fromJson(String stateEntry) {
        // Null text, or JSON that parses to null or lacks a "t" array, yields null rather than an
        // empty log.
        if (stateEntry == null) return null;
        StateJson stateJson = new Gson().fromJson(stateEntry, StateJson.class);
        if (stateJson == null || stateJson.stateMillis == null) return null;

        SleepStateLog mainState = new SleepStateLog();
        for (int i = 0; i < stateJson.stateMillis.length; i++) {
            // A repeated time keeps the last state given for it, since put replaces the earlier
            // one.
            mainState.states.put(stateJson.stateMillis[i], stateJson.stateData[i]);
        }
        return mainState;
    }

    public final String toJson() {
        Gson gson = new Gson();
        StateJson stateJson = new StateJson();
        stateJson.stateMillis = new long[states.size()];
        stateJson.stateData = new String[states.size()];
        int i = 0;
        // For example, {1000="B", 500="A"} becomes {"t":[500,1000],"d":["A","B"]}.
        for (Map.Entry<Long, String> longStringEntry : states.entrySet()) {
            stateJson.stateMillis[i] = longStringEntry.getKey();
            stateJson.stateData[i] = longStringEntry.getValue();
            i++;
        }
        return gson.toJson(stateJson);
    }

    class StateJson {
        @SerializedName("t")
        public long[] stateMillis;
        @SerializedName("d")
        public String[] stateData;

        private StateJson() {
        }
    }
}
