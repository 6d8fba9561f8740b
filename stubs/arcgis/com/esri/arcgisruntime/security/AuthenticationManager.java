/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): holds the
 * process-wide challenge handler that a Portal created with loginRequired asks for credentials.
 * There is no credential cache; CredentialCache.clear() does nothing.
 */
package com.esri.arcgisruntime.security;

public final class AuthenticationManager {

    private static volatile AuthenticationChallengeHandler challengeHandler;

    private AuthenticationManager() {
    }

    public static void setAuthenticationChallengeHandler(AuthenticationChallengeHandler handler) {
        challengeHandler = handler;
    }

    /** The handler set last; null when none was set. */
    public static AuthenticationChallengeHandler getAuthenticationChallengeHandler() {
        return challengeHandler;
    }

    public static final class CredentialCache {

        private CredentialCache() {
        }

        /** Nothing is cached, so there is nothing to clear. */
        public static void clear() {
        }
    }
}
