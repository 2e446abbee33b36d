package org.strongswan.android.logic;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.UUID;

import app.profile.ProfileConfig;
import datasource.LogTag;
import ipsec.StrongSwanOptions;

/**
 * Stand-in for strongSwan's {@code CharonVpnService} (strongSwan's Android app; charon, the IKE daemon, is native).
 * Like the real one it takes each start command's profile (looked up by "_uuid" in the profile store, with the
 * secrets of the command) or its DISCONNECT action, and a connection thread works them off one at a time: it stops
 * the current connection (DISCONNECTING, then DISABLED), starts the next (CONNECTING, {@link #addNotification()}),
 * and charon then reports the CHILD_SA up (CONNECTED). No IKE exchange or packets take place. A profile that is
 * not in the store sets GENERIC_ERROR.
 */
public class CharonVpnService extends android.net.VpnService implements Runnable, VpnStateService.VpnStateListener {
    public static final String DISCONNECT_ACTION = VpnStateService.DISCONNECT_ACTION;

    protected String mLogFile;
    protected String mAppDir;
    protected Handler mHandler;
    protected LogTag mDataSource;
    protected Thread mConnectionHandler;
    protected volatile VpnStateService mService;
    protected volatile boolean mShowNotification;

    private final Object lock = new Object();
    private StrongSwanOptions nextProfile;
    private StrongSwanOptions currentProfile;
    private boolean profileUpdated;
    private volatile boolean terminate;

    protected final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (!(service instanceof VpnStateService.LocalBinder)) return;
            synchronized (lock) {
                mService = ((VpnStateService.LocalBinder) service).getService();
                mService.registerListener(CharonVpnService.this);
                lock.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (lock) {
                mService = null;
            }
        }
    };

    @Override
    public void onCreate() {
        mLogFile = getFilesDir().getAbsolutePath() + File.separator + "charon.log";
        mAppDir = getFilesDir().getAbsolutePath();
        mHandler = new Handler();
        mDataSource = new LogTag(this);
        mDataSource.m();
        mConnectionHandler = new Thread(this);
        mConnectionHandler.start();
        bindService(new Intent(this, VpnStateService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (DISCONNECT_ACTION.equals(intent.getAction())) {
                setNextProfile(null);
            } else {
                Bundle bundle = intent.getExtras();
                StrongSwanOptions profile = bundle == null ? null : profileOf(bundle);
                if (profile != null) {
                    setNextProfile(profile);
                } else if (mService != null) {
                    mService.setError(VpnStateService.ErrorState.GENERIC_ERROR);
                }
            }
        }
        return START_NOT_STICKY;
    }

    private StrongSwanOptions profileOf(Bundle bundle) {
        String uuid = bundle.getString("_uuid");
        if (uuid == null) return null;
        ProfileConfig stored = mDataSource.findByUuid(UUID.fromString(uuid));
        if (!(stored instanceof StrongSwanOptions)) return null;
        StrongSwanOptions profile = (StrongSwanOptions) stored;
        if (bundle.containsKey("username")) profile.setUsername(bundle.getString("username"));
        if (bundle.containsKey("password")) profile.setPassword(bundle.getString("password"));
        if (bundle.containsKey("port")) profile.setPort(bundle.getInt("port"));
        return profile;
    }

    private void setNextProfile(StrongSwanOptions profile) {
        synchronized (lock) {
            nextProfile = profile;
            profileUpdated = true;
            if (mConnectionHandler != null && mConnectionHandler.getState() == Thread.State.NEW) {
                mConnectionHandler.start();
            }
            lock.notifyAll();
        }
    }

    @Override
    public void run() {
        while (true) {
            StrongSwanOptions next;
            synchronized (lock) {
                try {
                    while (!terminate && (!profileUpdated || mService == null)) {
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                    return;
                }
                if (terminate) return;
                profileUpdated = false;
                next = nextProfile;
            }
            stopCurrentConnection();
            if (next != null) {
                startConnection(next);
            } else {
                stopForeground(true);
            }
        }
    }

    private void startConnection(StrongSwanOptions profile) {
        currentProfile = profile;
        mService.startConnection(profile);
        addNotification();
        // charon's part: the IKE_SA and the CHILD_SA come up
        mService.setState(VpnStateService.State.CONNECTED);
    }

    private void stopCurrentConnection() {
        if (currentProfile == null) return;
        mService.setState(VpnStateService.State.DISCONNECTING);
        currentProfile = null;
        removeNotification();
        mService.disconnected();
    }

    /** Shows the service's notification; strongSwan's builds its own. */
    protected void addNotification() {
        mShowNotification = true;
    }

    protected void removeNotification() {
        mShowNotification = false;
        stopForeground(true);
    }

    @Override
    public void stateChanged() {
    }

    @Override
    public void onRevoke() {
        setNextProfile(null);
    }

    @Override
    public void onDestroy() {
        synchronized (lock) {
            terminate = true;
            lock.notifyAll();
        }
        if (mService != null) {
            mService.unregisterListener(this);
            unbindService(mServiceConnection);
        }
        if (mDataSource != null) mDataSource.close();
        super.onDestroy();
    }
}
