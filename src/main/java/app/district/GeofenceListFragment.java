/*
 * Loads districts from the server and hands them to the host activity as District objects,
 * together with the server's total count. fetchDistricts logs the request parameters and starts
 * DistrictTask, which performs a GET on a pool thread. Its reply reaches handleResponse on the
 * main thread. handleResponse separates a '0'-marked failure, a non-success status, and a missing
 * or malformed districts block, then calls at most one DistrictCallbacks method. The callbacks
 * field follows attach and detach, and the retained instance lets a reply outlive activity
 * re-creation.
 */
package app.district;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.AppUtils;
import app.model.District;
import app.network.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceListFragment extends Fragment {
	public interface DistrictCallbacks {

	    void onDistrictsLoaded(ArrayList<District> districts, int totalCount);

	    void onDistrictsError(boolean isSessionExpired,String message);
	}

	/**
	 * Null while detached; each delivery is skipped in that state.
	 */
	private DistrictCallbacks callbacks;
	/**
	 * Kept on the fragment. A null or missing total_count sets it to 0, while a value that cannot
	 * be read as an int leaves the previous request's count in place.
	 */
	private int totalCount = 0;
	
	private class DistrictTask extends AsyncTask<HashMap<String, String>, Void, String> {

		private HashMap<String, String> params;
		
		DistrictTask(HashMap<String, String> params)
		{
			this.params = params;
		}
		
        protected String doInBackground(HashMap<String, String> ... param) {
    		ApiClient apiClient = new ApiClient("https://api.example/api/v3/district");
    		// The varargs passed to executeOnExecutor are ignored; the request uses the map given
    		// to the constructor.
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
        // Starts as the fallback text so every error path has a message even when the body carries
        // none.
        String message = "Invalid response from server";
        String status = null;
        JSONObject jObject = null;

        // A leading '0' marks a failed request; the rest is the error text.
        if (response.charAt(0) == '0') {
            message = response.substring(1);
            if (callbacks != null) {
                callbacks.onDistrictsError(false,message);
            }
            return;
        }

        try {
            jObject = new JSONObject(response.substring(1));
            // getString throws when status is missing, which leaves status null so the error
            // branch below is taken.
            status = jObject.getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The success match ignores case, but only an exact, case-sensitive not_authenticated
        // marks the session as expired.
        if (status == null || !status.toLowerCase().equals("success")) {
            boolean isSessionExpired = ((status != null) && (status.equals("not_authenticated")));
            if (jObject != null) {
                try {
                    if (!jObject.isNull("message")) {
                        message = jObject.getString("message");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Also replaces an empty server message, not just a null one.
            if (message == null || message.isEmpty()) {
                message = "Invalid response from server";
            }
            if (callbacks != null) {
                callbacks.onDistrictsError(isSessionExpired,message);
            }
            return;
        }

        ArrayList<District> districts = new ArrayList<District>();

        JSONObject districtObject = null;
        try {
            // A success reply without a districts object falls through to the generic error at the
            // end.
            districtObject = jObject.getJSONObject("districts");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(districtObject!=null){

            try {
                totalCount = districtObject.isNull("total_count") ? 0 : districtObject.getInt("total_count");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONArray dataArray = null;
            try {
                // A districts object without a data array also ends in the generic error, even
                // after total_count was read.
                dataArray = districtObject.getJSONArray("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(dataArray!=null){
                // Entries that are not objects are skipped. An entry whose fields fail to parse is
                // still added, carrying only the fields set before the failing one.
                for (int i = 0; i < dataArray.length(); i++) {

                    JSONObject districtJson = null;
                    try {
                        districtJson = dataArray.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (districtJson != null) {

                        District districtInfo =  new District();
                        try {
                            // Null or missing fields default to 0 or an empty string. For example,
                            // {"district_id":7} yields id 7 with an empty name and description.
                            districtInfo.setDistrictId(districtJson.isNull("district_id") ? 0 : districtJson.getInt("district_id"));
                            districtInfo.setDistrictName(districtJson.isNull("district_name") ? "" : districtJson.getString("district_name"));
                            districtInfo.setDistrictDescription(districtJson.isNull("district_description") ? "" : districtJson.getString("district_description"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        JSONObject locationJson = null;
                        try {
                            // Without location_details, the latitude, longitude and radius setters
                            // are never called for this District.
                            locationJson = districtJson.getJSONObject("location_details");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (locationJson != null) {
                            try {
                                districtInfo.setLatitude(locationJson.isNull("latitude") ? "" : locationJson.getString("latitude"));
                                districtInfo.setLongitude(locationJson.isNull("longitude") ? "" : locationJson.getString("longitude"));
                                districtInfo.setRadius(locationJson.isNull("radius") ? "" : locationJson.getString("radius"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }



                        districts.add(districtInfo);
                    }
                }
                if (callbacks != null) {
                    // An empty data array still counts as success and delivers an empty list with
                    // the total count.
                    callbacks.onDistrictsLoaded(districts,totalCount);
                }
                return;
            }


        }

        if (message == null || message.isEmpty()) {
            message = "Invalid response from server";
        }
        if (callbacks != null) {
            // Reached when the districts object or its data array is missing; isSessionExpired is
            // false because the status was success.
            callbacks.onDistrictsError(false,message);
        }

    }
	
	public void fetchDistricts(HashMap<String, String> params) {

		// Logs the outgoing parameters as a JSON string before the request starts.
		AppUtils.logLongMessage((new JSONObject(params)).toString());
        DistrictTask districtTask = new DistrictTask(params);
        districtTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof DistrictCallbacks) {
			callbacks = (DistrictCallbacks) context;
		} else {
			throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across configuration changes, so the pending task delivers to
		// whichever activity is attached when it finishes.
		setRetainInstance(true);
	}
    
	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = null;
	}

}
