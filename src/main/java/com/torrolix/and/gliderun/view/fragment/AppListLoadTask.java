/*
 * Loads the notification configuration that a SensorNotificationFragment is editing, then fills
 * that fragment's controls with it. doInBackground looks the configuration up by the fragment's
 * configurationId, falling back to a freshly created default, and also calls
 * AppUtils.getInstalledApps. onPostExecute runs on the main thread and writes straight into the
 * fragment's package-private fields. It builds the app adapter on first use, selects the stored
 * app, sets each mode spinner and switch, and finally clears the refresh indicator that onResume
 * turned on.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.NotificationApplicationConfiguration;
import com.torrolix.and.gliderun.domain.entity.NotificationApplicationConfigurationManager;
import com.torrolix.and.gliderun.view.widget.SelectableArrayAdapter;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.view.util.ViewUtils;

import java.util.List;

final class AppListLoadTask extends AsyncTask<String, Void, NotificationApplicationConfiguration> {
    /**
     * Shared with the fragment: the task reads configurationId and packageManager and assigns
     * appAdapter, so the fragment's views must already exist when onPostExecute runs.
     */
    final SensorNotificationFragment fragment;

    AppListLoadTask(SensorNotificationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected NotificationApplicationConfiguration doInBackground(String... params) {
        NotificationApplicationConfigurationManager notificationConfiguration = AppSettings.getNotificationConfiguration();
        NotificationApplicationConfiguration configuration = notificationConfiguration.getNotificationApplicationConfigurationById(fragment.configurationId);
        // A null lookup result, for example a new entry with no stored id, yields a default
        // configuration, so onPostExecute never receives null from this method.
        if (configuration == null) {
            configuration = notificationConfiguration.createDefaultNotificationApplicationConfiguration("app");
        }
        // The returned list is discarded here; onPostExecute calls the same method again on the
        // main thread to get the list it uses.
        AppUtils.getInstalledApps(fragment.getActivity());

        return configuration;
    }

    @Override
    protected void onPostExecute(NotificationApplicationConfiguration configuration) {
        // The fragment may have been detached while the background work ran; without this check
        // getActivity() and the view fields could be unusable.
        if (fragment.isAdded()) {
            List<ApplicationInfo> apps = AppUtils.getInstalledApps(fragment.getActivity());
            // The adapter is created only once and kept on the fragment, so later resumes reuse it
            // rather than rebuilding it from the new list.
            if (fragment.appAdapter == null) {
                fragment.appAdapter = new SelectableArrayAdapter(fragment.getActivity(), R.layout.list_item_generic_icon_data, apps) {
                    @Override
                    public void bindView(View view, Object item, int i) {
                        ApplicationInfo applicationInfo = (ApplicationInfo) item;
                        ((ImageView) view.findViewById(R.id.item_icon)).setImageDrawable(applicationInfo.loadIcon(fragment.packageManager));
                        TextView textView = view.findViewById(R.id.item_data);
                        String packageName = applicationInfo.packageName;

                        StringBuilder label = new StringBuilder();
                        label.append(AppUtils.getAppLabel(fragment.packageManager, applicationInfo));
                        // For debuggable builds the package name is added on a second,
                        // twice-shrunk line, e.g. "Mail" becomes
                        // "Mail<small><small><br/>pkg.name</small></small>", which Html.fromHtml
                        // renders below the label.
                        if (AppUtils.isDebuggable()) {
                            label.append("<small>")
                                    .append("<small>")
                                    .append("<br/>")
                                    .append(packageName)
                                    .append("</small>")
                                    .append("</small>");
                        }

                        textView.setText(Html.fromHtml(label.toString()));
                    }
                };
            }
            fragment.appSpinner.setAdapter(fragment.appAdapter);

            String selectedPackageName = configuration.packageName;
            if (selectedPackageName != null) {
                try {
                    ApplicationInfo applicationInfo = fragment.packageManager.getApplicationInfo(selectedPackageName, PackageManager.GET_META_DATA);
                    int indexOfSelection = apps.indexOf(applicationInfo);
                    int newIndexOfSelection = 0;
                    // Matches by package name, not object identity. If no adapter entry matches,
                    // newIndexOfSelection stays 0 and the first app is selected.
                    for (int position = 0; position < fragment.appAdapter.getCount(); position++) {
                        ApplicationInfo application = fragment.appAdapter.getItem(position);
                        if (application.packageName.equals(selectedPackageName)) {
                            newIndexOfSelection = position;
                            break;
                        }
                    }
                    fragment.appSpinner.setSelection(newIndexOfSelection);
                } catch (PackageManager.NameNotFoundException e) {
                    // Application is no longer installed; keep the default selection
                }
            }

            fragment.enabledSwitch.setChecked(configuration.enabled);
            ViewUtils.selectString(fragment.visualModeSpinner, configuration.visual, fragment.visualModeValues);
            ViewUtils.selectString(fragment.vibrationModeSpinner, configuration.vibration, fragment.vibrationModeValues);
            ViewUtils.selectString(fragment.audioModeSpinner, configuration.audio, fragment.audioModeValues);

            // Clamps a stored repetition of 0 or below to 1 before selecting, so a default of 0
            // shows the "1" entry.
            ViewUtils.selectString(fragment.vibrationRepetitionSpinner, String.valueOf(Math.max(1, configuration.vibrationRepetition)), fragment.vibrationRepetitionValues);
            ViewUtils.setValue(fragment.filterEdit, configuration.filter);
            fragment.delaySwitch.setChecked(configuration.delay);
            fragment.deliverOnConnectSwitch.setChecked(configuration.deliverOnConnect);
            fragment.deliverAllSwitch.setChecked(configuration.deliverAll);

            // Ends the refresh indicator that onResume posted; this runs only when the fragment is
            // still added.
            fragment.refreshLayout.setRefreshing(false);
        }
    }
}
