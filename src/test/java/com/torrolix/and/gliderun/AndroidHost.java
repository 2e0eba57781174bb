package com.torrolix.and.gliderun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.IBinder;

import com.android.vending.billing.BillingServiceStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * What an Android install gives the app and Robolectric doesn't: the package's signing certificate
 * (a host certificate, not the maker's), the app's own services bound as Android binds them (each
 * service of the manifest is created and its binder handed to whoever binds it), and the Play
 * Store's billing service (the stand-in from stubs/, which answers unpaid), registered for the
 * billing intent as a device would have it.
 */
public final class AndroidHost {
    static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    public static void install() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        try (InputStream in = AndroidHost.class.getResourceAsStream("/host/signing-certificate.der")) {
            info.signatures = new Signature[] {new Signature(in.readAllBytes())};
        }

        // Binders first, so that a service that binds another while it is created finds it.
        List<ServiceController<? extends Service>> services = new ArrayList<>();
        PackageInfo withServices = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        for (ServiceInfo declared : withServices.services) {
            if (declared.permission != null) continue; // bound by the system only
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(declared.name);
            ServiceController<? extends Service> controller = Robolectric.buildService(type);
            IBinder serviceBinder = controller.get().onBind(new Intent(app, type));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type), serviceBinder);
            services.add(controller);
        }
        // Android creates a service before it connects it to whoever binds it; Robolectric delivers
        // the connections queued by one creation while it creates the next. So the services that
        // bind others while they are created come last.
        List<String> bindingOthers = Arrays.asList("SensorService", "AudioMediaService", "TrackService");
        services.sort(Comparator.comparingInt(c -> bindingOthers.indexOf(c.get().getClass().getSimpleName())));
        for (ServiceController<? extends Service> controller : services) {
            controller.create();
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
