/*
 * Exception whose message is a JSON object holding the text under msg and the data under d. Null
 * data becomes a fixed placeholder, so d is always present.
 */
package app.store;

import org.json.JSONException;
import org.json.JSONObject;

import reporting.ErrorReporter;

public class StoreException extends Exception {

    private final String message;
    private final String data;

    public StoreException(String message, String data) {
        this.message = message;
        if (data != null) {
            this.data = data;
        } else {
            this.data = "data could not be recovered";
        }
    }

    @Override
    public String getMessage() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("msg", this.message);
            jo.put("d", this.data);
        } catch (JSONException e) {
            ErrorReporter.getInstance().report(e);
        }
        return jo.toString();
    }
}
