package com.torrolix.and.gliderun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.billing.BillingHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The premium purchase "pr_0001": the inventory check at start and the purchase flow's outcomes. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityPurchaseTest {

    @Before
    public void setUp() throws Exception {
        AndroidHost.install();
    }

    @After
    public void tearDown() {
        BillingServiceStandIn.clearPurchases();
    }

    private static MainActivity startAndSettle() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The inventory is queried on a background thread and reported on the main looper.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void startsUnpaidWhenTheInventoryHoldsNoPurchase() throws Exception {
        startAndSettle();
        assertFalse(AppSettings.isPurchaseActive());
    }

    @Test
    public void theInventoryWithThePremiumItemMarksThePurchase() throws Exception {
        // Added before the start so the inventory query at start finds it; the product id must
        // match the premium item for the purchase to be marked.
        BillingServiceStandIn.addPurchase("{\"productId\":\"pr_0001\",\"purchaseToken\":\"t\"}", "signature");
        startAndSettle();
        assertTrue(AppSettings.isPurchaseActive());
    }

    @Test
    public void aCancelledPurchaseLeavesTheAppUnpaid() throws Exception {
        MainActivity activity = startAndSettle();
        activity.startPurchase();
        // Delivers a cancelled result straight to the activity, as the purchase screen would
        // return it, without running any purchase screen.
        activity.onActivityResult(10001, Activity.RESULT_CANCELED, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(AppSettings.isPurchaseActive());
    }

    @Test
    public void resultCodesAreDescribed() {
        // Each description is the code, a colon and a text; the asserts cover a positive code, a
        // negative one and one answered with the generic unknown-helper text.
        assertEquals("7:Item Already Owned", BillingHelper.getResponseDesc(7));
        assertEquals("-1005:User cancelled", BillingHelper.getResponseDesc(-1005));
        assertEquals("-2000:Unknown IAB Helper Error", BillingHelper.getResponseDesc(-2000));
    }
}
