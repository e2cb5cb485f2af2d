// Stand-in for the Google Play services API com.google.android.gms.location.FusedLocationProviderApi (Play
// services are not on the build path): the last location comes from the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public final class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    /**
     * The newest last-known fix over the enabled platform providers; null when the client is not
     * connected, lacks the location API, no fix is known or location permission is missing.
     */
    public Location getLastLocation(GoogleApiClient client) {
        if (!client.isConnected() || !client.hasApi(LocationServices.API)) {
            return null;
        }
        LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : lm.getProviders(true)) {
                Location fix = lm.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                    best = fix;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }
}
