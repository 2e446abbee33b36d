package messaging;

/**
 * Told the outcome of a push registration: first the Google (FCM) token for a sender, then the push id the
 * connect cloud gave for it.
 */
public interface PushRegisterListener {
    void onPushGoogleRegister(String senderId, String token);

    void onPushNimbusRegister(String pushId);
}
