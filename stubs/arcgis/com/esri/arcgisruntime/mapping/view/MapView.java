/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): the map view, an
 * android ViewGroup in Web Mercator without rotation. It keeps the map, a viewpoint (centre and map
 * units per pixel), the map scale and the visible area, converts between screen and map, draws its
 * graphics overlays (no basemap) and identifies graphics under a screen point.
 *
 * A viewpoint set before layout is applied at once against the display size (so the visible area and
 * the scale are usable right away) and fitted again to the real size at the first layout.
 * Map scale = map units per pixel * screen dpi / 0.0254.
 */
package com.esri.arcgisruntime.mapping.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.esri.arcgisruntime.arcgisservices.LabelDefinition;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.concurrent.StandInFuture;
import com.esri.arcgisruntime.concurrent.StandInMainThread;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.ImmutablePart;
import com.esri.arcgisruntime.geometry.ImmutablePartCollection;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.geometry.Segment;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.mapping.ArcGISMap;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;
import com.esri.arcgisruntime.symbology.Symbol;
import com.esri.arcgisruntime.util.ListenableList;
import com.esri.arcgisruntime.util.StandInListenableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps a single centre and resolution under viewLock that the touch listener, location display,
 * conversions, drawing and identify all share, with drawing and identify reading them once into a
 * Transform; overlays added to the list are tied to this view, and any list change asks for a
 * redraw.
 */
public class MapView extends FrameLayout {

    /** Half the width of the Web Mercator world in metres. */
    private static final double WORLD_HALF = 20037508.342789244;
    private static final double MIN_RESOLUTION = 0.001;
    private static final double MAX_RESOLUTION = 4 * WORLD_HALF / 256;

    private final Object viewLock = new Object();
    /** Map point at the centre of the view (Web Mercator). */
    private double centerX;
    private double centerY;
    /** Map units per screen pixel; 0 until the first viewpoint. */
    private double resolution;
    /** A target set before layout, fitted again once the view has its size. */
    private Envelope pendingTarget;

    private final AtomicBoolean redrawPosted = new AtomicBoolean();
    private volatile ArcGISMap map;
    private volatile View.OnTouchListener onTouchListener;
    private final SelectionProperties selectionProperties;
    private final LocationDisplay locationDisplay;
    private final StandInListenableList<GraphicsOverlay> graphicsOverlays = new StandInListenableList<GraphicsOverlay>() {
        @Override
        protected void onAdded(GraphicsOverlay overlay) {
            if (overlay != null)
                overlay.owner = MapView.this;
        }

        @Override
        protected void onRemoved(GraphicsOverlay overlay) {
            if (overlay != null && overlay.owner == MapView.this)
                overlay.owner = null;
        }

        @Override
        protected void onChanged() {
            requestRedraw();
        }
    };

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textBackgroundPaint = new Paint();

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(238, 238, 238));
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textBackgroundPaint.setStyle(Paint.Style.FILL);
        selectionProperties = new SelectionProperties(this);
        locationDisplay = new LocationDisplay(this);
        setOnTouchListener(new DefaultMapViewOnTouchListener(context, this));
    }

    /**
     * Empty body in this stub, unlike the SDK, where resume restarts the view's rendering after
     * pause.
     */
    public void resume() {
    }

    /**
     * Empty body in this stub, unlike the SDK, where pause stops the view's rendering until resume
     * is called.
     */
    public void pause() {
    }

    /** Shows the map (and starts its loading). The current viewpoint is kept. */
    public void setMap(ArcGISMap map) {
        this.map = map;
        if (map != null)
            map.loadAsync();
        requestRedraw();
    }

    /** The map shown, or null. */
    public ArcGISMap getMap() {
        return map;
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        this.onTouchListener = listener;
        super.setOnTouchListener(listener);
    }

    public View.OnTouchListener getOnTouchListener() {
        return onTouchListener;
    }

    public ListenableList<GraphicsOverlay> getGraphicsOverlays() {
        return graphicsOverlays;
    }

    public SelectionProperties getSelectionProperties() {
        return selectionProperties;
    }

    public LocationDisplay getLocationDisplay() {
        return locationDisplay;
    }

    /** Fits the viewpoint's target extent into the view. Done at once; the future gives true. */
    public ListenableFuture<Boolean> setViewpointAsync(Viewpoint viewpoint) {
        // Only the extent of the target geometry is used, and it is applied at once without
        // animation, so the future always holds true; the SDK also applies the viewpoint's
        // rotation, animates the change and completes the future only when the move ends.
        Geometry target = viewpoint != null ? viewpoint.getTargetGeometry() : null;
        Envelope extent = target != null ? target.getExtent() : null;
        if (extent != null) {
            boolean laidOut = getWidth() > 0 && getHeight() > 0;
            synchronized (viewLock) {
                fit(extent, viewWidth(), viewHeight());
                pendingTarget = laidOut ? null : extent;
            }
            requestRedraw();
        }
        return StandInFuture.completed(Boolean.TRUE);
    }

    /** The map scale denominator, e.g. 5000 for 1:5000. */
    public double getMapScale() {
        synchronized (viewLock) {
            ensureViewpoint();
            return resolution * dpi() / 0.0254;
        }
    }

    /** The map area on screen as a 4-corner polygon (top left, top right, bottom right, bottom left); never null. */
    public Polygon getVisibleArea() {
        int w = viewWidth();
        int h = viewHeight();
        double[] xy = new double[8];
        synchronized (viewLock) {
            ensureViewpoint();
            double[][] corners = {{0, 0}, {w, 0}, {w, h}, {0, h}};
            for (int i = 0; i < 4; i++) {
                xy[2 * i] = toMapX(corners[i][0], w);
                xy[2 * i + 1] = toMapY(corners[i][1], h);
            }
        }
        PointCollection points = new PointCollection(SpatialReferences.getWebMercator());
        for (int i = 0; i < 4; i++)
            points.add(new Point(xy[2 * i], xy[2 * i + 1], SpatialReferences.getWebMercator()));
        return new Polygon(points, SpatialReferences.getWebMercator());
    }

    /** View-relative pixels to a Web Mercator point. */
    public Point screenToLocation(android.graphics.Point screenPoint) {
        int w = viewWidth();
        int h = viewHeight();
        double x;
        double y;
        synchronized (viewLock) {
            ensureViewpoint();
            x = toMapX(screenPoint.x, w);
            y = toMapY(screenPoint.y, h);
        }
        return new Point(x, y, SpatialReferences.getWebMercator());
    }

    /** A Web Mercator point to view-relative pixels (rounded). */
    public android.graphics.Point locationToScreen(Point mapPoint) {
        int w = viewWidth();
        int h = viewHeight();
        double sx;
        double sy;
        synchronized (viewLock) {
            ensureViewpoint();
            sx = toScreenX(mapPoint.getX(), w);
            sy = toScreenY(mapPoint.getY(), h);
        }
        return new android.graphics.Point((int) Math.round(sx), (int) Math.round(sy));
    }

    /**
     * The graphics under the screen point in every visible, in-scale overlay that has a hit, top
     * overlay first; within an overlay the topmost graphic first, at most maximumResults (if > 0).
     */
    public ListenableFuture<List<IdentifyGraphicsOverlayResult>> identifyGraphicsOverlaysAsync(
            android.graphics.Point screenPoint, double tolerance, boolean returnPopupsOnly, int maximumResults) {
        // The returnPopupsOnly argument is ignored, and the result is already complete when the
        // future is returned; in the SDK, true limits the result to popups, and the identify runs
        // in the background.
        List<IdentifyGraphicsOverlayResult> results = new ArrayList<>();
        Transform transform = transform();
        List<GraphicsOverlay> overlays = graphicsOverlays.snapshot();
        for (int i = overlays.size() - 1; i >= 0; i--) {
            GraphicsOverlay overlay = overlays.get(i);
            List<Graphic> hits = hitTest(overlay, transform, screenPoint, tolerance, maximumResults);
            if (!hits.isEmpty())
                results.add(new IdentifyGraphicsOverlayResult(hits));
        }
        return StandInFuture.completed(results);
    }

    /** Like identifyGraphicsOverlaysAsync for one overlay; the result may hold no graphic. */
    public ListenableFuture<IdentifyGraphicsOverlayResult> identifyGraphicsOverlayAsync(GraphicsOverlay graphicsOverlay,
            android.graphics.Point screenPoint, double tolerance, boolean returnPopupsOnly, int maximumResults) {
        List<Graphic> hits = hitTest(graphicsOverlay, transform(), screenPoint, tolerance, maximumResults);
        return StandInFuture.completed(new IdentifyGraphicsOverlayResult(hits));
    }

    // ---- navigation used by DefaultMapViewOnTouchListener and LocationDisplay ----

    /** Moves the map by a finger movement of (dx, dy) pixels in the opposite direction. */
    void panBy(float distanceX, float distanceY) {
        synchronized (viewLock) {
            ensureViewpoint();
            centerX += distanceX * resolution;
            centerY -= distanceY * resolution;
            pendingTarget = null;
        }
        requestRedraw();
    }

    /** Zooms in by factor (out when < 1), keeping the map point under (focusX, focusY) in place. */
    void zoomAt(double factor, float focusX, float focusY) {
        int w = viewWidth();
        int h = viewHeight();
        synchronized (viewLock) {
            ensureViewpoint();
            double mapX = toMapX(focusX, w);
            double mapY = toMapY(focusY, h);
            resolution = clampResolution(resolution / factor);
            centerX = mapX - (focusX - w / 2.0) * resolution;
            centerY = mapY + (focusY - h / 2.0) * resolution;
            pendingTarget = null;
        }
        requestRedraw();
    }

    /** Centres the map on a Web Mercator position when it is not well inside the view (auto-pan). */
    void recenterIfNearEdge(double x, double y) {
        int w = viewWidth();
        int h = viewHeight();
        boolean moved = false;
        synchronized (viewLock) {
            ensureViewpoint();
            double sx = toScreenX(x, w);
            double sy = toScreenY(y, h);
            if (sx < w * 0.1 || sx > w * 0.9 || sy < h * 0.1 || sy > h * 0.9) {
                centerX = x;
                centerY = y;
                pendingTarget = null;
                moved = true;
            }
        }
        if (moved)
            requestRedraw();
    }

    // ---- layout and drawing ----

    /** Asks for one redraw on the main thread; many requests before it runs give one redraw. Any thread. */
    void requestRedraw() {
        if (StandInMainThread.isMainThread()) {
            invalidate();
        } else if (redrawPosted.compareAndSet(false, true)) {
            post(() -> {
                redrawPosted.set(false);
                invalidate();
            });
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            synchronized (viewLock) {
                if (pendingTarget != null) {
                    fit(pendingTarget, w, h);
                    pendingTarget = null;
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Transform t = transform();
        float density = density();
        int selectionColor = selectionProperties.color();
        for (GraphicsOverlay overlay : graphicsOverlays.snapshot()) {
            if (!overlay.visible() || !overlay.isInScale(t.scale))
                continue;
            List<Graphic> graphics = inDrawOrder(overlay.graphicsSnapshot());
            for (Graphic graphic : graphics) {
                if (graphic.visible())
                    drawGraphic(canvas, t, graphic, density, selectionColor);
            }
            if (overlay.labelsEnabled())
                drawLabels(canvas, t, overlay, graphics, density);
        }
        Point position = locationDisplay.mapPosition();
        if (position != null && locationDisplay.isStarted()) {
            float r = 7 * density;
            float sx = (float) t.screenX(position.getX());
            float sy = (float) t.screenY(position.getY());
            fillPaint.setColor(Color.rgb(0, 122, 255));
            canvas.drawCircle(sx, sy, r, fillPaint);
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStrokeWidth(2 * density);
            canvas.drawCircle(sx, sy, r, strokePaint);
        }
    }

    private void drawGraphic(Canvas canvas, Transform t, Graphic graphic, float density, int selectionColor) {
        Geometry geometry = graphic.getGeometry();
        Symbol symbol = graphic.symbol();
        if (geometry == null || symbol == null)
            return;
        if (geometry instanceof Point && symbol instanceof SimpleMarkerSymbol) {
            drawMarker(canvas, t, (Point) geometry, (SimpleMarkerSymbol) symbol, graphic.selected(), density, selectionColor);
        } else if (geometry instanceof Polygon || geometry instanceof Envelope) {
            Path path = geometry instanceof Polygon ? polygonPath(t, (Polygon) geometry) : envelopePath(t, (Envelope) geometry);
            SimpleLineSymbol outline = null;
            if (symbol instanceof SimpleFillSymbol) {
                SimpleFillSymbol fill = (SimpleFillSymbol) symbol;
                fillPaint.setColor(fill.getColor());
                canvas.drawPath(path, fillPaint);
                outline = fill.getOutline();
            } else if (symbol instanceof SimpleLineSymbol) {
                outline = (SimpleLineSymbol) symbol;
            }
            if (outline != null)
                strokePath(canvas, path, outline.getColor(), outline.getWidth() * density);
            if (graphic.selected())
                strokePath(canvas, path, selectionColor, 3 * density);
        } else if (geometry instanceof Polyline && symbol instanceof SimpleLineSymbol) {
            Path path = polylinePath(t, (Polyline) geometry);
            SimpleLineSymbol line = (SimpleLineSymbol) symbol;
            strokePath(canvas, path, line.getColor(), line.getWidth() * density);
            if (graphic.selected())
                strokePath(canvas, path, selectionColor, (line.getWidth() + 3) * density);
        }
    }

    private void drawMarker(Canvas canvas, Transform t, Point point, SimpleMarkerSymbol symbol, boolean selected,
                            float density, int selectionColor) {
        float sx = (float) t.screenX(point.getX());
        float sy = (float) t.screenY(point.getY());
        float half = symbol.getSize() * density / 2;
        if (sx < -half - 10 || sy < -half - 10 || sx > t.width + half + 10 || sy > t.height + half + 10)
            return;
        SimpleLineSymbol outline = symbol.getOutline();
        Path path = new Path();
        boolean cross = false;
        switch (symbol.getStyle()) {
            case TRIANGLE:
                path.moveTo(sx, sy - half);
                path.lineTo(sx + half, sy + half);
                path.lineTo(sx - half, sy + half);
                path.close();
                break;
            case CROSS:
                cross = true;
                path.moveTo(sx - half, sy);
                path.lineTo(sx + half, sy);
                path.moveTo(sx, sy - half);
                path.lineTo(sx, sy + half);
                break;
            default:
                path.addCircle(sx, sy, half, Path.Direction.CW);
                break;
        }
        if (cross) {
            if (outline != null)
                strokePath(canvas, path, outline.getColor(), Math.max(2 * density, half / 3) + 2 * outline.getWidth() * density);
            strokePath(canvas, path, symbol.getColor(), Math.max(2 * density, half / 3));
        } else {
            fillPaint.setColor(symbol.getColor());
            canvas.drawPath(path, fillPaint);
            if (outline != null)
                strokePath(canvas, path, outline.getColor(), outline.getWidth() * density);
        }
        if (selected) {
            strokePaint.setColor(selectionColor);
            strokePaint.setStrokeWidth(3 * density);
            canvas.drawCircle(sx, sy, half + 3 * density, strokePaint);
        }
    }

    private void strokePath(Canvas canvas, Path path, int color, float width) {
        if (width <= 0)
            return;
        strokePaint.setColor(color);
        strokePaint.setStrokeWidth(width);
        canvas.drawPath(path, strokePaint);
    }

    /** Draws "$feature.<Field>" of each graphic while the scale is within the label's min scale. */
    private void drawLabels(Canvas canvas, Transform t, GraphicsOverlay overlay, List<Graphic> graphics, float density) {
        for (LabelDefinition definition : overlay.labelDefinitions()) {
            LabelStyle style = LabelStyle.of(definition);
            if (style == null || style.field == null || (style.minScale > 0 && t.scale > style.minScale))
                continue;
            textPaint.setColor(style.color);
            textPaint.setTextSize(style.size * density * 4 / 3);
            textBackgroundPaint.setColor(style.backgroundColor);
            for (Graphic graphic : graphics) {
                if (!graphic.visible())
                    continue;
                Object value = graphic.getAttributes().get(style.field);
                Geometry geometry = graphic.getGeometry();
                if (value == null || geometry == null)
                    continue;
                String text = String.valueOf(value);
                if (text.isEmpty())
                    continue;
                Point anchor = geometry instanceof Point ? (Point) geometry : geometry.getExtent().getCenter();
                float sx = (float) t.screenX(anchor.getX());
                float sy = (float) t.screenY(anchor.getY());
                if (sx < -100 || sy < -50 || sx > t.width + 100 || sy > t.height + 50)
                    continue;
                if (geometry instanceof Point) {
                    Symbol symbol = graphic.symbol();
                    float half = symbol instanceof SimpleMarkerSymbol ? ((SimpleMarkerSymbol) symbol).getSize() * density / 2 : 0;
                    sy -= half + 3 * density;
                } else {
                    sy += textPaint.getTextSize() / 2;
                }
                float textWidth = textPaint.measureText(text);
                Paint.FontMetrics metrics = textPaint.getFontMetrics();
                canvas.drawRect(sx - textWidth / 2 - 2 * density, sy + metrics.ascent, sx + textWidth / 2 + 2 * density,
                        sy + metrics.descent, textBackgroundPaint);
                canvas.drawText(text, sx, sy, textPaint);
            }
        }
    }

    private Path polygonPath(Transform t, Polygon polygon) {
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        ImmutablePartCollection parts = polygon.getParts();
        for (int p = 0; p < parts.size(); p++) {
            addPart(path, t, parts.get(p));
            path.close();
        }
        return path;
    }

    private Path polylinePath(Transform t, Polyline polyline) {
        Path path = new Path();
        ImmutablePartCollection parts = polyline.getParts();
        for (int p = 0; p < parts.size(); p++)
            addPart(path, t, parts.get(p));
        return path;
    }

    private static void addPart(Path path, Transform t, ImmutablePart part) {
        for (int i = 0; i < part.size(); i++) {
            Segment segment = part.get(i);
            if (i == 0)
                path.moveTo((float) t.screenX(segment.getStartPoint().getX()), (float) t.screenY(segment.getStartPoint().getY()));
            path.lineTo((float) t.screenX(segment.getEndPoint().getX()), (float) t.screenY(segment.getEndPoint().getY()));
        }
    }

    private static Path envelopePath(Transform t, Envelope envelope) {
        Path path = new Path();
        path.moveTo((float) t.screenX(envelope.getXMin()), (float) t.screenY(envelope.getYMax()));
        path.lineTo((float) t.screenX(envelope.getXMax()), (float) t.screenY(envelope.getYMax()));
        path.lineTo((float) t.screenX(envelope.getXMax()), (float) t.screenY(envelope.getYMin()));
        path.lineTo((float) t.screenX(envelope.getXMin()), (float) t.screenY(envelope.getYMin()));
        path.close();
        return path;
    }

    // ---- identify ----

    private List<Graphic> hitTest(GraphicsOverlay overlay, Transform t, android.graphics.Point screenPoint,
                                  double tolerance, int maximumResults) {
        List<Graphic> hits = new ArrayList<>();
        if (overlay == null || screenPoint == null || !overlay.visible() || !overlay.isInScale(t.scale))
            return hits;
        float density = density();
        double tolerancePx = Math.max(0, tolerance) * density;
        List<Graphic> graphics = inDrawOrder(overlay.graphicsSnapshot());
        for (int i = graphics.size() - 1; i >= 0; i--) {
            Graphic graphic = graphics.get(i);
            if (graphic.visible() && hits(graphic, t, screenPoint.x, screenPoint.y, tolerancePx, density)) {
                hits.add(graphic);
                if (maximumResults > 0 && hits.size() >= maximumResults)
                    break;
            }
        }
        return hits;
    }

    private static boolean hits(Graphic graphic, Transform t, double px, double py, double tolerancePx, float density) {
        Geometry geometry = graphic.getGeometry();
        Symbol symbol = graphic.symbol();
        if (geometry instanceof Point) {
            double half = symbol instanceof SimpleMarkerSymbol ? ((SimpleMarkerSymbol) symbol).getSize() * density / 2.0 : 0;
            Point point = (Point) geometry;
            double dx = t.screenX(point.getX()) - px;
            double dy = t.screenY(point.getY()) - py;
            return Math.sqrt(dx * dx + dy * dy) <= tolerancePx + half;
        }
        double mapX = t.mapX(px);
        double mapY = t.mapY(py);
        double lineHalf = 0;
        if (symbol instanceof SimpleLineSymbol)
            lineHalf = ((SimpleLineSymbol) symbol).getWidth() * density / 2.0;
        else if (symbol instanceof SimpleFillSymbol && ((SimpleFillSymbol) symbol).getOutline() != null)
            lineHalf = ((SimpleFillSymbol) symbol).getOutline().getWidth() * density / 2.0;
        double mapTolerance = (tolerancePx + lineHalf) * t.resolution;
        if (geometry instanceof Envelope) {
            Envelope e = (Envelope) geometry;
            return mapX >= e.getXMin() - mapTolerance && mapX <= e.getXMax() + mapTolerance
                    && mapY >= e.getYMin() - mapTolerance && mapY <= e.getYMax() + mapTolerance;
        }
        if (geometry instanceof Polygon) {
            ImmutablePartCollection parts = ((Polygon) geometry).getParts();
            boolean inside = false;
            for (int p = 0; p < parts.size(); p++) {
                ImmutablePart part = parts.get(p);
                for (int i = 0; i < part.size(); i++) {
                    Segment s = part.get(i);
                    double x1 = s.getStartPoint().getX(), y1 = s.getStartPoint().getY();
                    double x2 = s.getEndPoint().getX(), y2 = s.getEndPoint().getY();
                    if (distanceToSegment(mapX, mapY, x1, y1, x2, y2) <= mapTolerance)
                        return true;
                    if ((y1 > mapY) != (y2 > mapY) && mapX < (x2 - x1) * (mapY - y1) / (y2 - y1) + x1)
                        inside = !inside;
                }
            }
            return inside;
        }
        if (geometry instanceof Polyline) {
            ImmutablePartCollection parts = ((Polyline) geometry).getParts();
            for (int p = 0; p < parts.size(); p++) {
                ImmutablePart part = parts.get(p);
                for (int i = 0; i < part.size(); i++) {
                    Segment s = part.get(i);
                    if (distanceToSegment(mapX, mapY, s.getStartPoint().getX(), s.getStartPoint().getY(),
                            s.getEndPoint().getX(), s.getEndPoint().getY()) <= mapTolerance)
                        return true;
                }
            }
        }
        return false;
    }

    private static double distanceToSegment(double px, double py, double x1, double y1, double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double lengthSquared = dx * dx + dy * dy;
        double f = lengthSquared == 0 ? 0 : ((px - x1) * dx + (py - y1) * dy) / lengthSquared;
        f = Math.max(0, Math.min(1, f));
        double ex = x1 + f * dx - px;
        double ey = y1 + f * dy - py;
        return Math.sqrt(ex * ex + ey * ey);
    }

    /** Stable sort by z-index; later entries are drawn on top. */
    private static List<Graphic> inDrawOrder(List<Graphic> graphics) {
        List<Graphic> sorted = new ArrayList<>(graphics);
        Collections.sort(sorted, (a, b) -> Integer.compare(a.zIndex(), b.zIndex()));
        return sorted;
    }

    // ---- viewpoint arithmetic (callers hold viewLock) ----

    private void ensureViewpoint() {
        if (resolution <= 0) {
            centerX = 0;
            centerY = 0;
            resolution = clampResolution(2 * WORLD_HALF / viewWidth());
        }
    }

    private void fit(Envelope extent, int w, int h) {
        double xMin = Math.min(extent.getXMin(), extent.getXMax());
        double xMax = Math.max(extent.getXMin(), extent.getXMax());
        double yMin = Math.min(extent.getYMin(), extent.getYMax());
        double yMax = Math.max(extent.getYMin(), extent.getYMax());
        ensureViewpoint();
        centerX = (xMin + xMax) / 2;
        centerY = (yMin + yMax) / 2;
        double width = xMax - xMin;
        double height = yMax - yMin;
        // A point extent only moves the centre and keeps the scale.
        if (width > 0 || height > 0)
            resolution = clampResolution(Math.max(width / w, height / h));
    }

    private static double clampResolution(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return MAX_RESOLUTION;
        return Math.max(MIN_RESOLUTION, Math.min(MAX_RESOLUTION, value));
    }

    private double toMapX(double sx, int w) {
        return centerX + (sx - w / 2.0) * resolution;
    }

    private double toMapY(double sy, int h) {
        return centerY - (sy - h / 2.0) * resolution;
    }

    private double toScreenX(double x, int w) {
        return (x - centerX) / resolution + w / 2.0;
    }

    private double toScreenY(double y, int h) {
        return h / 2.0 - (y - centerY) / resolution;
    }

    private Transform transform() {
        int w = viewWidth();
        int h = viewHeight();
        synchronized (viewLock) {
            ensureViewpoint();
            return new Transform(centerX, centerY, resolution, w, h, resolution * dpi() / 0.0254);
        }
    }

    private int viewWidth() {
        int w = getWidth();
        if (w > 0)
            return w;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.widthPixels > 0 ? metrics.widthPixels : 1;
    }

    private int viewHeight() {
        int h = getHeight();
        if (h > 0)
            return h;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.heightPixels > 0 ? metrics.heightPixels : 1;
    }

    private double dpi() {
        int dpi = getResources().getDisplayMetrics().densityDpi;
        return dpi > 0 ? dpi : DisplayMetrics.DENSITY_DEFAULT;
    }

    private float density() {
        float density = getResources().getDisplayMetrics().density;
        return density > 0 ? density : 1f;
    }

    /** A consistent copy of the viewpoint for one draw or identify. */
    private static final class Transform {
        final double centerX;
        final double centerY;
        final double resolution;
        final int width;
        final int height;
        final double scale;

        Transform(double centerX, double centerY, double resolution, int width, int height, double scale) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.resolution = resolution;
            this.width = width;
            this.height = height;
            this.scale = scale;
        }

        double screenX(double x) {
            return (x - centerX) / resolution + width / 2.0;
        }

        double screenY(double y) {
            return height / 2.0 - (y - centerY) / resolution;
        }

        double mapX(double sx) {
            return centerX + (sx - width / 2.0) * resolution;
        }

        double mapY(double sy) {
            return centerY - (sy - height / 2.0) * resolution;
        }
    }
}
