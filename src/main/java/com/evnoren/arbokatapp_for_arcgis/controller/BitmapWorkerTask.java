/*
 * Calls the activity's getFotos on a background thread and does nothing when it finishes.
 */
package com.evnoren.arbokatapp_for_arcgis.controller;

import android.content.Context;
import android.os.AsyncTask;

import com.evnoren.arbokatapp_for_arcgis.activities.MainActivity;
import com.evnoren.arbokatapp_for_arcgis.listener.BackgroundTasks;

public class BitmapWorkerTask extends AsyncTask<Integer, Void, Void> {
    private BackgroundTasks mCallback;

    /**
     * The context must be a MainActivity; any other type makes the cast throw ClassCastException.
     */
    public BitmapWorkerTask(Context context){
        mCallback = (MainActivity) context;
    }

    @Override
    protected Void doInBackground(Integer... objects) {
        mCallback.getFotos();
        return null;
    }

    @Override
    protected void onPostExecute(Void nothing) {

    }
}
