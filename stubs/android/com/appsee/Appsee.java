// Stand-in for the Appsee session-recording service, which no registry serves: it records
// nothing and only logs what the app hands it.
package com.appsee;

import android.util.Log;

public class Appsee {
    private static final String TAG = "Appsee";

    public static void start(String apiKey) {
        Log.i(TAG, "start");
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "user " + userId);
    }

    public static void setLocationDescription(String description) {
        Log.i(TAG, "location description " + description);
    }

    public static void setLocation(double latitude, double longitude, float horizontalAccuracy, float verticalAccuracy) {
        Log.i(TAG, "location " + latitude + "," + longitude);
    }
}
