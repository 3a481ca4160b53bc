package app.watch;

import android.content.Context;

import java.io.IOException;

import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;

/**
 * A local HTTP server on 127.0.0.1:57210 that answers every GET with the latest payload as JSON:
 * "{}" before any payload, and the removal marker {"r":"1"} after the navigation notification is
 * removed. The first instance created becomes the shared one; it runs on daemon threads.
 */
public class LocalHttpServer extends NanoHTTPD {
    public static final int PORT = 57210;
    private static final String REMOVED = "{\"r\":\"1\"}";

    private static volatile LocalHttpServer instance;
    private volatile String payload = "{}";

    /**
     * Starts the server; throws when the port cannot be bound.
     */
    public LocalHttpServer() throws IOException {
        super("127.0.0.1", PORT);
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        instance = this;
    }

    /**
     * Null until a server was started.
     */
    public static LocalHttpServer getInstance() {
        return instance;
    }

    /**
     * Keeps the JSON's text as the payload to serve.
     */
    public void updateFromJson(Context context, DisplayData display, JSONObject json, String type) {
        if (json != null) {
            payload = json.toString();
        }
    }

    /**
     * Serves the removal marker from now on.
     */
    public void onNotificationRemoved(Context context) {
        payload = REMOVED;
    }

    @Override
    public Response serve(IHTTPSession session) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", payload);
    }
}
