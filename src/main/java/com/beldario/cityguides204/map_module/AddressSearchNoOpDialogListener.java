/*
 * Dialog button listener whose click has no effect. It only keeps a reference to the fragment it
 * was built with.
 */
package com.beldario.cityguides204.map_module;

import android.content.DialogInterface;

/** Listener that does nothing. */
class AddressSearchNoOpDialogListener implements DialogInterface.OnClickListener {
    /**
     * The address search fragment.
     */
    final AddressSearchFragment fragment;

    /**
     * Create listeners bound to an address search fragment.
     * @param fragment The address search fragment.
     */
    AddressSearchNoOpDialogListener(AddressSearchFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Any dialog closing that follows a click comes from the dialog itself, not from code here.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // do nothing
    }
}
