/*
 * Extends the main-thread scan message handler with two codes used when the Falx engine must hand
 * work to the legacy engine. One passes the failure, last file, target list, process id and
 * request id to revertScanner. The other reruns the target list with runLegacyScan. Other codes go
 * to the base handler.
 */
package com.lantavia.scanner;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;

import app.storage.BdUtils;

class ScanRevertHandler extends ScanMessageHandler {
    /**
     * Takes a FalxScanner so the casts below match what was passed in.
     */
    ScanRevertHandler(Context context, FalxScanner scanner) {
        super(context, scanner);
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        // Request id and scan type are read for every message, including those passed on to the
        // base handler, which reads its own fields again.
        int requestId = bundle.getInt("request_id");
        int actionType = bundle.getInt("scan_type");

        switch (msg.what) {
            // revert to the legacy engine
            case 1003:
                Throwable throwable = (Throwable) bundle.getSerializable("exception");
                String lastFilePath = bundle.getString("last_file_md5");
                ArrayList<String> targetMd5List = bundle.getStringArrayList("target");
                int pid = bundle.getInt("PID");

                BdUtils.sendCrashUpload(Scanner.isInitialized() ? Scanner.getInstance().getLogger() : null, String.format("Scan revert message for req_id %d", requestId));
                ((FalxScanner) scanner).revertScanner(throwable, lastFilePath, targetMd5List, pid, requestId, actionType);
                break;

            // run the targets with the legacy scanner
            case 1004:
                BdUtils.sendCrashUpload(Scanner.isInitialized() ? Scanner.getInstance().getLogger() : null, String.format("Scan legacy message for req_id %d", requestId));
                ArrayList<String> targetMd5 = bundle.getStringArrayList("target");
                ((FalxScanner) scanner).runLegacyScan(targetMd5, requestId);
                break;

            default:
                super.handleMessage(msg);
        }
    }
}
