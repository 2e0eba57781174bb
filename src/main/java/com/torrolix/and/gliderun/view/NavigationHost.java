package com.torrolix.and.gliderun.view;

import android.app.Activity;

import com.torrolix.and.gliderun.domain.NavItem;

/**
 * An activity that fragments and indicators ask to navigate, to run the session controls and to
 * show titles. MainActivity implements it for the drawer screens, AbstractTopActivity for the
 * other screens.
 */
public interface NavigationHost extends PurchaseActivity {
    /**
     * Shows the item. history and sticky are passed on as the caller gives them.
     */
    void navigateTo(NavItem item, boolean history, Boolean sticky);

    void showSessionOptions();

    void openSessionEditor();

    void confirmStopTracking();

    /**
     * Despite the name, starts a sleep tracking session.
     */
    void stopTrackingSession();

    void toggleContinuousTracking();

    <T extends Activity> void startActivityOf(Class<T> clazz);

    void setActionBarSubtitle(String subTitle);

    void clearActionBarSubtitle();

    void resetActionBar();

    void setTitle(CharSequence title);
}
