/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): a request for
 * credentials, issued by a Portal created with loginRequired. The public constructor is a helper
 * for the stand-in's Portal.
 */
package com.esri.arcgisruntime.security;

public class AuthenticationChallenge {

    private final String authenticatingHost;

    /**
     * The real challenge also has a type, a remote resource and a failure count.
     */
    public AuthenticationChallenge(String authenticatingHost) {
        this.authenticatingHost = authenticatingHost;
    }

    /** The host that asks for credentials (shown in the sign-in dialog); may be null. */
    public String getAuthenticatingHost() {
        return authenticatingHost;
    }
}
