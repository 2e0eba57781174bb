/*
 * Shows a list of stats periods, keyed by Date, and opens a period's detail when its row or its
 * chart is tapped. Subclasses supply the adapter, the detail screen and the number of days in each
 * period. Each onResume binds SessionService, and the adapter is built by reloadAdapter at most
 * once per resume. That happens when the service connects while the fragment is visible, or when
 * onDataRefreshed arrives after the connection. onPause unbinds and clears sessionLoaded so the
 * next resume loads again. StatsHolder is the row view holder: it styles a horizontal bar chart
 * with sleep and activity limit lines and binds a PeriodSummary into texts and the chart.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.HealthMeasurementListActivity;
import com.torrolix.and.gliderun.NutritionListActivity;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.entity.PersonalProfile;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.domain.service.stats.PeriodSummary;
import com.torrolix.and.gliderun.util.EnergyUnit;
import com.torrolix.and.gliderun.util.TextFormat;
import com.torrolix.and.gliderun.view.util.ChartHelper;
import com.torrolix.and.gliderun.view.widget.SelectableArrayAdapter;
import com.torrolix.and.gliderun.view.fragment.util.SwipeRefreshListFragment;
import com.torrolix.and.util.ApplicationHolder;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.view.util.ViewUtils;

import java.util.Date;
import java.util.concurrent.Executor;

/**
 * List of stats periods to allow quick access to their summary
 */
public abstract class ActivityStatsListFragment extends SwipeRefreshListFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, ListFragmentCallbacks {
    static final String TAG = ActivityStatsListFragment.class.getSimpleName();
    /**
     * Replaced by a new binder on every onResume and unbound in onPause; onServiceConnected and
     * onDataRefreshed read the connected service through it.
     */
    public ServiceBinder<SessionService> sessionBinding;
    /**
     * Set by onDataRefreshed and cleared by onDataCleared; with reloadOnVisible on, a service
     * connection loads only while this is true.
     */
    public boolean visible;
    /**
     * When true, the first load waits until the fragment is visible; when false, every service
     * connection rebuilds the adapter.
     */
    public boolean reloadOnVisible = true;
    /**
     * Marks that the adapter was built since the last resume, so a later connection or
     * onDataRefreshed does not rebuild it; reset in onPause.
     */
    boolean sessionLoaded;
    /**
     * Read again from the stats id argument each time the view is created.
     */
    Long statsId;
    /**
     * Cached profile filled on the first getUser call.
     */
    private PersonalProfile user;
    /**
     * While true, list taps do not open a detail.
     */
    private boolean selectionLocked;

    public ActivityStatsListFragment() {
        super();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onRefresh() {
        // A pull gesture only clears the indicator; it does not rebuild the adapter.
        setRefreshing(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Single choice mode lets the list keep one row checked.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Long statsIdArgument = ArgumentReader.getLongArgument("com.torrolix.and.gliderun.stats_id", this);

        statsId = statsIdArgument;
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // Needed so this fragment receives the menu callbacks handled in onOptionsItemSelected.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case R.id.action_nutrition_hydrations:
                startActivity(new Intent(getContext(), NutritionListActivity.class));
                return true;
            case R.id.action_health_measurements:
                startActivity(new Intent(getContext(), HealthMeasurementListActivity.class));
                return true;
        }
        // Any other item is left to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by reloadAdapter on every reload; the adapter's items must be Dates, because click
     * handlers cast them to Date.
     */
    public abstract SelectableArrayAdapter<Date> createAdapter();

    /**
     * Reached from both a list tap and a tap on a row's chart.
     */
    public abstract void openDetail(Date activity);

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        if (!selectionLocked) {
            openDetail((Date) getListAdapter().getItem(position));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is removed so refresh gestures are not handled while paused, and
        // sessionLoaded is reset so the next resume loads again.
        setOnRefreshListener(null);
        sessionBinding.unbind(getActivity());
        sessionLoaded = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        setOnRefreshListener(this);
        // Shows the indicator while waiting for the service; reloadAdapter turns it off after
        // swapping the adapter.
        setRefreshingLater(true);

        sessionBinding = new ServiceBinder<SessionService>(SessionService.class, getActivity()) {
            @Override
            public final void onServiceConnected(SessionService service) {
                // A callback that arrives after the fragment is detached is ignored.
                if (!isAdded()) return;
                // Reads as !reloadOnVisible || (!sessionLoaded && visible). With reloadOnVisible
                // off, every reconnect reloads. Otherwise only the first connection while visible
                // after each resume reloads.
                if (!reloadOnVisible || !sessionLoaded && visible) {
                    SessionService sessionService = sessionBinding.service;
                    if (sessionService != null) {
                        sessionLoaded = true;
                        reloadAdapter();
                    }
                }
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    final public void onDataCleared() {
        // Only marks the fragment hidden, so later service connections do not load until
        // onDataRefreshed.
        visible = false;
    }

    @Override
    final public void onDataRefreshed() {
        // visible is set even when detached. A load happens here only if the service connected
        // earlier while the fragment was hidden and nothing has loaded since the resume.
        visible = true;
        if (!isAdded()) return;
        if (reloadOnVisible && !sessionLoaded) {
            SessionService sessionService = sessionBinding.service;
            if (sessionService != null) {
                sessionLoaded = true;
                reloadAdapter();
            }
        }
    }

    /**
     * Does nothing without a view. It saves the ListView's scroll state, installs a fresh adapter,
     * then restores that state so the list keeps its position across reloads.
     */
    final void reloadAdapter() {
        if (getView() != null) {
            setRefreshing(true);
            Parcelable state = getListView().onSaveInstanceState();

            setListAdapter(createAdapter());
            getListView().onRestoreInstanceState(state);
            setRefreshing(false);
        }
    }

    /**
     * Days covered by one period; StatsHolder scales the sleep limit line and the axis range by
     * it.
     */
    abstract public int getDayRange();

    Executor getExecutor() {
        // Shared ordered executor from AppUtils.
        return AppUtils.orderedExecutor;
    }

    public final PersonalProfile getUser() {
        // Looked up or created through DataAccess on first use, then reused for the fragment's
        // life.
        if (user == null) {
            user = DataAccess.getInstance().getOrCreatePersonalProfile();
        }
        return user;
    }

    /**
     * Row view holder; as an inner class it uses the fragment's getDayRange, getListAdapter and
     * openDetail.
     */
    public final class StatsHolder {

        /**
         * Set by bindSelection and read when the chart is tapped, so the tap opens the row's
         * current period.
         */
        protected int selectedPosition;
        TextView dataText;
        TextView caloriesText;
        TextView stepsText;
        HorizontalBarChart chart;

        public StatsHolder(View session) {
            chart = (HorizontalBarChart) session.findViewById(R.id.stats_session_chart);
            HorizontalBarChart chart = this.chart;
            // For a 7-day range the 8-hour line sits at -7 × 28,800,000 = -201,600,000 ms.
            int rangeDays = getDayRange();
            {
                ChartHelper.styleChart(chart);

                chart.setDrawBorders(false);

                chart.setPinchZoom(false);

                chart.setScaleEnabled(false);
                chart.setDrawGridBackground(false);

                chart.getDescription().setEnabled(false);

                chart.setDrawBarShadow(false);
                chart.setDrawValueAboveBar(true);
                chart.setHighlightFullBarEnabled(false);

                chart.getLegend().setEnabled(false);

                // 8 hours of sleep per day in the range, in milliseconds
                LimitLine maxSleep = new LimitLine(-rangeDays * 8L * 60 * 60 * 1000);
                maxSleep.setLineColor(ApplicationHolder.application.getResources().getColor(R.color.orange_600));
                maxSleep.setLabel("8 h");
                maxSleep.setTextColor(ApplicationHolder.application.getResources().getColor(R.color.orange_600));

                maxSleep.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);

                // Added to the right axis, whose symmetric range is set below.
                chart.getAxisRight().addLimitLine(maxSleep);


                // Two white lines share zero: SLP is labelled at the bottom left for the negative,
                // sleep side, and ACT at the bottom right for the activity side.
                LimitLine halfZeroSleep = new LimitLine(0f);
                halfZeroSleep.setLineColor(Color.WHITE);
                halfZeroSleep.setTextColor(Color.WHITE);
                halfZeroSleep.setLabel("SLP");
                halfZeroSleep.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);

                chart.getAxisRight().addLimitLine(halfZeroSleep);

                LimitLine halfZeroActivity = new LimitLine(0f);
                halfZeroActivity.setLineColor(Color.WHITE);
                halfZeroActivity.setTextColor(Color.WHITE);
                halfZeroActivity.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);

                halfZeroActivity.setLabel("ACT");
                chart.getAxisRight().addLimitLine(halfZeroActivity);


                XAxis xAxis = chart.getXAxis();
                xAxis.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
                xAxis.setDrawGridLines(false);

                xAxis.setDrawAxisLine(false);
                xAxis.setDrawLabels(false);

                xAxis.setCenterAxisLabels(true);

                YAxis leftAxis = chart.getAxisLeft();
                leftAxis.setEnabled(false);

                YAxis rightAxis = chart.getAxisRight();
                rightAxis.setEnabled(false);

                // The range is 20% wider than the 8-hour line on both sides so the line and its
                // label fit; for 7 days that is ±241,920,000 ms.
                rightAxis.setAxisMinimum(-rangeDays * 1.2f * (8 * 60 * 60 * 1000));
                rightAxis.setAxisMaximum(rangeDays * 1.2f * (8 * 60 * 60 * 1000));
                rightAxis.setDrawGridLines(false);
                rightAxis.setDrawZeroLine(false);
            }

            chart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the adapter item at the last position passed to bindSelection.
                    Date date = (Date) getListAdapter().getItem(selectedPosition);
                    openDetail(date);
                }
            });

            dataText = (TextView) session.findViewById(R.id.stats_data);
            caloriesText = (TextView) session.findViewById(R.id.stats_calories);
            ViewUtils.setDrawable(caloriesText, Metric.CALORIES, true, false);
            // Dashes stand in until bindSession sets real values.
            caloriesText.setText(R.string.general_dashes);
            stepsText = (TextView) session.findViewById(R.id.stats_pedometer_steps);
            ViewUtils.setDrawable(stepsText, Metric.PEDOMETER_STEPS, true, false);
            stepsText.setText(R.string.general_dashes);
        }

        public final void bindSession(PeriodSummary periodSummary) {
            // Skipped when detached. Any formatting or chart failure is swallowed, leaving
            // whatever text was set before.
            if (!isAdded()) return;
            try {
                // Set texts
                caloriesText.setText(Html.fromHtml(EnergyUnit.format(periodSummary.totalCalories, true, true, null)));
                // The steps field shows totalStepSessionTime with an empty unit symbol.
                stepsText.setText(Html.fromHtml(TextFormat.formatWithUnitSymbol(periodSummary.totalStepSessionTime, "")));

                ChartHelper.setSessionChart(chart, periodSummary);
            } catch (Exception ex) {
                // binding failures are ignored
            }
        }

        public final void bindSelection(int position, String date) {
            try {
                // Clears values left from an earlier binding of this row. Calories and steps stay
                // blank until bindSession runs for the new period.
                dataText.setText("");
                caloriesText.setText("");
                stepsText.setText("");
                selectedPosition = position;
                dataText.setText(Html.fromHtml(date));

                // Existing chart values are emptied and the chart animated; a chart with no data
                // yet is left alone.
                if (chart.getData() != null) {
                    chart.getData().clearValues();
                    ChartHelper.animateChart(chart);

                }


            } catch (Exception ex) {
                // binding failures are ignored
            }
        }

    }
}
