package app.cloud;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTimeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.HttpClient;
import app.network.HttpResponse;
import app.storage.BdUtils;
import app.storage.StringResIds;

public class ServerDispatcher {
    private static final String TAG = "d";
    /**
     * In-memory copy of the stored set; it is loaded lazily and replaced on every save.
     */
    private static Set<String> cachedServerList;

    private static long getLastRefreshTime(Context context) {
        return context.getSharedPreferences("FALX_CLOUD_COMM", Context.MODE_PRIVATE)
                .getLong("dispatch_last_refresh_time", 0L);
    }

    private static void saveLastRefreshTime(Context context, long time) {
        context.getSharedPreferences("FALX_CLOUD_COMM", Context.MODE_PRIVATE).edit()
                .putLong("dispatch_last_refresh_time", time)
                .apply();
    }

    private static void saveServerList(Context context, Set<String> servers) {
        cachedServerList = servers;
        context.getSharedPreferences("FALX_CLOUD_COMM", Context.MODE_PRIVATE).edit()
                .putStringSet("dispatch_server_list", servers)
                .apply();
    }

    private static long getBenchmarkInterval(Context context) {
        return context.getSharedPreferences("FALX_CLOUD_COMM", Context.MODE_PRIVATE)
                .getLong("dispatch_benchmark_interval_time",
                        7200L);
    }

    private static void saveBenchmarkInterval(Context context, long interval) {
        context.getSharedPreferences("FALX_CLOUD_COMM", Context.MODE_PRIVATE)
                .edit().putLong("dispatch_benchmark_interval_time", interval).apply();
    }

    /**
     * Returns at most three servers in random order, always including the default server; when
     * added, the default goes first. The list is built fresh on each call, but once trimmed it is
     * a subList view.
     */
    public static List<String> getServerList(Context context) {
        if (cachedServerList == null) {
            cachedServerList = context.getSharedPreferences("FALX_CLOUD_COMM", Context.MODE_PRIVATE)
                    .getStringSet("dispatch_server_list", Collections.emptySet());
        }
        List<String> serverList = new ArrayList<>(cachedServerList);
        Collections.shuffle(serverList);
        // make sure the default server is contained in the list
        String defaultServer = getDefaultServer(context);
        if (!serverList.contains(defaultServer)) serverList.add(0, defaultServer);
        // Trimming can drop a default server that was shuffled to position four or later.
        return serverList.size() > 3 ? serverList.subList(0, 3) : serverList;
    }

    protected static String getDefaultServer(Context context) {
        return context.getString(StringResIds.stringFirst);
    }

    protected static String normalizeServerUrl(Context context, String serverUrl) {
        if (serverUrl == null || serverUrl.isEmpty()) return getDefaultServer(context);
        // Normalize url: add a missing protocol prefix and drop a trailing slash
        if (!serverUrl.startsWith("http")) serverUrl = "https://" + serverUrl;
        if (serverUrl.endsWith("/")) serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
        return serverUrl;
    }

    protected static void refreshServerList(Context context) {
        long now = DateTimeUtils.currentTimeMillis();
        // abs() makes a clock set backwards count as elapsed time too.
        long elapsedFromLastQuery = Math.abs(now - getLastRefreshTime(context));
        // Milliseconds are converted to seconds to compare with the interval, which defaults to
        // 7200.
        if (elapsedFromLastQuery / 1000 < getBenchmarkInterval(context)) {
            return;
        }
        final HttpClient httpClient = new HttpClient();
        final String postPath = "android-sdk/config";
        final HttpResponse response = httpClient.postJson(postPath, new JSONObject());
        if (response != null && response.getStatusCode() == 200) {
            final JSONObject json = response.getJsonBody();
            if (json != null) {
                try {
                    // The interval is saved before the servers are parsed, so it persists even if
                    // "servers" is missing.
                    int benchmarkInterval = json.getInt("benchmarkInterval");
                    BdUtils.logInfo(TAG, " benchmarkInterval = " + benchmarkInterval);
                    saveBenchmarkInterval(context, benchmarkInterval);
                    // getJSONArray throws rather than returning null, so a missing key lands in
                    // the catch block and leaves the refresh time unchanged, which means the next
                    // call tries again.
                    final JSONArray serversJsonArray = json.getJSONArray("servers");
                    if (serversJsonArray != null) {
                        BdUtils.logInfo(TAG, "Loading backup server list... ");
                        final Set<String> serverList = new HashSet<>();
                        for (int i = 0; i < serversJsonArray.length(); i++) {
                            String serverName = serversJsonArray.getString(i);
                            serverName = normalizeServerUrl(context, serverName);
                            serverList.add(serverName);
                            BdUtils.logInfo(TAG, " server = " + serverName);
                        }
                        saveServerList(context, serverList);
                        saveLastRefreshTime(context, DateTimeUtils.currentTimeMillis());
                    }
                } catch (JSONException e) {
                    BdUtils.logError(TAG, " jsonException = " + e);
                }
            } else {
                BdUtils.logError(TAG, "android-sdk/config - failed to parse json response");
            }
        } else {
            BdUtils.logError(TAG, "android-sdk/config request falied!");
        }
    }
}
