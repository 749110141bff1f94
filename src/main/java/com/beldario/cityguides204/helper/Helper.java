/*
 * Groups unrelated static and instance utilities: clearing views, copying files, converting dip to
 * pixels, a shared file-backed logger, screen size and device class checks, package lookup,
 * connectivity checks and activity restarts. The methods are independent of each other. Instance
 * methods use the context passed to the constructor. getMyLog keeps one logger in a static field
 * for every caller.
 */
package com.beldario.cityguides204.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.beldario.cityguides204.start.MainStart;
import com.beldario.cityguides204.start.StartActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Help methods
 */
public class Helper {

	final String LOG_TAG = "Helper";

	/** Context of resources */
	Context context;
	
	/**
	 * Shared by every getMyLog call; set on the first call and never replaced.
	 */
	static Logger log;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            - context of the resources
	 */
	public Helper(Context context) {
		this.context = context;
	}
	
	/**
	 * Removes every child view; a null or empty group is left as is, and a failure is only
	 * printed.
	 */
	public static void cleanView(ViewGroup group) {
		if (group != null) {
			if (group.getChildCount() > 0) {
				try {
					group.removeViews(0, group.getChildCount());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void copyFile(File source, File dest) throws IOException {
		if (!dest.exists()) {
			dest.createNewFile();
		}
		
		FileChannel src = null;
		FileChannel dst = null;
		try {
			src = new FileInputStream(source).getChannel();
			// Opening the output stream truncates any existing content of dest before the copy.
			dst = new FileOutputStream(dest).getChannel();
			// Copies src.size() bytes into dest, starting at position 0.
			dst.transferFrom(src, 0, src.size());
			
		} finally {
			// Both channels are closed even when the copy throws; a null channel was never opened.
			if(src != null) src.close();
			if(dst != null) dst.close();
		}
	}

	
	public static float dipToPixels(Context context, float dipValue) {
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    // Multiplies by the screen density, e.g. 16 dip at density 2.0 gives 32 px.
	    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}	
	
	/**
	 * Get Logger
	 * @param name
	 * 			Name
	 * @return Logger
	 */
	public static Logger getMyLog(String name) {
		// After the first call, the same logger is returned whatever name is passed.
		if (log != null) {
			return log;

		} else {

			log = Logger.getLogger(name);
			Handler fileHandler = null;
			Formatter formatter = null;

			// The file handler writes to log.txt in mobotex on external storage, limited to
			// 1,000,000 bytes in one file. If it cannot be opened, the error is logged and the
			// logger is returned without that handler.
			try {

				// This block configure the logger with handler and formatter
				fileHandler = new FileHandler(Environment.getExternalStorageDirectory()  + "/mobotex/log.txt", 1000000, 1);
				formatter = new SimpleFormatter();
				fileHandler.setFormatter(formatter);
				log.addHandler(fileHandler);

			} catch (SecurityException e) {
				log.log(Level.SEVERE, "SecurityException", e);
			} catch (IOException e) {
				log.log(Level.SEVERE, "IOException", e);
			}

			return log;
		}
	}

	/**
	 * Get the display height
	 * @param context
	 *            Context
	 * @return Int height
	 */
	public static int getScreenHeight(Context context) {
		// The context must be an Activity, otherwise the cast throws ClassCastException.
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		return metrics.heightPixels;
	}
	
	/**
	 * Check is package installed
	 * 
	 * @param packageName
	 *            package name
	 * @param context
	 *            context
	 * @return true if package installed, false otherwise
	 */
	public static boolean isPackageInstalled(String packageName,
			Context context) {
		PackageManager pm = context.getPackageManager();
		boolean installed = false;
		try {
			// The lookup throws NameNotFoundException when the package is absent, which becomes
			// false.
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * Start start activity
	 * 
	 * @param context
	 *            context
	 */
	public static void restartActivity(Context context) {
		context.startActivity(new Intent(context, StartActivity.class));
	}
	
	/**
	 * Start main start activity
	 * @param context
	 * 		  Context
	 */
	public static void restartApp(Context context) {
		context.startActivity(new Intent(context, MainStart.class));
	}

	public static void showSimpleDialog(Activity activity, String tag, String message) {
		Log.d(tag, message);
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * Check the type of user's device
	 * 
	 * @param activity
	 *            activity
	 * @return 10 if the smallest side is over 720 dp, 7 if it is over 600 dp,
	 *         0 otherwise
	 */
	public int checkDeviceType(Activity activity) {
		// E.g. 1200×1920 px at density 2.0 is 600×960 dp; the smallest side, 600, is not over 600,
		// so 0 is returned, while 1600×2560 gives 800 and returns 10.
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		float density = metrics.density;
		float dpWidth = width / density;
		float dpHeight = height / density;
		float smallestSide = Math.min(dpWidth, dpHeight);
		if (smallestSide > 720) {
			return 10;

		} else if (smallestSide > 600) {
			return 7;
		}
		return 0;
	}

	/**
	 * Convert dip to pixel
	 * @param dip
	 *            value in dip
	 * @return value in pixel
	 */
	public float dipToPixel(float dip) {
		return TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
						context.getResources().getDisplayMetrics());
	}

	/**
	 * Check if the internet is available
	 * 
	 * @return is available or not
	 */
	public boolean isInternetAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Only the active network is checked, and only Wi-Fi or mobile types count; any other
		// type, or a disconnected network, gives false.
		NetworkInfo activeNetInfo = connectivityManager
				.getActiveNetworkInfo();
		if (activeNetInfo != null) {
			if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				if (activeNetInfo.isConnected()) {
					return true;
				}
			} else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				if (activeNetInfo.isConnected()) {
					return true;
				}
			}
		}
		return false;
	}

}
