/*
 * Static helpers for runtime permissions and system settings screens. Each intent builder targets
 * a settings action for this package and falls back to the app details screen when no activity can
 * handle it. requestPermissions counts its calls in shared preferences and opens app settings once
 * the system would no longer show its dialog. The getPermissionsNotGranted overloads filter a
 * permission list, either by a result array or by the current grant state.
 */
package com.tormetia.leader.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.telecom.TelecomManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionsManager {

    public static Intent getAppSettingsIntent(Context context) {
        Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI selects this app's own details page.
        Uri uri = Uri.fromParts("package", context.getApplicationContext().getPackageName(), null);
        appSettingsIntent.setData(uri);
        return appSettingsIntent;
    }

    public static boolean canDrawOverlays(Context context) {
        return Settings.canDrawOverlays(context);
    }

    public static Intent getDrawOverlaysIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getApplicationContext().getPackageName()));
        // resolveActivity returns null when no installed activity handles the action.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return PermissionsManager.getAppSettingsIntent(context);
        }
        return intent;
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        String packageName = context.getApplicationContext().getPackageName();
        PowerManager powerManager = (PowerManager)context.getSystemService( Context.POWER_SERVICE);
        if (powerManager == null) {
            // With no power service available, the check reports the app as already exempt, so
            // callers do not prompt.
            return true;
        }
        return powerManager.isIgnoringBatteryOptimizations(packageName);
    }

    public static Intent getIgnoreBatteryOptimizationsIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + context.getApplicationContext().getPackageName()));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return PermissionsManager.getAppSettingsIntent(context);
        }
        return intent;
    }

    public static Intent getChangeDefaultDialerIntent(Context context) {
        Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                .putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                        context.getApplicationContext().getPackageName());
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return PermissionsManager.getAppSettingsIntent(context);
        }
        return intent;
    }

    public static long getRequestAppPermissionsCount(Context context) {
        SharedPreferences sharedPreferences = Prefs.getSharedPreferences(context);
        return sharedPreferences.getLong("requestAppPermissionsCount", 0);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {

        long requestAppPermissionsCount = PermissionsManager.getRequestAppPermissionsCount(activity);

        SharedPreferences sharedPreferences = Prefs.getSharedPreferences(activity);
        // The count from before the increment is used below, so the first two calls always show
        // the system dialog.
        sharedPreferences.edit().putLong("requestAppPermissionsCount", requestAppPermissionsCount + 1).apply();

        // check any permission needs to show the request dialog
        for (String permission : permissions) {
            // The system rationale flag is false both before a first request and after a denial
            // with don't ask again, and the call counter separates these cases. Example: on the
            // third call with every permission permanently denied, nothing qualifies and the
            // settings screen opens.
            boolean shouldShowRequestPermissionRationale = (requestAppPermissionsCount < 2)
                    || ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);

            if (shouldShowRequestPermissionRationale) {
                // The whole array is requested as soon as one permission qualifies.
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return;
            }
        }

        // Don't ask again - jump to application settings to set the permissions
        activity.startActivity(PermissionsManager.getAppSettingsIntent(activity));
    }

    protected static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        // An empty array counts as granted.
        return true;
    }

    public static String[] getPermissionsNotGranted(Context context, String[] permissions, int[] grantResults) {
        List<String> permissionsNotGranted = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            // Pairs each permission with the result at the same index, as the arrays from a
            // permission request callback are paired. A shorter results array throws.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                permissionsNotGranted.add(permission);
            }
        }
        return permissionsNotGranted.toArray(new String[0]);
    }

    public static String[] getPermissionsNotGranted(Context context, String[] permissions) {
        List<String> permissionsNotGranted = new ArrayList<>();
        for (String permission : permissions) {
            // Checks one permission at a time, so the result keeps the input order and lists only
            // the denied ones.
            if (!PermissionsManager.hasPermissions(context, new String[] { permission })) {
                permissionsNotGranted.add(permission);
            }
        }
        return permissionsNotGranted.toArray(new String[0]);
    }

}
