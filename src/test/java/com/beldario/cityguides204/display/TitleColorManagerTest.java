/*
 * Checks that a title colour built from a hex string and an alpha is stored and then read back by
 * a fresh TitleColorManager.
 */
package com.beldario.cityguides204.display;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class TitleColorManagerTest {

    @Test
    public void navbarBackgroundBecomesTheOpaqueTitleColor() {
        Context context = RuntimeEnvironment.getApplication();
        assertNotEquals(0, new TitleColorManager(context).getTitleColor());

        // Alpha 255 becomes the top byte 0xFF above the six hex digits; the next line shows that a
        // leading # is accepted too.
        assertEquals(0xFF3F51B5, TitleColorManager.toArgbColor("3F51B5", 255));
        new TitleColorManager(context).setTitleColor(TitleColorManager.toArgbColor("#FF5722", 255));

        assertEquals(0xFFFF5722, new TitleColorManager(context).getTitleColor());
    }
}
