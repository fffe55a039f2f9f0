/*
 * Lists the subcategories of one category in a district and opens the merchant or offer list for
 * the chosen row. onCreate takes the category and district type from intent extras and the
 * district from a one-shot hand-off in appContext. It then asks a headless SubcategoryFragment to
 * load the list, which reports back through onSubcategoriesLoaded or onError. The district type
 * decides whether a row opens offers (703) or merchants (705). A toolbar popup menu and three
 * bottom tabs lead to other district screens, and each first hands the district on through
 * appContext.
 */
package com.melleza.activities;

import app.base.AppUtils;
import app.base.BaseActivity;

import app.model.Category;
import app.model.District;
import app.model.SubCategoryItem;

import adapters.SubCategoryListAdapter;

import app.district.SubcategoryFragment;

import com.melleza.widgets.DividerListView;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melleza.R;
import com.melleza.core.AppContext;

import java.util.ArrayList;
import java.util.HashMap;

public class SubCategoryListActivity extends BaseActivity implements SubcategoryFragment.SubcategoryListener {

    private SubCategoryListAdapter adapter;
    private SubcategoryFragment subcategoryFragment;

    /**
     * Read once in onCreate and kept across rotation; every request and navigation on this screen
     * uses it.
     */
    private District districtInfo;
    private int categoryId;
    /**
     * 703 leads to offers and 705 to merchants; with any other value, a row tap opens nothing.
     */
    private int districtType;

    private void setupListFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looked up by tag so a recreated activity keeps the fragment already added instead of
        // adding a second one.
        subcategoryFragment = (SubcategoryFragment) fragmentManager.findFragmentByTag("subcategory_list_fragment_tag");
        if (subcategoryFragment == null) {
            subcategoryFragment = new SubcategoryFragment();
            fragmentManager.beginTransaction()
                    .add(subcategoryFragment, "subcategory_list_fragment_tag")
                    .commit();
        }
    }

    private void openMerchantList(int subCategoryId, String title) {
        // The next screen gets the district through appContext, the same hand-off this screen
        // reads and clears in onCreate.
        appContext.setSelectedDistrict(districtInfo);

        Intent listIntent = new Intent(SubCategoryListActivity.this, MerchantListActivity.class);
        listIntent.putExtra("intent_category_id", categoryId);
        listIntent.putExtra("intent_subcategory_id", subCategoryId);
        listIntent.putExtra("intent_subcategory_name", title);
        startActivity(listIntent);
    }

    private void openOffersList(int subCategoryId, String title) {
        // Same hand-off as openMerchantList, but it opens the offers list.
        appContext.setSelectedDistrict(districtInfo);

        Intent listIntent = new Intent(SubCategoryListActivity.this, OffersListActivity.class);
        listIntent.putExtra("intent_category_id", categoryId);
        listIntent.putExtra("intent_subcategory_id", subCategoryId);
        listIntent.putExtra("intent_subcategory_name", title);
        startActivity(listIntent);
    }

    private void requestSubCategories() {

        HashMap<String, Object> params = new HashMap<>();
        // Each key is passed to loadSubcategories as the request parameter name; list-type is
        // always "property".
        params.put("login-user-id", AppContext.getSession().getUserId());
        params.put("X-Auth-Token", AppContext.getAuthToken());
        params.put("district-id", districtInfo.getId());
        params.put("list-type", "property");
        params.put("category-id", categoryId);

        subcategoryFragment.loadSubcategories(params);
    }

    /**
     * Popup menu rows, built from the district on first use and reused by every later popup.
     */
    private ArrayList menuItems;
    private void showPopupMenu(View anchorView) {

        // Filled only while empty, so repeated taps on the menu button do not add the rows twice.
        if (menuItems.isEmpty()) {
            menuItems.addAll(buildMenuItems(districtInfo));
        }

        // A new popup is built on each tap; being focusable and outside-touchable lets a tap
        // outside it close it.
        final PopupWindow popup = new PopupWindow(this);

        final DividerListView popupList = new DividerListView(this);
        popupList.setAdapter(createMenuAdapter(menuItems));
        popupList.setDivider(ContextCompat.getDrawable(this, R.color.list_divider2));
        popupList.setDividerHeight(1);
        popupList.setPadding((int) AppUtils.dpToPx(getResources(), 12), 0, 0, 0);
        popupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popup.dismiss();
                Category category = (Category) menuItems.get(position);
                if (category != null) {
                    // Ids 701 to 709 choose the destination. Id 705 and any unlisted id only
                    // close the popup.
                    if (category.getId() == 701) {
                        openDistrictHome();
                    } else if (category.getId() == 702) {
                        openDistrictEvents(districtInfo.getId(), districtInfo.getName(), districtInfo.getEventsUrl());
                    } else if (category.getId() == 703) {
                        openDistrictCategory(category.getId(), districtInfo);
                    } else if (category.getId() == 704) {
                        openDistrictAttractions(districtInfo);
                    } else if (category.getId() == 706) {
                        openDistrictParking(districtInfo);
                    } else if (category.getId() == 707) {
                        openDistrictContests(districtInfo);
                    } else if (category.getId() == 708) {
                        openDistrictTours(districtInfo);
                    } else if (category.getId() == 709) {
                        openDistrictAbout(districtInfo);
                    }
                }
            }
        });
        popup.setFocusable(true);
        popup.setWidth((int) AppUtils.dpToPx(getResources(), 280));
        popup.setHeight(ActionBar.LayoutParams.WRAP_CONTENT);

        popup.setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.background_layout));
        popup.setOutsideTouchable(true);
        popup.setContentView(popupList);
        popup.setAnimationStyle(R.style.PopupDialogAnimation);
        popup.showAsDropDown(anchorView);
    }

    @Override
    public void onSubcategoriesLoaded(ArrayList subcategories, int consolidatedCount) {
        // A non-empty result replaces the current rows; an empty or null result skips this screen.
        if (subcategories != null && !subcategories.isEmpty()) {

            adapter.getItems().clear();

            SubCategoryItem allItem = new SubCategoryItem();
            allItem.setId(-1);
            allItem.setName(getResources().getString(R.string.all_categories));
            // The "all" row has id -1 and appears only when consolidatedCount is above 0. Example:
            // three subcategories with a count of 12 give four rows, the first being "all" with
            // count 12; with a count of 0, only the three rows appear.
            allItem.setCount(consolidatedCount);
            if (consolidatedCount > 0) {
                adapter.getItems().add(allItem);
            }

            adapter.getItems().addAll(subcategories);
            adapter.notifyDataSetChanged();
        } else {
            // With nothing to choose, the matching full list opens directly with subcategory -1,
            // and this screen finishes so Back skips it; for other district types it only
            // finishes.
            if (districtType == 703) {
                openOffersList(-1, "All");
            } else if (districtType == 705) {
                openMerchantList(-1, "All");
            }
            finish();
        }

        hideProgress();
    }

    SubCategoryListAdapter.OnItemClickListener itemClickListener = new SubCategoryListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int viewPosition) {
            // viewPosition includes the "all" row when it is present, so tapping that row passes
            // id -1 and its name.
            SubCategoryItem item = (SubCategoryItem) adapter.getItems().get(viewPosition);
            if (districtType == 703) {
                openOffersList(item.getId(), item.getName());
            } else if (districtType == 705) {
                openMerchantList(item.getId(), item.getName());
            }
        }
    };

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showPopupMenu(view);
        }
    };

    View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Every tab hands the district on before opening its screen.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A logged-out session returns before the layout is set, so none of the views or requests
        // below are set up.
        if (isLoggedOut()) {
            return;
        }
        setContentView(R.layout.activity_subcategory_list);

        RecyclerView listView = findViewById(R.id.list_view_2);
        FrameLayout leftButton = findViewById(R.id.left_nav_button2);
        FrameLayout centerButton = findViewById(R.id.middle_nav_button2);
        FrameLayout rightButton = findViewById(R.id.right_nav_button2);


        applyStatusBarColor(ContextCompat.getColor(this, R.color.background_layout));
        setupToolbar("SubCategory", R.drawable.ic_menu_toolbar, menuClickListener);
        setupDrawer(true);
        setupListFragment();

        String categoryTitle = "";
        if (getIntent() != null && getIntent().getExtras() != null) {
            // The -1 defaults apply only to single missing extras; with no extras at all, both
            // fields stay 0 and the title stays empty.
            categoryId = getIntent().getIntExtra("intent_category_id", -1);
            districtType = getIntent().getIntExtra("intent_district_type", -1);
            categoryTitle = getIntent().getStringExtra("intent_category_name");
        }

        menuItems = new ArrayList();
        // One-shot handoff: the district is read and then cleared from appContext. A screen
        // recreated after a rotation keeps the district it was opened with.
        districtInfo = (District) getLastCustomNonConfigurationInstance();
        if (districtInfo == null) districtInfo = appContext.getSelectedDistrict();
        appContext.setSelectedDistrict(null);

        setToolbarTitle(categoryTitle);

        LinearLayoutManager listLayoutManager = new LinearLayoutManager(SubCategoryListActivity.this, LinearLayoutManager.VERTICAL, false);
        adapter = new SubCategoryListAdapter();

        listView.setLayoutManager(listLayoutManager);
        listView.setAdapter(adapter);
        adapter.setOnItemClickListener(itemClickListener);

        leftButton.setOnClickListener(tabClickListener);
        centerButton.setOnClickListener(tabClickListener);
        rightButton.setOnClickListener(tabClickListener);

        // Without a network connection, an error dialog appears and no request is made, so the
        // list stays empty.
        if (!isNetworkAvailable()) {
            showErrorDialog(getResources().getString(R.string.err_msg_nointernet), false);
        } else {
            showProgress();
            requestSubCategories();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // getLastCustomNonConfigurationInstance hands this value to the next instance in onCreate.
        return districtInfo;
    }

    @Override
    public void onError(boolean sessionExpired, String error) {

        AppUtils.logLongMessage(error);

        // A null or empty message is replaced so the dialog always has text.
        if (error == null || error.equals("")) {
            error = "Invalid response from server";
        }

        // An expired session gets its own dialog and other errors get a plain one; progress is
        // hidden in both cases.
        if (sessionExpired) {
            showSessionExpiredDialog(error);
        } else {
            showErrorDialog(error, false);
        }
        hideProgress();
    }

    @Override
    public void navigateBack() {
        // Back closes an open drawer first and only then leaves through the base behaviour.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.navigateBack();
        }
    }
}
