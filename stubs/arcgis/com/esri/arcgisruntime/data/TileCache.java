/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): a local tile cache
 * (.tpk/.tpkx file). It loads when the file exists and fails with a load error when it does not. No
 * tiles are read.
 */
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.loadable.StandInLoadable;

import java.io.File;

public class TileCache extends StandInLoadable {

    private final String path;

    public TileCache(String path) {
        this.path = path;
    }

    @Override
    protected void onLoad() {
        // Only the file's existence is checked, so any existing file loads; the SDK reads the
        // cache when it loads.
        if (path != null && new File(path).exists())
            loadFinished(null);
        else
            loadFinished(new ArcGISRuntimeException("File not found.", path));
    }
}
