/*
 * Sets up process-wide state at startup and counts activity starts and stops so that other code
 * can tell whether any screen is visible. onCreate publishes the application through
 * ApplicationHolder, resets the executors and restores the language. It then enables crash
 * reporting and silences logging in release builds, or turns on StrictMode checks in debuggable
 * ones. Registered IntPairListener objects receive both counts after every change.
 */
package com.torrolix.and.gliderun;

import android.content.pm.PackageManager;
import android.os.StrictMode;
import android.support.multidex.MultiDexApplication;

import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.ApplicationHolder;
import com.torrolix.and.util.IntPairListener;
import com.torrolix.and.util.Logs;
import com.torrolix.and.util.locale.LocaleHelper;

import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formUri = "",
    customReportContent = {ReportField.USER_COMMENT, ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION,
        ReportField.PHONE_MODEL, ReportField.BRAND, ReportField.CRASH_CONFIGURATION, ReportField.DISPLAY, ReportField.DEVICE_FEATURES,
        ReportField.CUSTOM_DATA, ReportField.STACK_TRACE, ReportField.LOGCAT}, mode = ReportingInteractionMode.DIALOG,

    resToastText = R.string.crash_toast_text,
    resDialogText = R.string.crash_dialog_text, resDialogIcon = android.R.drawable.ic_dialog_info,
    resDialogTitle = R.string.crash_dialog_title,
    resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
    resDialogOkToast = R.string.crash_dialog_ok_toast,
    mailTo = "crash-reports@mail.example"
)
public class GliderunApplication extends MultiDexApplication {
  private static final String TAG = "GliderunApplication";
  // Both counters only grow, and visibility is their difference; for example, 3 starts and 2 stops
  // leave one activity started.
  private int startCount = 0;
  private int stopCount = 0;
  // Created in onCreate, so the counting and listener methods depend on onCreate having run. The
  // list also serves as the lock that guards both counters.
  private List<IntPairListener> listeners;

  @Override public void onCreate() {
    ApplicationHolder.application = this;

    AppUtils.resetExecutors();

    LocaleHelper.restoreLanguage();

    if (!AppUtils.isDebuggable()) {
      // Release builds report crashes through ACRA and switch off info, warning and error output
      // from Logs.
      ACRA.init(this);

      Logs.infoEnabled = false;
      Logs.warnEnabled = false;
      Logs.errorEnabled = false;
    } else {
      // Disk reads, disk writes and network access on the calling thread are logged but not fatal.
      StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork()
                                                                      .penaltyLog()
                                                                      .build());

      // Leaked SQLite objects are logged and then terminate the process.
      StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build());

      // setVmPolicy replaces the whole VM policy, so this call builds on the one above it.
      StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder(StrictMode.getVmPolicy()).detectLeakedClosableObjects().penaltyLog().build());
    }

    listeners = new ArrayList<IntPairListener>();

    super.onCreate();
  }

  public final void onActivityStarted() {
    synchronized (listeners) {
      startCount++;
      for (IntPairListener listener : listeners) {
        // Listeners receive the stop count first and then the start count. They run while the list
        // is being iterated, so a listener must not add or remove listeners from inside its
        // callback.
        listener.onIntPair(stopCount, startCount);
      }
    }

  }

  public final void onActivityStopped() {
    synchronized (listeners) {
      stopCount++;
      for (IntPairListener listener : listeners) {
        listener.onIntPair(stopCount, startCount);
      }
    }

  }

  public final synchronized void addListener(IntPairListener listener) {
    synchronized (listeners) {
      // Adding a listener that is already present has no effect; contains compares with equals.
      if (!listeners.contains(listener)) { listeners.add(listener); }
    }
  }

  public final synchronized void removeListener(IntPairListener listener) {
    synchronized (listeners) {
      listeners.remove(listener);
    }
  }

  public final boolean isActivityVisible() {
    // For example, after one start and one stop this is false, and after a second start it is
    // true.
    return startCount > stopCount;
  }

  // True on a watch, where the ongoing notification is not shown.
  public final boolean isWear() {
    return getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
  }

  @Override protected void finalize() throws Throwable {
    super.finalize();
    AppUtils.init();
    ApplicationHolder.application = null;
  }
}
