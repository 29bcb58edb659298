// Stand-in for the Google Maps renderer of Play services, which no registry serves and this
// machine cannot draw: the fragment that holds the map; its view is an empty frame.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public GoogleMap getMap() {
        if (mMap == null) {
            mMap = new GoogleMap(this);
        }
        return mMap;
    }
}
