/*
 * Shows one tour: its title, an image slider with dots and arrows, a web page of details and a
 * link to the tour map. onCreate wires the views and asks a headless TourDetailsFragment to fetch
 * the tour given by the intent_tour_id extra. onTourLoaded stores the tour and bindTour fills the
 * views, while onError shows a dialog. The pager adapter, dots and arrows all read the tour field,
 * so they stay empty until it arrives. The district comes in through appContext and goes back
 * there before any bottom tab opens another screen; the tour is handed to the map screen the same
 * way.
 */
package com.melleza.activities;

import app.base.AppUtils;
import app.base.BaseActivity;

import app.model.District;
import app.model.Tour;

import app.district.TourDetailsFragment;

import app.gallery.ClickableImageFragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melleza.R;

public class TourDetailActivity extends BaseActivity implements TourDetailsFragment.TourCallbacks {

    /**
     * Null until onTourLoaded; the pager count and the dots treat null as no images.
     */
    private Tour tour;
    private District districtInfo;

    private TextView titleView;
    private TextView mapLinkView;
    private ViewPager imagePager;
    private LinearLayout prevButton;
    private LinearLayout nextButton;
    private LinearLayout dotsContainer;
    private WebView descriptionWebView;
    private ProgressBar progressBar;
    private TourPagerAdapter pagerAdapter;
    private TourDetailsFragment detailFragment;

    private void setupDetailFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looked up by tag so a recreated activity does not add a second fetch fragment.
        detailFragment = (TourDetailsFragment) fragmentManager.findFragmentByTag("tour_detail_fragment_tag");
        if (detailFragment == null) {
            detailFragment = new TourDetailsFragment();
            fragmentManager.beginTransaction()
                    .add(detailFragment, "tour_detail_fragment_tag")
                    .commit();
        }
    }

    private void loadTour(int tourId) {
        detailFragment.fetchTour(tourId);
    }

    /**
     * Rebuilds one dot per image with the current one selected, and shows only the arrows that
     * lead to another image. Example: with 3 images, index 0 shows only next, index 1 shows both
     * and index 2 shows only prev; with 0 or 1 image, no dots or arrows appear.
     */
    private void updateDots(int index) {
        dotsContainer.removeAllViews();

        // Both arrows are hidden first, so the early return below leaves none showing.
        prevButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);

        if (tour == null || tour.getImages().size() <= 1) {
            return;
        }

        for (int i = 0; i < tour.getImages().size(); i++) {
            View dotItem = getLayoutInflater().inflate(R.layout.slider_dot, null);
            ImageView dotImageView = dotItem.findViewById(R.id.dot_image);
            if (i == index) {
                dotImageView.setSelected(true);
            } else {
                dotImageView.setSelected(false);
            }
            dotsContainer.addView(dotItem);
        }

        if (index == 0) {
            nextButton.setVisibility(View.VISIBLE);
        } else if (index == tour.getImages().size() - 1) {
            prevButton.setVisibility(View.VISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the dots and arrows in step with swipes as well as with arrow taps.
            updateDots(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    View.OnClickListener prevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // An arrow tap moves one page with animation; the page change listener then updates
            // the dots and arrows.
            imagePager.setCurrentItem(imagePager.getCurrentItem() - 1, true);
        }
    };

    View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            imagePager.setCurrentItem(imagePager.getCurrentItem() + 1, true);
        }
    };


    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AppUtils.logLongMessage("Url: " + url);
            Uri uri = Uri.parse(url);
            // A link that no installed app handles stays unopened.
            try {
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(
                            Intent.ACTION_DIAL, uri);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            uri);
                    startActivity(intent);
                }
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
    };


    WebChromeClient webChromeClient = new WebChromeClient() {
        public void onProgressChanged(WebView view, int progress) {
            // The bar shows while the page loads and hides at 100 percent.
            if (progress < 100) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    };

    View.OnClickListener mapClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openTourMap();
        }
    };

    View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            appContext.setSelectedDistrict(districtInfo);
            if (view.getId() == R.id.left_nav_button2) {
                openDistrictLanding();
            } else if (view.getId() == R.id.middle_nav_button2) {
                openDistrictLocateMe();
            } else if (view.getId() == R.id.right_nav_button2) {
                openMerchantSearch();
            }
        }
    };

    public void openTourMap() {

        // The map screen receives the tour through appContext, not through the intent.
        appContext.setSelectedTour(tour);

        Intent mapIntent = new Intent(TourDetailActivity.this, TourMapActivity.class);
        startActivity(mapIntent);
    }

    private void bindTour() {
        if (tour != null) {
            titleView.setText(tour.getTitle());

            // onCreate hides the map link, and it appears only when the tour has a starting point
            // to open its map at.
            if (tour.getStartingPoint() != null) {
                mapLinkView.setVisibility(View.VISIBLE);
            }

            // Dots are drawn for the first image, the adapter is told its count has changed from
            // 0, and the pager moves to the first page.
            updateDots(0);

            pagerAdapter.notifyDataSetChanged();
            imagePager.setCurrentItem(0);

            // With no details url, the web view stays blank.
            if (tour.getDetailsUrl() != null && !tour.getDetailsUrl().isEmpty()) {
                descriptionWebView.loadUrl(tour.getDetailsUrl());
            }
        }
    }

    private class TourPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Holds the page fragment for each position the pager has created; entries are added in
         * instantiateItem and dropped in destroyItem.
         */
        SparseArray cachedFragments = new SparseArray();

        TourPagerAdapter(FragmentManager fm) {
            // With this behaviour, only the page on screen is resumed.
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            cachedFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            // Returns 0 until a tour with an image list is loaded, which is why bindTour must
            // notify the adapter.
            return (tour != null && tour.getImages() != null) ? tour.getImages().size() : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ClickableImageFragment fragment = (ClickableImageFragment) super.instantiateItem(container, position);
            cachedFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            ClickableImageFragment fragment = new ClickableImageFragment();
            // The size check covers an empty image list; position comes from the pager and stays
            // below getCount.
            if (tour != null && tour.getImages() != null && tour.getImages().size() > 0) {
                fragment.setImageUrl(tour.getImages().get(position));
            }
            return fragment;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isLoggedOut()) {
            return;
        }
        setContentView(R.layout.activity_tour_detail);


        titleView = findViewById(R.id.tour_title);
        mapLinkView = findViewById(R.id.tour_map_link);
        imagePager = findViewById(R.id.image_slider);
        prevButton = findViewById(R.id.left_arrow);
        nextButton = findViewById(R.id.right_arrow);
        dotsContainer = findViewById(R.id.slider_dots);
        descriptionWebView = findViewById(R.id.tour_details);
        progressBar = findViewById(R.id.progressbar);
        FrameLayout leftButton = findViewById(R.id.left_nav_button2);
        FrameLayout centerButton = findViewById(R.id.middle_nav_button2);
        FrameLayout rightButton = findViewById(R.id.right_nav_button2);


        // The adapter is attached before the tour exists and reports 0 pages until bindTour.
        pagerAdapter = new TourPagerAdapter(getSupportFragmentManager());
        imagePager.setAdapter(pagerAdapter);

        applyStatusBarColor(ContextCompat.getColor(this, R.color.background_layout));
        setupDrawer(true);
        setupDetailFragment();

        // appContext is checked first and the retained value only when it is null; the hand-off is
        // then cleared so it is read once.
        districtInfo = appContext.getSelectedDistrict();
        if (districtInfo == null) {
            districtInfo = (District) getLastCustomNonConfigurationInstance();
        }
        appContext.setSelectedDistrict(null);

        // The map link, arrows and progress bar start hidden; bindTour, updateDots and the
        // WebChromeClient show them as data arrives.
        mapLinkView.setVisibility(View.GONE);
        prevButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.INVISIBLE);

        mapLinkView.setOnClickListener(mapClickListener);
        imagePager.addOnPageChangeListener(pageChangeListener);

        prevButton.setOnClickListener(prevClickListener);
        nextButton.setOnClickListener(nextClickListener);

        descriptionWebView.setWebViewClient(webViewClient);
        descriptionWebView.setWebChromeClient(webChromeClient);

        leftButton.setOnClickListener(navClickListener);
        centerButton.setOnClickListener(navClickListener);
        rightButton.setOnClickListener(navClickListener);

        // Without extras, no fetch starts and the screen stays empty; a missing tour id is sent as
        // -1.
        if (getIntent() != null && getIntent().getExtras() != null) {

            int tourId = getIntent().getExtras().getInt("intent_tour_id", -1);

            if (!isNetworkAvailable()) {
                showErrorDialog(getResources().getString(R.string.err_msg_nointernet), false);
            } else {
                showProgress();
                loadTour(tourId);
            }
        }
    }

    /**
     * Keeps the district for the screen made anew after a configuration change (a rotation), as
     * the hand-over in appContext is read once.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return districtInfo;
    }

    @Override
    public void navigateBack() {

        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // Back closes an open drawer first; otherwise it finishes this screen directly.
            finish();
        }
    }

    @Override
    public void onTourLoaded(Tour tour) {
        // The tour is stored before bindTour, which reads the field rather than a parameter.
        this.tour = tour;
        bindTour();
        hideProgress();
    }


    @Override
    public void onError(boolean sessionExpired, String error) {
        // Progress is hidden before the dialog; an expired session gets its own dialog.
        hideProgress();
        if (sessionExpired) {
            showSessionExpiredDialog(error);
        } else {
            showErrorDialog(error, false);
        }
    }
}
