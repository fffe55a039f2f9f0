/*
 * Drives the locate-me map, the parking map, the attractions list and the attraction detail, each
 * reached from the landing screen of a returning user placed at given coordinates. landing() binds
 * the location service, moves the device and starts the splash screen, then waits for both the
 * district and the fix. Launched screens and external intents are taken in order from the shadow
 * application's queue by started(), and assertNothingStarted() checks that the queue holds only
 * permission requests. Popups are worked through pickFromPopup() and clickToolbarIcon().
 * attractionsServer() puts a local HTTP server in front of backend, so a test can script the
 * attraction-list answers and record the paging offset of each request while all other requests
 * pass through.
 */
package com.melleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.melleza.activities.AttractionDetailActivity;
import com.melleza.activities.AttractionsListActivity;
import com.melleza.activities.DistrictLandingActivity;
import com.melleza.activities.LocateMeActivity;
import com.melleza.activities.OffersActivity;
import com.melleza.activities.ParkingActivity;
import com.melleza.activities.SplashActivity;
import com.melleza.activities.TourDetailActivity;
import com.melleza.core.AppContext;
import com.melleza.service.LocationRequestService;

import app.model.Category;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Locate me, parking, the attractions list and the attraction detail, reached from the landing screen. */
public class LocateMeParkingAttractionsTest extends AppTestCase {

    /** Starts the app as a returning user (location granted before the service starts) and waits for the district. */
    private DistrictLandingActivity landing(double latitude, double longitude) {
        // Permission is granted and the service bound before the move, so the fix reaches the
        // service before the splash screen asks for it.
        grantLocation();
        LocationRequestService service = Robolectric.buildService(LocationRequestService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationRequestService.class), service.onBind(new Intent()));
        // Idling the main looper runs the work queued by creating and binding the service.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        moveTo(latitude, longitude);
        app.getSharedPreferences("melleza_preferences", 0).edit().putBoolean("has_previous_login", true)
                .putString("last_login_email", "ana@example.com").putInt("last_login_type", 1).apply();
        Robolectric.buildActivity(SplashActivity.class).setup();
        DistrictLandingActivity landing = next(DistrictLandingActivity.class);
        // Also waits for currentLatitude to equal String.valueOf(latitude), for example "37.9" for
        // 37.9000, so the screens that follow read the new fix and not an older one.
        waitFor(() -> ((TextView) landing.findViewById(R.id.districtName)).length() > 0 && String.valueOf(latitude).equals(AppContext.currentLatitude));
        return landing;
    }

    /** The next started activity's intent, external ones (no component) included, permission requests passed over. */
    private Intent started() {
        Intent[] intent = new Intent[1];
        // Waits for an intent that is not a permission request; unlike the other test file's
        // helper, this keeps intents with no component, such as navigation. The one-element array
        // lets the lambda keep the intent it took, and each skipped intent is consumed.
        waitFor(() -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null
                && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent[0].getAction()));
        return intent[0];
    }

    private void assertNothingStarted() {
        // Idles first so that pending launches are queued, then requires every queued intent to be
        // a permission request; this also empties the queue for the next check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; )
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", intent.getAction());
    }

    private static List<String> markers(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker m : map.getMarkers())
            titles.add(m.getTitle());
        return titles;
    }

    private static Marker marker(GoogleMap map, String title) {
        for (Marker m : map.getMarkers())
            if (m.getTitle().equals(title))
                return m;
        // Fails the test when no marker has this title; when titles repeat, the first marker in
        // map order is returned.
        throw new AssertionError("no marker " + title);
    }

    /** Taps the popup row whose menu code (district menu) or text (filter) matches. */
    private void pickFromPopup(Object codeOrText) {
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // && binds tighter than ||, so the cast runs only for Category rows. An int code is
            // boxed to Integer and compared with the boxed id, while string rows of the filter
            // popup match by equals.
            if (item.equals(codeOrText) || item instanceof Category && codeOrText.equals(((Category) item).getId())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no popup row " + codeOrText);
    }

    private static void clickToolbarIcon(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Clicks every ImageButton child of the toolbar, which opens the screen's popup.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
    }

    private static void assertNavigation(Intent intent, String latLng) {
        // A navigation intent: ACTION_VIEW on a google.navigation URI with q set to "lat,lng",
        // limited to the maps app's package.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("google.navigation:q=" + latLng, intent.getDataString());
        assertEquals("com.google.android.apps.maps", intent.getPackage());
    }

    private static void assertOpens(Intent intent, Class<?> screen, String extra, int id) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the check.
        assertEquals(id, intent.getIntExtra(extra, -1));
    }

    private LocateMeActivity locateMe() {
        // The device is placed at 37.8060, -122.4100, near district 1, so locate-me shows its own
        // marker.
        landing(37.8060, -122.4100).findViewById(R.id.locate_me_layout).performClick();
        return next(LocateMeActivity.class);
    }

    /** The camera shows every marker, closer than the whole-world view. */
    private static void assertFits(GoogleMap map) {
        // A zoom above 10 rules out a whole-world view. Each marker must then lie inside the
        // visible bounds, and its title is the failure message.
        LatLngBounds seen = map.getProjection().getVisibleRegion().latLngBounds;
        assertTrue(map.getCameraPosition().zoom > 10);
        for (Marker m : map.getMarkers())
            assertTrue(m.getTitle(), m.getPosition().latitude >= seen.southwest.latitude && m.getPosition().latitude <= seen.northeast.latitude
                    && m.getPosition().longitude >= seen.southwest.longitude && m.getPosition().longitude <= seen.northeast.longitude);
    }

    private ParkingActivity parking(DistrictLandingActivity landing) {
        landing.findViewById(R.id.imageMenu).performClick();
        // Menu code 706 opens ParkingActivity, as the landing test's screen table shows.
        pickFromPopup(706);
        return next(ParkingActivity.class);
    }

    private static List<String> cards(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Reads item_title only from the child views that exist, so it sees the bound rows and not
        // the whole adapter.
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        return titles;
    }

    /** What a pull on the list ends in: the spinner turns and the layout calls its listener. */
    private static String attractionsPage(int from) {
        // Builds one page of 100 attractions with ids from+1 to from+100, named "Place n", with a
        // comma before every entry but the first; for example, from 100 gives ids 101 to 200.
        // total_count is 250 on every page.
        StringBuilder page = new StringBuilder();
        for (int id = from + 1; id <= from + 100; id++)
            page.append(id > from + 1 ? "," : "").append("{\"attraction_id\":").append(id).append(",\"name\":\"Place ").append(id).append("\"}");
        return "{\"status\":\"success\",\"total_count\":250,\"attractions_list\":[" + page + "]}";
    }

    /**
     * A server that answers the attractions list with the given bodies in turn (recording each request's offset) and
     * passes every other request on to the stub backend.
     */
    private HttpServer attractionsServer(List<String> offsets, String... bodies) throws IOException {
        // Copies the bodies so that each attraction request can remove the next one in turn; the
        // list of offsets is filled here and read by the test.
        List<String> answers = new ArrayList<>(List.of(bodies));
        // Port 0 on the loopback address lets the system pick a free port, which the test reads
        // back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            byte[] body;
            if (ex.getRequestURI().getPath().equals("/api/v3/attraction")) {
                // Records the offset request header, the paging position the list asks for.
                offsets.add(ex.getRequestHeaders().getFirst("offset"));
                body = answers.remove(0).getBytes(StandardCharsets.UTF_8);
            } else {
                // Other requests are passed to backend with the same path, query, method, first
                // value of each header and body.
                HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + ex.getRequestURI()).openConnection();
                c.setRequestMethod(ex.getRequestMethod());
                ex.getRequestHeaders().forEach((name, values) -> c.setRequestProperty(name, values.get(0)));
                byte[] sent = ex.getRequestBody().readAllBytes();
                if (sent.length > 0) {
                    c.setDoOutput(true);
                    c.getOutputStream().write(sent);
                }
                // getInputStream throws for status 400 and above, so the error stream is read
                // instead and its body is still passed back.
                body = (c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
            }
            // The status sent back is 200 in both branches, with the body length given up front.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return server;
    }

    @Test
    public void locateMeShowsWhatIsNearAndOpensIt() throws Exception {
        // The museum shares its id with the cafe; the cafe's marker opens the cafe's offers alone.
        backend.data().getJSONArray("districts").getJSONObject(0).getJSONArray("attractions").getJSONObject(1).put("attraction_id", 101);
        LocateMeActivity locate = locateMe();
        GoogleMap map = mapOf(locate, R.id.activity_locateme);
        waitFor(() -> map.getMarkers().size() > 1);
        // Marker order: own location, parking, attractions, tours, then merchants.
        assertEquals(List.of("My current location", "Pier 7 Garage", "Bay Street Lot", "Old Lighthouse", "Maritime Museum",
                "Harbor History Walk", "Harbor Beans Cafe", "Pier 9 Seafood", "Sailcloth Boutique"), markers(map));
        map.performInfoWindowClick(marker(map, "Harbor Beans Cafe"));
        assertOpens(started(), OffersActivity.class, "intent_property_id", 101);
        // Opening the offers also sets the selected district to 1, and nothing else is started by
        // this tap.
        assertEquals(1, ((AppContext) app).getSelectedDistrict().getId());
        assertNothingStarted();
        map.performInfoWindowClick(marker(map, "Old Lighthouse"));
        assertOpens(started(), AttractionDetailActivity.class, "intent_attraction_id", 701);
        map.performInfoWindowClick(marker(map, "Harbor History Walk"));
        assertOpens(started(), TourDetailActivity.class, "intent_tour_id", 301);
        map.performInfoWindowClick(marker(map, "Pier 7 Garage"));
        // A parking marker starts navigation to its own coordinates.
        assertNavigation(started(), "37.8049,-122.4087");
        // The own-location marker opens nothing.
        map.performInfoWindowClick(marker(map, "My current location"));
        assertNothingStarted();
    }

    @Test
    public void filterPopupRebuildsMarkersAndTitle() {
        LocateMeActivity locate = locateMe();
        GoogleMap map = mapOf(locate, R.id.activity_locateme);
        waitFor(() -> map.getMarkers().size() > 1);
        Toolbar toolbar = locate.findViewById(R.id.toolbar);

        clickToolbarIcon(locate);
        ListView rows = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        List<String> options = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            options.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.row_txt_title)).getText().toString());
        // The attractions row reads "Events".
        assertEquals(List.of("All", "Available offers", "Events", "Places", "Tours", "Dining", "Shopping"), options);
        // Places keeps only the parking markers and sets the toolbar title to the filter's name.
        pickFromPopup("Places");
        assertEquals(List.of("My current location", "Pier 7 Garage", "Bay Street Lot"), markers(map));
        assertEquals("Places", toolbar.getTitle().toString());

        clickToolbarIcon(locate);
        // Available offers keeps the merchants that have active offers, and their marker opens the
        // offers with intent_property_active set to true.
        pickFromPopup("Available offers");
        assertEquals(List.of("My current location", "Harbor Beans Cafe", "Pier 9 Seafood"), markers(map));
        map.performInfoWindowClick(marker(map, "Pier 9 Seafood"));
        Intent offers = started();
        assertOpens(offers, OffersActivity.class, "intent_property_id", 102);
        assertTrue(offers.getBooleanExtra("intent_property_active", false));

        // One category: a merchant that does not take part opens nothing.
        clickToolbarIcon(locate);
        pickFromPopup("Shopping");
        assertEquals(List.of("My current location", "Sailcloth Boutique"), markers(map));
        assertEquals("Shopping", toolbar.getTitle().toString());
        map.performInfoWindowClick(marker(map, "Sailcloth Boutique"));
        assertNothingStarted();

        clickToolbarIcon(locate);
        // The row is found by its adapter item, "Attractions", while its displayed text reads
        // "Events".
        pickFromPopup("Attractions");
        assertEquals(List.of("My current location", "Old Lighthouse", "Maritime Museum"), markers(map));
        clickToolbarIcon(locate);
        pickFromPopup("All");
        // All brings back all nine markers and the screen's own title.
        assertEquals(9, map.getMarkers().size());
        assertEquals(locate.getString(R.string.title_locatemap), toolbar.getTitle().toString());
    }

    @Test
    public void locateMeOutsideTheDistrictOrOffline() {
        // Six miles north of the district's centre, outside its radius: no own marker.
        DistrictLandingActivity landing = landing(37.9000, -122.4100);
        landing.findViewById(R.id.locate_me_layout).performClick();
        LocateMeActivity locate = next(LocateMeActivity.class);
        GoogleMap map = mapOf(locate, R.id.activity_locateme);
        // At 37.9000 the map shows the eight district markers and no own marker.
        waitFor(() -> map.getMarkers().size() == 8);
        assertFalse(markers(map).contains("My current location"));

        // With the server stopped, box_claim goes back to the landing screen, and a new locate-me
        // shows the connection error, no markers and a filter popup of one row.
        backend.stop();
        locate.findViewById(R.id.box_claim).performClick();
        Intent back = started();
        assertEquals(DistrictLandingActivity.class.getName(), back.getComponent().getClassName());
        landing.findViewById(R.id.locate_me_layout).performClick();
        LocateMeActivity failed = next(LocateMeActivity.class);
        assertTrue(dialogMessage().startsWith("Unable to connect to server"));
        assertTrue(mapOf(failed, R.id.activity_locateme).getMarkers().isEmpty());
        clickToolbarIcon(failed);
        assertEquals(1, ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).getAdapter().getCount());
    }

    @Test
    public void parkingShowsThePlacesAndNavigates() {
        DistrictLandingActivity landing = landing(37.8060, -122.4100);
        ParkingActivity parking = parking(landing);
        GoogleMap map = mapOf(parking, R.id.map);
        // The parking map shows the own marker and two parking places, and the camera fits all
        // three.
        waitFor(() -> map.getMarkers().size() == 3);
        assertEquals(List.of("You are here", "Pier 7 Garage", "Bay Street Lot"), markers(map));
        assertFits(map);
        map.performInfoWindowClick(marker(map, "Bay Street Lot"));
        // The lot's marker starts navigation to its coordinates, and the own marker opens nothing.
        assertNavigation(started(), "37.8071,-122.4121");
        map.performInfoWindowClick(marker(map, "You are here"));
        assertNothingStarted();

        // The navigate button sends an empty intent_navigate_to, and the hours button sends
        // intent_navigate_merchant.
        parking.findViewById(R.id.action_navigate).performClick();
        assertEquals("", started().getStringExtra("intent_navigate_to"));
        parking.findViewById(R.id.action_hours).performClick();
        assertEquals("intent_navigate_merchant", started().getStringExtra("intent_navigate_to"));
        // The tours button goes through the landing screen, which opens locate-me, whose merchant
        // box then sends intent_navigate_merchant for district 1.
        parking.findViewById(R.id.action_tours).performClick();
        // The landing screen opens locate-me, which gets the district.
        next(DistrictLandingActivity.class);
        next(LocateMeActivity.class).findViewById(R.id.box_merchant).performClick();
        assertEquals("intent_navigate_merchant", started().getStringExtra("intent_navigate_to"));
        assertEquals(1, ((AppContext) app).getSelectedDistrict().getId());
    }

    @Test
    public void parkingLoadFailureLeavesTheOwnMarker() {
        DistrictLandingActivity landing = landing(37.8060, -122.4100);
        // The server is stopped only after the landing screen has loaded, so the failure belongs
        // to the parking request alone, and the own marker stays.
        backend.stop();
        GoogleMap map = mapOf(parking(landing), R.id.map);
        assertTrue(dialogMessage().startsWith("Unable to connect to server"));
        assertEquals(List.of("You are here"), markers(map));
    }

    @Test
    public void recreatedParkingKeepsItsDistrict() {
        landing(37.8060, -122.4100).findViewById(R.id.imageMenu).performClick();
        pickFromPopup(706);
        // Built from the intent the menu started, then recreated as on a rotation; code 702 from
        // its toolbar menu must still carry district 1.
        ParkingActivity parking = Robolectric.buildActivity(ParkingActivity.class, started()).setup().recreate().get();
        clickToolbarIcon(parking);
        pickFromPopup(702);
        assertEquals(1, started().getIntExtra("intent_district_id", -1));
    }

    @Test
    public void attractionsListOpensTheDetail() {
        DistrictLandingActivity landing = landing(37.8060, -122.4100);
        RecyclerView labels = landing.findViewById(R.id.labelList);
        waitFor(() -> labels.getChildCount() > 0);
        // There is no break, so every label reading ATTRACTIONS is clicked.
        for (int i = 0; i < labels.getChildCount(); i++)
            if (((TextView) labels.getChildAt(i).findViewById(R.id.item_name)).getText().toString().equals("ATTRACTIONS"))
                labels.getChildAt(i).performClick();
        AttractionsListActivity list = next(AttractionsListActivity.class);
        RecyclerView cards = list.findViewById(R.id.recyclerview);
        waitFor(() -> cards.getChildCount() == 2);
        // Card titles are upper case and follow the server's order.
        assertEquals(List.of("OLD LIGHTHOUSE", "MARITIME MUSEUM"), cards(cards));

        cards.getChildAt(1).performClick();
        AttractionDetailActivity detail = next(AttractionDetailActivity.class);
        waitFor(() -> ((TextView) detail.findViewById(R.id.title_view)).length() > 0);
        assertEquals("Maritime Museum", ((TextView) detail.findViewById(R.id.title_view)).getText().toString());
        // The detail page loads at the base URL plus /media/page/attraction-702.html.
        assertEquals(backend.baseUrl() + "/media/page/attraction-702.html",
                shadowOf((android.webkit.WebView) detail.findViewById(R.id.webview)).getLastLoadedUrl());
        // A tel: link where no app dials leaves the screen as it was.
        shadowOf(app).checkActivities(true);
        android.webkit.WebView web = detail.findViewById(R.id.webview);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:5550100"));
        ViewPager pager = detail.findViewById(R.id.pager);
        ViewGroup dots = detail.findViewById(R.id.page_indicators);
        // Two images give two pages and two dots; the previous button is hidden on the first page.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, dots.getChildCount());
        assertEquals(View.GONE, detail.findViewById(R.id.prev_button).getVisibility());
        // On the last page the second dot is selected, the previous button shows and the next
        // button is hidden.
        detail.findViewById(R.id.next_button).performClick();
        waitFor(() -> pager.getCurrentItem() == 1);
        assertTrue(dots.getChildAt(1).findViewById(R.id.bullet_icon).isSelected());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.prev_button).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.next_button).getVisibility());
    }

    @Test
    public void attractionsListAndDetailMadeAnewKeepTheirDistrict() {
        landing(37.8060, -122.4100).findViewById(R.id.imageMenu).performClick();
        pickFromPopup(704);
        ActivityController<AttractionsListActivity> list = Robolectric.buildActivity(AttractionsListActivity.class, started()).setup();
        // A rotation makes each screen anew: the list shows the same district's attractions, the
        // detail's menu opens its events.
        list.recreate();
        RecyclerView cards = list.get().findViewById(R.id.recyclerview);
        waitFor(() -> cards.getChildCount() == 2);
        cards.getChildAt(0).performClick();
        ActivityController<AttractionDetailActivity> detail = Robolectric.buildActivity(AttractionDetailActivity.class, started()).setup();
        detail.recreate();
        detail.get().findViewById(R.id.menu_button).performClick();
        // Code 702 from the recreated detail's menu must still carry district 1.
        pickFromPopup(702);
        assertEquals(1, started().getIntExtra("intent_district_id", -1));
    }

    @Test
    public void aRowScrolledOnToAnAttractionWithoutImagesShowsNoPicture() throws Exception {
        JSONArray attractions = backend.data().getJSONArray("districts").getJSONObject(0).getJSONArray("attractions");
        // Adds 20 attractions without images, with ids 800 to 819, so scrolling to position 21,
        // the last of 22, makes the list reuse row views.
        for (int id = 800; id < 820; id++)
            attractions.put(new JSONObject().put("attraction_id", id).put("name", "Place " + id));
        landing(37.8060, -122.4100).findViewById(R.id.imageMenu).performClick();
        pickFromPopup(704);
        RecyclerView cards = next(AttractionsListActivity.class).findViewById(R.id.recyclerview);
        waitFor(() -> cards.getChildCount() > 0);
        View lighthouse = cards.getChildAt(0);
        // The first row view must first show the lighthouse image, so the later check sees it
        // cleared and not just never set.
        waitFor(() -> ((ImageView) lighthouse.findViewById(R.id.item_image)).getDrawable() != null);
        cards.smoothScrollToPosition(21);
        waitFor(() -> cards.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && cards.findViewHolderForAdapterPosition(21) != null);
        // Once it is reused for a Place row, the same view must have no drawable, so binding
        // clears the old image.
        assertTrue(((TextView) lighthouse.findViewById(R.id.item_title)).getText().toString().startsWith("PLACE"));
        assertNull(((ImageView) lighthouse.findViewById(R.id.item_image)).getDrawable());
    }

    @Test
    public void attractionDetailWithOneImageOrOffline() {
        DistrictLandingActivity landing = landing(37.8060, -122.4100);
        landing.findViewById(R.id.imageMenu).performClick();
        pickFromPopup(704);
        RecyclerView cards = next(AttractionsListActivity.class).findViewById(R.id.recyclerview);
        waitFor(() -> cards.getChildCount() == 2);
        cards.getChildAt(0).performClick();
        AttractionDetailActivity detail = next(AttractionDetailActivity.class);
        waitFor(() -> ((TextView) detail.findViewById(R.id.title_view)).length() > 0);
        // An attraction with one image gets one page, no dots and no previous or next buttons.
        assertEquals(1, ((ViewPager) detail.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(0, ((ViewGroup) detail.findViewById(R.id.page_indicators)).getChildCount());
        assertEquals(View.GONE, detail.findViewById(R.id.prev_button).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.next_button).getVisibility());

        // With the server stopped, the next detail shows the connection error and an empty title.
        backend.stop();
        cards.getChildAt(1).performClick();
        AttractionDetailActivity failed = next(AttractionDetailActivity.class);
        assertTrue(dialogMessage().startsWith("Unable to connect to server"));
        assertEquals(0, ((TextView) failed.findViewById(R.id.title_view)).length());
    }

    @Test
    public void attractionsPagingAndRefreshGoOnAfterFailures() throws Exception {
        DistrictLandingActivity landing = landing(37.8060, -122.4100);
        List<String> offsets = new CopyOnWriteArrayList<>();
        String failure = "{\"status\":\"error\",\"message\":\"Try again later.\"}";
        // Answers in order: page 0, a failure, page 100, page 200, a failure, then a success with
        // no list.
        HttpServer server = attractionsServer(offsets, attractionsPage(0), failure, attractionsPage(100), attractionsPage(200), failure,
                "{\"status\":\"success\",\"total_count\":0}");
        // Points the app's requests at the scripted server.
        System.setProperty("melleza.api.base", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            landing.findViewById(R.id.imageMenu).performClick();
            pickFromPopup(704);
            AttractionsListActivity list = next(AttractionsListActivity.class);
            RecyclerView cards = list.findViewById(R.id.recyclerview);
            SwipeRefreshLayout refresh = list.findViewById(R.id.swipe_refresh);
            waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() == 100);

            // The end of the list asks for the next page; a failed page does not stop paging.
            cards.smoothScrollToPosition(99);
            assertEquals("Try again later.", dialogMessage());
            // Scrolling to the top and back reaches the end again, and the second request for
            // offset 100 gets the page, giving 200 rows; the request for offset 200 then gives 300
            // rows.
            cards.smoothScrollToPosition(0);
            waitFor(() -> cards.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
            cards.smoothScrollToPosition(99);
            waitFor(() -> cards.getAdapter().getItemCount() == 200);
            cards.smoothScrollToPosition(199);
            waitFor(() -> cards.getAdapter().getItemCount() == 300);
            // The offsets trace the paging: 0, 100 (failed), 100 and 200.
            assertEquals(List.of("0", "100", "100", "200"), offsets);

            // A failed refresh stops the spinner; a list-less answer leaves the list empty.
            pullToRefresh(refresh);
            assertEquals("Try again later.", dialogMessage());
            assertFalse(refresh.isRefreshing());
            pullToRefresh(refresh);
            waitFor(() -> cards.getAdapter().getItemCount() == 0);
            assertEquals(View.VISIBLE, list.findViewById(R.id.empty_view).getVisibility());
            assertFalse(refresh.isRefreshing());
            assertEquals(List.of("0", "100", "100", "200", "0", "0"), offsets);
        } finally {
            // The server is stopped even when a check fails.
            server.stop(0);
        }
    }
}
