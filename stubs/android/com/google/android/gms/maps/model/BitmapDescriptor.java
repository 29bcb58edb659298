// Stand-in for the Google Maps renderer of Play services, which no registry serves and this
// machine cannot draw: the image of a marker.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {
    private final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
