/*
 * Keeps one lazily created client. On request, it installs the ArcGIS Runtime default challenge
 * handler, bound to the current activity, in the static AuthenticationManager.
 */
package com.evnoren.arbokatapp_for_arcgis.controller;

import com.esri.arcgisruntime.security.AuthenticationManager;
import com.esri.arcgisruntime.security.DefaultAuthenticationChallengeHandler;

public class AGSClient {
    private static AGSClient instance = null;

    public static AGSClient getInstance() {
        if (instance == null)
            instance = new AGSClient();
        return instance;
    }

    private AGSClient() {
    }

    void checkCredentials() {
        // The handler is registered globally, so it replaces any earlier handler for every later
        // authentication challenge.
        AuthenticationManager.setAuthenticationChallengeHandler(
                new DefaultAuthenticationChallengeHandler(CContext.getActivity())
        );
    }
}
