/*
 * Stand-in for the parental control cloud: the profile methods of "connect/user_info" that
 * com.lantavia.epaassdk.cloudcomm.ProfileApi calls (profiles_list, profiles_create, profiles_get,
 * profiles_set, profiles_rm, profile_get_active, profile_set_active), the PIN setting of
 * "connect/settings" (get_one "ncc_pin") and "connect/parental_control" (request_extra_time,
 * daily_report). Served by StandInServer. Each caller (the connect source's user_token) has its
 * owner profile (the connect cloud's when the token is one of its sessions) and the child
 * profiles it created; the active profile is kept per device; all in memory. Not part of the
 * product.
 *
 * Refusals are those ProfileApi reads: an empty name is the JSON-RPC error 32601, a sixth child
 * profile 39120; an unknown profile answers status 1 with "Profile not found!" (get) or
 * "Profile not found" (set active); a device without one, status 1 "No active profile". The PIN
 * is 4 digits computed from the user token. The daily report sums the extra time requested today.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParentalControlCloud {

    static final int MAX_CHILD_PROFILES = 5;
    private static final Set<String> PROFILE_METHODS = new HashSet<>(Arrays.asList(
            "profiles_list", "profiles_create", "profiles_get", "profiles_set", "profiles_rm",
            "profile_get_active", "profile_set_active"));

    private final ConnectCloud connectCloud;

    private static class Family {
        JSONObject owner;
        final Map<String, JSONObject> children = new LinkedHashMap<>();
        /** device id -> active profile id. */
        final Map<String, String> active = new HashMap<>();
        final List<JSONObject> extraTimeRequests = new ArrayList<>();
    }

    /** user_token -> its profiles. */
    private final Map<String, Family> families = new HashMap<>();
    private int created;

    ParentalControlCloud(ConnectCloud connectCloud) {
        this.connectCloud = connectCloud;
    }

    /** Whether a POST to this route with this body is one of this cloud's calls. */
    boolean owns(String route, byte[] body) {
        if (route.equals("connect/parental_control")) {
            return true;
        }
        if (!route.equals("connect/user_info") && !route.equals("connect/settings")) {
            return false;
        }
        try {
            String method = new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("method");
            // Of connect/settings only the get_one of the PIN; set_one is the connect cloud's.
            return route.equals("connect/settings") ? method.equals("get_one") : PROFILE_METHODS.contains(method);
        } catch (JSONException e) {
            return false;
        }
    }

    synchronized JSONObject handle(String route, String body) {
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
            Family family = family(token, source);
            JSONObject destination = params.optJSONObject("connect_destination");
            String device = destination != null && !destination.optString("device_id").isEmpty()
                    ? destination.optString("device_id") : source.optString("device_id");
            String profileId = params.optString("profile_id");
            String method = request.optString("method");
            switch (route.substring("connect/".length()) + "." + method) {
                case "user_info.profiles_list": {
                    JSONArray list = new JSONArray().put(family.owner);
                    family.children.values().forEach(list::put);
                    return ConnectCloud.result(id, new JSONObject().put("profiles", list));
                }
                case "user_info.profiles_create": {
                    String name = params.optString("first_name").trim();
                    if (name.isEmpty()) {
                        return ConnectCloud.error(id, 32601, "Invalid name");
                    }
                    if (family.children.size() >= MAX_CHILD_PROFILES) {
                        return ConnectCloud.error(id, 39120, "Too many profiles");
                    }
                    String newId = "child-" + (++created);
                    family.children.put(newId, new JSONObject()
                            .put("profile_id", newId)
                            .put("first_name", name)
                            .put("birthday", params.optLong("birthday", -1))
                            .put("type", params.optString("type", "child"))
                            .put("profile_pic", params.optString("profile_pic"))
                            .put("is_owner", false));
                    return ConnectCloud.result(id, new JSONObject().put("profile_id", newId));
                }
                case "user_info.profiles_get": {
                    JSONObject profile = profile(family, profileId);
                    if (profile == null) {
                        return status(id, 1, "data", "Profile not found!");
                    }
                    return ConnectCloud.result(id, new JSONObject(profile.toString()).put("status", 0));
                }
                case "user_info.profiles_set": {
                    JSONObject profile = family.children.get(profileId);
                    if (profile == null) {
                        return status(id, 1, "data", "Profile not found!");
                    }
                    if (params.has("first_name")) {
                        if (params.optString("first_name").trim().isEmpty()) {
                            return ConnectCloud.error(id, 32601, "Invalid name");
                        }
                        profile.put("first_name", params.getString("first_name"));
                    }
                    if (params.has("birthday")) {
                        profile.put("birthday", params.getLong("birthday"));
                    }
                    if (params.has("profile_pic")) {
                        profile.put("profile_pic", params.getString("profile_pic"));
                    }
                    return status(id, 0, null, null);
                }
                case "user_info.profiles_rm":
                    family.children.remove(profileId);
                    family.active.values().removeIf(profileId::equals);
                    return status(id, 0, null, null);
                case "user_info.profile_get_active": {
                    String active = family.active.get(device);
                    if (active == null) {
                        return status(id, 1, "data", "No active profile");
                    }
                    return ConnectCloud.result(id, new JSONObject().put("status", 0).put("profile_id", active));
                }
                case "user_info.profile_set_active":
                    if (profile(family, profileId) == null) {
                        return status(id, 1, "message", "Profile not found");
                    }
                    family.active.put(device, profileId);
                    return status(id, 0, null, null);
                case "settings.get_one":
                    if (!"ncc_pin".equals(params.optString("setting_name"))) {
                        return new JSONObject().put("id", id == null ? JSONObject.NULL : id).put("jsonrpc", "2.0")
                                .put("error", new JSONObject().put("code", 1).put("data", "Could not find setting"));
                    }
                    return new JSONObject().put("id", id == null ? JSONObject.NULL : id).put("jsonrpc", "2.0")
                            .put("result", pin(token));
                case "parental_control.request_extra_time": {
                    if (profile(family, profileId) == null) {
                        return ConnectCloud.error(id, ConnectCloud.INVALID_PARAMS, "Unknown profile " + profileId);
                    }
                    JSONObject extra = new JSONObject()
                            .put("request_id", "extra-" + (family.extraTimeRequests.size() + 1))
                            .put("profile_id", profileId)
                            .put("extra_time", params.optLong("extra_time"))
                            .put("note", params.optString("note"))
                            .put("date", today())
                            .put("state", "pending");
                    family.extraTimeRequests.add(extra);
                    return ConnectCloud.result(id, new JSONObject(extra.toString()).put("status", 0));
                }
                case "parental_control.daily_report": {
                    if (profile(family, profileId) == null) {
                        return ConnectCloud.error(id, ConnectCloud.INVALID_PARAMS, "Unknown profile " + profileId);
                    }
                    long requested = 0;
                    int requests = 0;
                    for (JSONObject extra : family.extraTimeRequests) {
                        if (extra.getString("profile_id").equals(profileId) && extra.getString("date").equals(today())) {
                            requested += extra.getLong("extra_time");
                            requests++;
                        }
                    }
                    return ConnectCloud.result(id, new JSONObject()
                            .put("profile_id", profileId)
                            .put("date", today())
                            .put("extra_time_requests", requests)
                            .put("extra_time_requested", requested));
                }
                default:
                    return ConnectCloud.error(id, ConnectCloud.METHOD_NOT_FOUND, "Method not found: " + route + " " + method);
            }
        } catch (JSONException e) {
            return ConnectCloud.error(id, ConnectCloud.PARSE_ERROR, "Parse error: " + e.getMessage());
        }
    }

    /** The caller's profiles; the owner is the connect cloud's first profile for a session it knows. */
    private Family family(String token, JSONObject source) throws JSONException {
        Family family = families.get(token);
        if (family == null) {
            family = new Family();
            JSONObject list = connectCloud.handle("user_info", new JSONObject().put("method", "profiles_list")
                    .put("params", new JSONObject().put("connect_source", source)).toString());
            JSONArray profiles = list.optJSONObject("result") != null ? list.getJSONObject("result").optJSONArray("profiles") : null;
            family.owner = profiles != null && profiles.length() > 0 ? profiles.getJSONObject(0)
                    : new JSONObject().put("profile_id", "owner-" + Integer.toHexString(token.hashCode()))
                            .put("firstname", "Owner").put("type", "user").put("is_owner", true);
            family.owner.put("is_owner", true);
            families.put(token, family);
        }
        return family;
    }

    private static JSONObject profile(Family family, String profileId) {
        if (family.owner.optString("profile_id").equals(profileId)) {
            return family.owner;
        }
        return family.children.get(profileId);
    }

    private static JSONObject status(Object id, int status, String key, String text) throws JSONException {
        JSONObject result = new JSONObject().put("status", status);
        if (key != null) {
            result.put(key, text);
        }
        return ConnectCloud.result(id, result);
    }

    private static String pin(String token) {
        return String.format("%04d", Math.abs((long) token.hashCode()) % 10000);
    }

    private static String today() {
        return LocalDate.now(ZoneOffset.UTC).toString();
    }
}
