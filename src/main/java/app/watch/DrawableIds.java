/*
 * Holds drawable resource ids as public static, non-final ints. iconDollar and iconPhoneAlt are
 * decoded into display bitmaps, and iconNotification is a notification's small icon.
 */
package app.watch;

/**
 * Raw drawable resource ids.
 */
public abstract class DrawableIds {
    public static int iconDefault = 2131230845;
    public static int iconCompass = 2131230853;
    public static int iconPhone = 2131230856;
    public static int iconWarning = 2131230954;
    public static int iconDollar = 2131230963;
    public static int iconNotification = 2131230995;
    public static int iconPhoneAlt = 2131231005;
    public static int iconDestination = 2131231010;
    public static int iconArrow = 2131231024;
    public static int iconTurn = 2131231025;
}
