package app.district;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.AppUtils;
import app.model.Promo;
import app.network.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a page of promos and the total count, and reports them to the host activity, which must
 * implement PromoListCallback.
 */
public class PromoListFragment extends Fragment {
    private PromoListCallback callback;

//
// Public interface for use by the calling Activity
//

    /**
     * Callback interface that all activities using this fragment must implement.
     */
    public interface PromoListCallback {
        /**
         * Called when promos are available
         * @param promoList ArrayList&lt;Promo&gt; of promos
         * @param totalPromos total number of promos
         */
        void onPromosLoaded(ArrayList promoList, int totalPromos);

        /**
         * Callback for any error
         * @param notAuthenticated flag if user has been logged out
         * @param message flash, toast or error text
         */
        void onPromoError(boolean notAuthenticated, String message);
    }

    /**
     * Start the task to get the promos list
     */
    public void loadPromos(HashMap params) {
        // params are not logged or passed to execute here. The task reads them from its field.
        new PromoFetchTask(params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

//
// Lifecycle
//

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        if (!(context instanceof PromoListCallback)) {
            // This check runs before the cast below, so a host without PromoListCallback fails
            // with a clear message.
            throw new IllegalStateException(
                    "Activity must implement the TaskCallbacks interface.");
        }
        // Keep the host as the callback so we can send events to it
        callback = (PromoListCallback) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        // Replies that arrive after this are parsed but dropped.
        super.onDetach();
        // Clear the callback.
        callback = null;
    }

//
// The API Call
//

    private class PromoFetchTask extends AsyncTask {
        private HashMap params;

        private PromoFetchTask(HashMap params) {
            this.params = params;
        }

        @Override
        protected String doInBackground(Object... args) {
            ApiClient api = new ApiClient("https://backend.example/api/v3/promo");
            return api.sendGet(params, 1);
        }

        /**
         * Run on UI thread when background is finished
         * @param result the result of the doInBackground
         */
        protected void deliverResult(String result) {
            super.onPostExecute(result);
            AppUtils.logLongMessage(result);
            handleResponse(result);
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a String, so this cast holds.
            deliverResult((String) result);
        }
    }

//
// Process server response
//

    private void handleResponse(String rawData) {
        //
        // We don't have a valid server response, so let the user know that there was a problem
        //
        if (rawData.charAt(0) == '0') {
            // Format for client
            rawData = rawData.substring(1);

            // Message to be output
            String message = rawData;

            // Notify the calling Activity
            if (callback != null) {
                // A leading '0' marks a failed request, and the rest of the string is passed on
                // unchanged.
                callback.onPromoError(false, message);
            }

            return;
        }

        //
        // We have a valid response, we need to check the status (success/fail/error)
        //
        JSONObject response = null;
        String responseStatus = null;
        String message = null;
        int totalPromos = 0;

        // Try to parse the incoming data to a JSONObject
        try {
            // The first character is a marker and is dropped. rawData must not be empty, because
            // charAt(0) above throws on an empty string.
            response = new JSONObject(rawData.substring(1));
            responseStatus = response.getString("status");
            // total_count is read after status, so a reply without status keeps totalPromos at 0.
            // A null count is also 0.
            totalPromos = response.isNull("total_count") ? 0 : response.getInt("total_count");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //
        // The call was good and everything was successful
        //
        if (responseStatus != null && responseStatus.toLowerCase().equals("success")) {

            // Response data...
            JSONArray promoData = null;

            // A holder for all the promos
            ArrayList promoList = null;

            // Get the promos array
            try {
                // A missing or non-array promos key leaves promoData null. The host then gets a
                // null list through the success callback.
                promoData = response.getJSONArray("promos");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Loop over each element in the response array to create each promo
            if (promoData != null) {
                // Create the array for storing the promos
                promoList = new ArrayList();
                // An empty promos array delivers an empty list that is not null.
                for (int i=0; i < promoData.length(); i++) {
                    JSONObject singleItem = null;
                    try {
                        // An element that is not an object is skipped, and the rest of the list is
                        // still built.
                        singleItem = promoData.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (singleItem != null) {
                        Promo promo = new Promo();
                        // Fields are set in order. The first one that throws stops the rest, which
                        // keep Promo's defaults, and the partly filled promo is still added.
                        try {
                            promo.setPromoId(singleItem.isNull("promo_id") ? 0 : singleItem.getInt("promo_id"));
                            promo.setPropertyId(singleItem.isNull("property_id") ? 0 : singleItem.getInt("property_id"));
                            promo.setPromoTitle(singleItem.isNull("promo_title") ? "" : singleItem.getString("promo_title"));
                            promo.setTotalLikes(singleItem.isNull("total_likes") ? 0 : singleItem.getInt("total_likes"));
                            promo.setTotalViews(singleItem.isNull("total_views") ? 0 : singleItem.getInt("total_views"));
                            promo.setMessage(singleItem.isNull("message") ? "" : singleItem.getString("message"));
                            promo.setPromoImage(singleItem.isNull("promo_image") ? "" : singleItem.getString("promo_image"));
                            promo.setPromoImageThumb(singleItem.isNull("promo_image_thumb") ? "" : singleItem.getString("promo_image_thumb"));
                            promo.setLikeStatus(singleItem.isNull("like_status") ? 0 : singleItem.getInt("like_status"));
                            promo.setPromoAudio(singleItem.isNull("promo_audio") ? "" : singleItem.getString("promo_audio"));
                            // Only "yes", in any case, marks a promo recurring. A null value
                            // counts as "no".
                            promo.setRecurring(((singleItem.isNull("is_recurring") ? "no" : singleItem.getString("is_recurring")).toLowerCase().equals("yes") ));
                            promo.setStartTime(singleItem.isNull("start_time") ? "" : singleItem.getString("start_time"));
                            promo.setEndTime(singleItem.isNull("end_time") ? "" : singleItem.getString("end_time"));
                            // A promo counts as redeemed only when redeem_status is exactly 1. The
                            // null check comes first so getInt is never called on null.
                            promo.setRedeemed((! singleItem.isNull("redeem_status")) && singleItem.getInt("redeem_status") == 1);
                            promo.setPropertyImage(singleItem.isNull("property_image") ? "" : singleItem.getString("property_image"));
                            promo.setPropertyName(singleItem.isNull("property_name") ? "" : singleItem.getString("property_name"));
                            promo.setVideoUrl(singleItem.isNull("video_url") ? "" : singleItem.getString("video_url"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        promoList.add(promo);
                    }
                }
            }

            // Notify the calling Activity
            if (callback != null) {
                // promoList may be null here. totalPromos comes from total_count and need not
                // equal the list size.
                callback.onPromosLoaded(promoList, totalPromos);
            }

            return;
        }

        //
        // Everything was not successful
        //
        else {

            // Check to see if the user has been logged out for some reason
            boolean notAuthenticated = (responseStatus != null && responseStatus.equals("not_authenticated"));

            // Try to extract any error message
            message = "Invalid response from server";
            // The message keeps the generic text when the body did not parse or has no message.
            // Only an exact lowercase not_authenticated sets the flag.
            if (response != null) {
                try {
                    if (! response.isNull("message")) {
                        message = response.getString("message");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Notify the calling Activity
            if (callback != null) {
                callback.onPromoError(notAuthenticated, message);
            }
        }
    }
}
