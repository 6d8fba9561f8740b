/*
 * Settings screen for the status color scheme and the photo and offline-basemap folders. The
 * activity hosts SettingsFragment and, on Back, returns whether the color switch differs from its
 * value when the screen was built. Clicking a folder entry runs showFileBrowser, which resolves a
 * start directory, checks external storage and write permission, then opens DirectoryChooser; the
 * chosen folder goes into the static path fields of ArbokatCamera or MapController and into the
 * "UserSettings" preferences. State is static so the nested fragment and the static helpers share
 * it.
 */
package com.evnoren.arbokatapp_for_arcgis.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.controller.ArbokatCamera;
import com.evnoren.arbokatapp_for_arcgis.controller.ArbokatPermissionRequest;
import com.evnoren.arbokatapp_for_arcgis.controller.CContext;
import com.evnoren.arbokatapp_for_arcgis.controller.CUtil;
import com.evnoren.arbokatapp_for_arcgis.controller.MapController;
import com.evnoren.arbokatapp_for_arcgis.view.DirectoryChooser;

import java.io.File;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Set by the status switch listener and cleared when the screen is built, so it tells only of
     * a change made since then.
     */
    private static boolean colorChanged;
    /**
     * Value of the color switch when the fragment built its preferences, compared with each new
     * value.
     */
    private static boolean old_value;

    /**
     * Last folder picked in DirectoryChooser; reset to empty before each chooser opens.
     */
    private static String m_chosenDir = "";

    private static boolean m_newFolderEnabled = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Hide the Up button
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // RESULT_OK is set on every Back press, so the caller reads "value" to learn whether the
        // color scheme changed.
        intent.putExtra("value", colorChanged);
        setResult(Activity.RESULT_OK, intent);

        super.onBackPressed();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);

            SwitchPreference statusAnzeigePreference = getPreferenceManager().findPreference("red_green");
            if (statusAnzeigePreference != null) {
                statusAnzeigePreference.setSummary(statusAnzeigePreference.isChecked() ? "blau-grün" : "rot-grün");
                // save old value
                old_value = statusAnzeigePreference.isChecked();
                colorChanged = false;

                // colorChanged compares against the value at build time, not the previous toggle:
                // starting on, switching off gives true, switching on again gives false.
                statusAnzeigePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                    boolean new_value = (boolean) newValue;
                    // change summary
                    if(new_value) {
                        preference.setSummary("blau-grün");
                    } else {
                        preference.setSummary("rot-grün");
                    }
                    // compare old value with new value
                    colorChanged = old_value != new_value;
                    return true;
                });
            }

            // The summaries show the current folders, which may be null before one is set.
            Preference picker = getPreferenceManager().findPreference("file_picker_foto");
            if (picker != null) {
                picker.setSummary(ArbokatCamera.choosenFotoPath);
            }

            Preference offlineMapContainer = getPreferenceManager().findPreference("file_picker_basemap");
            if (offlineMapContainer != null) {
                offlineMapContainer.setSummary(MapController.MAP_DIRECTORY);
            }
        }

        @Override
        public boolean onPreferenceTreeClick(@NonNull Preference preference) {
            switch (preference.getKey()) {
                case "file_picker_foto":
                    showFileBrowser(true, preference);
                    break;
                case "file_picker_basemap":
                    showFileBrowser(false, preference);
                    break;
            }
            // Still delegates to the default handling after opening the chooser.
            return super.onPreferenceTreeClick(preference);
        }
    }

    /**
     * Before the chooser opens, the start path is normalized through CUtil.getCurrentPath and
     * written back to the static field; a null field is first replaced by the default folder under
     * external storage named by the string resource.
     */
    private static void showFileBrowser(boolean FOTO, Preference preference) {
        String startPath;
        // init file browser
        if(FOTO){
            if(ArbokatCamera.choosenFotoPath == null){
                startPath = CUtil.getCurrentPath(new File(CUtil.getExternalStorageDirectory(), preference.getContext().getResources().getString(R.string.offline_dir_fotos)));
                ArbokatCamera.choosenFotoPath = startPath;
            }else {
                startPath = CUtil.getCurrentPath(new File(ArbokatCamera.choosenFotoPath));
                ArbokatCamera.choosenFotoPath = startPath;
            }
        }else {
            if(MapController.MAP_DIRECTORY == null){
                startPath = CUtil.getCurrentPath(new File(CUtil.getExternalStorageDirectory(), preference.getContext().getResources().getString(R.string.offline_dir_basemaps)));
                MapController.MAP_DIRECTORY = startPath;
            }else {
                startPath = CUtil.getCurrentPath(new File(MapController.MAP_DIRECTORY));
                MapController.MAP_DIRECTORY = startPath;
            }
        }

        // Without writable external storage only a notice is shown; without write permission the
        // permission request is started and the chooser is not opened, so the user has to click
        // the entry again afterwards.
        if(CUtil.isExternalStorageWriteable()){
            if (ContextCompat.checkSelfPermission(CContext.getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                m_chosenDir = "";

                DirectoryChooser directoryChooser =
                        new DirectoryChooser(startPath, m_chosenDir -> {
                            SettingsActivity.m_chosenDir = m_chosenDir;
                            preference.setSummary(m_chosenDir);
                            if(FOTO){
                                ArbokatCamera.choosenFotoPath = m_chosenDir;
                                // Keys choosenFotoPath and choosenBasemapPath go into the same
                                // "UserSettings" store LoginActivity reads.
                                savePath("choosenFotoPath", m_chosenDir);
                            }else{
                                // The basemap branch relies on CContext holding the MainActivity
                                // at this point so its menu items can be rechecked for the new
                                // folder.
                                MapController.MAP_DIRECTORY = m_chosenDir;
                                savePath("choosenBasemapPath", m_chosenDir);
                                ((MainActivity) CContext.getContext()).checkMenuItems();
                            }
                        });

                directoryChooser.chooseDirectory(preference.getContext(), m_chosenDir);
                m_newFolderEnabled = !m_newFolderEnabled;
            } else {
                ArbokatPermissionRequest.requestPermission((SettingsActivity)preference.getContext(), ArbokatPermissionRequest.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE, null);
            }
        }else{
            ((SettingsActivity)preference.getContext()).runOnUiThread(() -> {
                new AlertDialog.Builder(preference.getContext())
                        .setTitle("Hinweis")
                        .setMessage("Sie verfügen über keinen externen Speicher")
                        .setNegativeButton("OK", null)
                        .setCancelable(false)
                        .show();
            });
        }
    }

    /**
     * Writes one string into "UserSettings" through the shared context; apply saves
     * asynchronously.
     */
    private static void savePath(String keyType, String path){
        SharedPreferences.Editor editor = CContext.getContext().getSharedPreferences("UserSettings", MODE_PRIVATE).edit();
        editor.putString(keyType, path);
        editor.apply();
    }
}
