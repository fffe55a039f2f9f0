// Stand-in for the Firebase class com.google.firebase.messaging.FirebaseMessagingService, for running on the Robolectric host.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Turns the intents Firebase delivers into callbacks, on the thread that starts the service:
 * action com.google.firebase.MESSAGING_EVENT, whose extras are the message (data keys, plus
 * "from" and "gcm.notification.*" keys), calls onMessageReceived; action
 * com.google.firebase.messaging.NEW_TOKEN with extra "token" calls onNewToken.
 */
public class FirebaseMessagingService extends Service {
    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    static final String EXTRA_TOKEN = "token";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            onMessageReceived(new RemoteMessage(intent.getExtras() != null ? intent.getExtras() : new Bundle()));
        } else if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra(EXTRA_TOKEN));
        }
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }
}
