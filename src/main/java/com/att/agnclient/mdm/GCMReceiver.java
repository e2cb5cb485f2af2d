package com.att.agnclient.mdm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * This class receives Google Cloud Messaging from the Google Cloud Messaging 
 * service (GCM) and starts the GCMService. It passes the message parameters 
 * to the GCMService. It is part of the client side MDM module.
 */
public class GCMReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp=new ComponentName(context.getPackageName(),	GCMService.class.getName());
		// The intent is redirected to GCMService with its extras intact. The wake lock is held
		// until GCMService calls completeWakefulIntent.
		startWakefulService(context,(intent.setComponent(comp)));
		setResultCode(Activity.RESULT_OK);
	}
}
