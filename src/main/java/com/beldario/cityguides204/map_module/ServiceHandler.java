/*
 * Dispatches messages for DownloadVectorMapService: one runs the whole download on the handler's
 * looper, one cancels it, and one stores the client's reply Messenger.
 */
package com.beldario.cityguides204.map_module;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class ServiceHandler extends Handler {
	
	final DownloadVectorMapService service;
	
	public ServiceHandler( DownloadVectorMapService service ) {
		this.service = service;
	}

	public ServiceHandler( DownloadVectorMapService service, Looper looper ) {
        super( looper );
        this.service = service;
    }
	
	@Override
    public void handleMessage( Message msg ) {
  
        if( msg.what == 6544 ) {
         	service.downloadFile();
         	
         	service.stopForeground( true );
         	// stopSelf(arg1) ends the service only if arg1 is the latest start id.
         	service.stopSelf( msg.arg1 );
        } else if( msg.what == 5465 ){
            service.stopDownload();
            
        } else if( msg.what == 7987 ){
         	Bundle data = msg.getData();
            service.receiver = data.getParcelable( "receiver" );
        }
    }
}
