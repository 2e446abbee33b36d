/*
 * Stand-in for scam alert's URL-check cloud (the endpoints lambada_url_checker, lambada_url_control
 * and lambada_sms_submit that cloud.DispatchClient posts to). A link whose host (or a parent of it)
 * is in the known-bad list urlcheck-known-bad.json is answered with its status; a clean link gets an
 * empty answer, as the engine expects. The checks and SMS submissions are kept in memory. Not part
 * of the product.
 */
package standin.server;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ScamAlertCloud {

    private final JSONObject badHosts;
    private final List<JSONObject> checks = new ArrayList<>();
    private final List<JSONObject> submitted = new ArrayList<>();

    ScamAlertCloud(byte[] knownBad) {
        try {
            badHosts = new JSONObject(new String(knownBad, java.nio.charset.StandardCharsets.UTF_8)).getJSONObject("bad_hosts");
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad url-check stand-in data file: " + e.getMessage(), e);
        }
    }

    /** The URL-check requests received so far, oldest first. */
    public synchronized List<JSONObject> getChecks() {
        return new ArrayList<>(checks);
    }

    /** Answers one POST to the endpoint; "" is an empty answer. */
    synchronized String handle(String endpoint, String body) {
        JSONObject request;
        try {
            request = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        } catch (JSONException e) {
            return "{\"error\":\"parse error\"}";
        }
        switch (endpoint) {
            case "lambada_url_checker":
                checks.add(request);
                JSONObject status = statusOf(request.optString("url"));
                return status == null ? "" : status.toString();
            case "lambada_sms_submit":
                submitted.add(request);
                return "{}";
            case "lambada_url_control":
                // no change to the engine's configuration
                return "{}";
            default:
                return "{\"error\":\"unknown endpoint\"}";
        }
    }

    private JSONObject statusOf(String url) {
        String host = hostOf(url);
        while (host != null && !host.isEmpty()) {
            JSONObject status = badHosts.optJSONObject(host);
            if (status != null) {
                return status;
            }
            int dot = host.indexOf('.');
            host = dot < 0 ? null : host.substring(dot + 1);
        }
        return null;
    }

    private static String hostOf(String url) {
        String withScheme = url.contains("://") ? url : "http://" + url;
        try {
            String host = new URI(withScheme).getHost();
            return host == null ? null : host.toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            return null;
        }
    }
}
