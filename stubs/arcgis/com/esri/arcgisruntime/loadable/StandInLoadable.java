/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): helper of the
 * stand-in only (no SDK type). Shared Loadable behaviour for the stand-in's loadable classes.
 *
 * Contract for subclasses:
 * - loadAsync() on a NOT_LOADED resource sets LOADING and calls onLoad() on the calling thread;
 *   loadAsync() in any other state does nothing (as in the SDK, a failed load stays failed).
 * - onLoad() must end with loadFinished(null) (LOADED) or loadFinished(error) (FAILED_TO_LOAD),
 *   at once or later from any thread. The default onLoad() loads at once.
 * - The status changes at once; the status-changed listeners (LOADING, then LOADED or
 *   FAILED_TO_LOAD) and the done-loading listeners are posted to the main thread, in this order.
 *   A done-loading listener added after the end is posted once as well.
 */
package com.esri.arcgisruntime.loadable;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.StandInMainThread;

import java.util.ArrayList;
import java.util.List;

public abstract class StandInLoadable implements Loadable {

    private final Object loadLock = new Object();
    private final List<Runnable> doneLoadingListeners = new ArrayList<>();
    private final List<LoadStatusChangedListener> statusListeners = new ArrayList<>();
    private LoadStatus loadStatus = LoadStatus.NOT_LOADED;
    private ArcGISRuntimeException loadError;

    protected StandInLoadable() {
    }

    /** Stand-in hook: does the loading; must end with loadFinished(...). Default: loaded at once. */
    protected void onLoad() {
        loadFinished(null);
    }

    /** Stand-in hook: ends the load, LOADED when error is null, else FAILED_TO_LOAD. Any thread; only the first call counts. */
    protected final void loadFinished(ArcGISRuntimeException error) {
        LoadStatus newStatus = error == null ? LoadStatus.LOADED : LoadStatus.FAILED_TO_LOAD;
        List<Runnable> done;
        synchronized (loadLock) {
            if (loadStatus == LoadStatus.LOADED || loadStatus == LoadStatus.FAILED_TO_LOAD)
                return;
            loadStatus = newStatus;
            loadError = error;
            done = new ArrayList<>(doneLoadingListeners);
            doneLoadingListeners.clear();
        }
        fireStatusChanged(newStatus);
        for (Runnable listener : done)
            StandInMainThread.post(listener);
    }

    private void fireStatusChanged(LoadStatus status) {
        List<LoadStatusChangedListener> copy;
        synchronized (loadLock) {
            copy = new ArrayList<>(statusListeners);
        }
        LoadStatusChangedEvent event = new LoadStatusChangedEvent(this, status);
        for (LoadStatusChangedListener listener : copy)
            StandInMainThread.post(() -> listener.loadStatusChanged(event));
    }

    @Override
    public LoadStatus getLoadStatus() {
        synchronized (loadLock) {
            return loadStatus;
        }
    }

    @Override
    public ArcGISRuntimeException getLoadError() {
        synchronized (loadLock) {
            return loadError;
        }
    }

    @Override
    public void loadAsync() {
        synchronized (loadLock) {
            if (loadStatus != LoadStatus.NOT_LOADED)
                return;
            loadStatus = LoadStatus.LOADING;
        }
        fireStatusChanged(LoadStatus.LOADING);
        try {
            onLoad();
        } catch (ArcGISRuntimeException e) {
            loadFinished(e);
        } catch (RuntimeException e) {
            loadFinished(new ArcGISRuntimeException(e.getMessage() != null ? e.getMessage() : e.toString(), null, e));
        }
    }

    @Override
    public void addDoneLoadingListener(Runnable listener) {
        synchronized (loadLock) {
            if (loadStatus != LoadStatus.LOADED && loadStatus != LoadStatus.FAILED_TO_LOAD) {
                doneLoadingListeners.add(listener);
                return;
            }
        }
        StandInMainThread.post(listener);
    }

    @Override
    public void addLoadStatusChangedListener(LoadStatusChangedListener listener) {
        synchronized (loadLock) {
            statusListeners.add(listener);
        }
    }
}
