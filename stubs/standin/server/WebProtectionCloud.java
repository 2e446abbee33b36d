/*
 * Stand-in for web protection's security-center cloud ("connect/seccenter": get_threats_v2,
 * list_top_categories, retrieve_scan_report). In the product the DNS tunnel library asks the cloud
 * about each domain, and the cloud keeps what it blocked; here the blocked domains are recorded
 * with record(...) (by the tunnel stand-in's user: a test or a try) and every answer is computed
 * from those records. It also answers the DNS tunnel's server config ("strongdns/config", fetched by
 * dns.DnsHolder) from the DNS servers added with addDnsServer(...). State in memory. Not part of the product.
 */
package standin.server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebProtectionCloud {

    private static final long ONE_DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static final class Blocked {
        final String deviceId;
        final String domain;
        final String category;
        final long time;

        Blocked(String deviceId, String domain, String category, long time) {
            this.deviceId = deviceId;
            this.domain = domain;
            this.category = category;
            this.time = time;
        }
    }

    private final List<Blocked> blocked = new ArrayList<>();
    private final JSONArray dnsServers = new JSONArray();

    /** Adds a DNS server the cloud offers the tunnel (type e.g. "doh", "dns"). */
    public synchronized void addDnsServer(String address, String type, int port) {
        try {
            dnsServers.put(new JSONObject().put("address", address).put("types", new JSONArray().put(type))
                    .put("ports", new JSONArray().put(port)));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** strongdns/config: on when the cloud offers servers; their addresses are the benchmark list. */
    synchronized JSONObject strongDnsConfig() {
        try {
            JSONArray benchmark = new JSONArray();
            for (int i = 0; i < dnsServers.length(); i++) {
                benchmark.put(dnsServers.getJSONObject(i).getString("address"));
            }
            return new JSONObject().put("strongdns", dnsServers.length() > 0).put("servers", new JSONArray(dnsServers.toString()))
                    .put("benchmark", benchmark).put("benchmark_interval", 3600);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Records a domain the cloud blocked for a device (category e.g. "phishing", "malware"). */
    public synchronized void record(String deviceId, String domain, String category, long timeMillis) {
        blocked.add(new Blocked(deviceId, domain, category, timeMillis));
    }

    /** Answers one JSON-RPC request to connect/seccenter. */
    synchronized JSONObject handle(String body) {
        JSONObject request;
        try {
            request = new JSONObject(body);
        } catch (JSONException e) {
            return ConnectCloud.error(null, -32700, "Parse error: " + e.getMessage());
        }
        Object id = request.opt("id");
        String method = request.optString("method");
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            params = new JSONObject();
        }
        try {
            switch (method) {
                case "get_threats_v2":
                    return new JSONObject().put("id", id).put("jsonrpc", "2.0").put("result", threats(params));
                case "list_top_categories":
                    return new JSONObject().put("id", id).put("jsonrpc", "2.0").put("result", topCategories(params));
                case "retrieve_scan_report":
                    return ConnectCloud.result(id, scanReport(params));
                default:
                    return ConnectCloud.error(id, -32601, "Method not found: connect/seccenter " + method);
            }
        } catch (JSONException | ParseException e) {
            return ConnectCloud.error(id, -32602, "Invalid params: " + e.getMessage());
        }
    }

    /** Newest first, at most count, from_date <= time < to_date (millis; either may be absent). */
    private JSONArray threats(JSONObject params) throws JSONException {
        long from = params.optLong("from_date", Long.MIN_VALUE);
        long to = params.optLong("to_date", Long.MAX_VALUE);
        int count = params.optInt("count", 20);
        String deviceId = params.optString("device_id", null);
        JSONArray out = new JSONArray();
        for (int i = blocked.size() - 1; i >= 0 && out.length() < count; i--) {
            Blocked b = blocked.get(i);
            if (b.time >= from && b.time < to && (deviceId == null || deviceId.equals(b.deviceId))) {
                out.put(new JSONObject().put("domain", b.domain).put("category", b.category).put("timestamp", b.time));
            }
        }
        return out;
    }

    /** Categories of the given local day, most blocked first, at most limit. */
    private JSONArray topCategories(JSONObject params) throws JSONException, ParseException {
        long start = localDayStart(params.getString("date"), params.optInt("offset"));
        int limit = params.optInt("limit", 10);
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Blocked b : blocked) {
            if (b.time >= start && b.time < start + ONE_DAY_MILLIS) {
                counts.merge(b.category, 1, Integer::sum);
            }
        }
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
        sorted.sort((a, c) -> c.getValue() - a.getValue());
        JSONArray out = new JSONArray();
        for (int i = 0; i < sorted.size() && i < limit; i++) {
            out.put(new JSONObject().put("category", sorted.get(i).getKey()).put("count", sorted.get(i).getValue()));
        }
        return out;
    }

    /** Blocked totals of the device between the two local days (both inclusive). */
    private JSONObject scanReport(JSONObject params) throws JSONException, ParseException {
        int offset = params.optInt("offset");
        long from = localDayStart(params.getString("from_date"), offset);
        long to = localDayStart(params.getString("to_date"), offset) + ONE_DAY_MILLIS;
        String deviceId = params.optString("device_id", null);
        int total = 0;
        JSONObject byCategory = new JSONObject();
        for (Blocked b : blocked) {
            if (b.time >= from && b.time < to && (deviceId == null || deviceId.equals(b.deviceId))) {
                total++;
                byCategory.put(b.category, byCategory.optInt(b.category) + 1);
            }
        }
        return new JSONObject().put("blocked_total", total).put("categories", byCategory);
    }

    /** Start of a yyyy-MM-dd day in the device's zone; offset is the device's UTC offset in milliseconds. */
    private static long localDayStart(String date, int offsetMillis) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(date).getTime() - offsetMillis;
    }
}
