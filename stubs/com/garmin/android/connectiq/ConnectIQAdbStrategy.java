// Stand-in for the Garmin Connect IQ companion SDK's tethered (ADB) connection, which no registry
// serves: ConnectIQ.getInstance makes one for IQConnectType.TETHERED. It is handed the app's own
// context, so it registers its message receiver with the export flag newer Android requires.
package com.garmin.android.connectiq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

public class ConnectIQAdbStrategy extends ConnectIQ {
    ConnectIQAdbStrategy() {
    }

    @Override
    protected void registerIncoming(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
