/*
 * Caches point lists per object id, which init loads from LocalDBHandler. init replaces the whole
 * map, including any points added earlier, while addPunkte overwrites single entries.
 */
package com.evnoren.arbokatapp_for_arcgis.model.tables;

import com.evnoren.arbokatapp_for_arcgis.controller.LocalDBHandler;
import com.evnoren.arbokatapp_for_arcgis.model.Geometrie;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Das TblGeometrien bietet die Möglichkeit die in der tbl_Geometrien hinterlegten Punkte zu erhalten.
 *
 *@see Geometrie
 */

public class TblGeometrien {

    private static TblGeometrien instance;
    private Map<String, List<Geometrie>> punkte;


    private TblGeometrien() {
        punkte = new HashMap<>();
    }

    public static TblGeometrien getInstance() {
        if (instance == null) {
            instance = new TblGeometrien();
        }
        return instance;
    }

    public void init() {
        punkte = LocalDBHandler.getInstance().queryGeometrien();
    }

    public List<Geometrie> getPunkte(String objectgid) {

        if (punkte.containsKey(objectgid)) {
            return punkte.get(objectgid);
        } else {
            // The empty list is created anew on each call and is not stored, so adding to it does
            // not change the cache.
            return new ArrayList<>();
        }
    }

    public void addPunkte(String objectgid, List<Geometrie> geometrien) {
        // Replaces any earlier list for the same id; the map keeps a reference to the list the
        // caller passed in.
        punkte.put(objectgid, geometrien);
    }
}
