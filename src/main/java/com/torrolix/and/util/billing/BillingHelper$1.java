/*
 * Fills the helper's shared fields in order: billingService when bound, then
 * subscriptionsSupported and setupDone once checks pass. The listener, when given, gets at most
 * one result per connection.
 */
package com.torrolix.and.util.billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

/**
 * The connection to the billing service that BillingHelper's set-up binds: once bound, it checks
 * that in-app billing (and subscriptions) are supported and reports the set-up's result.
 */
public class BillingHelper$1 implements ServiceConnection {
    private final BillingHelper helper;
    private final BillingHelper.SetupFinishedListener listener;

    public BillingHelper$1(BillingHelper helper, BillingHelper.SetupFinishedListener listener) {
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the service is cleared; setupDone and subscriptionsSupported keep their values.
        helper.billingService = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // A helper disposed before the connection arrived keeps billingService null and gets no
        // result.
        if (helper.disposed) return;
        helper.billingService = IInAppBillingService.Stub.asInterface(service);
        String packageName = helper.context.getPackageName();
        try {
            int response = helper.billingService.isBillingSupported(3, packageName, BillingHelper.ITEM_TYPE_INAPP);
            // Subscriptions are asked about only after in-app billing answers OK; on failure
            // setupDone stays false.
            if (response != BillingHelper.BILLING_RESPONSE_RESULT_OK) {
                if (listener != null) {
                    listener.onSetupFinished(new BillingResult(response, "Error checking for billing v3 support."));
                }
                helper.subscriptionsSupported = false;
                return;
            }
            response = helper.billingService.isBillingSupported(3, packageName, BillingHelper.ITEM_TYPE_SUBS);
            // A non-OK answer for subscriptions is not an error: setup still succeeds, with
            // subscriptionsSupported false.
            helper.subscriptionsSupported = response == BillingHelper.BILLING_RESPONSE_RESULT_OK;
            helper.setupDone = true;
        } catch (RemoteException e) {
            // A failing call leaves billingService set but setupDone false.
            if (listener != null) {
                listener.onSetupFinished(new BillingResult(BillingHelper.IABHELPER_REMOTE_EXCEPTION,
                        "RemoteException while setting up in-app billing."));
            }
            return;
        }
        if (listener != null) {
            listener.onSetupFinished(new BillingResult(BillingHelper.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        }
    }
}
