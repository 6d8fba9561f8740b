/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): listener for load
 * status changes (runs on the main thread).
 */
package com.esri.arcgisruntime.loadable;

public interface LoadStatusChangedListener {

    void loadStatusChanged(LoadStatusChangedEvent loadStatusChangedEvent);
}
