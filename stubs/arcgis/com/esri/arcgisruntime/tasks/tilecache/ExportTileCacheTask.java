/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): exports tiles of an
 * online tiled service to a tile package. Nothing is fetched: the parameters come from the inputs
 * (levels of the standard Web Mercator tiling scheme within the scale range) and the job writes a
 * small record file at the given path. The task fails to load (getLoadError) for an empty URL.
 */
package com.esri.arcgisruntime.tasks.tilecache;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.concurrent.StandInFuture;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.StandInLoadable;

import java.util.ArrayList;
import java.util.List;

public class ExportTileCacheTask extends StandInLoadable {

    /** Scale of level 0 of the standard Web Mercator tiling scheme (256 px tiles, 96 dpi). */
    private static final double LEVEL0_SCALE = 591657527.591555;
    private static final int LEVELS = 24;

    private final String url;

    public ExportTileCacheTask(String url) {
        this.url = url;
    }

    @Override
    protected void onLoad() {
        if (url == null || url.trim().isEmpty())
            loadFinished(new ArcGISRuntimeException("Invalid URL.", "The tile service URL is empty."));
        else
            loadFinished(null);
    }

    /**
     * Default parameters for the area: all levels whose scale lies between minScale (zoomed out) and
     * maxScale (zoomed in); 0 means no limit on that side.
     */
    public ListenableFuture<ExportTileCacheParameters> createDefaultExportTileCacheParametersAsync(
            Geometry areaOfInterest, double minScale, double maxScale) {
        loadAsync();
        if (getLoadStatus() == LoadStatus.FAILED_TO_LOAD)
            return StandInFuture.failed(getLoadError());
        if (areaOfInterest == null)
            return StandInFuture.failed(new ArcGISRuntimeException("Invalid argument.", "The area of interest is null."));
        List<Integer> levels = new ArrayList<>();
        for (int level = 0; level < LEVELS; level++) {
            double scale = LEVEL0_SCALE / Math.pow(2, level);
            boolean belowMin = minScale <= 0 || scale <= minScale * 1.0001;
            boolean aboveMax = maxScale <= 0 || scale >= maxScale * 0.9999;
            if (belowMin && aboveMax)
                levels.add(level);
        }
        return StandInFuture.completed(new ExportTileCacheParameters(areaOfInterest, minScale, maxScale, levels));
    }

    /** A job that writes the tile package record to tileCachePath; start it with start(). */
    public ExportTileCacheJob exportTileCache(ExportTileCacheParameters parameters, String tileCachePath) {
        return new ExportTileCacheJob(url, parameters, tileCachePath);
    }
}
