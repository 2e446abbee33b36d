/*
 * IPC reply carrying a ScanResult2 under an id supplied by the caller; the result travels as a
 * Serializable and is cast back when rebuilt from a Bundle.
 */
package com.lantavia.scanner.server;

import android.os.Bundle;

import app.ipc.IpcMessage;
import app.scan2.ScanResult2;

public class ScanResponse extends IpcMessage {
    public ScanResult2 result;

    public ScanResponse(int id, ScanResult2 result) {
        super.requestId = id;
        this.result = result;
    }

    @Override
    public Bundle toBundle() {
        Bundle ret = new Bundle();
        ret.putInt("request_id", super.requestId);
        ret.putSerializable("result", this.result);
        return ret;
    }

    ScanResponse(Bundle bundle) {
        super.requestId = bundle.getInt("request_id");
        this.result = (ScanResult2) bundle.getSerializable("result");
    }

}
