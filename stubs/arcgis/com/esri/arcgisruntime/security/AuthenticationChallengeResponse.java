/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): the answer to a
 * challenge: go on with a credential (a UserCredential as parameter) or cancel.
 */
package com.esri.arcgisruntime.security;

public class AuthenticationChallengeResponse {

    public enum Action {
        /**
         * The real enum has further actions, such as one for self-signed certificates.
         */
        CONTINUE_WITH_CREDENTIAL,
        CANCEL
    }

    private final Action action;
    private final Object parameter;

    public AuthenticationChallengeResponse(Action action, Object parameter) {
        this.action = action;
        this.parameter = parameter;
    }

    public Action getAction() {
        return action;
    }

    /** The credential for CONTINUE_WITH_CREDENTIAL, else usually null. */
    public Object getParameter() {
        return parameter;
    }
}
