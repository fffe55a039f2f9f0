/*
 * Receives Firebase Cloud Messaging pushes and turns data payloads into either an in-app broadcast
 * or a system notification. When AppContext marks the app as foreground, the payload fields go out
 * as a LocalBroadcastManager broadcast with action "intent_notification" and no notification is
 * shown. Otherwise the push type and the activity AppContext holds as current choose a target
 * screen; some open screens are closed first, and a notification opens the target through a
 * one-shot PendingIntent. New registration tokens are handed to AppContext.
 */
package com.melleza.service;

import app.base.BaseActivity;
import app.base.AppUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.melleza.R;
import com.melleza.activities.ContestOfferDetailActivity;
import com.melleza.activities.ContestOffersActivity;
import com.melleza.activities.DistrictLandingActivity;
import com.melleza.activities.DistrictMapViewActivity;
import com.melleza.activities.OfferDetailActivity;
import com.melleza.activities.SplashActivity;
import com.melleza.activities.TourMapActivity;
import com.melleza.activities.TourStopActivity;
import com.melleza.activities.TourStopsImagesActivity;
import com.melleza.activities.TourWelcomeEndScreen;
import com.melleza.core.AppContext;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.Map;

public class MellezaFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        super.onMessageReceived(remoteMessage);
        AppUtils.logLongMessage("From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            AppUtils.logLongMessage("getData " + remoteMessage.getData());

            handleDataMessage(remoteMessage);
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            AppUtils.logLongMessage("getNotification " + remoteMessage.getNotification().getBody());
        }
    }

    private void handleDataMessage(RemoteMessage message) {

        Map<String, String> messageData = message.getData();

        String title = messageData.get("title");
        String body = messageData.get("body");

        // Accessing various types of data sent from server
        String type = messageData.get("type");
        String id;
        // A missing "id" becomes "-1" and an empty one becomes "0": {} gives "-1", {"id":""} gives
        // "0", {"id":"42"} gives "42". Every branch therefore passes a non-null id string.
        if (messageData.get("id") != null) {
            id = messageData.get("id");
        } else {
            id = "-1";
        }

        if (id == null || id.isEmpty()) {
            id = "0";
        }

        String beacon_id = messageData.get("beacon_id");
        String promo_id = messageData.get("promo_id");
        // The payload key "stop_id" is passed on under "intent_tour_stop_id".
        String tour_stop_id = messageData.get("stop_id");

        // In the foreground no notification is built; receivers of "intent_notification" get the
        // same extras as the fallback branch, and the body is also kept through setPushMessage.
        if (AppContext.isForeground) {
            AppContext.setPushMessage(body);
            Intent pushNotification = new Intent("intent_notification");
            pushNotification.putExtra("intent_push_type", type);
            pushNotification.putExtra("intent_push_item_id", id);
            pushNotification.putExtra("intent_beacon_id", beacon_id);
            pushNotification.putExtra("intent_promo_id", promo_id);
            pushNotification.putExtra("intent_tour_stop_id", tour_stop_id);
            // LocalBroadcastManager delivers only to receivers registered in this process.
            LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
        } else {
            Intent intent;
            // get() may return null when no activity is live; in that case the notification opens
            // SplashActivity.
            if (AppContext.currentActivity != null && AppContext.currentActivity.get() != null) {
                // While a contest is joined every push opens ContestOffersActivity, whatever its type. An open
                // contest detail or list screen is closed first so the new one replaces it.
                if (((BaseActivity) AppContext.currentActivity.get()).appContext.isContestJoined()) {
                    // The cast above assumes the current activity extends BaseActivity.
                    if (AppContext.currentActivity.get().getClass().equals(ContestOfferDetailActivity.class)) {
                        ((ContestOfferDetailActivity) AppContext.currentActivity.get()).finishDetail();
                    } else if (AppContext.currentActivity.get().getClass().equals(ContestOffersActivity.class)) {
                        AppContext.currentActivity.get().finish();
                    }

                    intent = new Intent(this, ContestOffersActivity.class);
                    intent.putExtra("intent_push_clicked", true);
                    intent.putExtra("intent_push_type", type);
                    // In the contest and "property" branches the id travels as "intent_property_id".
                    // The fallback and splash branches use "intent_push_item_id".
                    intent.putExtra("intent_property_id", id);
                    intent.putExtra("intent_beacon_id", beacon_id);
                    intent.putExtra("intent_promo_id", promo_id);
                    intent.putExtra("intent_tour_stop_id", tour_stop_id);
                } else if (type != null && type.equals("property")) {
                    // Only the fallback and splash intents add NEW_TASK and CLEAR_TOP; the
                    // contest, property and tour intents carry no extra flags.
                    intent = new Intent(this, OfferDetailActivity.class);
                    intent.putExtra("intent_push_clicked", true);
                    intent.putExtra("intent_push_type", type);
                    intent.putExtra("intent_property_id", id);
                    intent.putExtra("intent_promo_id", promo_id);
                    intent.putExtra("intent_beacon_id", beacon_id);
                } else if (type != null && type.equals("tour_stop")) {

                    // An open tour stop screen is finished, or sent back to its stop, before a new
                    // TourStopActivity opens. Here the id goes as "intent_tour_id", with no
                    // push-clicked flag.
                    if (AppContext.currentActivity.get().getClass().equals(TourStopActivity.class)) {
                        AppContext.currentActivity.get().finish();
                    } else if (AppContext.currentActivity.get().getClass().equals(TourStopsImagesActivity.class)) {
                        ((TourStopsImagesActivity) AppContext.currentActivity.get()).finishToTourStop();
                    }

                    intent = new Intent(this, TourStopActivity.class);
                    intent.putExtra("intent_tour_id", id);
                    intent.putExtra("intent_tour_stop_id", tour_stop_id);
                } else if (type != null && type.equals("tour_welcome")) {
                    // Each open tour screen is closed through its own method before the end screen
                    // opens.
                    if (AppContext.currentActivity.get().getClass().equals(TourMapActivity.class)) {
                        ((TourMapActivity) AppContext.currentActivity.get()).dismissTour();
                    } else if (AppContext.currentActivity.get().getClass().equals(TourStopActivity.class)) {
                        ((TourStopActivity) AppContext.currentActivity.get()).finishWithTourResult();
                    } else if (AppContext.currentActivity.get().getClass().equals(TourStopsImagesActivity.class)) {
                        ((TourStopsImagesActivity) AppContext.currentActivity.get()).finishToTourWelcome();
                    }

                    // The end screen receives no extras.
                    intent = new Intent(this, TourWelcomeEndScreen.class);
                } else {
                    SharedPreferences preferences = getSharedPreferences("melleza_preferences", Context.MODE_PRIVATE);
                    int last_login_district_id = preferences.getInt("last_login_district_id", -1);
                    // A stored district id above 0 opens the landing screen; -1 (none stored) and
                    // 0 open the map view.
                    if (last_login_district_id > 0) {
                        intent = new Intent(this, DistrictLandingActivity.class);
                    } else {
                        intent = new Intent(this, DistrictMapViewActivity.class);
                    }

                    intent.putExtra("intent_push_clicked", true);
                    intent.putExtra("intent_push_type", type);
                    intent.putExtra("intent_push_item_id", id);
                    intent.putExtra("intent_beacon_id", beacon_id);
                    intent.putExtra("intent_promo_id", promo_id);
                    intent.putExtra("intent_tour_stop_id", tour_stop_id);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
            } else {
                // The splash intent carries every extra so the pushed item can be handled once the
                // app starts.
                intent = new Intent(this, SplashActivity.class);
                intent.putExtra("intent_push_clicked", true);
                intent.putExtra("intent_push_type", type);
                intent.putExtra("intent_push_item_id", id);
                intent.putExtra("intent_beacon_id", beacon_id);
                intent.putExtra("intent_promo_id", promo_id);
                intent.putExtra("intent_tour_stop_id", tour_stop_id);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

            // Seconds since the epoch serve as request code, e.g. 1,700,000,123,456 ms gives
            // 1,700,000,123, so pushes in different seconds get separate PendingIntents and do not
            // share extras.
            int uniqueId = (int) (System.currentTimeMillis() / 1000);
            // FLAG_ONE_SHOT lets the PendingIntent be sent only once; FLAG_IMMUTABLE stops anyone
            // holding it from changing the Intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, uniqueId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            String NOTIFICATION_CHANNEL_ID = "melleza_notification_channel";
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelName = "Consumer Notifications";
                // Run for each notification; creating a channel that already exists keeps its
                // importance and the user's settings, and only the name and description can
                // change.
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription("Consumer Notifications");
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.GREEN);
                notificationChannel.setShowBadge(true);

                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // From API 26 the channel's IMPORTANCE_DEFAULT decides how the notification alerts,
            // and setPriority and setSound take effect only on older versions.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);

            // A new id each second keeps earlier notifications visible; two pushes in the same
            // second share an id, and the second replaces the first.
            int notificationId = (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE);
            if (notificationManager != null) {
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        }
    }


    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // An empty token is ignored and the stored push token is kept.
        if (!token.isEmpty())
            AppContext.setPushToken(token);
    }
}
