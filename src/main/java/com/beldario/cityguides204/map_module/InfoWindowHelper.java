/*
 * The info window at the foot of a map screen for the selected point: its name, details, the
 * favourite star, a route from my position, and adding it to a day route. On a day route's map it
 * also moves the point up or down the route's order. The listeners it wires read the selected
 * item, the route order (stack, newOrder) and my position from here.
 */
package com.beldario.cityguides204.map_module;

import android.content.ContentValues;
import android.location.Location;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.RoutePointsDbHelper;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.map_module.route.RoutePointSaveHelper;

import java.util.HashMap;

public class InfoWindowHelper {
    final String LOG_TAG = "InfoWindowHelper";
    SuperMapActivity superMapActivity;
    MyPreferencesManager myPreferencesManager;
    /**
     * The point the window shows.
     */
    HashMap<String, String> item;
    /**
     * Route point ids in route order, and the position the shown point is to move to.
     */
    String[] stack;
    int newOrder;
    /**
     * Set once the order arrows have moved newOrder, so the apply button reorders.
     */
    boolean isChangeEditMode;
    double myLatitude;
    double myLongitude;

    ViewGroup infoWindow;
    TextView nameTv, detailsTv, orderTv;
    ImageView favoriteIv, routingIv, addRouteIv, orderUp, orderDown;
    View orderLayout;
    Button applyBtn;

    public InfoWindowHelper(SuperMapActivity superMapActivity) {
        this.superMapActivity = superMapActivity;
        myPreferencesManager = new MyPreferencesManager(superMapActivity);
        infoWindow = (ViewGroup) superMapActivity.findViewById(R.id.super_map_info_window_container);
        superMapActivity.getLayoutInflater().inflate(R.layout.info_window, infoWindow);
        nameTv = (TextView) infoWindow.findViewById(R.id.info_window_name);
        detailsTv = (TextView) infoWindow.findViewById(R.id.info_window_details);
        favoriteIv = (ImageView) infoWindow.findViewById(R.id.info_window_favorite);
        routingIv = (ImageView) infoWindow.findViewById(R.id.info_window_routing);
        addRouteIv = (ImageView) infoWindow.findViewById(R.id.info_window_add_route);
        orderLayout = infoWindow.findViewById(R.id.info_window_order_layout);
        orderUp = (ImageView) infoWindow.findViewById(R.id.info_window_order_up);
        orderDown = (ImageView) infoWindow.findViewById(R.id.info_window_order_down);
        orderTv = (TextView) infoWindow.findViewById(R.id.info_window_order_text);
        applyBtn = (Button) infoWindow.findViewById(R.id.info_window_apply);
    }

    private void show(HashMap<String, String> item) {
        this.item = item;
        nameTv.setText(item.get("name"));
        detailsTv.setOnClickListener(new DetailsClickListener(this));
        orderLayout.setVisibility(View.GONE);
        infoWindow.setVisibility(View.VISIBLE);
        infoWindow.bringToFront();
    }

    public void showInfoWindow(HashMap<String, String> item, View mapView, GoogleMap googleMap) {
        show(item);
        FavoriteHelper favoriteHelper = new FavoriteHelper(superMapActivity);
        favoriteHelper.checkMarker(item.get("server_id"), favoriteIv, null, null);
        favoriteHelper.setFavoriteClickListener(favoriteIv, item, mapView, googleMap);
        favoriteIv.setVisibility(View.VISIBLE);
        routingIv.setOnClickListener(new RoutingClickListener(this, myPreferencesManager));
        routingIv.setVisibility(View.VISIBLE);
        addRouteIv.setOnClickListener(new AddRouteClickListener(this, new RoutePointSaveHelper(superMapActivity),
                item.get("server_id"), mapView, googleMap));
        addRouteIv.setVisibility(View.VISIBLE);
    }

    public void showInfoWindowForGuide(HashMap<String, String> item, View mapView, GoogleMap googleMap) {
        showInfoWindow(item, mapView, googleMap);
    }

    /**
     * For a point of a day route: the arrows move it in the route's order, the apply button shows
     * the day and moves the point to another day until the order is changed, then applies it.
     */
    public void showInfoWindowForRoute(HashMap<String, String> item, View mapView, GoogleMap googleMap,
                                       SparseArray<HashMap<String, String>> data, String routeName) {
        showInfoWindow(item, mapView, googleMap);
        addRouteIv.setVisibility(View.GONE);
        stack = new String[data.size()];
        newOrder = 0;
        for (int i = 0; i < data.size(); i++) {
            stack[i] = data.valueAt(i).get("id");
            if (stack[i].equals(item.get("id")))
                newOrder = i;
        }
        isChangeEditMode = false;
        orderTv.setText(String.valueOf(newOrder + 1));
        applyBtn.setText(routeName);
        applyBtn.getBackground().clearColorFilter();
        applyBtn.setOnClickListener(new ReorderOrAddClickListener(this, newOrder, mapView, googleMap));
        orderUp.setOnClickListener(new OrderUpClickListener(this, orderTv, applyBtn, orderUp, orderDown));
        orderDown.setOnClickListener(new OrderDownClickListener(this, orderTv, applyBtn, orderUp, orderDown));
        checkOrderBtns(orderUp, orderDown);
        orderLayout.setVisibility(View.VISIBLE);
    }

    /**
     * For a point offered to the day route routeId: the add button puts it into that route.
     */
    public void showInfoWindowForFavoriteRoute(HashMap<String, String> item, final String routeId) {
        show(item);
        favoriteIv.setVisibility(View.GONE);
        routingIv.setVisibility(View.GONE);
        addRouteIv.setVisibility(View.VISIBLE);
        addRouteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                superMapActivity.saveMapTriggerForAddPointToRoute();
                updateOrderAfterDrag(routeId, null, null, true);
            }
        });
    }

    public void hideInfoWindow() {
        infoWindow.setVisibility(View.GONE);
    }

    public void checkOrderBtns(ImageView orderUp, ImageView orderDown) {
        orderUp.setVisibility(newOrder > 0 ? View.VISIBLE : View.INVISIBLE);
        orderDown.setVisibility(newOrder < stack.length - 1 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Routes on the offline map from my position to the shown point, once the "foot" or "car"
     * graph has loaded.
     */
    public void startMakeRoute(MyPreferencesManager myPreferencesManager, String type) {
        Location location = superMapActivity.myLocationManager.getLocation();
        if (location != null) {
            myLatitude = location.getLatitude();
            myLongitude = location.getLongitude();
        }
        hideInfoWindow();
        if (superMapActivity.mapOsmForgeFragment == null) {
            myPreferencesManager.saveIntPreferences("map_setting_type_user", 2);
            superMapActivity.mapTrigger = "offline_map";
            superMapActivity.replaceFragment();
        }
        superMapActivity.mapOsmForgeFragment.loadGraphStorage(type);
        new MapReadyRouteThread(this).start();
    }

    /**
     * Writes each route point's place in stack as its my_order.
     */
    public void updateDbForNewOrder(View mapView, GoogleMap googleMap, boolean isRefresh) {
        RoutePointsDbHelper routePointsDbHelper = new RoutePointsDbHelper(superMapActivity);
        for (int i = 0; i < stack.length; i++) {
            ContentValues cv = new ContentValues();
            cv.put("my_order", i);
            routePointsDbHelper.update(cv, "id=?", new String[]{stack[i]});
        }
        routePointsDbHelper.closeDatabase();
        if (isRefresh) {
            hideInfoWindow();
            superMapActivity.refreshAllPossibleFragments();
        }
    }

    /**
     * After the shown point was moved to route routeId (or put into it, when it was in no route
     * yet), numbers that route's points 0..n-1 in their order.
     */
    public void updateOrderAfterDrag(String routeId, View mapView, GoogleMap googleMap, boolean isRefresh) {
        String serverId = item.get("server_id");
        RoutePointsDbHelper routePointsDbHelper = new RoutePointsDbHelper(superMapActivity);
        if (routePointsDbHelper.select(new String[]{"id"}, "map_id=? AND server_id=?", new String[]{routeId, serverId}).size() == 0)
            new RoutePointSaveHelper(superMapActivity).savePointByServerId(serverId, routeId);
        SparseArray<HashMap<String, String>> routePoints = routePointsDbHelper.select(new String[]{"id"}, "map_id=?",
                new String[]{routeId}, "my_order ASC");
        routePointsDbHelper.closeDatabase();
        stack = new String[routePoints.size()];
        for (int i = 0; i < routePoints.size(); i++)
            stack[i] = routePoints.valueAt(i).get("id");
        updateDbForNewOrder(mapView, googleMap, isRefresh);
    }
}
