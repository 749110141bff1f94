/*
 * Turns an action keyword, plus an optional value and title, into an Android intent and launches
 * it, all inside the constructor, so creating an instance is the whole call. Each branch tests the
 * keyword and assigns the one shared intent variable. The routing_from_easy_map and email keywords
 * launch their own intents directly and bypass the shared launch step. That step adds the value
 * and title as extras and starts the intent only if some installed activity resolves it. When no
 * branch produced an intent, it instead shows an alert built from a string resource.
 */
package com.beldario.cityguides204.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.beldario.cityguides204.MainActivity;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.billing.BillingActivity;
import com.beldario.cityguides204.binder_module.NewBindActivity;
import com.beldario.cityguides204.binder_module.RegionBindActivity;
import com.beldario.cityguides204.images.ImageActivity;
import com.beldario.cityguides204.invitation.InvitationMapActivity;
import com.beldario.cityguides204.map_module.CategoriesListActivity;
import com.beldario.cityguides204.map_module.FavoriteMapActivity;
import com.beldario.cityguides204.map_module.MapActivity;
import com.beldario.cityguides204.map_module.RoutingActivity;
import com.beldario.cityguides204.map_module.route.RouteActivity;
import com.beldario.cityguides204.preferences.SettingsActivity;
import com.beldario.cityguides204.web_module.WebActivity;

public class IntentChooser {

    final String LOG_TAG = "IntentChooser";

    public IntentChooser(Context context, String intentTitle, String intentValue, String title) {
        Intent intent = null;
        Uri uri;
        Log.d(LOG_TAG, intentTitle);

        // A link with a null value is skipped, which leaves the intent null, so the alert at the
        // end is shown instead.
        if (intentTitle.equals("link") && intentValue != null) //website link
        {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentValue));
        }

        // Only this keyword is matched ignoring case, so "Search" or "SEARCH" also opens the map
        // with these two extras.
        if (intentTitle.equalsIgnoreCase("search")) //Search
        {
            intent = new Intent(context, MapActivity.class);
            intent.putExtra("isNeedShowSearch", true);
            intent.putExtra("backToMainMenu", true);
        }

        if (intentTitle.equals("favorites")) //Favorites
        {
            intent = new Intent(context, FavoriteMapActivity.class);
            // The favorites, route, map_editable and routing branches reuse the map_trigger extra
            // with different values, so the opened screen can tell them apart.
            intent.putExtra("map_trigger", "list");
        }
        if (intentTitle.equals("route")) //Route
        {
            intent = new Intent(context, RouteActivity.class);
            intent.putExtra("map_trigger", "list");
        }
        if (intentTitle.equals("map")) //Map
        {
            intent = new Intent(context, MapActivity.class);
        }

        if (intentTitle.equals("picture")) //picture activity
        {
            intent = new Intent(context, ImageActivity.class);
        }

        if (intentTitle.equals("invitation")) //map with invitations
        {
            intent = new Intent(context, InvitationMapActivity.class);
        }

        if (intentTitle.equals("add_company")) //add companies
        {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://guide-portal.example/client/reg"));
        }
        if (intentTitle.equals("map_editable")) //map with editable elements
        {
            intent = new Intent(context, FavoriteMapActivity.class);
            intent.putExtra("map_trigger", "online_map");
        }

        if (intentTitle.equals("apps_relations")) //Apps relations
        {
            intent = new Intent(context, NewBindActivity.class);
        }

        if (intentTitle.equals("easy_apps_relations")) //Easy apps relations
        {
            intent = new Intent(context, RegionBindActivity.class);
        }

        if (intentTitle.equals("settings")) {

            intent = new Intent(context, SettingsActivity.class);
        }

        // This keyword is handled on its own and skips everything in the else block. The context
        // must be an Activity, or the cast throws a ClassCastException. 6546 is the request code
        // that the activity's onActivityResult receives.
        if (intentTitle.equals("routing_from_easy_map")) //routing
        {
            Intent routingIntent = new Intent(context, RoutingActivity.class);
            ((Activity) context).startActivityForResult(routingIntent, 6546);
        } else {

            if (intentTitle.equals("routing")) //routing
            {
                intent = new Intent(context, FavoriteMapActivity.class);
                // This opens the same screen as favorites, but with a different map_trigger value
                // and two extra boolean flags.
                intent.putExtra("map_trigger", "offline_map");
                intent.putExtra("backToMainMenu", true);
                intent.putExtra("isRoutingShow", true);
            }

            if (intentTitle.equals("mymap")) //my map
            {
                intent = new Intent(context, FavoriteMapActivity.class);
            }

            if (intentTitle.equals("webview")) //webview
            {
                intent = new Intent(context, WebActivity.class);
            }

            if (intentTitle.equals("categories_list")) //categories list
            {
                intent = new Intent(context, CategoriesListActivity.class);
            }

            if (intentTitle.equals("main")) //Start MainActivity
            {
                intent = new Intent(context, MainActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing main screen in
                // the back stack instead of stacking another copy on top of them.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

            if (intentTitle.equals("review")) //Open this app in the market
            {
                String packName = context.getPackageName();
                // The market link is built from this app's own package name, so this keyword
                // always opens this app's store page.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packName));
            }
            if (intentTitle.equals("link_to_single_guide")) //Open the given guide in the market
            {
                // Here the value is the package name of another guide, not a URL.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + intentValue));
            }

            if (intentTitle.equals("contact_us")) {

                // The value is the recipient and there is no fragment. ACTION_SENDTO with a mailto
                // URI limits the choice to apps that handle mailto.
                intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", intentValue, null));
                intent.putExtra(Intent.EXTRA_SUBJECT, "Вопрос по гиду");
            }

            if (intentTitle.equals("call")) {
                intent = new Intent(Intent.ACTION_CALL);
                // The number comes from the telephone preference, not from the value. If that
                // preference was never saved, its empty default yields a bare "tel:" URI.
                intent.setData(Uri.parse("tel:" + new MyPreferencesManager(context).loadStringPreferences("telephone")));
                Log.d(LOG_TAG, "Звоним по номеру: " + new MyPreferencesManager(context).loadStringPreferences("telephone"));
            }

            if (intentTitle.equals("tel")) {
                intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + intentValue));
            }
            // Email opens a chooser right away and takes no part in the shared launch below, so it
            // never gets the url or title extras and never triggers the alert.
            if (intentTitle.equals("email")) {

                final Intent emailIntent = new Intent(
                        android.content.Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                        new String[]{intentValue});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        "Вопрос отправлен из мобильного приложения");

                emailIntent.setType("text/plain");
                context.startActivity(Intent.createChooser(emailIntent,
                        "Отправка письма..."));
            } else {

                if (intentTitle.equals("site")) //Site by intent value
                {
                    // If Uri.parse throws on the value, uri becomes null, the intent stays null,
                    // and the alert below is shown.
                    try {
                        uri = Uri.parse(intentValue);
                    } catch (Exception e) {
                        uri = null;
                    }
                    if (uri != null) {
                        intent = new Intent(Intent.ACTION_VIEW,
                                uri);
                    }
                }
                if (intentTitle
                        .equals("premium_access")) //Open premium_access activity
                {
                    intent = new Intent(context, BillingActivity.class);
                }

                // resolveActivity returns null when no installed app handles the intent. In that
                // case nothing starts, and because the intent is not null, no alert appears
                // either.
                if (intent != null
                        && intent.resolveActivity(context.getPackageManager()) != null) {

                    // The url and title extras are added to every resolved intent, including the
                    // view, mail and call intents built above, not only to the app's own screens.
                    if (intentValue != null) {
                        intent.putExtra("url", intentValue);

                    }
                    if (title != null) {
                        intent.putExtra("title", title);
                    }
                    // An ActivityNotFoundException is only logged, so the caller gets no sign that
                    // nothing opened.
                    try {
                        Log.d(LOG_TAG, "Start Activity");

                        context.startActivity(intent);

                    } catch (ActivityNotFoundException e) {
                        Log.d(LOG_TAG, "ActivityNotFoundException");

                    }
                }
                // This is reached with a null intent when the keyword matched no branch, or when a
                // link or site value produced no intent. The OK button only closes the dialog.
                if (intent == null && intentTitle.equals("search") == false) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setMessage(context.getString(R.string.start_update_requited));
                    alert.setPositiveButton(context.getResources().getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {

                                }
                            }
                    );
                    alert.show();

                }
            }
        }
    }
}
