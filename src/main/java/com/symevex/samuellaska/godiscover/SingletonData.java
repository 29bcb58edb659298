/*
 * Holds the app-wide card state and the stored set of picked cards behind one lazily created
 * instance. The card lists, the picked object and the database handle are static, so every caller
 * of getInstance shares them. Adding a card writes its row and an in-memory copy, then starts a
 * request whose response later fills the reviews of that same row and card. setQuery reloads the
 * selected list from one city's stored rows, keyed by the title-cased query, so "paris" and
 * "PARIS" match the same rows.
 */
package com.symevex.samuellaska.godiscover;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingletonData {

    private static SingletonData mInstance= null;
    private static ArrayList<CardModel> cardData ;
    private static ArrayList<CardModel> selectedCardData ;
    private static CardModel pickedObject;
    public static LatLngBounds mapBounds;
    public static LatLng cityCenter;
    public static String country="",query;
    private static SQLiteDatabase db;
    private static Context context;

    /**
     * Opens the writable database once; every later insert, delete, count and query reuses this
     * handle.
     */
    private SingletonData(Context context){
        cardData = new ArrayList<CardModel>();
        selectedCardData = new ArrayList<CardModel>();
        pickedObject = null;
        CardStorageHelper dbHelper = new CardStorageHelper(context);
        db = dbHelper.getWritableDatabase();
    }

    public static SingletonData getInstance(Context context)
    {
        // Once the instance exists, the context passed on later calls is ignored.
        if(mInstance == null)
        {
            mInstance = new SingletonData(context);

        }
        return mInstance;
    }

    /**
     * Returns the shared list itself, so a caller's changes are seen by every other holder.
     */
    public ArrayList<CardModel> getCardData () {
        return  cardData;
    }

    public ArrayList<CardModel> getSelectedCardData () {
        return  selectedCardData;
    }

    public void addToSelectedData (CardModel c , String query)
    {

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Stores the bitmap as PNG bytes, which getImage decodes again when setQuery reloads
            // the card. c.bitmap and c.position must be non-null.
            c.bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] bArray = bos.toByteArray();

             ContentValues values = new ContentValues();
            values.put(CardStorageContract.CardEntry.COLUMN_NAME_TITLE, c.name);
            values.put(CardStorageContract.CardEntry.COLUMN_NAME_RATING, c.rating);
            values.put(CardStorageContract.CardEntry.COLUMN_NAME_BITMAP, bArray);
        values.put(CardStorageContract.CardEntry.COLUMN_NAME_CARDID, c.venueID);
        // The city is stored title-cased, the same form getSelectedCount and setQuery search for,
        // so their lookups match whatever the casing of the query.
        values.put(CardStorageContract.CardEntry.COLUMN_NAME_CITYID, toTitleCase(query));
        values.put(CardStorageContract.CardEntry.COLUMN_NAME_ADDRESS, c.address);
        values.put(CardStorageContract.CardEntry.COLUMN_NAME_CATEGORY, c.category);
        values.put(CardStorageContract.CardEntry.COLUMN_NAME_LATITUDE, c.position.latitude);
        values.put(CardStorageContract.CardEntry.COLUMN_NAME_LONGTITUDE, c.position.longitude);
        values.put(CardStorageContract.CardEntry.COLUMN_NAME_PRICERANGE, c.priceRange);
            // The reviews column is left out here, so it stays null until the response to
            // storeTipsFor updates it.
            db.insert(CardStorageContract.CardEntry.TABLE_NAME, null, values);

            selectedCardData.add(c);
        // The request starts after the insert, so the later update by card id can find the row.
        storeTipsFor(c);
    }

    public void removeFromSelectedData (CardModel c) {
        String selection = CardStorageContract.CardEntry.COLUMN_NAME_CARDID + " =?";
        String[] selectionArgs = {c.venueID};
        // Deletes every stored row with this card id in any city, then drops every matching card
        // from the list. The iterator's remove avoids the exception that removing inside a
        // for-each loop would raise.
        db.delete(CardStorageContract.CardEntry.TABLE_NAME, selection, selectionArgs);
        Iterator<CardModel> itr = selectedCardData.iterator();
        while (itr.hasNext()) {
            CardModel card = itr.next();
            if(card.venueID.equals(c.venueID))
            {
                itr.remove();
            }
        }
    }

    public boolean alreadyExists (String venueID)
    {
        // Counts rows for this card id across all cities and returns true when at least one
        // exists.
        return  (DatabaseUtils.queryNumEntries(db, CardStorageContract.CardEntry.TABLE_NAME,CardStorageContract.CardEntry.COLUMN_NAME_CARDID+"=?",new String[] {venueID})>0);
    }

    public CardModel getPickedObject ()
    {
        return pickedObject;
    }

    public void setPickedObject (CardModel c)
    {
        pickedObject = c;
    }

    public long getSelectedCount(String query)
    {
        // Counts the stored cards of one city; a query of rome and one of ROME both count the rows
        // stored as Rome.
        return DatabaseUtils.queryNumEntries(db, CardStorageContract.CardEntry.TABLE_NAME,CardStorageContract.CardEntry.COLUMN_NAME_CITYID+"=?",new String[] {toTitleCase(query)});
    }
    /**
     * Loads the stored cards of a city into selectedCardData, in place of what it held.
     */
    public void setQuery(String query)
    {
        // Clearing first means a city with no stored rows leaves the list empty.
        selectedCardData.clear();
        String[] projection = {
                CardStorageContract.CardEntry.COLUMN_NAME_TITLE,
                CardStorageContract.CardEntry.COLUMN_NAME_RATING,
                CardStorageContract.CardEntry.COLUMN_NAME_BITMAP,
                CardStorageContract.CardEntry.COLUMN_NAME_CARDID,
                CardStorageContract.CardEntry.COLUMN_NAME_CITYID,
                CardStorageContract.CardEntry.COLUMN_NAME_REVIEWS,
                CardStorageContract.CardEntry.COLUMN_NAME_ADDRESS,
                CardStorageContract.CardEntry.COLUMN_NAME_CATEGORY,
                CardStorageContract.CardEntry.COLUMN_NAME_LATITUDE,
                CardStorageContract.CardEntry.COLUMN_NAME_LONGTITUDE,
                CardStorageContract.CardEntry.COLUMN_NAME_PRICERANGE
        };

        String whereCols = CardStorageContract.CardEntry.COLUMN_NAME_CITYID + "=?";
        String[] whereArgs = {toTitleCase(query)};

        Cursor c = db.query(
                CardStorageContract.CardEntry.TABLE_NAME,
                projection,
                whereCols,
                whereArgs,
                null, null , null
        );
        // moveToFirst returns false on an empty result, so the loop body does not run in that
        // case.
        if (c.moveToFirst()) {
            do {
                String name = c.getString(c.getColumnIndex(CardStorageContract.CardEntry.COLUMN_NAME_TITLE));
                Float lat = c.getFloat(c.getColumnIndex(CardStorageContract.CardEntry.COLUMN_NAME_LATITUDE));
                Float lng = c.getFloat(c.getColumnIndex(CardStorageContract.CardEntry.COLUMN_NAME_LONGTITUDE));
                String address = c.getString(c.getColumnIndex(CardStorageContract.CardEntry.COLUMN_NAME_ADDRESS));
                String category = c.getString(c.getColumnIndex(CardStorageContract.CardEntry.COLUMN_NAME_CATEGORY));
                Float rating = c.getFloat(c.getColumnIndex(CardStorageContract.CardEntry.COLUMN_NAME_RATING));
                Integer priceTier = c.getInt(c.getColumnIndex(CardStorageContract.CardEntry.COLUMN_NAME_PRICERANGE));
                String venueId = c.getString(c.getColumnIndex(CardStorageContract.CardEntry.COLUMN_NAME_CARDID));
                // Two constructor arguments are filled with empty strings because the table does
                // not store them.
                CardModel newCardData = new CardModel (name, "", new LatLng(lat,lng),address, category , rating ,priceTier , "" , venueId);
                newCardData.bitmap = getImage(c.getBlob(c.getColumnIndex(CardStorageContract.CardEntry.COLUMN_NAME_BITMAP)));
                // Reviews can be null when the tips response has not arrived or had no items.
                newCardData.reviews = c.getString(c.getColumnIndex(CardStorageContract.CardEntry.COLUMN_NAME_REVIEWS));
                selectedCardData.add(newCardData);
            } while (c.moveToNext());
        }

        c.close();
    }

   /**
    * Decodes the PNG bytes that addToSelectedData stored.
    */
   public static Bitmap getImage(byte[] image) {
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    public void storeTipsFor(final CardModel c)
    {
        final String venueID = c.venueID ;


        RequestQueue queue = SingletonVolley.getInstance().getRequestQueue();

        Uri.Builder builder = new Uri.Builder();
        // Requests up to ten of the venue's most recent tips, in English.
        builder.scheme("https")
                .authority("api.foursquare.com")
                .appendPath("v2").appendPath("venues").appendPath(venueID).appendPath("tips")
                .appendQueryParameter ("client_id", "YOUR_FOURSQUARE_CLIENT_ID")
                .appendQueryParameter ("client_secret", "YOUR_FOURSQUARE_CLIENT_SECRET")
                .appendQueryParameter ("v","20150203")
                .appendQueryParameter("limit", "10").appendQueryParameter("locale", "en")
                .appendQueryParameter("sort", "recent");
        String myUrl = builder.build().toString();

        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, myUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // Expects the tips under response, then tips, then items. A missing level
                    // throws a JSONException, which is only logged.
                    JSONArray tips= response.getJSONObject("response").getJSONObject("tips").getJSONArray("items");
                    if (tips.length()!=0)
                    {

                        StringBuilder reviews = new StringBuilder();
                        for(int i=0;i<tips.length();i++)
                        {
                            reviews.append(tips.getJSONObject(i).getString("text"));
                            // Puts ;; between tips and none after the last one, so A, B and C
                            // become A;;B;;C.
                            if (i!=tips.length()-1)  reviews.append(";;");
                        }
                        // Both the card object and its stored row get the joined text, so the card
                        // shown now agrees with the one setQuery reloads later.
                        c.reviews= reviews.toString();
                        ContentValues values = new ContentValues();
                        values.put(CardStorageContract.CardEntry.COLUMN_NAME_REVIEWS, reviews.toString());
                        // The update matches on card id alone, so every stored row for this venue
                        // gets the reviews. If the card was removed before the response, no row
                        // changes.
                        db.update(CardStorageContract.CardEntry.TABLE_NAME, values, CardStorageContract.CardEntry.COLUMN_NAME_CARDID+"=?",new String[] {venueID});
                    }

                }
                catch (JSONException e){
                    e.printStackTrace();
                    }

                }
            },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error Response", error.toString());
            }
        });
        queue.add(getRequest);
    }

    /**
     * Upper-cases the first letter and lower-cases the rest of each word split on single spaces.
     * Repeated spaces keep their spacing, so "new  york" becomes "New  York". The query must be
     * non-null.
     */
    private String toTitleCase(String originalString)
    {
        String[] words = originalString.split(" ");
        StringBuilder newString = new StringBuilder();
        // An empty input splits into one empty word, which this guard skips, so the result is an
        // empty string.
        if (words.length > 0 && words[0].length() > 0)
        {
            newString.append(Character.toUpperCase(words[0].charAt(0)) + words[0].subSequence(1, words[0].length()).toString().toLowerCase());
            for (int i = 1; i < words.length; i++)
            {
                newString.append(" ");
                // consecutive spaces produce empty words
                if (words[i].length() == 0) continue;
                newString.append( Character.toUpperCase(words[i].charAt(0)) + words[i].subSequence(1, words[i].length()).toString().toLowerCase());
            }
        }
        return newString.toString();
    }



}
