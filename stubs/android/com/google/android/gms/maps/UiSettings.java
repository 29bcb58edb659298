// Stand-in for the Google Maps renderer of Play services, which no registry serves and this
// machine cannot draw: the map's on-screen controls.
package com.google.android.gms.maps;

public class UiSettings {
    private boolean mCompassEnabled = true;
    private boolean mZoomControlsEnabled = true;
    private boolean mMyLocationButtonEnabled = true;

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }
}
