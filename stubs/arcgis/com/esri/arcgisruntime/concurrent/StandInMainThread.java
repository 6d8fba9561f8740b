/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): helper of the
 * stand-in only (no SDK type). Every listener of futures, loadables and jobs runs on the Android
 * main thread through this class.
 */
package com.esri.arcgisruntime.concurrent;

import android.os.Handler;
import android.os.Looper;

public final class StandInMainThread {

    private StandInMainThread() {
    }

    /** Queues the runnable on the main looper (never runs it at once, also not on the main thread). */
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** True when the calling thread is the main thread. */
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
