/*
 * Posts the client credentials as a form to the token service URL from CredentialParameters and
 * reads the JSON reply into a TokenObject. The reply is read from the error stream too, so a JSON
 * error object is parsed and, lacking "access_token", turned into an exception with the full
 * reply. Every failure is logged through ExceptionController and gives null.
 */
package com.evnoren.arbokatapp_for_arcgis.controller.network;

import android.os.AsyncTask;

import com.evnoren.arbokatapp_for_arcgis.controller.ExceptionController;
import com.evnoren.arbokatapp_for_arcgis.model.CredentialParameters;
import com.evnoren.arbokatapp_for_arcgis.model.TokenObject;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * Holt mit den Client-Zugangsdaten (App-ID und Client-Secret) einen Token vom Token-Service
 * (OAuth2, grant_type client_credentials, Antwort als JSON). Bei einem Fehler ist das Ergebnis
 * null.
 */
public class TokenHandler extends AsyncTask<CredentialParameters, Void, TokenObject> {

    @Override
    protected TokenObject doInBackground(CredentialParameters... params) {
        HttpURLConnection connection = null;
        try {
            CredentialParameters parameters = params[0];
            // Form fields for a client credentials grant; "f" set to "json" asks the service for a
            // JSON reply.
            HashMap<String, String> map = new HashMap<>();
            map.put("client_id", parameters.getApp_id());
            map.put("client_secret", parameters.getClient_secret());
            map.put("grant_type", "client_credentials");
            // Requested lifetime in minutes, sent as text.
            map.put("expiration", String.valueOf(parameters.getToken_live_in_minutes()));
            map.put("f", "json");

            connection = Network.post(parameters.getToken_service_url(), map);
            String response;
            // getBody returns the error stream for statuses from 400, so error replies are parsed
            // as well.
            try (BufferedInputStream body = Network.getBody(connection)) {
                response = Network.readText(body);
            }
            // A reply that is not JSON throws here and ends as null through the catch.
            JSONObject json = new JSONObject(response);
            // optString with a default avoids an exception when the key is missing, so the empty
            // check below decides.
            String token = json.optString("access_token", "");
            if (token.isEmpty()) {
                // e.g. {"error": {"code": 400, "message": "Invalid client_id"}}
                throw new Exception("Token service: " + response);
            }
            // Filled only after a token is known, so a half-built object is never returned.
            TokenObject tokenObject = new TokenObject();
            tokenObject.value = token;
            // expires_in is given in seconds; without it the requested lifetime applies.
            tokenObject.expire_in_milliseconds = json.has("expires_in")
                    ? json.getInt("expires_in") * 1000
                    : parameters.getToken_live_in_milliseconds();
            return tokenObject;
        } catch (Exception e) {
            // The cause is logged here because callers only see null.
            ExceptionController.logException(e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
