/*
 * Bridges push-delivered commands and HTTP reporting for a connect service. parseBundle turns an
 * incoming Bundle into a ConnectCommand, and completeCommand or sendCompletion post a completion
 * record for it. registerPush obtains a push token through FcmManager and chains a second
 * registration once a Google token arrives. reportTaskStatus and reportTaskSummary post task
 * updates asynchronously. The status path uses ConnectSession to skip a status that is already
 * recorded, and stores the new status only after a successful reply. Each request builds a PDI
 * JSON for the target app through PdiBuilder and fails early without one.
 */
package app.command;

import android.content.Context;
import android.os.Bundle;

import com.bd.android.connect.push.FcmManager;

import org.json.JSONException;
import org.json.JSONObject;

import app.connect.PdiBuilder;
import app.network.HttpClient;
import app.network.HttpResponse;
import messaging.PushRegisterListener;
import app.storage.BdUtils;

public class CommandsManager {

    private static final String TAG = "b";
    private FcmManager pushManager;
    private HttpClient httpClient;
    private ConnectSession connectSession;

    /**
     * FcmManager.init runs before requireInstance, so the shared push manager exists by the time
     * it is fetched.
     */
    public CommandsManager(Context context) {
        FcmManager.init(context);
        pushManager = FcmManager.requireInstance();
        connectSession = ConnectSession.getInstance(context);
        httpClient = new HttpClient();
    }

    public static ConnectCommand parseBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        // The command JSON is read from the "app_fields" extra. If that extra is absent,
        // ConnectCommand receives null and marks itself invalid, so this method returns null.
        ConnectCommand command = new ConnectCommand(bundle.getString("app_fields"));
        BdUtils.logInfo(TAG, "CommandsManager parseBundle command: " + command.toString());
        return command.isInvalid() ? null : command;
    }

    public HttpResponse completeCommand(ConnectCommand command, JSONObject status) {
        if (command == null) {
            return null;
        }
        return sendCompletion(command.getTargetAppId(), command.getCommandId(), status);
    }

    public HttpResponse sendCompletion(String destAppId, String commandId, JSONObject status) {
        // Null is returned only when both ids are null. With one of them set, the request still
        // goes ahead, with the other id left null.
        if ((destAppId == null) && (commandId == null)) {
            return null;
        }
        // response is never reassigned, so a JSONException while building the body also ends in a
        // null return, the same as a missing PDI.
        HttpResponse response = null;
        try {
            JSONObject json = new JSONObject();
            json.put("command_id", commandId);
            json.put("command_status", status);
            JSONObject pdi = PdiBuilder.getSpecificPdi(destAppId);
            if (pdi == null) {
                return null;
            }
            // This post is synchronous; the caller receives the HttpResponse directly, unlike the
            // asynchronous task reports below.
            return httpClient.post("connect/commands", "complete", json, pdi);
        } catch (JSONException e) {
        }
        return response;
    }

    /**
     * Returns 200 at once without waiting for registration. The token arrives later through
     * callback.onToken, and is null when the Google step yields no token or no package.
     */
    public int registerPush(String senderId, String targetApp, CommandCallback callback) {
        int status = 200;
        pushManager.handleNotification(senderId, new PushRegisterListener() {
            @Override
            public void onPushNimbusRegister(String token) {
                if (callback != null) {
                    callback.onToken(token);
                }
            }

            @Override
            public void onPushGoogleRegister(String googleToken, String packageName) {
                if ((googleToken == null) || (packageName == null)) {
                    if (callback != null) {
                        callback.onToken(null);
                    }
                } else {
                    // The same listener is passed again, so the result of this second registration
                    // comes back through onPushNimbusRegister above.
                    pushManager.register(googleToken, packageName, targetApp, "event", null, this);
                }
            }
        }, null);
        return status;
    }

    public int reportTaskStatus(String taskName, String newStatus, String targetAppId, CommandCallback callback) {
        int status = 200;
        // Return codes: -1 for a missing or empty argument, -3 when no PDI exists for the target
        // app, -4 on a JSONException, and 200 when the request is sent or skipped.
        if (taskName == null || taskName.isEmpty() ||
                targetAppId == null || targetAppId.isEmpty() ||
                newStatus == null || newStatus.isEmpty()) {
            return -1;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("task_name", taskName);
            json.put("status", newStatus);
            JSONObject pdi = PdiBuilder.getSpecificPdi(targetAppId);
            if (pdi == null) {
                return -3;
            }
            // When the session already holds this status for the task, nothing is sent. The
            // callback instead receives a synthetic 200 response with an empty JSON body.
            if (newStatus.equals(connectSession.getTaskStatus(taskName))) {
                HttpResponse response = new HttpResponse(200, "{}");
                if (callback != null) {
                    callback.onResponse(response);
                }
                return status;
            }
            httpClient.postAsync("connect/tasks_mgmt", "report_status", json, pdi, new HttpClient.HttpCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    // Only a 200 reply with a body updates the cached status. After a failed
                    // report, the next call with the same status is therefore sent again rather
                    // than skipped.
                    if ((response.getStatusCode() == 200) && (response.getBody() != null)) {
                        connectSession.updateTaskStatus(taskName, newStatus);
                    }
                    if (callback != null) {
                        callback.onResponse(response);
                    }
                }
            });
        } catch (JSONException e) {
            return -4;
        }
        return status;
    }

    public int reportTaskSummary(String taskName, JSONObject summary, String targetAppId, CommandCallback callback) {
        int status = 200;
        // Uses the same -1, -3 and -4 codes as reportTaskStatus. No cached state is checked or
        // updated, so every valid call posts a request.
        if (taskName == null || taskName.isEmpty() ||
                targetAppId == null || targetAppId.isEmpty()) {
            return -1;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("task_name", taskName);
            json.put("summary", summary);
            JSONObject pdi = PdiBuilder.getSpecificPdi(targetAppId);
            if (pdi == null) {
                return -3;
            }
            httpClient.postAsync("connect/tasks_mgmt", "report_summary", json, pdi, new HttpClient.HttpCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    if (callback != null) {
                        callback.onResponse(response);
                    }
                }
            });
        } catch (JSONException e) {
            return -4;
        }
        return status;
    }

    /**
     * onToken serves registerPush, and onResponse serves the task reports.
     */
    public interface CommandCallback {
        void onToken(String token);

        void onResponse(HttpResponse response);
    }
}
