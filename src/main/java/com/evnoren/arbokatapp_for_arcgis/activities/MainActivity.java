/*
 * Runs the map screen of the tree-inspection app. It creates an ArcGIS MapView, loads the local
 * inspection database into an ArbokatGraphicsOverlay through the LoadData task, and sends map
 * taps, long presses, drawer choices and fragment callbacks to that overlay and to the
 * CSelectedBaum singleton. A tree selected on the map fills the sliding smartbar panel, whose
 * ViewPager tabs edit its values; checkRequiredFields can keep that panel expanded and locked
 * until every mandatory value is set. Fragments are built by tag in showFragment and pushed on the
 * back stack, and most edit callbacks end with checkRequiredFields and closeFragment. Map extent,
 * scale and display switches survive restarts through the "UserSettings" preferences, while static
 * fields on CProperties, igInterface and ArbokatGraphicsOverlay hold user, project and filter
 * state shared with other classes.
 */
package com.evnoren.arbokatapp_for_arcgis.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.esri.arcgisruntime.ArcGISRuntimeEnvironment;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.IdentifyGraphicsOverlayResult;
import com.esri.arcgisruntime.mapping.view.LocationDisplay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.security.AuthenticationManager;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.adapter.FragmentAdapter;
import com.evnoren.arbokatapp_for_arcgis.adapter.PhysiologyCountsAdapter;
import com.evnoren.arbokatapp_for_arcgis.controller.ArbokatCamera;
import com.evnoren.arbokatapp_for_arcgis.controller.ArbokatGraphicsOverlay;
import com.evnoren.arbokatapp_for_arcgis.controller.ArbokatPermissionRequest;
import com.evnoren.arbokatapp_for_arcgis.controller.BitmapWorkerTask;
import com.evnoren.arbokatapp_for_arcgis.controller.CArbokatCalcTimeInterval;
import com.evnoren.arbokatapp_for_arcgis.controller.CContext;
import com.evnoren.arbokatapp_for_arcgis.controller.CSelectedBaum;
import com.evnoren.arbokatapp_for_arcgis.controller.CUtil;
import com.evnoren.arbokatapp_for_arcgis.controller.CheckUserPermission;
import com.evnoren.arbokatapp_for_arcgis.controller.ExceptionController;
import com.evnoren.arbokatapp_for_arcgis.controller.LocalDBHandler;
import com.evnoren.arbokatapp_for_arcgis.controller.LoginController;
import com.evnoren.arbokatapp_for_arcgis.controller.MIProvider;
import com.evnoren.arbokatapp_for_arcgis.controller.MapController;
import com.evnoren.arbokatapp_for_arcgis.controller.NotifyUser;
import com.evnoren.arbokatapp_for_arcgis.controller.OpenPictureTask;
import com.evnoren.arbokatapp_for_arcgis.controller.Progress;
import com.evnoren.arbokatapp_for_arcgis.controller.ResourceProvider;
import com.evnoren.arbokatapp_for_arcgis.controller.UIEvents;
import com.evnoren.arbokatapp_for_arcgis.controller.igInterface;
import com.evnoren.arbokatapp_for_arcgis.controller.network.Network;
import com.evnoren.arbokatapp_for_arcgis.listener.BackgroundTasks;
import com.evnoren.arbokatapp_for_arcgis.listener.FragmentListeners;
import com.evnoren.arbokatapp_for_arcgis.listener.FragmentListenersMA;
import com.evnoren.arbokatapp_for_arcgis.listener.IdentifyGraphicsOverlayTouchListener;
import com.evnoren.arbokatapp_for_arcgis.model.CProperties;
import com.evnoren.arbokatapp_for_arcgis.model.Drawable;
import com.evnoren.arbokatapp_for_arcgis.model.FieldNames;
import com.evnoren.arbokatapp_for_arcgis.model.Metadata;
import com.evnoren.arbokatapp_for_arcgis.model.RequiredField;
import com.evnoren.arbokatapp_for_arcgis.model.ServiceItems.KVSItem;
import com.evnoren.arbokatapp_for_arcgis.model.ServiceItems.KontrollvorgangItem;
import com.evnoren.arbokatapp_for_arcgis.model.item.Art;
import com.evnoren.arbokatapp_for_arcgis.model.item.BaumIndexItem;
import com.evnoren.arbokatapp_for_arcgis.model.item.MapItem;
import com.evnoren.arbokatapp_for_arcgis.model.item.MassnahmeExecuteItem;
import com.evnoren.arbokatapp_for_arcgis.model.item.MassnahmenItem;
import com.evnoren.arbokatapp_for_arcgis.model.item.StatisticDetailItem;
import com.evnoren.arbokatapp_for_arcgis.model.tables.CodeTables;
import com.evnoren.arbokatapp_for_arcgis.model.tables.ControlFelder;
import com.evnoren.arbokatapp_for_arcgis.model.tables.ControlKatastereinstellungen;
import com.evnoren.arbokatapp_for_arcgis.model.tables.ControlKontrollintervall;
import com.evnoren.arbokatapp_for_arcgis.model.tables.ControlTables;
import com.evnoren.arbokatapp_for_arcgis.model.tables.TblGeometrien;
import com.evnoren.arbokatapp_for_arcgis.view.ArbokatEditText;
import com.evnoren.arbokatapp_for_arcgis.view.CutTreeDialog;
import com.evnoren.arbokatapp_for_arcgis.view.MyProgressDialog;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.AddGraphicFragment;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.AuswahlBaumwerteFragment;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.AuswahlFragment;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.AuswahlSymptomeFragment;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.CheckListViewFragment;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.ChooseMapFragment;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.DatenschutzFragment;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.EditNummerFragment;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.EditOrDeleteGraphicFragment;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.InformationFragment;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.KontrolleFragment;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.MassnahmeExecuteFragment;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.MassnahmeFragment;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.RegisterAllgemeinFragment;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.RegisterBewertungFragment;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.RegisterFotoFragment;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.RegisterHistorieFragment;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.RegisterKontrolleFragment;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.RegisterSymptomeFragment;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.SearchBaumartListViewFragment;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.SearchListViewFragment;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.SonstigesFragment;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.StatisticChartsFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Besides the drawer item listener, the activity implements the callback interfaces through which
 * fragments and background tasks reach it, so each fragment result arrives as one of the
 * overridden methods below.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, BackgroundTasks, FragmentListenersMA, FragmentListeners {
    /**
     * Request codes for startActivityForResult; onActivityResult switches on these and on the
     * camera code that ArbokatCamera defines.
     */
    private final int SETTINGS_REQUEST = 5;
    private final int SHARE_CSV = 6;
    private final int FOTO_ACTIVITY = 7;

    private Toolbar toolbar;
    public MapView mMapView;
    /**
     * Latest device position in Web Mercator, written by the location listener in positionLocator;
     * it stays null until the first fix, and the add-at-position button does nothing while it is
     * null.
     */
    public Point mLocation = null;
    /**
     * Map scale restored from preferences. setClickTolerance uses a non-zero value once and resets
     * it to 0, and checkScaleForLabel prefers it over the live scale while it is non-zero.
     */
    private double mapScale = 0.0;
    /**
     * Bounds of the last known tree-layer extent or saved view, in Web Mercator. null means
     * unknown; getLastExtent builds an envelope from them only when all four are set.
     */
    private Double extentMinX = null;
    private Double extentMinY = null;
    private Double extentMaxX = null;
    private Double extentMaxY = null;
    /**
     * Visible area captured on zoom, after loading and in saveSettings; getLastExtent prefers it
     * over the four saved bounds.
     */
    private Polygon lastExtent = null;
    /**
     * null until LoadData has built it from an existing database, and null again after removeData;
     * most handlers test it before use.
     */
    public ArbokatGraphicsOverlay graphicsOverlay = null;
    /**
     * Photos of the selected tree shown by the photo tab; cleared on each new selection and filled
     * on the UI thread by getFotos.
     */
    public ArrayList<Drawable> fotoItems = new ArrayList<>();
    /**
     * Maps a scale threshold to a click tolerance in pixels; filled once by setZoomlevels and read
     * by setClickTolerance.
     */
    private Map<Double, Integer> zoomlevels = new HashMap<>();
    /**
     * Pixel radius passed to every identifyGraphicsOverlaysAsync call; recomputed from the map
     * scale in setClickTolerance.
     */
    private int tolerance = 10;
    private boolean isPortrait = true;
    /**
     * True while the selected graphic lacks required values. The panel then stays expanded and is
     * not draggable, and back presses or header taps only show a notice.
     */
    private boolean lockSmartbar = false;
    /**
     * Tracks whether the panel is currently expanded; only the panel state listener changes it.
     */
    private boolean expanded = false;
    /**
     * Set after adding, creating or saving an edited graphic, so the next EXPANDED state in the
     * panel listener runs the required-field check once more and clears it.
     */
    private boolean isNewGraphic = false;
    /**
     * True after each new selection until the photo tab has loaded its photos, so photos load once
     * per selected tree.
     */
    private boolean newBaumSelected = true;
    /**
     * When true, the next single tap sets a new position for the selected tree or measure instead
     * of selecting; armed by the "okay" choice of the move-or-delete fragment.
     */
    private boolean relocate = false;
    /**
     * Whether the edit/delete fragment was opened for a measure point rather than a tree;
     * handleSingleMapClick uses it to pick the relocation path.
     */
    private boolean isMassnahmeSelected = false;
    /**
     * Last long-press event; setCreating takes it as the first vertex unless creation was started
     * from the device position.
     */
    private MotionEvent motionEvent;
    /**
     * Options menu kept so map handlers can show or hide the directions item; null until
     * onCreateOptionsMenu has run, hence the null checks.
     */
    private Menu menu;
    /**
     * Created in kvErstellen; the oAS_ login callbacks forward to it, so they require the
     * inspection setup to have been started first.
     */
    private LoginController loginProcess;
    /**
     * Kept so onConfigurationChanged can redraw the open felling dialog; cutGraphic drops it.
     */
    private CutTreeDialog cutTreeDialog;

    // Controls on the menu
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    // Controls on Smartbar
    private SlidingUpPanelLayout slidingUpPanelLayout;
    private RelativeLayout smartbarLayout;
    private LinearLayout dragView;
    private ViewPager viewPager;
    private FragmentAdapter fragmentAdapter;
    private TabLayout tabLayout;
    private Button button_Massnahme;
    private Button button_Verkehrssicher;
    private Button button_newFeature;
    private Button buttonNextFeature;
    private Button buttonPreviousFeature;

    // Button
    private ToggleButton toggleButton_locate;
    private TextView kataster;
    private TextView berechtigung;
    private TextView vorfilterName;
    private TextView kontrollgebiet;
    /**
     * Resting positions of the floating buttons and the drag view, captured once in
     * setLocateButton; changeButtonPostiton moves the buttons relative to these as the panel
     * slides.
     */
    private float dragViewX;
    private float dragViewY;
    private float difference;
    private float toggleButtonLocateY;
    private float buttonNewFeatureY;
    private float toggleButtonLocateY_Landscape;
    private float buttonNewFeatureY_Landscape;

    // Register-Fragments
    private RegisterAllgemeinFragment registerAllgemein;
    private RegisterSymptomeFragment registerSymptome;
    private RegisterBewertungFragment registerBewertung;
    private RegisterKontrolleFragment registerKontrolle;
    private RegisterHistorieFragment registerHistorie;
    /**
     * Tabs 2 to 5 are stored only when first selected in the pager, so these references may be
     * null and most callers check them.
     */
    private RegisterFotoFragment registerFotos;
    /**
     * Last measure fragment created by showFragment; onItemSelected and addMassnahmeArten write
     * the chosen values into it.
     */
    private MassnahmeFragment massnahmenFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ArcGISRuntime SDK for Android;
        // required for using the ArcGIS Geometry engine
        ArcGISRuntimeEnvironment.setLicense("ARCGIS_RUNTIME_LICENSE_PLACEHOLDER");
        setContentView(R.layout.activity_main);
        // Registers this activity with CContext; several AlertDialogs in this class are built on
        // CContext.getContext(), so this must run before any of them.
        CContext.setContext(this, true);

        // restore the static user values
        if (savedInstanceState != null) {
            // Restored before agreedDatenschutz runs, because the consent preference file name is
            // built from editor name and cloud id.
            CProperties.CLOUDID =  savedInstanceState.getString("cloud_id");
            CProperties.BEARBEITER = savedInstanceState.getString("name");
        }

        // Without stored consent only the consent fragment is shown; oAS_DatenschutzFragment runs
        // the same setup after the user agrees.
        if (agreedDatenschutz()) {
            // initActivity posts through runOnUiThread, which runs at once when called on the UI
            // thread as here, so the views it finds exist before the toolbar setup below.
            initActivity();

            this.toolbar = findViewById(R.id.toolbar_main);
            setSupportActionBar(toolbar);

            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();

            NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);
        } else {
            Progress.hideDialog();
            showFragment("datenschutz_tag", null);
        }
    }

    // On resume for MapView
    @Override
    protected void onResume() {
        super.onResume();

        if (mMapView != null) {
            // Resume the MapView
            mMapView.resume();
            // Moves the map back to getLastExtent: the last visible area, else the saved bounds,
            // else the tree-layer extent, else a fixed default box.
            mMapView.setViewpointAsync(new Viewpoint(getLastExtent()));
        }

        // Restore Settings
        loadSavedPreferences();
    }

    // Pause the MapView
    @Override
    protected void onPause() {
        super.onPause();
        if (mMapView != null) mMapView.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves extent, scale, selected maps and display switches while map and drawer still
        // exist.
        saveSettings();

        // remove credential cache
        AuthenticationManager.CredentialCache.clear();
        // With no data loaded, leaving the foreground finishes the activity instead of keeping it
        // in the background.
        if (graphicsOverlay == null)
            super.finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the two static user values that onCreate reads back when the activity is
        // recreated.
        outState.putString("cloud_id", CProperties.CLOUDID);
        outState.putString("name", CProperties.BEARBEITER);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // isPortrait selects which set of saved button positions changeButtonPostiton and the
        // slide listener use; an undefined orientation leaves it unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            isPortrait = false;
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            isPortrait = true;

        // The felling dialog redraws itself for the new orientation if it is open.
        if (cutTreeDialog != null)
            cutTreeDialog.updateDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            switch (requestCode) {
                // Camera result: a cancel deletes the file reserved for the photo; otherwise, if
                // the file was written, the comment dialog adds it to the photo tab.
                case ArbokatCamera.REQUEST_TAKE_PHOTO: // camera
                    // get Bitmap-Path and return to the settings dialog
                    File file = new File(ArbokatCamera.mCurrentPhotoPath);
                    if (resultCode != RESULT_CANCELED) {
                        if (file.exists()) {
                            showFotoKommentarDialog(file, ArbokatCamera.mCurrentFotoName);
                        }
                    } else file.delete();
                    break;
                case SETTINGS_REQUEST:
                    // Settings may change the filter colours. When the result extra "value" is
                    // true and a colour filter is active, that same filter is applied again; the
                    // extra must be present because it is unboxed to boolean.
                    if (graphicsOverlay != null && data != null && (boolean)data.getExtras().get("value")) {
                        if (ArbokatGraphicsOverlay.SELECTED_FILTER != CProperties.FILTER.NO_FILTER) {
                            if (ArbokatGraphicsOverlay.SELECTED_FILTER == CProperties.FILTER.KONTROLLDATUM)
                                colorGraphics(CProperties.FILTER.KONTROLLDATUM);
                            else if (ArbokatGraphicsOverlay.SELECTED_FILTER == CProperties.FILTER.KVS)
                                colorGraphics(CProperties.FILTER.KVS);
                            else
                                colorGraphics(CProperties.FILTER.MASSNAHME);
                        }
                    }
                    break;
                // FotoActivity returns the photo name and the edited comment; the first fotoItems
                // entry with that name receives the comment and the grid is redrawn.
                case FOTO_ACTIVITY:
                    if (resultCode == RESULT_OK) {
                        String fotoName = data.getStringExtra("name");
                        String fotokommentar = data.getStringExtra("kommentar");
                        for (Drawable fotoItem : fotoItems) {
                            if (fotoItem.getFoto_name().equals(fotoName)) {
                                fotoItem.setKommentar(fotokommentar);
                                break;
                            }
                        }
                        if (registerFotos != null)
                            registerFotos.refreshGrid();
                    }
                    break;
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // location permission
        if (requestCode == ArbokatPermissionRequest.PERMISSION_REQUEST_ACCESS_FINE_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                positionLocator(true);
            else // permission denied
                toggleButton_locate.setChecked(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: open drawer, consent fragment, add fragment, visible
        // edit fragment, then fragments on the back stack and the panel state.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        try {
            // Unlocks the drawer first unless the panel is expanded, since an expanded panel keeps
            // it locked.
            if (slidingUpPanelLayout.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED)
                lockSideMenu(false);
            if (drawer.isDrawerOpen(GravityCompat.START))
                drawer.closeDrawer(GravityCompat.START);
            else if (getSupportFragmentManager().findFragmentByTag("datenschutz_tag") != null) {
                // The consent fragment closes only once consent is stored, so back cannot skip it.
                if (agreedDatenschutz())
                    closeFragment();
            } else if (getSupportFragmentManager().findFragmentByTag("add_graphic") != null) {
                handleBackClickAddFragment();
            } else if (getSupportFragmentManager().findFragmentByTag("editordelete") != null &&
                    getSupportFragmentManager().findFragmentByTag("editordelete").isVisible()) {
                handleBackClickEditFragment();
            } else if (slidingUpPanelLayout != null) {
                // slide panel up or down
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    // An expanded panel collapses, unless required fields are still missing; then
                    // a notice is shown and the panel stays expanded.
                    if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        if (lockSmartbar) {
                            new AlertDialog.Builder(CContext.getContext())
                                    .setTitle("Hinweis")
                                    .setMessage("Sie haben noch nicht alle Pflichtfelder ausgef\u00fcllt.")
                                    .setNegativeButton("OK", null)
                                    .setCancelable(false)
                                    .show();
                        } else {
                            setPanelState(1); // SlidingUpPanelLayout.PanelState.COLLAPSED;
                        }
                    } else {
                        // A collapsed panel is hidden and the selection dropped; with the panel
                        // already hidden the selection is dropped and the task moves to the back
                        // instead of finishing.
                        if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                            setPanelState(0); // SlidingUpPanelLayout.PanelState.HIDDEN;
                            clearSelection();
                        } else {
                            clearSelection();
                            super.moveTaskToBack(true);
                        }
                    }
                }
                // When a tree and a measure are both selected, back also clears the selection.
                if (graphicsOverlay != null) {
                    if (graphicsOverlay.getSelectedGraphic() != null && graphicsOverlay.getSelectedMassnahme() != null)
                        clearSelection();
                }
            } else if (getSupportFragmentManager().findFragmentByTag("datenschutz_tag") != null) {
                if (agreedDatenschutz())
                    closeFragment();
            } else if (getSupportFragmentManager().findFragmentByTag("add_graphic") != null) {
                handleBackClickAddFragment();
            } else if (getSupportFragmentManager().findFragmentByTag("editordelete") != null &&
                    getSupportFragmentManager().findFragmentByTag("editordelete").isVisible()) {
                handleBackClickEditFragment();
            } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Kept in the field so map handlers can show or hide the directions item.
        this.menu = menu;
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem menuItem = menu.findItem(R.id.directions);
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        if (searchView != null) {
            searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            String hint;
            // The search box asks for a tree number with a digit keyboard or for a tag as text,
            // depending on the cadastre setting; onQueryTextSubmit uses the same setting to pick
            // the lookup.
            if (ControlKatastereinstellungen.getInstance().showBaumnummer()) {
                searchView.setInputType(InputType.TYPE_CLASS_NUMBER);
                hint = "Baumnummer suchen...";
            } else {
                searchView.setInputType(InputType.TYPE_CLASS_TEXT);
                hint = "Plakette suchen...";
            }
            searchView.setQueryHint(hint);
            if (searchManager != null)
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Searching has no effect before data is loaded.
                    if (graphicsOverlay != null) {
                        try {
                            String guid_Baum = "";
                            if (ControlKatastereinstellungen.getInstance().showBaumnummer()) {
                                // A query that is not an integer throws NumberFormatException,
                                // which is logged and leaves the current selection as it is.
                                int baumNummer = Integer.parseInt(query);
                                guid_Baum = graphicsOverlay.getGUID_BaumByNummer(baumNummer);
                            } else {
                                guid_Baum = graphicsOverlay.getGUID_BaumByPlakette(query);
                            }
                            // An empty GUID means no match: the selection is cleared and a notice
                            // names the field that was searched.
                            if (TextUtils.isEmpty(guid_Baum)) {
                                clearSelection();
                                String searchField;
                                if (ControlKatastereinstellungen.getInstance().showBaumnummer()) {
                                    searchField = "Baumnummer";
                                } else {
                                    searchField = "Plakette";
                                }
                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle("Hinweis")
                                        .setMessage("Die eingegebene " + searchField + " konnte nicht gefunden werden")
                                        .setNegativeButton("OK", null)
                                        .setCancelable(false)
                                        .show();
                            } else {
                                // On a match the search view closes, the tree is selected, the
                                // first tab shows its data and the panel collapses into view.
                                searchView.clearFocus();
                                searchView.onActionViewCollapsed();
                                graphicsOverlay.selectGraphic(graphicsOverlay.getGraphicByGUID_Baum(guid_Baum));
                                setRegisters();
                                viewPager.setCurrentItem(0);
                                setPanelState(1);
                            }
                        } catch (NumberFormatException e) {
                            ExceptionController.logException(e);
                        }
                    }
                    // Returning false lets the SearchView also run its default submit handling.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    return false;
                }

            });
        }
        // The directions item opens turn-by-turn navigation to the selected graphic; the click is
        // reported handled only when showRouteInGoogleMaps started it.
        menuItem.setOnMenuItemClickListener(item -> showRouteInGoogleMaps());
        return true;
    }

    @SuppressWarnings({"StatementWithEmptyBody", "ConstantConditions"})
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Returning true marks the tapped item as selected in the drawer; branches that return
        // false keep it unmarked.
        int id = item.getItemId();
        navigationView = findViewById(R.id.nav_view);

        switch (id) {
            // The three colour filters exclude each other: choosing one unchecks the other two.
            // Choosing the active filter again switches to NO_FILTER, closes the drawer and
            // returns false. All three need an existing database.
            case R.id.filter_massnahmen:
                if (LocalDBHandler.getInstance().checkIfDatabaseExist()) {
                    if (ArbokatGraphicsOverlay.SELECTED_FILTER == CProperties.FILTER.MASSNAHME) {
                        item.setChecked(false);
                        colorGraphics(CProperties.FILTER.NO_FILTER);
                        drawer.closeDrawer(GravityCompat.START);
                        return false;
                    } else {
                        item.setChecked(true);
                        navigationView.getMenu().getItem(MIProvider.getMIsPosition(MIProvider.mINames.display)).getSubMenu()
                                .getItem(MIProvider.getMIsPosition(MIProvider.mINames.n_kontrolle)).setChecked(false);
                        navigationView.getMenu().getItem(MIProvider.getMIsPosition(MIProvider.mINames.display)).getSubMenu()
                                .getItem(MIProvider.getMIsPosition(MIProvider.mINames.kvs)).setChecked(false);
                        navigationView.setCheckedItem(R.id.filter_massnahmen);
                        colorGraphics(CProperties.FILTER.MASSNAHME);
                    }
                }
                break;
            // Same pattern as the measure filter, colouring by the safety rating (KVS).
            case R.id.filter_kvs:
                if (LocalDBHandler.getInstance().checkIfDatabaseExist()) {
                    if (ArbokatGraphicsOverlay.SELECTED_FILTER == CProperties.FILTER.KVS) {
                        item.setChecked(false);
                        colorGraphics(CProperties.FILTER.NO_FILTER);
                        drawer.closeDrawer(GravityCompat.START);
                        return false;
                    } else {
                        item.setChecked(true);
                        navigationView.getMenu().getItem(MIProvider.getMIsPosition(MIProvider.mINames.display)).getSubMenu()
                                .getItem(MIProvider.getMIsPosition(MIProvider.mINames.n_kontrolle)).setChecked(false);
                        navigationView.getMenu().getItem(MIProvider.getMIsPosition(MIProvider.mINames.display)).getSubMenu()
                                .getItem(MIProvider.getMIsPosition(MIProvider.mINames.o_massnahmen)).setChecked(false);
                        navigationView.setCheckedItem(R.id.filter_kvs);
                        colorGraphics(CProperties.FILTER.KVS);
                    }
                }
                break;
            // Same pattern, colouring by the next control date.
            case R.id.filter_nKontrolleDatum:
                if (LocalDBHandler.getInstance().checkIfDatabaseExist()) {
                    if (ArbokatGraphicsOverlay.SELECTED_FILTER == CProperties.FILTER.KONTROLLDATUM) {
                        item.setChecked(false);
                        colorGraphics(CProperties.FILTER.NO_FILTER);
                        drawer.closeDrawer(GravityCompat.START);
                        return false;
                    } else {
                        item.setChecked(true);
                        navigationView.getMenu().getItem(MIProvider.getMIsPosition(MIProvider.mINames.display)).getSubMenu()
                                .getItem(MIProvider.getMIsPosition(MIProvider.mINames.kvs)).setChecked(false);
                        navigationView.getMenu().getItem(MIProvider.getMIsPosition(MIProvider.mINames.display)).getSubMenu()
                                .getItem(MIProvider.getMIsPosition(MIProvider.mINames.o_massnahmen)).setChecked(false);
                        navigationView.setCheckedItem(R.id.filter_nKontrolleDatum);
                        colorGraphics(CProperties.FILTER.KONTROLLDATUM);
                    }
                }
                break;
            // The crown-diameter and label items only flip their switch; the switch listeners set
            // in setLayoutComponents do the drawing.
            case R.id.show_kronendurchmesser:
                item.setChecked(false);
                checkKronenDM();
                drawer.closeDrawer(GravityCompat.START);
                return false;
            case R.id.show_baumnummer:
                checkBaumNrLabels();
                drawer.closeDrawer(GravityCompat.START);
                return false;
            case R.id.arbokat_hilfe:
                prepareInformationFragment("hilfe");
                break;
            case R.id.arbokat_about:
                prepareInformationFragment("ueber");
                break;
            case R.id.arbokat_datenschutz:
                showFragment("datenschutz_tag", null);
                break;
            case R.id.impressum:
                prepareInformationFragment("impressum");
                break;
            // Starting a new inspection hides the panel and runs the login flow, but only when no
            // local database exists yet.
            case R.id.nav_kontrollvorgang_erstellen:
                if (slidingUpPanelLayout != null)
                    setPanelState(0);
                if (!LocalDBHandler.getInstance().checkIfDatabaseExist())
                    kvErstellen();
                break;
            // Cloud save and pause only show a notice that the function is not available in this
            // version.
            case R.id.nav_save_in_cloud:  // save
                new AlertDialog.Builder(this)
                        .setTitle("Hinweis")
                        .setMessage("Diese Funktion ist in der Demoversion nicht verf\u00fcgbar.")
                        .setNegativeButton("OK", null)
                        .setCancelable(false)
                        .show();
                break;
            case R.id.nav_pause_in_cloud:
                new AlertDialog.Builder(this)
                        .setTitle("Hinweis")
                        .setMessage("Diese Funktion ist in der Demoversion nicht verf\u00fcgbar.")
                        .setNegativeButton("OK", null)
                        .setCancelable(false)
                        .show();
                break;
            // Finishing the inspection deletes the local data after the user confirms, through
            // removeData.
            case R.id.nav_kontrollvorgang_abschließen:
                new AlertDialog.Builder(this)
                        .setTitle("Hinweis")
                        .setMessage("In der Demoversion werden Ihre Daten nicht in der Cloud gesichert, sondern von Ihrem Ger\u00e4t gel\u00f6scht.")
                        .setPositiveButton("OK", (di, i) -> {
                            removeData();
                        })
                        .setNegativeButton("Abbrechen", null)
                        .setCancelable(false)
                        .show();
                break;
            // Map choices close the drawer themselves and return false, so the item does not stay
            // marked.
            case R.id.menu_item_offline_layer:
                showBasemapProgress(R.id.menu_item_offline_layer);
                drawer.closeDrawer(GravityCompat.START);
                return false;
            case R.id.menu_item_online_layer:
                try {
                    // Checks connectivity first; on failure the exception message is shown to the
                    // user and no maps are loaded.
                    Network.checkInternetAccessAndConnection();
                    showBasemapProgress(R.id.menu_item_online_layer);
                } catch (Exception e) {
                    drawer.closeDrawer(GravityCompat.START);
                    NotifyUser.setMessage(e.getMessage());
                    return false;
                }
                drawer.closeDrawer(GravityCompat.START);
                return false;
            // The settings result arrives in onActivityResult under SETTINGS_REQUEST.
            case R.id.menu_item_settings:
                startActivityForResult(new Intent(this, SettingsActivity.class), SETTINGS_REQUEST);
                break;
            // Statistics -------------------
            case R.id.menu_item_statistics:
                prepareStatisticFragment();
                break;
            // Copyright ----------------------
            case R.id.arbokat_copyright_label:
                return false;
        }
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void initActivity() {
        // Order matters: metadata comes before preferences and layout, and setLayoutComponents,
        // which creates mMapView, runs before MapController.init and initAGL, which both need the
        // map view.
        runOnUiThread(() -> {
            Metadata.getInstance().init(LocalDBHandler.getInstance().queryTablesFromMetadata());
            loadSavedPreferences();
            setZoomlevels();
            setLayoutComponents();
            setUserPermissions();
            createArbokatFolder();
            MapController.getInstance().init(mMapView);
            initAGL();

            // start Permission check
            int permissionWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (CUtil.isExternalStorageWriteable() && permissionWrite != PackageManager.PERMISSION_GRANTED) {
                ArbokatPermissionRequest.requestPermission(this, ArbokatPermissionRequest.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE, null);
            }
        });
    }

    private void setLayoutComponents() {
        String versionText = "Version: " + getResources().getString(R.string.arbokat_version_name);

        // Sets the toolbar and drawer toggle again, so this also works when called from the
        // consent path.
        toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);

        // dragView von slidingUpPanel
        this.dragView = findViewById(R.id.dragView);

        // NavigationView
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        TextView copyrightTextView = (TextView) navigationView.getMenu().findItem(R.id.arbokat_copyright_label).getActionView();
        copyrightTextView.setText(getResources().getString(R.string.menu_icon_evnoren) + " - " + versionText);

        // ToggleButton for Positioning
        RelativeLayout headerLayout = (RelativeLayout) navigationView.getHeaderView(0);
        this.toggleButton_locate = findViewById(R.id.toggleButton);
        LinearLayout layout = (LinearLayout) headerLayout.getChildAt(1);
        TextView name = ((TextView) layout.getChildAt(0));
        this.berechtigung = ((TextView) layout.getChildAt(1));
        this.kataster = (TextView) headerLayout.getChildAt(2);
        this.vorfilterName = (TextView) headerLayout.getChildAt(3);
        this.kontrollgebiet = (TextView) headerLayout.getChildAt(4);
        name.setText(CProperties.BEARBEITER);

        // MapView
        mMapView = new MapView(this);
        FrameLayout mapFrameLayout = findViewById(R.id.map_container);
        mapFrameLayout.addView(mMapView);

        setMapOnTouchListener();

        // Menu items are reached by position through MIProvider rather than by id; the display
        // submenu holds the two switches and the three filters.
        SubMenu display = navigationView.getMenu().getItem(MIProvider.getMIsPosition(MIProvider.mINames.display)).getSubMenu();
        MenuItem labelMenuItem = display.getItem(MIProvider.getMIsPosition(MIProvider.mINames.nr_labels));
        // When the cadastre shows tags instead of tree numbers, the label item is titled
        // accordingly.
        if (!ControlKatastereinstellungen.getInstance().showBaumnummer())
            labelMenuItem.setTitle("Plaketten");
        SwitchCompat switcherNrLabels = (SwitchCompat) ((LinearLayout) labelMenuItem.getActionView()).getChildAt(0);
        // Both switch listeners close the drawer and redraw. showLabel and showKronenDM do nothing
        // while graphicsOverlay is null, so restoring the switches below only sets their state;
        // LoadData later draws them from SHOWNUMMERN and SHOWKRONENDM.
        switcherNrLabels.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (drawerLayout != null)
                drawerLayout.closeDrawer(GravityCompat.START);
            showLabel(isChecked);
        });
        MenuItem kroneDmMenuItem = display.getItem(MIProvider.getMIsPosition(MIProvider.mINames.kronen_dm));
        SwitchCompat switcherCrownDia = (SwitchCompat) ((LinearLayout) kroneDmMenuItem.getActionView()).getChildAt(0);
        switcherCrownDia.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (drawerLayout != null)
                drawerLayout.closeDrawer(GravityCompat.START);
            showKronenDM(isChecked);
        });
        // restore the saved display settings
        SharedPreferences sharedPreferences = getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
        boolean n_kontrolle_checked = sharedPreferences.getBoolean("d_n_kontrolle", false);
        boolean kvs_checked = sharedPreferences.getBoolean("d_kvs", false);
        boolean massnahme_checked = sharedPreferences.getBoolean("d_massnahmen", false);

        SubMenu filter = navigationView.getMenu().getItem(MIProvider.getMIsPosition(MIProvider.mINames.display)).getSubMenu();
        if (n_kontrolle_checked) {
            ArbokatGraphicsOverlay.SELECTED_FILTER = CProperties.FILTER.KONTROLLDATUM;
            filter.getItem(MIProvider.getMIsPosition(MIProvider.mINames.n_kontrolle)).setChecked(true);
        } else if (kvs_checked) {
            ArbokatGraphicsOverlay.SELECTED_FILTER = CProperties.FILTER.KVS;
            filter.getItem(MIProvider.getMIsPosition(MIProvider.mINames.kvs)).setChecked(true);
        } else if (massnahme_checked) {
            ArbokatGraphicsOverlay.SELECTED_FILTER = CProperties.FILTER.MASSNAHME;
            filter.getItem(MIProvider.getMIsPosition(MIProvider.mINames.o_massnahmen)).setChecked(true);
        }
        // The static flags are read by LoadData after loading to draw labels and crown diameters.
        ArbokatGraphicsOverlay.SHOWNUMMERN = sharedPreferences.getBoolean("d_baumnr_labels", false);
        if (ArbokatGraphicsOverlay.SHOWNUMMERN)
            switcherNrLabels.setChecked(true);
        ArbokatGraphicsOverlay.SHOWKRONENDM = sharedPreferences.getBoolean("d_kronendm", false);
        if (ArbokatGraphicsOverlay.SHOWKRONENDM)
            switcherCrownDia.setChecked(true);

        // SlidingUpPanelLayout
        this.smartbarLayout = findViewById(R.id.smartbarLayout);
        // The smartbar is the panel header; the ViewPager and tabs below it hold the data tabs.
        this.slidingUpPanelLayout = findViewById(R.id.sliding_layout);

        this.viewPager = findViewById(R.id.pager);
        this.tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setSelectedTabIndicatorColor(ResourceProvider.getColor(R.color.colorAccent));
        tabLayout.setTabTextColors(ResourceProvider.getColorStateList(R.color.color_states));
        this.button_Massnahme = findViewById(R.id.button_warning);
        this.button_Verkehrssicher = findViewById(R.id.button_check);
        this.button_newFeature = findViewById(R.id.button_newFeature);

        // Synchronises the hamburger icon with the drawer state after the drawer setup.
        toggle.syncState();
    }

    public void setUserPermissions() {
        // Loads the role of the current editor from the database. The first matching role in the
        // order reader, care user, demo user decides the header label; anyone else is shown as
        // editor.
        CheckUserPermission.getUserPermissionFromDB(CProperties.BEARBEITER);
        if (CheckUserPermission.isReader()) {
            berechtigung.setText(getResources().getString(R.string.betrachter));
        } else if (CheckUserPermission.isPflegeUser()) {
            berechtigung.setText(getResources().getString(R.string.pflegenutzer));
        } else if (CheckUserPermission.isDemoUser())
            berechtigung.setText(getResources().getString(R.string.demonutzer));
        else {
            berechtigung.setText(getResources().getString(R.string.title_bearbeiter));
        }
    }

    private void createArbokatFolder() {
        try {
            // The photo folder is created only when storage is writable and write permission is
            // already granted; otherwise this call does nothing.
            if (CUtil.isExternalStorageWriteable()) {
                int permissionWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionWrite == PackageManager.PERMISSION_GRANTED) {
                    // create Arbokat
                    String arbokatDir = getResources().getString(R.string.offline_dir_fotos);
                    File f = new File(CUtil.getExternalStorageDirectory(), arbokatDir);
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                }
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    private void loadSavedPreferences() {
        SharedPreferences preferences = getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
        try {
            // Each optional key is read only when present, so absent values keep their defaults; a
            // parse failure stops the remaining reads and is logged.
            if (preferences.contains("katastername"))
                igInterface.KATASTERNAME = preferences.getString("katastername", "");
            Gson parseJson = new Gson();
            // The current inspection is stored as JSON and turned back into a KontrollvorgangItem
            // with Gson.
            if (preferences.contains("kv_item"))
                igInterface.KONTROLLVORGANGITEM = parseJson.fromJson(preferences.getString("kv_item", ""), KontrollvorgangItem.class);
            // Read without a presence check, so the editor name becomes null when none is stored.
            CProperties.BEARBEITER = preferences.getString("name", null);
            // Default photo path is the photo folder under external storage.
            ArbokatCamera.choosenFotoPath = preferences.getString("choosenFotoPath", new File(CUtil.getExternalStorageDirectory(),
                    getResources().getString(R.string.offline_dir_fotos)).getAbsolutePath());
            // Scale and extent are stored as strings and parsed here; keys x0/y0 hold the minimum
            // corner and x2/y2 the maximum.
            if (preferences.contains("map_scale"))
                mapScale = Double.parseDouble(preferences.getString("map_scale", "0"));
            if (preferences.contains("x0"))
                extentMinX = Double.parseDouble(preferences.getString("x0", "0"));
            if (preferences.contains("y0"))
                extentMinY = Double.parseDouble(preferences.getString("y0", "0"));
            if (preferences.contains("x2"))
                extentMaxX = Double.parseDouble(preferences.getString("x2", "0"));
            if (preferences.contains("y2"))
                extentMaxY = Double.parseDouble(preferences.getString("y2", "0"));
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    public void loadDataFromDB() {
        // Starts LoadData on a background thread; the one-element argument array is not read by
        // doInBackground.
        new LoadData().execute(new Object[1]);
    }

    private void initAGL() {
        // Loads data only once and only when a local database exists; without one, the user has to
        // start an inspection first.
        if (graphicsOverlay == null) {
            if (LocalDBHandler.getInstance().checkIfDatabaseExist()) {
                Metadata.getInstance();
                loadDataFromDB();
            }
        }
    }

    @Override
    public void lockSideMenu(boolean lock) {
        if (drawerLayout != null) {
            if (!lock) {
                if (drawerLayout.getDrawerLockMode(navigationView) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            } else {
                if (drawerLayout.getDrawerLockMode(navigationView) == DrawerLayout.LOCK_MODE_UNLOCKED) {
                    if (slidingUpPanelLayout != null) {
                        if (slidingUpPanelLayout.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED)
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    } else
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
            }
        }
    }

    public void checkMenuItems() {
        // Posted to the UI thread because LoadData calls this from doInBackground.
        runOnUiThread(() -> {
            try {
                Menu menu = navigationView.getMenu();
                SubMenu kontrollvorgang = menu.getItem(MIProvider.getMIsPosition(MIProvider.mINames.kontrollvorgang)).getSubMenu();
                // With a database, load is disabled and save, pause and finish are enabled, and
                // the header shows the project; without one the reverse, and the header lines are
                // emptied.
                if (LocalDBHandler.getInstance().checkIfDatabaseExist()) {
                    if (LocalDBHandler.getInstance().checkIfDatabaseExist()) {
                        kontrollvorgang.getItem(MIProvider.getMIsPosition(MIProvider.mINames.load)).setEnabled(false);
                        kontrollvorgang.getItem(MIProvider.getMIsPosition(MIProvider.mINames.save)).setEnabled(true);
                        kontrollvorgang.getItem(MIProvider.getMIsPosition(MIProvider.mINames.pause)).setEnabled(true);
                        kontrollvorgang.getItem(MIProvider.getMIsPosition(MIProvider.mINames.finish)).setEnabled(true);
                        setKatasterText(false);
                    }
                } else {
                    kontrollvorgang.getItem(MIProvider.getMIsPosition(MIProvider.mINames.load)).setEnabled(true);
                    kontrollvorgang.getItem(MIProvider.getMIsPosition(MIProvider.mINames.save)).setEnabled(false);
                    kontrollvorgang.getItem(MIProvider.getMIsPosition(MIProvider.mINames.pause)).setEnabled(false);
                    kontrollvorgang.getItem(MIProvider.getMIsPosition(MIProvider.mINames.finish)).setEnabled(false);
                    setKatasterText(true);
                }
                SubMenu maps = menu.getItem(MIProvider.getMIsPosition(MIProvider.mINames.maps)).getSubMenu();
                // The offline maps item is enabled only when offline maps are present.
                if (MapController.getInstance().hasOfflineMaps()) {
                    maps.getItem(MIProvider.getMIsPosition(MIProvider.mINames.offline_maps)).setEnabled(true);
                } else {
                    maps.getItem(MIProvider.getMIsPosition(MIProvider.mINames.offline_maps)).setEnabled(false);
                }
            } catch (Exception e) {
                ExceptionController.logException(e);
            }
        });
    }

    /**
     * Passing true disables labels, crown diameters, the three filters and statistics; they are
     * also disabled while the overlay holds no trees. Only with trees present and false passed are
     * they enabled, after which checkScaleForLabel may disable labels again for the current scale.
     */
    private void setDisplayMenuItemsEditable(boolean editable) {
        runOnUiThread(() -> {
            try {
                Menu menu = navigationView.getMenu();
                SubMenu filter = menu.getItem(MIProvider.getMIsPosition(MIProvider.mINames.display)).getSubMenu();
                SwitchCompat switch_labels = ((SwitchCompat) ((LinearLayout) filter.getItem(MIProvider.getMIsPosition(MIProvider.mINames.nr_labels)).getActionView()).getChildAt(0));
                SwitchCompat switch_kronenDM = ((SwitchCompat) ((LinearLayout) filter.getItem(MIProvider.getMIsPosition(MIProvider.mINames.kronen_dm)).getActionView()).getChildAt(0));

                if (editable || (graphicsOverlay != null && !graphicsOverlay.hasBaeume())) {
                    filter.getItem(MIProvider.getMIsPosition(MIProvider.mINames.nr_labels)).setEnabled(false);
                    switch_labels.setEnabled(false);
                    filter.getItem(MIProvider.getMIsPosition(MIProvider.mINames.kronen_dm)).setEnabled(false);
                    switch_kronenDM.setEnabled(false);
                    filter.getItem(MIProvider.getMIsPosition(MIProvider.mINames.n_kontrolle)).setEnabled(false);
                    filter.getItem(MIProvider.getMIsPosition(MIProvider.mINames.kvs)).setEnabled(false);
                    filter.getItem(MIProvider.getMIsPosition(MIProvider.mINames.o_massnahmen)).setEnabled(false);
                    menu.getItem(MIProvider.getMIsPosition(MIProvider.mINames.statistics)).setEnabled(false);
                } else if (graphicsOverlay != null && graphicsOverlay.hasBaeume()) {
                    filter.getItem(MIProvider.getMIsPosition(MIProvider.mINames.nr_labels)).setEnabled(true);
                    switch_labels.setEnabled(true);
                    filter.getItem(MIProvider.getMIsPosition(MIProvider.mINames.kronen_dm)).setEnabled(true);
                    switch_kronenDM.setEnabled(true);
                    filter.getItem(MIProvider.getMIsPosition(MIProvider.mINames.n_kontrolle)).setEnabled(true);
                    filter.getItem(MIProvider.getMIsPosition(MIProvider.mINames.kvs)).setEnabled(true);
                    filter.getItem(MIProvider.getMIsPosition(MIProvider.mINames.o_massnahmen)).setEnabled(true);
                    menu.getItem(MIProvider.getMIsPosition(MIProvider.mINames.statistics)).setEnabled(true);
                    checkScaleForLabel();
                }
            } catch (Exception e) {
                ExceptionController.logException(e);
            }
        });
    }

    /**
     * true empties the three header lines. Otherwise an empty control-user query shows the
     * inspection name as prefilter; a non-empty one shows a per-editor filter label and moves the
     * inspection name to the control-area line.
     */
    private void setKatasterText(boolean clear) {
        if (clear) {
            kataster.setText("");
            vorfilterName.setText("");
            kontrollgebiet.setText("");
        } else {
            String query = LocalDBHandler.getInstance().getControlUserQuery();
            kataster.setText(igInterface.KATASTERNAME);
            if (query.isEmpty()) {
                vorfilterName.setText(igInterface.KONTROLLVORGANGITEM.getName());
                kontrollgebiet.setText("");
            } else {
                vorfilterName.setText("Nutzerfilter " + CProperties.BEARBEITER);
                kontrollgebiet.setText(igInterface.KONTROLLVORGANGITEM.getName());
            }
        }
    }

    /**
     * Flips the label switch; its change listener redraws the labels.
     */
    private void checkBaumNrLabels() {
        SwitchCompat switch_labels = ((SwitchCompat) ((LinearLayout) navigationView.getMenu().getItem(MIProvider.getMIsPosition(MIProvider.mINames.display)).getSubMenu().getItem(MIProvider.getMIsPosition(MIProvider.mINames.nr_labels)).getActionView()).getChildAt(0));
        if (switch_labels.isChecked()) {
            switch_labels.setChecked(false);
        } else {
            switch_labels.setChecked(true);
        }
    }

    private void handleBackClickEditFragment() {
        // Leaving the edit fragment cancels any pending relocation.
        isMassnahmeSelected = false;
        relocate = false;
        if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
            // With two entries both are popped so the map returns to its state before the edit; an
            // open edit is then cancelled without saving, the selection dropped and the
            // tapped-location graphic removed.
            if (getSupportFragmentManager().getBackStackEntryCount() == 2)
                getSupportFragmentManager().popBackStack();
            getSupportFragmentManager().popBackStack();
            if (graphicsOverlay.isInEditMode()) {
                setEditing(false, false);
            }
            if (graphicsOverlay.getSelectedGraphic() != null)
                clearSelection();
            graphicsOverlay.removeDisplayedGraphic();
        } else {
            // With an empty back stack the fragment is removed directly by tag.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("editordelete");
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        }
    }

    private void handleBackClickAddFragment() {
        // An unfinished sketch is discarded without saving; otherwise the selection and its
        // background highlight are dropped. Either way the add fragment closes.
        if (graphicsOverlay.isInCreatingMode()) {
            setCreating(false, false);
        } else {
            clearSelection();
            graphicsOverlay.setGraphicBackground(null);
        }
        closeFragment();
    }

    private void setMapOnTouchListener() {
        // setCreating and setEditing cast the map's touch listener back to this type, so it has to
        // stay an IdentifyGraphicsOverlayTouchListener.
        mMapView.setOnTouchListener(new IdentifyGraphicsOverlayTouchListener(this, mMapView));
    }

    /**
     * In relocate mode the tap gives the new position, and relocate is reset right away, before
     * the asynchronous identify completes. Otherwise the tap selects a graphic within the click
     * tolerance of the current zoom.
     */
    public void handleSingleMapClick(android.graphics.Point screenPoint) {
        if (relocate) {
            // relocate massnahme or treeposition
            if (getSupportFragmentManager().getBackStackEntryCount() != 0)
                getSupportFragmentManager().popBackStack();
            // The floating buttons go back to rest unless the panel is collapsed.
            if (slidingUpPanelLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED)
                changeButtonPostiton(false, true, smartbarLayout.getHeight());
            // The tapped screen point converted to a map location.
            Point newLocation = mMapView.screenToLocation(screenPoint);
            if (isMassnahmeSelected) {
                // Identify returns at most one graphic per overlay; for a measure the tap has to
                // hit the tree that measure belongs to.
                ListenableFuture<List<IdentifyGraphicsOverlayResult>> futureGraphics = mMapView.identifyGraphicsOverlaysAsync(screenPoint, tolerance, false, 1);
                futureGraphics.addDoneListener(() -> {
                    try {
                        List<IdentifyGraphicsOverlayResult> result = futureGraphics.get();
                        if (result.size() > 0) {
                            for (IdentifyGraphicsOverlayResult graphicsOverlayResult : result) {
                                Graphic graphic = graphicsOverlayResult.getGraphics().get(0);
                                // Only graphics carrying more than one attribute are handled as
                                // data; others are passed over.
                                if (graphic.getAttributes().size() > 1) {
                                    // only the tree of the selected massnahme may be hit
                                    if (graphic.getAttributes().get(ResourceProvider.getString(R.string.guid_baum)).toString()
                                            .equals(graphicsOverlay.getSelectedMassnahme().getAttributes().
                                                    get(ResourceProvider.getString(R.string.guid_baum)).toString())) {
                                        // The measure's attributes are copied into an old item,
                                        // marked as having coordinates, and a new item with the
                                        // tapped x and y, so updateMassnahme gets both states.
                                        Map<String, Object> originAttributes = new HashMap<>(graphicsOverlay.getSelectedMassnahme().getAttributes());
                                        MassnahmenItem originMassnahme = new MassnahmenItem(originAttributes);
                                        originMassnahme.setHasKoordinates(true);

                                        MassnahmenItem newMassnahme = new MassnahmenItem(originMassnahme);
                                        newMassnahme.setX(newLocation.getX());
                                        newMassnahme.setY(newLocation.getY());

                                        setMassnahmenInDB(newMassnahme, originMassnahme);
                                        // The measure graphic moves on the map, and the tree's
                                        // properties are reloaded to include the changed measure.
                                        graphicsOverlay.getSelectedMassnahme().setGeometry(newLocation);
                                        CSelectedBaum.getInstance().setBaumProperties();
                                        lockSideMenu(false);
                                    }
                                    // Stops at the first data graphic whether or not it belonged
                                    // to the measure's tree.
                                    break;
                                }
                            }
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        ExceptionController.logException(e);
                        // Massnahme could not be relocated
                    }
                    // The selection is cleared after every relocation attempt, successful or not.
                    clearSelection();
                });
            } else {
                // The new tree position is kept in CSelectedBaum; the tapped-location marker is
                // removed and the panel shows the first tab again.
                CSelectedBaum.getInstance().setNewPosition(newLocation);
                graphicsOverlay.removeDisplayedGraphic();
                viewPager.setCurrentItem(0);
                setRegisters();
                setPanelState(1); // SlidingUpPanelLayout.PanelState.COLLAPSED
            }
            relocate = false;
        } else {
            // The selection is dropped before identifying, so a tap on empty map leaves nothing
            // selected.
            clearSelection();
            if (tolerance < 500) {
                ListenableFuture<List<IdentifyGraphicsOverlayResult>> futureGraphics = mMapView.identifyGraphicsOverlaysAsync(screenPoint, tolerance, false, 1);
                futureGraphics.addDoneListener(() -> {
                    try {
                        List<IdentifyGraphicsOverlayResult> result = futureGraphics.get();
                        for (IdentifyGraphicsOverlayResult graphicsOverlayResult : result) {
                            Graphic graphic = graphicsOverlayResult.getGraphics().get(0);
                            if (graphic.getAttributes().size() > 1) {
                                // A graphic with a measure attribute selects that measure and
                                // opens its fragment with the panel hidden; toSave false opens it
                                // as an existing measure. Any other data graphic selects a tree
                                // and shows the first tab.
                                if (graphic.getAttributes().containsKey(ResourceProvider.getString(R.string.massnahme))) {
                                    graphicsOverlay.selectMassnahme(graphic);
                                    setRegisters();
                                    setPanelState(0); // SlidingUpPanelLayout.PanelState.HIDDEN
                                    prepareMassnahmeFragment(new MassnahmenItem(graphic.getAttributes()), false);
                                } else {
                                    graphicsOverlay.selectGraphic(graphic);
                                    viewPager.setCurrentItem(0);
                                    setRegisters();
                                }
                                break;
                            } else {
                                // A hit on a graphic without data hides the directions item and
                                // the panel.
                                if (menu != null)
                                    menu.findItem(R.id.directions).setVisible(false);
                                clearSelection();
                                setPanelState(0); // SlidingUpPanelLayout.PanelState.HIDDEN
                            }
                        }
                        // An empty result hides them in the same way.
                        if (result.size() < 1) {
                            if (menu != null)
                                menu.findItem(R.id.directions).setVisible(false);
                            clearSelection();
                            setPanelState(0); // SlidingUpPanelLayout.PanelState.HIDDEN
                        }
                    } catch (Exception e) {
                        clearSelection();
                        setPanelState(0); // SlidingUpPanelLayout.PanelState.HIDDEN
                        ExceptionController.logException(e);
                    }
                });
            }
        }
    }

    public void handleMapLongClick(MotionEvent event, android.graphics.Point point) {
        // Clearing this flag makes setCreating start from the pressed point rather than from the
        // device position.
        button_newFeature.setSelected(false);
        motionEvent = event;
        // Ignored while relocating and before data is loaded.
        if (!relocate && graphicsOverlay != null) {
            Point newLocation = mMapView.screenToLocation(point);
            ListenableFuture<List<IdentifyGraphicsOverlayResult>> futureGraphics = mMapView.identifyGraphicsOverlaysAsync(point, tolerance, false, 1);
            futureGraphics.addDoneListener(() -> {
                try {
                    List<IdentifyGraphicsOverlayResult> result = futureGraphics.get();
                    if (result.size() > 0) {
                        for (IdentifyGraphicsOverlayResult identifyGraphicsOverlayResult : result) {
                            Graphic graphic = identifyGraphicsOverlayResult.getGraphics().get(0);
                            if (graphic.getAttributes().size() > 1) {
                                // Long-press cases in order: a single tree opens edit/delete for
                                // it; an editor with a single tree selected who presses another
                                // non-measure graphic gets a marker carrying that tree's
                                // attributes; a measure opens edit/delete in measure mode;
                                // anything else is selected, and a marker is set when it is not a
                                // single tree.
                                if (graphicsOverlay.isGraphicEinzelbaum(graphic.getAttributes())) {
                                    graphicsOverlay.selectGraphic(graphic);
                                    CSelectedBaum.getInstance().setGraphic(graphic);
                                    prepareEditOrDeleteFragment(false);
                                } else if (CheckUserPermission.isEditor() && graphicsOverlay.getSelectedGraphic() != null && graphicsOverlay.isGraphicEinzelbaum(graphicsOverlay.getSelectedGraphic().getAttributes()) &&
                                        !graphic.getAttributes().containsKey(ResourceProvider.getString(R.string.massnahme))) {
                                    graphicsOverlay.showTappedLocation(newLocation, graphicsOverlay.getSelectedGraphic().getAttributes());
                                    CSelectedBaum.getInstance().setGraphic(graphic);
                                    setPanelState(0); // SlidingUpPanelLayout.PanelState.HIDDEN
                                    prepareEditOrDeleteFragment(false);
                                } else if (graphic.getAttributes().containsKey(ResourceProvider.getString(R.string.massnahme))) {
                                    setPanelState(0); // SlidingUpPanelLayout.PanelState.HIDDEN
                                    clearSelection();
                                    graphicsOverlay.selectMassnahme(graphic);
                                    prepareEditOrDeleteFragment(true);
                                } else {
                                    graphicsOverlay.selectGraphic(graphic);
                                    CSelectedBaum.getInstance().setGraphic(graphicsOverlay.getSelectedGraphic());
                                    if (!CSelectedBaum.getInstance().isEinzelbaum())
                                        graphicsOverlay.showTappedLocation(newLocation, graphicsOverlay.getSelectedGraphic().getAttributes());
                                    setRegisters();
                                    setPanelState(0); // SlidingUpPanelLayout.PanelState.HIDDEN
                                    prepareEditOrDeleteFragment(false);
                                }
                                // Returns after the first data graphic, so later results are
                                // ignored.
                                return;
                            }
                            // only a graphic without attributes was hit
                            if (result.size() == 1) {
                                if (CheckUserPermission.isEditor() && graphicsOverlay.getSelectedGraphic() != null &&
                                        graphicsOverlay.isGraphicEinzelbaum(graphicsOverlay.getSelectedGraphic().getAttributes())) {
                                    graphicsOverlay.showTappedLocation(newLocation, graphicsOverlay.getSelectedGraphic() != null ? graphicsOverlay.getSelectedGraphic().getAttributes() : null);
                                    prepareAddGraphicFragment(false);
                                } else {
                                    clearSelection();
                                    setPanelState(0); // SlidingUpPanelLayout.PanelState.HIDDEN
                                    graphicsOverlay.showTappedLocation(newLocation, null);
                                    prepareAddGraphicFragment(false);
                                }
                                return;
                            }
                        }
                    } else {
                        // Nothing was hit: only editors can add here. With a single tree selected
                        // it stays as background of the new geometry; otherwise a selected group's
                        // attributes are read before clearSelection, so the marker can still carry
                        // them.
                        Map<String, Object> attributes = null;
                        if (CheckUserPermission.isEditor()) {
                            if (graphicsOverlay.getSelectedGraphic() != null && graphicsOverlay.isGraphicEinzelbaum(graphicsOverlay.getSelectedGraphic().getAttributes())) {
                                graphicsOverlay.showTappedLocation(newLocation, graphicsOverlay.getSelectedGraphic() != null ? graphicsOverlay.getSelectedGraphic().getAttributes() : null);
                                if (graphicsOverlay.getSelectedGraphic() != null)
                                    graphicsOverlay.setGraphicBackground(graphicsOverlay.getSelectedGraphic());
                                prepareAddGraphicFragment(false);
                            } else {
                                if (graphicsOverlay.getSelectedGraphic() != null) // here may be only a Gruppe selected
                                    attributes = graphicsOverlay.getSelectedGraphic().getAttributes();
                                if (graphicsOverlay.getSelectedGraphic() != null)
                                    graphicsOverlay.setGraphicBackground(graphicsOverlay.getSelectedGraphic());
                                clearSelection();
                                setPanelState(0); // SlidingUpPanelLayout.PanelState.HIDDEN
                                graphicsOverlay.showTappedLocation(newLocation, attributes);
                                prepareAddGraphicFragment(false);
                            }
                        }
                    }
                } catch (Exception e) {
                    clearSelection();
                    ExceptionController.logException(e);
                }
            });
        }
    }

    public void handleMapZoom() {
        // Recomputes the click tolerance for the new scale, stores the tree-layer extent and the
        // visible area for later restore, then updates whether labels may be switched on.
        setClickTolerance();
        if (graphicsOverlay != null) {
            Envelope extent = graphicsOverlay.getBaeumeLayerExtent();
            if (extent != null) {
                extentMinX = extent.getXMin();
                extentMinY = extent.getYMin();
                extentMaxX = extent.getXMax();
                extentMaxY = extent.getYMax();
            }
        }
        lastExtent = mMapView.getVisibleArea();
        checkScaleForLabel();
    }

    private void setLocateButton() {
        try {
            toggleButton_locate.setVisibility(View.VISIBLE);
            toggleButton_locate.setOnCheckedChangeListener((buttonView, isChecked) -> {
                positionLocator(isChecked);
            });
            // Positions are captured only once; 0 means not yet recorded. Landscape values come
            // from X minus half the toolbar height, and the add button keeps its portrait gap to
            // the locate button: toolbar 112 and locate X 900 give a landscape Y of 844.
            if (toggleButtonLocateY == 0) {
                toggleButtonLocateY = toggleButton_locate.getY();
                buttonNewFeatureY = button_newFeature.getY();
                toggleButtonLocateY_Landscape = toggleButton_locate.getX() - toolbar.getHeight() / 2;
                buttonNewFeatureY_Landscape = button_newFeature.getX() - toolbar.getHeight() / 2 - (toggleButtonLocateY - buttonNewFeatureY);
                dragViewY = dragView.getY();
                dragViewX = dragView.getWidth() - toolbar.getHeight() / 2;
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    private void setAddLocationButton() {
        // CheckUserPermission wraps the handler; a new graphic is refused while another is being
        // created or edited.
        button_newFeature.setOnClickListener(CheckUserPermission.addOnClickListener(v -> {
            if (!graphicsOverlay.isInCreatingMode() && !graphicsOverlay.isInEditMode()) {
                // The selected state tells setCreating to start at the device position.
                button_newFeature.setSelected(true);
                // Nothing happens until a position fix exists.
                if (mLocation != null && graphicsOverlay != null) {
                    if (graphicsOverlay.getSelectedGraphic() != null) {
                        // With a single tree selected, the marker goes to the device position with
                        // that tree's attributes, and the add fragment learns whether that
                        // position overlaps the tree's point; a selected group does nothing here.
                        if (graphicsOverlay.isGraphicEinzelbaum(graphicsOverlay.getSelectedGraphic().getAttributes())) {
                            Point newLocation = (Point) GeometryEngine.project(mLocation, SpatialReferences.getWebMercator());
                            graphicsOverlay.showTappedLocation(newLocation, graphicsOverlay.getSelectedGraphic().getAttributes());
                            Point oldLocation = (Point) graphicsOverlay.getSelectedGraphic().getGeometry();
                            boolean inPolygon = GeometryEngine.overlaps(newLocation, new Point(oldLocation.getX(), oldLocation.getY(), SpatialReferences.getWebMercator()));
                            prepareAddGraphicFragment(inPolygon);
                        }
                    } else {
                        // Without a selection the device position is identified on screen: a hit
                        // selects that graphic and opens the add fragment as being on an area, a
                        // miss opens it for a free position.
                        android.graphics.Point screenPoint = mMapView.locationToScreen(mLocation);
                        ListenableFuture<List<IdentifyGraphicsOverlayResult>> futureGraphics = mMapView.identifyGraphicsOverlaysAsync(screenPoint, tolerance, false, 1);
                        futureGraphics.addDoneListener(() -> {
                            try {
                                List<IdentifyGraphicsOverlayResult> result = futureGraphics.get();
                                Point newLocation = (Point) GeometryEngine.project(mLocation, SpatialReferences.getWebMercator());
                                if (result.size() > 0 && result.get(0).getGraphics().size() > 0) {
                                    Graphic graphic = result.get(0).getGraphics().get(0);
                                    graphicsOverlay.selectGraphic(graphic);
                                    viewPager.setCurrentItem(0);
                                    setRegisters();
                                    graphicsOverlay.showTappedLocation(newLocation, null);
                                    prepareAddGraphicFragment(true);
                                } else {
                                    graphicsOverlay.showTappedLocation(newLocation, null);
                                    prepareAddGraphicFragment(false);
                                }
                            } catch (InterruptedException | ExecutionException e) {
                                clearSelection();
                                ExceptionController.logException(e);
                                button_newFeature.setSelected(false);
                            }
                        });
                    }
                }
            } else
                NotifyUser.setMessage("Bitte schließen Sie zuerst die Bearbeitung ab.");
        }));
    }

    private void onBaeumeLoaded() {
        // The add button appears here only if locating was already switched on.
        if (toggleButton_locate.isChecked())
            button_newFeature.setVisibility(View.VISIBLE);
        initSmartBar();
    }

    private void onLabelsLoaded() {
        checkScaleForLabel();
    }

    private void setZoomlevels() {
        try {
            // Keys are scale thresholds, values click radii in pixels: a closer zoom gets a wider
            // radius, so trees drawn large stay easy to hit.
            zoomlevels.put((double) 1000, 20);
            zoomlevels.put((double) 16000, 5);
            zoomlevels.put((double) 32000, 1);
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    /**
     * Locating needs ACCESS_FINE_LOCATION. Without it, switching on requests permission with code 2
     * and onRequestPermissionsResult retries. With GPS off, the toggle is reset and the user is sent
     * to the location settings.
     */
    private void positionLocator(boolean position) {
        try {
            int permissionLocation = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionLocation == PackageManager.PERMISSION_GRANTED) {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                boolean gps_enabled = false;
                if (locationManager != null) {
                    try {
                        // A failing provider check is logged and counts as GPS switched off.
                        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    } catch (Exception ex) {
                        ExceptionController.logException(ex);
                    }
                }
                LocationDisplay mLocationDisplay = mMapView.getLocationDisplay();
                mLocationDisplay.setAutoPanMode(LocationDisplay.AutoPanMode.RECENTER);
                // Each fix is projected to Web Mercator, kept in mLocation and brought into view
                // when it lies outside the visible area.
                mLocationDisplay.addLocationChangedListener(locationChangedEvent -> {
                    if (locationChangedEvent.getLocation().getPosition() != null) {
                        // keep the current position and show it on the screen
                        mLocation = (Point) GeometryEngine.project(locationChangedEvent.getLocation().getPosition(), SpatialReferences.getWebMercator());
                        showGraphicInCurrentExtent(mLocation);
                    }
                });
                // if gps is enabled by user than this part is executed
                if (gps_enabled) {
                    if (position) {
                        // The add button is shown only with data loaded and only for users who are
                        // neither care users nor readers.
                        if (button_newFeature != null && graphicsOverlay != null && !CheckUserPermission.isPflegeUser() && !CheckUserPermission.isReader())
                            button_newFeature.setVisibility(View.VISIBLE);
                        // start the locationDisplay
                        if (!mLocationDisplay.isStarted()) {
                            mLocationDisplay.startAsync();
                        }
                    } else {
                        // Switching off hides the add button and stops the location display.
                        if (button_newFeature != null)
                            button_newFeature.setVisibility(View.INVISIBLE);
                        if (mLocationDisplay.isStarted()) {
                            mLocationDisplay.stop();
                        }
                    }
                } else {
                    toggleButton_locate.setChecked(false);
                    new AlertDialog.Builder(this)
                            .setTitle("Hinweis")
                            .setMessage("Bitte aktivieren Sie den Standort/GPS-Dienst")
                            .setNegativeButton("OK",
                                    (dialog, which) -> {
                                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    })
                            .setCancelable(false)
                            .show();
                }
            } else if (position)
                ArbokatPermissionRequest.requestPermission(this, ArbokatPermissionRequest.PERMISSION_REQUEST_ACCESS_FINE_LOCATION, toggleButton_locate);
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    private void setClickTolerance() {
        // a saved map scale is used once
        double map_scale = mapScale;
        if (mapScale != 0.0)
            mapScale = 0.0;
        else
            map_scale = mMapView.getMapScale();

        // Thresholds from setZoomlevels: scale 800 gives 20 px, 5000 gives 5 px, 50000 gives 1 px.
        if (map_scale < 1000) {
            tolerance = zoomlevels.get((double) 1000);
        } else if (map_scale < 32000 && map_scale > 1000) {
            tolerance = zoomlevels.get((double) 16000);
        } else {
            tolerance = zoomlevels.get((double) 32000);
        }
    }

    public void showGraphicInCurrentExtent(Geometry newLocation) {
        boolean centerMapView = false;
        Polygon visibleArea = mMapView.getVisibleArea();
        Envelope envelope = visibleArea.getExtent();

        double minXExtent = envelope.getXMin();
        double minYExtent = envelope.getYMin();
        double maxXExtent = envelope.getXMax();
        double maxYExtent = envelope.getYMax();
        if (newLocation == null)
            return;
        // A point recentres the map when it lies outside the visible envelope: with the view at x
        // 0 to 100, x 120 recentres. Any other geometry is cast to Polygon and recentres when its
        // envelope sticks out on any side.
        if (newLocation instanceof Point) {
            double x = ((Point) newLocation).getX();
            double y = ((Point) newLocation).getY();
            centerMapView = x < minXExtent || x > maxXExtent || y < minYExtent || y > maxYExtent;
        } else {
            Envelope geometryEnvelope = ((Polygon) newLocation).getExtent();
            double minXGeometry = geometryEnvelope.getXMin();
            double minYGeometry = geometryEnvelope.getYMin();
            double maxXGeometry = geometryEnvelope.getXMax();
            double maxYGeometry = geometryEnvelope.getYMax();
            centerMapView = (minXGeometry < minXExtent || maxXGeometry > maxXExtent) || (minYGeometry < minYExtent || maxYGeometry > maxYExtent);
        }
        // The new viewpoint is the geometry's own extent.
        if (centerMapView)
            mMapView.setViewpointAsync(new Viewpoint(newLocation.getExtent()));
    }

    public Envelope getLastExtent() {
        // Priority: last visible area, then the four saved bounds, then the current tree-layer
        // extent, then a fixed box.
        Envelope envelope = null;
        if (lastExtent != null)
            envelope = lastExtent.getExtent();
        else if (extentMinX != null && extentMinY != null && extentMaxX != null && extentMaxY != null)
            envelope = new Envelope(extentMinX, extentMinY, extentMaxX, extentMaxY, SpatialReferences.getWebMercator());
        // With the overlay present, the saved bounds are refreshed from the tree layer and the
        // tolerance recomputed, even when an earlier source already supplied the envelope.
        if (graphicsOverlay != null) {
            Envelope extent = graphicsOverlay.getBaeumeLayerExtent();
            if (extent != null) {
                extentMinX = extent.getXMin();
                extentMinY = extent.getYMin();
                extentMaxX = extent.getXMax();
                extentMaxY = extent.getYMax();
                setClickTolerance();
            }
            if (envelope == null)
                envelope = extent;
        }
        // Fallback box in Web Mercator, used before any data or view has been stored.
        if (envelope == null) {
            Point firstCorner = new Point(763141.00, 7368057.00, SpatialReferences.getWebMercator());
            Point secondCorner = new Point(1686009.00, 5977405.00, SpatialReferences.getWebMercator());
            envelope = new Envelope(firstCorner, secondCorner);
        }
        return envelope;
    }

    @Override
    public void addGraphic() {
        // Commits the displayed tree as new and shows it on the first tab; isNewGraphic makes the
        // panel listener check required fields again once it reports EXPANDED.
        isNewGraphic = true;
        graphicsOverlay.addDisplayedBaum();
        viewPager.setCurrentItem(0);
        setRegisters();
        closeFragment();
        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        checkRequiredFields();
        // The panel was just asked to expand, so the floating buttons return to their resting
        // place.
        if (slidingUpPanelLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED)
            changeButtonPostiton(false, true, smartbarLayout.getHeight());
        // false enables the display items again once the overlay holds trees.
        setDisplayMenuItemsEditable(false);
    }

    private void checkKronenDM() {
        // Flips the crown-diameter switch; its change listener redraws.
        SwitchCompat switch_kronenDM = ((SwitchCompat) ((LinearLayout) navigationView.getMenu().getItem(MIProvider.getMIsPosition(MIProvider.mINames.display)).getSubMenu().getItem(MIProvider.getMIsPosition(MIProvider.mINames.kronen_dm)).getActionView()).getChildAt(0));
        if (switch_kronenDM.isChecked()) {
            switch_kronenDM.setChecked(false);
        } else {
            switch_kronenDM.setChecked(true);
        }
    }

    private void showLabel(boolean show) {
        if (graphicsOverlay != null) {
            graphicsOverlay.showBaumnummerLabels(show);
        }
    }

    private void colorGraphics(CProperties.FILTER filter) {
        // Requires a loaded overlay; the drawer handlers check for the database before calling.
        graphicsOverlay.colorGraphics(filter);
    }

    private void showKronenDM(boolean show) {
        try {
            if (graphicsOverlay != null) {
                graphicsOverlay.showKronenDM(show);
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    private void checkScaleForLabel() {
        // Labels and crown diameters can be switched on only at scale 5000 or closer, and a
        // pending saved scale replaces the live one: 1:2500 enables them, 1:10000 disables them.
        runOnUiThread(() -> {
            if (graphicsOverlay != null && graphicsOverlay.hasBaeume()) {
                Menu menu = navigationView.getMenu();
                SubMenu filter = menu.getItem(MIProvider.getMIsPosition(MIProvider.mINames.display)).getSubMenu();
                SwitchCompat switch_labels = ((SwitchCompat) ((LinearLayout) filter.getItem(MIProvider.getMIsPosition(MIProvider.mINames.nr_labels)).getActionView()).getChildAt(0));
                SwitchCompat switch_kronenDM = ((SwitchCompat) ((LinearLayout) filter.getItem(MIProvider.getMIsPosition(MIProvider.mINames.kronen_dm)).getActionView()).getChildAt(0));
                if (mapScale != 0) {
                    if (mapScale <= 5000) {
                        filter.getItem(MIProvider.getMIsPosition(MIProvider.mINames.nr_labels)).setEnabled(true);
                        switch_labels.setEnabled(true);
                        filter.getItem(MIProvider.getMIsPosition(MIProvider.mINames.kronen_dm)).setEnabled(true);
                        switch_kronenDM.setEnabled(true);
                    } else {
                        filter.getItem(MIProvider.getMIsPosition(MIProvider.mINames.nr_labels)).setEnabled(false);
                        switch_labels.setEnabled(false);
                        filter.getItem(MIProvider.getMIsPosition(MIProvider.mINames.kronen_dm)).setEnabled(false);
                        switch_kronenDM.setEnabled(false);
                    }
                } else {
                    if (mMapView.getMapScale() <= 5000) {
                        filter.getItem(MIProvider.getMIsPosition(MIProvider.mINames.nr_labels)).setEnabled(true);
                        switch_labels.setEnabled(true);
                        filter.getItem(MIProvider.getMIsPosition(MIProvider.mINames.kronen_dm)).setEnabled(true);
                        switch_kronenDM.setEnabled(true);
                    } else {
                        filter.getItem(MIProvider.getMIsPosition(MIProvider.mINames.nr_labels)).setEnabled(false);
                        switch_labels.setEnabled(false);
                        filter.getItem(MIProvider.getMIsPosition(MIProvider.mINames.kronen_dm)).setEnabled(false);
                        switch_kronenDM.setEnabled(false);
                    }
                }
            }
        });
    }

    @Override
    public void clearSelection() {
        if (graphicsOverlay != null) {
            graphicsOverlay.clearSelection();
        }
    }

    private void kvErstellen() {
        // Starts the login flow without a database; the oAS_ callbacks below feed it the user's
        // choices.
        loginProcess = new LoginController(getSupportFragmentManager());
        loginProcess.startWithoutDB();
    }

    private void removeData() {
        // Runs only with data loaded: hides the panel, deletes the database, drops all graphics
        // and the overlay, and resets the menus.
        if (graphicsOverlay != null) {
            setPanelState(0);
            LocalDBHandler.getInstance().deleteArbokatDatabase();
            clearSelection();
            graphicsOverlay.clearGraphics();
            graphicsOverlay = null;
            // checkMenuItems now finds no database and enables only loading.
            checkMenuItems();
            setDisplayMenuItemsEditable(true);

            // Forgetting the extent makes the next getLastExtent fall back to the default box.
            extentMinX = null;
            extentMaxX = null;
            extentMinY = null;
            extentMaxY = null;
            lastExtent = null;

            // delete saved Extent
            SharedPreferences preferences = getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // Removing the stored bounds keeps loadSavedPreferences from restoring the old area.
            editor.remove("x0");
            editor.remove("x2");
            editor.remove("y0");
            editor.remove("y2");
            editor.apply();

            // On UI Thread
            runOnUiThread(() -> button_newFeature.setVisibility(View.INVISIBLE));
        }
    }

    private void reloadData() {
        // Drops selection and graphics but keeps graphicsOverlay non-null, so initAGL would not
        // reload; oAS_InformationFragment therefore calls loadDataFromDB itself.
        this.clearSelection();
        graphicsOverlay.clearGraphics();
    }

    private void initSmartBar() {
        this.runOnUiThread(() -> {
            try {
                // Resets CSelectedBaum, then builds the tab pager; pages 0 and 1 are stored here,
                // the others when their tab is first selected.
                CSelectedBaum.getInstance().init();
                fragmentAdapter = new FragmentAdapter(getSupportFragmentManager());
                viewPager.setAdapter(fragmentAdapter);
                tabLayout.setupWithViewPager(viewPager);
                registerAllgemein = (RegisterAllgemeinFragment) fragmentAdapter.getFragment(0);
                registerSymptome = (RegisterSymptomeFragment) fragmentAdapter.getFragment(1);
                setPageIndicatorListener();
                // Panel dragging starts only from the smartbar header.
                slidingUpPanelLayout.addPanelSlideListener(getPanelslidelistener());
                slidingUpPanelLayout.setDragView(smartbarLayout);
                smartbarLayout.setOnClickListener(getSmartbarClickListener());
            } catch (Exception e) {
                ExceptionController.logException(e);
            }
        });
    }

    private void setRegisters() {
        this.runOnUiThread(() -> {
            try {
                // Runs on the UI thread because identify callbacks call it. The selected graphic
                // is loaded into CSelectedBaum first, since every later step reads from there.
                CSelectedBaum.getInstance().setGraphic(graphicsOverlay.getSelectedGraphic());
                // A hidden or dragging panel is collapsed so the header becomes visible.
                if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN || slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.DRAGGING) {
                    setPanelState(1); //SlidingUpPanelLayout.PanelState.COLLAPSED;
                }
                // Makes the photo tab load photos again for this tree.
                newBaumSelected = true;
                // Position of the tree in the overlay's navigation list, matched by BaumIndexItem
                // equality on GUID, number and tag; indexOf gives -1 when absent.
                int index = graphicsOverlay.getBaumIndexItemList().indexOf(new BaumIndexItem(CSelectedBaum.getInstance().getGuid_Baum(), CSelectedBaum.getInstance().getNummer(), CSelectedBaum.getInstance().getPlakette()));
                CSelectedBaum.getInstance().setCurrentIndex(index);
                setSmartBarsButtons();
                setSmartBarText();
                updateSmartBarsView();
                // Brings the selected geometry into view if it lies outside the current extent.
                showGraphicInCurrentExtent(CSelectedBaum.getInstance().getGeometry());
                // For single trees the second tab shows symptoms only; for groups it also holds
                // the species list.
                if (CSelectedBaum.getInstance().isEinzelbaum()) {
                    tabLayout.getTabAt(1).setText("Symptome");
                } else {
                    tabLayout.getTabAt(1).setText("Art/Symptome");
                }
                registerAllgemein.loadData();
                registerSymptome.setTextSymptome();
                // clear list: only one Baum is possible at the same time; the Fotos page shows this same list
                fotoItems.clear();
                if (registerFotos != null)
                    registerFotos.refreshGrid();
                // Navigation to a selected graphic is offered only while one is selected.
                if (menu != null)
                    menu.findItem(R.id.directions).setVisible(true);
            } catch (Exception e) {
                ExceptionController.logException(e);
            }
        });
    }

    private void setSmartBarsButtons() {
        // The measure button expands the panel on the fourth tab, which holds control and
        // measures.
        button_Massnahme.setOnClickListener((v) -> {
            setPanelState(2); //SlidingUpPanelLayout.PanelState.EXPANDED;
            viewPager.setCurrentItem(3);
        });

        // The safety button opens the control fragment, wrapped by the permission check.
        button_Verkehrssicher.setOnClickListener(CheckUserPermission.addOnClickListener((v) ->
                showFragment("kontrolle_verkehrssicherheit", null)));

        // Listeners are bound again on each selection.
        buttonNextFeature = findViewById(R.id.button_next_feature);
        buttonNextFeature.setOnClickListener((v) -> {
            try {
                // The index is looked up again by GUID before moving, so it matches the current
                // list; next stops at the last tree.
                int index = graphicsOverlay.searchBaumIndexByGUID_Baum(CSelectedBaum.getInstance().getGuid_Baum());
                CSelectedBaum.getInstance().setCurrentIndex(index);
                if (CSelectedBaum.getInstance().getCurrentIndex() < graphicsOverlay.getBaumIndexItemList().size() - 1) {
                    viewPager.setCurrentItem(0);
                    int currentIndex = CSelectedBaum.getInstance().getCurrentIndex() + 1;
                    Graphic graphic = graphicsOverlay.getGraphicByGUID_Baum(graphicsOverlay.getBaumIndexItemList().get(currentIndex).guid_baum);
                    graphicsOverlay.selectGraphic(graphic);
                    setRegisters();
                }
            } catch (Exception e) {
                ExceptionController.logException(e);
            }
        });
        buttonPreviousFeature = findViewById(R.id.button_previous_feature);
        buttonPreviousFeature.setOnClickListener((v) -> {
            try {
                int index = graphicsOverlay.searchBaumIndexByGUID_Baum(CSelectedBaum.getInstance().getGuid_Baum());
                CSelectedBaum.getInstance().setCurrentIndex(index);
                // Previous stops at the first tree; on index 0 that tree is selected again and its
                // tabs refreshed.
                if (CSelectedBaum.getInstance().getCurrentIndex() > 0) {
                    viewPager.setCurrentItem(0);
                    int currentIndex = CSelectedBaum.getInstance().getCurrentIndex() - 1;
                    Graphic graphic = graphicsOverlay.getGraphicByGUID_Baum(graphicsOverlay.getBaumIndexItemList().get(currentIndex).guid_baum);
                    graphicsOverlay.selectGraphic(graphic);
                    setRegisters();
                } else if (CSelectedBaum.getInstance().getCurrentIndex() == 0) {
                    int currentIndex = CSelectedBaum.getInstance().getCurrentIndex();
                    Graphic graphic = graphicsOverlay.getGraphicByGUID_Baum(graphicsOverlay.getBaumIndexItemList().get(currentIndex).guid_baum);
                    graphicsOverlay.selectGraphic(graphic);
                    setRegisters();
                }
            } catch (Exception e) {
                ExceptionController.logException(e);
            }
        });
    }

    @Override
    public void checkRequiredFields() {
        try {
            // Applies only when the configuration defines required fields, and all four tabs must
            // be complete. If any is incomplete the panel is expanded and locked, with no dragging
            // and no next or previous, until a later call finds everything filled.
            if (ControlFelder.getInstance().hasRequiredFields()) {
                boolean isFilledRegisterAllgemein = CSelectedBaum.getInstance().checkRequiredFieldsOfRegisterAllgemein();
                boolean isFilledRegisterSymptome = CSelectedBaum.getInstance().checkRequiredFieldsOfRegisterSymptome();
                boolean isFilledRegisterBewertung = CSelectedBaum.getInstance().checkRequiredFieldsOfRegisterBewertung();
                boolean isFilledRegisterKontrolle = CSelectedBaum.getInstance().checkRequiredFieldsOfRegisterKontrolle();
                boolean isFilledPflichtfelder = isFilledRegisterAllgemein && isFilledRegisterSymptome && isFilledRegisterBewertung && isFilledRegisterKontrolle;
                lockSmartbar = !isFilledPflichtfelder;
                slidingUpPanelLayout.setTouchEnabled(isFilledPflichtfelder);
                buttonNextFeature.setEnabled(isFilledPflichtfelder);
                buttonPreviousFeature.setEnabled(isFilledPflichtfelder);
                if (!isFilledPflichtfelder)
                    setPanelState(2); // SlidingUpPanelLayout.PanelState.EXPANDED;
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    private void checkLockState() {
        try {
            if (ControlFelder.getInstance().hasRequiredFields()) {
                // After loading, finds a record still missing required values and opens it, so an
                // unfinished tree is completed before others.
                StringBuilder queryBuilder = new StringBuilder();
                StringBuilder groupQuery = new StringBuilder();
                // The query joins the control table to the trees and selects GUIDs where a single
                // tree misses a single-tree field OR a non-single tree misses a group field.
                queryBuilder.append("SELECT control_MobileOutputControl.GUID_Baum FROM control_MobileOutputControl LEFT JOIN tbl_Baum ON " +
                        "control_MobileOutputControl.GUID_Baum = tbl_Baum.GUID_Baum WHERE (");
                // start records the query length before the conditions, for the separator checks
                // below.
                int start = queryBuilder.length();
                List<RequiredField> requiredFields = ControlFelder.getInstance().getRequiredFields();
                queryBuilder.append("tbl_Baum.Baum_Kategorie = 'Einzelbaum' AND (");
                // if RequiredFields are KVS-Bewertungen then order the Trees
                int groupStart = 0;
                String guid = "";
                for (int i = 0; i < requiredFields.size(); i++) {
                    RequiredField field = requiredFields.get(i);
                    if (field.isRelevantForSingleBaum()) {
                        // A required KVS rating is checked by its own query; a GUID found there
                        // ends the scan and takes precedence over the built query.
                        if (field.isKVS()) {
                            guid = LocalDBHandler.getInstance().queryGuidFromKVS();
                            if (!TextUtils.isEmpty(guid))
                                break;
                        } else {
                            // build the select statement
                            if (field.isTypeText()) {
                                // Text fields count as missing when NULL or empty, other types
                                // only when NULL: a text field F adds "(tbl_Baum.F IS NULL OR
                                // tbl_Baum.F = '')".
                                if (i > 0 && queryBuilder.length() > start)
                                    queryBuilder.append(" OR ");
                                queryBuilder.append("(");
                                queryBuilder.append("tbl_Baum.");
                                queryBuilder.append(field.getFieldName());
                                queryBuilder.append(" IS NULL");
                                queryBuilder.append(" OR ");
                                queryBuilder.append("tbl_Baum.");
                                queryBuilder.append(field.getFieldName());
                                queryBuilder.append(" = ''");
                                queryBuilder.append(")");
                            } else {
                                if (i > 0 && queryBuilder.length() > start)
                                    queryBuilder.append(" OR ");
                                queryBuilder.append("(");
                                queryBuilder.append("tbl_Baum.");
                                queryBuilder.append(field.getFieldName());
                                queryBuilder.append(" IS NULL");
                                queryBuilder.append(")");
                            }
                        }
                    }
                }   // if there is no KVS, than it query
                // Group conditions are added only when the KVS check found nothing.
                if (TextUtils.isEmpty(guid)) {
                    queryBuilder.append(")) OR ");
                    groupQuery.append("(tbl_Baum.Baum_Kategorie <> 'Einzelbaum' AND (");
                    groupStart = groupQuery.length();
                    for (int i = 0; i < requiredFields.size(); i++) {
                        RequiredField field = requiredFields.get(i);
                        if (field.isRelevantForGruppe()) {
                            if (field.isKVS()) {
                                guid = LocalDBHandler.getInstance().queryGuidFromKVS();
                                if (!TextUtils.isEmpty(guid))
                                    break;
                            } else {
                                // build the select statement
                                if (field.isTypeText()) {
                                    if (i > 0 && groupQuery.length() > groupStart)
                                        groupQuery.append(" OR ");
                                    groupQuery.append("(");
                                    groupQuery.append("tbl_Baum.");
                                    groupQuery.append(field.getFieldName());
                                    groupQuery.append(" IS NULL");
                                    groupQuery.append(" OR ");
                                    groupQuery.append("tbl_Baum.");
                                    groupQuery.append(field.getFieldName());
                                    groupQuery.append(" = ''");
                                    groupQuery.append(")");
                                } else {
                                    if (i > 0 && groupQuery.length() > groupStart)
                                        groupQuery.append(" OR ");
                                    groupQuery.append("(");
                                    groupQuery.append("tbl_Baum.");
                                    groupQuery.append(field.getFieldName());
                                    groupQuery.append(" IS NULL");
                                    groupQuery.append(")");
                                }
                            }
                        }
                    }
                    queryBuilder.append(groupQuery);
                    queryBuilder.append("));");
                } else
                    groupStart = 0;

                if (queryBuilder.length() > start + groupStart && TextUtils.isEmpty(guid)) {
                    // Runs the built query; the GUID it returns names the tree to open.
                    guid = LocalDBHandler.getInstance().queryGUIDForRequiredField(queryBuilder.toString());
                }
                // The found tree is selected, shown, checked for required fields and expanded,
                // which keeps the panel locked while values are missing.
                if (!TextUtils.isEmpty(guid)) {
                    Graphic graphic = graphicsOverlay.getGraphicByGUID_Baum(guid);
                    if (graphic != null) {
                        graphicsOverlay.selectGraphic(graphic);
                        setRegisters();
                        checkRequiredFields();
                        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    }
                }
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    private void setSmartBarText() {
        // The header shows the tree number formatted by CUtil or the tag, per cadastre setting,
        // plus the botanical name for single trees or the category for other graphics.
        String showNumber = ControlKatastereinstellungen.getInstance().showBaumnummer() ?
                CUtil.getStringRepresentationOfLong(CSelectedBaum.getInstance().getNummer()) : CSelectedBaum.getInstance().getPlakette();
        String titlePart = CSelectedBaum.getInstance().isEinzelbaum() ?
                CSelectedBaum.getInstance().getpArt_botanisch() : CSelectedBaum.getInstance().getCategory().toString();
        TextView tvNummer = findViewById(R.id.name);
        TextView tvArt = findViewById(R.id.baumart);
        tvNummer.setText(showNumber);
        tvArt.setText(titlePart);
        try {
            // Creates the adapter if the pager has not been set up yet.
            if (fragmentAdapter == null) {
                fragmentAdapter = new FragmentAdapter(getSupportFragmentManager());
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    private void updateSmartBarsView() {
        try {

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

            // Massnahmen button only if there are massnahmen
            if (CSelectedBaum.getInstance().getListe_Massnahmen().isEmpty())
                button_Massnahme.setVisibility(View.INVISIBLE);
            else
                button_Massnahme.setVisibility(View.VISIBLE);

            // color by Bewertung zur Sicherheit
            if (CodeTables.getInstance().getFirstKVS().equals(CSelectedBaum.getInstance().getKontrolle_Bewertung()))
                UIEvents.setBackgroundColor(smartbarLayout, R.color.colorPrimary);
            else if (TextUtils.isEmpty(CSelectedBaum.getInstance().getKontrolle_Bewertung()))
                UIEvents.setBackgroundColor(smartbarLayout, R.color.tree_grey);
            else if (preferences.getBoolean("red_green", false))
                UIEvents.setBackgroundColor(smartbarLayout, R.color.lightBlue);
            else
                UIEvents.setBackgroundColor(smartbarLayout, R.color.orange);


            // Verkehrssicherheit
            Calendar now = Calendar.getInstance();
            // Kontrollstring is string for date
            CArbokatCalcTimeInterval.getInstance().set(now.getTime());
            // Due-date text for the current interval, computed from now.
            String nKontrolleMinText = CArbokatCalcTimeInterval.getInstance().getKontrollIntervallText();

            // Check, ob Text größer oder gleich Intervall fällig-Text ist
            String nKontrolleText = CSelectedBaum.getInstance().getnKontrolle_Text();
            // Compared as strings, so these texts must sort like their dates. Equal to the current
            // threshold gives yellow; later gives light green when it equals the next threshold,
            // else green; earlier gives red, or blue with the red-green setting.
            int compare = nKontrolleText.compareTo(nKontrolleMinText);
            CArbokatCalcTimeInterval.getInstance().setNext(Calendar.getInstance().getTime());
            String nKtrNextText = CArbokatCalcTimeInterval.getInstance().getKontrollIntervallText();
            int compareNext = nKontrolleText.compareTo(nKtrNextText);
            if (compare == 0)
                UIEvents.setBackgroundDrawable(button_Verkehrssicher, R.drawable.check_yellow_144);
            else if (compare > 0) {
                if (compareNext == 0)
                    UIEvents.setBackgroundDrawable(button_Verkehrssicher, R.drawable.check_lightgreen_144);
                else
                    UIEvents.setBackgroundDrawable(button_Verkehrssicher, R.drawable.check_green_144);
            } else {
                if (preferences.getBoolean("red_green", false))
                    UIEvents.setBackgroundDrawable(button_Verkehrssicher, R.drawable.check_blue);
                else
                    UIEvents.setBackgroundDrawable(button_Verkehrssicher, R.drawable.check_red_144);
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    /**
     * 0 hides, 1 collapses, 2 expands; other values are ignored, as is any call before the panel
     * exists.
     */
    private void setPanelState(int state) {
        if (slidingUpPanelLayout != null) {
            if (state == 0)
                slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            else if (state == 1)
                slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            else if (state == 2)
                slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    private SlidingUpPanelLayout.PanelSlideListener getPanelslidelistener() {
        return new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Closes the keyboard as soon as the panel moves.
                UIEvents.closeKeyboard(panel);
                if (isPortrait) {
                    // difference is how far the drag view has risen above its resting Y, and the
                    // floating buttons follow by the same amount; in landscape the resting value
                    // is dragViewX as captured in setLocateButton.
                    difference = dragViewY - dragView.getY();
                    // From -0.1 upwards, near collapsed up to expanded, the buttons follow the
                    // panel; below that they return to rest once they sit above it.
                    if (slideOffset >= -0.1)
                        changeButtonPostiton(true, false, difference);
                    else if (toggleButton_locate.getY() < toggleButtonLocateY)
                        changeButtonPostiton(false, true, 0);
                } else {
                    difference = dragViewX - dragView.getY();
                    if (slideOffset >= -0.1)
                        changeButtonPostiton(true, false, difference);
                    else if (toggleButton_locate.getY() < toggleButtonLocateY_Landscape)
                        changeButtonPostiton(false, true, 0);
                }
                // set the visibility of side menu open/close
                if (slideOffset <= 0.5)
                    lockSideMenu(false);
                else
                    lockSideMenu(true);
            }

            @Override
            public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
                if (newState == PanelState.HIDDEN) {
                    expanded = false;
                } else if (newState == PanelState.EXPANDED) {
                    expanded = true;
                    // User should not scroll down if not all required field were completed
                    if (lockSmartbar)
                        slidingUpPanelLayout.setTouchEnabled(false);
                    // isNewGraphic causes one more required-field check after a new or edited
                    // graphic is shown expanded.
                    if (isNewGraphic) {
                        checkRequiredFields();
                        isNewGraphic = false;
                    }
                } else if (newState == PanelState.COLLAPSED) {
                    if (expanded) {
                        expanded = false;
                    }
                }
            }
        };

    }

    private View.OnClickListener getSmartbarClickListener() {
        // Header tap: locked and expanded shows a notice, collapsed expands, any other state
        // collapses.
        return view -> {
            if (lockSmartbar && slidingUpPanelLayout.getPanelState() == PanelState.EXPANDED) {
                new AlertDialog.Builder(CContext.getContext())
                        .setTitle("Hinweis")
                        .setMessage("Sie haben noch nicht alle Pflichtfelder ausgef\u00fcllt.")
                        .setNegativeButton("OK", null)
                        .setCancelable(false)
                        .show();
            } else if (slidingUpPanelLayout.getPanelState() == PanelState.COLLAPSED)
                setPanelState(2); //SlidingUpPanelLayout.PanelState.EXPANDED;
            else {
                setPanelState(1); //SlidingUpPanelLayout.PanelState.COLLAPSED;
            }
        };
    }

    /**
     * isDraged moves both buttons up by differenceY from their resting positions; otherwise
     * isNegative puts them back at rest and differenceY is ignored. Portrait rest 1500 and a drag
     * of 300 place them at 1200.
     */
    private void changeButtonPostiton(boolean isDraged, boolean isNegative, float differenceY) {
        if (isPortrait) {
            if (isDraged) {
                toggleButton_locate.setY(toggleButtonLocateY - (differenceY));
                button_newFeature.setY(buttonNewFeatureY - (differenceY));
            } else if (isNegative) {
                toggleButton_locate.setY(toggleButtonLocateY);
                button_newFeature.setY(buttonNewFeatureY);
            }
        } else {
            if (isDraged) {
                toggleButton_locate.setY(toggleButtonLocateY_Landscape - differenceY);
                button_newFeature.setY(buttonNewFeatureY_Landscape - differenceY);
            } else if (isNegative) {
                toggleButton_locate.setY(toggleButtonLocateY_Landscape);
                button_newFeature.setY(buttonNewFeatureY_Landscape);
            }
        }
    }

    private void setPageIndicatorListener() {

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                try {
                    // Tabs 2 to 5 store their fragment on selection and call its onResume to
                    // refresh texts; the > -1 check confirms a fragment of that type exists in the
                    // fragment manager.
                    if (position == 2) { // bewertung
                        if (getRegistersPosition("bewertung") > -1) {
                            registerBewertung = (RegisterBewertungFragment) fragmentAdapter.getFragment(position);
                            registerBewertung.onResume();
                        }
                    } else if (position == 3) { // kontrolle und maßnahmen
                        if (getRegistersPosition("kontrolle") > -1) {
                            registerKontrolle = (RegisterKontrolleFragment) fragmentAdapter.getFragment(position);
                            registerKontrolle.onResume();
                        }
                    } else if (position == 4) {
                        if (getRegistersPosition("historie") > -1) {
                            registerHistorie = (RegisterHistorieFragment) fragmentAdapter.getFragment(position);
                            registerHistorie.onResume();
                        }
                    } else if (position == 5) { // fotos
                        if (getRegistersPosition("foto") > -1) {
                            registerFotos = (RegisterFotoFragment) fragmentAdapter.getFragment(position);
                        }
                        // Photos load once per selection, on the first visit to the photo tab.
                        if (newBaumSelected) {
                            loadFotos();
                            newBaumSelected = false;
                        }
                    }
                } catch (Exception e) {
                    ExceptionController.logException(e);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

        });

    }

    /**
     * Returns the index of the first fragment of the named tab type in the fragment manager, or
     * -1; callers only compare it with -1.
     */
    private int getRegistersPosition(String registerName) {
        int position = -1;
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (int i = 0; i < fragments.size(); i++) {
            if (registerName.equals("bewertung") && fragments.get(i) instanceof RegisterBewertungFragment)
                return i;
            if (registerName.equals("kontrolle") && fragments.get(i) instanceof RegisterKontrolleFragment)
                return i;
            if (registerName.equals("historie") && fragments.get(i) instanceof RegisterHistorieFragment)
                return i;
            if (registerName.equals("foto") && fragments.get(i) instanceof RegisterFotoFragment)
                return i;
        }
        return position;
    }

    private void loadFotos() {
        // Cleared first so photos of the previous tree do not stay in the grid.
        fotoItems.clear();
        if (CSelectedBaum.getInstance() != null)
            new BitmapWorkerTask(this).execute();
    }

    @Override
    public void getFotos() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Thumbnail width is half the screen width in dp: 1080 px at density 3 gives 360 dp and a
        // width of 180.
        ArbokatCamera.width = Math.round(dm.widthPixels / dm.density) / 2;
        for (int i = 0; i < CSelectedBaum.getInstance().getFotos().size(); i++) {
            // Each photo of the selected tree is loaded on the calling thread; a null result is
            // skipped.
            Drawable drawable = ArbokatCamera.loadFotoFromLocale(CSelectedBaum.getInstance().getFotos().get(i));
            if (drawable != null) {
                // On UI Thread: the Fotos page shows this list, so it changes only where the grid is told
                runOnUiThread(() -> {
                    fotoItems.add(drawable);
                    if (registerFotos != null) {
                        registerFotos.refreshGrid();
                    }
                });
            }
        }
    }

    @Override
    public void prepareAuswahlFragment(FieldNames name, String value) {
        Bundle args = new Bundle();
        // The list fragment receives the field and its current value under field_name and value.
        args.putSerializable("field_name", name);
        args.putString("value", value);
        showFragment("auswahl_list_view", args);
    }

    @Override
    public void prepareAuswahlBaumdatenFragment(int[] numbers) {
        Bundle args = new Bundle();
        args.putIntArray("values", numbers);
        showFragment("auswahl_baumdaten_view", args);
    }

    @Override
    public void prepareAuswahlMassnahmenFragment(FieldNames name, int massnahme_index, String value) {
        // Uses the same tag as the plain list and adds the measure index under id.
        Bundle args = new Bundle();
        args.putSerializable("field_name", name);
        args.putInt("id", massnahme_index);
        args.putString("value", value);
        showFragment("auswahl_list_view", args);
    }

    @Override
    public void prepareSearchBaumartFragment(FieldNames name, String title, Art art, int position) {
        Bundle args = new Bundle();
        args.putSerializable("field_name", name);
        args.putString("value", title);
        // The Art travels as Gson JSON; callers in this class pass null, which Gson writes as the
        // JSON literal null.
        args.putString("art", new Gson().toJson(art));
        args.putInt("anzahl", position);
        showFragment("search_baumart_tag", args);
    }

    @Override
    public void prepareSymptomeCheckFragment(FieldNames fieldName) {
        Bundle args = new Bundle();
        args.putSerializable("field_name", fieldName);
        showFragment("symptome_check_list", args);
    }

    @Override
    public void prepareCheckFragment(FieldNames fieldNames, String massnahme) {
        Bundle args = new Bundle();
        args.putSerializable("field_name", fieldNames);
        args.putString("massnahme", massnahme);
        showFragment("check_list", args);
    }

    private void prepareAddGraphicFragment(boolean isOnArea) {
        Bundle args = new Bundle();
        // Tells the add fragment whether the start point lies on an existing area or tree.
        args.putBoolean("is_on_area", isOnArea);
        showFragment("add_graphic", args);
    }

    private void prepareEditOrDeleteFragment(boolean flag) {
        // The drawer is locked and the mode recorded before showing, because relocation in
        // handleSingleMapClick later reads isMassnahmeSelected.
        lockSideMenu(true);
        this.isMassnahmeSelected = flag;
        Bundle args = new Bundle();
        args.putBoolean("isMassnahme", isMassnahmeSelected);
        showFragment("editordelete", args);
    }

    @Override
    public void prepareMassnahmeFragment(MassnahmenItem item, boolean toSave) {
        if (item != null) {
            try {
                // The measure is tied to the GUID of the currently selected graphic; without one
                // this throws, is logged, and no fragment opens.
                Map<String, Object> map = graphicsOverlay.getSelectedGraphic().getAttributes();
                item.setGuid_baum(map.get(ResourceProvider.getString(R.string.guid_baum)).toString());
                Bundle bundle = new Bundle();
                bundle.putBoolean("isNewMassnahme", toSave);
                // The item travels as Gson JSON together with the flag that marks it as new.
                bundle.putString("massnahmeItem", new Gson().toJson(item));
                showFragment("massnahmen_fragment", bundle);
            } catch (Exception e) {
                ExceptionController.logException(e);
            }
        }
    }

    private void prepareInformationFragment(String urlTypName) {
        Bundle args = new Bundle();
        // Callers pass hilfe, ueber or impressum as type.
        args.putString("type", urlTypName);
        showFragment("information", args);
    }

    private void prepareStatisticFragment() {
        Progress.showDialog(MyProgressDialog.Style.circle, "Einen Moment bitte...", "Statistik wird geladen...");
        // Database queries run on a worker thread; the fragment is shown back on the UI thread.
        new Thread(() -> {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            // The period runs from midnight of the inspection's export day to the end of today.
            start.setTimeInMillis(igInterface.KONTROLLVORGANGITEM.getDate_export());
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            String startDate = CUtil.getDateStringForMYSQL(start.getTime());
            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
            end.set(Calendar.SECOND, 59);
            end.set(Calendar.MILLISECOND, 99);
            String endDate = CUtil.getDateStringForMYSQL(end.getTime());
            // The positions of the returned array map to the bundle keys below in the same order.
            int[] values = graphicsOverlay.getTreeStatistics();
            Bundle bundle = new Bundle();
            bundle.putLong("date_from", start.getTimeInMillis());
            bundle.putInt("all_trees", values[0]);
            bundle.putInt("trees", values[1]);
            bundle.putInt("areas", values[2]);
            bundle.putInt("trees_area", values[3]);
            bundle.putInt("controls_opened", values[4]);
            bundle.putInt("measures_active", values[5]);
            bundle.putInt("not_verkehrssicher", values[6]);
            bundle.putSerializable("trees_new", LocalDBHandler.getInstance().queryCountTreesNewUser(startDate, endDate));
            bundle.putSerializable("trees_cut", LocalDBHandler.getInstance().queryCountTreesCutUser(startDate, endDate));
            bundle.putSerializable("trees_controlled", LocalDBHandler.getInstance().queryCountTreesControlledUser(startDate, endDate));
            bundle.putInt("measures_closed", LocalDBHandler.getInstance().queryCountMeasuresExecutedUser(startDate, endDate));
            Progress.hideDialog();
            runOnUiThread(() -> showFragment("statistics", bundle));
        }).start();
    }

    @Override
    public void prepareMassnahmeExecuteFragment(MassnahmeExecuteItem item) {
        Bundle args = new Bundle();
        args.putString("massnahmeExecuteItem", new Gson().toJson(item));
        showFragment("massnahmen_erledigt_fragment", args);
    }

    @Override
    public void showFotoActivity(Drawable... fotoItem) {
        // Only the first item is used; the result comes back to onActivityResult under
        // FOTO_ACTIVITY.
        Intent fotoIntent = new Intent(this, FotoActivity.class);
        fotoIntent.putExtra("path", fotoItem[0].getFoto_path());
        fotoIntent.putExtra("name", fotoItem[0].getFoto_name());
        fotoIntent.putExtra("date", fotoItem[0].getDatum_aufnahme());
        fotoIntent.putExtra("date_string", fotoItem[0].getDatum_aufnahme_String());
        fotoIntent.putExtra("kommentar", fotoItem[0].getKommentar());
        startActivityForResult(fotoIntent, FOTO_ACTIVITY);
    }

    private void showFotoKommentarDialog(File fotoFile, String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Kommentar");
        ArbokatEditText input = new ArbokatEditText(this);
        input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        input.setTypeface(null, Typeface.ITALIC);
        // Comments are limited to 255 characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});
        builder.setView(input);
        builder.setPositiveButton("Speichern", (dialog, which) -> {
            String kommentar = input.getText().toString();
            registerFotos.addFoto(fotoFile, name, kommentar);
        });
        // Cancel still adds the photo, with an empty comment, so a taken photo is always kept; the
        // dialog cannot be dismissed any other way.
        builder.setNegativeButton("Abbrechen", (dialog, which) -> {
            registerFotos.addFoto(fotoFile, name, "");
            dialog.cancel();
        });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void showPhysiologyCountsDialog(String title, List<StatisticDetailItem> countsList) {
        // Shows the per-type counts of a statistics chart in a list inside a titleless dialog.
        View v = getLayoutInflater().inflate(R.layout.dialog_physiology_counts, null);
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        TextView tvTitle = v.findViewById(R.id.physiology_counts_title);
        tvTitle.setText(title);
        ListView listView = v.findViewById(R.id.list_view_physiology_counts);
        listView.setOnItemClickListener(null);
        PhysiologyCountsAdapter adapter = new PhysiologyCountsAdapter(this, countsList);
        listView.setAdapter(adapter);
        dialog.show();
    }

    @Override
    public void showDateChooserDialog(long startDate, long endDate) {
        View v = getLayoutInflater().inflate(R.layout.choose_date_dialog, null);
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);

        Calendar tempDateFrom = Calendar.getInstance();
        Calendar tempDateTill = Calendar.getInstance();
        tempDateFrom.setTimeInMillis(startDate);
        tempDateTill.setTimeInMillis(endDate);

        // Both date fields start from the given range and open a picker whose earliest date is the
        // inspection's export date.
        TextView user_from = v.findViewById(R.id.statistics_user_from);
        TextView user_till = v.findViewById(R.id.statistics_user_till);
        user_from.setText(CProperties.DATETIMEFORMAT_DATE.format(tempDateFrom.getTime()));
        user_till.setText(CProperties.DATETIMEFORMAT_DATE.format(tempDateTill.getTime()));
        user_from.setOnClickListener(v1 -> {
            try {
                showDatePickerDialog(user_from, CProperties.DATETIMEFORMAT_DATE.parse(user_from.getText().toString()).getTime(), igInterface.KONTROLLVORGANGITEM.getDate_export());
            } catch (Exception e) {
                ExceptionController.logException(e);
            }
        });
        user_till.setOnClickListener(v1 -> {
            try {
                showDatePickerDialog(user_till, CProperties.DATETIMEFORMAT_DATE.parse(user_till.getText().toString()).getTime(), igInterface.KONTROLLVORGANGITEM.getDate_export());
            } catch (Exception e) {
                ExceptionController.logException(e);
            }
        });
        Button ok = v.findViewById(R.id.btn_okay);
        // OK re-queries the counts on a worker thread, from midnight of the from-date up to
        // 23:59:59 of the till-date, and updates the statistics fragment if it is still shown.
        ok.setOnClickListener(v1 -> {
            Progress.showDialog(MyProgressDialog.Style.circle, "Einen Moment bitte...", "Statistik wird geladen...");
            new Thread(() -> {
                try {
                    Calendar tempDate = Calendar.getInstance();
                    tempDate.setTime(CProperties.DATETIMEFORMAT_DATE.parse(user_from.getText().toString()));
                    long origin_from = tempDate.getTimeInMillis();
                    String dateFrom = CUtil.getDateStringForMYSQL(tempDate.getTime());
                    tempDate.setTime(CProperties.DATETIMEFORMAT_DATE.parse(user_till.getText().toString()));
                    tempDate.set(Calendar.HOUR_OF_DAY, 23);
                    tempDate.set(Calendar.MINUTE, 59);
                    tempDate.set(Calendar.SECOND, 59);
                    tempDate.set(Calendar.MILLISECOND, 99);

                    long origin_till = tempDate.getTimeInMillis();
                    String dateTill = CUtil.getDateStringForMYSQL(tempDate.getTime());

                    HashMap<String, Integer> new_trees = LocalDBHandler.getInstance().queryCountTreesNewUser(dateFrom, dateTill);
                    HashMap<String, Integer> cut_trees = LocalDBHandler.getInstance().queryCountTreesCutUser(dateFrom, dateTill);
                    HashMap<String, Integer> controlled_trees = LocalDBHandler.getInstance().queryCountTreesControlledUser(dateFrom, dateTill);
                    int closed_measures = LocalDBHandler.getInstance().queryCountMeasuresExecutedUser(dateFrom, dateTill);

                    runOnUiThread(() -> {
                        try {
                            StatisticChartsFragment fragment = (StatisticChartsFragment) getSupportFragmentManager().findFragmentByTag("statistics");
                            if (fragment != null)
                                fragment.updateUserCharts(origin_from, origin_till, new_trees, cut_trees, controlled_trees, closed_measures);
                            Progress.hideDialog();
                        } catch (Exception e) {
                            ExceptionController.logException(e);
                        }
                    });
                } catch (Exception e) {
                    ExceptionController.logException(e);
                }
            }).start();
            // The dialog closes at once while the queries keep running.
            dialog.dismiss();
        });
        dialog.show();
    }

    private void showDatePickerDialog(TextView editText, long currentValue, long minimumValue) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentValue);
        // The chosen day is written back, formatted, into the tapped text view.
        DatePickerDialog.OnDateSetListener date = (view, year, month, day) -> {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            editText.setText(CProperties.DATETIMEFORMAT_DATE.format(calendar.getTime()));
        };
        // latest selectable date is the end of today
        Calendar temp = Calendar.getInstance();
        temp.set(Calendar.HOUR_OF_DAY, 23);
        temp.set(Calendar.MINUTE, 59);
        temp.set(Calendar.SECOND, 59);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, R.style.AppTheme, date, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getDatePicker().setMinDate(minimumValue);
        datePickerDialog.getDatePicker().setMaxDate(temp.getTimeInMillis());
        datePickerDialog.show();
    }

    public void showBasemapProgress(int maptype) {
        // Loads offline maps or the user's licensed maps off the UI thread, then shows the chooser
        // with the list as JSON.
        Progress.showDialog(MyProgressDialog.Style.circle, "Einen Moment bitte...", "Auswahl wird geladen...");
        new Thread(() -> {
            // query or load data is performed here
            if (maptype == R.id.menu_item_offline_layer)
                MapController.getInstance().loadOfflineMaps();
            else
                MapController.getInstance().loadUserMapsFromLicenseService();
            // end loading
            Progress.hideDialog();
            // On UI Thread show Fragment
            runOnUiThread(() -> {
                MapController.getInstance().needsEmptyLayerItem();
                List<MapItem> mapItems = MapController.getInstance().getListMapItems(maptype);
                // showFragment
                Gson parseJson = new Gson();
                Bundle bundle = new Bundle();
                bundle.putInt("id", maptype);
                bundle.putString("items", parseJson.toJson(mapItems));
                showFragment("map_fragment", bundle);
            });
        }).start();
    }

    @Override
    public void showFragment(String name, Bundle args) {
        try {
            // A tag maps to a number and the number to a fragment; the tag also names the fragment
            // in the manager, which the back handler and later lookups rely on.
            int fragmentNumber = -1;
            switch (name) {
                case "auswahl_list_view":
                    fragmentNumber = 0;
                    break;
                case "auswahl_baumdaten_view":
                    fragmentNumber = 1;
                    break;
                case "search_list_view":
                    fragmentNumber = 2;
                    break;
                case "search_baumart_tag":
                    fragmentNumber = 3;
                    break;
                case "symptome_check_list":
                    fragmentNumber = 4;
                    break;
                case "sonstiges_tag":
                    fragmentNumber = 5;
                    break;
                case "check_list":
                    fragmentNumber = 6;
                    break;
                case "information":
                    fragmentNumber = 7;
                    break;
                case "massnahmen_fragment":
                    fragmentNumber = 8;
                    break;
                case "massnahmen_erledigt_fragment":
                    fragmentNumber = 9;
                    break;
                case "edit_nummer_fragment":
                    fragmentNumber = 10;
                    break;
                case "kontrolle_verkehrssicherheit":
                    fragmentNumber = 11;
                    break;
                case "datenschutz_tag":
                    fragmentNumber = 12;
                    break;
                case "statistics":
                    fragmentNumber = 13;
                    break;
                case "add_graphic":
                    fragmentNumber = 14;
                    break;
                case "editordelete":
                    fragmentNumber = 15;
                    break;
                case "map_fragment":
                    fragmentNumber = 16;
                    break;
            }
            // An unknown tag leaves fragment null, so the following calls throw and the exception
            // is logged.
            Fragment fragment = null;
            switch (fragmentNumber) {
                case 0:
                    fragment = new AuswahlFragment();
                    break;
                case 1:
                    fragment = new AuswahlBaumwerteFragment();
                    break;
                case 2:
                    fragment = new SearchListViewFragment();
                    break;
                case 3:
                    fragment = new SearchBaumartListViewFragment();
                    break;
                case 4:
                    fragment = new AuswahlSymptomeFragment();
                    break;
                case 5:
                    fragment = new SonstigesFragment();
                    break;
                case 6:
                    fragment = new CheckListViewFragment();
                    break;
                case 7:
                    fragment = new InformationFragment();
                    break;
                case 8:
                    fragment = new MassnahmeFragment();
                    // required!
                    massnahmenFragment = (MassnahmeFragment) fragment;
                    break;
                case 9:
                    fragment = new MassnahmeExecuteFragment();
                    break;
                case 10:
                    fragment = new EditNummerFragment();
                    break;
                case 11:
                    fragment = new KontrolleFragment();
                    break;
                case 12:
                    fragment = new DatenschutzFragment();
                    break;
                case 13:
                    fragment = new StatisticChartsFragment();
                    break;
                case 14:
                    fragment = new AddGraphicFragment();
                    break;
                case 15:
                    fragment = new EditOrDeleteGraphicFragment();
                    break;
                case 16:
                    // The map chooser builds its arguments from id and items, then receives the
                    // same bundle again below.
                    fragment = ChooseMapFragment.newInstance(args.getInt("id"), args.getString("items"));
                    break;
            }
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (args != null)
                fragment.setArguments(args);
            // replace swaps whatever is in main_layout; every fragment goes on the back stack, and
            // the drawer stays locked while it is open.
            fragmentTransaction.replace(R.id.main_layout, fragment, name);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
            lockSideMenu(true);
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    @Override
    public void closeFragment() {
        // Unlocks the drawer when the back stack is empty or the panel is not expanded;
        // popBackStack is queued, so the count read here does not yet reflect this pop.
        if (getSupportFragmentManager().getBackStackEntryCount() != 0)
            getSupportFragmentManager().popBackStack();
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 ||
                (slidingUpPanelLayout != null && slidingUpPanelLayout.getPanelState() != PanelState.EXPANDED))
            lockSideMenu(false);
    }

    @Override
    public void updateBaum(Graphic graphic, List<String> list_massnahme, List<String> list_kontrolle, List<String> list_Sonstiges) {
        // Every write through the overlay is followed by the required-field check, which may
        // release the panel lock.
        graphicsOverlay.updateBaum(graphic, list_massnahme, list_kontrolle, list_Sonstiges);
        checkRequiredFields();
    }

    @Override
    public void updateArea(Graphic graphic, List<String> list_kontrolle, List<Art> list_Arten) {
        // An area update also passes the stored vertices of this area, looked up by its GUID.
        graphicsOverlay.updateArea(graphic, TblGeometrien.getInstance().
                getPunkte(CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.guid_baum)))),
                list_kontrolle, list_Arten);
        checkRequiredFields();
    }

    @Override
    public void insertVSinDB(String tableName, KVSItem vsItem) {
        graphicsOverlay.insertKontrolle(tableName, vsItem);
        checkRequiredFields();
    }

    @Override
    public void setMassnahmenInDB(MassnahmenItem newItem, MassnahmenItem oldMassnahme) {
        graphicsOverlay.updateMassnahme(newItem, oldMassnahme);
        checkRequiredFields();
    }

    @Override
    public void cutGraphic(String fieldName) {
        // After felling, relocation is cancelled, the panel hidden, the edit fragment closed, the
        // buttons put back at rest and the drawer unlocked; the dialog reference is dropped.
        relocate = false;
        graphicsOverlay.cutGraphic(graphicsOverlay.getSelectedGraphic(), fieldName);
        setPanelState(0);
        if (getSupportFragmentManager().getBackStackEntryCount() != 0)
            getSupportFragmentManager().popBackStack();
        changeButtonPostiton(false, true, smartbarLayout.getHeight());
        cutTreeDialog = null;
        lockSideMenu(false);
    }

    @Override
    public void deleteGraphic() {
        // Deleting follows the same clean-up, and re-enables the display items when trees remain.
        relocate = false;
        graphicsOverlay.deleteAddedGraphicInDB(graphicsOverlay.getSelectedGraphic());
        setPanelState(0);
        if (getSupportFragmentManager().getBackStackEntryCount() != 0)
            getSupportFragmentManager().popBackStack();
        setDisplayMenuItemsEditable(false);
        changeButtonPostiton(false, true, smartbarLayout.getHeight());
        lockSideMenu(false);
    }

    public void startCreating(MotionEvent event) {
        // Adds a vertex at the touched map point.
        graphicsOverlay.create(CUtil.mapPointFrom(event));
    }

    @Override
    public void undo() {
        graphicsOverlay.undo();
    }

    @Override
    public void setCreating(boolean createMode, boolean saveMode) {
        // enter creation mode
        graphicsOverlay.setCreating(createMode);

        if (createMode) {
            clearSelection();
            // Creation starts at the device position when the add button started it, else at the
            // long-press point; with neither, no first vertex is placed.
            if (motionEvent != null || button_newFeature.isSelected())
                graphicsOverlay.create(button_newFeature.isSelected() ? mLocation : CUtil.mapPointFrom(motionEvent));
        } else {
            // Save the pointcollection or polyline if necessary
            graphicsOverlay.stopCreatingMode(saveMode);
            // Saving makes the new graphic the selection, shows it expanded and checks required
            // fields.
            if (saveMode) {
                isNewGraphic = true;
                viewPager.setCurrentItem(0);
                setPanelState(1); // SlidingUpPanelLayout.PanelState.COLLAPSED;
                setRegisters();
                slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                checkRequiredFields();
                setDisplayMenuItemsEditable(false);
            }
        }
        ((IdentifyGraphicsOverlayTouchListener) mMapView.getOnTouchListener()).setInCreatingMode(createMode);
    }

    @Override
    public void setEditing(boolean editMode, boolean saveMode) {
        // enter edit mode
        if (editMode) {
            // only on edit mode the sliding panel should be hide
            setPanelState(0); // SlidingUpPanelLayout.PanelState.HIDDEN;
            // Editing hides the panel and shows the editable outline.
            graphicsOverlay.showEditingPolygon();
        }
        // Save collection if necessary
        else {
            // Leaving edit mode closes the edit fragment whether or not the edit was saved.
            graphicsOverlay.stopEditMode(saveMode);
            if (saveMode) {
                isNewGraphic = true;
                viewPager.setCurrentItem(0);
                setPanelState(1); // SlidingUpPanelLayout.PanelState.COLLAPSED;
                setRegisters();
                checkRequiredFields();
                setDisplayMenuItemsEditable(false);
            }

            closeFragment();
        }
        ((IdentifyGraphicsOverlayTouchListener) mMapView.getOnTouchListener()).setInEditingMode(editMode);
    }

    public void moveCornerPosition(MotionEvent event) {
        graphicsOverlay.moveCornerPosition(event);
    }

    // ###############################
    // Controls disabled or enabled

    public void setSaveable(boolean saveable) {
        ((AddGraphicFragment) getSupportFragmentManager().findFragmentByTag("add_graphic")).setSaveable(saveable);
    }

    /**
     * These setters forward to the fragment found by its showFragment tag.
     */
    public void setUndo(boolean undoable) {
        ((AddGraphicFragment) getSupportFragmentManager().findFragmentByTag("add_graphic")).setUndo(undoable);
    }

    public void setDeleteCorner(boolean deletable) {
        ((EditOrDeleteGraphicFragment) getSupportFragmentManager().findFragmentByTag("editordelete")).setDeleteCornerEnabled(deletable);
    }

    @Override
    public void updateValue(FieldNames name, Object value) {
        // Only sonstiges refreshes a tab here; other fields rely on the caller to reload the tab.
        CSelectedBaum.getInstance().setValue(name, value);
        switch (name) {
            case sonstiges:
                if (registerBewertung != null)
                    registerBewertung.setText();
                break;
        }
    }

    private void saveNummerUndPlakette(long nummer, String plakette) {
        // Stores number and tag, refreshes the first tab and the header, checks required fields
        // and closes the number fragment.
        CSelectedBaum.getInstance().setNummer(nummer, plakette);
        if (registerAllgemein != null)
            registerAllgemein.loadData();
        setSmartBarText();
        checkRequiredFields();
        closeFragment();
    }

    @Override
    public void updateSymptome(FieldNames name, List<String> keys, String selected, String kategorie) {
        // Keys and the chosen text go to the list of the matching part of the tree; crown symptoms
        // also carry a category.
        switch (name) {
            case sympt_wurzel:
                CSelectedBaum.getInstance().setListe_Symptome_Wurzel(keys, selected);
                break;
            case sympt_stamm:
                CSelectedBaum.getInstance().setListe_Symptome_Stamm(keys, selected);
                break;
            case sympt_krone:
                CSelectedBaum.getInstance().setListe_Symptome_Krone(keys, selected, kategorie);
                break;
            case sympt_gruppe:
                CSelectedBaum.getInstance().setListe_Symptome_Gruppe(keys, selected);
                break;
        }
        if (registerSymptome != null)
            registerSymptome.setTextSymptome();
        checkRequiredFields();
        closeFragment();
    }

    @Override
    public void saveArtFlaeche(Art art) {
        // Adds a species to the group and refreshes the tabs that list it.
        CSelectedBaum.getInstance().setArten(art);
        if (registerSymptome != null)
            registerSymptome.setTextSymptome();
        if (registerAllgemein != null)
            registerAllgemein.loadData();
        checkRequiredFields();
        closeFragment();
    }

    @Override
    public void deleteArtFlaeche(Art art) {
        // Removes a species from the group and refreshes the symptom tab.
        CSelectedBaum.getInstance().deleteArten(art);
        if (registerSymptome != null)
            registerSymptome.setTextSymptome();
        checkRequiredFields();
        closeFragment();

    }

    @Override
    public void deleteCorner() {
        graphicsOverlay.deleteCorner();
    }

    @Override
    public void shareIntent(long startDate, long endDate, int all_trees, int trees, int areas, int trees_area, Map<String, Integer> values_new_trees, Map<String, Integer> values_cut_trees, Map<String, Integer> values_controlled_trees, int measures_closed) {
        // Needs writable external storage; without write permission it only requests it, so the
        // user has to share again, and with unwritable storage nothing happens.
        int permissionWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (CUtil.isExternalStorageWriteable()) {
            if (permissionWrite == PackageManager.PERMISSION_GRANTED) {
                try {
                    Calendar start = Calendar.getInstance();
                    Calendar end = Calendar.getInstance();
                    start.setTimeInMillis(startDate);
                    end.setTimeInMillis(endDate);
                    String area_values = "in Gruppen (" + areas + ")";
                    StringBuilder name = new StringBuilder();
                    name.append("Arbokat-App Arbeitsnachweis ").append(igInterface.KONTROLLVORGANGITEM.getName()).append(" - ").append(CProperties.BEARBEITER).append(" (");
                    name.append(CProperties.DATETIMEFORMAT_DATE.format(start.getTime())).append("-");
                    name.append(CProperties.DATETIMEFORMAT_DATE.format(end.getTime())).append(")");
                    // The file goes into the Arbokat folder, named after inspection, editor and
                    // date range.
                    String filename = "Arbokat" + "/" + name.toString() + ".csv";
                    File file = new File(CUtil.getExternalStorageDirectory(), filename);
                    FileOutputStream outputStream = new FileOutputStream(file);
                    // Written as semicolon-separated values in Windows-1252.
                    OutputStreamWriter writer = new OutputStreamWriter(outputStream, "Windows-1252");
                    writer.append(name.toString());
                    writer.append("\n");
                    writer.append("\n");
                    writer.append("Baumanzahl");
                    writer.append("\n");
                    writer.append("Einzelbäume");
                    writer.append(";");
                    writer.append(String.valueOf(trees));
                    writer.append("\n");
                    writer.append(area_values);
                    writer.append(";");
                    writer.append(String.valueOf(trees_area));
                    writer.append("\n");
                    writer.append("gesamt");
                    writer.append(";");
                    writer.append(String.valueOf(all_trees));
                    writer.append(";");
                    writer.append("\n");
                    writer.append("\n");
                    writer.append("Typ");
                    writer.append(";");
                    writer.append("Bäume erfasst");
                    writer.append(";");
                    writer.append("Bäume gefällt");
                    writer.append(";");
                    writer.append("Bäume kontrolliert");
                    writer.append("\n");
                    // One row per physiology code, then the group row and the totals row, each
                    // read from the count maps under its own key; a missing key prints as "null".
                    List<String> physiologies = CodeTables.getInstance().getAllStringValues(FieldNames.physiologie);
                    for (String plg : physiologies) {
                        writer.append(plg);
                        writer.append(";");
                        writer.append(String.valueOf(values_new_trees.get(plg)));
                        writer.append(";");
                        writer.append(String.valueOf(values_cut_trees.get(plg)));
                        writer.append(";");
                        writer.append(String.valueOf(values_controlled_trees.get(plg)));
                        writer.append("\n");
                    }
                    writer.append(area_values);
                    writer.append(";");
                    writer.append(String.valueOf(values_new_trees.get("count_trees_area")));
                    writer.append(";");
                    writer.append(String.valueOf(values_cut_trees.get("count_trees_area")));
                    writer.append(";");
                    writer.append(String.valueOf(values_controlled_trees.get("count_trees_area")));
                    writer.append("\n");
                    writer.append("gesamt");
                    writer.append(";");
                    writer.append(String.valueOf(values_new_trees.get("")));
                    writer.append(";");
                    writer.append(String.valueOf(values_cut_trees.get("")));
                    writer.append(";");
                    writer.append(String.valueOf(values_controlled_trees.get("")));
                    writer.append("\n");
                    writer.append("\n");
                    writer.append("Maßnahmen durchgeführt");
                    writer.append(";");
                    writer.append(String.valueOf(measures_closed));
                    writer.flush();
                    writer.close();
                    // The file is shared as a FileProvider content URI through a chooser; the
                    // authority has to match the provider declared for the app.
                    Uri csvUri = FileProvider.getUriForFile(CContext.getContext(), "com.example.arbokatapp_for_arcgis.fileprovider", file);
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/csv");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, csvUri);
                    startActivityForResult(Intent.createChooser(sendIntent, "Arbokat-App Arbeitsnachweis als csv-Datei teilen"), SHARE_CSV);
                } catch (Exception e) {
                    ExceptionController.logException(e);
                }
            } else
                ArbokatPermissionRequest.requestPermission(this, ArbokatPermissionRequest.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE, null);
        }
    }

    // Open link in Google Maps for the center of the selected feature
    public boolean showRouteInGoogleMaps() {
        try {
            // Without a selected graphic it returns false. Otherwise the geometry is projected to
            // WGS84 and the centre of its extent becomes "lat,lng" in a navigation intent.
            if (CSelectedBaum.getInstance().getGraphic() != null) {
                Geometry geometry = GeometryEngine.project(CSelectedBaum.getInstance().getGeometry(), SpatialReferences.getWgs84());
                double longitude = geometry.getExtent().getCenter().getX();
                String latLng = geometry.getExtent().getCenter().getY() + "," + longitude;
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + latLng);
                // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Make the Intent explicit by setting the Google Maps package
                mapIntent.setPackage("com.google.android.apps.maps");
                // Attempt to start an activity that can handle the Intent
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                    return true;
                } else {
                    // Shown when no app handles the navigation intent.
                    NotifyUser.setMessage("Um diese Funktion nutzen zu können, benötigen Sie Google Maps.");
                }
            }
        } catch (Exception e) {
            ExceptionController.showException(e);
        }
        return false;
    }

    // Arbokat Login
    @Override
    public void oAS_SelectKatastername(String katastername) {
        // Closes the cadastre list; the name itself is not used here.
        if (getSupportFragmentManager().getBackStackEntryCount() != 0)
            getSupportFragmentManager().popBackStack();
    }

    @Override
    public void oAS_SelectKontrollgebiet(int keyValue) {
        loginProcess.oAS_SelectKontrollgebiet(keyValue);
    }

    @Override
    public void oAS_SelectKontrollgebiet_ButtonClick(int value) {
        loginProcess.oAS_SelectKontrollgebiet_ButtonClick(value);
        // Closes up to two stacked selection fragments after the login flow has the value.
        if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
            getSupportFragmentManager().popBackStack();
            if (getSupportFragmentManager().getBackStackEntryCount() != 0)
                getSupportFragmentManager().popBackStack();
        }
    }

    // Arbokat

    @Override
    public void onItemSelected(FieldNames mField, String value) {
        try {
            // Input from text fields is trimmed before storing.
            if (ControlFelder.getInstance().isEditText(mField))
                value = value.trim();
            // Each field is written into CSelectedBaum and the tab showing it is refreshed;
            // measure fields go to the open measure fragment instead.
            switch (mField) {
                // Register 1
                case baum_kategorie:
                    CSelectedBaum.getInstance().setKategorie(mField, value);
                    setSmartBarText();
                    registerAllgemein.loadData();
                    break;
                case art_b:
                    CSelectedBaum.getInstance().setArt_botanisch(value);
                    setSmartBarText();
                    registerAllgemein.loadData();
                    break;
                case art_d:
                    CSelectedBaum.getInstance().setArt_deutsch(value);
                    setSmartBarText();
                    registerAllgemein.loadData();
                    break;
                case bew_wurzel:
                case bew_stamm:
                case bew_krone:
                case k_form:
                    CSelectedBaum.getInstance().setValue(mField, value);
                    registerSymptome.setTextSymptome();
                    break;
                // Bewertung, Kontrolle und Sonstiges
                case vitalitaet:
                    CSelectedBaum.getInstance().setValue(mField, value);
                    registerBewertung.updateTextBewertung();
                    break;
                case physiologie:
                    CSelectedBaum.getInstance().setValue(mField, value);
                    registerBewertung.updateTextBewertung();
                    break;
                case sicherheitserwartung:
                    CSelectedBaum.getInstance().setValue(mField, value);
                    registerBewertung.updateTextBewertung();
                    break;
                case massnahme:
                case dringlichkeit:
                case firma:
                case hoehenklasse:
                    massnahmenFragment.setItemAttribute(mField, value);
                    break;
                case alg01:
                case alg02:
                case alg03:
                case alg04:
                case alg05:
                case alg06:
                case alg07:
                case alg08:
                case alg09:
                    CSelectedBaum.getInstance().setValue(mField, value);
                    registerAllgemein.loadData();
                    break;
                case bw01:
                case bw02:
                case so01:
                case so02:
                case so03:
                    CSelectedBaum.getInstance().setValue(mField, value);
                    if (registerBewertung != null)
                        registerBewertung.updateZFelderByKey(mField);
                    break;
                default:
                    updateValue(mField, value);
                    registerAllgemein.loadData();
                    break;
            }
            // Closes the keyboard of whichever view holds focus.
            View view = this.getCurrentFocus();
            if (view != null)
                UIEvents.closeKeyboard(view);
            // Every selection ends with the required-field check and closes the chooser.
            checkRequiredFields();
            closeFragment();
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    // forward the fieldname and already flag set in the CodeTable to the next fragment
    @Override
    public void showCodeValues(FieldNames fieldName, String type) {
        // art_b, art_d, arten and arten_m open the botanical search list. speichern opens nothing: it
        // refreshes the smartbar colours, the Allgemein and Kontrolle texts and the required-field
        // lock, then closes the top fragment.
        try {
            switch (fieldName) {
                case baum_kategorie:
                    prepareAuswahlFragment(fieldName, type);
                    break;
                case nummer:
                    showFragment("edit_nummer_fragment", null);
                    break;
                case sonstiges:
                    showFragment("sonstiges_tag", null);
                    break;
                case art_b:
                case art_d:
                    prepareSearchBaumartFragment(fieldName, type, null, 0);
                    break;
                case arten:
                case arten_m:
                    prepareSearchBaumartFragment(fieldName, type, null, 0);
                    break;
                case speichern:
                    updateSmartBarsView();
                    registerAllgemein.loadData();
                    if (registerKontrolle != null)
                        registerKontrolle.setText();
                    checkRequiredFields();
                    if (slidingUpPanelLayout.getPanelState() != PanelState.EXPANDED)
                        lockSideMenu(false);
                    closeFragment();
                    break;
                default:
                    // With a group table configured the plain list is always used; otherwise more
                    // than 20 codes opens the searchable list, so 35 codes give the search list
                    // and 12 the plain list.
                    if (!TextUtils.isEmpty(ControlKatastereinstellungen.getInstance().getGruppentabelle()))
                        prepareAuswahlFragment(fieldName, type);
                    else {
                        // many values: offer the search list instead of the default list
                        if (CodeTables.getInstance().getAllStringValues(fieldName).size() > 20) {
                            Bundle args = new Bundle();
                            args.putSerializable("field_name", fieldName);
                            args.putString("value", type);
                            showFragment("search_list_view", args);
                        } else
                            prepareAuswahlFragment(fieldName, type);
                    }
                    break;
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    // DownloadManager and OfflineMaps
    @Override
    public void donwloadMapItem(MapItem downloadMap) {
        // Download preparation is left to MapController.
        MapController.getInstance().prepareDownloadMapItem(downloadMap);
    }

    @Override
    public void deleteOfflineMapItem(MapItem itemToRemove) {
        // After removing, the offline list is reloaded; if none remain, the menu disables the
        // offline item.
        MapController.getInstance().removeDeletedLayerFromMap(itemToRemove);
        MapController.getInstance().loadOfflineMaps();
        if (!MapController.getInstance().hasOfflineMaps()) {
            checkMenuItems();
        }
    }

    @Override
    public void onListFragmentInteraction(List<MapItem> selectedMaps) {
        // Closes the chooser before applying the chosen maps.
        closeFragment();
        MapController.getInstance().setSelectedMapItems(selectedMaps);
    }

    @Override
    public void oAS_AuswahlListViewLogin(int result) {
        loginProcess.oAS_AuswahlListView(result);
    }

    @Override
    public void oAS_BaumwerteFragment(int[] values) {
        // Stores the entered tree values and refreshes the first tab.
        CSelectedBaum.getInstance().setBaumwerte(values);
        if (registerAllgemein != null)
            registerAllgemein.loadData();
        checkRequiredFields();
        closeFragment();
    }

    @Override
    public void oAS_EditNummerFragment(long nummer, String plakette) {
        // When the cadastre checks numbers and another tree already has this one, the user has to
        // confirm; "Nein" keeps the number fragment open.
        if (ControlKatastereinstellungen.getInstance().checkBaumNr() &&
                LocalDBHandler.getInstance().hasDoubleNummer(CSelectedBaum.getInstance().getGuid_Baum(), nummer)) {
            new AlertDialog.Builder(this)
                    .setTitle("Doppelte Baumnummer")
                    .setMessage("M\u00f6chten Sie diese Baumnummer trotzdem speichern?")
                    .setPositiveButton("JA", (dialog, id) -> saveNummerUndPlakette(nummer, plakette))
                    .setNegativeButton("Nein", null)
                    .setCancelable(false)
                    .show();
        } else
            saveNummerUndPlakette(nummer, plakette);
    }

    @Override
    public void oAS_Massnahme_Fragment_SetMassnahme(MassnahmenItem newItem, MassnahmenItem oldItem, boolean saveRelocation) {
        // A relocation with coordinates adds a measure point graphic; otherwise the measure is
        // updated in place, the measure texts refreshed and a selected measure deselected. Both
        // paths reload the tree's properties and header colours.
        if (saveRelocation && newItem.hasKoordinates()) {
            graphicsOverlay.addMassnahme(newItem, oldItem);
            CSelectedBaum.getInstance().setGraphic(graphicsOverlay.getSelectedGraphic());
            CSelectedBaum.getInstance().setBaumProperties();
            updateSmartBarsView();
            setPanelState(1); // SlidingUpPanelLayout.PanelState.COLLAPSED;
            closeFragment();
        } else {
            setMassnahmenInDB(newItem, oldItem);
            CSelectedBaum.getInstance().setGraphic(graphicsOverlay.getSelectedGraphic());
            CSelectedBaum.getInstance().setBaumProperties();
            if (registerKontrolle != null)
                registerKontrolle.updateTextMassnahmen();
            updateSmartBarsView();
            if (graphicsOverlay.getSelectedMassnahme() != null) {
                graphicsOverlay.clearSelection();
            }
        }
        closeFragment();
    }

    @Override
    public void addMassnahmeArten(String arten, int anzahl) {
        // Passes the chosen species and count to the open measure fragment.
        massnahmenFragment.setArten(arten, anzahl);
        closeFragment();
    }

    @Override
    public void oAS_Massnahme_SaveAFH(String text) {
        // get fragment and transfer the result
        MassnahmeFragment fragment = (MassnahmeFragment) getSupportFragmentManager().findFragmentByTag("massnahmen_fragment");
        if (fragment != null) {
            fragment.setItemAttribute(FieldNames.kommentar, text);
        }
        closeFragment();
    }

    // Execute Massnahme/Status ändern
    @Override
    public void execute_Massnahme(MassnahmenItem item) {
        // Marks the measure executed in the database, updates its graphic, reloads the tree, and
        // refreshes the measure and history texts.
        LocalDBHandler.getInstance().executeMassnahme(item);
        graphicsOverlay.checkMassnahmeGraphic(item);
        CSelectedBaum.getInstance().setGraphic(graphicsOverlay.getSelectedGraphic());
        CSelectedBaum.getInstance().setBaumProperties();
        if (registerKontrolle != null)
            registerKontrolle.updateTextMassnahmen();
        if (registerHistorie != null)
            registerHistorie.setList();
        updateSmartBarsView();
        // With the panel hidden, the selection is dropped as well.
        if (slidingUpPanelLayout.getPanelState() == PanelState.HIDDEN)
            graphicsOverlay.clearSelection();
        closeFragment();
    }

    @Override
    public void oAS_RegisterFotos(FieldNames name, Drawable object) {
        switch (name) {
            // The camera needs writable external storage and write permission; its result is
            // handled in onActivityResult under ArbokatCamera.REQUEST_TAKE_PHOTO.
            case take_picture:
                int permissionWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (CUtil.isExternalStorageWriteable()) {
                    if (permissionWrite == PackageManager.PERMISSION_GRANTED) {
                        ArbokatCamera.dispatchTakePictureIntent();
                    } else
                        ArbokatPermissionRequest.requestPermission(this, ArbokatPermissionRequest.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE, null);
                } else {
                    runOnUiThread(() -> {
                        new AlertDialog.Builder(CContext.getContext())
                                .setTitle("Hinweis")
                                .setMessage("Sie verf\u00fcgen \u00fcber keinen externen Speicher")
                                .setNegativeButton("OK", null)
                                .setCancelable(false)
                                .show();
                    });
                }
                break;
            case show_picture:
                // Opens the photo in a background task.
                new OpenPictureTask().execute(object);
                break;
            case delete:
                // call alert dialog and if yes delete bin and foto on sd card
                runOnUiThread(() -> {
                    new AlertDialog.Builder(this)
                            .setTitle("Hinweis")
                            .setMessage("Wollen Sie dieses Foto wirklich l\u00f6schen?")
                            .setPositiveButton("L\u00f6schen", (di, i) -> {
                                try {
                                    // The file is deleted only after the database entry was
                                    // removed.
                                    if (LocalDBHandler.getInstance().deleteFoto(CSelectedBaum.getInstance().getGuid_Baum(), object)) {
                                        ArbokatCamera.deleteFoto(object.getFoto_path());
                                        if (registerFotos != null)
                                            registerFotos.deleteFoto(object);
                                    }
                                } catch (Exception e) {
                                    ExceptionController.logException(e);
                                }
                            })
                            .setNegativeButton("Nein", null)
                            .setCancelable(false)
                            .show();
                });
                break;
            case message:
                runOnUiThread(() -> {
                    new AlertDialog.Builder(CContext.getContext())
                            .setTitle("Hinweis")
                            .setMessage("Dieses Foto kann in der Arbokat App nicht gel\u00f6scht werden. Bitte l\u00f6schen Sie es \u00fcber Arbokat Desktop.")
                            .setNegativeButton("OK", null)
                            .setCancelable(false)
                            .show();
                });
                break;
        }
    }

    @Override
    public void oAS_InformationFragment(boolean toExport) {
        // Export copies the database out. Import replaces it, clears the old graphics and reloads
        // everything.
        if (toExport) {
            // export the database to the external storage
            LocalDBHandler.getInstance().copyDBToExternalStorage();
        } else {
            // import the database to local storage
            closeFragment();
            LocalDBHandler.getInstance().copyDBToInternalStorage();
            // reopen db and Layers
            if (graphicsOverlay != null) reloadData();
            loadDataFromDB();
        }
        lockSideMenu(false);
    }

    public boolean agreedDatenschutz() {
        // Consent is stored per editor and cloud id, since the preference file name joins both;
        // another user on the device has to agree again, and -1 means no date stored.
        SharedPreferences prefs = getSharedPreferences(
                CProperties.BEARBEITER + CProperties.CLOUDID, MODE_PRIVATE);
        return prefs.getLong("datenschutz_datum", -1) != -1;
    }

    @Override
    public void oAS_DatenschutzFragment() {
        Progress.showDialog(MyProgressDialog.Style.circle, "Einen Moment bitte...", "Datenschutzerklärung wird gesendet...");
        // Consent is stored locally before the send starts.
        SharedPreferences.Editor editor = getSharedPreferences(CProperties.BEARBEITER + CProperties.CLOUDID, MODE_PRIVATE).edit();
        editor.putLong("datenschutz_datum", Calendar.getInstance().getTimeInMillis());
        editor.putString("datenschutz_name", CProperties.BEARBEITER);
        editor.putString("datenschutz_kundennr", CProperties.CLOUDID);
        editor.apply();
        new Thread(() -> {
            // Sent from a worker thread; the setup that onCreate skipped then runs on the UI
            // thread.
            igInterface.sendDatenschutz(CProperties.CLOUDID, CProperties.BEARBEITER);
            Progress.hideDialog();
            // change UI
            runOnUiThread(() -> {
                // close fragment
                closeFragment();
                // update activity
                initActivity();
                // update views
                Toolbar toolbar = findViewById(R.id.toolbar_main);
                setSupportActionBar(toolbar);

                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                        this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                drawer.addDrawerListener(toggle);
                toggle.syncState();

                NavigationView navigationView = findViewById(R.id.nav_view);
                navigationView.setNavigationItemSelectedListener(this);
            });
        }).start();
    }

    @Override
    public void oAS_MoveOrDeleteTreeFragment(FieldNames field) {
        // delete opens the felling dialog, which offers deletion only when the tree allows it;
        // okay arms relocation so the next tap moves the tree or measure.
        switch (field) {
            case delete:
                closeFragment();
                cutTreeDialog = new CutTreeDialog(this);
                cutTreeDialog.setDelete(CSelectedBaum.getInstance().canDeleteTree());
                cutTreeDialog.showDialog();
                break;
            case okay:
                relocate = true;
                ((EditOrDeleteGraphicFragment) getSupportFragmentManager().findFragmentByTag("editordelete")).showMovingInstructions();
                break;
        }
    }

    @Override
    public void oAS_KatasterAuswahlListView(int value, String text, String[] item_names) {
        loginProcess.oAS_AuswahlListView(value);
    }

    private void saveSettings() {
        try {
            // Extent, scale and selected maps are saved only with map and data loaded; the display
            // switches are saved whenever the drawer exists.
            SharedPreferences.Editor editor = getSharedPreferences("UserSettings", MODE_PRIVATE).edit();
            if (mMapView != null && graphicsOverlay != null) {
                lastExtent = mMapView.getVisibleArea();
                Envelope env = lastExtent.getExtent();
                if (env != null) {
                    double x_min = env.getXMin();
                    double y_min = env.getYMin();
                    double x_max = env.getXMax();
                    double y_max = env.getYMax();
                    // x0/y0 hold the minimum corner and x2/y2 the maximum, read back by
                    // loadSavedPreferences.
                    editor.putString("x0", String.valueOf(x_min));
                    editor.putString("x2", String.valueOf(x_max));
                    editor.putString("y0", String.valueOf(y_min));
                    editor.putString("y2", String.valueOf(y_max));
                }
                String scale = String.valueOf(mMapView.getMapScale());

                Gson parseJson = new Gson();
                Type listType = new TypeToken<List<MapItem>>() {
                }.getType();
                List<MapItem> selectedItems = MapController.getInstance().getSelectedMapItems();
                // Stored only when the selection is not empty, so an empty selection keeps the
                // earlier value.
                if (selectedItems.size() > 0) {
                    editor.putString("selected_maps", parseJson.toJson(selectedItems, listType));
                }

                // The scale is stored as a string and parsed back in loadSavedPreferences.
                editor.putString("map_scale", scale);
            }
            if (navigationView != null) {
                SubMenu filter = navigationView.getMenu().getItem(MIProvider.getMIsPosition(MIProvider.mINames.display)).getSubMenu();
                SwitchCompat switch_labels = ((SwitchCompat) ((LinearLayout) filter.getItem(MIProvider.getMIsPosition(MIProvider.mINames.nr_labels)).getActionView()).getChildAt(0));
                SwitchCompat switch_kronenDM = ((SwitchCompat) ((LinearLayout) filter.getItem(MIProvider.getMIsPosition(MIProvider.mINames.kronen_dm)).getActionView()).getChildAt(0));
                editor.putBoolean("d_baumnr_labels", switch_labels.isChecked());
                editor.putBoolean("d_kronendm", switch_kronenDM.isChecked());
                editor.putBoolean("d_n_kontrolle", filter.getItem(MIProvider.getMIsPosition(MIProvider.mINames.n_kontrolle)).isChecked());
                editor.putBoolean("d_kvs", filter.getItem(MIProvider.getMIsPosition(MIProvider.mINames.kvs)).isChecked());
                editor.putBoolean("d_massnahmen", filter.getItem(MIProvider.getMIsPosition(MIProvider.mINames.o_massnahmen)).isChecked());
            }
            editor.apply();
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    public void saveFotoPath(String path) {
        // Stores the photo path that loadSavedPreferences reads into ArbokatCamera.
        SharedPreferences.Editor editor = getSharedPreferences("UserSettings", MODE_PRIVATE).edit();
        editor.putString("choosenFotoPath", path);
        editor.apply();
    }

    /**
     * Reads the configuration tables and builds the overlay in the background, then positions the
     * map and wires the UI in onPostExecute.
     */
    class LoadData extends AsyncTask<Object, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // show loading screen here
            Progress.showDialog(MyProgressDialog.Style.horizontal, "Bitte warten...", "Baumdaten werden geladen...");
            Progress.setIndeterminate(false);
            Progress.showProgressNumber(false);

        }

        @Override
        protected Integer doInBackground(Object... params) {
            try {
                // The settings and code tables are initialised before the overlay, which is built
                // last.
                ControlFelder.getInstance().init();
                ControlKontrollintervall.getInstance().init();
                ControlKatastereinstellungen.getInstance().init();
                CodeTables.getInstance().init();
                ControlTables.getInstance().init();
                TblGeometrien.getInstance().init();
                CArbokatCalcTimeInterval.getInstance().init();
                // Posts to the UI thread, since this is the background thread.
                checkMenuItems();
                graphicsOverlay = new ArbokatGraphicsOverlay(mMapView);
            } catch (Exception e) {
                ExceptionController.showException(e, "Es ist ein Fehler beim Laden der Bäume aufgetreten.");
                // -1 makes onPostExecute skip all UI setup.
                return -1;
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer returnvalue) {
            super.onPostExecute(returnvalue);
            if (returnvalue == 1) {
                // Post steps: move to the last extent, enable display items, set up the smartbar,
                // labels and buttons, then look for an incomplete record.
                mMapView.setViewpointAsync(new Viewpoint(getLastExtent()));
                setDisplayMenuItemsEditable(false);
                onBaeumeLoaded();
                onLabelsLoaded();
                setLocateButton();
                setAddLocationButton();
                // for tolerance and zoomlevel
                lastExtent = mMapView.getVisibleArea();
                CUtil.checkDB_Version();
                // May select and expand a tree still missing required values.
                checkLockState();
                Progress.hideDialog();
                // Draws labels and crown diameters saved as switched on, now that the overlay
                // exists.
                if (ArbokatGraphicsOverlay.SHOWNUMMERN)
                    graphicsOverlay.showBaumnummerLabels(true);
                if (ArbokatGraphicsOverlay.SHOWKRONENDM)
                    showKronenDM(true);
            }
        }
    }
}
