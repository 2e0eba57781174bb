/*
 * Describes a session summary (name, date span, distance and duration ranges, session types and
 * metrics) and converts it to and from a compact JSON string through the inner SessionJson shape.
 * toJson copies the scalar fields and writes each enum set as an array of constant names, and
 * fromJson reverses that, mapping names back with valueOf. Bad input is absorbed rather than
 * thrown: fromJson returns null for null or malformed JSON and drops enum names it does not
 * recognize.
 */
package com.torrolix.and.gliderun.domain.entity;

import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.util.Logs;

import java.util.TreeSet;

public class SessionSummary {
    public static final  String SESSION_ANALYTICS_VALUE = "session_analytics.value.";
    public static final double UNKNOWN = 0;
    public String name;

    public long id;

    public long dateStartMillis;
    public long dateEndMillis;
    public double distanceMin;
    public double distanceMax;

    public long durationMax;
    public long durationMin;

    /**
     * The TreeSet keeps each enum constant once, in declaration order, which is also the order
     * toJson writes them in.
     */
    public TreeSet<SessionType> sessionTypes = new TreeSet<>();
    public TreeSet<Metric> metrics = new TreeSet<>();

    public static SessionSummary fromJson(String json) {
        if (json == null) return null;

        com.google.gson.Gson gson = new com.google.gson.Gson();
        SessionJson sessionJson = null;
        try {
            sessionJson = gson.fromJson(json, SessionJson.class);
            // Gson can return null without throwing, so this is a separate null exit from the
            // syntax-error path below.
            if (sessionJson == null) {
                return null;
            }
            SessionSummary result = new SessionSummary();
            result.id = sessionJson.id;
            result.name = sessionJson.name;
            result.dateStartMillis = sessionJson.dateStartMillis;
            result.dateEndMillis = sessionJson.dateEndMillis;
            result.distanceMin = sessionJson.distanceMin;
            result.distanceMax = sessionJson.distanceMax;
            result.durationMin = sessionJson.durationMin;
            result.durationMax = sessionJson.durationMax;
            if (sessionJson.sessionTypes != null) {
                for (String name : sessionJson.sessionTypes) {
                    try {
                        // valueOf throws for a name with no matching constant, so JSON naming a
                        // constant this enum lacks still loads without that entry, and repeated
                        // names collapse into one set entry.
                        result.sessionTypes.add(SessionType.valueOf(name));
                    }catch (IllegalArgumentException ignored) {
                        // Unknown names are skipped
                    }
                }

            }
            if (sessionJson.metrics != null) {
                for (String name : sessionJson.metrics) {
                    try {
                        result.metrics.add(Metric.valueOf(name));
                    } catch (IllegalArgumentException ignored) {
                        // Unknown names are skipped
                    }
                }
            }

            return result;
        } catch (com.google.gson.JsonSyntaxException e) {
            Logs.logException(SessionSummary.class.getSimpleName(),e);
            return null;
        }

    }
    public String toJson() {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        SessionJson json = new SessionJson();
        json.id = id;
        json.name = name;
        json.dateStartMillis = dateStartMillis;
        json.dateEndMillis = dateEndMillis;
        json.distanceMin = distanceMin;
        json.distanceMax = distanceMax;
        json.durationMin = durationMin;
        json.durationMax = durationMax;

        // The arrays are allocated even when a set is empty, so a round trip through fromJson
        // yields empty sets.
        json.metrics = new String[metrics.size()];
        int i = 0;
        for (Metric metric : metrics) {
            json.metrics[i] = metric.name();
            i++;
        }
        // One counter serves both loops, so it must be reset before the second array is filled.
        i = 0;
        json.sessionTypes = new String[sessionTypes.size()];
        for (SessionType sessionType : sessionTypes) {
            json.sessionTypes[i] = sessionType.name();
            i++;
        }

        return  gson.toJson(json);
    }

    /**
     * Wire form with short keys; it holds the enums as plain strings so that parsing never fails
     * on an unknown constant, leaving that check to the valueOf loops.
     */
    class SessionJson {
        @com.google.gson.annotations.SerializedName("id")
        public long id;

        @com.google.gson.annotations.SerializedName("n")
        public String name;

        @com.google.gson.annotations.SerializedName("dS")
        public long dateStartMillis;
        @com.google.gson.annotations.SerializedName("dE")
        public long dateEndMillis;
        @com.google.gson.annotations.SerializedName("diMi")
        public double distanceMin;
        @com.google.gson.annotations.SerializedName("diMa")
        public double distanceMax;
        @com.google.gson.annotations.SerializedName("duMi")
        public long durationMin;

        @com.google.gson.annotations.SerializedName("duMa")
        public long durationMax;

        @com.google.gson.annotations.SerializedName("mT")
        public String[] metrics;
        @com.google.gson.annotations.SerializedName("sT")
        public String[] sessionTypes;

        private SessionJson() {}
    }
}
