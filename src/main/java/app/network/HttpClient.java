package app.network;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import app.circuitbreaker.CircuitBreaker;
import app.storage.BdUtils;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Client of the connect cloud. Requests are JSON-RPC bodies ({"id", "jsonrpc", "method",
 * "params"}, the connect source inside "params") POSTed to {@code <server>/<service>}; the servers
 * are the dispatch list kept by {@link DispatchPrefs}, else the server its settings name, unless
 * {@link #setBaseUrl} chose one. The posting itself is done by {@link ServerRequester}.
 *
 * {@link #init} (or {@link #initialize}) must run once before any request: it keeps the client
 * id sent as X-Nimbus-ClientId, sets up {@link DispatchPrefs} and the circuit breaker.
 */
public class HttpClient {
	private static final String TAG = "HttpClient";

	private static String clientId;
	private static boolean breakerReady = false;
	private static final AtomicInteger requestId = new AtomicInteger(1);
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	private ServerRequester requester;
	private String baseUrl;
	private String userAgent;

	/**
	 * Answer of an asynchronous request; called once, on a worker thread.
	 */
	public interface HttpCallback {
		void onResponse(HttpResponse response);
	}

	/**
	 * A null id (LicenseManager with no key it takes) keeps the client id set before.
	 */
	public static synchronized void init(Context context, String nimbusClientId) {
		if (nimbusClientId != null) {
			clientId = nimbusClientId;
		}
		DispatchPrefs.init(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		if (!breakerReady) {
			CircuitBreaker.resetInstance();
			breakerReady = true;
		}
	}

	public static void initialize(Context context, String nimbusClientId) {
		init(context, nimbusClientId);
	}

	public static String getClientId() {
		return clientId;
	}

	public static String getNimbusId() {
		return clientId;
	}

	public static String getNimbusClientId() {
		return clientId;
	}

	public static String getUuid() {
		DispatchPrefs prefs = DispatchPrefs.getInstance();
		return prefs == null ? null : prefs.getClientUuid();
	}

	public static String getNimbusUUID() {
		return getUuid();
	}

	public static String getUserAgent() {
		DispatchPrefs prefs = DispatchPrefs.getInstance();
		return prefs == null ? null : NetUtils.getUserAgent(prefs.getContext());
	}

	public static boolean isNetworkAvailable() {
		DispatchPrefs prefs = DispatchPrefs.getInstance();
		return prefs != null && BdUtils.isNetworkAvailable(prefs.getContext());
	}

	public static void reportException(Throwable throwable) {
		BdUtils.logError(TAG, Log.getStackTraceString(throwable));
	}

	public static void logMessage(String message) {
		BdUtils.logInfo(TAG, message);
	}

	/**
	 * Sends every later request of this client to the given server instead of the dispatch list.
	 */
	public void setBaseUrl(String url) {
		this.baseUrl = url;
	}

	public void setServerName(String serverName) {
		setBaseUrl(serverName);
	}

	/**
	 * User agent for {@link #sendRequest}; the requests through {@link ServerRequester} carry the
	 * one that {@link NetUtils} builds from the package.
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	private List<String> servers() {
		if (baseUrl != null) {
			return Collections.singletonList(baseUrl);
		}
		DispatchPrefs prefs = DispatchPrefs.getInstance();
		List<String> list = prefs.getDispatchList();
		if (list == null || list.isEmpty()) {
			list = Collections.singletonList(prefs.getServiceName());
		}
		return list;
	}

	private ServerRequester requester() {
		if (requester == null) {
			requester = new ServerRequester();
		}
		requester.setServers(servers());
		return requester;
	}

	private static String buildPayload(String method, JSONObject params, JSONObject connectSource)
			throws JSONException {
		JSONObject allParams = (params == null) ? new JSONObject() : new JSONObject(params.toString());
		if (connectSource != null) {
			allParams.put("connect_source", connectSource);
		}
		JSONObject body = new JSONObject();
		body.put("id", requestId.getAndIncrement());
		body.put("jsonrpc", "2.0");
		body.put("method", method);
		body.put("params", allParams);
		return body.toString();
	}

	private static HttpResponse jsonError(Exception ex) {
		JSONObject error = new JSONObject();
		try {
			error.put("error", String.valueOf(ex.getMessage()));
		} catch (JSONException ignored) {
		}
		return new HttpResponse(-106, error.toString());
	}

	/**
	 * Calls {@code method} of {@code service} with the params and the connect source
	 * ({app_id, device_id, user_token}); either may be null.
	 */
	public HttpResponse request(String service, String method, JSONObject params, JSONObject connectSource) {
		String payload;
		try {
			payload = buildPayload(method, params, connectSource);
		} catch (JSONException ex) {
			return jsonError(ex);
		}
		return requester().queryJson(service, payload);
	}

	public HttpResponse send(String service, String method, JSONObject params, JSONObject connectSource) {
		return request(service, method, params, connectSource);
	}

	public HttpResponse post(String service, String method, JSONObject params, JSONObject connectSource) {
		return request(service, method, params, connectSource);
	}

	public void requestAsync(final String service, final String method, final JSONObject params,
			final JSONObject connectSource, final HttpCallback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				HttpResponse response = request(service, method, params, connectSource);
				if (callback != null) {
					callback.onResponse(response);
				}
			}
		});
	}

	public void postAsync(String service, String method, JSONObject params, JSONObject connectSource,
			HttpCallback callback) {
		requestAsync(service, method, params, connectSource, callback);
	}

	/**
	 * POSTs the JSON as it is (no JSON-RPC envelope) to {@code <server>/<path>}.
	 */
	public HttpResponse post(String path, JSONObject json) {
		return requester().queryJson(path, json == null ? "{}" : json.toString());
	}

	public HttpResponse postJson(String path, JSONObject json) {
		return post(path, json);
	}

	/**
	 * POSTs a ready payload of the given content type to {@code <server>/<service>} (the server
	 * itself when service is null).
	 */
	public HttpResponse post(String service, String payload, String contentType) {
		return requester().query2(service, payload, contentType);
	}

	/**
	 * Requests the url with the given headers and an empty body.
	 */
	public HttpResponse get(String url, Map<String, String> headers) {
		if (requester == null) {
			requester = new ServerRequester();
		}
		return requester.postWithHeaders(url, headers);
	}

	/**
	 * POSTs the JSON payload to {@code <cloudUrl>/<service>}, each member of headers sent as an
	 * HTTP header along with the client's own. A relative cloudUrl (no scheme) is a service of the
	 * dispatch servers: {@code service} is then called on it as in {@link #request}, headers being the
	 * connect source.
	 */
	public HttpResponse sendRequest(String cloudUrl, String service, JSONObject payload, JSONObject headers) {
		if (!cloudUrl.contains("://")) {
			return request(cloudUrl, service, payload, headers);
		}
		Request.Builder builder = new Request.Builder().url(NetUtils.joinUrl(cloudUrl, service))
				.post(RequestBody.create(payload == null ? "{}" : payload.toString(),
						MediaType.parse("application/json")));
		if (clientId != null) {
			builder.header("X-Nimbus-ClientId", clientId);
		}
		String uuid = getUuid();
		if (uuid != null) {
			builder.header("X-Nimbus-UUID", uuid);
		}
		String agent = userAgent != null ? userAgent : getUserAgent();
		if (agent != null) {
			builder.header("User-Agent", agent);
		}
		if (headers != null) {
			Iterator<String> keys = headers.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				builder.header(key, headers.optString(key));
			}
		}
		Call call = new OkHttpClient().newCall(builder.build());
		try (Response response = call.execute()) {
			return new HttpResponse(response.code(), response.body() == null ? "" : response.body().string());
		} catch (IOException ex) {
			BdUtils.logError(TAG, Log.getStackTraceString(ex));
			return new HttpResponse(-109, "");
		}
	}

	/**
	 * Uploads the file to the url a registration answer gave.
	 */
	public HttpResponse uploadFile(String url, File file) {
		return ApiClient2.getInstance().upload(url, file, "application/octet-stream", false);
	}
}
