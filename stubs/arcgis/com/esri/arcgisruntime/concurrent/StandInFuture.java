/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): helper of the
 * stand-in only (no SDK type). The ListenableFuture implementation the stand-in classes return.
 * Complete it once with set(value) or setException(error), from any thread; done listeners are
 * posted to the main thread in the order they were added. get() after completion never blocks.
 */
package com.esri.arcgisruntime.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class StandInFuture<V> implements ListenableFuture<V> {

    private final Object lock = new Object();
    private final List<Runnable> listeners = new ArrayList<>();
    private boolean done;
    private boolean cancelled;
    private V value;
    private Throwable error;

    public StandInFuture() {
    }

    /** A future that is already done with this value. */
    public static <T> StandInFuture<T> completed(T value) {
        StandInFuture<T> future = new StandInFuture<>();
        future.set(value);
        return future;
    }

    /** A future that is already done with this error (get() throws ExecutionException with it as cause). */
    public static <T> StandInFuture<T> failed(Throwable error) {
        StandInFuture<T> future = new StandInFuture<>();
        future.setException(error);
        return future;
    }

    /** Completes with a value; returns false if the future was already done. */
    public boolean set(V result) {
        return complete(result, null, false);
    }

    /** Completes with an error; returns false if the future was already done. */
    public boolean setException(Throwable throwable) {
        return complete(null, throwable != null ? throwable : new NullPointerException("error"), false);
    }

    private boolean complete(V result, Throwable throwable, boolean cancel) {
        List<Runnable> toRun;
        synchronized (lock) {
            if (done)
                return false;
            value = result;
            error = throwable;
            cancelled = cancel;
            done = true;
            lock.notifyAll();
            toRun = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Runnable listener : toRun)
            StandInMainThread.post(listener);
        return true;
    }

    @Override
    public void addDoneListener(Runnable listener) {
        synchronized (lock) {
            if (!done) {
                listeners.add(listener);
                return;
            }
        }
        StandInMainThread.post(listener);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // mayInterruptIfRunning is ignored and no thread is interrupted. Cancelling only marks the
        // future done and cancelled and posts its listeners, so get() then throws
        // CancellationException.
        return complete(null, null, true);
    }

    @Override
    public boolean isCancelled() {
        synchronized (lock) {
            return cancelled;
        }
    }

    @Override
    public boolean isDone() {
        synchronized (lock) {
            return done;
        }
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        synchronized (lock) {
            while (!done)
                lock.wait();
            return result();
        }
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        long end = System.nanoTime() + unit.toNanos(timeout);
        synchronized (lock) {
            while (!done) {
                long left = end - System.nanoTime();
                if (left <= 0)
                    throw new TimeoutException();
                TimeUnit.NANOSECONDS.timedWait(lock, left);
            }
            return result();
        }
    }

    private V result() throws ExecutionException {
        if (cancelled)
            throw new CancellationException();
        if (error != null)
            throw new ExecutionException(error);
        return value;
    }
}
