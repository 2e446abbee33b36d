/*
 * Represents one bound scan request. Once the service connects, it wraps the binder in a Messenger
 * and sends an init message carrying the nimbus id, then the request bundle with a reply
 * messenger. Only then does it register itself with the manager, so replies can be routed by
 * request id. Disconnection clears the messenger and unregisters, while cancel sends a stop
 * message for the same request id.
 */
package com.lantavia.scanner;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.storage.BdUtils;
import app.network.HttpClient;
import com.lantavia.scanner.server.ScanRequest;
import app.scan2.ScanCallback;

public class ScanServiceConnection<P extends ScanRequest> implements ServiceConnection {

    ScanServiceManager manager;
    public P request;
    public ScanCallback listener;
    Messenger messenger;
    boolean connected;

    public ScanServiceConnection(ScanServiceManager manager, P request, ScanCallback listener) {
        this.manager = manager;
        this.request = request;
        this.listener = listener;
    }

    /**
     * Needs onServiceConnected to have run, since messenger is null before that and after a
     * disconnect.
     */
    public void cancel() {
        // cancel request
        Message msg = Message.obtain(null, 2, 0, 0);
        Bundle data = new Bundle();
        data.putInt("request_id", request.requestId);
        msg.setData(data);

        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        messenger = new Messenger(service);
        connected = true;

        // init process request
        Message srv_msg_1 = Message.obtain(null, 0, 0, 0);
        Bundle data_1 = new Bundle();
        data_1.putString("nimbus_id", HttpClient.getNimbusId());
        srv_msg_1.setData(data_1);
        try {
            BdUtils.logInfo("LOG_GEO", "LOG_GEO: ScanServiceConnection Send msg MSG_INIT_PROCESS with nimbus_id: " + HttpClient.getNimbusId());
            messenger.send(srv_msg_1);
        } catch (RemoteException ee) {
            if (BdUtils.isDebugEnabled())
            {
                ee.printStackTrace();
            }
        }

        // scan request
        Message msg = Message.obtain(null, 1, 0, 0);
        // Replies go to the manager's messenger, whose handler dispatches them by request id.
        msg.replyTo = manager.getMessenger();
        msg.setData(request.toBundle());

        try {
            messenger.send(msg);
        } catch (RemoteException | IndexOutOfBoundsException ee) {
            if( BdUtils.isDebugEnabled())
            {
                ee.printStackTrace();
            }
        }
        // Registration happens even if either send failed, so the request stays tracked until
        // stopScan or a disconnect removes it.
        manager.addConnection(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        connected = false;
        messenger = null;
        BdUtils.sendCrashUpload(Scanner.getInstance().getLogger(), String.format("Service disconnected for %d", request.requestId));

        manager.removeConnection(this);
    }
}
