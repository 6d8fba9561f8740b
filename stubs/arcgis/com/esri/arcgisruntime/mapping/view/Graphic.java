/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): a geometry with a
 * symbol and attributes, shown in a GraphicsOverlay. The attribute map is live, thread-safe and
 * accepts null values; the constructor copies the map it is given. Equality is identity. Every
 * change asks the owning overlay's MapView for a redraw.
 */
package com.esri.arcgisruntime.mapping.view;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.symbology.Symbol;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Graphic {

    private final Map<String, Object> attributes = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile Geometry geometry;
    private volatile Symbol symbol;
    private volatile int zIndex;
    private volatile boolean selected;
    private volatile boolean visible = true;
    /** The overlay whose graphics list holds this graphic, or null. */
    volatile GraphicsOverlay owner;

    public Graphic(Geometry geometry, Map<String, ?> attributes, Symbol symbol) {
        this.geometry = geometry;
        this.symbol = symbol;
        if (attributes != null)
            this.attributes.putAll(attributes);
    }

    public Graphic(Geometry geometry, Symbol symbol) {
        this(geometry, null, symbol);
    }

    /** The same live map on every call. */
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
        changed();
    }

    /**
     * The same symbol instance that was set. The caller may recolour it in place, so a redraw is
     * requested here as well.
     */
    public Symbol getSymbol() {
        changed();
        return symbol;
    }

    public void setSymbol(Symbol symbol) {
        this.symbol = symbol;
        changed();
    }

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
        changed();
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        changed();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed();
    }

    Symbol symbol() {
        return symbol;
    }

    int zIndex() {
        return zIndex;
    }

    boolean selected() {
        return selected;
    }

    boolean visible() {
        return visible;
    }

    private void changed() {
        GraphicsOverlay overlay = owner;
        if (overlay != null)
            overlay.changed();
    }
}
