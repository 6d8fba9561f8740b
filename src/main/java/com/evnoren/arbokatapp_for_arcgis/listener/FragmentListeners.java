/*
 * Callbacks for picking a Kataster by list position or by name, picking a Kontrollgebiet by
 * position or by button click, and opening the Datenschutz screen.
 */
package com.evnoren.arbokatapp_for_arcgis.listener;

public interface FragmentListeners {
    void oAS_KatasterAuswahlListView(int position, final String fieldName, final String[] katasternamen);
    void oAS_SelectKatastername(final String katastername);
    void oAS_SelectKontrollgebiet(int position);
    void oAS_SelectKontrollgebiet_ButtonClick(final int position);
    void oAS_DatenschutzFragment();
}
