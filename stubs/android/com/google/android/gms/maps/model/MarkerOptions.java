// Stand-in for the Google Maps renderer of Play services, which no registry serves and this
// machine cannot draw: where a new marker goes. Its icon and title are taken but not drawn.
package com.google.android.gms.maps.model;

public class MarkerOptions {
    LatLng mPosition;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public MarkerOptions title(String title) {
        return this;
    }
}
