package com.torrolix.and.gliderun;

import java.util.ArrayList;
import java.util.List;

/**
 * GliderunApplication as the tests' host creates it. On a device one application object lives as
 * long as its process; Robolectric creates one per test in the same JVM, and an earlier one, once
 * collected, would clear ApplicationHolder in its finalize() while a later test runs. Keeping every
 * instance reachable keeps the device's behaviour.
 */
public class HostApplication extends GliderunApplication {
    private static final List<HostApplication> created = new ArrayList<>();

    @Override
    public void onCreate() {
        created.add(this);
        super.onCreate();
    }
}
