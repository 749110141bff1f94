/*
 * Controls the toolbar's search field and loading indicator for the easy-map activity. Both views
 * are looked up in the toolbar once, at construction. A single method then switches between
 * showing the field with the keyboard and hiding the field, keyboard, loader and the activity's
 * result list. The public isSearchClosed flag mirrors the last requested state, so other code can
 * check whether search is open.
 */
package com.beldario.cityguides204.map_module.easymap;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.beldario.cityguides204.R;

public class EasyMapToolbarSearch {

    final EasyMapActivity easyMapActivity;
    public EditText toolbarSearchView;
    public View loader;
    public boolean isSearchClosed = true;

    public EasyMapToolbarSearch(EasyMapActivity easyMapActivity, Toolbar toolbar) {
        this.easyMapActivity = easyMapActivity;
        toolbarSearchView = (EditText) toolbar.findViewById(R.id.easy_map_toolbar_search_view);
        loader = toolbar.findViewById(R.id.easy_map_toolbar_loader);
    }

    /**
     * Shows the search field in place of the title and opens the keyboard, or hides the field,
     * the keyboard and the suggestions.
     */
    public void displaySearchView(boolean show) {
        isSearchClosed = !show;
        ActionBar actionBar = easyMapActivity.getSupportActionBar();
        if (actionBar != null) {
            // The title and the search field share the toolbar, so the title is hidden while
            // searching; without an action bar only the field itself is toggled.
            actionBar.setDisplayShowTitleEnabled(!show);
        }
        InputMethodManager imm = (InputMethodManager) easyMapActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            toolbarSearchView.setVisibility(View.VISIBLE);
            // Focus is requested before showSoftInput because the keyboard attaches to the focused
            // view; SHOW_IMPLICIT lets the system decline to show it.
            toolbarSearchView.requestFocus();
            imm.showSoftInput(toolbarSearchView, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // The window token is taken while the field is still visible, before it is cleared and
            // set to GONE.
            imm.hideSoftInputFromWindow(toolbarSearchView.getWindowToken(), 0);
            toolbarSearchView.clearFocus();
            toolbarSearchView.setVisibility(View.GONE);
            loader.setVisibility(View.GONE);
            // The result rows are removed as well as hidden, so a reopened search starts with an
            // empty list.
            easyMapActivity.searchResultsContainer.removeAllViews();
            easyMapActivity.searchResultsContainer.setVisibility(View.GONE);
        }
    }
}
