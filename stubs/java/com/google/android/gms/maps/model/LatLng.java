// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.LatLng (play-services-maps is
// not on the build path); android-maps-utils (SphericalUtil) links against this same class and fields.
package com.google.android.gms.maps.model;

/**
 * An immutable latitude/longitude pair in degrees.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    /**
     * Unlike the library: no clamping, no equals.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
