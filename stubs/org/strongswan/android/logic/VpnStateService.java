package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import ipsec.StrongSwanOptions;

/**
 * Stand-in for strongSwan's {@code VpnStateService} (strongSwan's Android app): the bound service that holds the
 * state of the IKEv2 connection (set by charon's VPN service) and tells its listeners of every change on the main
 * thread. {@link #connect} hands the profile to charon's service; {@link #disconnect} asks it to stop.
 */
public class VpnStateService extends Service {
    public static final String DISCONNECT_ACTION = "org.strongswan.android.CharonVpnService.DISCONNECT";

    public enum State { DISABLED, CONNECTING, CONNECTED, DISCONNECTING }

    public enum ErrorState {
        NO_ERROR, AUTH_FAILED, PEER_AUTH_FAILED, LOOKUP_FAILED, UNREACHABLE, GENERIC_ERROR, PASSWORD_MISSING,
        CERTIFICATE_UNAVAILABLE
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    /** Delay before charon retries a failed connection, growing with each retry. */
    public static class RetryTimeoutProvider {
        private int retry;

        public void reset() {
            retry = 0;
        }

        public long getTimeout() {
            return Math.min(120_000L, 2_000L << Math.min(retry++, 6));
        }
    }

    private final IBinder binder = new LocalBinder();
    private final List<VpnStateListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private State state = State.DISABLED;
    private ErrorState error = ErrorState.NO_ERROR;
    private long retryTimeout;

    protected StrongSwanOptions mProfile;
    protected final RetryTimeoutProvider mTimeoutProvider = new RetryTimeoutProvider();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void registerListener(VpnStateListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(VpnStateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public State getState() {
        return state;
    }

    public ErrorState getErrorState() {
        return error;
    }

    public StrongSwanOptions getProfile() {
        return mProfile;
    }

    /** Starts charon's VPN service with the profile's uuid and secrets. */
    public void connect(Bundle profileInfo, boolean fromScratch) {
        Intent intent = new Intent(this, CharonVpnService.class);
        if (fromScratch) {
            mTimeoutProvider.reset();
        } else if (profileInfo != null) {
            profileInfo.putBoolean("retry", true);
        }
        if (profileInfo != null) intent.putExtras(profileInfo);
        startService(intent);
    }

    public void disconnect() {
        resetRetryTimer();
        setError(ErrorState.NO_ERROR);
        startService(new Intent(this, CharonVpnService.class).setAction(DISCONNECT_ACTION));
    }

    public void reconnect() {
        if (mProfile == null) return;
        Bundle bundle = new Bundle();
        bundle.putString("_uuid", mProfile.getUuid().toString());
        connect(bundle, false);
    }

    protected void resetRetryTimer() {
        retryTimeout = 0;
    }

    public long getRetryTimeout() {
        return retryTimeout;
    }

    protected void setError(ErrorState error) {
        this.error = error;
        notifyListeners();
    }

    /** Called by charon's service when it starts on a profile. */
    public void startConnection(StrongSwanOptions profile) {
        mProfile = profile;
        error = ErrorState.NO_ERROR;
        state = State.CONNECTING;
        notifyListeners();
    }

    /** Called by charon's service as the connection comes up or goes down. */
    public void setState(State state) {
        this.state = state;
        if (state == State.CONNECTED) mTimeoutProvider.reset();
        notifyListeners();
    }

    /** Called by charon's service once it stopped. */
    public void disconnected() {
        state = State.DISABLED;
        notifyListeners();
    }

    /** Called by charon's service on a failed connection: a retry is scheduled after the provider's timeout. */
    public void setErrorAndRetry(ErrorState error) {
        retryTimeout = mTimeoutProvider.getTimeout();
        setError(error);
    }

    private void notifyListeners() {
        handler.post(() -> {
            List<VpnStateListener> copy;
            synchronized (listeners) {
                copy = new ArrayList<>(listeners);
            }
            for (VpnStateListener listener : copy) {
                listener.stateChanged();
            }
        });
    }
}
