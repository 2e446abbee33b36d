package com.velvivia.wireguard.android.backend;

/**
 * Stand-in for WireGuard's {@code com.wireguard.android.backend.Tunnel} (wireguard-android, renamed here): the
 * object a backend brings up and down, told of each state change.
 */
public interface Tunnel {
    enum State { DOWN, TOGGLE, UP }

    String getName();

    void onStateChange(State newState);
}
