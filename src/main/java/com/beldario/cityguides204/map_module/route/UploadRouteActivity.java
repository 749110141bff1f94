/*
 * Lets the user upload their locally stored route to a server. On a button press it first checks
 * that at least one trip exists and that every trip has a point, then that both form fields are
 * filled. It then builds a JSON payload and posts it off the main thread. The route and its points
 * come from two database helpers, and each method opens and closes them itself. The JSON holds the
 * title, the description and, under "points", one array of point server ids per trip in stored
 * order. Every outcome ends in an alert, and all but the empty-field alert close the screen when
 * dismissed.
 */
package com.beldario.cityguides204.map_module.route;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.FormEncodingBuilder;
import com.google.gson.Gson;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.RouteDbHelper;
import com.beldario.cityguides204.database.RoutePointsDbHelper;
import com.beldario.cityguides204.display.TitleColorManager;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.helper.SubActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class UploadRouteActivity extends SubActivity
{

	final String LOG_TAG = "UploadRouteActivity";

	/**
	 * Codes passed to showAlert to pick the message; they also decide whether pressing OK closes
	 * the screen.
	 */
	final int ALERT_CODE_EMPTY = 0;
	final int ALERT_CODE_SEND_ERROR = 1;
	final int ALERT_CODE_SEND_SUCCESS = 2;
	final int ALERT_CODE_SEND_NO_DAYS_OR_POINTS = 3;

	EditText title;
	EditText description;
	Button uploadButton;

	/**
	 * Application id read from Settings in onCreate. It filters trips on newer databases and is
	 * part of the upload URL.
	 */
	String appId = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		appId = new Settings().getAppId(this);

		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View activityView = inflater.inflate(R.layout.route_upload, null, false);
		// The inflated form is added as the first child of mDrawer.
		mDrawer.addView(activityView, 0);

		final TextView ruDescription = (TextView) findViewById(R.id.route_upload_ru_description);
		// The extra description is shown only when the device language code is "ru"; in every
		// other language it takes no space.
		if (Locale.getDefault().getLanguage().equals("ru"))
		{
			ruDescription.setVisibility(View.VISIBLE);
		} else
		{
			ruDescription.setVisibility(View.GONE);
		}

		title = (EditText) findViewById(R.id.route_upload_title);
		title.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				// Only the Done action is consumed: it hides the keyboard from whichever view has
				// focus. Other actions return false, so their default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

					View currentFocusView = getCurrentFocus();
					if (currentFocusView != null)
					{
						inputManager.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
					}
					handled = true;
				}
				return handled;
			}
		});

		description = (EditText) findViewById(R.id.route_upload_description);
		// Same Done handling as the title field, so either field can dismiss the keyboard.
		description.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

					View currentFocusView = getCurrentFocus();
					if (currentFocusView != null)
					{
						inputManager.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
					}
					handled = true;
				}
				return handled;
			}
		});

		uploadButton = (Button) findViewById(R.id.route_upload);
		uploadButton.setBackgroundColor(new TitleColorManager(this).getTitleColor());
		uploadButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The points check runs before the empty-field check, so a route with an empty
				// trip shows the empty-days alert even when both fields are blank.
				if (!isHaveDaysOrPointsInGuide())
				{
					showAlert(ALERT_CODE_SEND_NO_DAYS_OR_POINTS);
				} else
				{
					if (isFieldsEmpty())
					{
						showAlert(ALERT_CODE_EMPTY);
					} else
					{
						sendEvent("route activity", "upload", "upload press = " + getPackageName());
						generateUploadJson();
					}
				}
			}
		});
	}

	@Override
	public void setTag()
	{
		TAG = "UploadRouteActivity";
	}

	@Override
	public void setActionBarTitle()
	{
	}

	/**
	 * Reads the trips and their points synchronously on the calling thread, serialises them with
	 * Gson, then posts the JSON from an AsyncTask. Example: two trips with point server ids a, b
	 * and c give "points":[["a","b"],["c"]] next to "title" and "description".
	 */
	final void generateUploadJson()
	{
		final HashMap<String, Object> uploadHash = new HashMap<String, Object>();
		uploadHash.put("title", title.getText().toString());
		uploadHash.put("description", description.getText().toString());
		final ArrayList<String[]> days = new ArrayList<>();

		final RouteDbHelper routeDbHelper = new RouteDbHelper(this);
		SparseArray<HashMap<String, String>> tripList;
		int databaseVersion = routeDbHelper.databaseVersion();
		// Schemas newer than version 1 are queried by app_id, so only this app's trips are read;
		// version 1 reads every trip.
		if (databaseVersion > 1)
		{
			tripList = routeDbHelper.select(new String[]
			{
				"id"
			}, "app_id=?", new String[]
			{
				appId
			});
		} else
		{
			tripList = routeDbHelper.select(new String[]
			{
				"id"
			});
		}
		// Closed before the points helper is opened; only tripList is used after this.
		routeDbHelper.closeDatabase();
		final RoutePointsDbHelper routePointsDbHelper = new RoutePointsDbHelper(this);
		for (int i = 0; i < tripList.size(); i++)
		{
			// Points of one trip, matched by map_id to the trip id and sorted by my_order, so the
			// uploaded order follows the stored route order.
			SparseArray<HashMap<String, String>> dayIdList = routePointsDbHelper.select(new String[]
			{
				"server_id"
			}, "map_id=?", new String[]
			{
				tripList.get(i).get("id")
			}, "my_order ASC");
			final String[] points = new String[dayIdList.size()];
			for (int d = 0; d < dayIdList.size(); d++)
			{
				points[d] = dayIdList.get(d).get("server_id");
			}

			days.add(points);
		}

		uploadHash.put("points", days);
		routePointsDbHelper.closeDatabase();
		final String json = new Gson().toJson(uploadHash);

		new AsyncTask<Void, Void, Integer>()
		{
			@Override
			protected Integer doInBackground(Void... params)
			{
				try
				{
					// An IOException from the network maps to result 1, the same code as an
					// unsuccessful HTTP status.
					return sendJson(json);
				} catch (IOException e)
				{
					return 1;
				}
			}

			@Override
			protected void onPostExecute(Integer result)
			{
				// Runs on the main thread, so the alerts can be shown here. Only the results 0 and
				// 1 lead to an alert.
				if (result == 1)
				{
					sendError();
				} else if (result == 0)
				{
					sendSuccess();
				}
			}
		}.execute();
	}

	/**
	 * True when either field is exactly empty; text made only of spaces counts as filled.
	 */
	final boolean isFieldsEmpty()
	{
		boolean empty = false;

		if (title.getText().toString().equals("") || description.getText().toString().equals(""))
		{
			empty = true;
		}

		return empty;
	}

	/**
	 * Returns true only when at least one trip exists and every trip has at least one point. The
	 * first trip without points closes the points database and returns false at once.
	 */
	final boolean isHaveDaysOrPointsInGuide()
	{
		boolean haveDaysOrPoints = false;
		final RouteDbHelper routeDbHelper = new RouteDbHelper(this);
		SparseArray<HashMap<String, String>> tripList;
		int databaseVersion = routeDbHelper.databaseVersion();
		// Same version switch as in generateUploadJson, so the check and the upload read the same
		// set of trips.
		if (databaseVersion > 1)
		{
			tripList = routeDbHelper.select(new String[]
			{
				"id"
			}, "app_id=?", new String[]
			{
				appId
			});
		} else
		{
			tripList = routeDbHelper.select(new String[]
			{
				"id"
			});
		}
		routeDbHelper.closeDatabase();

		if (tripList.size() > 0)
		{
			final RoutePointsDbHelper routePointsDbHelper = new RoutePointsDbHelper(this);
			for (int i = 0; i < tripList.size(); i++) //Проверяем дни на наличие точек
			{
				SparseArray<HashMap<String, String>> dayPointsList = routePointsDbHelper.select(new String[]
				{
					"id"
				}, "map_id=?", new String[]
				{
					tripList.get(i).get("id")
				});

				if (dayPointsList.size() == 0)
				{
					routePointsDbHelper.closeDatabase();
					return haveDaysOrPoints;
				}
			}

			routePointsDbHelper.closeDatabase();

			haveDaysOrPoints = true; //Если все в порядке, то возвращаем true, иначе переменная haveDaysOrPoints
		}						// останется со значеснием false

		return haveDaysOrPoints;
	}

	final void sendSuccess()
	{
		showAlert(ALERT_CODE_SEND_SUCCESS);
	}

	final void sendError()
	{
		showAlert(ALERT_CODE_SEND_ERROR);
	}

	/**
	 * Posts the JSON as the form field "json" with a blocking OkHttp call, so it must run off the
	 * main thread. The URL carries the device language and appId. Returns 0 for a 2xx status and 1
	 * otherwise; network failures propagate as IOException.
	 */
	final int sendJson(String json) throws IOException
	{
		int response = 1;

		OkHttpClient client = new OkHttpClient();
		RequestBody body = new FormEncodingBuilder().add("json", json).build();
		String url = "http://api.guides.example/gid/api/saveNewRouter/lang/" + Locale.getDefault().getLanguage() + "/appId/" + appId;
		Response result = client.newCall(new Request.Builder().url(url).post(body).build()).execute();

		result.body();

		if (result.isSuccessful())
		{
			response = 0;
		}

		return response;
	}

	/**
	 * Maps an alert code to its message text; an unknown code shows an empty message.
	 */
	final void showAlert(int alertCode)
	{
		String alertMessageText = "";

		if (alertCode == ALERT_CODE_EMPTY)
		{
			alertMessageText = getString(R.string.all_fields_required);
		} else if (alertCode == ALERT_CODE_SEND_SUCCESS)
		{
			alertMessageText = getString(R.string.default_thank_you);
		} else if (alertCode == ALERT_CODE_SEND_ERROR)
		{
			alertMessageText = getString(R.string.network_error);
		} else if (alertCode == ALERT_CODE_SEND_NO_DAYS_OR_POINTS)
		{
			alertMessageText = getString(R.string.route_has_empty_days);
		}


		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(alertMessageText);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// After an empty field the screen stays open, so the user can complete it.
				if (alertCode != ALERT_CODE_EMPTY)
				{
					finish();
				}
			}
		});
		builder.show();
	}
}
