/*
 * Robolectric tests for the address tab of the search screen: offline lookup in the guide
 * database, the fallback when its search tables are dropped, online geocoding against a local test
 * server, the network-error dialog and its retry, and rows whose address text is NULL. The static
 * helpers form one path: open the tab, type a query and wait for a fresh adapter with the expected
 * row count, then tap a row and inspect the finished intent and the saved user points. Other
 * search test classes import these helpers. The server field, the bing.key property and the
 * default locale are shared state that tearDown resets.
 */
package com.beldario.cityguides204.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.database.MarkersDbHelper;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.map_module.MapActivity;
import com.beldario.cityguides204.map_module.SearchActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Locale;

import static com.beldario.cityguides204.search.SearchActivityTest.firstRunAt;
import static com.beldario.cityguides204.search.SearchActivityTest.miles;
import static com.beldario.cityguides204.search.SearchActivityTest.pressMenu;
import static com.beldario.cityguides204.search.SearchActivityTest.returnResult;
import static com.beldario.cityguides204.search.SearchActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddressSearchTest {

    /**
     * Set only by tests that start the local HTTP server; it stays null in the others and is
     * handed to TestGuide.stopServer in tearDown either way.
     */
    private HttpServer server;
    /**
     * Captured when JUnit creates the instance for a test, before any Locale.setDefault call in
     * it, so tearDown can restore it for later tests.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        TestGuide.stopServer(server);
        // Online tests set this JVM-wide property; without the clear it would carry into later
        // tests.
        System.clearProperty("bing.key");
        Locale.setDefault(locale);
    }

    /** A search screen opened for a result (as RoutingActivity opens it), on its address tab. */
    static SearchActivity addressTab(boolean online) {
        // setup() drives the screen through its full start-up lifecycle, so its views exist before
        // the tab switch.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(TestGuide.app(), SearchActivity.class).putExtra("master_type", "routing")).setup().get();
        return showAddressTab(search, online);
    }

    static SearchActivity showAddressTab(SearchActivity search, boolean online) {
        search.findViewById(R.id.search_switch_to_address).performClick();
        // Idling runs work the tab switch posted to the main looper, so the radio buttons are in
        // place before one is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        search.findViewById(online ? R.id.search_address_online_radio : R.id.search_address_offline_radio).performClick();
        return search;
    }

    static ListView type(Activity search, String query, int count) throws Exception {
        ListView list = (ListView) search.findViewById(R.id.search_address_listview);
        // The old adapter is kept so the wait passes only once a new one is installed; an old list
        // that already held count rows would otherwise pass at once.
        ListAdapter before = list.getAdapter();
        ((EditText) search.findViewById(R.id.search_address_edit_text)).setText(query);
        // Typing sets off the search; assertTrue fails the test if TestGuide.waitFor gives up
        // before the new adapter holds exactly count rows.
        assertTrue(TestGuide.waitFor(() -> list.getAdapter() != before && list.getAdapter().getCount() == count));
        return list;
    }

    static String title(ListView list, int position) {
        return text(list, position, R.id.search_by_address_adapter_title);
    }

    /** Taps a row; returns the result the search screen finished with. */
    static Intent pick(Activity search, ListView list, int position) {
        // A fresh row is inflated with a null convertView and its inner layout view clicked; the
        // screen must then be finishing with RESULT_OK, and the intent carries extras such as
        // latitude, longitude, name and search_server_id.
        list.getAdapter().getView(position, null, list).findViewById(R.id.search_by_address_adapter_layout).performClick();
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        return shadowOf(search).getResultIntent();
    }

    /** The user's points as the app reads them (its database helper answers activities only). */
    static SparseArray<HashMap<String, String>> userPoints(Activity activity) {
        MarkersDbHelper db = new MarkersDbHelper(activity);
        // Only rows flagged user_point = 1 are read, with four columns; tests take the first entry
        // with get(0).
        SparseArray<HashMap<String, String>> rows = db.select(new String[]{"name", "address", "latitude", "server_id"},
                "user_point=?", new String[]{"1"});
        db.closeDatabase();
        return rows;
    }

    static AlertDialog shownDialog() throws Exception {
        // The latest dialog stays the latest until another is shown or ShadowAlertDialog.reset is
        // called, so a caller expecting a second dialog resets first, as the retry test does.
        assertTrue(TestGuide.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void offlineAddressBecomesTheUsersPointShownOnTheMapAndInTheHistory() throws Exception {
        // The user stands at 50.0140, 10.0200; list distances are measured from here.
        Activity main = firstRunAt(50.0140, 10.0200);
        pressMenu(main, "Search");
        // Pressing Search starts the map first and the search screen second, so the two startNext
        // calls take them in that order.
        MapActivity map = (MapActivity) TestGuide.startNext();
        SearchActivity search = showAddressTab((SearchActivity) TestGuide.startNext(), false);
        ListView list = (ListView) search.findViewById(R.id.search_address_listview);
        assertEquals(0, list.getAdapter().getCount());

        list = type(search, "linden", 3);
        assertEquals("Linden Street 11", title(list, 0));
        // The distance column shows miles from the user to Linden Street 11 at 50.0089, 10.0178,
        // formatted as the shared miles helper does.
        assertEquals(miles(50.0140, 10.0200, 50.0089, 10.0178), text(list, 0, R.id.search_by_address_adapter_coordinate));
        assertEquals("Linden Street", title(list, 1));
        Intent result = pick(search, list, 0);
        assertEquals(50.0089, result.getDoubleExtra("latitude", 0), 1e-6);
        assertEquals("Linden Street 11", result.getStringExtra("name"));
        // The map's onActivityResult must add the picked address as its first data row, carrying
        // the result's server id.
        returnResult(map, search);
        assertEquals("Linden Street 11", map.data.get(0).get("name"));
        assertEquals(result.getStringExtra("search_server_id"), map.data.get(0).get("server_id"));

        // A new address tab on the same database lists the single earlier pick as history.
        ListView history = (ListView) addressTab(false).findViewById(R.id.search_address_listview);
        assertEquals(1, history.getAdapter().getCount());
        assertEquals("Linden Street 11", title(history, 0));
    }

    @Test
    public void withoutTheFullTextTableTheAddressTableThenThePointsAddressesAreSearched() throws Exception {
        Activity main = firstRunAt(50.0140, 10.0200);
        // Opens the app's own database file, named through Settings.getDbFileName, so tables can
        // be dropped under the app.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath(
                new Settings().getDbFileName(main, "test")).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // With the full-text table gone, the query must still match through the plain addr_search
        // table.
        db.execSQL("DROP TABLE addr_search_virtual");
        SearchActivity search = addressTab(false);
        ListView list = type(search, "Castle Road 3", 1);
        assertEquals("Castle Road 3", title(list, 0));

        // The connection stays open across the first search and closes only after addr_search is
        // dropped too; then only the addresses stored on points are left to search.
        db.execSQL("DROP TABLE addr_search");
        db.close();
        search = addressTab(false);
        // "Linden" matches two point addresses; row 1 is Linden Street 5 at 50.0082.
        list = type(search, "Linden", 2);
        assertEquals("Linden Street 5", title(list, 1));
        Intent result = pick(search, list, 1);
        assertEquals(50.0082, result.getDoubleExtra("latitude", 0), 1e-6);
        // The pick is saved as a user point whose address column holds the row's text.
        assertEquals("Linden Street 5", userPoints(search).get(0).get("address"));
    }

    @Test
    public void onlineTheBingGeocoderAnswersAndThePickIsSavedAndReturned() throws Exception {
        // The local test server answers the geocoding request, and a bing.key is set before the
        // online search runs.
        server = TestGuide.startServer();
        System.setProperty("bing.key", "test-key");
        firstRunAt(50.0140, 10.0200);
        SearchActivity search = addressTab(true);
        // "gate street" yields three rows from the server's reply; row 1 is number 9 at 50.0071,
        // 10.0116.
        ListView list = type(search, "gate street", 3);
        assertEquals("Gate Street, 20400 Aldenburg", title(list, 0));
        assertEquals("Gate Street 9, 20400 Aldenburg", title(list, 1));
        Intent result = pick(search, list, 1);
        assertEquals(50.0071, result.getDoubleExtra("latitude", 0), 1e-6);
        assertEquals(10.0116, result.getDoubleExtra("longitude", 0), 1e-6);
        assertEquals("Gate Street 9, 20400 Aldenburg", result.getStringExtra("name"));
        assertEquals(result.getStringExtra("search_server_id"), userPoints(search).get(0).get("server_id"));
    }

    @Test
    public void aRussianGuideAsksYandexOnRussianOrEnglishPhonesAndBingOnOthers() throws Exception {
        server = TestGuide.startServer();
        System.setProperty("bing.key", "test-key");
        firstRunAt(50.0140, 10.0200);
        // With guide language ru and the runner's default locale, the title comes as country,
        // city, street, number joined by commas.
        new MyPreferencesManager(TestGuide.app()).saveStringPreferences("start_default_language", "ru");
        ListView list = type(addressTab(true), "river lane 2", 1);
        assertEquals("Examplia, Aldenburg, River Lane, 2", title(list, 0));

        // Only the default locale changes; the same query then gives the street, postcode-and-city
        // form of the Bing tests.
        Locale.setDefault(Locale.GERMANY);
        list = type(addressTab(true), "river lane 2", 1);
        assertEquals("River Lane 2, 20400 Aldenburg", title(list, 0));
    }

    @Test
    public void aFailedOnlineSearchOffersRetryWhichSearchesAgain() throws Exception {
        firstRunAt(50.0140, 10.0200);
        System.setProperty("bing.key", "test-key");
        ConnectivityManager cm = (ConnectivityManager) TestGuide.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info and no server running, the online search must end in the
        // network_error dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        SearchActivity search = addressTab(true);
        ((EditText) search.findViewById(R.id.search_address_edit_text)).setText("mill alley");
        AlertDialog dialog = shownDialog();
        assertEquals(search.getString(R.string.network_error), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        shadowOf(cm).setDefaultNetworkActive(true);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // A port is taken from the OS and its socket closed at once, leaving a port with nothing
        // listening.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // HTTP is routed through a proxy on that closed port, so the next search fails while the
        // network reads as connected.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(closedPort));
        // Clears the first dialog so shownDialog waits for the new one.
        ShadowAlertDialog.reset();
        ((EditText) search.findViewById(R.id.search_address_edit_text)).setText("mill alley 7");
        dialog = shownDialog();
        // The server starts only while the failure dialog shows; the positive button then repeats
        // the search, which must fill the list with one row.
        server = TestGuide.startServer();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView list = (ListView) search.findViewById(R.id.search_address_listview);
        assertTrue(TestGuide.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        assertEquals("Mill Alley 7, 20400 Aldenburg", title(list, 0));
    }

    @Test
    public void anAddressRowWithoutItsAddressTextIsPickedLikeTheOthers() throws Exception {
        Activity main = firstRunAt(50.0140, 10.0200);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath(
                new Settings().getDbFileName(main, "test")).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Two rows with NULL msa_address go into the full-text table; msa_search still lets "gate"
        // and "orchard" match them.
        db.execSQL("INSERT INTO addr_search_virtual (latitude, longitude, msa_address, msa_search)"
                + " VALUES (50.0069, 10.0112, NULL, 'gate 9'), (50.0120, 10.0090, NULL, 'orchard 2')");
        db.close();
        SearchActivity search = addressTab(false);
        // "gate" now gives three rows with the NULL-address row first; picking it must still
        // return latitude 50.0069.
        Intent result = pick(search, type(search, "gate", 3), 0);
        assertEquals(50.0069, result.getDoubleExtra("latitude", 0), 1e-6);

        search = addressTab(false);
        result = pick(search, type(search, "orchard", 1), 0);
        assertEquals(50.0120, result.getDoubleExtra("latitude", 0), 1e-6);
    }
}
