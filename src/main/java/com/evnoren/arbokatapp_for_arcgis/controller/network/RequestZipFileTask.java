/*
 * Posts the request map to the interface URL and stores the first entry of the ZIP response as a
 * geodatabase file. The body is first checked with Network.isZip; a non-ZIP or error response is
 * read as text and returned as a "Failed: ..." message. A ZIP entry is written to a temporary file
 * in the target folder, which replaces any existing file of that name only once it is complete;
 * the finally block deletes a leftover temporary file and disconnects.
 */
package com.evnoren.arbokatapp_for_arcgis.controller.network;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.controller.MapController;
import com.evnoren.arbokatapp_for_arcgis.controller.ResourceProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.zip.ZipInputStream;

/**
 * Läd die Vektordaten eines Kartenelements (VD1) von der Schnittstelle des Servers
 * (R.string.interface_url). Die Antwort ist ein ZIP-Archiv mit einer Runtime-Geodatabase; sie wird
 * nach <MapController.MAP_DIRECTORY>/Nutzerdaten/<name>.geodatabase entpackt, wo MapItem.getPath
 * und MapController.loadOfflineMaps sie suchen. "name" ist der Name des Kartenelements aus den
 * Parametern. Rückgabe: der Pfad der Datei oder "Failed: <Grund>".
 */
public class RequestZipFileTask extends AsyncTask<HashMap<String, String>, Void, String> {

    /**
     * SafeVarargs on an instance method requires it to be final; the task only reads params[0].
     */
    @SafeVarargs
    @Override
    protected final String doInBackground(HashMap<String, String>... params) {
        HttpURLConnection connection = null;
        File tmpFile = null;
        try {
            // The same map is posted to the server below, so "name" is sent as a form field too.
            String name = params[0].get("name");
            if (TextUtils.isEmpty(name)) {
                return "Failed: Das Kartenelement hat keinen Namen.";
            }
            // Checked before any network traffic, so a missing folder costs no request.
            if (MapController.MAP_DIRECTORY == null) {
                return "Failed: Der Kartenordner ist nicht festgelegt.";
            }

            String url = ResourceProvider.getString(R.string.interface_url);
            // Every entry of the map, not just name, is sent as a form field.
            connection = Network.post(url, params[0]);
            int code = connection.getResponseCode();
            try (BufferedInputStream body = Network.getBody(connection)) {
                // isZip only peeks at the first bytes, so the text branch still reads the whole
                // body.
                if (code >= 400 || !Network.isZip(body)) {
                    // Ein ungepackter Inhalt ist keine Datei, sondern eine Meldung des Servers.
                    String text = Network.readText(body).trim();
                    // A server message already in the "Failed: " form is passed on unchanged, so
                    // it is not prefixed twice.
                    if (text.contains("Failed: ")) return text;
                    if (code >= 400) {
                        return "Failed: Der Server antwortet mit HTTP-Status " + code + (text.isEmpty() ? "" : ": " + text);
                    }
                    return "Failed: Der Server hat keine Vektordaten gesendet" + (text.isEmpty() ? "." : ": " + text);
                }

                // The user-data folder sits under MAP_DIRECTORY; a file that cannot be created
                // fails with the folder's path.
                File directory = new File(MapController.MAP_DIRECTORY, MapController.USERMAP_DIRECTORY);
                if (!directory.exists() && !directory.mkdirs()) {
                    return "Failed: Der Ordner " + directory.getAbsolutePath() + " konnte nicht angelegt werden.";
                }
                // The file name is the element name plus ".geodatabase", so a second download
                // under the same name replaces the first.
                File target = new File(directory, name + ".geodatabase");

                // Zuerst in eine temporäre Datei, deren Name von loadOfflineMaps nicht gelistet
                // wird; erst die vollständige Datei erhält den endgültigen Namen.
                try (ZipInputStream zip = new ZipInputStream(body)) {
                    // Only the first entry of the archive is read; an empty archive is reported
                    // rather than creating an empty file.
                    if (zip.getNextEntry() == null) {
                        return "Failed: Die Antwort des Servers enthält keine Datei.";
                    }
                    // Created in the same folder as the target, so the rename below moves the file
                    // within one directory.
                    tmpFile = File.createTempFile("vd1_", ".tmp", directory);
                    try (OutputStream out = new FileOutputStream(tmpFile)) {
                        copy(zip, out);
                    }
                }
                // The old file must go first, since renameTo onto an existing file is not
                // dependable on every file system.
                if (target.exists() && !target.delete()) {
                    return "Failed: Die vorhandene Datei " + target.getAbsolutePath() + " konnte nicht ersetzt werden.";
                }
                if (!tmpFile.renameTo(target)) {
                    return "Failed: Die Datei " + target.getAbsolutePath() + " konnte nicht geschrieben werden.";
                }
                // Clearing the reference marks success, so the finally block does not delete the
                // renamed file.
                tmpFile = null;
                return target.getAbsolutePath();
            }
        } catch (Exception e) {
            // Covers network, unpacking and file errors; a partial temporary file is removed in
            // finally.
            return "Failed: Die Vektordaten konnten nicht geladen werden (" + e.getMessage() + ")";
        } finally {
            // Runs on every early return after the temporary file was created, so no half-written
            // file is left in the folder.
            if (tmpFile != null) tmpFile.delete();
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Copies in 8 KB blocks until the end of the current ZIP entry, which ZipInputStream reports
     * as -1.
     */
    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
