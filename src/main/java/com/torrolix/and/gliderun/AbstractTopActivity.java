package com.torrolix.and.gliderun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.domain.NavItem;
import com.torrolix.and.gliderun.domain.NavItems;
import com.torrolix.and.gliderun.domain.PropertyStore;
import com.torrolix.and.gliderun.view.NavigationHost;

import java.io.Serializable;

/**
 * A screen that shows one fragment, getFragmentClassName(), in R.id.container. Its one argument
 * arrives as the intent extra named by getArgumentKey() and, like every value that the fragments
 * set, is kept in extras and handed to them through PropertyStore. Navigation to a drawer item
 * goes back to MainActivity.
 */
public abstract class AbstractTopActivity extends AppCompatActivity implements PropertyStore, NavigationHost {

    protected final Bundle extras = new Bundle();

    public abstract String getFragmentClassName();

    /**
     * The key of the intent extra that this screen reads; null when it reads none.
     */
    public String getArgumentKey() {
        return null;
    }

    /**
     * The value used when the extra is absent.
     */
    public Serializable getDefaultArgument() {
        return null;
    }

    public int getLayoutId() {
        return R.layout.activity_top;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initArguments(savedInstanceState);
        loadFragment(savedInstanceState);
    }

    public void initArguments(Bundle savedInstanceState) {
        String key = getArgumentKey();
        if (key != null) {
            extras.putSerializable(key, ArgumentReader.getSerializableOrDefault(key, savedInstanceState, getIntent(), getDefaultArgument()));
        }
    }

    public void loadFragment(Bundle savedInstanceState) {
        addFragment(getFragmentClassName(), R.id.container, savedInstanceState);
    }

    /**
     * Adds the fragment once; after a restart the fragment manager has restored it. The tag is the
     * one that TrackSegmentDetailActivity.showDetailFragment looks up.
     */
    public void addFragment(String className, int containerId, Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(containerId, Fragment.instantiate(this, className, null), getClass().getSimpleName() + "class " + className)
                    .commit();
        }
    }

    /**
     * Shows the value just set in the detail pane of a two-pane layout.
     */
    public void showDetailFragment() {
    }

    @Override
    public Serializable getValue(String key) {
        return extras.getSerializable(key);
    }

    @Override
    public void setValue(String key, Serializable value) {
        extras.putSerializable(key, value);
        if (findViewById(R.id.container_detail) != null) {
            showDetailFragment();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putAll(extras);
    }

    /**
     * Drawer items are shown by MainActivity: it is brought to the front with the item as its
     * displayedItem, and this screen closes when closeCurrentActivity is set.
     */
    @Override
    public void navigateTo(NavItem item, boolean closeCurrentActivity, Boolean newTask) {
        MainActivity.displayedItem = item;
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Boolean.TRUE.equals(newTask) ? Intent.FLAG_ACTIVITY_NEW_TASK : Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        if (closeCurrentActivity) {
            finish();
        }
    }

    // The session controls and the purchase belong to MainActivity's tracking and about screens.
    @Override
    public void showSessionOptions() {
        navigateTo(NavItems.findByName("NAV_ITEM_PREFIX_TRACKING"), false, null);
    }

    @Override
    public void openSessionEditor() {
        showSessionOptions();
    }

    @Override
    public void confirmStopTracking() {
        showSessionOptions();
    }

    @Override
    public void stopTrackingSession() {
        showSessionOptions();
    }

    @Override
    public void toggleContinuousTracking() {
        showSessionOptions();
    }

    @Override
    public void startPurchase() {
        navigateTo(NavItems.findByName("NAV_ITEM_PREFIX_ABOUT"), false, null);
    }

    @Override
    public <T extends Activity> void startActivityOf(Class<T> clazz) {
        startActivity(new Intent(this, clazz));
    }

    @Override
    public void setActionBarSubtitle(String subTitle) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(subTitle);
        }
    }

    @Override
    public void clearActionBarSubtitle() {
        setActionBarSubtitle(null);
    }

    @Override
    public void resetActionBar() {
        supportInvalidateOptionsMenu();
    }
}
