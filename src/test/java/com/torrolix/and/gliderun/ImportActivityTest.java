package com.torrolix.and.gliderun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.repository.DataAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A GPX file opened with the app (VIEW with the file's URI) becomes a session with the file's
 * description, named after the import time when the file names none, read off the main thread;
 * the activity finishes.
 * The app is not offered for a file shared with SEND, whose stream the activity doesn't read.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {

    @Test
    public void aViewedGpxFileBecomesASessionWithItsDescriptionAndADefaultName() throws Exception {
        AndroidHost.install();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "walk.gpx");
        byte[] gpx = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><metadata><desc>harbour</desc></metadata>"
                + "<trk><trkseg><trkpt lat=\"48.1\" lon=\"11.5\"><time>2026-03-10T09:00:00Z</time></trkpt>"
                + "<trkpt lat=\"48.2\" lon=\"11.6\"><time>2026-03-10T09:01:00Z</time></trkpt></trkseg></trk></gpx>")
                .getBytes(StandardCharsets.UTF_8);
        // The file is read off the main thread, so a large one doesn't freeze the screen.
        List<Thread> readers = new CopyOnWriteArrayList<>();
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(Uri.fromFile(file), () -> {
            readers.add(Thread.currentThread());
            return new ByteArrayInputStream(gpx);
        });
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/gpx+xml");
        // Offered for what it reads (the intent's data URI), not for a file shared with SEND.
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        assertEquals(ImportActivity.class.getName(), packages.resolveActivity(view, 0).activityInfo.name);
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/gpx+xml").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        assertTrue(packages.queryIntentActivities(send, 0).isEmpty());

        ImportActivity activity = Robolectric.buildActivity(ImportActivity.class, view).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String imported = activity.getString(R.string.track_route_import_success, "walk.gpx");
        for (int i = 0; i < 100 && !imported.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(activity.isFinishing());
        assertEquals(1, readers.size());
        assertNotSame(Looper.getMainLooper().getThread(), readers.get(0));
        TrackActivity stored = DataAccess.getInstance().getActivityByDataProviderHash("walk.gpx", false);
        DataAccess.getInstance().refreshTrackActivity(stored);
        assertEquals("harbour", stored.description);
        assertTrue(stored.name, stored.name.startsWith("Import "));
        assertEquals(2, DataAccess.getInstance().getTrackPoints(stored.id, null, null).size());
    }
}
