/*
 * Shows a live weight reading from a sensor, a line chart of the stored measurements from
 * DataAccess and a BMI gauge with a marker. onCreateView builds the views and an empty chart.
 * onResume creates two binders. The sensor binder registers this fragment as toggle and state
 * listener and starts discovery. The session binder loads the stored measurements on a thread
 * pool, then refills the chart and gauge on the main thread. Sensor callbacks post their view
 * changes to the main looper and check isAdded first. onPause cancels the load and unbinds both
 * services.
 */
package com.torrolix.and.gliderun.view.fragment.dialog;

import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.entity.PersonalProfileMeasurement;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.domain.service.ToggleListener;
import com.torrolix.and.gliderun.domain.service.sensor.SensorRecorder;
import com.torrolix.and.gliderun.util.WeightFormat;
import com.torrolix.and.gliderun.view.ChartStyles;
import com.torrolix.and.gliderun.view.fragment.GliderunDialogFragment;
import com.torrolix.and.gliderun.view.widget.FloatingActionButton;
import com.torrolix.and.gliderun.view.widget.StackedBarView;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.view.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.achartengine.GraphicalView;
import org.achartengine.chart.LineChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class WeightMonitorDialogFragment extends GliderunDialogFragment implements View.OnClickListener, SensorRecorder, ToggleListener {
  public static final String logTag = WeightMonitorDialogFragment.class.getSimpleName();
  /**
   * The measurement load started by the session binder, kept so onPause can cancel it.
   */
  AsyncTask<Void, Void, Void> refreshTask;
  XYSeries weightSeries;
  XYMultipleSeriesRenderer seriesRenderer;

  StackedBarView bmiGauge;

  TextView instructionView;
  TextView valueView;
  private ViewGroup plotContainer;
  private FloatingActionButton actionButton;

  /**
   * Last running state passed to onToggle, so the views are only updated when that state changes.
   */
  private boolean sensorActive;
  /**
   * True while a measurement load runs, so a further bind does not start a second one. It is set
   * through compareAndSet in the session binder and cleared by the task.
   */
  AtomicBoolean loadingFlag = new AtomicBoolean(false);
  ServiceBinder<SessionService> sessionConnection;
  GraphicalView chartView;
  /**
   * Last measurement yielded by the load and used as the base for computing BMI from a weight. It
   * stays null until a load finds one.
   */
  PersonalProfileMeasurement latestMeasurement = null;
  private String dashesText;
  private String busyText;
  private ServiceBinder<SensorService> sensorConnection;
  int markerColor;

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View layout = getActivity().getLayoutInflater().inflate(R.layout.fragment_weight_monitor_dialog, null);

    actionButton = (FloatingActionButton) layout.findViewById(R.id.floating_action_button_weight);
    actionButton.setOnClickListener(this);
    instructionView = (TextView) layout.findViewById(R.id.weight_instruction);
    valueView = (TextView) layout.findViewById(R.id.weight_value);
    plotContainer = (ViewGroup) layout.findViewById(R.id.weight_plot);
    FrameLayout bmiGaugePlaceholder = (FrameLayout) layout.findViewById(R.id.stats_bmi_plot);

    bmiGauge = new StackedBarView(layout.getContext());
    // The gauge spans 25 BMI units with 15 at its left end, and the four segments below add up to
    // exactly 25. A marker of length BMI - 15 lands in the matching band, so BMI 22 gives 7,
    // inside the second segment from 3.5 to 10.
    bmiGauge.total = 25.0;
    bmiGaugePlaceholder.addView(bmiGauge);
    // BMI bands starting at 15: up to 18.5, 25, 30 and 40
    bmiGauge.addSegment(3.5, getContext().getResources().getColor(R.color.holo_blue_light));
    bmiGauge.addSegment(6.5, getContext().getResources().getColor(R.color.lime_accent_700));
    bmiGauge.addSegment(5, getContext().getResources().getColor(R.color.yellow_700));
    bmiGauge.addSegment(10, getContext().getResources().getColor(R.color.red_accent_700));

    if (chartView != null) plotContainer.removeView(chartView);

    int seriesCount = 1;
    XYMultipleSeriesRenderer renderer = ChartStyles.createChart(seriesCount, getActivity());
    ChartStyles.applyScrolling(renderer, false, getContext());

    XYMultipleSeriesDataset dataSet = new XYMultipleSeriesDataset();
    LineChart multiDataSet = new LineChart(dataSet, renderer);
    chartView = new GraphicalView(getActivity(), multiDataSet);

    seriesRenderer = renderer;

    plotContainer.addView(chartView);
    // Series 0 holds the weight points; the load task clears and refills it.
    weightSeries = ChartStyles.createPointSeries(0, Metric.WEIGHT, false, Paint.Align.RIGHT, 0, WeightFormat.getAxisFormat(WeightFormat.getNumberFormat(), false), dataSet, renderer, getActivity(), false);

    return layout;
  }

  @Override
  public void onResume() {
    super.onResume();

    // These are read before the binders are made, because updateInstructionText uses the two
    // strings as soon as a sensor callback arrives.
    markerColor = getResources().getColor(R.color.black);
    dashesText = getContext().getString(R.string.general_dashes);
    busyText = getContext().getString(R.string.general_busy);

    sensorConnection = new ServiceBinder<SensorService>(SensorService.class, getActivity()) {
      @Override
      public final void onServiceConnected(SensorService connectedService) {
        super.onServiceConnected(connectedService);

        connectedService.addToggleListener(WeightMonitorDialogFragment.this);
        connectedService.addStateListener(WeightMonitorDialogFragment.this);
      }

      @Override
      public final void onServiceUnbound(SensorService service) {
        service.removeToggleListener(WeightMonitorDialogFragment.this);
        service.removeStateListener(WeightMonitorDialogFragment.this);
      }

      @Override
      public final void onServiceBound(SensorService service) {
        // Posting to the main looper keeps view changes on the UI thread, whichever thread reports
        // the binding. Discovery starts right away, without waiting for the posted reset.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          public void run() {
            try {
              if (!isAdded()) {
                return;
              }
              updateInstructionText(null, false, false);
              // Replaces the text just set, showing the sensor label with dashes and no OK mark
              // until a reading arrives.
              instructionView.setText(getContext().getString(R.string.weight_sensor, getContext().getString(R.string.general_dashes)));
              valueView.setText(R.string.general_searching);
            } catch (IllegalStateException e) {
              // Ignored when the fragment is detached
            }
          }
        });

        service.startDiscovery();
      }
    };

    sessionConnection = new ServiceBinder<SessionService>(SessionService.class, getActivity()) {
      @Override
      public final void onServiceConnected(SessionService connectedService) {
        super.onServiceConnected(connectedService);
      }

      @Override
      public final void onServiceBound(SessionService service) {
        final WeightMonitorDialogFragment fragment = WeightMonitorDialogFragment.this;
        if (!fragment.isAdded()) return;

        final SessionService sessionService = fragment.sessionConnection.service;
        if (sessionService == null) return;

        // Only one load runs at a time; if the flag is already set, this bind starts nothing.
        if (!fragment.loadingFlag.compareAndSet(false, true)) {
          return;
        }

        fragment.refreshTask = new AsyncTask<Void, Void, Void>() {
          // Filled on the pool thread and read in onPostExecute, which AsyncTask runs on the main
          // thread after doInBackground returns.
          private final List<double[]> points = new ArrayList<double[]>();

          @Override
          protected Void doInBackground(Void... params) {
            try {
              if (!fragment.isAdded()) {
                return null;
              }
              PersonalProfileMeasurement lastMeausurement = null;
              // latestMeasurement becomes the last measurement the iteration yields, even one
              // whose weight is skipped below.
              for (PersonalProfileMeasurement measurement : DataAccess.getInstance().getLastFiftyMeasurements()) {
                lastMeausurement = measurement;

                double pointValue = measurement.weight;
                // The negated comparison skips zero, negative and NaN weights. The x value is the
                // date in epoch milliseconds.
                if (!(pointValue > 0)) continue;
                double pointTime = measurement.date.getTime();
                points.add(new double[] {pointTime, pointValue});
              }
              if (lastMeausurement != null) fragment.latestMeasurement = lastMeausurement;
            } catch (IllegalStateException e) {
              // Ignored when the fragment is detached
            }
            return null;
          }

          @Override
          protected void onPostExecute(Void v) {
            try {
              if (!fragment.isAdded()) {
                return;
              }

              // Starts from an empty series. The values set here are the starting points that the
              // loop widens through Math.max and Math.min against the y maximum and the
              // x minimum and maximum of scale 0.
              if (fragment.weightSeries != null) fragment.weightSeries.clear();
              fragment.seriesRenderer.clearXTextLabels();
              fragment.seriesRenderer.setYAxisMax(10, 0);
              fragment.seriesRenderer.setXAxisMin(System.currentTimeMillis(), 0);
              fragment.seriesRenderer.setXAxisMax(System.currentTimeMillis(), 0);
              // With points from three days ago and yesterday weighing 70 and 72, the y top
              // becomes 72 and x runs from three days ago to now, since the x maximum started at
              // the current time. Weights all below 10 leave the y top at 10.
              for (double[] point : points) {
                double pointTime = point[0];
                double pointValue = point[1];
                fragment.weightSeries.add(pointTime, pointValue);

                fragment.seriesRenderer.setYAxisMax(Math.max(fragment.seriesRenderer.getYAxisMax(0), pointValue), 0);
                fragment.seriesRenderer.setXAxisMin(Math.min(fragment.seriesRenderer.getXAxisMin(0), pointTime), 0);
                fragment.seriesRenderer.setXAxisMax(Math.max(fragment.seriesRenderer.getXAxisMax(0), pointTime), 0);
              }

              // The marker is the secondary segment, so the old one is removed before the one for
              // the latest stored BMI is added.
              fragment.bmiGauge.clearSecondarySegments();
              if (fragment.latestMeasurement != null)
                fragment.bmiGauge.addSecondarySegment(fragment.latestMeasurement.getBmi() - 15, fragment.markerColor);
              fragment.chartView.repaint();
              fragment.bmiGauge.invalidate();
            } catch (IllegalStateException e) {
              // Ignored when the fragment is detached
            }

            // Clearing the flag lets a later bind start a new load.
            fragment.loadingFlag.set(false);
          }

          @Override
          protected void onCancelled() {
            // A task cancelled in onPause gets this call instead of onPostExecute, so the flag is
            // cleared here as well.
            fragment.loadingFlag.set(false);
          }
        }.executeOnExecutor(AppUtils.threadPool);
      }
    };
  }

  @Override
  public void onPause() {
    super.onPause();
    // cancel(true) may interrupt the load; the task's onCancelled then clears loadingFlag.
    if (refreshTask != null) refreshTask.cancel(true);
    sensorConnection.unbind(getActivity());
    sessionConnection.unbind(getActivity());
  }

  @Override
  public void onClick(View v) {
    // The action button restarts discovery. Before the sensor service connects, a press does
    // nothing.
    SensorService asyncService = sensorConnection.service;
    if (asyncService != null) asyncService.startDiscovery();
  }

  @Override
  public final void onDistance(final double weight, final boolean valid, final boolean busy, final String status) {
    // Applies each reading on the main thread: status becomes the sensor label, and the weight is
    // formatted as HTML.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        try {
          if (!isAdded()) {
            return;
          }
          updateInstructionText(status, valid, busy);
          valueView.setText(Html.fromHtml(WeightFormat.format(weight, true, true, 0.0)));
          // The marker moves only when the weight is positive and a stored measurement exists to
          // compute BMI from. A live BMI of 27 gives a marker length of 12, inside the third band
          // from 10 to 15.
          if (latestMeasurement != null && weight > 0) {
            bmiGauge.clearSecondarySegments();
            bmiGauge.addSecondarySegment(latestMeasurement.getBmi(weight) - 15, markerColor);

            chartView.repaint();
          }
        } catch (IllegalStateException e) {
          // Ignored when the fragment is detached
        }
      }
    });
  }

  public final void updateInstructionText(String address, boolean valid, boolean busy) {
    // A null address falls back to the busy text when busy, and to dashes otherwise. A valid
    // reading appends a small OK mark, and the whole string is parsed as HTML. Callers must be on
    // the main thread.
    if (address == null) {
      address = busy ? busyText : dashesText;
    }
    instructionView.setText(Html.fromHtml(getContext().getString(R.string.weight_sensor, address) + " <small>" + (valid ? "OK" : "") + "</small>"));
  }

  @Override
  public final void onToggle(final boolean running, final boolean busy) {
    // Only transitions are acted on. A running report hides the action button and resets the
    // label, a stopped report shows the button again, and repeats of the same state post nothing.
    if (running) {
      if (!sensorActive) {
        sensorActive = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          public void run() {
            try {
              if (!isAdded()) {
                return;
              }
              updateInstructionText(null, false, busy);
              ViewUtils.setFabVisible(actionButton, false);
            } catch (IllegalStateException e) {
              // Ignored when the fragment is detached
            }
          }
        });
      }
    } else {
      if (sensorActive) {
        sensorActive = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          public void run() {
            try {
              if (!isAdded()) {
                return;
              }
              ViewUtils.setFabVisible(actionButton, true);
            } catch (IllegalStateException e) {
              // Ignored when the fragment is detached
            }
          }
        });
      }
    }
  }
}
