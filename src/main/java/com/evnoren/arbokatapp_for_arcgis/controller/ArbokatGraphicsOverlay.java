/*
 * Builds and maintains the graphics of a tree register on an ArcGIS MapView. The constructor reads
 * trees, areas and measures from LocalDBHandler into separate overlays: Einzelbaum points
 * (baeume), Baumgruppe polygons (flaechen), crown buffers (kronendms), measure triangles
 * (massnahmen) and a one-off cross (displayer). It also loads in-memory state from the database
 * (kvs_guids, massnahmen_guids, nKontrolleTexte, symbolDataItemMap and the sorted
 * baumIndexItemList), which the public add, update, cut and delete methods patch in step after
 * writing to the database. Colours come from the static SELECTED_FILTER, and checkSymbology and
 * colorGraphics() repaint symbols in place from that state. A point first lands in displayer
 * through showTappedLocation, and addDisplayedBaum, addMassnahme or create then take that graphic
 * over, while polygon drawing and vertex editing use overlay_points for markers and
 * overlay_polygon_edit for the working shape, driven by polygonBuilder.
 */
package com.evnoren.arbokatapp_for_arcgis.controller;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.esri.arcgisruntime.arcgisservices.LabelDefinition;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.ImmutablePart;
import com.esri.arcgisruntime.geometry.Part;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.PolygonBuilder;
import com.esri.arcgisruntime.geometry.PolylineBuilder;
import com.esri.arcgisruntime.geometry.Segment;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.IdentifyGraphicsOverlayResult;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;
import com.esri.arcgisruntime.symbology.Symbol;
import com.esri.arcgisruntime.util.ListenableList;
import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.activities.MainActivity;
import com.evnoren.arbokatapp_for_arcgis.listener.IdentifyGraphicsOverlayTouchListener;
import com.evnoren.arbokatapp_for_arcgis.model.Baum;
import com.evnoren.arbokatapp_for_arcgis.model.CProperties;
import com.evnoren.arbokatapp_for_arcgis.model.FieldNames;
import com.evnoren.arbokatapp_for_arcgis.model.Geometrie;
import com.evnoren.arbokatapp_for_arcgis.model.ServiceItems.KVSItem;
import com.evnoren.arbokatapp_for_arcgis.model.item.Art;
import com.evnoren.arbokatapp_for_arcgis.model.item.BaumIndexItem;
import com.evnoren.arbokatapp_for_arcgis.model.item.MassnahmenItem;
import com.evnoren.arbokatapp_for_arcgis.model.item.SymbolDataItem;
import com.evnoren.arbokatapp_for_arcgis.model.tables.CodeTables;
import com.evnoren.arbokatapp_for_arcgis.model.tables.ControlFelder;
import com.evnoren.arbokatapp_for_arcgis.model.tables.ControlKatastereinstellungen;
import com.evnoren.arbokatapp_for_arcgis.model.tables.TblGeometrien;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.EditOrDeleteGraphicFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

/**
 * Static fields are shared by all instances, so a second instance sees the filter and toggles set
 * through the first.
 */
public class ArbokatGraphicsOverlay {

    /**
     * Read by getFilterSymbolForSingleBaum, getFilterColorForSingleBaum and colorGraphics();
     * written by colorGraphics(filter). The constructor paints the initial graphics with whatever
     * value it holds at that moment.
     */
    public static CProperties.FILTER SELECTED_FILTER = CProperties.FILTER.NO_FILTER;
    /**
     * Set by showBaumnummerLabels; the labels themselves are switched through the overlays' label
     * settings, not through this flag.
     */
    public static boolean SHOWNUMMERN = false;
    /**
     * Gates addBuffer and generateKronenDms: while false no crown buffer is created or replaced,
     * and buffers already in kronendms stay there but hidden.
     */
    public static boolean SHOWKRONENDM = false;
    /**
     * Per tree GUID, a SymbolDataItem built from the next-control text, whether massnahmen_guids
     * contains the GUID and whether kvs_guids has it as a key. colorGraphics(),
     * getFilterColorForSingleBaum and getTreeStatistics fetch entries without a null check, so
     * each graphic in baeume and flaechen needs one; addGraphics, addDisplayedBaum, insertArea and
     * checkSymbology create them.
     */
    private final Map<String, SymbolDataItem> symbolDataItemMap;
    /**
     * Alpha out of 255 that getAlphaColor gives to polygon fills and crown buffers, so what lies
     * beneath an area stays visible through it.
     */
    private final int alpha = 75;
    /**
     * Points of category Einzelbaum; searched, selected and recoloured together with flaechen
     * through getGraphics.
     */
    private final GraphicsOverlay baeume;
    /**
     * Crown-diameter circles built by addBuffer, each tagged with its tree's GUID_Baum so it can
     * be found and replaced.
     */
    private final GraphicsOverlay kronendms;
    /**
     * Polygons of every category other than Einzelbaum, loaded from TblGeometrien vertex lists.
     */
    private final GraphicsOverlay flaechen;
    /**
     * Triangle markers of measures at z-index 20; a triangle is identified by its guid_baum
     * together with its aufnahme_datum in getMassnahmeFromMassnahmen.
     */
    private final GraphicsOverlay massnahmen;
    /**
     * Holds the cross from showTappedLocation; consumers read only get(0) and then clear it, and
     * clearSelection empties it too.
     */
    private final GraphicsOverlay displayer;
    /**
     * GUIDs of trees with at least one measure; drives the MASSNAHME filter and the measure flag
     * of SymbolDataItem.
     */
    private Set<String> massnahmen_guids;
    /**
     * KVS state per tree GUID: no key paints green, false grey and true redOrBlue under the KVS
     * filter. insertKontrolle removes the key or sets true, and newly added trees get false.
     */
    private Map<String, Boolean> kvs_guids;
    /**
     * Returned by getSelectedGraphic when nothing in baeume or flaechen is selected;
     * selectMassnahme points it at the measure's tree so the owner stays known while a measure is
     * selected.
     */
    private Graphic graphicBackground = null;
    /**
     * Triangle selected through selectMassnahme, or null; cleared by clearSelectionMassnahme.
     */
    private Graphic currentMassnahme;
    /**
     * Next-control text per GUID; an absent key reads as "" through getnKontrolleText and then
     * compares below any non-empty interval text.
     */
    private Map<String, String> nKontrolleTexte;
    // =============================ONLY-FOR-CREATING/EDITING==========================================================
    private Graphic temporaryGraphic = null;
    /**
     * One entry per tree or area with GUID, number and plakette, kept in BaumIndexItem's own
     * order. The binary searches below give valid answers only while that order holds, so
     * addGraphics sorts it at the end and updateBaumIndexItemList after every change.
     */
    private List<BaumIndexItem> baumIndexItemList;
    /**
     * Holds temporaryGraphic, the polygon shown while creating or editing.
     */
    private GraphicsOverlay overlay_polygon_edit;
    /**
     * Read by undo, which does nothing while this is false; create does not check it.
     */
    private boolean isCreating = false;
    /**
     * Set by showEditingPolygon and reset by stopEditMode.
     */
    private boolean isEditing = false;
    /**
     * Working polygon of create and edit mode; null outside them, so methods that read it must run
     * between the start call and stopCreatingMode or stopEditMode.
     */
    private PolygonBuilder polygonBuilder;
    /**
     * The flaechen graphic under edit; hidden while temporaryGraphic shows the working copy, and
     * given the new geometry on save.
     */
    private Graphic editingGraphic;

    /**
     * Marker under the finger during a drag, found by findMovingPoint; null between drags.
     */
    private Graphic currentMoving;
    /**
     * Marker released last; its symbol is reset when another is picked, and deleteCorner removes
     * the vertex at its position.
     */
    private Graphic oldMoving;

    /**
     * Needs LocalDBHandler ready, since the tree count, the trees, the measures and the three
     * lookup maps are all read here before the first draw.
     */
    public ArbokatGraphicsOverlay(MapView mapView_p) {
        symbolDataItemMap = new HashMap<>();

        // The selection colour applies to selected graphics across the whole map view.
        mapView_p.getSelectionProperties().setColor(Color.CYAN);

        //Render statically from 5000 trees on, dynamically otherwise
        if (LocalDBHandler.getInstance().queryBaeumeCount() >= 5000) {
            // STATIC rendering suits large graphic counts, DYNAMIC keeps graphics redrawn while
            // the map moves; the threshold switches all five data overlays together.
            this.baeume = new GraphicsOverlay(GraphicsOverlay.RenderingMode.STATIC);
            this.kronendms = new GraphicsOverlay(GraphicsOverlay.RenderingMode.STATIC);
            this.flaechen = new GraphicsOverlay(GraphicsOverlay.RenderingMode.STATIC);
            this.massnahmen = new GraphicsOverlay(GraphicsOverlay.RenderingMode.STATIC);
            this.displayer = new GraphicsOverlay(GraphicsOverlay.RenderingMode.STATIC);
        } else {
            this.baeume = new GraphicsOverlay(GraphicsOverlay.RenderingMode.DYNAMIC);
            this.kronendms = new GraphicsOverlay(GraphicsOverlay.RenderingMode.DYNAMIC);
            this.flaechen = new GraphicsOverlay(GraphicsOverlay.RenderingMode.DYNAMIC);
            this.massnahmen = new GraphicsOverlay(GraphicsOverlay.RenderingMode.DYNAMIC);
            this.displayer = new GraphicsOverlay(GraphicsOverlay.RenderingMode.DYNAMIC);
        }

        // Hide display above scale 5000
        this.kronendms.setMinScale(5000);

        // The order in the map view's overlay list is the drawing order, later ones on top: the
        // edit and marker overlays first, then polygons, crown buffers, points, measures and the
        // cross last.
        overlay_polygon_edit = new GraphicsOverlay();
        mapView_p.getGraphicsOverlays().add(overlay_polygon_edit);

        overlay_points = new GraphicsOverlay();
        mapView_p.getGraphicsOverlays().add(overlay_points);

        mapView_p.getGraphicsOverlays().add(flaechen);
        mapView_p.getGraphicsOverlays().add(kronendms);
        mapView_p.getGraphicsOverlays().add(baeume);
        mapView_p.getGraphicsOverlays().add(massnahmen);
        mapView_p.getGraphicsOverlays().add(displayer);
        // Times the whole load; TimeSetter.stop closes the bracket with its label.
        TimeSetter.start();
        // The three maps must be loaded before addGraphics, which reads them to pick each symbol
        // under SELECTED_FILTER and to fill symbolDataItemMap.
        kvs_guids = LocalDBHandler.getInstance().queryAllGuidsFromKVS();
        massnahmen_guids = LocalDBHandler.getInstance().queryAllGuidsFromMassnahmen();
        nKontrolleTexte = LocalDBHandler.getInstance().queryAllnKontrolleTexte();
        baeume.setVisible(false);
        flaechen.setVisible(false);
        massnahmen.setVisible(false);
        addGraphics(LocalDBHandler.getInstance().queryBaeume());
        addMassnahmen(LocalDBHandler.getInstance().queryMassnahmenXY());
        baeume.setVisible(true);
        flaechen.setVisible(true);
        massnahmen.setVisible(true);
        TimeSetter.stop("the layer creation");
    }

    /**
     * Extent of the X and Y values stored in tbl_Baum, padded by 100 map units on every side, in
     * Web Mercator. When all four queries return 0 the envelope stays an unpadded point at the
     * origin. Example: X from 1000 to 1500 and Y from 2000 to 2100 give 900 to 1600 by 1900 to
     * 2200.
     */
    public Envelope getBaeumeLayerExtent() {
        double xMax, xMin, yMax, yMin;

        xMax = LocalDBHandler.getInstance().queryDoubleFromDB("SELECT MAX(X) FROM tbl_Baum;");
        xMin = LocalDBHandler.getInstance().queryDoubleFromDB("SELECT MIN(X) FROM tbl_Baum;");
        yMax = LocalDBHandler.getInstance().queryDoubleFromDB("SELECT MAX(Y) FROM tbl_Baum;");
        yMin = LocalDBHandler.getInstance().queryDoubleFromDB("SELECT MIN(Y) FROM tbl_Baum;");

        if (!(xMax == 0 && xMin == 0 && yMax == 0 && yMin == 0)) {
            xMax += 100;
            xMin -= 100;

            yMax += 100;
            yMin -= 100;
        }
        return (new Envelope(xMin, yMin, xMax, yMax, SpatialReferences.getWebMercator()));
    }

    /**
     * New list with the points first and the polygons after; measures and crown buffers are left
     * out, and changing the list does not touch the overlays.
     */
    private List<Graphic> getGraphics() {
        List<Graphic> graphics = new ArrayList<>(baeume.getGraphics());
        graphics.addAll(flaechen.getGraphics());
        return graphics;
    }

    /**
     * Empties the five data overlays; the edit overlays, the lookup maps and baumIndexItemList
     * keep their contents.
     */
    public void clearGraphics() {
        baeume.getGraphics().clear();
        kronendms.getGraphics().clear();
        flaechen.getGraphics().clear();
        massnahmen.getGraphics().clear();
        displayer.getGraphics().clear();
    }

    /**
     * Builds a new symbol on each call: a 20-pixel circle with a white 2-pixel outline for
     * Einzelbaum, otherwise a solid fill at alpha 75 with the same outline. A fresh instance
     * matters because checkSymbology and colorGraphics() change a graphic's symbol colour in
     * place, and a shared symbol would recolour other graphics too. standard and light_green yield
     * the same colour; null comes back only when colors is null.
     */
    private Symbol getSymbol(Colors colors, CSelectedBaum.Category category) {
        if (category == CSelectedBaum.Category.Einzelbaum) {
            if (colors == Colors.standard) {
                SimpleMarkerSymbol markerSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, ResourceProvider.getColor(R.color.tree_light_green), 20);
                markerSymbol.setOutline(new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.WHITE, 2));
                return markerSymbol;
            } else if (colors == Colors.green) {
                SimpleMarkerSymbol markerSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, ResourceProvider.getColor(R.color.tree_green), 20);
                markerSymbol.setOutline(new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.WHITE, 2));
                return markerSymbol;
            } else if (colors == Colors.redOrBlue) {
                // redOrBlue reads the "red_green" preference on each call: true gives tree_blue,
                // otherwise tree_red, so a changed setting applies to symbols built afterwards.
                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(CContext.getContext());
                if (mPrefs.getBoolean("red_green", false)) {
                    SimpleMarkerSymbol markerSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, ResourceProvider.getColor(R.color.tree_blue), 20);
                    markerSymbol.setOutline(new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.WHITE, 2));
                    return markerSymbol;
                } else {
                    SimpleMarkerSymbol markerSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, ResourceProvider.getColor(R.color.tree_red), 20);
                    markerSymbol.setOutline(new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.WHITE, 2));
                    return markerSymbol;
                }
            } else if (colors == Colors.yellow) {
                SimpleMarkerSymbol markerSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, ResourceProvider.getColor(R.color.tree_yellow), 20);
                markerSymbol.setOutline(new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.WHITE, 2));
                return markerSymbol;
            } else if (colors == Colors.light_green) {
                SimpleMarkerSymbol markerSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, ResourceProvider.getColor(R.color.tree_light_green), 20);
                markerSymbol.setOutline(new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.WHITE, 2));
                return markerSymbol;
            } else if (colors == Colors.grey) {
                SimpleMarkerSymbol markerSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, ResourceProvider.getColor(R.color.tree_grey), 20);
                markerSymbol.setOutline(new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.WHITE, 2));
                return markerSymbol;
            }
        } else

        {
            if (colors == Colors.standard) {
                return new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, getAlphaColor(ResourceProvider.getColor(R.color.tree_light_green)), new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.WHITE, 2));
            } else if (colors == Colors.green) {
                return new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, getAlphaColor(ResourceProvider.getColor(R.color.tree_green)), new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.WHITE, 2));
            } else if (colors == Colors.redOrBlue) {
                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(CContext.getContext());
                if (mPrefs.getBoolean("red_green", false)) {
                    return new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, getAlphaColor(ResourceProvider.getColor(R.color.tree_blue)), new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.WHITE, 2));
                } else {
                    return new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, getAlphaColor(ResourceProvider.getColor(R.color.tree_red)), new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.WHITE, 2));
                }
            } else if (colors == Colors.yellow) {
                return new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, getAlphaColor(ResourceProvider.getColor(R.color.tree_yellow)), new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.WHITE, 2));
            } else if (colors == Colors.light_green) {
                return new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, getAlphaColor(ResourceProvider.getColor(R.color.tree_light_green)), new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.WHITE, 2));
            } else if (colors == Colors.grey) {
                return new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, getAlphaColor(ResourceProvider.getColor(R.color.tree_grey)), new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.WHITE, 2));
            }
        }
        return null;

    }

    /**
     * Same colour choice as getSymbol, as the plain resource colour without the alpha step; 0
     * comes back only when colors is null.
     */
    private int getColorForSymbol(Colors colors) {
        if (colors == Colors.standard) {
            return ResourceProvider.getColor(R.color.tree_light_green);
        } else if (colors == Colors.green) {
            return ResourceProvider.getColor(R.color.tree_green);
        } else if (colors == Colors.redOrBlue) {
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(CContext.getContext());
            if (mPrefs.getBoolean("red_green", false)) {
                return ResourceProvider.getColor(R.color.tree_blue);
            } else {
                return ResourceProvider.getColor(R.color.tree_red);
            }
        } else if (colors == Colors.yellow) {
            return ResourceProvider.getColor(R.color.tree_yellow);
        } else if (colors == Colors.light_green) {
            return ResourceProvider.getColor(R.color.tree_light_green);
        } else if (colors == Colors.grey) {
            return ResourceProvider.getColor(R.color.tree_grey);
        }

        return 0;
    }

    /**
     * Z-index from the symbol's colour, so within an overlay red or blue graphics draw above grey,
     * grey above yellow and yellow above light green. A match needs exact equality with the
     * resource colour, alpha included; a colour that matches none, tree_green among them, gives 4
     * for a marker and 1 for a fill. Example: a tree_yellow marker gets 8, a tree_red marker 11.
     */
    private int getZindexBySymbol(Symbol symbol) {
        // A symbol that is neither a marker nor a fill keeps these defaults and ends with 4.
        int color = ResourceProvider.getColor(R.color.tree_green);
        boolean isSingleTree = true;
        if (symbol instanceof SimpleMarkerSymbol) {
            color = ((SimpleMarkerSymbol) symbol).getColor();
            isSingleTree = true;
        } else if (symbol instanceof SimpleFillSymbol) {
            color = ((SimpleFillSymbol) symbol).getColor();
            isSingleTree = false;
        }

        if (color == ResourceProvider.getColor(R.color.tree_light_green)) {
            return isSingleTree ? 6 : 5;
        } else if (color == ResourceProvider.getColor(R.color.tree_yellow)) {
            return isSingleTree ? 8 : 7;
        } else if (color == ResourceProvider.getColor(R.color.tree_grey)) {
            return isSingleTree ? 10 : 9;
        } else if (color == ResourceProvider.getColor(R.color.tree_blue) || color == ResourceProvider.getColor(R.color.tree_red)) {
            return isSingleTree ? 11 : 12;
        } else
            return isSingleTree ? 4 : 1;
    }

    /**
     * Colour for a filter class, with alpha 75 applied to anything but Einzelbaum. colorGraphics()
     * applies getAlphaColor once more to polygons, which gives the same value since only the alpha
     * is replaced.
     */
    private int getColorForSymbolRedGreen(Colors colors, CSelectedBaum.Category category) {
        int color = getColorForSymbol(colors);
        return (category == CSelectedBaum.Category.Einzelbaum ? color : getAlphaColor(color));
    }

    /**
     * Replaces the alpha channel with 75 and keeps red, green and blue; example: argb(255, 10, 20,
     * 30) becomes argb(75, 10, 20, 30). Applying it twice changes nothing further.
     */
    private int getAlphaColor(int color) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Triangle of size 15 with a white outline; its colour comes from CUtil.getColorForValue for
     * the given dringlichkeit value against the full dringlichkeit code list.
     */
    private Symbol getMassnahmenSymbol(List<String> list, String value) {

        SimpleMarkerSymbol markerSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.TRIANGLE, CUtil.getColorForValue(FieldNames.dringlichkeit, list, value, false), 15);
        markerSymbol.setOutline(new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.WHITE, 2));
        return markerSymbol;

    }

    /**
     * Grey cross marking a location before it becomes a tree, a measure or the first polygon
     * vertex.
     */
    private Symbol getDisplayerSymbol() {
        SimpleMarkerSymbol markerSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CROSS, Color.GRAY, 20);
        markerSymbol.setOutline(new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.WHITE, 2));
        return markerSymbol;
    }


    /**
     * Linear scan, since the list is kept in BaumIndexItem's order rather than by GUID. Returns
     * the first matching index or -1; a null list or an entry with a null guid_baum raises a
     * NullPointerException that is logged and also yields -1.
     */
    public int searchBaumIndexByGUID_Baum(String guid) {
        try {
            for (int i = 0; i < baumIndexItemList.size(); i++) {
                if (baumIndexItemList.get(i).guid_baum.equals(guid)) {
                    return i;
                }
            }

        } catch (Exception e) {
            ExceptionController.logException(e);
        }
        return -1;
    }

    /**
     * Collections.binarySearch returns a negative insertion point for a missing key, folded here
     * into -1. The probe carries only the number, so the answer relies on the list being sorted by
     * the same order.
     */
    private int searchBaumIndexByBaum_Nr(long baum_nr) {
        int index_ = Collections.binarySearch(baumIndexItemList, new BaumIndexItem("", baum_nr, ""));

        if (index_ >= 0)
            return index_;
        else
            return -1;
    }


    /**
     * Binary search with a number-only probe; null when no entry matches.
     */
    public String getGUID_BaumByNummer(long nummer) {
        int index_ = Collections.binarySearch(baumIndexItemList, new BaumIndexItem("", nummer, ""));
        if (index_ >= 0)
            return baumIndexItemList.get(index_).guid_baum;
        else
            return null;
    }

    /**
     * The probe carries number -1 and only the plakette, so finding an entry depends on
     * BaumIndexItem's order comparing such a probe by plakette; null when nothing matches.
     */
    public String getGUID_BaumByPlakette(String plakette) {
        int index_ = Collections.binarySearch(baumIndexItemList, new BaumIndexItem("", -1L, plakette));
        return (index_ >= 0 ? baumIndexItemList.get(index_).guid_baum : null);
    }

    /**
     * First point or polygon whose guid_baum attribute text equals the argument, or null. Each
     * graphic needs that attribute, since toString on a missing one throws.
     */
    public Graphic getGraphicByGUID_Baum(String guid_baum_) {
        for (Graphic g : getGraphics()) {
            if (g.getAttributes().get(ResourceProvider.getString(R.string.guid_baum)).toString().equals(guid_baum_))
                return g;
        }
        return null;
    }

    /**
     * Rebuilds baumIndexItemList from scratch and adds one graphic per record, updating Progress
     * as it goes. An exception from any record is logged and stops the loop, leaving the graphics
     * added so far and an unsorted index list, because the sort is the last step inside the try.
     */
    private void addGraphics(List<Baum> resultFormDB) {
        try {
            Progress.setMax(resultFormDB.size());
            Progress.setProgress(0);

            int counter = 0;
            baumIndexItemList = new ArrayList<>();

            for (Baum baum : resultFormDB) {
                counter++;
                Progress.setProgress(counter);
                // getting point from cursor-coordinates
                Point point = CUtil.getPointFromCursor(baum.getX(), baum.getY());
                Map attributes = baum.getAttributes();
                // A record without Baum_Kategorie throws here; any value other than "Einzelbaum"
                // is loaded as a polygon.
                String kategorie = attributes.get("Baum_Kategorie").toString();
                String guid = CUtil.makeObjectToString(attributes.get("GUID_Baum"));
                if (kategorie.equals("Einzelbaum")) {
                    // Symbol chosen per tree from the maps loaded in the constructor; the z-index
                    // is then derived from that symbol's colour.
                    Graphic graphic = new Graphic(point, attributes, getFilterSymbol(attributes, SELECTED_FILTER, CSelectedBaum.Category.Einzelbaum));
                    graphic.setZIndex(getZindexBySymbol(graphic.getSymbol()));
                    baeume.getGraphics().add(graphic);
                    SymbolDataItem symbolItem = new SymbolDataItem(getnKontrolleText(guid),
                            massnahmen_guids.contains(guid), kvs_guids.containsKey(guid));
                    symbolDataItemMap.put(guid, symbolItem);
                    BaumIndexItem baumIndexItem = new BaumIndexItem(guid, CUtil.makeObjectToLong(attributes.get(ResourceProvider.getString(R.string.nummer))),
                            CUtil.makeObjectToString(attributes.get(ResourceProvider.getString(R.string.plakette))));
                    baumIndexItemList.add(baumIndexItem);
                } else {
                    // Vertex list stored for this GUID; insertArea and updateGeometryArea write it
                    // as a closed ring with the first vertex repeated at the end.
                    List<Geometrie> list = TblGeometrien.getInstance().getPunkte(guid);

                    PointCollection pointCollection = new PointCollection(SpatialReference.create(102100));
                    for (int k = 0; k < list.size(); k++) {
                        // The last stored vertex is skipped because it repeats the first. Example:
                        // a triangle saved as A, B, C, A is rebuilt from A, B, C.
                        if (k < list.size() - 1) {
                            Geometrie geometrie = list.get(k);
                            Point point_geo = new Point(geometrie.getX(), geometrie.getY());
                            pointCollection.add(point_geo);
                        }

                    }

                    final Polygon polygon = new Polygon(pointCollection, SpatialReferences.getWebMercator());
                    Graphic graphic = new Graphic(polygon, attributes, getFilterSymbol(attributes, SELECTED_FILTER, CSelectedBaum.Category.Baumgruppe));
                    graphic.setZIndex(getZindexBySymbol(graphic.getSymbol()));
                    flaechen.getGraphics().add(graphic);
                    SymbolDataItem symbolItem = new SymbolDataItem(getnKontrolleText(guid),
                            massnahmen_guids.contains(guid), kvs_guids.containsKey(guid));
                    symbolDataItemMap.put(guid, symbolItem);
                    BaumIndexItem baumIndexItem = new BaumIndexItem(guid, CUtil.makeObjectToLong(attributes.get(ResourceProvider.getString(R.string.nummer))),
                            CUtil.makeObjectToString(attributes.get(ResourceProvider.getString(R.string.plakette))));
                    baumIndexItemList.add(baumIndexItem);
                }
            }
            // Sorted once after the loop so the binary searches work from the start.
            Collections.sort(baumIndexItemList);
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    /**
     * Fetches the dringlichkeit code list once for all measures, then adds one triangle per item
     * at z-index 20, above the tree graphics' z range.
     */
    private void addMassnahmen(List<MassnahmenItem> itemsXY) {
        List<String> list = CodeTables.getInstance().getAllStringValues(FieldNames.dringlichkeit);
        for (MassnahmenItem item : itemsXY) {
            Point point = new Point(item.getX(), item.getY(), SpatialReferences.getWebMercator());
            Graphic graphic = new Graphic(point, getMassnahmenSymbol(list, item.getDringlichkeit()));
            graphic.setZIndex(20);
            Map<String, Object> map = item.getAttributesForGraphic();
            // The item's attribute map replaces whatever the graphic started with; later lookups
            // match on its guid_baum and aufnahme_datum entries.
            graphic.getAttributes().clear();
            graphic.getAttributes().putAll(map);
            massnahmen.getGraphics().add(graphic);
        }
    }

    /**
     * Adds a grey cross with the given attributes, or an empty map when null. Earlier crosses are
     * not removed here, and consumers use only the first one in displayer.
     */
    public void showTappedLocation(Point point, Map<String, Object> attributes_) {
        if (attributes_ == null)
            attributes_ = new HashMap<>();

        Graphic graphic = new Graphic(point, attributes_, getDisplayerSymbol());
        graphic.setZIndex(11);
        displayer.getGraphics().add(graphic);
    }

    /**
     * Turns the first cross in displayer into a new Einzelbaum: it gets a random UUID, then each
     * field is set through ControlFelder.getdefaultValue, passing the value the cross already
     * carried where it had one. The graphic then moves from displayer into baeume, is written to
     * the database as "new", selected, and registered in kvs_guids, symbolDataItemMap and the
     * index list. Nothing happens when displayer is empty.
     */
    public void addDisplayedBaum() {
        if (displayer.getGraphics().size() > 0) {

            Graphic graphic = displayer.getGraphics().get(0);
            // Fixed z-index 10; unlike loaded trees it is not derived from the symbol colour.
            graphic.setZIndex(10);
            Point p = (Point) graphic.getGeometry();


            String guid = UUID.randomUUID().toString();

            Map<String, Object> attributes = graphic.getAttributes();
            attributes.put("GUID_Baum", guid);
            attributes.put("GUID_Baum_Version", "null");
            attributes.put(ResourceProvider.getString(R.string.bearbeiter), CProperties.BEARBEITER);
            attributes.put(ResourceProvider.getString(R.string.zeitstempel), "");
            attributes.put(ResourceProvider.getString(R.string.baum_kategorie), CSelectedBaum.Category.Einzelbaum.toString());

            attributes.put(ResourceProvider.getString(R.string.nummer), ControlFelder.getInstance().getdefaultValue(FieldNames.nummer, attributes.containsKey(ResourceProvider.getString(R.string.nummer)) ? attributes.get(ResourceProvider.getString(R.string.nummer)) : null));
            // The size test counts every key so far. At most six are set above, so with an empty
            // attribute map from showTappedLocation the next-free search is skipped; only when the
            // cross carried enough keys of its own does the number become the next free one after
            // the current default.
            if (attributes.size() > 10 && ControlKatastereinstellungen.getInstance().showBaumnummer())
                attributes.put(ResourceProvider.getString(R.string.nummer), ControlFelder.getInstance().getdefaultValue(FieldNames.nummer, getNextFreeBaumNr(CUtil.makeObjectToLong(attributes.get(ResourceProvider.getString(R.string.nummer))))));
            attributes.put(ResourceProvider.getString(R.string.plakette), ControlFelder.getInstance().getdefaultValue(FieldNames.plakette, null));
            attributes.put(ResourceProvider.getString(R.string.art_botanisch), ControlFelder.getInstance().getdefaultValue(FieldNames.art_b, attributes.containsKey(ResourceProvider.getString(R.string.art_botanisch)) ? attributes.get(ResourceProvider.getString(R.string.art_botanisch)) : null));
            attributes.put(ResourceProvider.getString(R.string.art_deutsch), ControlFelder.getInstance().getdefaultValue(FieldNames.art_d, attributes.containsKey(ResourceProvider.getString(R.string.art_deutsch)) ? attributes.get(ResourceProvider.getString(R.string.art_deutsch)) : null));
            attributes.put(ResourceProvider.getString(R.string.jahr_pflanzung), ControlFelder.getInstance().getdefaultValue(FieldNames.jahr_pflanzung, attributes.containsKey(ResourceProvider.getString(R.string.jahr_pflanzung)) ? attributes.get(ResourceProvider.getString(R.string.jahr_pflanzung)) : null));
            attributes.put(ResourceProvider.getString(R.string.jahr_alter), ControlFelder.getInstance().getdefaultValue(null, attributes.containsKey(ResourceProvider.getString(R.string.jahr_alter)) ? attributes.get(ResourceProvider.getString(R.string.jahr_alter)) : null));
            attributes.put(ResourceProvider.getString(R.string.lebensalter), ControlFelder.getInstance().getdefaultValue(null, attributes.containsKey(ResourceProvider.getString(R.string.lebensalter)) ? attributes.get(ResourceProvider.getString(R.string.lebensalter)) : null));
            attributes.put(ResourceProvider.getString(R.string.hoehe), ControlFelder.getInstance().getdefaultValue(FieldNames.hoehe, attributes.containsKey(ResourceProvider.getString(R.string.hoehe)) ? attributes.get(ResourceProvider.getString(R.string.hoehe)) : null));

            // Diameter and girth are filled from each other: when only one has a value, CUtil
            // computes the other from it, which needs the value's text to parse as an int, or
            // Integer.parseInt throws out of this method. When neither has a value both are stored
            // as null.
            Object dbh_ = ControlFelder.getInstance().getdefaultValue(FieldNames.durchmesser, attributes.containsKey(ResourceProvider.getString(R.string.durchmesser)) ? attributes.get(ResourceProvider.getString(R.string.durchmesser)) : null);
            Object umfang_ = ControlFelder.getInstance().getdefaultValue(FieldNames.umfang, attributes.containsKey(ResourceProvider.getString(R.string.umfang)) ? attributes.get(ResourceProvider.getString(R.string.umfang)) : null);

            if (dbh_ == null && umfang_ == null) {
                attributes.put(ResourceProvider.getString(R.string.durchmesser), null);
                attributes.put(ResourceProvider.getString(R.string.umfang), null);
            } else {
                if (dbh_ == null) {
                    attributes.put(ResourceProvider.getString(R.string.durchmesser), CUtil.calculateDurchmesser(Integer.parseInt(umfang_.toString())));
                    attributes.put(ResourceProvider.getString(R.string.umfang), umfang_);
                } else if (umfang_ == null) {
                    attributes.put(ResourceProvider.getString(R.string.durchmesser), dbh_);
                    attributes.put(ResourceProvider.getString(R.string.umfang), CUtil.calculateUmfang(Integer.parseInt(dbh_.toString())));
                } else {
                    attributes.put(ResourceProvider.getString(R.string.durchmesser), dbh_);
                    attributes.put(ResourceProvider.getString(R.string.umfang), umfang_);
                }
            }


            attributes.put(ResourceProvider.getString(R.string.kronendurchmesser), ControlFelder.getInstance().getdefaultValue(FieldNames.kronen_dm, attributes.containsKey(ResourceProvider.getString(R.string.kronendurchmesser)) ? attributes.get(ResourceProvider.getString(R.string.kronendurchmesser)) : null));
            attributes.put(ResourceProvider.getString(R.string.kronenform), ControlFelder.getInstance().getdefaultValue(FieldNames.k_form, null));
            attributes.put(ResourceProvider.getString(R.string.vitalitaet), ControlFelder.getInstance().getdefaultValue(FieldNames.vitalitaet, null));
            attributes.put(ResourceProvider.getString(R.string.physiologie), ControlFelder.getInstance().getdefaultValue(FieldNames.physiologie, null));
            attributes.put(ResourceProvider.getString(R.string.sicherheitserwartung), ControlFelder.getInstance().getdefaultValue(FieldNames.sicherheitserwartung, null));
            attributes.put(ResourceProvider.getString(R.string.sonstiges), ControlFelder.getInstance().getdefaultValue(null, null));

            attributes.put(ResourceProvider.getString(R.string.bewertung_krone), ControlFelder.getInstance().getdefaultValue(FieldNames.bew_sympt, null));
            attributes.put(ResourceProvider.getString(R.string.bewertung_stamm), ControlFelder.getInstance().getdefaultValue(FieldNames.bew_sympt, null));
            attributes.put(ResourceProvider.getString(R.string.bewertung_wurzel), ControlFelder.getInstance().getdefaultValue(FieldNames.bew_sympt, null));

            attributes.put(ResourceProvider.getString(R.string.nkontrolle_datum), null);
            attributes.put(ResourceProvider.getString(R.string.nkontrolle_text), "");


            attributes.put(ResourceProvider.getString(R.string.alg01), ControlFelder.getInstance().getdefaultValue(FieldNames.alg01, attributes.containsKey(ResourceProvider.getString(R.string.alg01)) ? attributes.get(ResourceProvider.getString(R.string.alg01)) : null));
            attributes.put(ResourceProvider.getString(R.string.alg02), ControlFelder.getInstance().getdefaultValue(FieldNames.alg02, attributes.containsKey(ResourceProvider.getString(R.string.alg02)) ? attributes.get(ResourceProvider.getString(R.string.alg02)) : null));
            attributes.put(ResourceProvider.getString(R.string.alg03), ControlFelder.getInstance().getdefaultValue(FieldNames.alg03, attributes.containsKey(ResourceProvider.getString(R.string.alg03)) ? attributes.get(ResourceProvider.getString(R.string.alg03)) : null));
            attributes.put(ResourceProvider.getString(R.string.alg04), ControlFelder.getInstance().getdefaultValue(FieldNames.alg04, attributes.containsKey(ResourceProvider.getString(R.string.alg04)) ? attributes.get(ResourceProvider.getString(R.string.alg04)) : null));
            attributes.put(ResourceProvider.getString(R.string.alg05), ControlFelder.getInstance().getdefaultValue(FieldNames.alg05, attributes.containsKey(ResourceProvider.getString(R.string.alg05)) ? attributes.get(ResourceProvider.getString(R.string.alg05)) : null));
            attributes.put(ResourceProvider.getString(R.string.alg06), ControlFelder.getInstance().getdefaultValue(FieldNames.alg06, attributes.containsKey(ResourceProvider.getString(R.string.alg06)) ? attributes.get(ResourceProvider.getString(R.string.alg06)) : null));
            attributes.put(ResourceProvider.getString(R.string.alg07), ControlFelder.getInstance().getdefaultValue(FieldNames.alg07, attributes.containsKey(ResourceProvider.getString(R.string.alg07)) ? attributes.get(ResourceProvider.getString(R.string.alg07)) : null));
            attributes.put(ResourceProvider.getString(R.string.alg08), ControlFelder.getInstance().getdefaultValue(FieldNames.alg08, attributes.containsKey(ResourceProvider.getString(R.string.alg08)) ? attributes.get(ResourceProvider.getString(R.string.alg08)) : null));
            attributes.put(ResourceProvider.getString(R.string.alg09), ControlFelder.getInstance().getdefaultValue(FieldNames.alg09, attributes.containsKey(ResourceProvider.getString(R.string.alg09)) ? attributes.get(ResourceProvider.getString(R.string.alg09)) : null));

            attributes.put(ResourceProvider.getString(R.string.bw01), ControlFelder.getInstance().getdefaultValue(FieldNames.bw01, attributes.containsKey(ResourceProvider.getString(R.string.bw01)) ? attributes.get(ResourceProvider.getString(R.string.bw01)) : null));
            attributes.put(ResourceProvider.getString(R.string.bw02), ControlFelder.getInstance().getdefaultValue(FieldNames.bw02, attributes.containsKey(ResourceProvider.getString(R.string.bw02)) ? attributes.get(ResourceProvider.getString(R.string.bw02)) : null));

            attributes.put(ResourceProvider.getString(R.string.so01), ControlFelder.getInstance().getdefaultValue(FieldNames.so01, attributes.containsKey(ResourceProvider.getString(R.string.so01)) ? attributes.get(ResourceProvider.getString(R.string.so01)) : null));
            attributes.put(ResourceProvider.getString(R.string.so02), ControlFelder.getInstance().getdefaultValue(FieldNames.so02, attributes.containsKey(ResourceProvider.getString(R.string.so02)) ? attributes.get(ResourceProvider.getString(R.string.so02)) : null));
            attributes.put(ResourceProvider.getString(R.string.so03), ControlFelder.getInstance().getdefaultValue(FieldNames.so03, attributes.containsKey(ResourceProvider.getString(R.string.so03)) ? attributes.get(ResourceProvider.getString(R.string.so03)) : null));

            attributes.put(ResourceProvider.getString(R.string.area_gis), null);
            attributes.put(ResourceProvider.getString(R.string.area), null);
            attributes.put(ResourceProvider.getString(R.string.baum_anzahl), null);

            // The point's Web Mercator coordinates become the X and Y attributes.
            attributes.put("X", p.getX());
            attributes.put("Y", p.getY());

            // The symbol follows only the current filter, not per-tree state: NO_FILTER standard,
            // KONTROLLDATUM redOrBlue, KVS grey, MASSNAHME green.
            graphic.setSymbol(getFilterSymbolForSingleBaum(CSelectedBaum.Category.Einzelbaum));
            // displayer is cleared before the graphic is added to baeume, since an ArcGIS graphic
            // can be owned by one overlay at a time.
            displayer.getGraphics().clear();
            baeume.getGraphics().add(graphic);
            addBuffer(graphic, false);

            LocalDBHandler.getInstance().updateBaum(graphic, null, null, null, "new");
            selectGraphic(graphic);
            // false puts the new tree in the grey class of the KVS filter, matching the grey
            // symbol that filter gives it above; its SymbolDataItem carries an empty text, no
            // measure and a KVS entry.
            kvs_guids.put(guid, false);
            SymbolDataItem symbolDataItem = new SymbolDataItem("", false, true);
            symbolDataItemMap.put(guid, symbolDataItem);

            updateBaumIndexItemList(guid, false, CUtil.makeObjectToLong(attributes.get(ResourceProvider.getString(R.string.nummer))), CUtil.makeObjectToString(attributes.get(ResourceProvider.getString(R.string.plakette))));
        }
    }

    /**
     * Turns the first cross in displayer into a measure triangle for the selected tree: the item
     * gets the tree's GUID and the cross's coordinates, the graphic takes the item's attributes
     * and dringlichkeit symbol and moves into massnahmen, and the database, massnahmen_guids and
     * the tree's colour are updated. Needs a selected graphic or graphicBackground, since
     * getSelectedGraphic's result is dereferenced; nothing happens when displayer is empty.
     */
    public void addMassnahme(MassnahmenItem itemNew, MassnahmenItem itemOld) {
        if (displayer.getGraphics().size() > 0) {
            String guid_ = getSelectedGraphic().getAttributes().get(ResourceProvider.getString(R.string.guid_baum)).toString();
            itemNew.setGuid_baum(guid_);

            Graphic graphic = displayer.getGraphics().get(0);
            Point p = (Point) graphic.getGeometry();

            itemNew.setX(p.getX());
            itemNew.setY(p.getY());

            graphic.setZIndex(11);
            Map<String, Object> map = itemNew.getAttributesForGraphic();
            // The GUID is put into the attribute map explicitly, so lookups by guid_baum find this
            // triangle.
            map.put(ResourceProvider.getString(R.string.guid_baum), guid_);
            graphic.getAttributes().clear();
            graphic.getAttributes().putAll(map);
            graphic.setSymbol(getMassnahmenSymbol(CodeTables.getInstance().getAllStringValues(FieldNames.dringlichkeit), itemNew.getDringlichkeit()));
            displayer.getGraphics().clear();
            massnahmen.getGraphics().add(graphic);
            LocalDBHandler.getInstance().setMassnahme(itemNew, itemOld);
            massnahmen_guids.add(itemNew.getGuid_baum());
            // Re-reads the selection to repaint the owning tree now that massnahmen_guids contains
            // it.
            checkSymbology(getSelectedGraphic());
        }
    }

    public void removeDisplayedGraphic() {
        displayer.getGraphics().clear();
    }

    /**
     * For an Einzelbaum, removes the point and its crown buffer; for a polygon, removes every
     * triangle carrying its GUID and then the polygon. Ends by clearing the selection, which also
     * empties displayer.
     */
    private void removeGraphic(Graphic graphic) {
        if (isGraphicEinzelbaum(graphic.getAttributes())) {
            baeume.getGraphics().remove(graphic);
            Graphic kronengraphic = getKronenDMGraphicByGUID(graphic.getAttributes().get("GUID_Baum").toString());
            if (kronengraphic != null) {
                kronendms.getGraphics().remove(kronengraphic);
            }
        } else {
            List<Graphic> m_graphics = getMassnahmenByGuid(CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.guid_baum))));
            if (m_graphics.size() > 0) {
                for (Graphic m_graphic : m_graphics) {
                    massnahmen.getGraphics().remove(m_graphic);
                }
            }

            flaechen.getGraphics().remove(graphic);
        }
        clearSelection();
    }

    /**
     * Writes the edit, replaces the crown buffer (true drops the old one first), refreshes the
     * index entry and repaints. The graphic's attributes must already hold the new values.
     */
    public void updateBaum(Graphic graphic, List<String> listeSymptomegruppe, List<String> listeArten, List<String> listeSonstiges) {
        LocalDBHandler.getInstance().updateBaum(graphic, listeSymptomegruppe, listeArten, listeSonstiges, "edit");
        addBuffer(graphic, true);
        updateBaumIndexItemList(graphic.getAttributes().get(ResourceProvider.getString(R.string.guid_baum)).toString(),
                false, CUtil.makeObjectToLong(graphic.getAttributes().get(ResourceProvider.getString(R.string.nummer))),
                CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.plakette))));
        checkSymbology(graphic);
    }

    /**
     * Same sequence for a polygon, without the buffer step; the vertex list goes to the database
     * with the attributes.
     */
    public void updateArea(final Graphic graphic, final List<Geometrie> list, final List<String> listeSymptomegruppe, final List<Art> listeArten) {
        LocalDBHandler.getInstance().updateFlaeche(graphic, list, listeSymptomegruppe, listeArten, "edit");
        final String guid = graphic.getAttributes().get(ResourceProvider.getString(R.string.guid_baum)).toString();
        final Object nummer = graphic.getAttributes().get(ResourceProvider.getString(R.string.nummer));
        final String plakette = CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.plakette)));
        updateBaumIndexItemList(guid, false, CUtil.makeObjectToLong(nummer), plakette);
        checkSymbology(graphic);
    }

    /**
     * Saves the measure. When it has coordinates, its graphic is updated only if the old
     * coordinates still equal the graphic's stored X and Y. Otherwise the graphic is left as it
     * was. The graphic is found by the old recording date, since saving may give the new item
     * today's date.
     */
    public void updateMassnahme(MassnahmenItem itemNew, MassnahmenItem itemOld) {
        LocalDBHandler.getInstance().setMassnahme(itemNew, itemOld);
        massnahmen_guids.add(itemNew.getGuid_baum());

        if (itemNew.hasKoordinates()) {
            Graphic graphic = getMassnahmeFromMassnahmen(itemOld);
            if (graphic != null) {
                // The comparison is exact double equality against the graphic's stored X and Y
                // attributes.
                if (itemOld.getX() == CUtil.makeObjectToDouble(graphic.getAttributes().get("X")) && itemOld.getY() == CUtil.makeObjectToDouble(graphic.getAttributes().get("Y"))) {
                    graphic.getAttributes().clear();
                    graphic.getAttributes().putAll(itemNew.getAttributesForGraphic());
                    graphic.setSymbol(getMassnahmenSymbol(CodeTables.getInstance().getAllStringValues(FieldNames.dringlichkeit), itemNew.getDringlichkeit()));
                }
            }
        }
        // With no selection getSelectedGraphic returns null; checkSymbology catches the resulting
        // exception and prints it, so nothing is repainted.
        checkSymbology(getSelectedGraphic());
    }


    /**
     * Removes the triangle for this item when it has coordinates, and drops the tree from
     * massnahmen_guids when the selected tree's measure list holds exactly one entry at this
     * moment.
     */
    public void checkMassnahmeGraphic(MassnahmenItem item) {
        if (item.hasKoordinates()) {
            Graphic graphic = getMassnahmeFromMassnahmen(item);
            massnahmen.getGraphics().remove(graphic);
        }

        if (CSelectedBaum.getInstance().getListe_Massnahmen().size() == 1) {
            massnahmen_guids.remove(item.getGuid_baum());
        }
        checkSymbology(getSelectedGraphic());
    }

    /**
     * Stores a control; a rating equal to CodeTables' first KVS code removes the tree from
     * kvs_guids, so the KVS filter paints it green, while any other rating sets true and paints it
     * redOrBlue. The control's next-control text replaces the cached one before repainting.
     */
    public void insertKontrolle(String guid, KVSItem item) {
        LocalDBHandler.getInstance().insertKontrolle(guid, item);
        if (item.getKontrolle_Bewertung().equals(CodeTables.getInstance().getFirstKVS()))
            kvs_guids.remove(guid);
        else
            kvs_guids.put(guid, true);

        nKontrolleTexte.put(guid, item.getnKontrolle_Text());
        checkSymbology(getSelectedGraphic());
    }


    /**
     * The GUID, number and plakette are read from the graphic before removeGraphic takes it off
     * the map; the database call gets selectedGuid next to the graphic.
     */
    public void cutGraphic(Graphic graphic, String selectedGuid) {
        String guid = graphic.getAttributes().get("GUID_Baum").toString();
        LocalDBHandler.getInstance().cutTree(graphic, selectedGuid);
        symbolDataItemMap.remove(guid);
        nKontrolleTexte.remove(guid);
        updateBaumIndexItemList(guid, true,
                CUtil.makeObjectToLong(graphic.getAttributes().get(ResourceProvider.getString(R.string.nummer))),
                CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.plakette))));
        removeGraphic(graphic);
    }

    /**
     * Same teardown as cutGraphic but through deleteAddedBaum, with displayer emptied first.
     */
    public void deleteAddedGraphicInDB(Graphic graphic) {
        LocalDBHandler.getInstance().deleteAddedBaum(graphic);
        String guid = graphic.getAttributes().get("GUID_Baum").toString();
        symbolDataItemMap.remove(guid);
        nKontrolleTexte.remove(guid);
        displayer.getGraphics().clear();
        updateBaumIndexItemList(guid, true,
                CUtil.makeObjectToLong(graphic.getAttributes().get(ResourceProvider.getString(R.string.nummer))),
                CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.plakette))));
        removeGraphic(graphic);
    }

    /**
     * Saves the edited polygon: part 0 is written out as vertices, then area and centre are
     * recomputed and the database record updated. Further parts are not read.
     */
    private void updateGeometryArea(List<String> liste_Symptome_Gruppe, List<Art> liste_Arten) {
        Polygon polygon = (Polygon) editingGraphic.getGeometry();

        List<Geometrie> list = new ArrayList<>();

        ImmutablePart part = polygon.getParts().get(0);
        // Each segment contributes its start point, and the last one also its end point, so the
        // stored list is a closed ring with n + 1 rows. Example: a square has 4 segments and
        // yields rows 0 to 4, row 4 equal to row 0; addGraphics drops that last row again when
        // loading.
        for (int i = 0; i < part.size(); i++) {
            Segment segment = part.get(i);
            list.add(new Geometrie(i, segment.getStartPoint().getX(), segment.getStartPoint().getY()));
            if (i == part.size() - 1) {
                list.add(new Geometrie(i + 1, segment.getEndPoint().getX(), segment.getEndPoint().getY()));
            }

        }


        TblGeometrien.getInstance().addPunkte(CUtil.makeObjectToString(editingGraphic.getAttributes().get(ResourceProvider.getString(R.string.guid_baum))), list);

        // GeometryEngine.area works on planar Web Mercator coordinates, which stretch lengths by
        // 1/cos(latitude) and areas by its square, so dividing by the squared factor gives ground
        // area. Example: at 60° the factor is 2, and a planar area of 400 becomes 100. Math.abs
        // keeps the value non-negative.
        double area = Math.abs(GeometryEngine.area(polygon) / Math.pow(getWMScaleFactor(polygon.getExtent().getCenter()), 2));

        editingGraphic.getAttributes().put(ResourceProvider.getString(R.string.area_gis), CUtil.roundTwoDecimals(area));
        // X and Y hold the centre of the polygon's bounding box, not its centroid.
        editingGraphic.getAttributes().put("X", polygon.getExtent().getCenter().getX());
        editingGraphic.getAttributes().put("Y", polygon.getExtent().getCenter().getY());
        LocalDBHandler.getInstance().updateFlaeche(editingGraphic, list, liste_Symptome_Gruppe, liste_Arten, "edit");

        // Shown again because showEditingPolygon hid it during editing.
        editingGraphic.setVisible(true);
        selectGraphic(editingGraphic);
    }

    /**
     * Stores a newly drawn polygon as an area: its ring is listed as in updateGeometryArea,
     * attributes are built from defaults, and the graphic is added to flaechen, written as "new",
     * selected and registered in the lookup maps. Ends by clearing graphicBackground.
     */
    private void insertArea(Graphic graphic) {
        Polygon polygon = (Polygon) graphic.getGeometry();

        List<Geometrie> list = new ArrayList<>();

        ImmutablePart part = polygon.getParts().get(0);
        for (int i = 0; i < part.size(); i++) {
            Segment segment = part.get(i);
            list.add(new Geometrie(i, segment.getStartPoint().getX(), segment.getStartPoint().getY()));
            if (i == part.size() - 1) {
                list.add(new Geometrie(i + 1, segment.getEndPoint().getX(), segment.getEndPoint().getY()));
            }

        }

        String guid = UUID.randomUUID().toString();

        Map<String, Object> attributes = new HashMap<>();

        // With a selection, the new area starts from a copy of the selected graphic's attributes,
        // so values such as the planting year or the alg fields become inputs to getdefaultValue.
        // Without one, attributes is the graphic's own map and the puts below write straight into
        // it.
        if (getSelectedGraphic() != null)
            attributes.putAll(new HashMap<>(getSelectedGraphic().getAttributes()));
        else
            attributes = graphic.getAttributes();

        attributes.put("GUID_Baum", guid);
        attributes.put("GUID_Baum_Version", "null");
        attributes.put(ResourceProvider.getString(R.string.bearbeiter), CProperties.BEARBEITER);
        attributes.put(ResourceProvider.getString(R.string.zeitstempel), "");
        attributes.put(ResourceProvider.getString(R.string.baum_kategorie), CSelectedBaum.Category.Baumgruppe.toString());
        attributes.put(ResourceProvider.getString(R.string.nummer), ControlFelder.getInstance().getdefaultValue(FieldNames.nummer, attributes.containsKey(ResourceProvider.getString(R.string.nummer)) ? attributes.get(ResourceProvider.getString(R.string.nummer)) : null));
        // Same rule as in addDisplayedBaum: the next free number is used only when more than ten
        // keys are present and numbers are shown. A copied attribute map can pass the size test; a
        // fresh empty map reaches at most six keys here and does not.
        if (attributes.size() > 10 && ControlKatastereinstellungen.getInstance().showBaumnummer())
            attributes.put(ResourceProvider.getString(R.string.nummer), ControlFelder.getInstance().getdefaultValue(FieldNames.nummer, getNextFreeBaumNr(CUtil.makeObjectToLong(attributes.get(ResourceProvider.getString(R.string.nummer))))));
        attributes.put(ResourceProvider.getString(R.string.plakette), ControlFelder.getInstance().getdefaultValue(FieldNames.plakette, null));
        attributes.put(ResourceProvider.getString(R.string.art_botanisch), ControlFelder.getInstance().getdefaultValue(FieldNames.art_b, null));
        attributes.put(ResourceProvider.getString(R.string.art_deutsch), ControlFelder.getInstance().getdefaultValue(FieldNames.art_d, null));
        attributes.put(ResourceProvider.getString(R.string.jahr_pflanzung), ControlFelder.getInstance().getdefaultValue(FieldNames.jahr_pflanzung, attributes.containsKey(ResourceProvider.getString(R.string.jahr_pflanzung)) ? attributes.get(ResourceProvider.getString(R.string.jahr_pflanzung)) : null));
        attributes.put(ResourceProvider.getString(R.string.jahr_alter), ControlFelder.getInstance().getdefaultValue(null, attributes.containsKey(ResourceProvider.getString(R.string.jahr_alter)) ? attributes.get(ResourceProvider.getString(R.string.jahr_alter)) : null));
        attributes.put(ResourceProvider.getString(R.string.lebensalter), ControlFelder.getInstance().getdefaultValue(null, attributes.containsKey(ResourceProvider.getString(R.string.lebensalter)) ? attributes.get(ResourceProvider.getString(R.string.lebensalter)) : null));
        attributes.put(ResourceProvider.getString(R.string.alg01), ControlFelder.getInstance().getdefaultValue(FieldNames.alg01, attributes.containsKey(ResourceProvider.getString(R.string.alg01)) ? attributes.get(ResourceProvider.getString(R.string.alg01)) : null));
        attributes.put(ResourceProvider.getString(R.string.alg02), ControlFelder.getInstance().getdefaultValue(FieldNames.alg02, attributes.containsKey(ResourceProvider.getString(R.string.alg02)) ? attributes.get(ResourceProvider.getString(R.string.alg02)) : null));
        attributes.put(ResourceProvider.getString(R.string.alg03), ControlFelder.getInstance().getdefaultValue(FieldNames.alg03, attributes.containsKey(ResourceProvider.getString(R.string.alg03)) ? attributes.get(ResourceProvider.getString(R.string.alg03)) : null));
        attributes.put(ResourceProvider.getString(R.string.alg04), ControlFelder.getInstance().getdefaultValue(FieldNames.alg04, attributes.containsKey(ResourceProvider.getString(R.string.alg04)) ? attributes.get(ResourceProvider.getString(R.string.alg04)) : null));
        attributes.put(ResourceProvider.getString(R.string.alg05), ControlFelder.getInstance().getdefaultValue(FieldNames.alg05, attributes.containsKey(ResourceProvider.getString(R.string.alg05)) ? attributes.get(ResourceProvider.getString(R.string.alg05)) : null));
        attributes.put(ResourceProvider.getString(R.string.alg06), ControlFelder.getInstance().getdefaultValue(FieldNames.alg06, attributes.containsKey(ResourceProvider.getString(R.string.alg06)) ? attributes.get(ResourceProvider.getString(R.string.alg06)) : null));
        attributes.put(ResourceProvider.getString(R.string.alg07), ControlFelder.getInstance().getdefaultValue(FieldNames.alg07, attributes.containsKey(ResourceProvider.getString(R.string.alg07)) ? attributes.get(ResourceProvider.getString(R.string.alg07)) : null));
        attributes.put(ResourceProvider.getString(R.string.alg08), ControlFelder.getInstance().getdefaultValue(FieldNames.alg08, attributes.containsKey(ResourceProvider.getString(R.string.alg08)) ? attributes.get(ResourceProvider.getString(R.string.alg08)) : null));
        attributes.put(ResourceProvider.getString(R.string.alg09), ControlFelder.getInstance().getdefaultValue(FieldNames.alg09, attributes.containsKey(ResourceProvider.getString(R.string.alg09)) ? attributes.get(ResourceProvider.getString(R.string.alg09)) : null));
        attributes.put(ResourceProvider.getString(R.string.kronendurchmesser), ControlFelder.getInstance().getdefaultValue(FieldNames.kronen_dm, attributes.containsKey(ResourceProvider.getString(R.string.kronendurchmesser)) ? attributes.get(ResourceProvider.getString(R.string.kronendurchmesser)) : null));
        attributes.put(ResourceProvider.getString(R.string.kronenform), ControlFelder.getInstance().getdefaultValue(FieldNames.k_form, null));
        attributes.put(ResourceProvider.getString(R.string.vitalitaet), ControlFelder.getInstance().getdefaultValue(FieldNames.vitalitaet, null));
        attributes.put(ResourceProvider.getString(R.string.physiologie), ControlFelder.getInstance().getdefaultValue(FieldNames.physiologie, null));
        attributes.put(ResourceProvider.getString(R.string.sicherheitserwartung), ControlFelder.getInstance().getdefaultValue(FieldNames.sicherheitserwartung, null));
        attributes.put(ResourceProvider.getString(R.string.sonstiges), ControlFelder.getInstance().getdefaultValue(null, null));
        attributes.put(ResourceProvider.getString(R.string.bewertung_krone), ControlFelder.getInstance().getdefaultValue(FieldNames.bew_sympt, null));
        attributes.put(ResourceProvider.getString(R.string.bewertung_stamm), ControlFelder.getInstance().getdefaultValue(FieldNames.bew_sympt, null));
        attributes.put(ResourceProvider.getString(R.string.bewertung_wurzel), ControlFelder.getInstance().getdefaultValue(FieldNames.bew_sympt, null));
        attributes.put(ResourceProvider.getString(R.string.nkontrolle_datum), null);
        attributes.put(ResourceProvider.getString(R.string.nkontrolle_text), null);
        attributes.put(ResourceProvider.getString(R.string.alg01), ControlFelder.getInstance().getdefaultValue(FieldNames.alg01, attributes.containsKey(ResourceProvider.getString(R.string.alg01)) ? attributes.get(ResourceProvider.getString(R.string.alg01)) : null));
        attributes.put(ResourceProvider.getString(R.string.alg02), ControlFelder.getInstance().getdefaultValue(FieldNames.alg02, attributes.containsKey(ResourceProvider.getString(R.string.alg02)) ? attributes.get(ResourceProvider.getString(R.string.alg02)) : null));
        attributes.put(ResourceProvider.getString(R.string.alg03), ControlFelder.getInstance().getdefaultValue(FieldNames.alg03, attributes.containsKey(ResourceProvider.getString(R.string.alg03)) ? attributes.get(ResourceProvider.getString(R.string.alg03)) : null));
        attributes.put(ResourceProvider.getString(R.string.alg04), ControlFelder.getInstance().getdefaultValue(FieldNames.alg04, attributes.containsKey(ResourceProvider.getString(R.string.alg04)) ? attributes.get(ResourceProvider.getString(R.string.alg04)) : null));
        attributes.put(ResourceProvider.getString(R.string.alg05), ControlFelder.getInstance().getdefaultValue(FieldNames.alg05, attributes.containsKey(ResourceProvider.getString(R.string.alg05)) ? attributes.get(ResourceProvider.getString(R.string.alg05)) : null));
        attributes.put(ResourceProvider.getString(R.string.alg06), ControlFelder.getInstance().getdefaultValue(FieldNames.alg06, attributes.containsKey(ResourceProvider.getString(R.string.alg06)) ? attributes.get(ResourceProvider.getString(R.string.alg06)) : null));
        attributes.put(ResourceProvider.getString(R.string.alg07), ControlFelder.getInstance().getdefaultValue(FieldNames.alg07, attributes.containsKey(ResourceProvider.getString(R.string.alg07)) ? attributes.get(ResourceProvider.getString(R.string.alg07)) : null));
        attributes.put(ResourceProvider.getString(R.string.alg08), ControlFelder.getInstance().getdefaultValue(FieldNames.alg08, attributes.containsKey(ResourceProvider.getString(R.string.alg08)) ? attributes.get(ResourceProvider.getString(R.string.alg08)) : null));
        attributes.put(ResourceProvider.getString(R.string.alg09), ControlFelder.getInstance().getdefaultValue(FieldNames.alg09, attributes.containsKey(ResourceProvider.getString(R.string.alg09)) ? attributes.get(ResourceProvider.getString(R.string.alg09)) : null));

        attributes.put(ResourceProvider.getString(R.string.bw01), ControlFelder.getInstance().getdefaultValue(FieldNames.bw01, null));
        attributes.put(ResourceProvider.getString(R.string.bw02), ControlFelder.getInstance().getdefaultValue(FieldNames.bw02, null));

        attributes.put(ResourceProvider.getString(R.string.so01), ControlFelder.getInstance().getdefaultValue(FieldNames.so01, null));
        attributes.put(ResourceProvider.getString(R.string.so02), ControlFelder.getInstance().getdefaultValue(FieldNames.so02, null));
        attributes.put(ResourceProvider.getString(R.string.so03), ControlFelder.getInstance().getdefaultValue(FieldNames.so03, null));

        // Same area correction as updateGeometryArea but without Math.abs; area_gis keeps the full
        // value and area the value rounded to a whole number, e.g. 123.6 gives 124.
        double area = GeometryEngine.area(polygon) / Math.pow(getWMScaleFactor(polygon.getExtent().getCenter()), 2);

        attributes.put(ResourceProvider.getString(R.string.area_gis), area);
        attributes.put(ResourceProvider.getString(R.string.area), Math.round(area));
        attributes.put(ResourceProvider.getString(R.string.baum_anzahl), null);
        attributes.put("X", polygon.getExtent().getCenter().getX());
        attributes.put("Y", polygon.getExtent().getCenter().getY());

        graphic.getAttributes().putAll(attributes);
        TblGeometrien.getInstance().addPunkte(guid, list);

        // As in addDisplayedBaum, the colour follows the filter's default for new graphics; the
        // z-index then comes from that colour.
        graphic.setSymbol(getFilterSymbolForSingleBaum(CSelectedBaum.Category.Baumgruppe));
        graphic.setZIndex(getZindexBySymbol(graphic.getSymbol()));
        flaechen.getGraphics().add(graphic);
        LocalDBHandler.getInstance().updateFlaeche(graphic, list, null, null, "new");
        selectGraphic(graphic);
        kvs_guids.put(guid, false);
        SymbolDataItem symbolDataItem = new SymbolDataItem("", false, true);
        symbolDataItemMap.put(guid, symbolDataItem);
        updateBaumIndexItemList(guid, false, CUtil.makeObjectToLong(attributes.get(ResourceProvider.getString(R.string.nummer))), CUtil.makeObjectToString(attributes.get(ResourceProvider.getString(R.string.plakette))));
        // Cleared after selecting, so getSelectedGraphic has no fallback once the new area is
        // deselected.
        setGraphicBackground( null );
    }


    /**
     * Clears every selection, the cross and any selected measure first, then selects the graphic
     * in its own overlay; a graphic not found there leaves nothing selected. The overlay is picked
     * by the category attribute, so a graphic without it is searched in flaechen.
     */
    public void selectGraphic(Graphic graphic) {
        clearSelection();

        if (isGraphicEinzelbaum(graphic.getAttributes())) {

            int index = baeume.getGraphics().indexOf(graphic);
            if (index >= 0)
                baeume.getGraphics().get(index).setSelected(true);
        } else {
            int index = flaechen.getGraphics().indexOf(graphic);
            if (index >= 0)
                flaechen.getGraphics().get(index).setSelected(true);
        }
    }

    public void setGraphicBackground(Graphic graphic) {
        graphicBackground = graphic;
    }

    /**
     * Finds the triangle matching the given graphic's guid_baum and aufnahme_datum, selects it and
     * sets graphicBackground to the owning tree, so getSelectedGraphic returns that tree. Existing
     * selections are not cleared here, and when no triangle matches neither field changes.
     */
    public void selectMassnahme(Graphic g) {
        String guid = g.getAttributes().get(ResourceProvider.getString(R.string.guid_baum)).toString();
        currentMassnahme = getMassnahmeFromMassnahmen(new MassnahmenItem(g.getAttributes()));
        if (currentMassnahme != null) {
            currentMassnahme.setSelected(true);
            graphicBackground = getGraphicByGUID_Baum(guid);
        }
    }

    public Graphic getSelectedMassnahme() {
        return currentMassnahme;
    }

    /**
     * First triangle whose guid_baum and aufnahme_datum both equal the item's; two measures of one
     * tree with the same date resolve to the first.
     */
    private Graphic getMassnahmeFromMassnahmen(MassnahmenItem item) {
        for (Graphic graphic : massnahmen.getGraphics()) {
            if (graphic.getAttributes().containsKey(ResourceProvider.getString(R.string.guid_baum))) {
                if (graphic.getAttributes().get(ResourceProvider.getString(R.string.guid_baum)).toString().equals(item.getGuid_baum())) {
                    if (CUtil.makeObjectToString(graphic.getAttributes().get(ResourceProvider.getString(R.string.
                            aufnahme_datum))).equals(item.getAufnahme_datum()))
                        return graphic;
                }
            }
        }
        return null;
    }

    /**
     * Triangles carrying this GUID, in overlay order; empty when none.
     */
    private List<Graphic> getMassnahmenByGuid(String guid) {
        List<Graphic> list = new ArrayList<>();
        for (Graphic graphic : massnahmen.getGraphics()) {
            if (graphic.getAttributes().containsKey(ResourceProvider.getString(R.string.guid_baum))) {
                if (graphic.getAttributes().get(ResourceProvider.getString(R.string.guid_baum)).toString().equals(guid)) {
                    list.add(graphic);
                }
            }
        }
        return list;
    }


    /**
     * Clears point and polygon selections, removes the cross and deselects the measure; a caller
     * that still needs the cross must read it before calling this.
     */
    public void clearSelection() {
        if (baeume != null) {
            baeume.clearSelection();
        }

        if (flaechen != null) {
            flaechen.clearSelection();
        }

        removeDisplayedGraphic();

        clearSelectionMassnahme();
    }

    /**
     * graphicBackground is reset only when a measure was selected, so one set through
     * setGraphicBackground survives otherwise.
     */
    private void clearSelectionMassnahme() {
        if (currentMassnahme != null) {
            currentMassnahme.setSelected(false);
            currentMassnahme = null;
            graphicBackground = null;
        }
    }

    /**
     * Symbol for a newly created graphic under the current filter, without looking at any per-tree
     * state.
     */
    private Symbol getFilterSymbolForSingleBaum(CSelectedBaum.Category category) {
        switch (SELECTED_FILTER) {

            case NO_FILTER:
                return getSymbol(Colors.standard, category);

            case KONTROLLDATUM:
                return getSymbol(Colors.redOrBlue, category);

            case KVS:
                return getSymbol(Colors.grey, category);

            case MASSNAHME:
                return getSymbol(Colors.green, category);

            default:
                return getSymbol(Colors.standard, category);
        }
    }

    /**
     * Per-tree colour under the current filter, with alpha for polygons. KONTROLLDATUM resets the
     * time interval to now before comparing and needs a symbolDataItemMap entry for the GUID, KVS
     * has three classes from kvs_guids, and MASSNAHME depends on massnahmen_guids.
     */
    private int getFilterColorForSingleBaum(Map<String, Object> attributes, CSelectedBaum.Category category) {
        String guid = CUtil.makeObjectToString(attributes.get("GUID_Baum"));
        switch (SELECTED_FILTER) {

            case NO_FILTER:
                return getColorForSymbolRedGreen(Colors.standard, category);
            case KONTROLLDATUM:
                CArbokatCalcTimeInterval.getInstance().set(Calendar.getInstance().getTime());
                return getColorBynKontrolleText(symbolDataItemMap.get(guid).getnKontrolle_Text(), category);
            case KVS:
                if (kvs_guids.containsKey(guid)) {
                    if (!kvs_guids.get(guid))
                        return getColorForSymbolRedGreen(Colors.grey, category);
                    else
                        return getColorForSymbolRedGreen(Colors.redOrBlue, category);
                }
                else
                    return getColorForSymbolRedGreen(Colors.green, category);

            case MASSNAHME:
                return getColorForSymbolRedGreen((massnahmen_guids.contains(guid)) ? Colors.redOrBlue : Colors.green, category);

            default:
                return getColorForSymbolRedGreen(Colors.standard, category);
        }


    }

    /**
     * Same decisions as getFilterColorForSingleBaum, but returns a new symbol and reads the
     * next-control text from nKontrolleTexte instead of symbolDataItemMap; used during the initial
     * load.
     */
    private Symbol getFilterSymbol(Map<String, Object> attributes, final CProperties.FILTER filter, CSelectedBaum.Category category) {
        String guid = CUtil.makeObjectToString(attributes.get("GUID_Baum"));
        switch (filter) {

            case NO_FILTER:
                return getSymbol(Colors.standard, category);
            case KONTROLLDATUM:
                CArbokatCalcTimeInterval.getInstance().set(Calendar.getInstance().getTime());
                return getSymbolBynKontrolleText(getnKontrolleText(guid), category);
            case KVS:
                if (kvs_guids.containsKey(guid)) {
                    if (!kvs_guids.get(guid))
                        return getSymbol(Colors.grey, category);
                    else
                        return getSymbol(Colors.redOrBlue, category);
                }
                else
                    return getSymbol(Colors.green, category);

            case MASSNAHME:
                return (massnahmen_guids.contains(guid)) ? getSymbol(Colors.redOrBlue, category)
                        : getSymbol(Colors.green, category);

            default:
                return getSymbol(Colors.standard, category);
        }


    }

    /**
     * The static filter is set before the task starts, so the task sees the new value;
     * AsynTaskGraphicsRenderer gets true here and false in showKronenDM.
     */
    public void colorGraphics(CProperties.FILTER filter) {
        SELECTED_FILTER = filter;
        new AsynTaskGraphicsRenderer(this, true).execute(new Object[1]);
    }

    /**
     * The label definitions are created once, on the first enabling, with the field chosen at that
     * time; later calls only switch labelling on or off, so a later change of showBaumnummer keeps
     * the old field. A failure in fromJson is logged and leaves labelling as it was.
     */
    public void showBaumnummerLabels(final boolean checked) {
        try {
            SHOWNUMMERN = checked;

            if (checked) {
                if (baeume.getLabelDefinitions().size() == 0) {
                    // The field name must match the graphics' attribute key, since the Arcade
                    // expression reads $feature.Nummer or $feature.Plakette. Points are labelled
                    // above centre with overrun allowed and no deconfliction.
                    String field = ControlKatastereinstellungen.getInstance().showBaumnummer() ? "Nummer" : "Plakette";
                    // expression to label layer
                    String baumLabelExp = "{\"allowOverrun\": true,\"deconflictionStrategy\":\"none\",\"labelExpressionInfo\": {\"expression\": \"return $feature." +
                            field + ";\"},\"labelPlacement\": \"esriServerPointLabelPlacementAboveCenter\",\"minScale\": " + 5000.0 + ",\"maxScale\": 0" +
                            ",\"symbol\": {\"color\": [0,0,0,255],\"font\": {\"size\": 10},\"backgroundColor\": [255,255,255,100],\"rightToLeft\": false,\"angle\": 0,\"xoffset\": 0,\"yoffset\": 0,\"type\": \"esriTS\"}}";
                    // Polygons get horizontal placement; minScale 5000 shows both label sets only
                    // at 1:5000 and closer, the same limit as the crown buffers.
                    String flachenLabelExp = "{\"labelExpressionInfo\": {\"expression\": \"return $feature." +
                            field + ";\"},\"labelPlacement\": \"esriServerPolygonPlacementAlwaysHorizontal\",\"minScale\": " + 5000.0 + ",\"maxScale\": 0" +
                            ",\"symbol\": {\"color\": [0,0,0,255],\"font\": {\"size\": 10},\"backgroundColor\": [255,255,255,100],\"rightToLeft\": false,\"angle\": 0,\"xoffset\": 0,\"yoffset\": 0,\"type\": \"esriTS\"}}";


                    LabelDefinition baumLabelDefinition = LabelDefinition.fromJson(baumLabelExp);

                    LabelDefinition flachenLabelDefinition = LabelDefinition.fromJson(flachenLabelExp);

                    baeume.getLabelDefinitions().add(baumLabelDefinition);
                    flaechen.getLabelDefinitions().add(flachenLabelDefinition);
                }

                baeume.setLabelsEnabled(true);
                flaechen.setLabelsEnabled(true);
            } else {
                baeume.setLabelsEnabled(false);
                flaechen.setLabelsEnabled(false);
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    /**
     * Sets the static flag, then starts the renderer task with false.
     */
    public void showKronenDM(boolean checked) {
        SHOWKRONENDM = checked;
        new AsynTaskGraphicsRenderer(this, false).execute(new Object[1]);
    }

    /**
     * Colour class from String.compareTo against the interval text, which the caller must set for
     * the current date just before: equal gives yellow, less gives redOrBlue, greater gives
     * light_green when the text equals the next interval's text and green otherwise. A null or
     * empty text compares below any non-empty interval text and ends up redOrBlue. setNext moves
     * the shared interval object, so callers call set again before the next tree.
     */
    private Symbol getSymbolBynKontrolleText(String nKontrolle_text, CSelectedBaum.Category category) {
        nKontrolle_text = nKontrolle_text == null ? "" : nKontrolle_text;
        int compare = nKontrolle_text.compareTo(CArbokatCalcTimeInterval.getInstance().getKontrollIntervallText());

        CArbokatCalcTimeInterval.getInstance().setNext(Calendar.getInstance().getTime());
        int compareNext = nKontrolle_text.compareTo(CArbokatCalcTimeInterval.getInstance().getKontrollIntervallText());

        if (compare == 0)
            return getSymbol(Colors.yellow, category);
        else if (compare > 0) {
            if (compareNext == 0)
                return getSymbol(Colors.light_green, category);
            else
                return getSymbol(Colors.green, category);
        } else
            return getSymbol(Colors.redOrBlue, category);
    }

    /**
     * Same classification as getSymbolBynKontrolleText, returned as a colour with alpha for
     * polygons.
     */
    private int getColorBynKontrolleText(String nKontrolle_text, CSelectedBaum.Category category) {
        nKontrolle_text = nKontrolle_text == null ? "" : nKontrolle_text;
        int compare = nKontrolle_text.compareTo(CArbokatCalcTimeInterval.getInstance().getKontrollIntervallText());
        CArbokatCalcTimeInterval.getInstance().setNext(Calendar.getInstance().getTime());
        int compareNext = nKontrolle_text.compareTo(CArbokatCalcTimeInterval.getInstance().getKontrollIntervallText());
        int color;
        if (compare == 0) {
            color = getColorForSymbol(Colors.yellow);
        } else if (compare > 0) {
            if (compareNext == 0) {
                color = getColorForSymbol(Colors.light_green);
            } else {
                color = getColorForSymbol(Colors.green);
            }
        } else {
            color = getColorForSymbol(Colors.redOrBlue);
        }
        return (category == CSelectedBaum.Category.Einzelbaum) ? color : getAlphaColor(color);
    }

    /**
     * Counts points and polygons whose next-control text compares equal to or below the current
     * interval text, the ones getColorBynKontrolleText paints yellow or redOrBlue; missing texts
     * count. set is called inside the loop because setNext moves the interval at the end of each
     * pass.
     */
    private int getCountControlsBynKontrolleLabel() {
        int counter = 0;
        for (Graphic graphic : getGraphics()) {
            int compare;
            String guid = graphic.getAttributes().get(ResourceProvider.getString(R.string.guid_baum)).toString();
            CArbokatCalcTimeInterval.getInstance().set(Calendar.getInstance().getTime());
            String nKontrolle_text = nKontrolleTexte.get(guid);
            nKontrolle_text = nKontrolle_text == null ? "" : nKontrolle_text;
            compare = nKontrolle_text.compareTo(CArbokatCalcTimeInterval.getInstance().getKontrollIntervallText());
            CArbokatCalcTimeInterval.getInstance().setNext(Calendar.getInstance().getTime());
            if (compare == 0 || compare < 0) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Rebuilds the tree's SymbolDataItem from the three maps, then recolours its existing symbol
     * in place and recomputes the z-index. A point must carry a SimpleMarkerSymbol and a polygon a
     * SimpleFillSymbol; any exception, including one from a null graphic, is printed and ignored.
     */
    private void checkSymbology(Graphic graphic) {
        try {
            String guid = CUtil.makeObjectToString(graphic.getAttributes().get("GUID_Baum"));
            SymbolDataItem symbolItem = new SymbolDataItem(getnKontrolleText(guid),
                    massnahmen_guids.contains(guid), kvs_guids.containsKey(guid));
            symbolDataItemMap.put(guid, symbolItem);

            if (isGraphicEinzelbaum(graphic.getAttributes())) {
                SimpleMarkerSymbol symbol = (SimpleMarkerSymbol) graphic.getSymbol();
                symbol.setColor(getFilterColorForSingleBaum(graphic.getAttributes(), CSelectedBaum.Category.Einzelbaum));
            } else {
                SimpleFillSymbol symbol = (SimpleFillSymbol) graphic.getSymbol();
                symbol.setColor(getFilterColorForSingleBaum(graphic.getAttributes(), CSelectedBaum.Category.Baumgruppe));
            }
            graphic.setZIndex(getZindexBySymbol(graphic.getSymbol()));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the live list; a caller that changes it must keep it sorted for the binary searches.
     */
    public List<BaumIndexItem> getBaumIndexItemList() {
        return baumIndexItemList;
    }

    /**
     * Removal and lookup go through BaumIndexItem.equals; a found entry gets only its baum_nr
     * replaced, otherwise a new entry is added. The list is re-sorted after each call so binary
     * searches stay valid; errors are logged.
     */
    private void updateBaumIndexItemList(String guid, boolean remove, long nummer_, String plakette_) {
        try {
            if (remove) {
                baumIndexItemList.remove(new BaumIndexItem(guid, nummer_, plakette_));
            } else {
                int index = baumIndexItemList.indexOf(new BaumIndexItem(guid, nummer_, plakette_));
                if (index >= 0) {
                    baumIndexItemList.get(index).baum_nr = nummer_;
                } else {
                    baumIndexItemList.add(new BaumIndexItem(guid, nummer_, plakette_));
                }
            }
            Collections.sort(baumIndexItemList);
        } catch (Exception e) {
            ExceptionController.logException(e);
        }

    }

    /**
     * Points are listed before polygons, so with both selected the point wins; graphicBackground,
     * possibly null, is the fallback when nothing is selected.
     */
    public Graphic getSelectedGraphic() {
        List<Graphic> graphics = new ArrayList<>(baeume.getSelectedGraphics());
        graphics.addAll(flaechen.getSelectedGraphics());
        if(graphics.size() > 0)
            return graphics.get(0);
        else
            return graphicBackground;
    }

    /**
     * Needs getSelectedGraphic to return non-null.
     */
    public boolean isSelectedGraphicEinzelbaum() {
        return isGraphicEinzelbaum(getSelectedGraphic().getAttributes());
    }

    /**
     * Empty string for trees without a stored text.
     */
    private String getnKontrolleText(String guid) {
        if (nKontrolleTexte.containsKey(guid))
            return nKontrolleTexte.get(guid);
        else
            return "";
    }

    /**
     * Linear search over crown buffers by their GUID_Baum attribute; null when none matches.
     */
    private Graphic getKronenDMGraphicByGUID(String guid) {
        if (kronendms.getGraphics().size() > 0)
            for (Graphic kronendm : kronendms.getGraphics())
                if (kronendm.getAttributes().get("GUID_Baum").toString().equals(guid))
                    return kronendm;

        return null;
    }

    /**
     * Repaints points and polygons in place under SELECTED_FILTER and recomputes each z-index;
     * baeume is hidden during the loop, flaechen is not. Each graphic needs Baum_Kategorie and,
     * for KONTROLLDATUM and MASSNAHME, a symbolDataItemMap entry.
     */
    void colorGraphics() {
        TimeSetter.start();
        baeume.setVisible(false);
        for (Graphic graphic : getGraphics()) {
            String guid = graphic.getAttributes().get(ResourceProvider.getString(R.string.guid_baum)).toString();
            CSelectedBaum.Category category = CSelectedBaum.getInstance().getCategory(graphic.getAttributes().get("Baum_Kategorie").toString());
            if (SELECTED_FILTER == CProperties.FILTER.NO_FILTER) {
                int color = ResourceProvider.getColor(R.color.tree_light_green);
                if (category == CSelectedBaum.Category.Einzelbaum)
                    ((SimpleMarkerSymbol) graphic.getSymbol()).setColor(color);
                else
                    ((SimpleFillSymbol) graphic.getSymbol()).setColor(getAlphaColor(color));

            } else if (SELECTED_FILTER == CProperties.FILTER.KONTROLLDATUM) {
                // Reset per graphic because getColorBynKontrolleText calls setNext.
                CArbokatCalcTimeInterval.getInstance().set(Calendar.getInstance().getTime());

                // getColorBynKontrolleText already applies alpha for polygons; the extra
                // getAlphaColor below leaves it unchanged.
                int color = getColorBynKontrolleText(symbolDataItemMap.get(guid).getnKontrolle_Text(), category);

                if (category == CSelectedBaum.Category.Einzelbaum)
                    ((SimpleMarkerSymbol) graphic.getSymbol()).setColor(color);
                else
                    ((SimpleFillSymbol) graphic.getSymbol()).setColor(getAlphaColor(color));

            } else if (SELECTED_FILTER == CProperties.FILTER.KVS) {
                int color;
                if (kvs_guids.containsKey(guid)) {
                    if (!kvs_guids.get(guid))
                        color = getColorForSymbolRedGreen(Colors.grey, category);

                    else
                        color = getColorForSymbolRedGreen(Colors.redOrBlue, category);

                } else
                    color = getColorForSymbolRedGreen(Colors.green, category);
                if (category == CSelectedBaum.Category.Einzelbaum)
                    ((SimpleMarkerSymbol) graphic.getSymbol()).setColor(color);
                else
                    ((SimpleFillSymbol) graphic.getSymbol()).setColor(getAlphaColor(color));

            } else if (SELECTED_FILTER == CProperties.FILTER.MASSNAHME) {
                // Reads the measure flag from symbolDataItemMap, which checkSymbology refreshes,
                // rather than massnahmen_guids directly.
                int color = getColorForSymbolRedGreen((!symbolDataItemMap.get(guid).hasMassnahme()) ? Colors.green : Colors.redOrBlue, category);

                if (category == CSelectedBaum.Category.Einzelbaum)
                    ((SimpleMarkerSymbol) graphic.getSymbol()).setColor(color);
                else
                    ((SimpleFillSymbol) graphic.getSymbol()).setColor(getAlphaColor(color));

            }
            graphic.setZIndex(getZindexBySymbol(graphic.getSymbol()));
        }
        baeume.setVisible(true);
        TimeSetter.stop("filter");
    }

    /**
     * While crowns are shown, rebuilds the buffer of each point with the overlay hidden during the
     * rebuild; with the flag off the buffers are kept and only hidden.
     */
    void generateKronenDms() {
        if (SHOWKRONENDM) {

            kronendms.setVisible(false);
            kronendms.getGraphics().clear();
            for (Graphic graphic : baeume.getGraphics())
                addBuffer(graphic, false);
        }
        kronendms.setVisible(SHOWKRONENDM);
    }

    /**
     * Crown circle: half the Kronendurchmesser attribute, scaled into Web Mercator units by the
     * latitude factor and buffered around the point. Example: 10 at 60° latitude gives r = 5 × 2 =
     * 10 map units. With remove true the old buffer for the GUID is deleted even when the new
     * diameter is 0 or less, so clearing the diameter removes the circle. Nothing happens while
     * crowns are hidden, and the geometry must be a Point.
     */
    private void addBuffer(Graphic graphic, boolean remove) {
        if (SHOWKRONENDM) {
            String guid = graphic.getAttributes().get("GUID_Baum").toString();
            Graphic graphic_kronendm = null;
            double kronen_dm = CUtil.makeObjectToDouble(graphic.getAttributes().get("Kronendurchmesser"));
            if (kronen_dm > 0) {
                double scalfactor = getWMScaleFactor((Point) graphic.getGeometry());
                double r = kronen_dm / 2;
                r = r * scalfactor;

                Polygon bufferPolygon = GeometryEngine.buffer(graphic.getGeometry(), r);
                SimpleFillSymbol fillSymbol = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, getAlphaColor(ResourceProvider.getColor(R.color.tree_green)), new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ResourceProvider.getColor(R.color.tree_green), 2.0f));
                graphic_kronendm = new Graphic(bufferPolygon, fillSymbol);
                graphic_kronendm.setZIndex(3);
            }

            if (remove) {
                Graphic kronentodelete = getKronenDMGraphicByGUID(guid);
                if (kronentodelete != null)
                    kronendms.getGraphics().remove(kronentodelete);
            }

            if (graphic_kronendm != null) {
                // getKronenDMGraphicByGUID matches on this GUID attribute.
                graphic_kronendm.getAttributes().put("GUID_Baum", guid);
                kronendms.getGraphics().add(graphic_kronendm);
            }
        }

    }

    /**
     * Projects the point to WGS84 and returns 1/cos(latitude), the Web Mercator scale at that
     * latitude. Example: 0° gives 1, 60° gives 2, and the value grows without limit toward the
     * poles. The input coordinates are taken as Web Mercator whatever the point's own reference.
     */
    private double getWMScaleFactor(Point centerPoint) {
        Point point = new Point(centerPoint.getX(), centerPoint.getY(), SpatialReferences.getWebMercator());
        Point p = (Point) GeometryEngine.project(point, SpatialReferences.getWgs84());

        return (1 / Math.cos(p.getY() / 180 * Math.PI));
    }

    /**
     * Seven counts over points and polygons: [0] total graphics, [1] Einzelbaum points, [2]
     * polygons, [3] sum of baum_anzahl over polygons only, [4] the next-control count, [5] trees
     * with the measure flag, [6] the absolute difference between the total and the trees whose
     * SymbolDataItem reports isVerkehrssicher. Each graphic needs a symbolDataItemMap entry.
     */
    public int[] getTreeStatistics() {
        int[] treestatistics = new int[7];
        int count_einzelbaeume, count_baumgruppen, count_anzahl, count_kontrolle, count_massnahmen, count_verkehrssicher;

        List<Graphic> graphics = getGraphics();

        treestatistics[0] = graphics.size();

        count_kontrolle = getCountControlsBynKontrolleLabel();

        count_einzelbaeume = count_baumgruppen = count_anzahl = count_massnahmen = count_verkehrssicher = 0;

        for (Graphic graphic : graphics) {
            String guid = graphic.getAttributes().get(ResourceProvider.getString(R.string.guid_baum)).toString();

            if (symbolDataItemMap.get(guid).isVerkehrssicher())
                count_verkehrssicher++;

            if (symbolDataItemMap.get(guid).hasMassnahme())
                count_massnahmen++;

            if (isGraphicEinzelbaum(graphic.getAttributes()))
                count_einzelbaeume++;
            else {
                count_baumgruppen++;
                count_anzahl += CUtil.getIntFromAttribute(graphic.getAttributes().get(ResourceProvider.getString(R.string.baum_anzahl)));
            }
        }

        treestatistics[1] = count_einzelbaeume;
        treestatistics[2] = count_baumgruppen;
        treestatistics[3] = count_anzahl;
        treestatistics[4] = count_kontrolle;
        treestatistics[5] = count_massnahmen;
        treestatistics[6] = Math.abs(treestatistics[0] - count_verkehrssicher);

        return treestatistics;
    }

    /**
     * Next unused number above number, scanning upward with one binary search per candidate up to
     * one past the last list entry's number. Example: numbers 1, 2, 3, 5 with number 1 give 4, and
     * number 5 gives 6. With number -1 and 0 unused the result is null. An empty list makes get(0)
     * throw, which is logged, and number + 1 is returned.
     */
    private Long getNextFreeBaumNr(long number) {
        long nummer = number + 1;
        try {
            int currentIndexLast = baumIndexItemList.size() > 0 ? baumIndexItemList.size() - 1 : baumIndexItemList.size();
            long lastBaumNummer = baumIndexItemList.get(currentIndexLast).baum_nr;

            for (long i = nummer; i <= lastBaumNummer + 1; i++) {
                if (searchBaumIndexByBaum_Nr(i) != -1) continue;
                if (i >= nummer) {
                    nummer = i;
                    break;
                }
            }
            if(number == -1 && nummer == 0){
                return null;
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
        return nummer;
    }

    /**
     * True when at least one point or polygon is on the map.
     */
    public boolean hasBaeume() {
        return ((baeume.getGraphics().size() > 0) || (flaechen.getGraphics().size() > 0));
    }

    /**
     * Exact match on the text "Einzelbaum"; a missing category counts as not Einzelbaum.
     */
    public boolean isGraphicEinzelbaum(Map<String, Object> attributes_) {
        if (attributes_.containsKey(ResourceProvider.getString(R.string.baum_kategorie))) {

            return attributes_.get(ResourceProvider.getString(R.string.baum_kategorie)).toString().equals("Einzelbaum");
        }
        return false;
    }



    // ==========================EDIT==CREATE===POLYGONS=================================================


    private GraphicsOverlay overlay_points;

    /**
     * The first call starts a polygon: a builder holding the point, and temporaryGraphic reused
     * from the cross when there is one, else newly made. Later calls append a vertex. In create
     * mode overlay_points holds one marker per vertex in vertex order, which undo relies on; save
     * is enabled from the third marker on and undo from the second call.
     */
    public void create(Point point_tapped) {

        if (temporaryGraphic == null) {
            PointCollection pointCollection = new PointCollection(SpatialReferences.getWebMercator());
            pointCollection.add(point_tapped);
            polygonBuilder = new PolygonBuilder(pointCollection);


            if (displayer.getGraphics().size() > 0) {
                // The cross is restyled and moved into the edit overlay after displayer is
                // cleared; drawLatestGeometry then gives it the builder's geometry.
                temporaryGraphic = displayer.getGraphics().get(0);
                temporaryGraphic.setSymbol(getEditSymbol());
                displayer.getGraphics().clear();
            } else
                temporaryGraphic = new Graphic(polygonBuilder.toGeometry(), getEditSymbol());
            temporaryGraphic.setZIndex(2);

            overlay_polygon_edit.getGraphics().add(temporaryGraphic);

            Graphic g_p = new Graphic(point_tapped, getCircle(true, 15));

            overlay_points.getGraphics().add(g_p);
            drawLatestGeometry();
        } else {
            addPointToEnd(point_tapped);

            Graphic g_p = new Graphic(point_tapped, getCircle(true, 15));

            overlay_points.getGraphics().add(g_p);
            drawLatestGeometry();

            if (overlay_points.getGraphics().size() > 2)
                ((MainActivity) CContext.getContext()).setSaveable(true);
            ((MainActivity) CContext.getContext()).setUndo(true);
        }

    }

    /**
     * Ends create mode and, with insert true, stores the simplified builder polygon through
     * insertArea. The markers and working shape are cleared before the insert, and polygonBuilder
     * must be non-null when insert is true; isCreating is not changed here.
     */
    public void stopCreatingMode(boolean insert) {
        if (overlay_points != null) {
            temporaryGraphic = null;
            overlay_points.getGraphics().clear();
            overlay_polygon_edit.getGraphics().clear();
            if (insert) {
                // GeometryEngine.simplify makes the drawn ring topologically consistent before its
                // area and vertex list are computed.
                Graphic graphic = new Graphic(GeometryEngine.simplify(polygonBuilder.toGeometry()), getSymbol(Colors.standard, CSelectedBaum.Category.Baumgruppe));
                insertArea(graphic);
            }
            polygonBuilder = null;
        }
    }


    /**
     * Setting false clears markers and the working shape and reads polygonBuilder, so it must come
     * before stopCreatingMode, which nulls the builder.
     */
    public void setCreating(boolean value) {
        isCreating = value;

        if (!isCreating) {
            temporaryGraphic = null;
            overlay_points.getGraphics().clear();
            overlay_polygon_edit.getGraphics().clear();
            Graphic graphic = new Graphic(polygonBuilder.toGeometry(), getSymbol(Colors.standard, CSelectedBaum.Category.Baumgruppe));
            graphic.setZIndex(1);

        }
    }

    public boolean isInCreatingMode() {
        return isCreating;
    }


    /**
     * Starts edit mode on the selected graphic, which must be a polygon: it is hidden, its first
     * part is loaded into polygonBuilder, corner and midpoint markers are drawn, and a copy in the
     * edit symbol becomes temporaryGraphic.
     */
    public void showEditingPolygon() {
        isEditing = true;

        displayer.getGraphics().clear();

        editingGraphic = getSelectedGraphic();
        Polygon pg = (Polygon) editingGraphic.getGeometry();

        PointCollection pointCollection = new PointCollection(new Part(pg.getParts().get(0)));
        pointCollection.remove(pointCollection.size() - 1);
        for (int i = 0; i < pointCollection.size(); i++) {
            Graphic g_p = new Graphic(pointCollection.get(i), getCircle(false, 15));
            overlay_points.getGraphics().add(g_p);
        }
        polygonBuilder = new PolygonBuilder(pointCollection);
        // Rebuilds overlay_points from the builder as alternating corner and midpoint markers.
        addMovingPoints();
        editingGraphic.setVisible(false);
        temporaryGraphic = new Graphic(polygonBuilder.toGeometry(), getEditSymbol());
        temporaryGraphic.setZIndex(2);
        overlay_polygon_edit.getGraphics().add(temporaryGraphic);

    }

    /**
     * Builder vertex index moved by the current drag; -1 until the first move event of a drag and
     * again after ACTION_UP.
     */
    private int index_poly = -1;


    /**
     * Hit-tests overlay_points at the touch position within 10 dp, returning at most one graphic.
     * The answer arrives asynchronously: the touch listener is told whether a marker was hit, the
     * hit marker turns red and the previous one returns to grey, 15 for a corner and 10 for a
     * midpoint.
     */
    public void findMovingPoint(MotionEvent motionEvent) {
        android.graphics.Point point_moved = new android.graphics.Point(Math.round(motionEvent.getX()), Math.round((motionEvent.getY())));
        final ListenableFuture<IdentifyGraphicsOverlayResult> future = ((MainActivity) CContext.getContext()).mMapView.identifyGraphicsOverlayAsync(overlay_points,
                point_moved, 10, false, 1);

        future.addDoneListener(() -> {

            try {
                IdentifyGraphicsOverlayResult result = future.get();
                List<Graphic> graphics = result.getGraphics();
                if (graphics.size() > 0) {
                    ((IdentifyGraphicsOverlayTouchListener) ((MainActivity) CContext.getContext()).mMapView.getOnTouchListener()).setGraphicFound(true);
                    currentMoving = graphics.get(0);

                    currentMoving.setSymbol(getCircle(true, 15));
                    if (oldMoving != null) {
                        if (!currentMoving.equals(oldMoving)) {
                            if (oldMoving.getAttributes().containsKey("isCorner")) {
                                oldMoving.setSymbol(getCircle(false, 15));
                            } else {
                                oldMoving.setSymbol(getCircle(false, 10));
                            }
                        }
                    }

                    // Markers alternate corner and midpoint, two per vertex, so more than six
                    // markers means more than three corners; deleting is offered only then and
                    // only for a corner. Example: a square has eight markers and its corners can
                    // be deleted, a triangle has six and cannot.
                    if (overlay_points.getGraphics().size() > 6)
                        ((MainActivity) CContext.getContext()).setDeleteCorner(currentMoving.getAttributes().containsKey("isCorner"));
                    else
                        ((MainActivity) CContext.getContext()).setDeleteCorner(false);

                } else {
                    ((IdentifyGraphicsOverlayTouchListener) ((MainActivity) CContext.getContext()).mMapView.getOnTouchListener()).setGraphicFound(false);
                }
            } catch (InterruptedException | ExecutionException e) {
                ExceptionController.logException(e);
            }
        });


    }


    /**
     * Drag handler. ACTION_UP ends the drag: the marker becomes oldMoving and index_poly resets.
     * Other events move the marker to the touch point, keeping its place in overlay_points, and
     * update the builder vertex it stands for.
     */
    public void moveCornerPosition(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            index_poly = -1;
            oldMoving = currentMoving;
            currentMoving = null;
        }
        if (currentMoving != null) {
            try {
                currentMoving.setSymbol(getCircle(true, 15));

                PointCollection pointCollection = new PointCollection(SpatialReferences.getWebMercator());
                // Copy of the builder's vertices; the builder part is cleared and refilled from
                // this copy below.
                PointCollection pointCollection1 = new PointCollection(new Part(polygonBuilder.getParts().get(0)));

                for (Graphic graphic : overlay_points.getGraphics())
                    pointCollection.add((Point) graphic.getGeometry());

                polygonBuilder.getParts().get(0).clear();

                // The marker's index among all markers, found by equal point coordinates; corners
                // sit at even indices 2i and the midpoint after corner i at 2i + 1.
                int index = pointCollection.indexOf(currentMoving.getGeometry().getExtent().getCenter());
                overlay_points.getGraphics().remove(index);
                pointCollection.remove(index);
                // moving to current point
                currentMoving.setGeometry(CUtil.mapPointFrom(motionEvent));
                // Reinserted at the same index so the corner and midpoint alternation stays
                // intact.
                pointCollection.add(index, (Point) currentMoving.getGeometry());
                overlay_points.getGraphics().add(index, currentMoving);

                // if moving was tapped,save the index
                if (index_poly == -1) {
                    // The first move of a drag maps the marker index to a vertex index as index /
                    // 2 + 1. A midpoint at 2i + 1 gives i + 1, so a new vertex goes in between
                    // vertices i and i + 1; a corner at 2i also gives i + 1, which the corner
                    // check reduces to i, and vertex i is replaced. Example: marker 3 inserts a
                    // vertex at 2, marker 4 replaces vertex 2.
                    index_poly = index / 2;
                    index_poly += 1;
                    if (index_poly == 0) {
                        index_poly = 1;
                    } else if (index_poly < 0) {
                        index_poly = pointCollection1.size() - 1;
                    }

                    // This is currentMoving itself, just reinserted at index.
                    Graphic graphic = overlay_points.getGraphics().get(index);

                    if (graphic.getAttributes().containsKey("isCorner")) {
                        index_poly--;
                        pointCollection1.remove(index_poly);
                    }

                    // A vertex index equal to the size appends instead of inserting.
                    if (pointCollection1.size() == index_poly)
                        pointCollection1.add((Point) currentMoving.getGeometry());
                    else
                        pointCollection1.add(index_poly, (Point) currentMoving.getGeometry());
                } else {
                    // Later moves of the same drag overwrite the vertex chosen on the first move.
                    if (index_poly < pointCollection1.size() && index_poly >= 0) {
                        pointCollection1.remove(index_poly);
                        pointCollection1.add(index_poly, (Point) currentMoving.getGeometry());
                    }

                    if (overlay_points.getGraphics().size() > 6)
                        ((MainActivity) CContext.getContext()).setDeleteCorner(currentMoving.getAttributes().containsKey("isCorner"));
                    else
                        ((MainActivity) CContext.getContext()).setDeleteCorner(false);
                }

                polygonBuilder.addPointsToPart(0, pointCollection1);
                temporaryGraphic.setGeometry(polygonBuilder.toGeometry());
                // Adjusts the midpoint markers next to the moved marker and, on the first move of
                // a midpoint, adds two new midpoints and flags it as a corner, so later moves take
                // the corner path.
                addTwoMovingPoints();

                if (overlay_polygon_edit.getGraphics().size() == 0)
                    overlay_polygon_edit.getGraphics().add(temporaryGraphic);

                // Saving is enabled once the first part has more than two segments.
                if (polygonBuilder.toGeometry().getParts().get(0).size() > 2)
                    ((EditOrDeleteGraphicFragment) ((MainActivity) CContext.getContext()).getSupportFragmentManager().findFragmentByTag("editordelete")).setSpeichernEnabled();
            } catch (Exception e) {
                ExceptionController.logException(e);
            }
        }
    }

    /**
     * Removes every builder vertex with exactly the coordinates of the last released marker, then
     * rebuilds the markers and the working shape. Nothing happens when no marker has been released
     * yet.
     */
    public void deleteCorner() {
        if (oldMoving != null) {

            PointCollection pointCollection = new PointCollection(SpatialReferences.getWebMercator());
            for (int i = 0; i < polygonBuilder.toGeometry().getParts().get(0).size(); i++) {
                Point p = polygonBuilder.toGeometry().getParts().get(0).getPoint(i);
                if (!p.equals(oldMoving.getGeometry()))
                    pointCollection.add(p);
            }
            polygonBuilder.getParts().get(0).clear();
            polygonBuilder.addPointsToPart(0, pointCollection);
            addMovingPoints();
            temporaryGraphic.setGeometry(polygonBuilder.toGeometry());
            if (overlay_polygon_edit.getGraphics().size() == 0)
                overlay_polygon_edit.getGraphics().add(temporaryGraphic);
            ((MainActivity) CContext.getContext()).setDeleteCorner(false);

            ((EditOrDeleteGraphicFragment) ((MainActivity) CContext.getContext()).getSupportFragmentManager().findFragmentByTag("editordelete")).setSpeichernEnabled();
        }
    }

    /**
     * Leaves edit mode; with save true the builder geometry is written into editingGraphic before
     * updateGeometryArea reads it, using the selected tree's symptom and species lists.
     * editingGraphic is shown again whether or not it was saved.
     */
    public void stopEditMode(boolean save) {
        if (overlay_points != null) {
            isEditing = false;
            temporaryGraphic = null;
            currentMoving = null;
            overlay_points.getGraphics().clear();
            overlay_polygon_edit.getGraphics().clear();

            if (save) {
                editingGraphic.setGeometry(polygonBuilder.toGeometry());
                updateGeometryArea(CSelectedBaum.getInstance().getListe_Symptome_Gruppe(), CSelectedBaum.getInstance().getListe_Arten());
            }

            polygonBuilder = null;

            if (editingGraphic != null)
                editingGraphic.setVisible(true);
        }
    }

    public boolean isInEditMode() {
        return isEditing;
    }

    /**
     * Appends to part 0, which create made from the first point.
     */
    private void addPointToEnd(Point point_tapped) {
        polygonBuilder.getParts().get(0).addPoint(point_tapped);
    }

    /**
     * Redraws the working shape and highlights the newest marker in red.
     */
    private void drawLatestGeometry() {
        temporaryGraphic.setGeometry(polygonBuilder.toGeometry());
        setCurrentCircleRed(overlay_points.getGraphics().size() - 1);
    }

    /**
     * undo drawn area
     */
    public void undo() {
        // Removes the last vertex together with its marker, so vertex k and marker k keep
        // matching. The part's size counts segments: when there were two or fewer (three or fewer
        // vertices) before the undo, saving is switched off; the first vertex stays.
        if (isCreating) {
            if (polygonBuilder.getParts().isEmpty()) {
                ((MainActivity) CContext.getContext()).setSaveable(false);
            } else {
                int numberOfPoints = polygonBuilder.getParts().get(0).size();
                if (numberOfPoints > 0) {
                    polygonBuilder.getParts().get(0).remove(numberOfPoints - 1);
                    overlay_points.getGraphics().remove(overlay_points.getGraphics().size() - 1);
                    drawLatestGeometry();
                    if (numberOfPoints <= 2) {
                        if (numberOfPoints == 1) {
                            polygonBuilder.addPoint( (Point) overlay_points.getGraphics().get( 0 ).getGeometry() );
                            ((MainActivity) CContext.getContext()).setUndo(  false );
                        }
                        ((MainActivity) CContext.getContext()).setSaveable(false);
                    }
                }
            }
        }
    }
    /**
     * Rebuilds overlay_points from the builder: for vertex i a corner marker flagged isCorner,
     * then the midpoint of segment i of the outline, so corners sit at 2i and midpoints at 2i + 1.
     * Example: a triangle gives six markers.
     */
    private void addMovingPoints() {
        overlay_points.getGraphics().clear();
        ImmutablePart part = polygonBuilder.toGeometry().getParts().get(0);

        PolylineBuilder builder = new PolylineBuilder(polygonBuilder.toPolyline());

        for (int i = 0; i < part.size(); i++) {
            Point point = part.getPoint(i);

            SimpleMarkerSymbol symbol = getCircle(false, 15);
            Graphic cornerMarkerGraphic = new Graphic(point, symbol);
            cornerMarkerGraphic.getAttributes().put("isCorner", true);
            overlay_points.getGraphics().add(cornerMarkerGraphic);


            Point midPointLine = getMiddlePoint(builder.toGeometry().getParts().get(0).get(i).getStartPoint(), builder.toGeometry().getParts().get(0).get(i).getEndPoint());
            Graphic mid_point = new Graphic(midPointLine, getCircle(false, 10));
            overlay_points.getGraphics().add(mid_point);

        }


    }

    /**
     * Keeps midpoint markers halfway along the edges next to the dragged marker. For a corner at
     * i, the midpoints at i - 1 and i + 1 are recomputed from the corners at i - 2 and i + 2,
     * wrapping to index 0 or to the last marker at the ends. For a midpoint, two new midpoints are
     * inserted around it and it is flagged isCorner.
     */
    private void addTwoMovingPoints() {
        ListenableList<Graphic> graphics = overlay_points.getGraphics();

        for (int i = 0; i < graphics.size(); i++) {
            Point pt = (Point) graphics.get(i).getGeometry();
            Point currentPoint = (Point) currentMoving.getGeometry();
            if (pt.equals(currentPoint)) {

                if (currentMoving.getAttributes().containsKey("isCorner")) {
                    // Corner 0 has its neighbouring midpoints at index 1, towards corner 2, and at
                    // the last index, towards the last corner at size - 2.
                    if (i == 0) {
                        Point p2 = (Point) overlay_points.getGraphics().get(2).getGeometry();
                        Point p3 = (Point) overlay_points.getGraphics().get(graphics.size() - 2).getGeometry();
                        Point mp_p1_cp = getMiddlePoint(p2, currentPoint);
                        Point mp_p2_cp = getMiddlePoint(currentPoint, p3);

                        overlay_points.getGraphics().get(1).setGeometry(mp_p1_cp);
                        overlay_points.getGraphics().get(graphics.size() - 1).setGeometry(mp_p2_cp);
                    } else if (i == graphics.size() - 2) {
                        Point p1 = (Point) overlay_points.getGraphics().get(i - 2).getGeometry();
                        Point p2 = (Point) overlay_points.getGraphics().get(0).getGeometry();
                        Point mp_p1_cp = getMiddlePoint(p1, currentPoint);
                        Point mp_p2_cp = getMiddlePoint(currentPoint, p2);

                        overlay_points.getGraphics().get(i - 1).setGeometry(mp_p1_cp);
                        overlay_points.getGraphics().get(i + 1).setGeometry(mp_p2_cp);

                    } else {
                        Point p1 = (Point) overlay_points.getGraphics().get(i - 2).getGeometry();
                        Point p2 = (Point) overlay_points.getGraphics().get(i + 2).getGeometry();

                        Point mp_p1_cp = getMiddlePoint(p1, currentPoint);
                        Point mp_p2_cp = getMiddlePoint(currentPoint, p2);

                        overlay_points.getGraphics().get(i - 1).setGeometry(mp_p1_cp);
                        overlay_points.getGraphics().get(i + 1).setGeometry(mp_p2_cp);

                    }
                } else {
                    // A midpoint that is the last marker: the new midpoint before it goes in at i,
                    // and the one after it, towards corner 0, is appended at the end.
                    if (i == graphics.size() - 1) {
                        Point p1 = (Point) overlay_points.getGraphics().get(i - 1).getGeometry();
                        Point p2 = (Point) overlay_points.getGraphics().get(0).getGeometry();

                        Point mp_p1_cp = getMiddlePoint(p1, (Point) currentMoving.getGeometry());
                        Point mp_p2_cp = getMiddlePoint((Point) currentMoving.getGeometry(), p2);
                        Graphic mp_1 = new Graphic(mp_p1_cp, getCircle(false, 10));
                        overlay_points.getGraphics().add(i, mp_1);

                        Graphic mp_2 = new Graphic(mp_p2_cp, getCircle(false, 10));
                        overlay_points.getGraphics().add(mp_2);


                    } else {
                        // Inserting at i moves the dragged marker to i + 1, so the second new
                        // midpoint goes to i + 2, right after it. The loop then meets the marker
                        // again one place later, now flagged as a corner, and the corner branch
                        // recomputes the same two midpoints.
                        Point p1 = (Point) overlay_points.getGraphics().get(i - 1).getGeometry();
                        Point p2 = (Point) overlay_points.getGraphics().get(i + 1).getGeometry();
                        Point mp_p1_cp = getMiddlePoint(p1, (Point) currentMoving.getGeometry());
                        Point mp_p2_cp = getMiddlePoint((Point) currentMoving.getGeometry(), p2);
                        Graphic mp_1 = new Graphic(mp_p1_cp, getCircle(false, 10));
                        overlay_points.getGraphics().add(i, mp_1);

                        Graphic mp_2 = new Graphic(mp_p2_cp, getCircle(false, 10));
                        overlay_points.getGraphics().add(i + 2, mp_2);
                    }
                    currentMoving.getAttributes().put("isCorner", true);
                }

            }
        }

    }

    /**
     * Highlights the marker at index in red at size 15; the rest turn grey, 15 for corners and 10
     * otherwise. In create mode markers carry no isCorner flag, so earlier vertices shrink to 10.
     */
    private void setCurrentCircleRed(int index) {
        ListenableList<Graphic> graphics = overlay_points.getGraphics();
        for (int i = 0; i < graphics.size(); i++) {
            Graphic graphic = graphics.get(i);
            if (i == index) {
                SimpleMarkerSymbol symbol = getCircle(true, 15);
                graphic.setSymbol(symbol);
            } else {
                if (graphic.getAttributes().containsKey("isCorner")) {
                    graphic.setSymbol(getCircle(false, 15));
                } else {
                    graphic.setSymbol(getCircle(false, 10));
                }
            }
        }
    }

    /**
     * Fill of the working shape during create and edit, outlined in the app's primary dark colour.
     */
    private SimpleFillSymbol getEditSymbol() {
        SimpleLineSymbol outlineLineSymbol = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ResourceProvider.getColor(R.color.colorPrimaryDark), 2);
        return new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, Color.argb(100, 112, 173, 71), outlineLineSymbol);
    }

    /**
     * Red when sel is true and grey otherwise, always with a white 2-pixel outline; size 15 marks
     * corners and 10 midpoints.
     */
    private SimpleMarkerSymbol getCircle(boolean sel, int size) {
        SimpleMarkerSymbol markerSymbol;
        if (sel)
            markerSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, ResourceProvider.getColor(R.color.tree_red), size);
        else
            markerSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, Color.GRAY, size);

        markerSymbol.setOutline(new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.WHITE, 2));
        return markerSymbol;
    }

    /**
     * Arithmetic mean of the coordinates, tagged Web Mercator whatever the inputs' reference;
     * example: (0, 0) and (10, 4) give (5, 2).
     */
    private Point getMiddlePoint(Point point1, Point point2) {
        double d1 = (point1.getX() + point2.getX()) / 2;
        double d2 = (point1.getY() + point2.getY()) / 2;
        return new Point(d1, d2, SpatialReferences.getWebMercator());
    }


    /**
     * Colour classes used by the filters; standard and light_green resolve to the same colour, and
     * redOrBlue depends on the red_green preference.
     */
    public enum Colors {
        standard, green, yellow, light_green, redOrBlue, grey
    }
}
