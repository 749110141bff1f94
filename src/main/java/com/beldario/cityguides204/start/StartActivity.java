/*
 * Runs the launch screen that prepares offline data before the app's main screen opens. onCreate
 * sets up analytics, preferences and views, then on Android M and later asks for storage and
 * fine-location permissions, re-prompting through an alert until both are granted. With
 * permissions granted, or on older versions, startWork checks that the system download provider is
 * enabled, creates the storage folder, arms a 1.5-second launch timer and copies and unpacks the
 * bundled offline map on a background task whose completion requests the menu data.
 * startDownloadingDatabase registers a receiver and starts the database download, falling back to
 * installationDbErrorFound when there is no network, and startMainActivity lets only its first
 * caller proceed.
 */
package com.beldario.cityguides204.start;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.cityguides204.MainActivity;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.analytics.GuideTracker;
import com.beldario.cityguides204.database.MainMenuDb;
import com.beldario.cityguides204.database.MarkersDbHelper;
import com.beldario.cityguides204.display.TitleColorManager;
import com.beldario.cityguides204.helper.DownloadHelper;
import com.beldario.cityguides204.helper.Helper;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.helper.MyTaskGet;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.map_module.easymap.EasyMapActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.simple.JSONArray;

public class StartActivity extends Activity {

    final String LOG_TAG = "StartActivity";
    private TextView launchStatus;
    /**
     * Created and registered in startDownloadingDatabase and unregistered in startMainActivity;
     * stays null when no download was started.
     */
    public StartDownloadReceiver receiver;
    public MainJsonHelper mainJsonHelper;
    public boolean skipButtonPressedMarker = false;
    MyPreferencesManager myPreferencesManager;
    ProgressBar progressBar, progressBarDb;
    TextView progressBarInt;
    /**
     * Handle of the thread that updates the database progress views; onResume starts a new one
     * only when this is null or has finished, so threads are not stacked.
     */
    Thread showProgressThread;
    DownloadHelper downloadHelper;
    /**
     * Compared with the length of the downloaded main.sqlite in installationDbErrorFound to decide
     * whether that file is complete.
     */
    float sqliteSize =0;
    /**
     * Activity started by startMainActivity; onCreate assigns it last, so it targets MainActivity.
     */
    Intent intent;
    /**
     * Preference key built in onCreate as "sqlite_hash_" plus appId; the launch timer treats a
     * non-empty stored value as a database already saved on an earlier run.
     */
    protected String sqLiteHashName="";
    protected String appId ="";
    Tracker tracker;
    JSONArray mapsDescription;
    /**
     * Handed to the download receiver only when non-null.
     */
    String newHash;
    int accountVersion =0;
    /**
     * Once-only guard for startMainActivity, also checked by installationDbErrorFound so the main
     * screen is not launched twice.
     */
    boolean isActivityStarted=false;
    Logger log = Helper.getMyLog(StartActivity.class.getName());
    private final int REQUEST_CODE_STORAGE_PERMISSIONS = 165;
    /**
     * Request code that onRequestPermissionsResult matches to run the permission handling.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 417;

    /**
     * The map counts as present only when both the folder offlineMap<appId>-gh and the file
     * offlineMap<appId>.map inside it exist; with appId "7" that is offlineMap7-gh/offlineMap7.map
     * under external storage. If either is missing the bundled copy runs again.
     */
    final boolean checkIsMapExists(){
        if (new File(Environment.getExternalStorageDirectory()+"/mobotex/offlineMap" +appId +"-gh").isDirectory() &&
                new File(Environment.getExternalStorageDirectory()+"/mobotex/offlineMap" +appId +"-gh", "offlineMap" +appId +".map").exists()){
            Log.d(LOG_TAG, "Map exist");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Collects only the permissions not yet granted and requests them together, so the answer
     * arrives in onRequestPermissionsResult. When nothing is missing, or the device is below M
     * where install-time permissions apply, it goes straight to startWork.
     */
    final void checkStoragePermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            List<String> permissionsList = new ArrayList<>();
            int hasStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int hasGPSPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            if (hasStoragePermission != PackageManager.PERMISSION_GRANTED){
                permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (hasGPSPermission != PackageManager.PERMISSION_GRANTED){
                permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (permissionsList.size() > 0){
                Log.d(LOG_TAG, "hasStoragePermission = " +hasStoragePermission);
                Log.d(LOG_TAG, "hasGPSPermission = " +hasGPSPermission);
                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            } else {
                startWork();
            }
        } else {
            startWork();
        }
    }

    /**
     * Copies the asset offlineMap<appId>-v2.zip to the storage folder; mapName sets only the
     * destination file name. Any IOException, including a missing asset or missing folder, closes
     * both streams quietly and returns false, so the caller skips unzipping.
     */
    final boolean copyMapFromAssetsToMobotex(String mapName){
        InputStream myInput = null;
        OutputStream myOutput = null;
        try{
            String pathFrom ="offlineMap" +appId+  "-v2.zip";
            myInput = getAssets().open(pathFrom);
            String pathTo = Environment.getExternalStorageDirectory() +"/mobotex/" +mapName;
            myOutput = new FileOutputStream(pathTo);

            //transfer bytes from the input file to the output file
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the asset, which ends the loop; each pass writes only
            // the bytes actually read.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            //Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();
            return true;
        } catch (IOException e) {
            IOUtils.closeQuietly(myOutput);
            IOUtils.closeQuietly(myInput);
            Log.d(LOG_TAG, "Map copy IOException");
            return false;
        }
    }

    /**
     * Throws when mkdirs fails; unzipFile's general catch turns this into a false result.
     */
    private void createDir(File dir) {
        Log.d(LOG_TAG, "Creating dir " + dir.getName());
        if (!dir.mkdirs())
            throw new RuntimeException("Can not create dir " + dir);
    }

    /**
     * Returns true only when it created the folder; false means it already existed or could not be
     * made. startWork ignores the result, and a failed creation shows up later as a failed map
     * copy.
     */
    private boolean createMobotexDirectory(){
        File f = new File(Environment.getExternalStorageDirectory()+"/mobotex/");
        if (!f.isDirectory()){
            return f.mkdirs();
        } else {
            return false;
        }
    }

    /**
     * Opens this app's details screen so the user can grant the permissions by hand after choosing
     * not to be asked again.
     */
    final void goToPermissionSettings(){
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, 446);
    }

    /**
     * Treats the download provider as usable unless its enabled setting is one of the three
     * disabled states, so the default and enabled states both pass.
     */
    private boolean isDownloadManagerAvailable() {
        int state = getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
        return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
    }

    /**
     * Runs from the map task's onPostExecute on the UI thread; MyTaskGet fetches the centre menu
     * from the URL that Settings supplies.
     */
    final void loadMainMenu(){
        sendEvent("start", "main json", "start download");
            new MyTaskGet(this, LOG_TAG).execute(new Settings().getCenterMenuUrl(this));
}

    /**
     * When isDontShowAgainSelected is true the button opens app settings and closes this screen,
     * because the system will no longer show the permission prompt. Otherwise it reruns
     * checkStoragePermission to prompt again. The dialog cannot be cancelled, so one of these
     * paths always runs.
     */
    private void showPermissionAlert(final boolean isDontShowAgainSelected){
        AlertDialog.Builder permissionAlert = new AlertDialog.Builder(this);
        String msg = "You can not use the application if you do not allow access to the disk and to the GPS";
        // A Russian message replaces the English one when the device language code is "ru".
        if (Locale.getDefault().getLanguage().equals("ru")){
            msg = "\u0412\u044b \u043d\u0435 \u043c\u043e\u0436\u0435\u0442\u0435 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c\u0441\u044f \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435\u043c, \u0435\u0441\u043b\u0438 \u043d\u0435 \u0440\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u0435 \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u0434\u0438\u0441\u043a\u0443 \u0438 \u043a GPS";
        }
        permissionAlert.setMessage(msg);
        String buttonText = getString(R.string.default_try_again);
        if (isDontShowAgainSelected){
            buttonText = getString(R.string.settings);
        }
        permissionAlert.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (isDontShowAgainSelected){
                    goToPermissionSettings();
                    finish();
                } else {
                    checkStoragePermission();
                }

            }
        });
        permissionAlert.setCancelable(false);
        permissionAlert.show();
    }

    /**
     * After 1500 ms it launches the main screen only if a hash was saved under sqLiteHashName and
     * the "is_db_need_update" preference reads 0. Otherwise the timer does nothing and launching
     * is left to the download and fallback paths.
     */
    private void startTimer(){
        launchStatus.setText(R.string.start_begin_receive_data);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                int dbDownloadResult = myPreferencesManager.loadIntPreferences("is_db_need_update");
                // A first install has no stored hash, so this check fails and the app waits for
                // the download instead of opening with no database.
                if (!myPreferencesManager.loadStringPreferences(sqLiteHashName).equals("") && dbDownloadResult == 0){
                    Log.d(LOG_TAG, "Launch by timer");
                    startMainActivity();
                }
            }
        }, 1500);
    }

    /**
     * The archive is deleted only after every entry was extracted; on failure it stays on disk and
     * the next launch copies it again, because the map check fails.
     */
    final boolean startUnZip(String mapName){
        File sourceFile = new File(Environment.getExternalStorageDirectory()+"/mobotex/" +mapName);
        if (unzipFile(sourceFile)){
            sourceFile.delete();
            return true;
        } else {
            return false;
        }
    }

    /**
     * If the download provider is disabled, both dialog buttons close this screen, since no
     * database download could run. Otherwise the folder is created before the copy needs it, and
     * the timer starts before the copy so a returning user can be launched while the map is still
     * unpacking.
     */
    private void startWork(){
        if (!isDownloadManagerAvailable()){
            sendEvent("start", "download manager", "not active");
            AlertDialog.Builder downloadManagerAlert = new AlertDialog.Builder(StartActivity.this);
            downloadManagerAlert.setMessage("Download Manager not active. Activate?");
            downloadManagerAlert.setPositiveButton(getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    sendEvent("start", "download manager", "try active");
                    tryEnableDownloadManager();
                    finish();
                }
            });
            downloadManagerAlert.setNegativeButton(getString(R.string.start_close_app), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    sendEvent("start", "download manager", "close app");
                    finish();
                }
            });
            downloadManagerAlert.setCancelable(false);
            downloadManagerAlert.show();
        } else {
            createMobotexDirectory();
            startTimer();
            copyMapFromAssets();
        }
    }

    /**
     * Tries to open the download provider's app-details screen so the user can enable it; if no
     * activity handles that intent, it falls back to the general application list.
     */
    final void tryEnableDownloadManager(){
        try {
            final String downloadManagerPackage = "com.android.providers.downloads";
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + downloadManagerPackage));
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        }
    }

    /**
     * Directory entries only create their folder. File entries first create any missing parent,
     * because archives need not list folders before their files. The finally block closes both
     * streams even when the copy throws, and the exception then reaches unzipFile.
     */
    private void unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir) throws IOException {

        if (entry.isDirectory()) {
            File dir = new File(outputDir, entry.getName());
            if(!dir.exists())
                createDir(dir);
            return;
        }

        // The entry name is joined to outputDir as stored in the archive, so nested names such as
        // a/b.map land in matching subfolders.
        File outputFile = new File(outputDir, entry.getName());
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }

        Log.d(LOG_TAG, "Extracting: " + entry);
        BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
        try {
            IOUtils.copy(inputStream, outputStream);
        } finally {
            outputStream.close();
            inputStream.close();
        }
    }

    /**
     * The copy and unzip run off the UI thread because the map archive is large. onPostExecute
     * loads the main menu whatever the outcome, so a failed copy never stops start-up.
     */
    protected void copyMapFromAssets(){
        AsyncTask<Void, Void, Void> copyMapFromAssetsTask = new AsyncTask<Void, Void, Void>() {
            @Override protected Void doInBackground(Void... params) {
                if (!checkIsMapExists()){
                    String mapName ="offlineMap" +appId +".zip";
                    if (copyMapFromAssetsToMobotex(mapName)){
                        if(startUnZip(mapName)){
                            Log.d(LOG_TAG, "Map copied success");
                            return null;
                        }
                    }
                }
                Log.d(LOG_TAG, "Map not copied");
                return null;
            }

            @Override
            protected void onPostExecute(Void result){
                loadMainMenu();
            }
        };

        // On Honeycomb and later, AsyncTask.execute uses a serial executor; the thread pool lets
        // this task run alongside other tasks instead of queuing behind them.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.HONEYCOMB) {
            copyMapFromAssetsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }else{
            copyMapFromAssetsTask.execute();
        }
    }

    /**
     * Fallback ladder used when the database cannot be downloaded. First, if the main menu table
     * exists, it launches provided the table has rows. Next it copies a complete downloaded
     * main.sqlite into the app's database folder. Then it tries the database copy built into
     * MainMenuDb. Only when all of these fail does it show the installation error dialog.
     */
    protected void installationDbErrorFound(){
        sendEvent("start", "installation db error", "loads");
        MainMenuDb mainMenuDb = new MainMenuDb(this,new Settings().getDbFileName(this, LOG_TAG));
        if (mainMenuDb.ensureTableExists()){
            sendEvent("start", "installation db error", "db exist");
            SparseArray<HashMap<String, String>> markersArray = mainMenuDb.select(new String[] { "id" });
            mainMenuDb.closeDatabase();
            // An existing but empty table launches nothing here, leaving the screen to the timer
            // or another path.
            if (markersArray.size()>0 && !isActivityStarted){
                startMainActivity();
            }
        } else {
            sendEvent("start", "installation db error", "db isn't exist");
            File sdCard = Environment.getExternalStorageDirectory();
            File file = new File(sdCard.getPath() +"/mobotex/main.sqlite");
            // The file must be non-empty and exactly sqliteSize bytes long; with sqliteSize 2048,
            // a 2048-byte file is copied, while a 1500-byte partial download skips to the built-in
            // copy.
            if (file.length()!=0 && file.length() == sqliteSize){//Если закачалось и размеры совпали
                sendEvent("start", "installation db error", "db file exist");
                MarkersDbHelper markersDb = new MarkersDbHelper(this);
                markersDb.closeDatabase();
                // The target folder is the parent of the path Android gives for user_db.sqlite, so
                // main.sqlite lands in the app's own database folder.
                String currentDBPath = this.getDatabasePath("user_db.sqlite").getParent();
                File dir = new File(currentDBPath);
                try {
                    FileUtils.copyFileToDirectory(file, dir);
                    sendEvent("start", "installation db error", "db file exist copy complete");
                    Log.d(LOG_TAG, "\u041a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u043e");
                    startMainActivity();
                    mainMenuDb.closeDatabase();
                    return;
                } catch (IOException e) {
                    Log.d(LOG_TAG, "\u041e\u0448\u0438\u0431\u043a\u0430 \u043a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u044f");
                    sendEvent("start", "installation db error", "db file exist copy error");
                }
             }
            // The result is checked by querying the table again, not by a return value.
            mainMenuDb.copyMainDatabase();
            if (mainMenuDb.ensureTableExists()){
                sendEvent("start", "installation db error", "db exist, copied");
                startMainActivity();
                mainMenuDb.closeDatabase();
                return;
            } else {
                sendEvent("start", "installation db error", "db isn't exist, copied fail");
            }

            final AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setMessage(getResources().getString(R.string.installation_error));

            ad.setPositiveButton(getResources().getString(R.string.start_close_app), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            // Try again finishes this instance and starts a fresh StartActivity, so the whole
            // start-up sequence, including the permission check, runs again.
            ad.setNegativeButton(getResources().getString(R.string.default_try_again), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                    Intent startActivityIntent = new Intent(StartActivity.this, StartActivity.class);
                    startActivity(startActivityIntent);
                }
            });
            // Posted to the UI thread so the dialog is shown there even if this method is reached
            // from another thread.
            runOnUiThread(new Runnable() {
                public void run(){
                    ad.show();
                }
            });
        }

        mainMenuDb.closeDatabase();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN) protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log.info("User language is " + Locale.getDefault().getLanguage());

        // The tracker is created before the permission flow, because sendEvent uses it from the
        // first step.
        tracker = new GuideTracker(this).getTracker();
        myPreferencesManager = new MyPreferencesManager(this);
        intent =new Intent(this, EasyMapActivity.class);
        intent =new Intent(this, MainActivity.class);
        downloadHelper = new DownloadHelper(this);
        appId = new Settings().getAppId(this);
        // appId must be set before startWork, since the map paths and this preference key are
        // built from it.
        sqLiteHashName ="sqlite_hash_" +appId;
        //Content View
        setContentView(R.layout.start);
        progressBar = (ProgressBar) findViewById(R.id.start_progressBar);
        progressBarDb = (ProgressBar) findViewById(R.id.start_progressBarDb);
        progressBarInt = (TextView) findViewById(R.id.start_progressBarDb_int);

        RelativeLayout titleStrip = (RelativeLayout) findViewById(R.id.start_main_layout);
        int titleColor = new TitleColorManager(this).getTitleColor();
        // A colour of 0 keeps the layout's own background.
        if (titleColor!=0){

            titleStrip.setBackgroundColor(titleColor);
        }

        TextView startText  = (TextView) findViewById(R.id.start_text);
        startText.setText(getString(R.string.app_name));

        launchStatus = (TextView) findViewById(R.id.start_launchstatus);
        mainJsonHelper = new MainJsonHelper(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){//Разрешение на диска и на gps, если их нет
            sendEvent("start", "permission", "first");
            checkStoragePermission();
        } else {
            startWork();
        }
    }

    @Override
    public void onDestroy(){

            Log.d(LOG_TAG, "onDestroy");

        super.onDestroy();
    }

    /**
     * Any denied permission shows the alert and stops here. needSettings becomes true only when
     * neither permission would show a rationale, as Android reports after the user chose not to be
     * asked again, so the alert then offers settings. An empty result array, as when the request
     * is interrupted, skips the loop and continues to startWork.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {

                            Log.d(LOG_TAG, "shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) = " +shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION));
                            Log.d(LOG_TAG, "shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) = " +shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE));
                            boolean needSettings = false;
                            if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                                if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                    needSettings = true;
                                      sendEvent("start", "permission", "alert 1");
                                    showPermissionAlert(needSettings);
                                    return;
                                } else {
                                      sendEvent("start", "permission", "alert 2");
                                    showPermissionAlert(needSettings);
                                    return;
                                }
                            } else {
                                  sendEvent("start", "permission", "alert 2");
                                showPermissionAlert(needSettings);
                                return;
                            }
                        }
                    }
                }
                  sendEvent("start", "permission", "last");
                startWork();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        tracker.setScreenName("StartActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // onResume also runs after onCreate, so this starts the first progress thread and restarts
        // it after one that has finished.
        if (showProgressThread == null || (showProgressThread != null && !showProgressThread.isAlive())) {
            showProgressThread = downloadHelper.showProgress(progressBarDb, progressBarInt, null, DownloadHelper.DB);
        }
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    /**
     * An empty label is replaced with "load", so every event carries a label.
     */
    public void sendEvent(String category, String action, String name){
        if (name.isEmpty()){name = "load";}
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(name)
                .build());
    }

    /**
     * Does nothing when the URL is null or empty. The receiver is registered for completion and
     * notification-click broadcasts before the network check, so it is in place before the
     * download starts.
     */
    protected void startDownloadingDatabase(float sqliteSize, String sqliteUrl){
        if ( sqliteUrl!=null && !sqliteUrl.equals("") ){
            Log.d(LOG_TAG, "fileDataSize = " +sqliteSize);
            Log.d(LOG_TAG, "sqliteUrl = " +sqliteUrl);
                receiver = new StartDownloadReceiver(tracker, this, downloadHelper, myPreferencesManager);
            if (newHash !=null){
                receiver.setNewHash(newHash);
            }
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
                registerReceiver(receiver, intentFilter);

                    // With no active network, or one that is not connected or not available, each
                    // cause is reported as its own event and installationDbErrorFound tries the
                    // local copies instead.
                    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo i = cm.getActiveNetworkInfo();
                    if (i == null || !i.isConnected() || !i.isAvailable()) {
                        if (i==null){sendEvent("start", "db updater", "start download, connection failed, i==null");}
                        if (i!=null && !i.isConnected()){sendEvent("start", "db updater", "start download, connection failed, i.isConnected==false");}
                        if (i!=null && !i.isAvailable()){sendEvent("start", "db updater", "start download, connection failed, i.isAvailable==false");}
                        installationDbErrorFound();
                        return;
                    } else {
                        Log.d(LOG_TAG, "startDownloadingDatabase");
                        sendEvent("start", "db updater", "start download");
                        downloadHelper.startDownloadSQLite(tracker, sqliteSize, sqliteUrl);
                        progressBarDb.setVisibility(View.VISIBLE);
                        progressBarInt.setVisibility(View.VISIBLE);
                        // Replaces any earlier progress thread handle with the one that follows
                        // this download.
                        showProgressThread = downloadHelper.showProgress(progressBarDb, progressBarInt, null, DownloadHelper.DB);
                    }
        }
    }

    /**
     * The flag is set first, so later calls from the timer, receiver or fallback do nothing. The
     * map type preference is set to 2 before leaving. The target is started with map_trigger
     * "offline_map" only when the launching intent carries is_need_easymap_activity true;
     * otherwise this screen just finishes.
     */
    public void startMainActivity(){
        if (!isActivityStarted){
            isActivityStarted=true;
            progressBar.setProgress(100);
            myPreferencesManager.saveIntPreferences("map_setting_type_user", 2);
            if (getIntent().getBooleanExtra("is_need_easymap_activity", false)){
                Log.d(LOG_TAG, "Start MainActivity");
                try {
                    intent.putExtra("map_trigger", "offline_map");
                    startActivity(intent);
                } catch (IllegalArgumentException e){
                    sendEvent("start", "startMainActivity", "IllegalArgumentException 1");
                }
            } else {
                finish();
            }
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; catching it keeps the launch from crashing and records an event instead.
            if (receiver!=null){
                try {
                    unregisterReceiver(receiver);
                } catch (IllegalArgumentException e){
                    sendEvent("start", "startMainActivity", "IllegalArgumentException 2");
                }
            }
        }
    }

    /**
     * Extracts into the folder that holds the archive. It returns true only when every entry was
     * written; any exception returns false, leaving files from entries already extracted in place.
     * The archive is closed quietly in every case.
     */
    public boolean unzipFile(File archiveFile) {
        String destinationDir = archiveFile.getParent();
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(archiveFile);
            for (Enumeration<?> e = zipfile.entries(); e.hasMoreElements();) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                unzipEntry(zipfile, entry, destinationDir);
            }
            return true;
        } catch (IOException e) {
            return false;
        } catch (Exception e){
            return false;
        } finally {
            IOUtils.closeQuietly(zipfile);
        }
    }
}
