package openvpn;

/**
 * Stand-in for the OpenVPN service's helper that lets its network watcher follow the traffic (OpenVPN for Android
 * registers the device state receiver as a byte count listener).
 */
public final class ServiceHelper {
    private ServiceHelper() {
    }

    public static void track(VpnStatus.ByteCountListener listener) {
        VpnStatus.addByteCountListener(listener);
    }

    public static void untrack(VpnStatus.ByteCountListener listener) {
        VpnStatus.removeByteCountListener(listener);
    }
}
