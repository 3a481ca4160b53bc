/*
 * Tests readMapsNotification on Google Maps notifications built by the Notifications helper.
 * Native graphics mode makes Robolectric render real bitmaps, so the icons can be told apart. The
 * static postTime moves forward 1 s on each read, so every notification is later than the last.
 * readIcon zeroes the private lastVibrationTime by reflection so each read may vibrate again.
 * setVibrationMode commits the same preference key that SettingsActivity writes.
 */
package app.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;

import com.ixretix.navigation.Notifications;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsNotificationReaderTest {

    private static long postTime = System.currentTimeMillis();

    /** The distance is split off the title in its joined, separate, decimal-comma, grouped, mile, yard and absent forms. */
    @Test
    public void distanceIsSplitOffInEachForm() {
        // Each case gives the shown text, the instruction, the metres and a unit code. "1,5 km"
        // reads the comma as a decimal mark, 1.5 × 1000 = 1500, while "1,500 ft" reads it as
        // grouping, 1500 × 0.3048 = 457.2. Likewise 0.3 mi × 1609.34 = 482.802 and 300 yd × 0.9144
        // = 274.32.
        assertDistance(read("200m", "turn left", null), "200 m", "turn left", 200, 3);
        assertDistance(read("200 m", "Turn left", null), "200 m", "Turn left", 200, 3);
        assertDistance(read("1,5 km", "Keep right", null), "1,5 km", "Keep right", 1500, 0);
        assertDistance(read("1,500 ft", "Turn left", null), "1,500 ft", "Turn left", 457.2, 2);
        assertDistance(read("0.3 mi", "Take the exit", null), "0.3 mi", "Take the exit", 482.802, 1);
        assertDistance(read("300 yd", "Merge", null), "300 yd", "Merge", 274.32, 4);
        // With no distance in the title, the title becomes the instruction and the distance is 0
        // with empty text.
        DisplayData none = read("Head north", "Main Street", null);
        assertEquals("", none.distanceText);
        assertEquals("Head north", none.instruction);
        assertEquals(0, none.distance, 0);
    }

    /** The arrival time is read from the sub text, with its am/pm, and is null when there is none. */
    @Test
    public void etaIsReadFromTheSubText() {
        // The time is the last "·" part, with or without am/pm; with only two parts it is null.
        assertEquals("12:34", read("200 m", "Turn left", "5 min · 1,2 km · 12:34").arrivalTime);
        assertEquals("9:05 pm", read("200 m", "Turn left", "12 min · 3 km · 9:05 pm").arrivalTime);
        assertNull(read("200 m", "Turn left", "12 min · 3 km").arrivalTime);
    }

    /** Spoken distances round to 10 m up to 300 m, to 50 m up to 1 km, then km, feet to 50 and miles to 0.1. */
    @Test
    public void spokenDistanceIsRounded() {
        Context ctx = Notifications.context();
        // 123 m rounds to 120 and 125 m to 130, since halves go up. 430 m is over 300, so it goes
        // to the nearest 50, 450. 1530 m gives 1.5 km.
        assertEquals("120 m", MapsNotificationReader.getRoundedDistance(ctx, 123, 3));
        assertEquals("130 m", MapsNotificationReader.getRoundedDistance(ctx, 125, 3));
        assertEquals("450 m", MapsNotificationReader.getRoundedDistance(ctx, 430, 3));
        assertEquals("1.5 km", MapsNotificationReader.getRoundedDistance(ctx, 1530, 3));
        assertEquals("450 m", MapsNotificationReader.getRoundedDistance(ctx, 430, 0));
        // 70 m is about 229.7 ft, which rounds to 250 at steps of 50. 2414 m is about 1.49996 mi,
        // which gives 1.5 mi.
        assertEquals("250 ft", MapsNotificationReader.getRoundedDistance(ctx, 70, 2));
        assertEquals("1.5 mi", MapsNotificationReader.getRoundedDistance(ctx, 2414, 1));
    }

    /** Near a turn the icon picks the file name and the direction vibration; modes 1 and 2 give their patterns. */
    @Test
    public void nearATurnTheIconGivesFileNameAndVibration() throws Exception {
        // Mode "3" gives a direction pattern from the icon: L, R or S.
        setVibrationMode("3");
        assertIconAndVibration(readIcon("50 m", "Turn left at the bakery", RawIcons.normal_left), "normal_left_16.png", "L");
        assertIconAndVibration(readIcon("50 m", "Turn right at the church", RawIcons.normal_right), "normal_right_16.png", "R");
        assertIconAndVibration(readIcon("50 m", "Continue past the park", RawIcons.continue_straight), "continue_16.png", "S");

        setVibrationMode("1");
        // Modes "1" and "2" give the named patterns whatever the direction.
        assertEquals("confirmation", readIcon("60 m", "Turn left at the school", RawIcons.normal_left).vibrationPattern);
        setVibrationMode("2");
        assertEquals("nudge", readIcon("60 m", "Turn right at the lights", RawIcons.normal_right).vibrationPattern);
    }

    /** Options become the payload's one-letter keys; vibrate is left out. */
    @Test
    public void optionsBecomePayloadKeys() throws Exception {
        HashMap<String, String> options = new HashMap<>();
        options.put("displayon", "0");
        options.put("terminate", "0");
        options.put("is24hFormat", "1");
        options.put("vibrate", "L");

        // displayon becomes o, terminate "0" becomes r as the number 1, is24hFormat becomes f, and
        // vibrate adds nothing, so three keys in all.
        JSONObject payload = PayloadBuilder.addOptions(new JSONObject(), options);

        assertEquals("0", payload.getString("o"));
        assertEquals(1, payload.getInt("r"));
        assertEquals("1", payload.getString("f"));
        assertEquals(3, payload.length());
    }

    /** Abbreviations are spoken in full once the first notification has loaded the word map. */
    @Test
    public void voiceWordsAreSpokenInFull() {
        // Only a read loads the word map; without it the replacements below would not happen.
        read("200 m", "Turn left", null);

        assertEquals("Turn left onto Main street. in 200 meters", MapsNotificationReader.replaceVoiceWords("Turn left onto Main St. in 200 m"));
        assertEquals("Take highway 5, 3 miles", MapsNotificationReader.replaceVoiceWords("Take Hwy 5, 3 mi"));
    }

    /** The time to the turn comes from the approach speed, which a new instruction keeps. */
    @Test
    public void secondsRemainingFollowTheApproachSpeed() {
        // A fresh tracker, so earlier readings cannot affect the speed.
        MapsNotificationReader.distanceTracker = new DistanceTracker();
        long t = System.currentTimeMillis();

        readAt("200 m", "Turn left", t);
        // A single reading gives no speed yet, so the time remaining is at least 1e6.
        assertFalse(MapsNotificationReader.distanceTracker.secondsRemaining() < 1e6);

        readAt("190 m", "Turn left", t + 1000);
        // 10 m covered in 1 s is 10 m/s, so 190 m is 19 s.
        assertEquals(19, MapsNotificationReader.distanceTracker.secondsRemaining(), 0.001);

        readAt("500 m", "Turn right", t + 2000);
        // A new instruction at 500 m keeps the 10 m/s, giving 50 s.
        assertEquals(50, MapsNotificationReader.distanceTracker.secondsRemaining(), 0.001);
    }

    private static DisplayData read(String title, String text, String subText) {
        postTime += 1000;
        return MapsNotificationReader.readMapsNotification(Notifications.context(), Notifications.notification(NavigationApps.googleMaps, title, text, subText, RawIcons.normal_right, postTime));
    }

    private static DisplayData readAt(String title, String text, long time) {
        return MapsNotificationReader.readMapsNotification(Notifications.context(), Notifications.notification(NavigationApps.googleMaps, title, text, null, RawIcons.normal_right, time));
    }

    private static DisplayData readIcon(String title, String text, int icon) throws Exception {
        // The vibration gate is private and static, so it is zeroed on the class with a null
        // instance.
        Field gate = MapsNotificationReader.class.getDeclaredField("lastVibrationTime");
        gate.setAccessible(true);
        gate.setLong(null, 0);
        postTime += 1000;
        return MapsNotificationReader.readMapsNotification(Notifications.context(), Notifications.notification(NavigationApps.googleMaps, title, text, null, icon, postTime));
    }

    private static void setVibrationMode(String mode) {
        PreferenceManager.getDefaultSharedPreferences(Notifications.context()).edit().putString("preferences_listpref_vibduration", mode).commit();
    }

    private static void assertDistance(DisplayData data, String distanceText, String instruction, double meters, int unit) {
        assertEquals(distanceText, data.distanceText);
        assertEquals(instruction, data.instruction);
        assertEquals(meters, data.distance, 0.01);
        assertEquals(unit, data.distanceUnit);
    }

    private static void assertIconAndVibration(DisplayData data, String fileName, String pattern) {
        assertEquals(fileName, data.iconFileName);
        assertEquals(pattern, data.vibrationPattern);
    }
}
