/*
 * Handles storage and fine location permission requests by code. On API 23 and later it asks the
 * system only when the permission is not yet granted. The answer arrives in the activity's
 * permission result callback under the same request code. On older versions no runtime request
 * exists, so the user instead sees a modal notice.
 */
package com.evnoren.arbokatapp_for_arcgis.controller;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

public class ArbokatPermissionRequest {
    /**
     * The two storage codes ask for the same permission. Their separate values let the result
     * callback tell apart which flow started the request.
     */
    public static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    public static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 2;
    public static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_A4 = 3;

    /**
     * The view is used only in the location branch on older versions. An unknown request code
     * falls through the switch and does nothing.
     */
    public static void requestPermission(Activity activity, int request_code, View view) {
        switch (request_code) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE:
                // If the permission is already granted, nothing happens and no callback follows.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {
                        activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
                    }
                } else {
                    // The dialog is posted to the UI thread, so this branch may be called from a
                    // background thread. Its only button opens the system application settings,
                    // and the dialog cannot be dismissed another way.
                    activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                            .setTitle("Hinweis")
                            .setMessage("Bitte erlauben Sie Arbokat den Speicherzugriff")
                            .setNegativeButton("OK", (dialog, which) -> activity.startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS)))
                            .setCancelable(false)
                            .show()
                    );
                }
                break;
            case PERMISSION_REQUEST_ACCESS_FINE_LOCATION:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED) {
                        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
                    }
                } else {
                    // Resets a toggle that switched location on, because the feature cannot run
                    // without the permission. Unlike the storage branches, this dialog is shown
                    // directly, so the caller must already be on the UI thread.
                    if (view != null && view instanceof ToggleButton)
                        ((ToggleButton) view).setChecked(false);
                    new AlertDialog.Builder(activity)
                            .setTitle("Hinweis")
                            .setMessage("Bitte erlauben Sie Arbokat den Zugriff auf Ihren Standort")
                            .setNegativeButton("OK", null)
                            .setCancelable(false)
                            .show();
                }
                break;
            // Same behaviour as the first storage case, differing only in the code passed to
            // requestPermissions.
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_A4:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {
                        activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_A4);
                    }
                } else {
                    activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                            .setTitle("Hinweis")
                            .setMessage("Bitte erlauben Sie Arbokat den Speicherzugriff")
                            .setNegativeButton("OK", (dialog, which) -> activity.startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS)))
                            .setCancelable(false)
                            .show()
                    );
                }
                break;
        }
    }
}
