package standin.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app cloud's VPN service ("connect/vpn/<method>", plain JSON in and out, no
 * JSON-RPC envelope), as the VPN account manager calls it: enable (the VPN API tokens and the
 * traffic allowance), oauth_token, provider, report_device. The caller is the connect source's
 * user_token; tokens are derived from it and kept in memory. There is never a subscription, so
 * every account gets the free allowance.
 */
public class VpnCloud {

    static final int NOT_LOGGED_IN = 32002;
    static final String FREE_BANDWIDTH = "500MB";

    /** refresh token -> user token */
    private final Map<String, String> refreshTokens = new HashMap<>();
    /** user token -> anchor device id */
    private final Map<String, String> anchorDevices = new HashMap<>();

    synchronized JSONObject handle(String method, String body) {
        try {
            JSONObject params = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            String user = userToken(params);
            if (user == null) {
                return error(NOT_LOGGED_IN, "Not logged in: connect_source.user_token is missing");
            }
            switch (method) {
                case "enable":
                    return enable(user, params);
                case "oauth_token":
                    return oauthToken(user, params);
                case "provider":
                    return new JSONObject().put("provider", "velvivia").put("migrated_status", false);
                case "report_device":
                    anchorDevices.put(user, params.getString("anchor_device_id"));
                    return new JSONObject().put("status", 0);
                default:
                    return error(404, "Method not found: connect/vpn/" + method);
            }
        } catch (JSONException e) {
            return error(400, "Invalid params: " + e.getMessage());
        }
    }

    private JSONObject enable(String user, JSONObject params) throws JSONException {
        String provider = params.optString("provider", "velvivia");
        JSONObject answer = new JSONObject().put("status", 0);
        if ("velvivia".equals(provider)) {
            String refresh = token("refresh", user);
            refreshTokens.put(refresh, user);
            answer.put("access_token", token("access", user))
                    .put("refresh_token", refresh)
                    .put("bandwidth", FREE_BANDWIDTH);
        }
        return answer;
    }

    private JSONObject oauthToken(String user, JSONObject params) throws JSONException {
        String refresh = params.optString("refresh_token", "");
        if (!refresh.isEmpty() && !user.equals(refreshTokens.get(refresh))) {
            return error(401, "Unknown refresh token");
        }
        String newRefresh = token("oauth-refresh", user + System.nanoTime());
        refreshTokens.put(newRefresh, user);
        return new JSONObject().put("oauth_token", token("oauth", user + System.nanoTime()))
                .put("refresh_token", newRefresh);
    }

    private static String userToken(JSONObject params) {
        JSONObject source = params.optJSONObject("connect_source");
        String token = source == null ? "" : source.optString("user_token", "");
        return token.isEmpty() ? null : token;
    }

    static String token(String kind, String seed) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((kind + ":" + seed).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(kind).append('-');
            for (int i = 0; i < 12; i++) {
                sb.append(String.format("%02x", digest[i]));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
