/*
 * Builds achartengine renderers and series with the app's colours and dp-based sizes. createChart
 * makes the multi-series renderer and runs the base style, the text-size defaults and the
 * scrolling setup on it. Each create*Series method then appends an XYSeries to the dataset,
 * inserts its XYSeriesRenderer at the same index, and configures the y axis, labels and grid for
 * the scale with that index. Because the dataset appends while the renderer inserts at the index,
 * series must be added in ascending index order for each series to stay paired with its renderer.
 */
package com.torrolix.and.gliderun.view;

import android.content.Context;
import android.graphics.Paint;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.view.util.ViewUtils;

import java.text.NumberFormat;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public final class ChartStyles {
    /**
     * Adds an unlabelled background series in the distance colour at half alpha, filled below its
     * line. Chart values and y-label formatting are switched off, and its scale is fixed to start
     * at zero.
     */
    public static XYSeries createLabelSeries(int index, String name, Paint.Align align, XYMultipleSeriesDataset arrayFactory, XYMultipleSeriesRenderer renderer, Context context) {
        int color = ViewUtils.withAlpha(context.getResources().getColor(R.color.app_distance), 0.5);
        XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
        seriesRenderer.setColor(color);
        XYSeriesRenderer.FillOutsideLine fillRenderer = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BELOW);
        fillRenderer.setColor(ViewUtils.withAlpha(color, 0.2));
        seriesRenderer.addFillOutsideLine(fillRenderer);
        seriesRenderer.setLineWidth(1);
        seriesRenderer.setChartValuesFormat(null);
        seriesRenderer.setDisplayChartValues(false);
        seriesRenderer.setDisplayChartValuesDistance(1);
        applySeriesDefaults(seriesRenderer, context);
        // The index is also the series' scale number, so every per-scale renderer call below uses
        // the same index.
        XYSeries series = new XYSeries(name, index);
        arrayFactory.addSeries(series);
        renderer.addSeriesRenderer(index, seriesRenderer);
        renderer.setYLabelsColor(index, color);
        renderer.setYLabelFormat(null, index);
        renderer.setYAxisMin(0, index);
        int gridColor = context.getResources().getColor(R.color.gray_light);
        renderer.setGridColor(gridColor, index);
        renderer.setYAxisAlign(align, index);
        renderer.setYLabelsAlign(align, index);
        return series;
    }

    /**
     * Adds a line series for a metric that uses numberFormat both for chart values and for its
     * y-axis labels. The labels take the series colour only when fill is true; otherwise they are
     * drawn transparent, so the axis stays but shows no visible text.
     */
    public static XYSeries createValueSeries(int index, Metric metric, boolean fill, Paint.Align align, int styleOrder, NumberFormat numberFormat, XYMultipleSeriesDataset arrayFactory, XYMultipleSeriesRenderer renderer, Context context) {
        int seriesColor = ViewUtils.withAlpha(context.getResources().getColor(metric.colorResourceId), 0.5);
        XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
        seriesRenderer.setColor(seriesColor);
        seriesRenderer.setChartValuesFormat(numberFormat);
        seriesRenderer.setDisplayChartValues(false);
        seriesRenderer.setAnnotationsColor(seriesColor);
        applySeriesDefaults(seriesRenderer, context);
        String name = context.getString(metric.labelResourceId);
        XYSeries series = new XYSeries(name, index);
        arrayFactory.addSeries(series);
        renderer.addSeriesRenderer(index, seriesRenderer);
        int fillColor = (!fill) ? context.getResources().getColor(R.color.transparent) : seriesColor;
        renderer.setYLabelsColor(index, fillColor);
        renderer.setYLabelFormat(numberFormat, index);
        // The scale starts at 0..1 on y and at 0 on x; callers are expected to widen the range
        // once data is added.
        renderer.setXAxisMin(0, index);
        renderer.setYAxisMin(0, index);
        renderer.setYAxisMax(1, index);
        int gridColor = context.getResources().getColor(R.color.gray_light);
        renderer.setGridColor(gridColor, index);
        renderer.setYAxisAlign(align, index);
        renderer.setYLabelsAlign(align, index);
        // styleOrder is used as the y-axis offset, so axes that share an alignment can be spaced
        // apart by giving each series a different order.
        renderer.setYAxisOffset(styleOrder, index);
        return series;
    }

    /**
     * Like createValueSeries, but draws a 2 dp line with filled points and a BOUNDS_ALL fill. With
     * minChart, the fill is the opaque stroke colour; otherwise it is the stroke colour at 0.1
     * alpha.
     */
    public static XYSeries createPointSeries(int index, Metric metric, boolean fill, Paint.Align align, int styleOrder, NumberFormat numberFormat, XYMultipleSeriesDataset arrayFactory, XYMultipleSeriesRenderer renderer, Context context, boolean minChart) {
        XYSeries series = new XYSeries(context.getString(metric.labelResourceId), index);
        XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
        int strokeColor = context.getResources().getColor(metric.colorResourceId);
        seriesRenderer.setColor(strokeColor);
        seriesRenderer.setPointStyle(PointStyle.POINT);
        XYSeriesRenderer.FillOutsideLine fillRenderer = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
        if (minChart) {
            fillRenderer.setColor(strokeColor);
        } else {
            fillRenderer.setColor(ViewUtils.withAlpha(strokeColor, 0.1));
        }
        seriesRenderer.addFillOutsideLine(fillRenderer);
        seriesRenderer.setFillPoints(true);
        seriesRenderer.setLineWidth(ViewUtils.dpToPx(2, context));
        applySeriesDefaults(seriesRenderer, context);
        // Set after applySeriesDefaults, but that helper touches only text sizes, so the order of
        // these calls does not matter.
        seriesRenderer.setChartValuesFormat(numberFormat);
        seriesRenderer.setDisplayChartValues(false);
        seriesRenderer.setDisplayChartValuesDistance(100);
        arrayFactory.addSeries(series);
        renderer.addSeriesRenderer(index, seriesRenderer);
        int fillColor = (!fill) ? context.getResources().getColor(R.color.transparent) : strokeColor;
        renderer.setYLabelsColor(index, fillColor);
        renderer.setYLabelFormat(numberFormat, index);
        renderer.setXAxisMin(0, index);
        renderer.setYAxisMin(0, index);
        renderer.setYAxisMax(1, index);
        int gridColor = context.getResources().getColor(R.color.gray_light);
        renderer.setGridColor(gridColor, index);
        renderer.setYAxisAlign(align, index);
        renderer.setYLabelsAlign(align, index);
        renderer.setYAxisOffset(styleOrder, index);
        return series;
    }

    /**
     * Adds a points-only series with no connecting line, in the given point style and the metric's
     * full colour. Unlike the other series, its values are drawn on the chart, right-aligned with
     * 6 dp spacing. Its y labels always use the series colour.
     */
    public static XYSeries createStyledSeries(int index, Metric metric, Paint.Align align, NumberFormat numberFormat, XYMultipleSeriesDataset arrayFactory, XYMultipleSeriesRenderer renderer, Context context, PointStyle pointStyle) {
        XYSeries series = new XYSeries(context.getString(metric.labelResourceId), index);
        XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
        int seriesColor = context.getResources().getColor(metric.colorResourceId);
        seriesRenderer.setColor(seriesColor);
        seriesRenderer.setPointStyle(pointStyle);
        seriesRenderer.setFillPoints(true);
        seriesRenderer.setShowLine(false);
        seriesRenderer.setLineWidth(1);
        seriesRenderer.setChartValuesTextAlign(Paint.Align.RIGHT);
        seriesRenderer.setChartValuesSpacing(ViewUtils.dpToPx(6, context));
        seriesRenderer.setChartValuesFormat(numberFormat);
        applySeriesDefaults(seriesRenderer, context);
        seriesRenderer.setDisplayChartValues(true);
        // Chart values are drawn only where points are at least this distance apart, which thins
        // the labels on dense data.
        seriesRenderer.setDisplayChartValuesDistance(200);
        arrayFactory.addSeries(series);
        renderer.addSeriesRenderer(index, seriesRenderer);
        renderer.setYLabelsColor(index, seriesColor);
        renderer.setYLabelFormat(numberFormat, index);
        renderer.setXAxisMin(0, index);
        renderer.setYAxisMin(0, index);
        renderer.setYAxisMax(1, index);
        int gridColor = context.getResources().getColor(R.color.gray_light);
        renderer.setGridColor(gridColor, index);
        renderer.setYAxisAlign(align, index);
        renderer.setYLabelsAlign(align, index);
        return series;
    }

    /**
     * The int is passed straight to the XYMultipleSeriesRenderer constructor. Scrolling is set up
     * as disabled, so the legend is hidden, and panning, zooming and clicks are turned off.
     */
    public static XYMultipleSeriesRenderer createChart(int colorResourceId, Context context) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer(colorResourceId);
        applyBaseStyle(renderer, context);
        applyChartDefaults(renderer, context);
        applyScrolling(renderer, false, context);
        renderer.setXLabelFormat(TimeFormat.timeOfDayFormat());
        // Zero asks the renderer for no automatic x labels; the time-of-day format set above
        // applies to whatever x labels are drawn.
        renderer.setXLabels(0);
        renderer.setShowGridY(true);
        renderer.setPointSize(1);
        renderer.setPanEnabled(false);
        renderer.setClickEnabled(false);
        renderer.setZoomEnabled(false);
        return renderer;
    }

    /**
     * Only the annotation and chart value text sizes are set here, so callers may place this call
     * anywhere among their own seriesRenderer settings.
     */
    private static void applySeriesDefaults(XYSeriesRenderer seriesRenderer, Context context) {
        seriesRenderer.setAnnotationsTextSize(ViewUtils.dpToPx(12, context));
        seriesRenderer.setChartValuesTextSize(ViewUtils.dpToPx(12, context));
    }

    public static void applyChartDefaults(DefaultRenderer renderer, Context context) {
        // The axis title size is set only when the renderer is an XYMultipleSeriesRenderer. A plain
        // DefaultRenderer gets only the three sizes below.
        if (renderer instanceof XYMultipleSeriesRenderer) {
            ((XYMultipleSeriesRenderer) renderer).setAxisTitleTextSize(ViewUtils.dpToPx(14, context));
        }
        // Sizes are converted from dp so that text keeps the same physical size across screen
        // densities: 14 for the title, 12 for the legend and 9 for axis labels.
        renderer.setChartTitleTextSize(ViewUtils.dpToPx(14, context));
        renderer.setLegendTextSize(ViewUtils.dpToPx(12, context));
        renderer.setLabelsTextSize(ViewUtils.dpToPx(9, context));
    }

    /**
     * The scrolling values are set first and then overwritten when scrolling is off. Example: with
     * canScroll false, the legend does not fit, the selectable buffer is 0 and the legend is
     * hidden. With true, the legend fits, the buffer is 32 dp and the legend is shown.
     */
    public static void applyScrolling(DefaultRenderer renderer, boolean canScroll, Context context) {
        renderer.setLegendHeight(0);
        renderer.setFitLegend(true);
        renderer.setSelectableBuffer(ViewUtils.dpToPx(32, context));
        if (!canScroll) {
            renderer.setFitLegend(false);
            renderer.setLegendHeight(0);
            renderer.setSelectableBuffer(0);
        }
        renderer.setShowLegend(canScroll);
    }

    public static void applyBaseStyle(DefaultRenderer renderer, Context context) {
        renderer.setAntialiasing(true);
        renderer.setApplyBackgroundColor(false);
        renderer.setBackgroundColor(context.getResources().getColor(R.color.graph_background));
        int top = ViewUtils.dpToPx(32, context);
        int bottom = ViewUtils.dpToPx(8, context);
        int horizontal = ViewUtils.dpToPx(12, context);
        // achartengine reads margins as top, left, bottom, right. Here that is 32 dp top, 8 dp
        // bottom and 12 dp on both sides.
        renderer.setMargins(new int[]{top, horizontal, bottom, horizontal});
        // These colours and this alignment are applied only to the XYMultipleSeriesRenderer type. A
        // plain DefaultRenderer keeps its own.
        if (renderer instanceof XYMultipleSeriesRenderer) {
            XYMultipleSeriesRenderer dualRenderer = (XYMultipleSeriesRenderer) renderer;
            dualRenderer.setMarginsColor(context.getResources().getColor(R.color.graph_margin_background));
            dualRenderer.setXLabelsAlign(Paint.Align.CENTER);
            dualRenderer.setXLabelsColor(context.getResources().getColor(R.color.black));
        }
    }
}
