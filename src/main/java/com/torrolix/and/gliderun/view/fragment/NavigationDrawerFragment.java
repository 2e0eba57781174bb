/*
 * Shows the app's navigation entries as a list in a side drawer and passes clicks to the host
 * activity, which must implement NavigationHost. onCreateView inflates the list and wires item
 * clicks, onActivityCreated installs the adapter, and checkEntry lets callers mark the row for the
 * screen being shown, falling back to that screen's group header. The DrawerLayout, drawer view
 * and toggle are public fields that this class only reads, so isDrawerOpen and closeDrawer accept
 * a null layout. The drawerLearned flag is shared with NavigationDrawerToggle, which sets it and
 * saves it on the first open.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.NavItem;
import com.torrolix.and.gliderun.domain.NavItems;
import com.torrolix.and.gliderun.domain.NavGroup;
import com.torrolix.and.gliderun.view.NavigationHost;
import com.torrolix.and.gliderun.view.widget.SelectableArrayAdapter;
import com.torrolix.and.view.util.ViewUtils;

public class NavigationDrawerFragment extends Fragment {
    private static final String TAG = "NavigationDrawerFragment";
    /**
     * Cast from the activity in onAttach and cleared in onDetach, so each use checks it for null.
     */
    private NavigationHost callbacks;
    public ActionBarDrawerToggle drawerToggle;
    private ListView drawerList;
    /**
     * Whether the user has opened the drawer before: read from the "navigation_drawer_learned"
     * preference in onCreate and set by NavigationDrawerToggle on the first open.
     */
    public boolean drawerLearned;
    public View drawerView;
    public DrawerLayout drawerLayout;
    /**
     * True once onCreate has received a saved state bundle; this class sets it but never clears
     * it.
     */
    public boolean fromSavedState;
    private NavItems navigationItems;

    /**
     * Requires the host to be an AppCompatActivity; its action bar's themed context styles the
     * list rows.
     */
    public final ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Returns false rather than failing while no DrawerLayout is set.
     */
    public final boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        // Runs after onCreateView, so drawerList already exists; the rows come from
        // NavItems.getVisibleItems().
        drawerList.setAdapter(new SelectableArrayAdapter(getActionBar().getThemedContext(), R.layout.list_item_navigation_drawer, NavItems.getVisibleItems()) {
            @Override
            public final void bindView(View view, Object item, int position) {
                NavItem navItem = (NavItem) item;
                // A hidden item keeps its row but collapses it, so adapter positions are
                // unchanged.
                if (!navItem.visible) {
                    view.setVisibility(View.GONE);
                    return;
                }

                TextView view1 = (TextView) view.findViewById(R.id.navigation_drawer_item_label);
                // The divider shows only on pinned items.
                ViewUtils.setViewVisible(view.findViewById(R.id.navigation_drawer_item_divider), navItem.pinned);

                // An iconRes of zero or less sets no icon, and the explicit clear removes any
                // drawable the view already had.
                if (navItem.iconRes > 0) {
                    view1.setCompoundDrawablesWithIntrinsicBounds(navItem.iconRes, 0, 0, 0);
                } else {
                    view1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                view1.setText(NavigationDrawerFragment.this.getString(navItem.subtitleRes));

                // Background priority: the checked row gets the checked color, otherwise the
                // item's own color when backgroundColorRes is positive, otherwise the drawer's
                // default color.
                if (drawerList.getCheckedItemPosition() == position) {
                    view1.setBackgroundColor(NavigationDrawerFragment.this.getResources().getColor(R.color.navigation_drawer_item_checked_background));
                } else {
                    if (navItem.backgroundColorRes > 0) {
                        view1.setBackgroundColor(NavigationDrawerFragment.this.getResources().getColor(navItem.backgroundColorRes));
                    } else {
                        view1.setBackgroundColor(NavigationDrawerFragment.this.getResources().getColor(R.color.navigation_drawer_background));
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement NavigationHost.
        callbacks = (NavigationHost) activity;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reload the theme's up indicator unless a custom one was set, then resync the toggle
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navigationItems = new NavItems();
        // Uses the default shared preferences and reads false when the key has never been written.
        drawerLearned = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);

        if (savedInstanceState != null) {
            fromSavedState = true;
        }
        // closeDrawer does nothing unless drawerLayout is already set.
        closeDrawer();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While the drawer is open the host's items give way to an empty menu and the host resets
        // its action bar; with the drawer closed nothing is added here.
        if (drawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.menu_empty, menu);
            if (callbacks != null) {
                callbacks.resetActionBar();
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout root is itself the ListView, and it is returned as the fragment's
        // view.
        drawerList = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        drawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                NavItem item = (NavItem) parent.getItemAtPosition(position);
                // Action items trigger navigation without moving the check, so the entry checked
                // before stays highlighted.
                if (!item.action) {
                    selectPosition(position);
                }
                // The drawer closes before navigation is requested; the item is read again from
                // the adapter at the same position and passed with false and null.
                closeDrawer();
                if (callbacks != null && drawerList != null) {
                    callbacks.navigateTo((NavItem) drawerList.getAdapter().getItem(position), false, null);
                }
            }
        });
        return drawerList;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so click and menu handlers that run after detach skip the host.
        callbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        // The home button toggles the drawer unless its lock mode forbids it
        // A drawer locked open is never closed here, and one locked closed is never opened.
        consumed = drawerToggle.onOptionsItemSelected(item);

        // When the toggle handles the item the event stops here; any other item goes to the
        // default handling.
        if (consumed) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Checks the row at position, or clears every check when position is negative; does nothing
     * before the list exists.
     */
    private void selectPosition(int position) {
        if (drawerList != null) {
            if (position >= 0) {
                drawerList.setItemChecked(position, true);
            } else {
                drawerList.clearChoices();
            }
        }
    }

    /**
     * Marks the row for entry, matched by name: first a visible item with that name, else the
     * first group header whose group lists a child with that name, else no row is checked. It
     * needs drawerList and its adapter, so it must be called after onActivityCreated. For example,
     * if the entry has no visible row of its own but belongs to the group headed at position 3,
     * position 3 is checked.
     */
    public final void checkEntry(NavItem entry) {
        ListAdapter adapter = drawerList.getAdapter();
        for (int index = 0; index < adapter.getCount(); index++) {
            NavItem item = (NavItem) drawerList.getItemAtPosition(index);
            if (item.visible && item.name.equals(entry.name)) {
                selectPosition(index);
                return;
            }
        }
        // Otherwise check the group header whose group contains the entry
        for (int index = 0; index < adapter.getCount(); index++) {
            NavItem header = (NavItem) drawerList.getItemAtPosition(index);
            if (header.isGroupHeader()) {
                NavGroup group = header.group;
                // childIndex only serves as a found flag; it stays -1 when the group has no child
                // with the entry's name.
                int childIndex = -1;
                int current = 0;
                for (NavItem child : group.items) {
                    if (child.name.equals(entry.name)) {
                        childIndex = current;
                        break;
                    }
                    current++;
                }
                if (childIndex >= 0) {
                    selectPosition(index);
                    return;
                }
            }
        }
        // Neither pass matched, so any earlier check is cleared.
        selectPosition(-1);
    }


    /**
     * Does nothing while no DrawerLayout is set.
     */
    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


}
