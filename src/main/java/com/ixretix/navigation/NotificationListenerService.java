/*
 * Listens to status bar notifications from a fixed set of navigation packages and turns their
 * ongoing notifications into messages for connected watches through WatchMessageBuilder. Posted
 * notifications go through processNotification, which filters out non-navigation ones by title and
 * text, marks navigation as present, attaches a GPS speed listener and rebuilds the watch message.
 * Removals trigger a full rescan in isMapsNotificationActive, and when nothing remains the
 * companion helpers are told to close. State is shared through static fields here and in
 * WatchMessageBuilder, MapsNotificationReader and MainActivity, so onCreate must set preferences,
 * gpsListener and the analytics objects before notifications are handled. A daily alarm re-enters
 * through onStartCommand, which forces the system to rebind the listener and decides whether
 * navigation has been idle long enough to terminate.
 */
package com.ixretix.navigation;

import app.watch.AnalyticsConfig;
import app.watch.DisplayDefaults;
import app.watch.DistanceTracker;
import watch.GpsSpeed;
import app.watch.LocalHttpServer;
import app.watch.MapsNotificationReader;
import app.watch.NavigationApps;
import app.watch.StringIds;
import app.watch.WatchMessageBuilder;

import androidx.core.content.ContextCompat;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Runs as the system notification listener; the static instance, preferences and analytics fields
 * let other classes reach state that onCreate sets up.
 */
public class NotificationListenerService extends android.service.notification.NotificationListenerService {

    private String logTag = this.getClass().getSimpleName();

    /**
     * Set in onCreate and used by detectWatchApps to log one WatchType event per installed
     * companion app.
     */
    public static FirebaseAnalytics firebaseAnalytics;
    public static FirebaseRemoteConfig remoteConfig;
    public static SharedPreferences preferences;
    /**
     * Holds remote config key apprater_fitbitstore after a successful fetch; stays 50 until then.
     */
    public static int appRaterThreshold = 50;
    /**
     * Idle limit in hours read by onStartCommand; a successful fetch replaces it with the
     * whole-number part of remote config key autoterminate, so 2.9 becomes 2, and any result of
     * zero or below becomes 1.
     */
    public static double autoTerminateHours = 2.5d;

    private List notificationList = new ArrayList();

    private static GoogleAnalytics googleAnalytics;
    private static FirebaseAnalytics analyticsInstance;

    public static Tracker tracker;
    /**
     * Counts how often getActiveNotifications returned null; it is only written to the log.
     */
    public static int nullNotificationCount;

    public static boolean isProviderServiceConnected;
    /**
     * Created in onCreate; processNotification attaches it to GPS updates and
     * isMapsNotificationActive detaches it, and both dereference it without a null check.
     */
    public static GpsSpeed gpsListener;
    /**
     * Shared across instances and built at most once by buildWearApiClient.
     */
    public static GoogleApiClient wearApiClient;

    /**
     * Rebuilds the watch message when a preference that can affect it changes, after refreshing
     * the package list.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences changedPreferences, String key) {
            Log.i("Settings :", "Settings key changed (NL): " + key);
            // Keys containing color, font, filter or theme are ignored entirely here: no list
            // reload and no rebuild.
            if (!key.contains("color") && !key.contains("font") && !key.contains("filter") && !key.contains("theme")  ) {
                // Runs before the early returns, so every non-styling key refreshes the navigation
                // package list, even keys that then skip the rebuild.
                loadSupportedPackages();

                // The keys below reload the list but skip the rebuild; wearOs_app_connected and
                // lastMapsNotificationDetected are written by this service itself, so without
                // these returns each of its own writes would trigger another rebuild.
                if(key.equals("startNumber") )
                    return;
                if(key.contains("time"))
                    return;
                if(key.contains("com.facebook."))
                    return;
                if(key.equals("launch_count"))
                    return;
                if(key.contains("device_"))
                    return;
                if(key.contains("lastMapsNotificationDetected"))
                    return;
                if(key.contains("_app_connected"))
                    return;


                // A null notification asks WatchMessageBuilder to rebuild from its current state
                // rather than from a new notification.
                WatchMessageBuilder.buildMessage(getBaseContext(), null, "", true);
            }

        }
    };

    /**
     * Creates the Wearable API client only when the static field is null and returns the shared
     * client, so repeated onCreate calls reuse one client.
     */
    private GoogleApiClient buildWearApiClient(Context context) {
        if(wearApiClient==null){
            wearApiClient = new GoogleApiClient.Builder(context)
                    .addApi(Wearable.API)
                    .build();
        }
        return wearApiClient;
    }

    /**
     * Set in onCreate; getInstance returns null until a service instance has been created.
     */
    public static NotificationListenerService instance;

    public static NotificationListenerService getInstance(){


        return instance;
    }
    /**
     * Connect only logs; disconnect clears isProviderServiceConnected.
     */
    ServiceConnection providerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.i("onProviderService", "onServiceConnected");
            Log.i("onProviderService", "onProviderServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            isProviderServiceConnected = false;
            Log.i("onProviderService", "onProviderServiceDisconnected");
        }
    };


    /**
     * Called for each capability change on the Wearable capability client; counts a connection
     * when any node advertising the capability is nearby.
     */
    private static void handleCapabilityInfo(CapabilityInfo capabilityInfo) {
        // Find the node that's "close" (connected directly). To find all connected nodes, use `getNodes()`.
        SharedPreferences.Editor editorPreferences;

        Log.e("capability", "CHANGED:" + capabilityInfo);

        boolean foundCapabilityNode = false;
        // Once a nearby node is seen the flag stays true, so the result is whether any node is
        // nearby; for nodes [far, nearby, far] it ends true, and for an empty set it stays false.
        for (Node node : capabilityInfo.getNodes()) {
            if (foundCapabilityNode || node.isNearby()) {
                foundCapabilityNode = true;
            }
        }
        if (!foundCapabilityNode) {
            Log.e("capability", "WE DETECTED NO CAPABILITY");
        } else {
            Log.e("capability", "WE DETECTED A CAPABILITY");

            // Relies on the static preferences set in onCreate before the listener is added; each
            // detection adds one to the stored counter, starting from 0 when absent.
            editorPreferences  = preferences.edit();
            int connectedCount = preferences.getInt("wearOs_app_connected", 0);
            editorPreferences.putInt("wearOs_app_connected", connectedCount + 1);
            editorPreferences.apply();
        }
    }


    /**
     * Runs the first capability check on a new thread because blockingConnect can block for up to
     * 5000 ms.
     */
    private void checkWearAppCapability(final Context context) {
        Thread t = new Thread(new Runnable() {
            public void run() {

                // Connects only when the client is neither connected nor already connecting; if it
                // was never built the step is skipped and the capability query still runs.
                if (wearApiClient != null && !wearApiClient.isConnected() && !wearApiClient.isConnecting() ) {
                    wearApiClient.blockingConnect(5000, TimeUnit.MILLISECONDS);
                }

                // FILTER_ALL returns every node that advertises the capability, reachable or not,
                // so the nearby test below does the narrowing.
                Task<CapabilityInfo> capabilityTask =
                    Wearable.getCapabilityClient(context).getCapability("verify_pineappnavi_wear_app", CapabilityClient.FILTER_ALL);
                // Same counting as handleCapabilityInfo, so the initial query and later change
                // events update the same wearOs_app_connected counter.
                capabilityTask.addOnSuccessListener(new OnSuccessListener<CapabilityInfo>() {
                    @Override
                    public void onSuccess(CapabilityInfo capabilityInfo) {
                        Log.e("capability", "onResult" + capabilityInfo);
                        boolean foundCapabilityNode = false;
                        for (Node node : capabilityInfo.getNodes()) {
                            if (foundCapabilityNode || node.isNearby()) {
                                foundCapabilityNode = true;
                            }
                        }
                        if (!foundCapabilityNode) {
                            Log.e("capability", "WE DETECTED NO CAPABILITY");
                        } else {
                            Log.e("capability", "WE DETECTED A CAPABILITY");

                            SharedPreferences.Editor editorPreferences  = preferences.edit();
                            int connectedCount = preferences.getInt("wearOs_app_connected", 0);
                            editorPreferences.putInt("wearOs_app_connected", connectedCount + 1);
                            editorPreferences.apply();
                        }
                    }
                });
            }
        });
        t.start();
    }



    private BroadcastReceiver localeRebindReceiver = null;
    private CapabilityClient.OnCapabilityChangedListener capabilityListener;



    /**
     * Disables and re-enables this listener component so the system drops and re-establishes its
     * binding; DONT_KILL_APP keeps the app process alive across both calls.
     */
    public static void restartComponent(Context context){
        try{
            PackageManager packageManager = context.getPackageManager();
            //we first disable and then enable
            packageManager.setComponentEnabledSetting( new ComponentName(context, NotificationListenerService.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            Log.d("NLService", "REBIND SERVICE DISABLED");

            // Enabling must follow disabling; leaving the component disabled would stop
            // notification delivery.
            packageManager.setComponentEnabledSetting( new ComponentName(context, NotificationListenerService.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            Log.d("NLService", "REBIND SERVICE ENABLED");
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Combines the component toggle with an explicit rebind request; called from onCreate and from
     * every onStartCommand with an intent.
     */
    public static void tryReconnectService(Context context){
        try{
            Log.d("NLService", "tryReconnectService");
            restartComponent(context);
            // requestRebind exists only from API 24, so older devices rely on the component toggle
            // alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                NotificationListenerService.requestRebind(new ComponentName(context, NotificationListenerService.class));
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Lazily creates the Analytics tracker once; it depends on googleAnalytics having been set in
     * onCreate, which happens just before the first call.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = googleAnalytics.newTracker(AnalyticsConfig.trackingId);
            tracker.enableExceptionReporting(true);
            tracker.enableAutoActivityTracking(true);
        }
        return tracker;
    }



    /**
     * Scans all active notifications and passes each ongoing one from a listed package to
     * processNotification. The return value is always false; the outcome is carried in
     * WatchMessageBuilder.isMapsPresent.
     */
    public boolean isMapsNotificationActive(boolean testGps, boolean finalCheck){

        // Becomes true when at least one ongoing listed notification survives the title and text
        // filters below.
        boolean foundMapsNotification = false;
        try {
            Log.i(logTag, "isMapsNotificationActive");
            StatusBarNotification [] sbnArray = getActiveNotifications();

            // getActiveNotifications() may return null
            if(sbnArray==null){
                Log.i(logTag, "SBNs are NULL!!!" + nullNotificationCount );
                // Without a notification list nothing can be decided, so the method returns early
                // and leaves isMapsPresent untouched.
                nullNotificationCount++;
                return false;
            }

            for (StatusBarNotification sbn : sbnArray )
            {

                // Only ongoing notifications from listed packages count; others are ignored and
                // are not passed to processNotification.
                if (NavigationApps.navigationAppList.contains(sbn.getPackageName()) && sbn.isOngoing())      {

                    // The three Google packages are filtered by comparing title and text against
                    // localized resource strings.
                    if((sbn.getPackageName().equals(NavigationApps.googleMaps)
                            || sbn.getPackageName().equals(NavigationApps.googleNavLite)
                            || sbn.getPackageName().equals(NavigationApps.googleMapsGmm)))
                    {
                        boolean skipMapsNotification = false;

                        try{
                            if (sbn.getNotification().extras!=null) {
                                String title = "";
                                if (sbn.getNotification().extras.getCharSequence("android.title") != null)
                                    title =  sbn.getNotification().extras.getCharSequence("android.title").toString();

                                String text = "";
                                if (sbn.getNotification().extras.getCharSequence("android.text") != null)
                                    text =  sbn.getNotification().extras.getCharSequence("android.text").toString();

                            // Skips when the title contains mapsTitle, or the title contains
                            // sharedLocationTitle and the text contains sharedLocationText, or the
                            // title contains androidAutoTitle; both sides are lower-cased, so the
                            // match ignores case, and a shared-location title with empty text does
                            // not skip.
                            if( title.toLowerCase().contains( getBaseContext().getResources().getString(StringIds.mapsTitle).toLowerCase())
                                    ||
                                    (title.toLowerCase().contains( getBaseContext().getResources().getString(StringIds.sharedLocationTitle).toLowerCase() )
                                            && text.toLowerCase().contains( getBaseContext().getResources().getString(StringIds.sharedLocationText).toLowerCase() )
                                    )
                                    ||
                                    title.toLowerCase().contains( getBaseContext().getResources().getString(StringIds.androidAutoTitle).toLowerCase() )
                            ) {
                                Log.i("MAPS NOT ACTIVE!", "shared location or android auto:"+ title);
                                skipMapsNotification = true;
                            }

                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }

                        // If reading extras throws, skip stays false, so the notification still
                        // counts as navigation.
                        if(!skipMapsNotification)
                            foundMapsNotification = true;
                    }
                    else  if((sbn.getPackageName().equals(NavigationApps.hereMaps) && sbn.getNotification().extras!=null)){
                        String title = "";
                        if (sbn.getNotification().extras.getCharSequence("android.title") != null)
                            title =  sbn.getNotification().extras.getCharSequence("android.title").toString();

                        if (title.toLowerCase().contains("samsung")) {
                            Log.i("HERE MAPS NOT ACTIVE!", "shared location:"+ title);
                        }else{
                            foundMapsNotification = true;
                        }
                    } else
                        foundMapsNotification = true;


                    // Called even for notifications skipped above; processNotification repeats the
                    // same filters, so skipped ones do not mark navigation as present.
                    processNotification(sbn);
                }

            }

            // Navigation has ended or was never running: reset session state and stop GPS.
            if(!foundMapsNotification){
                Log.i(logTag,"NO MAPS NOTIFICATION FOUND!");


                // Autoclose defaults to true when the preference has never been set.
                boolean autoClose = preferences.getBoolean("preferences_checkbox_autoclose",true);

                // With autoclose on and navigation previously present, the flag is only cleared
                // and onNotificationRemoved handles closing; in every other case the flag is
                // cleared and the watch message is rebuilt with no notification.
                if(WatchMessageBuilder.isMapsPresent && autoClose){
                    WatchMessageBuilder.isMapsPresent = false;
                }
                else
                {
                    WatchMessageBuilder.isMapsPresent = false;

                    WatchMessageBuilder.buildMessage(getBaseContext(), null, "", true);

                }

                // Re-enables message sending for the next session.
                WatchMessageBuilder.globalEnable = true;

                // -1 clears the pending distance and marker carried over from the last navigation
                // notification.
                MapsNotificationReader.pendingDistance = -1;
                MapsNotificationReader.pendingDistanceMarker = -1;


                // Removal is gated on coarse location permission; the location manager is fetched
                // lazily if GpsSpeed does not yet hold one.
                if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Log.i("GpsSpeed", "removing listener");
                    if (gpsListener.locationManager == null)
                        gpsListener.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    gpsListener.locationManager.removeUpdates(gpsListener);
                } else {
                    Log.i("GpsSpeed", "permission was NOT granted - NOT removing listener");
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        catch(OutOfMemoryError e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Handles one posted notification, or one found during a rescan; only ongoing notifications
     * from listed packages that pass the title filters start or continue a navigation session.
     */
    public void processNotification(StatusBarNotification sbn ){
        try {
            // An empty list would reject every package, so it is rebuilt first, for example after
            // a failed load.
            if(NavigationApps.navigationAppList.size() == 0)
                loadSupportedPackages();

            // A null package name cannot be matched against the list, so such notifications are
            // ignored.
            if (sbn.getPackageName() == null)
                return;
            if((sbn.getPackageName().equals(NavigationApps.googleMaps)
                    || sbn.getPackageName().equals(NavigationApps.googleNavLite)
                    || sbn.getPackageName().equals(NavigationApps.googleMapsGmm))
            )
            {
                if(!sbn.isOngoing())
                {
                }
                else
                {
                }

            }
            // Non-listed packages and non-ongoing notifications end processing here.
            if (!NavigationApps.navigationAppList.contains(sbn.getPackageName()) || !sbn.isOngoing())
                return;


            boolean skipMapsNotification = false;

            try{
                if((sbn.getPackageName().equals(NavigationApps.googleMaps)
                        || sbn.getPackageName().equals(NavigationApps.googleNavLite)
                        || sbn.getPackageName().equals(NavigationApps.googleMapsGmm))
                )   {
                    // Applies the same title and text rules as isMapsNotificationActive so both
                    // paths agree on what counts as navigation.
                    if (sbn.getNotification().extras!=null) {
                       CharSequence  
                       title = sbn.getNotification().extras.getCharSequence("android.title");
                        String titleStr = "";
                        if(title!=null)
                        titleStr = title.toString();

                        CharSequence  
                        text = sbn.getNotification().extras.getCharSequence("android.text");
                        String textStr = "";
                        if(text!=null)
                            textStr = text.toString();

                        if( titleStr.toLowerCase().contains( getBaseContext().getResources().getString(StringIds.mapsTitle).toLowerCase())
                            ||
                             ( titleStr.toLowerCase().contains( getBaseContext().getResources().getString(StringIds.sharedLocationTitle).toLowerCase() )
                                && textStr.toLowerCase().contains( getBaseContext().getResources().getString(StringIds.sharedLocationText).toLowerCase() )
                             )
                             ||
                                titleStr.toLowerCase().contains( getBaseContext().getResources().getString(StringIds.androidAutoTitle).toLowerCase()   )
                        ) {
                            skipMapsNotification = true;
                            Log.i("MAPS NOT ACTIVE!", "shared location or android auto:"+ titleStr);
                        }
                    }
                }   else if(sbn.getPackageName().equals(NavigationApps.hereMaps) && sbn.getNotification().extras!=null){
                    String title = "";
                    if (sbn.getNotification().extras.getCharSequence("android.title") != null)
                    title =  sbn.getNotification().extras.getCharSequence("android.title").toString();

                    if (title.toLowerCase().contains("samsung")) {
                        skipMapsNotification = true;
                        Log.i("HERE MAPS NOT ACTIVE!", ":"+ title);
                    }
                }


            }catch (Exception ex){
                ex.printStackTrace();
            }


            // Everything below runs only for notifications accepted as navigation.
            if(!skipMapsNotification
                )
            {

                // Session start: runs only on the transition from no navigation to navigation,
                // because isMapsPresent is set true further down.
                if(!WatchMessageBuilder.isMapsPresent){//we launch this if navigation was not present before

                    // A fresh DistanceTracker resets distance counting for the new session, and
                    // lastWatchTime marks when it began.
                    MapsNotificationReader.distanceTracker  = new DistanceTracker();
                    WatchMessageBuilder.lastWatchTime = Calendar.getInstance().getTimeInMillis();

                    // Refreshes the installed-app flags so the close logic in
                    // onNotificationRemoved targets what is installed now.
                    detectWatchApps();

                    // Resets the per-watch start and exit flags so this session's open and close
                    // messages can be sent again.
                    MainActivity.firstStartBuilt = false;
                    MainActivity.huaweiClosed = false;
                    MainActivity.garminAppExited = false;
                    MainActivity.garminHelper.openCommandSent = false;

                    if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        Log.i("GpsSpeed", "permission is granted in SettingsActivity - attaching listener");

                        if(gpsListener.locationManager==null)
                            gpsListener.locationManager =  (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        // Requests GPS fixes at most every 1000 ms and only after moving at least
                        // 1 m.
                        gpsListener.locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 1000, 1, gpsListener );
                    } else {
                        Log.i("GpsSpeed", "permission is NOT granted1");
                    }

                }
                // Refreshed on every accepted notification; onStartCommand measures idle time from
                // this value.
                WatchMessageBuilder.startTime = Calendar.getInstance().getTimeInMillis();


                try{
                    if(WatchMessageBuilder.isMapsPresent){
                        long count = 0;
                        // Loads default preferences if the static field is still null, which the
                        // editor step below also relies on.
                        if(preferences==null){
                            preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        }
                        if(preferences!=null)
                        count = preferences.getLong("launch_count", 0);
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }


                // Set before the rebuild so WatchMessageBuilder sees navigation as present.
                WatchMessageBuilder.isMapsPresent = true;


                // Only the first notification, or one posted after the last handled one, rebuilds
                // the message
                if ( WatchMessageBuilder.lastSbn != null && sbn.getPostTime() >= 1025002845063L
                        && sbn.getPostTime() <= WatchMessageBuilder.lastSbn.getPostTime()
                )
                {
                    boolean mapsPresentNow = WatchMessageBuilder.isMapsPresent;
                } else {
                    // Records this notification as the last handled one before building, so the
                    // next comparison uses it; with lastSbn posted at P, a new notification posted
                    // at P takes the branch above, while P+1 rebuilds, and post times below the
                    // fixed constant always rebuild.
                    WatchMessageBuilder.lastSbn = sbn;

                    if (((PowerManager) getApplicationContext().getSystemService(POWER_SERVICE)).isPowerSaveMode()) {
                        long currentTime = Calendar.getInstance().getTime().getTime();
                        long notificationTime = sbn.getPostTime();
                    }
                    // Builds and sends the watch message from this notification.
                    WatchMessageBuilder.buildMessage(getBaseContext(), sbn, "", true);

                }

                // Falls back to null only if preferences could not be loaded, in which case the
                // detection flags are not stored.
                SharedPreferences.Editor editorPreferences = preferences != null ? preferences.edit() : null;
                if(editorPreferences != null){
                    // First detection while the flag is false cancels this app's notification with
                    // id 1.
                    if(!preferences.getBoolean("mapsNotificationDetected", false)){
                        try{
                            // Got a new maps notification after no notification
                            NotificationManager notificationManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.cancel(1);
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                    // Marks detection and stores the time; the listener ignores
                    // lastMapsNotificationDetected, so this write does not cause a rebuild.
                    editorPreferences.putBoolean("mapsNotificationDetected", true);
                    editorPreferences.putLong("lastMapsNotificationDetected", Calendar.getInstance().getTimeInMillis());
                    editorPreferences.apply();
                }
            }


        }catch (Exception ex){
            ex.printStackTrace();
        } catch(OutOfMemoryError e) {
            e.printStackTrace();
        }
    }





    /**
     * Sets one MainActivity flag per companion app package and logs its model to analytics when
     * installed.
     */
    public void detectWatchApps(){
        try{

            // Each package check stands alone, so a missing app clears its flag without affecting
            // the others.
            if(MainActivity.isPackageInstalled(this,"com.huami.watch.hmwatchmanager")){
                MainActivity.zeppInstalled = true;

                try{
                    Bundle bundle = new Bundle();
                    bundle.putString("Model", "ZEPP");
                    // The nested try keeps an analytics failure from undoing the installed flag
                    // set just above.
                    firebaseAnalytics.logEvent("WatchType", bundle);
                }catch (Exception ex){
                    ex.printStackTrace();
                }

            }else{
                MainActivity.zeppInstalled = false;
            }

            if(MainActivity.isPackageInstalled(this,"com.fitbit.FitbitMobile")){
                MainActivity.fitbitInstalled = true;

                try{
                    Bundle bundle = new Bundle();
                    bundle.putString("Model", "FITBIT");
                    firebaseAnalytics.logEvent("WatchType", bundle);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }else{
                MainActivity.fitbitInstalled = false;
            }


            if(MainActivity.isPackageInstalled(this,"com.garmin.android.apps.connectmobile")){
                MainActivity.garminInstalled = true;

                try{
                    Bundle bundle = new Bundle();
                    bundle.putString("Model", "GARMIN");
                    firebaseAnalytics.logEvent("WatchType", bundle);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }else{
                MainActivity.garminInstalled = false;
            }


            if(MainActivity.isPackageInstalled(this,"com.huawei.health")){
                MainActivity.huaweiInstalled = true;

                try{
                    Bundle bundle = new Bundle();
                    bundle.putString("Model", "HUAWEI");
                    firebaseAnalytics.logEvent("WatchType", bundle);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }else{
                MainActivity.huaweiInstalled = false;
            }

            if(MainActivity.isPackageInstalled(this,"com.google.android.wearable.app")){
                MainActivity.wearOsInstalled = true;

                try{
                    Bundle bundle = new Bundle();
                    bundle.putString("Model", "WEAROS");
                    firebaseAnalytics.logEvent("WatchType", bundle);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }else{
                MainActivity.wearOsInstalled = false;
            }



        }catch (Exception ex){
            ex.printStackTrace();
        }
    }



    /**
     * Rebuilds the shared list of accepted navigation packages; every call installs the same eight
     * entries.
     */
    public void loadSupportedPackages()
    {

        try {
            // This read comes before clear, so if preferences is still null the exception leaves
            // the existing list unchanged.
            boolean enableHereMaps = preferences.getBoolean("preferences_checkbox_herewego", false);
            // Clearing first keeps repeated calls from adding duplicate entries.
            NavigationApps.navigationAppList.clear();
            NavigationApps.navigationAppList.add(NavigationApps.googleMaps);
            NavigationApps.navigationAppList.add(NavigationApps.googleNavLite);
            NavigationApps.navigationAppList.add(NavigationApps.googleMapsGmm);
            NavigationApps.navigationAppList.add(NavigationApps.hereMaps);
            NavigationApps.navigationAppList.add(NavigationApps.geoveloApp);
            NavigationApps.navigationAppList.add(NavigationApps.locusMaps);
            NavigationApps.navigationAppList.add(NavigationApps.osmandMaps);
            NavigationApps.navigationAppList.add(NavigationApps.calimotoApp);

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }



    // Rebuilds the watch message when the system locale changes
    protected BroadcastReceiver registerLocaleReceiver()
    {
        // Only the first call creates and registers the receiver; later calls return the same
        // instance, so it is registered once per service.
        if (localeRebindReceiver == null)
        {
            localeRebindReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // A locale change rebuilds the watch message with no notification so its text
                    // follows the new language.
                    WatchMessageBuilder.buildMessage(getBaseContext(), null, "", true);
                }
            };

            IntentFilter localeIntentFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
            registerReceiver(localeRebindReceiver, localeIntentFilter);
        }
       return localeRebindReceiver;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The superclass binder is returned unchanged so the system can still deliver
        // notifications.
        IBinder returnValue = super.onBind(intent);

        Log.i(logTag, "onBind");
        // The handler uses the calling thread's looper; after 1000 ms a rescan picks up navigation
        // notifications that were already showing when the service bound.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(logTag, "isMapsNotificationActive OnBind");
                try{
                    isMapsNotificationActive(true, false);
                }catch (Exception ex){
                    ex.printStackTrace();
                }

            }

        }, 1000);

        return returnValue;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        boolean returnValue = super.onUnbind(intent);

        Log.i(logTag, "onUnbind");
        return returnValue;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(logTag, "onCreate ");

        // Set first so getInstance works for anything triggered during the rest of setup.
        instance = this;

        try{
            analyticsInstance = FirebaseAnalytics.getInstance(this);
            FirebaseCrashlytics.getInstance().a();

        }catch (Exception ex){
            ex.printStackTrace();
        }


        // Forces a rebind on every creation so the system reattaches the listener.
        tryReconnectService(getApplicationContext());

        // Preferences must be loaded before the listener is registered and before
        // loadSupportedPackages, which reads them.
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        preferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);

        try{
            // Falls back to a 360 by 360 circular display and version 410; these keys start with
            // device_, so writing them later triggers no rebuild.
            DisplayDefaults.watchResolutionHeight = preferences.getInt("device_watchResoultionHeight", 360);
            DisplayDefaults.watchResolutionWidth = preferences.getInt("device_watchResoultionWidth", 360);
            DisplayDefaults.watchDisplayIsCircular = preferences.getInt("device_watchDisplayIsCircular", 1);
            DisplayDefaults.watchAppVersion = preferences.getInt("device_watchAppVersion", 410);
        }catch (Exception ex)
        {
            Log.i("error", ex.toString());
        }

        // Fills the package list before any notification can be processed.
        loadSupportedPackages();


        //adding receiver to detect changes to language
        try{
            IntentFilter localeLogIntentFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
            // localeLogReceiver is initialized at declaration, so it already exists here even
            // though its field appears later in the class.
            registerReceiver(localeLogReceiver, localeLogIntentFilter);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }


        // Must exist before processNotification or isMapsNotificationActive run, since both use it
        // without a null check.
        gpsListener = new GpsSpeed();
        gpsListener.context = getApplicationContext();


        try{
            // 7 × 24 × 60 × 60 = 604800 seconds, passed as the cache expiration for this fetch
            // instead of the 3600-second minimum set below.
            final long CACHE_EXPIRATION_WEEK = 7L * 24L * 60L * 60L;

            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            FirebaseApp.initializeApp(this);
            remoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(60 * 60)
                    .build();
            remoteConfig.setConfigSettingsAsync(configSettings);

            // The callback runs after the fetch finishes; on failure the defaults for the
            // threshold and idle limit stay as they are.
            remoteConfig.fetch(CACHE_EXPIRATION_WEEK).addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    if (task.isSuccessful()) {
                        Log.i("RemoteConfig:","Fetch Succeeded");
                        remoteConfig.activate();
                        // The long from remote config is narrowed to int for the rater threshold.
                        appRaterThreshold = (int) remoteConfig.getLong("apprater_fitbitstore");
                        Log.i("RemoteConfig NLService:","apprater_fitbitstore:" + appRaterThreshold);

                        autoTerminateHours = (int) remoteConfig.getDouble("autoterminate");
                        if(autoTerminateHours<=0){
                            autoTerminateHours = 1;
                        }

                        // A plain substring test: language code de matches a list such as
                        // en,de,fr.
                        String selected_language_code = Locale.getDefault().getLanguage();
                        String translation_languages = remoteConfig.getString("translation_languages");
                        Log.i("RemoteConfig:","translation_languages:" + translation_languages + "  translation_showhelpbutton:" + remoteConfig.getLong("translation_showhelpbutton"));
                        if(translation_languages.contains(selected_language_code))
                        {
                            MainActivity.showTranslationHelp =  true;
                        }

                        Log.i("RemoteConfig NLService:","autoterminate:" + autoTerminateHours );
                    } else {
                        Log.i("RemoteConfig:","Fetch failed");
                    }
                }
            });

        }catch (Exception ex)
        {
            ex.printStackTrace();
        }

        try{
            // Must be set before getTracker, which calls newTracker on it.
            googleAnalytics = GoogleAnalytics.getInstance(this);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }

        try{
            tracker = getTracker();
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }


        // Arms the first 24-hour alarm that brings control back to onStartCommand.
        scheduleRebindAlarm();

        detectWatchApps();
        GpsSpeed.initUnits(getApplicationContext());
        // Binds the helper only when it is not already connected, so repeated creation does not
        // bind twice.
        if (!MainActivity.fitbitHelper.isConnected()) {
            MainActivity.fitbitHelper.bindAndSend(getApplicationContext(), null, null, "", "");
        }

        MainActivity.garminHelper.bindIfNeeded(this);

        // The client is built before the first capability check, and the listener then counts
        // later capability changes for the same capability name.
        buildWearApiClient(this);
        checkWearAppCapability(getApplicationContext());

        capabilityListener = capabilityInfo -> handleCapabilityInfo(capabilityInfo);
        Wearable.getCapabilityClient(this).addListener(capabilityListener, "verify_pineappnavi_wear_app");



        // Registered last, after everything the rebuild depends on is set up.
        registerLocaleReceiver();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();


        Log.i(logTag, "onDestroy ");


        try{
            // All three removals share one try block, so an exception from an earlier call skips
            // the ones after it.
            unregisterReceiver(localeLogReceiver);
            Wearable.getCapabilityClient(this).removeListener(capabilityListener, "verify_pineappnavi_wear_app");
            unregisterReceiver(localeRebindReceiver);

        }catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    /**
     * Logs the new default language on each locale change; rebuilding is handled by
     * localeRebindReceiver.
     */
    private BroadcastReceiver localeLogReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String newLocale = Locale.getDefault().getLanguage();
            Log.e(logTag, "LOCALE CHANGED to " + newLocale);
        }
    };



    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // Stores when the system last connected this listener.
        WatchMessageBuilder.lastListenerConnected = Calendar.getInstance().getTimeInMillis();
        Log.d(logTag, "Service Reader Connected");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try{

            // The same path handles each posted notification; the catches keep a failure from
            // escaping the listener callback.
            processNotification(sbn);

        }catch (Exception ex){
            ex.printStackTrace();
        } catch(OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        try {

            // Removals of null or unlisted packages are ignored.
            if (sbn.getPackageName() == null)
                return;
            if(!NavigationApps.navigationAppList.contains(sbn.getPackageName())) return;

            Log.i("MAPS REMOVED!", sbn.getPackageName());
            // The rescan decides whether any navigation notification remains and updates
            // isMapsPresent.
            isMapsNotificationActive(true, true);

            // Nothing remains, so the session is closed.
            if(!WatchMessageBuilder.isMapsPresent) {

                MainActivity.showRatingNotification(getApplicationContext());
                // Zero marks that no watch session is active.
                WatchMessageBuilder.lastWatchTime = 0;

                boolean autoclose = preferences.getBoolean("preferences_checkbox_autoclose",true);
                if(autoclose){

                    // Reuses the existing local HTTP server or creates one; if creation fails the
                    // server step below is skipped.
                    LocalHttpServer httpServer = LocalHttpServer.getInstance();
                    if (httpServer == null)
                    {
                        try {
                            Log.i("HTTP", "is null");
                            httpServer = new LocalHttpServer();
                        } catch (Exception ex) {

                            Log.e("HTTP", "Exception!");
                            ex.printStackTrace();
                        }
                    }

                    // Each helper is told once, gated on its app being installed and, where a flag
                    // exists, on that watch not having already exited.
                    if(MainActivity.wearOsInstalled && !MainActivity.firstStartBuilt)
                        MainActivity.wearOsHelper.sendNotificationRemoved(this);
                    if(MainActivity.fitbitInstalled || MainActivity.zeppInstalled)
                        MainActivity.fitbitHelper.sendNotificationRemoved(this);
                    if(MainActivity.garminInstalled && !MainActivity.garminAppExited)
                        MainActivity.garminHelper.onNotificationRemoved(this);
                    if(MainActivity.huaweiInstalled && !MainActivity.huaweiClosed)
                        MainActivity.huaweiHelper.sendExit(this);
                    if(httpServer!=null)
                        httpServer.onNotificationRemoved(this);

                }


                // Reset whether or not autoclose ran, so the next session can send its open
                // command again.
                MainActivity.garminHelper.openCommandSent = false;
            }



        }catch (Exception ex){
            ex.printStackTrace();
        } catch(OutOfMemoryError e) {
            e.printStackTrace();
        }


    }



    /**
     * Arms a single alarm that restarts this service one day from now with action REBIND_ACTION.
     */
    private void scheduleRebindAlarm(){
        try {
            Calendar calendar = Calendar.getInstance();
            Intent intent = new Intent(this, com.ixretix.navigation.NotificationListenerService.class);//Start Service
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("REBIND_ACTION");
            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
            // a new alarm replaces the old one instead of stacking; FLAG_IMMUTABLE is required
            // from API 31.
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

            // 24 × 60 × 60 × 1000 = 86400000 ms, one day after now.
            long futureInMillis = calendar.getTimeInMillis() + (24 * 60 * 60 * 1000);
            // setAndAllowWhileIdle lets the wakeup fire even while the device is idle.
            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
            Log.d(logTag, "ALARM PROGRAMMATED at"+new Date()+" for "+new Date(futureInMillis));
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(logTag, "NLservice AlarmManager onStartCommandCalled");
        //if its running in background, close and reopen it every 24 hrs
        if (intent != null) {

            // Seconds since the last accepted navigation notification; startTime 0 s ago and now
            // 5000 s later gives 5000.
            float timeDifferenceSeconds =  (float) ((Calendar.getInstance().getTimeInMillis() - WatchMessageBuilder.startTime) / 1000.0);

            try{
                // Every alarm delivery forces a rebind before the idle check.
                tryReconnectService(getApplicationContext());
            }catch (Exception ex){
                ex.printStackTrace();
            }

            boolean forcedTermination = false;
            try{
                // Without navigation, idle time above the full limit forces termination; with 2.5
                // hours that is 9000 seconds.
                if(!WatchMessageBuilder.isMapsPresent && timeDifferenceSeconds > (autoTerminateHours*60.0*60.0) ){
                    forcedTermination = true;
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }




            // Half the limit also forces termination; with 2.5 hours that is 4500 seconds, so 5000
            // idle seconds already qualifies.
            if(!WatchMessageBuilder.isMapsPresent && timeDifferenceSeconds > (autoTerminateHours*0.5*60.0*60.0) ){
                forcedTermination = true;
            }



            // Rescheduled on every delivery so the alarm repeats daily.
            scheduleRebindAlarm();


            // Termination applies only when a watch session was launched or a first message was
            // sent.
            if ( forcedTermination
            && ( WatchMessageBuilder.launched || WatchMessageBuilder.sentFirst ) ){

                Log.e("NLService :", "Sending Terminate Command " + timeDifferenceSeconds + " " + autoTerminateHours);
                // Records the send time for the terminate step.
                WatchMessageBuilder.lastSendTime = Calendar.getInstance().getTimeInMillis();

                HashMap<String,String> messageData = new HashMap<>();
                messageData.put("controlString", "{\""+"p_terminate"+"\":\""+"1"+"\"}");
                messageData.put("payload","");

            }
        }
        return START_STICKY;//note: this means the Android OS will restart that service as soon has it has resources
    }
}
