/*
 * Robolectric tests for editing the map with gestures: adding trees and areas by long press,
 * drawing areas with undo, the demo limit of 20 entries, and moving, felling, deleting and
 * reshaping existing trees, areas and Massnahmen. Gestures go straight into the app's
 * IdentifyGraphicsOverlayTouchListener at Web Mercator coordinates, converted to screen points by
 * the support class. Results are checked both in the overlay and in the database tables, and most
 * tests then restart the activity to show the change was persisted. The main field holds the
 * activity currently under test and is replaced after each restart, so every helper always acts on
 * the live one.
 */
package com.evnoren.arbokatapp_for_arcgis.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;

import androidx.fragment.app.Fragment;

import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.IdentifyGraphicsOverlayResult;
import com.evnoren.arbokatapp_for_arcgis.ArbokatTestSupport;
import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.controller.CSelectedBaum;
import com.evnoren.arbokatapp_for_arcgis.listener.IdentifyGraphicsOverlayTouchListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15 and J16: adding, moving, cutting, deleting and reshaping trees and areas from the map gestures. */
@RunWith(RobolectricTestRunner.class)
public class MapEditJobsTest extends ArbokatTestSupport {

    /**
     * This field is set by start() or startWithDemoData and replaced by each restart. The helpers
     * read it, so a test must set it before calling them.
     */
    private MainActivity main;

    /** The first start on the demo data, the map zoomed in once by a double tap (0.7 m per pixel). */
    private void start() {
        main = startWithDemoData();
        // A double tap at the screen centre zooms in one step. fellATreeWithADate skips start() so
        // that it keeps the start zoom.
        android.graphics.Point centre = new android.graphics.Point(main.mMapView.getWidth() / 2, main.mMapView.getHeight() / 2);
        long now = SystemClock.uptimeMillis();
        mapTouchListener(main).onDoubleTap(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, centre.x, centre.y, 0));
        settle();
    }

    // ---- gestures on the app's own touch listener ----

    private MotionEvent event(int action, double x, double y) {
        // Converts a map position to the screen position it currently has, so the gesture lands on
        // that spot at the current zoom.
        return motionEventAtMapPoint(main, action, webMercatorPoint(x, y));
    }

    private void longPress(double x, double y) {
        // The long press is sent straight to onLongPress, the route that opens the add or edit
        // fragment.
        mapTouchListener(main).onLongPress(event(MotionEvent.ACTION_DOWN, x, y));
        settle();
    }

    private void tap(double x, double y) {
        singleTapConfirmedOnMap(main, webMercatorPoint(x, y));
        settle();
    }

    /**
     * onDown picks up the point under the finger, then moves to the midpoint and the target and a
     * final up finish the drag. A drag of zero length, used in editTheCornersOfAnArea, selects a
     * corner without moving it.
     */
    private void drag(double fromX, double fromY, double toX, double toY) {
        IdentifyGraphicsOverlayTouchListener touch = mapTouchListener(main);
        touch.onDown(event(MotionEvent.ACTION_DOWN, fromX, fromY));
        settle();
        touch.onTouch(main.mMapView, event(MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2));
        touch.onTouch(main.mMapView, event(MotionEvent.ACTION_MOVE, toX, toY));
        touch.onTouch(main.mMapView, event(MotionEvent.ACTION_UP, toX, toY));
        settle();
    }

    private View shown(String tag) {
        Fragment fragment = fragment(main, tag);
        assertNotNull(tag + " is shown", fragment);
        assertNotNull(fragment.getView());
        return fragment.getView();
    }

    // ---- database ----

    private int treeCount() {
        // COUNT(*) returns a single row, which is parsed from text.
        return Integer.parseInt(databaseRows("SELECT COUNT(*) FROM tbl_Baum").get(0));
    }

    /** Distinct points of the tree or area in a table with X/Y within 1.5 m of (x, y). */
    private static int near(String table, String guid, double x, double y) {
        // The table name is joined into the SQL, while the other values are bound. Points are
        // matched within a 1.5 m square, and DISTINCT counts a polygon's repeated closing corner
        // only once, so 1 means the point exists and 0 means it is gone.
        return databaseRows("SELECT DISTINCT X, Y FROM " + table + " WHERE GUID_Baum = ? AND abs(X - ?) < 1.5 AND abs(Y - ?) < 1.5", guid, x, y).size();
    }

    private List<IdentifyGraphicsOverlayResult> hits(double x, double y) throws Exception {
        // Queries every graphics overlay with a 1-pixel tolerance and not popups only, taking at
        // most one graphic per overlay.
        return main.mMapView.identifyGraphicsOverlaysAsync(main.mMapView.locationToScreen(webMercatorPoint(x, y)), 1, false, 1).get();
    }

    /** The first graphic with attributes that the map shows at (x, y). */
    private Graphic graphicAt(double x, double y) throws Exception {
        // Only the first graphic of each overlay is examined, and one with at most a single
        // attribute is skipped. The method returns null when no overlay has a match.
        for (IdentifyGraphicsOverlayResult r : hits(x, y))
            if (r.getGraphics().get(0).getAttributes().size() > 1) return r.getGraphics().get(0);
        return null;
    }

    private Graphic selected() {
        return main.graphicsOverlay.getSelectedGraphic();
    }

    private String guid(Graphic graphic) {
        // String.valueOf turns a missing attribute into the text "null" rather than throwing.
        return String.valueOf(graphic.getAttributes().get("GUID_Baum"));
    }

    // ---- J15 ----

    @Test
    public void longPressOnEmptyMapAddsATree() throws Exception {
        start();
        longPress(1100100, 6600080);
        click(shown("add_graphic"), R.id.btn_decide_add_tree);

        assertNull(fragment(main, "add_graphic"));
        String guid = guid(selected());
        assertEquals("Einzelbaum", selected().getAttributes().get("Baum_Kategorie"));
        // The demo data holds 15 trees and groups, so the new tree makes 16, stored at the
        // long-press point.
        assertEquals(16, treeCount());
        assertEquals(1, near("tbl_Baum", guid, 1100100, 6600080));
        // the registers show the new tree
        assertSame(selected(), CSelectedBaum.getInstance().getGraphic());

        // After the restart, the tree is found again at the same place with the same GUID.
        main = restart(main);
        assertEquals(16, main.graphicsOverlay.getBaumIndexItemList().size());
        assertEquals(guid, guid(graphicAt(1100100, 6600080)));
    }

    @Test
    public void theDemoLimitRefusesThe21stTreeOrArea() throws Exception {
        start();
        // Five trees placed 25 m apart raise the count from 15 to 20, the demo maximum.
        for (int i = 0; i < 5; i++) {
            longPress(1100080 + 25 * i, 6600080);
            click(shown("add_graphic"), R.id.btn_decide_add_tree);
        }
        assertEquals(20, treeCount());

        // The 21st tree is refused with the limit dialog. After it is dismissed, choosing an area
        // is refused too: drawing never starts and the count stays at 20.
        longPress(1100130, 6600165);
        click(shown("add_graphic"), R.id.btn_decide_add_tree);
        AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(limit.isShowing());
        assertEquals("In der Demoversion können Sie maximal 20 Bäume / Gruppen verwalten.",
                shadowOf(limit).getMessage().toString());
        limit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        longPress(1100130, 6600165);
        click(shown("add_graphic"), R.id.btn_decide_add_area);
        assertFalse(main.graphicsOverlay.isInCreatingMode());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(20, treeCount());

        main = restart(main);
        assertEquals(20, main.graphicsOverlay.getBaumIndexItemList().size());
    }

    @Test
    public void drawAnAreaWithUndoAndSave() throws Exception {
        start();
        longPress(1100100, 6600080);
        View add = shown("add_graphic");
        click(add, R.id.btn_decide_add_area);
        // The long-press point becomes the first corner, which the near check on (1100100,
        // 6600080) confirms.
        click(add, R.id.btn_add_area_start);
        assertTrue(main.graphicsOverlay.isInCreatingMode());
        tap(1100140, 6600080);
        // With only two corners, saving stays disabled.
        assertFalse("save needs three corners", add.findViewById(R.id.btn_save_area).isEnabled());
        tap(1100140, 6600100);
        tap(1100170, 6600110);
        // Undo removes the last corner, (1100170, 6600110). The saved ring is then (1100100,
        // 6600080), (1100140, 6600080), (1100140, 6600100), (1100100, 6600100): 40 m × 20 m, or
        // 800 m² in map units.
        click(add, R.id.btn_undo);
        tap(1100100, 6600100);
        click(add, R.id.btn_save_area);

        assertFalse(main.graphicsOverlay.isInCreatingMode());
        String guid = guid(selected());
        assertEquals(16, treeCount());
        assertEquals("Baumgruppe", databaseRows("SELECT Baum_Kategorie FROM tbl_Baum WHERE GUID_Baum = ?", guid).get(0));
        // 40 m x 20 m in Web Mercator at 50.9° N: 800 * cos²(50.9°) = 318 m² on the ground
        assertEquals(318, Double.parseDouble(databaseRows("SELECT Flaeche FROM tbl_Baum WHERE GUID_Baum = ?", guid).get(0)), 8);
        // Rounding before DISTINCT merges the closing point with the first corner, leaving 4
        // corners.
        assertEquals(4, Integer.parseInt(databaseRows("SELECT COUNT(DISTINCT round(X) || ',' || round(Y)) FROM tbl_Geometrien WHERE GUID_Baum = ?", guid).get(0)));
        assertEquals(1, near("tbl_Geometrien", guid, 1100100, 6600080));
        assertEquals(1, near("tbl_Geometrien", guid, 1100100, 6600100));
        assertEquals(0, near("tbl_Geometrien", guid, 1100170, 6600110));

        main = restart(main);
        assertEquals(guid, guid(graphicAt(1100120, 6600090)));
    }

    @Test
    public void undoDownToTheFirstCornerKeepsIt() {
        start();
        longPress(1100100, 6600080);
        View add = shown("add_graphic");
        click(add, R.id.btn_decide_add_area);
        click(add, R.id.btn_add_area_start);
        tap(1100140, 6600080);
        tap(1100140, 6600100);
        // Two undos go back to the long-press corner only, and undo is then disabled so that
        // corner cannot be removed.
        click(add, R.id.btn_undo);
        click(add, R.id.btn_undo);
        assertFalse("undo is off at the first corner", add.findViewById(R.id.btn_undo).isEnabled());
        tap(1100130, 6600110);
        tap(1100100, 6600110);
        click(add, R.id.btn_save_area);

        String guid = guid(selected());
        // The saved area has three corners: (1100100, 6600080), (1100130, 6600110) and (1100100,
        // 6600110). The undone corner (1100140, 6600080) is not stored.
        assertEquals(3, Integer.parseInt(databaseRows("SELECT COUNT(DISTINCT round(X) || ',' || round(Y)) FROM tbl_Geometrien WHERE GUID_Baum = ?", guid).get(0)));
        assertEquals(1, near("tbl_Geometrien", guid, 1100100, 6600080));
        assertEquals(0, near("tbl_Geometrien", guid, 1100140, 6600080));
    }

    // ---- J16 ----

    private static final String TREE_1 = "dda06018-cb1f-51c8-9672-e8db273244c5";
    /**
     * GUID_Baum values of demo records: TREE_1 stands at (1100010, 6600030), and AREA_GRUPPE
     * contains (1100215, 6600195) with its Massnahme at (1100240, 6600170). BESTAND is the polygon
     * that the corner tests edit.
     */
    private static final String AREA_GRUPPE = "ec9f3e59-597c-5f51-8ed3-daa287a57905";
    private static final String BESTAND = "62870814-0bbc-5c04-b640-4d9e0b4ba29a";

    @Test
    public void moveATree() throws Exception {
        start();
        longPress(1100010, 6600030);
        // Pressing okay in the edit fragment arms a move, and the next tap sets the tree's new
        // position and closes the fragment.
        click(shown("editordelete"), R.id.btn_okay);
        tap(1100020, 6600070);

        assertEquals(1, near("tbl_Baum", TREE_1, 1100020, 6600070));
        assertNull(fragment(main, "editordelete"));
        main = restart(main);
        assertEquals(TREE_1, guid(graphicAt(1100020, 6600070)));
        assertNull(graphicAt(1100010, 6600030));
    }

    private void cutWithDate(int year, int month, int day) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        DatePicker picker = dialog.findViewById(R.id.cut_tree_picker);
        // DatePicker months count from zero, so month index 3 is stored as month 04 in the
        // dd.MM.yyyy text of cut_Baum.
        picker.updateDate(year, month, day);
        dialog.findViewById(R.id.btn_cut_tree).performClick();
        settle();
    }

    @Test
    public void fellATreeWithADate() throws Exception {
        // at the start zoom, where the row trees 1-8 stand about a marker apart
        main = startWithDemoData();
        String tree7 = main.graphicsOverlay.getGUID_BaumByNummer(7);
        Point at = (Point) main.graphicsOverlay.getGraphicByGUID_Baum(tree7).getGeometry();
        longPress(at.getX(), at.getY());
        View edit = shown("editordelete");
        // A tree from the demo data offers felling. The felled tree loses its graphic and its
        // tbl_Baum row and gains a dated cut_Baum row, leaving 14 of the 15.
        assertEquals("Baum fällen", ((android.widget.Button) edit.findViewById(R.id.btn_tree_cut)).getText().toString());
        click(edit, R.id.btn_tree_cut);
        cutWithDate(2026, 3, 20);

        assertNull(main.graphicsOverlay.getGraphicByGUID_Baum(tree7));
        assertEquals(0, databaseRows("SELECT * FROM tbl_Baum WHERE GUID_Baum = ?", tree7).size());
        assertEquals("20.04.2026", databaseRows("SELECT Datum_Cut FROM cut_Baum WHERE GUID_Baum = ?", tree7).get(0));
        main = restart(main);
        assertNull(main.graphicsOverlay.getGraphicByGUID_Baum(tree7));
        assertEquals(14, main.graphicsOverlay.getBaumIndexItemList().size());
    }

    @Test
    public void clearAnAreaWithADate() throws Exception {
        start();
        longPress(1100215, 6600195);
        View edit = shown("editordelete");
        // An area offers clearing instead. Clearing also removes its Massnahme and its
        // tbl_Geometrien rows.
        assertEquals("Fläche roden", ((android.widget.Button) edit.findViewById(R.id.btn_tree_cut)).getText().toString());
        click(edit, R.id.btn_tree_cut);
        cutWithDate(2026, 4, 2);

        assertNull(main.graphicsOverlay.getGraphicByGUID_Baum(AREA_GRUPPE));
        assertNull("its Massnahme goes too", graphicAt(1100240, 6600170));
        assertNull(fragment(main, "editordelete"));
        assertEquals("02.05.2026", databaseRows("SELECT Datum_Cut FROM cut_Baum WHERE GUID_Baum = ?", AREA_GRUPPE).get(0));
        assertEquals(0, databaseRows("SELECT * FROM tbl_Geometrien WHERE GUID_Baum = ?", AREA_GRUPPE).size());
        main = restart(main);
        assertNull(main.graphicsOverlay.getGraphicByGUID_Baum(AREA_GRUPPE));
    }

    @Test
    public void deleteATreeAddedToday() throws Exception {
        start();
        longPress(1100100, 6600080);
        click(shown("add_graphic"), R.id.btn_decide_add_tree);
        String guid = guid(selected());
        main.onBackPressed();
        settle();

        longPress(1100100, 6600080);
        View edit = shown("editordelete");
        // A tree added today is offered for deletion, and its dialog is confirmed without choosing
        // a date. Deleting leaves no cut_Baum row and brings the count back to 15.
        assertEquals("Baum löschen", ((android.widget.Button) edit.findViewById(R.id.btn_tree_cut)).getText().toString());
        click(edit, R.id.btn_tree_cut);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cut_tree).performClick();
        settle();

        assertNull(main.graphicsOverlay.getGraphicByGUID_Baum(guid));
        assertEquals(15, treeCount());
        assertEquals(0, databaseRows("SELECT * FROM cut_Baum WHERE GUID_Baum = ?", guid).size());
        main = restart(main);
        assertEquals(15, main.graphicsOverlay.getBaumIndexItemList().size());
    }

    @Test
    public void aTreeAddedOnAnEarlierDayIsFelledNotDeleted() throws Exception {
        start();
        longPress(1100100, 6600080);
        click(shown("add_graphic"), R.id.btn_decide_add_tree);
        String guid = guid(selected());
        // the tree was added yesterday and not uploaded yet
        String added = databaseRows("SELECT Datum FROM control_MobileOutputControl WHERE GUID_Baum = ? AND Status = 'new'", guid).get(0);
        java.util.Calendar yesterday = java.util.Calendar.getInstance();
        yesterday.add(java.util.Calendar.DAY_OF_MONTH, -1);
        // The stored value's first ten characters are replaced by yesterday's yyyy-MM-dd while the
        // rest is kept, so only the day changes. This relies on the stored Datum starting with
        // such a date.
        String earlier = new java.text.SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime()) + added.substring(10);
        updateDatabase("UPDATE control_MobileOutputControl SET Datum = ? WHERE GUID_Baum = ?", earlier, guid);
        main = restart(main);

        longPress(1100100, 6600080);
        // Once the tree dates from an earlier day, the same button offers felling instead of
        // deletion.
        assertEquals("Baum fällen", ((android.widget.Button) shown("editordelete").findViewById(R.id.btn_tree_cut)).getText().toString());
    }

    @Test
    public void editTheCornersOfAnArea() throws Exception {
        start();
        longPress(1100045, 6600257);
        View edit = shown("editordelete");
        click(edit, R.id.btn_area_edit);
        // corner (1100090, 6600290) to (1100100, 6600300); the midpoint of the first edge becomes a corner
        drag(1100090, 6600290, 1100100, 6600300);
        // Drags the corner created at the midpoint of the first edge down by 20 m.
        drag(1100041, 6600220, 1100041, 6600200);
        // the corner (1100004, 6600296) goes
        drag(1100004, 6600296, 1100004, 6600296);
        // Deletes the corner that the zero-length drag selected, then saves.
        click(edit, R.id.btn_delete_corner);
        click(edit, R.id.btn_save_edited_polygon);

        assertFalse(main.graphicsOverlay.isInEditMode());
        assertNull(fragment(main, "editordelete"));
        // Four distinct corners remain: the two moved ones are present, and the deleted corner and
        // the original position of the moved corner are gone. Flaeche_GIS is recomputed from the
        // new shape.
        assertEquals(4, Integer.parseInt(databaseRows("SELECT COUNT(DISTINCT round(X) || ',' || round(Y)) FROM tbl_Geometrien WHERE GUID_Baum = ?", BESTAND).get(0)));
        assertEquals(1, near("tbl_Geometrien", BESTAND, 1100100, 6600300));
        assertEquals(1, near("tbl_Geometrien", BESTAND, 1100041, 6600200));
        assertEquals(0, near("tbl_Geometrien", BESTAND, 1100004, 6600296));
        assertEquals(0, near("tbl_Geometrien", BESTAND, 1100090, 6600290));
        // the area is computed again: 4218 m² in Web Mercator * cos²(50.9°) = 1675 m² (it was 2453 m²)
        assertEquals(1675, Double.parseDouble(databaseRows("SELECT Flaeche_GIS FROM tbl_Baum WHERE GUID_Baum = ?", BESTAND).get(0)), 15);
        main = restart(main);
        assertEquals(BESTAND, guid(graphicAt(1100041, 6600205)));
        assertNull(graphicAt(1100010, 6600285));
    }

    @Test
    public void addATreeInsideAnArea() throws Exception {
        start();
        longPress(1100215, 6600195);
        // A long press inside an area with okay adds a new single tree at that point, while the
        // group row stays as it was.
        click(shown("editordelete"), R.id.btn_okay);

        String guid = guid(selected());
        assertEquals("Einzelbaum", selected().getAttributes().get("Baum_Kategorie"));
        assertEquals(1, near("tbl_Baum", guid, 1100215, 6600195));
        assertEquals(1, databaseRows("SELECT * FROM tbl_Baum WHERE GUID_Baum = ? AND Baum_Kategorie = 'Baumgruppe'", AREA_GRUPPE).size());
        main = restart(main);
        assertEquals(guid, guid(graphicAt(1100215, 6600195)));
    }

    @Test
    public void moveAMassnahmeWithinItsArea() throws Exception {
        start();
        longPress(1100240, 6600170);
        click(shown("editordelete"), R.id.btn_okay);
        // The tap moves the Massnahme within its own area and updates its single row instead of
        // adding another.
        tap(1100225, 6600195);

        assertEquals(1, near("tbl_Massnahmen", AREA_GRUPPE, 1100225, 6600195));
        assertEquals(1, databaseRows("SELECT * FROM tbl_Massnahmen WHERE GUID_Baum = ?", AREA_GRUPPE).size());
        // a tap outside its own area does not move it
        longPress(1100225, 6600195);
        click(shown("editordelete"), R.id.btn_okay);
        // A tap outside the Massnahme's own area does not move it, so it stays at the earlier
        // spot.
        tap(1100120, 6600080);
        assertEquals(1, near("tbl_Massnahmen", AREA_GRUPPE, 1100225, 6600195));
        main = restart(main);
        assertTrue(graphicAt(1100225, 6600195).getAttributes().containsKey("Massnahme"));
        assertFalse(graphicAt(1100240, 6600170).getAttributes().containsKey("Massnahme"));
    }

    @Test
    public void backLeavesEachModeWithoutSaving() throws Exception {
        start();
        // the cross of a long press
        longPress(1100100, 6600080);
        shown("add_graphic");
        // Back closes the add fragment, and the long-press cross disappears, since nothing is hit
        // there any more.
        main.onBackPressed();
        settle();
        assertNull(fragment(main, "add_graphic"));
        assertTrue("the cross is gone", hits(1100100, 6600080).isEmpty());

        // drawing an area
        longPress(1100100, 6600080);
        View add = shown("add_graphic");
        click(add, R.id.btn_decide_add_area);
        click(add, R.id.btn_add_area_start);
        tap(1100140, 6600080);
        tap(1100140, 6600100);
        // Back during drawing leaves creating mode without storing an area, so the count stays at
        // 15.
        main.onBackPressed();
        settle();
        assertFalse(main.graphicsOverlay.isInCreatingMode());
        assertNull(fragment(main, "add_graphic"));
        assertEquals(15, treeCount());

        // editing corners
        longPress(1100045, 6600257);
        click(shown("editordelete"), R.id.btn_area_edit);
        drag(1100090, 6600290, 1100100, 6600300);
        // Back while editing corners leaves the stored corner where it was.
        main.onBackPressed();
        settle();
        assertFalse(main.graphicsOverlay.isInEditMode());
        assertEquals(1, near("tbl_Geometrien", BESTAND, 1100090, 6600290));
        assertEquals(0, near("tbl_Geometrien", BESTAND, 1100100, 6600300));

        // moving a tree
        longPress(1100010, 6600030);
        click(shown("editordelete"), R.id.btn_okay);
        // After back cancels the move, a tap no longer moves the tree.
        main.onBackPressed();
        settle();
        tap(1100020, 6600070);
        assertEquals(1, near("tbl_Baum", TREE_1, 1100010, 6600030));

        // After the restart, nothing that the back presses cancelled appears: 15 entries, and
        // TREE_1 is still in its old place.
        main = restart(main);
        assertEquals(15, main.graphicsOverlay.getBaumIndexItemList().size());
        assertEquals(TREE_1, guid(graphicAt(1100010, 6600030)));
    }
}
