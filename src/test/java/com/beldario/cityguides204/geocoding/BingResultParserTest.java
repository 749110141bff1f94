/*
 * Checks that BingResultParser turns a Bing geocoding JSON answer into AddressItems, one per
 * resource of the first resource set. It also checks that an answer with an error status code
 * gives null rather than an empty list.
 */
package com.beldario.cityguides204.geocoding;

import com.beldario.cityguides204.map_module.search.AddressItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class BingResultParserTest {

    @Test
    public void readsCoordinatesAndFormattedAddressOfEachResource() {
        // There are two resources: the first has a point and an address with formattedAddress, and
        // the second has only a name and a point.
        String answer = "{\"statusCode\":200,\"resourceSets\":[{\"estimatedTotal\":2,\"resources\":["
                + "{\"name\":\"Main St\",\"point\":{\"type\":\"Point\",\"coordinates\":[52.52,13.405]},"
                + "\"address\":{\"formattedAddress\":\"Main St 1, Town\"}},"
                + "{\"name\":\"Old Town\",\"point\":{\"type\":\"Point\",\"coordinates\":[52.51,13.39]}}]}]}";

        ArrayList<AddressItem> items = new BingResultParser().parse(answer);

        assertEquals(2, items.size());
        assertEquals(52.52, items.get(0).getLatitude(), 1e-9);
        assertEquals(13.405, items.get(0).getLongitude(), 1e-9);
        assertEquals("Main St 1, Town", items.get(0).getAddress());
        // The second resource has no address object, so its name is used as the address text.
        assertEquals("Old Town", items.get(1).getAddress());
    }

    @Test
    public void anErrorAnswerGivesNoItems() {
        assertNull(new BingResultParser().parse("{\"statusCode\":401,\"resourceSets\":[]}"));
    }
}
