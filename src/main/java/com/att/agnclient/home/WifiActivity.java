/*
 * Hosts the Wi-Fi screen layout and exposes the live activity through a static field, so other
 * code can push network, internet and scan-result updates into it. Each update method looks up the
 * fragment with id wifi_fragment and forwards to the matching WifiFragment method, doing nothing
 * if the lookup fails or finds nothing. Apart from onCreate and onDestroy, which set and clear the
 * static instance, the lifecycle overrides only log.
 */
package com.att.agnclient.home;

import android.app.Fragment;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.att.wificlient.R;

public class WifiActivity extends AGNCBaseActivity {
    private static final String TAG = "WifiActivity";

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null when no created activity
     * is alive.
     */
    private static WifiActivity instance ;

    /**
     * Callers must handle a null result, since the field is empty before onCreate and after
     * onDestroy.
     */
    public static WifiActivity getInstance()
    {
        return instance;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged()");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Removes the hotspot directory entry each time the menu is prepared, so this screen never
        // offers it.
        menu.removeItem(R.id.item_hotspot_directory);
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Called before onStop() or onDestroy()
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        // The identity check stops an instance that was created before this one is destroyed from
        // being cleared by mistake.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nd_wifi_act);
        Log.d(TAG, "onCreate()");

        instance = this;
    }

    @Override
    public void onDialogDone(String tag, Object cancelled) {
    }

    public void updateUINetworkConnection(NetworkInfo.State state)
    {
        Fragment fragment = null;
        try {fragment = getFragmentManager().findFragmentById(R.id.wifi_fragment);}
        catch(Exception e) {Log.d(TAG, e.toString());}
        // The cast assumes the wifi_fragment container in this layout holds a WifiFragment.
        if (fragment != null)
            ((WifiFragment) fragment).updateViewsNetworkConnection(state);
    }


    public void updateUIInternetConnection(ConnectionStatus connectionStatus)
    {
        Fragment fragment = null;
        try {fragment = getFragmentManager().findFragmentById(R.id.wifi_fragment);}
        catch(Exception e) {Log.d(TAG, e.toString());}
        if (fragment != null)
            ((WifiFragment) fragment).updateViewsInternetConnection(connectionStatus);
    }

    public void updateUIWifiScanResult(){
        Fragment fragment = null;
        try {fragment = getFragmentManager().findFragmentById(R.id.wifi_fragment);}
        catch(Exception e) {Log.d(TAG, e.toString());}
        if (fragment != null) {
            // A scan result refreshes all of the fragment's views through resumeViews rather than
            // through a targeted update.
            Log.d("wifi", "update both");
            ((WifiFragment) fragment).resumeViews();
        }
    }



}
