/*
 * Stand-in for the account privacy cloud: the "connect/overflow" service that app.accounts'
 * AccountPrivacyConfig posts to (add, validate, resend_validation, remove, list, check, discard).
 * Served by StandInServer. Each caller (the connect source's user_token) has its own monitored
 * accounts, kept in memory; leaks come from the small breach list privacy-breaches.json and are
 * reported for validated accounts only. Not part of the product.
 *
 * A new account is "pending" until validated with its code: the first 6 digits of
 * abs(email.hashCode()) followed by zeros (validationCode). Answers are JSON-RPC results with
 * "status": 0; refusals are JSON-RPC errors with the cloud's codes, as the app's tables read them
 * (39121 duplicate e-mail, 39120 inventory limit, 181 wrong code, 39151 no pending account to
 * resend to, 32602 bad parameters or unknown account).
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountPrivacyCloud {

    private static final int INVALID_PARAMS = 32602;

    private final int inventoryLimit;
    private final int scanLimit;
    private final JSONArray breaches;

    /** user_token -> (email -> "pending" / "validated"). */
    private final Map<String, Map<String, String>> inventories = new HashMap<>();
    /** user_token -> "email|leak|date" of the leaks marked solved. */
    private final Map<String, Set<String>> solved = new HashMap<>();

    AccountPrivacyCloud(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            inventoryLimit = json.optInt("inventory_limit", 5);
            scanLimit = json.optInt("scan_limit", 10);
            breaches = json.optJSONArray("breaches") != null ? json.getJSONArray("breaches") : new JSONArray();
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad account privacy stand-in data file: " + e.getMessage(), e);
        }
    }

    /** The code a new account is validated with. */
    public static String validationCode(String email) {
        String digits = String.valueOf(Math.abs((long) email.hashCode())) + "000000";
        return digits.substring(0, 6);
    }

    /** Answers one POST to "connect/overflow" (JSON-RPC body). */
    synchronized JSONObject handle(String body) {
        Object id = null;
        try {
            JSONObject request = new JSONObject(body);
            id = request.opt("id");
            JSONObject params = request.optJSONObject("params") != null ? request.getJSONObject("params") : new JSONObject();
            JSONObject source = params.optJSONObject("connect_source");
            String token = source != null ? source.optString("user_token") : "";
            if (token.isEmpty()) {
                return ConnectCloud.error(id, ConnectCloud.WRONG_CREDENTIALS, "Wrong credentials: no user_token");
            }
            Map<String, String> accounts = inventories.computeIfAbsent(token, t -> new LinkedHashMap<>());
            Set<String> solvedLeaks = solved.computeIfAbsent(token, t -> new HashSet<>());
            String email = params.optString("email");
            String method = request.optString("method");
            switch (method) {
                case "add":
                    if (email.isEmpty() || !email.contains("@")) {
                        return ConnectCloud.error(id, INVALID_PARAMS, "Invalid params: email");
                    }
                    if (accounts.containsKey(email)) {
                        return ConnectCloud.error(id, 39121, "Duplicate email");
                    }
                    if (accounts.size() >= inventoryLimit) {
                        return ConnectCloud.error(id, 39120, "Inventory limit reached");
                    }
                    accounts.put(email, "pending");
                    return ok(id);
                case "validate":
                    if (!accounts.containsKey(email) || !validationCode(email).equals(params.optString("code"))) {
                        return ConnectCloud.error(id, 181, "Invalid code");
                    }
                    accounts.put(email, "validated");
                    return ok(id);
                case "resend_validation":
                    if (!"pending".equals(accounts.get(email))) {
                        return ConnectCloud.error(id, 39151, "No pending account " + email);
                    }
                    return ok(id);
                case "remove":
                    if (accounts.remove(email) == null) {
                        return ConnectCloud.error(id, INVALID_PARAMS, "Unknown account " + email);
                    }
                    return ok(id);
                case "discard": {
                    String key = email + "|" + params.optString("leak") + "|" + params.optLong("date");
                    if (params.optInt("undo_solved_leak", 0) == 1) {
                        solvedLeaks.remove(key);
                    } else {
                        solvedLeaks.add(key);
                    }
                    return ok(id);
                }
                case "list":
                    return ConnectCloud.result(id, new JSONObject()
                            .put("status", 0)
                            .put("inventory_limit", inventoryLimit)
                            .put("scan_limit", scanLimit)
                            .put("inventory", inventory(accounts))
                            .put("summary", summary(accounts, solvedLeaks)));
                case "check":
                    return ConnectCloud.result(id, new JSONObject()
                            .put("status", 0)
                            .put("summary", summary(accounts, solvedLeaks)));
                default:
                    return ConnectCloud.error(id, ConnectCloud.METHOD_NOT_FOUND, "Method not found: connect/overflow " + method);
            }
        } catch (JSONException e) {
            return ConnectCloud.error(id, ConnectCloud.PARSE_ERROR, "Parse error: " + e.getMessage());
        }
    }

    private static JSONObject ok(Object id) throws JSONException {
        return ConnectCloud.result(id, new JSONObject().put("status", 0));
    }

    private static JSONArray inventory(Map<String, String> accounts) throws JSONException {
        JSONArray inventory = new JSONArray();
        for (Map.Entry<String, String> account : accounts.entrySet()) {
            inventory.put(new JSONObject().put("email", account.getKey()).put("state", account.getValue()));
        }
        return inventory;
    }

    /** The breaches of the caller's validated accounts, each with its solved flag. */
    private JSONArray summary(Map<String, String> accounts, Set<String> solvedLeaks) throws JSONException {
        JSONArray summary = new JSONArray();
        for (int i = 0; i < breaches.length(); i++) {
            JSONObject breach = breaches.getJSONObject(i);
            String email = breach.getString("email");
            if ("validated".equals(accounts.get(email))) {
                String key = email + "|" + breach.getString("leak") + "|" + breach.getLong("date");
                summary.put(new JSONObject(breach.toString()).put("solved", solvedLeaks.contains(key) ? 1 : 0));
            }
        }
        return summary;
    }
}
