/*
 * The address tab of SearchActivity. Typing four or more characters searches either offline in
 * the guide database (AddressSearchTask) or online with a geocoder: Yandex for Russian guides read
 * in Russian or English, Bing otherwise. Before any query the list shows the user's earlier points.
 * A failed online request offers to search again.
 */
package com.beldario.cityguides204.map_module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.AddressSearchDb;
import com.beldario.cityguides204.database.AddressSearchVirtualDb;
import com.beldario.cityguides204.database.MarkersDb;
import com.beldario.cityguides204.database.MarkersDbHelper;
import com.beldario.cityguides204.database.VersionDbHelper;
import com.beldario.cityguides204.geocoding.BingResultParser;
import com.beldario.cityguides204.geocoding.YandexResultParser;
import com.beldario.cityguides204.helper.BingKeys;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.helper.MyTaskGet;
import com.beldario.cityguides204.map_module.search.AddressItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class AddressSearchFragment extends Fragment {

    /**
     * Tag naming this fragment for logging.
     */
    final String LOG_TAG = "AddressSearchFragment";
    /**
     * Bound as the LIMIT of every offline select, so at most 250 addresses are listed.
     */
    final String ADDRESS_LIMIT = "250";
    /**
     * Street-type words in Russian and several western languages. They are removed from the query
     * before it is matched against msa_search.
     */
    final String STREET_TYPES = "проспект|улица|набережная|аллея|бульвар|дорога|линия|луч|переулок|площадь|проезд|разъезд|ряд"
            + "|территория|тракт|тупик|шоссе|alley|lane|road|avenue|street|straße|calle|rua|rue";
    /**
     * Set in onAttach; every later method uses it as the context and as the source of preferences,
     * location and the database file name.
     */
    SearchActivity searchActivity;
    EditText editText;
    ListView listView;
    /**
     * Visible while the list holds no search results, and hidden once a geocoder answer yields
     * items.
     */
    TextView hintView;
    /**
     * Handed to MyTaskGet for online requests.
     */
    ProgressBar loader;
    CompoundButton offlineRadio;
    AddressSearchAnimation addressSearchAnimation;
    /**
     * The query as typed, written by AddressSearchTextWatcher.
     */
    String myTextQuery = "";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the fragment is attached to an activity other than
        // SearchActivity.
        searchActivity = (SearchActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sends a "loads" event for the address tab each time the view is created.
        searchActivity.sendEvent("search", "address search", "loads");
        View fragmentView = inflater.inflate(R.layout.search_address, container, false);
        editText = (EditText) fragmentView.findViewById(R.id.search_address_edit_text);
        listView = (ListView) fragmentView.findViewById(R.id.search_address_listview);
        hintView = (TextView) fragmentView.findViewById(R.id.search_address_hint);
        loader = (ProgressBar) fragmentView.findViewById(R.id.search_address_loader);
        offlineRadio = (CompoundButton) fragmentView.findViewById(R.id.search_address_offline_radio);
        addressSearchAnimation = new AddressSearchAnimation(searchActivity,
                (LinearLayout) fragmentView.findViewById(R.id.search_address_box), listView);
        editText.addTextChangedListener(new AddressSearchTextWatcher(this));
        editText.setOnFocusChangeListener(new AddressSearchFocusListener(this));

        // History: the user's own points, which every picked address result becomes.
        MarkersDbHelper markersDbHelper = new MarkersDbHelper(searchActivity);
        // Newest first by id. The result arrives as a SparseArray rather than a cursor, so the
        // database can be closed straight after.
        SparseArray<HashMap<String, String>> history = markersDbHelper.select(new String[]{"name", "latitude", "longitude", "server_id"},
                "user_point=?", new String[]{"1"}, null, null, "id DESC", null);
        markersDbHelper.closeDatabase();
        listView.setAdapter(new SearchByAddressHistoryAdapter(searchActivity, history, searchActivity.myLocationManager));
        return fragmentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard so it does not stay open after this tab leaves the foreground.
        searchActivity.hideSoftKeyboard();
    }

    public void searchByAddressOffline() {
        // THREAD_POOL_EXECUTOR lets the offline search run alongside other AsyncTasks, such as
        // online requests, instead of queuing behind them on the default serial executor.
        new AddressSearchTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Full-text search: every word of the query as a prefix, e.g. "main st" matches "main* st*".
     */
    SparseArray<HashMap<String, String>> searchByAddressOfflineVirtualTableExisting(AddressSearchVirtualDb addressSearchVirtualDb) {
        String match = "";
        // Trimming first keeps leading or trailing spaces from producing an empty word; for
        // example, "  main  st " still gives "main* st* " before the final trim.
        for (String word : myTextQuery.trim().split("\\s+"))
            match += word + "* ";
        // MATCH requires msa_search to be a full-text column of the virtual table. The pattern is
        // bound as an argument rather than written into the SQL.
        return addressSearchVirtualDb.select(new String[]{"latitude", "longitude", "msa_address"}, "msa_search MATCH ?",
                new String[]{match.trim()}, null, null, null, ADDRESS_LIMIT);
    }

    /**
     * Every word of the query must occur in the address: in the lower-case column msa_search from
     * database version 5 on, which leaves out the street types inside an address ("Linden Street 5"
     * is "linden5"), so the query drops them too; in msa_address before; without an address table,
     * in the points' addresses.
     */
    SparseArray<HashMap<String, String>> searchAddressOfflineWithoutVirtualTable() {
        String dbFileName = searchActivity.mainDbFileName;
        VersionDbHelper versionDbHelper = new VersionDbHelper(searchActivity, dbFileName);
        // Without a version table the result is empty, which is treated below as a database older
        // than version 5.
        SparseArray<HashMap<String, String>> version = versionDbHelper.hasTable()
                ? versionDbHelper.select(new String[]{"sqlite"}) : new SparseArray<HashMap<String, String>>();
        versionDbHelper.closeDatabase();

        AddressSearchDb addressSearchDb = new AddressSearchDb(searchActivity, dbFileName);
        SparseArray<HashMap<String, String>> result;
        if (addressSearchDb.hasTable()) {
            // The stored sqlite value is read as text and parsed; for example, "5" or "6" selects
            // msa_search and "4" selects msa_address.
            boolean isSearchColumn = version.size() > 0 && Integer.valueOf(version.get(0).get("sqlite")) >= 5;
            String column = isSearchColumn ? "msa_search" : "msa_address";
            // Traced on msa_search: "Linden Street 5" lower-cases to "linden street 5". " street"
            // is followed by a space, so it is removed, leaving "linden 5" and the words
            // ["linden", "5"]. The lookahead needs a following space, so a type word at the end of
            // the query is kept.
            String[] words = (isSearchColumn ? myTextQuery.toLowerCase().replaceAll(" (" + STREET_TYPES + ")(?= )", "")
                    : myTextQuery).trim().split("\\s+");
            String selection = column + " LIKE ?";
            // Adds one LIKE per word, joined by AND. For example, two words give "msa_search LIKE
            // ? AND msa_search LIKE ?" with the arguments "%linden%" and "%5%", so the words may
            // appear in any order.
            for (int i = 0; i < words.length; i++) {
                if (i > 0)
                    selection += " AND " + column + " LIKE ?";
                words[i] = "%" + words[i] + "%";
            }
            result = addressSearchDb.select(new String[]{"latitude", "longitude", "msa_address"}, selection, words,
                    null, null, null, ADDRESS_LIMIT);
        } else {
            // Without an address table, the guide's points are searched instead, and the whole
            // query must appear as one substring of their address rather than word by word.
            MarkersDb markersDb = new MarkersDb(searchActivity, dbFileName);
            result = markersDb.select(new String[]{"latitude", "longitude", "name", "icon_url", "server_id", "more_info_url",
                            "favorite", "id", "map_id", "map_name", "address"}, "address LIKE ?",
                    new String[]{"%" + myTextQuery + "%"}, null, null, null, ADDRESS_LIMIT);
            markersDb.closeDatabase();
        }
        // addressSearchDb is closed on both branches, after the markers lookup when there is no
        // address table.
        addressSearchDb.closeDatabase();
        return result;
    }

    private boolean isYandex() {
        String language = Locale.getDefault().getLanguage();
        // True only when the guide's start language is "ru" and the device language is Russian or
        // English. For example, a Russian guide on a German device uses Bing.
        return new MyPreferencesManager(searchActivity).loadStringPreferences("start_default_language").equals("ru")
                && (language.equals("ru") || language.equals("en"));
    }

    /**
     * Asks the geocoder for the query near the guide's centre (prefs latitude_center and
     * longitude_center).
     */
    public void searchByAddressOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) searchActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network no request is sent, and the retry dialog appears at once.
        if (connectivityManager.getActiveNetworkInfo() == null) {
            showRetryDialog();
            return;
        }
        MyPreferencesManager prefs = new MyPreferencesManager(searchActivity);
        String latitude = prefs.loadStringPreferences("latitude_center");
        String longitude = prefs.loadStringPreferences("longitude_center");
        String language = Locale.getDefault().getLanguage();
        String query;
        try {
            // URL-encodes the query as UTF-8, so spaces become "+" and non-ASCII letters become
            // percent escapes. Java always supports UTF-8, so the catch branch is never taken.
            query = URLEncoder.encode(myTextQuery, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return;
        }
        if (isYandex()) {
            // Yandex gets the centre as longitude then latitude, and a Russian or otherwise
            // English result language. Results are capped at 10.
            new MyTaskGet(searchActivity, "AddressSearchFragment_Yandex", loader).execute(
                    "http://geocode-maps.yandex.ru/1.x/?geocode=" + query + "&format=json&ll=" + longitude + "," + latitude
                            + "&spn=5,5&lang=" + (language.equals("ru") ? "ru_RU" : "en_US") + "&results=10");
        } else {
            // Bing gets the centre latitude first, the device language as culture and the key from
            // BingKeys, with results capped at 10.
            new MyTaskGet(searchActivity, "AddressSearchFragment_Bing", loader).execute(
                    "http://dev.virtualearth.net/REST/v1/Locations/?query=" + query + "&key=" + BingKeys.getKey()
                            + "&userLocation=" + latitude + "," + longitude + "&culture=" + language + "&maxResults=10");
        }
    }

    private void showRetryDialog() {
        // A new dialog is built on each failure; Try again goes through
        // AddressSearchRetryListener.
        new AlertDialog.Builder(searchActivity)
                .setMessage(getString(R.string.network_error))
                .setPositiveButton(getString(R.string.default_try_again), new AddressSearchRetryListener(this))
                .setNegativeButton(getString(R.string.default_cancel), new AddressSearchNoOpDialogListener(this))
                .show();
    }

    /**
     * Clears the list and shows the hint again when a search finds nothing.
     */
    public void setError() {
        // Removing the adapter empties the list, including any history shown before the search.
        listView.setAdapter(null);
        hintView.setVisibility(View.VISIBLE);
    }

    /**
     * A geocoder response as json-simple JSON; errorType 1 means it could not be parsed.
     */
    public void loadResults(Object json, int errorType) {
        // A null answer or errorType 1 becomes a null response, which the parse methods below turn
        // into the retry dialog.
        String response = json == null || errorType == 1 ? null : json.toString();
        // The provider is worked out again here rather than remembered, so isYandex must give the
        // same answer as when searchByAddressOnline sent the request.
        if (isYandex())
            parseYandexRequest(response);
        else
            parseBingAddress(response);
    }

    public void parseYandexRequest(String response) {
        // A null response means the request failed, so a retry is offered; an answer that parses
        // to no results is shown through setError instead.
        if (response == null)
            showRetryDialog();
        else
            showAddresses(new YandexResultParser().parse(response));
    }

    public void parseBingAddress(String response) {
        if (response == null)
            showRetryDialog();
        else
            showAddresses(new BingResultParser().parse(response));
    }

    private void showAddresses(ArrayList<AddressItem> addressItems) {
        // Both a null parser result, meaning an unusable answer, and an empty list end in
        // setError.
        if (addressItems == null || addressItems.size() == 0) {
            setError();
            return;
        }
        hintView.setVisibility(View.GONE);
        // The adapter also gets the query as typed, the activity's masterType and its location
        // manager.
        listView.setAdapter(new SearchByAddressAdapter(searchActivity, addressItems, myTextQuery,
                searchActivity.masterType, searchActivity.myLocationManager));
    }
}
