/*
 * Draws a horizontal stacked bar. Primary segments are laid end to end from the left, secondary
 * segments appear as thin vertical markers, and there are a left and a right text label. The scale
 * is total when it is positive; otherwise it is the running sum of primary segment values, which
 * addSegment keeps up to date. onDraw paints the background, the segments, the markers, then the
 * labels.
 */
package com.torrolix.and.gliderun.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.view.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("PMD.AvoidFieldNameMatchingTypeName")
public final class StackedBarView extends View {
  public List<Segment> segments          = new ArrayList<Segment>();
  /**
   * Fixed full-scale value; zero or less switches the scale to the sum of the segments.
   */
  public double        total             = 0;
  public List<Segment> secondarySegments = new ArrayList<Segment>();
  public String        primaryLabel;
  public String        secondaryLabel;
  public int           backgroundColor;
  /**
   * Sum of primary values, kept only while total is zero or less; otherwise addSegment leaves it
   * at 0.
   */
  private double       sum;
  /**
   * Marker width in pixels; integer halving puts 3 px on each side of the marker position.
   */
  private int          markerWidth       = 6;

  Paint fillPaint  = new Paint();
  Paint labelPaint = new Paint();

  Rect labelBounds = new Rect();

  public StackedBarView(final Context context) {
    super(context);
    fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    fillPaint.setStrokeWidth(ViewUtils.dpToPx(1.0F, getContext()));
    fillPaint.setAntiAlias(true);
    fillPaint.setTextSize(ViewUtils.dpToPx(12.0F, getContext()));
    fillPaint.setStrokeCap(Paint.Cap.ROUND);

    labelPaint.setAntiAlias(true);
    labelPaint.setTextSize(ViewUtils.dpToPx(12.0F, getContext()));

    backgroundColor = getResources().getColor(R.color.background);
  }

  /**
   * Resets the sum together with the list, so a new series starts from zero.
   */
  public void clearSegments() {
    segments.clear();
    sum = 0;
  }

  /**
   * Markers do not add to sum, so only the list is cleared.
   */
  public void clearSecondarySegments() {
    secondarySegments.clear();
  }

  public void addSegment(final double value, final int color) {
    final Segment segment = new Segment();
    segment.value = value;
    segment.color = color;

    segments.add(segment);
    // Recomputes the sum over all segments each time. Example: with total 0, adding 2 then 6 gives
    // sum 8.
    double newSum = 0.0;
    if (total <= 0) {
      for (final Segment item : segments) {
        newSum += item.value;
      }
    }
    sum = newSum;

  }

  public void addSecondarySegment(final double value, final int color) {
    final Segment segment = new Segment();
    segment.value = value;
    segment.color = color;

    secondarySegments.add(segment);
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    final int w = getWidth();
    final int h = getHeight();

    fillPaint.setColor(backgroundColor);
    canvas.drawRect(0, 0, w, h, fillPaint);

    // With the example sum 8, the segments take 2/8 and 6/8 of the width.
    final double totalNotNull = total <= 0 ? sum : total;
    if (totalNotNull > 0) {
      int ofx = 0;
      for (final Segment segment : segments) {
        // Segments with zero or negative values are skipped and do not move the offset.
        if (segment.value > 0) {

          fillPaint.setColor(segment.color);
          final float lofx = ofx + (float) (w * (segment.value / totalNotNull));
          // The start is cut down to whole pixels before each next segment, and both edges are
          // clamped to the width, so a total smaller than the sum cannot draw past the right edge.
          canvas.drawRect(Math.min(ofx, w), 0, Math.min(lofx, w), h, fillPaint);

          ofx = (int) lofx;
        }
      }

      for (final Segment segment : secondarySegments) {
        if (segment.value > 0) {
          // Markers are placed at an absolute position on the scale, not stacked after the
          // segments.
          final float markerOfx = (float) (w * (segment.value / totalNotNull));
          fillPaint.setColor(segment.color);
          canvas.drawRect(Math.min(markerOfx - markerWidth / 2, w), 0, Math.min(markerOfx + markerWidth / 2, w), h, fillPaint);
        }
      }
    }
    if (primaryLabel != null) {
      final int ty = (int) ((canvas.getHeight() / 2) - ((labelPaint.descent() + labelPaint.ascent()) / 2));
      labelPaint.setColor(0xFFFFFFFF);
      // The secondary label leaves XOR mode set on the paint, so it is cleared before the white
      // label is drawn.
      labelPaint.setXfermode(null);
      canvas.drawText(primaryLabel, 0, primaryLabel.length(), 8, ty, labelPaint);
    }

    if (secondaryLabel != null) {
      final int ty = (int) ((canvas.getHeight() / 2) - ((labelPaint.descent() + labelPaint.ascent()) / 2));
      labelPaint.setColor(0xFF000000);
      labelPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
      labelPaint.getTextBounds(secondaryLabel, 0, secondaryLabel.length(), labelBounds);
      // Right-aligned with an 8 px margin, using the measured text bounds.
      canvas.drawText(secondaryLabel, 0, secondaryLabel.length(), w - 8 - labelBounds.width(), ty, labelPaint);

    }

  }

  /**
   * Value on the bar's scale and its ARGB fill colour.
   */
  public final class Segment {
    double value;
    int color;
  }

}
