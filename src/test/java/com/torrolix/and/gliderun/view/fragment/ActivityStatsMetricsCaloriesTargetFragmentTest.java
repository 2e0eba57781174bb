/*
 * Shows ActivityStatsMetricsCaloriesTargetFragment in a plain activity and feeds it day totals
 * through showStats, checking the progress text in plotText. Progress over the target is capped at
 * 100 percent. Totals whose profile has no target leave the shown text as it was.
 */
package com.torrolix.and.gliderun.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.torrolix.and.gliderun.domain.entity.PersonalProfile;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.service.stats.SessionStats;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The calorie target dialog shows the day's progress toward the profile's calorie target. */
@RunWith(RobolectricTestRunner.class)
public class ActivityStatsMetricsCaloriesTargetFragmentTest {

    @Test
    public void progressPastTheTargetStopsAtHundredAndNoTargetShowsNothing() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // shown as the calorie target indicator shows it
        ActivityStatsMetricsCaloriesTargetFragment fragment = new ActivityStatsMetricsCaloriesTargetFragment();
        // executePendingTransactions makes the show take effect at once, so plotText exists before
        // showStats is called.
        fragment.show(activity.getSupportFragmentManager(), ActivityStatsMetricsCaloriesTargetFragment.TAG);
        activity.getSupportFragmentManager().executePendingTransactions();

        PersonalProfile profile = new PersonalProfile();
        profile.calorieDayTarget = 2000;
        TrackActivity day = new TrackActivity();
        day.userProfile = profile;
        SessionTotals totals = new SessionTotals(day);
        // 2400 kcal against a 2000 kcal target is 120%, which must be shown as 100%.
        totals.calories = 2400;
        fragment.showStats(totals, new SessionStats());
        String shown = fragment.plotText.getText().toString();
        assertTrue(shown, shown.contains("100%"));
        assertFalse(shown, shown.contains("120%"));

        // Without a target the previous progress stays.
        profile.calorieDayTarget = 0;
        SessionTotals untargeted = new SessionTotals(day);
        untargeted.calories = 500;
        fragment.showStats(untargeted, new SessionStats());
        assertEquals(shown, fragment.plotText.getText().toString());
    }
}
