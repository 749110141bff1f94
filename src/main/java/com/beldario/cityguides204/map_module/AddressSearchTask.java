/*
 * Runs the offline address search off the UI thread and fills the fragment's list with the result.
 * onPreExecute hides the hint and shows the loader on the UI thread. doInBackground opens the
 * address database, chooses a search path and closes the database. onPostExecute hides the loader,
 * then either reports an error or sorts the rows by the current location and installs an adapter.
 * The fragment's views and fields are shared with the fragment, so the task must be bound to a
 * live fragment.
 */
package com.beldario.cityguides204.map_module;

import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.beldario.cityguides204.database.AddressSearchVirtualDb;
import com.beldario.cityguides204.helper.MyPreferencesManager;

import java.util.HashMap;

/** Offline address search task. */
class AddressSearchTask extends AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> {
    /**
     * The fragment that contains the list where search results should be shown.
     */
    final AddressSearchFragment fragment;

    /**
     * Create task bound to an address search fragment.
     * @param fragment The fragment that contains the list where search results
     *                 should be shown.
     */
    AddressSearchTask(AddressSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected SparseArray<HashMap<String, String>> doInBackground(Void... params) {
        AddressSearchVirtualDb addressDb = new AddressSearchVirtualDb(
                fragment.searchActivity,
                fragment.searchActivity.mainDbFileName);

        SparseArray<HashMap<String, String>> result;
        // The virtual table path and the plain table path each produce rows in the same
        // SparseArray-of-maps shape, so the UI code below handles both.
        if (addressDb.hasTable()) {
            Log.d("AddressSearchFragment", "Virtual table exist");
            result = fragment.searchByAddressOfflineVirtualTableExisting(addressDb);
        } else {
            Log.d("AddressSearchFragment", "Virtual table NOT exist");
            result = fragment.searchAddressOfflineWithoutVirtualTable();
        }
        // The database is closed before returning, so the rows handed to onPostExecute do not
        // depend on an open connection.
        addressDb.close();
        return result;
    }

    @Override
    protected void onPreExecute() {
        // hintView is checked for null because it may not exist, while loader is used without a
        // check.
        if (fragment.hintView != null)
            fragment.hintView.setVisibility(View.GONE);
        fragment.loader.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostExecute(SparseArray<HashMap<String, String>> result) {
        fragment.loader.setVisibility(View.GONE);

        MyPreferencesManager _prefs = new MyPreferencesManager(
                fragment.searchActivity);
        MapHelper mapHelper = new MapHelper(_prefs);

        // A null result and an empty result are handled the same way: the fragment shows its error
        // and no adapter is set.
        if (result == null || result.size() <= 0) {
            fragment.setError();
            return;
        }
        // The row under key 0 decides the adapter. If it has an msa_address value, the rows are
        // shown with the own-table adapter; otherwise they are shown with the offline adapter.
        // Both paths sort by the device location first.
        if (result.get(0).get("msa_address") != null) {
            Log.d("AddressSearchFragment", "result.size() = " + result.size());
            SearchAddressOwnTableAdapter adapter = new SearchAddressOwnTableAdapter(
                    fragment.searchActivity, mapHelper.sortData(fragment.searchActivity.myLocationManager
                    .getLocation(), result));
            fragment.listView.setAdapter(adapter);
        } else {
            SearchAddressOfflineAdapter adapter = new SearchAddressOfflineAdapter(
                    fragment.searchActivity, mapHelper.sortData(fragment.searchActivity.myLocationManager
                    .getLocation(), result));
            fragment.listView.setAdapter(adapter);
        }
    }
}
