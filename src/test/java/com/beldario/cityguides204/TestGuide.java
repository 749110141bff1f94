package com.beldario.cityguides204;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import com.beldario.cityguides204.start.MainStart;
import com.sun.net.httpserver.HttpServer;

import stubs.server.GuideServer;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the stand-in server, the host's part of a download, the app's own first run. */
public final class TestGuide {

    private TestGuide() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in server on a free port and points the JVM's proxy setting at it. */
    public static HttpServer startServer() throws Exception {
        HttpServer server = GuideServer.start(0);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    /**
     * The app's own first run, as a user starts it: MainStart, then StartActivity; at the database dialog
     * the user downloads it (the host completes the download) or skips to the asset database. Returns the
     * activity reached: MainActivity after an install.
     */
    public static Activity firstRun(boolean download) throws Exception {
        preparePhone();
        Robolectric.buildActivity(MainStart.class).setup();
        Activity start = startNext();
        if (!waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null)) {
            return start;
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(download ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> (download ? completeDownloads(start) : 0) >= 0 && runStartedServices() >= 0
                && shadowOf(app()).peekNextStartedActivity() != null);
        return startNext();
    }

    public static void stopServer(HttpServer server) {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Runs the main looper and lets background tasks work until the condition holds (or 20 s pass). The
     * looper runs in bounded steps, not with idle(): while a download is pending, the app's progress thread
     * (whose SystemClock.sleep does not block under Robolectric) may post faster than idle() drains.
     */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            runDueTasks();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        }
        return false;
    }

    private static void runDueTasks() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 1000 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
    }

    /** The next activity the app started, created and resumed as the system would. */
    public static Activity startNext() {
        Intent next = shadowOf(app()).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The system's part: runs each service the app started, as Android would, and returns how many. */
    public static int runStartedServices() throws Exception {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue; // a bind request to another app (the Play Store's billing), not one of the app's services
            }
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(cls, intent).create().startCommand(0, ++count);
        }
        return count;
    }

    /**
     * The host's part of DownloadManager: fetches each request's URL (through the proxy setting)
     * into its destination, marks it successful and broadcasts ACTION_DOWNLOAD_COMPLETE.
     */
    public static int completeDownloads(Context context) throws Exception {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(dm);
        int done = 0;
        for (long id = 0; id < 1000 && done < shadow.getRequestCount(); id++) {
            DownloadManager.Request request = shadow.getRequest(id);
            if (request == null) {
                continue;
            }
            done++;
            ShadowDownloadManager.ShadowRequest r = shadowOf(request);
            if (r.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
                continue;
            }
            File dest = new File(r.getDestination().getPath());
            dest.getParentFile().mkdirs();
            try (InputStream in = new URL(r.getUri().toString()).openStream();
                 FileOutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[8192];
                int n;
                long total = 0;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    total += n;
                }
                r.setTotalSize(total);
                r.setBytesSoFar(total);
            }
            r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        return done;
    }

    /** The phone's part: the permissions granted and the system's download provider installed. */
    public static void preparePhone() {
        if (Boolean.getBoolean("app.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        downloads.applicationInfo = new ApplicationInfo();
        downloads.applicationInfo.packageName = downloads.packageName;
        shadowOf(app().getPackageManager()).installPackage(downloads);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }
}
