/*
 * Plays the Android system for Robolectric tests: it grants notification-listener access, starts
 * NotificationListenerService as the system would, builds ongoing navigation notifications and
 * posts or removes them. Tests call grantAccess before startListener, then post and remove. Every
 * step that drives the service ends with idle, so work the service queues on the main looper is
 * done before the test checks anything.
 */
package com.ixretix.navigation;

import static org.robolectric.Shadows.shadowOf;

import app.watch.NavigationApps;
import app.watch.RawIcons;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What Android does for the tests: grants notification access, starts the listener service and
 * posts navigation apps' ongoing notifications to it.
 */
public class Notifications {

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantAccess() {
        ComponentName listener = new ComponentName(context(), NotificationListenerService.class);
        // The listener's component, flattened to "package/class", is written to the secure setting
        // Android reads to learn which listeners have access.
        Settings.Secure.putString(context().getContentResolver(), "enabled_notification_listeners", listener.flattenToString());
    }

    public static NotificationListenerService startListener() {
        // setupService creates the service, and onListenerConnected then plays the system binding
        // to it; idle lets the connection's queued work finish before the service is returned.
        NotificationListenerService service = Robolectric.setupService(NotificationListenerService.class);
        service.onListenerConnected();
        idle();
        return service;
    }

    /**
     * An ongoing notification of the package; rawIcon, when not 0, is the large icon, read from
     * res/raw.
     */
    public static StatusBarNotification notification(String packageName, String title, String text, String subText, int rawIcon, long postTime) {
        Notification.Builder builder = new Notification.Builder(context(), "navigation")
                .setContentTitle(title).setContentText(text).setSubText(subText)
                .setSmallIcon(Icon.createWithBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
                .setOngoing(true);
        if (rawIcon != 0) {
            builder.setLargeIcon(Icon.createWithBitmap(BitmapFactory.decodeStream(context().getResources().openRawResource(rawIcon))));
        }
        // With id 1 and no tag, every notification of one package gets the same key, and remove
        // passes that key to cancelNotification.
        return new StatusBarNotification(packageName, packageName, 1, null, Process.myUid(), Process.myPid(), builder.build(), Process.myUserHandle(), null, postTime);
    }

    public static StatusBarNotification post(NotificationListenerService service, StatusBarNotification sbn) {
        // Adding it to the shadow's active list first means a call to getActiveNotifications made
        // inside onNotificationPosted already sees it.
        shadowOf(service).addActiveNotification(sbn);
        service.onNotificationPosted(sbn);
        idle();
        return sbn;
    }

    /**
     * A Google Maps turn instruction 200 m ahead, with the right-turn icon.
     */
    public static StatusBarNotification postGuidance(NotificationListenerService service, String text, long postTime) {
        // The title is the distance and the sub-text is the trip summary, e.g. "5 min · 1,2 km ·
        // 12:34".
        return post(service, notification(NavigationApps.googleMaps, "200 m", text, "5 min · 1,2 km · 12:34", RawIcons.normal_right, postTime));
    }

    public static void remove(NotificationListenerService service, StatusBarNotification sbn) {
        // It is cancelled before onNotificationRemoved, so the active list no longer holds it when
        // the service reacts.
        service.cancelNotification(sbn.getKey());
        service.onNotificationRemoved(sbn);
        idle();
    }

    public static void idle() {
        // Runs the tasks waiting on the main looper, so handlers the service posted take effect
        // before control returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
