/*
 * Copies chosen options into an outgoing JSON payload: displayon goes to 'o', any terminate value
 * sets 'r' to 1, and is24hFormat is stored in 'f' as text; exceptions are printed and the same
 * payload object is returned.
 */
package app.watch;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class PayloadBuilder {

    public static JSONObject addOptions(JSONObject payload, HashMap options) {
        try
        {
            Object vibrate = options.get("vibrate");
            Object displayon = options.get("displayon");

            if (displayon != null) {
                payload.put("o", displayon);
            }

            Object terminate = options.get("terminate");
            if (terminate != null) {
                payload.put("r", 1);
            }

            Object formatting = options.get("is24hFormat");
            if (formatting != null) {
                payload.put("f", formatting.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return payload;
    }
}
