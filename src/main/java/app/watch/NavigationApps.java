/*
 * Holds the package names of the supported navigation apps as constants, beside one shared mutable
 * list of packages to watch.
 */
package app.watch;

import java.util.ArrayList;
import java.util.List;

/**
 * Package names of the supported navigation apps. navigationAppList starts empty and is filled
 * by NotificationListenerService.loadSupportedPackages.
 */
public abstract class NavigationApps {
    public static final String googleMaps = "com.google.android.apps.maps";
    public static final String googleNavLite = "com.google.android.apps.navlite";
    public static final String googleMapsGmm = "com.google.android.apps.mapslite";
    public static final String hereMaps = "com.here.app.maps";
    public static final String geoveloApp = "com.geovelo";
    public static final String locusMaps = "menion.android.locus";
    public static final String osmandMaps = "net.osmand";
    public static final String calimotoApp = "com.calimoto.calimoto";
    public static final String sygicMaps = "com.sygic.aura";

    /**
     * Public, static, not final and an unsynchronized ArrayList, so every reader and writer in the
     * process shares this one instance.
     */
    public static List<String> navigationAppList = new ArrayList<String>();
}
