package com.torrolix.and.util.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives com.android.vending.billing.PURCHASES_UPDATED, which the Play Store sends when purchases
 * change outside the app, and asks its listener to query them again.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface Listener {
        void queryPurchases();
    }

    private final Listener listener;

    public IabBroadcastReceiver(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.queryPurchases();
        }
    }
}
