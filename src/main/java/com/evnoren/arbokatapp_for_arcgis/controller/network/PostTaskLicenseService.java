/*
 * Background task that posts a form to a given server address and returns the trimmed response
 * text. Network.post sends the form and Network.getBody reads the body, using the error stream for
 * statuses from 400 up. Any exception, including a wrong parameter type, becomes a "Failed#..."
 * string, so onPostExecute always gets text and never null.
 */
package com.evnoren.arbokatapp_for_arcgis.controller.network;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Sendet ein Formular per POST an eine Adresse des Servers und gibt die Antwort getrimmt zurück,
 * nie null. params[0] ist die URL (String), params[1] sind die Formularfelder (Map<String, String>).
 * Kann der Server nicht erreicht werden, lautet die Antwort "Failed#<Meldung>" (Form
 * "Code#Meldung", die der Aufrufer der Demo-Anfrage anzeigt; keine Zahl für den Datenschutz).
 */
public class PostTaskLicenseService extends AsyncTask<Object, Void, String> {

    /**
     * The Map cast cannot be checked at runtime; a wrong type shows up as a ClassCastException and
     * ends in the catch below.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected String doInBackground(Object... params) {
        HttpURLConnection connection = null;
        try {
            String url = (String) params[0];
            Map<String, String> parameters = (Map<String, String>) params[1];
            connection = Network.post(url, parameters);
            // Read before the body, since getBody also depends on it to choose the stream.
            int code = connection.getResponseCode();
            try (BufferedInputStream body = Network.getBody(connection)) {
                String text = Network.readText(body).trim();
                // An error status with a body returns that body as it is; only an empty error body
                // is replaced by a message naming the status.
                if (code >= 400 && text.isEmpty()) {
                    return "Failed#Der Server antwortet mit HTTP-Status " + code + ".";
                }
                return text;
            }
        } catch (Exception e) {
            // Covers connection failures and bad parameters alike; the message text is appended in
            // brackets.
            return "Failed#Der Server ist nicht erreichbar (" + e.getMessage() + ").";
        } finally {
            // The connection is released on every path, including the early returns inside the
            // try.
            if (connection != null) connection.disconnect();
        }
    }
}
