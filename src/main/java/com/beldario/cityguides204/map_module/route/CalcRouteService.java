/*
 * Background service that computes walking distances between consecutive points of one route,
 * using an offline GraphHopper graph, and stores each distance in the point's distance column.
 * onHandleIntent reads the points for the mapId extra in my_order, routes each point to the next,
 * writes the result, then sets the last point's distance to 0 and broadcasts a completion action.
 * The graph is loaded on the first distance request and kept in a field for the later pairs.
 */
package com.beldario.cityguides204.map_module.route;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.beldario.cityguides204.database.RoutePointsDbHelper;
import com.beldario.cityguides204.helper.MyPreferencesManager;

import java.io.File;
import java.util.HashMap;

public class CalcRouteService extends IntentService {
    final String LOG_TAG = "CalcRouteService";
    final String ROUTING_TYPE = "Foot";
    /**
     * Null until the first generateDistance call loads it; later pairs handled by this instance
     * reuse it.
     */
    GraphHopper graphHopper;

    public CalcRouteService() {
        super("CalcRouteService");
    }

    /**
     * Returns the routed distance as the string form of a double. It returns an empty string if
     * the graph cannot be loaded or routing throws, so an empty value can be written to the
     * database.
     */
    private String generateDistance(double fromLat, double fromLon, double toLat, double toLon) {
        if (graphHopper == null) {
            try {
                loadGraphStorage();
            } catch (Exception eE) {
                Log.d(LOG_TAG, "Неудалось подключить карту");
                return "";
            }
        }
        String distance ="";
        GHResponse res = null;
        Log.d(LOG_TAG, "fromLat= "+fromLat);
        Log.d(LOG_TAG, "fromLon= "+fromLon);
        Log.d(LOG_TAG, "toLat= "+toLat);
        Log.d(LOG_TAG, "toLon= "+toLon);
        // Пролаживем маршрут
        try {
            // Uses bidirectional Dijkstra and turns off instructions, since only the total
            // distance is read from the response.
            GHRequest req = new GHRequest(fromLat, fromLon, toLat, toLon)
                    .setAlgorithm("dijkstrabi");
            req.getHints().put("instructions", false);

            req.getHints().put("douglas.minprecision", 1);

            res = graphHopper.route(req);
            distance = String.valueOf(res.getDistance());

        } catch (Exception ex) {
            Log.d(LOG_TAG, "Ошибка при прокладке маршрута");
        }
        return distance;
    }

    /**
     * Подлючаем выбранную карту
     */
    private void loadGraphStorage () {
        MyPreferencesManager preferencesManager = new MyPreferencesManager(this);
        String offlineMapName = preferencesManager.loadStringPreferences("offline_map_name");

        // Strips the archive suffix from the stored file name; a preference of city.zip gives the
        // graph folder mobotex/city-gh under external storage.
        offlineMapName = offlineMapName.replace(".zip", "");

        graphHopper = new GraphHopper().forMobile();

        File file;
        graphHopper.setCHWeighting("fastest");

        // ROUTING_TYPE is the constant Foot, so the else branch always builds the folder path.
        if ("car".equals(ROUTING_TYPE)) {
            Log.d(LOG_TAG, "Auto");
            file = new File(Environment.getExternalStorageDirectory(),
                    "/mobotex/");
        } else {
            Log.d(LOG_TAG, "Foot");
            file = new File(Environment.getExternalStorageDirectory(),
                    "/mobotex/" + offlineMapName + "-gh/");
        }

        // A load failure propagates to generateDistance, which then returns an empty distance for
        // that pair.
        graphHopper.load(file.getAbsolutePath());
        Log.d(LOG_TAG, "found graph " + graphHopper.getGraphHopperStorage().toString() + ", nodes:" +
                            graphHopper.getGraphHopperStorage().getNodes());
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        Log.d(LOG_TAG, "Начинаем расчет растояния");
        // Тут считаем растояние между точками в маршруте и сохраняем в БД
        String mapId = intent.getStringExtra("mapId");
        if (mapId != null) {
            RoutePointsDbHelper routePointsDbHelper = new RoutePointsDbHelper(this);
            // Ordering by my_order makes indexes i and i+1 neighbours along the route.
            SparseArray<HashMap<String, String>> routePoints = routePointsDbHelper.selectOrderedBy(
                    new String[] { "name",
                                   "id",
                                   "latitude",
                                   "longitude"
                    }, "map_id=?", new String[] { mapId }, "my_order ASC");

            // Перебираем все результаты
            for (int i=0; i < routePoints.size(); i++) {
                HashMap<String, String> point = routePoints.get(i);
                HashMap<String, String> nextPoint;
                // Если это не последний то берем следующий
                if (i+1 < routePoints.size()) {
                    nextPoint = routePoints.get(i+1);
                } else { // Если последний то проверяем растояние от последней до первой
                    nextPoint = routePoints.get(0);
                }
                // The coordinates are stored as text and must parse as numbers, because
                // Double.valueOf throws otherwise.
                String distance = generateDistance(Double.valueOf(point.get("latitude")),
                                                   Double.valueOf(point.get("longitude")),
                                                   Double.valueOf(nextPoint.get("latitude")),
                                                   Double.valueOf(nextPoint.get("longitude")));

                ContentValues conValues = new ContentValues();
                conValues.put("distance", distance);
                Log.d(LOG_TAG, "От "+point.get("name"));
                Log.d(LOG_TAG, "до " + nextPoint.get("name"));
                Log.d(LOG_TAG, "расстояние равно= "+distance);

                // Each point's distance is the distance to its successor, written by the point's
                // row id.
                routePointsDbHelper.update(conValues, "id=?", new String[] {point.get("id")});
            }
            if (routePoints.size() > 0) {
                // Для последней в маршруте поставим растояние 0
                HashMap<String, String> lastPoint = routePoints.get(routePoints.size() - 1);
                ContentValues conValues = new ContentValues();
                conValues.put("distance", 0);
                routePointsDbHelper.update(conValues, "id=?", new String[] {lastPoint.get("id")});

                routePointsDbHelper.close();
            }
            // Sent whenever mapId is present, even for a route with no points.
            Intent execIntent = new Intent("com.beldario.CALC_DISTANCE_BTW_MARKERS_COMPLETE");
            sendBroadcast(execIntent);
        }
    }
}
