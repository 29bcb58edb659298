/*
 * Binds the grid screen's card list to RecyclerView items and routes each card's buttons back to
 * the hosting activity. The adapter holds the same list object passed to its constructor. add and
 * remove change that list and then notify the RecyclerView of the one position affected. Removing
 * a card also clears the picked object in SingletonData, while the info button sets it to the
 * chosen card and finishes the activity. Click handlers find their card by venueID at click time,
 * because positions shift after removals.
 */
package com.symevex.samuellaska.godiscover;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;

import java.util.ArrayList;

public class GridAdapter  extends RecyclerView.Adapter<GridAdapter.ViewHolder>
{

    private ArrayList<CardModel> cardData;
    private ActivityGrid context;

    public void add(int position, CardModel item)
    {
            cardData.add(position, item);
            notifyItemInserted(position);
    }

    /**
     * Removes only the first card whose venueID matches, then stops. When none matches, the list
     * and the picked object stay as they were.
     */
    public void remove(String venueID)
    {
            for (int i=0;i<cardData.size();i++ )
            {
                if (cardData.get(i).venueID.equals(venueID))
                {
                    cardData.remove(i);
                    notifyItemRemoved(i);
                    SingletonData.getInstance(context).setPickedObject(null);
                    break;
                }

            }
    }

    public void animateTo(String venueID)
    {
            for (int i=0;i<cardData.size();i++ )
            {
                if (cardData.get(i).venueID.equals(venueID))
                {
                    SingletonData.getInstance(context).setPickedObject(cardData.get(i));
                    context.finish();
                    break;
                }
            }
    }

    /**
     * Removes at most one card per call: the last card in the current list whose venueID is
     * missing from newCardData. An empty string means no such card was found. Example: current A,
     * B, C against new A removes C and leaves B.
     */
    public void updateFromNewCardData(ArrayList<CardModel> newCardData)
    {
        String venueID="";
        for (CardModel o : cardData)
        {
            boolean found=false;
            for (CardModel n : newCardData)
            {
                if (o.venueID.equals(n.venueID))
                {
                    found=true;
                }
            }
            if (!found)   venueID = o.venueID;
        }
        if (!venueID.equals("")) remove(venueID);

    }


    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView titleText;
        public SelectableRoundedImageView imageView;
        public TextView detailText;
        public TextView ratingText;
        public TextView priceText;
        public CardView cardView;
        public ImageButton removeButton;
        public ImageButton infoButton;
        public ImageButton navigateButton;
        public ViewHolder(View v)
        {
            super(v);
            titleText = (TextView) v.findViewById(R.id.firstLine);
            detailText = (TextView) v.findViewById(R.id.secondLine);
            imageView = (SelectableRoundedImageView) v.findViewById(R.id.icon);
            imageView.setCornerRadiiDP(4, 4, 0, 0);
            ratingText = (TextView) v.findViewById(R.id.rating);
            priceText = (TextView) v.findViewById(R.id.price);
            cardView = (CardView) v.findViewById(R.id.card_view);
            cardView.setPreventCornerOverlap(false);
            removeButton = (ImageButton) v.findViewById(R.id.remove);
            infoButton = (ImageButton) v.findViewById(R.id.info);
            navigateButton = (ImageButton) v.findViewById(R.id.walk);
        }
    }

    public GridAdapter(ArrayList<CardModel> myDataset, ActivityGrid context)
    {
        this.context = context;
        cardData = myDataset;
    }

    @Override
    public GridAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_small, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final CardModel card = cardData.get(position);
        String venueID=card.venueID;
        holder.titleText.setText(card.name);
        holder.imageView.setImageBitmap(card.bitmap);
        holder.imageView.setCornerRadiiDP(4, 4, 0, 0);
        holder.detailText.setText(card.category);
        // A rating of 7.5 shows as 7.5/10; zero or below shows nothing.
        holder.ratingText.setText((card.rating > 0) ? (card.rating+"/10") : "");
        holder.priceText.setText(convertToPriceRange(card.priceRange));

        // Both labels are hidden only when price and rating are both zero; otherwise both are
        // shown, even if one is empty. Visibility is set in both branches because a recycled
        // holder keeps the state of its previous card.
        if (card.priceRange == 0 && card.rating == 0 ) {
            holder.priceText.setVisibility(View.GONE);
            holder.ratingText.setVisibility(View.GONE);
        } else {
            holder.priceText.setVisibility(View.VISIBLE);
            holder.ratingText.setVisibility(View.VISIBLE);
        }
        holder.removeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // The position is taken before remove, because afterwards the card is no longer in
                // the list.
                context.showSnackBar(card, getPosition(venueID));
                remove(venueID);
            }
        });
        holder.navigateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {

                context.walkTo(venueID);
            }
        });
        holder.infoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                animateTo(venueID);
                context.finish();
            }
        });
        holder.imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                context.showInfo(venueID);
            }
        });

    }

    @Override
    public int getItemCount() {
        return cardData.size();
    }

    /**
     * Returns the index of the first card with this venueID, or the list size when none matches.
     */
    private int getPosition(String venueID)
    {
        int i =0;
        for (CardModel c : cardData)
        {
            if (c.venueID.equals(venueID)) break;
            else i++;
        }
        return i;
    }

    private String convertToPriceRange(int priceRange)
    {
        String s;
        // Tiers 1 to 4 map to euro ranges; any other value, including 0, yields an empty string.
        switch (priceRange)
        {
            case 1:
                s = "<10\u20ac";
                break;
            case 2:
                s = "10~20\u20ac";
                break;
            case 3:
                s = "20~30\u20ac";
                break;
            case 4:
                s = "30\u20ac<";
                break;
            default :
                s = "";
                break;
        }

        return s;
    }

}
