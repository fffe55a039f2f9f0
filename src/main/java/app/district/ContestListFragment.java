/*
 * Fetches a list of contest districts from the server on a background thread and hands the parsed
 * list to the hosting activity. fetchContests logs the query parameters and starts a
 * ContestListTask on the shared thread pool. The task performs a GET and, back on the main thread,
 * passes the raw reply to parseResponse. parseResponse reads the leading status character, then
 * the JSON status, and either reports onError or builds one District per object element and
 * reports onDistrictsLoaded with the server's total count. The host activity must implement
 * DistrictListener, which is held only between onAttach and onDetach, and the instance is retained
 * across configuration changes so a running task can deliver to the recreated activity.
 */
package app.district;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.base.AppUtils;
import app.model.District;
import app.network.ApiClient;

public class ContestListFragment extends Fragment {
    /**
     * Set only between onAttach and onDetach. Every report checks it for null, so a reply that
     * lands while no activity is attached is parsed and then silently discarded.
     */
    private DistrictListener callback;

    /**
     * Empty public constructor, which the framework needs in order to recreate the fragment.
     */
    public ContestListFragment(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across activity recreation, so a task still in flight reports to the
        // new activity once onAttach runs again.
        setRetainInstance(true);
    }

    /**
     * The raw map of query parameters goes to the GET unchanged. Each call starts an independent
     * task on the parallel thread pool, so replies from overlapping calls may arrive in any order.
     */
    public void fetchContests(HashMap params) {
        // The map is turned into a JSONObject only to log it.
        AppUtils.logLongMessage(new JSONObject(params).toString());
        new ContestListTask(params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Raw AsyncTask: doInBackground returns a String, and onPostExecute receives it as Object and
     * casts it back.
     */
    private class ContestListTask extends AsyncTask {
        private HashMap params;

        ContestListTask(HashMap params) {
            this.params = params;
        }

        @Override
        protected String doInBackground(Object... objects) {
            ApiClient client = new ApiClient("https://tours.example/api/v3/contest");
            // The reply string is expected to begin with a status character, which parseResponse
            // inspects before anything else.
            return client.sendGet(this.params, 1);
        }

        @Override
        protected void onPostExecute(Object o) {
            // onPostExecute runs on the main thread, so parsing and the listener calls below
            // happen there.
            handleResponse((String) o);
        }

        protected void handleResponse(String response) {
            // The base AsyncTask implementation is empty, so this call does not affect the result.
            super.onPostExecute(response);
            AppUtils.logLongMessage(response);
            parseResponse(response);
        }
    }

    /**
     * Expects a non-empty reply whose first character is a status flag; any character other than
     * '0' means a JSON body follows it. Every path ends in exactly one listener call when a
     * listener is attached.
     */
    private void parseResponse(String response) {
        if (response.charAt(0)=='0') { // a leading '0' marks a failed request, the rest is the message
            String message=response.substring(1);
            if (callback!=null) {
                callback.onError(false, message);
            }
            return;
        }
        // reaching this point means, response is a json object
        JSONObject jsonObject = null;
        String status = null;
        int totalCount = 0;
        String message=null;
        try {
            // The status character is dropped before parsing. If the body is not valid JSON,
            // jsonObject and status both stay null, and the error branch below reports the default
            // message.
            jsonObject = new JSONObject(response.substring(1));
            status=jsonObject.getString("status");
            // isNull also covers a missing key. If total_count holds a non-integer, getInt throws
            // after status has been read, so the request still counts as a success with totalCount
            // left at 0.
            if (jsonObject.isNull("total_count")) {
                totalCount=0;
            } else {
                totalCount=jsonObject.getInt("total_count");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        boolean notAuthenticated=false;
        // Case-insensitive: "Success" and "SUCCESS" both pass. The empty branch means success
        // simply falls through to the list parsing below.
        if (status!=null && status.toLowerCase().equals("success")) {
        } else {
            // Exact, case-sensitive match: "Not_Authenticated" leaves notAuthenticated false.
            if (status!=null && status.equals("not_authenticated")) {
                notAuthenticated=true;
            }
            if (jsonObject!=null) {
                try {
                    if (jsonObject.isNull("message")) {
                        message="Invalid response from server";
                    } else {
                        message=jsonObject.getString("message");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    message="Invalid response from server";
                }
            } else {
                message="Invalid response from server";
            }
            // Covers a server message that is present but empty, such as "message": "", which
            // would otherwise reach the listener as a blank error.
            if (message==null || message.isEmpty()) {
                message="Invalid response from server";
            }
            if (callback!=null) {
                callback.onError(notAuthenticated, message);
            }
            return;
        }

        JSONArray jsonDistricts = null;
        try {
            // A missing or non-array districts value is reported as an error rather than as an
            // empty list. An empty array instead yields an empty list.
            jsonDistricts=jsonObject.getJSONArray("districts");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonDistricts==null) {
            if (callback!=null) {
                callback.onError(false, "Invalid response from server");
            }
            return;
        }

        ArrayList<District> districtList=new ArrayList<District>();
        // Elements that are not JSON objects are skipped, so the list may be shorter than the
        // array.
        for (int i = 0; i < jsonDistricts.length(); i++) {
            JSONObject jsonDistrict=null;
            try {
                jsonDistrict = jsonDistricts.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jsonDistrict!=null) {
                District district=new District();
                // All scalar fields share one try. If one value cannot be read as the requested
                // type, the later fields in this block are not set, but the nested sections below
                // still run and the district is still added.
                try {
                    district.setDistrictId(jsonDistrict.isNull("district_id")?0:jsonDistrict.getInt("district_id"));
                    district.setName(jsonDistrict.isNull("district_name")?"":jsonDistrict.getString("district_name"));
                    district.setDescription(jsonDistrict.isNull("district_description")?"":jsonDistrict.getString("district_description"));
                    district.setLogo(jsonDistrict.isNull("district_logo")?"":jsonDistrict.getString("district_logo"));
                    district.setLogoThumb(jsonDistrict.isNull("district_logo_thumb")?"":jsonDistrict.getString("district_logo_thumb"));
                    district.setWelcomeMessage(jsonDistrict.isNull("welcome_message")?"":jsonDistrict.getString("welcome_message"));
                    district.setTotalVisits(jsonDistrict.isNull("total_visits")?0:jsonDistrict.getInt("total_visits"));
                    district.setState(jsonDistrict.isNull("state")?"":jsonDistrict.getString("state"));
                    district.setPropertyCount(jsonDistrict.isNull("property_count")?0:jsonDistrict.getInt("property_count"));
                    district.setEventCount(jsonDistrict.isNull("event_count")?0:jsonDistrict.getInt("event_count"));
                    district.setAbout(jsonDistrict.isNull("about")?"":jsonDistrict.getString("about"));
                    district.setRules(jsonDistrict.isNull("rules")?"":jsonDistrict.getString("rules"));
                    district.setPrizes(jsonDistrict.isNull("prizes")?"":jsonDistrict.getString("prizes"));
                    district.setRegister(jsonDistrict.isNull("register")?"":jsonDistrict.getString("register"));
                    district.setDistrictType(jsonDistrict.isNull("district_type")?"":jsonDistrict.getString("district_type"));
                    district.setContestParticipantsCount(jsonDistrict.isNull("contest_participants_count") ? 0 : jsonDistrict.getInt("contest_participants_count"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONObject jsonLocation=null;
                try {
                    // getJSONObject throws when location_details is missing or not an object. That
                    // is caught and logged, and the coordinates stay unset.
                    jsonLocation=jsonDistrict.getJSONObject("location_details");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonLocation!=null) {
                    try {
                        district.setLatitude(jsonLocation.isNull("latitude")?"":jsonLocation.getString("latitude"));
                        district.setLongitude(jsonLocation.isNull("longitude")?"":jsonLocation.getString("longitude"));
                        district.setRadius(jsonLocation.isNull("radius")?"":jsonLocation.getString("radius"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // Guarded by has(), so a district without a welcome screen skips this section
                    // without logging a stack trace. The outer catch also absorbs any unchecked
                    // exception raised while building the screen.
                    if (jsonDistrict.has("welcome_screen")) {
                        JSONObject jsonWelcomeScreen = null;
                        try {
                            jsonWelcomeScreen=jsonDistrict.getJSONObject("welcome_screen");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (jsonWelcomeScreen!=null) {
                            try {
                                District.MediaScreen welcomeScreen=new District.MediaScreen();
                                welcomeScreen.setImageUrl(jsonWelcomeScreen.isNull("image_url")?"":jsonWelcomeScreen.getString("image_url"));
                                welcomeScreen.setDetailsUrl(jsonWelcomeScreen.isNull("details_url")?"":jsonWelcomeScreen.getString("details_url"));
                                welcomeScreen.setAudio(jsonWelcomeScreen.isNull("audio")?"":jsonWelcomeScreen.getString("audio"));
                                welcomeScreen.setVideoUrl(jsonWelcomeScreen.isNull("video_url")?"":jsonWelcomeScreen.getString("video_url"));
                                district.setWelcomeScreen(welcomeScreen);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Same pattern as the welcome screen, filling a separate MediaScreen for the
                    // completion screen.
                    if (jsonDistrict.has("completion_screen")) {
                        JSONObject jsonCompletionScreen = null;
                        try {
                            jsonCompletionScreen=jsonDistrict.getJSONObject("completion_screen");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (jsonCompletionScreen!=null) {
                            try {
                                District.MediaScreen completionScreen = new District.MediaScreen();
                                completionScreen.setImageUrl(jsonCompletionScreen.isNull("image_url")?"":jsonCompletionScreen.getString("image_url"));
                                completionScreen.setDetailsUrl(jsonCompletionScreen.isNull("details_url")?"":jsonCompletionScreen.getString("details_url"));
                                completionScreen.setAudio(jsonCompletionScreen.isNull("audio")?"":jsonCompletionScreen.getString("audio"));
                                completionScreen.setVideoUrl(jsonCompletionScreen.isNull("video_url")?"":jsonCompletionScreen.getString("video_url"));
                                district.setCompletionScreen(completionScreen);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Coordinates are kept as strings, with "" for null values.
                if (jsonDistrict.has("starting_point")) {
                    JSONObject jsonStartingPoint = null;
                    try {
                        jsonStartingPoint=jsonDistrict.getJSONObject("starting_point");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (jsonStartingPoint!=null) {
                        try {
                            District.StartingPoint startingPoint=new District.StartingPoint();
                            startingPoint.setLatitude(jsonStartingPoint.isNull("latitude")?"":jsonStartingPoint.getString("latitude"));
                            startingPoint.setLongitude(jsonStartingPoint.isNull("longitude")?"":jsonStartingPoint.getString("longitude"));
                            district.setStartingPoint(startingPoint);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Added whether or not any of the sections above failed, so partially filled
                // districts reach the listener.
                districtList.add(district);
            }
        }

        if (callback!=null) {
            // totalCount is the top-level total_count value, not districtList.size(). The two can
            // differ, for instance when non-object elements were skipped.
            callback.onDistrictsLoaded(districtList, totalCount);
        }
    }

    /**
     * Implemented by the host activity. The flag passed to onError is true only for the exact
     * not_authenticated status.
     */
    public interface DistrictListener {
        void onDistrictsLoaded(ArrayList<District> districts, int totalCount);
        void onError(boolean notAuthenticated, String message);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast if the host does not implement DistrictListener, so a fragment added to the
        // wrong activity throws on attach instead of losing results.
        if (context instanceof DistrictListener) {
            this.callback = (DistrictListener) context;
        } else {
            throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the old activity while it is detached, for
        // example during rotation.
        this.callback = null;
    }
}
