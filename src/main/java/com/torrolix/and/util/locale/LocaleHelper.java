/*
 * Persists a chosen language in the private "Locale" preferences and applies it to the JVM default
 * locale and the application's resources. restoreLanguage must run first: it records the device
 * language that resetLanguage falls back to, then reapplies the saved choice or that device
 * language.
 */
package com.torrolix.and.util.locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.torrolix.and.util.ApplicationHolder;

import java.util.Locale;

public class LocaleHelper {

    private static final String TAG = "a";
    private static SharedPreferences prefs;
    /**
     * Holds the device language captured by restoreLanguage. Until then it is null, and
     * resetLanguage would fail building a Locale from it.
     */
    private static String language;


    public static void restoreLanguage() {
        language = Locale.getDefault().getLanguage();
        String language = getPreferences().getString("Locale.Helper.Selected.Language", LocaleHelper.language);
        setLanguage(language);
    }

    public static void resetLanguage() {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.remove("Locale.Helper.Selected.Language");
        edit.apply();

        applyLocale(ApplicationHolder.application, language);
    }

    public static void setLanguage(String language) {
        saveLanguage(language);
        applyLocale(ApplicationHolder.application, language);
    }

    private static SharedPreferences getPreferences() {
        if (prefs == null) {
            // Created lazily and cached, so ApplicationHolder.application must be set before the
            // first call.
            prefs = ApplicationHolder.application.getSharedPreferences("Locale", Context.MODE_PRIVATE);
        }

        return prefs;
    }

    private static void saveLanguage(String language) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putString("Locale.Helper.Selected.Language", language);
        edit.apply();
    }

    private static void applyLocale(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources res = context.getResources();

        Configuration config = res.getConfiguration();
        // Changes the configuration in place and pushes it back so later resource lookups use the
        // new language.
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

}
