/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): a portal. It
 * contacts no server. Without loginRequired it loads at once, anonymously (getUser() null). With
 * loginRequired, loadAsync asks the handler registered with AuthenticationManager (on a background
 * thread): a UserCredential with a non-empty user name gives LOADED and a PortalUser of that
 * (trimmed) name; Cancel, an empty name or no handler give FAILED_TO_LOAD with a load error. No
 * password is checked. Listeners run on the main thread.
 */
package com.esri.arcgisruntime.portal;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.loadable.StandInLoadable;
import com.esri.arcgisruntime.security.AuthenticationChallenge;
import com.esri.arcgisruntime.security.AuthenticationChallengeHandler;
import com.esri.arcgisruntime.security.AuthenticationChallengeResponse;
import com.esri.arcgisruntime.security.AuthenticationManager;
import com.esri.arcgisruntime.security.UserCredential;

import java.net.URI;

public class Portal extends StandInLoadable {

    private final String url;
    private final boolean loginRequired;
    private volatile PortalUser user;

    public Portal(String url, boolean loginRequired) {
        this.url = url;
        this.loginRequired = loginRequired;
    }

    /** The signed-in user; null before loading and for an anonymous portal. */
    public PortalUser getUser() {
        return user;
    }

    @Override
    protected void onLoad() {
        if (!loginRequired) {
            loadFinished(null);
            return;
        }
        Thread thread = new Thread(this::signIn, "Portal sign-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void signIn() {
        AuthenticationChallengeHandler handler = AuthenticationManager.getAuthenticationChallengeHandler();
        if (handler == null) {
            loadFinished(new ArcGISRuntimeException("Authentication required.", "No AuthenticationChallengeHandler is set."));
            return;
        }
        AuthenticationChallengeResponse response;
        try {
            response = handler.handleChallenge(new AuthenticationChallenge(host()));
        } catch (RuntimeException e) {
            loadFinished(new ArcGISRuntimeException("Authentication failed.", e.getMessage(), e));
            return;
        }
        if (response == null || response.getAction() != AuthenticationChallengeResponse.Action.CONTINUE_WITH_CREDENTIAL) {
            loadFinished(new ArcGISRuntimeException("User canceled error.", "The sign-in was cancelled."));
            return;
        }
        Object credential = response.getParameter();
        String name = credential instanceof UserCredential ? ((UserCredential) credential).getUsername() : null;
        if (name == null || name.trim().isEmpty()) {
            loadFinished(new ArcGISRuntimeException("Invalid user name.", "No user name was given."));
            return;
        }
        // The real Portal fetches the user's profile from the server; in this stub only the typed
        // name is known.
        user = new PortalUser(name.trim());
        loadFinished(null);
    }

    private String host() {
        try {
            String host = new URI(url).getHost();
            return host != null ? host : url;
        } catch (Exception e) {
            return url;
        }
    }
}
