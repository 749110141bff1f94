/*
 * Binds each Route of a list to a row showing its name, point count, summed point distance in km,
 * and drive and walk time estimates. getView queries RoutePointsDbHelper for the route's points
 * every time a row is drawn, so counts follow the database without the list being rebuilt. The
 * data list is the caller's own instance.
 */
package com.beldario.cityguides204.map_module.route;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.RoutePointsDbHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class RouteAdapter extends BaseAdapter {
	Context context = null;
	/**
	 * These hold the views of the row most recently bound. getView sets them before
	 * setCarAndFootTime writes into them, so the two must run in that order.
	 */
	TextView distanceTv, pointsCounterTv, nameTv, headerCarTime, headerFootTime;
	ArrayList<Route> data;
	
	public RouteAdapter(Context context, ArrayList<Route> data) {
		this.context = context;
		this.data = data;
	}
	
	public int getCount() {
		return data.size();
	}
	
	/**
	 * Returns null here, and 0 from getItemId; the activity reads Route objects from its own list
	 * by position.
	 */
	public Object getItem(int position) {
		return null;
	}
	
	public long getItemId(int position) {
		return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) convertView = inflater.inflate(R.layout.route_item, parent, false);
		Route route = data.get(position);
		if (route == null) return convertView;
		nameTv = (TextView) convertView.findViewById(R.id.route_item_name);
		nameTv.setText(route.name);
		headerCarTime = (TextView)convertView.findViewById(R.id.route_item_car_time);
		headerFootTime = (TextView)convertView.findViewById(R.id.route_item_foot_time);
		RoutePointsDbHelper pointsDb = new RoutePointsDbHelper(this.context);
		boolean isDbOpened = pointsDb.open();
		if (isDbOpened) {
			SparseArray<HashMap<String, String>> points = pointsDb.select(new String[]{"id", "distance"}, "map_id=?", new String[]{route.id});
			pointsDb.close();
			pointsCounterTv = (TextView)convertView.findViewById(R.id.route_item_points_counter);
			if (points != null) {
				pointsCounterTv = (TextView)convertView.findViewById(R.id.route_item_points_counter);
				pointsCounterTv.setText(points.size() + "");
				Double d = (double) 0;
				// summing stops at the first distance that cannot be parsed
				try {
					for (int i = 0; i < points.size(); i++) {
						HashMap<String, String> point = points.get(i);
						d += Double.parseDouble(point.get("distance"));
					}
				} catch (Exception ex) { }
				distanceTv = (TextView)convertView.findViewById(R.id.route_item_distance);
				DecimalFormat df = new DecimalFormat("#.##");
				// Distances are summed as stored and divided by 1000 for km; for example, 2500 and
				// 1300 give 3.8. DecimalFormat uses the default locale, so the text may carry a
				// comma.
				String val = df.format(d/1000);
				setCarAndFootTime(val);
				distanceTv.setText(val + " km");
			} else {
				pointsCounterTv.setText("0");
			}
		} else {
			pointsDb.close();
		}
		return convertView;
	}

	private void setCarAndFootTime(String distance) {
		double res = 0;
		String strCarHour, strFootHour;
		try {
			// Turns a locale comma such as 3,8 back into a dot so parsing works. A failed parse
			// leaves res at 0.
			distance = distance.replace(",", ".");
			res = Double.parseDouble(distance);
		} catch (Exception e) {
		}

		if (res != 0) {
			// Minutes at 40 km/h by car and 5 km/h on foot: 3.8 km gives 5.7 and 45.6 minutes,
			// shown truncated as 0:05 and 0:45. A zero distance shows -:-- for both.
			double carTime = (res / 40) * 60;
			double footTime = (res / 5) * 60;
			
			strCarHour = String.format("%d:%02d", (int) carTime / 60, (int) carTime % 60);
			strFootHour = String.format("%d:%02d", (int) footTime / 60, (int) footTime % 60);
		} else {
			strCarHour = "-:--";
			strFootHour = "-:--";
		}
		
		if (headerCarTime != null) {
			headerCarTime.setText(strCarHour);
		}
		if (headerFootTime != null) {
			headerFootTime.setText(strFootHour);
		}

	}
}
