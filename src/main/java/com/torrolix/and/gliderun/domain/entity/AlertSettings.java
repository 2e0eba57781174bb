/*
 * Holds alert settings for six measures: time, distance, power, cadence, heart rate and
 * speed/pace. Each measure has a threshold, or a min/max pair, plus four delivery flags for beep,
 * vibrate, voice and toast. The short SerializedName keys are what Gson writes and reads, so
 * renaming a Java field leaves stored JSON readable, but changing a key does not. The isAlert
 * methods combine each group's flags with its threshold to decide whether that alert is active.
 */
package com.torrolix.and.gliderun.domain.entity;

public class AlertSettings {
    /**
     * A key absent from the JSON leaves its field at the Java default, so a missing flag reads as
     * false and a missing threshold as 0, which the isAlert checks treat as off.
     */
    @com.google.gson.annotations.SerializedName("aT")
    public long alertTimeMillis;

    @com.google.gson.annotations.SerializedName("aTBe")
    public boolean alertTimeBeep;
    @com.google.gson.annotations.SerializedName("aTVi")
    public boolean alertTimeVibrate;
    @com.google.gson.annotations.SerializedName("aTVo")
    public boolean alertTimeVoice;
    @com.google.gson.annotations.SerializedName("aTTo")
    public boolean alertTimeToast;

    @com.google.gson.annotations.SerializedName("aD")
    public double alertDistance;

    @com.google.gson.annotations.SerializedName("aDBe")
    public boolean alertDistanceBeep;
    @com.google.gson.annotations.SerializedName("aDVi")
    public boolean alertDistanceVibrate;
    @com.google.gson.annotations.SerializedName("aDVo")
    public boolean alertDistanceVoice;
    @com.google.gson.annotations.SerializedName("aDTo")
    public boolean alertDistanceToast;

    @com.google.gson.annotations.SerializedName("aPoMa")
    public double alertPowerMax;
    @com.google.gson.annotations.SerializedName("aPoMi")    public double alertPowerMin;
    @com.google.gson.annotations.SerializedName("aPoBe")
    public boolean alertPowerBeep;
    @com.google.gson.annotations.SerializedName("aPoVi")
    public boolean alertPowerVibrate;
    @com.google.gson.annotations.SerializedName("aPoVo")
    public boolean alertPowerVoice;
    @com.google.gson.annotations.SerializedName("aPoTo")
    public boolean alertPowerToast;


    @com.google.gson.annotations.SerializedName("aCMa")
    public int alertCadenceMax;
    @com.google.gson.annotations.SerializedName("aCMi")    public int alertCadenceMin;
    @com.google.gson.annotations.SerializedName("aCBe")
    public boolean alertCadenceBeep;
    @com.google.gson.annotations.SerializedName("aCVi")
    public boolean alertCadenceVibrate;
    @com.google.gson.annotations.SerializedName("aCVo")
    public boolean alertCadenceVoice;
    @com.google.gson.annotations.SerializedName("aCTo")
    public boolean alertCadenceToast;

    /**
     * Unlike the alert groups, this value has no delivery flags and no isAlert check in this
     * class.
     */
    @com.google.gson.annotations.SerializedName("tC")
    public int targetCadence;

    @com.google.gson.annotations.SerializedName("aHRMa")
    public int alertHeartRateMax;
    @com.google.gson.annotations.SerializedName("aHRMi")
    public int alertHeartRateMin;
    @com.google.gson.annotations.SerializedName("aHRBe")
    public boolean alertHeartRateBeep;
    @com.google.gson.annotations.SerializedName("aHRVi")
    public boolean alertHeartRateVibrate;
    @com.google.gson.annotations.SerializedName("aHRVo")
    public boolean alertHeartRateVoice;
    @com.google.gson.annotations.SerializedName("aHRTo")
    public boolean alertHeartRateToast;

    @com.google.gson.annotations.SerializedName("aSPMa")
    public double alertSpeedPaceMax;
    @com.google.gson.annotations.SerializedName("aSPMi")
    public double alertSpeedPaceMin;

    @com.google.gson.annotations.SerializedName("aSPBe")
    public boolean alertSpeedPaceBeep;
    @com.google.gson.annotations.SerializedName("aSPVi")
    public boolean alertSpeedPaceVibrate;
    @com.google.gson.annotations.SerializedName("aSPVo")
    public boolean alertSpeedPaceVoice;
    @com.google.gson.annotations.SerializedName("aSPTo")
    public boolean alertSpeedPaceToast;


    /**
     * True only when at least one delivery flag is set and the interval is positive; with
     * alertTimeMillis at 0 or below the alert is off even if every flag is on.
     */
    public boolean isAlertTime() {
        return (alertTimeBeep || alertTimeToast  || alertTimeVibrate || alertTimeVoice) && alertTimeMillis > 0;
    }

    public boolean isAlertDistance() {
        return (alertDistanceBeep || alertDistanceToast  || alertDistanceVibrate || alertDistanceVoice) && alertDistance > 0;
    }

    /**
     * Range check: either bound being positive is enough, so min 0 and max 300 with toast on
     * returns true, while both bounds at 0 return false whatever the flags say.
     */
    public boolean isAlertPower() {
        return (alertPowerBeep || alertPowerToast  || alertPowerVibrate || alertPowerVoice) && (alertPowerMin > 0 || alertPowerMax > 0);
    }

    /**
     * Same rule as power, with int bounds: min 0, max 180 and beep on makes this alert active.
     */
    public boolean isAlertCadence() {
        return (alertCadenceBeep || alertCadenceToast  || alertCadenceVibrate || alertCadenceVoice) && (alertCadenceMin > 0 || alertCadenceMax > 0);
    }

    public boolean isAlertHeartRate() {
        return (alertHeartRateBeep || alertHeartRateToast  || alertHeartRateVibrate || alertHeartRateVoice) && (alertHeartRateMin > 0 || alertHeartRateMax > 0);
    }

    /**
     * Same rule for speed/pace; min is not compared with max here, so a min larger than max still
     * counts as active.
     */
    public boolean isAlertSpeedPace() {
        return (alertSpeedPaceBeep || alertSpeedPaceToast  || alertSpeedPaceVibrate || alertSpeedPaceVoice) && (alertSpeedPaceMin > 0 || alertSpeedPaceMax > 0);
    }




}
