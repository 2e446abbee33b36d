/*
 * Holds a cloud verdict, a score and a package name, plus the silent flag and TTL kept by
 * BaseResult. fromJson and toJson use the same keys, so a result written to ScanCache reads back
 * with the same values.
 */
package app.scan3;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import reporting.ErrorReporter;
import results.BaseResult;

public class ScanResult2 extends BaseResult {


    private final double result;
    private final String packageName;


    private ScanResult2(double result, String packageName, boolean silent, int ttl_sec) {
        super(silent, ttl_sec);
        this.result = result;
        this.packageName = packageName;

    }


    public static ScanResult2 fromJson(JSONObject response) {
        // A null response throws NullPointerException instead of producing a default result.
        Objects.requireNonNull(response);

        // Missing keys fall back to defaults: score -1, an empty package name, not silent, and a
        // TTL of 1800 seconds (30 × 60).
        double result = response.optDouble("result", -1);
        String pkg_name = response.optString("pkg", "");
        boolean silent = response.optBoolean("silent", false);
        int ttl_sec = response.optInt("ttl_sec", 30 * 60);

        return new ScanResult2(result, pkg_name, silent, ttl_sec);
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();
        return builder.toString();
    }


    public String getPackageName() {
        return packageName;
    }

    public double getResult() {
        return result;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {


            json.put("result", result);
            json.put("pkg", packageName);

            json.put("silent", isSilent());
            json.put("ttl_sec", getTtl());
        } catch (JSONException e) {
            ErrorReporter.getInstance().report(e);
        }
        return json;
    }

}
