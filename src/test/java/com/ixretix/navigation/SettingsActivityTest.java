/*
 * Robolectric tests of SettingsActivity. They check that its checkboxes and vibration radio
 * buttons write the default shared preferences, that turning speed on requests fine location, and
 * that changing a setting while navigation is active resends the watch message. The last test runs
 * a real listener and a Google Maps post through Notifications, then reads what
 * WearSocketMessenger last sent.
 */
package com.ixretix.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RadioGroup;

import app.watch.NavigationApps;
import app.watch.WearSocketMessenger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Notifications.context());

    /** A checkbox is stored under its key, the vibration choice as "1".."3". */
    @Test
    public void choicesAreStored() {
        // setup() takes the activity through create, start and resume, so its views are bound to
        // the prefs.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(R.id.eta).performClick();
        // The default is true here, so false can only come from the click being stored.
        assertFalse(prefs.getBoolean("preferences_checkbox_eta", true));

        RadioGroup vibration = settings.findViewById(R.id.vibration);
        // With nothing stored, the direction button starts checked.
        assertEquals(R.id.vibrationDirection, vibration.getCheckedRadioButtonId());
        // The button order maps to the stored values: confirmation gives "1", nudge "2", direction
        // "3".
        int[] buttons = {R.id.vibrationConfirmation, R.id.vibrationNudge, R.id.vibrationDirection};
        for (int i = 0; i < buttons.length; i++) {
            settings.findViewById(buttons[i]).performClick();
            assertEquals(String.valueOf(i + 1), prefs.getString("preferences_listpref_vibduration", null));
        }
    }

    /** Turning the speed on asks for the location permission. */
    @Test
    public void speedAsksForLocation() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.speed).performClick();

        assertTrue(prefs.getBoolean("preferences_checkbox_speed", false));
        // The last permission request the activity made must include ACCESS_FINE_LOCATION.
        assertTrue(Arrays.asList(shadowOf(settings).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    /** Unticking the arrival time resends the current instruction without it. */
    @Test
    public void changingASettingRebuildsTheWatchMessage() throws Exception {
        Notifications.grantAccess();
        NotificationListenerService service = Notifications.startListener();
        Notifications.post(service, Notifications.notification(NavigationApps.googleMaps, "200 m", "Turn right onto Main Street", "5 min · 12:34", 0, System.currentTimeMillis()));
        // The Fitbit connection comes up off the main thread, so this polls for up to 50 × 100 ms
        // = 5 s before going on.
        for (int i = 0; i < 50 && !MainActivity.fitbitHelper.isConnected(); i++) {
            Thread.sleep(100);
        }
        WearSocketMessenger.lastSendMillis = 0;

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.eta).performClick();
        Notifications.idle();

        // "i" carries the instruction text; "e" is the arrival time, which is empty once the eta
        // box is unticked.
        JSONObject payload = WearSocketMessenger.lastSentJson;
        assertEquals("Turn right onto Main Street", payload.getString("i"));
        assertEquals("", payload.getString("e"));
    }
}
