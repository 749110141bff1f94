/*
 * Background task that turns a raw geocoder response into search points. Type 1 is parsed as a
 * Bing result and any other type as Yandex. Each address becomes a point named by its address, and
 * the list is reversed. On the UI thread the points are appended to the helper's list, and
 * savePointsToDb(false) runs whether or not anything was parsed.
 */
package com.beldario.cityguides204.map_module.easymap;

import android.os.AsyncTask;
import android.util.Log;

import com.beldario.cityguides204.geocoding.BingResultParser;
import com.beldario.cityguides204.geocoding.YandexResultParser;
import com.beldario.cityguides204.map_module.search.AddressItem;
import com.beldario.cityguides204.map_module.search.PointItem;

import java.util.ArrayList;
import java.util.Collections;

class ParseAddressResultTask extends AsyncTask<Void, Void, ArrayList<PointItem>> {

    final EasyMapSearchHelper helper;
    final String result;
    final int geoCoderType;

    ParseAddressResultTask(EasyMapSearchHelper helper, String result, int geoCoderType) {
        this.helper = helper;
        this.result = result;
        this.geoCoderType = geoCoderType;
    }

    protected ArrayList<PointItem> doInBackground(Void... params) {
        // Stays null for a null response or when the parser yields nothing; onPostExecute then
        // adds no points.
        ArrayList<PointItem> pointItems = null;

        if (result != null) {
            ArrayList<AddressItem> addressItems;

            if (geoCoderType == 1)
                addressItems = new BingResultParser().parse(result);
            else
                addressItems = new YandexResultParser().parse(result);

            if (addressItems != null && addressItems.size() > 0) {
                pointItems = new ArrayList<>();
                for (AddressItem item : addressItems) {
                    PointItem pointItem = new PointItem();

                    // The boxed Double is unboxed for the comparison; a 0 coordinate is treated as
                    // absent and skipped, which leaves the point's default, also 0.
                    Double latitude = item.getLatitude();
                    if (latitude != 0) {
                        pointItem.setLatitude(latitude);
                    }

                    Double longitude = item.getLongitude();
                    if (longitude != 0) {
                        pointItem.setLongitude(longitude);
                    }

                    // The address doubles as the display name; with no address the point keeps
                    // both fields null.
                    if (item.getAddress() != null) {
                        pointItem.setAddress(item.getAddress());
                        pointItem.setName(item.getAddress());
                    }

                    pointItems.add(pointItem);
                }
                // Reversed so the parser's last address comes first: for parsed A, B, C the points
                // are added as C, B, A.
                Collections.reverse(pointItems);
            } else {
                Log.d("EasyMapActivity", "Parser is null");
            }
        }
        return pointItems;
    }

    protected void onPostExecute(ArrayList<PointItem> data) {
        if (data != null) {
            for (PointItem pointItem : data) {
                // Appended after any points that earlier steps already gathered, not replacing
                // them.
                helper.pointItems.add(pointItem);
            }
        }
        helper.savePointsToDb(false);
    }
}
