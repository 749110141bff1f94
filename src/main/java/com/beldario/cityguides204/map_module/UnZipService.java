/*
 * Started service that unpacks a downloaded map archive: the start intent names the map, and the
 * matching zip in a fixed external-storage folder is extracted entry by entry into that same
 * folder. On success the archive is deleted, a download-finished broadcast is sent and an
 * analytics event is recorded. Extraction runs synchronously inside onStartCommand. Failures show
 * a toast and send an error event, and the tracker must be created before any sendEvent call.
 */
package com.beldario.cityguides204.map_module;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.helper.Helper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class UnZipService extends Service {

	String mapFileName = ""; // name of downloaded map
	final String LOG_TAG = "UnZipService";
	Logger log = Helper.getMyLog(UnZipService.class.getName());
	/**
	 * Created anew in every onStartCommand; sendEvent relies on it being set there first.
	 */
	Tracker tracker;

	/**
	 * mkdirs also returns false when the directory already exists, so callers check exists()
	 * first; a real failure becomes a RuntimeException that the general catch in onStartCommand
	 * reports.
	 */
	private static void createDir(File dir) {
		boolean result = dir.mkdirs();
		if (!result)
			throw new RuntimeException("Can not create dir " + dir);
	}
	
	private void sendEvent(String category, String action, String label) {
		tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
	}

	/**
	 * Rejects any entry whose canonical path lands outside outputDir. With outputDir
	 * "/sdcard/maps", the name "../x.map" resolves to "/sdcard/x.map" and fails; the separator
	 * suffix also rejects a sibling such as "/sdcard/maps2/x".
	 */
	private static File entryFile(String outputDir, String name) throws IOException {
		File file = new File(outputDir, name);
		String basePath = new File(outputDir).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
			throw new IOException("Entry is outside of the target dir: " + name);
		}
		return file;
	}

	/**
	 * Directory entries only create the folder, while file entries get their parent folders
	 * created on demand, since an archive need not list a directory before the files inside it.
	 */
	private static void unzipEntry(ZipFile zipfile, ZipEntry entry,
			String outputDir) throws IOException {

		if (entry.isDirectory()) {
			File dir = entryFile(outputDir, entry.getName());
			if (!dir.exists()) {
				createDir(dir);
			}
			return;
		}

		File outputFile = entryFile(outputDir, entry.getName());
		if (!outputFile.getParentFile().exists()) {
			createDir(outputFile.getParentFile());
		}

		BufferedInputStream inputStream = new BufferedInputStream(
				zipfile.getInputStream(entry));
		BufferedOutputStream outputStream = new BufferedOutputStream(
				new FileOutputStream(outputFile));

		// The output is closed first in the finally block, which flushes the buffered output even
		// when the copy throws.
		try {
			IOUtils.copy(inputStream, outputStream);
		} finally {
			outputStream.close();
			inputStream.close();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(LOG_TAG, "Start Service");
		tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
		mapFileName = intent.getStringExtra("mapFileName");

		// Without a map name there is nothing to unpack, so the error is reported and only this
		// start request is stopped.
		if (mapFileName == null) {
			sendEvent("errors", "unzip", "mapFileName == null");
			stopSelf(startId);
		} else {
			// The archive's parent folder is also the extraction target, so the map's files end up
			// beside the zip.
			File mapArchiveFile = new File(Environment
					.getExternalStorageDirectory()
					+ "/mobotex/"
					+ mapFileName
					+ ".zip");

			Log.d(LOG_TAG, "Start unzip");
			try {

				ZipFile zipfile = new ZipFile(mapArchiveFile);
				int countFiles = zipfile.size();
				Enumeration<? extends ZipEntry> entries = zipfile.entries();
				int percent = 0;
				while (entries.hasMoreElements()) {
					UnZipService.unzipEntry(zipfile, entries.nextElement(),
							mapArchiveFile.getParent());
					// Integer division: 8 entries add 12 each and end at 96, and more than 100
					// entries add 0. An empty archive never enters the loop, so the division by
					// zero never runs.
					percent += 100 / countFiles;
				}

			} catch (final IOException ioe) {

				// An IOException, including an entry resolving outside the folder, returns early,
				// so the archive is kept and no broadcast is sent.
				Toast.makeText(this, "Unzip error (IOException)",
						Toast.LENGTH_SHORT).show();
				sendEvent("errors", "unzip", "ioexception");
				return START_NOT_STICKY;
			} catch (Exception e) {
				// Any other exception, such as the RuntimeException from createDir, takes the same
				// early exit.
				Toast.makeText(this, "Unzip error (Exception)",
						Toast.LENGTH_SHORT).show();
				sendEvent("errors", "unzip", "exception");
				return START_NOT_STICKY;
			}

			// Reached only after every entry has been extracted, since any failure returns before
			// this point.
			mapArchiveFile.delete();

			Log.d(LOG_TAG, "Unzip finished");
			
			// broadcast that the downloaded map is ready
			Intent downloadFinishedIntent = new Intent("com.beldario.routing.downloadfinished");
			sendBroadcast(downloadFinishedIntent);

			tracker.send(new HitBuilders.EventBuilder().setCategory("map")
					.setAction("vector").setLabel("unzip through service finished").build());

			// Passing startId means the service stops only if no newer start request has arrived
			// since.
			stopSelf(startId);
		}

		// START_NOT_STICKY: if the process is killed, the system does not restart the service.
		return START_NOT_STICKY;

	}

}
