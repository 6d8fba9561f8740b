/*
 * Identifies a tree by guid_baum for equality and hashing, while the sort order follows a global
 * setting: by baum_nr when ControlKatastereinstellungen shows tree numbers, otherwise by plakette
 * text. A change of that setting therefore reorders sorted lists but never changes which items are
 * equal.
 */
package com.evnoren.arbokatapp_for_arcgis.model.item;

import com.evnoren.arbokatapp_for_arcgis.model.tables.ControlKatastereinstellungen;

public class BaumIndexItem implements Comparable<BaumIndexItem> {

    public String guid_baum;
    public long baum_nr;
    private String plakette;

    /**
     * The Long is unboxed into the primitive field, so a null _baum_nr throws
     * NullPointerException.
     */
    public BaumIndexItem(String _guid_baum, Long _baum_nr, String plakette) {
        baum_nr = _baum_nr;
        guid_baum = _guid_baum;
        this.plakette = plakette;
    }

    @Override
    public int compareTo(BaumIndexItem baumIndexItem) {
        // The setting is read on each comparison, so a sort is consistent only if it does not
        // change while sorting.
        if (ControlKatastereinstellungen.getInstance().showBaumnummer()) {
            return (int) (baum_nr - baumIndexItem.baum_nr);
        } else {
            return plakette.compareTo(baumIndexItem.plakette);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (this == obj) return true;
        if (this.getClass() != obj.getClass()) return false;

        // Whatever the setting, only guid_baum decides equality; baum_nr and plakette are ignored.
        final BaumIndexItem other = (BaumIndexItem) obj;

        if (ControlKatastereinstellungen.getInstance().showBaumnummer()) {
            return guid_baum.equals(other.guid_baum);
        } else {
            return guid_baum.equals(other.guid_baum);
        }

    }

    @Override
    public int hashCode() {
        int hash = 17;
        // Hashes only guid_baum, matching equals.
        hash = 31 * hash + guid_baum.hashCode();
        return hash;
    }


}
