/*
 * Exercises the photo register of a selected tree end to end. Each test selects a tree on the map
 * and opens its Fotos tab, then plays the camera app by writing a JPEG to the URI the app hands
 * out and answering. It then checks the list, the file on disk and the rows of tbl_Dokumente.
 * Robolectric starts neither the camera nor FotoActivity, so the tests build FotoActivity from the
 * recorded intent and hand its result back to MainActivity themselves. ArbokatCamera's static
 * state outlives a test and a restart, so it is cleared before every test and before each restart.
 */
package com.evnoren.arbokatapp_for_arcgis.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.evnoren.arbokatapp_for_arcgis.ArbokatTestSupport;
import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.controller.ArbokatCamera;
import com.evnoren.arbokatapp_for_arcgis.controller.CSelectedBaum;
import com.evnoren.arbokatapp_for_arcgis.view.TouchImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18: photos of a tree from its Fotos register. */
@RunWith(RobolectricTestRunner.class)
public class FotoJobsTest extends ArbokatTestSupport {

    /** Trees 9 and 11 of the demo data: apart from the others at the first extent. */
    private static final String TREE_A = "4e6565d7-0b5f-5004-9e8e-99ef7f55437e";
    private static final String TREE_B = "3844e2ee-f1d4-5da9-bf67-76c37fba0d0c";
    /** Trees 1 and 2: tree 1 is the first in the index. */
    private static final String TREE_1 = "dda06018-cb1f-51c8-9672-e8db273244c5";
    private static final String TREE_2 = "47c65c96-a94f-51f9-8a2a-9a123b4532bb";

    /**
     * Runs after the base class's resetApp. ArbokatCamera is not among the reset singletons, so
     * its photo path is cleared here, and the FileProvider cache is dropped so URIs resolve in
     * this test's storage. A resolvable activity for ACTION_IMAGE_CAPTURE is registered so the
     * package manager reports a camera app; its package and class names need not exist.
     */
    @Before
    public void installCameraApp() throws Exception {
        clearFileProviderCache();
        ArbokatCamera.choosenFotoPath = null;
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.camera";
        info.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), info);
    }

    @Test
    public void takePhotoWithCommentIsListedStoredAndSurvivesRestart() throws Exception {
        MainActivity main = startWithDemoData();
        ListView list = openFotos(main, TREE_A);
        String name = takePhoto(main, "Rindenschaden", true);

        // The list, the stored file and the tbl_Dokumente row are checked together; the row pairs
        // the file name returned by takePhoto with the comment.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Rindenschaden", text(rowOf(list, 0), R.id.text_foto_comment));
        assertTrue(new File(ArbokatCamera.choosenFotoPath, name).length() > 0);
        assertEquals(List.of(name + "|Rindenschaden"), dokumente(TREE_A));

        // restart's resetApp does not reach ArbokatCamera, so its path is cleared here as a new
        // process would have it.
        ArbokatCamera.choosenFotoPath = null;
        main = restart(main);
        list = openFotos(main, TREE_A);
        // An effectively final copy is needed for the lambda, since list is reassigned.
        ListView restarted = list;
        // The wait allows the list to fill after the page shows; the photo now comes from what was
        // stored.
        waitFor("the stored photo", () -> restarted.getAdapter().getCount() == 1);
        assertEquals("Rindenschaden", text(rowOf(list, 0), R.id.text_foto_comment));
    }

    @Test
    public void cancelledCameraDeletesTheEmptyFile() {
        MainActivity main = startWithDemoData();
        ListView list = openFotos(main, TREE_A);
        // The camera intent is taken as started-for-result, and the photo file at
        // mCurrentPhotoPath already exists before the camera answers.
        list.getRootView().findViewById(R.id.take_picture_button).performClick();
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        File file = new File(ArbokatCamera.mCurrentPhotoPath);
        assertTrue(file.exists());
        // A cancelled answer with no data must remove the prepared file and add neither a list
        // entry nor a database row.
        shadowOf(main).receiveResult(camera, Activity.RESULT_CANCELED, null);
        settle();
        assertFalse(file.exists());
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(dokumente(TREE_A).isEmpty());
    }

    @Test
    public void openPhotoFullScreenAndEditItsComment() throws Exception {
        MainActivity started = startWithDemoData();
        openFotos(started, TREE_A);
        String name = takePhoto(started, "", true);
        // the empty comment is stored as NULL, and after a restart the photo comes from the database
        ArbokatCamera.choosenFotoPath = null;
        MainActivity main = restart(started);
        ListView list = openFotos(main, TREE_A);
        waitFor("the stored photo", () -> list.getAdapter().getCount() == 1);

        list.performItemClick(rowOf(list, 0), 0, 0);
        waitFor("FotoActivity", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        // Robolectric only records the intent, so FotoActivity is built from it here.
        FotoActivity foto = Robolectric.buildActivity(FotoActivity.class, open).setup().get();
        View layout = foto.findViewById(R.id.foto_layout2);
        assertTrue(((android.view.ViewGroup) layout).getChildAt(0) instanceof TouchImageView);
        // With an empty stored comment nothing follows the " - " separator.
        assertTrue(text(layout, R.id.foto_kommentar).endsWith(" - "));

        foto.findViewById(R.id.foto_kommentar).performClick();
        enterTextAndConfirm((AlertDialog) ShadowDialog.getLatestDialog(), "neu");
        assertTrue(text(layout, R.id.foto_kommentar).endsWith(" - neu"));
        foto.finish();
        // The finished FotoActivity's result code and intent are delivered to MainActivity by
        // hand, as a real activity result would be.
        shadowOf(main).receiveResult(open, shadowOf(foto).getResultCode(), shadowOf(foto).getResultIntent());
        settle();

        assertEquals("neu", text(rowOf(list, 0), R.id.text_foto_comment));
        assertEquals(List.of(name + "|neu"), dokumente(TREE_A));
    }

    @Test
    public void longPressDeletesPhotoRowAndFile() throws Exception {
        MainActivity main = startWithDemoData();
        ListView list = openFotos(main, TREE_A);
        String name = takePhoto(main, "weg", true);
        File file = new File(ArbokatCamera.choosenFotoPath, name);

        // The long-click listener is called directly with a freshly built row view, and the
        // confirmation dialog that follows is accepted.
        list.getOnItemLongClickListener().onItemLongClick(list, rowOf(list, 0), 0, 0);
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals(0, list.getAdapter().getCount());
        assertFalse(file.exists());
        assertTrue(dokumente(TREE_A).isEmpty());
    }

    @Test
    public void previousAtTheFirstTreeKeepsOneFotoListForPageAndActivity() throws Exception {
        MainActivity main = startWithDemoData();
        openFotos(main, TREE_2);
        main.findViewById(R.id.button_previous_feature).performClick();
        waitFor("the first tree", () -> TREE_1.equals(CSelectedBaum.getInstance().getGuid_Baum()));
        tapRegisterTab(main, 5);
        // At the first tree "previous" selects it again and stays on the Fotos page.
        main.findViewById(R.id.button_previous_feature).performClick();
        settle();
        ListView list = visibleFotoList(main);
        takePhoto(main, "alt", true);
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(rowOf(list, 0), 0, 0);
        waitFor("FotoActivity", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        FotoActivity foto = Robolectric.buildActivity(FotoActivity.class, open).setup().get();
        foto.findViewById(R.id.foto_kommentar).performClick();
        enterTextAndConfirm((AlertDialog) ShadowDialog.getLatestDialog(), "neu");
        foto.finish();
        shadowOf(main).receiveResult(open, shadowOf(foto).getResultCode(), shadowOf(foto).getResultIntent());
        settle();
        assertEquals("neu", text(rowOf(list, 0), R.id.text_foto_comment));
    }

    // ---- helpers ----

    /** Taps the tree on the map through the app's touch listener, then the Fotos tab. */
    private static ListView openFotos(MainActivity main, String guid) {
        tapTreeOnMap(main, guid);
        tapRegisterTab(main, 5);
        ListView[] found = new ListView[1];
        waitFor("the Fotos page", () -> (found[0] = visibleFotoList(main)) != null);
        return found[0];
    }

    private static ListView visibleFotoList(MainActivity main) {
        // Only a resumed RegisterFotoFragment with a view counts, so a Fotos fragment that exists
        // without being resumed is passed over; null means no Fotos page is in front.
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.evnoren.arbokatapp_for_arcgis.view.fragments.RegisterFotoFragment
                    && f.getView() != null && f.isResumed())
                return f.getView().findViewById(R.id.listview_foto);
        }
        return null;
    }

    /** The camera app: writes a JPEG to EXTRA_OUTPUT and answers; then the comment dialog. */
    private static String takePhoto(MainActivity main, String comment, boolean ok) throws Exception {
        visibleFotoList(main).getRootView().findViewById(R.id.take_picture_button).performClick();
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        Bitmap image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.GREEN);
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(camera, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        settle();
        enterTextAndConfirm((AlertDialog) ShadowDialog.getLatestDialog(), comment);
        // The name is read after the comment is confirmed; it is the file name the Datei column
        // holds.
        return ArbokatCamera.mCurrentFotoName;
    }

    private static View rowOf(ListView list, int position) {
        // A null convertView makes the adapter build a new row from its current data, not reuse
        // the row on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> dokumente(String guid) {
        // Each row reads "Datei|Kommentar", the form in which databaseRows joins columns.
        return databaseRows("SELECT Datei, Kommentar FROM tbl_Dokumente WHERE GUID_Baum = ?", guid);
    }
}
