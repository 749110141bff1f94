/*
 * Screen that lists guide routes available for download. onCreate places the route_download layout
 * first in the drawer container and, only when the device language is "ru", adds a text header
 * above the list. Each onResume starts a fresh background GET for the current language, and
 * loadResults turns a JSONArray result into a DownloadRouteAdapter.
 */
package com.beldario.cityguides204.map_module.route;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.helper.Helper;
import com.beldario.cityguides204.helper.MyTaskGet;
import com.beldario.cityguides204.helper.SubActivity;

import java.util.Locale;

import org.json.simple.JSONArray;

public class DownloadRouteActivity extends SubActivity {

	final String LOG_TAG = "DownloadRouteActivity";
	ListView listView;
	ProgressBar progressBar;

	@Override
	public void setActionBarTitle() {

	}

	@Override
	public void setTag() {
		TAG = TAG;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.route_download, null, false);
		mDrawer.addView(view, 0);

		listView = (ListView) findViewById(R.id.route_download_list);
		String lang = Locale.getDefault().getLanguage();
		if (lang.equals("ru")) {
			TextView tv = new TextView(DownloadRouteActivity.this);
			// 16 dp is converted to pixels, so the header padding scales with screen density.
			int p = (int) new Helper(DownloadRouteActivity.this).dipToPixel(16);
			tv.setPadding(p, p, p, p);
			tv.setTextColor(getResources().getColor(R.color.Black));
			tv.setText("Здесь представлен список Путеводителей доступных для скачивания. После загрузки, Вы сможете отредактировать маршрут, добавив новые дни или точки.");
			listView.addHeaderView(tv);
		}
		progressBar = (ProgressBar) findViewById(R.id.route_download_progressBar);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, not only on creation, so the list is requested again each time the
		// screen returns.
		startDownloadRoutes();
	}

	private void showError() {
	}

	private void startDownloadRoutes() {
		String lang = Locale.getDefault().getLanguage();
		// The progress bar is handed to the task rather than managed here, and the language code
		// in the request is the same one checked in onCreate.
		MyTaskGet get = new MyTaskGet(DownloadRouteActivity.this, LOG_TAG, progressBar);
		get.execute("http://guides-api.example/gid/api/getList/lang/" + lang + "/appId/204");
	}

	/**
	 * data must be a JSONArray of route objects, or the cast fails. A null result leaves the list
	 * as it was and calls showError.
	 */
	public void loadResults(Object data) {
		if (data != null) {
			JSONArray routeArray = (JSONArray) data;
			DownloadRouteAdapter adapter = new DownloadRouteAdapter(DownloadRouteActivity.this, routeArray);
			listView.setAdapter(adapter);
		} else
			showError();
	}

}
