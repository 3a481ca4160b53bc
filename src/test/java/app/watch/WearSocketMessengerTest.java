/*
 * Exercises the phone-side WebSocket messenger end to end under Robolectric: setup installs a
 * companion package, grants notification access, starts the listener and waits until the messenger
 * reports its server connected. Each test then opens a real WebSocket client to the local server
 * and reads the JSON the app pushes to it. The messenger and the message builder keep their state
 * in static fields, so setup clears the last notification and the maps flag. outsideWindows moves
 * the connection, watch-time and send timestamps far into the past, so later updates are judged as
 * if those windows had long passed.
 */
package app.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.service.notification.StatusBarNotification;

import com.ixretix.navigation.MainActivity;
import com.ixretix.navigation.NotificationListenerService;
import com.ixretix.navigation.Notifications;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WearSocketMessengerTest {

    private NotificationListenerService service;
    private Watch watch;

    /** The Fitbit/Zepp companion: a WebSocket client that queues what the app sends. */
    static class Watch extends WebSocketClient {
        /**
         * onMessage fills this queue on the client's own thread and next() drains it on the test
         * thread, so a thread-safe blocking queue is needed; tests clear it to discard messages
         * they don't inspect.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        Watch() throws Exception {
            // Only the address is fixed here; the socket is opened later by connectBlocking in
            // connect().
            super(new URI("ws://127.0.0.1:57209"));
        }

        /**
         * Open, close and error events are ignored; tests see the connection through
         * connectBlocking's result and the app's watchConnected flag instead.
         */
        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            received.add(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }

        /**
         * Polls 100 times at 50 ms, about five seconds in all, and calls Notifications.idle after
         * each empty poll so the app side can advance while the test waits; returns the first
         * message parsed as JSON, or fails the test.
         */
        JSONObject next() throws Exception {
            for (int i = 0; i < 100; i++) {
                String message = received.poll(50, TimeUnit.MILLISECONDS);
                if (message != null) {
                    return new JSONObject(message);
                }
                Notifications.idle();
            }
            throw new AssertionError("no message reached the watch");
        }
    }

    @Before
    public void start() throws Exception {
        PackageInfo fitbit = new PackageInfo();
        fitbit.packageName = "com.fitbit.FitbitMobile";
        // Registers the companion's package name with Robolectric's package manager before the
        // listener starts.
        shadowOf(Notifications.context().getPackageManager()).installPackage(fitbit);
        // These statics outlive a single test in the same JVM, so they are cleared before the
        // listener starts.
        WatchMessageBuilder.lastSbn = null;
        WatchMessageBuilder.isMapsPresent = false;
        Notifications.grantAccess();
        service = Notifications.startListener();
        // Waits up to 100 rounds of 50 ms for the server to report connected; the assertion below
        // fails setup if it never does.
        for (int i = 0; i < 100 && !MainActivity.fitbitHelper.isConnected(); i++) {
            Thread.sleep(50);
        }
        assertTrue(MainActivity.fitbitHelper.isConnected());
    }

    @After
    public void stop() throws Exception {
        // The field stays null when a test never called connect().
        if (watch != null) {
            // closeBlocking waits for the close handshake so the client doesn't linger into the
            // next test.
            watch.closeBlocking();
        }
    }

    private Watch connect() throws Exception {
        // Kept in the field as well, so stop() can close it even when a test holds its own local
        // reference.
        watch = new Watch();
        // connectBlocking returns false if the handshake doesn't finish within five seconds.
        assertTrue(watch.connectBlocking(5, TimeUnit.SECONDS));
        return watch;
    }

    private static void outsideWindows() {
        // Sixty seconds back puts both stamps outside any recent window, and a last send of zero
        // looks infinitely old, so the next change isn't throttled.
        WearSocketMessenger.connectedMillis = System.currentTimeMillis() - 60000;
        WatchMessageBuilder.lastWatchTime = System.currentTimeMillis() - 60000;
        WearSocketMessenger.lastSendMillis = 0;
    }

    /** A watch that connects gets the whole message, then changes only, again the whole on INITIALISED, and the removal marker at the end. */
    @Test
    public void watchFollowsNavigation() throws Exception {
        long now = System.currentTimeMillis();
        // Guidance is posted before the watch connects, so the first message it receives is the
        // full state sent on connection.
        StatusBarNotification first = Notifications.postGuidance(service, "Turn right onto Main Street", now);
        Watch watch = connect();

        JSONObject initial = watch.next();
        assertEquals("Turn right onto Main Street", initial.getString("i"));
        assertEquals("200 m", initial.getString("d"));
        // p appears only in full messages; the diff-only update below lacks it.
        assertTrue(initial.has("p"));
        assertTrue(MainActivity.watchConnected);

        // Without resetting the timing stamps the next change would be held back and next() would
        // time out.
        outsideWindows();
        StatusBarNotification last = Notifications.postGuidance(service, "Turn left onto High Street", now + 1000);
        JSONObject update = watch.next();
        assertEquals("Turn left onto High Street", update.getString("i"));
        // d and p are unchanged from the first message, so the diff carries only i.
        assertFalse(update.has("d"));
        assertFalse(update.has("p"));

        // The watch's INITIALISED text makes the app resend the whole last message, so d is back.
        watch.send("INITIALISED");
        JSONObject again = watch.next();
        assertEquals("Turn left onto High Street", again.getString("i"));
        assertEquals("200 m", again.getString("d"));

        // KEY:back makes the app clear watchConnected; the loop waits up to five seconds for the
        // flag to drop.
        watch.send("KEY:back");
        for (int i = 0; i < 100 && MainActivity.watchConnected; i++) {
            Thread.sleep(50);
        }
        assertFalse(MainActivity.watchConnected);

        // Even with watchConnected false the socket is still open, so the removal marker reaches
        // it and the last-sent JSON is cleared.
        service.cancelNotification(first.getKey());
        Notifications.remove(service, last);
        assertEquals("{\"r\":\"1\"}", watch.next().toString());
        assertNull(WearSocketMessenger.lastSentJson);
    }

    /** diffLast: unchanged keys dropped, changed and new keys kept, "r" and INITIAL sent whole; the throttle holds back a plain change. */
    @Test
    public void diffKeepsOnlyChangedAndNewKeysExceptForRemovalAndInitial() throws Exception {
        Watch watch = connect();
        watch.next();
        // Drops anything still queued after the connect-time message, so each later next() sees
        // only what one sendUpdate sent.
        watch.received.clear();
        outsideWindows();
        // Seeds the baseline that diffs are computed against.
        WearSocketMessenger.lastSentJson = new JSONObject("{\"i\":\"Turn left\",\"d\":\"200 m\"}");
        WearSocketMessenger messenger = MainActivity.fitbitHelper;

        // Content identical to the baseline sends nothing, so sendUpdate returns false.
        assertFalse(messenger.sendUpdate(service, null, new JSONObject("{\"i\":\"Turn left\",\"d\":\"200 m\"}"), ""));
        // d changed and e is new, so only those two keys go out; i matches the baseline and is
        // dropped.
        assertTrue(messenger.sendUpdate(service, null, new JSONObject("{\"i\":\"Turn left\",\"d\":\"100 m\",\"e\":\"12:34\"}"), ""));
        assertEquals("{\"d\":\"100 m\",\"e\":\"12:34\"}", watch.next().toString());
        // This change to i comes right after a send and lastSendMillis isn't reset, so the
        // throttle holds it back.
        assertFalse(messenger.sendUpdate(service, null, new JSONObject("{\"i\":\"Turn right\",\"d\":\"100 m\",\"e\":\"12:34\"}"), ""));

        // With INITIAL all four keys go out, despite the throttle and though only o is new.
        assertTrue(messenger.sendUpdate(service, null, new JSONObject("{\"i\":\"Turn right\",\"d\":\"100 m\",\"e\":\"12:34\",\"o\":\"1\"}"), "INITIAL"));
        assertEquals(4, watch.next().length());

        // The removal marker clears the baseline, so the next update has nothing to diff against.
        messenger.sendNotificationRemoved(service);
        assertEquals("{\"r\":\"1\"}", watch.next().toString());
        assertNull(WearSocketMessenger.lastSentJson);
        // Reset so the throttle doesn't hold back the following send.
        WearSocketMessenger.lastSendMillis = 0;
        // With no baseline both keys are sent, and this message becomes the new baseline.
        assertTrue(messenger.sendUpdate(service, null, new JSONObject("{\"i\":\"Turn right\",\"d\":\"100 m\"}"), ""));
        assertEquals(2, watch.next().length());
        assertNotNull(WearSocketMessenger.lastSentJson);
    }
}
