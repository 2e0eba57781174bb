/*
 * Shows a popup marker on a chart with the y value of the highlighted entry, placed centred above
 * the touched point. The chart library calls refreshContent before each draw of the marker, and
 * formatEntry builds that text by parsing the number as HTML.
 */
package com.torrolix.and.gliderun.view.fragment.util;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.torrolix.and.gliderun.R;

public class ChartMarkerView extends MarkerView {
    protected final static String TAG = "a";

    private TextView contentView;

    public ChartMarkerView(Context context) {
        super(context, R.layout.view_marker);
        contentView = (TextView) findViewById(R.id.tvContent);
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        contentView.setText(formatEntry(e));
        super.refreshContent(e, highlight);
    }

    public Spanned formatEntry(Entry e) {
        String text = e.getY() + "";
        return Html.fromHtml(text);
    }

    @Override
    public MPPointF getOffset() {
        // Offsets are in pixels from the highlighted point. Minus half the width centres the
        // marker, and minus the full height puts its bottom edge on the point, so a 121 by 60
        // marker gives (-60, -60) because of integer division.
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }
}
