/*
 * Describes one map layer or basemap entry, read by Gson from JSON under the serialized names
 * shown or built by the constructors for offline, online and basemap cases. The type string drives
 * the classification: isBasemap, isDownloadable, getDrawableId and getPath compare it against
 * fixed labels, and isOSM checks esri_id. The isOffline flag marks a downloaded copy; it changes
 * the internal name, the action icon and equality. The attached notification builder is transient,
 * so Gson leaves it out.
 */
package com.evnoren.arbokatapp_for_arcgis.model.item;

import androidx.core.app.NotificationCompat;

import com.google.gson.annotations.SerializedName;
import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.controller.MapController;
import com.evnoren.arbokatapp_for_arcgis.controller.ResourceProvider;

import java.io.File;
import java.util.Objects;

public class MapItem {

    @SerializedName("RowId")
    private Integer row_id;

    @SerializedName("CloudId")
    private String cloudId;

    @SerializedName("Katastername")
    private String katastername;

    @SerializedName("Type")
    private String type;

    @SerializedName("Servicename")
    private String name;

    @SerializedName("ItemId")
    private String item_id = "";

    @SerializedName("UrlFilename")
    private String url_filename;

    @SerializedName("SizeMB")
    private int size;

    @SerializedName("Public")
    private boolean isPublic;

    /**
     * These three fields have no SerializedName, so Gson maps them by their field names.
     */
    private String esri_id;
    private boolean isOffline;
    private boolean isSelected;

    private transient NotificationCompat.Builder notificationBuilder;

    /**
     * Copies field by field; the notification builder reference is shared with the source, not
     * duplicated.
     */
    public MapItem(MapItem copy) {
        row_id = copy.row_id;
        cloudId = copy.cloudId;
        katastername = copy.katastername;
        type = copy.type;
        name = copy.name;
        item_id = copy.item_id;
        url_filename = copy.url_filename;
        size = copy.size;
        isPublic = copy.isPublic;
        esri_id = copy.esri_id;
        isOffline = copy.isOffline;
        isSelected = copy.isSelected;
        notificationBuilder = copy.notificationBuilder;
    }

    /**
     * Builds an offline item with no esri_id and no item_id.
     */
    public MapItem(String _type, String _name, boolean _isPublic, String _filename, boolean _selected) {
        name = _name;
        type = _type;
        isPublic = _isPublic;
        url_filename = _filename;
        isSelected = _selected;
        isOffline = true;
    }

    /**
     * Builds an online item identified by item_id; isOffline stays false.
     */
    public MapItem(String _type, boolean _isPublic, String _name, String _item_id, String _filename, boolean _selected) {
        type = _type;
        isPublic = _isPublic;
        name = _name;
        item_id = _item_id;
        url_filename = _filename;
        isSelected = _selected;
    }

    /**
     * Type becomes "Basemap" only when an esri_id is given; with a null esri_id the type stays
     * null, so every type check returns false and the item is neither basemap nor offline.
     */
    public MapItem(String _name, String _esri_id, String _filename, boolean _selected) {
        if(_esri_id != null)
        type = "Basemap";
        esri_id = _esri_id;
        name = _name;
        url_filename = _filename;
        isSelected = _selected;
    }

    /**
     * Builds an offline item of any type that still keeps an esri_id.
     */
    public MapItem(String _type, String _name, String _esri_id, String _filename, boolean _selected) {
        name = _name;
        type = _type;
        esri_id = _esri_id;
        url_filename = _filename;
        isSelected = _selected;
        isOffline = true;
    }

    public boolean isBasemap(){
        // Esri basemaps plus tiled, map image, WMS and web map layers count as basemaps; feature
        // services and "Vectordaten (evnoren)" items do not.
        return (type != null && (type.equals("Basemap") || isTiledLayer() || isMapImageLayer() || isWMService() || isWebMap()));
    }

    private boolean isOSM() {
        return (esri_id != null && esri_id.equals("OpenStreetMap"));
    }
    public String getEsri_id(){
        return esri_id;
    }

    public String getType() {
        return type;
    }

    public boolean isEmptyLayerItem() {
        return (type != null && type.equals("no license"));
    }

    public boolean isEsriBasemap() {
        return (type != null && type.equals("Basemap"));
    }
    public boolean isTiledLayer() {
        return (type != null && type.equals("Esri TiledLayer"));
    }
    public boolean isMapImageLayer() {
        return (type != null && type.equals("Esri MapService"));
    }
    public boolean isFeatureService() {
        return (type != null && type.equals("Esri FeatureService"));
    }
    public boolean isWMService() {
        return (type != null && type.equals("WMS"));
    }
    public boolean isVectordataIG() {
        return (type != null && type.equals("Vectordaten (evnoren)"));
    }
    public boolean isWebMap() {
        return (type != null && type.equals("Esri WebMap"));
    }
    public boolean isDownloadable() {
        // OSM, WMS, map image and "no license" items are excluded; every other type, including a
        // null type, counts as downloadable.
        return !(isOSM() || isWMService() || isMapImageLayer() || isEmptyLayerItem());
    }

    public boolean needsCredential() {
        return !isPublic;
    }

    public String getName() {
        return name;
    }
    public String getInternalName() {
        String result = name;
        // For example, name "Park" gives "Park offline" when offline and "Park" otherwise; a null
        // name yields "null offline" or null.
        if (isOffline) result += " " + "offline";
        return result;
    }

    public String getItemURL() {
        // Appends item_id to the item_url string resource.
        return ResourceProvider.getString(R.string.item_url) + item_id;
    }
    public String getURL_Filename(){
        return url_filename;
    }

    public String getTableURL() {
        // Here url_filename holds the service URL; a stored "X" yields "X/0".
        return url_filename + "/0";
    }
    /**
     * Esri basemaps go under Basemaps/<url_filename> and evnoren vector data under
     * Nutzerdaten/<name>.geodatabase, so renaming such an item moves its path. Everything else
     * goes under Nutzerdaten/<url_filename>.
     */
    public String getPath() {
        if (isEsriBasemap()) return new File(MapController.MAP_DIRECTORY, "Basemaps" + File.separator + getURL_Filename()).getAbsolutePath();
        else if (isVectordataIG()) return new File(MapController.MAP_DIRECTORY, "Nutzerdaten" + File.separator + getName() + ".geodatabase").getAbsolutePath();
        else return new File(MapController.MAP_DIRECTORY, "Nutzerdaten" + File.separator + getURL_Filename()).getAbsolutePath();
    }

    public int getDrawableId() {
        if( isEsriBasemap()) {
            // A Basemap item needs a non-null esri_id, since switching on null throws
            // NullPointerException; unknown ids fall through to the icons below.
            switch (esri_id) {
                case "Imagery With Labels (Hybrid)": return R.drawable.basemap_esri_image;
                case "Streets": return R.drawable.basemap_esri_street;
                case "Topographic": return R.drawable.basemap_esri_topo;
                case "OpenStreetMap": return R.drawable.basemap_openstreetmap;
            }

        }

        if (isVectordataIG())
            return R.drawable.outline_layers_gray;

        // Other types get the blue layer icon, "no license" items an info icon.
        if (!isEmptyLayerItem())
            return R.drawable.outline_layers_blue;
        else
            return R.drawable.mi_info;

    }

    public int getActionDrawableId() {
        // Offline items offer delete, online ones download.
        if (isOffline)  return R.drawable.delete;
        else            return R.drawable.download_green;
    }

    public NotificationCompat.Builder getNotificationBuilder() {
        return notificationBuilder;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public boolean isOffline() {
        return isOffline;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setNotificationBuilder(NotificationCompat.Builder notificationBuilder) {
        this.notificationBuilder = notificationBuilder;
    }

    /**
     * Type, name and offline state count, so a map and its offline copy differ, while items
     * differing in selection or file compare equal. hashCode uses the same three fields.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        MapItem item = (MapItem) obj;
        return  Objects.equals(type, item.type) && Objects.equals(name, item.name) && isOffline == item.isOffline;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name, isOffline);
    }

}
