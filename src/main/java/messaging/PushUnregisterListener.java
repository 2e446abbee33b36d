package messaging;

/**
 * Told when a push registration has been removed from the connect cloud.
 */
public interface PushUnregisterListener {
    void onPushUnregister(String msg);

    default void onPushNimbusUnregister(String key) {
        onPushUnregister(key);
    }
}
