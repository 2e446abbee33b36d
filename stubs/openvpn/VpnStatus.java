package openvpn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for OpenVPN for Android's {@code VpnStatus}: the process-wide hub through which the OpenVPN service
 * reports its state, byte counts and log lines to whoever listens. A new state listener gets the last state at
 * once, as in the library.
 */
public final class VpnStatus {
    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    public interface LogListener {
        void newLog(LogItem logItem);
    }

    private static final List<StateListener> STATE_LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> BYTE_LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<LogListener> LOG_LISTENERS = new CopyOnWriteArrayList<>();

    private static String lastState = "NOPROCESS";
    private static String lastMessage = "";
    private static int lastResId;
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static long totalIn;
    private static long totalOut;

    private VpnStatus() {
    }

    public static void addStateListener(StateListener listener) {
        if (!STATE_LISTENERS.contains(listener)) {
            STATE_LISTENERS.add(listener);
            listener.updateState(lastState, lastMessage, lastResId, lastLevel);
        }
    }

    public static void removeStateListener(StateListener listener) {
        STATE_LISTENERS.remove(listener);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        if (!BYTE_LISTENERS.contains(listener)) BYTE_LISTENERS.add(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        BYTE_LISTENERS.remove(listener);
    }

    public static void addLogListener(LogListener listener) {
        if (!LOG_LISTENERS.contains(listener)) LOG_LISTENERS.add(listener);
    }

    public static void removeLogListener(LogListener listener) {
        LOG_LISTENERS.remove(listener);
    }

    public static synchronized void updateStateString(String state, String message, int resId, ConnectionStatus level) {
        lastState = state;
        lastMessage = message;
        lastResId = resId;
        lastLevel = level;
        for (StateListener listener : STATE_LISTENERS) {
            listener.updateState(state, message, resId, level);
        }
    }

    public static synchronized void updateByteCount(long in, long out) {
        long diffIn = in - totalIn;
        long diffOut = out - totalOut;
        totalIn = in;
        totalOut = out;
        for (ByteCountListener listener : BYTE_LISTENERS) {
            listener.updateByteCount(in, out, diffIn, diffOut);
        }
    }

    public static void logInfo(String message) {
        LogItem item = new LogItem(message);
        for (LogListener listener : LOG_LISTENERS) {
            listener.newLog(item);
        }
    }

    public static void logException(Exception e) {
        logInfo("Error: " + e);
    }

    public static String getLastState() {
        return lastState;
    }
}
