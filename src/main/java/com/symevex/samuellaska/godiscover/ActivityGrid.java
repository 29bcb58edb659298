/*
 * Shows the selected cards that lie inside the stored map bounds as a two-column staggered grid.
 * It also handles the actions its rows trigger by venue ID: opening a maps app, or storing the
 * picked card in SingletonData and opening the detail screen. Removals are queued in deleteStack
 * with a snackbar offering undo, and are applied to the shared selected list only in onPause.
 * onResume refreshes the adapter from the shared list.
 */
package com.symevex.samuellaska.godiscover;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLngBounds;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.ActionClickListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

public class ActivityGrid extends ActionBarActivity  {
    protected static final String TAG = "LIST";

    /**
     * The whole selected list, searched by walkTo and showInfo; the grid itself shows a
     * bounds-filtered copy.
     */
    private ArrayList<CardModel> cardData;
    private ActivityGrid context;

    /**
     * Cards removed from the grid but not yet from the shared data. Undo pops the last one, and
     * onPause removes the rest from SingletonData.
     */
    private ArrayList<CardModel> deleteStack;

    RecyclerView mRecyclerView;
    GridAdapter gridAdapter;
    StaggeredGridLayoutManager mLayoutManager;

    private SingletonData sD;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_pinterest);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView title = (TextView) findViewById(R.id.toolbar_title);
        title.setText(sD.query + " map");

        sD = SingletonData.getInstance(this);
        // Clearing the pick on entry keeps a card left over from earlier away from the detail and
        // browser screens.
        sD.setPickedObject(null);
        cardData = sD.getSelectedCardData();

        ArrayList<CardModel> filteredCardData;
        LatLngBounds llb = sD.mapBounds;

        deleteStack = new ArrayList<CardModel>();
        filteredCardData = new ArrayList<CardModel>();
        // Only cards whose position lies inside sD.mapBounds are shown in the grid.
        for (CardModel card : cardData) {
            if (llb.contains(card.position)) {
                filteredCardData.add(card);
            }
        }

        context = this;

        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setClipToPadding(false);

        // Two columns, scrolling vertically.
        mLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(mLayoutManager);
        gridAdapter = new GridAdapter(filteredCardData, this);
        mRecyclerView.setAdapter(gridAdapter);

    }


    @Override
    protected void onResume() {
        super.onResume();

        cardData = sD.getSelectedCardData();

        if (gridAdapter != null) {
            // On return, for example after a removal on the detail screen, the adapter takes the
            // current shared selected list, which is not filtered by the bounds.
            gridAdapter.updateFromNewCardData(sD.getSelectedCardData());
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each queued card is removed from the shared selected list; the queue itself is kept.
        Iterator<CardModel> itr = deleteStack.iterator();
        while (itr.hasNext())
        {
            CardModel card = itr.next();
            SingletonData.getInstance(context).removeFromSelectedData(card);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public void goBack(View view) {
        context.finish();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the first card with a matching venue ID in a maps app through a geo URI; no match does
     * nothing.
     */
    public void walkTo(String venueID) {

        CardModel pickedCard = null;

        for (CardModel c : cardData) {
            if (c.venueID.equals(venueID)) {
                pickedCard = c;
                break;
            }
        }
        if (pickedCard != null) {

            String name = "";
            try {
                name = URLEncoder.encode(pickedCard.name, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Tracker t = ((GoDiscover) getApplication()).getTracker(
                    GoDiscover.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder().setCategory("Grid").
                    setAction("Navigate").setLabel(pickedCard.name).build());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("geo:0,0?q="+pickedCard.position.latitude+","+pickedCard.position.longitude+"("+name+")"));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }

        }

    }

    public void showInfo(String venueID) {

        CardModel pickedCard = null;

        // Looks up the first card with a matching venue ID; no match opens nothing.
        for (CardModel c : cardData) {
            if (c.venueID.equals(venueID)) {
                pickedCard = c;
                break;
            }
        }
        if (pickedCard != null) {
            Intent intent = new Intent(this, ActivityDetail.class);
            // The pick is stored before ActivityDetail starts, because its onCreate reads it and
            // closes at once if it is null.
            sD.setPickedObject(pickedCard);
            Tracker t = ((GoDiscover) getApplication()).getTracker(
                    GoDiscover.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder().setCategory("Grid").
                    setAction("Info").setLabel(pickedCard.name).build());
            startActivity(intent);
        }

    }

    public void showSnackBar(CardModel venue, final int position) {
        // The card is queued for later removal, and a snackbar attached to the grid offers to undo
        // it at its former adapter position.
        deleteStack.add(venue);

        SnackbarManager.show(Snackbar.with(getApplicationContext()).text("Removed from bucket list").actionLabel("Undo").actionColor(Color.rgb(29, 233, 182)).actionListener(new ActionClickListener() {
            @Override
            public void onActionClicked(Snackbar snackbar) {

                // undo: put the last removed card back where it was
                gridAdapter.add(position, deleteStack.get(deleteStack.size() - 1));

                // Only reinsertions at the first or last position scroll the grid to that spot;
                // with five items, positions 0 and 4 scroll.
                if(position == 0 || position == gridAdapter.getItemCount() - 1) {
                    mLayoutManager.scrollToPosition(position);
                }

                // Popping after the insert keeps undo and the pending removal in step, so onPause
                // no longer removes this card.
                deleteStack.remove(deleteStack.size() - 1);
            }
        }).attachToRecyclerView(mRecyclerView), this);

    }

}
