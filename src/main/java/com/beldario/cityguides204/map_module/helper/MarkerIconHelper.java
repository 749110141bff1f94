/*
 * Chooses and renders the map marker icon for one point, given the point's row as a string map.
 * getDrawableIcon picks a strategy from the type of the Context the helper was built with. Route
 * maps draw a numbered circle from the point's order. Favourite-route and all-points maps draw a
 * coloured circle labelled with the owning route's name. Other maps use fixed pin drawables. The
 * circle strategies query the route-point and route tables and fall back to the favourite or
 * normal pin when no matching row is found, and getBitmapIcon rasterises whichever drawable was
 * chosen.
 */
package com.beldario.cityguides204.map_module.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.RoutePointsDbHelper;
import com.beldario.cityguides204.database.RouteDbHelper;
import com.beldario.cityguides204.display.TitleColorManager;
import com.beldario.cityguides204.helper.Helper;
import com.beldario.cityguides204.map_module.route.AllPointsMapActivity;
import com.beldario.cityguides204.map_module.route.FavoriteRouteMapActivity;
import com.beldario.cityguides204.map_module.route.RouteMapActivity;

import java.util.HashMap;

public class MarkerIconHelper {
    final String LOG_TAG = "MarkerIconHelper";
    Context context;
    /**
     * Supplies the fill colour for labelled circles whose text is not one of the eight day labels,
     * including order numbers and empty text.
     */
    TitleColorManager colorsManager;

    public MarkerIconHelper(Context context) {
        this.context = context;
        colorsManager = new TitleColorManager(context);
    }

    /**
     * A BitmapDrawable hands back its own bitmap; any other drawable is painted onto a new
     * ARGB_8888 bitmap sized to its intrinsic width and height, so such a drawable must report
     * positive intrinsic dimensions.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable)drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                                            Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Renders a filled circle circleSize dip across with white centred text and wraps it as a
     * drawable. The fill colour comes from an exact, case-sensitive match of the text against DAY
     * 1 to DAY 8, so callers must pass the label already uppercased; any other text gets the title
     * colour.
     */
    private Drawable getDrawableWithText(String text,
                                            int circleSize, int textSize) {

        // Null becomes empty text, which still draws a plain circle in the title colour.
        if (text == null) {
            text = "";
        }

        float textOffsetDip = 3;
        float width = Helper.dipToPixels(context, circleSize);
        float height = Helper.dipToPixels(context, circleSize);
        // Used only to push the text baseline 3 dip below the centre, so the label sits roughly in
        // the vertical middle of the circle.
        float textOffsetPx = Helper.dipToPixels(context, textOffsetDip);

        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = Bitmap.createBitmap((int)width,
                                            (int)height, conf);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        // Делаем круг
        paint.setAntiAlias(true);

        // Цвета маркеров для 1..8 дня
        paint.setColor(text.equals("DAY 1") ? Color.BLUE :
                       text.equals("DAY 2") ? Color.GREEN :
                       text.equals("DAY 3") ? Color.RED :
                       text.equals("DAY 4") ? ContextCompat.getColor(context,
                                                  R.color.Magenta) :
                       text.equals("DAY 5") ? ContextCompat.getColor(context,
                                                  R.color.SandyBrown) :
                       text.equals("DAY 6") ? ContextCompat.getColor(context,
                                                  R.color.PowderBlue) :
                       text.equals("DAY 7") ? ContextCompat.getColor(context,
                                                  R.color.Wheat) :
                       text.equals("DAY 8") ? ContextCompat.getColor(context,
                                                  R.color.Gold) :
            colorsManager.getTitleColor());
        paint.setStyle(Paint.Style.FILL);
        // Width serves as the vertical centre and the radius because width and height come from
        // the same circleSize; for 36 dip at a density of 2 the bitmap is 72 px square and the
        // circle has radius 36 px centred at (36, 36).
        canvas.drawCircle(width / 2, width / 2, width / 2, paint);

        // Помещаем текст в круг
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        // The font size is set in raw pixels and is not converted from dip.
        paint.setTextSize(18);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, (width / 2), (height / 2) + (int)textOffsetPx, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable getDrawableById(int drawableId) {
        return context.getResources().getDrawable(drawableId);
    }

    /**
     * Labels a point with the name of the route that contains it. The point is looked up by
     * server_id to get its map_id, and the route row whose id equals that map_id supplies the
     * name. A name such as Day 3 becomes DAY 3 and selects the red fill. Without a server_id, or
     * with no matching route point or named route, the favourite or normal pin is returned instead.
     */
    private Drawable getIconForFavoriteRouteMap(HashMap<String, String> data) {
        Object favoriteObj = data.get("favorite");
        Object serverIdObj = data.get("server_id");

        boolean favorite = false;
        Drawable drawable = null;

        // Проверяем, в избранном ли точка
        if (favoriteObj != null) {
            try {
                // Only the value 1 marks a favourite; a missing, non-numeric or other value leaves
                // the flag false and the exception is swallowed.
                favorite = Integer.parseInt(favoriteObj.toString()) == 1;
            } catch (Exception e) {
                ;
            }
        }

        // Ищем номер дня, в который определенно
        RoutePointsDbHelper routePointsDbHelper = new RoutePointsDbHelper(context);
        routePointsDbHelper.open();
        if (serverIdObj != null) {
            SparseArray<HashMap<String, String>> routePoints = routePointsDbHelper.select(new String[] {"map_id"},
                    "server_id=?",
                    new String[] {serverIdObj.toString()});
            routePointsDbHelper.close();
            if (routePoints.size() > 0) {
                HashMap<String, String> routPoint = routePoints.get(0);
                RouteDbHelper routeDbHelper = new RouteDbHelper(context);
                // The point's map_id is the id of its route, so this finds the owning route; its
                // name is uppercased before drawing so it can match the day colour labels.
                SparseArray<HashMap<String, String>> routes = routeDbHelper.select(new String[] {"name"}, "id=?",
                        new String[]{routPoint.get("map_id")});
                routeDbHelper.close();
                // Рисуем название дня с цветом и необычной круглой иконкой
                if (routes.size() > 0 && routes.get(0).get("name") != null)
                    drawable = getDrawableWithText(routes.get(0).get("name").toUpperCase(), 36, 26);
            }
        }
        if (drawable == null) {
            drawable = favorite ? getDrawableById(R.drawable.favorite_pin) : getDrawableById(R.drawable.normal_pin);
        }
        return drawable;
    }

    /**
     * Picks a fixed pin, with favourite taking priority over recommended. A point that is neither,
     * or whose flags are missing or unparsable, gets the normal pin.
     */
    private Drawable getIconForNormalMap(HashMap<String, String> data) {
        Object favoriteObj = data.get("favorite");
        Object recommendedObj = data.get("recommended");

        boolean favorite = false;
        boolean recommended = false;

        if (favoriteObj != null) {
            try {
                favorite = Integer.parseInt(favoriteObj.toString()) == 1;
            } catch (Exception e) {

            }
        }
        if (recommendedObj != null) {
            try {
                recommended = Integer.parseInt(recommendedObj.toString()) == 1;
            } catch (Exception e) {

            }
        }
        Drawable drawable = null;
        if (favorite) {
            drawable = getDrawableById(R.drawable.favorite_pin);
        } else if (recommended) {
            drawable = getDrawableById(R.drawable.icon_map_recommended);
        } else {
            drawable = getDrawableById(R.drawable.normal_pin);
        }

        return drawable;
    }

    /**
     * Labels a point with its one-based position in the route. It reads my_order from the row
     * matching both server_id and map_id and adds one, drawing the result in a 26 dip circle.
     * Without both ids, or with no matching row, the favourite or normal pin is used.
     */
    private Drawable getIconForRouteMap(HashMap<String, String> data) {
        Object favoriteObj = data.get("favorite");
        Object serverIdObj = data.get("server_id");
        Object mapIdObj = data.get("map_id");


        boolean favorite = false;
        Drawable drawable = null;

        // Проверяем, в избранном ли точка
        if (favoriteObj != null) {
            try {
                favorite = Integer.parseInt(favoriteObj.toString()) == 1;
            } catch (Exception e) {
                ;
            }
        }

        RoutePointsDbHelper routePointsDbHelper = new RoutePointsDbHelper(context);
        if (serverIdObj != null && mapIdObj != null) {
            // Берем порядковый номер у для точки
            SparseArray<HashMap<String, String>> routePoints = routePointsDbHelper.select(new String[] {"my_order"},
                                                                                     "server_id=? AND map_id=?",
                                                                                     new String[] { serverIdObj.toString(),
                                                                                             mapIdObj.toString() });

            if (routePoints.size() > 0) {
                Log.d(LOG_TAG, "My order= " + routePoints.get(0).get("my_order"));
                int myOrder = 0;
                try {
                    myOrder = Integer.parseInt(routePoints.get(0).get("my_order"));
                } catch (Exception eE) {}
                // my_order is zero-based, so a stored 0 draws 1. An unparsable value also draws 1,
                // because myOrder stays 0 before the increment.
                myOrder++;
                // Рисуем порядковый номер и необычную круглую иконку
                drawable = getDrawableWithText(myOrder+"", 26, 26);
            }
        }
        routePointsDbHelper.close();
        if (drawable == null) {
            drawable = favorite ? getDrawableById(R.drawable.favorite_pin) : getDrawableById(R.drawable.normal_pin);
        }

        return drawable;
    }

    // Получаем иконку для маркера
    public Bitmap getBitmapIcon(HashMap<String, String> data) {
        return drawableToBitmap(getDrawableIcon(data));
    }

    // Получаем иконку для маркера
    public Drawable getDrawableIcon(HashMap<String, String> data) {
        Drawable drawable = null;
        // The activity class of the Context decides the style, so the same point data yields
        // different markers depending on which map created the helper. AllPointsMapActivity shares
        // the favourite-route labels, and any other Context, including a non-activity one, gets
        // fixed pins.
        if (context instanceof RouteMapActivity) {
            drawable = getIconForRouteMap(data);
        } else if (context instanceof FavoriteRouteMapActivity) {
            drawable = getIconForFavoriteRouteMap(data);
        } else if (context instanceof AllPointsMapActivity) {
            drawable = getIconForFavoriteRouteMap(data);
        } else {
            drawable = getIconForNormalMap(data);
        }
        return drawable;
    }
}
