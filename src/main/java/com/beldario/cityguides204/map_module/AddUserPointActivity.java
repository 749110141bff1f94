/*
 * Opens an edit form for one stored marker, chosen by the "id" intent extra. It reads that row's
 * name and description through MarkersDbHelper to prefill two text fields, and on Add writes the
 * edited text back to the same row and returns RESULT_OK. Cancel returns RESULT_CANCELED without
 * touching the database. Each database helper is opened for a single query or update and closed
 * right after it. Both fields hide the soft keyboard when the IME Done action fires.
 */
package com.beldario.cityguides204.map_module;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.DbManager;
import com.beldario.cityguides204.database.MarkersDbHelper;
import com.beldario.cityguides204.helper.SubActivity;

import java.util.HashMap;

public class AddUserPointActivity extends SubActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_add_user_point);
        super.loadLeftMenu();
        // The same id string is the only bind argument for both the prefill query and the later
        // update, so the form rewrites the row it showed.
        final String id = getIntent().getStringExtra("id");
        final EditText name = (EditText) findViewById(R.id.map_add_user_point_name_edittext);
        name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the Done action; any other action returns false so the
                // default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {// hide the keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        final EditText description = (EditText)findViewById(R.id.map_add_user_point_description_edittext);
        description.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {// hide the keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        Button add = (Button)findViewById(R.id.map_add_user_point_add);
        Button cancel = (Button)findViewById(R.id.map_add_user_point_cancel);

        MarkersDbHelper db = new MarkersDbHelper(this);
        // select returns a SparseArray of column-name maps, and the code reads the entry stored
        // under key 0.
        SparseArray<HashMap<String, String>> res = db.select(new String[]{"name", "description"}, "id=?", new String[]{id});
        db.closeDatabase();

        // If nothing matches the id, both fields simply start empty.
        if (res.size() > 0) {
            HashMap<String, String> map = res.get(0);
            name.setText(map.get("name"));
            description.setText(map.get("description"));
        }
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent("contact page", "edit point button", "press");
                // A new helper is needed here because the one used in onCreate was closed right
                // after the prefill query.
                DbManager db = new MarkersDbHelper(AddUserPointActivity.this);
                ContentValues values = new ContentValues();
                values.put("name", name.getText().toString());
                values.put("description", description.getText().toString());
                db.update(values, "id=?", new String[]{id});
                db.closeDatabase();

                // RESULT_OK tells the launching activity that the row was rewritten.
                setResult(RESULT_OK);
                finish();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                sendEvent("contact page", "cancel point button", "press");
                finish();
            }
        });
    }

    /**
     * TAG is a field inherited from SubActivity, filled in through this hook.
     */
    @Override
    public void setTag() {
        TAG = "AddUserPointActivity";
    }

    /**
     * No action bar title is set for this screen.
     */
    @Override
    public void setActionBarTitle() {}
}
