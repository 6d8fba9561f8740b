/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): whether one layer or
 * table can be taken offline, with the error when it cannot.
 */
package com.esri.arcgisruntime.tasks.offlinemap;

import com.esri.arcgisruntime.ArcGISRuntimeException;

public class OfflineCapability {

    private final boolean supportsOffline;
    private final ArcGISRuntimeException error;

    OfflineCapability(boolean supportsOffline, ArcGISRuntimeException error) {
        this.supportsOffline = supportsOffline;
        this.error = error;
    }

    public boolean isSupportsOffline() {
        return supportsOffline;
    }

    /** Non-null when the layer or table cannot be taken offline. */
    public ArcGISRuntimeException getError() {
        return error;
    }
}
