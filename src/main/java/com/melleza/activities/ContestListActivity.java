/*
 * Lists the contests of one district, fetched through a headless ContestListFragment, with
 * swipe-to-refresh, a district popup menu and bottom tabs. The district comes from appContext, or
 * from the retained instance after a configuration change, and is written back before any tab
 * navigation. Tapping a contest, or a load that returns exactly one, stores its position in
 * selectedIndex and opens the landing screen. When that screen returns, refreshOptOut clears the
 * joined flag and, if the stored index still points into the list, sends an opt-out for that
 * contest and resets the index to -1. The contests list and selectedIndex are the state these
 * paths share.
 */
package com.melleza.activities;

import adapters.GridListAdapter;

import app.base.BaseActivity;

import app.model.Category;
import app.model.District;

import app.district.ContestListFragment;
import app.district.DistrictOptOutFragment;

import app.base.AppUtils;

import com.melleza.widgets.DividerListView;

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

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melleza.R;
import com.melleza.core.AppContext;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the contests of the handed-over district. Opening one starts ContestLandingActivity with
 * request 101, and its return triggers an opt-out for that contest.
 */
public class ContestListActivity extends BaseActivity
        implements ContestListFragment.DistrictListener {

    /**
     * Headless fragments for the contest request and the opt-out request, both reused by tag after
     * recreation.
     */
    private ContestListFragment contestFragment;
    private DistrictOptOutFragment optOutFragment;

    private SwipeRefreshLayout refreshLayout;
    private GridListAdapter contestAdapter;

    /**
     * Hidden at start, then shown only when the last load reported a total count of zero.
     */
    private TextView emptyView;

    /**
     * Backing list for the adapter; refreshAdapter copies it into the adapter's own list, and
     * selectedIndex indexes into it.
     */
    private ArrayList contests;

    private ArrayList menuItems;
    private District district;

    /**
     * Position in contests of the contest last opened; -1 once its opt-out was sent, and 0 (the
     * field default) before any tap.
     */
    private int selectedIndex;

    public ContestListActivity() {
    }

    /**
     * setContestJoined(false) runs before every check, so it applies even when no request is sent.
     */
    private void refreshOptOut() {

        // set join status to false
        appContext.setContestJoined(false);

        // validate selected index
        if (selectedIndex < 0) {
            // Example: an index of -1, left by an earlier opt-out, stops here.
            return;
        }

        // validate contest list
        if (contests == null || contests.isEmpty() || contests.size() <= selectedIndex) {
            // Example: selectedIndex 2 with 2 contests stops here, since a size of 2 is <= 2.
            return;
        }

        // network availability
        if (!isNetworkAvailable()) {
            // Without a network the index is kept, and the opt-out is not sent this time.
            return;
        }

        // get selected contest
        District contest = (District) contests.get(selectedIndex);
        if (contest != null) {
            // Reset before the request so that a later result for 101 does not send it again.
            selectedIndex = -1;
            optOutFragment.optOut(String.valueOf(contest.getId()));
        }
    }

    private void initFragments() {

        FragmentManager fm = getSupportFragmentManager();

        contestFragment = (ContestListFragment) fm.findFragmentByTag("contest_list_fragment_tag");
        if (contestFragment == null) {
            contestFragment = new ContestListFragment();
            fm.beginTransaction().add(contestFragment, "contest_list_fragment_tag").commit();
        }

        optOutFragment = (DistrictOptOutFragment) fm.findFragmentByTag("melleza_optout_fragment");
        if (optOutFragment == null) {
            optOutFragment = new DistrictOptOutFragment();
            fm.beginTransaction().add(optOutFragment, "melleza_optout_fragment").commit();
        }
    }

    private void refreshAdapter() {
        // Replaces the adapter's rows with contests; callers must still call notifyDataSetChanged.
        contestAdapter.getItems().clear();
        contestAdapter.getItems().addAll(contests);
    }

    /**
     * Needs district to be set. Unlike the category request, no offset, limit or list-type is sent.
     */
    private void loadContests() {

        // request parameters
        HashMap request = new HashMap();
        request.put("login-user-id", AppContext.getSession().getUserId());
        request.put("X-Auth-Token", AppContext.getAuthToken());
        request.put("district-id", district.getId());

        // The result comes back through onDistrictsLoaded or onError, and both stop the spinner
        // and hide progress.
        contestFragment.fetchContests(request);
    }

    GridListAdapter.GridClickListener itemClickListener = new GridListAdapter.GridClickListener() {
        @Override
        public void onItemClick(int position) {
            // Recorded before the null check, so a null entry still moves selectedIndex.
            selectedIndex = position;

            District contest = (District) contests.get(position);
            if (contest == null) {
                return;
            }

            // Passes the contest through appContext; ContestLandingActivity reads it with
            // getSelectedDistrict() in onCreate.
            appContext.setSelectedDistrict(contest);
            Intent intent = new Intent(ContestListActivity.this, ContestLandingActivity.class);
            // Request code 101 is the one onActivityResult answers with refreshOptOut.
            startActivityForResult(intent, 101);
        }
    };

    /**
     * SwipeRefreshLayout OnRefreshListener
     */

    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {

            // check connection status
            if (!isNetworkAvailable()) {

                // show error dialog
                showErrorDialog(getResources().getString(R.string.err_no_connection), false);
                // Stops the swipe spinner here, since no load callback will run to stop it.
                refreshLayout.setRefreshing(false);
            } else {

                // set progress & fetch contests of the district
                showProgress();
                loadContests();
            }
        }
    };

    @Override
    public void onDistrictsLoaded(ArrayList loadedContests, int totalCount) {

        // set visibility of text view
        if (totalCount > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }

        // contests is cleared and refilled in place, then copied into the adapter through
        // refreshAdapter.
        contests.clear();
        contests.addAll(loadedContests);
        refreshAdapter();
        contestAdapter.notifyDataSetChanged();

        // The swipe spinner and the progress are stopped on every successful load.
        refreshLayout.setRefreshing(false);
        hideProgress();

        // if there is only one contest, open it
        if (contests.size() == 1) {

            // This runs on every load, a swipe refresh included, and sets the index that
            // refreshOptOut later reads.
            selectedIndex = 0;

            District contest = (District) contests.get(0);
            if (contest != null) {
                appContext.setSelectedDistrict(contest);
                Intent intent = new Intent(this, ContestLandingActivity.class);
                startActivityForResult(intent, 101);
            }
        }
    }

    @Override
    public void onError(boolean expired, String error) {

        // Unlike the category screen, a null or empty error is passed to the dialogs unchanged.
        refreshLayout.setRefreshing(false);

        // check for session expiry
        if (expired) {
            showSessionExpiredDialog(error);
        } else {
            showErrorDialog(error, false);
        }
        hideProgress();
    }

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showMenu(v);
        }
    };

    View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Written back before every tab action, because onCreate cleared it from appContext.
            appContext.setSelectedDistrict(district);
            if (v.getId() == R.id.tab_landing) {
                openDistrictLanding();
            } else if (v.getId() == R.id.tab_locate_me) {
                openDistrictLocateMe();
            } else if (v.getId() == R.id.tab_merchant_search) {
                openMerchantSearch();
            }
        }
    };

    private void showMenu(View anchorView) {

        // Menu items are built from district once and reused on later opens.
        if (menuItems.isEmpty()) {
            menuItems.addAll(buildMenuItems(district));
        }

        // A new popup is built on each open; only menuItems is reused.
        PopupWindow popupWindow = new PopupWindow(this);

        DividerListView listView = new DividerListView(this);
        listView.setAdapter(createMenuAdapter(menuItems));
        listView.setDivider(androidx.core.content.ContextCompat.getDrawable(this, R.color.menuDivider));
        listView.setDividerHeight(1);
        listView.setPadding((int) AppUtils.dpToPx(getResources(), 12f), 0, 0, 0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                popupWindow.dismiss();

                // The position maps straight into menuItems because the adapter was built from
                // that same list.
                Category item = (Category) menuItems.get(position);
                if (item != null) {

                    // Acts on ids 701, 702, 703, 705, 706, 708 and 709; any other id only closes
                    // the popup.
                    if (item.getId() == 701) {
                        openDistrictHome();
                    } else if (item.getId() == 702) {
                        openDistrictEvents(district.getId(), district.getName(), district.getEventsUrl());
                    } else if (item.getId() == 703 ||
                            item.getId() == 705) {
                        openDistrictCategory(item.getId(), district);
                    } else if (item.getId() == 706) {
                        openDistrictParking(district);
                    } else if (item.getId() == 708) {
                        openDistrictTours(district);
                    } else if (item.getId() == 709) {
                        openDistrictAbout(district);
                    }
                }
            }
        });

        popupWindow.setFocusable(true);
        popupWindow.setWidth((int) AppUtils.dpToPx(getResources(), 280));
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.color.colorPrimary));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(listView);
        popupWindow.setAnimationStyle(R.style.PopupUpDownMenuAnimation);
        popupWindow.showAsDropDown(anchorView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are not read, so any return from request 101, back included, leads
        // to refreshOptOut.
        super.onActivityResult(requestCode, resultCode, data);

        // We are here because the contest landing activity finished
        if (requestCode == 101) {

            // notify backend
            refreshOptOut();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before setContentView, so no views, lists or listeners are set up when
        // isLoggedOut() is true.
        if (isLoggedOut()) {
            return;
        }

        // layout
        setContentView(R.layout.activity_contest_list);

        // views
        ImageView iconMenu = findViewById(R.id.button_menu);
        emptyView = findViewById(R.id.tv_no_items);
        refreshLayout = findViewById(R.id.swipe_refresh_layout);
        RecyclerView recyclerView = findViewById(R.id.rv_merchants);
        FrameLayout layoutLanding = findViewById(R.id.tab_landing);
        FrameLayout layoutLocateMe = findViewById(R.id.tab_locate_me);
        FrameLayout layoutMerchantSearch = findViewById(R.id.tab_merchant_search);

        // list adapter
        contestAdapter = new GridListAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(contestAdapter);

        // status bar color
        applyStatusBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimary));

        // drawer
        setupDrawer(true);

        // initialize fragment
        initFragments();

        // initialize contests arraylist
        contests = new ArrayList();
        // Both lists are created before loading starts, because the load callback and showMenu
        // write into them.
        menuItems = new ArrayList();

        // get the selected District object from the application session
        district = appContext.getSelectedDistrict();
        if (district == null) {
            // After a configuration change appContext has already been cleared, so the district
            // comes from the retained instance.
            district = (District) getLastCustomNonConfigurationInstance();
        }

        // reset application session
        appContext.setSelectedDistrict(null);

        // click listener
        iconMenu.setOnClickListener(menuClickListener);

        // register refresh listener
        refreshLayout.setOnRefreshListener(refreshListener);

        // attach item click listener
        contestAdapter.setOnItemClickListener(itemClickListener);

        // tab onclickListener
        layoutLanding.setOnClickListener(tabClickListener);
        layoutLocateMe.setOnClickListener(tabClickListener);
        layoutMerchantSearch.setOnClickListener(tabClickListener);

        // check connectivity
        if (!isNetworkAvailable()) {
            // Without a network no request is sent; a swipe refresh is the only retry.
            showErrorDialog(getResources().getString(R.string.err_no_connection), false);
        } else {

            // set progress & fetch contests of the district
            showProgress();
            loadContests();
        }

        // Runs after the request is started; onDistrictsLoaded later sets GONE or VISIBLE from
        // totalCount.
        emptyView.setVisibility(View.INVISIBLE);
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
        // Back with the drawer open only closes the drawer and stays on this screen.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.navigateBack();
        }
    }

}
