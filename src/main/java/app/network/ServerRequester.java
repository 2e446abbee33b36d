package app.network;

import app.platform.Logger;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;

import kotlin.Pair;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import app.circuitbreaker.CircuitBreaker;
import app.circuitbreaker.IsServiceAliveResponse;
import app.storage.BdUtils;

/**
 * Posts payloads to each configured server in turn over HTTPS, retrying when asked and reporting
 * outcomes to the circuit breaker.
 */
class ServerRequester {
	private static final String TAG = "e";

	private int timeoutMs = 30_000;
	private CopyOnWriteArrayList<String> servers;

	private boolean retryOnFailure = false;

	private static int requestCounter;

	private String clientId = HttpClient.getClientId();
	/**
	 * Read when the object is built, so DispatchPrefs.init must already have run or this line
	 * throws a NullPointerException.
	 */
	private String uuid = DispatchPrefs.getInstance().getClientUuid();

	/**
	 * Posts the payload to the given server, retrying on failure when enabled.
	 * If the circuit breaker reports the service as down, its last saved response
	 * is returned instead.
	 */
	private HttpResponse sendPost(int requestId, String server, String service, String payload, String contentType) {
		// if there's no internet
		if (!BdUtils.isNetworkAvailable(DispatchPrefs.getInstance().getContext())) {
			Logger.log(Log.ERROR, TAG, "No internet connection in 'ask' method. Service: " + service + ". Payload: "
					+ payload + ". Server: " + server);
			// Returns at once with -102 and does not touch the circuit breaker, so going offline
			// never counts against a service.
			return new HttpResponse(-102, "{\"error\":\"No internet connection\"}");
		}

		/*
		 * CIRCUIT BREAKER USAGE: If we have a failure at any point, we need to log to
		 * Circuit breaker. To do the logging, we need to know the service, the method
		 * and the exception to log.
		 *
		 * Here we read the service and method from the JSON string: {"service":
		 * "collaborate", "method": "AllowedUrlList.request", "payload": {...}} We
		 * suppose that the service and method are toplevel properties, so we read them
		 * from the string. The method property can be missing.
		 */

		// we check if the endpoint we are trying to communicate with is available on
		// circuit breaker
		final String method = extractMethod(payload);
		if (service != null) {
			final IsServiceAliveResponse isServiceAliveResponse = CircuitBreaker.getInstance().checkServiceAlive(service,
					method);
			
			if (!isServiceAliveResponse.isServiceAlive()) {
				// If the answer is false, we just use the lastResponse to fake a server
				// response
				final Pair lastResponse = isServiceAliveResponse.getLastResponse();
				// Needs both the body and the code of the saved response; if either is missing,
				// the real request is still made.
				if (lastResponse != null && lastResponse.getSecond() != null && lastResponse.getFirst() != null) {
					Logger.log(Log.DEBUG, TAG, "answer for (" + requestId + "); --blocked by cloud guardian with last response-- :" + lastResponse.getSecond());
					return new HttpResponse((Integer) lastResponse.getFirst(), (String) lastResponse.getSecond());
				}
				/*
				 * If we do not have a lastResponse saved, we still make the request, because we
				 * have no error to fake any way.
				 */
			}
		}

		// Let's actually call the web service
		String urlString = NetUtils.joinUrl(server, service);

		// Payloads over 4096 chars are logged with only their first 1000 chars, to keep log lines
		// bounded.
		if (payload.length() > 4096) {
			Logger.log(Log.DEBUG, TAG,
					"making POST request (" + requestId + ") to: " + urlString + " \n with payload: " + payload.substring(0, 1000) + "...");
		} else {
			Logger.log(Log.DEBUG, TAG, "making POST request (" + requestId + ") to: " + urlString + " \n with payload: " + payload);
		}

		/**
		 * If retryOnFailure is enabled, we will retry in case we encounter an
		 * exception.
		 */
		int i = 0;
		// Stays -1 when every failure came from opening the connection or reading the status code,
		// so the caller then gets -1 as its response code.
		int responseCode = -1;
		String errorMessage = "";
		if (retryOnFailure) {
			// The loop runs while i >= 0, so 3 means four attempts in all; without retry, i = 0
			// gives a single attempt.
			i = 3;
		}

		for (; i >= 0; i--) {
			Logger.log(Log.DEBUG, TAG, "attempt #" + ((retryOnFailure ? 3 : 0) - i + 1) + " for query(" + requestId + ")");
			HttpsURLConnection connection = openConnection(urlString);
			if (connection == null) {
				errorMessage = "UNKNOWN error while getting HTTP url connection";
				// The next attempt starts at once with no delay; a connection that can't be opened
				// uses up one attempt.
				continue;
			}

			// Prepare the request
			connection.setDoOutput(true);
			connection.setDoInput(true);

			if (clientId != null) {
				connection.setRequestProperty("X-Nimbus-ClientId", clientId);
			}
			if (uuid != null) {
				connection.setRequestProperty("X-Nimbus-UUID", uuid);
			}

			connection.setRequestProperty("Content-type", contentType);

			String userAgent = NetUtils.getUserAgent(DispatchPrefs.getInstance().getContext());
			if (userAgent != null) {
				connection.setRequestProperty("User-Agent", userAgent);
			}

			// Setting timeout
			connection.setConnectTimeout(timeoutMs);
			connection.setReadTimeout(timeoutMs);

			if (BdUtils.isDebugEnabled()) {
				BdUtils.logInfo(TAG, "===========Request Headers============");
				Map<String, List<String>> headers = connection.getRequestProperties();

				for (String key : headers.keySet()) {
					List<String> value = headers.get(key);
					BdUtils.logInfo(TAG, key + " : " + TextUtils.join(",", value));
				}
				BdUtils.logInfo(TAG, "======================================");
			}

			// Write to the server
			OutputStream output;
			try {
				output = connection.getOutputStream();
				// Encodes with the platform default charset, while the response is decoded as
				// UTF-8.
				output.write(payload.getBytes());
				output.close();
			} catch (SSLHandshakeException ex) {
				Logger.log(Log.ERROR, TAG, ex.toString());
				errorMessage = "ssl handshake exception";
				responseCode = -105;
				continue;
			} catch (UnknownHostException ex) {
				Logger.log(Log.ERROR, TAG, ex.toString());
				errorMessage = "unable to resolve host";
				responseCode = -102;
				continue;
			} catch (IOException ex) {
				Logger.log(Log.ERROR, TAG, ex.toString());
				errorMessage = "IO exception when writing to server";
				responseCode = -103;
				continue;
			}

			// Get the response
			try {
				responseCode = connection.getResponseCode();
			} catch (IOException ex) {
				BdUtils.logError(TAG, Log.getStackTraceString(ex));
				errorMessage = "IO exception when getting HTTP response code";
				continue;
			}
			InputStream input;
			byte[] buffer = new byte[4096];
			int bytesRead = 0;

			/*
			 * We read either the success or the error stream, depending on the returned
			 * code. A 200 response is taken as valid, even if its JSON body carries an
			 * [error] property. For any other code, the error stream is kept as the error
			 * message.
			 */
			if (responseCode == HttpURLConnection.HTTP_OK) {
				try {
					input = new BufferedInputStream(connection.getInputStream());
				} catch (IOException ex) {
					BdUtils.logError(TAG, Log.getStackTraceString(ex));
					errorMessage = "IO exception when getting URL input stream";
					continue;
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					while ((bytesRead = input.read(buffer, 0, 4096)) != -1) {
						baos.write(buffer, 0, bytesRead);
					}
					input.close();
					baos.close();
					// Disconnects only on the success path; failed attempts leave the connection
					// to be released elsewhere.
					connection.disconnect();
					String answer = new String(baos.toByteArray(), "UTF-8");
					Logger.log(Log.DEBUG, TAG, "server answer for (" + requestId + "): " + answer);
					HttpResponse response = new HttpResponse(responseCode, answer);

					// Record the outcome with the circuit breaker
					if (service != null) {
						// A 200 whose body carries an error is still returned as a success to the
						// caller, but is logged to the circuit breaker as a failure.
						if (response.getError() != null) {
							CircuitBreaker.getInstance().recordFailure(service, method, DateTime.now().getMillis(),
									answer, response.getErrorCode(), null);
						} else {
							CircuitBreaker.getInstance().recordSuccess(service, method, DateTime.now().getMillis());
						}
					}
					return response;
				} catch (IOException ex) {
					// A failed read falls through to the next attempt; if no attempts are left,
					// the error JSON below is built.
					errorMessage = "IO exception while reading server response";
				}
			} else {
				final int maxErrorResponseSize = 1024;
				try {
					input = new BufferedInputStream(connection.getErrorStream());
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int totalRead = 0;
					while ((bytesRead = input.read(buffer, 0, 4096)) != -1) {
						// The cap is checked only before each chunk, so up to 1024 + 4095 bytes
						// can be kept; for example, one 4096-byte read is kept in full.
						if (totalRead >= maxErrorResponseSize) {
							break;
						}
						totalRead += bytesRead;
						baos.write(buffer, 0, bytesRead);
					}

					input.close();
					baos.close();
					errorMessage = new String(baos.toByteArray(), "UTF-8").trim();
				} catch (IOException ex) {
					errorMessage = "error while reading http status line";
				}
			}
		}

		/*
		 * If we timed out all our available retries, we create a valid error JSON
		 * response so our parsing provides a valid JSON (artificially) for our system
		 * to parse.
		 */
		JSONObject jsonError = new JSONObject();
		try {
			jsonError.put("error", errorMessage);
		} catch (JSONException ex) {
			// Should never happen, so no need to handle
		}

		// -102 (host not resolved) is left out of the breaker, like the offline case at the top.
		if (service != null && responseCode != -102) {
			CircuitBreaker.getInstance().recordFailure(service, method, DateTime.now().getMillis(),
					errorMessage, null, responseCode);
		}

		// Wraps the last error text as {"error": ...} so callers always get a body that parses as
		// JSON.
		return new HttpResponse(responseCode, jsonError.toString());
	}

	private HttpsURLConnection openConnection(String urlString) {
		URL url;
		HttpsURLConnection connection;

		try {
			url = new URL(urlString);
		} catch (MalformedURLException ex) {
			BdUtils.logError(TAG, Log.getStackTraceString(ex));
			return null;
		}

		try {
			connection = (HttpsURLConnection) url.openConnection();
		} catch (IOException ex) {
			BdUtils.logError(TAG, Log.getStackTraceString(ex));
			return null;
		}

		return connection;
	}

	private String extractMethod(String payload) {
		if (TextUtils.isEmpty(payload)) {
			return "";
		}
		// {"service" : "launcher", "method" : "something.here"}
		final String regexMethod = "\"method\"\\s*:\\s*\"([a-zA-Z0-9-_.]*)\".*";
		final Pattern methodPattern = Pattern.compile(regexMethod);
		final Matcher matcher = methodPattern.matcher(payload);
		if (matcher.find() && matcher.groupCount() > 0) {
			return matcher.group(1);
		}

		return "";
	}

	HttpResponse queryJson(String service, String payload) {
		return query2(service, payload, "application/json");
	}

	HttpResponse query2(String service, String payload, String contentType) {
		// Not synchronized, so concurrent calls can share an id; the id only tags log lines.
		int requestId = requestCounter++;
		BdUtils.logInfo("DISPATCH", "Request in BdCloudCommWrapper...");

		/** Send the payload to an available server */
		HttpResponse response = null;

		BdUtils.logInfo("DISPATCH", " Dispatched request, mServers = " + servers);

		// Stops at the first server that answers 200; otherwise the last server's response is
		// returned. setServers must have been called first, or servers is null here.
		Iterator<String> it = servers.iterator();

		while (it.hasNext()) {
			String server = it.next();
			BdUtils.logInfo("DISPATCH", " Making request on " + server + " ...");
			response = this.sendPost(requestId, server, service, payload, contentType);

			/** Return the response as soon as we get 200 response */
			if (response.getCode() == HttpURLConnection.HTTP_OK)
				break;
		}

		// Only reachable with an empty server list, in which case null is returned after the
		// report.
		if (response == null) {
			HttpClient.reportException(new NullPointerException("Service : " + service + ", request response is null"));
		}

		return response;
	}

	public HttpResponse postWithHeaders(String url, Map<String, String> headers) {
		OkHttpClient okHttpClient = new OkHttpClient();
		RequestBody requestBody = RequestBody.create(new byte[0]);
		Headers.Builder builder = new Headers.Builder();
		for (String headerKey : headers.keySet()) {
			String headerValue = headers.get(headerKey);
			if (headerValue != null) {
				builder.add(headerKey, headerValue);
			}
		}

		Call call = okHttpClient.newCall(
				new Request.Builder().url(url).post(requestBody).headers(builder.build()).build());

		BdUtils.logInfo(TAG, "Making post request to " + url + "with headers " + builder.build());
		String response = "";
		// Stays -109 with an empty body when the call throws an IOException.
		int statusCode = -109;
		Response apiCallResponse2;
		try {
			apiCallResponse2 = call.execute();
			statusCode = apiCallResponse2.code();
			response = apiCallResponse2.body().string();
		} catch (IOException e) {
			BdUtils.logError(TAG, Log.getStackTraceString(e));
		}
		return new HttpResponse(statusCode, response);
	}

	/**
	 * Sets the servers to send the payloads to
	 * 
	 * @param serversList
	 *            a list of servers to use
	 */
	void setServers(List<String> serversList) {

		if (servers == null) {
			servers = new CopyOnWriteArrayList<String>();
		} else {
			// Reuses the same list object, so an iterator already running in query2 keeps its old
			// snapshot.
			servers.clear();
		}
		servers.addAll(serversList);
	}

	void setRetryOnFailure(boolean retry) {
		this.retryOnFailure = retry;
	}
}
