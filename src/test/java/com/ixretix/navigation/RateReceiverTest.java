/*
 * Robolectric tests of the rating question. It is posted as notification id 2, and each button is
 * a broadcast PendingIntent to RateReceiver whose "action" extra names the choice. A press stores
 * when to ask next in the default shared preferences, and the store buttons also open a store
 * page. Before each test, reset clears those preferences and the static companion flags in
 * MainActivity, because both outlive a single test.
 */
package com.ixretix.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import app.watch.NavigationApps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RateReceiverTest {

    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Context context = Notifications.context();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Before
    public void reset() {
        prefs.edit().clear().commit();
        MainActivity.fitbitInstalled = MainActivity.zeppInstalled = MainActivity.garminInstalled = MainActivity.huaweiInstalled = false;
    }

    private Notification rating() {
        // The rating question is looked up by its notification id, 2; a null result means it was
        // never posted or has been cancelled.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
    }

    private List<String> actions(Notification n) {
        List<String> actions = new ArrayList<>();
        for (Notification.Action a : n.actions) {
            // Each button must be a broadcast to RateReceiver; the action names are collected in
            // button order.
            Intent saved = shadowOf(a.actionIntent).getSavedIntent();
            assertTrue(shadowOf(a.actionIntent).isBroadcast());
            assertEquals(RateReceiver.class.getName(), saved.getComponent().getClassName());
            actions.add(saved.getStringExtra("action"));
        }
        return actions;
    }

    /** Presses the rating notification's button for the action; returns the time before the press. */
    private long press(String action) throws Exception {
        // The question is posted first, so the button being looked for exists when prefs allow
        // asking.
        MainActivity.showRatingNotification(context);
        for (Notification.Action a : rating().actions) {
            if (action.equals(shadowOf(a.actionIntent).getSavedIntent().getStringExtra("action"))) {
                // The time is read before send, so the receiver's own clock reading can only be
                // equal to it or later.
                long before = System.currentTimeMillis();
                a.actionIntent.send();
                Notifications.idle();
                return before;
            }
        }
        throw new AssertionError("no button " + action);
    }

    private void assertAbout(long expected, long before, String key) {
        long stored = prefs.getLong(key, 0);
        // The stored time must fall between before + expected and now + expected. For "later",
        // before = 1,000,000 gives a lower bound of 1,000,000 + 14 × 86,400,000 = 1,210,600,000.
        assertTrue(key + "=" + stored, stored >= before + expected && stored <= System.currentTimeMillis() + expected);
    }

    /** Navigation ending asks for a rating, with a store button for each installed watch companion. */
    @Test
    public void endOfNavigationAsksForARating() {
        // Installing the Fitbit companion package is what puts a FITBIT button on the question.
        shadowOf(context.getPackageManager()).installPackage(packageInfo("com.fitbit.FitbitMobile"));
        Notifications.grantAccess();
        NotificationListenerService service = Notifications.startListener();
        // Posting and then removing a Google Maps notification plays one navigation that starts
        // and ends.
        Notifications.remove(service, Notifications.post(service, Notifications.notification(NavigationApps.googleMaps, "200 m", "Turn right onto Main Street", "5 min · 12:34", 0, System.currentTimeMillis())));

        assertNotNull(rating());
        // The order is fixed: later, the Google store, one button per companion, then no.
        assertEquals(Arrays.asList("later", "GOOGLE", "FITBIT", "no"), actions(rating()));

        // FITBIT disappears although its package is still installed, so showRatingNotification
        // goes by these static flags and not by the package manager.
        MainActivity.garminInstalled = MainActivity.huaweiInstalled = true;
        MainActivity.fitbitInstalled = false;
        MainActivity.showRatingNotification(context);
        assertEquals(Arrays.asList("later", "GOOGLE", "GARMIN", "HUAWEI", "no"), actions(rating()));
    }

    /** Each store button opens its store page, closes the question and asks again in 240 days. */
    @Test
    public void storeButtonsOpenTheirStore() throws Exception {
        String[][] cases = {
                {"GOOGLE", "market://details?id=com.ixretix.navigation", "timeAppRaterYesGoogle"},
                {"FITBIT", "https://gallery.fitbit.com/details/103bd4ab-b865-4e02-a235-f7527e44b91f", "timeAppRaterYesWatch"},
                {"HUAWEI", "https://appgallery.huawei.com/app/C105619073", "timeAppRaterYesWatch"},
                {"GARMIN", "https://apps.garmin.com/en/apps/YOUR_CONNECT_IQ_APP_ID", "timeAppRaterYesWatch"},
        };
        for (String[] c : cases) {
            reset();
            // All companion flags are set, so press finds every store button instead of failing
            // with "no button".
            MainActivity.fitbitInstalled = MainActivity.garminInstalled = MainActivity.huaweiInstalled = true;
            long before = press(c[0]);

            // getNextStartedActivity returns the view intent the press started.
            Intent started = app.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(c[1], started.getDataString());
            assertNull(c[0], rating());
            assertAbout(240 * DAY, before, "timeAppRaterNextAsk");
            // An expected offset of 0 means the stored time is the moment of the press itself.
            assertAbout(0, before, c[2]);
        }
    }

    /** "Later" asks again in 14 days, "No" in 440 days; until then no question is posted. */
    @Test
    public void laterAndNoPostponeTheQuestion() throws Exception {
        long before = press("later");
        assertNull(rating());
        // Unlike the store buttons, "later" starts no activity.
        assertNull(app.getNextStartedActivity());
        assertAbout(14 * DAY, before, "timeAppRaterNextAsk");
        // Less than 14 days have passed, so asking again posts nothing.
        MainActivity.showRatingNotification(context);
        assertNull(rating());

        // Clearing the prefs removes the postponement, so the question can be shown again for
        // "no".
        reset();
        before = press("no");
        assertNull(rating());
        assertAbout(440 * DAY, before, "timeAppRaterNextAsk");
    }

    private static PackageInfo packageInfo(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        return info;
    }
}
