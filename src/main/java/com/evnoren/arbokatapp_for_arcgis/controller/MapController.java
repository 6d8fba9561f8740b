/*
 * Keeps one shared ArcGISMap on a MapView, rebuilds it from the user's selected MapItems, and
 * downloads tile caches, geodatabases and offline web maps into folders under MAP_DIRECTORY. init
 * must run first: it stores the view, reads the storage root and saved selection from the
 * "UserSettings" preferences, draws the selection, and rescans the offline folders on a background
 * thread. Each selected item is routed by its type flags to one add method, and several of these
 * replace the map field outright. Downloads start on a worker thread, chain asynchronous tasks and
 * jobs, report progress through a notification kept on the item, and end in informUser.
 */
package com.evnoren.arbokatapp_for_arcgis.controller;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.Job;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.data.Geodatabase;
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable;
import com.esri.arcgisruntime.data.ServiceFeatureTable;
import com.esri.arcgisruntime.data.TileCache;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.layers.ArcGISMapImageLayer;
import com.esri.arcgisruntime.layers.ArcGISTiledLayer;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.layers.WmsLayer;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.mapping.ArcGISMap;
import com.esri.arcgisruntime.mapping.Basemap;
import com.esri.arcgisruntime.mapping.MobileMapPackage;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.tasks.geodatabase.GenerateGeodatabaseJob;
import com.esri.arcgisruntime.tasks.geodatabase.GenerateGeodatabaseParameters;
import com.esri.arcgisruntime.tasks.geodatabase.GeodatabaseSyncTask;
import com.esri.arcgisruntime.tasks.offlinemap.GenerateOfflineMapJob;
import com.esri.arcgisruntime.tasks.offlinemap.GenerateOfflineMapParameters;
import com.esri.arcgisruntime.tasks.offlinemap.GenerateOfflineMapResult;
import com.esri.arcgisruntime.tasks.offlinemap.OfflineCapability;
import com.esri.arcgisruntime.tasks.offlinemap.OfflineMapCapabilities;
import com.esri.arcgisruntime.tasks.offlinemap.OfflineMapTask;
import com.esri.arcgisruntime.tasks.tilecache.ExportTileCacheJob;
import com.esri.arcgisruntime.tasks.tilecache.ExportTileCacheParameters;
import com.esri.arcgisruntime.tasks.tilecache.ExportTileCacheTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.activities.MainActivity;
import com.evnoren.arbokatapp_for_arcgis.controller.network.Network;
import com.evnoren.arbokatapp_for_arcgis.model.item.MapItem;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Singleton reached through getInstance. Its lists and map field are shared by the UI thread, the
 * scan thread started in init, and the download threads and job callbacks.
 */
public class MapController {
    private static MapController instance;
    /**
     * The map currently shown. init, addBasemap, addWebMap and removeDeletedLayerFromMap can swap
     * in a new ArcGISMap, so a reference taken earlier may point to a map that is no longer
     * displayed.
     */
    private ArcGISMap map;
    private MapView mapView;
    /**
     * Static storage root, assigned in init from preferences. loadOfflineMaps and the download
     * paths built here are resolved under it, so they must not run before init.
     */
    public static String MAP_DIRECTORY;
    /**
     * These names serve twice: addBasemap switches on them as getEsri_id values and gives the
     * created base layer the same name, which isLayerInMap and getListMapItems then match.
     */
    public static final String BASEMAP_SATELLIT_NAME = "Imagery With Labels (Hybrid)";
    public static final String BASEMAP_STREETS_NAME = "Streets";
    public static final String BASEMAP_TOPO_NAME = "Topographic";
    public static final String BASEMAP_OSM_NAME = "OpenStreetMap";
    /**
     * Folder under MAP_DIRECTORY for exported basemap .tpk files; loadOfflineMaps scans it into
     * offlineBasemaps.
     */
    public static final String BASEMAP_DIRECTORY = "Basemaps";
    /**
     * Folder under MAP_DIRECTORY for user tile packages, .geodatabase files and *_webmap folders;
     * loadOfflineMaps scans it into offlineUserMaps.
     */
    public static final String USERMAP_DIRECTORY = "Nutzerdaten";
    /**
     * initMaps draws this list in order. A selected basemap is inserted at index 0 so it is
     * handled before operational layers. loadSelectedMaps replaces the whole list from saved JSON.
     */
    private List<MapItem> selectedMapItems = new ArrayList<>();
    /**
     * Each loadOfflineMaps call clears and refills both offline lists, and that call may run on a
     * background thread.
     */
    private List<MapItem> offlineBasemaps = new ArrayList<>();
    private List<MapItem> offlineUserMaps = new ArrayList<>();
    /**
     * Reused across getListMapItems calls: it is cleared each time, and the same list object is
     * returned.
     */
    private List<MapItem> listMapItems = new ArrayList<>();
    /**
     * Entries from igInterface for the online menu. needsEmptyLayerItem puts a placeholder in when
     * the list is null or empty.
     */
    private List<MapItem> userMaps = new ArrayList<>();

    private NotificationManager notificationManager;
    /**
     * Set by the first showNotification call. updateNotification uses it without a null check,
     * which is why informUser tests it first.
     */
    private NotificationManagerCompat notificationManagerCompat;

    private MapController() {
    }

    public static MapController getInstance() {
        if (instance == null) instance = new MapController();
        return instance;
    }

    /**
     * Must be called once the MapView exists and before any other member uses map, mapView or
     * MAP_DIRECTORY.
     */
    public void init(MapView mapView) {
        this.mapView = mapView;
        // create an empty map in Web Mercator
        map = new ArcGISMap(SpatialReferences.getWebMercator());
        // set the map to be displayed in the layout's MapView
        this.mapView.setMap(map);

        // If no storage root was chosen, the default is the offline basemap folder name from
        // resources, placed under CUtil's external storage directory.
        SharedPreferences preferences = CContext.getContext().getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
        MAP_DIRECTORY = preferences.getString("choosenBasemapPath", new File(CUtil.getExternalStorageDirectory(), ResourceProvider.getString(R.string.offline_dir_basemaps)).getAbsolutePath());

        // The saved selection must be loaded before initMaps. Otherwise initMaps sees an empty
        // list and draws only the default satellite basemap.
        loadSelectedMaps();
        initMaps();

        // The folder scan runs off the UI thread. checkMenuItems is then called from this worker
        // thread, after both offline lists are filled.
        new Thread(() -> {
            loadOfflineMaps();
            ((MainActivity) CContext.getContext()).checkMenuItems();
        }).start();
    }

    /**
     * Adds every selected item to the map in list order, choosing an add method from the item's
     * type flags.
     */
    private void initMaps() {

        // With nothing selected, a satellite basemap item marked selected is added to the
        // selection, so the map starts with a basemap.
        if (selectedMapItems.isEmpty()) {
            selectedMapItems.add(new MapItem(ResourceProvider.getString(R.string.menu_icon_satellit), BASEMAP_SATELLIT_NAME, null, true));
        }

        // Old operational layers are removed first so repeated calls do not stack duplicates. The
        // basemap is handled by the add methods themselves.
        map.getOperationalLayers().clear();

        for (MapItem item : selectedMapItems) {
            // The order of checks decides the route. A basemap item for which isEsriBasemap is
            // true, or an online tiled layer, goes to addBasemap, which creates a fresh map. Later
            // items then add their layers to that new map, so a basemap placed after other items
            // in the list would discard the layers added before it.
            if (item.isEsriBasemap() || (item.isTiledLayer() && !item.isOffline())) {
                addBasemap(item);
            } else if (item.isWebMap()) {
                addWebMap(item);
            } else if (item.isTiledLayer()) {
                addOfflineBasemap(item);
            } else if (item.isMapImageLayer()) {
                addMapImageLayer(item);
            } else if (item.isWMService()) {
                addWMService(item);
            } else {
                addVectordata(item);
            }
        }
    }

    /**
     * Merges the on/off state of the given items into selectedMapItems and redraws. Items are
     * compared with contains and remove, so MapItem equality decides what counts as the same item.
     */
    public void setSelectedMapItems(List<MapItem> mapItems) {
        for (MapItem item : mapItems) {

            if (item.isSelected()) {

                if (item.isBasemap()) {
                    // Only one basemap can be selected. All earlier basemaps are dropped and the
                    // new one goes to the front, where initMaps handles it first.
                    clearAllBasemaps();
                    selectedMapItems.add(0, item);
                } else {
                    // Keeps an operational item from being added twice when it is reported as
                    // selected again.
                    if (!selectedMapItems.contains(item)) {
                        selectedMapItems.add(item);
                    }
                }

            } else {
                // Removing an item that is not in the list leaves the list unchanged.
                selectedMapItems.remove(item);
            }
        }

        initMaps();
    }

    //lädt ein offline oder online standard basemap, oder ein custom online tiled layer
    private void addBasemap(MapItem mapItem) {
        // If the connection check throws, map is still the previous map, so the catch block's
        // empty basemap lands on it. Failures after the new map is created land on the new map.
        try {
            Network.checkInternetAccessAndConnection();

            // create an empty map in Web Mercator
            map = new ArcGISMap(SpatialReferences.getWebMercator());
            map.addDoneLoadingListener(() -> {

                //zoom auf den letzten Ausschnitt, da Karte sonst auf ganze Welt gezoomt ist
                Envelope envelope = ((MainActivity) CContext.getContext()).getLastExtent();
                if (envelope != null) {
                    ((MainActivity) CContext.getContext()).mMapView.setViewpointAsync(new Viewpoint(envelope));
                }
            });

            // set the map to be displayed in the layout's MapView
            mapView.setMap(map);

            // Offline items also pass the connection check first. When that check fails, the catch
            // block takes the same offline route.
            if (mapItem.isOffline()) {
                addOfflineBasemap(mapItem);

            } else if (mapItem.isEsriBasemap()) {

                // Each case names base layer 0 after its constant so that isLayerInMap can later
                // find it by name. Unknown ids fall back to streets.
                switch (mapItem.getEsri_id()) {

                    case BASEMAP_SATELLIT_NAME:
                        map.setBasemap(Basemap.createImageryWithLabelsVector());
                        map.getBasemap().getBaseLayers().get(0).setName(BASEMAP_SATELLIT_NAME);

                        break;
                    case BASEMAP_STREETS_NAME:
                        map.setBasemap(Basemap.createStreets());
                        map.getBasemap().getBaseLayers().get(0).setName(BASEMAP_STREETS_NAME);

                        break;
                    case BASEMAP_TOPO_NAME:
                        map.setBasemap(Basemap.createTopographic());
                        map.getBasemap().getBaseLayers().get(0).setName(BASEMAP_TOPO_NAME);

                        break;
                    case BASEMAP_OSM_NAME:
                        // OpenStreetMap replaces the map again, using the basemap type, a point
                        // taken from the last extent and level of detail 10. This map gets no
                        // done-loading listener, and its layer is not renamed, which is why
                        // isLayerInMap identifies it by attribution text.
                        Envelope envelope = ((MainActivity) CContext.getContext()).getLastExtent();
                        map = new ArcGISMap(Basemap.Type.OPEN_STREET_MAP, envelope.getXMin(), envelope.getYMax(), 10);
                        mapView.setMap(map);

                        break;
                    default:
                        map.setBasemap(Basemap.createStreets());
                        map.getBasemap().getBaseLayers().get(0).setName(BASEMAP_STREETS_NAME);

                        break;
                }
            } else {

                // Any other online item is a custom tiled service whose URL is held in
                // getURL_Filename. Its layer is named after the item's internal name so it can be
                // looked up later.
                ArcGISTiledLayer arcGISTiledLayer = new ArcGISTiledLayer(mapItem.getURL_Filename());

                map.getBasemap().getBaseLayers().clear();
                Basemap basemap = new Basemap(arcGISTiledLayer);
                map.setBasemap(basemap);

                map.getBasemap().getBaseLayers().get(0).setName(mapItem.getInternalName());
            }

        } catch (Exception e) {

            // On failure, an offline item is still loaded from its tile package. An online item
            // gets an empty basemap, so the map shows no leftover base layer.
            if (mapItem.isOffline()) {
                addOfflineBasemap(mapItem);
            } else {
                Basemap basemap = new Basemap();
                map.setBasemap(basemap);
            }
        }
    }

    /**
     * Loads a local tile package and, once it has loaded, makes it the only base layer of the
     * current map.
     */
    private void addOfflineBasemap(MapItem mapItem) {

        try {
            File file = new File(mapItem.getPath());

            // A missing file is skipped silently, and the map keeps whatever basemap it had.
            if (!file.exists()) return;
            TileCache tileCache = new TileCache(file.getAbsolutePath());

            // The listener is attached before loadAsync so it sees the final load status. A failed
            // load leaves the map untouched and shows no message.
            tileCache.addDoneLoadingListener(() -> {
                if (tileCache.getLoadStatus() == LoadStatus.LOADED) {
                    ArcGISTiledLayer tiledLayer = new ArcGISTiledLayer(tileCache);
                    tiledLayer.setName(mapItem.getInternalName());
                    map.getBasemap().getBaseLayers().clear();

                    Basemap basemap = new Basemap(tiledLayer);
                    map.setBasemap(basemap);

                    // Caps zooming at the tile package's deepest scale, so the view does not zoom
                    // past the cached tiles.
                    map.setMaxScale(tiledLayer.getMaxScale());
                    // Reassigns the map so the view shows the new basemap.
                    mapView.setMap(map);

                    //zoom auf den letzten Ausschnitt, da Karte sonst auf ganze Welt gezoomt ist
                    Envelope envelope = ((MainActivity) CContext.getContext()).getLastExtent();
                    if (envelope != null) {
                        ((MainActivity) CContext.getContext()).mMapView.setViewpointAsync(new Viewpoint(envelope));
                    }
                }
            });

            tileCache.loadAsync();
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    /**
     * Replaces the whole map with a web map, so any basemap or layers added earlier by initMaps
     * are gone. Offline items open the first map in the mobile map package at getPath; online
     * items load from getItemURL.
     */
    private void addWebMap(MapItem mapItem) {
        if (mapItem.isOffline()) {
            MobileMapPackage mobileMapPackage = new MobileMapPackage(mapItem.getPath());

            mobileMapPackage.loadAsync();
            mobileMapPackage.addDoneLoadingListener(() -> {
                // A package that fails to load or holds no maps is ignored without a message.
                if (mobileMapPackage.getLoadStatus() == LoadStatus.LOADED && !mobileMapPackage.getMaps().isEmpty()) {
                    map = mobileMapPackage.getMaps().get(0);
                    // A toast appears only on the FAILED_TO_LOAD transition. The map is put on the
                    // view only after it has finished loading, and the last extent is restored
                    // after that.
                    map.addLoadStatusChangedListener(loadStatusChangedEvent -> {
                        if (loadStatusChangedEvent.getNewLoadStatus() == LoadStatus.FAILED_TO_LOAD) {
                            Toast.makeText(CContext.getContext(), "Karte konnte nicht geladen werden.", Toast.LENGTH_SHORT).show();
                        }
                    });

                    map.addDoneLoadingListener(() -> {
                        mapView.setMap(map);

                        Envelope envelope = ((MainActivity) CContext.getContext()).getLastExtent();
                        if (envelope != null) {
                            ((MainActivity) CContext.getContext()).mMapView.setViewpointAsync(new Viewpoint(envelope));
                        }
                    });

                    map.loadAsync();
                }
            });

        } else {
            // The online branch mirrors the offline one, but builds the map directly from the item
            // URL.
            map = new ArcGISMap(mapItem.getItemURL());
            map.addLoadStatusChangedListener(loadStatusChangedEvent -> {
                if (loadStatusChangedEvent.getNewLoadStatus() == LoadStatus.FAILED_TO_LOAD) {
                    Toast.makeText(CContext.getContext(), "Karte konnte nicht geladen werden.", Toast.LENGTH_SHORT).show();
                }
            });

            map.addDoneLoadingListener(() -> {
                mapView.setMap(map);

                Envelope envelope = ((MainActivity) CContext.getContext()).getLastExtent();
                if (envelope != null) {
                    ((MainActivity) CContext.getContext()).mMapView.setViewpointAsync(new Viewpoint(envelope));
                }
            });
            map.loadAsync();
        }
    }

    /**
     * Adds vector data as operational layers: offline items come from a local geodatabase, online
     * items from a feature service table URL.
     */
    private void addVectordata(MapItem item) {
        if (item.isOffline()) {

            Geodatabase geoDb = new Geodatabase(item.getPath());

            geoDb.addDoneLoadingListener(() -> {
                if (geoDb.getLoadStatus() == LoadStatus.LOADED) {
                    // Every table in the geodatabase becomes its own feature layer, and all of
                    // them share the same internal name, so removeDeletedLayerFromMap later
                    // removes all of them at once.
                    for (GeodatabaseFeatureTable geodatabaseFeatureTable : geoDb.getGeodatabaseFeatureTables()) {

                        geodatabaseFeatureTable.loadAsync();

                        FeatureLayer featureLayer = new FeatureLayer(geodatabaseFeatureTable);
                        featureLayer.setName(item.getInternalName());

                        map.getOperationalLayers().add(featureLayer);

                    }
                } else {
                    // Load failures are only logged; the user sees no message.
                    String error = "Error loading geodatabase: " + geoDb.getLoadError().getMessage();
                    ExceptionController.logMessage(error);
                }
            });
            geoDb.loadAsync();
        } else {
            // The online branch adds a single feature layer for the table URL.
            ServiceFeatureTable serviceFeatureTable = new ServiceFeatureTable(item.getTableURL());

            FeatureLayer featureLayer = new FeatureLayer(serviceFeatureTable);
            featureLayer.setName(item.getInternalName());  //Name anstelle von Tabellenname

            map.getOperationalLayers().add(featureLayer);
        }

        ((MainActivity) CContext.getContext()).mMapView.setMap(map);
    }

    /**
     * Adds a map image layer from getURL_Filename and names it so isLayerInMap and
     * removeDeletedLayerFromMap can find it.
     */
    private void addMapImageLayer(MapItem item) {
        ArcGISMapImageLayer mapImageLayer = new ArcGISMapImageLayer(item.getURL_Filename());
        mapImageLayer.setName(item.getInternalName());  //Name anstelle von Tabellenname

        map.getOperationalLayers().add(mapImageLayer);
        ((MainActivity) CContext.getContext()).mMapView.setMap(map);
    }

    /**
     * Requests a single WMS layer whose name is the item's display name. The layer is added only
     * after it has loaded, and a failed load is dropped without notice.
     */
    private void addWMService(MapItem item) {
        List<String> layerNames = new ArrayList<>();
        layerNames.add(item.getName());

        WmsLayer wmsLayer = new WmsLayer(item.getURL_Filename(), layerNames);

        wmsLayer.addDoneLoadingListener(() -> {
            if (wmsLayer.getLoadStatus() == LoadStatus.LOADED) {

                map.getOperationalLayers().add(wmsLayer);
                ((MainActivity) CContext.getContext()).mMapView.setMap(map);
            }
        });
        wmsLayer.loadAsync();
    }

    /**
     * Searches both operational and base layers. OpenStreetMap is matched by its attribution text
     * instead of a name, because addBasemap never renames that layer.
     */
    private boolean isLayerInMap(String internalName) {
        List<Layer> layers = new ArrayList<>();
        layers.addAll(map.getOperationalLayers());
        layers.addAll(map.getBasemap().getBaseLayers());

        for (Layer layer : layers) {
            if (internalName.equals(BASEMAP_OSM_NAME)) {
                if (layer.getAttribution().equals("© OpenStreetMap contributors")) {
                    return true;
                }
            } else if (layer.getName().equals(internalName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Replaces userMaps with the list from igInterface. On an exception, the error is logged and
     * userMaps stays the empty list assigned just before.
     */
    public void loadUserMapsFromLicenseService() {
        try {
            userMaps = new ArrayList<>();
            userMaps = igInterface.getAppdataServices();
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }


    /**
     * Rebuilds both offline lists from the files under MAP_DIRECTORY. It is called from init's
     * background thread and after each successful download.
     */
    public void loadOfflineMaps() {

        offlineBasemaps.clear();

        File file = new File(MAP_DIRECTORY, MapController.BASEMAP_DIRECTORY);
        if (file.exists()) {

            // Only names containing .tpk are listed. A null result, for example when the path is
            // not a readable directory, is skipped.
            String[] entries = file.list((dir, name) -> name.contains(".tpk"));
            if (entries != null) {

                for (String name : entries) {
                    // The internal name is the file name without .tpk, so "Roads Home.tpk" becomes
                    // "Roads Home", the same name addOfflineBasemap later gives the layer.
                    String internalName = name.replace(".tpk", "");

                    // The basemap kind is taken from the localized menu label found in the file
                    // name. A .tpk whose name holds none of the three labels is not listed.
                    if (name.contains(ResourceProvider.getString(R.string.menu_icon_satellit))) {
                        offlineBasemaps.add(new MapItem("Basemap", internalName, BASEMAP_SATELLIT_NAME, name, false));
                    } else if (name.contains(ResourceProvider.getString(R.string.menu_icon_strassen))) {
                        offlineBasemaps.add(new MapItem("Basemap", internalName, BASEMAP_STREETS_NAME, name, false));
                    } else if (name.contains(ResourceProvider.getString(R.string.menu_icon_topo))) {
                        offlineBasemaps.add(new MapItem("Basemap", internalName, BASEMAP_TOPO_NAME, name, false));
                    }
                }
            }
        }

        offlineUserMaps.clear();
        File fileWebMap = new File(MAP_DIRECTORY, MapController.USERMAP_DIRECTORY);
        if (fileWebMap.exists()) {
            // Accepts tile packages, geodatabases and any entry whose name contains webmap, which
            // includes the *_webmap folders written by downloadMap.
            String[] entries = fileWebMap.list((dir, name) -> name.contains(".geodatabase") || name.contains(".tpk") || name.contains("webmap"));

            if (entries != null) {
                for (String name : entries) {
                    // Everything from the first dot on is cut, so "park.v2.geodatabase" gives
                    // "park". A folder named "Trees_webmap" has no dot and keeps its full name.
                    String internalName = name.split("\\.")[0];

                    // The checks run in this order, so a .tpk whose name also contains webmap is
                    // still listed as a tiled layer. Whatever is left is a .geodatabase entry.
                    if (name.contains(".tpk")) {
                        offlineUserMaps.add(new MapItem("Esri TiledLayer", internalName, false, name, false));
                    } else if (name.contains("webmap")) {
                        offlineUserMaps.add(new MapItem("Esri WebMap", internalName, false, name, false));
                    } else {
                        offlineUserMaps.add(new MapItem("Esri FeatureService", internalName, false, name, false));
                    }
                }
            }
        }
    }

    /**
     * Restores the selection saved as JSON under selected_maps. Without that key, the current list
     * stays as it is.
     */
    private void loadSelectedMaps() {
        SharedPreferences sharedPreferences = CContext.getContext().getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        Type type = new TypeToken<List<MapItem>>() {
        }.getType();

        if (sharedPreferences.contains("selected_maps")) {
            String json = sharedPreferences.getString("selected_maps", "");
            selectedMapItems = gson.fromJson(json, type);
        }
    }

    /**
     * Posts an indeterminate progress notification for a download and keeps the builder on the
     * item so updateNotification can change it.
     */
    private void showNotification(MapItem mapItem) {

        String message = mapItem.isVectordataIG() ? "Vektordaten werden heruntergeladen" : "Download wird vorbereitet";

        notificationManagerCompat = NotificationManagerCompat.from(CContext.getContext());
        // The channel id used here and the channel created below share the same text, so on newer
        // Android versions the notification is posted to that channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(CContext.getContext(), "Download Hintergrunddaten");

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        builder.setContentTitle(mapItem.getName())
                .setContentText(message)
                .setSmallIcon(R.drawable.mi_map_download)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setColor(ResourceProvider.getColor(R.color.colorPrimaryDark))
                .setSound(alarmSound)
                .setOnlyAlertOnce(true);

        // Show an indeterminate progress bar
        builder.setProgress(0, 100, true);
        // Storing the builder on the item lets later progress and result updates edit this same
        // notification.
        mapItem.setNotificationBuilder(builder);

        // Notification channels exist only from Android 8.0 on. Creating a channel again with an
        // id that already exists does not add a second channel, so this runs on every download.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = (NotificationManager) CContext.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence name = "Download Hintergrunddaten";
            NotificationChannel channel = new NotificationChannel((String) name, name, NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(channel);
        }

        // The item's hashCode is the notification id. Each later notify with the same item
        // therefore replaces this notification instead of adding one, as long as that hashCode
        // stays the same.
        notificationManagerCompat.notify(mapItem.hashCode(), builder.build());
    }

    /**
     * Switches the bar to determinate progress, progressValue out of maxValue, and reposts it
     * under the item's id. Items without a builder are ignored. informUser passes 0 and 0, which
     * removes the bar.
     */
    private void updateNotification(MapItem mapItem, int progressValue, int maxValue, String status) {
        if (mapItem.getNotificationBuilder() != null) {
            mapItem.getNotificationBuilder().setContentText(status)
                    .setProgress(maxValue, progressValue, false);

            notificationManagerCompat.notify(mapItem.hashCode(), mapItem.getNotificationBuilder().build());
        }
    }

    /**
     * Ends a download. On error, the notification shows a generic error text and the full message
     * appears in a dialog. On success, the notification is updated, a snackbar is shown, the
     * offline folders are rescanned and the menu is refreshed so the new file appears.
     */
    private void informUser(MapItem mapItem, String message, boolean error) {

        if (error) {
            if (notificationManagerCompat != null) {
                updateNotification(mapItem, 0, 0, "Es ist ein Fehler aufgetreten.");
            }
            NotifyUser.showMessage("Hinweis", message);
        } else {
            if (notificationManagerCompat != null) {
                updateNotification(mapItem, 0, 0, message);
            }

            NotifyUser.showSnackbarMapController(mapItem.getName() + ": "+ message);

            loadOfflineMaps();
            ((MainActivity) CContext.getActivity()).checkMenuItems();
        }
    }

    /**
     * Uses the iterator's remove so entries can be deleted while the list is being walked.
     */
    private void clearAllBasemaps() {
        Iterator<MapItem> iterator = selectedMapItems.iterator();

        while (iterator.hasNext()) {
            if (iterator.next().isBasemap()) {
                iterator.remove();
            }
        }
    }

    /**
     * Gives the online list a single placeholder entry carrying a notice text when no user maps
     * were loaded.
     */
    public void needsEmptyLayerItem() {
        if (userMaps == null || userMaps.size() == 0) {
            userMaps = new ArrayList<>();
            userMaps.add(new MapItem("no license", false, "Die Funktion ist für Sie zur Zeit nicht freigeschaltet.", null, null, false));
        }
    }

    public boolean hasOfflineMaps() {
        return !offlineBasemaps.isEmpty() || !offlineUserMaps.isEmpty();
    }

    /**
     * Takes a deleted item off the map. Base and operational layers are removed by internal name,
     * every match included, while a web map is dropped by replacing the whole map with an empty
     * one.
     */
    public void removeDeletedLayerFromMap(MapItem item) {

        // Nothing changes if no layer with that name is shown.
        boolean layerIsInMap = isLayerInMap(item.getInternalName());

        if (layerIsInMap) {
            if (item.isEsriBasemap() || item.isTiledLayer()) {
                Iterator<Layer> iterator2 = map.getBasemap().getBaseLayers().iterator();

                while (iterator2.hasNext()) {
                    if (iterator2.next().getName().equals(item.getInternalName())) {
                        iterator2.remove();
                    }
                }
            } else if (item.isWebMap()) {
                map = new ArcGISMap(SpatialReferences.getWebMercator());
                mapView.setMap(map);
            } else {
                Iterator<Layer> iterator = map.getOperationalLayers().iterator();

                while (iterator.hasNext()) {
                    if (iterator.next().getName().equals(item.getInternalName())) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Builds the menu list for itemId. The online menu gets a header, the fixed online basemaps, a
     * second header and userMaps. Any other id gets the offline basemaps and the offline user maps
     * between the same headers.
     */
    public List<MapItem> getListMapItems(int itemId) {

        listMapItems.clear();
        listMapItems.add(new MapItem(ResourceProvider.getString(R.string.menu_icon_general_data), null, null, false));

        if (itemId == R.id.menu_item_online_layer) {
            // The selected flag passed here is overwritten by the loop below.
            listMapItems.add(new MapItem(ResourceProvider.getString(R.string.menu_icon_strassen), BASEMAP_STREETS_NAME, ResourceProvider.getString(R.string.tileDownloadServiceURLStreets), isLayerInMap(BASEMAP_STREETS_NAME)));
            listMapItems.add(new MapItem(ResourceProvider.getString(R.string.menu_icon_satellit), BASEMAP_SATELLIT_NAME, ResourceProvider.getString(R.string.tileDownloadServiceURLSatellit), isLayerInMap(BASEMAP_SATELLIT_NAME)));
            listMapItems.add(new MapItem(ResourceProvider.getString(R.string.menu_icon_topo), BASEMAP_TOPO_NAME, ResourceProvider.getString(R.string.tileDownloadServiceURLTopo), isLayerInMap(BASEMAP_TOPO_NAME)));
            listMapItems.add(new MapItem(BASEMAP_OSM_NAME, BASEMAP_OSM_NAME, null, isLayerInMap(BASEMAP_OSM_NAME)));

            listMapItems.add(new MapItem(ResourceProvider.getString(R.string.menu_icon_spec), null, null, false));
            listMapItems.addAll(userMaps);

        } else {
            // The offline lists are shared, so setting selected below also changes the entries
            // kept in offlineBasemaps and offlineUserMaps.
            listMapItems.addAll(offlineBasemaps);
            listMapItems.add(new MapItem(ResourceProvider.getString(R.string.menu_icon_spec), null, null, false));
            listMapItems.addAll(offlineUserMaps);
        }

        // The selected state of every entry, headers included, is recomputed from what the map
        // currently shows. Online Esri basemaps are looked up by their esri id, the name
        // addBasemap gives their layer.
        for (MapItem item : listMapItems) {
            item.setSelected(isLayerInMap(item.isEsriBasemap() && !item.isOffline() ? item.getEsri_id() : item.getInternalName()));
        }

        return listMapItems;
    }

    /**
     * Marks every saved selection entry as selected and returns the live list, not a copy, so a
     * caller that edits it changes the controller's selection.
     */
    public List<MapItem> getSelectedMapItems() {
        for (MapItem item : selectedMapItems) {
            item.setSelected(true);
        }

        return selectedMapItems;
    }

    /**
     * Starts a download for the item on a new thread. Basemaps and tiled layers get their
     * notification later, after the naming dialog, so none is shown here for them.
     */
    public void prepareDownloadMapItem(MapItem mapItem) {

        if (!mapItem.isEsriBasemap() && !mapItem.isTiledLayer()) {
            showNotification(mapItem);
        }

        new Thread(() -> {

            try {
                // Credentials are checked before any route is chosen. A failure goes straight to
                // the catch block and is reported as a download error.
                AGSClient.getInstance().checkCredentials();

                // Route order matters: items flagged by isVectordataIG come first, then feature
                // services and web maps, and everything else is treated as a tile download.
                if (mapItem.isVectordataIG()) {
                    downloadIGVectordata(mapItem);

                } else if(mapItem.isFeatureService()){
                    downloadLayer(mapItem);
                }

                else if (mapItem.isWebMap()) {
                    prepareDownloadWebMap(mapItem);

                } else {
                    prepareDownloadBasemap(mapItem);
                }

            } catch (Exception e) {
                // An error here is shown twice: once through informUser's dialog and once through
                // ExceptionController.
                informUser(mapItem, mapItem.getName() + " konnte nicht heruntergeladen werden. Fehler: " + e.getMessage(), true);

                ExceptionController.showException(e);
            }
        }).start();
    }

    /**
     * Runs the igInterface download on yet another thread and turns its outcome into a success or
     * an error message.
     */
    private void downloadIGVectordata(MapItem mapItem) {

        new Thread(() -> {
            try {
                igInterface.downloadVectordata(mapItem);
                informUser(mapItem, "Vektordaten wurden erfolgreich heruntergeladen.", false);

            } catch (Exception e) {
                informUser(mapItem, mapItem.getName() + " konnte nicht heruntergeladen werden. Fehler: " + e.getMessage(), true);
            }
        }).start();
    }

    /**
     * Asks for a name suffix on the UI thread before the tile export. Cancelling the dialog ends
     * the download without notice.
     */
    private void prepareDownloadBasemap(MapItem mapItem) {
        CContext.getActivity().runOnUiThread(() -> {
            LayoutInflater li = CContext.getActivity().getLayoutInflater();
            @SuppressLint("InflateParams") View view = li.inflate(R.layout.dialog_map_name, null);

            Dialog dialog = new Dialog(CContext.getContext());

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);

            TextView title = view.findViewById(R.id.title_name);
            TextView etName = view.findViewById(R.id.name);
            Button btnClose = view.findViewById(R.id.btn_abbrechen);
            Button btnSave = view.findViewById(R.id.btn_save);

            title.setText(mapItem.getName());

            btnClose.setOnClickListener(v -> dialog.cancel());

            btnSave.setOnClickListener(v -> {
                // The typed text is appended to the item's name, so "Streets" and "Home" give
                // "Streets Home". That becomes the .tpk file name, and because it still contains
                // the menu label, loadOfflineMaps can tell the basemap kind from it.
                String name = mapItem.getName() + " " + etName.getText().toString();
                if (!TextUtils.isEmpty(name)) {
                    mapItem.setName(name);
                }

                // The notification and the export start off the UI thread. An exception thrown
                // synchronously is shown here, while later errors arrive through informUser.
                new Thread(() -> {
                    try {

                        showNotification(mapItem);
                        downloadBasemap(mapItem);

                    } catch (Exception e) {
                        Progress.hideDialog();
                        ExceptionController.showException(e);
                    }
                }).start();

                // The dialog closes right away while the download continues in the background.
                dialog.cancel();
            });

            dialog.show();
        });
    }

    /**
     * Exports the tiles of the current visible area into a .tpk file. A null URL does nothing. The
     * layer is loaded first so its scale range can be read.
     */
    private void downloadBasemap(MapItem mapItem) throws Exception {

        String url = mapItem.getURL_Filename();

        if (url != null) {

            try {
                // Fails early when the server cannot be reached. The wrapped exception reaches the
                // caller's catch block.
                Network.reachServer(false, url);
                ArcGISTiledLayer arcGISTiledLayer = new ArcGISTiledLayer(url);

                arcGISTiledLayer.addDoneLoadingListener(() -> {
                    if (arcGISTiledLayer.getLoadStatus() == LoadStatus.LOADED) {
                        // The export covers whatever the view shows when the layer finishes
                        // loading, not when the user pressed save.
                        Envelope envelope = mapView.getVisibleArea().getExtent();

                        ExportTileCacheTask exportTileCacheTask = new ExportTileCacheTask(mapItem.getURL_Filename());

                        // Items for which isEsriBasemap is true use a fixed range from 0 to scale
                        // 500. Other services use the scale range of their own tiled layer.
                        double minScale = 0;
                        double maxScale = 500;

                        if (!mapItem.isEsriBasemap()) {
                            minScale = arcGISTiledLayer.getMinScale();
                            maxScale = arcGISTiledLayer.getMaxScale();
                        }

                        // Generate default export tile cache parameters
                        ListenableFuture<ExportTileCacheParameters> exportTileCacheParametersFuture = exportTileCacheTask.createDefaultExportTileCacheParametersAsync(envelope, minScale, maxScale);
                        exportTileCacheParametersFuture.addDoneListener(() -> {
                            try {
                                // A load error on the export task is reported with the message
                                // asking the user to allow data export for the service, through
                                // the generic catch below.
                                if (exportTileCacheTask.getLoadError() != null) {
                                    throw new Exception(mapItem.getName() + " konnte nicht heruntergeladen werden. Bitte erlauben Sie diesem Service den Export von Daten.");
                                }
                                // Get the export tile cache parameters
                                ExportTileCacheParameters parameters = exportTileCacheParametersFuture.get();

                                String fileName;
                                // Basemap items go to the basemap folder and other tile services
                                // to the user folder, matching where loadOfflineMaps looks for
                                // them.
                                if (mapItem.isEsriBasemap()) {
                                    fileName = new File(MAP_DIRECTORY, MapController.BASEMAP_DIRECTORY).getAbsolutePath();
                                } else {
                                    fileName = new File(MAP_DIRECTORY, MapController.USERMAP_DIRECTORY).getAbsolutePath();
                                }

                                // Create the directory the tile cache is saved to, if needed
                                File mapDirectory = new File(fileName);
                                // A failed mkdirs is only logged, and the export is still
                                // attempted.
                                if (!mapDirectory.exists()) {
                                    if (mapDirectory.mkdirs()) {
                                        Log.i("Arbokat", "Local TileCache directory created.");
                                    } else {
                                        Log.e("Arbokat", "Error creating local TileCache directory.");
                                    }
                                } else {
                                    Log.i("Arbokat", "No local TileCache directory created, one already exists.");
                                }

                                createTileCache(exportTileCacheTask, parameters, fileName, mapItem);

                            } catch (InterruptedException ex) {
                                informUser(mapItem, mapItem.getName() + " konnte nicht heruntergeladen werden. Fehler: TileCacheParameters interrupted: " + ex.getMessage(), true);
                                ex.printStackTrace();
                            } catch (ExecutionException ex) {
                                informUser(mapItem, mapItem.getName() + " konnte nicht heruntergeladen werden. Fehler: Error generating parameters: " + ex.getMessage(), true);
                                ex.printStackTrace();
                            } catch (Exception ex) {
                                informUser(mapItem, mapItem.getName() + " konnte nicht heruntergeladen werden. Fehler: " + ex.getMessage(), true);
                                ex.printStackTrace();
                            }
                        });

                    } else {
                        // The tiled layer failed to load, so no export is tried.
                        informUser(mapItem, mapItem.getName() + " konnte nicht heruntergeladen werden. Bitte versuchen Sie es später erneut.", true);
                    }
                });

                arcGISTiledLayer.loadAsync();
            } catch (Exception e) {
                throw new Exception(e);
            }
        }
    }

    /**
     * Starts the tile export job for the prepared parameters and reports its progress and outcome.
     */
    private void createTileCache(ExportTileCacheTask exportTileCacheTask, ExportTileCacheParameters parameters, String path, MapItem mapItem) {

        // The file is named after the item, for example ".../Basemaps/Streets Home.tpk". No check
        // is made here for an existing file of that name.
        String tpkFileName = path + "/" + mapItem.getName() + ".tpk";

        if (mapItem.isEsriBasemap()) {
            // Basemap items keep only five levels of detail, 10, 13, 16, 19 and 21, instead of the
            // default list, which limits how many tiles are exported.
            parameters.getLevelIDs().clear();
            parameters.getLevelIDs().add(10);
            parameters.getLevelIDs().add(13);
            parameters.getLevelIDs().add(16);
            parameters.getLevelIDs().add(19);
            parameters.getLevelIDs().add(21);
        }

        // The job defines the process of executing the task, i.e. generating the tiles.
        ExportTileCacheJob job = exportTileCacheTask.exportTileCache(parameters, tpkFileName);

        // start job
        job.start();

        // Progress 0 is skipped, so the notification stays indeterminate until the job reports
        // real progress.
        job.addProgressChangedListener(() -> {
            if (job.getProgress() > 0) {
                updateNotification(mapItem, job.getProgress(), 100, "Rasterdaten werden heruntergeladen");
            }
        });

        job.addJobDoneListener(() -> {
            // A null result counts as failure. A message containing Illegal state is replaced by
            // advice to choose a smaller area. Otherwise the additional message and the cause are
            // appended when present.
            if (job.getResult() != null) {
                informUser(mapItem, "Rasterdaten wurden erfolgreich heruntergeladen", false);
            } else {
                String error;
                if (job.getError() != null) {
                    error = job.getError().getMessage();
                    if (error.contains("Illegal state")) {
                        error = "Der ausgewählte Kartenausschnitt ist zu groß. Bitte wählen Sie einen kleineren Ausschnitt (ca. 3x5 km). Sie können auch mehrere Kartenpakete mit unterschiedlichen Namen herunterladen.";

                    } else {
                        if (job.getError().getAdditionalMessage() != null)
                            error += ": " + job.getError().getAdditionalMessage();
                        if (job.getError().getCause() != null && job.getError().getCause().getMessage() != null)
                            error += " Grund: " + job.getError().getCause().getMessage();
                    }
                } else {
                    // When there is neither a result nor an error, a fixed explanation about file
                    // size is used.
                    error = "Tile cache job result null. File size may be too big. Try zooming in before exporting tiles";
                }

                informUser(mapItem, mapItem.getName() + ": Rasterdaten konnten nicht heruntergeladen werden. Fehler: " + error, true);
            }
        });
    }

    /**
     * Generates a local geodatabase for the feature service over the current visible area. The
     * file is named after the item and placed in the user folder, where loadOfflineMaps lists it
     * as a feature service.
     */
    private void downloadLayer(MapItem mapItem) {
        // create synchronize task
        GeodatabaseSyncTask geodatabaseSyncTask = new GeodatabaseSyncTask(mapItem.getURL_Filename());

        geodatabaseSyncTask.loadAsync();
        // There is no load-status check here, so any failure shows up when the parameters future
        // is read.
        geodatabaseSyncTask.addDoneLoadingListener(() -> {

            Envelope envelope = ((MainActivity) CContext.getContext()).mMapView.getVisibleArea().getExtent();
            ListenableFuture<GenerateGeodatabaseParameters> defaultParameters = geodatabaseSyncTask.createDefaultGenerateGeodatabaseParametersAsync(envelope);
            defaultParameters.addDoneListener(() -> {
                try {
                    GenerateGeodatabaseParameters parameters = defaultParameters.get();
                    // Attachments are left out of the download.
                    parameters.setReturnAttachments(false);
                    String path = new File(MAP_DIRECTORY, MapController.USERMAP_DIRECTORY + File.separator + mapItem.getName() + ".geodatabase").getAbsolutePath();
                    GenerateGeodatabaseJob geodatabaseJob = geodatabaseSyncTask.generateGeodatabase(parameters, path);
                    geodatabaseJob.start();

                    // Zero progress is skipped, so the indeterminate bar from showNotification
                    // stays until real progress arrives.
                    geodatabaseJob.addProgressChangedListener(() -> {
                        int progress = geodatabaseJob.getProgress();
                        if (progress > 0) {
                            updateNotification(mapItem, progress, 100, "Vektordaten werden heruntergeladen");
                        }
                    });
                    // Success is judged by job status. A failed job without an error object still
                    // produces a generic message.
                    geodatabaseJob.addJobDoneListener(() -> {
                        if (geodatabaseJob.getStatus() == Job.Status.SUCCEEDED) {
                            informUser(mapItem, "Vektordaten wurden erfolgreich heruntergeladen", false);
                        } else if (geodatabaseJob.getError() != null) {
                            informUser(mapItem, mapItem.getName() + ": Vektordaten konnten nicht heruntergeladen werden. Fehler: " + geodatabaseJob.getError().getMessage(), true);
                        } else {
                            informUser(mapItem, mapItem.getName() + ": Vektordaten konnten nicht heruntergeladen werden. Fehler: " + "Unknown Error generating geodatabase", true);
                        }
                    });
                } catch (InterruptedException | ExecutionException iE) {
                    Progress.hideDialog();
                    iE.printStackTrace();
                    informUser(mapItem, mapItem.getName() + ": Vektordaten konnten nicht heruntergeladen werden. Fehler: " + iE.getMessage(), true);
                }
            });
        });
    }

    /**
     * Prepares an offline copy of a web map for the current visible area. The local map variable
     * shadows the field, so the displayed map is not touched.
     */
    private void prepareDownloadWebMap(MapItem mapItem) {

        ArcGISMap map = new ArcGISMap(mapItem.getItemURL());
        final OfflineMapTask mapTask = new OfflineMapTask(map);
        // create parameters for the task
        ListenableFuture<GenerateOfflineMapParameters> parametersFuture = mapTask.createDefaultGenerateOfflineMapParametersAsync(mapView.getVisibleArea().getExtent());
        parametersFuture.addDoneListener(() -> {
            // create default generate offline map parameters
            try {
                GenerateOfflineMapParameters parameters = parametersFuture.get();
                parameters.setMaxScale(parameters.getMaxScale());
                // Attachments are neither synced nor returned, and the basemap is included in the
                // package.
                parameters.setAttachmentSyncDirection(GenerateGeodatabaseParameters.AttachmentSyncDirection.NONE);
                parameters.setReturnLayerAttachmentOption(GenerateOfflineMapParameters.ReturnLayerAttachmentOption.NONE);
                parameters.setReturnSchemaOnlyForEditableLayers(false);
                parameters.setIncludeBasemap(true);
                parameters.setMinScale(parameters.getMinScale());
                parameters.getItemInfo().setTitle(parameters.getItemInfo().getTitle());

                // The parameters are checked against what each layer and table supports before any
                // data is written.
                checkCapabilities(mapTask, parameters, mapItem);

            } catch (Exception e) {
                e.printStackTrace();
                informUser(mapItem, mapItem.getName() + ": WebMap konnte nicht heruntergeladen werden. Fehler: " + e.getMessage(), true);
            }
        });
    }

    /**
     * Reads which layers and tables can go offline. Any that cannot stop the download and are
     * listed together in one error message; otherwise downloadMap starts.
     */
    private void checkCapabilities(OfflineMapTask mapTask, GenerateOfflineMapParameters
            parameters, MapItem mapItem) {

        // get offline map capabilities
        ListenableFuture<OfflineMapCapabilities> offlineMapCapabilities = mapTask.getOfflineMapCapabilitiesAsync(parameters);
        offlineMapCapabilities.addDoneListener(() -> {
            try {
                OfflineMapCapabilities capabilities = offlineMapCapabilities.get();
                if (capabilities.hasErrors()) {

                    // display errors for layers that cannot be taken offline
                    List<String> errorList = new ArrayList<>();
                    // For each layer that cannot go offline, the error message is collected and
                    // logged, followed by ". Grund: " and the cause's message when a cause exists.
                    // The table loop below does the same.
                    for (Map.Entry<Layer, OfflineCapability> layer : capabilities.getLayerCapabilities().entrySet()) {
                        if (!layer.getValue().isSupportsOffline()) {
                            StringBuilder stringBuilder = new StringBuilder(layer.getValue().getError().getMessage());
                            ExceptionController.logMessage(layer.getKey().getName() + " cannot be taken offline\nError: " + layer.getValue().getError().getMessage());
                            if (layer.getValue().getError().getCause() != null) {
                                ExceptionController.logMessage("cause is: " + layer.getValue().getError().getCause().getMessage());
                                stringBuilder.append(". Grund: ");
                                stringBuilder.append(layer.getValue().getError().getCause().getMessage());
                            }
                            errorList.add(stringBuilder.toString());
                        }
                    }

                    // display errors for tables that cannot be taken offline
                    for (Map.Entry<FeatureTable, OfflineCapability> table : capabilities.getTableCapabilities().entrySet()) {
                        if (!table.getValue().isSupportsOffline()) {
                            StringBuilder stringBuilder = new StringBuilder(table.getValue().getError().getMessage());

                            ExceptionController.logMessage(table.getKey().getTableName() + " cannot be taken offline\nError : " + table.getValue().getError().getMessage());
                            if (table.getValue().getError().getCause() != null) {
                                ExceptionController.logMessage("cause is: " + table.getValue().getError().getCause().getMessage());
                                stringBuilder.append(". Grund: ");
                                stringBuilder.append(table.getValue().getError().getCause().getMessage());
                            }
                            errorList.add(stringBuilder.toString());
                        }
                    }

                    // The entries are joined with ", ", so two errors A and B give "A, B".
                    StringBuilder errorText = new StringBuilder();
                    for (int i = 0; i < errorList.size(); i++) {
                        errorText.append(errorList.get(i));
                        if (i < errorList.size() - 1) {
                            errorText.append(", ");
                        }
                    }

                    informUser(mapItem, mapItem.getName() + ": WebMap kann nicht heruntergeladen werden. Folgende Layer/Tabellen konnten nicht heruntergeladen werden: " + errorText.toString(), true);
                } else {
                    // if no errors, generate the offline map
                    downloadMap(mapTask, parameters, mapItem);
                }

            } catch (Exception e) {
                informUser(mapItem, mapItem.getName() + ": WebMap kann nicht heruntergeladen werden. Fehler: " + e.getMessage(), true);
                e.printStackTrace();
            }
        });
    }

    /**
     * Runs the offline map job into a folder named after the map's title plus _webmap, for example
     * "Trees_webmap", which loadOfflineMaps lists as a web map.
     */
    private void downloadMap(OfflineMapTask mapTask, GenerateOfflineMapParameters parameters, MapItem mapItem) {
        // set name for data file
        File localFile = new File(MAP_DIRECTORY, MapController.USERMAP_DIRECTORY + File.separator + parameters.getItemInfo().getTitle() + "_webmap");
        // An earlier download with the same title is deleted first, so the job writes into an
        // empty folder.
        if (localFile.exists()) {
            CUtil.deleteRecursive(localFile);
        }
        localFile.mkdirs();

        final GenerateOfflineMapJob generateOfflineMapJob = mapTask.generateOfflineMap(parameters, localFile.getAbsolutePath());
        generateOfflineMapJob.start();

        // Progress is read on every job change, and zero values are skipped as in the other jobs.
        generateOfflineMapJob.addJobChangedListener(() -> {

            int progress = generateOfflineMapJob.getProgress();

            if (progress > 0) {
                updateNotification(mapItem, progress, 100, "wird heruntergeladen");
            }
        });

        generateOfflineMapJob.addJobDoneListener(() -> {

            // Any status other than SUCCEEDED is treated as an error, and its message is taken
            // from the job's error object.
            if (generateOfflineMapJob.getStatus() != Job.Status.SUCCEEDED) {
                String e = generateOfflineMapJob.getError().getMessage();

                informUser(mapItem, mapItem.getName() + ": WebMap konnte nicht heruntergeladen werden. Fehler: " + e, true);
            } else {

                GenerateOfflineMapResult result = generateOfflineMapJob.getResult();

                // A successful job can still carry per-layer or per-table errors. In that case the
                // download is reported as partial, naming the layers and tables that failed.
                if (!result.hasErrors()) {
                    informUser(mapItem, "WebMap wurde erfolgreich heruntergeladen", false);
                } else {

                    List<String> errorList = new ArrayList<>();

                    // collect the layer and table errors
                    if (result.getLayerErrors().size() > 0) {
                        for (Map.Entry<Layer, ArcGISRuntimeException> layerErrors : result.getLayerErrors().entrySet()) {
                            // Here each entry starts with the layer or table name rather than the
                            // error text used in checkCapabilities, and the cause is appended when
                            // present.
                            StringBuilder stringBuilder = new StringBuilder(layerErrors.getKey().getName());
                            ExceptionController.logMessage("Error occurred when taking " + layerErrors.getKey().getName() + " offline\nError : " + layerErrors.getValue().getMessage());
                            if (layerErrors.getValue().getCause() != null) {
                                ExceptionController.logMessage("cause is: " + layerErrors.getValue().getCause().getMessage());
                                stringBuilder.append(". Grund: ");
                                stringBuilder.append(layerErrors.getValue().getCause().getMessage());
                            }
                            errorList.add(stringBuilder.toString());
                        }
                    }
                    if (result.getTableErrors().size() > 0) {
                        for (Map.Entry<FeatureTable, ArcGISRuntimeException> tableErrors : result.getTableErrors().entrySet()) {
                            StringBuilder stringBuilder = new StringBuilder(tableErrors.getKey().getTableName());
                            ExceptionController.logMessage("Error occurred when taking " + tableErrors.getKey().getTableName() + " offline\nError : " + tableErrors.getValue().getMessage());
                            if (tableErrors.getValue().getCause() != null) {
                                ExceptionController.logMessage("cause is: " + tableErrors.getValue().getCause().getMessage());
                                stringBuilder.append(". Grund: ");
                                stringBuilder.append(tableErrors.getValue().getCause().getMessage());
                            }
                            errorList.add(stringBuilder.toString());
                        }
                    }

                    // Joined with ", " in the same way as the capability errors.
                    StringBuilder errorText = new StringBuilder();
                    for (int i = 0; i < errorList.size(); i++) {
                        errorText.append(errorList.get(i));
                        if (i < errorList.size() - 1) {
                            errorText.append(", ");
                        }
                    }

                    informUser(mapItem, mapItem.getName() + ": WebMap wurde nur zum Teil heruntergeladen. Folgende Layer/Tabellen konnten nicht heruntergeladen werden: " + errorText.toString(), true);
                }
            }
        });
    }
}
