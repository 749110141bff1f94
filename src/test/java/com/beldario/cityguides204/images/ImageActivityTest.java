/*
 * Checks the full-screen picture of an offer. Opened with a picture url, a site and a title, it
 * shows the picture, saves the url in preferences and opens the site from its button. The second
 * test fills the image loader's memory cache first, then checks that the picture still shows and
 * the progress bar is hidden. Both tests use open(), which waits until loading ends.
 */
package com.beldario.cityguides204.images;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.beldario.cityguides204.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {

    /**
     * Picture served by the local test server; both tests expect it to be 64 pixels wide.
     */
    static final String PICTURE = "http://www.guides.example/guides/204/pictures/cafe-linden.png";
    /**
     * Site that the picture's button opens; passed as the click_url extra.
     */
    static final String SITE = "http://cafe-linden.aldenburg.example";

    private HttpServer server;

    @After
    public void tearDown() {
        TestGuide.stopServer(server);
    }

    /** The picture as the offers screen opens it: its url, the offer's site and name. */
    static ImageActivity open() throws Exception {
        Intent intent = new Intent(TestGuide.app(), ImageActivity.class)
                .putExtra("url", PICTURE).putExtra("click_url", SITE).putExtra("title", "Cafe Linden");
        ImageActivity image = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        ImageView view = (ImageView) image.findViewById(R.id.image_image);
        // Loading is over only when the progress bar is gone and the image view holds a drawable.
        TestGuide.waitFor(() -> image.findViewById(R.id.image_progress_bar).getVisibility() == View.GONE && view.getDrawable() != null);
        return image;
    }

    @Test
    public void pictureShowsAndItsButtonOpensTheSite() throws Exception {
        server = TestGuide.startServer();
        TestGuide.firstRun(false);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Registers an activity for viewing the site, so the view intent has a handler in the test
        // package manager.
        shadowOf(TestGuide.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE)), browser);

        ImageActivity image = open();
        ImageView view = (ImageView) image.findViewById(R.id.image_image);
        assertTrue(view.getDrawable().getIntrinsicWidth() == 64);
        // The url the screen was opened with is also saved under this preference key.
        assertEquals(PICTURE, new MyPreferencesManager(image).loadStringPreferences("image_activity_pic_url"));

        image.findViewById(R.id.image_circle).performClick();
        // The button starts a view intent for the site rather than another screen of the app.
        Intent site = shadowOf(image).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(SITE, site.getDataString());
    }

    @Test
    public void pictureAlreadyInTheLoadersMemoryCacheShows() throws Exception {
        server = TestGuide.startServer();
        TestGuide.firstRun(false);
        // Loads the picture synchronously with memory caching on, so the screen finds it already
        // in the cache.
        ImageLoader.getInstance().loadImageSync(PICTURE, new DisplayImageOptions.Builder().cacheInMemory(true).build());
        ImageActivity image = open();
        assertEquals(64, ((ImageView) image.findViewById(R.id.image_image)).getDrawable().getIntrinsicWidth());
        assertEquals(View.GONE, image.findViewById(R.id.image_progress_bar).getVisibility());
    }
}
