/*
 * Runs the main swipe screen: it fetches venue pages from the Foursquare explore API for a
 * searched city or the device's last location, and turns each venue with a photo into a card in a
 * swipeable deck. requestData builds the request, and its listener parses venues, queues one image
 * request per venue and adds a card when its bitmap arrives. Swipe callbacks on the fling
 * container keep the deck, the shared SingletonData selection, the map badge and the undo state in
 * step. Whether each explanation dialog has been shown, the category, the query and the location
 * mode are persisted in SharedPreferences, so a restart resumes the last search. Google Play
 * services supplies the last known location between onStart and onStop.
 */
package com.symevex.samuellaska.godiscover;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.appsee.Appsee;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMain extends ActionBarActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{

    /**
     * Stores the badge number in the static mNotifCount and invalidates the options menu, so
     * onCreateOptionsMenu redraws the badge with the new value.
     */
    private void setMapCount(int count){
        mNotifCount = count;
        invalidateOptionsMenu();
    }

    private SearchView searchView;

    private SharedPreferences settings;
    private TextView tipText;

    public static final String PREFS_NAME = "MyPrefsFile";

    /**
     * Sent as the value of each right-swipe analytics event and increased after each one, so it
     * numbers right swipes made since the activity was created.
     */
    private int counter = 0;
    private String category;

    /**
     * Each flag becomes true once its explanation dialog has been shown, and is persisted so the
     * dialog appears only once per install.
     */
    private boolean buttonLeftAlert;
    private boolean buttonRightAlert;
    private boolean swipeLeftAlert;
    private boolean swipeRightAlert;

    ActionBar actionBar;
    private TextView actionBarTitle;
    public View rightIndicator;
    public View leftIndicator;

    public ImageButton undoButton;
    public FloatingActionButton rightButton;
    public FloatingActionButton leftButton;
    public FloatingActionButton rightActiveButton;
    public FloatingActionButton leftActiveButton;

    /**
     * True when cards come from the device location (ll parameter) rather than from the query text
     * (near parameter).
     */
    private boolean onSpot;

    private ProgressBar progressbar;

    private SingletonData sD;
    /**
     * Number of venues taken from the responses so far, lowered for banned and already-saved
     * venues; it is also the offset passed to the next page request.
     */
    private int count = 0;
    /**
     * Offset of the most recent request; onAdapterAboutToEmpty compares it with count so the same
     * page is not requested twice.
     */
    private int lastOffset = 0;
    public static final int REQUEST_LIMIT = 20;

    private String[] banned;

    private CardAdapter adapter;

    ArrayList<HashMap<String, String>> formList = new ArrayList<>();

    private ArrayList<CardModel> cardData;
    private ArrayList<CardModel> selectedCardData;

    /**
     * Static, so it keeps the last page of venues beyond this instance; requestData reuses it when
     * a response adds nothing to count.
     */
    private static JSONArray items;

    /**
     * Card most recently removed from the top of the deck, held so undoLast can put it back; null
     * when there is nothing to undo.
     */
    private CardModel lastCard;
    private TinderViewAdapter flingContainer;
    static int mNotifCount = 0;

    protected static final String TAG = "MAIN";

    /**
     * Provides the entry point to Google Play services.
     */
    protected GoogleApiClient mGoogleApiClient;

    /**
     * Represents a geographical location.
     */
    private Location mLastLocation;


    /**
     * Builds a GoogleApiClient. Uses the addApi() method to request the LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        // The activity handles both connection callbacks, and only the location API is added;
        // connect and disconnect follow onStart and onStop.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }




    /**
     * Sets up the toolbar, restores the persisted state into fields and sD, attaches the deck
     * callbacks, and starts the first request when a query is stored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sD = SingletonData.getInstance(this);
        buildGoogleApiClient();

        //Toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(actionBar.DISPLAY_SHOW_TITLE | actionBar.DISPLAY_SHOW_HOME);
        actionBar.setIcon(R.drawable.logotype);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setTitle("");
        actionBarTitle = (TextView) findViewById(R.id.toolbar_title);
        actionBarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title expands the search view; searchView is set in
                // onCreateOptionsMenu, so this relies on the menu already being created.
                searchView.setIconified(false);
            }
        });

        // Restore preferences
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        onSpot = settings.getBoolean("onSpot", false);

        rightButton = (FloatingActionButton) findViewById(R.id.right);
        leftButton = (FloatingActionButton) findViewById(R.id.left);
        rightActiveButton = (FloatingActionButton) findViewById(R.id.rightActive);
        leftActiveButton = (FloatingActionButton) findViewById(R.id.leftActive);
        undoButton = (ImageButton) findViewById(R.id.undo);
        category = settings.getString("category", "sights");
        // The query must be loaded before sD.setQuery and getSelectedCount below, which both use
        // it.
        sD.query = settings.getString("query", "");

        buttonLeftAlert = settings.getBoolean("buttonLeftAlert", false);
        buttonRightAlert = settings.getBoolean("buttonRightAlert", false);
        swipeLeftAlert = settings.getBoolean("swipeLeftAlert", false);
        swipeRightAlert = settings.getBoolean("swipeRightAlert", false);

        setFABCategory();
        mInstance = this;
        // Stored statically because onItemClicked builds its Intent from getAppContext().
        setAppContext(getApplicationContext());
        selectedCardData = sD.getSelectedCardData();
        cardData = sD.getCardData();

        adapter = new CardAdapter(this, cardData);

        // Passing the stored query back in lets sD load its kept data for that city before the
        // badge count is read.
        sD.setQuery(sD.query);
        setMapCount((int) sD.getSelectedCount(sD.query));

        progressbar = (ProgressBar) findViewById(R.id.progressCircle);
        tipText = (TextView) findViewById(R.id.tipText);
        // With no stored query there is nothing to request, so the greeting stays visible;
        // otherwise the tip is hidden while cards load.
        if(sD.query.isEmpty()){
            tipText.setText("Hi traveler!! Find a city to explore by tapping on search button up top..");

        }else {
            tipText.setVisibility(View.GONE);
        }

        flingContainer = (TinderViewAdapter) findViewById(R.id.frame);
        flingContainer.bringToFront();
        flingContainer.setAdapter(adapter);
        flingContainer.setFlingListener(new TinderViewAdapter.onFlingListener() {
            @Override
            public void removeFirstObjectInAdapter() {
                // The card is saved before it is removed, and the undo icon turns active so
                // undoLast can put it back.
                lastCard = cardData.get(0);
                undoButton.setImageResource(R.drawable.undo);
                cardData.remove(0);
                adapter.notifyDataSetChanged();
                // Both active buttons are faded out because the next card starts with no drag.
                rightActiveButton.setAlpha(0);
                leftActiveButton.setAlpha(0);
            }

            @Override
            public void onLeftCardExit(Object dataObject) {
                // A left swipe on a card that is already saved removes it from the saved set and
                // lowers the badge by one, for example from 5 to 4; a card that was not saved
                // leaves both unchanged.
                CardModel c = (CardModel) dataObject;
                for (CardModel card : selectedCardData) {
                    if (card.venueID.equals(c.venueID)) {
                        setMapCount(selectedCardData.size() -1);
                        sD.removeFromSelectedData(c);
                        break;
                    }
                }

                changeTipText();

                Tracker t = ((GoDiscover) getApplication()).getTracker(
                        GoDiscover.TrackerName.APP_TRACKER);

                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Swipe")
                        .setAction("left")
                        .setLabel(c.name)
                        .build());
            }

            @Override
            public void onRightCardExit(Object dataObject) {
                CardModel c = (CardModel) dataObject;
                // Only a venue not yet saved raises the badge and is stored, so swiping right on a
                // duplicate keeps the count as it is.
                if (!sD.alreadyExists(c.venueID)) {
                    setMapCount(selectedCardData.size() + 1);
                    // The save into sD runs off the UI thread in SaveCard, while the badge updates
                    // at once.
                    new SaveCard().execute(c);

                }

                changeTipText();

                Tracker t = ((GoDiscover) getApplication()).getTracker(
                        GoDiscover.TrackerName.APP_TRACKER);

                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Swipe")
                        .setAction("Right")
                        .setLabel(c.name)
                        .setValue(counter)
                        .build());
                counter++;
                // Clearing lastCard and greying the icon makes undoLast do nothing until
                // removeFirstObjectInAdapter records another card.
                lastCard = null;
                undoButton.setImageResource(R.drawable.undo_inactive);
            }

            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter) {
                // Asks for the next page only when every page so far came back full. Example: a
                // first page of 20 venues gives count 20 and lastOffset 0, so requestData(20)
                // runs; if 3 were banned, count is 17, which is not a multiple of 20, and no
                // further page is requested. The loadingItemCount check waits until every image
                // from the previous page has answered.
                if (count > 0 && count % REQUEST_LIMIT == 0 && count != lastOffset && !sD.query.isEmpty() && loadingItemCount == 0) {
                    requestData(count);
                }

            }

            @Override
            public void onScroll(float scrollProgressPercent) {
                View view = flingContainer.getSelectedView();
                rightIndicator = view.findViewById(R.id.item_swipe_right_indicator);
                leftIndicator = view.findViewById(R.id.item_swipe_left_indicator);
                // A positive progress drags right and lights the right indicator, a negative one
                // the left. At 0.5 the right indicator is at alpha 0.5 and scale 1.125, while the
                // left one is at alpha 0 and scale 0.875.
                rightIndicator.setAlpha(scrollProgressPercent > 0 ? scrollProgressPercent : 0);
                leftIndicator.setAlpha(scrollProgressPercent < 0 ? -scrollProgressPercent : 0);
                rightIndicator.setScaleX(1 + scrollProgressPercent * 0.25f);
                rightIndicator.setScaleY(1 + scrollProgressPercent * 0.25f);
                leftIndicator.setScaleX(1 - scrollProgressPercent * 0.25f);
                leftIndicator.setScaleY(1 - scrollProgressPercent * 0.25f);

                // The matching floating button fades in with the drag, and both are hidden when
                // the card is back at rest.
                if (scrollProgressPercent  > 0){
                    rightActiveButton.setAlpha(scrollProgressPercent);
                }else if ( scrollProgressPercent < 0){
                    leftActiveButton.setAlpha(-scrollProgressPercent);
                }else{
                    leftActiveButton.setAlpha(0);
                    rightActiveButton.setAlpha(0);
                }

            }

            @Override
            public void onItemClicked(int itemPosition, Object dataObject) {
                Intent intent = new Intent(ActivityMain.getAppContext(), ActivityDetail.class);
                CardModel c = (CardModel) dataObject;
                // The tapped card is handed over through sD before the detail screen starts.
                sD.setPickedObject(c);

                Tracker t = ((GoDiscover) getApplication()).getTracker(
                        GoDiscover.TrackerName.APP_TRACKER);

                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Swipe")
                        .setAction("Info")
                        .setLabel(c.name)
                        .build());

                startActivity(intent);


            }

            @Override
            public boolean onBeforeLeft() {
                // The first left swipe shows the explanation dialog and returns false so the swipe
                // does not go through; presentDialog sets swipeLeftAlert, so later swipes return
                // true.
                boolean result = true;
                if (!swipeLeftAlert) {
                    presentDialog(true, true);
                    result = false;
                }
                return result;
            }

            @Override
            public boolean onBeforeRight() {
                // Same as onBeforeLeft for the right direction, keyed on swipeRightAlert.
                boolean result = true;
                if (!swipeRightAlert) {
                    presentDialog(false, true);
                    result = false;

                }
                return result;
            }

        });

        if (!sD.query.isEmpty()) {
            // The process's deck may still hold this page from an earlier instance.
            cardData.clear();
            requestData(count);
        }

        // Category names read here are skipped when the topPicks category is active.
        banned = getResources().getStringArray(R.array.banned);

        // A search intent that launched the activity is handled after the deck and the request
        // setup exist.
        handleIntent(getIntent());


        //Appsee
        Appsee.start("YOUR_APPSEE_API_KEY");
        // The device's secure Android ID becomes the Appsee user id.
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Appsee.setUserId(android_id);
    }

    /**
     * ACTION_SEARCH carries typed text, so the country is cleared. ACTION_VIEW comes from a picked
     * suggestion and carries the city in the extra data key and the country in the second text
     * column.
     */
    private void handleIntent(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(Intent.ACTION_SEARCH)) {
                doSearch(intent.getStringExtra(SearchManager.QUERY), "");
            } else if (intent.getAction().equals(Intent.ACTION_VIEW)) {
                doSearch(intent.getStringExtra(SearchManager.EXTRA_DATA_KEY), intent.getStringExtra(SearchManager.SUGGEST_COLUMN_TEXT_2));
            }

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest search intent.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Starts a new search: it cancels queued Volley requests, empties the deck and the selection,
     * resets paging to offset 0 and clears the map bounds before the new request.
     */
    private void doSearch(String newQuery, String extra) {
        SingletonVolley.getInstance().cancellAll();
        cardData.clear();
        selectedCardData.clear();
        adapter.notifyDataSetChanged();
        count = 0;
        lastOffset = 0;
        // The cancelled image requests never answer, so none of them is still loading.
        loadingItemCount = 0;
        sD.mapBounds = null;

        // ACTION_VIEW may give a null country, which becomes an empty string so requestData can
        // test it with equals.
        if(extra != null){
            sD.country = extra;
        }else{
            sD.country = "";
        }

        Log.d(TAG, "Country: " + sD.country);

        SharedPreferences.Editor editor = settings.edit();

        // The my-location entry only searches when a last location is known; otherwise no request
        // is made and onSpot keeps its earlier value, which is still persisted below.
        if(newQuery.equals(getResources().getString(R.string.my_location))){
            if(mLastLocation != null){
                onSpot = true;
                requestData(count);
            }

        }else {
           // The same query reloads its kept cards and is re-requested. A new one is stored,
           // persisted and passed to sD first.
           if( sD.query.equals(newQuery)){
                sD.setQuery(sD.query);
                requestData(count);
            }else {
               sD.query = newQuery;
               editor.putString("query", sD.query);
               onSpot = false;
               sD.setQuery(sD.query);
               requestData(count);
           }
        }

        // The editor also holds the query put above, so one commit persists both values.
        editor.putBoolean("onSpot",onSpot);
        editor.commit();
    }

    /**
     * Puts the saved card back on top and sets undoFlag on the container before the adapter
     * refreshes; a second call does nothing because lastCard is then null.
     */
    public void undoLast(View view) {
        if (lastCard != null) {
            flingContainer.undoFlag = true;
            cardData.add(0, lastCard);
            lastCard = null;
            undoButton.setImageResource(R.drawable.undo_inactive);
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * With pages loaded, the tip points to the map when something is saved and suggests another
     * city when nothing is; before any venues are counted it is hidden.
     */
    public void changeTipText(){
        if(selectedCardData.size() != 0 && count > 0){
            tipText.setText("It is time to explore your selection on map! Tap the map button in top right corner ;)");
            tipText.setVisibility(View.VISIBLE);
        }else if(selectedCardData.size() == 0 && count > 0){
            tipText.setText("Try exploring another city :)");
            tipText.setVisibility(View.VISIBLE);
        }else{
            tipText.setVisibility(View.GONE);
        }
    }

    /**
     * Number of image requests still without a response, as described where it is incremented.
     */
    private int loadingItemCount;

    /**
     * Builds and sends one explore request at the given offset. The listener parses the page,
     * updates the map bounds and sD, and queues one image request per usable venue. Cards reach
     * the adapter in the order their images arrive.
     */
    public void requestData(final int offset) {
        lastOffset = offset;
        if (offset > 0) {
            // For later pages the static items is dropped, so the count == 0 fallback below can
            // only reuse a first page.
            items = null;
        }

        RequestQueue queue = SingletonVolley.getInstance().getRequestQueue();

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("https")
                .authority("api.foursquare.com")
                .appendPath("v2")
                .appendPath("venues")
                .appendPath("explore")
                .appendQueryParameter("client_id", "YOUR_FOURSQUARE_CLIENT_ID")
                .appendQueryParameter("client_secret", "YOUR_FOURSQUARE_CLIENT_SECRET")
                .appendQueryParameter("v", "20150203")
                .appendQueryParameter("section", category)
                .appendQueryParameter("venuePhotos", "1")
                .appendQueryParameter("limit", "" + REQUEST_LIMIT)
                .appendQueryParameter("locale", "en")
                .appendQueryParameter("offset", "" + offset);
        // Location mode sends latitude,longitude sorted by distance and limited to open venues; it
        // falls back to the city text when no location is known.
        if (onSpot && mLastLocation != null) {
            uriBuilder.appendQueryParameter("ll",mLastLocation.getLatitude() + "," + mLastLocation.getLongitude())
                    .appendQueryParameter("sortByDistance", "1")
                    .appendQueryParameter("openNow", "1");

        } else {
            // Example: query Paris with country France gives near=Paris,France; an empty country
            // sends just Paris.
            uriBuilder.appendQueryParameter("near", sD.query +  (sD.country.equals("") ? "" : ("," + sD.country)))
                    .appendQueryParameter("time", "any")
                    .appendQueryParameter("day", "any");
        }

        String url = uriBuilder.build().toString();

        progressbar.setVisibility(View.VISIBLE);
        tipText.setVisibility(View.GONE);
        // The title shows the query at once; the listener may replace it with headerLocation.
        actionBarTitle.setText(sD.query);

        Tracker t = ((GoDiscover) getApplication()).getTracker(
                GoDiscover.TrackerName.APP_TRACKER);

        t.send(new HitBuilders.EventBuilder()
                .setCategory("Cards")
                .setAction("Request")
                .setLabel(sD.query)
                .setValue(offset)
                .build());

        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonResponse) {
                        progressbar.setVisibility(View.GONE);

                        JSONArray newItems = null;

                        try {

                            newItems = jsonResponse.getJSONObject("response").getJSONArray("groups").getJSONObject(0).getJSONArray("items");
                            // count grows by the raw page size here and is lowered later for every
                            // venue that is skipped as banned or already saved.
                            count += newItems.length();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try{

                            JSONObject bounds = null;

                            // cityCenter is reset before parsing, so a response without geocode
                            // leaves it null.
                            sD.cityCenter = null;
                            if(jsonResponse.getJSONObject("response").has("geocode")){
                                bounds = jsonResponse.getJSONObject("response").getJSONObject("geocode").getJSONObject("geometry").getJSONObject("bounds");

                                double cLat = jsonResponse.getJSONObject("response").getJSONObject("geocode").getJSONObject("center").getDouble("lat");
                                double  cLng = jsonResponse.getJSONObject("response").getJSONObject("geocode").getJSONObject("center").getDouble("lng");

                                sD.cityCenter = new LatLng(cLat, cLng);

                            }else{
                                // Without geocode the API's suggested bounds are used, and
                                // headerLocation becomes the query; it is persisted and handed to
                                // sD with the country cleared.
                                bounds = jsonResponse.getJSONObject("response").getJSONObject("suggestedBounds");
                                sD.query = jsonResponse.getJSONObject("response").getString("headerLocation");
                                sD.country="";
                                sD.setQuery(sD.query);
                                actionBarTitle.setText(sD.query);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString("query", sD.query);
                                editor.commit();

                            }

                            double neLat = bounds.getJSONObject("ne").getDouble("lat");
                            double neLng = bounds.getJSONObject("ne").getDouble("lng");
                            double swLat = bounds.getJSONObject("sw").getDouble("lat");
                            double swLng = bounds.getJSONObject("sw").getDouble("lng");

                            // LatLngBounds takes the south-west corner first, then the north-east
                            // one.
                            sD.mapBounds = new LatLngBounds(new LatLng(swLat,swLng), new LatLng(neLat,neLng));
                        }catch (JSONException e){
                            e.printStackTrace();
                        }


                        try {
                            // If this response added nothing to count, the static items from an
                            // earlier first page are shown again and counted; otherwise the new
                            // page replaces them. A failed parse leaves newItems null, so items
                            // stays as it was.
                            if(count == 0) {
                                if (items != null) {
                                    count += items.length();
                                }
                            }else {
                                if (newItems != null) {
                                    items = newItems;
                                }
                            }

                            // Zero after both steps means neither the new page nor a kept one had
                            // venues.
                            if(count == 0){
                                tipText.setText("No results for your search..");
                                tipText.setVisibility(View.VISIBLE);
                            }
                            if (items != null) {
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject c = items.getJSONObject(i);
                                    JSONObject venue = c.getJSONObject("venue");
                                    final String name = venue.getString("name");

                                    // A venue without a category gets an empty one.
                                    JSONArray venueCategories = venue.optJSONArray("categories");
                                    // Only the first category's name is used, both for the banned
                                    // check and on the card.
                                    final String venueCategory = (venueCategories != null && venueCategories.length() > 0) ? venueCategories.getJSONObject(0).getString("name") : "";
                                    if (category.equals("topPicks")) {
                                        boolean isBanned = false;
                                        for (int u = 0; u < banned.length; u++) {
                                            if (banned[u].equals(venueCategory)) {
                                                count--;
                                                isBanned = true;
                                                break;
                                            }
                                        }
                                        if (isBanned) {
                                            continue;
                                        }
                                    }

                                    final String venueId = venue.getString("id");

                                    // A venue already in the saved selection is not shown again,
                                    // and count drops by one for it.
                                    if (sD.alreadyExists(venueId)) {
                                        count--;
                                        continue;
                                    }

                                    // A card needs a photo, so a venue without featured photos is
                                    // left out and the rest of the page goes on.
                                    JSONObject featuredPhotos = venue.optJSONObject("featuredPhotos");
                                    if (featuredPhotos == null || featuredPhotos.getJSONArray("items").length() == 0) {
                                        continue;
                                    }
                                    JSONObject picture = featuredPhotos.getJSONArray("items").getJSONObject(0);
                                    // The photo URL is the prefix, a 500x500 size and the suffix
                                    // joined together.
                                    final String url = picture.getString("prefix") + "500x500" + picture.getString("suffix");

                                    JSONObject location = venue.getJSONObject("location");
                                    final double lat = location.getDouble("lat");
                                    final double lng = location.getDouble("lng");

                                    final String address;
                                    if (location.has("address")) {
                                        address = location.getString("address");
                                    } else {
                                        address = "";
                                    }

                                    float rating = 0;
                                    int priceTier = 0;
                                    String openStatus = "";
                                    String venueUrl = "";

                                    if (venue.has("rating")) {
                                        // The rating is read as a string and parsed, so a
                                        // non-numeric value would throw NumberFormatException,
                                        // which the JSONException handler does not catch.
                                        rating = Float.parseFloat(venue.getString("rating"));
                                    }
                                    if (venue.has("price")) {
                                        priceTier = venue.getJSONObject("price").getInt("tier");
                                    }
                                    if (venue.has("hours") && venue.getJSONObject("hours").has("status")) {
                                        openStatus = venue.getJSONObject("hours").getString("status");
                                    }

                                    if (venue.has("url")) {
                                        venueUrl = venue.getString("url");
                                    }

                                    // Final copies are needed because the image listener captures
                                    // them.
                                    final float fRating = rating;
                                    final int fPriceTier = priceTier;
                                    final String fOpenStatus = openStatus;
                                    final String fURL = venueUrl;

                                    // Incremented per image request and decremented when it
                                    // arrives or fails, so onAdapterAboutToEmpty waits until every
                                    // requested image has answered.
                                    loadingItemCount++;

                                    // Volley treats a max width and height of 0 as no limit, so
                                    // the bitmap is decoded at its full size.
                                    ImageRequest request = new ImageRequest(url,
                                            new Response.Listener<Bitmap>() {
                                                @Override
                                                public void onResponse(Bitmap response) {
                                                    CardModel newCardData = new CardModel(name, url, new LatLng(lat, lng), address, venueCategory, fRating, fPriceTier, fOpenStatus, venueId);
                                                    newCardData.url = fURL;
                                                    newCardData.bitmap = response;
                                                    // The count drops before the add, so the adapter
                                                    // refresh that add starts already sees one fewer
                                                    // image pending.
                                                    loadingItemCount--;
                                                    adapter.add(newCardData);
                                                }
                                            }, 0, 0, null,
                                            new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    // A failed image still lowers the count but adds no
                                                    // card, so that venue never appears.
                                                    loadingItemCount--;
                                                }
                                            });

                                    SingletonVolley.getInstance().addToRequestQueue(request);

                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure shows the same message as an empty result.
                progressbar.setVisibility(View.GONE);
                tipText.setText("No results for your search..");
                tipText.setVisibility(View.VISIBLE);

            }
        });

        queue.add(getRequest);

    }

    /**
     * Inflates the menu, draws the map badge from mNotifCount, and wires the search view to this
     * activity's searchable info.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);

        final MenuItem item = menu.findItem(R.id.badge);
        MenuItemCompat.setActionView(item, R.layout.button_map_counter);
        View badge = MenuItemCompat.getActionView(item);
        if (badge != null) {
            TextView badgeText = (TextView) badge.findViewById(R.id.hotlist_hot);
            badge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayMap(null);
                }
            });
            badgeText.setText(String.valueOf(mNotifCount));

            // A zero count hides the number but keeps the badge button, which still opens the map.
            if (mNotifCount == 0){
                badgeText.setVisibility(View.INVISIBLE);
            }else{
                badgeText.setVisibility(View.VISIBLE);
            }
        }

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final MenuItem searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);


        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false lets the SearchView submit through its searchable info, which
                // arrives back here as an ACTION_SEARCH intent.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Removes the leading space put in by the focus listener once real text follows
                // it: " P" becomes "P", while a lone " " is left as it is.
                if (s.length() > 1 && s.charAt(0) == ' ') {
                    searchView.setQuery(s.substring(1), false);
                }
                return false;
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String query = searchView.getQuery().toString();
                // An empty query is replaced with a single space whenever focus changes.
                if (query.equals("")) {
                    query = " ";
                }
                searchView.setQuery(query, false);
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Logs the map action with the selection size, then opens the map screen.
     */
    public void displayMap(View view) {

        Tracker t = ((GoDiscover) getApplication()).getTracker(
                GoDiscover.TrackerName.APP_TRACKER);

        t.send(new HitBuilders.EventBuilder()
                .setCategory("ActionBar")
                .setAction("Map")
                .setLabel(sD.query)
                .setValue(selectedCardData.size())
                .build());

        Intent intent = new Intent(this, ActivityMap.class);
        startActivity(intent);
    }


    /**
     * Does nothing on an empty deck. After the first tap the right indicator is lit and the card
     * is sent right; the first tap only shows the explanation dialog.
     */
    public void right(View view) {
        if(cardData.size() != 0) {
            if (buttonRightAlert) {
                View selectedView = flingContainer.getSelectedView();
                selectedView.findViewById(R.id.item_swipe_right_indicator).setAlpha(1f);

                flingContainer.selectRight();

            } else {
                presentDialog(false, false);
            }
        }
    }

    /**
     * Mirror of right for the left button, keyed on buttonLeftAlert.
     */
    public void left(View view) {
        if(cardData.size() != 0) {
            if (buttonLeftAlert) {
                View selectedView = flingContainer.getSelectedView();
                selectedView.findViewById(R.id.item_swipe_left_indicator).setAlpha(1f);

                flingContainer.selectLeft();

            } else {
                presentDialog(true, false);
            }
        }
    }

    /**
     * Explains the action once for the top card. The matching flag is set and persisted before the
     * dialog shows, so cancelling still counts as seen. No dialog appears when the adapter has no
     * top card.
     */
    private void presentDialog(final boolean isLeft, boolean isSwipe) {
        CardModel c = adapter.getItem(0);
        if (c != null) {

            String title;
            String content;
            String positiveText;
            SharedPreferences.Editor editor = settings.edit();

            if(isSwipe) {
                if (isLeft) {
                    swipeLeftAlert = true;
                    editor.putBoolean("swipeLeftAlert", true);
                    content = "Swiping a picture to the left indicates you're not interested in this ";
                } else {
                    swipeRightAlert = true;
                    editor.putBoolean("swipeRightAlert", true);
                    content = "Swiping a picture to the right indicates you want to visit this ";
                }
            }else {
                if (isLeft) {
                    buttonLeftAlert = true;
                    editor.putBoolean("buttonLeftAlert", true);
                    content = "Tapping the X indicates you're not interested in this ";
                } else {
                    buttonRightAlert = true;
                    editor.putBoolean("buttonRightAlert", true);
                    content = "Tapping the heart indicates you want to visit this ";

                }
            }
            editor.commit();

            // The left and right actions take different wording, and the message ends with the top
            // card's category in lower case.
            if (isLeft) {
                title = "Not interested?";
            } else {
                title = "Want to visit?";
            }

            if (isLeft) {
                positiveText = "Not interested?";
            } else {
                positiveText = "Visit?";
            }

            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(title)
                    .content(content + c.category.toLowerCase())
                    .positiveText(positiveText)
                    .negativeText("Cancel")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // Confirming carries out the action that was held back, lighting its
                            // indicator first as the buttons do.
                            if (isLeft) {
                                View view = flingContainer.getSelectedView();
                                view.findViewById(R.id.item_swipe_left_indicator).setAlpha(1f);

                                flingContainer.selectLeft();
                            } else {
                                View view = flingContainer.getSelectedView();
                                view.findViewById(R.id.item_swipe_right_indicator).setAlpha(1f);

                                flingContainer.selectRight();
                            }
                        }
                    })
                    .dismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Any dismissal while no fling animation runs moves the card back to
                            // rest, so a card half-dragged before the dialog does not stay off
                            // center.
                            if (!flingContainer.isAnimationRunning) {
                                flingContainer.animateCardReset(200);
                            }
                        }
                    }).show();
        }
    }

    /**
     * Saves one card into the selection for the current query on a background thread; only the
     * first parameter is used.
     */
    private class SaveCard extends AsyncTask<CardModel, Integer, String> {
        @Override
        protected String doInBackground(CardModel... params) {
            CardModel c = params[0];
            sD.addToSelectedData(c, sD.query);
            return "Card saved";
        }
    }

    /**
     * Static handles set in onCreate, which other code can reach without a reference to this
     * activity.
     */
    private static Context mAppContext;
    private static ActivityMain mInstance;

    public static ActivityMain getInstance() {
        return mInstance;
    }

    public static Context getAppContext() {
        return mAppContext;
    }

    /**
     * An instance method that writes the static field, so the value is shared by every instance.
     */
    public void setAppContext(Context mAppContext) {
        this.mAppContext = mAppContext;
    }


    /**
     * Reads the saved count again for the current query, so the badge matches any changes made on
     * other screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setMapCount((int) sD.getSelectedCount(sD.query));
    }

    /**
     * Shows the categories with the current one preselected. A choice updates the icon, is
     * persisted and reruns the current query from offset 0 with an empty country.
     */
    public void selectCategory(View view) {
        new MaterialDialog.Builder(this)

                .title("Select category")
                .items(R.array.categories)
                .itemsCallbackSingleChoice(
                        (getPositionOfCurrentCategory()),
                        new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                category = text.toString();
                                setFABCategory();
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString("category", category);
                                editor.commit();
                                if(sD.query != null && !sD.query.isEmpty()){
                                    doSearch(sD.query, "");
                                }
                                return true;
                            }
                        })
                .show();
    }

    /**
     * Linear search over the categories array; returns -1 when the stored category is not in it.
     */
    public int getPositionOfCurrentCategory() {
        String[] categories = getResources().getStringArray(R.array.categories);
        int position = -1;
        for (int i = 0; i < categories.length; i++) {
            if (categories[i].equals(category)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * The switch positions must follow the order of R.array.categories; -1 or any position above 8
     * falls back to the top icon.
     */
    public void setFABCategory() {
        ImageButton fab = (ImageButton) findViewById(R.id.categorySelect);
        int icon = 0;

        switch (getPositionOfCurrentCategory()) {
            case 0:
                icon = R.drawable.local_restaurant;
                break;
            case 1:
                icon = R.drawable.local_bar;
                break;
            case 2:
                icon = R.drawable.local_cafe;
                break;
            case 3:
                icon = R.drawable.local_mall;
                break;
            case 4:
                icon = R.drawable.palette;
                break;
            case 5:
                icon = R.drawable.outdoors;
                break;
            case 6:
                icon = R.drawable.sights;
                break;
            case 7:
                icon = R.drawable.trending;
                break;
            case 8:
                icon = R.drawable.top;
                break;
            default:
                icon = R.drawable.top;

        }
        fab.setImageResource(icon);
    }
    /**
     * Connecting here leads to onConnected, which supplies the location that my-location searches
     * need.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a connected client is disconnected.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    @Override
    public void onConnected(Bundle bundle) {

        // The last known location may be null, and in that case my-location searches do nothing
        // and requestData uses the city text.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                mGoogleApiClient);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The connection to Google Play services was lost for some reason.
        Log.i(TAG, "Connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Refer to the javadoc for ConnectionResult to see what error codes might be returned in
        // onConnectionFailed.
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }


}
