package app.watch;

import android.graphics.Bitmap;

/**
 * One navigation update as read from a notification by MapsNotificationReader and sent to the
 * watches by WatchMessageBuilder. All fields are public and start empty, except vibrationPattern,
 * which starts as "" because applyVibration's direction match needs it on entry.
 */
public class DisplayData {
    /** The instruction text, without the leading distance. */
    public String instruction;
    /** The distance text split off the instruction, e.g. "200 m". */
    public String distanceText;
    /** The ETA found in the big content view or the extras. */
    public String arrivalTime;
    /** The ETA part after the bullet of an active (transit) notification. */
    public String eta;

    /** The icon that is sent, resized to the header height. */
    public Bitmap icon;
    /** The cropped icon at full resolution, used for the 16-pixel matching. */
    public Bitmap secondaryIcon;

    /** The Base64 PNG of the icon that is sent. */
    public String iconBase64;
    /** The 10-character hash of the icon's PNG. */
    public String iconHash;

    /** The two parts of a subText split at '·'. */
    public String subTextStart;
    public String subTextDistance;
    /** The metres parsed from subTextDistance, or -1 when no unit matched. */
    public double subTextMeters;
    public double pendingSubTextMeters;

    /** The notification's post time in milliseconds. */
    public long timestamp;
    /** True for an active (non-square picture) notification. */
    public boolean active;
    /** True when neither voice output nor the distance vibration may run. */
    public boolean muted;

    public String iconFileName;
    /** The whole stripped instruction, before the distance is split off. */
    public String fullInstruction;

    /** The distance to the next manoeuvre in metres; 0 when none was parsed. */
    public double distance;
    /** The index of the distance unit that was found. */
    public int distanceUnit;

    /** "S" when a vibration is due but no direction icon matched. */
    public String vibration;
    /** "L", "R", "S", "confirmation" or "nudge"; "" means no vibration. */
    public String vibrationPattern = "";

    /** The GPS speed text that replaces the notification's unit text. */
    public String unitText;
    /** The message options alone, as JSON text. */
    public String optionsJson;
}
