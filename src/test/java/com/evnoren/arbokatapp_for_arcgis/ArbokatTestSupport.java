/*
 * Base class for the Robolectric journeys. It starts the local data server once per class, and
 * before every test it nulls the singleton instances and puts back the static start values, so
 * each test begins like a fresh process. The helpers drive the app the way a user would and then
 * pump the main looper, because the app's background threads post their results there and
 * Robolectric runs those posts only when the test idles the looper. A typical flow is startLogin,
 * answerSignIn, chooseKatasterAndKontrollvorgang and startMain, each waiting for the screen the
 * previous step leaves behind. restart repeats the statics reset while the database file stays,
 * which is how the stored-data start is reached, and the database and view helpers read results
 * back for assertions.
 */
package com.evnoren.arbokatapp_for_arcgis;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.evnoren.arbokatapp_for_arcgis.activities.LoginActivity;
import com.evnoren.arbokatapp_for_arcgis.activities.MainActivity;
import com.evnoren.arbokatapp_for_arcgis.controller.ArbokatGraphicsOverlay;
import com.evnoren.arbokatapp_for_arcgis.controller.CSelectedBaum;
import com.evnoren.arbokatapp_for_arcgis.controller.MapController;
import com.evnoren.arbokatapp_for_arcgis.controller.igInterface;
import com.evnoren.arbokatapp_for_arcgis.listener.IdentifyGraphicsOverlayTouchListener;
import com.evnoren.arbokatapp_for_arcgis.model.CProperties;
import com.evnoren.arbokatapp_for_arcgis.model.FieldNames;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import arbokatserver.ArbokatServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's jobs from their real start: the data server on this machine, the sign-in prompt of
 * the ArcGIS stand-in, the Kataster and Kontrollvorgang lists and the consent screen.
 */
public abstract class ArbokatTestSupport {

    /** Classes whose static state outlives a Robolectric test (singletons and start values). */
    private static final String[] SINGLETONS = {
            "controller.LocalDBHandler", "controller.MapController", "controller.CSelectedBaum",
            "controller.CArbokatCalcTimeInterval", "controller.AGSClient", "model.Metadata",
            "model.tables.CodeTables", "model.tables.ControlTables", "model.tables.ControlKatastereinstellungen",
            "model.tables.ControlFelder", "model.tables.ControlKontrollintervall", "model.tables.TblGeometrien"};

    /**
     * Runs once per test class, before any resetApp; the port is fixed, so every class uses the
     * same port.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        ArbokatServer.start(8087);
    }

    @Before
    public void resetApp() throws Exception {
        for (String name : SINGLETONS) {
            // Only fields whose type name ends with the class's simple name are nulled, meaning
            // the static fields a class keeps of its own type. For "controller.MapController" the
            // suffix is "MapController", so a static MapController field is cleared while the
            // class's other statics stay. Final fields are skipped because reflection cannot set
            // static finals.
            for (Field field : Class.forName("com.evnoren.arbokatapp_for_arcgis." + name).getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && field.getType().getName().endsWith(name.substring(name.lastIndexOf('.') + 1))) {
                    // The fields may be private, so access is opened before null is written into
                    // the static (null receiver).
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // Static values outside the singleton fields are set back to what the tests expect at the
        // start, since a previous test or the app itself may have changed them.
        CProperties.BEARBEITER = null;
        CProperties.CLOUDID = "A1234";
        CProperties.SELECTED_ART = FieldNames.art_b;
        igInterface.KATASTERNAME = null;
        igInterface.KONTROLLVORGANGITEM = null;
        MapController.MAP_DIRECTORY = null;
        ArbokatGraphicsOverlay.SELECTED_FILTER = CProperties.FILTER.NO_FILTER;
        // External storage reports as mounted and the storage and location permissions are
        // granted, so the app's checks pass without a permission prompt.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Runs the main looper until the condition holds; background threads of the app go on meanwhile. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 30 seconds of wall-clock time, because the awaited work runs on real
        // threads, not on the looper's simulated clock.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Idling first runs whatever the background threads have posted to the main thread,
            // and then the condition sees the result; a condition that already holds returns after
            // one idle.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of a silent early return.
                throw new AssertionError(e);
            }
        }
        // fail throws, so the caller never continues after a timeout.
        fail("timed out waiting for " + what);
    }

    /** Lets the app's threads finish the work that is already started. */
    protected static void settle() {
        // Ten rounds of idle plus a 30 ms sleep give running threads about 300 ms to post their
        // results. Unlike waitFor there is no condition, so longer work is not covered.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs anything posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static LoginActivity startLogin() {
        // setup() takes the activity through create, start, resume and visible, so its first-start
        // logic has run on return.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Answers the stand-in's sign-in prompt; an empty name or cancel leaves the portal unloaded. */
    protected static void answerSignIn(String user, boolean ok) {
        // The latest dialog must be an AlertDialog that is showing; an earlier, dismissed dialog
        // does not count.
        waitFor("the sign-in prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt's first EditText in view order takes the user name, which is set even when
        // the prompt is then cancelled.
        EditText name = findFirst(dialog.getWindow().getDecorView(), EditText.class);
        name.setText(user);
        dialog.getButton(ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    /** J1 and J2: sign in, choose the Kataster and the Kontrollvorgang; returns the started MainActivity intent. */
    protected static Intent signInAndDownload(LoginActivity login, String user) {
        answerSignIn(user, true);
        chooseKatasterAndKontrollvorgang(login);
        // peek leaves the intent queued so that the get call below can take it. Robolectric
        // records the intent but does not start the activity, so the caller starts it with
        // startMain.
        waitFor("MainActivity to be started", () -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    protected static void chooseKatasterAndKontrollvorgang(FragmentActivity activity) {
        // Both lists sit in fragments that appear asynchronously, so each is looked up only after
        // its fragment has a view. The Kataster list's first entry is chosen through the list's
        // item-click path.
        ListView kataster = waitForFragmentView(activity, CProperties.AUSWAHL_LIST_TAG).findViewById(R.id.list_view_auswahl_kataster);
        kataster.performItemClick(null, 0, 0);
        ListView kv = waitForFragmentView(activity, CProperties.SELECT_KONTROLLGEBIET_DIALOG_TAG).findViewById(R.id.listview_kontrollgebiet);
        // The first Kontrollvorgang row is clicked through the view its adapter builds, so a click
        // listener on that row view handles it, not the list's item click.
        kv.getAdapter().getView(0, null, kv).performClick();
    }

    /** J3: the consent screen of the first start, then the main screen with the trees. */
    protected static MainActivity startMain(Intent intent, boolean consent) {
        // The intent carries whatever LoginActivity put into it; setup() runs MainActivity up to
        // visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = controller.get();
        if (consent) {
            // Only the first start shows the consent fragment, so startAgainWithStoredData passes
            // false; waiting for it there would time out after 30 seconds.
            View view = waitForFragmentView(main, CProperties.DATENSCHUTZ_TAG);
            ((CheckBox) view.findViewById(R.id.checkBox_agree)).setChecked(true);
            view.findViewById(R.id.senden_button).performClick();
        }
        // The wait ends once MainActivity's graphicsOverlay field is set; settle then lets the
        // work started around it finish.
        waitFor("the trees on the map", () -> main.graphicsOverlay != null);
        settle();
        return main;
    }

    /** The whole first start: sign-in, download, consent, main screen. */
    protected static MainActivity startWithDemoData() {
        return startMain(signInAndDownload(startLogin(), "kontrolleur"), true);
    }

    /**
     * A new start with the existing database (J4): LoginActivity finds the stored data and starts MainActivity
     * without a sign-in; returns that intent.
     */
    protected static Intent mainIntentFromLoginWithStoredData() {
        // No sign-in is answered here: with stored data LoginActivity starts MainActivity by
        // itself, and the wait fails after 30 seconds if it does not.
        LoginActivity login = startLogin();
        waitFor("MainActivity to be started", () -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** LoginActivity on the stored data, then the main screen it opens (no consent screen). */
    protected static MainActivity startAgainWithStoredData() {
        return startMain(mainIntentFromLoginWithStoredData(), false);
    }

    /** A new start of the app on the stored data: the old screen finishes, process statics are gone, no sign-in. */
    protected MainActivity restart(MainActivity old) throws Exception {
        // The old activity is finished and its pending main-thread work runs before the statics
        // are cleared.
        old.finish();
        settle();
        // resetApp clears singletons and static values but not the app's database, which is why
        // the next start sees the stored data.
        resetApp();
        return startAgainWithStoredData();
    }

    protected static Fragment fragment(FragmentActivity activity, String tag) {
        // Returns null while no fragment with the tag has been added.
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Waits until the fragment with the tag shows its view; returns the view. */
    protected static View waitForFragmentView(FragmentActivity activity, String tag) {
        // Both the fragment and its view must exist, because a fragment found before its view is
        // created has a null view.
        waitFor(tag, () -> fragment(activity, tag) != null && fragment(activity, tag).getView() != null);
        return fragment(activity, tag).getView();
    }

    protected static Menu drawerMenu(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    /** A tap on the drawer item (the NavigationView hands it to onNavigationItemSelected). */
    protected static void drawerItem(MainActivity main, int id) {
        // performIdentifierAction runs the item's action as a tap would, without the drawer having
        // to be open.
        drawerMenu(main).performIdentifierAction(id, 0);
        settle();
    }

    /** J24: the drawer's finish item, confirmed. */
    protected static void finishKontrollvorgang(MainActivity main) {
        drawerItem(main, R.id.nav_kontrollvorgang_abschließen);
        // The confirmation is taken as the latest AlertDialog, so it must be the one the finish
        // item opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** A tap on the register tab below the smartbar. */
    protected static void tapRegisterTab(MainActivity main, int position) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(position).view.performClick();
        // settle lets the page change, and whatever it starts, finish before the test looks at the
        // page.
        settle();
    }

    /** The frames a device draws in a second; the smartbar's slide animation advances in computeScroll while drawing. */
    protected static void panelAnimationFrames(MainActivity main) {
        // The decor must already be laid out, because a width or height of 0 makes createBitmap
        // throw.
        View decor = main.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms advance the looper's clock by 960 ms, about one second. Each draw of
        // the decor calls computeScroll, which moves the slide one step.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            decor.draw(canvas);
        }
    }

    // ---- the map: gestures at map points through the MapView's touch listener ----

    /** The MapView the main screen shows in its map container. */
    protected static MapView mapView(MainActivity main) {
        // The MapView is expected as the container's first child; the cast fails if another view
        // is there.
        return (MapView) ((ViewGroup) main.findViewById(R.id.map_container)).getChildAt(0);
    }

    protected static Point webMercatorPoint(double x, double y) {
        return new Point(x, y, SpatialReferences.getWebMercator());
    }

    protected static IdentifyGraphicsOverlayTouchListener mapTouchListener(MainActivity main) {
        // The cast assumes the map's touch listener is the app's
        // IdentifyGraphicsOverlayTouchListener.
        return (IdentifyGraphicsOverlayTouchListener) main.mMapView.getOnTouchListener();
    }

    /** A motion event now at the screen point of the map location. */
    protected static MotionEvent motionEventAtMapPoint(MainActivity main, int action, Point location) {
        // locationToScreen uses the map's current viewpoint, so the same map point lands on
        // different pixels after a pan or zoom.
        android.graphics.Point screen = main.mMapView.locationToScreen(location);
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the meta state is 0.
        return MotionEvent.obtain(now, now, action, screen.x, screen.y, 0);
    }

    /** A confirmed single tap at the map location, handed straight to the app's touch listener. */
    protected static void singleTapConfirmedOnMap(MainActivity main, Point location) {
        // The call skips touch and gesture detection and invokes the single-tap-confirmed handler
        // directly, so no looper time has to pass for a double-tap timeout.
        mapTouchListener(main).onSingleTapConfirmed(motionEventAtMapPoint(main, MotionEvent.ACTION_UP, location));
    }

    /** A tap at the tree's point on the map; waits until that tree is selected. */
    protected static void tapTreeOnMap(MainActivity main, String guid) {
        // The tree's own graphic geometry gives the tap point, so the tap hits that tree at
        // whatever extent is shown.
        singleTapConfirmedOnMap(main, (Point) main.graphicsOverlay.getGraphicByGUID_Baum(guid).getGeometry());
        // The wait checks both a selected graphic and the GUID, so a leftover selection of another
        // tree does not end it.
        waitFor("the tree to be selected", () -> CSelectedBaum.getInstance().getGraphic() != null
                && guid.equals(CSelectedBaum.getInstance().getGuid_Baum()));
        settle();
    }

    /** A finger down and up on the map at a Web Mercator position (held for a long press), through the MapView's touch listener. */
    protected static void touchMap(MainActivity main, double x, double y, boolean longPress) {
        android.graphics.Point screen = main.mMapView.locationToScreen(webMercatorPoint(x, y));
        View.OnTouchListener listener = main.mMapView.getOnTouchListener();
        long down = SystemClock.uptimeMillis();
        // The down event goes straight to the MapView's touch listener, not through
        // dispatchTouchEvent.
        listener.onTouch(main.mMapView, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, screen.x, screen.y, 0));
        if (longPress)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 50));
        // The up event keeps the down time, so it belongs to the same gesture.
        listener.onTouch(main.mMapView, MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, screen.x, screen.y, 0));
        // Waiting out the double-tap timeout lets a pending single-tap confirmation run, since
        // that is delivered only once no second tap can follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
        settle();
    }

    protected static void tapMap(MainActivity main, double x, double y) {
        touchMap(main, x, y, false);
    }

    // ---- views, lists and dialogs ----

    /** Asserts the view is there, shown and enabled, then taps it. */
    protected static void click(View view) {
        // Each assertion names the missing state, so a tap on a hidden or disabled view fails the
        // test; performClick itself would still run the listener of a hidden view.
        assertNotNull(view);
        assertTrue("shown", view.isShown());
        assertTrue("enabled", view.isEnabled());
        view.performClick();
        settle();
    }

    protected static void click(View root, int id) {
        click(root.findViewById(id));
    }

    /** A tap on the list's entry that is the value; fails if the list does not offer it. */
    protected static void tapListEntry(ListView list, String value) {
        // Entries are matched by equals against the adapter's items, so only items equal to the
        // string are found. The first match wins, and its position also serves as the row id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (value.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(value + " not in the list");
    }

    /** Types the text into the dialog's text field and confirms. */
    protected static void enterTextAndConfirm(AlertDialog dialog, String text) {
        findFirst(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The texts of all text views below the root in layout order, each followed by the separator. */
    protected static String allTexts(View root, String separator) {
        StringBuilder texts = new StringBuilder();
        // Buttons and EditTexts are TextViews too, so their texts are included. Every text is
        // followed by the separator; for example, texts a and b with "\n" give "a\nb\n".
        if (root instanceof TextView) texts.append(((TextView) root).getText()).append(separator);
        if (root instanceof ViewGroup) {
            // Children are visited depth first in index order, and hidden views are not skipped.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) texts.append(allTexts(((ViewGroup) root).getChildAt(i), separator));
        }
        return texts.toString();
    }

    // ---- the app's database and files ----

    /** The rows the query finds in the app's database, the columns of a row joined by '|'. */
    protected static List<String> databaseRows(String sql, Object... args) {
        // Every argument is bound as its String.valueOf text, so the number 5 becomes "5" and a
        // null argument becomes the text "null", not SQL NULL.
        String[] parameters = new String[args.length];
        for (int i = 0; i < args.length; i++) parameters[i] = String.valueOf(args[i]);
        // The database is the file named Arbokat in the app's database directory; opening it
        // read-only keeps the query from changing it.
        String path = RuntimeEnvironment.getApplication().getDatabasePath("Arbokat").getPath();
        List<String> rows = new ArrayList<>();
        // try-with-resources closes the cursor and the database even when the query throws.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery(sql, parameters)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                // Columns are joined with '|', so Datei x.jpg and Kommentar abc give "x.jpg|abc";
                // a column read as null appears as the text null.
                for (int i = 0; i < cursor.getColumnCount(); i++) row.append(i == 0 ? "" : "|").append(cursor.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** Changes the app's database as a test precondition (values as parameters). */
    protected static void updateDatabase(String sql, Object... args) {
        // Mode 0 is MODE_PRIVATE, and the database is created if it does not exist yet. Values go
        // in as bind arguments, so strings need no quoting.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("Arbokat", 0, null);
        db.execSQL(sql, args);
        db.close();
    }

    /** FileProvider caches its roots per authority in a static map; each test has its own storage. */
    protected static void clearFileProviderCache() throws Exception {
        // The private field is reached by reflection, so this throws NoSuchFieldException if
        // FileProvider has no field named sCache.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    protected static <T extends View> T findFirst(View root, Class<T> type) {
        // The search is depth first and checks the root itself first, so it returns the first
        // match in layout order, or null when there is none.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findFirst(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // A missing id fails the test here, not later as a NullPointerException in the caller.
        assertNotNull(view);
        return view.getText().toString();
    }
}
