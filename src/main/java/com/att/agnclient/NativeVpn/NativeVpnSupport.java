package com.att.agnclient.NativeVpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.Toast;

import com.att.agnclient.controller.Controller;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.vpnEventMonitoring.VpnEventMonitor;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

public class NativeVpnSupport  extends AsyncTask <Void, NativeVpnSupport.Status, Boolean>{
    private static final String TAG = "VPN_SUPPORT";

    // Shared members across all instances of this class
    private static EventLog sLog = EventLog.getInstance();
    /**
     * Static, so a binding made by one instance is seen by all; the null check is the single test
     * used for "bound" throughout.
     */
    private static NativeVpnService sBoundVpnService = null;
    // The connection used for the current binding, whichever instance made it
    private static ServiceConnection sBoundConnection = null;

    // Member variables
    Controller mController = null;

    // A flag to indicate whether initialization is already in process.  This prevents multiple instances from performing the same initialization.
    boolean mIsBusy = false;
    /**
     * Replaced wholesale in doVpnInitialization, so a reference captured by the controller earlier
     * will not see later setState calls made on the new object.
     */
    NativeVpnSupport.Status mVpnStatus = new NativeVpnSupport.Status(Status.State.NOT_SUPPORTED);
    private boolean mDeviceSupportsVpn = false;
    private ServiceConnection mServiceConnection = null;
    private Object serviceStarted = new Object();


    public NativeVpnSupport(Controller controller) {
        mController = controller;
        mIsBusy = false;
        mDeviceSupportsVpn = false;
        mServiceConnection = null;
    }

    public boolean isDeviceSupporsVpn() { return mDeviceSupportsVpn; }
    public boolean isServiceBound() { return sBoundVpnService != null; }
    public ServiceConnection getServiceConnection() { return mServiceConnection; }
    public static NativeVpnService getBoundService() { return sBoundVpnService; }

    @Override
    protected Boolean doInBackground(Void... params) {
        // An AsyncTask instance can run only once, so this guard only has effect if doInBackground
        // is entered more than once on the same object.
        if (mIsBusy) {
            sLog.writeLn("*** NativeVpnSupport is busy. The operation has been terminated.\r\n", true);
        } else {
            mDeviceSupportsVpn = false;   // Reset our flag
            mServiceConnection = null;       // Reset our flag
            mIsBusy = true;                     // Mark us as busy

            // Initialize the VPN
            synchronized(serviceStarted) {
                doVpnInitialization();

                // If the service has been started but is not bound, wait here for the callback that indicates it has now been started
                if (mDeviceSupportsVpn && (sBoundVpnService == null)) {
                    try {
                        sLog.writeLn(TAG, "Waiting for NativeVpnService to start...");
                        // Waits at most 5000 ms; a timeout and a notify look the same here, hence
                        // the null re-check below.
                        serviceStarted.wait(5000);
                        // Determine if the NativeVpnService was started
                        if (sBoundVpnService == null) {
                            sLog.writeLn(TAG, "**Timeout for service to start has expired. **");
                        } else {
                            sLog.writeLn(TAG, "... NativeVpnService has started.");
                        }
                    } catch (InterruptedException e) {
                        sLog.writeLn(TAG, "InterruptedException while waiting for VPN initialization.");
                    }
                }
            }

            mIsBusy = false;
        }

        // Always false on the path that ran, and false on the busy path too, so onPostExecute
        // reports the status in both cases.
        return mIsBusy;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        vpnInitializationCompleted(result);
    }

    private void doVpnInitialization()
    {
        sLog.writeLn(TAG, "doVpnInitialization has been called");

        // Assume the worst
        mVpnStatus = new Status(Status.State.NOT_SUPPORTED);

        // If the device supports VPN
        mDeviceSupportsVpn = VpnEventMonitor.deviceSupportsVpn();
        if (mDeviceSupportsVpn) {
            // State that we are now initializing
            mVpnStatus = new Status(Status.State.INITIALIZING);
            // Posts to the UI thread; onProgressUpdate ignores the empty array and reads
            // mVpnStatus, which may already have advanced by the time it runs.
            publishProgress(new Status[0]);

            if (sBoundVpnService != null) {
                mVpnStatus = new Status(Status.State.INITIALIZED);
                sLog.writeLn(TAG, "NativeVpnService service is already bound to this app");

            } else {
                sLog.writeLn(TAG, "NativeVpnService service not bound.  Creating new ServiceConnection.");

                mServiceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName className, IBinder service) {
                        sLog.writeLn(TAG, "onServiceConnected callback occured. Notifying other threads.", true);

                        // Release any concurrent waiting threads
                        synchronized(serviceStarted) {
                            // Notified before sBoundVpnService is assigned, so a woken waiter can
                            // still read null if it runs before the next line.
                            serviceStarted.notifyAll();
                        }
                        sBoundVpnService = ((NativeVpnService.LocalBinder) service).getService();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName className) {
                        // This is called when the connection with the service has been
                        // unexpectedly disconnected -- that is, its process crashed.
                        sLog.writeLn(TAG, "Unexpected onServiceDisconnected callback occured.");
                        sBoundVpnService = null;

                        Toast.makeText(AGNCApp.getInstance().getApplicationContext(), R.string.native_vpn_service_disconnected,
                                Toast.LENGTH_SHORT).show();

                        // Update the VPN to indicate it is not initialized
                        mVpnStatus.setState(Status.State.UNINITIALIZED);
                    }
                };
                sLog.writeLn(TAG, "Attempting to start the NativeVpnService ...");
                Context appContext = AGNCApp.getInstance().getApplicationContext();
                sLog.writeLn(TAG, "Calling startService: " + NativeVpnService.class);
                appContext.startService(new Intent(appContext, NativeVpnService.class));

                // Bind to the Native VPN Service
                sLog.writeLn(TAG, "Bind to the NativeVpnService");
                doBindService();
            }
        }
    }

    /**
     * The flag is named cancelled but receives doInBackground's result; status is forwarded only
     * when it is false.
     */
    private void vpnInitializationCompleted(boolean cancelled) {
        sLog.writeLn(TAG, "In vpnInitializationCompleted");

        // Based on the existence of the bound Vpn Service, complete the info message
        if (mDeviceSupportsVpn && (sBoundVpnService == null)) {
            mVpnStatus.setState(Status.State.UNINITIALIZED);

        } else if (mDeviceSupportsVpn) {
            mVpnStatus.setState(Status.State.INITIALIZED);

        } else {
            mVpnStatus.setState(Status.State.NOT_SUPPORTED);
        }

        // Only report the status if the operation was not skipped because another one was busy
        if (!cancelled) {
            if (mController != null) {
                mController.updateNativeVpnSupportStatus(this.mVpnStatus, this.sBoundVpnService);
                sLog.writeLn(TAG, "updateNativeVpnSupportStatus: " + mVpnStatus.getState());
            }
        }
    }


    @Override
    protected void onProgressUpdate(NativeVpnSupport.Status... values) {
        if (mController != null) {
            // Update any UI that displays the status
            mController.updateNativeVpnSupportStatus(this.mVpnStatus, this.sBoundVpnService);
        }
    }


    // Bind the Native VPN Service
    void doBindService() {
        sLog.writeLn(TAG, "Binding the NativeVpnService...");

        boolean bound;
        Context appContext = AGNCApp.getInstance().getApplicationContext();
        // BIND_AUTO_CREATE creates the service if it is not running; the explicit startService
        // above keeps it alive after unbinding.
        bound = appContext.bindService(new Intent(appContext, NativeVpnService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        if (bound) {
            sBoundConnection = mServiceConnection;
            // Reads the service's static instance rather than waiting for the binder, so it can be
            // null right after a successful bind; onServiceConnected fills it in later.
            sBoundVpnService = NativeVpnService.getInstance();

            if (sBoundVpnService != null) {
                //If success, broadcast the waiting thread(s) to wake up
                synchronized(serviceStarted) {
                    serviceStarted.notifyAll();
                }
                sLog.writeLn(TAG, "...NativeVpnService is bound to AGNCApp");
            } else {
                sLog.writeLn(TAG, "Not ready to bind.  Still waiting for NativeVpnService to start...");
            }
        } else {
            sLog.writeLn(TAG, "...NativeVpnService failed to bind to AGNCApp");
        }
    }

    // Hand control of the Native VPN Adapter back to the Native Service object (ie. so we can shut it down prior to exit)
    void unbindAndReleaseVpn() {
        if (sBoundVpnService != null) {
            Context appContext = AGNCApp.getInstance().getApplicationContext();
            // Uses the connection recorded when the binding was made, whichever instance made it.
            if (sBoundConnection != null) {
                appContext.unbindService(sBoundConnection);
                sBoundConnection = null;
            }
            sLog.writeLn(TAG, "NativeVpnService has been unbound from AGNCApp.");
            sBoundVpnService = null;

            // Update the VPN State to indicate it is no longer initialized
            mVpnStatus.setState(Status.State.UNINITIALIZED);
        }
    }


    /**
     * Mutable holder, so the same object can move through states after being handed to the
     * controller.
     */
    public static class Status {

        private State mState;

        public enum State {
            NOT_SUPPORTED,   // Native VPN is not supported on the device
            INITIALIZING,    // Native VPN is supported but not initialized
            INITIALIZED,     // Native VPN is supported and initialized
            UNINITIALIZED,   // Native VPN is supported but the service is not bound
        }

        public State getState() {
            return mState;
        }

        public Status() {
            this (Status.State.INITIALIZED);
        }

        public Status(Status.State mState) {
            this.mState = mState;
        }
        public void setState(Status.State state) { mState = state; }
    }
}
