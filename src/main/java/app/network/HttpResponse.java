package app.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One answer of the connect cloud (or of any server reached through {@link HttpClient}): the HTTP
 * status code, or a negative client-side code (-102 no network, -103 write failed, -105 SSL, ...),
 * and the body as text. Bodies are JSON, either {"result": {...}} or {"error": {"code": N,
 * "message": "..."}}; when the request failed on this side the body is {"error": "text"}.
 */
public class HttpResponse {

	private final int code;
	private final String plainTextResponse;
	private JSONObject json;
	private boolean parsed = false;

	public HttpResponse(int code, String plainTextResponse) {
		this.code = code;
		this.plainTextResponse = plainTextResponse;
	}

	public int getCode() {
		return code;
	}

	public int getStatusCode() {
		return code;
	}

	public int statusCode() {
		return code;
	}

	public int getResponseCode() {
		return code;
	}

	public String getPlainTextResponse() {
		return plainTextResponse;
	}

	/**
	 * The whole body parsed as a JSON object, or null when it is missing or not a JSON object.
	 */
	public synchronized JSONObject getJson() {
		if (!parsed) {
			parsed = true;
			if (plainTextResponse != null) {
				try {
					json = new JSONObject(plainTextResponse);
				} catch (JSONException e) {
					json = null;
				}
			}
		}
		return json;
	}

	public JSONObject json() {
		return getJson();
	}

	public JSONObject getBody() {
		return getJson();
	}

	public JSONObject getResponseJson() {
		return getJson();
	}

	/**
	 * The "result" object of the body, or null when the body has none.
	 */
	public JSONObject getResult() {
		JSONObject body = getJson();
		return body == null ? null : body.optJSONObject("result");
	}

	public JSONObject getResultJson() {
		return getResult();
	}

	/**
	 * The "result" object when the body has one, else the whole body (answers of plain REST
	 * routes carry their fields at the top level).
	 */
	public JSONObject getJsonBody() {
		JSONObject result = getResult();
		return result != null ? result : getJson();
	}

	/**
	 * The "result" object only, or null when the body has none (an error: see getErrorCode).
	 */
	public JSONObject jsonBody() {
		return getResult();
	}

	public JSONObject getJsonObject() {
		return getJsonBody();
	}

	/**
	 * The "error" member of the body (a JSON object with code and message, or a text), or null.
	 */
	public Object getError() {
		JSONObject body = getJson();
		if (body == null) {
			return null;
		}
		Object error = body.opt("error");
		return error == JSONObject.NULL ? null : error;
	}

	public Object error() {
		return getError();
	}

	/**
	 * The code of the body's error; without one, the status code when it is not 200, else -108
	 * (a 200 whose body carries neither a result nor an error code).
	 */
	public int getErrorCode() {
		Object error = getError();
		if (error instanceof JSONObject && ((JSONObject) error).has("code")) {
			return ((JSONObject) error).optInt("code", -108);
		}
		if (code != 200) {
			return code;
		}
		return -108;
	}

	public int errorCode() {
		return getErrorCode();
	}

	/**
	 * The message of the body's error (or the error itself when it is a text), or null.
	 */
	public String getErrorMessage() {
		Object error = getError();
		if (error instanceof JSONObject) {
			JSONObject errorJson = (JSONObject) error;
			return errorJson.has("message") ? errorJson.optString("message") : errorJson.toString();
		}
		return error == null ? null : error.toString();
	}

	@Override
	public String toString() {
		return "HttpResponse{code=" + code + ", body=" + plainTextResponse + "}";
	}
}
