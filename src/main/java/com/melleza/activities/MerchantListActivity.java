/*
 * Lists a district's merchants, filtered by the category and subcategory from the launch intent,
 * in two sections fed up to 100 at a time by a PropertyListFragment added with no view container.
 * requestMerchants builds the query map. The fragment answers through onPropertiesLoaded or
 * onError, and partitionMerchants splits the accumulated list into featured and other merchants.
 * nextOffset, loadingMore, totalCount and scrollPosition are shared by the scroll listener,
 * pull-to-refresh, the reload after the offers screen and both callbacks. A nextOffset of 100
 * marks a first-page load that replaces the list. The district survives rotation as the
 * non-configuration instance.
 */
package com.melleza.activities;

import adapters.SectionedItemAdapter;

import app.base.AppUtils;
import app.base.BaseActivity;

import app.district.PropertyListFragment;

import app.model.Ad;
import app.model.Category;
import app.model.District;
import app.model.Property;

import com.melleza.widgets.DividerListView;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melleza.R;
import com.melleza.core.AppContext;
import com.melleza.widgets.CustomTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class MerchantListActivity extends BaseActivity implements PropertyListFragment.TaskCallbacks {
    private PropertyListFragment merchantListFragment;
    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SectionedItemAdapter merchantAdapter;

    /**
     * True while a next-page request is in flight; the scroll listener ignores events until
     * onPropertiesLoaded or onError clears it.
     */
    private boolean loadingMore;
    /**
     * Upper bound of items requested so far, in steps of 100: 100 after the first page and 200
     * after one scroll load. Resetting it to 100 is what makes onPropertiesLoaded clear the list.
     */
    private int nextOffset;
    private int totalCount;
    private District district;
    /**
     * Every property loaded so far across pages; its size is the offset sent for the next page.
     */
    private ArrayList properties;
    private ArrayList menuItems;
    private int categoryId;
    private int subCategoryId;
    private String consolidatedCategory;
    private boolean isConsolidated;
    /**
     * First visible row, saved before a next-page request and restored after the answer; refresh
     * resets it to 0.
     */
    private int scrollPosition;

    @Override
    public void onPropertiesLoaded(District district, ArrayList propertyList, Ad ad, int totalPromos, int totalProperties) {
        // Visibility follows the server's total, not the size of this page.
        if (totalProperties > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        this.totalCount = totalProperties;
        // Only a first-page answer replaces the list. After a refresh nextOffset is 100, so the
        // old rows are cleared; a scroll load has raised it to 200 or more, so the new rows are
        // appended.
        if (nextOffset == 100) {
            properties.clear();
        }
        // The list is null when the answer has no property_list.
        if (propertyList != null) {
            properties.addAll(propertyList);
        }
        partitionMerchants();
        merchantAdapter.notifyDataSetChanged();
        // Returns to the row that was first visible when the next page was requested, so appending
        // does not jump the list; after a refresh this is row 0.
        recyclerView.scrollToPosition(scrollPosition);
        refreshLayout.setRefreshing(false);
        loadingMore = false;
        hideProgress();
    }

    // Featured merchants go into the first section, all others into the second.
    private void partitionMerchants() {
        // Both sections are rebuilt from the full properties list each time, so order within each
        // section follows load order.
        merchantAdapter.getItems().clear();
        merchantAdapter.getOtherItems().clear();
        for (Property merchant : (ArrayList<Property>) properties) {
            if (merchant.isFeatured()) {
                merchantAdapter.getItems().add(merchant);
            } else {
                merchantAdapter.getOtherItems().add(merchant);
            }
        }
    }

    SectionedItemAdapter.SectionAdapterClickListener merchantClickListener = new SectionedItemAdapter.SectionAdapterClickListener() {

        @Override
        public void onSectionItemClick(Property merchant) {
            if (null != merchant) {
                // The district and merchant go to the offers screen through appContext; a result
                // of 1003 from it triggers a reload in onActivityResult.
                appContext.setSelectedDistrict(district);
                appContext.setSelectedProperty(merchant);
                Intent listIntent = new Intent(MerchantListActivity.this, OffersActivity.class);
                startActivityForResult(listIntent, 1002);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1002 && resultCode == 1003) {
            if (!isNetworkAvailable()) {
                showErrorDialog(getResources().getString(R.string.error_network_unavailable), false);
            } else {
                // Back to the first page, so the reload replaces the list as a refresh does.
                nextOffset = 100;
                // scrollPosition is not reset here, so the reloaded list scrolls back to the last
                // saved row.
                showProgress();
                requestMerchants(0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before setContentView, so no view, field, listener or request is set up.
        if (isLoggedOut()) return;
        setContentView(R.layout.activity_merch_list_new);
        CustomTextView listTitle = findViewById(R.id.listTitle);
        ImageView listFilter = findViewById(R.id.listFilter);
        emptyView = findViewById(R.id.emptyView);
        refreshLayout = findViewById(R.id.refreshLayout);
        recyclerView = findViewById(R.id.recyclerView);
        FrameLayout navLeft = findViewById(R.id.frameNavLeft);
        FrameLayout navCenter = findViewById(R.id.frameNavCenter);
        FrameLayout navRight = findViewById(R.id.frameNavRight);
        merchantAdapter = new SectionedItemAdapter();
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(merchantAdapter);
        if (getIntent() != null) {
            categoryId = getIntent().getIntExtra("intent_category_id", -1);
            subCategoryId = getIntent().getIntExtra("intent_subcategory_id", -1);
            String categoryName = getIntent().getStringExtra("intent_category_name");
            // A consolidated category keeps its original-case name for the request and is
            // upper-cased only for the title; a subcategory name, when present, becomes the title
            // instead.
            if (getIntent().hasExtra("intent_consolidated_category")) {
                isConsolidated = true;
                consolidatedCategory = categoryName;
                categoryName = categoryName.toUpperCase();
            }
            String subCategoryName = getIntent().hasExtra("intent_subcategory_name")
                    ? getIntent().getStringExtra("intent_subcategory_name") : categoryName;
            listTitle.setText(subCategoryName);
        }
        applyStatusBarColor(ContextCompat.getColor(this, R.color.color_primary_dark));
        setupDrawer(true);
        ensureListFragment();
        nextOffset = 100;
        properties = new ArrayList();
        menuItems = new ArrayList();
        // A screen recreated after a rotation keeps the district it was opened with.
        district = (District) getLastCustomNonConfigurationInstance();
        // Falls back to the district picked on the previous screen.
        if (district == null) district = appContext.getSelectedDistrict();
        // Clearing the shared selection afterwards means it carries a single hand-off; each
        // navigation out of this screen sets it again.
        appContext.setSelectedDistrict(null);
        listFilter.setOnClickListener(filterClickListener);
        refreshLayout.setOnRefreshListener(refreshListener);
        recyclerView.addOnScrollListener(scrollListener);
        merchantAdapter.setOnItemClickListener(merchantClickListener);
        navLeft.setOnClickListener(menuClickListener);
        navCenter.setOnClickListener(menuClickListener);
        navRight.setOnClickListener(menuClickListener);
        if (!isNetworkAvailable()) {
            showErrorDialog(getResources().getString(R.string.error_network_unavailable), false);
        } else {
            showProgress();
            requestMerchants(0);
        }
        // INVISIBLE keeps the view's layout space until onPropertiesLoaded switches it to GONE or
        // VISIBLE.
        emptyView.setVisibility(View.INVISIBLE);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Handed back by getLastCustomNonConfigurationInstance in onCreate after a configuration
        // change.
        return district;
    }

    private void ensureListFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        merchantListFragment = (PropertyListFragment) fragmentManager.findFragmentByTag("property_list_fragment");
        if (merchantListFragment == null) {
            merchantListFragment = new PropertyListFragment();
            fragmentManager.beginTransaction().add(merchantListFragment, "property_list_fragment").commit();
        }
    }

    @Override
    public void navigateBack() {
        // Back first closes an open drawer and leaves the screen only on a second press.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.navigateBack();
        }
    }

    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (!isNetworkAvailable()) {
                showErrorDialog(getResources().getString(R.string.error_network_unavailable), false);
                // No request is sent, so the spinner is stopped here instead of in a callback.
                refreshLayout.setRefreshing(false);
            } else {
                nextOffset = 100;
                scrollPosition = 0;
                showProgress();
                requestMerchants(0);
            }
        }
    };

    private void requestMerchants(int offset) {
        HashMap params = new HashMap<>();
        params.put("login-user-id", AppContext.getSession().getUserId());
        params.put("X-Auth-Token", AppContext.getAuthToken());
        // -1 is sent as the district id when none is known.
        params.put("district-id", district != null ? district.getId() : -1);
        // A category id of -1 means no filter; a subcategory is sent only together with a
        // category.
        if (categoryId != -1) {
            params.put("filter", "category");
            params.put("category-id", categoryId);
            if (subCategoryId != -1) {
                params.put("sub-category-id", subCategoryId);
            }
        } else {
            params.put("filter", "all");
        }
        // The offset is the count already loaded, and the limit matches the 100 step of
        // nextOffset.
        params.put("offset", offset);
        params.put("limit", 100);
        if (isConsolidated) {
            params.put("consolidated-category-id", consolidatedCategory);
        }
        merchantListFragment.fetchProperties(params);
    }

    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (loadingMore) return;
            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            // Stops once the requested bound passes the total. With totalCount 250, scroll loads
            // happen at nextOffset 100 and 200, raising it to 300, after which every call returns
            // here.
            if (nextOffset > totalCount) return;
            // Load the next page only when the last visible row lies between the loaded items and the total count.
            if (merchantAdapter.getOtherItems() != null && !merchantAdapter.getOtherItems().isEmpty()) {
                // With 100 properties loaded and a total of 250, a page loads only for a last
                // visible position from 100 to 249; in the branch below both bounds drop by one,
                // giving 99 to 248.
                if (lastVisibleItem >= totalCount || lastVisibleItem < properties.size()) return;
            } else {
                if (lastVisibleItem >= totalCount -1 || lastVisibleItem < properties.size() -1) return;
            }
            loadingMore = true;
            nextOffset = nextOffset + 100;
            scrollPosition = layoutManager.findFirstVisibleItemPosition();
            // After the first page this asks for offset 100.
            requestMerchants(properties.size());
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    };

    @Override
    public void onError(boolean expired, String error) {
        refreshLayout.setRefreshing(false);
        // A page that failed is asked for again on the next scroll.
        if (loadingMore) nextOffset = nextOffset - 100;
        loadingMore = false;
        // An expired session gets its own dialog; any other failure shows the plain error.
        if (expired) {
            showSessionExpiredDialog(error);
        } else {
            showErrorDialog(error, false);
        }
        hideProgress();
    }

    View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View anchorView) {
            showFilterMenu(anchorView);
        }
    };

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.frameNavLeft) {
                openDistrictLanding();
            } else if (v.getId() == R.id.frameNavCenter) {
                // The center and right buttons set the shared district again before opening,
                // because onCreate cleared it.
                appContext.setSelectedDistrict(district);
                openDistrictLocateMe();
            } else if (v.getId() == R.id.frameNavRight) {
                appContext.setSelectedDistrict(district);
                openMerchantSearch();
            }
        }
    };

    private void showFilterMenu(View anchorView) {
        if (menuItems.isEmpty()) {
            // Built once from the district on the first open and reused on later opens.
            menuItems.addAll(buildMenuItems(district));
        }
        final PopupWindow popup = new PopupWindow(MerchantListActivity.this);
        DividerListView listView = new DividerListView(MerchantListActivity.this);
        listView.setAdapter(createMenuAdapter(menuItems));
        listView.setDivider(ContextCompat.getDrawable(this, R.color.color_app_divider));
        listView.setDividerHeight(1);
        // 12 dp of left padding, converted to pixels for the current screen density.
        listView.setPadding((int) AppUtils.dpToPx(getResources(), 12.0F), 0, 0, 0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popup.dismiss();
                Category item = (Category)menuItems.get(position);
                if (item != null) {
                    // The item id picks the destination. An id with no branch here only closes
                    // the popup.
                    if (item.getId() == 701) {
                        openDistrictHome();
                    } else if (item.getId() == 702) {
                        openDistrictEvents(district.getId(), district.getName(),
                                district.getEventsUrl());
                    } else if (item.getId() == 703) {
                        openDistrictCategory(item.getId(), district);
                    } else if (item.getId() == 704) {
                        openDistrictAttractions(district);
                    } else if (item.getId() == 706) {
                        openDistrictParking(district);
                    } else if (item.getId() == 707) {
                        openDistrictContests(district);
                    } else if (item.getId() == 708) {
                        openDistrictTours(district);
                    } else if (item.getId() == 709) {
                        openDistrictAbout(district);
                    }
                }
            }
        });
        // With a background drawable set, focusable and outside-touchable let a tap outside the
        // popup dismiss it.
        popup.setFocusable(true);
        popup.setWidth((int) AppUtils.dpToPx(getResources(), 280.0F));
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.color_primary_dark));
        popup.setOutsideTouchable(true);
        popup.setContentView(listView);
        popup.setAnimationStyle(R.style.MelleZaPopupWindowAnimation);
        // The popup opens directly below the filter icon.
        popup.showAsDropDown(anchorView);
    }
}
