/*
 * Startup screen that signs the user in as an ArcGIS named user and, once a local database exists,
 * loads its tables and hands over to MainActivity. onCreate restores saved settings, then either
 * loads from the existing database on a background thread or starts the portal login straight
 * away. A successful login stores the user name in CProperties.BEARBEITER and SharedPreferences,
 * then login() chooses between the database path and LoginController's setup without a database.
 * Side links open platform, demo-request and privacy fragments on a back stack, and the fragment
 * callbacks route selections into LoginController.
 */
package com.evnoren.arbokatapp_for_arcgis.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.portal.Portal;
import com.esri.arcgisruntime.security.AuthenticationManager;
import com.esri.arcgisruntime.security.DefaultAuthenticationChallengeHandler;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.controller.CContext;
import com.evnoren.arbokatapp_for_arcgis.controller.ExceptionController;
import com.evnoren.arbokatapp_for_arcgis.controller.LocalDBHandler;
import com.evnoren.arbokatapp_for_arcgis.controller.LoginController;
import com.evnoren.arbokatapp_for_arcgis.controller.NotifyUser;
import com.evnoren.arbokatapp_for_arcgis.controller.Progress;
import com.evnoren.arbokatapp_for_arcgis.controller.igInterface;
import com.evnoren.arbokatapp_for_arcgis.controller.network.Network;
import com.evnoren.arbokatapp_for_arcgis.listener.FragmentListeners;
import com.evnoren.arbokatapp_for_arcgis.listener.FragmentListenersLA;
import com.evnoren.arbokatapp_for_arcgis.model.CProperties;
import com.evnoren.arbokatapp_for_arcgis.model.Metadata;
import com.evnoren.arbokatapp_for_arcgis.model.ServiceItems.KontrollvorgangItem;
import com.evnoren.arbokatapp_for_arcgis.model.tables.CodeTables;
import com.evnoren.arbokatapp_for_arcgis.model.tables.ControlKatastereinstellungen;
import com.evnoren.arbokatapp_for_arcgis.model.tables.ControlTables;
import com.evnoren.arbokatapp_for_arcgis.view.MyProgressDialog;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.ArcGISPlatformFragment;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.DatenschutzFragment;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.DemoversionFragment;

public class LoginActivity extends AppCompatActivity implements FragmentListenersLA , FragmentListeners {

    // view
    private Button btn_login;
    private ProgressBar progressBar;
    private AppBarLayout appBarLayout;

    /**
     * Built once in onCreate and reused by startActivityMain.
     */
    private Intent intent;

    /**
     * Created only in login() when no local database exists; the fragment callbacks below delegate
     * to it.
     */
    private LoginController loginProcess;

    // for the start procedure
    private String kundennummer = "";
    /**
     * Only written to SharedPreferences when not empty, see saveLoginDataLocal.
     */
    private String cloud_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_bar_login);

        // Registers this activity as the app-wide context before anything else reads it.
        CContext.setContext(this, false);

        intent = new Intent(this, MainActivity.class);

        Toolbar toolbar = findViewById(R.id.toolbar_login);
        setSupportActionBar(toolbar);
        // Toolbar and app bar stay invisible on the login screen.
        toolbar.setVisibility(View.INVISIBLE);
        appBarLayout = findViewById(R.id.appbarlayout_login);
        appBarLayout.setVisibility(View.INVISIBLE);

        progressBar = findViewById(R.id.progress_login);
        progressBar.setIndeterminate(true);

        btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is swapped for the spinner while the portal loads; loginWithNamedUser
                // restores it on failure.
                progressBar.setVisibility(View.VISIBLE);
                btn_login.setVisibility(View.GONE);
                loginWithNamedUser();
            }
        });

        TextView arcgis_platform = findViewById(R.id.textview_arcgisplatform);
        arcgis_platform.setOnClickListener(view -> {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.login_activity, new ArcGISPlatformFragment(), "demoversion");
            ft.addToBackStack(null);
            ft.commit();
        });

        TextView demoversion = findViewById(R.id.textview_demoversion);
        demoversion.setOnClickListener(view -> {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.login_activity, new DemoversionFragment(), "demoversion");
            ft.addToBackStack(null);
            ft.commit();
        });

        TextView datenschutz = findViewById(R.id.textview_datenschutz);
        datenschutz.setOnClickListener(view -> showDatenschutz());

        loadSharedPreferences();

        // With an existing database the stored settings are enough to continue without signing in
        // again; otherwise the portal login starts without waiting for a tap.
        if(LocalDBHandler.getInstance().checkIfDatabaseExist())
            showLoginProgress();
        else
            loginWithNamedUser();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // Closing a fragment from the back stack also brings the login button back.
        if (fm.getBackStackEntryCount() != 0) {
            fm.popBackStack();
            if(btn_login != null) btn_login.setVisibility(View.VISIBLE);
        }else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void oAS_SelectKatastername(String selected_kontrollvorgang) {
        // Selecting a cadastre here only closes the current fragment.
        onBackPressed();
    }

    @Override
    public void oAS_SelectKontrollgebiet(int kontrollgebiet_position) {
        loginProcess.oAS_SelectKontrollgebiet(kontrollgebiet_position);
    }

    @Override
    public void oAS_SelectKontrollgebiet_ButtonClick(int position) {
        loginProcess.oAS_SelectKontrollgebiet_ButtonClick(position);
    }

    @Override
    public void oAS_KatasterAuswahlListView(int position, String text,  String[] aKVIDs) {
        loginProcess.oAS_AuswahlListView(position);
    }

    @Override
    public void oAS_DatenschutzFragment() {}

    @Override
    public void oAS_DemoversionFragment(String anrede, String institution, String vorname, String nachname, String email) {
        showEmailProgress(anrede, institution, vorname, nachname, email);
    }

    @Override
    public void oAS_ShowADatenschutz() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.login_activity, new DatenschutzFragment(), "datenschutz_tag");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Reads the stored cadastre name, user name and the JSON-serialized KontrollvorgangItem from
     * "UserSettings" into static fields; keys that are absent leave the fields untouched.
     */
    private void loadSharedPreferences() {

        try {
            SharedPreferences preferences = getSharedPreferences("UserSettings", MODE_PRIVATE);

            if(preferences.contains("katastername"))
                igInterface.KATASTERNAME = preferences.getString("katastername","");

            if(preferences.contains("name"))
                CProperties.BEARBEITER = preferences.getString("name", "");

            Gson gson = new Gson();

            if(preferences.contains("kv_item"))
                igInterface.KONTROLLVORGANGITEM = gson.fromJson(preferences.getString("kv_item", ""), KontrollvorgangItem.class);
        }catch (Exception e){
            ExceptionController.logException(e);
        }
    }

    public void startActivityMain() {
        startActivity(intent);
        // Finishing removes the login screen, so Back in MainActivity does not return here.
        finish();
    }

    /**
     * Called from the portal's done-loading listener off the UI thread, so the choice is posted to
     * the UI thread; with a database it loads from it, otherwise LoginController runs the setup
     * without a database.
     */
    private void login() {
        runOnUiThread(() -> {
            if (LocalDBHandler.getInstance().checkIfDatabaseExist()) {
                showLoginProgress();
            } else {
                loginProcess = new LoginController(getSupportFragmentManager());
                loginProcess.startWithoutDB();
            }
        });
    }

    private void loginWithNamedUser() {
        // Without a connection no login is tried: the user gets a message and the button returns.
        if (Network.hasWifiOrMobileConnection()) {
            new Thread(() -> {
                // The default challenge handler lets the runtime show its own sign-in UI when the
                // portal asks for credentials.
                AuthenticationManager.setAuthenticationChallengeHandler(new DefaultAuthenticationChallengeHandler(this));
                // The second argument makes the portal require a signed-in user, so a successful
                // load means a named user is available.
                final Portal portal = new Portal("https://www.arcgis.com", true);
                portal.addDoneLoadingListener(() -> {
                    // back to UI thread to update the ProgressBar
                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                    });

                    // Only a LOADED portal supplies the user name; any other status brings the
                    // button back for another attempt.
                    if (portal.getLoadStatus() == LoadStatus.LOADED) {

                        CProperties.BEARBEITER = portal.getUser().getUsername();
                        // The name must be saved before login() so startWithDB sees a non-empty
                        // BEARBEITER and opens MainActivity.
                        saveLoginDataLocal();
                        login();

                    } else {
                        runOnUiThread(() -> {
                            btn_login.setVisibility(View.VISIBLE);
                        });

                    }
                });
                portal.loadAsync();
            }).start();
        } else {
            NotifyUser.setMessage("Um sich als Named User anmelden zu können, muss Ihr Gerät mit dem Internet verbunden sein.");

            runOnUiThread(() -> {
                btn_login.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            });
        }
    }

    /**
     * Runs on a background thread from showLoginProgress. Metadata is initialized from the
     * database's metadata tables first, then the code, control and cadastre-settings tables;
     * MainActivity opens only when a user name is known, otherwise the screen stays.
     */
    private void startWithDB() {

        Metadata.getInstance().init(LocalDBHandler.getInstance().queryTablesFromMetadata());

        CodeTables.getInstance().init();

        ControlTables.getInstance().init();

        ControlKatastereinstellungen.getInstance().init();

        if (!CProperties.BEARBEITER.isEmpty()) {
            startActivityMain();
        }
    }

    /**
     * Called on a background thread; sendEmail returns "code#message" and the dialog is posted to
     * the UI thread. For "200#Danke" the dialog shows "Danke" and OK closes the demo fragment; any
     * other code leaves it open; a result without '#' shows nothing.
     */
    private void getEmail(String anrede, String institution, String vorname, String nachname, String email){
        final String result = igInterface.sendEmail(anrede, institution, vorname, nachname, email);
        if(!result.isEmpty() && result.contains("#")){
            // A limit of -1 keeps empty trailing parts, and the contains check guarantees at least
            // two, so splitted[1] exists.
            String[] splitted = result.split("#", -1);

            runOnUiThread(() -> {
                new AlertDialog.Builder(LoginActivity.this)
                        .setTitle("Hinweis")
                        .setMessage(splitted[1])
                        .setNegativeButton("OK", (dialogInterface, i) -> {
                            if(splitted[0].equals("200")) {
                                FragmentManager fm = getSupportFragmentManager();
                                if (fm.getBackStackEntryCount() != 0) {
                                    fm.popBackStack();
                                }
                            }
                        })
                        .setCancelable(false)
                        .show();
            });
        }
    }

    /**
     * Empty values are skipped so stored entries are not overwritten with empty text; apply writes
     * asynchronously.
     */
    private void saveLoginDataLocal() {
        SharedPreferences.Editor editor = getSharedPreferences("UserSettings", MODE_PRIVATE).edit();

        if (!kundennummer.isEmpty()) {
            editor.putString("kunden_nr", kundennummer);
        }
        if (!cloud_id.isEmpty()) {
            editor.putString("cloud_id", cloud_id);
        }
        if (!CProperties.BEARBEITER.isEmpty()) {
            editor.putString("name", CProperties.BEARBEITER);
        }

        editor.apply();
    }

    /**
     * Keeps the database reads of startWithDB off the UI thread and hides the shared progress
     * dialog when they finish.
     */
    private void showLoginProgress(){
        new Thread(() -> {
            startWithDB();
            Progress.hideDialog();
        }).start();
    }

    private void showEmailProgress(String anrede, String institution, String vorname, String nachname, String email){
        // The dialog is shown on the calling thread before the background request starts, and the
        // worker thread hides it when getEmail returns.
        Progress.showDialog(MyProgressDialog.Style.circle, "Bitte warten...", "");

        new Thread(() -> {
            getEmail(anrede, institution, vorname, nachname, email);
            Progress.hideDialog();
        }).start();
    }

    private void showDatenschutz(){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.login_activity, new DatenschutzFragment(), "datenschutz_tag");
        ft.addToBackStack(null);
        ft.commit();
    }
}
