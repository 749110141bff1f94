/*
 * Listens for focus changes on the address search box and asks the bound fragment to play its
 * slide-down animation. The fragment's edit text and animation object are read at the moment of
 * each event.
 */
package com.beldario.cityguides204.map_module;

import android.view.View;

/** Focus listener that starts the slide-down animation of the address search. */
class AddressSearchFocusListener implements View.OnFocusChangeListener {
    /**
     * The fragment whose view should be modified in focus change.
     */
    final AddressSearchFragment fragment;

    /**
     * Create listener and bind it to a fragment.
     * @param fragment The fragment whose view should be modified in focus change.
     */
    AddressSearchFocusListener(AddressSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // hasFocus is ignored, so gaining focus and losing focus both slide down, provided the
        // edit text is focusable in touch mode.
        if (fragment.editText.isFocusableInTouchMode()) {
            fragment.addressSearchAnimation.slideDown();
        }
    }
}
