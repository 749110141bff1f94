/*
 * Extracts a zip archive in the background into the directory that holds it, shows percent
 * progress in a bar and a text view, and deletes the archive after a full extraction. unzipFile
 * builds an AsyncTask whose background step walks every entry and passes it to unzipEntry.
 * unzipEntry checks the target path with resolveEntry and creates missing directories with
 * createDir. Progress and completion callbacks run on the UI thread; completion sends an analytics
 * event and asks the map activity to refresh its download button and any visible map.
 */
package com.beldario.cityguides204.helper;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.cityguides204.map_module.SuperMapActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class UnZipHelper {
	static final String LOG_TAG = "UnZipHelper";
	
	static Logger log = Helper.getMyLog(SuperMapActivity.class.getName()); 	 
	/**
	 * mkdirs returns false both on failure and when the directory already appeared, and either
	 * case throws; callers check exists first.
	 */
	private static void createDir(File dir) {
	    if(!dir.mkdirs()) {
	        throw new RuntimeException("Can not create dir " + dir);
	    }  
	}  
	
	/**
	 * Unzip itself to directory dest
	 *  
	 */
	static void unzipEntry(ZipFile zipFile, ZipEntry entry, String dest) throws IOException {
		// Directory entries only create their folder; file entries also create any missing parent
		// folders, since archives need not list directories before their files.
		if (entry.isDirectory()) {
	      File dir = resolveEntry(dest, entry.getName());
	      if (!dir.exists()) {
	        createDir(dir);
	      }
	      return;
	    }
	    
	    File outFile = resolveEntry(dest, entry.getName());
	    if(!outFile.getParentFile().exists()){
	      createDir(outFile.getParentFile());
	    }   
	    BufferedInputStream inputStream = new BufferedInputStream(zipFile.getInputStream(entry));
	    BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outFile));
	    // The finally block closes both streams even when the copy throws, so the output file
	    // handle is released.
	    try {		  
	      IOUtils.copy(inputStream, outputStream);
	    } finally {
	      outputStream.close();
	      inputStream.close();
	    }
	}
	
	/**
	 * Resolves an entry name against dest and rejects it unless its canonical path is dest or lies
	 * under it. For example, with dest /data/maps, the name ../x resolves to /data/x and throws
	 * IOException.
	 */
	private static File resolveEntry(String dest, String name) throws IOException {
		File outFile = new File(dest, name);
		String base = new File(dest, ".").getCanonicalPath();
		String target = outFile.getCanonicalPath();
		// The trailing separator stops a sibling such as /data/maps2 from passing the prefix test
		// for /data/maps.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.equals(base) && !target.startsWith(prefix)) {
			throw new IOException("Entry is outside of the target dir: " + name);
		}
		return outFile;
	}
	
	/**
	 * Unzip a zip file in separate thread.
	 *  
	 */
	public void unzipFile(final SuperMapActivity superMapActivity, File file, final ProgressBar progressBar, final TextView progressText, final Tracker tracker){
		AsyncTask<File, Integer, Void> unzipTask = new AsyncTask<File, Integer, Void>(){			
			@Override
			protected Void doInBackground(File... params) {										
				Log.d(LOG_TAG, "Start unzip");
				try (ZipFile zipFolder = new ZipFile(params[0])) {
					log.info("zipFolder.size()= " + zipFolder.size());
					int size = zipFolder.size();
					Enumeration<? extends ZipEntry> enumZip = zipFolder.entries();
					int percent = 0;
					int unzipped = 0;
					
					while (enumZip.hasMoreElements()) {
						// Entries go into the zip file's own parent directory.
						UnZipHelper.unzipEntry(zipFolder, enumZip.nextElement(), params[0].getParent());
						unzipped++;
						// Multiplying before dividing keeps integer precision: with 3 entries, the
						// first gives 1*100/3 = 33 and not 0. size is non-zero whenever the loop
						// runs.
						percent = unzipped * 100 / size;
						publishProgress(percent);						
					}	
				} catch (IOException e) {
					log.log(Level.SEVERE,"IOException", e);
					return null;
				}catch (Exception e) {
					log.log(Level.SEVERE,"Exception", e);
					return null;
				}				
				params[0].delete();
				return null;		
			}
			
			@Override
			protected void onProgressUpdate(Integer... values) {
				if (progressBar == null || progressText == null) return;
				progressBar.setProgress(values[0]);
				progressText.setText(values[0] + "%");				
			}
		
			@Override
			protected void onPostExecute(Void result) {
				Log.d(LOG_TAG, "Finished unzip");
				tracker.send(new HitBuilders.EventBuilder()
			    	.setCategory("map")
			    	.setAction("vector")
			    	.setLabel("unzip through activity finished")
			    .build());				
				superMapActivity.checkDownloadButton();
				if (superMapActivity.mapOsmForgeFragment!=null && superMapActivity.mapOsmForgeFragment.isVisible()){
					superMapActivity.mapOsmForgeFragment.refreshMap();
				}					
			} 			
		};  
		// From Honeycomb on, plain execute runs tasks one at a time on a shared thread; the thread
		// pool lets this unzip run beside other tasks.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) unzipTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file); 
        else unzipTask.execute(file);
	}
}
