// Stand-in for the Google Maps renderer of Play services, which no registry serves and this
// machine cannot draw: the image of a marker, which is not drawn.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
