/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): the job that
 * creates an offline geodatabase. It reports progress, then writes a small record of what was asked
 * (service, extent, attachments) at the target path. No features are downloaded.
 */
package com.esri.arcgisruntime.tasks.geodatabase;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.Job;

import java.io.File;
import java.util.Properties;

public class GenerateGeodatabaseJob extends Job {

    private final String url;
    private final GenerateGeodatabaseParameters parameters;
    private final String path;

    GenerateGeodatabaseJob(String url, GenerateGeodatabaseParameters parameters, String path) {
        this.url = url;
        this.parameters = parameters;
        this.path = path;
    }

    /**
     * The real job downloads features and returns a Geodatabase through getResult(); this stub
     * offers no result, only the record file.
     */
    @Override
    protected void execute() throws Exception {
        if (parameters == null || path == null || path.isEmpty())
            throw new ArcGISRuntimeException("Invalid argument.", "Parameters and path are required.");
        reportDownloadProgress();
        Properties record = new Properties();
        record.setProperty("type", "geodatabase");
        record.setProperty("service", url != null ? url : "");
        record.setProperty("extent", parameters.extent.getXMin() + "," + parameters.extent.getYMin() + ","
                + parameters.extent.getXMax() + "," + parameters.extent.getYMax());
        record.setProperty("returnAttachments", String.valueOf(parameters.returnAttachments));
        writeRecord(new File(path), record, "Geodatabase written by the ArcGIS Runtime SDK stand-in (no features)");
    }
}
