/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): the signed-in
 * user of a Portal; only the user name is known.
 */
package com.esri.arcgisruntime.portal;

public class PortalUser {

    private final String username;

    /**
     * The real PortalUser also has a full name and email.
     */
    PortalUser(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
