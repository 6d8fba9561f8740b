/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): helper of the
 * stand-in only (no SDK type). What the MapView needs from a LabelDefinition's JSON: the attribute
 * of "return $feature.<Field>;", the min scale and the text symbol's colour, size and background.
 */
package com.esri.arcgisruntime.mapping.view;

import android.graphics.Color;

import com.esri.arcgisruntime.arcgisservices.LabelDefinition;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LabelStyle {

    private static final Pattern FIELD = Pattern.compile("\\$feature\\.([A-Za-z_][A-Za-z0-9_]*)");

    final String field;
    final double minScale;
    final int color;
    final float size;
    final int backgroundColor;

    private LabelStyle(String field, double minScale, int color, float size, int backgroundColor) {
        this.field = field;
        this.minScale = minScale;
        this.color = color;
        this.size = size;
        this.backgroundColor = backgroundColor;
    }

    /** The style of a label definition, or null when its JSON cannot be read. */
    static LabelStyle of(LabelDefinition definition) {
        try {
            JSONObject json = new JSONObject(definition.toJson());
            String field = null;
            JSONObject expressionInfo = json.optJSONObject("labelExpressionInfo");
            if (expressionInfo != null) {
                Matcher matcher = FIELD.matcher(expressionInfo.optString("expression", ""));
                if (matcher.find())
                    field = matcher.group(1);
            }
            JSONObject symbol = json.optJSONObject("symbol");
            int color = Color.BLACK;
            float size = 10;
            int background = Color.TRANSPARENT;
            if (symbol != null) {
                color = color(symbol.optJSONArray("color"), Color.BLACK);
                background = color(symbol.optJSONArray("backgroundColor"), Color.TRANSPARENT);
                JSONObject font = symbol.optJSONObject("font");
                if (font != null)
                    size = (float) font.optDouble("size", 10);
            }
            return new LabelStyle(field, json.optDouble("minScale", 0), color, size, background);
        } catch (Exception e) {
            return null;
        }
    }

    /** [r, g, b, a] with 0..255 values. */
    private static int color(JSONArray rgba, int fallback) {
        if (rgba == null || rgba.length() < 3)
            return fallback;
        int alpha = rgba.length() > 3 ? rgba.optInt(3, 255) : 255;
        return Color.argb(alpha, rgba.optInt(0), rgba.optInt(1), rgba.optInt(2));
    }
}
