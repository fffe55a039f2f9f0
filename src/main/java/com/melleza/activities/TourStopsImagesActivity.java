package com.melleza.activities;

import app.base.BaseActivity;
import app.gallery.ImageFragment;
import app.model.Tour;

import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melleza.R;

/**
 * Pages through the images of the stop handed over by TourStopActivity.
 */
public class TourStopsImagesActivity extends BaseActivity {

    private Tour.TourStop stop;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            navigateBack();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isLoggedOut()) return;

        setContentView(R.layout.activity_tour_stops_images);
        ViewPager imagePager = findViewById(R.id.tour_stops_images_pager);

        // One-shot hand-off: the stop is read and then cleared from appContext.
        stop = appContext.getSelectedTourStop();
        appContext.setSelectedTourStop(null);

        applyStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        setupToolbar(stop.getStopName(), R.drawable.abc_ic_ab_back_material, backClickListener);

        imagePager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return stop.getStopImages().size();
            }

            @Override
            public Fragment getItem(int position) {
                ImageFragment fragment = new ImageFragment();
                fragment.setImageUrl(stop.getStopImages().get(position));
                return fragment;
            }
        });
    }

    /**
     * Closes the images and, through RESULT_OK, the stop below, which a tour_stop push replaces.
     */
    public void finishToTourStop() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Closes the images and, through result 13, the stop and the tour map, which a tour_welcome
     * push replaces.
     */
    public void finishToTourWelcome() {
        setResult(13);
        finish();
    }
}
