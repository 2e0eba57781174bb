/*
 * Draws a session on a Google map: its own points as a shaded polyline, an active route from
 * settings, a history layer for a new session, and markers for the sensor location and the tracked
 * position. Each resume builds three RouteLayer objects and binds the sensor and track services.
 * Once the map and a bound track service both exist, refreshTrack, refreshRoute and
 * fitCameraToStats run AsyncTasks on AppUtils.serialExecutor; these load the session once and
 * stream DataAccess track points into the layers. Layers collect segments in background accept
 * calls and draw them on the main looper in onFinish. Pause cancels the latest task, unbinds both
 * services and removes the overlays.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.LocationUpdateListener;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.gliderun.domain.service.TrackService;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.view.util.CadenceColorSelector;
import com.torrolix.and.gliderun.view.util.ColorSelector;
import com.torrolix.and.gliderun.view.util.FixedColorSelector;
import com.torrolix.and.gliderun.view.util.PolylineHolder;
import com.torrolix.and.gliderun.view.widget.FloatingActionButton;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Callback;
import com.torrolix.and.view.util.ViewUtils;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class SessionMapFragment extends SupportMapFragment implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener, OnMapReadyCallback, TrackService.StatsListener, TrackService.TrackPeriodListener, LocationUpdateListener, ListFragmentCallbacks {

    protected final static String TAG = "SessionMapFragment";
    /**
     * Set by onDataRefreshed and cleared by onDataCleared; it starts false, and onTrackUpdated
     * drops every stats update while it is false.
     */
    private boolean active;
    /**
     * Neither followCamera nor zoomLevel is reassigned in this class, so each location update of a
     * new session recenters the camera at zoom 18.
     */
    private boolean followCamera = true;
    private float zoomLevel = 18;
    private GoogleMap map;
    private FloatingActionButton currentLocationButton;
    private RouteLayer trackingLayer;
    private RouteLayer routeLayer;
    private RouteLayer historyLayer;
    private ServiceBinder<TrackService> trackServiceHolder;
    private ServiceBinder<SensorService> sensorServiceHolder;
    /**
     * Route id read from the track_route_active setting for new sessions, -1 when unset;
     * refreshTrack loads routeLayer only when this is above 0.
     */
    private int trackId;
    /**
     * Filled at most once by loadSession from whichever background task gets there first, then
     * read by all three refresh tasks and by fitCameraToStats's onPostExecute.
     */
    private TrackActivity session;
    private Marker currentPositionMarker;
    private int trackingIconRes = R.drawable.map_tracking_target;
    private int polylineWidth = 1;
    /**
     * One end marker shared by every RouteLayer whose markerIcon is above 0, so the tracking and
     * history layers both move this same marker to their last drawn point.
     */
    private Marker currentMarker;
    private boolean newSession;
    /**
     * Lets only one refreshRoute load be queued at a time. It is set before the task starts and
     * cleared when the task's background work ends or the task is cancelled.
     */
    private AtomicBoolean updating = new AtomicBoolean(false);
    /**
     * Holds only the most recently started task of the three refresh methods; onPause cancels that
     * one alone.
     */
    private AsyncTask<Void, Void, Void> task;
    /**
     * refreshTrack loads route points only while this is false.
     */
    private boolean routeRestored;
    private FloatingActionButton scrollButton;
    private Marker locationMarker;
    /**
     * Session id from the fragment arguments; null means the track service's current session is
     * shown.
     */
    private Integer sessionId;

    @Override
    public final void onDataCleared() {
        active = false;
    }

    @Override
    public final void onDataRefreshed() {
        active = true;
    }

    @Override
    public void onClick(View v) {
        // Recenters on the sensor service's tracking location; with no bound sensor service the
        // click does nothing.
        if (v.equals(currentLocationButton) && sensorServiceHolder.service != null) {
            updateLocationMarker(sensorServiceHolder.service.getTrackingLocation());
        }
        // onMapReady turns scroll gestures off; this button turns them back on and then hides
        // itself.
        if (v.equals(scrollButton)) {
            if (map != null) {
                map.getUiSettings().setScrollGesturesEnabled(true);
            }

            ViewUtils.setFabVisible(scrollButton, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Read before onResume creates the layers, because createPolylineOptions applies it to
        // every segment.
        polylineWidth = getResources().getDimensionPixelSize(R.dimen.map_polyline_width);

        // The SupportMapFragment's own map view is nested inside this layout's map_container, so
        // the layout's two floating buttons sit alongside the map.
        View googleMapView = super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_session_map, container, false);
        FrameLayout mapContainer = (FrameLayout) view.findViewById(R.id.map_container);
        mapContainer.addView(googleMapView);

        currentLocationButton = (FloatingActionButton) view.findViewById(R.id.floating_action_button_current_location);
        currentLocationButton.setOnClickListener(this);
        scrollButton = (FloatingActionButton) view.findViewById(R.id.floating_action_button_map_scroll);
        scrollButton.setOnClickListener(this);
        this.sessionId = ArgumentReader.getIntegerArgument("com.torrolix.and.gliderun.id", this);
        // The map arrives later in onMapReady; until then every method that needs map returns
        // early.
        getMapAsync(this);

        return view;
    }

    @Override
    public final void onLocation(Location location) {
        updateLocationMarker(location);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only the last started task is cancelled; for a refreshRoute task, onCancelled clears
        // updating so that a later refresh can start.
        if (task != null) {
            task.cancel(true);
        }

        AppSettings.unregisterListener(this);

        // Precondition: onResume has run, because it builds fresh binders on every resume and
        // these calls pair with that.
        sensorServiceHolder.unbind(getActivity());
        trackServiceHolder.unbind(getActivity());

        // Layers are nulled after their polylines are removed, so the next onResume starts new
        // layers with empty segment lists and lastPointId 0.
        if (map != null) {
            try {
                if (trackingLayer != null) {
                    trackingLayer.clearSegments();
                    trackingLayer = null;
                }
                if (routeLayer != null) {
                    routeLayer.clearSegments();
                    routeLayer = null;
                }
                if (historyLayer != null) {
                    historyLayer.clearSegments();
                    historyLayer = null;
                }
                if (currentMarker != null) {
                    currentMarker.remove();
                }
                if (locationMarker != null) {
                    locationMarker.remove();
                }
                if (currentPositionMarker != null) {
                    currentPositionMarker.remove();
                }
            } catch (ConcurrentModificationException e) {
                map.clear();
            }
        }

        // Reset even without a map, so the next updates create new markers instead of moving
        // removed ones.
        locationMarker = null;
        currentPositionMarker = null;
        currentMarker = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        newSession = sessionId == null;

        int trackingPurpleColor = getResources().getColor(R.color.red_accent_700);
        // The tracking layer gets three alpha levels (0.2, 0.5 and 1) of one accent color; its
        // selector picks one per point, and a change of color starts a new segment in accept.
        trackingLayer = new RouteLayer(new CadenceColorSelector(ViewUtils.withAlpha(trackingPurpleColor, 0.2), ViewUtils.withAlpha(trackingPurpleColor, 0.5), ViewUtils.withAlpha(trackingPurpleColor, 1)));
        // Route and history layers each use one half-transparent color, so their segments split
        // only on period changes.
        routeLayer = new RouteLayer(new FixedColorSelector(ViewUtils.withAlpha(getResources().getColor(R.color.yellow_700), 0.5)));
        // 0 turns off the end marker for this layer, because onFinish draws it only when
        // markerIcon > 0.
        routeLayer.markerIcon = 0;
        historyLayer = new RouteLayer(new FixedColorSelector(ViewUtils.withAlpha(getResources().getColor(R.color.lime_accent_700), 0.5)));

        AppSettings.registerListener(this);
        // A null key forces the map type to be applied; before onMapReady this returns early, and
        // onMapReady repeats the call.
        onSharedPreferenceChanged(AppSettings.getPreferences(), null);

        // Stored sessions hide the current-location button; updateLocationMarker also skips camera
        // moves for them.
        if (!newSession) {
            currentLocationButton.setVisibility(View.INVISIBLE);
        }

        // The sensor binder adds this fragment as a location listener on connect and removes it on
        // unbind. Once bound, it shows the tracking location and reruns refreshTrack.
        sensorServiceHolder = new ServiceBinder<SensorService>(SensorService.class, getActivity()) {
            @Override
            public final void onServiceConnected(SensorService sensorService) {
                super.onServiceConnected(sensorService);

                if (sensorService != null) {
                    sensorService.addLocationListener(SessionMapFragment.this);
                }
            }

            @Override
            public final void onServiceUnbound(SensorService service) {
                super.onServiceUnbound(service);

                if (service != null) {
                    service.removeLocationListener(SessionMapFragment.this);
                }
            }

            @Override
            public final void onServiceBound(SensorService sensorService) {
                updateLocationMarker(sensorService.getTrackingLocation());
                refreshTrack();
            }
        };

        // The track binder loads the track, route and camera once bound, and only then registers
        // for period and stats callbacks; unbinding removes both listeners.
        trackServiceHolder = new ServiceBinder<TrackService>(TrackService.class, getActivity()) {
            @Override
            public final void onServiceUnbound(TrackService service) {
                super.onServiceUnbound(service);

                if (service != null) {
                    service.removeTrackPeriodListener(SessionMapFragment.this);
                    service.removeStatsListener(SessionMapFragment.this);
                }
            }

            @Override
            public final void onServiceBound(TrackService trackService) {
                refreshTrack();
                refreshRoute();
                fitCameraToStats();

                trackService.addTrackPeriodListener(SessionMapFragment.this);
                trackService.addStatsListener(SessionMapFragment.this);
            }
        };

        // This runs before either service is bound: the holder is set, so a task starts, but its
        // background step returns early while trackServiceHolder.service is null.
        refreshTrack();
    }

    /**
     * Called on background threads by all three refresh tasks; it fills session only while it is
     * null, so a null lookup is retried on the next call.
     */
    public final void loadSession(TrackService trackService) {
        if (session == null) {
            if (newSession) {
                session = trackService.getSession();
                trackId = AppSettings.readInt("track_route_active", -1);
            } else {
                session = DataAccess.getInstance().getTrackActivityById(sessionId);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Acts on a null key (the forced calls from onResume and onMapReady) or on map_type; any
        // other key is ignored.
        if (!(key == null || key.equals("map_type"))) {
            return;
        }

        if (map == null) {
            return;
        }

        int mapType = sharedPreferences.getInt("map_type", AppSettings.DEFAULT_MAP_TYPE);
        map.setMapType(mapType);
    }

    @Override
    public final void onTrackPeriodUpdated(TrackSegment trackPeriod) {
        // Posts to the main looper so that refreshTrack, which checks isAdded and starts an
        // AsyncTask, runs on the UI thread whichever thread delivered the callback.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public final void run() {
                refreshTrack();
            }

        });
    }

    @Override
    public final void onTrackUpdated(SessionTotals trackStats, SessionMetrics trackMetricsUpdate) {
        if (!active) {
            return;
        }

        // Each stats update appends new session points to the tracking layer; refreshRoute drops
        // the call while a load is already queued.
        refreshRoute();

        if (map != null) {
            if (trackMetricsUpdate != null && trackMetricsUpdate.previousLocation != null) {
                // An IllegalStateException, such as getResources on a detached fragment, is
                // swallowed so a late callback changes nothing.
                try {
                    Location location = trackMetricsUpdate.previousLocation;
                    LatLng coordinates = new LatLng(location.getLatitude(), location.getLongitude());
                    if (currentPositionMarker == null) {
                        currentPositionMarker = map.addMarker(new MarkerOptions().position(coordinates).icon(BitmapDescriptorFactory.fromBitmap(ViewUtils.drawableToBitmap(getResources().getDrawable(trackingIconRes), getResources().getDimensionPixelSize(R.dimen.map_tracking_current_size)))));
                    } else {
                        currentPositionMarker.setPosition(coordinates);
                    }
                } catch (IllegalStateException e) {
                    // NOP
                }
            }
        }
    }

    private void updateLocationMarker(Location location) {
        if (location == null) {
            return;
        }

        try {
            if (map == null) {
                return;
            }

            LatLng coordinates = new LatLng(location.getLatitude(), location.getLongitude());
            // Only a new session follows the location. With followCamera true, the zoom is reset
            // to zoomLevel on every update; otherwise only the center moves.
            if (newSession) {
                CameraUpdate camera = followCamera ? CameraUpdateFactory.newLatLngZoom(coordinates, zoomLevel) : CameraUpdateFactory.newLatLng(coordinates);
                map.moveCamera(camera);
            }

            // Added on first use and moved afterwards; onPause removes it and resets the field.
            if (locationMarker == null) {
                locationMarker = map.addMarker(new MarkerOptions().position(coordinates).icon(BitmapDescriptorFactory.fromBitmap(ViewUtils.drawableToBitmap(getResources().getDrawable(R.drawable.map_location_current), getResources().getDimensionPixelSize(R.dimen.map_location_current_size)))));
            } else {
                locationMarker.setPosition(coordinates);
            }
        } catch (IllegalStateException e) {
            // NOP
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;

        // Zoom buttons are hidden, and scroll gestures stay off until scrollButton is pressed.
        UiSettings settings = map.getUiSettings();
        settings.setZoomControlsEnabled(false);
        settings.setScrollGesturesEnabled(false);

        onSharedPreferenceChanged(AppSettings.getPreferences(), null);

        // The map and the track service can become ready in either order. Both onMapReady and the
        // track binder therefore call all three refreshers, and each returns early until both
        // exist.
        refreshTrack();
        refreshRoute();
        fitCameraToStats();
    }

    private void refreshRoute() {
        if (!isAdded()) {
            return;
        }
        if (trackServiceHolder == null) {
            return;
        }

        TrackService trackService = trackServiceHolder.service;
        if (trackService == null) {
            return;
        }

        if (map == null) {
            return;
        }

        // Skips this call while a previous load is unfinished; the flag is released in
        // doInBackground's finally block or in onCancelled.
        if (!this.updating.compareAndSet(false, true)) {
            return;
        }

        task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected final Void doInBackground(Void[] objects) {
                try {
                    return loadInBackground();
                } finally {
                    updating.set(false);
                }
            }

            @Override
            protected final void onCancelled() {
                // A task cancelled before doInBackground runs never reaches the finally block, so
                // the flag is released here as well.
                updating.set(false);
            }

            private Void loadInBackground() {
                if (!isAdded()) {
                    return null;
                }

                loadSession(trackService);

                if (session != null && trackingLayer != null) {
                    // Streams the session's points from trackingLayer.lastPointId into
                    // trackingLayer, which builds segments in accept and draws them in onFinish.
                    DataAccess.getInstance().iterateTrackPoints(session.id, null, trackingLayer.lastPointId, null, null, true, trackingLayer);
                }

                updating.set(false);
                return null;
            }
        }.executeOnExecutor(AppUtils.serialExecutor);
    }

    /**
     * Loads the session in the background, then on the main thread moves the camera to fit the
     * session's stored latitude and longitude range.
     */
    private void fitCameraToStats() {
        if (!isAdded()) {
            return;
        }
        if (trackServiceHolder == null) {
            return;
        }

        TrackService trackService = trackServiceHolder.service;
        if (trackService == null) {
            return;
        }

        if (map == null) {
            return;
        }

        task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected final void onPostExecute(Void aVoid) {
                if (!isAdded()) {
                    return;
                }
                // New sessions are left to the camera moves in updateLocationMarker.
                if (newSession) {
                    return;
                }
                if (map == null) {
                    return;
                }

                if (session == null) {
                    return;
                }
                if (!session.isStatLatLongSet()) {
                    return;
                }

                LatLng sw = new LatLng(session.statLatitudeMin, session.statLongitudeMax);
                LatLng ne = new LatLng(session.statLatitudeMax, session.statLongitudeMin);

                // A session whose stored range collapses to one point gives equal corners, and the
                // camera is left where it is.
                if (sw.equals(ne)) {
                    return;
                }

                // LatLngBounds.builder forms the box from both included points, and
                // map_polyline_padding keeps the line off the map edges.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(LatLngBounds.builder().include(sw).include(ne).build(), getResources().getDimensionPixelSize(R.dimen.map_polyline_padding));
                map.moveCamera(cameraUpdate);
            }

            @Override
            protected final Void doInBackground(Void[] objects) {
                if (!isAdded()) {
                    return null;
                }

                loadSession(trackService);

                return null;
            }

        }.executeOnExecutor(AppUtils.serialExecutor);
    }

    /**
     * Its task updates the location listener and the route and history layers; the tracking layer
     * is loaded by refreshRoute instead.
     */
    private synchronized void refreshTrack() {
        if (!isAdded()) {
            return;
        }
        if (trackServiceHolder == null) {
            return;
        }

        task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected final Void doInBackground(Void... pParams) {
                return loadInBackground();
            }

            private Void loadInBackground() {
                if (!isAdded()) {
                    return null;
                }

                TrackService trackService = trackServiceHolder.service;
                if (trackService == null) {
                    return null;
                }

                loadSession(trackService);
                // stopTracking holds trackService.isStarted(). The location listener is removed
                // while tracking is started or paused, and added only when neither holds.
                boolean stopTracking = trackService.isStarted();
                SensorService sensorService = sensorServiceHolder.service;
                if (sensorService != null) {
                    if (trackService.isPaused() || stopTracking) {
                        sensorService.removeLocationListener(SessionMapFragment.this);
                    } else {
                        sensorService.addLocationListener(SessionMapFragment.this);
                    }
                }

                if (map != null) {
                    // The route loads only for a positive trackId, so the -1 default skips it;
                    // loading continues from routeLayer.lastPointId.
                    if (!routeRestored && (trackId > 0) && (routeLayer != null)) {
                        DataAccess.getInstance().iterateTrackPoints(trackId, null, routeLayer.lastPointId, null, null, true, routeLayer);
                    }

                    if (!stopTracking) {
                        // History loads only for a new session, while the service's trackStats is
                        // active and tracking is not started.
                        if ((trackService.trackStats != null) && trackService.trackStats.active && newSession && (historyLayer != null)) {
                            // DateUtils.truncate with Calendar.DATE gives the start of today
                            // (14:30 becomes 00:00 the same day), which is passed as a date
                            // argument to the query.
                            DataAccess.getInstance().iterateTrackPoints(trackService.trackStats.sessionId, null, historyLayer.lastPointId, org.apache.commons.lang3.time.DateUtils.truncate(new Date(), java.util.Calendar.DATE), null, true, historyLayer);
                        }
                    }
                }

                return null;
            }
        }.executeOnExecutor(AppUtils.serialExecutor);
    }

    /**
     * Callback that turns streamed TrackPoint objects into PolylineHolder segments. accept runs on
     * the loading thread and only builds options and point lists; onFinish draws on the main
     * looper. lastPointId records the last point taken so a later load can continue from it.
     */
    final class RouteLayer implements Callback {
        private final ColorSelector style;
        /**
         * Appended only in accept; in onFinish, drawn segments keep their polyline, and all but
         * the last drop their points.
         */
        ArrayList<PolylineHolder> segments = new ArrayList<PolylineHolder>();
        int lastPointId;
        int markerIcon = R.drawable.map_tracking_current;
        /**
         * Period id of the previous located point; a different id opens a new segment.
         */
        private int lastPeriodId;
        /**
         * Previous located point, copied into a color-split segment so that it joins the segment
         * before it.
         */
        private LatLng lastPoint;

        public RouteLayer(ColorSelector style) {
            this.style = style;
        }

        @Override
        public final boolean accept(Object point) {
            if (map == null) {
                return false;
            }

            TrackPoint trackPointHistory = (TrackPoint) point;

            // Points without a location are passed over and leave lastPointId unchanged.
            if (!trackPointHistory.isLocationSet()) {
                return true;
            }

            int lastPeriodId = trackPointHistory.trackPeriod.id;
            boolean newSemgment = (this.lastPeriodId != lastPeriodId);
            LatLng coordinates = new LatLng(trackPointHistory.getLatitude(), trackPointHistory.getLongitude());
            PolylineHolder segment;
            // A new period starts an unconnected segment, so a gap shows between periods.
            if (newSemgment) {
                this.lastPeriodId = lastPeriodId;

                segment = new PolylineHolder(createPolylineOptions(style.colorFor(trackPointHistory)));
                segments.add(segment);
            } else {
                segment = segments.get(segments.size() - 1);
                int nextColor = style.colorFor(trackPointHistory);
                // Within one period, a color change opens a segment seeded with the previous
                // point. For points A, B and C where C's color differs, the segments are A-B and
                // B-C, so the line stays joined.
                boolean newColor = (nextColor != segments.get(segments.size() - 1).options.getColor());
                if (newColor) {
                    segment = new PolylineHolder(createPolylineOptions(nextColor));
                    segments.add(segment);
                    segment.addPoint(new LatLng(lastPoint.latitude, lastPoint.longitude));
                }
            }

            segment.addPoint(coordinates);
            lastPoint = coordinates;
            // Set only after a located point is added, so unlocated points never move the resume
            // position.
            lastPointId = trackPointHistory.id;

            return true;
        }

        @Override
        public final void onFinish() {
            // No located point was taken, so nothing is drawn and no marker moves.
            if (segments.isEmpty()) {
                return;
            }
            if (!isAdded()) {
                return;
            }

            // Map objects are changed on the main thread, so drawing is posted there; isAdded is
            // checked again because the fragment may detach before the post runs.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        if (!isAdded()) {
                            return;
                        }

                        int segmentsSize = segments.size();
                        PolylineHolder segment = null;
                        // New segments get a polyline with all their points. The last drawn one is
                        // refreshed because accept may have extended it. Older drawn ones clear
                        // their point lists, since the map already holds those points.
                        for (int i = 0; i < segmentsSize; i++) {
                            segment = segments.get(i);

                            if (segment.polyline == null) {
                                segment.polyline = map.addPolyline(segment.options);
                                segment.polyline.setPoints(segment.points);
                            } else if (i == segmentsSize - 1) { // Last segment
                                segment.polyline.setPoints(segment.points);
                            } else { // Cleanup old points
                                segment.points.clear();
                            }
                        }

                        // After the loop, segment is the last one, so the end marker sits on the
                        // newest point.
                        if ((segment != null) && !segment.points.isEmpty()) {
                            // routeLayer sets markerIcon to 0 and so draws no marker.
                            if (markerIcon > 0) {
                                LatLng coordinates = segment.points.get(segment.points.size() - 1);

                                // currentMarker is shared, so whichever layer finishes last
                                // decides where it sits.
                                if (currentMarker == null) {
                                    currentMarker = map.addMarker(new MarkerOptions().position(coordinates).icon(BitmapDescriptorFactory.fromBitmap(ViewUtils.drawableToBitmap(getResources().getDrawable(markerIcon), getResources().getDimensionPixelSize(R.dimen.map_tracking_current_size)))));
                                } else {
                                    currentMarker.setPosition(coordinates);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // NOP
                    }
                }
            });
        }

        @Override
        public final void onStart() {
            // Nop
        }

        private PolylineOptions createPolylineOptions(int color) {
            return new PolylineOptions().geodesic(true).width(polylineWidth).color(color);
        }

        /**
         * Removes drawn polylines from the map but keeps the segment list; onPause drops the layer
         * afterwards.
         */
        public final synchronized void clearSegments() {
            for (PolylineHolder segment : segments) {
                if (segment.polyline != null) {
                    segment.polyline.remove();
                }
            }
        }
    }
}
