/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): takes a feature
 * service offline as a geodatabase. Nothing is fetched: the task loads at once (it fails for an
 * empty URL), the parameters come from the extent, and the job writes a small record file at the
 * given path.
 */
package com.esri.arcgisruntime.tasks.geodatabase;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.concurrent.StandInFuture;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.StandInLoadable;

public class GeodatabaseSyncTask extends StandInLoadable {

    private final String url;

    public GeodatabaseSyncTask(String url) {
        this.url = url;
    }

    @Override
    protected void onLoad() {
        if (url == null || url.trim().isEmpty())
            loadFinished(new ArcGISRuntimeException("Invalid URL.", "The feature service URL is empty."));
        else
            loadFinished(null);
    }

    public ListenableFuture<GenerateGeodatabaseParameters> createDefaultGenerateGeodatabaseParametersAsync(Envelope extent) {
        // The real task reads the service's metadata from the server; in this stub any non-empty
        // URL loads and the future is already complete.
        loadAsync();
        if (getLoadStatus() == LoadStatus.FAILED_TO_LOAD)
            return StandInFuture.failed(getLoadError());
        if (extent == null)
            return StandInFuture.failed(new ArcGISRuntimeException("Invalid argument.", "The extent is null."));
        return StandInFuture.completed(new GenerateGeodatabaseParameters(extent));
    }

    /** A job that writes the geodatabase record to path; start it with start(). */
    public GenerateGeodatabaseJob generateGeodatabase(GenerateGeodatabaseParameters parameters, String path) {
        return new GenerateGeodatabaseJob(url, parameters, path);
    }
}
