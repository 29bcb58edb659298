// Stand-in for the Google Analytics tracker of Play services: each hit is logged under the tag
// "Tracker" instead of being sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        Log.i("Tracker", mTrackingId + " " + hit);
    }
}
