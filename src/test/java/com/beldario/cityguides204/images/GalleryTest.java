/*
 * Checks the photo gallery in its two uses, plus its banner. Opened from the main menu, it pages
 * through the pictures of all points. Its add button puts the pictured point into the first day
 * route, writing to the route and route-point tables, then changes colour and refuses a second
 * add. A second test checks that the point joins a day that already holds another point. Opened
 * from a point's page, the gallery shows only that point's pictures and no add button. The banner
 * test builds the gallery straight from an intent and toggles the premium preference between
 * builds.
 */
package com.beldario.cityguides204.images;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.database.RouteDbHelper;
import com.beldario.cityguides204.database.RoutePointsDbHelper;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.map_module.MapGalleryActivity;
import com.beldario.cityguides204.map_module.contact_page.ContactPageActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import static com.beldario.cityguides204.favorites.FavoriteTest.openFavourites;
import static com.beldario.cityguides204.favorites.FavoriteTest.openPage;
import static com.beldario.cityguides204.favorites.FavoriteTest.openSights;
import static com.beldario.cityguides204.favorites.FavoriteTest.pageView;
import static com.beldario.cityguides204.favorites.FavoriteTest.pressMenu;
import static com.beldario.cityguides204.favorites.FavoriteTest.putIntoNewDay;
import static com.beldario.cityguides204.favorites.FavoriteTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    private HttpServer server;

    @After
    public void tearDown() {
        TestGuide.stopServer(server);
    }

    /**
     * Reads a TextView's text by id; package-visible, so other tests in this package can use it.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads a plain-colour background; if the view's background is not a ColorDrawable, the cast
     * throws ClassCastException.
     */
    static int colour(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void galleryFromTheMainMenuShowsEveryPictureAndAddsThePicturedPointToTheFirstDay() throws Exception {
        server = TestGuide.startServer();
        Activity main = TestGuide.firstRun(true);
        pressMenu(main, main.getString(R.string.photo_gallery));
        MapGalleryActivity gallery = (MapGalleryActivity) TestGuide.startNext();
        // The counter reads "(page/total)", so "(1/6)" means the first of six pictures has loaded.
        assertTrue(TestGuide.waitFor(() -> "(1/6)".equals(text(gallery, R.id.gallery_pages_counter))));
        assertEquals("Old Town Hall", text(gallery, R.id.gallery_page_name));
        View add = gallery.findViewById(R.id.gallery_to_route);
        assertEquals(View.VISIBLE, add.getVisibility());
        // Colour of the add button while its point is in no route; it is compared again after
        // paging.
        int free = colour(add);

        add.performClick();
        assertEquals("The location Old Town Hall has been added to your route", ShadowToast.getTextOfLatestToast());
        // The first row of the route table is the day that the add button created.
        HashMap<String, String> day = new RouteDbHelper(gallery).select(new String[]{"id", "name", "app_id"}).get(0);
        assertEquals("Day 1", day.get("name"));
        assertEquals("204", day.get("app_id"));
        SparseArray<HashMap<String, String>> points = new RoutePointsDbHelper(gallery).select(
                new String[]{"name", "address", "tel_ext", "map_id", "route_id", "my_order"}, "server_id=?", new String[]{"20401"});
        assertEquals(1, points.size());
        assertEquals("Market Square 1", points.get(0).get("address"));
        assertEquals("+99 555 0101", points.get(0).get("tel_ext"));
        // The point's map_id and route_id both hold the id of the new day.
        assertEquals(day.get("id"), points.get(0).get("map_id"));
        assertEquals(day.get("id"), points.get(0).get("route_id"));
        // After adding, the button takes this colour instead of the free one.
        assertEquals(0xFF888888, colour(add));

        add.performClick();
        assertEquals("The location Old Town Hall has already been added to your route", ShadowToast.getTextOfLatestToast());
        ((ViewPager) gallery.findViewById(R.id.map_gallery_activity_pager)).setCurrentItem(2);
        assertEquals("(3/6)", text(gallery, R.id.gallery_pages_counter));
        assertEquals("Castle Hill Tower", text(gallery, R.id.gallery_page_name));
        // This point is in no route, so the button is back to its free colour.
        assertEquals(free, colour(add));
    }

    @Test
    public void picturedPointJoinsTheDayBesidePointsAddedBefore() throws Exception {
        server = TestGuide.startServer();
        Activity main = TestGuide.firstRun(true);
        // The favourite button on the Market Fountain row marks it, and putIntoNewDay then puts it
        // into a new day.
        row(openSights(main), "Market Fountain").findViewById(R.id.contacts_listview_favorite_button).performClick();
        putIntoNewDay(openFavourites(main), 0);
        pressMenu(main, main.getString(R.string.photo_gallery));
        MapGalleryActivity gallery = (MapGalleryActivity) TestGuide.startNext();
        assertTrue(TestGuide.waitFor(() -> "Old Town Hall".equals(text(gallery, R.id.gallery_page_name))));

        gallery.findViewById(R.id.gallery_to_route).performClick();
        SparseArray<HashMap<String, String>> points = new RoutePointsDbHelper(gallery).select(
                new String[]{"name", "map_id", "my_order"}, null, null, "my_order");
        assertEquals(2, points.size());
        assertEquals("Market Fountain", points.get(0).get("name"));
        assertEquals("Old Town Hall", points.get(1).get("name"));
        assertEquals(points.get(0).get("map_id"), points.get(1).get("map_id"));
        // The gallery's point comes second, after the point added before it, with order 1.
        assertEquals("1", points.get(1).get("my_order"));
    }

    @Test
    public void pictureOnThePointPageOpensThatPointsPicturesOnly() throws Exception {
        server = TestGuide.startServer();
        ContactPageActivity page = openPage(openSights(TestGuide.firstRun(true)), "Old Town Hall");
        View picture = pageView(page).findViewById(R.id.contact_page_fragment_license_imageview);
        // The picture reacts only once a click listener is set on it, so the test waits for that
        // before tapping.
        TestGuide.waitFor(() -> picture.hasOnClickListeners());
        picture.performClick();
        MapGalleryActivity gallery = (MapGalleryActivity) TestGuide.startNext();
        assertEquals("(1/2)", text(gallery, R.id.gallery_pages_counter));
        assertEquals(View.GONE, gallery.findViewById(R.id.gallery_to_route).getVisibility());
        // This point has two pictures, against six for the whole guide.
        assertEquals(2, ((ViewPager) gallery.findViewById(R.id.map_gallery_activity_pager)).getAdapter().getCount());
    }

    @Test
    public void bannerShowsUnlessTheUserHasPremium() throws Exception {
        // No server is started here; the gallery gets its picture list straight from the intent.
        TestGuide.firstRun(false);
        // One picture url with an empty author, name and license, filling the four arrays the
        // gallery reads.
        Intent open = new Intent(TestGuide.app(), MapGalleryActivity.class).putExtra("pics_urls", new String[]{"http://www.guides.example/guides/204/pictures/town-hall.png"})
                .putExtra("pics_authors", new String[]{""}).putExtra("pics_names", new String[]{""}).putExtra("pics_licenses", new String[]{""});
        RelativeLayout banner = (RelativeLayout) Robolectric.buildActivity(MapGalleryActivity.class, open).setup().get().findViewById(R.id.gallery_adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The visible banner holds a single child view.
        assertEquals(1, banner.getChildCount());

        // Setting this preference to 1 gives premium, and a gallery built afterwards hides the
        // banner.
        new MyPreferencesManager(TestGuide.app()).saveIntPreferences("offline_map_access", 1);
        banner = (RelativeLayout) Robolectric.buildActivity(MapGalleryActivity.class, open).setup().get().findViewById(R.id.gallery_adView);
        assertEquals(View.GONE, banner.getVisibility());
    }
}
