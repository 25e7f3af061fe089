/*
 * Notification listener that only logs: it writes a debug line when the system connects it and on
 * each posted notification, after letting the base service run its own handling first.
 */
package com.talmedex.lekcher.app;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

public class NotificationListener extends NotificationListenerService {

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();

        Log.d("NotificationListener", "onListenerConnected()");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);

        Log.d("NotificationListener", "onNotificationPosted()");
    }
}
