package standin.server;

import org.json.JSONArray;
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
 *
 * <p>Also the VPN REST API ("v3/<route>", see {@link #handleApi}): login with a username and
 * password or a token pair (the pair the enable call handed out, or one this API issued), token
 * refresh and verify (a bearer token, no credentials) on the same route, logout, the server list (from vpn-servers.json), config, account
 * metadata, ipgeo, the IKEv2 credentials of a server (protocols/ikev2/setup), WireGuard key
 * registration (wireguard with a bearer token, generate with the VPN credentials in the body) and
 * double hop (entry and exit servers of two cities). Errors are {code, reason} with HTTP
 * 400/401/403/429.
 */
public class VpnCloud {

    static final int NOT_LOGGED_IN = 32002;
    static final String FREE_BANDWIDTH = "500MB";

    static final int MAX_LOGINS_PER_MINUTE = 10;
    static final long ACCESS_LIFETIME_SECONDS = 3600;
    static final int MAX_KEYS_PER_MINUTE = 10;
    static final int WIREGUARD_PORT = 51820;

    /** refresh token -> user token */
    private final Map<String, String> refreshTokens = new HashMap<>();
    /** VPN API access token -> user */
    private final Map<String, String> accessTokens = new HashMap<>();
    /** user -> account metadata */
    private final Map<String, JSONObject> metadata = new HashMap<>();
    /** user -> times of its logins in the last minute */
    private final Map<String, java.util.List<Long>> logins = new HashMap<>();
    /** user -> times of its WireGuard key registrations in the last minute */
    private final Map<String, java.util.List<Long>> keyRegistrations = new HashMap<>();
    /** VPN credentials username -> user */
    private final Map<String, String> vpnUsers = new HashMap<>();
    private final JSONObject servers;

    VpnCloud(byte[] serversJson) {
        try {
            servers = new JSONObject(new String(serversJson, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad VPN server list stand-in data file: " + e.getMessage(), e);
        }
    }

    /** An answer of the VPN REST API: HTTP status and JSON body. */
    static final class ApiAnswer {
        final int status;
        final JSONObject body;

        ApiAnswer(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * The VPN REST API: route is the path after "v3/", authorization the Authorization header
     * ("Bearer <access token>"), remoteIp the caller's address (ipgeo answers it).
     */
    synchronized ApiAnswer handleApi(String httpMethod, String route, String authorization, String body,
            String remoteIp) {
        try {
            JSONObject params = body == null || body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            if (route.equals("generate") && "POST".equalsIgnoreCase(httpMethod)) {
                // WireGuard key registration with the VPN credentials in the body, no bearer token
                String owner = vpnUsers.get(params.optString("aiouser", ""));
                if (owner == null || !token("vpn-pass", owner).equals(params.optString("aiopass", ""))) {
                    return apiError(400, 1002, "Invalid VPN credentials");
                }
                return wireGuard(owner, params.optString("server", ""), params.optString("publickey", ""));
            }
            if (route.equals("login") && "POST".equalsIgnoreCase(httpMethod)) {
                if (params.has("refresh_token")) {
                    return refresh(params);
                }
                // no credentials in the body, a bearer token in the header: verify that login
                if (!params.has("username") && authorization != null && authorization.startsWith("Bearer ")) {
                    return verify(authorization.substring("Bearer ".length()));
                }
                return login(params);
            }
            String token = authorization != null && authorization.startsWith("Bearer ")
                    ? authorization.substring("Bearer ".length()) : "";
            String user = accessTokens.get(token);
            if (user == null) {
                return apiError(401, 1001, "Invalid access token");
            }
            switch (route) {
                case "logout":
                    accessTokens.remove(token);
                    return new ApiAnswer(200, new JSONObject().put("status", "ok"));
                case "servers":
                    return new ApiAnswer(200, servers);
                case "config":
                    return new ApiAnswer(200, new JSONObject().put("vanity", "standin")
                            .put("dns", new JSONArray().put(new JSONObject().put("dnsName", "protected")
                                    .put("dnsValue", new JSONArray().put("10.255.255.1"))))
                            .put("additionalApiHeaders", new JSONArray()));
                case "account":
                    if ("PUT".equalsIgnoreCase(httpMethod)) {
                        JSONObject stored = metadata.computeIfAbsent(user, k -> new JSONObject());
                        JSONObject sent = params.optJSONObject("metadata");
                        if (sent == null) {
                            return apiError(400, 1002, "metadata is missing");
                        }
                        for (java.util.Iterator<String> keys = sent.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            stored.put(key, sent.get(key));
                        }
                    }
                    return new ApiAnswer(200, new JSONObject().put("metadata",
                            metadata.getOrDefault(user, new JSONObject())));
                case "protocols/ikev2/setup": {
                    JSONObject server = server(params.optString("server", ""));
                    if (server == null) {
                        return apiError(400, 1003, "No servers found");
                    }
                    String seed = user + "/" + server.getString("name");
                    return new ApiAnswer(200, new JSONObject().put("Username", token("ikev2-user", seed))
                            .put("Password", token("ikev2-pass", seed)));
                }
                case "wireguard":
                    return wireGuard(user, params.optString("server", ""), params.optString("publickey", ""));
                case "doublehop":
                    return doubleHop(user, params);
                case "ipgeo":
                    return ipGeo(remoteIp);
                default:
                    return apiError(404, 404, "Unknown route: v3/" + route);
            }
        } catch (JSONException e) {
            return apiError(400, 1002, "Invalid fields: " + e.getMessage());
        }
    }

    /** A server of the list by name, or null. */
    private JSONObject server(String name) throws JSONException {
        JSONArray list = servers.getJSONArray("servers");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("name").equals(name)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** The least loaded server of a city ({country, city}), or null. */
    private JSONObject leastLoaded(JSONObject place) throws JSONException {
        JSONArray list = servers.getJSONArray("servers");
        JSONObject best = null;
        for (int i = 0; i < list.length(); i++) {
            JSONObject s = list.getJSONObject(i);
            if (s.getString("country").equalsIgnoreCase(place.optString("country"))
                    && s.getString("city").equalsIgnoreCase(place.optString("city"))
                    && (best == null || s.getInt("capacity") < best.getInt("capacity"))) {
                best = s;
            }
        }
        return best;
    }

    /**
     * Registers a WireGuard public key for the user on a server and answers the tunnel's config:
     * an address derived from the key, the server's endpoint and its public key (derived from its
     * name). 400 1002 for a key that is not 32 base64 bytes, 400 1003 for an unknown server, 403 1203
     * for a server without WireGuard, 429 1099 past MAX_KEYS_PER_MINUTE registrations.
     */
    private ApiAnswer wireGuard(String user, String serverName, String publicKey) throws JSONException {
        byte[] key;
        try {
            key = java.util.Base64.getDecoder().decode(publicKey);
        } catch (IllegalArgumentException e) {
            key = new byte[0];
        }
        if (key.length != 32) {
            return apiError(400, 1002, "publickey must be a 32-byte base64 key");
        }
        JSONObject server = server(serverName);
        if (server == null) {
            return apiError(400, 1003, "No servers found");
        }
        if (!server.optBoolean("wireguard", true)) {
            return apiError(403, 1203, "WireGuard is not available on " + serverName);
        }
        long now = System.currentTimeMillis();
        java.util.List<Long> recent = keyRegistrations.computeIfAbsent(user, k -> new java.util.ArrayList<>());
        recent.removeIf(t -> now - t > 60_000L);
        if (recent.size() >= MAX_KEYS_PER_MINUTE) {
            return apiError(429, 1099, "Too many requests");
        }
        recent.add(now);
        return new ApiAnswer(200, wireGuardAnswer(server, key));
    }

    private static JSONObject wireGuardAnswer(JSONObject server, byte[] clientKey) throws JSONException {
        byte[] serverKey;
        try {
            serverKey = MessageDigest.getInstance("SHA-256")
                    .digest(("wg-server:" + server.getString("name")).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return new JSONObject()
                .put("settings", new JSONObject().put("port_start", WIREGUARD_PORT).put("port_end", WIREGUARD_PORT + 10))
                .put("config", new JSONObject()
                        .put("Interface", new JSONObject().put("DNS", new JSONArray().put("10.255.255.1"))
                                .put("Address", "10.8." + (clientKey[0] & 0xff) + "." + (clientKey[1] & 0xff | 1) + "/32"))
                        .put("Peer", new JSONObject().put("AllowedIPs", new JSONArray().put("0.0.0.0/0"))
                                .put("Endpoint", server.getString("ip_address") + ":" + WIREGUARD_PORT)
                                .put("PublicKey", java.util.Base64.getEncoder().encodeToString(serverKey))));
    }

    /**
     * Double hop: the least loaded server of the entry city and of the exit city, the port of the
     * protocol (openvpn-tcp, openvpn-udp, wireguard), and for WireGuard the entry server's config for
     * the key sent. 400 1004 when a city has no server.
     */
    private ApiAnswer doubleHop(String user, JSONObject params) throws JSONException {
        JSONObject entryCity = params.optJSONObject("entry");
        JSONObject exitCity = params.optJSONObject("exit");
        String protocol = params.optString("protocol", "");
        if (entryCity == null || exitCity == null) {
            return apiError(400, 1002, "entry and exit are required");
        }
        JSONObject entry = leastLoaded(entryCity);
        JSONObject exit = leastLoaded(exitCity);
        if (entry == null || exit == null) {
            return apiError(400, 1004, "No servers found for multihop");
        }
        JSONObject answer = new JSONObject().put("entry_server", entry.getString("name"))
                .put("exit_server", exit.getString("name"));
        switch (protocol) {
            case "openvpn-tcp":
                return new ApiAnswer(200, answer.put("port", 443));
            case "openvpn-udp":
                return new ApiAnswer(200, answer.put("port", 1194));
            case "wireguard":
                JSONObject wg = params.optJSONObject("wireguard");
                if (wg == null) {
                    return apiError(400, 1002, "wireguard is required");
                }
                ApiAnswer config = wireGuard(user, entry.getString("name"), wg.optString("publickey", ""));
                if (config.status != 200) {
                    return config;
                }
                return new ApiAnswer(200, answer.put("port", WIREGUARD_PORT).put("wireguard", config.body));
            default:
                return apiError(400, 1002, "Unknown protocol: " + protocol);
        }
    }

    /**
     * The caller's address, placed where the first listed server is; the legacy request of older API
     * versions (client id and secret in the query, no bearer token) gets the same answer.
     */
    ApiAnswer ipGeo(String remoteIp) {
        try {
            JSONObject first = servers.getJSONArray("servers").getJSONObject(0);
            return new ApiAnswer(200, new JSONObject().put("ip", remoteIp)
                    .put("location", new JSONObject().put("latitude", first.getDouble("latitude"))
                            .put("longitude", first.getDouble("longitude"))
                            .put("country_code", first.getString("country"))
                            .put("country", first.getString("country"))
                            .put("city", first.getString("city"))
                            .put("region", first.getString("city"))
                            .put("region_code", first.getString("pop"))));
        } catch (JSONException e) {
            throw new IllegalStateException("vpn-servers.json", e);
        }
    }

    private ApiAnswer login(JSONObject params) throws JSONException {
        String username = params.optString("username", "");
        if (username.isEmpty() || params.optString("password", "").isEmpty()) {
            return apiError(400, 1002, "username and password are required");
        }
        return issue(username);
    }

    /** Verify login: the account of a live access token. */
    private ApiAnswer verify(String accessToken) throws JSONException {
        String user = accessTokens.get(accessToken);
        if (user == null) {
            return apiError(401, 1001, "Invalid access token");
        }
        return new ApiAnswer(200, new JSONObject()
                .put("access_expire_epoch", System.currentTimeMillis() / 1000 + ACCESS_LIFETIME_SECONDS)
                .put("email", user.contains("@") ? user : user + "@standin.invalid")
                .put("account_type", 1)
                .put("sub_end_epoch", 0)
                .put("is_authorized", 1));
    }

    /** Token pair login / refresh: the refresh token must be one the enable call or this API gave. */
    private ApiAnswer refresh(JSONObject params) throws JSONException {
        String user = refreshTokens.get(params.getString("refresh_token"));
        if (user == null) {
            return apiError(401, 1101, "Invalid refresh token");
        }
        return issue(user);
    }

    private ApiAnswer issue(String user) throws JSONException {
        long now = System.currentTimeMillis();
        java.util.List<Long> recent = logins.computeIfAbsent(user, k -> new java.util.ArrayList<>());
        recent.removeIf(t -> now - t > 60_000L);
        if (recent.size() >= MAX_LOGINS_PER_MINUTE) {
            return apiError(429, 1099, "Too many requests");
        }
        recent.add(now);
        String access = token("api-access", user + now + recent.size());
        String refresh = token("api-refresh", user + now + recent.size());
        accessTokens.put(access, user);
        refreshTokens.put(refresh, user);
        vpnUsers.put(token("vpn-user", user), user);
        return new ApiAnswer(200, new JSONObject().put("access_token", access)
                .put("refresh_token", refresh)
                .put("account_type", 1)
                .put("account_status", 1)
                .put("access_expire_epoch", now / 1000 + ACCESS_LIFETIME_SECONDS)
                .put("sub_end_epoch", 0)
                .put("email", user.contains("@") ? user : user + "@standin.invalid")
                .put("auth", new JSONObject().put("username", token("vpn-user", user))
                        .put("password", token("vpn-pass", user))));
    }

    private static ApiAnswer apiError(int status, int code, String reason) {
        try {
            return new ApiAnswer(status, new JSONObject().put("code", code).put("reason", reason));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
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
            // the pair is the VPN API's own: its access token verifies a token-pair login there
            String access = token("access", user);
            accessTokens.put(access, user);
            answer.put("access_token", access)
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
