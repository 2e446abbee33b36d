package connect.events;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

import app.network.HttpClient;
import app.storage.BdUtils;
import com.bd.android.connect.push.FcmManager;
import messaging.PushRegisterListener;

public class DeviceSyncClient {
    private static final String TAG = "c";

    private FcmManager pushManager = null;
    private HttpClient store = null;


    public DeviceSyncClient(Context context) {
        FcmManager.init(context);
        // FcmManager.init runs before requireInstance fetches the instance.
        pushManager = FcmManager.requireInstance();
        store = new HttpClient();
    }

    /**
     * @param sink    a HW agnostic way to pass through messages
     * @param message the event
     */
    public static void log(MessageSink sink, String message) {
        dispatch(sink, message);
    }

    /**
     * @param sink  where the message is written - it is optional and can be null
     * @param event the event message - will be passed as is
     */
    private static void dispatch(MessageSink sink, String event) {
        // The sink may be null, in which case the message is dropped.
        if (sink != null)
            sink.write(event);
    }

    public interface MessageSink {
        /**
         * Receives a message passed to {@link DeviceSyncClient#log(MessageSink, String)}.
         *
         * @param event the event message
         */
        void write(String event);
    }

    /**
     * Returns null for missing extras or an invalid event. Every parsed event is logged first,
     * including invalid ones.
     */
    public static ConnectEvent parsePushEvent(Bundle extras) {
        if (extras == null)
            return null;

        String appFields = extras.getString("app_fields");

        ConnectEvent event = new ConnectEvent(appFields);
        BdUtils.logInfo(TAG, "EventsManager parseBundle event: " + event);
        if (!event.isInvalid()) {
            return event;
        } else {
            return null;
        }
    }

    public static ConnectEvent parseMessage(Bundle extras) {
        return parsePushEvent(extras);
    }

    /**
     * Always returns 0, whatever the outcome of registration.
     */
    public int register(String nimbusId, String appId, JSONObject propMap, final RegisterCallback callback) {
        pushManager.handleNotification(nimbusId, new PushRegisterListener() {
            @Override
            public void onPushGoogleRegister(String googleToken, String nimbusIdToken) {
                // Registers only when both tokens are present, and reuses this listener as the
                // register callback.
                if (googleToken != null && nimbusIdToken != null)
                    getPushManager(DeviceSyncClient.this).register(googleToken, nimbusIdToken, appId, "event",
                            propMap, this);
            }

            @Override
            public void onPushNimbusRegister(String msg) {
            }
        }, null);
        return 0;
    }

    static FcmManager getPushManager(DeviceSyncClient client) {
        return client.pushManager;
    }

    /**
     * Always returns 0. The EventLogger receiving the result passes it on to sink.
     */
    public int unregister(String appId, String deviceId, JSONObject propMap, MessageSink sink) {
        pushManager.unregister(appId, deviceId, "event", propMap, new EventLogger(sink));
        return 0;
    }


    public int registerDevice(String nimbusId, String appId, JSONObject propMap, final RegisterCallback callback) {
        return register(nimbusId, appId, propMap, callback);
    }

    /**
     * Registers the "event" push topic of the app for the connect destination in propMap.
     */
    public int sync(String nimbusId, String appId, JSONObject propMap, final RegisterCallback callback) {
        return register(nimbusId, appId, propMap, callback);
    }

    public static interface RegisterCallback {

    }

}
