/*
 * Sets how many "user"-type day routes exist, from 1 to 31, through a dialog with a number picker.
 * On OK it reads the current user routes, limited to the app id when the route database version is
 * above 1. It then either appends "Day" rows up to the picked count or, after a confirmation,
 * removes the surplus routes from the end together with their route points. After each change,
 * update refreshes the list when the host is a RouteActivity.
 */
package com.beldario.cityguides204.map_module.route;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.RouteDbHelper;
import com.beldario.cityguides204.database.RoutePointsDbHelper;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.helper.SubActivity;

import java.util.HashMap;

public class ShowCreateRoutesDialog {
	final String LOG_TAG = "ShowCreateRoutesDialog";
	
	Activity activity;
	
	public ShowCreateRoutesDialog(Activity activity){
		this.activity = activity;
		// The app id is read once here and used by every later query and insert.
		appId = new Settings().getAppId(activity);
	}
	
	/**
	 * Set only by the picker listener, so pressing OK without moving the wheel uses 1, the picker
	 * minimum.
	 */
	int pickerValue = 1;  
	
	final String[] col = new String[]{"name", "type", "id"};	
	
	String appId = "";
	
	final void update(){
		if (activity instanceof RouteActivity){
			((RouteActivity)activity).updateAdapter();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void showPicker(){
		final Dialog dialog = new Dialog(activity);
		dialog.setTitle(activity.getString(R.string.enter_number_routes));
		
		dialog.setContentView(R.layout.route_dialog);
		
		Button btnOk = (Button) dialog.findViewById(R.id.route_dialog_ok);
		Button btnCancel = (Button) dialog.findViewById(R.id.route_dialog_cancel);
		
		NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.route_dialog_picker);
		picker.setMaxValue(31);
		picker.setMinValue(1);
		// With wrapping off, the wheel stops at 1 and 31 instead of cycling.
		picker.setWrapSelectorWheel(false);
		picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				pickerValue = newVal;
			}
		});
		btnOk.setOnClickListener(new View.OnClickListener() {
			// vals is kept on the listener so the confirm callback can replace it after each
			// deletion.
			SparseArray<HashMap<String, String>> vals;
			@Override
			public void onClick(View v) {
				if (activity instanceof SubActivity){
					((SubActivity)activity).sendEvent("route activity", "routes list", "picker ok press");
				}
				final RouteDbHelper routeDbHelper = new RouteDbHelper(activity);
				if (routeDbHelper.databaseVersion() > 1){
					vals = routeDbHelper.select(col, "type=? AND app_id=?", new String[]{"user", appId});
				}else{
					vals = routeDbHelper.select(col, "type=?", new String[]{"user"});
				}
				// Growing: 3 existing days with 5 picked gives cnt 2, named "Day 4" and "Day 5".
				// The names assume the existing days are numbered 1 to N.
				if (vals.size() > 0 && vals.size() < pickerValue){
					int cnt = pickerValue - vals.size();
					for (int i = 0; i < cnt; i++){
						ContentValues cv = new ContentValues();
						cv.put("name", "Day " + (vals.size() + i + 1));
						cv.put("type", "user");
						if (routeDbHelper.databaseVersion() > 1){
							cv.put("app_id", appId);
						}
						routeDbHelper.insert(cv);
					}
				}else if(vals.size() > 0 && vals.size() > pickerValue){
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage("The new number of days is less than the current one. Remove " + (vals.size() - pickerValue) + " days?");
					
					builder.setPositiveButton(activity.getString(R.string.default_ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// Each pass deletes the last entry of vals and its route points, then
							// reads the list again so the next pass sees the new last entry; 5
							// days with 3 picked deletes two.
							int cnt = vals.size() - pickerValue;
							for (int i=0; i < cnt; i++){
								String id = vals.get(vals.size() - 1).get("id"); 
								Log.d(LOG_TAG, "Route id= " + id);
								routeDbHelper.delete("id=?", new String[]{id});
								RoutePointsDbHelper routePointsDbHelper = new RoutePointsDbHelper(activity);
								
								routePointsDbHelper.delete("map_id=?", new String[]{id});
								routePointsDbHelper.closeDatabase();
								
								if (routeDbHelper.databaseVersion() > 1){
									vals = routeDbHelper.select(col, "type=? AND app_id=?", new String[]{"user", appId});
								}else{
									vals = routeDbHelper.select(col, "type=?", new String[]{"user"});
								}
							}
							dialog.dismiss();
							routeDbHelper.closeDatabase();	
							update();
						}
					});
					builder.setNegativeButton(activity.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							dialog.dismiss();
							routeDbHelper.closeDatabase();	
							update();
						}
					});
					builder.show();
					return;
				}else if (vals.size() == 0){
					for (int i = 0; i < pickerValue; i++){
						ContentValues cv = new ContentValues();
						cv.put("name", "Day " + (i + 1));
						cv.put("type", "user");
						if (routeDbHelper.databaseVersion() > 1){
							cv.put("app_id", appId);
						}
						routeDbHelper.insert(cv);
					}
				}
				// Reached in the growing, empty and equal cases; the shrinking case closes and
				// refreshes in its own buttons.
				dialog.dismiss();
				routeDbHelper.closeDatabase();	
				update();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
