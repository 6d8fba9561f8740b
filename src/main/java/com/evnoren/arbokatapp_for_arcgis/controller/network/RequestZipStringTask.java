/*
 * Posts the request map to the interface URL and returns the response as text. Error statuses
 * return the server's own "Failed: " text or a message naming the status; a ZIP body, detected by
 * peeking with Network.isZip, is unpacked from its first entry; any other body is returned as
 * read. Any exception becomes "Failed: ..." and the connection is always disconnected.
 */
package com.evnoren.arbokatapp_for_arcgis.controller.network;

import android.os.AsyncTask;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.controller.ResourceProvider;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.zip.ZipInputStream;

/**
 * Sendet eine Anfrage (OperationType und Parameter) an die Schnittstelle des Servers
 * (R.string.interface_url) und gibt die Antwort als Text zurück. Eine gepackte Antwort (ZIP mit
 * einem Eintrag) wird entpackt; eine ungepackte Antwort wird unverändert zurückgegeben, so dass
 * "Failed: ..." des Servers beim Aufrufer ankommt. Verbindungsfehler ergeben "Failed: <Grund>".
 */
public class RequestZipStringTask extends AsyncTask<HashMap<String, String>, Void, String> {

    /**
     * SafeVarargs needs a final method; only params[0] is used.
     */
    @SafeVarargs
    @Override
    protected final String doInBackground(HashMap<String, String>... params) {
        HttpURLConnection connection = null;
        try {
            String url = ResourceProvider.getString(R.string.interface_url);
            connection = Network.post(url, params[0]);
            int code = connection.getResponseCode();
            try (BufferedInputStream body = Network.getBody(connection)) {
                // Error responses are never unpacked, even if they start like a ZIP archive.
                if (code >= 400) {
                    String text = Network.readText(body).trim();
                    // Keeps the server's own failure text so it is not wrapped in a second prefix.
                    if (text.contains("Failed: ")) return text;
                    return "Failed: Der Server antwortet mit HTTP-Status " + code + (text.isEmpty() ? "" : ": " + text);
                }
                // The marked stream lets isZip look ahead without losing the bytes the
                // ZipInputStream needs.
                if (Network.isZip(body)) {
                    // Entpackt wird direkt aus dem Antwortstrom, ohne das Archiv zwischenzuspeichern.
                    try (ZipInputStream zip = new ZipInputStream(body)) {
                        // An archive with no entry is reported as a failure instead of returning
                        // an empty string.
                        if (zip.getNextEntry() == null) {
                            return "Failed: Die Antwort des Servers enthält keine Daten.";
                        }
                        // Only the first entry is read; any further entries are ignored.
                        return Network.readText(zip);
                    }
                }
                // An unpacked 2xx body is returned untrimmed, unlike the error branch.
                return Network.readText(body);
            }
        } catch (Exception e) {
            // All exceptions, including unpacking errors, share this message, with the cause in
            // brackets.
            return "Failed: Der Server ist nicht erreichbar (" + e.getMessage() + ")";
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
