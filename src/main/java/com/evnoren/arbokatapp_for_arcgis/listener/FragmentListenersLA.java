package com.evnoren.arbokatapp_for_arcgis.listener;

public interface FragmentListenersLA {
    void oAS_ShowADatenschutz();
    /**
     * Login, table, cloud id and layer URL all arrive as separate plain strings.
     */
    void oAS_DemoversionFragment(final String ArcGISLogin_Username, final String ArcGISLogin_Password, final String tablename, final String cloudID, final String featureLayer_Url);
}
