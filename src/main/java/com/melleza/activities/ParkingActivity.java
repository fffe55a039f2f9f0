/*
 * Shows a district's parking spots as markers on a map, next to a popup district menu and three
 * navigation tabs. onCreate asks for the map and starts the parking request at once. Whichever of
 * onMapReady and onParkingsLoaded runs second draws the markers, because each one checks that the
 * other's data is there first. addParkingMarkers wipes the map and rebuilds it from parkingList
 * plus the current location, collecting every position into mapBounds to fit the camera. The
 * district is read once from the shared app context and kept across configuration changes through
 * the non-configuration instance.
 */
package com.melleza.activities;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.model.Category;
import app.model.District;
import app.model.ParkingInfo;

import com.melleza.widgets.DividerListView;

import app.base.AppUtils;
import app.base.BaseActivity;
import app.district.ParkingListFragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.melleza.R;
import com.melleza.core.AppContext;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.HashMap;

public class ParkingActivity extends BaseActivity implements ParkingListFragment.ParkingListCallback {

	private GoogleMap map;
	/**
	 * Raw list of ParkingInfo items, created in onCreate. onParkingsLoaded appends to it and
	 * nothing here clears it.
	 */
	private ArrayList parkingList;
	/**
	 * Category entries for the popup menu, built on the first showMenu call from the district.
	 */
	private ArrayList menuItems;
	private ParkingListFragment listFragment;
	/**
	 * Collects each marker position placed since the last reset so the camera can be fitted to all
	 * of them. setupMap and addParkingMarkers reset it.
	 */
	private LatLngBounds.Builder mapBounds;
	/**
	 * Turns true once any marker is placed after a reset. It guards mapBounds.build(), which
	 * throws when no point was included.
	 */
	private boolean hasMarkers = false;
	private District district;

	// **********************************************************************//

	OnMapReadyCallback mapReadyListener = new OnMapReadyCallback() {
		@Override
		public void onMapReady(GoogleMap googleMap) {
			// Assigned before setupMap, because setupMap and addCurrentLocationMarker dereference
			// map.
			map = googleMap;
			setupMap();
			// Draws the parkings of a load that came before the map.
			if (!parkingList.isEmpty()) addParkingMarkers();
		}
	};

	// **********************************************************************//

	View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showMenu(v);
		}
	};

	// **********************************************************************//

	View.OnClickListener navClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Stored before the id check, so the district goes back to the shared slot even if the
			// id matches none of the three tabs.
			appContext.setSelectedDistrict(district);
			if (v.getId() == R.id.action_navigate) {
				openDistrictLanding();
			} else if (v.getId() == R.id.action_tours) {
				openDistrictLocateMe();
			} else if (v.getId() == R.id.action_hours) {
				openMerchantSearch();
			}
		}
	};

	// **********************************************************************//

	private void addCurrentLocationMarker() {
		// The code uses AppContext.currentLatitude as latitude and AppContext.currentLongitude as
		// longitude. Both must be non-empty, or no location marker is drawn.
		if (AppContext.currentLatitude != null && !AppContext.currentLatitude.isEmpty() && AppContext.currentLongitude != null && !AppContext.currentLongitude.isEmpty()) {
			LatLng latLng = null;
			MarkerOptions markerOptions = null;
			try {
				// A non-numeric string makes parseDouble throw; the catch leaves latLng null and
				// no marker is drawn.
				latLng = new LatLng(Double.parseDouble(AppContext.currentLatitude), Double.parseDouble(AppContext.currentLongitude));
				markerOptions = new MarkerOptions().position(latLng).title(getResources().getString(R.string.parking_my_location_label)).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_location));
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (latLng != null && markerOptions != null) {
				hasMarkers = true;
				Marker marker = map.addMarker(markerOptions);
				marker.showInfoWindow();
				// setupMap's info-window listener checks for z-index 10 to tell this marker from
				// parking markers, which use 20.
				marker.setZIndex(10);
				// Included so the camera fit keeps the user's own position in view.
				mapBounds.include(latLng);
			}
		}
	}

	// **********************************************************************//

	private void addParkingMarkers() {

		hasMarkers = false;
		mapBounds = new LatLngBounds.Builder();
		// clear() also removes the location marker, which is why it is added again right after.
		// Resetting first stops repeated loads from stacking duplicate markers.
		map.clear();
		this.addCurrentLocationMarker();
		if (parkingList.size() > 0) {
			for (int i = 0; i < parkingList.size(); i++) {
				ParkingInfo parking = (ParkingInfo) parkingList.get(i);
				LatLng latLng = null;
				MarkerOptions markerOptions = null;
				try {

					// For example, latitude "40.4" and longitude "-3.7" give LatLng(40.4, -3.7). A
					// null or malformed coordinate throws, is caught, and only that spot is
					// skipped.
					latLng = new LatLng(Double.parseDouble(parking.getLatitude()), Double.parseDouble(parking.getLongitude()));
					// The generic label is kept when the parking name is null or empty.
					String markerTitle = getResources().getString(R.string.parking_spot_label);
					if (parking.getName() != null && !parking.getName().isEmpty()) {
						markerTitle = parking.getName();
					}
					markerOptions = new MarkerOptions().position(latLng).title(markerTitle).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_parking_spot));
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (latLng != null && markerOptions != null) {
					hasMarkers = true;
					Marker marker = map.addMarker(markerOptions);
					// Z-index 20 draws parking pins above the location marker at 10.
					marker.setZIndex(20);
					mapBounds.include(latLng);
				}
			}
		}
		if (hasMarkers) {
			// Fits all included points with 2 px padding. It is skipped when nothing was placed,
			// since build() needs at least one point.
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(mapBounds.build(), 2));
		}
	}

	// **********************************************************************//

	private void setupMap() {

		mapBounds = new LatLngBounds.Builder();
		hasMarkers = false;

		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				// The current location marker (z-index 10) does not start navigation
				if (marker.getZIndex() != 10) {
					// Builds a navigation URI from the marker's position, for example
					// "google.navigation:q=40.4,-3.7", and limits the intent to the package set
					// below.
					Uri gmmIntentUri = Uri.parse("google.navigation:q=" + marker.getPosition().latitude + "," + marker.getPosition().longitude);
					Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
					mapIntent.setPackage("com.google.android.apps.maps");
					startActivity(mapIntent);
				}
			}
		});
		// The location marker appears as soon as the map is ready, even before any parkings load.
		addCurrentLocationMarker();
	}

	// **********************************************************************//

	private void initListFragment() {

		FragmentManager fm = this.getSupportFragmentManager();
		// Looking the fragment up by tag lets a recreated activity reuse the one already added
		// instead of adding a second. The fragment is added without a view.
		listFragment = (ParkingListFragment) fm.findFragmentByTag("parking_list_get_task_fragment");

		if (listFragment == null) {
			listFragment = new ParkingListFragment();
			fm.beginTransaction().add(listFragment, "parking_list_get_task_fragment").commit();
		}
	}

	// **********************************************************************//

	private void fetchParkingList() {
		final HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("login-user-id", AppContext.getSession().getUserId());
		// The district id comes from preferences, not from the district field, and is -1 when none
		// is stored.
		params.put("district-id", prefs.getInt("last_login_district_id", -1));
		params.put("X-Auth-Token", AppContext.getAuthToken());
		// The activity implements ParkingListFragment.ParkingListCallback. Its onParkingsLoaded
		// and onParkingError both hide the progress shown in onCreate.
		listFragment.loadParkings(params);
	}

	// **********************************************************************//
	private void showMenu(View anchorView) {
		// Built once per activity instance and reused on later openings.
		if (menuItems.isEmpty()) {
			menuItems.addAll(buildMenuItems(district));
		}
		final PopupWindow popupWindow = new PopupWindow(this);
		DividerListView listView = new DividerListView(this);
		listView.setAdapter(createMenuAdapter(menuItems));
		listView.setDivider(ContextCompat.getDrawable(this, R.color.popup_menu_divider));
		listView.setDividerHeight(1);
		// Converts 12 dp of left padding to pixels for the current screen density.
		listView.setPadding(((int) AppUtils.dpToPx(getResources(), 12f)), 0, 0, 0);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popupWindow.dismiss();
				// The position indexes menuItems directly, because the adapter was built from that
				// same list.
				Category item = (Category) menuItems.get(position);
				if (item != null) {
					// Routes by category id. Ids not listed here, such as 706, only close the
					// popup.
					if (item.getId() == 701) {
						openDistrictHome();
					} else if (item.getId() == 702) {
						openDistrictEvents(district.getId(), district.getName(), district.getEventsUrl());
					} else if (item.getId() == 703 || item.getId() == 705) {
						openDistrictCategory(item.getId(), district);
					} else if (item.getId() == 704) {
						openDistrictAttractions(district);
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

		// Focusable with outside touches allowed, so a touch outside the popup dismisses it.
		popupWindow.setFocusable(true);
		popupWindow.setWidth((int) AppUtils.dpToPx(getResources(), 280f));
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.colorPrimary));
		popupWindow.setOutsideTouchable(true);

		popupWindow.setContentView(listView);
		popupWindow.setAnimationStyle(R.style.MenuAnimStyle);
		popupWindow.showAsDropDown(anchorView);
	}

	// **********************************************************************//

	@Override
	public void onParkingsLoaded(ArrayList parkings) {

		// An empty result leaves the list unchanged, but markers are still redrawn and the
		// progress is hidden.
		if (parkings.size() > 0) {
			parkingList.addAll(parkings);
		}

		// If the map is not ready yet, onMapReady draws these parkings later.
		if (map != null) this.addParkingMarkers();
		hideProgress();
	}

	// **********************************************************************//

	@Override
	public void onParkingError(boolean sessionTimedOut, String msg) {

		// A null or empty message is replaced with a fixed text, so the dialog never shows blank.
		if (msg == null || msg.equals("")) {
			msg = "Invalid response from server";
		}
		if (sessionTimedOut) {
			showSessionExpiredDialog(msg);
		} else {
			showErrorDialog(msg, false);
		}

		hideProgress();
	}

	// **********************************************************************//

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A logged-out user leaves before the layout is set, so none of the fields below are
		// initialised.
		if (isLoggedOut()) {
			return;
		}

		setContentView(R.layout.activity_find_parking);

		FrameLayout homeTab = findViewById(R.id.action_navigate);
		FrameLayout locateTab = findViewById(R.id.action_tours);
		FrameLayout searchTab = findViewById(R.id.action_hours);

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

		applyStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
		this.setupToolbar(getResources().getString(R.string.main_header_nav_find_parking), R.drawable.ic_menu, menuClickListener);
		this.setupDrawer(true);
		this.initListFragment();

		homeTab.setOnClickListener(navClickListener);
		locateTab.setOnClickListener(navClickListener);
		searchTab.setOnClickListener(navClickListener);

		// Both lists must exist before getMapAsync and fetchParkingList, whose callbacks read
		// them.
		parkingList = new ArrayList<>();
		menuItems = new ArrayList<>();

		mapFragment.getMapAsync(mapReadyListener);

		// The district is taken from the shared slot and the slot is cleared, so it is used once.
		// navClickListener puts it back before leaving. A screen recreated after a rotation keeps
		// the district it was opened with.
		district = (District) getLastCustomNonConfigurationInstance();
		// On a fresh start no instance was retained, so the shared slot supplies the district.
		if (district == null) district = appContext.getSelectedDistrict();
		appContext.setSelectedDistrict(null);

		// When offline no request is sent, and the map shows at most the location marker.
		if (!isNetworkAvailable()) {
			showErrorDialog(getResources().getString(R.string.no_network), false);
		} else {
			showProgress();
			this.fetchParkingList();
		}
	}

	// **********************************************************************//

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Handed back through getLastCustomNonConfigurationInstance in the recreated activity's
		// onCreate.
		return district;
	}

	// **********************************************************************//

	@Override
	public void navigateBack() {

		// Back closes an open drawer first and only navigates away once the drawer is closed.
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		} else {
			super.navigateBack();
		}
	}

	// **********************************************************************//
}
