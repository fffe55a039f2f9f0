/*
 * Fetches lists of parkings, tours, attractions and categories with their properties from the
 * server, along with an inside_district flag, and hands the parsed lists to the host activity.
 * fetchNearby logs the parameters and starts NearbyTask, which performs a GET on a pool thread.
 * Its reply comes back on the main thread to handleResponse. On a success status each list is
 * built on its own, so a missing or malformed list yields an empty one without stopping the
 * others. Non-success replies go to onNearbyError, and the callbacks field follows the attach and
 * detach lifecycle of the retained instance.
 */
package app.district;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.AppUtils;
import app.model.Attraction;
import app.model.Category;
import app.model.ParkingInfo;
import app.model.Property;
import app.model.Tour;
import app.network.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyFragment extends Fragment {
	public interface NearbyCallbacks {

	    /**
	     * isInside is false unless inside_district is present and reads as a boolean true.
	     */
	    void onNearbyLoaded(ArrayList<ParkingInfo> parkings, ArrayList<Tour> tours, ArrayList<Attraction> attractions, ArrayList<Category> categories, boolean isInside);

	    void onNearbyError(boolean isSessionExpired, String message);
	}

	/**
	 * Null while detached; each delivery is skipped in that state.
	 */
	private NearbyCallbacks callbacks;

	private class NearbyTask extends AsyncTask<HashMap<String, String>, Void, String> {

		private HashMap<String, String> params;
		
		NearbyTask(HashMap<String, String> params)
		{
			this.params = params;
		}
		
        protected String doInBackground(HashMap<String, String> ... param) {
        	String BASE_URL = "https://api.example/api/v3/district/locateme";
    		ApiClient apiClient = new ApiClient(BASE_URL);
            // Uses the map given to the constructor; fetchNearby passes no varargs to
            // executeOnExecutor.
            return apiClient.sendGet(this.params, 1);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            AppUtils.logLongMessage(result);
            handleResponse(result);
        }
	}
	
	private void handleResponse(String response)
    {
        // Fallback text for the error branch when the reply carries no usable message.
        String message = "Invalid response from server";
        String status = null;
        JSONObject jObject = null;
        boolean isInside = false;
        
        // A leading '0' marks a failed request; the rest is the error text.
        if(response.charAt(0)=='0') {
        	message = response.substring(1);
        	if(callbacks!=null)
				callbacks.onNearbyError(false,message);
        	return;
        }
        
        try {   
        	// Drops the leading marker character before parsing the JSON.
        	jObject = new JSONObject(response.substring(1));
			status = jObject.getString("status");
			// Nested so that a bad inside_district value leaves isInside false without losing the
			// status already read.
			try{
				 // isNull is also true for a missing key, so an absent flag and a null flag both
				 // give false.
				 isInside = jObject.isNull("inside_district") ? false : jObject.getBoolean("inside_district");
			} catch (JSONException e) {
	            e.printStackTrace();
	        }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // The success check ignores case; a parse failure leaves status null and routes to the
        // error branch.
        if(status != null &&  status.toLowerCase().equals("success")) {

        	ArrayList<ParkingInfo> parkings = new ArrayList<ParkingInfo>();
        	
        	JSONArray parkingArray = null;
        	try {
        		// A missing or non-array parking_list leaves parkingArray null, giving an empty
        		// parking list.
        		parkingArray = jObject.getJSONArray("parking_list");
        	} catch (JSONException e) {
	            e.printStackTrace();
	        }
        	
        	if(parkingArray!=null){
        		if(parkingArray.length()>0){
        			for (int i = 0; i < parkingArray.length(); i++) {

                        JSONObject obj = null;
                        try {
                            obj = parkingArray.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Entries that are not objects are skipped.
                        if (obj == null) {
                            continue;
                        }
                        ParkingInfo parking = new ParkingInfo();
                        try {
                        	// A parking is added only if all four fields parse, so a field that
                        	// throws drops that entry. Null or missing fields default to 0 or an
                        	// empty string.
                        	parking.setParkingId(obj.isNull("parking_id") ? 0 : obj.getInt("parking_id"));
                        	parking.setName(obj.isNull("name") ? "" : obj.getString("name"));
                        	parking.setLatitude(obj.isNull("latitude") ? "" : obj.getString("latitude"));
                        	parking.setLongitude(obj.isNull("longitude") ? "" : obj.getString("longitude"));
                        	parkings.add(parking);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
        			}	        			
        		}	
        	}
        	
        	ArrayList<Tour> tours = new ArrayList<Tour>();
        	
        	JSONArray tourArray = null;
        	try {
        		tourArray = jObject.getJSONArray("tours_list");
        	} catch (JSONException e) {
	            e.printStackTrace();
	        }
        	
        	if(tourArray!=null){
        		if(tourArray.length()>0){
        			for (int i = 0; i < tourArray.length(); i++) {

                        JSONObject obj = null;
                        try {
                            obj = tourArray.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (obj == null) {
                            continue;
                        }
                        Tour tour = new Tour();
                        try {
                        	// A null or missing tour_id becomes -1, where the other lists default
                        	// their ids to 0.
                        	tour.setTourId(obj.isNull("tour_id") ? -1 : obj.getInt("tour_id"));
                        	tour.setName(obj.isNull("name") ? "" : obj.getString("name"));
                        	tour.setLatitude(obj.isNull("latitude") ? "" : obj.getString("latitude"));
                        	tour.setLongitude(obj.isNull("longitude") ? "" : obj.getString("longitude"));
                        	// As with parkings, a field that throws drops the whole tour.
                        	tours.add(tour);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
        			}
        		}	
	        }
        	
        	ArrayList<Attraction> attractions = new ArrayList<Attraction>();
        	
        	JSONArray attractionsArray = null;
        	try {
        		attractionsArray = jObject.getJSONArray("attraction_list");
        	} catch (JSONException e) {
	            e.printStackTrace();
	        }
        	
        	if(attractionsArray!=null){
        		if(attractionsArray.length()>0){
        			for (int i = 0; i < attractionsArray.length(); i++) {

                        JSONObject obj = null;
                        try {
                            obj = attractionsArray.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (obj == null) {
                            continue;
                        }
                        Attraction attraction = new Attraction();
                        try {
                        	// Parsed like parkings: any throwing field drops the attraction, and
                        	// null fields default to 0 or an empty string.
                        	attraction.setAttractionId(obj.isNull("attraction_id") ? 0 : obj.getInt("attraction_id"));
                        	attraction.setName(obj.isNull("name") ? "" : obj.getString("name"));
                        	attraction.setLatitude(obj.isNull("latitude") ? "" : obj.getString("latitude"));
                        	attraction.setLongitude(obj.isNull("longitude") ? "" : obj.getString("longitude"));
                        	attractions.add(attraction);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
        			}	        			
        		}	
        	}

        	ArrayList<Category> categories = new ArrayList<Category>();
        	
        	JSONArray categoryArray = null;
        	try {
        		categoryArray = jObject.getJSONArray("category_list");
        	} catch (JSONException e) {
	            e.printStackTrace();
	        }
        	
        	if(categoryArray!=null){
        		if(categoryArray.length()>0){
        			for (int i = 0; i < categoryArray.length(); i++) {
        				JSONObject obj = null;
                        try {
                            obj = categoryArray.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }	
                        
                        if (obj == null) {
                            continue;
                        }
                        // Unlike the other lists, a category is still added when its id or name
                        // fails to parse, keeping only the fields set before the failure.
                        Category category = new Category();
                        try {
                        	category.setCategoryId(obj.isNull("category_id") ? 0 : obj.getInt("category_id"));
                        	category.setName(obj.isNull("name") ? "" : obj.getString("name"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        
                        // has is also true for a key holding JSON null. In that case getJSONArray
                        // throws, the exception is caught, and the category is added without
                        // properties.
                        if(obj.has("properties")) {
                        	JSONArray propertyArray = null;
                        	try {
                        		propertyArray = obj.getJSONArray("properties");
                        	} catch (JSONException e) {
        	            		e.printStackTrace();
        	        		}
                        	
                        	if(propertyArray!=null) {	
                        		if(propertyArray.length()>0) {
                        			// Properties are collected here first and appended to the
                        			// category in one step after the loop.
                        			Vector<Property> properties = new Vector<Property>();
	                            	for (int j = 0; j < propertyArray.length(); j++) {
	                            		JSONObject pObj = null;
	                            		try {
	                            			pObj =  propertyArray.getJSONObject(j);
	                            		} catch (JSONException e) {
	            	            			e.printStackTrace();
	            	            			// A non-object entry ends the loop rather than being
	            	            			// skipped, so earlier properties are kept and later
	            	            			// ones dropped. For example, with entries [object, 5,
	            	            			// object] only the first is added.
	            	            			break;
	            	        			}
	                            		
	                            		if(pObj==null){
	                            			continue;
	                            		}
	                            		
	                            		Property property = new Property();
	                            		try {
	                            			// Defaults are 0 for property_id and offer_count,
	                            			// false for is_participating, and an empty string for
	                            			// name and coordinates.
	                            			property.setPropertyId(pObj.isNull("property_id") ? 0 : pObj.getInt("property_id"));
	                            			property.setName(pObj.isNull("name") ? "" : pObj.getString("name"));
	                            			property.setParticipating(pObj.isNull("is_participating") ? false : pObj.getBoolean("is_participating"));
	                            			property.setOfferCount(pObj.isNull("offer_count") ? 0 : pObj.getInt("offer_count"));
	                            			property.setLatitude(pObj.isNull("latitude") ? "" : pObj.getString("latitude"));
	                            			property.setLongitude(pObj.isNull("longitude") ? "" : pObj.getString("longitude"));
	                            			properties.add(property);
	                            		} catch (JSONException e) {
                    	            		e.printStackTrace();
                    	            		// A field that throws also stops the loop; the
                    	            		// property being built is dropped and earlier ones are
                    	            		// kept.
                    	            		break;
                    	        		}
	                            	}
	                            	// Appends to the collection the Category already holds rather
	                            	// than replacing it.
	                            	category.getProperties().addAll(properties);
                        		}
                        	}
                        }	
                        // Added even when it has no properties, for example when properties is
                        // absent or empty.
                        categories.add(category);
        			}	        			
        		}	
        	}
        	
        	// Delivered even when every list is empty, along with the isInside value read above.
        	if(callbacks!=null)
				callbacks.onNearbyLoaded(parkings,tours,attractions,categories,isInside);
        } else {
        	// Only an exact, case-sensitive not_authenticated marks the session as expired.
        	boolean isSessionExpired = ((status!=null) && (status.equals("not_authenticated")));
        	if(jObject!=null){
        		try{
        			if(!jObject.isNull("message")) {
        				// A null or missing message leaves the fallback text in place.
        				message = jObject.getString("message");
        			}	
        		}catch(Exception e){
        			e.printStackTrace();
        		}
        	}
        	// Also replaces an empty server message, not just a null one.
        	if(message==null || message.isEmpty())
        		message = "Invalid response from server";
        	if(callbacks!=null)
				callbacks.onNearbyError(isSessionExpired, message);
        }
    }
	
	public void fetchNearby(HashMap<String, String> params) {

		// Logs the outgoing parameters as a JSON string before the request starts.
		AppUtils.logLongMessage((new JSONObject(params)).toString());
        NearbyTask nearbyTask = new NearbyTask(params);
        // THREAD_POOL_EXECUTOR runs this request in parallel with other AsyncTasks rather than on
        // the default serial executor.
        nearbyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof NearbyCallbacks) {
			callbacks = (NearbyCallbacks) context;
		} else {
			throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across configuration changes, so a pending lookup delivers to the
		// activity attached when it completes.
		setRetainInstance(true);
	}
    
	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = null;
	}

}
