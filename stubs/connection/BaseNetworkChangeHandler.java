package connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.Objects;

import openvpn.VpnStatus;

/**
 * Stand-in for OpenVPN for Android's {@code DeviceStateReceiver}: follows connectivity and screen broadcasts and
 * pauses, resumes or re-points the tunnel through its management. {@code reportedState} is the network's state
 * (what {@link #currentState()} returns), {@code connectionState} the screen's; losing the network waits
 * {@link #DISCONNECT_WAIT_MS} before pausing.
 */
public class BaseNetworkChangeHandler extends BroadcastReceiver implements VpnStatus.ByteCountListener {
    public enum State { SHOULDBECONNECTED, PENDINGDISCONNECT, DISCONNECTED }

    public static final long DISCONNECT_WAIT_MS = 20_000;

    protected final ConnectionManagement management;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected State reportedState = State.DISCONNECTED;
    protected State connectionState = State.SHOULDBECONNECTED;
    protected NetworkInfo lastNetworkInfo;

    protected final Runnable disconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (reportedState != State.PENDINGDISCONNECT) return;
            reportedState = State.DISCONNECTED;
            management.pause(ConnectionManagement.PauseReason.NO_NETWORK);
        }
    };

    public BaseNetworkChangeHandler(ConnectionManagement management) {
        this.management = management;
    }

    /** Takes the network state as it is now. */
    public void attach(Context context) {
        onNetworkChanged(context);
    }

    public State currentState() {
        return reportedState;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            onNetworkChanged(context);
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            connectionState = State.PENDINGDISCONNECT;
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            boolean wasPaused = connectionState == State.DISCONNECTED;
            connectionState = State.SHOULDBECONNECTED;
            if (wasPaused && reportedState == State.SHOULDBECONNECTED) management.resume();
        }
    }

    @SuppressWarnings("deprecation")
    protected NetworkInfo activeNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    protected boolean extrasEqual(String a, String b) {
        return Objects.equals(a, b);
    }

    @SuppressWarnings("deprecation")
    public void onNetworkChanged(Context context) {
        NetworkInfo info = activeNetworkInfo(context);
        if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
            boolean sameNetwork = lastNetworkInfo != null && lastNetworkInfo.getType() == info.getType()
                    && extrasEqual(lastNetworkInfo.getExtraInfo(), info.getExtraInfo());
            boolean pendingDisconnect = reportedState == State.PENDINGDISCONNECT;
            handler.removeCallbacks(disconnectRunnable);
            if (pendingDisconnect && sameNetwork) {
                management.networkChange(true);
            } else {
                if (connectionState == State.PENDINGDISCONNECT) connectionState = State.DISCONNECTED;
                if (pendingDisconnect || (lastNetworkInfo != null && !sameNetwork)) {
                    management.networkChange(sameNetwork);
                } else if (reportedState == State.DISCONNECTED && lastNetworkInfo != null) {
                    management.resume();
                }
                lastNetworkInfo = info;
            }
            reportedState = State.SHOULDBECONNECTED;
        } else if (info == null && reportedState == State.SHOULDBECONNECTED) {
            reportedState = State.PENDINGDISCONNECT;
            handler.postDelayed(disconnectRunnable, DISCONNECT_WAIT_MS);
        }
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
    }
}
