/*
 * Checks the stored selection through the SingletonData taken from a freshly launched app. Cities
 * match whatever their case, but their inner spacing must match. Removing a venue drops every row
 * that has its venue ID. Reviews that arrive after a card is added end up on that card and on what
 * the query returns. Every card comes from card(), which gives it a 10 by 10 bitmap.
 */
package com.symevex.samuellaska.godiscover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stored selection: city matching, removal and the reviews kept with a card. */
@RunWith(RobolectricTestRunner.class)
public class SingletonDataTest {

    private SingletonData sD;

    @Before
    public void setUp() throws Exception {
        AppHarness.server();
        AppHarness.freshProcess();
        AppHarness.launch();
        sD = AppHarness.data();
    }

    private static CardModel card(String venueID) {
        CardModel card = new CardModel("Venue " + venueID, "", new LatLng(48.2, 16.37), "Street 1", "Cafe", 8.5f, 2, "", venueID);
        // Gives the card an image, which the first test expects to find again on the card that the
        // query returns.
        card.bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        return card;
    }

    @Test
    public void citiesMatchWhateverTheirCase() {
        sD.addToSelectedData(card("vie05"), "new  YORK ");
        assertEquals(1, sD.getSelectedCount("New  York"));
        assertEquals(1, sD.getSelectedCount("NEW  york"));
        // The stored city "new  YORK " has a trailing space that does not stop a match, but its
        // double inner space has to be matched: with one space the count is 0.
        assertEquals(0, sD.getSelectedCount("New York"));

        sD.setQuery("new  york");
        assertEquals(1, sD.getSelectedCardData().size());
        assertEquals("Venue vie05", sD.getSelectedCardData().get(0).name);
        assertNotNull(sD.getSelectedCardData().get(0).bitmap);
    }

    @Test
    public void removingAVenueRemovesEveryRowAndEntryWithItsId() {
        sD.addToSelectedData(card("vie02"), "Vienna");
        // The same venue is added twice, so the removal has to drop both rows, not only the first
        // one found.
        sD.addToSelectedData(card("vie02"), "Vienna");
        sD.addToSelectedData(card("vie04"), "Vienna");
        sD.removeFromSelectedData(card("vie02"));
        assertFalse(sD.alreadyExists("vie02"));
        assertTrue(sD.alreadyExists("vie04"));
        assertEquals(1, sD.getSelectedCardData().size());
        assertEquals("vie04", sD.getSelectedCardData().get(0).venueID);
    }

    @Test
    public void recentTipsAreStoredWithTheCardJoinedBySemicolons() throws Exception {
        CardModel kept = card("vie01");
        sD.addToSelectedData(kept, "Vienna");
        // The reviews are filled in later, so the test waits for them on the very object it added.
        AppHarness.waitFor(() -> kept.reviews != null);
        assertEquals("Crowded at noon.;;Climb the south tower.", kept.reviews);

        sD.setQuery("Vienna");
        // Reading back through the query has to give the same joined string, so the reviews are
        // kept with the stored row as well.
        assertEquals(kept.reviews, sD.getSelectedCardData().get(0).reviews);
    }
}
