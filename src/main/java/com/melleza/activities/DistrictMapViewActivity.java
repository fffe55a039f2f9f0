/*
 * Shows districts as markers on a map, lets the user search them, and right after login resets
 * beacon regions, geofences and push registration. Fetches go through five headless fragments, and
 * their results come back through the callback methods this activity implements. District results
 * fill districtList or searchResults, depending on whether the search bar is visible, and markers
 * are redrawn once the map exists. Two flags, pushSettingsLoaded and geofenceLoaded, are shared by
 * pairs of callbacks, so that the second arrival of each pair triggers the follow-up work. Camera
 * idle events can widen the district query, and marker taps store a district id in prefs and open
 * the landing screen.
 */
package com.melleza.activities;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import app.model.District;

import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.BeaconManager;

import com.google.android.gms.tasks.Task;

import app.district.GeofenceListFragment;
import app.district.BeaconsFragment;
import app.district.DistrictListFragment;
import app.district.GeofenceFragment;
import app.district.PushSettingsFragment;

import app.base.AppUtils;
import app.base.BaseActivity;
import app.location.RegionStore;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.melleza.R;
import com.melleza.core.AppContext;
import com.melleza.widgets.CustomEditText;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements one callback interface per headless fragment added in setupFragments; each fragment
 * reports its network result back to the matching methods below.
 */
public class DistrictMapViewActivity extends BaseActivity implements DistrictListFragment.Callbacks, PushSettingsFragment.PushSettingsListener, GeofenceFragment.GeofenceCallbacks, BeaconsFragment.BeaconsCallback, GeofenceListFragment.DistrictCallbacks {
    private CoordinatorLayout coordinatorLayout;
    private GoogleMap map;
    /**
     * Recreated on every marker pass and filled with the position of each drawn marker, so the
     * camera can be fitted to exactly the markers on screen.
     */
    private LatLngBounds.Builder boundsBuilder;
    private LinearLayout searchContainer;
    private CustomEditText searchEditText;
    private Toolbar toolbar;

    private Handler handler, popupHandler;
    /**
     * Raw lists of District objects; onDistrictListLoaded fills searchResults while the search bar
     * is visible and districtList otherwise, and both drawing methods read the same list by the
     * same test.
     */
    private ArrayList districtList, searchResults;
    /**
     * Parallel lists: mapMarkers.get(i) is the marker drawn for markerItems.get(i), and the marker
     * click listener relies on that to map a tapped marker back to its District.
     */
    private ArrayList mapMarkers, markerItems;
    private PopupWindow popupWindow;

    /**
     * skipCameraFit is set per fetch and read when the result is drawn; selectFirstMarker lets the
     * first info window open once; initialZoomDone ends zoom-out fetches for the life of the
     * activity.
     */
    private boolean fromLogin, initialZoomDone, skipCameraFit, selectFirstMarker, pushSettingsLoaded, geofenceLoaded;
    /**
     * lastZoom starts at 2, so an idle event can trigger a fetch only once a later event reports
     * an integer zoom lower than the one before it.
     */
    private int defaultRadius, lastZoom = 2;

    private DistrictListFragment mellezaListFragment;
    private PushSettingsFragment pushSettingsFragment;
    private GeofenceFragment geofenceSettingsFragment;
    private BeaconsFragment beaconListFragment;
    private GeofenceListFragment geofenceListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning here leaves the layout unset and every field null, which is why onDestroy
        // checks the handlers for null.
        if (isLoggedOut())
            return;

        setContentView(R.layout.activity_district_list);

        toolbar = findViewById(R.id.app_toolbar);
        coordinatorLayout = findViewById(R.id.content);
        searchContainer = findViewById(R.id.search_container);
        searchEditText = findViewById(R.id.search_edittext);
        final ImageView closeIcon = findViewById(R.id.close_search_icon);
        // The map is a fragment declared in the layout, so it exists right after setContentView.
        final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);

        applyStatusBarColor(ContextCompat.getColor(this, R.color.navigation_bar_bg));

        // The toolbar's action icon opens the search bar through openSearchListener.
        setupToolbar("", R.drawable.location_target, openSearchListener);
        setupDrawer(false);

        handler = new Handler();
        popupHandler = new Handler();
        // True only when the caller put intent_from_login; it gates the reset block below and the
        // one-time welcome popup.
        fromLogin = getIntent() != null && getIntent().getBooleanExtra("intent_from_login", false);

        mapMarkers = new ArrayList();
        markerItems = new ArrayList();
        districtList = new ArrayList();
        searchResults = new ArrayList();
        // Radius for the initial all-districts fetch; the camera idle logic compares spans against
        // the same value of 25.
        defaultRadius = 25;
        selectFirstMarker = true;

        // Every denial or grant of a permission calls this again through onPermissionDenied and
        // onPermissionGranted.
        requestRequiredPermissions();

        // Must run before refreshDistricts and the login block, since both call methods on these
        // fragments.
        setupFragments();

        // The callback stores the map; until it runs, refreshMapView only keeps the list and draws
        // nothing.
        mapFragment.getMapAsync(mapReadyCallback);

        // On a fresh create districtList is empty, so this shows progress and fetches all
        // districts within defaultRadius.
        refreshDistricts();

        // The geofence and region reset runs only right after login and only with network.
        // Otherwise the data stored earlier is kept.
        if (isNetworkAvailable() && fromLogin) {
            // Order matters: old geofences are removed, then beacon regions are cleared and
            // refetched, the geofence list is fetched, and finally the push token request leads to
            // the push and geofence settings updates.
            appContext.geofenceManager.removeGeofences();
            resetRegionData();
            fetchGeofenceList();
            fetchPushToken();
        }

        // May start another activity, and for a district push it also finishes this one.
        handlePushIntent();
        // searchLayout event handlers
        searchContainer.setVisibility(View.GONE);
        closeIcon.setOnClickListener(closeSearchListener);
        searchEditText.setOnEditorActionListener(searchActionListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the result straight to the base class; no request code is handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here prevents the popup from outliving the activity's window.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        // handlers are not created when onCreate returned early
        if (handler != null) {
            // Removing the pending retries stops fetchPushToken from running after destruction.
            handler.removeCallbacks(fetchPushTokenTask);
        }
        if (popupHandler != null) {
            popupHandler.removeCallbacks(dismissPopupTask);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isLoggedOut())
            return;

        // Low-power updates start only when checkOrRequestPermission returns 101. 501 is the same request
        // code onPermissionGranted checks.
        if (checkOrRequestPermission("android.permission.ACCESS_FINE_LOCATION", 501) == 101) {
            if (locationService != null) {
                // Restarts low-power location updates on every resume while fine location is
                // granted.
                locationService.startLowPowerUpdates();
            }
        }
    }

    private void handlePushIntent() {
        // Example: a push that carries the string "true" gives false from getBooleanExtra, because
        // the type differs, so the string branch below parses it to true.
        boolean pushClicked = getIntent().getBooleanExtra("intent_push_clicked", false);

        // the extra may arrive as a String
        if (!pushClicked) {
            String clickedExtra = getIntent().getStringExtra("intent_push_clicked");

            if (!TextUtils.isEmpty(clickedExtra)) {
                pushClicked = Boolean.parseBoolean(clickedExtra);
            }
        }

        if (pushClicked) {
            // get push data
            String pushType = getIntent().getStringExtra("intent_push_type");
            AppUtils.logLongMessage("PUSH TYPE: " + pushType);

            if (pushType != null) {
                // Any push type other than property or district does nothing here.
                if (pushType.equals("property")) {
                    // open properties detail
                    Intent offerDetailIntent = new Intent(this, OfferDetailActivity.class);
                    offerDetailIntent.putExtra("intent_push_clicked", true);
                    // -1 marks a missing int extra; Integer.parseInt throws NumberFormatException
                    // for text that is not a decimal int.
                    int propertyId = getIntent().getIntExtra("intent_push_item_id", -1);

                    // the extra may arrive as a String
                    if (propertyId == -1) {
                        String itemIdExtra = getIntent().getStringExtra("intent_push_item_id");

                        if (!TextUtils.isEmpty(itemIdExtra)) {
                            propertyId = Integer.parseInt(itemIdExtra);
                        }
                    }

                    // Stays -1 when the id is absent as both an int and a string.
                    offerDetailIntent.putExtra("intent_property_id", propertyId);
                    offerDetailIntent.putExtra("intent_beacon_id", getIntent().getStringExtra("intent_beacon_id"));
                    offerDetailIntent.putExtra("intent_promo_id", getIntent().getStringExtra("intent_promo_id"));
                    startActivity(offerDetailIntent);
                } else if (pushType.equals("district")) {
                    // open district detail
                    int districtId = getIntent().getIntExtra("intent_push_item_id", -1);

                    // the extra may arrive as a String
                    if (districtId == -1) {
                        String itemIdExtra = getIntent().getStringExtra("intent_push_item_id");

                        if (!TextUtils.isEmpty(itemIdExtra)) {
                            districtId = Integer.parseInt(itemIdExtra);
                        }
                    }

                    // The district id is handed over through prefs under last_login_district_id
                    // rather than as an extra; the marker click listener writes the same key.
                    prefs.edit().putInt("last_login_district_id", districtId).apply();
                    Intent districtIntent = new Intent(this, DistrictLandingActivity.class);
                    districtIntent.putExtra("intent_push_clicked", true);
                    startActivity(districtIntent);
                    // close this activity
                    finish();

                }
            }
        }
    }

    private void setupFragments() {
        // Each fragment is first looked up by tag, so after recreation the instance restored by
        // the FragmentManager is reused instead of a second one being added; add without a
        // container gives each fragment no view.
        FragmentManager fm = getSupportFragmentManager();

        // district list
        mellezaListFragment = (DistrictListFragment) fm.findFragmentByTag("melleza_list_fragment");

        if (mellezaListFragment == null) {
            mellezaListFragment = new DistrictListFragment();
            fm.beginTransaction().add(mellezaListFragment, "melleza_list_fragment").commit();
        }

        // push settings
        pushSettingsFragment = (PushSettingsFragment) fm.findFragmentByTag("push_settings_fragment");

        if (pushSettingsFragment == null) {
            pushSettingsFragment = new PushSettingsFragment();
            fm.beginTransaction().add(pushSettingsFragment, "push_settings_fragment").commit();
        }

        // geofence settings
        geofenceSettingsFragment = (GeofenceFragment) fm.findFragmentByTag("geofence_settings_fragment");

        if (geofenceSettingsFragment == null) {
            geofenceSettingsFragment = new GeofenceFragment();
            fm.beginTransaction().add(geofenceSettingsFragment, "geofence_settings_fragment").commit();
        }

        // beacons list
        beaconListFragment = (BeaconsFragment) fm.findFragmentByTag("beacon_list_fragment");

        if (beaconListFragment == null) {
            beaconListFragment = new BeaconsFragment();
            fm.beginTransaction().add(beaconListFragment, "beacon_list_fragment").commit();
        }

        // geofence list
        geofenceListFragment = (GeofenceListFragment) fm.findFragmentByTag("geofence_list_fragment");

        if (geofenceListFragment == null) {
            geofenceListFragment = new GeofenceListFragment();
            fm.beginTransaction().add(geofenceListFragment, "geofence_list_fragment").commit();
        }
    }



    // clear old regions and fetch the beacon list
    private void resetRegionData() {
        // clear old regions from database if found
        AppContext.database.execSQL("DELETE from regions");

        // Regions are taken from the application-wide beacon manager, so monitoring started
        // elsewhere in the app is stopped as well.
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(getApplicationContext());

        // stop monitoring registered regions
        for (Region region : new ArrayList<>(beaconManager.getMonitoredRegions())) {
            try {
                // The loop walks a snapshot list, so removals made by the stop calls cannot
                // disturb the iteration; a RemoteException is logged and the loop moves on to the
                // next region.
                beaconManager.stopMonitoringBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // stop ranging registered regions
        for (Region region : new ArrayList<>(beaconManager.getRangedRegions())) {
            try {
                beaconManager.stopRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // The fresh list arrives in onBeaconsLoaded, which stores the regions again and takes part
        // in the pushSettingsLoaded gate.
        beaconListFragment.fetchBeacons();
    }

    // fetch geofence list
    private void fetchGeofenceList() {
        // require location for geofence integration
        if (AppContext.currentLatitude == null || AppContext.currentLatitude.equals("") || AppContext.currentLongitude == null || AppContext.currentLongitude.equals(""))
            return;

        // Without a known position the method returns without fetching, and geofenceLoaded keeps
        // its value; otherwise it asks for the first page of 20 districts near the current
        // location.
        HashMap<String, String> params = new HashMap<>();
        params.put("login-user-id", AppContext.getSession().getId());
        params.put("filter", "all");
        params.put("latitude", AppContext.currentLatitude);
        params.put("longitude", AppContext.currentLongitude);
        params.put("offset", "0");
        params.put("limit", "20");
        params.put("X-Auth-Token", AppContext.getAuthToken());

        // The result arrives in onDistrictsLoaded or onDistrictsError.
        geofenceListFragment.fetchDistricts(params);
    }

    // fetch district list
    private void fetchDistricts(String searchQuery, int mapRadius, boolean zooming) {
        // Stored in a field because the drawing happens later in the result callback;
        // zoom-triggered fetches pass true, so the camera is not refitted to the new result.
        skipCameraFit = zooming;

        HashMap<String, String> params = new HashMap<>();
        params.put("login-user-id", AppContext.getSession().getId());

        // searchQuery must be non-null; an empty string selects the all filter, and any other text
        // selects the search filter.
        if (searchQuery.equals("")) {
            params.put("filter", "all");
        } else {
            params.put("filter", "search");
            params.put("search-text", searchQuery);

        }

        // The radius is sent as text, for example "25" for the first fetch and "0" for searches.
        params.put("location-mode", AppContext.getLocationMode(this));
        params.put("radius", String.valueOf(mapRadius));

        // Each coordinate is sent only when it is non-empty. The radius is always sent.
        if (AppContext.currentLatitude != null && !AppContext.currentLatitude.equals("")) {
            params.put("latitude", AppContext.currentLatitude);
        }

        if (AppContext.currentLongitude != null && !AppContext.currentLongitude.equals("")) {
            params.put("longitude", AppContext.currentLongitude);
        }

        params.put("X-Auth-Token", AppContext.getAuthToken());

        // The answer comes back in onDistrictListLoaded or onDistrictListError.
        mellezaListFragment.fetchDistricts(params);
    }

    @Override
    public void onDistrictListLoaded(ArrayList districts, int count) {
        // clear old list and add new items
        if (searchContainer.getVisibility() == View.VISIBLE) {
            // Search results never overwrite districtList, so closing search can redraw the
            // earlier list without a refetch.
            searchResults.clear();
            searchResults.addAll(districts);
        } else {
            districtList.clear();
            districtList.addAll(districts);
        }

        AppUtils.logLongMessage("Melleza List Size: " + districts.size());

        // refresh map view
        refreshMapView();
        // Progress is hidden in both the success and the error path.
        hideProgress();

        // show welcome popup
        if (fromLogin) {
            // Cleared before the check, so the popup is tried only on the first result after
            // login, even when no username is set.
            fromLogin = false;

            if (AppContext.getSession() != null && AppContext.getSession().getUsername() != null && !AppContext.getSession().getUsername().isEmpty()) {
                showWelcomePopup();
            }
        }
    }


    @Override
    public void onDistrictListError(boolean sessionExpired, String errorMessage) {
        // Replaces a null or empty message with a generic one before any dialog is shown.
        if (errorMessage == null || errorMessage.equals("")) {
            errorMessage = "Invalid response from server";
        }

        if (sessionExpired) {
            showSessionExpiredDialog(errorMessage);
        } else {
            showErrorDialog(errorMessage, false);
        }

        hideProgress();
    }

    private void refreshDistricts() {
        // A non-empty cached list is redrawn without a network call.
        if (districtList.size() > 0) {
            refreshMapView();
        } else {
            if (!isNetworkAvailable()) {
                showErrorDialog(getResources().getString(R.string.message_no_internet), false);
            } else {
                showProgress();
                fetchDistricts("", defaultRadius, false);
            }
        }
    }

    private void showWelcomePopup() {
        LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_welcome_message, null);
        // Full width, with a fixed height taken from a dimension resource.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.popup_welcome_height));
        TextView usernameView = popupWindow.getContentView().findViewById(R.id.username_textview);

        if (AppContext.getSession() != null) {
            usernameView.setText(AppContext.getSession().getUsername());
        }

        popupWindow.setAnimationStyle(R.style.popup_animation);
        // Anchored at the top of the toolbar's window; dismissPopupTask closes it after 2000 ms.
        popupWindow.showAtLocation(toolbar, Gravity.TOP, 0, 0);
        popupHandler.postDelayed(dismissPopupTask, 2000);
    }

    @Override
    public void navigateBack() {
        // Back closes an open drawer first, and only otherwise uses the base navigation.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.navigateBack();
        }
    }

    @Override
    public void onPermissionDenied(int requestCode, boolean dontAskAgain) {
        super.onPermissionDenied(requestCode, dontAskAgain);
        // Re-runs the request so that a still-missing permission is asked for again.
        requestRequiredPermissions();
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        requestRequiredPermissions();

        // 501 is the request code used for fine location in onResume.
        if (requestCode == 501 && locationService != null) {
            locationService.startLowPowerUpdates();
        }
    }

    // beacons list callback
    @Override
    public void onBeaconsLoaded(ArrayList beacons, String message) {
        // The beacon list is kept in memory for reloadGeofences and is also saved as regions
        // through RegionStore.
        appContext.setBeaconConfigs(beacons);
        new RegionStore().saveRegions(beacons);

        // pushSettingsLoaded acts as a two-party gate shared with onSuccess. Whichever
        // of "beacons loaded" and "push enabled" arrives first only sets the flag, and the second
        // one reloads geofences.
        if (pushSettingsLoaded) {
            reloadGeofences();
        } else {
            pushSettingsLoaded = true;
        }
    }

    // beacons list error callback
    @Override
    public void onBeaconsError(boolean sessionExpired, String errorMessage) {
        // Only an expired session is shown to the user; any other failure is just logged.
        if (sessionExpired) {
            showSessionExpiredDialog(errorMessage);
        }

        AppUtils.logLongMessage("Beacon List failed. " + errorMessage);
    }

    private void onTokenResult(Task<String> tokenResult) {
        // Retries every 200 ms until a token arrives and the network is up; for example, a failed
        // task posts fetchPushTokenTask, which requests the token again.
        if (tokenResult.isSuccessful() && tokenResult.getResult() != null) {
            AppContext.setPushToken(tokenResult.getResult());

            if (isNetworkAvailable()) {
                // Push results come back in onSuccess or onFailure, and geofence results in
                // onGeofenceUpdated or onGeofenceError.
                updatePushSettings();
                updateGeofenceSettings();
            } else {
                handler.postDelayed(fetchPushTokenTask, 200);
            }
        } else {
            handler.postDelayed(fetchPushTokenTask, 200);
        }
    }

    @Override
    public void onDistrictsLoaded(ArrayList geofences, int totalCount) {
        // log list size
        AppUtils.logLongMessage("Geofence List: " + geofences.size());

        // save returned list
        appContext.getDistricts().clear();
        // The list is kept in the app context, so onGeofenceUpdated can register it when it
        // arrives second.
        appContext.getDistricts().addAll(geofences);

        // register newly added geofences
        if (geofenceLoaded) {
            // Registers the list only if onGeofenceUpdated already reported geofences as enabled;
            // otherwise the flag is set and the registration waits for that callback.
            appContext.geofenceManager.populateDistrictGeofences(geofences);
        } else {
            geofenceLoaded = true;
        }

        // schedule the daily district refresh
        appContext.districtService.startRefresh();
    }

    @Override
    public void onDistrictsError(boolean sessionExpired, String errorMessage) {
        if (sessionExpired) {
            showSessionExpiredDialog(errorMessage);
        }

        AppUtils.logLongMessage("Geofence List failed. " + errorMessage);
    }

    @Override
    public void onSuccess(String message, String status) {
        // Any answer to a push update marks the login as seen, so later updatePushSettings and
        // updateGeofenceSettings calls send an empty status instead of "enabled".
        prefs.edit().putBoolean("has_logged_in", true).apply();

        // Substring match, so any status text that contains "enabled" counts as enabled.
        if (status.contains("enabled")) {
            prefs.edit().putBoolean("push_settings", true).apply();

            if (pushSettingsLoaded) {
                reloadGeofences();
            } else {
                pushSettingsLoaded = true;
            }
        } else {
            prefs.edit().putBoolean("push_settings", false).apply();
            // Push disabled resets both gates, so neither a later beacon result nor a later
            // geofence result triggers follow-up work until the settings are enabled again.
            pushSettingsLoaded = false;
            geofenceLoaded = false; // do not reload geofence data
        }
    }

    @Override
    public void onGeofenceUpdated(String message, String status) {
        // Each geofence update response marks the login as seen, whether it reports enabled or
        // disabled.
        prefs.edit().putBoolean("has_logged_in", true).apply();

        if (status.contains("enabled")) {
            prefs.edit().putBoolean("geofence_settings_enabled", true).apply();

            // The list saved in getDistricts() by onDistrictsLoaded is registered here when it
            // arrived first.
            if (geofenceLoaded) {
                appContext.geofenceManager.populateDistrictGeofences(appContext.getDistricts());
            } else {
                geofenceLoaded = true;
            }
        } else {
            prefs.edit().putBoolean("geofence_settings_enabled", false).apply();
            // Leaves pushSettingsLoaded untouched; only the geofence gate is reset.
            geofenceLoaded = false; // do not reload geofence data
        }
    }

    @Override
    public void onFailure(boolean sessionExpired, String errorMessage) {
        // Failures also mark the login as seen, so the next update does not send "enabled" again.
        prefs.edit().putBoolean("has_logged_in", true).apply();

        if (sessionExpired) {
            showSessionExpiredDialog(errorMessage);
        }
    }

    @Override
    public void onGeofenceError(boolean sessionExpired, String errorMessage) {
        // A geofence error is shown only when the session expired.
        prefs.edit().putBoolean("has_logged_in", true).apply();

        if (sessionExpired) {
            showSessionExpiredDialog(errorMessage);
        }
    }


    /**
     * Despite its name, it refreshes the monitored beacon regions, and only when a non-empty
     * beacon list has been stored.
     */
    private void reloadGeofences() {
        // only when beacon configs are available
        if (appContext.getBeaconConfigs() == null || appContext.getBeaconConfigs().size() <= 0) {
            return;
        }

        appContext.refreshMonitoredRegions();
    }

    private void updateGeofenceSettings() {
        // Example: on the first login has_logged_in is false, so "enabled" is sent; after any
        // response it is true, and "" is sent from then on.
        String geofenceStatus = "";
        boolean hasLoggedIn = prefs.getBoolean("has_logged_in", false);

        if (!hasLoggedIn) {
            geofenceStatus = "enabled"; // enable by default on first login
        }

        // The fragment's answer arrives in onGeofenceUpdated or onGeofenceError.
        geofenceSettingsFragment.updateGeofence(geofenceStatus);
    }

    private void setupMapListeners() {
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // indexOf relies on the parallel order of mapMarkers and markerItems filled while
                // drawing.
                int markerIndex = mapMarkers.indexOf(marker);
                District district = (District) markerItems.get(markerIndex);

                if (district != null) {
                    prefs.edit().putInt("last_login_district_id", district.getId()).apply();
                    openLandingScreen();
                }
                // Returning false lets the map also run its default marker behavior.
                return false;
            }
        });

        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Idle events are ignored while searching, so panning cannot replace search
                // results with an area fetch.
                if (searchContainer.getVisibility() == View.VISIBLE) {
                    return;
                }

                CameraPosition camera = map.getCameraPosition();
                Log.e("ZOOM LEVEL IDLE", camera.zoom + " ");

                // radius from the corners of the visible region
                LatLng farLeft = map.getProjection().getVisibleRegion().farLeft;
                Location farLeftLocation = new Location("");
                farLeftLocation.setLatitude(farLeft.latitude);
                farLeftLocation.setLongitude(farLeft.longitude);

                LatLng farRight = map.getProjection().getVisibleRegion().farRight;
                Location farRightLocation = new Location("");
                farRightLocation.setLatitude(farRight.latitude);
                farRightLocation.setLongitude(farRight.longitude);

                // distanceTo gives meters; dividing by 1609.34 and truncating gives whole miles,
                // for example 80,467 m across the top edge gives 50.
                int radiusInMiles = (int) ((farLeftLocation.distanceTo(farRightLocation)) / 1609.34);
                Log.e("RADIUS IDLE IN MILES", " " + radiusInMiles);

                // An idle event triggers a fetch only when the integer part of camera.zoom has dropped
                // below lastZoom and initialZoomDone is still false. The visible span must also
                // exceed 25 miles, the radius used for the first fetch, so panning at the same
                // value or spans within the first fetch never reload.
                if (lastZoom > (int) camera.zoom && !initialZoomDone && radiusInMiles != 0 && radiusInMiles > 25) {
                    // Example: the camera starts at zoom 10 (lastZoom becomes 10); zooming out to
                    // 7 with a 300-mile span passes the test, and with coordinates known the
                    // request goes out with radius 0.
                    Log.e("SENDING REQUEST", (int) camera.zoom + " Zoom " + lastZoom);
                    String latitude = AppContext.currentLatitude;

                    if (latitude != null && !latitude.equals("")) {
                        String longitude = AppContext.currentLongitude;

                        // When both coordinates are set and the integer part of camera.zoom is
                        // above 2, the request is sent with radius 0 instead of the measured span.
                        if (longitude != null && !longitude.equals("") && (int) camera.zoom > 2) {
                            radiusInMiles = 0;
                        }
                    }

                    // Passing true sets skipCameraFit, so the new result is drawn without
                    // refitting the camera the user just moved.
                    fetchDistricts("", radiusInMiles, true);
                }

                // Updated on every idle event that is not during search, so the next comparison is
                // against this event's zoom.
                lastZoom = (int) camera.zoom;

                if (lastZoom == 2 && districtList != null && districtList.size() > 0) {
                    // Once the camera rests at zoom 2 with districts loaded, no later idle event
                    // fetches again.
                    initialZoomDone = true;
                }
            }
        });

        // set viewport
        try {
            // Centers the camera on the two coordinates at zoom 10 when both are set. Unparsable text
            // is logged and the camera keeps its default position.
            if (AppContext.currentLatitude != null && !AppContext.currentLatitude.isEmpty() && AppContext.currentLongitude != null && !AppContext.currentLongitude.isEmpty()) {
                // Runs inside onMapReady before addMapMarkers, which then refits to the markers
                // unless skipCameraFit is set.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(AppContext.currentLatitude), Double.parseDouble(AppContext.currentLongitude)), 10));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    private void openLandingScreen() {
        // The landing screen reads its district through prefs, and this activity finishes so back
        // does not return to the map.
        startActivity(new Intent(this, DistrictLandingActivity.class));
        finish();
    }

    private void refreshMapView() {
        if (searchContainer.getVisibility() == View.VISIBLE && (searchResults == null || searchResults.size() == 0)) {
            // Shown only in search mode when the latest search gave no districts; the text quotes
            // the current query.
            Snackbar.make(coordinatorLayout, "No result for \"" + searchEditText.getText() + "\"", Snackbar.LENGTH_SHORT).show();
        }

        // Before onMapReady the list is only kept; onMapReady draws it.
        if (map != null) {
            // Clearing removes all markers from the map before rebuildMarkers draws the current
            // list again.
            map.clear();
            rebuildMarkers();
        }
    }

    /**
     * Draws the markers once from onMapReady; it fits the bounds with 2 px padding, or, when
     * skipCameraFit is set, animates to the center of the bounds.
     */
    private void addMapMarkers() {
        ArrayList displayList = new ArrayList();

        // add search results
        if (searchContainer.getVisibility() == View.VISIBLE) {
            displayList.addAll(searchResults);
        }
        // add existing list
        else {

            displayList.addAll(districtList);
        }

        // With an empty list nothing is drawn and the camera stays where it is.
        if (displayList.size() > 0) {
            boundsBuilder = new LatLngBounds.Builder();

            for (int i = 0; i < displayList.size(); i++) {
                LatLng position = null;
                MarkerOptions markerOptions = null;
                District district = (District) displayList.get(i);

                // validate map item
                if (district == null || district.getLatitude() == null || district.getLatitude().isEmpty() || district.getLongitude() == null || district.getLongitude().isEmpty()) {
                    // An item without both coordinates is skipped and gets no marker and no entry
                    // in markerItems.
                    continue;
                }

                try {
                    // Double.valueOf throws NumberFormatException for non-numeric text; the catch
                    // leaves markerOptions null, so that item is skipped.
                    position = new LatLng(Double.valueOf(district.getLatitude()), Double.valueOf(district.getLongitude()));
                    String title = getResources().getString(R.string.district_item_default_title);

                    if (district.getName() != null && !district.getName().isEmpty()) {
                        title = district.getName();
                    }

                    String description = district.getDescription();

                    if (description != null && description.length() > 45) {
                        // Example: a 50-character description becomes its first 42 characters plus
                        // "...", which is 45 characters in total.
                        description = description.substring(0, 42) + "...";
                    }

                    markerOptions = new MarkerOptions().position(position).title(title).snippet(description).icon(
                            BitmapDescriptorFactory.fromResource(R.drawable.district_icon));
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // The marker, its position and its District are added together, which keeps the
                // parallel lists aligned.
                if (position != null && markerOptions != null) {
                    final Marker marker = map.addMarker(markerOptions);
                    boundsBuilder.include(position);
                    mapMarkers.add(marker);
                    markerItems.add(district);

                    // select first item on land
                    if (i == 0 && selectFirstMarker) {
                        // Only index 0 is checked, so if the first item is skipped no info window
                        // opens and the flag stays true for the next draw.
                        marker.showInfoWindow();
                        selectFirstMarker = false;
                    }
                }
            }

            // set viewport, when an item had coordinates: bounds without a point can't be built
            if (!mapMarkers.isEmpty()) {
                if (!skipCameraFit) {
                    // Fits every drawn marker in view with 2 px of padding.
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 2));
                } else {
                    // A zoom-triggered result only pans to the center of the new markers and keeps
                    // the user's zoom.
                    map.animateCamera(CameraUpdateFactory.newLatLng(boundsBuilder.build().getCenter()));
                }
            }
        }
    }

    /**
     * Redraws the markers after map.clear(); unlike addMapMarkers it empties the parallel lists
     * first, pads the fit by 32 dp, and leaves the camera alone when skipCameraFit is set.
     */
    private void rebuildMarkers() {
        ArrayList displayList = new ArrayList();

        // add search results
        if (searchContainer.getVisibility() == View.VISIBLE) {
            displayList.addAll(searchResults);
        } else {
            // add existing list
            displayList.addAll(districtList);

        }

        // With an empty display list nothing here runs, and the map stays cleared.
        if (displayList.size() > 0) {
            mapMarkers.clear();
            markerItems.clear();
            boundsBuilder = new LatLngBounds.Builder();

            for (int i = 0; i < displayList.size(); i++) {
                LatLng position = null;
                MarkerOptions markerOptions = null;
                District district = (District) displayList.get(i);

                // validate map item
                if (district == null || district.getLatitude() == null || district.getLatitude().isEmpty() || district.getLongitude() == null || district.getLongitude().isEmpty()) {
                    continue;
                }

                try {
                    position = new LatLng(Double.valueOf(district.getLatitude()), Double.valueOf(district.getLongitude()));
                    String title = getResources().getString(R.string.district_item_default_title);

                    if (district.getName() != null && !district.getName().isEmpty()) {
                        title = district.getName();
                    }

                    String description = district.getDescription();

                    if (description != null && description.length() > 45) {
                        description = description.substring(0, 42) + "...";
                    }

                    markerOptions = new MarkerOptions().position(position).title(title).snippet(description).icon(
                            BitmapDescriptorFactory.fromResource(R.drawable.district_icon));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (position != null && markerOptions != null) {
                    final Marker marker = map.addMarker(markerOptions);
                    boundsBuilder.include(position);
                    mapMarkers.add(marker);
                    markerItems.add(district);

                    // select first item on land
                    if (i == 0 && selectFirstMarker) {
                        marker.showInfoWindow();
                        selectFirstMarker = false;
                    }
                }
            }

            // set viewport, when an item had coordinates: bounds without a point can't be built
            if (!skipCameraFit && !mapMarkers.isEmpty()) {
                // The padding is 32 dp converted to pixels, so the margin is the same on every
                // screen density.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), (int) AppUtils.dpToPx(getResources(), 32f)));
            }
        }
    }

    private void fetchPushToken() {
        // The token request is asynchronous; its completion runs onTokenResult on the listener's
        // thread.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            onTokenResult(task);
        });
    }

    private void updatePushSettings() {
        // Same rule as updateGeofenceSettings: "enabled" only before any settings response has
        // been recorded.
        String pushStatus = "";
        boolean hasLoggedIn = prefs.getBoolean("has_logged_in", false);

        if (!hasLoggedIn) {
            pushStatus = "enabled"; // enable by default on first login
        }

        pushSettingsFragment.updatePushStatus(pushStatus);
    }

    /**
     * Posted on popupHandler 2000 ms after the popup is shown; onDestroy removes it if it is still
     * pending.
     */
    Runnable dismissPopupTask = new Runnable() {
        @Override
        public void run() {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }
    };

    OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {

        @Override
        public void onMapReady(GoogleMap googleMap) {
            // From here on refreshMapView draws; before this it only stored the list.
            map = googleMap;
            // The map style JSON is read from a string resource.
            map.setMapStyle(new MapStyleOptions(getResources().getString(R.string.map_label)));
            // Listeners and the initial camera position are set before the first draw, so
            // addMapMarkers can still override the camera.
            setupMapListeners();
            addMapMarkers();
        }
    };

    View.OnClickListener openSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Made visible at alpha 0 and faded in over 200 ms; becoming visible switches the
            // fetch and draw logic to search mode.
            searchContainer.setVisibility(View.VISIBLE);
            searchContainer.setAlpha(0);
            showKeyboard(searchEditText);
            searchContainer.animate().alpha(1).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    // view cleanup
                    searchContainer.setVisibility(View.VISIBLE);
                }
            }).start();
        }
    };

    View.OnClickListener closeSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The query is cleared even when the bar is already hidden.
            searchEditText.setText("");

            if (searchContainer.getVisibility() == View.VISIBLE) {
                searchContainer.animate().alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // The bar becomes GONE only after the 200 ms fade, and refreshMapView then
                        // draws districtList again instead of the search results.
                        searchContainer.setVisibility(View.GONE);
                        hideKeyboard(searchEditText);

                        // reload existing districts
                        refreshMapView();
                    }
                }).start();
            }
        }
    };

    TextView.OnEditorActionListener searchActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the keyboard's search action with non-blank text triggers a search; other
            // actions and blank text are ignored.
            if (actionId == EditorInfo.IME_ACTION_SEARCH && searchEditText.getText().toString().trim().length() > 0) {
                AppUtils.logLongMessage("Action: " + actionId);

                if (!isNetworkAvailable()) {
                    showErrorDialog(getResources().getString(R.string.message_no_internet), false);
                } else {
                    showProgress();
                    // Searches send radius 0 and do not skip the camera fit, so the map frames the
                    // found districts.
                    fetchDistricts(searchEditText.getText().toString().trim(), 0, false);
                    hideKeyboard(searchEditText);
                }
            }

            // Returning false lets the editor run its default handling of the action as well.
            return false;
        }
    };

    /**
     * Posted on handler for each 200 ms retry from onTokenResult and removed in onDestroy.
     */
    private Runnable fetchPushTokenTask = new Runnable() {
        @Override
        public void run() {
            fetchPushToken();
        }
    };
}
