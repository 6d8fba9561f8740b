/*
 * Robolectric tests for starting the app: sign-in and download of the demo data, a sign-in that
 * ends back at the login button, a failed download with the stub server stopped, the privacy text
 * from two places, a second start with an existing database, the platform info page, the demo
 * notices for save and pause, finishing and reloading a Kontrollvorgang, and recreating
 * MainActivity. The tests read results through the LocalDBHandler singleton, the static
 * CProperties fields, the map overlay and the shown dialogs. latestMessage turns the latest dialog
 * into text so assertions never meet null.
 */
package com.evnoren.arbokatapp_for_arcgis.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.evnoren.arbokatapp_for_arcgis.ArbokatTestSupport;
import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.controller.LocalDBHandler;
import com.evnoren.arbokatapp_for_arcgis.model.CProperties;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import arbokatserver.ArbokatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest extends ArbokatTestSupport {

    @Test
    public void signInDownloadAndConsentShowTheTrees() {
        // After sign-in, download and consent, both the database and all 15 demo trees must be
        // there.
        MainActivity main = startWithDemoData();
        assertTrue(LocalDBHandler.getInstance().checkIfDatabaseExist());
        assertEquals(15, main.graphicsOverlay.getBaumIndexItemList().size());
    }

    @Test
    public void cancelledSignInBringsTheLoginButtonBack() {
        LoginActivity login = startLogin();
        // The prompt is answered with an empty name, and the login button has to become visible
        // again.
        answerSignIn("", true);
        // The button's visibility changes asynchronously, so the test waits instead of asserting
        // at once.
        waitFor("the login button", () -> login.findViewById(R.id.btn_login).getVisibility() == View.VISIBLE);
    }

    /** J2 error path: the server is not reachable during the download; its message shows and no DB is left. */
    @Test
    public void downloadWithoutServerShowsTheFailureAndLeavesNoDatabase() throws Exception {
        LoginActivity login = startLogin();
        answerSignIn("kontrolleur", true);
        // The server is stopped only after sign-in, so the download is the step that cannot reach
        // it.
        ArbokatServer.stop();
        try {
            chooseKatasterAndKontrollvorgang(login);
            waitFor("the error message", () -> latestMessage().contains("nicht erreichbar"));
        } finally {
            // The stub server is restarted in finally so that later tests find it on port 8087
            // whatever happens here.
            ArbokatServer.start(8087);
        }
        // The user sees the fixed download error text, and the raw "Failed: " text is not passed
        // through.
        assertTrue(latestMessage().startsWith("Es ist ein Fehler beim Herunterladen des Kontrollvorgangs"));
        assertFalse(latestMessage().contains("Failed: "));
        settle();
        // After the failure no database is left and no activity is started, so the user stays on
        // the login screen.
        assertFalse(LocalDBHandler.getInstance().checkIfDatabaseExist());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** J3: the privacy text from the login screen link, read only. */
    @Test
    public void privacyLinkOnTheLoginScreenShowsTheTextReadOnly() {
        LoginActivity login = startLogin();
        answerSignIn("", false);
        login.findViewById(R.id.textview_datenschutz).performClick();
        settle();
        // The privacy text appears under CProperties.DATENSCHUTZ_TAG, and its texts are joined
        // with newlines to search for the heading.
        View view = fragment(login, CProperties.DATENSCHUTZ_TAG).getView();
        assertTrue(allTexts(view, "\n").contains("Datenschutzhinweise"));
        // Read-only means the agreement box and send button are GONE, unlike when the same view is
        // used to ask for consent.
        assertEquals(View.GONE, view.findViewById(R.id.checkBox_agree).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.senden_button).getVisibility());
    }

    /** J3: the privacy text from the drawer item after consent, read only. */
    @Test
    public void privacyItemInTheDrawerShowsTheTextReadOnly() {
        MainActivity main = startWithDemoData();
        drawerItem(main, R.id.arbokat_datenschutz);
        View view = fragment(main, CProperties.DATENSCHUTZ_TAG).getView();
        assertTrue(allTexts(view, "\n").contains("Datenschutzhinweise"));
        assertEquals(View.GONE, view.findViewById(R.id.checkBox_agree).getVisibility());
    }

    /** J4: a new process with the DB: no sign-in, straight to the trees with the stored user, Kataster and KV. */
    @Test
    public void secondStartWithTheDatabaseGoesStraightToTheTrees() throws Exception {
        // The first run creates the database, and resetApp then clears the in-process state while
        // the database stays.
        startWithDemoData();
        resetApp();
        // The number of shown dialogs is recorded first, so any new dialog, such as a sign-in
        // prompt, changes the count and fails the check.
        int dialogs = ShadowDialog.getShownDialogs().size();
        Intent started = mainIntentFromLoginWithStoredData();
        assertEquals("no sign-in prompt", dialogs, ShadowDialog.getShownDialogs().size());
        MainActivity main = startMain(started, false);
        // No privacy fragment means consent is not asked for again on this start.
        assertNull(fragment(main, CProperties.DATENSCHUTZ_TAG));
        assertEquals(15, main.graphicsOverlay.getBaumIndexItemList().size());
        // The drawer header must show the stored user, Kataster and Kontrollvorgang without a new
        // sign-in.
        String header = allTexts(((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0), "\n");
        assertTrue(header, header.contains("kontrolleur"));
        assertTrue(header, header.contains("Demo-Kataster 1"));
        assertTrue(header, header.contains("Demo Kontrollvorgang 1"));
    }

    /** J5: the ArcGIS platform info page from the login screen link; back brings the login screen again. */
    @Test
    public void platformLinkShowsTheInfoPage() {
        LoginActivity login = startLogin();
        answerSignIn("", false);
        login.findViewById(R.id.textview_arcgisplatform).performClick();
        settle();
        // The platform page uses the same "demoversion" fragment tag as the demo form, so back
        // must remove that fragment.
        assertTrue(allTexts(fragment(login, "demoversion").getView(), "\n").contains("ArcGIS Platform"));
        login.onBackPressed();
        settle();
        assertNull(fragment(login, "demoversion"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_login).getVisibility());
    }

    /** J24: save and pause show the demo notice; finish deletes the data and enables "load" again. */
    @Test
    public void finishDeletesTheDataAndSavePauseShowTheDemoNotice() {
        MainActivity main = startWithDemoData();
        // Save and pause both show the same demo notice, and each notice is dismissed before the
        // next drawer item is used.
        drawerItem(main, R.id.nav_save_in_cloud);
        assertEquals("Diese Funktion ist in der Demoversion nicht verf\u00fcgbar.", latestMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        drawerItem(main, R.id.nav_pause_in_cloud);
        assertEquals("Diese Funktion ist in der Demoversion nicht verf\u00fcgbar.", latestMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The notices change nothing, so the database still exists before finishing.
        assertTrue(LocalDBHandler.getInstance().checkIfDatabaseExist());

        // Finishing deletes the database, clears the overlay, swaps which of load and finish is
        // enabled, and removes the Kataster from the header.
        finishKontrollvorgang(main);
        assertFalse(LocalDBHandler.getInstance().checkIfDatabaseExist());
        assertNull(main.graphicsOverlay);
        Menu menu = drawerMenu(main);
        assertTrue(menu.findItem(R.id.nav_kontrollvorgang_erstellen).isEnabled());
        assertFalse(menu.findItem(R.id.nav_kontrollvorgang_abschließen).isEnabled());
        assertFalse(allTexts(((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0), "\n").contains("Demo-Kataster 1"));
    }

    /** J25: after finishing, load a Kontrollvorgang again from the drawer; the trees come back. */
    @Test
    public void loadFromTheDrawerBringsTheTreesBack() {
        MainActivity main = startWithDemoData();
        finishKontrollvorgang(main);
        drawerItem(main, R.id.nav_kontrollvorgang_erstellen);
        ListView kataster = waitForFragmentView(main, CProperties.AUSWAHL_LIST_TAG).findViewById(R.id.list_view_auswahl_kataster);
        // The first Kataster is clicked by position only, with a null view and id 0.
        kataster.performItemClick(null, 0, 0);
        waitForFragmentView(main, CProperties.SELECT_KONTROLLGEBIET_DIALOG_TAG);
        // the privacy text read in between: back on the list, each Kontrollvorgang shows once
        drawerItem(main, R.id.arbokat_datenschutz);
        main.onBackPressed();
        settle();
        ListView kv = waitForFragmentView(main, CProperties.SELECT_KONTROLLGEBIET_DIALOG_TAG).findViewById(R.id.listview_kontrollgebiet);
        // Two is the number of demo Kontrollvorgänge, so duplicate entries after returning from
        // the privacy text would raise it.
        assertEquals(2, kv.getAdapter().getCount());
        // The row view is created from the adapter and clicked directly, which uses the row's own
        // click handling.
        kv.getAdapter().getView(0, null, kv).performClick();
        waitFor("the trees again", () -> main.graphicsOverlay != null && main.graphicsOverlay.getBaumIndexItemList().size() == 15);
        assertTrue(LocalDBHandler.getInstance().checkIfDatabaseExist());
        Menu menu = drawerMenu(main);
        // The menu changes only after loading is done, so this waits rather than asserting at
        // once.
        waitFor("load disabled again", () -> !menu.findItem(R.id.nav_kontrollvorgang_erstellen).isEnabled());
    }

    /** A recreated MainActivity (e.g. rotation) keeps the user and cloud id, so the consent screen stays away. */
    @Test
    public void recreatedMainActivityKeepsUserAndConsent() {
        startWithDemoData();
        // A second MainActivity with an empty intent runs on the data the first start left behind.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        waitFor("the trees", () -> controller.get().graphicsOverlay != null);
        // recreate destroys and rebuilds the activity as a configuration change does, and get then
        // returns the new instance.
        controller.recreate();
        MainActivity main = controller.get();
        settle();
        // The static user and cloud id still hold the demo sign-in values after recreation, which
        // is why the privacy fragment below is absent.
        assertEquals("A1234", CProperties.CLOUDID);
        assertEquals("kontrolleur", CProperties.BEARBEITER);
        assertNull(fragment(main, CProperties.DATENSCHUTZ_TAG));
        waitFor("the trees after recreation", () -> main.graphicsOverlay != null);
    }

    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns "" when there is no dialog or it has no message, so contains and startsWith
        // calls on the result never throw.
        return dialog == null || shadowOf(dialog).getMessage() == null ? "" : shadowOf(dialog).getMessage().toString();
    }
}
