/*
 * Lists a district's tours in a RecyclerView, fetched 100 rows at a time through a
 * TourListFragment that answers with onToursLoaded or onTourError. loadLimit counts the rows
 * requested so far. At exactly 100 it marks a first page, whose result replaces the list; larger
 * values mark pages that are appended. Scrolling to the last loaded row asks for the next page,
 * and pull-to-refresh starts again from the first. The district is taken from appContext once,
 * kept across rotation, and put back into appContext before any district screen opens. A load that
 * leaves exactly one tour opens its detail at once, and a popup menu maps fixed category ids to
 * district screens.
 */
package com.melleza.activities;

import app.base.AppUtils;
import app.base.BaseActivity;
import app.district.TourListFragment;
import adapters.ImageListAdapter;
import app.model.Category;
import app.model.District;
import app.model.Tour;
import com.melleza.widgets.DividerListView;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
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

import java.util.ArrayList;
import java.util.HashMap;

public class ToursListActivity extends BaseActivity implements TourListFragment.TourCallbacks
{
    private TextView emptyText;

    private SwipeRefreshLayout refreshLayout;


    /**
     * Added without a view and found by tag; it runs the requests and reports back through
     * onToursLoaded and onTourError.
     */
    private TourListFragment taskFragment;
    private ArrayList<Tour> tours;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    /**
     * True only while a page requested by scrolling is in flight. It blocks another page request,
     * and onTourError uses it to know that loadLimit must be lowered.
     */
    private boolean loading;
    /**
     * Rows requested so far: 100 after the first load or a refresh, plus 100 per scroll page. A
     * value of exactly 100 tells onToursLoaded to replace the list instead of appending.
     */
    private int loadLimit;
    /**
     * The first visible row, saved before a page request and passed to scrollToPosition after the
     * list is rebuilt; a refresh sets it to 0.
     */
    private int scrollPosition;
    /**
     * The total reported by the last successful load. It stays 0 until then, so the scroll
     * listener requests nothing before the first result.
     */
    private int totalCount;

    private ArrayList<Category> menuItems;
    private District district;

    /**
     * A fragment restored by the FragmentManager after recreation is found by its tag and reused,
     * so a second one is not added. The field is set at once, even though commit applies the
     * transaction later.
     */
    private void initTaskFragment()
    {
        FragmentManager fm = getSupportFragmentManager();
        taskFragment = (TourListFragment) fm.findFragmentByTag("tour_list_task_fragment_tag");

        // reuse an existing task fragment if there is one
        if (taskFragment == null)
        {
            taskFragment = new TourListFragment();
            fm.beginTransaction().add(taskFragment, "tour_list_task_fragment_tag").commit();
        }
    }

    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener()
    {
        @Override
        public void onRefresh()
        {
            if (!isNetworkAvailable())
            {
                showErrorDialog(getResources().getString(R.string.no_tours_network_error), false);
                // Without a network no callback will come, so the spinner is stopped here.
                refreshLayout.setRefreshing(false);
            }
            else
            {
                showProgress();
                scrollPosition = 0;
                // Back to the first page: loadLimit 100 makes onToursLoaded clear tours before
                // adding the new rows.
                loadLimit = 100;
                loadTours(0);
            }
        }
    };

    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener()
    {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
            super.onScrollStateChanged(recyclerView, newState);

            // Nothing is fetched when the last visible row is already the server's last row.
            if (layoutManager.findLastVisibleItemPosition() < totalCount - 1)
            {
                // Another page is requested only when findLastVisibleItemPosition() is the last loaded index, no load is in
                // flight, and loadLimit has not passed totalCount. With totalCount 250: loadLimit
                // goes 100→200 at offset 100, then 200→300 at offset 200, and then paging stops.
                if (layoutManager.findLastVisibleItemPosition() == tours.size() - 1 && !loading && loadLimit <= totalCount)
                {
                    loading = true;
                    loadLimit += 100;
                    // Saved so populateList can pass it to scrollToPosition after the adapter is replaced.
                    scrollPosition = layoutManager.findFirstVisibleItemPosition();
                    // The offset is the number of rows already held, so 100 loaded rows request
                    // rows starting at 100.
                    loadTours(tours.size());
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            super.onScrolled(recyclerView, dx, dy);
        }
    };

    View.OnClickListener menuClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            showMenu(view);
        }
    };

    View.OnClickListener optionClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // onCreate read district with getSelectedDistrict() and then passed null to
            // setSelectedDistrict, so district is passed to it again before each screen opened from
            // here.
            appContext.setSelectedDistrict(district);

            if (view.getId() == R.id.frame_explore)
            {
                openDistrictLanding();
            }
            else if (view.getId() == R.id.frame_locate)
            {
                openDistrictLocateMe();
            }
            else if (view.getId() == R.id.frame_search)
            {
                openMerchantSearch();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (isLoggedOut())
            return;

        setContentView(R.layout.activity_tours_list);

        ImageView menuButton = findViewById(R.id.menu_button);
        emptyText = findViewById(R.id.text_empty);

        refreshLayout = findViewById(R.id.refresh_layout);
        recyclerView = findViewById(R.id.recycler_view);

        //inner buttons
        FrameLayout frameExplore = findViewById(R.id.frame_explore);
        FrameLayout frameLocate = findViewById(R.id.frame_locate);
        FrameLayout frameSearch = findViewById(R.id.frame_search);

        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        applyStatusBarColor(ContextCompat.getColor(this, R.color.list_primary));
        setupDrawer(true);

        initTaskFragment();

        // Starting at 100 makes the first result replace the empty list, as a refresh does.
        loadLimit = 100;
        tours = new ArrayList<>();

        menuItems = new ArrayList<>();
        // Read once and then cleared (a screen made anew takes it from the one before). A null
        // district sends district-id -1 with every load.
        district = appContext.getSelectedDistrict();
        if (district == null)
        {
            // After a rotation appContext no longer holds the district, so the one returned by
            // onRetainCustomNonConfigurationInstance is used.
            district = (District) getLastCustomNonConfigurationInstance();
        }
        appContext.setSelectedDistrict(null);

        //defaults
        emptyText.setVisibility(View.INVISIBLE);

        menuButton.setOnClickListener(menuClickListener);
        refreshLayout.setOnRefreshListener(refreshListener);
        recyclerView.addOnScrollListener(scrollListener);

        //inner buttons
        frameExplore.setOnClickListener(optionClickListener);
        frameLocate.setOnClickListener(optionClickListener);
        frameSearch.setOnClickListener(optionClickListener);

        if (!isNetworkAvailable())
        {
            // Without a network no load starts, and the list stays empty until a refresh succeeds.
            showErrorDialog(getResources().getString(R.string.no_tours_network_error), false);
        }
        else
        {
            showProgress();
            loadTours(0);
        }
    }

    /**
     * Every request asks for 100 rows from offset. loadLimit only tracks what has been requested
     * and is not sent.
     */
    private void loadTours(int offset)
    {
        try
        {
            HashMap<String, Object> params = new HashMap<>();
            params.put("login-user-id", AppContext.getSession().getUserId());
            params.put("X-Auth-Token", AppContext.getAuthToken());
            params.put("district-id", district != null ?district.getId() : -1);
            params.put("offset", offset);
            params.put("limit", 100);
            taskFragment.fetchTours(params);
        }
        catch (Exception e)
        {
            // Any exception while building or sending the request is only printed.
            e.printStackTrace();
        }
    }

    /**
     * The menu entries are built from district on the first open and kept in menuItems, so later
     * opens reuse them.
     */
    private void showMenu(View view)
    {
        if (menuItems.isEmpty())
        {
            menuItems.addAll(buildMenuItems(district));
        }

        final PopupWindow popup = new PopupWindow(this);
        DividerListView listView = new DividerListView(this);
        listView.setAdapter(createMenuAdapter(menuItems));
        listView.setDivider(ContextCompat.getDrawable(this, R.color.tour_list_divider));
        listView.setDividerHeight(1);
        listView.setPadding((int) AppUtils.dpToPx(getResources(), 12.0F), 0, 0, 0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                popup.dismiss();
                Category item = menuItems.get(position);
                if (item != null)
                {
                    // Each fixed id opens one district screen. 703 and 705 share the category
                    // screen, which receives the id itself, and ids not listed here, such as 708,
                    // only close the popup.
                    if (item.getId() == 701)
                    {
                        openDistrictHome();
                    }
                    else if (item.getId() == 702)
                    {
                        openDistrictEvents(district.getId(), district.getName(), district.getEventsUrl());
                    }
                    else if (item.getId() == 703
                            || item.getId() == 705)
                    {
                        openDistrictCategory(item.getId(), district);
                    }
                    else if (item.getId() == 704)
                    {
                        openDistrictAttractions(district);
                    }
                    else if (item.getId() == 706)
                    {
                        openDistrictParking(district);
                    }
                    else if (item.getId() == 707)
                    {
                        openDistrictContests(district);
                    }
                    else if (item.getId() == 709)
                    {
                        openDistrictAbout(district);
                    }
                }
            }
        });
        // Focusable, with outside touches on, the popup takes the back key and closes on a tap
        // outside it.
        popup.setFocusable(true);
        popup.setWidth((int) AppUtils.dpToPx(getResources(), 280.0F));
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.list_primary));
        popup.setOutsideTouchable(true);
        popup.setContentView(listView);
        popup.setAnimationStyle(R.style.ToursMenuPopupAnimation);
        popup.showAsDropDown(view);
    }

    /**
     * A new adapter over the whole tours list replaces the old one on every load. Replacing it
     * resets the scroll, so the saved scrollPosition is restored at the end. An empty list shows
     * the empty text.
     */
    private void populateList()
    {
        if (tours == null || tours.size() <= 0)
        {
            emptyText.setVisibility(View.VISIBLE);
        }

        ImageListAdapter adapter = new ImageListAdapter(tours);
        adapter.setOnImageClickListener(new ImageListAdapter.OnImageClickListener()
        {
            @Override
            public void onImageClick(int position)
            {
                // position indexes tours directly, because the adapter was built over this same
                // list.
                Tour tour = tours.get(position);
                if (tour != null)
                {
                    openTourDetail(tour.getId());
                }
            }
        });
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        recyclerView.scrollToPosition(scrollPosition);
    }

    private void openTourDetail(int tourId)
    {
        // Passed to appContext first so the detail screen can reach district after onCreate cleared it.
        appContext.setSelectedDistrict(district);

        Intent intent = new Intent(this, TourDetailActivity.class);
        intent.putExtra("intent_tour_id", tourId);
        startActivity(intent);
    }

    @Override
    public void onTourError(boolean sessionExpired, String message)
    {
        // The pull-to-refresh spinner stops on failure just as it does on success.
        refreshLayout.setRefreshing(false);
        // A page that failed is asked for again on the next scroll.
        if (loading) loadLimit -= 100;
        loading = false;
        // Session-expired errors leave for the landing screen instead of showing a dialog. Both paths
        // hide the progress.
        if (sessionExpired)
        {
            openDistrictLandingWithMessage(message);
        }
        else
        {
            showErrorDialog(message, false);
        }
        hideProgress();
    }

    @Override
    public void onToursLoaded(ArrayList<Tour> tourList, int total)
    {
        totalCount = total;

        // The first load or a refresh has loadLimit 100, so tours is cleared and replaced. A
        // scroll page has loadLimit 200 or more, so its rows go after the existing ones.
        if (loadLimit == 100)
        {
            tours.clear();
        }
        if (tourList != null) tours.addAll(tourList);

        refreshLayout.setRefreshing(false);
        loading = false;
        populateList();
        hideProgress();

        //if only one tour, go right to the tour
        if (tours.size() == 1)
        {
            // This runs after every load, so a refresh that again returns one tour opens it again.
            Tour tour = tours.get(0);
            if (tour != null)
            {
                openTourDetail(tour.getId());
            }
        }
    }

    /**
     * Keeps the district for the screen made anew after a configuration change (a rotation), as
     * the hand-over in appContext is read once.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        return district;
    }

    @Override
    public void navigateBack()
    {
        // Back first closes an open drawer; only when the drawer is closed does the base behaviour
        // run.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
        {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        else
        {
            super.navigateBack();
        }
    }
}
