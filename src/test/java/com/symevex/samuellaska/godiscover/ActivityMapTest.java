/*
 * Exercises the map and list screens reached from the main deck, under Robolectric, with venues
 * served by the harness's Foursquare server. Each test starts from setUp, which searches a city
 * that returns three cards and keeps all three, so every map opens over the same selected set in
 * the shared data singleton. Helpers read the GoogleMap behind the map fragment for its markers,
 * visible bounds and camera, and read tracker events back from the "Tracker" log tag. The tests
 * cover clustering and zoom, location-driven distance, visit and walking events, the grid's
 * remove, undo, navigate and pick actions, and the layout of a cluster picture.
 */
package com.symevex.samuellaska.godiscover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.nispok.snackbar.SnackbarManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The map of the venues kept through the deck, on the Play services stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ActivityMapTest {

    /**
     * Kept so openMap can call displayMap on the main activity and read the intent it starts.
     */
    private ActivityController<ActivityMain> main;

    @Before
    public void setUp() throws Exception {
        // The server must be running and set as the API origin before freshProcess clears the
        // statics, so the request queue built afterwards points at it.
        AppHarness.server();
        AppHarness.freshProcess();
        main = AppHarness.searchFor("vienna", 3);
        TinderViewAdapter deck = (TinderViewAdapter) main.get().findViewById(R.id.frame);
        // Each pass waits until the top card is laid out and not animating, keeps it with
        // selectRight, then waits until the kept count reaches the pass number, so the next
        // selectRight never lands on a card still in flight.
        for (int kept = 1; kept <= 3; kept++) {
            // The lambda can capture only an effectively final local, and kept changes on every
            // pass.
            final int count = kept;
            AppHarness.waitFor(() -> deck.getSelectedView() != null && !deck.isAnimationRunning);
            deck.selectRight();
            AppHarness.waitFor(() -> AppHarness.data().getSelectedCardData().size() == count);
        }
    }

    /**
     * displayMap must run first, because the intent read from the shadow is the one it started;
     * setup takes the map through create, start and resume, and settle lets its server requests
     * finish before markers are checked.
     */
    private ActivityController<ActivityMap> openMap() throws Exception {
        main.get().displayMap(null);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<ActivityMap> map = Robolectric.buildActivity(ActivityMap.class, intent).setup();
        AppHarness.settle();
        return map;
    }

    static GoogleMap googleMap(ActivityMap activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static List<Marker> markers(ActivityMap map) {
        return googleMap(map).getMarkers();
    }

    /**
     * Matches by exact LatLng equality and returns null when no marker sits there, which the last
     * test step relies on after the palace is removed.
     */
    private static Marker markerAt(ActivityMap map, LatLng position) {
        for (Marker marker : markers(map)) {
            if (marker.getPosition().equals(position)) {
                return marker;
            }
        }
        return null;
    }

    /** The marker not at Schonbrunn Palace: the cluster of the two venues in the centre. */
    private static Marker centreCluster(ActivityMap map) {
        List<Marker> markers = markers(map);
        // Expects the two-marker state; once the palace marker is removed from the list, the
        // single marker left at index 0 is the cluster.
        markers.remove(markerAt(map, kept("vie02").position));
        return markers.get(0);
    }

    /**
     * The visible region's bounds, compared against ALL, CENTRE_TAPPED and the camera target in
     * the tests.
     */
    private static LatLngBounds shown(ActivityMap map) {
        return googleMap(map).getProjection().getVisibleRegion().latLngBounds;
    }

    /**
     * Throwing AssertionError with the venue id fails the test with that id, rather than with a
     * null dereference later on.
     */
    private static CardModel kept(String venueID) {
        for (CardModel card : AppHarness.data().getSelectedCardData()) {
            if (card.venueID.equals(venueID)) {
                return card;
            }
        }
        throw new AssertionError(venueID);
    }

    /**
     * Matching "action=X," inside the message or "action=X}" at its end keeps one action from
     * matching another that starts with it, so "action=Visits," would not count as a Visit.
     */
    private static List<String> events(String action) {
        List<String> events = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            if (item.msg.contains("action=" + action + ",") || item.msg.endsWith("action=" + action + "}")) {
                events.add(item.msg);
            }
        }
        return events;
    }

    /** The kept venues' extent, widened by the 170 px padding that the map leaves in a 1080 x 1720 px box. */
    private static final LatLngBounds ALL = new LatLngBounds(new LatLng(48.181543, 16.298209), new LatLng(48.211457, 16.387091));
    /**
     * Bounds that are passed to moveCamera with zero padding, and that CENTRE_TAPPED widens.
     */
    private static final LatLngBounds CENTRE = new LatLngBounds(new LatLng(48.2039, 16.3695), new LatLng(48.2085, 16.3731));
    /** CENTRE widened by the 200 px padding of a cluster tap in the 1080 x 1752 px map view. */
    private static final LatLngBounds CENTRE_TAPPED = new LatLngBounds(new LatLng(48.203220, 16.368441), new LatLng(48.209180, 16.374159));

    /**
     * Each corner is compared within 1e-6 degrees, which absorbs rounding in the projected bounds
     * instead of requiring exactly equal doubles.
     */
    private static void assertShows(LatLngBounds expected, LatLngBounds actual) {
        assertEquals(expected.southwest.latitude, actual.southwest.latitude, 1e-6);
        assertEquals(expected.southwest.longitude, actual.southwest.longitude, 1e-6);
        assertEquals(expected.northeast.latitude, actual.northeast.latitude, 1e-6);
        assertEquals(expected.northeast.longitude, actual.northeast.longitude, 1e-6);
    }

    /** Waits until the map shows this many markers, each at another kept venue (a cluster at one of its own). */
    private static void waitForMarkers(ActivityMap map, int count) throws Exception {
        // The selection is reread on every poll, so after a removal the removed venue's position
        // drops out of kept; the count check rules out extra markers, the set size rules out two
        // markers at one position, and containsAll puts each marker on a kept venue.
        AppHarness.waitFor(() -> {
            Set<LatLng> at = new HashSet<LatLng>();
            for (Marker marker : markers(map)) {
                at.add(marker.getPosition());
            }
            Set<LatLng> kept = new HashSet<LatLng>();
            for (CardModel card : AppHarness.data().getSelectedCardData()) {
                kept.add(card.position);
            }
            return markers(map).size() == count && at.size() == count && kept.containsAll(at);
        });
    }

    @Test
    public void keptVenuesAreClusteredMarkersThatZoomAndOpenDetails() throws Exception {
        // With the camera fitted to ALL, the palace stands alone and the two central venues form
        // one cluster, giving two markers.
        ActivityController<ActivityMap> controller = openMap();
        ActivityMap map = controller.get();
        LatLng palace = kept("vie02").position;
        waitForMarkers(map, 2);
        assertShows(ALL, shown(map));

        // The tap returns true when it is handled. The camera then zooms to CENTRE_TAPPED and logs
        // a Cluster Click whose value is the cluster size, 2; at that zoom the cluster splits into
        // three markers.
        assertTrue(googleMap(map).tap(centreCluster(map)));
        AppHarness.settle();
        assertShows(CENTRE_TAPPED, shown(map));
        assertTrue(events("Cluster Click").get(0).contains("value=2"));
        waitForMarkers(map, 3);

        // The toolbar title refits ALL. After the camera is moved to CENTRE by hand, the city view
        // must also refit ALL, and the central venues cluster again.
        map.findViewById(R.id.toolbar_map_title).performClick();
        AppHarness.settle();
        assertShows(ALL, shown(map));
        googleMap(map).moveCamera(CameraUpdateFactory.newLatLngBounds(CENTRE, 0));
        map.findViewById(R.id.city).performClick();
        AppHarness.settle();
        assertShows(ALL, shown(map));
        waitForMarkers(map, 2);

        // Tapping a single venue starts ActivityDetail and records that card as the picked object.
        assertTrue(googleMap(map).tap(markerAt(map, palace)));
        assertEquals(ActivityDetail.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        assertEquals("vie02", AppHarness.data().getPickedObject().venueID);
        // On resume the camera centres on the picked venue at zoom 16.
        controller.pause().resume();
        AppHarness.settle();
        assertEquals(palace, googleMap(map).getCameraPosition().target);
        assertEquals(16f, googleMap(map).getCameraPosition().zoom, 0f);

        waitForMarkers(map, 3);
        assertTrue(googleMap(map).tap(markerAt(map, palace)));
        // The map is paused before the detail screen is built, as when the detail activity covers
        // it; the removal made there must show on resume as one marker fewer and none at the
        // palace.
        controller.pause();
        Robolectric.buildActivity(ActivityDetail.class, shadowOf(map).getNextStartedActivity()).setup().get()
                .removeFromSelected(null);
        controller.resume();
        waitForMarkers(map, 2);
        assertNull(markerAt(map, palace));
    }

    /**
     * The fix carries the current wall-clock time and elapsed realtime, so it reads as fresh, and
     * the shadow location manager hands it to the registered listeners; settle then lets any
     * resulting requests finish.
     */
    private static void simulateFix(LocationManager lm, double latitude, double longitude) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
        AppHarness.settle();
    }

    @Test
    public void walkingAddsUpDistanceLogsVisitsAndMyLocationMovesTheCamera() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ActivityController<ActivityMap> controller = openMap();
        ActivityMap map = controller.get();
        // Three fixes: a start point, a point near the cathedral, and a small step beyond it.
        for (double[] fix : new double[][] {{48.2000, 16.3600}, {48.2080, 16.3730}, {48.2082, 16.3732}}) {
            simulateFix(lm, fix[0], fix[1]);
        }

        // Three fixes yield only one Distance event and one Visit, the Visit naming the cathedral.
        assertEquals(1, events("Distance").size());
        assertEquals(1, events("Visit").size());
        assertTrue(events("Visit").get(0).contains("label=St. Stephen's Cathedral"));

        // My-location moves the camera to the latest fix.
        map.goToMyLocation(null);
        AppHarness.settle();
        assertEquals(new LatLng(48.2082, 16.3732), googleMap(map).getCameraPosition().target);
        controller.pause().stop();
        // The expected walking total rounds each of the two legs to whole metres before adding
        // them, and is reported once when the map stops.
        float[] step = new float[1];
        Location.distanceBetween(48.2000, 16.3600, 48.2080, 16.3730, step);
        int walked = Math.round(step[0]);
        Location.distanceBetween(48.2080, 16.3730, 48.2082, 16.3732, step);
        walked += Math.round(step[0]);
        assertEquals(1, events("Walking").size());
        assertTrue(events("Walking").get(0).endsWith("value=" + walked + "}"));

        // Back on the map after a walk elsewhere: the way between is not counted.
        controller.restart().resume();
        AppHarness.settle();
        simulateFix(lm, 48.1900, 16.3400);
        controller.pause().stop();
        assertEquals(2, events("Walking").size());
        // The second stop reports the same total as the first: the jump to the far fix adds
        // nothing.
        assertTrue(events("Walking").get(1).endsWith("value=" + walked + "}"));
        controller.destroy();

        // With GPS disabled before the map opens, a dialog offers the location settings, and its
        // positive button starts that settings action.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityMap offline = openMap().get();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Location turned off", dialog.getTitleView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(offline).getNextStartedActivity().getAction());
    }

    /**
     * Builds the grid from the intent that viewAsList started, so the grid receives whatever
     * extras the map put there.
     */
    private static ActivityController<ActivityGrid> viewAsList(ActivityMap map) {
        map.viewAsList(null);
        return Robolectric.buildActivity(ActivityGrid.class, shadowOf(map).getNextStartedActivity()).setup();
    }

    private static RecyclerView.ViewHolder holder(ActivityGrid grid, int position) throws Exception {
        RecyclerView list = (RecyclerView) grid.findViewById(R.id.my_recycler_view);
        // View holders exist only once the RecyclerView has laid out on the looper, so the
        // position is polled until it is bound.
        AppHarness.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void viewAsListShowsTheKeptVenuesInsideTheMapBounds() throws Exception {
        ActivityMap map = openMap().get();
        waitForMarkers(map, 2);
        // After the cluster tap the camera covers only the central venues, so the grid lists two
        // of the three and leaves out the palace.
        googleMap(map).tap(centreCluster(map));
        AppHarness.settle();

        ActivityGrid grid = viewAsList(map).get();
        RecyclerView list = (RecyclerView) grid.findViewById(R.id.my_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < 2; i++) {
            names.add(((TextView) holder(grid, i).itemView.findViewById(R.id.firstLine)).getText().toString());
        }
        assertFalse(names.contains("Schonbrunn Palace"));
    }

    @Test
    public void gridRemovesWithUndoNavigatesAndOpensOrPicksVenues() throws Exception {
        ActivityController<ActivityMap> mapController = openMap();
        ActivityMap map = mapController.get();
        waitForMarkers(map, 2);
        ActivityController<ActivityGrid> gridController = viewAsList(map);
        ActivityGrid grid = gridController.get();
        RecyclerView list = (RecyclerView) grid.findViewById(R.id.my_recycler_view);
        // At the full view all three kept venues are inside the bounds.
        assertEquals(3, list.getAdapter().getItemCount());

        GridAdapter.ViewHolder first = (GridAdapter.ViewHolder) holder(grid, 0);
        String firstName = first.titleText.getText().toString();
        // Removal takes the row out at once and shows a snackbar; its action button restores the
        // same venue to position 0.
        first.removeButton.performClick();
        assertEquals(2, list.getAdapter().getItemCount());
        AppHarness.waitFor(() -> SnackbarManager.getCurrentSnackbar() != null);
        SnackbarManager.getCurrentSnackbar().findViewById(R.id.sb__action).performClick();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(firstName, ((GridAdapter.ViewHolder) holder(grid, 0)).titleText.getText().toString());

        GridAdapter.ViewHolder removed = (GridAdapter.ViewHolder) holder(grid, 0);
        // Without undo the removal stays pending: the selection still holds three until the grid
        // pauses, then two.
        removed.removeButton.performClick();
        assertEquals(3, AppHarness.data().getSelectedCardData().size());
        gridController.pause();
        assertEquals(2, AppHarness.data().getSelectedCardData().size());
        gridController.resume();

        GridAdapter.ViewHolder venue = (GridAdapter.ViewHolder) holder(grid, 0);
        CardModel card = null;
        // Finds the kept card behind row 0 by its title, so the expected geo URI can be built from
        // its position and URL-encoded name.
        for (CardModel c : AppHarness.data().getSelectedCardData()) {
            if (c.name.equals(venue.titleText.getText().toString())) {
                card = c;
            }
        }
        Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + card.position.latitude + ","
                + card.position.longitude + "(" + URLEncoder.encode(card.name, "utf-8") + ")"));
        // Registers an activity for exactly this geo intent so the shadow package manager can
        // resolve it; the started intent's data must then match the URI.
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "maps";
        maps.activityInfo.name = "Maps";
        shadowOf(grid.getPackageManager()).addResolveInfoForIntent(geo, maps);
        venue.navigateButton.performClick();
        assertEquals(geo.getData(), shadowOf(grid).getNextStartedActivity().getData());

        // The picture opens the detail screen with this card picked.
        venue.imageView.performClick();
        assertEquals(ActivityDetail.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
        assertSame(card, AppHarness.data().getPickedObject());

        // Clearing the pick first shows that the info button sets it again, then finishes the
        // grid; the map, on resume, centres the camera on that card.
        AppHarness.data().setPickedObject(null);
        venue.infoButton.performClick();
        assertTrue(grid.isFinishing());
        assertSame(card, AppHarness.data().getPickedObject());
        mapController.pause().resume();
        AppHarness.settle();
        assertEquals(card.position, googleMap(map).getCameraPosition().target);
    }

    @Test
    public void aVenueRemovedOnTheDetailScreenLeavesTheGridOnReturn() throws Exception {
        ActivityMap map = openMap().get();
        waitForMarkers(map, 2);
        ActivityController<ActivityGrid> gridController = viewAsList(map);
        RecyclerView list = (RecyclerView) gridController.get().findViewById(R.id.my_recycler_view);
        // The icon of row 1 opens the detail screen. The grid pauses while it is shown, and the
        // venue removed there must be gone from the list when the grid resumes, leaving two rows.
        holder(gridController.get(), 1).itemView.findViewById(R.id.icon).performClick();
        gridController.pause();
        ActivityDetail detail = Robolectric.buildActivity(ActivityDetail.class,
                shadowOf(gridController.get()).getNextStartedActivity()).setup().get();
        detail.removeFromSelected(null);
        gridController.resume();
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void aClusterPictureSharesItsBoundsAmongUpToFourPhotos() {
        // Five identical drawables; only their bounds are checked after each draw.
        List<Drawable> photos = new ArrayList<Drawable>();
        for (int i = 0; i < 5; i++) {
            photos.add(new ColorDrawable(Color.RED));
        }
        // Two photos split the 100 x 100 box into a left half and a right half.
        ViewMarkerMulti two = new ViewMarkerMulti(photos.subList(0, 2));
        two.setBounds(0, 0, 100, 100);
        two.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        assertEquals(new Rect(0, 0, 50, 100), photos.get(0).getBounds());
        assertEquals(new Rect(50, 0, 100, 100), photos.get(1).getBounds());

        // The fifth photo is given 1 x 1 bounds beforehand, so it can be seen to keep them: only
        // the first four photos are laid out, the third and fourth taking the lower quarters.
        photos.get(4).setBounds(0, 0, 1, 1);
        ViewMarkerMulti five = new ViewMarkerMulti(photos);
        five.setBounds(0, 0, 100, 100);
        five.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        assertEquals(new Rect(0, 50, 50, 100), photos.get(2).getBounds());
        assertEquals(new Rect(50, 50, 100, 100), photos.get(3).getBounds());
        assertEquals(new Rect(0, 0, 1, 1), photos.get(4).getBounds());
    }
}
