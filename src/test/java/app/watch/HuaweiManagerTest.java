/*
 * Robolectric tests of the Huawei path, using a fake WatchLink connected to a "Watch GT" device.
 * start installs a package under the health app's name, clears HuaweiManager's last message, the
 * closed flag and WatchMessageBuilder's state, starts the listener and records how many messages
 * were already sent. Messages are JSON strings and are checked straight after posting with no
 * waiting, so this path sends before the post call returns. sent gives only the messages since
 * setup.
 */
package app.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.service.notification.StatusBarNotification;

import com.huawei.wearengine.WatchLink;
import com.ixretix.navigation.MainActivity;
import com.ixretix.navigation.NotificationListenerService;
import com.ixretix.navigation.Notifications;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HuaweiManagerTest {

    private WatchLink link;
    private NotificationListenerService service;
    private int sentBefore;

    @Before
    public void start() {
        PackageInfo health = new PackageInfo();
        health.packageName = "com.huawei.health";
        shadowOf(Notifications.context().getPackageManager()).installPackage(health);
        link = WatchLink.getInstance(Notifications.context());
        link.connect("Watch GT");
        HuaweiManager.lastSentJson = null;
        MainActivity.huaweiClosed = false;
        WatchMessageBuilder.lastSbn = null;
        WatchMessageBuilder.isMapsPresent = false;
        Notifications.grantAccess();
        service = Notifications.startListener();
        sentBefore = link.getSentMessages().size();
    }

    /** Every message the watch got since the test began. */
    private List<String> sent() {
        List<String> messages = link.getSentMessages();
        // A subList view over the link's list, fetched again on every call so that later sends are
        // included.
        return messages.subList(sentBefore, messages.size());
    }

    /** The watch gets the whole message, then only changes, the exit marker when navigation ends, and the whole message again on the next navigation. */
    @Test
    public void watchFollowsNavigation() throws Exception {
        long now = System.currentTimeMillis();
        StatusBarNotification first = Notifications.postGuidance(service, "Turn right onto Main Street", now);
        // One full message right after the first guidance, with no polling.
        assertEquals(1, sent().size());
        JSONObject full = new JSONObject(sent().get(0));
        assertEquals("Turn right onto Main Street", full.getString("i"));
        assertEquals("200 m", full.getString("d"));
        assertEquals("normal_right_16.png", full.getString("p"));

        StatusBarNotification last = Notifications.postGuidance(service, "Turn left onto High Street", now + 1000);
        // The second guidance sends only the instruction that changed, as JSON text.
        assertEquals("{\"i\":\"Turn left onto High Street\"}", sent().get(1));

        service.cancelNotification(first.getKey());
        Notifications.remove(service, last);
        // Removal sends {"r":"1"} and clears lastSentJson, so there is nothing left to diff
        // against.
        assertEquals("{\"r\":\"1\"}", sent().get(2));
        assertNull(HuaweiManager.lastSentJson);

        Notifications.postGuidance(service, "Turn left onto High Street", now + 2000);
        // With lastSentJson cleared, the next guidance is sent whole again, including the
        // distance.
        assertEquals(4, sent().size());
        assertEquals("200 m", new JSONObject(sent().get(3)).getString("d"));
    }

    /** The watch app's KEY:back marks it closed; its INITIAL reopens it and gets the whole message again. */
    @Test
    public void watchMessages() throws Exception {
        Notifications.postGuidance(service, "Turn right onto Main Street", System.currentTimeMillis());
        assertEquals(1, sent().size());

        // KEY:back from the watch app sets the closed flag.
        link.receiveFromWatch("KEY:back");
        assertTrue(MainActivity.huaweiClosed);

        // INITIAL clears the flag and sends a message identical to the first one.
        link.receiveFromWatch("INITIAL");
        Notifications.idle();
        assertFalse(MainActivity.huaweiClosed);
        assertEquals(2, sent().size());
        assertEquals(sent().get(0), sent().get(1));
    }
}
