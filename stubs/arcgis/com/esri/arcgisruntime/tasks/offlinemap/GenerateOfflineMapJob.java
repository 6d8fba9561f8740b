/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): the job that takes a
 * web map offline. It reports progress, then writes offline-map.properties into the download folder,
 * recording what was asked (portal item, title, area, scales, options). No data is downloaded; the
 * result has no layer or table errors.
 */
package com.esri.arcgisruntime.tasks.offlinemap;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.Job;
import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.layers.Layer;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Properties;

public class GenerateOfflineMapJob extends Job {

    private final String portalItem;
    private final GenerateOfflineMapParameters parameters;
    private final String downloadDirectory;
    private volatile GenerateOfflineMapResult result;

    GenerateOfflineMapJob(String portalItem, GenerateOfflineMapParameters parameters, String downloadDirectory) {
        this.portalItem = portalItem;
        this.parameters = parameters;
        this.downloadDirectory = downloadDirectory;
    }

    @Override
    protected void execute() throws Exception {
        if (parameters == null || downloadDirectory == null || downloadDirectory.isEmpty())
            throw new ArcGISRuntimeException("Invalid argument.", "Parameters and download directory are required.");
        reportDownloadProgress();
        File folder = new File(downloadDirectory);
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException("Cannot create " + folder);
        Properties record = new Properties();
        record.setProperty("type", "offlinemap");
        record.setProperty("portalItem", portalItem != null ? portalItem : "");
        String title = parameters.getItemInfo().getTitle();
        record.setProperty("title", title != null ? title : "");
        Envelope area = parameters.areaOfInterest.getExtent();
        record.setProperty("areaOfInterest", area.getXMin() + "," + area.getYMin() + "," + area.getXMax() + "," + area.getYMax());
        record.setProperty("minScale", String.valueOf(parameters.getMinScale()));
        record.setProperty("maxScale", String.valueOf(parameters.getMaxScale()));
        record.setProperty("includeBasemap", String.valueOf(parameters.includeBasemap));
        record.setProperty("returnSchemaOnlyForEditableLayers", String.valueOf(parameters.returnSchemaOnlyForEditableLayers));
        record.setProperty("attachmentSyncDirection", String.valueOf(parameters.attachmentSyncDirection));
        record.setProperty("returnLayerAttachmentOption", String.valueOf(parameters.returnLayerAttachmentOption));
        // The real job writes a mobile map package with the layer data here; this stub writes only
        // this properties record.
        writeRecord(new File(folder, "offline-map.properties"), record, "Offline map written by the ArcGIS Runtime SDK stand-in (no data)");
        result = new GenerateOfflineMapResult(new LinkedHashMap<Layer, ArcGISRuntimeException>(),
                new LinkedHashMap<FeatureTable, ArcGISRuntimeException>());
    }

    /** The result once the job has succeeded, else null. */
    public GenerateOfflineMapResult getResult() {
        return result;
    }
}
