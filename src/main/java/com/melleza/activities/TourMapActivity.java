package com.melleza.activities;

import app.base.AppUtils;
import app.base.BaseActivity;
import app.district.FinishTourFragment;
import app.district.StartTourFragment;
import app.model.Tour;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melleza.R;

/**
 * Shows the stops of the tour handed over by TourDetailActivity on a map. A stop's info window
 * opens the stop. The action button starts the tour through its welcome screen, then finishes it
 * through its end screen.
 */
public class TourMapActivity extends BaseActivity {

    private Tour tour;
    private TextView actionButton;
    private StartTourFragment startTourFragment;
    private FinishTourFragment finishTourFragment;
    /**
     * Set once the welcome screen returns RESULT_OK; the action button then finishes the tour.
     */
    private boolean tourStarted;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            navigateBack();
        }
    };

    View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (tourStarted) finishTour();
            else startTour();
        }
    };

    GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
            openStop((Tour.TourStop) marker.getTag());
        }
    };

    OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            boolean hasMarkers = false;
            for (Tour.TourStop stop : tour.getStops()) {
                // A stop whose coordinates are missing or do not parse gets no marker.
                try {
                    LatLng position = new LatLng(Double.parseDouble(stop.getLatitude()), Double.parseDouble(stop.getLongitude()));
                    googleMap.addMarker(new MarkerOptions().position(position).title(stop.getStopName())).setTag(stop);
                    boundsBuilder.include(position);
                    hasMarkers = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            googleMap.setOnInfoWindowClickListener(infoWindowClickListener);
            if (hasMarkers) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), (int) AppUtils.dpToPx(getResources(), 32f)));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isLoggedOut()) return;

        setContentView(R.layout.activity_tour_map);
        actionButton = findViewById(R.id.tour_map_action);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.tour_map_fragment);

        // One-shot hand-off: the tour is read and then cleared from appContext.
        tour = appContext.getSelectedTour();
        appContext.setSelectedTour(null);

        applyStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        setupToolbar(tour.getName(), R.drawable.abc_ic_ab_back_material, backClickListener);

        FragmentManager fm = getSupportFragmentManager();
        startTourFragment = (StartTourFragment) fm.findFragmentByTag("start_tour_fragment");
        if (startTourFragment == null) {
            startTourFragment = new StartTourFragment();
            fm.beginTransaction().add(startTourFragment, "start_tour_fragment").commit();
        }
        finishTourFragment = (FinishTourFragment) fm.findFragmentByTag("finish_tour_fragment");
        if (finishTourFragment == null) {
            finishTourFragment = new FinishTourFragment();
            fm.beginTransaction().add(finishTourFragment, "finish_tour_fragment").commit();
        }

        actionButton.setText(R.string.tour_map_start);
        actionButton.setOnClickListener(actionClickListener);
        mapFragment.getMapAsync(mapReadyCallback);
    }

    private void openStop(Tour.TourStop stop) {
        Intent intent = new Intent(this, TourStopActivity.class);
        // A string, as in the tour_stop push that opens the same screen.
        intent.putExtra("intent_tour_stop_id", String.valueOf(stop.getStopId()));
        startActivityForResult(intent, 602);
    }

    /**
     * TourWelcomeEndScreen reads the screen from appContext and clears it.
     */
    private Intent tourScreenIntent(Tour.Screen screen, boolean welcome) {
        appContext.setSelectedTourScreen(screen);
        Intent intent = new Intent(this, TourWelcomeEndScreen.class);
        intent.putExtra("intent_tour_welcome", welcome);
        intent.putExtra("intent_tour_id", tour.getId());
        intent.putExtra("intent_tour_name", tour.getName());
        return intent;
    }

    private void startTour() {
        startTourFragment.startTour(tour.getId());
        startActivityForResult(tourScreenIntent(tour.getWelcomeScreen(), true), 601);
    }

    private void finishTour() {
        finishTourFragment.finishTour(tour.getId());
        startActivity(tourScreenIntent(tour.getCompletionScreen(), false));
        finish();
    }

    /**
     * Closes the tour screen, for example when a tour_welcome push replaces the tour screens.
     */
    public void dismissTour() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The welcome screen returns RESULT_OK once completed. A stop screen closed for a
        // tour_welcome push returns 13, and the map closes too.
        if (requestCode == 601 && resultCode == RESULT_OK) {
            tourStarted = true;
            actionButton.setText(R.string.tour_map_finish);
        } else if (requestCode == 602 && resultCode == 13) {
            dismissTour();
        }
    }
}
