/*
 * Runs the app's server synchronization end to end against a stub GliderunServer listening on
 * local ports. The server's address is typed into the Synchronization preference screen, and the
 * synchronize screen's menu item starts each sync. The sign-in dialog is answered by following the
 * stub's redirect. After a sync the test reads the server back over HTTP and compares it with
 * DataAccess: uploads of each kind, server ids written back as gliderunSyncId, the download of a
 * session posted by another client, and a re-upload after the sync ids are cleared. Each test
 * creates and starts its own server, and stopServer stops it afterwards.
 */
package com.torrolix.and.gliderun.domain.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torrolix.and.gliderun.AndroidHost;
import com.torrolix.and.gliderun.PreferencesAdminActivity;
import com.torrolix.and.gliderun.PreferencesSyncronizationActivity;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.SynchronizeActivity;
import com.torrolix.and.gliderun.domain.entity.Equipment;
import com.torrolix.and.gliderun.domain.entity.Nutrition;
import com.torrolix.and.gliderun.domain.entity.PersonalProfile;
import com.torrolix.and.gliderun.domain.entity.PersonalProfileMeasurement;
import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.view.fragment.SynchronizeGliderunServerFragment;
import com.torrolix.and.service.binding.ServiceBinder;

import org.codehaus.jackson.map.util.ISO8601Utils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubserver.GliderunServer;

/**
 * The sync with the app's own server as the synchronize screen starts it, against the replacement
 * server that the Synchronization preferences point the app at.
 */
@RunWith(RobolectricTestRunner.class)
public class GliderunServerManagerServiceTest {
    /**
     * A fixed start in epoch milliseconds for all stored dates. Offsets of 86400000 ms put the
     * walk and the posted run 24 hours apart from the ride.
     */
    private static final long START = 1773136800000L;

    /**
     * Assigned on the first line of each test.
     */
    private GliderunServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper's pending tasks. Preference dialogs, fragment transactions and service
     * callbacks posted there happen only during these calls.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The server's address and ports, typed into the Synchronization preferences; upload and download on. */
    private void enterServerPreferences() {
        PreferencesSyncronizationActivity activity = Robolectric.buildActivity(PreferencesSyncronizationActivity.class).setup().get();
        // The preference fragment is the one placed in android.R.id.content.
        PreferenceFragment fragment = (PreferenceFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        // The ports are read from the running server rather than fixed.
        type(screen, "gliderun_server_address", "127.0.0.1");
        type(screen, "gliderun_server_port", String.valueOf(server.apiPort()));
        type(screen, "gliderun_server_auth_port", String.valueOf(server.authPort()));
        click(screen, "synchronize_gliderun_upload");
        click(screen, "synchronize_gliderun_download");
        activity.finish();
    }

    /**
     * Finds the direct child preference with this key and delivers the list click a tap would
     * give. It then idles so that any dialog the click opens is shown. Nested screens are not
     * searched, and a missing key throws an AssertionError naming it.
     */
    private static void click(PreferenceScreen screen, String key) {
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (key.equals(screen.getPreference(i).getKey())) {
                screen.onItemClick(null, null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError(key);
    }

    /**
     * Opens the edit-text preference's dialog by clicking it, sets the text, and confirms with the
     * positive button. The dialog is taken as the latest one shown, so it must be this
     * preference's. It finally checks that the preference holds exactly the typed text.
     */
    private static void type(PreferenceScreen screen, String key, String text) {
        click(screen, key);
        EditTextPreference preference = (EditTextPreference) screen.findPreference(key);
        preference.getEditText().setText(text);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(text, preference.getText());
    }

    /**
     * Taps the gliderunserver tab's Synchronize and answers this attempt's log; when signIn, the
     * sign-in page redirects with its code, as the browser would.
     */
    private static String synchronize(SynchronizeActivity activity, boolean signIn) throws Exception {
        // The log's length before the click, or 0 while no log exists yet, marks where this
        // attempt's text begins.
        StringBuilder before = GliderunServerManagerService.getLog();
        int from = before != null ? before.length() : 0;
        shadowOf(activity).clickMenuItem(R.id.action_synchronize_gliderunserver);
        boolean signedIn = false;
        // Polls for up to 60 seconds while the service is connecting, synchronizing or still
        // connected. The do-while always runs at least one idle round after the click.
        long deadline = System.currentTimeMillis() + 60000;
        do {
            idle();
            // Looked up by its tag on every round, since the dialog exists only once the sync asks
            // for sign-in.
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("oauth_dialog");
            // The dialog is answered at most once. Its view is the WebView, whose last loaded URL
            // is the stub's sign-in page. That page's 302 target, which carries the code, is
            // handed to the WebView client as a navigation the browser would make.
            if (!signedIn && dialog != null && dialog.getView() != null) {
                WebView page = (WebView) dialog.getView();
                String redirect = location(shadowOf(page).getLastLoadedUrl());
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
                signedIn = true;
            }
            Thread.sleep(20);
        } while ((GliderunServerManagerService.isConnecting() || GliderunServerManagerService.isSynchronizing()
                || GliderunServerManagerService.isConnected()) && System.currentTimeMillis() < deadline);
        idle();
        // Keeps only the text appended since the click.
        String log = GliderunServerManagerService.getLog().substring(from);
        // signIn says whether a sign-in dialog was expected; the log becomes the failure message.
        assertEquals(log, signIn, signedIn);
        return log;
    }

    /**
     * Builds the synchronize screen and switches it to the app server's tab, whose menu holds the
     * synchronize item used by synchronize.
     */
    private static SynchronizeActivity synchronizeScreen() {
        SynchronizeActivity activity = Robolectric.buildActivity(SynchronizeActivity.class).setup().get();
        activity.showTab(SynchronizeGliderunServerFragment.class.getName());
        idle();
        return activity;
    }

    /** Where the page at url redirects to. */
    private static String location(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so that the 302 status and its Location header can be read.
        // Any other status fails the test.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    /** Another client of the same user: signs in at the server's sign-in and answers its token. */
    private String signIn() throws Exception {
        String redirect = location("http://127.0.0.1:" + server.authPort() + "/uaa/oauth/authorize?response_type=code&client_id=test&redirect_uri=http://test.invalid/cb");
        // The code is everything after the first "code=", and the +5 skips those five characters;
        // for example, ".../cb?code=abc" gives "abc".
        String code = redirect.substring(redirect.indexOf("code=") + 5);
        // Exchanges the code at the token endpoint with the same redirect URI and returns the
        // access_token from the JSON reply.
        return call("POST", "http://127.0.0.1:" + server.authPort() + "/uaa/oauth/token", null,
                "grant_type=authorization_code&code=" + code + "&redirect_uri=http://test.invalid/cb").get("access_token").getAsString();
    }

    private JsonObject api(String method, String path, String token, String body) throws Exception {
        return call(method, "http://127.0.0.1:" + server.apiPort() + "/api/v1/" + path, token, body);
    }

    /**
     * Sends an optional bearer token and an optional body. The body goes as JSON when it starts
     * with "{" and as a URL-encoded form otherwise. Any status of 300 or more fails the test, and
     * the reply is parsed as a single JSON object.
     */
    private static JsonObject call(String method, String url, String token, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertTrue(url + " " + connection.getResponseCode(), connection.getResponseCode() < 300);
        try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in).getAsJsonObject();
        }
    }

    /** The resources of one kind that the server holds. */
    private List<JsonObject> held(String kind, String token) throws Exception {
        // Lists only the first summary page (page=0) and then fetches each resource by id.
        // Sessions come from sessions_extended, so their trackPeriods and trackPoints are
        // included.
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement summary : api("GET", kind + "_summary?page=0", token, null).getAsJsonArray("content")) {
            String id = summary.getAsJsonObject().get("id").getAsString();
            result.add(api("GET", (kind.equals("sessions") ? "sessions_extended" : kind) + "/" + id, token, null));
        }
        return result;
    }

    /** A finished local session of one period with a located point a minute. */
    private static TrackActivity storeSession(String name, SessionType type, long start, int points, Equipment equipment) {
        DataAccess data = DataAccess.getInstance();
        TrackActivity session = new TrackActivity();
        session.userProfile = data.getOrCreatePersonalProfile();
        session.name = name;
        session.sessionType = type;
        session.equipment = equipment;
        session.dateStart = new Date(start);
        // The end is the last point's time: with points one minute apart, 6 points end at start +
        // 300000 ms.
        session.dateEnd = new Date(start + (points - 1) * 60000L);
        data.createTrackActivity(session);
        TrackSegment period = new TrackSegment();
        period.session = session;
        period.dateStart = session.dateStart;
        period.dateEnd = session.dateEnd;
        data.createTrackSegment(period, false);
        for (int i = 0; i < points; i++) {
            TrackPoint point = new TrackPoint();
            point.trackPeriod = period;
            point.date = new Date(start + i * 60000L);
            // The first point has no delta, and each later one is 60000 ms after its predecessor.
            point.timeDelta = i == 0 ? 0 : 60000L;
            // Latitude rises 0.001 degrees per point, so consecutive points differ and the track
            // covers some distance.
            point.latitude = 48.137154 + i * 0.001;
            point.longitude = 11.576124;
            point.moving = true;
            data.createTrackPoint(point);
        }
        // The session is saved once more, after its segment and points exist.
        data.saveTrackActivity(session, true);
        return session;
    }

    @Test
    public void uploadsEveryKindAndDownloadsASessionCreatedOnTheServer() throws Exception {
        // false gives a server that needs sign-in, unlike the true of the single-user test.
        server = new GliderunServer(false);
        server.start(0, 0);
        AndroidHost.install();
        DataAccess data = DataAccess.getInstance();
        PersonalProfile profile = data.getOrCreatePersonalProfile();
        profile.height = 1.81;
        data.savePersonalProfile(profile, true);
        Nutrition nutrition = new Nutrition();
        nutrition.date = new Date(START);
        nutrition.calories = 420;
        nutrition.description = "Lunch";
        data.saveNutrition(nutrition, true);
        PersonalProfileMeasurement measurement = new PersonalProfileMeasurement();
        measurement.date = new Date(START);
        measurement.weight = 72500;
        data.saveMeasurement(measurement, true);
        Equipment bike = new Equipment();
        bike.name = "Road bike";
        bike.wheelPerimeter = 2.1;
        data.saveEquipment(bike, true);
        // A ride whose statistics the app has worked out on the instance the store hands out (as a
        // session screen holds it), and a walk whose never were.
        TrackActivity ride = data.getTrackActivityById(storeSession("Ride", SessionType.cycling, START, 6, bike).id);
        // Binding SessionService here, then idling, lets the connection complete so that its
        // service field is set before updateSession is called.
        ServiceBinder<SessionService> sessions = new ServiceBinder<>(SessionService.class, RuntimeEnvironment.getApplication());
        idle();
        // Computes the ride's statistics. The walk, stored next, never passes through this, so its
        // statCalculation stays absent on the server.
        sessions.service.updateSession(ride, true, false, false);
        TrackActivity walk = storeSession("Walk", SessionType.walking, START + 86400000L, 4, null);
        enterServerPreferences();
        SynchronizeActivity screen = synchronizeScreen();

        // The first sync has to go through the sign-in dialog.
        String log = synchronize(screen, true);
        assertTrue(log, log.endsWith("Synchronize finished:\n"));

        // This is the test's own token, used only to read what the server holds.
        String token = signIn();
        assertEquals(1.81, api("GET", "profile", token, null).get("height").getAsDouble(), 1e-9);
        List<JsonObject> nutritions = held("nutritions", token);
        assertEquals(1, nutritions.size());
        assertEquals(420, nutritions.get(0).get("calories").getAsDouble(), 0);
        // The server's id for the uploaded nutrition is written back to the local row.
        assertEquals(nutritions.get(0).get("id").getAsString(), data.getNutritionDao().queryForId(nutrition.id).gliderunSyncId);
        List<JsonObject> metrics = held("body_metrics", token);
        assertEquals(1, metrics.size());
        assertEquals(72500, metrics.get(0).get("weight").getAsDouble(), 0);
        List<JsonObject> equipments = held("equipments", token);
        assertEquals(1, equipments.size());
        assertEquals("Road bike", equipments.get(0).get("name").getAsString());
        List<JsonObject> uploaded = held("sessions", token);
        assertEquals(2, uploaded.size());
        // The test relies on no order of the listed sessions, so the ride is picked out by its
        // name.
        JsonObject rideForm = uploaded.get(0).get("name").getAsString().equals("Ride") ? uploaded.get(0) : uploaded.get(1);
        JsonObject walkForm = rideForm == uploaded.get(0) ? uploaded.get(1) : uploaded.get(0);
        // The ride refers to its equipment by the server's id for that equipment.
        assertEquals(equipments.get(0).get("id"), rideForm.get("equipment"));
        assertEquals("cycling", rideForm.get("sessionType").getAsString());
        assertEquals(6, rideForm.getAsJsonArray("trackPeriods").get(0).getAsJsonObject().getAsJsonArray("trackPoints").size());
        assertNotNull(rideForm.get("statCalculation"));
        // Six points a minute apart span 5 minutes, which is the 300000 ms total time the
        // statistics produced.
        assertEquals(300000L, rideForm.get("statTimeTotal").getAsLong());
        assertNull(walkForm.get("statCalculation"));
        assertEquals(4, walkForm.getAsJsonArray("trackPeriods").get(0).getAsJsonObject().getAsJsonArray("trackPoints").size());
        // The ride's local row holds the id the server lists for the ride.
        assertEquals(rideForm.get("id").getAsString(), data.getTrackActivityById(ride.id).gliderunSyncId);
        assertNotNull(data.getTrackActivityById(walk.id).gliderunSyncId);

        // Another device of the same user uploads a run; the next sync brings it down.
        long runStart = START + 2 * 86400000L;
        // Three points a minute apart, with 0.001-degree latitude steps and heart rates 150 to
        // 152. The checks below expect 40.4178 for point 1 and 152 for point 2.
        JsonArray points = new JsonArray();
        for (int i = 0; i < 3; i++) {
            JsonObject point = new JsonObject();
            // Dates are written in ISO 8601 with milliseconds included.
            point.addProperty("date", ISO8601Utils.format(new Date(runStart + i * 60000L), true));
            point.addProperty("timeDelta", i == 0 ? 0 : 60000);
            point.addProperty("moving", true);
            point.addProperty("latitude", 40.4168 + i * 0.001);
            point.addProperty("longitude", -3.7038);
            point.addProperty("heartRate", 150 + i);
            points.add(point);
        }
        JsonObject period = new JsonObject();
        period.addProperty("dateStart", ISO8601Utils.format(new Date(runStart), true));
        period.addProperty("dateEnd", ISO8601Utils.format(new Date(runStart + 120000L), true));
        period.addProperty("businessVersion", runStart);
        period.add("trackPoints", points);
        JsonObject run = new JsonObject();
        run.addProperty("name", "Run in Madrid");
        run.addProperty("sessionType", "running");
        run.addProperty("dateStart", period.get("dateStart").getAsString());
        run.addProperty("dateEnd", period.get("dateEnd").getAsString());
        run.addProperty("statDistance", 222.0);
        run.addProperty("businessVersion", runStart);
        JsonArray periods = new JsonArray();
        periods.add(period);
        run.add("trackPeriods", periods);
        // Posted as JSON with the test's own token, the way another device of the same user would
        // post it.
        String runId = api("POST", "sessions_extended", token, run.toString()).get("id").getAsString();

        // The test expects no sign-in dialog this time.
        log = synchronize(screen, false);
        assertTrue(log, log.endsWith("Synchronize finished:\n"));

        TrackActivity downloaded = null;
        // Scans every local session for the server id; a second match would mean the run was
        // stored twice.
        for (TrackActivity session : data.getActivityDao().queryForAll()) {
            if (runId.equals(session.gliderunSyncId)) {
                assertNull("downloaded once", downloaded);
                downloaded = session;
            }
        }
        assertNotNull(downloaded);
        assertEquals("Run in Madrid", downloaded.name);
        assertEquals(SessionType.running, downloaded.sessionType);
        // The start time comes through the ISO 8601 round trip unchanged, to the millisecond.
        assertEquals(runStart, downloaded.dateStart.getTime());
        assertEquals(222.0, downloaded.statDistance, 0);
        List<TrackSegment> segments = new ArrayList<>(data.getTrackActivityById(downloaded.id).trackPeriods);
        assertEquals(1, segments.size());
        List<TrackPoint> stored = new ArrayList<>(segments.get(0).trackPoints);
        assertEquals(3, stored.size());
        assertEquals(40.4178, stored.get(1).latitude, 1e-9);
        assertEquals(152, stored.get(2).heartRate);
        // Its points are the run's own, not filed under the day's activity (where a tracker left
        // running by an earlier test may add a sample of its own).
        TrackActivity global = data.getGlobalActivity();
        // The global activity may not exist, in which case there is nothing to check.
        if (global != null) {
            for (TrackSegment day : global.trackPeriods) {
                for (TrackPoint point : new ArrayList<>(day.trackPoints)) {
                    // -3.7038 is the run's longitude, so no point in the day segments may carry
                    // it.
                    assertNotEquals(-3.7038, point.longitude, 1e-9);
                }
            }
        }
        // Nothing is uploaded twice, and nothing new comes down.
        assertEquals(3, held("sessions", token).size());
        assertEquals(1, held("nutritions", token).size());
    }

    @Test
    public void aSingleUserServerSyncsWithoutSignIn() throws Exception {
        // true gives a server without sign-in, so the API is called below with a null token.
        server = new GliderunServer(true);
        server.start(0, 0);
        AndroidHost.install();
        Nutrition nutrition = new Nutrition();
        nutrition.date = new Date(START);
        nutrition.calories = 250;
        DataAccess.getInstance().saveNutrition(nutrition, true);
        SynchronizeActivity screen = synchronizeScreen();
        // Before an address is entered the attempt fails; the address typed in afterwards is used.
        String log = synchronize(screen, false);
        assertTrue(log, log.contains("Server not found address=**UNDEFINED**"));
        enterServerPreferences();

        log = synchronize(screen, false);

        assertTrue(log, log.endsWith("Synchronize finished:\n"));
        List<JsonObject> nutritions = held("nutritions", null);
        assertEquals(1, nutritions.size());
        assertEquals(250, nutritions.get(0).get("calories").getAsDouble(), 0);
        String firstId = nutritions.get(0).get("id").getAsString();
        assertEquals(firstId, DataAccess.getInstance().getNutritionDao().queryForId(nutrition.id).gliderunSyncId);

        // Admin's clear sync forgets the server's ids, and the next sync uploads the nutrition anew.
        PreferencesAdminActivity admin = Robolectric.buildActivity(PreferencesAdminActivity.class).setup().get();
        // The clear takes effect on the click itself; no dialog is answered before the assertion.
        click(((PreferenceFragment) admin.getSupportFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen(), "gliderun_server_clear_sync");
        assertNull(DataAccess.getInstance().getNutritionDao().queryForId(nutrition.id).gliderunSyncId);
        log = synchronize(screen, false);
        assertTrue(log, log.endsWith("Synchronize finished:\n"));
        String secondId = DataAccess.getInstance().getNutritionDao().queryForId(nutrition.id).gliderunSyncId;
        // The re-upload gets a new server id, which shows the nutrition was sent again rather than
        // matched to its old entry.
        assertNotEquals(firstId, secondId);
        // The new entry is read back by its id without a token, and it holds the same calories.
        assertEquals(250, api("GET", "nutritions/" + secondId, null, null).get("calories").getAsDouble(), 0);
    }
}
