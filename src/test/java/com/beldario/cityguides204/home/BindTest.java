/*
 * Checks the two binder screens opened from the home drawer: the offline-maps list of related apps
 * and the list of region guides. Each test starts the local server and a first run, then opens the
 * screen. It polls with TestGuide.waitFor until the list has an adapter, because the adapter is
 * set some time after the screen starts. Rows are built through adapter.getView with no view to
 * reuse, so each call gives a fresh row that can be read and clicked.
 */
package com.beldario.cityguides204.home;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.easymap.EasyMapDrawerTest;
import com.beldario.cityguides204.favorites.FavoriteTest;
import com.beldario.cityguides204.binder_module.NewBindActivity;
import com.beldario.cityguides204.binder_module.RegionBindActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EasyMapDrawerTest.BlockingSleep.class) // the progress polls sleep in real time, as on a phone
public class BindTest {

    private HttpServer server;

    @After
    public void tearDown() {
        TestGuide.stopServer(server);
    }

    /**
     * On both binder screens the list is the first child of drawer_layout.
     */
    private static ListView list(Activity activity) {
        return (ListView) ((android.view.ViewGroup) activity.findViewById(R.id.drawer_layout)).getChildAt(0);
    }

    @Test
    public void offlineMapsListsTheRelatedAppsAndATapOpensTheStore() throws Exception {
        server = TestGuide.startServer();
        Activity main = TestGuide.firstRun(true);
        // Registers a package with the shadow package manager before the screen opens, so the
        // screen sees that app as installed when it builds its list.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.mobokids.navigator";
        shadowOf(main.getPackageManager()).installPackage(installed);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_offline_maps, 0);
        Activity bind = TestGuide.startNext();
        assertTrue(bind instanceof NewBindActivity);
        // Fails the test if the adapter never appears within waitFor's polling.
        assertTrue(TestGuide.waitFor(() -> list(bind).getAdapter() != null));

        ListAdapter adapter = list(bind).getAdapter();
        assertEquals(3, adapter.getCount());
        View first = adapter.getView(0, null, list(bind));
        View navigator = adapter.getView(2, null, list(bind));
        assertEquals("Offline map of Kellerfeld", ((TextView) first.findViewById(R.id.binder_listview_item_text)).getText().toString());
        assertEquals("Offline navigator", ((TextView) navigator.findViewById(R.id.binder_listview_item_text)).getText().toString());
        // The first row and the navigator row must use different icons, compared by the resource
        // id each drawable was created from.
        assertNotEquals(shadowOf(((ImageView) first.findViewById(R.id.binder_listview_item_icon)).getDrawable()).getCreatedFromResId(),
                shadowOf(((ImageView) navigator.findViewById(R.id.binder_listview_item_icon)).getDrawable()).getCreatedFromResId());

        // Tapping the first row must start an ACTION_VIEW intent for a store page, which is read
        // back from the shadow's queue of started activities.
        first.performClick();
        Intent store = shadowOf(bind).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.beldario.cityguides205", store.getDataString());
    }

    @Test
    public void theRegionRowListsTheServersRegionsByName() throws Exception {
        server = TestGuide.startServer();
        FavoriteTest.pressMenu(TestGuide.firstRun(true), "Guides to the region");
        Activity regions = TestGuide.startNext();
        assertTrue(regions instanceof RegionBindActivity);
        assertTrue(TestGuide.waitFor(() -> list(regions).getAdapter() != null));

        ListAdapter adapter = list(regions).getAdapter();
        assertEquals(3, adapter.getCount());
        // Row 1 is the second of three rows. Its name comes from the region list the test server
        // serves.
        assertEquals("North Hills", ((TextView) adapter.getView(1, null, list(regions))
                .findViewById(R.id.standart_listview_item_text)).getText().toString());
    }
}
