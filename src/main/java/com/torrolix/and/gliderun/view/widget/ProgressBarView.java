/*
 * Draws a horizontal progress bar: a background fill, a primary fill proportional to value over a
 * maximum of 100, a white label on the left, a right-aligned sub-label, and an optional vertical
 * marker line. The public fields are read on each draw. A negative value or marker value hides
 * that part.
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

@SuppressWarnings("PMD.AvoidFieldNameMatchingTypeName")
public final class ProgressBarView extends View {
  public String label;
  public String subLabel;
  /**
   * Position of the marker on the same scale as value; -1 hides it.
   */
  public double markerValue = -1;
  public int    backgroundColor;
  public int    primaryColor;
  public int    markerColor;
  Rect labelBounds = new Rect();

  Paint barPaint   = new Paint();
  Paint labelPaint = new Paint();
  private double maxValue = 100.0;
  /**
   * Fill amount on a 0–100 scale; -1 hides the fill.
   */
  public double value    = -1;

  public ProgressBarView(final Context context) {
    super(context);

    backgroundColor = getResources().getColor(R.color.background);
    primaryColor = getResources().getColor(R.color.primary);
    markerColor = getResources().getColor(R.color.red);

    barPaint.setColor(primaryColor);
    barPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    barPaint.setStrokeWidth(ViewUtils.dpToPx(4.0F, getContext()));
    barPaint.setAntiAlias(true);
    barPaint.setTextSize(ViewUtils.dpToPx(12.0F, getContext()));

    labelPaint.setColor(primaryColor);
    labelPaint.setAntiAlias(true);
    labelPaint.setTextSize(ViewUtils.dpToPx(12.0F, getContext()));

  }

  @Override
  protected void onDraw(final Canvas canvas) {
    final int w = getWidth();
    final int h = getHeight();

    barPaint.setColor(backgroundColor);
    canvas.drawRect(0, 0, w, h, barPaint);

    if (value >= 0) {
      barPaint.setColor(primaryColor);
      // Fill width is proportional. Example: w 300 and value 25 give 75 px. Values above 100 draw
      // past the right edge.
      canvas.drawRect(0, 0, (float) (w * (value / maxValue)), h, barPaint);
    }

    if (label != null) {
      // Ascent is negative, so subtracting the mean of descent and ascent puts the text's vertical
      // centre on the bar's centre line.
      final int ty = (int) ((canvas.getHeight() / 2) - ((labelPaint.descent() + labelPaint.ascent()) / 2));
      labelPaint.setColor(0xFFFFFFFF);
      canvas.drawText(label, 0, label.length(), 8, ty, labelPaint);
    }

    if (subLabel != null) {
      final int ty = (int) ((canvas.getHeight() / 2) - ((labelPaint.descent() + labelPaint.ascent()) / 2));
      labelPaint.setColor(0xFF000000);
      // XOR mode is set only for the sub-label and cleared right after, so the next draw starts
      // from the normal mode.
      labelPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
      labelPaint.getTextBounds(subLabel, 0, subLabel.length(), labelBounds);
      // Right-aligns the text with 8 px of margin, using its measured bounds.
      canvas.drawText(subLabel, 0, subLabel.length(), w - 8 - labelBounds.width(), ty, labelPaint);
      labelPaint.setXfermode(null);
    }

    if (markerValue >= 0) {
      final float ofx = (float) (w * (markerValue / maxValue));
      barPaint.setColor(markerColor);
      // The line uses barPaint's 4 dp stroke width set in the constructor.
      canvas.drawLine(ofx, 0, ofx, h, barPaint);
    }

  }

}
