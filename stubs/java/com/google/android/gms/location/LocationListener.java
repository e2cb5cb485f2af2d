// Stand-in for the Google Play services interface com.google.android.gms.location.LocationListener (Play
// services are not on the build path).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
