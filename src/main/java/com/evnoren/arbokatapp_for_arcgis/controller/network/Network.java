/*
 * Static helpers for two jobs: checking the device's connection state, and sending HTTP form posts
 * for the request tasks in this package. The connectivity checks only ask ConnectivityManager,
 * reached through CContext, and never open a socket; reachServer sends a HEAD request and must run
 * off the UI thread. A request task calls post, then getBody to get the response or error stream,
 * optionally isZip to peek at the first bytes, then readText, and finally disconnects the
 * connection itself. All requests share the same connect timeout.
 */
package com.evnoren.arbokatapp_for_arcgis.controller.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.evnoren.arbokatapp_for_arcgis.controller.CContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Statische Klasse. Prüft die Netzwerkverbindung des Geräts und stellt den Request-Tasks das
 * Senden von Formularen (HTTP POST, application/x-www-form-urlencoded, UTF-8) bereit.
 */
public class Network {

    /**
     * Timeouts in milliseconds: 15 s to connect, 60 s to read a form response; reachServer uses
     * the connect value for reading too.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 60000;

    /**
     * Gilt fuer alle Aufrufer, die den Text direkt anzeigen.
     */
    private static final String NO_CONNECTION = "Sie sind nicht mit dem Internet verbunden. Bitte prüfen Sie die WLAN- oder Mobilfunkverbindung Ihres Geräts.";

    /**
     * True, wenn das aktive Netzwerk ein WLAN- oder Mobilfunknetz ist. Fragt nur den
     * ConnectivityManager (keine Netzwerkzugriffe), darf daher im UI-Thread laufen.
     */
    public static boolean hasWifiOrMobileConnection() {
        // Any failure while asking the system, including a missing context, is treated as no
        // usable connection.
        try {
            ConnectivityManager cm = getConnectivityManager();
            if (cm == null) return false;
            // NetworkCapabilities exist from API 23; if they are null the older NetworkInfo path
            // below is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
                if (capabilities != null) {
                    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                }
            }
            // Fallback for older devices or null capabilities; the network must be connected and
            // of type WIFI or MOBILE.
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected()
                    && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_MOBILE);
        } catch (Exception e) {
            // Returns false instead of passing the exception on, so callers only ever get a yes or
            // no.
            return false;
        }
    }

    /**
     * Wirft eine Exception mit lesbarer Meldung, wenn das Gerät keine Verbindung zum Internet hat.
     * Wird im UI-Thread aufgerufen und fragt deshalb nur den Zustand des ConnectivityManagers ab.
     */
    public static void checkInternetAccessAndConnection() throws Exception {
        // Without a context or ConnectivityManager, the device counts as offline.
        ConnectivityManager cm = getConnectivityManager();
        if (cm == null) {
            throw new Exception(NO_CONNECTION);
        }
        // Looser than hasWifiOrMobileConnection: any network with the INTERNET capability or a
        // Wi-Fi, cellular or Ethernet transport counts.
        boolean connected;
        NetworkCapabilities capabilities = null;
        // On API levels below 23, capabilities stays null and the NetworkInfo branch decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        }
        // Checked outside the version branch so a null result on newer devices also falls through
        // to NetworkInfo.
        if (capabilities != null) {
            connected = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        } else {
            // An active network that is not connected, or no active network at all, counts as
            // offline.
            NetworkInfo info = cm.getActiveNetworkInfo();
            connected = info != null && info.isConnected();
        }
        // The message is NO_CONNECTION in both failure paths, so callers can show e.getMessage()
        // directly.
        if (!connected) {
            throw new Exception(NO_CONNECTION);
        }
    }

    /**
     * Prüft, ob der Server unter der URL antwortet (HTTP HEAD). Läuft in einem Worker-Thread.
     *
     * @param strict true: nur eine Antwort mit einem Status unter 400 gilt als erreichbar;
     *               false: jede HTTP-Antwort genügt
     * @param url    die zu prüfende Adresse
     */
    public static void reachServer(boolean strict, String url) throws Exception {
        // Kept outside the try so finally can release the connection whatever path is taken.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(CONNECT_TIMEOUT);
            // HEAD asks for status and headers only, so no response body is downloaded.
            connection.setRequestMethod("HEAD");
            int code = connection.getResponseCode();
            // HttpURLConnection returns -1 when the reply is not valid HTTP; that always fails,
            // and codes from 400 upward fail only when strict.
            if (code == -1 || (strict && code >= 400)) {
                throw new Exception("Der Server " + url + " antwortet nicht korrekt (HTTP-Status " + code + ").");
            }
        } catch (IOException e) {
            // Timeouts, unknown hosts and refused connections all arrive here as IOException and
            // are rewritten with the URL for display; the exception from the status check is not
            // an IOException and passes through unchanged.
            throw new Exception("Der Server " + url + " ist nicht erreichbar: " + e.getMessage());
        } finally {
            // Runs after both success and failure so the socket is not left open.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Null when CContext has no context yet; both connection checks treat that as offline.
     */
    private static ConnectivityManager getConnectivityManager() {
        Context context = CContext.getContext();
        if (context == null) return null;
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /* ------------------------------------
    Hilfsmethoden der Request-Tasks
    ------------------------------------ */

    /**
     * Sendet die Parameter als Formular (UTF-8) per POST an die URL. Null-Werte werden als leerer
     * Text gesendet. Die Antwort wird mit {@link #getBody(HttpURLConnection)} gelesen.
     */
    static HttpURLConnection post(String url, Map<String, String> parameters) throws IOException {
        // Encoded before the connection is opened, so an encoding error leaves nothing to close.
        byte[] body = encodeForm(parameters).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // Declares the exact Content-Length up front, so the body is streamed as written instead
        // of being buffered by the connection.
        connection.setFixedLengthStreamingMode(body.length);
        // Closing the stream completes the request body; the response is not read here.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        // The caller owns the returned connection: it must read the response via getBody and call
        // disconnect.
        return connection;
    }

    /**
     * Der Antwortinhalt, bei einem Fehlerstatus (ab 400) der Fehlerinhalt; nie null.
     */
    static BufferedInputStream getBody(HttpURLConnection connection) throws IOException {
        // getResponseCode waits for the response; for 400 and above the body sits in the error
        // stream, which can be null when the server sent none.
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        // Substituting an empty stream keeps the promise that the result is never null.
        if (in == null) in = new ByteArrayInputStream(new byte[0]);
        return new BufferedInputStream(in);
    }

    /**
     * True, wenn der Inhalt mit der Kennung eines ZIP-Archivs ("PK\003\004") beginnt. Die Position
     * im Stream bleibt unverändert.
     */
    static boolean isZip(BufferedInputStream in) throws IOException {
        // The read limit of 4 matches the bytes read below, so reset stays valid.
        in.mark(4);
        byte[] head = new byte[4];
        int read = 0;
        // read may return fewer bytes than asked, so it loops until 4 bytes are in or the stream
        // ends; a 2-byte body gives read == 2 and the result false.
        while (read < 4) {
            int n = in.read(head, read, 4 - read);
            if (n < 0) break;
            read += n;
        }
        // Rewinds to the marked start, so the caller can still unpack or read the full body.
        in.reset();
        return read == 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4;
    }

    /**
     * Liest den Stream vollständig als UTF-8-Text.
     */
    static String readText(InputStream in) throws IOException {
        // Collects all bytes first and decodes once, so a multi-byte UTF-8 character split across
        // two reads stays intact.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Builds key=value pairs joined by '&' in the map's iteration order, e.g. {a="x y", b=null}
     * gives "a=x+y&b="; a null or empty map gives an empty body.
     */
    private static String encodeForm(Map<String, String> parameters) throws UnsupportedEncodingException {
        StringBuilder form = new StringBuilder();
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                form.append('=');
                form.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        }
        return form.toString();
    }
}
