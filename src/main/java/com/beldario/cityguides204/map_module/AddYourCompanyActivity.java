/*
 * Collects a company name and an email, checks them, and posts them as a form with the app id and
 * device language. The post runs on a background thread, and the result shows a success or
 * network-error dialog. The layout is inflated into the inherited mDrawer instead of through
 * setContentView, so the findViewById calls only work after addView. On a press the fields are
 * checked with isFieldsEmpty, then isEmailValid, and then sendEvent and sendRequest run. Field
 * text is read on the UI thread before the task starts. Only the success dialog closes the
 * activity; the other dialogs just dismiss.
 */
package com.beldario.cityguides204.map_module;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.FormEncodingBuilder;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.display.TitleColorManager;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.helper.SubActivity;

import java.io.IOException;
import java.util.Locale;

public class AddYourCompanyActivity extends SubActivity {
    EditText email;
    EditText nameEditText;
    final String LOG_TAG = "AddYourCompanyActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With a null parent the root view's XML layout attributes are not applied; addView at
        // index 0 puts this content first among the drawer's children.
        View child = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.addyourcompany, null, false);
        mDrawer.addView(child, 0);
        TitleColorManager titleManager = new TitleColorManager(AddYourCompanyActivity.this);
        email = (EditText) findViewById(R.id.addyourcompany_edittext);
        nameEditText = (EditText) findViewById(R.id.addyourcompany_name_et);
        Button sendBtn = (Button) findViewById(R.id.addyourcompany_send);
        // The send button takes its background from TitleColorManager's title color.
        sendBtn.setBackgroundColor(titleManager.getTitleColor());


        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty check runs first, so an empty email shows the all-fields-required
                // message, not "Invalid email".
                if (isFieldsEmpty())
                    showFieldsEmptyDialog();
                else if (!isEmailValid())
                    showInvalidEmailDialog();
                else {
                    sendEvent("add your company", "send press", email.getText().toString());
                    sendRequest();
                }
            }

        });
    }

    @Override
    public void setTag() {
        TAG = TAG;
    }

    final boolean isEmailValid() {
        String emailString = email.getText().toString();
        return emailString.contains("@");
    }

    final boolean isFieldsEmpty() {
        // Compares against the exact empty string, so a field holding only a space counts as
        // filled.
        return email.getText().toString().equals("") || nameEditText.getText().toString().equals("");
    }

    final void sendRequest() {
        // Values are captured as finals on the UI thread, because the anonymous task reads them
        // from its background thread.
        final String appId = new Settings().getAppId(this);
        final String name = nameEditText.getText().toString();
        final String emailText = email.getText().toString();
        AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                OkHttpClient client = new OkHttpClient();
                RequestBody body = new FormEncodingBuilder()
                        .add("name", name)
                        .add("email", emailText)
                        .add("app_id", appId)
                        .add("lang", Locale.getDefault().getLanguage())
                        .build();
                Request request = new Request.Builder()
                        .url("http://contact.example/contactUs/api/contactSender")
                        .post(body)
                        .build();
                Response response = null;
                try {
                    // execute blocks until the server answers, which is allowed here because
                    // doInBackground runs off the main thread.
                    response = client.newCall(request).execute();
                    Log.d(LOG_TAG, "response.message() = "+response.message());
                    Log.d(LOG_TAG, "response.body() = "+response.body());
                    // Closing the body releases the connection resources held by the response.
                    response.body().close();
                }
                catch (IOException e) {
                    // Any IOException, such as no connection or a timeout, yields false and leads
                    // to the network error dialog.
                    return false;
                }
                // isSuccessful is true only for HTTP 2xx codes; a 500 reply also ends in the
                // network error dialog.
                return response.isSuccessful();
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // isDestroyed exists only from API 17, hence the version check; on older devices
                // only isFinishing guards against showing a dialog on a closed activity.
                if (isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()))
                    return;
                if (aBoolean)
                    showSuccessDialog();
                else
                    showNetworkError();
            }
        };

        // Each valid press starts a separate task and request.
        asyncTask.execute();

    }

    /**
     * The empty OK handler only lets the dialog dismiss itself.
     */
    final void showInvalidEmailDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage("Invalid email");
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.show();
    }
    final void showFieldsEmptyDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(getString(R.string.all_fields_required));
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.show();
    }
    final void showNetworkError() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(getString(R.string.network_error));
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.show();
    }
    final void showSuccessDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(getString(R.string.you_are_registered_check_your_email));
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After success, OK also closes this screen.
                finish();
            }
        });
        alertDialog.show();
    }

    @Override
    public void setActionBarTitle() {

    }
}
