/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): what to take
 * offline from a web map: the area, the scale range, attachment and basemap options and the item
 * information. Scales of 0 mean no limit.
 */
package com.esri.arcgisruntime.tasks.offlinemap;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.tasks.geodatabase.GenerateGeodatabaseParameters;

public class GenerateOfflineMapParameters {

    /** How layer attachments are returned. */
    public enum ReturnLayerAttachmentOption {
        /**
         * The real enum also has ALL_LAYERS, READ_ONLY_LAYERS and EDITABLE_LAYERS.
         */
        NONE
    }

    final Geometry areaOfInterest;
    private final OfflineMapItemInfo itemInfo;
    private volatile double minScale;
    private volatile double maxScale;
    volatile GenerateGeodatabaseParameters.AttachmentSyncDirection attachmentSyncDirection;
    volatile ReturnLayerAttachmentOption returnLayerAttachmentOption;
    volatile boolean returnSchemaOnlyForEditableLayers;
    volatile boolean includeBasemap = true;

    GenerateOfflineMapParameters(Geometry areaOfInterest, String title) {
        this.areaOfInterest = areaOfInterest;
        this.itemInfo = new OfflineMapItemInfo(title);
    }

    public double getMaxScale() {
        return maxScale;
    }

    public void setMaxScale(double maxScale) {
        this.maxScale = maxScale;
    }

    public double getMinScale() {
        return minScale;
    }

    public void setMinScale(double minScale) {
        this.minScale = minScale;
    }

    public void setAttachmentSyncDirection(GenerateGeodatabaseParameters.AttachmentSyncDirection attachmentSyncDirection) {
        this.attachmentSyncDirection = attachmentSyncDirection;
    }

    public void setReturnLayerAttachmentOption(ReturnLayerAttachmentOption returnLayerAttachmentOption) {
        this.returnLayerAttachmentOption = returnLayerAttachmentOption;
    }

    public void setReturnSchemaOnlyForEditableLayers(boolean returnSchemaOnlyForEditableLayers) {
        this.returnSchemaOnlyForEditableLayers = returnSchemaOnlyForEditableLayers;
    }

    public void setIncludeBasemap(boolean includeBasemap) {
        this.includeBasemap = includeBasemap;
    }

    public OfflineMapItemInfo getItemInfo() {
        return itemInfo;
    }
}
