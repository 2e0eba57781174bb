/*
 * Draws a sky plot of satellites on a polar grid that turns with the device heading. onDraw
 * rotates the canvas by the stored azimuth, adjusted for display rotation, then draws a crosshair,
 * the horizon circle and a half-radius circle. It then draws every satellite from the legacy
 * GpsStatus and the newer GnssStatus, whichever are set. drawSatellite places each one by
 * elevation and azimuth, colours it by whether it is used in the fix, and remembers its last good
 * position.
 */
package com.torrolix.and.gliderun.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.view.View;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.internal.OrientationSensor;
import com.torrolix.and.view.util.ViewUtils;

import java.util.HashMap;
import java.util.Map;

public class SatelliteView extends View {

  private static final String       TAG              = "g";
  private              Double       azimuth;
  private final        int          grayColor        = getResources().getColor(R.color.gray_light);
  private final        int          limeColor        = getResources().getColor(R.color.lime_accent_700);
  private final        int          redColor         = getResources().getColor(R.color.red_accent_700);
  private              Paint        labelPaint       = new Paint();
  private              Paint        satellitePaint;
  private              Paint        gridPaint;
  private              GpsStatus    gpsStatus;
  private              GnssStatus   gnssStatus;
  // The last {elevation, azimuth} per satellite
  private              Map<Integer, float[]> satellitesByPrn  = new HashMap<Integer, float[]>();

  public SatelliteView(final Context context) {
    super(context);

    labelPaint.setColor(getResources().getColor(R.color.white));
    labelPaint.setStyle(Paint.Style.STROKE);
    labelPaint.setTextSize(24);
    labelPaint.setTextAlign(Paint.Align.CENTER);

    satellitePaint = new Paint();
    satellitePaint.setStyle(Paint.Style.FILL_AND_STROKE);

    gridPaint = new Paint();
    gridPaint.setColor(grayColor);
    gridPaint.setStyle(Paint.Style.STROKE);
    gridPaint.setStrokeWidth(4);
    gridPaint.setAntiAlias(true);

  }

  @SuppressWarnings("MagicNumber")
  @Override
  protected void onDraw(final Canvas canvas) {

    final int w = getWidth();
    final int h = getHeight();

    final int ofx = w / 2;
    final int ofy = h / 2;

    // Two pixels are taken off so the 4 px grid stroke of the outer circle stays inside the view.
    final int radius = Math.min(w - 2, h - 2) / 2;
    // A null azimuth is treated as 0, so the grid is still drawn.
    final float directionDegrees = (float) (360 - OrientationSensor.rotateAzimuth(azimuth != null ? azimuth : 0, ViewUtils.readRotation(getContext())));

    canvas.rotate(directionDegrees, ofx, ofy);
    gridPaint.setColor(grayColor);
    canvas.drawLine(ofx, ofy - radius, ofx, ofy + radius, gridPaint);
    canvas.drawLine(ofx - radius, ofy, ofx + radius, ofy, gridPaint);

    canvas.drawCircle(ofx, ofy, radius, gridPaint);
    // The inner circle marks 45° elevation, since the radius formula in drawSatellite maps 45 to
    // half the radius.
    canvas.drawCircle(ofx, ofy, radius / 2, gridPaint);

    if (gpsStatus != null) {
      for (final GpsSatellite satellite : gpsStatus.getSatellites()) {
        // The legacy API supplies a PRN that serves as both the map key and the label.
        drawSatellite(canvas, satellite.getPrn(), satellite.getPrn(), satellite.usedInFix(), satellite.getAzimuth(), satellite.getElevation(), radius, ofx, ofy);
      }
    }
    // GnssStatus (API 24 on): numbers repeat across constellations, so the key holds both.
    if (gnssStatus != null) {
      for (int i = 0; i < gnssStatus.getSatelliteCount(); i++) {
        drawSatellite(canvas, gnssStatus.getConstellationType(i) * 1000 + gnssStatus.getSvid(i), gnssStatus.getSvid(i), gnssStatus.usedInFix(i),
            gnssStatus.getAzimuthDegrees(i), gnssStatus.getElevationDegrees(i), radius, ofx, ofy);
      }
    }
  }

  /**
   * Colours by fix use, converts elevation and azimuth to canvas coordinates inside the already
   * rotated canvas, then draws a 20 px dot with its number.
   */
  private void drawSatellite(final Canvas canvas, final int key, final int prn, final boolean usedInFix, float az, float el, final int radius, final int ofx, final int ofy) {
    if (usedInFix) {
      satellitePaint.setColor(limeColor);
    } else {
      satellitePaint.setColor(redColor);
    }

    // Low elevations fall back to the last known position of the same satellite.
    if (el < 2) {
      // Without a stored entry, the low elevation is drawn as given, close to the outer ring.
      final float[] old = satellitesByPrn.get(key);
      if (old != null) {
        el = old[0];
        az = old[1];
      }
    } else {
      satellitesByPrn.put(key, new float[] {el, az});
    }
    // Distance shrinks as elevation grows. With radius 200, elevation 45 lands at 100 px and 0 at
    // the outer ring.
    final int r = (int) ((90 - el) * radius / 90);

    // The angle is measured from north (up on the canvas), turning clockwise; y grows
    // downward.
    final double ngr = Math.toRadians(az);

    // Example: azimuth 90 and r 100 give x = ofx + 100 and y = ofy, so the satellite sits due east
    // of the centre.
    final double x = ofx + (int) (r * Math.sin(ngr));
    final double y = ofy - (int) (r * Math.cos(ngr));

    canvas.drawCircle((float) x, (float) y, 20, satellitePaint);
    // Raising the baseline by 10 px roughly centres the 24 px label on the dot.
    canvas.drawText("" + prn, (float) x, (float) y + 10, labelPaint);
  }

  public Double getAzimuthInDegress() {
    return azimuth;
  }

  public void setAzimuthInDegress(final Double azimuth) {
    this.azimuth = azimuth;
  }

  /**
   * Either status source may be set; both are drawn when both are present.
   */
  public void setGpsStatus(final GpsStatus status) {
    gpsStatus = status;
  }

  public void setGnssStatus(final GnssStatus status) {
    gnssStatus = status;
  }
}
