// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.BitmapDescriptor
// (play-services-maps is not on the build path): remembers the drawable resource of a marker icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
