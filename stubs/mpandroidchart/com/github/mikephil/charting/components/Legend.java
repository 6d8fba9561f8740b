/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting.components.Legend): the chart's legend.
 * Only switching it off is used; the stand-in chart never draws a legend.
 */
package com.github.mikephil.charting.components;

public class Legend {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
