/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): tells a
 * LoadStatusChangedListener the new load status.
 */
package com.esri.arcgisruntime.loadable;

public class LoadStatusChangedEvent {

    private final LoadStatus newLoadStatus;

    public LoadStatusChangedEvent(Object source, LoadStatus newLoadStatus) {
        this.newLoadStatus = newLoadStatus;
    }

    public LoadStatus getNewLoadStatus() {
        return newLoadStatus;
    }
}
