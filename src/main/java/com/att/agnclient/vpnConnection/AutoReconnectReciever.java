/*
 * Forwards each auto-reconnect broadcast to background work by copying its extras into a new
 * intent. On Android 8.0 and later it queues that intent on AutoReconnectJobIntentService under
 * its fixed job ID. On older versions it starts AutoReconnectIntentService holding a wake lock,
 * which completeWakefulIntent releases.
 */
package com.att.agnclient.vpnConnection;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class AutoReconnectReciever  extends WakefulBroadcastReceiver {
    private static final String TAG = "AutoReconnectReciever";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "onReceive: Received intent: " + intent.getAction());

        Intent i = new Intent(context, AutoReconnectIntentService.class);
        i.putExtras(intent.getExtras());

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Singular but queued onHandleWork calls
            AutoReconnectJobIntentService.enqueueWork(context,i);
        }else{
            //Singular but possibly concurrent onHandleIntent calls [old code for pre-Oreo versions]
            startWakefulService(context, i);
        }
    }
}
