package com.evnoren.arbokatapp_for_arcgis.model.ServiceItems;

import com.google.gson.annotations.SerializedName;

/**
 * Control-Item for mobile output
 */
public class Control_MobileOutputControl {

    /**
     * Every value, including date, status and upload, is kept as the raw string Gson reads; keys
     * absent from the JSON leave the field null.
     */
    @SerializedName("Id")
    public String id;                   // Id for this Table_Item
    @SerializedName("Bearbeiter")
    public String bearbeiter;           // Name of User who created data
    @SerializedName("GUID_Output")
    public String guid_output;          // GUID for output data
    @SerializedName("GUID_Baum")
    public String guid_baum;            // GUID of Baum
    @SerializedName("Datum")
    public String datum;                // Date
    @SerializedName("Status")
    public String status;               // Status of data
    @SerializedName("Type")
    public String type;                 // Type of data
    @SerializedName("Upload")
    public String upload;
}
