/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): the read-only
 * list of parts of a Polygon or Polyline.
 */
package com.esri.arcgisruntime.geometry;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ImmutablePartCollection extends AbstractList<ImmutablePart> {

    private final List<ImmutablePart> parts;

    ImmutablePartCollection(List<ImmutablePart> parts) {
        this.parts = Collections.unmodifiableList(new ArrayList<>(parts));
    }

    @Override
    public ImmutablePart get(int index) {
        return parts.get(index);
    }

    @Override
    public int size() {
        return parts.size();
    }
}
