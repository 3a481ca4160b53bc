/*
 * Runs the navigation pipeline under Robolectric: notifications from the maps package are posted
 * to the real listener service, the builder turns them into watch messages, and the messengers
 * deliver them; the tests then inspect the app state and the last-sent JSON. Most of that state
 * lives in static fields, so before each test the builder's maps flag, last notification, close
 * timestamp and activity start, the listener-started flag, one messenger's baseline and the send
 * throttle are cleared. Some tests reach the app the way a watch would: through a WatchLink
 * connection, the local WebSocket server, or the HTTP server read with httpGet. The last test
 * calls onStartCommand directly to check how the alarm is rescheduled.
 */
package com.ixretix.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import app.watch.HuaweiManager;
import app.watch.NavigationApps;
import app.watch.RawIcons;
import app.watch.StringIds;
import app.watch.WatchMessageBuilder;
import app.watch.WatchMessageBuilder.AppState;
import app.watch.WearSocketMessenger;

import com.huawei.wearengine.WatchLink;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationListenerService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationTest {

    @Before
    public void reset() {
        WatchMessageBuilder.isMapsPresent = false;
        WatchMessageBuilder.lastSbn = null;
        WatchMessageBuilder.pendingCloseTimestamp = 0;
        WatchMessageBuilder.lastActivityStart = 0;
        MainActivity.listenerActivityStarted = false;
        HuaweiManager.lastSentJson = null;
        // A last send of zero means the first update in each test is never throttled.
        WearSocketMessenger.lastSendMillis = 0;
    }

    @Test
    public void guidanceNotificationBecomesTheWatchMessage() throws Exception {
        Notifications.grantAccess();
        NotificationListenerService service = Notifications.startListener();
        // Title, text and sub-text carry distance, instruction and time summary, and the icon is a
        // raw resource.
        Notifications.post(service, Notifications.notification(NavigationApps.googleMaps, "200 m", "Turn right onto Main Street", "5 min · 1,2 km · 12:34", RawIcons.normal_right, System.currentTimeMillis()));

        // From the sub-text "5 min · 1,2 km · 12:34" the clock time at the end becomes e as
        // "12:34;ETA;;", and the normal_right icon becomes the file name "normal_right_16.png".
        assertEquals(WatchMessageBuilder.AppState.NAVIGATING, WatchMessageBuilder.state);
        assertEquals("Turn right onto Main Street", WearSocketMessenger.lastSentJson.getString("i"));
        assertEquals("200 m", WearSocketMessenger.lastSentJson.getString("d"));
        assertEquals("12:34;ETA;;", WearSocketMessenger.lastSentJson.getString("e"));
        assertEquals("normal_right_16.png", WearSocketMessenger.lastSentJson.getString("p"));
    }

    /** Once maps was seen before, the listener's first notification is sent by itself. */
    @Test
    public void firstNotificationOfALaterNavigationIsSent() throws Exception {
        // commit rather than apply, so the flag is stored before the listener reads it.
        PreferenceManager.getDefaultSharedPreferences(Notifications.context()).edit().putBoolean("mapsNotificationDetected", true).commit();
        Notifications.grantAccess();
        NotificationListenerService service = Notifications.startListener();
        Notifications.postGuidance(service, "Turn left onto High Street", System.currentTimeMillis());

        assertEquals("Turn left onto High Street", WearSocketMessenger.lastSentJson.getString("i"));
    }

    /** A settings change with access granted and no navigation shows the waiting text on the watch. */
    @Test
    public void withoutNavigationTheWatchWaits() throws Exception {
        Notifications.grantAccess();
        Notifications.startListener();
        // The WatchLink connection gives the messenger a watch to send to, so its lastSentJson
        // records the waiting text.
        WatchLink.getInstance(Notifications.context()).connect("watch");

        // The preference change triggers the resend that the assertions read.
        changeASetting();

        assertEquals(AppState.WAITING, WatchMessageBuilder.state);
        assertEquals(Notifications.context().getString(StringIds.waitingText), HuaweiManager.lastSentJson.getString("i"));
    }

    /** Without notification access the watch is told so and MainActivity is opened. */
    @Test
    public void withoutAccessMainActivityIsStarted() {
        // Access is never granted in this test, so the listener starts without it.
        Notifications.startListener();

        changeASetting();

        assertEquals(AppState.ENABLE_LISTENER, WatchMessageBuilder.state);
        Intent started = shadowOf((Application) Notifications.context()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    /** A listener silent for over 10 minutes with a close pending and no trial makes the app unlicensed. */
    @Test
    public void lapsedLicenceShowsUnlicensedAndPostsItsNotification() {
        Notifications.grantAccess();
        NotificationListenerService service = Notifications.startListener();
        long now = System.currentTimeMillis();
        // Eleven minutes since the listener connected is past the ten-minute limit, and a close
        // timestamp one minute ahead counts as pending.
        WatchMessageBuilder.lastListenerConnected = now - 11 * 60 * 1000;
        WatchMessageBuilder.pendingCloseTimestamp = now + 60 * 1000;

        Notifications.post(service, guidance("300 m", "Turn left", now));

        assertEquals(AppState.UNLICENSED, WatchMessageBuilder.state);
        NotificationManager manager = (NotificationManager) Notifications.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The licence notification is expected under id 3.
        assertNotNull(shadowOf(manager).getNotification(3));
    }

    /** The HTTP server answers the latest message, then the removal marker once navigation ends. */
    @Test
    public void httpServerServesTheMessageThenTheRemovalMarker() throws Exception {
        Notifications.grantAccess();
        NotificationListenerService service = Notifications.startListener();
        // httpGet reads the latest message; after the removal the same request returns the removal
        // marker.
        StatusBarNotification sbn = Notifications.post(service, guidance("400 m", "Keep left", System.currentTimeMillis()));

        JSONObject payload = new JSONObject(httpGet());
        assertEquals("Keep left", payload.getString("i"));
        assertEquals("400 m", payload.getString("d"));

        Notifications.remove(service, sbn);

        assertEquals("{\"r\":\"1\"}", httpGet());
    }

    /** When navigation ends the installed watches get their exit and the rating question is posted. */
    @Test
    public void navigationEndSendsExitsToInstalledWatchesAndAsksForARating() throws Exception {
        // Both companion packages are installed and the WatchLink connected before the listener
        // starts, and the socket server must be up before guidance is posted.
        install("com.huawei.health");
        install("com.fitbit.FitbitMobile");
        WatchLink watch = WatchLink.getInstance(Notifications.context());
        watch.connect("watch");
        Notifications.grantAccess();
        NotificationListenerService service = Notifications.startListener();
        awaitSocketServer();
        StatusBarNotification sbn = Notifications.post(service, guidance("150 m", "Turn right", System.currentTimeMillis()));
        assertNotNull(WearSocketMessenger.lastSentJson);
        // Maps' ongoing Android Auto notification isn't guidance: it doesn't keep navigation going.
        shadowOf(service).addActiveNotification(NavigationApps.googleMaps, 2, Notifications.notification(NavigationApps.googleMaps, "Android Auto", "Connected", null, 0, 0).getNotification());

        // Removing the only guidance notification ends navigation while the other maps
        // notification stays active; the link's last message is the removal marker, and a
        // notification appears under id 2.
        Notifications.remove(service, sbn);

        List<String> sent = watch.getSentMessages();
        assertEquals("{\"r\":\"1\"}", sent.get(sent.size() - 1));
        assertNull(WearSocketMessenger.lastSentJson);
        NotificationManager manager = (NotificationManager) Notifications.context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(2));
    }

    /** The daily alarm's start command requests a rebind and schedules the next alarm a day ahead. */
    @Test
    public void rebindAlarmRequestsRebindAndSchedulesTheNextOne() {
        NotificationListenerService service = Notifications.startListener();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Notifications.context().getSystemService(Context.ALARM_SERVICE));
        // The listener schedules an alarm on start; that alarm and the rebind count are the
        // baseline.
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        int rebinds = ShadowNotificationListenerService.getRebindRequestCount();

        long before = System.currentTimeMillis();
        // Calls the service directly with the rebind action, flags 0 and start id 1.
        service.onStartCommand(new Intent(Notifications.context(), NotificationListenerService.class).setAction("REBIND_ACTION"), 0, 1);

        // Only growth is checked, because the shadow's rebind counter is static and may already be
        // non-zero.
        assertTrue(ShadowNotificationListenerService.getRebindRequestCount() > rebinds);
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        // The new alarm replaces the first instead of joining it, so one scheduled alarm remains.
        assertNotSame(first, next);
        assertEquals(1, alarms.getScheduledAlarms().size());
        long day = 24L * 60 * 60 * 1000;
        // The trigger must fall between a day after the call began and a day after it returned,
        // which pins it to one day from the call.
        assertTrue(next.triggerAtTime >= before + day && next.triggerAtTime <= System.currentTimeMillis() + day);
    }

    /**
     * Fixed sub-text and right-turn icon; only distance, instruction and post time vary.
     */
    private static StatusBarNotification guidance(String title, String text, long postTime) {
        return Notifications.notification(NavigationApps.googleMaps, title, text, "5 min · 1 km · 12:34", RawIcons.normal_right, postTime);
    }

    private static void changeASetting() {
        PreferenceManager.getDefaultSharedPreferences(Notifications.context()).edit().putBoolean("preferences_checkbox_eta", false).commit();
        // Notifications.idle runs after the write so the app's reaction is finished before the
        // assertions.
        Notifications.idle();
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // applicationInfo is filled in too, with the same package name.
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(Notifications.context().getPackageManager()).installPackage(info);
    }

    private static void awaitSocketServer() throws InterruptedException {
        // Up to 500 polls of 10 ms, about five seconds.
        for (int i = 0; i < 500 && !MainActivity.fitbitHelper.isConnected(); i++) {
            Thread.sleep(10);
        }
        assertTrue("WebSocket server on 57209 did not start", MainActivity.fitbitHelper.isConnected());
    }

    private static String httpGet() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:57210/").openConnection();
        // Five-second connect and read timeouts stop a missing server from hanging the test; the
        // finally block disconnects even if the read fails.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
