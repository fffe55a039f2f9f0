/*
 * Wraps construction of an Android notification channel from an id, display name and importance
 * level.
 */
package com.melleza.service;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
