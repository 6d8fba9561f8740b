/*
 * Pairs a fixed display name with a checked flag; only the flag can be changed after construction.
 */
package com.evnoren.arbokatapp_for_arcgis.model.item;

public class CheckBoxListItem {

    private String pname;
    private boolean checked;

    public CheckBoxListItem(String _pname, boolean _checked) {
        pname = _pname;
        checked = _checked;
    }

    public String getName() {
        return pname;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

}
