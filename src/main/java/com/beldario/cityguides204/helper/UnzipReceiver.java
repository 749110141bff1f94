/*
 * Broadcast receiver that asks a RoutingActivity context to recheck its vector button, and ignores
 * any other context.
 */
package com.beldario.cityguides204.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beldario.cityguides204.map_module.RoutingActivity;

public class UnzipReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context instanceof RoutingActivity){
			((RoutingActivity)context).checkVectorButton();
		}			
	}
}
