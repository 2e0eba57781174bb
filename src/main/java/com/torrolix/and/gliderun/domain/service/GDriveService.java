/*
 * Bound service whose only behaviour is logging Google API client connect and suspend callbacks.
 * No client is built here, so those callbacks run only if other code registers this service on a
 * client. Clients bind and reach the instance through GDriveBinder.
 */
package com.torrolix.and.gliderun.domain.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.torrolix.and.service.binding.ServiceProvider;

public class GDriveService extends Service implements GoogleApiClient.ConnectionCallbacks {
    private static final String logTag = GDriveService.class.getSimpleName();
    private final IBinder binder = new GDriveBinder();
    
    // ------------------------------------------------------------------------------------------------
    @Override public void onConnected(final Bundle bundle) {
        Log.i(logTag, "GAC connected");
    }
    
    // ------------------------------------------------------------------------------------------------
    @Override public void onConnectionSuspended(int i) {
        Log.i(logTag, "GAC connection suspended");
    }
    
    @Override public void onCreate() {
        super.onCreate();
    }
    
    @Override public void onDestroy() {
        super.onDestroy();
    }
    
    @Override public IBinder onBind(final Intent arg0) {
        return binder;
    }
    
    /**
     * getService hands the bound client the running GDriveService instance, which the caller
     * casts.
     */
    public final class GDriveBinder extends Binder implements ServiceProvider {
        
        @Override public final Object getService() {
            return GDriveService.this;
        }
    }
}
