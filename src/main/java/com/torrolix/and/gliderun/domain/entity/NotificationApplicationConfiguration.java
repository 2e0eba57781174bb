/*
 * Holds one app's notification settings, stored with Gson under short JSON keys, along with three
 * shared presets and a factory for defaults. The static block fills in the presets once they are
 * built. The factory makes a fresh, enabled configuration and picks the category "msg" for package
 * names in the fixed messaging list, or "app" for any other.
 */
package com.torrolix.and.gliderun.domain.entity;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

public final class NotificationApplicationConfiguration {
    /**
     * The presets are public objects whose fields are not final, so any change to one is seen by
     * all code that uses it.
     */
    public static final NotificationApplicationConfiguration DEFAULT_VIBRATION = new NotificationApplicationConfiguration();
    public static final NotificationApplicationConfiguration DEFAULT_VIBRATION_HR = new NotificationApplicationConfiguration();
    public static final NotificationApplicationConfiguration DEFAULT_PHONE = new NotificationApplicationConfiguration();
    public static final int REPETITION_MAX = 5;
    /**
     * Package names are matched by exact string equality in the factory.
     */
    private static final List<String> messageApps = Arrays.asList("com.google.android.gm", "com.whatsapp", "com.facebook.orca", "com.viber.voip", "com.skype.raider", "jp.naver.line.android", "com.google.android.talk", "org.telegram.messenger");

    static {
        DEFAULT_VIBRATION.vibrationRepetition = 1;
        DEFAULT_VIBRATION.vibration = "standard";
        DEFAULT_VIBRATION_HR.vibrationRepetition = 1;
        DEFAULT_VIBRATION_HR.vibration = "standard";
        DEFAULT_VIBRATION_HR.category = "hr";
        DEFAULT_VIBRATION_HR.audio = "short";

        DEFAULT_PHONE.vibrationRepetition = 1;
        DEFAULT_PHONE.vibration = "standard";
        DEFAULT_PHONE.category = "phone_call";
    }

    /**
     * Gson reads and writes these short keys, so a Java field can be renamed safely, but changing
     * a key stops stored JSON from loading into that field.
     */
    @SerializedName("id")
    public long id;
    @SerializedName("cat")
    public String category;
    @SerializedName("e")
    public boolean enabled;
    @SerializedName("pN")
    public String packageName;
    @SerializedName("vibr")
    public int vibrationRepetition;
    @SerializedName("del")
    public boolean delay;
    @SerializedName("vib")
    public String vibration;
    @SerializedName("vis")
    public String visual;
    @SerializedName("aud")
    public String audio;
    @SerializedName("dAl")
    public boolean deliverAll;
    @SerializedName("dOC")
    public boolean deliverOnConnect;
    @SerializedName("fil")
    public String filter;

    /**
     * Passes null, so packageName stays null and the category stays "app".
     */
    public static NotificationApplicationConfiguration createDefaultNotificationApplicationConfiguration() {
        return createDefaultNotificationApplicationConfiguration(null);
    }

    public static NotificationApplicationConfiguration createDefaultNotificationApplicationConfiguration(String packageName) {
        NotificationApplicationConfiguration notificationApplicationConfiguration = new NotificationApplicationConfiguration();
        notificationApplicationConfiguration.enabled = true;
        notificationApplicationConfiguration.packageName = packageName;
        notificationApplicationConfiguration.category = "app";

        // Example: "com.whatsapp" is in the list and gets "msg", while any package not in the list
        // keeps "app".
        if (packageName != null && messageApps.contains(packageName)) {
            notificationApplicationConfiguration.category = "msg";
        }

        // Fields not set here, such as id, delay, deliverAll, deliverOnConnect and filter, keep
        // Java's defaults of 0, false or null.
        notificationApplicationConfiguration.vibrationRepetition = 1;
        notificationApplicationConfiguration.audio = "short";
        notificationApplicationConfiguration.vibration = "standard";
        notificationApplicationConfiguration.visual = "green";
        return notificationApplicationConfiguration;
    }

    @Override
    public final String toString() {
        // Gives a short form with only the fields most often needed when reading logs.
        return "Nac(" + packageName + ", " + enabled + ", vib=" + vibration + ", vis=" + visual + ", rep=" + vibrationRepetition + ")";
    }
}
