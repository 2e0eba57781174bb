/*
 * Checks runtime permissions and asks for missing ones, each group under its own request code from
 * 9991 to 9997. Flags that recordRequested writes to AppSettings let most request methods ask only
 * once, unless forced or a related feature setting is on. Requests are asynchronous, so a returned
 * boolean reports the state before asking, and the user's answer arrives later through the
 * activity's permission callback.
 */
package com.torrolix.and.util.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.torrolix.and.util.AppSettings;
import com.torrolix.and.view.util.Toaster;

public class PermissionHelper {

    private final static String TAG = "a";

    /**
     * Marks a permission group as asked so later calls can skip the prompt. Codes 9991 and 9997
     * both set the location flag, and unknown codes are ignored.
     */
    public static void recordRequested(int requestCode) {
        if (requestCode == 9991) {
            AppSettings.putBoolean("permission_requested_location", true);
        }
        if (requestCode == 9993) {
            AppSettings.putBoolean("permission_requested_camera", true);
        }
        if (requestCode == 9992) {
            AppSettings.putBoolean("permission_requested_bt", true);
        }
        if (requestCode == 9994) {
            AppSettings.putBoolean("permission_requested_storage", true);
        }
        if (requestCode == 9996) {
            AppSettings.putBoolean("permission_requested_phone", true);
        }
        if (requestCode == 9995) {
            AppSettings.putBoolean("permission_requested_microphone", true);
        }
        if (requestCode == 9997) {
            AppSettings.putBoolean("permission_requested_location", true);
        }
    }

    /**
     * Returns true only when both fine and coarse location are granted. When either is missing, it
     * asks if forced or if no earlier request was recorded. A non-Activity context cannot show the
     * prompt, so a toast tells the user to grant it in settings.
     */
    public static boolean requestLocation(boolean force, Context context) {
        boolean fineGranted = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        boolean coarseGranted = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;

        boolean allPermissionGranted = fineGranted && coarseGranted;

        if (!allPermissionGranted) {
            if (force || !AppSettings.getBoolean2("permission_requested_location", false)) {

                if (!(context instanceof Activity)) {
                    Toaster.postToast("Missing permission LOCATION. Grant in app settings!");
                } else {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, 9991);
                }
            }
        }
        return allPermissionGranted;
    }

    /**
     * Checks read access to external storage only, and asks when forced, when the
     * database_location setting is on, or when no earlier request was recorded.
     */
    public static boolean requestStorage(boolean force, Activity activity) {
        boolean allPermissionGranted = ContextCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;

        if (!allPermissionGranted) {
            boolean lastRequestGranted = AppSettings.getBoolean2("database_location", false) || !AppSettings.getBoolean2("permission_requested_storage", false);
            if (force || lastRequestGranted) {
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 9994);
            }
        }
        return allPermissionGranted;
    }

    public static void requestMicrophone(Activity activity) {
        boolean allPermissionGranted = ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;

        // Asks only while track_sleep_enabled is on and no earlier request was recorded, so a
        // denial is not repeated.
        if (AppSettings.getBoolean2("track_sleep_enabled", false) && !AppSettings.getBoolean2("permission_requested_microphone", false)) {
            if (!allPermissionGranted) {
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.RECORD_AUDIO"}, 9995);
            }
        }
    }

    public static void requestPhone(Activity activity) {
        boolean allPermissionGranted = ContextCompat.checkSelfPermission(activity, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;

        if (!allPermissionGranted) {
            // Follows the same pattern as the microphone request, gated on the
            // notification_phone_call setting.
            if (AppSettings.getBoolean2("notification_phone_call", false) && !AppSettings.getBoolean2("permission_requested_phone", false)) {
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_PHONE_STATE"}, 9996);
            }
        }
    }

    /**
     * Asks every time the permission is missing, with no recorded-request check. The context must
     * be an Activity or the cast throws ClassCastException.
     */
    public static void requestCoarseLocation(Context context) {
        boolean permissionAllowed = ActivityCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        if (!permissionAllowed) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 9997);
        }
    }

    public static void requestBluetooth(Context context) {
        boolean permissionAllowed = (ContextCompat.checkSelfPermission(context, "android.permission.BODY_SENSORS") == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH") == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_ADMIN") == PackageManager.PERMISSION_GRANTED);
        boolean permissionRequestedPreviously = false;

        if (!permissionAllowed) {
            boolean enabled = AppSettings.getBoolean2("discovery_devices_btclassic", false) || AppSettings.getBoolean2("discovery_devices_btle", false);
            // Asks again whenever either discovery setting is on. Otherwise it asks only if no
            // earlier request was recorded, since the default false means never asked.
            if (enabled || !AppSettings.getBoolean2("permission_requested_bt", permissionRequestedPreviously)) {

                // Without an Activity the prompt cannot be shown, so the user is told to grant
                // access in settings and nothing is requested.
                if (!(context instanceof Activity)) {
                    Toaster.postToast("Missing permission BLUETOOTH and BODY_SENSORS. Grant in app settings!");
                    return;
                }
                ActivityCompat.requestPermissions((Activity) context, new String[]{"android.permission.BODY_SENSORS", "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH_PRIVILEGED"}, 9992);
            }
        }
    }

    /**
     * Like the coarse location request, asks whenever the camera permission is missing, with no
     * recorded-request check.
     */
    public static void requestCamera(Activity context) {
        boolean permissionAllowed = ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;

        if (!permissionAllowed) {
            ActivityCompat.requestPermissions(context, new String[]{"android.permission.CAMERA"}, 9993);
        }
    }
}
