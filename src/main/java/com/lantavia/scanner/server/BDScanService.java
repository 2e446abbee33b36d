/*
 * Bound service that runs batch scans for a Messenger client. Message 0 sets up the network
 * client, 1 starts a BatchScanTask on a shared cached pool and records it by requestId, and 2
 * cancels the task and forgets it. MessengerScanListener turns scan callbacks into reply messages:
 * 3 for progress, 5 for each reportable result, 4 when the full result list is ready, and 6 when
 * the scan finishes. BDFalxService reuses this listener and the callback interface.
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

import com.lantavia.scanner.ScanUtils;

import app.network.HttpClient;
import scansdk.ScanProgressListener;
import app.scan2.ScanResult2;
import app.storage.BdUtils;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BDScanService extends Service{
    /**
     * Shared by every instance; a cached pool lets several batch scans run at the same time.
     */
    private static ExecutorService scanPool = Executors.newCachedThreadPool();

    private Messenger messenger = new Messenger(new IncomingHandler());

    /**
     * Maps requestId to its running task for the stop message; the stop message also removes the
     * entry.
     */
    private ConcurrentHashMap<Integer, BatchScanTask> activeScans = new ConcurrentHashMap();


    public void initAntimalwareProcess(String nimbusId) {
        BdUtils.logInfo("LOG_GEO" , "LOG_GEO: BDScanService initAntimalwareProcess with nimbusId=" + nimbusId);
        HttpClient.init(this, nimbusId);
    }




    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }


    @Override
    public void onCreate() {
        // ScanCacheWriter is set up here, which happens before any client can bind and send a
        // message.
        ScanCacheWriter.init(this);
    }

    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // A ScanRequest is built from every message, including init, before the code is
            // checked.
            ScanRequest request = new ScanRequest(bundle);
            switch (msg.what) {
                case 0: {
                    initAntimalwareProcess(bundle.getString("nimbus_id"));
                    break;
                }
                case 1: {
                    // msg.replyTo is captured for each request, so different requests can report
                    // to different clients.
                    MessengerScanListener listener = new MessengerScanListener(BDScanService.this, request.requestId, msg.replyTo);
                    BatchScanTask task = new BatchScanTask(BDScanService.this, request, listener);
                    // Runs on scanPool instead of the default serial executor, so scans do not
                    // wait on each other.
                    task.executeOnExecutor(scanPool, new Void[0]);
                    activeScans.put(request.requestId, task);
                    break;
                }
                case 2: {
                    BatchScanTask task = activeScans.get(request.requestId);
                    if(task != null) {
                        task.cancel(true);
                    }
                    // The entry is removed even when no task was found, so a repeated stop has no
                    // further effect.
                    activeScans.remove(request.requestId);
                    break;
                }
                default: {
                    super.handleMessage(msg);
                }
            }
        }
    }

    public static class MessengerScanListener implements ScanCallback {
        int requestId;
        Messenger replyMessenger;
        protected Context context;

        /**
         * These are the counts last passed to setScanCounts; they stay 0 until the task first sets
         * them and are sent with every progress message.
         */
        private int scannedCount = 0;
        private int toScanCount = 0;

        MessengerScanListener(Context context, int requestId, Messenger replyMessenger) {
            this.context = context;
            this.requestId = requestId;
            this.replyMessenger = replyMessenger;
        }

        @Override
        public void onResult(ScanResult2 result) {
            // Results not marked reportable are never sent to the client.
            if(!result.reportable){
                return;
            }
            Message reply = Message.obtain(null, 5, 0, 0);
            Bundle replyBundle = new Bundle();
            replyBundle.putInt("request_id", requestId);
            replyBundle.putSerializable("result", result);
            reply.setData(replyBundle);

            try {
                // With no reply Messenger the message is dropped; send failures are printed only
                // when debug is enabled.
                if (replyMessenger != null) {
                    replyMessenger.send(reply);
                }
            } catch (RemoteException e) {
                if (BdUtils.isDebugEnabled()) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFinished() {
            Message reply = Message.obtain(null, 6, 0, 0);
            Bundle replyBundle = new Bundle();
            replyBundle.putInt("request_id", requestId);
            reply.setData(replyBundle);
            try {
                if (replyMessenger != null) {
                    replyMessenger.send(reply);
                }
            } catch (RemoteException e) {
                if (BdUtils.isDebugEnabled()) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onProgress(int filesLeft, String packageAnalyzed, int score) {
            // filesLeft is sent under the action_type key and score under the progress key, along
            // with the package name.
            Message reply = Message.obtain(null, 3, 0, 0);
            Bundle replyBundle = new Bundle();
            replyBundle.putInt("request_id", requestId);
            replyBundle.putInt("action_type", filesLeft);
            replyBundle.putString("package_analyzed", packageAnalyzed);
            replyBundle.putInt("progress", score);

            replyBundle.putInt("SCANNED_COUNT", scannedCount);
            replyBundle.putInt("TO_SCAN_COUNT", toScanCount);

            reply.setData(replyBundle);

            try {
                if (replyMessenger != null) {
                    replyMessenger.send(reply);
                }
            } catch (RemoteException e) {
                if (BdUtils.isDebugEnabled()) {
                    e.printStackTrace();
                }
            }
        }


        @Override
        public void setScanCounts(int scanned, int toScan) {
            scannedCount = scanned;
            toScanCount = toScan;
        }

        @Override
        public void onResultsReady(ArrayList<ScanResult2> results) {
            Message reply = Message.obtain(null, 4, 0, 0);
            Bundle replyBundle = new Bundle();
            replyBundle.putInt("request_id", requestId);

            //Save to disk instead of passing it in the bundle
            ScanUtils.saveScanResults(context, requestId, results);

            reply.setData(replyBundle);

            try {
                if (replyMessenger != null) {
                    replyMessenger.send(reply);
                }
            } catch (RemoteException e) {
                if (BdUtils.isDebugEnabled()) {
                    e.printStackTrace();
                }
            }
        }
    }



    /**
     * Callbacks that a scan task reports to; progress, scan counts and the full result list come
     * from ScanProgressListener.
     */
    public interface ScanCallback extends ScanProgressListener {
        void onResult(ScanResult2 result);

        void onFinished();
    }

    /**
     * Lets other classes in the package reach an instance's task map and the shared pool.
     */
    static ConcurrentHashMap getActiveScans(BDScanService instance) {
        return instance.activeScans;
    }

    static ExecutorService getScanPool() {
        return scanPool;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The service is not recreated by the system after being killed unless start requests are
        // pending.
        return START_NOT_STICKY;
    }

}
