/*
 * Uploads a file as a raw POST body through Retrofit on OkHttp, using one lazily created client
 * and returning every outcome as an HttpResponse. upload builds the call, and executeWithRetry
 * runs it synchronously. toResponse turns HTTP replies into status and body text, and
 * toErrorResponse turns exceptions into negative codes with an error JSON body. An interceptor
 * stamps identity and user-agent headers on each request from DispatchPrefs, so DispatchPrefs.init
 * must run before any upload, because getInstance returns null until then.
 */
package app.network;

import app.platform.Logger;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.Call;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

import app.storage.BdUtils;

class ApiClient2 {

	private static final String TAG = "g";

	private static ApiClient2 instance;
	private static int maxAttempts;
	private static int requestCounter;

	private ApiService service = null;

	private ApiClient2() {

		OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS);

		// Every call made by this client passes through addCommonHeaders.
		okHttpClientBuilder.addInterceptor(chain -> addCommonHeaders(chain));

		// Retrofit requires a base URL ending in "/". Upload calls pass an absolute URL through
		// @Url, which replaces it, while a relative one would resolve against it.
		service = new Retrofit.Builder().baseUrl(NetUtils.ensureTrailingSlash("https://www.staging-host.example/"))
				.client(okHttpClientBuilder.build()).build().create(ApiService.class);

		if (BdUtils.isDebugEnabled()) {
			HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
			loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);
			okHttpClientBuilder.addInterceptor(loggingInterceptor);
		}

	}

	private HttpResponse executeWithRetry(Call<ResponseBody> call, boolean retryOnFailure) {
		HttpResponse response;
		// The counter is static and shared by all requests; the id only tags log lines.
		int requestId = requestCounter++;
		int counter = 0;
		// The do-while runs at least once, so 0 still means one attempt. With retry on, the loop
		// makes up to 3 attempts in total: counter goes 1, 2, 3 and stops when it reaches 3.
		maxAttempts = (retryOnFailure) ? 3 : 0;
		do {
			counter++;
			Logger.log(Log.DEBUG, TAG, "attempt #" + counter + " for query(" + requestId + ")");
			try {
				Response<ResponseBody> apiCallResponse2 = call.execute();
				response = toResponse(apiCallResponse2);
				// Only a 2xx reply returns at once. Non-2xx replies keep looping, so the last
				// attempt's response is returned.
				if (apiCallResponse2.isSuccessful()) {
					return response;
				}
			} catch (Exception ex) {
				response = toErrorResponse(ex);
			}
			if (response.getError() != null) {
				// A Retrofit Call can be executed only once, so a fresh copy is needed before the
				// next attempt.
				call = call.clone();
			}
		} while (counter < maxAttempts);

		return response;
	}

	private Call<ResponseBody> buildUploadCall(String destinationUrl, File file, String contentType) {
		// A missing content type falls back to generic binary.
		if (contentType == null) {
			contentType = "application/octet-stream";
		}
		RequestBody fileBinRequestBody = RequestBody.create(MediaType.parse(contentType), file);
		return service.uploadFile(destinationUrl, fileBinRequestBody);
	}

	/**
	 * Builds {"error":{"message":"..."}} from the exception's toString(), or "UNKNOWN ERROR" for
	 * null. A JSON failure is only logged, leaving an empty object.
	 */
	private String buildErrorJson(Throwable ex) {
		JSONObject jsonObjectErrorText = new JSONObject();
		JSONObject jsonObjectError = new JSONObject();
		String errorText = "UNKNOWN ERROR";
		if (ex != null) {
			errorText = ex.toString();
		}

		try {
			jsonObjectErrorText.put("message", errorText);
			jsonObjectError.put("error", jsonObjectErrorText);
		} catch (JSONException jsonEx) {
			BdUtils.logError(TAG, "JSONException: " + Log.getStackTraceString(jsonEx));
		}

		return jsonObjectError.toString();
	}

	public static ApiClient2 getInstance() {
		if (instance == null) {
			instance = new ApiClient2();
		}
		return instance;
	}

	/**
	 * The order of checks matters because the first four types are IOException subclasses. For
	 * example, a SocketTimeoutException yields -103, not the generic -101 that a plain IOException
	 * gets.
	 */
	private HttpResponse toErrorResponse(Throwable ex) {
		if (ex instanceof UnknownHostException) {
			return new HttpResponse(-102, buildErrorJson(ex));
		} else if (ex instanceof SocketTimeoutException) {
			return new HttpResponse(-103, buildErrorJson(ex));
		} else if (ex instanceof ConnectTimeoutException) {
			return new HttpResponse(-104, buildErrorJson(ex));
		} else if (ex instanceof SSLHandshakeException) {
			return new HttpResponse(-105, buildErrorJson(ex));
		} else if (ex instanceof IOException) {
			return new HttpResponse(-101, buildErrorJson(ex));
		} else if (ex instanceof InvalidParameterException) {
			return new HttpResponse(-106, buildErrorJson(ex));
		} else if (ex instanceof RuntimeException) {
			return new HttpResponse(-106, buildErrorJson(ex));
		} else {
			return new HttpResponse(-101, buildErrorJson(ex));
		}
	}

	private HttpResponse toResponse(Response<ResponseBody> response) {
		HttpResponse result;
		try {
			int responseCode = response.code();
			if (response.isSuccessful()) {
				// Either body is read fully into a string. A read failure becomes -107 with the
				// error JSON instead of the server text.
				result = new HttpResponse(responseCode, response.body().string());
			} else {
				result = new HttpResponse(responseCode, response.errorBody().string());
			}
		} catch (IOException e) {
			result = new HttpResponse(-107, buildErrorJson(e));
		}
		return result;
	}

	private static okhttp3.Response addCommonHeaders(Interceptor.Chain chain) throws IOException {
		DispatchPrefs prefs = DispatchPrefs.getInstance();
		Request originalRequest = chain.request();
		Request.Builder newRequest = originalRequest.newBuilder();
		newRequest.addHeader("X-Nimbus-ClientId", HttpClient.getClientId());
		newRequest.addHeader("X-Nimbus-UUID", prefs.getClientUuid());

		String userAgent = NetUtils.getUserAgent(prefs.getContext());
		// The header is skipped when no Context is stored, since getUserAgent then returns null.
		if (userAgent != null) {
			newRequest.addHeader("User-Agent", userAgent);
		}

		// The benchmark header is added only in debug builds and only when the caller has not set
		// it, so it is never duplicated.
		if (BdUtils.isDebugEnabled() && originalRequest.header("x-benchmark") == null) {
			newRequest.addHeader("x-benchmark", "true");
		}

		newRequest.method(originalRequest.method(), originalRequest.body());
		return chain.proceed(newRequest.build());
	}

	HttpResponse upload(String destinationUrl, File file, String contentType, boolean retryOnFailure) {
		Call<ResponseBody> call = buildUploadCall(destinationUrl, file, contentType);
		return executeWithRetry(call, retryOnFailure);
	}
}
