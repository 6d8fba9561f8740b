/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): a future whose
 * done listeners run on the Android main thread. A listener added after completion runs once.
 */
package com.esri.arcgisruntime.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public interface ListenableFuture<V> extends Future<V> {

    /** Runs the listener once on the main thread when the future is done (also if it already is). */
    void addDoneListener(Runnable listener);

    @Override
    V get() throws InterruptedException, ExecutionException;
}
