package app.watch;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixretix.navigation.MainActivity;
import com.ixretix.navigation.NotificationListenerService;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class WearSocketMessenger {

    public static long lastSendMillis;
    /**
     * Set in onOpen; for the next five seconds diffLast sends full messages instead of diffs.
     */
    public static long connectedMillis;

    /**
     * A single thread runs bind attempts one at a time, so the null check and the creation of the
     * server never overlap.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * Volatile because the executor thread and caller threads both write it through sendMessage.
     */
    public static volatile JSONObject lastSentJson;

    // Right after a connection or a watch update the full message is kept; otherwise only the fields changed since the last sent message.
    private static JSONObject diffLast(JSONObject input, String type) {
        try {
            long pmillis = Calendar.getInstance().getTimeInMillis() - connectedMillis;
            // Integer division truncates: 4999 ms gives 4.0 (full message), and a watch update
            // 14999 ms ago gives 14.0, still inside the 15-second window.
            float seconds = (float) (pmillis / 1000L);

            long wmillis = Calendar.getInstance().getTimeInMillis() - WatchMessageBuilder.lastWatchTime;
            float wseconds = (float) (wmillis / 1000L);

            // Unlike the message-client version, nothing is removed here; the whole input is
            // returned.
            if(
                    seconds <5 ||
                    wseconds <15
            ){
                return input;
            }
            if(
                    lastSentJson!=null &&
                            !type.equals("INITIAL") &&
                            !input.has("r")
            ){
                JSONObject changed = new JSONObject();
                Iterator<String> iter = input.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String val = input.get(key).toString();
                    // Sentinel so a key missing from the baseline counts as changed.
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
            // On a JSON failure the empty object is returned, and sendMessage still broadcasts it
            // as "{}".
            Log.e("WSS",""+e.getMessage());
            JSONObject n = new JSONObject();
            return n;
        }
        return input;
    }


    public void bindAndSend(final Context context, final DisplayData displayData, final JSONObject jo, final String type,final String datasent){
        Log.i("WSS","binding");
        executor.execute(new Runnable() {
            public void run() {
            try {
                if(server==null) {
                    Log.i("WSS", "bind server null, starting new");
                    InetSocketAddress address =
                            new InetSocketAddress("127.0.0.1", 57209);

                    server = new WearWebSocketServer(context,address);
                    server.setReuseAddr(true);
                    // start launches the server on its own thread and returns at once;
                    // serverActive is set later, in onStart.
                    server.start();
                    if(jo!=null){
                        // A freshly started server may have no open connections yet, but
                        // sendMessage still stores jo as lastSentJson.
                        sendMessage(context, displayData, jo, type, datasent);
                    }
                }else{
                    Log.i("WSS","bind server active");
                    // A server that exists but has not yet run onStart is marked active here by a
                    // later bind.
                    serverActive = true;
                }
            } catch (Exception e) {
                // Clearing server makes the next bind build a new one.
                server = null;
            }
            }
        });
    }


    /**
     * Volatile because the caller, executor and server threads all read or write these fields.
     */
    private volatile boolean serverActive = false;
    private volatile WearWebSocketServer server = null;

    /**
     * True only once the server exists and serverActive has been set, either by onStart's body or by a
     * later bind that finds the server.
     */
    public boolean isConnected() {
        return server != null && serverActive;
    }

    /**
     * Returns false only when throttled or when the diff is a lone empty "v"; it returns true when
     * a bind was queued.
     */
    public boolean sendUpdate(final Context context, final DisplayData displayData, JSONObject jo, String type) {
        try {
            jo =  new JSONObject(jo.toString());
        } catch (JSONException e){
            e.printStackTrace();
        }

        long shouldSendMillis = Calendar.getInstance().getTimeInMillis() - lastSendMillis;
        // Integer division truncates: 1999 ms gives 1.0, which is not above 1, so updates need at
        // least 2 whole seconds unless they carry "v" or "o".
        float shouldSendSeconds = (float) (shouldSendMillis / 1000L);

        JSONObject diff = diffLast(jo,type);


        final String datasent = jo.toString();
        if(!isConnected()){
            // While not connected, every update queues a bind again; if a server already exists,
            // that run only sets serverActive.
            bindAndSend(context, displayData, jo, type, datasent);
        } else if(isConnected()) {
            if ((diff.length()>0 && shouldSendSeconds>1) || diff.has("v") || diff.has("o")) {
                try {
                    if (diff.has("v") && diff.length()==1 && diff.get("v").toString().length() == 0) {
                        return false;
                    }
                } catch (Exception e){

                }
                lastSendMillis = Calendar.getInstance().getTimeInMillis();
                // sendMessage runs diffLast itself and does not throttle again.
                sendMessage(context, displayData, jo, type, datasent);
            }else{
                Log.e("WSS", "skipping, secondsSinceLastSend " + shouldSendSeconds);
                return false;
            }
        }
        return true;
    }

    public void sendNotificationRemoved(final Context context){
        Log.e("WSS", "Notification Removed");
        try {
            JSONObject jo = new JSONObject();
            jo.put("r","1");
            // Clears the baseline, so the next update goes out in full; if no server exists, the
            // failure is caught inside sendMessage.
            sendMessage(context, null, jo, "", jo.toString());
        }catch (Exception e){
            Log.e("WSS",""+e.getMessage());
        }
    }

    public class WearWebSocketServer extends WebSocketServer {
        private Context context;
        public WearWebSocketServer(Context context, InetSocketAddress addr){
            super(addr);
            this.context = context;
        }


        @Override
        public void onOpen( WebSocket conn, ClientHandshake handshake ) {
            MainActivity.watchConnected = true;
            // Starts the five-second window in which diffLast returns full messages.
            connectedMillis = Calendar.getInstance().getTimeInMillis();
            Log.i("WSS", ":" + conn + " connected" );
            try {
                // An INITIAL build makes diffLast return the full message; if the service instance
                // is missing, the exception is caught and logged.
                WatchMessageBuilder.buildMessage(NotificationListenerService.instance.getBaseContext(), null, "INITIAL", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if(prefs!=null) {
                SharedPreferences.Editor ed = prefs.edit();
                // Counts every connection ever opened, stored in preferences.
                int appCount = prefs.getInt("fitbit_app_connected",0);
                ed.putInt("fitbit_app_connected", appCount + 1);
                ed.apply();
            }

        }

        @Override
        public void onClose( WebSocket conn, int code, String reason, boolean remote ) {
            MainActivity.watchConnected = false;
            Log.i("WSS", ":" + conn + " disconnected");
        }

        @Override
        public void onMessage( WebSocket conn, String message ) {
            Log.i("WSS", ":" + conn + WearSocketMessenger.this.serverActive +" onMessage:" + message);
            // The client reporting INITIALISED gets a fresh full message; "KEY:back" marks the
            // watch as disconnected.
            if(message.equals("INITIALISED")){
                MainActivity.watchConnected = true;
                try {
                    Log.i("WSS", "buildMessage");
                    WatchMessageBuilder.buildMessage(NotificationListenerService.instance.getBaseContext(), null, "INITIAL", false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(message.equals("KEY:back")){
                MainActivity.watchConnected = false;
            }
        }
        @Override
        public void onMessage( WebSocket conn, ByteBuffer message ) {
        }

        @Override
        public void onError( WebSocket conn, Exception ex ) {
            ex.printStackTrace();
        }

        @Override
        public void onStart() {
            Log.i("WSS","Server started at: "+ this.getAddress()+this.getPort());
            WearSocketMessenger.this.serverActive = true;
            this.setConnectionLostTimeout(0);
            // The library's lost-connection ping check is set to 100 seconds.
            this.setConnectionLostTimeout(100);
        }

        public void sendText(String message) {
            // broadcast reaches only the connections open at that moment.
            this.broadcast(message);
        }
    }

    public void sendRaw(String s){
        // Needs a bound server; while server is null this throws, which sendMessage catches.
        server.sendText(s);
    }

    public void sendMessage(final Context context, final DisplayData displayData, JSONObject jo, String type, String json) {
        try {
            JSONObject diff = diffLast(jo,type);
            String datasent = diff.toString();
            // A removal clears the baseline so that diffLast returns the next input whole.
            if(!jo.has("r")){
                lastSentJson = jo;
            }else{
                lastSentJson = null;
            }
            Log.e("WSS", "sending:" + isConnected()+datasent);
            sendRaw(datasent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
