/*
 * Builds PreferencesActivity, takes the PreferencesFragment hosted in android.R.id.content, and
 * clicks each entry of its root screen in order. After each click it checks that the activity
 * started has a class name built from that entry's label.
 */
package com.torrolix.and.gliderun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceScreen;

import com.torrolix.and.gliderun.view.fragment.PreferencesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The drawer's preferences item opens PreferencesActivity, the only way to the other preference screens. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    @Test
    public void rootScreenOpensEachPreferencesScreen() {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        PreferencesFragment fragment = (PreferencesFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(fragment.isAdded());

        PreferenceScreen screen = fragment.getPreferenceScreen();
        // Labels in the root screen's order: the i-th click must start Preferences plus the label
        // plus Activity, so index 2, Sensor, starts PreferencesSensorActivity.
        String[] screens = {"General", "Tracking", "Sensor", "Notification", "AudioMedia", "Syncronization", "Admin"};
        // The count check makes an added or removed entry fail here rather than shift every later
        // name.
        assertEquals(screens.length, screen.getPreferenceCount());
        for (int i = 0; i < screens.length; i++) {
            // the click that the preference list hands on
            screen.onItemClick(null, null, i, 0);
            // The started intent is popped on each pass, so every click is checked against its own
            // intent only.
            assertEquals("com.torrolix.and.gliderun.Preferences" + screens[i] + "Activity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
