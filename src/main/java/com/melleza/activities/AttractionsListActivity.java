/*
 * Lists the attractions of the district handed over through appContext as cards in a RecyclerView,
 * fetched 100 at a time through an AttractionsFragment that answers through onAttractionsLoaded or
 * onAttractionsError. Scrolling to the last loaded item requests the next page at offset
 * attractions.size(), and pull-to-refresh starts again from offset 0. The limit field counts items
 * asked for so far, and the loaded callback clears the list only when limit is 100. As a result
 * the first page and a refresh replace the list, while later pages are appended. Tapping a card
 * puts the district back into appContext and opens AttractionDetailActivity with the attraction's
 * id.
 */
package com.melleza.activities;

import app.base.BaseActivity;
import app.base.AppUtils;

import app.model.Attraction;
import app.model.Category;
import app.model.District;

import app.district.AttractionsFragment;
import com.melleza.widgets.DividerListView;

import adapters.CardListAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.ArrayList;
import java.util.HashMap;

public class AttractionsListActivity extends BaseActivity implements AttractionsFragment.AttractionsCallback {
    private RecyclerView        recyclerView;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout  swipeRefresh;
    private TextView            emptyView;

    private AttractionsFragment listFragment;

    /**
     * All loaded attractions in display order. Page responses are appended here, and item clicks
     * index into it by adapter position.
     */
    private ArrayList  attractions;
    private ArrayList  menuItems;
    private District   district;

    private int        selectedAttractionId;
    /**
     * The total the server reports in the last response. It bounds paging and is compared with the
     * last visible position.
     */
    private int        totalCount;
    /**
     * Items requested so far in steps of 100, not the page size sent to the server. Its value
     * decides whether a response replaces or extends the list.
     */
    private int        limit;
    /**
     * The first visible row saved before a page load, restored after showAttractionList sets a
     * fresh adapter.
     */
    private int        scrollPosition;
    /**
     * True from a scroll-triggered page request until its success or error callback, so a second
     * request can't start meanwhile.
     */
    private boolean    loading;

    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (!isNetworkAvailable()) {
                showErrorDialog(getResources().getString(R.string.alert_no_internet_title), false);
                swipeRefresh.setRefreshing(false);
            } else {
                showProgress();
                // Resetting scrollPosition and limit before the load means the response clears the
                // old list and the view returns to the top.
                scrollPosition = 0;
                limit          = 100;
                loadAttractions(0);
            }
        }
    };

    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // A page is only requested when findLastVisibleItemPosition() is on the last loaded item and below totalCount -
            // 1. The loading flag blocks a second request until a response arrives.
            if (layoutManager.findLastVisibleItemPosition() < totalCount - 1) {
                if (layoutManager.findLastVisibleItemPosition() == attractions.size() - 1) {
                    //bottom of list!
                    if (loading == false && limit <= totalCount) {
                        loading  = true;
                        limit    += 100;
                        // Saved because the response rebuilds the adapter, which would otherwise
                        // jump back to the top.
                        scrollPosition = layoutManager.findFirstVisibleItemPosition();
                        loadAttractions(attractions.size());
                    }
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    };

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showMenu(view);
        }
    };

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
        if (isLoggedOut()) return;

        setContentView(R.layout.activity_attractions_content);

        ImageView     menuButton   = findViewById(R.id.menu_button);
        emptyView                  = findViewById(R.id.empty_view);
        swipeRefresh               = findViewById(R.id.swipe_refresh);
        recyclerView               = findViewById(R.id.recyclerview);

        FrameLayout tabMember      = findViewById(R.id.tab_member);
        FrameLayout tabWhere       = findViewById(R.id.tab_where);
        FrameLayout tabMerchants   = findViewById(R.id.tab_merchants);

        layoutManager              = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        applyStatusBarColor(ContextCompat.getColor(this, R.color.bar_gray));
        setupDrawer(true);

        initListFragment();

        // Starting at 100 marks the first response as a replacement, the same state a refresh
        // restores.
        limit            = 100;
        attractions      = new ArrayList();
        menuItems        = new ArrayList();
        district      = appContext.getSelectedDistrict();
        if (district == null) district = (District) getLastCustomNonConfigurationInstance();

        // The hand-over is consumed here. Tabs and openAttractionDetail set it again before
        // leaving.
        appContext.setSelectedDistrict(null);
        emptyView.setVisibility(View.INVISIBLE);

        menuButton.setOnClickListener(menuClickListener);
        swipeRefresh.setOnRefreshListener(refreshListener);
        recyclerView.addOnScrollListener(scrollListener);
        tabMember.setOnClickListener(tabClickListener);
        tabWhere.setOnClickListener(tabClickListener);
        tabMerchants.setOnClickListener(tabClickListener);

        // Without a network only the error dialog shows and the list stays empty until a refresh.
        if (!isNetworkAvailable())
            showErrorDialog(getResources().getString(R.string.alert_no_internet_title), false);

        else {
            showProgress();
            loadAttractions(0);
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
        // The start drawer is dealt with first. navigateBack only proceeds when
        // drawerLayout.isDrawerOpen(Gravity.START) is false.
        if (drawerLayout.isDrawerOpen(Gravity.START))
            drawerLayout.closeDrawer(Gravity.START);

        else super.navigateBack();
    }

    /**
     * Reuses the fragment found by tag after recreation rather than adding another with the same
     * tag.
     */
    private void initListFragment() {
        FragmentManager fragmentManager   = getSupportFragmentManager();
        listFragment = (AttractionsFragment) fragmentManager.findFragmentByTag("attractions_list_fragment_tag");
        if (listFragment == null) {
            listFragment = new AttractionsFragment();
            fragmentManager.beginTransaction().add(listFragment, "attractions_list_fragment_tag").commit();
        }
    }

    /**
     * The detail screen reads the district from appContext and clears it, so it is set just before
     * the Intent starts.
     */
    private void openAttractionDetail(int attractionId) {
        appContext.setSelectedDistrict(district);

        Intent intent = new Intent(this, AttractionDetailActivity.class);
        intent.putExtra("intent_attraction_id", attractionId);
        startActivity(intent);
    }

    private void loadAttractions(int offset) {
        HashMap params = new HashMap();
        params.put("login-user-id", AppContext.getSession().getUserId());
        params.put("X-Auth-Token",  AppContext.getAuthToken());
        // Sends -1 as the district id when no district was handed over or retained.
        params.put("district-id",   district != null ? district.getId() : -1);
        params.put("offset",        offset);
        // The page size is always 100, while the offset chooses the page. The limit field only
        // tracks progress locally.
        params.put("limit",         100);
        listFragment.fetchAttractions(params);
    }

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

                // Each known category id opens a district screen. Ids not matched here, such as
                // 704, only dismiss the popup.
                Category category = (Category) menuItems.get(position);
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
        popupWindow.setWidth((int) AppUtils.dpToPx(getResources(), 280));
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.bar_gray));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(listView);
        popupWindow.setAnimationStyle(R.style.AnimationPopup);
        popupWindow.showAsDropDown(anchorView);
    }

    /**
     * A new CardListAdapter is built over the shared list on every response, and the saved scroll
     * position is then restored.
     */
    private void showAttractionList() {
        if (attractions == null || attractions.size() <= 0)
            emptyView.setVisibility(View.VISIBLE);

        CardListAdapter adapter = new CardListAdapter(attractions);
        adapter.setOnItemClickListener(new CardListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Attraction attraction = (Attraction) attractions.get(position);
                // Only attractions with a positive id open the detail screen. Null entries and ids
                // of 0 or below are ignored.
                if (attraction != null && attraction.getId() > 0) {
                    selectedAttractionId = attraction.getId();
                    openAttractionDetail(selectedAttractionId);
                }
            }
        });

        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(scrollPosition);
    }

    @Override
    public void onAttractionsLoaded(ArrayList data, int dataCount) {
        totalCount = dataCount;

        // Example: after a refresh limit is 100, so 100 old items are dropped before the new page
        // is added. After one scroll-triggered page limit is 200, so the new page is appended
        // behind the first.
        if (limit == 100) attractions.clear();
        if (data != null) attractions.addAll(data);

        swipeRefresh.setRefreshing(false);
        loading = false;
        showAttractionList();
        hideProgress();
    }

    @Override
    public void onAttractionsError(boolean sessionExpired, String errorMsg) {
        // The refresh spinner stops whether the failed request came from a refresh or from
        // scrolling.
        swipeRefresh.setRefreshing(false);
        // A page that failed is asked for again on the next scroll.
        if (loading) limit -= 100;
        loading = false;
        if (sessionExpired) showSessionExpiredDialog(errorMsg);
        else showErrorDialog(errorMsg, false);
        hideProgress();
    }
}
