package com.lantavia.lambada.scanner.falx;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import core.AppContext;
import reporting.ErrorReporter;
import app.platform.Logger;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Client side of the binding to FalxScanService. It tracks connection state, rebinds after the
 * service dies while a bind is still wanted, and reports errors instead of throwing them.
 */
public class FalxConnection implements ServiceConnection {
    private final ReentrantLock lock = new ReentrantLock();
    private final Logger logger;
    private final String tag;
    private final ErrorReporter errorReporter;
    private ScanInterface scanInterface;

    private volatile boolean connected = false;
    private volatile boolean bindRequested = false;
    private volatile boolean errored = false;
    // Falx SDK version reported by the service
    private String version = null;

    /**
     * Passed to the service so it can report fatal errors and its own destruction back to this
     * process.
     */
    private final ScanCallback callback = new ScanCallback.ScanCallbackStub() {

        @Override
        public void onError(final String error) {
            handleScanError(error);
        }

        @Override
        public void onServiceDestroyed() {
            handleServiceDestroyed();
        }
    };

    /**
     * Create a service connection.
     *
     * @param logger        The logger.
     * @param errorReporter The error reporter.
     */
    FalxConnection(final Logger logger, final ErrorReporter errorReporter) {
        this.logger = logger;
        this.tag = this.logger.getTag(FalxConnection.class);
        this.errorReporter = errorReporter;
    }

    /**
     * Are we currently bound to the scan service?
     *
     * @return True if we are bound, false otherwise.
     */
    private boolean isConnected() {
        /*
         * Try to lock for minute. If it fails, than we can't continue
         * the scanning process and we should notify it.
         */
        try {
            // The lock is held by bind and unbind threads for up to a minute while they wait for a
            // state change, so this wait matches that upper bound.
            if (this.lock.tryLock(60000, TimeUnit.MILLISECONDS)) {
                try {
                    return this.connected && this.scanInterface != null;
                } finally {
                    this.lock.unlock();
                }
            } else {
                // A lock that cannot be taken within a minute is reported and treated as not
                // connected.
                this
                        .errorReporter
                        .report(
                                new IllegalStateException());

                return false;
            }
        } catch (final InterruptedException e) {
            this.errorReporter.report(e);
        }

        return false;
    }

    /**
     * Handle the service being destroyed.
     */
    private void handleServiceDestroyed() {
        this.logger.info(this.tag,
                "onServiceDestroyed");
        this.resetConnection();
        // Rebinds only when the caller still wants the service, so an unbind that is in progress
        // does not bring it back.
        if (this.bindRequested) {
            this.bind(AppContext.getInstance());
        }
    }

    /**
     * Reset the connection to the scan service.
     */
    private void resetConnection() {
        this.connected = false;
        this.scanInterface = null;
    }

    /**
     * Wait for the current connection state to change.
     *
     * @param waitConnected Wait for a connect state or for a disconnect state.
     */
    private void waitForState(final boolean waitConnected) {
        int waitingTime = 0;
        while (this.connected != waitConnected) {
            try {
                Thread.sleep(100);
                waitingTime += 100;

                // Give up after a minute of waiting

                if (waitingTime >= 60000) {
                    break;
                }
            } catch (final InterruptedException e) {
                this.errorReporter.report(e);
            }
        }
    }

    /**
     * Bind to the scan service.
     *
     * @param context The application context.
     */
    void bind(final AppContext context) {
        // Binding runs on its own thread because waitForState blocks for up to a minute and the
        // connection callbacks arrive on the main thread.
        final Thread bindThread = new Thread() {
            @Override
            public void run() {
                FalxConnection.this.lock.lock();
                try {
                    // A bind while already connected does nothing and leaves bindRequested as it
                    // was.
                    if (!FalxConnection.this.connected) {
                        FalxConnection.this.bindRequested = true;
                        final Intent bindIntent = new Intent(context,
                                FalxScanService.class);
                        context.bindService(bindIntent, FalxConnection.this,
                                Context.BIND_AUTO_CREATE);
                        FalxConnection.this.waitForState(true);
                    }
                } catch (final Exception e) {
                    FalxConnection.this.errorReporter.report(e);
                } finally {
                    FalxConnection.this.lock.unlock();
                }
            }
        };

        bindThread.start();
    }

    /**
     * Does the connection currently hold an error?
     *
     * @return True if an error was detected, false otherwise.
     */
    boolean hasError() {
        return this.errored;
    }

    /**
     * Returns null when the service is not usable. Once bindRequested is set, this is reported as
     * an illegal state.
     */
    ScanInterface acquireScanInterface() {
        // If there was an error, we have to wait until it is possible to rebind.
        if (this.errored) {
            // After a crash this blocks for up to a minute until onServiceConnected sets connected
            // again.
            this.waitForState(true);
        }
        if (!this.isConnected()) {
            if (bindRequested) {
                FalxConnection.this.errorReporter.report(
                        new IllegalStateException());
            }

            return null;
        }
        // Copied to a local because a disconnect on another thread can null the field between the
        // check and the return.
        final ScanInterface scanInterface = this.scanInterface;
        if (scanInterface == null) {
            FalxConnection.this.errorReporter.report(
                    new NullPointerException());

            return null;
        }
        return scanInterface;
    }

    String getVersion() {
        if (null == this.version) {
            this.logger.warn(this.tag,
                    "Tried to get Falx version before binding to the service");
        }

        return this.version;
    }

    /**
     * Handle a scan error.
     *
     * @param error The error.
     */
    void handleScanError(final String error) {
        this.errored = true;
        this.resetConnection();
    }

    /**
     * Unbind and destroy the service.
     *
     * @param context The application context.
     */
    void unbind(final AppContext context) {
        final Thread unbindThread = new Thread() {
            @Override
            public void run() {
                FalxConnection.this.lock.lock();
                try {
                    // Clears bindRequested before unbinding so the disconnect does not trigger an
                    // automatic rebind.
                    if (FalxConnection.this.connected) {
                        FalxConnection.this.bindRequested = false;
                        context
                                .unbindService(FalxConnection.this);
                        FalxConnection.this.resetConnection();
                    }
                } catch (final Exception e) {
                    FalxConnection.this.errorReporter.report(e);
                } finally {
                    FalxConnection.this.lock.unlock();
                }
            }
        };

        unbindThread.start();
    }

    boolean isBindRequested() {
        return this.bindRequested;
    }

    @Override
    public void onServiceConnected(final ComponentName name,
                                   final IBinder service) {
        this.logger.info(this.tag,
                "onServiceConnected");
        // A new connection clears any earlier error before the interface is published.
        this.errored = false;
        this.connected = true;
        this.scanInterface = ScanInterface.ScanInterfaceStub
                .asInterface(service);
        if (this.version == null) {
            try {
                this.version = this.scanInterface.getVersion();
            } catch (final RemoteException e) {
                this.errorReporter.report(e);
            }
        }

        try {
            // Registered on every connection because a restarted service process starts with no
            // callback.
            this.scanInterface.setCallback(this.callback);
        } catch (final RemoteException e) {
            this.errorReporter.report(e);
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        this.logger.info(this.tag,
                "onServiceDisconnected");
        // Treated the same as an explicit destroy, including a rebind while bindRequested is still
        // true.
        this.handleServiceDestroyed();
    }
}
