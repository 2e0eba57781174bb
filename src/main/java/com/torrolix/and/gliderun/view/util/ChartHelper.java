/*
 * Configures MPAndroidChart views and builds their data objects from the app's statistics types,
 * using only static methods. The createXxx methods turn SessionStats, PeriodSummary,
 * SessionSummary values or hourly Nutrition rows read through DataAccess into PieData, BarData,
 * LineData or RadarData. Colors and labels come from each Metric's resource ids, resolved against
 * ApplicationHolder.application. The style and setup methods set axes, markers and limit lines on
 * a chart. The data setters install data, fix axis ranges and finish with animateChart, which
 * copies the current view size into the viewport before animating. The nested formatters turn raw
 * chart numbers into times, durations, energy, weight or volume text.
 */
package com.torrolix.and.gliderun.view.util;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.j256.ormlite.dao.CloseableIterator;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.entity.Nutrition;
import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.stats.ActivityEntry;
import com.torrolix.and.gliderun.domain.service.stats.DaySummary;
import com.torrolix.and.gliderun.domain.service.stats.HeartRateZones;
import com.torrolix.and.gliderun.domain.service.stats.PeriodSummary;
import com.torrolix.and.gliderun.domain.service.stats.SessionStats;
import com.torrolix.and.gliderun.domain.service.stats.SessionSummary;
import com.torrolix.and.gliderun.util.ActivityTimeText;
import com.torrolix.and.gliderun.util.EnergyUnit;
import com.torrolix.and.gliderun.util.MeasureUnit;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.util.WeightFormat;
import com.torrolix.and.gliderun.view.fragment.util.ChartMarkerView;
import com.torrolix.and.util.ApplicationHolder;

import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds no fields, so nothing is kept between calls beyond what each call writes into the chart it
 * is given.
 */
public final class ChartHelper {

    /**
     * Base settings that every style method in this class starts from: a placeholder text while
     * the chart has no data, and no description label.
     */
    public static void styleChart(Chart chart) {
        chart.setNoDataText("...");
        chart.getDescription().setEnabled(false);
    }

    /**
     * Sets up a donut: a hole of 58 percent of the radius and a translucent white ring around it.
     * Entry labels are hidden, so slice names show only in the legend. Touch rotation and tap
     * highlighting are on.
     */
    public static void stylePieChart(PieChart mChart) {
        styleChart(mChart);
        mChart.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        mChart.setUsePercentValues(false);
        mChart.setDragDecelerationFrictionCoef(0.95f);

        mChart.setDrawEntryLabels(false);
        mChart.setDrawHoleEnabled(true);
        mChart.setHoleRadius(58f);

        mChart.setTransparentCircleColor(Color.WHITE);
        mChart.setTransparentCircleAlpha(110);

        // Reading the hole radius back keeps the ring 4 points outside it (58 + 4 = 62), so
        // changing the hole radius above keeps the same gap.
        mChart.setTransparentCircleRadius(mChart.getHoleRadius() + 4);

        mChart.setRotationAngle(0);
        // enable rotation of the chart by touch
        mChart.setRotationEnabled(true);
        mChart.setHighlightPerTapEnabled(true);

    }

    /**
     * Adds one slice per metric whose total is above 0.1, with the metric's label as the slice
     * name and the Metric itself as entry data. A color is added only together with its slice, so
     * the two lists stay index-aligned. Slice order follows the map's iteration order, which
     * callers keep stable by passing a LinkedHashMap. A null total throws NullPointerException
     * when it is unboxed for the comparison.
     */
    public static PieData createPieData(HashMap<Metric, Double> totals, IValueFormatter formatter) {
        ArrayList<PieEntry> entries = new ArrayList<PieEntry>();
        ArrayList<Integer> colors = new ArrayList<Integer>();

        for (Map.Entry<Metric, Double> entry : totals.entrySet()) {
            // Example: {light=3600000, deep=0, interruption=0.05} yields a single slice for light;
            // the other two are dropped with their colors.
            if (entry.getValue() > 0.1) {
                entries.add(new PieEntry(entry.getValue().floatValue(), ApplicationHolder.application.getString(entry.getKey().labelResourceId), entry.getKey()));
                colors.add(ApplicationHolder.application.getResources().getColor(entry.getKey().colorResourceId));
            }
        }
        return setupPieData(createPieDataSet(entries, colors), formatter);
    }

    /**
     * A null formatter keeps the library's default value text; otherwise the formatter is set on
     * every dataset in the data. Value text is size 11 and black.
     */
    public static PieData setupPieData(PieDataSet dataSet, IValueFormatter formatter) {
        PieData data = new PieData(dataSet);
        if (formatter != null) {
            data.setValueFormatter(formatter);
        }
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.BLACK);
        return data;
    }

    /**
     * PieDataSet assigns colors to slices by index, so colors must follow the same order as
     * entries. The dataset title is empty.
     */
    public static PieDataSet createPieDataSet(ArrayList<PieEntry> entries, ArrayList<Integer> colors) {
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setColors(colors);
        stylePieDataSet(dataSet);
        return dataSet;
    }

    /**
     * Places each value outside its slice, on a two-part leader line that starts at 80 percent of
     * the slice radius.
     */
    private static void stylePieDataSet(PieDataSet dataSet) {
        dataSet.setSliceSpace(3f);
        dataSet.setValueLinePart1OffsetPercentage(80.f);
        dataSet.setValueLinePart1Length(0.2f);
        dataSet.setValueLinePart2Length(0.4f);
        dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
    }

    /**
     * Setting the text alone does not show it; the flag on the next line turns center text drawing
     * on.
     */
    public static void showCenterText(Spanned txt, PieChart chart) {
        chart.setCenterText(txt);
        chart.setDrawCenterText(true);
    }

    /**
     * With exactly one metric, the set gets that metric's single color and label. With several
     * metrics it is treated as stacked: each metric supplies the color and stack label for the
     * stack value at the same position, so callers must order stack values like the metrics. The
     * arrays are filled only in the stacked branch.
     */
    private static BarDataSet createBarDataSet(ArrayList<BarEntry> entries, Metric... metrics) {
        BarDataSet xLargeDataSet = new BarDataSet(entries, "");
        int[] colors = new int[metrics.length];
        String[] labels = new String[metrics.length];
        if (metrics.length == 1) {
            xLargeDataSet.setColor(ApplicationHolder.application.getResources().getColor(metrics[0].colorResourceId));
            xLargeDataSet.setLabel(ApplicationHolder.application.getResources().getString(metrics[0].labelResourceId));
        } else {
            for (int i = 0; i < metrics.length; i++) {
                colors[i] = ApplicationHolder.application.getResources().getColor(metrics[i].colorResourceId);
                labels[i] = ApplicationHolder.application.getResources().getString(metrics[i].labelResourceId);
            }
            xLargeDataSet.setColors(colors);
            xLargeDataSet.setStackLabels(labels);
        }
        xLargeDataSet.setDrawValues(true);
        return xLargeDataSet;
    }

    /**
     * Resolves a color resource against the application's resources.
     */
    private static int getColor(int colorResourceId) {
        return ApplicationHolder.application.getResources().getColor(colorResourceId);
    }

    /**
     * STEPPED mode holds each value flat until the next sample, instead of drawing sloped lines
     * between samples.
     */
    public static LineDataSet createLineDataSet(ArrayList<Entry> yVals, Metric metric, int drawableId) {
        return createStyledLineDataSet(yVals, metric, drawableId, LineDataSet.Mode.STEPPED);
    }

    /**
     * The dataset is named after the metric's label and drawn without circles or values. A
     * drawableId above zero turns the fill on. The drawable fill is used only on API 18 and later;
     * older devices get a solid black fill. A zero or negative id leaves the area unfilled.
     */
    private static LineDataSet createStyledLineDataSet(ArrayList<Entry> yVals, Metric metric, int drawableId, LineDataSet.Mode curveMode) {
        LineDataSet ds = new LineDataSet(yVals, ApplicationHolder.application.getResources().getString(metric.labelResourceId));
        ds.setColor(getColor(metric.colorResourceId));
        ds.setDrawCircles(false);
        ds.setDrawValues(false);
        ds.setMode(curveMode);
        if (drawableId > 0) {
            ds.setDrawFilled(true);
            if (Utils.getSDKInt() >= 18) {
                ds.setFillDrawable(ContextCompat.getDrawable(ApplicationHolder.application, drawableId));
            } else {
                ds.setFillColor(Color.BLACK);
            }
        }

        return ds;
    }

    /**
     * The left axis starts at zero and has no line, grid or labels, and the right axis is hidden,
     * so only the bottom x-axis shows text. Unlike setupBarChart, the formatter is applied even
     * when it is null.
     */
    public static void styleLineChart(LineChart mChart, IAxisValueFormatter formatter) {
        styleChart(mChart);
        mChart.getDescription().setEnabled(false);

        mChart.setPinchZoom(false);
        mChart.setDrawGridBackground(false);

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setEnabled(true);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setDrawLabels(false);
        mChart.getAxisRight().setEnabled(false);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setValueFormatter(formatter);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
    }

    /**
     * The line and its label share one color. Width is 1 and text size 10, so all limit lines in
     * this class look the same apart from color and label position.
     */
    private static LimitLine createLimitLine(float l, int color, String name, LimitLine.LimitLabelPosition position) {
        LimitLine line = new LimitLine(l, name);
        line.setLineWidth(1f);
        line.setLineColor(color);
        line.setLabelPosition(position);
        line.setTextSize(10f);
        line.setTextColor(color);
        return line;
    }

    /**
     * Same axis treatment as styleLineChart, without touching the x-axis.
     */
    private static void styleBarChart(BarChart mChart) {
        styleChart(mChart);
        mChart.setPinchZoom(false);
        mChart.setDrawGridBackground(false);

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setEnabled(true);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setDrawLabels(false);
        mChart.getAxisRight().setEnabled(false);
    }

    /**
     * Scaling is enabled, but the viewport caps zoom at 2.5 times in each direction. A null
     * formatter leaves the x-axis with its default labels.
     */
    public static void setupBarChart(BarChart mChart, IAxisValueFormatter formatter) {
        styleBarChart(mChart);

        XAxis xAxis = mChart.getXAxis();
        if (formatter != null) {
            xAxis.setValueFormatter(formatter);
        }
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        mChart.setScaleEnabled(true);
        mChart.getViewPortHandler().setMaximumScaleX(2.5f);
        mChart.getViewPortHandler().setMaximumScaleY(2.5f);
    }

    /**
     * Every data setter in this class ends here. The viewport size is refreshed before the 1000 ms
     * Y animation, so the content area matches the view's current size.
     */
    public static void animateChart(Chart chart) {
        setChartDimens(chart);
        chart.animateY(1000);
    }

    private static void setChartDimens(Chart chart) {
        // Use the parent's width when the chart is attached to one
        ViewGroup parent = (ViewGroup) chart.getParent();
        // The cast expects the parent to be a ViewGroup. An unattached chart uses its own width.
        // Before layout, both widths read as 0.
        int width = parent != null ? parent.getWidth() : chart.getWidth();

        int height = chart.getHeight();

        // The height always comes from the chart itself, even when the width comes from the
        // parent.
        chart.getViewPortHandler().setChartDimens(width, height);


    }

    /**
     * The Y axis maximum is the larger of minMaxAxis and the highest dataset peak, so minMaxAxis
     * works as a floor. Example: with floor 60, peaks 45 and 90 give 90, while a peak of 20 gives
     * 60. This replaces the 80 that styleRadarChart sets.
     */
    public static void setRadarData(RadarChart radarChart, RadarData data, float minMaxAxis) {
        float maxValueSet = minMaxAxis;
        for (IRadarDataSet rds : data.getDataSets()) {
            if (rds.getYMax() > maxValueSet) {
                maxValueSet = rds.getYMax();
            }
        }

        radarChart.getYAxis().setAxisMaximum(maxValueSet);

        radarChart.setData(data);

        animateChart(radarChart);
    }

    /**
     * Installs the data and animates; center text is left to showCaloriesPie or showSleepPie.
     */
    public static void setPieData(PieChart chart, PieData data) {
        chart.setData(data);

        ChartHelper.animateChart(chart);
    }

    /**
     * The three phases are added only when sleepStart is positive. Otherwise the map stays empty
     * and the PieData has no slices. Insertion order, and so slice order, is light, deep,
     * interruption. Values are formatted as hours and minutes.
     */
    public static PieData createSleepPieData(SessionStats stats) {
        HashMap<Metric, Double> totals = new LinkedHashMap<>();
        if (stats.sleepStart > 0) {
            totals.put(Metric.SLEEP_LIGHT_TIME, (double) stats.lightSleepTime);
            totals.put(Metric.SLEEP_DEEP_TIME, (double) stats.deepSleepTime);
            totals.put(Metric.SLEEP_INTERRUPTION_TIME, (double) stats.sleepMovementTime);
        }
        IValueFormatter formatter = new HoursMinutesFormatter();
        return createPieData(totals, formatter);
    }

    /**
     * Active calories are total minus basal. Both values are cast to long before becoming doubles,
     * so fractions are truncated: 2150.7 - 1600.2 = 550.5 gives 550. A negative active value is
     * removed later by the 0.1 filter in createPieData.
     */
    public static PieData createCaloriesPieData(SessionStats stats) {
        HashMap<Metric, Double> totals = new LinkedHashMap<>();
        totals.put(Metric.CALORIES_ACTIVE, (double) (long) (stats.calories - stats.caloriesBasal));
        totals.put(Metric.CALORIES_BASAL, (double) (long) (stats.caloriesBasal));

        IValueFormatter formatter = new CaloriesFormatter();
        return createPieData(totals, formatter);
    }

    /**
     * The x-axis spans the day from dayStart to dayEnd, with timestamps used directly as x values.
     * The left axis is fixed at 0 to 301 instead of following the data.
     */
    public static void setTimeRange(LineChart chart, SessionStats stats, LineData data) {
        chart.getXAxis().setAxisMinimum(stats.dayStart);
        chart.getXAxis().setAxisMaximum(stats.dayEnd);
        chart.getAxisLeft().setAxisMinimum(0);
        // With a fixed ceiling, a level of 200, such as the limit lines from setupActivityChart,
        // sits at the same height every day whatever the day's peak.
        chart.getAxisLeft().setAxisMaximum(301);

        chart.setData(data);

        ChartHelper.animateChart(chart);
    }

    /**
     * Old values are cleared, the left axis is fixed at 0 to 101, and the x window comes from the
     * caller. All x-axis limit lines are then rebuilt. White lines mark sleep start, labelled
     * bottom-right, and sleep end, labelled bottom-left, each only when positive. One line in the
     * interruption color marks each timestamp in sleepInterruptions, which must not be null.
     */
    public static void setSleepLineData(LineChart chart, SessionStats stats, LineData data, double xMin, double xMax, List<Double> sleepInterruptions) {
        if (chart.getData() != null) {
            chart.getData().clearValues();
        }
        chart.getAxisLeft().setAxisMinimum(0);
        chart.getAxisLeft().setAxisMaximum(101);
        chart.getXAxis().setAxisMinimum((float) xMin);
        chart.getXAxis().setAxisMaximum((float) xMax);
        chart.setData(data);

        // Removing the old limit lines first stops repeated calls from stacking duplicate lines.
        chart.getXAxis().removeAllLimitLines();

        if (stats.sleepStart > 0) {
            chart.getXAxis().addLimitLine(createLimitLine((float) stats.sleepStart, Color.WHITE, TimeFormat.formatTime(new Date(stats.sleepStart)), LimitLine.LimitLabelPosition.RIGHT_BOTTOM));
        }
        if (stats.sleepEnd > 0) {
            chart.getXAxis().addLimitLine(createLimitLine((float) stats.sleepEnd, Color.WHITE, TimeFormat.formatTime(new Date(stats.sleepEnd)), LimitLine.LimitLabelPosition.LEFT_BOTTOM));
        }
        for (Double sleepInterruption : sleepInterruptions) {
            chart.getXAxis().addLimitLine(createLimitLine(sleepInterruption.floatValue(), Metric.SLEEP_INTERRUPTION_TIME.resolveColor(), TimeFormat.formatTime(new Date(sleepInterruption.longValue())), LimitLine.LimitLabelPosition.LEFT_TOP));
        }

        ChartHelper.animateChart(chart);
    }

    /**
     * Adds one entry per levels map entry, with the timestamp as x and the level as y, in the
     * map's iteration order. It uses the stepped activity dataset filled with the fade drawable.
     * Values and highlighting are set on the LineData as a whole.
     */
    public static LineData createActivityLineData(SessionStats stats) {
        ArrayList<Entry> yVals = new ArrayList<Entry>();

        for (Map.Entry<Long, Integer> entry : stats.levels.entrySet()) {
            Integer level = entry.getValue();
            // Levels that HeartRateZones counts as the light zone are plotted as 0. The marker
            // from setupActivityChart shows nothing for them, because it skips y <= 0.
            yVals.add(new Entry((float) entry.getKey(), HeartRateZones.isLightZone(level) ? 0.0f : level));
        }

        LineDataSet ds = createLineDataSet(yVals, Metric.ACTIVITY_STATE_ACTIVE, R.drawable.fade_activity_level);
        LineData ld = new LineData(ds);
        ld.setDrawValues(false);
        ld.setHighlightEnabled(true);
        return ld;
    }

    /**
     * The x-axis shows clock times through TimeFormatter. Tapping a point with a positive level
     * shows its time above its intensity text. Two limit lines share the height 200 and one color:
     * the active label sits above the line and the sedentary label below it, so together they read
     * as one threshold with a label on each side.
     */
    public static void setupActivityChart(LineChart chart) {
        styleLineChart(chart, new TimeFormatter());

        // Anonymous marker that builds its text per highlighted entry from the entry's x (a
        // timestamp) and y (the level).
        ChartMarkerView mv = new ChartMarkerView(chart.getContext()) {
            @Override
            public Spanned formatEntry(Entry e) {
                Spanned marker;
                float x = e.getX();
                float y = e.getY();


                // Levels of zero or below show an empty marker.
                if (y <= 0) {
                    marker = Html.fromHtml("");
                } else {
                    marker = Html.fromHtml("<small>" + TimeFormat.formatTime(new Date((long) x)) + "</small><br/><center>" + ActivityTimeText.formatIntensity(y) + "</center>");
                }

                return marker;
            }
        };
        mv.setChartView(chart); // For bounds control
        chart.setMarker(mv); // Set the marker to the chart

        chart.getAxisLeft().addLimitLine(createLimitLine(200, ApplicationHolder.application.getResources().getColor(R.color.green_800), ApplicationHolder.application.getResources().getString(Metric.ACTIVE_TIME.labelResourceId), LimitLine.LimitLabelPosition.RIGHT_TOP));
        chart.getAxisLeft().addLimitLine(createLimitLine(200, ApplicationHolder.application.getResources().getColor(R.color.green_800), ApplicationHolder.application.getResources().getString(Metric.SEDENTARY_TIME.labelResourceId), LimitLine.LimitLabelPosition.RIGHT_BOTTOM));
    }

    /**
     * Sums Nutrition water per hour of the day. Rows are selected where the "name" column is
     * between dayStart and dayEnd, both ends inclusive. Because the TreeMap is keyed by hour, bars
     * come out in ascending hour order from 0 to 23. Hours whose total is not positive get no bar.
     * A SQLException is rethrown as an unchecked RuntimeException. Example: rows at 08:15 with 250
     * and 08:50 with 300 become one bar at x = 8 with value 550.
     */
    public static BarData createHydrationBarData(SessionStats stats) {
        // Find totals by hour
        TreeMap<Integer, Double> map = new TreeMap<>();
        Calendar cal = Calendar.getInstance();
        try {
            CloseableIterator<Nutrition> iteratorCount = DataAccess.getInstance().getNutritionDao().queryBuilder().where().ge("name", new Date(stats.dayStart)).and().le("name", new Date(stats.dayEnd)).iterator();
            try {
                while (iteratorCount.hasNext()) {
                    Nutrition nutrition = iteratorCount.next();
                    // One Calendar is reused for every row. Only its hour field is read, in the
                    // device's default time zone.
                    cal.setTimeInMillis(nutrition.date.getTime());
                    Integer key = cal.get(Calendar.HOUR_OF_DAY);
                    Double total = map.get(key);
                    // The first row of an hour starts from 0; later rows add to the running total.
                    map.put(key, nutrition.water + (total != null ? total : 0));
                }
            } finally {
                // Closing in finally releases the database cursor even if reading a row throws.
                iteratorCount.closeQuietly();
            }
        } catch (SQLException e) {
            throw new RuntimeException();
        }

        ArrayList<BarEntry> vals = new ArrayList<BarEntry>();
        for (Map.Entry<Integer, Double> entry : map.entrySet()) {
            float value = entry.getValue().floatValue();
            if (value > 0) {
                vals.add(new BarEntry(entry.getKey(), value));
            }
        }
        BarDataSet xLargeDataSet = ChartHelper.createBarDataSet(vals, Metric.HYDRATION);
        xLargeDataSet.setValueFormatter(new HydrationFormatter());

        BarData data = new BarData(xLargeDataSet);
        data.setHighlightEnabled(false);
        return data;
    }

    /**
     * Uses the same hourly bucketing and query as createHydrationBarData, but sums each row's
     * calories and labels bars with CaloriesFormatter.
     */
    public static BarData createCaloriesBarData(SessionStats stats) {
        // Find totals by hour
        TreeMap<Integer, Double> totalByHour = new TreeMap<>();
        Calendar cal = Calendar.getInstance();
        try {
            CloseableIterator<Nutrition> iteratorCount = DataAccess.getInstance().getNutritionDao().queryBuilder().where().ge("name", new Date(stats.dayStart)).and().le("name", new Date(stats.dayEnd)).iterator();
            try {
                while (iteratorCount.hasNext()) {
                    Nutrition nutrition = iteratorCount.next();
                    cal.setTimeInMillis(nutrition.date.getTime());
                    Integer key = cal.get(Calendar.HOUR_OF_DAY);
                    Double total = totalByHour.get(key);
                    totalByHour.put(key, nutrition.calories + (total != null ? total : 0));
                }
            } finally {
                iteratorCount.closeQuietly();
            }
        } catch (SQLException e) {
            throw new RuntimeException();
        }

        ArrayList<BarEntry> vals = new ArrayList<BarEntry>();
        for (Map.Entry<Integer, Double> entry : totalByHour.entrySet()) {
            float value = entry.getValue().floatValue();
            if (value > 0) {
                vals.add(new BarEntry(entry.getKey(), value));
            }
        }
        BarDataSet xLargeDataSet = ChartHelper.createBarDataSet(vals, Metric.CALORIES_IN);
        xLargeDataSet.setValueFormatter(new CaloriesFormatter());

        BarData data = new BarData(xLargeDataSet);
        data.setHighlightEnabled(false);
        return data;
    }

    /**
     * Each positive value from groupByDay is placed at the hour of day of its timestamp key. Null
     * or zero values are skipped. Two keys that fall in the same hour produce two entries at the
     * same x.
     */
    public static BarData createPedometerBarData(SessionStats stats) {
        // Calendar instance
        Calendar cal = Calendar.getInstance();

        // Find totals by hour
        ArrayList<BarEntry> vals = new ArrayList<BarEntry>();
        for (Map.Entry<Long, Integer> entry : stats.groupByDay().entrySet()) {
            Integer value = entry.getValue();
            if (value != null && value > 0) {
                cal.setTimeInMillis(entry.getKey());
                int key = cal.get(Calendar.HOUR_OF_DAY);
                vals.add(new BarEntry(key, value));
            }
        }

        BarDataSet xLargeDataSet = ChartHelper.createBarDataSet(vals, Metric.PEDOMETER_STEPS);
        BarData data = new BarData(xLargeDataSet);
        data.setHighlightEnabled(false);
        return data;
    }

    /**
     * Uses the same hour placement as createPedometerBarData, with the values from averageByHour.
     * Hours whose average is null or not positive get no bar.
     */
    public static BarData createHeartRateBarData(SessionStats stats) {
        // Calendar instance
        Calendar cal = Calendar.getInstance();

        // Find totals by hour
        ArrayList<BarEntry> vals = new ArrayList<BarEntry>();
        for (Map.Entry<Long, Integer> entry : stats.averageByHour().entrySet()) {
            Integer value = entry.getValue();
            if (value != null && value > 0) {
                cal.setTimeInMillis(entry.getKey());
                int key = cal.get(Calendar.HOUR_OF_DAY);
                vals.add(new BarEntry(key, value));
            }
        }
        BarDataSet xLargeDataSet = ChartHelper.createBarDataSet(vals, Metric.HEART_RATE_MEDIAN);
        BarData data = new BarData(xLargeDataSet);
        data.setHighlightEnabled(false);
        return data;
    }

    /**
     * The x-axis is fixed at 0 to 24 so all hourly slots stay visible. Hours without an entry
     * appear as gaps. Old values are cleared before the new data is set.
     */
    public static void setBarData(BarData data, BarChart chart) {
        if (chart.getData() != null) {
            chart.getData().clearValues();
        }
        chart.getXAxis().setAxisMinimum(0);
        chart.getXAxis().setAxisMaximum(24);
        chart.setData(data);

        ChartHelper.animateChart(chart);
    }

    /**
     * Unlike setBarData, leaves the x-axis range as it was, which suits data whose x values are
     * not hours.
     */
    public static void replaceBarData(BarData data, BarChart chart) {
        if (chart.getData() != null) {
            chart.getData().clearValues();
        }
        chart.setData(data);

        ChartHelper.animateChart(chart);
    }

    /**
     * Uses the same time axis and marker as setupActivityChart, plus one orange line at 50
     * labelled for deep sleep, with the label below the line. With the 0 to 101 range that
     * setSleepLineData sets, 50 is close to mid-height.
     */
    public static void setupSleepChart(LineChart chart) {
        styleLineChart(chart, new TimeFormatter());

        ChartMarkerView mv = new ChartMarkerView(chart.getContext()) {
            @Override
            public Spanned formatEntry(Entry e) {
                Spanned marker;
                float x = e.getX();
                float y = e.getY();

                if (y <= 0) {
                    marker = Html.fromHtml("");
                } else {
                    marker = Html.fromHtml("<small>" + TimeFormat.formatTime(new Date((long) x)) + "</small><br/><center>" + ActivityTimeText.formatIntensity(y) + "</center>");
                }

                return marker;
            }
        };
        mv.setChartView(chart); // For bounds control
        chart.setMarker(mv); // Set the marker to the chart

        chart.getAxisLeft().addLimitLine(createLimitLine(50, ApplicationHolder.application.getResources().getColor(R.color.orange_600), ApplicationHolder.application.getResources().getString(Metric.SLEEP_DEEP_TIME.labelResourceId), LimitLine.LimitLabelPosition.RIGHT_BOTTOM));
    }

    /**
     * Divides by 60 and truncates toward zero: 150 shows as "2" and -90 as "-1". The axis form
     * uses the value passed in, while the value form uses the entry's y.
     */
    public static final class MinutesFormatter implements IAxisValueFormatter, IValueFormatter {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            return String.valueOf((int) (value / 60f));
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return String.valueOf((int) (entry.getY() / 60f));
        }
    }

    /**
     * Pads to at least two integer digits with no forced decimals: 5 shows as "05". A fractional
     * value such as 12.5 keeps its fraction. Separators follow the default locale, and a new
     * NumberFormat is created on every call.
     */
    public static final class IntegerFormatter implements IAxisValueFormatter {
        private final int integerDigits;
        private final int fractionDigits;

        public IntegerFormatter() {
            integerDigits = 2;
            fractionDigits = 0;
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            NumberFormat fmt = NumberFormat.getInstance();
            fmt.setMinimumIntegerDigits(integerDigits);
            fmt.setMinimumFractionDigits(fractionDigits);
            return fmt.format(value);
        }
    }

    /**
     * Shows nothing for entries whose y is zero or negative, so empty slices carry no text. A
     * positive y is truncated to long and passed to TimeFormat as a duration.
     */
    public static final class HoursMinutesFormatter implements IValueFormatter {
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            if (entry.getY() > 0) {
                return TimeFormat.formatHoursMinutes((long) entry.getY(), false, false);
            } else {
                return "";
            }
        }
    }

    /**
     * Same zero handling as HoursMinutesFormatter, but formats the truncated y as minutes and
     * seconds.
     */
    public static final class DurationFormatter implements IValueFormatter {
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            if (entry.getY() > 0) {
                return TimeFormat.formatMinutesSeconds((long) entry.getY(), false);
            } else {
                return "";
            }
        }
    }

    /**
     * Both forms read a number as an epoch-millisecond timestamp and show its clock time. The axis
     * form uses the axis value, and the value form uses the entry's y, or shows an empty string
     * when y is not positive.
     */
    public static final class TimeFormatter implements IAxisValueFormatter, IValueFormatter {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            return TimeFormat.formatTime(new Date((long) value));
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            if (entry.getY() > 0) {
                return TimeFormat.formatTime(new Date((long) entry.getY()));
            } else {
                return "";
            }
        }
    }

    /**
     * Formats the entry's y through EnergyUnit whatever its sign, ignoring the value argument.
     */
    public static final class CaloriesFormatter implements IValueFormatter {
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return EnergyUnit.format(entry.getY(), false, false, 0d);
        }
    }

    /**
     * Formats the entry's y through WeightFormat, ignoring the value argument.
     */
    public static final class WeightFormatter implements IValueFormatter {
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return WeightFormat.format(entry.getY(), false, false, 0d);
        }
    }

    /**
     * Formats the entry's y as a metric measure through MeasureUnit, ignoring the value argument.
     */
    public static final class HydrationFormatter implements IValueFormatter {
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return MeasureUnit.formatMetricValue(entry.getY(), 0d);
        }
    }

    /**
     * The emptiness test reads the entry's y, but the text comes from value. For the stacked sleep
     * bars from createSleepWeekData, the chart passes each stack segment as value and the stack
     * sum as y. Each segment is labelled with its own duration, and all segments of a day are
     * blank when the day's total is not positive.
     */
    public static final class SleepIndexFormatter implements IValueFormatter {
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            if (entry.getY() > 0) {
                return TimeFormat.formatHoursMinutes((long) value, false, false);
            } else {
                return "";
            }
        }
    }

    /**
     * Builds a pie like createPieData, but slice names come from the labels map rather than string
     * resources; a metric missing from labels gets a null label. The same 0.1 threshold applies.
     * Values are shown as minutes and seconds through DurationFormatter, and value drawing is
     * switched on explicitly.
     */
    public static void setPieDataWithLabels(PieChart chart, HashMap<Metric, Double> totals, HashMap<Metric, String> labels) {
        double totalTime = 0;
        for (Double total : totals.values()) {
            if (total != null) {
                totalTime += total;
            }
        }

        PieData data = createPieData(totals, new DurationFormatter());

        ArrayList<PieEntry> entries = new ArrayList<PieEntry>();
        ArrayList<Integer> colors = new ArrayList<Integer>();

        for (Map.Entry<Metric, Double> entry : totals.entrySet()) {
            if (entry.getValue() > 0.1) {
                entries.add(new PieEntry(entry.getValue().floatValue(), labels.get(entry.getKey()), entry.getKey()));
                colors.add(getColor(entry.getKey().colorResourceId));
            }
        }
        data = setupPieData(createPieDataSet(entries, colors), new DurationFormatter());
        data.setDrawValues(true);
        chart.setData(data);

        animateChart(chart);
    }

    /**
     * Shows the session's total calories, from EnergyUnit, in bold double-big text in the hole.
     */
    public static void showCaloriesPie(PieChart chart, PieData data, SessionStats stats) {
        setPieData(chart, data);
        showCenterText(Html.fromHtml("<b><big><big>" + EnergyUnit.format(stats.calories, true, true, null) + "</big></big></b>"), chart);
    }

    /**
     * The center shows deep + light + interruption time, the same three phases as
     * createSleepPieData. The sum is shown even when the pie has no slices because sleepStart was
     * not positive.
     */
    public static void showSleepPie(PieChart chart, PieData data, SessionStats stats) {
        setPieData(chart, data);
        showCenterText(Html.fromHtml("<b><big><big>" + TimeFormat.formatHoursMinutes(stats.deepSleepTime + stats.lightSleepTime + stats.sleepMovementTime, false, true) + "</big></big></b>"), chart);
    }

    /**
     * Applies the base chart style, then animates both axes over 1400 ms with an ease-in-out
     * quadratic curve.
     */
    private static void animateRadarChart(RadarChart radarChart) {
        ChartHelper.styleChart(radarChart);
        radarChart.animateXY(1400, 1400, Easing.EasingOption.EaseInOutQuad, Easing.EasingOption.EaseInOutQuad);
    }

    /**
     * The number of metrics decides between one plain series and a stacked series, as in
     * createBarDataSet. A null formatter leaves the default value text. Highlighting is off.
     */
    public static BarData createBarData(ArrayList<BarEntry> yVals, IValueFormatter formatter, Metric... metrics) {
        BarDataSet xLargeDataSet = ChartHelper.createBarDataSet(yVals, metrics);
        if (formatter != null) {
            xLargeDataSet.setValueFormatter(formatter);
        }
        BarData data = new BarData(xLargeDataSet);
        data.setHighlightEnabled(false);
        return data;
    }

    /**
     * x is the day's position in summary.days, starting at 0, not a date: a week of seven days
     * gives x from 0 to 6. Unlike the hourly builders, days with zero intake still get an entry.
     */
    public static BarData createCaloriesInWeekData(PeriodSummary summary) {
        ArrayList<BarEntry> vals = new ArrayList<>();
        int i = 0;
        for (DaySummary day : summary.days) {
            vals.add(new BarEntry(i, (float) day.caloriesIntake));
            i++;
        }

        return createBarData(vals, new CaloriesFormatter(), Metric.CALORIES_IN);
    }

    /**
     * Same day-index layout as createCaloriesInWeekData, using each day's total calories.
     */
    public static BarData createCaloriesWeekData(PeriodSummary summary) {
        ArrayList<BarEntry> vals = new ArrayList<>();
        int i = 0;
        for (DaySummary day : summary.days) {
            vals.add(new BarEntry(i, (float) day.calories));
            i++;
        }

        return createBarData(vals, new CaloriesFormatter(), Metric.CALORIES);
    }

    /**
     * Same day-index layout, using totalSteps() for each day, with CaloriesFormatter as the value
     * formatter.
     */
    public static BarData createStepsWeekData(PeriodSummary summary) {
        ArrayList<BarEntry> vals = new ArrayList<>();
        int i = 0;
        for (DaySummary day : summary.days) {
            vals.add(new BarEntry(i, (float) day.totalSteps()));
            i++;
        }

        return createBarData(vals, new CaloriesFormatter(), Metric.PEDOMETER_STEPS);
    }

    /**
     * Same day-index layout, using each day's hydration intake with HydrationFormatter.
     */
    public static BarData createHydrationWeekData(PeriodSummary summary) {
        ArrayList<BarEntry> vals = new ArrayList<>();
        int i = 0;
        for (DaySummary day : summary.days) {
            vals.add(new BarEntry(i, (float) day.hydrationIntake));
            i++;
        }

        return createBarData(vals, new HydrationFormatter(), Metric.HYDRATION);
    }


    /**
     * Each day becomes one stacked bar with segments in the order interruption, light, deep. That
     * order matches the metrics passed to createBarData, so each segment gets its own metric's
     * color and stack label.
     */
    public static BarData createSleepWeekData(PeriodSummary summary) {
        ArrayList<BarEntry> vals = new ArrayList<>();
        int i = 0;
        for (DaySummary day : summary.days) {
            vals.add(new BarEntry(i, new float[]{day.sleepMovementTime, day.lightSleepTime, day.deepSleepTime}));
            i++;
        }

        return createBarData(vals, new SleepIndexFormatter(), Metric.SLEEP_INTERRUPTION_TIME, Metric.SLEEP_LIGHT_TIME, Metric.SLEEP_DEEP_TIME);
    }

    /**
     * Same day-index layout, using each day's weight with WeightFormatter. A day with weight 0
     * still gets an entry.
     */
    public static BarData createWeightWeekData(PeriodSummary summary) {
        ArrayList<BarEntry> vals = new ArrayList<>();
        int i = 0;
        for (DaySummary day : summary.days) {
            vals.add(new BarEntry(i, (float) day.weight));
            i++;
        }

        return createBarData(vals, new WeightFormatter(), Metric.WEIGHT);
    }

    /**
     * Value labels turn on once a pinch reports a horizontal scale factor above 1.1. Nothing here
     * turns them off again when zooming back out. The chart is final so the anonymous listener can
     * reach it.
     */
    public static void setGestureListener(final BarChart chart) {
        final EmptyChartGestureListener onChartGestureListener = new EmptyChartGestureListener() {
            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
                super.onChartScale(me, scaleX, scaleY);

                if (chart.getData() != null) {
                    if (scaleX > 1.1) {
                        if (chart.getData() != null) {
                            chart.getData().setDrawValues(true);
                        }
                    }
                }
            }
        };

        chart.setOnChartGestureListener(onChartGestureListener);
    }

    /**
     * Passes the four activity summaries together with the deep and light sleep times to
     * setSleepSessionBars.
     */
    public static void setSessionChart(HorizontalBarChart chart, SessionSummary sessionSummary) {
        setSleepSessionBars(chart, sessionSummary.summaryFor(SessionType.cycling), sessionSummary.summaryFor(SessionType.running), sessionSummary.summaryFor(SessionType.walking), sessionSummary.summaryFor(SessionType.other), sessionSummary.deepSleepTime(), sessionSummary.lightSleepTime());
    }

    /**
     * Passes only the four activity summaries, giving a bar without sleep segments.
     */
    public static void setSessionSummaryChart(HorizontalBarChart chart, SessionSummary sessionSummary) {
        setSessionBars(chart, sessionSummary.summaryFor(SessionType.cycling), sessionSummary.summaryFor(SessionType.running), sessionSummary.summaryFor(SessionType.walking), sessionSummary.summaryFor(SessionType.other));
    }


    /**
     * Builds one stacked bar at x = 5, width 8.5, with segments for cycling, running, walking and
     * other durations. A missing or non-positive summary counts as 0. The set is plotted against
     * the right axis, whose range styleHorizontalBarChart sets. Empty stack labels keep the
     * segments unnamed.
     */
    private static void setSessionBars(HorizontalBarChart chart, ActivityEntry cycling, ActivityEntry running, ActivityEntry walking, ActivityEntry other) {
        float barWidth = 8.5f;

        ArrayList<BarEntry> yVals = new ArrayList<>();
        yVals.add(new BarEntry(5f, new float[]{cycling != null && cycling.duration > 0 ? cycling.duration : 0, running != null && running.duration > 0 ? running.duration : 0, walking != null && walking.duration > 0 ? walking.duration : 0, other != null && other.duration > 0 ? other.duration : 0}));

        BarDataSet set1 = new BarDataSet(yVals, "");
        set1.setDrawValues(false);
        set1.setAxisDependency(YAxis.AxisDependency.RIGHT);
        set1.setColors(Metric.SESSION_TYPE_CYCLING.resolveColor(), Metric.SESSION_TYPE_RUNNING.resolveColor(), Metric.SESSION_TYPE_WALKING.resolveColor(), Metric.SESSION_TYPE_OTHER.resolveColor());
        set1.setStackLabels(new String[]{"", "", "", ""});

        BarData data = new BarData(set1);
        data.setBarWidth(barWidth);
        data.setHighlightEnabled(false);

        chart.setData(data);

        ChartHelper.animateChart(chart);
    }

    /**
     * Builds one stacked bar like setSessionBars, with deep and light sleep added first as
     * negative values so they stack on the other side of zero. Activity durations are multiplied
     * by 5. Example: 3 h of deep sleep (10,800,000) becomes -10,800,000, and 30 min of cycling
     * (1,800,000) becomes 9,000,000. Colors follow the same six-segment order.
     */
    private static void setSleepSessionBars(HorizontalBarChart chart, ActivityEntry cycling, ActivityEntry running, ActivityEntry walking, ActivityEntry other, long deep, long light) {
        float barWidth = 8.5f;

        ArrayList<BarEntry> yVals = new ArrayList<>();


        yVals.add(new BarEntry(5f, new float[]{-deep, -light, cycling != null && cycling.duration > 0 ? (cycling.duration * 5) : 0, running != null && running.duration > 0 ? (running.duration * 5) : 0, walking != null && walking.duration > 0 ? (walking.duration * 5) : 0, other != null && other.duration > 0 ? (other.duration * 5) : 0}));

        BarDataSet set1 = new BarDataSet(yVals, "");
        set1.setDrawValues(false);
        set1.setAxisDependency(YAxis.AxisDependency.RIGHT);
        set1.setColors(Metric.SLEEP_DEEP_TIME.resolveColor(), Metric.SLEEP_LIGHT_TIME.resolveColor(), Metric.SESSION_TYPE_CYCLING.resolveColor(), Metric.SESSION_TYPE_RUNNING.resolveColor(), Metric.SESSION_TYPE_WALKING.resolveColor(), Metric.SESSION_TYPE_OTHER.resolveColor());
        set1.setStackLabels(new String[]{"", "", "", "", "", ""});

        BarData data = new BarData(set1);
        data.setBarWidth(barWidth);
        data.setHighlightEnabled(false);

        chart.setData(data);

        ChartHelper.animateChart(chart);
    }

    /**
     * Both y axes are hidden, but the right axis still sets the scale, because the session bars
     * are plotted against it. Its maximum is the parameter × 0.9 × 8 hours: a value of 2 gives 2 ×
     * 0.9 × 2.88E07 = 5.184E07 ms, or 14.4 h. Zoom, legend, borders and x-axis labels are off.
     */
    public static void styleHorizontalBarChart(HorizontalBarChart chart, int cycling) {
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


        XAxis xl = chart.getXAxis();
        xl.setDrawGridLines(false);
        xl.setDrawAxisLine(false);
        xl.setDrawLabels(false);
        xl.setCenterAxisLabels(true);

        chart.getAxisLeft().setEnabled(false);
        chart.getAxisRight().setEnabled(false);
        chart.getAxisRight().setAxisMinimum(0f);
        // 2.88E07 ms = 8 hours
        chart.getAxisRight().setAxisMaximum(cycling * 0.9f * 2.88E07f);
        chart.getAxisRight().setDrawGridLines(false);
        chart.getAxisRight().setDrawZeroLine(false);
    }


    /**
     * Starts with animateRadarChart, which also applies the base style, then draws the web in the
     * accent color. It labels the four spokes cycling, running, walking and other, and fixes the
     * unlabelled Y axis at 0 to 80; setRadarData may raise that maximum.
     */
    public static void styleRadarChart(RadarChart chart) {
        ChartHelper.animateRadarChart(chart);

        chart.getLegend().setEnabled(false);

        chart.getDescription().setEnabled(false);

        chart.setWebLineWidth(3f);
        chart.setWebColor(ApplicationHolder.application.getResources().getColor(R.color.accent));
        chart.setWebLineWidthInner(2f);
        chart.setWebColorInner(ApplicationHolder.application.getResources().getColor(R.color.accent));
        chart.setWebAlpha(100);

        XAxis xAxis = chart.getXAxis();
        xAxis.setTextSize(9f);
        xAxis.setYOffset(0f);
        xAxis.setXOffset(0f);

        final String[] labels = new String[]{ApplicationHolder.application.getResources().getString(Metric.SESSION_TYPE_CYCLING.labelResourceId), ApplicationHolder.application.getResources().getString(Metric.SESSION_TYPE_RUNNING.labelResourceId), ApplicationHolder.application.getResources().getString(Metric.SESSION_TYPE_WALKING.labelResourceId), ApplicationHolder.application.getResources().getString(Metric.SESSION_TYPE_OTHER.labelResourceId)};
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {

                // Wraps the x value onto the four labels with a modulo: x = 5 gives index 1,
                // running.
                return labels[(int) value % labels.length];
            }

        });

        YAxis yAxis = chart.getYAxis();
        yAxis.setLabelCount(5, false);
        yAxis.setTextSize(9f);
        yAxis.setAxisMinimum(0f);
        yAxis.setAxisMaximum(80f);
        yAxis.setDrawLabels(false);
    }

    /**
     * Each activity duration is divided by 60000 to get minutes, and negatives are clamped to 0:
     * 1,800,000 gives 30. Entry order matches the spoke labels set in styleRadarChart.
     * Highlighting is fully off, and each spoke's value is drawn at text size 8.
     */
    public static RadarData createSessionRadarData(SessionSummary sessionSummary) {
        ActivityEntry cycling = sessionSummary.summaryFor(SessionType.cycling);
        ActivityEntry running = sessionSummary.summaryFor(SessionType.running);
        ActivityEntry walking = sessionSummary.summaryFor(SessionType.walking);
        ActivityEntry athletic = sessionSummary.summaryFor(SessionType.other);

        ArrayList<RadarEntry> entries = new ArrayList<>();
        entries.add(new RadarEntry(Math.max(0, cycling.duration / (60 * 1000))));
        entries.add(new RadarEntry(Math.max(0, running.duration / (60 * 1000))));
        entries.add(new RadarEntry(Math.max(0, walking.duration / (60 * 1000))));
        entries.add(new RadarEntry(Math.max(0, athletic.duration / (60 * 1000))));

        RadarDataSet set1 = new RadarDataSet(entries, "Minutes");
        set1.setColor(ApplicationHolder.application.getResources().getColor(R.color.app_active));
        set1.setFillColor(ApplicationHolder.application.getResources().getColor(R.color.app_active));
        set1.setDrawFilled(true);
        set1.setFillAlpha(180);
        set1.setLineWidth(6f);
        set1.setHighlightEnabled(false);
        set1.setDrawHighlightCircleEnabled(false);
        set1.setDrawHighlightIndicators(false);

        ArrayList<IRadarDataSet> sets = new ArrayList<>();
        sets.add(set1);

        RadarData data = new RadarData(sets);
        data.setValueTextSize(8f);
        data.setDrawValues(true);

        return data;
    }

}
