package com.att.agnclient.hotspot;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

/**
 * Base of the hotspot directory screens: keeps a location services client connected while the
 * screen is started and delivers the device's location fixes to {@link #onLocationChanged}.
 * {@link #location} is left to the subclass, which sets it to the point it searches around.
 */
public abstract class HotspotBaseActivity extends FragmentActivity implements LocationListener {

    private static final String TAG = HotspotBaseActivity.class.getSimpleName();
    private static final long MIN_UPDATE_MILLIS = 10000;
    private static final float MIN_UPDATE_METRES = 10;

    protected Location location = null;
    protected GoogleApiClient mGoogleApiClient = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : lm.getProviders(true)) {
                lm.requestLocationUpdates(provider, MIN_UPDATE_MILLIS, MIN_UPDATE_METRES, this);
            }
        } catch (SecurityException e) {
            Log.e(TAG, "no permission for location updates");
        }
    }

    @Override
    protected void onStop() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
