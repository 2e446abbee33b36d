package profiles;

/**
 * Stand-in for the OpenVPN profile options the app's OpenVPN service reads (OpenVPN for Android's profile, as the
 * module extends it): reconnect on another network, and the override of the MTU on mobile networks.
 */
public interface OpenVpnProfile {
    boolean getReconnectOnDifferentNetwork();

    /** Whether the MTU is overridden on mobile networks. */
    boolean getFirstCheck();
}
