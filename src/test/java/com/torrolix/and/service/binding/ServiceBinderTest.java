/*
 * Checks that a ServiceBinder subclass for GpsService gets the service only after the main looper
 * runs, reports it through onServiceConnected and then onServiceBound, and reports
 * onServiceUnbound just once even when unbind is called twice. Each callback logs its name and
 * whether it received the very instance Robolectric created, so the list of strings records both
 * the order and the identity.
 */
package com.torrolix.and.service.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.torrolix.and.gliderun.domain.service.GpsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceBinderTest {

    /** The indicators and the GPS screen reach GpsService through a binder like this one. */
    @Test
    public void bindsTheServiceHandsItToTheCallbacksAndReleasesItOnce() {
        Application app = RuntimeEnvironment.getApplication();
        final GpsService gps = Robolectric.setupService(GpsService.class);
        // Robolectric performs no real binding, so this maps the GpsService intent to the binder
        // that this instance returns; without it the bind would never connect.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GpsService.class),
                new ComponentName(app, GpsService.class), gps.onBind(null));
        final List<String> calls = new ArrayList<>();

        ServiceBinder<GpsService> binder = new ServiceBinder<GpsService>(GpsService.class, app) {
            @Override
            public void onServiceConnected(GpsService service) {
                calls.add("connected " + (service == gps));
            }

            @Override
            public void onServiceBound(GpsService service) {
                calls.add("bound " + (service == gps));
            }

            @Override
            public void onServiceUnbound(GpsService service) {
                calls.add("unbound " + (service == gps));
            }
        };
        // Right after construction, bindState already reads 1 while service is still null, because
        // the connection is delivered on the main looper.
        assertEquals(1, binder.bindState.get());
        assertNull(binder.service);

        shadowOf(Looper.getMainLooper()).idle();
        assertSame(gps, binder.service);
        assertEquals(Arrays.asList("connected true", "bound true"), calls);

        binder.unbind(app);
        // The second unbind must do nothing: the single unbound connection and the single
        // "unbound" entry below show that the system unbind and the callback each ran once.
        binder.unbind(app);
        assertNull(binder.service);
        assertEquals(0, binder.bindState.get());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(Arrays.asList("connected true", "bound true", "unbound true"), calls);
    }
}
