/*
 * Downloads a zipped vector map from a URL into a folder on external storage, unpacks it beside
 * itself and deletes the archive, reporting progress through a foreground notification and through
 * messages to a client Messenger. onStartCommand stores the URL and file name, then posts a start
 * message to a handler on its own background thread, which runs downloadFile. Clients bind to get
 * mMessenger and through it send their reply Messenger or a stop request. The static streams are
 * shared with stopDownload, which closes them, deletes the partial file and stops the service.
 */
package com.beldario.cityguides204.map_module;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.helper.Helper;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.helper.NotificationActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class DownloadVectorMapService extends Service {
	
	private String fileName = "";
	private ServiceHandler mServiceHandler;
	private Looper mServiceLooper;
	String downloadUrl;
	/**
	 * This handler is created while the service is constructed on the main thread, so client
	 * messages are handled there while the download blocks the background thread.
	 */
	final Messenger mMessenger = new Messenger( new ServiceHandler(this) );
	/**
	 * Set from a client's bundle by ServiceHandler; until then refreshProgress sends no progress
	 * messages.
	 */
	Messenger receiver;
	NotificationCompat.Builder mBuilder;
	boolean isDownloadComplete = false;
	/**
	 * A value of -1 means no progress has been reported yet; the IOException path uses this to
	 * detect a failure before the first chunk, and stopDownload resets it.
	 */
	double lastProgress = -1.0;
	/**
	 * Static so that stopDownload, run from the main-thread handler, can close the streams the
	 * download loop is using.
	 */
	static InputStream input =  null;
	static OutputStream output =  null;
	Logger log = Helper.getMyLog( SuperMapActivity.class.getName() );

	public DownloadVectorMapService() {
	}
	
	/**
	 * Создаем папку полученную в zip архиве. 
	 * @param dir папка которая будет создана
	 */
	private void createDir( File dir ){
		Log.d("DownloadMapService", "Creating dir " + dir.getName());
	    // The RuntimeException thrown here is wrapped into an IOException by unzipFile.
	    if( !dir.mkdirs() )
	        throw new RuntimeException( "Can not create dir " + dir );
	}
	
	/**
	 * Обновляем данные в бегунке progressBar
	 * @param progress состояние загрузки
	 */
	private void refreshProgress( double progress ) {
		// Only a changed value reposts the notification and messages the activity, so several
		// chunks that all round to 12.9 give one update.
		if( progress != lastProgress ) {
			mBuilder.setProgress( 100, (int)progress, false );
			mBuilder.setContentText( progress + "%" );
			startForeground( 4165, mBuilder.build() );
			
			//Проверяем запущена ли активити, и если да, то посылаем сообщение
            //для обновления данных о загрузке карты/обновлении 
			MyPreferencesManager myPref = new MyPreferencesManager( this );
			// The activity is only messaged when this preference equals 1.
			int isResumed =  myPref.loadIntPreferences( "isSuperMapActivityResumed" );
			
			if( ( receiver != null ) && ( isResumed == 1 ) ) {	
				Bundle mBundle = new Bundle();
				mBundle.putInt( "progress", (int)progress );
				Message msg = Message.obtain( null, 4165 );
				msg.setData( mBundle );
				try {
					receiver.send(msg);
				} catch (RemoteException e) {
					Log.d("DownloadMapService", "RemoteException");
					// A failed send cancels a download that has not yet finished.
					if ( !isDownloadComplete ) {
						stopDownload();
					}
				}
			}
		}
		lastProgress = progress;
	}
	
	/**
	 * Округляем число до точности places
	 * @param a double значение
	 * @param places точность
	 * @return число = a с точностью places после запятой
	 */
	private static double round( double a, int places ) {
		// Factor is 10 for places 0 or 1 and grows tenfold per extra place. With places 1 and a =
		// 12.857: scaled is 128.57, its fraction 0.57 reaches 0.5 so it becomes 129.57, truncation
		// gives 129, and the result is 12.9.
		int factor = 10;
		
		for (int i = 1; i < places; i++) {
			factor *= 10;
		}
		
		double scaled =  a * factor;
		
		// A fraction of at least 0.5 rounds up by adding one before the int cast truncates.
		if( ( scaled - (int)scaled ) >=  0.5) {
			scaled = scaled + 1;
		}

		return ((int) scaled) / ((double) factor);
	}
	
	/**
	 * Остановка процесса загрузки
	 */
	final void stopDownload() {
        try {
            // Streams are closed only when both are set.
            if ((input != null) && (output != null)) {
                input.close();
                output.flush();
                output.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        Log.d("DownloadMapService", "\u0423\u0434\u0430\u043b\u0438\u043c \u043d\u0435\u0434\u043e\u0437\u0430\u043a\u0430\u0447\u0435\u043d\u043d\u044b\u0439 \u0444\u0430\u0439\u043b");
        //удаляем недозакаченный файл
        File unfinishedFile = new File(Environment.getExternalStorageDirectory() + "/mobotex/" + fileName);
        // Same path that downloadFile writes to, built from the current fileName.
        unfinishedFile.delete();
        
        stopForeground(true);
        stopSelf(); 
		
		MyPreferencesManager myPref = new MyPreferencesManager( this );
		int isResumed =  myPref.loadIntPreferences( "isSuperMapActivityResumed" );
        // The activity is told about the stop only when its resume preference is 1.
        if (isResumed == 1) {
            Message msg = Message.obtain(null, 1236);
            try {
                //если загрузка карты остановилась, то отправляем сообщение, что нужно обновить данные
                receiver.send(msg);
            } catch (RemoteException e) {
            }
        }
        
        // Reset so the next download's first value counts as a change and the IOException path
        // again sees no progress.
        lastProgress = -1.0;
	}
	
	/**
	 * Разархивируем одну запись в архиве
	 * @param zipfile zip фаил
	 * @param entry запись в zip файле
	 * @param folderPath путь куда помещается zip фаил
	 * @throws IOException
	 */
	private void unzipEntry( ZipFile zipfile, ZipEntry entry, String folderPath ) throws IOException {
	    // Directory entries only create the folder, and their path still passes the containment
	    // check in entryFile.
	    if( entry.isDirectory() ){
            File dir = entryFile( folderPath, entry.getName() );
            if( !dir.exists() ) {
                createDir(dir);
            }
	        return;
	    }
	    
	    File outFile = entryFile( folderPath, entry.getName() );
	    // Parent folders are made on demand, because a zip may list a file before, or without, its
	    // directory entry.
	    if( !outFile.getParentFile().exists() ) {
	    	createDir(outFile.getParentFile());
	    }

	    Log.d("DownloadMapService", "Extracting: " + entry);
	    BufferedInputStream inputStream = new BufferedInputStream( zipfile.getInputStream( entry ) );
	    BufferedOutputStream outputStream = new BufferedOutputStream( new FileOutputStream( outFile ) );
	    try {
	    	IOUtils.copy(inputStream, outputStream);
	    } finally {
	        outputStream.close();
	        inputStream.close();
	    }
	}
	
	/**
	 * Путь записи внутри папки folderPath
	 * @param folderPath папка распаковки
	 * @param name имя записи в zip файле
	 * @return файл записи
	 * @throws IOException если запись указывает за пределы папки
	 */
	private File entryFile( String folderPath, String name ) throws IOException {
		File target = new File( folderPath, name );
		// Canonical paths resolve ".." and links before the prefix test. For folder /sdcard/maps
		// and name ../x.map the target resolves to /sdcard/x.map, which lacks the prefix
		// /sdcard/maps/, so an IOException is thrown.
		String base = new File( folderPath ).getCanonicalPath();
		String path = target.getCanonicalPath();
		// The separator is appended so that a sibling such as /sdcard/maps2 does not match the
		// prefix /sdcard/maps.
		if( !path.equals( base ) && !path.startsWith( base.endsWith( File.separator ) ? base : base + File.separator ) ) {
			throw new IOException( "Entry is outside of the target dir: " + name );
		}
		return target;
	}
	
	
	/**
	 * Скачиваем фаил
	 */
	public void downloadFile(){
		// Uses the URL and file name stored by onStartCommand.
		downloadFile( downloadUrl, fileName );
	}
	
	/**
	 * Получаем данные и скачиваем фаил
	 * @param downloadUrl путь
	 * @param fileName имя фаила
	 */
	public void downloadFile( String downloadUrl, String fileName ) {
		
		Intent notifyIntent = new Intent(this, NotificationActivity.class);		
		notifyIntent.putExtra( "map_trigger", "offline_map" );		
        // Tapping the notification opens NotificationActivity with the map_trigger extra;
        // FLAG_CANCEL_CURRENT replaces an earlier pending intent.
        PendingIntent pIntent = PendingIntent.getActivity( getBaseContext(), 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT );        

		//Создаем оповещение о том, что началась загрузка файла.
        mBuilder = new NotificationCompat.Builder( this )
        	.setContentTitle( getString( R.string.default_download_going ) )
        	.setContentText( getText( R.string.default_download_prepare ) )
        	.setSmallIcon( R.drawable.icon )
        	.setContentIntent( pIntent );

        // The service enters the foreground before connecting, so it holds that state for the
        // whole transfer and unpacking.
        startForeground( 4165, mBuilder.build() );        
		
		new Messenger( mMessenger.getBinder() );
		 
        try { 
            URL url = new URL( downloadUrl );
            URLConnection connection = url.openConnection();
            
            connection.connect();
            
            // The content length in bytes from the response is the divisor for every progress
            // value.
            final int fileSize = connection.getContentLength();
             
            File file = new File( Environment.getExternalStorageDirectory() + "/mobotex" );
            if( !file.isDirectory() ) {
            	// mkdir creates only the last path level.
            	file.mkdir();
            }
            
            // Получаем входящий поток для чтения файла
            input = new BufferedInputStream( url.openStream() );
             
            // Потоком записываем данные в файл
            output = new FileOutputStream( Environment.getExternalStorageDirectory() + "/mobotex/" + fileName );
             
            // 10<<10 gives a 10240-byte buffer.
            byte data[] = new byte[10<<10];
            int count;
            long total = 0;
            double progress = 0.0;
            
            while ( ( count = input.read(data) ) != -1 ){
            	total += count;
            	
                //Defining percentage
            	progress = ( total * 100.0 / fileSize ) * 0.9; 
            	progress = round( progress, 1 );
                
                //Refresh status
                refreshProgress( progress );
                
                output.write(data, 0, count);
            }
            
            // Progress reaches exactly 90.0 only when total equals fileSize; the result is only
            // logged, and the archive is unpacked either way.
            if( progress != 90.0 ){
            	Log.d("DownloadMapService", "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u041d\u0415 \u043e\u043a\u043e\u043d\u0447\u0435\u043d\u0430. Progress= " + progress );
            } else {
            	Log.d("DownloadMapService", "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u043e\u043a\u043e\u043d\u0447\u0435\u043d\u0430" );
            }
             
            // flushing output
            output.flush();
            output.close();
             
            // closing streams
            input.close();

            Log.d("DownloadMapService", "\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f \u0437\u0430\u043a\u0440\u044b\u0442\u044b" );
            
            //Unzip file
         	File zipFile = new File( Environment.getExternalStorageDirectory() + "/mobotex/" + fileName );  
        	// unzipFile rethrows failures as IOException, which lands in the catch below; since
        	// isDownloadComplete is still false, stopDownload then deletes the archive.
        	unzipFile( zipFile );
        	zipFile.delete();
        	
        	// Set before the final send, so a failure of that send no longer triggers
        	// stopDownload.
        	isDownloadComplete = true;
        	
			Bundle notificationData = new Bundle();
			// 100 is sent only after unpacking, because the loop stops at 90.
			notificationData.putInt( "progress", 100 );
			Message msg = Message.obtain( null, 4165 );
			msg.setData( notificationData );
			receiver.send( msg );
			
        } catch ( IOException e ) {
        	 Log.d("DownloadMapService", "IOException");
        	 
        	 //Если прогресс ещё не обновлялся, а активити запущена, уведомляем её
        	 Log.d("DownloadMapService", "last progress= " + lastProgress);
     		MyPreferencesManager myPref = new MyPreferencesManager( this );
			int isResumed =  myPref.loadIntPreferences( "isSuperMapActivityResumed" );
			
			// Message 1154 goes out only when the failure came before any progress update and the
			// activity is resumed.
			if(	( lastProgress == -1.0 ) && ( isResumed == 1 ) ){
				Message msg = Message.obtain(null, 1154);
				try {
					receiver.send(msg);
				} catch (RemoteException exx) {
					log.log(Level.SEVERE, "RemoteException", exx);
				}
			}
        	 
        	 if ( !isDownloadComplete ) {
 				stopDownload();
         	}
        } catch ( DeadObjectException e ) {
			Log.d("DownloadMapService", "DeadObjectException");
			if ( !isDownloadComplete ) {
				stopDownload();
        	}
        } catch ( RemoteException  e ) {
        	Log.d("DownloadMapService", "RemoteException");
        	if (!isDownloadComplete) {
				stopDownload();
        	}
        }  
	}

	
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}
	
	@Override
	public void onCreate() {
		// Downloads run on this thread's looper, so onStartCommand returns at once and the main
		// thread stays free.
		HandlerThread thread = new HandlerThread( "ServiceStartArguments", 1 );
	    thread.start();
	    // Get the HandlerThread's Looper and use it for our handler 
	    mServiceLooper = thread.getLooper();
	    mServiceHandler = new ServiceHandler( this, mServiceLooper );
	}
	
	@Override
	public void onDestroy() {
		Log.d("DownloadMapService", "onDestroy");
	}
	
	@Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // Save the dataURL to get data from the server
    	if( intent.getExtras() != null ) {
    		String dataUrl = intent.getData().toString();
    		
            fileName = intent.getStringExtra( "filename" );
            Log.d("DownloadMapService", dataUrl);
            Log.d("DownloadMapService", fileName);
            
            downloadUrl = dataUrl;
    	}

        // Передаём загрузку обработчику, работающему в фоновом потоке

        Message msg = mServiceHandler.obtainMessage();
        // Passing startId lets ServiceHandler call stopSelf(startId), which stops the service only
        // if no newer start has arrived.
        msg.arg1 = startId;
        msg.what = 6544;
        mServiceHandler.sendMessage( msg );
        // START_NOT_STICKY means the system does not restart the service after killing it, so an
        // interrupted download is not resumed.
        return START_NOT_STICKY;
    }
	
	/**
	 * Разархивируем zip фаил в его папку
	 * @param zipFile фаил который надо разархивировать
	 */
	public void unzipFile( File zipFile ) throws IOException {
		// Entries unpack into the archive's own folder.
		String zipFolder = zipFile.getParent(); // Set folder to unpack contents
        try {
        	Log.d("DownloadMapService", "zipFile= " + zipFile);
        	 
			ZipFile zip = new ZipFile( zipFile );
			Log.d("DownloadMapService", "zipFolder= " + zip.getName());
			
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
			    ZipEntry entry = entries.nextElement();
			    unzipEntry(zip, entry, zipFolder);
			}
			
		} catch (IOException e) {
			log.log(Level.SEVERE, "IOException", e);
			throw e;
		} catch (Exception e) {
			log.log(Level.SEVERE, "Exception", e);
			throw new IOException(e);
		}
	}
}
