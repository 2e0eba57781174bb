package com.torrolix.and.gliderun.view;

/**
 * An activity that can start the in-app purchase flow.
 */
public interface PurchaseActivity {
    void startPurchase();
}
