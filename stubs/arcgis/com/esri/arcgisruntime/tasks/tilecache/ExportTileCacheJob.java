/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): the tile export job.
 * It reports progress, then writes a small record of what was asked (service, area, levels) at the
 * target path; the result is the TileCache of that file. No tiles are downloaded.
 */
package com.esri.arcgisruntime.tasks.tilecache;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.Job;
import com.esri.arcgisruntime.data.TileCache;
import com.esri.arcgisruntime.geometry.Envelope;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

public class ExportTileCacheJob extends Job {

    private final String url;
    private final ExportTileCacheParameters parameters;
    private final String path;
    private volatile TileCache result;

    ExportTileCacheJob(String url, ExportTileCacheParameters parameters, String path) {
        this.url = url;
        this.parameters = parameters;
        this.path = path;
    }

    @Override
    protected void execute() throws Exception {
        if (parameters == null || path == null || path.isEmpty())
            throw new ArcGISRuntimeException("Invalid argument.", "Parameters and path are required.");
        if (parameters.getLevelIDs().isEmpty())
            throw new ArcGISRuntimeException("Invalid argument.", "No levels to export.");
        reportDownloadProgress();
        Properties record = new Properties();
        record.setProperty("type", "tilecache");
        record.setProperty("service", url != null ? url : "");
        Envelope area = parameters.areaOfInterest.getExtent();
        record.setProperty("areaOfInterest", area.getXMin() + "," + area.getYMin() + "," + area.getXMax() + "," + area.getYMax());
        record.setProperty("minScale", String.valueOf(parameters.minScale));
        record.setProperty("maxScale", String.valueOf(parameters.maxScale));
        record.setProperty("levels", String.valueOf(new ArrayList<>(parameters.getLevelIDs())).replaceAll("[\\[\\] ]", ""));
        File file = new File(path);
        writeRecord(file, record, "Tile package written by the ArcGIS Runtime SDK stand-in (no tiles)");
        result = new TileCache(file.getAbsolutePath());
    }

    /** The exported tile cache once the job has succeeded, else null. */
    public TileCache getResult() {
        return result;
    }
}
