package com.torrolix.and.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app purchase, read from the purchase data (JSON) that the billing service returns. */
public class Purchase {
    public final String itemType;
    public final String sku;
    public final String originalJson;
    public final String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.sku = new JSONObject(jsonPurchaseInfo).getString("productId");
    }
}
