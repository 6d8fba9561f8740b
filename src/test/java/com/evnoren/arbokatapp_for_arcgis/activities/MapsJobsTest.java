/*
 * Robolectric tests for the maps lists opened from the drawer: each test starts the activity on
 * demo data, taps rows or their action icons in the map fragment's RecyclerView, presses accept,
 * and then checks the map's layers, the files under MapController.MAP_DIRECTORY, the snackbar, the
 * notification and whether the offline menu item is enabled. openList always closes an open map
 * fragment first and lays out the list, so row and rowNames see bound view holders. Downloads go
 * through esriServicesAnswer where the app checks an https host, and awaitSnackbar runs the
 * snackbar's time out so the next message can show.
 */
package com.evnoren.arbokatapp_for_arcgis.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.mapping.ArcGISMap;
import com.evnoren.arbokatapp_for_arcgis.ArbokatTestSupport;
import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.adapter.MapRecyclerViewAdapter;
import com.evnoren.arbokatapp_for_arcgis.controller.MapController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J21 maps, from the drawer's maps items: the online list (Esri basemaps and the Kataster's user maps,
 * MD1), choosing maps, downloading a basemap and the vector data (VD1), the offline list, loading and
 * deleting offline maps.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsJobsTest extends ArbokatTestSupport {

    @Test
    public void onlineListShowsEsriBasemapsAndTheKatastersUserMaps() {
        // The expected list holds title rows and map rows in one sequence, because rowNames reads
        // both kinds of holder.
        MainActivity main = startWithDemoData();
        assertEquals(List.of("Allgemeine Karten", "Straßen", "Satellit", "Topographie", "OpenStreetMap",
                "Eigene Karten", "Leitungen", "Luftbild"), rowNames(openList(main, R.id.menu_item_online_layer)));
    }

    @Test
    public void chosenBasemapIsShownSavedAndRestored() throws Exception {
        // Before any choice the demo data shows this hybrid basemap, so the later check on
        // "Streets" only passes after the change.
        MainActivity main = startWithDemoData();
        assertEquals("Imagery With Labels (Hybrid)", baseLayerName(main));
        RecyclerView list = openList(main, R.id.menu_item_online_layer);
        row(list, "Straßen").mView.performClick();
        accept(main);
        waitFor("the streets basemap", () -> "Streets".equals(baseLayerName(main)));

        // a new start of the app (process restart) builds the map from the saved selection
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        // The static instance field is set to null by reflection, so the new activity has to build
        // a MapController of its own instead of reusing the old map.
        Field instance = MapController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the restored basemap", () -> "Streets".equals(baseLayerName(again)));
        list = openList(again, R.id.menu_item_online_layer);
        // Only the restored row is selected, which shows the selection came back rather than
        // staying at its default.
        assertTrue(row(list, "Straßen").mItem.isSelected());
        assertFalse(row(list, "Satellit").mItem.isSelected());
    }

    @Test
    public void basemapDownloadWritesTheTilePackageAndEnablesTheOfflineList() {
        // Must run before the download so the host check before the export gets an HTTP 200
        // answer.
        esriServicesAnswer();
        MainActivity main = startWithDemoData();
        // No offline map exists yet, so the offline item starts disabled.
        assertFalse(offlineItem(main).isEnabled());
        RecyclerView list = openList(main, R.id.menu_item_online_layer);
        row(list, "Straßen").imageView_action.performClick();

        // The latest dialog may still be some other dialog, so the wait also needs the save button
        // to be in it.
        waitFor("the name dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_save) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText("Berlin");
        dialog.findViewById(R.id.btn_save).performClick();

        // The package name joins the row name and the typed name with a space: "Straßen" and
        // "Berlin" give "Straßen Berlin.tpk" in the Basemaps folder.
        File tpk = new File(MapController.MAP_DIRECTORY, "Basemaps/Straßen Berlin.tpk");
        awaitSnackbar(main, "Straßen Berlin: Rasterdaten wurden erfolgreich heruntergeladen");
        assertTrue(tpk.exists());
        // Exactly one notification may exist; its title and text, joined by ": ", must match the
        // snackbar message.
        assertEquals("Straßen Berlin: Rasterdaten wurden erfolgreich heruntergeladen", notificationText());
        waitFor("the offline item", () -> offlineItem(main).isEnabled());
        assertTrue(rowNames(openList(main, R.id.menu_item_offline_layer)).contains("Straßen Berlin"));
    }

    @Test
    public void vectorDataDownloadStoresTheGeodatabase() {
        MainActivity main = startWithDemoData();
        downloadVectordata(main);
        // A length above zero shows that a geodatabase was actually written, not just an empty
        // file created.
        assertTrue(new File(MapController.MAP_DIRECTORY, "Nutzerdaten/Leitungen.geodatabase").length() > 0);
        assertEquals("Leitungen: Vektordaten wurden erfolgreich heruntergeladen.", notificationText());
        waitFor("the offline item", () -> offlineItem(main).isEnabled());
    }

    @Test
    public void offlineMapIsLoadedIntoTheMap() {
        MainActivity main = startWithDemoData();
        downloadVectordata(main);
        assertTrue(offlineItem(main).isEnabled());
        RecyclerView list = openList(main, R.id.menu_item_offline_layer);
        row(list, "Leitungen").mView.performClick();
        accept(main);
        // The offline copy is named after its row plus " offline", so the check can tell it apart
        // from an online layer of the same name.
        waitFor("the offline layer", () -> operationalLayerNames(main).contains("Leitungen offline"));
    }

    @Test
    public void deletingAnOfflineMapRemovesFileAndLayer() {
        MainActivity main = startWithDemoData();
        downloadVectordata(main);
        RecyclerView list = openList(main, R.id.menu_item_offline_layer);
        row(list, "Leitungen").mView.performClick();
        accept(main);
        waitFor("the offline layer", () -> operationalLayerNames(main).contains("Leitungen offline"));

        list = openList(main, R.id.menu_item_offline_layer);
        // On an offline row the action icon deletes; a confirmation dialog must be accepted before
        // anything is removed.
        row(list, "Leitungen").imageView_action.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(new File(MapController.MAP_DIRECTORY, "Nutzerdaten/Leitungen.geodatabase").exists());
        assertFalse(operationalLayerNames(main).contains("Leitungen offline"));
        // With the last offline map gone, the offline item is disabled again.
        waitFor("the offline item disabled", () -> !offlineItem(main).isEnabled());
    }

    @Test
    public void offlineCopyOfAShownFeatureServiceJoinsAndLeavesTheMapOnItsOwn() throws Exception {
        // the server's data with one more user map of the Kataster: a feature service
        Path data = Files.createTempDirectory("arbokat-data");
        // Files.walk lists the root and each folder before their contents, so every folder is
        // copied before the files inside it; the root maps to "" and so to the temp folder itself.
        try (Stream<Path> files = Files.walk(Paths.get("stubs/server/data"))) {
            for (Path file : (Iterable<Path>) files::iterator)
                Files.copy(file, data.resolve(Paths.get("stubs/server/data").relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        // Appends one tab-separated line to the copied maps.tsv, so the online list gains a
        // "Baumscheiben" row; the stub folder itself stays untouched.
        Files.writeString(data.resolve("maps.tsv"), "Demo-Kataster 1\t5\tA1234\tEsri FeatureService\tBaumscheiben\t\t"
                + "https://services.invalid/arcgis/rest/services/Baumscheiben/FeatureServer\t1\ttrue\n", StandardOpenOption.APPEND);
        // The property is cleared in the finally block so later tests in this JVM do not see this
        // data folder.
        System.setProperty("arbokat.server.data", data.toString());
        try {
            MainActivity main = startWithDemoData();
            row(openList(main, R.id.menu_item_online_layer), "Baumscheiben").mView.performClick();
            accept(main);
            waitFor("the online layer", () -> operationalLayerNames(main).contains("Baumscheiben"));
            // The download starts while the online layer is already shown.
            row(openList(main, R.id.menu_item_online_layer), "Baumscheiben").imageView_action.performClick();
            awaitSnackbar(main, "Baumscheiben: Vektordaten wurden erfolgreich heruntergeladen");

            row(openList(main, R.id.menu_item_offline_layer), "Baumscheiben").mView.performClick();
            accept(main);
            waitFor("the offline layer", () -> operationalLayerNames(main).contains("Baumscheiben offline"));
            // Loading the offline copy leaves the online layer in the map; both are present at
            // once.
            assertTrue(operationalLayerNames(main).contains("Baumscheiben"));

            // A second tap on the same offline row deselects it; after accept only the online
            // layer is left.
            row(openList(main, R.id.menu_item_offline_layer), "Baumscheiben").mView.performClick();
            accept(main);
            // Filtering on the "Baum" prefix compares just these two layers and ignores the map's
            // other operational layers.
            assertEquals(List.of("Baumscheiben"), operationalLayerNames(main).stream().filter(n -> n.startsWith("Baum")).collect(Collectors.toList()));
        } finally {
            System.clearProperty("arbokat.server.data");
        }
    }

    // ---------------------------------------------------------------------------------------------

    private static void downloadVectordata(MainActivity main) {
        // Downloads the Leitungen vector data from its online row and waits until the success
        // snackbar has come and gone.
        RecyclerView list = openList(main, R.id.menu_item_online_layer);
        row(list, "Leitungen").imageView_action.performClick();
        awaitSnackbar(main, "Leitungen: Vektordaten wurden erfolgreich heruntergeladen.");
        // Leaves no map fragment open, so the caller's next openList starts from the plain map.
        main.closeFragment();
        settle();
    }

    /**
     * The test machine has no internet; the Esri tile services the app checks before an export
     * (Network.reachServer) answer here, every other https host stays unknown as before.
     */
    private static void esriServicesAnswer() {
        // Answers only hosts ending in arcgis.com or arcgisonline.com; every other host throws
        // UnknownHostException, the same failure as with no network.
        URLStreamHandler esri = new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!url.getHost().endsWith("arcgis.com") && !url.getHost().endsWith("arcgisonline.com")) {
                    throw new UnknownHostException(url.getHost());
                }
                // The connection reports HTTP_OK and connected without transferring any data, so
                // the code under test can only read the response code.
                return new HttpURLConnection(url) {
                    @Override
                    public void connect() {
                        connected = true;
                    }

                    @Override
                    public int getResponseCode() {
                        return HTTP_OK;
                    }

                    @Override
                    public void disconnect() {
                    }

                    @Override
                    public boolean usingProxy() {
                        return false;
                    }
                };
            }
        };
        try {
            // A JVM takes a stream handler factory only once and throws an Error on a second call,
            // so later calls keep the first factory, which answers the same way. The factory
            // returns null for other protocols, which leaves them with their default handlers.
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? esri : null);
        } catch (Error alreadySet) {
            // set by an earlier test in this JVM
        }
    }

    private static MenuItem offlineItem(MainActivity main) {
        return drawerMenu(main).findItem(R.id.menu_item_offline_layer);
    }

    /** Taps the drawer item and returns the list of the map fragment it opens. */
    private static RecyclerView openList(MainActivity main, int id) {
        // Closing an open map fragment first means that the fragment found afterwards belongs to
        // this drawer item.
        if (fragment(main, "map_fragment") != null) {
            main.closeFragment();
            settle();
        }
        drawerItem(main, id);
        RecyclerView list = waitForFragmentView(main, "map_fragment").findViewById(R.id.list);
        // Without an explicit measure and layout the RecyclerView has no child views under
        // Robolectric; the tall 5000-pixel height binds every row, not just one screen's worth.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    private static void accept(MainActivity main) {
        // The accept button applies the rows chosen in the open map fragment; settle then runs the
        // work it posts.
        fragment(main, "map_fragment").getView().findViewById(R.id.btn_accept_basemap).performClick();
        settle();
    }

    private static List<String> rowNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only two holder kinds are expected: anything that is not a map item is cast to a
            // title holder, so a third kind would throw ClassCastException.
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof MapRecyclerViewAdapter.ViewHolderMapItem) {
                names.add(((MapRecyclerViewAdapter.ViewHolderMapItem) holder).text_mapItem.getText().toString());
            } else {
                names.add(((MapRecyclerViewAdapter.ViewHolderTitle) holder).text_title.getText().toString());
            }
        }
        return names;
    }

    /**
     * Returns the first map-item row whose text equals the name exactly; title rows are skipped
     * even if their text matches.
     */
    private static MapRecyclerViewAdapter.ViewHolderMapItem row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof MapRecyclerViewAdapter.ViewHolderMapItem
                    && ((MapRecyclerViewAdapter.ViewHolderMapItem) holder).text_mapItem.getText().toString().equals(name)) {
                return (MapRecyclerViewAdapter.ViewHolderMapItem) holder;
            }
        }
        // The failure message lists every row name, which shows what the list held instead.
        throw new AssertionError(name + " not in " + rowNames(list));
    }

    private static String baseLayerName(MainActivity main) {
        ArcGISMap map = main.mMapView.getMap();
        // Gives null when there is no map yet or its basemap has no base layers, so waitFor keeps
        // polling instead of throwing.
        return map == null || map.getBasemap().getBaseLayers().isEmpty() ? null : map.getBasemap().getBaseLayers().get(0).getName();
    }

    private static List<String> operationalLayerNames(MainActivity main) {
        List<String> names = new ArrayList<>();
        // Expects a map to be set; a null map throws here.
        for (Layer layer : main.mMapView.getMap().getOperationalLayers()) {
            names.add(layer.getName());
        }
        return names;
    }

    /**
     * Waits for the snackbar, then lets its time run out as on a device, so the next test's snackbar
     * is not queued behind it.
     */
    private static void awaitSnackbar(MainActivity main, String message) {
        waitFor("the snackbar " + message, () -> snackbarText(main).contains(message));
        // Advances the main looper by four seconds in total, enough for the snackbar's timeout and
        // its dismissal to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String snackbarText(MainActivity main) {
        TextView text = main.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        // Gives "" when no snackbar view exists, so contains() in awaitSnackbar simply stays
        // false.
        return text == null ? "" : text.getText().toString();
    }

    private static String notificationText() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Fails if earlier steps left more than one notification, so each test may produce only
        // one.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        return shadowOf(notification).getContentTitle() + ": " + shadowOf(notification).getContentText();
    }
}
