/*
 * Shows one attraction as a swipeable image pager with bullet indicators and previous/next arrows,
 * the attraction's website in an embedded WebView, a drop-down district menu and bottom tabs.
 * onCreate reads the attraction id from the intent and takes the district handed over through
 * appContext, or the one retained across a configuration change. It then asks an
 * AttractionFragment, added without a view, to fetch the details, and the answer comes back
 * through onAttractionLoaded or onAttractionError. The attraction field is state shared by the
 * title, the indicators and the pager adapter's count and pages, so bindAttraction refreshes the
 * adapter only after the field is set.
 */
package com.melleza.activities;

import app.base.BaseActivity;
import app.base.AppUtils;

import app.model.Attraction;
import app.model.Category;
import app.model.District;

import app.district.AttractionFragment;
import app.gallery.ClickableImageFragment;
import com.melleza.widgets.DividerListView;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melleza.R;
import com.melleza.core.AppContext;

import java.util.ArrayList;
import java.util.HashMap;

public class AttractionDetailActivity extends BaseActivity implements AttractionFragment.AttractionCallbacks {
    private TextView          titleView;
    private LinearLayout      prevButton;
    private LinearLayout      nextButton;
    private ViewPager         viewPager;
    private LinearLayout      indicatorContainer;
    private WebView           webView;
    private ProgressBar       progressBar;

    private AttractionPagerAdapter pagerAdapter;
    private AttractionFragment     detailFragment;

    /**
     * Holds -1 when the intent has no "intent_attraction_id" extra, and that value is passed on to
     * the fetch unchanged.
     */
    private int        attractionId;
    /**
     * Filled from buildMenuItems(district) the first time the menu opens, then reused for every
     * later popup.
     */
    private ArrayList  menuItems;
    private Attraction attraction;
    private District   district;

    /**
     * Only page selection is handled. The bullet row and the arrow buttons are rebuilt for the
     * newly selected index.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            updateIndicators(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * updateIndicators hides this button on the first page, so a click normally moves back one
     * page with a smooth scroll.
     */
    View.OnClickListener prevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = viewPager.getCurrentItem();
            viewPager.setCurrentItem(position - 1, true);
        }
    };

    /**
     * updateIndicators hides this button on the last page, so a click normally moves forward one
     * page with a smooth scroll.
     */
    View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = viewPager.getCurrentItem();
            viewPager.setCurrentItem(position + 1, true);
        }
    };

    /**
     * Every link the user follows inside the page is handed to another app through an Intent, so
     * the WebView never navigates away from the attraction's site.
     */
    WebViewClient webViewClient= new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AppUtils.logLongMessage("Url: " + url);

            Uri uri = Uri.parse(url);
            // tel: links open the dialer with the number filled in. No call is placed directly.
            // A link that no installed app handles stays unopened.
            try {
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(uri);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            // Returning true tells the WebView the URL was handled here, so it does not load the
            // link itself, even when starting the activity failed.
            return true;
        }
    };

    WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar shows while a page is still loading and hides once progress reaches 100.
            if (newProgress < 100)
                progressBar.setVisibility(View.VISIBLE);
            else
                progressBar.setVisibility(View.GONE);
        }
    };

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showMenu(view);
        }
    };

    /**
     * The district is written back into appContext before navigating because onCreate cleared it
     * there, and the next screen reads it from appContext.
     */
    View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            appContext.setSelectedDistrict(district);
            if (view.getId() == R.id.tab_member)
                openDistrictLanding();

            else if (view.getId() == R.id.tab_where)
                openDistrictLocateMe();

            else if (view.getId() == R.id.tab_merchants)
                openMerchantSearch();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When isLoggedOut() is true the rest of setup is skipped, so no layout, listeners or
        // fetch are set up.
        if (isLoggedOut()) return;

        setContentView(R.layout.activity_attraction_detail_content);

        titleView          = findViewById(R.id.title_view);
        ImageView menuButton = findViewById(R.id.menu_button);
        viewPager          = findViewById(R.id.pager);
        prevButton         = findViewById(R.id.prev_button);
        nextButton         = findViewById(R.id.next_button);
        indicatorContainer = findViewById(R.id.page_indicators);
        webView            = findViewById(R.id.webview);
        progressBar        = findViewById(R.id.progress_bar);

        FrameLayout tabMember     = findViewById(R.id.tab_member);
        FrameLayout tabWhere      = findViewById(R.id.tab_where);
        FrameLayout tabMerchants  = findViewById(R.id.tab_merchants);

        // The adapter is attached before any data exists. getCount returns 0 until attraction is
        // set, so the pager starts empty.
        pagerAdapter = new AttractionPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        applyStatusBarColor(ContextCompat.getColor(this, R.color.bar_gray));
        setupDrawer(true);

        // This must run before loadAttractionDetails, which calls into detailFragment.
        initDetailFragment();

        menuItems        = new ArrayList();
        district      = appContext.getSelectedDistrict();
        // The hand-over in appContext is empty after a rotation, so the district retained by
        // onRetainCustomNonConfigurationInstance is used instead.
        if (district == null) district = (District) getLastCustomNonConfigurationInstance();

        // Clearing the hand-over means it is read once. Any later screen gets the district only
        // when a listener here sets it again.
        appContext.setSelectedDistrict(null);
        // Kept out of sight until the WebView reports loading progress.
        progressBar.setVisibility(View.INVISIBLE);

        menuButton.setOnClickListener(menuClickListener);
        viewPager.addOnPageChangeListener(pageChangeListener);
        prevButton.setOnClickListener(prevClickListener);
        nextButton.setOnClickListener(nextClickListener);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        tabMember.setOnClickListener(tabClickListener);
        tabWhere.setOnClickListener(tabClickListener);
        tabMerchants.setOnClickListener(tabClickListener);

        if (getIntent() != null)
            attractionId = getIntent().getIntExtra("intent_attraction_id", -1);

        // Without a network only the error dialog appears and no fetch is started, so the screen
        // stays empty.
        if (!isNetworkAvailable())
            showErrorDialog(getResources().getString(R.string.alert_no_internet_title), false);
        else {
            showProgress();
            loadAttractionDetails();
        }
    }

    /**
     * Keeps the district for the screen made anew after a configuration change (a rotation), as
     * the hand-over in appContext is read once.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return district;
    }

    @Override
    public void navigateBack() {
        // The start drawer is dealt with first. The activity only finishes when
        // drawerLayout.isDrawerOpen(Gravity.START) is false.
        if (drawerLayout.isDrawerOpen(Gravity.START))
            drawerLayout.closeDrawer(Gravity.START);

        else finish();
    }

    /**
     * Looks the fragment up by tag first, so a recreated activity reuses the one already held by
     * the FragmentManager instead of adding a second one.
     */
    private void initDetailFragment() {
        FragmentManager fragmentManager   = getSupportFragmentManager();
         detailFragment = (AttractionFragment) fragmentManager.findFragmentByTag("attractions_details_fragment_tag");
        if (detailFragment == null) {
             detailFragment = new  AttractionFragment();
            fragmentManager.beginTransaction().add( detailFragment, "attractions_details_fragment_tag").commit();
        }
    }

    /**
     * The result comes back through onAttractionLoaded or onAttractionError.
     */
    private void loadAttractionDetails() {
        // The user id and auth token are sent as parameters, while the attraction id goes to the
        // fetch as a separate argument.
        HashMap params = new HashMap();
        params.put("login-user-id", AppContext.getSession().getUserId());
        params.put("X-Auth-Token",  AppContext.getAuthToken());
        detailFragment.fetchAttraction(params, attractionId);
    }

    /**
     * A new PopupWindow and list are built on every open, anchored below the menu button. Only the
     * item list is cached.
     */
    private void showMenu(View anchorView) {
        if (menuItems.isEmpty()) menuItems.addAll(buildMenuItems(district));

        final PopupWindow popupWindow = new PopupWindow(this);

        DividerListView listView = new DividerListView(this);
        listView.setAdapter(createMenuAdapter(menuItems));
        listView.setDivider(ContextCompat.getDrawable(this, R.color.divider_gray));
        listView.setDividerHeight(1);
        listView.setPadding((int) AppUtils.dpToPx(getResources(), 12), 0, 0, 0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                popupWindow.dismiss();

                Category category = (Category) menuItems.get(position);
                // Each known category id opens a district screen. Ids not matched here, such as
                // 704, do nothing beyond dismissing the popup.
                if (category != null) {
                    if (category.getId() == 701)
                        openDistrictHome();

                    else if (category.getId() == 702)
                        openDistrictEvents(district.getId(), district.getName(), district.getEventsUrl());

                    else if (category.getId() == 703 || category.getId() == 705)
                        openDistrictCategory(category.getId(), district);

                    else if (category.getId() == 706)
                        openDistrictParking(district);

                    else if (category.getId() == 707)
                        openDistrictContests(district);

                    else if (category.getId() == 708)
                        openDistrictTours(district);

                    else if (category.getId() == 709)
                        openDistrictAbout(district);
                }
            }
        });

        popupWindow.setFocusable(true);
        // A fixed 280 dp width, converted to pixels and truncated to int, with the height wrapping
        // the list.
        popupWindow.setWidth((int) AppUtils.dpToPx(getResources(), 280));
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.bar_gray));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(listView);
        popupWindow.setAnimationStyle(R.style.AnimationPopup);
        popupWindow.showAsDropDown(anchorView);
    }

    /**
     * Rebuilds the bullets and arrow visibility from scratch. Example with 3 images: index 0 shows
     * only next, index 2 shows only previous, index 1 shows both. With no attraction, or with 0 or
     * 1 image, no bullets are added and both arrows stay hidden.
     */
    private void updateIndicators(int index) {
        indicatorContainer.removeAllViews();
        prevButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);

        if (attraction != null && attraction.getImages().size() > 1) {
            for (int x = 0; x < attraction.getImages().size(); x++) {
                View         container = getLayoutInflater().inflate(R.layout.page_indicator_layout, null);
                ImageView      indicator = container.findViewById(R.id.bullet_icon);

                if (x == index) indicator.setSelected(true);
                else indicator.setSelected(false);

                indicatorContainer.addView(container);
            }

            if (index == 0) nextButton.setVisibility(View.VISIBLE);
            else if (index == attraction.getImages().size() - 1) prevButton.setVisibility(View.VISIBLE);
            else { prevButton.setVisibility(View.VISIBLE); nextButton.setVisibility(View.VISIBLE); }
        }
    }

    /**
     * notifyDataSetChanged makes the pager read getCount again now that attraction is set. The
     * website is loaded only when its URL is neither null nor empty.
     */
    private void bindAttraction() {
        if (attraction != null) {
            titleView.setText(attraction.getName());
            pagerAdapter.notifyDataSetChanged();
            viewPager.setCurrentItem(0);

            if (attraction.getWebsiteUrl() != null && !attraction.getWebsiteUrl().equals(""))
                webView.loadUrl(attraction.getWebsiteUrl());
        }
    }

    /**
     * The field is assigned before bindAttraction, since the adapter reads it. updateIndicators(0)
     * is called directly so the bullets match page 0 even when no page-selection event fires.
     */
    @Override
    public void onAttractionLoaded(Attraction attraction) {
        hideProgress();
         this.attraction = attraction;
        bindAttraction();
        updateIndicators(0);
    }

    /**
     * An expired session gets its own dialog, and any other failure gets the general error dialog.
     * In both cases the progress indicator is hidden.
     */
    @Override
    public void onAttractionError(boolean sessionExpired, String errorMsg) {
        if (sessionExpired) showSessionExpiredDialog(errorMsg);
        else showErrorDialog(errorMsg, false);
        hideProgress();
    }

    /**
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible image page reach the resumed
     * state, and the other pages stay started.
     */
    private class AttractionPagerAdapter extends FragmentStatePagerAdapter {
        SparseArray fragmentsByPosition = new SparseArray();

        AttractionPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            // The page count equals the number of image URLs, or 0 before the attraction arrives
            // or when it has no image list.
            if (attraction != null && attraction.getImages() != null)
                return attraction.getImages().size();

            return 0;
        }

        @Override
        public Fragment getItem(int position) {
            ClickableImageFragment fragment = new ClickableImageFragment();
            // The guard leaves the fragment without an image URL when there are no images.
            // Otherwise position indexes the image list directly.
            if (attraction != null && attraction.getImages() != null && attraction.getImages().size() > 0)
                fragment.setImageUrl(attraction.getImages().get(position));

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ClickableImageFragment fragment = (ClickableImageFragment) super.instantiateItem(container, position);
            // fragmentsByPosition holds only pages that currently exist. Entries are removed again
            // in destroyItem().
            fragmentsByPosition.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the entry before the base class destroys the page, keeping the map in line
            // with live pages.
            fragmentsByPosition.remove(position);
            super.destroyItem(container, position, object);
        }
    }
}
