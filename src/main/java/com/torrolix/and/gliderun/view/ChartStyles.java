package com.torrolix.and.gliderun.view;

import android.content.Context;
import android.graphics.Paint;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.view.util.ViewUtils;

import java.text.NumberFormat;

import org.achartengine.a.g;
import org.achartengine.b.d;
import org.achartengine.c.b;
import org.achartengine.c.e;

/**
 * Each create*Series method adds a series to arrayFactory, registers its renderer under the same
 * index, then fills that index in the renderer's per-series arrays. An index beyond those arrays'
 * length throws ArrayIndexOutOfBoundsException.
 */
public final class ChartStyles {
    public static d createLabelSeries(int index, String name, Paint.Align align, org.achartengine.b.c arrayFactory, org.achartengine.c.d renderer, Context context) {
        // Label series always use the distance colour at half alpha, whatever the metric. The fill
        // below is derived from this already-faded colour.
        int color = ViewUtils.withAlpha(context.getResources().getColor(R.color.app_distance), 0.5);
        e seriesRenderer = new e();
        seriesRenderer.a = color;
        e.a fillRenderer = new e.a(((e.a.a) null).e);
        fillRenderer.b = ViewUtils.withAlpha(color, 0.2);
        seriesRenderer.a(fillRenderer);
        seriesRenderer.o = 1;
        seriesRenderer.j = null;
        seriesRenderer.p = false;
        seriesRenderer.q = (1);
        applySeriesDefaults(seriesRenderer, context);
        d series = new d(name, index);
        arrayFactory.a(series);
        renderer.a(index, seriesRenderer);
        renderer.ap[index] = color;
        renderer.ar[index] = null;
        renderer.c(0, index);
        int gridColor = context.getResources().getColor(R.color.gray_light);
        renderer.ag[index] = gridColor;
        renderer.an[index] = align;
        renderer.aj[index] = align;
        return series;
    }

    public static d createValueSeries(int index, Metric metric, boolean fill, Paint.Align align, int styleOrder, NumberFormat numberFormat, org.achartengine.b.c arrayFactory, org.achartengine.c.d renderer, Context context) {
        int seriesColor = ViewUtils.withAlpha(context.getResources().getColor(metric.colorResourceId), 0.5);
        e seriesRenderer = new e();
        seriesRenderer.a = seriesColor;
        seriesRenderer.j = numberFormat;
        seriesRenderer.p = false;
        seriesRenderer.w = seriesColor;
        applySeriesDefaults(seriesRenderer, context);
        String name = context.getString(metric.labelResourceId);
        d series = new d(name, index);
        arrayFactory.a(series);
        renderer.a(index, seriesRenderer);
        // With fill off, the slot gets the transparent colour rather than being skipped, so every
        // index still holds a value.
        int fillColor = (!fill) ? context.getResources().getColor(R.color.transparent) : seriesColor;
        renderer.ap[index] = fillColor;
        renderer.ar[index] = numberFormat;
        renderer.a(0, index);
        renderer.c(0, index);
        renderer.d(1, index);
        int gridColor = context.getResources().getColor(R.color.gray_light);
        renderer.ag[index] = gridColor;
        renderer.an[index] = align;
        renderer.aj[index] = align;
        renderer.al[index] = styleOrder;
        return series;
    }

    public static d createPointSeries(int index, Metric metric, boolean fill, Paint.Align align, int styleOrder, NumberFormat numberFormat, org.achartengine.b.c arrayFactory, org.achartengine.c.d renderer, Context context, boolean minChart) {
        d series = new d(context.getString(metric.labelResourceId), index);
        e seriesRenderer = new e();
        int strokeColor = context.getResources().getColor(metric.colorResourceId);
        seriesRenderer.a = strokeColor;
        seriesRenderer.m = g.POINT;
        e.a fillRenderer = new e.a(((e.a.a) null).b);
        // Small charts fill with the full stroke colour; otherwise the fill is taken down to 0.1
        // alpha.
        if (minChart) {
            fillRenderer.b = strokeColor;
        } else {
            fillRenderer.b = ViewUtils.withAlpha(strokeColor, 0.1);
        }
        seriesRenderer.a(fillRenderer);
        seriesRenderer.k = (true);
        seriesRenderer.o = ViewUtils.dpToPx(2, context);
        applySeriesDefaults(seriesRenderer, context);
        seriesRenderer.j = numberFormat;
        seriesRenderer.p = false;
        seriesRenderer.q = (100);
        arrayFactory.a(series);
        renderer.a(index, seriesRenderer);
        int fillColor = (!fill) ? context.getResources().getColor(R.color.transparent) : strokeColor;
        renderer.ap[index] = fillColor;
        renderer.ar[index] = numberFormat;
        renderer.a(0, index);
        renderer.c(0, index);
        renderer.d(1, index);
        int gridColor = context.getResources().getColor(R.color.gray_light);
        renderer.ag[index] = gridColor;
        renderer.an[index] = align;
        renderer.aj[index] = align;
        renderer.al[index] = styleOrder;
        return series;
    }

    public static d createStyledSeries(int index, Metric metric, Paint.Align align, NumberFormat numberFormat, org.achartengine.b.c arrayFactory, org.achartengine.c.d renderer, Context context, g pointStyle) {
        d series = new d(context.getString(metric.labelResourceId), index);
        e seriesRenderer = new e();
        int seriesColor = context.getResources().getColor(metric.colorResourceId);
        seriesRenderer.a = seriesColor;
        seriesRenderer.m = pointStyle;
        seriesRenderer.k = (true);
        seriesRenderer.y = (false);
        seriesRenderer.o = (1);
        seriesRenderer.s = (Paint.Align.RIGHT);
        seriesRenderer.t = ViewUtils.dpToPx(6, context);
        seriesRenderer.j = numberFormat;
        applySeriesDefaults(seriesRenderer, context);
        seriesRenderer.p = true;
        seriesRenderer.q = (200);
        arrayFactory.a(series);
        renderer.a(index, seriesRenderer);
        renderer.ap[index] = seriesColor;
        renderer.ar[index] = numberFormat;
        renderer.a(0, index);
        renderer.c(0, index);
        renderer.d(1, index);
        int gridColor = context.getResources().getColor(R.color.gray_light);
        renderer.ag[index] = gridColor;
        renderer.an[index] = align;
        renderer.aj[index] = align;
        return series;
    }

    public static org.achartengine.c.d createChart(int colorResourceId, Context context) {
        // Later steps win where they write the same fields. applyScrolling(false) runs last among
        // the helpers, so the values it zeroes stay that way unless set again below.
        org.achartengine.c.d renderer = new org.achartengine.c.d(colorResourceId);
        applyBaseStyle(renderer, context);
        applyChartDefaults(renderer, context);
        applyScrolling(renderer, false, context);
        renderer.aq = (TimeFormat.timeOfDayFormat());
        com.torrolix.and.gliderun.R = (0);
        renderer.s = (true);
        renderer.af = (1);
        renderer.a(false);
        renderer.z = (false);
        renderer.b(false);
        return renderer;
    }

    /**
     * Only u and r are set here, so callers may place this call anywhere among their own
     * seriesRenderer assignments.
     */
    private static void applySeriesDefaults(e seriesRenderer, Context context) {
        seriesRenderer.u = ViewUtils.dpToPx(12, context);
        seriesRenderer.r = ViewUtils.dpToPx(12, context);
    }

    public static void applyChartDefaults(b renderer, Context context) {
        // M is set only when the renderer is an org.achartengine.c.d. A plain b renderer gets only
        // the three sizes below.
        if (renderer instanceof org.achartengine.c.d) {
            ((org.achartengine.c.d) renderer).M = (ViewUtils.dpToPx(14, context));
        }
        renderer.b = ViewUtils.dpToPx(14, context);
        renderer.p = ViewUtils.dpToPx(12, context);
        renderer.n = ViewUtils.dpToPx(9, context);
    }

    public static void applyScrolling(b renderer, boolean canScroll, Context context) {
        renderer.w = (0);
        renderer.q = true;
        renderer.I = ViewUtils.dpToPx(32, context);
        if (!canScroll) {
            renderer.q = false;
            renderer.w = (0);
            renderer.I = (0);
        }
        renderer.o = (canScroll);
    }

    public static void applyBaseStyle(b renderer, Context context) {
        renderer.v = (true);
        renderer.g = false;
        renderer.f = context.getResources().getColor(R.color.graph_background);
        int top = ViewUtils.dpToPx(32, context);
        int bottom = ViewUtils.dpToPx(8, context);
        int horizontal = ViewUtils.dpToPx(12, context);
        // The values run top, side, bottom, side, and both sides get the same 12 dp.
        renderer.x = new int[]{top, horizontal, bottom, horizontal};
        // These colours and this alignment are applied only to the org.achartengine.c.d type. A
        // plain b renderer keeps its own.
        if (renderer instanceof org.achartengine.c.d) {
            org.achartengine.c.d dualRenderer = (org.achartengine.c.d) renderer;
            dualRenderer.Z = context.getResources().getColor(R.color.graph_margin_background);
            dualRenderer.ai = Paint.Align.CENTER;
            dualRenderer.ao = context.getResources().getColor(R.color.black);
        }
    }
}
