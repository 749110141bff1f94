/*
 * Lets the user pick a route's start and end points, then hands the route to the activity that
 * owns the buttons. The start and end buttons each open a three-item dialog: current location,
 * search or favorites. A location pick is stored and shown at once, while search and favorite
 * picks start another activity for a result, and the caller is expected to pass the answer back
 * through the set*Coordinates and set*Name methods. The generate button checks that both points
 * are set. It then either returns them to RoutingActivity as intent extras or asks EasyMapActivity
 * to draw the route.
 */
package com.beldario.cityguides204.map_module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.map_module.easymap.EasyMapActivity;

import java.math.BigDecimal;

/**
 * Manages route point selection and route generation for RoutingActivity and EasyMapActivity
 */
public class RoutingHelper {

    final String LOG_TAG = "RoutingHelper";

    Context context;
    Tracker tracker;
    MyPreferencesManager myPreferencesManager;
    MyLocationManager myLocationManager;

    Button generate, startPoint, endPoint;
    boolean isByCar;
    /**
     * A value of exactly 0 means "not chosen yet" to clickAtGenerateButton, so a point lying on
     * the equator or the prime meridian counts as unset.
     */
    double startLat = 0.0, startLng = 0.0, endLat = 0.0, endLng = 0.0;

    /**
     * Holds the dialog most recently opened by either point button, so its item listener can close
     * it once a choice is made.
     */
    AlertDialog alertDialog;

    /**
     * The context is cast to Activity when a result is requested and checked against
     * RoutingActivity and EasyMapActivity on generate, so it should be one of those activities.
     * The listeners are attached here, so the buttons respond as soon as the helper exists.
     */
    public RoutingHelper(Context context, Tracker tracker, MyPreferencesManager myPreferencesManager, MyLocationManager myLocationManager, boolean isByCar, Button startPoint, Button endPoint, Button generate) {
        this.context = context;
        this.tracker = tracker;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.myPreferencesManager = myPreferencesManager;
        this.myLocationManager = myLocationManager;
        this.isByCar = isByCar;
        this.generate = generate;

        setStartClickListener();
        setEndClickListener();
        setGenerateClickListener();
    }

    /**
     * Shows the given name, or the stored start coordinates rounded to four places when the name
     * is null or empty. Call setStartCoordinates first, or the fallback text shows the previous
     * point.
     */
    public void setStartName(String nameStart) {
        if (nameStart != null && !nameStart.equals("")) {
            startPoint.setText(nameStart);
        } else {
            startPoint.setText(round(this.startLat, 4) + ", " + round(this.startLng, 4));
        }
    }

    /**
     * Mirror of setStartName for the end button; set the end coordinates first for the same
     * reason.
     */
    public void setEndName(String nameEnd) {
        if (nameEnd != null && !nameEnd.equals("")) {
            endPoint.setText(nameEnd);
        } else {
            endPoint.setText(round(this.endLat, 4) + ", " + round(this.endLng, 4));
        }
    }

    public void setStartCoordinates(double locationLatitude, double locationLongitude) {
        this.startLat = locationLatitude;
        this.startLng = locationLongitude;
    }

    public void setEndCoordinates(double locationLatitude, double locationLongitude) {
        this.endLat = locationLatitude;
        this.endLng = locationLongitude;
    }

    private void setStartClickListener() {
        startPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                clickAtStartButton();
            }
        });
    }

    private void setEndClickListener() {
        endPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                clickAtEndButton();
            }
        });
    }

    private void setGenerateClickListener() {
        generate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                clickAtGenerateButton();
            }
        });
    }

    /**
     * The item index decides the source: 0 is current location, 1 is search, and any other index
     * is favorites. Search and favorites both use request code 464, unlike the 741 used by the end
     * button.
     */
    final void clickAtStartButton() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        final String[] presetValues = new String[]{context.getString(R.string.routing_my_location),context.getString(R.string.default_search), context.getString(R.string.default_favorite)};

        alertDialogBuilder.setSingleChoiceItems(presetValues, -1,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Sent on every selection, before the event that names the chosen source.
                        sendEvent("routing","start point","loads");
                        if (item == 1) { // start point by search
                            sendEvent("routing","start point","by search");
                            Intent searchIntent = new Intent(context, SearchActivity.class);
                            searchIntent.putExtra("master_type", "routing");
                            ((Activity)context).startActivityForResult(searchIntent, 464);
                        } else if (item == 0) { //my location
                            sendEvent("routing","start point","my location");
                            Location loc = myLocationManager.getLocation();
                            if (loc != null) {
                                // A fix outside the stored map borders is replaced by the stored
                                // map centre, with a warning. If no centre is stored, the point
                                // becomes 0, 0, which generate still treats as unset.
                                if (!isUserInMapLocation(loc)) {
                                    startLat = getLatitudeCenter();
                                    startLng = getLongitudeCenter();
                                    Toast.makeText(context, context.getString(R.string.location_outside_the_map), Toast.LENGTH_LONG).show();
                                } else {
                                    startLat = loc.getLatitude();
                                    startLng = loc.getLongitude();
                                }
                                startPoint.setText(round(startLat, 4) + ", " + round(startLng, 4));
                            } else {
                                sendEvent("routing","start point","my location not found");
                                Toast.makeText(context, context.getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
                            }
                        } else { // start point with favorite
                            sendEvent("routing","start point","favorite");
                            Intent favoriteListIntent = new Intent(context, FavoriteListActivity.class);
                            ((Activity)context).startActivityForResult(favoriteListIntent, 464);
                        }

                        // The listener runs after show() has assigned alertDialog, so the field
                        // normally refers to this dialog when the user taps an item.
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                        }
                    }
                });
        // Keeps the dialog so the item listener above can dismiss it.
        alertDialog = alertDialogBuilder.show();
    }

    /**
     * Same flow as clickAtStartButton, but it writes the end fields and uses request code 741.
     */
    final void clickAtEndButton() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        final String [] presetValues = new String[]{context.getString(R.string.routing_my_location),context.getString(R.string.default_search),context.getString(R.string.default_favorite)};

        alertDialogBuilder.setSingleChoiceItems(presetValues, -1,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        sendEvent("routing","end point","loads");
                        if (item == 1) { // end point by search
                            sendEvent("routing","end point","by search");
                            Intent searchIntent = new Intent(context, SearchActivity.class);
                            searchIntent.putExtra("master_type", "routing");
                            ((Activity)context).startActivityForResult(searchIntent, 741);
                        } else if (item == 0) { //my location
                            sendEvent("routing","end point","my location");
                            Location loc = myLocationManager.getLocation();
                            if (loc != null) {
                                if (!isUserInMapLocation(loc)) {
                                    endLat = getLatitudeCenter();
                                    endLng = getLongitudeCenter();
                                    Toast.makeText(context, context.getString(R.string.location_outside_the_map), Toast.LENGTH_LONG).show();
                                } else {
                                    endLat = loc.getLatitude();
                                    endLng = loc.getLongitude();
                                }
                                endPoint.setText(round(endLat, 4) + ", " + round(endLng, 4));
                            } else {
                                sendEvent("routing","end point","my location not found");
                                Toast.makeText(context, context.getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
                            }
                        } else { // end point with favorite
                            sendEvent("routing","end point","favorite");
                            Intent favoriteListIntent = new Intent(context, FavoriteListActivity.class);
                            ((Activity)context).startActivityForResult(favoriteListIntent, 741);
                        }
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                        }
                    }
                });
        alertDialog = alertDialogBuilder.show();
    }

    /**
     * The start point is checked before the end point, so when both are missing only the "from"
     * field is reported. The travel mode is read again from the host at this moment, so a change
     * to the car radio button or the map's flag after construction is honoured. For any other
     * context, the constructor's isByCar is kept.
     */
    final void clickAtGenerateButton() {
        if (startLat!=0 && startLng!=0) {
            if (endLat != 0 && endLng != 0) {
                String routingType;
                Intent resultIntent = new Intent();
                resultIntent.putExtra("startLat", startLat);
                resultIntent.putExtra("startLng", startLng);
                resultIntent.putExtra("endLat", endLat);
                resultIntent.putExtra("endLng", endLng);

                if (context instanceof RoutingActivity) isByCar = ((RoutingActivity) context).carRadio.isChecked();
                else if (context instanceof EasyMapActivity) isByCar = ((EasyMapActivity) context).isByCar;
                if (isByCar) {
                    routingType = "car";
                    sendEvent("routing","generate","car");
                } else {
                    routingType = "foot";
                    sendEvent("routing","generate","foot");
                }
                resultIntent.putExtra("routingType", routingType);

                // RoutingActivity gets the four coordinates and "car" or "foot" as result extras
                // and closes itself. EasyMapActivity draws the route directly and closes its
                // right-hand drawer.
                if (context instanceof RoutingActivity) {
                    ((RoutingActivity) context).setResult(Activity.RESULT_OK, resultIntent);
                    ((RoutingActivity) context).finish();
                } else if (context instanceof EasyMapActivity){
                    ((EasyMapActivity) context).generateRoute(routingType, startLat, startLng, endLat, endLng);
                    ((EasyMapActivity) context).mDrawer.closeDrawer(Gravity.RIGHT);
                }
            } else {
                // Reached when the start is set but the end is not. The OK button does nothing
                // beyond closing the message.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("\"" + context.getString(R.string.routing_to) + "\" - " + context.getString(R.string.field_is_required));
                builder.setPositiveButton(context.getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("\"" + context.getString(R.string.routing_from) + "\" - " + context.getString(R.string.field_is_required));
            builder.setPositiveButton(context.getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }
    }

    /**
     * Reads the map centre latitude stored as text in preferences and returns 0 when it is empty.
     * A non-empty value goes through Double.valueOf, which throws NumberFormatException if it is
     * not a number.
     */
    final double getLatitudeCenter() {
        String centerLatitudeString = "", storedString = myPreferencesManager.loadStringPreferences("latitude_center");
        Log.d(LOG_TAG, "centerLatitudeString= " + storedString);
        if (!storedString.equals("")) {
                centerLatitudeString = storedString;
            } else {
                centerLatitudeString = "";
        }

        return centerLatitudeString.equals("") ? 0 : Double.valueOf(centerLatitudeString);
    }

    /**
     * Longitude counterpart of getLatitudeCenter, with the same empty and parsing behaviour.
     */
    final double getLongitudeCenter() {
        String centerLongitudeString = "", storedString = myPreferencesManager.loadStringPreferences("longitude_center");
        Log.d(LOG_TAG, "centerLongitudeString= " + storedString);
        if (!storedString.equals("")) {
                centerLongitudeString = storedString;
            } else {
                centerLongitudeString = "";
        }
        return centerLongitudeString.equals("") ? 0 : Double.valueOf(centerLongitudeString);
    }

    /**
     * Converting through Double.toString rounds the decimal text the user would see rather than
     * the binary value, half up. For example, 52.12345 with four places becomes 52.1235. The
     * result is narrowed to a float for display.
     */
    final float round(double value, int decimalPlace) {
        BigDecimal bd = new BigDecimal(Double.toString(value));
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

    /**
     * The map box comes from four border strings in preferences. A border that is missing, empty
     * or not a number stays 0 and is still compared as 0. All comparisons are strict, so a point
     * exactly on a border counts as outside. For example, with left 13.0, right 14.0, bottom 52.0
     * and top 53.0, the fix 52.5, 13.4 is inside, and 53.0, 13.4 is not.
     */
    final boolean isUserInMapLocation(Location loc) {
        if (loc == null) {
            return false;
        }
        double leftLongitude = 0, bottomLatitude = 0, rightLongitude = 0, topLatitude = 0;
        double latitude = loc.getLatitude();
        double longitude = loc.getLongitude();
        String left = myPreferencesManager.loadStringPreferences("map_border_left");
        String bottom = myPreferencesManager.loadStringPreferences("map_border_bottom");
        String right = myPreferencesManager.loadStringPreferences("map_border_right");
        String top = myPreferencesManager.loadStringPreferences("map_border_top");
        if (left != null && !left.equals("")) {
            try {
                leftLongitude = Double.parseDouble(left);
            } catch (NumberFormatException e) {
            }
        }
        if (bottom != null && !bottom.equals("")) {
            try {
                bottomLatitude = Double.parseDouble(bottom);
            } catch (NumberFormatException e) {
            }
        }
        if (right != null && !right.equals("")) {
            try {
                rightLongitude = Double.parseDouble(right);
            } catch (NumberFormatException e) {
            }
        }
        if (top != null && !top.equals("")) {
            try {
                topLatitude = Double.parseDouble(top);
            } catch (NumberFormatException e) {
            }
        }
        // True only when the point lies between left and right longitude and between bottom and
        // top latitude.
        return (leftLongitude < longitude && longitude < rightLongitude && bottomLatitude < latitude && latitude < topLatitude) ? true : false;
    }
    /**
     * Sends one analytics event through the tracker. An empty label is replaced by "load", so each
     * event carries a label.
     */
    public void sendEvent(String category, String action, String label) {
        String labelValue = "load";
        if(!label.isEmpty()){
            labelValue = label;
        }
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(labelValue)
                .build());
    }
}
