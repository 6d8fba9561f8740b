/*
 * Client calls to the server are bundled here as static methods. Each builds a HashMap of named
 * parameters, runs a network AsyncTask on the thread pool executor and blocks on get() until the
 * response string arrives. The download methods pass that response through checkResponse, parse it
 * as a JSON array with org.json and turn each element's "data" into typed lists with Gson,
 * wrapping any failure in a new Exception with a German message. The two static fields are shared
 * state: KATASTERNAME must be set before getAppdataServices runs, and KONTROLLVORGANGITEM before
 * downloadKV runs. sendEmail and sendDatenschutz catch their own exceptions instead of throwing.
 */
package com.evnoren.arbokatapp_for_arcgis.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.controller.network.Network;
import com.evnoren.arbokatapp_for_arcgis.controller.network.PostTaskLicenseService;
import com.evnoren.arbokatapp_for_arcgis.controller.network.RequestZipFileTask;
import com.evnoren.arbokatapp_for_arcgis.controller.network.RequestZipStringTask;
import com.evnoren.arbokatapp_for_arcgis.model.CProperties;
import com.evnoren.arbokatapp_for_arcgis.model.ServiceItems.Control_MobileCreate;
import com.evnoren.arbokatapp_for_arcgis.model.ServiceItems.Control_MobileInput;
import com.evnoren.arbokatapp_for_arcgis.model.ServiceItems.Control_MobileOutput;
import com.evnoren.arbokatapp_for_arcgis.model.ServiceItems.Control_MobileOutputControl;
import com.evnoren.arbokatapp_for_arcgis.model.ServiceItems.KontrollvorgangItem;
import com.evnoren.arbokatapp_for_arcgis.model.ServiceItems.ServiceItem;
import com.evnoren.arbokatapp_for_arcgis.model.item.MapItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Statische Klasse. Die Schnittstelle zwischen App und Server
 */
public class igInterface {
    /**
     * Sent as Parameter7 in getAppdataServices, so it must be assigned before that method is
     * called.
     */
    public static String KATASTERNAME;
    /**
     * Read only in the out-of-memory branch of downloadKV, which calls getName on it to build the
     * message.
     */
    public static KontrollvorgangItem KONTROLLVORGANGITEM;

    /* ------------------------------------
    Methoden
    ------------------------------------ */

    /**
     * Fragt die Kartenkonfiguration ab
     *
     * @return List<MapItem>
     */
    public static List<MapItem> getAppdataServices() throws Exception {
        // Stays null if no array element has table_id "1"; if several do, the last one parsed is
        // returned.
        List<MapItem> mapConf = null;
        try {
            HashMap<String, String> mapParameters = new HashMap<>();

            mapParameters.put("OperationType", "MD1");
            mapParameters.put("Parameter2", CProperties.CLOUDID);
            mapParameters.put("Parameter7", KATASTERNAME);

            // get() blocks the calling thread until the task finishes and yields its result.
            String response = new RequestZipStringTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mapParameters).get();
            // Runs before parsing so that an empty or "Failed: " response raises the server's
            // message rather than a JSON parse error.
            checkResponse(response);
            JSONArray joResponse = new JSONArray(response);

            for (int i = 0; i < joResponse.length(); i++) {
                JSONObject joCurrent = joResponse.getJSONObject(i);
                // getString throws a JSONException if the key is missing, which the catch below
                // wraps like any other error.
                if (joCurrent.getString("table_id").equals("1")) {
                    String data = joCurrent.getString("data");
                    GsonBuilder gsonBuilder = new GsonBuilder().serializeNulls();
                    // The anonymous TypeToken subclass keeps the generic type List<MapItem>, so
                    // Gson builds MapItem elements instead of untyped maps.
                    Type listType = new TypeToken<List<MapItem>>() {
                    }.getType();
                    mapConf = gsonBuilder.create().fromJson(data, listType);
                }
            }
            return mapConf;
        } catch (Exception e) {
            e.printStackTrace();
            // The original exception is only printed, not chained, so the caller sees just its
            // message after the German prefix.
            throw new Exception("Es ist ein Fehler aufgetreten. Fehlermeldung: " + e.getMessage());
        }
    }

    /**
     * Läd die Kontrollvorgänge herunter
     *
     * @return ArrayList<ServiceItem>
     */
    public static List<ServiceItem> downloadKV(String cloudID) throws Exception {
        try {
            HashMap<String, String> map = new HashMap<>();
            map.put("OperationType", "AD1");
            map.put("Parameter2", cloudID);
            // Parameter7 and Parameter9 are fixed strings here, while Parameter2 comes from the
            // cloudID argument.
            map.put("Parameter7", "Demo-Kataster");
            map.put("Parameter9", "Demo Kontrollvorgang 1");
            String response = new RequestZipStringTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, map).get();
            checkResponse(response);
            List<ServiceItem> serviceItems = new ArrayList<>();

            GsonBuilder gsonBuilder = new GsonBuilder().serializeNulls();
            Gson gson = gsonBuilder.create();
            JSONArray jaResponse = new JSONArray(response);
            for (int i = 0; i < jaResponse.length(); i++) {
                JSONObject objResponse = jaResponse.getJSONObject(i);
                String tableID = objResponse.getString("table_id");
                String jaData = objResponse.getString("data");
                // Each table_id from 3 to 6 selects the row class for its data; any other id
                // leaves listType null.
                Type listType = null;

                ServiceItem item = new ServiceItem();

                switch (tableID) {
                    case "3":
                        listType = new TypeToken<List<Control_MobileCreate>>() {
                        }.getType();
                        break;
                    case "4":
                        listType = new TypeToken<List<Control_MobileInput>>() {
                        }.getType();
                        break;
                    case "5":
                        listType = new TypeToken<List<Control_MobileOutputControl>>() {
                        }.getType();
                        break;
                    case "6":
                        listType = new TypeToken<List<Control_MobileOutput>>() {
                        }.getType();
                        break;
                }
                // One ServiceItem is added per array element whatever its id, in the order the
                // server sent them.
                item.table_id = tableID;
                item.data = gson.fromJson(jaData, listType);
                serviceItems.add(item);
            }
            return serviceItems;
        } catch (OutOfMemoryError e) {
            throw new Exception("Der Kontrollvorgang " + KONTROLLVORGANGITEM.getName() + " ist zu groß für Ihr Gerät. Bitte laden Sie einen kleineren Kontrollvorgang herunter.");
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Es ist ein Fehler beim Herunterladen des Kontrollvorgangs aufgetreten. Bitte versuchen Sie es später erneut. Fehlermeldung: " + e.getMessage());
        }
    }

    /**
     * Läd gepackte shape herunter
     */
    public static void downloadVectordata(MapItem item) throws Exception {
        try {
            // TimeSetter.stop is reached only when the download and the check succeed.
            TimeSetter.start();
            HashMap<String, String> map = new HashMap<>();
            map.put("OperationType", "VD1");
            map.put("Parameter13", item.getURL_Filename());
            map.put("name", item.getName());
            // Only the returned string is checked here; this method returns nothing to its caller.
            String response = new RequestZipFileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, map).get();
            checkResponse(response);
            TimeSetter.stop("download Vectordata");
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Es ist ein Fehler beim Herunterladen der Vektordaten aufgetreten. Fehlermeldung: " + e.getMessage());
        }
    }

    /**
     * Three checks in order: empty or null, then any "Failed: " marker, then the exact text " not
     * set". For example "Failed: no data" throws an Exception whose message is "no data", since
     * every occurrence of the marker is removed.
     */
    private static void checkResponse(String response) throws Exception {
        if (TextUtils.isEmpty(response)) {
            throw new Exception("Der Server antwortet nicht korrekt: response is empty or null.");
        }
        if (response.contains("Failed: ")) {
            response = response.replace("Failed: ", "");
            throw new Exception(response);
        }
        if (response.equals(" not set")) {
            throw new Exception("Der Server antwortet nicht korrekt: " + response + ".");
        }
    }

    /**
     * Sendet die Benutzerangaben an den Server
     */
    public static String sendEmail(String anrede, String institution, String vorname, String nachname, String email) {
        // Returns "" when an exception was caught and shown through ExceptionController, otherwise
        // the task's result.
        String response = "";
        try {
            String urlServer = ResourceProvider.getString(R.string.interface_url);
            // The connectivity check comes first; if it throws, no request is built and the catch
            // handles it.
            Network.checkInternetAccessAndConnection();
            HashMap<String, String> map = new HashMap<>();
            map.put("OperationType", "CRDU");
            map.put("ParameterDemo1", institution);
            map.put("ParameterDemo2", anrede);
            map.put("ParameterDemo3", vorname);
            map.put("ParameterDemo4", nachname);
            map.put("ParameterDemo5", email);
            // PostTaskLicenseService receives an Object array holding the URL first and the
            // parameter map second.
            Object[] params = new Object[]{urlServer, map};
            response = new PostTaskLicenseService().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params).get();
        } catch (Exception e) {
            ExceptionController.showException(e);
        }
        return response;

    }

    /**
     * Sendet den String vom Datenschutz auf den Server,
     * wenn die Daten noch nicht gesendet wurden und diese Lokal "datenschutz_server_updated" nicht auf 1 ist.
     */
    public static void sendDatenschutz(String cloudId, String eMail) {
        try {
            Network.checkInternetAccessAndConnection();
            String sharedPrefName = eMail + cloudId;
            SharedPreferences prefs = CContext.getContext().getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
            // A missing flag reads as 0, so the data is sent until the flag has been stored as 1.
            if (prefs.getInt("datenschutz_server_updated", 0) != 1) {
                // -1 means no consent date is stored, and in that case nothing is sent.
                long millis = prefs.getLong("datenschutz_datum", -1);
                if (millis != -1) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(millis);
                    String dateString = CProperties.DATETIMEFORMAT_DATE_TIME_MYSQL.format(cal.getTime());
                    // The demo status goes to the server as "1" or "0".
                    String demo = (CheckUserPermission.isDemoUser()) ? "1" : "0";
                    String urlServer = ResourceProvider.getString(R.string.license_url_datenschutz);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Parameter1", cloudId);
                    map.put("Parameter2", eMail);
                    map.put("Parameter3", dateString);
                    map.put("Parameter4", demo);
                    Object[] params = new Object[]{urlServer, map};
                    String response = new PostTaskLicenseService().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params).get();
                    if (response != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        // The response is stored as the flag, so only a response of "1" stops
                        // later sends; a non-numeric response throws NumberFormatException, which
                        // is logged below and leaves the flag unchanged.
                        editor.putInt("datenschutz_server_updated", Integer.parseInt(response));
                        editor.apply();
                    }
                }
            }
        } catch (Exception e) {
            // Errors are only logged, so the caller is not told whether the send happened.
            ExceptionController.logException(e);
        }
    }

}
