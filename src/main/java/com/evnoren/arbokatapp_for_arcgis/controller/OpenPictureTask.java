/*
 * Shows a circular "Foto wird geladen..." dialog on the UI thread, then passes the given drawables
 * to the MainActivity callback on the task's background thread.
 */
package com.evnoren.arbokatapp_for_arcgis.controller;

import android.os.AsyncTask;

import com.evnoren.arbokatapp_for_arcgis.activities.MainActivity;
import com.evnoren.arbokatapp_for_arcgis.listener.BackgroundTasks;
import com.evnoren.arbokatapp_for_arcgis.model.Drawable;
import com.evnoren.arbokatapp_for_arcgis.view.MyProgressDialog;

public class OpenPictureTask extends AsyncTask<Drawable, Void, Integer> {

    private BackgroundTasks mCallback;

    public OpenPictureTask(){
        // CContext.getContext() must be a MainActivity at construction, since it is cast to the
        // callback type.
        this.mCallback = (MainActivity) CContext.getContext();
    }

    @Override
    protected void onPreExecute() {
        Progress.showDialog(MyProgressDialog.Style.circle, "", "Foto wird geladen...");
    }

    @Override
    protected Integer doInBackground(Drawable... drawables) {
        mCallback.showFotoActivity(drawables);
        // The result is ignored; onPostExecute does nothing.
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
    }
}
