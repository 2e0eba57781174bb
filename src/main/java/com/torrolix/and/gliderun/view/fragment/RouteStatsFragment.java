/*
 * Shows one session's name, data source, type, period, thumbnail and distance and elevation
 * figures, and hosts an elevation plot as a child fragment. onCreateView reads the session id and
 * finds the views, and each onResume creates a new ServiceBinder whose onServiceBound loads the
 * TrackActivity through DataAccess and fills the views. The thumbnail arrives later through a
 * ResultListener and goes into imageView. Clicking that image switches the host activity to its
 * session map tab when the activity has one.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.AbstractTopTabbedActivity;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.util.DistanceUnit;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.util.ImageDisplayConfig;
import com.torrolix.and.util.ResultListener;
import com.torrolix.and.util.StringUtils;
import com.torrolix.and.view.util.ViewUtils;

/**
 * Shows the statistics of one session, chosen by the "com.torrolix.and.gliderun.id" argument. Views
 * are filled only once SessionService is bound in onResume; the binding is released in onPause.
 */
public class RouteStatsFragment extends Fragment implements View.OnClickListener {

    private static final String logTag = RouteStatsFragment.class.getSimpleName();

    /**
     * Replaced on every onResume; onPause unbinds the one created by the latest resume, so each
     * resume and pause pair up.
     */
    private ServiceBinder<SessionService> sessionServiceBinding;

    /**
     * When this is null, onServiceBound returns before touching any view.
     */
    private Integer sessionId;

    private TextView nameView;

    private TextView dataView;

    private TextView typeView;

    private TextView periodView;

    private TextView distanceView;

    private TextView elevationMinView;

    private TextView elevationMaxView;

    private TextView elevationGainView;

    private TextView elevationLossView;

    private ImageView typeImageView;

    /**
     * Also the click target that onClick compares against.
     */
    ImageView imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before the container check, so the id is set even when no view is built.
        sessionId = ArgumentReader.getIntegerArgument("com.torrolix.and.gliderun.id", this);

        // With no container no layout is inflated and none of the view fields are assigned.
        if (container == null) {
            return null;
        }

        View ret = inflater.inflate(R.layout.fragment_route_stats, container, false);

        nameView = (TextView) ret.findViewById(R.id.session_name);
        dataView = (TextView) ret.findViewById(R.id.session_data);
        typeImageView = (ImageView) ret.findViewById(R.id.session_type_image);
        typeView = (TextView) ret.findViewById(R.id.session_type);
        periodView = (TextView) ret.findViewById(R.id.session_period);
        imageView = (ImageView) ret.findViewById(R.id.session_image);
        imageView.setOnClickListener(this);

        distanceView = (TextView) ret.findViewById(R.id.session_distance_total);
        ViewUtils.setDrawable(distanceView, Metric.DISTANCE);

        elevationMinView = (TextView) ret.findViewById(R.id.session_elevation_min);
        ViewUtils.setDrawable(elevationMinView, Metric.ALTITUDE_MIN);

        elevationMaxView = (TextView) ret.findViewById(R.id.session_elevation_max);
        ViewUtils.setDrawable(elevationMaxView, Metric.ALTITUDE_MAX);

        elevationGainView = (TextView) ret.findViewById(R.id.session_elevation_cumulative_gain);
        ViewUtils.setDrawable(elevationGainView, Metric.ALTITUDE_CUMULATIVE_GAIN);

        elevationLossView = (TextView) ret.findViewById(R.id.session_elevation_cumulative_loss);
        ViewUtils.setDrawable(elevationLossView, Metric.ALTITUDE_CUMULATIVE_LOSS);

        FragmentManager fragmentManager = getChildFragmentManager();

        String fragmentTag = RouteElevationPlotFragment.class.getSimpleName();

        // Looking up by tag means a plot fragment the child manager already holds, such as one
        // restored after recreation, is reused and no second one is added.
        RouteElevationPlotFragment sessionElevationPlotFragment = (RouteElevationPlotFragment) fragmentManager
                .findFragmentByTag(fragmentTag);

        if (sessionElevationPlotFragment == null) {
            // Add elevation plot fragment
            sessionElevationPlotFragment = (RouteElevationPlotFragment) Fragment.instantiate(getActivity(),
                    RouteElevationPlotFragment.class.getName(), savedInstanceState);
            FragmentTransaction fragmentTransaction = getChildFragmentManager()
                    .beginTransaction();
            fragmentTransaction.replace(R.id.session_elevation_plot, sessionElevationPlotFragment, fragmentTag).commit();
        }

        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();

        sessionServiceBinding = new ServiceBinder<SessionService>(SessionService.class, getActivity()) {
            // Fills the views once the session service is available
            @Override
            public void onServiceBound(SessionService service) {
                // The callback can arrive after the fragment has left its activity, and
                // getResources further down needs an attached fragment.
                if (!isAdded()) {
                    return;
                }
                // Reads the service from the binder field rather than the callback parameter.
                SessionService sessionService = sessionServiceBinding.service;

                if (sessionService == null || sessionId == null) {
                    return;
                }

                TrackActivity trackActivity = DataAccess.getInstance().getTrackActivityById(sessionId);

                if (trackActivity == null) {
                    return;
                }

                // The name goes through Html.fromHtml, so any markup in it is rendered; a null
                // name shows "-".
                nameView.setText(Html.fromHtml(trackActivity.name != null ? trackActivity.name : "-"));

                // Builds "creator (provider)": creator "A" and provider "B" give "A (B)", provider
                // alone gives " (B)", and neither gives an empty string.
                StringBuilder sb = new StringBuilder();
                if (trackActivity.getDataCreator() != null) {
                    sb.append(trackActivity.getDataCreator());
                }
                if (trackActivity.getDataProvider() != null) {
                    sb.append(" (");
                    sb.append(trackActivity.getDataProvider());
                    sb.append(")");
                }

                dataView.setText(Html.fromHtml(sb.toString()));

                // A session without a type is shown as SessionType.global, whose string and
                // drawable resources are used below.
                SessionType sessionType = trackActivity.sessionType != null ? trackActivity.sessionType
                        : SessionType.global;

                typeView.setText(sessionType.stringResourceId);
                typeImageView.setImageDrawable(getResources().getDrawable(sessionType.drawableResourceId));

                // The URL arrives later through the listener; a null or empty result leaves
                // imageView as it was.
                sessionService.loadThumbnailUrl(trackActivity, new ResultListener() {
                    @Override
                    public void onResult(Object result) {
                        String url = (String) result;
                        if (StringUtils.isNotEmpty(url)) {
                            ViewUtils.getImageLoader(getContext()).displayImage(url, imageView,
                                    ImageDisplayConfig.displayOptions, ImageDisplayConfig.fadeListener);
                        }
                    }
                });

                StringBuilder periodSB = new StringBuilder();

                // The (Object) cast selects append(Object), which appends the Spanned's plain
                // text, so any HTML styling is dropped here.
                periodSB.append((Object) Html.fromHtml(
                        trackActivity.dateStart != null ? TimeFormat.formatDateMedium(trackActivity.dateStart) : ""));
                // The end date follows the start after one space; either part is empty when its
                // date is null.
                periodSB.append(
                        trackActivity.dateEnd != null ? " " + TimeFormat.formatDateMedium(trackActivity.dateEnd) : "");

                periodView.setText(periodSB.toString());

                ViewUtils.setFormattedText(distanceView, Metric.DISTANCE,
                        DistanceUnit.formatDistance(trackActivity.statDistance, true));

                ViewUtils.setFormattedText(elevationMinView, Metric.ALTITUDE_MIN,
                        DistanceUnit.formatDistance(trackActivity.statAltitudeMin, true));

                ViewUtils.setFormattedText(elevationMaxView, Metric.ALTITUDE_MAX,
                        DistanceUnit.formatDistance(trackActivity.statAltitudeMax, true));

                ViewUtils.setFormattedText(elevationGainView, Metric.ALTITUDE_CUMULATIVE_GAIN,
                        DistanceUnit.formatDistance(trackActivity.statAltitudeCumulativeGain, true));

                // Math.abs turns a loss stored as a negative number into its magnitude, so -120 is
                // formatted as 120.
                ViewUtils.setFormattedText(elevationLossView, Metric.ALTITUDE_CUMULATIVE_LOSS,
                        DistanceUnit.formatDistance(
                                Math.abs(trackActivity.statAltitudeCumulativeLoss), true));
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        // Relies on onResume having created the binder first.
        sessionServiceBinding.unbind(getActivity());
    }

    @Override
    public void onClick(View v) {
        // Only the thumbnail reacts; nothing happens when the host is not an
        // AbstractTopTabbedActivity or has no map tab.
        if (imageView.equals(v)) {
            if (getActivity() instanceof AbstractTopTabbedActivity) {
                AbstractTopTabbedActivity abstractTopTabbedActivity = (AbstractTopTabbedActivity) getActivity();
                if (abstractTopTabbedActivity.hasTab(SessionMapFragment.class.getName())) {
                    abstractTopTabbedActivity.showTab(SessionMapFragment.class.getName());
                }
            }
        }
    }

}
