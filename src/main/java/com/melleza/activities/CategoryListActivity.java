/*
 * Shows the categories of one district as a vertical list and sends a tap to offers,
 * sub-categories or merchants, depending on the district type read from the intent. onCreate takes
 * the district out of appContext, clears it there, and asks a headless CategoriesFragment for the
 * categories. The fragment answers through onCategoriesLoaded or onCategoriesError. Before any
 * next screen starts, the district is written back to appContext, mirroring how this screen reads
 * it once and then clears it. The type values 703 and 705 decide the title, the request's
 * list-type and the click routing, and the popup menu uses the same numbers among its item ids 701
 * to 709.
 */
package com.melleza.activities;

import app.base.BaseActivity;

import app.model.Category;
import app.model.District;

import app.district.CategoriesFragment;

import adapters.TagListAdapter;

import com.melleza.widgets.DividerListView;

import app.base.AppUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melleza.R;
import com.melleza.core.AppContext;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryListActivity extends BaseActivity implements CategoriesFragment.CategoriesCallback {

    /**
     * Headless fragment that runs the category request and calls back into this activity; it is
     * found again by tag after the activity is recreated.
     */
    private CategoriesFragment categoryFragment;

    private TagListAdapter categoryAdapter;

    /**
     * Stays 0 (the int default) when the intent has no extras, and becomes -1 when extras exist
     * without the key; neither value matches 703 or 705, so no title is set, no list-type is sent
     * and item taps do nothing.
     */
    private int districtType;
    /**
     * Popup menu entries as Category objects, filled from district on the first showMenu call.
     */
    private ArrayList menuItems;
    /**
     * Read once from appContext in onCreate and written back before each navigation away.
     */
    private District district;

    private void initFragment() {

        FragmentManager fm = getSupportFragmentManager();

        // Looking up by tag first lets a recreated activity reuse the fragment the FragmentManager
        // restored instead of adding a second one; add(fragment, tag) attaches it without any view
        // container.
        categoryFragment = (CategoriesFragment) fm.findFragmentByTag("category_list_fragment_tag");
        if (categoryFragment == null) {
            categoryFragment = new CategoriesFragment();
            fm.beginTransaction().add(categoryFragment, "category_list_fragment_tag").commit();
        }
    }

    /**
     * Calls appContext.setSelectedDistrict(district) before starting the next screen. This mirrors
     * onCreate, which reads getSelectedDistrict() and then calls setSelectedDistrict(null).
     */
    private void openMerchantList(int categoryId, String categoryName) {

        appContext.setSelectedDistrict(district);

        Intent intent = new Intent(this, MerchantListActivity.class);
        intent.putExtra("intent_category_id", categoryId);
        intent.putExtra("intent_category_name", categoryName);
        startActivity(intent);
    }

    private void openOffersList(int categoryId, String categoryName) {

        appContext.setSelectedDistrict(district);

        Intent intent = new Intent(this, OffersListActivity.class);
        intent.putExtra("intent_category_id", categoryId);
        intent.putExtra("intent_category_name", categoryName);
        startActivity(intent);
    }

    private void openSubCategoryList(int categoryId, String categoryName) {

        appContext.setSelectedDistrict(district);

        Intent intent = new Intent(this, SubCategoryListActivity.class);
        intent.putExtra("intent_category_id", categoryId);
        intent.putExtra("intent_category_name", categoryName);
        // Only the sub-category screen also receives the district type.
        intent.putExtra("intent_district_type", districtType);
        startActivity(intent);
    }

    /**
     * Needs district to be set, since district.getId() is called. offset and limit are both 0.
     * list-type is sent only for type 703 ("offer") or 705 ("property"); any other type sends no
     * list-type.
     */
    private void loadCategories() {

        // request parameters
        HashMap request = new HashMap();
        // The raw, untyped map mixes the session user id, the auth token and int paging values
        // under the key names the fragment receives.
        request.put("login-user-id", AppContext.getSession().getUserId());
        request.put("X-Auth-Token", AppContext.getAuthToken());
        request.put("district-id", district.getId());
        request.put("offset", 0);
        request.put("limit", 0);

        if (districtType == 703) {
            request.put("list-type", "offer");
        } else if (districtType == 705) {
            request.put("list-type", "property");
        }

        // The result comes back through onCategoriesLoaded or onCategoriesError; onCreate shows
        // progress before this call, and both callbacks hide it.
        categoryFragment.fetchCategories(request);
    }

    TagListAdapter.ClickListener itemClickListener = new TagListAdapter.ClickListener() {
        @Override
        public void onItemClick(int position) {

            // The position indexes the adapter's list, which may begin with the synthetic All row,
            // so tapping that row routes with id -1 like any other category.
            Category item = (Category) categoryAdapter.getItems().get(position);
            // Example: with type 703 every tap opens offers for the tapped id; with a type other
            // than 703 or 705 a tap does nothing.
            if (districtType == 703) {

                openOffersList(item.getId(), item.getName());
            } else if (districtType == 705) {

                // For 705, a positive sub-category count leads to sub-categories; zero or
                // negative goes straight to merchants.
                if (item.getSubCategoryCount() > 0) {
                    openSubCategoryList(item.getId(), item.getName());
                } else {
                    openMerchantList(item.getId(), item.getName());
                }
            }

        }
    };

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showMenu(v);
        }
    };

    View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Sets the district before every tab action, as the open* helpers do.
            appContext.setSelectedDistrict(district);
            // A view id that matches none of the three tabs still leaves the district set in
            // appContext.
            if (v.getId() == R.id.tab_landing) {
                openDistrictLanding();
            } else if (v.getId() == R.id.tab_locate_me) {
                openDistrictLocateMe();
            } else if (v.getId() == R.id.tab_merchant_search) {
                openMerchantSearch();
            }
        }
    };

    /**
     * Menu items are built from the district on the first open only and reused afterwards. Each call
     * creates a new PopupWindow.
     */
    private void showMenu(View anchorView) {

        if (menuItems.isEmpty()) {
            menuItems.addAll(buildMenuItems(district));
        }

        PopupWindow popup = new PopupWindow(this);

        DividerListView menuList = new DividerListView(this);
        menuList.setAdapter(createMenuAdapter(menuItems));
        menuList.setDivider(androidx.core.content.ContextCompat.getDrawable(this, R.color.menuDivider));
        menuList.setDividerHeight(1);
        // 12dp of left padding, converted to pixels for the screen density; the popup itself is
        // 280dp wide.
        menuList.setPadding((int) AppUtils.dpToPx(getResources(), 12f), 0, 0, 0);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Dismissed first, so the popup is closed before the next screen opens.
                popup.dismiss();

                // The position maps straight into menuItems because the adapter was built from
                // that same list.
                Category item = (Category) menuItems.get(position);
                if (item != null) {

                    // 703 and 705 are the same values this activity tests as districtType, and
                    // they are passed on together with this district; an id outside 701 to 709
                    // only closes the popup.
                    if (item.getId() == 701) {
                        openDistrictHome();
                    } else if (item.getId() == 702) {
                        openDistrictEvents(district.getId(), district.getName(), district.getEventsUrl());
                    } else if (item.getId() == 703 ||
                            item.getId() == 705) {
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

        popup.setFocusable(true);
        popup.setWidth((int) AppUtils.dpToPx(getResources(), 280));
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.color.colorPrimary));
        // Together with the background drawable and focus, this lets a touch outside the popup
        // dismiss it.
        popup.setOutsideTouchable(true);
        popup.setContentView(menuList);
        popup.setAnimationStyle(R.style.PopupUpDownMenuAnimation);
        popup.showAsDropDown(anchorView);
    }

    @Override
    public void onCategoriesLoaded(ArrayList categories, int totalCount) {

        // Cleared first so that a repeated load replaces the rows instead of appending to them.
        categoryAdapter.getItems().clear();

        // no categories: open the full list for offer or property directly
        if (categories == null || categories.isEmpty()) {

            // With no categories this screen skips itself: type 703 opens all offers and 705 all
            // merchants, both with id -1 and the name All; any other type just finishes.
            if (districtType == 703) {
                openOffersList(-1, "All");
            } else if (districtType == 705) {
                openMerchantList(-1, "All");
            }
            finish();
        } else {

            // add 'All' option at the top
            Category allItem = new Category();
            // Example: 3 categories with totalCount 12 give 4 rows, with All (count 12) on top;
            // with totalCount 0 the All row is left out and only the 3 categories show.
            allItem.setId(-1);
            allItem.setName(getResources().getString(R.string.all_caps));
            allItem.setCount(totalCount);

            if (totalCount > 0) {
                categoryAdapter.getItems().add(allItem);
            }

            categoryAdapter.getItems().addAll(categories);
            categoryAdapter.notifyDataSetChanged();
        }
        // Reached on both branches, so progress is hidden even after finish() has been called.
        hideProgress();
    }

    @Override
    public void onCategoriesError(boolean expired, String error) {

        // check for null or empty error message
        if (error == null || error.equals("")) {
            // A null or empty message is replaced by a fixed text so the dialog is never blank.
            error = "Invalid response from server";
        }

        // check for session expiry
        if (expired) {
            showSessionExpiredDialog(error);
        } else {
            showErrorDialog(error, false);
        }
        hideProgress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before setContentView, so none of the views, fields or listeners below are set
        // up when isLoggedOut() is true.
        if (isLoggedOut()) {
            return;
        }

        // layout
        setContentView(R.layout.activity_category_list);

        // views
        RecyclerView rvCategories = findViewById(R.id.rv_categories);
        FrameLayout layoutLanding = findViewById(R.id.tab_landing);
        FrameLayout layoutLocateMe = findViewById(R.id.tab_locate_me);
        FrameLayout layoutMerchantSearch = findViewById(R.id.tab_merchant_search);

        // status bar color
        applyStatusBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimary));

        // toolbar & drawer
        setupToolbar("Category", R.drawable.bars, menuClickListener);
        setupDrawer(true);

        // initialize fragment
        initFragment();

        // get intent parameters
        if (getIntent() != null && getIntent().getExtras() != null) {
            // -1 is the default only when extras exist; see districtType for the case with no
            // extras.
            districtType = getIntent().getIntExtra("intent_district_type", -1);
        }

        // menu items
        menuItems = new ArrayList();

        // get the selected district object
        district = appContext.getSelectedDistrict();

        // clear the district object in the application session
        appContext.setSelectedDistrict(null);

        // set title
        if (districtType == 705) {
            // Any type other than 705 or 703 keeps the "Category" title passed to setupToolbar.
            setToolbarTitle(getResources().getString(R.string.title_merchants));
        } else if (districtType == 703) {
            setToolbarTitle(getResources().getString(R.string.title_offers));
        }

        // category list
        categoryAdapter = new TagListAdapter();
        rvCategories.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rvCategories.setAdapter(categoryAdapter);
        categoryAdapter.setOnItemClickListener(itemClickListener);

        // tab onclickListener
        layoutLanding.setOnClickListener(tabClickListener);
        layoutLocateMe.setOnClickListener(tabClickListener);
        layoutMerchantSearch.setOnClickListener(tabClickListener);

        // check connectivity
        if (!isNetworkAvailable()) {
            // Without a network no request is sent, the list stays empty and nothing here retries.
            showErrorDialog(getResources().getString(R.string.err_no_connection), false);
        } else {

            // load categories
            showProgress();
            loadCategories();
        }
    }

    @Override
    public void navigateBack() {

        // Back with the drawer open only closes the drawer and stays on this screen.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.navigateBack();
        }
    }
}
