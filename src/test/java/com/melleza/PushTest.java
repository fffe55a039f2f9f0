/*
 * Robolectric tests that feed push messages to the app's messaging service and check what each one
 * leads to. With no screen open or the app in the background, the push posts a notification whose
 * tap starts a screen chosen by the message's type. With a screen in the foreground, the push
 * instead shows a dialog or updates that screen in place. New device tokens are stored and sent to
 * the backend. Each test resets the app's statics, signs in through the base class helpers, and
 * then follows the activities that start and the backend's recorded state with next and waitFor.
 */
package com.melleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.melleza.activities.ContestOfferDetailActivity;
import com.melleza.activities.ContestOffersActivity;
import com.melleza.activities.DistrictLandingActivity;
import com.melleza.activities.OfferDetailActivity;
import com.melleza.activities.SplashActivity;
import com.melleza.activities.TourStopActivity;
import com.melleza.activities.TourWelcomeEndScreen;
import com.melleza.core.AppContext;
import com.melleza.service.MellezaFirebaseMessagingService;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Push messages: the notification and its tap in the background, the open screen in the foreground, the token. */
public class PushTest extends AppTestCase {

    /**
     * Runs before each test so that a screen, session or token left behind by an earlier test
     * cannot change which path a push takes.
     */
    @Before
    public void freshProcess() {
        // The app's statics outlive a test in this class loader; a new process starts without them.
        AppContext.currentActivity = null;
        AppContext.isForeground = false;
        AppContext.setSession(null);
        AppContext.setPushToken(null);
    }

    /**
     * Signs in as a returning user and lands on the district screen; tests that call leave on it
     * put the app in the background before pushing.
     */
    private DistrictLandingActivity startApp() {
        return startAsReturningUser("ana@example.com", DistrictLandingActivity.class);
    }

    /** Delivers a push the way Firebase does: the app's messaging service started with the message's data as extras. */
    private void push(String... data) {
        // The action and package route the intent to the app's own messaging service, and the
        // "from" extra gives the message a sender.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()).putExtra("from", "1234");
        // Arguments alternate key and value, so push("type", "property", "id", "101") sets
        // type=property and id=101; an odd count throws on data[i + 1].
        for (int i = 0; i < data.length; i += 2) {
            message.putExtra(data[i], data[i + 1]);
        }
        // The service is created fresh for each message and handed the intent as a single start
        // command.
        Robolectric.buildService(MellezaFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    /** The one notification posted; tapping it sends its content intent and clears it (auto-cancel). */
    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fails if the push posted nothing or if an earlier notification was left in place, so
        // each check sees exactly one push.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private Intent tap() throws Exception {
        Notification notification = notification();
        // The target is read from the pending intent before sending it, so the caller can check
        // the intended screen even if it is never followed.
        Intent target = shadowOf(notification.contentIntent).getSavedIntent();
        notification.contentIntent.send();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        return target;
    }

    private JSONArray visits() {
        // The beacon visits the backend has recorded, each with the beacon id the push carried.
        return backend.state().optJSONArray("beacon_visits");
    }

    @Test
    public void pushWithNoScreenOpenGoesThroughTheSplashToTheOffer() throws Exception {
        // With no screen open, the tap goes through the splash screen; the stored previous-login
        // preferences let it continue to the district screen and then to the pushed offer.
        grantLocation();
        app.getSharedPreferences("melleza_preferences", 0).edit().putBoolean("has_previous_login", true)
                .putString("last_login_email", "ana@example.com").putInt("last_login_type", 1).apply();
        push("title", "Harbor Beans Cafe", "body", "Two for one today", "type", "property", "id", "101",
                "beacon_id", "1001", "promo_id", "202");
        Notification notification = notification();
        // Notifications must be posted on the app's channel, and the body becomes the notification
        // text.
        assertEquals("melleza_notification_channel", notification.getChannelId());
        assertEquals("Two for one today", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SplashActivity.class.getName(), tap().getComponent().getClassName());
        next(SplashActivity.class);
        next(DistrictLandingActivity.class);
        OfferDetailActivity offer = next(OfferDetailActivity.class);
        waitFor(() -> "Harbor Beans Cafe".equals(((TextView) offer.findViewById(R.id.txt_title)).getText().toString()));
        // The push's beacon_id 1001 is recorded as a visit once the offer opens.
        waitFor(() -> visits().length() == 1);
        assertEquals(1001, visits().getJSONObject(0).getInt("beacon_id"));
    }

    @Test
    public void pushInTheBackgroundOpensTheScreenForItsType() throws Exception {
        leave(startApp());

        // Any type but the ones below: the district landing screen (a district is stored).
        push("title", "Old Harbor", "body", "Festival tonight", "type", "district", "id", "1");
        Intent target = tap();
        assertEquals(DistrictLandingActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("1", target.getStringExtra("intent_push_item_id"));
        // Only the target was checked here, so the started activity is dropped to keep next() from
        // returning it later.
        shadowOf(app).clearNextStartedActivities();

        push("title", "Stop", "body", "You are at the lighthouse", "type", "tour_stop", "id", "301", "stop_id", "401");
        tap();
        TourStopActivity stop = next(TourStopActivity.class);
        assertEquals("401", stop.getIntent().getStringExtra("intent_tour_stop_id"));
        // Left again so the following push arrives in the background while the stop screen still
        // exists.
        leave(stop);
        // Another stop replaces the open one.
        push("title", "Stop", "body", "Next stop", "type", "tour_stop", "id", "301", "stop_id", "402");
        tap();
        // The old stop screen finishes when the second stop push is tapped, and a new one opens
        // with stop 402.
        assertTrue(stop.isFinishing());
        stop = next(TourStopActivity.class);
        assertEquals("402", stop.getIntent().getStringExtra("intent_tour_stop_id"));
        leave(stop);
        // The tour's welcome screen closes the tour screens.
        push("title", "Tour", "body", "Welcome", "type", "tour_welcome", "id", "301");
        assertEquals(TourWelcomeEndScreen.class.getName(), tap().getComponent().getClassName());
        assertTrue(stop.isFinishing());
        // The stop screen closes with a result code of its own when the welcome screen opens.
        assertEquals(13, shadowOf(stop).getResultCode());
        shadowOf(app).clearNextStartedActivities();

        // In contest mode every push opens the contest offers screen, which loads the pushed merchant.
        ((AppContext) app).setContestJoined(true);
        // In contest mode the pushed id 102 is loaded and shown under the name the backend holds
        // for it.
        push("title", "Contest", "body", "A stop is near", "type", "property", "id", "102");
        tap();
        ContestOffersActivity offers = next(ContestOffersActivity.class);
        waitFor(() -> "Pier 9 Seafood".equals(((TextView) offers.findViewById(R.id.titleText)).getText().toString()));
    }

    @Test
    public void pushInTheForegroundReachesTheOpenScreen() throws Exception {
        leave(startApp());
        push("title", "Harbor Beans Cafe", "body", "Two for one", "type", "property", "id", "101");
        tap();
        OfferDetailActivity offer = next(OfferDetailActivity.class);
        TextView title = offer.findViewById(R.id.txt_title);
        waitFor(() -> "Harbor Beans Cafe".equals(title.getText().toString()));

        // A property push within a minute of the last visit asks first; no notification is posted.
        push("title", "Pier 9 Seafood", "body", "Fresh oysters", "type", "property", "id", "102", "beacon_id", "1002");
        // In the foreground this property push shows a dialog rather than a notification.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.confirm_visit), shadowOf(ask).getMessage().toString());
        // Confirming loads the new merchant into the open offer screen and records a visit for
        // beacon 1002.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Pier 9 Seafood".equals(title.getText().toString()));
        waitFor(() -> visits().length() == 1);
        assertEquals(1002, visits().getJSONObject(0).getInt("beacon_id"));

        // Any other push is offered in a dialog with its text.
        push("title", "Old Harbor", "body", "Festival tonight", "type", "district", "id", "1");
        // The district push shows its body as the dialog's message.
        assertEquals("Festival tonight", dialogMessage());

        // In contest mode: the contest offers screen loads the pushed merchant and opens its detail,
        // which hands a further property push back to it.
        leave(offer);
        ((AppContext) app).setContestJoined(true);
        push("title", "Contest", "body", "A stop is near", "type", "property", "id", "101");
        tap();
        ContestOffersActivity offers = next(ContestOffersActivity.class);
        TextView contestTitle = offers.findViewById(R.id.titleText);
        waitFor(() -> "Harbor Beans Cafe".equals(contestTitle.getText().toString()));
        // With the contest offers screen in front, a property push reloads it in place without a
        // tap.
        push("title", "Contest", "body", "Another stop", "type", "property", "id", "102");
        waitFor(() -> "Pier 9 Seafood".equals(((TextView) offers.findViewById(R.id.titleText)).getText().toString()));
        leave(offers);
        // Leaving the loaded offers screen brings up the contest offer detail, which the next push
        // targets.
        ContestOfferDetailActivity detail = next(ContestOfferDetailActivity.class);
        // A property push on the detail screen finishes it with RESULT_OK, handing back the
        // property id as an int (103) and the promo id as a string.
        push("title", "Contest", "body", "Back to the list", "type", "property", "id", "103", "promo_id", "7");
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals(103, shadowOf(detail).getResultIntent().getIntExtra("intent_property_id", -1));
        assertEquals("7", shadowOf(detail).getResultIntent().getStringExtra("intent_promo_id"));
    }

    @Test
    public void newTokenIsStoredAndSentWithTheSettings() throws Exception {
        startApp();
        // The first token is issued when the app asks for it, and handed to the messaging service.
        Intent issued = shadowOf(app).getNextStartedService();
        // Services started during startup are drained in order until the token intent turns up.
        while (!"com.google.firebase.messaging.NEW_TOKEN".equals(issued.getAction())) {
            issued = shadowOf(app).getNextStartedService();
        }
        String token = issued.getStringExtra("token");
        // Passing the issued intent to the messaging service is what stores the token in
        // AppContext.
        Robolectric.buildService(MellezaFirebaseMessagingService.class, issued).create().startCommand(0, 1);
        assertEquals(token, AppContext.getPushToken());
        // The upload runs in the background, so the test waits until the backend's settings entry
        // "1" holds a device token.
        waitFor(() -> backend.state().optJSONObject("user_settings").has("1")
                && backend.state().optJSONObject("user_settings").optJSONObject("1").has("device_token"));
        assertEquals(token, backend.state().getJSONObject("user_settings").getJSONObject("1").getString("device_token"));

        // A new token replaces it; an empty one is ignored.
        Intent renewed = new Intent("com.google.firebase.messaging.NEW_TOKEN").setPackage(app.getPackageName());
        Robolectric.buildService(MellezaFirebaseMessagingService.class, renewed.putExtra("token", "renewed-token")).create().startCommand(0, 1);
        // A copy of the intent with an empty token follows the renewed one; the stored token must
        // remain "renewed-token".
        Robolectric.buildService(MellezaFirebaseMessagingService.class, new Intent(renewed).putExtra("token", "")).create().startCommand(0, 1);
        assertEquals("renewed-token", AppContext.getPushToken());
    }
}
