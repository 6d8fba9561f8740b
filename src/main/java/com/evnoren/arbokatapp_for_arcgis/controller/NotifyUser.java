/*
 * Shows short messages to the user as modal dialogs or snackbars. Every UI step is posted to the
 * current activity's UI thread, so callers may run on any thread.
 */
package com.evnoren.arbokatapp_for_arcgis.controller;

import android.app.AlertDialog;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.activities.MainActivity;

public class NotifyUser {

    public static void setMessage(String message){

        // Known message keys are swapped for German texts; "Invalid token" is matched anywhere in
        // the message, the other two only as the whole message.
        if(message.equals("Internet-Connection"))
            message = "Sie sind nicht mit dem Internet verbunden";
        else if(message.equals("Failed-Connection"))
            message = "Die Verbindung konnte nicht hergestellt werden";
        else if(message.contains("Invalid token"))
            message = "Bitte versuchen Sie es erneut";

        showMessage(null, message);
    }

    public static void setMessage(String title, String message){
        showMessage(title, message);
    }

    public static void showMessage(String title, String message){

        // A null title falls back to "Hinweis".
        String dialogTitle = title == null ? "Hinweis" : title;

        CContext.getActivity().runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(CContext.getContext());
            // The dialog can't be cancelled, so only the OK button closes it.
            builder.setCancelable(false);
            builder.setPositiveButton("OK", null);

            AlertDialog alertDialog = builder.create();
            alertDialog.setTitle(dialogTitle);
            alertDialog.setMessage(message);
            alertDialog.show();
        });
    }

    public static void showSnackbarMapController(String message)
    {
        CContext.getActivity().runOnUiThread(() -> {
            // The current activity must be MainActivity, since it is cast; the "Laden" action
            // opens the offline-layer basemap progress.
            Snackbar snackbar = Snackbar.make(((MainActivity) CContext.getActivity()).findViewById(R.id.main_layout), message, BaseTransientBottomBar.LENGTH_SHORT);
            snackbar.setAction("Laden", v -> ((MainActivity) CContext.getActivity()).showBasemapProgress(R.id.menu_item_offline_layer));
            snackbar.show();
        });
    }
}
