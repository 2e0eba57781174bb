/*
 * Shows a dialog with the current tilt angle and the sensor service's stored Y and Z offsets. The
 * user can set those offsets from the live reading or clear them to zero. Each resume creates a
 * binder to the sensor service, and its connect callback registers the dialog for coordinates.
 * Each coordinate update stores the Y and Z values and refreshes the text. onPause unbinds, and
 * the unbind callback refreshes the text once more and then removes the listener.
 */
package com.torrolix.and.gliderun.view.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.CoordinateListener;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.gliderun.domain.service.internal.OrientationSensor;
import com.torrolix.and.view.util.ViewUtils;

public class TiltResetDialogFragment extends DialogFragment implements CoordinateListener {
  public static final String logTag = TiltResetDialogFragment.class.getSimpleName();
  private TextView tiltValueView;
  private ServiceBinder<SensorService> sensorConnection;
  private double tiltY;
  private double tiltZ;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    LayoutInflater factory = getActivity().getLayoutInflater();
    View view = factory.inflate(R.layout.fragment_tilt_reset_dialog, null);
    tiltValueView = (TextView) view.findViewById(R.id.tilt_value);

    // Both buttons get a listener that does nothing. The real handlers are set on the Button views
    // in onResume, which replaces the dialog's own click handling, so a press leaves the dialog
    // open.
    DialogInterface.OnClickListener nullListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        //Prevent auto-dismiss
      }
    };

    return new AlertDialog.Builder(getActivity())
      .setNeutralButton(R.string.tilt_clear_action, nullListener)
      .setPositiveButton(R.string.tilt_set_action, nullListener)
      .setView(view)
      .create();
  }

  @Override
  public void onResume() {
    super.onResume();

    // The buttons are taken from the dialog here, after its content has been built, rather than in
    // onCreateDialog.
    final Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
    final Button neutralButton = ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_NEUTRAL);
    positiveButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // sensorConnection is read when the button is pressed, so the binder assigned further down
        // in this method is already in place. Until the service connects, service is null and a
        // press does nothing.
        SensorService sensorService = sensorConnection.service;
        if (sensorService != null) {
          // The new offset is the old offset minus the current raw tilt. With tiltY 0.3 and
          // offsetY 0.1, the offset becomes -(0.3 - 0.1) = -0.2.
          double valueY = -(tiltY - sensorService.offsetY);
          double valueZ = -(tiltZ - sensorService.offsetZ);
          sensorService.offsetY = valueY;
          sensorService.offsetZ = valueZ;
        }
      }
    });
    neutralButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        SensorService sensorService = sensorConnection.service;
        if (sensorService != null) {
          sensorService.offsetY = 0;
          sensorService.offsetZ = 0;
        }
      }
    });

    sensorConnection = new ServiceBinder<SensorService>(SensorService.class, getActivity()) {
      @Override
      public final void onServiceConnected(SensorService service) {
        super.onServiceConnected(service);

        service.addCoordinateListener(TiltResetDialogFragment.this);
      }

      @Override
      public final void onServiceUnbound(SensorService service) {
        updateTiltText();

        service.removeCoordinateListener(TiltResetDialogFragment.this);
      }
    };
  }

  /**
   * Needs a connected service to read the offsets from. Before it connects, the text is left
   * unchanged.
   */
  protected final void updateTiltText() {
    SensorService sensorService = sensorConnection.service;
    if (sensorService == null) return;

    Activity activity = getActivity();
    // The tilt values are converted from radians to degrees and combined with the screen rotation
    // into one value by OrientationSensor.getAxisValue. The offsets are printed as stored, rounded
    // to whole numbers.
    int screenRotation = ViewUtils.readRotation(activity);

    double tiltDegrees = OrientationSensor.getAxisValue(
      OrientationSensor.radiansToDegrees(tiltY),
      OrientationSensor.radiansToDegrees(tiltZ), screenRotation);

    tiltValueView.setText(String.format("%.0f \u00ba (%.0f,%.0f)", tiltDegrees, sensorService.offsetY, sensorService.offsetZ));
  }

  @Override
  public void onPause() {
    super.onPause();

    // Pairs with the binder created in each onResume.
    sensorConnection.unbind(getActivity());
  }

  @Override
  public final void onCoordinates(double x, double y, double z) {
    // Only Y and Z are kept; this dialog ignores X.
    this.tiltY = y;
    this.tiltZ = z;

    updateTiltText();
  }

}
