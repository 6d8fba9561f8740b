/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): a local .geodatabase
 * file. It loads when the file exists and then holds one feature table named after the file (the
 * name without its last extension); a missing file fails with a load error.
 */
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.loadable.StandInLoadable;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class Geodatabase extends StandInLoadable {

    private final String path;
    private volatile List<GeodatabaseFeatureTable> tables = Collections.emptyList();

    public Geodatabase(String path) {
        this.path = path;
    }

    @Override
    protected void onLoad() {
        File file = path != null ? new File(path) : null;
        if (file == null || !file.exists()) {
            loadFinished(new ArcGISRuntimeException("File not found.", path));
            return;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0)
            name = name.substring(0, dot);
        // Exactly one table is made, named after the file, whatever the file holds; the SDK
        // Geodatabase reads its tables from the file itself.
        tables = Collections.singletonList(new GeodatabaseFeatureTable(name));
        loadFinished(null);
    }

    /** The tables; empty until loaded. */
    public List<GeodatabaseFeatureTable> getGeodatabaseFeatureTables() {
        return tables;
    }
}
