/*
 * Search screen for map points, where an EditText drives searches over the marker and map-list
 * databases and a ListView shows the results. With an empty query outside routing mode the list
 * shows map categories, loaded synchronously by setCategories. Otherwise startSearch runs an
 * AsyncTask that matches markers by name, passes them with the current location to
 * MapHelper.sortData, puts any matching categories first and hands the combined SparseArray to
 * SearchPoiAdapter. Each text change starts a new task, and a finished task updates the list only
 * if its query still equals the EditText's text. The fragment must be attached to a
 * SearchActivity, which supplies the database file, masterType and location manager.
 */
package com.beldario.cityguides204.map_module;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.MainMenuDb;
import com.beldario.cityguides204.database.MapListDb;
import com.beldario.cityguides204.database.MarkersDb;
import com.beldario.cityguides204.display.TitleColorManager;
import com.beldario.cityguides204.helper.MyPreferencesManager;

import java.util.HashMap;

public class SearchPoiFragment extends Fragment {

    final String LOG_TAG = "SearchPoiFragment";
    /**
     * Kept across onCreateView calls; a new view replaces it, after the old one is detached from
     * its parent.
     */
    View fragmentView;
    EditText editText;
    ListView listView;
    TextView hintView;
    ProgressBar loader;
    LinearLayout toolbar;
    SearchActivity searchActivity;

    /**
     * Shows categories instead of search results. When MapListDb reports its table present, it
     * lists map_id/map_name rows sorted by name; otherwise it falls back to MainMenuDb rows of
     * type "map" sorted by title, shown with the older adapter. Each database is closed after its
     * adapter is built and before the list receives it.
     */
    private void setCategories() {
        MapListDb db = new MapListDb(searchActivity, searchActivity.mainDbFileName);
        if (db.ensureTableExists()) {
            SparseArray<HashMap<String, String>> mapList = db
                    .select(new String[] { "map_id", "map_name" }, "map_name ASC");
            SearchPoiCategoriesAdapter adapter = new SearchPoiCategoriesAdapter(searchActivity, mapList, false);
            db.closeDatabase();
            listView.setAdapter(adapter);
        } else {
            MainMenuDb mainMenuDb = new MainMenuDb(searchActivity, searchActivity.mainDbFileName);
            SparseArray<HashMap<String, String>> mapList = mainMenuDb.select(new String[] { "title", "button_id" },
                    "type=?", new String[] { "map" }, "title ASC");
            SearchPoiCategoriesAdapterOld adapter = new SearchPoiCategoriesAdapterOld(searchActivity, mapList);
            mainMenuDb.closeDatabase();
            listView.setAdapter(adapter);
        }
    }

    /**
     * Called on the UI thread from onTextChanged and onCreateView; the final query is captured by
     * the task for both the database patterns and the staleness check.
     */
    final void startSearch(final String query) {

        // Categories load synchronously only for an empty query when masterType is null or not
        // "routing"; with masterType "routing" even "" fails the second clause and goes to the
        // background search.
        if (query.equals("") &&
                (searchActivity.masterType == null ||
                        (searchActivity.masterType != null && !searchActivity.masterType.equals("routing")))) {
            setCategories();
        } else {
            AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> searchTask = new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {

                @Override
                protected SparseArray<HashMap<String, String>> doInBackground(Void... params) {
                    Log.d(LOG_TAG, "Start search");
                    // Two spellings are searched: the query lowercased, and the same with its
                    // first letter upper-cased, e.g. "PARK" gives "park" and "Park", so names
                    // containing either form match.
                    String oldQuery = query.toLowerCase();
                    String newQuery = "";
                    // The guard is needed because substring(0, 1) would throw on an empty query,
                    // which reaches here in routing mode; both patterns then become "%%", matching
                    // every non-null name.
                    if (!oldQuery.equals("")) {
                        newQuery = oldQuery.substring(0, 1).toUpperCase() + oldQuery.substring(1);
                        Log.d(LOG_TAG, "newQuery= " + newQuery);
                    }
                    // get markers
                    Log.d(LOG_TAG, "Start search markers");
                    // The marker database is closed as soon as the rows are read; sorting works
                    // only on the returned SparseArray.
                    MarkersDb markersDb = new MarkersDb(searchActivity, searchActivity.mainDbFileName);

                    SparseArray<HashMap<String, String>> originalMarkers;

                    // Nine columns are read per marker; each row later also gets a "distance"
                    // entry before it reaches the adapter.
                    originalMarkers = markersDb.select(new String[] { "latitude", "longitude", "name",
                                    "icon_url", "server_id", "more_info_url", "favorite", "id",
                                    "map_id" }, "name LIKE ? OR name LIKE ?",
                            new String[] { "%" + oldQuery + "%", "%" + newQuery + "%" }, null, null, null, "250");


                    markersDb.closeDatabase();

                    MyPreferencesManager myPreferencesManager = new MyPreferencesManager(searchActivity);

                    MapHelper mapHelper = new MapHelper(myPreferencesManager);
                    // The location is read when the task runs, not when it was created, so the
                    // distances reflect the moment of the search.
                    MarkersSorted[] markersSortedArray = mapHelper.sortData(searchActivity.myLocationManager.getLocation(), originalMarkers);

                    // get categories
                    Log.d(LOG_TAG, "Start search categories");
                    // Starts empty, so a search that skips the category query yields markers only.
                    SparseArray<HashMap<String, String>> categories = new SparseArray<>();
                    MapListDb db = new MapListDb(searchActivity, searchActivity.mainDbFileName);
                    // Categories are searched when the table exists and masterType is null, or
                    // whenever masterType is anything other than "routing"; ensureTableExists is
                    // evaluated first in every case, and "routing" never gets categories.
                    if ((db.ensureTableExists() && searchActivity.masterType == null) ||
                            (searchActivity.masterType != null && !searchActivity.masterType.equals("routing"))) {
                        categories = db
                                .select(new String[] { "map_name", "map_id" },
                                        "map_name LIKE ? OR map_name LIKE ?",
                                        new String[] { "%" + oldQuery + "%", "%" + newQuery + "%" }, null, null, null, "2");
                    }


                    db.closeDatabase();

                    // join categories and markers
                    int categoriesSize = categories.size();
                        // Markers are appended after the categories at keys categoriesSize + i:
                        // with category keys 0 and 1 and three markers, the keys run 0 to 4, so
                        // categories come first.
                        for (int i = 0; i < markersSortedArray.length; i++) {
                            HashMap<String, String> item = markersSortedArray[i].item;
                            // Stored as a string because every row is a HashMap<String, String>;
                            // this writes into the map held by the sorted array.
                            item.put("distance", "" + markersSortedArray[i].distance);
                            categories.append(categoriesSize + i, item);
                        }

                    return categories;

                }

                @Override
                protected void onPostExecute(SparseArray<HashMap<String, String>> result) {
                    // Hidden before the staleness check, so a discarded result still clears the
                    // spinner.
                    loader.setVisibility(View.GONE);
                    if (!query.equals(editText.getText().toString())) return; // a later keystroke's search owns the list

                    Log.d(LOG_TAG, "result.size()= " + result.size());
                    // An empty result removes the adapter rather than keeping the previous rows,
                    // so a query with no matches shows an empty list.
                    if (result.size() > 0) {
                        SearchPoiAdapter adapter = new SearchPoiAdapter(searchActivity, result);
                        listView.setAdapter(adapter);
                    } else {
                        listView.setAdapter(null);
                    }
                }

                @Override
                protected void onPreExecute() {
                    Log.d(LOG_TAG, "Loader is VISIBLE 1");
                    // Runs on the UI thread before doInBackground, so the spinner appears as soon
                    // as the task is submitted.
                    loader.setVisibility(View.VISIBLE);
                    Log.d(LOG_TAG, "Loader is VISIBLE 2");
                }
            };

            // From Honeycomb on, plain execute() runs tasks one at a time on a single background
            // thread; the thread pool lets each keystroke's search start without waiting for
            // earlier ones.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
            else
                searchTask.execute();

            // Reached with "" only in routing mode: the category list shows at once and is
            // replaced by the background result when it arrives, provided the text is still empty.
            if (query.equals("")) {
                setCategories();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(LOG_TAG, "onAttach");
        // The cast makes SearchActivity a precondition, since any other host throws
        // ClassCastException; it runs before onCreateView, so searchActivity is set when the views
        // are built.
        searchActivity = (SearchActivity) activity;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(LOG_TAG, "onCreateView");

        // Sent on every view creation, including re-creation when the fragment returns from the
        // back stack.
        searchActivity.sendEvent("search", "poi search", "loads");

        // A view kept from an earlier call may still sit in its old parent, and a view can have
        // only one parent, so it is detached first.
        if (fragmentView != null) {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
        }


        // An InflateException is swallowed; fragmentView then keeps its earlier value or null, and
        // a null view skips all setup and is returned as is.
        try {
            fragmentView = inflater.inflate(R.layout.search_poi, container, false);
        } catch (InflateException e) {
        }

        if (fragmentView != null) {
            editText = (EditText) fragmentView.findViewById(R.id.search_poi_edit_text);
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the Done action is consumed: it hides the soft keyboard and returns
                    // true, while other actions return false and get default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager inputManager =
                                (InputMethodManager) searchActivity.
                                        getSystemService(Context.INPUT_METHOD_SERVICE);

                        inputManager.hideSoftInputFromWindow(searchActivity.getCurrentFocus().getWindowToken(), 0);
                        return true;
                    }

                    return false;
                }
            });

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s,
                                              int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    // The fourth character sends the typed text itself as the label (typing "cafe"
                    // reports "cafe") and the first sends "start search"; other lengths send
                    // nothing.
                    if (s.length() == 4) {
                        searchActivity.sendEvent("search", "poi search by name", s.toString());
                    }

                    if (s.length() == 1) {
                        searchActivity.sendEvent("search", "poi search by name", "start search");
                    }
                    // Every change, including deleting back to "", starts a new search; outside
                    // routing mode an empty text just reloads the categories.
                    startSearch(s.toString());
                }
            });

            // listView
            listView = (ListView) fragmentView.findViewById(R.id.search_poi_listview);
            hintView = (TextView) fragmentView.findViewById(R.id.search_poi_hint);
            loader = (ProgressBar) fragmentView.findViewById(R.id.search_poi_loader);


            // Toolbar
            toolbar = (LinearLayout) fragmentView.findViewById(R.id.search_poi_toolbar);

            TitleColorManager titleColorManager = new TitleColorManager(searchActivity);
            toolbar.setBackgroundColor(titleColorManager.getTitleColor());

            if (searchActivity.masterType != null && searchActivity.masterType.equals("routing")) {
                // routing mode: run a text search with an empty query
                startSearch("");
            } else  {
                // Any other masterType, or none, opens on the category list, which is what
                // startSearch("") shows in that case.
                setCategories();
            }

        }


        return fragmentView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The keyboard is hidden whenever the fragment pauses, e.g. when the user leaves the
        // search screen.
        if (searchActivity != null) {
            searchActivity.hideSoftKeyboard();
        }
    }
}
