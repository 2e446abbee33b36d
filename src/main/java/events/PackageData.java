package events;

import reporting.ErrorReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one package name and turns it into a "packagename" payload.
 */
public class PackageData {
    private final String packageName;

    public PackageData(String packageName) {
        this.packageName = packageName;
    }

    public JSONObject toJson() {
        JSONObject payload = new JSONObject();

        try {
            payload.put("packagename", this.packageName);

            return payload;
        } catch (JSONException e) {
            ErrorReporter.getInstance().report(e);
        }

        return payload;
    }
}
