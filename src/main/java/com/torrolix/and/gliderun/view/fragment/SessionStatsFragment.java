/*
 * Shows the stored statistics of one recorded session. These cover name, sources, type, time span,
 * distance, timing, speed and pace, grade, elevation, cadence, power, steps and heart rate, plus
 * time in heart-rate zones with a pie chart of those zones and four child plot fragments.
 * onCreateView reads the session id from the fragment arguments, looks up every TextView, gives it
 * its Metric icon and adds the child plots once. Each onResume builds a ServiceBinder; once the
 * SessionService is bound and the fragment is still added, an AsyncTask loads the TrackActivity on
 * AppUtils.threadPool, and its onPostExecute writes every value on the main thread. onPause
 * unbinds and cancels that task, so the session is loaded again each time the fragment resumes,
 * and taps on the two images switch the hosting tabbed activity to another tab.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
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
import com.torrolix.and.gliderun.util.PowerUnit;
import com.torrolix.and.gliderun.util.SpeedUnit;
import com.torrolix.and.gliderun.util.TextFormat;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.util.ChartHelper;
import com.torrolix.and.gliderun.view.util.ImageDisplayConfig;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.ResultListener;
import com.torrolix.and.util.StringUtils;
import com.torrolix.and.view.util.ViewUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fragment is itself the click listener for both images, so onClick tells them apart by
 * comparing the clicked view with the two image fields.
 */
public class SessionStatsFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "SessionStatsFragment";
    /**
     * Id of the session to show, read from the arguments in onCreateView; it stays null when the
     * argument is absent, and then onServiceBound starts no load at all.
     */
    Integer sessionId;
    /**
     * The view fields below are assigned in onCreateView and written only from the stats task's
     * onPostExecute; each TextView keeps the Metric icon set on it at creation while its text is
     * replaced.
     */
    TextView wheelSizeView;
    TextView crankRevolutionTotalView;
    TextView caloriesView;
    TextView elevationMinView;
    TextView elevationMaxView;
    TextView elevationCumulativeGainView;
    TextView elevationCumulativeLossView;
    TextView powerMedianView;
    TextView powerMaxView;
    TextView pedometerStrideView;
    TextView pedometerTotalView;
    TextView heartRateMedianView;
    TextView heartRateMaxView;
    TextView sessionDataView;
    ImageView sessionTypeImageView;
    ImageView sessionImageView;
    TextView gradeMinView;
    TextView gradeMaxView;
    TextView heartRateZoneMaxRangeView;
    TextView heartRateZoneMaxTimeView;
    TextView heartRateZoneHardRangeView;
    TextView heartRateZoneHardTimeView;
    TextView heartRateZoneModerateRangeView;
    TextView heartRateZoneModerateTimeView;
    TextView heartRateZoneLightRangeView;
    TextView heartRateZoneLightTimeView;
    TextView heartRateZoneVeryLightRangeView;
    TextView heartRateZoneVeryLightTimeView;
    TextView heartRateZoneRestRangeView;
    TextView heartRateZoneRestTimeView;
    /**
     * Pie chart of time per heart-rate zone; it receives data only when the summed zone time of
     * the loaded session is above zero, otherwise it keeps whatever it showed before.
     */
    PieChart heartRateChart;
    TextView sessionNameView;
    TextView sessionTypeView;
    TextView sessionPeriodView;
    TextView distanceTotalView;
    TextView timeTotalView;
    TextView timeMovingView;
    TextView pedometerCadenceMedianView;
    TextView pedometerCadenceMaxView;
    TextView pedometerVerticalOscillationMedianView;
    TextView pedometerVerticalOscillationMaxView;
    TextView pedometerGroundContactTimeMedianView;
    TextView pedometerGroundContactTimeMaxView;
    TextView wheelCadenceMedianView;
    TextView wheelCadenceMaxView;
    TextView crankCadenceMedianView;
    TextView crankCadenceMaxView;
    TextView speedAverageView;
    TextView speedAverageMovingView;
    TextView speedMaxView;
    TextView paceAverageView;
    TextView paceAverageMovingView;
    TextView paceMaxView;
    TextView wheelRevolutionTotalView;
    /**
     * Held so onPause can cancel a load that is still running when the fragment leaves the
     * foreground.
     */
    private AsyncTask<Void, Void, TrackActivity> statsTask;
    /**
     * Replaced by a new binder on every onResume and unbound again in onPause, so binding and
     * unbinding stay paired per resume.
     */
    private ServiceBinder<SessionService> sessionServiceBinder;

    /**
     * Builds the view tree once per view creation: reads the session id, looks up each row,
     * assigns its icon, styles the zone chart for the current orientation, adds the four plot
     * fragments if missing and wires the two image clicks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before the container check, so the id is set even when this fragment ends up
        // building no view.
        sessionId = ArgumentReader.getIntegerArgument("com.torrolix.and.gliderun.id", this);

        // A null container means the fragment has no place in the layout, so nothing is inflated
        // and none of the lookups, child fragments or click listeners below are set up.
        if (container == null) return null;

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_session_stats, container, false);

        // Header rows carry no Metric icon; from the distance row on, each lookup is followed by
        // ViewUtils.setDrawable with the Metric for that row, and a Metric is passed again to
        // setFormattedText when the value arrives.
        sessionNameView = (TextView) view.findViewById(R.id.session_name);
        sessionDataView = (TextView) view.findViewById(R.id.session_data);
        sessionTypeView = (TextView) view.findViewById(R.id.session_type);
        sessionTypeImageView = (ImageView) view.findViewById(R.id.session_type_image);
        sessionImageView = (ImageView) view.findViewById(R.id.session_image);
        sessionPeriodView = (TextView) view.findViewById(R.id.session_period);
        // Distance, total time and moving time rows; their values are filled without a
        // missing-value test.
        distanceTotalView = (TextView) view.findViewById(R.id.session_distance_total);
        ViewUtils.setDrawable(distanceTotalView, Metric.DISTANCE);
        timeTotalView = (TextView) view.findViewById(R.id.session_time_total);
        ViewUtils.setDrawable(timeTotalView, Metric.TIME_TOTAL);
        timeMovingView = (TextView) view.findViewById(R.id.session_time_moving);
        ViewUtils.setDrawable(timeMovingView, Metric.TIME_MOVING);
        speedAverageView = (TextView) view.findViewById(R.id.session_speed_average);
        ViewUtils.setDrawable(speedAverageView, Metric.SPEED_AVERAGE);
        speedAverageMovingView = (TextView) view.findViewById(R.id.session_speed_average_moving);
        ViewUtils.setDrawable(speedAverageMovingView, Metric.SPEED_AVERAGE_MOVING);
        speedMaxView = (TextView) view.findViewById(R.id.session_speed_max);
        ViewUtils.setDrawable(speedMaxView, Metric.SPEED_MAX);
        paceAverageView = (TextView) view.findViewById(R.id.session_pace_average);
        ViewUtils.setDrawable(paceAverageView, Metric.PACE);
        paceAverageMovingView = (TextView) view.findViewById(R.id.session_pace_average_moving);
        ViewUtils.setDrawable(paceAverageMovingView, Metric.PACE_AVERAGE_MOVING);
        paceMaxView = (TextView) view.findViewById(R.id.session_pace_max);
        ViewUtils.setDrawable(paceMaxView, Metric.PACE_MAX);
        gradeMinView = (TextView) view.findViewById(R.id.session_grade_min);
        ViewUtils.setDrawable(gradeMinView, Metric.GRADE_MIN);
        gradeMaxView = (TextView) view.findViewById(R.id.session_grade_max);
        ViewUtils.setDrawable(gradeMaxView, Metric.GRADE_MAX);
        elevationMinView = (TextView) view.findViewById(R.id.session_elevation_min);
        ViewUtils.setDrawable(elevationMinView, Metric.ALTITUDE_MIN);
        elevationMaxView = (TextView) view.findViewById(R.id.session_elevation_max);
        ViewUtils.setDrawable(elevationMaxView, Metric.ALTITUDE_MAX);
        elevationCumulativeGainView = (TextView) view.findViewById(R.id.session_elevation_cumulative_gain);
        ViewUtils.setDrawable(elevationCumulativeGainView, Metric.ALTITUDE_CUMULATIVE_GAIN);
        elevationCumulativeLossView = (TextView) view.findViewById(R.id.session_elevation_cumulative_loss);
        ViewUtils.setDrawable(elevationCumulativeLossView, Metric.ALTITUDE_CUMULATIVE_LOSS);
        // Power rows; their values are later formatted as watts and shown only when not negative.
        powerMedianView = (TextView) view.findViewById(R.id.session_power_median);
        ViewUtils.setDrawable(powerMedianView, Metric.POWER_MEDIAN);
        powerMaxView = (TextView) view.findViewById(R.id.session_power_max);
        ViewUtils.setDrawable(powerMaxView, Metric.POWER_MAX);
        // Wheel and crank rows for cycling sensors, followed by the pedometer rows for running.
        wheelCadenceMedianView = (TextView) view.findViewById(R.id.session_wheel_cadence_median);
        ViewUtils.setDrawable(wheelCadenceMedianView, Metric.WHEEL_CADENCE_MEDIAN);
        wheelCadenceMaxView = (TextView) view.findViewById(R.id.session_wheel_cadence_max);
        ViewUtils.setDrawable(wheelCadenceMaxView, Metric.WHEEL_CADENCE_MAX);
        wheelSizeView = (TextView) view.findViewById(R.id.session_wheel_size);
        ViewUtils.setDrawable(wheelSizeView, Metric.WHEEL_PERIMETER);
        wheelRevolutionTotalView = (TextView) view.findViewById(R.id.session_wheel_revolution_total);
        ViewUtils.setDrawable(wheelRevolutionTotalView, Metric.WHEEL_REVOLUTION);
        crankRevolutionTotalView = (TextView) view.findViewById(R.id.session_crank_revolution_total);
        ViewUtils.setDrawable(crankRevolutionTotalView, Metric.CRANK_REVOLUTION);
        crankCadenceMedianView = (TextView) view.findViewById(R.id.session_crank_cadence_median);
        ViewUtils.setDrawable(crankCadenceMedianView, Metric.CRANK_CADENCE_MEDIAN);
        crankCadenceMaxView = (TextView) view.findViewById(R.id.session_crank_cadence_max);
        ViewUtils.setDrawable(crankCadenceMaxView, Metric.CRANK_CADENCE_MAX);
        pedometerCadenceMedianView = (TextView) view.findViewById(R.id.session_pedometer_cadence_median);
        ViewUtils.setDrawable(pedometerCadenceMedianView, Metric.PEDOMETER_CADENCE_MEDIAN);
        pedometerCadenceMaxView = (TextView) view.findViewById(R.id.session_pedometer_cadence_max);
        ViewUtils.setDrawable(pedometerCadenceMaxView, Metric.PEDOMETER_CADENCE_MAX);
        pedometerVerticalOscillationMedianView = (TextView) view.findViewById(R.id.session_pedometer_vertical_oscillation_median);
        ViewUtils.setDrawable(pedometerVerticalOscillationMedianView, Metric.PEDOMETER_VERTICAL_OSCILLATION_MEDIAN);
        pedometerVerticalOscillationMaxView = (TextView) view.findViewById(R.id.session_pedometer_vertical_oscillation_max);
        ViewUtils.setDrawable(pedometerVerticalOscillationMaxView, Metric.PEDOMETER_VERTICAL_OSCILLATION_MAX);
        pedometerGroundContactTimeMedianView = (TextView) view.findViewById(R.id.session_pedometer_ground_contact_time_median);
        ViewUtils.setDrawable(pedometerGroundContactTimeMedianView, Metric.PEDOMETER_GROUND_CONTACT_TIME_MEDIAN);
        pedometerGroundContactTimeMaxView = (TextView) view.findViewById(R.id.session_pedometer_ground_contact_time_max);
        ViewUtils.setDrawable(pedometerGroundContactTimeMaxView, Metric.PEDOMETER_GROUND_CONTACT_TIME_MAX);
        pedometerStrideView = (TextView) view.findViewById(R.id.session_pedometer_stride);
        ViewUtils.setDrawable(pedometerStrideView, Metric.STRIDE);
        pedometerTotalView = (TextView) view.findViewById(R.id.session_pedometer_total);
        ViewUtils.setDrawable(pedometerTotalView, Metric.PEDOMETER_STEPS);
        // Heart-rate summary rows; median and maximum come from the session, the zone rows further
        // down from the user profile and per-zone times.
        heartRateMedianView = (TextView) view.findViewById(R.id.session_heart_rate_median);
        ViewUtils.setDrawable(heartRateMedianView, Metric.HEART_RATE);
        heartRateMaxView = (TextView) view.findViewById(R.id.session_heart_rate_max);
        ViewUtils.setDrawable(heartRateMaxView, Metric.HEART_RATE_MAX);
        caloriesView = (TextView) view.findViewById(R.id.session_calories);
        ViewUtils.setDrawable(caloriesView, Metric.CALORIES);

        caloriesView = (TextView) view.findViewById(R.id.session_calories);
        // Zone pie chart; the shared pie style from ChartHelper is applied first and the legend
        // settings after it.
        heartRateChart = (PieChart) view.findViewById(R.id.session_heart_rate_chart);

        ChartHelper.stylePieChart(heartRateChart);
        heartRateChart.getLegend().setOrientation(Legend.LegendOrientation.VERTICAL);
        // Orientation is read once here: in portrait the legend is hidden, in landscape it is
        // placed at the right edge and centred vertically; a rotation takes effect only when this
        // view is rebuilt.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            heartRateChart.getLegend().setEnabled(false);
        } else {
            heartRateChart.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
            heartRateChart.getLegend().setVerticalAlignment(Legend.LegendVerticalAlignment.CENTER);
        }
        // Set for both orientations, so the legend is laid out outside the pie's drawing area
        // rather than over it.
        heartRateChart.getLegend().setDrawInside(false);

        // Range and time rows for the six zones, from maximum down to rest; ranges come from the
        // user's maximum heart rate, times from the session's per-zone milliseconds.
        heartRateZoneMaxRangeView = (TextView) view.findViewById(R.id.session_heartrate_zone_maximum_range);
        ViewUtils.setDrawable(heartRateZoneMaxRangeView, Metric.HEART_RATE_ZONE_MAX_RANGE);
        heartRateZoneMaxTimeView = (TextView) view.findViewById(R.id.session_heartrate_zone_maximum_time);
        ViewUtils.setDrawable(heartRateZoneMaxTimeView, Metric.HEART_RATE_ZONE_MAX_TIME);
        heartRateZoneHardRangeView = (TextView) view.findViewById(R.id.session_heartrate_zone_hard_range);
        ViewUtils.setDrawable(heartRateZoneHardRangeView, Metric.HEART_RATE_ZONE_HARD_RANGE);
        heartRateZoneHardTimeView = (TextView) view.findViewById(R.id.session_heartrate_zone_hard_time);
        ViewUtils.setDrawable(heartRateZoneHardTimeView, Metric.HEART_RATE_ZONE_HARD_TIME);
        heartRateZoneModerateRangeView = (TextView) view.findViewById(R.id.session_heartrate_zone_moderate_range);
        ViewUtils.setDrawable(heartRateZoneModerateRangeView, Metric.HEART_RATE_ZONE_MODERATE_RANGE);
        heartRateZoneModerateTimeView = (TextView) view.findViewById(R.id.session_heartrate_zone_moderate_time);
        ViewUtils.setDrawable(heartRateZoneModerateTimeView, Metric.HEART_RATE_ZONE_MODERATE_TIME);
        heartRateZoneLightRangeView = (TextView) view.findViewById(R.id.session_heartrate_zone_light_range);
        ViewUtils.setDrawable(heartRateZoneLightRangeView, Metric.HEART_RATE_ZONE_LIGHT_RANGE);
        heartRateZoneLightTimeView = (TextView) view.findViewById(R.id.session_heartrate_zone_light_time);
        ViewUtils.setDrawable(heartRateZoneLightTimeView, Metric.HEART_RATE_ZONE_LIGHT_TIME);
        heartRateZoneVeryLightRangeView = (TextView) view.findViewById(R.id.session_heartrate_zone_verylight_range);
        ViewUtils.setDrawable(heartRateZoneVeryLightRangeView, Metric.HEART_RATE_ZONE_VERY_LIGHT_RANGE);
        heartRateZoneVeryLightTimeView = (TextView) view.findViewById(R.id.session_heartrate_zone_verylight_time);
        ViewUtils.setDrawable(heartRateZoneVeryLightTimeView, Metric.HEART_RATE_ZONE_VERY_LIGHT_TIME);
        heartRateZoneRestRangeView = (TextView) view.findViewById(R.id.session_heartrate_zone_rest_range);
        ViewUtils.setDrawable(heartRateZoneRestRangeView, Metric.HEART_RATE_ZONE_REST_RANGE);
        heartRateZoneRestTimeView = (TextView) view.findViewById(R.id.session_heartrate_zone_rest_time);
        ViewUtils.setDrawable(heartRateZoneRestTimeView, Metric.HEART_RATE_ZONE_REST_TIME);

        // Each plot fragment is looked up in the child fragment manager with its class's simple
        // name as tag and created only when absent; after a configuration change the restored
        // child is found, so no second copy is put into the same container.
        String tag = RouteElevationPlotFragment.class.getSimpleName();
        RouteElevationPlotFragment fragment = (RouteElevationPlotFragment) getChildFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            // Instantiated by class name with the saved-state bundle passed as its arguments, then
            // put into R.id.session_elevation_plot, replacing whatever that container holds.
            fragment = (RouteElevationPlotFragment) Fragment.instantiate(getActivity(), RouteElevationPlotFragment.class.getName(), savedInstanceState);
            getChildFragmentManager().beginTransaction().replace(R.id.session_elevation_plot, fragment, tag).commit();
        }
        // Same look-up-or-create step for the cadence plot in R.id.session_cadence_plot, reusing
        // the tag variable.
        tag = RouteCadencePlotFragment.class.getSimpleName();
        RouteCadencePlotFragment fragment2 = (RouteCadencePlotFragment) getChildFragmentManager().findFragmentByTag(tag);
        if (fragment2 == null) {
            fragment2 = (RouteCadencePlotFragment) Fragment.instantiate(getActivity(), RouteCadencePlotFragment.class.getName(), savedInstanceState);
            getChildFragmentManager().beginTransaction().replace(R.id.session_cadence_plot, fragment2, tag).commit();
        }

        // Same step for the pedometer cadence plot in R.id.session_pedometer_cadence_plot.
        tag = RoutePedometerCadencePlotFragment.class.getSimpleName();
        RoutePedometerCadencePlotFragment fragment3 = (RoutePedometerCadencePlotFragment) getChildFragmentManager().findFragmentByTag(tag);
        if (fragment3 == null) {
            fragment3 = (RoutePedometerCadencePlotFragment) Fragment.instantiate(getActivity(), RoutePedometerCadencePlotFragment.class.getName(), savedInstanceState);
            getChildFragmentManager().beginTransaction().replace(R.id.session_pedometer_cadence_plot, fragment3, tag).commit();
        }

        // Same step for the heart-rate plot in R.id.session_heart_rate_plot.
        tag = RouteHeartRatePlotFragment.class.getSimpleName();
        RouteHeartRatePlotFragment fragment4 = (RouteHeartRatePlotFragment) getChildFragmentManager().findFragmentByTag(tag);
        if (fragment4 == null) {
            fragment4 = (RouteHeartRatePlotFragment) Fragment.instantiate(getActivity(), RouteHeartRatePlotFragment.class.getName(), savedInstanceState);
            getChildFragmentManager().beginTransaction().replace(R.id.session_heart_rate_plot, fragment4, tag).commit();
        }

        // Both images route to onClick, which picks the tab to show by which of the two was
        // tapped.
        sessionTypeImageView.setOnClickListener(this);
        sessionImageView.setOnClickListener(this);
        return view;
    }

    /**
     * Starts a fresh bind on every resume; the load itself begins only in onServiceBound, so
     * nothing is fetched until the SessionService is available.
     */
    @Override
    public void onResume() {
        super.onResume();

        // onServiceBound takes the SessionService from the binder's service field; when that
        // service or sessionId is null the views keep their current contents.
        sessionServiceBinder = new ServiceBinder(SessionService.class, getActivity()) {
            @Override
            public final void onServiceBound(Object service) {
                // Skips the load when the callback arrives after the fragment has been removed
                // from its activity.
                if (isAdded()) {
                    final SessionService sessionService = sessionServiceBinder.service;
                    if (sessionService != null && sessionId != null) {
                        // The task reads the session in doInBackground on a pool thread and writes
                        // views in onPostExecute on the main thread, so no view is touched off the
                        // main thread.
                        statsTask = new AsyncTask<Void, Void, TrackActivity>() {
                            protected final void onPostExecute(TrackActivity activity) {
                                // A null result, such as an id with no stored session, leaves
                                // every view unchanged.
                                if (activity != null) {

                                    // The name is parsed as HTML, so markup inside a session name
                                    // is rendered instead of shown as text.
                                    SessionStatsFragment.this.sessionNameView.setText(Html.fromHtml(activity.name));
                                    // Builds the sources block as HTML: creator, then provider in
                                    // small type within parentheses, a line break, then one line
                                    // per external sync with abbreviated date and its id in small
                                    // type; creator A and provider B with no syncs give "A<small>
                                    // (B)</small><br/>".
                                    StringBuilder stringBuilder = new StringBuilder();
                                    if (activity.getDataCreator() != null) {
                                        stringBuilder.append(activity.getDataCreator());
                                    }
                                    if (activity.getDataProvider() != null) {
                                        stringBuilder.append("<small>");
                                        stringBuilder.append(" (");
                                        stringBuilder.append(activity.getDataProvider());
                                        stringBuilder.append(")");
                                        stringBuilder.append("</small>");
                                    }
                                    stringBuilder.append("<br/>");
                                    // Each sync line is added only when that sync's id is set, and
                                    // each ends with its own break.
                                    if (activity.fitnesssyncerSyncId != null) {
                                        stringBuilder.append("FitnesSyncer ");
                                        stringBuilder.append(TimeFormat.formatDateAbbrev(activity.fitnesssyncerSyncDate));
                                        stringBuilder.append("<small>");
                                        stringBuilder.append(" (");
                                        stringBuilder.append(activity.fitnesssyncerSyncId);
                                        stringBuilder.append(")");
                                        stringBuilder.append("</small>");
                                        stringBuilder.append("<br/>");
                                    }
                                    if (activity.googlefitSyncId != null) {
                                        stringBuilder.append("GFit ");
                                        stringBuilder.append(TimeFormat.formatDateAbbrev(activity.googlefitSyncDate));
                                        stringBuilder.append("<small>");
                                        stringBuilder.append(" (");
                                        stringBuilder.append(activity.googlefitSyncId);
                                        stringBuilder.append(")");
                                        stringBuilder.append("</small>");
                                        stringBuilder.append("<br/>");
                                    }
                                    SessionStatsFragment.this.sessionDataView.setText(Html.fromHtml(stringBuilder.toString()));
                                    // A missing type falls back to SessionType.global, so label
                                    // and icon always have resources; a manual session gets " (M)"
                                    // after the type name.
                                    SessionType type = activity.sessionType != null ? activity.sessionType : SessionType.global;
                                    SessionStatsFragment.this.sessionTypeView.setText(SessionStatsFragment.this.getString(type.stringResourceId) + (activity.isManual() ? " (M)" : ""));
                                    // The icon is built by ViewUtils.getDrawable from the type's
                                    // drawable and color resources.
                                    SessionStatsFragment.this.sessionTypeImageView.setImageDrawable(ViewUtils.getDrawable(type.drawableResourceId, type.colorResourceId, SessionStatsFragment.this.getActivity()));
                                    // The thumbnail URL arrives later through a ResultListener;
                                    // only a string StringUtils.isNotEmpty accepts is passed to
                                    // the image loader, so otherwise sessionImageView keeps its
                                    // current image.
                                    sessionService.loadThumbnailUrl(activity, new ResultListener() {
                                        public final void onResult(Object url) {
                                            String str = (String) url;
                                            if (StringUtils.isNotEmpty(str)) {
                                                ViewUtils.getImageLoader(SessionStatsFragment.this.getContext()).displayImage(str, SessionStatsFragment.this.sessionImageView, ImageDisplayConfig.displayOptions, ImageDisplayConfig.fadeListener);
                                            }
                                        }
                                    });


                                    // Start date, then end date on a new line; each part is
                                    // dropped when its date is null, so with only an end date the
                                    // text begins with a line break.
                                    SessionStatsFragment.this.sessionPeriodView.setText(Html.fromHtml((activity.dateStart != null ? TimeFormat.formatDateMedium(activity.dateStart) : "") + ((activity.dateEnd != null ? "<br/>" + TimeFormat.formatDateMedium(activity.dateEnd) : ""))));

                                    // Distance with automatic unit choice from
                                    // DistanceUnit.formatDistanceAuto.
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.distanceTotalView, Metric.DISTANCE, DistanceUnit.formatDistanceAuto(activity.statDistance, true, true));
                                    // In debuggable builds the distance row is overwritten with
                                    // three values: stored distance, location distance and steps
                                    // times stride; 1000 steps with a stride of 0.8 give a
                                    // pedometer distance of 800 in the stride's unit.
                                    if (AppUtils.isDebuggable()) {
                                        ViewUtils.setFormattedText(SessionStatsFragment.this.distanceTotalView, Metric.DISTANCE, "sd: " + DistanceUnit.formatDistanceAuto(activity.statDistance, true, true) + " loc: " + DistanceUnit.formatDistanceAuto(activity.statDistanceLocation, true, true) + " ped: " + DistanceUnit.formatDistanceAuto(activity.statPedometerTotal * activity.statPedometerStride, true, true));
                                    }

                                    // Total time comes from getTimeTotal(), moving time from the
                                    // stored field; both are millisecond values passed to
                                    // formatHmsFromMillis.
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.timeTotalView, Metric.TIME_TOTAL, TimeFormat.formatHmsFromMillis(activity.getTimeTotal(), false, true));
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.timeMovingView, Metric.TIME_MOVING, TimeFormat.formatHmsFromMillis(activity.statTimeMoving, false, true));
                                    // Placeholder for absent values: these optional stats treat a
                                    // negative number as missing, so each is tested with >= 0, and
                                    // zero counts as real and is shown as "0".
                                    String hiden = SessionStatsFragment.this.getString(R.string.general_dashes);
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.pedometerCadenceMedianView, Metric.PEDOMETER_CADENCE_MEDIAN, activity.statPedometerCadenceMedian >= 0 ? String.valueOf(activity.statPedometerCadenceMedian) : hiden);
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.pedometerCadenceMaxView, Metric.PEDOMETER_CADENCE_MAX, activity.statPedometerCadenceMax >= 0 ? String.valueOf(activity.statPedometerCadenceMax) : hiden);

                                    // Vertical oscillation is formatted by
                                    // DistanceUnit.formatAuto; ground contact time below is
                                    // formatted as a duration in TimeFormat.millis.
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.pedometerVerticalOscillationMedianView, Metric.PEDOMETER_VERTICAL_OSCILLATION_MEDIAN, activity.statPedometerVerticalOscillationMedian >= 0 ? DistanceUnit.formatAuto(activity.statPedometerVerticalOscillationMedian) : hiden);
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.pedometerVerticalOscillationMaxView, Metric.PEDOMETER_VERTICAL_OSCILLATION_MAX, activity.statPedometerVerticalOscillationMax >= 0 ? DistanceUnit.formatAuto(activity.statPedometerVerticalOscillationMax) : hiden);


                                    ViewUtils.setFormattedText(SessionStatsFragment.this.pedometerGroundContactTimeMedianView, Metric.PEDOMETER_GROUND_CONTACT_TIME_MEDIAN, activity.statPedometerGroundContactTimeMedian >= 0 ? TimeFormat.formatDuration(activity.statPedometerGroundContactTimeMedian, TimeFormat.millis) : hiden);
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.pedometerGroundContactTimeMaxView, Metric.PEDOMETER_GROUND_CONTACT_TIME_MAX, activity.statPedometerGroundContactTimeMax >= 0 ? TimeFormat.formatDuration(activity.statPedometerGroundContactTimeMax, TimeFormat.millis) : hiden);

                                    // Crank cadence and crank revolution total are plain numbers
                                    // under the same negative-means-missing rule.
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.crankCadenceMedianView, Metric.CRANK_CADENCE_MEDIAN, activity.statCrankCadenceMedian >= 0 ? String.valueOf(activity.statCrankCadenceMedian) : hiden);
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.crankCadenceMaxView, Metric.CRANK_CADENCE_MAX, activity.statCrankCadenceMax >= 0 ? String.valueOf(activity.statCrankCadenceMax) : hiden);
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.crankRevolutionTotalView, Metric.CRANK_REVOLUTION, activity.statCrankRevolutionTotal >= 0 ? String.valueOf(activity.statCrankRevolutionTotal) : hiden);

                                    // Wheel cadence and revolution total follow the same rule.
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.wheelCadenceMedianView, Metric.WHEEL_CADENCE_MEDIAN, activity.statWheelCadenceMedian >= 0 ? String.valueOf(activity.statWheelCadenceMedian) : hiden);
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.wheelCadenceMaxView, Metric.WHEEL_CADENCE_MAX, activity.statWheelCadenceMax >= 0 ? String.valueOf(activity.statWheelCadenceMax) : hiden);
                                    // Wheel perimeter has no missing-value test here and is
                                    // formatted in DistanceUnit.defaultSmallUnit().
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.wheelSizeView, Metric.WHEEL_PERIMETER, DistanceUnit.formatWith(activity.statWheelPerimeter, true, true, DistanceUnit.defaultSmallUnit(), null, null));
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.wheelRevolutionTotalView, Metric.WHEEL_REVOLUTION, activity.statWheelRevolutionTotal >= 0 ? String.valueOf(activity.statWheelRevolutionTotal) : hiden);


                                    // Speeds have no missing-value test; the three pace rows below
                                    // reuse the same three speed fields, formatted by
                                    // SpeedUnit.formatDefaultSpeed instead of formatSpeed.
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.speedAverageView, Metric.SPEED_AVERAGE, SpeedUnit.formatSpeed(activity.statSpeedAverage));
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.speedAverageMovingView, Metric.SPEED_AVERAGE_MOVING, SpeedUnit.formatSpeed(activity.statSpeedAverageMoving));
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.speedMaxView, Metric.SPEED_MAX, SpeedUnit.formatSpeed(activity.statSpeedMax));

                                    ViewUtils.setFormattedText(SessionStatsFragment.this.paceAverageView, Metric.PACE_AVERAGE, SpeedUnit.formatDefaultSpeed(activity.statSpeedAverage));
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.paceAverageMovingView, Metric.PACE_AVERAGE_MOVING, SpeedUnit.formatDefaultSpeed(activity.statSpeedAverageMoving));
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.paceMaxView, Metric.PACE_MAX, SpeedUnit.formatDefaultSpeed(activity.statSpeedMax));
                                    // Grades are formatted by formatWithUnit with zero in both
                                    // numeric arguments and a "%" suffix.
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.gradeMinView, Metric.GRADE_MIN, TextFormat.formatWithUnit(activity.statGradeMin, 0, 0, "%"));
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.gradeMaxView, Metric.GRADE_MAX, TextFormat.formatWithUnit(activity.statGradeMax, 0, 0, "%"));
                                    // Elevation values go through DistanceUnit.formatDistance
                                    // without a missing-value test.
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.elevationMinView, Metric.ALTITUDE_MIN, DistanceUnit.formatDistance(activity.statAltitudeMin, true));
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.elevationMaxView, Metric.ALTITUDE_MAX, DistanceUnit.formatDistance(activity.statAltitudeMax, true));
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.elevationCumulativeGainView, Metric.ALTITUDE_CUMULATIVE_GAIN, DistanceUnit.formatDistance(activity.statAltitudeCumulativeGain, true));
                                    // Cumulative loss passes through Math.abs, so a loss stored as
                                    // -250 is shown as 250, with the same sign as the gain.
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.elevationCumulativeLossView, Metric.ALTITUDE_CUMULATIVE_LOSS, DistanceUnit.formatDistance(Math.abs(activity.statAltitudeCumulativeLoss), true));


                                    // Stride and step count follow the negative-means-missing
                                    // rule; stride uses automatic distance formatting.
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.pedometerStrideView, Metric.STRIDE, activity.statPedometerStride >= 0 ? DistanceUnit.formatAuto(activity.statPedometerStride) : hiden);
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.pedometerTotalView, Metric.PEDOMETER_STEPS, activity.statPedometerTotal >= 0 ? String.valueOf(activity.statPedometerTotal) : hiden);

                                    // Heart rate, power and calories likewise; power is formatted
                                    // as watts by PowerUnit.
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.heartRateMedianView, Metric.HEART_RATE_MEDIAN, activity.statHeartRateMedian >= 0 ? String.valueOf(activity.statHeartRateMedian) : hiden);
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.heartRateMaxView, Metric.HEART_RATE_MAX, activity.statHeartRateMax >= 0 ? String.valueOf(activity.statHeartRateMax) : hiden);
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.powerMedianView, Metric.POWER_MEDIAN, activity.statPowerMedian >= 0 ? PowerUnit.formatWatts(activity.statPowerMedian) : hiden);
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.powerMaxView, Metric.POWER_MAX, activity.statPowerMax >= 0 ? PowerUnit.formatWatts(activity.statPowerMax) : hiden);
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.caloriesView, Metric.CALORIES, activity.statCalories >= 0 ? String.valueOf(activity.statCalories) : hiden);


                                    // Zone thresholds as fractions of the user's maximum heart rate
                                    int ma = (int) (activity.userProfile.getHeartRateMax() * 0.9d);
                                    // Each threshold is truncated to int after scaling; a maximum
                                    // of 200 gives 180, 160, 140, 120 and 100.
                                    int ha = (int) (activity.userProfile.getHeartRateMax() * 0.8d);
                                    int mhr = (int) (activity.userProfile.getHeartRateMax() * 0.7d);
                                    int lhr = (int) (activity.userProfile.getHeartRateMax() * 0.6d);
                                    int vlhr = (int) (activity.userProfile.getHeartRateMax() * 0.5d);

                                    // Neighbouring ranges share their bounds, and rest shows only
                                    // an upper bound; with a maximum of 200 the rows read "180+",
                                    // "160-180", "140-160", "120-140", "100-120" and "100-".
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.heartRateZoneMaxRangeView, Metric.HEART_RATE_ZONE_MAX_RANGE, ma + "+");
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.heartRateZoneHardRangeView, Metric.HEART_RATE_ZONE_HARD_RANGE, ha + "-" + ma);
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.heartRateZoneModerateRangeView, Metric.HEART_RATE_ZONE_MODERATE_RANGE, mhr + "-" + ha);
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.heartRateZoneLightRangeView, Metric.HEART_RATE_ZONE_LIGHT_RANGE, lhr + "-" + mhr);
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.heartRateZoneVeryLightRangeView, Metric.HEART_RATE_ZONE_VERY_LIGHT_RANGE, vlhr + "-" + lhr);
                                    ViewUtils.setFormattedText(SessionStatsFragment.this.heartRateZoneRestRangeView, Metric.HEART_RATE_ZONE_REST_RANGE, vlhr + "-");

                                    // Sum of the six zone times, the base for every percentage
                                    // below; at zero or below every time row shows dashes and the
                                    // chart gets no data, which also keeps the divisions from
                                    // running with a zero divisor.
                                    long tt = activity.statHeartRateMaxMillis + activity.statHeartRateHardMillis + activity.statHeartRateModerateMillis + activity.statHeartRateLightMillis + activity.statHeartRateVeryLightMillis + activity.statHeartRateRestMillis;
                                    if (tt <= 0) {
                                        ViewUtils.setFormattedText(SessionStatsFragment.this.heartRateZoneMaxTimeView, Metric.HEART_RATE_ZONE_MAX_TIME, hiden);
                                        ViewUtils.setFormattedText(SessionStatsFragment.this.heartRateZoneHardTimeView, Metric.HEART_RATE_ZONE_HARD_TIME, hiden);
                                        ViewUtils.setFormattedText(SessionStatsFragment.this.heartRateZoneModerateTimeView, Metric.HEART_RATE_ZONE_MODERATE_TIME, hiden);
                                        ViewUtils.setFormattedText(SessionStatsFragment.this.heartRateZoneLightTimeView, Metric.HEART_RATE_ZONE_LIGHT_TIME, hiden);
                                        ViewUtils.setFormattedText(SessionStatsFragment.this.heartRateZoneVeryLightTimeView, Metric.HEART_RATE_ZONE_VERY_LIGHT_TIME, hiden);
                                        ViewUtils.setFormattedText(SessionStatsFragment.this.heartRateZoneRestTimeView, Metric.HEART_RATE_ZONE_REST_TIME, hiden);
                                    } else {
                                        // LinkedHashMap keeps insertion order, from maximum first
                                        // to rest last; values are widened to double for the
                                        // chart.
                                        Map<Metric, Double> hrMap = new LinkedHashMap<>();
                                        hrMap.put(Metric.HEART_RATE_ZONE_MAX_TIME, (double) activity.statHeartRateMaxMillis);
                                        hrMap.put(Metric.HEART_RATE_ZONE_HARD_TIME, (double) activity.statHeartRateHardMillis);
                                        hrMap.put(Metric.HEART_RATE_ZONE_MODERATE_TIME, (double) activity.statHeartRateModerateMillis);
                                        hrMap.put(Metric.HEART_RATE_ZONE_LIGHT_TIME, (double) activity.statHeartRateLightMillis);
                                        hrMap.put(Metric.HEART_RATE_ZONE_VERY_LIGHT_TIME, (double) activity.statHeartRateVeryLightMillis);
                                        hrMap.put(Metric.HEART_RATE_ZONE_REST_TIME, (double) activity.statHeartRateRestMillis);

                                        // Slice labels keyed by the same Metric constants as
                                        // hrMap, each the zone's string resource followed by its
                                        // time from formatMinutesSeconds with false as second
                                        // argument.
                                        Map<Object, String> hrLabelMap = new LinkedHashMap<>();
                                        hrLabelMap.put(Metric.HEART_RATE_ZONE_MAX_TIME, getString(R.string.metric_heartrate_zone_maximum) + " " + TimeFormat.formatMinutesSeconds(activity.statHeartRateMaxMillis, false));
                                        hrLabelMap.put(Metric.HEART_RATE_ZONE_HARD_TIME, getString(R.string.metric_heartrate_zone_hard) + " " + TimeFormat.formatMinutesSeconds(activity.statHeartRateHardMillis, false));
                                        hrLabelMap.put(Metric.HEART_RATE_ZONE_MODERATE_TIME, getString(R.string.metric_heartrate_zone_moderate) + " " + TimeFormat.formatMinutesSeconds(activity.statHeartRateModerateMillis, false));
                                        hrLabelMap.put(Metric.HEART_RATE_ZONE_LIGHT_TIME, getString(R.string.metric_heartrate_zone_light) + " " + TimeFormat.formatMinutesSeconds(activity.statHeartRateLightMillis, false));
                                        hrLabelMap.put(Metric.HEART_RATE_ZONE_VERY_LIGHT_TIME, getString(R.string.metric_heartrate_zone_very_light) + " " + TimeFormat.formatMinutesSeconds(activity.statHeartRateVeryLightMillis, false));
                                        hrLabelMap.put(Metric.HEART_RATE_ZONE_REST_TIME, getString(R.string.metric_heartrate_zone_rest) + " " + TimeFormat.formatMinutesSeconds(activity.statHeartRateRestMillis, false));

                                        // Both maps are passed as HashMap, which LinkedHashMap
                                        // extends, so the cast keeps their insertion order.
                                        ChartHelper.setPieDataWithLabels(heartRateChart, (HashMap) hrMap, (HashMap) hrLabelMap);

                                        // Each percentage uses long arithmetic, multiplying by 100
                                        // before dividing, so it truncates: 100000 ms of 300000 ms
                                        // gives 10000000 / 300000 = 33, shown as 33%, and the six
                                        // shares can add to less than 100.
                                        ViewUtils.setFormattedText(SessionStatsFragment.this.heartRateZoneMaxTimeView, Metric.HEART_RATE_ZONE_MAX_TIME, TimeFormat.formatMinutesSeconds(activity.statHeartRateMaxMillis, true) + " (" + TextFormat.formatWithUnitSymbol((activity.statHeartRateMaxMillis * 100) / tt, "%") + ")");
                                        ViewUtils.setFormattedText(SessionStatsFragment.this.heartRateZoneHardTimeView, Metric.HEART_RATE_ZONE_HARD_TIME, TimeFormat.formatMinutesSeconds(activity.statHeartRateHardMillis, true) + " (" + TextFormat.formatWithUnitSymbol((activity.statHeartRateHardMillis * 100) / tt, "%") + ")");
                                        ViewUtils.setFormattedText(SessionStatsFragment.this.heartRateZoneModerateTimeView, Metric.HEART_RATE_ZONE_MODERATE_TIME, TimeFormat.formatMinutesSeconds(activity.statHeartRateModerateMillis, true) + " (" + TextFormat.formatWithUnitSymbol((activity.statHeartRateModerateMillis * 100) / tt, "%") + ")");
                                        ViewUtils.setFormattedText(SessionStatsFragment.this.heartRateZoneLightTimeView, Metric.HEART_RATE_ZONE_LIGHT_TIME, TimeFormat.formatMinutesSeconds(activity.statHeartRateLightMillis, true) + " (" + TextFormat.formatWithUnitSymbol((activity.statHeartRateLightMillis * 100) / tt, "%") + ")");
                                        ViewUtils.setFormattedText(SessionStatsFragment.this.heartRateZoneVeryLightTimeView, Metric.HEART_RATE_ZONE_VERY_LIGHT_TIME, TimeFormat.formatMinutesSeconds(activity.statHeartRateVeryLightMillis, true) + " (" + TextFormat.formatWithUnitSymbol((activity.statHeartRateVeryLightMillis * 100) / tt, "%") + ")");
                                        // The rest row is the last zone row; the time shown here
                                        // uses formatMinutesSeconds with true, unlike the chart
                                        // labels.
                                        ViewUtils.setFormattedText(SessionStatsFragment.this.heartRateZoneRestTimeView, Metric.HEART_RATE_ZONE_REST_TIME, TimeFormat.formatMinutesSeconds(activity.statHeartRateRestMillis, true) + " (" + TextFormat.formatWithUnitSymbol((activity.statHeartRateRestMillis * 100) / tt, "%") + ")");
                                    }
                                }
                            }

                            // Runs on a pool thread and reads the session straight from the
                            // DataAccess singleton by id; sessionId was checked as non-null before
                            // this task was created.
                            protected final TrackActivity doInBackground(Void[] voids) {
                                return DataAccess.getInstance().getTrackActivityById(sessionId.intValue());
                            }
                        };
                        // Started on AppUtils.threadPool through executeOnExecutor rather than
                        // AsyncTask's default serial executor.
                        SessionStatsFragment.this.statsTask.executeOnExecutor(AppUtils.threadPool, new Void[0]);
                    }
                }
            }
        };

    }

    @Override
    public void onPause() {
        super.onPause();
        sessionServiceBinder.unbind(getActivity());

        if (statsTask != null) statsTask.cancel(true);
    }

    @Override
    public void onClick(View view) {
        // View does not override equals, so this tests identity against the stored image field.
        if (sessionImageView.equals(view)) {
            if (getActivity() instanceof AbstractTopTabbedActivity) {
                AbstractTopTabbedActivity bottomNavigationActivity = (AbstractTopTabbedActivity) getActivity();
                // hasTab is checked first so showTab is called only with a tab this host holds.
                if (bottomNavigationActivity.hasTab(SessionMapFragment.class.getName()))
                    bottomNavigationActivity.showTab(SessionMapFragment.class.getName());
            }
        } else if (sessionTypeImageView.equals(view)) {
            if (getActivity() instanceof AbstractTopTabbedActivity) {
                AbstractTopTabbedActivity bottomNavigationActivity = (AbstractTopTabbedActivity) getActivity();
                // Same check for the edit tab reached from the type icon.
                if (bottomNavigationActivity.hasTab(SessionTrackedFinishedEditFragment.class.getName()))
                    bottomNavigationActivity.showTab(SessionTrackedFinishedEditFragment.class.getName());
            }
        }

    }
}
