/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting.components.Description): the chart's
 * description label. Only switching it off is used; the stand-in chart never draws a description.
 */
package com.github.mikephil.charting.components;

public class Description {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
