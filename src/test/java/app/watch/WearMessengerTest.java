/*
 * Tests WearMessenger.send, which returns whether a message goes out. The send itself runs on
 * threads that log each message under the tag "NaviWearOSPhone" with a "SENDING: " prefix, and
 * sent reads those entries back from ShadowLog. reset clears lastSentJson, lastSendMillis,
 * WatchMessageBuilder.lastWatchTime and the log before each test. The tests check that
 * lastSentJson keeps the whole latest message while only the changed keys are sent, and how the
 * throttle, the v and o keys, INITIAL and removal change this. The last test runs INITIAL and
 * KEY:back through ListenerService.
 */
package app.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.wearable.MessageEvent;
import com.ixretix.navigation.ListenerService;
import com.ixretix.navigation.MainActivity;
import com.ixretix.navigation.NotificationListenerService;
import com.ixretix.navigation.Notifications;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WearMessengerTest {

    private final WearMessenger wear = new WearMessenger();
    private Context context;

    @Before
    public void reset() {
        context = Notifications.context();
        WearMessenger.lastSentJson = null;
        WearMessenger.lastSendMillis = 0;
        WatchMessageBuilder.lastWatchTime = 0;
        ShadowLog.clear();
    }

    /** Waits until the send threads have logged count messages, and returns them. */
    private static List<String> sent(int count) throws InterruptedException {
        List<String> messages = new ArrayList<>();
        // Polls every 50 ms for up to about 5 s, rebuilding the list from the log each time.
        for (int i = 0; i < 100 && messages.size() < count; i++) {
            Thread.sleep(50);
            messages.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NaviWearOSPhone")) {
                if (item.msg.startsWith("SENDING: ")) {
                    // Keeps the text from the first '{', dropping the prefix and anything before
                    // the JSON.
                    messages.add(item.msg.substring(item.msg.indexOf('{')));
                }
            }
        }
        assertEquals(count, messages.size());
        return messages;
    }

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    /** First message whole, the next one throttled, after the throttle only the changed field. */
    @Test
    public void sendsWholeThenThrottlesThenOnlyChangedFields() throws Exception {
        assertTrue(wear.send(context, null, json("{\"i\":\"Turn left\",\"d\":\"200 m\",\"v\":\"\",\"o\":\"1\"}"), ""));
        assertEquals("Turn left", WearMessenger.lastSentJson.getString("i"));
        assertEquals(4, WearMessenger.lastSentJson.length());
        // The first message goes out whole, all four keys.
        assertEquals(4, json(sent(1).get(0)).length());

        // Inside the throttle the send is refused, and lastSentJson still holds the older
        // instruction.
        assertFalse(wear.send(context, null, json("{\"i\":\"Turn right\",\"d\":\"200 m\",\"v\":\"\",\"o\":\"1\"}"), ""));
        assertEquals("Turn left", WearMessenger.lastSentJson.getString("i"));

        WearMessenger.lastSendMillis = 0;
        assertTrue(wear.send(context, null, json("{\"i\":\"Turn right\",\"d\":\"200 m\",\"v\":\"\",\"o\":\"1\"}"), ""));
        assertEquals("Turn right", WearMessenger.lastSentJson.getString("i"));
        assertEquals(4, WearMessenger.lastSentJson.length());
        // After the throttle is cleared, lastSentJson holds all four keys but only the changed i
        // is sent.
        assertEquals("{\"i\":\"Turn right\"}", sent(2).get(1));
    }

    /** diffLast: unchanged keys dropped, changed and new keys kept, "r" and INITIAL sent whole. */
    @Test
    public void diffKeepsOnlyChangedAndNewKeysExceptForRemovalAndInitial() throws Exception {
        WearMessenger.lastSentJson = json("{\"i\":\"Turn left\",\"d\":\"200 m\"}");
        assertFalse(wear.send(context, null, json("{\"i\":\"Turn left\",\"d\":\"200 m\"}"), ""));
        // Only d, which changed, and the new e are sent.
        assertTrue(wear.send(context, null, json("{\"i\":\"Turn left\",\"d\":\"100 m\",\"e\":\"12:34\"}"), ""));
        assertEquals(json("{\"d\":\"100 m\",\"e\":\"12:34\"}").toString(), json(sent(1).get(0)).toString());
        WearMessenger.lastSendMillis = 0;
        // INITIAL sends all three keys although nothing changed.
        assertTrue(wear.send(context, null, json("{\"i\":\"Turn left\",\"d\":\"100 m\",\"e\":\"12:34\"}"), "INITIAL"));
        assertEquals(3, json(sent(2).get(1)).length());
        WearMessenger.lastSendMillis = 0;
        assertTrue(wear.send(context, null, json("{\"r\":\"1\"}"), ""));
        // The removal marker goes out as it is, and lastSentJson keeps its earlier values.
        assertEquals("{\"r\":\"1\"}", sent(3).get(2));
        assertEquals("100 m", WearMessenger.lastSentJson.getString("d"));
    }

    /** A changed "v" passes the throttle, a lone empty "v" is dropped, and right after a watch update "v" and "o" go. */
    @Test
    public void vibrationAndDisplayKeys() throws Exception {
        WearMessenger.lastSentJson = json("{\"i\":\"Turn left\",\"v\":\"L\"}");
        WearMessenger.lastSendMillis = System.currentTimeMillis();
        // Within the throttle a lone empty v is refused.
        assertFalse(wear.send(context, null, json("{\"i\":\"Turn left\",\"v\":\"\"}"), ""));
        // A changed v passes the throttle even though the last send was just now, and only v is
        // sent.
        assertTrue(wear.send(context, null, json("{\"i\":\"Turn left\",\"v\":\"R\"}"), ""));
        assertEquals("{\"v\":\"R\"}", sent(1).get(0));

        WearMessenger.lastSendMillis = 0;
        // Right after a watch update, v and o are left out and only i is sent.
        WatchMessageBuilder.lastWatchTime = System.currentTimeMillis();
        assertTrue(wear.send(context, null, json("{\"i\":\"Turn left\",\"v\":\"L\",\"o\":\"1\"}"), ""));

        assertEquals("{\"i\":\"Turn left\"}", sent(2).get(1));
    }

    /** The watch app's INITIAL marks it active and gets the whole message; KEY:back marks it closed. */
    @Test
    public void watchInitialAndBack() throws Exception {
        Notifications.grantAccess();
        NotificationListenerService service = Notifications.startListener();
        // A real guidance is posted and its send awaited, so INITIAL has a message to resend; the
        // log is cleared after it.
        Notifications.post(service, Notifications.notification(NavigationApps.googleMaps, "200 m", "Turn right onto Main Street", "5 min · 1,2 km · 12:34", RawIcons.normal_right, System.currentTimeMillis()));
        sent(1);
        ShadowLog.clear();
        WatchMessageBuilder.lastWatchTime = 0;
        // A send was just made, so the INITIAL below must get past the throttle.
        WearMessenger.lastSendMillis = System.currentTimeMillis();
        ListenerService listener = Robolectric.setupService(ListenerService.class);
        MainActivity.firstStartBuilt = true;

        // INITIAL sets wearAppActive, clears firstStartBuilt and resends the whole message.
        listener.onMessageReceived(message("INITIAL"));
        assertTrue(MainActivity.wearAppActive);
        assertFalse(MainActivity.firstStartBuilt);
        JSONObject full = json(sent(1).get(0));
        assertEquals("Turn right onto Main Street", full.getString("i"));
        assertEquals("200 m", full.getString("d"));

        // KEY:back reverses both flags.
        listener.onMessageReceived(message("KEY:back"));
        assertFalse(MainActivity.wearAppActive);
        assertTrue(MainActivity.firstStartBuilt);
    }

    /**
     * A stub event on "/message_path", from node "watch", with the text's bytes in the platform
     * default charset.
     */
    private static MessageEvent message(String text) {
        return new MessageEvent() {
            public int getRequestId() {
                return 1;
            }

            public String getPath() {
                return "/message_path";
            }

            public byte[] getData() {
                return text.getBytes();
            }

            public String getSourceNodeId() {
                return "watch";
            }
        };
    }
}
