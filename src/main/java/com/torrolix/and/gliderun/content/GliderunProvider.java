/*
 * Serves read-only file descriptors for files inside the cache's temp_external folder, and answers
 * query, insert, update, delete and type requests with null or zero. After each openFile call,
 * whether it succeeds or throws, the folder is emptied and the read grant on the requested URI is
 * revoked.
 */
package com.torrolix.and.gliderun.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class GliderunProvider extends ContentProvider {
  private static final String gliderunProviderTag = "GliderunProvider";

  @Override
  public int delete(Uri uri, String arg1, String[] arg2) {
    return 0;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] arg1, String arg2, String[] arg3, String arg4) {
    return null;
  }

  @Override
  public int update(Uri uri, ContentValues arg1, String arg2, String[] arg3) {
    return 0;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    ParcelFileDescriptor pfd;
    File                 f;

    try {
      f = new File(uri.getPath());
      // The file must exist and must lie under temp_external once its path is resolved; any other
      // path ends in FileNotFoundException.
      if (f.exists() && isInsideDirectory(new File(getContext().getCacheDir(), "temp_external"), f)) {
        pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        return pfd;
      }
      throw new FileNotFoundException(uri.getPath());
    } finally {
      // Clear the temporary shared files and withdraw the read grant
      File[] tempFiles = (new File(getContext().getCacheDir(), "temp_external")).listFiles();
      // listFiles returns null when the folder is missing or cannot be read, so an empty array
      // stands in for it.
      for (File fileDelete : tempFiles != null ? tempFiles : new File[0]) {
        fileDelete.delete(); 
      }
         
      getContext().revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
  }

  /**
   * Compares canonical paths, which resolve .. and symbolic links, so /cache/temp_external/../x
   * becomes /cache/x and is rejected. The added separator stops a sibling folder such as
   * temp_external2 from matching. An IOException counts as outside.
   */
  private static boolean isInsideDirectory(File dir, File file) {
    try {
      String base = dir.getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(base);
    } catch (IOException e) {
      return false;
    }
  }
}
