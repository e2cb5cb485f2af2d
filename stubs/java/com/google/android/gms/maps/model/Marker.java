// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.Marker (play-services-maps is
// not on the build path): a marker placed on the stand-in GoogleMap, which keeps the list of live markers.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> owner;

    /**
     * @param owner the map's marker list; remove() takes the marker out of it
     */
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.options = options;
        this.owner = owner;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    public void remove() {
        owner.remove(this);
    }

    /** The stand-in draws no info windows, so there is nothing to hide. */
    public void hideInfoWindow() {
    }
}
