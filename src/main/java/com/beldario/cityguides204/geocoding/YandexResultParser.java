/*
 * Parses a Yandex geocoder answer into AddressItems with json-simple. parse returns null for text
 * that cannot be parsed, or when response, GeoObjectCollection or featureMember is missing.
 * Otherwise it builds one item for each member whose GeoObject has a Point with pos, skipping the
 * rest. The address text falls back to the object's name, and items with neither are kept without
 * one.
 */
package com.beldario.cityguides204.geocoding;

import com.beldario.cityguides204.map_module.search.AddressItem;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.util.ArrayList;

/**
 * Yandex geocoder answer: response.GeoObjectCollection.featureMember[].GeoObject with
 * Point.pos = "lon lat" and metaDataProperty.GeocoderMetaData.text. Null when the answer is no
 * usable result.
 */
public class YandexResultParser {

    public ArrayList<AddressItem> parse(String json) {
        JSONObject root;
        try {
            root = (JSONObject) new JSONParser().parse(json);
        } catch (ParseException e) {
            return null;
        }
        JSONObject response = (JSONObject) root.get("response");
        if (response == null) {
            return null;
        }
        JSONObject collection = (JSONObject) response.get("GeoObjectCollection");
        JSONArray members = collection != null ? (JSONArray) collection.get("featureMember") : null;
        if (members == null) {
            return null;
        }
        ArrayList<AddressItem> items = new ArrayList<>();
        for (Object o : members) {
            JSONObject geoObject = (JSONObject) ((JSONObject) o).get("GeoObject");
            JSONObject point = geoObject != null ? (JSONObject) geoObject.get("Point") : null;
            // Members without coordinates are skipped rather than ending the parse, so the result
            // can be an empty list.
            if (point == null || point.get("pos") == null) {
                continue;
            }
            // pos puts longitude first: "37.62 55.75" gives longitude 37.62 and latitude 55.75.
            // Trimming and then splitting on runs of whitespace tolerates extra spaces.
            String[] pos = point.get("pos").toString().trim().split("\\s+");
            AddressItem item = new AddressItem();
            item.setLongitude(Double.parseDouble(pos[0]));
            item.setLatitude(Double.parseDouble(pos[1]));
            JSONObject metaData = (JSONObject) geoObject.get("metaDataProperty");
            JSONObject geocoderMetaData = metaData != null ? (JSONObject) metaData.get("GeocoderMetaData") : null;
            Object text = geocoderMetaData != null ? geocoderMetaData.get("text") : null;
            if (text == null) {
                text = geoObject.get("name");
            }
            if (text != null) {
                item.setAddress(text.toString());
            }
            items.add(item);
        }
        return items;
    }
}
