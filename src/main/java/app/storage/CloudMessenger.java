/*
 * Queues or cancels background jobs that carry cloud requests, and sends a request directly while
 * turning the server's reply into a single integer code. scheduleCloudMessage packs the method,
 * service, app id and payload into one JSON string, which is handed to a TaskScheduler one-off
 * task under a tag; cancelJob removes that task by the same tag. sendCloudMessage checks the
 * response in layers: the HTTP code first, then the result object, then the status field inside
 * it.
 */
package app.storage;

import android.content.Context;

import app.network.HttpClient;
import app.network.HttpResponse;

import com.bd.android.shared.scheduler.TaskScheduler;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudMessenger {

    final static String TAG = "";

    public static void cancelJob(Context context, String tag) {
        TaskScheduler scheduler = TaskScheduler.getInstance(context);
        scheduler.cancelOneOffTask(tag);
    }

    /**
     * If building the JSON throws, the exception is swallowed and no task is scheduled.
     */
    public static void scheduleCloudMessage(Context context, String taskTag, String service, String method, String appId, JSONObject payload) {
        try {
            JSONObject data = new JSONObject();
            data.put("method", method);
            data.put("service", service);
            data.put("app_id", appId);
            data.put("payload", payload);

            TaskScheduler scheduler = TaskScheduler.getInstance(context);
            // The fourth argument is 15 minutes converted to seconds, which is 900.
            scheduler.scheduleOneOff(0, taskTag, data.toString(), TimeUnit.MINUTES.toSeconds(15), true, false);
        } catch (JSONException ignored) {

        }
    }

    /**
     * Returns -101 when there is no response or a JSONException is thrown, the HTTP code itself
     * when it is not 200, -108 when result or status is missing, 200 when the status matches, and
     * -4401 for any other status.
     */
    public static int sendCloudMessage(String cloudUrl, String service, JSONObject payload, JSONObject headers) {
        int err = -101;

        HttpClient cloudCommunicator = new HttpClient();
        HttpResponse ri = cloudCommunicator.sendRequest(cloudUrl, service, payload, headers);
        if (ri != null) {
            err = ri.getResponseCode();
            if (err == 200) {
                try {
                    JSONObject responseJson = ri.getResponseJson();
                    if (responseJson == null || !responseJson.has("result")) {
                        err = -108;
                        BdUtils.logError(TAG, " return sendCloudMessage E_MALFORMED_SERVER_RESPONSE");
                        return err;
                    }

                    responseJson = ri.getResultJson();
                    if(responseJson == null || !responseJson.has("status")) {
                        err = -108;
                        BdUtils.logError(TAG, " return sendCloudMessage E_MALFORMED_SERVER_RESPONSE");
                        return err;
                    }

                    Object status = responseJson.get("status");

                    // The status passes when it is a String equal to the literal here or an
                    // Integer equal to 0; a number of another type, such as a Long 0, falls
                    // through to -4401.
                    if( (status instanceof String && status.equals("")) ||
                            (status instanceof Integer && ((int)status) == 0)) {
                        BdUtils.logInfo(TAG, " return sendCloudMessage HTTP_OK");
                        return HttpURLConnection.HTTP_OK;
                    }
                    else {
                        BdUtils.logInfo(TAG, " return sendCloudMessage STATUS_NOT_OK");
                        return -4401;
                    }
                } catch (JSONException e) {
                    err = -101;
                    BdUtils.logError(TAG, " return sendCloudMessage E_UNKNOWN_COMMUNICATION_PROBLEM");
                }
            } else {
                BdUtils.logError(TAG, " return sendCloudMessage ri.ErrorType = " + ri.getResponseCode());
            }
        }

        return err;
    }

}
