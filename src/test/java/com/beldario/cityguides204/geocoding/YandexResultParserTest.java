/*
 * Checks that YandexResultParser reads a Yandex geocoder JSON answer into AddressItems, one per
 * featureMember.
 */
package com.beldario.cityguides204.geocoding;

import com.beldario.cityguides204.map_module.search.AddressItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class YandexResultParserTest {

    @Test
    public void readsPosAsLongitudeThenLatitudeAndTheGeocoderText() {
        // Point.pos holds two numbers split by a space, longitude first. The address comes from
        // GeocoderMetaData.text, not from name.
        String answer = "{\"response\":{\"GeoObjectCollection\":{\"featureMember\":[{\"GeoObject\":{"
                + "\"metaDataProperty\":{\"GeocoderMetaData\":{\"kind\":\"house\",\"text\":\"Town, Main St 1\"}},"
                + "\"name\":\"Main St 1\",\"Point\":{\"pos\":\"13.405 52.52\"}}}]}}}";

        ArrayList<AddressItem> items = new YandexResultParser().parse(answer);

        assertEquals(1, items.size());
        // 52.52 is the second number in pos, so reading the numbers in the wrong order fails here.
        assertEquals(52.52, items.get(0).getLatitude(), 1e-9);
        assertEquals(13.405, items.get(0).getLongitude(), 1e-9);
        assertEquals("Town, Main St 1", items.get(0).getAddress());
    }
}
