/*
 * Stand-in for the Karma analytics events endpoint (com.lantavia.karma's ServiceApi.sendEvents, the
 * config's kURL / k_Url, routed here under "karma"). Served by StandInServer. Takes the JSON-RPC
 * "addJsonEvent" batches and records every event received (in memory, in order of arrival); answers
 * with the number of events taken as "total". A batch without the x-api-key header, or of another
 * method, is refused with a JSON-RPC error, so the app keeps its events for a later sync. Not part
 * of the product.
 */
package standin.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KarmaCloud {

    private final List<JSONObject> events = new ArrayList<>();

    /** Answers one POST of a batch of events. */
    synchronized JSONObject handle(String apiKey, String body) {
        Object id = null;
        try {
            JSONObject request = new JSONObject(body);
            id = request.opt("id");
            if (apiKey == null || apiKey.isEmpty()) {
                return ConnectCloud.error(id, 401, "missing x-api-key");
            }
            if (!"addJsonEvent".equals(request.optString("method"))) {
                return ConnectCloud.error(id, ConnectCloud.METHOD_NOT_FOUND, "Method not found: " + request.optString("method"));
            }
            JSONObject params = request.getJSONObject("params");
            JSONArray data = params.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                events.add(data.getJSONObject(i));
            }
            return new JSONObject().put("jsonrpc", "2.0").put("id", id).put("total", String.valueOf(data.length()));
        } catch (JSONException e) {
            return ConnectCloud.error(id, -32602, "Invalid params: " + e.getMessage());
        }
    }

    /** The names (event_name) of the events received so far, in order of arrival. */
    public synchronized List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (JSONObject event : events) {
            names.add(event.optString("event_name"));
        }
        return names;
    }

    /** The events received so far, in order of arrival. */
    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }
}
