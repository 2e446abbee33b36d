package app.control.zenlavex;

import accessibility.AccessibilityMonitor;

import cloud.CloudCommException;
import cloud.DispatchClient;
import cloud.MessageCategory;

import core.AppContext;

import reporting.ErrorReporter;

import app.platform.Logger;

import app.lambada.DeviceMonitor;

import app.storage.NetworkUtils;

import app.version.AppVersionProvider;
import policy.ConnectionPolicy;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

import rcs.RcsAppsManager;

/**
 * Sends the current control state to the server and applies whatever config comes back.
 */
public class ControlSyncTask {
    private final Logger logger = Logger.getInstance();
    private final String tag = logger.getTag(this);

    private final ReentrantLock lock = new ReentrantLock();
    private final AppContext context;
    private final ZenlaVexControl control;

    public ControlSyncTask(AppContext context, ZenlaVexControl control) {
        this.context = context;
        this.control = control;
    }

    /**
     * A JSON failure is reported and the payload is sent with the fields it already has.
     */
    private JSONObject buildPayload() {
        final JSONObject payload = new JSONObject();
        try {
            payload.put("s", MessageCategory.CONTROL.getCode());
            payload.put("d", DeviceMonitor.getInstance().getDeviceIdentifier());
            payload.put("v", AppVersionProvider.getVersion());

            payload.put("cs", true);
            payload.put("cpe", ConnectionPolicy.getPolicy(context));
            payload.put("acc", AccessibilityMonitor.getInstance().isActive());
            payload.put("sensors", control.getSensorsMask());
            payload.put("rcs_h", RcsAppsManager.getInstance().getAppsHash());
        } catch (JSONException jEx) {
            ErrorReporter.getInstance().report(jEx);
        }

        return payload;
    }
    
    /**
     * A null response or a communication error leaves the current settings as they are.
     */
    private void postPayload(JSONObject configJson) {
        final DispatchClient client = DispatchClient.getInstance(context, "https://api.example", true);
        try {
            final JSONObject response = client.post("lambada_url_control", configJson.toString().getBytes());

            if(response == null) {
                return;
            }

            control.applyConfig(response);
        } catch (CloudCommException e) {
            return;
        }
    }

    /**
     * Returns immediately with no network or when another thread already holds the lock, so calls
     * never wait and are never queued.
     */
    public void trySync() {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return;
        }

        // skip when a sync is already running
        if(!lock.tryLock()) {
            return;
        }

        try {
            final JSONObject configJson = buildPayload();
            postPayload(configJson);
        } finally {
            lock.unlock();
        }
    }
}
