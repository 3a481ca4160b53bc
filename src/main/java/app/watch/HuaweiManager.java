package app.watch;

import android.content.Context;
import android.util.Log;

import com.huawei.wearengine.WatchLink;
import com.ixretix.navigation.MainActivity;
import com.ixretix.navigation.NotificationListenerService;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Sends the changed fields of each payload to the connected Huawei watch, and hears the watch
 * app's INITIAL and KEY:back.
 */
public class HuaweiManager {

    public static JSONObject lastSentJson;
    private WatchLink link;

    /**
     * The watch's messages are heard from the first send on.
     */
    private WatchLink getLink(Context context) {
        if (link == null) {
            link = WatchLink.getInstance(context);
            link.registerReceiver(new WatchLink.Receiver() {
                @Override
                public void onMessage(String message) {
                    Log.i("Huawei", "onMessage:" + message);
                    if (message.equals("KEY:back")) {
                        MainActivity.huaweiClosed = true;
                    } else if (message.equals("INITIAL")) {
                        MainActivity.huaweiClosed = false;
                        try {
                            WatchMessageBuilder.buildMessage(NotificationListenerService.instance.getBaseContext(), null, "INITIAL", false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        return link;
    }

    /**
     * The whole payload goes out on INITIAL or when nothing was sent yet; otherwise only the keys
     * whose value changed. Nothing, or a lone empty "v", is not sent.
     */
    public boolean sendUpdate(Context context, DisplayData displayData, JSONObject jo, String type) {
        try {
            JSONObject changed = new JSONObject(jo.toString());
            if (lastSentJson != null && !type.equals("INITIAL")) {
                Iterator<String> keys = jo.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (lastSentJson.has(key) && lastSentJson.get(key).toString().equals(jo.get(key).toString())) {
                        changed.remove(key);
                    }
                }
            }
            if (changed.length() == 0 || (changed.length() == 1 && changed.optString("v", null) != null && changed.getString("v").isEmpty())) {
                return false;
            }
            if (getLink(context).send(changed.toString())) {
                lastSentJson = new JSONObject(jo.toString());
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the removal marker; the next update then goes out whole.
     */
    public void sendExit(Context context) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("r", "1");
            getLink(context).send(jo.toString());
            lastSentJson = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
