// Stand-in for the Firebase Crashlytics client, which no registry serves: one instance per process
// that reports nothing anywhere.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    /** The app calls this once at start-up; there is no crash service here, so it does nothing. */
    public void a() {
    }
}
