/*
 * Wraps AsyncTask so subclasses implement saveDoInBackground. A Throwable from it is stored and
 * doInBackground returns null, so callers check hasError or getErrorMessage afterwards.
 */
package com.beldario.cityguides204.map_module;

import android.os.AsyncTask;

public abstract class GHAsyncTask<A, B, C> extends AsyncTask<A, B, C> {
    private Throwable error;

    protected abstract C saveDoInBackground(A... params);

    @Override
    protected C doInBackground(A... params) {
        try {
            return saveDoInBackground(params);
        } catch (Throwable t) {
            error = t;
            return null;
        }
    }

    public String getErrorMessage() {
        return hasError() ? error.getMessage() : "No Error";
    }

    public boolean hasError() {
        return error != null;
    }
}
