/*
 * Drives the contest and tours screens end to end under Robolectric against a stub backend. The
 * tests log a user in, or replay a returning login through saved preferences, then move between
 * screens by clicking views and following the intents each screen starts. They check texts, map
 * markers, media player states and the records the backend keeps: opt-outs, started contests and
 * beacon visits. The helpers build on one another: openContestList feeds joinContest, which feeds
 * openMerchant, so later tests start where earlier ones stop. registerAudio runs before every test
 * and resets the shared offers store and the player shadow's setup, so one test's media and offers
 * do not leak into the next.
 */
package com.melleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import adapters.LabelListAdapter;
import app.model.Category;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;
import com.melleza.activities.ActiveToursAndContestsActivity;
import com.melleza.activities.ContestDetailsActivity;
import com.melleza.activities.ContestLandingActivity;
import com.melleza.activities.ContestListActivity;
import com.melleza.activities.ContestMerchantsMapActivity;
import com.melleza.activities.ContestOfferDetailActivity;
import com.melleza.activities.ContestOffersActivity;
import com.melleza.activities.ContestStore;
import com.melleza.activities.ContestWelcomeEndActivity;
import com.melleza.activities.DistrictLandingActivity;
import com.melleza.activities.DistrictMapViewActivity;
import com.melleza.activities.ImageZoomActivity;
import com.melleza.activities.SplashActivity;
import com.melleza.activities.ToursListActivity;
import com.melleza.activities.VideoPlayerActivity;
import com.melleza.core.AppContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app, backend and helpers such as next, waitFor, logIn, mapOf, leave and pullToRefresh used
 * below are not declared here and come from AppTestCase.
 */
public class ContestsTest extends AppTestCase {

    /**
     * The stub's audio, known to the media player stand-in: one minute long, ready at once. A call
     * that the player's state does not allow fails the test.
     */
    @Before
    public void registerAudio() {
        // The listener is installed before any screen is built, so every player a test creates
        // gets the asserting behaviour from its first call.
        ShadowMediaPlayer.setCreateListener(
                (player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        // The three names are the audio for the contest welcome, merchant property 101 and promo
        // 201. The URL must match, character for character, what the screens pass as a data
        // source; otherwise the shadow has no media info for it.
        for (String audio : new String[] {"contest-501-welcome", "property-101", "promo-201"}) {
            // The 60000 ms length is what the offers test relies on when it idles the looper for
            // 61 seconds to reach the end of playback.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(backend.baseUrl() + "/media/audio/" + audio + ".wav"),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // Offers are set through static calls, so they outlive a test. Clearing them lets the
        // merchants map test count exactly the three offers it loads, and lets the opt-out test
        // see its own change from an empty list to null.
        ContestStore.setOffers(null);
    }

    /**
     * Marker titles in the order getMarkers returns them. Callers compare the result with
     * List.equals, so that order matters as well as the titles.
     */
    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /** The text of the first TextView under the view whose text starts with the prefix, or null. */
    private static String textStartingWith(View view, String prefix) {
        // Depth-first and pre-order: the view itself is tested before its children, and children
        // are searched in index order. The first match wins, so an earlier TextView with the same
        // prefix would hide a later one.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
            return ((TextView) view).getText().toString();
        }
        // A view that is neither a matching TextView nor a group ends its branch with null, and
        // the loop moves on to the next sibling.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String found = textStartingWith(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Takes the first ImageButton child of the toolbar as the navigation button. The tests click
     * it to open the search field before typing into searchEditText.
     */
    private static View navigationButton(ViewGroup toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        // A toolbar with no ImageButton child fails the test here, not with a null click later.
        throw new AssertionError("no navigation button");
    }

    /** A returning user's landing screen, then its "Contests" label. */
    private ContestListActivity openContestList() {
        // Location is granted before the splash screen starts, so the landing screen can load its
        // labels without a permission prompt.
        grantLocation();
        // The stored flag, email and login type make the splash screen treat the user as returning
        // and go straight to DistrictLandingActivity, which next then asserts. apply updates the
        // in-memory preferences at once, so the splash screen sees them even though the disk write
        // is asynchronous.
        app.getSharedPreferences("melleza_preferences", 0).edit().putBoolean("has_previous_login", true)
                .putString("last_login_email", "ana@example.com").putInt("last_login_type", 1).apply();
        Robolectric.buildActivity(SplashActivity.class).setup();
        DistrictLandingActivity landing = next(DistrictLandingActivity.class);
        RecyclerView labels = landing.findViewById(R.id.labelList);
        // The labels arrive from the backend after the screen is up, so the search below waits for
        // a non-empty adapter.
        waitFor(() -> labels.getAdapter().getItemCount() > 0);
        int position = 0;
        // A linear search for the label named Contests. If no label has that name, get runs past
        // the end and the test fails with an exception.
        while (!((Category) ((LabelListAdapter) labels.getAdapter()).getItems().get(position)).getName().equals("Contests")) {
            position++;
        }
        // A RecyclerView only binds rows near the visible area, so the row is scrolled into place
        // and the next line waits for its holder to exist before clicking it.
        labels.scrollToPosition(position);
        // position is changed in the loop, so it cannot be captured by the lambdas. This copy is
        // effectively final and can be.
        int contests = position;
        waitFor(() -> labels.findViewHolderForAdapterPosition(contests) != null);
        labels.findViewHolderForAdapterPosition(contests).itemView.performClick();
        return next(ContestListActivity.class);
    }

    /** What the user's pull does: the layout's refresh listener runs. */
    /** How many records of the kind the stub backend holds. */
    private int recorded(String kind) {
        // The kind must be a key of the backend state: optJSONArray returns null for a missing
        // key, and length would then throw.
        return backend.state().optJSONArray(kind).length();
    }

    /** Answers the dialog now showing with its button (DialogInterface.BUTTON_...). */
    private static String answerDialog(int button) {
        // The latest dialog must be a platform AlertDialog; an AppCompat dialog would fail this
        // cast.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The message is read before the click, because the button dismisses the dialog.
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(button).performClick();
        // Idling the main looper runs the button's handler and anything it posts before the caller
        // asserts. The returned message lets callers confirm which dialog they answered.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return message;
    }

    /** Like next(type), keeping the controller so that the test can end the screen. */
    private <T extends Activity> ActivityController<T> nextController(Class<T> type) {
        // A one-element array carries the intent out of the lambda, since a lambda cannot assign a
        // local variable.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns. An intent without a component,
        // such as an implicit one, makes the condition false and is dropped, and waitFor tries
        // again with the next one.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null && started[0].getComponent() != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        // setup runs the screen through create, start, resume and visible. Keeping the controller
        // lets tests recreate, pause, resume or destroy the screen later.
        return Robolectric.buildActivity(type, started[0]).setup();
    }

    /** A private field of the screen: its media player, or whether it has loaded its data. */
    private static Object field(Activity activity, String name) {
        try {
            // getDeclaredField looks only at the screen's own class, so the field must be declared
            // there and not inherited.
            java.lang.reflect.Field field = activity.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(activity);
        } catch (ReflectiveOperationException e) {
            // A missing field or a blocked access becomes an AssertionError, so a renamed field
            // fails the test where the name is used.
            throw new AssertionError(e);
        }
    }

    private static boolean playing(Activity activity) {
        MediaPlayer player = (MediaPlayer) field(activity, "mediaPlayer");
        // A screen that never made a player counts as not playing. With sound alerts off, the
        // welcome screen's player stays null.
        return player != null && player.isPlaying();
    }

    /** Joins the district's contest from its landing screen: the welcome screen. */
    private ContestWelcomeEndActivity joinContest() {
        openContestList();
        ContestLandingActivity landing = next(ContestLandingActivity.class);
        landing.findViewById(R.id.tv_join).performClick();
        // The positive answer confirms the join; the welcome screen then starts.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        return next(ContestWelcomeEndActivity.class);
    }

    /** Joins the contest, continues to its merchants map and taps the named merchant's info window. */
    private ActivityController<ContestOffersActivity> openMerchant(String name) {
        // Continue on the welcome screen leads on to the merchants map.
        joinContest().findViewById(R.id.done_button).performClick();
        ContestMerchantsMapActivity mapScreen = next(ContestMerchantsMapActivity.class);
        GoogleMap map = mapOf(mapScreen, R.id.contest_merchants_map_fragment);
        // The stub's contest has three merchants; the markers come in after the map is ready, so
        // the test waits for all three.
        waitFor(() -> map.getMarkers().size() == 3);
        // The marker is chosen by the index of its title, so the tap lands on the named merchant
        // whatever order the markers come in.
        map.performInfoWindowClick(map.getMarkers().get(titles(map).indexOf(name)));
        return nextController(ContestOffersActivity.class);
    }

    private ActiveToursAndContestsActivity openToursAndContests() {
        DistrictMapViewActivity home = logIn("ana@example.com", DistrictMapViewActivity.class);
        ((ListView) home.findViewById(R.id.base_drawer_list)).performItemClick(null, 0, 0);
        return next(ActiveToursAndContestsActivity.class);
    }

    @Test
    public void drawerOpensToursAndContestsWhoseInfoWindowOpensTheContestList() {
        ActiveToursAndContestsActivity screen = openToursAndContests();
        // The tours tab shows first, so this tap opens the tours list; the contests tab is checked
        // after it.
        GoogleMap map = mapOf(screen, R.id.mapFragment);
        // Tours within the default 25 miles of the user: only Old Harbor's.
        waitFor(() -> titles(map).equals(List.of("Old Harbor")));
        map.performInfoWindowClick(map.getMarkers().get(0));
        next(ToursListActivity.class);
        ((TabLayout) screen.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Waiting on isFinishing as well checks that the tab switch did not close the screen while
        // it reloaded.
        waitFor(() -> titles(map).equals(List.of("Old Harbor")) && !screen.isFinishing());
        map.performInfoWindowClick(map.getMarkers().get(0));
        next(ContestListActivity.class);
        // Opening the contest list from the map stores the tapped district's id, which is 1 in the
        // stub. -1 is only the default for a missing key.
        assertEquals(1, app.getSharedPreferences("melleza_preferences", 0).getInt("last_login_district_id", -1));
    }

    @Test
    public void searchSendsTheTextAndZoomingOutFetchesTheVisibleSpan() {
        ActiveToursAndContestsActivity screen = openToursAndContests();
        GoogleMap map = mapOf(screen, R.id.mapFragment);
        waitFor(() -> titles(map).equals(List.of("Old Harbor")));
        // Zooming out to the whole world fetches every district with tours in that span.
        map.performCameraIdle();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, 2));
        map.performCameraIdle();
        waitFor(() -> titles(map).equals(List.of("Old Harbor", "Riverside Arts District")));

        // A search goes out with radius 0: a far district's contest is found by its name.
        ((TabLayout) screen.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // The navigation button opens the search field that the next lines type into.
        navigationButton(screen.findViewById(R.id.toolbar)).performClick();
        TextView search = screen.findViewById(R.id.searchEditText);
        search.setText("gallery hop");
        // onEditorAction with IME_ACTION_SEARCH stands in for the keyboard's search key, so the
        // text is sent without a button.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> titles(map).equals(List.of("Riverside Arts District")));
        search.setText("zzz");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A search with no match clears every marker, including Old Harbor's from the default
        // fetch.
        waitFor(() -> map.getMarkers().isEmpty());
        assertEquals("No result for \"zzz\"", textStartingWith(screen.getWindow().getDecorView(), "No result"));
    }

    @Test
    public void resultsWithoutCoordinatesDrawNoMarkers() throws Exception {
        // A district with a tour and no coordinates: it gets no marker.
        backend.add("districts", new JSONObject().put("district_id", 9).put("district_name", "Nowhere Lane")
                .put("location_details", new JSONObject().put("latitude", "").put("longitude", "")));
        // The tour ties district 9 to the results; without it, the district would have no tour and
        // would not be returned at all.
        backend.add("tours", new JSONObject().put("tour_id", 309).put("district_id", 9));
        ActiveToursAndContestsActivity screen = openToursAndContests();
        GoogleMap map = mapOf(screen, R.id.mapFragment);
        waitFor(() -> titles(map).equals(List.of("Old Harbor")));
        navigationButton(screen.findViewById(R.id.toolbar)).performClick();
        TextView search = screen.findViewById(R.id.searchEditText);
        search.setText("nowhere");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search returns only the district with blank coordinates, so the map ends up with no
        // markers.
        waitFor(() -> map.getMarkers().isEmpty());
        // The blank latitude and longitude must not close the screen.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void contestListOpensItsSingleContestAndComingBackLeavesContestMode() throws Exception {
        ContestListActivity list = openContestList();
        // The district has one contest: its landing screen opens by itself.
        ContestLandingActivity landing = next(ContestLandingActivity.class);
        assertEquals("Harbor Passport", ((TextView) landing.findViewById(R.id.tv_contest_title)).getText().toString());
        ((AppContext) app).setContestJoined(true);
        // receiveResult feeds the list the landing screen's request intent with RESULT_CANCELED,
        // as if the user had backed out of it.
        shadowOf(list).receiveResult(landing.getIntent(), Activity.RESULT_CANCELED, null);
        assertFalse(((AppContext) app).isContestJoined());
        waitFor(() -> recorded("opt_outs") == 1);
        // The opt-out carries the contest's district id, 501, in the stub data.
        assertEquals(501, backend.state().getJSONArray("opt_outs").getJSONObject(0).getInt("district_id"));
        // Tapping the contest opens it again; a pull-to-refresh reloads the list.
        RecyclerView rows = list.findViewById(R.id.rv_merchants);
        waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        next(ContestLandingActivity.class);
        SwipeRefreshLayout refresh = list.findViewById(R.id.swipe_refresh_layout);
        // After the refresh, the list again holds a single contest, so its landing screen opens by
        // itself once more.
        pullToRefresh(refresh);
        next(ContestLandingActivity.class);
        // Coming back once more sends the opt-out once more, however many times it comes back.
        shadowOf(list).receiveResult(landing.getIntent(), Activity.RESULT_CANCELED, null);
        shadowOf(list).receiveResult(landing.getIntent(), Activity.RESULT_CANCELED, null);
        // Two cancelled results in a row raise the count from 1 to only 2, not 3.
        waitFor(() -> recorded("opt_outs") == 2);
        // Without a network a pull-to-refresh says so and stops its spinner.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The spinner is turned on by hand so the test can check that the listener turns it off.
        refresh.setRefreshing(true);
        pullToRefresh(refresh);
        assertEquals(app.getString(R.string.err_no_connection), dialogMessage());
        assertFalse(refresh.isRefreshing());
        // Without a network, the refresh sends nothing, so the opt-out count stays at 2.
        assertEquals(2, recorded("opt_outs"));
    }

    @Test
    public void contestListKeepsItsDistrictWhenMadeAnew() {
        ContestListActivity list = openContestList();
        next(ContestLandingActivity.class);
        // A rotation makes the list anew: it loads the same district's contest and opens it again.
        list.recreate();
        assertEquals("Harbor Passport", ((TextView) next(ContestLandingActivity.class).findViewById(R.id.tv_contest_title)).getText().toString());
    }

    @Test
    public void comingBackAfterTheListShrankSendsNoOptOut() throws Exception {
        // Old Harbor gets two more contests.
        JSONArray contests = backend.data().getJSONArray("contests");
        for (int id = 503; id <= 504; id++) {
            // The round trip through toString copies contest 0 in depth, so changing the district
            // id and name leaves the original alone. The list then holds 501, 503 and 504.
            contests.put(new JSONObject(contests.getJSONObject(0).toString()).put("district_id", id).put("district_name", "Contest " + id));
        }
        ContestListActivity list = openContestList();
        RecyclerView rows = list.findViewById(R.id.rv_merchants);
        waitFor(() -> rows.getAdapter().getItemCount() == 3);
        // Row 2 is scrolled into view so that its holder exists for the click after the refresh.
        rows.scrollToPosition(2);
        waitFor(() -> rows.findViewHolderForAdapterPosition(2) != null);
        // A pull-to-refresh, then a tap on the last contest before the answer, which has one contest less.
        contests.remove(2);
        pullToRefresh(list.findViewById(R.id.swipe_refresh_layout));
        // The click reaches the old row 2 before the refresh answer is applied, which is why the
        // landing screen still shows Contest 504.
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        ContestLandingActivity landing = next(ContestLandingActivity.class);
        assertEquals("Contest 504", ((TextView) landing.findViewById(R.id.tv_contest_title)).getText().toString());
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        shadowOf(list).receiveResult(landing.getIntent(), Activity.RESULT_CANCELED, null);
        waitFor(() -> true);
        // Contest 504 is no longer in the list when its landing screen returns, so no opt-out is
        // sent for it.
        assertEquals(0, recorded("opt_outs"));
    }

    @Test
    public void landingShowsItsTextsJoinsAndOptsOut() throws Exception {
        openContestList();
        // The landing and welcome screens are turned: the new ones keep the contest.
        ContestLandingActivity landing = nextController(ContestLandingActivity.class).recreate().get();
        android.widget.ImageView logo = landing.findViewById(R.id.img_contest_logo);
        waitFor(() -> logo.getDrawable() != null);
        String[][] pages = {{"About", "A summer passport contest run by the Old Harbor merchants."},
                {"Rules", "Check in at every listed merchant before the contest ends. One entry per person."},
                {"Prizes", "Dinner for two at Pier 9 Seafood."}};
        int[] buttons = {R.id.tv_about, R.id.tv_rules, R.id.tv_prizes};
        // Each of the three buttons opens a details screen whose title and text come from the
        // matching entry in pages.
        for (int i = 0; i < 3; i++) {
            landing.findViewById(buttons[i]).performClick();
            ContestDetailsActivity details = next(ContestDetailsActivity.class);
            assertEquals(pages[i][0], ((TextView) details.findViewById(R.id.tv_contest_title)).getText().toString());
            assertEquals(pages[i][1], ((TextView) details.findViewById(R.id.tv_description)).getText().toString());
        }
        TextView join = landing.findViewById(R.id.tv_join);
        join.performClick();
        // The confirmation text is the join_contest string; the positive answer sets the joined
        // flag on the app.
        assertEquals(app.getString(R.string.join_contest), answerDialog(DialogInterface.BUTTON_POSITIVE));
        assertTrue(((AppContext) app).isContestJoined());
        ContestWelcomeEndActivity welcome = nextController(ContestWelcomeEndActivity.class).recreate().get();
        assertEquals(app.getString(R.string.contest_intro), ((TextView) welcome.findViewById(R.id.title_text)).getText().toString());
        assertEquals(backend.baseUrl() + "/media/page/contest-501-welcome.html",
                shadowOf((WebView) welcome.findViewById(R.id.web_view)).getLastLoadedUrl());
        // The landing screen stays open after joining, and its join button now reads as the
        // opt-out action.
        assertEquals(app.getString(R.string.action_opt_out), join.getText().toString());
        // An empty list is put in the store so the next line can show that opting out clears it to
        // null.
        ContestStore.setOffers(new ArrayList());
        // Once the user has joined, the same button opts out directly; the next lines show the end
        // screen, the closed landing screen and the opt-out record.
        join.performClick();
        assertFalse(((AppContext) app).isContestJoined());
        ContestWelcomeEndActivity end = next(ContestWelcomeEndActivity.class);
        assertEquals(app.getString(R.string.contest_end), ((TextView) end.findViewById(R.id.title_text)).getText().toString());
        assertTrue(landing.isFinishing());
        assertNull(ContestStore.getOffers());
        waitFor(() -> recorded("opt_outs") == 1);
        assertEquals(501, backend.state().getJSONArray("opt_outs").getJSONObject(0).getInt("district_id"));
    }

    @Test
    public void backAsksBeforeLeavingTheContestAndTheEndScreenCloses() {
        // With sound alerts turned off, the welcome screen shows its audio controls but creates no
        // player.
        app.getSharedPreferences("melleza_preferences", 0).edit().putBoolean("sound_alerts_enabled", false).apply();
        openContestList();
        ContestLandingActivity landing = next(ContestLandingActivity.class);
        landing.onBackPressed();
        // Back on the landing screen asks with the exit_contest text; the negative answer keeps
        // the screen open.
        assertEquals(app.getString(R.string.exit_contest), answerDialog(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(landing.isFinishing());
        landing.findViewById(R.id.tv_join).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // With sound alerts off the welcome screen plays nothing.
        ContestWelcomeEndActivity welcome = next(ContestWelcomeEndActivity.class);
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.audio_layout).getVisibility());
        waitFor(() -> true);
        assertNull(field(welcome, "mediaPlayer"));
        // A user who has joined gets the end screen on leaving: no audio, no video; Close and back end it.
        landing.findViewById(R.id.button_back).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(landing.isFinishing());
        ContestWelcomeEndActivity end = next(ContestWelcomeEndActivity.class);
        assertEquals(app.getString(R.string.contest_end), ((TextView) end.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, end.findViewById(R.id.audio_layout).getVisibility());
        assertEquals(View.GONE, end.findViewById(R.id.video_layout).getVisibility());
        assertEquals(app.getString(R.string.close), ((TextView) end.findViewById(R.id.done_button)).getText().toString());
        // Back on the end screen finishes it, unlike on the welcome screen.
        end.onBackPressed();
        assertTrue(end.isFinishing());
        end.findViewById(R.id.done_button).performClick();
        waitFor(() -> true);
        // The loop drains every started intent and asserts that none names a component, so Close
        // starts no screen.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
    }

    @Test
    public void welcomeScreenShowsItsPageAudioAndVideoAndContinuesToTheMerchantsMap() throws Exception {
        ContestWelcomeEndActivity welcome = joinContest();
        String media = backend.baseUrl() + "/media/";
        assertEquals(media + "page/contest-501-welcome.html", shadowOf((WebView) welcome.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.audio_layout).getVisibility());
        // The audio starts by itself once the player is prepared; with no preparation delay, that
        // happens at once.
        waitFor(() -> playing(welcome));
        // Leaving the app pauses the audio; coming back resumes it.
        leave(welcome);
        assertFalse(playing(welcome));
        // callActivityOnResume runs only onResume, so the test sees the resume path without a full
        // lifecycle.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(welcome);
        assertTrue(playing(welcome));
        // A link that no app on the device handles is passed over.
        shadowOf(app).checkActivities(true);
        WebView page = welcome.findViewById(R.id.web_view);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:5550100"));
        shadowOf(app).checkActivities(false);
        // The play button toggles playback, so a click while playing pauses it.
        welcome.findViewById(R.id.play_button).performClick();
        assertFalse(playing(welcome));
        welcome.findViewById(R.id.restart_button).performClick();
        assertTrue(playing(welcome));
        // The watch button opens the video player with the contest's video URL and pauses the
        // audio first.
        welcome.findViewById(R.id.watch_button).performClick();
        assertEquals(media + "video/contest-501-welcome.mp4", next(VideoPlayerActivity.class).getIntent().getStringExtra("intent_video_url"));
        assertFalse(playing(welcome));
        // The welcome screen is left only through Continue, which opens the merchants map.
        welcome.onBackPressed();
        assertFalse(welcome.isFinishing());
        welcome.findViewById(R.id.done_button).performClick();
        assertTrue(welcome.isFinishing());
        next(ContestMerchantsMapActivity.class);
    }

    @Test
    public void merchantsMapStartsTheContestAndOpensAMerchantsOffers() throws Exception {
        joinContest().findViewById(R.id.done_button).performClick();
        ContestMerchantsMapActivity mapScreen = next(ContestMerchantsMapActivity.class);
        GoogleMap map = mapOf(mapScreen, R.id.contest_merchants_map_fragment);
        waitFor(() -> titles(map).equals(List.of("Harbor Beans Cafe", "Pier 9 Seafood", "Sailcloth Boutique")));
        // Opening the merchants map records a started contest for district 501.
        assertEquals(501, backend.state().getJSONArray("contests_started").getJSONObject(0).getInt("district_id"));
        // Marker 1 is Pier 9 Seafood, by the order checked above.
        map.performInfoWindowClick(map.getMarkers().get(1));
        ContestOffersActivity offers = next(ContestOffersActivity.class);
        assertEquals("Pier 9 Seafood", ((TextView) offers.findViewById(R.id.titleText)).getText().toString());
        // The store holds one offer for each of the three merchants, so the offers screen can step
        // between them.
        assertEquals(3, ContestStore.getOffers().size());
        // The previous-offer button shows the merchant before it, which has none before it.
        offers.findViewById(R.id.prevOfferButton).performClick();
        assertTrue(offers.isFinishing());
        ContestOffersActivity previous = next(ContestOffersActivity.class);
        assertEquals("Harbor Beans Cafe", ((TextView) previous.findViewById(R.id.titleText)).getText().toString());
        // Harbor Beans Cafe is first, so its previous button is hidden.
        assertEquals(View.GONE, previous.findViewById(R.id.prevOfferButton).getVisibility());
    }

    @Test
    public void offersScreenPagesImagesPlaysAudioAndClosesWithAnOptOut() throws Exception {
        ActivityController<ContestOffersActivity> controller = openMerchant("Harbor Beans Cafe");
        ContestOffersActivity offers = controller.get();
        ViewPager pager = offers.findViewById(R.id.pagerFile);
        // The server's copy of the merchant replaces the one from the list.
        waitFor(() -> field(offers, "offerLoaded").equals(true));
        assertEquals("Harbor Beans Cafe", ((TextView) offers.findViewById(R.id.titleText)).getText().toString());
        WebView page = offers.findViewById(R.id.contextWebView);
        assertEquals(backend.baseUrl() + "/media/page/property-101.html", shadowOf(page).getLastLoadedUrl());
        // A link that no app on the device handles is passed over.
        shadowOf(app).checkActivities(true);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:5550100"));
        shadowOf(app).checkActivities(false);
        LinearLayout dots = offers.findViewById(R.id.dotsLayout);
        // The merchant has two images, one pager page and one dot for each.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, dots.getChildCount());
        assertEquals(View.VISIBLE, offers.findViewById(R.id.nextArrowLayout).getVisibility());
        assertEquals(View.GONE, offers.findViewById(R.id.prevArrowLayout).getVisibility());
        // The next arrow moves the pager one page on; on the last page, the arrows swap.
        offers.findViewById(R.id.nextArrowLayout).performClick();
        waitFor(() -> true);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(dots.getChildAt(1).findViewById(R.id.indicatorView).isSelected());
        assertEquals(View.VISIBLE, offers.findViewById(R.id.prevArrowLayout).getVisibility());
        assertEquals(View.GONE, offers.findViewById(R.id.nextArrowLayout).getVisibility());

        waitFor(() -> playing(offers));
        offers.findViewById(R.id.playPauseButton).performClick();
        assertFalse(playing(offers));
        offers.findViewById(R.id.playPauseButton).performClick();
        assertTrue(playing(offers));
        // Leaving the app pauses the audio; coming back resumes it.
        controller.pause();
        assertFalse(playing(offers));
        controller.resume();
        assertTrue(playing(offers));
        offers.findViewById(R.id.replayButton).performClick();
        assertTrue(playing(offers));
        // The overlay fades in when the audio has played to its end.
        assertNull(offers.findViewById(R.id.overlayLayout).getAnimation());
        // Idling for 61 s runs past the 60000 ms length given in registerAudio, so the completion
        // handler fires, stops playback and starts the overlay animation.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        assertFalse(playing(offers));
        assertTrue(offers.findViewById(R.id.overlayLayout).getAnimation() != null);

        offers.findViewById(R.id.videoButton).performClick();
        assertEquals(backend.baseUrl() + "/media/video/property-101.mp4",
                next(VideoPlayerActivity.class).getIntent().getStringExtra("intent_video_url"));

        // The player is taken before closing, so its state can be checked after the screen is
        // destroyed.
        MediaPlayer player = (MediaPlayer) field(offers, "mediaPlayer");
        // Close finishes the screen and posts an opt-out for property 101.
        offers.findViewById(R.id.closeButton).performClick();
        assertTrue(offers.isFinishing());
        waitFor(() -> recorded("opt_outs") == 1);
        assertEquals(101, backend.state().getJSONArray("opt_outs").getJSONObject(0).getInt("property_id"));
        controller.pause().stop().destroy();
        // END is the shadow's state after release, so destroying the screen releases the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void offersOpenedFromAPushLoadTheMerchantRecordTheVisitAndOpenTheDetail() throws Exception {
        // Logging in first gives the pushed screen a user session.
        logIn("ana@example.com", DistrictMapViewActivity.class);
        // The push carries its ids as strings: property 101, beacon 1001 and promo 201.
        Intent push = new Intent(app, ContestOffersActivity.class).putExtra("intent_push_clicked", true)
                .putExtra("intent_push_type", "property").putExtra("intent_property_id", "101")
                .putExtra("intent_beacon_id", "1001").putExtra("intent_promo_id", "201");
        ContestOffersActivity offers = Robolectric.buildActivity(ContestOffersActivity.class, push).setup().get();
        // A push of the property type opens the offer detail by itself once the merchant has
        // loaded.
        ContestOfferDetailActivity detail = next(ContestOfferDetailActivity.class);
        assertEquals("Harbor Beans Cafe", ((TextView) offers.findViewById(R.id.titleText)).getText().toString());
        assertEquals(2, ((ViewPager) detail.findViewById(R.id.contest_offer_detail_pager)).getAdapter().getCount());
        // Opening from the push records a visit for beacon 1001.
        waitFor(() -> recorded("beacon_visits") == 1);
        assertEquals(1001, backend.state().getJSONArray("beacon_visits").getJSONObject(0).getInt("beacon_id"));
    }

    @Test
    public void aOneFingerDragMovesTheZoomedImageWithoutScalingIt() {
        logIn("ana@example.com", DistrictMapViewActivity.class);
        ImageZoomActivity zoom = Robolectric.buildActivity(ImageZoomActivity.class, new Intent(app, ImageZoomActivity.class)
                .putExtra("intent_image_url", backend.baseUrl() + "/media/img/promo-201.png")).setup().get();
        View view = zoom.findViewById(R.id.zoom_view);
        long time = android.os.SystemClock.uptimeMillis();
        // One pointer goes down at (100, 100) and moves to (150, 100): 50 px to the right with no
        // second finger.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 150, 100, 0));
        float[] matrix = new float[9];
        ((Matrix) ReflectionHelpers.getField(view, "currentMatrix")).getValues(matrix);
        assertEquals(1f, matrix[Matrix.MSCALE_X], 0f);
        // A scale of 1 and a translation of 50 show that the drag moved the image by the full
        // distance without zooming.
        assertEquals(50f, matrix[Matrix.MTRANS_X], 0f);
    }

    @Test
    public void offerDetailShowsThePromosPausesWithTheAppZoomsImagesAndReturnsToTheOffers() throws Exception {
        ContestOffersActivity offers = openMerchant("Harbor Beans Cafe").get();
        waitFor(() -> field(offers, "offerLoaded").equals(true));
        // The info button pauses the offer's audio before opening the detail.
        offers.findViewById(R.id.infoButton).performClick();
        assertFalse(playing(offers));
        ActivityController<ContestOfferDetailActivity> controller = nextController(ContestOfferDetailActivity.class);
        ContestOfferDetailActivity detail = controller.get();
        ViewPager pager = detail.findViewById(R.id.contest_offer_detail_pager);
        assertEquals(2, pager.getAdapter().getCount());
        waitFor(() -> playing(detail));
        // The app going to the background pauses the promo's audio; coming back resumes it.
        app.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertFalse(playing(detail));
        controller.pause().resume();
        assertTrue(playing(detail));
        // A promo without audio stops the previous one.
        pager.setCurrentItem(1);
        assertFalse(playing(detail));
        pager.setCurrentItem(0);

        // The pager's first child view is taken as the first promo's page.
        View page = pager.getChildAt(0);
        // Tapping the promo image opens the zoom screen titled with the promo's name.
        page.findViewById(R.id.promo_image_placeholder).performClick();
        ImageZoomActivity zoom = next(ImageZoomActivity.class);
        assertEquals("Free pastry with any coffee", ((androidx.appcompat.widget.Toolbar) zoom.findViewById(R.id.toolbar)).getTitle().toString());
        android.widget.ImageView image = zoom.findViewById(R.id.promo_image_placeholder);
        assertTrue(image.getParent() instanceof com.melleza.widgets.ZoomableView);
        waitFor(() -> image.getDrawable() != null);
        // A promo without a link ignores a tap on the link icon.
        page.findViewById(R.id.link_view).performClick();

        // A property push returns its ids; the offers screen loads it, records the visit and opens the detail again.
        detail.onPropertyResult(101, "1002", "202");
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        Intent result = shadowOf(detail).getResultIntent();
        assertEquals(101, result.getIntExtra("intent_property_id", -1));
        assertEquals("202", result.getStringExtra("intent_promo_id"));
        // The offers screen receives that result, records a visit for beacon 1002 and opens the
        // detail again.
        shadowOf(offers).receiveResult(detail.getIntent(), Activity.RESULT_OK, result);
        ContestOfferDetailActivity again = next(ContestOfferDetailActivity.class);
        waitFor(() -> recorded("beacon_visits") == 1);
        assertEquals(1002, backend.state().getJSONArray("beacon_visits").getJSONObject(0).getInt("beacon_id"));
        // finishDetail closes both screens.
        again.finishDetail();
        // finishDetail ends with result code 13, and the offers screen closes itself when it
        // receives that code.
        assertEquals(13, shadowOf(again).getResultCode());
        shadowOf(offers).receiveResult(again.getIntent(), 13, null);
        assertTrue(offers.isFinishing());
    }
}
