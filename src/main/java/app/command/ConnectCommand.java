/*
 * Parses a command event JSON string into its fields. event_params must hold a non-empty command
 * and command_id plus a command_params object. connect_target and connect_source must each be
 * objects with a non-empty device_id and app_id. The first missing piece, or a parse failure, sets
 * invalid and stops parsing, so later fields stay null.
 */
package app.command;

import com.bd.android.connect.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectCommand {

    private String command = null;
    private String commandId = null;
    private JSONObject commandParams = null;
    private String targetAppId = null;
    private String targetDeviceId = null;
    private String sourceAppId = null;
    private String sourceDeviceId = null;
    private boolean invalid = false;


    ConnectCommand(String event) {
        if (event == null) {
            invalid = true;
            return;
        }
        try {
            JSONObject json = new JSONObject(event);
            JSONObject jsonParams = json.optJSONObject("event_params");
            if (jsonParams != null) {
                command = jsonParams.optString("command");
                // optString gives an empty string for an absent key, so this single check covers
                // both a missing command and an empty one.
                if (command.isEmpty()) {
                    invalid = true;
                    return;
                }
                commandId = jsonParams.optString("command_id");
                if (commandId.isEmpty()) {
                    invalid = true;
                    return;
                }
                commandParams = jsonParams.optJSONObject("command_params");
                if (commandParams == null) {
                    invalid = true;
                    return;
                }
            } else {
                invalid = true;
                return;
            }
            // Example: if connect_target has device_id but no app_id, targetDeviceId is kept,
            // targetAppId becomes "", and the command is marked invalid.
            JSONObject target = json.optJSONObject("connect_target");
            if (target != null) {
                targetDeviceId = target.optString("device_id");
                if (targetDeviceId.isEmpty()) {
                    invalid = true;
                    return;
                }
                targetAppId = target.optString("app_id");
                if (targetAppId.isEmpty()) {
                    invalid = true;
                    return;
                }
            } else {
                invalid = true;
                return;
            }
            JSONObject source = json.optJSONObject("connect_source");
            if (source != null) {
                sourceDeviceId = source.optString("device_id");
                if (sourceDeviceId.isEmpty()) {
                    invalid = true;
                    return;
                }
                sourceAppId = source.optString("app_id");
                if (sourceAppId.isEmpty()) {
                    // No return is needed here, because this is the last check.
                    invalid = true;
                }
            } else {
                invalid = true;
            }
        } catch (JSONException e) {
            invalid = true;
        }
    }

    public String getTargetAppId() {
        return targetAppId;
    }

    public String getCommand() {
        return command;
    }

    public String getCommandId() {
        return commandId;
    }

    public JSONObject getCommandParams() {
        return commandParams;
    }

    boolean isInvalid() {
        return invalid;
    }

    @Override
    public String toString() {
        // Serializes the object's fields through JsonUtil; parseBundle uses it for logging.
        return JsonUtil.toJson(this);
    }
}
