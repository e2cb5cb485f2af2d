package com.att.agnclient.mdm;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.att.agnclient.logging.EventLog;
import com.att.agnclient.vpnAuthorization.SmxAuthorize;

/**
 * The app's device admin, through which MDM commands and policies act on the device. When the
 * user enables it on the system screen that NDHomeActivity.enableMDM() opens, the authorization
 * waiting for it goes on with success.
 */
public class MDMAdminReceiver extends DeviceAdminReceiver {
    private static final String TAG = "MDMAdminReceiver";

    @Override
    public void onEnabled(Context context, Intent intent) {
        EventLog.getInstance().writeLn(TAG, "device admin enabled");
        // Only an authorization that is waiting for the admin goes on; with none running, enabling
        // is just logged.
        SmxAuthorize auth = SmxAuthorize.getCurrentRunning();
        if (auth != null) {
            // The flag is set before unblock so the woken thread reads success.
            auth.isActionSuccess = true;
            auth.unblock();
        }
    }
}
