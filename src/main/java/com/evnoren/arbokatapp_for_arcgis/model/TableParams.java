/*
 * Pairs a code table name with a value column name, both fixed at construction and read through
 * the two accessors.
 */
package com.evnoren.arbokatapp_for_arcgis.model;

public class TableParams {

    private String code_table_name;
    private String value_column;

    public TableParams(String code_table_name, String value_column){
        this.code_table_name = code_table_name;
        this.value_column = value_column;
    }

    public String CodeTableName(){return this.code_table_name;}
    public String ValueColumn(){return this.value_column;}

}
