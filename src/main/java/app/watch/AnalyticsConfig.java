package app.watch;

/**
 * Analytics settings. The tracking id is a placeholder to be replaced with the real one.
 */
public abstract class AnalyticsConfig {
    public static String trackingId = "YOUR_ANALYTICS_TRACKING_ID";
}
