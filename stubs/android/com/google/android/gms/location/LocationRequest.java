// Stand-in for Play services' LocationRequest: how often location updates are wanted.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long mFastestInterval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** The device listener is asked for the fastest interval alone. */
    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getFastestInterval() {
        return mFastestInterval;
    }
}
