/*
 * Checks the FitnessSyncer client in two ways. The first two tests give it a MockHttpTransport
 * that records the request line and returns a fixed JSON reply, which checks the request URL and
 * how source lists are parsed. The sync test stores two runs and a meal locally and puts another
 * provider's activity on a local FitnessSyncerServer. It then signs in through the page
 * SynchronizeActivity shows. After the sync it checks what reached the server, the ids written
 * back, the downloaded session and the bearer token on each call.
 */
package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torrolix.and.gliderun.AndroidHost;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.SynchronizeActivity;
import com.torrolix.and.gliderun.domain.entity.Nutrition;
import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackDataProvider;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.FitnessSyncerManagerService;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model.SourceListResponse;
import com.torrolix.and.gliderun.domain.service.net.oauth.OAuthClient;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.ApplicationHolder;
import com.wuman.android.auth.oauth2.store.SharedPreferencesCredentialStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.FitnessSyncerServer;

/**
 * The FitnessSyncer sync reads and writes its sources and items through this client: here against
 * the FitnessSyncer stand-in (stubs/servers), which the preference fitnesssyncer_url points at.
 */
@RunWith(RobolectricTestRunner.class)
public class FitnessSyncerClientTest {
    /**
     * Epoch milliseconds used as the morning run's start; every other record is placed at
     * whole-hour offsets from it.
     */
    private static final long START = 1773136800000L;

    /**
     * Method, a space and the URL of the last request the mock transport built; overwritten by
     * each call.
     */
    private String requested;

    /**
     * Builds a client whose transport answers every request with the given JSON body and records
     * the request, so no network is used.
     */
    private FitnessSyncerClient client(final String reply) {
        MockHttpTransport transport = new MockHttpTransport() {
            @Override
            public LowLevelHttpRequest buildRequest(String method, String url) {
                requested = method + " " + url;
                return new MockLowLevelHttpRequest().setResponse(new MockLowLevelHttpResponse().setContentType("application/json").setContent(reply));
            }
        };
        return new FitnessSyncerClient(new FitnessSyncerClient.Builder(transport, OAuthClient.jsonFactory, null)
                .setApplicationName("test").setHttpInitializer(new FitnessSyncerRequestInitializer()));
    }

    @Test
    public void listsSourcesUnderTheApiRoot() throws Exception {
        SourceListResponse sources = client("{\"items\":[{\"id\":\"s1\",\"name\":\"Run\",\"enabled\":true}]}").listSources().execute();

        assertEquals("GET https://www.fitnesssyncer.com/api/providers/sources", requested);
        assertEquals(1, sources.items.size());
        assertEquals("s1", sources.items.get(0).id);
        assertEquals(true, sources.items.get(0).enabled);
    }

    @Test
    public void topLevelArrayIsReadUnderData() throws Exception {
        // The reply is a bare array rather than an object holding items.
        SourceListResponse sources = client("[{\"id\":\"a\"},{\"id\":\"b\"}]").listSources().execute();

        // The array is kept under the key data with both entries, while items is an empty list
        // rather than null.
        assertEquals(2, ((List<?>) sources.get("data")).size());
        assertEquals(0, sources.items.size());
    }

    /** A closed run of 10 minutes, one period, a located point a minute. */
    private static TrackActivity storeRun(String name, long start) {
        DataAccess data = DataAccess.getInstance();
        TrackActivity session = new TrackActivity();
        session.userProfile = data.getOrCreatePersonalProfile();
        session.name = name;
        session.sessionType = SessionType.running;
        session.dateStart = new Date(start);
        session.dateEnd = new Date(start + 600000L);
        data.createTrackActivity(session);
        TrackSegment period = new TrackSegment();
        period.session = session;
        period.dateStart = session.dateStart;
        period.dateEnd = session.dateEnd;
        data.createTrackSegment(period, false);
        // i runs from 0 to 10 inclusive, giving 11 points a minute apart across the 10 minutes,
        // the count later checked in the uploaded lap.
        for (int i = 0; i <= 10; i++) {
            TrackPoint point = new TrackPoint();
            point.trackPeriod = period;
            point.date = new Date(start + i * 60000L);
            point.latitude = 48.137154 + i * 0.001;
            point.longitude = 11.576124;
            data.createTrackPoint(point);
        }
        return session;
    }

    /**
     * Polls for up to 30 s, running main-looper work between 50 ms sleeps, and fails naming what
     * was awaited.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Done once the manager service reports neither connecting nor synchronizing.
     */
    private static void awaitSync() throws Exception {
        waitFor("the sync", () -> !FitnessSyncerManagerService.isConnecting() && !FitnessSyncerManagerService.isSynchronizing());
    }

    /**
     * Finds a server-side source by name and fails the test if none matches.
     */
    private static JsonObject source(FitnessSyncerServer server, String name) {
        for (JsonObject source : server.sources()) {
            if (name.equals(source.get("name").getAsString())) return source;
        }
        throw new AssertionError("no source " + name);
    }

    @Test
    public void syncSignsInUploadsSessionsAndNutritionIntoSourcesAndDownloadsASessionCreatedThere() throws Exception {
        FitnessSyncerServer server = new FitnessSyncerServer(0);
        try {
            // The sync takes its base URL from this preference, so it talks to the local server.
            AppSettings.putString("fitnesssyncer_url", server.url());
            // Turns on nutrition upload and the download of sessions from other providers, which
            // the later checks depend on.
            AppSettings.putBoolean("synchronize_finesssyncer_nutrition_upload", true);
            AppSettings.putBoolean("synchronize_fitnesssyncer_session_download_other", true);
            TrackActivity morning = storeRun("Morning run", START);
            // Eight hours later, 8 × 3,600,000 ms. The lunch sits four hours after the start,
            // between the two runs.
            TrackActivity evening = storeRun("Evening run", START + 8 * 3600000L);
            Nutrition lunch = new Nutrition();
            lunch.date = new Date(START + 4 * 3600000L);
            lunch.description = "Pasta";
            lunch.calories = 650;
            DataAccess.getInstance().saveNutrition(lunch, false);
            // A run recorded by another provider's device, which the sync downloads.
            JsonObject watch = new JsonParser().parse("{\"type\":\"Activity\",\"name\":\"Watch\",\"providerType\":\"Watch\",\"enabled\":true}").getAsJsonObject();
            String watchId = server.addSource(watch);
            // The item starts a day after START, lasts 1800 s and has distance 3.0. Locally this
            // becomes a session ending 1,800,000 ms later with about 4828 m, which is 3.0 ×
            // 1609.34.
            String itemId = server.addItem(watchId, new JsonParser().parse("{\"providerType\":\"Watch\",\"type\":\"Activity\",\"activity\":\"running\","
                    + "\"title\":\"Watch run\",\"date\":" + (START + 24 * 3600000L) + ",\"duration\":1800,\"distance\":3.0,\"calories\":300,"
                    + "\"steps\":4000,\"avgHeartrate\":140,\"summary\":false}").getAsJsonObject());
            AndroidHost.install();
            // setup drives the activity through create, start and resume; idling then runs what
            // those steps posted.
            SynchronizeActivity activity = Robolectric.buildActivity(SynchronizeActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            // The tab's Synchronize opens the sign-in page; the page signs in and redirects.
            shadowOf(activity).clickMenuItem(R.id.action_synchronize_fitnesssyncer);
            // The menu action shows the sign-in dialog asynchronously; it is found by its fragment
            // tag.
            waitFor("the sign-in page", () -> activity.getSupportFragmentManager().findFragmentByTag("oauth_dialog") != null);
            Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("oauth_dialog");
            WebView page = (WebView) dialog.getView();
            // The page's URL is fetched directly with redirects turned off, so the 302 and its
            // Location header can be read instead of followed.
            HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
            signIn.setInstanceFollowRedirects(false);
            assertEquals(302, signIn.getResponseCode());
            // Handing the redirect target to the page's WebViewClient does what navigation would:
            // the client sees the redirect URL and completes the sign-in that starts the sync.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, signIn.getHeaderField("Location"));
            awaitSync();

            // The sync created a source named Gliderun Activity holding both runs, morning first.
            List<JsonObject> runs = server.items(source(server, "Gliderun Activity").get("id").getAsString());
            assertEquals(2, runs.size());
            assertEquals("Morning run", runs.get(0).get("title").getAsString());
            assertEquals("running", runs.get(0).get("activity").getAsString());
            // The morning run's first lap holds all 11 stored points.
            assertEquals(11, runs.get(0).getAsJsonObject("gps").getAsJsonArray("lap").get(0).getAsJsonObject().getAsJsonArray("points").size());
            assertEquals("Evening run", runs.get(1).get("title").getAsString());
            // Each uploaded item's itemId is written back to its local session as
            // fitnesssyncerSyncId.
            assertEquals(runs.get(0).get("itemId").getAsString(), DataAccess.getInstance().getTrackActivityById(morning.id).fitnesssyncerSyncId);
            assertEquals(runs.get(1).get("itemId").getAsString(), DataAccess.getInstance().getTrackActivityById(evening.id).fitnesssyncerSyncId);
            // The meal went to a separate source, Gliderun Nutrition, with its description as food
            // and its calories kept.
            List<JsonObject> meals = server.items(source(server, "Gliderun Nutrition").get("id").getAsString());
            assertEquals(1, meals.size());
            assertEquals("Pasta", meals.get(0).get("food").getAsString());
            assertEquals(650, meals.get(0).get("calories").getAsDouble(), 0);
            assertEquals(meals.get(0).get("itemId").getAsString(), DataAccess.getInstance().getNutritionDao().queryForId(lunch.id).fitnesssyncerSyncId);

            // The downloaded session is found by the server item's id, which it stores as its sync
            // id.
            TrackActivity downloaded = (TrackActivity) DataAccess.getInstance().getActivityDao().queryBuilder().where().eq("fitnesssyncerSyncId", itemId).queryForFirst();
            assertNotNull(downloaded);
            assertEquals("Watch run", downloaded.name);
            assertEquals(SessionType.running, downloaded.sessionType);
            // Marked as coming from the external provider.
            assertEquals(TrackDataProvider.external_fitnessyncer, downloaded.dataProvider);
            assertEquals(START + 24 * 3600000L, downloaded.dateStart.getTime());
            assertEquals(START + 24 * 3600000L + 1800000L, downloaded.dateEnd.getTime());
            assertEquals(4828, downloaded.statDistance, 1);

            // Every call carried the token that the sign-in gave and the app kept.
            Credential kept = new Credential(BearerToken.authorizationHeaderAccessMethod());
            // Loads the credential the sign-in stored in the oauth preferences, under the user id
            // NOT_SET.
            new SharedPreferencesCredentialStore(ApplicationHolder.application, "oauth", OAuthClient.jsonFactory).load("NOT_SET", kept);
            // At least one authorization was recorded, so the loop below cannot pass without
            // checking anything.
            assertFalse(server.authorizations().isEmpty());
            for (String authorization : server.authorizations()) {
                assertEquals("Bearer " + kept.getAccessToken(), authorization);
            }
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop();
        }
    }
}
