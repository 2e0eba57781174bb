/*
 * Shows a compass in a dialog fragment. On each resume it binds to SensorService and registers
 * itself for orientation updates. Each update turns the x azimuth from radians to degrees and
 * redraws the view. On pause it unbinds, and the binder then removes the listener.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.CoordinateListener;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.gliderun.domain.service.internal.OrientationSensor;
import com.torrolix.and.gliderun.view.widget.CompassView;
import com.torrolix.and.view.util.ViewUtils;

public class CompassFragment extends GliderunDialogFragment implements CoordinateListener {
    public static final String TAG = CompassFragment.class.getSimpleName();
    private CompassView compassView;
    private ServiceBinder<SensorService> sensorServiceConnection;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_compass, container, false);
        // The compass view is created in code and added to the layout's container.
        this.compassView = new CompassView(v.getContext());
        ((ViewGroup) v.findViewById(R.id.compass_container)).addView(this.compassView);
        return v;
    }

    @Override
    public final void onCoordinates(double xAzimuth, double yAzimuth, double zAzimuth) {
        // Only the x azimuth is used; the y and z values are ignored.
        this.compassView.setAzimuthInDegress(OrientationSensor.radiansToDegrees(xAzimuth));
        this.compassView.invalidate();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Relies on onResume having already created the connection.
        this.sensorServiceConnection.unbind(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewUtils.readRotation(getActivity());
        // A new binder is made on every resume. The listener is added once the service connects
        // and removed when it is unbound.
        this.sensorServiceConnection = new ServiceBinder<SensorService>(SensorService.class, getActivity()) {
            @Override
            public final void onServiceConnected(SensorService service) {
                super.onServiceConnected(service);
                service.addCoordinateListener(CompassFragment.this);
            }

            @Override
            public final void onServiceUnbound(SensorService service) {
                service.removeCoordinateListener(CompassFragment.this);
            }
        };
    }
}
