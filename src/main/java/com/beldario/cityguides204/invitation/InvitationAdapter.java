/*
 * Backs a list of coupon rows from a SparseArray of string maps. getView inflates a row or reuses
 * one, fills a CouponViewHolder, and hides each part whose key is missing or empty. The click
 * handlers built in getView send analytics events through the shared Tracker. They then dial a
 * phone number, open a site through IntentChooser, enlarge the picture in ImageActivity or open a
 * contact page on the host activity. Favorite state and deletion go straight to CouponsDb, keyed
 * by coupon_id, and each helper opens its own database and closes it before returning.
 */
package com.beldario.cityguides204.invitation;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.CouponsDb;
import com.beldario.cityguides204.database.MapListDb;
import com.beldario.cityguides204.database.MarkersDb;
import com.beldario.cityguides204.display.TitleColorManager;
import com.beldario.cityguides204.helper.IntentChooser;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.images.ImageActivity;
import com.beldario.cityguides204.map_module.SuperMapActivity;

import java.util.HashMap;

public class InvitationAdapter extends BaseAdapter {

    /**
     * Used as the Log tag and passed to Settings.getDbFileName when markerExists looks up the
     * database file.
     */
    final String logTag = "InvitationAdapter";
    /**
     * Must be the hosting activity, because refreshActivity and openContactPage cast it to
     * InvitationMapActivity and SuperMapActivity; it also starts the dial, image and site intents.
     */
    Context context;
    /**
     * Row data keyed by row index, where each map holds string fields such as text, name, code,
     * coupon_id, site, phone and pic_url_crop; getCount dereferences it, so it must be non-null
     * once the list asks for rows.
     */
    SparseArray<HashMap<String, String>> coupons = null;
    /**
     * Read by lookupMapName before any database query; a non-empty entry for a map id skips the
     * MapListDb lookup.
     */
    HashMap<String, String> mapNameCache = new HashMap<>();
    int titleColor;
    Tracker tracker;

    public InvitationAdapter(Context context, SparseArray<HashMap<String, String>> coupons, Tracker tracker) {
        this.context = context;
        this.coupons = coupons;

        TitleColorManager manager = new TitleColorManager(context);
        titleColor = manager.getTitleColor();
        // The same Tracker receives every click event sent from the row handlers.
        this.tracker = tracker;
    }

    /**
     * Replaces the whole data set and makes the list rebuild its rows through getView.
     */
    public void setCoupons(SparseArray<HashMap<String, String>> coupons) {
        this.coupons = coupons;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return coupons.size();
    }

    @Override
    public Object getItem(int index) {
        // Rows are not exposed as items: the list gets null here and id 0 for every row from
        // getItemId.
        return null;
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

    /**
     * A recycled view is reused, but a fresh holder is filled by findViewById on every call, and
     * each optional part sets its visibility in both branches.
     */
    @Override
    public View getView(int index, View view, ViewGroup parent) {
        // Значения
        final CouponViewHolder holder = new CouponViewHolder();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates only when the list supplies no view to recycle; attachToRoot is false so the
        // list, not the inflater, adds the row.
        if (view == null) {
            view = inflater.inflate(R.layout.invitation_adapter, parent, false);
        }

        holder.title = (TextView) view.findViewById(R.id.invitation_adapter_text);
        holder.name = (TextView) view.findViewById(R.id.invitation_adapter_name);
        holder.type = (TextView) view.findViewById(R.id.invitation_adapter_type);
        holder.image = (ImageView) view.findViewById(R.id.invitation_adapter_image);
        holder.icon = (ImageView) view.findViewById(R.id.invitation_adapter_icon);
        holder.codeText = (TextView) view.findViewById(R.id.invitation_adapter_code);
        // Увеличить
        holder.enlargeLayout = (LinearLayout) view.findViewById(R.id.invitation_adapter_enlarge);
        // Телефон
        holder.phoneLayout = (LinearLayout) view.findViewById(R.id.invitation_adapter_phone);
        // Сохранить
        holder.saveLayout = (LinearLayout) view.findViewById(R.id.invitation_adapter_save);
        holder.saveIcon = (ImageView) view.findViewById(R.id.invitation_adapter_save_icon);
        // Веб сайт
        holder.siteLayout = (LinearLayout) view.findViewById(R.id.invitation_adapter_site);
        // О компании
        holder.aboutLayout = (LinearLayout) view.findViewById(R.id.invitation_adapter_about);
        holder.aboutTopLayout = (LinearLayout) view.findViewById(R.id.invitation_adapter_about_top);

        // SparseArray.get looks up by key, not by position, so the data must be keyed 0 to
        // getCount()-1; a missing key yields null and the map.get calls below throw
        // NullPointerException.
        final HashMap<String, String> map = coupons.get(index);

        Object text = map.get("text");
        if (text != null) {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(text.toString());
        } else {
            holder.title.setVisibility(View.GONE);
        }
        // Final because the image click passes it to ImageActivity as the title.
        final Object name = map.get("name");
        if (name != null) {
            holder.name.setVisibility(View.VISIBLE);
            holder.name.setText(name.toString());
        } else {
            holder.name.setVisibility(View.GONE);
        }
        // Код купона
        Object code = map.get("code");
        // An empty code hides the line just like a missing one. With code "A1" the text is the
        // coupon_code string upper-cased, followed by ": A1".
        if (code != null && !code.equals("")) {
            holder.codeText.setVisibility(View.VISIBLE);
            holder.codeText.setText(context.getString(R.string.coupon_code).toUpperCase() + ": " + code.toString());
        } else {
            holder.codeText.setVisibility(View.GONE);
        }

        // A coupon without coupon_id sets the row's views too, so a recycled row keeps nothing of
        // the coupon it showed before; save and delete skip such a coupon
        Object couponIdObject = map.get("coupon_id");
        // A missing coupon_id becomes the empty string, which is the value the save and delete
        // branches test for.
        final String couponId = couponIdObject == null ? "" : couponIdObject.toString();

        // Иконка компании
        String iconUrl = map.get("icon_url");
        if (iconUrl != null && !iconUrl.equals("")) {
            holder.icon.setVisibility(View.VISIBLE);
            // Picasso loads asynchronously and shows the small no-image drawable until the icon
            // arrives.
            Picasso.with(context)
                    .load(iconUrl)
                    .placeholder(R.drawable.ic_noimage_small)
                    .into(holder.icon);
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        // Final because the about listeners capture it; it decides whether an about tap can open a
        // contact page.
        final Object serverId = map.get("server_id");
        final Object site = map.get("site");

        // Нажатие на значок увеличения - переходим на сайт
        if (site != null && !site.equals("")) {
            holder.enlargeLayout.setVisibility(View.VISIBLE);
            holder.enlargeLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openSite(couponId, site);
                }
            });
            // Нажатие на «О компании» открывает страницу контакта, если она есть, иначе сайт
            holder.aboutTopLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Example: with server_id "12" and a marker row whose server_id is 12, the tap
                    // logs an "about" event and opens the contact page; with no such row, or no
                    // server_id, it opens the site instead. The markers database is queried on
                    // each tap.
                    if (serverId != null && !serverId.equals("")) {
                        boolean markerExists = markerExists(serverId.toString());
                        if (markerExists) {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("clicks")
                                    .setAction(couponId)
                                    .setLabel("about")
                                    .build());
                            openContactPage(map);
                        } else {
                            openSite(couponId, site);
                        }
                    } else {
                        openSite(couponId, site);
                    }
                }
            });
        } else {
            holder.enlargeLayout.setVisibility(View.GONE);
            // Если не сайт, тогда обо мне
            holder.aboutTopLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Without a site there is no fallback: the tap does nothing unless server_id
                    // is set and a marker matches it.
                    if (serverId != null && !serverId.equals("") && markerExists(serverId.toString())) {
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("clicks")
                                .setAction(couponId)
                                .setLabel("about")
                                .build());
                        openContactPage(map);
                    }
                }
            });
        }

        // Большая картинка купона
        final String picUrl = map.get("pic_url");
        final String picUrlCrop = map.get("pic_url_crop");
        Log.d(logTag, "imageUrlCrop = " + picUrlCrop);
        // The row shows the cropped picture, while a tap passes the full pic_url to ImageActivity;
        // without a cropped URL, both the picture and its tap handler are hidden.
        if (picUrlCrop != null && !picUrlCrop.equals("")) {
            holder.image.setVisibility(View.VISIBLE);
            holder.image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("clicks")
                            .setAction(couponId)
                            .setLabel("enlarge image click")
                            .build());
                    openImageActivity(site, picUrl, name);
                }
            });
            Picasso.with(context)
                    .load(picUrlCrop)
                    .into(holder.image);
        } else {
            holder.image.setVisibility(View.GONE);
        }

        // Тип компании
        String mapId = map.get("map_id");
        // May be empty or null; TextView.setText shows no text for either.
        String mapName = lookupMapName(mapId);
        holder.type.setText(mapName);

        // Телефон
        final Object phone = map.get("phone");
        if (phone != null && !phone.equals("")) {
            holder.phoneLayout.setVisibility(View.VISIBLE);
            holder.phoneLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // The event is sent before the dial attempt, so it is logged even when no
                        // dialer exists.
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("clicks")
                                .setAction(couponId)
                                .setLabel("phone")
                                .build());
                        // ACTION_DIAL only opens the dialer with the number filled in; it does not
                        // place the call.
                        Uri number = Uri.parse("tel:" + phone.toString());
                        Intent dialIntent = new Intent(Intent.ACTION_DIAL, number);
                        context.startActivity(dialIntent);
                    } catch (ActivityNotFoundException e) {
                        // If no app handles the tel: URI, the phone row is hidden so this row
                        // stops offering it.
                        holder.phoneLayout.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            holder.phoneLayout.setVisibility(View.GONE);
        }

        // Сохранить
        if (!couponId.equals("")) {
            holder.saveLayout.setVisibility(View.VISIBLE);
            // Sets the filled or outline heart from the stored is_favorite state, costing one
            // database query per bound row.
            updateFavoriteIcon(couponId, holder);
            holder.saveLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("clicks")
                            .setAction(couponId)
                            .setLabel("save")
                            .build());
                    toggleFavorite(couponId, holder);
                }
            });
        } else {
            holder.saveLayout.setVisibility(View.GONE);
        }

        // Сайт
        holder.siteLayout.setVisibility(View.GONE);
        // о компании
        holder.aboutLayout.setVisibility(View.GONE);

        // Долгое нажатие - вызываем диалог на удаление
        view.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.delete_question));
                builder.setPositiveButton(context.getString(R.string.default_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface alert, int which) {
                                // Delete runs only for coupons that have an id; afterwards the
                                // activity reloads its markers so the data can be rebuilt.
                                if (!couponId.equals("")) {
                                    deleteCoupon(couponId);
                                    // Обновляем активити с купонами
                                    refreshActivity();
                                }
                            }
                        });
                builder.setNegativeButton(context.getString(R.string.default_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface alert, int which) {

                            }
                        });
                builder.show();

                // Returning false leaves the long press unconsumed, so other long-click handling
                // may also run.
                return false;
            }
        });

        return view;
    }

    /**
     * Requires the context to be an InvitationMapActivity; otherwise the cast throws
     * ClassCastException.
     */
    final void refreshActivity() {
        ((InvitationMapActivity) context).refreshMarkers();
    }

    /**
     * Starts ImageActivity with the picture URL as url, adding click_url and title only when site
     * and name are non-empty.
     */
    final void openImageActivity(final Object site, final String picUrl, final Object name) {
        Intent intent = new Intent(context, ImageActivity.class);
        intent.putExtra("url", picUrl);
        if (site != null && !site.equals("")) {
            intent.putExtra("click_url", site.toString());
        }
        if (name != null && !name.equals("")) {
            intent.putExtra("title", name.toString());
        }
        context.startActivity(intent);
    }

    /**
     * Removes every CouponsDb row with this coupon_id; the list shown is only updated when
     * refreshActivity runs afterwards.
     */
    private void deleteCoupon(String couponId) {
        CouponsDb db = new CouponsDb(context);
        db.delete("coupon_id=?", new String[]{couponId});
        db.closeDatabase();
    }

    /**
     * Reads the current state from the database, writes the opposite to is_favorite, and swaps the
     * icon in place without calling notifyDataSetChanged.
     */
    private void toggleFavorite(String couponId, CouponViewHolder holder) {

        if (isFavorite(couponId)) {
            Log.d(logTag, "Купон в Избранном, удалить");
            CouponsDb db = new CouponsDb(context);
            ContentValues values = new ContentValues();
            values.put("is_favorite", false);
            db.update(values, "coupon_id=?", new String[]{couponId});
            db.closeDatabase();
            holder.saveIcon.setImageResource(R.drawable.ic_favorite_outline_grey600_24dp);
        } else {
            Log.d(logTag, "Купон в не Избранном, добавить");
            CouponsDb db = new CouponsDb(context);
            ContentValues values = new ContentValues();
            values.put("is_favorite", true);
            db.update(values, "coupon_id=?", new String[]{couponId});
            db.closeDatabase();
            holder.saveIcon.setImageResource(R.drawable.ic_favorite_grey600_24dp);
        }
    }

    /**
     * Does nothing for a null or empty site, so callers may pass either; otherwise it logs a site
     * click and hands the URL to IntentChooser.
     */
    private void openSite(String couponId, Object site) {
        if (site != null && !site.equals("")) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("clicks")
                    .setAction(couponId)
                    .setLabel("site")
                    .build());
            new IntentChooser(context, "site", site.toString(), null);
        }
    }

    /**
     * Casts the context to SuperMapActivity and passes it the whole coupon map.
     */
    private void openContactPage(HashMap<String, String> map) {
        ((SuperMapActivity) context).openContactPageActivity(map);
    }

    private void updateFavoriteIcon(String couponId, CouponViewHolder holder) {
        if (isFavorite(couponId)) {
            holder.saveIcon.setImageResource(R.drawable.ic_favorite_grey600_24dp);
        } else {
            holder.saveIcon.setImageResource(R.drawable.ic_favorite_outline_grey600_24dp);
        }
    }

    /**
     * Asks the markers database, whose file Settings names, for rows with this server_id; any row
     * means a contact page can be opened. The database is opened and closed on every call.
     */
    final boolean markerExists(String serverId) {
        Settings settings = new Settings();
        String dbFileName = settings.getDbFileName(context, logTag);

        MarkersDb db = new MarkersDb(context, dbFileName);
        SparseArray<HashMap<String, String>> markers = db.select(new String[]{"id"}, "server_id=?", new String[]{serverId});
        db.closeDatabase();

        return markers.size() > 0;
    }

    /**
     * A coupon counts as saved when a row matches its coupon_id with is_favorite equal to "1".
     */
    private boolean isFavorite(String couponId) {
        CouponsDb db = new CouponsDb(context);
        SparseArray<HashMap<String, String>> coupons = db.select(new String[]{"_id"}, "coupon_id=? AND is_favorite=?", new String[]{couponId, "1"});
        db.closeDatabase();
        return coupons.size() > 0;
    }

    /**
     * A null or empty id returns the empty string at once. Otherwise a non-empty cached name is
     * returned; failing that, MapListDb is queried when its table exists, and the first row's
     * map_name is used.
     */
    private String lookupMapName(String mapId) {
        Log.d(logTag, "Map id = " + mapId);

        String mapName = "";

        if (mapId == null || mapId.equals("")) {
            return mapName;
        }

        // From here mapName holds the cache result, so when the table is missing or no row
        // matches, the method returns that value, which is null for an uncached id.
        mapName = mapNameCache.get(mapId);

        if (mapName != null && !mapName.equals("")) {
            return mapName;
        }

        Settings settings = new Settings();
        String dbFileName = settings.getDbFileName(context, "InvitationAdapter");
        MapListDb db = new MapListDb(context, dbFileName);
        boolean ensureTableExists = db.ensureTableExists();
        if (ensureTableExists) {
            SparseArray<HashMap<String, String>> res = db.select(new String[]{"map_name"}, "map_id=?", new String[]{mapId}, null, null, null, null);
            if (res != null && res.size() > 0) {
                mapName = res.get(0).get("map_name");
            }
        }
        // Closed on both paths, whether or not the table existed.
        db.closeDatabase();
        return mapName;
    }
}
