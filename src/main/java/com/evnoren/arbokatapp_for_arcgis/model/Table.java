package com.evnoren.arbokatapp_for_arcgis.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The internal representation of a table. It holds the table name and all fields
 * of a table in a map.
 */
public class Table
{
    private String table_name;

    /**
     * The fields of the current table for an instance.
     */
    private Map<String, Field> fields;

    /**
     * A LinkedHashMap keeps fields in insertion order, which the CSV output follows.
     */
    public Table(String name)
    {
        fields = new LinkedHashMap<>();
        this.table_name = name;
    }

    public void setField(Field newField)
    {
        // A field with an existing name replaces the old one in its original position.
        fields.put(newField.getName(), newField);
    }

    public Field getField(String fieldName)
    {
        if (fields.containsKey(fieldName))
            return fields.get(fieldName);

        return null;
    }

    public String getName(){ return table_name; }

    public ArrayList<Field> getFields()
    {
        // Returns a new list, so changes to it leave the table unchanged.
        return new ArrayList<Field>(fields.values());
    }

    /**
     * Converts all fieldnames into a comma seperated string. The 'Nummer' field
     * is placed directly before the 'X' field.
     *
     * @return
     */
    public String getFieldnamesAsString()
    {
        // Fields Nummer, A, X, B give "A, Nummer, X, B".
        StringBuilder sb = new StringBuilder();
        Field prim_field = fields.get("Nummer");
        String separator = "";

        for (Field field : fields.values())
        {
            String name = field.getName();
            switch ( name )
            {
                case "Nummer":
                    // Nummer is not written at its own position, only just before X.
                    prim_field = field;
                    break;
                case "X":
                    // Name of 'Nummer' field goes right before 'X', if the table has one.
                    if (prim_field != null) {
                        sb.append( separator );
                        sb.append(prim_field.getName());
                        separator = ", ";
                    }
                    sb.append( separator );
                    sb.append(field.getName());
                    separator = ", ";
                    break;
                default:
                    sb.append(separator);
                    sb.append(field.getName());
                    // The separator is set after the first field written.
                    if (separator.isEmpty()) separator = ", ";
                    break;
            }
        }

        return sb.toString();
    }
}
