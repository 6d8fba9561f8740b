/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): a label
 * definition kept as its JSON (web map "labelingInfo" format). fromJson checks that the text is a
 * JSON object; toJson gives it back for the stand-in's map view, which reads
 * labelExpressionInfo.expression ("return $feature.<Field>;") and minScale from it.
 */
package com.esri.arcgisruntime.arcgisservices;

import com.esri.arcgisruntime.ArcGISRuntimeException;

import org.json.JSONException;
import org.json.JSONObject;

public class LabelDefinition {

    private final String json;

    private LabelDefinition(String json) {
        this.json = json;
    }

    public static LabelDefinition fromJson(String json) {
        try {
            new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            throw new ArcGISRuntimeException("Invalid JSON.", e.getMessage(), e);
        }
        return new LabelDefinition(json);
    }

    public String toJson() {
        return json;
    }
}
