/*
 * Reacts to each edit of the address query by storing the text in the fragment, reporting an
 * analytics event at one length, and starting a search. Only onTextChanged does work. The
 * fragment's offline radio button picks between its offline and online search methods.
 */
package com.beldario.cityguides204.map_module;

import android.text.Editable;
import android.text.TextWatcher;

/** Text watcher for search bar text changes. */
class AddressSearchTextWatcher implements TextWatcher {
    /**
     * Fragment to update and notify of text changes.
     */
    final AddressSearchFragment fragment;

    /**
     * Create text watcher and bind it to a fragment.
     * @param fragment Fragment to update and notify of text changes.
     */
    AddressSearchTextWatcher(AddressSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The fragment field is overwritten on every keystroke, so the search methods always read
        // the latest text.
        fragment.myTextQuery = s.toString();
        // report the query once, when it reaches six characters
        if (fragment.myTextQuery.length() == 6)
            fragment.searchActivity.sendEvent("search", "address search by name",
                    fragment.myTextQuery);
        // A search starts only from four characters on and runs again on every later change. For
        // example, "Mai" starts nothing, while "Main" starts a search.
        if (fragment.myTextQuery.length() > 3) {
            if (fragment.offlineRadio.isChecked())
                fragment.searchByAddressOffline();
            else
                fragment.searchByAddressOnline();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
