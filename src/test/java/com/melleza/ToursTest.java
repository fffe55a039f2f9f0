package com.melleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

public class ToursTest extends AppTestCase {
    private final List<MediaPlayer> players = new ArrayList<>();

    /** The audio the stub serves for tour 301 is known to the host's media player. */
    @Before
    public void registerMedia() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        for (String name : new String[] {"tour-301-welcome", "tour-301-done", "stop-401"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media("audio/" + name + ".wav")),
                    new ShadowMediaPlayer.MediaInfo(500, 10));
    }

    private String media(String path) {
        return backend.baseUrl() + "/media/" + path;
    }

    /** Starts as ana (district 1, one tour) returning, and taps the landing screen's Tours label. */
    private ToursListActivity openTours() {
        grantLocation();
        app.getSharedPreferences("melleza_preferences", 0).edit().putBoolean("has_previous_login", true)
                .putString("last_login_email", "ana@example.com").putInt("last_login_type", 1).apply();
        org.robolectric.Robolectric.buildActivity(SplashActivity.class).setup();
        DistrictLandingActivity landing = next(DistrictLandingActivity.class);
        RecyclerView labels = landing.findViewById(R.id.labelList);
        waitFor(() -> labels.getAdapter().getItemCount() > 0);
        // Tours is the last label: the row is swiped to its end.
        labels.scrollToPosition(labels.getAdapter().getItemCount() - 1);
        waitFor(() -> withText(labels, "TOURS") != null);
        labels.findContainingItemView(withText(labels, "TOURS")).performClick();
        return next(ToursListActivity.class);
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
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
        waitFor(() -> link.getVisibility() == View.VISIBLE);
        link.performClick();
        return next(TourMapActivity.class);
    }

    private static GoogleMap mapOf(Activity activity, int fragmentId) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(fragmentId)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    private static String title(Activity activity) {
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    private MediaPlayer lastPlayer() {
        return players.get(players.size() - 1);
    }

    /** Delivers the finished screen's result to the screen that started it. */
    private void returnResult(Activity from, Activity to) {
        waitFor(from::isFinishing);
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Adds tours 1000.. to district 1, copies of tour 301 with three images each. */
    private void addTours(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            JSONObject tour = new JSONObject().put("tour_id", 1000 + i).put("district_id", 1).put("name", "Walk " + i)
                    .put("description", "Copy " + i).put("details_url", "/media/page/tour-" + (1000 + i) + ".html")
                    .put("tour_images", new JSONArray().put("/media/img/a.png").put("/media/img/b.png").put("/media/img/c.png"))
                    .put("welcome_screen", new JSONObject()).put("completion_screen", new JSONObject())
                    .put("geofences", new JSONArray()).put("stops", new JSONArray());
            if (i > 0)
                tour.put("starting_point", new JSONObject().put("latitude", "37.8049").put("longitude", "-122.4087"));
            backend.add("tours", tour);
        }
    }

    private static Object listener(SwipeRefreshLayout layout) throws Exception {
        java.lang.reflect.Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        return field.get(layout);
    }

    /** A finger drawn down (positive distance) or up the view, from its middle. */
    private static void swipe(View view, int distance) {
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x, y + distance * i / 20f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_UP, x, y + distance, 0));
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void toursLabelListsTheDistrictsToursAndTheOnlyOneOpensByItself() {
        ToursListActivity list = openTours();
        TourDetailActivity detail = next(TourDetailActivity.class);
        assertEquals(301, detail.getIntent().getIntExtra("intent_tour_id", -1));
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void listPagesRefreshesAndOpensTheTappedTour() throws Exception {
        addTours(150);
        ToursListActivity list = openTours();
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 100);
        rows.scrollToPosition(99);
        waitFor(() -> rows.findViewHolderForAdapterPosition(99) != null);
        swipe(rows, -200);
        waitFor(() -> rows.getAdapter().getItemCount() == 151);
        rows.scrollToPosition(0);
        waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null);
        SwipeRefreshLayout refresh = list.findViewById(R.id.refresh_layout);
        swipe(refresh, 600);
        // The spinner's settle animation, which hands over to the listener, is not drawn on the host.
        ((SwipeRefreshLayout.OnRefreshListener) listener(refresh)).onRefresh();
        waitFor(() -> rows.getAdapter().getItemCount() == 100 && !refresh.isRefreshing());
        waitFor(() -> rows.findViewHolderForAdapterPosition(2) != null);
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        TourDetailActivity detail = next(TourDetailActivity.class);
        assertEquals(1001, detail.getIntent().getIntExtra("intent_tour_id", -1));
    }

    @Test
    public void detailShowsTheTourAndItsMapLinkOpensTheMap() {
        openTours();
        TourDetailActivity detail = next(TourDetailActivity.class);
        TextView title = detail.findViewById(R.id.tour_title);
        waitFor(() -> title.getText().length() > 0);
        assertEquals("Harbor History Walk", title.getText().toString());
        assertEquals(1, ((ViewPager) detail.findViewById(R.id.image_slider)).getAdapter().getCount());
        assertEquals(media("page/tour-301.html"), shadowOf((WebView) detail.findViewById(R.id.tour_details)).getLastLoadedUrl());
        detail.findViewById(R.id.tour_map_link).performClick();
        TourMapActivity map = next(TourMapActivity.class);
        assertEquals("Harbor History Walk", title(map));
        assertEquals(3, mapOf(map, R.id.tour_map_fragment).getMarkers().size());
    }

    @Test
    public void tourIsStartedThroughItsWelcomeScreenAndFinishedThroughItsEndScreen() throws Exception {
        TourMapActivity map = openTourMap();
        TextView action = map.findViewById(R.id.tour_map_action);
        action.performClick();
        TourWelcomeEndScreen welcome = next(TourWelcomeEndScreen.class);
        waitFor(() -> backend.state().optJSONArray("tours_started").length() == 1);
        JSONObject started = backend.state().getJSONArray("tours_started").getJSONObject(0);
        assertEquals(301, started.getInt("tour_id"));
        assertEquals(1, started.getInt("user_id"));
        welcome.findViewById(R.id.text_action).performClick();
        confirmDialog();
        returnResult(welcome, map);
        assertEquals(app.getString(R.string.tour_map_finish), action.getText().toString());
        action.performClick();
        TourWelcomeEndScreen end = next(TourWelcomeEndScreen.class);
        assertFalse(end.getIntent().getBooleanExtra("intent_tour_welcome", true));
        assertTrue(map.isFinishing());
        waitFor(() -> backend.state().optJSONArray("tours_finished").length() == 1);
    }

    @Test
    public void stopShowsItsNameImagesPageAudioAndVideo() {
        TourMapActivity map = openTourMap();
        GoogleMap googleMap = mapOf(map, R.id.tour_map_fragment);
        googleMap.performInfoWindowClick(googleMap.getMarkers().get(0));
        TourStopActivity stop = next(TourStopActivity.class);
        waitFor(() -> "The Old Customs House".equals(title(stop)));
        assertEquals(media("page/stop-401.html"), shadowOf((WebView) stop.findViewById(R.id.tour_stop_description)).getLastLoadedUrl());
        waitFor(() -> !players.isEmpty() && lastPlayer().isPlaying());
        stop.findViewById(R.id.tour_stop_play).performClick();
        assertFalse(lastPlayer().isPlaying());
        stop.findViewById(R.id.tour_stop_play).performClick();
        assertTrue(lastPlayer().isPlaying());
        stop.findViewById(R.id.tour_stop_video).performClick();
        VideoPlayerActivity video = next(VideoPlayerActivity.class);
        assertEquals(media("video/stop-401.mp4"), video.getIntent().getStringExtra("intent_video_url"));
        assertFalse(lastPlayer().isPlaying());
        stop.findViewById(R.id.tour_stop_image).performClick();
        TourStopsImagesActivity images = next(TourStopsImagesActivity.class);
        assertEquals(1, ((ViewPager) images.findViewById(R.id.tour_stops_images_pager)).getAdapter().getCount());
        images.finishToTourStop();
        returnResult(images, stop);
        assertTrue(stop.isFinishing());
    }
}
