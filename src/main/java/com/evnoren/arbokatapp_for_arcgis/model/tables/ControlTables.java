/*
 * Reads the control_User table through LocalDBHandler. init registers the Bearbeiter column as a
 * plain list and two relations that pair Bearbeiter with Kennwort and with Berechtigung. init must
 * run first, because every lookup resolves its field through these maps. Each lookup calls
 * LocalDBHandler again rather than keeping results here.
 */
package com.evnoren.arbokatapp_for_arcgis.model.tables;

import com.evnoren.arbokatapp_for_arcgis.controller.LocalDBHandler;
import com.evnoren.arbokatapp_for_arcgis.model.CodeRelation;
import com.evnoren.arbokatapp_for_arcgis.model.FieldNames;
import com.evnoren.arbokatapp_for_arcgis.model.TableParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Das ControlTables-Objekt bietet die Möglichkeit mit den control_ Tabellen zu interagieren.
 * So kann über diese Klasse auf die Inhalte der control_User-Tabelle zugegriffen werden.
 *
 * @see TableParams
 * @see CodeRelation
 */

public class ControlTables {

    private static ControlTables instance;

    private Map<FieldNames, TableParams> code_params;
    private Map<FieldNames, CodeRelation> code_relations;

    private ControlTables() {
        code_params = new HashMap<>();
        code_relations = new HashMap<>();
    }

    public static ControlTables getInstance() {
        if (instance == null) {
            instance = new ControlTables();
        }
        return instance;
    }

    public void init() {
        code_params.put(FieldNames.bearbeiter, new TableParams("control_User", "Bearbeiter"));
        code_relations.put(FieldNames.kennwort, new CodeRelation("control_User", "Bearbeiter", "Kennwort"));
        code_relations.put(FieldNames.berechtigung, new CodeRelation("control_User", "Bearbeiter", "Berechtigung"));
    }

    /**
     * Liest alle Werte der control_... Tabellen aus und gibt diese zurueck.
     *
     * @param fieldName nur die enthaltenen Felder aus der code_params Liste
     * @return Liste mit den Werten der Tabelle
     */
    private List<String> getCodeTable(FieldNames fieldName) {
        return LocalDBHandler.getInstance().queryCodes(code_params.get(fieldName));
    }

    public String getControlValue(FieldNames fieldName) {
        List<String> codeValues = new ArrayList<>(getCodeTable(fieldName));

        // Returns the first Bearbeiter entry in query order, or null when the table yields none.
        if (codeValues.size() > 0) {
            return codeValues.get(0);
        } else {
            return null;
        }
    }

    public String getBerechtigung(String name) {
        TreeMap<String, List<String>> codeValueRelations = new TreeMap<>(getCodeTableRelation(FieldNames.berechtigung));

        // A user name not in the relation gets the fixed permission "3"; a known name gets the
        // first Berechtigung value of its row.
        if (codeValueRelations.containsKey(name)) {
            return codeValueRelations.get(name).get(0);
        } else {
            return "3";
        }
    }

    /**
     * z.B. control_User
     *
     * @param fieldName nur die enthaltenen Felder aus der code_relations Liste
     * @return TreeMap mit einem Vaterwert und seiner zugehoerigen Soehne(alles von der gleichen Zeile)
     */
    private TreeMap<String, List<String>> getCodeTableRelation(FieldNames fieldName) {
        return LocalDBHandler.getInstance().queryCodes(code_relations.get(fieldName));
    }

    /**
     * Liest das Kennwort zum Bearbeiter name aus.
     *
     * @param name Name des Bearbeiters
     * @return Kennwort des Bearbeiters oder null, falls keines hinterlegt ist
     */
    public String getPassword(String name) {
        TreeMap<String, List<String>> codeValuePasswords = new TreeMap<>(getCodeTableRelation(FieldNames.kennwort));

        // Checks for a missing name, a null child list and an empty one; each of these gives null.
        if (codeValuePasswords.containsKey(name) && codeValuePasswords.get(name) != null && codeValuePasswords.get(name).size() > 0) {
            return codeValuePasswords.get(name).get(0);
        } else {
            return null;
        }
    }
}
