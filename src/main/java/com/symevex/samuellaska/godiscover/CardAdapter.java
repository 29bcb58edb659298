/*
 * Turns each CardModel into a card view for an adapter-backed list, filling in photo, category,
 * name, price band and a coloured rating badge. A newly inflated card is shifted down, shrunk and
 * given lower elevation according to its position, so successive cards look stacked behind one
 * another. A recycled view keeps the offsets it got when it was first inflated. Child views are
 * looked up once and cached in a ViewHolder stored in the view's tag. The public maxHeight, when
 * non-zero, fixes each new card's height and derives its width from it.
 */
package com.symevex.samuellaska.godiscover;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CardAdapter extends ArrayAdapter<CardModel> {

    /**
     * Card height in pixels, applied only to newly inflated views; 0 leaves the layout's own size,
     * and setting it later does not resize views that already exist.
     */
    public int maxHeight;

    private static class ViewHolder {    //static = no reference to the outer adapter
        private CardView cardView;
        private ImageView imageView;
        private TextView category;
        private TextView title;
        private TextView price;
        private TextView ratingView;
    }

    public CardAdapter(Context context, ArrayList<CardModel> cardDatas) {
        super(context, 0, cardDatas);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder; //view lookup cache stored in tag
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_card, parent, false); //create if empty
            // Stacking offset taken from the position: position 2 gives a y of 80, a scale of 0.88
            // and, on Lollipop and later, an elevation of 4, so lower positions sit on top.
            convertView.setY(position*40);
            convertView.setScaleX(1-(position*0.06f));
            convertView.setScaleY(1-(position*0.06f));

            if(maxHeight!=0){
                ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
                layoutParams.height = maxHeight;
                // Keeps a width-to-height ratio of about 6:7; for example, a maxHeight of 700
                // gives a width of 600.
                layoutParams.width = Math.round(maxHeight/1.1666666f);
                convertView.setLayoutParams(layoutParams);
            }

            holder = new ViewHolder();

            holder.imageView = (ImageView) convertView.findViewById(R.id.photo);
            holder.category = (TextView) convertView.findViewById(R.id.category);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.price = (TextView) convertView.findViewById(R.id.price);
            holder.ratingView = (TextView) convertView.findViewById(R.id.rating);

            holder.cardView = (CardView) convertView.findViewById(R.id.card_view);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.cardView.setElevation(6-position);
            }

            holder.cardView.setPreventCornerOverlap(false);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag(); //view already defined, retrieve view holder
        }

        CardModel cardData = getItem(position);  //get data item
        // The photo is cleared when there is no bitmap so that a recycled view does not keep the
        // previous card's photo.
        if(cardData.bitmap!=null)
            holder.imageView.setImageBitmap(cardData.bitmap);
        else
            holder.imageView.setImageDrawable(null);

        holder.price.setText(convertToPriceRange(cardData.priceRange));
        holder.category.setText(cardData.category);
        holder.title.setText(cardData.name);

        // A rating of 0 shows no text. Ratings from 7 up to just below 9 keep the plain grey
        // background.
        holder.ratingView.setBackgroundResource(android.R.color.darker_gray);
        if(cardData.rating==0){
            holder.ratingView.setText("");
        }
        else{
            holder.ratingView.setText(""+cardData.rating);
            if(cardData.rating>=9.0f){
                holder.ratingView.setBackgroundResource(R.drawable.rating_good);
            }
            else if(cardData.rating<7.0f){
                holder.ratingView.setBackgroundResource(R.drawable.rating_bad);
            }
        }

        return convertView;
    }

    /*
        Aux methods
     */
    private String convertToPriceRange(int priceRange) {
        String price = "";
        // Values 1 to 4 map to price bands; any other value, including 0, returns an empty string.
        switch (priceRange){
            case 1:
                price = "<10\u20ac";
                break;
            case 2:
                price = "10~20\u20ac";
                break;
            case 3:
                price = "20~30\u20ac";
                break;
            case 4:
                price = "30\u20ac<";
                break;
        }
        return price;
    }
}
