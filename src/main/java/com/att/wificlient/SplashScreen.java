/*
 * Shows a splash layout while a background thread makes sure the hotspot database is loaded, then
 * opens the home screen. The worker fills the database from bundled assets when the manager
 * reports it uninitialized, keeps the splash visible until at least SPLASH_TIME has passed since
 * it started, marks the database initialized in AGNCApp and starts the home activity before
 * finishing itself. If asset loading fails the screen just finishes. On one device model a
 * separate thread also asks the VPN manager to start a daemon.
 */
package com.att.wificlient;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.att.agnclient.databases.DBManager;
import com.att.agnclient.home.NDHomeActivity;
import com.motorola.vpn.ext.MotVpnManager;

public class SplashScreen extends Activity {

    /*
    * Displays another activity at Creation */

    /**
     * Duration of wait
     **/
    private static final long SPLASH_TIME = 3000L;

    /**
     * Shared manager taken from AGNCApp in onCreate and read by the worker thread.
     */
    DBManager db_mana;

    private static final String TAG = SplashScreen.class.getSimpleName();
    /**
     * Property name and value handed to the VPN manager to request that the named daemon be
     * started.
     */
    private String VPN_DAEMON_NAME = "vpnclientpm";
    private String DAEMON_START_PROP = "ctl.start";

    private MotVpnManager motVpn = null;

    int INITAILIZING = 0;
    int INITAILIZED = 1;
    int NOT_INITAILIZED = 2;




    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.splash_screen);

        // Uses the lazily created shared manager, so AGNCApp must have been created first.
        db_mana = AGNCApp.getInstance().getDBManager();

        String model = Build.MODEL;
        // Exact string match on the build model; other devices skip the daemon start.
        if (model.equals("MB886")) {
            Log.d(TAG, "Android device model '" + model + "' detected in Splash Screen.");
            new Thread() {
                @Override
                public void run() {

                    // Runs off the main thread, and any failure is only logged, so the splash flow
                    // goes on.
                    try {
                        handleSetProperty(DAEMON_START_PROP, VPN_DAEMON_NAME);
                        Log.d(TAG, "Wake up motoPM");
                    } catch (Exception e) {
                        Log.d(TAG, "if it goes here because of Failed about thread! ");
                    }

                }
            }.start();
        }

        // Database work runs on a named thread so the layout can show while assets load.
        Thread msplash = new Thread(new initDBRunnable(),TAG+".initDBThread");

        msplash.start();

    }

    @Override
    public void onConfigurationChanged(Configuration nConfig)
    {
        super.onConfigurationChanged(nConfig);
        // Set the view to come up normally.
        setContentView(R.layout.splash_screen);
    }

    public void handleSetProperty(String prop, String val) {
        motVpn = new MotVpnManager(AGNCApp.getInstance().getApplicationContext());

        int resultSet = 0;

        // Only the vpn.status property uses the dedicated status call; every other property,
        // including the daemon start request, goes through setVpnProperty.
        if (prop.equals("vpn.status")) {
            resultSet = motVpn.setVpnStatus(val);
        } else {
            resultSet = motVpn.setVpnProperty(prop, val);
        }

        Log.d(TAG, "handleSetProperty result: " + resultSet);
        // A new manager is built per call and released here after the result is logged.
        motVpn.destroySelf();
    }

    class initDBRunnable implements Runnable {

        @Override
        public void run() {
            // Timing starts before any database work, so load time counts toward the splash
            // duration.
            long start = System.currentTimeMillis();

            if (!db_mana.isDBinitailized()) {
                Boolean done = db_mana.initDBFromAssets();

                if (done) {
                    // Pads the splash to SPLASH_TIME in total: a 1200 ms load leaves 3000 - 1200 =
                    // 1800 ms of sleep, while a 3500 ms load gives -500 and no sleep.
                    long remaining = SPLASH_TIME - (System.currentTimeMillis() - start);
                    if (remaining > 0) {
                        try {
                            Thread.currentThread().sleep(remaining);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    AGNCApp.setHotspotDBInitialized(true);

                    Intent openStartingPoint = new Intent(SplashScreen.this,
                            NDHomeActivity.class);

                    // Tells the home activity it was opened from app startup.
                    openStartingPoint.putExtra("startup", true);
                    startActivity(openStartingPoint);
                    // Finishing removes the splash from the back stack, so Back from home does not
                    // return here.
                    SplashScreen.this.finish();

                } else {
                    // On load failure the splash closes without opening the home screen.
                    SplashScreen.this.finish();
                }
            } else {
                // DB already initialized
                long remaining = SPLASH_TIME - (System.currentTimeMillis() - start);
                // Same minimum wait as the loading branch, so an already loaded database still
                // shows the splash for the full duration.
                Log.d("start", "remaining " + remaining);
                if (remaining > 0) {
                    try {
                        Thread.currentThread().sleep(remaining);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                AGNCApp.setHotspotDBInitialized(true);

                Intent openStartingPoint = new Intent(SplashScreen.this,
                        NDHomeActivity.class);

                openStartingPoint.putExtra("startup", true);
                startActivity(openStartingPoint);
                SplashScreen.this.finish();

            }

        }
    }

}
