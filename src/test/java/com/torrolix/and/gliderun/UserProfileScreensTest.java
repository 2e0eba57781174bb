/*
 * Checks the drawer's personal-profile screens of MainActivity against values written through
 * DataAccess before the activity is built. It also checks that saving the profile editor keeps a
 * null birth date null. Navigation goes through MainActivity.navigateTo with nav items looked up
 * by name, and each screen is awaited with SimulatedBand.waitFor so that background loading can
 * finish between polls.
 */
package com.torrolix.and.gliderun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torrolix.and.gliderun.domain.NavItems;
import com.torrolix.and.gliderun.domain.entity.PersonalProfile;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.view.fragment.BodyMetricsListFragment;
import com.torrolix.and.gliderun.view.fragment.UserProfileFragment;
import com.torrolix.and.gliderun.view.fragment.UserProfileTargetsListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The personal data screens of the drawer's profile group show what is stored: the profile's heart
 * rates, the daily targets' values, and Back from the measurements returns to the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProfileScreensTest {

    /**
     * Returns the fragment of this type only if it is resumed, or null otherwise. Fragments that
     * are still held but are paused or on the back stack are skipped. That is what lets the Back
     * check see the profile screen in front again.
     */
    private static <T extends Fragment> T shown(MainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isResumed()) return type.cast(fragment);
        }
        return null;
    }

    /**
     * Assumes the fragment's view has been created. Called earlier, getView returns null and this
     * throws.
     */
    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void theProfileScreensShowTheStoredValues() throws Exception {
        AndroidHost.install();
        // The profile is stored before MainActivity is built, so the screens read these values
        // from the database.
        PersonalProfile profile = DataAccess.getInstance().getOrCreatePersonalProfile();
        profile.heartRateMax = 188;
        profile.heartRateRest = 52;
        // 2.5 is later matched as the start of the single target row's value text.
        profile.hydrationDayTarget = 2.5;
        DataAccess.getInstance().savePersonalProfile(profile, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted during activity setup before the first navigation.
        shadowOf(Looper.getMainLooper()).idle();

        activity.navigateTo(NavItems.findByName("NAV_ITEM_PREFIX_PERSONAL_PROFILE_MAIN"), false, null);
        SimulatedBand.waitFor("the profile", () -> shown(activity, UserProfileFragment.class) != null);
        // Looked up once, after the wait has made sure it is non-null.
        UserProfileFragment profileScreen = shown(activity, UserProfileFragment.class);
        // Loaded on a background thread: the rates show with their unit once it is done.
        SimulatedBand.waitFor("the heart rates", () -> text(profileScreen, R.id.personal_profile_heart_rate_rest).contains("bpm"));
        // The shown text serves as the assertion message, so a failure reports what was actually
        // displayed.
        assertTrue(text(profileScreen, R.id.personal_profile_heart_rate_max), text(profileScreen, R.id.personal_profile_heart_rate_max).contains("188"));
        assertTrue(text(profileScreen, R.id.personal_profile_heart_rate_rest), text(profileScreen, R.id.personal_profile_heart_rate_rest).contains("52"));

        activity.navigateTo(NavItems.findByName("NAV_ITEM_PREFIX_PERSONAL_PROFILE_TARGETS"), false, null);
        // The adapter may be set after the fragment resumes, so both are awaited before the list
        // is read.
        SimulatedBand.waitFor("the targets", () -> shown(activity, UserProfileTargetsListFragment.class) != null
                && shown(activity, UserProfileTargetsListFragment.class).getListAdapter() != null);
        ListView targets = shown(activity, UserProfileTargetsListFragment.class).getListView();
        ListAdapter rows = targets.getAdapter();
        // Hydration is the only target set.
        assertEquals(1, rows.getCount());
        // Row 0 is built with no recycled view. Its value only has to start with 2.5, which leaves
        // room for a unit after it.
        assertTrue(((TextView) rows.getView(0, null, targets).findViewById(R.id.user_profile_target_value)).getText().toString().startsWith("2.5"));

        activity.navigateTo(NavItems.findByName("NAV_ITEM_PREFIX_PERSONAL_MEASUREMENTS"), false, null);
        SimulatedBand.waitFor("the measurements", () -> shown(activity, BodyMetricsListFragment.class) != null);
        // Back pops the measurements screen, so the profile fragment has to become the resumed one
        // again.
        activity.onBackPressed();
        SimulatedBand.waitFor("the profile after Back", () -> shown(activity, UserProfileFragment.class) != null);
    }

    @Test
    public void savingTheProfileLeavesAnUnsetBirthDateUnset() throws Exception {
        AndroidHost.install();
        UserProfileEditActivity activity = Robolectric.buildActivity(UserProfileEditActivity.class).setup().get();
        // The editing fragment is the one placed in the activity's container view.
        Fragment edit = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Loaded on a background thread: the weight shows (unknown) once it is done.
        SimulatedBand.waitFor("the profile", () -> text(edit, R.id.personal_profile_weight).length() > 0);

        ((TextView) edit.getView().findViewById(R.id.personal_profile_heart_rate_rest)).setText("52");
        // The save is triggered through the menu item. The stored rate is polled until it reads
        // 52, because the write is not awaited by the click.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        SimulatedBand.waitFor("the save", () -> DataAccess.getInstance().getOrCreatePersonalProfile().heartRateRest == 52);
        // The birth date was never set and is still null after the save, re-read from the stored
        // profile.
        assertNull(DataAccess.getInstance().getOrCreatePersonalProfile().birthDate);
    }
}
