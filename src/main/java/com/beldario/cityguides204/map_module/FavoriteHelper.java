/*
 * Keeps a place's favorite flag in step across the app's stores and views. Click listeners read
 * the current state with checkObjectIdInDB, then insert a new favorite row, turn an existing row
 * back into a favorite, or ask for confirmation and delete. Each write goes to the MarkersDbHelper
 * store and is copied by updateFavoriteInMarkersTable into the markers database file. checkMarker
 * then redraws the star or label and, when a map is given, refreshes that map's fragment, while
 * updateCircle redraws the favorite counter. A cached list of favorite server ids answers
 * checkObjectIdInDBFast without a query.
 */
package com.beldario.cityguides204.map_module;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.android.gms.maps.GoogleMap;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.DbManager;
import com.beldario.cityguides204.database.MarkersDb;
import com.beldario.cityguides204.database.MarkersDbHelper;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.helper.SubActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.mapsforge.map.android.view.MapView;

public class FavoriteHelper {
    Context context;
    SubActivity subActivity=null;
    /**
     * Cache of server ids that are favorite for this appId, filled by getFavoritesServerIds. It is
     * rebuilt in the constructor and after each map-list click, not after contact-page clicks, so
     * checkObjectIdInDBFast reflects the database as of the last rebuild.
     */
    ArrayList<String> favoritesServerId = new ArrayList<String>();
    String appId;
    final String LOG_TAG = "FavoriteHelper";
    public FavoriteHelper(Context context){
        this.context = context;
        // subActivity stays null for any other context, and every sendEvent call below checks for
        // that.
        if (context instanceof SubActivity)
            subActivity = (SubActivity) context;
        Settings settings = new Settings();
        appId = settings.getAppId(context);

        // Queries on construction, so the cache is filled before any checkObjectIdInDBFast call.
        getFavoritesServerIds();
    }

    /**
     * Removes the favorites row matching the marker's server_id, then writes favorite=0 into the
     * markers database so both stores agree.
     */
    final void deleteFavoritePointFromDB(HashMap<String, String> marker){
        String serverId = marker.get("server_id");
        final String[] COLUMNS_WHERE_STRING_ARRAY = {serverId};

        DbManager dbManager = new MarkersDbHelper(context);
        dbManager.delete("server_id=?", COLUMNS_WHERE_STRING_ARRAY);
        dbManager.closeDatabase();
        updateFavoriteInMarkersTable(serverId,0);
    }


    final void insertFavorite(HashMap<String, String>marker){
        String serverId = marker.get("server_id");
        ContentValues cv= new ContentValues();
        for (String key : marker.keySet()) cv.put(key, marker.get(key));
        // The copy is forced to favorite=1, and the detail keys below are dropped so they are not
        // written with the row.
        cv.put("favorite", 1);
        cv.remove("tel_ext");
        cv.remove("website");
        cv.remove("email");
        cv.remove("opening_hours");
        cv.remove("descriptionUrl");
        cv.remove("descriptionAuthor");
        cv.remove("ratingPlus");
        cv.remove("ratingMinus");
        cv.remove("description");
        DbManager dbManager = new MarkersDbHelper(context);
        // app_id is added only when the database version is 5 or more and an app id is set.
        // Otherwise the row has no app_id, and getFavoritesServerIds, which filters on app_id=?,
        // will not cache it.
        if (dbManager.databaseVersion()>=5 && !appId.equals("")){
            cv.put("app_id",appId);
        }

        dbManager.insert(cv);
        dbManager.closeDatabase();
        updateFavoriteInMarkersTable(serverId, 1);
    }
    /**
     * asks for confirmation, then sets this marker as not favorite
     */
    final void showDeleteDialog(final HashMap<String, String> marker, final View icon, final CircleView circleView, final CircleSmallView circleSmallView, final boolean isHaveRoutes){


        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setMessage(context.getString(R.string.default_are_you_sure));
        adb.setPositiveButton(context.getString(R.string.default_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                // On OK the row is deleted before checkMarker runs, so the star redraws as not
                // favorite. No map is passed, so no map fragment is refreshed; the counter is
                // recounted afterwards. Cancel does nothing.
                deleteFavoritePointFromDB(marker);
                final String serverId = marker.get("server_id");
                checkMarker(serverId,icon,null,null);
                updateCircle(circleView, circleSmallView, isHaveRoutes);
            }
        });
        adb.setNegativeButton(context.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        adb.show();

    }

    /**
     * Redraws the counter from a fresh count. The small circle is shown only when the count is
     * exactly 1 with no routes and it is currently gone. At 0 it is hidden and the big circle is
     * brought to the front. For example, going from 0 to 1 favorite shows it, while going from 2
     * to 3 changes only the number. Nothing happens when circleView is null.
     */
    final void updateCircle(CircleView circleView, CircleSmallView circleSmallView, boolean isHaveRoutes) {
        if (circleView!=null) {
            int favoriteCount = getFavoriteCount();
            circleView.setCircleTextWithAnimate("" + favoriteCount);
            if (favoriteCount == 1 && !isHaveRoutes) {
                if (circleSmallView != null && circleSmallView.getVisibility()==View.GONE) {
                    circleSmallView.showCircleWithAnimate();
                }
            } else if (favoriteCount == 0) {
                if (circleSmallView != null) {
                    circleView.bringToFront();
                    circleSmallView.hideCircleWithAnimate();
                }
            }
        }
    }

    /**
     * Turns an existing favorites row back into a favorite. Only favorite=1, plus app_id when
     * allowed, is written by server_id, so the row's other columns keep their stored values.
     */
    final void updateFavorite(HashMap<String,String> marker){
        String serverId = marker.get("server_id");
        ContentValues cv= new ContentValues();
        cv.put("favorite", 1);
        cv.remove("tel_ext");
        cv.remove("website");
        cv.remove("email");
        cv.remove("opening_hours");
        cv.remove("descriptionUrl");
        cv.remove("descriptionAuthor");
        cv.remove("ratingPlus");
        cv.remove("ratingMinus");
        DbManager dbManager = new MarkersDbHelper(context);
        if (dbManager.databaseVersion()>=5 && !appId.equals("")){
            cv.put("app_id",appId);
        }
        dbManager.update(cv, "server_id=?", new String[]{serverId});
        dbManager.closeDatabase();
        updateFavoriteInMarkersTable(serverId, 1);
    }

    /**
     * Writes the flag into the markers database opened from settings.getDbFileName. This is a
     * separate store from the favorites table the other methods use, and it is called after every
     * favorites write.
     */
    private void updateFavoriteInMarkersTable(String serverId, int isFavorite){
        ContentValues cv= new ContentValues();
        cv.put("favorite", isFavorite);
        Settings settings = new Settings();
        MarkersDb markersDbHelper = new MarkersDb(context,settings.getDbFileName(context, "FavoriteHelper"));
        markersDbHelper.update(cv, "server_id=?", new String[]{serverId});
        markersDbHelper.closeDatabase();
    }
    /**
     * When mapView is a mapsforge MapView or gMap is non-null, context must be a SuperMapActivity,
     * because it is cast without a check. The matching fragment saves its position, reloads its
     * markers and recenters before the button is redrawn.
     */
    public void checkMarker(final String serverId, final View button, View mapView, GoogleMap gMap){

        if (mapView instanceof MapView){
            ((SuperMapActivity) context).mapOsmForgeFragment.saveLastCoordinate();
            ((SuperMapActivity) context).mapOsmForgeFragment.refreshAllMarkers();
            ((SuperMapActivity)context).mapOsmForgeFragment.chooseMapCenter();
        } else if (gMap != null) {
            Log.d(LOG_TAG, "googleMap!=null");
            ((SuperMapActivity) context).myMapFragment.saveLastCoordinate();
            ((SuperMapActivity) context).myMapFragment.refreshAllMarkers(true);
            ((SuperMapActivity)context).myMapFragment.chooseMapCenter();
        }


        // Only state 0 counts as favorite. Both 1 (row present with the flag off) and 2 (no row)
        // draw the add-to-favorite form.
        int check = checkObjectIdInDB(serverId);//2 - not found 0 - favorite 1 - not favorite
        ImageView image = null;
        TextView text = null;
        // A text view gets a label and an image view gets a filled or outlined star; any other
        // view is left unchanged.
        if (button instanceof ImageView){
            image = (ImageView) button;
        }
        if (button instanceof TextView){
            text = (TextView) button;
        }
        if(check==0) {
            if (text != null) {
                text.setText(context.getResources().getString(R.string.contact_page_in_favorite));
            } else if (image != null) {
                Picasso.with(context).load(R.drawable.ic_star_black_36dp ).into(image);
            }
        } else {
            if (text != null) {
                text.setText(context.getResources().getString(R.string.contact_page_to_favorite_button));
            } else if (image != null) {
                Picasso.with(context).load(R.drawable.ic_star_border_black_36dp ).into(image);
            }
        }

    }
    /**
     * looks up the favorite state of the marker
     * @param serverId server id of the marker
     * @return 2-not found 0-favorite 1-not favorite
     */
    public int checkObjectIdInDB(String serverId){
        MarkersDbHelper markersDbHelper = new MarkersDbHelper(context);
        // result starts at 2, so when ensureTableExists returns false the method reports the
        // marker as not found.
        int result = 2;
        if (markersDbHelper.ensureTableExists()){
            SparseArray<HashMap<String, String>> selectMap = markersDbHelper.select(new String[]{"favorite"}, "server_id=?", new String[]{serverId});
            markersDbHelper.closeDatabase();
            if (selectMap.size()>0){
                // Reads the row at key 0; any favorite value other than "1" counts as not
                // favorite.
                if (selectMap.get(0).get("favorite").equals("1"))
                    result = 0;
                else
                    result = 1;
            } else {
                result =2;
            }
        }
        markersDbHelper.closeDatabase();
        return result;
    }

    public boolean checkObjectIdInDBFast(String serverId){
        return favoritesServerId.contains(serverId);
    }

    /**
     * Counts every row with favorite=1, with no app_id filter. The table is created first, so an
     * empty store yields 0.
     */
    protected int getFavoriteCount(){
        MarkersDbHelper markersDbHelper = new MarkersDbHelper(context);
        markersDbHelper.createTableIfMissing();
        SparseArray<HashMap<String, String>> markers = markersDbHelper.select(new String[]{"id"}, "favorite=?", new String[]{"1"});
        markersDbHelper.closeDatabase();
        return markers.size();
    }
    public void getFavoritesServerIds(){
        MarkersDbHelper markersDbHelper = new MarkersDbHelper(context);
        if (markersDbHelper.ensureTableExists()){
            // Only rows whose app_id equals this appId are cached, so rows stored without app_id
            // are left out. The list is cleared only after the query runs, so a missing table
            // keeps the previous contents.
            SparseArray<HashMap<String, String>> selectMap = markersDbHelper.select(new String[]{"server_id"}, "favorite=? AND app_id=?", new String[]{"1",appId});
            markersDbHelper.closeDatabase();
            favoritesServerId.clear();
            for (int i=0;i<selectMap.size() ;i++){
                HashMap<String, String> map = selectMap.get(i);
                favoritesServerId.add(map.get("server_id"));
            }
        }
    }
    /**
     * Wires the contact-page favorite button. Each click re-reads the state from the database
     * rather than the cache. It then deletes after confirmation (state 0), inserts a new row (2)
     * or flips an existing row to favorite (1), and redraws the button and any given map.
     */
    public void setFavoriteClickListener(final View button, final HashMap<String, String> marker, final View mapView, final GoogleMap googleMap){
        final String serverId = marker.get("server_id");
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (subActivity!=null) subActivity.sendEvent("favorites","contact page","loads");
                int favState = checkObjectIdInDB(serverId);
                if (favState==0){ //favorite
                    if (subActivity!=null) subActivity.sendEvent("favorites","contact page","delete press");
                    AlertDialog.Builder adb = new AlertDialog.Builder(context);
                    adb.setMessage(context.getString(R.string.default_are_you_sure));
                    adb.setPositiveButton(context.getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            deleteFavoritePointFromDB(marker);
                            checkMarker(serverId, button, mapView, googleMap);
                            // After a confirmed delete, the open info window is hidden, but only
                            // when the host is a SuperMapActivity with an infoWindowHelper.
                            if (context instanceof SuperMapActivity){
                                SuperMapActivity smAct = (SuperMapActivity) context;
                                if (smAct.infoWindowHelper!=null)smAct.infoWindowHelper.hideInfoWindow();
                            }

                        }
                    });
                    adb.setNegativeButton(context.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    });
                    adb.show();
                } else if (favState==2){ //marker not found in favorites table

                    if (subActivity!=null) subActivity.sendEvent("favorites","contact page","insert press");
                    insertFavorite(marker);
                    checkMarker(serverId, button, mapView, googleMap);

                }else{//value is not favorite
                    if (subActivity!=null) subActivity.sendEvent("favorites","contact page","update press");
                    updateFavorite(marker);
                    checkMarker(serverId, button, mapView, googleMap);
                }

            }
        });
    }

    /**
     * Map-list variant of the click handling. Deletion goes through showDeleteDialog, no map is
     * refreshed, the counter circles are updated, and the favorites cache is rebuilt after every
     * click.
     */
    public void setOnClickListenerFromMarkers(final ImageView imageView, final HashMap<String,String> marker, final CircleView circleView, final CircleSmallView circleSmallView, final boolean isHaveRoutes) {
        final String serverId = marker.get("server_id");
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (subActivity!=null) subActivity.sendEvent("favorites","map list","loads");
                int favState = checkObjectIdInDB(serverId);

                if (favState==0) { //favorite
                    if (subActivity!=null) subActivity.sendEvent("favorites","map list","delete press");
                    showDeleteDialog(marker, imageView, circleView, circleSmallView, isHaveRoutes);

                } else if (favState==2){ //marker not found in favorites table

                    if (subActivity!=null) subActivity.sendEvent("favorites","map list","insert press");
                    insertFavorite(marker);
                    checkMarker(serverId, imageView,null, null);
                    updateCircle(circleView, circleSmallView, isHaveRoutes);

                } else{
                    if (subActivity!=null) subActivity.sendEvent("favorites","map list","update press");
                    updateFavorite(marker);
                    checkMarker(serverId, imageView,null,null);
                    updateCircle(circleView, circleSmallView, isHaveRoutes);
                }

                // Runs right after the click, before a delete dialog is answered, so a confirmed
                // delete reaches the cache only at the next click.
                getFavoritesServerIds();
            }
        });
    }
}
