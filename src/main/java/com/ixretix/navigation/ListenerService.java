/*
 * Receives messages from the paired watch app through the Wearable data layer and mirrors the
 * watch's state into static flags on MainActivity. Only messages on /message_path are handled
 * here. "KEY:back" marks the watch app inactive; "INITIAL" marks it active and has
 * WatchMessageBuilder send an initial message using the notification listener's context. Every
 * message on that path, recognized or not, also increments a stored counter; other paths go to the
 * base class.
 */
package com.ixretix.navigation;

import app.watch.WatchMessageBuilder;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

public class ListenerService extends WearableListenerService {

    @Override
    public void onMessageReceived(MessageEvent msgEvent) {

        Log.e("NaviWearOSPhone", "onMessageReceived" + msgEvent);

        if (msgEvent.getPath().equals("/message_path")) {
            // Decodes the payload bytes with the platform default charset before the exact string
            // comparisons below.
            String message = new String(msgEvent.getData());

            Log.d("NaviWearOSPhone", "Message path received is: " + msgEvent.getPath());
            Log.d("NaviWearOSPhone", "Message received is: " + message);

            if (message.equals("KEY:back")) {
                Log.e("NaviWearOSPhone", "KEY:back");
                MainActivity.wearAppActive = false;
                MainActivity.firstStartBuilt = true;
            }

            if (message.equals("INITIAL")) {
                MainActivity.wearAppActive = true;
                try {

                    Log.i("NaviWearOSPhone", "buildMessage");
                    MainActivity.firstStartBuilt = false;

                    // Needs NotificationListenerService.instance to be set; if it is not, the
                    // exception is caught and printed.
                    WatchMessageBuilder.buildMessage(NotificationListenerService.instance.getBaseContext(), null, "INITIAL", false);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                int connectedCount = preferences.getInt("wearOs_app_connected", 0);
                editor.putInt("wearOs_app_connected", connectedCount + 1);
                editor.apply();
            }

        } else {
            super.onMessageReceived(msgEvent);
        }
    }

    @Override
    public void onPeerConnected(Node node) {
        Log.e("NaviWearOSPhone", "onPeerConnected" + node);
    }

}
