/*
 * Runs a connection's connect() so that VpnManagerImpl can start it on its background executor.
 */
package app.vpn3;

class ConnectRunnable implements Runnable {
    private final VpnConnection connection;

    public ConnectRunnable(VpnConnection connection1) {
        this.connection = connection1;
    }

    @Override
    public void run() {
        this.connection.connect();
    }
}
