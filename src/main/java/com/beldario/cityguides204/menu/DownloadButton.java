/*
 * A button whose click behaviour depends on a mode set by setType: start a map download, cancel
 * the running one, or delete downloaded map files after a confirmation. setClickAction binds the
 * host screen once, and setType must run before any click, because the click handler reads the
 * mode. The host is one of three screen types, and each action calls that host's own start, stop
 * or refresh method. On the settings screen the vectorButton flag picks between vector and raster
 * maps. After a delete or a cancel, the host is asked to refresh its download state.
 */
package com.beldario.cityguides204.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.StateSet;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.Tracker;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.helper.DownloadHelper;
import com.beldario.cityguides204.map_module.RoutingActivity;
import com.beldario.cityguides204.map_module.SuperMapActivity;
import com.beldario.cityguides204.preferences.SettingsActivity;

import java.io.File;

public class DownloadButton extends Button {
    
	final String logTag = "DownloadButton";
	
	/**
	 * The click handler acts only on "delete", "startDownload" and "cancel". Any other value still
	 * gets the delete label from setType, but a click then does nothing.
	 */
	String type;
	
	public DownloadButton(Context context) 
    {
        super(context);
    }
 
    public DownloadButton(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }    
        
    public DownloadButton(Context context, AttributeSet attrs, int defStyle) 
    {
       super(context, attrs, defStyle);
    }
    
    
    //Назначение действий при нажатии на кнопку
    public void setClickAction(final Activity activity, final Object object, final File dataLocation, final Tracker tracker, final boolean vectorButton)
    {
    	// The host is resolved on every click. object is checked for the settings screen first,
    	// then activity for the map or routing screen. The three fields keep their values between
    	// clicks.
    	this.setOnClickListener(new View.OnClickListener()
    	{    	    	
			SettingsActivity settingsActivity;
    		SuperMapActivity superMapActivity;
    		RoutingActivity routingActivity;
			
			@Override
			public void onClick(View v) 
			{    
				if(object instanceof SettingsActivity)
				{
					settingsActivity = (SettingsActivity)object;
				}
				else if(activity instanceof SuperMapActivity)
				{
					superMapActivity = (SuperMapActivity)activity;						
				}
				else if(activity instanceof RoutingActivity)
				{
					routingActivity = (RoutingActivity)activity;
				}
				
				// On OK the dialog's progress bar is made visible. The deletion then runs on the
				// main thread before the host refreshes. Cancel does nothing.
				if(type.equals("delete"))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					final ProgressBar progressBar = new ProgressBar(activity);
					progressBar.setVisibility(View.GONE);
					
					builder.setMessage(activity.getString(R.string.map_delete_offline_map));
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							progressBar.setVisibility(View.VISIBLE);
							
							deleteRecursively(dataLocation);		
							
							if(settingsActivity != null)
							{									
								if(vectorButton)
								{
									settingsActivity.refreshVectorState();
								}
								else
								{
									settingsActivity.refreshMbtilesState();
								}
							}
							else if(superMapActivity != null)
							{
								superMapActivity.checkDownloadButton();
							}
							else if(routingActivity != null)
							{
								routingActivity.checkVectorButton();
							}
						}
					});
					
					builder.setView(progressBar);
					
					builder.setNegativeButton(activity.getString(R.string.default_cancel), new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
						}
					});
					
					builder.show();
				}				
				else if(type.equals("startDownload"))
				{
					if(settingsActivity != null)
					{									
						if(vectorButton)
						{
							settingsActivity.startVectorDownload();
						}
						else
						{
							settingsActivity.startMbtilesDownload();
						}
					}
					else if(superMapActivity != null)
					{
						superMapActivity.startDownload();						
					}
					else if(routingActivity != null)
					{
						routingActivity.startVectorMapDownload();
					}
				}
				else if(type.equals("cancel"))
				{
					// Stops the host's download, then refreshes the host the same way as after a
					// delete.
					if(settingsActivity != null)
					{						
						if(vectorButton)
						{
							settingsActivity.downloadHelper.stopDownload(DownloadHelper.VECTOR_MAP);								
						}
						else
						{
							settingsActivity.downloadHelper.stopDownload(DownloadHelper.RASTER_MAP);
						}									
					}									
					else if(superMapActivity != null)
					{						
						superMapActivity.stopDownload();
					}
					else if(routingActivity != null)
					{
						routingActivity.downloadHelper.stopDownload(DownloadHelper.VECTOR_MAP);
					}
					
					if(settingsActivity != null)
					{									
						if(vectorButton)
						{
							settingsActivity.refreshVectorState();
						}
						else
						{
							settingsActivity.refreshMbtilesState();
						}
					}
					else if(superMapActivity != null)
					{
						superMapActivity.checkDownloadButton();
					}
					else if(routingActivity != null)
					{
						routingActivity.checkVectorButton();
					}
				}		
			}
        });
    }
    
    
    
    /**
     * Depth first: children are removed before their directory, because File.delete fails on a
     * directory that is not empty. A plain file is simply deleted.
     */
    void deleteRecursively(File dir) 
    {
        if (dir.isDirectory())
        {
            for (File child : dir.listFiles())
            {
            	deleteRecursively(child);
            }
        }
 
        dir.delete();
    }	
    
    
    //установка вида кнопки
    public void setType(String type, int progress)
    {
    	this.type = type;
    	
    	Log.d(logTag, "setType= " + this.type);
    	
    	if(this.type.equals("startDownload"))
    	{
    		this.setText(this.getResources().getString(R.string.default_download));    		
    	}
    	else if(this.type.equals("cancel"))
		{
    		// Example: with progress 42 the label is the cancel string followed by " (42%)".
    		this.setText(this.getResources().getString(R.string.default_cancel) + " (" + progress + "%)");
		}
    	else
    	{
    		this.setText(this.getResources().getString(R.string.default_delete));
    	}
    }
    
    
    //установка цвета кнопки
    public void setBackGround(int color)
    {      
    	// The pressed state shows the LightBlue resource colour, and any other state shows the
    	// given color.
    	ColorDrawable defaultDrawable = new ColorDrawable(color);    
        ColorDrawable pressedDrawable = new ColorDrawable(this.getResources().getColor(R.color.LightBlue));
        
        StateListDrawable statList = new StateListDrawable();
        // The pressed state is added before the wildcard because StateListDrawable uses the first
        // matching entry, and the wildcard matches every state.
        statList.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
        statList.addState(StateSet.WILD_CARD, defaultDrawable);
        
        // setBackground exists only from API 16 (Jelly Bean), so older versions fall back to
        // setBackgroundDrawable.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
		{
        	this.setBackground(statList);
		}
		else
		{
			this.setBackgroundDrawable(statList);
		}
    }
}
