package com.att.agnclient.hotspot;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.att.agnclient.preferences.AppSettings;
import com.att.wificlient.AGNCApp;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;

/**
 * Loads the hotspots of every installed hotspot directory inside a rectangle, nearest first, each
 * with its distance from the given location; with a location, only those within the hotspot range
 * of it, as the map marks.
 */
public class HotspotLoader extends AsyncTaskLoader<ArrayList<Hotspot>> {

    private static final String TAG = HotspotLoader.class.getSimpleName();

    private final LatLngBounds mBounds;
    private final Location mLocation;

    /**
     * @param bounds   rectangle to search; when null, the square that holds the hotspot range
     *                 around location
     * @param location point distances are measured from, may be null
     */
    public HotspotLoader(Context context, LatLngBounds bounds, Location location) {
        super(context);
        mBounds = bounds;
        mLocation = location;
    }

    /**
     * Every start of the loader runs a new load; no earlier result is delivered from a cache.
     */
    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public ArrayList<Hotspot> loadInBackground() {
        // The range setting is in miles and is turned into metres, the unit of computeOffset and
        // distanceBetween. For example, the default 10 miles gives 16093.4 m.
        double range = AppSettings.getHotspotRange() * 1609.34;
        LatLngBounds bounds = mBounds;
        if (bounds == null && mLocation != null) {
            // same square as NearbyHotspotActivity: range miles north/east and south/west
            LatLng centre = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
            // An offset of range·√2 along bearings 45° and 225° lands on the square's NE and SW
            // corners. For example, 16093.4 m × 1.414 ≈ 22759 m.
            double diagonal = range * Math.sqrt(2);
            bounds = new LatLngBounds.Builder()
                    .include(SphericalUtil.computeOffset(centre, diagonal, 45))
                    .include(SphericalUtil.computeOffset(centre, diagonal, 225))
                    .build();
        }
        // With neither bounds nor a location there is nothing to search, so the result is an empty
        // list, never null.
        if (bounds == null) {
            return new ArrayList<>();
        }

        ArrayList<Hotspot> hotspots;
        try {
            hotspots = AGNCApp.getInstance().getDBManager().getHotspots(bounds.southwest.latitude,
                    bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude);
        } catch (Exception e) {
            // On a read failure the activity is told by broadcast, and the loader still returns an
            // empty list rather than null.
            Log.e(TAG, "cannot read the hotspot directory: " + e.getLocalizedMessage());
            LocalBroadcastManager.getInstance(getContext())
                    .sendBroadcast(new Intent(NearbyHotspotActivity.BROADCAST_ON_EXCEPTION));
            return new ArrayList<>();
        }

        if (mLocation != null) {
            // One array is reused for every hotspot; distanceBetween writes the metres to
            // result[0]. Without a location no distance is set and the database order is kept.
            float[] result = new float[1];
            for (Hotspot hs : hotspots) {
                Location.distanceBetween(mLocation.getLatitude(), mLocation.getLongitude(),
                        hs.getCoordLatitude(), hs.getCoordLongitude(), result);
                hs.setRelativeDistance(result[0]);
            }
            // the square's corners lie beyond the range
            hotspots.removeIf(hs -> hs.getRelativeDistance() > range);
            NearbyHotspotActivity.sortLocations(hotspots, mLocation.getLatitude(), mLocation.getLongitude());
        }
        Log.d(TAG, hotspots.size() + " hotspots loaded");
        return hotspots;
    }
}
