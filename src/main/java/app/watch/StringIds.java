/*
 * Copies string resource ids from the generated R class into static fields, so code outside the R
 * class reads them by name.
 */
package app.watch;

import com.ixretix.navigation.R;

/**
 * String resource ids.
 */
public abstract class StringIds {
    public static int mapsTitle = R.string.mapsTitle;
    public static int sharedLocationTitle = R.string.sharedLocationTitle;
    public static int sharedLocationText = R.string.sharedLocationText;
    public static int androidAutoTitle = R.string.androidAutoTitle;
    /**
     * The distance ids and the keyword ids below give text that callers read through these fields;
     * the keyword_ ids are kept together as one group.
     */
    public static int distance_units = R.string.distance_units;
    public static int distance_marker = R.string.distance_marker;
    public static int default_instruction = R.string.default_instruction;
    public static int keyword_warning = R.string.keyword_warning;
    public static int keyword_destination = R.string.keyword_destination;
    public static int keyword_default = R.string.keyword_default;
    public static int keyword_default_alt = R.string.keyword_default_alt;
    public static int keyword_arrow = R.string.keyword_arrow;
    public static int keyword_phone = R.string.keyword_phone;
    /**
     * From here on the ids are for texts shown to the user about listener access, waiting,
     * licensing and arrival time.
     */
    public static int enableListenerText = R.string.enableListenerText;
    public static int waitingText = R.string.waitingText;
    public static int unlicensedText = R.string.unlicensedText;
    public static int etaLabel = R.string.etaLabel;
    public static int licenseNotificationTitle = R.string.licenseNotificationTitle;
    public static int licenseNotificationText = R.string.licenseNotificationText;
}
