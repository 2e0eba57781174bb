/*
 * Lists the per-app notification settings held in AppSettings. Each row shows the installed app's
 * label and icon, falling back to the package name. The adapter is rebuilt in every onResume, so
 * coming back from the editor through the back stack shows the current settings. openEditor casts
 * the host activity to PropertyStore, so any host must implement it.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.PropertyStore;
import com.torrolix.and.gliderun.domain.entity.NotificationApplicationConfiguration;
import com.torrolix.and.gliderun.view.fragment.util.SwipeRefreshListFragment;
import com.torrolix.and.gliderun.view.widget.FloatingActionButton;
import com.torrolix.and.gliderun.view.widget.SelectableArrayAdapter;
import com.torrolix.and.util.AppSettings;

/**
 * Lists the per-app notification settings. A row opens SensorNotificationFragment for its
 * setting, and the button opens it for a new one; the host stores the id under
 * notification_application_id, where the editor reads it.
 */
public class SensorNotificationListFragment extends SwipeRefreshListFragment implements View.OnClickListener {
    static final String TAG = SensorNotificationListFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Inflating with a root attaches the button layout to the inherited contentView. The
        // lookup below searches view, so it finds the button only if contentView lies within it.
        inflater.inflate(R.layout.widget_floating_action_button, (ViewGroup) contentView);
        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.floating_action_button);
        fab.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Held in a final local so the anonymous adapter can use it for every row.
        final PackageManager packageManager = getActivity().getPackageManager();
        // The list is read from AppSettings each time, not cached in this fragment.
        setListAdapter(new SelectableArrayAdapter<NotificationApplicationConfiguration>(getActivity(), R.layout.list_item_generic_icon_data, AppSettings.getNotificationConfiguration().getNotificationApplicationConfigurations()) {
            @Override
            public final void bindView(View view, NotificationApplicationConfiguration item, int position) {
                TextView label = (TextView) view.findViewById(R.id.item_data);
                ImageView icon = (ImageView) view.findViewById(R.id.item_icon);
                // An app that is not installed shows its package name and no icon.
                try {
                    // Flags of 0 request no extra package data. A package that is not installed
                    // throws NameNotFoundException, which the catch turns into the fallback.
                    ApplicationInfo app = packageManager.getApplicationInfo(item.packageName, 0);
                    label.setText(packageManager.getApplicationLabel(app));
                    icon.setImageDrawable(packageManager.getApplicationIcon(app));
                } catch (PackageManager.NameNotFoundException | NullPointerException e) {
                    label.setText(item.packageName);
                    // Clearing the icon matters because rows are recycled and could otherwise keep
                    // another app's icon.
                    icon.setImageDrawable(null);
                }
                // Runs on both paths, so a disabled setting is shown disabled whether or not its
                // app is installed.
                label.setEnabled(item.enabled);
            }
        });
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        // The position is mapped back to the configuration through the adapter, and its id is
        // passed on.
        openEditor(((NotificationApplicationConfiguration) getListAdapter().getItem(position)).id);
    }

    @Override
    public void onClick(View v) {
        // A null id tells the editor to create a new setting.
        openEditor(null);
    }

    /**
     * Stores the setting's id, null for a new one, and shows the editor in this fragment's place.
     */
    final void openEditor(Long configurationId) {
        ((PropertyStore) getActivity()).setValue("com.torrolix.and.gliderun.notification_application_id", configurationId);
        // getId() is the container this fragment occupies, so the editor takes its place.
        // addToBackStack lets Back return here, where onResume rebuilds the list.
        getFragmentManager().beginTransaction().replace(getId(), new SensorNotificationFragment()).addToBackStack(null).commit();
    }
}
