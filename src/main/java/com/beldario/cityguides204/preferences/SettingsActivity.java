/*
 * Shows the settings screen: download controls for the offline vector map and mbtiles, the online
 * map type and traffic choices, a database refresh button and a link to notification settings, all
 * stored through MyPreferencesManager. onCreate reads the map name and URL from preferences, wires
 * the widgets and registers a receiver for DownloadManager completion and notification clicks,
 * which onDestroy unregisters. The two download kinds are told apart by the index passed to
 * DownloadHelper, 0 for vector and 1 for mbtiles. A start method begins a download and keeps its
 * progress thread, and onResume restarts that thread if it is missing or finished.
 */
package com.beldario.cityguides204.preferences;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.helper.DownloadHelper;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.helper.SubActivity;
import com.beldario.cityguides204.invitation.NotificationSettingsActivity;
import com.beldario.cityguides204.map_module.MapForgeDownloadReceiver;
import com.beldario.cityguides204.menu.DownloadButton;
import com.beldario.cityguides204.start.StartActivity;

import java.io.File;
import java.text.DecimalFormat;

/**
 * SettingsActivity
 * 
 * */
public class SettingsActivity extends SubActivity {
    /**
     * mapFileName holds the stored offline map name without the zip suffix and names both the map
     * folder and the .map file inside it.
     */
    String mapUrl, mapFileName, mbtilesUrl, mbtilesFileName;
    MyPreferencesManager preferences;
    ProgressBar vectorLoader, mbtilesLoader;
    public DownloadButton vectorButton;
    DownloadButton mbtilesButton;
    public DownloadHelper downloadHelper;
    MapForgeDownloadReceiver mapDownloadReceiver;
    /**
     * These hold the threads returned by showProgress so that onResume starts a new one only when
     * none is running.
     */
    Thread vectorProgressThread, mbtilesProgressThread;
    final String logTag = "SettingsActivity";
	
    @Override
    public void setActionBarTitle() {
        String title = getIntent().getStringExtra("title");
        if (title != null) {
        } else {
            // Without a title extra, the bar shows the generic settings string;
            // getSupportActionBar can return null, hence the check.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getString(R.string.settings));
            }
        }
    	
    }
    
    @Override
    public void setTag() {
    	TAG = "SettingsActivity";   
    }
    
    private String formatVectorSize() {
        float vectorSize = getVectorSize();
        DecimalFormat df = new DecimalFormat("#.##");
        // The stored size is in bytes and is divided by 1048576 to give megabytes with up to two
        // decimals; for example, 3670016 bytes formats as "3.5".
        return df.format(vectorSize / 1048576);
    }
    
    private long getMbtilesSize() {
        long mabtilesSize = 0;
        
        // The size is kept as a string preference; if it is missing, empty or not a valid long,
        // the result is 0.
        String mbtilesSizeStr = preferences.loadStringPreferences("offline_map_file_size_mbtiles");
        if (mbtilesSizeStr != null && !mbtilesSizeStr.equals("")) {   	
            try {
                mabtilesSize = Long.valueOf(mbtilesSizeStr).longValue();
            } catch (NumberFormatException e) {
                mabtilesSize = 0;
            }
        }
        return mabtilesSize;
    }
    
    private float getVectorSize() {
        float res       = (float) 0;
        // Same parsing as the mbtiles size but as a float; if it is missing, empty or unparsable,
        // the result is 0.
        String sizeStr  = preferences.loadStringPreferences("offline_map_file_size_v2");
        
        if (sizeStr != null && !sizeStr.equals("")) {
            try {
                res = Float.parseFloat(sizeStr);
            } catch (NumberFormatException e) {
                res = (float) 0;
            }
        }
        return res;
    }
    
    private File getVectorMapFile() {
        // For a map name "city", the result is <external storage>/mobotex/city-gh/city.map.
        String filePath = Environment.getExternalStorageDirectory() + "/mobotex/" +
                mapFileName + "-gh/";
        return new File(filePath, mapFileName + ".map");
    }
    
    public void startVectorDownload() {
        float vectorSize = getVectorSize();
        // The zip name is built from mapFileName; the button switches to cancel only after progress
        // polling has started.
        downloadHelper.beginDownload(vectorSize, mapUrl, mapFileName + ".zip", DownloadHelper.VECTOR_MAP, true);
        vectorProgressThread = downloadHelper.showProgress(vectorLoader, null, vectorButton, DownloadHelper.VECTOR_MAP);
        vectorButton.setType("cancel", 0);
    }
    
    public void startMbtilesDownload() {
        // The mbtiles download uses its stored byte size and its file name unchanged.
        downloadHelper.beginDownload(getMbtilesSize(), mbtilesUrl, mbtilesFileName, DownloadHelper.RASTER_MAP, true);
        mbtilesProgressThread = downloadHelper.showProgress(mbtilesLoader, null, mbtilesButton, DownloadHelper.RASTER_MAP);
        mbtilesButton.setType("cancel", 0);
    }
    
    public void refreshVectorState(){
        File file = getVectorMapFile();
        Log.d(logTag, "file.exists()= "+ file.exists());
        Log.d(logTag, "mapFileName= "+ mapFileName);
         
        // An empty map name would point at a generic "-gh" folder, so the map counts as downloaded
        // only when the name is set and the file exists.
        if ( file.exists() && !mapFileName.equals("") ) {
            vectorButton.setType("delete", 0);
            vectorLoader.setProgress(100);
        } else {
            vectorButton.setType("startDownload", 0);
            vectorLoader.setProgress(0);
        }
        File directory = new File(Environment.getExternalStorageDirectory() + "/mobotex/" +
                mapFileName + "-gh/");
        // The click action receives the whole map folder with true, whereas the mbtiles button
        // receives a single file with false.
        vectorButton.setClickAction(SettingsActivity.this, this, directory, tracker, true);
    }
    
    public void refreshMbtilesState(){
        File file = new File(Environment.getExternalStorageDirectory() + "/mobotex/" + mbtilesFileName);
        Log.d(logTag, "Путь к карте: " + Environment.getExternalStorageDirectory());
        Log.d(logTag, "Размер файла= " + file.length());
         
        // Only an exact size match counts as downloaded; for example, a 5242880-byte file against
        // a stored 10485760 shows the download button with progress 0.
        if ( file.exists() && file.length() == getMbtilesSize() ) {
            mbtilesButton.setType("delete", 0);
            mbtilesLoader.setProgress(100);
        } else {
            mbtilesButton.setType("startDownload", 0);
            mbtilesLoader.setProgress(0);
        }
        mbtilesButton.setClickAction(SettingsActivity.this, this, file, tracker, false);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        final String[] mapType;

        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View settings = inflater.inflate(R.layout.settings, null, false);
        // The layout must be added to mDrawer before the findViewById calls below, or those
        // lookups would not find its views.
        mDrawer.addView(settings, 0); 
        
        preferences = new MyPreferencesManager(this);
        downloadHelper = new DownloadHelper(this);
        
        // поля offline карты
        mapFileName = preferences.loadStringPreferences("offline_map_name"); 
        // A stored name "city.zip" becomes "city".
        mapFileName = mapFileName.replace(".zip", "");
        mapUrl      = preferences.loadStringPreferences("offline_map_url");
        // A stored URL ending in "city.zip" becomes "city-v2.zip".
        mapUrl = mapUrl.replace(".zip", "-v2.zip");
        
        // поля векторной карты города
        vectorButton = (DownloadButton) findViewById(R.id.settings_vector_button);
        vectorLoader = (ProgressBar) findViewById(R.id.settings_vector_loader);
        
        TextView mapSize = (TextView) findViewById(R.id.setting_vector_map_size);
        mapSize.setText(getString(R.string.map_type_map_size) + ": " + formatVectorSize() + " Mb");
        
        TextView mapPath = (TextView) findViewById(R.id.setting_vector_map_path);
        mapPath.setText(Environment.getExternalStorageDirectory() + "/mobotex/");
        
        // This runs after mapFileName, vectorButton and vectorLoader are set, because
        // refreshVectorState reads all three.
        refreshVectorState();
        
        mapType = new String[]{getString(R.string.map_type_normal),
                getString(R.string.map_type_hybrid),
                getString(R.string.map_type_satellite),
                getString(R.string.map_type_terrain),
                };
        
        Spinner s = (Spinner) findViewById(R.id.settings_online_type);

        ArrayAdapter adapter = new ArrayAdapter( this, R.layout.spinner_layout, mapType);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(adapter);
        
        // The stored value is the spinner position, so the order of mapType fixes its meaning: 0
        // normal, 1 hybrid, 2 satellite, 3 terrain.
        s.setSelection(preferences.loadIntPreferences("map_type_online"));
        
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                    long id) {
               preferences.saveIntPreferences("map_type_online", position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
	        	
            }
        });
        
        CheckBox cb = (CheckBox) findViewById(R.id.settings_online_traffic);
        
        // A stored 0 means off and any other value shows as checked; the listener below only ever
        // writes 0 or 1.
        if (preferences.loadIntPreferences("map_is_traffic_on") == 0) {
            cb.setChecked(false);
        } else {
            cb.setChecked(true);
        }

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (isChecked) {
                    preferences.saveIntPreferences("map_is_traffic_on", 1);
                } else {
                    preferences.saveIntPreferences("map_is_traffic_on", 0);
                }
            }
        });
        
        Button updateSqliteBtn = (Button) findViewById(R.id.settings_update_db);
        updateSqliteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyPreferencesManager pref = new MyPreferencesManager(SettingsActivity.this);
                // The hash preference key is per app id, so only this app's stored hash is
                // cleared.
                String prefName = "sqlite_hash_" + new Settings().getAppId(SettingsActivity.this);
                
                // Both preferences are written before StartActivity is launched, so they are
                // already saved when it starts.
                pref.saveIntPreferences("is_db_need_update", 1);
                pref.saveStringPreferences(prefName, "");
                
                Intent intent = new Intent(SettingsActivity.this, StartActivity.class);
                SettingsActivity.this.startActivity(intent);
            }
        });
        
        Button notificationsBtn = (Button) findViewById(R.id.settings_notifications);
        notificationsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, NotificationSettingsActivity.class);
                intent.putExtra("from_settings", true);
                SettingsActivity.this.startActivity(intent);
            }
        });
        
        // The receiver shares this screen's downloadHelper and map name, so completions it handles
        // refer to the same download state.
        mapDownloadReceiver = new MapForgeDownloadReceiver(this, downloadHelper, mapFileName);
        
        IntentFilter mapIntentFilter = new IntentFilter();
        mapIntentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        mapIntentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        
        // The registration is made once per activity instance and is paired with the unregister in
        // onDestroy.
        registerReceiver(mapDownloadReceiver, mapIntentFilter);
    }
    
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Without this unregister, the receiver registered in onCreate would stay attached after
        // the activity is gone.
        unregisterReceiver(mapDownloadReceiver);
    }
    
    @Override
    public void onResume(){
        Log.d(logTag, "onResume");
        super.onResume();
        
        // This restarts the progress polling when returning to the screen, unless a thread from
        // startVectorDownload or an earlier resume is still alive.
        if (vectorProgressThread == null || (vectorProgressThread != null && !vectorProgressThread.isAlive())) {
            vectorProgressThread = downloadHelper.showProgress(vectorLoader, null, vectorButton, DownloadHelper.VECTOR_MAP);
        }
        
        if (mbtilesProgressThread == null || (mbtilesProgressThread != null && !mbtilesProgressThread.isAlive())) {
            mbtilesProgressThread = downloadHelper.showProgress(mbtilesLoader, null, mbtilesButton, DownloadHelper.RASTER_MAP);
        }
         
        // The vector button state is recomputed on every resume, so a map downloaded or deleted
        // while the screen was hidden shows correctly.
        refreshVectorState();
    }
}
