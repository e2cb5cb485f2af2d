// Stand-in for the Google Maps SDK class com.google.android.gms.maps.CameraUpdate (play-services-maps is
// not on the build path): records where the camera is asked to go.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final LatLngBounds bounds;

    CameraUpdate(LatLng target, LatLngBounds bounds) {
        this.target = target;
        this.bounds = bounds;
    }

    /** The centre to move to, or null for a bounds update. */
    public LatLng getTarget() {
        return target;
    }

    /** The rectangle to show, or null for a centre update. */
    public LatLngBounds getBounds() {
        return bounds;
    }
}
