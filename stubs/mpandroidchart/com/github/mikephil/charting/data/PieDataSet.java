/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting.data.PieDataSet): the entries of a pie
 * chart with their slice colours. setColors(int[], Context) takes colour RESOURCE ids and resolves
 * them through the Context; slice i gets colour i % n.
 */
package com.github.mikephil.charting.data;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {

    private final List<PieEntry> entries;
    private final String label;
    private int[] colors = {Color.rgb(140, 234, 255)};
    private boolean drawIcons = true;

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries == null ? new ArrayList<>() : entries;
        this.label = label;
    }

    public void setDrawIcons(boolean enabled) {
        this.drawIcons = enabled;
    }

    /**
     * @param colors  colour resource ids (R.color.*)
     * @param context resolves the ids to colours
     */
    public void setColors(int[] colors, Context context) {
        int[] resolved = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                resolved[i] = context.getResources().getColor(colors[i], context.getTheme());
            } else {
                resolved[i] = context.getResources().getColor(colors[i]);
            }
        }
        this.colors = resolved;
    }

    List<PieEntry> getEntries() {
        return entries;
    }

    int getColor(int index) {
        return colors[index % colors.length];
    }
}
