package com.evnoren.arbokatapp_for_arcgis;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import com.evnoren.arbokatapp_for_arcgis.activities.LoginActivity;
import com.evnoren.arbokatapp_for_arcgis.activities.MainActivity;
import com.evnoren.arbokatapp_for_arcgis.controller.ArbokatGraphicsOverlay;
import com.evnoren.arbokatapp_for_arcgis.controller.MapController;
import com.evnoren.arbokatapp_for_arcgis.controller.igInterface;
import com.evnoren.arbokatapp_for_arcgis.model.CProperties;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import arbokatserver.ArbokatServer;

import static org.junit.Assert.assertNotNull;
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

    @BeforeClass
    public static void startServer() throws Exception {
        ArbokatServer.start(8087);
    }

    @Before
    public void resetApp() throws Exception {
        for (String name : SINGLETONS) {
            for (Field field : Class.forName("com.evnoren.arbokatapp_for_arcgis." + name).getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && field.getType().getName().endsWith(name.substring(name.lastIndexOf('.') + 1))) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        CProperties.BEARBEITER = null;
        CProperties.CLOUDID = "A1234";
        igInterface.KATASTERNAME = null;
        igInterface.KONTROLLVORGANGITEM = null;
        MapController.MAP_DIRECTORY = null;
        ArbokatGraphicsOverlay.SELECTED_FILTER = CProperties.FILTER.NO_FILTER;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Runs the main looper until the condition holds; background threads of the app go on meanwhile. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the app's threads finish the work that is already started. */
    protected static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static LoginActivity startLogin() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Answers the stand-in's sign-in prompt; an empty name or cancel leaves the portal unloaded. */
    protected static void answerSignIn(String user, boolean ok) {
        waitFor("the sign-in prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = findFirst(dialog.getWindow().getDecorView(), EditText.class);
        name.setText(user);
        dialog.getButton(ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    /** J1 and J2: sign in, choose the Kataster and the Kontrollvorgang; returns the started MainActivity intent. */
    protected static Intent signInAndDownload(LoginActivity login, String user) {
        answerSignIn(user, true);
        chooseKatasterAndKontrollvorgang(login);
        waitFor("MainActivity to be started", () -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    protected static void chooseKatasterAndKontrollvorgang(FragmentActivity activity) {
        waitFor("the Kataster list", () -> fragment(activity, CProperties.AUSWAHL_LIST_TAG) != null
                && fragment(activity, CProperties.AUSWAHL_LIST_TAG).getView() != null);
        ListView kataster = fragment(activity, CProperties.AUSWAHL_LIST_TAG).getView().findViewById(R.id.list_view_auswahl_kataster);
        kataster.performItemClick(null, 0, 0);
        waitFor("the Kontrollvorgang list", () -> fragment(activity, CProperties.SELECT_KONTROLLGEBIET_DIALOG_TAG) != null
                && fragment(activity, CProperties.SELECT_KONTROLLGEBIET_DIALOG_TAG).getView() != null);
        ListView kv = fragment(activity, CProperties.SELECT_KONTROLLGEBIET_DIALOG_TAG).getView().findViewById(R.id.listview_kontrollgebiet);
        kv.getAdapter().getView(0, null, kv).performClick();
    }

    /** J3: the consent screen of the first start, then the main screen with the trees. */
    protected static MainActivity startMain(Intent intent, boolean consent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = controller.get();
        if (consent) {
            waitFor("the consent screen", () -> fragment(main, CProperties.DATENSCHUTZ_TAG) != null
                    && fragment(main, CProperties.DATENSCHUTZ_TAG).getView() != null);
            View view = fragment(main, CProperties.DATENSCHUTZ_TAG).getView();
            ((CheckBox) view.findViewById(R.id.checkBox_agree)).setChecked(true);
            view.findViewById(R.id.senden_button).performClick();
        }
        waitFor("the trees on the map", () -> main.graphicsOverlay != null);
        settle();
        return main;
    }

    /** The whole first start: sign-in, download, consent, main screen. */
    protected static MainActivity startWithDemoData() {
        return startMain(signInAndDownload(startLogin(), "kontrolleur"), true);
    }

    protected static Fragment fragment(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected static <T extends View> T findFirst(View root, Class<T> type) {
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
        assertNotNull(view);
        return view.getText().toString();
    }
}
