/*
 * Draws a compass: a crosshair through the centre, a double ring near the top edge as a fixed
 * mark, and, when an azimuth is set, a diamond arrow turned by it. The azimuth is adjusted for the
 * current display rotation through the orientation sensor helper. The arrow is drawn only when an
 * azimuth is present.
 */
package com.torrolix.and.gliderun.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.internal.OrientationSensor;
import com.torrolix.and.view.util.ViewUtils;

@SuppressWarnings("PMD.AvoidFieldNameMatchingTypeName")
public final class CompassView extends View {

  Paint gridPaint  = new Paint();
  Paint arrowPaint = new Paint();
  private Double azimuth;
  private Path   arrowPath;

  public CompassView(final Context context) {
    super(context);

    final int GRID_COLOR = getResources().getColor(R.color.gray_light);
    final int ARROW_COLOR = getResources().getColor(R.color.app_calories);

    gridPaint.setColor(GRID_COLOR);
    gridPaint.setStyle(Paint.Style.STROKE);
    gridPaint.setStrokeWidth(4);
    gridPaint.setAntiAlias(true);

    arrowPaint.setColor(ARROW_COLOR);
    arrowPaint.setStyle(Paint.Style.STROKE);
    arrowPaint.setStrokeWidth(8);
    arrowPaint.setAntiAlias(true);

    arrowPath = new Path();

  }

  @SuppressWarnings("MagicNumber")
  @Override
  protected void onDraw(final Canvas canvas) {

    int w = getWidth();
    int h = getHeight();

    int cx = w / 2;
    int cy = h / 2;

    canvas.drawLine(cx, 0, cx, h, gridPaint);
    canvas.drawLine(0, cy, w, cy, gridPaint);

    // Unit for all shapes: an eighth of the smaller half-side. Example: a 400×300 view has centre
    // (200,150), and min(200,150)/8 gives n = 18 with integer division.
    int n = Math.min(w / 2, h / 2) / 8;

    // The two rings sit n pixels below the top of the largest centred circle, at y = 150 − 150 +
    // 18 = 18 in the example.
    canvas.drawCircle(cx, cy - Math.min(w / 2, h / 2) + n, n / 3, gridPaint);
    canvas.drawCircle(cx, cy - Math.min(w / 2, h / 2) + n, n / 2, gridPaint);

    if (getAzimuthInDegress() != null) {
      arrowPath.reset();
      final int rotation = ViewUtils.readRotation(this.getContext());
      // Subtracting from 360 turns the canvas opposite to the heading. The rotation stays on this
      // canvas for the rest of the draw, so only the arrow follows it.
      final float directionDegrees = (float) (360 - OrientationSensor.rotateAzimuth(getAzimuthInDegress(), rotation));
      canvas.rotate(directionDegrees, cx, cy);

      // The tip is 7n above the centre, the tail 4n below, and the sides 2n out, giving an arrow
      // longer toward its tip.
      arrowPath.moveTo(cx, cy - n * 7);
      arrowPath.lineTo(cx + n * 2, cy);
      arrowPath.lineTo(cx, cy + n * 4);
      arrowPath.lineTo(cx - n * 2, cy);
      arrowPath.close();

      canvas.drawPath(arrowPath, arrowPaint);

      gridPaint.setTextSize(n);

    }

  }

  public Double getAzimuthInDegress() {
    return azimuth;
  }

  /**
   * Only stores the value; it is read the next time onDraw runs.
   */
  public void setAzimuthInDegress(final Double azimuth) {
    this.azimuth = azimuth;
  }

}
