/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): helper of the
 * stand-in only (no SDK type). A thread-safe ListenableList: every method locks the list, and
 * iterator() walks a snapshot (so for-each never throws ConcurrentModificationException while
 * other threads add or remove); the iterator's remove() removes that element from the list.
 * Elements are compared with equals (identity for Graphic and GraphicsOverlay).
 * Hooks for the owning stand-in class, called after the change and outside the lock:
 * onAdded(element), onRemoved(element), then onChanged() (default: runs the Runnable given to the
 * constructor, e.g. a postInvalidate of the map view).
 */
package com.esri.arcgisruntime.util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class StandInListenableList<E> extends AbstractList<E> implements ListenableList<E> {

    private final Object lock = new Object();
    private final ArrayList<E> items = new ArrayList<>();
    private final Runnable changeListener;

    public StandInListenableList() {
        this(null);
    }

    /** changeListener (may be null) runs after every change, on the changing thread. */
    public StandInListenableList(Runnable changeListener) {
        this.changeListener = changeListener;
    }

    /** Stand-in hook: an element was added. */
    protected void onAdded(E element) {
    }

    /** Stand-in hook: an element was removed. */
    protected void onRemoved(E element) {
    }

    /** Stand-in hook: the list changed; by default runs the constructor's Runnable. */
    protected void onChanged() {
        if (changeListener != null)
            changeListener.run();
    }

    /** A copy of the current elements, in order. */
    public List<E> snapshot() {
        synchronized (lock) {
            return new ArrayList<>(items);
        }
    }

    @Override
    public E get(int index) {
        synchronized (lock) {
            return items.get(index);
        }
    }

    @Override
    public int size() {
        synchronized (lock) {
            return items.size();
        }
    }

    @Override
    public boolean isEmpty() {
        synchronized (lock) {
            return items.isEmpty();
        }
    }

    @Override
    public E set(int index, E element) {
        E old;
        synchronized (lock) {
            old = items.set(index, element);
            modCount++;
        }
        onRemoved(old);
        onAdded(element);
        onChanged();
        return old;
    }

    @Override
    public boolean add(E element) {
        synchronized (lock) {
            items.add(element);
            modCount++;
        }
        onAdded(element);
        onChanged();
        return true;
    }

    @Override
    public void add(int index, E element) {
        synchronized (lock) {
            items.add(index, element);
            modCount++;
        }
        onAdded(element);
        onChanged();
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        List<E> added = new ArrayList<>(collection);
        synchronized (lock) {
            items.addAll(added);
            modCount++;
        }
        for (E element : added)
            onAdded(element);
        onChanged();
        return !added.isEmpty();
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> collection) {
        List<E> added = new ArrayList<>(collection);
        synchronized (lock) {
            items.addAll(index, added);
            modCount++;
        }
        for (E element : added)
            onAdded(element);
        onChanged();
        return !added.isEmpty();
    }

    @Override
    public E remove(int index) {
        E removed;
        synchronized (lock) {
            removed = items.remove(index);
            modCount++;
        }
        onRemoved(removed);
        onChanged();
        return removed;
    }

    @Override
    public boolean remove(Object element) {
        E removed = null;
        synchronized (lock) {
            int index = items.indexOf(element);
            if (index < 0)
                return false;
            removed = items.remove(index);
            modCount++;
        }
        onRemoved(removed);
        onChanged();
        return true;
    }

    @Override
    public void clear() {
        List<E> removed;
        synchronized (lock) {
            if (items.isEmpty())
                return;
            removed = new ArrayList<>(items);
            items.clear();
            modCount++;
        }
        for (E element : removed)
            onRemoved(element);
        onChanged();
    }

    @Override
    public int indexOf(Object element) {
        synchronized (lock) {
            return items.indexOf(element);
        }
    }

    @Override
    public int lastIndexOf(Object element) {
        synchronized (lock) {
            return items.lastIndexOf(element);
        }
    }

    @Override
    public boolean contains(Object element) {
        synchronized (lock) {
            return items.contains(element);
        }
    }

    @Override
    public Object[] toArray() {
        synchronized (lock) {
            return items.toArray();
        }
    }

    @Override
    public <T> T[] toArray(T[] array) {
        synchronized (lock) {
            return items.toArray(array);
        }
    }

    /** Iterates over a snapshot; remove() removes the last returned element from the live list. */
    @Override
    public Iterator<E> iterator() {
        final List<E> copy = snapshot();
        return new Iterator<E>() {
            private int next;
            private boolean canRemove;

            @Override
            public boolean hasNext() {
                return next < copy.size();
            }

            @Override
            public E next() {
                if (next >= copy.size())
                    throw new NoSuchElementException();
                canRemove = true;
                return copy.get(next++);
            }

            @Override
            public void remove() {
                if (!canRemove)
                    throw new IllegalStateException();
                canRemove = false;
                StandInListenableList.this.remove(copy.get(next - 1));
            }
        };
    }

    @Override
    public List<E> subList(int fromIndex, int toIndex) {
        return Collections.unmodifiableList(snapshot().subList(fromIndex, toIndex));
    }
}
