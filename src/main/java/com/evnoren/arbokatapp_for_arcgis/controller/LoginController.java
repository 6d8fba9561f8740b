/*
 * Drives the demo login flow in steps that must run in order: startWithoutDB lists two fixed
 * cadastre names; oAS_AuswahlListView checks storage permission and lists two fixed control
 * processes; oAS_SelectKontrollgebiet reveals the confirm button;
 * oAS_SelectKontrollgebiet_ButtonClick starts prepareDownload. The fields katasternamen and
 * kontrollvorgangItemList carry the choices from one step to the next, and list positions index
 * into them. The chosen values go into igInterface static fields and into the "UserSettings"
 * preferences. Fragments replace main_layout when CContext.isMA() is true and login_activity
 * otherwise. Background threads reach the UI through the main-looper handler or through Progress.
 */
package com.evnoren.arbokatapp_for_arcgis.controller;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.activities.LoginActivity;
import com.evnoren.arbokatapp_for_arcgis.activities.MainActivity;
import com.evnoren.arbokatapp_for_arcgis.controller.network.Network;
import com.evnoren.arbokatapp_for_arcgis.model.CProperties;
import com.evnoren.arbokatapp_for_arcgis.model.ServiceItems.KontrollvorgangItem;
import com.evnoren.arbokatapp_for_arcgis.model.ServiceItems.ServiceItem;
import com.evnoren.arbokatapp_for_arcgis.model.tables.CodeTables;
import com.evnoren.arbokatapp_for_arcgis.model.tables.ControlTables;
import com.evnoren.arbokatapp_for_arcgis.view.MyProgressDialog;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.AuswahlKatasterFragment;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.AuswahlKontrollvorgangFragment;

import java.util.ArrayList;
import java.util.List;

public class LoginController {

    /**
     * Used for every fragment replace and to find the "kontrollgebiet_dialog" fragment again by
     * its tag.
     */
    private FragmentManager fragmentManager;
    /**
     * Set only by createAuswahlListViewKataster, so showKVProgress can index it only after that
     * method has run.
     */
    String[] katasternamen;
    private final Handler handler;
    /**
     * Filled on a worker thread in showKVProgress, then read by createSelectKV and prepareDownload
     * by list position.
     */
    private List<KontrollvorgangItem> kontrollvorgangItemList;

    public LoginController(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        // Bound to the main looper, so runnables posted from worker threads run on the UI thread
        // whatever thread built this controller.
        this.handler = new Handler(CContext.getContext().getMainLooper());
    }

    /**
     * If the connectivity check throws, the cadastre list is never shown and the exception goes to
     * ExceptionController instead.
     */
    public void startWithoutDB(){
        try {
            Network.checkInternetAccessAndConnection();
            createAuswahlListViewKataster();
        } catch (Exception e) {
            ExceptionController.showException(e);
        }
    }

    // wenn auf den Select of Kontrollvorgang button geklickt wird
    private void prepareDownload(int position) {

        // Horizontal dialog with a maximum of 4, advanced once per stage: 1 download, 2 database
        // creation, 3 table init, 4 done.
        Progress.showDialog(MyProgressDialog.Style.horizontal, "Bitte warten...", "Baumdaten werden heruntergeladen...");
        Progress.showProgressNumber(false);
        Progress.setMax(4);
        Progress.setProgress(0);

        // All downloading and database work runs off the UI thread; Progress and the activity
        // calls post their UI work back themselves.
        new Thread(() -> {

            try {
                // A position outside the list throws here, and the catch below handles it like any
                // other failure.
                igInterface.KONTROLLVORGANGITEM = kontrollvorgangItemList.get(position);
                // Both saves run before the status check, so cadastre and item are stored even
                // when no download follows.
                saveKatasterDataLocal();
                saveKontrollvorgangLocal();

                // Only demo users, or items with status 0 or 3, reach the download; for any other
                // status the thread ends after saving.
                if (CheckUserPermission.isDemoUser() || igInterface.KONTROLLVORGANGITEM.getStatus() == 0 || igInterface.KONTROLLVORGANGITEM.getStatus() == 3) {

                    Progress.setProgress(1);
                    List<ServiceItem> serviceItemList = igInterface.downloadKV(CProperties.CLOUDID);

                    Progress.setProgress(2);
                    Progress.updateMessage("Datenbank wird erzeugt...");

                    // An empty result or an empty first item counts as an empty schema and is
                    // thrown, so the catch deletes the database.
                    if(serviceItemList.size() == 0 || serviceItemList.get(0).data.size() == 0){
                        throw new Exception("Es ist ein Fehler beim Erstellen der Datenbank aufgetreten: Das Datenbankschema ist leer.");
                    }

                    // The database is created and checked before CodeTables and ControlTables are
                    // initialised, and only then is the demo user written.
                    LocalDBHandler.getInstance().createDB(serviceItemList);
                    LocalDBHandler.getInstance().checkIfDatabaseIsOK();

                    Progress.setProgress(3);
                    CodeTables.getInstance().init();
                    ControlTables.getInstance().init();

                    LocalDBHandler.getInstance().setDemoUserIntoControlUser();

                    Progress.setProgress(4);
                    Progress.hideDialog();

                    // Inside MainActivity the screen is refreshed in place on the UI thread; from
                    // LoginActivity, MainActivity is started instead.
                    if (CContext.isMA()) {
                        CContext.getActivity().runOnUiThread(() -> {
                            // Set User Permissions
                            ((MainActivity) CContext.getContext()).setUserPermissions();
                            // Load Data from Database and display
                            ((MainActivity) CContext.getContext()).loadDataFromDB();
                            // check MenuItems
                            ((MainActivity) CContext.getContext()).checkMenuItems();
                        });
                    } else {
                        // start MainActivity after creating the database
                        ((LoginActivity) CContext.getContext()).startActivityMain();
                    }
                    // Logs the time elapsed since the last TimeSetter.start call under the label
                    // "download".
                    TimeSetter.stop("download");
                }
            } catch (Exception e) {
                // On any failure the dialog is closed, the error is shown and
                // deleteArbokatDatabase is called.
                Progress.hideDialog();
                ExceptionController.showException(e);
                LocalDBHandler.getInstance().deleteArbokatDatabase();
            }
        }).start();
    }

    public void oAS_SelectKontrollgebiet_ButtonClick(int position){
        prepareDownload(position);
    }

    /**
     * Precondition: createSelectKV must already have committed the fragment under
     * "kontrollgebiet_dialog", or the lookup finds nothing.
     */
    public void oAS_SelectKontrollgebiet(int position){
        AuswahlKontrollvorgangFragment auswahlKontrollvorgangFragment = (AuswahlKontrollvorgangFragment) fragmentManager.findFragmentByTag("kontrollgebiet_dialog");
        auswahlKontrollvorgangFragment.showButton(position);
    }

    /**
     * Continues only when external storage is writeable. Without the permission it only issues the
     * request and does not load the list.
     */
    public void oAS_AuswahlListView(int position){
        int permissionCheck = ContextCompat.checkSelfPermission(CContext.getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (CUtil.isExternalStorageWriteable()) {
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                showKVProgress(position);
            } else {
                ArbokatPermissionRequest.requestPermission(CContext.getActivity(), ArbokatPermissionRequest.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE, null);
            }
        }
    }

    private void createAuswahlListViewKataster(){

        // Fixed names; list positions 0 and 1 in showKVProgress select these two entries.
        katasternamen = new String[]{"Demo-Kataster 1", "Demo-Kataster 2"};

        Bundle bundle = new Bundle();
        bundle.putStringArray("All_Values", katasternamen);
        bundle.putString("Field_Name", "Kataster auswählen:");
        // The keys "All_Values", "Field_Name" and "Value" are the arguments that
        // AuswahlKatasterFragment receives.
        bundle.putString("Value", "");

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        AuswahlKatasterFragment fragment = new AuswahlKatasterFragment();
        fragment.setArguments(bundle);

        if(CContext.isMA()){
            fragmentTransaction.replace(R.id.main_layout, fragment, "auswahl_list_view");
        } else {
            fragmentTransaction.replace(R.id.login_activity, fragment, "auswahl_list_view");
        }

        // Put on the back stack, so Back returns to the previous screen.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        // Closes any progress dialog still open from the step before.
        Progress.hideDialog();
    }

    private void createSelectKV() {

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        AuswahlKontrollvorgangFragment auswahlKontrollvorgangFragment = new AuswahlKontrollvorgangFragment();
        // The cadastre text is set before the list is built from kontrollvorgangItemList.
        auswahlKontrollvorgangFragment.selectKatasterText = igInterface.KATASTERNAME;
        auswahlKontrollvorgangFragment.createSelectKontrollgebiet(kontrollvorgangItemList);

        if(CContext.isMA()){
            fragmentTransaction.replace(R.id.main_layout, auswahlKontrollvorgangFragment, "kontrollgebiet_dialog");
        } else {
            fragmentTransaction.replace(R.id.login_activity, auswahlKontrollvorgangFragment, "kontrollgebiet_dialog");
        }

        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void showKVProgress(int position) {
        Progress.showDialog(MyProgressDialog.Style.circle, "Einen Moment bitte...", "Kontrollbereiche werden geladen...");

        // Set on the calling thread before the worker starts, so the name is already in place when
        // createSelectKV reads it.
        igInterface.KATASTERNAME = katasternamen[position];

        new Thread(() -> {
            try
            {
                // A new list replaces the previous one each time; its positions match those passed
                // to prepareDownload.
                kontrollvorgangItemList = new ArrayList<>();
                kontrollvorgangItemList.add(new KontrollvorgangItem(0, 0, "Demo Kontrollvorgang 1", "Arbokat", "", ""));
                kontrollvorgangItemList.add(new KontrollvorgangItem(1, 0, "Demo Kontrollvorgang 2", "Arbokat", "", ""));

                // The fragment transaction is posted through the main-looper handler.
                runOnUiThread(this::createSelectKV);

            } catch (Exception e) {
                runOnUiThread(() -> new AlertDialog.Builder(CContext.getContext())
                        .setTitle("Hinweis")
                        .setMessage(e.getMessage())
                        .setNegativeButton("OK", null)
                        .setCancelable(false)
                        .show());
            }
            // Runs after success and after failure alike; Progress posts the dismissal to the UI
            // thread itself.
            Progress.hideDialog();
        }).start();
    }

    private void saveKontrollvorgangLocal()
    {
        SharedPreferences sharedPref = CContext.getContext().getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // serialize
        Gson gson = new Gson();
        // The whole selected item is stored as JSON under "kv_item" in the same "UserSettings"
        // file used for the cadastre.
        String item = gson.toJson(igInterface.KONTROLLVORGANGITEM);

        editor.putString("kv_item", item);
        editor.apply();
    }

    private void saveKatasterDataLocal()
    {
        SharedPreferences sharedPref = CContext.getContext().getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("katastername", igInterface.KATASTERNAME);
        // hasPermission is reset to false whenever a cadastre is saved.
        editor.putBoolean("hasPermission", false);
        editor.apply();
    }

    /**
     * Posts to the handler bound to the main looper in the constructor.
     */
    private void runOnUiThread(Runnable runnable){
        handler.post(runnable);
    }
}
