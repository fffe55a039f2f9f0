/*
 * Shows a district's places, attractions, tours and offer properties as markers on a Google map,
 * with a popup list that filters which kinds are drawn. onCreate requests the map asynchronously
 * and starts a load through NearbyFragment, whose results come back to onNearbyLoaded and are
 * appended to four lists. Drawing always goes through applyFilter, called from onMapReady or, once
 * the map exists, from a load or a filter pick; it clears the map, lets the add*Markers methods
 * add markers and grow boundsBuilder, then fits the camera. Each marker's string tag is a
 * one-digit kind followed by an id, which onMarkerClick parses on info-window clicks to open a
 * detail screen, navigation or offers.
 */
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

import app.district.NearbyFragment;

import app.model.Attraction;
import app.model.Category;
import app.model.District;
import app.model.ParkingInfo;
import app.model.Property;
import app.model.Tour;

import com.melleza.widgets.DividerListView;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.FragmentManager;

import com.melleza.R;
import com.melleza.core.AppContext;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.HashMap;

public class LocateMeActivity extends BaseActivity
	implements NearbyFragment.NearbyCallbacks {
	/**
	 * Null until onMapReady; every drawing path is reached only once it is set.
	 */
	private GoogleMap map;
	private OnMapReadyCallback mapReadyCallback;
	/**
	 * Collects the position of each marker drawn, so the camera can be fitted to all of them;
	 * applyFilter replaces it so removed markers drop out.
	 */
	private LatLngBounds.Builder boundsBuilder;
	/**
	 * Taken from appContext in onCreate and handed back through setSelectedDistrict just before
	 * another screen is opened.
	 */
	private District district;
	/**
	 * The four raw lists hold Category, ParkingInfo, Tour and Attraction items; onNearbyLoaded
	 * appends to them and never clears them.
	 */
	private ArrayList offerCategories;
	private ArrayList places;
	private ArrayList tours;
	private ArrayList attractions;
	/**
	 * Labels shown in the filter popup; a row's index here is the position passed to applyFilter.
	 */
	private ArrayList filterOptions;
	/**
	 * Label last picked in the popup, empty until a pick; the adapter marks the matching row.
	 */
	private String selectedFilter = "";

	private NearbyFragment nearbyFragment;

	/**
	 * Set when any marker is added; guards the camera fit, since LatLngBounds.Builder.build throws
	 * IllegalStateException when no point was included.
	 */
	private boolean hasMarkers = false;
	/**
	 * False until onNearbyLoaded, so a user marker is never drawn before a load has finished.
	 */
	private boolean isInsideDistrict;

	/**
	 * Adds one marker per attraction whose coordinates parse, tagged with kind 3.
	 */
	private void addAttractionMarkers() {
		if (attractions.isEmpty()) return;

		for (int i = 0; i < attractions.size(); i++) {
			MarkerOptions markerOptions = null;
			LatLng latLng = null;

			Attraction attraction = (Attraction) attractions.get(i);

			// A null or non-numeric latitude or longitude throws here. latLng or markerOptions is
			// then left null, and the check below skips the item.
			try {
				latLng = new LatLng(Double.parseDouble(attraction.getLatitude()),
					Double.parseDouble(attraction.getLongitude()));
				String title = getResources().getString(R.string.title_no_nickname);
				if (attraction.getName() != null &&
					!attraction.getName().isEmpty())
					title = attraction.getName();
				markerOptions = new MarkerOptions().position(latLng).title(title)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_location));
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (latLng != null && markerOptions != null) {
				hasMarkers = true;
				Marker marker = map.addMarker(markerOptions);
				// The int sum 3 + "" becomes the string "3", so an attraction with id 42 gets the
				// tag "342".
				marker.setTag(3 + "" + attraction.getId());
				boundsBuilder.include(latLng);
			}
		}
	}

	/**
	 * The filter picks one of three modes: empty or the "all" label draws every property (tag kind
	 * 0), the available-offers label draws only properties with offers (kind 1), and any other
	 * text draws the properties of the category with exactly that name (kind 5).
	 */
	private void addCategoryMarkers(String filter) {
		if (offerCategories == null || offerCategories.isEmpty()) return;

		if (filter.isEmpty() || filter.equals(getResources().getString(R.string.nearbies_t_all))) {
			// Add all categories to the map
			for (int i = 0; i < offerCategories.size(); i++) {
				Category category = (Category) offerCategories.get(i);
				ArrayList properties = category.getProperties();

				if (properties == null || properties.size() <= 0)
					continue;

				for (int j = 0; j < properties.size(); j++) {
					Property property = (Property) properties.get(j);

					LatLng latLng = null;
					MarkerOptions markerOptions = null;

					try {
						latLng = new LatLng(Double.parseDouble(property.getLatitude()),
							Double.parseDouble(property.getLongitude()));

						String title = getResources().getString(R.string.title_no_nickname);
						if (property.getName() != null && !property.getName().isEmpty())
							title = property.getName();

						// Icon tells three states: active with offers, active without offers,
						// inactive.
						if (property.isActive()) {
							if (property.getOfferCount() > 0)
								markerOptions =
									new MarkerOptions().position(latLng).title(title)
										.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_available));
							else
								markerOptions =
									new MarkerOptions().position(latLng).title(title)
										.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_active));
						} else
							markerOptions = new MarkerOptions().position(latLng).title(title)
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_inactive));
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (latLng != null && markerOptions != null) {
						hasMarkers = true;
						Marker marker = map.addMarker(markerOptions);
						// Kind 0 sends a click to openMarkerGroup, which looks the id up across
						// all the lists.
						marker.setTag("0" + property.getId());
						boundsBuilder.include(latLng);
					}
				}
			}
		} else if (filter.equals(getResources().getString(R.string.nearbies_t_avaialble_offers))) {
			// Add only properties that have offers to the map
			for (int i = 0; i < offerCategories.size(); i++) {
				Category category = (Category) offerCategories.get(i);
				ArrayList properties = category.getProperties();

				if (properties == null || properties.size() <= 0)
					continue;

				for (int j = 0; j < properties.size(); j++) {
					Property property = (Property) properties.get(j);

					LatLng latLng = null;
					MarkerOptions markerOptions = null;

					try {
						// Properties without offers leave latLng null, so they are skipped.
						if (property.getOfferCount() > 0) {
							latLng = new LatLng(Double.parseDouble(property.getLatitude()),
								Double.parseDouble(property.getLongitude()));
							String title = getResources().getString(R.string.title_no_nickname);
							if (property.getName() != null && !property.getName().isEmpty())
								title = property.getName();
							markerOptions = new MarkerOptions().position(latLng)
								.title(title).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_active));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (latLng != null && markerOptions != null) {
						hasMarkers = true;
						Marker marker = map.addMarker(markerOptions);
						// Kind 1 opens offers on click, but only for an active property.
						marker.setTag(1 + "" + property.getId());
						boundsBuilder.include(latLng);
					}
				}
			}
		} else {
			// Add a specific category to the map
			for (int i = 0; i < offerCategories.size(); i++) {
				Category category = (Category) offerCategories.get(i);
				// Category names are compared exactly, so a filter label that matches no category
				// draws nothing here.
				if (!filter.equals(category.getName()))
					continue;

				ArrayList properties = category.getProperties();

				if (properties == null || properties.size() <= 0)
					continue;

				for (int j = 0; j < properties.size(); j++) {
					Property property = (Property) properties.get(j);

					LatLng latLng = null;
					MarkerOptions markerOptions = null;

					try {
						String title = getResources().getString(R.string.title_no_nickname);
						if (property.getName() != null &&
							!property.getName().isEmpty())
							title = property.getName();

						latLng = new LatLng(Double.parseDouble(property.getLatitude()),
							Double.parseDouble(property.getLongitude()));

						if (property.isActive())
							markerOptions = new MarkerOptions().position(latLng).title(title)
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_active));
						else
							markerOptions = new MarkerOptions().position(latLng).title(title)
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_inactive));
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (latLng != null && markerOptions != null) {
						hasMarkers = true;
						Marker marker = map.addMarker(markerOptions);
						// Kind 5 is handled like kind 1 on click, without the log line.
						marker.setTag("5" + property.getId());
						boundsBuilder.include(latLng);
					}
				}
			}
		}
	}

	/**
	 * Adds the user's position only when the load reported the user inside the district and both
	 * coordinate strings are non-empty.
	 */
	private void addUserLocationMarker() {
		if (!isInsideDistrict) return;

		if (AppContext.currentLatitude == null ||
			AppContext.currentLatitude.isEmpty())
			return;

		if (AppContext.currentLongitude == null ||
			AppContext.currentLongitude.isEmpty())
			return;

		MarkerOptions markerOptions = null;
		LatLng latLng = null;

		try {
			// currentLatitude is read as latitude and currentLongitude as longitude, the same
			// pairing fetchLocations sends.
			double latitude = Double.parseDouble(AppContext.currentLatitude);
			double longitude = Double.parseDouble(AppContext.currentLongitude);
			latLng = new LatLng(latitude, longitude);
			markerOptions = new MarkerOptions().position(latLng).title(getResources()
				.getString(R.string.title_my_current_location)).icon(BitmapDescriptorFactory
				.fromResource(R.drawable.ic_person_my_position));
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (latLng != null && markerOptions != null) {
			hasMarkers = true;
			Marker marker = map.addMarker(markerOptions);
			marker.showInfoWindow();
			marker.setTag("60");
			boundsBuilder.include(latLng);
		}
	}

	/**
	 * Redraws from scratch: the user marker first, then the kinds chosen, then a camera fit.
	 * Position 0 draws all four kinds whatever the label; any other position is matched by label
	 * text, and a category name falls through to the last branch.
	 */
	private void applyFilter(int position, String filter) {

		// Reset so the camera fit below reflects only the markers of this pass.
		hasMarkers = false;

		map.clear();
		boundsBuilder = new LatLngBounds.Builder();

		addUserLocationMarker();

		if (position == 0) {
			// ALL- TAB IS SELECTED
			addPlaceMarkers();
			addAttractionMarkers();
			addTourMarkers();
			addCategoryMarkers(filter);
		} else if (filter.equals(getResources().getString(R.string.nearbies_t_place))) {
			// PLACES-TAB IS SELECTED
			addPlaceMarkers();
		} else if (filter.equals(getResources().getString(R.string.nearbies_t_attraction))) {
			// ATTRACTIONS- TAB IS SELECTED
			addAttractionMarkers();
		} else if (filter.equals(getResources().getString(R.string.nearbies_t_tour))) {
			// TOURS- TAB IS SELECTED
			addTourMarkers();
		} else if (filter.equals(getResources().getString(R.string.nearbies_t_avaialble_offers))) {
			// AVAILABLE OFFERS- TAB IS SELECTED
			addCategoryMarkers(filter);
		} else {
			// SPECIFIC OFFER TAB IS SELECTED
			addCategoryMarkers(filter);
		}

		try {
			// Fits the camera to every drawn marker with 2 px padding; the catch keeps a failed
			// camera move, such as one tried before the map is laid out, from ending the call.
			if (hasMarkers) map.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 2));
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds one marker per place with parseable coordinates, tagged with kind 2, whose click starts
	 * navigation to the marker.
	 */
	private void addPlaceMarkers() {
		if (places.isEmpty()) return;

		for (int i = 0; i < places.size(); i++) {
			MarkerOptions markerOptions = null;
			LatLng latLng = null;

			ParkingInfo place = (ParkingInfo) places.get(i);

			try {
				latLng = new LatLng(Double.parseDouble(place.getLatitude()),
					Double.parseDouble(place.getLongitude()));
				String title = getResources().getString(R.string.title_no_nickname);
				if (place.getName() != null && !place.getName().isEmpty())
					title = place.getName();

				markerOptions = new MarkerOptions().position(latLng).title(title)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_parkingtips));
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (latLng != null && markerOptions != null) {
				hasMarkers = true;
				Marker marker = map.addMarker(markerOptions);
				marker.setTag("2" + place.getId());
				boundsBuilder.include(latLng);
			}
		}
	}

	/**
	 * Adds one marker per tour with parseable coordinates, tagged with kind 4.
	 */
	private void addTourMarkers() {
		if (tours.size() <= 0) return;

		for (int i = 0; i < tours.size(); i++) {
			MarkerOptions markerOptions = null;
			LatLng latLng = null;

			Tour tour = (Tour) tours.get(i);

			try {
				latLng = new LatLng(Double.parseDouble(tour.getLatitude()),
					Double.parseDouble(tour.getLongitude()));

				String title = getResources().getString(R.string.title_no_nickname);

				if (tour.getName() != null && !tour.getName().isEmpty())
					title = tour.getName();

				markerOptions = new MarkerOptions().position(latLng).title(title)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_tour));

			} catch (Exception e) {
				e.printStackTrace();
			}

			if (latLng != null && markerOptions != null) {
				hasMarkers = true;
				Marker marker = map.addMarker(markerOptions);
				marker.setTag("4" + tour.getId());
				boundsBuilder.include(latLng);
			}
		}
	}

	/**
	 * Rows are recycled: a new row stores its ViewHolder in its tag, and a reused row reads it
	 * back instead of looking the views up again.
	 */
	private ArrayAdapter createFilterAdapter(final ArrayList filterData) {
		return new ArrayAdapter(this, R.layout.listitem_nearby_list, filterData) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				View rowView = convertView;
				if (rowView == null) {
					holder = new ViewHolder();
					LayoutInflater inflater = LayoutInflater.from(LocateMeActivity.this);
					rowView = inflater.inflate(R.layout.listitem_nearby_list, null);
					holder.title = rowView.findViewById(R.id.row_txt_title);
					holder.icon = rowView.findViewById(R.id.row_img_nearby);
					rowView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// Hidden first, because a recycled row may still show the mark of the row it was
				// before.
				holder.icon.setVisibility(View.GONE);

				String item = "";
				if (getItem(position) != null)
					item = (String) getItem(position);
				// The attraction label is shown as the events text, while the item value stays the
				// attraction label, so the selection check and applyFilter still compare against
				// the attraction label.
				if (item != null && !item.isEmpty()
					&& item.equals(getResources().getString(R.string.nearbies_t_attraction))) {
					holder.title.setText(getResources().getString(R.string.nearbies_t_events));
				} else {
					holder.title.setText((String) getItem(position));
				}

				// The row equal to selectedFilter shows its icon and a semibold title.
				if (selectedFilter.equals(getItem(position))) {
					holder.icon.setVisibility(View.VISIBLE);
					holder.title.setTypeface(AppContext.typefaceSemibold);
				} else
					holder.title.setTypeface(AppContext.typefaceRegular);
				return rowView;
			}
		};
	}

	/**
	 * Called once from onMapReady, before its applyFilter; that call clears the map, so the user
	 * marker added here is redrawn there.
	 */
	private void configureMap() {
		hasMarkers = false;
		addUserLocationMarker();
		map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			@Override
			public View getInfoContents(Marker marker) {
				return null;
			}

			@Override
			public View getInfoWindow(Marker marker) {
				// A non-null view from getInfoWindow replaces the whole default window, so
				// getInfoContents above is not used.
				View layout = getLayoutInflater()
					.inflate(R.layout.view_mappopup, null);
				TextView textView = layout.findViewById(R.id.map_popup_name);
				textView.setText(marker.getTitle());
				return layout;
			}
		});

		// Only info-window clicks open anything; a plain marker tap just shows the window.
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				onMarkerClick(marker);
			}
		});
	}

	/**
	 * Adds a fragment with no view, reusing one already registered under the tag, for example when
	 * the activity is recreated.
	 */
	private void initNearbyFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();

		// The same tag is used for the lookup and the add, so later calls find the fragment
		// created here.
		String tag = "locate_me_get_task_fragment";
		nearbyFragment = (NearbyFragment) fragmentManager
			.findFragmentByTag(tag);
		if (nearbyFragment == null) {
			nearbyFragment = new NearbyFragment();
			fragmentManager.beginTransaction()
				.add(nearbyFragment, tag).commit();
		}
	}

	/**
	 * Each open* method hands the district back to appContext first, since onCreate cleared it
	 * there.
	 */
	private void openAttractionDetail(int id) {
		appContext.setSelectedDistrict(district);

		Intent intent = new Intent(this, AttractionDetailActivity.class);
		intent.putExtra("intent_attraction_id", id);

		startActivity(intent);
	}

	/**
	 * Each find* method scans its list in order and returns the first item with the id, or null
	 * when none matches.
	 */
	private Attraction findAttractionById(int id) {
		for (int i = 0; i < attractions.size(); i++) {
			Attraction attraction = (Attraction) attractions.get(i);
			if (attraction.getId() == id)
				return attraction;
		}

		return null;
	}

	private ParkingInfo findPlaceById(int id) {
		for (int i = 0; i < places.size(); i++) {
			ParkingInfo place = (ParkingInfo) places.get(i);
			if (place.getId() == id)
				return place;
		}

		return null;
	}

	/**
	 * Searches the properties of every category in turn.
	 */
	private Property findOfferById(int id) {
		for (int i = 0; i < offerCategories.size(); i++) {
			Category category = (Category) offerCategories.get(i);
			for (Property property : (ArrayList<Property>) category.getProperties())
				if (property.getId() == id)
					return property;
		}

		return null;
	}

	private Tour findTourById(int id) {
		for (int i = 0; i < tours.size(); i++) {
			Tour tour = (Tour) tours.get(i);
			if (tour.getId() == id)
				return tour;
		}

		return null;
	}

	// The first character of a marker tag tells which kind of item it belongs to
	private void onMarkerClick(Marker marker) {
		// An empty or missing tag becomes "0", which openMarkerGroup ignores because it has no id.
		String tag = (String) marker.getTag();
		if (tag == null || tag.isEmpty()) tag = "0";

		// For the tag "342" the kind is 3 and the id is 42. The user marker's tag "60" gives kind
		// 6, which no branch handles, so its window opens nothing.
		int kind = Integer.parseInt(tag.substring(0, 1));

		if (kind == 1) {
			Property offer = findOfferById(Integer.parseInt(tag.substring(1)));
			if (offer == null || !offer.isActive()) return;
			Log.e("CLICK", offer.getName() + " Active Offers");
			openOffers(offer.getId(), offer.isActive());
		} else if (kind == 3) {
			Attraction attraction = findAttractionById(Integer.parseInt(tag.substring(1)));
			if (attraction == null) return;
			openAttractionDetail(attraction.getId());
		} else if (kind == 4) {
			Tour tour = findTourById(Integer.parseInt(tag.substring(1)));
			if (tour == null) return;
			openTourDetail(tour.getId());
		} else if (kind == 2)
			openNavigation(marker);
		else if (kind == 5) {
			Property offer = findOfferById(Integer.parseInt(tag.substring(1)));
			if (offer == null || !offer.isActive()) return;
			openOffers(offer.getId(), offer.isActive());
		} else if (kind == 0)
			openMarkerGroup(marker);
	}

	private void openNavigation(Marker marker) {
		// Builds a navigation URI from the marker position, e.g. "google.navigation:q=12.5,-7.25",
		// and limits the intent to the Maps app package.
		String uri = "google.navigation:q=" +
			marker.getPosition().latitude + "," + marker.getPosition().longitude;

		Intent intent
			= new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

		intent.setPackage("com.google.android.apps.maps");

		startActivity(intent);
	}

	private void openMarkerGroup(Marker marker) {
		String tag = (String) marker.getTag();
		// A one-character tag carries a kind but no id.
		if (tag == null || tag.isEmpty() || tag.length() <= 1) return;

		// The same id is looked up in every non-empty list, and each match starts its own screen;
		// but prefix 0 marks the properties of the "all" view, so a property with the id opens its
		// offers alone, not a place, attraction or tour that shares the id.
		int id = Integer.parseInt(tag.substring(1));
		boolean isProperty = !offerCategories.isEmpty() && findOfferById(id) != null;

		if (!places.isEmpty() && !isProperty) {
			ParkingInfo place = findPlaceById(id);
			if (place != null) openNavigation(marker);
		}

		if (!attractions.isEmpty() && !isProperty) {
			Attraction attraction = findAttractionById(id);
			if (attraction != null) openAttractionDetail(attraction.getId());
		}

		if (!tours.isEmpty() && !isProperty) {
			Tour tour = findTourById(id);
			if (tour != null) openTourDetail(tour.getId());
		}

		// Runs whether or not an earlier branch matched, so a property match always opens its
		// offers.
		if (!offerCategories.isEmpty()) {
			Property offer = findOfferById(id);
			if (offer != null) openOffers(offer.getId(), offer.isActive());
		}
	}

	private void openOffers(int id, boolean isPropertyActive) {
		appContext.setSelectedDistrict(district);
		Intent intent = new Intent(this, OffersActivity.class);
		intent.putExtra("intent_property_id", id);
		intent.putExtra("intent_property_active", isPropertyActive);
		startActivity(intent);
	}

	private void openTourDetail(int id) {
		appContext.setSelectedDistrict(district);
		Intent intent = new Intent(this, TourDetailActivity.class);
		intent.putExtra("intent_tour_id", id);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A logged-out user leaves before any layout or loading is set up.
		if (isLoggedOut()) return;

		setContentView(R.layout.activity_locateme);

		FrameLayout homeTab = findViewById(R.id.box_claim);
		FrameLayout nearbyTab = findViewById(R.id.box_nearby);
		FrameLayout searchTab = findViewById(R.id.box_merchant);

		// The map fragment is declared in the layout under this id.
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
			.findFragmentById(R.id.activity_locateme);

		applyStatusBarColor(ContextCompat
			.getColor(this, R.color.redwine));

		setupToolbar(getResources().getString(R.string.title_locatemap),
			R.drawable.ic_filter_1, filterClickListener);
		setupDrawer(false);

		// Must run before fetchLocations, which calls into nearbyFragment.
		initNearbyFragment();

		// Created before getMapAsync, whose callback reads filterOptions and the item lists.
		places = new ArrayList();
		attractions = new ArrayList();
		tours = new ArrayList();
		offerCategories = new ArrayList();
		filterOptions = new ArrayList();

		district = appContext.getSelectedDistrict();
		// Cleared so the district is owned by this screen until it is handed back on navigation.
		appContext.setSelectedDistrict(null);

		nearbyTab.setSelected(true);

		homeTab.setOnClickListener(navClickListener);
		searchTab.setOnClickListener(navClickListener);

		mapReadyCallback = new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
				map.setMapStyle(new MapStyleOptions(getResources().getString(R.string.map_style_json)));
				boundsBuilder = new LatLngBounds.Builder();
				configureMap();
				// Draws what a load that came before the map brought, with the filter picked by then
				// (none: every kind).
				applyFilter(Math.max(filterOptions.indexOf(selectedFilter), 0), selectedFilter);
			}
		};

		// The callback runs later, after onCreate returns, so the lists and filters below exist by
		// then.
		mapFragment.getMapAsync(mapReadyCallback);

		// Without a network no load starts, so the lists stay empty and the filter holds only the
		// "all" label.
		if (!isNetworkAvailable()) {
			String message = getResources().getString(R.string.msg_connection_forservice);
			showErrorDialog(message, false);
		} else {
			showProgress();
			fetchLocations();
		}

		// Before any load this gives just the "all" label; each load or error rebuilds it.
		buildFilterOptions();
	}

	@Override
	public void navigateBack() {
		// The back action first closes an open drawer and leaves the screen only when none is
		// open.
		if (drawerLayout.isDrawerOpen(GravityCompat.START))
			drawerLayout.closeDrawer(GravityCompat.START);
		else
			super.navigateBack();
	}

	@Override
	public void onNearbyError(boolean sessionExpired, String message) {
		// A null or empty message is replaced so the dialog always has text.
		if ((message == null) || (message.equals(""))) {
			message = "Invalid response from server";
		}

		if (sessionExpired)
			showSessionExpiredDialog(message);
		else
			showErrorDialog(message, false);

		hideProgress();
		// Rebuilt from whatever earlier loads left in the lists.
		buildFilterOptions();

		// Refits the camera to markers already drawn, if any.
		if (hasMarkers)
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 2));
	}

	@Override
	public void onNearbyLoaded(ArrayList loadedPlaces, ArrayList loadedTours, ArrayList loadedAttractions,
							   ArrayList loadedCategories, boolean isInside) {
		// Stored before drawing, since addUserLocationMarker in applyFilter reads it.
		isInsideDistrict = isInside;

		// Items are appended, so a second load adds its items after those already held.
		if (!loadedAttractions.isEmpty())
			attractions.addAll(loadedAttractions);

		if (!loadedPlaces.isEmpty())
			places.addAll(loadedPlaces);

		if (!loadedTours.isEmpty())
			tours.addAll(loadedTours);

		if (!loadedCategories.isEmpty())
			offerCategories.addAll(loadedCategories);

		// Position 0 with an empty filter shows every kind of marker; without the map yet,
		// onMapReady draws them.
		if (map != null) applyFilter(0, "");
		buildFilterOptions();
		hideProgress();
	}

	/**
	 * Builds the popup labels in a fixed order: "all", the available-offers label once if any
	 * property has offers, attractions, places, tours, then each category name. One category "Spa"
	 * with an offered property plus some tours gives [all, available offers, tours, Spa].
	 */
	private void buildFilterOptions() {
		filterOptions.clear();
		Resources res = getResources();

		filterOptions.add(res.getString(R.string.nearbies_t_all));

		if (offerCategories.size() > 0) {
			boolean hasActiveOffer = false;
			for (int i = 0; i < offerCategories.size(); i++) {
				Category category = (Category) offerCategories.get(i);
				ArrayList properties = category.getProperties();

				if (properties == null || properties.size() <= 0) continue;

				for (int j = 0; j < properties.size(); j++) {
					Property property = (Property) properties.get(j);
					if (property.getOfferCount() > 0) {
						hasActiveOffer = true;
						filterOptions.add(getResources().getString(R.string.nearbies_t_avaialble_offers));
						break;
					}
				}

				// Stops scanning at the first property with offers, so the label is added once.
				if (hasActiveOffer) break;
			}
		}

		if (!attractions.isEmpty())
			filterOptions.add(getResources().getString(R.string.nearbies_t_attraction));

		if (!places.isEmpty())
			filterOptions.add(getResources().getString(R.string.nearbies_t_place));

		if (!tours.isEmpty())
			filterOptions.add(getResources().getString(R.string.nearbies_t_tour));

		if (!offerCategories.isEmpty()) {
			for (Category c : (ArrayList<Category>) offerCategories)
				filterOptions.add(c.getName());
		}
	}

	/**
	 * The request carries the user id, the district id saved at login (-1 if none), the auth
	 * token, and the current coordinates only when they are known; results arrive through
	 * NearbyCallbacks.
	 */
	private void fetchLocations() {
		HashMap params = new HashMap();
		params.put("login-user-id", AppContext.getSession().getId());
		params.put("district-id", prefs.getInt("last_login_district_id", -1));
		params.put("X-Auth-Token", AppContext.getAuthToken());

		if (AppContext.currentLatitude != null &&
			!AppContext.currentLatitude.equals(""))
			params.put("latitude", AppContext.currentLatitude);

		if (AppContext.currentLongitude != null &&
			!AppContext.currentLongitude.equals(""))
			params.put("longitude", AppContext.currentLongitude);

		nearbyFragment.fetchNearby(params);
	}

	/**
	 * The toolbar's filter icon opens the popup.
	 */
	private View.OnClickListener filterClickListener
		= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showFilterPopup(v);
		}
	};

	private View.OnClickListener navClickListener
		= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The home tab opens the district landing; the merchant tab passes the district on
			// first, as the open* methods do.
			if (v.getId() == R.id.box_claim) {
				openDistrictLanding();
			} else if (v.getId() == R.id.box_merchant) {
				appContext.setSelectedDistrict(district);
				openMerchantSearch();
			}
		}
	};

	/**
	 * A new popup and adapter are built on each open, so they always show the current
	 * filterOptions.
	 */
	private void showFilterPopup(View anchorView) {
		final PopupWindow popup = new PopupWindow(this);
		DividerListView listView = new DividerListView(this);
		listView.setAdapter(createFilterAdapter(filterOptions));
		listView.setDivider(ContextCompat
			.getDrawable(this,
				R.color.simple_divider));

		listView.setDividerHeight(1);
		listView.setPadding((int) AppUtils
			.dpToPx(getResources(), 12), 0, 0, 0);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// The label is read at this position in filterOptions, the same list the adapter
				// shows.
				selectedFilter = (String) filterOptions.get(position);
				// Before onMapReady only the choice is kept; onMapReady draws it.
				if (map != null) applyFilter(position, selectedFilter);
				popup.dismiss();
				// Position 0 restores the map title; any other pick shows its label as the title.
				if (position == 0) {
					setToolbarTitle(getResources().getString(R.string.title_locatemap));
				} else {
					setToolbarTitle(selectedFilter);
				}
			}
		});

		// Focusable and outside-touchable, so a touch outside the popup closes it.
		popup.setFocusable(true);
		popup.setWidth((int) AppUtils.dpToPx(getResources(), 280f));
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setBackgroundDrawable(ContextCompat
			.getDrawable(this,
				R.color.redwine));
		popup.setOutsideTouchable(true);
		popup.setContentView(listView);
		popup.setAnimationStyle(R.style.PopupAnimation);
		popup.showAsDropDown(anchorView);
	}
}
