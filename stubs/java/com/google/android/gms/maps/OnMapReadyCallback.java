// Stand-in for the Google Maps SDK interface com.google.android.gms.maps.OnMapReadyCallback
// (play-services-maps is not on the build path).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
