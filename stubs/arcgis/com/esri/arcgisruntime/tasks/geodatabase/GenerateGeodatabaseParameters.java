/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): what to take offline
 * from a feature service: the extent and whether attachments come along.
 */
package com.esri.arcgisruntime.tasks.geodatabase;

import com.esri.arcgisruntime.geometry.Envelope;

public class GenerateGeodatabaseParameters {

    /** Which way attachments are synchronised. */
    public enum AttachmentSyncDirection {
        /**
         * The real enum also has UPLOAD and BIDIRECTIONAL.
         */
        NONE
    }

    final Envelope extent;
    volatile boolean returnAttachments = true;

    GenerateGeodatabaseParameters(Envelope extent) {
        this.extent = extent;
    }

    public void setReturnAttachments(boolean returnAttachments) {
        this.returnAttachments = returnAttachments;
    }
}
