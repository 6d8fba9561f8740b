package com.evnoren.arbokatapp_for_arcgis.model;

import com.evnoren.arbokatapp_for_arcgis.controller.LocalDBHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide holder of table definitions, keyed by table name; empty until init is called.
 */
public class Metadata
{
    private static Metadata instance = null;

    private Map<String, Table> db_tables;

    private Metadata()
    {
        db_tables = new HashMap<>();
    }

    /**
     * Synchronized so concurrent first calls share one instance.
     */
    public static synchronized Metadata getInstance()
    {
        if (null == instance)
            instance = new Metadata();
        return instance;
    }

    public void init(List<Table> tables)
    {
        // Replaces the whole map, so tables from an earlier init are dropped.
        db_tables = new HashMap<>();

        for (Table t : tables)
        {
            // Fields come from the local metadata store, not from the passed tables.
            for (Field field : LocalDBHandler.getInstance().queryTableInfoFromMetadata(t.getName()))
                t.setField(field);
            // A repeated table name overwrites the earlier entry.
            db_tables.put(t.getName(), t);
        }
    }

    /**
     * Returns Table-Object to given TableName.
     *
     * @param tableName
     * @return
     */
    public Table getTable(String tableName)
    {
        // Unknown names yield null.
        if (db_tables.containsKey(tableName))
            return db_tables.get(tableName);
        return null;
    }

    /**
     * Checks if there is a table to give name.
     *
     * @param tableName
     * @return
     */
    public boolean hasTable(String tableName)
    {
        return db_tables.containsKey(tableName);
    }

    /**
     * Checks if given table has a field with given name.
     *
     * @param tableName
     * @param fieldName
     * @return
     */
    public boolean hasField(String tableName, String fieldName)
    {
        if (db_tables.containsKey(tableName))
        {
            if (db_tables.get(tableName).getField(fieldName) != null)
                return true;
        }

        return false;
    }

    /**
     * Returns a collection with all tables
     *
     * @return
     */
    public Set<Map.Entry<String, Table>> getTables() { return db_tables.entrySet(); }

    /**
     * Returns the fieldnames of the given table as comma seperated values.
     *
     * @param tableName
     * @return
     */
    public String getFieldNamesAsCSV(String tableName)
    {
        // The table must be registered; check hasTable first.
        return db_tables.get(tableName).getFieldnamesAsString();
    }
}
