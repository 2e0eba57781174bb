/*
 * Shows the notification settings screen and, while resumed, reacts to the wearable forwarding
 * switch. Turning the switch on first checks the Android version. If the notification listener
 * service is not running, it then offers a dialog once, which leads to the system notification
 * access settings. A stored flag records that the prompt was shown. Turning the switch off clears
 * that flag, so the prompt can appear again the next time the switch is enabled.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import com.github.machinarius.preferencefragment.PreferenceFragment;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.GliderunNotificationListenerService;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.view.util.Toaster;

public class PreferencesNotificationFragment extends PreferenceFragment
    implements SharedPreferences.OnSharedPreferenceChangeListener {
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences_notification);
  }

  @Override
  public void onPause() {
    super.onPause();
    AppSettings.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    AppSettings.getPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
    if ("notification_wearable_enable".equals(key)) {
      if (sharedPreferences.getBoolean(key, false)) {
        // JELLY_BEAN_MR2 is Android 4.3, the first level with notification listener services. On
        // older versions only a toast is shown, and the stored switch stays on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
          Toaster.postToast("Not available on Android before 4.3");

          return;
        }

        // When the listener service is already running, no prompt is needed and the flag is left
        // unchanged.
        if (!GliderunNotificationListenerService.running) {
          if (!sharedPreferences.getBoolean("notification_wearable_enable.msg_displayed",
              false)) {
            new AlertDialog.Builder(getActivity()).setMessage(
                getActivity().getResources()
                    .getString(R.string.notification_wearable_enable_dialog_message))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(final DialogInterface dialog, final int which) {
                    // The OK button opens the system screen where the user grants notification
                    // access; the No button only closes the dialog.
                    GliderunNotificationListenerService.openNotificationSettings(getActivity());
                  }
                }).setNegativeButton(android.R.string.no, null).show();
          }
          // The flag is set even when the dialog was skipped, so enabling the switch again while
          // the service is still stopped shows no further dialog.
          AppSettings.putBoolean("notification_wearable_enable.msg_displayed", true);
        }
      } else {
        AppSettings.putBoolean("notification_wearable_enable.msg_displayed", false);
      }
    }
  }
}
