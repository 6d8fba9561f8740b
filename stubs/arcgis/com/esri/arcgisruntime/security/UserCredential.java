/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): a user name and
 * password credential. The stand-in checks no password and keeps only the user name.
 */
package com.esri.arcgisruntime.security;

public class UserCredential {

    private final String username;

    /**
     * The password is dropped here; the real class keeps it and has getPassword().
     */
    public UserCredential(String username, String password) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
