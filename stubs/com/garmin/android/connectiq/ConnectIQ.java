// Stand-in for the Garmin Connect IQ companion SDK, which no registry serves. It plays Garmin
// Connect and the watch: an example or a test connects watches with connectDevice, marks the
// watch app installed or not with setAppInstalled, and sends the watch app's messages with
// sendFromWatch; what the phone sent is read back with getSentMessages and getOpenRequestCount.
// Messages from the watch travel as a broadcast to the receiver that initialize registers through
// the context it is given.
package com.garmin.android.connectiq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConnectIQ {
    public enum IQConnectType {
        WIRELESS, TETHERED
    }

    public enum IQSdkErrorStatus {
        GCM_NOT_INSTALLED, GCM_UPGRADE_NEEDED, SERVICE_ERROR
    }

    public enum IQMessageStatus {
        SUCCESS, FAILURE_UNKNOWN, FAILURE_DURING_TRANSFER, FAILURE_DEVICE_NOT_CONNECTED
    }

    public enum IQOpenApplicationStatus {
        PROMPT_SHOWN_ON_DEVICE, UNKNOWN_FAILURE
    }

    public interface ConnectIQListener {
        void onInitializeError(IQSdkErrorStatus status);

        void onSdkReady();

        void onSdkShutDown();
    }

    public interface IQDeviceEventListener {
        void onDeviceStatusChanged(IQDevice device, IQDevice.IQDeviceStatus status);
    }

    public interface IQApplicationInfoListener {
        void onApplicationInfoReceived(IQApp app);

        void onApplicationNotInstalled(String applicationId);
    }

    public interface IQApplicationEventListener {
        void onMessageReceived(IQDevice device, IQApp app, List<Object> messages, IQMessageStatus status);
    }

    public interface IQOpenApplicationListener {
        void onOpenApplicationResponse(IQDevice device, IQApp app, IQOpenApplicationStatus status);
    }

    public interface IQSendMessageListener {
        void onMessageStatus(IQDevice device, IQApp app, IQMessageStatus status);
    }

    private static final String ACTION_INCOMING_MESSAGE = "com.garmin.android.connectiq.INCOMING_MESSAGE";
    private static final String EXTRA_DEVICE_ID = "device_id";
    private static final String EXTRA_APP_ID = "app_id";
    private static final String EXTRA_MESSAGE = "message";

    private static ConnectIQ instance;

    private Context context;
    private ConnectIQListener sdkListener;
    private boolean receiverRegistered;

    /** Every watch ever connected, by id, in the order they were connected. */
    private final Map<Long, IQDevice> devices = new LinkedHashMap<>();
    /** Device id + "/" + app id for watch apps marked not installed. */
    private final Set<String> notInstalled = new HashSet<>();
    private final Map<Long, List<IQDeviceEventListener>> deviceListeners = new HashMap<>();
    private final List<AppRegistration> appListeners = new ArrayList<>();
    private final List<Object> sentMessages = new ArrayList<>();
    private int openRequestCount;

    private static class AppRegistration {
        final IQDevice device;
        final IQApp app;
        final IQApplicationEventListener listener;

        AppRegistration(IQDevice device, IQApp app, IQApplicationEventListener listener) {
            this.device = device;
            this.app = app;
            this.listener = listener;
        }
    }

    private final BroadcastReceiver incoming = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long deviceId = intent.getLongExtra(EXTRA_DEVICE_ID, -1);
            String appId = intent.getStringExtra(EXTRA_APP_ID);
            String message = intent.getStringExtra(EXTRA_MESSAGE);
            List<AppRegistration> targets = new ArrayList<>();
            synchronized (ConnectIQ.this) {
                for (AppRegistration registration : appListeners) {
                    if (registration.device.getDeviceIdentifier() == deviceId
                            && registration.app.getApplicationId().equals(appId)) {
                        targets.add(registration);
                    }
                }
            }
            for (AppRegistration registration : targets) {
                List<Object> messages = new ArrayList<>();
                messages.add(message);
                registration.listener.onMessageReceived(registration.device, registration.app, messages, IQMessageStatus.SUCCESS);
            }
        }
    };

    ConnectIQ() {
    }

    /**
     * Both arguments are ignored and one shared object is returned whatever the type, whereas the
     * real SDK hands back its tethered ADB strategy for TETHERED.
     */
    public static synchronized ConnectIQ getInstance(Context context, IQConnectType type) {
        if (instance == null) {
            instance = new ConnectIQ();
        }
        return instance;
    }

    /**
     * autoUI is ignored and onSdkReady is called at once on the caller's thread, unlike the real
     * SDK, which binds to Garmin Connect first, reports readiness later and calls
     * onInitializeError when Garmin Connect is missing.
     */
    public void initialize(Context context, boolean autoUI, ConnectIQListener listener) {
        synchronized (this) {
            if (receiverRegistered) {
                this.context.unregisterReceiver(incoming);
            }
            this.context = context;
            this.sdkListener = listener;
            context.registerReceiver(incoming, new IntentFilter(ACTION_INCOMING_MESSAGE));
            receiverRegistered = true;
        }
        listener.onSdkReady();
    }

    public void shutdown(Context context) {
        ConnectIQListener listener;
        synchronized (this) {
            if (receiverRegistered) {
                this.context.unregisterReceiver(incoming);
                receiverRegistered = false;
            }
            listener = sdkListener;
            sdkListener = null;
        }
        if (listener != null) {
            listener.onSdkShutDown();
        }
    }

    public synchronized void unregisterAllForEvents() {
        deviceListeners.clear();
        appListeners.clear();
    }

    /** Example/test hook: the watch pairs and connects; its device listeners hear CONNECTED. */
    public void connectDevice(IQDevice device) {
        setDeviceStatus(device, IQDevice.IQDeviceStatus.CONNECTED);
    }

    private void setDeviceStatus(IQDevice device, IQDevice.IQDeviceStatus status) {
        List<IQDeviceEventListener> listeners;
        IQDevice known;
        synchronized (this) {
            known = devices.get(device.getDeviceIdentifier());
            if (known == null) {
                known = device;
                devices.put(device.getDeviceIdentifier(), device);
            }
            known.setStatus(status);
            device.setStatus(status);
            List<IQDeviceEventListener> registered = deviceListeners.get(device.getDeviceIdentifier());
            listeners = registered == null ? new ArrayList<>() : new ArrayList<>(registered);
        }
        for (IQDeviceEventListener listener : listeners) {
            listener.onDeviceStatusChanged(known, status);
        }
    }

    /** Example/test hook: marks the watch app installed (the default) or not on a watch. */
    public synchronized void setAppInstalled(IQDevice device, String applicationId, boolean installed) {
        String key = device.getDeviceIdentifier() + "/" + applicationId;
        if (installed) {
            notInstalled.remove(key);
        } else {
            notInstalled.add(key);
        }
    }

    /** The connected watches. */
    public synchronized List<IQDevice> getKnownDevices() {
        List<IQDevice> connected = new ArrayList<>();
        for (IQDevice device : devices.values()) {
            if (device.getStatus() == IQDevice.IQDeviceStatus.CONNECTED) {
                connected.add(device);
            }
        }
        return connected;
    }

    private synchronized IQDevice.IQDeviceStatus statusOf(IQDevice device) {
        IQDevice known = devices.get(device.getDeviceIdentifier());
        return known == null ? IQDevice.IQDeviceStatus.NOT_PAIRED : known.getStatus();
    }

    public void registerForDeviceEvents(IQDevice device, IQDeviceEventListener listener) {
        synchronized (this) {
            List<IQDeviceEventListener> listeners = deviceListeners.get(device.getDeviceIdentifier());
            if (listeners == null) {
                listeners = new ArrayList<>();
                deviceListeners.put(device.getDeviceIdentifier(), listeners);
            }
            listeners.add(listener);
        }
        listener.onDeviceStatusChanged(device, statusOf(device));
    }

    public synchronized void registerForAppEvents(IQDevice device, IQApp app, IQApplicationEventListener listener) {
        appListeners.add(new AppRegistration(device, app, listener));
    }

    /**
     * Example/test hook: the watch app sends a message to the phone. It arrives as a broadcast,
     * delivered to the app listeners registered for this device and app.
     */
    public void sendFromWatch(IQDevice device, IQApp app, String message) {
        Context appContext;
        synchronized (this) {
            if (context == null) {
                throw new IllegalStateException("ConnectIQ is not initialized");
            }
            appContext = context.getApplicationContext();
        }
        Intent intent = new Intent(ACTION_INCOMING_MESSAGE);
        intent.setPackage(appContext.getPackageName());
        intent.putExtra(EXTRA_DEVICE_ID, device.getDeviceIdentifier());
        intent.putExtra(EXTRA_APP_ID, app.getApplicationId());
        intent.putExtra(EXTRA_MESSAGE, message);
        appContext.sendBroadcast(intent);
    }

    /** Records the message and reports SUCCESS if the watch is connected, else a failure. */
    public void sendMessage(IQDevice device, IQApp app, Object message, IQSendMessageListener listener) {
        synchronized (this) {
            sentMessages.add(message);
        }
        boolean connected = statusOf(device) == IQDevice.IQDeviceStatus.CONNECTED;
        listener.onMessageStatus(device, app, connected ? IQMessageStatus.SUCCESS : IQMessageStatus.FAILURE_DEVICE_NOT_CONNECTED);
    }

    /** Every message handed to sendMessage so far, in order. */
    public synchronized List<Object> getSentMessages() {
        return new ArrayList<>(sentMessages);
    }

    public void openApplication(IQDevice device, IQApp app, IQOpenApplicationListener listener) {
        synchronized (this) {
            openRequestCount++;
        }
        boolean connected = statusOf(device) == IQDevice.IQDeviceStatus.CONNECTED;
        listener.onOpenApplicationResponse(device, app, connected ? IQOpenApplicationStatus.PROMPT_SHOWN_ON_DEVICE : IQOpenApplicationStatus.UNKNOWN_FAILURE);
    }

    /** How many times openApplication was called. */
    public synchronized int getOpenRequestCount() {
        return openRequestCount;
    }

    /** There is no store app to open here. */
    public boolean openStore(String storeId) {
        return false;
    }

    /**
     * The answer comes back at once on the caller's thread, while the real SDK asks the watch and
     * answers later.
     */
    public void getApplicationInfo(String applicationId, IQDevice device, IQApplicationInfoListener listener) {
        boolean installed;
        synchronized (this) {
            installed = !notInstalled.contains(device.getDeviceIdentifier() + "/" + applicationId);
        }
        if (installed) {
            listener.onApplicationInfoReceived(new IQApp(applicationId, IQApp.IQAppStatus.INSTALLED));
        } else {
            listener.onApplicationNotInstalled(applicationId);
        }
    }
}
