/*
 * Tells the server that a contest district has started and turns the reply into a list of Property
 * entries for the hosting activity. startContest launches a ContestStartTask on the shared thread
 * pool, which sends a PUT with action contest_district_started to the district's URL; on the main
 * thread the reply goes to parseResponse. parseResponse checks the leading status character and
 * the JSON status, then builds one Property per object element. Entries typed "property" get full
 * property details, and every other type becomes a Property carrying a single Promo, with any
 * nested promos array appended to it. The host must implement PropertyListener, which is held only
 * while attached, and the instance is retained across configuration changes.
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
import app.model.Promo;
import app.model.Property;
import app.network.ApiClient;

public class ContestStartFragment extends Fragment {
    /**
     * Non-null only while attached. Replies that arrive while detached are parsed but not
     * delivered.
     */
    private PropertyListener listener;

    public ContestStartFragment(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across activity recreation, so an in-flight task can report to the new activity
        // after onAttach.
        setRetainInstance(true);
    }

    /**
     * Expects a non-empty reply whose first character is a status flag. Each path ends in one
     * listener call when a listener is attached.
     */
    private void parseResponse(String response) {
        AppUtils.logLongMessage("Response: " + response);
        if (response.charAt(0)=='0') { // a leading '0' marks a failed request, the rest is the message
            String message=response.substring(1);
            if (listener!=null) {
                listener.onError(false, message);
            }
            return;
        }
        // reaching this point means, response is a json object
        JSONObject jsonObject = null;
        String status = null;
        String message=null;
        try {
            // The status character is removed before parsing. Invalid JSON leaves jsonObject and
            // status null, which leads to the error branch.
            jsonObject = new JSONObject(response.substring(1));
            status=jsonObject.getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        boolean notAuthenticated = false;
        // Case-insensitive success check. On success, control falls through to the list parsing
        // below.
        if (status!=null && status.toLowerCase().equals("success")) {
        } else {
            // Case-sensitive: only the exact text not_authenticated sets the flag.
            notAuthenticated = status != null && status.equals("not_authenticated");
            // An empty message string is passed on unchanged here. Only a null or missing message,
            // an unreadable one, or unparseable JSON yields the default text.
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
            if (listener!=null) {
                listener.onError(notAuthenticated, message);
            }
            return;
        }

        JSONArray jsonProperties = null;
        try {
            jsonProperties=jsonObject.getJSONArray("property_list");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonProperties==null) {
            if (listener!=null) {
                // A missing property_list is reported with a null message, so the listener must
                // accept null here. An empty array instead yields an empty list.
                listener.onError(false, null);
            }
            return;
        }

        ArrayList<Property> propertyList=new ArrayList<Property>();
        // Non-object elements are skipped by the continue below.
        for (int i = 0; i < jsonProperties.length(); i++) {
            JSONObject jsonProperty = null;
            try {
                jsonProperty = jsonProperties.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonProperty==null) {
                continue;
            }

            Property property=new Property();
            // The id, the type and all type-specific fields share one try. A value of the wrong
            // type stops the rest of this block, yet the promos array below is still read and the
            // Property is still added.
            try {
                property.setId(jsonProperty.isNull("property_id") ? 0 : jsonProperty.getInt("property_id"));
                String type = jsonProperty.isNull("property_type") ? "" : jsonProperty.getString("property_type");
                property.setType(type);
                // A null or missing property_type becomes "", which fails this test and takes the
                // promo branch, as does any type other than "property".
                if (type.equals("property")) {
                    property.setName(jsonProperty.isNull("property_name") ? "" : jsonProperty.getString("property_name"));
                    property.setColorCode(jsonProperty.isNull("color_code") ? "" : jsonProperty.getString("color_code"));
                    property.setCategory(jsonProperty.isNull("category") ? "" : jsonProperty.getString("category"));
                    property.setAddress1(jsonProperty.isNull("address1") ? "" : jsonProperty.getString("address1"));
                    property.setAddress2(jsonProperty.isNull("address2") ? "" : jsonProperty.getString("address2"));
                    property.setCity(jsonProperty.isNull("city") ? "" : jsonProperty.getString("city"));
                    property.setDescription(jsonProperty.isNull("description") ? "" : jsonProperty.getString("description"));

                    String logo = jsonProperty.isNull("logo") ? "" : jsonProperty.getString("logo");
                    property.setLogo(logo);
                    // The logo goes into the image list ahead of the additional_images entries
                    // added below, even when it is "".
                    property.getAdditionalImages().add(logo);

                    property.setLogoThumb(jsonProperty.isNull("logo_thumb") ? "" : jsonProperty.getString("logo_thumb"));
                    property.setWebsite(jsonProperty.isNull("website") ? "" : jsonProperty.getString("website"));
                    property.setWeekdayOpeningTime(jsonProperty.isNull("weekday_opening_time") ? "" : jsonProperty.getString("weekday_opening_time"));
                    property.setWeekdayClosingTime(jsonProperty.isNull("weekday_closing_time") ? "" : jsonProperty.getString("weekday_closing_time"));
                    property.setWeekendOpeningTime(jsonProperty.isNull("weekend_opening_time") ? "" : jsonProperty.getString("weekend_opening_time"));
                    property.setWeekendClosingTime(jsonProperty.isNull("weekend_closing_time") ? "" : jsonProperty.getString("weekend_closing_time"));
                    property.setTotalLike(jsonProperty.isNull("total_like") ? 0 : jsonProperty.getInt("total_like"));

                    String isTour=jsonProperty.isNull("is_tour")?"":jsonProperty.getString("is_tour");
                    // Only "yes", in any letter case, counts as a tour. "no", "" or a null field
                    // give false.
                    property.setTour(! isTour.isEmpty() && isTour.equalsIgnoreCase("yes"));
                    property.setPhone(jsonProperty.isNull("phone")?"":jsonProperty.getString("phone"));
                    property.setDetailsUrl(jsonProperty.isNull("property_details_url")?"":jsonProperty.getString("property_details_url"));
                    property.setStopNumber(jsonProperty.isNull("stop_number")?"":jsonProperty.getString("stop_number"));
                    property.setAudio(jsonProperty.isNull("audio")?"":jsonProperty.getString("audio"));
                    property.setVideoUrl(jsonProperty.isNull("video_url")?"":jsonProperty.getString("video_url"));

                    if (jsonProperty.has("additional_images")) {
                        // If additional_images is present but not an array, this throws and ends
                        // the try block, so location_details below is skipped too.
                        JSONArray jsonAdditionalImages = jsonProperty.getJSONArray("additional_images");
                        if (jsonAdditionalImages!=null && jsonAdditionalImages.length()>0) {
                            for (int j = 0; j < jsonAdditionalImages.length(); j++) {
                                String image=jsonAdditionalImages.getString(j);
                                property.getAdditionalImages().add(image);
                            }
                        }
                    }

                    if (jsonProperty.has("location_details")) {
                        // has() is also true for an explicit JSON null; getJSONObject then throws
                        // and the coordinates stay unset.
                        JSONObject jsonLocationDetails = jsonProperty.getJSONObject("location_details");
                        if (jsonLocationDetails!=null) {
                            String latitude=jsonLocationDetails.isNull("latitude")? "" : jsonLocationDetails.getString("latitude");
                            String longitude=jsonLocationDetails.isNull("longitude")? "" : jsonLocationDetails.getString("longitude");
                            property.setLatitude(latitude);
                            property.setLongitude(longitude);
                        }
                    }
                } else {
                    // default branch for promo
                    Promo promo = new Promo();
                    promo.setId(jsonProperty.isNull("promo_id") ? 0 : jsonProperty.getInt("promo_id"));
                    promo.setTitle(jsonProperty.isNull("promo_title") ? "" : jsonProperty.getString("promo_title"));
                    promo.setImage(jsonProperty.isNull("promo_image") ? "" : jsonProperty.getString("promo_image"));
                    promo.setImageThumb(jsonProperty.isNull("promo_image_thumb") ? "" : jsonProperty.getString("promo_image_thumb"));
                    promo.setAdUrl(jsonProperty.isNull("ad_url") ? "" : jsonProperty.getString("ad_url"));
                    promo.setMessage(jsonProperty.isNull("message") ? "" : jsonProperty.getString("message"));
                    promo.setStartTime(jsonProperty.isNull("start_time") ? "" : jsonProperty.getString("start_time"));
                    promo.setEndTime(jsonProperty.isNull("end_time") ? "" : jsonProperty.getString("end_time"));
                    // Only redeem_status equal to 1 marks the promo redeemed; null, missing, 0 or
                    // 2 give false. A non-integer value throws into the catch below before the
                    // promo is added.
                    boolean redeemStatus=! jsonProperty.isNull("redeem_status") && jsonProperty.getInt("redeem_status") == 1;
                    promo.setRedeemed(redeemStatus);
                    // The promo is stored on the wrapping Property, whose property-specific fields
                    // are not set in this branch apart from id and type.
                    property.getPromos().add(promo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONArray jsonPromos=null;
            try {
                // Read for every element, whatever its type. A missing promos key throws and is
                // only logged, so such entries just get no extra promos.
                jsonPromos=jsonProperty.getJSONArray("promos");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jsonPromos!=null) {
                for (int j = 0; j < jsonPromos.length(); j++) {
                    JSONObject jsonPromo=null;
                    try {
                        jsonPromo=jsonPromos.getJSONObject(j);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (jsonPromo==null) {
                        continue;
                    }

                    Promo promo=new Promo();
                    try {
                        promo.setId(jsonPromo.isNull("promo_id")?0:jsonPromo.getInt("promo_id"));
                        promo.setTitle(jsonPromo.isNull("promo_title")?"":jsonPromo.getString("promo_title"));
                        promo.setTotalLikes(jsonPromo.isNull("total_likes")?0:jsonPromo.getInt("total_likes"));
                        promo.setTotalViews(jsonPromo.isNull("total_views")?0:jsonPromo.getInt("total_views"));
                        promo.setMessage(jsonPromo.isNull("message")?"":jsonPromo.getString("message"));
                        promo.setImage(jsonPromo.isNull("promo_image")?"":jsonPromo.getString("promo_image"));
                        promo.setImageThumb(jsonPromo.isNull("promo_image_thumb")?"":jsonPromo.getString("promo_image_thumb"));
                        promo.setLikeStatus(jsonPromo.isNull("like_status")?0:jsonPromo.getInt("like_status"));
                        promo.setAudio(jsonPromo.isNull("promo_audio")?"":jsonPromo.getString("promo_audio"));
                        boolean redeemStatus=! jsonPromo.isNull("redeem_status") && jsonPromo.getInt("redeem_status") == 1;
                        promo.setRedeemed(redeemStatus);
                        // Defaults to "no". The comparison lowercases first, so "YES" and "Yes"
                        // both mark the promo recurring.
                        String isRecurring=jsonPromo.isNull("is_recurring")?"no":jsonPromo.getString("is_recurring");
                        promo.setRecurring(isRecurring.toLowerCase().equals("yes"));
                        promo.setStartTime(jsonPromo.isNull("start_time")?"":jsonPromo.getString("start_time"));
                        promo.setEndTime(jsonPromo.isNull("end_time")?"":jsonPromo.getString("end_time"));
                        // Added only after every field was read, so a promo with any unreadable
                        // field is dropped entirely.
                        property.getPromos().add(promo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Added even when earlier reads failed, so the list holds one entry per object element
            // of property_list.
            propertyList.add(property);
        }

        if (listener!=null) {
            listener.onPropertiesLoaded(propertyList);
        }
    }

    /**
     * Implemented by the host activity. onError may receive a null message when property_list is
     * absent.
     */
    public interface PropertyListener {
        void onPropertiesLoaded(ArrayList<Property> properties);
        void onError(boolean notAuthenticated, String message);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws on attach when the host does not implement PropertyListener.
        if (context instanceof PropertyListener) {
            this.listener=(PropertyListener) context;
        } else {
            throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference while detached.
        listener=null;
    }


    /**
     * Each call starts its own task on the parallel thread pool, so repeated calls send repeated
     * PUTs.
     */
    public void startContest(int districtId) {
        new ContestStartTask(districtId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class ContestStartTask extends AsyncTask {
        private int districtId;
        public ContestStartTask(int districtId) {
            this.districtId=districtId;
        }

        @Override
        protected String doInBackground(Object... objects) {
            // The district id becomes the last path segment, and the action value travels in the
            // map handed to sendPut.
            ApiClient client = new ApiClient("https://tours.example/api/v3/district/" + districtId);
            HashMap map = new HashMap();
            map.put("action", "contest_district_started");
            return client.sendPut(map, 3);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread. The cast holds because doInBackground returns a String.
            handleResponse((String) o);
        }

        protected void handleResponse(String response) {
            // The base implementation is empty, so only parseResponse affects the outcome.
            super.onPostExecute(response);
            parseResponse(response);
        }
    }
}
