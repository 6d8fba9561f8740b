/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): a resource that
 * loads asynchronously. Listeners run on the Android main thread; a done-loading listener added
 * after the load has ended still runs once.
 */
package com.esri.arcgisruntime.loadable;

import com.esri.arcgisruntime.ArcGISRuntimeException;

public interface Loadable {

    LoadStatus getLoadStatus();

    /** The error of a FAILED_TO_LOAD resource, else null. */
    ArcGISRuntimeException getLoadError();

    void loadAsync();

    void addDoneLoadingListener(Runnable listener);

    void addLoadStatusChangedListener(LoadStatusChangedListener listener);
}
