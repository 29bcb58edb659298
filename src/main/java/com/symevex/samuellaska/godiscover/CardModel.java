package com.symevex.samuellaska.godiscover;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A ClusterItem, so the ClusterManager places it by getPosition().
 */
public class CardModel implements ClusterItem {    //gets data to form the card view

    public String name;
    public String photo;            //url to image
    public float rating;
    public String address;          //full address
    public String reviews;          //url for reviews
    public String venueID;
    /**
     * The constructor leaves url and reviews null.
     */
    public String url;
    public String category;

    public LatLng position;         //latitude and longitude
    /**
     * 1 to 4; CardAdapter turns these into euro bands.
     */
    public int priceRange;          //each number represents range of prices

    /**
     * Null until the map screen downloads the photo, or the card is filled elsewhere.
     */
    public Bitmap bitmap;           //downloaded image bitmap

    public String openStatus;

    public CardModel(String name, String photo, LatLng position, String address,
                     String category, float rating, int priceRange, String openStatus,
                     String venueID) {
        this.name = name;
        this.photo = photo;
        this.rating = rating;
        this.address = address;
        this.venueID = venueID;
        this.category = category;
        this.position = position;
        this.priceRange = priceRange;
        this.openStatus = openStatus;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }
}
