/*
 * Robolectric UI tests that drive MainActivity on the demo data the way a user would: tap a
 * feature on the map, open one of the register tabs, click into an editor fragment, change values,
 * save, and wait for the fragment to close. Every test then re-reads the values, either by
 * selecting another feature and coming back or after restart(), to show they were stored and not
 * just left in the views. All helpers work on the shared field main, so each test assigns it
 * first. Views must be fetched again through tab() after every restart.
 */
package com.evnoren.arbokatapp_for_arcgis.activities;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.evnoren.arbokatapp_for_arcgis.ArbokatTestSupport;
import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.adapter.FragmentAdapter;
import com.evnoren.arbokatapp_for_arcgis.controller.CSelectedBaum;
import com.evnoren.arbokatapp_for_arcgis.model.FieldNames;
import com.google.android.material.tabs.TabLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: the registers Allgemein, Symptome, Bewertung and the Verkehrssicherheit (J10-J13). */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobsTest extends ArbokatTestSupport {

    /**
     * GUIDs of demo-data features that select() looks up in the graphics overlay; TREE_* are
     * single trees, GROUP_13 is a group and AREA is an area with species rows.
     */
    private static final String TREE_1 = "dda06018-cb1f-51c8-9672-e8db273244c5";
    private static final String TREE_6 = "63c359db-c84b-5e9a-bbfc-2556e9a8037c";
    private static final String TREE_12 = "f0a8a4e3-e4d9-5f90-a0bd-8e0244676373";
    private static final String GROUP_13 = "ec9f3e59-597c-5f51-8ed3-daa287a57905";
    private static final String AREA = "cbd74233-6cce-5dfc-b654-b624cf25ed3a";

    /**
     * The activity under test; restart() replaces it, so any View taken from the old instance no
     * longer belongs to the running screen.
     */
    private MainActivity main;

    /** Lets the app's threads finish and the smartbar finish its slide (the real layout slides on draw). */
    private void idle() {
        // Background work runs first, so the panel frames then animate the state that work left
        // behind.
        settle();
        panelAnimationFrames(main);
    }

    /** A tap on the map at the graphic's point, through the app's touch listener. */
    private void select(String guid) {
        // Gets the graphic by GUID and reads its stored X/Y attributes as Doubles; an unknown GUID
        // leaves graphic null and the next line throws.
        Graphic graphic = main.graphicsOverlay.getGraphicByGUID_Baum(guid);
        Point point = webMercatorPoint((Double) graphic.getAttributes().get("X"), (Double) graphic.getAttributes().get("Y"));
        // neighbouring trees stand 25 m apart: double taps zoom in until one tap hits one tree
        while (main.mMapView.getMapScale() > 2000)
            mapTouchListener(main).onDoubleTap(motionEventAtMapPoint(main, MotionEvent.ACTION_UP, point));
        // Runs only after the double taps have brought the map scale to 2000 or below, so the tap
        // at the point resolves to the one wanted feature.
        singleTapConfirmedOnMap(main, point);
        // Blocks until the selection singleton holds this GUID; without this wait, tab() could
        // read the register of the previously selected feature.
        waitFor("the selection", () -> guid.equals(CSelectedBaum.getInstance().getGuid_Baum()));
        idle();
    }

    /** A tap on the register tab; returns the page's view. */
    private View tab(int position) {
        tapRegisterTab(main, position);
        // The tap switches the pager, and the extra frames let the panel finish moving before the
        // page view is read.
        panelAnimationFrames(main);
        ViewPager pager = main.findViewById(R.id.pager);
        // Returns the view of the fragment the adapter holds at this position, so callers read the
        // page that was just shown.
        return ((FragmentAdapter) pager.getAdapter()).getFragment(position).getView();
    }

    private View open(String tag) {
        // Waits until a fragment with this tag is attached and has a view, then returns that view
        // for finding fields and buttons.
        return waitForFragmentView(main, tag);
    }

    private void closed(String tag) {
        // Succeeds only when no fragment with the tag remains, which means the save or delete path
        // went through and dismissed the editor.
        waitFor(tag + " to close", () -> fragment(main, tag) == null);
        idle();
    }

    private void pick(View list, int listId, String value) {
        // Taps the entry showing the value in the list with this id, then idles so the choice is
        // applied before the next step.
        tapListEntry(list.findViewById(listId), value);
        idle();
    }

    /** A tap on the row, radio button or check box that shows the text (or starts with it). */
    private void tap(View root, String label) {
        // Matching is by prefix, so "Acer pseudoplatanus" also hits a row showing "Acer
        // pseudoplatanus\nBerg-Ahorn".
        View view = find(root, label);
        if (view == null) throw new AssertionError(label + " not shown");
        while (!view.hasOnClickListeners() && !(view instanceof CompoundButton)) view = (View) view.getParent();
        // The click goes to the first ancestor with a click listener, such as a list row. A
        // CompoundButton is clicked itself, so a check box or radio button toggles.
        view.performClick();
        idle();
    }

    private View find(View root, String label) {
        // Depth-first, parent before children and in child order. The first match wins, so a short
        // label such as "stark" hits the earliest view whose text starts with it.
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(label)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    /** Types into a text field and leaves it, as the user does. */
    private void type(View root, int id, String value) {
        TextView field = root.findViewById(id);
        // Focus first, then text, then losing focus, so focus-change listeners get the same
        // enter/leave pair as a real edit and see the new text on leave.
        field.requestFocus();
        field.setText(value);
        field.clearFocus();
        idle();
    }

    @Test
    public void j10Allgemein() throws Exception {
        // Each test starts a fresh activity on the demo data and keeps it in main for all helpers.
        main = startWithDemoData();
        select(TREE_1);
        View allgemein = tab(0);

        // number 2 is taken by tree 2: the Kataster checks numbers, so the dialog asks first
        allgemein.findViewById(R.id.nummer).performClick();
        // The number editor holds both the tree number and the Plakette; assertAllgemein expects
        // them shown together as "2 - P-0101".
        View nummer = open("edit_nummer_fragment");
        type(nummer, R.id.nummer, "2");
        type(nummer, R.id.plakette, "P-0101");
        nummer.findViewById(R.id.button_speichern).performClick();
        idle();
        // The newest dialog is the warning raised by saving a number that tree 2 already uses; its
        // positive button accepts the number anyway, and the editor then closes.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Doppelte Baumnummer", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        closed("edit_nummer_fragment");

        // species through the German search list
        allgemein.findViewById(R.id.layout_baumart).performClick();
        View arten = open("search_baumart_tag");
        // Switches the search to German names before picking, so "Stiel-Eiche" is in the list; the
        // smartbar later shows its Latin name "Quercus robur".
        arten.findViewById(R.id.radio_art_d).performClick();
        pick(arten, R.id.list_view_search, "Stiel-Eiche");
        closed("search_baumart_tag");

        // the four tree values
        allgemein.findViewById(R.id.layout_baumdaten).performClick();
        View werte = open("auswahl_baumdaten_view");
        ((NumberPicker) werte.findViewById(R.id.numberpicker_hoehe)).setValue(21);
        ((NumberPicker) werte.findViewById(R.id.numberpicker_kd)).setValue(11);
        // Only height and crown diameter were changed; the trunk diameter asserted as "52" comes
        // unchanged from the demo data.
        werte.findViewById(R.id.button_speichern).performClick();
        closed("auswahl_baumdaten_view");

        // free fields: a pick list (Alg01) and a text (Alg08)
        allgemein.findViewById(R.id.alg01).performClick();
        // Alg01 opens the general code-value list, while Alg08 is edited in place in the register.
        pick(open("auswahl_list_view"), R.id.list_view_auswahl, "Virose");
        closed("auswahl_list_view");
        type(allgemein, R.id.alg08, "teilweise offen");

        // a group's category
        select(GROUP_13);
        // For a group the same row opens the plain pick list of categories instead of the species
        // search.
        tab(0).findViewById(R.id.layout_baumart).performClick();
        pick(open("auswahl_list_view"), R.id.list_view_auswahl, "Baumbestand");
        closed("auswahl_list_view");

        select(TREE_1);
        // Checks the values while the activity still runs; the same checks after restart then
        // prove they were stored.
        assertAllgemein();
        // A direct database edit gives tree 6 a NULL height that only a restart will load.
        updateDatabase("UPDATE tbl_Baum SET Hoehe = NULL WHERE GUID_Baum = ?", TREE_6);
        main = restart(main);
        select(GROUP_13);
        assertEquals("Baumbestand", text(tab(0), R.id.art_b));
        select(TREE_6);
        // A NULL height must show as an empty text, not "null" or a leftover value; the check on
        // tree 1 right after shows the views are filled again.
        assertEquals("", text(tab(0), R.id.hoehe));
        select(TREE_1);
        assertAllgemein();
        // Height text must be 18 sp, in pixels 18 times scaledDensity; for example, a
        // scaledDensity of 2 gives 36.0, compared within 0.01.
        assertEquals(18 * main.getResources().getDisplayMetrics().scaledDensity, ((TextView) tab(0).findViewById(R.id.hoehe)).getTextSize(), 0.01);
    }

    @Test
    public void j11Symptome() throws Exception {
        main = startWithDemoData();
        // Stores a crown symptom straight into the table, outside the app's code list, to check
        // that the checklist still ticks it.
        updateDatabase("INSERT INTO tbl_Symptome_Krone (GUID_Baum, Symptom_Krone) VALUES (?, 'Rindenbrand')", TREE_1);
        select(TREE_1);
        View symptome = tab(1);
        symptome.findViewById(R.id.card_symptome_wurzel).performClick();
        View auswahl = open("symptome_check_list");
        tap(auswahl, "Wurzelanhebung");
        // Each tap is followed by idle(), so the symptom is ticked before its rating is chosen.
        tap(auswahl, "gering");
        auswahl.findViewById(R.id.button_speichern).performClick();
        closed("symptome_check_list");
        symptome.findViewById(R.id.card_symptome_krone).performClick();
        auswahl = open("symptome_check_list");
        assertTrue("a stored symptom outside the code table is ticked",
                ((CompoundButton) ((View) find(auswahl, "Rindenbrand").getParent()).findViewById(R.id.checkBox_symptome)).isChecked());
        tap(auswahl, "Totholz");
        tap(auswahl, "Astbruch");
        // "stark" is the crown rating and "gekappt" the crown form; assertSymptome expects both
        // next to the three crown symptoms.
        tap(auswahl, "stark");
        tap(auswahl, "gekappt");
        auswahl.findViewById(R.id.button_speichern).performClick();
        closed("symptome_check_list");

        select(GROUP_13);
        symptome = tab(1);
        // For a group the second tab is titled "Art/Symptome", since it also holds the species
        // rows.
        assertEquals("Art/Symptome", ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).getText().toString());
        symptome.findViewById(R.id.card_symptome_gruppe).performClick();
        auswahl = open("symptome_check_list");
        tap(auswahl, "Windwurf");
        tap(auswahl, "stark");
        auswahl.findViewById(R.id.button_speichern).performClick();
        closed("symptome_check_list");
        // species on the German list: add Winter-Linde (5), change only the count of Acer pseudoplatanus
        // to 6, delete Aesculus hippocastanum
        symptome.findViewById(R.id.button_add_art_symptome).performClick();
        View art = open("search_baumart_tag");
        art.findViewById(R.id.radio_art_d).performClick();
        // Picks Winter-Linde from the German list and sets its count to 5 before saving.
        pick(art, R.id.list_view_search, "Winter-Linde");
        ((NumberPicker) art.findViewById(R.id.numberpicker_anzahl)).setValue(5);
        art.findViewById(R.id.button_speichern).performClick();
        closed("search_baumart_tag");
        // Opening an existing row lets the count change without touching the species.
        tap(symptome.findViewById(R.id.layout_arten), "Acer pseudoplatanus");
        art = open("search_baumart_tag");
        ((NumberPicker) art.findViewById(R.id.numberpicker_anzahl)).setValue(6);
        art.findViewById(R.id.button_speichern).performClick();
        closed("search_baumart_tag");
        tap(symptome.findViewById(R.id.layout_arten), "Aesculus hippocastanum");
        // Deleting through the editor removes the species row; its count is then left out of the
        // group total.
        open("search_baumart_tag").findViewById(R.id.button_delete).performClick();
        closed("search_baumart_tag");

        select(TREE_1);
        // Stem values aren't edited in this test, so "Rindenschaden" is what the demo data holds.
        assertSymptome();
        main = restart(main);
        select(TREE_1);
        assertSymptome();
    }

    @Test
    public void j12Bewertung() throws Exception {
        main = startWithDemoData();
        select(TREE_1);
        View bewertung = tab(2);
        bewertung.findViewById(R.id.vitalitaet_layout).performClick();
        pick(open("auswahl_list_view"), R.id.list_view_auswahl, "Vitalitätsstufe 2");
        closed("auswahl_list_view");
        bewertung.findViewById(R.id.physiologie_layout).performClick();
        pick(open("auswahl_list_view"), R.id.list_view_auswahl, "Alterungsphase");
        closed("auswahl_list_view");
        bewertung.findViewById(R.id.se_layout).performClick();
        pick(open("auswahl_list_view"), R.id.list_view_auswahl, "normal");
        closed("auswahl_list_view");
        // The planting year is typed directly into the register field.
        type(bewertung, R.id.pflanzjahr, "1970");
        // Sonstiges: free text plus a description of the tree's stem symptom (Rindenschaden)
        bewertung.findViewById(R.id.sonstiges).performClick();
        View sonstiges = open("sonstiges_tag");
        type(sonstiges, R.id.sonstiges, "Stammfuß prüfen");
        // Ticks the stem symptom description; the add button then joins it to the free text, and
        // assertBewertung reads "Stammfuß prüfen, Rindenschaden frisch".
        tap(sonstiges, "Rindenschaden frisch");
        sonstiges.findViewById(R.id.btn_add_symptom_beschreibung).performClick();
        sonstiges.findViewById(R.id.button_speichern).performClick();
        closed("sonstiges_tag");
        // free fields: Bw01 and So01 are pick lists, Bw02 and So03 texts
        bewertung.findViewById(R.id.bw01_edittext).performClick();
        // Bw01 and So01 open pick lists, while Bw02 and So03 take typed text.
        pick(open("auswahl_list_view"), R.id.list_view_auswahl, "hoch");
        closed("auswahl_list_view");
        bewertung.findViewById(R.id.so01_edittext).performClick();
        pick(open("auswahl_list_view"), R.id.list_view_auswahl, "Friedhof");
        closed("auswahl_list_view");
        type(bewertung, R.id.bw02_edittext, "Alleebaum");
        type(bewertung, R.id.so03_edittext, "Pate: Grundschule");

        // Selecting another feature and coming back makes the register fill again from stored
        // data, not from the views as edited.
        select(GROUP_13);
        select(TREE_1);
        assertBewertung();
        main = restart(main);
        select(TREE_1);
        assertBewertung();
    }

    @Test
    public void j13Verkehrssicherheit() throws Exception {
        main = startWithDemoData();
        select(TREE_12);
        // Before any check, tree 12's smartbar is grey with the red check icon; after the check it
        // turns orange with the light-green icon.
        assertSmartbar(R.color.tree_grey, R.drawable.check_red_144);
        main.findViewById(R.id.button_check).performClick();
        recordCheck("Maßnahme erforderlich", "Krone einseitig, beobachten");
        assertSmartbar(R.color.orange, R.drawable.check_lightgreen_144);
        select(GROUP_13);
        select(TREE_12);
        assertKontrolle("Krone einseitig, beobachten");
        main = restart(main);
        select(TREE_12);
        assertKontrolle("Krone einseitig, beobachten");

        // A Kataster that requires the check comment: a change to a tree without a check holds the bar open
        updateDatabase("UPDATE control_Felder SET Required = 1 WHERE DBFeldname = ?", "Kontrolle_Kommentar");
        main = restart(main);
        select(TREE_6);
        tab(0).findViewById(R.id.layout_baumdaten).performClick();
        View werte = open("auswahl_baumdaten_view");
        ((NumberPicker) werte.findViewById(R.id.numberpicker_hoehe)).setValue(9);
        werte.findViewById(R.id.button_speichern).performClick();
        closed("auswahl_baumdaten_view");
        // Changing a tree that has no check now keeps the panel expanded.
        assertLocked();
        main.findViewById(R.id.button_check).performClick();
        recordCheck("verkehrssicher", "");
        // A check saved with an empty comment does not meet the requirement, so the bar stays
        // locked.
        assertLocked();
        // The check is opened again from the fourth tab's card, this time with a comment.
        tab(3).findViewById(R.id.card_kontrolle).performClick();
        recordCheck("verkehrssicher", "ohne Befund");
        main.findViewById(R.id.smartbarLayout).performClick();
        idle();
        // With the comment present, a tap on the smartbar collapses the panel.
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, ((SlidingUpPanelLayout) main.findViewById(R.id.sliding_layout)).getPanelState());
        assertSmartbar(R.color.colorPrimary, R.drawable.check_lightgreen_144);
    }

    /** A Kataster that requires the tree count: a group whose last species is deleted has none and holds the bar open. */
    @Test
    public void requiredTreeCountOfAGroupWithoutSpecies() throws Exception {
        main = startWithDemoData();
        // Makes the tree count a required field, so a group count of 0 keeps the panel open after
        // restart.
        updateDatabase("UPDATE control_Felder SET Required = 1 WHERE DBFeldname = ?", "Baum_Anzahl");
        main = restart(main);
        select(AREA);
        View symptome = tab(1);
        tap(symptome.findViewById(R.id.layout_arten), "Betula pendula");
        open("search_baumart_tag").findViewById(R.id.button_delete).performClick();
        closed("search_baumart_tag");
        // Deleting the only species leaves the count at "0", which fails the required check.
        assertEquals("0", text(symptome, R.id.baum_anzahl));
        assertLocked();
    }

    /** The bar stays open: a tap shows the message instead of closing it, and the next button is off. */
    private void assertLocked() {
        SlidingUpPanelLayout panel = main.findViewById(R.id.sliding_layout);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        // While locked, tapping the bar brings up the required-fields message instead of
        // collapsing the panel.
        main.findViewById(R.id.smartbarLayout).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sie haben noch nicht alle Pflichtfelder ausgefüllt.", shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        // The next-feature button is disabled too, so the locked feature can't be left that way.
        assertFalse(main.findViewById(R.id.button_next_feature).isEnabled());
    }

    /** A rating picked in the plain list (the routed bew_* branch of showCodeValues) lands on its own part. */
    @Test
    public void ratingFromTheListIsStoredForItsPart() throws Exception {
        main = startWithDemoData();
        select(TREE_1);
        View symptome = tab(1);
        // Calls the list for the crown rating directly with the value currently shown, skipping
        // the card click.
        main.showCodeValues(FieldNames.bew_krone, text(symptome, R.id.bewertung_krone));
        pick(open("auswahl_list_view"), R.id.list_view_auswahl, "stark");
        closed("auswahl_list_view");
        assertEquals("stark", text(symptome, R.id.bewertung_krone));
        // The stem rating keeps its demo value, so the pick was stored only on the crown.
        assertEquals("gering", text(symptome, R.id.bewertung_stamm));
        main = restart(main);
        select(TREE_1);
        assertEquals("stark", text(tab(1), R.id.bewertung_krone));
    }

    /** The check form: rating, comment, the next quarter as the next control, save. */
    private void recordCheck(String rating, String comment) {
        View kontrolle = open("kontrolle_verkehrssicherheit");
        tap(kontrolle, rating);
        type(kontrolle, R.id.kontrolle_kommentar, comment);
        NumberPicker next = kontrolle.findViewById(R.id.numberpicker_nkontrolle_text);
        // setValue on a NumberPicker does not fire its listener, so the registered listener is
        // called by hand with old value 0 and new value 1.
        next.setValue(1);
        shadowOf(next).getOnValueChangeListener().onValueChange(next, 0, 1);
        kontrolle.findViewById(R.id.button_speichern_verkehrssicher).performClick();
        closed("kontrolle_verkehrssicherheit");
    }

    private void assertSmartbar(int color, int checkIcon) {
        // The bar's background is read as a ColorDrawable and compared with the resolved color
        // resource.
        assertEquals(main.getColor(color), ((ColorDrawable) main.findViewById(R.id.smartbarLayout).getBackground()).getColor());
        // The check button's icon is identified by the drawable resource it was created from.
        assertEquals(checkIcon, shadowOf(main.findViewById(R.id.button_check).getBackground()).getCreatedFromResId());
    }

    private void assertKontrolle(String comment) {
        assertSmartbar(R.color.orange, R.drawable.check_lightgreen_144);
        View kontrolle = tab(3);
        assertEquals("Maßnahme erforderlich", text(kontrolle, R.id.verkehrssicherheit));
        assertEquals(comment, text(kontrolle, R.id.kommentar));
        // The expected next control is the quarter three months from today: for month index 10
        // (November), adding 3 gives index 1 of the next year, and 1 / 3 + 1 gives "Q1".
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 3);
        assertEquals(next.get(Calendar.YEAR) + " Q" + (next.get(Calendar.MONTH) / 3 + 1), text(kontrolle, R.id.n_kontrolle));
    }

    private void assertBewertung() {
        View bewertung = tab(2);
        assertEquals("Vitalitätsstufe 2", text(bewertung, R.id.vitalitaet));
        assertEquals("Alterungsphase", text(bewertung, R.id.physiologie));
        assertEquals("normal", text(bewertung, R.id.sicherheitserwartung));
        assertEquals("1970", text(bewertung, R.id.pflanzjahr));
        assertEquals("Stammfuß prüfen, Rindenschaden frisch", text(bewertung, R.id.sonstiges));
        assertEquals("hoch", text(bewertung, R.id.bw01_edittext));
        assertEquals("Alleebaum", text(bewertung, R.id.bw02_edittext));
        assertEquals("Friedhof", text(bewertung, R.id.so01_edittext));
        assertEquals("Pate: Grundschule", text(bewertung, R.id.so03_edittext));
    }

    private void assertSymptome() {
        View symptome = tab(1);
        assertEquals("Wurzelanhebung", text(symptome, R.id.symptome_wurzel));
        assertEquals("gering", text(symptome, R.id.bewertung_wurzel));
        assertEquals("Rindenschaden", text(symptome, R.id.symptome_stamm));
        // Crown symptoms are listed one per line, with the stored "Rindenbrand" after the two
        // ticked in the checklist.
        assertEquals("Totholz\nAstbruch\nRindenbrand", text(symptome, R.id.symptome_krone));
        assertEquals("stark", text(symptome, R.id.bewertung_krone));
        assertEquals("gekappt", text(symptome, R.id.kronenform));
        select(GROUP_13);
        symptome = tab(1);
        // "Totholz im Bestand" is from the demo data, and "Windwurf" was added in the group
        // checklist.
        assertEquals("Totholz im Bestand\nWindwurf", text(symptome, R.id.symptome_gruppe));
        assertEquals("stark", text(symptome, R.id.bewertung_gruppe));
        // The total is the sum of the species rows: Winter-Linde 5 plus Acer pseudoplatanus 6
        // gives 11, since Aesculus was deleted.
        assertEquals("11", text(symptome, R.id.baum_anzahl));
        // one row per species: name, count, share
        ViewGroup arten = symptome.findViewById(R.id.layout_arten);
        StringBuilder rows = new StringBuilder();
        // Each row's first child holds the Latin and German name and its second the count; they
        // are joined as "name count;" in row order.
        for (int i = 0; i < arten.getChildCount(); i++)
            rows.append(((TextView) ((ViewGroup) arten.getChildAt(i)).getChildAt(0)).getText()).append(' ')
                    .append(((TextView) ((ViewGroup) arten.getChildAt(i)).getChildAt(1)).getText()).append(';');
        assertEquals("Tilia cordata\nWinter-Linde 5;Acer pseudoplatanus\nBerg-Ahorn 6;", rows.toString());
    }

    private void assertAllgemein() {
        View allgemein = tab(0);
        // The smartbar shows the stored tree number and the Latin species name of the picked
        // German species.
        assertEquals("2", text(main.findViewById(R.id.smartbarLayout), R.id.name));
        assertEquals("Quercus robur", text(main.findViewById(R.id.smartbarLayout), R.id.baumart));
        assertEquals("2 - P-0101", text(allgemein, R.id.nummer));
        assertEquals("Stiel-Eiche", text(allgemein, R.id.art_d));
        assertEquals("21 m", text(allgemein, R.id.hoehe));
        assertEquals("11", text(allgemein, R.id.kronen_dm));
        assertEquals("52", text(allgemein, R.id.durchmesser));
        assertEquals("Virose", text(allgemein, R.id.alg01));
        assertEquals("teilweise offen", text(allgemein, R.id.alg08));
    }
}
