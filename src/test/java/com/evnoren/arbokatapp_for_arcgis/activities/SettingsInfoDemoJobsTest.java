/*
 * Robolectric tests that drive the main, settings and login screens and check what each action
 * visibly leaves behind: marker colours after the status switch, folder paths stored by the
 * directory chooser, headers of the information pages, the file written by the hidden export, and
 * the demo request form. The demo-form tests depend on the stub server on port 8087, and one test
 * swaps it for a bare HttpServer for a while. The private helpers tap preference rows, dialogs and
 * the information layout, then call settle so queued work has run before anything is asserted.
 */
package com.evnoren.arbokatapp_for_arcgis.activities;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;
import com.evnoren.arbokatapp_for_arcgis.ArbokatTestSupport;
import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.controller.ArbokatCamera;
import com.evnoren.arbokatapp_for_arcgis.controller.LocalDBHandler;
import com.evnoren.arbokatapp_for_arcgis.controller.MapController;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import arbokatserver.ArbokatServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings (J22), help/about/imprint with the hidden DB export and import (J23), demo request (J6). */
@RunWith(RobolectricTestRunner.class)
public class SettingsInfoDemoJobsTest extends ArbokatTestSupport {

    /** J22: the status switch; its summary is right on opening and the filter colours change on return. */
    @Test
    public void statusColourSwitchRecoloursTheMapOnReturn() {
        // Demo data is loaded first, since the filter and the colour counts need trees on the map.
        MainActivity main = startWithDemoData();
        drawerItem(main, R.id.filter_massnahmen);
        // The red count is taken only once some red markers exist, because it becomes the expected
        // blue count after the switch.
        waitFor("red trees", () -> trees(main, R.color.tree_red) > 0);
        int red = trees(main, R.color.tree_red);

        // The intent MainActivity started for result is reused to build SettingsActivity, so the
        // result can later be handed back to the same request.
        ShadowActivity.IntentForResult request = openSettings(main);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
        // The summary is read before any click to show it is set correctly when the screen opens,
        // not only after a change.
        assertEquals("rot-gr\u00fcn", fragment(settings).findPreference("red_green").getSummary());
        clickPreference(settings, "red_green");
        assertEquals("blau-gr\u00fcn", fragment(settings).findPreference("red_green").getSummary());
        // The default false means a missing key also fails this check, so the switch must actually
        // have written true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("red_green", false));
        // Without delivering the result to MainActivity, the map would not be recoloured and the
        // wait below would time out.
        back(main, settings, request);
        // Both conditions are needed: equal blue and red counts alone would also hold with extra
        // markers, and zero red proves every former red tree changed colour.
        waitFor("blue trees", () -> trees(main, R.color.tree_blue) == red && trees(main, R.color.tree_red) == 0);

        // A fresh SettingsActivity shows that the summary comes from the stored value and not from
        // the click in the first instance.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, openSettings(main).intent).setup().get();
        assertEquals("blau-gr\u00fcn", fragment(again).findPreference("red_green").getSummary());
    }

    /** J22: photo folder (new folder, browse, take) and basemap folder through the DirectoryChooser. */
    @Test
    public void folderChoosersStoreThePhotoAndBasemapFolders() {
        MainActivity main = startWithDemoData();
        ShadowActivity.IntentForResult request = openSettings(main);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();

        clickPreference(settings, "file_picker_foto");
        // The chooser is an AlertDialog, so its buttons and path view are looked up from the
        // dialog window's decor view.
        View chooser = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        String start = text(chooser, R.id.pathView);
        chooser.findViewById(R.id.button_new_folder).performClick();
        // The new-folder button opens a second dialog, so the latest dialog at this point is the
        // name prompt and not the chooser.
        enterTextAndConfirm(ShadowAlertDialog.getLatestAlertDialog(), "Baumfotos");
        // Creating the folder moves the chooser into it, so the path shown is the start path plus
        // the new name.
        assertEquals(start + "/Baumfotos", text(chooser, R.id.pathView));
        // Going back to the parent and tapping the entry again covers the browse path as well,
        // which ends in the same folder.
        chooser.findViewById(R.id.button_back).performClick();
        tapListEntry(chooser.findViewById(R.id.listview_directory_chooser), "Baumfotos");
        chooser.findViewById(R.id.button_uebernehmen_dc).performClick();
        String photos = start + "/Baumfotos";
        // One confirm must update four places: the folder on disk, the static camera path, the
        // "UserSettings" preferences and the preference summary.
        assertTrue(new File(photos).isDirectory());
        assertEquals(photos, ArbokatCamera.choosenFotoPath);
        assertEquals(photos, settings.getSharedPreferences("UserSettings", 0).getString("choosenFotoPath", null));
        assertEquals(photos, fragment(settings).findPreference("file_picker_foto").getSummary());

        clickPreference(settings, "file_picker_basemap");
        View basemaps = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        String folder = text(basemaps, R.id.pathView);
        // The basemap chooser is confirmed without navigating, so the folder it opened with is
        // what gets stored.
        basemaps.findViewById(R.id.button_uebernehmen_dc).performClick();
        // settle runs the pending work so the static MAP_DIRECTORY is set before it is compared.
        settle();
        assertEquals(folder, MapController.MAP_DIRECTORY);
        assertEquals(folder, settings.getSharedPreferences("UserSettings", 0).getString("choosenBasemapPath", null));
    }

    /** J23: help, about and imprint pages from the drawer. */
    @Test
    public void helpAboutAndImprintPagesOpenFromTheDrawer() {
        MainActivity main = startWithDemoData();
        drawerItem(main, R.id.arbokat_hilfe);
        // All three pages appear under the same "information" fragment tag, so only the header
        // text tells them apart.
        assertEquals("Hilfe", text(fragment(main, "information").getView(), R.id.header_txt));
        drawerItem(main, R.id.arbokat_about);
        assertEquals("\u00dcber Arbokat", text(fragment(main, "information").getView(), R.id.header_txt));
        drawerItem(main, R.id.impressum);
        assertEquals("Impressum", text(fragment(main, "information").getView(), R.id.header_txt));
    }

    /** J23: hidden export on the imprint page, then (with no data loaded after finishing) hidden import on the help page. */
    @Test
    public void hiddenExportAndImportBringTheDataBackWhenNoneIsLoaded() {
        MainActivity main = startWithDemoData();
        drawerItem(main, R.id.impressum);
        // On the imprint page, twelve taps followed by the two long clicks in gesture produce the
        // export copy checked below.
        gesture(main, 12);
        // listFiles returns null if the "Storage" folder does not exist, which fails the test at
        // the length check.
        File[] copies = new File(Environment.getExternalStorageDirectory(), "Storage").listFiles();
        // Exactly one copy is expected, so a leftover file or a second export would also fail the
        // test.
        assertEquals(1, copies.length);
        assertTrue(copies[0].getName().startsWith("abk_"));

        // Finishing clears the loaded data first, so the import is tested in the state the test
        // name describes, with nothing loaded.
        finishKontrollvorgang(main);
        assertNull(main.graphicsOverlay);

        drawerItem(main, R.id.arbokat_hilfe);
        // On the help page the same gesture uses eleven taps, and that count is what this test
        // uses to start the import.
        gesture(main, 11);
        // The import must restore all 15 demo trees, the same count the demo data starts with.
        waitFor("the imported trees", () -> main.graphicsOverlay != null && main.graphicsOverlay.getBaumIndexItemList().size() == 15);
        assertTrue(LocalDBHandler.getInstance().checkIfDatabaseExist());
    }

    /** J6: the link opens the form; empty names and an invalid e-mail are flagged, nothing is sent. */
    @Test
    public void demoFormFlagsEmptyNamesAndInvalidEmail() {
        // Ticking the agreement box rules it out as a reason for blocking, so the three field
        // errors come from the empty names and e-mail.
        View form = openDemoForm(startLogin());
        ((CheckBox) form.findViewById(R.id.checkBox_agree)).setChecked(true);
        form.findViewById(R.id.senden_button).performClick();
        assertNotNull(((EditText) form.findViewById(R.id.vorname)).getError());
        assertNotNull(((EditText) form.findViewById(R.id.nachname)).getError());
        assertNotNull(((EditText) form.findViewById(R.id.email)).getError());
        // Names are now filled in, and "erika@" has no domain part, so only the e-mail keeps an
        // error, now with the specific message.
        fill(form, "Erika", "Muster", "erika@");
        form.findViewById(R.id.senden_button).performClick();
        assertEquals("Bitte geben Sie eine g\u00fcltige Email-Adresse ein", ((EditText) form.findViewById(R.id.email)).getError().toString());
    }

    /** J6: CRDU reaches the server in its order; another code keeps the form open, "200" closes it. */
    @Test
    public void demoRequestIsPostedAnd200ClosesTheForm() throws Exception {
        LoginActivity login = startLogin();
        View form = openDemoForm(login);
        ((Spinner) form.findViewById(R.id.anrede_spinner)).setSelection(1);
        ((CheckBox) form.findViewById(R.id.checkBox_agree)).setChecked(true);
        // A first name made of a single space is not an empty string, and the answer expected for
        // it begins with the first-name notice.
        fill(form, " ", "Muster", "erika@example.org");
        form.findViewById(R.id.senden_button).performClick();
        answer(login, "Bitte geben Sie Vorname");
        // After that answer the "demoversion" fragment is still present, so the form stays open
        // for a new attempt.
        assertNotNull(fragment(login, "demoversion"));

        ((EditText) form.findViewById(R.id.institution)).setText("Stadt Musterstadt");
        fill(form, "Erika", "Muster", "erika@example.org");
        form.findViewById(R.id.senden_button).performClick();
        answer(login, "Vielen Dank");
        assertNull(fragment(login, "demoversion"));
        // The stub server appends one tab-separated line per request, so the last line belongs to
        // this send.
        List<String> lines = Files.readAllLines(Paths.get("stubs/server/data/received/demozugang.tsv"), StandardCharsets.UTF_8);
        String[] fields = lines.get(lines.size() - 1).split("\t");
        // Columns 1 to 5 are compared in form order (institution, salutation from spinner position
        // 1, first name, last name, e-mail), and column 0 is not checked.
        assertArrayEquals(new String[]{"Stadt Musterstadt", "Frau", "Erika", "Muster", "erika@example.org"},
                java.util.Arrays.copyOfRange(fields, 1, 6));
    }

    /** getEmail: an answer without a message part ("200#") shows an empty notice and closes the form, no crash. */
    @Test
    public void answerWithoutMessagePartDoesNotCrash() throws Exception {
        LoginActivity login = startLogin();
        View form = openDemoForm(login);
        // The stub server is stopped so the bare server can bind the same loopback port 8087.
        ArbokatServer.stop();
        HttpServer bare = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8087), 0);
        // Every request gets status 200 and the body "200#", with nothing after the separator, and
        // the response length is given exactly before the body is written.
        bare.createContext("/", ex -> {
            byte[] body = "200#".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        bare.start();
        // The finally block restarts the stub server even if the send fails, so later tests still
        // find it on 8087.
        try {
            ((CheckBox) form.findViewById(R.id.checkBox_agree)).setChecked(true);
            fill(form, "Erika", "Muster", "erika@example.org");
            form.findViewById(R.id.senden_button).performClick();
            // An empty start text matches any message through startsWith, so this waits only for
            // the "Hinweis" dialog and dismisses it.
            answer(login, "");
        } finally {
            bare.stop(0);
            ArbokatServer.start(8087);
        }
        // A 200 answer with an empty message still closes the form.
        assertNull(fragment(login, "demoversion"));
    }

    private static View openDemoForm(LoginActivity login) {
        // The sign-in prompt is answered with an empty name so the login screen and its demo link
        // can be reached.
        answerSignIn("", false);
        login.findViewById(R.id.textview_demoversion).performClick();
        // settle lets the fragment transaction finish, so the "demoversion" fragment can be found
        // by its tag.
        settle();
        return fragment(login, "demoversion").getView();
    }

    /**
     * Only the first name, last name and e-mail fields are set; the institution, salutation and
     * agreement box are left unchanged.
     */
    private static void fill(View form, String vorname, String nachname, String email) {
        ((EditText) form.findViewById(R.id.vorname)).setText(vorname);
        ((EditText) form.findViewById(R.id.nachname)).setText(nachname);
        ((EditText) form.findViewById(R.id.email)).setText(email);
    }

    /** Waits for the server's answer dialog (message starting with the text) and taps its OK. */
    private static void answer(LoginActivity login, String start) {
        // The condition requires a showing dialog with a negative button, the title "Hinweis" and
        // a message with the given start, so earlier dialogs cannot match.
        waitFor("the answer", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && d.getButton(AlertDialog.BUTTON_NEGATIVE) != null
                    && "Hinweis".contentEquals(shadowOf(d).getTitle()) && shadowOf(d).getMessage() != null
                    && shadowOf(d).getMessage().toString().startsWith(start);
        });
        // The negative button acts as OK here; settle then lets the dismissal and whatever follows
        // it take effect.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
    }

    /**
     * Performs the given number of clicks and then two long clicks on the information layout, and
     * the click count picks the hidden function.
     */
    private static void gesture(MainActivity main, int taps) {
        View layout = fragment(main, "information").getView().findViewById(R.id.popup_information_layout);
        for (int i = 0; i < taps; i++) layout.performClick();
        layout.performLongClick();
        layout.performLongClick();
        settle();
    }

    private static ShadowActivity.IntentForResult openSettings(MainActivity main) {
        drawerItem(main, R.id.menu_item_settings);
        // getNextStartedActivityForResult returns the activity start recorded after the drawer
        // tap, so each call needs its own drawer tap.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private static void back(MainActivity main, SettingsActivity settings, ShadowActivity.IntentForResult request) {
        // onBackPressed lets SettingsActivity set its result, and receiveResult passes that code
        // and intent to MainActivity against the original request.
        settings.onBackPressed();
        shadowOf(main).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
    }

    private static PreferenceFragmentCompat fragment(SettingsActivity settings) {
        // The preference fragment is the one placed in the R.id.settings container.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /**
     * Only rows the RecyclerView has laid out are searched, matched on the preference title; a row
     * that is not laid out leads to the AssertionError below.
     */
    private static void clickPreference(SettingsActivity settings, String key) {
        CharSequence title = fragment(settings).findPreference(key).getTitle();
        RecyclerView list = fragment(settings).getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleView = list.getChildAt(i).findViewById(android.R.id.title);
            if (titleView != null && title.toString().contentEquals(titleView.getText())) {
                list.getChildAt(i).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no preference row " + title);
    }

    /** Trees drawn with the given colour. */
    private static int trees(MainActivity main, int colour) {
        // The colour resource is resolved to its int value and compared exactly with each marker
        // symbol's colour across all overlays, and graphics with other symbol types are not
        // counted.
        int value = main.getResources().getColor(colour, null);
        int count = 0;
        for (GraphicsOverlay overlay : mapView(main).getGraphicsOverlays()) {
            for (Graphic graphic : overlay.getGraphics()) {
                if (graphic.getSymbol() instanceof SimpleMarkerSymbol && ((SimpleMarkerSymbol) graphic.getSymbol()).getColor() == value) count++;
            }
        }
        return count;
    }
}
