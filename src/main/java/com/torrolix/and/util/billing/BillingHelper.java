/*
 * Holds the billing service connection's state for the app, reads the result of a purchase flow,
 * and loads the user's owned in-app purchases. Guards come first in each entry point:
 * checkNotDisposed throws an unchecked error and checkSetupDone throws a BillingException. After
 * that, flagStartAsync and flagEndAsync let only one async operation run at a time.
 * queryInventoryAsync runs queryPurchases on a worker thread, which pages through getPurchases by
 * continuation token and posts the Inventory to the main thread. handleActivityResult turns the
 * returned Intent into a BillingResult and Purchase for purchaseListener. This class never sets
 * setupDone to true, nor billingService, requestCode, purchasingItemType or purchaseListener;
 * those stay at their defaults unless assigned through the public fields.
 */
package com.torrolix.and.util.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.torrolix.and.util.Logs;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * In-app billing (version 3) over the Play Store's billing service. MainActivity binds the service
 * itself (serviceConnection is a BillingHelper$1) and launches the purchase flow itself; this class
 * holds the connection's state, queries the inventory and reads the purchase flow's result.
 */
public class BillingHelper {
    private static final String TAG = "BillingHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Negative codes are this helper's own and cannot collide with the Play Store's codes 0 to 8;
     * getResponseDesc reads them at index -1000 minus the code, so -1005 reads entry 5.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    /**
     * Passed on as the Purchase's itemType; queryPurchases asks only for this type.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    /**
     * On any failure the purchase is null and only the result carries the reason.
     */
    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /**
     * Called on the main thread; the inventory is null when the result is a failure.
     */
    public interface InventoryListener {
        void onInventoryLoaded(BillingResult result, Inventory inventory);
    }

    /**
     * Carries a whole BillingResult, so the worker thread in queryInventoryAsync can hand e.result
     * straight to the listener.
     */
    public static class BillingException extends Exception {
        public final BillingResult result;

        public BillingException(int response, String message) {
            this(new BillingResult(response, message));
        }

        public BillingException(BillingResult result) {
            super(result.message);
            this.result = result;
        }
    }

    /**
     * Application context, so the Activity given to the constructor is not kept; set to null by
     * dispose.
     */
    public Context context;
    public IInAppBillingService billingService;
    public ServiceConnection serviceConnection;
    public boolean debugLog;
    /**
     * Read by checkSetupDone and handleActivityResult; dispose resets it to false.
     */
    public boolean setupDone;
    public boolean disposed;
    public boolean subscriptionsSupported;
    public boolean asyncInProgress;
    public String asyncOperation = "";
    /**
     * Compared with each activity result; with its default of 0, results for request code 0 are
     * taken as the purchase flow's.
     */
    public int requestCode;
    /**
     * Becomes the itemType of the Purchase built in handleActivityResult.
     */
    public String purchasingItemType;
    public PurchaseFinishedListener purchaseListener;
    public final String signatureBase64;

    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.signatureBase64 = base64PublicKey;
    }

    public void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("BillingHelper was disposed of, so it cannot be used.");
    }

    /**
     * Unlike checkNotDisposed, this is a checked failure, coded IABHELPER_UNKNOWN_ERROR, which
     * callers can turn into a result.
     */
    public void checkSetupDone(String operation) throws BillingException {
        if (!setupDone) {
            logError("Illegal state for operation (" + operation + "): billing is not set up.");
            throw new BillingException(IABHELPER_UNKNOWN_ERROR, "Billing is not set up: " + operation);
        }
    }

    /**
     * A second start while one is running throws IllegalStateException naming both operations;
     * nothing queues it.
     */
    public void flagStartAsync(String operation) {
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    public void flagEndAsync() {
        asyncOperation = "";
        asyncInProgress = false;
    }

    /**
     * Unbinds only when both a connection and a bound service exist, so a helper never connected
     * can still be disposed. Afterwards checkNotDisposed throws on any further use.
     */
    public void dispose() {
        setupDone = false;
        if (serviceConnection != null && billingService != null) {
            context.unbindService(serviceConnection);
        }
        disposed = true;
        context = null;
        serviceConnection = null;
        billingService = null;
        purchaseListener = null;
    }

    /** The purchase flow's result: true when the request code is the one of the flow in progress. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Checked before the disposed check, so even a disposed helper returns false for request
        // codes that are not its own and lets the caller route them elsewhere.
        if (requestCode != this.requestCode) return false;
        checkNotDisposed();
        // Without setup, the result is not taken and the async flag stays as it was.
        if (!setupDone) return false;
        // Clears the flag before the result is mapped, so the listener may start another
        // operation.
        flagEndAsync();

        BillingResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new BillingResult(IABHELPER_BAD_RESPONSE, "Null data in the purchase result.");
        } else {
            // An Intent without extras counts as response 0.
            int response = getResponseCodeFromIntent(data);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
                if (purchaseData == null || signature == null) {
                    result = new BillingResult(IABHELPER_UNKNOWN_ERROR, "The purchase result lacks its data or signature.");
                } else {
                    try {
                        purchase = new Purchase(purchasingItemType, purchaseData, signature);
                        result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "Success");
                    } catch (JSONException e) {
                        logError("Failed to parse purchase data.");
                        result = new BillingResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                result = new BillingResult(response, "Problem purchasing item.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                result = new BillingResult(IABHELPER_USER_CANCELLED, "User canceled.");
            } else {
                logError("Purchase failed. Result code: " + resultCode + ". Response: " + getResponseDesc(response));
                result = new BillingResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            }
        }
        // With no listener the result is dropped, but the request code still counts as handled.
        if (purchaseListener != null) {
            purchaseListener.onPurchaseFinished(result, purchase);
        }
        return true;
    }

    /** Queries the purchases in the background and reports them to the listener on the main thread. */
    public void queryInventoryAsync(final InventoryListener listener) throws BillingException {
        // Both checks come before flagStartAsync, so a failing check does not leave the flag set.
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // Bound to the main looper, so delivery goes to the main thread whichever thread calls
        // this.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                BillingResult result;
                Inventory inventory = null;
                try {
                    inventory = queryPurchases();
                    result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                } catch (BillingException e) {
                    result = e.result;
                }
                // Runs on the worker thread on success or BillingException, before the listener is
                // posted.
                flagEndAsync();
                final BillingResult finalResult = result;
                final Inventory finalInventory = inventory;
                // A dispose during the query suppresses the callback.
                if (!disposed && listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onInventoryLoaded(finalResult, finalInventory);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Asks for API version 3, in-app items only. Each page is merged into one Inventory keyed by
     * SKU, so a SKU seen again replaces its earlier Purchase.
     */
    private Inventory queryPurchases() throws BillingException {
        Inventory inventory = new Inventory();
        String continueToken = null;
        do {
            Bundle owned;
            try {
                owned = billingService.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            } catch (RemoteException e) {
                throw new BillingException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
            }
            int response = getResponseCodeFromBundle(owned);
            // A failing page aborts the whole query, and purchases from earlier pages are
            // discarded.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new BillingException(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (purchaseDataList == null || signatureList == null) {
                throw new BillingException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() lacks its lists.");
            }
            // Pairs the i-th purchase data with the i-th signature.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                try {
                    Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i));
                    inventory.purchaseMap.put(purchase.sku, purchase);
                } catch (JSONException e) {
                    throw new BillingException(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
            // The loop stops when the token is absent or empty.
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && continueToken.length() > 0);
        return inventory;
    }

    /** The response code of a bundle: absent means OK (the service leaves it out on success). */
    public int getResponseCodeFromBundle(Bundle bundle) {
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (code instanceof Integer) {
            return (Integer) code;
        } else if (code instanceof Long) {
            // A Long is narrowed to int by the cast.
            return (int) ((Long) code).longValue();
        }
        // Any other type is an unchecked failure, not a BillingResult.
        logError("Unexpected type for bundle response code: " + code.getClass().getName());
        throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
    }

    private int getResponseCodeFromIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        return extras == null ? BILLING_RESPONSE_RESULT_OK : getResponseCodeFromBundle(extras);
    }

    /** A readable description of a response code: the Play Store's (0 to 8) or this helper's (-1001 to -1011). */
    public static String getResponseDesc(int code) {
        // Split on "/" so that each code from 0 to 8 is its own index into the array.
        String[] serverCodes = ("0:OK/1:User Canceled/2:Service Unavailable/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        String[] helperCodes = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
                + "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
                + "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/"
                + "-1009:Subscriptions not available/-1010:Invalid consumption attempt/-1011:Purchase is pending").split("/");
        // Example: -1012 gives index 12, past the last entry, so it reads "-1012:Unknown IAB
        // Helper Error". Codes from -1 to -999, and codes above 8, fall to ":Unknown".
        if (code <= -1000) {
            int index = -1000 - code;
            if (index >= 0 && index < helperCodes.length) return helperCodes[index];
            return code + ":Unknown IAB Helper Error";
        } else if (code < 0 || code >= serverCodes.length) {
            return code + ":Unknown";
        }
        return serverCodes[code];
    }

    public void logError(String message) {
        // The message fills the %s of the format.
        Logs.logFormatted(TAG, "In-app billing error: %s", message);
    }
}
