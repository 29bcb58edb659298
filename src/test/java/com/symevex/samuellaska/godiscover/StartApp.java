package com.symevex.samuellaska.godiscover;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches the app through its launcher intent under Robolectric, against the
 * replacement Foursquare server, and prints what the screen shows. With -Dcity=NAME it searches
 * that city as the SearchView would and prints the cards' names.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHarness.server();
        ActivityController<ActivityMain> main = AppHarness.launch();
        final String city = System.getProperty("city");
        final TextView tip = (TextView) main.get().findViewById(R.id.tipText);
        if (city != null && !city.isEmpty()) {
            AppHarness.search(main, city);
            // Answered: cards on the deck, or the tip shown.
            AppHarness.waitFor(() -> !AppHarness.data().getCardData().isEmpty() || tip.getVisibility() == View.VISIBLE);
            AppHarness.settle();
        }
        System.out.println("Title: " + ((TextView) main.get().findViewById(R.id.toolbar_title)).getText());
        if (tip.getVisibility() == View.VISIBLE) {
            System.out.println("Tip: " + tip.getText());
        }
        for (CardModel card : AppHarness.data().getCardData()) {
            System.out.println("Card: " + card.name + " (" + card.category + ")");
        }
    }
}
