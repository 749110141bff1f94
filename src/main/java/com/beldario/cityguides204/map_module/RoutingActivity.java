/*
 * Runs a screen where the user picks a route start and end, chooses walking or driving, and asks
 * for directions; it also manages the download of an offline vector map. onCreate inflates the
 * layout into the drawer, reads the map name and URL from preferences, and wires the two mutually
 * exclusive radio buttons. It then hands the buttons to RoutingHelper and registers two broadcast
 * receivers, which onDestroy unregisters. onResume shows either the download controls or the
 * offline panel, depending on whether the .map file exists, restarts location updates and starts a
 * progress thread if none is running. Points picked on other screens come back through
 * onActivityResult and go into RoutingHelper.
 */
package com.beldario.cityguides204.map_module;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.beldario.cityguides204.MainActivity;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.display.TitleColorManager;
import com.beldario.cityguides204.helper.DownloadHelper;
import com.beldario.cityguides204.helper.SubActivity;
import com.beldario.cityguides204.helper.UnzipReceiver;
import com.beldario.cityguides204.menu.DownloadButton;

import java.io.File;

public class RoutingActivity extends SubActivity{
	
	
	
	/**
	 * Created in onCreate; later receives the start and end points chosen on other screens through
	 * onActivityResult.
	 */
	RoutingHelper routingHelper;
	UnzipReceiver unzipReceiver;
	RadioButton footRadio;
	RadioButton carRadio;
	TextView billingError;
	ProgressBar vectorLoader;
	
	/**
	 * Registered for the DownloadManager complete and notification-click actions in onCreate and
	 * unregistered in onDestroy, so the two calls must stay paired.
	 */
	MapForgeDownloadReceiver mapForgeDownloadReceiver;
	DownloadButton vectorDownloadButton;
	public DownloadHelper downloadHelper;
	String vectorMapFileName;
	String vectorMapUrl;
	/**
	 * Holds the thread returned by DownloadHelper.showProgress so onResume can skip starting a
	 * second one while it is still alive.
	 */
	Thread showVectorProgressThread;
	View downloadContainer;
	View offlineWorkLL;
	/**
	 * Read from the "backToMainMenu" extra; when true, both the back key and the Up button open
	 * MainActivity with CLEAR_TOP instead of the default handling.
	 */
	boolean isBackToMainMenu;
	
	MyLocationManager myLocationManager;
	
	final String LOG_TAG = "RoutingActivity";
	@Override
	public void setTag()
	{
		TAG=LOG_TAG;
	}
	
	
	/**
	 * Returns 0 when the preference is missing, empty or not a number, because the parse error is
	 * swallowed; for example "12.5" yields 12.5f. The result is passed to beginDownload as the
	 * expected size.
	 */
	private float getVectorMapFileSize(){
		float mapFileSize=0;
		
		String mapFileSizeString=myPreferencesManager.loadStringPreferences("offline_map_file_size_v2");
		
		if(mapFileSizeString!=null && !mapFileSizeString.equals(""))
		try{
			mapFileSize=Float.parseFloat(mapFileSizeString);
		}catch(NumberFormatException e)
		{
			
		}
		
		return mapFileSize;
	}
	/**
	 * Builds <external storage>/mobotex/<name>-gh/<name>.map, so the name "city" gives
	 * .../mobotex/city-gh/city.map. checkVectorButton treats the map as installed only when this
	 * file exists.
	 */
	private File getVectorMapFile(){
		File path = Environment.getExternalStorageDirectory();

		return new File(path+"/mobotex/"+vectorMapFileName+"-gh/",vectorMapFileName+".map");
		
	}
	
	@Override
	public void setActionBarTitle()
	{
		
		String title=getIntent().getStringExtra("title");
		
		// The default title is applied only when the caller passed no "title" extra.
		if(title==null){
			ActionBar aBar = getSupportActionBar();
			if(aBar!=null)
				aBar.setTitle(getString(R.string.routing_get_directions));
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    Log.d(LOG_TAG,"onActivityResult("+requestCode+","+resultCode+","+data);
	    		
	    // a point was picked as the route start
	    if (requestCode == 464 && resultCode == RESULT_OK) {
	    	// A missing extra falls back to 0 for both coordinates.
	    	double startLatitude  = data.getDoubleExtra("latitude", 0);
			double  startLongitude = data.getDoubleExtra("longitude", 0);
			String startName = data.getStringExtra("name");
			routingHelper.setStartCoordinates(startLatitude, startLongitude);
			routingHelper.setStartName(startName);
	    }
	    
	    // a point was picked as the route target
	    if (requestCode == 741 && resultCode == RESULT_OK) {
	    	double targetLatitude  = data.getDoubleExtra("latitude", 0);
			double  targetLongitude = data.getDoubleExtra("longitude", 0);
			String targetName = data.getStringExtra("name");
			routingHelper.setEndCoordinates(targetLatitude, targetLongitude);
			routingHelper.setEndName(targetName);
	    }
	   
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG,"onCreate");
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View activityView= inflater.inflate(R.layout.routing, null,false);
		
		// Index 0 makes the routing layout the drawer's first child.
		mDrawer.addView(activityView,0);
		
		
		isBackToMainMenu=getIntent().getBooleanExtra("backToMainMenu", false);
		
		billingError=(TextView)findViewById(R.id.routing_buy_error);
		
		
		downloadContainer = findViewById(R.id.routing_container);
		offlineWorkLL=findViewById(R.id.routing_offline_work);
		myLocationManager=new MyLocationManager(this,LOG_TAG);
		downloadHelper=new DownloadHelper(this);
		
		// Drops ".zip" so the name matches the folder and file built by getVectorMapFile;
		// startVectorMapDownload appends ".zip" again when it requests the file.
		vectorMapFileName=myPreferencesManager.loadStringPreferences("offline_map_name").replace(".zip", "");
		vectorMapUrl =myPreferencesManager.loadStringPreferences("offline_map_url");
		
		// Points the URL at the -v2 archive: "x.zip" becomes "x-v2.zip".
		vectorMapUrl = vectorMapUrl.replace(".zip", "-v2.zip");
		
		
		
		vectorLoader = (ProgressBar) findViewById(R.id.routing_loader);
		vectorDownloadButton = (DownloadButton) findViewById(R.id.routing_download);
		vectorDownloadButton.setBackGround(getResources().getColor(R.color.LightGrey));
		
		int titleColor = new TitleColorManager(this).getTitleColor();
		
		footRadio =(RadioButton)findViewById(R.id.routing_foot_radio);
		
		// Checking one mode unchecks the other and swaps the highlight colours. An uncheck event
		// does nothing, because the button being checked runs its own listener and sets both
		// colours.
		footRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				if(button.isChecked()){
					// carRadio is assigned further down, but the listener only runs after onCreate
					// has set it.
					carRadio.setChecked(false);
					footRadio.setBackgroundColor(getResources().getColor(R.color.Lavender));
					carRadio.setBackgroundColor(getResources().getColor(R.color.White));
				}
				
			}
		});
		
		carRadio =(RadioButton)findViewById(R.id.routing_car_radio);
		
		carRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				if(button.isChecked()){
					footRadio.setChecked(false);
					carRadio.setBackgroundColor(getResources().getColor(R.color.Lavender));
					footRadio.setBackgroundColor(getResources().getColor(R.color.White));
				}
				
			}
		});
		
		Button startPoint = (Button)findViewById(R.id.routing_start_point);
		startPoint.setBackgroundColor(titleColor);
		startPoint.setText(getString(R.string.routing_from));
		
		Button endPoint = (Button)findViewById(R.id.routing_end_point);
		endPoint.setText(getString(R.string.routing_to));
		endPoint.setBackgroundColor(titleColor);
		
		Button getDirection = (Button)findViewById(R.id.routing_generate_route);
		getDirection.setText(getString(R.string.routing_get_directions));
		getDirection.setBackgroundColor(titleColor);
		// The helper drives the three buttons and reads the car radio when the route is generated.
		routingHelper=new RoutingHelper(this,tracker,myPreferencesManager,myLocationManager,carRadio.isChecked(),startPoint,endPoint,getDirection);
		
		
		IntentFilter intentFilter = new IntentFilter("com.beldario.routing.downloadfinished");
		unzipReceiver = new UnzipReceiver();
		
		// unzipReceiver reacts only to the custom routing "downloadfinished" action given in this
		// filter.
		registerReceiver(unzipReceiver, intentFilter);
		
		mapForgeDownloadReceiver= new MapForgeDownloadReceiver(this,downloadHelper,vectorMapFileName);
		
		IntentFilter downloadIntentFilter = new IntentFilter();
		downloadIntentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		downloadIntentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		registerReceiver(mapForgeDownloadReceiver, downloadIntentFilter); 
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(unzipReceiver);
		unregisterReceiver(mapForgeDownloadReceiver); 
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Checking for a repeat count of 0 stops a held key from launching MainActivity
	    // repeatedly; when the flag is false the event goes to the default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK	        && event.getRepeatCount() == 0) {
	    		if(isBackToMainMenu){
					Intent intent=new Intent(this,MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					return true;
				}
	    }

	    return super.onKeyDown(keyCode, event);
	}
	

	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	        case android.R.id.home:
                // Respond to the action bar's Up/Home button
	        	if(isBackToMainMenu){
					Intent intent=new Intent(this,MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					return true;
				}

                // Without the flag, Up falls through to the superclass's default handling.
                break;
	        }
	        
	        return super.onOptionsItemSelected(item);
	    }
	 
	

	
	@Override
	public void onPause(){
		super.onPause();
		Log.d(LOG_TAG,"onPause");
			// Location updates stop while paused and restart in onResume.
			if(myLocationManager!=null)
			myLocationManager.stopPeriodicUpdates();
		
	}
	
	@Override
	public void onResume(){
	    super.onResume();
	
	// Runs first so the button type, progress bar and panel visibility reflect the current state
	// of the map file before progress tracking resumes.
	checkVectorButton();
	
	if(myLocationManager!=null)
		myLocationManager.startPeriodicUpdates();
		// Starts a new progress thread only when none exists yet or the previous one has finished.
		if (showVectorProgressThread == null
				|| (showVectorProgressThread != null && !showVectorProgressThread
						.isAlive()))
			showVectorProgressThread = downloadHelper
					.showProgress(vectorLoader, null, vectorDownloadButton, DownloadHelper.VECTOR_MAP);
	}
	
	/**
	 * Requests "<name>.zip" from the -v2 URL using the stored size, starts tracking progress on
	 * the loader and button, and switches the button to its cancel state.
	 */
	public void startVectorMapDownload(){
		
		downloadHelper.beginDownload(getVectorMapFileSize(), vectorMapUrl, vectorMapFileName+".zip", DownloadHelper.VECTOR_MAP,true);
		showVectorProgressThread = downloadHelper.showProgress(vectorLoader, null, vectorDownloadButton, DownloadHelper.VECTOR_MAP);
		vectorDownloadButton.setType("cancel",0);
	}
	
	/**
	 * Switches between the download container and the offline panel and rebinds the download
	 * button's click action; it does nothing if the button was not found in the layout.
	 */
	public void  checkVectorButton(){
		
		
		if(vectorDownloadButton!=null){
			File tempVectorMapFile = getVectorMapFile();
			
			// An empty name would point at a generic path, so the map counts as installed only
			// when the file exists and the name is non-empty.
			if(tempVectorMapFile.exists() && !vectorMapFileName.equals(""))
			{
				if(downloadContainer!=null)
					downloadContainer.setVisibility(View.GONE);
				if(offlineWorkLL!=null)
					offlineWorkLL.setVisibility(View.VISIBLE);
			}
			else {
				// No map on disk, so the button and progress bar go back to their initial download
				// state.
				vectorDownloadButton.setType("startDownload",0);
				vectorLoader.setProgress(0);
				if(downloadContainer!=null)
					downloadContainer.setVisibility(View.VISIBLE);
				if(offlineWorkLL!=null)
					offlineWorkLL.setVisibility(View.GONE);

			}
			 // The button's click action receives the map's directory under the shared mobotex
			 // folder.
			 File vectorDirectory = new File(Environment.getExternalStorageDirectory()
			    		+ "/mobotex/"+vectorMapFileName+"-gh/");
			 
			 
			 vectorDownloadButton.setClickAction(this, this, vectorDirectory, tracker,true);
		}
	}
	
	
	
	@Override
	public void onStop(){
		super.onStop();
		// The location client is disconnected on stop, after periodic updates were already halted
		// in onPause.
		if(myLocationManager!=null)
			myLocationManager.disconnectClient();
	}
	
	
	
	

}
