package connect.events;

import messaging.PushUnregisterListener;

public final class EventLogger implements PushUnregisterListener {
    private final DeviceSyncClient.MessageSink sink;

    /**
     * @param sink where messages are written; may be null, which drops them.
     * @see #onPushUnregister(String)
     */
    public EventLogger(DeviceSyncClient.MessageSink sink) {
        this.sink = sink;
    }

    @Override
    public final void onPushUnregister(String msg) {
        // A null sink makes dispatch write nothing, so the message is dropped.
        DeviceSyncClient.log(sink, msg);
    }
}
