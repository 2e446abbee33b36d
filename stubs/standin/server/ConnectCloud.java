/*
 * Stand-in for the connect cloud: the JSON-RPC-like services under "<base>/connect/<service>" that
 * app.network.HttpClient posts to (login, app connection, account info, bootstrap, subscription,
 * push, default settings, ping, settings set_one, antitheft locate_result, antitheft_mgmt
 * send_pic_info, commands complete, tasks_mgmt report_status / report_summary). Served by
 * StandInServer. Users and their tokens come from connect-users.json; sessions, devices, app states,
 * profiles, push registrations, device settings, locate results, photo infos, completed commands
 * and task reports are kept in memory and computed from the requests.
 *
 * Request: {"id", "jsonrpc", "method", "params": {..., "connect_source": {user_token, device_id,
 * app_id}}} (the connect source is also taken from the top level, or under "pdi" / "ext_auth").
 * A body without "method" posted to "connect/<service>/<method>" is read as the params.
 * Answer (always HTTP 200): {"id", "jsonrpc": "2.0", "result": {...}} or {"id", "jsonrpc": "2.0",
 * "error": {"code", "message"}}; -4002 = wrong credentials, -32601 = method not found.
 * The subscription check always answers that no subscription is active.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectCloud {

    static final int WRONG_CREDENTIALS = -4002;
    static final int PARSE_ERROR = -32700;
    static final int INVALID_REQUEST = -32600;
    static final int METHOD_NOT_FOUND = -32601;
    static final int INVALID_PARAMS = -32602;

    private static final String[] CONNECT_SOURCE_KEYS = {"connect_source", "pdi", "ext_auth"};

    /** Users of the data file, by id. */
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String> loginTokens = new HashMap<>();
    private final Map<String, String> partnerCodes = new HashMap<>();
    private final Map<String, String> bootstrapTokens = new HashMap<>();
    private final JSONObject defaultAppSettings;

    /** Issued user tokens -> user id; a logout removes the token. */
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, JSONArray> profiles = new HashMap<>();
    /** "device|app|topic" -> registration. */
    private final Map<String, JSONObject> pushRegistrations = new HashMap<>();

    private static class Device {
        final String id;
        final String userId;
        JSONObject info;
        final Set<String> apps = new LinkedHashSet<>();
        final Map<String, JSONObject> appStates = new HashMap<>();
        JSONObject lastPing;

        Device(String id, String userId) {
            this.id = id;
            this.userId = userId;
        }
    }

    /** The caller named by a connect source whose user token is a live session. */
    private static class Caller {
        final String userId;
        final String userToken;
        final String deviceId;
        final String appId;

        Caller(String userId, String userToken, String deviceId, String appId) {
            this.userId = userId;
            this.userToken = userToken;
            this.deviceId = deviceId;
            this.appId = appId;
        }
    }

    /** A request that ends in a JSON-RPC error. */
    private static class RpcError extends Exception {
        final int code;

        RpcError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    ConnectCloud(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            JSONArray list = json.optJSONArray("users");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject user = list.getJSONObject(i);
                String id = user.getString("id");
                users.put(id, user);
                if (!user.optString("login_token").isEmpty()) {
                    loginTokens.put(user.getString("login_token"), id);
                }
                if (!user.optString("partner_code").isEmpty()) {
                    partnerCodes.put(user.getString("partner_code"), id);
                }
                if (!user.optString("bootstrap_token").isEmpty()) {
                    bootstrapTokens.put(user.getString("bootstrap_token"), id);
                }
            }
            JSONObject defaults = json.optJSONObject("default_app_settings");
            defaultAppSettings = defaults != null ? defaults : new JSONObject();
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad connect stand-in data file: " + e.getMessage(), e);
        }
    }

    /**
     * Answers one POST to "connect/" + route, route being "service" or "service/method".
     */
    synchronized JSONObject handle(String route, String body) {
        String service = route;
        String pathMethod = "";
        int slash = route.indexOf('/');
        if (slash >= 0) {
            service = route.substring(0, slash);
            pathMethod = route.substring(slash + 1);
        }
        if (service.endsWith("/")) {
            service = service.substring(0, service.length() - 1);
        }

        JSONObject request;
        try {
            request = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        } catch (JSONException e) {
            return error(null, PARSE_ERROR, "Parse error: " + e.getMessage());
        }
        Object id = request.opt("id");
        String method;
        JSONObject params;
        if (request.has("method")) {
            method = request.optString("method");
            Object p = request.opt("params");
            if (p != null && p != JSONObject.NULL && !(p instanceof JSONObject)) {
                return error(id, INVALID_REQUEST, "Invalid request: params must be an object");
            }
            params = p instanceof JSONObject ? (JSONObject) p : new JSONObject();
        } else {
            method = pathMethod.endsWith("/") ? pathMethod.substring(0, pathMethod.length() - 1) : pathMethod;
            params = request;
        }
        JSONObject connectSource = findConnectSource(params, request);

        try {
            switch (service + "." + method) {
                case "login.connect":
                    return result(id, loginConnect(params));
                case "login.logout":
                    return result(id, logout(connectSource));
                case "connect.connect_app":
                    return result(id, connectApp(params));
                case "app_mgmt.report_app_state":
                    return result(id, reportAppState(params, connectSource));
                case "user_info.getInfo":
                    return result(id, getInfo(connectSource));
                case "user_info.profiles_list":
                    return result(id, profilesList(connectSource));
                case "app_bootstrap.retrieve":
                    return result(id, retrieveBootstrap(params));
                case "subscription.check":
                    return resultMirrored(id, checkSubscription(params, connectSource));
                case "subscription.remove_device":
                    return result(id, removeDevice(params, connectSource));
                case "push.register":
                    return resultMirrored(id, pushRegister(params, connectSource));
                case "push.unregister":
                    return resultMirrored(id, pushUnregister(params, connectSource));
                case "default_app_settings.getDefaults":
                    return resultMirrored(id, getDefaults(params));
                case "ping.ping":
                case "ping.":
                    return resultMirrored(id, ping(params, connectSource));
                case "antitheft.locate_result":
                    return result(id, locateResult(params, connectSource));
                case "settings.set_one":
                    return result(id, setOne(params, connectSource));
                case "antitheft_mgmt.send_pic_info":
                    return result(id, sendPicInfo(params, connectSource));
                case "commands.complete":
                    return result(id, completeCommand(params, connectSource));
                case "tasks_mgmt.report_status":
                case "tasks_mgmt.report_summary":
                    return result(id, reportTask(method, params, connectSource));
                default:
                    return error(id, METHOD_NOT_FOUND, "Method not found: connect/" + service + " " + method);
            }
        } catch (RpcError e) {
            return error(id, e.code, e.getMessage());
        } catch (JSONException e) {
            return error(id, INVALID_PARAMS, "Invalid params: " + e.getMessage());
        }
    }

    // ---- routes ----

    /** Anti-theft locate results, oldest first (lock area). */
    private final List<JSONObject> locateResults = new ArrayList<>();

    /**
     * Anti-theft: the location a device found for a locate command (latitude, longitude, accuracy,
     * timestamp, provider), kept in memory; answers how many it holds.
     */
    private JSONObject locateResult(JSONObject params, JSONObject connectSource) throws JSONException, RpcError {
        authenticate(connectSource);
        if (!params.has("latitude") || !params.has("longitude")) {
            throw new RpcError(INVALID_PARAMS, "latitude and longitude are required");
        }
        locateResults.add(params);
        return new JSONObject().put("status", 0).put("received", locateResults.size());
    }

    /** Intruder photos told to the cloud (katastif_id, timestamp, event_type, app_name), oldest first (lock area). */
    private final List<JSONObject> pictures = new ArrayList<>();

    /** Keeps the info of an intruder photo uploaded to the file cloud; status 0 is success. */
    private JSONObject sendPicInfo(JSONObject params, JSONObject connectSource) throws JSONException, RpcError {
        authenticate(connectSource);
        requireString(params, "katastif_id");
        pictures.add(params);
        return new JSONObject().put("status", 0);
    }

    /** Remote commands a device's apps completed (command_id, command_status, device, app), oldest first. */
    private final List<JSONObject> completedCommands = new ArrayList<>();
    /** Task reports (report_status, report_summary) with their device and app, oldest first. */
    private final List<JSONObject> taskReports = new ArrayList<>();

    /** Keeps the completion of a remote command sent by push; status 0 is success. */
    private JSONObject completeCommand(JSONObject params, JSONObject connectSource) throws JSONException, RpcError {
        Caller caller = authenticate(connectSource);
        completedCommands.add(new JSONObject().put("command_id", requireString(params, "command_id"))
                .put("command_status", params.opt("command_status")).put("device_id", caller.deviceId).put("app_id", caller.appId));
        return new JSONObject().put("status", 0);
    }

    /** Keeps a task's status or summary (task_name, status / summary) as its method names it; status 0 is success. */
    private JSONObject reportTask(String method, JSONObject params, JSONObject connectSource) throws JSONException, RpcError {
        Caller caller = authenticate(connectSource);
        JSONObject report = new JSONObject(params.toString()).put("method", method).put("app_id", caller.appId);
        report.remove("connect_source");
        taskReports.add(report.put("task_name", requireString(params, "task_name")));
        return new JSONObject().put("status", 0);
    }

    public synchronized List<JSONObject> completedCommands() {
        return new ArrayList<>(completedCommands);
    }

    public synchronized List<JSONObject> taskReports() {
        return new ArrayList<>(taskReports);
    }

    public synchronized List<JSONObject> locateResults() {
        return new ArrayList<>(locateResults);
    }

    /** Settings a device's apps set (anti-theft status, app PIN): "device|app|setting_name" -> value (lock area). */
    private final Map<String, Object> deviceSettings = new HashMap<>();

    /** Stores one setting (setting_name, setting_value) of the caller's device and app; status 0 is success. */
    private JSONObject setOne(JSONObject params, JSONObject connectSource) throws JSONException, RpcError {
        Caller caller = authenticate(connectSource);
        deviceSettings.put(caller.deviceId + "|" + caller.appId + "|" + requireString(params, "setting_name"),
                params.get("setting_value"));
        return new JSONObject().put("status", 0);
    }

    /**
     * The partner's login URL (not JSON-RPC): the code a partner gave its user (partner_code in the data file)
     * is exchanged for the user's partner token, which connect/login connect then takes.
     */
    synchronized JSONObject partnerLogin(String body) {
        try {
            String userId = partnerCodes.get(new JSONObject(body).optString("code"));
            if (userId == null) {
                return error(null, WRONG_CREDENTIALS, "Wrong credentials: unknown code");
            }
            return new JSONObject().put("user_token", users.get(userId).getString("login_token"));
        } catch (JSONException e) {
            return error(null, INVALID_PARAMS, "Invalid params: " + e.getMessage());
        }
    }

    private JSONObject loginConnect(JSONObject params) throws JSONException, RpcError {
        String token = params.optString("partner_user_token");
        String userId = loginTokens.get(token);
        if (token.isEmpty() || userId == null) {
            throw new RpcError(WRONG_CREDENTIALS, "Wrong credentials");
        }
        return new JSONObject().put("user_token", newSession(userId));
    }

    private JSONObject logout(JSONObject connectSource) throws JSONException, RpcError {
        Caller caller = authenticate(connectSource);
        sessions.remove(caller.userToken);
        return new JSONObject().put("status", "ok");
    }

    private JSONObject connectApp(JSONObject params) throws JSONException, RpcError {
        String userToken = params.optString("user_token");
        String userId = sessions.get(userToken);
        if (userToken.isEmpty() || userId == null) {
            throw new RpcError(WRONG_CREDENTIALS, "Wrong credentials: unknown user_token");
        }
        String appId = requireString(params, "app_id");
        JSONObject info = params.optJSONObject("device");
        if (info == null) {
            throw new RpcError(INVALID_PARAMS, "Invalid params: device is missing");
        }
        // The same device (same identifiers) of the same user always gets the same id.
        String deviceId = hash(userId + "|" + deviceKey(info)).substring(0, 32);
        Device device = devices.get(deviceId);
        if (device == null) {
            device = new Device(deviceId, userId);
            devices.put(deviceId, device);
        }
        device.info = info;
        device.apps.add(appId);
        return new JSONObject().put("device_id", deviceId);
    }

    private JSONObject reportAppState(JSONObject params, JSONObject connectSource) throws JSONException, RpcError {
        Caller caller = authenticate(connectSource);
        Device device = requireDevice(caller, caller.deviceId);
        String appId = requireString(params, "app_id");
        if (!params.has("state")) {
            throw new RpcError(INVALID_PARAMS, "Invalid params: state is missing");
        }
        JSONObject state = new JSONObject()
                .put("state", params.getInt("state"))
                .put("installed_version", params.optString("installed_version"))
                .put("result", params.optString("result"))
                .put("time", System.currentTimeMillis() / 1000);
        device.appStates.put(appId, state);
        if (params.getInt("state") == 1) {
            device.apps.add(appId);
        }
        return new JSONObject().put("status", "ok");
    }

    private JSONObject getInfo(JSONObject connectSource) throws JSONException, RpcError {
        Caller caller = authenticate(connectSource);
        JSONObject user = users.get(caller.userId);
        String contextId = contextId(caller.userId);
        String label = (user.optString("firstname") + " " + user.optString("lastname")).trim();
        JSONObject group = new JSONObject()
                .put("context_id", contextId)
                .put("role", "owner")
                .put("group_type", "personal")
                .put("group_id", contextId)
                .put("group_label", label.isEmpty() ? user.optString("email") : label)
                .put("invite_accepted", true);
        return new JSONObject()
                .put("email", user.optString("email"))
                .put("firstname", user.optString("firstname"))
                .put("lastname", user.optString("lastname"))
                .put("fingerprint", hash(caller.userId + "|" + user.optString("email")))
                .put("type", user.optString("type", "user"))
                .put("groups", new JSONArray().put(group))
                .put("current_context_id", contextId)
                .put("primary_context_id", contextId);
    }

    private JSONObject profilesList(JSONObject connectSource) throws JSONException, RpcError {
        Caller caller = authenticate(connectSource);
        return new JSONObject().put("profiles", profilesOf(caller.userId));
    }

    private JSONObject retrieveBootstrap(JSONObject params) throws JSONException, RpcError {
        String token = params.optString("bootstrap_token");
        String userId = bootstrapTokens.get(token);
        if (token.isEmpty() || userId == null) {
            throw new RpcError(WRONG_CREDENTIALS, "Wrong credentials: unknown bootstrap_token");
        }
        JSONObject user = users.get(userId);
        // The apps the token is good for: those of the data file and those already connected.
        Set<String> appIds = new LinkedHashSet<>();
        JSONArray listed = user.optJSONArray("apps");
        for (int i = 0; listed != null && i < listed.length(); i++) {
            appIds.add(listed.getString(i));
        }
        for (Device device : devices.values()) {
            if (device.userId.equals(userId)) {
                appIds.addAll(device.apps);
            }
        }
        JSONArray apps = new JSONArray();
        for (String appId : appIds) {
            apps.put(new JSONObject().put("app_id", appId));
        }
        return new JSONObject()
                .put("user_token", newSession(userId))
                .put("format_version", "2.0")
                .put("apps", apps)
                .put("service_id", user.optString("service_id", "svc-" + userId))
                .put("activity_id", "");
    }

    /** No subscription is ever active here: the licence checks stay in force. */
    private JSONObject checkSubscription(JSONObject params, JSONObject connectSource) throws JSONException, RpcError {
        Caller caller = authenticate(connectSource);
        JSONObject answer = new JSONObject()
                .put("status", 1)
                .put("reason", "NO_SUBSCRIPTION")
                .put("server_time", System.currentTimeMillis() / 1000)
                .put("app_id", caller.appId);
        if (!params.optString("service_id").isEmpty()) {
            answer.put("service_id", params.optString("service_id"));
        }
        return answer;
    }

    private JSONObject removeDevice(JSONObject params, JSONObject connectSource) throws JSONException, RpcError {
        Caller caller = authenticate(connectSource);
        JSONObject destination = params.optJSONObject("connect_destination");
        if (destination == null) {
            throw new RpcError(INVALID_PARAMS, "Invalid params: connect_destination is missing");
        }
        Device device = requireDevice(caller, requireString(destination, "device_id"));
        String appId = requireString(destination, "app_id");
        boolean removed = device.apps.remove(appId);
        return new JSONObject().put("status", removed ? 0 : 1);
    }

    private JSONObject pushRegister(JSONObject params, JSONObject connectSource) throws JSONException, RpcError {
        Caller caller = authenticate(connectSource);
        String key = pushKey(caller, params);
        String platform = params.optString("platform", "google");
        JSONObject registration = new JSONObject()
                .put("topic", params.getString("topic"))
                .put("platform", platform)
                .put("user_id", caller.userId);
        if ("webhook".equals(platform)) {
            registration.put("dispatch_meta", requireString(params, "dispatch_meta"));
        } else if ("google".equals(platform)) {
            registration.put("google_id", requireString(params, "google_id"));
            registration.put("project_number", params.optString("project_number"));
        } else {
            throw new RpcError(INVALID_PARAMS, "Invalid params: unknown platform " + platform);
        }
        String pushId = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        registration.put("push_id", pushId);
        pushRegistrations.put(key, registration);
        return new JSONObject().put("status", "registration completed").put("push_id", pushId);
    }

    private JSONObject pushUnregister(JSONObject params, JSONObject connectSource) throws JSONException, RpcError {
        Caller caller = authenticate(connectSource);
        JSONObject removed = pushRegistrations.remove(pushKey(caller, params));
        return new JSONObject().put("status", "unregister completed").put("removed", removed != null);
    }

    private JSONObject getDefaults(JSONObject params) throws JSONException, RpcError {
        String appId = requireString(params, "app_id");
        JSONObject settings = defaultAppSettings.optJSONObject(appId);
        if (settings == null) {
            throw new RpcError(INVALID_PARAMS, "Invalid params: no default settings for " + appId);
        }
        return new JSONObject(settings.toString());
    }

    private JSONObject ping(JSONObject params, JSONObject connectSource) throws JSONException, RpcError {
        Caller caller = authenticate(connectSource);
        Device device = requireDevice(caller, caller.deviceId);
        long now = System.currentTimeMillis() / 1000;
        device.lastPing = new JSONObject(params.toString()).put("time", now);
        return new JSONObject().put("status", "ok").put("server_time", now);
    }

    // ---- helpers ----

    private String newSession(String userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, userId);
        return token;
    }

    private static JSONObject findConnectSource(JSONObject params, JSONObject request) {
        for (JSONObject holder : new JSONObject[]{params, request}) {
            for (String key : CONNECT_SOURCE_KEYS) {
                JSONObject found = holder.optJSONObject(key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The connect source's user token must be a live session; its device, if known, the user's. */
    private Caller authenticate(JSONObject connectSource) throws RpcError {
        if (connectSource == null) {
            throw new RpcError(WRONG_CREDENTIALS, "Wrong credentials: connect_source is missing");
        }
        String userToken = connectSource.optString("user_token");
        String userId = sessions.get(userToken);
        if (userToken.isEmpty() || userId == null) {
            throw new RpcError(WRONG_CREDENTIALS, "Wrong credentials: unknown user_token");
        }
        String deviceId = connectSource.optString("device_id");
        Device device = devices.get(deviceId);
        if (device != null && !device.userId.equals(userId)) {
            throw new RpcError(WRONG_CREDENTIALS, "Wrong credentials: device of another user");
        }
        return new Caller(userId, userToken, deviceId, connectSource.optString("app_id"));
    }

    private Device requireDevice(Caller caller, String deviceId) throws RpcError {
        Device device = devices.get(deviceId);
        if (device == null || !device.userId.equals(caller.userId)) {
            throw new RpcError(INVALID_PARAMS, "Invalid params: unknown device " + deviceId);
        }
        return device;
    }

    private static String requireString(JSONObject params, String key) throws RpcError {
        String value = params.optString(key);
        if (value.isEmpty()) {
            throw new RpcError(INVALID_PARAMS, "Invalid params: " + key + " is missing");
        }
        return value;
    }

    /** Push registrations are per device, app and topic; a connect_destination names another device/app. */
    private static String pushKey(Caller caller, JSONObject params) throws RpcError {
        String topic = requireString(params, "topic");
        JSONObject destination = params.optJSONObject("connect_destination");
        String deviceId = destination != null ? destination.optString("device_id", caller.deviceId) : caller.deviceId;
        String appId = destination != null ? destination.optString("app_id", caller.appId) : caller.appId;
        return deviceId + "|" + appId + "|" + topic;
    }

    private JSONArray profilesOf(String userId) throws JSONException {
        JSONArray list = profiles.get(userId);
        if (list == null) {
            JSONObject user = users.get(userId);
            long created = System.currentTimeMillis() / 1000;
            JSONObject owner = new JSONObject()
                    .put("profile_id", hash("profile|" + userId).substring(0, 24))
                    .put("first_name", user.optString("firstname"))
                    .put("email", user.optString("email"))
                    .put("type", user.optString("type", "user"))
                    .put("profile_pic", "")
                    .put("profile_created", created)
                    .put("profile_modified", created)
                    .put("is_owner", true)
                    .put("is_active", true)
                    .put("active", true);
            list = new JSONArray().put(owner);
            profiles.put(userId, list);
        }
        return list;
    }

    private static String contextId(String userId) {
        return hash("context|" + userId).substring(0, 24);
    }

    /** What identifies a device: its Android id, else its IMEIs or MACs, else its name. */
    private static String deviceKey(JSONObject info) {
        if (!info.optString("androidid").isEmpty()) {
            return "androidid:" + info.optString("androidid");
        }
        for (String key : new String[]{"imeis", "macs"}) {
            JSONArray ids = info.optJSONArray(key);
            if (ids != null && ids.length() > 0) {
                List<String> values = new ArrayList<>();
                for (int i = 0; i < ids.length(); i++) {
                    values.add(ids.optString(i));
                }
                return key + ":" + String.join(",", values);
            }
        }
        return "name:" + info.optString("device_name");
    }

    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- answers ----

    static JSONObject result(Object id, JSONObject result) {
        try {
            return new JSONObject()
                    .put("id", id == null ? JSONObject.NULL : id)
                    .put("jsonrpc", "2.0")
                    .put("result", result);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Also copies the result's fields to the top level, for the callers that read these answers
     * from the whole body rather than from "result".
     */
    private static JSONObject resultMirrored(Object id, JSONObject result) throws JSONException {
        JSONObject answer = result(id, result);
        Iterator<String> keys = result.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!answer.has(key)) {
                answer.put(key, result.get(key));
            }
        }
        return answer;
    }

    static JSONObject error(Object id, int code, String message) {
        try {
            return new JSONObject()
                    .put("id", id == null ? JSONObject.NULL : id)
                    .put("jsonrpc", "2.0")
                    .put("error", new JSONObject().put("code", code).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
