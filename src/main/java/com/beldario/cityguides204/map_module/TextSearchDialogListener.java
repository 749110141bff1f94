/*
 * Dialog button handler that, when clicked, reads the EditText given at construction and passes
 * its text to applyTextSearch, so the text is taken at click time rather than when the listener is
 * built.
 */
package com.beldario.cityguides204.map_module;

import android.content.DialogInterface;
import android.widget.EditText;

class TextSearchDialogListener implements DialogInterface.OnClickListener {
    final SuperMapActivity activity;
    final EditText input;

    TextSearchDialogListener(SuperMapActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        activity.applyTextSearch(input.getText().toString());
    }
}
