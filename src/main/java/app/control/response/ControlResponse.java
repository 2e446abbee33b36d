package app.control.response;

import reporting.ErrorReporter;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import results.BaseResult;

/**
 * Holds the result code parsed from a control response, on top of the silent flag and time-to-live
 * kept by the base result.
 */
public class ControlResponse extends BaseResult {
    private final int code;

    private ControlResponse(int responseCode, boolean isSilent, int timeToLive) {
        super(isSilent, timeToLive);

        this.code = responseCode;
    }

    /**
     * Missing fields fall back to defaults: code -1, not silent, and a time-to-live of 1800
     * seconds (30 minutes).
     */
    public static ControlResponse fromJson(JSONObject response) {
        Objects.requireNonNull(response);

        final int code = response.optInt("code", -1);
        final boolean isSilent = response.optBoolean("silent", false);
        final int timeToLive = response.optInt("ttl_sec", 1800);

        return new ControlResponse(code, isSilent, timeToLive);
    }

    public int getCode() {
        return code;
    }

    /**
     * A failed put is reported and the partly filled object is still returned.
     */
    public JSONObject toJson() {
        final JSONObject response = new JSONObject();

        try {
            response.put("code", code);
            response.put("silent", isSilent());
            response.put("ttl_sec", getTtl());
        } catch (JSONException jsonException) {
            ErrorReporter.getInstance().report(jsonException);
        }

        return response;
    }
    @Override
    public String toString() {
        return "";
    }
}
