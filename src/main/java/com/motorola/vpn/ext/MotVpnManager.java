/*
 * Wraps the binder service in a blocking client. The constructor binds to the service named by the
 * ACTION_START_MOT_VPN_SERVICE intent, and the connection callback stores the binder once it is
 * delivered. Each public setter validates its arguments, makes sure a binding exists, polls until
 * the binder arrives, then forwards the call through IMotVpnService. Failures come back as
 * MotVpnError codes rather than exceptions. The setters must be called off the main thread, and
 * destroySelf releases the binding when the caller is done.
 */
package com.motorola.vpn.ext;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

public class MotVpnManager {
    private static final String ACTION_START_MOT_VPN_SERVICE = "com.motorola.vpn.StartMotVpnService";
    private static final boolean DBG = false;
    private static final int MAX_TIMES = 150;
    private static final String MOT_VPN_LIB_VER = "1.1";
    private static final String PACKAGE_PREFIX = "com.motorola.vpn.";
    private static final String TAG = MotVpnManager.class.getSimpleName();
    private static final int THREAD_SLEEP_TIME = 200;
    public static final String VPN_IS_DOWN = "down";
    public static final String VPN_IS_UP = "ok";
    private Context mContext;
    /**
     * isBinded records only whether bindService accepted the request; mMotVPNBinder stays null
     * until onServiceConnected runs, and becomes null again after a disconnect.
     */
    private boolean isBinded = false;
    private IBinder mMotVPNBinder = null;
    private ServiceConnection mCon = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (this) {
                MotVpnManager.this.mMotVPNBinder = service;
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            MotVpnManager.this.mMotVPNBinder = null;
        }
    };

    public MotVpnManager(Context context) {
        this.mContext = context;
        this.isBinded = isBeingBinded();
    }

    private boolean bindMotVpnService(ServiceConnection sc) {
        boolean retval = true;
        // Flag 1 is Context.BIND_AUTO_CREATE, so the service is created if it is not already
        // running; a false return is logged and passed back to isBeingBinded.
        if (!this.mContext.bindService(new Intent(ACTION_START_MOT_VPN_SERVICE), sc, 1)) {
            Log.e(TAG, "Bind service fail");
            retval = false;
        }
        return retval;
    }

    private void unbindMotVpnService(ServiceConnection sc) {
        try {
            this.mContext.unbindService(sc);
        } catch (Throwable th) {
            Log.e(TAG, "Exception here");
        }
    }

    private boolean isBeingBinded() {
        boolean result;
        synchronized (this) {
            // Binds at most once while a bind is in place; after a failed attempt, each later
            // setter call tries the bind again.
            if (!this.isBinded) {
                this.isBinded = bindMotVpnService(this.mCon);
            }
            result = this.isBinded;
        }
        return result;
    }

    private boolean isFromMainThreadCall() {
        if (Long.valueOf(Thread.currentThread().getId()) == Long.valueOf(Looper.getMainLooper().getThread().getId())) {
            return true;
        }
        return false;
    }

    // Polls until the service connection delivers a binder, giving up after MAX_TIMES tries.
    private boolean isMotVpnServiceReady() {
        boolean result = false;
        int count = 0;
        while (this.mMotVPNBinder == null) {
            int count2 = count + 1;
            // With MAX_TIMES 150 and a 200 ms sleep, a caller waits at most about 30 seconds
            // before giving up; an interrupt only logs and still counts as a try.
            if (count >= MAX_TIMES) {
                break;
            }
            try {
                Thread.sleep(200);
                count = count2;
            } catch (InterruptedException e) {
                e.printStackTrace();
                count = count2;
            }
        }
        if (this.mMotVPNBinder != null) {
            result = true;
        }
        return result;
    }

    private int setVpnProperty(IBinder binder, String key, String value) {
        // Starts as 1 (ERROR_GENERAL), which is kept when the binder is null or the call throws,
        // including a RemoteException from a dead service.
        int res = 1;
        if (binder != null) {
            try {
                res = IMotVpnService.Stub.asInterface(binder).setVpnProperty(key, value);
            } catch (Throwable th) {
                Log.e(TAG, "Exception here");
            }
        }
        return res;
    }

    private int setVpnProperties(IBinder binder, String[] keys, String[] values) {
        int res = 1;
        if (binder != null) {
            try {
                res = IMotVpnService.Stub.asInterface(binder).setVpnProperties(keys, values);
            } catch (Throwable th) {
                Log.e(TAG, "Exception here");
            }
        }
        return res;
    }

    private int setVpnStatus(IBinder binder, String status) {
        int res = 1;
        if (binder != null) {
            try {
                res = IMotVpnService.Stub.asInterface(binder).setVpnStatus(status);
            } catch (Throwable th) {
                Log.e(TAG, "Exception here");
            }
        }
        return res;
    }

    public int setVpnProperty(String key, String value) {
        int res;
        if (key == null || value == null) {
            return 4;
        }
        // Polling sleeps the calling thread, and ServiceConnection callbacks arrive on the main
        // thread, so waiting there would hold up delivery of the binder; such calls get 1 at once.
        // Null arguments give 4 (ERROR_WRONG_ARGS), and a binder that never arrives gives 5
        // (ERROR_MOT_VPN_SETUP_FAILURE).
        if (isFromMainThreadCall() || !isBeingBinded()) {
            return 1;
        }
        if (isMotVpnServiceReady()) {
            res = setVpnProperty(this.mMotVPNBinder, key, value);
        } else {
            res = 5;
        }
        return res;
    }

    public int setVpnProperties(String[] keys, String[] values) {
        int res;
        if (keys == null || values == null) {
            return 4;
        }
        if (isFromMainThreadCall() || !isBeingBinded()) {
            return 1;
        }
        if (isMotVpnServiceReady()) {
            res = setVpnProperties(this.mMotVPNBinder, keys, values);
        } else {
            res = 5;
        }
        return res;
    }

    public int setVpnStatus(String status) {
        int res;
        // Only the exact strings "down" and "ok" are accepted; anything else, including a
        // different letter case, returns 4.
        if (!status.equals(VPN_IS_DOWN) && !status.equals(VPN_IS_UP)) {
            return 4;
        }
        if (isFromMainThreadCall() || !isBeingBinded()) {
            return 1;
        }
        if (isMotVpnServiceReady()) {
            res = setVpnStatus(this.mMotVPNBinder, status);
        } else {
            res = 5;
        }
        return res;
    }

    public void destroySelf() {
        if (this.isBinded) {
            // Unbinds only when a bind succeeded; clearing both fields lets a later setter call
            // bind again.
            unbindMotVpnService(this.mCon);
        }
        this.isBinded = false;
        this.mMotVPNBinder = null;
    }

    public String getMotVpnLibVersion() {
        return MOT_VPN_LIB_VER;
    }
}
