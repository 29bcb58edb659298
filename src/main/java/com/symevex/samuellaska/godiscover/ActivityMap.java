package com.symevex.samuellaska.godiscover;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.appsee.Appsee;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Map screen for the cards selected in SingletonData. It draws them as clustered photo markers,
 * follows the user's location to add up walking distance, and logs each venue the user comes
 * within 200 m of.
 */
public class ActivityMap extends ActionBarActivity implements ClusterManager.OnClusterClickListener<CardModel>, ClusterManager.OnClusterInfoWindowClickListener<CardModel>, ClusterManager.OnClusterItemClickListener<CardModel>, ClusterManager.OnClusterItemInfoWindowClickListener<CardModel>, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private FloatingActionButton birdViewButton;    //zoom out FAB

    protected static final String TAG = "MAP"; //global tag for logging
    /**
     * Shared by every instance and both values are in milliseconds. Other apps' location requests
     * can deliver fixes as often as every 16 ms, so onLocationChanged has to stay cheap.
     */
    private static final LocationRequest REQUEST = LocationRequest.create() //to see users position on map
            .setInterval(30000)         //interval when updates come in (30s)
            .setFastestInterval(16)    //max frequency at which updates come in (60Hz)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    /**
     * In pixels, applied on every side of the bounds when a cluster is clicked.
     */
    public static final int ZOOM_PADDING = 200; //empty space when map zooms into location bounds
    /**
     * False until the first camera change. That first change runs zoomToAllMarkers(false) and sets
     * this to true, so the automatic zoom happens only once.
     */
    private boolean initialAnimation = false;   //initial map drop - immediate or with animation
    private boolean gps_enabled = false;        //if GPS is enabled or not
    private boolean network_enabled = false;    //if WI-FI is enabled or not
    /**
     * Set by mapCallback when the zoom-to-all animation ends or is cancelled. Until then,
     * onCameraChange does not evaluate the bird-view button.
     */
    private boolean finishedAnimation = false;

    private ClusterManager<CardModel> mClusterManager;
    private GoogleApiClient mGoogleApiClient;
    private GoogleMap mMap;                                                 //Android Google map object

    /**
     * Metres, summed from per-fix rounded steps. It is never reset, so each onStop sends the
     * running total since onCreate.
     */
    private int distanceTravelled;              //How much did the user walk
    /**
     * Null until the first fix after each start, since onStop clears it. That first fix logs the
     * distance to the city centre instead of adding to distanceTravelled. goToMyLocation also
     * overwrites it.
     */
    private Location lastLocation;              //where the users was last time
    private Toolbar toolbar;
    private SwitchCompat sC;                    //actionbar switch
    private SingletonData sD;
    /**
     * Each venue is logged at most once per activity instance. Entries are matched by exact
     * latitude and longitude equality.
     */
    private ArrayList<LatLng> visitedVenues;              //list of venues user went to (200m from them)
    private ArrayList<CardModel> cardData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        sD = SingletonData.getInstance(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar_map);     //toolbar (actionbar)
        setSupportActionBar(toolbar);                           //set toolbar as actionbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);  //display back button

        TextView titleView = (TextView) findViewById(R.id.toolbar_map_title);
        titleView.setText(sD.query + " map");                 //set toolbar title to searched name
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomToAllMarkers(true);                 //if clicked on title > zoom to all markers
            }
        });

        visitedVenues = new ArrayList<LatLng>();         //venues the user came within 200m of
        ArrayList<CardModel> locationList = sD.getSelectedCardData();
        // cardData is only assigned when SingletonData returns a list.
        if (locationList != null){                      //if locationList isn't null >
            cardData = locationList;
        }

        checkForGPS(false);

        birdViewButton = (FloatingActionButton) findViewById(R.id.city);
        // onCameraChange fades the button in only while alpha is exactly 0, so once shown it stays
        // visible.
        birdViewButton.setAlpha(0f);                    //hidden until some markers are off screen
    }

    /**
     * Updates gps_enabled. It shows the settings dialog only when asked to and GPS is off;
     * onCreate passes false, so the dialog can only come from onResume.
     */
    private void checkForGPS(boolean showDialog) {
        LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE); //checks if GPS location services are turned on or off

        // If the query throws, gps_enabled keeps its previous value.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);   //see if GPS is enabled
        } catch (Exception ex) {
        }

        if(!gps_enabled&&showDialog)
            displayGPSDialog();
    }

    private void displayGPSDialog(){                        //MaterialDialog that gets displayed to user when GPS is turned off
        new MaterialDialog.Builder(this)
                .title("Location turned off")
                .content("To see your position on map, enable location in settings")
                .positiveText("Go to settings")
                .negativeText("Cancel")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(myIntent);
                    }
                })
                .show();
    }

    /**
     * Needs mMap to be set. The saved bounds are also what zoomToAllMarkers falls back to when
     * there are no cards.
     */
    public void viewAsList(View view) {
        sD.mapBounds = mMap.getProjection().getVisibleRegion().latLngBounds;        //save bounds of map to zoom to same position in ActivityGrid
        final Intent intent = new Intent(this, ActivityGrid.class);     //switch back to ActivityGrid
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        setUpMapIfNeeded();
        // The client is built once and reconnected on every start, because onStop disconnects it.
        // Location updates are requested again in onConnected.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)                //mGOOGLE.. needs to be init
                    .addApi(LocationServices.API)                               //connect Google Play services
                    .addConnectionCallbacks(this)                               //connection and suspended
                    .addOnConnectionFailedListener(this)                        //failed connection listener
                    .build();

            mGoogleApiClient.connect();
        }
        else{
            mGoogleApiClient.connect();
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        if(mGoogleApiClient!=null) {
            mGoogleApiClient.disconnect();
        }
        // Fixes stop here, so the way to the next fix after a start is not counted as walked.
        lastLocation = null;

        // Sent only when some distance was walked, with the value in metres. Example: two stops
        // after 120 m and then 80 m more send 120 and then 200.
        if(distanceTravelled>0&&sD!=null&&sD.query!=null) {
            Tracker t = ((GoDiscover) getApplication()).getTracker(GoDiscover.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Map")
                    .setAction("Walking")
                    .setLabel(sD.query)
                    .setValue(distanceTravelled)
                    .build());                          //remember how much user walked when leaving map activity
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only re-checked while it is off. Once found on, it is not re-read here.
        if(!gps_enabled){
            checkForGPS(true);                              //check if GPS got turned off or on
        }

        // A card picked on this screen before going to ActivityDetail makes the map zoom to that
        // card at level 16 on return.
        if(sD.getPickedObject()!=null){                 //if already picked a CardModel (ActivityDetail) - then zoom to it
            CardModel card = sD.getPickedObject();
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(card.position, 16f));
        }
        else if(mClusterManager!=null){
            mClusterManager.clearItems();
            // A card whose photo is still loading joins when it arrives; one whose photo failed
            // stays off, as in setUpClusterer.
            for(CardModel c : cardData){
                if(c.bitmap!=null) {
                    mClusterManager.addItem(c);
                }
            }
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mMap.getProjection().getVisibleRegion().latLngBounds,1));
        }

        if(sC!=null) {
            sC.setChecked(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    private void setUpMapIfNeeded() {                                                   //if the map is null, it needs to be recreated
        if (mMap == null) {
            // getMap() can return null before Play services are ready. setUpMap then waits until a
            // later onStart finds a map.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

            if (mMap != null) {
                setUpMap();
            }
        }
    }

    private void setUpMap() {                                                           //map fine tuning settings
        // Draws the user's position dot; this needs the location permission.
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setCompassEnabled(false);                                  //disable compass
        mMap.getUiSettings().setZoomControlsEnabled(false);                             //disable zoom controls
        mMap.getUiSettings().setMyLocationButtonEnabled(false);                         //disable default location button
    }

    @Override
    public void onLocationChanged(Location location) {                                  //if user changed location and update his distance
        // First fix with a known city centre: log the distance from it in whole km. Example: 2600
        // m / 1000 = 2.6, which rounds to 3.
        if(lastLocation==null&&sD.cityCenter!=null){
            Location cityLocation = new Location("gps");
            cityLocation.setLatitude(sD.cityCenter.latitude);
            cityLocation.setLongitude(sD.cityCenter.longitude);
            int distance = Math.round((location.distanceTo(cityLocation))/1000);

            Tracker t = ((GoDiscover) getApplication()).getTracker(GoDiscover.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Map")
                    .setAction("Distance")
                    .setLabel(sD.query)
                    .setValue(distance)
                    .build());                          //distance of the user from the city center in km

            Appsee.setLocationDescription(sD.query);
            Appsee.setLocation(location.getLatitude(), location.getLongitude(), 0f,0f);

            lastLocation = location;
        }
        else if (lastLocation != null) {
            // Each fix adds its own rounded step in metres. Example: 12.4 m adds 12, and a 0.4 m
            // jitter adds 0.
            distanceTravelled += Math.round(location.distanceTo(lastLocation));
            for (CardModel c : cardData){               //check if user is in some venues neighbourhood and create analytics
                float[] results = new float[1];
                Location.distanceBetween(c.position.latitude,c.position.longitude,location.getLatitude(),location.getLongitude(),results);
                if(results[0]<200){
                    boolean alreadyVisited = false;
                    if(visitedVenues.size()>0) {
                        for (LatLng v : visitedVenues) {
                            // Exact comparison works because the stored entries are the cards' own
                            // positions.
                            if (v.latitude == c.position.latitude && v.longitude == c.position.longitude) {
                                alreadyVisited = true;
                                break;
                            }
                        }
                    }
                    if(!alreadyVisited) {
                        visitedVenues.add(c.position);
                        Tracker t = ((GoDiscover) getApplication()).getTracker(GoDiscover.TrackerName.APP_TRACKER);
                        t.send(new HitBuilders.EventBuilder()
                                .setCategory("Map")
                                .setAction("Visit")
                                .setLabel(c.name)
                                .build());
                    }
                }
            }
        }
        // Every fix becomes the reference for the next step, including when cityCenter is null and
        // nothing was logged.
        lastLocation = location;
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        // Updates are requested on every connect. The clusterer is built only once because
        // mClusterManager survives stop and start.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, REQUEST, this);

        if (mClusterManager == null) {
            setUpClusterer();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Needs mMap and cardData to be set. mClusterManager must be assigned before PlaceRenderer is
     * created, because its constructor reads it. Cards without a bitmap join the map only after
     * their photo downloads; a failed download leaves them off.
     */
    private void setUpClusterer() {                                                     //called when map is initialized
        mClusterManager = new ClusterManager<CardModel>(this, mMap);
        mClusterManager.setRenderer(new PlaceRenderer());
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterInfoWindowClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);

        for(final CardModel c : cardData){             //add markers for every card
            if(c.bitmap==null) {
                int maxHeight = 0; //0 because we want full size
                int maxWidth = 0;

                ImageRequest request = new ImageRequest(c.photo, new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        c.bitmap = response;
                        mClusterManager.addItem(c);
                    }
                }, maxWidth, maxHeight, null, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                    }
                });

                // Access the RequestQueue through your singleton class.
                SingletonVolley.getInstance().addToRequestQueue(request);
            }
            else{
                mClusterManager.addItem(c);
            }
        }

        // The ClusterManager needs camera and marker events to recluster, to hand camera changes
        // to PlaceRenderer, and to dispatch clicks to the listeners set above.
        mMap.setOnCameraChangeListener(mClusterManager);
        mMap.setOnMarkerClickListener(mClusterManager);
    }

    @Override
    public boolean onClusterClick(Cluster<CardModel> cluster) {

        Tracker t = ((GoDiscover) getApplication()).getTracker(GoDiscover.TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Markers")
                .setAction("Cluster Click")
                .setValue(cluster.getItems().size())
                .build());


        LatLngBounds.Builder builder = new LatLngBounds.Builder();              //find new camera bounds so that markers look nice
        for (CardModel item : cluster.getItems()) {
            builder.include(item.position);
        }
        final LatLngBounds bounds = builder.build();
        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, ZOOM_PADDING));

        return true;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<CardModel> cluster) {
        // Does nothing
    }

    @Override
    public boolean onClusterItemClick(CardModel c) {                        //marker got clicked

        Tracker t = ((GoDiscover) getApplication()).getTracker(GoDiscover.TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Markers")
                .setAction("Single Click")
                .setLabel(c.name)
                .build());


        final Intent intent = new Intent(this, ActivityDetail.class);       //switch to ActivityDetail and store picked card in SingletonData
        sD.setPickedObject(c);
        startActivity(intent);

        return true;
    }

    @Override
    public void onClusterItemInfoWindowClick(CardModel c) {
        // Does nothing
    }

    /*
        AUX FUNCTIONS
     */

    public void zoomToAllMarkers(boolean animate){
        Tracker t = ((GoDiscover) getApplication()).getTracker(GoDiscover.TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder()
                .setCategory("FABs")
                .setAction("All Markers")
                .build());


        //zoom camera so that all markers are visible
        if(cardData.size()>0) {
            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (CardModel c : cardData) {
                builder.include(c.position);
            }
            final LatLngBounds bounds = builder.build();

            /*
            set padding bottom to 200 because it represents FAB button +
            leaves room for user to zoom out if only a few markers are shown in edge of map
             */
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;

            // The instant jump is followed by the animation below with 170 px padding instead of
            // 200, so the view eases slightly inward. Example: a 1920 px tall screen gives a 1720
            // px area. Only this path reports to mapCallback.
            if(!animate) {          //to instantly jump to bounds
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height - 200, 200));
            }

            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height - 200, 170), 1000, mapCallback);
        }
        else{                               //in case cardData is empty use bounds that were set on ActivityGrid
            if(sD.mapBounds!=null){
                if(!animate){
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(sD.mapBounds,200));
                }
                // No mapCallback here, so finishedAnimation is not set on this path.
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(sD.mapBounds,170));
            }
        }
    }

    public void viewDestination(View view) {
        zoomToAllMarkers(true);
    }

    public void goToMyLocation(View view) {                                                //zoom user location
        // gps_enabled is the value from the last check, not a live reading.
        if (gps_enabled && mGoogleApiClient != null && mGoogleApiClient.isConnected()) {

            Tracker t = ((GoDiscover) getApplication()).getTracker(GoDiscover.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("FABs")
                    .setAction("My Location")
                    .build());


            lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (lastLocation != null) {
                animateToCurrentLocation(lastLocation);
            }
        }else{
            displayGPSDialog();
        }
    }

    /**
     * A cancelled zoom counts as finished, so an interrupted animation still lets the bird-view
     * button logic run.
     */
    GoogleMap.CancelableCallback mapCallback = new GoogleMap.CancelableCallback(){
        @Override
        public void onFinish() {
            finishedAnimation = true;
        }

        @Override
        public void onCancel() {
            finishedAnimation = true;
        }
    };

    public void animateToCurrentLocation(Location lastLocation){
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()))      // Sets the center of the map
                .zoom((mMap.getMaxZoomLevel()/4f)*3f)
                .build();                   // Creates a CameraPosition from the builder
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /*
        Draw markers
     */

    private class PlaceRenderer extends DefaultClusterRenderer<CardModel> implements GoogleMap.OnCameraChangeListener{
        private final IconGenerator mIconGenerator = new IconGenerator(getApplicationContext());
        private final IconGenerator mClusterIconGenerator = new IconGenerator(getApplicationContext());
        private final ImageView mImageView;
        private final ImageView mClusterImageView;
        private final int mDimension;

        /**
         * Single markers share one ImageView and clusters share one layout. Each icon is rendered
         * to a bitmap before the view is reused.
         */
        public PlaceRenderer() {
            super(getApplicationContext(), mMap, mClusterManager);

            View multiProfile = getLayoutInflater().inflate(R.layout.view_marker_multi, null);
            mClusterIconGenerator.setContentView(multiProfile);
            mClusterImageView = (ImageView) multiProfile.findViewById(R.id.image);

            mImageView = new ImageView(getApplicationContext());
            mDimension = (int) getResources().getDimension(R.dimen.custom_profile_image);
            mImageView.setLayoutParams(new ViewGroup.LayoutParams(mDimension, mDimension));
            int padding = (int) getResources().getDimension(R.dimen.custom_profile_padding);
            mImageView.setPadding(padding, padding, padding, padding);
            mIconGenerator.setContentView(mImageView);
        }

        @Override
        protected void onBeforeClusterItemRendered(CardModel c, MarkerOptions markerOptions) {
            // Draw a single place.
            // Set the info window to show its name.
            mImageView.setImageBitmap(c.bitmap);
            Bitmap icon = mIconGenerator.makeIcon();
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon)).title(c.name);
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<CardModel> cluster, MarkerOptions markerOptions) {
            // Draw multiple places.
            List<Drawable> profilePhotos = new ArrayList<Drawable>(Math.min(4, cluster.getSize()));
            int width = mDimension;
            int height = mDimension;

            for (CardModel p : cluster.getItems()) {
                // Draw 4 at most.
                if (profilePhotos.size() == 4) break;
                Drawable drawable = new BitmapDrawable(p.bitmap);
                drawable.setBounds(0, 0, width, height);
                profilePhotos.add(drawable);
            }
            ViewMarkerMulti multiDrawable = new ViewMarkerMulti(profilePhotos);
            multiDrawable.setBounds(0, 0, width, height);

            mClusterImageView.setImageDrawable(multiDrawable);
            // The label is the item count, for example "7".
            Bitmap icon = mClusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()));
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Render as cluster only when it holds more than one item.
            return cluster.getSize() > 1;
        }

        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            // The first camera change, the map's initial position, jumps to show all markers.
            if(!initialAnimation) {
                zoomToAllMarkers(false);
                initialAnimation = true;
            }
            else if(finishedAnimation&&birdViewButton.getAlpha()==0){
                LatLngBounds llb = mMap.getProjection().getVisibleRegion().latLngBounds;

                for (CardModel c : cardData) {                  //zoom out button
                    // One card outside the visible region is enough. The button slides up by its
                    // own height while fading in.
                    if (!llb.contains(c.position)) {      // not all markers are visible
                        birdViewButton.setTranslationY(birdViewButton.getHeight());
                        birdViewButton.animate().alpha(1).translationY(0).setDuration(500);
                        return;
                    }
                }
            }
        }
    }

}
