/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting.highlight.Highlight): a highlighted
 * value of a chart. Only passed as null (clear the highlights), so it holds nothing.
 */
package com.github.mikephil.charting.highlight;

public class Highlight {
}
