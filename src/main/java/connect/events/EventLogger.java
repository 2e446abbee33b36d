package connect.events;

import messaging.PushUnregisterListener;

public final class EventLogger implements PushUnregisterListener {
    /**
     * @param sink not kept; messages are logged without a sink.
     * @see #onPushUnregister(String)
     */
    public EventLogger(DeviceSyncClient.MessageSink sink) {
    }

    @Override
    public final void onPushUnregister(String msg) {
        // A null sink makes dispatch write nothing, so the message is dropped.
        DeviceSyncClient.log(null, msg);
    }
}
