/*
 * Keeps shared display and timing values as public static fields on an abstract class, so code
 * reads and changes them without an instance: update and refresh stamps, a start time, -1 default
 * values, pixel sizes for a 360 by 360 watch screen, text sizes and two timer slots.
 */
package app.watch;

import java.util.Calendar;
import java.util.Timer;

public abstract class DisplayDefaults {
    public static long lastUpdate = 0;
    public static long lastRefresh = 0;
    /**
     * Taken once, when the class is first initialized.
     */
    public static long startTime = Calendar.getInstance().getTimeInMillis();
    public static int watchAppVersion = 100;
    public static String defaultValue = "-1";
    public static int maxLength = 20;
    public static int noValue = -1;
    public static String lastText = "";
    public static String lastTitle = "";
    public static int watchResolutionHeight = 360;
    public static int watchResolutionWidth = 360;
    public static int headerHeight = 142;
    public static int rowHeight = 78;
    public static int offsetY = -15;
    public static int marginTop = 60;
    public static int watchDisplayIsCircular = 1;
    public static int textSizeSmall = 62;
    public static int textSizeMedium = 72;
    public static int textSizeLarge = 85;
    public static int iconSize = 35;
    public static int padding = 28;
    public static int lineSpacing = 19;
    public static String wrapStyle = "word-wrap:normal;";
    public static String lastWatchEvent = "INITIAL";

    public static Timer timer = null;
    public static Timer refreshTimer = null;
}
