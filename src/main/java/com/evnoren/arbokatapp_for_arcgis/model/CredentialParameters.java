/*
 * Holds the app id, client secret, token service URL and token lifetime. The constructor derives
 * the lifetime in seconds and in milliseconds once, and nothing changes afterwards.
 */
package com.evnoren.arbokatapp_for_arcgis.model;

public class CredentialParameters {
    private int token_live_in_minutes;
    private int token_live_in_milliseconds;
    private int token_live_in_seconds;
    private String token_service_url;
    private String client_secret;
    private String app_id;

    public CredentialParameters(String app_id, String client_secret, String token_service_url, int token_live_in_minutes) {
        this.app_id = app_id;
        this.client_secret = client_secret;
        this.token_service_url = token_service_url;
        this.token_live_in_minutes = token_live_in_minutes;
        // Example: 30 minutes gives 1800 seconds here and 1,800,000 milliseconds on the next line;
        // all three values are int.
        this.token_live_in_seconds = token_live_in_minutes * 60;
        // Reads the seconds field through its getter, so this line must run after the one above;
        // in the other order it would read 0.
        this.token_live_in_milliseconds = this.getToken_live_in_seconds() * 1000;
    }

    public int getToken_live_in_minutes() {
        return token_live_in_minutes;
    }

    public int getToken_live_in_milliseconds() {
        return token_live_in_milliseconds;
    }

    private int getToken_live_in_seconds() {
        return token_live_in_seconds;
    }

    public String getApp_id() {
        return app_id;
    }

    public String getClient_secret() {
        return client_secret;
    }

    public String getToken_service_url() {
        return token_service_url;
    }
}
