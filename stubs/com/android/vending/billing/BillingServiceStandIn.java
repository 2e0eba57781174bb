package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * Plain stand-in for the Play Store's billing service (a billing service is not rebuilt here). It
 * answers unpaid: the inventory holds no purchase, and a purchase request hands out a buy intent
 * that nothing completes. Only a test's own call to {@link #addPurchase} puts a purchase in it.
 * It is not declared in the app's manifest: the host (the start, a test) registers it for the
 * intent com.android.vending.billing.InAppBillingService.BIND, as a device's Play Store would be.
 */
public class BillingServiceStandIn extends Service {
    private static final ArrayList<String> purchaseData = new ArrayList<>();
    private static final ArrayList<String> signatures = new ArrayList<>();

    /** For tests only: a purchase, as the JSON purchase data the Play Store returns. */
    public static void addPurchase(String purchaseJson, String signature) {
        purchaseData.add(purchaseJson);
        signatures.add(signature);
    }

    public static void clearPurchases() {
        purchaseData.clear();
        signatures.clear();
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            Intent purchase = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingServiceStandIn.this, 0, purchase,
                    PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            ArrayList<String> skus = new ArrayList<>();
            for (String json : purchaseData) {
                try {
                    skus.add(new org.json.JSONObject(json).optString("productId"));
                } catch (org.json.JSONException e) {
                    skus.add("");
                }
            }
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchaseData));
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures));
            return bundle;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
