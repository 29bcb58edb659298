// Stand-in for the Google Maps renderer of Play services, which no registry serves and this
// machine cannot draw: the map's on-screen controls, of which none is drawn.
package com.google.android.gms.maps;

public class UiSettings {
    public void setCompassEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
