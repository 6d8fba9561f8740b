/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): a line symbol
 * (also the outline of markers and fills). Colour is ARGB, width in DIP. The getters are read by
 * the stand-in's map view for drawing.
 */
package com.esri.arcgisruntime.symbology;

public class SimpleLineSymbol extends Symbol {

    public enum Style {
        /**
         * The real enum also has DASH, DOT, NULL and other dash styles.
         */
        SOLID
    }

    private final Style style;
    private volatile int color;
    private final float width;

    public SimpleLineSymbol(Style style, int color, float width) {
        this.style = style;
        this.color = color;
        this.width = width;
    }

    public Style getStyle() {
        return style;
    }

    public int getColor() {
        return color;
    }

    /** Width in DIP. */
    public float getWidth() {
        return width;
    }
}
