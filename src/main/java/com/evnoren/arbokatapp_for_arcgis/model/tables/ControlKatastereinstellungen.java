/*
 * Holds the first row of control_Katastereinstellungen as a column-to-value map and answers
 * settings from it, using fixed fallbacks when a column is absent. init reads the column list from
 * Metadata and replaces the map. Before init the map is empty, so every getter returns its
 * fallback.
 */
package com.evnoren.arbokatapp_for_arcgis.model.tables;

import com.evnoren.arbokatapp_for_arcgis.controller.CUtil;
import com.evnoren.arbokatapp_for_arcgis.controller.LocalDBHandler;
import com.evnoren.arbokatapp_for_arcgis.model.Field;
import com.evnoren.arbokatapp_for_arcgis.model.Metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Das ControlKatastereinstellungen-Objekt bietet Methoden um Informationen bezüglich der
 * control_Katastereinstellungen-Tabelle zu beziehen.
 * So kann über dessen Methoden stets eine Aussage zu der Kontrolltype, der Gruppentabelle, der DB_Version
 * oder zur Baumnummer erhalten werden.
 *
 */

public class ControlKatastereinstellungen {

    private static ControlKatastereinstellungen instance;

    private Map<String, Object> values;


    private ControlKatastereinstellungen() {
        values = new HashMap<>();
    }

    public static ControlKatastereinstellungen getInstance() {
        if (instance == null) {
            instance = new ControlKatastereinstellungen();
        }
        return instance;
    }

    public void init() {
        ArrayList<Field> fieldNames = Metadata.getInstance().getTable("control_Katastereinstellungen").getFields();
        values = LocalDBHandler.getInstance().queryFirstRow("control_Katastereinstellungen", fieldNames);
    }

    /**
     * Getter für die Kontrolltyp-Information. Ist kein Kontrolltyp hinterlegt, wird 1 zurückgegeben.
     *
     * @return nKontrolle_Typ
     */
    public int getnKontrolle_Typ() {
        // Reads the Kontrolle_Type column; when that column is absent, the fallback is 1.
        if (values.containsKey("Kontrolle_Type")) {
            return CUtil.makeObjectToInt(values.get("Kontrolle_Type"));
        }
        return 1;
    }

    public String getGruppentabelle() {
        if (values.containsKey("Gruppentabelle")) {
            return CUtil.makeObjectToString(values.get("Gruppentabelle"));
        }
        // Unlike the numeric getters, this one returns null when the column is missing, so callers
        // must handle a missing group table.
        return null;
    }

    public boolean checkBaumNr() {
        int checkBaumNr = 0;
        if (values.containsKey("Check_Baum_Nr")) {
            checkBaumNr = CUtil.makeObjectToInt(values.get("Check_Baum_Nr"));
        }
        // True only for a stored value of exactly 1; a missing column counts as 0.
        return checkBaumNr == 1;
    }

    public boolean showBaumnummer() {
        int showBaumnummer = 0;
        if (values.containsKey("Show_Baum_Nr")) {
            showBaumnummer = CUtil.makeObjectToInt(values.get("Show_Baum_Nr"));
        }
        // Inverted compared with checkBaumNr: true when the column is missing or holds 0, false
        // for 1 or any other value.
        return showBaumnummer == 0;
    }

    public  String getDB_Version() {
        if (values.containsKey("DB_Version")) {
            return CUtil.makeObjectToString(values.get("DB_Version"));
        }
        // A missing DB_Version column yields this fixed string.
        return "4.0.0";
    }
}
