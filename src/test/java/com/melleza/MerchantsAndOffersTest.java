/*
 * Exercises the category, merchant-list, merchant-search, merchant and offer screens end to end
 * against the test backend, whose data each test edits before or during a run. Private helpers
 * start the app as a returning user, tap popup-menu entries, wait for list rows to be laid out and
 * read their visible texts joined with "|", so most assertions compare strings such as "ALL|3".
 * Failures are produced by pointing the melleza.api.base system property at a closed loopback
 * port, or at a local HTTP server that returns one fixed body, and the tests put the property back
 * before continuing.
 */
package com.melleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.model.Category;
import app.model.Property;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import com.melleza.activities.CategoryListActivity;
import com.melleza.activities.DistrictLandingActivity;
import com.melleza.activities.MerchantListActivity;
import com.melleza.activities.MerchantSearchActivity;
import com.melleza.activities.OfferDetailActivity;
import com.melleza.activities.OffersActivity;
import com.melleza.activities.OffersListActivity;
import com.melleza.activities.SplashActivity;
import com.melleza.activities.SubCategoryListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

public class MerchantsAndOffersTest extends AppTestCase {

    /** Starts the app as ana's returning install and waits for the landing screen's district. */
    private DistrictLandingActivity landing() {
        // Location is granted and login preferences are written before the splash screen starts,
        // so the splash takes the returning-user path straight to the landing screen instead of
        // login.
        grantLocation();
        app.getSharedPreferences("melleza_preferences", 0).edit().putBoolean("has_previous_login", true)
                .putString("last_login_email", "ana@example.com").putInt("last_login_type", 1).apply();
        Robolectric.buildActivity(SplashActivity.class).setup();
        DistrictLandingActivity landing = next(DistrictLandingActivity.class);
        // The landing screen fills the district name only once its data arrives, so waiting on
        // that text ensures the district is loaded before any menu is tapped.
        waitFor(() -> ((TextView) landing.findViewById(R.id.districtName)).getText().length() > 0);
        return landing;
    }

    /** Taps the menu button and then the entry of the popup menu that reads label. */
    private void tapMenu(Activity activity, int button, String label) {
        activity.findViewById(button).performClick();
        // The popup menu is a separate window; taking the last root view name picks the window
        // added most recently, which is the popup just opened by the click.
        String[] windows = WindowManagerGlobal.getInstance().getViewRootNames();
        ListView menu = find(WindowManagerGlobal.getInstance().getRootView(windows[windows.length - 1]), ListView.class);
        for (int i = 0; i < menu.getCount(); i++) {
            // Entries are read as Category objects and matched on their name, so the label must
            // equal the shown name exactly; the first match is clicked.
            if (label.equals(((Category) menu.getItemAtPosition(i)).getName())) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        // Reached only when no entry carries the label, making a renamed or missing menu entry
        // fail the test with its name.
        fail("no menu entry " + label);
    }

    /**
     * Depth-first, pre-order search that returns the first view of the type, the starting view
     * included, or null if none exists in the subtree.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The row at position once the list has laid it out (scrolled to it). */
    private View row(RecyclerView list, int position) {
        // The adapter must first hold more than position items, because scrolling to a position
        // that does not exist yet would leave no holder to find.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        list.scrollToPosition(position);
        // scrollToPosition only requests a layout; the holder exists once that layout has run, so
        // the wait covers rows outside the first screen.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The shown texts of a view and its children, joined with "|". */
    private static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Both INVISIBLE and GONE views are skipped with their whole subtree, so hidden labels
        // never appear in the joined text.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // The separator is added only between texts: a row with a name "ALL" and a count "3"
            // yields "ALL|3", and empty TextViews add nothing.
            out.append(out.length() > 0 ? "|" : "").append(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private void waitForCount(RecyclerView list, int count) {
        // Waits for an exact count, not a minimum, so a list that overshoots, for example by
        // keeping an old page after a reload, keeps the wait going.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
    }

    /** Pulls the list down as a user does to refresh it. */
    /** The next intent the app started, whatever it opens. */
    private Intent startedIntent() {
        // A one-element array lets the lambda store the intent it polled, since captured locals
        // must be effectively final.
        Intent[] started = new Intent[1];
        // Each poll consumes one started intent; permission-request intents are taken off the
        // queue and ignored, so the wait ends on the first intent that opens something else.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(started[0].getAction()));
        return started[0];
    }

    /** The next screen the app started, as the host recreates it after a rotation. */
    private <T extends Activity> T recreated(Class<T> type) {
        Intent intent = startedIntent();
        // The started intent must target the expected class before it is used to build that
        // activity.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built from the very intent the app sent and then recreated, so the test
        // sees only what survives a configuration change through extras and saved state.
        return Robolectric.buildActivity(type, intent).setup().recreate().get();
    }

    /** Sends the app's requests to a server that gives every one the same answer. */
    private com.sun.net.httpserver.HttpServer answering(String body) throws java.io.IOException {
        // Port 0 lets the system pick a free loopback port, which the base URL below reads back
        // from the bound address.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        // Every path and method gets status 200 with the same UTF-8 body; the length header is the
        // byte count, not the character count.
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // From here on the app sends its API requests to this server until the property is changed
        // again; callers stop the server in a finally block.
        System.setProperty("melleza.api.base", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    // ---------------------------------------------------------------- categories and sub-categories

    @Test
    public void categoriesListTheDistrictsCategoriesAfterAnAllRow() {
        DistrictLandingActivity landing = landing();
        tapMenu(landing, R.id.imageMenu, "Offers");
        CategoryListActivity offers = next(CategoryListActivity.class);
        RecyclerView list = offers.findViewById(R.id.rv_categories);
        // The offers menu lists two rows, ALL and Dining, each showing its name and offer count.
        waitForCount(list, 2);
        assertEquals("ALL|3", text(row(list, 0)));
        assertEquals("Dining|3", text(row(list, 1)));
        row(list, 1).performClick();
        OffersListActivity dining = next(OffersListActivity.class);
        assertEquals("Dining", ((TextView) dining.findViewById(R.id.header_title)).getText().toString());

        // The landing activity is still alive behind the opened screens, so its menu can be tapped
        // again to open the merchants side.
        tapMenu(landing, R.id.imageMenu, "Merchants");
        CategoryListActivity merchants = next(CategoryListActivity.class);
        RecyclerView categories = merchants.findViewById(R.id.rv_categories);
        // The merchants menu has three rows: ALL, Dining and, at position 2, Shopping with one
        // merchant.
        waitForCount(categories, 3);
        assertEquals("ALL|3", text(row(categories, 0)));
        assertEquals("Shopping|1", text(row(categories, 2)));
        row(categories, 2).performClick();
        // A category with sub-categories opens the sub-category list, while the ALL row below
        // opens the full merchant list directly.
        next(SubCategoryListActivity.class);
        row(categories, 0).performClick();
        MerchantListActivity all = next(MerchantListActivity.class);
        // The full list holds five rows, merchants and section headers together.
        waitForCount(all.findViewById(R.id.recyclerView), 5);
    }

    @Test
    public void subCategoriesOpenTheirMerchantsOrTheFullList() throws Exception {
        DistrictLandingActivity landing = landing();
        tapMenu(landing, R.id.imageMenu, "Merchants");
        RecyclerView categories = next(CategoryListActivity.class).findViewById(R.id.rv_categories);
        row(categories, 1).performClick();
        RecyclerView subs = next(SubCategoryListActivity.class).findViewById(R.id.list_view_2);
        waitForCount(subs, 3);
        // The first sub-category row covers all of the category's merchants, here two, ahead of
        // the single sub-categories.
        assertEquals("All categories|2", text(row(subs, 0)));
        assertEquals("Restaurants|1", text(row(subs, 2)));
        row(subs, 1).performClick();
        MerchantListActivity cafes = next(MerchantListActivity.class);
        assertEquals("Cafes", ((TextView) cafes.findViewById(R.id.listTitle)).getText().toString());
        RecyclerView merchants = cafes.findViewById(R.id.recyclerView);
        waitForCount(merchants, 2);
        // Merchant names are shown upper-cased, followed by the address.
        assertTrue(text(row(merchants, 1)).startsWith("HARBOR BEANS CAFE|9 Pier Way"));

        // A category that has lost its sub-categories opens its full merchant list.
        backend.data().getJSONArray("categories").getJSONObject(0).put("subcategories", new JSONArray());
        // The backend data has just been edited, so this tap reloads the category and finds no
        // sub-categories.
        row(categories, 1).performClick();
        SubCategoryListActivity none = next(SubCategoryListActivity.class);
        MerchantListActivity dining = next(MerchantListActivity.class);
        // The empty sub-category screen forwards to the merchant list and finishes itself, leaving
        // only the list on the back stack.
        assertTrue(none.isFinishing());
        // The category's full list holds three rows.
        waitForCount(dining.findViewById(R.id.recyclerView), 3);
    }

    @Test
    public void recreatedListsKeepTheirDistrict() {
        DistrictLandingActivity landing = landing();
        tapMenu(landing, R.id.imageMenu, "Merchants");
        row(next(CategoryListActivity.class).findViewById(R.id.rv_categories), 1).performClick();
        // Each screen below is rebuilt from its own intent after a rotation; the filter menu's
        // Events entry must still carry district 1, read from the extras with -1 as the absent
        // default.
        RecyclerView subs = recreated(SubCategoryListActivity.class).findViewById(R.id.list_view_2);
        waitForCount(subs, 3);
        row(subs, 1).performClick();
        tapMenu(recreated(MerchantListActivity.class), R.id.listFilter, "Events");
        assertEquals(1, startedIntent().getIntExtra("intent_district_id", -1));

        tapMenu(landing, R.id.imageMenu, "Offers");
        row(next(CategoryListActivity.class).findViewById(R.id.rv_categories), 1).performClick();
        tapMenu(recreated(OffersListActivity.class), R.id.offer_list_button_filter, "Events");
        assertEquals(1, startedIntent().getIntExtra("intent_district_id", -1));
        // Merchant search is opened from the landing screen and checked the same way as the two
        // list screens.
        landing.findViewById(R.id.merchant_search_layout).performClick();
        tapMenu(recreated(MerchantSearchActivity.class), R.id.iv_menu, "Events");
        assertEquals(1, startedIntent().getIntExtra("intent_district_id", -1));
    }

    // ---------------------------------------------------------------- merchant list

    @Test
    public void merchantListShowsFeaturedMerchantsFirst() throws Exception {
        DistrictLandingActivity landing = landing();
        RecyclerView labels = landing.findViewById(R.id.labelList);
        // The labels list fills once the landing data arrives; its first label opens the Dining
        // merchant list.
        waitFor(() -> labels.getAdapter().getItemCount() > 0);
        row(labels, 0).performClick();
        MerchantListActivity dining = next(MerchantListActivity.class);
        assertEquals("DINING", ((TextView) dining.findViewById(R.id.listTitle)).getText().toString());
        RecyclerView list = dining.findViewById(R.id.recyclerView);
        waitForCount(list, 3);
        assertEquals("Featured merchants", text(row(list, 0)));
        // The row text is passed as the assertion message, so a failure shows what the row
        // actually held.
        assertTrue(text(row(list, 1)), text(row(list, 1)).contains("|02|Offers"));
        // Pier 9 Seafood is in the featured section at this point, with a single offer counted as
        // "01|Offer".
        assertTrue(text(row(list, 2)), text(row(list, 2)).startsWith("PIER 9 SEAFOOD|11 Pier Way|01|Offer|"));

        // A pull reloads; a merchant who leaves the programme moves to the second section.
        backend.data().getJSONArray("properties").getJSONObject(1).put("participating", false);
        pullToRefresh(dining.findViewById(R.id.refreshLayout));
        // Once the merchant stops participating, position 2 becomes the second section's header
        // and the merchant moves to position 3.
        waitFor(() -> text(row(list, 2)).equals("More merchants"));
        assertTrue(text(row(list, 3)).startsWith("PIER 9 SEAFOOD|11 Pier Way|"));
        row(list, 3).performClick();
        OffersActivity merchant = next(OffersActivity.class);
        assertEquals("Pier 9 Seafood", ((TextView) merchant.findViewById(R.id.header_title)).getText().toString());
        // A tour merchant's label opens the tour, without a count.
        assertEquals("Take the tour", ((TextView) merchant.findViewById(R.id.property_more_label)).getText().toString());
        assertEquals(View.GONE, merchant.findViewById(R.id.property_photo_count).getVisibility());
    }

    @Test
    public void aMerchantColourTheListCannotReadLeavesTheRowsOwn() throws Exception {
        // A three-digit colour code is given to the first merchant; the row is expected to keep
        // its default background colour.
        backend.data().getJSONArray("properties").getJSONObject(0).put("color_code", "#F80");
        RecyclerView labels = landing().findViewById(R.id.labelList);
        waitFor(() -> labels.getAdapter().getItemCount() > 0);
        row(labels, 0).performClick();
        RecyclerView list = next(MerchantListActivity.class).findViewById(R.id.recyclerView);
        waitForCount(list, 3);
        assertEquals(app.getColor(R.color.row_color_1), ((ColorDrawable) row(list, 1).getBackground()).getColor());
    }

    @Test
    public void merchantListPagesAndReloadsFromItsFirstPage() throws Exception {
        JSONArray properties = backend.data().getJSONArray("properties");
        // 150 extra merchants in district 1 under the same category and sub-category push the full
        // list past one page.
        for (int i = 0; i < 150; i++) {
            properties.put(new JSONObject().put("property_id", 1000 + i).put("district_id", 1).put("category_id", 2)
                    .put("subcategory_id", 22).put("property_name", "Shop " + i).put("address1", i + " Bay Street")
                    .put("latitude", "37.806").put("longitude", "-122.41").put("active", true).put("hours", new JSONObject()));
        }
        DistrictLandingActivity landing = landing();
        tapMenu(landing, R.id.imageMenu, "Merchants");
        row(next(CategoryListActivity.class).findViewById(R.id.rv_categories), 0).performClick();
        MerchantListActivity all = next(MerchantListActivity.class);
        RecyclerView list = all.findViewById(R.id.recyclerView);
        // Pages of 100: 2 featured and 98 others, each section under its header.
        waitForCount(list, 102);
        // A page that fails to load is asked for again on the next scroll.
        String api = System.getProperty("melleza.api.base");
        // Nothing listens on port 1, so the next page request fails with a connection error
        // dialog.
        System.setProperty("melleza.api.base", "http://127.0.0.1:1");
        list.smoothScrollToPosition(101);
        assertTrue(dialogMessage().startsWith("Unable to connect to server"));
        System.setProperty("melleza.api.base", api);
        // Scrolling back to the top and waiting for the list to settle lets the next scroll to the
        // bottom count as a new end-of-list event.
        list.smoothScrollToPosition(0);
        waitFor(() -> list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
        list.smoothScrollToPosition(101);
        // The second page adds the remaining 53 merchants: 102 + 53 = 155 rows.
        waitForCount(list, 155);

        // The claim link of a merchant outside the programme comes back with 1003: the list reloads its first page.
        row(list, 4).performClick();
        OffersActivity boutique = next(OffersActivity.class);
        waitFor(() -> boutique.findViewById(R.id.property_link_container).getVisibility() == View.VISIBLE);
        // A merchant outside the programme shows the claim link and hides the like button.
        assertEquals(View.GONE, boutique.findViewById(R.id.property_like_button).getVisibility());
        boutique.findViewById(R.id.property_button_optout_view).performClick();
        Intent link = startedIntent();
        assertEquals("/media/page/property-103-claim.html", link.getData().getPath());
        // Returning from the claim page, with any result code, makes the merchant screen finish
        // and pass a result to the list.
        shadowOf(boutique).receiveResult(link, Activity.RESULT_CANCELED, null);
        assertTrue(boutique.isFinishing());
        // The merchant screen's result is handed to the list by hand, and the list's reload
        // shrinks it back to the first page of 102 rows.
        shadowOf(all).receiveResult(boutique.getIntent(), shadowOf(boutique).getResultCode(), null);
        waitForCount(list, 102);

        // An answer without property_list empties the list.
        com.sun.net.httpserver.HttpServer server = answering("{\"status\":\"success\",\"total_count\":0}");
        try {
            pullToRefresh(all.findViewById(R.id.refreshLayout));
            waitForCount(list, 0);
            assertEquals(View.VISIBLE, all.findViewById(R.id.emptyView).getVisibility());
        } finally {
            server.stop(0);
        }
    }

    // ---------------------------------------------------------------- merchant search and the merchant screen

    /** The map of the merchant search screen once its markers are drawn. */
    private GoogleMap searchMap(MerchantSearchActivity search, int markers) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) search.getSupportFragmentManager().findFragmentById(R.id.map_view)).getMapAsync(m -> map[0] = m);
        // Waits for an exact marker count, since the markers are drawn after the merchants load.
        waitFor(() -> map[0].getMarkers().size() == markers);
        return map[0];
    }

    private static String infoWindow(GoogleMap map) {
        // Reads the text of the custom info window currently shown on the map.
        return ((TextView) map.getInfoWindowView().findViewById(R.id.tv_info_window_text)).getText().toString();
    }

    @Test
    public void merchantSearchMarksFiltersAndOpensMerchants() {
        landing().findViewById(R.id.merchant_search_layout).performClick();
        MerchantSearchActivity search = next(MerchantSearchActivity.class);
        GoogleMap map = searchMap(search, 3);
        // Marker icons tell active merchants from inactive ones; the first and third markers
        // differ here.
        assertEquals(R.drawable.ic_marker_active, map.getMarkers().get(0).getIcon().getResourceId());
        assertEquals(R.drawable.ic_marker_inactive, map.getMarkers().get(2).getIcon().getResourceId());
        // The camera is centred on the merchants' latitude and zoomed in past level 15.
        assertEquals(37.806, map.getCameraPosition().target.latitude, 0.001);
        assertTrue(map.getCameraPosition().zoom > 15);

        AutoCompleteTextView field = search.findViewById(R.id.et_merchant_search_query);
        field.setText("ea");
        // "ea" matches two merchant names, so the suggestion popup shows two items.
        waitFor(() -> field.isPopupShowing() && field.getAdapter().getCount() == 2);
        assertEquals("Pier 9 Seafood", ((Property) field.getAdapter().getItem(1)).getName());
        field.setListSelection(1);
        field.performCompletion();
        // Picking a suggestion keeps the typed query in the field, narrows the map to that
        // merchant's marker and opens its info window.
        assertEquals("ea", field.getText().toString());
        assertEquals(1, map.getMarkers().size());
        assertEquals("Pier 9 Seafood", infoWindow(map));

        // The search action applies the typed query to all matches, giving two markers, with the
        // first match's window shown.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(2, map.getMarkers().size());
        assertEquals("Harbor Beans Cafe", infoWindow(map));

        search.findViewById(R.id.iv_merchant_search_clear).performClick();
        // Clearing the query brings back all three markers, and the third one's info window opens
        // Sailcloth Boutique.
        assertEquals(3, map.getMarkers().size());
        map.performInfoWindowClick(map.getMarkers().get(2));
        OffersActivity boutique = next(OffersActivity.class);
        assertEquals("Sailcloth Boutique", ((TextView) boutique.findViewById(R.id.header_title)).getText().toString());
    }

    @Test
    public void merchantSearchPassesOverItemsWithoutAName() throws Exception {
        DistrictLandingActivity landing = landing();
        // The fixed answer holds a merchant and a promo item of the same merchant; the promo has
        // no property_name.
        com.sun.net.httpserver.HttpServer server = answering("{\"status\":\"success\",\"total_count\":2,\"property_list\":["
                + "{\"property_id\":101,\"property_type\":\"property\",\"property_name\":\"Harbor Beans Cafe\","
                + "\"location_details\":{\"latitude\":\"37.806\",\"longitude\":\"-122.41\"}},"
                + "{\"property_id\":101,\"property_type\":\"promo\",\"promo_id\":201,\"promo_title\":\"Free pastry\"}]}");
        try {
            landing.findViewById(R.id.merchant_search_layout).performClick();
            MerchantSearchActivity search = next(MerchantSearchActivity.class);
            GoogleMap map = searchMap(search, 1);
            AutoCompleteTextView field = search.findViewById(R.id.et_merchant_search_query);
            field.setText("cafe");
            // Only the named merchant becomes a suggestion, and the search action still shows its
            // info window.
            waitFor(() -> field.isPopupShowing() && field.getAdapter().getCount() == 1);
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            assertEquals("Harbor Beans Cafe", infoWindow(map));
        } finally {
            server.stop(0);
        }
    }

    /** Opens Harbor Beans Cafe's screen from the merchant search, where its info window is the first. */
    private OffersActivity harborBeans() {
        landing().findViewById(R.id.merchant_search_layout).performClick();
        GoogleMap map = searchMap(next(MerchantSearchActivity.class), 3);
        // The first marker belongs to Harbor Beans Cafe.
        map.performInfoWindowClick(map.getMarkers().get(0));
        OffersActivity merchant = next(OffersActivity.class);
        // The screen shows the handed-over merchant at once and again when its details arrive.
        waitFor(() -> merchant.findViewById(R.id.property_banner_layout).getVisibility() == View.VISIBLE);
        return merchant;
    }

    @Test
    public void merchantScreenShowsPhotosDetailsAndBanner() {
        OffersActivity merchant = harborBeans();
        ViewPager photos = merchant.findViewById(R.id.property_photo_pager);
        // Harbor Beans has two photos, with one progress dot per photo.
        assertEquals(2, photos.getAdapter().getCount());
        assertEquals(2, ((ViewGroup) merchant.findViewById(R.id.progress_dots)).getChildCount());
        // On the first photo the back control is hidden; after moving to the second it shows, and
        // the next control hides.
        assertEquals(View.GONE, merchant.findViewById(R.id.progress_back_layout).getVisibility());
        merchant.findViewById(R.id.progress_next_layout).performClick();
        waitFor(() -> photos.getCurrentItem() == 1);
        assertEquals(View.VISIBLE, merchant.findViewById(R.id.progress_back_layout).getVisibility());
        assertEquals(View.GONE, merchant.findViewById(R.id.progress_next_layout).getVisibility());
        assertEquals("Gallery", ((TextView) merchant.findViewById(R.id.property_more_label)).getText().toString());
        assertEquals("2", ((TextView) merchant.findViewById(R.id.property_photo_count)).getText().toString());
        assertTrue(shadowOf((WebView) merchant.findViewById(R.id.property_web_view)).getLastLoadedUrl()
                .endsWith("/media/page/property-101.html"));
        // A tel: link where no app dials leaves the screen as it was.
        shadowOf(app).checkActivities(true);
        WebView web = merchant.findViewById(R.id.property_web_view);
        // true means the app takes over the link instead of letting the WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:5550100"));
        shadowOf(app).checkActivities(false);

        merchant.findViewById(R.id.property_banner_image_view).performClick();
        // The banner image opens the ad's page, while the banner label hides the whole banner.
        assertEquals("/media/page/ad-901.html", startedIntent().getData().getPath());
        merchant.findViewById(R.id.property_banner_label).performClick();
        assertEquals(View.GONE, merchant.findViewById(R.id.property_banner_layout).getVisibility());

        merchant.findViewById(R.id.property_more_label).performClick();
        // The "Gallery" label opens the offer detail screen.
        next(OfferDetailActivity.class);
    }

    @Test
    public void recreatedMerchantScreenAndOfferDetailKeepTheirMerchant() {
        landing().findViewById(R.id.merchant_search_layout).performClick();
        GoogleMap map = searchMap(next(MerchantSearchActivity.class), 3);
        map.performInfoWindowClick(map.getMarkers().get(0));
        // The merchant screen is recreated from the intent the info-window tap started and must
        // still show Harbor Beans Cafe.
        OffersActivity merchant = recreated(OffersActivity.class);
        assertEquals("Harbor Beans Cafe", ((TextView) merchant.findViewById(R.id.header_title)).getText().toString());
        merchant.findViewById(R.id.property_more_label).performClick();
        OfferDetailActivity detail = recreated(OfferDetailActivity.class);
        assertEquals("Harbor Beans Cafe", ((TextView) detail.findViewById(R.id.txt_title)).getText().toString());
        merchant.findViewById(R.id.landing_layout).performClick();
        // The landing link of the recreated screen still selects district 1 on the application
        // object.
        assertEquals(1, ((com.melleza.core.AppContext) app).getSelectedDistrict().getId());
    }

    @Test
    public void merchantLikeIsSentAndUndoneOnErrorAndBackOptsOut() throws Exception {
        OffersActivity merchant = harborBeans();
        TextView like = merchant.findViewById(R.id.property_like_button);
        assertEquals("Like", like.getText().toString());
        like.performClick();
        waitFor(() -> like.getText().toString().equals("Unlike"));
        // The backend records likes per item key as an array of user ids; one like adds one entry.
        assertEquals("[1]", backend.state().getJSONObject("likes").getJSONArray("property:101").toString());

        // A like that does not reach the server is taken back: the next tap unlikes.
        String api = System.getProperty("melleza.api.base");
        // Nothing listens on port 1, so this unlike fails; the wait ends when the request finishes
        // and its progress hides.
        System.setProperty("melleza.api.base", "http://127.0.0.1:1");
        like.performClick();
        waitFor(() -> merchant.findViewById(R.id.property_like_progress).getVisibility() == View.GONE);
        System.setProperty("melleza.api.base", api);
        like.performClick();
        waitFor(() -> like.getText().toString().equals("Like"));
        // The failed unlike left the button at "Unlike", so this tap sends an unlike that clears
        // the backend's array.
        assertEquals("[]", backend.state().getJSONObject("likes").getJSONArray("property:101").toString());

        merchant.onBackPressed();
        assertTrue(merchant.isFinishing());
        // Leaving the merchant screen with back records one opt-out for merchant 101 on the
        // backend.
        waitFor(() -> backend.state().optJSONArray("opt_outs").length() == 1);
        assertEquals(101, backend.state().getJSONArray("opt_outs").getJSONObject(0).getInt("property_id"));
    }

    // ---------------------------------------------------------------- offers list and offer detail

    @Test
    public void offersListShowsACategorysOffersAndOpensOne() {
        tapMenu(landing(), R.id.imageMenu, "Offers");
        row(next(CategoryListActivity.class).findViewById(R.id.rv_categories), 1).performClick();
        OffersListActivity offers = next(OffersListActivity.class);
        RecyclerView list = offers.findViewById(R.id.show_offers_list);
        waitForCount(list, 3);
        // Offer rows show the upper-cased title, then the message.
        assertEquals("FREE PASTRY WITH ANY COFFEE|Show this offer at the counter.", text(row(list, 0)));
        // The empty text stays hidden while the list has offers.
        assertEquals(View.GONE, offers.findViewById(R.id.show_offers_empty_list).getVisibility());
        row(list, 2).performClick();
        OfferDetailActivity detail = next(OfferDetailActivity.class);
        // The detail's title is the merchant of the tapped offer, set once its data arrives.
        waitFor(() -> ((TextView) detail.findViewById(R.id.txt_title)).getText().toString().equals("Pier 9 Seafood"));
    }

    @Test
    public void offersListPagesByHundred() throws Exception {
        JSONArray promos = backend.data().getJSONArray("properties").getJSONObject(0).getJSONArray("promos");
        // 150 offers are added to the first merchant, after its own two, so the offers list needs
        // more than one page.
        for (int i = 0; i < 150; i++) {
            promos.put(new JSONObject().put("promo_id", 3000 + i).put("promo_title", "Offer " + i).put("message", "Deal " + i));
        }
        tapMenu(landing(), R.id.imageMenu, "Offers");
        row(next(CategoryListActivity.class).findViewById(R.id.rv_categories), 1).performClick();
        OffersListActivity offers = next(OffersListActivity.class);
        RecyclerView list = offers.findViewById(R.id.show_offers_list);
        // The first page holds exactly 100 offers.
        waitForCount(list, 100);
        // A failed pull stops its spinner; a page that fails to load is asked for again on the next scroll.
        String api = System.getProperty("melleza.api.base");
        System.setProperty("melleza.api.base", "http://127.0.0.1:1");
        SwipeRefreshLayout refresh = offers.findViewById(R.id.show_offers_list_refresh);
        pullToRefresh(refresh);
        // A failed refresh shows the connection error and must also stop the refresh spinner.
        assertTrue(dialogMessage().startsWith("Unable to connect to server"));
        assertFalse(refresh.isRefreshing());
        list.smoothScrollToPosition(99);
        assertTrue(dialogMessage().startsWith("Unable to connect to server"));
        System.setProperty("melleza.api.base", api);
        list.smoothScrollToPosition(0);
        waitFor(() -> list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
        list.smoothScrollToPosition(99);
        // The second page brings the total to 153 offers: the merchant's two, 150 added and one
        // more from another merchant.
        waitForCount(list, 153);
        // Row 100 is the 99th added offer, "Offer 98", because the merchant's own two offers come
        // first: 2 + 98 = 100.
        assertEquals("OFFER 98|Deal 98", text(row(list, 100)));
        assertEquals("KIDS EAT FREE ON SUNDAYS|One kids' meal per adult entree.", text(row(list, 152)));
        pullToRefresh(refresh);
        // A pull reloads from the first page only, dropping the list back to 100 rows.
        waitForCount(list, 100);
    }

    @Test
    public void aRowScrolledOnToAnOfferWithoutPicturesShowsNone() throws Exception {
        // Clearing the logo and adding 20 offers leaves offers with no picture and a list long
        // enough for row views to be recycled.
        JSONObject harborBeans = backend.data().getJSONArray("properties").getJSONObject(0).put("logo", "");
        for (int i = 0; i < 20; i++) {
            harborBeans.getJSONArray("promos").put(new JSONObject().put("promo_id", 3000 + i).put("promo_title", "Offer " + i));
        }
        tapMenu(landing(), R.id.imageMenu, "Offers");
        row(next(CategoryListActivity.class).findViewById(R.id.rv_categories), 1).performClick();
        RecyclerView list = next(OffersListActivity.class).findViewById(R.id.show_offers_list);
        View pastry = row(list, 0);
        // The first row must have shown a picture before it is reused.
        waitFor(() -> ((ImageView) pastry.findViewById(R.id.item_image)).getDrawable() != null);
        list.smoothScrollToPosition(21);
        waitFor(() -> list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && list.findViewHolderForAdapterPosition(21) != null);
        // The same row view now shows a later offer, and the picture from its earlier use must be
        // gone.
        assertTrue(text(pastry), text(pastry).startsWith("OFFER "));
        assertNull(((ImageView) pastry.findViewById(R.id.item_image)).getDrawable());
    }

    @Test
    public void withoutOffersTheFullListOpensWithItsEmptyText() throws Exception {
        DistrictLandingActivity landing = landing();
        JSONArray properties = backend.data().getJSONArray("properties");
        for (int i = 0; i < 4; i++) {
            // All four merchants lose their offers, so no category has any.
            properties.getJSONObject(i).put("promos", new JSONArray());
        }
        tapMenu(landing, R.id.imageMenu, "Offers");
        CategoryListActivity categories = next(CategoryListActivity.class);
        OffersListActivity offers = next(OffersListActivity.class);
        // With no offer categories the category screen opens the full list, titled "All", and
        // finishes itself.
        assertTrue(categories.isFinishing());
        assertEquals("All", ((TextView) offers.findViewById(R.id.header_title)).getText().toString());
        TextView empty = offers.findViewById(R.id.show_offers_empty_list);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);

        // An offer arrives: the pull shows it and hides the empty text.
        properties.getJSONObject(1).getJSONArray("promos").put(new JSONObject().put("promo_id", 203).put("promo_title", "Back"));
        pullToRefresh(offers.findViewById(R.id.show_offers_list_refresh));
        RecyclerView list = offers.findViewById(R.id.show_offers_list);
        // The pull brings back the one new offer, and the empty text hides.
        waitForCount(list, 1);
        assertEquals(View.GONE, empty.getVisibility());

        // An answer without its promos array leaves an empty list.
        com.sun.net.httpserver.HttpServer server = answering("{\"status\":\"success\",\"total_count\":0}");
        try {
            pullToRefresh(offers.findViewById(R.id.show_offers_list_refresh));
            waitForCount(list, 0);
            assertEquals(View.VISIBLE, empty.getVisibility());
        } finally {
            server.stop(0);
        }
    }

    /** The players the app creates, with the offers' audio known to the host's media player. */
    private List<MediaPlayer> players() {
        // The host's media player is told the offer audio's duration, 3000 ms, with no preparation
        // delay, so playback can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(backend.baseUrl() + "/media/audio/promo-201.wav"),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Every player the app creates is added to the returned list, so tests can count them and
        // check playback.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    @Test
    public void offerDetailPagesRecordsViewsPlaysAndShares() throws Exception {
        List<MediaPlayer> players = players();
        OffersActivity merchant = harborBeans();
        merchant.findViewById(R.id.property_more_label).performClick();
        OfferDetailActivity detail = next(OfferDetailActivity.class);
        ViewPager pages = detail.findViewById(R.id.list);
        assertEquals("Harbor Beans Cafe", ((TextView) detail.findViewById(R.id.txt_title)).getText().toString());
        // Harbor Beans has two offers, each a page with its own dot.
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.layout_dots)).getChildCount());
        // The pager must lay out both pages before they can be read.
        waitFor(() -> pages.getChildCount() == 2);
        View first = pages.getChildAt(0);
        assertEquals("FREE PASTRY WITH ANY COFFEE", ((TextView) first.findViewById(R.id.title)).getText().toString());
        // Pages take their background colours in turn, the first PromoColor1 and the second
        // PromoColor2.
        assertEquals(detail.getColor(R.color.PromoColor1),
                ((ColorDrawable) first.findViewById(R.id.content_layout).getBackground()).getColor());
        assertEquals(detail.getColor(R.color.PromoColor2),
                ((ColorDrawable) pages.getChildAt(1).findViewById(R.id.content_layout).getBackground()).getColor());
        // Opening the detail plays the first offer's audio and records one view of offer 201.
        waitFor(() -> players.size() == 1 && players.get(0).isPlaying());
        waitFor(() -> backend.state().optJSONArray("promo_views").length() == 1);
        assertEquals(201, backend.state().getJSONArray("promo_views").getJSONObject(0).getInt("promo_id"));

        detail.findViewById(R.id.right_arrow).performClick();
        waitFor(() -> backend.state().optJSONArray("promo_views").length() == 2);
        assertEquals(202, backend.state().getJSONArray("promo_views").getJSONObject(1).getInt("promo_id"));
        // Moving to the next page records a view of offer 202 and stops the first page's audio.
        assertFalse(players.get(0).isPlaying());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.left_arrow).getVisibility());

        detail.findViewById(R.id.img_share).performClick();
        Intent chooser = startedIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, which carries the offer image as a stream URI under
        // the app's own authority.
        Uri image = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.melleza", image.getAuthority());
        // The shared URI path maps onto the images folder of the cache directory, where the image
        // file must not be empty.
        assertTrue(new java.io.File(detail.getCacheDir(), image.getPath().replace("/shared_images/", "images/")).length() > 0);

        // Shown with the merchant screen's merchant, the detail sends no opt-out on back; the merchant screen does.
        detail.onBackPressed();
        merchant.onBackPressed();
        waitFor(() -> backend.state().optJSONArray("opt_outs").length() > 0);
        // Exactly one opt-out is recorded, the one from the merchant screen.
        assertEquals(1, backend.state().getJSONArray("opt_outs").length());
    }

    @Test
    public void offerDetailOpenedForABeaconRecordsTheVisitAndOptsOutOnBack() throws Exception {
        List<MediaPlayer> players = players();
        landing();
        // Sound alerts are turned off after landing has started and before the push arrives.
        app.getSharedPreferences("melleza_preferences", 0).edit().putBoolean("sound_alerts_enabled", false).apply();
        // The extras make the landing screen act as if a beacon push for merchant 101 and offer
        // 201 was tapped, so it opens the offer detail itself.
        Intent push = new Intent(app, DistrictLandingActivity.class).putExtra("intent_push_clicked", true)
                .putExtra("intent_push_type", "property").putExtra("intent_push_item_id", "101")
                .putExtra("intent_beacon_id", "1001").putExtra("intent_promo_id", "201");
        Robolectric.buildActivity(DistrictLandingActivity.class, push).setup();
        OfferDetailActivity detail = next(OfferDetailActivity.class);
        waitFor(() -> ((TextView) detail.findViewById(R.id.txt_title)).getText().length() > 0);
        // Opening from a beacon records one visit for merchant 101.
        waitFor(() -> backend.state().optJSONArray("beacon_visits").length() == 1);
        assertEquals(101, backend.state().getJSONArray("beacon_visits").getJSONObject(0).getInt("property_id"));
        // Sound alerts are off: the offer's audio is not played.
        assertEquals(0, players.size());

        detail.onBackPressed();
        // A detail opened from a push, with no merchant screen behind it, sends the opt-out for
        // merchant 101 itself on back.
        waitFor(() -> backend.state().optJSONArray("opt_outs").length() == 1);
        assertEquals(101, backend.state().getJSONArray("opt_outs").getJSONObject(0).getInt("property_id"));
    }
}
