package app.network;

import app.platform.Logger;
import Ld.F_2;
import Ld.G_2;
import Ld.d_2;

import Mc.B_2;
import Mc.C_2;
import Mc.D_2;
import Mc.E_2;
import Mc.w_2;
import Mc.x_2;
import Mc.z_2;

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

import app.storage.AppUtils;

/**
 * Runs uploads through a client that sets 30-second timeouts and adds common headers to every
 * request.
 */
class ApiClient2 {

	private static final String TAG = "g";

	private static ApiClient2 instance;
	private static int maxAttempts;
	private static int requestCounter;

	private ApiService service = null;

	private ApiClient2() {

		// Sets three 30-second timeouts on the builder before it is built.
		z_2.a_2 okHttpClientBuilder = new z_2.a_2().d(30, TimeUnit.SECONDS)
				.I(30, TimeUnit.SECONDS).J(30, TimeUnit.SECONDS);

		okHttpClientBuilder.a(chain -> addCommonHeaders(chain));

		service = new G_2.b_2().c(NetUtils.ensureTrailingSlash("https://www.staging-host.example/"))
				.f(okHttpClientBuilder.b()).d().b(ApiService.class);

		// The logging interceptor is added after build() has already run above, so the client in
		// use does not get it.
		if (AppUtils.isDebugEnabled()) {
			ad.a_2 loggingInterceptor = new ad.a_2();
			loggingInterceptor.d(ad.a_2.a_3.HEADERS);
			okHttpClientBuilder.a(loggingInterceptor);
		}

	}

	private HttpResponse executeWithRetry(d_2<E_2> call, boolean retryOnFailure) {
		HttpResponse response;
		int requestId = requestCounter++;
		int counter = 0;
		// Static and reset on every call; with retry there are three attempts, and without it one,
		// because the do-while always runs at least once.
		maxAttempts = (retryOnFailure) ? 3 : 0;
		do {
			counter++;
			Logger.log(Log.DEBUG, TAG, "attempt #" + counter + " for query(" + requestId + ")");
			try {
				F_2<E_2> apiCallResponse2 = call.a();
				response = toResponse(apiCallResponse2);
				// Returns only on a successful status; any other status goes on to the next
				// attempt, or is returned as is once attempts run out.
				if (apiCallResponse2.e()) {
					return response;
				}
			} catch (Exception ex) {
				response = toErrorResponse(ex);
			}
			if (response.getError() != null) {
				// A call object can run only once, so it must be cloned before the next attempt.
				call = call.clone();
			}
		} while (counter < maxAttempts);

		return response;
	}

	private d_2<E_2> buildUploadCall(String destinationUrl, File file, String contentType) {
		if (contentType == null) {
			contentType = "application/octet-stream";
		}
		C_2 fileBinRequestBody = C_2.d(x_2.f(contentType), file);
		return service.uploadFile(destinationUrl, fileBinRequestBody);
	}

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
			AppUtils.logError(TAG, "JSONException: " + Log.getStackTraceString(jsonEx));
		}

		return jsonObjectError.toString();
	}

	/**
	 * Not synchronized, so two threads starting at the same moment may each build an instance.
	 */
	public static ApiClient2 getInstance() {
		if (instance == null) {
			instance = new ApiClient2();
		}
		return instance;
	}

	/**
	 * Checks run from most specific to least; IOException has to come after its subclasses, or
	 * they would all map to -101.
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

	private HttpResponse toResponse(F_2<E_2> response) {
		HttpResponse result;
		try {
			int responseCode = response.b();
			if (response.e()) {
				result = new HttpResponse(responseCode, response.a().q());
			} else {
				result = new HttpResponse(responseCode, response.d().q());
			}
		} catch (IOException e) {
			result = new HttpResponse(-107, buildErrorJson(e));
		}
		return result;
	}

	/**
	 * Runs on every request; DispatchPrefs must already be initialised, or the first line after
	 * getInstance throws a NullPointerException.
	 */
	private static D_2 addCommonHeaders(w_2.a_2 chain) throws IOException {
		DispatchPrefs prefs = DispatchPrefs.getInstance();
		B_2 originalRequest = chain.r();
		B_2.a_2 newRequest = originalRequest.i();
		newRequest.a("X-Nimbus-ClientId", HttpClient.getClientId());
		newRequest.a("X-Nimbus-UUID", prefs.getClientUuid());

		String userAgent = NetUtils.getUserAgent(prefs.getContext());
		if (userAgent != null) {
			newRequest.a("User-Agent", userAgent);
		}

		if (AppUtils.isDebugEnabled() && originalRequest.d("x-benchmark") == null) {
			newRequest.a("x-benchmark", "true");
		}

		// Copies the original method and body onto the request with the new headers.
		newRequest.f(originalRequest.h(), originalRequest.a());
		return chain.b(newRequest.b());
	}

	HttpResponse upload(String destinationUrl, File file, String contentType, boolean retryOnFailure) {
		d_2<E_2> call = buildUploadCall(destinationUrl, file, contentType);
		return executeWithRetry(call, retryOnFailure);
	}
}
