/*
 * Reorders one map's route points by a swap search, aiming for the smallest summed walking
 * distance, on the IntentService worker thread. It reads the points in my_order order and swaps
 * each adjacent pair in turn, writing every swapped order back to the route points table. After
 * each swap it reroutes the affected legs on an offline GraphHopper graph and records the route's
 * total against the order that produced it. When every pass is done it writes the order with the
 * smallest recorded total and broadcasts a completion intent. The database helper and the lazily
 * loaded graph are fields that all the helper methods share.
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
import java.util.Map;
import java.util.Stack;

/**
 * Сервис для расчета оптимального маршрута по точкам.
 * 1) Получает массив точек из БД, отсортированных по my_order
 * 2) Находим длину маршрута при текущем порядке и записываем ее в hashmap
 * 3) Для каждой пары соседних точек:
 *   а) соседние точки меняются местами
 *   б) все точки изменяют свой my_order в БД
 *   в) снова получаем массив точек с новым порядком
 *   г) пересчитываем расстояния между затронутыми точками
 * 4) Находим наименьшую длину маршрута
 * 5) Записываем соответствующий ей порядок в БД
 */

public class RouteCalcService extends IntentService{
    final String LOG_TAG = "RouteCalcService";
    RoutePointsDbHelper routePointsTable;
    private String mapId;
    private Stack<Integer> stack = new Stack<Integer>();
    /**
     * Compared with "car" in loadGraphStorage; any other value selects the per-map graph folder.
     */
    final String ROUTING_TYPE = "Foot";
    /**
     * Loaded on the first generateDistance call and reused for every later leg.
     */
    GraphHopper tmpHopp;

    public RouteCalcService() {
        super("RouteCalcService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every select in this run is limited to rows whose map_id equals this extra.
        mapId = intent.getStringExtra("mapId");
        autoDistanceCollector();
    }

    /**
     * Makes size × (size−1) passes; with 4 points that is 4 × 3 = 12 recorded totals. Each pass
     * rereads the points with their distances, snapshots the id order, records its total, swaps
     * positions i and i+1, persists the result, then recomputes only the legs that the swap
     * touched.
     */
    private void autoDistanceCollector(){
        Log.d(LOG_TAG, "Начинаем расчет растояния");
        HashMap<Double, String[]> orderedList = new HashMap<Double, String[]>();
        routePointsTable = new RoutePointsDbHelper(this);
        String[] markersListHelper = { "name", "id", "latitude", "longitude" };
        // Only the size of this first list matters: it sets the pass counts, and the list is
        // replaced by the reloaded one after every swap.
        SparseArray<HashMap<String, String>> markersList = routePointsTable.select(markersListHelper, "map_id=?", new String[]{mapId}, "my_order ASC");

        for (int k = markersList.size(); k > 0; k--) { // Всего порядков
            for (int i = 0; i < markersList.size()-1; i++) { // Всего маркеров

                String[] helperArray2 = {"name", "id", "latitude", "longitude", "distance"};
                SparseArray<HashMap<String, String>> markersListIn = routePointsTable.select(helperArray2, "map_id=?", new String[]{mapId}, "my_order ASC");

                // Holds point ids indexed by the current my_order; this local hides the field of
                // the same name.
                String[] stack = new String[markersListIn.size()]; // Массив на изменение порядка

                for (int j = 0; j < markersListIn.size(); j++) {
                    HashMap<String, String> current = markersListIn.get(j);
                    Log.d(LOG_TAG, "stack= " + current.get("id"));
                    stack[j] = current.get("id");
                }

                if (i==0) {
                    getTotalDistance(markersListIn);
                }
                Double values = getTotalDistance(markersListIn);
                // The map is keyed by total, so when two orders give the same total only the one
                // recorded later is kept. Cloning keeps the swap below from altering the stored
                // snapshot.
                orderedList.put(values, stack.clone());
                // Меняем местами
                String helper = stack[i + 1];
                stack[i + 1] = stack[i];
                stack[i] = helper;
                // Записываем новый порядок в БД
                setNewOrderToDb(stack);
                // Получаем новый порядок
                markersList = routePointsTable.select(new String[]{"name", "id", "latitude", "longitude", "distance"}, "map_id=?", new String[]{mapId}, "my_order ASC");


                // Расстоение от i-1 к i (если есть из чего)
                if (i-1 >= 0) {
                    // The point now at i−1 has a new successor, so its stored leg is rerouted.
                    HashMap<String, String> extraPoint = markersList.get(i - 1);
                    HashMap<String, String> currentPoint = markersList.get(i);
                    updateDistance(extraPoint, currentPoint);
                }

                // расстоение от i+1 к i+2 (есть)
                if (i+2 < markersList.size()){
                    HashMap<String, String> currentPoint = markersList.get(i + 1);
                    HashMap<String, String> extraPoint2 = markersList.get(i + 2);
                    updateDistance(currentPoint, extraPoint2);
                    updateDistance(markersList.get(i), currentPoint); // и от i к i+1
                }else { // Если нет для пересчета i+2, пересчитываем i -> i+1
                    HashMap<String, String> currentPoint = markersList.get(i);
                    HashMap<String, String> extraPoint2 = markersList.get(i + 1);
                    updateDistance(currentPoint, extraPoint2);
                }

                // The last point has no outgoing leg, so its distance is set to 0 and adds nothing
                // to the total.
                HashMap<String, String> lastPoint = markersList.get(markersList.size() - 1);
                ContentValues cvLast = new ContentValues();
                cvLast.put("distance", 0);
                routePointsTable.update(cvLast, "id=?", new String[]{lastPoint.get("id")});

                getTotalDistance(markersList);
                Log.d(LOG_TAG, "-- new stack next --");
            }
            Log.d(LOG_TAG, "-- new block stack --");
        }
        // Runs after all sweeps, then closes the helper and tells listeners the new order is
        // stored.
        calcSmallDistance(orderedList);
        routePointsTable.closeDatabase();
        sendBroadcast(new Intent("com.beldario.CALC_MARKERS_ORDER_COMPLETE"));
    }

    /**
     * A minValue of 0 means "not set", so the first key always replaces it and each smaller key
     * after that wins. For example, totals of 1200.0, 950.5 and 1010.0 give 950.5. A null or empty
     * map writes nothing.
     */
    private void calcSmallDistance(HashMap<Double, String[]> all){

        if (all!=null && !all.isEmpty()) {
            Double minValue = 0.0;
            for (Map.Entry<Double, String[]> entry : all.entrySet()) {
                Double curVal = entry.getKey();
                if (minValue > curVal || minValue == 0) {
                    minValue = curVal;
                }
            }
            Log.d(LOG_TAG, "min value is " + minValue);
            Log.d(LOG_TAG, "order is " + all.get(minValue).toString());
            setNewOrderToDb(all.get(minValue));
        }
    }

    /**
     * Routes from first to second and stores the length on first's row. An empty result from
     * generateDistance is stored as is.
     */
    private void updateDistance(HashMap<String, String> first, HashMap<String, String> second){
        String distanceString = generateDistance(Double.valueOf(first.get("latitude")), Double.valueOf(first.get("longitude")),
                Double.valueOf(second.get("latitude")), Double.valueOf(second.get("longitude")));
        Log.d(LOG_TAG, "distanceString= " + distanceString);
        ContentValues cv = new ContentValues();
        cv.put("distance", distanceString);
        routePointsTable.update(cv, "id=?", new String[]{first.get("id")});
    }

    /**
     * Sums the distance column of every point. Any value that fails to parse, including null or an
     * empty string, makes the whole result 0.
     */
    private double getTotalDistance(SparseArray<HashMap<String, String>> updatedContent){
        double values = 0;
        for (int v = 0; v < updatedContent.size(); v++){
            HashMap<String, String> currentItem = updatedContent.get(v);
            try {
                double distanceItem = Double.parseDouble(currentItem.get("distance"));
                Log.d(LOG_TAG, "distance item= " + distanceItem);
                values +=distanceItem;

            } catch (Exception e) {
                Log.d(LOG_TAG, "Integer parse error");
                return 0;
            }
        }
        Log.d(LOG_TAG, "Длина маршрута равна= "+ values);
        return values;
    }

    /**
     * Returns the route length as a string, which GraphHopper gives in meters. If the graph fails
     * to load or routing throws, it returns an empty string.
     */
    private String generateDistance(double fromLat, double fromLon, double toLat, double toLon) {
        if (tmpHopp == null){
            try {
                loadGraphStorage();
            } catch (Exception e) {
                Log.d(LOG_TAG, "Неудалось подключить карту");
                return "";
            }
        }
        Log.d(LOG_TAG, "fromLat= " + fromLat);
        Log.d(LOG_TAG, "fromLon= " + fromLon);
        Log.d(LOG_TAG, "toLat= " + toLat);
        Log.d(LOG_TAG, "toLon= " + toLon);
        try {
            // Uses bidirectional Dijkstra with turn instructions off, since only the distance is
            // read.
            GHRequest req = new GHRequest(fromLat, fromLon, toLat, toLon).setAlgorithm("dijkstrabi");
            req.getHints().put("instructions", false).put("douglas.minprecision", 1);
            GHResponse resp = tmpHopp.route(req);
            return String.valueOf(resp.getDistance());

        }catch (Exception e){
            Log.d(LOG_TAG, "Ошибка при прокладке маршрута");
            return "";
        }


    }

    /**
     * Writes each array index as the my_order of that id. Rows whose ids are not in the array keep
     * their old order.
     */
    private void setNewOrderToDb(String[] res) {
        for (int i = 0; i < res.length; i++) {
            ContentValues cv = new ContentValues();
            cv.put("my_order", i);
            Log.d(LOG_TAG, "new stack= " + res[i]);
            //Передача параметров для обновления
            routePointsTable.update(cv, "id=?", new String[]{res[i]});
        }
    }

    // Подгрузка графа, для оффлайн карт
    private void loadGraphStorage() {
        MyPreferencesManager mySpf = new MyPreferencesManager(this);
        // A stored name such as "city.zip" becomes "city", which selects the "city-gh" graph
        // folder below.
        String folder = mySpf.loadStringPreferences("offline_map_name").replace(".zip", "");
        tmpHopp = new GraphHopper().forMobile();
        tmpHopp.setCHWeighting("fastest");
        File sphereDirectory;
        if (ROUTING_TYPE.equals("car")) {
            Log.d(LOG_TAG, "Auto");
            sphereDirectory = new File(Environment.getExternalStorageDirectory(), "/mobotex/");
        } else {
            Log.d(LOG_TAG, "Foot");
            sphereDirectory = new File(Environment.getExternalStorageDirectory(), "/mobotex/" + folder + "-gh/");
        }
        // Loads an already prepared graph from external storage. It assigns nothing to tmpHopp if
        // this throws; the caller catches the exception.
        tmpHopp.load(sphereDirectory.getAbsolutePath());
        Log.d(LOG_TAG, "found graph " + tmpHopp.getGraphHopperStorage().toString() + ", nodes:" + tmpHopp.getGraphHopperStorage().getNodes());

    }
}
