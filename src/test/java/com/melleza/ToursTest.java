/*
 * Runs the tours flow end to end on the host against the stub backend: a returning user reaches
 * the tour list from the landing screen, opens a tour's detail and map, visits stops, starts and
 * finishes the tour, and sends feedback. Private helpers chain these steps, openTourMap building
 * on openTours and startAndFinish on an open map, so each test begins at the screen it needs.
 * Every MediaPlayer the app creates is collected in players, and audio checks read the newest one.
 * Tests change server data through backend before a screen loads it and read what the app posted
 * from backend.state().
 */
package com.melleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.melleza.activities.DistrictLandingActivity;
import com.melleza.activities.SplashActivity;
import com.melleza.activities.TourDetailActivity;
import com.melleza.activities.TourFeedbackActivity;
import com.melleza.activities.TourMapActivity;
import com.melleza.activities.TourStopActivity;
import com.melleza.activities.TourStopsImagesActivity;
import com.melleza.activities.TourWelcomeEndScreen;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

public class ToursTest extends AppTestCase {
    /**
     * Filled in creation order by the listener set in registerMedia. lastPlayer reads its end and
     * throws on an empty list, which is why tests first wait for !players.isEmpty().
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    /**
     * The audio the stub serves for tour 301 is known to the host's media player. A call that the
     * player's state does not allow fails the test.
     */
    @Before
    public void registerMedia() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        });
        // Each file is registered under its full URL, so the app must build exactly the URL
        // media() gives. MediaInfo(500, 10) sets a 500 ms duration and a 10 ms preparation delay,
        // so playback can start only after the player reports itself prepared.
        for (String name : new String[] {"tour-301-welcome", "tour-301-done", "stop-401", "stop-402"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media("audio/" + name + ".wav")),
                    new ShadowMediaPlayer.MediaInfo(500, 10));
    }

    private String media(String path) {
        // Builds the absolute URL that assertions compare against; for example
        // media("page/tour-301.html") gives the stub's base URL followed by
        // /media/page/tour-301.html.
        return backend.baseUrl() + "/media/" + path;
    }

    /** Starts as ana (district 1, one tour) returning, and taps the landing screen's Tours label. */
    private ToursListActivity openTours() {
        // Granting location and storing a previous login lets the splash go straight on to the
        // landing screen without prompting.
        grantLocation();
        app.getSharedPreferences("melleza_preferences", 0).edit().putBoolean("has_previous_login", true)
                .putString("last_login_email", "ana@example.com").putInt("last_login_type", 1).apply();
        Robolectric.buildActivity(SplashActivity.class).setup();
        DistrictLandingActivity landing = next(DistrictLandingActivity.class);
        RecyclerView labels = landing.findViewById(R.id.labelList);
        // Labels arrive after the screen is set up, so the adapter stays empty until they load.
        waitFor(() -> labels.getAdapter().getItemCount() > 0);
        // Tours is the last label: the row is swiped to its end.
        labels.scrollToPosition(labels.getAdapter().getItemCount() - 1);
        // The last rows are laid out only on a later pass after scrollToPosition, so the search
        // for the TOURS text repeats until it appears.
        waitFor(() -> withText(labels, "TOURS") != null);
        // The match is the label's TextView; findContainingItemView climbs to the row view, which
        // holds the click listener.
        labels.findContainingItemView(withText(labels, "TOURS")).performClick();
        return next(ToursListActivity.class);
    }

    private static View withText(View view, String text) {
        // contentEquals compares characters only, so styled text still matches. Because the view
        // itself is tested first, a TextView match is returned before any children are searched.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        // The instanceof test sits in the loop condition, so a plain View skips the loop and falls
        // through to null. Children are searched depth-first, and the first match in child order
        // wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The list opens the only tour by itself; the detail's map link opens the tour map. */
    private TourMapActivity openTourMap() {
        openTours();
        TourDetailActivity detail = next(TourDetailActivity.class);
        View link = detail.findViewById(R.id.tour_map_link);
        // The link becomes visible only once the detail has loaded a tour that has a starting
        // point, so it is waited for before it is clicked.
        waitFor(() -> link.getVisibility() == View.VISIBLE);
        link.performClick();
        return next(TourMapActivity.class);
    }

    private TourStopActivity openStop(TourMapActivity map, int index) {
        GoogleMap googleMap = mapOf(map, R.id.tour_map_fragment);
        // Markers come back in stop order. Index 0 is The Old Customs House and index 1 is
        // Lighthouse Steps, as the map test checks.
        googleMap.performInfoWindowClick(googleMap.getMarkers().get(index));
        return next(TourStopActivity.class);
    }

    /** Starts the tour, confirms its welcome screen and finishes it: the end screen. */
    private TourWelcomeEndScreen startAndFinish(TourMapActivity map) {
        map.findViewById(R.id.tour_map_action).performClick();
        TourWelcomeEndScreen welcome = next(TourWelcomeEndScreen.class);
        // The action opens a confirmation dialog, and confirmDialog accepts it before the welcome
        // screen finishes.
        welcome.findViewById(R.id.text_action).performClick();
        confirmDialog();
        // Once the welcome's result reaches the map, the map's action changes to the finish label,
        // which the next line checks. Without the result, the second click would not open the end
        // screen.
        returnResult(welcome, map);
        assertEquals(app.getString(R.string.tour_map_finish), ((TextView) map.findViewById(R.id.tour_map_action)).getText().toString());
        // The second click on the same button opens the end screen rather than the welcome screen.
        map.findViewById(R.id.tour_map_action).performClick();
        return next(TourWelcomeEndScreen.class);
    }

    private static String title(Activity activity) {
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    private MediaPlayer lastPlayer() {
        return players.get(players.size() - 1);
    }

    /** Delivers the finished screen's result to the screen that started it. */
    private void returnResult(Activity from, Activity to) {
        // The result code and intent are read only after finish has been called, so the values
        // handed on are final.
        waitFor(from::isFinishing);
        // The finished screen's own intent names the request being answered, so the receiving
        // screen's result callback runs as if the system had returned it.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Adds tours 1000, 1001, ... to district 1: three images each, no stops; the first has no starting point. */
    private void addTours(int count) throws Exception {
        // For example, addTours(2) adds tour 1000 "Walk 0" with no starting point and tour 1001
        // "Walk 1" with one, both in district 1.
        for (int i = 0; i < count; i++) {
            JSONObject tour = new JSONObject().put("tour_id", 1000 + i).put("district_id", 1).put("name", "Walk " + i)
                    .put("description", "Copy " + i).put("details_url", "/media/page/tour-" + (1000 + i) + ".html")
                    .put("tour_images", new JSONArray().put("/media/img/a.png").put("/media/img/b.png").put("/media/img/c.png"))
                    .put("welcome_screen", new JSONObject()).put("completion_screen", new JSONObject())
                    .put("geofences", new JSONArray()).put("stops", new JSONArray());
            // Only the first added tour lacks a starting point. The detail test relies on this to
            // see the map link hidden.
            if (i > 0)
                tour.put("starting_point", new JSONObject().put("latitude", "37.8049").put("longitude", "-122.4087"));
            backend.add("tours", tour);
        }
    }

    /** The list is drawn down past the spinner's distance: it starts refreshing. */
    private static void swipeToRefresh(SwipeRefreshLayout layout) throws Exception {
        // A 600 px downward drag goes past the trigger distance, so the layout shows its spinner.
        swipe(layout, 600);
        assertTrue(layout.isRefreshing());
        // The spinner's settle animation, which calls the listener at its end, is not drawn on the host.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** A finger drawn down (positive distance) or up the view, from its middle. */
    private static void swipe(View view, int distance) {
        long time = SystemClock.uptimeMillis();
        // Touches start from the view's centre, which is 0,0 if the view has not been laid out.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Twenty moves 10 ms apart, each a twentieth of the distance. For a distance of 600, y
        // goes up by 30, 60, and so on to 600, and the release comes at 300 ms. A negative
        // distance drags upward, which scrolls a list toward its later rows.
        for (int i = 1; i <= 20; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x, y + distance * i / 20f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_UP, x, y + distance, 0));
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void listPagesRefreshesAndOpensTheTappedTour() throws Exception {
        // Together with the stub's own tour 301, this makes 151 tours, more than the 100 a first
        // page holds.
        addTours(150);
        ToursListActivity list = openTours();
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 100);
        rows.scrollToPosition(99);
        // The last row of the first page must be laid out before a drag can ask for the next page.
        waitFor(() -> rows.findViewHolderForAdapterPosition(99) != null);
        // A page that fails (nothing listens on the port) is asked for again on the next scroll.
        System.setProperty("melleza.api.base", "http://127.0.0.1:1");
        swipe(rows, -200);
        dialogMessage();
        // With the base URL restored, the same drag fetches the page that failed, bringing the
        // list to all 151 tours.
        System.setProperty("melleza.api.base", backend.baseUrl());
        swipe(rows, -200);
        waitFor(() -> rows.getAdapter().getItemCount() == 151);
        rows.scrollToPosition(0);
        waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null);
        SwipeRefreshLayout refresh = list.findViewById(R.id.refresh_layout);
        swipeToRefresh(refresh);
        // A refresh starts again from the first page, so the count drops back to 100, and the
        // spinner stops.
        waitFor(() -> rows.getAdapter().getItemCount() == 100 && !refresh.isRefreshing());
        waitFor(() -> rows.findViewHolderForAdapterPosition(2) != null);
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Row 2 holds tour 1001, after tour 301 and tour 1000.
        assertEquals(1001, next(TourDetailActivity.class).getIntent().getIntExtra("intent_tour_id", -1));
    }

    @Test
    public void aRowScrolledOnToATourWithoutImagesShowsNone() throws Exception {
        addTours(20);
        JSONArray tours = backend.data().getJSONArray("tours");
        for (int i = 2; i < tours.length(); i++)
            tours.getJSONObject(i).put("tour_images", new JSONArray());
        RecyclerView rows = openTours().findViewById(R.id.recycler_view);
        waitFor(() -> rows.getChildCount() > 0);
        // This row view first shows Harbor History Walk. Scrolling to row 20 makes the list rebind
        // it to another tour.
        View harborWalk = rows.getChildAt(0);
        waitFor(() -> ((ImageView) harborWalk.findViewById(R.id.item_image)).getDrawable() != null);
        rows.smoothScrollToPosition(20);
        waitFor(() -> rows.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && rows.findViewHolderForAdapterPosition(20) != null);
        // The rebound row now shows an added tour, whose title appears upper case as WALK n.
        assertTrue(((TextView) harborWalk.findViewById(R.id.item_title)).getText().toString().startsWith("WALK"));
        // The rebind cleared the image rather than keeping the previous tour's picture.
        assertNull(((ImageView) harborWalk.findViewById(R.id.item_image)).getDrawable());
    }

    @Test
    public void onlyTourOpensByItselfWithItsDetailsAndMapLink() {
        ToursListActivity list = openTours();
        TourDetailActivity detail = next(TourDetailActivity.class);
        // With a single tour in the district, the list opens its detail without a tap.
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        TextView title = detail.findViewById(R.id.tour_title);
        waitFor(() -> title.getText().length() > 0);
        assertEquals("Harbor History Walk", title.getText().toString());
        assertEquals(1, ((ViewPager) detail.findViewById(R.id.image_slider)).getAdapter().getCount());
        // One image gives a slider page but no dots.
        assertEquals(0, ((ViewGroup) detail.findViewById(R.id.slider_dots)).getChildCount());
        assertEquals(media("page/tour-301.html"), shadowOf((WebView) detail.findViewById(R.id.tour_details)).getLastLoadedUrl());
        // A tel: link where no app dials leaves the screen as it was.
        shadowOf(app).checkActivities(true);
        WebView web = detail.findViewById(R.id.tour_details);
        // true means the WebView does not load the tel: URL itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:5550100"));
        detail.findViewById(R.id.tour_map_link).performClick();
        TourMapActivity map = next(TourMapActivity.class);
        assertEquals("Harbor History Walk", title(map));
    }

    @Test
    public void listMadeAnewKeepsItsDistrict() {
        ToursListActivity list = openTours();
        next(TourDetailActivity.class);
        // A rotation makes the list anew: it loads the same district's only tour and opens it again.
        list.recreate();
        // Tour 301 opening again shows that the recreated list still knows its district.
        assertEquals(301, next(TourDetailActivity.class).getIntent().getIntExtra("intent_tour_id", -1));
    }

    @Test
    public void mapShowsTheStopsAndStartsAndFinishesTheTour() throws Exception {
        TourMapActivity map = openTourMap();
        List<String> stops = new ArrayList<>();
        for (com.google.android.gms.maps.model.Marker marker : mapOf(map, R.id.tour_map_fragment).getMarkers())
            stops.add(marker.getTitle());
        assertEquals(List.of("The Old Customs House", "Lighthouse Steps", "Pier 9 Fish Market"), stops);
        TourWelcomeEndScreen end = startAndFinish(map);
        // getBooleanExtra defaults to true here, so false shows the screen was opened explicitly
        // as the end screen.
        assertFalse(end.getIntent().getBooleanExtra("intent_tour_welcome", true));
        // The map closes itself once the end screen is on its way.
        assertTrue(map.isFinishing());
        // The finish is posted in the background, so the test waits until the stub has recorded
        // it.
        waitFor(() -> backend.state().optJSONArray("tours_finished").length() == 1);
        JSONObject started = backend.state().getJSONArray("tours_started").getJSONObject(0);
        assertEquals(301, started.getInt("tour_id"));
        assertEquals(1, started.getInt("user_id"));
        assertEquals(1, backend.state().getJSONArray("tours_finished").getJSONObject(0).getInt("user_id"));
    }

    @Test
    public void stopShowsItsNameImagesPageAudioAndVideo() {
        TourMapActivity map = openTourMap();
        TourStopActivity stop = openStop(map, 0);
        waitFor(() -> "The Old Customs House".equals(title(stop)));
        assertEquals(media("page/stop-401.html"), shadowOf((WebView) stop.findViewById(R.id.tour_stop_description)).getLastLoadedUrl());
        // The stop's audio starts by itself once the player is prepared.
        waitFor(() -> !players.isEmpty() && lastPlayer().isPlaying());
        stop.findViewById(R.id.tour_stop_play).performClick();
        assertFalse(lastPlayer().isPlaying());
        stop.findViewById(R.id.tour_stop_play).performClick();
        assertTrue(lastPlayer().isPlaying());
        // The app leaves the foreground and comes back: the stop's audio pauses and resumes.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertFalse(lastPlayer().isPlaying());
        ((AppContext) app).onActivityResumed(stop);
        assertTrue(lastPlayer().isPlaying());
        stop.findViewById(R.id.tour_stop_video).performClick();
        assertEquals(media("video/stop-401.mp4"), next(VideoPlayerActivity.class).getIntent().getStringExtra("intent_video_url"));
        // Opening the video pauses the stop's audio.
        assertFalse(lastPlayer().isPlaying());
        stop.findViewById(R.id.tour_stop_image).performClick();
        TourStopsImagesActivity images = next(TourStopsImagesActivity.class);
        assertEquals(1, ((ViewPager) images.findViewById(R.id.tour_stops_images_pager)).getAdapter().getCount());
    }

    @Test
    public void welcomeAndEndScreensShowTheirMediaAndLeadOn() {
        TourMapActivity map = openTourMap();
        map.findViewById(R.id.tour_map_action).performClick();
        TourWelcomeEndScreen welcome = next(TourWelcomeEndScreen.class);
        assertEquals(app.getString(R.string.tour_welcome_heading), ((TextView) welcome.findViewById(R.id.text_title)).getText().toString());
        WebView page = welcome.findViewById(R.id.webview_description);
        assertEquals(media("page/tour-301-welcome.html"), shadowOf(page).getLastLoadedUrl());
        // The screen resumed while its audio was still loading: the audio starts once it is ready.
        waitFor(() -> !players.isEmpty() && lastPlayer().isPlaying());
        // A link that no app on the device handles is passed over.
        shadowOf(app).checkActivities(true);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:5550100"));
        // Restores the default, so the later screen starts below are recorded without being
        // resolved.
        shadowOf(app).checkActivities(false);
        welcome.findViewById(R.id.button_audio_play).performClick();
        assertFalse(lastPlayer().isPlaying());
        welcome.findViewById(R.id.button_video).performClick();
        assertEquals(media("video/tour-301-welcome.mp4"), next(VideoPlayerActivity.class).getIntent().getStringExtra("intent_video_url"));
        // Back does nothing on the welcome screen: only its action closes it.
        welcome.onBackPressed();
        assertFalse(welcome.isFinishing());
        welcome.findViewById(R.id.text_action).performClick();
        assertEquals(app.getString(R.string.tour_welcome_message), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        confirmDialog();
        returnResult(welcome, map);
        // The welcome screen closed with RESULT_OK, which the map needs before it offers the
        // finish action.
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
        map.findViewById(R.id.tour_map_action).performClick();
        TourWelcomeEndScreen end = next(TourWelcomeEndScreen.class);
        assertEquals(app.getString(R.string.tour_end_title), ((TextView) end.findViewById(R.id.text_title)).getText().toString());
        // The end screen plays its own audio, and its video area stays gone.
        waitFor(() -> lastPlayer().isPlaying());
        assertEquals(View.GONE, end.findViewById(R.id.layout_video).getVisibility());
        end.findViewById(R.id.text_action).performClick();
        // Leaving for feedback stops the end screen's audio.
        assertFalse(lastPlayer().isPlaying());
        Intent feedback = next(TourFeedbackActivity.class).getIntent();
        assertEquals(301, feedback.getIntExtra("intent_tour_id", -1));
        assertEquals("Harbor History Walk", feedback.getStringExtra("intent_tour_name"));
        end.onBackPressed();
        // The mask checks only that the back action asks for FLAG_ACTIVITY_CLEAR_TOP, whatever
        // other flags are set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next(DistrictLandingActivity.class).getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void feedbackIsSentAndAnEmptyOneRefused() throws Exception {
        startAndFinish(openTourMap()).findViewById(R.id.text_action).performClick();
        TourFeedbackActivity feedback = next(TourFeedbackActivity.class);
        assertEquals("Harbor History Walk", title(feedback));
        TextView input = feedback.findViewById(R.id.tour_feedback_input);
        // Whitespace alone counts as empty and raises the empty-feedback dialog.
        input.setText("  ");
        feedback.findViewById(R.id.tour_feedback_send).performClick();
        assertEquals(app.getString(R.string.tour_feedback_empty), dialogMessage());
        input.setText("Loved the lighthouse.");
        feedback.findViewById(R.id.tour_feedback_send).performClick();
        assertEquals("Thank you for your feedback!", dialogMessage());
        JSONArray sent = backend.state().getJSONArray("tour_feedback");
        assertEquals(1, sent.length());
        assertEquals("Loved the lighthouse.", sent.getJSONObject(0).getString("content"));
        assertEquals(301, sent.getJSONObject(0).getInt("tour_id"));
        assertEquals(1, sent.getJSONObject(0).getInt("user_id"));
        // A successful send clears the input.
        assertEquals("", input.getText().toString());
        // With no active network the send is refused before any request, so the stub still holds
        // one entry.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        input.setText("Again.");
        feedback.findViewById(R.id.tour_feedback_send).performClick();
        assertEquals(app.getString(R.string.err_msg_nointernet), dialogMessage());
        assertEquals(1, backend.state().getJSONArray("tour_feedback").length());
    }

    @Test
    public void videoPlaysFullScreenAndHidesItsSpinnerOncePrepared() {
        TourStopActivity stop = openStop(openTourMap(), 0);
        waitFor(() -> stop.findViewById(R.id.tour_stop_video).getVisibility() == View.VISIBLE);
        stop.findViewById(R.id.tour_stop_video).performClick();
        VideoPlayerActivity player = next(VideoPlayerActivity.class);
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_view));
        assertEquals(media("video/stop-401.mp4"), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        View spinner = player.findViewById(R.id.progress_bar_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // The listener is called by hand because the shadow never prepares the video. Only then is
        // the spinner hidden.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, spinner.getVisibility());
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void listErrorsStopTheSpinnerAndAnExpiredSessionGoesBackToTheLanding() throws Exception {
        addTours(1);
        ToursListActivity list = openTours();
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        // Two rows: tour 301 and tour 1000.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        // A reply without tours_list hands over no list.
        list.onToursLoaded(null, 0);
        assertEquals(0, rows.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.text_empty).getVisibility());
        // With this token, the refresh's reply leads to the session-expired toast, the spinner
        // stopping and the landing screen being started.
        AppContext.setAuthToken("expired");
        SwipeRefreshLayout refresh = list.findViewById(R.id.refresh_layout);
        swipeToRefresh(refresh);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Your session has expired. Please log in again.", ShadowToast.getTextOfLatestToast());
        assertFalse(refresh.isRefreshing());
        assertEquals(DistrictLandingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void detailPagesItsImagesAndHidesTheMapLinkWithoutAStartingPoint() throws Exception {
        addTours(1);
        ToursListActivity list = openTours();
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        // Row 1 is tour 1000, "Walk 0", which has no starting point and three images.
        waitFor(() -> rows.findViewHolderForAdapterPosition(1) != null);
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        TourDetailActivity detail = next(TourDetailActivity.class);
        TextView title = detail.findViewById(R.id.tour_title);
        waitFor(() -> "Walk 0".contentEquals(title.getText()));
        assertEquals(View.GONE, detail.findViewById(R.id.tour_map_link).getVisibility());
        ViewGroup dots = detail.findViewById(R.id.slider_dots);
        View previous = detail.findViewById(R.id.left_arrow), following = detail.findViewById(R.id.right_arrow);
        assertEquals(3, dots.getChildCount());
        // Worked through the three images: on image 0 only the next arrow shows; on image 1 both
        // show and the second dot is selected; on image 2 only the previous arrow shows; going
        // back lands on image 1.
        assertEquals(List.of(View.GONE, View.VISIBLE), List.of(previous.getVisibility(), following.getVisibility()));
        following.performClick();
        assertEquals(List.of(View.VISIBLE, View.VISIBLE), List.of(previous.getVisibility(), following.getVisibility()));
        assertTrue(dots.getChildAt(1).findViewById(R.id.dot_image).isSelected());
        following.performClick();
        assertEquals(List.of(View.VISIBLE, View.GONE), List.of(previous.getVisibility(), following.getVisibility()));
        previous.performClick();
        assertEquals(1, ((ViewPager) detail.findViewById(R.id.image_slider)).getCurrentItem());
    }

    @Test
    public void soundAlertsOffKeepAudioForPlayAndATourResultClosesStopAndMap() {
        // With sound alerts off, the welcome screen creates no player, but a stop still prepares
        // its audio and plays only on tap.
        app.getSharedPreferences("melleza_preferences", 0).edit().putBoolean("sound_alerts_enabled", false).apply();
        TourMapActivity map = openTourMap();
        map.findViewById(R.id.tour_map_action).performClick();
        next(TourWelcomeEndScreen.class);
        assertTrue(players.isEmpty());
        TourStopActivity stop = openStop(map, 1);
        waitFor(() -> "Lighthouse Steps".equals(title(stop)));
        // Lighthouse Steps has no video, so its button stays gone.
        assertEquals(View.GONE, stop.findViewById(R.id.tour_stop_video).getVisibility());
        waitFor(() -> shadowOf(lastPlayer()).getState() == ShadowMediaPlayer.State.PREPARED);
        assertFalse(lastPlayer().isPlaying());
        stop.findViewById(R.id.tour_stop_play).performClick();
        assertTrue(lastPlayer().isPlaying());
        stop.findViewById(R.id.tour_stop_image).performClick();
        TourStopsImagesActivity images = next(TourStopsImagesActivity.class);
        assertEquals(2, ((ViewPager) images.findViewById(R.id.tour_stops_images_pager)).getAdapter().getCount());
        // The result set here is carried back screen by screen. Images hand it to the stop, and
        // the stop passes it on to the map, which then finishes.
        images.finishToTourWelcome();
        returnResult(images, stop);
        returnResult(stop, map);
        assertTrue(map.isFinishing());
    }
}
