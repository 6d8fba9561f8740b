/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting.data.PieData): the data of a pie chart
 * (one data set). Values are never written on the slices by the stand-in chart.
 */
package com.github.mikephil.charting.data;

public class PieData {

    private final PieDataSet dataSet;
    private boolean drawValues = true;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    /**
     * Number of slices.
     */
    public int getEntryCount() {
        return dataSet == null ? 0 : dataSet.getEntries().size();
    }

    /**
     * Value of slice i.
     */
    public float getValue(int index) {
        return dataSet.getEntries().get(index).getValue();
    }

    /**
     * Resolved colour of slice i.
     */
    public int getColor(int index) {
        return dataSet.getColor(index);
    }
}
