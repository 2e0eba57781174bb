package com.torrolix.and.gliderun.domain.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.torrolix.and.service.binding.ServiceProvider;

import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound service that tracks GPS satellites and passes fixed and total counts to listeners. It
 * registers with LocationManager only while listeners exist.
 */
@SuppressLint("InlinedApi")
public class GpsService extends Service implements GpsStatus.Listener {
    
    static final String logTag = GpsService.class.getSimpleName();
    LocationManager locationManager;
    /**
     * Keyed by PRN. This class only adds or replaces entries, so satellites no longer reported
     * remain in the map. Filled from GpsStatus only; from API 24 on the figures are in the last
     * GnssStatus (getGnssStatus).
     */
    public LinkedHashMap<Integer, GpsSatellite> satellites = new LinkedHashMap<>();
    /**
     * Used as a concurrent set with key equal to value.
     */
    private ConcurrentHashMap<GpsSatelliteListener, GpsSatelliteListener> listeners;
    private ContentObserver locationObserver;
    private boolean listening;
    private GpsStatus lastGpsStatus;
    private GnssStatus lastGnssStatus;
    private GnssStatus.Callback gnssStatusCallback;
    
    // ------------------------------------------------------------------------------------------------
    public final class GpsBinder extends Binder implements ServiceProvider {
        
        @Override public final Object getService() {
            return GpsService.this;
        }
    }
    
    public final void addListener(GpsSatelliteListener listener) {
        if (!listeners.containsKey(listener)) {
            listeners.put(listener, listener);
            
            // The flag is set before the posted registration runs, so later listeners do not post
            // it again. Registration happens on the main thread. Without location permission it
            // returns without registering.
            if (!listening) {
                listening = true;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        if (!listening) {
                            return;
                        }
                        if (ActivityCompat.checkSelfPermission(GpsService.this,
                                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            // TODO: Consider calling
                            //    ActivityCompat#requestPermissions
                            // here to request the missing permissions, and then overriding
                            //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                            //                                          int[] grantResults)
                            // to handle the case where the user grants the permission. See the documentation
                            // for ActivityCompat#requestPermissions for more details.
                            return;
                        }
                        try {
                            addStatusListener();
                        } catch (java.lang.SecurityException e) {
                            // Permission revoked meanwhile
                        }
                    }
                });
            }
        }
    }
    
    public final void removeListener(final GpsSatelliteListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            unregisterGpsListener();
        }
    }
    
    @Override public IBinder onBind(Intent intent) {
        return binder;
    }
    
    @Override public void onCreate() {
        super.onCreate();
        listeners = new ConcurrentHashMap<>();
        
        this.locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // The Handler is created in onCreate, so changes arrive on the main thread. While
        // listening, any change to the allowed location providers triggers re-registration.
        locationObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                if (listening) {
                    registerGpsListener();
                }
            }
        };
        
        getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED), false, locationObserver);
    }
    
    @Override public void onDestroy() {
        super.onDestroy();
        if (locationObserver != null) {
            getContentResolver().unregisterContentObserver(locationObserver);
        }
        
        unregisterGpsListener();
    }
    
    /**
     * Only satellite-status events are handled. Example: 12 satellites reported with 7 used in the
     * fix gives onSatellitesUpdated(7, 12).
     */
    @Override public synchronized void onGpsStatusChanged(int event) {
        if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
            GpsStatus gpsStatus = locationManager.getGpsStatus(null);
            Iterable<GpsSatellite> gpsSatellites = gpsStatus.getSatellites();
            
            int fixed = 0;
            int total = 0;
            for (GpsSatellite satellite : gpsSatellites) {
                if (satellite.usedInFix()) {
                    fixed++;
                }
                total++;
                satellites.put(satellite.getPrn(), satellite);
            }
            for (GpsSatelliteListener listener : listeners.values()) {
                listener.onSatellitesUpdated(fixed, total);
            }
            this.lastGpsStatus = gpsStatus;
        }
    }
    
    /**
     * Same as onGpsStatusChanged, from the GnssStatus that replaces GpsStatus from API 24 on.
     */
    public synchronized void onGnssStatusChanged(GnssStatus gnssStatus) {
        int fixed = 0;
        int total = gnssStatus.getSatelliteCount();
        for (int i = 0; i < total; i++) {
            if (gnssStatus.usedInFix(i)) {
                fixed++;
            }
        }
        // Kept before the listeners run, so getGnssStatus() gives them this status.
        this.lastGnssStatus = gnssStatus;
        for (GpsSatelliteListener listener : listeners.values()) {
            listener.onSatellitesUpdated(fixed, total);
        }
    }

    /**
     * GnssStatus from API 24 on (later Android offers no GpsStatus), GpsStatus before.
     */
    private void addStatusListener() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            locationManager.addGpsStatusListener(this);
            return;
        }
        if (gnssStatusCallback == null) {
            gnssStatusCallback = new GnssStatus.Callback() {
                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    onGnssStatusChanged(status);
                }
            };
        }
        locationManager.registerGnssStatusCallback(gnssStatusCallback);
    }

    private void removeStatusListener() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            locationManager.removeGpsStatusListener(this);
        } else if (gnssStatusCallback != null) {
            locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
        }
    }

    /**
     * Removes before adding, so re-registering never leaves the listener attached twice.
     */
    public final synchronized void registerGpsListener() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                
                if (ActivityCompat.checkSelfPermission(GpsService.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // TODO: Consider calling
                    //    ActivityCompat#requestPermissions
                    // here to request the missing permissions, and then overriding
                    //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                    //                                          int[] grantResults)
                    // to handle the case where the user grants the permission. See the documentation
                    // for ActivityCompat#requestPermissions for more details.
                    return;
                }
                removeStatusListener();
                try {
                    addStatusListener();
                } catch (java.lang.SecurityException e) {
                    // Permission revoked meanwhile
                }
            }
        });
        
    }
    
    /**
     * No-op unless listening. A SecurityException on removal is ignored, and the flag is cleared
     * either way.
     */
    private void unregisterGpsListener() {
        if (!listening) {
            return;
        }
        try {
            removeStatusListener();
        } catch (SecurityException e) {
            // Permission missing, nothing to remove
        }
        listening = false;
    }
    
    /**
     * Queries LocationManager only until the first status update has been cached. After that it
     * returns the cached status. Without permission and without a cached status it returns null,
     * and from API 24 on always (getGnssStatus has the figures).
     */
    public final GpsStatus getGpsStatus() {
        if (lastGpsStatus == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            try {
                return locationManager.getGpsStatus(null);
            } catch (SecurityException e) {
                // Permission missing, fall back to the last known status
            }
        }
        return lastGpsStatus;
    }
    
    /**
     * The last GnssStatus received (API 24 on), else null.
     */
    public final GnssStatus getGnssStatus() {
        return lastGnssStatus;
    }

    public interface GpsSatelliteListener {
        void onSatellitesUpdated(int satellitesFixed, int satellitesTotal);
    }
    
    /**
     * Initialised at construction, so it is set before any onBind call.
     */
    private final IBinder binder = new GpsBinder();
}
