/*
 * Loaded pages are requested through a headless EventListFragment, which is found or added by tag
 * and answers through onEventsLoaded or onEventsError. Each page is appended to one list shared
 * with FeedListAdapter, and the loading flag keeps the scroll listener from asking for another
 * page while a request is pending. Tapping an event swaps the RecyclerView's adapter for a booth
 * list, and navigateBack swaps it back before it lets the screen close.
 */
package com.melleza.activities;

import app.base.BaseActivity;
import app.district.EventListFragment;
import app.model.Promo;

import adapters.FeedListAdapter;
import adapters.SimpleListAdapter;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melleza.R;
import com.melleza.core.AppContext;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists a district's events in pages of 100, only the recent ones when opened from the landing
 * badge. An event with an exhibition catalogue lists its booths; back returns to the events.
 */
public class EventsListActivity extends BaseActivity implements EventListFragment.Callbacks {

    private RecyclerView eventsList;
    private LinearLayoutManager layoutManager;
    private TextView emptyView;
    private FeedListAdapter eventsAdapter;
    private EventListFragment listFragment;

    /**
     * Grows by one page per reply and is the same list the events adapter shows, so appending and
     * notifying is enough to update the screen.
     */
    private ArrayList<Promo> events;
    private int districtId;
    private String districtName;
    private boolean recentEvents;
    /**
     * Total reported by the last reply; paging stops once events.size() reaches it.
     */
    private int totalCount;
    /**
     * True from a request until its reply or error, so only one page request is outstanding at a
     * time.
     */
    private boolean loading;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            navigateBack();
        }
    };

    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // The next page is requested once the last loaded event shows and the server has more.
            if (recyclerView.getAdapter() == eventsAdapter && !loading && events.size() < totalCount
                    && layoutManager.findLastVisibleItemPosition() == events.size() - 1) {
                // Set before the request so further scroll events during the fetch do not ask for
                // the same offset again.
                loading = true;
                // The offset is the count already held; after one full page of 100 events, the
                // next request starts at offset 100.
                loadEvents(events.size());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isLoggedOut()) return;

        setContentView(R.layout.activity_events_list);
        eventsList = findViewById(R.id.events_list);
        emptyView = findViewById(R.id.events_empty);

        // Falls back to -1 when the extra is missing, and that value is still sent as district-id.
        districtId = getIntent().getIntExtra("intent_district_id", -1);
        districtName = getIntent().getStringExtra("intent_district_name");
        recentEvents = getIntent().getBooleanExtra("intent_recent_events", false);

        applyStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        setupToolbar(districtName, R.drawable.abc_ic_ab_back_material, backClickListener);

        FragmentManager fm = getSupportFragmentManager();
        // Reuses the fragment kept under this tag and adds a new one only when none exists, so
        // recreating the activity does not stack duplicates.
        listFragment = (EventListFragment) fm.findFragmentByTag("events_list_fragment");
        if (listFragment == null) {
            listFragment = new EventListFragment();
            fm.beginTransaction().add(listFragment, "events_list_fragment").commit();
        }

        events = new ArrayList<Promo>();
        eventsAdapter = new FeedListAdapter(events);
        eventsAdapter.setOnItemClickListener(new FeedListAdapter.FeedClickListener() {
            @Override
            public void onItemClick(int position) {
                showBooths(events.get(position));
            }
        });
        layoutManager = new LinearLayoutManager(this);
        eventsList.setLayoutManager(layoutManager);
        eventsList.setAdapter(eventsAdapter);
        eventsList.addOnScrollListener(scrollListener);
        // Stays hidden until the first reply decides whether the list is empty.
        emptyView.setVisibility(View.GONE);

        if (!isNetworkAvailable()) {
            showErrorDialog(getResources().getString(R.string.no_network), false);
        } else {
            showProgress();
            // Marked as loading before the first fetch so the scroll listener cannot start a
            // second one.
            loading = true;
            loadEvents(0);
        }
    }

    private void loadEvents(int offset) {
        // Every value goes as a string in one map handed to the fragment.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("login-user-id", String.valueOf(AppContext.getSession().getUserId()));
        params.put("X-Auth-Token", AppContext.getAuthToken());
        params.put("district-id", String.valueOf(districtId));
        params.put("recent-events", String.valueOf(recentEvents));
        params.put("offset", String.valueOf(offset));
        params.put("limit", "100");
        listFragment.fetchEvents(params);
    }

    private void showBooths(Promo event) {
        // Events without booths have nothing more to show.
        if (event.getBooths().isEmpty()) return;

        SimpleListAdapter boothsAdapter = new SimpleListAdapter();
        boothsAdapter.getItems().addAll(event.getBooths());
        // With this adapter in place, the scroll listener's adapter check fails, so no event page
        // loads while booths are shown.
        eventsList.setAdapter(boothsAdapter);
        setToolbarTitle(event.getTitle());
    }

    @Override
    public void navigateBack() {
        // Any adapter other than the events one means booths are showing, so back restores the
        // events and the district title instead of leaving.
        if (eventsList.getAdapter() != eventsAdapter) {
            eventsList.setAdapter(eventsAdapter);
            setToolbarTitle(districtName);
        } else {
            super.navigateBack();
        }
    }

    @Override
    public void onEventsLoaded(ArrayList<Promo> eventList, int totalCount) {
        this.totalCount = totalCount;
        // Appends rather than replaces, so each new page follows the ones already shown.
        events.addAll(eventList);
        eventsAdapter.notifyDataSetChanged();
        emptyView.setVisibility(events.isEmpty() ? View.VISIBLE : View.GONE);
        loading = false;
        hideProgress();
    }

    @Override
    public void onEventsError(boolean signOut, String errorMsg) {
        // Clearing the flag lets the next scroll to the end retry the same offset, because events
        // did not grow.
        loading = false;
        hideProgress();
        if (signOut) showSessionExpiredDialog(errorMsg);
        else showErrorDialog(errorMsg, false);
    }
}
