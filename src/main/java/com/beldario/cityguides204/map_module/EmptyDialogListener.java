/*
 * Dialog button handler whose click does nothing, for a button that needs no further action from
 * the map activity.
 */
package com.beldario.cityguides204.map_module;

import android.content.DialogInterface;

class EmptyDialogListener implements DialogInterface.OnClickListener {
    final SuperMapActivity activity;

    EmptyDialogListener(SuperMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {}
}
