/*
 * Holds the name of a code table and the names of its code and value columns. The three strings
 * are set in the constructor and are only read after that, through capitalized accessors.
 */
package com.evnoren.arbokatapp_for_arcgis.model;

public class CodeRelation {
    private String code_table_name;
    private String code_column;
    private String value_column;

    public CodeRelation(String code_table_name, String code_column, String value_column) {
        this.code_table_name = code_table_name;
        this.code_column = code_column;
        this.value_column = value_column;
    }

    public String CodeTableName() {
        return code_table_name;
    }

    public String CodeColumn() {
        return code_column;
    }

    public String ValueColumn() {
        return value_column;
    }
}
