package com.torrolix.and.gliderun.view.fragment;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.SensorNotificationListActivity;
import com.torrolix.and.gliderun.domain.entity.NotificationApplicationConfiguration;
import com.torrolix.and.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The notification screen lists the stored per-app settings. */
@RunWith(RobolectricTestRunner.class)
public class SensorNotificationListFragmentTest {

    @Test
    public void showsOneRowPerStoredSetting() {
        NotificationApplicationConfiguration chat = NotificationApplicationConfiguration.createDefaultNotificationApplicationConfiguration("com.example.chat");
        AppSettings.saveNotificationApplication(chat);
        int stored = AppSettings.getNotificationConfiguration().getNotificationApplicationConfigurations().size();

        SensorNotificationListActivity activity = Robolectric.buildActivity(SensorNotificationListActivity.class).setup().get();
        SensorNotificationListFragment fragment = (SensorNotificationListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);

        ListView list = fragment.getListView();
        ListAdapter adapter = list.getAdapter();
        assertEquals(stored, adapter.getCount());
        // The app is not installed, so its row shows the package name.
        String label = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((NotificationApplicationConfiguration) adapter.getItem(i)).id == chat.id) {
                label = ((TextView) adapter.getView(i, null, list).findViewById(R.id.item_data)).getText().toString();
            }
        }
        assertEquals("com.example.chat", label);
    }
}
