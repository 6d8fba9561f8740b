/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): answers
 * authentication challenges. Called on a background thread; may block until the user answers.
 */
package com.esri.arcgisruntime.security;

public interface AuthenticationChallengeHandler {

    AuthenticationChallengeResponse handleChallenge(AuthenticationChallenge challenge);
}
