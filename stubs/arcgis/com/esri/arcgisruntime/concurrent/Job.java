/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): base of the
 * offline jobs. Stand-in contract for subclasses: implement execute(), which start() runs once on a
 * background thread; report progress with setProgress(0..100); store the result (in a volatile
 * field) before execute() returns. A normal return ends the job SUCCEEDED with progress 100, a
 * thrown exception ends it FAILED with getError() != null (an ArcGISRuntimeException is kept as it
 * is, anything else is wrapped with the original as cause). All listeners run on the main thread; a
 * job-done listener added after the end still runs once.
 */
package com.esri.arcgisruntime.concurrent;

import com.esri.arcgisruntime.ArcGISRuntimeException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public abstract class Job {

    /**
     * This stub never sets PAUSED or CANCELING: it has no pause or cancel, unlike the SDK Job. So
     * status only goes from NOT_STARTED to STARTED and then to SUCCEEDED or FAILED.
     */
    public enum Status {
        NOT_STARTED,
        STARTED,
        PAUSED,
        SUCCEEDED,
        FAILED,
        CANCELING
    }

    private final Object lock = new Object();
    private final List<Runnable> progressListeners = new ArrayList<>();
    private final List<Runnable> changedListeners = new ArrayList<>();
    private final List<Runnable> doneListeners = new ArrayList<>();
    private Status status = Status.NOT_STARTED;
    private int progress;
    private ArcGISRuntimeException error;

    protected Job() {
    }

    /** Stand-in hook: the work of the job, run once on a background thread by start(). */
    protected abstract void execute() throws Exception;

    /** Starts the job; false if it was started before. */
    public boolean start() {
        synchronized (lock) {
            if (status != Status.NOT_STARTED)
                return false;
            status = Status.STARTED;
        }
        fireChanged();
        Thread thread = new Thread(this::run, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    private void run() {
        ArcGISRuntimeException failure = null;
        try {
            execute();
        } catch (ArcGISRuntimeException e) {
            failure = e;
        } catch (Throwable t) {
            failure = new ArcGISRuntimeException(t.getMessage() != null ? t.getMessage() : t.toString(), null, t);
        }
        List<Runnable> done;
        synchronized (lock) {
            if (failure == null) {
                status = Status.SUCCEEDED;
                progress = 100;
            } else {
                status = Status.FAILED;
                error = failure;
            }
            done = new ArrayList<>(doneListeners);
            doneListeners.clear();
        }
        if (failure == null)
            fireProgress();
        fireChanged();
        for (Runnable listener : done)
            StandInMainThread.post(listener);
    }

    /** Stand-in hook: reports progress from 20 to 80 in steps, about every 100 ms, as a download would. */
    protected void reportDownloadProgress() throws InterruptedException {
        for (int step = 20; step < 100; step += 20) {
            setProgress(step);
            Thread.sleep(100);
        }
    }

    /** Stand-in hook: writes the record of what was asked to the file, creating its folder. */
    protected static void writeRecord(File file, Properties record, String comment) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            record.store(out, comment);
        }
    }

    /** Stand-in hook: sets the progress (clamped to 0..100) and informs the progress and job-changed listeners. */
    protected void setProgress(int value) {
        int clamped = Math.max(0, Math.min(100, value));
        synchronized (lock) {
            if (progress == clamped)
                return;
            progress = clamped;
        }
        fireProgress();
        fireChanged();
    }

    private void fireProgress() {
        List<Runnable> copy;
        synchronized (lock) {
            copy = new ArrayList<>(progressListeners);
        }
        for (Runnable listener : copy)
            StandInMainThread.post(listener);
    }

    private void fireChanged() {
        List<Runnable> copy;
        synchronized (lock) {
            copy = new ArrayList<>(changedListeners);
        }
        for (Runnable listener : copy)
            StandInMainThread.post(listener);
    }

    /** Progress in percent, 0..100. */
    public int getProgress() {
        synchronized (lock) {
            return progress;
        }
    }

    public Status getStatus() {
        synchronized (lock) {
            return status;
        }
    }

    /** The error of a FAILED job, else null. */
    public ArcGISRuntimeException getError() {
        synchronized (lock) {
            return error;
        }
    }

    public void addProgressChangedListener(Runnable listener) {
        synchronized (lock) {
            progressListeners.add(listener);
        }
    }

    public void addJobChangedListener(Runnable listener) {
        synchronized (lock) {
            changedListeners.add(listener);
        }
    }

    public void addJobDoneListener(Runnable listener) {
        synchronized (lock) {
            if (status != Status.SUCCEEDED && status != Status.FAILED) {
                doneListeners.add(listener);
                return;
            }
        }
        StandInMainThread.post(listener);
    }
}
