/*
 * Bound service that runs scans for a client that talks to it through a Messenger. Message 0 sets
 * up the network client, 1 starts a FalxScanTask on a shared cached pool, 2 cancels a task, and
 * 1005 passes a client result to a running task. Tasks are kept in activeScans by requestId. Each
 * task gets a FalxScanListener that sends results, errors (1003) and legacy-scan requests (1004)
 * to the reply Messenger. The scan engine is built in onCreate with the static sdkConfig and
 * destroyed in onDestroy.
 */
package com.lantavia.scanner.server;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.lantavia.antimalware.falx.BDAVException;
import com.lantavia.antimalware.falx.BDAVSDK;

import app.ipc.IpcMessage;
import app.network.HttpClient;
import crash.CrashReporter;
import app.scan2.ScanResult2;
import app.storage.BdUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BDFalxService extends Service {
    /**
     * Static, so every instance of the service shares one pool; a cached pool lets several scans
     * run at the same time.
     */
    private static ExecutorService workerPool = Executors.newCachedThreadPool();
    private static CrashReporter sdkConfig;

    private BDAVSDK sdk;

    Messenger messenger = new Messenger(new FalxMessageHandler());
    /**
     * Taken from the latest start message; it must be set before startScan builds the listener,
     * which receives this value.
     */
    Messenger replyMessenger;
    /**
     * Maps requestId to its task so that stop and legacy-response messages can find it.
     */
    private ConcurrentHashMap<Integer, FalxScanTask> activeScans = new ConcurrentHashMap();

    private void initAntimalwareProcess(String nimbusId){
        BdUtils.logInfo("LOG_GEO" , "LOG_GEO: BDFalxService initAntimalwareProcess with nimbusId=" + nimbusId);
        HttpClient.init(this, nimbusId);
    }

    private void deliverScanResult(int requestId, ScanResult2 result){
        // A result for a requestId with no task is dropped.
        FalxScanTask task = activeScans.get(requestId);
        if(task != null){
            task.queueLegacyResult(result);
        }
    }

    private void startScan(ScanRequest request) {
        FalxScanListener listener = new FalxScanListener(BDFalxService.this, request.requestId, replyMessenger);
        FalxScanTask task = new FalxScanTask(BDFalxService.this, request, listener);

        // For example, type 1 with targets [a, b] scans only a, type 6 scans both a and b, and
        // type 3 passes no targets. Types 1, 2 and 7 read the first element, so they need a
        // non-empty target list.
        switch (request.scanType) {
            // scan types working on the first target only
            case 1:
            case 2:
            case 7: {
                task.executeOnExecutor(workerPool, new String[]{request.target.get(0)});
                break;
            }
            // scan types without explicit targets
            case 3:
            case 4:
            case 5: {
                task.executeOnExecutor(workerPool, new String[]{});
                break;
            }
            // scan type working on all targets
            case 6: {
                task.executeOnExecutor(workerPool, request.target.toArray(new String[request.target.size()]));
                break;
            }
        }

        // The task is recorded after it has been submitted; when startScan and deliverScanResult
        // are both reached from handleMessage on the same thread, a later 1005 message for this id
        // finds the entry.
        activeScans.put(request.requestId, task);
    }

    private void stopScan(int requestId) {
        FalxScanTask task = activeScans.get(requestId);
        if (task != null) {
            // cancel(true) also interrupts the worker thread if the task is already running.
            task.cancel(true);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        BdUtils.logInfo("ScannerFalx", "onBind done");
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // new start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when a client binds again.
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The engine gets whatever sdkConfig holds at the moment the service is created.
        sdk = new BDAVSDK(this, sdkConfig);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(sdk != null) {
            try {
                // A failure while destroying the engine is ignored so that onDestroy completes.
                sdk.destroy();
            } catch (BDAVException ignored) {}
        }
    }

    class FalxMessageHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case 0: {
                    BDFalxService.this.initAntimalwareProcess(bundle.getString("nimbus_id"));
                    break;
                }
                case 1:
                    // Stored before startScan because the listener takes replyMessenger when it is
                    // constructed.
                    BDFalxService.this.replyMessenger = msg.replyTo;
                    ScanRequest request = new ScanRequest(bundle);
                    BdUtils.sendCrashUpload(BDFalxService.getSdkConfig(), String.format(Locale.ENGLISH, "BDFalxService MSG_START_SCAN for %d", request.requestId));
                    BDFalxService.this.startScan(request);
                    break;
                case 2:
                    // Only the requestId of the stop request is used.
                    IpcMessage request1 = new ScanRequest(bundle);
                    BdUtils.sendCrashUpload(BDFalxService.getSdkConfig(), String.format(Locale.ENGLISH, "BDFalxService MSG_STOP_SCAN for %d", request1.requestId));
                    BDFalxService.this.stopScan(request1.requestId);
                    break;
                case 1005: {
                    // The response bundle carries the request id and a result, which goes into the
                    // matching task's legacy result queue.
                    ScanResponse response = new ScanResponse(bundle);
                    BdUtils.sendCrashUpload(BDFalxService.getSdkConfig(), String.format(Locale.ENGLISH, "BDFalxService MSG_LEGACY_SCAN_RESPONSE for %d", response.requestId));
                    BDFalxService.this.deliverScanResult(response.requestId, response.result);
                    break;
                }
                default:
                    // Unknown codes fall through to Handler's default handling.
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Adds error and legacy-scan callbacks to the base scan callbacks; FalxScanListener implements
     * both by sending messages to the client.
     */
    public interface FalxScanCallback extends BDScanService.ScanCallback {
        void onScanError(Throwable ex, String sha256, ArrayList<String> target, int scanType);

        void onLegacyScan(ArrayList<String> target);
    }

    public static class FalxScanListener extends BDScanService.MessengerScanListener implements FalxScanCallback {
        FalxScanListener(Context context, int requestId, Messenger replyMessenger) {
            super(context, requestId, replyMessenger);
        }

        @Override
        public void onScanError(Throwable ex, String sha256, ArrayList<String> target, int scanType) {
            // Code 1003 carries the exception as a Serializable, the hash under the last_file_md5
            // key, the targets, the scan type and this process's pid.
            Message reply = Message.obtain(null, 1003, 0, 0);
            Bundle replyBundle = new Bundle();

            replyBundle.putInt("request_id", requestId);
            replyBundle.putSerializable("exception", ex);
            replyBundle.putString("last_file_md5", sha256);
            replyBundle.putStringArrayList("target", target);
            replyBundle.putInt("scan_type", scanType);

            replyBundle.putInt("PID", android.os.Process.myPid());
            reply.setData(replyBundle);

            try {
                // A failed send is only logged, and the client does not receive this error.
                replyMessenger.send(reply);
            } catch (RemoteException e) {
                BdUtils.logError("ScannerFalx", "revertScanner: RemoteException" + Log.getStackTraceString(e));
            }
        }

        @Override
        public void onLegacyScan(ArrayList<String> target) {
            // Code 1004 sends the request id and the target list to the client.
            Message reply = Message.obtain(null, 1004, 0, 0);
            Bundle replyBundle = new Bundle();


            replyBundle.putInt("request_id", requestId);
            replyBundle.putStringArrayList("target", target);
            reply.setData(replyBundle);

            try {
                replyMessenger.send(reply);
            } catch (RemoteException e) {
                BdUtils.logError("ScannerFalx", "legacyScan: RemoteException" + Log.getStackTraceString(e));
            }
        }


    }

    /**
     * These static forwarders let other classes in the package call the service's private methods
     * on a given instance.
     */
    static void initAntimalwareFromMessage(BDFalxService instance, String nimbusId) {
        instance.initAntimalwareProcess(nimbusId);
    }

    static void deliverScanResultFromMessage(BDFalxService instance, int requestId, ScanResult2 result) {
        instance.deliverScanResult(requestId, result);
    }

    static void startScanFromMessage(BDFalxService instance, ScanRequest request) {
        instance.startScan(request);
    }

    static void stopScanFromMessage(BDFalxService instance, int requestId) {
        instance.stopScan(requestId);
    }

    static CrashReporter currentSdkConfig() {
        return getSdkConfig();
    }

    public static CrashReporter getSdkConfig() {
        return BDFalxService.sdkConfig;
    }
}
