/*
 * Parses a Bing Locations answer into AddressItems with json-simple. Text that cannot be parsed
 * returns null, as does a status other than 200 or an empty resourceSets. Otherwise parse returns
 * one item for each resource in the first set that has a point. The list may be empty when no
 * resource has a point.
 */
package com.beldario.cityguides204.geocoding;

import com.beldario.cityguides204.map_module.search.AddressItem;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.util.ArrayList;

/**
 * Bing Maps Locations answer: resourceSets[0].resources[] with point.coordinates = [lat, lon]
 * and address.formattedAddress (or name). Null when the answer is no usable result.
 */
public class BingResultParser {

    public ArrayList<AddressItem> parse(String json) {
        JSONObject root;
        try {
            root = (JSONObject) new JSONParser().parse(json);
        } catch (ParseException e) {
            return null;
        }
        Object status = root.get("statusCode");
        JSONArray resourceSets = (JSONArray) root.get("resourceSets");
        // statusCode may arrive as a Long; comparing its text with "200" works whatever number
        // type the parser chose.
        if (status == null || !status.toString().equals("200") || resourceSets == null || resourceSets.isEmpty()) {
            return null;
        }
        // Only the first resource set is read; any further sets are ignored.
        JSONArray resources = (JSONArray) ((JSONObject) resourceSets.get(0)).get("resources");
        if (resources == null) {
            return null;
        }
        ArrayList<AddressItem> items = new ArrayList<>();
        for (Object o : resources) {
            JSONObject resource = (JSONObject) o;
            JSONObject point = (JSONObject) resource.get("point");
            if (point == null) {
                continue;
            }
            JSONArray coordinates = (JSONArray) point.get("coordinates");
            AddressItem item = new AddressItem();
            // json-simple yields Long or Double for numbers, so both are read through Number. For
            // example, [47.6, -122.3] sets latitude 47.6 and longitude -122.3.
            item.setLatitude(((Number) coordinates.get(0)).doubleValue());
            item.setLongitude(((Number) coordinates.get(1)).doubleValue());
            JSONObject address = (JSONObject) resource.get("address");
            Object text = address != null ? address.get("formattedAddress") : null;
            if (text == null) {
                text = resource.get("name");
            }
            // A resource with neither formattedAddress nor name is still added, just without an
            // address.
            if (text != null) {
                item.setAddress(text.toString());
            }
            items.add(item);
        }
        return items;
    }
}
