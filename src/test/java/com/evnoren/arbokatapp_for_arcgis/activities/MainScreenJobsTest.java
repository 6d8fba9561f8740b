package com.evnoren.arbokatapp_for_arcgis.activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MenuItem;
import android.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import org.robolectric.shadows.ShadowAlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.evnoren.arbokatapp_for_arcgis.ArbokatTestSupport;
import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.controller.CSelectedBaum;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: select, search, display, locate and route on the main screen with the demo data (J7, J8, J9, J17, J20). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest extends ArbokatTestSupport {

    private static MapView mapView(MainActivity main) {
        return (MapView) ((ViewGroup) main.findViewById(R.id.map_container)).getChildAt(0);
    }

    /** A finger tap on the map at a Web Mercator position, through the MapView's touch listener. */
    private static void tapMap(MainActivity main, double x, double y) {
        MapView mapView = mapView(main);
        android.graphics.Point p = mapView.locationToScreen(new Point(x, y, SpatialReferences.getWebMercator()));
        long t = SystemClock.uptimeMillis();
        View.OnTouchListener listener = mapView.getOnTouchListener();
        listener.onTouch(mapView, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        listener.onTouch(mapView, MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, p.x, p.y, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 50, TimeUnit.MILLISECONDS);
        settle();
    }

    /** The frames a device draws in a second; the smartbar's slide animation advances in computeScroll while drawing. */
    private static void frames(MainActivity main) {
        View decor = main.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            decor.draw(canvas);
        }
    }

    private static PanelState panel(MainActivity main) {
        frames(main);
        return ((SlidingUpPanelLayout) main.findViewById(R.id.sliding_layout)).getPanelState();
    }

    private static Point treePosition(MainActivity main, long nummer) {
        Graphic g = main.graphicsOverlay.getGraphicByGUID_Baum(main.graphicsOverlay.getGUID_BaumByNummer(nummer));
        return (Point) g.getGeometry();
    }

    @Test
    public void j7TapSelectsTreeSmartbarNextPreviousAndEmptyTapClears() {
        MainActivity main = startWithDemoData();
        Point tree9 = treePosition(main, 9);
        tapMap(main, tree9.getX(), tree9.getY());
        assertEquals("9", text(main.getWindow().getDecorView(), R.id.name));
        assertEquals("Quercus robur", text(main.getWindow().getDecorView(), R.id.baumart));
        assertEquals(PanelState.COLLAPSED, panel(main));

        main.findViewById(R.id.smartbarLayout).performClick();
        settle();
        assertEquals(PanelState.EXPANDED, panel(main));
        main.findViewById(R.id.smartbarLayout).performClick();
        settle();
        assertEquals(PanelState.COLLAPSED, panel(main));

        main.findViewById(R.id.button_next_feature).performClick();
        settle();
        assertEquals("10", text(main.getWindow().getDecorView(), R.id.name));
        main.findViewById(R.id.button_previous_feature).performClick();
        main.findViewById(R.id.button_previous_feature).performClick();
        settle();
        assertEquals("8", text(main.getWindow().getDecorView(), R.id.name));

        // a group (area) is selected by a tap inside it
        Point group = (Point) main.graphicsOverlay.getGraphicByGUID_Baum(main.graphicsOverlay.getGUID_BaumByNummer(13))
                .getGeometry().getExtent().getCenter();
        tapMap(main, group.getX(), group.getY());
        assertEquals("13", text(main.getWindow().getDecorView(), R.id.name));
        assertEquals("Baumgruppe", text(main.getWindow().getDecorView(), R.id.baumart));

        tapMap(main, tree9.getX() + 50, tree9.getY() + 20);
        assertEquals(PanelState.HIDDEN, panel(main));
        assertNull(main.graphicsOverlay.getSelectedGraphic());
    }

    @Test
    public void j8SearchByNumberSelectsUnknownNumberShowsDialogTextIsHarmless() {
        MainActivity main = startWithDemoData();
        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar_main)).getMenu().findItem(R.id.search);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        searchView.setQuery("11", true);
        settle();
        assertEquals("11", text(main.getWindow().getDecorView(), R.id.name));
        assertEquals("Fagus sylvatica", text(main.getWindow().getDecorView(), R.id.baumart));
        assertEquals(PanelState.COLLAPSED, panel(main));

        search.expandActionView();
        searchView.setQuery("99", true);
        settle();
        AlertDialog notFound = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Die eingegebene Baumnummer konnte nicht gefunden werden",
                shadowOf(notFound).getMessage().toString());
        notFound.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNull(main.graphicsOverlay.getSelectedGraphic());

        searchView.setQuery("1x", true);
        settle();
        assertSame(notFound, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(main.isFinishing());
    }
}
