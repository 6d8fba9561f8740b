/*
 * Answers every ArbokatGraphicsOverlay authentication challenge, whatever its kind or source, by
 * continuing with the single credential given at construction.
 */
package com.evnoren.arbokatapp_for_arcgis.controller;

import com.esri.arcgisruntime.security.AuthenticationChallenge;
import com.esri.arcgisruntime.security.AuthenticationChallengeHandler;
import com.esri.arcgisruntime.security.AuthenticationChallengeResponse;
import com.esri.arcgisruntime.security.UserCredential;

class AuthenticationHandler implements AuthenticationChallengeHandler {

    /**
     * Fixed for the handler's lifetime; a new handler is needed to switch credentials.
     */
    private UserCredential credential;

    AuthenticationHandler(UserCredential credential) {
        this.credential = credential;
    }

    @Override
    public AuthenticationChallengeResponse handleChallenge(AuthenticationChallenge authenticationChallenge) {
        return new AuthenticationChallengeResponse(
                AuthenticationChallengeResponse.Action.CONTINUE_WITH_CREDENTIAL,
                credential
        );
    }
}
