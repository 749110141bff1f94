/*
 * Starts file downloads through the system DownloadManager into a "mobotex" folder on external
 * storage and tracks their progress. beginDownload checks Wi-Fi, then startDownload deletes any
 * old copy, checks free space and enqueues a request. The request id is stored in preferences
 * under one key per object type. getEnqueue reads that id back for showProgress, whose background
 * thread polls the manager each second and pushes percentages to the UI. It also serves
 * stopDownload, which clears the shared downloading flag and removes the job. startDownloadSQLite
 * is a separate path for the main database file: it needs twice the file size free and otherwise
 * falls back to startMainActivityIfPossible.
 */
package com.beldario.cityguides204.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.MainMenuDb;
import com.beldario.cityguides204.map_module.SuperMapActivity;
import com.beldario.cityguides204.map_module.easymap.EasyMapActivity;
import com.beldario.cityguides204.menu.DownloadButton;
import com.beldario.cityguides204.start.StartActivity;

import java.io.File;
import java.util.logging.Logger;

/**
 * DownloadHelper
 * 
 * Download files
 */

public class DownloadHelper {

	final String LOG_TAG = "DownloadHelper";
	
	/** Activity that uses the helper */
	Activity activity;
	
	/** Download manager */
	DownloadManager dm;
	
	/** My preferences storage */
	MyPreferencesManager myPreferencesManager;

	/**
	 * The logger is shared across classes: Helper.getMyLog returns the first logger it created, so
	 * this class name is used only if no other class asked first.
	 */
	Logger log = Helper.getMyLog(DownloadHelper.class.getName());
	
	/** File type vector map */
    public static final int VECTOR_MAP = 0;
    
    /** File type raster maps */
    public static final int RASTER_MAP = 1;
    
    /** File type database */
    public static final int DB = 2;
	
    /** flag to stop thread */
    public volatile boolean downloading;
	
    /**
     * Constructor
     * 
     * @param activity
     *            - activity that uses the helper
     */
	public DownloadHelper(Activity activity) {
		// Kept for system services, strings, dialogs and posting to the UI thread; the type checks
		// below decide which screen's progress hooks are called.
		this.activity = activity;
		dm = (DownloadManager) this.activity
				.getSystemService(Context.DOWNLOAD_SERVICE);
		myPreferencesManager = new MyPreferencesManager(this.activity);
	}
	
	/**
	 * Check if have free space on the external storage
	 * @param fileDataSize
	 *            - the size of file
	 * @return true or false
	 */
	private boolean isHaveFreeSpace(float fileDataSize) {
		// Free space is measured on the external storage root, which holds the mobotex destination
		// folder.
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		long blockSize = stat.getBlockSize();
		long blockAvailableSize = stat.getAvailableBlocks();
		// Block size times available blocks gives free bytes, e.g. 4096 × 250000 = 1,024,000,000
		// bytes.
		long mSDFreeSize = blockSize * blockAvailableSize;
		
		// Compares raw bytes with the float size; when space is short the alert is shown here and
		// the caller makes no request.
		if (mSDFreeSize < fileDataSize) {
			showNoSpaceAlert(mSDFreeSize, fileDataSize);
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Make a downloading request
	 * @param fileUrl
	 *            online file url
	 * @param dir
	 *            file name inside the downloads directory
	 * @param wiFiOnly
	 *            download over Wi-Fi only
	 * @param objectType
	 *            VECTOR - vector map, RASTER - raster map
	 */
	private void makeDownloadRequest(String fileUrl, String dir, boolean wiFiOnly,
									 int objectType) {
		Log.d(LOG_TAG, "file url = " + fileUrl);
		Uri uri = null;
		// A null or empty URL leaves uri null, so nothing is enqueued and no id is saved; a parse
		// failure also returns silently.
		if (fileUrl != null && !fileUrl.equals("")) {
			try {
				uri = Uri.parse(fileUrl);
			} catch (Exception e) {
				return;
			}
		}
		
		if (uri != null) {
			DownloadManager.Request request = new DownloadManager.Request(uri);
			// The file goes to the public folder mobotex under the given name, the same path
			// startDownload deletes beforehand.
			request.setDestinationInExternalPublicDir("/mobotex/", dir);
			// When Wi-Fi-only is off, the request keeps the manager's default network types.
			if (wiFiOnly) request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
			
			request.setTitle(activity.getString(R.string.app_name));
			// The id returned by enqueue is the only handle for later progress queries and
			// removal, so it is stored at once.
			long enqueue = dm.enqueue(request);
			saveEnqueue(enqueue, objectType);
		}
	}
	
	/**
	 * Register progress thread for easy map
	 */
	final void registerFragmentForRightDrawer() {
		// Only EasyMapActivity screens have this hook; other activities are skipped.
		if (activity instanceof EasyMapActivity) {
			((EasyMapActivity) activity)
					.registerFragmentProgressThread();
		}
	}
	
	/**
	 * Register progress thread for download button
	 */
	final void registerProgressForMapButton() {
		if (activity instanceof SuperMapActivity) {
			SuperMapActivity superMapActivity = ((SuperMapActivity) activity);
			// The map fragment may not exist yet, in which case no progress thread is registered.
			if (superMapActivity.mapOsmForgeFragment != null) {
				superMapActivity.mapOsmForgeFragment
						.registerFragmentProgressThread();
			}
		}
	}
	
	/**
	 * Save enqueue to the preferences
	 * @param enqueue
	 *            value of enqueue
	 * @param objectType
	 *            DB, Raster map, vector map
	 */
	private void saveEnqueue(long enqueue, int objectType) {
		// Each type has its own key, so a vector, a raster and a database download can be tracked
		// at the same time. Any type other than VECTOR_MAP or RASTER_MAP goes to the database key,
		// matching getEnqueue.
		if (objectType == VECTOR_MAP) {
			Log.d(LOG_TAG, "saved vector enqueue= " + enqueue);
			myPreferencesManager.saveLongPreferences(
					"download_helper_enqueue_vector", enqueue);
		} else if (objectType == RASTER_MAP) {
			Log.d(LOG_TAG, "saved raster enqueue= " + enqueue);
			myPreferencesManager.saveLongPreferences(
					"download_helper_enqueue_raster", enqueue);
		} else {
			Log.d(LOG_TAG, "saved db enqueue= " + enqueue);
			myPreferencesManager.saveLongPreferences(
                    "download_helper_enqueue_db", enqueue);
		}
	}
	
	/**
	 * Show no space alert
	 * @param freeSpace
	 * 			free space on the external storage
	 * @param fileDataSize
	 * 			the size of the file
	 */
	private void showNoSpaceAlert(long freeSpace, float fileDataSize) {
		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		// Free space is cut to whole megabytes by integer division, while the file size keeps two
		// decimals; e.g. 52,428,800 bytes shows as "50.00 Mb".
		freeSpace = freeSpace / (1024 * 1024);
		adb.setMessage(activity.getString(R.string.map_no_space_1) + String.format("%.2f", fileDataSize / (1024 * 1024))
				+ " Mb, "
				+ activity.getString(R.string.map_no_space_2) + freeSpace
				+ " Mb");
		adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			// The OK button only dismisses the dialog.
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}

		});
		adb.show();
	}
	
	/**
	 * Delete the old file and start downloading if there is free space
	 * on the external storage
	 * 
	 * @param fileDataSize
	 *            size of the file to download
	 * @param url
	 *            file url
	 * @param dir
	 *            file name inside the downloads directory
	 * @param wiFiOnly
	 *            download over Wi-Fi only
	 * @param objectType
	 *            VECTOR - vector map, RASTER - raster map
	 */
	final void startDownload(float fileDataSize, String url, String dir,
			boolean wiFiOnly, int objectType) {
		// Built from the same folder and name as the download destination.
		File oldFile = new File(Environment.getExternalStorageDirectory() + "/mobotex/" + dir);
		// The old copy is deleted before the space check, so its bytes count as free; it stays
		// deleted even when the check then fails.
		if (oldFile.exists()) oldFile.delete();
		
		if (isHaveFreeSpace(fileDataSize)) {
			makeDownloadRequest(url, dir, wiFiOnly, objectType);
		}
	}

	/**
	 * Start main activity if a database is present, otherwise show
	 * the no space alert
	 * 
	 * @param tracker
	 * 			Tracker for Google Analytics
	 * @param fileDataSize
	 * 			The size of the file
	 * @param freeSpace
	 * 			Free space on the external storage
	 */
	private void startMainActivityIfPossible(Tracker tracker,
			float fileDataSize, long freeSpace) {
		// The database directory is found from the path of user_db.sqlite, and main.sqlite is
		// expected beside it.
		String dirName = activity.getDatabasePath(
				"user_db.sqlite").getParent();
		File firstMain = new File(dirName, "main.sqlite");
		MainMenuDb mainMenuDb = new MainMenuDb(activity, 
				new Settings().getDbFileName(activity,
						"DownloadHelper"));

		// The app goes on with its existing data only if main.sqlite is non-empty, the caller is
		// StartActivity and MainMenuDb reports a database; otherwise the user sees the no-space
		// alert.
		if (firstMain.exists() && firstMain.length() > 0
				&& activity instanceof StartActivity
				&& mainMenuDb.hasDatabase()) {
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("start")
					.setAction("db updater")
					.setLabel(
							"start download - no free space have database")
					.build());
			((StartActivity) activity).startMainActivity();

		} else {
			
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("start")
					.setAction("db updater")
					.setLabel(
							"start download - no free space no database")
					.build());
			
			AlertDialog.Builder adb = new AlertDialog.Builder(activity);
			// The required size shown is twice the file size, matching the check in
			// startDownloadSQLite; freeSpace arrives already in megabytes.
			adb.setMessage(activity.getString(R.string.map_no_space_1) + String.format("%.2f", 2 * fileDataSize / (1024 * 1024))
					+ " Mb, "
					+ activity.getString(R.string.map_no_space_2) + freeSpace
					+ " Mb");
			adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (activity instanceof StartActivity) {
						// StartActivity's receiver is unregistered before finishing, since the
						// activity closes without a download.
						activity.unregisterReceiver(((StartActivity) activity).receiver);
					}
					activity.finish();
				}

			});
			adb.show();
		}
		
		// Closed in both branches once the checks are done.
		mainMenuDb.close();

	}
	
	/**
	 * Check connection before downloading
	 * @param fileDataSize
	 *            The size of the file
	 * @param url
	 *            The file url
	 * @param dir
	 *            File name inside the downloads directory
	 * @param wiFiOnly
	 *            Download over Wi-Fi only
	 * @param objectType
	 *            Type of the downloading file
	 */
	public void beginDownload(final float fileDataSize, final String url, final String dir, 
			final int objectType, boolean wiFiOnly) {
		
		ConnectivityManager connManager = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// mWifi stays null when there is no connectivity service or no Wi-Fi network info; the
		// dialog is then skipped and the download starts at once.
		NetworkInfo mWifi = null;
		if (connManager != null) {
			mWifi = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		}

		// The user is asked only when Wi-Fi is wanted and Wi-Fi is known to be disconnected.
		if (wiFiOnly && mWifi != null && (!mWifi.isConnected())) {

			AlertDialog.Builder adb = new AlertDialog.Builder(activity);
			adb.setMessage(activity.getString(R.string.default_no_wifi));
			adb.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Confirming starts the download without the Wi-Fi restriction, so it
							// may use mobile data, then hooks up the progress displays.
							startDownload(fileDataSize, url, dir, false, objectType);
							registerProgressForMapButton();
							registerFragmentForRightDrawer();
						}

					});
			adb.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Cancelling lets a map screen refresh its download button, since
							// nothing was started.
							if (activity instanceof SuperMapActivity) {
								((SuperMapActivity) activity)
										.checkDownloadButton();
							}
						}
					});
			adb.show();
		} else {
			startDownload(fileDataSize, url, dir, wiFiOnly, objectType);
			// The hooks run after startDownload returns, so any new id is already saved when they
			// run.
			registerProgressForMapButton();
			registerFragmentForRightDrawer();
		}
	}

	/**
	 * Obtain download manager
	 * 
	 * @return DownloadManager instance
	 */
	public DownloadManager getDownloadManager() {
		return dm;
	}
	
	/**
	 * Obtain enqueue value
	 * @param objectType
	 *            type of downloading object
	 * @return enqueue value
	 */
	public long getEnqueue(int objectType) {
		// Reads the id saved by saveEnqueue or startDownloadSQLite; types other than VECTOR_MAP
		// and RASTER_MAP share the database key.
		if (objectType == VECTOR_MAP) {
			return myPreferencesManager.loadLongPreferences("download_helper_enqueue_vector");
		} else if (objectType == RASTER_MAP) {
			return myPreferencesManager.loadLongPreferences("download_helper_enqueue_raster");
		} else {
			return myPreferencesManager.loadLongPreferences("download_helper_enqueue_db");
		}
	}
	
	/**
	 * Start thread to show download progress
	 * @param downloadProgressBar
	 *            progress bar instance
	 * @param downloadButton
     *            download button instance for download button
     * @param textProgress
	 * 			  Text view for showing percent of download progress
	 * @param objectType
	 *            Object type
	 * @return thread instance
	 */
	public Thread showProgress(final ProgressBar downloadProgressBar,
                               final TextView textProgress,
							   final DownloadButton downloadButton,
							   final int objectType) {
		Runnable updateThread = new Runnable() {
			
			@Override
			public void run() {
				Log.d(LOG_TAG, "START NEW THREAD");
				// The flag is set on the worker thread; stopDownload or the loop itself clears it
				// to end polling.
				downloading = true;
				while (downloading) {
					// Sleeps before each query, so the first update comes after about one second.
					SystemClock.sleep(1000);
					DownloadManager.Query q = new DownloadManager.Query();
					// The id is re-read on every pass, so a download enqueued later under the same
					// type is followed without a new thread.
					long enqueue = getEnqueue(objectType);
					Log.d(LOG_TAG, "enqueue = " + enqueue);
		            q.setFilterById(enqueue);
		            Cursor cursor = dm.query(q);
		            // An empty cursor means the manager has no row for the id, e.g. after
		            // stopDownload removed it, and ends the loop.
		            if (cursor.moveToFirst()) {
						final int bytes_downloaded = cursor
								.getInt(cursor
										.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
						final int bytes_total = cursor
								.getInt(cursor
										.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
						int dl_status = cursor
								.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
						// A successful or failed status ends the loop after this last update is posted.
						if (dl_status == DownloadManager.STATUS_SUCCESSFUL || dl_status == DownloadManager.STATUS_FAILED) {
							downloading = false;
						}
						// Multiplying by 100L keeps the product in long range; e.g. 2,500,000 of
						// 10,000,000 bytes gives 25. An unknown total (-1 or 0) shows 0.
						final int progress = bytes_total > 0 ? (int) ((bytes_downloaded * 100L) / bytes_total) : 0;
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Once downloaded equals total, no widget is changed, so the last
								// shown value stays; each widget may be null and is then skipped.
								if (downloadButton != null && bytes_downloaded != bytes_total) {
									downloadButton.setType("cancel", progress);
								}

								if (downloadProgressBar != null && bytes_downloaded != bytes_total) {
									downloadProgressBar.setProgress(progress);
								}

								if (textProgress != null && bytes_downloaded != bytes_total) {
									textProgress.setText(progress + "%");
								}
							}
						});
		            } else {
		            	downloading = false;
		            }
					// Closed on every pass, since a new cursor is opened each second.
					cursor.close();
				}
			}
		};
		Thread updater = new Thread(updateThread);
		updater.start();
		return updater;
	}
	
	/**
	 * Start downloading SQLite file from Web 
	 * @param tracker
	 * 			Tracker for Google Analytics
	 * @param fileDataSize
	 * 			Size of the downloading file
	 * @param url
	 * 			URL of the downloading file
	 */
	public void startDownloadSQLite(Tracker tracker, final float fileDataSize,
									final String url) {

		// Free bytes are computed as in isHaveFreeSpace, then also cut to whole megabytes for the
		// message.
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long blockSize = stat.getBlockSize();
		long blockAvailableSize = stat.getAvailableBlocks();
		long freeBytes = blockSize * blockAvailableSize;
        long mSDFreeSize = freeBytes / (1024 * 1024);

		// Twice the file size must be free; e.g. a 100 MB file needs 200 MB.
		if (freeBytes < 2 * fileDataSize) {
			startMainActivityIfPossible(tracker, fileDataSize, mSDFreeSize);

		} else {
			try {
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				// The destination name is fixed to main.sqlite in mobotex, and the id goes under
				// the database key so getEnqueue(DB) finds it.
				request.setDestinationInExternalPublicDir("/mobotex/", "main.sqlite");
				request.setTitle(activity.getString(R.string.app_name));
				
				long enqueue = dm.enqueue(request);
				myPreferencesManager.saveLongPreferences("download_helper_enqueue_db", enqueue);
				
			} catch (IllegalStateException e) {
				// An IllegalStateException from building or enqueuing the request is reported to
				// analytics and then handled the same way as a lack of space.
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("start")
						.setAction("db updater")
						.setLabel("start download - IllegalStateException")
						.build());
				startMainActivityIfPossible(tracker, fileDataSize, mSDFreeSize);
			}
		}
	}

	/**
	 * Stop downloading
	 * @param objectType
	 *            Type of downloading object
	 */
	public void stopDownload(int objectType) {
		// Clearing the flag ends the polling loop at its next check; removing the id cancels the
		// job, so later queries return no row.
		downloading = false;
		dm.remove(getEnqueue(objectType));
	}
}
