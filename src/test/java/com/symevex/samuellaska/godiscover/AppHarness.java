package com.symevex.samuellaska.godiscover;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import foursquare.FoursquareServer;

/**
 * Test helper: the replacement Foursquare server, app statics as a new process has them, the
 * launcher start of ActivityMain, and waiting on the main looper for the app's requests.
 */
final class AppHarness {
    private static FoursquareServer sServer;

    private AppHarness() {
    }

    /** Starts the server once and points the app at it. */
    static FoursquareServer server() throws Exception {
        if (sServer == null) {
            sServer = new FoursquareServer(0);
        }
        System.setProperty("foursquare.api", sServer.origin());
        return sServer;
    }

    /** Robolectric keeps app statics from one test to the next; a new process has none. */
    static void freshProcess() throws Exception {
        Field db = SingletonData.class.getDeclaredField("db");
        db.setAccessible(true);
        if (db.get(null) != null) {
            ((android.database.sqlite.SQLiteDatabase) db.get(null)).close();
        }
        setStatic(SingletonData.class, "mInstance", null);
        SingletonData.mapBounds = null;
        SingletonData.cityCenter = null;
        SingletonData.country = "";
        ActivityMain.mNotifCount = 0;
        setStatic(ActivityMain.class, "items", null);
        Field volley = SingletonVolley.class.getDeclaredField("mInstance");
        volley.setAccessible(true);
        if (volley.get(null) != null) {
            ((SingletonVolley) volley.get(null)).getRequestQueue().stop();
        }
        volley.set(null, null);
    }

    static ActivityController<ActivityMain> launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(ActivityMain.class, launcher).setup();
    }

    /** Delivers the search intent that the SearchView sends for a typed query. */
    static void search(ActivityController<ActivityMain> main, String query) {
        main.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
    }

    /** Drags the deck's top card sideways by dx pixels, as a finger does, and lets go. */
    static void swipe(TinderViewAdapter deck, float dx) {
        View card = deck.getSelectedView();
        float x = card.getLeft() + card.getWidth() / 2f;
        float y = card.getTop() + card.getTranslationY() + card.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        deck.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            deck.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
        }
        deck.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /** Launches ActivityMain, searches the city and waits until its cards have all arrived. */
    static ActivityController<ActivityMain> searchFor(String city, int cardCount) throws Exception {
        ActivityController<ActivityMain> main = launch();
        search(main, city);
        waitFor(() -> data().getCardData().size() == cardCount);
        settle();
        return main;
    }

    static SingletonData data() {
        return SingletonData.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper, 50 ms of its clock at a time, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Waits for the server's answers to settle: no request for half a second. */
    static void settle() throws Exception {
        int seen = -1;
        while (seen != server().requests().size()) {
            seen = server().requests().size();
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
        }
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
