/*
 * Runs the landing screen for one district. On create it reads any push extras, then loads the
 * district stored under last_login_district_id, and applyDistrictData fills the banner pager, dot
 * indicator, category strip, invite button and events badge from the result. Each server request
 * goes through a tagged fragment that has no view, and each answer returns through one of the
 * callback interfaces this activity implements. After a fresh login it also clears stored beacon
 * regions, reloads beacons and nearby geofences, and fetches the push token; a successful token
 * sends the push and geofence settings. The pushChecked and geofenceChecked flags pair callbacks
 * that can arrive in either order: the first of a pair only sets its flag, and a later one does
 * the syncing.
 */
package com.melleza.activities;

import app.base.AppUtils;
import app.base.BaseActivity;
import app.district.BeaconsFragment;
import app.district.DistrictDetailsFragment;
import app.district.GeofenceListFragment;
import app.district.DistrictViewFragment;
import app.district.GeofenceFragment;
import app.district.LearnMoreFragment;
import app.district.PushSettingsFragment;
import app.gallery.ImageFragment;
import app.location.RegionStore;

import adapters.LabelListAdapter;

import app.model.Category;
import app.model.District;

import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.BeaconManager;

import com.google.android.gms.tasks.Task;

import com.melleza.widgets.DividerListView;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melleza.R;
import com.melleza.core.AppContext;
import com.melleza.widgets.CustomTextView;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Implements seven callback interfaces, one for each of the seven fragments created in
 * initFragments, so every request result comes back to a method of this class.
 */
public class DistrictLandingActivity extends BaseActivity implements DistrictDetailsFragment.Callbacks, DistrictViewFragment.Callbacks, PushSettingsFragment.PushSettingsListener, GeofenceFragment.GeofenceCallbacks, BeaconsFragment.BeaconsCallback, GeofenceListFragment.DistrictCallbacks, LearnMoreFragment.LearnMoreCallbacks
{
    private LinearLayout rootContainer;
    private CustomTextView districtName;
    private ViewPager bannerPager;
    private LinearLayout dotsContainer;
    private CustomTextView inviteButton;
    private ImageView emptyImage;
    private FrameLayout badgeContainer;
    private TextView badgeLabel;
    private TextView badgeCount;

    /**
     * Backs the horizontal category strip. applyDistrictData replaces its items, and
     * categoryClickListener reads them by position.
     */
    private LabelListAdapter categoryAdapter;
    private DistrictPagerAdapter pagerAdapter;
    /**
     * Runs tokenRetryTask. Since it is created in onCreate on the main thread, retries run on that
     * thread; onDestroy removes pending retries.
     */
    private Handler mainHandler;
    /**
     * Schedules dismissPopupTask two seconds after the welcome popup opens.
     */
    private Handler popupHandler;
    private PopupWindow welcomePopup;

    /**
     * The district on screen. It is null until the first onDistrictLoaded; applyDistrictData,
     * showMenuPopup and updateDotIndicator return early while it is null.
     */
    private District district;
    /**
     * True only when the launch intent came from login. applyDistrictData clears it when it first
     * runs, so the welcome popup shows at most once per creation.
     */
    private boolean fromLogin;
    /**
     * Pairs the push-settings success with the beacon list. Whichever of onSuccess or
     * onBeaconsLoaded arrives first sets this flag; a later call runs syncGeofences. A non-enabled
     * push setting resets it.
     */
    private boolean pushChecked;
    /**
     * Pairs the geofence list with the geofence-settings success in the same way. Whichever
     * arrives second populates the district geofences.
     */
    private boolean geofenceChecked;

    /**
     * Cached Category entries for the drop-down menu. It is empty until the menu first opens after
     * a district loads, and onDistrictLoaded clears it.
     */
    private ArrayList menuItems;

    /**
     * Fragments without views, each found by tag or created in initFragments. Each sends one kind
     * of request and reports back through this activity's callbacks.
     */
    private DistrictDetailsFragment districtDetailsFragment;
    private DistrictViewFragment mellezaViewFragment;
    private PushSettingsFragment pushSettingsFragment;
    private GeofenceFragment geofenceSettingsFragment;
    private BeaconsFragment beaconListFragment;
    private GeofenceListFragment geofenceListFragment;
    private LearnMoreFragment activateDistrictFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity stops here when logged out, before setContentView, so no view, handler or
        // fragment field is set in that case; every later method but onDestroy assumes onCreate
        // got past this check.
        if (isLoggedOut()) {
            return;
        }

        //setup view
        setContentView(R.layout.activity_district_landing_view);

        //get widget references
        rootContainer = findViewById(R.id.district_container);
        districtName = findViewById(R.id.districtName);
        bannerPager = findViewById(R.id.banner_pager);
        dotsContainer = findViewById(R.id.dots_container);
        inviteButton = findViewById(R.id.inviteButton);
        emptyImage = findViewById(R.id.emptyImage);
        badgeContainer = findViewById(R.id.badge_container);
        badgeLabel = findViewById(R.id.badge_label);
        badgeCount = findViewById(R.id.badge_count);

        RecyclerView labelList = findViewById(R.id.labelList);
        FrameLayout homeTab = findViewById(R.id.tab_home);
        FrameLayout searchNearbyButton = findViewById(R.id.locate_me_layout);
        FrameLayout searchButton = findViewById(R.id.merchant_search_layout);
        ImageView menuButton = findViewById(R.id.imageMenu);

        //initialize view
        badgeContainer.setVisibility(View.GONE);
        districtName.setText("");

        // The adapter's page count comes from district, which is still null here, so the pager
        // starts with zero pages until applyDistrictData notifies it.
        pagerAdapter = new DistrictPagerAdapter(getSupportFragmentManager());
        bannerPager.setAdapter(pagerAdapter);

        //set category list
        categoryAdapter = new LabelListAdapter();

        labelList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        labelList.setAdapter(categoryAdapter);

        // Both handlers bind to the main thread's looper because onCreate runs there.
        mainHandler = new Handler();
        popupHandler = new Handler();
        menuItems = new ArrayList();

        applyStatusBarColor(ContextCompat.getColor(this, R.color.colorOnSecondary));
        setupDrawer(false);

        //initialize api caller fragments
        initFragments();

        // By this point initFragments has set every fragment field, which the push handling and
        // load calls below use.
        requestRequiredPermissions();

        if (getIntent() != null && getIntent().getExtras() != null) {
            fromLogin = getIntent().getBooleanExtra("intent_from_login", false);
            boolean pushClicked = getIntent().getBooleanExtra("intent_push_clicked", false);

            // The clicked flag may arrive as a boolean or as a string. When the boolean read gives
            // false, the string is parsed instead: "true" gives true, and any other text gives
            // false.
            if (!pushClicked) {
                String pushClickedValue = getIntent().getStringExtra("intent_push_clicked");

                if (!TextUtils.isEmpty(pushClickedValue)) {
                    pushClicked = Boolean.parseBoolean(pushClickedValue);
                }
            }

            if (pushClicked == true) {
                String pushType = getIntent().getStringExtra("intent_push_type");

                AppUtils.logLongMessage("PUSH TYPE: " + pushType);

                if (pushType != null) {
                    // A property push opens the offer screen straight away. The district below
                    // still loads behind it.
                    if (pushType.equals("property")) {
                        Intent viewIntent = new Intent(this, OfferDetailActivity.class);
                        int pushItemId = -1;

                        viewIntent.putExtra("intent_push_clicked", true);
                        pushItemId = getIntent().getIntExtra("intent_push_item_id", -1);

                        // The item id may be an int extra or a string extra. For example, the
                        // string "42" becomes 42; a missing or empty string leaves -1.
                        if (pushItemId == -1) {
                            String itemIdExtra = getIntent().getStringExtra("intent_push_item_id");

                            if (!TextUtils.isEmpty(itemIdExtra)) {
                                pushItemId = Integer.parseInt(itemIdExtra);
                            }
                        }

                        viewIntent.putExtra("intent_property_id", pushItemId);
                        // The beacon and promo ids are forwarded as strings, unchanged and
                        // possibly null.
                        viewIntent.putExtra("intent_beacon_id", getIntent().getStringExtra("intent_beacon_id"));
                        viewIntent.putExtra("intent_promo_id", getIntent().getStringExtra("intent_promo_id"));
                        startActivity(viewIntent);

                    } else if (pushType.equals("district")) {
                        int pushItemId = -1;

                        pushItemId = getIntent().getIntExtra("intent_push_item_id", -1);

                        if (pushItemId == -1) {
                            String itemIdExtra = getIntent().getStringExtra("intent_push_item_id");

                            if (!TextUtils.isEmpty(itemIdExtra)) {
                                pushItemId = Integer.parseInt(itemIdExtra);
                            }
                        }

                        // Storing the pushed id before the prefs read below makes the details load
                        // fetch the pushed district rather than the previous one.
                        prefs.edit().putInt("last_login_district_id", pushItemId).apply();

                        if (isNetworkAvailable()) {
                            // This only records a view of the pushed district; the details load
                            // comes next.
                            loadDistrictView(pushItemId);
                        }
                    }
                }
            }
        }

        //load district data
        int districtId = prefs.getInt("last_login_district_id", -1);

        // districtId is -1 when nothing was stored. Without a network, only an error dialog shows,
        // and the banner, name and categories stay empty.
        if (!isNetworkAvailable()) {
            showErrorDialog(getResources().getString(R.string.no_internet_error), false);
        } else {
            showProgress();
            loadDistrictDetails(districtId);
        }

        // after a fresh login, reset the stored regions and reload geofences and the push token
        if (isNetworkAvailable() && fromLogin) {
            // Old geofences are removed before the geofence list reload, which repopulates them
            // through onDistrictsLoaded and onGeofenceUpdated.
            if (appContext.geofenceManager != null) {
                appContext.geofenceManager.removeGeofences();
            }

            // Besides clearing regions, this starts the beacon fetch, whose result feeds the
            // pushChecked pairing.
            clearRegionCache();

            loadNearbyGeofences();
            // The token result triggers the push and geofence settings requests, and those
            // settings complete the two flag pairings.
            requestFcmToken();
        }

        homeTab.setSelected(true);
        bannerPager.addOnPageChangeListener(pageChangeListener);
        // Both search buttons share one listener, which picks the target screen by view id.
        searchButton.setOnClickListener(searchNavListener);
        searchNearbyButton.setOnClickListener(searchNavListener);
        inviteButton.setOnClickListener(inviteClickListener);
        menuButton.setOnClickListener(menuClickListener);
        badgeContainer.setOnClickListener(recentEventsListener);
        categoryAdapter.setOnItemClickListener(categoryClickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The popup is dismissed here so its window does not outlive the activity.
        if (welcomePopup != null && welcomePopup.isShowing()) {
            welcomePopup.dismiss();
        }

        // Pending delayed tasks are removed so they cannot run against a destroyed activity; the
        // token retry would otherwise keep rescheduling itself. The handlers are null when onCreate
        // stopped at the logged-out check.
        if (popupHandler != null) {
            popupHandler.removeCallbacks(dismissPopupTask);
            // This relies on the popupHandler check because onCreate sets both handlers together.
            mainHandler.removeCallbacks(tokenRetryTask);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // This is the same logged-out guard as onCreate, so no view or fragment field is used when
        // onCreate stopped early.
        if (isLoggedOut()) {
            return;
        }

        // Runs on every start, but handleNavigationIntent blanks its extra after reading it, so
        // each navigation request is followed only once.
        handleNavigationIntent();

    }

    @Override
    public void onDistrictsError(boolean isSessionExpired, String errorMessage) {
        // Only an expired session gets a dialog. Other geofence-list failures are just logged, and
        // the geofenceChecked pairing stays unset.
        if (isSessionExpired) {
            showSessionExpiredDialog(errorMessage);
        }

        AppUtils.logLongMessage("Geofence List failed. " + errorMessage);
    }

    @Override
    public void navigateBack() {
        // Back first closes an open drawer, and only leaves the screen when no drawer is open.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.navigateBack();
        }
    }

    /**
     * Switches to another district: records a view of it and loads its details. onDistrictLoaded
     * then stores its id as the last district. Bluetooth permissions are requested even when
     * offline.
     */
    public void selectDistrict(int districtId) {
        if (!isNetworkAvailable()) {
            showErrorDialog(getResources().getString(R.string.no_internet_error), false);
        } else {
            showProgress();
            loadDistrictView(districtId);
            loadDistrictDetails(districtId);
        }

        requestBluetoothPermissions();
    }

    @Override
    public void onPermissionDenied(int requestCode, boolean doNotAskAgain) {
        super.onPermissionDenied(requestCode, doNotAskAgain);
        // Asks for the required permissions again after each denial, so any remaining permission
        // requests follow one after another.
        requestRequiredPermissions();
    }

    /**
     * Only page selection matters: each new page redraws the dots with that page highlighted.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageSelected(int position) {
                    updateDotIndicator(position);
                }
            };

    Runnable dismissPopupTask = new Runnable() {
        @Override
        public void run() {
            // The popup may already be gone if onDestroy dismissed it or it was never shown.
            if (welcomePopup != null && welcomePopup.isShowing()) {
                welcomePopup.dismiss();
            }
        }
    };

    View.OnClickListener recentEventsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The badge passes true for recent events. Only the events-list path uses that flag; a
            // district with an events URL opens the web page instead.
            openEvents(true);
        }
    };

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showMenuPopup(view);
        }
    };

    LabelListAdapter.LabelClickListener categoryClickListener = new LabelListAdapter.LabelClickListener() {
        @Override
        public void onItemClick(int position) {
            // The position indexes the adapter's current item list, which applyDistrictData filled
            // with the district's categories.
            Category category = (Category) categoryAdapter.getItems().get(position);

            if (category != null && category.getType() != null) {
                // Merchant categories pass the category name on. Types other than the five checked
                // here do nothing.
                if (category.getType().equals(Category.CategoryType.merchants)) {
                    openMerchantCategory(category.getName());
                } else if (category.getType().equals(Category.CategoryType.events)) {
                    openEvents(false);
                } else if (category.getType().equals(Category.CategoryType.attractions)) {
                    openAttractions();
                } else if (category.getType().equals(Category.CategoryType.contests)) {
                    openContestList();
                } else if (category.getType().equals(Category.CategoryType.tours)) {
                    openTours();
                }
            }
        }
    };

    View.OnClickListener inviteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isNetworkAvailable()) {
                showErrorDialog(getResources().getString(R.string.no_internet_error), false);
                return;
            } else {
                showProgress();
                // The request result comes back in onLearnMoreMessage or onLearnMoreError, and
                // both hide the progress shown here.
                activateDistrict(district.getId());
            }
        }
    };

    View.OnClickListener searchNavListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = null;

            if (v.getId() == R.id.locate_me_layout) {
                intent = new Intent(DistrictLandingActivity.this, LocateMeActivity.class);
            } else if (v.getId() == R.id.merchant_search_layout) {
                intent = new Intent(DistrictLandingActivity.this, MerchantSearchActivity.class);
            }

            if (intent != null) {
                // The target screen reads the district from appContext, so it is set just before
                // launch.
                appContext.setSelectedDistrict(district);
                startActivity(intent);
            }
        }
    };

    @Override
    public void onLearnMoreMessage(String message) {
        // The server's message is shown in the same dialog used for errors, whether it reports
        // success or not.
        hideProgress();
        showErrorDialog(message, false);
    }

    @Override
    public void onDistrictError(boolean isSessionExpired, String message) {
        // A null or empty message becomes "Invalid response from server"; for example, "" from a
        // malformed reply shows that text.
        if (message == null || message.equals("")) {
            message = "Invalid response from server";
        }

        if (isSessionExpired) {
            showSessionExpiredDialog(message);
        } else {
            showErrorDialog(message, false);
        }

        // Progress is hidden on both branches, which ends the progress shown by onCreate or
        // selectDistrict.
        hideProgress();
    }

    @Override
    public void onDistrictLoaded(District loadedDistrict) {
        hideProgress();
        district = loadedDistrict;
        // The menu is built again from this district when it next opens.
        menuItems.clear();
        // Saving the id makes the next onCreate reload this same district.
        prefs.edit().putInt("last_login_district_id", district.getId()).apply();

        //update view
        applyDistrictData();
    }

    @Override
    public void onSuccess(String successMessage, String pushSettings) {
        // Once has_logged_in is true, later updatePushSettings and updateGeofenceSettings calls
        // send an empty setting instead of "enabled".
        prefs.edit().putBoolean("has_logged_in", true).apply();

        // A substring test on the returned settings. For example, "enabled" with beacons already
        // loaded calls syncGeofences; any other value resets both pairing flags.
        if (pushSettings.contains("enabled")) {
            prefs.edit().putBoolean("push_settings", true).apply();

            if (pushChecked == true) {
                syncGeofences();
            } else {
                pushChecked = true;
            }
        } else {
            prefs.edit().putBoolean("push_settings", false).apply();
            pushChecked = false;
            geofenceChecked = false;
        }
    }

    @Override
    public void onFailure(boolean isSessionExpired, String errorMessage) {
        // has_logged_in is set on failure too, so the "enabled" default is sent at most until the
        // first reply.
        prefs.edit().putBoolean("has_logged_in", true).apply();

        if (isSessionExpired) {
            showSessionExpiredDialog(errorMessage);
        }
    }

    @Override
    public void onDistrictsLoaded(ArrayList geofenceList, int count) {
        // geofenceList replaces the shared district list, which onGeofenceUpdated later reads.
        AppUtils.logLongMessage("Geofence List: " + geofenceList.size());

        // Replaces the shared district list in place rather than appending to it.
        appContext.getDistricts().clear();
        appContext.getDistricts().addAll(geofenceList);

        // The geofence pairing: the settings reply came first, so geofences are populated now;
        // otherwise the flag waits for onGeofenceUpdated.
        if (geofenceChecked == true) {
            appContext.geofenceManager.populateDistrictGeofences(geofenceList);
        } else {
            geofenceChecked = true;
        }

        // The refresh starts after every successful list, whichever branch ran.
        appContext.districtService.startRefresh();
    }

    @Override
    public void onBeaconsLoaded(ArrayList beaconList, String message) {
        // The beacon list is kept in appContext for syncGeofences and also saved through
        // RegionStore.
        appContext.setBeaconConfigs(beaconList);
        new RegionStore().saveRegions(beaconList);

        // The push pairing: when push settings already came back enabled, monitored regions are
        // refreshed now.
        if (pushChecked == true) {
            syncGeofences();
        } else {
            pushChecked = true;
        }

    }

    @Override
    public void onBeaconsError(boolean isSessionExpired, String errorMessage) {
        // Only an expired session gets a dialog. Other failures are logged, and pushChecked is
        // left unchanged.
        if (isSessionExpired) {
            showSessionExpiredDialog(errorMessage);
        }

        AppUtils.logLongMessage("Beacon List failed. " + errorMessage);
    }

    @Override
    public void onGeofenceUpdated(String message, String geofenceSettings) {
        prefs.edit().putBoolean("has_logged_in", true).apply();

        // When enabled, geofences are built from the shared district list, but only if
        // onDistrictsLoaded already filled it; otherwise the flag waits.
        if (geofenceSettings.contains("enabled")) {
            prefs.edit().putBoolean("geofence_settings_enabled", true).apply();

            if (geofenceChecked == true) {
                appContext.geofenceManager.populateDistrictGeofences(appContext.getDistricts());

            } else {
                geofenceChecked = true;
            }
        } else {
            prefs.edit().putBoolean("geofence_settings_enabled", false).apply();
            geofenceChecked = false;
        }
    }

    @Override
    public void onGeofenceError(boolean isSessionExpired, String errorMessage) {
        // As in onFailure, any reply ends the first-run "enabled" default.
        prefs.edit().putBoolean("has_logged_in", true).apply();

        if (isSessionExpired) {
            showSessionExpiredDialog(errorMessage);
        }
    }

    @Override
    public void onLearnMoreError(boolean isSessionExpired, String errorMessage) {
        // Same defaulting as onDistrictError: a null or empty message becomes "Invalid response
        // from server".
        if (errorMessage == null || errorMessage.equals("")) {
            errorMessage = "Invalid response from server";
        }

        if (isSessionExpired) {
            showSessionExpiredDialog(errorMessage);
        } else {
            showErrorDialog(errorMessage, false);
        }

        hideProgress();
    }

    /**
     * Recording a view needs no follow-up on screen.
     */
    @Override
    public void onViewRecorded(String successMessage, int districtId) {
    }

    @Override
    public void onViewError(boolean isSessionExpired, String errorMessage, int districtId) {
        // Failures other than an expired session are ignored, since recording a view does not
        // affect the display.
        if (isSessionExpired) {
            showSessionExpiredDialog(errorMessage);
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);

        // Each granted permission leads on to the next required permission.
        requestRequiredPermissions();
    }

    /**
     * Pages are ImageFragments built from the district's image URLs. With
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page's fragment is resumed.
     */
    private class DistrictPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps each live page position to its fragment. Entries are added in instantiateItem and
         * dropped in destroyItem.
         */
        SparseArray fragmentCache = new SparseArray();

        @Override
        public int getCount() {
            // No district or no URL list gives zero pages; three URLs give pages 0 to 2.
            if (district != null && district.getImageUrls() != null) {
                return district.getImageUrls().size();
            } else {
                return 0;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cache entry is removed before the superclass tears the page down, so the cache
            // holds only live pages.
            fragmentCache.remove(position);

            super.destroyItem(container, position, object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass either restores a saved fragment or calls getItem; either way the
            // result is cached under its position.
            ImageFragment fragment = (ImageFragment) super.instantiateItem(container, position);

            fragmentCache.put(position, fragment);

            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            ImageFragment imageFragment = new ImageFragment();

            // A position is only requested while getCount is positive, so get(position) stays
            // within the URL list.
            if (district != null && district.getImageUrls() != null && district.getImageUrls().size() > 0) {
                imageFragment.setImageUrl(district.getImageUrls().get(position));
            }

            return imageFragment;
        }

        private DistrictPagerAdapter(FragmentManager fm) {
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }
    }

    /**
     * Asks for the token again. onFcmTokenResult reposts this task every 200 ms until a token
     * arrives and the network is up.
     */
    private Runnable tokenRetryTask = new Runnable() {
        @Override
        public void run() {
            requestFcmToken();
        }
    };

    /**
     * Does nothing until a district is loaded. The menu items are built from the district on first
     * open and reused on later opens, until another district is loaded.
     */
    private void showMenuPopup(View anchorView) {

        if (district == null) {
            return;
        }

        // Entries are built from the district once and reused until onDistrictLoaded clears them.
        if (menuItems.isEmpty()) {
            menuItems.addAll(buildMenuItems(district));
        }

        // A new popup and list are built on each open; only the item list is reused.
        PopupWindow menuPopup = new PopupWindow(this);
        DividerListView menuList = new DividerListView(this);

        menuList.setAdapter(createMenuAdapter(menuItems));
        menuList.setDivider(ContextCompat.getDrawable(this, R.color.colorPrimary));
        menuList.setDividerHeight(1);
        // 12 dp of left padding, converted to pixels for the current screen density.
        menuList.setPadding((int) (AppUtils.dpToPx(getResources(), 12.0F)), 0, 0, 0);

        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                menuPopup.dismiss();

                // The position matches menuItems because that same list backs the adapter.
                Category menuItem = (Category) menuItems.get(position);

                // menu entries are identified by their id (code)
                if (menuItem != null) {
                    if (menuItem.getId() == 701) {
                        doNothing();
                    } else if (menuItem.getId() == 702) {
                        openEvents(false);
                    } else if (menuItem.getId() == 703 || menuItem.getId() == 705) {
                        openCategory(menuItem.getId());
                    } else if (menuItem.getId() == 704) {
                        openAttractions();
                    } else if (menuItem.getId() == 706) {
                        openParking();
                    } else if (menuItem.getId() == 707) {
                        openContestList();
                    } else if (menuItem.getId() == 708) {
                        openTours();
                    } else if (menuItem.getId() == 709) {
                        openAbout();
                    }
                }
            }
        });

        // Focusable together with outside-touchable lets a tap outside the popup dismiss it.
        menuPopup.setFocusable(true);
        menuPopup.setWidth((int) (AppUtils.dpToPx(getResources(), 280.0F)));
        menuPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        menuPopup.setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.colorOnSecondary));
        menuPopup.setOutsideTouchable(true);
        menuPopup.setContentView(menuList);
        menuPopup.setAnimationStyle(R.style.myMenuPopupAnimation);
        menuPopup.showAsDropDown(anchorView);
    }

    private void showWelcomePopup() {
        LayoutInflater layoutInflater
                = (LayoutInflater) getBaseContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.view_welcome_popup, null);
        // Full width, with height from the popup_width dimension, inflated with no parent because
        // the popup owns the view.
        welcomePopup = new PopupWindow(
                popupView, ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.popup_width));

        TextView userName = popupView.findViewById(R.id.welcome_message);

        if (AppContext.getSession() != null) {
            userName.setText(AppContext.getSession().getName());
        }

        welcomePopup.setAnimationStyle(R.style.welcomePopupAnimation);
        // Shown at the top of the window that holds rootContainer.
        welcomePopup.showAtLocation(rootContainer, Gravity.TOP, 0, 0);

        // Dismissed after 2000 ms unless onDestroy removes the task first.
        popupHandler.postDelayed(dismissPopupTask, 2000);
    }

    private void syncGeofences() {
        // Monitored regions are refreshed only when at least one beacon config is stored.
        if (appContext.getBeaconConfigs() != null && appContext.getBeaconConfigs().size() > 0) {
            appContext.refreshMonitoredRegions();
        }
    }

    private void updateGeofenceSettings() {
        String geofenceSetting = "";

        // Sends "enabled" only while has_logged_in is false; after any geofence or push reply, it
        // sends an empty setting. The result arrives in onGeofenceUpdated or onGeofenceError.
        if (prefs.getBoolean("has_logged_in", false) == false) {
            geofenceSetting = "enabled";
        }

        geofenceSettingsFragment.updateGeofence(geofenceSetting);
    }

    private void requestFcmToken() {
        // The token arrives asynchronously, and each completion, successful or not, goes to
        // onFcmTokenResult.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> onFcmTokenResult(task));
    }

    private void updatePushSettings() {
        String pushSettings = "";

        // Same first-run rule as updateGeofenceSettings; the reply arrives in onSuccess or
        // onFailure.
        if (prefs.getBoolean("has_logged_in", false) == false) {
            pushSettings = "enabled";
        }

        pushSettingsFragment.updatePushStatus(pushSettings);
    }

    private void updateDotIndicator(int currentSelection) {
        // Existing dots are cleared first, so a district with one image or none leaves the
        // container empty.
        dotsContainer.removeAllViews();

        if (district == null) {
            return;
        }

        // The image list must be non-null here. Both callers meet that, because applyDistrictData
        // calls this only for a non-empty list and page selection needs pages.
        if (district.getImageUrls().size() <= 1) {
            return;
        }

        // Adds one dot per image and selects the current one. For example, three images at
        // position 1 give dots off, on, off.
        for (int count = 0; count < district.getImageUrls().size(); count++) {
            View dotItemView = getLayoutInflater().inflate(R.layout.view_dot_indicator, null);
            ImageView dotItem = dotItemView.findViewById(R.id.dotImage);

            if (count == currentSelection) {
                dotItem.setSelected(true);
            } else {
                dotItem.setSelected(false);
            }

            dotsContainer.addView(dotItemView);
        }
    }

    private void applyDistrictData() {

        if (district == null) {
            return;
        }

        //update view banners
        if (district.getImageUrls() == null || district.getImageUrls().isEmpty()) {
            // The placeholder image shows when there are no banner images.
            emptyImage.setVisibility(View.VISIBLE);
        } else {
            emptyImage.setVisibility(View.GONE);
            if (district.getImageUrls().size() >= 1) {
                updateDotIndicator(0);
            }
        }

        // The pager's page count follows the new district, and the pager returns to the first
        // image.
        pagerAdapter.notifyDataSetChanged();
        bannerPager.setCurrentItem(0);

        //update district name
        districtName.setText(district.getName());

        //update category list
        if (district.getCategories() != null) {
            // The category list is replaced, not appended, and only when the district has
            // categories; otherwise the previous strip stays.
            categoryAdapter.getItems().clear();
            categoryAdapter.getItems().addAll(district.getCategories());
            categoryAdapter.notifyDataSetChanged();
        }

        //show or hide invite button
        if (district.isInviteEnabled() == true) {
            inviteButton.setVisibility(View.VISIBLE);
        } else {
            inviteButton.setVisibility(View.GONE);
        }

        //show or hide recent events button
        if (district.getNewEventsCount() > 0) {
            badgeContainer.setVisibility(View.VISIBLE);
            badgeCount.setVisibility(View.VISIBLE);
            badgeLabel.setText(getResources().getString(R.string.new_text));
            badgeCount.setText(String.valueOf(district.getNewEventsCount()));
        } else if (district.getEventsUrl() != null && !district.getEventsUrl().isEmpty()) {
            badgeContainer.setVisibility(View.VISIBLE);
            badgeLabel.setText(getResources().getString(R.string.new_text));
            badgeCount.setVisibility(View.GONE);
        } else {
            badgeContainer.setVisibility(View.GONE);
        }

        //show popup welcome message
        if (fromLogin == true) {
            // Cleared before showing, so later district loads in this activity never show the
            // welcome popup again.
            fromLogin = false;

            // The popup is skipped when the session is missing or has a null or empty name.
            if (AppContext.getSession() != null && AppContext.getSession().getName() != null
                    && !AppContext.getSession().getName().isEmpty()) {
                showWelcomePopup();
            }
        }
    }

    private void handleNavigationIntent() {
        if (getIntent() != null) {
            String navReference = getIntent().getStringExtra("intent_navigate_to");

            if (navReference != null && !navReference.isEmpty()) {
                // The extra is blanked so that a later onStart with the same intent does not
                // navigate again.
                getIntent().putExtra("intent_navigate_to", "");

                Intent navIntent = null;

                // This value is consumed but starts no screen.
                if (navReference.equals("intent_navigate_experiences")) {

                } else if (navReference.equals("intent_navigate_events")) {
                    // Events open a web page when a non-empty URL extra is present, and the events
                    // list for the given district id otherwise.
                    if (getIntent().getStringExtra("intent_district_web_url") != null
                            && !getIntent().getStringExtra("intent_district_web_url").isEmpty()) {
                        navIntent = new Intent(this, WebViewActivity.class);
                        navIntent.putExtra("intent_district_web_url", getIntent().getStringExtra("intent_district_web_url"));
                        navIntent.putExtra("intent_district_name", getIntent().getStringExtra("intent_district_name"));
                    } else {
                        navIntent = new Intent(this, EventsListActivity.class);
                        navIntent.putExtra("intent_district_id", getIntent().getIntExtra("intent_district_id", -1));
                        navIntent.putExtra("intent_district_name", getIntent().getStringExtra("intent_district_name"));
                    }
                } else if (navReference.equals("intent_navigate_category")) {
                    navIntent = new Intent(this, CategoryListActivity.class);
                    navIntent.putExtra("intent_district_type", getIntent().getIntExtra("intent_district_type", -1));
                } else if (navReference.equals("intent_navigate_attractions")) {
                    navIntent = new Intent(this, AttractionsListActivity.class);
                } else if (navReference.equals("intent_navigate_parking")) {
                    navIntent = new Intent(this, ParkingActivity.class);
                } else if (navReference.equals("intent_navigate_contests")) {
                    navIntent = new Intent(this, ContestListActivity.class);
                } else if (navReference.equals("intent_navigate_tours")) {
                    navIntent = new Intent(this, ToursListActivity.class);
                } else if (navReference.equals("intent_navigate_about")) {
                    navIntent = new Intent(this, WebViewActivity.class);
                    navIntent.putExtra("intent_district_web_url", getIntent().getStringExtra("intent_district_web_url"));
                    navIntent.putExtra("intent_district_name", getIntent().getStringExtra("intent_district_name"));
                } else if (navReference.equals("intent_navigate_locateme")) {
                    navIntent = new Intent(this, LocateMeActivity.class);
                } else if (navReference.equals("intent_navigate_merchant")) {
                    navIntent = new Intent(this, MerchantSearchActivity.class);
                }

                // Unknown values leave navIntent null and start nothing.
                if (navIntent != null) {
                    startActivity(navIntent);
                }
            }
        }
    }

    private void initFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Existing fragments are looked up by tag first, so a recreated activity reuses the ones
        // the fragment manager kept instead of adding duplicates. Tags are used exactly as spelled
        // and must match across restarts.
        districtDetailsFragment = (DistrictDetailsFragment) fragmentManager.findFragmentByTag("distric_details_fragment_tag");

        //add View fragment for transaction management
        if (districtDetailsFragment == null) {
            districtDetailsFragment = new DistrictDetailsFragment();

            // Added without a container, so the fragment has no view and only carries requests.
            fragmentManager.beginTransaction().add(districtDetailsFragment, "distric_details_fragment_tag").commit();
        }

        mellezaViewFragment = (DistrictViewFragment) fragmentManager.findFragmentByTag("melleza_view_fragment");

        if (mellezaViewFragment == null) {
            mellezaViewFragment = new DistrictViewFragment();

            fragmentManager.beginTransaction().add(mellezaViewFragment, "melleza_view_fragment").commit();
        }

        pushSettingsFragment = (PushSettingsFragment) fragmentManager.findFragmentByTag("push_settings_fragment");

        if (pushSettingsFragment == null) {
            pushSettingsFragment = new PushSettingsFragment();

            fragmentManager.beginTransaction().add(pushSettingsFragment, "push_settings_fragment").commit();
        }

        geofenceSettingsFragment = (GeofenceFragment) fragmentManager.findFragmentByTag("geofence_settings_fragment");

        if (geofenceSettingsFragment == null) {
            geofenceSettingsFragment = new GeofenceFragment();

            fragmentManager.beginTransaction().add(geofenceSettingsFragment, "geofence_settings_fragment").commit();
        }

        beaconListFragment = (BeaconsFragment) fragmentManager.findFragmentByTag("beacon_list_fragment");

        if (beaconListFragment == null) {
            beaconListFragment = new BeaconsFragment();

            fragmentManager.beginTransaction().add(beaconListFragment, "beacon_list_fragment").commit();
        }

        geofenceListFragment = (GeofenceListFragment) fragmentManager.findFragmentByTag("geofence_list_fragment");

        if (geofenceListFragment == null) {
            geofenceListFragment = new GeofenceListFragment();

            fragmentManager.beginTransaction().add(geofenceListFragment, "geofence_list_fragment").commit();
        }

        activateDistrictFragment = (LearnMoreFragment) fragmentManager.findFragmentByTag("activate_district_fragment");

        if (activateDistrictFragment == null) {
            activateDistrictFragment = new LearnMoreFragment();

            fragmentManager.beginTransaction().add(activateDistrictFragment, "activate_district_fragment").commit();
        }
    }

    private void onFcmTokenResult(Task<String> task) {
        // A failed task or a null token retries after 200 ms.
        if (!task.isSuccessful() || task.getResult() == null) {
            mainHandler.postDelayed(tokenRetryTask, 200);
            return;
        }

        // The token is stored before the settings requests, which run only with a network;
        // offline, the whole token request repeats after 200 ms.
        AppContext.setPushToken(task.getResult());

        if (isNetworkAvailable()) {
            updatePushSettings();
            updateGeofenceSettings();
        } else {
            mainHandler.postDelayed(tokenRetryTask, 200);
        }
    }

    private void openContestList() {
        // Like the other openers, this stores the district in appContext for the target screen to
        // read.
        appContext.setSelectedDistrict(district);
        Intent intent = new Intent(this, ContestListActivity.class);
        startActivity(intent);
    }

    /**
     * Handler for menu code 701, which closes the menu and does nothing else.
     */
    private void doNothing() {

    }

    private void openParking() {
        appContext.setSelectedDistrict(district);
        Intent intent = new Intent(this, ParkingActivity.class);
        startActivity(intent);
    }

    private void openAbout() {
        appContext.setSelectedDistrict(district);
        Intent intent = new Intent(this, WebViewActivity.class);
        // The About screen is a web view of the district's details URL.
        intent.putExtra("intent_district_web_url", district.getDetailsUrl());
        intent.putExtra("intent_district_name", district.getName());
        startActivity(intent);
    }

    private void openAttractions() {
        appContext.setSelectedDistrict(district);
        Intent intent = new Intent(this, AttractionsListActivity.class);
        startActivity(intent);
    }

    private void openCategory(int categoryType) {
        appContext.setSelectedDistrict(district);
        Intent intent = new Intent(this, CategoryListActivity.class);
        // The menu code, 703 or 705, travels as the district type.
        intent.putExtra("intent_district_type", categoryType);
        startActivity(intent);
    }

    private void openEvents(boolean displayRecent) {
        Intent intent = null;

        // A non-empty events URL opens the web view and ignores displayRecent. Otherwise the
        // events list gets the district id, name and recent flag through extras, not through
        // appContext.
        if (district.getEventsUrl() != null && !district.getEventsUrl().isEmpty()) {
            intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("intent_district_web_url", district.getEventsUrl());
            intent.putExtra("intent_district_name", district.getName());
        } else {
            intent = new Intent(this, EventsListActivity.class);
            intent.putExtra("intent_district_id", district.getId());
            intent.putExtra("intent_district_name", district.getName());
            intent.putExtra("intent_recent_events", displayRecent);
        }

        startActivity(intent);
    }

    private void openMerchantCategory(String categoryName) {
        appContext.setSelectedDistrict(district);
        Intent intent = new Intent(this, MerchantListActivity.class);
        intent.putExtra("intent_category_name", categoryName);
        // Marks the merchant list as showing a consolidated category, looked up by name.
        intent.putExtra("intent_consolidated_category", true);
        startActivity(intent);
    }

    private void openTours() {
        appContext.setSelectedDistrict(district);
        Intent intent = new Intent(this, ToursListActivity.class);
        startActivity(intent);
    }

    private void activateDistrict(int districtId) {
        // Values are Objects so the district id can go in as an int beside the string token and
        // user id.
        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("X-Auth-Token", AppContext.getAuthToken());
        params.put("login-user-id", AppContext.getSession().getId());
        params.put("district-id", districtId);

        // The result arrives in onLearnMoreMessage or onLearnMoreError.
        activateDistrictFragment.fetchLearnMore(params);
    }

    private void clearRegionCache() {
        //remove from db
        AppContext.database.execSQL("DELETE from regions");

        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(getApplicationContext());

        //stop listening
        ArrayList monitoredRegions = new ArrayList(beaconManager.getMonitoredRegions());
        Iterator<Region> i = monitoredRegions.iterator();

        while (i.hasNext()) {
            Region entry = i.next();
            try {
                beaconManager.stopMonitoringBeaconsInRegion(entry);
            } catch (RemoteException e) {
                // A failing region is logged and the loop moves on to the next one.
                e.printStackTrace();
            }
        }

        // Ranged regions are stopped separately from monitored ones, again over a copy.
        ArrayList rangedRegions = new ArrayList(beaconManager.getRangedRegions());
        Iterator<Region> j = rangedRegions.iterator();

        while (j.hasNext()) {
            Region entry = j.next();
            try {
                beaconManager.stopRangingBeaconsInRegion(entry);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        //refresh region cache
        beaconListFragment.fetchBeacons();
    }

    /**
     * Result arrives in onDistrictLoaded or onDistrictError. When no district was stored, districtId
     * is -1.
     */
    private void loadDistrictDetails(int districtId) {
        // The token and user id go in the map, and the district id goes as a separate argument.
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("X-Auth-Token", AppContext.getAuthToken());
        params.put("login-user-id", AppContext.getSession().getId());

        districtDetailsFragment.fetchDistrict(params, districtId);
    }

    private void loadDistrictView(int districtId) {
        // The result arrives in onViewRecorded or onViewError.
        mellezaViewFragment.recordView(districtId);
    }

    /**
     * Skips the request when either stored coordinate is null or empty. The two are sent as
     * latitude and longitude.
     */
    private void loadNearbyGeofences() {
        if (AppContext.currentLatitude == null || AppContext.currentLatitude.equals("")) {
            return;
        }

        if (AppContext.currentLongitude == null || AppContext.currentLongitude.equals("")) {
            return;
        }

        // Requests the first page only (offset 0, limit 20), unfiltered. The result arrives in
        // onDistrictsLoaded or onDistrictsError.
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("login-user-id", AppContext.getSession().getId());
        params.put("filter", "all");
        params.put("latitude", AppContext.currentLatitude);
        params.put("longitude", AppContext.currentLongitude);
        params.put("offset", "0");
        params.put("limit", "20");
        params.put("location-mode", AppContext.getLocationMode(this));
        params.put("X-Auth-Token", AppContext.getAuthToken());

        geofenceListFragment.fetchDistricts(params);
    }
}
