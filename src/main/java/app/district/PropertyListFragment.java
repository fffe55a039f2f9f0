/*
 * Loads one district's properties and promos from the server and reports the district details, an
 * optional ad, the parsed list and two server-side counts to the hosting activity. fetchProperties
 * logs its parameters and starts a LoadTask on the shared thread pool. The task performs a GET,
 * and on the main thread postResult logs the reply and passes it to handleResponse. handleResponse
 * splits on the leading status character and then on the JSON status; on success it builds each
 * Property, wrapping non-property entries as a Property holding one Promo and appending any nested
 * promos. The host activity must implement TaskCallbacks, which is held only while attached, and
 * the retained instance lets a running task report to a recreated activity.
 */
package app.district;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.fragment.app.Fragment;
import app.base.AppUtils;
import app.model.Ad;
import app.model.District;
import app.model.Promo;
import app.model.Property;
import app.network.ApiClient;

/**
 * Only the attached activity receives results. Nothing is cached, so a reply that arrives while
 * the fragment is detached is lost.
 */
public class PropertyListFragment extends Fragment {
    /**
     * Callback interface through which the fragment will report the
     * task's results back to the Activity.
     */
    public interface TaskCallbacks {
        /**
         * district, propertyList and ad can each be null when their part of a successful reply is
         * missing or has the wrong JSON type. Both counts default to 0.
         */
        void onPropertiesLoaded(District district, ArrayList<Property> propertyList, Ad ad, int totalPromos, int totalProperties);
        /**
         * invalidAuth is true only for the exact, case-sensitive status not_authenticated.
         */
        void onError(boolean invalidAuth, String message);
    }

    /**
     * Set in onAttach and cleared in onDetach. Every delivery checks it for null first.
     */
    private TaskCallbacks callbacks;

    /**
     * The raw map goes to the GET as is. Calls are not deduplicated, and replies from overlapping
     * calls may arrive in any order because the pool runs tasks in parallel.
     */
    public void fetchProperties(HashMap params) {
        AppUtils.logLongMessage(params.toString());
        new LoadTask(params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Suppresses the lint warning about a non-static inner task. The task keeps an implicit
     * reference to this fragment, not to the activity, and reaches the activity only through
     * callbacks.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadTask extends AsyncTask {
        private HashMap params;

        LoadTask(HashMap params) {
            this.params = params;
        }

        @Override
        protected String doInBackground(Object[] objects) {
            // The reply is handed back unchanged and must begin with the status character that
            // handleResponse checks.
            String url = "https://districts.example/api/v3/property";
            return new ApiClient(url).sendGet(params, 1);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread, so parsing and callbacks happen there. The cast holds
            // because doInBackground returns a String.
            postResult((String) o);
        }

        protected void postResult(String result) {
            // The base AsyncTask method is empty; logging and parsing follow.
            super.onPostExecute(result);
            AppUtils.logLongMessage(result);
            handleResponse(result);
        }
    }

    /**
     * Requires a non-empty result. Each branch ends in at most one callback, and in none when no
     * activity is attached.
     */
    private void handleResponse(String result) {
        /*
        NOTE: The first character of the result indicates the status.
        If it is a 0 an error occurred, otherwise the request succeeded.
        The rest of the string after the first character contains the result
         */

        char c = result.charAt(0);
        if (c == '0') {
            // error occurred
            String errorMessage = result.substring(1);
            if (callbacks != null) {
                callbacks.onError(false, errorMessage);
            }
        } else {
            JSONObject responseObject = null;
            String status = null;
            int totalProperties = 0, totalPromos = 0;

            try {
                // If the body is not valid JSON, status stays null, and the error branch below
                // reports the default message with invalidAuth false.
                responseObject = new JSONObject(result.substring(1));
                status = responseObject.getString("status");
                // Both counts are read after status. A non-integer total_count leaves both counts
                // at 0 while the reply still counts as a success; a bad total_promo_count leaves
                // only totalPromos at 0.
                totalProperties = (responseObject.isNull("total_count") ? 0 : responseObject.getInt("total_count"));
                totalPromos = (responseObject.isNull("total_promo_count") ? 0 : responseObject.getInt("total_promo_count"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Case-insensitive: "Success" passes. status is non-null only when responseObject was
            // built, so the code below uses responseObject without a null check.
            if (status != null && status.toLowerCase().equals("success")) {
                // successful response
                JSONObject districtObj = null;
                try {
                    // A missing or non-object district_details leaves district null in the
                    // callback.
                    districtObj = responseObject.getJSONObject("district_details");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                District district = null;

                if (districtObj != null) {
                    district = new District();

                    // One try covers all scalar district fields. The first unreadable value stops
                    // the rest, but location parsing below still runs on the same district.
                    try {
                        district.setDistrictId(districtObj.isNull("district_id") ? 0 :
                                districtObj.getInt("district_id"));
                        district.setDistrictType(districtObj.isNull("district_type") ? "" :
                                districtObj.getString("district_type"));
                        district.setDistrictName(districtObj.isNull("district_name") ? "" :
                                districtObj.getString("district_name"));
                        district.setDescription(districtObj.isNull("district_description") ? "" :
                                districtObj.getString("district_description"));
                        district.setLogo(districtObj.isNull("district_logo") ? "" : districtObj.getString("district_logo"));
                        district.setLogoThumb(districtObj.isNull("district_logo_thumb") ? "" :
                                districtObj.getString("district_logo_thumb"));
                        district.setWelcomeMessage(districtObj.isNull("welcome_message") ? "" :
                                districtObj.getString("welcome_message"));
                        district.setState(districtObj.isNull("state") ? "" : districtObj.getString("state"));
                        district.setDetailsUrl(districtObj.isNull("district_details_url") ? "" :
                                districtObj.getString("district_details_url"));
                        district.setTotalVisits(districtObj.isNull("total_visits") ? 0 :
                                districtObj.getInt("total_visits"));
                        district.setPropertyCount(districtObj.isNull("property_count") ? 0 :
                                districtObj.getInt("property_count"));
                        district.setPromoCount(districtObj.isNull("promo_count") ? 0 :
                                districtObj.getInt("promo_count"));
                        district.setTotalLikes(districtObj.isNull("total_likes") ? 0 : districtObj.getInt("total_likes"));
                        district.setEventCount(districtObj.isNull("event_count") ? 0 : districtObj.getInt("event_count"));
                        district.setContestParticipantsCount(districtObj.isNull("contest_participants_count") ? 0 :
                                districtObj.getInt("contest_participants_count"));
                        district.setAbout(districtObj.isNull("about") ? "" : districtObj.getString("about"));
                        district.setRules(districtObj.isNull("rules") ? "" : districtObj.getString("rules"));
                        district.setPrizes(districtObj.isNull("prizes") ? "" : districtObj.getString("prizes"));
                        district.setRegister(districtObj.isNull("register") ? "" : districtObj.getString("register"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONObject locationObject = null;

                    try {
                        // Throws when location_details is missing or not an object, leaving
                        // latitude and longitude unset.
                        locationObject = districtObj.getJSONObject("location_details");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (locationObject != null) {
                        try {
                            district.setLatitude(locationObject.isNull("latitude") ? "" :
                                    locationObject.getString("latitude"));
                            district.setLongitude(locationObject.isNull("longitude") ? "" :
                                    locationObject.getString("longitude"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                Ad ad = null;
                JSONObject adObject = null;

                try {
                    // The ads object is optional, and without it ad stays null. A partly readable
                    // ad is still delivered, with the fields after the failing one left unset.
                    adObject = responseObject.getJSONObject("ads");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (adObject != null) {
                    ad = new Ad();

                    try {
                        ad.setPromoId(adObject.isNull("promo_id") ? 0 : adObject.getInt("promo_id"));
                        ad.setPromoTitle(adObject.isNull("promo_title") ? "" : adObject.getString("promo_title"));
                        ad.setAdUrl(adObject.isNull("ad_url") ? "" : adObject.getString("ad_url"));
                        ad.setMessage(adObject.isNull("message") ? "" : adObject.getString("message"));
                        ad.setPromoImage(adObject.isNull("promo_image") ? "" : adObject.getString("promo_image"));
                        ad.setStartTime(adObject.isNull("start_time") ? "" : adObject.getString("start_time"));
                        ad.setEndTime(adObject.isNull("end_time") ? "" : adObject.getString("end_time"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                JSONArray propertyResArray = null;

                try {
                    // Without property_list, propertyList stays null rather than empty, and
                    // onPropertiesLoaded still runs with null.
                    propertyResArray = responseObject.getJSONArray("property_list");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ArrayList<Property> propertyList = null;

                if (propertyResArray != null) {
                    propertyList = new ArrayList<>();

                    for (int i = 0; i < propertyResArray.length(); i++) {
                        JSONObject propertyResObject = null;

                        try {
                            // Non-object elements are skipped, so the list may be shorter than the
                            // array.
                            propertyResObject = propertyResArray.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (propertyResObject != null) {
                            Property property = new Property();
                            String propertyType = null;

                            // If property_id cannot be read as an int, propertyType is never
                            // assigned and both type branches below are skipped.
                            try {
                                property.setPropertyId(propertyResObject.isNull("property_id") ? 0 :
                                        propertyResObject.getInt("property_id"));
                                propertyType = (propertyResObject.isNull("property_type") ? "" :
                                        propertyResObject.getString("property_type"));
                                property.setPropertyType(propertyType);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // an unreadable type skips the type-specific fields
                            if (propertyType != null && propertyType.equals("property")) {
                                try {
                                    property.setPropertyName(propertyResObject.isNull("property_name") ? "" :
                                            propertyResObject.getString("property_name"));
                                    property.setColorCode(propertyResObject.isNull("color_code") ? "" :
                                            propertyResObject.getString("color_code"));
                                    property.setCategory(propertyResObject.isNull("category") ? "" :
                                            propertyResObject.getString("category"));
                                    property.setAddress1(propertyResObject.isNull("address1") ? "" :
                                            propertyResObject.getString("address1"));
                                    property.setAddress2(propertyResObject.isNull("address2") ? "" :
                                            propertyResObject.getString("address2"));
                                    property.setCity(propertyResObject.isNull("city") ? "" :
                                            propertyResObject.getString("city"));
                                    property.setDescription(propertyResObject.isNull("description") ? "" :
                                            propertyResObject.getString("description"));
                                    String logo = propertyResObject.isNull("logo") ? "" :
                                            propertyResObject.getString("logo");
                                    property.setLogo(logo);
                                    // The logo goes into the image list before the
                                    // additional_images entries, even when it is "".
                                    property.getImages().add(logo);
                                    property.setLogoThumb(propertyResObject.isNull("logo_thumb") ? "" :
                                            propertyResObject.getString("logo_thumb"));
                                    property.setWebsite(propertyResObject.isNull("website") ? "" :
                                            propertyResObject.getString("website"));

                                    // total_likes is read as text and parsed: "42" gives 42. Text
                                    // that is not an integer, such as "4.5" or "abc", logs the
                                    // NumberFormatException and leaves 0, and a null or missing
                                    // value uses "0".
                                    String totalLikesStr = (propertyResObject.isNull("total_likes") ? "0"
                                            : propertyResObject.getString("total_likes"));
                                    int totalLikes = 0;

                                    if (totalLikesStr != null && !totalLikesStr.isEmpty()) {
                                        try {
                                            totalLikes = Integer.parseInt(totalLikesStr);
                                        } catch (NumberFormatException ex) {
                                            ex.printStackTrace();
                                        }
                                    }

                                    property.setTotalLikes(totalLikes);
                                    property.setPromoCount(propertyResObject.isNull("promo_count") ? 0 :
                                            propertyResObject.getInt("promo_count"));
                                    // Only "yes", in any letter case, marks a tour. The isNull
                                    // check keeps getString from being called on an explicit null.
                                    boolean is_tour = (!propertyResObject.isNull("is_tour") &&
                                            propertyResObject.getString("is_tour").equalsIgnoreCase("yes")) ?
                                            true : false;
                                    property.setTour(is_tour);
                                    property.setPhone(propertyResObject.isNull("phone") ? "" :
                                            propertyResObject.getString("phone"));
                                    property.setDetailsUrl(propertyResObject.isNull("property_details_url") ? "" :
                                            propertyResObject.getString("property_details_url"));
                                    property.setLikeStatus(propertyResObject.isNull("like_status") ? 0 :
                                            propertyResObject.getInt("like_status"));
                                    // False for null or missing. Otherwise getBoolean decides, and
                                    // a value it cannot read as a boolean throws, ending this try
                                    // block before claim_url and the images.
                                    property.setParticipating(!propertyResObject.isNull("is_participating") &&
                                            propertyResObject.getBoolean("is_participating"));
                                    property.setClaimUrl(propertyResObject.isNull("claim_url") ? "" :
                                            propertyResObject.getString("claim_url"));

                                    if (propertyResObject.has("additional_images")) {
                                        // If additional_images is present but not an array, this
                                        // throws and skips location_details below.
                                        JSONArray additionalImages = propertyResObject.getJSONArray("additional_images");

                                        if (additionalImages != null && additionalImages.length() > 0) {
                                            for (int a = 0; a < additionalImages.length(); a++) {
                                                String image = additionalImages.getString(a);
                                                property.getImages().add(image);
                                            }
                                        }
                                    }

                                    if (propertyResObject.has("location_details")) {
                                        // has() also matches an explicit JSON null, for which
                                        // getJSONObject throws and the coordinates stay unset.
                                        JSONObject locationObj = propertyResObject.getJSONObject("location_details");

                                        if (locationObj != null) {
                                            String lat = (locationObj.isNull("latitude") ? "" :
                                                    locationObj.getString("latitude"));
                                            String lng = (locationObj.isNull("longitude") ? "" :
                                                    locationObj.getString("longitude"));

                                            property.setLatitude(lat);
                                            property.setLongitude(lng);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else if (propertyType != null) {
                                Promo promo = null;

                                try {
                                    promo = new Promo();
                                    promo.setPromoId(propertyResObject.isNull("promo_id") ? 0 :
                                            propertyResObject.getInt("promo_id"));
                                    promo.setPromoTitle(propertyResObject.isNull("promo_title") ? "" :
                                            propertyResObject.getString("promo_title"));
                                    promo.setPromoImage(propertyResObject.isNull("promo_image") ? "" :
                                            propertyResObject.getString("promo_image"));
                                    promo.setPromoImageThumb(propertyResObject.isNull("promo_image_thumb") ? "" :
                                            propertyResObject.getString("promo_image_thumb"));
                                    promo.setAdUrl(propertyResObject.isNull("ad_url") ? "" :
                                            propertyResObject.getString("ad_url"));
                                    promo.setMessage(propertyResObject.isNull("message") ? "" :
                                            propertyResObject.getString("message"));
                                    promo.setStartTime(propertyResObject.isNull("start_time") ? "" :
                                            propertyResObject.getString("start_time"));
                                    promo.setEndTime(propertyResObject.isNull("end_time") ? "" :
                                            propertyResObject.getString("end_time"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // Reset so that a promo with any unreadable field is discarded
                                    // rather than attached half-filled.
                                    promo = null;
                                }

                                if (promo != null) {
                                    boolean redeemed = false;

                                    try {
                                        // Only redeem_status equal to 1 marks the promo redeemed;
                                        // null, missing or any other integer gives false. A
                                        // non-integer value throws before the add, so that promo
                                        // is dropped.
                                        if (!propertyResObject.isNull("redeem_status")) {
                                            int redeemStatus = propertyResObject.getInt("redeem_status");

                                            if (redeemStatus == 1) {
                                                redeemed = true;
                                            }
                                        }

                                        promo.setRedeemed(redeemed);
                                        // The promo lives on the wrapping Property, whose
                                        // property-specific fields are not filled in this branch.
                                        property.getPromos().add(promo);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // fetch the promos
                            JSONArray promoResArray = null;

                            try {
                                // Read for every element, whatever its type. A missing promos key
                                // throws and is only logged.
                                promoResArray = propertyResObject.getJSONArray("promos");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (promoResArray != null) {
                                for (int j = 0; j < promoResArray.length(); j++) {
                                    JSONObject promoResObj = null;

                                    try {
                                        promoResObj = promoResArray.getJSONObject(j);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    if (promoResObj != null) {
                                        Promo promo = new Promo();

                                        try {
                                            promo.setPromoId(promoResObj.isNull("promo_id") ? 0 :
                                                    promoResObj.getInt("promo_id"));
                                            promo.setPromoTitle(promoResObj.isNull("promo_title") ? "" :
                                                    promoResObj.getString("promo_title"));
                                            promo.setTotalLikes(promoResObj.isNull("total_likes") ? 0 :
                                                    promoResObj.getInt("total_likes"));
                                            promo.setTotalViews(promoResObj.isNull("total_views") ? 0 :
                                                    promoResObj.getInt("total_views"));
                                            promo.setMessage(promoResObj.isNull("message") ? "" :
                                                    promoResObj.getString("message"));
                                            promo.setPromoImage(promoResObj.isNull("promo_image") ? "" :
                                                    promoResObj.getString("promo_image"));
                                            promo.setPromoImageThumb(promoResObj.isNull("promo_image_thumb") ? "" :
                                                    promoResObj.getString("promo_image_thumb"));
                                            promo.setLikeStatus(promoResObj.isNull("like_status") ? 0 :
                                                    promoResObj.getInt("like_status"));
                                            promo.setPromoAudio(promoResObj.isNull("promo_audio") ? "" :
                                                    promoResObj.getString("promo_audio"));

                                            // Lowercased after defaulting to "no", so "Yes" and
                                            // "YES" both set recurring to true.
                                            String recurrentStatusStr = (promoResObj.isNull("is_recurring") ? "no" :
                                                    promoResObj.getString("is_recurring")).toLowerCase();

                                            promo.setRecurring(recurrentStatusStr.equals("yes") ? true : false);
                                            promo.setStartTime(promoResObj.isNull("start_time") ? "" :
                                                    promoResObj.getString("start_time"));
                                            promo.setEndTime(promoResObj.isNull("end_time") ? "" :
                                                    promoResObj.getString("end_time"));

                                            // The conditional applies to the whole && expression,
                                            // so this is true only when redeem_status equals 1.
                                            boolean redeemed = (!promoResObj.isNull("redeem_status") &&
                                                    promoResObj.getInt("redeem_status") == 1 ? true : false);

                                            promo.setRedeemed(redeemed);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // This add sits outside the try, unlike the single promo
                                        // above, so a promo whose fields fail midway is still
                                        // attached with the remaining fields unset.
                                        property.getPromos().add(promo);
                                    }
                                }
                            }

                            // Every object element yields a Property, however many of its reads
                            // failed.
                            propertyList.add(property);
                        }
                    }
                }

                if (callbacks != null) {
                    // propertyList may be null here, as may district and ad.
                    callbacks.onPropertiesLoaded(district, propertyList, ad, totalPromos, totalProperties);
                }
            } else {
                // Exact, case-sensitive match. Any other non-success status, or no status at all,
                // reports false.
                boolean invalidAuth = (status != null && status.equals("not_authenticated"));
                // Used when there is no JSON body, no message key, or a message that cannot be
                // read. An empty message string from the server is passed on as is.
                String message = "Invalid response from server";

                if (responseObject != null) {
                    try {
                        if (!responseObject.isNull("message")) {
                            message = responseObject.getString("message");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (callbacks != null) {
                    callbacks.onError(invalidAuth, message);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so an in-flight LoadTask still reaches the new
        // activity through onAttach.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Rejects hosts that do not implement TaskCallbacks before any result can be delivered.
        if (!(context instanceof TaskCallbacks)) {
            throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
        }

        // Hold a reference to the parent Activity so we can report the
        // task's results. The Android framework
        // will pass us a reference to the newly created Activity after
        // each configuration change.
        callbacks = (TaskCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that results finishing while the fragment is detached are dropped instead of
        // reaching a destroyed activity.
        callbacks = null;
    }
}
