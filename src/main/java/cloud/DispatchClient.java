package cloud;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts JSON to an endpoint of the scam-alert cloud ({@code <server>/<endpoint>}) and reads the
 * JSON answer. One client per server. Where a server is reached is a setting: the preferences
 * "dispatch_client_servers" may map a server address to another one (a stand-in server).
 */
public class DispatchClient {
    private static final String SERVERS_PREFS = "dispatch_client_servers";
    private static final int TIMEOUT_MS = 15000;
    private static final int RETRIES = 3;
    private static final Map<String, DispatchClient> clients = new HashMap<>();

    private final Context context;
    private final String server;
    private final boolean json;

    private DispatchClient(Context context, String server, boolean json) {
        this.context = context;
        this.server = server;
        this.json = json;
    }

    /**
     * @param server the server address, e.g. "https://urlcheck.example"
     * @param json   whether the body is sent as application/json (else as a byte stream)
     */
    public static synchronized DispatchClient getInstance(Context context, String server, boolean json) {
        DispatchClient client = clients.get(server);
        if (client == null) {
            client = new DispatchClient(context.getApplicationContext() != null ? context.getApplicationContext() : context, server, json);
            clients.put(server, client);
        }
        return client;
    }

    private String resolveServer() {
        SharedPreferences prefs = context.getSharedPreferences(SERVERS_PREFS, Context.MODE_PRIVATE);
        String mapped = prefs.getString(server, null);
        return mapped != null ? mapped : server;
    }

    /** Posts once; the answer as JSON, or null for an empty answer. */
    public JSONObject post(String endpoint, byte[] body) throws CloudCommException {
        String base = resolveServer();
        String address = base.endsWith("/") ? base + endpoint : base + "/" + endpoint;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", json ? "application/json" : "application/octet-stream");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new CloudCommException("HTTP " + status + " from " + endpoint, status);
            }
            String text = read(connection.getInputStream());
            if (text.trim().isEmpty()) {
                return null;
            }
            return new JSONObject(text);
        } catch (IOException e) {
            throw new CloudCommException("Cannot reach " + endpoint, e);
        } catch (JSONException e) {
            throw new CloudCommException("Answer of " + endpoint + " is not JSON", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Posts, trying again (up to three times) when the server cannot be reached or answers with a
     * server error.
     *
     * @param ignoreAnswer true when the caller only needs the delivery, not the answer
     */
    public JSONObject postWithRetry(String endpoint, byte[] body, boolean ignoreAnswer) throws CloudCommException {
        CloudCommException last = null;
        for (int attempt = 0; attempt < RETRIES; attempt++) {
            try {
                JSONObject answer = post(endpoint, body);
                return ignoreAnswer ? null : answer;
            } catch (CloudCommException e) {
                last = e;
                if (e.getStatusCode() >= 400 && e.getStatusCode() < 500) {
                    break;
                }
            }
        }
        throw last;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
