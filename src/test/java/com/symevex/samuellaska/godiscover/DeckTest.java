/*
 * Tests keep, drop and undo on the main screen's card deck, starting each test from three Vienna
 * cards that setUp loads through the harness server. Actions come from finger-like swipes, the
 * heart and X buttons, and the adapter's selectLeft and selectRight, while the card list is read
 * from the shared data singleton. A first-time dialog is detected by comparing
 * ShadowDialog.getLatestDialog with the dialog seen before the action. The first swipe and the
 * first button press in each direction each show a confirmation, and later ones act at once.
 */
package com.symevex.samuellaska.godiscover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Keep, drop and undo on the deck of ActivityMain, with cards from the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class DeckTest {

    /**
     * Rebuilt in setUp for each test, after freshProcess, together with the deck found in its
     * frame.
     */
    private ActivityController<ActivityMain> main;
    private TinderViewAdapter deck;

    @Before
    public void setUp() throws Exception {
        AppHarness.server();
        AppHarness.freshProcess();
        main = AppHarness.searchFor("vienna", 3);
        deck = (TinderViewAdapter) main.get().findViewById(R.id.frame);
    }

    private static List<CardModel> cards() {
        return AppHarness.data().getCardData();
    }

    /**
     * The latest dialog must differ from the one passed in, so a new dialog has appeared; null is
     * passed before any dialog exists.
     */
    private MaterialDialog newDialog(Dialog before) {
        Dialog latest = ShadowDialog.getLatestDialog();
        assertNotSame(before, latest);
        return (MaterialDialog) latest;
    }

    /** Waits until the deck has n cards and its top card is laid out. */
    private void waitForDeckOf(int n) throws InterruptedException {
        // All three checks matter: the list size alone can change before the next card is laid
        // out, or while the outgoing card still animates.
        AppHarness.waitFor(() -> cards().size() == n && deck.getSelectedView() != null && !deck.isAnimationRunning);
    }

    @Test
    public void rightSwipeAndHeartKeepTheCardAfterTheirFirstTimeDialogs() throws Exception {
        CardModel first = cards().get(0);
        View card = deck.getSelectedView();
        // The card's resting translation, which a cancelled swipe must restore.
        float centre = card.getTranslationX();
        AppHarness.swipe(deck, 150);
        MaterialDialog dialog = newDialog(null);
        assertEquals("Want to visit?", dialog.getTitleView().getText().toString());
        // Declining leaves the card on top and unkept.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        AppHarness.waitFor(() -> card.getTranslationX() == centre);
        assertSame(first, cards().get(0));
        assertFalse(AppHarness.data().alreadyExists(first.venueID));

        AppHarness.swipe(deck, 150);
        // The second right swipe shows no new dialog and keeps the card.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        AppHarness.waitFor(() -> AppHarness.data().alreadyExists(first.venueID));
        waitForDeckOf(2);

        // The heart button has a first-time dialog of its own, separate from the swipe's; its
        // positive button keeps the card.
        main.get().findViewById(R.id.right).performClick();
        CardModel second = cards().get(0);
        newDialog(dialog).getActionButton(DialogAction.POSITIVE).performClick();
        AppHarness.waitFor(() -> AppHarness.data().alreadyExists(second.venueID));
        waitForDeckOf(1);

        Dialog heartDialog = ShadowDialog.getLatestDialog();
        CardModel third = cards().get(0);
        main.get().findViewById(R.id.right).performClick();
        assertSame(heartDialog, ShadowDialog.getLatestDialog());
        AppHarness.waitFor(() -> AppHarness.data().alreadyExists(third.venueID));

        // All three cards are now kept, and the notification count matches.
        assertEquals(3, AppHarness.data().getSelectedCount("VIENNA"));
        assertEquals(3, ActivityMain.mNotifCount);
    }

    @Test
    public void leftSwipeAndXDropTheCardAfterTheirFirstTimeDialogs() throws Exception {
        CardModel first = cards().get(0);
        AppHarness.swipe(deck, -150);
        MaterialDialog dialog = newDialog(null);
        assertEquals("Not interested?", dialog.getTitleView().getText().toString());
        // Confirming drops the card from the list rather than keeping it.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitForDeckOf(2);
        assertFalse(cards().contains(first));

        CardModel second = cards().get(0);
        main.get().findViewById(R.id.left).performClick();
        newDialog(dialog).getActionButton(DialogAction.POSITIVE).performClick();
        waitForDeckOf(1);
        assertFalse(cards().contains(second));

        Dialog xDialog = ShadowDialog.getLatestDialog();
        // A third drop empties the deck; the X press after that shows no new dialog, and nothing
        // was kept.
        AppHarness.swipe(deck, -150);
        AppHarness.waitFor(() -> cards().isEmpty());
        main.get().findViewById(R.id.left).performClick();
        assertSame(xDialog, ShadowDialog.getLatestDialog());
        assertEquals(0, AppHarness.data().getSelectedCount("Vienna"));
    }

    @Test
    public void undoPutsTheLastDroppedCardBackOnTopButNotAKeptOne() throws Exception {
        CardModel dropped = cards().get(0);
        deck.selectLeft();
        waitForDeckOf(2);
        ImageButton undo = (ImageButton) main.get().findViewById(R.id.undo);
        // With a dropped card to restore, the undo button shows its active image.
        assertEquals(R.drawable.undo, shadowOf(undo.getDrawable()).getCreatedFromResId());

        // Undo puts the dropped card back on top, switches the button to its inactive image, and
        // the restored card comes to rest centred.
        undo.performClick();
        waitForDeckOf(3);
        assertSame(dropped, cards().get(0));
        assertEquals(R.drawable.undo_inactive, shadowOf(undo.getDrawable()).getCreatedFromResId());
        AppHarness.waitFor(() -> deck.getSelectedView().getTranslationX() == 0);
        assertEquals(dropped.name, ((android.widget.TextView) deck.getSelectedView().findViewById(R.id.title)).getText().toString());

        deck.selectRight();
        waitForDeckOf(2);
        // A kept card is not restored: after undo the deck still holds two cards, and the card
        // restored earlier was dropped again by selectRight.
        undo.performClick();
        AppHarness.settle();
        assertEquals(2, cards().size());
        assertFalse(cards().contains(dropped));
    }
}
