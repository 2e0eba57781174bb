/*
 * A screen for editing one per-app notification configuration, or creating a new one. onCreateView
 * binds the views and gives each mode spinner an adapter. Each adapter reads parallel resource
 * arrays (values plus labels and, for the visual mode, colors) by row position. onResume takes the
 * configuration id from the host activity and shows the refresh indicator. It then starts an
 * AppListLoadTask, which fills the app spinner and the other controls through this class's
 * package-private fields, so onCreateView must have run first. The options menu saves the controls
 * into AppSettings, removes the stored configuration after confirmation, or builds a temporary
 * configuration from the current selections and asks SensorService to play it.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.PropertyStore;
import com.torrolix.and.gliderun.domain.entity.NotificationApplicationConfiguration;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.gliderun.view.widget.SelectableArrayAdapter;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Logs;
import com.torrolix.and.view.util.Toaster;
import com.torrolix.and.view.util.ViewUtils;

public class SensorNotificationFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    static final String TAG = "SensorNotificationFragment";
    /**
     * Null means the screen edits a new configuration. Save then leaves the id unset, and discard
     * does nothing.
     */
    Long configurationId;
    /**
     * Holds whichever task was started last, either the list load from onResume or the play task
     * from the menu.
     */
    private AsyncTask<String, Void, NotificationApplicationConfiguration> loadTask;
    Spinner appSpinner;
    CompoundButton enabledSwitch;
    Spinner visualModeSpinner;
    Spinner vibrationModeSpinner;
    Spinner audioModeSpinner;
    Spinner vibrationRepetitionSpinner;
    CompoundButton delaySwitch;
    EditText filterEdit;
    CompoundButton deliverAllSwitch;
    CompoundButton deliverOnConnectSwitch;
    /**
     * Created lazily by AppListLoadTask and kept for the fragment's lifetime.
     */
    SelectableArrayAdapter<ApplicationInfo> appAdapter;
    SwipeRefreshLayout refreshLayout;
    PackageManager packageManager;
    /**
     * Each values array gives the stored string for each spinner position. It is passed alongside
     * its spinner to ViewUtils both when selecting a loaded value and when reading the selection
     * back.
     */
    String[] visualModeValues;
    String[] vibrationRepetitionValues;
    String[] vibrationModeValues;
    String[] audioModeValues;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Needed so the save, discard and play items reach onOptionsItemSelected.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_sensor_notification, container, false);
        refreshLayout = view.findViewById(R.id.swiperefresh);
        refreshLayout.setOnRefreshListener(this);

        appSpinner = view.findViewById(R.id.notification_app_name);
        enabledSwitch = view.findViewById(R.id.notification_enabled);

        visualModeSpinner = view.findViewById(R.id.notification_visual_mode);
        visualModeValues = getResources().getStringArray(R.array.notification_config_visual_modes_values);
        // Labels and colors are indexed by the row position i in bindView. Each of these arrays
        // must therefore have at least as many entries as visualModeValues, or an index exception
        // is thrown while rows are bound.
        String[] visualModeLabels=getResources().getStringArray(R.array.notification_config_visual_mode_labels);
        int[] visualModeColors=getResources().getIntArray(R.array.notification_config_visual_mode_colors);
        visualModeSpinner.setAdapter(new SelectableArrayAdapter(getActivity(), visualModeValues) {
            @Override
            public void bindView(View view, Object item, int i) {
                ImageView imageView = view.findViewById(R.id.item_icon);
                // newDrawable().mutate() gives each row its own drawable. Without it, the color
                // filter set on one row would apply to every drawable sharing the same constant
                // state, tinting all rows the last color bound.
                Drawable differentColoredBackground = ViewUtils.getDrawable(R.drawable.ic_fa_circle, Color.WHITE, getContext()).getConstantState().newDrawable().mutate();
                // SRC_IN keeps the circle's shape from its alpha and replaces its color with this
                // row's configured color.
                differentColoredBackground.setColorFilter(visualModeColors[i], PorterDuff.Mode.SRC_IN);
                imageView.setImageDrawable(differentColoredBackground);

                ((TextView) view.findViewById(R.id.item_data)).setText(visualModeLabels[i]);
            }
        });

        String[] audioModeLabels = getResources().getStringArray(R.array.notification_config_audio_modes);
        audioModeValues = getResources().getStringArray(R.array.notification_config_audio_modes_values);
        audioModeSpinner = view.findViewById(R.id.notification_audio_mode);
        audioModeSpinner.setAdapter(new SelectableArrayAdapter(getActivity(), audioModeValues) {
            @Override
            public void bindView(View view, Object item, int i) {
                String audioMode=(String) item;
                ImageView imageView = view.findViewById(R.id.item_icon);
                // "none" shows the muted icon and "short" the low-volume icon. Every other value,
                // including any value not listed, shows the full-volume icon.
                if("none".equals(audioMode)) {
                    imageView.setImageDrawable(ViewUtils.getDrawable(R.drawable.ic_volume_off_black_24dp, Color.WHITE, getContext()));
                } else  if("short".equals(audioMode)) {
                    imageView.setImageDrawable(ViewUtils.getDrawable(R.drawable.ic_volume_down_black_24dp, Color.WHITE, getContext()));
                } else {
                    imageView.setImageDrawable(ViewUtils.getDrawable(R.drawable.ic_volume_up_black_24dp, Color.WHITE, getContext()));

                }
                ((TextView) view.findViewById(R.id.item_data)).setText(audioModeLabels[i]);
            }
        });

        String[] vibrationModeLabels = getResources().getStringArray(R.array.notification_config_vibration_modes);
        vibrationModeValues = getResources().getStringArray(R.array.notification_config_vibration_modes_values);
        vibrationModeSpinner = view.findViewById(R.id.notification_vibration_mode);
        vibrationModeSpinner.setAdapter(new SelectableArrayAdapter(getActivity(), vibrationModeValues) {
            @Override
            public void bindView(View view, Object item, int i) {
                ImageView imageView = view.findViewById(R.id.item_icon);
                imageView.setImageDrawable(ViewUtils.getDrawable(R.drawable.ic_vibration_black_24dp, Color.WHITE, getContext()));
                ((TextView) view.findViewById(R.id.item_data)).setText(vibrationModeLabels[i]);
            }
        });

        vibrationRepetitionValues = getResources().getStringArray(R.array.notification_config_vibration_repetition_values);
        String[] vibrationRepetitionLabels=getResources().getStringArray(R.array.notification_config_vibration_repetition_labels);
        vibrationRepetitionSpinner = view.findViewById(R.id.notification_vibration_repetition);
        vibrationRepetitionSpinner.setAdapter(new SelectableArrayAdapter(getActivity(), vibrationRepetitionValues) {
            @Override
            public void bindView(View view, Object item, int i) {
                ImageView imageView = view.findViewById(R.id.item_icon);
                imageView.setImageDrawable(ViewUtils.getDrawable(R.drawable.ic_repeat_black_24dp, Color.WHITE, getContext()));
                ((TextView) view.findViewById(R.id.item_data)).setText(vibrationRepetitionLabels[i]);
            }
        });

        delaySwitch = view.findViewById(R.id.notification_delay);

        filterEdit = view.findViewById(R.id.notification_filter);
        deliverOnConnectSwitch = view.findViewById(R.id.notification_deliver_on_connect);
        deliverAllSwitch = view.findViewById(R.id.notification_deliver_all);
        // Cached here for AppListLoadTask, which uses it to load icons and labels and to resolve
        // the stored package name.
        packageManager = getActivity().getPackageManager();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_save: {
                // Null when the app spinner has no items, for example before the load task has
                // filled it; save then does nothing.
                ApplicationInfo selectedItem = (ApplicationInfo) appSpinner.getSelectedItem();
                if (selectedItem != null) {
                    boolean enabled = enabledSwitch.isChecked();

                    NotificationApplicationConfiguration notificationApplicationConfiguration = new NotificationApplicationConfiguration();
                    // Only an existing configuration keeps its id, so a new one is saved without
                    // an assigned id.
                    if (configurationId != null) {
                        notificationApplicationConfiguration.id = configurationId;
                    }
                    notificationApplicationConfiguration.packageName = selectedItem.packageName;

                    notificationApplicationConfiguration.vibration = ViewUtils.getSelectedValue(vibrationModeSpinner, vibrationModeValues);
                    // The selected repetition value is parsed as an integer, so every entry of
                    // vibrationRepetitionValues must be a decimal number or this throws
                    // NumberFormatException.
                    notificationApplicationConfiguration.vibrationRepetition = Integer.valueOf(ViewUtils.getSelectedValue(vibrationRepetitionSpinner, vibrationRepetitionValues));

                    notificationApplicationConfiguration.visual = ViewUtils.getSelectedValue(visualModeSpinner, visualModeValues);
                    notificationApplicationConfiguration.audio = ViewUtils.getSelectedValue(audioModeSpinner, audioModeValues);
                    notificationApplicationConfiguration.enabled = enabled;
                    notificationApplicationConfiguration.delay = delaySwitch.isChecked();
                    notificationApplicationConfiguration.filter = ViewUtils.getViewValueOrEmpty(filterEdit);
                    notificationApplicationConfiguration.deliverOnConnect = deliverOnConnectSwitch.isChecked();
                    notificationApplicationConfiguration.deliverAll = deliverAllSwitch.isChecked();
                    AppSettings.saveNotificationApplication(notificationApplicationConfiguration);
                }
                // Save does not consume the event here; it breaks out and returns the superclass
                // result.
                break;
            }

            case R.id.action_discard:
                // The confirmation dialog is offered only for a configuration that already has an
                // id.
                if (configurationId != null) {
                    new AlertDialog.Builder(getActivity())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.general_remove_confirm_title)
                            .setMessage(R.string.general_remove_confirm_message)
                            .setPositiveButton(R.string.general_discard_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Runs only on the positive button. It removes the stored
                                    // entry, then closes the host activity; cancelling or the
                                    // negative button leaves everything unchanged.
                                    AppSettings.removeNotification(configurationId);
                                    getActivity().finish();
                                }
                            })
                            .setNegativeButton(R.string.general_cancel, null)
                            .setCancelable(true)
                            .show();
                }
                break;

            case R.id.action_notification_play:
                // May be null when no app is listed; the test configuration then gets a null
                // package name.
                ApplicationInfo app = (ApplicationInfo) appSpinner.getSelectedItem();

                // Runs on the thread pool rather than AppUtils.serialExecutor, so a test play does
                // not wait behind a queued list load.
                loadTask = new AsyncTask<String, Void, NotificationApplicationConfiguration>() {
                    @Override
                    protected NotificationApplicationConfiguration doInBackground(String[] objects) {
                        try {
                            final NotificationApplicationConfiguration newConfig = NotificationApplicationConfiguration.createDefaultNotificationApplicationConfiguration(app != null ? app.packageName : null);
                            newConfig.vibration = ViewUtils.getSelectedValue(vibrationModeSpinner, vibrationModeValues);
                            newConfig.vibrationRepetition = Integer.valueOf(ViewUtils.getSelectedValue(vibrationRepetitionSpinner, vibrationRepetitionValues));
                            newConfig.visual = ViewUtils.getSelectedValue(visualModeSpinner, visualModeValues);
                            newConfig.audio = ViewUtils.getSelectedValue(audioModeSpinner, audioModeValues);
                            // Builds a configuration from the current, unsaved spinner values.
                            // Once the service is bound, it hands that configuration to
                            // notifyAlert and immediately unbinds.
                            new ServiceBinder(SensorService.class, getActivity()) {
                                @Override
                                public final void onServiceBound(Object service) {
                                    ((SensorService) service).notifyAlert(false, newConfig);
                                    unbind(getActivity());
                                }
                            };
                        } catch (Exception e) {
                            Logs.logException(TAG, e);
                            Toaster.showToast(R.string.notification_test);
                        }

                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // Only the play action reports the event as handled; save and discard fall through
                // to the superclass.
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted to the main looper instead of being called directly, so it runs after the current
        // main-thread work. Because it is queued before the load task starts, it runs before that
        // task's onPostExecute clears the indicator.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });


        // Reset on every resume so an id from an earlier host is not reused. It stays null when
        // the activity is not a PropertyStore or has no stored id.
        configurationId = null;
        if (getActivity() instanceof PropertyStore) {
            // The stored value must be a Long or null, otherwise the cast throws
            // ClassCastException.
            configurationId = (Long) ((PropertyStore) getActivity()).getValue("com.torrolix.and.gliderun.notification_application_id");
        }


        if (isAdded()) {
            // The serial executor makes load tasks from repeated resumes run one after another
            // instead of concurrently.
            loadTask = new AppListLoadTask(this).executeOnExecutor(AppUtils.serialExecutor);
        }
    }

    @Override
    public void onRefresh() {
        // Pulling to refresh only hides the indicator and does not reload the configuration or the
        // app list.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onClick(View v) {
    }
}
