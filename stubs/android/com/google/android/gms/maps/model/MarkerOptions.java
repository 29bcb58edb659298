// Stand-in for the Google Maps renderer of Play services, which no registry serves and this
// machine cannot draw: what a new marker is made of.
package com.google.android.gms.maps.model;

public class MarkerOptions {
    LatLng mPosition;
    BitmapDescriptor mIcon;
    String mTitle;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }
}
