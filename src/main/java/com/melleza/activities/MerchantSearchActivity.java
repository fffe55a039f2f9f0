package com.melleza.activities;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.base.AppUtils;
import app.base.BaseActivity;
import app.district.PropertyListFragment;
import app.model.Ad;
import app.model.Category;
import app.model.District;
import app.model.Property;
import com.melleza.widgets.DividerListView;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.FragmentManager;

import com.melleza.R;
import com.melleza.core.AppContext;
import com.melleza.widgets.CustomTextView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.HashMap;

public class MerchantSearchActivity extends BaseActivity implements PropertyListFragment.TaskCallbacks {

    private GoogleMap map;
    private LatLngBounds.Builder boundsBuilder;
    private boolean markersAdded = false;

    private PropertyListFragment listFragment;
    private District selectedDistrict;
    private ArrayList merchants;

    private AutoCompleteTextView searchField;
    private MerchantAdapter adapter;
    private String lastQuery = "";

    private ArrayList menuItems; // navigation menu entries

    OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            // map and boundsBuilder stay null until this callback runs. updateMarkers waits for it,
            // and focusOnMerchant relies on it having run.
            map = googleMap;

            // Apply the custom map style
            map.setMapStyle(new MapStyleOptions(getResources().getString(R.string.map_style)));

            // Make a Lat-Lng bounds builder to focus camera on all merchants
            boundsBuilder = new LatLngBounds.Builder();

            // Add map callbacks
            setupMapCallbacks();

            // Draws the merchants of a load that came before the map.
            updateMarkers("");
        }
    };

    // Search text field listener
    TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // if text did not change, then do not update suggestions
            if (s.toString().equals(lastQuery)) {
                return;
            }

            // if text changed, then load suggestions for it
            if (s.toString().trim().length() >= 1) {
                // A chosen suggestion replaces the field text while isPerformingCompletion() is
                // true. The typed query is put back instead, and the watcher is detached around
                // setText so that this call does not re-enter afterTextChanged.
                if (searchField.isPerformingCompletion()) {
                    // Restore the previous query while a suggestion is being applied
                    searchField.removeTextChangedListener(this);
                    searchField.setText(lastQuery);
                    searchField.addTextChangedListener(this);
                } else {
                    filterSuggestions(s.toString());
                }
            }

            // Save the current query for reference
            lastQuery = s.toString();
        }
    };

    View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clear search field
            searchField.setText("");

            // Hide the keyboard
            hideKeyboard(searchField);

            // Load all markers after we delete the search query
            updateMarkers("");
        }
    };

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverflowMenu(v);
        }
    };

    View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.iv_district_nav) {
                openDistrictLanding();
            } else if (v.getId() == R.id.iv_locate_nav) {
                // onCreate cleared the shared district, so it is handed back before leaving for
                // the locate screen.
                appContext.setSelectedDistrict(selectedDistrict);
                openDistrictLocateMe();
            }
        }
    };

    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // hide keyboard and focus on search result
                if (searchField.getText().toString().trim().length() > 0) {
                    if (!isNetworkAvailable()) {
                        showErrorDialog(getResources().getString(R.string.network_not_available), false);
                    } else {
                        String query = searchField.getText().toString().trim();

                        // Update markers on map
                        updateMarkers(query);

                        // Hide the keyboard
                        hideKeyboard(searchField);

                        // Dismiss dropdown
                        searchField.dismissDropDown();
                    }
                }
            }

            // Returning false leaves the editor action unconsumed, so default IME handling still
            // runs.
            return false;
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Focus on merchant
            Property merchant = (Property) adapter.getItems().get(position);
            if (merchant != null) {
                // Focus on selected merchant
                focusOnMerchant(merchant);

                // Dismiss dropdown
                searchField.dismissDropDown();

                // Hide the keyboard
                hideKeyboard(searchField);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On logout the method returns before any view, field or listener is set up.
        if (isLoggedOut()) return;

        // Set the layout
        setContentView(R.layout.activity_merchant_search);

        // Views
        ImageView menuButton = findViewById(R.id.iv_menu);
        searchField = findViewById(R.id.et_merchant_search_query);
        ImageView clearBtn = findViewById(R.id.iv_merchant_search_clear);
        FrameLayout districtNavBtn = findViewById(R.id.iv_district_nav);
        FrameLayout locateNavBtn = findViewById(R.id.iv_locate_nav);
        FrameLayout offersNavBtn = findViewById(R.id.iv_offers_nav);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_view);

        // Change the status bar color
        applyStatusBarColor(ContextCompat.getColor(this, R.color.dark_gray));

        // Block drawer from opening
        setupDrawer(false);

        // Get merchant list fragment
        setupListFragment();

        // merchants must exist before the fetch callback appends to it and before
        // filterSuggestions or the marker listener iterate it.
        merchants = new ArrayList();

        menuItems = new ArrayList();

        // Set autocomplete adapter
        adapter = new MerchantAdapter(this);

        // Get selected district; a screen recreated after a rotation keeps the one it was opened with
        selectedDistrict = (District) getLastCustomNonConfigurationInstance();
        if (selectedDistrict == null) selectedDistrict = appContext.getSelectedDistrict();

        // Reset appContext callback after it's been used
        appContext.setSelectedDistrict(null);

        // Apply the search field font
        searchField.setTypeface(Typeface.createFromAsset(getAssets(), "opensans_regular.ttf"));

        // Set selected nav index
        offersNavBtn.setSelected(true);

        // Handle clear button click
        clearBtn.setOnClickListener(clearClickListener);

        // Add click-listener to open the overflow menu
        menuButton.setOnClickListener(menuClickListener);

        // Attach text watcher to the search field
        searchField.addTextChangedListener(searchTextWatcher);

        // Add editor-action listener
        searchField.setOnEditorActionListener(editorActionListener);

        // Set the async map to activity
        mapFragment.getMapAsync(mapReadyCallback);

        // Add nav button callbacks
        districtNavBtn.setOnClickListener(navClickListener);
        locateNavBtn.setOnClickListener(navClickListener);

        // Set autocomplete adapter
        searchField.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Drop-down background res
        searchField.setDropDownBackgroundResource(R.drawable.search_dropdown_bg);

        // Click listener for search suggestions
        searchField.setOnItemClickListener(itemClickListener);

        if (!isNetworkAvailable()) {
            showErrorDialog(getResources().getString(R.string.network_not_available), false);
        } else {
            showProgress();
            fetchMerchants();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return selectedDistrict;
    }

    private void focusOnMerchant(Property merchant) {
        // Clear map before marking a merchant
        map.clear();

        // Reset bounds-builder
        markersAdded = false;
        // LatLngBounds.Builder only accumulates points, so a fresh one is needed per redraw.
        // Otherwise the camera would still cover merchants from the previous search.
        boundsBuilder = new LatLngBounds.Builder();

        // Map marker
        MarkerOptions markerOptions = null;

        // Merchant latitude-longitude
        LatLng merchantLatLng = null;

        try {
            // The same parsing rules as updateMarkers apply. Bad coordinates leave the map cleared
            // with no marker and no camera move.
            merchantLatLng = new LatLng(Double.parseDouble(merchant.getLatitude()), Double.parseDouble(merchant.getLongitude()));

            String title = getResources().getString(R.string.no_listing_for_business);
            if (merchant.getName() != null && !merchant.getName().isEmpty()) {
                title = merchant.getName();
            }

            if (merchant.isActive()) {
                // Add marker for an active merchant
                markerOptions = new MarkerOptions()
                        .position(merchantLatLng)
                        .title(title)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_active));
            } else {
                // Add marker for an inactive merchant
                markerOptions = new MarkerOptions()
                        .position(merchantLatLng)
                        .title(title)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_inactive));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Add the map-marker to the map
        if (merchantLatLng != null && markerOptions != null) {
            markersAdded = true;

            Marker marker = map.addMarker(markerOptions);
            // The merchant id passed here is what the marker click listener in setupMapCallbacks
            // reads back as an Integer.
            marker.setTag(merchant.getId());

            // Focus on this marker
            marker.showInfoWindow();

            // Take this position into account before we focus the camera
            boundsBuilder.include(merchantLatLng);
        }

        // build() throws IllegalStateException when no point was included. markersAdded guards
        // that case, and the catch is a second guard.
        try {
            // Update camera to view all merchants
            if (markersAdded) {
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 2));
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * The map is cleared even when merchants is empty. In that case the camera is left where it
     * was.
     */
    private void updateMarkers(String query) {
        // Without the map yet, onMapReady draws the markers.
        if (map == null) return;

        // Reset markers
        markersAdded = false;

        // Clear map
        map.clear();

        // Reset bounds-builder
        boundsBuilder = new LatLngBounds.Builder();

        // Add offers on map
        if (merchants != null && !merchants.isEmpty()) {
            // Counter
            int counter = 0;

            for (Object obj : merchants) {
                Property merchant = (Property) obj;

                // Query will be empty, on first load
                // An item without a name matches no query.
                if (query != null && query.trim().length() > 0 && (merchant.getName() == null
                        || !merchant.getName().toLowerCase().contains(query.toLowerCase())))
                    continue;

                // Map marker
                MarkerOptions markerOptions = null;

                // Merchant latitude-longitude
                LatLng merchantLatLng = null;

                // Double.parseDouble throws on null or non-numeric coordinates. The exception is
                // caught and that merchant gets no marker, while the loop goes on.
                try {
                    merchantLatLng = new LatLng(Double.parseDouble(merchant.getLatitude()), Double.parseDouble(merchant.getLongitude()));

                    // A merchant with a null or empty name falls back to the no-listing string as
                    // the marker title.
                    String title = getResources().getString(R.string.no_listing_for_business);
                    if (merchant.getName() != null && !merchant.getName().isEmpty()) {
                        title = merchant.getName();
                    }

                    if (merchant.isActive()) {
                        // Add marker for an active merchant
                        markerOptions = new MarkerOptions()
                                .position(merchantLatLng)
                                .title(title)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_active));
                    } else {
                        // Add marker for an inactive merchant
                        markerOptions = new MarkerOptions()
                                .position(merchantLatLng)
                                .title(title)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_inactive));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Add the map-marker to the map
                if (merchantLatLng != null && markerOptions != null) {
                    markersAdded = true;

                    Marker marker = map.addMarker(markerOptions);
                    marker.setTag(merchant.getId());

                    // If there was a query, then focus on this marker
                    if (query != null && query.trim().length() > 0 && counter == 0) {
                        marker.showInfoWindow();
                    }

                    // Take this position into account before we focus the camera
                    boundsBuilder.include(merchantLatLng);

                    // This is reached only after a marker was added, so a skipped merchant never
                    // takes the focus slot.
                    counter++;
                }
            }

            // Update camera
            try {
                // Update camera to view all merchants
                if (markersAdded) {
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 2));
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void setupMapCallbacks() {
        markersAdded = false;

        // Implementing info-window-adapter
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoContents(Marker marker) {
                // There is no implementation
                return null;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                View view = getLayoutInflater().inflate(R.layout.info_window_text_layout, null);

                ((TextView) view.findViewById(R.id.tv_info_window_text)).setText(marker.getTitle());

                return view;
            }
        });

        // Implementing map-marker click-listener
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // The marker's value is cast to Integer and compared with each merchant id. The
                // first match opens offers, and no match does nothing.
                int merchantId = (Integer) marker.getTag();

                // Open offers list for the selected merchant
                for (Object obj : merchants) {
                    Property merchant = (Property) obj;
                    if (merchant.getId() == merchantId) {
                        openOffers(merchant);
                        break;
                    }
                }
            }
        });
    }

    private void setupListFragment() {
        FragmentManager fm = getSupportFragmentManager();

        // Get a reference to the fragment
        listFragment = (PropertyListFragment) fm.findFragmentByTag("property_list_fragment");

        // The fragment is looked up by tag first, so a recreated activity reuses the existing one
        // instead of adding a second. It is added without a container.
        if (listFragment == null) {
            listFragment = new PropertyListFragment();
            fm.beginTransaction().add(listFragment, "property_list_fragment").commit();
        }
    }

    /*
     * Open property offers
     */
    private void openOffers(Property merchant) {
        // Set the property to filter on appContext
        appContext.setSelectedDistrict(selectedDistrict);
        appContext.setSelectedProperty(merchant);

        // Open offers list activity
        Intent offers = new Intent(this, OffersActivity.class);
        startActivity(offers);
    }

    /*
     * Load the merchants of the selected district
     */
    private void fetchMerchants() {
        // Params
        HashMap<String, Object> params = new HashMap<>();
        params.put("login-user-id", AppContext.getSession().getUserId());
        params.put("X-Auth-Token", AppContext.getAuthToken());
        // -1 is sent when no district was handed over.
        params.put("district-id", selectedDistrict != null ? selectedDistrict.getId() : -1);
        params.put("filter", "all");
        // Only the first page is requested. The callback appends whatever it receives.
        params.put("offset", 0);

        // Run background task for data-fetch
        listFragment.fetchProperties(params);
    }

    /*
     * Open overflow menu
     */
    private void showOverflowMenu(View anchorView) {
        // Add the items for the overflow menu if empty
        if (menuItems.isEmpty()) {
            // Menu items are built once, from the district at first open, and reused for the rest
            // of the activity's life.
            menuItems.addAll(buildMenuItems(selectedDistrict));
        }

        // Pop-up window
        final PopupWindow popup = new PopupWindow(this);

        // Prepare list-view
        DividerListView listView = new DividerListView(this);
        listView.setAdapter(createMenuAdapter(menuItems));
        listView.setDivider(ContextCompat.getDrawable(this, R.color.light_gray));
        listView.setDividerHeight(1);
        listView.setPadding((int) AppUtils.dpToPx(getResources(), 12.0F), 0, 0, 0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismiss the menu popup
                popup.dismiss();

                // Handle click-action
                Category item = (Category) menuItems.get(position);
                if (item != null) {
                    // Ids 701 to 709 select the action. 703 and 705 both open a category, with the
                    // id passed through.
                    if (item.getId() == 701) {
                        openDistrictHome();
                    } else if (item.getId() == 702) {
                        openDistrictEvents(selectedDistrict.getId(), selectedDistrict.getName(), selectedDistrict.getEventsUrl());
                    } else if (item.getId() == 703 || item.getId() == 705) {
                        openDistrictCategory(item.getId(), selectedDistrict);
                    } else if (item.getId() == 704) {
                        openDistrictAttractions(selectedDistrict);
                    } else if (item.getId() == 706) {
                        openDistrictParking(selectedDistrict);
                    } else if (item.getId() == 707) {
                        openDistrictContests(selectedDistrict);
                    } else if (item.getId() == 708) {
                        openDistrictTours(selectedDistrict);
                    } else if (item.getId() == 709) {
                        openDistrictAbout(selectedDistrict);
                    }
                }
            }
        });

        // Popup settings
        popup.setFocusable(true);
        popup.setWidth((int) AppUtils.dpToPx(getResources(), 280.0F));
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.dark_gray));
        // The popup is focusable with a background and outside touch enabled, so a tap outside
        // dismisses it.
        popup.setOutsideTouchable(true);
        popup.setContentView(listView);
        popup.setAnimationStyle(R.style.popupMenuAnim);
        popup.showAsDropDown(anchorView);
    }

    /*
     * Filter the search-field suggestions
     */
    private void filterSuggestions(String query) {
        // Clear current suggestions
        adapter.getItems().clear();

        // Filter from the merchants list available on this screen
        for (Object obj : merchants) {
            Property merchant = (Property) obj;
            if (query != null && merchant.getName() != null && merchant.getName().toLowerCase().contains(query.toLowerCase())) {
                adapter.getItems().add(merchant);
            }
        }

        // Update search-suggestions
        adapter.notifyDataSetChanged();

        // The dropdown is shown explicitly after the items change, rather than waiting for the
        // field to open it.
        searchField.showDropDown();
    }

    class ViewHolder {
        CustomTextView titleView;
    }

    // Adapter for search suggestions
    private class MerchantAdapter extends ArrayAdapter {
        /**
         * Suggestions live in this list, not in ArrayAdapter's own storage. getItem and getCount
         * are overridden so the view reads from it.
         */
        private ArrayList items = new ArrayList();

        MerchantAdapter(Context context) {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(context, 0);
        }

        @Override
        public Property getItem(int position) {
            return (Property) items.get(position);
        }

        ArrayList getItems() {
            return items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Inflate the search suggestions
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(MerchantSearchActivity.this).inflate(R.layout.item_property_row, null);
                holder.titleView = convertView.findViewById(R.id.tv_merchant_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Data item
            Property merchant = (Property) items.get(position);

            // Fill the view
            if (merchant != null) {
                holder.titleView.setText(merchant.getName());

                // Inactive merchants get gray colors, matching the inactive marker icon used on
                // the map.
                if (merchant.isActive()) {
                    convertView.setBackgroundColor(Color.WHITE);
                    holder.titleView.setTextColor(Color.BLACK);
                } else {
                    convertView.setBackgroundColor(ContextCompat.getColor(MerchantSearchActivity.this, R.color.bright_gray));
                    holder.titleView.setTextColor(ContextCompat.getColor(MerchantSearchActivity.this, R.color.gray));
                }
            }

            return convertView;
        }
    }

    /*
     * Close the drawer if it is open, otherwise finish as usual
     */
    @Override
    public void navigateBack() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // Default behavior
            super.navigateBack();
        }
    }

    @Override
    public void onPropertiesLoaded(District district, ArrayList allProperties, Ad ad, int totalPromos, int totalProperties) {
        // addAll appends without removing duplicates, so another load would repeat merchants in
        // markers and suggestions.
        // allProperties is null when the answer has no property_list.
        if (allProperties != null) {
            merchants.addAll(allProperties);
        }

        // An empty query draws every loaded merchant and fits the camera to all of them.
        updateMarkers("");

        // Hide progress
        hideProgress();
    }

    @Override
    public void onError(boolean unAuthorized, String errorMessage) {
        // An unauthorized failure shows the session-expired dialog. Any other failure shows the
        // plain error dialog.
        if (unAuthorized) {
            showSessionExpiredDialog(errorMessage);
        } else {
            showErrorDialog(errorMessage, false);
        }

        // Hide progress
        hideProgress();
    }
}
