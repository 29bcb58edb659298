// Stand-in for the Google Maps renderer of Play services, which no registry serves and this
// machine cannot draw: the part of the map that the camera shows.
package com.google.android.gms.maps.model;

public class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
