/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): a polygon fill
 * with an outline. Colour is ARGB. getStyle/getOutline are read by the stand-in's map view for
 * drawing.
 */
package com.esri.arcgisruntime.symbology;

public class SimpleFillSymbol extends Symbol {

    public enum Style {
        /**
         * The real enum also has hatched styles such as CROSS, plus NULL.
         */
        SOLID
    }

    private final Style style;
    private volatile int color;
    private final SimpleLineSymbol outline;

    public SimpleFillSymbol(Style style, int color, SimpleLineSymbol outline) {
        this.style = style;
        this.color = color;
        this.outline = outline;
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

    /** May be null. */
    public SimpleLineSymbol getOutline() {
        return outline;
    }
}
