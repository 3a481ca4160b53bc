/*
 * Sends navigation display data as JSON text to connected Wear OS nodes through the Wearable
 * message client. send copies the input, reduces it with diffLast to the fields changed since
 * lastSentJson, and skips it when too little time has passed since lastSendMillis. It then hands
 * the text to a SendThread, which waits for the connected node list and sends the message to each
 * node on "/message_path". Both lastSendMillis and lastSentJson are static, so every instance
 * shares one baseline and one timer. sendNotificationRemoved sends a bare removal message and
 * skips both the diff and the timer.
 */
package app.watch;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.ixretix.navigation.MainActivity;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class WearMessenger {

    /**
     * Time of the last accepted send; it starts at 0, so the first send is never held back by the
     * timer.
     */
    public static long lastSendMillis;
    SharedPreferences prefs;
    /**
     * Holds the full copy last sent, not its diff, so the next diff is checked against every
     * field.
     */
    public static JSONObject lastSentJson;

    // Shortly after a watch update "v" and "o" are dropped; otherwise only the fields changed since the last sent message are kept.
    private static JSONObject diffLast(JSONObject input, String type) {
        try {
            long pmillis = Calendar.getInstance().getTimeInMillis() - WatchMessageBuilder.lastWatchTime;
            // Integer division truncates before the cast, so 9999 ms gives 9.0 and still counts as
            // under 10 seconds.
            float seconds = (float) (pmillis / 1000L);
            if(seconds<10){
                // The removals change the object that was passed in, which in send is the private
                // copy later stored as lastSentJson.
                if (input.has("v")) {
                    input.remove("v");
                }
                if (input.has("o")) {
                    input.remove("o");
                }
                return input;
            }
            // A full message is returned when nothing has been sent yet, for INITIAL messages and
            // for removal messages carrying "r".
            if(
                    lastSentJson!=null &&
                    !type.equals("INITIAL") &&
                    !input.has("r")
            ){
                JSONObject changed = new JSONObject();
                Iterator<String> iter = input.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // Values are compared as text and stored back as strings, so a number 5 goes
                    // into the diff as "5".
                    String val = input.get(key).toString();
                    // A sentinel makes any key missing from the baseline count as changed, unless
                    // its value text happens to equal the sentinel.
                    String lastval ="@@@@@@";
                    if(lastSentJson.has(key)){
                        lastval = lastSentJson.get(key).toString();
                    }
                    if(! val.equals(lastval)){
                        changed.put(key, val);
                    }
                }
                return changed;
            }
        } catch (Exception e) {
            // A JSON failure yields an empty object, which send then skips because it has no
            // fields and no "v" or "o".
            Log.e("WSS",""+e.getMessage());
            JSONObject n = new JSONObject();
            return n;
        }
        return input;
    }

    /**
     * Returns false only when throttled or when the diff is a lone empty "v", and true otherwise,
     * including when sending is turned off.
     */
    public boolean send(final Context context, final DisplayData displayData, JSONObject jo, String type) {
        if(prefs==null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        try {
            // Works on a copy so that diffLast's removals and the stored baseline never share the
            // caller's object; if parsing fails, the original is used.
            jo =  new JSONObject(jo.toString());
        } catch (JSONException e){
            e.printStackTrace();
        }

        long shouldSendMillis = Calendar.getInstance().getTimeInMillis() - lastSendMillis;
        // Float division here: 250 ms gives 0.25, which is under the 0.3 threshold, so the update
        // is skipped unless it carries "v" or "o".
        float shouldSendSeconds = shouldSendMillis / 1000f;
        JSONObject diff = diffLast(jo,type);
        // The autostart preference defaults to true, so sending happens unless the user turned it
        // off or the static flag is set.
        if(prefs.getBoolean("preferences_checkbox_autostart", true) || MainActivity.wearSendEnabled) {
            // Must have at least 1 item to send if there is a timeout or get some data - always get V type data.
            if ((diff.length()>0 && shouldSendSeconds>0.3) || diff.has("v")  || diff.has("o")) {
                try {
                    // A diff holding only an empty "v" is dropped before lastSendMillis is
                    // updated, so it does not restart the timer.
                    if (diff.has("v") && diff.length()==1 && diff.get("v").toString().length() == 0) {
                        return false;
                    }
                } catch (Exception e){
                }
                lastSendMillis = Calendar.getInstance().getTimeInMillis();
                // Computed again before lastSentJson is replaced, so it is checked against the
                // same baseline as the test above.
                String datasent = diffLast(jo,type).toString();
                if(!jo.has("r")){
                    // Removal messages never become the baseline, so diffs after a removal are
                    // still taken against the last real update.
                    lastSentJson = jo;
                }
                // Sending runs on its own thread because Tasks.await blocks until the node list
                // and each send finish.
                new SendThread("/message_path", datasent, context).start();
            }else{
                Log.e("NaviWearOSPhone", "skipping, secondsSinceLastSend " + shouldSendSeconds);
                return false;
            }
        }
        return true;
    }

    /**
     * Sent at once, with no diff or throttling, and lastSentJson is left unchanged.
     */
    public void sendNotificationRemoved(final Context context){
        Log.e("NaviWearOSPhone", "Notification Removed");
        try {
            JSONObject jo = new JSONObject();
            jo.put("r","1");
            new SendThread("/message_path", jo.toString(), context).start();
        }catch (Exception e1){
            e1.printStackTrace();
        }
    }

    class SendThread extends Thread {
        String path;
        String message;
        Context context;

        // Constructor to send a message to the data layer
        SendThread(String p, String msg, Context ctx) {
            path = p;
            message = msg;
            context = ctx;
        }

        public void run() {
            Task<List<Node>> wearableList =
                    Wearable.getNodeClient(context).getConnectedNodes();
            try {
                Log.e("NaviWearOSPhone","SENDING: " + message.length() + " " + message);
                // With no connected nodes nothing is sent; a failed send to one node is logged and
                // the loop goes on to the next.
                for (Node node : Tasks.await(wearableList)) {
                    Task<Integer> sendMessageTask = Wearable.getMessageClient(context).sendMessage(node.getId(), path, message.getBytes());
                    try {
                        Integer result = Tasks.await(sendMessageTask);
                        Log.e("NaviWearOSPhone", "Message sent: " + result);
                    } catch (ExecutionException exception) {
                        Log.e("NaviWearOSPhone", "ExecutionException: " + exception);
                    } catch (InterruptedException exception) {
                        Log.e("NaviWearOSPhone", "InterruptedException: " + exception);
                    }
                }
            } catch (ExecutionException exception) {
                Log.e("NaviWearOSPhone", "ExecutionException: " + exception);
            } catch (InterruptedException exception) {
                Log.e("NaviWearOSPhone", "InterruptedException: " + exception);
            }
        }
    }
}
