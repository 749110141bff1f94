/*
 * Wraps a marker's data map together with its distance and a recommended flag, and defines the
 * order used to sort entries.
 */
package com.beldario.cityguides204.map_module;

import java.util.HashMap;

public class MarkersSorted implements Comparable {
    final String LOG_TAG = "MarkersSorted";

    public HashMap<String, String> item;
    public static int sortType = 0; //0 - by distance, 1 - by name


    public float distance = 0;
    private boolean isRecommended = false;

    public MarkersSorted(final HashMap<String, String> item, float distance, final boolean isRecommended) {
        this.item = item;
        this.distance = distance;
        this.isRecommended = isRecommended;
    }

    /**
     * In an ascending sort, entries that are not recommended come before recommended ones. Within
     * each group, if the shared static sortType is 1 and both names exist, names run in reverse
     * case-insensitive order. Otherwise larger distances come first, so 1.0 and 3.0 sort as 3.0,
     * then 1.0.
     */
    @Override
    public int compareTo(final Object o) {
        MarkersSorted e = (MarkersSorted) o;
        if (this.isRecommended != e.isRecommended) {
            return this.isRecommended ? 1 : -1;
        } else {
            if (sortType == 1 && e.item.get("name") != null && item.get("name") != null) {
                return e.item.get("name").compareToIgnoreCase(item.get("name"));
            } else {
                return Float.compare(e.distance, this.distance);
            }
        }
    }
}
