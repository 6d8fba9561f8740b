/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): a point symbol.
 * Colour is ARGB, size in DIP. getStyle/getSize/getOutline are read by the stand-in's map view for
 * drawing and hit testing.
 */
package com.esri.arcgisruntime.symbology;

public class SimpleMarkerSymbol extends Symbol {

    public enum Style {
        /**
         * The real enum also has DIAMOND, SQUARE and X.
         */
        CIRCLE,
        CROSS,
        TRIANGLE
    }

    private final Style style;
    private volatile int color;
    private final float size;
    private volatile SimpleLineSymbol outline;

    public SimpleMarkerSymbol(Style style, int color, float size) {
        this.style = style;
        this.color = color;
        this.size = size;
    }

    public Style getStyle() {
        return style;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** Size in DIP. */
    public float getSize() {
        return size;
    }

    /** May be null. */
    public SimpleLineSymbol getOutline() {
        return outline;
    }

    public void setOutline(SimpleLineSymbol outline) {
        this.outline = outline;
    }
}
