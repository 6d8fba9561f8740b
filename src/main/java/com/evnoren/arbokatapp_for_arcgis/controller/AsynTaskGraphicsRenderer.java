/*
 * Runs one of two long overlay operations on a worker thread. A progress dialog is shown before
 * the work starts and hidden when it finishes.
 */
package com.evnoren.arbokatapp_for_arcgis.controller;

import android.os.AsyncTask;

import com.evnoren.arbokatapp_for_arcgis.view.MyProgressDialog;

public class AsynTaskGraphicsRenderer extends AsyncTask<Object, Void, Integer> {

    private boolean colorGraphics;
    private ArbokatGraphicsOverlay arbokatGraphicsOverlay;

    AsynTaskGraphicsRenderer(ArbokatGraphicsOverlay arbokatGraphicsOverlay, boolean colorGraphics) {
        this.colorGraphics = colorGraphics;
        this.arbokatGraphicsOverlay = arbokatGraphicsOverlay;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Progress.showDialog(MyProgressDialog.Style.circle, "Einen Moment bitte...", "Darstellung wird generiert...");
    }

    @Override
    protected Integer doInBackground(Object... params) {
        // Exceptions are caught and logged here, so onPostExecute still runs and the dialog is
        // always hidden. The constant result 1 is not used.
        try {
            if (colorGraphics)
                arbokatGraphicsOverlay.colorGraphics();
            else
                arbokatGraphicsOverlay.generateKronenDms();
        } catch (Exception ex) {
            ExceptionController.logException(ex);
        }
        return 1;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        Progress.hideDialog();
    }
}
