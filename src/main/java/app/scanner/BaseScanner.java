package app.scanner;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import app.lambada.DeviceMonitor;
import app.request.RequestSettings;
import cloud.CloudCommException;
import cloud.DispatchClient;
import core.AppContext;

/**
 * Base of the scanners that ask a cloud for a verdict on an item of type T: the device data sent
 * with every request, and the request itself (JSON body through DispatchClient).
 */
public abstract class BaseScanner<T> {
    private final AppContext appContext;
    private final Environment environment = new Environment();

    protected BaseScanner(AppContext appContext) {
        this.appContext = appContext;
    }

    protected AppContext getAppContext() {
        return appContext;
    }

    protected Environment getEnvironment() {
        return environment;
    }

    /**
     * The cloud's answer, null when it gave none or could not be reached.
     */
    protected JSONObject sendRequest(JSONObject payload, String endpoint, String server, RequestSettings settings) {
        DispatchClient client = DispatchClient.getInstance(appContext, server, true);
        byte[] body = payload.toString().getBytes();
        try {
            return settings.isRetry() ? client.postWithRetry(endpoint, body, false) : client.post(endpoint, body);
        } catch (CloudCommException e) {
            appContext.reportException(e);
            return null;
        }
    }

    public class Environment {
        public JSONObject getDeviceData() throws JSONException {
            JSONObject data = new JSONObject();
            data.put("id", DeviceMonitor.getInstance().getDeviceIdentifier());
            data.put("sdk", Build.VERSION.SDK_INT);
            data.put("model", Build.MODEL);
            data.put("pkg", appContext.getPackageName());
            return data;
        }
    }
}
