// Stand-in for the link to a Huawei watch (Huawei's watch SDK is not served by any registry): one
// per process. An example or a test connects a watch with connect, reads what the app sent with
// getSentMessages, and sends the watch's messages with receiveFromWatch.
package com.huawei.wearengine;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class WatchLink {
    public interface Receiver {
        void onMessage(String message);
    }

    private static WatchLink instance;

    private String deviceName;
    private Receiver receiver;
    private final List<String> sentMessages = new ArrayList<>();

    private WatchLink() {
    }

    public static synchronized WatchLink getInstance(Context context) {
        if (instance == null) {
            instance = new WatchLink();
        }
        return instance;
    }

    public synchronized void connect(String deviceName) {
        this.deviceName = deviceName;
    }

    public synchronized void disconnect() {
        this.deviceName = null;
    }

    public synchronized boolean isConnected() {
        return deviceName != null;
    }

    public synchronized boolean send(String message) {
        if (deviceName == null) {
            return false;
        }
        sentMessages.add(message);
        return true;
    }

    public synchronized List<String> getSentMessages() {
        return new ArrayList<>(sentMessages);
    }

    public synchronized void registerReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

    public void receiveFromWatch(String message) {
        Receiver target;
        synchronized (this) {
            target = deviceName == null ? null : receiver;
        }
        if (target != null) {
            target.onMessage(message);
        }
    }
}
