package com.torrolix.and.gliderun.domain.entity;

public class AlertSettings {
    @com.google.a.a.c(a = "aT")
    public long alertTimeMillis;

    @com.google.a.a.c(a = "aTBe")
    public boolean alertTimeBeep;
    @com.google.a.a.c(a = "aTVi")
    public boolean alertTimeVibrate;
    @com.google.a.a.c(a = "aTVo")
    public boolean alertTimeVoice;
    @com.google.a.a.c(a = "aTTo")
    public boolean alertTimeToast;

    @com.google.a.a.c(a= "aD")
    public double alertDistance;

    @com.google.a.a.c(a = "aDBe")
    public boolean alertDistanceBeep;
    @com.google.a.a.c(a = "aDVi")
    public boolean alertDistanceVibrate;
    @com.google.a.a.c(a = "aDVo")
    public boolean alertDistanceVoice;
    @com.google.a.a.c(a = "aDTo")
    public boolean alertDistanceToast;

    @com.google.a.a.c(a = "aPoMa")
    public double alertPowerMax;
    @com.google.a.a.c(a = "aPoMi")    public double alertPowerMin;
    @com.google.a.a.c(a = "aPoBe")
    public boolean alertPowerBeep;
    @com.google.a.a.c(a = "aPoVi")
    public boolean alertPowerVibrate;
    @com.google.a.a.c(a = "aPoVo")
    public boolean alertPowerVoice;
    @com.google.a.a.c(a = "aPoTo")
    public boolean alertPowerToast;


    @com.google.a.a.c(a = "aCMa")
    public int alertCadenceMax;
    @com.google.a.a.c(a = "aCMi")    public int alertCadenceMin;
    @com.google.a.a.c(a = "aCBe")
    public boolean alertCadenceBeep;
    @com.google.a.a.c(a = "aCVi")
    public boolean alertCadenceVibrate;
    @com.google.a.a.c(a = "aCVo")
    public boolean alertCadenceVoice;
    @com.google.a.a.c(a = "aCTo")
    public boolean alertCadenceToast;

    /**
     * targetCadence takes no part in any of the checks below.
     */
    @com.google.a.a.c(a = "tC")
    public int targetCadence;

    @com.google.a.a.c(a = "aHRMa")
    public int alertHeartRateMax;
    @com.google.a.a.c(a = "aHRMi")
    public int alertHeartRateMin;
    @com.google.a.a.c(a = "aHRBe")
    public boolean alertHeartRateBeep;
    @com.google.a.a.c(a = "aHRVi")
    public boolean alertHeartRateVibrate;
    @com.google.a.a.c(a = "aHRVo")
    public boolean alertHeartRateVoice;
    @com.google.a.a.c(a = "aHRTo")
    public boolean alertHeartRateToast;

    @com.google.a.a.c(a = "aSPMa")
    public double alertSpeedPaceMax;
    @com.google.a.a.c(a = "aSPMi")
    public double alertSpeedPaceMin;

    @com.google.a.a.c(a = "aSPBe")
    public boolean alertSpeedPaceBeep;
    @com.google.a.a.c(a = "aSPVi")
    public boolean alertSpeedPaceVibrate;
    @com.google.a.a.c(a = "aSPVo")
    public boolean alertSpeedPaceVoice;
    @com.google.a.a.c(a = "aSPTo")
    public boolean alertSpeedPaceToast;


    /**
     * Each check needs at least one channel (beep, toast, vibrate or voice) and a positive
     * threshold. A zero or negative threshold keeps the alert off, whatever channels are set.
     */
    public boolean isAlertTime() {
        return (alertTimeBeep || alertTimeToast  || alertTimeVibrate || alertTimeVoice) && alertTimeMillis > 0;
    }

    public boolean isAlertDistance() {
        return (alertDistanceBeep || alertDistanceToast  || alertDistanceVibrate || alertDistanceVoice) && alertDistance > 0;
    }

    public boolean isAlertPower() {
        // For ranged alerts one positive bound is enough. Min 0 and max 250 with beep set turns
        // the power alert on; min 0 and max 0 keeps it off.
        return (alertPowerBeep || alertPowerToast  || alertPowerVibrate || alertPowerVoice) && (alertPowerMin > 0 || alertPowerMax > 0);
    }

    public boolean isAlertCadence() {
        return (alertCadenceBeep || alertCadenceToast  || alertCadenceVibrate || alertCadenceVoice) && (alertCadenceMin > 0 || alertCadenceMax > 0);
    }

    public boolean isAlertHeartRate() {
        return (alertHeartRateBeep || alertHeartRateToast  || alertHeartRateVibrate || alertHeartRateVoice) && (alertHeartRateMin > 0 || alertHeartRateMax > 0);
    }

    public boolean isAlertSpeedPace() {
        return (alertSpeedPaceBeep || alertSpeedPaceToast  || alertSpeedPaceVibrate || alertSpeedPaceVoice) && (alertSpeedPaceMin > 0 || alertSpeedPaceMax > 0);
    }




}
