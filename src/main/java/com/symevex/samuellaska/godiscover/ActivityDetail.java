/*
 * Presents one venue, the card picked in SingletonData, as a scrolling detail page with a square
 * photo area, text rows that hide themselves when empty, and a list of tips. onCreate fills the
 * rows from the card, then fires two Volley requests whose callbacks later fill the photo slider
 * and the tips list. Each request falls back on data the card already holds when it fails. A text
 * bar over the page fades in as the page scrolls, through the scroll listener this activity
 * registers on itself. The back, slider, toolbar and remove actions clear the picked card before
 * finishing, while opening the browser leaves it set so that screen can read it.
 */
package com.symevex.samuellaska.godiscover;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDetail extends Activity implements  BaseSliderView.OnSliderClickListener, PopupMenu.OnMenuItemClickListener, ViewTreeObserver.OnScrollChangedListener {
    protected static final String TAG = "DETAIL";

    /**
     * Read once in onCreate; the network callbacks and the action methods use it later.
     */
    private CardModel pickedCard;
    private SingletonData sD;
    /**
     * Lets anonymous listeners, such as the photo slides, register this activity as their click
     * listener.
     */
    private ActivityDetail context;
    private ImageView singleImage;
    /**
     * Display height in pixels; it scales the toolbar fade and the scroll threshold for the
     * toolbar tap.
     */
    int screenHeight;

    /**
     * Every photos response appends to this list, and the slider loop then walks the whole list.
     */
    private ArrayList<String> pictures = new ArrayList<String>();
    private LinearLayout tipsList;
    private ScrollView scrollView;

    /**
     * Overlay title whose alpha follows the scroll position in onScrollChanged.
     */
    private TextView fakeToolbar;

    private SliderLayout photoSlider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        sD = SingletonData.getInstance(this);
        context = this;

        // The height is stored here because onScrollChanged and the toolbar click both divide by
        // it.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenHeight = size.y;

        DisplayMetrics displayMetrics = getBaseContext( ).getResources( ).getDisplayMetrics( );
        photoSlider = (SliderLayout) findViewById(R.id.slider);
        // The slider is made square, both sides equal to the screen width, so a 1080-pixel-wide
        // screen gives 1080x1080. The fallback image gets the same height.
        photoSlider.getLayoutParams().width = displayMetrics.widthPixels;
        photoSlider.getLayoutParams().height = displayMetrics.widthPixels;

        singleImage = (ImageView) findViewById(R.id.singleImage);
        singleImage.getLayoutParams().height = displayMetrics.widthPixels;

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        // Registering this activity makes every scroll of the page call onScrollChanged.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
        fakeToolbar = (TextView) findViewById(R.id.fakeToolbar);

        TextView name = (TextView) findViewById(R.id.name);
        TextView address = (TextView) findViewById(R.id.address);
        TextView addressLabel = (TextView) findViewById(R.id.addressLabel);
        TextView rating = (TextView) findViewById(R.id.rating);
        TextView ratingLabel = (TextView) findViewById(R.id.ratingLabel);
        TextView price = (TextView) findViewById(R.id.price);
        TextView priceLabel = (TextView) findViewById(R.id.priceLabel);
        TextView category = (TextView) findViewById(R.id.category);
        TextView openingHoursLabel = (TextView) findViewById(R.id.openingHoursLabel);
        TextView hours = (TextView) findViewById(R.id.hours);
        ImageButton remove = (ImageButton) findViewById(R.id.remove);
        TextView more = (TextView) findViewById(R.id.more);
        TextView moreLabel = (TextView) findViewById(R.id.moreLabel);
        TextView tipsLabel = (TextView) findViewById(R.id.tipsLabel);

        tipsList = (LinearLayout) findViewById(R.id.tips);

        pickedCard = sD.getPickedObject();

        if (pickedCard != null) {
            // Stays true only if address, opening hours and link are all empty; rating and price
            // never change it. When it stays true, the tips label is hidden further down.
            boolean emptyFields = true;

            name.setText(pickedCard.name);
            fakeToolbar.setText(pickedCard.name);
            category.setText(pickedCard.category);
            fakeToolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This uses integer division, so a height of 1920 gives a threshold of 274
                    // pixels. Scrolled past it, a tap returns to the top; nearer the top, the tap
                    // clears the pick and closes the screen.
                    if (scrollView.getScrollY() > screenHeight/7) {
                        scrollView.smoothScrollTo(0,0);
                    }
                    else {
                        sD.setPickedObject(null);
                        finish();
                    }
                }
            });

            address.setText(pickedCard.address);
            // An empty address hides the label as well as the value, so no bare heading is left.
            if (pickedCard.address.equals("")) {
                address.setVisibility(View.GONE);
                addressLabel.setVisibility(View.GONE);
            }
            else {
                emptyFields = false;
            }

            rating.setText(pickedCard.rating + "/10");
            // A rating of exactly 0 is treated as absent and hides both the row and its label.
            if (pickedCard.rating == 0) {
                rating.setVisibility(View.GONE);
                ratingLabel.setVisibility(View.GONE);
            }

            // priceRange 1 to 4 maps to a euro band. A value of 0 hides the row; any other value
            // leaves the text empty but visible.
            price.setText(convertToPriceRange(pickedCard.priceRange));
            if (pickedCard.priceRange == 0) {
                price.setVisibility(View.GONE);
                priceLabel.setVisibility(View.GONE);
            }

            hours.setText(pickedCard.openStatus);
            if (!pickedCard.openStatus.isEmpty()) {
                emptyFields = false;
            }
            else {
                openingHoursLabel.setVisibility(View.GONE);
                hours.setVisibility(View.GONE);
            }

            // The remove button is shown only when the venue is already in the shared selected
            // list.
            if (!sD.alreadyExists(pickedCard.venueID) ) {
                remove.setVisibility(View.GONE);
            }

            if (pickedCard.url != null && !pickedCard.url.isEmpty()) {
                more.setText(pickedCard.url);
                // Tapping the link opens the browser screen, which loads the same URL from the
                // still-picked card.
                more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        presentMore(null);
                    }
                });
                emptyFields = false;
            }
            else {
                more.setVisibility(View.GONE);
                moreLabel.setVisibility(View.GONE);
            }

            if (emptyFields) {
                tipsLabel.setVisibility(View.GONE);
            }

            // Both requests run asynchronously, so the page is already shown while they load.
            // Their callbacks add photos and tips when the responses arrive.
            requestPhotos(pickedCard.venueID);
            requestTips(pickedCard.venueID);

        }
        else {
            // Without a picked card there is nothing to show, so the screen closes immediately.
            finish();
        }

    }


    @Override
    public void onScrollChanged() {
        // Alpha rises linearly with scroll and is capped at 1. With a height of 1920, scrolling
        // 480 pixels gives 0.25, and 1920 or more gives full opacity.
        float alpha =  Math.min(1, (float) scrollView.getScrollY() / screenHeight);
        fakeToolbar.setAlpha(alpha);
    }


    @Override
    public void onSliderClick(BaseSliderView slider) {
        // A tap on any photo slide logs an analytics event and closes the screen the same way the
        // back action does.
        Tracker t = ((GoDiscover) getApplication()).getTracker(
                GoDiscover.TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder().setCategory("Detail").
                setAction("Photo Slider Click Back").build());

        sD.setPickedObject(null);
        finish();
    }

    /**
     * Requests up to five photos of the venue from the Foursquare venue photos endpoint and shows
     * them in the slider. On a network error, the card's own bitmap replaces the slider.
     */
    public void requestPhotos(String venueID) {

        RequestQueue queue = SingletonVolley.getInstance().getRequestQueue();

        Uri.Builder builder = new Uri.Builder();

        builder.scheme("https")
                .authority("api.foursquare.com")
                .appendPath("v2")
                .appendPath("venues")
                .appendPath(venueID)
                .appendPath("photos")
                .appendQueryParameter("client_id","YOUR_CLIENT_ID")
                .appendQueryParameter("client_secret","YOUR_CLIENT_SECRET")
                .appendQueryParameter("v","20150203")
                .appendQueryParameter("limit","5");

        String url = builder.build().toString();

        final JsonObjectRequest getRequest = new JsonObjectRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonResponse) {
                        try {

                            JSONArray items = jsonResponse.getJSONObject("response")
                                    .getJSONObject("photos").getJSONArray("items");


                            for(int i = 0; i < items.length(); i++) {
                                JSONObject c = items.getJSONObject(i);
                                // Each photo URL joins the prefix, the size 500x500 and the
                                // suffix.
                                pictures.add(c.getString("prefix") + "500x500" + c.getString("suffix"));
                            }


                            for (String name : pictures) {
                                DefaultSliderView pictureSlide = new DefaultSliderView(getApplicationContext());
                                // Slides scale to fit the square slider, and a tap on one goes to
                                // onSliderClick.
                                pictureSlide.image(name).setScaleType(BaseSliderView.ScaleType.Fit).setOnSliderClickListener(context);
                                photoSlider.addSlider(pictureSlide);
                            }

                            PagerIndicator indicator = (PagerIndicator) findViewById(R.id.custom_indicator);
                            photoSlider.setCustomIndicator(indicator);
                            // Auto cycling is turned off, so slides change only when swiped.
                            photoSlider.stopAutoCycle();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
                // The slider is hidden and the square ImageView shows the bitmap the card already
                // holds.
                photoSlider.setVisibility(View.GONE);
                singleImage.setImageBitmap(pickedCard.bitmap);
            }
        });

        queue.add(getRequest);

    }

    /**
     * Requests up to twenty popular English tips for the venue and adds each one as a row. An
     * empty result hides the list, and a network error falls back on the card's stored reviews.
     */
    public void requestTips(String venueID) {

        RequestQueue queue = SingletonVolley.getInstance().getRequestQueue();

        Uri.Builder builder = new Uri.Builder();

        builder.scheme("https")
                .authority("api.foursquare.com")
                .appendPath("v2")
                .appendPath("venues")
                .appendPath(venueID)
                .appendPath("tips")
                .appendQueryParameter("client_id", "YOUR_CLIENT_ID")
                .appendQueryParameter("client_secret", "YOUR_CLIENT_SECRET")
                .appendQueryParameter("v", "20150203")
                .appendQueryParameter("limit", "20")
                .appendQueryParameter("locale", "en")
                .appendQueryParameter("sort", "popular");

        String url = builder.build().toString();

        final JsonObjectRequest getRequest = new JsonObjectRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonResponse) {
                        try {

                            JSONArray items = jsonResponse.getJSONObject("response")
                                    .getJSONObject("tips").getJSONArray("items");

                            // When there are no tips, the container is hidden instead of leaving
                            // an empty area.
                            if (items.length() == 0) {
                                tipsList.setVisibility(View.GONE);
                            } else {

                                final Date now = new Date();

                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject c = items.getJSONObject(i);
                                    JSONObject u = c.getJSONObject("user");
                                    JSONObject p = u.getJSONObject("photo");

                                    // The author photo URL joins prefix, 100x100 and suffix.
                                    String url = p.getString("prefix") + "100x100" + p.getString("suffix");
                                    // createdAt is multiplied by 1000 to give the millisecond time
                                    // that DateUtils.getRelativeTimeSpanString takes in addTip.
                                    addTip(c.getString("text"), u.getString("firstName"), c.getLong("createdAt") * 1000, url);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (pickedCard.reviews != null && !pickedCard.reviews.isEmpty()) {
                    // Stored reviews are one string separated by ";;", so "Great;;Too loud" gives
                    // two tips. Passing createdAt 0 makes addTip hide the author line and photo
                    // for these rows.
                    String[] split = pickedCard.reviews.split(";;");
                    if (split.length > 0) {
                        for (String review : split) {
                            addTip(review, "", 0, "");
                        }
                    }
                }
                Log.e(TAG, error.toString());
            }
        });

        queue.add(getRequest);

    }

    /**
     * Adds one tip row to tipsList, unless fewer than half the characters are Basic Latin. For
     * "Café!", é is not Basic Latin, so length drops from 5 to 4; the ratio is 0.8 and the tip is
     * kept. A tip with 3 of 10 characters in Basic Latin gives 0.3 and is dropped with a debug
     * log. An empty tip gives 0f/0, which is NaN; the comparison is then false, so the tip is
     * still added.
     */
    private void addTip(String tip, String detail, long createdAt, String url) {
        float length = tip.length();
        for (int i = 0; i < tip.length(); i++) {
            if (Character.UnicodeBlock.of( tip.charAt(i) ) != Character.UnicodeBlock.BASIC_LATIN) {
                length--;
            }
        }
        if (length/tip.length() < 0.5f) {
            Log.d(TAG, length/tip.length() + " " + (int)length + "/" + tip.length() + " from " + tip);
            return;
        }

        View v = getLayoutInflater().inflate(R.layout.view_tip, null);
        if(v != null) {
            TextView authorText = (TextView) v.findViewById(R.id.authorText);
            TextView tipText = (TextView) v.findViewById(R.id.tipText);
            NetworkImageView authorImage = (NetworkImageView) v.findViewById(R.id.authorImage);

            // Only tips with a positive date show the author line and photo; a date of 0 or less
            // hides both.
            if (createdAt > 0) {
                String since = DateUtils.getRelativeTimeSpanString(createdAt).toString();
                // The line reads as the relative time, a middle dot, then the author's first name.
                authorText.setText(since + " \u00B7 " + detail);
                // An empty photo URL skips loading through the shared Volley image loader.
                if (!url.equals("")) {
                    authorImage.setImageUrl(url, SingletonVolley.getInstance().getImageLoader());
                }
            }
            else {
                authorText.setVisibility(View.GONE);
                authorImage.setVisibility(View.GONE);
            }

            tipText.setText(tip);

            // Rows are appended in the order the tips arrive.
            tipsList.addView(v);
        }
    }

    private void parseHours() {
    }

    /**
     * Maps a rating to stars in bands of two, each band including its upper bound. So 8.5 gives
     * five stars and 6 gives three. Anything at or below 2, including negatives, gives one star,
     * while values above 10 give an empty string.
     */
    private String convertToStars(float rating) {
        if (rating <= 10 && rating > 8) {
            return "*****";
        }
        if (rating <= 8 && rating > 6) {
            return "****";
        }
        if (rating <= 6 && rating > 4) {
            return "***";
        }
        if (rating <= 4 && rating > 2) {
            return "**";
        }
        if (rating <= 2) {
            return "*";
        }
        return "";
    }

    /**
     * Repeats the dollar sign priceRange times for 1 to 4; any other value gives an empty string.
     */
    private String convertToDollars(int priceRange) {
        switch(priceRange) {
            case 1: return "$";
            case 2: return "$$";
            case 3: return "$$$";
            case 4: return "$$$$";
            default: return "";
        }

    }


    /**
     * Shows the same 1 to 4 scale as euro bands. Out-of-range values give an empty string, and
     * onCreate also hides the row when the value is 0.
     */
    private String convertToPriceRange(int priceRange) {
        switch(priceRange) {
            case 1: return "<10€";
            case 2: return "10~20€";
            case 3: return "20~30€";
            case 4: return "30€<";
            default: return "";
        }

    }

    /**
     * Clears the pick before closing, so no later screen sees this card.
     */
    public void pressBack(View view) {
        sD.setPickedObject(null);
        finish();
    }

    /**
     * Removes the card from the shared selected list, then clears the pick and closes.
     */
    public void removeFromSelected(View view) {
        sD.removeFromSelectedData(pickedCard);
        sD.setPickedObject(null);
        finish();
    }

    public void showInMaps(View view) {
        if (pickedCard != null) {

            String name = "";
            try {
                // If encoding fails, the map label is left empty but the pin is still placed.
                name = URLEncoder.encode(pickedCard.name, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Tracker t = ((GoDiscover) getApplication()).getTracker(
                    GoDiscover.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder().setCategory("Detail").
                    setAction("Navigate").setLabel(pickedCard.name).build());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // A geo URI with 0,0 and a query of "lat,lng(name)" asks a maps app for a labelled pin
            // at the venue. The name is URL-encoded so spaces and brackets keep the URI intact.
            intent.setData(Uri.parse("geo:0,0?q="+pickedCard.position.latitude+","+pickedCard.position.longitude+"("+name+")"));
            // Starting only when some activity resolves the intent avoids an
            // ActivityNotFoundException on a device with no maps app.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }

        }
    }



    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();

        // Only the home item logs an event, yet every item is reported as handled because the
        // method returns true.
        switch(id) {
            case android.R.id.home:
                Tracker t = ((GoDiscover) getApplication()).getTracker(
                        GoDiscover.TrackerName.APP_TRACKER);
                t.send(new HitBuilders.EventBuilder().setCategory("Detail").
                        setAction("Home").build());
                break;
        }
        return true;
    }

    public void presentMore(View view) {
        Tracker t = ((GoDiscover) getApplication()).getTracker(
                GoDiscover.TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder().setCategory("Detail").
                setAction("Learn more").setLabel(pickedCard.name).build());
        // The intent carries no extras; ActivityBrowser reads the still-picked card from
        // SingletonData.
        Intent intent = new Intent(this, ActivityBrowser.class);
        startActivity(intent);
    }

    public void showPopup(View v) {
        // Anchors the detail_popup menu to the tapped view, with this activity handling its items.
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(this);
        popup.inflate(R.menu.detail_popup);
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // The popup's remove item takes the same path as the remove button; other items are left
        // unhandled.
        switch (menuItem.getItemId()) {
            case R.id.remove:
                removeFromSelected(null);
                return true;
            default:
                return false;
        }


    }
}
