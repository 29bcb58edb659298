// Stand-in for the Google Maps renderer of Play services, which no registry serves and this
// machine cannot draw: makes marker images.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor();
    }
}
