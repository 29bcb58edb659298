// Stand-in for the Google Maps renderer of Play services, which no registry serves and this
// machine cannot draw: a marker that the map holds until it is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
    private final List<Marker> mMarkers;
    private LatLng mPosition;

    public Marker(List<Marker> markers, MarkerOptions options) {
        mMarkers = markers;
        mPosition = options.mPosition;
        markers.add(this);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public void remove() {
        mMarkers.remove(this);
    }
}
