package com.velvivia.wireguard.android.backend;

/**
 * Stand-in for WireGuard's {@code BackendException}: why the backend could not change a tunnel's state.
 */
public class WireGuardBackendException extends Exception {
    public enum Reason { VPN_NOT_AUTHORIZED, UNABLE_TO_START_VPN, TUNNEL_MISSING_CONFIG }

    private final Reason reason;

    public WireGuardBackendException(Reason reason) {
        super(reason.name());
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
