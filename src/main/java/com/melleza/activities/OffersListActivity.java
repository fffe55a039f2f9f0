package com.melleza.activities;

import app.base.BaseActivity;
import app.base.AppUtils;

import app.model.Category;
import app.model.District;
import app.model.Promo;

import app.district.PromoListFragment;

import adapters.FeedListAdapter;

import com.melleza.widgets.DividerListView;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melleza.R;
import com.melleza.core.AppContext;
import com.melleza.widgets.CustomTextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Paged list of offers for a category and district, with swipe refresh, more loading on scroll,
 * and a district menu.
 */
public class OffersListActivity extends BaseActivity implements
        PromoListFragment.PromoListCallback {

    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView offersList;

    private LinearLayoutManager layoutManager;
    private int nextOffset;
    private int categoryId;
    private int totalCount;
    private int scrollPosition;
    private boolean loadingMore;

    private ArrayList offers;
    private ArrayList menuItems;
    private PromoListFragment listFragment;
    private District district;


    // start promotions fragment here to be used to load the list items
    private void initListFragment() {
        // The fragment is looked up by tag first, so a recreated activity reuses it instead of
        // adding a second.
        FragmentManager fragmentManager = getSupportFragmentManager();

        listFragment = (PromoListFragment)
                fragmentManager.findFragmentByTag("promo_list_fragment_tag");

        if (listFragment == null) {
            listFragment = new PromoListFragment();
            fragmentManager.beginTransaction()
                    .add(listFragment, "promo_list_fragment_tag")
                    .commit();
        }
    }


    // swipe refresh - this will reload the principal data for the adapter
    SwipeRefreshLayout.OnRefreshListener refreshListener =
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {

                    // When offline, the refresh spinner is stopped at once and nothing is
                    // requested.
                    if (!isNetworkAvailable()) {
                        showErrorDialog(
                                getResources().getString(R.string.no_network_error_message),
                                false);
                        refreshLayout.setRefreshing(false);

                        return;
                    }

                    showProgress();
                    // Resetting nextOffset to 100 makes onPromosLoaded replace the list rather
                    // than append to it, and scrollPosition 0 returns to the top.
                    scrollPosition = 0;
                    nextOffset = 100;
                    requestOffers(0);
                }
            };


    // load more offers when the list is scrolled to its last loaded item
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // request the next page after scrolling to the end
            if (layoutManager.findLastVisibleItemPosition() < totalCount - 1
                    && layoutManager.findLastVisibleItemPosition() == (offers.size() - 1)
                    && !loadingMore
                    && nextOffset <= totalCount) {

                // This is reached when layoutManager.findLastVisibleItemPosition() equals the last index of offers but is
                // below totalCount - 1, no load is running, and nextOffset has not passed
                // totalCount. For example, totalCount 250, 100 offers and findLastVisibleItemPosition() 99 raise
                // nextOffset from 100 to 200. loadingMore stays true until onPromosLoaded or
                // onPromoError, which blocks repeat requests from further scroll events.
                loadingMore = true;
                nextOffset += 100;
                // The position from layoutManager.findFirstVisibleItemPosition() is passed to offersList.scrollToPosition once showOffers
                // rebuilds the list.
                scrollPosition = layoutManager.findFirstVisibleItemPosition();

                // The next page starts after the nextOffset - 100 offers already loaded.
                requestOffers(nextOffset - 100);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    };


    // call request for offers from server here
    private void requestOffers(int offset) {
        // category-id is only sent for a positive id, so the -1 intent default leaves it out.
        // district-id is -1 when no district was handed over.
        HashMap params = new HashMap();
        params.put("login-user-id", AppContext.getSession().getUserId());

        if (categoryId > 0) {
            params.put("category-id", categoryId);
        }

        params.put("X-Auth-Token",
                AppContext.getAuthToken());
        params.put("district-id",
                district != null ? district.getId() : -1);
        params.put("offset", offset);
        params.put("limit", 100);

        listFragment.loadPromos(params);
    }


    // show the district menu
    View.OnClickListener filterClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showFilterMenu(v);
        }
    };


    // show the district menu as a drop down below the anchor view
    private void showFilterMenu(View anchorView) {

        // The menu items are built once from district and reused on later opens.
        if (menuItems.isEmpty()) {
            menuItems.addAll(buildMenuItems(district));
        }

        final PopupWindow popUpWindow = new PopupWindow(this);
        final DividerListView listView = new DividerListView(this);
        listView.setAdapter(createMenuAdapter(menuItems));
        listView.setDivider(ContextCompat.getDrawable(this, R.color.divider));
        listView.setDividerHeight(1);
        listView.setPadding((int) AppUtils.dpToPx(getResources(), 12),
                0, 0, 0);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popUpWindow.dismiss();

                Category category = (Category) menuItems.get(position);

                if (category != null) {

                    if (category.getId() == 701) {
                        openDistrictHome();

                    } else if (category.getId() == 702) {
                        openDistrictEvents(district.getId(), district.getName(),
                                district.getEventsUrl());

                    } else if (category.getId() == 705) {
                        openDistrictCategory(category.getId(), district);

                    } else if (category.getId() == 704) {
                        openDistrictAttractions(district);

                    } else if (category.getId() == 706) {
                        openDistrictParking(district);

                    } else if (category.getId() == 707) {
                        openDistrictContests(district);

                    } else if (category.getId() == 708) {
                        openDistrictTours(district);

                    } else if (category.getId() == 709) {
                        openDistrictAbout(district);
                    }
                }
            }
        });

        // Being focusable and touchable outside lets a tap outside dismiss the popup.
        popUpWindow.setFocusable(true);
        popUpWindow.setWidth((int) AppUtils.dpToPx(getResources(), 280));
        popUpWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popUpWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.bg_gray));
        popUpWindow.setOutsideTouchable(true);
        popUpWindow.setContentView(listView);
        popUpWindow.setAnimationStyle(R.style.AppTheme_PopUpMenu);
        popUpWindow.showAsDropDown(anchorView);
    }


    // show property offer details by calling details activity
    private void openOfferDetail(int propertyId, String promoId) {
        Intent intent = new Intent(this, OfferDetailActivity.class);
        intent.putExtra("intent_promo_id", promoId);
        intent.putExtra("intent_property_id", propertyId);
        startActivityForResult(intent, 100);
    }


    // show the loaded offers in the list
    private void showOffers() {

        if (offers == null || offers.size() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        // A new adapter is built on every load, over the whole offers list.
        FeedListAdapter offersAdapter = new FeedListAdapter(offers);
        offersAdapter.setOnItemClickListener(new FeedListAdapter.FeedClickListener() {

            @Override
            public void onItemClick(int position) {
                Promo item = (Promo) offers.get(position);

                // Offers without a positive property id do nothing when clicked.
                if (item != null && item.getPropertyId() > 0) {

                    // show details for the property of this offer
                    openOfferDetail(item.getPropertyId(), String.valueOf(item.getId()));
                }
            }
        });

        offersList.setAdapter(offersAdapter);
        offersAdapter.notifyDataSetChanged();
        offersList.scrollToPosition(scrollPosition);
    }


    @Override
    public void onPromoError(boolean sessionExpired, String errorMessage) {
        refreshLayout.setRefreshing(false);
        // A page that failed is asked for again on the next scroll.
        if (loadingMore) nextOffset -= 100;
        loadingMore = false;

        // check for session expired error and handle that first
        if (sessionExpired) {
            showSessionExpiredDialog(errorMessage);

        } else {

            // now standard errors should be handled
            showErrorDialog(errorMessage, false);
        }

        hideProgress();
    }


    @Override
    public void onPromosLoaded(ArrayList results, int totalPromos) {
        // The total from the server limits how far scroll loading continues.
        totalCount = totalPromos;

        // nextOffset is 100 after onCreate or a refresh, so those results replace the list.
        // After a scroll load it is 200 or more, and the results are appended.
        if (nextOffset == 100) {
            offers.clear();
        }

        // results is null when the answer has no promos array.
        if (results != null) {
            offers.addAll(results);
        }
        refreshLayout.setRefreshing(false);
        // Clearing loadingMore lets the next scroll to the end request again.
        loadingMore = false;

        showOffers();
        hideProgress();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isLoggedOut()) {

            return;
        }

        setContentView(R.layout.offers_list);

        CustomTextView titleView = findViewById(R.id.header_title);
        ImageView filterView = findViewById(R.id.offer_list_button_filter);
        emptyView = findViewById(R.id.show_offers_empty_list);
        refreshLayout = findViewById(R.id.show_offers_list_refresh);
        offersList = findViewById(R.id.show_offers_list);
        FrameLayout landingLayout = findViewById(R.id.landing_layout);
        FrameLayout locateLayout = findViewById(R.id.locate_layout);
        FrameLayout listLayout = findViewById(R.id.merchant_list_layout);

        // setup list and scroll behaviors
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        offersList.setLayoutManager(layoutManager);

        applyStatusBarColor(ContextCompat.getColor(this, R.color.bg_gray));
        setupDrawer(true);
        initListFragment();

        // get category header
        if (getIntent() != null) {
            // The -1 default means no category filter in requestOffers.
            categoryId = getIntent().getIntExtra("intent_category_id",
                    -1);

            String title = getIntent().getStringExtra("intent_category_name");

            // A subcategory name, when present, replaces the category name as the title.
            if (getIntent().hasExtra("intent_subcategory_name")) {
                title = getIntent().getStringExtra("intent_subcategory_name");
            }

            titleView.setText(title);
        }

        // setup initial values
        offers = new ArrayList();
        // nextOffset must start at 100 so the first result replaces the list.
        nextOffset = 100;
        menuItems = new ArrayList();
        // The district is read from appContext and cleared; navClickListener puts it back before
        // leaving. A screen recreated after a rotation keeps the district it was opened with.
        district = (District) getLastCustomNonConfigurationInstance();
        if (district == null) district = appContext.getSelectedDistrict();
        appContext.setSelectedDistrict(null);
        emptyView.setVisibility(View.INVISIBLE);

        // add listeners for content
        filterView.setOnClickListener(filterClickListener);
        refreshLayout.setOnRefreshListener(refreshListener);
        offersList.addOnScrollListener(scrollListener);
        landingLayout.setOnClickListener(navClickListener);
        locateLayout.setOnClickListener(navClickListener);
        listLayout.setOnClickListener(navClickListener);

        if (!isNetworkAvailable()) {
            showErrorDialog(getResources().getString(R.string.no_network_error_message),
                    false);

        } else {
            // show progress
            showProgress();

            // request the first page of offers
            requestOffers(0);
        }
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return district;
    }


    // customize navigator close
    @Override
    public void navigateBack() {

        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);

        } else {

            // clean up and close
            super.navigateBack();
        }
    }


    // on click listener for all nav clicks within this activity
    View.OnClickListener navClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // save for a change back
            appContext.setSelectedDistrict(district);

            if (v.getId() == R.id.landing_layout) {
                // send back to landing page
                openDistrictLanding();

            } else if (v.getId() == R.id.locate_layout) {
                openDistrictLocateMe();

            } else if (v.getId() == R.id.merchant_list_layout) {
                // go to merchant list activity
                openMerchantSearch();
            }
        }
    };
}
