/*
 * Turns a navigation notification into a JSON display payload and hands it to each enabled watch
 * output and to a local HTTP server. buildMessage reads the given notification or the remembered
 * one, then chooses a state. The licence check comes first, then listener access, then whether
 * navigation is present. Every state except navigating replaces the display with a placeholder. It
 * then builds option parameters and a payload with short keys. All state lives in public static
 * fields shared with other classes, so lastState, lastMessage and the DisplayDefaults timestamps
 * carry over between calls. toHexColor formats the colour preferences, and
 * isNotificationListenerEnabled reads the secure settings to see whether listener access is
 * granted.
 */
package app.watch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ixretix.navigation.MainActivity;
import com.ixretix.navigation.NotificationListenerService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Only static members exist; the abstract modifier keeps the class from being instantiated.
 */
public abstract class WatchMessageBuilder { 


    /**
     * buildMessage assigns every value except EXITING, one for each branch of its state decision.
     */
    public static enum AppState {NAVIGATING, ENABLE_LISTENER, WAITING, EXITING, UNLICENSED}


    /**
     * Starts different from lastState, so the first payload sent counts as a state change unless
     * the first state chosen is ENABLE_LISTENER.
     */
    public static AppState state = AppState.WAITING;
    /**
     * Advances only after a payload is dispatched at the end of buildMessage. Until then, every
     * UNLICENSED call still sees a transition and posts the licence notice again.
     */
    public static AppState lastState = AppState.ENABLE_LISTENER;
    /**
     * Read but not written in this class; it gates both the stale-listener test and the NAVIGATING
     * branch.
     */
    public static boolean isMapsPresent = false;
    /**
     * Only affects the "maps" option flag, not the state decision.
     */
    public static boolean isMapsSuppressed = false;
    public static boolean delayedNotificationPending = false;
    public static boolean delayedUpdatePending = false;
    /**
     * Notification re-read when buildMessage receives null; this class never assigns it.
     */
    public static StatusBarNotification lastSbn;
    public static boolean sentFirst = false;
    public static boolean sentData = false;
    public static boolean sealed = false;
    public static boolean globalEnable = true;
    public static DisplayData lastMessage;
    public static long lastUpdate = 0;
    /**
     * Throttles opening the listener-access screen to once per 60 seconds.
     */
    public static long lastActivityStart = 0;
    public static long lastBitmapPush = 0;
    public static long lastPingPush = 0;
    public static long lastKeepalive = 0;
    /**
     * Set when the class loads and only feeds a log line here.
     */
    public static long lastTime = Calendar.getInstance().getTimeInMillis();
    public static long lastSendTime = 0;
    /**
     * Zero means never connected, which skips the stale-listener test in buildMessage.
     */
    public static long lastListenerConnected = 0;
    public static long lastWatchTime = 0;
    /**
     * Time of the last accepted navigation notification; 0 until the first one.
     */
    public static long startTime = 0;
    public static boolean launched = false;
    /**
     * Deadline five minutes after the listener was first seen stale; 0 means no deadline is
     * pending.
     */
    public static long pendingCloseTimestamp = 0;
    public static long lastCheckTime = 0;
    public static HashMap bitmapCache = new HashMap();
    public static List pendingMessages = new ArrayList();
    private static final AtomicBoolean sending = new AtomicBoolean();
    /**
     * Reloaded from the default SharedPreferences at the start of every buildMessage call.
     */
    public static SharedPreferences prefs;


    /**
     * Builds and dispatches one display update. _sbn may be null to resend from lastSbn.
     */
    public static void buildMessage (Context _context, StatusBarNotification _sbn, String _event, boolean _compare) {
        // While DisplayDefaults.lastWatchEvent is still "INITIAL", every call is treated as
        // INITIAL. That lets the payload past the outdated-timestamp check and skips the
        // ten-minute timer purge.
        _event = DisplayDefaults.lastWatchEvent.equals("INITIAL")? "INITIAL" : _event;
        Log.i("buildMessage","lastWatchEvent:"+_event);


        // Reuses the singleton server or builds one. A failing constructor leaves myServer null,
        // and the local-server step near the end is then skipped.
        LocalHttpServer myServer = LocalHttpServer.getInstance();

        if (myServer == null) {
            try {
                Log.i("HTTP", "is null");

                myServer = new LocalHttpServer();
            } catch (Exception e) {
                Log.e("HTTP", "Exception!");
                e.printStackTrace();
            }

        }

        // Must run before the later prefs.getLong and prefs.getBoolean calls, which do not guard
        // against null.
        prefs = PreferenceManager.getDefaultSharedPreferences(_context);

        DisplayData display = null;

        // A new notification wins; otherwise the last one is re-read. With neither, display stays
        // null. lastSbn is not set here.
        if (_sbn != null) {
            Log.i("buildMessage","newSbn");
            display = MapsNotificationReader.readMapsNotification(_context, _sbn);
        } else if (lastSbn != null) {
            Log.i("buildMessage","lastSbn");
            display = MapsNotificationReader.readMapsNotification(_context, lastSbn);
        }

        // A text cut off with an ellipsis is not sent
        boolean isNotificationStringComplete = true;
        // Only a non-empty instruction is tested; a null or empty one counts as complete.
        if (display != null && display.instruction != null && display.instruction.length() > 0) {
            isNotificationStringComplete = (display.instruction.charAt(display.instruction.length()-1) != '\u2026');
        }

        // An instruction ending in U+2026 skips the whole update: no state change, no timestamps
        // and nothing sent.
        if (isNotificationStringComplete ) {
            // Seeds lastMessage only once, even with a null display.
            if (lastMessage == null) {lastMessage = display;}

            // Replaces unitText with the GPS listener's speedText after calling updateSpeed.
            // Without a GPS listener, unitText keeps the value the reader set.
            if (display != null && NotificationListenerService.gpsListener != null) {
                NotificationListenerService.gpsListener.updateSpeed();
                display.unitText = NotificationListenerService.gpsListener.speedText;
            }

            // Measured against DisplayDefaults.lastUpdate, which later steps bump on any visible
            // change. For example, 601 seconds without a change triggers the timer purge below.
            float secondsSinceLastUpdate = (float)((Calendar.getInstance().getTimeInMillis()-DisplayDefaults.lastUpdate)/1000.0);
            float secondsSinceLastNotification = (float)((Calendar.getInstance().getTimeInMillis()-lastTime)/1000.0);

            Log.i("STATUS :", "secondsSinceLastUpdate:" + secondsSinceLastUpdate+" secondsSinceLastNotification:" + secondsSinceLastNotification+" isMapsPresent:" + isMapsPresent);


            // After more than ten minutes without a visible change, the shared timer is cancelled
            // and cleared, except on the INITIAL event. Exceptions are only logged.
            if (secondsSinceLastUpdate > 600 && !_event.equals("INITIAL")) {
                try {
                    if (DisplayDefaults.timer != null) {
                        Log.i("Message", "PURGING TIMER!");
                        DisplayDefaults.timer.cancel();
                        DisplayDefaults.timer.purge();
                        DisplayDefaults.timer = null;
                    }
                }
                catch (Exception e) {
                    Log.i("PURGING TIMER", "Exception!");
                    e.printStackTrace();
                }
            }


            boolean PAID_VERSION = MainActivity.isPaidVersion;
            boolean notificationDetected = prefs != null ? prefs.getBoolean("mapsNotificationDetected",false) : false;
            // Whole seconds, because the division is done in long before the value is widened to
            // float.
            float secondsSinceListenerLastConnected = ((Calendar.getInstance().getTimeInMillis() - lastListenerConnected) / 1000);
            boolean mapsPresent;


            // When navigation is flagged present, a listener silent for over 600 s sets
            // mapsPresent false and starts a five-minute deadline once. While that deadline is
            // set, mapsPresent becomes true again only after the deadline passes and the listener
            // has reconnected within 600 s. Example: after 700 s of silence the deadline is
            // now+300 s. A reconnect 400 s later finds the deadline passed, so mapsPresent becomes
            // true and the deadline returns to 0.
            if (isMapsPresent) {

                if (lastListenerConnected != 0 && secondsSinceListenerLastConnected > 600) {
                    if (pendingCloseTimestamp == 0) {
                        pendingCloseTimestamp = Calendar.getInstance().getTimeInMillis() + 300000;
                    }

                    mapsPresent = false;
                } else {
                    mapsPresent = true;
                }


                if (pendingCloseTimestamp != 0) {
                    long secondsSincePendingClose = ((Calendar.getInstance().getTimeInMillis() - pendingCloseTimestamp) / 1000);
                    if (secondsSincePendingClose > 0 && secondsSinceListenerLastConnected < 600) {
                        mapsPresent = true;
                        pendingCloseTimestamp = 0;
                    } else {
                        mapsPresent = false;
                    }
                }
             } else {
                // Without navigation present, mapsPresent is true, so it can only withhold the
                // licence when the listener has gone stale during navigation.
                mapsPresent = true;
            }

            // A missing start time reads as 0, which makes the interval span from the epoch, so
            // the trial counts as over.
            long firstWatchAppStart = prefs.getLong("firstWatchAppStartBegin", 0);
            long firstWatchAppStartIntervalMillis = Calendar.getInstance().getTimeInMillis() - firstWatchAppStart;
            long firstWatchAppStartIntervalSeconds = firstWatchAppStartIntervalMillis / 1000;
            // 259200 s is three days. A first start two days ago gives 172800 s, so the trial is
            // still on.
            boolean TRIAL_ENABLED = firstWatchAppStartIntervalSeconds < 259200;

            boolean IN_APP_PURCHASE = prefs.getBoolean("full_version_subscription2", false);
            // Any single true flag among the purchase, full version, trial and mapsPresent grants
            // the licence.
            boolean license = IN_APP_PURCHASE || MainActivity.fullVersion || TRIAL_ENABLED || mapsPresent;



            boolean enabled = isNotificationListenerEnabled(_context);


            // Branch order sets priority: licence first, then listener access, then navigation.
            // Each non-navigating branch replaces display with a placeholder display.
            if (!license) {
                // The notification just read is discarded here; the display is rebuilt from
                // scratch around the unlicensed text.
                state = AppState.UNLICENSED;
                int icon = DrawableIds.iconDollar;
                Bitmap bitmap = BitmapFactory.decodeResource(_context.getResources(), icon);
                display = new DisplayData();
                display.icon = bitmap;
                display.iconHash = MapsNotificationReader.hashBitmap(bitmap);
                display.iconBase64 = MapsNotificationReader.encodeBitmapBase64(display.icon,Bitmap.CompressFormat.PNG,100);
                display.iconFileName = "ic_dollar.png";
                display.distanceText = "";
                display.arrivalTime = "";
                display.unitText = "";
                display.instruction = _context.getString(StringIds.unlicensedText);

                // Posts the tap-to-buy notice under id 3 and clears MainActivity.licensed, but
                // only when lastState differs from UNLICENSED.
                if (lastState != state) {
                    Log.i("license :", "launch notification");

                    MainActivity.licensed = false;

                    int apiLevel = android.os.Build.VERSION.SDK_INT;
                    Intent i = new Intent(_context, MainActivity.class);
                    i.putExtra("buy","buy");
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // FLAG_IMMUTABLE is required for PendingIntents on recent Android targets.
                    // FLAG_UPDATE_CURRENT refreshes the extras of an existing intent with request
                    // code 1.
                    PendingIntent pendingIntent = PendingIntent.getActivity(_context, 1, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification myNotification = new NotificationCompat.Builder(_context, "my_channel_01")
                            .setContentTitle(_context.getResources().getString(StringIds.licenseNotificationTitle))
                            .setContentText(_context.getResources().getString(StringIds.licenseNotificationText))
                            .setSmallIcon(DrawableIds.iconNotification)
                            .setContentIntent(pendingIntent)
                            .build();
                    // Auto-cancel removes the notice once the user taps it.
                    myNotification.flags |= Notification.FLAG_AUTO_CANCEL;

                    // Notification channels exist only from API 26. Creating a channel with an id
                    // that already exists updates it, so repeats add no new channels.
                    if (apiLevel >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel("my_channel_01", "General", NotificationManager.IMPORTANCE_LOW);
                        channel.setDescription("General");
                        channel.setSound(null, null);
                        notificationManager.createNotificationChannel(channel);
                    }

                    // Clears ids 1 to 3 first, so the licence notice replaces anything posted
                    // under them.
                    notificationManager.cancel(1);
                    notificationManager.cancel(2);
                    notificationManager.cancel(3);
                    notificationManager.notify(3,myNotification);

                    // Remove the license notification again after five minutes
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager.cancel(3);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 300000);
                }
            } else if (!enabled) {
                Log.i("onCreate :", "isNotificationEnabled create body");

                // In the placeholder built here, arrivalTime and unitText stay as a fresh
                // DisplayData has them.
                state = AppState.ENABLE_LISTENER;
                int icon = DrawableIds.iconPhoneAlt;
                Bitmap bitmap = BitmapFactory.decodeResource(_context.getResources(), icon);
                display = new DisplayData();
                display.icon = bitmap;
                display.iconHash = MapsNotificationReader.hashBitmap(bitmap);
                display.iconBase64 = MapsNotificationReader.encodeBitmapBase64(display.icon,Bitmap.CompressFormat.PNG,100);
                display.iconFileName = "phone.png";
                display.distanceText = "";
                display.instruction = _context.getString(StringIds.enableListenerText);


                // Opens MainActivity with key "0" at most once per 60 s, and only while
                // listenerActivityStarted is false. The flag is set before the start, so a failed
                // startActivity still blocks retries until other code clears the flag.
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not
                // an activity.
                float secondsSinceLastActivityStart = (Calendar.getInstance().getTimeInMillis() - lastActivityStart) / 1000;
                if (!MainActivity.listenerActivityStarted && secondsSinceLastActivityStart > 60) {
                    Log.i("START ADMIN ACT :", "isNotificationEnabled start intent " + secondsSinceLastActivityStart);
                    lastActivityStart = Calendar.getInstance().getTimeInMillis();

                    MainActivity.listenerActivityStarted = true;
                    Intent startAgain = new Intent(_context, MainActivity.class);
                    startAgain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startAgain.putExtra("key", "0");
                    try {
                        _context.startActivity(startAgain);
                    } catch (Exception e) {
                        Log.i("error :", "thisContext.startActivity(myIntent)");
                    }
                }
            } else if (isMapsPresent && display != null) {
                // Keeps the display read from the notification; a null display falls through to
                // WAITING.
                state = AppState.NAVIGATING;
            } else {
                state = AppState.WAITING;

                // Uses the same dollar icon as UNLICENSED, scaled to DisplayDefaults.headerHeight
                // and labelled destination_16.png.
                int icon = DrawableIds.iconDollar;
                Bitmap bitmap = BitmapFactory.decodeResource(_context.getResources(), icon);
                bitmap = MapsNotificationReader.resizeIcon(bitmap,DisplayDefaults.headerHeight,true);
                display = new DisplayData();
                display.icon = bitmap;
                display.iconHash = MapsNotificationReader.hashBitmap(bitmap);
                display.iconBase64 = MapsNotificationReader.encodeBitmapBase64(display.icon,Bitmap.CompressFormat.PNG,100);
                display.iconFileName = "destination_16.png";
                display.distanceText = "";
                display.instruction = _context.getString(StringIds.waitingText);
            }

            HashMap parms = new HashMap();
            // These options are sent twice: as display.optionsJson and merged into the payload
            // through PayloadBuilder.addOptions.
            String is24hFormat = DateFormat.is24HourFormat(_context) ? "1" : "0";
            parms.put("is24hFormat",is24hFormat);
            parms.put("maps", (isMapsPresent && !isMapsSuppressed) ? "1" : "0");
            parms.put("version", Integer.toString(901));

            // display is non-null here: each branch above either requires it or creates it.
            if (display.instruction != null) {
                // Font size follows instruction length and is zero-padded to three digits. Up to 2
                // characters uses textSizeLarge, 3 to 4 uses medium, and longer uses small. With
                // textSizeLarge 40, "12" gives "040". An empty instruction also takes the large
                // size.
                parms.put("fontsize", display.instruction.length() <= 2 ? String.format("%03d", DisplayDefaults.textSizeLarge ): display.instruction.length() <= 4 ? String.format("%03d", DisplayDefaults.textSizeMedium ) : String.format("%03d", DisplayDefaults.textSizeSmall ));
            } else {
                parms.put("fontsize", "-01");
            }

            boolean watchAppForceForeground = prefs.getBoolean("preferences_checkbox_force_foreground", false);

            if (watchAppForceForeground) {
                // A key with an empty value; only its presence carries meaning.
                parms.put("forceForeground", "");
            }

            // A zero lastUpdate becomes now, so later calls measure the ten-minute idle time from
            // here rather than from the epoch.
            if (DisplayDefaults.lastUpdate==0) {
                DisplayDefaults.lastUpdate = Calendar.getInstance().getTimeInMillis();
            }

            // DisplayDefaults.lastUpdate is bumped by a non-"0000" vibrate value, any vibration pattern, a
            // state change or a new instruction text.
            if (display.vibration != null && !display.vibration.equals("0000")) {
                // A value of "0000" sends no vibrate option and leaves lastUpdate unchanged.
                parms.put("vibrate", display.vibration);
                DisplayDefaults.lastUpdate = Calendar.getInstance().getTimeInMillis();
            }
            if (display.vibrationPattern != null) {
                parms.put("vibrationPattern", display.vibrationPattern);
                DisplayDefaults.lastUpdate = Calendar.getInstance().getTimeInMillis();
            }

            if (state != lastState) {
                Log.i("Message", "State Change from:" + lastState + " to:" + state);
                DisplayDefaults.lastUpdate = Calendar.getInstance().getTimeInMillis();
            }

            if (display.instruction != null) {
                // DisplayDefaults.lastText must be non-null here. It is overwritten afterwards, so
                // the next call compares against this instruction.
                if (!DisplayDefaults.lastText.equals(display.instruction)) {
                    Log.i("set brightness", "INSTRUCTION CHANGE DETECTED");
                    DisplayDefaults.lastUpdate = Calendar.getInstance().getTimeInMillis();
                }
                DisplayDefaults.lastText = display.instruction;
            }

            // A notification older than DisplayDefaults.lastRefresh is not sent unless the event
            // is INITIAL. A timestamp of 0 always passes.
            boolean notificationTimestampCheck = (display.timestamp >= DisplayDefaults.lastRefresh || display.timestamp == 0);
            if (!notificationTimestampCheck) {
                Log.i("TIMESTAMP", "NOT SENDING OUTDATED MESSAGE: " + MapsNotificationReader.formatTimestamp(DisplayDefaults.lastRefresh) + "  " + MapsNotificationReader.formatTimestamp(display.timestamp));
            }

            boolean showEta = prefs.getBoolean("preferences_checkbox_eta", true);
            boolean showSpeed = prefs.getBoolean("preferences_checkbox_speed", false);


            boolean debug = prefs.getBoolean("preferences_checkbox_debug", false);
            // Appended after fontsize and lastText are set, so the debug suffix changes neither.
            if (debug) {
                display.instruction += "::" + DisplayDefaults.watchResolutionHeight + "::" + DisplayDefaults.watchResolutionWidth + "::" + DisplayDefaults.watchDisplayIsCircular + "::" + DisplayDefaults.watchAppVersion + "::" + DisplayDefaults.lastWatchEvent;
            }

            boolean displayOn = prefs.getBoolean("preferences_checkbox_displayon", true);
            parms.put("displayon", displayOn ? "1" : "0");

            Log.i("CHECK IF SEND NECESSARY", ":");
            if (notificationTimestampCheck || _event.equals("INITIAL")) {
                JSONObject newJsonData = new JSONObject();
                try {
                    // optionsJson gets its own object built from a fresh JSONObject, separate from
                    // the payload.
                    display.optionsJson = PayloadBuilder.addOptions(new JSONObject(),parms).toString();
                    newJsonData = PayloadBuilder.addOptions(newJsonData,parms);
                    newJsonData.put("i", display.instruction);
                    newJsonData.put("d", display.distanceText);
                    // The "e" field is "time;label;;" when inactive with an arrival time,
                    // "time;;eta;" when active with an eta, and empty otherwise. Spaces are
                    // stripped from the time, so "10:45 AM" becomes "10:45AM".
                    if (showEta && !display.active && display.arrivalTime != null && !display.arrivalTime.isEmpty()) {
                        newJsonData.put("e", display.arrivalTime.replace(" ", "") + ";" + _context.getResources().getString(StringIds.etaLabel) + ";;");
                    } else if (showEta && display.active && display.eta != null ) {
                        newJsonData.put("e", display.arrivalTime.replace(" ", "") + ";;" + display.eta + ";");
                    } else {
                        newJsonData.put("e", "");
                    }

                    // The "s" field joins the speed text and the GPS listener's unit label with
                    // ';'.
                    if (showSpeed && display.unitText != null && !display.unitText.isEmpty()) {
                        newJsonData.put("s", display.unitText + ";" + NotificationListenerService.gpsListener.unitLabel);
                    } else {
                        newJsonData.put("s", "");
                    }

                    // In org.json, put with a null value removes the key, so a null vibration
                    // pattern leaves no "v" key.
                    newJsonData.put("v", display.vibrationPattern);
                    newJsonData.put("p", display.iconFileName);
                    newJsonData.put("h", display.iconHash);
                    newJsonData.put("o", displayOn ? "1" : "0");

                    // Colour defaults of -1 give "#FFFFFF". The background default of -16777216
                    // gives "#000000".
                    newJsonData.put("ic", toHexColor(prefs.getInt("instruction_color",-1)));
                    newJsonData.put("dc", toHexColor(prefs.getInt("distance_color",-1)));
                    newJsonData.put("ec", toHexColor(prefs.getInt("eta_color",-1)));
                    newJsonData.put("sc", toHexColor(prefs.getInt("speed_color",-1)));
                    newJsonData.put("cc", toHexColor(prefs.getInt("clock_color",-1)));
                    newJsonData.put("pc", toHexColor(prefs.getInt("icon_color",-1)));
                    newJsonData.put("bc", toHexColor(prefs.getInt("bg_color",-16777216)));

                    // A failure anywhere in this block is only logged, and the partly built object
                    // is still sent below.
                    newJsonData.put("b", display.iconBase64);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                String out = newJsonData.toString();
                // Defaults to true when resending without a notification. A notification that is
                // not ongoing is never forwarded.
                boolean ongoing = true;
                if (_sbn != null) {
                    ongoing = _sbn.isOngoing();
                }

                // Rejects a payload that is only "{}".
                if (out.length() > 3 && ongoing) {
                    try {
                        // The age is computed only for the log, and any failure is ignored.
                        long notificationAge = 0;
                        if (_sbn != null) {
                            notificationAge = Calendar.getInstance().getTimeInMillis() - _sbn.getPostTime();
                            Log.i("delayInSec :", notificationAge / 1000.0 + "");
                        }
                    } catch (Exception e) {
                    }

                    try {

                        // All outputs share one try, so an exception from one skips every output
                        // after it. This first output receives newJsonData, still including the
                        // base64 bitmap in "b".
                        if (MainActivity.wearOsEnabled && !MainActivity.wearOsPaused) {
                            MainActivity.wearOsHelper.send(_context, display, newJsonData, _event);
                        }

                        // The bitmap is not passed on when an icon name is present
                        JSONObject cleaned = new JSONObject(newJsonData.toString());


                        // The copy is re-parsed, so removing "b" leaves newJsonData intact. A null
                        // iconFileName means "p" was never stored, and the bitmap then stays.
                        if (cleaned.has("p") && cleaned.has("b")) {

                            cleaned.remove("b");
                        }

                        // This output runs when either of its two flags is set.
                        if (MainActivity.outwardDataExchangeEnabled || MainActivity.fitbitEnabled) {
                            MainActivity.fitbitHelper.sendUpdate(_context, display, cleaned, _event);
                        }


                        if (MainActivity.garminEnabled && !MainActivity.garminPaused) {
                            MainActivity.garminHelper.sendIfChanged(_context, display, cleaned, _event);
                        }

                        if (MainActivity.huaweiEnabled && !MainActivity.huaweiPaused) {
                            MainActivity.huaweiHelper.sendUpdate(_context, display, cleaned, _event);
                        }

                        // The local server receives the same stripped copy as the other outputs.
                        if (myServer != null) {
                            myServer.updateFromJson(_context,display, cleaned,_event);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // These advance after every dispatch attempt, even if an output threw, because
                    // the catch above absorbs the exception.
                    sentFirst = true;
                    lastState = state;
                    lastMessage = display;
                    // Clearing INITIAL here means later calls use their own event, so the
                    // timestamp check and the timer purge apply from then on.
                    if (DisplayDefaults.lastWatchEvent.equals("INITIAL")) {
                        DisplayDefaults.lastWatchEvent = "";
                    }
                } else {
                    Log.i("sendToWatch :", "not sending, too short");
                }
            }
        }



    }

    /**
     * Masks off alpha and prints six upper-case hex digits: -1 gives "#FFFFFF" and 0x80123456
     * gives "#123456".
     */
    public static String toHexColor(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }

    public static boolean isNotificationListenerEnabled(Context context) {
        boolean enabled = false;
        try {
            String packageName = "com.ixretix.navigation";
            // Searches for the package name as a substring of the setting that lists enabled
            // listener components.
            String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
            // A null setting throws here, and the catch turns it and any other exception into
            // false.
            enabled = flat.contains(packageName);
        } catch (Exception e) {
            enabled = false;
            Log.i("onCreate :", "isNotificationEnabled " + enabled);
        }
        return enabled;
    }
}
