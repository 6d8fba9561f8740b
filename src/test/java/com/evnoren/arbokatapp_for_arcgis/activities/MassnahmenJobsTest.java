/*
 * Robolectric tests for creating, editing, executing and discarding Maßnahmen on the demo data's
 * trees and areas, started from the Kontrolle register, a long press on the map, a Maßnahme
 * triangle or the Historie tab. Each test drives the screens through helpers: select taps the map
 * and waits for the tree's selection, form waits for the resumed Maßnahme fragment, and pick taps
 * an entry of the open selection list. It then checks the visible lists, the rows in
 * tbl_Massnahmen, tbl_Baum_Properties and execute_Massnahmen, and the graphics in the map's
 * overlays. Most tests end with restart to show that the result is read back from the database.
 */
package com.evnoren.arbokatapp_for_arcgis.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;
import com.evnoren.arbokatapp_for_arcgis.ArbokatTestSupport;
import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.controller.ArbokatGraphicsOverlay;
import com.evnoren.arbokatapp_for_arcgis.model.CProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J14: Maßnahmen from their starts (Kontrolle register, long press on an area, triangle, Historie). */
@RunWith(RobolectricTestRunner.class)
public class MassnahmenJobsTest extends ArbokatTestSupport {

    /**
     * GUID_Baum values of demo-data objects, used both in SQL parameters and to match graphic
     * attributes.
     */
    private static final String AREA = "cbd74233-6cce-5dfc-b654-b624cf25ed3a";
    private static final String P0011 = "3844e2ee-f1d4-5da9-bf67-76c37fba0d0c";
    private static final String P0009 = "4e6565d7-0b5f-5004-9e8e-99ef7f55437e";

    @Test
    public void createForATreeFromTheKontrolleRegisterListsItByUrgency() throws Exception {
        MainActivity main = startWithDemoData();
        // The two numbers are map coordinates passed to tapMap; the selected graphic's GUID_Baum
        // must then equal P0009.
        select(main, 1100060, 6600120, P0009);
        // The warning button jumps to the Kontrolle register, whose massnahmen_layout lists the
        // tree's open Maßnahmen.
        click(main.findViewById(R.id.button_warning));
        assertEquals(List.of("Kronensicherung einbauen"), kontrolleList(main));

        click(main.findViewById(R.id.button_massnahme));
        click(form(main).findViewById(R.id.massnahme));
        pick(main, "Kronenpflege");
        // Saving before a Dringlichkeit is chosen must be refused: the field shows an error and no
        // Kronenpflege row reaches tbl_Massnahmen.
        click(form(main).findViewById(R.id.button_speichern_massnahmen));
        settle();
        assertNotNull("saving without urgency is refused", ((TextView) form(main).findViewById(R.id.dringlichkeit)).getError());
        assertEquals(List.of(), databaseRows("SELECT Massnahme FROM tbl_Massnahmen WHERE GUID_Baum = ? AND Massnahme = 'Kronenpflege'", P0009));

        click(form(main).findViewById(R.id.dringlichkeit));
        pick(main, "innerhalb 4 Wochen");
        click(form(main).findViewById(R.id.firma));
        pick(main, "Städtischer Bauhof");
        View form = form(main);
        ((TextView) form.findViewById(R.id.kommentar)).setText("Kronenpflege nötig");
        // Checks the first action advice and adds it; the save then appends its text to the
        // comment after ", ", giving "Kronenpflege nötig, Schnitt nach ZTV-Baumpflege".
        click(((ViewGroup) form.findViewById(R.id.layout_action_advice)).getChildAt(0));
        click(form.findViewById(R.id.button_add_action_advice));
        click(form.findViewById(R.id.button_speichern_massnahmen));
        settle();

        // The new Maßnahme appears in the register above the existing one.
        assertEquals(List.of("Kronenpflege", "Kronensicherung einbauen"), kontrolleList(main));
        // The tree's properties row now carries the new Maßnahme's urgency as
        // Massnahmen_MaxDringlichkeit.
        assertEquals(List.of("innerhalb 4 Wochen"), databaseRows("SELECT Massnahmen_MaxDringlichkeit FROM tbl_Baum_Properties WHERE GUID_Baum = ?", P0009));
        assertEquals(List.of("Städtischer Bauhof|Kronenpflege nötig, Schnitt nach ZTV-Baumpflege"),
                databaseRows("SELECT Firma || '|' || Kommentar FROM tbl_Massnahmen WHERE GUID_Baum = ? AND Massnahme = 'Kronenpflege'", P0009));

        // After restart the list is rebuilt from the database and must show the same two entries
        // in the same order.
        main = restart(main);
        select(main, 1100060, 6600120, P0009);
        click(main.findViewById(R.id.button_warning));
        assertEquals(List.of("Kronenpflege", "Kronensicherung einbauen"), kontrolleList(main));
    }

    @Test
    public void createAtAPointOfAnAreaByLongPressDrawsATriangleThatOpensTheForm() throws Exception {
        MainActivity main = startWithDemoData();
        // The touch with true opens the editordelete fragment for the area at this point; its
        // add-measure button opens the form.
        touchMap(main, 1100257, 6600035, true);
        click(waitForFragmentView(main, "editordelete").findViewById(R.id.btn_add_measure));
        // For an area the form starts with the Gruppe option checked.
        assertTrue("a group preselects Gruppe", ((RadioButton) form(main).findViewById(R.id.radio_gruppe)).isChecked());
        click(form(main).findViewById(R.id.massnahme));
        pick(main, "Randbäume sichern");
        click(form(main).findViewById(R.id.dringlichkeit));
        pick(main, "sofort");
        click(form(main).findViewById(R.id.hoehenklasse));
        pick(main, "5 - 10 m");
        click(form(main).findViewById(R.id.layout_baumart));
        View species = waitForFragmentView(main, "search_baumart_tag");
        tapListEntry(species.findViewById(R.id.list_view_search), "Betula pendula");
        ((NumberPicker) species.findViewById(R.id.numberpicker_anzahl)).setValue(2);
        click(species.findViewById(R.id.button_speichern));
        ((TextView) form(main).findViewById(R.id.markierung)).setText("rot");
        click(form(main).findViewById(R.id.button_speichern_massnahmen));
        settle();

        assertEquals(List.of("Randbäume sichern|sofort|Betula pendula|2|5 - 10 m|rot"), databaseRows("SELECT Massnahme || '|' || Dringlichkeit || '|' || "
                + "Art_botanisch_Massnahme || '|' || Anzahl_Massnahme || '|' || Hoehenklasse || '|' || Markierung FROM tbl_Massnahmen WHERE GUID_Baum = ?", AREA));
        Point triangle = triangle(main, AREA);
        // The triangle must lie within 2 map units of the touched point, in both x and y.
        assertEquals(1100257, triangle.getX(), 2);
        assertEquals(6600035, triangle.getY(), 2);

        MainActivity again = restart(main);
        triangle = triangle(again, AREA);
        // After restart, tapping the triangle opens the stored Maßnahme in edit mode with its
        // species.
        tapMap(again, triangle.getX(), triangle.getY());
        assertEquals("Maßnahme bearbeiten", text(form(again), R.id.header_txt));
        assertEquals("Randbäume sichern", text(form(again), R.id.massnahme));
        assertEquals("Betula pendula", text(form(again), R.id.art_b));
    }

    @Test
    public void editFromTheKontrolleListKeepsTheFormerStateAsChanged() throws Exception {
        MainActivity main = startWithDemoData();
        openFirstOfP0009(main);
        assertEquals("Maßnahme bearbeiten", text(form(main), R.id.header_txt));
        // In edit mode the Maßnahme's name is locked; only fields such as Dringlichkeit can
        // change.
        assertFalse("the Maßnahme is locked", form(main).findViewById(R.id.massnahme).isEnabled());
        click(form(main).findViewById(R.id.dringlichkeit));
        pick(main, "sofort");
        click(form(main).findViewById(R.id.button_speichern_massnahmen));

        assertEquals("sofort", text(((ViewGroup) main.findViewById(R.id.massnahmen_layout)).getChildAt(0), R.id.dringlichkeit));
        assertEquals(List.of("Kronensicherung einbauen|sofort"), databaseRows("SELECT Massnahme || '|' || Dringlichkeit FROM tbl_Massnahmen WHERE GUID_Baum = ?", P0009));
        assertEquals(List.of("sofort"), databaseRows("SELECT Massnahmen_MaxDringlichkeit FROM tbl_Baum_Properties WHERE GUID_Baum = ?", P0009));
        // The former urgency is kept in execute_Massnahmen with status 'Geändert', while
        // tbl_Massnahmen holds the new one.
        assertEquals(List.of("innerhalb 3 Monaten"), databaseRows("SELECT Dringlichkeit FROM execute_Massnahmen WHERE GUID_Baum = ? AND Execute_Status = 'Geändert'", P0009));
        // Tab 4 lists changed Maßnahmen in layout_changed_massnahmen.
        tapRegisterTab(main, 4);
        assertEquals(List.of("Kronensicherung einbauen"), rows(main, R.id.layout_changed_massnahmen));

        main = restart(main);
        select(main, 1100060, 6600120, P0009);
        click(main.findViewById(R.id.button_warning));
        assertEquals("sofort", text(((ViewGroup) main.findViewById(R.id.massnahmen_layout)).getChildAt(0), R.id.dringlichkeit));
    }

    @Test
    public void executeWithDateAndQualityMovesItToHistorie() throws Exception {
        MainActivity main = startWithDemoData();
        openFirstOfP0009(main);
        click(form(main).findViewById(R.id.btn_massnahme_erledigen));
        click(form(main).findViewById(R.id.execute_datum));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar today = Calendar.getInstance();
        // The picker's max date must be before one day after now, so no future day can be chosen.
        assertTrue("no date after today", picker.getDatePicker().getMaxDate() < today.getTimeInMillis() + 24 * 3600 * 1000L);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        // The positive button must be clicked for the picked day to reach the form.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        ((TextView) form(main).findViewById(R.id.kommentar)).setText("fachgerecht eingebaut");
        // a selection screen in between: the rebuilt form keeps the Qualität and the date
        click(form(main).findViewById(R.id.firma));
        pick(main, "Städtischer Bauhof");
        // The form is rebuilt after the selection screen, so this check reads the new view
        // obtained through form.
        assertEquals("fachgerecht eingebaut", text(form(main), R.id.kommentar));
        click(form(main).findViewById(R.id.button_speichern_massnahmen));

        assertEquals(List.of(), kontrolleList(main));
        // With no open Maßnahme left, the tree's warning button is hidden.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.button_warning).getVisibility());
        // Compares with the first ten characters of Execute_Datum, so the stored value must start
        // with the day in dd.MM.yyyy.
        String day = new SimpleDateFormat("dd.MM.yyyy").format(yesterday.getTime());
        assertEquals(List.of("fachgerecht eingebaut|" + day), databaseRows("SELECT Qualitaet || '|' || substr(Execute_Datum, 1, 10) "
                + "FROM execute_Massnahmen WHERE GUID_Baum = ? AND Execute_Status = 'Durchgeführt'", P0009));
        // An executed Maßnahme leaves tbl_Massnahmen; it remains only in execute_Massnahmen.
        assertEquals(List.of(), databaseRows("SELECT Massnahme FROM tbl_Massnahmen WHERE GUID_Baum = ?", P0009));
        tapRegisterTab(main, 4);
        assertEquals(List.of("Kronensicherung einbauen"), rows(main, R.id.layout_execute_massnahmen));

        main = restart(main);
        select(main, 1100060, 6600120, P0009);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.button_warning).getVisibility());
        tapRegisterTab(main, 4);
        assertEquals(List.of("Kronensicherung einbauen"), rows(main, R.id.layout_execute_massnahmen));
    }

    @Test
    public void discardAfterConfirmationTurnsTheTreeGreenUnderTheMassnahmenFilter() throws Exception {
        MainActivity main = startWithDemoData();
        // Switches the map's symbols to the Maßnahmen filter before any colour is read.
        drawerItem(main, R.id.filter_massnahmen);
        // Another tree's colour under this filter serves as the green that P0011 must take on.
        int green = color(main, "dda06018-cb1f-51c8-9672-e8db273244c5");
        assertNotEquals(green, color(main, P0011));

        select(main, 1100215, 6600090, P0011);
        click(main.findViewById(R.id.button_warning));
        click(((ViewGroup) main.findViewById(R.id.massnahmen_layout)).getChildAt(0));
        click(form(main).findViewById(R.id.btn_massnahme_verwerfen));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Discarding takes effect only after the confirmation dialog's positive button.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals(List.of(), kontrolleList(main));
        assertEquals(green, color(main, P0011));
        assertEquals(List.of("Baumscheibe lockern"), databaseRows("SELECT Massnahme FROM execute_Massnahmen WHERE GUID_Baum = ? AND Execute_Status = 'Verworfen'", P0011));
        // After the discard, databaseRows yields nothing for the tree's Massnahmen_Anzahl.
        assertEquals(List.of(), databaseRows("SELECT Massnahmen_Anzahl FROM tbl_Baum_Properties WHERE GUID_Baum = ?", P0011));

        main = restart(main);
        // SELECTED_FILTER is static and outlives the restarted activity in this JVM; the drawer
        // action is run only when the filter is not already MASSNAHME.
        if (ArbokatGraphicsOverlay.SELECTED_FILTER != CProperties.FILTER.MASSNAHME)
            drawerMenu(main).performIdentifierAction(R.id.filter_massnahmen, 0);
        settle();
        assertEquals(green, color(main, P0011));
    }

    @Test
    public void historieListsExecutedOnesAndOpensTheirDetails() throws Exception {
        MainActivity main = startWithDemoData();
        select(main, 1100150, 6600135, "5da0d8db-a10d-5384-b372-7e6fe613dad8");
        tapRegisterTab(main, 4);
        ViewGroup executed = main.findViewById(R.id.layout_execute_massnahmen);
        // Tab 4 lists executed Maßnahmen in layout_execute_massnahmen; tapping one opens its
        // details read-only.
        assertEquals(List.of("Totholz entfernen"), rows(main, R.id.layout_execute_massnahmen));
        click(executed.getChildAt(0));
        View details = waitForFragmentView(main, "massnahmen_erledigt_fragment");
        assertEquals("Totholz vollständig entfernt", text(details, R.id.qualitaet));
        assertEquals("22.05.2026", text(details, R.id.execute_date));
        assertEquals("Städtischer Bauhof", text(details, R.id.firma));
    }

    @Test
    public void executingTheMassnahmeOfATriangleRemovesTheTriangle() throws Exception {
        MainActivity main = startWithDemoData();
        String group = "ec9f3e59-597c-5f51-8ed3-daa287a57905";
        Point triangle = triangle(main, group);
        // Tapping a group's triangle opens that Maßnahme's form directly, with no selection step.
        tapMap(main, triangle.getX(), triangle.getY());
        assertEquals("Totholz im Bestand entfernen", text(form(main), R.id.massnahme));
        click(form(main).findViewById(R.id.btn_massnahme_erledigen));
        ((TextView) form(main).findViewById(R.id.kommentar)).setText("erledigt");
        click(form(main).findViewById(R.id.button_speichern_massnahmen));

        // Executing the triangle's Maßnahme removes its graphic at once and also after a restart.
        assertEquals(List.of(), triangles(main, group));
        assertEquals(List.of("erledigt"), databaseRows("SELECT Qualitaet FROM execute_Massnahmen WHERE GUID_Baum = ? AND Execute_Status = 'Durchgeführt'", group));
        assertEquals(List.of(), databaseRows("SELECT Massnahme FROM tbl_Massnahmen WHERE GUID_Baum = ?", group));
        assertEquals(List.of(), triangles(restart(main), group));
    }

    /** The species of a group's Maßnahme: the count follows the picked species, also on a filtered or German list. */
    @Test
    public void speciesOfAGroupMassnahmeTakeTheirCountAndKeepTheBotanicalName() throws Exception {
        MainActivity main = startWithDemoData();
        String group = "ec9f3e59-597c-5f51-8ed3-daa287a57905";
        Point triangle = triangle(main, group);
        View species = speciesOfTheTriangle(main, triangle);
        NumberPicker count = species.findViewById(R.id.numberpicker_anzahl);
        click(species.findViewById(R.id.radio_art_d));
        ((TextView) species.findViewById(R.id.inputSearch)).setText("Berg");
        settle();
        tapListEntry(species.findViewById(R.id.list_view_search), "Berg-Ahorn");
        // Picking a species sets the count to how many trees of it the group has: 3 for Acer, 4
        // for Aesculus.
        assertEquals("the group's 3 Acer", 3, count.getValue());
        ((TextView) species.findViewById(R.id.inputSearch)).setText("");
        settle();
        tapListEntry(species.findViewById(R.id.list_view_search), "Gewöhnliche Rosskastanie");
        assertEquals("the group's 4 Aesculus", 4, count.getValue());
        saveSpeciesAndForm(main, species);
        // The German pick is stored under its botanical name, together with the count.
        assertEquals(List.of("Aesculus hippocastanum|4"), databaseRows(SPECIES_OF_THE_MASSNAHME, group));

        // opened again on the German list, only the count changed
        species = speciesOfTheTriangle(main, triangle);
        count = species.findViewById(R.id.numberpicker_anzahl);
        // NumberPicker.setValue does not call the change listener, so the listener is called by
        // hand with old value 4 and new value 1.
        count.setValue(1);
        shadowOf(count).getOnValueChangeListener().onValueChange(count, 4, 1);
        saveSpeciesAndForm(main, species);
        assertEquals(List.of("Aesculus hippocastanum|1"), databaseRows(SPECIES_OF_THE_MASSNAHME, group));
    }

    /**
     * Joins the botanical species and the count with '|' so a single string compares both.
     */
    private static final String SPECIES_OF_THE_MASSNAHME = "SELECT Art_botanisch_Massnahme || '|' || Anzahl_Massnahme FROM tbl_Massnahmen WHERE GUID_Baum = ?";

    /**
     * Opens the form from the triangle, then its species screen, and returns that screen's view.
     */
    private static View speciesOfTheTriangle(MainActivity main, Point triangle) {
        tapMap(main, triangle.getX(), triangle.getY());
        click(form(main).findViewById(R.id.layout_baumart));
        return waitForFragmentView(main, "search_baumart_tag");
    }

    /**
     * The species screen must be saved before the form, or the form saves without the new species.
     */
    private static void saveSpeciesAndForm(MainActivity main, View species) {
        click(species.findViewById(R.id.button_speichern));
        click(form(main).findViewById(R.id.button_speichern_massnahmen));
        settle();
    }

    /** A user filter of two values: its areas' Maßnahmen with a point are drawn, nothing else. */
    @Test
    public void aUserFilterOfTwoValuesDrawsOnlyTheTrianglesOfItsAreas() throws Exception {
        MainActivity main = startWithDemoData();
        // Two rows for the same attribute give the user filter two values; restart lets the new
        // activity start with them.
        updateDatabase("INSERT INTO control_User_Filter (Bearbeiter, Attributname, Wert) VALUES ('kontrolleur', 'Baum_Kategorie', 'Einzelbaum')");
        updateDatabase("INSERT INTO control_User_Filter (Bearbeiter, Attributname, Wert) VALUES ('kontrolleur', 'Baum_Kategorie', 'Baumgruppe')");
        main = restart(main);
        // The demo data's index holds 14 items under this filter.
        assertEquals(14, main.graphicsOverlay.getBaumIndexItemList().size());
        List<String> drawn = new ArrayList<>();
        // Graphics with a Massnahme attribute are the triangles; only the one group's triangle may
        // be drawn.
        for (GraphicsOverlay overlay : main.mMapView.getGraphicsOverlays())
            for (Graphic g : overlay.getGraphics())
                if (g.getAttributes().containsKey("Massnahme"))
                    drawn.add((String) g.getAttributes().get("GUID_Baum"));
        assertEquals(List.of("ec9f3e59-597c-5f51-8ed3-daa287a57905"), drawn);
    }

    // ---- helpers ----

    /** Selects tree P-0009, jumps to the Kontrolle register by the smartbar button and opens its first Maßnahme. */
    private static void openFirstOfP0009(MainActivity main) throws Exception {
        // Coordinates and GUID of P0009 as in the register test; the first child of
        // massnahmen_layout is the first listed Maßnahme.
        select(main, 1100060, 6600120, P0009);
        click(main.findViewById(R.id.button_warning));
        click(((ViewGroup) main.findViewById(R.id.massnahmen_layout)).getChildAt(0));
    }

    private static void select(MainActivity main, double x, double y, String guid) throws Exception {
        tapMap(main, x, y);
        // Waits until the selected graphic carries the expected GUID, since a tap elsewhere would
        // select some other object.
        waitFor("the tree selected", () -> main.graphicsOverlay.getSelectedGraphic() != null
                && guid.equals(main.graphicsOverlay.getSelectedGraphic().getAttributes().get("GUID_Baum")));
    }

    /** The position of the Maßnahme triangle of the tree or area on the map. */
    private static Point triangle(MainActivity main, String guid) {
        List<Point> found = triangles(main, guid);
        // Fails unless exactly one triangle exists for the GUID.
        assertEquals("one triangle for " + guid, 1, found.size());
        return found.get(0);
    }

    private static List<Point> triangles(MainActivity main, String guid) {
        List<Point> found = new ArrayList<>();
        // Searches every overlay; a triangle is a graphic with a Massnahme attribute and a
        // matching GUID_Baum, and its geometry is cast to Point.
        for (GraphicsOverlay overlay : main.mMapView.getGraphicsOverlays())
            for (Graphic g : overlay.getGraphics())
                if (g.getAttributes().containsKey("Massnahme") && guid.equals(g.getAttributes().get("GUID_Baum")))
                    found.add((Point) g.getGeometry());
        return found;
    }

    private static List<String> rows(MainActivity main, int layoutId) {
        ViewGroup layout = main.findViewById(layoutId);
        List<String> names = new ArrayList<>();
        // Each row's text is read from its historie_text view.
        for (int i = 0; i < layout.getChildCount(); i++)
            names.add(text(layout.getChildAt(i), R.id.historie_text));
        return names;
    }

    /** The colour of the tree's symbol on the map. */
    private static int color(MainActivity main, String guid) {
        // Skips triangles, non-marker symbols and graphics carrying only one attribute; the first
        // remaining graphic of the GUID gives the colour, and no match throws.
        for (GraphicsOverlay overlay : main.mMapView.getGraphicsOverlays())
            for (Graphic g : overlay.getGraphics())
                if (guid.equals(g.getAttributes().get("GUID_Baum")) && !g.getAttributes().containsKey("Massnahme")
                        && g.getSymbol() instanceof SimpleMarkerSymbol && g.getAttributes().size() > 1)
                    return ((SimpleMarkerSymbol) g.getSymbol()).getColor();
        throw new AssertionError("no tree " + guid);
    }

    private static View form(MainActivity main) {
        // The form is only usable when its fragment exists, is resumed and has a view; it is
        // looked up again on each call because a selection screen rebuilds it.
        waitFor("the Maßnahme form", () -> fragment(main, "massnahmen_fragment") != null
                && fragment(main, "massnahmen_fragment").isResumed() && fragment(main, "massnahmen_fragment").getView() != null);
        return fragment(main, "massnahmen_fragment").getView();
    }

    /** Taps the entry of the open AuswahlFragment list. */
    private static void pick(MainActivity main, String value) {
        // The selection list lives in the auswahl_list_view fragment; settle afterwards lets the
        // choice reach the form.
        tapListEntry(waitForFragmentView(main, "auswahl_list_view").findViewById(R.id.list_view_auswahl), value);
        settle();
    }

    private static List<String> kontrolleList(MainActivity main) {
        ViewGroup layout = main.findViewById(R.id.massnahmen_layout);
        List<String> names = new ArrayList<>();
        // A hidden layout counts as empty even if it still has children, so the list comes back
        // empty once no Maßnahme is shown.
        if (layout.getVisibility() == View.VISIBLE)
            for (int i = 0; i < layout.getChildCount(); i++)
                names.add(text(layout.getChildAt(i), R.id.massnahme));
        return names;
    }
}
