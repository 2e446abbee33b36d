/*
 * Wraps one dispatcher call so VpnManagerImpl can post data-transfer counts to the main-thread
 * Handler and deliver them to listeners there.
 */
package app.vpn3;

class DataTransferredNotifier implements Runnable {
    private final VpnEventDispatcher dispatcher;
    private final DataTransferredInfo info;

    public DataTransferredNotifier(VpnEventDispatcher dispatcher, DataTransferredInfo info) {
        this.dispatcher = dispatcher;
        this.info = info;
    }

    @Override
    public void run() {
        dispatcher.notifyDataTransferred(info);
    }
}
