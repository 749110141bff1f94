/*
 * Turns string-keyed database rows into coordinates, looks up a point's map name through the
 * markers and map list tables, and wraps rows into MarkersSorted objects that carry their distance
 * from a location. sortData reads the sort type from preferences, writes it to the static
 * MarkersSorted.sortType and then sorts in reverse of MarkersSorted's natural order. Each lookup
 * opens and closes its own database objects.
 */
package com.beldario.cityguides204.map_module;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.cityguides204.database.MapListDb;
import com.beldario.cityguides204.database.MarkersDb;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.helper.Settings;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class MapHelper {

    /**
     * Stays null with the no-argument constructor, and sortData then uses sort type 0.
     */
    MyPreferencesManager myPreferencesManager;

    public MapHelper(){}

    public MapHelper(MyPreferencesManager prefs){
        myPreferencesManager = prefs;
    }

    /**
     * Get point latitude parsing a HashMap
     * @param record - a HashMap with data
     * @return - latitude, or 0 if it is missing or not a number
     */
    protected double getLatitudeFromHashMap(HashMap<String, String> record) {
        // A value such as "59.93" parses to 59.93, while "abc" or a missing key gives 0.
        double lat = 0;
        if (record != null) {
            String la = record.get("latitude");
            if (la != null)
                try {
                    lat = Double.parseDouble(la);
                } catch (NumberFormatException e) {
                    lat = 0;
                }
            else
                lat = 0;
        } else
            lat = 0;
        return lat;
    }

    /**
     * Return a longitude of a place parsing a hashmap
     * @param record - a hashmap with data
     * @return - longitude, or 0 if it is missing or not a number
     */
    protected double getLongitudeFromHashMap(HashMap<String, String> record) {
        double lon = 0;
        if (record != null) {
            String lo = record.get("longitude");
            if (lo != null) {
                try {
                    lon = Double.parseDouble(lo);
                } catch (NumberFormatException e) {
                    lon = 0;
                }
            } else
                lon = 0;
        } else
            lon = 0;
        return lon;
    }

    /**
     * Get a point type by server id
     * @param ctx - a context
     * @param serverId - a point server id
     * @return - the map name of the point, or an empty string
     */
    public String getPointTypeByServerId(Context ctx, String serverId) {
        // Works in two steps: the markers row gives map_id, then the map list gives map_name. An
        // empty or null serverId returns "" before any query. The map list is queried only when
        // its table exists, and both tables are closed before returning.
        String pointType = "";
        Settings settings = new Settings();
        String dbFileName = settings.getDbFileName(ctx, "MapHelper");
        MarkersDb markersTable = new MarkersDb(ctx, dbFileName);
        if (serverId == null || serverId.equals("")) {
            markersTable.close();
            return pointType;
        } else {
            SparseArray<HashMap<String, String>> array = markersTable.select(new String[]{"map_id"}
                    , "server_id=?", new String[]{serverId});
            if (array.size() > 0) {
                String mapId = array.get(0).get("map_id");

                if (!mapId.equals("")) {
                    MapListDb mapListDb = new MapListDb(ctx, dbFileName);
                    if(mapListDb.hasTable()){
                        SparseArray<HashMap<String, String>> array1 = mapListDb.select(
                                new String[] {"map_name"}, "map_id=?", new String[]{mapId}, null, null, null, null);
                        if (array1.size() > 0)
                            pointType = array1.get(0).get("map_name");
                    }
                    mapListDb.close();
                }
            }
        }
        markersTable.close();
        return pointType;
    }

    /**
     * Returns null for a null input. Distance is in kilometres and is 0 when there is no current
     * location; a point counts as recommended only when its "recommended" value is exactly "1".
     */
    public MarkersSorted[] sortData(Location currentLocation, SparseArray<HashMap<String, String>> unSortedArray) {

        int type = 0;
        if (myPreferencesManager != null) {
            type = myPreferencesManager.loadIntPreferences("maplist_sort_type");
            Log.d("MapHelper", "sortType = " + type);
        }
        MarkersSorted[] result = null;
        if (unSortedArray == null) {
            return null;
        }
        if (unSortedArray.size() < 300) {
            unSortedArray.size();
        }
        result = new MarkersSorted[unSortedArray.size()];
        // Set before the objects are built and sorted; because the field is static, it applies to
        // every MarkersSorted instance.
        MarkersSorted.sortType = type;
        for (int i = 0; i < unSortedArray.size(); i++) {
            HashMap<String, String> record = unSortedArray.get(i);
            Location pointLocation = new Location("itemLocation");
            // Coordinates are narrowed to float before being set on the Location, and unparsable
            // ones become 0, 0.
            float lat = (float) getLatitudeFromHashMap(record);
            float lon = (float) getLongitudeFromHashMap(record);
            pointLocation.setLatitude(lat);
            pointLocation.setLongitude(lon);

            float dist;
            if (currentLocation != null)
                dist = currentLocation.distanceTo(pointLocation);
            else
                dist = 0;
            // distanceTo returns metres, so 2500 m becomes 2.5.
            dist /= 1000; // kilometres (km)
            String rs = record.get("recommended");
            boolean isRecommended = false;
            if (rs != null)
                isRecommended = rs.equals("1");

            result[i] = new MarkersSorted(record, dist, isRecommended);
        }
        // Sorts in reverse of the order defined by MarkersSorted's compareTo.
        Arrays.sort(result, Collections.reverseOrder());

        Log.d("MapHelper", "markersUnSortedArray = " + result.length);
        return result;
    }
}
