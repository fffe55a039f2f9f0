/*
 * Drives the app's district screens end to end under Robolectric against the test server held in
 * backend: the district map, what a fresh log-in refreshes, the landing screen, a district push,
 * the events and about pages with their drawer, settings, and an expired session. locate() binds a
 * live location service and moves the device, and returnAs() stores a previous log-in so the
 * splash screen goes straight to the landing screen. The tap helpers then move between screens by
 * menu code, label text or drawer row. Screens the app launches without the test building them are
 * read in order from the shadow application's queue by started() and opened(), and each read
 * removes the intent. The tests share the app's preferences file, AppContext's static fields and
 * the server's state JSON, so each one checks them only after waiting for the matching response.
 */
package com.melleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.location.RegionStore;
import app.model.Beacon;
import app.model.Category;
import app.model.District;
import app.network.ApiClient;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.FirebaseMessaging;
import com.melleza.activities.ActiveToursAndContestsActivity;
import com.melleza.activities.AttractionsListActivity;
import com.melleza.activities.CategoryListActivity;
import com.melleza.activities.ContestListActivity;
import com.melleza.activities.DistrictLandingActivity;
import com.melleza.activities.DistrictMapViewActivity;
import com.melleza.activities.EventsListActivity;
import com.melleza.activities.LocateMeActivity;
import com.melleza.activities.LoginActivity;
import com.melleza.activities.MerchantListActivity;
import com.melleza.activities.MerchantSearchActivity;
import com.melleza.activities.ParkingActivity;
import com.melleza.activities.SettingsActivity;
import com.melleza.activities.SplashActivity;
import com.melleza.activities.ToursListActivity;
import com.melleza.activities.WebViewActivity;
import com.melleza.core.AppContext;
import com.melleza.service.LocationRequestService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The inherited members app, backend, logIn, next, mapOf, moveTo, grantLocation, waitFor and
 * dialogMessage are used by the tests and helpers below.
 */
public class DistrictsTest extends AppTestCase {

    /** The device scans for beacons (Bluetooth LE), so the app's regions are monitored. */
    @Before
    public void setUpBluetooth() {
        // Runs before each test, so every test starts on a device that reports Bluetooth LE; the
        // refresh checks that count monitored beacon regions rely on this.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    private SharedPreferences prefs() {
        // Opens the same named preferences file in mode 0 (private) that the app reads, so keys
        // written here, such as the previous-login ones, are what the splash screen finds.
        return app.getSharedPreferences("melleza_preferences", 0);
    }

    private AppContext appContext() {
        // The application object is cast to AppContext to read its districts, beacon configs and
        // selected district; static fields such as currentLatitude and the session are read on the
        // class itself.
        return (AppContext) app;
    }

    /**
     * Joins marker titles in the map's own marker order with ", ", so one string comparison checks
     * both which markers exist and their order; a map with no markers gives "".
     */
    private static String titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return String.join(", ", titles);
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the
     * activity has no such view.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Starts the app as the returning user of this email and waits for the landing screen's district. */
    private DistrictLandingActivity returnAs(String email, Intent launch) {
        // Location comes first so the service already holds a fix when the splash screen and
        // landing screen ask for one.
        locate();
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so the splash screen built on the next line already sees these three keys.
        prefs().edit().putBoolean("has_previous_login", true).putString("last_login_email", email)
                .putInt("last_login_type", 1).apply();
        // launch is either null, for a plain start, or a push intent; setup() takes the splash
        // activity through create, start and resume.
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        DistrictLandingActivity landing = next(DistrictLandingActivity.class);
        // The district name is filled only after the district has loaded, so a non-empty name
        // marks the landing screen as ready.
        waitFor(() -> text(landing, R.id.districtName).length() > 0);
        return landing;
    }

    /** The location service as it runs once location is granted: it follows the device's fixes. */
    private void locate() {
        // Permission is granted before the service is created, so the service can ask for fixes
        // from the start.
        grantLocation();
        LocationRequestService service = Robolectric.buildService(LocationRequestService.class).create().get();
        // Makes bindService for this component hand back this service's binder, so the app binds
        // to a running instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationRequestService.class), service.onBind(new Intent()));
        waitFor(() -> true);
        // String.valueOf(37.8060) is "37.806", which is why the wait below compares with that
        // text; it matches only after the service has taken up this move.
        moveTo(37.8060, -122.4100);
        waitFor(() -> "37.806".equals(AppContext.currentLatitude));
    }

    /**
     * The next screen the app started, not created (screens of other areas); permission requests,
     * which have no component, are passed over. Null when none was started.
     */
    private Intent started() {
        Intent intent;
        do {
            // Each call removes one intent from the queue, so an intent passed over here cannot be
            // read by a later check.
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    private String opened() {
        Intent intent = started();
        // Returns null when the tap started nothing, so assertEquals(null, ...) can check that an
        // entry opens no screen.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private ListView openMenu(DistrictLandingActivity landing) {
        landing.findViewById(R.id.imageMenu).performClick();
        // The menu icon shows a popup whose content view is a ListView of Category items; the
        // latest popup has to be the one this click opened.
        return (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
    }

    private void tapMenu(DistrictLandingActivity landing, int code) {
        ListView menu = openMenu(landing);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Entries are matched by Category id, the menu code, and not by position, so the
            // lookup still works when a district's menu is shorter, for example six entries
            // against nine.
            if (((Category) menu.getAdapter().getItem(i)).getId() == code) {
                // With a null view, the position is passed as both the position and the row id.
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + code);
    }

    private void tapLabel(DistrictLandingActivity landing, String name) {
        RecyclerView labels = landing.findViewById(R.id.labelList);
        // A RecyclerView has no child views until it is measured and laid out, so the search below
        // would otherwise find nothing.
        layOut(labels);
        for (int i = 0; i < labels.getChildCount(); i++) {
            View label = labels.getChildAt(i);
            // The match ignores case because labels may be shown in upper case; the other test
            // file looks for "ATTRACTIONS".
            if (((TextView) label.findViewById(R.id.item_name)).getText().toString().equalsIgnoreCase(name)) {
                label.performClick();
                return;
            }
        }
        throw new AssertionError("no label " + name);
    }

    /** Lays the list out wide enough to hold all its rows or labels. */
    private static void layOut(View view) {
        // Exactly 2000 px each way; a RecyclerView binds only the rows that fit, so a smaller size
        // could leave labels unbound and uncounted.
        view.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 2000, 2000);
    }

    private void tapDrawer(android.app.Activity activity, int position) {
        ((DrawerLayout) activity.findViewById(R.id.base_drawer_layout)).openDrawer(GravityCompat.START);
        ((ListView) activity.findViewById(R.id.base_drawer_list)).performItemClick(null, position, position);
    }

    private SettingsActivity openSettings(DistrictLandingActivity landing) {
        // Settings has no entry of its own on the landing screen: menu code 709 opens the about
        // WebViewActivity, and that screen's drawer row 1 opens SettingsActivity.
        tapMenu(landing, 709);
        tapDrawer(next(WebViewActivity.class), 1);
        return next(SettingsActivity.class);
    }

    private void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online puts a connected Wi-Fi NetworkInfo as the active network; offline sets none, and
        // the settings screen then reports no network.
        shadowOf(connectivity).setActiveNetworkInfo(online ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private List<String> geofenceIds() {
        List<String> ids = new ArrayList<>();
        // Sorted after reading, so the list compares equal whatever order the geofences were
        // registered in, for example [district_1, district_2, district_3].
        for (Geofence geofence : LocationServices.getGeofencingClient(app).getRegisteredGeofences()) {
            ids.add(geofence.getRequestId());
        }
        Collections.sort(ids);
        return ids;
    }

    /** A setting the server keeps for Ana (user 1); empty while it has none. */
    private String setting(String key) {
        // A user with no settings object gives "" for every key, and optString also gives "" for a
        // key that is missing.
        JSONObject settings = backend.state().optJSONObject("user_settings").optJSONObject("1");
        return settings == null ? "" : settings.optString(key);
    }

    /** Waits until the requests of a fresh log-in have come back and been applied. */
    private void awaitRefresh() {
        // All four conditions must hold at once: both preference flags on, three geofences and two
        // monitored beacon regions. Waiting on only one could return before the other responses
        // have been applied.
        waitFor(() -> prefs().getBoolean("geofence_settings_enabled", false) && prefs().getBoolean("push_settings", false)
                && geofenceIds().size() == 3 && BeaconManager.getInstanceForApplication(app).getMonitoredRegions().size() == 2);
    }

    /** What a fresh log-in with network refreshes: beacon regions, nearby geofences, push and geofence settings, the welcome. */
    private void assertRefreshedAfterLogIn(int nameView) {
        // The welcome popup is the latest popup. Its name view differs by screen,
        // username_textview on the map and welcome_message on the landing screen, so the id is a
        // parameter.
        waitFor(() -> shadowOf(app).getLatestPopupWindow() != null);
        // The user name shown is the one the server returns for user 1.
        assertEquals("Ana Lima", ((TextView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(nameView)).getText().toString());
        awaitRefresh();
        List<String> regions = new ArrayList<>();
        // RegionStore reads back the regions the app saved; the stale id stored before log-in must
        // be gone, so the refresh replaces the saved list and does not merge into it.
        for (Beacon beacon : new RegionStore().loadRegions()) {
            regions.add(beacon.getRegionId());
        }
        assertEquals(2, appContext().getBeaconConfigs().size());
        assertEquals(2, regions.size());
        assertFalse(regions.contains("0f0e0d0c-0b0a-0908-0706-050403020100"));
        // Three districts come back, the first with id 1, and each gets a geofence whose id is
        // "district_" followed by its district id.
        assertEquals(3, appContext().getDistricts().size());
        assertEquals(1, ((District) appContext().getDistricts().get(0)).getId());
        assertEquals(List.of("district_1", "district_2", "district_3"), geofenceIds());
        // getResult() is read directly, so the token task has to be complete by then; the server
        // must hold exactly that token.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), setting("device_token"));
        assertEquals("enabled", setting("push_status"));
    }

    // ---------------------------------------------------------------- job 1: the map

    @Test
    public void mapMarksNearbyDistrictsAndOpensTheTappedOne() {
        // After log-in the map screen first marks the districts near the device's fix.
        DistrictMapViewActivity mapScreen = logIn("ana@example.com", DistrictMapViewActivity.class);
        GoogleMap map = mapOf(mapScreen, R.id.map_fragment);
        waitFor(() -> map.getMarkers().size() > 0);
        // Only one district is near the fix, so there is a single marker.
        assertEquals("Old Harbor", titles(map));
        Marker first = map.getMarkers().get(0);
        // The expected snippet is the first 42 characters of the description followed by "...".
        assertEquals("Piers, fish markets and brick warehouses b...", first.getSnippet());
        assertTrue(first.isInfoWindowShown());
        // The camera is centred on the device's latitude, 37.8060, within 1e-6.
        assertEquals(37.8060, map.getCameraPosition().target.latitude, 1e-6);
        // Tapping the marker opens that district's landing screen and stores its id, 1, under
        // last_login_district_id.
        map.performMarkerClick(first);
        next(DistrictLandingActivity.class);
        assertEquals(1, prefs().getInt("last_login_district_id", -1));
    }

    @Test
    public void mapSearchesAndFetchesAgainWhenZoomedOut() throws Exception {
        DistrictMapViewActivity mapScreen = logIn("ana@example.com", DistrictMapViewActivity.class);
        GoogleMap map = mapOf(mapScreen, R.id.map_fragment);
        waitFor(() -> map.getMarkers().size() > 0);
        androidx.appcompat.widget.Toolbar toolbar = mapScreen.findViewById(R.id.app_toolbar);
        // The toolbar's icon opens the search bar.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertEquals(View.VISIBLE, mapScreen.findViewById(R.id.search_container).getVisibility());
        EditText search = mapScreen.findViewById(R.id.search_edittext);
        search.setText("galleries");
        // IME_ACTION_SEARCH submits the query as the keyboard's search key would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> titles(map).equals("Riverside Arts District"));
        // A result without coordinates gets no marker and no camera fit.
        JSONObject canyon = backend.data().getJSONArray("districts").getJSONObject(2).getJSONObject("location_details");
        canyon.put("latitude", "");
        search.setText("canyon");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> map.getMarkers().isEmpty());
        // The latitude is put back before the next search, so only the unmatched query can account
        // for the empty map.
        canyon.put("latitude", "33.4500");
        search.setText("volcano");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The snackbar's text view exists only once the snackbar is shown, hence the null check
        // inside the wait.
        waitFor(() -> map.getMarkers().isEmpty() && mapScreen.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals("No result for \"volcano\"", text(mapScreen, com.google.android.material.R.id.snackbar_text));
        // Closing the search brings back the nearby district's marker and hides the search bar.
        mapScreen.findViewById(R.id.close_search_icon).performClick();
        waitFor(() -> titles(map).equals("Old Harbor"));
        assertEquals(View.GONE, mapScreen.findViewById(R.id.search_container).getVisibility());

        // Zoomed in on the district, then out to the whole map: the visible span becomes the radius.
        map.performCameraIdle();
        // Zoom 2 centred on 40, -110 spans enough of the map to take in all three districts, so
        // the next fetch returns each of them in the server's order.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40, -110), 2));
        map.performCameraIdle();
        waitFor(() -> map.getMarkers().size() == 3);
        assertEquals("Old Harbor, Riverside Arts District, Canyon Springs", titles(map));
    }

    // ---------------------------------------------------------------- job 2: after a fresh log-in

    @Test
    public void freshLogInRefreshesRegionsGeofencesAndSettings() {
        // Location is granted before log-in, and a region with a stale id is saved first, so the
        // check afterwards can show that the refresh replaced it.
        grantLocation();
        Beacon stale = new Beacon();
        stale.setRegionId("0f0e0d0c-0b0a-0908-0706-050403020100");
        new RegionStore().saveRegions(new ArrayList<>(List.of(stale)));
        logIn("ana@example.com", DistrictMapViewActivity.class);
        assertRefreshedAfterLogIn(R.id.username_textview);
    }

    // ---------------------------------------------------------------- job 3: the landing screen

    @Test
    public void landingShowsTheStoredDistrictAndOpensItsParts() {
        DistrictLandingActivity landing = returnAs("ana@example.com", null);
        // The same refresh checks as after a fresh log-in, read this time from the landing
        // screen's welcome popup.
        assertRefreshedAfterLogIn(R.id.welcome_message);
        assertEquals("Old Harbor", text(landing, R.id.districtName));
        // Two banners, with one dot per banner page.
        assertEquals(2, ((ViewPager) landing.findViewById(R.id.banner_pager)).getAdapter().getCount());
        assertEquals(2, ((ViewGroup) landing.findViewById(R.id.dots_container)).getChildCount());
        assertEquals(View.GONE, landing.findViewById(R.id.emptyImage).getVisibility());
        assertEquals(View.VISIBLE, landing.findViewById(R.id.inviteButton).getVisibility());
        assertEquals(View.VISIBLE, landing.findViewById(R.id.badge_container).getVisibility());
        assertEquals("1", text(landing, R.id.badge_count));

        // Labels: the merchants' categories, then events, attractions, contests and tours; each a third of the screen or less.
        RecyclerView labels = landing.findViewById(R.id.labelList);
        layOut(labels);
        // 320 / 3 is 106 in integer division. Each label width must be positive and below it, so a
        // width left at MATCH_PARENT (-1) or WRAP_CONTENT (-2) fails.
        assertEquals(6, labels.getChildCount());
        for (int i = 0; i < labels.getChildCount(); i++) {
            int width = labels.getChildAt(i).findViewById(R.id.item_name).getLayoutParams().width;
            assertTrue(width > 0 && width < 320 / 3);
        }
        tapLabel(landing, "Dining");
        // opened() removes each intent as it reads it, so every following check sees only the next
        // label's screen.
        assertEquals(MerchantListActivity.class.getName(), opened());
        tapLabel(landing, "Attractions");
        assertEquals(AttractionsListActivity.class.getName(), opened());
        tapLabel(landing, "Contests");
        assertEquals(ContestListActivity.class.getName(), opened());
        tapLabel(landing, "Tours");
        assertEquals(ToursListActivity.class.getName(), opened());
        assertEquals(1, appContext().getSelectedDistrict().getId());

        landing.findViewById(R.id.inviteButton).performClick();
        assertTrue(dialogMessage().startsWith("Old Harbor merchants offer rewards"));

        ListView menu = openMenu(landing);
        // Nine entries with codes 701 to 709. screens[code - 701] is the class each one must open,
        // and null for 701, which opens nothing; for example, code 706 gives index 5,
        // ParkingActivity.
        assertEquals(9, menu.getAdapter().getCount());
        String[] screens = {null, WebViewActivity.class.getName(), CategoryListActivity.class.getName(),
                AttractionsListActivity.class.getName(), CategoryListActivity.class.getName(), ParkingActivity.class.getName(),
                ContestListActivity.class.getName(), ToursListActivity.class.getName(), WebViewActivity.class.getName()};
        for (int code = 701; code <= 709; code++) {
            tapMenu(landing, code);
            Intent intent = started();
            assertEquals(screens[code - 701], intent == null ? null : intent.getComponent().getClassName());
            // Codes 703 and 705 both open CategoryListActivity and are told apart by the
            // intent_district_type extra, which carries the code itself.
            if (code == 703 || code == 705) {
                assertEquals(code, intent.getIntExtra("intent_district_type", -1));
            }
        }

        // The selected district is cleared before these taps, so its reading as district 1
        // afterwards shows that these screens set it back to the landing screen's district.
        appContext().setSelectedDistrict(null);
        landing.findViewById(R.id.merchant_search_layout).performClick();
        assertEquals(MerchantSearchActivity.class.getName(), opened());
        landing.findViewById(R.id.locate_me_layout).performClick();
        assertEquals(LocateMeActivity.class.getName(), opened());
        assertEquals(1, appContext().getSelectedDistrict().getId());

        // Another district chosen: the menu is that district's.
        landing.selectDistrict(3);
        waitFor(() -> text(landing, R.id.districtName).equals("Canyon Springs"));
        assertEquals(6, openMenu(landing).getAdapter().getCount());
    }

    // ---------------------------------------------------------------- job 4: events; a district push

    @Test
    public void districtPushOpensItsLandingWhoseEventsAreListed() throws Exception {
        // A push of type district, tapped with no screen open: the landing shows that district and records the view.
        Intent push = new Intent().putExtra("intent_push_clicked", "true").putExtra("intent_push_type", "district")
                .putExtra("intent_push_item_id", "2");
        DistrictLandingActivity landing = returnAs("ben@example.com", push);
        assertEquals("Riverside Arts District", text(landing, R.id.districtName));
        // The server records one view, for district 2 by user 2, the user of this test.
        waitFor(() -> backend.state().optJSONArray("district_views").length() == 1);
        JSONObject view = backend.state().getJSONArray("district_views").getJSONObject(0);
        assertEquals(2, view.getInt("district_id"));
        assertEquals(2, view.getInt("user_id"));

        // Without an events page the events are listed; from the badge, the recent ones only.
        landing.findViewById(R.id.badge_container).performClick();
        EventsListActivity recent = next(EventsListActivity.class);
        RecyclerView list = recent.findViewById(R.id.events_list);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
        layOut(list);
        // Tapping the recent event switches the same screen to the full list of two, with the
        // event's name as the toolbar title.
        list.getChildAt(0).performClick();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Open Studios Night", ((androidx.appcompat.widget.Toolbar) recent.findViewById(R.id.toolbar)).getTitle());
        // Back undoes that switch inside the activity and returns to the one recent event, without
        // finishing the screen.
        recent.onBackPressed();
        assertEquals(1, list.getAdapter().getItemCount());
        assertFalse(recent.isFinishing());

        // The Events label opens the full list of two straight away.
        tapLabel(landing, "Events");
        EventsListActivity all = next(EventsListActivity.class);
        RecyclerView allList = all.findViewById(R.id.events_list);
        waitFor(() -> allList.getAdapter().getItemCount() > 0);
        assertEquals(2, allList.getAdapter().getItemCount());
    }

    // ---------------------------------------------------------------- jobs 5 and 6: the events and about pages, the drawer

    @Test
    public void webPagesOfTheDistrictAndTheDrawer() throws Exception {
        DistrictLandingActivity landing = returnAs("ana@example.com", null);
        // District 1 has an events page, so the badge opens it in a WebViewActivity titled with
        // the district name, at the base URL plus /media/page/district-1-events.html.
        landing.findViewById(R.id.badge_container).performClick();
        WebViewActivity events = next(WebViewActivity.class);
        assertEquals("Old Harbor", text(events, R.id.text_title));
        assertEquals(backend.baseUrl() + "/media/page/district-1-events.html",
                shadowOf((android.webkit.WebView) events.findViewById(R.id.web_view)).getLastLoadedUrl());
        // Menu code 709 opens the district's about page at /media/page/district-1.html.
        tapMenu(landing, 709);
        WebViewActivity about = next(WebViewActivity.class);
        assertEquals("Old Harbor", text(about, R.id.text_title));
        assertEquals(backend.baseUrl() + "/media/page/district-1.html",
                shadowOf((android.webkit.WebView) about.findViewById(R.id.web_view)).getLastLoadedUrl());

        // The about page has the drawer: tours and contests, settings, log out.
        tapDrawer(about, 0);
        assertEquals(ActiveToursAndContestsActivity.class.getName(), opened());
        tapDrawer(about, 1);
        SettingsActivity settings = next(SettingsActivity.class);
        // Log out from the settings drawer removes the session on the server and the stored log-in
        // keys, clears the session in AppContext, and opens the log-in screen with the last email
        // filled in.
        tapDrawer(settings, 2);
        LoginActivity login = next(LoginActivity.class);
        assertEquals("ana@example.com", text(login, R.id.emailField));
        assertEquals(0, backend.state().getJSONObject("sessions").length());
        assertFalse(prefs().contains("has_previous_login"));
        assertFalse(prefs().contains("last_login_district_id"));
        assertNull(AppContext.getSession());

        // A landing screen the system brings back now goes to the start and closes.
        Robolectric.buildActivity(DistrictLandingActivity.class).setup().destroy();
        assertEquals(SplashActivity.class.getName(), opened());
    }

    // ---------------------------------------------------------------- job 7: settings

    @Test
    public void settingsSendTheSwitchesAndTheComment() throws Exception {
        SettingsActivity settings = openSettings(returnAs("ana@example.com", null));
        // The refresh is awaited first, because the switches show the flags that the refresh
        // stores.
        awaitRefresh();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.push_content).getVisibility());
        Switch push = settings.findViewById(R.id.push_switch);
        Switch geofence = settings.findViewById(R.id.geofence_switch);
        Switch sound = settings.findViewById(R.id.sound_alerts_switch);
        assertTrue(push.isChecked() && geofence.isChecked() && geofence.isEnabled());

        // Push off: the geofence switch follows, both are sent; beacons and geofences stop.
        push.performClick();
        waitFor(() -> setting("push_status").equals("disabled")
                && setting("geofence_alert_status").equals("disabled") && geofenceIds().isEmpty());
        assertFalse(geofence.isChecked() || geofence.isEnabled());
        assertFalse(prefs().getBoolean("push_settings", true) || prefs().getBoolean("geofence_settings_enabled", true));
        assertTrue(BeaconManager.getInstanceForApplication(app).getMonitoredRegions().isEmpty());

        // Push on refreshes the regions; the geofence switch registers the nearby districts again.
        push.performClick();
        waitFor(() -> setting("push_status").equals("enabled"));
        waitFor(() -> BeaconManager.getInstanceForApplication(app).getMonitoredRegions().size() == 2);
        assertTrue(geofence.isEnabled() && !geofence.isChecked());
        // That tap sends the geofence status as enabled and registers the three nearby districts
        // again.
        geofence.performClick();
        waitFor(() -> setting("geofence_alert_status").equals("enabled") && geofenceIds().size() == 3);
        assertTrue(prefs().getBoolean("geofence_settings_enabled", false));

        // The sound switch only writes its preference, which changes at once with no request to
        // wait for.
        sound.performClick();
        assertFalse(prefs().getBoolean("sound_alerts_enabled", true));

        ((EditText) settings.findViewById(R.id.comment_input)).setText("  ");
        settings.findViewById(R.id.comment_submit).performClick();
        assertEquals("Enter a comment.", dialogMessage());
        ((EditText) settings.findViewById(R.id.comment_input)).setText("More benches on Pier 9, please.");
        // The sent comment is stored first in the server's contact_messages, and the field is then
        // cleared.
        settings.findViewById(R.id.comment_submit).performClick();
        assertEquals("Thank you! Your message has been sent.", dialogMessage());
        assertEquals("More benches on Pier 9, please.",
                backend.state().getJSONArray("contact_messages").getJSONObject(0).getString("message"));
        assertEquals("", text(settings, R.id.comment_input));
    }

    @Test
    public void settingsRevertASwitchOfflineOrWhenTheRequestFails() throws Exception {
        SettingsActivity settings = openSettings(returnAs("ana@example.com", null));
        // Waits for the geofence flag, so the switches start from the refreshed state.
        waitFor(() -> prefs().getBoolean("geofence_settings_enabled", false));
        Switch push = settings.findViewById(R.id.push_switch);
        Switch geofence = settings.findViewById(R.id.geofence_switch);

        // Offline, each tap shows the no_network message and its switch returns to checked, and
        // both preference flags stay true.
        setOnline(false);
        push.performClick();
        assertEquals(app.getString(R.string.no_network), dialogMessage());
        assertTrue(push.isChecked() && geofence.isChecked() && geofence.isEnabled());
        geofence.performClick();
        assertEquals(app.getString(R.string.no_network), dialogMessage());
        assertTrue(geofence.isChecked());
        assertTrue(prefs().getBoolean("push_settings", false) && prefs().getBoolean("geofence_settings_enabled", false));

        // The server can't be reached: the request fails and its switch comes back.
        setOnline(true);
        // The melleza.api.base property sends later requests to loopback port 1, so each request
        // fails to connect even though the device counts as online.
        System.setProperty("melleza.api.base", "http://127.0.0.1:1");
        geofence.performClick();
        assertTrue(dialogMessage().startsWith("Unable to connect to server"));
        assertTrue(geofence.isChecked() && prefs().getBoolean("geofence_settings_enabled", false));
        push.performClick();
        assertTrue(dialogMessage().startsWith("Unable to connect to server"));
        assertTrue(push.isChecked() && geofence.isEnabled() && prefs().getBoolean("push_settings", false));

        // Opened offline with push off, the stored geofence flag is dropped and its switch shows it off.
        prefs().edit().putBoolean("push_settings", false).apply();
        setOnline(false);
        Switch stored = Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.geofence_switch);
        assertFalse(stored.isChecked() || prefs().getBoolean("geofence_settings_enabled", true));
    }

    // ---------------------------------------------------------------- job 8: an expired session

    @Test
    public void expiredSessionLeadsToTheLogInScreen() throws Exception {
        DistrictLandingActivity landing = returnAs("ana@example.com", null);
        // The server ends the session.
        assertTrue(new ApiClient(backend.baseUrl() + "/api/v3/login").sendDelete(null, 1).contains("success"));
        // The invite button makes a request that now gets the session-expired answer.
        landing.findViewById(R.id.inviteButton).performClick();
        assertEquals("Your session has expired. Please log in again.", dialogMessage());
        // dialogMessage dismissed the dialog; its OK button opens the log-in screen.
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The log-in screen opens with the last email filled in.
        LoginActivity login = next(LoginActivity.class);
        assertEquals("ana@example.com", text(login, R.id.emailField));
    }
}
