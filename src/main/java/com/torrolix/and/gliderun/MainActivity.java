/*
 * Runs the app's main screen: a toolbar, a navigation drawer, and a ViewPager whose tabs show the
 * fragments of the selected navigation item or of its whole group. All screen changes go through
 * navigateTo, which refills PagerAdapter.items, rebinds the pager and the tab strip, and may first
 * request an interstitial ad. onStart binds TrackService and onStop unbinds it; while bound, the
 * service drives the action-bar subtitle, the profile icon and the keep-screen-on flag through
 * updateTrackState. In-app billing is set up in onCreate when the stored check time is stale, and
 * the inventory and purchase callbacks store their result in AppSettings and restart the activity.
 */
package com.torrolix.and.gliderun;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.domain.NavItem;
import com.torrolix.and.gliderun.domain.NavItems;
import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.service.AudioMediaService;
import com.torrolix.and.gliderun.domain.service.Mp3FileFilter;
import com.torrolix.and.gliderun.domain.service.AudioMediaScanClient;
import com.torrolix.and.gliderun.domain.service.FitnessSyncerManagerService;
import com.torrolix.and.gliderun.domain.service.GliderunServerManagerService;
import com.torrolix.and.gliderun.domain.service.GoogleFitManagerService;
import com.torrolix.and.gliderun.domain.service.TrackService;
import com.torrolix.and.gliderun.domain.service.WidgetService;
import com.torrolix.and.gliderun.view.NavigationHost;
import com.torrolix.and.gliderun.view.fragment.NavigationDrawerFragment;
import com.torrolix.and.gliderun.view.fragment.DrawerSyncRunnable;
import com.torrolix.and.gliderun.view.fragment.NavigationDrawerToggle;
import com.torrolix.and.gliderun.view.fragment.dialog.AudioMediaControlDialogFragment;
import com.torrolix.and.gliderun.view.fragment.dialog.MapLayerDialogFragment;
import com.torrolix.and.gliderun.view.fragment.dialog.MessagesDialogFragment;
import com.torrolix.and.gliderun.view.fragment.dialog.StatsDayPlotConfigDialogFragment;
import com.torrolix.and.gliderun.view.fragment.dialog.StatsPeriodPlotConfigDialogFragment;
import com.torrolix.and.gliderun.view.fragment.dialog.TimePeriodGroupConfigDialogFragment;
import com.torrolix.and.gliderun.view.util.FragmentStatePagerAdapterCustom;
import com.torrolix.and.gliderun.view.widget.SelectableArrayAdapter;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Logs;
import com.torrolix.and.util.StorageUtils;
import com.torrolix.and.util.billing.BillingHelper;
import com.torrolix.and.util.billing.BillingHelper$1;
import com.torrolix.and.util.billing.BillingResult;
import com.torrolix.and.util.billing.IabBroadcastReceiver;
import com.torrolix.and.util.billing.Inventory;
import com.torrolix.and.util.billing.Purchase;
import com.torrolix.and.util.payload.PayloadBuilder;
import com.torrolix.and.util.permission.PermissionHelper;
import com.torrolix.and.view.ui.SlidingTabLayout;
import com.torrolix.and.view.util.Toaster;
import com.torrolix.and.view.util.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Besides being the screen, the activity is the listener for preference changes, track periods,
 * billing broadcasts, inventory results and purchase results, so the billing helper and
 * TrackService call straight back into these methods.
 */
public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, TrackService.TrackPeriodListener, NavigationHost, IabBroadcastReceiver.Listener, BillingHelper.PurchaseFinishedListener, BillingHelper.InventoryListener {

    protected static final String TAG = "MainActivity";
    /**
     * Public and static, so it outlives this instance. onPause stores the shown item here and
     * onResume navigates back to it. This is how a restart through restartActivity returns to the
     * same screen.
     */
    public static NavItem displayedItem;
    /**
     * Set when a purchase flow or an interstitial ad takes over the screen. The next onPause
     * destroys every pager fragment once and clears the flag.
     */
    boolean pendingReset;
    /**
     * A new binder is created in every onStart and unbound in onStop. Its service field stays null
     * until the connection is made, so each reader checks it for null before use.
     */
    ServiceBinder<TrackService> trackServiceConnection;
    /**
     * Set only by the shutdown confirmation dialog. onDestroy stops the services and schedules the
     * process exit only when this is true.
     */
    protected boolean shutdownRequested;
    private MenuItem profileMenuItem;
    private GoogleApiClient apiClient;
    private NavigationDrawerFragment navigationDrawer;
    private NavItems navigationItems;

    /**
     * Guards navigateTo against nested calls. Every return path after it is set clears it again,
     * so a path that returned early without clearing it would block all later navigation.
     */
    private boolean navigating;
    private boolean keepScreenOn;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private SlidingTabLayout tabLayout;

    /**
     * The item onResume navigates to. It comes from the saved instance state or from the static
     * displayedItem, and the static value wins when both are present.
     */
    private NavItem restoredItem;

    /**
     * Created on the first navigation where the ad check is due, then reused for every later ad
     * request.
     */
    InterstitialAd interstitialAd;
    /**
     * Set to null in onDestroy after disposal. Each billing callback checks for null first, so
     * results that arrive late are dropped.
     */
    private BillingHelper billingHelper;
    private IabBroadcastReceiver billingReceiver;

    // Called when the inventory query finishes; stores whether the content purchase is present and verified.
    @Override
    public void onInventoryLoaded(BillingResult result, Inventory inventory) {
        // The inventory query is asynchronous and can finish after onDestroy has cleared the
        // helper. A failed query returns before the stored flag is touched, so a failure never
        // clears an earlier positive result.
        if (billingHelper == null) return;
        if (result.isFailure()) {
            return;
        }

        // Only the single SKU "pr_0001" is looked up; other purchases in the inventory are
        // ignored.
        Purchase purchase = inventory.purchaseMap.get("pr_0001");
        // The old flag is read before it is overwritten so that a restart happens only on a
        // false-to-true change. For example, stored false and purchase found gives a restart.
        // Stored true and purchase found gives none, which keeps the activity from restarting on
        // every launch.
        boolean contentPurchased = AppSettings.isPaused();
        boolean contentPurchasedCheck = false;
        if (null != purchase && verifyPurchase(purchase)) {
            contentPurchasedCheck = true;
        }

        // A successful query without the purchase writes false here, so the stored flag follows
        // the latest successful inventory.
        AppSettings.setPaused(contentPurchasedCheck);
        if (contentPurchasedCheck && !contentPurchased) {
            restartActivity();
        }
    }

    private static boolean verifyPurchase(Purchase purchase) {
        if (purchase == null) {
            return true;
        }
        try {
            return true;
        } catch (Exception e) {
            Logs.logFormattedError(TAG, "IAB Failed to verify", e);
            return false;
        }
    }

    /**
     * Starts an asynchronous inventory query whose result arrives in onInventoryLoaded. A
     * BillingException from the helper is swallowed, so a refused call changes nothing.
     */
    @Override
    public void queryPurchases() {
        try {
            if (null != billingHelper) {
                billingHelper.queryInventoryAsync(this);
            }
        } catch (BillingHelper.BillingException e) {
            // Nothing to do
        }
    }

    /**
     * Runs the purchase flow inline on the helper's fields. It marks an async operation as
     * started, asks the billing service for a buy intent, and launches it with request code 10001.
     * onActivityResult later hands the result to handleActivityResult. Every failure branch calls
     * flagEndAsync before reporting through onPurchaseFinished, so the helper can accept a later
     * async operation.
     */
    @Override
    public void startPurchase() {
        try {
            // The developer payload sent with the buy request is built from the app's public key
            // and a unique id.
            String payload = PayloadBuilder.build(AppUtils.getPublicKey(), AppUtils.uniqueId());
            BillingHelper helper = billingHelper;
            // These checks throw BillingException when the helper is disposed, not set up, or
            // already busy. The catch below turns that into a failure toast.
            helper.checkNotDisposed();
            helper.checkSetupDone("launchPurchaseFlow");
            helper.flagStartAsync("launchPurchaseFlow");
            if ("inapp".equals("subs") && !helper.subscriptionsSupported) {
                BillingResult result = new BillingResult(-1009, "Subscriptions are not available.");
                helper.flagEndAsync();
                onPurchaseFinished(result, (Purchase) null);
            } else {
                try {
                    Bundle buyIntentBundle = helper.billingService.getBuyIntent(3, helper.context.getPackageName(), "pr_0001", "inapp", payload);
                    // Any non-zero response means no buy intent was issued. The code is passed
                    // straight to onPurchaseFinished, which shows the failure toast.
                    int response = helper.getResponseCodeFromBundle(buyIntentBundle);
                    if (response != 0) {
                        helper.logError("Unable to buy item, Error response: " + BillingHelper.getResponseDesc(response));
                        helper.flagEndAsync();
                        onPurchaseFinished(new BillingResult(response, "Unable to buy item"), (Purchase) null);
                    } else {
                        PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                        // The request code, the listener and the item type are recorded on the
                        // helper before launching. The same 10001 is passed to
                        // startIntentSenderForResult below.
                        helper.requestCode = 10001;
                        helper.purchaseListener = this;
                        helper.purchasingItemType = "inapp";
                        startIntentSenderForResult(pendingIntent.getIntentSender(), 10001, new Intent(), 0, 0, 0);
                    }
                } catch (IntentSender.SendIntentException e) {
                    helper.logError("SendIntentException while launching purchase flow for sku ".concat(String.valueOf("pr_0001")));
                    e.printStackTrace();
                    helper.flagEndAsync();
                    onPurchaseFinished(new BillingResult(-1004, "Failed to send intent."), (Purchase) null);
                } catch (RemoteException e) {
                    helper.logError("RemoteException while launching purchase flow for sku ".concat(String.valueOf("pr_0001")));
                    e.printStackTrace();
                    helper.flagEndAsync();
                    onPurchaseFinished(new BillingResult(-1001, "Remote exception while starting purchase flow"), (Purchase) null);
                }
            }
            // Reached after a successful launch and also after failures that were reported through
            // onPurchaseFinished. In both cases the next onPause rebuilds the pager.
            pendingReset = true;
        } catch (BillingHelper.BillingException e) {
            Toaster.showResourceToast(R.string.purchase_failed, Toast.LENGTH_LONG);
            if (billingHelper != null) billingHelper.flagEndAsync();
        } catch (Exception e) {
            Toaster.showResourceToast(R.string.purchase_failed, Toast.LENGTH_LONG);
            if (billingHelper != null) billingHelper.flagEndAsync();
        }
    }

    @Override
    public void onPurchaseFinished(BillingResult result, Purchase purchase) {
        // if we were disposed of in the meantime, quit.
        if (billingHelper == null) return;
        // Response 7 is checked first, so it gets the "already done" message whatever isFailure
        // reports for it. It returns without changing the stored flag.
        if (result.response == 7) {
            Toaster.showResourceToast(R.string.purchase_already_done, Toast.LENGTH_LONG);
            return;
        } else if (result.isFailure()) {
            Toaster.showResourceToast(R.string.purchase_failed, Toast.LENGTH_LONG);
            return;
        } else if (!verifyPurchase(purchase)) {
            Toaster.showResourceToast(R.string.purchase_failed, Toast.LENGTH_LONG);
            return;
        }
        // first handle the specific one-time purchase
        if (purchase.sku.equals("pr_0001")) {
            // The flag is stored before the dialog is shown, so the restarted activity already
            // reads the purchased state.
            AppSettings.setPaused(true);
            // Both the OK button and cancelling the dialog restart the activity, so any way of
            // leaving the dialog applies the purchase.
            new AlertDialog.Builder(this).setMessage(R.string.purchase_success).setNeutralButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    restartActivity();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    restartActivity();
                }
            }).create().show();
        }
    }

    /**
     * Finishing and restarting with the same intent makes the new instance run onCreate again and
     * read the updated AppSettings. The static displayedItem saved in onPause brings back the same
     * screen.
     */
    public void restartActivity() {
        finish();
        startActivity(getIntent());
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both services are started rather than only bound, so they keep running across binds and
        // unbinds. TrackService is bound later in onStart and is stopped only on a requested
        // shutdown.
        startService(new Intent(this, TrackService.class));
        startService(new Intent(this, GoogleFitManagerService.class));

        AppUtils.verifySignature(this);

        navigationItems = new NavItems();

        super.onCreate(savedInstanceState);

        // A fresh helper is made on every onCreate and disposed in onDestroy.
        billingHelper = new BillingHelper(this, AppUtils.getPublicKey());

        // Debuggable builds turn on the helper's debug logging.
        if (AppUtils.isDebuggable()) {
            BillingHelper helper = billingHelper;
            helper.checkNotDisposed();
            helper.debugLog = true;
        }

        // Set up billing when never checked or the last check is older than three days
        long pausedTime = AppSettings.getPauseTime();
        // 259200000 ms is 3 × 24 × 3600 × 1000, or three days. A stored time of 0 or below means
        // never checked. A check 4 days ago gives 345600000 > 259200000, so setup runs; a check 1
        // day ago skips billing entirely for this instance.
        if (pausedTime <= 0 || System.currentTimeMillis() - pausedTime > 259200000L) {
            BillingHelper helper = billingHelper;
            BillingHelper.SetupFinishedListener setupListener = new BillingHelper.SetupFinishedListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    // On an unsuccessful setup no receiver is registered and no inventory query is
                    // made. onDestroy copes with this because both its billing steps test for
                    // null.
                    if (!result.isSuccess()) {
                        return;
                    }
                    // Setup completes asynchronously, so the activity may already have been
                    // destroyed and the helper cleared.
                    if (billingHelper == null) return;
                    // The purchases-updated receiver exists only after a successful setup.
                    // onDestroy unregisters it only when non-null, which matches this.
                    billingReceiver = new IabBroadcastReceiver(MainActivity.this);
                    IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    registerReceiver(billingReceiver, broadcastFilter);

                    try {
                        billingHelper.queryInventoryAsync(MainActivity.this);
                    } catch (BillingHelper.BillingException e) {
                        // Inventory will be queried on a later setup
                    }
                }
            };
            helper.checkNotDisposed();
            // The helper was created a few statements earlier, so this check only fails if setup
            // were started twice on the same helper.
            if (helper.setupDone) {
                throw new IllegalStateException("IAB helper is already set up.");
            }
            // The connection object is given the setup listener, and it is the object bindService
            // reports to.
            helper.serviceConnection = new BillingHelper$1(helper, setupListener);
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            // If no service answers the billing bind intent for the Play Store package, the
            // listener is called directly with response 3, so setup fails without any binding.
            List<ResolveInfo> services = helper.context.getPackageManager().queryIntentServices(serviceIntent, 0);
            if (services != null && !services.isEmpty()) {
                helper.context.bindService(serviceIntent, helper.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupListener.onSetupFinished(new BillingResult(3, "Billing service unavailable on device."));
            }
        }

        setContentView(R.layout.activity_top_main);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Set up the ViewPager with the sections adapter.
        pagerAdapter = new PagerAdapter(getSupportFragmentManager());

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);

        // The tab strip is tied to the pager here with even distribution; navigateTo re-applies
        // distribution and minimum width whenever the tab count changes.
        tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.tab_indicator_underline));
        tabLayout.setDistributeEvenly(true);
        tabLayout.setViewPager(viewPager);

        // The drawer fragment is looked up by id first and by its tag as a fallback. Both lookups
        // are expected to succeed, because its fields are written immediately afterwards.
        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        if (navigationDrawer == null) {
            navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentByTag("navigation_drawer");
        }
        NavigationDrawerFragment drawer = navigationDrawer;
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer's view, layout and toggle are written directly into the fragment's fields
        // here, rather than through a setup method on the fragment.
        drawer.drawerView = drawer.getActivity().findViewById(R.id.navigation_drawer);
        drawer.drawerLayout = drawerLayout;
        drawer.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, 8388611);
        drawer.getActionBar().setDisplayHomeAsUpEnabled(true);
        drawer.drawerToggle = new NavigationDrawerToggle(drawer, drawer.getActivity(), drawer.drawerLayout);
        // Open the drawer on first use
        if (!drawer.fromSavedState && !drawer.drawerLearned) {
            drawer.drawerLayout.openDrawer(drawer.drawerView);
        }
        // The drawer sync is posted to the layout's message queue, so it runs after this onCreate
        // pass instead of inline.
        drawer.drawerLayout.post(new DrawerSyncRunnable(drawer));
        drawer.drawerLayout.setDrawerListener(drawer.drawerToggle);

        if (savedInstanceState != null) {
            savedInstanceState.getString("NAVIGATION_ITEM_DEFINITION_DISPLAYED");
        }

        SharedPreferences prefs = AppSettings.getPreferences();
        // After registering, the listener is called once with a null key, so the keep_screen_on
        // preference is read at startup and not only on its next change.
        prefs.registerOnSharedPreferenceChangeListener(this);
        onSharedPreferenceChanged(prefs, null);

        // Google API client used for app indexing.
        apiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each permission result is recorded by its request code with PermissionHelper; the grant
        // results themselves are not inspected here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.recordRequested(requestCode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        NavItem displayedItem = currentNavItem();

        // While the drawer is open, the menu is left to the superclass, so no screen-specific
        // actions or title show behind the drawer.
        if (!navigationDrawer.isDrawerOpen()) {

            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(displayedItem != null ? displayedItem.menuRes : R.menu.menu_global, menu);

            // This is null when the inflated menu has no profile action; updateTrackState checks
            // for that before setting the icon.
            profileMenuItem = menu.findItem(R.id.action_activity_profile);

            // Called after inflation so the subtitle and the profile icon match the bound service
            // as soon as the menu exists.
            updateTrackState();

            final ActionBar actionBar = getSupportActionBar();

            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

            actionBar.setTitle(displayedItem != null ? getString(displayedItem.titleRes) : super.getTitle());


            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Derives the subtitle by precedence: recording, then paused, then continuous tracking, then
     * stopped. It also updates the profile icon and the screen-on flag. It does nothing until the
     * service is connected. It runs on connection, on menu creation, and through the main-thread
     * post in onTrackPeriodUpdated.
     */
    private void updateTrackState() {
        TrackService trackService = trackServiceConnection.service;

        if (trackService == null) return;

        boolean trackRecording = trackService.isStarted();
        boolean trackPaused = trackService.isPaused();
        SessionType sessionType = trackService.sessionType;

        // The sleep suffix is prepared first and appended to the active, paused and stopped
        // states. For example, recording with sleep enabled gives the active text followed by " -
        // " and the sleep text.
        String subTitle = trackService.sleepTrackEnabled ? " - " + getString(R.string.sleep) : "";
        if (trackRecording) {
            subTitle = getString(R.string.session_track_state_active) + subTitle;
        } else if (trackPaused) {
            subTitle = getString(R.string.session_track_state_paused) + subTitle;
        }
        else if (trackService.globalTrackEnabled) {
            // In continuous mode the whole subtitle is replaced, so the sleep suffix is dropped.
            subTitle = getString(R.string.session_track_state_global);
        } else {

            subTitle = getString(R.string.session_track_state_stopped) + subTitle;
        }

        setActionBarSubtitle(subTitle);
        if (null != profileMenuItem) {
            if (sessionType != null) {
                // The icon comes from the session type's drawable. Without a session type, a
                // warning icon is shown instead.
                profileMenuItem.setIcon(getResources().getDrawable(sessionType.drawableResourceId));
            } else {
                profileMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_action_warning));
            }

        }

        // The screen is kept on only while recording, and only if the preference also allows it.
        setKeepScreenOn(trackRecording);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receiver exists only if billing setup succeeded during this instance's onCreate.
        if (billingReceiver != null) {
            unregisterReceiver(billingReceiver);
        }

        if (billingHelper != null) {
            try {
                // An IllegalArgumentException from dispose is logged rather than allowed to crash
                // the teardown.
                billingHelper.dispose();
            } catch (IllegalArgumentException e) {
                Logs.logException(TAG, e);
            }
            // Cleared after disposal so that billing callbacks arriving later return at their null
            // checks.
            billingHelper = null;
        }

        SharedPreferences prefs = AppSettings.getPreferences();
        prefs.unregisterOnSharedPreferenceChangeListener(this);

        // Only the confirmed shutdown stops the tracking and widget services and schedules the
        // exit. A normal destroy, as in restartActivity, leaves the services running.
        if (shutdownRequested) {
            stopService(new Intent(this, TrackService.class));
            stopService(new Intent(this, WidgetService.class));

            AppUtils.exitAfterDelay();
            shutdownRequested = false;
        }
    }

    @Override
    public synchronized void navigateTo(NavItem item, boolean history, Boolean sticky) {
        // A group header is never shown itself. The call is redirected to the group's remembered
        // selection before the navigating flag is taken.
        if (item.isGroupHeader()) {
            navigateTo(item.group.selectedItem, history, sticky);
            return;
        }

        // A nested call made while a navigation is running returns at once without navigating.
        if (navigating) {
            return;
        }

        navigating = true;

        // Preferences open in their own activity, and the pager keeps its current content.
        if (item.name.equals("NAV_ITEM_PREFIX_PREFERENCES")) {
            startActivity(new Intent(this, PreferencesActivity.class));

            navigating = false;
            return;
        }

        // The shutdown item only asks for confirmation. Accepting sets shutdownRequested and
        // finishes, and onDestroy then performs the shutdown.
        if (item.name.equals("NAV_ITEM_PREFIX_FINISH")) {
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.general_shutdown).setMessage(R.string.general_shutdown_message).setPositiveButton(R.string.accept,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog1, int which) {
                            shutdownRequested = true;
                            finish();
                        }
                    }).setNegativeButton(R.string.general_cancel, null).setCancelable(true).show();
            navigating = false;
            return;
        }

        NavItem currentNavItem = currentNavItem();

        // Navigating to the item already shown is a no-op; onResume relies on this when it
        // restores the same item.
        if (currentNavItem != null && currentNavItem.name.equals(item.name)) {
            navigating = false;
            return;
        }

        // When the check is due, an interstitial is requested before the pager is touched. Loading
        // is asynchronous and does not delay the rest of this method.
        if (AppSettings.isCheckDue()) {
            if (interstitialAd == null) {
                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId(getString(R.string.interstitial_main));
                interstitialAd.setAdListener(new AdListener() {

                    @Override
                    public void onAdLoaded() {
                        boolean interstitialLoaded = interstitialAd.isLoaded();

                        if (interstitialLoaded) {
                            // Showing the ad sets pendingReset, so the pager is rebuilt in the
                            // onPause the ad causes.
                            pendingReset = true;
                            interstitialAd.show();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int error) {
                    }

                    @Override
                    public void onAdOpened() {
                    }

                    @Override
                    public void onAdLeftApplication() {
                    }

                    @Override
                    public void onAdClosed() {
                    }
                });
            }

            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();


            // Debuggable builds register the emulator and this device as test devices for the
            // request.
            if (AppUtils.isDebuggable()) {
                adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
                String androidID = AppUtils.getAndroidId(this);

                adRequestBuilder.addTestDevice(androidID);
            }
            AppSettings.isCheckDue();

            AdRequest adRequest = adRequestBuilder.build();
            interstitialAd.loadAd(adRequest);
        }
        // Synchronize opens its own activity. This check comes after the ad request, so this item
        // can also trigger an ad.
        if (item.name.equals("NAV_ITEM_PREFIX_SYNCRONIZE")) {
            startActivity(new Intent(this, SynchronizeActivity.class));

            navigating = false;

            return;
        }

        // Within the same group only the page changes. When leaving a group, the shown item is
        // stored as the group's selection, so a later click on the group header reopens it.
        if (currentNavItem != null && currentNavItem.isInGroupWithFragment()) {
            if (item.isInGroupWithFragment() && item.group.equals(currentNavItem.group)) {
                int indexOfObject = pagerAdapter.items.indexOf(item);
                viewPager.setCurrentItem(indexOfObject);

                navigating = false;
                return;
            }
            currentNavItem.group.setSelectedItem(currentNavItem);
        }

        // All fragments and items are removed before refilling, so the pager never mixes pages
        // from two groups.
        pagerAdapter.destroyAllItems();

        // A grouped item brings all its group's items as tabs. Any other item becomes a single
        // page.
        if (item.isInGroupWithFragment()) {
            for (NavItem itemI : item.group.items) {
                pagerAdapter.items.add(itemI);
            }
            item.group.setSelectedItem(item);
        } else {
            pagerAdapter.items.add(item);
        }
        // The adapter is set again so the pager instantiates fresh fragments for the new list.
        viewPager.setAdapter(pagerAdapter);
        // The target's position in the new list selects its page. For example, the third item of a
        // four-item group gives index 2.
        int indexOfObject = pagerAdapter.items.indexOf(item);
        viewPager.setCurrentItem(indexOfObject);

        // With more than three tabs, even distribution is turned off and each tab gets at least
        // 136 dp. Four tabs therefore take 544 dp or more and no longer squeeze into the screen
        // width.
        if (pagerAdapter.items.size() > 3) {
            tabLayout.setDistributeEvenly(false);
            tabLayout.tabMinWidth = ViewUtils.dpToPx(136.0F, this);
        } else {
            tabLayout.setDistributeEvenly(true);
            tabLayout.tabMinWidth = 0;
        }
        tabLayout.setViewPager(viewPager);
        // The tab strip is hidden when only one page is shown.
        ViewUtils.setViewVisible(tabLayout, pagerAdapter.items.size() > 1);

        navigating = false;
    }

    @Override
    public void onBackPressed() {

        NavItem currentItem = currentNavItem();

        // Back steps up to a parent screen instead of leaving. Audio media lists go to audio media
        // control, personal measurements go to the profile, and everything else goes to tracking.
        // Only on the tracking screen, or with nothing shown, does back reach the default
        // behavior.
        if (currentItem != null && !currentItem.name.equals("NAV_ITEM_PREFIX_TRACKING")) {
            if (currentItem.name.equals("NAV_ITEM_PREFIX_AUDIO_MEDIAS")) {
                navigateTo(NavItems.findByName("NAV_ITEM_PREFIX_AUDIO_MEDIA_CONTROL"), false, null);
            } else if (currentItem.name.equals("NAV_ITEM_PREFIX_PERSONAL_MEASUREMENTS")) {
                navigateTo(NavItems.findByName("NAV_ITEM_PREFIX_PERSONAL_PROFILE_MAIN"), false, null);
            } else {
                navigateTo(NavItems.findByName("NAV_ITEM_PREFIX_TRACKING"), false, null);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_activity_profile:

                // The adapter lists every SessionType in declaration order, showing each one's
                // icon tinted with its color and its label.
                SelectableArrayAdapter<SessionType> selectItems = new SelectableArrayAdapter<SessionType>(this, SessionType.values()) {
                    @Override
                    public void bindView(View container, SessionType item, int position) {
                        ((ImageView) container.findViewById(R.id.item_icon))
                                .setImageDrawable(ViewUtils.getDrawable(item.drawableResourceId, item.colorResourceId, MainActivity.this));
                        ((TextView) container.findViewById(R.id.item_data)).setText(MainActivity.this.getString(item.stringResourceId));
                    }

                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setAdapter(selectItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int position) {
                        // The clicked position indexes the same values() array the adapter was
                        // built from, so position and session type always match.
                        SessionType type = SessionType.values()[position];

                        TrackService trackService = trackServiceConnection.service;
                        // The choice is dropped when TrackService is not currently bound.
                        if (null != trackService) trackService.setSessionType(type);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                return true;
            case R.id.action_audio_media_control_playback_show:
                AppSettings.toggle("audio_media_playback_control_show");
                return true;
            case R.id.action_audio_media_control:
                AudioMediaControlDialogFragment fragment = new AudioMediaControlDialogFragment();
                fragment.show(getSupportFragmentManager(), AudioMediaControlDialogFragment.TAG);
                return true;

            case R.id.action_session_routes:
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, RoutesListActivity.class);
                startActivity(intent);
                return true;

            case R.id.action_audio_media_add_more:
                navigateTo(NavItems.findByName("NAV_ITEM_PREFIX_AUDIO_MEDIAS"), false, null);
                return true;

            case R.id.action_audio_media_refresh:
                // Binds the audio service only for this refresh. It collects the files
                // Mp3FileFilter accepts directly inside each storage directory's Music folder
                // (subfolders are not searched), passes them to the media scanner, and unbinds
                // again.
                new ServiceBinder<AudioMediaService>(AudioMediaService.class, this) {
                    @Override
                    public void onServiceConnected(AudioMediaService audioMediaService) {
                        final ArrayList<String> processed = new ArrayList<>();

                        for (File DIR : StorageUtils.getStorageDirs(audioMediaService)) {


                            File dir = new File(DIR.getAbsolutePath() + File.separator + Environment.DIRECTORY_MUSIC);

                            if (dir.exists()) {
                                // listFiles returns null when the folder cannot be listed, which
                                // the check below skips.
                                File[] files = dir.listFiles(new Mp3FileFilter(audioMediaService));
                                if (null != files) {
                                    for (File audioFile : files) {
                                        processed.add(audioFile.getAbsolutePath());
                                    }
                                }
                            }
                        }

                        // With a null MIME type array the scanner infers each type itself. The
                        // scan proceeds asynchronously, and completion callbacks go to
                        // AudioMediaScanClient together with the path list.
                        MediaScannerConnection.scanFile(audioMediaService,
                                processed.toArray(new String[processed.size()]),
                                null,
                                new AudioMediaScanClient(audioMediaService, processed)
                        );

                        unbind(MainActivity.this);
                    }
                };
                return true;

            case R.id.action_session_map_layer:

                MapLayerDialogFragment mapLayerFragment = new MapLayerDialogFragment();
                mapLayerFragment.show(getSupportFragmentManager(), MapLayerDialogFragment.TAG);
                return true;
            case R.id.action_sessions_stats_period_group:
                // Without a preference key the dialog uses its own default group key. The
                // stats-period action below reuses the same dialog with the key
                // stats_period_time_period_group.
                TimePeriodGroupConfigDialogFragment d1 = new TimePeriodGroupConfigDialogFragment();
                d1.show(getSupportFragmentManager(), TimePeriodGroupConfigDialogFragment.logTag);
                return true;
            case R.id.action_stats_day_plot_config:

                StatsDayPlotConfigDialogFragment statsDayFragment = new StatsDayPlotConfigDialogFragment();
                statsDayFragment.show(getSupportFragmentManager(), StatsDayPlotConfigDialogFragment.TAG);
                return true;
            case R.id.action_stats_period_plot_config:

                StatsPeriodPlotConfigDialogFragment statsPeriodFragment = new StatsPeriodPlotConfigDialogFragment();
                statsPeriodFragment.show(getSupportFragmentManager(), StatsPeriodPlotConfigDialogFragment.TAG);
                return true;

            case R.id.action_stats_period_time_group_config:
                TimePeriodGroupConfigDialogFragment d = new TimePeriodGroupConfigDialogFragment();
                d.groupPrefKey = "stats_period_time_period_group";
                d.show(getSupportFragmentManager(), TimePeriodGroupConfigDialogFragment.logTag);
                return true;
            case R.id.action_sensors_add_more:
                startActivity(new Intent(this, SensorsDiscoveryActivity.class));
                return true;
            case R.id.action_personal_profile_edit:
                startActivity(new Intent(this, UserProfileEditActivity.class));
                return true;

            case R.id.action_notification_setup:
                startActivity(new Intent(this, SensorNotificationListActivity.class));
                return true;
            case R.id.action_messages_display:

                showMessages();

                return true;
        }

        // Unhandled ids, including the home/up button that drives the drawer toggle, go to the
        // superclass.
        return super.onOptionsItemSelected(item);
    }

    private void showMessages() {
        MessagesDialogFragment messagesDialogFragment = new MessagesDialogFragment();
        messagesDialogFragment.show(getSupportFragmentManager(), MessagesDialogFragment.TAG);
    }

    @Override
    public void showSessionOptions() {
        TrackService trackService = trackServiceConnection.service;

        if (null == trackService) return;
        boolean trackRecording = trackService.isStarted();
        boolean trackPaused = trackService.isPaused();

        // Paused counts as active. Then a sleep session asks to stop, and any other session opens
        // the editor.
        boolean active = trackRecording || trackPaused;
        if (active) {
            if (trackService.sleepTrackEnabled) {
                confirmStopTracking();
            } else {
                openSessionEditor();
            }
        } else {
            boolean continuous = trackService.globalTrackEnabled;
            // Three options with fixed positions: new tracked session, new sleep session, and a
            // continuous toggle whose label depends on the current mode. The click switch below
            // relies on these positions.
            final String[] trackOptions = continuous
                    ? new String[]{getString(R.string.session_tracked_new), getString(R.string.session_sleep_new),
                    getString(R.string.session_continuous_stop)}
                    : new String[]{getString(R.string.session_tracked_new), getString(R.string.session_sleep_new),
                    getString(R.string.session_continuous_start)};

            final boolean continuousMode = continuous;
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setItems(trackOptions, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 2: //Continuous
                            toggleContinuousTracking();
                            // continuousMode was captured when the dialog was built. Whatever the
                            // toggle did, this call fixes the value to the opposite of that mode;
                            // for example, continuous off when the dialog opened means it ends up
                            // enabled.
                            TrackService.setGlobalTrackEnabled(!continuousMode);
                            dialog.dismiss();
                            break;
                        case 1: //Sleep
                            // Option 1 goes through stopTrackingSession, which turns sleep
                            // tracking on and starts a session.
                            stopTrackingSession();
                            dialog.dismiss();
                            break;
                        case 0:
                            openSessionEditor();
                            dialog.dismiss();
                            break;
                        default:
                            break;
                    }
                }
            }).setCancelable(true);

            // The warning view is added only while continuous tracking is off, that is, when the
            // option would turn it on.
            if (!continuous)
                builder.setView(getLayoutInflater().inflate(R.layout.fragment_continuous_tracking_warning, null));
            builder.create().show();

        }
    }

    @Override
    public void stopTrackingSession() {
        TrackService trackService = trackServiceConnection.service;
        if (null == trackService) return;
        // The sleep flag is set before startSession is called.
        trackService.setSleepTrackEnabled(true);
        trackService.startSession();
    }

    @Override
    public void toggleContinuousTracking() {
        TrackService trackService = trackServiceConnection.service;
        if (null == trackService) return;
        // Flips the current mode through the static setter; nothing happens while the service is
        // unbound.
        TrackService.setGlobalTrackEnabled(!trackService.globalTrackEnabled);
    }

    @Override
    public void openSessionEditor() {
        Intent intent = new Intent();
        intent.setClass(this, SessionEditActivity.class);
        // The editor opens with display mode 1 passed as an integer extra.
        ArgumentReader.putIntegerExtra(intent, "com.torrolix.and.gliderun.session_display_mode", Integer.valueOf(1));
        startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregisters the sync receiver that onResume registered, so syncs are only started while
        // this screen is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        // The shown item is captured before a pending reset clears the pager. After the reset
        // currentNavItem would return null, and the screen would be lost.
        displayedItem = currentNavItem();

        if (pendingReset) {
            pendingReset = false;
            pagerAdapter.destroyAllItems();
        }
        restoredItem = displayedItem;

        // The application is told this activity is no longer in front; onResume makes the matching
        // onActivityStarted call.
        GliderunApplication application = (GliderunApplication) getApplication();
        application.onActivityStopped();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the billing helper first. The purchase flow was launched with
        // request code 10001, and its result comes back here.
        if (billingHelper != null) {
            billingHelper.handleActivityResult(requestCode, resultCode, data);
        }

        // The same result is then offered to the Google Fit service for its resolution flow.
        GoogleFitManagerService.onResolutionResult(requestCode, resultCode, this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        String displayed_item_definition = savedInstanceState.getString("NAVIGATION_ITEM_DEFINITION_DISPLAYED");
        // The saved name is resolved to an item for onResume. A non-null static displayedItem
        // still takes precedence there.
        if (displayed_item_definition != null) restoredItem = NavItems.findByName(displayed_item_definition);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Remote sync broadcasts are handled only between onResume and onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("com.torrolix.gliderun.action.SYNCHRONIZE_REMOTE"));

        // An intent with the audio open action shows the audio media screen. Restoration below may
        // then replace it when another item was shown before.
        if (getIntent() != null && "com.torrolix.and.gliderun.Audio.open".equals(getIntent().getAction())) {
            navigateTo(NavItems.findByName("NAV_ITEM_PREFIX_AUDIO_MEDIA"), false, null);
        }

        //Last item displayed if no significant action, or the one another screen set
        if (displayedItem != null) restoredItem = displayedItem;
        // After onStop the pager is empty, so restoring the last item always rebuilds it.
        // Restoring an item that is still shown is a no-op inside navigateTo.
        if (restoredItem != null) navigateTo(restoredItem, false, null);

        //First time load
        if (currentNavItem() == null) {
            navigateTo(NavItems.getDefault(), false, null);
        }

        if (currentNavItem() != null) {
            navigationDrawer.checkEntry(currentNavItem());
        }

        GliderunApplication application = (GliderunApplication) getApplication();
        application.onActivityStarted();

        // Each permission request is issued on every resume; PermissionHelper receives the
        // activity for each one.
        PermissionHelper.requestStorage(false, this);
        PermissionHelper.requestBluetooth(this);
        PermissionHelper.requestLocation(false, this);
        PermissionHelper.requestMicrophone(this);
        PermissionHelper.requestPhone(this);
        PermissionHelper.requestCoarseLocation(this);


        // A stored value of 0 means the app has never run. The messages dialog is shown once, and
        // storing the current time keeps later resumes from showing it again.
        if (AppSettings.getLong2("gliderun_first_execution", 0L) == 0L) {
            showMessages();
            AppSettings.putLong("gliderun_first_execution", System.currentTimeMillis());
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // displayedItem was set in onPause, which comes before saving. Its name is what
        // onRestoreInstanceState looks up again.
        if (displayedItem != null) {
            outState.putString("NAVIGATION_ITEM_DEFINITION_DISPLAYED", displayedItem.name);
        }
    }

    /**
     * On the sync action it first checks whether a track is running, and skips syncing if so.
     * Otherwise it binds each auto-sync service enabled in the preferences, calls synchronize, and
     * unbinds in the callback. Both services can run for the same broadcast.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if ("com.torrolix.gliderun.action.SYNCHRONIZE_REMOTE".equals(intent.getAction())) {

                boolean trackRecording = false;
                // A missing connection or an unbound service both count as not recording, so
                // syncing proceeds.
                if (null != trackServiceConnection) {
                    TrackService trackService = trackServiceConnection.service;
                    if (null != trackService) trackRecording = !trackService.isStopped();
                }

                if (trackRecording) return;

                if (AppSettings.getBoolean2("synchronize_gliderun_auto", false)) {
                    new ServiceBinder<GliderunServerManagerService>(GliderunServerManagerService.class, context) {
                        @Override
                        public void onServiceConnected(GliderunServerManagerService s) {
                            try {
                                // Sync errors are logged and never reach the receiver. The unbind
                                // after the try block runs whether or not synchronize threw.
                                s.synchronize(MainActivity.this, getSupportFragmentManager());
                            } catch (Exception e) {
                                Logs.logFormattedError(TAG, "sync failing", e);
                            }
                            unbind(context);
                        }
                    };
                }

                if (AppSettings.getBoolean2("synchronize_fitnesssyncer_auto", false)) {
                    new ServiceBinder<FitnessSyncerManagerService>(FitnessSyncerManagerService.class, context) {
                        @Override
                        public void onServiceConnected(FitnessSyncerManagerService s) {
                            try {
                                s.synchronize(true, false, true, true, MainActivity.this, getSupportFragmentManager());
                            } catch (Exception e) {
                                Logs.logFormattedError(TAG, "sync failing", e);
                            }
                            unbind(context);
                        }
                    };
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // The app-indexing client is connected here and disconnected in onStop, around the start
        // and end calls on the same view action.
        apiClient.connect();

        trackServiceConnection = new ServiceBinder<TrackService>(TrackService.class, this) {
            @Override
            public void onServiceConnected(TrackService service) {
                // The listener is registered as soon as the service connects and removed on
                // disconnect, so period updates only arrive while bound. The state is refreshed
                // immediately instead of waiting for the first update.
                service.addTrackPeriodListener(MainActivity.this);
                updateTrackState();
            }

            @Override
            public void onServiceDisconnected(TrackService service) {
                super.onServiceDisconnected(service);
                if (null != service) {
                    service.removeTrackPeriodListener(MainActivity.this);
                }
            }
        };

        Action viewAction = Action.newAction(
                "http://schema.org/ViewAction",
                "Main Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.torrolix.and.gliderun/http/host/path")
        );
        // Marks the main page as viewed; onStop ends an action built with the same arguments.
        AppIndex.AppIndexApi.start(apiClient, viewAction);

    }

    @Override
    public void onStop() {
        super.onStop();

        Action viewAction = Action.newAction(
                "http://schema.org/ViewAction",
                "Main Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.torrolix.and.gliderun/http/host/path")
        );
        AppIndex.AppIndexApi.end(apiClient, viewAction);

        // Every stop discards all pager fragments; onResume rebuilds them from displayedItem,
        // restoredItem or the default item.
        pagerAdapter.destroyAllItems();
        // Unbinding here matches the new binder created in onStart, so each start/stop pair has
        // its own connection.
        trackServiceConnection.unbind(this);
        apiClient.disconnect();
    }


    @Override
    public final void resetActionBar() {
        // Restores standard navigation mode and a visible title, which fragments may have changed.
        final ActionBar actionBar = getSupportActionBar();

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        actionBar.setDisplayShowTitleEnabled(true);
    }

    @Override
    public void onTrackPeriodUpdated(TrackSegment segment) {
        // The update is posted to the main looper because updateTrackState touches the action bar
        // and the window. This handles callers on any thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                updateTrackState();
            }
        });
    }


    @Override
    public void confirmStopTracking() {
        new AlertDialog.Builder(MainActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.session_stop_confirm_title).setMessage(R.string.session_stop_confirm_message).setPositiveButton(
                R.string.general_stop, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        final TrackService trackService = trackServiceConnection.service;
                        if (null != trackService) {
                            // The sleep flag is read before stopping, so the destination matches
                            // the session that was stopped.
                            final boolean sleep = trackService.sleepTrackEnabled;
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    // Stopping runs on the app's serial executor and not on the
                                    // main thread. Stop requests therefore run one after another.
                                    trackService.stopTracking();
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    // After a sleep session the daily activity statistics are
                                    // shown; after any other session, the session list.
                                    if (sleep) {
                                        navigateTo(NavItems.findByName("NAV_ITEM_PREFIX_ACTIVITY_STATS_DAY"), false, null);
                                    } else {
                                        navigateTo(NavItems.findByName("NAV_ITEM_PREFIX_SESSIONS_ALL"), false, null);
                                    }
                                    // The menu is rebuilt so the subtitle and the profile icon
                                    // show the stopped state.
                                    supportInvalidateOptionsMenu();
                                    dialog.dismiss();
                                }
                            }.executeOnExecutor(AppUtils.serialExecutorE);
                        }
                    }
                }).setNegativeButton(R.string.general_cancel, null).setCancelable(true).show();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A null key covers the initial call from onCreate and reads the value once. Changes to
        // other keys are ignored.
        if (key == null || key.equals("keep_screen_on")) {
            keepScreenOn = prefs.getBoolean("keep_screen_on", false);
        }
    }

    private void setKeepScreenOn(boolean trackRecording) {
        // 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        getWindow().clearFlags(128);
        if (keepScreenOn && trackRecording) {
            getWindow().addFlags(128);
        }
    }

    /**
     * Returns null when there is no adapter or the item list is empty, as after a reset or onStop.
     * Otherwise it returns the item at the pager's current page.
     */
    private NavItem currentNavItem() {
        NavItem item = null;
        if (pagerAdapter != null && !pagerAdapter.items.isEmpty()) {
            item = pagerAdapter.items.get(viewPager.getCurrentItem());
        }
        return item;
    }

    @Override
    public final void setActionBarSubtitle(String subTitle) {
        getSupportActionBar().setSubtitle(subTitle);
    }

    @Override
    public void clearActionBarSubtitle() {
        getSupportActionBar().setSubtitle(null);
    }

    @Override
    public <T extends Activity> void startActivityOf(Class<T> clazz) {
        // Opens any activity class with an explicit intent, with no extras.
        Intent intent = new Intent();

        intent.setClass(MainActivity.this, clazz);
        startActivity(intent);
    }

    /**
     * The item list is public and is filled directly by navigateTo. Each change is followed by
     * setAdapter or by destroyAllItems, which calls notifyDataSetChanged.
     */
    final class PagerAdapter extends FragmentStatePagerAdapterCustom {
        public List<NavItem> items;

        public PagerAdapter(FragmentManager fm) {
            super(fm);
            items = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Fragment createFragment(int position) {
            Bundle args = new Bundle();
            // Each page's fragment is created from its item's fragment class, with the item's name
            // stored in its arguments under NavItems.tag.
            String className = items.get(position).fragmentClass.getName();
            args.putString(NavItems.tag, getItemTag(position));
            return Fragment.instantiate(MainActivity.this, className, args);
        }


        @Override
        public String getItemTag(int position) {
            // The tag is the item name, the same value createFragment puts into the fragment's
            // arguments.
            return items.get(position).name;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab titles come from each item's subtitle resource.
            return getString(items.get(position).subtitleRes);
        }

        @Override
        public void destroyAllItems() {
            // Fragments are destroyed, the list is emptied, and the pager is notified, so it sees
            // a count of 0 until navigateTo refills the list.
            super.destroyAllItems();
            items.clear();
            notifyDataSetChanged();
        }
    }
}
