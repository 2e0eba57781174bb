/*
 * Robolectric tests of MainActivity. Each test builds the activity after AndroidHost.install(),
 * drains the main looper, and then reads the fragment manager, the navigation drawer's adapter or
 * the messages dialog's RecyclerView. The drawer test clicks every item in adapter order. It tells
 * an item that starts an activity from one that swaps a fragment by whether a started intent with
 * a component is queued. The two setup-card tests differ only in what is stored before the
 * activity is built: nothing, or a paired band and a day step target.
 */
package com.torrolix.and.gliderun;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrolix.and.gliderun.domain.NavItem;
import com.torrolix.and.gliderun.domain.entity.PersonalProfile;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.view.fragment.DashboardContainerFragment;
import com.torrolix.and.gliderun.view.fragment.dialog.MessagesDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: the dashboard first, then every drawer item opens its screen or activity; the
 * first start's messages list the goals and wearables still to set up.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs every task queued on the main looper, so posted fragment transactions and callbacks
     * finish before the next assertion; it is called after each build and click.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns true only for a fragment of the type, or of a subclass since isInstance accepts
     * those, that is currently added; a listed fragment that is not added does not count.
     */
    private static boolean shows(MainActivity activity, Class<?> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded()) return true;
        }
        return false;
    }

    @Test
    public void startsOnTheDashboardAndEachDrawerItemOpensItsScreen() throws Exception {
        AndroidHost.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue("the dashboard is the first screen", shows(activity, DashboardContainerFragment.class));

        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        for (int position = 0; position < drawer.getAdapter().getCount(); position++) {
            NavItem item = (NavItem) drawer.getAdapter().getItem(position);
            // The row's view is freshly created by the adapter, and the position doubles as the
            // item id.
            drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
            idle();
            // getNextStartedActivity pops the queued intent, so each click's intent is read once
            // and cannot be seen again by the next iteration.
            Intent started = shadowOf(activity).getNextStartedActivity();
            // An intent without a component falls through to the fragment check; an item with
            // neither a started activity nor a fragmentClass is clicked but asserts nothing.
            if (started != null && started.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
                assertNotNull(item.name, Robolectric.buildActivity(screen, started).setup().get());
                idle();
            } else if (item.fragmentClass != null) {
                assertTrue(item.name, shows(activity, item.fragmentClass));
            }
        }
    }

    /** The cards of the messages dialog the first start opens. */
    private static List<String> setupCards(MainActivity activity) throws Exception {
        // The dialog is found by its tag; the cast and getView rely on the first start having
        // shown it.
        MessagesDialogFragment messages = (MessagesDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(MessagesDialogFragment.TAG);
        RecyclerView cards = (RecyclerView) messages.getView().findViewById(R.id.messages_recycler);
        // The adapter is polled for because it may be set after the looper was drained.
        SimulatedBand.waitFor("the messages", () -> cards.getAdapter() != null);
        List<String> titles = new ArrayList<>();
        for (int position = 0; position < cards.getAdapter().getItemCount(); position++) {
            // Each position is bound into a new holder of view type 0 rather than read from
            // laid-out children, so every card's title is read even when the list has laid none
            // out.
            RecyclerView.ViewHolder card = cards.getAdapter().createViewHolder(cards, 0);
            cards.getAdapter().bindViewHolder(card, position);
            titles.add(((TextView) card.itemView.findViewById(R.id.message_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void theFirstStartListsTheGoalsAndWearablesToSetUpUntilThereAreSome() throws Exception {
        AndroidHost.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        List<String> cards = setupCards(activity);
        // The titles themselves form the failure message, so a missing card shows what was listed
        // instead.
        assertTrue(cards.toString(), cards.contains("Goals!") && cards.contains("Wearables"));
    }

    @Test
    public void theFirstStartLeavesOutTheGoalsAndWearablesThatAreSet() throws Exception {
        // The band is paired and the profile's step target saved before the activity is built, so
        // both are in place when the first start builds its messages.
        SimulatedBand.paired();
        AndroidHost.install();
        PersonalProfile profile = DataAccess.getInstance().getOrCreatePersonalProfile();
        profile.pedometerDayStepTarget = 10000;
        DataAccess.getInstance().savePersonalProfile(profile, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        List<String> cards = setupCards(activity);
        assertFalse(cards.toString(), cards.contains("Goals!") || cards.contains("Wearables"));
    }
}
