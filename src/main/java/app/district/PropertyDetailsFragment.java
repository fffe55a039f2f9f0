/*
 * Loads one property's details from the server on a background thread and hands the parsed result
 * to the hosting activity. fetchProperty builds the request parameters from shared location and
 * session state, then starts FetchPropertyTask. That task's doInBackground performs the GET, and
 * its onPostExecute, back on the main thread, passes the raw reply to handleResponse.
 * handleResponse reads a one-character prefix, parses the rest as JSON into a Property with its
 * images and promos plus an optional Ad, and reports through DetailsCallbacks. The fragment is
 * retained across configuration changes, and each callback call is skipped when no activity is
 * attached.
 */
package app.district;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.AppUtils;
import app.model.Ad;
import app.model.Promo;
import app.model.Property;
import app.network.ApiClient;

import com.melleza.core.AppContext;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyDetailsFragment extends Fragment {

    /**
     * Set from the attached activity in onAttach and cleared in onDetach, so it is null while
     * detached and every use checks it first.
     */
    private DetailsCallbacks callbacks;

    /**
     * Implemented by the hosting activity; both methods are called on the main thread from the
     * task's onPostExecute.
     */
    public interface DetailsCallbacks {
        /**
         * property is null when the reply has no readable property_details object, and ad is null
         * when it has no readable ads object.
         */
        void onPropertyLoaded(Property property, Ad ad);
        /**
         * not_auth is true only for a server status of exactly not_authenticated; a failure
         * signalled by the '0' prefix always passes false.
         */
        void onError(boolean not_auth, String errorMessage);
    }

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public PropertyDetailsFragment() {
    }

    public void fetchProperty(int propertyId, String promoId) {
        HashMap<String, String> requestParams = new HashMap<>();

        // Coordinates are sent only when known; a null or empty value leaves the key out rather
        // than sending a blank.
        if (AppContext.currentLatitude != null && !AppContext.currentLatitude.equals("")) {
            requestParams.put("latitude", AppContext.currentLatitude);
        }
        if (AppContext.currentLongitude != null && !AppContext.currentLongitude.equals("")) {
            requestParams.put("longitude", AppContext.currentLongitude);
        }
        // Session id and token are added without checks, so a session must exist before this is
        // called.
        requestParams.put("login-user-id", AppContext.getSession().getId());
        requestParams.put("X-Auth-Token", AppContext.getAuthToken());

        // Add promo ID if provided
        if (promoId != null && !promoId.isEmpty()) {
            requestParams.put("property-promo-id", promoId);
        }

        // Keep the auth token out of the log.
        HashMap<String, String> loggedParams = new HashMap<>(requestParams);
        loggedParams.remove("X-Auth-Token");
        AppUtils.logLongMessage(new JSONObject(loggedParams).toString());

        // Runs on the shared thread pool rather than the serial default, so several fetches can
        // run at once and finish in any order.
        new FetchPropertyTask(propertyId, requestParams).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time so that later code can use callbacks without a type check.
        if (!(context instanceof DetailsCallbacks)) {
            throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
        }
        callbacks = (DetailsCallbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain this fragment across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps replies from reaching a destroyed activity; a reply that
        // arrives while detached is discarded.
        callbacks = null;
    }

    /**
     * Raw AsyncTask: parameters and result travel as Object, so onPostExecute casts the String
     * that doInBackground returns.
     */
    private class FetchPropertyTask extends AsyncTask {
        private int propertyId;
        private HashMap requestParams;

        FetchPropertyTask(int propertyId, HashMap requestParams) {
            this.propertyId = propertyId;
            this.requestParams = requestParams;
        }

        @Override
        protected String doInBackground(Object... objects) {
            // The property id forms the last path segment, and the parameter map, token included,
            // is handed to sendGet.
            ApiClient client = new ApiClient("https://service.example/api/v3/property/" + propertyId);
            return client.sendGet(requestParams, 1);
        }

        /**
         * Runs only from onPostExecute, so it is on the main thread; it logs the whole raw reply
         * before parsing it.
         */
        protected void handleResult(String result) {
            super.onPostExecute(result);
            AppUtils.logLongMessage(result);

            handleResponse(result);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((String)o);
        }
    }

    private void handleResponse(String result) {
        // Replies carry a one-character prefix: '0' marks a failure whose remaining text is the
        // message, and any other first character means the rest is JSON. For example, "0Timeout"
        // leads to onError(false, "Timeout").
        if (result.charAt(0) == '0') {
            String errorString = result.substring(1);
            if (callbacks != null) {
                callbacks.onError(false, errorString);
            }
        } else {
            JSONObject resultObject = null;
            String resultStatus = null;
            // Fallback reported when the error reply has no message or cannot be parsed.
            String resultMessage = "Invalid response from server";

            try {
                // A parse failure here leaves resultStatus null, which sends control to the error
                // branch with the fallback message.
                resultObject = new JSONObject(result.substring(1));
                resultStatus = resultObject.getString("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The success test ignores case, so "SUCCESS" and "Success" also pass.
            if (resultStatus != null && resultStatus.toLowerCase().equals("success")) {
                JSONObject propertyJSON = null;
                JSONObject adsJSON = null;
                try {
                    propertyJSON = resultObject.getJSONObject("property_details");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Stays null when property_details is missing or is not an object; the callback
                // then receives a null property.
                Property property = null;
                if (propertyJSON != null) {
                    Promo promo;
                    property = new Property();
                    try {
                        // Each field falls back to 0, an empty string or false when it is null. A
                        // present field of the wrong type throws, and the catch below then stops
                        // filling the later fields while keeping those already set.
                        property.setPropertyId(propertyJSON.isNull("property_id") ? 0 : propertyJSON.getInt("property_id"));
                        property.setPropertyName(propertyJSON.isNull("property_name") ? "" : propertyJSON.getString("property_name"));
                        property.setColorCode(propertyJSON.isNull("color_code") ? "" : propertyJSON.getString("color_code"));
                        property.setAddress1(propertyJSON.isNull("address1") ? "" : propertyJSON.getString("address1"));
                        property.setAddress2(propertyJSON.isNull("address2") ? "" : propertyJSON.getString("address2"));
                        property.setCategory(propertyJSON.isNull("category") ? "" : propertyJSON.getString("category"));
                        property.setCity(propertyJSON.isNull("city") ? "" : propertyJSON.getString("city"));
                        property.setDescription(propertyJSON.isNull("description") ? "" : propertyJSON.getString("description"));
                        // The logo becomes the first entry in the image list, ahead of any
                        // additional images.
                        String propertyImage = propertyJSON.isNull("logo") ? "" : propertyJSON.getString("logo");
                        property.setLogo(propertyImage);
                        property.getImages().add(propertyImage);
                        property.setWebsite(propertyJSON.isNull("website") ? "" : propertyJSON.getString("website"));
                        // total_likes is read as a string and parsed, so "12" becomes 12, while a
                        // value that cannot be parsed leaves 0.
                        String propertyLikes = propertyJSON.isNull("total_likes") ? "0" : propertyJSON.getString("total_likes");
                        int propertyLikesInt = 0;
                        if (propertyLikes != null && !propertyLikes.isEmpty()) {
                            try {
                                propertyLikesInt  = Integer.parseInt(propertyLikes);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        property.setTotalLikes(propertyLikesInt);
                        property.setLikeStatus(propertyJSON.isNull("like_status") ? 0 : propertyJSON.getInt("like_status"));
                        property.setPromoCount(propertyJSON.isNull("promo_count") ? 0 : propertyJSON.getInt("promo_count"));
                        // is_tour counts as true only for "yes" in any letter case; any other
                        // string gives false.
                        property.setTour(propertyJSON.isNull("is_tour") ? false : propertyJSON.getString("is_tour").equalsIgnoreCase("yes"));
                        property.setPhone(propertyJSON.isNull("phone") ? "" : propertyJSON.getString("phone"));
                        property.setPropertyDetailsUrl(propertyJSON.isNull("property_details_url") ? "" : propertyJSON.getString("property_details_url"));
                        // Unlike is_tour, is_participating is read as a JSON boolean.
                        property.setParticipating(propertyJSON.isNull("is_participating") ? false : propertyJSON.getBoolean("is_participating"));
                        property.setClaimUrl(propertyJSON.isNull("claim_url") ? "" : propertyJSON.getString("claim_url"));
                        property.setAudio(propertyJSON.isNull("audio") ? "" : propertyJSON.getString("audio"));
                        property.setVideoUrl(propertyJSON.isNull("video_url") ? "" : propertyJSON.getString("video_url"));

                        // Extra images are appended after the logo in server order; a logo plus
                        // two entries gives three images.
                        if (propertyJSON.has("additional_images")) {
                            JSONArray additionalImages = propertyJSON.getJSONArray("additional_images");
                            if (additionalImages != null && additionalImages.length() > 0) {
                                for (int i = 0; i < additionalImages.length(); i++) {
                                    String imageUrl = additionalImages.getString(i);
                                    property.getImages().add(imageUrl);
                                }
                            }
                        }
                        // Coordinates stay strings; without location_details, latitude and
                        // longitude are not set on the Property.
                        if (propertyJSON.has("location_details")) {
                            JSONObject locationJSON = propertyJSON.getJSONObject("location_details");
                            if (locationJSON != null) {
                                String latitude = locationJSON.isNull("latitude") ? "" : locationJSON.getString("latitude");
                                String longitude = locationJSON.isNull("longitude")? "" : locationJSON.getString("longitude");
                                property.setLatitude(latitude);
                                property.setLongitude(longitude);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Promos are read in their own try block, so a field failure in the block
                    // above does not skip them.
                    JSONArray promosJSON = null;
                    try {
                        promosJSON = propertyJSON.getJSONArray("promos");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (promosJSON != null) {
                        for (int j = 0; j < promosJSON.length(); j++) {
                            JSONObject promoJSON = null;
                            try {
                                promoJSON = promosJSON.getJSONObject(j);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (promoJSON != null) {
                                // promo is declared outside the loop but replaced with a new
                                // instance for each entry.
                                promo = new Promo();
                                try {
                                    promo.setPromoId(promoJSON.isNull("promo_id") ? 0 : promoJSON.getInt("promo_id"));
                                    promo.setPromoTitle(promoJSON.isNull("promo_title") ? "" : promoJSON.getString("promo_title"));
                                    promo.setTotalLikes(promoJSON.isNull("total_likes") ? 0 : promoJSON.getInt("total_likes"));
                                    promo.setTotalViews(promoJSON.isNull("total_views") ? 0 : promoJSON.getInt("total_views"));
                                    promo.setMessage(promoJSON.isNull("message") ? "" : promoJSON.getString("message"));
                                    promo.setPromoImage(promoJSON.isNull("promo_image") ? "" : promoJSON.getString("promo_image"));
                                    promo.setLikeStatus(promoJSON.isNull("like_status") ? 0 : promoJSON.getInt("like_status"));
                                    // A missing is_recurring defaults to "no"; "yes" in any letter
                                    // case marks the promo recurring.
                                    promo.setRecurring((promoJSON.isNull("is_recurring") ? "no" : promoJSON.getString("is_recurring")).toLowerCase().equals("yes"));
                                    promo.setStartTime(promoJSON.isNull("start_time") ? "" : promoJSON.getString("start_time"));
                                    promo.setEndTime(promoJSON.isNull("end_time") ? "" : promoJSON.getString("end_time"));
                                    promo.setPromoAudio(promoJSON.isNull("promo_audio") ? "" : promoJSON.getString("promo_audio"));
                                    promo.setVideoUrl(promoJSON.isNull("video_url") ? "" : promoJSON.getString("video_url"));
                                    // Redeemed only when redeem_status is exactly 1; 0, 2 or null
                                    // all count as not redeemed.
                                    promo.setRedeemed(!promoJSON.isNull("redeem_status") ? promoJSON.getInt("redeem_status") == 1 : false);

                                    // A promo is added only after all its fields parse, so one bad
                                    // field drops that promo while later promos still load.
                                    property.getPromos().add(promo);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // The ad comes from the top-level object and is read whether or not the property
                // parsed.
                Ad ad = null;
                try {
                    adsJSON = resultObject.getJSONObject("ads");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (adsJSON != null) {
                    ad = new Ad();
                    try {
                        ad.setPromoId(adsJSON.isNull("promo_id") ? 0 : adsJSON.getInt("promo_id"));
                        ad.setPromoTitle(adsJSON.isNull("promo_title") ? "" : adsJSON.getString("promo_title"));
                        ad.setAdUrl(adsJSON.isNull("ad_url") ? "" : adsJSON.getString("ad_url"));
                        ad.setMessage(adsJSON.isNull("message") ? "" : adsJSON.getString("message"));
                        ad.setPromoImage(adsJSON.isNull("promo_image") ? "" : adsJSON.getString("promo_image"));
                        ad.setStartTime(adsJSON.isNull("start_time") ? "" : adsJSON.getString("start_time"));
                        ad.setEndTime(adsJSON.isNull("end_time") ? "" : adsJSON.getString("end_time"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (callbacks != null) {
                    callbacks.onPropertyLoaded(property, ad);
                }
            } else {
                // An exact, case-sensitive match, unlike the success test above; any other status,
                // or none, is reported as a plain error.
                boolean not_auth = (resultStatus != null && resultStatus.equals("not_authenticated"));
                if (resultObject != null) {
                    try {
                        // The server's message replaces the fallback only when it is present and
                        // not null.
                        resultMessage = resultObject.isNull("message") ? resultMessage : resultObject.getString("message");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (callbacks != null) {
                    callbacks.onError(not_auth, resultMessage);
                }
            }
        }
    }
}
