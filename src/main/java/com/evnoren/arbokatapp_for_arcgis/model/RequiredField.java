/*
 * Holds a field name with two flags, all fixed by the constructor, and decides by exact,
 * case-sensitive name match whether the field applies to a single Baum or to a Gruppe.
 */
package com.evnoren.arbokatapp_for_arcgis.model;

public class RequiredField {

    private String fieldName = "";
    private boolean isKVS = false;
    private boolean isTypeText = false;

    public RequiredField(String fieldName, boolean isKVS, boolean isTypeText){
        this.fieldName = fieldName;
        this.isKVS = isKVS;
        this.isTypeText = isTypeText;
    }

    public String getFieldName() {return fieldName;}
    public boolean isKVS() {return isKVS;}
    public boolean isTypeText() {return isTypeText;}

    /**
     * Every name except Bewertung_Gruppe counts as relevant; fieldName must not be null, or equals
     * throws here.
     */
    public boolean isRelevantForSingleBaum(){
        return !fieldName.equals("Bewertung_Gruppe");
    }
    public boolean isRelevantForGruppe(){
        // Five names are excluded for a Gruppe; any other name, Bewertung_Gruppe included, returns
        // true.
        if (fieldName.equals("Art_botanisch"))
            return false;
        else if (fieldName.equals("Art_deutsch"))
            return false;
        else if (fieldName.equals("Bewertung_Wurzel"))
            return false;
        else if (fieldName.equals("Bewertung_Stamm"))
            return false;
        else if (fieldName.equals("Bewertung_Krone"))
            return false;

        return true;
    }
}
