package com.torrolix.and.util;

import android.app.Application;

// Class used to hold application object
public final class ApplicationHolder {

    /**
     * Read by AppUtils.isDebuggable; while null, the app is treated as not debuggable.
     */
    public static Application application;
}
