/*
 * Robolectric tests of the Garmin path. They post navigation notifications through the listener
 * service and read what the fake ConnectIQ recorded. start clears static state in GarminManager,
 * MainActivity and WatchMessageBuilder, installs a package under the Garmin Connect name and
 * connects a device. It then binds the helper and records baseline counts of sent messages and
 * open requests, which each test compares against. Sends finish on background threads, so sent
 * polls for the message and then waits for forceSend. unbind releases the helper after every test.
 */
package app.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQApp;
import com.garmin.android.connectiq.IQDevice;
import com.ixretix.navigation.MainActivity;
import com.ixretix.navigation.NotificationListenerService;
import com.ixretix.navigation.Notifications;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GarminManagerTest {

    private static final IQDevice DEVICE = new IQDevice(7, "Fenix");
    private static final IQApp WATCH_APP = new IQApp("YOUR_CONNECT_IQ_APP_ID");

    private Context context;
    private ConnectIQ connectIQ;
    private NotificationListenerService service;
    private int sentBefore;
    private int opensBefore;

    @Before
    public void start() {
        context = Notifications.context();
        PackageInfo garminConnect = new PackageInfo();
        garminConnect.packageName = "com.garmin.android.apps.connectmobile";
        // Lists a package under this name in Robolectric's package manager, which starts out
        // without it.
        shadowOf(context.getPackageManager()).installPackage(garminConnect);
        connectIQ = ConnectIQ.getInstance(context, ConnectIQ.IQConnectType.WIRELESS);
        connectIQ.connectDevice(DEVICE);
        // Static state read by the send path is cleared, so a test does not start with an earlier
        // payload, open time or connection flag.
        GarminManager.lastPayload = null;
        GarminManager.lastOpenTime = 0;
        GarminManager.forceSend = false;
        MainActivity.garminAppConnected = false;
        WatchMessageBuilder.lastSbn = null;
        WatchMessageBuilder.isMapsPresent = false;
        // Maps was seen before, so no settings change rebuilds the first message once more.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("mapsNotificationDetected", true).commit();
        Notifications.grantAccess();
        service = Notifications.startListener();
        MainActivity.garminHelper.bindIfNeeded(service);
        // Later steps rely on a bound helper, so a failed bind stops the test here.
        assertTrue(MainActivity.garminHelper.isBound());
        // Zeroed after binding, as the tests below also do before a send they expect to go out.
        GarminManager.lastSendTime = 0;
        // Baselines taken after setup, so messages and opens caused by binding are not counted.
        sentBefore = connectIQ.getSentMessages().size();
        opensBefore = connectIQ.getOpenRequestCount();
    }

    @After
    public void unbind() {
        MainActivity.garminHelper.unbindCompletely(context);
    }

    /** Waits for the count-th message sent since the test began and its status callback, and returns its map. */
    private Map<?, ?> sent(int count) throws InterruptedException {
        List<Object> messages = connectIQ.getSentMessages();
        // Polls every 50 ms for up to 100 tries, about 5 s, until the count-th new message
        // appears.
        for (int i = 0; i < 100 && messages.size() < sentBefore + count; i++) {
            Thread.sleep(50);
            messages = connectIQ.getSentMessages();
        }
        assertEquals(sentBefore + count, messages.size());
        // Waits up to about 1 s for forceSend, then clears it so the next call waits for the next
        // status callback.
        for (int i = 0; i < 100 && !GarminManager.forceSend; i++) {
            Thread.sleep(10);
        }
        GarminManager.forceSend = false;
        // Each recorded send is a list holding exactly one map.
        List<?> list = (List<?>) messages.get(sentBefore + count - 1);
        assertEquals(1, list.size());
        return (Map<?, ?>) list.get(0);
    }

    /** A navigation opens the watch app once, sends the whole map, then only the changes, and the exit marker at its end. */
    @Test
    public void watchFollowsNavigation() throws Exception {
        long now = System.currentTimeMillis();
        StatusBarNotification first = Notifications.postGuidance(service, "Turn right onto Main Street", now);
        Map<?, ?> full = sent(1);
        // The first guidance causes one open request of the watch app.
        assertEquals(1, connectIQ.getOpenRequestCount() - opensBefore);
        assertEquals("Turn right onto Main Street", full.get("i"));
        assertEquals("200 m", full.get("d"));
        assertEquals("normal_right_16.png", full.get("p"));
        // Colour values reach the watch as decimal strings, as the toStringMap test checks.
        assertEquals("16777215", full.get("ic"));

        // Both times are zeroed, yet the second guidance sends only the changed instruction and
        // adds no open request.
        GarminManager.lastSendTime = 0;
        GarminManager.lastOpenTime = 0;
        StatusBarNotification last = Notifications.postGuidance(service, "Turn left onto High Street", now + 1000);
        assertEquals("{i=Turn left onto High Street}", sent(2).toString());
        assertEquals(1, connectIQ.getOpenRequestCount() - opensBefore);

        // Both notifications are taken away; only then is the removal marker sent and the open
        // command cleared.
        service.cancelNotification(first.getKey());
        Notifications.remove(service, last);
        assertEquals("{r=1}", sent(3).toString());
        assertFalse(MainActivity.garminHelper.openCommandSent);
        // Waits up to about 1 s for every send thread to end after its status arrives.
        for (int i = 0; i < 100 && sendThreads() > 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(0, sendThreads());
    }

    /** The threads still running a send, each of which ends once its status is in. */
    private static int sendThreads() {
        int count = 0;
        // Scans every live thread's stack and counts a thread once if any frame is in SendTask.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(GarminManager.SendTask.class.getName())) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /** The watch app's INITIAL gets the whole map, KEY:back marks it exited, EndNavigation fires the navigation's first action. */
    @Test
    public void watchMessages() throws Exception {
        StatusBarNotification sbn = Notifications.notification(NavigationApps.googleMaps, "200 m", "Turn right onto Main Street", "5 min · 1,2 km · 12:34", RawIcons.normal_right, System.currentTimeMillis());
        PendingIntent exit = PendingIntent.getBroadcast(context, 0, new Intent("test.EXIT_NAVIGATION"), PendingIntent.FLAG_IMMUTABLE);
        // Gives the notification one action, whose broadcast the EndNavigation step looks for.
        sbn.getNotification().actions = new Notification.Action[] {new Notification.Action.Builder(null, "Exit", exit).build()};
        Notifications.post(service, sbn);
        sent(1);
        // A send was just made, yet the INITIAL request below still gets the whole map.
        GarminManager.lastSendTime = System.currentTimeMillis();
        GarminManager.lastOpenTime = 0;

        connectIQ.sendFromWatch(DEVICE, WATCH_APP, "INITIAL");
        Notifications.idle();
        Map<?, ?> full = sent(2);
        assertEquals("Turn right onto Main Street", full.get("i"));
        assertEquals("200 m", full.get("d"));
        // The watch's INITIAL stores 1 under garmin_app_connected.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("garmin_app_connected", 0));

        connectIQ.sendFromWatch(DEVICE, WATCH_APP, "KEY:back");
        Notifications.idle();
        assertTrue(MainActivity.garminAppExited);
        assertFalse(MainActivity.garminHelper.openCommandSent);

        // EndNavigation must fire the notification's first action, which shows up as a broadcast
        // of its intent.
        connectIQ.sendFromWatch(DEVICE, WATCH_APP, "EndNavigation");
        Notifications.idle();
        boolean fired = false;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            fired |= "test.EXIT_NAVIGATION".equals(intent.getAction());
        }
        assertTrue(fired);
    }

    /** buildDiff: unchanged keys dropped, changed and new keys kept, INITIAL and "r" whole, the open window whole without "v" and "o". */
    @Test
    public void diffKeepsOnlyChangedAndNewKeysExceptForInitialRemovalAndOpenWindow() throws Exception {
        GarminManager garmin = MainActivity.garminHelper;
        // The app is marked connected and the last payload is preset, so each call below is
        // compared against it.
        MainActivity.garminAppConnected = true;
        GarminManager.lastPayload = new JSONObject("{\"i\":\"Turn left\",\"d\":\"200 m\"}");

        // Same keys and values as the last payload, so nothing is sent.
        assertFalse(garmin.sendIfChanged(context, null, new JSONObject("{\"i\":\"Turn left\",\"d\":\"200 m\"}"), ""));
        assertTrue(garmin.sendIfChanged(context, null, new JSONObject("{\"i\":\"Turn left\",\"d\":\"100 m\",\"e\":\"12:34 pm\"}"), ""));
        // Only the changed d and the new e are sent, and "12:34 pm" arrives as "12:34 p".
        assertEquals("{d=100 m, e=12:34 p}", sent(1).toString());
        // Returns false although i changed, because it comes right after the previous send and
        // lastSendTime was not reset.
        assertFalse(garmin.sendIfChanged(context, null, new JSONObject("{\"i\":\"Turn right\",\"d\":\"100 m\"}"), ""));
        // An empty v added to otherwise unchanged values sends nothing.
        assertFalse(garmin.sendIfChanged(context, null, new JSONObject("{\"i\":\"Turn left\",\"d\":\"100 m\",\"e\":\"12:34 pm\",\"v\":\"\"}"), ""));

        GarminManager.lastSendTime = 0;
        // With INITIAL the whole map goes out, all three keys, even though nothing changed.
        assertTrue(garmin.sendIfChanged(context, null, new JSONObject("{\"i\":\"Turn left\",\"d\":\"100 m\",\"e\":\"12:34 pm\"}"), "INITIAL"));
        assertEquals(3, sent(2).size());

        garmin.onNotificationRemoved(context);
        // Removal sends only r, while lastPayload keeps its values, such as d of "100 m".
        assertEquals("{r=1}", sent(3).toString());
        assertEquals("100 m", GarminManager.lastPayload.getString("d"));

        GarminManager.lastSendTime = 0;
        // With the open time set to now the whole map goes out without v and o, and no open
        // request is made.
        GarminManager.lastOpenTime = System.currentTimeMillis();
        assertTrue(garmin.sendIfChanged(context, null, new JSONObject("{\"i\":\"Turn left\",\"d\":\"100 m\",\"v\":\"L\",\"o\":\"1\"}"), ""));
        assertEquals("{d=100 m, i=Turn left}", sent(4).toString());
        assertEquals(0, connectIQ.getOpenRequestCount() - opensBefore);
    }

    /** Colours become decimal, an ellipsis gets a space, a '#' value that is not hex stays as it is. */
    @Test
    public void toStringMapConvertsColoursAndEllipsis() throws Exception {
        // A six-digit hex colour becomes decimal, while "#12" and "#GGGGGG" are left as they are.
        Map<?, ?> map = GarminManager.toStringMap(new JSONObject("{\"ic\":\"#FF0000\",\"i\":\"Turn left...\",\"d\":\"#12\",\"e\":\"#GGGGGG\"}"));
        assertEquals("16711680", map.get("ic"));
        assertEquals("Turn left ...", map.get("i"));
        assertEquals("#12", map.get("d"));
        assertEquals("#GGGGGG", map.get("e"));
    }
}
