// Stand-in for the Google Maps renderer of Play services, which no registry serves and this
// machine cannot draw: a camera move, either to bounds with a padding in pixels (in a view of the
// given size, or of the map view's size when that is 0) or to a target at a zoom level.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {
    final LatLngBounds bounds;
    final int padding;
    final int width;
    final int height;
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLngBounds bounds, int padding, int width, int height) {
        this.bounds = bounds;
        this.padding = padding;
        this.width = width;
        this.height = height;
        this.target = null;
        this.zoom = 0;
    }

    CameraUpdate(LatLng target, float zoom) {
        this.bounds = null;
        this.padding = 0;
        this.width = 0;
        this.height = 0;
        this.target = target;
        this.zoom = zoom;
    }
}
