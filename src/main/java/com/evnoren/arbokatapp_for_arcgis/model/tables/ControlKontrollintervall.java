/*
 * Caches control intervals as a two-level map, first by table name and then by code table name,
 * which init loads from LocalDBHandler; before init the map is empty.
 */
package com.evnoren.arbokatapp_for_arcgis.model.tables;

import com.evnoren.arbokatapp_for_arcgis.controller.LocalDBHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Auf das ControlKontrollintervall-Objekt lassen sich die eingestellten Kontrollintervalle abfragen.
 *
 */
public class ControlKontrollintervall {
    private static ControlKontrollintervall controlKontrollintervall;
    private Map<String, Map<String, Integer>> intervalle;

    private ControlKontrollintervall() {
        intervalle = new HashMap<>();
    }

    public static ControlKontrollintervall getInstance() {
        if (controlKontrollintervall == null) {
            controlKontrollintervall = new ControlKontrollintervall();
        }
        return controlKontrollintervall;
    }

    public void init() {
        intervalle = LocalDBHandler.getInstance().queryKontrollintervalle();
    }

    public int getKontrollintervall(String tabelleName, String codeTabellenName) {

        // A missing outer or inner key, or a null inner map, gives 0, so 0 means no interval is
        // configured for that pair.
        if (intervalle.containsKey(tabelleName) && intervalle.get(tabelleName) != null) {
            if (intervalle.get(tabelleName).containsKey(codeTabellenName)) {
                return intervalle.get(tabelleName).get(codeTabellenName);
            }
        }
        return 0;
    }
}
