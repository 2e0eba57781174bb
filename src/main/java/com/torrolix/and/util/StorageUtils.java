/*
 * Gathers candidate storage root directories from up to four sources, each switched by a static
 * flag; by default only the app-storage source is on. The results go into a sorted set without
 * duplicates. The class also offers small stream and path helpers.
 */
package com.torrolix.and.util;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Set;
import java.util.TreeSet;

public class StorageUtils {

	public static final String TAG                     = StorageUtils.class.getSimpleName();
	private static      boolean appStorageEnabled      = true;
	private static      boolean secondaryStorageEnabled;
	private static      boolean primaryStorageEnabled;
	private static      boolean usbStorageEnabled;

	public static Set <File> getStorageDirs(Context context) {
		// TreeSet orders files by path and drops duplicates when sources overlap.
		Set <File> paths = new TreeSet <>();

		if (primaryStorageEnabled) {
			String externalStorageState = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
				File externalStorage = Environment.getExternalStorageDirectory();
				String parentPath = externalStorage.getParent();
				if (parentPath != null) {
					File parent = new File(parentPath);
					// Adds the primary storage directory and each readable, non-empty sibling
					// directory in its parent.
					paths.add(externalStorage);
					for (File child : parent.listFiles()) {
                        if (child.isDirectory() && child.canRead() && child.listFiles().length > 0) {
                            paths.add(child);
                        }
					}
				}
			}
		}

		if (usbStorageEnabled) {
			File usbStorageFolder = new File("/mnt/usb_storage/");
			if (usbStorageFolder.exists() && usbStorageFolder.isDirectory()) {
				try {
					// The scan goes two levels deep: the readable subdirectories of each device
					// directory are added, not the device directory itself. Exceptions are logged
					// at each level, so one failing device does not stop the others.
					for (File usbDevice : usbStorageFolder.listFiles()) {
						if (usbDevice.canRead() && usbDevice.isDirectory()) {
							try {
								for (File usbBus : usbDevice.listFiles()) {
									if (usbBus.canRead() && usbBus.isDirectory()) {
										paths.add(usbBus);
									}
								}
							} catch (Exception e) {
								Logs.logException(TAG, e);
							}
						}
					}
				} catch (Exception e) {
					Logs.logFormattedError(TAG, "", e);
				}
			}
		}

		if (secondaryStorageEnabled) {
			String secondaryStorage = System.getenv("SECONDARY_STORAGE");
			if (!TextUtils.isEmpty(secondaryStorage)) {
				// SECONDARY_STORAGE holds a colon-separated list of paths; only entries that are
				// existing directories are kept.
				for (String secondaryStorageEntry : secondaryStorage.split(":")) {
					File sdCard = new File(secondaryStorageEntry);
					if (sdCard.isDirectory()) {
						paths.add(sdCard);
					}
				}
			}
		}

		if (appStorageEnabled) {
			for (File storageDir : ContextCompat.getExternalFilesDirs(context, null)) {
				try {
					// Climbs four levels from each per-app directory to its volume root, for
					// example /storage/emulated/0/Android/data/pkg/files becomes
					// /storage/emulated/0. A null entry for an unavailable volume, or a missing
					// parent, throws NullPointerException, which is logged and skipped.
					paths.add(storageDir.getParentFile().getParentFile().getParentFile().getParentFile());
				} catch (NullPointerException e) {
					Logs.logFormattedError(TAG, "No parent for %s", e, storageDir);
				}
			}
		}
		return paths;
	}

	public static String readStream(InputStream stream) throws IOException {
		// Reads the stream as UTF-8 and drops line breaks, so "a\nb" becomes "ab". The reader is
		// closed at the end, which also closes the stream.
		BufferedReader bReader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		StringBuilder sBuilder = new StringBuilder();
		String line = null;
		while ((line = bReader.readLine()) != null) {
			sBuilder.append(line);
		}
		bReader.close();
		return sBuilder.toString();
	}

	public static File getOrCreateDir(String dir) {
		File storageDir = new File(Environment.getExternalStorageDirectory(), dir);
		// Returns the File whether or not the directories could be created.
		storageDir.mkdirs();
		return storageDir;
	}

	public static String parentPath(String path) {
		// "/a/b/c.txt" gives "/a/b". A path without a separator makes substring throw
		// StringIndexOutOfBoundsException.
		return path.substring(0, path.lastIndexOf(File.separator));
	}

	public static void copyStream(InputStream source, OutputStream destination) throws IOException {
		// Copies in 1 KB chunks and closes both streams in finally, even when copying fails.
		try {
			byte[] buffer = new byte[1024];
			int read = 0;
			while ((read = source.read(buffer)) > 0) {
				destination.write(buffer, 0, read);
			}
		} finally {
			source.close();
			destination.close();
		}
	}

}
