// Stand-in for the Google Maps renderer of Play services, which no registry serves and this
// machine cannot draw: a camera move, either to bounds or to a target at a zoom level.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {
    final LatLngBounds bounds;
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLngBounds bounds, LatLng target, float zoom) {
        this.bounds = bounds;
        this.target = target;
        this.zoom = zoom;
    }
}
