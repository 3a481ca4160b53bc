package app.watch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in place of another receiver, to which it hands each broadcast on.
 */
public class ReceiverWrapper extends BroadcastReceiver {
    private final BroadcastReceiver receiver;

    public ReceiverWrapper(BroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        receiver.onReceive(context, intent);
    }
}
