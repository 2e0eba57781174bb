/*
 * Draws a satellite view that is refreshed from two bound services: satellite updates from the GPS
 * service and orientation from the sensor service. Each resume creates fresh binders that register
 * this fragment as a listener on bind and remove it on unbind, and pause unbinds both. Both
 * callbacks lead to updateView, which copies the GPS status into the view and posts one invalidate
 * to the main looper. An atomic flag merges bursts of updates into that single pending redraw.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.CoordinateListener;
import com.torrolix.and.gliderun.domain.service.GpsService;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.gliderun.domain.service.internal.OrientationSensor;
import com.torrolix.and.gliderun.view.widget.SatelliteView;
import com.torrolix.and.util.permission.PermissionHelper;
import com.torrolix.and.view.util.ViewUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class GpsFragment extends GliderunDialogFragment implements GpsService.GpsSatelliteListener, CoordinateListener {
    public static final String TAG = GpsFragment.class.getSimpleName();

    private SatelliteView gpsCompassView;

    private ServiceBinder<GpsService> gpsServiceRef;

    private ServiceBinder<SensorService> sensorServiceRef;

    // Set while a redraw is posted, so further updates are coalesced into it
    private AtomicBoolean refreshPending = new AtomicBoolean();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_gps, container, false);

        // The satellite view is built in code and placed inside the gps_container placeholder from
        // the layout.
        gpsCompassView = new SatelliteView(getActivity());

        ViewGroup viewWidget = view.findViewById(R.id.gps_container);
        viewWidget.addView(gpsCompassView);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Both binders are assigned only in onResume, so this relies on onResume having run before
        // each pause.
        gpsServiceRef.unbind(getActivity());
        sensorServiceRef.unbind(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        ViewUtils.readRotation(getActivity());

        PermissionHelper.requestLocation(true, getActivity());

        // New binders are made on every resume, and the previous ones were unbound in onPause.
        gpsServiceRef = new ServiceBinder<GpsService>(GpsService.class, getActivity()) {
            @Override
            public void onServiceUnbound(GpsService service) {
                super.onServiceUnbound(service);

                // Removing the listener stops the service from calling into the fragment after it
                // is unbound.
                service.removeListener(GpsFragment.this);
            }

            @Override
            public void onServiceBound(GpsService service) {
                service.addListener(GpsFragment.this);

                // Draws once on bind instead of waiting for the first satellite callback.
                updateView();
            }
        };

        sensorServiceRef = new ServiceBinder<SensorService>(SensorService.class, getActivity()) {
            @Override
            public void onServiceUnbound(SensorService service) {
                super.onServiceUnbound(service);

                service.removeCoordinateListener(GpsFragment.this);
            }

            @Override
            public void onServiceBound(SensorService service) {
                service.addCoordinateListener(GpsFragment.this);
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public final void onSatellitesUpdated(int seenSatellites, int usedSatellites) {
        updateView();
    }

    @Override
    public final void onCoordinates(double azimuth, double pitch, double roll) {
        // Only the azimuth is used; it is converted with OrientationSensor.radiansToDegrees before
        // the view gets it, and pitch and roll are ignored.
        gpsCompassView.setAzimuthInDegress(OrientationSensor.radiansToDegrees(azimuth));
        updateView();
    }

    public final void updateView() {
        // Updates that arrive after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }
        // Only the caller that flips the flag from false to true copies the status and posts a
        // redraw. For example, three callbacks before the main looper runs give one status copy
        // and one invalidate, though each azimuth was already set on the view.
        if (refreshPending.compareAndSet(false, true)) {

            // The service field stays null until binding completes, and in that case only the
            // redraw is posted.
            GpsService gpsService = gpsServiceRef.service;
            if (gpsService != null) {
                gpsCompassView.setGpsStatus(gpsService.getGpsStatus());
                gpsCompassView.setGnssStatus(gpsService.getGnssStatus());
            }

            // Posting to the main looper makes the invalidate run on the UI thread, whichever
            // thread delivered the callback.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    gpsCompassView.invalidate();

                    // Clearing the flag after the invalidate lets the next update schedule another
                    // redraw.
                    refreshPending.set(false);
                }
            });
        }
    }

}
