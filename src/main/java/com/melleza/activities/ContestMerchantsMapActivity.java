package com.melleza.activities;

import app.base.AppUtils;
import app.base.BaseActivity;
import app.district.ContestStartFragment;
import app.model.District;
import app.model.Property;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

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

import java.util.ArrayList;

/**
 * Starts the contest handed over by ContestWelcomeEndActivity and marks its merchants, which the
 * server returns in reply, on a map. A merchant's info window opens its offers.
 */
public class ContestMerchantsMapActivity extends BaseActivity implements ContestStartFragment.PropertyListener {

    private District contest;
    private GoogleMap map;
    private ArrayList<Property> merchants;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            navigateBack();
        }
    };

    GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
            // ContestOffersActivity reads the list and the chosen offer from ContestStore.
            ContestStore.setOffers(merchants);
            ContestStore.setSelectedOffer((Property) marker.getTag());
            startActivity(new Intent(ContestMerchantsMapActivity.this, ContestOffersActivity.class));
        }
    };

    OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            map = googleMap;
            map.setOnInfoWindowClickListener(infoWindowClickListener);
            showMerchants();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isLoggedOut()) return;

        setContentView(R.layout.activity_contest_merchants_map);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.contest_merchants_map_fragment);

        // One-shot hand-off: the contest is read and then cleared from appContext.
        contest = appContext.getSelectedDistrict();
        appContext.setSelectedDistrict(null);

        applyStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        setupToolbar(contest.getName(), R.drawable.abc_ic_ab_back_material, backClickListener);

        FragmentManager fm = getSupportFragmentManager();
        ContestStartFragment contestStartFragment = (ContestStartFragment) fm.findFragmentByTag("contest_merchants_fragment");
        if (contestStartFragment == null) {
            contestStartFragment = new ContestStartFragment();
            fm.beginTransaction().add(contestStartFragment, "contest_merchants_fragment").commit();
        }

        mapFragment.getMapAsync(mapReadyCallback);

        if (!isNetworkAvailable()) {
            showErrorDialog(getResources().getString(R.string.no_connection), false);
        } else {
            showProgress();
            // Reports the contest started; the reply lists its merchants.
            contestStartFragment.startContest(contest.getId());
        }
    }

    /**
     * The map and the merchants arrive in either order; the markers are drawn once both are here.
     */
    private void showMerchants() {
        if (map == null || merchants == null) return;

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        boolean hasMarkers = false;
        for (Property merchant : merchants) {
            // A merchant whose coordinates are missing or do not parse gets no marker.
            try {
                LatLng position = new LatLng(Double.parseDouble(merchant.getLatitude()), Double.parseDouble(merchant.getLongitude()));
                map.addMarker(new MarkerOptions().position(position).title(merchant.getName())).setTag(merchant);
                boundsBuilder.include(position);
                hasMarkers = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (hasMarkers) {
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), (int) AppUtils.dpToPx(getResources(), 32f)));
        }
    }

    @Override
    public void onPropertiesLoaded(ArrayList<Property> properties) {
        hideProgress();
        merchants = properties;
        showMerchants();
    }

    @Override
    public void onError(boolean notAuthenticated, String message) {
        hideProgress();
        // The message is null when the reply had no merchant list; nothing is shown then.
        if (notAuthenticated) showSessionExpiredDialog(message);
        else if (message != null) showErrorDialog(message, false);
    }
}
