/*
 * Binds the scan service once per request and tracks live connections in two concurrent maps. One
 * is keyed by callback for cancelling, the other by request id for routing replies and unbinding.
 * A connection enters the maps only after the service connects, so lookups between bindScanService
 * and onServiceConnected find nothing. stopScan unbinds and removes the connection from both maps.
 */
package com.lantavia.scanner;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Messenger;

import java.util.concurrent.ConcurrentHashMap;

import app.storage.BdUtils;
import com.lantavia.scanner.server.ScanRequest;
import app.scan2.ScanCallback;

class ScanServiceManager<P extends ScanRequest> {
    Context context;
    Messenger messenger;
    Class serviceClass;

    /**
     * ConcurrentHashMap rejects null keys, which is why a connection without a listener is kept
     * only in the id map.
     */
    private ConcurrentHashMap<ScanCallback, ScanServiceConnection> connectionsByListener = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Integer, ScanServiceConnection> connectionsById = new ConcurrentHashMap<>();

    void removeConnection(ScanServiceConnection scanServiceConnection) {
        if (scanServiceConnection == null) {
            return;
        }

        ScanCallback scanCallback = scanServiceConnection.listener;
        if (scanCallback != null) {
            connectionsByListener.remove(scanCallback);
        }
        BdUtils.sendCrashUpload(Scanner.isInitialized() ? Scanner.getInstance().getLogger() : null, String.format("Removing request id %d from connection map", scanServiceConnection.request.requestId));
        connectionsById.remove(scanServiceConnection.request.requestId);
    }

    /**
     * Returns null, after logging, when the id is unknown, for example for a reply arriving after
     * stopScan removed the connection.
     */
    ScanCallback getListenerById(int requestId) {
        if (connectionsById.get(requestId) == null) {
            BdUtils.logException(Scanner.isInitialized() ? Scanner.getInstance().getLogger() : null, new Throwable("requestId not found in connection map :" + requestId));
            return null;
        }
        return connectionsById.get(requestId).listener;
    }

    ScanServiceConnection getConnection(int requestId) {
        return connectionsById.get(requestId);
    }

    public ConcurrentHashMap<Integer, ScanServiceConnection> getConnections() {
        // Returns a copy, so callers can iterate or change it without touching the live map.
        return new ConcurrentHashMap<>(connectionsById);
    }

    Messenger getMessenger() {
        return messenger;
    }

    void addConnection(ScanServiceConnection scanServiceConnection) {
        if (scanServiceConnection == null) {
            return;
        }
        ScanCallback scanCallback = scanServiceConnection.listener;
        if (scanCallback != null) {
            this.connectionsByListener.put(scanCallback, scanServiceConnection);
        }
        connectionsById.put(scanServiceConnection.request.requestId, scanServiceConnection);
    }

    /**
     * Unbinding does not trigger onServiceDisconnected, so removal is done here directly. An
     * unknown id skips the unbind, and removeConnection ignores the null.
     */
    void stopScan(int requestId) {
        ScanServiceConnection serviceConnection = getConnection(requestId);
        if (null != serviceConnection) {
            context.unbindService(serviceConnection);
        }
        BdUtils.sendCrashUpload(Scanner.isInitialized() ? Scanner.getInstance().getLogger() : null, String.format("Scan finished for request id %d", requestId));
        removeConnection(serviceConnection);
    }

    void bindScanService(P request, ScanCallback callback) {
        // The connection is not registered here; it adds itself when the service connects.
        ScanServiceConnection scanServiceConnection = new ScanServiceConnection<>(this, request, callback);
        Intent intent = new Intent(context, serviceClass);
        context.bindService(intent, scanServiceConnection, Context.BIND_AUTO_CREATE);
    }

    void cancelScan(ScanCallback scanCallback) {
        // A callback that is unknown or not yet connected makes this a no-op.
        ScanServiceConnection scanServiceConnection = connectionsByListener.get(scanCallback);
        if (scanServiceConnection != null) {
            scanServiceConnection.cancel();
        }
    }

    public ScanServiceManager(Context context, Handler handler, Class serviceClass) {
        this.context = context;
        this.messenger = new Messenger(handler);
        this.serviceClass = serviceClass;
    }
}
