// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.BitmapDescriptorFactory
// (play-services-maps is not on the build path).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
