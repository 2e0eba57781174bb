package com.torrolix.and.gliderun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.IBinder;

import com.android.vending.billing.BillingServiceStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

/**
 * What an Android install gives the app and Robolectric doesn't: the package's signing certificate
 * (a host certificate, not the maker's) and the Play Store's billing service (the stand-in from
 * stubs/, which answers unpaid), registered for the billing intent as a device would have it.
 */
public final class AndroidHost {
    static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    public static void install() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        try (InputStream in = AndroidHost.class.getResourceAsStream("/host/signing-certificate.der")) {
            info.signatures = new Signature[] {new Signature(in.readAllBytes())};
        }

        Intent bind = new Intent(BILLING_BIND).setPackage("com.android.vending");
        ComponentName billing = new ComponentName("com.android.vending", BillingServiceStandIn.class.getName());
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = billing.getPackageName();
        resolve.serviceInfo.name = billing.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, resolve);
        IBinder binder = Robolectric.buildService(BillingServiceStandIn.class).create().get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, billing, binder);
    }
}
