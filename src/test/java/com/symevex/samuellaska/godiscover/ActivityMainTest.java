/*
 * Drives the main swipe screen through AppHarness. The tests cover typed searches, searches picked
 * from suggestions, the My location fix, the category dialog, paging when the deck runs low,
 * restoring state on a new start, opening details with a tap, and filtering of explore results.
 * Helpers read the shared card list and the preferences file where ActivityMain keeps its query
 * and category. explores narrows the server's request log to explore calls so their URL parameters
 * can be checked. setUp gives every test fresh process state before it runs.
 */
package com.symevex.samuellaska.godiscover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    /**
     * The Robolectric application, used for preferences, the content resolver and system services.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHarness.server();
        AppHarness.freshProcess();
    }

    /**
     * The same preferences file ActivityMain writes. Tests seed the category here before a search
     * and read the query back afterwards.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(ActivityMain.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static List<CardModel> cards() {
        return AppHarness.data().getCardData();
    }

    private static List<String> names(List<CardModel> cards) {
        List<String> names = new ArrayList<String>();
        for (CardModel card : cards) {
            names.add(card.name);
        }
        return names;
    }

    private static TinderViewAdapter deck(ActivityController<ActivityMain> main) {
        return (TinderViewAdapter) main.get().findViewById(R.id.frame);
    }

    /** Keeps the deck's top card and waits until it is stored. */
    private static CardModel keepTop(ActivityController<ActivityMain> main) throws Exception {
        // Read before the swipe, because after the fly-out the list no longer starts with this
        // card.
        CardModel top = cards().get(0);
        // selectRight bypasses onBeforeRight, so the card is kept without whatever check a real
        // swipe would make.
        deck(main).selectRight();
        // The card is stored only after the fly-out animation ends, so the wait is on the stored
        // id rather than on the call returning.
        AppHarness.waitFor(() -> AppHarness.data().alreadyExists(top.venueID));
        return top;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Logged explore paths, oldest first, so the last entry belongs to the most recent search.
     */
    private List<String> explores() throws Exception {
        List<String> explores = new ArrayList<String>();
        for (String request : AppHarness.server().requests()) {
            if (request.startsWith("/v2/venues/explore")) {
                explores.add(request);
            }
        }
        return explores;
    }

    @Test
    public void freshStartAsksForACity() {
        // With no stored query, the deck area shows the search hint.
        ActivityMain activity = AppHarness.launch().get();
        assertEquals("Hi traveler!! Find a city to explore by tapping on search button up top..",
                text(activity.getWindow().getDecorView(), R.id.tipText));
    }

    @Test
    public void typedSearchShowsTheCityAsCards() throws Exception {
        // Stored before the search so that the search reads it.
        prefs().edit().putString("category", "food").commit();
        ActivityController<ActivityMain> main = AppHarness.searchFor("vienna", 1);

        View card = deck(main).getSelectedView();
        assertEquals("Figlmuller", text(card, R.id.title));
        assertEquals("Austrian Restaurant", text(card, R.id.category));
        // Price shown as a range followed by the euro sign.
        assertEquals("10~20\u20ac", text(card, R.id.price));
        assertEquals("9.1", text(card, R.id.rating));
        assertEquals("vienna", text(main.get().getWindow().getDecorView(), R.id.toolbar_title));
        assertEquals("vienna", prefs().getString("query", null));
        // The explore URL carries the city exactly as typed, as near=.
        assertTrue(explores().get(explores().size() - 1).contains("near=vienna&"));

        // A city with no results shows a hint in place of cards.
        AppHarness.search(main, "Atlantis");
        TextView tip = (TextView) main.get().findViewById(R.id.tipText);
        AppHarness.waitFor(() -> tip.getVisibility() == View.VISIBLE);
        assertEquals("No results for your search..", tip.getText().toString());

        // A venue without featured photos is left out, one without a category still shows.
        AppHarness.search(main, "Kosice");
        AppHarness.waitFor(() -> cards().size() == 2);
        AppHarness.settle();
        assertEquals(new HashSet<String>(Arrays.asList("Villa Regia", "Golden Pheasant")), new HashSet<String>(names(cards())));
        for (CardModel kosice : cards()) {
            // Villa Regia is the venue without a category, and it keeps an empty string there.
            assertEquals(kosice.name.equals("Villa Regia") ? "" : "Slovak Restaurant", kosice.category);
        }
    }

    @Test
    public void suggestionsListMyLocationThenMatchingCitiesAndAChoiceSearchesIt() throws Exception {
        Uri suggest = Uri.parse("content://" + CountryContentProvider.AUTHORITY + "/search_suggest_query");
        // Querying with Pr returns exactly two rows: My location first, then Prague with its
        // country as the second line.
        Cursor cursor = app.getContentResolver().query(suggest, null, " ?", new String[] {" Pr"}, null);
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("My location", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        cursor.moveToNext();
        assertEquals("Prague", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        assertEquals("Czech Republic", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
        // The extra data of the chosen row is what the search intent carries back to the activity.
        String chosen = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA));
        cursor.close();
        // An empty query returns 11 rows.
        Cursor all = app.getContentResolver().query(suggest, null, " ?", new String[] {""}, null);
        assertEquals(11, all.getCount());
        all.close();

        ActivityController<ActivityMain> main = AppHarness.launch();
        // Delivers the choice as a new intent to the running activity, the way a chosen suggestion
        // arrives.
        main.newIntent(new Intent(Intent.ACTION_VIEW).putExtra(SearchManager.EXTRA_DATA_KEY, chosen));
        AppHarness.waitFor(() -> cards().size() == 2);
        assertTrue(names(cards()).contains("Charles Bridge"));
        // The chosen city is stored as the query.
        assertEquals("Prague", prefs().getString("query", null));
    }

    @Test
    public void myLocationSearchesAroundTheFixAndTakesTheHeaderLocation() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.2080);
        here.setLongitude(16.3740);
        here.setTime(System.currentTimeMillis());
        // Robolectric's LocationManager shadow reports this as the current position, with its time
        // set to now.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        ActivityController<ActivityMain> main = AppHarness.launch();
        // Lets startup work finish before the search is sent.
        AppHarness.settle();

        main.newIntent(new Intent(Intent.ACTION_VIEW).putExtra(SearchManager.EXTRA_DATA_KEY, "My location"));
        TextView title = (TextView) main.get().findViewById(R.id.toolbar_title);
        // The title becomes the city name from the server's answer, not the words My location.
        AppHarness.waitFor(() -> title.getText().toString().equals("Vienna"));
        assertEquals("Vienna", prefs().getString("query", null));
        // ll= carries the fix with the comma encoded as %2C, and 48.2080 printed as 48.208.
        assertTrue(explores().get(explores().size() - 1).contains("ll=48.208%2C16.374"));
    }

    @Test
    public void categoryChoiceIsKeptShownAndSearchedAgain() throws Exception {
        // Three Vienna results, with the top one kept and remembered as sight.
        ActivityController<ActivityMain> main = AppHarness.searchFor("Vienna", 3);
        CardModel sight = keepTop(main);
        main.get().findViewById(R.id.categorySelect).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.getRecyclerView();
        // The dialog's list binds its rows asynchronously, so the test waits until row 1 exists.
        AppHarness.waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        // Row 1 is the drinks category, as the stored value checked next shows.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();

        assertEquals("drinks", prefs().getString("category", null));
        ImageButton button = (ImageButton) main.get().findViewById(R.id.categorySelect);
        // The button icon follows the chosen category.
        assertEquals(R.drawable.local_bar, shadowOf(button.getDrawable()).getCreatedFromResId());
        // The new search with section=drinks replaces the deck with a single bar.
        AppHarness.waitFor(() -> names(cards()).equals(Arrays.asList("Loos American Bar")));
        assertTrue(explores().get(explores().size() - 1).contains("section=drinks"));

        // Keeping that bar adds it to the kept list.
        assertEquals("vie06", keepTop(main).venueID);
        AppHarness.settle();
        // Kept venues accumulate across searches, in the order they were kept.
        assertEquals(Arrays.asList(sight.name, "Loos American Bar"), names(AppHarness.data().getSelectedCardData()));
        // The badge shows the number of kept venues.
        assertEquals("2", text(main.get().getWindow().getDecorView(), R.id.hotlist_hot));
    }

    @Test
    public void aDeckAboutToEmptyAfterAFullPageAsksForTheNextPage() throws Exception {
        // The search is sent again while the first answer's photos are still loading.
        ActivityController<ActivityMain> main = AppHarness.launch();
        AppHarness.search(main, "Bratislava");
        // Repeating the search once the first answer is in must replace the deck, not add to it:
        // the wait below expects exactly one page of 20.
        View progress = main.get().findViewById(R.id.progressCircle);
        AppHarness.waitFor(() -> progress.getVisibility() == View.GONE);
        AppHarness.search(main, "Bratislava");
        AppHarness.waitFor(() -> cards().size() == 20);
        AppHarness.settle();
        TinderViewAdapter deck = deck(main);
        // Drops 14 cards one at a time. Before each next swipe the test waits for the list to
        // shrink and a new top card to be laid out, because selectLeft is ignored while a fly-out
        // runs.
        for (int dropped = 1; dropped <= 14; dropped++) {
            final int before = cards().size();
            deck.selectLeft();
            AppHarness.waitFor(() -> cards().size() != before && deck.getSelectedView() != null);
        }
        // 20 minus 14 leaves 6, the first count at or below MIN_ADAPTER_STACK, so the deck asks
        // for the next page. 12 is those six plus the cards the next page added.
        AppHarness.waitFor(() -> cards().size() == 12);
        // offset=20 asks for the cards after the full first page.
        assertTrue(explores().get(explores().size() - 1).contains("offset=20"));
    }

    @Test
    public void aNewStartRestoresQueryCategoryKeptVenuesAndBadge() throws Exception {
        // topPicks is stored before the search so both starts use it.
        prefs().edit().putString("category", "topPicks").commit();
        ActivityController<ActivityMain> main = AppHarness.searchFor("Vienna", 5);
        CardModel kept = keepTop(main);
        main.pause().stop().destroy();

        // A fresh process clears in-memory data, so whatever reappears must come from storage.
        AppHarness.freshProcess();
        ActivityController<ActivityMain> again = AppHarness.launch();
        AppHarness.settle();
        // The static query is restored on start.
        assertEquals("Vienna", SingletonData.query);
        assertEquals(R.drawable.top,
                shadowOf(((ImageButton) again.get().findViewById(R.id.categorySelect)).getDrawable()).getCreatedFromResId());
        assertEquals(Arrays.asList(kept.name), names(AppHarness.data().getSelectedCardData()));
        assertEquals("1", text(again.get().getWindow().getDecorView(), R.id.hotlist_hot));
        // Five results minus the kept venue leaves four cards.
        assertEquals(4, cards().size());

        // A new start in the same process, as after back and a later start.
        again.pause().stop().destroy();
        AppHarness.launch();
        AppHarness.settle();
        assertEquals(Arrays.asList(kept.name), names(AppHarness.data().getSelectedCardData()));
        // Four distinct names and four cards show that the second start in the same process did
        // not add a second copy of the list to the one still in memory.
        assertEquals(4, new HashSet<String>(names(cards())).size());
        assertEquals(4, cards().size());
    }

    @Test
    public void tappingTheTopCardOpensItsDetails() throws Exception {
        ActivityController<ActivityMain> main = AppHarness.searchFor("Vienna", 3);
        View card = deck(main).getSelectedView();
        // Centre of the card. y adds the card's translation because the hit test uses the drawn
        // position.
        float x = card.getLeft() + card.getWidth() / 2f;
        float y = card.getTop() + card.getTranslationY() + card.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point never pass the touch slop, so the deck treats them as
        // a tap.
        deck(main).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        deck(main).dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ActivityDetail.class.getName(), started.getComponent().getClassName());
        // The tapped card becomes the picked object, as the same instance as the list's first
        // card.
        assertSame(cards().get(0), AppHarness.data().getPickedObject());
    }

    @Test
    public void exploreLeavesOutBannedCategoriesInTopPicksOnlyAndKeptVenues() throws Exception {
        ActivityController<ActivityMain> main = AppHarness.searchFor("Vienna", 3);
        assertTrue(names(cards()).contains("Hotel Sacher"));
        TinderViewAdapter deck = deck(main);
        // If Hotel Sacher is on top it is dropped first, so that keepTop keeps a different venue.
        if (cards().get(0).name.equals("Hotel Sacher")) {
            deck.selectLeft();
            AppHarness.waitFor(() -> cards().size() == 2 && deck.getSelectedView() != null);
        }
        CardModel kept = keepTop(main);
        main.pause().stop().destroy();

        // Hotel Sacher shows under the default category but must be left out under topPicks after
        // a new start.
        prefs().edit().putString("category", "topPicks").commit();
        AppHarness.freshProcess();
        AppHarness.launch();
        // Waits for four cards, then settles to check that no more arrive.
        AppHarness.waitFor(() -> cards().size() == 4);
        AppHarness.settle();
        assertEquals(4, cards().size());
        assertFalse(names(cards()).contains("Hotel Sacher"));
        assertFalse(names(cards()).contains(kept.name));
    }
}
