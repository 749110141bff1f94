/*
 * Dialog button listener that repeats the fragment's online address search when pressed.
 */
package com.beldario.cityguides204.map_module;

import android.content.DialogInterface;

/** Dialog listener that starts an online address search. */
class AddressSearchRetryListener implements DialogInterface.OnClickListener {
    /**
     * The address search fragment.
     */
    final AddressSearchFragment fragment;

    /**
     * Create listeners bound to an address search fragment.
     * @param fragment The address search fragment.
     */
    AddressSearchRetryListener(AddressSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Runs the online search again with the query the fragment already holds in myTextQuery.
        fragment.searchByAddressOnline();
    }
}
