/*
 * Settings for one configurable field: database name, alias, default value, and int-coded
 * required, aktiv, typ and width values, all fixed at construction. The getters expose alias,
 * required, default value, aktiv and typ.
 */
package com.evnoren.arbokatapp_for_arcgis.model;

public class ControlFeld {
    private String dbFeldname;
    private String alias;
    /**
     * required and aktiv are ints rather than booleans, so callers test their numeric value.
     */
    private int required;
    private String defaultValue;
    private int aktiv;
    private int typ;
    private int fieldWidth;

    public ControlFeld(String dbFeldname, String alias, int required, String defaultValue, int aktiv, int typ, int fieldWidth) {
        this.dbFeldname = dbFeldname;
        this.alias =  alias;
        this.required = required;
        this.defaultValue = defaultValue;
        this.aktiv = aktiv;
        this.typ = typ;
        this.fieldWidth = fieldWidth;
    }

    public String getAlias() {
        return alias;
    }

    public int getRequired() {
        return required;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public int getAktiv() {
        return aktiv;
    }

    public int getTyp() {
        return typ;
    }
}
