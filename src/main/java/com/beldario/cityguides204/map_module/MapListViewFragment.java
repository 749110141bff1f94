/*
 * Shows the host map activity's marker list and a tip for when the list is empty. The fragment
 * must be attached to a SuperMapActivity, because onAttach casts to it and every later method
 * reads that host's shared fields: data, lv, switcherLayout, the location manager and the
 * adapters. onCreateView puts the inflated ListView into the host, asks the host to fill it, then
 * updates the empty tip. Sort items in the options menu save a preference and refresh the adapter
 * that matches the host's concrete type.
 */
package com.beldario.cityguides204.map_module;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.display.TitleColorManager;
import com.beldario.cityguides204.map_module.easymap.EasyMapActivity;
import com.beldario.cityguides204.map_module.route.AttractionsRouteMapActivity;
import com.beldario.cityguides204.map_module.route.FavoriteRouteAdapter;
import com.beldario.cityguides204.map_module.route.RouteMapActivity;

import java.lang.reflect.Field;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MapListViewFragment extends Fragment
{
	final String LOG_TAG = "MapListViewFragment";
	/**
	 * Set in onAttach; the cast throws ClassCastException if the hosting activity is not a
	 * SuperMapActivity.
	 */
	SuperMapActivity superMapActivity;
	private ListViewListener listViewListener;
	/**
	 * Kept across onCreateView calls so an earlier view can be removed from its old parent before
	 * a new one is inflated.
	 */
	View view;
	TextView noItemsInList;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		superMapActivity = (SuperMapActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d(LOG_TAG, "onCreateView");
		setHasOptionsMenu(true);
		if (view != null)
		{
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null)
				parent.removeView(view);
		}

		view = inflater.inflate(R.layout.map_listview, container, false);
		noItemsInList = (TextView) view.findViewById(R.id.map_listView_no_user_markers_tip);
		// The host keeps this ListView, and the setMyAdapter call below fills it, so it must be
		// assigned before that call.
		superMapActivity.lv = (ListView) view.findViewById(R.id.map_listView);
		listViewListener = new ListViewListener(superMapActivity.switcherLayout);
		superMapActivity.lv.setOnScrollListener(listViewListener);
		superMapActivity.setMyAdapter(superMapActivity.myLocationManager.getLocation(), null, null);
		// Runs after setMyAdapter because it reads superMapActivity.data to decide whether the
		// list is empty.
		checkNoItemsText();

		return view;
	}

	public void checkNoItemsText()
	{
		LinearLayout lin = (LinearLayout) view.findViewById(R.id.map_listview_tip_layout);
		Button addButton = (Button) view.findViewById(R.id.map_listview_add_button);
		boolean isEmpty = false;
		// A null list counts as empty, so the tip layout is shown in both cases.
		if (superMapActivity.data == null || (superMapActivity.data.size() <= 0))
		{
			isEmpty = true;
			lin.setVisibility(View.VISIBLE);
		}
		else
		{
			lin.setVisibility(View.GONE);
		}
		// Only RouteMapActivity hosts and their subclasses get the add button, and only while the
		// list is empty; other hosts leave it as the layout defines it.
		if (superMapActivity instanceof RouteMapActivity)
		{
			if (isEmpty)
			{
				addButton.setBackgroundColor(new TitleColorManager(superMapActivity).getTitleColor());
				addButton.setVisibility(View.VISIBLE);
				addButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						((RouteMapActivity) superMapActivity).showDialog();
					}
				});
				// When the default locale's language is "ru", the tip text is replaced with a
				// hard-coded Russian message; other locales keep the text from the layout.
				if (Locale.getDefault().getLanguage().equals("ru"))
				{
					noItemsInList
							.setText("Здесь Вы можете добавлять точки к Вашему маршруту и выставлять порядок их обхода. Точки могут быть добавлены из каталога достопримечательностей или из Избранного. Если Вы хотите добавить свою точку (например по координатам), сначала добавьте ее в Избранное. Чтобы удалить добавленную точку, выполните длительное нажатие.");
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.map_favorite_list_action_bar_sort_by_name:
			// The value 1 stores sort by name and 0 stores sort by distance. It is saved before
			// applySort re-sorts the host data.
			superMapActivity.myPreferencesManager.saveIntPreferences("maplist_sort_type", 1);
			superMapActivity.sendEvent("map list", "sort", "sort by name");
			applySort();
			return true;
		case R.id.map_favorite_list_action_bar_sort_by_distance:
			superMapActivity.myPreferencesManager.saveIntPreferences("maplist_sort_type", 0);
			superMapActivity.sendEvent("map list", "sort", "sort by distance");
			applySort();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Each instanceof check is independent, so a host matching several types has each matching
	 * adapter refreshed. A null adapter is skipped, and getAllMarkers still runs at the end.
	 */
	private void applySort()
	{
		if (superMapActivity instanceof AttractionsRouteMapActivity)
		{
			FavoriteRouteAdapter adapter = ((AttractionsRouteMapActivity) superMapActivity).markersAdapter;
			if (adapter != null)
			{
				adapter.refreshListView(superMapActivity.mapHelper.sortData(
						superMapActivity.myLocationManager.getLocation(),
						superMapActivity.data));
			}
		}
		if (superMapActivity instanceof MapActivity)
		{
			MarkersAdapter adapter = ((MapActivity) superMapActivity).markersAdapter;
			if (adapter != null)
			{
				adapter.refreshListView(superMapActivity.mapHelper.sortData(
						superMapActivity.myLocationManager.getLocation(),
						superMapActivity.data));
			}
		}
		if (superMapActivity instanceof EasyMapActivity)
		{
			MarkersAdapter adapter = ((EasyMapActivity) superMapActivity).markersAdapter;
			if (adapter != null)
			{
				adapter.refreshListView(superMapActivity.mapHelper.sortData(
						superMapActivity.myLocationManager.getLocation(),
						superMapActivity.data));
			}
		}
		superMapActivity.getAllMarkers();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The listener is null if onCreateView never ran; otherwise the switcher layout is
		// restored so it is not left in its scrolled state while paused.
		if (listViewListener != null)
		{
			listViewListener.restoreSwitcherLayout();
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Clear the support Fragment's private child fragment manager via reflection
		try
		{
			// Nulls the support Fragment's private child manager after detach; if the field is
			// missing or access fails, the error is rethrown as a RuntimeException.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		}
		catch (NoSuchFieldException e)
		{
			throw new RuntimeException(e);
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
	}

	public void hideNoItemText()
	{
		// This is null until onCreateView has found the tip view, and in that case the call does
		// nothing.
		if (noItemsInList != null)
			noItemsInList.setVisibility(View.GONE);
	}
}
