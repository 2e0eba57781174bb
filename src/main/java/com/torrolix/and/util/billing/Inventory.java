package com.torrolix.and.util.billing;

import java.util.HashMap;
import java.util.Map;

/** The purchases that the billing service reports for this user, by SKU. */
public class Inventory {
    public final Map<String, Purchase> purchaseMap = new HashMap<>();
}
