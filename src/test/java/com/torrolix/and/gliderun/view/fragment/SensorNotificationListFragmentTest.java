/*
 * Checks the notification settings list of SensorNotificationListActivity and the path from a
 * posted notification to the paired band. Settings are stored through AppSettings before the
 * activity is built, and the list must show one row per stored setting. In the second test, one
 * app's row is opened in the editor, switched off and saved. GliderunNotificationListenerService
 * is then created and given two notifications by post, and the band's written messages show which
 * app got through. The band is connected and the setting saved before the listener exists.
 */
package com.torrolix.and.gliderun.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrolix.and.gliderun.AndroidHost;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.SensorNotificationListActivity;
import com.torrolix.and.gliderun.SimulatedBand;
import com.torrolix.and.gliderun.domain.entity.NotificationApplicationConfiguration;
import com.torrolix.and.gliderun.domain.service.GliderunNotificationListenerService;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Map;

/**
 * The notification screen lists the stored per-app settings; an app switched off in its editor is
 * no longer delivered to the band.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorNotificationListFragmentTest {

    @Test
    public void showsOneRowPerStoredSetting() {
        NotificationApplicationConfiguration chat = NotificationApplicationConfiguration.createDefaultNotificationApplicationConfiguration("com.example.chat");
        AppSettings.saveNotificationApplication(chat);
        // The count is read after saving and covers every stored setting, so the rows are compared
        // with all of them, not with one.
        int stored = AppSettings.getNotificationConfiguration().getNotificationApplicationConfigurations().size();

        SensorNotificationListActivity activity = Robolectric.buildActivity(SensorNotificationListActivity.class).setup().get();
        SensorNotificationListFragment fragment = (SensorNotificationListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);

        ListView list = fragment.getListView();
        ListAdapter adapter = list.getAdapter();
        assertEquals(stored, adapter.getCount());
        // The app is not installed, so its row shows the package name.
        String label = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            // The chat row is found by its configuration id, whatever its position.
            if (((NotificationApplicationConfiguration) adapter.getItem(i)).id == chat.id) {
                label = ((TextView) adapter.getView(i, null, list).findViewById(R.id.item_data)).getText().toString();
            }
        }
        assertEquals("com.example.chat", label);
    }

    private static void install(String packageName) {
        // Registers the package with the shadow package manager so the app counts as installed.
        // The editor's app spinner holds ApplicationInfo entries, and the test later expects the
        // chat package selected there.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static void post(GliderunNotificationListenerService listener, String packageName, int id) {
        // Adds a notification on the messages channel, with ticker and text, to the listener's
        // active notifications. It then hands each active notification with that id to
        // onNotificationPosted directly.
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "messages")
                .setTicker("New message").setContentText("Hello").build();
        shadowOf(listener).addActiveNotification(packageName, id, notification);
        for (StatusBarNotification posted : listener.getActiveNotifications()) {
            if (posted.getId() == id) listener.onNotificationPosted(posted);
        }
    }

    @Test
    public void anAppSwitchedOffInItsEditorIsNotDeliveredToTheBand() throws Exception {
        SimulatedBand band = SimulatedBand.paired();
        AppSettings.putBoolean("notification_wearable_enable", true);
        AppSettings.putBoolean("notification_delay", false);
        // The band's activity sync is off, so only notifications are written to it.
        AppSettings.putBoolean("getfit." + SimulatedBand.ID + ".synchronize_enabled", false);
        NotificationApplicationConfiguration chat = NotificationApplicationConfiguration.createDefaultNotificationApplicationConfiguration("com.example.chat");
        AppSettings.saveNotificationApplication(chat);
        AppSettings.saveNotificationApplication(NotificationApplicationConfiguration.createDefaultNotificationApplicationConfiguration("com.example.news"));
        // Both apps are installed, so the chat app can be found and selected in the editor's
        // spinner.
        install("com.example.chat");
        install("com.example.news");
        AndroidHost.install();
        band.acceptConnection();
        SensorService sensors = SimulatedBand.sensorService();
        // findSensor can return null before the band is registered, so the wait checks for null
        // before reading its state.
        SimulatedBand.waitFor("the band's connection", () -> sensors.findSensor(SimulatedBand.ID) != null
                && sensors.findSensor(SimulatedBand.ID).getSensorState().connected);

        SensorNotificationListActivity activity = Robolectric.buildActivity(SensorNotificationListActivity.class).setup().get();
        SensorNotificationListFragment fragment = (SensorNotificationListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        ListView list = fragment.getListView();
        // Clicking the chat row opens its editor in this activity. The wait below polls until the
        // spinner has loaded and selected the chat package.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((NotificationApplicationConfiguration) list.getAdapter().getItem(i)).id == chat.id) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        SimulatedBand.waitFor("the chat app's settings in the editor", () -> {
            Spinner app = (Spinner) activity.findViewById(R.id.notification_app_name);
            return app != null && app.getSelectedItem() != null && "com.example.chat".equals(((ApplicationInfo) app.getSelectedItem()).packageName);
        });
        ((CompoundButton) activity.findViewById(R.id.notification_enabled)).setChecked(false);
        shadowOf(activity).clickMenuItem(R.id.action_save);

        // Android binds the listener once the user has given the app notification access.
        GliderunNotificationListenerService listener = Robolectric.buildService(GliderunNotificationListenerService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The chat notification is posted before the news one.
        post(listener, "com.example.chat", 1);
        post(listener, "com.example.news", 2);

        // The band's calling alert is "$P". Both wait the same delay, the chat first.
        SimulatedBand.waitFor("the news app's alert on the band", () -> band.written.contains("$P"));
        // The chat alert would have been written first, so exactly one "$P" once the news alert
        // has arrived shows that the chat notification was dropped.
        assertEquals(1, Collections.frequency(band.written, "$P"));
        listener.onDestroy();
        // Destroyed, the listener is no longer one of the sensor service's.
        assertFalse(((Map<?, ?>) ReflectionHelpers.getField(sensors, "updateListeners")).containsKey(listener));
    }
}
