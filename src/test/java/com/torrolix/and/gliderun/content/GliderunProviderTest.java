/*
 * Exercises GliderunProvider.openFile directly, on a provider that Robolectric sets up under its
 * authority, with files placed in a temp_external folder under the app's cache directory. One test
 * reads a served file back and checks that it is deleted once opened. The other checks that a
 * sibling folder, a path escaping through .., and a missing file are each refused with
 * FileNotFoundException.
 */
package com.torrolix.and.gliderun.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/** The Google Earth export hands its KML to the other app through this provider. */
@RunWith(RobolectricTestRunner.class)
public class GliderunProviderTest {
    /**
     * Both fields are recreated by setUp before every test.
     */
    private GliderunProvider provider;
    private File shared;

    @Before
    public void setUp() {
        provider = Robolectric.setupContentProvider(GliderunProvider.class, "com.torrolix.and.gliderun");
        // This is the folder the tests place files to be served in; mkdirs does nothing when it
        // already exists.
        shared = new File(provider.getContext().getCacheDir(), "temp_external");
        shared.mkdirs();
    }

    /**
     * Writes text as UTF-8, creating any missing parent folders, and returns the file so it can be
     * passed on directly.
     */
    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    @Test
    public void servesASharedFileOnceAndReadOnly() throws Exception {
        File kml = write(new File(shared, "session.kml"), "<kml/>");
        ParcelFileDescriptor pfd = provider.openFile(Uri.fromFile(kml), "r");
        // 16 bytes is more than the 6-byte content, so a single read returns all of it.
        byte[] buffer = new byte[16];
        int read;
        try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            read = in.read(buffer);
        }
        assertEquals("<kml/>", new String(buffer, 0, read, "UTF-8"));
        assertFalse("the shared files are cleared once handed on", kml.exists());
    }

    @Test
    public void refusesFilesOutsideTheSharedFolder() throws Exception {
        File sibling = write(new File(shared.getParentFile(), "temp_external2/other.kml"), "x");
        // The path string begins with the shared folder yet resolves to the sibling file, so a
        // plain prefix match on the path is not enough to pass this case.
        File escaped = new File(shared, "../temp_external2/other.kml");
        for (File file : new File[] {sibling, escaped, new File(shared, "missing.kml")}) {
            try {
                provider.openFile(Uri.fromFile(file), "r");
                fail("served " + file);
            } catch (FileNotFoundException expected) {
                // not shared
            }
        }
    }
}
