/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): shows the device
 * position on the MapView. The positions come from Android's LocationManager (GPS provider: the last
 * known location, then requestLocationUpdates) as WGS84 points; location-changed listeners run on
 * the main thread. In RECENTER mode the map is centred on the position when it nears the view edge.
 */
package com.esri.arcgisruntime.mapping.view;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.esri.arcgisruntime.concurrent.StandInMainThread;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.location.LocationDataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationDisplay {

    public enum AutoPanMode {
        OFF,
        RECENTER
    }

    public interface LocationChangedListener {
        void onLocationChanged(LocationChangedEvent locationChangedEvent);
    }

    public static class LocationChangedEvent {

        private final LocationDataSource.Location location;

        LocationChangedEvent(LocationDataSource.Location location) {
            this.location = location;
        }

        public LocationDataSource.Location getLocation() {
            return location;
        }
    }

    private static final long MIN_TIME_MS = 1000;

    private final MapView mapView;
    private final List<LocationChangedListener> listeners = new CopyOnWriteArrayList<>();
    private volatile AutoPanMode autoPanMode = AutoPanMode.OFF;
    private volatile boolean started;
    /** The last position in Web Mercator, for drawing. */
    private volatile Point mapPosition;

    private final LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    LocationDisplay(MapView mapView) {
        this.mapView = mapView;
    }

    public void setAutoPanMode(AutoPanMode autoPanMode) {
        this.autoPanMode = autoPanMode != null ? autoPanMode : AutoPanMode.OFF;
        Point position = mapPosition;
        if (started && position != null && this.autoPanMode == AutoPanMode.RECENTER)
            mapView.recenterIfNearEdge(position.getX(), position.getY());
    }

    public void addLocationChangedListener(LocationChangedListener listener) {
        if (listener != null)
            listeners.add(listener);
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Starts the GPS updates. Without the location permission or a GPS provider the display stays
     * started but no position arrives.
     */
    public void startAsync() {
        if (started)
            return;
        started = true;
        StandInMainThread.post(() -> {
            if (!started)
                return;
            LocationManager manager = locationManager();
            if (manager == null)
                return;
            try {
                Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (last != null)
                    deliver(last);
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, 0f, gpsListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission or no GPS provider: no positions
            }
        });
    }

    public void stop() {
        if (!started)
            return;
        started = false;
        LocationManager manager = locationManager();
        if (manager != null) {
            try {
                manager.removeUpdates(gpsListener);
            } catch (SecurityException | IllegalArgumentException e) {
                // nothing was registered
            }
        }
        mapView.requestRedraw();
    }

    Point mapPosition() {
        return mapPosition;
    }

    private LocationManager locationManager() {
        return (LocationManager) mapView.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Runs on the main thread. */
    private void deliver(Location androidLocation) {
        if (!started || androidLocation == null)
            return;
        Point position = new Point(androidLocation.getLongitude(), androidLocation.getLatitude(), SpatialReferences.getWgs84());
        Point projected = (Point) GeometryEngine.project(position, SpatialReferences.getWebMercator());
        mapPosition = projected;
        LocationChangedEvent event = new LocationChangedEvent(new LocationDataSource.Location(position));
        for (LocationChangedListener listener : listeners)
            listener.onLocationChanged(event);
        if (autoPanMode == AutoPanMode.RECENTER)
            mapView.recenterIfNearEdge(projected.getX(), projected.getY());
        mapView.requestRedraw();
    }
}
