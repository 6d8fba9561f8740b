/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): the live list of
 * parts of a builder; changes to a Part from get(i) change the builder.
 */
package com.esri.arcgisruntime.geometry;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class PartCollection extends AbstractList<Part> {

    private final List<Part> parts = new ArrayList<>();

    PartCollection() {
    }

    @Override
    public Part get(int index) {
        return parts.get(index);
    }

    @Override
    public int size() {
        return parts.size();
    }

    void addPart(Part part) {
        parts.add(part);
        modCount++;
    }
}
