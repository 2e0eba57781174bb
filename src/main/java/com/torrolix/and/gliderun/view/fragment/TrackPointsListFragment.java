/*
 * Shows the track points of one segment as a single-choice list. The segment id is read from the
 * fragment arguments when the view is created. Each resume creates a session service binder. When
 * the service connects, a task posted to the main looper loads the segment and its points through
 * DataAccess, installs an adapter that fills each row through a cached view holder, and puts back
 * the list's previous state. The binder is unbound on pause, and tapping a point either hands its
 * id to the host activity or opens the point detail screen.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.TrackPointDetailActivity;
import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.PropertyStore;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.util.DistanceUnit;
import com.torrolix.and.gliderun.util.EnergyUnit;
import com.torrolix.and.gliderun.util.HeartRateUnit;
import com.torrolix.and.gliderun.util.RateUnit;
import com.torrolix.and.gliderun.util.SpeedUnit;
import com.torrolix.and.gliderun.util.TextFormat;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.widget.SelectableArrayAdapter;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.view.util.ViewUtils;

import java.util.Date;
import java.util.List;

public class TrackPointsListFragment extends ListFragment implements OnClickListener {
    static final String TAG = "TrackPointsListFragment";
    /**
     * Replaced on every resume; onPause unbinds whichever instance is current, so it relies on
     * onResume having run first, which the fragment lifecycle guarantees.
     */
    public ServiceBinder<SessionService> sessionServiceBinder;
    /**
     * Set in onCreateView, which runs before onResume, so it is already known when the posted
     * loader uses it to fetch the segment.
     */
    Integer segmentId;

    /**
     * While true, onListItemClick ignores taps; it defaults to false, so taps are handled.
     */
    private boolean listBlocked;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list view exists only after onCreateView, so single-choice mode is set here rather
        // than earlier; it lets one row stay checked.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before the view is built so that the id is available to the loader created in
        // onResume.
        segmentId = ArgumentReader.getIntegerArgument("com.torrolix.and.gliderun.track_segment_id", this);

        View view = super.onCreateView(inflater, container, savedInstanceState);
        // This makes the framework call onCreateOptionsMenu, which only delegates to the
        // superclass.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (!listBlocked) {
            // The cast holds because the adapter is always built from the List<TrackPoint> loaded
            // for the segment.
            TrackPoint trackpoint = (TrackPoint) getListAdapter().getItem(position);

            // When the host activity implements PropertyStore, the point id is stored on it and no
            // new screen starts; otherwise the detail activity is launched with the id as an
            // integer extra.
            if (getActivity() instanceof PropertyStore) {
                ((PropertyStore) getActivity()).setValue("com.torrolix.and.gliderun.track_point_id", trackpoint.id);
            } else {
                Intent intent = new Intent();
                intent.setClass(getActivity(), TrackPointDetailActivity.class);

                ArgumentReader.putIntegerExtra(intent, "com.torrolix.and.gliderun.track_point_id", trackpoint.id);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the binder created in onResume, so each resume and pause cycle binds and
        // unbinds once.
        sessionServiceBinder.unbind(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh binder is made on each resume. The adapter is replaced only from onServiceConnected, so
        // the list stays as it was until the service is bound.
        sessionServiceBinder = new ServiceBinder<SessionService>(SessionService.class, getActivity()) {
            @Override
            public final void onServiceConnected(SessionService o) {
                // The work is posted to a main-looper handler, so the adapter and list view are
                // only touched on the UI thread, whatever thread delivers the callback.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        // The fragment may have been detached, or the service dropped, between the
                        // callback and this run; in either case nothing is loaded.
                        if (isAdded() && sessionServiceBinder.service != null) {
                            // This is final because the row binder below reads dateStart from it
                            // to compute elapsed times.
                            final TrackSegment trackSegment = DataAccess.getInstance().getTrackSegmentById(segmentId);

                            if (getView() != null) {
                                // The scroll and checked state are captured before the adapter is
                                // swapped and restored afterwards, so a reload does not jump the
                                // list back to the top.
                                Parcelable state = getListView().onSaveInstanceState();

                                List<TrackPoint> trackPoints = DataAccess.getInstance().getTrackPointsBySegment(trackSegment.id);
                                // The debug flag is read once per load instead of once per row.
                                final boolean debug = AppUtils.isDebuggable();
                                setListAdapter(new SelectableArrayAdapter(
                                        getActivity(), R.layout.list_item_track_point, trackPoints) {

                                    @Override
                                    public final void bindView(View view, Object item, int position) {
                                        TrackPoint src = (TrackPoint) item;
                                        // Row views are recycled, so the holder is kept in the
                                        // view tag and the lookups and icon setup in its
                                        // constructor run only once for each view.
                                        TrackPointViewHolder holder = (TrackPointViewHolder) view.getTag();

                                        if (holder == null) {
                                            holder = new TrackPointViewHolder(view);
                                            view.setTag(holder);
                                        }

                                        StringBuilder dataSb = new StringBuilder();
                                        Date date = src.getDate();
                                        if (date != null) {
                                            // Position is the zero-based list index; the
                                            // timestamp's millisecond part follows a plus sign,
                                            // e.g. a time 1,250 ms past a whole second gives
                                            // "+250".
                                            dataSb.append("#").append(position).append(" ").append(TimeFormat.formatWeekYear(src.getDate())).append("+").append(src.getDate().getTime() % 1000);
                                        }

                                        if (src.moving) {
                                            dataSb.append(" *");
                                        }

                                        // Every following line opens with <br/>, so the first line
                                        // stays at normal size and all extras appear in small
                                        // text.
                                        dataSb.append("<small>");

                                        if (debug) {
                                            dataSb.append("<br/>id=").append(src.id);
                                            // MIN_VALUE serves as the "no value" marker; the line
                                            // is added only when the field holds anything else.
                                            if (src.pedometerGroundContactTime != Integer.MIN_VALUE) {
                                                dataSb.append("<br/>gct=").append(src.pedometerGroundContactTime);
                                            }
                                            if (src.pedometerVerticalOscillation != Double.MIN_VALUE) {
                                                dataSb.append("<br/>verc_osc=").append(src.pedometerVerticalOscillation);
                                            }
                                            if (src.description != null && !src.description.isEmpty()) {
                                                dataSb.append("<br/>").append(src.description);
                                            }
                                            // In debug builds the sleep line is always added, even
                                            // when other fields are missing.
                                            dataSb.append("<br/>").append("slp:" + src.sleepDetectSuccess + "," + src.sleepDetectSnore + "," + src.sleepDetectMove);
                                            if (src.glucose != Double.MIN_VALUE) {
                                                dataSb.append("<br/>").append("glucose:" + src.glucose);
                                            }
                                        }

                                        if (src.comment != null && !src.comment.isEmpty()) {
                                            dataSb.append("<br/>").append(src.comment);
                                        }
                                        dataSb.append("</small>");

                                        // Html.fromHtml turns the assembled markup into styled
                                        // text for the view.
                                        holder.dataText.setText(Html.fromHtml(dataSb.toString()));
                                        if (src.getDate() != null && trackSegment.dateStart != null) {
                                            // Elapsed time is the point's time minus the segment
                                            // start; e.g. a point 95,000 ms after dateStart shows
                                            // 95 seconds, with the point's own timeDelta in
                                            // parentheses on the next line.
                                            long millis = src.getDate().getTime() - trackSegment.dateStart.getTime();
                                            holder.timeText.setText(Html.fromHtml(TimeFormat.formatHmsFromMillis(millis, false, true) + "<br/>(" + TimeFormat.formatMinutesSeconds(src.timeDelta, true) + ")"));
                                            holder.timeText.setVisibility(View.VISIBLE);
                                        } else {
                                            holder.timeText.setVisibility(View.GONE);
                                        }

                                        // Each field is hidden with GONE when it has no value and
                                        // set VISIBLE again when it does, because a recycled row
                                        // may still be hidden from an earlier item.
                                        if (src.locationDistanceDelta > 0) {
                                            holder.distanceText.setText(Html.fromHtml(DistanceUnit.formatDistance(src.locationDistanceDelta, true)));
                                            holder.distanceText.setVisibility(View.VISIBLE);
                                        } else {
                                            holder.distanceText.setVisibility(View.GONE);
                                        }

                                        if (src.altitudeDelta > 0) {
                                            // Only rows with a positive altitudeDelta reach here,
                                            // so rows with unchanged or falling altitude hide this
                                            // field; the text is the absolute altitude followed by
                                            // the delta.
                                            holder.altitudeText.setText(Html.fromHtml(DistanceUnit.formatDistance(src.getAltitude(), true) + " (" + (src.altitudeDelta > 0 ? "+" : "") + ViewUtils.formatNumberWithDigits(src.altitudeDelta, 2, 2) + ")"));
                                            holder.altitudeText.setVisibility(View.VISIBLE);
                                        } else {
                                            holder.altitudeText.setVisibility(View.GONE);
                                        }

                                        // Negative values mean "not set"; the field is hidden only
                                        // when both are unset. For example, intensity 3 with level
                                        // -1 shows "3", and with level 2 it shows "3 (2)".
                                        if (src.activityLevel < 0 && src.activityIntensity < 0) {
                                            holder.activityText.setVisibility(View.GONE);
                                        } else {
                                            holder.activityText.setText(src.activityIntensity + (src.activityLevel >= 0 ? " (" + src.activityLevel + ")" : ""));
                                            holder.activityText.setVisibility(View.VISIBLE);
                                        }

                                        if (src.isLocationSpeedSet()) {
                                            holder.speedText.setText(Html.fromHtml(SpeedUnit.formatSpeed(src.locationSpeed)));
                                            holder.speedText.setVisibility(View.VISIBLE);
                                        } else {
                                            holder.speedText.setVisibility(View.GONE);
                                        }

                                        if (src.isHeartRateSet()) {
                                            holder.heartRateText.setText(Html.fromHtml(HeartRateUnit.formatWithUnit(src.heartRate, true, true, null)));
                                            holder.heartRateText.setVisibility(View.VISIBLE);
                                        } else {
                                            holder.heartRateText.setVisibility(View.GONE);
                                        }

                                        if (src.caloriesDelta > 0) {
                                            // The delta is converted with EnergyUnit.toBase from
                                            // kcal and followed by the kcal unit symbol.
                                            holder.calorieText.setText(Html.fromHtml(ViewUtils.formatNumberWithDigits(EnergyUnit.toBase(src.caloriesDelta, EnergyUnit.kcal), 2, 0) + TextFormat.wrapUnit(EnergyUnit.kcal.symbol, true, true, true)));
                                            holder.calorieText.setVisibility(View.VISIBLE);
                                        } else {
                                            holder.calorieText.setVisibility(View.GONE);
                                        }

                                        // The field is shown if either cadence or a non-negative
                                        // step delta exists. A missing cadence prints "---", so no
                                        // cadence with 12 steps gives "--- (+12)". The cadence is
                                        // cast to int, which drops any fraction.
                                        if (!src.isPedometerCadenceSet() && src.pedometerStepDelta < 0) {
                                            holder.pedometerText.setVisibility(View.GONE);
                                        } else {
                                            holder.pedometerText.setText(Html.fromHtml((src.isPedometerCadenceSet() ? RateUnit.formatWithUnit((int) src.pedometerCadence, RateUnit.defaultUnit()) : "---") + (src.pedometerStepDelta >= 0 ? " (+" + src.pedometerStepDelta + ")" : "")));
                                            holder.pedometerText.setVisibility(View.VISIBLE);
                                        }


                                    }

                                });

                                // Restores the state saved before the adapter was replaced.
                                getListView().onRestoreInstanceState(state);
                            }
                        }
                    }
                });
            }
        };

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Looks up a row's child views once and gives each text view its metric icon via
     * ViewUtils.setDrawable; bindView then only sets text and visibility.
     */
    final class TrackPointViewHolder {
        ImageView typeIcon;
        TextView dataText;
        TextView timeText;
        TextView distanceText;
        TextView altitudeText;
        TextView activityText;
        TextView speedText;
        TextView heartRateText;
        TextView calorieText;
        TextView pedometerText;

        public TrackPointViewHolder(View view) {
            typeIcon = (ImageView) view.findViewById(R.id.list_item_track_point_type);
            dataText = (TextView) view.findViewById(R.id.list_item_track_point_data);
            timeText = (TextView) view.findViewById(R.id.list_item_track_point_time);
            ViewUtils.setDrawable(timeText, Metric.TIME_TOTAL, true, true);
            distanceText = (TextView) view.findViewById(R.id.list_item_track_point_distance);
            ViewUtils.setDrawable(distanceText, Metric.DISTANCE, true, true);
            altitudeText = (TextView) view.findViewById(R.id.list_item_track_point_altitude);
            ViewUtils.setDrawable(altitudeText, Metric.ALTITUDE, true, true);
            activityText = (TextView) view.findViewById(R.id.list_item_track_point_activity);
            ViewUtils.setDrawable(activityText, Metric.ACTIVITY_INTENSITY, true, true);
            speedText = (TextView) view.findViewById(R.id.list_item_track_point_speed);
            ViewUtils.setDrawable(speedText, Metric.SPEED, true, true);
            heartRateText = (TextView) view.findViewById(R.id.list_item_track_point_heart_rate);
            ViewUtils.setDrawable(heartRateText, Metric.HEART_RATE, true, true);
            calorieText = (TextView) view.findViewById(R.id.list_item_track_point_calorie);
            ViewUtils.setDrawable(calorieText, Metric.CALORIES, true, true);
            pedometerText = (TextView) view.findViewById(R.id.list_item_track_point_pedometer);
            ViewUtils.setDrawable(pedometerText, Metric.PEDOMETER_STEPS, true, true);
        }
    }
}
