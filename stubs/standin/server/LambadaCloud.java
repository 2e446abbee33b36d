/*
 * Stand-in for the behaviour-monitoring ("lambada") cloud that cloud.DispatchClient posts to: the
 * control stage (endpoint lambada: the settings the engine applies, from lambada-control.json) and
 * the behaviour scan of an app event (endpoint lambada_bx_scan: a package in the known-bad list of
 * that file gets its code, any other an answer marked silent, so it raises no alert). The requests
 * are kept in memory. Not part of the product.
 */
package standin.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LambadaCloud {

    private final JSONObject control;
    private final JSONObject badPackages;
    private final List<JSONObject> requests = new ArrayList<>();

    LambadaCloud(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, java.nio.charset.StandardCharsets.UTF_8));
            control = json.getJSONObject("control");
            badPackages = json.getJSONObject("bad_packages");
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad lambada stand-in data file: " + e.getMessage(), e);
        }
    }

    static boolean owns(String route) {
        return route.equals("lambada") || route.equals("lambada_bx_scan");
    }

    /** The requests received so far (control and scan), oldest first. */
    public synchronized List<JSONObject> getRequests() {
        return new ArrayList<>(requests);
    }

    synchronized String handle(String endpoint, String body) {
        try {
            return answer(endpoint, body);
        } catch (JSONException e) {
            return "{\"error\":\"parse error\"}";
        }
    }

    private String answer(String endpoint, String body) throws JSONException {
        JSONObject request = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        requests.add(request);
        if (endpoint.equals("lambada")) {
            return control.toString();
        }
        JSONObject event = request.optJSONObject("e");
        String pkg = event == null ? "" : event.optString("pkn",
                event.optJSONObject("extras") == null ? "" : event.optJSONObject("extras").optString("pkn"));
        JSONObject verdict = new JSONObject();
        if (badPackages.has(pkg)) {
            verdict.put("code", badPackages.getInt(pkg));
            verdict.put("silent", false);
        } else {
            verdict.put("code", 0);
            verdict.put("silent", true);
        }
        verdict.put("ttl_sec", 1800);
        return verdict.toString();
    }
}
