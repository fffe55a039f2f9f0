package com.melleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;
import com.melleza.activities.ActiveToursAndContestsActivity;
import com.melleza.activities.ContestListActivity;
import com.melleza.activities.DistrictMapViewActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ContestsTest extends AppTestCase {

    private static GoogleMap mapOf(FragmentActivity activity, int fragmentId) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(fragmentId)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /** The text of the first TextView under the view whose text starts with the prefix, or null. */
    private static String textStartingWith(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
            return ((TextView) view).getText().toString();
        }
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

    private static View navigationButton(ViewGroup toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation button");
    }

    private ActiveToursAndContestsActivity openToursAndContests() {
        DistrictMapViewActivity home = logIn("ana@example.com", DistrictMapViewActivity.class);
        ((ListView) home.findViewById(R.id.base_drawer_list)).performItemClick(null, 0, 0);
        return next(ActiveToursAndContestsActivity.class);
    }

    @Test
    public void drawerOpensToursAndContestsWhoseInfoWindowOpensTheContestList() {
        ActiveToursAndContestsActivity screen = openToursAndContests();
        GoogleMap map = mapOf(screen, R.id.mapFragment);
        // Tours within the default 25 miles of the user: only Old Harbor's.
        waitFor(() -> titles(map).equals(List.of("Old Harbor")));
        ((TabLayout) screen.findViewById(R.id.tabLayout)).getTabAt(1).select();
        waitFor(() -> titles(map).equals(List.of("Old Harbor")) && !screen.isFinishing());
        map.performInfoWindowClick(map.getMarkers().get(0));
        next(ContestListActivity.class);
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
        navigationButton(screen.findViewById(R.id.toolbar)).performClick();
        TextView search = screen.findViewById(R.id.searchEditText);
        search.setText("gallery hop");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> titles(map).equals(List.of("Riverside Arts District")));
        search.setText("zzz");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> map.getMarkers().isEmpty());
        assertEquals("No result for \"zzz\"", textStartingWith(screen.getWindow().getDecorView(), "No result"));
    }
}
