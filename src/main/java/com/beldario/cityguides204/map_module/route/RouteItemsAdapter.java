/*
 * Binds one map's route points to list rows, each showing the point's position, name, optional
 * picture and the distance to the next point. The rows also offer up and down arrows, a tap action
 * and a long-press delete. The adapter keeps stack, an array of point ids indexed by my_order,
 * which getNewStack rebuilds from data. Moving or deleting a point edits stack, writes each index
 * back as my_order, reloads data from the hosting RouteMapActivity and asks it to recompute
 * distances. The context must be that activity, because the click handlers and refreshListView
 * cast it.
 */
package com.beldario.cityguides204.map_module.route;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.app.AlertDialog;

import com.squareup.picasso.Picasso;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.RoutePointsDbHelper;
import com.beldario.cityguides204.map_module.contact_page.RouteContactActivity;

import java.text.DecimalFormat;
import java.util.HashMap;

public class RouteItemsAdapter extends BaseAdapter {
    Context context;
    /**
     * These view fields are reassigned on every getView call, so they only ever hold the views of
     * the row bound last.
     */
    LinearLayout fromToLayout;
    TextView orderTv, nameTv, fromTv, toTv, distanceTv;
    ImageView icon, orderUp, orderDown;
    SparseArray<HashMap<String, String>> data;
    final String LOG_TAG = "RouteItemsAdapter";
    String[] stack;
    /**
     * -1 means no move is pending. After a move it holds the target order, so the row bound with
     * that order is highlighted once.
     */
    int orderChanged = -1;

    /**
     * The stack is built straight away, so the handlers can index it before any move.
     */
    RouteItemsAdapter(Context context, SparseArray<HashMap<String, String>> state) {
        super();
        this.context = context;
        data = state;
        getNewStack();
    }

    /**
     * Opens its own helper for the single delete and closes it again.
     */
    final void deleteItem(String itemToDeleteId){
        RoutePointsDbHelper routePointsTable = new RoutePointsDbHelper(context);
        routePointsTable.delete("id=?", new String[]{itemToDeleteId});
        routePointsTable.closeDatabase();
    }
    /**
     * Reads data by the keys 0 to size−1, so stack[i] is the id stored under key i, the row at
     * list position i.
     */
    final void getNewStack(){
        stack = new String[data.size()];
        for (int i = 0; i < data.size(); i++) {
            HashMap<String, String> current = data.get(i);
            Log.d(LOG_TAG, "stack= " + current.get("id"));
            Log.d(LOG_TAG, "my_order= " + current.get("my_order"));
            stack[i] = current.get("id");
        }
    }
    /**
     * Each id's array position becomes its my_order, so a swapped or shortened stack renumbers
     * every point from 0. The list is then reloaded so rows show the stored order.
     */
    final void updateDbForNewOrder(){
        RoutePointsDbHelper routePointsTable = new RoutePointsDbHelper(context);
        for (int i = 0; i < stack.length; i++) {
            ContentValues cv = new ContentValues();
            cv.put("my_order", i);
            Log.d(LOG_TAG, "new stack= " + stack[i]);
            //Передача параметров для обновления
            routePointsTable.update(cv, "id=?", new String[]{stack[i]});
        }
        routePointsTable.closeDatabase();

        refreshListView();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View item = convertView;
        // A recycled row view is reused as is; only a new row is inflated.
        if(item == null) {
            item= inflater.inflate(R.layout.route_day_item,parent,false);
        }

        final HashMap<String, String> point = data.get(position);
        if(point!=null) {

            // Captured as final, so every listener below acts on the order the row had when it was
            // bound.
            final int order = Integer.parseInt(point.get("my_order"));

            fromToLayout = (LinearLayout) item.findViewById(R.id.route_day_from_to);

            //load photo from url
            icon = (ImageView)item.findViewById(R.id.route_day_icon);
            String iconUrl = point.get("icon_url");
            if(iconUrl!=null && !iconUrl.equals("")) {
                icon.setVisibility(View.VISIBLE);
                Picasso.with(context)
                        .load(iconUrl)
                        .placeholder(R.drawable.ic_noimage_small)
                        .into(icon);
            }else{
                icon.setVisibility(View.GONE);
            }

            // Main order block was changed
            final LinearLayout layout = (LinearLayout) item.findViewById(R.id.route_day_order_main);
            // Shows the lavender highlight for one second and then restores the normal background.
            // Resetting orderChanged limits the highlight to this one bind.
            if (orderChanged!=-1 && orderChanged == order){
                layout.setBackgroundColor(context.getResources().getColor(R.color.Lavender));
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // setBackground exists from API 16; older devices use
                        // setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            layout.setBackground(context.getResources().getDrawable(R.drawable.background_block_clickable));
                        } else {
                            layout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.background_block_clickable));
                        }
                    }
                }, 1000);
                orderChanged = -1;
            }else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    layout.setBackground(context.getResources().getDrawable(R.drawable.background_block_clickable));
                } else {
                    layout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.background_block_clickable));
                }
            }

            //Order UP
            orderUp = (ImageView) item.findViewById(R.id.route_day_order_up);
            // The first row has nothing above it. INVISIBLE hides the arrow but keeps its space,
            // so the rows stay aligned.
            if (position == 0){
                orderUp.setVisibility(View.INVISIBLE);
            }else {
                orderUp.setVisibility(View.VISIBLE);
            }

            // The swap runs after a one-second delay, leaving the highlight visible meanwhile. For
            // order 2 with stack [A,B,C], the result is [A,C,B], and orderChanged=1 marks C's new
            // row.
            orderUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    layout.setBackgroundColor(context.getResources().getColor(R.color.Lavender));
                    if (order > 0){
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                orderChanged = order - 1;
                                Log.d(LOG_TAG, "orderChanged= "+ orderChanged);
                                Log.d(LOG_TAG, "currentOrder= "+ order );
                                // The stack is rebuilt from the current data before swapping, so
                                // the swap uses the latest list rather than the order at bind
                                // time.
                                getNewStack();
                                Log.d(LOG_TAG, "stack.length= "+ stack.length );
                                String helper = stack[order-1];
                                stack[order-1] = stack[order];
                                stack[order] = helper;
                                updateDbForNewOrder();
                                ((RouteMapActivity) context).calcDistanceBtwMarkers();
                            }
                        }, 1000);
                    }
                }});

            //order DOWN
            orderDown = (ImageView) item.findViewById(R.id.route_day_order_down);
            // The last row hides its down arrow, since nothing follows it.
            if (position+1 == data.size()){
                orderDown.setVisibility(View.INVISIBLE);
            }else {
                orderDown.setVisibility(View.VISIBLE);
            }

            orderDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    layout.setBackgroundColor(context.getResources().getColor(R.color.Lavender));
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // The bound is checked inside the delayed task, against the stack as
                            // it is when the task runs.
                            if (order + 1 < stack.length) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    layout.setBackground(context.getResources().getDrawable(R.drawable.background_block_clickable));
                                } else {
                                    layout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.background_block_clickable));
                                }
                                orderChanged = order + 1;
                                getNewStack();
                                String helper = stack[order + 1];
                                stack[order + 1] = stack[order];
                                stack[order] = helper;
                                updateDbForNewOrder();
                                ((RouteMapActivity) context).calcDistanceBtwMarkers();
                            }
                        }
                    }, 1000);

                }});

            // Clickable part
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent returnIntent = new Intent(context, RouteContactActivity.class);
                    // The id is sent as an Integer extra, and map_id as a String.
                    returnIntent.putExtra("id", Integer.valueOf(point.get("id")));
                    returnIntent.putExtra("map_id", point.get("map_id"));
                    context.startActivity(returnIntent);
                }});

            // Enable long press
            layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Deletion happens only after confirmation. Returning true consumes the long
                    // press, so the tap listener does not also fire.
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);

                    alert.setMessage(context.getString(R.string.default_delete) + "?");

                    alert.setPositiveButton(context.getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // An empty or null stack is rebuilt before it is indexed by order.
                            if (stack == null || stack.length == 0) {
                                getNewStack();
                            }
                            if (stack.length > order) {
                                deleteItem(stack[order]);

                                // Copies every id except the deleted one, keeping their relative
                                // order. For [A,B,C,D] with order 1, B is deleted, the result is
                                // [A,C,D], and these get my_order 0, 1 and 2.
                                String[] newStack = new String[stack.length - 1];
                                int y = 0;
                                for (int i = 0; i < stack.length; i++) {
                                    String value = stack[i];
                                    Log.d(LOG_TAG, "i= "+ i);
                                    Log.d(LOG_TAG, "value= "+ value);
                                    if (!value.equals(stack[order])) {
                                        Log.d(LOG_TAG, "new i= "+ i);
                                        Log.d(LOG_TAG, "new value= "+ value);
                                        newStack[y] = value;
                                        y++;
                                    }
                                }
                                stack = newStack;
                                updateDbForNewOrder();
                                // Rebuilt again after the reload, so stack matches the refreshed
                                // data.
                                getNewStack();
                                ((RouteMapActivity) context).calcDistanceBtwMarkers();
                            }else{
                                // When the order is outside the stack, the current stack is still
                                // written back, which renumbers the stored orders.
                                Toast.makeText(context, "Error. Order > Length.", Toast.LENGTH_LONG).show();
                                updateDbForNewOrder();
                            }
                        }
                    });

                    alert.setNegativeButton(context.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });

                    alert.show();
                    return true;
                }
                });


            // Will be displayed as it is
            orderTv = (TextView)item.findViewById(R.id.route_day_order);
            // my_order starts at 0, so the shown number is one higher; the from/to labels show
            // this point and the next, such as 3 → 4.
            orderTv.setText(""+(order+1));

            nameTv =  (TextView)item.findViewById(R.id.route_day_name);
            nameTv.setText(point.get("name"));

            fromTv = (TextView)item.findViewById(R.id.route_day_from);
            fromTv.setText(""+(order+1));

            toTv = (TextView)item.findViewById(R.id.route_day_to);
            toTv.setText(""+(order+2));

            distanceTv = (TextView)item.findViewById(R.id.route_day_distance);
            double distanceItem = 0;
            // A missing or unparsable distance shows as 0.
            try {
                distanceItem = Double.parseDouble(point.get("distance"));
            } catch (Exception e) {
            }
            // Shows at most two decimals, so 1234.567 is shown as "1234.57".
            DecimalFormat df = new DecimalFormat("#.##");
            String save = df.format(distanceItem);

            // The last point has no next leg, so its from/to block and distance are hidden.
            if (order+1 < data.size()) {
                fromToLayout.setVisibility(View.VISIBLE);
                distanceTv.setText(save + " m.");
            }else {
                fromToLayout.setVisibility(View.GONE);
                distanceTv.setText("");
            }
        }
        return item;
    }

    public void refreshListView() {
        // Replaces data with the activity's current list before notifying, so the next getView
        // calls read the stored order.
        data = ((RouteMapActivity)context).getAllMarkers();
        notifyDataSetChanged();
    }
}
