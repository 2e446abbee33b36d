package connection;

/**
 * Stand-in for OpenVPN for Android's {@code OpenVPNManagement} as the network watcher sees it: pausing and resuming
 * the tunnel and telling it of a network change.
 */
public interface ConnectionManagement {
    enum PauseReason { NO_NETWORK, USER_PAUSE, SCREEN_OFF }

    void pause(PauseReason reason);

    void resume();

    void networkChange(boolean sameNetwork);
}
