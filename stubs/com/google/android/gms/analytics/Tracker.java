// Stand-in for the Google Analytics tracker, which no registry serves: it sends nothing, so the
// two switches the app sets have nothing to act on.
package com.google.android.gms.analytics;

public class Tracker {
    Tracker() {
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }
}
