/*
 * IPC message asking for a scan, carrying a scan type, flags and a list of target strings.
 * toBundle and the Bundle constructor share the same four keys, so a request can be rebuilt on the
 * other side of the process boundary.
 */
package com.lantavia.scanner.server;

import android.os.Bundle;

import app.ipc.IpcMessage;

import java.util.ArrayList;

public class ScanRequest extends IpcMessage {

    int scanType;
    int scanFlags;
    public ArrayList<String> target;

    public ScanRequest(int scanType, int scanFlags, ArrayList<String> target) {
        // A new request draws a fresh id, while the Bundle constructor keeps the sender's.
        super.requestId = super.nextRequestId();
        this.scanType = scanType;
        this.scanFlags = scanFlags;
        this.target = target;
    }

    @Override
    public Bundle toBundle() {
        Bundle ret = new Bundle();
        ret.putInt("request_id", super.requestId);
        ret.putInt("scan_type", this.scanType);
        ret.putInt("scan_flags", this.scanFlags);
        ret.putStringArrayList("target", this.target);
        return ret;
    }

    ScanRequest(Bundle bundle) {
        super.requestId = bundle.getInt("request_id");
        this.scanType = bundle.getInt("scan_type");
        this.scanFlags = bundle.getInt("scan_flags");
        this.target = bundle.getStringArrayList("target");
    }

}
