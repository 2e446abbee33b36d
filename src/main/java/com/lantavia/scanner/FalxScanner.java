/*
 * Runs scans through BDFalxService instead of the base service, and falls back to a plain
 * BaseScanner when that service fails. revertScanner reports the fallback, stops every open
 * connection, kills the given process and posts a RevertTask to the main thread. The task polls
 * until the process is gone, then replays each pending request on a new BaseScanner that inherits
 * this scanner's progress timers. runLegacyScan is a separate path: it scans with a BaseScanner
 * and sends the results back to BDFalxService through a Messenger.
 */
package com.lantavia.scanner;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import app.network.HttpClient;
import app.scan2.ScanCallback;
import app.scan2.ScanResult2;
import app.storage.BdUtils;

import com.lantavia.scanner.server.BDFalxService;
import com.lantavia.scanner.server.ScanRequest;
import com.lantavia.scanner.server.ScanResponse;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class FalxScanner extends BaseScanner {
    private Handler handler = new Handler(Looper.getMainLooper());
    private BaseScanner legacyScanner = null;
    /**
     * Returned by getScanType, and so sent in every ScanRequest from this scanner.
     */
    int scanType = 7;

    FalxScanner(Context context) {
        super(context);
    }

    /**
     * Results are forwarded only after binding BDFalxService. First comes a message with what 0
     * carrying the nimbus id, then one message with what 1005 per result wrapping a ScanResponse
     * tagged with requestId, then the service is unbound. A failed send is logged, and the
     * remaining messages still go out.
     */
    void runLegacyScan(final ArrayList<String> paths, final int requestId) {
        BdUtils.logInfo("ScannerFalx", "Starting legacy scanning...");
        BdUtils.sendCrashUpload(Scanner.getInstance().getLogger(), "Starting legacy scan...");
        BaseScanner localScanner = new BaseScanner(context);
        localScanner.scanFiles(paths, new ScanCallback() {
            @Override
            public void onResults(final ArrayList<ScanResult2> results) {
                BdUtils.logInfo("ScannerFalx", "Returned from legacy scanning...");

                ServiceConnection serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName className, IBinder service) {
                        Messenger messenger = new Messenger(service);
                        Message msg = Message.obtain(null, 0, 0, 0);
                        Bundle data = new Bundle();
                        data.putString("nimbus_id", HttpClient.getNimbusId());
                        msg.setData(data);
                        try {
                            BdUtils.logInfo("LOG_GEO", "LOG_GEO: ScannerFalx-ResponseScanFinished Send msg MSG_INIT_PROCESS with nimbus_id: " + HttpClient.getNimbusId());
                            messenger.send(msg);
                        } catch (RemoteException e) {
                            if (BdUtils.isDebugEnabled()) {
                                e.printStackTrace();
                            }
                        }
                        for (ScanResult2 result : results) {
                            ScanResponse response = new ScanResponse(requestId, result);
                            Message handlerMessage = Message.obtain(null, 1005, 0, 0);
                            handlerMessage.setData(response.toBundle());
                            try {
                                messenger.send(handlerMessage);
                            } catch (RemoteException e) {
                                BdUtils.logError("ScannerFalx", "onServiceConnected: ResponseScanFinished messenger.send() RemoteException");
                                BdUtils.logError("ScannerFalx", Log.getStackTraceString(e));
                            }

                        }
                        BdUtils.logInfo("ScannerFalx", "onServiceConnected: mContext.unbindService(this)");
                        // Unbinding inside onServiceConnected makes each delivery of results a
                        // one-shot connection.
                        context.unbindService(this);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName className) {
                        BdUtils.logInfo("ScannerFalx", "onServiceDisconnected ResponseScanFinished");
                    }
                };

                Intent falxServiceIntent = new Intent(context, BDFalxService.class);
                context.bindService(falxServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }

            @Override
            public void onProgress(int resultCode, String tag, int tickCount) {
            }
        });
    }

    /**
     * Order matters: connections are stopped before the process is killed, and replay waits in
     * RevertTask until the process is really gone. The keys set is a live view of the connections
     * map, so RevertTask walks the same entries.
     */
    void revertScanner(Throwable throwable, String crashFingerprint, ArrayList<String> paths, int pid, int key, int requestType) {
        BdUtils.sendCrashUpload(Scanner.getInstance().getLogger(), "Reverting scanner...");
        Scanner.getInstance().fallbackToLegacy(throwable, crashFingerprint);

        ConcurrentHashMap<Integer, ScanServiceConnection> connections = getServiceConnector().getConnections();
        Set<Integer> keys = connections.keySet();

        for (int connectionId : keys) {
            getServiceConnector().stopScan(connectionId);
        }

        android.os.Process.killProcess(pid);

        Runnable revertTask = new RevertTask(pid, keys, connections, key, paths, requestType, getTimers());
        handler.post(revertTask);
    }

    /**
     * Cancels on this scanner and on any replacement made by RevertTask, then drops the
     * replacement so later cancels reach only this instance.
     */
    @Override
    public void cancelScan(ScanCallback scanCallback) {
        super.cancelScan(scanCallback);
        if (legacyScanner != null) {
            legacyScanner.cancelScan(scanCallback);
            legacyScanner = null;
        }
    }

    @Override
    protected int getScanType() {
        return scanType;
    }

    @Override
    protected ScanServiceManager createServiceConnector() {
        return new ScanServiceManager<>(context, new ScanRevertHandler(context, this), BDFalxService.class);
    }

    /**
     * Holds what is needed to replay interrupted scans. key names the connection whose request is
     * replaced by paths, and scanMode chooses between a file scan and a database scan.
     */
    class RevertTask implements Runnable {
        int pid;
        Set<Integer> pids;
        ConcurrentHashMap connectors;
        int key;
        ArrayList<String> paths;
        int scanMode;
        private ConcurrentHashMap<ScanCallback, RepeatingTimer> listeners;

        RevertTask(int pid, Set<Integer> pids, ConcurrentHashMap connectors, int key, ArrayList<String> paths, int scanMode, ConcurrentHashMap<ScanCallback, RepeatingTimer> listeners) {
            this.pid = pid;
            this.pids = pids;
            this.connectors = connectors;
            this.key = key;
            this.paths = paths;
            this.scanMode = scanMode;
            this.listeners = listeners;
        }

        @Override
        public void run() {
            // Re-posts itself every 500 ms until no running process has the pid, so the
            // replacement scanner starts only after the old process has died.
            if (!isProcessGone(pid)) {
                handler.postDelayed(this, 500);
                return;
            }
            legacyScanner = new BaseScanner(context);
            // Need to initialize timers
            legacyScanner.restoreTimers(listeners);
            // The restored timers keep ticking for their listeners, while the empty lock stops
            // replayed scans from claiming the timing slot.
            legacyScanner.resetScanLock();
            for (int currentKey : pids) {
                ScanServiceConnection connection = (ScanServiceConnection) connectors.get(currentKey);
                ScanCallback baseCallback = connection.listener;

                ArrayList<String> scanTarget;
                // Example: with connections 3 and 8 and key 8, connection 8 rescans paths while
                // connection 3 rescans its own request target.
                if (key == currentKey) {
                    scanTarget = paths;
                } else {
                    ScanRequest request = (ScanRequest) connection.request;
                    scanTarget = request.target;
                }

                // A scanMode of 5, or a missing target, replays as a database scan.
                if (scanTarget != null && scanMode != 5) {
                    legacyScanner.scanFiles(scanTarget, baseCallback);
                } else {
                    legacyScanner.scanDatabase(baseCallback);
                }
            }
            // Clearing the map also empties pids, since pids is its key view, so this must come
            // after the loop.
            connectors.clear();
        }

        /**
         * Returns true when no running app process reported by ActivityManager has the pid.
         */
        boolean isProcessGone(int pid) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo appProcessInfo : am.getRunningAppProcesses()) {
                if (appProcessInfo.pid == pid) {
                    return false;
                }
            }
            return true;
        }
    }

}
