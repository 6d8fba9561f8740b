package com.evnoren.arbokatapp_for_arcgis.listener;

public interface FragmentListenersLA {
    void oAS_ShowADatenschutz();
    /**
     * Salutation, institution, first name, last name and e-mail all arrive as separate plain strings.
     */
    void oAS_DemoversionFragment(final String anrede, final String institution, final String vorname, final String nachname, final String email);
}
