package com.tormetia.leader.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.tormetia.leader.R;
import com.tormetia.leader.utils.PermissionsManager;

/**
 * Lists what the app needs (runtime permissions, drawing over other apps, no battery
 * optimisation) with a button for each one still missing. The static ask methods are also the
 * steps of MainActivity's permission chain.
 */
public class PermissionsActivity extends BaseActivity {

    private static final int REQUEST_CODE_APP_PERMISSIONS = 1;
    private static final int REQUEST_CODE_OVERLAY_PERMISSIONS = 2;
    private static final int REQUEST_CODE_IGNORE_BATTERY = 3;

    /**
     * Requests the runtime permissions not granted yet; the answer reaches the activity's
     * onRequestPermissionsResult with the request code. Where Android would no longer ask
     * (after two requests), PermissionsManager opens the app settings instead.
     */
    public static void askAppPermissionsIfNeeded(Activity activity, int requestCode) {
        String[] permissionsNotGranted = PermissionsManager.getPermissionsNotGranted(activity);
        if (permissionsNotGranted.length > 0) {
            PermissionsManager.requestPermissions(activity, permissionsNotGranted, requestCode);
        }
    }

    /**
     * Returns false when the app may already draw over other apps. Otherwise explains why it is
     * needed and returns true: OK opens the system screen for the result with the request code,
     * Cancel runs onCancel (may be null).
     */
    public static boolean askOverlayPermissionsIfNeeded(final Activity activity, final int requestCode, final Runnable onCancel) {
        if (PermissionsManager.canDrawOverlays(activity)) {
            return false;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.permissions_overlay_title)
                .setMessage(R.string.permissions_overlay_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivityForResult(PermissionsManager.getDrawOverlaysIntent(activity), requestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onCancel != null) {
                            onCancel.run();
                        }
                    }
                })
                .show();
        return true;
    }

    /**
     * Returns false when the app is already left out of battery optimisation. Otherwise opens the
     * system request for the result with the request code and returns true.
     */
    public static boolean askIgnoreBatteryOptimizationsIfNeeded(Activity activity, int requestCode) {
        if (PermissionsManager.isIgnoringBatteryOptimizations(activity)) {
            return false;
        }
        activity.startActivityForResult(PermissionsManager.getIgnoreBatteryOptimizationsIntent(activity), requestCode);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        setTitle(R.string.title_activity_permissions);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from a system screen or a permission request, the buttons show what is granted now.
        updateButton(R.id.buttonAppPermissions, PermissionsManager.getPermissionsNotGranted(this).length == 0);
        updateButton(R.id.buttonOverlayPermissions, PermissionsManager.canDrawOverlays(this));
        updateButton(R.id.buttonIgnoreBatteryOptimizations, PermissionsManager.isIgnoringBatteryOptimizations(this));
    }

    private void updateButton(int buttonId, boolean granted) {
        Button button = findViewById(buttonId);
        button.setEnabled(!granted);
        button.setText(granted ? R.string.permissions_allowed : R.string.permissions_allow);
    }

    public void onAppPermissionsClick(View view) {
        askAppPermissionsIfNeeded(this, REQUEST_CODE_APP_PERMISSIONS);
    }

    public void onOverlayPermissionsClick(View view) {
        askOverlayPermissionsIfNeeded(this, REQUEST_CODE_OVERLAY_PERMISSIONS, null);
    }

    public void onIgnoreBatteryOptimizationsClick(View view) {
        askIgnoreBatteryOptimizationsIfNeeded(this, REQUEST_CODE_IGNORE_BATTERY);
    }

    public void onDoneClick(View view) {
        finish();
    }
}
