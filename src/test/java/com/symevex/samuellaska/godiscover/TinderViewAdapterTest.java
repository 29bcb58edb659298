/*
 * Checks how the swipe deck settles a released card, using a deck over three list-item views and a
 * fling listener that logs its callbacks. A short drag returns the card and calls nothing. A
 * longer drag asks onBeforeRight; when that refuses, the card stays off-centre until
 * animateCardReset brings it back. Once it is allowed, the same drag removes the card and reports
 * a right exit.
 */
package com.symevex.samuellaska.godiscover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The swipe deck's release rules, on a deck of three plain views. */
@RunWith(RobolectricTestRunner.class)
public class TinderViewAdapterTest {

    private TinderViewAdapter deck;
    /**
     * Callbacks in the order they came; onAdapterAboutToEmpty and onScroll are not logged.
     */
    private final List<String> calls = new ArrayList<String>();
    private boolean allowRight;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        deck = new TinderViewAdapter(activity, null);
        activity.setContentView(deck, new ViewGroup.LayoutParams(400, 600));
        deck.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new ArrayList<String>(Arrays.asList("a", "b", "c"))) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Gives each card a fixed 200 by 200 size inside the 400 by 600 deck, so the drag
                // distances below act on a known layout.
                view.setLayoutParams(new ViewGroup.LayoutParams(200, 200));
                return view;
            }
        });
        deck.setFlingListener(new TinderViewAdapter.onFlingListener() {
            public void removeFirstObjectInAdapter() {
                calls.add("remove");
            }

            public void onLeftCardExit(Object dataObject) {
                calls.add("left " + dataObject);
            }

            public void onRightCardExit(Object dataObject) {
                calls.add("right " + dataObject);
            }

            public void onAdapterAboutToEmpty(int itemsInAdapter) {
            }

            public void onScroll(float scrollProgressPercent) {
            }

            public void onItemClicked(int itemPosition, Object dataObject) {
                calls.add("click " + dataObject);
            }

            public boolean onBeforeLeft() {
                return true;
            }

            public boolean onBeforeRight() {
                calls.add("before right");
                // allowRight starts false, so the first long drag is refused; the test sets it to
                // true only for the last drag.
                return allowRight;
            }
        });
        // The tests need a top card to drag, so setup waits until the deck reports one.
        AppHarness.waitFor(() -> deck.getSelectedView() != null);
    }

    @Test
    public void aShortReleaseReturnsTheCardAndARefusedOneIsHeldUntilReset() throws Exception {
        View card = deck.getSelectedView();
        // A drag of 60 is too short to release the card: it slides back to translation 0 and no
        // listener method is called.
        AppHarness.swipe(deck, 60);
        AppHarness.waitFor(() -> card.getTranslationX() == 0);
        assertTrue(calls.isEmpty());

        AppHarness.swipe(deck, 150);
        AppHarness.settle();
        assertEquals(Arrays.asList("before right"), calls);
        // The refused card is left where the drag put it, not snapped back.
        assertNotEquals(0f, card.getTranslationX(), 0f);
        deck.animateCardReset(200);
        // Translation and rotation both have to be back at 0, so the allowed drag starts from
        // rest.
        AppHarness.waitFor(() -> card.getTranslationX() == 0 && card.getRotation() == 0);

        allowRight = true;
        AppHarness.swipe(deck, 150);
        AppHarness.waitFor(() -> calls.size() == 4);
        // onBeforeRight is asked on each long drag; once it allows, removeFirstObjectInAdapter
        // comes before onRightCardExit, which gets the first item, "a".
        assertEquals(Arrays.asList("before right", "before right", "remove", "right a"), calls);
    }
}
