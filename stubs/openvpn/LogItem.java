package openvpn;

import android.content.Context;

/**
 * Stand-in for OpenVPN for Android's {@code LogItem}: one line of the tunnel's log.
 */
public class LogItem {
    private final String message;
    private final long time = System.currentTimeMillis();

    public LogItem(String message) {
        this.message = message;
    }

    public String getString(Context context) {
        return message;
    }

    public long getLogtime() {
        return time;
    }
}
