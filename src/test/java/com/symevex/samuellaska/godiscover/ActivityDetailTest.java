/*
 * Tests the venue detail screen after a three-result Vienna search, using the card with id vie01
 * as the main subject. Each test picks a card through open and then checks what the screen shows.
 * The checks cover venue details, tips and the photo slider, the fallback for an unknown venue,
 * removing a kept venue, the maps and browser intents, and every way the screen closes. Content
 * that loads asynchronously is awaited with AppHarness.waitFor before any assertion on it.
 */
package com.symevex.samuellaska.godiscover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** ActivityDetail started as the app starts it: a card picked in SingletonData, then the screen. */
@RunWith(RobolectricTestRunner.class)
public class ActivityDetailTest {

    /**
     * The search result with id vie01. It stays null if the search does not return that id.
     */
    private CardModel cathedral;

    /**
     * Runs before every test, so each one starts from a new process state and a new search.
     */
    @Before
    public void setUp() throws Exception {
        AppHarness.server();
        AppHarness.freshProcess();
        AppHarness.searchFor("vienna", 3);
        for (CardModel card : AppHarness.data().getCardData()) {
            // If the id appeared more than once, the last matching card would win.
            if (card.venueID.equals("vie01")) {
                cathedral = card;
            }
        }
    }

    private static ActivityDetail open(CardModel card) {
        // The pick must be set before the activity is built, because the screen reads its venue
        // from it.
        AppHarness.data().setPickedObject(card);
        return Robolectric.buildActivity(ActivityDetail.class).setup().get();
    }

    private static String text(ActivityDetail detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    private static boolean shown(ActivityDetail detail, int id) {
        return detail.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void detailsPhotosAndTipsOfTheVenue() throws Exception {
        ActivityDetail detail = open(cathedral);
        assertEquals("St. Stephen's Cathedral", text(detail, R.id.name));
        assertEquals("Church", text(detail, R.id.category));
        assertEquals("Stephansplatz 3", text(detail, R.id.address));
        assertEquals("9.4/10", text(detail, R.id.rating));
        assertEquals("Open until 10:00 PM", text(detail, R.id.hours));
        assertEquals("http://www.example.com/stephansdom", text(detail, R.id.more));
        // This venue is not kept, so the remove button stays hidden, and no price row shows
        // either.
        assertFalse(shown(detail, R.id.price) || shown(detail, R.id.priceLabel) || shown(detail, R.id.remove));

        LinearLayout tips = (LinearLayout) detail.findViewById(R.id.tips);
        // Tips arrive asynchronously, so the test waits for both rows before reading them.
        AppHarness.waitFor(() -> tips.getChildCount() == 2);
        assertEquals("Climb the south tower.", ((TextView) tips.getChildAt(0).findViewById(R.id.tipText)).getText().toString());
        // The author line ends with a middle dot followed by the tip author's name.
        assertTrue(((TextView) tips.getChildAt(0).findViewById(R.id.authorText)).getText().toString().endsWith(" \u00B7 Lukas"));
        SliderLayout slider = (SliderLayout) detail.findViewById(R.id.slider);
        AppHarness.waitFor(() -> slider.getCurrentSlider() != null);
        // The first slide is the venue's first photo, at the 500x500 size path.
        assertTrue(slider.getCurrentSlider().getUrl().endsWith("/img/500x500/vie01-0.png"));
        // One indicator per photo, two here.
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.custom_indicator)).getChildCount());
    }

    @Test
    public void withoutTheServerTheCardPhotoAndStoredReviewsShowButNotMostlyNonLatinOnes() throws Exception {
        // An id the server does not know, so neither details nor photos come back for it.
        CardModel unknown = new CardModel("Gone Cafe", "", new LatLng(48.2, 16.37), "", "Cafe", 0, 0, "", "gone1");
        unknown.bitmap = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        // Three stored reviews joined by ;; where the middle one is mostly non-Latin text. Only
        // two rows are expected, with Good coffee second.
        unknown.reviews = "Quiet place;;\u4e2d\u6587\u7684\u8bc4\u8bba\u5f88\u597d ok;;Good coffee";
        ActivityDetail detail = open(unknown);
        LinearLayout tips = (LinearLayout) detail.findViewById(R.id.tips);
        AppHarness.waitFor(() -> tips.getChildCount() == 2);
        assertEquals("Good coffee", ((TextView) tips.getChildAt(1).findViewById(R.id.tipText)).getText().toString());
        // Stored reviews carry no author, so the author line is hidden.
        assertFalse(tips.getChildAt(0).findViewById(R.id.authorText).getVisibility() == View.VISIBLE);
        AppHarness.waitFor(() -> !shown(detail, R.id.slider));
        // With no photos, the card's own bitmap replaces the slider. assertSame checks that it is
        // the very same Bitmap object.
        assertSame(unknown.bitmap, ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.singleImage)).getDrawable()).getBitmap());
        assertFalse(shown(detail, R.id.address) || shown(detail, R.id.rating) || shown(detail, R.id.hours)
                || shown(detail, R.id.more) || shown(detail, R.id.tipsLabel));
    }

    @Test
    public void removeButtonAndPopupRemoveTheKeptVenue() throws Exception {
        // Keeping the venue first is what makes the remove button appear.
        AppHarness.data().addToSelectedData(cathedral, "Vienna");
        ActivityDetail detail = open(cathedral);
        assertTrue(shown(detail, R.id.remove));
        detail.findViewById(R.id.remove).performClick();
        assertFalse(AppHarness.data().alreadyExists("vie01"));
        assertTrue(detail.isFinishing());

        AppHarness.data().addToSelectedData(cathedral, "Vienna");
        ActivityDetail again = open(cathedral);
        // Second path: the popup menu's remove item removes the venue too, and also clears the
        // pick.
        again.showPopup(again.findViewById(R.id.remove));
        assertTrue(again.onMenuItemClick(new RoboMenuItem(R.id.remove)));
        assertFalse(AppHarness.data().alreadyExists("vie01"));
        assertNull(AppHarness.data().getPickedObject());
        assertTrue(again.isFinishing());
    }

    @Test
    public void showInMapsStartsAGeoIntentWithTheEncodedName() {
        // Coordinates followed by the name URL-encoded, with + for spaces and %27 for the
        // apostrophe.
        Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=48.2085,16.3731(St.+Stephen%27s+Cathedral)"));
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "maps";
        maps.activityInfo.name = "Maps";
        // Registers a handler for exactly this intent so that it resolves under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(geo, maps);
        ActivityDetail detail = open(cathedral);
        detail.showInMaps(null);
        // Only the data URI is compared, not the target component.
        assertEquals(geo.getData(), shadowOf(detail).getNextStartedActivity().getData());
    }

    @Test
    public void learnMoreShowsTheVenuePageAndClosesWithoutAPick() {
        ActivityDetail detail = open(cathedral);
        detail.findViewById(R.id.more).performClick();
        Intent browse = shadowOf(detail).getNextStartedActivity();
        // Learn more opens the app's own browser activity.
        assertEquals(ActivityBrowser.class.getName(), browse.getComponent().getClassName());
        ActivityBrowser browser = Robolectric.buildActivity(ActivityBrowser.class, browse).setup().get();
        // The browser loads the venue URL and puts the venue name in its bar.
        assertEquals("http://www.example.com/stephansdom", shadowOf((WebView) browser.findViewById(R.id.browser)).getLastLoadedUrl());
        assertEquals("St. Stephen's Cathedral", browser.getSupportActionBar().getTitle());

        // Without a picked venue, the browser finishes as soon as it starts.
        AppHarness.data().setPickedObject(null);
        assertTrue(Robolectric.buildActivity(ActivityBrowser.class, browse).setup().get().isFinishing());
    }

    @Test
    public void backToolbarAndPhotoTapsClearThePickAndClose() throws Exception {
        ActivityDetail detail = open(cathedral);
        // Back clears the pick and closes the screen.
        detail.pressBack(null);
        assertNull(AppHarness.data().getPickedObject());
        assertTrue(detail.isFinishing());

        ActivityDetail scrolled = open(cathedral);
        ScrollView scrollView = (ScrollView) scrolled.findViewById(R.id.scrollView);
        // Lets layout finish so the scroll view has content to scroll through.
        AppHarness.settle();
        scrollView.scrollTo(0, 400);
        // While the page is scrolled, a tap on the fake toolbar scrolls back to the top instead of
        // closing.
        scrolled.findViewById(R.id.fakeToolbar).performClick();
        assertFalse(scrolled.isFinishing());
        // The smooth scroll only advances when computeScroll runs, so the wait calls it on every
        // check until the offset reaches 0.
        AppHarness.waitFor(() -> {
            scrollView.computeScroll(); // what each drawn frame of the smooth scroll does
            return scrollView.getScrollY() == 0;
        });
        // At the top, the same tap closes the screen and clears the pick.
        scrolled.findViewById(R.id.fakeToolbar).performClick();
        assertTrue(scrolled.isFinishing());
        assertNull(AppHarness.data().getPickedObject());

        ActivityDetail photo = open(cathedral);
        SliderLayout slider = (SliderLayout) photo.findViewById(R.id.slider);
        AppHarness.waitFor(() -> slider.getCurrentSlider() != null);
        // Tapping a slide photo also clears the pick and closes the screen.
        slider.getCurrentSlider().getView().performClick();
        assertTrue(photo.isFinishing());
        assertNull(AppHarness.data().getPickedObject());
    }
}
