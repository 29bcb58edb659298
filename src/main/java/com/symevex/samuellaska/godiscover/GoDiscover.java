/*
 * Creates analytics trackers lazily and caches one per tracker name for the life of the
 * application object.
 */
package com.symevex.samuellaska.godiscover;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application: holds one analytics tracker per tracker name.
 */
public class GoDiscover extends Application {

    private static final String PROPERTY_ID = "YOUR_ANALYTICS_PROPERTY_ID";

    public enum TrackerName {
        APP_TRACKER // Tracker used only in this app.
    }

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Synchronized so two threads asking for the same name at once cannot both create a tracker.
     * The map is read and written only here, so the lock covers all access to it.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            Tracker t = GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID);
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }
}
