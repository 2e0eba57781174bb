/*
 * Adds SessionsAnalyticsListFragment to a plain AppCompatActivity and checks its list adapter once
 * the session service binds. Each test starts SessionService under Robolectric and registers its
 * binder for the service's intent, so the fragment's bind connects to that instance. Saved
 * analytics are written beforehand to AppSettings as JSON, under SESSION_ANALYTICS_VALUE followed
 * by the id. The second test then submits a search query and checks which entries remain.
 */
package com.torrolix.and.gliderun.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.torrolix.and.gliderun.domain.entity.SessionSummary;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The analytics list loads the saved analytics once its session service is bound. */
@RunWith(RobolectricTestRunner.class)
public class SessionsAnalyticsListFragmentTest {

    @Test
    public void listsTheSavedAnalyticsWhenTheServiceIsBound() {
        Application app = RuntimeEnvironment.getApplication();
        SessionService sessions = Robolectric.setupService(SessionService.class);
        // Registers the service's binder for an intent naming SessionService, so a bind from the
        // fragment connects to this very instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SessionService.class),
                new ComponentName(app, SessionService.class), sessions.onBind(null));
        SessionSummary hills = new SessionSummary();
        hills.id = 7;
        hills.name = "Hills";
        // The analytics is stored as JSON under the key prefix followed by its id, 7, which is
        // where the list is expected to load it from.
        AppSettings.putString(SessionSummary.SESSION_ANALYTICS_VALUE + hills.id, hills.toJson());

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SessionsAnalyticsListFragment list = new SessionsAnalyticsListFragment();
        // commitNow attaches the fragment at once. Idling the main looper then delivers the
        // service connection so the list can load.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, list.getListAdapter().getCount());
        assertEquals("Hills", ((SessionSummary) list.getListAdapter().getItem(0)).name);
    }

    @Test
    public void aSearchListsTheAnalyticsWhoseNameHoldsIt() {
        Application app = RuntimeEnvironment.getApplication();
        SessionService sessions = Robolectric.setupService(SessionService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SessionService.class),
                new ComponentName(app, SessionService.class), sessions.onBind(null));
        String[] names = {"Hills", "Flats"};
        for (int i = 0; i < names.length; i++) {
            SessionSummary saved = new SessionSummary();
            // The ids are 7 and 8, so each name gets its own key.
            saved.id = 7 + i;
            saved.name = names[i];
            AppSettings.putString(SessionSummary.SESSION_ANALYTICS_VALUE + saved.id, saved.toJson());
        }

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SessionsAnalyticsListFragment list = new SessionsAnalyticsListFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getListAdapter().getCount());

        // The query "hill" must match "Hills" despite the different case, while "Flats" drops out,
        // leaving one row.
        list.onQueryTextSubmit("hill");
        assertEquals(1, list.getListAdapter().getCount());
        assertEquals("Hills", ((SessionSummary) list.getListAdapter().getItem(0)).name);
    }
}
