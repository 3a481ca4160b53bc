/*
 * Pushes key/value payloads to a watch app through the Connect IQ SDK and reacts to messages and
 * status events coming back. Binding runs through bindIfNeeded, which creates and initializes the
 * SDK, waits for sdkListener to report it ready, then registers app listeners on the known devices
 * and sets bound. Sending runs sendIfChanged, send, OutgoingMessage (diff against the static
 * lastPayload, which then becomes the new baseline), sendMessage (which may ask the watch to open
 * the app) and sendToDevice, which starts one SendTask thread per message. Ten consecutive failed
 * sends, or eleven consecutive failed bind attempts, shut the SDK down so the next bind starts
 * over.
 */
package app.watch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.ConnectIQAdbStrategy;
import com.garmin.android.connectiq.IQApp;
import com.garmin.android.connectiq.IQDevice;
import com.ixretix.navigation.MainActivity;
import com.ixretix.navigation.NotificationListenerService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GarminManager {
    public ConnectIQ connectIQ;
    public final ConnectionState state = new ConnectionState();
    /**
     * Consecutive failed sends: SendStatusListener adds one for each non-SUCCESS status and resets
     * it on SUCCESS; reaching 10 tears the connection down.
     */
    int failureCount;
    private final ConnectIQ.IQConnectType connectType = ConnectIQ.IQConnectType.WIRELESS;
    /**
     * Keeps sendMessage from asking the watch to open the app more than once; set during any
     * non-'r' send and cleared by KEY:back, notification removal and unbind.
     */
    public boolean openCommandSent;
    private final IQApp app;
    SharedPreferences preferences;
    private final String appId = "YOUR_CONNECT_IQ_APP_ID";
    /**
     * At most one worker and a fair one-slot queue: while one task runs and another waits, a third
     * is rejected. sendToDevice uses it only for connect types other than WIRELESS and TETHERED.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(1, true));
    /**
     * Counts consecutive bindIfNeeded calls that did not bind; reset on success or once it passes
     * 10.
     */
    private int bindRetries = 0;

    public Context context =null;

    /**
     * Static, so this timing and the baseline below are shared by every instance. Stamped on each
     * send and on each unbound bind attempt, which pushes back sendIfChanged's 5 second rule.
     */
    public static long lastSendTime=0;
    public static long lastOpenTime=0;
    /**
     * Baseline for diffs: the last payload given to OutgoingMessage without an 'r' key; null until
     * then, which makes buildDiff send everything.
     */
    public static JSONObject lastPayload=null;

    /**
     * Picks the fields to send. Within 10 seconds of an open command: the full converted payload
     * minus 'v' and 'o'. With no baseline, type INITIAL or an 'r' key: the full converted payload.
     * Otherwise only keys whose raw string value differs from lastPayload, so baseline {a:1,b:2}
     * and new {a:1,b:3,c:x} give {b:3,c:x}, and a key that disappeared is not reported. Any
     * exception yields an empty map, which sendMessage treats as nothing to send.
     */
    private static Map buildDiff(JSONObject jsonObject, String type)
    {
        Map payload;

        try {
            // Long division truncates to whole seconds, so 9999 ms gives 9 and still counts as
            // inside the window; the window ends once 10000 ms have passed.
            if ((Calendar.getInstance().getTimeInMillis() - lastOpenTime) / 1000 < 10.0) {
                payload = toStringMap(jsonObject);
                // Without these keys, sendIfChanged cannot use them to skip its timing check
                // during the window.
                if (payload.containsKey("v")) payload.remove("v");
                if (payload.containsKey("o")) payload.remove("o");
            } else if (lastPayload == null
                    || type.equals("INITIAL") ||
                    jsonObject.has("r")) {
                payload = toStringMap(jsonObject);
            } else {
                payload = new HashMap();
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String newValue = jsonObject.get(key).toString();
                    String oldValue = "@@@@@@";
                    if (lastPayload.has(key))
                        oldValue = lastPayload.get(key).toString();
                    if (!newValue.equals(oldValue)) {
                        payload.put(key, newValue);
                    }
                }
            }
            return payload;
        }catch (Exception e)
        {
            Log.e("Garmin","Exception difference JSON: " + e.getMessage());
            payload = new HashMap();
            return payload;
        }
    }

    public static boolean forceSend=false;
    /**
     * Acts only while connectIQ is null, so later calls reuse the instance until unbindCompletely
     * clears it; readiness is reported through sdkListener.
     */
    private void bind(Context context) {
        if(connectIQ==null) {
            this.context = context;
            connectIQ = ConnectIQ.getInstance(context, connectType);
            this.initConnectIQ(context, this.connectIQ, false, sdkListener);
        }
    }

    /**
     * The non-ADB path hands the SDK a ContextWrapper that registers a ReceiverWrapper in place of
     * each receiver the SDK registers, keeping a map from original to wrapper so that
     * unregistering the original removes the object actually registered.
     */
    private static void initConnectIQ(Context context, ConnectIQ connectIQ, boolean autoUI, ConnectIQ.ConnectIQListener listener) {
        Log.e("Garmin", "initializeConnectIQ: ");
        if (connectIQ instanceof ConnectIQAdbStrategy) {
            connectIQ.initialize(context, autoUI, listener);
        } else {
            connectIQ.initialize(new ContextWrapper(context) {

                private HashMap receivers = new HashMap();
                public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
                    ReceiverWrapper wrapper = new ReceiverWrapper(receiver);
                    synchronized(this.receivers) {
                        this.receivers.put(receiver, wrapper);
                    }
                    try {
                        // From API 33 a receiver for non-system broadcasts needs an export flag.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            return super.registerReceiver(wrapper, filter, Context.RECEIVER_EXPORTED);
                        } else {
                            return super.registerReceiver(wrapper, filter);
                        }
                    } catch(Exception e){
                        Log.e("Navi","NOOO");
                        return null;
                    }
                }

                public void unregisterReceiver(BroadcastReceiver receiver) {
                    ReceiverWrapper wrapper;
                    synchronized(this.receivers) {
                        wrapper = (ReceiverWrapper)this.receivers.get(receiver);
                        this.receivers.remove(receiver);
                    }
                    if (wrapper != null) {
                        super.unregisterReceiver(wrapper);
                    }
                }
            }, autoUI, listener);
        }
    }

    public void finalize() {
        Log.e("Garmin" , "instance is getting destroyed");
        this.unbindCompletely(this.context);
    }

    /**
     * Turns every value into a string and replaces "..." with " ...". A seven-character "#rrggbb"
     * value becomes its decimal value, so "#FF0000" becomes "16711680". A '#' value with non-hex
     * digits is kept as it is.
     */
    public static Map toStringMap(JSONObject object) throws JSONException {
        Map map = new HashMap();

        Iterator keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = (String) keysItr.next();
            String value = object.get(key).toString();
            value = value.replace("...", " ...");

            // convert to integer color if valued detected
            if(value.length() == 7 && value.charAt(0) == '#')
            {
                // value is hex color code
                try {
                    int colorInt = Integer.parseInt(value.substring(1), 16);
                    value = colorInt + "";
                } catch (NumberFormatException e) {
                    // not a colour, e.g. a text
                }
            }
            map.put(key, value);
        }

        return map;
    }

    /**
     * On CONNECTED it asks the SDK whether the watch app is on that device, counting UNKNOWN
     * status as installed, and sets garminCardDismissed; any other status clears that flag. The UI
     * is refreshed after each status change and again when the app-info answer arrives.
     */
    private final ConnectIQ.IQDeviceEventListener deviceListener = new ConnectIQ.IQDeviceEventListener() {
        @Override
        public void onDeviceStatusChanged(IQDevice device, IQDevice.IQDeviceStatus status) {
            if (status == IQDevice.IQDeviceStatus.CONNECTED) {
                MainActivity.garminCardDismissed=true;
                try {
                    connectIQ.getApplicationInfo(appId, device, new ConnectIQ.IQApplicationInfoListener() {
                        @Override
                        public void onApplicationInfoReceived(IQApp app) {
                            if (app != null) {
                                MainActivity.garminAppInstalled = app.getStatus() == IQApp.IQAppStatus.INSTALLED
                                        || app.getStatus() == IQApp.IQAppStatus.UNKNOWN;
                                if(MainActivity.instance != null)
                                    MainActivity.instance.refreshUi();
                            }
                        }

                        @Override
                        public void onApplicationNotInstalled(String applicationId) {
                            MainActivity.garminAppInstalled = false;
                            if(MainActivity.instance != null)
                                MainActivity.instance.refreshUi();
                        }
                    });
                } catch (Exception e) {
                    Log.d("Garmin", "ConnectIQManager: " + e.getMessage());
                }
            } else {
                MainActivity.garminCardDismissed=false;
            }

            if(MainActivity.instance != null)
                MainActivity.instance.refreshUi();
        }
    };

    /**
     * Filled by registerDeviceListeners; while null or empty, bindIfNeeded cannot set bound and
     * sendMessage has no targets.
     */
    private List knownDevices = null;
    private boolean bound = false;

    private void registerDeviceListeners() {
        try {
            knownDevices = this.connectIQ.getKnownDevices();
            if (knownDevices != null && !knownDevices.isEmpty()) {
                Log.e("Garmin", "Devices loaded");

                // The body is empty: the update clause registers each device for status events,
                // reading it with next() before hasNext() is checked again.
                for (Iterator iterator = knownDevices.iterator(); iterator.hasNext(); this.connectIQ.registerForDeviceEvents((IQDevice) iterator.next(), this.deviceListener)) {
                }
            }
        } catch (Exception e) {
            Log.e("Garmin", "ConnectIQManager: " + e.getMessage());
        }
    }

    /**
     * Handles text messages from the watch app on this device. Only the first list element is
     * checked, and by substring, so one message can match more than one case below.
     */
    public void registerAppListener(IQDevice device) {
        try {
            this.connectIQ.registerForAppEvents(device, this.app, new ConnectIQ.IQApplicationEventListener() {
                public void onMessageReceived(IQDevice device, IQApp app, List<Object> listOfMessages, ConnectIQ.IQMessageStatus status) {
                    Log.e("Garmin", "onMessageReceived: " + listOfMessages.get(0));

                    if (listOfMessages.size() == 0) {
                        return;
                    }
                    if (listOfMessages.get(0).toString().contains("INITIAL")) {
                        try {
                            Log.i("Garmin", "buildMessage");
                            MainActivity.garminAppExited = false;
                            WatchMessageBuilder.buildMessage(NotificationListenerService.instance.getBaseContext(), null, "INITIAL", false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        MainActivity.garminAppConnected = true;
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(NotificationListenerService.instance.getBaseContext());
                        if (pref != null) {
                            SharedPreferences.Editor edit = pref.edit();
                            int current = pref.getInt("garmin_app_connected", 0) + 1;
                            edit.putInt("garmin_app_connected", current);
                            edit.apply();
                        }
                    }

                    if (listOfMessages.get(0).toString().contains("KEY:back")) {
                        Log.d("Garmin", "KEY:back");
                        MainActivity.garminAppExited = true;
                        MainActivity.garminAppConnected = false;
                        // With the app marked not connected and openCommandSent cleared, the next
                        // sendMessage sends an open command again if autostart is on.
                        openCommandSent = false;
                    }

                    if (listOfMessages.get(0).toString().contains("EndNavigation"))
                    {
                        Log.d("Garmin","Ending Nav");
                        MainActivity.garminAppConnected = true;
                        try
                        {
                            if(WatchMessageBuilder.isMapsPresent && WatchMessageBuilder.lastSbn != null)
                                WatchMessageBuilder.lastSbn.getNotification().actions[0].actionIntent.send();
                        } catch(Exception e) { e.printStackTrace(); }
                    }
                }
            });
        } catch (Exception e1) {
            Log.d("Garmin", "ConnectIQManager: " + e1.getMessage());
        }
    }

    /**
     * Does nothing unless the companion package checked below is installed, or once bound. A call
     * creates the SDK if needed and, when sdkReady is true and devices are known, registers app
     * listeners on each and sets bound; otherwise it counts a retry. The eleventh consecutive
     * failing call shuts the SDK down and resets the count, so the following call starts a fresh
     * initialization.
     */
    public void bindIfNeeded(Context context) {
        if(!MainActivity.isPackageInstalled(context, "com.garmin.android.apps.connectmobile"))
            return;

        if (!this.isBound()) {
            Log.d("Garmin", "binding");
            // sendIfChanged reads this time before calling here, so the current call is
            // unaffected, but later calls within 5 seconds need forceSend or a 'v'/'o' key to
            // send.
            lastSendTime = Calendar.getInstance().getTimeInMillis();
            this.bind(context);
            if(sdkReady) {
                this.registerDeviceListeners();

                if(knownDevices != null && !knownDevices.isEmpty()) {
                    for(Object device: knownDevices)
                        this.registerAppListener((IQDevice) device);
                    bound = true;
                    bindRetries = 0;
                }
                else bindRetries++;
            }
            else bindRetries++;

            if(bindRetries > 10) {
                Log.d("Garmin", "bind fail"+bindRetries);
                bindRetries = 0;
                unbindCompletely(context);
            }
        }
    }

    public boolean isBound() {
        return this.bound;
    }


    /**
     * Sets forceSend after any status, so the next non-empty diff skips the 5 second wait. SUCCESS
     * and FAILURE_DURING_TRANSFER both mark the app connected; only SUCCESS resets failureCount.
     */
    public void onMessageStatus(GarminManager.OutgoingMessage message, ConnectIQ.IQMessageStatus status) {
        Log.d("Garmin", "onMessageStatus: " + status);
        forceSend = true;
        if(status == ConnectIQ.IQMessageStatus.SUCCESS)
        {
            MainActivity.garminAppConnected = true;
            failureCount = 0;
        }

        if(status == ConnectIQ.IQMessageStatus.FAILURE_DURING_TRANSFER) {
            MainActivity.garminAppConnected = true;
        }
    }

    /**
     * Sends when the diff is non-empty with forceSend set or over 5 whole seconds since the last
     * send, or whenever it holds 'v' or 'o'; a diff holding only an empty 'v' is dropped. Returns
     * false only when a send was skipped, and true also when the outer gate lets nothing through.
     */
    public boolean sendIfChanged(Context context, DisplayData display, JSONObject payload, String type) {
        JSONObject jsonPayload;
        try {
            // Round-tripping through text gives a separate object, so the 'e' rewrite below does
            // not touch the caller's payload unless parsing fails and the original is used.
            jsonPayload = new JSONObject(payload.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
            jsonPayload = payload;
        }

        try {
            if (jsonPayload.has("e"))
                jsonPayload.put("e", jsonPayload.get("e").toString().replace("am", "a").replace("pm", "p"));
        }catch(Exception e)
        {
            e.printStackTrace();
        }

        // The long division drops the fraction before the cast: 5999 ms gives 5, which is not over
        // 5, so the timed send needs at least 6000 ms.
        double secondsSinceLastSend = (float) ((Calendar.getInstance().getTimeInMillis() - lastSendTime) / 1000);
        // This diff only drives the decision; send builds OutgoingMessage, which takes it again
        // against the same lastPayload.
        Map diff = buildDiff(jsonPayload, type);

        if(preferences==null)
            preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Skips everything only when unbound while the app counts as connected and either
        // autostart is off or the user left the app with the back key.
        if(((preferences.getBoolean("preferences_checkbox_autostart", true) && !MainActivity.garminAppExited) || !MainActivity.garminAppConnected) || this.isBound()){
            if(this.isBound())
            {
                if ((diff.size() > 0 && (forceSend || secondsSinceLastSend > 5)) || diff.containsKey("v") || diff.containsKey("o")) {
                    try {
                        // A diff of just {v:''} would otherwise force a send carrying nothing but
                        // an empty 'v'.
                        if (diff.containsKey("v") && diff.size() == 1) {
                            if (diff.get("v").toString().length() == 0)
                                return false;
                        }
                    }catch(Exception e) {}

                    forceSend = false;
                    lastSendTime = Calendar.getInstance().getTimeInMillis();
                    send(context, display, jsonPayload, type);
                    return true;
                }
                else
                {
                    Log.e("Garmin", "skipping, secondsSinceLastSend " + secondsSinceLastSend+ forceSend);
                    return false;
                }
            }
            else {
                // Even when binding fails, send below still builds the message, which moves
                // lastPayload, while sendMessage drops it as unbound.
                bindIfNeeded(context);

                if ((diff.size() > 0 && (forceSend || secondsSinceLastSend > 5) )|| diff.containsKey("v") || diff.containsKey("o")){

                    try{
                        if(diff.containsKey("v") && diff.size() == 1) {
                            if (diff.get("v").toString().length() == 0)
                                return false;
                        }
                    }catch(Exception e) {}

                    forceSend = false;
                    lastSendTime = Calendar.getInstance().getTimeInMillis();
                    send(context, display, jsonPayload, type);
                }
                else
                {
                    Log.e("Garmin", "skipping, secondsSinceLastSend " + secondsSinceLastSend+ forceSend);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Sends {r:'1'}: buildDiff passes it in full because of 'r', OutgoingMessage keeps it out of
     * lastPayload, and sendMessage skips the open command for it. Clearing the two flags lets the
     * next payload open the app again.
     */
    public void onNotificationRemoved(Context context) {
        Log.e("Garmin", "Notification Removed");

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("r", "1");

            OutgoingMessage message = new OutgoingMessage(context, null, jsonObject, state, "");
            sendMessage(message);
            MainActivity.garminAppExited=false;
            openCommandSent=false;
        }catch(Exception e) { e.printStackTrace();}
    }

    /**
     * Only clears flags and device state; the SDK instance and sdkReady stay, so the next
     * bindIfNeeded can bind again without reinitializing.
     */
    public void unbind(Context context) {
        Log.d("Garmin","unbinding normal");

        try {
            openCommandSent = false;
            bound = false;
            knownDevices = null;
            state.reset();
            MainActivity.garminAppConnected = false;
        }catch (Exception e)
        {
            Log.d("Garmin","Exception: "+e.getMessage());
        }
    }

    /**
     * Shuts the SDK down and nulls connectIQ so bind creates a new instance. If connectIQ is
     * already null, unbind still runs but the caught exception skips the later resets.
     */
    public void unbindCompletely(Context context) {
        Log.d("Garmin","unbinding completely");

        try{
            unbind(context);
            this.connectIQ.unregisterAllForEvents();
            this.connectIQ.shutdown(context);
            this.connectIQ = null;
            sdkReady = false;
            failureCount = 0;
        }catch (Exception e)
        {
            Log.d("Garmin","Exception: "+e.getMessage());
        }
    }

    /**
     * Opens the store through the SDK when it exists, otherwise a browser view of the app page;
     * the NEW_TASK flag lets a non-activity context start that activity.
     */
    public void openStore(Context context) {
        try{
            if(connectIQ != null)
                connectIQ.openStore("YOUR_CONNECT_IQ_STORE_ID");
            else
                context.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://apps.garmin.com/en/apps/" + appId)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch(Exception e)
        {
            Log.e("Garmin", "Failed to open store: " + e.getMessage());
        }
    }

    /**
     * With the WIRELESS type set on this class, messages go straight to sendMessageNow; only other
     * connect types would queue them on the single-thread executor.
     */
    public void sendToDevice(final IQDevice device, final GarminManager.OutgoingMessage message) {
        if (this.connectType == ConnectIQ.IQConnectType.WIRELESS || this.connectType == ConnectIQ.IQConnectType.TETHERED) {
            GarminManager.this.sendMessageNow(device, connectIQ, app, message);
            return;
        }

        try {
            this.executor.execute(new Runnable() {
                public void run() {
                    GarminManager.this.sendMessageNow(device, connectIQ, app, message);
                }
            });
        } catch (Exception e) {
            Log.e("Garmin", "Send to watch task was rejected!");
            this.onMessageStatus(message, ConnectIQ.IQMessageStatus.FAILURE_UNKNOWN);
        }
    }

    /**
     * Each message gets its own thread, which SendTask keeps running until the send status
     * arrives.
     */
    public void sendMessageNow(IQDevice device, ConnectIQ iq, IQApp app, GarminManager.OutgoingMessage message) {
        message.logPayload();
        new Thread(new SendTask(this, iq, device, app, message)).start();
    }

    /**
     * True between onSdkReady and an init error, SDK shutdown or unbindCompletely; bindIfNeeded
     * binds only while it is true.
     */
    public boolean sdkReady = false;
    static class ConnectionState {
        private String sessionId = null;
        private List devices = null;
        public boolean connected = false;
        private List pending = null;

        public void reset() {
            this.pending = null;
            this.devices = null;
            this.sessionId = null;
        }
    }

    /**
     * onSdkReady registers device status listeners before setting sdkReady; bound itself is set
     * only by bindIfNeeded.
     */
    private final ConnectIQ.ConnectIQListener sdkListener = new ConnectIQ.ConnectIQListener() {
        @Override
        public void onInitializeError(ConnectIQ.IQSdkErrorStatus iqSdkErrorStatus) {
            sdkReady=false;
            Log.e("SDK onInitializeError: ",iqSdkErrorStatus.name());
        }

        @Override
        public void onSdkReady() {
            Log.e("Garmin","SDK onSdkReady");
            registerDeviceListeners();
            sdkReady=true;
        }

        @Override
        public void onSdkShutDown() {
            sdkReady = false;
        }
    };

    /**
     * The constructor takes the diff against the current lastPayload first and only then makes the
     * new payload the baseline, unless it carries 'r'; swapping the two steps would diff the
     * payload against itself and send nothing for a plain update.
     */
    static class OutgoingMessage {
        public Map payload;

        OutgoingMessage(Context context, DisplayData display, JSONObject payload, GarminManager.ConnectionState state, String type) {
            try {
                this.payload=buildDiff(payload, type);

                if(!payload.has("r"))
                    lastPayload = payload;
            } catch (Exception e) {
                Log.i("Garmin", " JSON Exception!");
                e.printStackTrace();
            }
        }

        public ArrayList toList() {
            return new ArrayList() {
                {
                    this.add(payload);
                }
            };
        }

        public void logPayload() {
            StringBuilder builder = new StringBuilder("");
            for (String x : (Set<String>) payload.keySet()) {
                builder.append(x+"=" + payload.get(x) + ", ");
            }
            Log.e("Garmin", builder.toString());
        }
    }

    /**
     * Drops empty payloads and does nothing while unbound. Per known device, unless the payload
     * has 'r', it sends an open command when the app is not connected, none was sent yet and
     * autostart is on, stamping lastOpenTime. The flag is then set even if no command was needed,
     * so with two devices only the first gets an open command.
     */
    public void sendMessage(final OutgoingMessage message) {
        if (message.payload.size() == 0) {
            return;
        }
        if (this.isBound() && this.knownDevices != null) {

            for(Object device: knownDevices) {
                Log.d("Garmin","garminAppConnected / this.openCommandSent: "+
                        MainActivity.garminAppConnected+ this.openCommandSent);

                try {
                    if (!message.payload.containsKey("r")) {
                        if (!MainActivity.garminAppConnected
                                && !this.openCommandSent
                                && preferences.getBoolean("preferences_checkbox_autostart", true) ) {
                            Log.e("Garmin", "Sending open command");
                            this.connectIQ.openApplication((IQDevice) device, this.app, this.openListener);

                            lastOpenTime = Calendar.getInstance().getTimeInMillis();
                        }
                        this.openCommandSent = true;
                    }
                }catch (Exception e) {
                    Log.d("Garmin","Exception: "+e.getMessage());
                }

                this.sendToDevice((IQDevice) device, message);
            }
        }
        else
        {
            Log.d("Garmin", "Not sending, device unbound "+this.isBound());
        }
    }

    public void send(Context context, DisplayData display, JSONObject payload, String type) {
        GarminManager.OutgoingMessage message = new GarminManager.OutgoingMessage(context, display, payload, this.state, type);
        this.sendMessage(message);
    }

    public GarminManager() {
        this.app = new IQApp(appId);
    }


    /**
     * Only logs the response; no status changes any state.
     */
    private final ConnectIQ.IQOpenApplicationListener openListener = new ConnectIQ.IQOpenApplicationListener() {
        public void onOpenApplicationResponse(IQDevice device, IQApp app, ConnectIQ.IQOpenApplicationStatus status) {
            Log.e("Garmin: ", "onOpenApplicationResponse: " + status.name());
            if (status == ConnectIQ.IQOpenApplicationStatus.PROMPT_SHOWN_ON_DEVICE) {
            }
        }
    };

    /**
     * Prepares a Looper on its own thread, starts the SDK send with a listener, and runs the loop
     * until that listener quits it.
     */
    class SendTask implements Runnable {
        final GarminManager manager;
        final ConnectIQ iq;
        final IQDevice device;
        final IQApp app;
        final GarminManager.OutgoingMessage message;
        Looper looper;

        SendTask(GarminManager manager, ConnectIQ iq, IQDevice device, IQApp app, GarminManager.OutgoingMessage message) {
            this.manager = manager;
            this.iq = iq;
            this.device = device;
            this.app = app;
            this.message = message;
        }

        public void run() {
            try {
                Looper.prepare();
                this.looper = Looper.myLooper();
                this.iq.sendMessage(this.device, this.app, this.message.toList(), new SendTask.SendStatusListener(this));
                Looper.loop();
            } catch (Exception e) {
                Log.d("Garmin", "sendMessage Exception: " + e.getMessage());
            }
        }

        /**
         * The sent flag makes only the first status per message count toward failureCount and
         * state.
         */
        class SendStatusListener implements ConnectIQ.IQSendMessageListener {
            final SendTask task;
            private boolean sent;

            SendStatusListener(SendTask task) {
                this.task = task;
                this.sent = false;
            }

            public void onMessageStatus(IQDevice device, IQApp app, ConnectIQ.IQMessageStatus status) {
                if (!this.sent) {
                    this.sent = true;
                    // Each non-SUCCESS status adds one and SUCCESS resets to 0, so nine failures
                    // then a success leave 0.
                    this.task.manager.failureCount = status != ConnectIQ.IQMessageStatus.SUCCESS ? this.task.manager.failureCount + 1 : 0;

                    // Exactly ten consecutive failures reset the connection; the count goes back
                    // to 0 and onMessageStatus is not called for this status, so forceSend is not
                    // set.
                    if(this.task.manager.failureCount == 10) {
                        Log.e("Garmin", "resetting connection");
                        MainActivity.garminConnectionReset=true;

                        this.task.manager.failureCount = 0;
                        // Runs on this send thread, with the context last stored by bind.
                        this.task.manager.unbindCompletely(this.task.manager.context);
                    }
                    else {
                        this.task.manager.onMessageStatus(this.task.message, status);
                        Log.d("Garmin", "Message status: " + status.name() + this.task.manager.failureCount);
                    }
                    // The send thread's loop only waits for this status, so it ends here.
                    this.task.looper.quit();
                }
            }
        }
    }

}
