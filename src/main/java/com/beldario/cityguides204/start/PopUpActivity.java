/*
 * Shows a pop-up screen listing promoted apps and a purchase row, and records each screen view and
 * click with an analytics tracker. onCreate clears the container and builds a fresh item list:
 * three fixed store entries, plus a phrasebook that depends on the device and saved languages. It
 * then adds the purchase row, shuffles the list and inflates at most adLimit rows below that row.
 * Each row's button acts on the item's type code, and the checkbox writes its state to preferences
 * on every toggle. The close button either rebuilds the list through showApps when isShowGames is
 * set, or finishes the activity.
 */
package com.beldario.cityguides204.start;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.analytics.GuideTracker;
import com.beldario.cityguides204.billing.BillingActivity;
import com.beldario.cityguides204.helper.Helper;
import com.beldario.cityguides204.helper.IntentChooser;
import com.beldario.cityguides204.helper.MyPreferencesManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class PopUpActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Candidate rows; replaced with a new list on each rebuild and shuffled in place before
     * display.
     */
    ArrayList<PopUpItem> popUpItems = new ArrayList<PopUpItem>();
    /**
     * When true, the close button rebuilds the app list instead of closing the screen.
     */
    public boolean isShowGames = false;

    Button closeBtn;
    TextView titleTv;
    CheckBox isShowPopUpCheckbox;
    Tracker tracker;

    /**
     * Preference key under which the checkbox state is stored as a boolean.
     */
    public static String IS_POPUP_DONT_SHOW = "is_pop_up_dont_show";

    ArrayList<NativeAppInstallAd> nativeArray = new ArrayList<NativeAppInstallAd>();

    /**
     * Pixel sizes computed once in onCreate; dp74 is the fixed height of every inflated row, so it
     * must be set before any row is built.
     */
    int dp74;
    int dp100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pop_up);

        GuideTracker analytics = new GuideTracker(this);
        tracker = analytics.getTracker();

        Helper helper = new Helper(this);
        dp74 = (int)helper.dipToPixel(74);
        dp100 = (int)helper.dipToPixel(100);

        titleTv = (TextView) findViewById(R.id.pop_up_title);
        closeBtn = (Button) findViewById(R.id.pop_up_close);

        closeBtn.setOnClickListener(this);

        isShowPopUpCheckbox = (CheckBox) findViewById(R.id.pop_up_dont_show);
        final MyPreferencesManager prefManager = new MyPreferencesManager(this);
        // Writes on every toggle, so unchecking stores false rather than leaving the earlier
        // value.
        isShowPopUpCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefManager.saveBooleanPreferences(IS_POPUP_DONT_SHOW, isChecked);
            }
        });

        mainLL = (LinearLayout) findViewById(R.id.pop_up_main);
        // Clears any views the layout already holds so only the rows built below appear.
        if (mainLL != null) mainLL.removeAllViews();

        // Overrides the field default of 2, so this screen shows up to three shuffled rows.
        adLimit = 3;

        popUpItems = loadDefaultPopUpItemsForGuide();
        // Order matters: mainLL must be assigned before addPremiumButton adds its row, and that
        // row goes in before addItemsToLayout runs, so it sits above the shuffled items.
        addPhrasebook();
        addPremiumButton();

        addItemsToLayout();
    }

    /**
     * Resets the title, checkbox and close text to the app-list state and clears the container
     * before rebuilding the rows from scratch.
     */
    private void showApps() {
        isShowGames = false;
        mainLL.removeAllViews();
        titleTv.setText(getString(R.string.our_applications));
        isShowPopUpCheckbox.setVisibility(View.VISIBLE);
        closeBtn.setText(getString(R.string.close));

        loadPopUpItems();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pop_up_close:
                if (isShowGames) {
                    showApps();
                }
                else {
                    finish();
                }

                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        tracker.setScreenName("PopUpActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Rebuilds the list and rows in the same order as onCreate; nothing here removes earlier rows,
     * so callers clear mainLL first, as showApps does.
     */
    public void loadPopUpItems() {
        popUpItems = loadDefaultPopUpItemsForGuide();
        addPhrasebook();
        addPremiumButton();

        addItemsToLayout();
    }

    LinearLayout mainLL;

    private int adLimit = 2;

    /**
     * Shuffles the whole list and inflates only the first min(size, adLimit) items. Example: three
     * default items plus a phrasebook give 4 entries; with adLimit 3, three of the four are picked
     * at random on each build.
     */
    private void addItemsToLayout() {
        Collections.shuffle(popUpItems);

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int limit = popUpItems.size();
        if (limit > adLimit) limit = adLimit;

        for (int i=0;i<limit;i++) {
            final PopUpItem item = popUpItems.get(i);
            View view = inflater.inflate(R.layout.pop_up_item, null);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp74);
            ImageView icon = (ImageView) view.findViewById(R.id.pop_up_item_icon);
            // Icon 0 means no drawable, so the image view keeps whatever the row layout gives it.
            if (item.icon != 0) Picasso.with(this).load(item.icon).into(icon);

            ((TextView) view.findViewById(R.id.pop_up_item_title)).setText(item.title);
            ((TextView) view.findViewById(R.id.pop_up_item_subtitle)).setText(item.subtitle);

            Button button = ((Button) view.findViewById(R.id.pop_up_item_button));

            // Type 3 only relabels the button; the click handler below checks types 0, 1 and 2.
            if (item.type == 3) button.setText(getString(R.string.show));

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Type 0 treats uri as a package name for the store, type 1 logs the click and
                    // hands uri to IntentChooser, and type 2 opens uri as a link.
                    if (item.type == 0) openAppInStore(item.uri);
                    else if (item.type == 1) {
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("pop up")
                                .setAction("click")
                                .setLabel(item.uri)
                                .build());

                        new IntentChooser(PopUpActivity.this, item.uri, null, null);
                    } else if (item.type == 2) {
                        openLink(item.uri);
                    }
                }
            });

            mainLL.addView(view, params);
        }
    }

    /**
     * Adds a phrasebook store entry only when the saved guide language is English on a Russian or
     * German device, or German on a Russian or English device; any other pair adds nothing.
     */
    private void addPhrasebook() {
        MyPreferencesManager prefManager = new MyPreferencesManager(this);

        String defaultLanguage = prefManager.loadStringPreferences("start_default_language");

        PopUpItem item = null;

        if ((Locale.getDefault().getLanguage().equals("ru") || Locale.getDefault().getLanguage().equals("de"))
                && defaultLanguage.equals("en")) {
            item = new PopUpItem(getString(R.string.english_phrasebook), "", "com.mobokids.phrasebook", 0, R.drawable.phrasebook_icon);
        }
        else if ((Locale.getDefault().getLanguage().equals("ru") || Locale.getDefault().getLanguage().equals("en"))
                && defaultLanguage.equals("de")) {
            item = new PopUpItem(getString(R.string.german_phrasebook), "", "com.mobokids.phrasebookde", 0, R.drawable.phrasebook_icon);
        }

        if (item == null) return;
        popUpItems.add(item);
    }

    /**
     * True when the stored offline-map value is anything other than "0" and the saved guide
     * language differs from the device language, e.g. value "1", guide "de", device "en".
     */
    public boolean isAccessToOfflineMapPaid() {
        MyPreferencesManager prefManager = new MyPreferencesManager(this);
        String isMapPaid = prefManager.loadStringPreferences("is_offline_map_paid");
        String defaultLanguage = prefManager.loadStringPreferences("start_default_language");
        String locale = Locale.getDefault().getLanguage();

        if (!isMapPaid.equals("0") && !defaultLanguage.equals(locale))  {
            return true;
        }

        return false;
    }

    /**
     * Adds the purchase row straight into mainLL, so it is never shuffled or counted against
     * adLimit. The offline-map suffix is appended when isAccessToOfflineMapPaid holds.
     */
    private void addPremiumButton() {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.pop_up_item, null);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp74);

        ImageView icon = (ImageView) view.findViewById(R.id.pop_up_item_icon);
        Picasso.with(this).load(R.drawable.icon).into(icon);

        TextView title = (TextView) view.findViewById(R.id.pop_up_item_title);
        String titleStr = getString(R.string.disable_advertising);

        if (isAccessToOfflineMapPaid()) titleStr += " + " + getString(R.string.map_offline_map).toLowerCase();

        title.setText(titleStr);

        Button button = ((Button) view.findViewById(R.id.pop_up_item_button));

        button.setText(getString(R.string.buy));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PopUpActivity.this, BillingActivity.class);
                intent.putExtra("from", "popup");
                startActivity(intent);
                // Finishes this screen, so going back from billing does not land on the pop-up.
                finish();
            }
        });

        mainLL.addView(view, params);
    }

    /**
     * Returns a new list on each call, so later shuffling or appending never alters an earlier
     * list; all three entries are type 0 store entries.
     */
    private ArrayList<PopUpItem> loadDefaultPopUpItemsForGuide() {
        ArrayList<PopUpItem> items = new ArrayList<PopUpItem>();

        PopUpItem item = new PopUpItem(getString(R.string.offline_navigator), "", "com.mobokids.navigator", 0,R.drawable.navigator_icon);
        items.add(item);
        item = new PopUpItem(getString(R.string.cheap_flights), "", "com.beldario.flights", 0, R.drawable.flights_icon);
        items.add(item);
        item = new PopUpItem(getString(R.string.trip_planner), "", "com.beldario.tripplanner", 0, R.drawable.trip_planner_icon);
        items.add(item);
        return items;
    }

    /**
     * Logs the click, then tries the market scheme and falls back to the web store page when no
     * app handles it. For example, "com.beldario.flights" first opens the market details URI with
     * that id.
     */
    final void openAppInStore(String appPackageName) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("pop up")
                .setAction("click")
                .setLabel(appPackageName)
                .build());

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Any failure to start the view intent, including a malformed link, ends in a toast instead of
     * a crash.
     */
    final void openLink(String link) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("pop up")
                .setAction("click")
                .setLabel(link)
                .build());

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (Exception e) {
            Toast.makeText(this, "Error. Wrong link.", Toast.LENGTH_LONG).show();
        }
    }

}
