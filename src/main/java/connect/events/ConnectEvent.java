/*
 * Parses a JSON event string into an event name, its parameter object and the ids of the target
 * and source app and device. When anything is missing it marks the object invalid instead of
 * throwing. Callers in the package check isInvalid after construction and only then use the
 * getters.
 */
package connect.events;

import com.bd.android.connect.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectEvent {
    private String event = null;
    private JSONObject eventParams = null;
    private String appId = null;
    private String deviceId = null;

    private String sourceAppId = null;
    private String sourceDeviceId = null;

    private boolean invalid = false;

    /**
     * The checks run in order, and the first failure sets invalid and returns, so the fields after
     * it stay null. A null string, malformed JSON and an event named "command" are all rejected.
     */
    ConnectEvent(String connectEventServer) {
        try {
            if (connectEventServer == null) {
                invalid = true;
                return;
            }

            JSONObject eventFields = new JSONObject(connectEventServer);

            event = eventFields.optString("event");

            if (event.equals("command")) {//we skip commands
                invalid = true;
                return;
            }

            eventParams = eventFields.optJSONObject("event_params");

            if (eventParams == null) {
                invalid = true;
                return;
            }

            JSONObject target = eventFields.optJSONObject("connect_target");

            if (target == null) {
                invalid = true;
                return;
            }

            // optString yields an empty string for a missing key, so the isEmpty checks here and
            // below catch absent ids.
            deviceId = target.optString("device_id");
            if (deviceId.isEmpty()) {
                invalid = true;
                return;
            }

            appId = target.optString("app_id");

            if (appId.isEmpty()) {
                invalid = true;
                return;
            }

            JSONObject source = eventFields.optJSONObject("connect_source");
            if (source == null) {
                invalid = true;
                return;
            }

            sourceDeviceId = source.optString("device_id");
            if (sourceDeviceId.isEmpty()) {
                invalid = true;
                return;
            }

            sourceAppId = source.optString("app_id");
            if (sourceAppId.isEmpty()) {
                invalid = true;
            }

        } catch (JSONException e) {
            invalid = true;
        }


    }

    public String getEvent() {
        return event;
    }

    public JSONObject getEventParams() {
        return eventParams;
    }

    /**
     * Returns the same value as getEvent, just as getParams returns the same value as
     * getEventParams.
     */
    public String getType() {
        return event;
    }

    public JSONObject getParams() {
        return eventParams;
    }

    boolean isInvalid() {
        return invalid;
    }

    @Override
    public String toString() {
        return JsonUtil.toJson(this);
    }
}
