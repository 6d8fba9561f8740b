/*
 * Robolectric tests that drive MainActivity on the demo data with taps, pinches, search queries,
 * drawer actions and the location-permission flow, then check the smartbar panel, the selected
 * graphic, dialogs and started intents. The helpers turn map positions into touch input: pinch
 * builds a two-finger gesture and feeds it straight to the MapView's touch listener, and
 * treePosition finds a tree through the activity's graphicsOverlay by its number. Every test
 * begins with startWithDemoData and calls settle() after each action before asserting. The
 * settings tests then call leaveAndStartAgain, which stops the activity, clears the static display
 * flags on ArbokatGraphicsOverlay and starts a fresh activity on the stored database, so whatever
 * the new activity shows can only come from what was saved.
 */
package com.evnoren.arbokatapp_for_arcgis.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.evnoren.arbokatapp_for_arcgis.ArbokatTestSupport;
import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.controller.ArbokatGraphicsOverlay;
import com.evnoren.arbokatapp_for_arcgis.model.CProperties;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: select, search, display, locate and route on the main screen with the demo data (J7, J8, J9, J17, J20). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest extends ArbokatTestSupport {

    /**
     * The id is looked up from the window's decor view, so the helper also finds views inside
     * fragments shown in the activity, such as the smartbar's name and species fields.
     */
    private static String text(MainActivity main, int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    /** Two fingers spread apart diagonally on the map (a pinch that zooms in about 1.3 times). */
    private static void pinch(MainActivity main) {
        MapView mapView = mapView(main);
        View.OnTouchListener listener = mapView.getOnTouchListener();
        // The gesture is centred on the MapView so that it zooms about the map centre rather than
        // a corner.
        float cx = mapView.getWidth() / 2f;
        float cy = mapView.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Each finger sits half*0.6 horizontally and half*0.8 vertically from the centre, which
        // puts it exactly half away (0.6² + 0.8² = 1). The finger spacing therefore grows from 200
        // px to 340 px over the moves.
        float[] halfSpans = {100, 115, 130, 150, 170};
        // The first event carries one pointer with ACTION_DOWN. The second adds pointer index 1
        // through the shifted ACTION_POINTER_DOWN, which is how the listener learns that a second
        // finger went down.
        listener.onTouch(mapView, twoFingers(t, t, MotionEvent.ACTION_DOWN, 1, cx, cy, halfSpans[0]));
        listener.onTouch(mapView, twoFingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, halfSpans[0]));
        // The move events are 20 ms apart, at t+30 to t+90, and each is sent with both pointers at
        // the next, wider span.
        for (int i = 1; i < halfSpans.length; i++)
            listener.onTouch(mapView, twoFingers(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 2, cx, cy, halfSpans[i]));
        // The second finger is lifted first with ACTION_POINTER_UP for index 1, then ACTION_UP
        // with a single pointer ends the gesture so that the listener can finish the scale.
        listener.onTouch(mapView, twoFingers(t, t + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, halfSpans[halfSpans.length - 1]));
        listener.onTouch(mapView, twoFingers(t, t + 130, MotionEvent.ACTION_UP, 1, cx, cy, halfSpans[halfSpans.length - 1]));
        settle();
    }

    /**
     * Builds an event with count pointers whose ids are 0 to count-1. Pointer 0 lies above-left of
     * the centre and pointer 1 below-right of it, so with count 1 only the upper-left finger
     * exists.
     */
    private static MotionEvent twoFingers(long down, long time, int action, int count, float cx, float cy, float half) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? cx - half * 0.6f : cx + half * 0.6f;
            coords[i].y = i == 0 ? cy - half * 0.8f : cy + half * 0.8f;
        }
        // Passes no meta or button state, a precision of 1 on both axes, device 0, no edge flags
        // or event flags, and the touchscreen source, so the map treats the events as ordinary
        // finger input.
        return MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** The user leaves the app (onStop saves the settings); the next start is a new process on the local database. */
    private static MainActivity leaveAndStartAgain(MainActivity main) {
        // onStop is driven through the instrumentation so that the activity's real stop path runs
        // and stores the display settings.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        // These statics would survive into the next activity within the same JVM. Resetting them
        // mimics a new process, so any flag or filter seen afterwards must have been read back
        // from storage.
        ArbokatGraphicsOverlay.SHOWNUMMERN = false;
        ArbokatGraphicsOverlay.SHOWKRONENDM = false;
        ArbokatGraphicsOverlay.SELECTED_FILTER = CProperties.FILTER.NO_FILTER;
        return startAgainWithStoredData();
    }

    /** The system's location permission prompt, answered by the user; the answer comes back to the activity. */
    private static void answerLocationPrompt(MainActivity main, int result) {
        // The runtime permission request shows up as a started activity with
        // ACTION_REQUEST_PERMISSIONS. The asserts check that fine location is the permission being
        // asked for.
        Intent prompt = shadowOf(main).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.getAction());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                prompt.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        // The answer uses the same extras the framework returns, names plus results, so that the
        // activity's permission result callback receives the given result.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(main).receiveResult(prompt, Activity.RESULT_OK, answer);
        settle();
    }

    /**
     * The drawer item's action view is a ViewGroup whose first child is the switch. Reading that
     * switch gives the checked state the user sees, and the casts fail if that layout changes.
     */
    private static SwitchCompat displaySwitch(Menu menu, int id) {
        return (SwitchCompat) ((ViewGroup) menu.findItem(id).getActionView()).getChildAt(0);
    }

    private static PanelState panel(MainActivity main) {
        // The panel's animation frames are run before the state is read, so the result is the
        // state the panel ends in.
        panelAnimationFrames(main);
        return ((SlidingUpPanelLayout) main.findViewById(R.id.sliding_layout)).getPanelState();
    }

    private static Point treePosition(MainActivity main, long nummer) {
        // The number is first turned into a GUID_Baum, and that GUID then selects the graphic. The
        // cast to Point holds only for single trees, which is why the group (number 13) below
        // takes the centre of its extent instead.
        Graphic g = main.graphicsOverlay.getGraphicByGUID_Baum(main.graphicsOverlay.getGUID_BaumByNummer(nummer));
        return (Point) g.getGeometry();
    }

    @Test
    public void j7TapSelectsTreeSmartbarNextPreviousAndEmptyTapClears() {
        MainActivity main = startWithDemoData();
        // tree 7 stands in the row of trees 1-8, about a marker apart at the start zoom
        Point tree7 = treePosition(main, 7);
        // Tapping the tree's own map position selects it, fills the smartbar with its number and
        // species, and leaves the panel collapsed.
        tapMap(main, tree7.getX(), tree7.getY());
        assertEquals("7", text(main, R.id.name));
        assertEquals("Platanus x hispanica", text(main, R.id.baumart));
        assertEquals(PanelState.COLLAPSED, panel(main));

        // Each click on the smartbar toggles the panel between collapsed and expanded.
        main.findViewById(R.id.smartbarLayout).performClick();
        settle();
        assertEquals(PanelState.EXPANDED, panel(main));
        main.findViewById(R.id.smartbarLayout).performClick();
        settle();
        assertEquals(PanelState.COLLAPSED, panel(main));

        // Next and previous step through the trees in number order. From 7, next gives 8, and two
        // steps back from 8 give 6.
        main.findViewById(R.id.button_next_feature).performClick();
        settle();
        assertEquals("8", text(main, R.id.name));
        main.findViewById(R.id.button_previous_feature).performClick();
        main.findViewById(R.id.button_previous_feature).performClick();
        settle();
        assertEquals("6", text(main, R.id.name));

        // a group (area) is selected by a tap inside it
        Point group = (Point) main.graphicsOverlay.getGraphicByGUID_Baum(main.graphicsOverlay.getGUID_BaumByNummer(13))
                .getGeometry().getExtent().getCenter();
        tapMap(main, group.getX(), group.getY());
        assertEquals("13", text(main, R.id.name));
        assertEquals("Baumgruppe", text(main, R.id.baumart));

        // This point lies 50 map units east and 20 north of tree 7, where nothing is hit. A tap
        // there hides the panel and clears the selection.
        tapMap(main, tree7.getX() + 50, tree7.getY() + 20);
        assertEquals(PanelState.HIDDEN, panel(main));
        assertNull(main.graphicsOverlay.getSelectedGraphic());
    }

    @Test
    public void j8SearchByNumberSelectsUnknownNumberShowsDialogTextIsHarmless() {
        MainActivity main = startWithDemoData();
        // The search action lives in the toolbar menu. It is expanded before each query so that
        // its SearchView is active, and setQuery with true submits the text as if the user pressed
        // enter.
        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar_main)).getMenu().findItem(R.id.search);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        searchView.setQuery("11", true);
        settle();
        assertEquals("11", text(main, R.id.name));
        assertEquals("Fagus sylvatica", text(main, R.id.baumart));
        assertEquals(PanelState.COLLAPSED, panel(main));

        search.expandActionView();
        // A number that no tree has opens the not-found dialog, and after it is dismissed with its
        // negative button nothing is selected.
        searchView.setQuery("99", true);
        settle();
        AlertDialog notFound = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Die eingegebene Baumnummer konnte nicht gefunden werden",
                shadowOf(notFound).getMessage().toString());
        notFound.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNull(main.graphicsOverlay.getSelectedGraphic());

        // A query that is not a number opens no new dialog, since the latest dialog is still the
        // earlier instance, and the activity keeps running.
        searchView.setQuery("1x", true);
        settle();
        assertSame(notFound, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(main.isFinishing());
    }

    @Test
    public void j9LabelsCrownsAndExclusiveFiltersAreSavedAndRestoredOnNextStart() {
        MainActivity main = startWithDemoData();
        Menu drawer = drawerMenu(main);
        // at the start scale (about 1:8800) the number labels and crowns are not offered
        assertTrue(mapView(main).getMapScale() > 5000);
        assertFalse(drawer.findItem(R.id.show_baumnummer).isEnabled());
        pinch(main);
        pinch(main);
        pinch(main);
        assertTrue(mapView(main).getMapScale() <= 5000);
        assertTrue(drawer.findItem(R.id.show_baumnummer).isEnabled());
        assertTrue(drawer.findItem(R.id.show_kronendurchmesser).isEnabled());

        // Each identifier action toggles the matching display option, just as tapping its drawer
        // entry would.
        drawer.performIdentifierAction(R.id.show_baumnummer, 0);
        drawer.performIdentifierAction(R.id.show_kronendurchmesser, 0);
        // Index 3 holds the crowns and index 4 the trees in the MapView's overlay list. These
        // tests depend on that order.
        GraphicsOverlay crowns = mapView(main).getGraphicsOverlays().get(3);
        GraphicsOverlay trees = mapView(main).getGraphicsOverlays().get(4);
        // The crowns are drawn asynchronously, so waitFor polls until all 12 appear. The label
        // definition on the trees overlay shows that the numbers are labelled.
        waitFor("the crowns of the 12 single trees", () -> crowns.getGraphics().size() == 12);
        assertTrue(displaySwitch(drawer, R.id.show_baumnummer).isChecked());
        assertEquals(1, trees.getLabelDefinitions().size());

        // The filters are exclusive: choosing Massnahmen unchecks KVS, and choosing the checked
        // filter again falls back to NO_FILTER.
        drawer.performIdentifierAction(R.id.filter_kvs, 0);
        assertEquals(CProperties.FILTER.KVS, ArbokatGraphicsOverlay.SELECTED_FILTER);
        drawer.performIdentifierAction(R.id.filter_massnahmen, 0);
        assertEquals(CProperties.FILTER.MASSNAHME, ArbokatGraphicsOverlay.SELECTED_FILTER);
        assertFalse(drawer.findItem(R.id.filter_kvs).isChecked());
        assertTrue(drawer.findItem(R.id.filter_massnahmen).isChecked());
        drawer.performIdentifierAction(R.id.filter_massnahmen, 0);
        assertEquals(CProperties.FILTER.NO_FILTER, ArbokatGraphicsOverlay.SELECTED_FILTER);
        assertFalse(drawer.findItem(R.id.filter_massnahmen).isChecked());
        drawer.performIdentifierAction(R.id.filter_nKontrolleDatum, 0);
        assertEquals(CProperties.FILTER.KONTROLLDATUM, ArbokatGraphicsOverlay.SELECTED_FILTER);
        settle();

        // After the restart, both switches, the checked filter item and the static filter must
        // match what was set before leaving the app.
        MainActivity next = leaveAndStartAgain(main);
        Menu nextDrawer = drawerMenu(next);
        assertTrue(displaySwitch(nextDrawer, R.id.show_baumnummer).isChecked());
        assertTrue(displaySwitch(nextDrawer, R.id.show_kronendurchmesser).isChecked());
        assertTrue(nextDrawer.findItem(R.id.filter_nKontrolleDatum).isChecked());
        assertEquals(CProperties.FILTER.KONTROLLDATUM, ArbokatGraphicsOverlay.SELECTED_FILTER);
        GraphicsOverlay nextCrowns = mapView(next).getGraphicsOverlays().get(3);
        waitFor("the crowns drawn again", () -> nextCrowns.getGraphics().size() == 12);
        assertEquals(1, mapView(next).getGraphicsOverlays().get(4).getLabelDefinitions().size());
    }

    @Test
    public void j17LocateWithPermissionShowsAddButtonAndAddsTreeAtGpsPosition() {
        MainActivity main = startWithDemoData();
        Application app = RuntimeEnvironment.getApplication();
        // The permission starts out denied so that the toggle has to go through the prompt. The
        // enabled GPS provider keeps the test off the GPS-off dialog path.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // a GPS fix 40 m east of tree 9, away from every tree and group
        Point tree9 = treePosition(main, 9);
        // The fix is placed 40 Web Mercator units east of tree 9 and then projected to WGS84,
        // because a Location takes longitude and latitude.
        Point gps = (Point) GeometryEngine.project(new Point(tree9.getX() + 40, tree9.getY(), SpatialReferences.getWebMercator()),
                SpatialReferences.getWgs84());

        ToggleButton locate = main.findViewById(R.id.toggleButton);
        locate.performClick();
        // The shadow grant happens before the answer is delivered, so permission checks made
        // during the callback already see it granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        answerLocationPrompt(main, PackageManager.PERMISSION_GRANTED);
        settle();
        assertTrue(mapView(main).getLocationDisplay().isStarted());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(gps.getX());
        fix.setLatitude(gps.getY());
        // The fix carries an accuracy of 5 m and the current time.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        settle();

        View add = main.findViewById(R.id.button_newFeature);
        // The add button becomes visible once the location display has a fix.
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        settle();
        Fragment addGraphic = fragment(main, CProperties.ADD_GRAPHIC_TAG);
        assertNotNull(addGraphic);
        addGraphic.getView().findViewById(R.id.btn_decide_add_tree).performClick();
        settle();
        // The demo data holds 15 trees and groups, and the tree added at the GPS position makes
        // 16. Its stored point comes back in Web Mercator within 0.01 of the offset position.
        assertEquals(16, main.graphicsOverlay.getBaumIndexItemList().size());
        Point added = (Point) main.graphicsOverlay.getSelectedGraphic().getGeometry();
        assertEquals(tree9.getX() + 40, added.getX(), 0.01);
        assertEquals(tree9.getY(), added.getY(), 0.01);
    }

    @Test
    public void j20DirectionsStartNavigationInWgs84OrTellThatMapsIsMissing() {
        MainActivity main = startWithDemoData();
        Menu options = ((Toolbar) main.findViewById(R.id.toolbar_main)).getMenu();
        // The directions item appears only while a tree is selected.
        assertFalse(options.findItem(R.id.directions).isVisible());
        Point tree9 = treePosition(main, 9);
        tapMap(main, tree9.getX(), tree9.getY());
        assertTrue(options.findItem(R.id.directions).isVisible());

        // With no navigation app installed, the activity shows the missing-app dialog and starts
        // nothing.
        options.performIdentifierAction(R.id.directions, 0);
        settle();
        assertEquals("Um diese Funktion nutzen zu können, benötigen Sie Google Maps.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(main).getNextStartedActivity());

        // The maps activity is registered with a VIEW filter for the google.navigation scheme, so
        // that the navigation intent can now be resolved.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        ShadowPackageManager packages = shadowOf(main.getPackageManager());
        packages.addActivityIfNotPresent(maps);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("google.navigation");
        packages.addIntentFilterForActivity(maps, filter);
        options.performIdentifierAction(R.id.directions, 0);
        Intent route = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertEquals("com.google.android.apps.maps", route.getPackage());
        // The first two characters before the coordinates are dropped, and the rest is split at
        // the comma into latitude and longitude.
        String[] latLon = route.getData().getSchemeSpecificPart().substring(2).split(",");
        double earth = 6378137.0;
        // The expected values use the inverse spherical Mercator on R = 6378137: lat =
        // 2·atan(exp(y/R)) − π/2 and lon = x/R. For example, x = 1113195 gives 1113195 / 6378137 =
        // 0.17453 rad, which is 10.0°, and each value must match to within 1e-7 degrees.
        assertEquals(Math.toDegrees(2 * Math.atan(Math.exp(tree9.getY() / earth)) - Math.PI / 2), Double.parseDouble(latLon[0]), 1e-7);
        assertEquals(Math.toDegrees(tree9.getX() / earth), Double.parseDouble(latLon[1]), 1e-7);
    }

    @Test
    public void plaketteKatasterSearchesAndShowsPlaketten() {
        MainActivity first = startWithDemoData();
        // The settings table is changed and the app restarted because the setting is read at
        // start. From then on the drawer calls the numbers Plaketten, and search matches plaque
        // codes such as P-0011.
        updateDatabase("UPDATE control_Katastereinstellungen SET Show_Baum_Nr = ?", 1);
        MainActivity main = leaveAndStartAgain(first);
        assertEquals("Plaketten", drawerMenu(main).findItem(R.id.show_baumnummer).getTitle());

        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar_main)).getMenu().findItem(R.id.search);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        searchView.setQuery("P-0011", true);
        settle();
        assertEquals("P-0011", text(main, R.id.name));
        assertEquals("Fagus sylvatica", text(main, R.id.baumart));

        search.expandActionView();
        // An unknown plaque code gets its own not-found message, separate from the one for tree
        // numbers.
        searchView.setQuery("P-0099", true);
        settle();
        assertEquals("Die eingegebene Plakette konnte nicht gefunden werden",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void locateDeniedOrWithoutGpsAsksOnceAndResetsTheToggle() {
        MainActivity main = startWithDemoData();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ToggleButton locate = main.findViewById(R.id.toggleButton);
        locate.performClick();
        // A denied answer resets the toggle, and the prompt is not shown a second time at once.
        answerLocationPrompt(main, PackageManager.PERMISSION_DENIED);
        assertFalse(locate.isChecked());
        assertNull("denied, then asked again at once", shadowOf(main).getNextStartedActivity());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With permission granted but GPS off, one click adds exactly one dialog and leaves the
        // toggle unchecked.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        int dialogs = ShadowDialog.getShownDialogs().size();
        locate.performClick();
        settle();
        assertFalse(locate.isChecked());
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        AlertDialog gpsOff = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bitte aktivieren Sie den Standort/GPS-Dienst", shadowOf(gpsOff).getMessage().toString());
        // The dialog's negative button opens the system location settings, and the location
        // display stays stopped.
        gpsOff.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertFalse(mapView(main).getLocationDisplay().isStarted());
    }
}
