/*
 * Gson fills both public fields from the JSON keys Id and Statement; an absent key leaves null.
 */
package com.evnoren.arbokatapp_for_arcgis.model.ServiceItems;

import com.google.gson.annotations.SerializedName;

//Class for importing data-collections
public class Control_MobileCreate {

    @SerializedName("Id")
    public String id;
    @SerializedName("Statement")
    public String statement;

}
