/*
 * Gson maps the JSON keys Id and Statement to these public fields, leaving null for any key not
 * present.
 */
package com.evnoren.arbokatapp_for_arcgis.model.ServiceItems;

import com.google.gson.annotations.SerializedName;

/**
 * Item for Mobile-Control-Import
 */
public class Control_MobileInput {

    @SerializedName("Id")
    public String id;
    @SerializedName("Statement")
    public String statement;

}
