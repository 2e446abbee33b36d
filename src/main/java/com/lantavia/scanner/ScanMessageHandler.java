/*
 * Dispatches replies from the scan service on the main thread. Each message carries a request id
 * that is mapped through the scanner's service connector to the caller's ScanCallback. The message
 * code then picks a branch: update progress, deliver finished results and unbind, hand a single
 * result to the scanner, or start an upload when conditions allow. Unknown codes fall through to
 * Handler's default handling.
 */
package com.lantavia.scanner;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Locale;

import app.storage.BdUtils;
import app.scan2.ScanCallback;
import app.scan2.ScanResult2;

class ScanMessageHandler extends Handler {
    protected Context context;
    protected BaseScanner scanner;
    protected ScanPreferences prefs;

    ScanMessageHandler(Context context, BaseScanner scanner) {
        // Bound to the main looper so callbacks and scanner state changes run on the UI thread,
        // whichever thread the service reply arrives on.
        super(Looper.getMainLooper());
        this.scanner = scanner;
        this.context = context;
        this.prefs = ScanPreferences.getInstance(context);
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        int requestId = bundle.getInt("request_id");
        switch (msg.what) {
            // progress update
            case 3:
                int actionType = bundle.getInt("action_type");
                String packageAnalyzed = bundle.getString("package_analyzed");
                int progress = bundle.getInt("progress");
                ScanCallback callback = scanner.getServiceConnector().getListenerById(requestId);
                // When the scanner uses a timer delay, the progress sent by the service is
                // replaced with the scanner's own value for this callback.
                if (scanner.getTimerDelay() > 0) {
                    progress = scanner.getProgress(callback);
                }
                scanner.resultCode = actionType;
                scanner.setScanTag(packageAnalyzed);
                scanner.setProgress(bundle.getInt("SCANNED_COUNT"), bundle.getInt("TO_SCAN_COUNT"));

                BdUtils.sendCrashUpload(Scanner.isInitialized() ? Scanner.getInstance().getLogger() : null, String.format(Locale.ENGLISH, "Scan progress message for req_id %d, actionType %d, package %s, progress %d", requestId, actionType, packageAnalyzed, progress));

                // A request id with no registered connection gives a null callback; in that case
                // only the scanner's own state is updated.
                if (callback != null) {
                    callback.onScanCount(bundle.getInt("SCANNED_COUNT"), bundle.getInt("TO_SCAN_COUNT"));
                    callback.onProgress(actionType, packageAnalyzed, progress);
                }

                break;

            // scan finished, results are loaded from storage
            case 4:
                BdUtils.sendCrashUpload(Scanner.isInitialized() ? Scanner.getInstance().getLogger() : null, String.format(Locale.ENGLISH, "Scan finish message for req_id %d", requestId));

                // Results are read from storage by request id, not from the bundle. onScanFinished
                // runs even when no callback is found, but only a found callback gets the results
                // and triggers the unbind.
                ArrayList<ScanResult2> results = ScanUtils.loadScanResults(context, requestId);
                ScanCallback scanCallback = scanner.getServiceConnector().getListenerById(requestId);
                scanner.onScanFinished(scanCallback);
                if (scanCallback != null) {
                    scanCallback.onResults(results);
                    scanner.getServiceConnector().stopScan(requestId);
                }
                break;

            // single result delivered in the message
            case 5:
                ScanResult2 scanResult = (ScanResult2) bundle.getSerializable("result");
                if (scanResult != null) {
                    scanner.handleScanRequest(scanResult);
                }
                break;

            // upload request
            case 6:
                // Uploads start only when enabled in preferences, on an unmetered network and with
                // enough battery; otherwise the request is dropped, not queued.
                if (this.prefs.isUploadEnabled() && ScanUtils.isUnmeteredNetwork(context) && ScanUtils.hasEnoughBattery(context)) {
                    scanner.startUpload();
                }
                break;

            default:
                super.handleMessage(msg);

        }
    }
}
