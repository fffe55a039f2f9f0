/*
 * Shows the districts for the selected tab, tours or contests, as map markers, and loads them
 * through a list fragment that has no view of its own. onCreate sets up the views, tabs and lists,
 * then asks for the browse list. Each response is stored in defaultResults or searchResults, and
 * refreshMap redraws the markers once the map exists. onMapReady draws whatever arrived earlier.
 * Tapping a marker's info window opens that district's tour or contest list. Zooming the map out
 * far enough can trigger a wider load. mapMarkers and markerDistricts stay index-aligned so that
 * each marker maps back to its district.
 */
package com.melleza.activities;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.base.AppUtils;
import app.base.BaseActivity;

import app.model.District;

import app.district.ToursAndContestsListFragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.melleza.R;
import com.melleza.core.AppContext;
import com.melleza.widgets.CustomEditText;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Map-and-list screen for tours and contests. The fragment fetches districts and reports back
 * through onDistrictsLoaded or onDistrictError. Whether searchContainer is visible decides search
 * mode versus browse mode everywhere.
 */
public class ActiveToursAndContestsActivity extends BaseActivity
        implements ToursAndContestsListFragment.DistrictCallbacks {


    private LinearLayout searchContainer;
    private CustomEditText searchEditText;
    private ConstraintLayout rootLayout;
    private ImageView searchIcon;
    private Toolbar toolbar;
    private TabLayout tabLayout;
    /**
     * Null until onMapReady; refreshMap checks it, so results that arrive earlier are stored but
     * not drawn.
     */
    private GoogleMap map;

    /**
     * Performs the district requests. loadList calls it directly, so addListFragment has to run
     * before the first loadData in onCreate.
     */
    private ToursAndContestsListFragment listFragment;
    /**
     * Set once the camera idles at zoom 2 while browse results are loaded. While it is true,
     * zooming out no longer triggers idle loads.
     */
    private boolean zoomRequestSent;
    /**
     * Only the result at index 0 can clear this flag. If that district has no usable coordinates,
     * the flag stays set and carries over to the next draw.
     */
    private boolean initialFocusPending;
    /**
     * Records whether the latest request came from the camera-idle listener. If it did,
     * updateMarkers leaves the camera where it is and addMapMarkers pans to the markers' centre
     * instead of fitting their bounds.
     */
    private boolean fetchFromMapIdle;
    /**
     * Radius sent with browse loads; keyword searches send 0 instead.
     */
    private int defaultRadius;
    /**
     * Tag of the selected tab, "tour" or "contest". It is sent as search-type with every request,
     * and openItem uses it to decide which list to open.
     */
    private String searchType;

    /**
     * Integer zoom seen at the previous camera idle. Starting at 2 means the first idle at a
     * closer zoom does not count as zooming out.
     */
    private int lastZoom = 2;

    /**
     * Latest browse-mode response. It doubles as a cache: loadData(false) redraws it without a new
     * request.
     */
    private ArrayList defaultResults;
    private ArrayList searchResults;

    /**
     * Index-aligned with markerDistricts: the marker at index i was drawn for the district at
     * index i, which the info-window click relies on.
     */
    private ArrayList mapMarkers;
    private ArrayList markerDistricts;
    /**
     * Collects marker positions during one draw. It is rebuilt on each draw so earlier results
     * don't widen the bounds.
     */
    private LatLngBounds.Builder boundsBuilder;

    /*****************************************************************************************************************************************************************************************
     ********************************************************************************    onCreate    ***************************************************************************
     *****************************************************************************************************************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A logged-out user stops setup here, before the layout is set, so none of the view fields
        // are assigned.
        if (isLoggedOut()) {
            return;
        }

        setContentView(R.layout.activity_active_tours_and_contests);

        toolbar = findViewById(R.id.toolbar);
        searchContainer = findViewById(R.id.searchContainer);
        rootLayout = findViewById(R.id.rootLayout);
        searchEditText = findViewById(R.id.searchEditText);
        searchIcon = findViewById(R.id.searchIcon);
        tabLayout = findViewById(R.id.tabLayout);

        SupportMapFragment mapFragment = (SupportMapFragment) this.getSupportFragmentManager().findFragmentById(R.id.mapFragment);

        applyStatusBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimary));

        // Hides the search bar, so the first load runs in browse mode.
        setupSearchViews();

        setupDrawer(true);

        // Sets searchType to "tour", which loadList sends with the first request.
        setupTabs();

        // The lists must exist before loadData, which reads defaultResults.size(), and before any
        // response arrives.
        mapMarkers = new ArrayList();
        markerDistricts = new ArrayList();
        defaultResults = new ArrayList();
        searchResults = new ArrayList();
        defaultRadius = 25;
        initialFocusPending = true;

        addListFragment();
        mapFragment.getMapAsync(mapReadyCallback);
        // defaultResults is still empty here, so this sends a browse request with a radius of 25
        // whenever a network is available.
        loadData(false);
    }


    /*****************************************************************************************************************************************************************************************
     ********************************************************************************    mapReadyCallback    ***************************************************************************
     *****************************************************************************************************************************************************************************************/
    /**
     * Keeps the ready map, applies its style and registers the map listeners.
     */
    OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            // Stored before the listeners and marker drawing, because both use the field.
            map = googleMap;
            map.setMapStyle(new MapStyleOptions(getResources().getString(R.string.map_style)));
            setupMapListeners();
            // Draws results that arrived before the map was ready; refreshMap skipped drawing them
            // while map was null.
            addMapMarkers();
        }
    };


    /*****************************************************************************************************************************************************************************************
     ********************************************************************************    addMapMarkers    ***************************************************************************
     *****************************************************************************************************************************************************************************************/
    private void addMapMarkers() {

        // Copies the list for the current mode. An empty list leaves the map and camera untouched.
        ArrayList results = new ArrayList();

        if (searchContainer.getVisibility() == View.VISIBLE) {
            results.addAll(searchResults);
        } else {
            results.addAll(defaultResults);
        }

        if (results.size() > 0) {
            this.boundsBuilder = new LatLngBounds.Builder();

            for (int i = 0; i < results.size(); i++) {
                District district = (District) results.get(i);

                // A district with a missing or empty latitude or longitude string gets no marker.
                if (district == null ||
                        district.getLatitude() == null || district.getLatitude().isEmpty() ||
                        district.getLongitude() == null || district.getLongitude().isEmpty()) {
                    continue;
                }

                MarkerOptions markerOptions = null;
                LatLng location = null;

                try {
                    // A coordinate that doesn't parse as a number throws here and leaves location
                    // null, so the district is skipped below.
                    location = new LatLng(Double.valueOf(district.getLatitude()), Double.valueOf(district.getLongitude()));

                    // Without a name, the title falls back to the R.string.hospital text.
                    String title = getResources().getString(R.string.hospital);
                    if (district.getName() != null && !district.getName().isEmpty()) {
                        title = district.getName();
                    }

                    String snippet = district.getDescription();
                    // A description longer than 45 characters is cut to 42 characters plus "...".
                    // For example, 60 characters become a 45-character snippet, while exactly 45
                    // stays whole.
                    if (snippet != null && snippet.length() > 45) {
                        snippet = snippet.substring(0, 42) + "...";
                    }

                    markerOptions = new MarkerOptions()
                            .position(location)
                            .title(title)
                            .snippet(snippet)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red_white_bg));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A marker is added only when both the position and the options were built, which
                // keeps mapMarkers and markerDistricts the same length.
                if (location != null && markerOptions != null) {
                    Marker marker = map.addMarker(markerOptions);
                    this.boundsBuilder.include(location);

                    mapMarkers.add(marker);
                    markerDistricts.add(district);

                    if (i == 0 && initialFocusPending) {
                        marker.showInfoWindow();
                        initialFocusPending = false;
                    }
                }
            }

            // Results without usable coordinates add no marker and leave the camera where it is.
            if (mapMarkers.isEmpty()) {
                return;
            }

            // A direct load fits all markers with 2 pixels of padding. An idle-triggered load only
            // pans to the centre of the markers and keeps the user's zoom.
            if (!fetchFromMapIdle) {
                // Set the map bounds and move camera to the specified location.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(this.boundsBuilder.build(), 2));
            } else {

                map.animateCamera(CameraUpdateFactory.newLatLng(this.boundsBuilder.build().getCenter()));
            }
        }
    }


    /*****************************************************************************************************************************************************************************************
     ********************************************************************************    setupMapListeners    ***********************************************************************
     *****************************************************************************************************************************************************************************************/
    private void setupMapListeners() {

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Finds the tapped marker's position in mapMarkers and reads the district at the
                // same index in markerDistricts.
                int index = mapMarkers.indexOf(marker);

                District district = (District) markerDistricts.get(index);

                if (district != null) {
                    // Saves the chosen district's id under last_login_district_id before opening
                    // its list.
                    prefs.edit().putInt("last_login_district_id", district.getId()).apply();

                    openItem(district);
                }
            }
        });


        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Camera moves in search mode never trigger loads.
                if (searchContainer.getVisibility() == View.VISIBLE) {
                    return;
                }

                CameraPosition cameraPosition = map.getCameraPosition();

                Log.e("ZOOM LEVEL IDLE", cameraPosition.zoom + " ");

                // The visible width is the distance between the two far corners. distanceTo
                // returns meters, converted to whole miles, for example 80,467 m / 1609.34 = 50
                // miles.
                LatLng latLngFarLeft = map.getProjection().getVisibleRegion().farLeft;
                Location locationFarLeft = new Location("");
                locationFarLeft.setLatitude(latLngFarLeft.latitude);
                locationFarLeft.setLongitude(latLngFarLeft.longitude);

                LatLng latLngFarRight = map.getProjection().getVisibleRegion().farRight;
                Location locationFarRight = new Location("");
                locationFarRight.setLatitude(latLngFarRight.latitude);
                locationFarRight.setLongitude(latLngFarRight.longitude);
                float distance = locationFarLeft.distanceTo(locationFarRight);
                int distanceMiles = (int) (distance / 1609.34);
                Log.e("RADIUS IDLE IN MILES", " " + distanceMiles);

                // Only a drop in integer zoom counts as zooming out. With lastZoom 10, an idle at
                // 8.6 compares 10 > 8 and proceeds; an idle at 10.9 compares 10 > 10 and does not.
                if (lastZoom > (int) cameraPosition.zoom) {
                    // A load is sent only if zoomRequestSent is still false and the view is wider
                    // than 25 miles; a 60-mile-wide view sends radius 60.
                    if (!zoomRequestSent && (distanceMiles != 0 && distanceMiles > 25)) {
                        Log.e("SENDING REQUEST", (int) cameraPosition.zoom + " Zoom " + lastZoom);
                        if (AppContext.currentLatitude != null && !AppContext.currentLatitude.equals("") &&
                                AppContext.currentLongitude != null && !AppContext.currentLongitude.equals("")) {
                            // With a known current location and a zoom above 2, radius 0 is sent
                            // instead of the visible width.
                            if ((int) cameraPosition.zoom > 2) {
                                distanceMiles = 0;
                            }
                        }
                        // Calls loadList directly, without the network check or showProgress, and
                        // marks the load as idle-triggered.
                        loadList("", distanceMiles, true);
                    }
                }

                // Recorded after the comparison, so the next idle compares against this zoom.
                lastZoom = (int) cameraPosition.zoom;
                // Reaching zoom 2 with browse results loaded sets zoomRequestSent, which blocks
                // any further idle loads.
                if (lastZoom == 2) {
                    if (defaultResults != null && defaultResults.size() > 0) {
                        zoomRequestSent = true;
                    }
                }
            }
        });

        try {
            // Centres on the stored current location at zoom 10. When the camera then idles, 2 >
            // 10 fails, so this move sends no request.
            if (AppContext.currentLatitude != null && !AppContext.currentLatitude.isEmpty() &&
                    AppContext.currentLongitude != null && !AppContext.currentLongitude.isEmpty()) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                        Double.parseDouble(AppContext.currentLatitude),
                        Double.parseDouble(AppContext.currentLongitude)), 10.0F));
            }
        } catch (NumberFormatException e) {
            // Unparseable coordinates leave the camera at the map's default position.
            e.printStackTrace();
        }
    }


    /*****************************************************************************************************************************************************************************************
     ********************************************************************************    addListFragment    ******************************************************************************
     *****************************************************************************************************************************************************************************************/
    private void addListFragment() {
        String TAG = "tour_contests_melleza_list_fragment";
        FragmentManager fragmentManager = this.getSupportFragmentManager();

        // Reuses a fragment already registered under the tag, such as one kept across recreation,
        // so only one instance handles requests.
        listFragment = (ToursAndContestsListFragment) fragmentManager.findFragmentByTag(TAG);

        if (listFragment == null) {
            listFragment = new ToursAndContestsListFragment();

            // Added without a container view, so the fragment shows nothing here and only performs
            // fetches.
            fragmentManager.beginTransaction().add(listFragment, TAG).commit();
        }
    }


    /*****************************************************************************************************************************************************************************************
     ********************************************************************************    openItem    **************************************************************************
     *****************************************************************************************************************************************************************************************/
    private void openItem(District district) {

        // Tags other than "tour" and "contest" open nothing.
        if (searchType.equals("tour")) {
            openToursList(district);
        } else if (searchType.equals("contest")) {
            openContestList(district);
        }
    }


    View.OnClickListener openSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The bar becomes visible before the fade starts, so search mode takes effect at once.
            // The fade then runs from alpha 0 to 1 over 200 ms.
            searchContainer.setVisibility(View.VISIBLE);
            searchContainer.setAlpha(0f);

            showKeyboard(searchEditText);

            searchContainer.animate()
                    .alpha(1f)
                    .setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            searchContainer.setVisibility(View.VISIBLE);
                        }
                    }).start();
        }
    };


    View.OnClickListener closeSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The text is cleared first, so the reload after closing sends no keyword.
            searchEditText.setText("");

            // A tap while the bar is already hidden only clears the text.
            if (searchContainer.getVisibility() == View.VISIBLE) {
                searchContainer.animate()
                        .alpha(0f)
                        .setDuration(200)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The bar is hidden before loadData, so the response is stored as
                                // browse results. loadData(true) with empty text skips the cache
                                // and sends filter all with radius 25.
                                searchContainer.setVisibility(View.GONE);

                                hideKeyboard(searchEditText);

                                loadData(true);
                            }
                        }).start();
            }
        }
    };


    /*****************************************************************************************************************************************************************************************
     ********************************************************************************    selectTab    *******************************************************************************
     *****************************************************************************************************************************************************************************************/
    private void selectTab(String tabName) {

        searchType = tabName;

        hideKeyboard(searchEditText);

        // Any other tag keeps the current hint.
        switch (searchType) {
            case "tour":
                searchEditText.setHint(getResources().getString(R.string.search_tours_hint));
                break;

            case "contest":
                searchEditText.setHint(getResources().getString(R.string.search_contests_hint));
                break;
        }

        // loadData(true) skips the cache so the other tab's data is fetched. Non-blank text sends
        // a keyword search with radius 0; otherwise it sends a browse load with the default
        // radius.
        loadData(true);

        Log.e("Tours/Contests tab", "selected tab " + searchType);
    }


    /*****************************************************************************************************************************************************************************************
     ********************************************************************************    setupTabs    ********************************************************************************
     *****************************************************************************************************************************************************************************************/
    private void setupTabs() {

        TabLayout.Tab tourTab = tabLayout.newTab().setText(getResources().getString(R.string.tours)).setTag("tour");
        tabLayout.addTab(tourTab);


        TabLayout.Tab contestTab = tabLayout.newTab().setText(getResources().getString(R.string.contests)).setTag("contest");
        tabLayout.addTab(contestTab);

        // Assigned directly because the listener below is attached only after the tabs are added,
        // so it reports no initial selection.
        searchType = "tour";// Initially Tours is selected.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tag is the "tour" or "contest" string set when the tab was created.
                selectTab(tab.getTag().toString());
            }
        });
    }


    /*****************************************************************************************************************************************************************************************
     ********************************************************************************    loadData    ********************************************************************************
     *****************************************************************************************************************************************************************************************/
    private void loadData(boolean isSearchRequest) {

        // A browse call with browse results already cached only redraws from the cache. Search
        // calls always go to the network.
        if (defaultResults.size() > 0 && !isSearchRequest) {
            refreshMap();
            return;
        }

        // Without a network, only an error dialog is shown and nothing is requested.
        if (!isNetworkAvailable()) {
            showErrorDialog(getResources().getString(R.string.no_network_error), false);

        } else {
            // onDistrictsLoaded or onDistrictError hides this progress when the response comes
            // back.
            showProgress();

            int radius = defaultRadius;
            String keyword = "";

            // A keyword counts only for search calls with non-blank text. Browse calls and blank
            // text send no keyword and use defaultRadius.
            if (isSearchRequest && searchEditText.getText().toString().trim().length() > 0) {
                keyword = searchEditText.getText().toString().trim();
                radius = 0;// There is no filter by radius.
            }

            loadList(keyword, radius, false);
        }
    }


    /*****************************************************************************************************************************************************************************************
     ********************************************************************************    loadList    *********************************************************************************
     *****************************************************************************************************************************************************************************************/
    private void loadList(String keyword, int radius, boolean fetchFromMapIdle) {
        // Saved for updateMarkers and addMapMarkers, which read it when the response arrives to
        // decide how the camera moves.
        this.fetchFromMapIdle = fetchFromMapIdle;

        HashMap<String, Object> params = new HashMap();
        params.put("login-user-id", AppContext.getSession().getLoginUserId());


        // A non-empty keyword sends filter search together with search-text; an empty one sends
        // filter all without search-text.
        if (!keyword.isEmpty()) {
            params.put("search-text", keyword);
            params.put("filter", "search");
        } else {
            params.put("filter", "all");
        }

        params.put("search-type", searchType);
        params.put("location-mode", AppContext.getLocationMode(this));
        // 0 for keyword searches, defaultRadius for browse loads, or the visible width in miles
        // for idle loads.
        params.put("radius", radius);

        // Coordinates are sent only when set, with currentLatitude as latitude and currentLongitude
        // as longitude.
        if (AppContext.currentLatitude != null && !AppContext.currentLatitude.equals("")) {
            params.put("latitude", AppContext.currentLatitude);
        }
        if (AppContext.currentLongitude != null && !AppContext.currentLongitude.equals("")) {
            params.put("longitude", AppContext.currentLongitude);
        }

        // The auth token travels in the same map as the query values.
        params.put("X-Auth-Token", AppContext.getAuthToken());

        // Asynchronous; the outcome arrives in onDistrictsLoaded or onDistrictError.
        listFragment.fetchDistricts(params);
    }


    /*****************************************************************************************************************************************************************************************
     ********************************************************************************    setupSearchViews    *************************************************************************
     *****************************************************************************************************************************************************************************************/
    private void setupSearchViews() {
        // The toolbar's search icon opens the search bar through openSearchListener.
        setupToolbar(getResources().getString(R.string.app_name), R.drawable.ic_simple_search, openSearchListener);

        searchEditText.setHint(getResources().getString(R.string.search_tours_hint));

        // Starts hidden, so the screen opens in browse mode.
        searchContainer.setVisibility(View.GONE);

        // The icon inside the search bar closes it again.
        searchIcon.setOnClickListener(closeSearchListener);

        searchEditText.setOnEditorActionListener(editorActionListener);
    }


    /*****************************************************************************************************************************************************************************************
     ********************************************************************************    editorActionListener    **********************************************************************
     *****************************************************************************************************************************************************************************************/
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            // Searching from Keyboard
            // Blank text is ignored.
            if ((actionId == EditorInfo.IME_ACTION_SEARCH) && searchEditText.getText().toString().trim().length() > 0) {
                // Reached only for the search action with non-blank text.
                AppUtils.logLongMessage("Action: " + actionId);

                if (!isNetworkAvailable()) {
                    showErrorDialog(getResources().getString(R.string.no_network_error), false);

                } else {
                    showProgress();
                    // Bypasses loadData, so a request is sent even when results are cached, with
                    // the trimmed text as keyword and radius 0.
                    loadList(searchEditText.getText().toString().trim(), 0, false);
                    hideKeyboard(searchEditText);
                }
            }

            // Returning false leaves the action unconsumed, so the view's default handling still
            // runs.
            return false;
        }
    };


    /*****************************************************************************************************************************************************************************************
     ********************************************************************************    refreshMap    ******************************************************************************
     *****************************************************************************************************************************************************************************************/
    private void refreshMap() {

        // In search mode, an empty response shows a short snackbar that quotes the typed text.
        if (searchContainer.getVisibility() == View.VISIBLE) {
            if (searchResults == null || searchResults.size() == 0) {
                Snackbar.make(rootLayout, "No result for \"" + searchEditText.getText() + "\"", Snackbar.LENGTH_SHORT).show();
            }
        }

        // Before onMapReady the results are only kept; onMapReady draws them.
        if (map != null) {
            // clear removes every marker, so updateMarkers rebuilds the markers and the
            // index-aligned lists from scratch.
            map.clear();// Clear Markers
            updateMarkers();

        }
    }


    /*****************************************************************************************************************************************************************************************
     ******************************************************************************** updateMarkers  **************************************************************************************
     *****************************************************************************************************************************************************************************************/
    private void updateMarkers() {

        // Uses the same mode choice, coordinate filter, title fallback and snippet cut as
        // addMapMarkers.
        ArrayList results = new ArrayList();

        if (searchContainer.getVisibility() == View.VISIBLE) {
            results.addAll(searchResults);
        } else {
            results.addAll(defaultResults);
        }

        // With no results nothing is drawn after the clear, and the camera stays where it is.
        if (results.size() > 0) {

            // Emptied to match the markers that clear just removed, so index i in both lists
            // refers to a marker that is on the map.
            mapMarkers.clear();
            markerDistricts.clear();

            this.boundsBuilder = new LatLngBounds.Builder();

            for (int i = 0; i < results.size(); i++) {
                District district = (District) results.get(i);

                if (district == null ||
                        district.getLatitude() == null || district.getLatitude().isEmpty() ||
                        district.getLongitude() == null || district.getLongitude().isEmpty()) {
                    continue;
                }

                MarkerOptions markerOptions = null;
                LatLng location = null;

                try {
                    // A coordinate that fails to parse throws, and that district is skipped just
                    // as in addMapMarkers.
                    location = new LatLng(Double.valueOf(district.getLatitude()), Double.valueOf(district.getLongitude()));

                    String title = getResources().getString(R.string.hospital);
                    if (district.getName() != null && !district.getName().isEmpty()) {
                        title = district.getName();
                    }

                    String snippet = district.getDescription();
                    if (snippet != null && snippet.length() > 45) {
                        snippet = snippet.substring(0, 42) + "...";
                    }

                    markerOptions = new MarkerOptions()
                            .position(location)
                            .title(title)
                            .snippet(snippet)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red_white_bg));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (location != null && markerOptions != null) {

                    Marker marker = map.addMarker(markerOptions);

                    this.boundsBuilder.include(location);

                    mapMarkers.add(marker);
                    markerDistricts.add(district);

                    // The first result opens its info window only while initialFocusPending is
                    // still set, which is normally the first draw.
                    if (i == 0 && initialFocusPending) {
                        marker.showInfoWindow();
                        initialFocusPending = false;
                    }
                }
            }

            // Idle-triggered loads, and results without usable coordinates, leave the camera alone
            // here. Other loads fit the markers with 32 dp of padding, converted to pixels.
            if (!fetchFromMapIdle && !mapMarkers.isEmpty()) {
                // Set the map bounds and move camera to the specified location.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(this.boundsBuilder.build(), (int) AppUtils.dpToPx(getResources(), 32f)));
            }
        }
    }


    /*****************************************************************************************************************************************************************************************
     ********************************************************************************    onActivityResult    *************************************************************************
     *****************************************************************************************************************************************************************************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /*****************************************************************************************************************************************************************************************
     ********************************************************************************    onDistrictsLoaded    ************************************************************************
     *****************************************************************************************************************************************************************************************/
    @Override
    public void onDistrictsLoaded(ArrayList districts, int totalCount) {
        // clear the cached response.
        // populate the new results.

        if (searchContainer.getVisibility() == View.VISIBLE) {
            // The list is chosen by the search bar's visibility when the response arrives.
            searchResults.clear();
            searchResults.addAll(districts);

        } else {
            defaultResults.clear();
            defaultResults.addAll(districts);
        }

        AppUtils.logLongMessage("Melleza List Size: " + districts.size());

        // Redraws the markers and, in search mode, reports an empty result.
        refreshMap();

        // Hides the progress shown by loadData or the search action; idle-triggered loads showed
        // none.
        hideProgress();
    }


    /*****************************************************************************************************************************************************************************************
     ********************************************************************************    onDistrictError    **************************************************************************
     *****************************************************************************************************************************************************************************************/
    @Override
    public void onDistrictError(boolean isSessionExpired, String errorMessage) {
        // A null or empty message is replaced with a generic text, so the dialog is never blank.
        if (errorMessage == null || errorMessage.equals("")) {
            errorMessage = "Invalid response from server";
        }

        // An expired session gets its own dialog; any other failure gets a plain error dialog.
        if (isSessionExpired) {
            showSessionExpiredDialog(errorMessage);
        } else {
            showErrorDialog(errorMessage, false);
        }

        hideProgress();
    }


    /*****************************************************************************************************************************************************************************************
     ********************************************************************************    onResume    **********************************************************************************
     *****************************************************************************************************************************************************************************************/
    @Override
    protected void onResume() {
        super.onResume();

        // Same logged-out guard as onCreate, so location updates don't start.
        if (isLoggedOut()) {
            return;
        }

        // 501 is the request code also matched in onPermissionGranted. Updates start here only
        // when checkOrRequestPermission returns 101.
        if (checkOrRequestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 501) == 101) {
            // Updates start only if the location service exists.
            if (locationService != null) {
                locationService.startLowPowerUpdates();
            }
        }
    }


    /*****************************************************************************************************************************************************************************************
     ********************************************************************************    onPermissionDenied    ***********************************************************************
     *****************************************************************************************************************************************************************************************/
    @Override
    public void onPermissionDenied(int requestCode, boolean permissionDeclined) {
        super.onPermissionDenied(requestCode, permissionDeclined);
    }


    /*****************************************************************************************************************************************************************************************
     ********************************************************************************    onPermissionGranted    ***********************************************************************
     *****************************************************************************************************************************************************************************************/
    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);

        // Only the location request code starts updates, covering a permission granted after the
        // check in onResume.
        if (requestCode == 501) {
            if (locationService != null) {
                locationService.startLowPowerUpdates();
            }
        }
    }
}
